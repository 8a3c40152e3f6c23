package com.rennotec.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the clipboard text for a selection: the selected items plus everything nested, at any
 * depth, inside selected groups and folders, in the list's order.
 */
public final class WaypointClipboardSelectionService {
    /** The clipboard JSON and the number of items it holds. */
    public record Payload(String json, int count) {
    }

    private WaypointClipboardSelectionService() {
    }

    /**
     * Returns null when nothing in the selection can be copied.
     */
    public static Payload buildPayload(List<Waypoint> selection,
                                       List<Waypoint> waypoints,
                                       Map<String, ClumpData> clumpsById,
                                       Map<String, GroupData> groupsById,
                                       Map<String, FolderData> foldersById) {
        if (selection == null || selection.isEmpty() || waypoints == null) return null;
        Set<String> ids = new HashSet<>();
        ArrayDeque<String> containers = new ArrayDeque<>();
        for (Waypoint waypoint : selection) {
            if (waypoint != null && waypoint.getId() != null && ids.add(waypoint.getId())) {
                containers.add(waypoint.getId());
            }
        }
        // Each id is expanded once, so nested or cyclic containers end.
        while (!containers.isEmpty()) {
            String id = containers.removeFirst();
            GroupData group = groupsById != null ? groupsById.get(id) : null;
            FolderData folder = foldersById != null ? foldersById.get(id) : null;
            List<String> memberIds = group != null ? group.getMemberIds() : folder != null ? folder.getMemberIds() : List.of();
            for (String memberId : memberIds) {
                if (memberId != null && !memberId.isBlank() && ids.add(memberId)) containers.add(memberId);
            }
        }
        List<Waypoint> ordered = new ArrayList<>();
        for (Waypoint waypoint : waypoints) {
            if (waypoint != null && ids.contains(waypoint.getId())) ordered.add(waypoint);
        }
        String json = WaypointClipboard.toClipboardJson(ordered, clumpsById, groupsById, foldersById);
        return json != null ? new Payload(json, ordered.size()) : null;
    }
}
