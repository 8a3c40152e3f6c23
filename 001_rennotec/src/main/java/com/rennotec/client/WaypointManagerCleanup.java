/*
 * Removes waypoints from the lists and maps handed in by WaypointManager, keeping the group,
 * folder and clump indexes consistent with each other. It changes those collections in place and
 * calls back into the manager to drop folder and group memberships and to mark clump display names
 * dirty. clearUnlocked first builds a protected set of locked waypoints and, by repeated passes,
 * the members of any protected group or folder, then removes the other candidates through remove.
 */
package com.rennotec.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class WaypointManagerCleanup {
    private final WaypointManager manager;
    private final List<Waypoint> waypoints;
    private final Map<String, Waypoint> waypointsById;
    private final Map<String, ClumpData> clumpsById;
    private final Map<String, GroupData> groupsById;
    private final Map<String, String> groupIdByWaypointId;
    private final Map<String, FolderData> foldersById;
    private final Map<String, String> folderIdByWaypointId;

    WaypointManagerCleanup(
        WaypointManager manager,
        List<Waypoint> waypoints,
        Map<String, Waypoint> waypointsById,
        Map<String, ClumpData> clumpsById,
        Map<String, GroupData> groupsById,
        Map<String, String> groupIdByWaypointId,
        Map<String, FolderData> foldersById,
        Map<String, String> folderIdByWaypointId
    ) {
        this.manager = manager;
        this.waypoints = waypoints;
        this.waypointsById = waypointsById;
        this.clumpsById = clumpsById;
        this.groupsById = groupsById;
        this.groupIdByWaypointId = groupIdByWaypointId;
        this.foldersById = foldersById;
        this.folderIdByWaypointId = folderIdByWaypointId;
    }

    /**
     * Detaches a waypoint from its parent folder and group, its own folder or group record and the
     * reverse links to its members, the list, the id map and the clump map. Removing a folder or
     * group does not remove its members; they only lose their link to it.
     */
    void remove(Waypoint waypoint) {
        if (waypoint == null) {
            return;
        }
        if (waypoint.getType() == Waypoint.Type.FOLDER) {
            manager.removeWaypointFromFolder(waypoint.getId());
            FolderData folder = foldersById.remove(waypoint.getId());
            if (folder != null) {
                for (String memberId : folder.getMemberIds()) {
                    folderIdByWaypointId.remove(memberId);
                }
            }
        } else {
            manager.removeWaypointFromFolder(waypoint.getId());
        }
        if (waypoint.getType() == Waypoint.Type.GROUP) {
            GroupData group = groupsById.remove(waypoint.getId());
            if (group != null) {
                for (String memberId : group.getMemberIds()) {
                    groupIdByWaypointId.remove(memberId);
                }
            }
        } else {
            manager.removeWaypointFromGroup(waypoint.getId());
        }
        if (waypoints.remove(waypoint)) {
            // The two-argument Map.remove deletes the id entry only while it still maps to an
            // equal waypoint, so another waypoint registered under the same id stays.
            waypointsById.remove(waypoint.getId(), waypoint);
        }
        if (waypoint.getType() == Waypoint.Type.CLUMP) {
            clumpsById.remove(waypoint.getId());
            // Clump display names are marked dirty only when a clump is removed.
            manager.markClumpDisplayNamesDirty();
        }
    }

    /**
     * Empties every collection and marks clump names dirty even when there was no clump.
     */
    void clearAll() {
        waypoints.clear();
        waypointsById.clear();
        clumpsById.clear();
        groupsById.clear();
        groupIdByWaypointId.clear();
        foldersById.clear();
        folderIdByWaypointId.clear();
        manager.markClumpDisplayNamesDirty();
    }

    /**
     * Candidates are collected first and removed in a second loop, because remove changes the list
     * being iterated. Folders and anything in the protected set are never candidates.
     */
    void clearUnlocked(String tagId) {
        Set<String> protectedIds = lockedIdsIncludingContainerContents();
        List<Waypoint> toRemove = new ArrayList<>();
        for (Waypoint waypoint : waypoints) {
            if (waypoint == null
                || waypoint.getType() == Waypoint.Type.FOLDER
                || (tagId != null && !tagId.isBlank() && waypoint.isLocked())
                || protectedIds.contains(waypoint.getId())
                || !matchesTagFilter(tagId)) {
                continue;
            }
            toRemove.add(waypoint);
        }
        for (Waypoint waypoint : toRemove) {
            remove(waypoint);
        }
    }

    /**
     * Starts from the locked ids and keeps adding members of protected groups and folders until a
     * pass adds nothing, which covers nested containers. Example: locked folder F holds group G,
     * which holds waypoint W; pass one adds G, pass two adds W, and pass three adds nothing and
     * ends the loop.
     */
    private Set<String> lockedIdsIncludingContainerContents() {
        Set<String> protectedIds = new HashSet<>();
        for (Waypoint waypoint : waypoints) {
            if (waypoint != null && waypoint.isLocked()) {
                protectedIds.add(waypoint.getId());
            }
        }
        boolean changed;
        do {
            changed = false;
            // Iterates a copy because addMembers adds to protectedIds during the loop.
            for (String id : new ArrayList<>(protectedIds)) {
                Waypoint waypoint = id != null ? manager.getById(id) : null;
                if (waypoint == null) {
                    continue;
                }
                if (waypoint.getType() == Waypoint.Type.GROUP) {
                    changed |= addMembers(groupsById.get(id), protectedIds);
                } else if (waypoint.getType() == Waypoint.Type.FOLDER) {
                    changed |= addMembers(foldersById.get(id), protectedIds);
                }
            }
        } while (changed);
        return protectedIds;
    }

    private static boolean addMembers(GroupData group, Set<String> protectedIds) {
        return group != null && addMemberIds(group.getMemberIds(), protectedIds);
    }

    private static boolean addMembers(FolderData folder, Set<String> protectedIds) {
        return folder != null && addMemberIds(folder.getMemberIds(), protectedIds);
    }

    private static boolean addMemberIds(List<String> memberIds, Set<String> protectedIds) {
        boolean changed = false;
        for (String memberId : memberIds) {
            // Set.add returns false for an id already present, so changed becomes true only when a
            // new id is added.
            changed |= memberId != null && protectedIds.add(memberId);
        }
        return changed;
    }

    private static boolean matchesTagFilter(String tagId) {
        return tagId == null || tagId.isBlank();
    }
}
