/*
 * Shared colour choices for rounded panel containers and pill-shaped selectable items, all drawn
 * through UiRenderUtil's rounded fill and outline.
 */
package com.rennotec.client.screen;

import net.minecraft.client.gui.GuiGraphics;

final class UiPillStyle {
    private UiPillStyle() {}

    static void renderContainer(GuiGraphics graphics, int x0, int y0, int x1, int y1, boolean primary) {
        int fill = primary ? 0x50080808 : 0x30080808;
        int border = 0x30FFFFFF;
        UiRenderUtil.fillRounded(graphics, x0, y0, x1, y1, fill);
        UiRenderUtil.outlineRounded(graphics, x0, y0, x1, y1, border);
    }

    /**
     * A selected pill gets a fill and an outline, a hovered one only a fill, and otherwise nothing
     * is drawn.
     */
    static void renderPill(GuiGraphics graphics, int x0, int y0, int x1, int y1, boolean selected, boolean hovered) {
        if (selected) {
            UiRenderUtil.fillRounded(graphics, x0, y0, x1, y1, 0xFF2A3A55);
            UiRenderUtil.outlineRounded(graphics, x0, y0, x1, y1, 0xFF4C9AFF);
        } else if (hovered) {
            UiRenderUtil.fillRounded(graphics, x0, y0, x1, y1, 0x1FFFFFFF);
        }
    }

    /**
     * Blends the label from the normal to the active colour by the overlap fraction, which
     * argbLerp treats as clamped to 0..1.
     */
    static int labelColor(float selectionOverlap) {
        int normal = 0xFFBFC7D0;
        int active = 0xFFEAEAEA;
        return UiRenderUtil.argbLerp(normal, active, selectionOverlap);
    }
}
