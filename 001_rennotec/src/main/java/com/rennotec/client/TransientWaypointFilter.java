/*
 * Builds a view of waypoint, clump, group and folder data with every id in a transient set
 * removed. Waypoints and map entries keyed by those ids are dropped, and rebuilt group and folder
 * records keep only the members not in the set. With a null or empty set, the inputs are returned
 * uncopied in the snapshot.
 */
package com.rennotec.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TransientWaypointFilter {
    private TransientWaypointFilter() {
    }

    public static Snapshot filter(
        List<Waypoint> waypoints,
        Map<String, ClumpData> clumps,
        Map<String, GroupData> groups,
        Map<String, FolderData> folders,
        Set<String> transientIds
    ) {
        // A null transient set is treated as empty.
        Set<String> excluded = transientIds != null ? transientIds : Set.of();
        if (excluded.isEmpty()) {
            // No copies are made here, so the snapshot shares the caller's list and maps, and
            // later changes to them show through.
            return new Snapshot(waypoints, clumps, groups, folders);
        }

        List<Waypoint> persistentWaypoints = new ArrayList<>();
        for (Waypoint waypoint : waypoints) {
            if (waypoint != null && !excluded.contains(waypoint.getId())) {
                persistentWaypoints.add(waypoint);
            }
        }

        Map<String, ClumpData> persistentClumps = new HashMap<>();
        // Clump values are kept by reference; only groups and folders are rebuilt.
        for (Map.Entry<String, ClumpData> entry : clumps.entrySet()) {
            if (!excluded.contains(entry.getKey())) {
                persistentClumps.put(entry.getKey(), entry.getValue());
            }
        }

        Map<String, GroupData> persistentGroups = new HashMap<>();
        for (Map.Entry<String, GroupData> entry : groups.entrySet()) {
            if (excluded.contains(entry.getKey())) {
                continue;
            }
            // A fresh GroupData with the same id, so the original's members are not altered.
            // Example: group g with members a and b, and transient set {b}, yields a copy of g
            // holding only a.
            GroupData copy = new GroupData(entry.getKey());
            for (String memberId : entry.getValue().getMemberIds()) {
                if (!excluded.contains(memberId)) {
                    copy.addMember(memberId);
                }
            }
            persistentGroups.put(entry.getKey(), copy);
        }

        Map<String, FolderData> persistentFolders = new HashMap<>();
        for (Map.Entry<String, FolderData> entry : folders.entrySet()) {
            if (excluded.contains(entry.getKey())) {
                continue;
            }
            FolderData copy = new FolderData(entry.getKey());
            for (String memberId : entry.getValue().getMemberIds()) {
                if (!excluded.contains(memberId)) {
                    copy.addMember(memberId);
                }
            }
            persistentFolders.put(entry.getKey(), copy);
        }

        return new Snapshot(persistentWaypoints, persistentClumps, persistentGroups, persistentFolders);
    }

    /**
     * Whether these collections are copies depends on which path filter took.
     */
    public record Snapshot(
        List<Waypoint> waypoints,
        Map<String, ClumpData> clumps,
        Map<String, GroupData> groups,
        Map<String, FolderData> folders
    ) {
    }
}
