/*
 * Decides whether a waypoint is shown or locked, based on its own flags and those of its group and
 * every folder on its folder path, with data taken from WaypointManager. For hiding, a container
 * counts as open while its id is on the menu navigation stack. Lock lookup reports which waypoint
 * or container holds the lock.
 */
package com.rennotec.client;

import java.util.List;

final class WaypointContainerVisibility {
    private final WaypointManager manager;

    WaypointContainerVisibility(WaypointManager manager) {
        this.manager = manager;
    }

    boolean isHidden(Waypoint waypoint, WaypointMenuNavigation.State navigation) {
        if (waypoint == null) {
            return false;
        }
        if (waypoint.isHidden()) {
            // A hidden group stays visible while the user is inside it, so the opened group is not
            // hidden from its own view.
            if (waypoint.getType() == Waypoint.Type.GROUP && isContainerInScope(navigation, WaypointMenuNavigation.ScopeType.GROUP, waypoint.getId())) {
                return false;
            }
            return true;
        }
        String groupId = manager.getGroupIdForWaypoint(waypoint.getId());
        if (groupId != null) {
            Waypoint group = manager.getById(groupId);
            if (hiddenOutsideScope(group, navigation, WaypointMenuNavigation.ScopeType.GROUP, groupId)) {
                return true;
            }
        }
        // A single hidden ancestor folder that is not on the navigation stack is enough to hide
        // the waypoint.
        for (String folderId : manager.getFolderPathForWaypoint(waypoint.getId())) {
            if (hiddenOutsideScope(manager.getById(folderId), navigation, WaypointMenuNavigation.ScopeType.FOLDER, folderId)) {
                return true;
            }
        }
        return false;
    }

    boolean isLocked(Waypoint waypoint) {
        return lockedContainer(waypoint) != null;
    }

    Waypoint lockedContainer(Waypoint waypoint) {
        if (waypoint == null) {
            return null;
        }
        // The waypoint's own lock wins, then its group's lock. Folders are checked last, walking
        // the path from its end toward its start, and the first locked one found is returned.
        if (waypoint.isLocked()) {
            return waypoint;
        }
        String groupId = manager.getGroupIdForWaypoint(waypoint.getId());
        if (groupId != null) {
            Waypoint group = manager.getById(groupId);
            if (group != null && group.isLocked()) {
                return group;
            }
        }
        List<String> path = manager.getFolderPathForWaypoint(waypoint.getId());
        for (int i = path.size() - 1; i >= 0; i--) {
            Waypoint folder = manager.getById(path.get(i));
            if (folder != null && folder.isLocked()) {
                return folder;
            }
        }
        return null;
    }

    private static boolean hiddenOutsideScope(Waypoint container,
                                              WaypointMenuNavigation.State navigation,
                                              WaypointMenuNavigation.ScopeType type,
                                              String id) {
        return container != null && container.isHidden() && !isContainerInScope(navigation, type, id);
    }

    private static boolean isContainerInScope(WaypointMenuNavigation.State navigation,
                                              WaypointMenuNavigation.ScopeType type,
                                              String id) {
        // With no navigation state, no container counts as opened, so hidden containers hide their
        // members.
        if (navigation == null || id == null) {
            return false;
        }
        for (WaypointMenuNavigation.Entry entry : navigation.stack()) {
            if (entry != null && entry.type() == type && id.equals(entry.id())) {
                return true;
            }
        }
        return false;
    }
}
