package com.rennotec;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A waypoint is created through the list's form, the right-click "Create Waypoint" and the "+" menu (the list
 * opened on the waypoint the player stands on: the popup's close keeps create mode); a click in the context menu's top
 * padding, above "Create Waypoint", creates nothing.
 */
class CreateWaypointStartTest {
    @Test
    void theFormTheContextMenuAndThePlusMenuCreateWaypoints() throws Exception {
        StartHarness.Session session = StartHarness.run(
                "join sp Test", "tick 5",
                "key m tap", "click 180 60", "type Home", "click 270 208", "tick 5",
                "tp 5 -59 5", "key m tap", "click 80 120 right", "tick 5", "click 100 126", "tick 5",
                "click 180 60", "type Mine", "click 270 208", "tick 5",
                "key escape", "key m tap", "tp 10 -59 10", "click 36 42", "tick 10", "click 120 20", "tick 10",
                "click 180 60", "type Farm", "click 270 208", "tick 5",
                "tp 15 -59 15", "key m tap", "click 80 120 right", "tick 5", "click 100 121", "tick 5", "key escape");
        List<JsonObject> saved = ListSession.saved(session, "Test", "minecraft_overworld.json");
        assertEquals("[0,-60,0]", ListSession.pos(ListSession.named(saved, "Home")), session.output());
        assertEquals("[5,-60,5]", ListSession.pos(ListSession.named(saved, "Mine")));
        assertEquals("[10,-60,10]", ListSession.pos(ListSession.named(saved, "Farm")));
        assertEquals(3, saved.size(), saved.toString());
    }
}
