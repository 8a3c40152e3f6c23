/*
 * Builds the people rows for a folder's People list, taking one of two paths depending on the
 * folder's share mode. In party mode it reads a party snapshot, puts the leader first, then adds
 * roster people, leaving out anyone the party integration reports as departed; each party row
 * carries connection, paid status and an offline-until time. In the other mode it reads the
 * folder's people snapshot, puts the owner first, then members and pending invitees, and takes
 * each member's role from the member permissions. The result is an unmodifiable list, empty when
 * there is no party or no people snapshot.
 */
package com.rennotec.client.screen;

import com.rennotec.client.Waypoint;
import com.rennotec.client.hoplite.HoplitePartyIntegration;
import com.rennotec.client.sharing.PartySyncService;
import com.rennotec.client.sharing.SharedFolderModeService;
import com.rennotec.client.sharing.WaypointSharingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Immutable People rows for a folder. */
final class FolderPeoplePreview {
    private FolderPeoplePreview() {}

    /**
     * The connected field is a Boolean so that it can be null. The shared-folder path passes false
     * for rennotecUser, null for connected, true for paid and 0 for offlineUntilMs, so these
     * fields only carry real data in party rows.
     */
    record Row(String username, String role, boolean owner, boolean pending, WaypointSharingService.Invitation invitation,
               boolean rennotecUser, Boolean connected, boolean paid, long offlineUntilMs) {}

    static List<Row> rows(Waypoint folder) {
        WaypointSharingService sharing = WaypointSharingService.get();
        ArrayList<Row> rows = new ArrayList<>();
        if (SharedFolderModeService.mode(folder) == SharedFolderModeService.Mode.PARTY) {
            PartySyncService.Info party = PartySyncService.get().snapshot();
            // With no party present the method returns an empty list rather than a list holding
            // only a leader row.
            if (!party.present()) return List.of();
            // One timestamp is taken here so that every roster entry is judged against the same
            // instant.
            long now = System.currentTimeMillis();
            long ownerOfflineUntil = PartyMemberPresence.visibleOfflineUntil(party.owner(), party.ownerConnected());
            rows.add(new Row(party.owner(), "Leader", true, false, null, party.ownerRennotecUser(),
                    party.ownerConnected(), party.ownerPaid(), ownerOfflineUntil));
            // Departed members are filtered out after the roster is built, so the roster logic
            // itself never sees this check.
            for (PartyPeopleRoster.Person person : PartyPeopleRoster.people(party,
                    HoplitePartyIntegration.partyMembers(), sharing.invitations(), now).stream()
                    .filter(candidate -> !HoplitePartyIntegration.partyMemberDeparted(candidate.username())).toList()) {
                rows.add(new Row(person.username(), person.pending() ? "Invited" : "Member", false, person.pending(),
                        person.invitation(), person.rennotecUser(), person.connected(), person.paid(),
                        PartyMemberPresence.visibleOfflineUntil(person.username(), person.connected())));
            }
        } else {
            WaypointSharingService.SharedFolderInfo info = sharing.sharedFolderFor(folder);
            WaypointSharingService.FolderPeople people = sharing.folderPeopleSnapshot(info);
            if (people == null) return List.of();
            rows.add(new Row(people.owner(), "Owner", true, false, null, false, null, true, 0));
            for (SharedFolderPeopleRoster.Person person : SharedFolderPeopleRoster.people(info, people.owner(),
                    people.members(), sharing.invitations(), System.currentTimeMillis())) {
                // A pending person is "Invited". Otherwise the username is matched
                // case-insensitively against the permission keys and the first match's value is
                // used, with true giving "Editor" and false giving "Viewer". A missing entry
                // defaults to Editor. For example, with permissions {"Alex": false}, the person
                // "alex" becomes Viewer and "Sam" becomes Editor.
                rows.add(new Row(person.username(), person.pending() ? "Invited"
                        : people.memberPermissions().entrySet().stream().filter(entry -> entry.getKey().equalsIgnoreCase(person.username()))
                                .map(Map.Entry::getValue).findFirst().orElse(true) ? "Editor" : "Viewer",
                        false, person.pending(), person.invitation(), false, null, true, 0));
            }
        }
        return List.copyOf(rows);
    }
}
