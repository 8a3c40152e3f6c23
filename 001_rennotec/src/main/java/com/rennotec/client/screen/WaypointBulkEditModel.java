/*
 * Decides which bulk-edit pane fits a selection of waypoints. It sorts a multi-item selection into
 * waypoints, groups, folders or mixed, and gates the label, block and common-field editors on a
 * BulkEditProfile. Every helper treats a null profile or an empty selection as "not applicable".
 */
package com.rennotec.client.screen;

import com.rennotec.client.Waypoint;

import java.util.List;

/** Small classification helpers for bulk editor panes. */
final class WaypointBulkEditModel {
    private WaypointBulkEditModel() {
    }

    /**
     * Returns null for a null selection, a selection of one or fewer items, or any null element.
     * NORMAL and CLUMP both count as waypoints, so [NORMAL, CLUMP] gives WAYPOINTS while [GROUP,
     * FOLDER] gives MIXED.
     */
    static EditCollection classifyCollection(List<Waypoint> selection) {
        if (selection == null || selection.size() <= 1) {
            return null;
        }
        boolean allWaypoints = true;
        boolean allGroups = true;
        boolean allFolders = true;
        for (Waypoint waypoint : selection) {
            if (waypoint == null) {
                return null;
            }
            Waypoint.Type type = waypoint.getType();
            if (type != Waypoint.Type.NORMAL && type != Waypoint.Type.CLUMP) {
                allWaypoints = false;
            }
            if (type != Waypoint.Type.GROUP) {
                allGroups = false;
            }
            if (type != Waypoint.Type.FOLDER) {
                allFolders = false;
            }
        }
        if (allWaypoints) {
            return EditCollection.WAYPOINTS;
        }
        if (allGroups) {
            return EditCollection.GROUPS;
        }
        if (allFolders) {
            return EditCollection.FOLDERS;
        }
        return EditCollection.MIXED;
    }

    static BulkEditProfile profile(List<Waypoint> selection) {
        return selection == null || selection.isEmpty() ? null : BulkEditProfile.from(selection);
    }

    static boolean supportsLabels(BulkEditProfile profile) {
        return profile != null && profile.supportsLabels();
    }

    static boolean supportsBlocks(BulkEditProfile profile) {
        return profile != null && profile.supportsBlocks();
    }

    /**
     * The wide label editor is used when labels are supported and blocks are not.
     */
    static boolean wideLabelEditorActive(BulkEditProfile profile) {
        return profile != null && profile.supportsLabels() && !profile.supportsBlocks();
    }

    /**
     * The common-fields editor is used only when the profile supports neither labels nor blocks.
     */
    static boolean commonFieldsEditorActive(BulkEditProfile profile) {
        return profile != null && !profile.supportsLabels() && !profile.supportsBlocks();
    }

    /**
     * Empty or null gives false, and any null element also gives false.
     */
    static boolean allType(List<Waypoint> selection, Waypoint.Type type) {
        if (selection == null || selection.isEmpty()) {
            return false;
        }
        for (Waypoint waypoint : selection) {
            if (waypoint == null || waypoint.getType() != type) {
                return false;
            }
        }
        return true;
    }
}
