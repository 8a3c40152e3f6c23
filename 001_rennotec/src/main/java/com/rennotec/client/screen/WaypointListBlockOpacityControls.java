/*
 * Draws the block fill and outline opacity rows each frame below the through-walls row. It then
 * copies the returned geometry onto the screen so that the controller's hit tests and drag mapping
 * use the positions just drawn. When the rows are not shown, it zeroes the header sizes, which
 * makes those hit tests and drag updates return early, and it hides the percent fields.
 */
package com.rennotec.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;

final class WaypointListBlockOpacityControls {
    private WaypointListBlockOpacityControls() {
    }

    /**
     * The rows exist only while both the through-walls row and the block header widget are
     * visible. A null GuiGraphics takes the same hide path.
     */
    static void render(WaypointListScreen screen, GuiGraphics guiGraphics) {
        if (guiGraphics == null || screen.throughWallsRow == null || !screen.throughWallsRow.visible
                || screen.blockHeaderWidget == null || !screen.blockHeaderWidget.visible) {
            screen.outlineOpacityHeaderW = 0;
            screen.outlineOpacityHeaderH = 0;
            screen.fillOpacityHeaderW = 0;
            screen.fillOpacityHeaderH = 0;
            WaypointListBlockOpacityController.hideInlineOpacityFields(screen);
            return;
        }

        // The enabled state and both percents are computed once before drawing, so the bars and
        // the fields agree within a frame.
        boolean enabled = WaypointListBlockOpacityController.blockOpacityControlsEnabled(screen);
        int fillPct = WaypointListBlockOpacityController.getFillOpacityHeaderPercent(screen);
        int outlinePct = WaypointListBlockOpacityController.getOutlineOpacityHeaderPercent(screen);
        WaypointListColorPickerRenderer.OpacityRowsLayout layout =
                WaypointListColorPickerRenderer.renderBlockOpacityRows(
                        guiGraphics,
                        screen.waypointListFont(),
                        screen.throughWallsRow,
                        fillPct,
                        outlinePct,
                        enabled,
                        screen.fillOpacityPercentField,
                        screen.outlineOpacityPercentField);
        applyHorizontalOpacityRowLayout(screen, layout.fill(), false, fillPct, enabled);
        applyHorizontalOpacityRowLayout(screen, layout.outline(), true, outlinePct, enabled);
    }

    /**
     * Records one row's header and value rectangles on the screen fields, then moves that row's
     * EditBox onto the value rectangle and resizes it there.
     */
    private static void applyHorizontalOpacityRowLayout(WaypointListScreen screen,
                                                        WaypointListColorPickerRenderer.OpacityRowLayout layout,
                                                        boolean outline,
                                                        int pct,
                                                        boolean enabled) {
        EditBox field = outline ? screen.outlineOpacityPercentField : screen.fillOpacityPercentField;
        if (outline) {
            screen.outlineOpacityHeaderX = layout.headerX();
            screen.outlineOpacityHeaderY = layout.headerY();
            screen.outlineOpacityHeaderW = layout.headerW();
            screen.outlineOpacityHeaderH = layout.headerH();
        } else {
            screen.fillOpacityHeaderX = layout.headerX();
            screen.fillOpacityHeaderY = layout.headerY();
            screen.fillOpacityHeaderW = layout.headerW();
            screen.fillOpacityHeaderH = layout.headerH();
        }
        if (outline) {
            screen.outlineOpacityValueX = layout.valueX();
            screen.outlineOpacityValueY = layout.valueY();
            screen.outlineOpacityValueW = layout.valueW();
            screen.outlineOpacityValueH = layout.valueH();
        } else {
            screen.fillOpacityValueX = layout.valueX();
            screen.fillOpacityValueY = layout.valueY();
            screen.fillOpacityValueW = layout.valueW();
            screen.fillOpacityValueH = layout.valueH();
        }

        if (field != null) {
            // The sync skips a focused field, so resyncing every frame never overwrites text the
            // user is typing.
            WaypointListBlockOpacityController.syncOpacityPercentField(screen, field, pct);
            field.setX(layout.valueX());
            field.setY(layout.valueY());
            field.setWidth(layout.valueW());
            CompatWidget.setHeight(field, layout.valueH());
            field.visible = true;
            // The field stays visible when disabled, but active follows the enabled gate, so it
            // shows the value without accepting input.
            field.active = enabled;
        }
    }
}
