package com.rennotec;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * On a fresh game folder, Settings › Extras switches the extras on and then the Nick Hider, which the
 * settings search finds; the tab list then shows the account's name for the local player, not the server's nick.
 */
class NickHiderStartTest {
    @Test
    void switchedOnInSettingsTheTabListShowsTheAccountName() throws Exception {
        StartHarness.Session session = StartHarness.run("join sp Test", "tick 5",
                "key key.rennotec.open_settings tap", "tick", "click 40 67", "tick 5", "click 350 34", "tick 8", "screen",
                "click 300 60", "tick 8", "click 300 110", "tick 5", "screen", "click 150 17", "type nick", "tick", "screen",
                "key escape", "tick", "nick Nicky", "key tab press", "hud", "key tab release");
        String out = session.output();
        assertTrue(session.printed("[start] text: Enable extra features @ 94 56"), out);
        assertTrue(session.printed("[start] text: Nick Hider @ 94 104") && session.printed("[start] text: Toggle Sneak Keybind @ 94 177"), out);
        assertTrue(session.printed("[start] text: Nick Hider @ 132 65"), out);
        assertTrue(session.printedContaining("[start] hud: Player @"), out);
        assertFalse(session.printedContaining("[start] hud: Nicky"), out);
    }
}
