// Stand-in for the game's Screen: there is no renderer, so drawing prints what would be drawn.
package net.minecraft.client.gui.screen;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.gui.widget.button.Button;
import net.minecraft.util.text.StringTextComponent;

public class Screen {
	public final StringTextComponent field_230704_d_;
	public final List<Button> buttons = new ArrayList<>();
	protected int field_230708_k_, field_230709_l_;
	protected Object field_230712_o_;

	public Screen(StringTextComponent title) {
		field_230704_d_ = title;
	}

	public void init(int width, int height) {
		field_230708_k_ = width;
		field_230709_l_ = height;
		buttons.clear();
		func_231160_c_();
	}

	protected void func_231160_c_() {
	}

	protected void func_230480_a_(Button button) {
		buttons.add(button);
	}

	public void func_230430_a_(MatrixStack m, int mouseX, int mouseY, float partialTicks) {
		for (Button b : buttons) {
			System.out.println("[" + b.label.getString() + "] at " + b.x + "," + b.y + " size " + b.width + "x" + b.height);
		}
	}

	public void func_230446_a_(MatrixStack m) {
	}

	protected void func_238471_a_(MatrixStack m, Object font, String text, int x, int y, int color) {
		System.out.println(text + " centred at " + x + "," + y + " colour " + Integer.toHexString(color));
	}

	public boolean func_231177_au__() { return false; }

	public boolean func_231178_ax__() { return true; }

	public void func_231175_as__() { }

	/**
	 * The game's Screen handles Escape here and closes when func_231178_ax__ is true; this stub
	 * returns false for every key.
	 */
	public boolean func_231046_a_(int keyCode, int scanCode, int modifiers) {
		return false;
	}
}
