/*
 * Starts from a prepared game folder that holds a waypoint file for the singleplayer world Test.
 * It moves and turns the player toward that waypoint and checks the HUD dump for its label.
 */
package com.rennotec;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The HUD draws the label of a waypoint in view. */
class HudLabelStartTest {
    @Test
    void theLabelOfAWaypointInViewIsOnTheHud() throws Exception {
        Path game = Files.createTempDirectory("rennotec-start");
        Files.createDirectories(game.resolve("rennotec/Worlds/Singleplayer/Test"));
        Files.writeString(game.resolve("rennotec/Worlds/Singleplayer/Test/minecraft_overworld.json"), WorldHighlightStartTest.WAYPOINT);
        StartHarness.Session session = StartHarness.run(game, "join sp Test", "tick 3", "tp 6 -59 6", "look 0 -60 0", "tick", "hud");
        // Only the prefix up to the @ is matched, so where the label is drawn is not pinned.
        assertTrue(session.printedContaining("[start] hud: Alpha @"), session.output());
    }
}
