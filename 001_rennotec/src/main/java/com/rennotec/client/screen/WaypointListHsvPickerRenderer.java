/*
 * Draws the details pane's color swatches and block opacity controls, clipped to the details
 * scroll area. When more than one waypoint is multi-selected without bulk edit, it zeroes the
 * opacity header sizes and draws nothing. A non-positive hsvSquareSize also skips drawing.
 */
package com.rennotec.client.screen;

import net.minecraft.client.gui.GuiGraphics;

final class WaypointListHsvPickerRenderer {

    private WaypointListHsvPickerRenderer() {
    }

    static void render(WaypointListScreen screen, GuiGraphics guiGraphics, int mouseX, int mouseY) {
        if (screen.multiSelectedIds.size() > 1 && !screen.isBulkEditActive()) {
            screen.outlineOpacityHeaderW = 0;
            screen.outlineOpacityHeaderH = 0;
            screen.fillOpacityHeaderW = 0;
            screen.fillOpacityHeaderH = 0;
            return;
        }
        if (screen.hsvSquareSize <= 0) {
            return;
        }
        // The scissor bounds go through sc and scCeil, rounding the right and bottom edges with
        // the ceiling variant; the width is clamped to at least 0.
        guiGraphics.enableScissor(
                screen.sc(screen.detailsScrollLeft),
                screen.sc(screen.detailsScrollTop),
                screen.scCeil(screen.detailsScrollLeft + Math.max(0, screen.detailsScrollWidth)),
                screen.scCeil(screen.detailsScrollBottom)
        );
        WaypointListColorPickerController.renderColorSwatches(screen, guiGraphics);
        WaypointListBlockOpacityControls.render(screen, guiGraphics);
        guiGraphics.disableScissor();
        // When the picker is collapsed, the hex field is hidden and unfocused after drawing.
        if (!screen.colorPickerExpanded && screen.colorHexField != null) {
            WaypointListColorPickerController.hideAndUnfocusColorHexField(screen);
        }
    }
}
