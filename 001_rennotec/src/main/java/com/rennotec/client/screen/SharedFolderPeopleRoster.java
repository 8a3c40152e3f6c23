/*
 * Builds the list of people shown for a shared folder: current members come first, then pending
 * outgoing invitations when the local player owns the folder. Entries are keyed by lower-cased
 * username, so a member hides an invitation for the same name and only the first invitation per
 * recipient is kept. A Person carrying an invitation is treated as pending.
 */
package com.rennotec.client.screen;

import com.rennotec.client.sharing.WaypointSharingService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

final class SharedFolderPeopleRoster {
    private SharedFolderPeopleRoster() {
    }

    record Person(String username, WaypointSharingService.Invitation invitation) {
        boolean pending() {
            return invitation != null;
        }
    }

    static List<Person> people(WaypointSharingService.SharedFolderInfo folder,
                               String local,
                               List<String> members,
                               List<WaypointSharingService.Invitation> invitations,
                               long now) {
        // A null folder yields an empty list; otherwise members and invitations must be non-null
        // because both are iterated directly.
        if (folder == null) {
            return List.of();
        }

        LinkedHashMap<String, Person> people = new LinkedHashMap<>();

        for (String member : members) {
            // A later member whose name differs only in case replaces the earlier entry but keeps
            // its position in the map.
            people.put(member.toLowerCase(Locale.ROOT), new Person(member, null));
        }

        if (folder.owned()) {
            for (WaypointSharingService.Invitation invitation : invitations) {
                // Skips invitations of other types, incoming ones, those expired at now, those for
                // another folder id, blank recipients and any addressed to the local user,
                // compared case-insensitively.
                if (invitation.type() != WaypointSharingService.InvitationType.SHARED_FOLDER
                        || invitation.incoming()
                        || invitation.expired(now)
                        || !folder.remoteId().equals(invitation.id())
                        || invitation.recipient().isBlank()
                        || invitation.recipient().equalsIgnoreCase(local)) {
                    continue;
                }

                people.putIfAbsent(
                        invitation.recipient().toLowerCase(Locale.ROOT),
                        new Person(invitation.recipient(), invitation));
            }
        }

        return List.copyOf(people.values());
    }
}
