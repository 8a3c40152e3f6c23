/*
 * Picks which pending invitations should trigger a notification: non-null, incoming, unexpired and
 * not seen before. Seen keys (type API name, NUL, id) are added to the caller's set, so repeats,
 * even within one list, notify once, while equal ids of different types notify separately. Null or
 * empty input gives an empty immutable list.
 */
package com.rennotec.client.sharing;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

final class SharingInvitationNotifications {

    private SharingInvitationNotifications() {
    }

    static List<WaypointSharingService.Invitation> markNewIncoming(
            List<WaypointSharingService.Invitation> pending,
            Set<String> notifiedIds,
            long nowEpochMs
    ) {
        if (pending == null || pending.isEmpty() || notifiedIds == null) {
            return List.of();
        }
        List<WaypointSharingService.Invitation> fresh = new ArrayList<>();
        for (WaypointSharingService.Invitation invitation : pending) {
            if (invitation == null || !invitation.incoming() || invitation.expired(nowEpochMs)) {
                continue;
            }
            String key = invitation.type().apiName() + "\0" + invitation.id();
            if (notifiedIds.add(key)) {
                fresh.add(invitation);
            }
        }
        return List.copyOf(fresh);
    }
}
