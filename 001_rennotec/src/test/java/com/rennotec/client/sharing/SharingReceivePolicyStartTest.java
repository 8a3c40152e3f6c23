/*
 * Drives a game that picks Whitelist under Invite Settings, then reads the receive policy back
 * from the backend with the session token that game saved.
 */
package com.rennotec.client.sharing;

import backend.SharingBackendServer;
import com.rennotec.StartHarness;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Settings, Invite Settings: choosing the whitelist saves the receive policy on the backend. */
class SharingReceivePolicyStartTest {
    @Test
    void choosingTheWhitelistSavesIt() throws Exception {
        try (SharingBackendServer backend = SharingStart.backend()) {
            StartHarness.Session session = StartHarness.run(SharingStart.WINDOW, SharingStart.JOIN, "wait 3",
                    "key key.rennotec.open_settings tap", "wait 1", "press Configure", "wait 2", "press Whitelist", "wait 2");

            // The session output is the failure message, so a wrong mode shows what the game
            // printed.
            assertEquals("whitelist", SharingStart.get(backend, SharingStart.token(session.gameDir()),
                    "/api/v1/sharing/receive-policy").get("mode").getAsString(), session.output());
        }
    }
}
