/*
 * Sneaks, looks at block 2, -60, 0 and taps M twice. The first tap opens the create screen filled
 * with that block's coordinates, and the waypoint is saved as Home. The second tap opens Home for
 * editing.
 */
package com.rennotec;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Sneaking, the open-menu key creates at the looked-at block, and opens a waypoint there for editing. */
class OpenMenuTargetStartTest {
    @Test
    void theOpenMenuKeyCreatesAtTheLookedAtBlockThenEditsItsWaypoint() throws Exception {
        StartHarness.Session session = StartHarness.run(
                "join sp Test", "tick 5", "key key.sneak press", "tick", "look 2 -60 0", "key m tap", "tick 5", "screen",
                "click 180 60", "type Home", "click 270 208", "tick 5",
                "key key.sneak press", "tick", "look 2 -60 0", "key m tap", "tick 5", "screen");
        List<List<String>> screens = ListSession.screens(session);
        // The coordinates show as separate texts, one per field, so each one is checked on its
        // own.
        assertTrue(screens.get(0).containsAll(List.of("Create waypoint", "2", "-60", "0")), session.output());
        assertTrue(screens.get(1).containsAll(List.of("Edit waypoint", "Home")), session.output());
        // The saved position is the looked-at block itself, not one below it as after a teleport.
        assertEquals("[2,-60,0]", ListSession.pos(ListSession.named(ListSession.saved(session, "Test", "minecraft_overworld.json"), "Home")));
    }
}
