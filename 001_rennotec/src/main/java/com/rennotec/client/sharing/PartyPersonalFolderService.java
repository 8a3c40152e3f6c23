/*
 * Manages per-player folders placed directly inside the party folder, each named after a roster
 * username. findOrCreate looks up or builds the folder for a username. rememberEditedColor copies
 * an edited personal-folder color into config so that later folders use it. The isPersonalFolder
 * and canEdit checks let the local player change only the folder named after themselves. Public
 * overloads read the party snapshot and username from the sharing singletons, while the
 * package-level ones take these as arguments.
 */
package com.rennotec.client.sharing;

import com.rennotec.client.ModConfig;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointManager;

import java.util.List;
import java.util.regex.Pattern;

public final class PartyPersonalFolderService {
    public static final String READ_ONLY_MESSAGE =
            "Only this Party Folder member can change their personal folder.";
    private static final Pattern MINECRAFT_USERNAME = Pattern.compile("[A-Za-z0-9_]{3,16}");

    private PartyPersonalFolderService() {
    }

    static Waypoint findOrCreate(
            WaypointManager manager,
            ModConfig config,
            Waypoint partyFolder,
            String username
    ) {
        // A null, blank or malformed name normalizes to "", so the method returns null and creates
        // nothing.
        String normalizedUsername = normalizeUsername(username);
        if (manager == null || config == null || partyFolder == null
                || partyFolder.getType() != Waypoint.Type.FOLDER
                || normalizedUsername.isEmpty()) {
            return null;
        }

        Waypoint existing = find(manager, partyFolder.getId(), normalizedUsername);
        if (existing != null) return existing;

        Waypoint created = manager.createEmptyFolder(
                normalizedUsername,
                config.hoplitePartyPersonalFolderColor
        );
        // A new folder that cannot be attached to the party folder is removed again, so no stray
        // top-level folder is left behind.
        if (created != null && manager.addMemberToFolder(partyFolder, created)) {
            return created;
        }
        if (created != null) {
            manager.removeWaypoint(created);
        }
        return null;
    }

    public static boolean rememberEditedColor(
            WaypointManager manager,
            ModConfig config,
            List<Waypoint> editedWaypoints
    ) {
        PartySyncService service = PartySyncService.get();
        PartySyncService.Info party = service.snapshot();
        return service.onCurrentNetwork() && party.active() && rememberEditedColor(
                manager,
                config,
                editedWaypoints,
                party.localFolderId(),
                SharingAuthService.get().snapshot().minecraftUsername()
        );
    }

    public static boolean isPersonalFolder(
            WaypointManager manager,
            Waypoint waypoint,
            String partyFolderId
    ) {
        PartySyncService.Info party = PartySyncService.get().snapshot();
        // Answers only for the folder of the current snapshot; any other folder id gives false
        // even when its structure matches.
        return party.present() && partyFolderId != null
                && partyFolderId.equals(party.localFolderId())
                && isPersonalFolder(
                manager, waypoint, partyFolderId, party.owner(), party.members()
        );
    }

    static boolean isPersonalFolder(
            WaypointManager manager,
            Waypoint waypoint,
            String activePartyFolderId,
            String owner,
            List<String> members
    ) {
        // A personal folder is a FOLDER whose direct parent is the party folder and whose name
        // equals the owner or any member, compared case-insensitively against trimmed roster
        // entries.
        return manager != null && waypoint != null
                && waypoint.getType() == Waypoint.Type.FOLDER
                && activePartyFolderId != null
                && activePartyFolderId.equals(
                manager.getFolderIdForWaypoint(waypoint.getId())
        ) && rosterContains(owner, members, waypoint.getName());
    }

    public static boolean isCurrentPartyPersonalFolder(
            WaypointManager manager,
            Waypoint waypoint
    ) {
        PartySyncService.Info party = PartySyncService.get().snapshot();
        return party.present()
                && isPersonalFolder(manager, waypoint, party.localFolderId());
    }

    public static boolean canEditCurrentFolderMetadata(
            WaypointManager manager,
            Waypoint waypoint
    ) {
        PartySyncService.Info party = PartySyncService.get().snapshot();
        // Without a party, every folder's metadata is editable.
        if (!party.present()) return true;
        return canEditFolderMetadata(
                manager,
                waypoint,
                party.localFolderId(),
                SharingAuthService.get().snapshot().minecraftUsername(),
                party.owner(),
                party.members()
        );
    }

    static boolean canEditFolderMetadata(
            WaypointManager manager,
            Waypoint waypoint,
            String activePartyFolderId,
            String localUsername,
            String owner,
            List<String> members
    ) {
        // Non-personal folders are editable by anyone. A personal folder is editable only by a
        // local player whose valid username matches its name: "Steve" may edit "steve" but not
        // "Alex".
        if (!isPersonalFolder(
                manager, waypoint, activePartyFolderId, owner, members
        )) return true;
        String normalizedUsername = normalizeUsername(localUsername);
        return !normalizedUsername.isEmpty()
                && normalizedUsername.equalsIgnoreCase(waypoint.getName());
    }

    static boolean rememberEditedColor(
            WaypointManager manager,
            ModConfig config,
            List<Waypoint> editedWaypoints,
            String partyFolderId,
            String username
    ) {
        String normalizedUsername = normalizeUsername(username);
        if (manager == null || config == null || editedWaypoints == null
                || partyFolderId == null || normalizedUsername.isEmpty()) {
            return false;
        }

        for (Waypoint waypoint : editedWaypoints) {
            if (waypoint == null
                    || waypoint.getType() != Waypoint.Type.FOLDER
                    || !normalizedUsername.equalsIgnoreCase(waypoint.getName())
                    || !partyFolderId.equals(
                    manager.getFolderIdForWaypoint(waypoint.getId())
            )) {
                continue;
            }
            // Drops the alpha byte, so 0xFF3366CC is stored as 0x3366CC.
            int color = waypoint.getColor() & 0x00ffffff;
            // The first matching folder decides. An unchanged color returns false, which reports
            // that config was not altered.
            if (config.hoplitePartyPersonalFolderColor == color) return false;
            config.hoplitePartyPersonalFolderColor = color;
            return true;
        }
        return false;
    }

    private static Waypoint find(
            WaypointManager manager,
            String partyFolderId,
            String username
    ) {
        // Only direct members are searched, so a folder with that name nested deeper is not found.
        for (Waypoint member : manager.getFolderMembers(partyFolderId)) {
            if (member != null
                    && member.getType() == Waypoint.Type.FOLDER
                    && username.equalsIgnoreCase(member.getName())) {
                return member;
            }
        }
        return null;
    }

    private static String normalizeUsername(String username) {
        String value = username != null ? username.trim() : "";
        // Example: "  Steve_1 " trims to "Steve_1" and is kept; "ab" or "no-dash" become "".
        return MINECRAFT_USERNAME.matcher(value).matches() ? value : "";
    }

    private static boolean rosterContains(
            String owner,
            List<String> members,
            String username
    ) {
        String normalized = normalizeUsername(username);
        if (normalized.isEmpty()) return false;
        if (owner != null && normalized.equalsIgnoreCase(owner.trim())) {
            return true;
        }
        return members != null && members.stream().anyMatch(member ->
                member != null && normalized.equalsIgnoreCase(member.trim())
        );
    }
}
