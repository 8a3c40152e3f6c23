/*
 * Plays a Hoplite session in which the party roster reaches the mod three ways: a four-line party
 * list reply, a join line in chat and a party menu with member slots. A kick command is then
 * typed. The test checks the roster printed after each source and counts how many party list
 * requests went out.
 */
package com.rennotec;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * On a Hoplite server the party mirror follows the party list the mod asks for, party chat lines and the party
 * menu; a roster-changing party command is sent and followed by another party list request.
 */
class HoplitePartyStartTest {
    private static final String ROSTER = "[Hoplite party] party list roster: ";

    @Test
    void listChatAndMenuUpdateTheMirrorAndCommandsGoOut() throws Exception {
        // System properties are JVM-wide, so this switch stays on for any later test run in the
        // same JVM.
        System.setProperty("rennotec.partyTiming", "true");
        // The wait before the replies and the one after the kick give the mod time to send its
        // list requests, which are counted below.
        StartHarness.Session session = StartHarness.run(
                "join server play.hoplite.gg", "tick", "wait 1.7",
                "receive Party Members (2/2 Online)", "receive Steve (Leader) (Online)", "receive Player (Online)", "receive Page (1/1)",
                "receive Alex has joined the party!",
                "menu open 6 Party",
                "menu slot 4 minecraft:stone Party|Parties are cross-network and allow",
                "menu slot 10 minecraft:stone Player \uE311|Status: Online",
                "menu slot 11 minecraft:stone Bob|Status: Offline",
                "tick", "menu close",
                "chat /p kick Bob", "wait 0.9");
        // Only exact /pl 1 lines count, and there must be exactly two: one after joining and one
        // after the kick.
        assertEquals(2, session.lines().stream().filter(line -> line.equals("[start] sent: /pl 1")).count(), session.output());
        assertTrue(session.printedContaining(ROSTER + "leader=steve, acceptedInviter=, members=[steve, player]"), session.output());
        // The chat join line adds alex to the roster the list reply gave.
        assertTrue(session.printedContaining("chat roster: leader=steve, acceptedInviter=, members=[steve, player, alex]"), session.output());
        // The menu roster replaces the chat one: alex is gone, player is leader, and bob is kept
        // even though his slot shows him offline.
        assertTrue(session.printedContaining(ROSTER + "leader=player, acceptedInviter=, members=[player, bob]"), session.output());
        assertTrue(session.printed("[start] sent: /p kick Bob"), session.output());
    }
}
