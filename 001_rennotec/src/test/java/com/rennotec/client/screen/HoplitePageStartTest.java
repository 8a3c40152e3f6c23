package com.rennotec.client.screen;

import com.rennotec.StartHarness;
import com.rennotec.client.ConfigStorage;
import com.rennotec.client.ModPaths;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 37: the Hoplite page's master switch, turned off, is saved. */
class HoplitePageStartTest {
    @AfterEach
    void clearOverride() {
        ModPaths.setGameDirOverrideForTests(null);
    }

    @Test
    void theHopliteSwitchTurnedOffIsSaved() throws Exception {
        StartHarness.Session session = StartHarness.run(
                "join sp Test", "tick 5", "key key.rennotec.open_settings tap", "tick", "click 40 67", "tick", "screen",
                "click 300 58", "tick");
        assertTrue(session.printed("[start] text: Enable Hoplite features @ 94 56"), session.output());
        assertTrue(session.printedContaining("text: Allow Party Members to Warp for Me"), session.output());
        ModPaths.setGameDirOverrideForTests(session.gameDir());
        assertFalse(ConfigStorage.load().hopliteEnabled, session.output());
    }
}
