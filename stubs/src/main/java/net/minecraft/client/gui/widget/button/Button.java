// Stand-in for the game's Button: position, size, label and what a press does.
package net.minecraft.client.gui.widget.button;

import java.util.function.Consumer;

import net.minecraft.util.text.StringTextComponent;

public class Button {
	public final int x, y, width, height;
	public final StringTextComponent label;
	private final Consumer<Button> onPress;

	public Button(int x, int y, int width, int height, StringTextComponent label, Consumer<Button> onPress) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.label = label;
		this.onPress = onPress;
	}

	public void press() {
		onPress.accept(this);
	}
}
