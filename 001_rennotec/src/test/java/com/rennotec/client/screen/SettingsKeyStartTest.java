/*
 * Joins a single-player world, taps the open_settings key binding, and checks from the harness
 * output that the settings screen is shown with the Death waypoints row.
 */
package com.rennotec.client.screen;

import com.rennotec.StartHarness;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The settings key opens the settings screen. */
class SettingsKeyStartTest {
    @Test
    void theSettingsKeyOpensTheSettingsScreen() throws Exception {
        StartHarness.Session session = StartHarness.run(
                "join sp Test", "tick 5", "key key.rennotec.open_settings tap", "tick", "screen");
        assertTrue(session.printed("[start] screen: com.rennotec.client.screen.SettingsScreen"), session.output());
        assertTrue(session.printedContaining("text: Death waypoints"), session.output());
    }
}
