/*
 * Converts the label presets file between JSON and `LabelPreset` objects. `read` takes an already
 * parsed root object and appends each usable entry of its `myPresets` array to the caller's list;
 * it does not clear entries already in that list. `write` builds a root with `formatVersion` and
 * `myPresets` and passes it to `AtomicJsonFile.write`.
 */
package com.rennotec.client.label.preset;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rennotec.client.AtomicJsonFile;

import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;

final class LabelPresetJsonCodec {
    private LabelPresetJsonCodec() {}

    static void read(JsonObject object, Gson gson, List<LabelPreset> presets,
            int currentFormatVersion, Logger logger) {
        // A missing `formatVersion` counts as the current version, so older files without the
        // field load with no warning. A newer version only logs a warning, and loading continues.
        int version = object.has("formatVersion")
                ? object.get("formatVersion").getAsInt()
                : currentFormatVersion;
        if (version > currentFormatVersion) {
            logger.warn("Label presets file is from a newer format version ({}); attempting best-effort load.",
                    Integer.valueOf(version));
        }
        if (!object.has("myPresets") || !object.get("myPresets").isJsonArray()) {
            return;
        }
        JsonArray array = object.getAsJsonArray("myPresets");
        for (JsonElement element : array) {
            if (!element.isJsonObject()) {
                continue;
            }
            try {
                LabelPreset preset = gson.fromJson(element, LabelPreset.class);
                // Entries that Gson cannot map are caught and skipped, and so are entries without
                // a non-blank id. One bad entry therefore never aborts the rest of the array.
                if (preset != null && preset.id != null && !preset.id.isBlank()) {
                    presets.add(preset);
                }
            } catch (Exception ignored) {
                // skip malformed entry
            }
        }
    }

    static void write(Path path, Gson gson, List<LabelPreset> presets,
            int formatVersion, Logger logger) {
        JsonObject root = new JsonObject();
        root.addProperty("formatVersion", Integer.valueOf(formatVersion));
        root.add("myPresets", gson.toJsonTree(presets));
        AtomicJsonFile.write(path, gson, root, logger, "label presets");
    }
}
