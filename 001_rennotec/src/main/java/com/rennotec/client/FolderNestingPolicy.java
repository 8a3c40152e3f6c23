/*
 * Decides whether one folder may be moved inside another. canNest first applies fixed rules, where
 * the system deaths and hoplite folders take no children and some folders must stay at the top
 * level, then defers to the manager's own nesting check.
 */
package com.rennotec.client;

import com.rennotec.WaypointsClient;
import com.rennotec.client.sharing.PartySyncService;
import com.rennotec.client.sharing.SharedFolderDraftService;
import com.rennotec.client.sharing.WaypointSharingService;

/** Folder tree constraints layered over {@link WaypointManager}'s nesting check. */
final class FolderNestingPolicy {
    private FolderNestingPolicy() {
    }

    static boolean canNest(WaypointManager manager, Waypoint targetFolder, Waypoint sourceFolder) {
        if (manager == null || targetFolder == null || sourceFolder == null
            || sourceFolder.getType() != Waypoint.Type.FOLDER) {
            return false;
        }
        if (WaypointsClient.isSystemDeathsFolder(targetFolder)
            || WaypointsClient.isSystemHopliteFolder(targetFolder)
            || topLevelOnly(manager, sourceFolder)) {
            return false;
        }
        return manager.canNestFolder(targetFolder.getId(), sourceFolder.getId());
    }

    private static boolean topLevelOnly(WaypointManager manager, Waypoint sourceFolder) {
        if (WaypointsClient.isSystemDeathsFolder(sourceFolder)
            || WaypointsClient.isSystemHopliteFolder(sourceFolder)
            || SharedFolderDraftService.isDraft(sourceFolder)) {
            return true;
        }
        // The party and sharing checks apply only to the manager held by WaypointsClient; any
        // other manager skips them.
        if (manager != WaypointsClient.waypointManager) {
            return false;
        }
        String id = sourceFolder.getId();
        // The local party folder and any shared folder root must stay at the top level.
        if (id != null && id.equals(PartySyncService.get().snapshot().localFolderId())) {
            return true;
        }
        return WaypointSharingService.get().isSharedFolderRoot(id);
    }
}
