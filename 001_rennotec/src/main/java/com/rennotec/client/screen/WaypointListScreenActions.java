/*
 * Screen-level actions for the waypoint list: closing the screen, deleting the current selection,
 * refreshing the list, and ending slider or color-picker drags when the mouse is released.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.Waypoint;
import com.rennotec.client.compat.SdlInputCompat;

import java.util.List;

import net.minecraft.client.input.MouseButtonEvent;

final class WaypointListScreenActions {
    private WaypointListScreenActions() {
    }

    /**
     * The pending delete animation is flushed first, even when there is no client. After that, the
     * menu-closed hook runs, the screen is cleared and a cursor regrab is scheduled.
     */
    static void closeScreen(WaypointListScreen screen) {
        WaypointListDeleteActions.flushPendingDeleteAnimation(screen);
        if (screen.client() != null) {
            WaypointsClient.onWaypointMenuClosed(screen.client());
            screen.client().setScreenAndShow(null);
            WaypointsClient.scheduleWaylandCursorRegrab(screen.client());
        }
    }

    /**
     * A non-empty bulk selection takes priority only when a bulk-edit collection exists. Otherwise
     * the single selected entry is deleted, if there is one.
     */
    static void deleteSelected(WaypointListScreen screen) {
        List<Waypoint> bulkSelection = screen.currentBulkEditSelection();
        if (!bulkSelection.isEmpty() && screen.currentBulkEditCollection() != null) {
            screen.deleteSelection(bulkSelection);
            return;
        }
        if (screen.selected == null) {
            return;
        }
        screen.deleteSelection(java.util.List.of(screen.selected));
    }

    /**
     * The order matters: the filter is applied first, the list is rebuilt from the filtered
     * result, and then the buttons are updated to reflect the new list.
     */
    static void refreshWaypointsList(WaypointListScreen screen) {
        screen.applySearchFilter();
        screen.rebuildList();
        screen.updateActionButtons();
    }

    /**
     * When editing is not allowed, all drag flags are cleared and the event is not consumed.
     * Otherwise only a release of button 0 ends a drag, with the fill header checked before the
     * outline header and the final update called with true. Returns true when a drag was ended.
     */
    static boolean finishDetailsDrag(WaypointListScreen screen, MouseButtonEvent event) {
        boolean editable = (screen.multiSelectedIds.size() <= 1 || screen.isBulkEditActive())
                && !screen.isCurrentEditLocked();
        if (!editable) {
            screen.outlineOpacityHeaderDrag = false;
            screen.fillOpacityHeaderDrag = false;
            screen.hsvDragSv = false;
            screen.hsvDragHue = false;
            return false;
        }
        if (SdlInputCompat.legacyMouseButton(event) != 0) {
            return false;
        }
        if (screen.fillOpacityHeaderDrag) {
            screen.fillOpacityHeaderDrag = false;
            WaypointListBlockOpacityController.updateFillOpacityFromHeader(screen, event.y(), true);
            return true;
        }
        if (screen.outlineOpacityHeaderDrag) {
            screen.outlineOpacityHeaderDrag = false;
            WaypointListBlockOpacityController.updateOutlineOpacityFromHeader(screen, event.y(), true);
            return true;
        }
        if (screen.hsvDragSv || screen.hsvDragHue) {
            screen.hsvDragSv = false;
            screen.hsvDragHue = false;
            return true;
        }
        return false;
    }
}
