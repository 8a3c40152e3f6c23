package com.rennotec.client.sharing;

import backend.SharingBackendServer;
import com.google.gson.JsonElement;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * On Hoplite (played by the console), Player (paid, set by the test) leads a party with Bob;
 * Player's game creates the party folder and invites Bob, whose game joins it; Bob's Warp reaches Player's game,
 * which warps the party; the kick and the disband in chat remove Bob and end the party. Both players are games in
 * their own processes, ticking side by side while the test watches the backend.
 */
class PartyStartTest {
    private static final String[] PARTY_LIST = {"receive Party Members (2/2 Online)",
            "receive Player (Leader) (Online)", "receive Bob (Online)", "receive Page: 1/1"};

    private static SharingBackendServer backend;
    private static boolean created, joined, warped, kicked, disbanded;
    private static String output;

    private static JsonElement party(String token) {
        try {
            return SharingStart.get(backend, token, "/api/v1/sharing/party").get("party");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Both games run a second at a time until the state holds (or a minute is up). */
    private static boolean until(BooleanSupplier state, SharingStart.Player... games) throws Exception {
        for (int i = 0; i < 60; i++) {
            for (SharingStart.Player game : games) game.send("wait 1");
            for (SharingStart.Player game : games) game.await();
            if (state.getAsBoolean()) return true;
        }
        return false;
    }

    @BeforeAll
    static void play() throws Exception {
        SharingBackendServer server = SharingStart.backend();
        backend = server;
        backend.setPaid("Player", true);
        try (server; SharingStart.Player bob = new SharingStart.Player(backend, "Bob");
                SharingStart.Player player = new SharingStart.Player(backend, "Player")) {
            bob.send(SharingStart.WINDOW, "join server hoplite.gg", "wait 3");
            player.play(SharingStart.WINDOW, "join server hoplite.gg", "wait 3");
            bob.await();
            String leader = SharingStart.token(player.gameDir);
            String member = SharingStart.token(bob.gameDir);

            player.play(PARTY_LIST);
            created = until(() -> !party(leader).isJsonNull(), player, bob);
            bob.play(PARTY_LIST);
            joined = until(() -> !party(member).isJsonNull()
                    && party(member).getAsJsonObject().get("owner").getAsString().equals("Player"), player, bob);
            bob.play("key key.rennotec.open_menu tap", "wait 1", "press Party Folder", "wait 1", "press Warp", "wait 1",
                    "key escape", "tick 2");
            warped = until(() -> player.printed("[start] sent: /p warp"), player, bob);
            player.play("receive Bob has been kicked from the party!");
            kicked = until(() -> party(member).isJsonNull(), player, bob);
            player.play("receive Player has disbanded the party!");
            disbanded = until(() -> party(leader).isJsonNull(), player, bob);
            output = player.output() + "\n---- Bob\n" + bob.output();
        }
    }

    @Test
    void createInviteKickDisband() {
        assertTrue(created, output);
        assertTrue(joined, output);
        assertTrue(kicked, output);
        assertTrue(disbanded, output);
    }

    @Test
    void aMembersWarpReachesTheLeader() {
        assertTrue(warped, output);
    }
}
