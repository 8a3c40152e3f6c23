/*
 * Creates Alpha, Beta, Gamma and Delta three blocks apart, opens the list and organises them with
 * shift-clicks, right-click menus and a drag. The saved file is then checked for the result: Beta
 * is gone, a two-block clump named Delta is inside New Folder, a group holds only Alpha, and Alpha
 * is hidden and locked.
 */
package com.rennotec;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Two waypoints connected into a clump, two grouped, a folder made and the clump dragged into it; a
 * waypoint hidden and locked, one removed from its group and deleted. Clicks that must not pair into a double
 * click are a few hundred milliseconds of ticks apart.
 */
class OrganiseWaypointsStartTest {
    @Test
    void connectGroupFolderDragHideLockRemoveAndDelete() throws Exception {
        // Each tp moves the player three blocks along x before the next create, so each waypoint
        // gets its own block; tp 20 -59 20 steps away before the list opens. Left shift is held
        // across a click to add a second row to the selection. The tick commands between clicks
        // keep any two of them from pairing into a double click.
        StartHarness.Session session = StartHarness.run(
                "join sp Test", "tick 5", "key m tap", "click 180 60", "type Alpha", "click 270 208",
                "tick 5", "tp 3 -59 0", "key m tap", "click 180 60", "type Beta", "click 270 208",
                "tick 5", "tp 6 -59 0", "key m tap", "click 180 60", "type Gamma", "click 270 208",
                "tick 5", "tp 9 -59 0", "key m tap", "click 180 60", "type Delta", "click 270 208",
                "tick 5", "tp 20 -59 20", "key m tap", "tick 8", "click 60 55", "tick 8",
                "key left.shift press", "click 60 67", "key left.shift release", "tick 8", "click 60 67 right", "tick 5",
                "click 80 98", "tick 8", "click 60 67", "tick 8", "key left.shift press", "click 60 79",
                "key left.shift release", "tick 8", "click 60 79 right", "tick 5", "click 80 118", "tick 8",
                "click 80 160 right", "tick 10", "click 95 174", "tick 8", "drag 60 67 60 55", "tick 8",
                "click 60 103 right", "tick 10", "click 75 108", "tick 8", "click 60 103 right", "tick 10",
                "click 75 117", "tick 8", "click 60 91 right", "tick 10", "click 75 122", "tick 8",
                "click 60 79", "tick 8", "click 350 219", "tick 8");
        List<JsonObject> saved = ListSession.saved(session, "Test", "minecraft_overworld.json");
        // Beta was removed from its group and deleted, so it is in neither the items nor the
        // clumps.
        assertFalse(saved.stream().anyMatch(o -> o.get("name").getAsString().equals("Beta")), saved.toString());
        // The clump saved from the connected pair carries the name Delta and two blocks.
        JsonObject clump = ListSession.named(saved, "Delta");
        assertEquals("clump", clump.get("type").getAsString());
        assertEquals(2, clump.getAsJsonArray("blocks").size());
        JsonObject folder = ListSession.named(saved, "New Folder");
        // The dragged clump must be the folder's first member, matched by id.
        assertEquals(clump.get("id"), folder.getAsJsonArray("members").get(0));
        JsonObject alpha = ListSession.named(saved, "Alpha");
        // The first entry of type group is taken, and its members must be exactly Alpha's id.
        JsonObject group = saved.stream().filter(o -> o.get("type").getAsString().equals("group")).findFirst().orElseThrow();
        assertEquals(List.of(alpha.get("id")), group.getAsJsonArray("members").asList());
        // Hidden and locked are stored under the entry's display object.
        assertTrue(alpha.getAsJsonObject("display").get("hidden").getAsBoolean());
        assertTrue(alpha.getAsJsonObject("display").get("locked").getAsBoolean());
    }
}
