/*
 * Creates Alpha in world Other and Beta in world Here. Through the settings' world pages it then
 * imports Other's waypoints into Here, renames Other's label and deletes Other. The assertions
 * read Here's dimension file, the label file and the Deleted Saves folder.
 */
package com.rennotec;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Another save's waypoints are added to this world; that save's label is renamed, then it is deleted to Deleted Saves. */
class ImportFromWorldStartTest {
    @Test
    void importRenameAndDeleteASave() throws Exception {
        // Ctrl+A before typing selects the old label, so Renamed replaces it instead of being
        // appended to it.
        StartHarness.Session session = StartHarness.run(
                "join sp Other", "tick 5",
                "key key.rennotec.open_menu tap", "type Alpha", "click 270 208", "tick",
                "join sp Here", "tick 5", "tp 5 -59 5", "tick",
                "key key.rennotec.open_menu tap", "type Beta", "click 270 208", "tick",
                "key key.rennotec.open_settings tap", "click 40 77",
                "click 337 79", "tick", "click 100 60", "tick", "click 263 218", "tick", "click 100 132", "tick",
                "key escape", "key escape", "key escape", "tick",
                "key key.rennotec.open_settings tap", "click 40 77",
                "click 334 132", "tick", "click 100 60", "tick", "click 116 204", "tick",
                "key ctrl+a", "type Renamed", "key enter", "tick",
                "click 100 60", "click 277 204", "tick", "click 300 173", "tick",
                "leave");
        String here = Files.readString(session.file("rennotec/Worlds/Singleplayer/Here/minecraft_overworld.json"));
        // Both names must be in Here's file, because the import adds to the world's waypoints
        // instead of replacing them.
        assertTrue(here.contains("\"name\": \"Alpha\"") && here.contains("\"name\": \"Beta\""), session.output() + here);
        // Labels are keyed by the save's path under the rennotec folder.
        assertTrue(Files.readString(session.file("rennotec/config/world-save-labels.json")).contains("\"Worlds/Singleplayer/Other\": \"Renamed\""));
        assertFalse(Files.exists(session.file("rennotec/Worlds/Singleplayer/Other")));
        // Files.walk searches every depth below Deleted Saves, so the test does not depend on how
        // the deleted save is placed there. The try-with-resources closes the directories the walk
        // keeps open.
        try (Stream<Path> deleted = Files.walk(session.file("rennotec/Deleted Saves"))) {
            // Path.endsWith compares whole name elements, so the file has to sit directly inside a
            // folder named Other.
            assertTrue(deleted.anyMatch(p -> p.endsWith(Path.of("Other", "minecraft_overworld.json"))));
        }
    }
}
