/*
 * Checks that files placed in the game folder before start are read at launch. A config sets the
 * waypoint menu sort order, and options.txt binds the open-settings key to O. Pressing O must then
 * open the settings screen, which must show the stored sort order.
 */
package com.rennotec;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** At start the client reads its config from the game folder's rennotec/config and its key bindings from options.txt. */
class StartupStateStartTest {
    @Test
    void thePreparedConfigAndKeysAreInForceFromTheStart() throws Exception {
        System.setProperty("fabric.development", "true");
        System.setProperty("rennotec.backendUrl", "http://127.0.0.1:1");
        Path game = Files.createTempDirectory("rennotec-start");
        Files.createDirectories(game.resolve("rennotec/config"));
        Files.writeString(game.resolve("rennotec/config/rennotec.json"), "{\"waypointMenuSortOrder\": \"ALPHABETICAL\"}");
        // Uses options.txt's "key_<name>:<key>" form, so "key o" only opens settings if the
        // binding was loaded at start.
        Files.writeString(game.resolve("options.txt"), "key_key.rennotec.open_settings:key.keyboard.o\n");
        StartHarness.Session session = StartHarness.run(game, "join sp Test", "tick 2", "key o", "tick", "screen");
        assertTrue(session.printed("[start] screen: com.rennotec.client.screen.SettingsScreen"), session.output());
        // The settings screen showing "Alphabetical" confirms the sort order came from the
        // prepared config.
        assertTrue(session.printedContaining("[start] text: Alphabetical @"), session.output());
    }
}
