/*
 * Draws a widget or a whole screen by handing the graphics object's extractor, mouse position and
 * partial tick to its extractRenderState; a null target or graphics makes either call do nothing.
 */
package com.rennotec.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;

final class RenderCompat {
    private RenderCompat() {}

    static void render(Renderable renderable, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (renderable == null || graphics == null) {
            return;
        }

        renderable.extractRenderState(graphics.extractor(), mouseX, mouseY, partialTick);
    }

    static void render(Screen screen, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (screen == null || graphics == null) {
            return;
        }

        screen.extractRenderState(graphics.extractor(), mouseX, mouseY, partialTick);
    }
}
