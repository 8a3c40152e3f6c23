/*
 * Tracks outgoing invitations for the selected party so that an invite which vanished from the
 * list is still reported until a later membership read settles it. Call selectParty first, because
 * snapshot, membershipObserved and pendingRecipients all read the current partyId. snapshot
 * compares the previous and current recipient sets and records vanished names with a read counter.
 * membershipObserved resolves them, and pendingRecipients merges both sources.
 */
package com.rennotec.client.hoplite;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class HopliteOutgoingInvitations {
    private Map<String, Set<String>> snapshots = Map.of();
    /**
     * Maps each vanished recipient to the lastStartedRead value from when it vanished.
     */
    private final Map<String, Long> awaitingMembership = new HashMap<>();
    private String partyId = "";

    void selectParty(String nextPartyId) {
        if (partyId.equals(nextPartyId)) return;
        partyId = nextPartyId;
        // Only the pending waits are dropped on a party switch; snapshots keep every party.
        awaitingMembership.clear();
    }

    boolean snapshot(
            Map<String, Set<String>> outgoing,
            Set<String> acceptedMembers,
            long lastStartedRead
    ) {
        var previous = snapshots.getOrDefault(partyId, Set.of());
        var current = outgoing.getOrDefault(partyId, Set.of());
        boolean needsRead = false;
        for (String username : previous) {
            // A recipient that vanished but is not yet a member may still join, so it waits for a
            // fresher read.
            if (!current.contains(username) && !acceptedMembers.contains(username)) {
                awaitingMembership.put(username, lastStartedRead);
                needsRead = true;
            }
        }
        awaitingMembership.keySet().removeAll(current);
        awaitingMembership.keySet().removeAll(acceptedMembers);
        var immutable = new HashMap<String, Set<String>>();
        outgoing.forEach((id, recipients) -> immutable.put(id, Set.copyOf(recipients)));
        snapshots = Map.copyOf(immutable);
        return needsRead;
    }

    Set<String> membershipObserved(String observedPartyId, Set<String> acceptedMembers, long readRequest) {
        if (!partyId.equals(observedPartyId)) return Set.of();
        var missing = new HashSet<String>();
        awaitingMembership.entrySet().removeIf(entry -> {
            // An entry resolves only on a read started after it was recorded: stored 4 stays on
            // read 4 and is removed on read 5.
            if (readRequest <= entry.getValue()) return false;
            // Resolved entries leave the map, and only names still missing from the members are
            // returned.
            if (!acceptedMembers.contains(entry.getKey())) missing.add(entry.getKey());
            return true;
        });
        return Set.copyOf(missing);
    }

    Set<String> pendingRecipients() {
        var result = new HashSet<>(snapshots.getOrDefault(partyId, Set.of()));
        result.addAll(awaitingMembership.keySet());
        return Set.copyOf(result);
    }

    void clear() {
        partyId = "";
        snapshots = Map.of();
        awaitingMembership.clear();
    }
}
