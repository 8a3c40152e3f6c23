/*
 * Files a newly created user waypoint into the local player's personal folder inside the active
 * party folder. placeCurrent reads the party snapshot and the signed-in username from the sharing
 * services and passes them to place. place checks the config toggles, edit permission and waypoint
 * kind, then resolves the party folder and finds or creates the personal folder through
 * PartyPersonalFolderService. It then adds the waypoint, or the group holding it, as a folder
 * member. A false result means nothing was moved.
 */
package com.rennotec.client.sharing;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointManager;

public final class PartyNewWaypointPlacement {
    private PartyNewWaypointPlacement() {
    }

    public static boolean placeCurrent(WaypointManager manager, ModConfig config, Waypoint waypoint) {
        PartySyncService service = PartySyncService.get();
        PartySyncService.Info party = service.snapshot();
        // The && chain stops early: off the current network or with no active party, place is
        // never called and no personal folder gets created.
        return service.onCurrentNetwork() && party.active() && place(
                manager,
                config,
                waypoint,
                party.localFolderId(),
                party.canEdit(),
                SharingAuthService.get().snapshot().minecraftUsername()
        );
    }

    static boolean place(WaypointManager manager, ModConfig config, Waypoint waypoint,
                         String partyFolderId, boolean canEdit, String username) {
        if (manager == null || config == null || waypoint == null || !canEdit
                || !config.hopliteEnabled || !config.hoplitePartyManagement
                || !config.hopliteNewWaypointsToParty || !isOrdinaryUserWaypoint(waypoint)
                || partyFolderId == null || partyFolderId.isBlank()) {
            return false;
        }
        Waypoint folder = manager.getById(partyFolderId);
        if (folder == null || folder.getType() != Waypoint.Type.FOLDER) return false;
        String groupId = manager.getGroupIdForWaypoint(waypoint.getId());
        // A grouped waypoint moves as its whole group so the members stay together; an ungrouped
        // waypoint moves alone.
        Waypoint placementTarget = groupId != null ? manager.getById(groupId) : waypoint;
        if (placementTarget == null) return false;
        if (groupId != null && !isAlreadyWithinFolder(manager, placementTarget, partyFolderId)) {
            // Never extract a pre-existing group by adopting one member into a party folder.
            return false;
        }
        Waypoint personalFolder = PartyPersonalFolderService.findOrCreate(
                manager, config, folder, username
        );
        if (personalFolder == null) return false;
        // The folder path includes every ancestor, so a target already anywhere under the personal
        // folder counts as success and is not added a second time.
        if (isAlreadyWithinFolder(manager, placementTarget, personalFolder.getId())) return true;
        return manager.addMemberToFolder(personalFolder, placementTarget);
    }

    private static boolean isOrdinaryUserWaypoint(Waypoint waypoint) {
        return (waypoint.getType() == Waypoint.Type.NORMAL
                || waypoint.getType() == Waypoint.Type.CLUMP)
                && !waypoint.isDeathWaypoint()
                && !waypoint.isAutoSupplyDrop()
                && !waypoint.isAutoPickWaypoint()
                && !WaypointsClient.isAutoPickWaypoint(waypoint);
    }

    private static boolean isAlreadyWithinFolder(WaypointManager manager, Waypoint waypoint,
                                                 String folderId) {
        return manager.getFolderPathForWaypoint(waypoint.getId()).contains(folderId);
    }
}
