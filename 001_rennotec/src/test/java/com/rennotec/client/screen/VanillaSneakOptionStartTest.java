package com.rennotec.client.screen;

import com.rennotec.StartHarness;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 59: with the game's Toggle Crouch on, extras turn on and the Controls screen's sneak button becomes
 * "Sneak: rennoTec", opening the mod's sneak settings.
 */
class VanillaSneakOptionStartTest {
    @Test
    void theToggleCrouchButtonOpensTheSneakSettings() throws Exception {
        StartHarness.Session session = StartHarness.run(
                "controls", "screen", "click 180 55", "tick 2", "key escape", "tick 2",
                "controls", "screen", "click 180 55", "tick 2", "screen");
        assertTrue(session.printed("[start] text: Sneak: OFF @ 103 54"), session.output());
        assertTrue(session.printed("[start] text: Sneak: rennoTec @ 88 54"), session.output());
        assertTrue(session.printed("[start] screen: com.rennotec.client.screen.SettingsScreen"), session.output());
        assertTrue(session.printedContaining("text: Toggle Sneak Options"), session.output());
    }
}
