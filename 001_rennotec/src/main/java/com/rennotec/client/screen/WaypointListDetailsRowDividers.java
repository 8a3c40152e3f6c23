/*
 * Draws a one-pixel-tall divider under each visible details row widget, skipping layout-only
 * widgets and four specific rows passed in by the caller.
 */
package com.rennotec.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;

final class WaypointListDetailsRowDividers {
    private WaypointListDetailsRowDividers() {
    }

    static void render(GuiGraphics guiGraphics,
                       int detailsScrollWidth,
                       Iterable<AbstractWidget> widgets,
                       AbstractWidget lockedToggleRow,
                       AbstractWidget folderKeybindRow,
                       AbstractWidget openClumpToggleButton,
                       AbstractWidget groupCollapseDistanceSlider) {
        // Nothing is drawn without a graphics context, with a non-positive scroll width, or when
        // the widget list is null.
        if (guiGraphics == null || detailsScrollWidth <= 0 || widgets == null) return;
        for (AbstractWidget widget : widgets) {
            if (widget == null || !widget.visible) continue;
            // Spacers, section headers and captions are not rows, so they get no divider.
            if (widget instanceof SpacerWidget
                    || widget instanceof SectionHeaderWidget
                    || widget instanceof CaptionWidget) continue;
            // The four named rows are compared by identity and skipped.
            if (widget == lockedToggleRow
                    || widget == folderKeybindRow
                    || widget == openClumpToggleButton
                    || widget == groupCollapseDistanceSlider) continue;

            int x = widget.getX();
            int y = widget.getY();
            int w = widget.getWidth();
            int h = widget.getHeight();
            // Zero-size widgets are skipped, which also keeps the divider width w - 2 from going
            // below -1.
            if (w <= 0 || h <= 0) continue;
            // The divider sits on the widget's last pixel row, inset one pixel on each side. For a
            // widget at (10, 20) that is 100×18, it starts at x 11, y 37 and is 98 wide.
            UiStyle.drawRowDivider(guiGraphics, x + 1, y + h - 1, w - 2);
        }
    }
}
