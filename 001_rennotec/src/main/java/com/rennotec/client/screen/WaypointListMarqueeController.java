/*
 * Drives rubber-band selection in the list. start snapshots the mouse and the existing selection.
 * update tracks the mouse and applies only once the drag passes a small threshold. finish applies
 * or clears the selection and then resets the flags. All state lives on the screen, and vertical
 * bounds are kept in content coordinates, so scrolling mid-drag does not change which rows are
 * covered.
 */
package com.rennotec.client.screen;

import com.rennotec.client.Waypoint;

import net.minecraft.client.gui.GuiGraphics;

final class WaypointListMarqueeController {
    private WaypointListMarqueeController() {}

    static void start(WaypointListScreen screen, double mouseX, double mouseY) {
        screen.marqueeActive = true;
        screen.marqueeDragging = false;
        screen.marqueeAdditive = UiInputUtil.isShiftDown();
        screen.marqueeStartX = (int) mouseX;
        screen.marqueeStartY = (int) mouseY;
        screen.marqueeEndX = screen.marqueeStartX;
        screen.marqueeEndY = screen.marqueeStartY;
        // Adding the scroll anchors the rectangle to rows rather than to the viewport.
        screen.marqueeStartContentY = mouseY - screen.listTop + screen.listScroll;
        screen.marqueeEndContentY = screen.marqueeStartContentY;
        screen.marqueeBaseSelectedIds.clear();
        // With Shift held, the current selection becomes a base that the rectangle adds to.
        // Otherwise selection starts empty.
        if (screen.marqueeAdditive) {
            screen.marqueeBaseSelectedIds.addAll(screen.multiSelectedIds);
        } else {
            screen.clearMultiSelection();
        }
    }

    static void update(WaypointListScreen screen, double mouseX, double mouseY) {
        screen.marqueeEndX = (int) mouseX;
        screen.marqueeEndY = (int) mouseY;
        screen.marqueeEndContentY = mouseY - screen.listTop + screen.listScroll;
        // A Manhattan distance over 3 pixels turns a press into a drag. Once set, dragging stays
        // on until finish.
        int dist = Math.abs(screen.marqueeEndX - screen.marqueeStartX) + Math.abs(screen.marqueeEndY - screen.marqueeStartY);
        if (dist > 3) screen.marqueeDragging = true;
        if (screen.marqueeDragging) apply(screen);
    }

    static void finish(WaypointListScreen screen) {
        // A plain click without Shift clears the selection.
        if (!screen.marqueeDragging) {
            if (!screen.marqueeAdditive) screen.clearMultiSelection();
        } else {
            apply(screen);
        }
        screen.marqueeActive = false;
        screen.marqueeDragging = false;
    }

    static void apply(WaypointListScreen screen) {
        int minX = Math.min(screen.marqueeStartX, screen.marqueeEndX);
        int maxX = Math.max(screen.marqueeStartX, screen.marqueeEndX);
        double minY = Math.min(screen.marqueeStartContentY, screen.marqueeEndContentY);
        double maxY = Math.max(screen.marqueeStartContentY, screen.marqueeEndContentY);

        // Selection is rebuilt from the base on every call, so rows that leave the rectangle drop
        // out again.
        screen.multiSelectedIds.clear();
        screen.multiSelectedIds.addAll(screen.marqueeBaseSelectedIds);
        for (int i = 0; i < screen.listEntries.size(); i++) {
            ListEntry entry = screen.listEntries.get(i);
            if (entry == null) continue;
            Waypoint waypoint = entry.waypoint;
            if (waypoint == null) continue;
            // Rows are placed by index at uniform spacing in content space. With spacing 20 and
            // row height 18, a span from 30 to 50 covers rows 1 (20–38) and 2 (40–58) but not row
            // 0 (0–18).
            double rowTop = (double) i * screen.listSpacing;
            double rowBottom = rowTop + screen.listRowHeight;
            boolean intersects = maxX >= screen.listLeft && minX <= screen.listLeft + screen.listWidth
                    && maxY >= rowTop && minY <= rowBottom;
            if (intersects) screen.multiSelectedIds.add(waypoint.getId());
        }
        screen.updateActionButtons();
    }

    /**
     * Unlike apply, this tests a screen-space row Y against the raw screen-space corners.
     */
    static boolean rowIntersects(WaypointListScreen screen, int rowY) {
        return WaypointListViewportModel.rowIntersectsMarquee(
                rowY, screen.listRowHeight, screen.listLeft, screen.listWidth,
                screen.marqueeStartX, screen.marqueeStartY, screen.marqueeEndX, screen.marqueeEndY
        );
    }

    static void render(WaypointListScreen screen, GuiGraphics guiGraphics) {
        WaypointMarqueeRenderer.render(guiGraphics, screen.listLeft, screen.listTop, screen.listWidth, screen.listHeight,
                screen.marqueeStartX, screen.marqueeStartY, screen.marqueeEndX, screen.marqueeEndY);
    }
}
