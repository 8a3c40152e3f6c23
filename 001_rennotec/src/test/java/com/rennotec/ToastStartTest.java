package com.rennotec;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The server restricting sneak features posts the mod's toast, drawn with the vanilla toasts. */
class ToastStartTest {
    @Test
    void aPolicyChangeShowsTheRestrictionsToast() throws Exception {
        StartHarness.Session session = StartHarness.run("join sp Test", "tick",
                "payload rennotec:policy byte:1 varint:2", "tick 5", "hud");
        assertTrue(session.printedContaining("[start] hud: wUtilities @"), session.output());
        assertTrue(session.printedContaining("[start] hud: - Non-vanilla sneak features @"), session.output());
    }
}
