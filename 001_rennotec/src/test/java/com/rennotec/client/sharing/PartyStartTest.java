package com.rennotec.client.sharing;

import backend.SharingBackendServer;
import com.google.gson.JsonElement;
import org.junit.jupiter.api.Test;

import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 50: on Hoplite (played by the console), Player (paid, set by the test) leads a party with Bob; Player's game
 * creates the party folder and invites Bob, whose game joins it; the kick and the disband in chat remove Bob and
 * end the party. Both players are games in their own processes, ticking side by side while the test watches the
 * backend.
 */
class PartyStartTest {
    private static final String[] PARTY_LIST = {"receive Party Members (2/2 Online)",
            "receive Player (Leader) (Online)", "receive Bob (Online)", "receive Page: 1/1"};

    private SharingBackendServer backend;

    private JsonElement party(String token) {
        try {
            return SharingStart.get(backend, token, "/api/v1/sharing/party").get("party");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Both games run a second at a time until the backend shows the state (or the time is up). */
    private boolean until(String token, Predicate<JsonElement> state, SharingStart.Player... games) throws Exception {
        for (int i = 0; i < 60; i++) {
            for (SharingStart.Player game : games) game.send("wait 1");
            for (SharingStart.Player game : games) game.await();
            if (state.test(party(token))) return true;
        }
        return false;
    }

    @Test
    void createInviteKickDisband() throws Exception {
        backend = SharingStart.backend();
        backend.setPaid("Player", true);
        try (backend; SharingStart.Player bob = new SharingStart.Player(backend, "Bob");
                SharingStart.Player player = new SharingStart.Player(backend, "Player")) {
            bob.send(SharingStart.WINDOW, "join server hoplite.gg", "wait 3");
            player.play(SharingStart.WINDOW, "join server hoplite.gg", "wait 3");
            bob.await();
            String leader = SharingStart.token(player.gameDir);
            String member = SharingStart.token(bob.gameDir);

            player.play(PARTY_LIST);
            assertTrue(until(leader, party -> !party.isJsonNull(), player, bob), player.output());
            bob.play(PARTY_LIST);
            assertTrue(until(member, party -> !party.isJsonNull()
                    && party.getAsJsonObject().get("owner").getAsString().equals("Player"), player, bob), bob.output());
            player.play("receive Bob has been kicked from the party!");
            assertTrue(until(member, JsonElement::isJsonNull, player, bob), player.output());
            player.play("receive Player has disbanded the party!");
            assertTrue(until(leader, JsonElement::isJsonNull, player, bob), player.output());
        }
    }
}
