/*
 * Turns left-button presses on the list and details scrollbar tracks into drags. mouseClicked
 * checks the list track first and then the details track, and records a DragState for the screen.
 * mouseDragged maps the cursor's Y position back to a scroll offset, and mouseReleased removes the
 * record. Clicking on the thumb keeps the grab point under the cursor, while clicking elsewhere on
 * the track centres the thumb on the cursor at once.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.SdlInputCompat;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.input.MouseButtonEvent;

final class WaypointListScrollbarInput {
    private enum Target {
        LIST,
        DETAILS
    }

    /**
     * grabOffset is the distance from the thumb's top edge to the cursor, kept for the whole drag
     * so that the thumb does not jump.
     */
    private static final class DragState {
        Target target;
        double grabOffset;
    }

    /**
     * Weak keys let a screen that is no longer referenced elsewhere drop out of the map, along
     * with its drag.
     */
    private static final Map<WaypointListScreen, DragState> DRAGS = new WeakHashMap<>();

    private WaypointListScrollbarInput() {
    }

    static boolean mouseClicked(WaypointListScreen screen, MouseButtonEvent event) {
        // Only the left button, which is legacy button 0, starts a drag.
        if (screen == null || event == null || SdlInputCompat.legacyMouseButton(event) != 0) return false;
        if (startListDrag(screen, event.x(), event.y())) return true;
        return startDetailsDrag(screen, event.x(), event.y());
    }

    static boolean mouseDragged(WaypointListScreen screen, MouseButtonEvent event) {
        DragState drag = DRAGS.get(screen);
        // Without a recorded drag, the event is left to other handlers.
        if (screen == null || event == null || drag == null || SdlInputCompat.legacyMouseButton(event) != 0) return false;
        if (drag.target == Target.LIST) {
            scrollListToMouse(screen, event.y(), drag.grabOffset);
            return true;
        }
        scrollDetailsToMouse(screen, event.y(), drag.grabOffset);
        return true;
    }

    static boolean mouseReleased(WaypointListScreen screen, MouseButtonEvent event) {
        if (screen == null || event == null || SdlInputCompat.legacyMouseButton(event) != 0) return false;
        // A release ends the drag and is consumed only if a drag was in progress.
        if (DRAGS.containsKey(screen)) {
            DRAGS.remove(screen);
            return true;
        }
        return false;
    }

    private static boolean startListDrag(WaypointListScreen screen, double mouseX, double mouseY) {
        screen.ensureLayoutCache();
        int contentHeight = (int) Math.round(screen.layoutContentHeight);
        int scrollHeight = contentHeight + screen.listScrollPadding;
        // When the content plus padding fits the list, there is no scrollbar and nothing to grab.
        if (scrollHeight <= screen.listHeight) return false;

        // This geometry must match the list scrollbar renderer: the track sits 4 pixels inside the
        // right edge and is inset 2 pixels at the top and bottom, so listHeight 200 gives trackH
        // 196.
        int trackX = screen.listLeft + screen.listWidth - 4;
        int trackTop = screen.listTop + 2;
        int trackH = Math.max(0, screen.listHeight - 4);
        if (!UiListViewport.scrollbarTrackContains(mouseX, mouseY, trackX, trackTop, trackH, 5)) return false;

        UiListViewport.ScrollbarThumb thumb = UiListViewport.scrollbarThumb(
                trackTop, trackH, screen.listHeight, scrollHeight, screen.listScroll, 22);
        if (thumb == null) return false;

        DragState drag = new DragState();
        drag.target = Target.LIST;
        // Clicking on the thumb, for example thumb.y 50 and mouseY 60, records an offset of 10. A
        // click elsewhere on the track uses half the thumb height and scrolls immediately.
        if (mouseY >= thumb.y() && mouseY <= thumb.y() + thumb.height()) {
            drag.grabOffset = mouseY - thumb.y();
        } else {
            drag.grabOffset = thumb.height() / 2.0;
            scrollListToMouse(screen, mouseY, drag.grabOffset);
        }
        DRAGS.put(screen, drag);
        return true;
    }

    private static boolean startDetailsDrag(WaypointListScreen screen, double mouseX, double mouseY) {
        // A drag is refused when there are no details widgets or the scroll area has no width.
        if (screen.detailsScrollState.isEmpty() || screen.detailsScrollWidth <= 0) return false;
        int viewportTop = WaypointListDetailsScrollCoordinator.viewportTop(screen);
        int viewportH = screen.detailsScrollBottom - viewportTop;
        if (!WaypointListViewportModel.detailsCanScroll(screen.detailsScrollContentHeight, viewportTop, screen.detailsScrollBottom)) return false;

        // The details track sits 2 pixels to the right of the details scroll area and spans the
        // whole viewport.
        int trackX = screen.detailsScrollLeft + screen.detailsScrollWidth + 2;
        int trackTop = viewportTop;
        int trackH = viewportH;
        if (!UiListViewport.scrollbarTrackContains(mouseX, mouseY, trackX, trackTop, trackH, 5)) return false;

        UiListViewport.ScrollbarThumb thumb = UiListViewport.scrollbarThumb(
                trackTop, trackH, viewportH, screen.detailsScrollContentHeight, screen.detailsScroll, 18);
        if (thumb == null) return false;

        DragState drag = new DragState();
        drag.target = Target.DETAILS;
        if (mouseY >= thumb.y() && mouseY <= thumb.y() + thumb.height()) {
            drag.grabOffset = mouseY - thumb.y();
        } else {
            drag.grabOffset = thumb.height() / 2.0;
            scrollDetailsToMouse(screen, mouseY, drag.grabOffset);
        }
        DRAGS.put(screen, drag);
        return true;
    }

    private static void scrollListToMouse(WaypointListScreen screen, double mouseY, double grabOffset) {
        int contentHeight = (int) Math.round(screen.layoutContentHeight);
        int scrollHeight = contentHeight + screen.listScrollPadding;
        int trackTop = screen.listTop + 2;
        int trackH = Math.max(0, screen.listHeight - 4);
        double scroll = UiListViewport.scrollForScrollbarClick(
                mouseY, grabOffset, trackTop, trackH, screen.listHeight, scrollHeight, 22);
        // The computed scroll is clamped to the list's valid range before it is stored.
        screen.listScroll = screen.clampListScroll(scroll, contentHeight);
        if (screen.marqueeActive) {
            // Drag events carry no usable X here, so the marquee uses the scaled position saved by
            // the renderer on the last frame.
            WaypointListMarqueeController.update(screen, screen.lastScaledMouseX, screen.lastScaledMouseY);
        }
    }

    private static void scrollDetailsToMouse(WaypointListScreen screen, double mouseY, double grabOffset) {
        int viewportTop = WaypointListDetailsScrollCoordinator.viewportTop(screen);
        int viewportH = screen.detailsScrollBottom - viewportTop;
        double scroll = UiListViewport.scrollForScrollbarClick(
                mouseY, grabOffset, viewportTop, viewportH, viewportH, screen.detailsScrollContentHeight, 18);
        screen.detailsScroll = WaypointListDetailsStateController.clampDetailsScroll(screen, scroll);
        // Widget positions are moved to match the new details offset.
        WaypointListDetailsStateController.updateDetailsScrollPositions(screen);
    }
}
