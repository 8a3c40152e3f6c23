/*
 * Draws a short status toast over the waypoint list window and reports expiry. It returns true
 * only once the current time is past untilMs, and false for null or blank text and after drawing.
 */
package com.rennotec.client.screen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** Overlay toast renderer for transient manager status messages. */
final class WaypointListStatusToastRenderer {
    private WaypointListStatusToastRenderer() {
    }

    static boolean render(GuiGraphics g, Font font, String text, long untilMs, int windowLeft, int windowTop,
            int windowWidth, int windowHeight, AbstractWidget anchorButton) {
        if (text == null || text.isBlank()) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (now > untilMs) {
            return true;
        }
        // The box is 10 px wider than the text and 14 px tall. It sits near the window's top left,
        // or is centred 6 px above the anchor button when that button is visible.
        int w = font.width(text) + 10;
        int h = 14;
        int x0 = windowLeft + 8;
        int y0 = windowTop + 26;
        if (anchorButton != null && anchorButton.visible) {
            x0 = anchorButton.getX() + (anchorButton.getWidth() - w) / 2;
            y0 = anchorButton.getY() - h - 6;
        }
        int minX = windowLeft + 8;
        int maxX = windowLeft + windowWidth - 8 - w;
        int minY = windowTop + 8;
        int maxY = windowTop + windowHeight - 8 - h;
        // Keeps the box 8 px inside the window. Math.max stops the upper bound falling below the
        // lower one when the box is wider or taller than the window, which pins the box to the
        // left or top margin.
        x0 = Mth.clamp(x0, minX, Math.max(minX, maxX));
        y0 = Mth.clamp(y0, minY, Math.max(minY, maxY));
        g.fill(x0, y0, x0 + w, y0 + h, 0x80202020);
        g.drawString(font, Component.literal(text), x0 + 5, y0 + 3, 0xFFBFC7D0, false);
        return false;
    }
}
