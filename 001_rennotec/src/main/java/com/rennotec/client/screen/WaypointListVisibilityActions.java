/*
 * Hides or shows the selected list waypoints and reports whether the current selection is visible.
 * setHidden checks the mutation policy, then makes a detection pass before changing anything. A
 * second pass updates each hideable waypoint and the group and folder fold sets. The caller's
 * callbacks run in a fixed order: the undo snapshot is taken before any mutation, then folds are
 * persisted, state is marked dirty, waypoints are saved, and the list is rebuilt and refiltered.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.Waypoint;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

final class WaypointListVisibilityActions {
    private WaypointListVisibilityActions() {
    }

    /**
     * With a non-empty snapshot and a collection, the selection counts as visible only if none of
     * its waypoints is hidden. Otherwise only the single selection is checked, and a null
     * selection counts as visible.
     */
    static boolean isCurrentVisible(List<Waypoint> selectionSnapshot, EditCollection collection, Waypoint selected) {
        if (selectionSnapshot != null && !selectionSnapshot.isEmpty() && collection != null) {
            return selectionSnapshot.stream().noneMatch(WaypointListRules::isHiddenInList);
        }
        return selected == null || !WaypointListRules.isHiddenInList(selected);
    }

    static void setHidden(List<Waypoint> selectionSnapshot,
                          boolean hidden,
                          Set<String> groupFolds,
                          Set<String> folderFolds,
                          Consumer<String> setStatus,
                          Runnable pushUndoSnapshot,
                          Runnable persistGroupFolds,
                          Runnable persistFolderFolds,
                          Runnable markDirty,
                          Runnable rebuildList,
                          Runnable applySearchFilter) {
        // A null or empty snapshot does nothing. A policy refusal only reports its reason through
        // setStatus.
        if (selectionSnapshot == null || selectionSnapshot.isEmpty()) return;
        WaypointListMutationPolicy.Decision decision =
                WaypointListMutationPolicy.canMutateVisibility(WaypointsClient.waypointManager, selectionSnapshot);
        if (!decision.allowed()) {
            setStatus.accept(decision.reason());
            return;
        }

        // The detection pass only looks for a hideable waypoint whose hidden flag differs. This
        // ensures an undo snapshot is pushed once, and only when something will really change.
        boolean anyChange = false;
        for (Waypoint waypoint : selectionSnapshot) {
            if (!WaypointListRules.isHideableInList(waypoint)) continue;
            boolean currentHidden = waypoint.isHidden();
            if (currentHidden != hidden) {
                anyChange = true;
                break;
            }
        }
        if (anyChange) {
            pushUndoSnapshot.run();
        } else {
            return;
        }
        // Hiding a group or folder also adds its id to the matching fold set, so it shows
        // collapsed. Unhiding removes the id. A fold change alone is enough to trigger the save
        // steps below.
        anyChange = false;
        boolean foldChanged = false;
        for (Waypoint waypoint : selectionSnapshot) {
            if (!WaypointListRules.isHideableInList(waypoint)) continue;
            if (hidden) {
                if (!waypoint.isHidden()) {
                    waypoint.setHidden(true);
                    anyChange = true;
                }
                if (waypoint.getType() == Waypoint.Type.GROUP) {
                    if (!groupFolds.contains(waypoint.getId())) {
                        groupFolds.add(waypoint.getId());
                        foldChanged = true;
                    }
                } else if (waypoint.getType() == Waypoint.Type.FOLDER) {
                    if (!folderFolds.contains(waypoint.getId())) {
                        folderFolds.add(waypoint.getId());
                        foldChanged = true;
                    }
                }
            } else {
                if (waypoint.isHidden()) {
                    waypoint.setHidden(false);
                    anyChange = true;
                }
                if (waypoint.getType() == Waypoint.Type.GROUP) {
                    if (groupFolds.remove(waypoint.getId())) {
                        foldChanged = true;
                    }
                } else if (waypoint.getType() == Waypoint.Type.FOLDER) {
                    if (folderFolds.remove(waypoint.getId())) {
                        foldChanged = true;
                    }
                }
            }
        }
        if (!anyChange && !foldChanged) {
            return;
        }
        // Both fold sets are persisted together whenever either one changed.
        if (foldChanged) {
            persistGroupFolds.run();
            persistFolderFolds.run();
        }
        markDirty.run();
        WaypointsClient.saveWaypoints();
        rebuildList.run();
        applySearchFilter.run();
    }
}
