package com.rennotec.client.sharing;

import backend.SharingBackendServer;
import com.rennotec.StartHarness;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * An unpaid player's "New Shared Folder" shows the membership offer; its Connect asks the backend
 * for the link, opens it in the browser and waits, and the account stays unpaid. Bob (a second game, paid by the
 * test) unlinks in Settings: the unlink page opens, and once the backend answers unlinked the row offers the
 * benefits again.
 */
class SharingMembershipStartTest {
    private static SharingBackendServer backend;
    private static StartHarness.Session session;
    private static String unlinked;

    @BeforeAll
    static void play() throws Exception {
        backend = SharingStart.backend();
        session = StartHarness.run(SharingStart.WINDOW, SharingStart.JOIN, "wait 3",
                "key key.rennotec.open_menu tap", "wait 1", "press +", "wait 1", "press New Shared Folder", "wait 1",
                "screen", "press Already a member? Connect", "wait 3", "screen");
        backend.setPaid("Bob", true);
        try (SharingStart.Player bob = new SharingStart.Player(backend, "Bob")) {
            bob.play(SharingStart.WINDOW, SharingStart.JOIN, "wait 3", "key key.rennotec.open_settings tap", "wait 1",
                    "screen", "press Unlink", "wait 1", "screen");
            backend.setPaid("Bob", false);
            bob.play("wait 4", "screen");
            unlinked = bob.output();
        }
    }

    @AfterAll
    static void stop() throws Exception {
        backend.close();
    }

    @Test
    void anUnpaidSharedFolderAttemptShowsTheOffer() {
        assertTrue(session.printedContaining("[start] text: Unlock shared folders @"), session.output());
    }

    @Test
    void connectOpensTheLinkAndTheAccountStaysUnpaid() throws Exception {
        assertTrue(session.printedContaining("[blaze3d] open " + SharingStart.origin(backend) + "/oauth/patreon/authorize?"), session.output());
        assertTrue(session.printedContaining("[start] text: Finish connecting Patreon in your browser. @"), session.output());
        assertFalse(SharingStart.get(backend, SharingStart.token(session.gameDir()), "/api/v1/auth/session").get("paid").getAsBoolean());
    }

    @Test
    void unlinkOpensThePageAndEndsUnlinked() {
        assertTrue(unlinked.contains("[start] text: Paid plan. Patreon is connected to this Minecraft account. @"), unlinked);
        assertTrue(unlinked.contains("[blaze3d] open " + SharingStart.origin(backend) + "/unlink"), unlinked);
        assertTrue(unlinked.contains("[start] text: Confirm the Patreon unlink in your browser. @"), unlinked);
        assertTrue(unlinked.substring(unlinked.lastIndexOf("> screen")).contains("[start] text: Explore benefits @"), unlinked);
    }
}
