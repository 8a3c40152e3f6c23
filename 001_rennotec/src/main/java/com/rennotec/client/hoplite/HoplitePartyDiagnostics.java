/*
 * Writes party timing diagnostics to the mod logger when the JVM flag is set. invitations and
 * decision log only when their text differs from the last text logged, so repeated identical calls
 * give a single line. reset forgets both, so the next call logs again.
 */
package com.rennotec.client.hoplite;

import com.rennotec.WaypointsMod;
import com.rennotec.client.sharing.WaypointSharingService;

import java.util.List;
import java.util.Set;

final class HoplitePartyDiagnostics {
    /**
     * Enabled with the JVM property rennotec.partyTiming=true. When it is off, every method
     * returns at once.
     */
    private static final boolean ENABLED = Boolean.getBoolean("rennotec.partyTiming");
    private static String lastSnapshot = "";
    private static String lastDecision = "";

    private HoplitePartyDiagnostics() {}

    static void roster(String trigger, HoplitePartyState state, Set<String> local) {
        if (!ENABLED) return;
        WaypointsMod.LOGGER.info("[Hoplite party] {} roster: leader={}, acceptedInviter={}, members={}, local={}",
                trigger, state.leader(), state.acceptedInviter(), state.members(), local);
    }

    static void invitations(List<WaypointSharingService.Invitation> invitations) {
        if (!ENABLED) return;
        // Sorting makes the snapshot independent of the order of the list.
        String snapshot = invitations.stream()
                .map(i -> i.type() + ":" + i.direction() + ":" + i.sender())
                .sorted().toList().toString();
        if (snapshot.equals(lastSnapshot)) return;
        lastSnapshot = snapshot;
        WaypointsMod.LOGGER.info("[Hoplite party] managed invitation snapshot: {}", snapshot);
    }

    static void decision(String message) {
        if (!ENABLED || message.equals(lastDecision)) return;
        lastDecision = message;
        WaypointsMod.LOGGER.info("[Hoplite party] {}", message);
    }

    /**
     * Unlike the other methods, reset runs even when logging is off.
     */
    static void reset() {
        lastSnapshot = "";
        lastDecision = "";
    }
}
