/*
 * Tracks which folder holds each item through a parent map and folder records that are passed in
 * at construction and changed in place, with nesting capped at MAX_DEPTH folder levels.
 * pruneAndReindex rebuilds the parent map from the folders' member lists and removes any
 * membership that is dangling, duplicated, cyclic or too deep. The path and nesting queries then
 * read that map. Every walk up the parent map keeps a visited set, so a loop ends the walk instead
 * of repeating it.
 */
package com.rennotec.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maintains the two-level folder containment graph, deriving and repairing
 * ancestry from folder member lists.
 */
final class WaypointFolderHierarchy {
    /**
     * A top-level folder is level 1 and a subfolder is level 2, so a folder may have a parent but
     * not a grandparent.
     */
    static final int MAX_DEPTH = 2;

    private final WaypointManager manager;
    private final Map<String, String> parentByItemId;
    private final Map<String, FolderData> foldersById;

    WaypointFolderHierarchy(
        WaypointManager manager,
        Map<String, String> parentByItemId,
        Map<String, FolderData> foldersById
    ) {
        this.manager = manager;
        this.parentByItemId = parentByItemId;
        this.foldersById = foldersById;
    }

    /**
     * A waypoint inside a group takes its group's placement, because the lookup uses the group's
     * id instead.
     */
    List<String> pathForWaypoint(String waypointId) {
        String containedId = waypointId;
        String groupId = manager.getGroupIdForWaypoint(waypointId);
        if (groupId != null) {
            containedId = groupId;
        }
        return pathFromParent(parentByItemId.get(containedId));
    }

    /**
     * Folder path down to and including the given folder; when the ancestors
     * already reach maximum depth, only the ancestors are returned.
     */
    List<String> pathToFolder(String folderId) {
        if (!isFolder(folderId)) {
            return List.of();
        }
        // When the ancestors already fill MAX_DEPTH levels, the folder itself is left out, so the
        // result never exceeds MAX_DEPTH entries.
        List<String> path = pathFromParent(parentByItemId.get(folderId));
        if (path.size() >= MAX_DEPTH) {
            return path;
        }
        List<String> result = new java.util.ArrayList<>(path.size() + 1);
        result.addAll(path);
        result.add(folderId);
        return List.copyOf(result);
    }

    boolean canNest(String parentFolderId, String childFolderId) {
        if (!isFolder(parentFolderId) || !isFolder(childFolderId) || parentFolderId.equals(childFolderId)) {
            return false;
        }
        if (pathToFolder(parentFolderId).contains(childFolderId)) {
            return false;
        }
        // Example: a top-level parent has path size 1; a child with no subfolders has subtree
        // depth 1 for a total of 2, which is allowed, while a child holding a subfolder totals 3
        // and is rejected.
        int parentDepth = pathToFolder(parentFolderId).size();
        return parentDepth > 0 && parentDepth + subtreeDepth(childFolderId, new HashSet<>()) <= MAX_DEPTH;
    }

    /**
     * Walks up from the proposed parent; reaching the child, a null or equal id, or a loop already
     * in the parent map all count as a cycle.
     */
    boolean wouldCreateCycle(String parentFolderId, String childFolderId) {
        if (parentFolderId == null || childFolderId == null || parentFolderId.equals(childFolderId)) {
            return true;
        }
        Set<String> visited = new HashSet<>();
        String current = parentFolderId;
        while (current != null) {
            if (!visited.add(current)) {
                break;
            }
            if (childFolderId.equals(current)) {
                return true;
            }
            current = parentByItemId.get(current);
        }
        return current != null;
    }

    void pruneAndReindex(List<Waypoint> waypoints) {
        // Rebuilding starts from an empty parent map, and folder records without a matching FOLDER
        // waypoint in the manager are removed first.
        parentByItemId.clear();
        for (String folderId : new ArrayList<>(foldersById.keySet())) {
            Waypoint folder = manager.getById(folderId);
            if (folder == null || folder.getType() != Waypoint.Type.FOLDER) {
                foldersById.remove(folderId);
            }
        }
        // Folders are handled in list order, so when several folders list the same member, the
        // first keeps it and the later ones lose it.
        for (Waypoint folder : waypoints) {
            if (folder == null || folder.getType() != Waypoint.Type.FOLDER) {
                continue;
            }
            FolderData data = foldersById.get(folder.getId());
            if (data == null) {
                continue;
            }
            // The member list is copied first, because removeMember changes it during the loop.
            for (String memberId : new ArrayList<>(data.getMemberIds())) {
                Waypoint member = manager.getById(memberId);
                if (member == null || parentByItemId.containsKey(memberId)
                    || (member.getType() == Waypoint.Type.FOLDER && wouldCreateCycle(folder.getId(), memberId))) {
                    data.removeMember(memberId);
                    continue;
                }
                parentByItemId.put(memberId, folder.getId());
            }
        }
        // The second pass detaches each folder deeper than MAX_DEPTH, removing both its parent
        // link and its entry in the parent's member list.
        for (Waypoint folder : waypoints) {
            if (folder == null || folder.getType() != Waypoint.Type.FOLDER
                || !exceedsMaxDepth(folder.getId())) {
                continue;
            }
            String parentId = parentByItemId.remove(folder.getId());
            FolderData parent = foldersById.get(parentId);
            if (parent != null) {
                parent.removeMember(folder.getId());
            }
        }
    }

    /**
     * The folder counts as level 1 and each parent adds one, so C under B under A returns true; a
     * loop also returns true, because the walk stops on a revisited id.
     */
    private boolean exceedsMaxDepth(String folderId) {
        Set<String> visited = new HashSet<>();
        String current = folderId;
        int depth = 1;
        while (current != null && visited.add(current)) {
            if (depth > MAX_DEPTH) {
                return true;
            }
            current = parentByItemId.get(current);
            depth++;
        }
        return current != null;
    }

    /**
     * Collects at most MAX_DEPTH ancestors, stopping at a revisited or non-folder id, then
     * reverses them so the outermost comes first.
     */
    private List<String> pathFromParent(String directParentId) {
        if (directParentId == null) {
            return List.of();
        }
        List<String> reversed = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        String current = directParentId;
        while (current != null && reversed.size() < MAX_DEPTH && visited.add(current) && isFolder(current)) {
            reversed.add(current);
            current = parentByItemId.get(current);
        }
        Collections.reverse(reversed);
        return List.copyOf(reversed);
    }

    /**
     * Counts the folder as 1 plus its deepest folder chain; meeting a folder already on the
     * current walk returns MAX_DEPTH + 1, so canNest rejects a loop.
     */
    private int subtreeDepth(String folderId, Set<String> visiting) {
        if (!visiting.add(folderId)) {
            return MAX_DEPTH + 1;
        }
        int depth = 1;
        FolderData data = foldersById.get(folderId);
        if (data != null) {
            for (String memberId : data.getMemberIds()) {
                if (isFolder(memberId)) {
                    depth = Math.max(depth, 1 + subtreeDepth(memberId, visiting));
                }
            }
        }
        visiting.remove(folderId);
        return depth;
    }

    private boolean isFolder(String id) {
        Waypoint waypoint = manager.getById(id);
        return waypoint != null && waypoint.getType() == Waypoint.Type.FOLDER;
    }
}
