/*
 * Summarises which waypoint kinds a bulk selection contains and derives which shared edits are
 * allowed from that. Any type other than clump, group or folder counts as normal.
 */
package com.rennotec.client.screen;

import com.rennotec.client.Waypoint;

import java.util.List;

final class BulkEditProfile {
    private boolean hasNormal;
    private boolean hasClump;
    private boolean hasGroup;
    private boolean hasFolder;

    /**
     * Null lists and null entries are ignored, so an empty selection supports neither labels nor
     * blocks.
     */
    static BulkEditProfile from(List<Waypoint> selectedWaypoints) {
        BulkEditProfile profile = new BulkEditProfile();
        if (selectedWaypoints == null) {
            return profile;
        }
        for (Waypoint waypoint : selectedWaypoints) {
            if (waypoint == null) {
                continue;
            }
            switch (waypoint.getType()) {
                case CLUMP -> profile.hasClump = true;
                case GROUP -> profile.hasGroup = true;
                case FOLDER -> profile.hasFolder = true;
                default -> profile.hasNormal = true;
            }
        }
        return profile;
    }

    /**
     * Any folder in the selection blocks label editing. For example, a normal waypoint plus a
     * group allows labels but not blocks.
     */
    boolean supportsLabels() {
        return !hasFolder && (hasNormal || hasClump || hasGroup);
    }

    boolean supportsBlocks() {
        return !hasFolder && !hasGroup && (hasNormal || hasClump);
    }
}
