/*
 * Opens the settings on a Hoplite server, flips three switches and closes the screen. It then
 * feeds a supply-drop chat line, uses the trapper pickaxe on a block and waits as long as the
 * party test does before its list request. None of the three features may leave a trace.
 */
package com.rennotec;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Hoplite page's supply-drop, auto-pick and party switches, turned off, stop both waypoints and the party list requests. */
class HopliteSettingsStartTest {
    @Test
    void switchedOffTheyMakeNoWaypointsAndAskForNoPartyList() throws Exception {
        StartHarness.Session session = StartHarness.run(
                "join server play.hoplite.gg", "tick",
                "key key.rennotec.open_settings tap",
                "click 50 67", "tick",
                "click 300 75", "click 300 90", "click 300 117", "tick",
                "key escape",
                "receive Supply drop at 10 70 -20",
                "hold minecraft:wooden_pickaxe PublicBukkitValues/hoplite:civid=trapper_pickaxe PublicBukkitValues/hoplite:trapper_pickaxe_blocks=3",
                "look 3 -60 3",
                "key key.use tap",
                "wait 1.7",
                "leave");
        // The saved config is checked first, so a click that missed its switch fails here, with
        // the session log, and not at the less telling waypoint check.
        String config = Files.readString(session.file("rennotec/config/rennotec.json"));
        assertTrue(config.contains("\"hopliteAutoSupplyDropWaypoints\": false"), session.output());
        assertTrue(config.contains("\"hopliteAutoPickCreatesWaypoint\": false") && config.contains("\"hoplitePartyManagement\": false"), config);
        String file = Files.readString(session.file("rennotec/Worlds/Servers/play.hoplite.gg/minecraft_overworld.json"));
        // Finding no entry of type waypoint at all covers both the supply-drop waypoint and the
        // auto-pick waypoint.
        assertFalse(file.contains("\"type\": \"waypoint\""), file);
        // The 1.7 second wait is the same one after which the party test does see a /pl 1 request.
        assertFalse(session.printed("[start] sent: /pl 1"), session.output());
    }
}
