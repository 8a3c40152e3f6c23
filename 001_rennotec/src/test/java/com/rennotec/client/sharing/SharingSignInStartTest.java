/*
 * Joins a server in one scripted session, then asks the backend for the session behind the token
 * the game saved.
 */
package com.rennotec.client.sharing;

import backend.SharingBackendServer;
import com.google.gson.JsonObject;
import com.rennotec.StartHarness;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Joining a world verifies the Minecraft account (challenge, session join, complete) and keeps the token. */
class SharingSignInStartTest {
    @Test
    void joiningSignsInAndKeepsTheSessionToken() throws Exception {
        try (SharingBackendServer backend = SharingStart.backend()) {
            StartHarness.Session session = StartHarness.run(SharingStart.JOIN, "wait 3");

            JsonObject account = SharingStart.get(backend, SharingStart.token(session.gameDir()), "/api/v1/auth/session");
            // The status comes from SharingStart.get, which adds the HTTP code to the body, so a
            // rejected token fails here.
            assertEquals(200, account.get("status").getAsInt(), session.output());
            assertEquals("Player", account.get("minecraft_username").getAsString());
        }
    }
}
