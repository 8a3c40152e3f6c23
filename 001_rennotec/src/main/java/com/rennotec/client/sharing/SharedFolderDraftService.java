/*
 * Identifies draft shared folders by stamping a reserved icon id on folder waypoints and later
 * checking for it. Creating one requires a snapshot that is signed in and reports a connected
 * account; new drafts take a fixed preset colour.
 */
package com.rennotec.client.sharing;

import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointColors;

/** Marks draft shared folders through a reserved icon id. */
public final class SharedFolderDraftService {
    public static final String ICON_ID = "rennotec:shared_folder_draft";

    private SharedFolderDraftService() {}

    public static boolean canCreate(SharingAuthService.Snapshot snapshot) {
        return snapshot != null
                && snapshot.status() == SharingAuthService.Status.SIGNED_IN
                && snapshot.patreonConnected();
    }

    public static int defaultColor() {
        return WaypointColors.presetRgb(true, 6);
    }

    public static void mark(Waypoint folder) {
        if (folder != null && folder.getType() == Waypoint.Type.FOLDER) {
            // Null and non-folder waypoints are left alone, so isDraft can only be true for a
            // folder.
            folder.setIconId(ICON_ID);
        }
    }

    public static boolean isDraft(Waypoint waypoint) {
        return waypoint != null && waypoint.getType() == Waypoint.Type.FOLDER
                && ICON_ID.equals(waypoint.getIconId());
    }
}
