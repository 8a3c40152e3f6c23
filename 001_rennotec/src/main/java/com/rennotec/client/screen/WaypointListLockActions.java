/*
 * Decides whether waypoints count as locked and toggles their lock flag.
 * isLockedIncludingContainers treats anything the sharing service or party-folder rules won't let
 * the user edit as locked before asking the manager. toggle checks the mutation policy and records
 * undo. It then sets the flag on the lockable part of the selection, saves, and rebuilds the list
 * before updating the buttons.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointManager;
import com.rennotec.client.sharing.PartyPersonalFolderService;
import com.rennotec.client.sharing.WaypointSharingService;

import java.util.List;
import java.util.function.Consumer;

final class WaypointListLockActions {
    private WaypointListLockActions() {}

    static boolean isLockedIncludingContainers(Waypoint waypoint, WaypointManager manager) {
        if (waypoint == null) return false;
        if (!WaypointSharingService.get().canEditWaypoint(waypoint)) return true;
        if (!PartyPersonalFolderService.canEditCurrentFolderMetadata(manager, waypoint)) return true;
        return manager.isLockedIncludingContainers(waypoint);
    }

    static boolean anyLockedIncludingContainers(List<Waypoint> selection, WaypointManager manager) {
        if (selection == null || selection.isEmpty()) return false;
        for (Waypoint waypoint : selection) {
            if (isLockedIncludingContainers(waypoint, manager)) return true;
        }
        return false;
    }

    /**
     * Reads only each waypoint's own flag, and only for waypoints that can carry one.
     */
    static boolean anyDirectlyLocked(List<Waypoint> selection) {
        return selection != null && !selection.isEmpty() && selection.stream().anyMatch(w -> lockable(w) && w.isLocked());
    }

    /**
     * Shared folders and the current party personal folder never qualify. This check reads the
     * global waypoint manager, not one passed in.
     */
    static boolean lockable(Waypoint waypoint) {
        return waypoint != null
                && !SharedFolderVisuals.isSharedFolder(waypoint)
                && !PartyPersonalFolderService.isCurrentPartyPersonalFolder(WaypointsClient.waypointManager, waypoint);
    }

    static void toggle(List<Waypoint> selection,
                       WaypointManager manager,
                       Consumer<String> showStatusToast,
                       Runnable pushUndoState,
                       Runnable rebuildList,
                       Runnable updateActionButtons) {
        if (selection == null || selection.isEmpty()) return;

        WaypointListMutationPolicy.Decision permission =
                WaypointListMutationPolicy.canMutate(manager, selection, true);
        if (!permission.allowed()) {
            showStatusToast.accept(permission.reason());
            return;
        }

        List<Waypoint> effective = selection.stream()
                .filter(WaypointListLockActions::lockable)
                .toList();
        // If nothing is lockable, no undo entry is pushed and nothing is saved.
        if (effective.isEmpty()) return;

        pushUndoState.run();
        // A mixed selection locks: if any waypoint is unlocked, all become locked. Only an
        // all-locked selection unlocks. Locking a clump also closes it.
        boolean lock = effective.stream().anyMatch(w -> w != null && !w.isLocked());
        for (Waypoint waypoint : effective) {
            if (waypoint == null) continue;
            waypoint.setLocked(lock);
            if (lock && waypoint.getType() == Waypoint.Type.CLUMP) {
                manager.setClumpOpen(waypoint.getId(), false);
            }
        }

        WaypointsClient.saveWaypoints();
        rebuildList.run();
        updateActionButtons.run();
    }
}
