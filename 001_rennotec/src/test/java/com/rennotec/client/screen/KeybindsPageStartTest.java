/*
 * Drives the settings screen through StartHarness to rebind a key and reorder hide-cycle
 * thresholds, then checks the printed screen text, the game's options.txt and the mod config on
 * disk.
 */
package com.rennotec.client.screen;

import com.rennotec.StartHarness;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Keybinds page rebinds a key; the new key is saved and opens the screen. A hide-cycle block dragged just
 * past its right neighbour's centre swaps with it.
 */
class KeybindsPageStartTest {
    @Test
    void openSettingsReboundToJIsSavedAndWorks() throws Exception {
        // The three screen steps print, in order, the settings screen, no screen after escape, and
        // the settings screen again after pressing the new key.
        StartHarness.Session session = StartHarness.run(
                "join sp Test", "tick 5", "key key.rennotec.open_settings tap", "tick",
                "click 40 57", "tick", "screen", "click 341 164", "key j", "tick", "key escape", "tick", "screen",
                "key j", "tick", "screen",
                "click 40 57", "tick", "scroll 250 150 -10", "tick", "click 394 179", "tick", "click 394 179", "tick 10",
                "drag 215 180 280 180", "tick");
        assertTrue(session.printed("[start] text: Open settings @ 94 160"), session.output());
        // The game's options file stores the binding as key_ followed by the binding name, a colon
        // and the key.
        assertTrue(Files.readAllLines(session.file("options.txt")).contains("key_key.rennotec.open_settings:key.keyboard.j"));
        var screens = session.linesStartingWith("[start] screen: ");
        assertEquals(3, screens.size());
        assertTrue(screens.get(1).endsWith("none"), session.output());
        assertTrue(screens.get(2).endsWith("SettingsScreen"), session.output());
        // Whitespace is removed so the check does not depend on how the JSON is indented.
        String config = Files.readString(session.file("rennotec/config/rennotec.json")).replaceAll("\\s", "");
        // The thresholds are expected in their swapped order after the drag.
        assertTrue(config.contains("\"hideWaypointCycleThresholds\":[-1,100,200,0]"), config);
    }
}
