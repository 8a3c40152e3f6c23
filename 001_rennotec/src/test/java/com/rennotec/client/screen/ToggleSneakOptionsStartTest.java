/*
 * Scripts a session that switches on extras, opens the toggle sneak options, turns off Stay
 * Sneaked in Containers, then loads the saved config to confirm the option is false.
 */
package com.rennotec.client.screen;

import com.rennotec.StartHarness;
import com.rennotec.client.ConfigStorage;
import com.rennotec.client.ModPaths;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The toggle sneak options open from Settings › Extras (extras on, Advanced expanded) and keep a changed option. */
class ToggleSneakOptionsStartTest {
    @AfterEach
    void clearOverride() {
        // Clears the override so later tests do not load this session's config.
        ModPaths.setGameDirOverrideForTests(null);
    }

    @Test
    void staySneakedInContainersTurnedOffIsSaved() throws Exception {
        StartHarness.Session session = StartHarness.run(
                "join sp Test", "tick 5", "key key.rennotec.open_settings tap", "tick", "click 40 67", "tick 5",
                "click 350 34", "tick 8", "click 300 60", "tick 8", "click 110 196", "wait 1", "screen", "click 300 210", "tick");
        // Seeing the option's text shows the options screen was open when the last click ran.
        assertTrue(session.printedContaining("text: Stay Sneaked in Containers"), session.output());
        // The override must be set before ConfigStorage.load so it reads the session's saved file.
        ModPaths.setGameDirOverrideForTests(session.gameDir());
        assertFalse(ConfigStorage.load().toggleSneakStaySneakedInContainers, session.output());
    }
}
