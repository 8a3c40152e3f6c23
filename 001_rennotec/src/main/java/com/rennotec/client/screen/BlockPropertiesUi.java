/*
 * Shared styling and state helpers for the block-property controls in the modal screens: two panel
 * colours, a dimming overlay drawn over a run of widgets when block editing is off, and a helper
 * that switches a display widget and its dependent widgets on or off as two separate groups.
 */
package com.rennotec.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;

final class BlockPropertiesUi {
    static final int MODAL_BG = 0xEE11161C;
    static final int MODAL_HEADER_BG = 0xD0202020;

    private BlockPropertiesUi() {
    }

    /**
     * Draws nothing when block editing is enabled. Otherwise it dims from 3 pixels above the first
     * widget to 3 pixels below the last. A missing first widget falls back to 64 pixels below the
     * panel top, and a missing last widget to 96 pixels below that start.
     */
    static void renderDisabledOverlay(ScaledModalScreen screen, GuiGraphics graphics, boolean blockEditingEnabled,
            AbstractWidget firstWidget, AbstractWidget lastWidget) {
        if (screen == null || graphics == null || blockEditingEnabled) {
            return;
        }
        int x = screen.panelX + screen.padding;
        int firstY = firstWidget != null ? firstWidget.getY() - 3 : screen.panelY + 64;
        int lastBottom = lastWidget != null ? lastWidget.getY() + lastWidget.getHeight() + 3 : firstY + 96;
        // Spans the panel's inner width with 2 extra pixels on each side.
        graphics.fill(x - 2, firstY,
                x + screen.panelWidth - screen.padding * 2 + 2, lastBottom,
                0x30000000);
    }

    /**
     * The display widget follows the block-editing flag, while the dependents follow their own
     * flag. This lets a caller keep the display usable while its dependents stay off. Null widgets
     * are skipped.
     */
    static void setActive(AbstractWidget display, boolean blockEditingEnabled, boolean dependentWidgetsEnabled,
            AbstractWidget... dependents) {
        if (display != null) {
            display.active = blockEditingEnabled;
        }
        if (dependents == null) {
            return;
        }
        for (AbstractWidget dependent : dependents) {
            if (dependent != null) {
                dependent.active = dependentWidgetsEnabled;
            }
        }
    }
}
