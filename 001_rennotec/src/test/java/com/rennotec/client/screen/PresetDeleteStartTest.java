/*
 * Creates a waypoint named Alpha, deletes presets through the Waypoint Presets page, and then
 * reads the saved presets and the world's waypoint file. It checks which preset survives and that
 * Alpha still points at it.
 */
package com.rennotec.client.screen;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rennotec.StartHarness;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * On the Waypoint Presets page four presets are deleted; deleting the last one left besides Block Only, which a
 * waypoint uses, is refused and the waypoint keeps it.
 */
class PresetDeleteStartTest {
    @Test
    void theLastPresetIsNotDeletedAndItsWaypointKeepsIt() throws Exception {
        StartHarness.Session session = StartHarness.run(
                "join sp Test", "tick 5", "key key.rennotec.open_menu tap", "type Alpha", "click 270 208", "tick",
                "key key.rennotec.open_settings tap", "tick", "click 40 47", "tick 10",
                "click 383 118", "tick 10", "click 383 118", "tick 10", "click 383 118", "tick 10", "click 383 118", "tick 10",
                "click 383 81", "tick 10", "click 175 180", "tick 10");
        JsonArray presets = JsonParser.parseString(Files.readString(
                session.file("rennotec/config/rennotec_label_presets.json"))).getAsJsonObject().getAsJsonArray("myPresets");
        // Exactly two presets must remain in myPresets, with Icon first in the array.
        assertEquals(2, presets.size(), presets.toString());
        JsonObject icon = presets.get(0).getAsJsonObject();
        assertEquals("Icon", icon.get("name").getAsString());
        // The world file keeps waypoints under items; the first entry is Alpha, and its label
        // object names its preset.
        JsonObject alpha = JsonParser.parseString(Files.readString(
                session.file("rennotec/Worlds/Singleplayer/Test/minecraft_overworld.json"))).getAsJsonObject()
                .getAsJsonArray("items").get(0).getAsJsonObject();
        // Comparing ids rather than names ties the waypoint to the preset that survived.
        assertEquals(icon.get("id").getAsString(), alpha.getAsJsonObject("label").get("preset").getAsString(), session.output());
    }
}
