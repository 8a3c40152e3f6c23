package com.rennotec;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * With extras on, the toggle-sneak key bound to G and the indicator set to Always in Settings › Extras, G holds
 * sneak until pressed again, and the HUD shows the indicator meanwhile.
 */
class ToggleSneakStartTest {
    @Test
    void theKeyTogglesSneakAndTheIndicatorShows() throws Exception {
        StartHarness.Session session = StartHarness.run("join sp Test", "tick 5",
                "key key.rennotec.open_settings tap", "tick", "click 40 67", "tick 5", "click 350 34", "tick 8",
                "click 300 60", "tick 8", "click 340 180", "tick", "key g", "click 110 196", "wait 1",
                "scroll 250 150 -10", "tick 5", "click 300 208", "tick 2", "click 300 238", "tick 2", "key escape", "tick",
                "key g tap", "tick 5", "hud", "key g tap", "tick 2");
        String out = session.output();
        int crouch = session.lines().indexOf("[player] crouching");
        int stand = session.lines().indexOf("[player] standing");
        assertTrue(crouch >= 0 && stand > crouch, out);
        assertTrue(session.printedContaining("[start] hud: Toggle Sneak Enabled"), out);
    }
}
