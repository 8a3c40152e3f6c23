/*
 * Checks that the waypoint row's right-click menu lacks Teleport in survival and offers it once
 * the player is a creative operator. Choosing it sends an execute-in-dimension tp command to the
 * waypoint.
 */
package com.rennotec;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The row menu offers Teleport to an operator in creative, which sends the tp command in the list's dimension. */
class TeleportStartTest {
    @Test
    void teleportFromTheContextMenuSendsTheCommand() throws Exception {
        // The same row is right-clicked twice: first in survival, then after "gamemode creative
        // op". The last click picks the menu's Teleport entry.
        StartHarness.Session session = StartHarness.run(
                "join sp Test", "tick 5", "key m tap", "click 180 60", "type Home", "click 270 208", "tick 5",
                "tp 20 -59 20", "key m tap", "tick 8", "click 60 55 right", "tick 10", "screen", "key escape", "tick 8",
                "gamemode creative op", "click 60 55 right", "tick 10", "screen", "click 75 60", "tick 10");
        List<List<String>> screens = ListSession.screens(session);
        assertFalse(screens.get(0).contains("Teleport"), session.output());
        assertTrue(screens.get(1).contains("Teleport"), session.output());
        // The target is where Home was made, before the player moved to 20 -59 20, so the command
        // goes to the waypoint rather than the player's position.
        assertTrue(session.printed("[start] sent: /execute in minecraft:overworld run tp 0 -59 0"), session.output());
    }
}
