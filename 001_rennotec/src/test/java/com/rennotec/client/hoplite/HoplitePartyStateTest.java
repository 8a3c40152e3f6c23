/*
 * Exercises HoplitePartyState, which tracks a party's members and leader from a roster list and
 * from system chat notices. Each case starts with acceptPartyRoster and then passes notices
 * together with the local player's name. The tests check members as lower-case keys, display
 * names, the leader, whether the state is known, invite rights, and a disconnect hold timed by the
 * supplied clock. Static helpers for normalising chat text, extracting usernames and recognising
 * invite or roster-changing commands are tested on their own.
 */
package com.rennotec.client.hoplite;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HoplitePartyStateTest {
    /**
     * Builds a state from a roster; the helper below uses the two-argument Member constructor with
     * only a name and the leader flag.
     */
    private static HoplitePartyState party(HoplitePartyState.Member... members) {
        HoplitePartyState state = new HoplitePartyState();
        state.acceptPartyRoster(List.of(members));
        return state;
    }

    private static HoplitePartyState.Member member(String name, boolean leader) {
        return new HoplitePartyState.Member(name, leader);
    }

    @Test
    void chatTextIsNormalizedAndNamesAreReadFromTabNames() {
        // Colour codes, a private-use glyph and a trailing section sign are removed, the doubled
        // and non-breaking spaces become single spaces, and the text is trimmed.
        assertEquals("Steve has joined", HoplitePartyState.normalize(" §a\uE311Steve  has\u00A0joined §"));
        // Bracketed tags and a trailing parenthesised note are dropped; a line that holds no name
        // gives an empty string.
        assertEquals("abc_1", HoplitePartyState.username("[MVP+] [Guild] abc_1 (Nicked)"));
        assertEquals("", HoplitePartyState.username("Page 1/2"));
    }

    @Test
    void joinAcceptAndRemovalNoticesChangeTheMembers() {
        HoplitePartyState state = party(member("Old", true));
        // Accepting Steve's invite replaces the old roster with Steve and the local player and
        // records steve as the inviter.
        state.acceptSystemMessage("You accepted Steve's party invite!", "Me");
        assertEquals(Set.of("steve", "me"), state.members());
        assertEquals("steve", state.acceptedInviter());
        state.acceptSystemMessage("Alex has joined the party!", "Me");
        // The kick removes Steve; memberNames keeps the display spelling in the order members were
        // added, while members holds lower-case keys.
        state.acceptSystemMessage("Steve has been kicked from the party for being offline for too long!", "Me");
        assertEquals(Set.of("me", "alex"), state.members());
        assertEquals(List.of("Me", "Alex"), state.memberNames());
    }

    @Test
    void ownRemovalLeavesAKnownEmptyParty() {
        HoplitePartyState state = party(member("Steve", true), member("Me", false));
        // When the local player is the one removed, the member set empties but the state still
        // counts as known.
        state.acceptSystemMessage("Me was kicked from the party!", "Me");
        assertTrue(state.members().isEmpty());
        assertTrue(state.known());
    }

    @Test
    void aPromotionNamesTheLeaderAndANickChangeForgetsIt() {
        HoplitePartyState state = party(member("Steve", true), member("Me", false));
        state.acceptSystemMessage("Me has been promoted to the party leader!", "Me");
        assertEquals("me", state.leader());
        // A nick notice clears the leader and marks the state unknown, while the members stay as
        // they were.
        state.acceptSystemMessage("You are now nicked. Hover over this message for details.", "Me");
        assertEquals("", state.leader());
        assertFalse(state.known());
        assertEquals(Set.of("steve", "me"), state.members());
    }

    @Test
    void aDisconnectNoticeHoldsFiveMinutesUntilALaterSighting() {
        HoplitePartyState state = party(member("Me", true), member("Alex", false));
        // The third argument is the time of the notice; the hold lasts 300000 ms, so a notice at
        // 1000 gives 301000.
        state.acceptSystemMessage("Alex has disconnected from the network!", "Me", 1_000L);
        assertEquals(301_000L, state.offlineUntil("Alex"));
        // A sighting at the notice's own time keeps the disconnect confirmed; one a millisecond
        // later clears it.
        state.observeConnected("Alex", 1_000L);
        assertTrue(state.disconnectConfirmed("alex"));
        state.observeConnected("Alex", 1_001L);
        assertFalse(state.disconnectConfirmed("alex"));
    }

    @Test
    void aRosterKeepsALeaderOnlyWhenExactlyOneIsFlagged() {
        assertEquals("steve", party(member("Steve", true), member("Alex", false)).leader());
        // Two flagged leaders are ambiguous, so the leader is left empty.
        assertEquals("", party(member("Steve", true), member("Alex", true)).leader());
    }

    @Test
    void membersInviteOnlyAsLeaderOrWhileAllInviteIsOn() {
        HoplitePartyState state = party(member("Steve", true), member("Me", false));
        // canInvite receives the local player's names: the leader may invite, a plain member may
        // not until the all-invite notice arrives, and an unknown name may not.
        assertTrue(state.canInvite(Set.of("steve")));
        assertFalse(state.canInvite(Set.of("me")));
        assertFalse(state.canInvite(Set.of("stranger")));
        state.acceptSystemMessage("Party members can now invite players to the party!", "Me");
        assertTrue(state.canInvite(Set.of("me")));
    }

    @Test
    void invitesAndRosterChangingCommandsAreRecognised() {
        assertEquals("steve", HoplitePartyState.invitedPlayer("You invited Steve to the party!"));
        assertEquals("steve", HoplitePartyState.invitedPlayer("Steve has been invited to your party!"));
        // The kick command is matched despite the leading slash and mixed case and needs roster
        // verification; an invite does not.
        assertTrue(HoplitePartyState.requiresRosterVerification("/P Kick abc"));
        assertFalse(HoplitePartyState.requiresRosterVerification("party invite abc"));
    }
}
