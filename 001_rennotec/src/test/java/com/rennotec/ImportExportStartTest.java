package com.rennotec;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One world's waypoints exported to the clipboard from the Import / Export screen are imported into another
 * world, first added to its own, then overriding them. (The native file dialog cannot open here: the screen reports
 * the pick as canceled.)
 */
class ImportExportStartTest {
    @Test
    void clipboardExportIsAddedThenOverrides() throws Exception {
        StartHarness.Session session = StartHarness.run(
                "join sp Other", "tick 5",
                "key key.rennotec.open_menu tap", "type Alpha", "click 270 208", "tick",
                "key key.rennotec.open_settings tap", "click 40 77", "click 337 59", "tick",
                "click 100 110", "tick",
                "key escape", "key escape",
                "join sp Here", "tick 5", "tp 5 -59 5", "tick",
                "key key.rennotec.open_menu tap", "type Beta", "click 270 208", "tick",
                "key key.rennotec.open_settings tap", "click 40 77", "click 337 59", "tick",
                "click 100 136", "tick", "click 80 132", "tick",
                "key escape", "key escape", "key escape", "tick",
                "key key.rennotec.open_menu tap", "tick", "screen", "key escape",
                "key key.rennotec.open_settings tap", "click 40 77", "click 337 59", "tick",
                "click 100 136", "tick", "click 260 132", "tick",
                "leave");
        assertTrue(session.printedContaining("text: Alpha (0, -60, 0)"), session.output());
        assertTrue(session.printedContaining("text: Beta (5, -60, 5)"), session.output());
        String here = Files.readString(session.file("rennotec/Worlds/Singleplayer/Here/minecraft_overworld.json"));
        assertTrue(here.contains("\"name\": \"Alpha\""), here);
        assertFalse(here.contains("\"name\": \"Beta\""), here);
    }
}
