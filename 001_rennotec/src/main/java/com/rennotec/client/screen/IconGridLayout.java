/*
 * Stateless geometry helpers for an icon grid screen: hit-testing grid cells and a dropdown menu,
 * counting rows, keeping popups inside a panel, and drawing a scrollbar. Grid indexes are
 * row-major, with scrollRow rows hidden above the viewport.
 */
package com.rennotec.client.screen;

import net.minecraft.client.gui.GuiGraphics;

final class IconGridLayout {
    private IconGridLayout() {
    }

    /**
     * Edges count as inside on all four sides.
     */
    static boolean contains(double mouseX, double mouseY,
                            int x,
                            int y,
                            int width,
                            int height) {
        return mouseX >= x && mouseX <= x + width
            && mouseY >= y && mouseY <= y + height;
    }

    /**
     * Ceiling division; e.g. 10 items in 4 columns gives 3 rows. Zero or negative columns give 0.
     */
    static int rowCount(int itemCount, int columns) {
        return columns <= 0 ? 0 : (itemCount + columns - 1) / columns;
    }

    static int indexAt(double mouseX, double mouseY,
                       int gridX,
                       int gridY,
                       int cellSize,
                       int columns,
                       int visibleRows,
                       int scrollRow) {
        // Returns -1 for no cell. Flooring, rather than truncation, makes points just left of or
        // above the grid give -1 instead of 0. The result is not checked against the item count,
        // so a hit on the empty part of the last row still returns an index.
        if (cellSize <= 0 || columns <= 0) return -1;
        int column = (int) Math.floor((mouseX - gridX) / cellSize);
        int row = (int) Math.floor((mouseY - gridY) / cellSize);
        if (column < 0 || column >= columns || row < 0 || row >= visibleRows) return -1;
        return (scrollRow + row) * columns + column;
    }

    /**
     * anchor is read as x, y, width, height. The menu is right-aligned to the anchor's right edge
     * and starts 2 pixels below it. Example: anchor {100,50,20,16}, width 80, rowHeight 12 gives
     * left 40 and top 68, and a mouse at y 90 hits row 1.
     */
    static int menuIndexAt(double mouseX, double mouseY,
                           boolean open,
                           int[] anchor,
                           int width,
                           int rowHeight,
                           int itemCount) {
        if (!open || anchor == null || anchor.length < 4) return -1;
        int left = anchor[0] + anchor[2] - width;
        int top = anchor[1] + anchor[3] + 2;
        if (mouseX < left || mouseX > left + width) return -1;
        int index = (int) Math.floor((mouseY - top) / rowHeight);
        return index >= 0 && index < itemCount ? index : -1;
    }

    /**
     * Keeps the popup 6 pixels inside the panel's sides. If the popup is wider than the room,
     * maximum falls below minimum and the popup is pinned to the left margin.
     */
    static int clampPopupX(int requestedX, int width, int panelX, int panelWidth) {
        int minimum = panelX + 6;
        int maximum = panelX + panelWidth - width - 6;
        return UiRenderUtil.clampInt(requestedX, minimum, Math.max(minimum, maximum));
    }

    /**
     * Same rule vertically, but the top margin sits 4 pixels below the header instead of the panel
     * edge.
     */
    static int clampPopupY(int requestedY, int height, int panelY, int panelHeight, int headerHeight) {
        int minimum = panelY + headerHeight + 4;
        int maximum = panelY + panelHeight - height - 6;
        return UiRenderUtil.clampInt(requestedY, minimum, Math.max(minimum, maximum));
    }

    static void renderScrollbar(GuiGraphics graphics,
                                int rows,
                                int visibleRows,
                                int scrollRow,
                                int gridX,
                                int gridY,
                                int gridWidth,
                                int gridHeight) {
        // No scrollbar is drawn when all rows fit. The track is 2 pixels wide and 3 pixels right
        // of the grid. Thumb geometry comes from UiListViewport, and a null thumb skips drawing.
        if (rows <= visibleRows) return;
        int trackX = gridX + gridWidth + 3;
        int trackBottom = gridY + gridHeight;
        UiListViewport.ScrollbarThumb thumb = UiListViewport.scrollbarThumb(
            gridY, gridHeight, visibleRows, rows, scrollRow, 18);
        if (thumb == null) return;
        graphics.fill(trackX, gridY, trackX + 2, trackBottom, 0x3FFFFFFF);
        graphics.fill(trackX, thumb.y(), trackX + 2, thumb.y() + thumb.height(), 0xB0FFFFFF);
    }
}
