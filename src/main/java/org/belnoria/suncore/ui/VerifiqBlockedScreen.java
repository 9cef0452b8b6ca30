/*
 * Shows a blocking screen after launcher verification fails, holding a reason string that is drawn
 * as text and can be copied. Setup places two centred buttons, rendering draws three centred text
 * lines above them, and overrides replace some default screen behaviour and swallow key code 256.
 */
package org.belnoria.suncore.ui;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.client.gui.widget.button.Button;
import net.minecraft.util.text.StringTextComponent;

public class VerifiqBlockedScreen extends Screen {
    private final String reason;

    public VerifiqBlockedScreen(String reason) {
        super(new StringTextComponent("Launcher Verification Failed"));
        // A null reason becomes a default message, so drawing and copying never receive null.
        this.reason = reason == null ? "Verification failed." : reason;
    }

    @Override
    protected void func_231160_c_() {
        int cx = this.field_230708_k_ / 2;
        int cy = this.field_230709_l_ / 2;

        // An offset of 75 centres the 150-wide buttons.
        this.func_230480_a_(new Button(cx - 75, cy + 20, 150, 20, new StringTextComponent("Quit Game"), btn -> {
            try {
                System.exit(0);
            } catch (Throwable ignored) {
                System.exit(0);
            }
        }));

        this.func_230480_a_(new Button(cx - 75, cy + 44, 150, 20, new StringTextComponent("Copy Reason"), btn -> {
            try {
                // Any failure while copying is ignored, leaving the screen open.
                Minecraft.func_71410_x().field_195559_v.func_197960_a(reason);
            } catch (Throwable ignored) {}
        }));
    }

    @Override
    public void func_230430_a_(MatrixStack m, int mouseX, int mouseY, float partialTicks) {
        this.func_230446_a_(m);
        super.func_230430_a_(m, mouseX, mouseY, partialTicks);

        int cx = this.field_230708_k_ / 2;
        int cy = this.field_230709_l_ / 2;

        func_238471_a_(m, this.field_230712_o_, this.field_230704_d_.getString(), cx, cy - 40, 0xFF5555);
        func_238471_a_(m, this.field_230712_o_, "Launcher can't be verified.", cx, cy - 20, 0xFFFFFF);
        func_238471_a_(m, this.field_230712_o_, reason, cx, cy - 8, 0xFFAAAA);
    }

    @Override
    public boolean func_231177_au__() { return true; }

    @Override public boolean func_231178_ax__() { return false; }

    @Override public void func_231175_as__() { }

    @Override
    public boolean func_231046_a_(int keyCode, int scanCode, int modifiers) {
        // This key is reported as handled and never reaches the superclass handler.
        if (keyCode == 256) {
            return true;
        }
        return super.func_231046_a_(keyCode, scanCode, modifiers);
    }
}
