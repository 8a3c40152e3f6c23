package com.rennotec;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 58: with the nick hider on, the tab list shows the account's name for the local player, not the server's nick. */
class NickHiderStartTest {
    @Test
    void theTabListShowsTheAccountName() throws Exception {
        Path game = Files.createTempDirectory("rennotec-start");
        Files.createDirectories(game.resolve("rennotec/config"));
        Files.writeString(game.resolve("rennotec/config/rennotec.json"), "{\"extrasEnabled\": true, \"nickHider\": true}");
        StartHarness.Session session = StartHarness.run(game, "join sp Test", "tick",
                "nick Nicky", "key tab press", "hud", "key tab release");
        assertTrue(session.printedContaining("[start] hud: Player @"), session.output());
        assertFalse(session.printedContaining("[start] hud: Nicky"), session.output());
    }
}
