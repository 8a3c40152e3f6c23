/*
 * Switches one General setting on through a scripted session, then loads the config from that
 * session's directory, as a restart would.
 */
package com.rennotec.client.screen;

import com.rennotec.StartHarness;
import com.rennotec.client.ConfigStorage;
import com.rennotec.client.ModPaths;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** A General setting switched on is kept in rennotec.json and read back after a restart. */
class GeneralSettingStartTest {
    @AfterEach
    void clearOverride() {
        ModPaths.setGameDirOverrideForTests(null);
    }

    @Test
    void deathWaypointsSwitchedOnIsKeptAfterARestart() throws Exception {
        // Escape closes the settings screen after the click; the screen step prints each label
        // with its position.
        StartHarness.Session session = StartHarness.run(
                "join sp Test", "tick 5", "key key.rennotec.open_settings tap", "tick", "screen",
                "click 300 68", "tick", "key escape", "tick");
        // printed needs the whole line to match, position included, unlike printedContaining.
        assertTrue(session.printed("[start] text: Death waypoints @ 94 65"), session.output());
        ModPaths.setGameDirOverrideForTests(session.gameDir());
        assertTrue(ConfigStorage.load().deathWaypoints, session.output());
    }
}
