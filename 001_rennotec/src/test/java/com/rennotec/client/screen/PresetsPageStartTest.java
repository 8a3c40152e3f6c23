/*
 * Writes a preset export file to a temporary folder, then runs a StartHarness session that edits a
 * preset, presses Share and drops the file onto the screen. Finally it reads the saved presets to
 * check the import and the result of the edit.
 */
package com.rennotec.client.screen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rennotec.StartHarness;
import com.rennotec.client.label.compose.LabelCompositions;
import com.rennotec.client.label.preset.LabelPreset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * On the Waypoint Presets page a preset is edited in the label composer and kept; Share reaches the save
 * dialog (none without a display); a dropped .wpreset is imported.
 */
class PresetsPageStartTest {
    @TempDir Path files;

    @Test
    void aPresetIsEditedSharedAndOneIsImportedByDrop() throws Exception {
        Path dropped = files.resolve("Dropped.wpreset");
        // The preset has id x and a null third argument; only its name, Dropped, is checked after
        // the import.
        Files.writeString(dropped, PresetImportExportService.buildPresetExportJson(
                new LabelPreset("x", "Dropped", null, LabelCompositions.defaultComposition())));

        // The drop step passes the file's path to the harness; the later screen steps print the
        // messages checked below.
        StartHarness.Session session = StartHarness.run(
                "join sp Test", "tick 5", "key key.rennotec.open_settings tap", "tick", "click 40 47", "tick",
                "click 365 81", "tick", "tick 8", "screen", "click 149 83", "tick", "click 360 35", "tick", "tick 8",
                "click 345 81", "tick 20", "tick", "screen", "drop " + dropped, "tick", "screen");

        // This text with its position shows the label composer was open.
        assertTrue(session.printed("[start] text: ← Back to List @ 336 34"), session.output());
        assertTrue(session.printedContaining("text: Share canceled."), session.output());
        assertTrue(session.printedContaining("text: Imported: Dropped"), session.output());
        // Presets are keyed by name, so a later entry with the same name would replace an earlier
        // one in this map.
        Map<String, JsonObject> presets = new HashMap<>();
        for (JsonElement preset : JsonParser.parseString(Files.readString(
                session.file("rennotec/config/rennotec_label_presets.json"))).getAsJsonObject().getAsJsonArray("myPresets")) {
            presets.put(preset.getAsJsonObject().get("name").getAsString(), preset.getAsJsonObject());
        }
        assertTrue(presets.containsKey("Dropped"), session.output());
        // Text is expected visible for Icon and hidden for Icon (Colored).
        assertTrue(presets.get("Icon").getAsJsonObject("composition").getAsJsonObject("text").get("visible").getAsBoolean());
        assertFalse(presets.get("Icon (Colored)").getAsJsonObject("composition").getAsJsonObject("text").get("visible").getAsBoolean());
    }
}
