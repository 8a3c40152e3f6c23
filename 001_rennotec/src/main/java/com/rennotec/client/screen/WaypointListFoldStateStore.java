/*
 * Links the list's folded folder and group id sets to WaypointsClient's storage for the current
 * context. Load methods clear the set and refill it from the saved ids, leaving it empty when
 * nothing is saved. Persist methods pass a new HashSet, so later edits to the live set do not
 * change the passed object.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;

import java.util.HashSet;
import java.util.Set;

final class WaypointListFoldStateStore {
    private WaypointListFoldStateStore() {
    }

    static void loadGroups(Set<String> foldedGroupIds) {
        foldedGroupIds.clear();
        Set<String> saved = WaypointsClient.getFoldedGroupIdsForCurrentContext();
        if (saved != null) {
            foldedGroupIds.addAll(saved);
        }
    }

    static void persistGroups(Set<String> foldedGroupIds) {
        WaypointsClient.setFoldedGroupIdsForCurrentContext(new HashSet<>(foldedGroupIds));
    }

    static void loadFolders(Set<String> foldedFolderIds) {
        foldedFolderIds.clear();
        Set<String> saved = WaypointsClient.getFoldedFolderIdsForCurrentContext();
        if (saved != null) {
            foldedFolderIds.addAll(saved);
        }
    }

    static void persistFolders(Set<String> foldedFolderIds) {
        WaypointsClient.setFoldedFolderIdsForCurrentContext(new HashSet<>(foldedFolderIds));
    }
}
