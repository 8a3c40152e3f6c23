/*
 * Non-interactive text line drawn in a fixed grey at the widget's top-left corner. It is created
 * inactive, holds never-null text that can be replaced, draws nothing for blank text and
 * contributes no narration.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatAbstractWidget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

final class CaptionWidget extends CompatAbstractWidget {
    private String text;

    CaptionWidget(int x, int y, int width, int height, String text) {
        super(x, y, width, height, Component.empty());
        // Null text is stored as empty so renderWidget can call isBlank without a null check.
        // setText keeps the same rule.
        this.text = text != null ? text : "";
        this.active = false;
    }

    void setText(String text) {
        this.text = text != null ? text : "";
    }

    @Override
    public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float delta) {
        if (g == null || text.isBlank()) {
            return;
        }
        g.drawString(Minecraft.getInstance().font, Component.literal(text), getX(), getY(), 0xFF8FA0B3, false);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }
}
