/*
 * Handles mouse-wheel input for the waypoint list screen. It converts the mouse position to scaled
 * coordinates, then gives the wheel in turn to an open dropdown, an open context menu (which is
 * closed), the list, and the details area. Scrolls that change nothing fall through to the
 * fallback handler.
 */
package com.rennotec.client.screen;

final class WaypointListScrollHandler {
    private WaypointListScrollHandler() {
    }

    static boolean mouseScrolled(WaypointListScreen screen, double mouseX, double mouseY, double deltaX, double deltaY,
                                 WaypointScrollFallback fallback) {
        mouseX = WaypointListScaleAnimation.scaledMouseX(screen, mouseX);
        mouseY = WaypointListScaleAnimation.scaledMouseY(screen, mouseY);
        if (UiDropdown.handleGlobalScroll(mouseX, mouseY, deltaY)) {
            return true;
        }
        // Any wheel movement while the context menu is open closes the menu and consumes the
        // event, without scrolling.
        if (screen.contextMenuOpen) {
            screen.closeContextMenu();
            return true;
        }
        if (screen.isMouseOverList(mouseX, mouseY)) {
            screen.ensureLayoutCache();
            int contentHeight = (int) Math.round(screen.layoutContentHeight);
            // Each wheel unit moves the list 12 pixels, so deltaY 1 subtracts 12 from listScroll
            // before clamping.
            double next = screen.clampListScroll(screen.listScroll - deltaY * 12.0, contentHeight);
            // If clamping leaves the value unchanged, for example already at the top, the event
            // goes on to the fallback.
            if (next != screen.listScroll) {
                screen.listScroll = next;
                if (screen.marqueeActive) {
                    // The marquee is refreshed because the content moved under the mouse.
                    WaypointListMarqueeController.update(screen, mouseX, mouseY);
                }
                return true;
            }
        } else if (WaypointListDetailsStateController.isMouseOverDetailsScrollArea(screen, mouseX, mouseY)) {
            double next = WaypointListDetailsStateController.clampDetailsScroll(screen, screen.detailsScroll - deltaY * 12.0);
            if (next != screen.detailsScroll) {
                screen.detailsScroll = next;
                WaypointListDetailsStateController.updateDetailsScrollPositions(screen);
                return true;
            }
        }
        return fallback.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }
}
