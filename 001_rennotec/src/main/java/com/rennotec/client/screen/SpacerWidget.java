package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatAbstractWidget;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * Invisible, inactive widget that only holds a place in a layout. Its position and size anchor
 * other drawing; it draws nothing and gives no narration.
 */
final class SpacerWidget extends CompatAbstractWidget {
    SpacerWidget(int x, int y, int width, int height) {
        super(x, y, width, height, Component.empty());
        this.active = false;
    }

    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }
}
