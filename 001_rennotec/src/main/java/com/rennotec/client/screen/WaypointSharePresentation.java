/*
 * Builds the title, send-button label and success notice text for the waypoint send screen from
 * the selection and a few flags.
 */
package com.rennotec.client.screen;

import com.rennotec.client.Waypoint;

import java.util.List;

final class WaypointSharePresentation {
    private WaypointSharePresentation() {}

    static boolean singleFolder(List<Waypoint> selection) {
        return selection != null && selection.size() == 1 && selection.get(0) != null
                && selection.get(0).getType() == Waypoint.Type.FOLDER;
    }

    static String title(List<Waypoint> selection, boolean draftFolder, boolean managingSharedFolder) {
        // A null, empty or multi-item selection always gets the plural title, before any flag is
        // checked.
        if (selection == null || selection.size() != 1) return "Send Waypoints";
        Waypoint waypoint = selection.get(0);
        if (waypoint == null) return "Send Waypoint";
        // Managing a shared folder wins over the draft flag. A blank or null name falls back to
        // "Shared Folder", and any other name is trimmed.
        if (managingSharedFolder) {
            String name = waypoint.getName();
            return "Manage " + (name == null || name.isBlank() ? "Shared Folder" : name.trim());
        }
        if (draftFolder) return "Share Folder";
        return waypoint.getType() == Waypoint.Type.FOLDER ? "Send Folder" : "Send Waypoint";
    }

    static String sendButtonLabel(boolean loading, int recipientCount) {
        // Loading wins over the count. For example, 3 recipients gives "Send to 3", while 1 or 0
        // gives "Send".
        return loading ? "Sending…" : recipientCount > 1 ? "Send to " + recipientCount : "Send";
    }

    static String sentNotice(boolean folder, int recipientCount) {
        // A count above one wins over the folder flag. For example, 5 gives "Sent to 5 players."
        // even for a folder.
        return recipientCount > 1 ? "Sent to " + recipientCount + " players."
                : folder ? "Folder sent." : "Waypoint sent.";
    }
}
