/*
 * Stacks the properties header and the clump and delete-on-arrival toggles top to bottom at a
 * shared left edge and width, and returns the y of the last widget's bottom edge. When nothing is
 * visible or the width is not positive, every widget is parked at the start position and y is
 * returned unchanged.
 */
package com.rennotec.client.screen;

import net.minecraft.client.gui.components.AbstractWidget;

final class WaypointDetailsPropertiesLayout {
    private WaypointDetailsPropertiesLayout() {
    }

    static int layout(int left, int y, int width, int gap,
                       AbstractWidget propertiesHeaderWidget,
                       AbstractWidget openClumpToggleButton,
                       AbstractWidget deleteOnArrivalToggleButton) {
        // Negative widths and gaps are treated as 0.
        int safeWidth = Math.max(0, width);
        int cursorY = y;
        int actualGap = Math.max(0, gap);
        int trailingGap = actualGap;
        boolean hasWidgets = (propertiesHeaderWidget != null && propertiesHeaderWidget.visible)
            || (openClumpToggleButton != null && openClumpToggleButton.visible)
            || (deleteOnArrivalToggleButton != null && deleteOnArrivalToggleButton.visible);
        // Collapsing all widgets onto the start row keeps hidden ones from holding stale
        // positions.
        if (!hasWidgets || safeWidth <= 0) {
            positionAtTop(propertiesHeaderWidget, left, y, safeWidth);
            positionAtTop(openClumpToggleButton, left, y, safeWidth);
            positionAtTop(deleteOnArrivalToggleButton, left, y, safeWidth);
            return y;
        }

        // The header is positioned whenever it exists, even while hidden, as long as some toggle
        // is visible.
        if (propertiesHeaderWidget != null) {
            propertiesHeaderWidget.setX(left);
            propertiesHeaderWidget.setY(cursorY);
            propertiesHeaderWidget.setWidth(safeWidth);
            // The header is always followed by at least 4 px, even when the gap is smaller.
            trailingGap = Math.max(4, actualGap);
            cursorY += propertiesHeaderWidget.getHeight() + trailingGap;
        }
        if (openClumpToggleButton != null && openClumpToggleButton.visible) {
            openClumpToggleButton.setX(left);
            openClumpToggleButton.setY(cursorY);
            openClumpToggleButton.setWidth(safeWidth);
            cursorY += openClumpToggleButton.getHeight() + actualGap;
            trailingGap = actualGap;
        }
        if (deleteOnArrivalToggleButton != null && deleteOnArrivalToggleButton.visible) {
            deleteOnArrivalToggleButton.setX(left);
            deleteOnArrivalToggleButton.setY(cursorY);
            deleteOnArrivalToggleButton.setWidth(safeWidth);
            cursorY += deleteOnArrivalToggleButton.getHeight() + actualGap;
            trailingGap = actualGap;
        }
        // The gap after the last widget is removed. With y 100, a 12 px header, gap 2, and a
        // visible 20 px clump toggle: 100 + 12 + 4 = 116, then 116 + 20 + 2 = 138, and 138 - 2 =
        // 136 is returned.
        return Math.max(y, cursorY - trailingGap);
    }

    private static void positionAtTop(AbstractWidget widget, int left, int y, int width) {
        if (widget == null) {
            return;
        }
        widget.setX(left);
        widget.setY(y);
        widget.setWidth(width);
    }
}
