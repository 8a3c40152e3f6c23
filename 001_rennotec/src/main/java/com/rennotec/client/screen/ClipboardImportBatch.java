/*
 * Working state for one clipboard import. Each container is a new copy of the manager's current
 * waypoints, clumps, groups and folders, so the import can add to them without touching the
 * manager's own collections. The waypoint and data objects inside are still the shared instances.
 * The remaining fields start empty and are filled in while the batch is processed.
 */
package com.rennotec.client.screen;

import com.rennotec.client.ClumpData;
import com.rennotec.client.FolderData;
import com.rennotec.client.GroupData;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ClipboardImportBatch {
    final List<Waypoint> newWaypoints;
    final Map<String, ClumpData> newClumps;
    final Map<String, GroupData> newGroups;
    final Map<String, FolderData> newFolders;
    /**
     * Starts empty, like the waypoint lookup, the imported list and the skip counter, none of
     * which are filled from the manager.
     */
    final Map<String, String> idMap = new HashMap<>();
    final Map<String, Waypoint> newWaypointById = new HashMap<>();
    final List<Waypoint> imported = new ArrayList<>();
    int skippedOverlapCount;

    ClipboardImportBatch(WaypointManager manager) {
        newWaypoints = new ArrayList<>(manager.getInternal());
        newClumps = new HashMap<>(manager.getClumpsByIdInternal());
        newGroups = new HashMap<>(manager.getGroupsByIdInternal());
        newFolders = new HashMap<>(manager.getFoldersByIdInternal());
    }
}
