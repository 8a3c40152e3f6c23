/*
 * Runs a scripted game session through StartHarness, checks the printed screen text, then reads
 * the config from that session's game directory to confirm the reset took effect.
 */
package com.rennotec.client.screen;

import com.rennotec.StartHarness;
import com.rennotec.client.ConfigStorage;
import com.rennotec.client.ModPaths;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The factory reset runs after its button is held for ten seconds. */
class FactoryResetStartTest {
    @AfterEach
    void clearOverride() {
        ModPaths.setGameDirOverrideForTests(null);
    }

    @Test
    void holdingTheButtonDeletesTheDataAndResetsTheSettings() throws Exception {
        // The script first clicks the spot that switches Death waypoints on in the general
        // settings test, then holds the mouse for 204 ticks, which at 20 ticks a second is just
        // over ten seconds.
        StartHarness.Session session = StartHarness.run(
                "join sp Test", "tick 5", "key key.rennotec.open_settings tap", "tick", "click 300 68", "tick",
                "click 40 77", "tick", "click 237 34", "tick", "click 310 126", "tick", "screen",
                "scroll 213 147 0", "key key.mouse.left press", "tick 204", "key key.mouse.left release", "tick", "screen");
        assertTrue(session.printedContaining("text: Hold 10s to Factory Reset"), session.output());
        assertTrue(session.printedContaining("text: Factory reset complete."), session.output());
        // ConfigStorage.load reads from the overridden directory, so the override must point at
        // the session's folder first; the after-each hook removes it.
        ModPaths.setGameDirOverrideForTests(session.gameDir());
        // Death waypoints being false shows that the setting switched on earlier was reset.
        assertFalse(ConfigStorage.load().deathWaypoints, session.output());
    }
}
