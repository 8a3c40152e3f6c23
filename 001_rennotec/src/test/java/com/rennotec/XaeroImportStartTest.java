package com.rennotec;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Xaero minimap files of this world are imported per dimension into the "Xaero Import" folder with block
 * displays added (the screen's option), colours from the index or hex, a disabled entry hidden, a malformed line
 * counted as failed. The menus are set to the small UI scale first: the Xaero screen needs more room than the
 * default scale leaves in the start's 854x480 window.
 */
class XaeroImportStartTest {
    @Test
    void xaeroWaypointsAreImportedWithTheScreensOptions() throws Exception {
        Path game = Files.createTempDirectory("rennotec-start");
        Path world = game.resolve("xaero/minimap/Singleplayer_Here");
        Files.createDirectories(world.resolve("dim%0"));
        Files.createDirectories(world.resolve("dim%-1"));
        Files.writeString(world.resolve("dim%0/mw$default_1.txt"), """
                #waypoint:name:initials:x:y:z:color:disabled:type:set:rotate_on_tp:tp_yaw:visibility_type:destination
                waypoint:Base:B:100:64:-200:2:false:0:gui.xaero_default:false:0:0:false
                waypoint:Mine:M:30:12:40:123456:true:0:gui.xaero_default:false:0:0:false
                waypoint:bad line
                """);
        Files.writeString(world.resolve("dim%-1/mw$default_1.txt"), "waypoint:Portal:P:8:70:8:4:false:0:gui.xaero_default:false:0:0:false\n");

        StartHarness.Session session = StartHarness.run(game,
                "join sp Here", "tick 5",
                "key key.rennotec.open_settings tap", "click 300 135", "tick", "click 300 147", "tick", "key escape",
                "key key.rennotec.open_settings tap", "tick", "click 40 70", "tick 3", "click 312 86", "tick 3",
                "click 372 94", "tick", "click 350 220", "wait 0.5", "screen",
                "leave");
        assertTrue(session.printedContaining("text: Imported: 3 | Skipped: 0 | Overwritten: 0 | Failed lines: 1"), session.output());
        String overworld = Files.readString(session.file("rennotec/Worlds/Singleplayer/Here/minecraft_overworld.json"));
        assertTrue(overworld.contains("\"name\": \"Xaero Import\""), overworld);
        assertTrue(overworld.matches("(?s).*\"name\": \"Base\",\\s*\"pos\": \\[\\s*100,\\s*63,\\s*-200\\s*],\\s*\"color\": \\{\\s*\"h\": 120\\.0.*"
                + "\"display\": \\{\\s*\"mode\": \"both\".*"), overworld);
        assertTrue(overworld.matches("(?s).*\"name\": \"Mine\".*?\"hidden\": true.*"), overworld);
        String nether = Files.readString(session.file("rennotec/Worlds/Singleplayer/Here/minecraft_the_nether.json"));
        assertTrue(nether.contains("\"name\": \"Portal\""), nether);
    }
}
