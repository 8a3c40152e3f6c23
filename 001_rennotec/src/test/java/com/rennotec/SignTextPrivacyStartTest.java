package com.rennotec;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A sign or an anvil item naming the mod's translation key shows and sends the key, not the mod's text. */
class SignTextPrivacyStartTest {
    @Test
    void signAndAnvilShowTheKeyNotItsTranslation() throws Exception {
        StartHarness.Session session = StartHarness.run("join sp Test", "tick",
                "signtext 1 -59 1 tr:key.rennotec.open_menu|plain",
                "sign 1 -59 1", "screen", "key escape",
                "anvil minecraft:stone tr:key.rennotec.open_menu", "screen");
        String out = session.output();
        assertTrue(session.printed("[start] sent: sign key.rennotec.open_menu | plain |  | "), out);
        assertTrue(session.printedContaining("[start] text: key.rennotec.open_menu @"), out);
        assertTrue(session.printedContaining("open_menu @"), out);
        assertFalse(out.contains("Open waypoint menu"), out);
    }
}
