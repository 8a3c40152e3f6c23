/*
 * Removes a list of waypoints from a group or a folder in the WaypointManager for the list screen,
 * which passes its own refresh and feedback actions in as callbacks. Each path returns silently on
 * a null id or an empty list, and asks WaypointListMutationPolicy whether the change is allowed.
 * If it is refused, the policy's reason is shown as a toast and nothing changes. Otherwise an undo
 * snapshot is pushed, each waypoint is removed by its own id, and finishContainerRemoval saves and
 * refreshes the screen in a fixed order. The folder path also refuses the Deaths folder before
 * consulting the policy.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointManager;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

final class WaypointListContainerActions {
    private WaypointListContainerActions() {
    }

    /**
     * The group id is checked only for null and is not passed to the manager; each removal goes by
     * the waypoint's id.
     */
    static void removeFromGroup(String groupId, List<Waypoint> waypoints, WaypointManager manager,
                                Consumer<String> showStatusToast, Runnable pushUndoState,
                                Runnable applySearchFilter, Runnable clearMultiSelection,
                                Runnable rebuildList, Runnable updateActionButtons) {
        if (groupId != null) {
            if (waypoints.isEmpty()) {
                return;
            }

            WaypointListMutationPolicy.Decision mutation = WaypointListMutationPolicy.canMutate(
                manager,
                waypoints,
                true
            );
            if (!mutation.allowed()) {
                showStatusToast.accept(mutation.reason());
                return;
            }

            // The undo state is pushed after the policy check and before the first removal. A
            // refused request therefore leaves no undo entry, and undo returns to the state before
            // any waypoint left.
            pushUndoState.run();
            for (Waypoint w : waypoints) {
                manager.removeWaypointFromGroup(w.getId());
            }
            finishContainerRemoval(applySearchFilter, clearMultiSelection, rebuildList, updateActionButtons);
            return;
        }
    }

    static void removeFromFolder(String folderId, List<Waypoint> waypoints, WaypointManager manager,
                                 Predicate<String> isDeathsFolder, Consumer<String> showStatusToast,
                                 Runnable pushUndoState, Runnable applySearchFilter,
                                 Runnable clearMultiSelection, Runnable rebuildList,
                                 Runnable updateActionButtons) {
        if (folderId != null) {
            if (waypoints.isEmpty()) {
                return;
            }

            // This check comes before the mutation policy, so Deaths requests always get this
            // fixed message.
            if (isDeathsFolder.test(folderId)) {
                showStatusToast.accept("The Deaths folder is separate.");
                return;
            }

            WaypointListMutationPolicy.Decision mutation = WaypointListMutationPolicy.canMutate(
                manager,
                waypoints,
                true
            );
            if (!mutation.allowed()) {
                showStatusToast.accept(mutation.reason());
                return;
            }

            pushUndoState.run();
            for (Waypoint w : waypoints) {
                manager.removeWaypointFromFolder(w.getId());
            }
            finishContainerRemoval(applySearchFilter, clearMultiSelection, rebuildList, updateActionButtons);
            return;
        }
    }

    /**
     * Saves first, then reapplies the search filter, clears the multi-selection and rebuilds the
     * list. Action buttons are updated last, after the selection and list have changed.
     */
    private static void finishContainerRemoval(Runnable applySearchFilter, Runnable clearMultiSelection,
                                               Runnable rebuildList, Runnable updateActionButtons) {
        WaypointsClient.saveWaypoints();
        applySearchFilter.run();
        clearMultiSelection.run();
        rebuildList.run();
        updateActionButtons.run();
    }
}
