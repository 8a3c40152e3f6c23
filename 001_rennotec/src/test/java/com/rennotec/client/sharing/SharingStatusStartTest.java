package com.rennotec.client.sharing;

import backend.SharingBackendServer;
import com.rennotec.StartHarness;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The status check's answers show where sharing starts (the share screen): blocked with an update ("Update
 * required", "Get update") for Player, blocked without one ("Sharing unavailable") for Bob, a second game.
 */
class SharingStatusStartTest {
    private static final String[] OPEN_SHARE_SCREEN = {SharingStart.WINDOW, SharingStart.JOIN, "wait 3",
            "key key.rennotec.open_menu tap", "tick 3", "press Create Waypoint", "tick 3",
            "key key.rennotec.open_menu tap", "tick 3", "press Send", "wait 2", "screen"};

    @Test
    void blockedAndUpdateAnswersShow() throws Exception {
        try (SharingBackendServer backend = SharingStart.backend()) {
            backend.setClientStatus(true, true);
            StartHarness.Session update = StartHarness.run(OPEN_SHARE_SCREEN);
            backend.setClientStatus(true, false);
            String blocked;
            try (SharingStart.Player bob = new SharingStart.Player(backend, "Bob")) {
                bob.play(OPEN_SHARE_SCREEN);
                blocked = bob.output();
            }

            assertTrue(update.printedContaining("[start] text: Update required @"), update.output());
            assertTrue(update.printedContaining("[start] text: Get update @"), update.output());
            assertTrue(blocked.contains("[start] text: Sharing unavailable @"), blocked);
        }
    }
}
