/*
 * Drives a scripted game session through the Data page of the settings screen, then reads the
 * config the session saved from its game directory to check that Reset All left deathWaypoints
 * false.
 */
package com.rennotec.client.screen;

import com.rennotec.StartHarness;
import com.rennotec.client.ConfigStorage;
import com.rennotec.client.ModPaths;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Data > Settings: Save reaches the file dialog (none without a display); Reset All, confirmed, writes the defaults. */
class ResetAllStartTest {
    @AfterEach
    void clearOverride() {
        // Clears the game-directory override so later tests in the same JVM do not load config
        // from this session's directory.
        ModPaths.setGameDirOverrideForTests(null);
    }

    @Test
    void resetAllPutsAChangedSettingBack() throws Exception {
        // Each string is one harness command run in order; the tick steps between clicks let each
        // screen change take effect before the next click or dump.
        StartHarness.Session session = StartHarness.run(
                "join sp Test", "tick 5", "key key.rennotec.open_settings tap", "tick", "click 300 68", "tick",
                "click 40 77", "tick", "click 237 34", "tick", "click 337 60", "tick 5", "screen",
                "click 329 110", "tick", "screen", "click 305 172", "tick");
        assertTrue(session.printedContaining("text: Save canceled."), session.output());
        assertTrue(session.printedContaining("text: Reset all settings to default?"), session.output());
        // Points ModPaths at the session's game directory before ConfigStorage.load, so the check
        // reads what the session wrote.
        ModPaths.setGameDirOverrideForTests(session.gameDir());
        assertFalse(ConfigStorage.load().deathWaypoints, session.output());
    }
}
