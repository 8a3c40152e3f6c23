/*
 * Builds two waypoints in world Test, opens the list and runs the editing keys over them. Each
 * screen command prints the list, and each clipboard command prints the clipboard. The test checks
 * the clipboard texts, the five printed lists in order, and the saved file, which ends with Alpha,
 * Beta and a waypoint pasted from coordinate text.
 */
package com.rennotec;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Ctrl+A, Ctrl+C (the clipboard holds the export JSON), Delete, Ctrl+Z, Ctrl+Shift+Z, Ctrl+X, Ctrl+V;
 * Copy Coords puts "x y z" on the clipboard and Ctrl+V in create mode reads a name and coordinates from it.
 */
class KeyboardClipboardStartTest {
    @Test
    void selectAllCopyDeleteUndoRedoCutPasteAndCoordinates() throws Exception {
        // The listed y is one below the teleport's y: tp 3 -59 0 gives Beta at (3, -60, 0). The
        // clipboard command that carries text sets the clipboard to Spawn: 100, 64, -200, and
        // Ctrl+V on the create screen then reads it.
        StartHarness.Session session = StartHarness.run(
                "join sp Test", "tick 5", "key m tap", "click 180 60", "type Alpha", "click 270 208",
                "tick 5", "tp 3 -59 0", "key m tap", "click 180 60", "type Beta", "click 270 208",
                "tick 5", "tp 20 -59 20", "key m tap", "tick 8", "click 60 55", "tick 8",
                "key ctrl+a", "tick 5", "key ctrl+c", "clipboard", "key delete", "tick 8",
                "screen", "key ctrl+z", "tick 8", "screen", "key ctrl+shift+z", "tick 8",
                "screen", "key ctrl+z", "tick 8", "key ctrl+x", "tick 8", "screen",
                "key ctrl+v", "tick 8", "screen", "click 60 66", "tick 8", "click 380 60",
                "clipboard", "tick 8", "clipboard Spawn: 100, 64, -200", "click 36 42", "tick 4", "click 120 20",
                "tick 8", "key ctrl+v", "tick 5", "screen", "click 270 208", "tick 5");
        assertTrue(session.printed("[start] clipboard: {"), session.output());
        assertTrue(session.printed("  \"format\": \"rennotec-waypoint-clipboard\","), session.output());
        // Copy Coords puts Alpha's position on the clipboard as three numbers separated by spaces.
        assertTrue(session.printed("[start] clipboard: 0 -60 0"), session.output());
        List<List<String>> screens = ListSession.screens(session);
        // The screens come in order. After Delete the list is empty. After Ctrl+Z both are back.
        // After Ctrl+Shift+Z it is empty again. Ctrl+Z and then Ctrl+X leave it empty with the cut
        // notice. Ctrl+V restores both.
        assertTrue(screens.get(0).contains("No waypoints yet"), session.output());
        assertTrue(screens.get(1).containsAll(List.of("Beta (3, -60, 0)", "Alpha (0, -60, 0)")), session.output());
        assertTrue(screens.get(2).contains("No waypoints yet"), session.output());
        assertTrue(screens.get(3).containsAll(List.of("No waypoints yet", "Cut 2 waypoints.")), session.output());
        assertTrue(screens.get(4).containsAll(List.of("Beta (3, -60, 0)", "Alpha (0, -60, 0)")), session.output());

        List<JsonObject> saved = ListSession.saved(session, "Test", "minecraft_overworld.json");
        // Three saved entries: Alpha and Beta back from the paste, plus Spawn. The cut and the
        // paste keep Alpha at its first position.
        assertEquals(3, saved.size(), saved.toString());
        assertEquals("[0,-60,0]", ListSession.pos(ListSession.named(saved, "Alpha")));
        assertEquals("[100,64,-200]", ListSession.pos(ListSession.named(saved, "Spawn")));
    }
}
