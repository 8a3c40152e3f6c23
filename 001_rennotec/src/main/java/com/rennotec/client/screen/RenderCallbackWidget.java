/*
 * Widget that hands the drawing of its area to a Renderer callback, so custom drawing can sit in
 * the screen's widget list and draw in its order.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatAbstractWidget;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

final class RenderCallbackWidget extends CompatAbstractWidget {

    interface Renderer {
        void render(GuiGraphics graphics, int mouseX, int mouseY, float delta);
    }

    private final Renderer renderer;

    RenderCallbackWidget(int x, int y, int width, int height, Renderer renderer) {
        super(x, y, width, height, Component.empty());
        this.renderer = renderer;
        // Inactive, so it ignores input and only draws.
        this.active = false;
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        // A null renderer draws nothing.
        if (renderer != null) renderer.render(graphics, mouseX, mouseY, delta);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
    }
}
