/*
 * Dumps the Controls screen before and after extras are switched on in one session, then clicks
 * the changed sneak button and checks that the settings screen opened on the toggle sneak options.
 */
package com.rennotec.client.screen;

import com.rennotec.StartHarness;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Once extras are switched on in Settings › Extras, the Controls screen's sneak button becomes
 * "Sneak: rennoTec", opening the mod's sneak settings.
 */
class VanillaSneakOptionStartTest {
    @Test
    void theToggleCrouchButtonOpensTheSneakSettings() throws Exception {
        // The first controls and screen steps record the button before the change; escape then
        // leaves Controls so the settings key can open settings.
        StartHarness.Session session = StartHarness.run("join sp Test", "tick 5", "controls", "screen", "key escape",
                "key key.rennotec.open_settings tap", "tick", "click 40 67", "tick 5", "click 350 34", "tick 8",
                "click 300 60", "tick 8", "key escape", "tick", "controls", "screen", "click 180 55", "tick 2", "screen");
        // Before extras the sneak button reads Sneak: OFF at x 103; after, Sneak: rennoTec starts
        // at 88 on the same row.
        assertTrue(session.printed("[start] text: Sneak: OFF @ 103 54"), session.output());
        assertTrue(session.printed("[start] text: Sneak: rennoTec @ 88 54"), session.output());
        assertTrue(session.printed("[start] screen: com.rennotec.client.screen.SettingsScreen"), session.output());
        assertTrue(session.printedContaining("text: Toggle Sneak Keybind"), session.output());
    }
}
