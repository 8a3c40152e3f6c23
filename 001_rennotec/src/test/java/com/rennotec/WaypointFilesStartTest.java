/*
 * Creates a waypoint named Alpha through the menu in a singleplayer world, then checks it was
 * written to that world's overworld file once the player leaves.
 */
package com.rennotec;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** A waypoint made in a singleplayer world is saved in that world's file for the dimension. */
class WaypointFilesStartTest {
    @Test
    void aNewWaypointIsSavedPerWorldAndDimension() throws Exception {
        StartHarness.Session session = StartHarness.run(
                "join sp Test", "tick 5",
                "key key.rennotec.open_menu tap",
                "type Alpha",
                "click 270 208",
                "leave");
        // Layout is Worlds/Singleplayer/<world>/<dimension id with ':' as '_'>.json, e.g.
        // minecraft:overworld becomes minecraft_overworld.json.
        Path file = session.file("rennotec/Worlds/Singleplayer/Test/minecraft_overworld.json");
        assertTrue(Files.isRegularFile(file), session.output());
        assertTrue(Files.readString(file).contains("\"name\": \"Alpha\""), Files.readString(file));
    }
}
