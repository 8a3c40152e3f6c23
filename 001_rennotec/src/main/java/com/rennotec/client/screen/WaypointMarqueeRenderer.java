/*
 * Geometry and drawing for a drag-selection rectangle over the waypoint list. One helper tests
 * whether a list row touches the rectangle, and the other paints the rectangle clipped to the list
 * area. Both sort the start and end corners first, so a drag in any direction works.
 */
package com.rennotec.client.screen;

import net.minecraft.client.gui.GuiGraphics;

final class WaypointMarqueeRenderer {
    private static final int FILL = 0x20358AD6;
    private static final int BORDER = 0xFF4C9AFF;

    private WaypointMarqueeRenderer() {
    }

    /**
     * This is an inclusive overlap test against a row that spans the full list width, so edges
     * that only touch still count. For example, a drag from y=40 up to y=20 hits a row at rowY=40,
     * because maxY 40 >= 40 and minY 20 <= the row bottom.
     */
    static boolean rowIntersects(
            int rowY,
            int rowHeight,
            int listLeft,
            int listWidth,
            int marqueeStartX,
            int marqueeStartY,
            int marqueeEndX,
            int marqueeEndY
    ) {
        int minX = Math.min(marqueeStartX, marqueeEndX);
        int maxX = Math.max(marqueeStartX, marqueeEndX);
        int minY = Math.min(marqueeStartY, marqueeEndY);
        int maxY = Math.max(marqueeStartY, marqueeEndY);
        int rowRight = listLeft + listWidth;
        int rowBottom = rowY + rowHeight;
        return maxX >= listLeft && minX <= rowRight && maxY >= rowY && minY <= rowBottom;
    }

    static void render(
            GuiGraphics guiGraphics,
            int listLeft,
            int listTop,
            int listWidth,
            int listHeight,
            int marqueeStartX,
            int marqueeStartY,
            int marqueeEndX,
            int marqueeEndY
    ) {
        // The sorted rectangle is clamped to the list bounds so the overlay never paints outside
        // the list.
        int minX = Math.max(Math.min(marqueeStartX, marqueeEndX), listLeft);
        int maxX = Math.min(Math.max(marqueeStartX, marqueeEndX), listLeft + listWidth);
        int minY = Math.max(Math.min(marqueeStartY, marqueeEndY), listTop);
        int maxY = Math.min(Math.max(marqueeStartY, marqueeEndY), listTop + listHeight);
        // The translucent fill is drawn first, then four one-pixel border strips just inside the
        // clamped edges.
        guiGraphics.fill(minX, minY, maxX, maxY, FILL);
        guiGraphics.fill(minX, minY, maxX, minY + 1, BORDER);
        guiGraphics.fill(minX, maxY - 1, maxX, maxY, BORDER);
        guiGraphics.fill(minX, minY, minX + 1, maxY, BORDER);
        guiGraphics.fill(maxX - 1, minY, maxX, maxY, BORDER);
    }
}
