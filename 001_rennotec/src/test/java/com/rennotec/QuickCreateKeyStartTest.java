/*
 * Sneaks at block 2, -60, 0 and taps N three times, listing the waypoints after each tap. It then
 * holds N while the look sweeps three blocks in a row. The lists and the saved file show that taps
 * toggle a waypoint on, off and on again, and that the held sweep saves one clump.
 */
package com.rennotec;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A preset's quick-create key taps create, remove and restore at the hovered block; holding paints a clump. */
class QuickCreateKeyStartTest {
    @Test
    void tapsToggleTheHoveredBlockAndHoldingPaintsAClump() throws Exception {
        // Opens the list, prints it and closes it, then presses sneak again before the next tap.
        String look = "key m tap\nscreen\nkey escape\nkey key.sneak press";
        // The script is one string split on newlines into the run's command arguments, and it ends
        // with quit instead of leave.
        StartHarness.Session session = StartHarness.run(("join sp Test\ntick 5\nkey key.sneak press\ntick\nlook 2 -60 0\n"
                + "key n tap\ntick 2\n" + look + "\nkey n tap\ntick 2\n" + look + "\nkey n tap\ntick 2\n" + look + "\n"
                + "look 0 -60 3\nkey n press\ntick 3\nlook 1 -60 3\ntick 3\nlook 2 -60 3\ntick 3\nkey n release\ntick 3\nquit").split("\n"));
        List<List<String>> screens = ListSession.screens(session);
        // Three taps on one block: the first creates, the second removes (empty list) and the
        // third restores.
        assertTrue(screens.get(0).contains("(2, -60, 0)"), session.output());
        assertTrue(screens.get(1).contains("No waypoints yet"), session.output());
        assertTrue(screens.get(2).contains("(2, -60, 0)"), session.output());

        List<JsonObject> saved = ListSession.saved(session, "Test", "minecraft_overworld.json");
        // Two entries: the tapped waypoint and the painted clump.
        assertEquals(2, saved.size(), saved.toString());
        assertEquals("[2,-60,0]", ListSession.pos(saved.stream().filter(o -> o.get("type").getAsString().equals("waypoint")).findFirst().orElseThrow()));
        JsonObject clump = saved.stream().filter(o -> o.get("type").getAsString().equals("clump")).findFirst().orElseThrow();
        JsonObject cuboid = clump.getAsJsonArray("cuboids").get(0).getAsJsonObject();
        // The sweep is saved as a single cuboid whose corners a and b are x 0 and x 2, both at y
        // -60 and z 2.
        assertEquals("[0,-60,2]", cuboid.get("a").toString());
        assertEquals("[2,-60,2]", cuboid.get("b").toString());
    }
}
