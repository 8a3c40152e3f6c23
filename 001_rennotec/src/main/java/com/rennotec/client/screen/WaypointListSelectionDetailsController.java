/*
 * Loads a waypoint into the screen's detail panel. It makes the waypoint the primary selection,
 * takes a snapshot, resets the dirty and undo flags, fills the name, coordinate and color fields,
 * then refreshes the buttons and the list. A null waypoint switches the screen to create mode and
 * rebuilds the list instead.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.Waypoint;

final class WaypointListSelectionDetailsController {
    private WaypointListSelectionDetailsController() {
    }

    static void selectWaypoint(WaypointListScreen screen, Waypoint waypoint) {
        if (waypoint == null) {
            screen.enterCreateMode(false);
            screen.rebuildList();
            return;
        }

        // Clears the passive id so that only this waypoint is highlighted.
        WaypointListSelectionController.setPassiveSelectedId(screen, null);
        screen.selected = waypoint;
        screen.selectedSnapshot = SelectedSnapshot.from(waypoint);
        screen.dirty = false;
        screen.editUndoCaptured = false;
        screen.clearCreateCoordHints();

        // Suppress field change handling while field values are set programmatically.
        screen.suppressFieldUpdates = true;
        screen.nameField.setValue(waypoint.getName() == null ? "" : waypoint.getName());
        // Groups and clumps show their rounded average position. Math.round rounds half up, so
        // 10.5 becomes 11 and -10.5 becomes -10. When no average is returned, the stored
        // coordinates are shown.
        if (waypoint.getType() == Waypoint.Type.GROUP) {
            double[] avg = WaypointListFormat.groupAverage(waypoint.getId(), WaypointsClient.waypointManager);
            if (avg != null) {
                screen.xField.setValue(Integer.toString((int) Math.round(avg[0])));
                screen.yField.setValue(Integer.toString((int) Math.round(avg[1])));
                screen.zField.setValue(Integer.toString((int) Math.round(avg[2])));
            } else {
                screen.xField.setValue(Integer.toString(waypoint.getX()));
                screen.yField.setValue(Integer.toString(waypoint.getY()));
                screen.zField.setValue(Integer.toString(waypoint.getZ()));
            }
        } else if (waypoint.getType() == Waypoint.Type.CLUMP) {
            // Coordinate fields show the clump average.
            double[] avg = WaypointsClient.waypointManager.clumpAverage(waypoint.getId());
            if (avg != null) {
                screen.xField.setValue(Integer.toString((int) Math.round(avg[0])));
                screen.yField.setValue(Integer.toString((int) Math.round(avg[1])));
                screen.zField.setValue(Integer.toString((int) Math.round(avg[2])));
            } else {
                screen.xField.setValue(Integer.toString(waypoint.getX()));
                screen.yField.setValue(Integer.toString(waypoint.getY()));
                screen.zField.setValue(Integer.toString(waypoint.getZ()));
            }
        } else {
            screen.xField.setValue(Integer.toString(waypoint.getX()));
            // A dynamic Y shows its label text instead of a number.
            screen.yField.setValue(waypoint.isDynamicY() ? waypoint.getDynamicYLabel() : Integer.toString(waypoint.getY()));
            screen.zField.setValue(Integer.toString(waypoint.getZ()));
        }
        screen.suppressFieldUpdates = false;

        // Load selected color.
        WaypointListColorPickerController.setCurrentHsv(
                screen,
                waypoint.getHueDeg(),
                waypoint.getSaturation(),
                waypoint.getValue(),
                false);
        screen.updateActionButtons();
        screen.rebuildList();
    }
}
