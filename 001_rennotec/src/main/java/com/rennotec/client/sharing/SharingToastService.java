/*
 * Shows the sharing system's notifications on the game client as system toasts. Each method fills
 * a fixed title and message and hands them to show(), which does nothing when there is no client
 * instance. Four toast ids group the messages; the folder invitation, folder limit and paused sync
 * messages share one id.
 */
package com.rennotec.client.sharing;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.Component;

final class SharingToastService {
    private static final SystemToast.SystemToastId WAYPOINT_RECEIVED = new SystemToast.SystemToastId();
    private static final SystemToast.SystemToastId FOLDER_INVITATION = new SystemToast.SystemToastId();
    private static final SystemToast.SystemToastId SHARING_INVITATION = new SystemToast.SystemToastId();
    private static final SystemToast.SystemToastId PARTY_DISBANDED = new SystemToast.SystemToastId();

    private SharingToastService() {}

    static void waypointReceived(String sender) {
        show(WAYPOINT_RECEIVED, "Waypoint received", sender + " has sent you a waypoint.");
    }

    static void folderInvited(String owner) {
        show(FOLDER_INVITATION, "Shared folder invitation",
                owner + " has invited you to a shared folder.");
    }

    static void folderLimitReached() {
        show(FOLDER_INVITATION, "Shared folder not synced",
                "Shared folders allow 100 items, including folders and groups. "
                        + "Remove items to share or sync; your local copy is kept.");
    }

    static void folderSyncPaused() {
        show(FOLDER_INVITATION, "Shared folder sync paused",
                "Local edits were kept. Export a copy before rejoining this folder.");
    }

    static void partyDisbanded(String owner) {
        show(PARTY_DISBANDED, "Party disbanded", owner + " has disbanded the party.");
    }

    /**
     * Null or empty lists show nothing; several invitations collapse into one toast, so three read
     * "3 requests are waiting in Waypoints."
     */
    static void invitationsReceived(List<WaypointSharingService.Invitation> invitations) {
        if (invitations == null || invitations.isEmpty()) return;
        if (invitations.size() > 1) {
            show(SHARING_INVITATION, "New sharing invitations",
                    invitations.size() + " requests are waiting in Waypoints.");
            return;
        }
        WaypointSharingService.Invitation invitation = invitations.get(0);
        // A missing or blank sender name is shown as "Someone".
        String sender = invitation.sender() == null || invitation.sender().isBlank()
                ? "Someone" : invitation.sender();
        // With no default, this switch expression must cover every invitation type, so a new type
        // without a case here will not compile.
        String message = switch (invitation.type()) {
            case WAYPOINTS -> sender + " sent you waypoints.";
            case SHARED_FOLDER -> sender + " invited you to a shared folder.";
            case PARTY -> sender + " invited you to a Waypoints party.";
        };
        show(SHARING_INVITATION, "New sharing invitation", message);
    }

    private static void show(SystemToast.SystemToastId id, String title, String message) {
        Minecraft client = Minecraft.getInstance();
        if (client == null) return;
        // Literal components show these strings exactly as written, without translation.
        SystemToast.add(client.gui.toastManager(), id,
                Component.literal(title), Component.literal(message));
    }
}
