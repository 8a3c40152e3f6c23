/*
 * Runs two games against one backend: the StartHarness session as Player runs its whole script on
 * a pool thread while the test thread drives Bob's process. The static fields keep both outputs so
 * the two tests check one shared run. The order matters: Bob is in the world first, Player's
 * invite needs time to arrive before Bob opens his inbox, and Bob's last look comes after Player's
 * rename.
 */
package com.rennotec.client.sharing;

import backend.SharingBackendServer;
import com.rennotec.StartHarness;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Player (paid, set by the test) creates a shared folder and invites Bob (a second game), who
 * joins it from the inbox; Player renames it and Bob's copy follows; Player's cloud folders screen lists it.
 * Player's session runs beside the test thread, which plays Bob meanwhile.
 */
class SharedFolderStartTest {
    private static SharingBackendServer backend;
    private static StartHarness.Session owner;
    private static String member;

    @BeforeAll
    static void share() throws Exception {
        backend = SharingStart.backend();
        backend.setPaid("Player", true);
        try (SharingStart.Player bob = new SharingStart.Player(backend, "Bob")) {
            // Bob must already be online before Player's script reaches "press Bob" in the invite
            // list.
            bob.play(SharingStart.WINDOW, SharingStart.JOIN, "wait 3");
            CompletableFuture<StartHarness.Session> player = CompletableFuture.supplyAsync(() -> {
                try {
                    return StartHarness.run(SharingStart.WINDOW, SharingStart.JOIN, "wait 3",
                            "key key.rennotec.open_menu tap", "wait 1", "press +", "wait 1", "press New Shared Folder",
                            "wait 2", "press Invite", "wait 2", "press Bob", "tick 2", "press Share", "wait 3", "screen",
                            "press Done", "wait 12",
                            "click 180 66", "key ctrl+a", "type Base", "wait 8", "screen",
                            "key escape", "tick 2", "key key.rennotec.open_settings tap", "wait 1", "press Data", "wait 1",
                            "press Cloud", "wait 1", "press Manage", "wait 3", "screen");
                } catch (Exception e) {
                    // supplyAsync takes a Supplier, which cannot throw checked exceptions, so the
                    // harness failure is wrapped; player.get() later rethrows it inside an
                    // ExecutionException.
                    throw new IllegalStateException(e);
                }
            });
            // Player's waits before the post-Share screen add up to 3+1+1+2+2+3 = 12 s, so by then
            // the invitation has been sent; Player's following "wait 12" keeps the folder
            // unrenamed while Bob accepts.
            Thread.sleep(12_000);
            bob.play("key key.rennotec.open_menu tap", "wait 2", "click 152 47", "wait 2", "screen", "press Accept",
                    "wait 3", "screen", "key escape", "tick 2", "key escape", "tick 2");
            // Blocks until Player's script ends, including the rename to Base and the cloud
            // folders screen.
            owner = player.get();
            // This screen comes after Player's rename, so Base in Bob's output shows the name
            // followed live.
            bob.play("wait 3", "key key.rennotec.open_menu tap", "wait 2", "screen");
            member = bob.output();
        }
    }

    @AfterAll
    static void stop() throws Exception {
        backend.close();
    }

    @Test
    void createInviteJoinAndLiveSync() {
        assertTrue(member.contains("[start] text: Player invited you"), member);
        assertTrue(member.contains("[start] text: Invitation accepted. @"), member);
        assertTrue(member.contains("[start] text: Base @"), member);
    }

    @Test
    void cloudFoldersListTheOwnedFolder() {
        assertTrue(owner.printedContaining("[start] text: 1 / 10 owned folders · All worlds @"), owner.output());
        assertTrue(owner.printedContaining("[start] text: Base @"), owner.output());
    }
}
