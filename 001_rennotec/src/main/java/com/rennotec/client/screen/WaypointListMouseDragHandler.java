/*
 * Carries on the gestures started by WaypointListMouseClickHandler and ends them. During a drag it
 * updates the opacity headers and HSV picker, turns a pending blank-list press into a marquee
 * selection, and promotes an armed row into an active drag once it moves far enough. On release it
 * ends whichever gesture is running, then resolves a pending multi-select click. Both methods
 * rescale the event like the click handler does, so coordinates and the shared screen flags refer
 * to the same layout space.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.Waypoint;
import com.rennotec.client.compat.SdlInputCompat;

import net.minecraft.client.input.MouseButtonEvent;

final class WaypointListMouseDragHandler {
    private WaypointListMouseDragHandler() {}

    static boolean mouseDragged(
            WaypointListScreen screen,
            MouseButtonEvent event,
            double deltaX,
            double deltaY,
            WaypointMouseDragFallback fallback
    ) {
        if (event == null) return false;
        // The scales are read before the event is rescaled, and the deltas are divided by them so
        // the fallback gets deltas in the same space as the coordinates. For example, at render
        // scale 0.5 a raw delta of 4 becomes 8.
        float renderScaleX = WaypointListScaleAnimation.renderScaleX(screen);
        float renderScaleY = WaypointListScaleAnimation.renderScaleY(screen);
        event = WaypointListScaleAnimation.scaleMouseEvent(screen, event);
        deltaX /= renderScaleX;
        deltaY /= renderScaleY;
        if (SdlInputCompat.legacyMouseButton(event) == 0) {
            if (WaypointListScrollbarInput.mouseDragged(screen, event)) {
                return true;
            }
            // This is the same gate as on click. If it fails in the middle of a drag (the
            // selection grows or the edit becomes locked), every picker and opacity drag flag is
            // cleared so those drags do not resume.
            boolean allowDetailsEditing = (screen.multiSelectedIds.size() <= 1 || screen.isBulkEditActive())
                    && !screen.isCurrentEditLocked();
            if (allowDetailsEditing) {
                if (screen.outlineOpacityHeaderDrag) {
                    screen.opacityDragMouseX = event.x();
                    WaypointListBlockOpacityController.updateOutlineOpacityFromHeader(screen, event.y(), false);
                    return true;
                }
                if (screen.fillOpacityHeaderDrag) {
                    screen.opacityDragMouseX = event.x();
                    WaypointListBlockOpacityController.updateFillOpacityFromHeader(screen, event.y(), false);
                    return true;
                }
                if (screen.hsvDragSv) {
                    // In color preset edit mode, the picker drag edits the preset being changed
                    // instead of the selected waypoint's color.
                    if (screen.colorPresetEditMode) {
                        WaypointListColorPickerController.updateColorPresetHsvFromSquare(screen, event.x(), event.y());
                    } else {
                        WaypointListColorPickerController.updateHsvFromSquare(screen, event.x(), event.y(),
                                screen.selected != null || screen.isBulkEditActive());
                    }
                    WaypointListColorPickerController.syncHexFieldToCurrentColor(screen);
                    return true;
                }
                if (screen.hsvDragHue) {
                    if (screen.colorPresetEditMode) {
                        WaypointListColorPickerController.updateColorPresetHueFromSlider(screen, event.y());
                    } else {
                        WaypointListColorPickerController.updateHueFromSlider(screen, event.y(),
                                screen.selected != null || screen.isBulkEditActive());
                    }
                    WaypointListColorPickerController.syncHexFieldToCurrentColor(screen);
                    return true;
                }
            } else {
                screen.outlineOpacityHeaderDrag = false;
                screen.fillOpacityHeaderDrag = false;
                screen.hsvDragSv = false;
                screen.hsvDragHue = false;
            }
            // The marquee starts from the recorded press point, not the current one, so it covers
            // the area from where the button went down. It is then updated at once to the current
            // pointer.
            if (screen.pendingListBlankClick && WaypointListRules.shouldStartBlankListMarquee(
                    screen.pendingListBlankClick, screen.pendingListBlankX, screen.pendingListBlankY,
                    event.x(), event.y())) {
                screen.pendingListBlankClick = false;
                WaypointListMarqueeController.start(screen, screen.pendingListBlankX, screen.pendingListBlankY);
                WaypointListMarqueeController.update(screen, event.x(), event.y());
                return true;
            }
        }

        // Once a marquee is active it follows the pointer for any drag event that reaches this
        // point.
        if (screen.marqueeActive) {
            WaypointListMarqueeController.update(screen, event.x(), event.y());
            return true;
        }

        if (SdlInputCompat.legacyMouseButton(event) == 0 && screen.draggingEntry != null) {
            if (!screen.draggingActive) {
                // Manhattan distance from the press point. A press at (100, 50) moved to (102, 52)
                // gives 4, which is over 3 and activates the drag.
                int dist = Math.abs((int) event.x() - screen.draggingStartX)
                        + Math.abs((int) event.y() - screen.draggingStartY);
                if (dist > 3) {
                    screen.draggingActive = true;
                    screen.pendingMultiSelectClick = false;
                    screen.pendingMultiSelectId = null;
                    screen.dragSortWarningShown = false;
                    // The grip offset keeps the dragged row at the same position under the
                    // pointer. If the entry is no longer in listEntries (index -1), its top is
                    // estimated as half a row height above the pointer.
                    int index = screen.listEntries.indexOf(screen.draggingEntry);
                    int rowY = index >= 0 ? screen.rowTopForIndex(index) : (int) Math.round(event.y() - screen.listRowHeight / 2.0);
                    int rowX = screen.listLeft;
                    screen.dragClickOffsetX = (int) Math.round(event.x() - rowX);
                    screen.dragClickOffsetY = (int) Math.round(event.y() - rowY);
                    screen.captureDragSelection();
                    screen.beginDragCollapseForSelection();
                }
            }
            // While the drag is armed but not yet active, the event still goes to the fallback.
            if (screen.draggingActive) {
                return true;
            }
        }

        return fallback.mouseDragged(event, deltaX, deltaY);
    }

    static boolean mouseReleased(
            WaypointListScreen screen,
            MouseButtonEvent event,
            WaypointMouseReleaseFallback fallback
    ) {
        if (event == null) return false;
        event = WaypointListScaleAnimation.scaleMouseEvent(screen, event);
        // On release, the first gesture that claims the event ends it: scrollbar, detail drags,
        // blank press, marquee, and then list drag.
        if (WaypointListScrollbarInput.mouseReleased(screen, event)) {
            return true;
        }
        if (screen.finishDetailsDrag(event)) {
            return true;
        }
        // A blank-list press that never became a marquee is cleared and the release is consumed.
        if (WaypointListRules.isBlankListClickRelease(screen.pendingListBlankClick, SdlInputCompat.legacyMouseButton(event))) {
            screen.pendingListBlankClick = false;
            return true;
        }
        if (screen.marqueeActive && SdlInputCompat.legacyMouseButton(event) == 0) {
            WaypointListMarqueeController.finish(screen);
            return true;
        }
        if (SdlInputCompat.legacyMouseButton(event) == 0 && screen.draggingEntry != null) {
            // If finishListDrag does not claim the release, handling continues to the pending
            // multi-select step and the fallback.
            if (screen.finishListDrag(event)) {
                return true;
            }
        }
        // A pending multi-select click that did not turn into a drag collapses the selection to
        // the waypoint recorded at press time. If that id no longer resolves to a waypoint, the
        // selection is only cleared.
        if (screen.pendingMultiSelectClick && !screen.draggingActive) {
            screen.pendingMultiSelectClick = false;
            String id = screen.pendingMultiSelectId;
            screen.pendingMultiSelectId = null;
            screen.clearMultiSelection();
            if (id != null) {
                Waypoint wp = WaypointsClient.waypointManager.getById(id);
                if (wp != null) {
                    screen.selectWaypoint(wp);
                }
            }
        }
        // Unless an earlier step consumed it, the release always reaches the fallback, even after
        // a pending multi-select was resolved.
        return fallback.mouseReleased(event);
    }
}
