/*
 * Builds the people list for a party by merging three sources in a fixed order: the party's
 * members with their paid and connected flags, names from a supplied member list, and the owner's
 * live outgoing party invitations. Entries are keyed by the canonicalized, lower-cased name, so
 * the first source to add a person wins. nativeName swaps an identity for the matching spelling
 * from the supplied list. The overloads without a canonicalizer use the party service's
 * displayUsername.
 */
package com.rennotec.client.screen;

import com.rennotec.client.sharing.PartySyncService;
import com.rennotec.client.sharing.WaypointSharingService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.UnaryOperator;

final class PartyPeopleRoster {
    private PartyPeopleRoster() {
    }

    /**
     * Returns the display spelling of a Party identity, preferring the matching
     * spelling from Hoplite's member list.
     */
    static String displayName(String identity, List<String> hopliteMembers) {
        // The identity is first mapped to the supplied list's spelling and then passed through
        // displayUsername again for display.
        return PartySyncService.get().displayUsername(
                nativeName(identity, hopliteMembers, PartySyncService.get()::displayUsername));
    }

    static String nativeName(
            String identity,
            List<String> hopliteMembers,
            UnaryOperator<String> canonicalize) {
        if (hopliteMembers != null) {
            for (String member : hopliteMembers) {
                // Both sides are canonicalized and compared ignoring case. The first match in list
                // order wins; a null list or no match returns the identity unchanged.
                if (member != null
                            && canonicalize.apply(member).equalsIgnoreCase(canonicalize.apply(identity))) {
                    return member;
                }
            }
        }
        return identity;
    }

    record Person(
            String username,
            boolean pending,
            boolean rennotecUser,
            boolean connected,
            boolean paid,
            WaypointSharingService.Invitation invitation) {
    }

    static List<Person> people(
            PartySyncService.Info party,
            List<String> hopliteMembers,
            List<WaypointSharingService.Invitation> invitations,
            long currentTimeMillis) {
        return people(
                party,
                hopliteMembers,
                invitations,
                currentTimeMillis,
                PartySyncService.get()::displayUsername);
    }

    static List<Person> people(
            PartySyncService.Info party,
            List<String> hopliteMembers,
            List<WaypointSharingService.Invitation> invitations,
            long currentTimeMillis,
            UnaryOperator<String> canonicalize) {
        // An absent party yields an empty list even when the member list or invitations hold
        // names.
        if (!party.present()) {
            return List.of();
        }
        LinkedHashMap<String, Person> result = new LinkedHashMap<>();

        for (String member : party.members()) {
            Boolean paid = party.memberPaidStatus(member);
            Boolean connected = party.memberConnectedStatus(member);
            // A member counts as a rennotec user when the party is not local-only, or when a
            // local-only party still reports a paid or connected status for them. A null status
            // becomes false for connected and paid.
            boolean rennotecUser = !party.localOnly() || connected != null || paid != null;
            result.put(canonicalize.apply(member).toLowerCase(Locale.ROOT), new Person(
                    nativeName(member, hopliteMembers, canonicalize),
                    false,
                    rennotecUser,
                    Boolean.TRUE.equals(connected),
                    Boolean.TRUE.equals(paid),
                    null));
        }

        if (hopliteMembers != null) {
            for (String member : hopliteMembers) {
                // Blank names and the owner are skipped here. The owner can still appear through
                // party.members() in the first loop.
                if (member == null || member.isBlank()
                        || canonicalize.apply(member).equalsIgnoreCase(canonicalize.apply(party.owner()))) {
                    continue;
                }
                String key = canonicalize.apply(member).toLowerCase(Locale.ROOT);
                // Names found only in the supplied list are added as non-users, not connected and
                // not paid, and never replace a party member.
                result.putIfAbsent(key, new Person(member, false, false, false, false, null));
            }
        }
        // Invitations are only merged when the local player owns the party.
        if (party.owned()) {
            for (WaypointSharingService.Invitation invitation : invitations) {
                // Keeps only outgoing, unexpired PARTY invitations for this party's id.
                if (invitation.type() != WaypointSharingService.InvitationType.PARTY
                        || invitation.incoming()
                        || !party.partyId().equals(invitation.id())
                        || invitation.expired(currentTimeMillis)) {
                    continue;
                }
                if (invitation.recipient().isBlank()
                        || canonicalize.apply(invitation.recipient())
                               .equalsIgnoreCase(canonicalize.apply(party.owner()))) {
                    continue;
                }
                String key = canonicalize.apply(invitation.recipient()).toLowerCase(Locale.ROOT);
                Person existing = result.get(key);
                // An invitee already present from an earlier source keeps that entry. Otherwise a
                // pending entry is added with rennotecUser and connected set to true and the
                // invitation attached.
                if (existing == null) {
                    result.put(key, new Person(invitation.recipient(), true, true, true, false, invitation));
                }
            }
        }
        // List.copyOf gives an unmodifiable list in insertion order: members, then list-only
        // names, then pending invitees.
        return List.copyOf(result.values());
    }
}
