/*
 * Holds one snapshot of the waypoint list screen for undo and redo: the waypoint, clump, group and
 * folder data, a revision number, the selection, both scroll offsets and the search text. The
 * constructor stores the given references without copying them. Null collections become empty
 * immutable ones, so readers can use them without checks. selectedId and searchText may still be
 * null.
 */
package com.rennotec.client.screen;

import com.rennotec.client.ClumpData;
import com.rennotec.client.FolderData;
import com.rennotec.client.GroupData;
import com.rennotec.client.Waypoint;

import java.util.List;
import java.util.Map;
import java.util.Set;

final class UndoState {
    final List<Waypoint> waypoints;
    final Map<String, ClumpData> clumpsById;
    final Map<String, GroupData> groupsById;
    final Map<String, FolderData> foldersById;
    final long externalRevision;
    final String selectedId;
    final Set<String> multiSelectedIds;
    final double listScroll;
    final double detailsScroll;
    final String searchText;

    UndoState(
        List<Waypoint> waypoints,
        Map<String, ClumpData> clumpsById,
        Map<String, GroupData> groupsById,
        Map<String, FolderData> foldersById,
        long externalRevision,
        String selectedId,
        Set<String> multiSelectedIds,
        double listScroll,
        double detailsScroll,
        String searchText
    ) {
        // The empty List.of, Map.of and Set.of replacements cannot be changed, so code restoring
        // from a snapshot must not try to modify these collections.
        this.waypoints = waypoints != null ? waypoints : List.of();
        this.clumpsById = clumpsById != null
            ? clumpsById
            : Map.of();
        this.groupsById = groupsById != null
            ? groupsById
            : Map.of();
        this.foldersById = foldersById != null
            ? foldersById
            : Map.of();
        this.externalRevision = externalRevision;
        this.selectedId = selectedId;
        this.multiSelectedIds = multiSelectedIds != null ? multiSelectedIds : Set.of();
        this.listScroll = listScroll;
        this.detailsScroll = detailsScroll;
        this.searchText = searchText;
    }
}
