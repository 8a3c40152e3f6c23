package com.rennotec.client.hoplite;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HoplitePartyStateTest {
    private static HoplitePartyState party(HoplitePartyState.Member... members) {
        HoplitePartyState state = new HoplitePartyState();
        state.acceptPartyRoster(List.of(members));
        return state;
    }

    private static HoplitePartyState.Member member(String name, boolean leader) {
        return new HoplitePartyState.Member(name, leader);
    }

    @Test
    void normalizeDropsColourCodesAndGlyphsAndFoldsWhitespace() {
        assertEquals("Steve has joined", HoplitePartyState.normalize(" §a\uE311Steve  has\u00A0joined §"));
    }

    @Test
    void usernameDropsRankPrefixesAndTheNickSuffixAndRefusesOtherText() {
        assertEquals("abc_1", HoplitePartyState.username("[MVP+] [Guild] abc_1 (Nicked)"));
        assertEquals("", HoplitePartyState.username("Page 1/2"));
    }

    @Test
    void aJoinNoticeAddsTheMemberWithItsCasing() {
        HoplitePartyState state = new HoplitePartyState();
        state.acceptSystemMessage("Steve has joined the party!", "Me");
        assertEquals(Set.of("steve"), state.members());
        assertEquals(List.of("Steve"), state.memberNames());
        assertTrue(state.known());
    }

    @Test
    void acceptingAnInviteStartsANewPartyOfInviterAndSelf() {
        HoplitePartyState state = party(member("Old", true));
        state.acceptSystemMessage("You accepted Steve's party invite!", "Me");
        assertEquals(Set.of("steve", "me"), state.members());
        assertEquals("steve", state.acceptedInviter());
        assertEquals("", state.leader());
    }

    @Test
    void anotherMembersRemovalDropsThemAndTheirLeadership() {
        HoplitePartyState state = party(member("Steve", true), member("Alex", false), member("Me", false));
        state.acceptSystemMessage("Steve has been kicked from the party for being offline for too long!", "Me");
        assertEquals(Set.of("alex", "me"), state.members());
        assertEquals("", state.leader());
    }

    @Test
    void ownRemovalLeavesAKnownEmptyParty() {
        HoplitePartyState state = party(member("Steve", true), member("Me", false));
        state.acceptSystemMessage("Me was kicked from the party!", "Me");
        assertTrue(state.members().isEmpty());
        assertTrue(state.known());
    }

    @Test
    void leavingAndDisbandingLeaveAKnownEmptyParty() {
        HoplitePartyState left = party(member("Steve", true), member("Me", false));
        left.acceptSystemMessage("You have left the party!", "Me");
        assertTrue(left.members().isEmpty());
        assertTrue(left.known());

        HoplitePartyState disbanded = party(member("Steve", true), member("Me", false));
        disbanded.acceptSystemMessage("Steve has disbanded the party!", "Me");
        assertTrue(disbanded.members().isEmpty());
        assertTrue(disbanded.known());
    }

    @Test
    void aPromotionNamesTheLeader() {
        HoplitePartyState state = party(member("Steve", true), member("Alex", false));
        state.acceptSystemMessage("Alex has been promoted to the party leader!", "Me");
        assertEquals("alex", state.leader());
    }

    @Test
    void aDeniedOwnerActionOrANickChangeForgetTheLeader() {
        HoplitePartyState denied = party(member("Me", true), member("Alex", false));
        denied.acceptSystemMessage("You are not the leader of this party!", "Me");
        assertEquals("", denied.leader());
        assertTrue(denied.known());

        HoplitePartyState nicked = party(member("Me", true), member("Alex", false));
        nicked.acceptSystemMessage("You are now nicked. Hover over this message for details.", "Me");
        assertEquals("", nicked.leader());
        assertFalse(nicked.known());
        assertEquals(Set.of("me", "alex"), nicked.members());
    }

    @Test
    void aDisconnectNoticeHoldsFiveMinutesUntilAReturnOrFriendNotice() {
        HoplitePartyState state = party(member("Me", true), member("Alex", false));
        state.acceptSystemMessage("Alex has disconnected from the network!", "Me", 1_000L);
        assertEquals(301_000L, state.offlineUntil("Alex"));
        assertTrue(state.disconnectConfirmed("alex"));

        state.acceptSystemMessage("Alex has reconnected to the network!", "Me", 2_000L);
        assertEquals(0L, state.offlineUntil("Alex"));
        assertFalse(state.disconnectConfirmed("alex"));

        state.acceptSystemMessage("Alex has disconnected from the network!", "Me", 3_000L);
        state.acceptSystemMessage("Your friend Alex is now Online.", "Me", 4_000L);
        assertFalse(state.disconnectConfirmed("alex"));
    }

    @Test
    void onlyASightingAfterTheNoticeClearsADisconnect() {
        HoplitePartyState state = party(member("Me", true), member("Alex", false));
        state.acceptSystemMessage("Alex has disconnected from the network!", "Me", 1_000L);
        state.observeConnected("Alex", 1_000L);
        assertTrue(state.disconnectConfirmed("alex"));
        state.observeConnected("Alex", 1_001L);
        assertFalse(state.disconnectConfirmed("alex"));
    }

    @Test
    void membersInviteOnlyAsLeaderOrWhileAllInviteIsOn() {
        HoplitePartyState state = party(member("Steve", true), member("Me", false));
        assertTrue(state.canInvite(Set.of("steve")));
        assertFalse(state.canInvite(Set.of("me")));
        assertFalse(state.canInvite(Set.of("stranger")));

        state.acceptSystemMessage("Party members can now invite players to the party!", "Me");
        assertTrue(state.canInvite(Set.of("me")));
        state.acceptSystemMessage("Party members are no longer allowed to invite!", "Me");
        assertFalse(state.canInvite(Set.of("me")));
    }

    @Test
    void aRosterKeepsALeaderOnlyWhenExactlyOneIsFlagged() {
        assertEquals("steve", party(member("Steve", true), member("Alex", false)).leader());
        assertEquals("", party(member("Steve", true), member("Alex", true)).leader());
    }

    @Test
    void aRosterDropsTheDisconnectsOfPlayersNoLongerListedOrReportedOnline() {
        HoplitePartyState state = party(member("Me", true), member("Alex", false), member("Bob", false));
        state.acceptSystemMessage("Alex has disconnected from the network!", "Me", 1_000L);
        state.acceptSystemMessage("Bob has disconnected from the network!", "Me", 1_000L);
        state.acceptPartyRoster(List.of(member("Me", true), new HoplitePartyState.Member("Bob", false, true)));
        assertFalse(state.disconnectConfirmed("alex"));
        assertFalse(state.disconnectConfirmed("bob"));
    }

    @Test
    void anEmptyRosterTurnsAllInviteOff() {
        HoplitePartyState state = party(member("Steve", true), member("Me", false));
        state.acceptSystemMessage("Party members can now invite!", "Me");
        state.acceptPartyRoster(List.of());
        assertFalse(state.allInviteEnabled());
        assertTrue(state.known());
    }

    @Test
    void invitedPlayerReadsBothWordings() {
        assertEquals("steve", HoplitePartyState.invitedPlayer("You invited Steve to the party!"));
        assertEquals("steve", HoplitePartyState.invitedPlayer("Steve has been invited to your party!"));
        assertEquals("", HoplitePartyState.invitedPlayer("Steve has joined the party!"));
    }

    @Test
    void rosterChangingPartyCommandsNeedVerification() {
        assertTrue(HoplitePartyState.requiresRosterVerification("/P Kick abc"));
        assertFalse(HoplitePartyState.requiresRosterVerification("party invite abc"));
        assertFalse(HoplitePartyState.requiresRosterVerification("/party"));
    }
}
