/*
 * Drops outgoing shared-folder invitations whose recipient is already listed, compared
 * case-insensitively, among that folder's members; all other invitations pass. The result is
 * always a new unmodifiable list, and it is empty for null input.
 */
package com.rennotec.client.sharing;

import java.util.List;
import java.util.Map;

final class SharedFolderInvitationReconciler {
    private SharedFolderInvitationReconciler() {}

    static List<WaypointSharingService.Invitation> withoutAcceptedMembers(
            List<WaypointSharingService.Invitation> candidates,
            Map<String, WaypointSharingService.FolderPeople> peopleByFolder) {
        // Without candidates or folder data there is nothing to compare, so the candidates are
        // copied unchanged.
        if (candidates == null || candidates.isEmpty() || peopleByFolder == null || peopleByFolder.isEmpty()) {
            return candidates == null ? List.of() : List.copyOf(candidates);
        }
        return candidates.stream().filter(invitation ->
                invitation.type() != WaypointSharingService.InvitationType.SHARED_FOLDER
                || invitation.incoming()
                || peopleByFolder.get(invitation.id()) == null
                || peopleByFolder.get(invitation.id()).members().stream()
                .noneMatch(member -> member.equalsIgnoreCase(invitation.recipient()))).toList();
    }
}
