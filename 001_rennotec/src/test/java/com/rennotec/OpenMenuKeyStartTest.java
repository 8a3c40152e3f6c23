/*
 * Joins world Test, taps the open-menu key and checks that the next screen command reports the
 * waypoint list screen by its full class name.
 */
package com.rennotec;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The open-menu key opens the waypoint list. */
class OpenMenuKeyStartTest {
    @Test
    void theOpenMenuKeyOpensTheWaypointList() throws Exception {
        StartHarness.Session session = StartHarness.run(
                "join sp Test", "tick 5", "key key.rennotec.open_menu tap", "tick", "screen");
        assertTrue(session.printed("[start] screen: com.rennotec.client.screen.WaypointListScreen"), session.output());
    }
}
