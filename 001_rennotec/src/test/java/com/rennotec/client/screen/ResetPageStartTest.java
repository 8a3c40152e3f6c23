/*
 * Runs a script that changes a setting on the Hoplite page and one on General, resets General
 * through the confirm dialog, then loads the saved config to check both values. deathWaypoints
 * must be back to false, and the Hoplite value must still be as the script left it.
 */
package com.rennotec.client.screen;

import com.rennotec.StartHarness;
import com.rennotec.client.ConfigStorage;
import com.rennotec.client.ModConfig;
import com.rennotec.client.ModPaths;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The top reset-page button, confirmed on General, resets General's settings and leaves other pages' alone. */
class ResetPageStartTest {
    @AfterEach
    void clearOverride() {
        // Clears the override so later tests do not read this session's config.
        ModPaths.setGameDirOverrideForTests(null);
    }

    @Test
    void resetOnGeneralKeepsAHopliteSetting() throws Exception {
        StartHarness.Session session = StartHarness.run(
                "join sp Test", "tick 5", "key key.rennotec.open_settings tap", "tick", "click 40 67", "tick",
                "click 300 74", "tick", "click 40 37", "tick", "click 300 68", "tick", "click 386 18", "tick",
                "screen", "click 320 174", "tick");
        assertTrue(session.printedContaining("text: Reset General settings to default?"), session.output());
        // The override must be set before ConfigStorage.load so the load reads the session's saved
        // file.
        ModPaths.setGameDirOverrideForTests(session.gameDir());
        ModConfig cfg = ConfigStorage.load();
        assertFalse(cfg.deathWaypoints, session.output());
        // hopliteAutoSupplyDropWaypoints is on another page, so the General reset must not touch
        // it; the test expects it false as the earlier clicks left it.
        assertFalse(cfg.hopliteAutoSupplyDropWaypoints, session.output());
    }
}
