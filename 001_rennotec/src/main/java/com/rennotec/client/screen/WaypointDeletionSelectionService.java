/*
 * Expands a deletion selection so that deleting a group or folder also deletes everything nested
 * in it, at any depth. Selected ids seed a set and a queue of containers. A breadth-first pass
 * reads each container's member ids from the manager, adds new ids to the set, and queues members
 * that are themselves groups or folders. The result is rebuilt from the manager's full waypoint
 * list, so it follows the manager's order and drops selected waypoints the manager no longer
 * holds.
 */
package com.rennotec.client.screen;

import com.rennotec.client.FolderData;
import com.rennotec.client.GroupData;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class WaypointDeletionSelectionService {
    private WaypointDeletionSelectionService() {
    }

    static List<Waypoint> expandSelectionForDeletion(List<Waypoint> selection, WaypointManager manager) {
        if (selection == null || selection.isEmpty() || manager == null) {
            // With nothing to expand, the input list comes back as is, and a null selection
            // becomes an empty list.
            return selection != null ? selection : List.of();
        }
        Set<String> ids = new HashSet<>();
        ArrayDeque<String> queue = new ArrayDeque<>();
        for (Waypoint wp : selection) {
            if (wp == null || wp.getId() == null) {
                continue;
            }
            // Set.add returns false for an id already seen, so a duplicate selection entry is not
            // queued twice.
            if (ids.add(wp.getId()) && (wp.getType() == Waypoint.Type.GROUP || wp.getType() == Waypoint.Type.FOLDER)) {
                queue.add(wp.getId());
            }
        }
        while (!queue.isEmpty()) {
            String id = queue.removeFirst();
            // A queued id the manager no longer knows is skipped and the pass continues.
            Waypoint container = manager.getById(id);
            if (container == null) {
                continue;
            }
            if (container.getType() == Waypoint.Type.GROUP) {
                addNestedMembers(manager, manager.getGroupData(id), ids, queue);
            } else if (container.getType() == Waypoint.Type.FOLDER) {
                addNestedMembers(manager, manager.getFolderData(id), ids, queue);
            }
        }
        List<Waypoint> expanded = new ArrayList<>();
        for (Waypoint wp : manager.getInternal()) {
            if (wp != null && wp.getId() != null && ids.contains(wp.getId())) {
                expanded.add(wp);
            }
        }
        return expanded;
    }

    private static void addNestedMembers(WaypointManager manager, GroupData data, Set<String> ids, ArrayDeque<String> queue) {
        if (data == null) {
            return;
        }
        addNestedMemberIds(manager, data.getMemberIds(), ids, queue);
    }

    private static void addNestedMembers(WaypointManager manager, FolderData data, Set<String> ids, ArrayDeque<String> queue) {
        if (data == null) {
            return;
        }
        addNestedMemberIds(manager, data.getMemberIds(), ids, queue);
    }

    private static void addNestedMemberIds(WaypointManager manager, List<String> memberIds,
                                           Set<String> ids, ArrayDeque<String> queue) {
        for (String memberId : memberIds) {
            // Null or blank member ids are ignored.
            if (memberId == null || memberId.isBlank()) {
                continue;
            }
            // Only ids seen for the first time are queued, so cycles in nested membership cannot
            // loop forever.
            if (ids.add(memberId)) {
                Waypoint member = manager.getById(memberId);
                if (member != null && (member.getType() == Waypoint.Type.GROUP || member.getType() == Waypoint.Type.FOLDER)) {
                    queue.add(memberId);
                }
            }
        }
    }
}
