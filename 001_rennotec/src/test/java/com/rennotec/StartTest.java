/*
 * Starts one singleplayer session and checks the mod's start-up message, the join, and that the
 * client wrote its config and label preset files under rennotec/config in the game folder.
 */
package com.rennotec;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The loader creates the entry points; the client loads its config into the game folder. */
class StartTest {
    @Test
    void theModStartsAndWritesItsConfig() throws Exception {
        StartHarness.Session session = StartHarness.run("join sp Test", "tick", "quit");
        assertTrue(session.printedContaining("rennoTec mod initialized"), session.output());
        assertTrue(session.printed("[start] joined singleplayer world Test"), session.output());
        // The folder starts empty, so these files can only have been written during the run.
        assertTrue(Files.isRegularFile(session.file("rennotec/config/rennotec.json")), "config written");
        assertTrue(Files.isRegularFile(session.file("rennotec/config/rennotec_label_presets.json")), "presets written");
    }
}
