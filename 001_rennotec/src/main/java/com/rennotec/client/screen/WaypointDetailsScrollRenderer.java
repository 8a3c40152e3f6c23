/*
 * Renders the widgets of the details scroll area inside a clipping rectangle. The rectangle runs
 * from the coordinator's viewport top to the scroll bottom, and widgets scrolled outside it are
 * cut off. An optional callback runs once clipping is active, then each visible widget is drawn
 * and clipping is switched off. An empty scroll state or a zero-size area draws nothing.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.GuiCompat;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;

final class WaypointDetailsScrollRenderer {
    private WaypointDetailsScrollRenderer() {
    }

    static void render(WaypointListScreen screen, GuiGraphics direct, DetailsScrollState detailsScroll,
                       int detailsScrollLeft, int detailsScrollWidth, int detailsScrollTop, int detailsScrollBottom,
                       int mouseX, int mouseY, float delta, Runnable afterScissorEnabled) {
        if (detailsScroll.isEmpty() || detailsScrollWidth <= 0 || detailsScrollBottom <= detailsScrollTop) {
            return;
        }

        int scissorLeft = detailsScrollLeft;
        // The clip top comes from WaypointListDetailsScrollCoordinator rather than
        // detailsScrollTop.
        int scissorTop = WaypointListDetailsScrollCoordinator.viewportTop(screen);
        int scissorRight = detailsScrollLeft + Math.max(0, detailsScrollWidth);
        int scissorBottom = detailsScrollBottom;
        // The left and top edges go through screen.sc and the right and bottom edges through
        // screen.scCeil before enableScissor receives them.
        direct.enableScissor(
            screen.sc(scissorLeft),
            screen.sc(scissorTop),
            screen.scCeil(scissorRight),
            screen.scCeil(scissorBottom)
        );
        // The callback runs after the scissor is enabled, so anything it draws is clipped to the
        // same rectangle.
        if (afterScissorEnabled != null) {
            afterScissorEnabled.run();
        }
        for (AbstractWidget widget : detailsScroll.widgets()) {
            if (widget == null || !widget.visible) {
                continue;
            }
            GuiCompat.render(widget, direct, mouseX, mouseY, delta);
        }
        // This call closes the enableScissor above; leaving it out would keep the clip active for
        // everything drawn later.
        direct.disableScissor();
    }
}
