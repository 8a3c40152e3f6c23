/*
 * Creates Base at 80, -17 in the Overworld and Portal at 2, 3 in the Nether. From each dimension
 * it browses the other and converts a waypoint with the right-click menu. Each "screen" command
 * dumps the drawn texts, and the saved per-dimension files hold the converted copies.
 */
package com.rennotec;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * From the Nether the list browses the Overworld and converts a waypoint there into the Nether (x and z
 * divided by 8, rounded down); from the Overworld it browses the Nether and converts one back (times 8).
 */
class DimensionBrowseStartTest {
    @Test
    void browseTheOtherDimensionAndConvertBothWays() throws Exception {
        StartHarness.Session session = StartHarness.run(
                "join sp Test", "tick 5", "tp 80 -59 -17", "key m tap", "click 180 60", "type Base",
                "click 270 208", "tick 5", "dim minecraft:the_nether", "tick 5", "tp 2 -59 3", "key m tap",
                "click 180 60", "type Portal", "click 270 208", "tick 5", "key m tap", "tick 8",
                "screen", "click 125 41", "tick 4", "click 115 53", "tick 8", "screen",
                "click 60 55 right", "tick 10", "click 75 60", "tick 8", "screen", "key escape",
                "tick 10", "key escape", "tick 10", "dim minecraft:overworld", "tick 5", "key m tap",
                "tick 8", "click 125 41", "tick 4", "click 115 62", "tick 8", "screen",
                "click 60 55 right", "tick 10", "screen", "click 75 60", "tick 8", "screen");
        // The dumps, in order, are: the Nether list, the browsed Overworld, after converting to
        // the Nether, the Overworld list browsing the Nether, the context menu, and after
        // converting to the Overworld.
        List<List<String>> screens = ListSession.screens(session);
        assertTrue(screens.get(1).containsAll(List.of("Overworld", "Base (80, -60, -17)")), session.output());
        assertTrue(screens.get(2).containsAll(List.of("Nether", "Copied to Nether.")), session.output());
        assertTrue(screens.get(4).contains("Convert to Overworld"), session.output());
        assertTrue(screens.get(5).containsAll(List.of("Overworld", "Copied to Overworld.")), session.output());

        // Base at x 80, z -17 becomes 80/8 = 10 and floor(-17/8) = floor(-2.125) = -3. The y of
        // -60 is kept, and " (Converted)" is appended to the name.
        assertEquals("[10,-60,-3]", ListSession.pos(ListSession.named(
                ListSession.saved(session, "Test", "minecraft_the_nether.json"), "Base (Converted)")));
        // Portal at x 2, z 3 becomes 2×8 = 16 and 3×8 = 24.
        assertEquals("[16,-60,24]", ListSession.pos(ListSession.named(
                ListSession.saved(session, "Test", "minecraft_overworld.json"), "Portal (Converted)")));
    }
}
