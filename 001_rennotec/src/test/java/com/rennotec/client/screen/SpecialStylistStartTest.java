/*
 * Scripts a session that opens the Supply Drop stylist from the Hoplite page, clicks in it,
 * escapes back to settings, and then loads the saved config to check
 * hopliteSupplyDropDeleteOnArrivalDefault is false.
 */
package com.rennotec.client.screen;

import com.rennotec.StartHarness;
import com.rennotec.client.ConfigStorage;
import com.rennotec.client.ModPaths;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Supply Drop stylist opens from the Hoplite page and keeps what it changed. */
class SpecialStylistStartTest {
    @AfterEach
    void clearOverride() {
        // Clears the override so later tests do not load this session's config.
        ModPaths.setGameDirOverrideForTests(null);
    }

    @Test
    void theSupplyDropStylistSavesDeleteOnArrival() throws Exception {
        // The extra tick 8 steps before each dump give the opened and the returned screens time to
        // draw.
        StartHarness.Session session = StartHarness.run(
                "join sp Test", "tick 5", "key key.rennotec.open_settings tap", "tick", "click 40 67", "tick",
                "click 326 75", "tick", "tick 8", "screen", "click 395 99", "tick", "key escape", "tick", "tick 8", "screen");
        // The Label Editor and Supply Drop text show the stylist opened; the later SettingsScreen
        // dump shows escape returned to settings.
        assertTrue(session.printed("[start] text: Label Editor @ 196 16"), session.output());
        assertTrue(session.printedContaining("text: Supply Drop"), session.output());
        assertTrue(session.printed("[start] screen: com.rennotec.client.screen.SettingsScreen"), session.output());
        ModPaths.setGameDirOverrideForTests(session.gameDir());
        // For this to be false, leaving with escape must have kept the change made in the stylist.
        assertFalse(ConfigStorage.load().hopliteSupplyDropDeleteOnArrivalDefault, session.output());
    }
}
