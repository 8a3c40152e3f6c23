/*
 * Keeps two system folders in a waypoint manager in step with the waypoints they should hold: one
 * for death waypoints and one for waypoints a caller-supplied matcher picks out, plus manual
 * origin waypoints. Each sync method collects matching NORMAL waypoints and finds the existing
 * folder by its marker. It deletes the folder when the feature is off or nothing matches.
 * Otherwise it creates or repairs the folder's name, icon and colour, lifts it out of any parent
 * folder, drops members that no longer qualify and adds the missing ones. Both sync methods return
 * true when any step changed the manager.
 */
package com.rennotec.client;

import java.util.ArrayList;
import java.util.function.Predicate;

public final class SystemFolderService {
    /**
     * The folder's colour is compared with its low 24 bits masked, so an alpha byte on the stored
     * colour does not cause a rewrite.
     */
    private static final int DEATH_WAYPOINT_COLOR = 0xC8C8C8;
    private static final String DEATHS_FOLDER_NAME = "Deaths";
    private static final String DEATHS_FOLDER_ICON_ID = "minecraft:structure_void";
    /**
     * An older icon id that still marks the deaths folder; the next sync replaces it with the
     * current id.
     */
    private static final String DEATHS_FOLDER_ICON_ID_LEGACY = "rennotec:deaths_folder";
    private static final String HOPLITE_FOLDER_NAME = "Hoplite";
    private static final String HOPLITE_FOLDER_ICON_ID = "rennotec:autopick";
    private static final int HOPLITE_FOLDER_COLOR = 0xFF8A00;

    private SystemFolderService() {
    }

    /**
     * Identity comes from the icon id alone, not the name, so a renamed deaths folder is still
     * found and its name is set back.
     */
    public static boolean isDeathsFolder(Waypoint waypoint) {
        return waypoint != null
            && waypoint.getType() == Waypoint.Type.FOLDER
            && (DEATHS_FOLDER_ICON_ID.equals(waypoint.getIconId()) || DEATHS_FOLDER_ICON_ID_LEGACY.equals(waypoint.getIconId()));
    }

    /**
     * Unlike the deaths check, either the name or the icon id is enough, so a user folder named
     * "Hoplite" is taken over as the system folder.
     */
    public static boolean isHopliteFolder(Waypoint waypoint) {
        return waypoint != null
            && waypoint.getType() == Waypoint.Type.FOLDER
            && (HOPLITE_FOLDER_NAME.equals(waypoint.getName()) || HOPLITE_FOLDER_ICON_ID.equals(waypoint.getIconId()));
    }

    /**
     * Membership rule used when pruning the Hoplite folder. Folders and groups are never members;
     * otherwise the matcher or the manual-origin test must accept the waypoint. A null matcher
     * leaves only the manual-origin path.
     */
    public static boolean isHopliteFolderMemberAllowed(Waypoint waypoint, Predicate<Waypoint> hopliteWaypointMatcher) {
        if (waypoint == null || waypoint.getType() == Waypoint.Type.FOLDER || waypoint.getType() == Waypoint.Type.GROUP) {
            return false;
        }
        return (hopliteWaypointMatcher != null && hopliteWaypointMatcher.test(waypoint))
            || isManualHopliteOriginWaypoint(waypoint);
    }

    /**
     * Any Y is accepted, so a NORMAL non-death waypoint at (0, 64, 0) counts, while one at (0, 64,
     * 1) does not.
     */
    public static boolean isManualHopliteOriginWaypoint(Waypoint waypoint) {
        return waypoint != null
            && waypoint.getType() == Waypoint.Type.NORMAL
            && !waypoint.isDeathWaypoint()
            && waypoint.getPosition() != null
            && waypoint.getPosition().getX() == 0
            && waypoint.getPosition().getZ() == 0;
    }

    /**
     * With a non-null manager the matcher must be non-null, because collectNormalWaypoints calls
     * it without a check.
     */
    public static boolean syncDeathsFolder(WaypointManager manager, boolean enabled, Predicate<Waypoint> deathWaypointMatcher) {
        if (manager == null) {
            return false;
        }

        ArrayList<Waypoint> deaths = collectNormalWaypoints(manager, deathWaypointMatcher);
        Waypoint deathsFolder = findSystemFolder(manager, SystemFolderService::isDeathsFolder);

        // With the feature off or no death waypoints, the folder is deleted rather than left
        // empty; this returns false only when there was no folder to delete.
        if (!enabled || deaths.isEmpty()) {
            if (deathsFolder == null) {
                return false;
            }
            manager.removeWaypoint(deathsFolder);
            return true;
        }

        boolean changed = false;
        if (deathsFolder == null) {
            deathsFolder = manager.createEmptyFolder(DEATHS_FOLDER_NAME, DEATH_WAYPOINT_COLOR);
            deathsFolder.setIconId(DEATHS_FOLDER_ICON_ID);
            changed = true;
        } else {
            if (!DEATHS_FOLDER_ICON_ID.equals(deathsFolder.getIconId())) {
                deathsFolder.setIconId(DEATHS_FOLDER_ICON_ID);
                changed = true;
            }
            if (!DEATHS_FOLDER_NAME.equals(deathsFolder.getName())) {
                deathsFolder.setName(DEATHS_FOLDER_NAME);
                changed = true;
            }
            // Example: a stored 0xFFC8C8C8 masks to 0xC8C8C8 and is left alone.
            if ((deathsFolder.getColor() & 0x00FFFFFF) != DEATH_WAYPOINT_COLOR) {
                deathsFolder.setColor(DEATH_WAYPOINT_COLOR);
                changed = true;
            }
        }

        // A system folder is kept at top level, so it is removed from any folder that contains it.
        if (manager.getFolderIdForWaypoint(deathsFolder.getId()) != null) {
            manager.removeWaypointFromFolder(deathsFolder.getId());
            changed = true;
        }

        // Pruning runs before adding. pruneFolderMembers also drops non-NORMAL members and ids
        // that no longer resolve, even if the matcher would accept them.
        changed |= pruneFolderMembers(manager, deathsFolder, deathWaypointMatcher);
        changed |= addMissingFolderMembers(manager, deathsFolder, deaths);
        return changed;
    }

    /**
     * Follows the same steps as syncDeathsFolder, and also resets preset and label settings on the
     * folder.
     */
    public static boolean syncHopliteFolder(WaypointManager manager, boolean enabled, Predicate<Waypoint> hopliteWaypointMatcher) {
        if (manager == null) {
            return false;
        }

        ArrayList<Waypoint> hopliteWaypoints = collectNormalWaypoints(manager, hopliteWaypointMatcher);
        Waypoint folder = findSystemFolder(manager, SystemFolderService::isHopliteFolder);

        if (!enabled || hopliteWaypoints.isEmpty()) {
            if (folder == null) {
                return false;
            }
            manager.removeWaypoint(folder);
            return true;
        }

        boolean changed = false;
        if (folder == null) {
            folder = manager.createEmptyFolder(HOPLITE_FOLDER_NAME, HOPLITE_FOLDER_COLOR);
            folder.setIconId(HOPLITE_FOLDER_ICON_ID);
            changed = true;
        } else {
            if (!HOPLITE_FOLDER_NAME.equals(folder.getName())) {
                folder.setName(HOPLITE_FOLDER_NAME);
                changed = true;
            }
            if (!HOPLITE_FOLDER_ICON_ID.equals(folder.getIconId())) {
                folder.setIconId(HOPLITE_FOLDER_ICON_ID);
                changed = true;
            }
            if ((folder.getColor() & 0x00FFFFFF) != HOPLITE_FOLDER_COLOR) {
                folder.setColor(HOPLITE_FOLDER_COLOR);
                changed = true;
            }
        }

        if (manager.getFolderIdForWaypoint(folder.getId()) != null) {
            manager.removeWaypointFromFolder(folder.getId());
            changed = true;
        }
        // If any one of the three is present, all three are cleared together and the label reverts
        // to plain text.
        if (folder.hasSourcePresetId() || folder.hasLabelComposition() || folder.hasLabelGlobals()) {
            folder.clearSourcePresetId();
            folder.clearLabelComposition();
            folder.clearLabelGlobals();
            folder.setLabelType(Waypoint.LabelType.TEXT);
            changed = true;
        }

        // Pruning uses a wider rule than collection: manual origin waypoints already in the folder
        // stay there. The add step only adds waypoints that the matcher accepts.
        changed |= pruneFolderMembers(manager, folder, waypoint -> isHopliteFolderMemberAllowed(waypoint, hopliteWaypointMatcher));
        changed |= addMissingFolderMembers(manager, folder, hopliteWaypoints);
        return changed;
    }

    /**
     * Reads getInternal rather than getWaypoints. Null entries and non-NORMAL types are skipped
     * before the matcher is called.
     */
    private static ArrayList<Waypoint> collectNormalWaypoints(WaypointManager manager, Predicate<Waypoint> matcher) {
        ArrayList<Waypoint> matches = new ArrayList<>();
        for (Waypoint waypoint : manager.getInternal()) {
            if (waypoint != null && waypoint.getType() == Waypoint.Type.NORMAL && matcher.test(waypoint)) {
                matches.add(waypoint);
            }
        }
        return matches;
    }

    /**
     * Returns the first match in getWaypoints order, or null; any second matching folder is left
     * untouched.
     */
    private static Waypoint findSystemFolder(WaypointManager manager, Predicate<Waypoint> folderMatcher) {
        for (Waypoint waypoint : manager.getWaypoints()) {
            if (folderMatcher.test(waypoint)) {
                return waypoint;
            }
        }
        return null;
    }

    /**
     * Loops over a copy of the member ids so that removals during the loop cannot disturb the
     * iteration. Null ids are skipped.
     */
    private static boolean pruneFolderMembers(WaypointManager manager, Waypoint folder, Predicate<Waypoint> memberMatcher) {
        boolean changed = false;
        FolderData data = manager.getFolderData(folder.getId());
        if (data == null) {
            return false;
        }

        for (String memberId : new ArrayList<>(data.getMemberIds())) {
            if (memberId == null) {
                continue;
            }
            Waypoint member = manager.getById(memberId);
            if (member == null || member.getType() != Waypoint.Type.NORMAL || !memberMatcher.test(member)) {
                manager.removeWaypointFromFolder(memberId);
                changed = true;
            }
        }
        return changed;
    }

    private static boolean addMissingFolderMembers(WaypointManager manager, Waypoint folder, ArrayList<Waypoint> members) {
        boolean changed = false;
        for (Waypoint waypoint : members) {
            if (waypoint == null) {
                continue;
            }
            // Waypoints already in this folder are skipped. All others go to addMemberToFolder,
            // including ones that currently sit in another folder.
            if (folder.getId().equals(manager.getFolderIdForWaypoint(waypoint.getId()))) {
                continue;
            }
            manager.addMemberToFolder(folder, waypoint);
            changed = true;
        }
        return changed;
    }
}
