/*
 * Plays one Realm session in @BeforeAll that three tests read. It turns on death waypoints, dies
 * twice at two spots, then walks back to the latest death. Next it makes a waypoint while the menu
 * views the Nether and switches the dimension away and back. The "screen" commands capture the
 * menu's texts at each stage. The files written under the Realm's folder are checked afterwards.
 */
package com.rennotec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * In a Realm: the Realm's own waypoint folder per dimension with backups, death waypoints,
 * and the menu's view of another dimension kept after it closes.
 */
class WorldStateStartTest {
    /**
     * Folder of the Realm joined as "My Realm"; the harness's realm join yields this name.
     */
    private static final String REALM = "rennotec/Worlds/Realms/My_Realm_Player/";
    /**
     * Shared by all tests; the harness allows one run per JVM.
     */
    private static StartHarness.Session session;

    @BeforeAll
    static void play() throws Exception {
        System.setProperty("fabric.development", "true");
        System.setProperty("rennotec.backendUrl", "http://127.0.0.1:1");
        // Four "screen" captures: after the two deaths, after returning to the latest death, after
        // the Nether waypoint, and after the dimension round trip.
        session = StartHarness.run(
                "join realm My Realm", "tick 2",
                // Death waypoints are off by default: the General page's switch.
                "key key.rennotec.open_settings", "tick", "click 299 68", "tick", "key key.keyboard.escape", "tick",
                "tp 5 -59 7", "tick 2", "die", "tick 3", "respawn", "tick 3",
                "tp 20 -59 20", "tick 2", "die", "tick 3", "respawn", "tick 3",
                "key key.rennotec.open_menu", "tick 5", "screen", "key key.keyboard.escape", "tick 3",
                "tp 20 -59 20", "tick 3",
                "key key.rennotec.open_menu", "tick 5", "screen", "key key.keyboard.escape", "tick 3",
                // The menu switched to the Nether; a waypoint made there closes the menu.
                "key key.rennotec.open_menu", "tick 5", "click 115 44", "tick 5", "click 110 61", "tick 5",
                "click 262 207", "tick 5",
                "key key.rennotec.open_menu", "tick 5", "screen", "key key.keyboard.escape", "tick 3",
                "dim minecraft:the_nether", "tick 3", "dim minecraft:overworld", "tick 3",
                "key key.rennotec.open_menu", "tick 5", "screen", "key key.keyboard.escape", "tick 3",
                "leave");
    }

    /** The text lines each "screen" command printed, one list per screen. */
    private static List<List<String>> screens() {
        // For each echoed "> screen" line, takes the following lines up to the next echoed
        // command. It keeps only "[start] text: " lines and strips the 14-character prefix and
        // everything from the last " @". For example, "[start] text: Nether @ …" becomes "Nether".
        List<String> lines = session.lines();
        return java.util.stream.IntStream.range(0, lines.size()).filter(i -> lines.get(i).equals("> screen"))
                .mapToObj(i -> lines.subList(i + 1, lines.size()).stream().takeWhile(line -> !line.startsWith("> "))
                        .filter(line -> line.startsWith("[start] text: ")).map(line -> line.substring(14, line.lastIndexOf(" @"))).toList())
                .toList();
    }

    @Test
    void theRealmsWaypointsAreKeptPerDimensionWithBackups() throws Exception {
        assertTrue(Files.isRegularFile(session.file(REALM + "minecraft_overworld.json")), session.output());
        // A "pos" entry proves a waypoint was saved into the Nether file, not only that the file
        // exists.
        assertTrue(Files.readString(session.file(REALM + "minecraft_the_nether.json")).contains("\"pos\": ["), "nether file");
        // A backup of the overworld file must exist, named by the dimension file's stem followed
        // by more.
        try (Stream<Path> backups = Files.list(session.file(REALM + "backups"))) {
            assertTrue(backups.anyMatch(path -> path.getFileName().toString().startsWith("minecraft_overworld.")));
        }
    }

    @Test
    void deathsMakeWaypointsInTheDeathsFolderAndArrivalRemovesOne() {
        // First capture, after two deaths: the Deaths folder with both the old and the latest
        // death waypoints.
        List<String> afterDeaths = screens().get(0);
        assertTrue(afterDeaths.containsAll(List.of("Deaths", "☠ Old Death (5, -59, 7)", "☠ Latest Death (20, -59, 20)")),
                afterDeaths.toString());
        // Second capture, after teleporting onto the latest death: that waypoint is gone while the
        // older one stays.
        List<String> afterArrival = screens().get(1);
        assertTrue(afterArrival.contains("☠ Old Death (5, -59, 7)"), afterArrival.toString());
        assertFalse(afterArrival.contains("☠ Latest Death (20, -59, 20)"), afterArrival.toString());
    }

    @Test
    void theViewedDimensionStaysProjectedUntilTheDimensionChanges() {
        // Third capture, after a waypoint made while viewing the Nether: the menu still shows the
        // Nether view.
        assertTrue(screens().get(2).contains("Nether"), screens().get(2).toString());
        // Fourth capture, after a trip to the Nether and back: the view follows the player to the
        // Overworld.
        assertTrue(screens().get(3).contains("Overworld") && !screens().get(3).contains("Nether"), screens().get(3).toString());
    }
}
