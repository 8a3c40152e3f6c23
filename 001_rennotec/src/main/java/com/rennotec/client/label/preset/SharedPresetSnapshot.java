/*
 * Turns label presets into a portable JSON snapshot for sharing and installs snapshots received
 * from others. capture serializes a preset, drops its identity and timestamp fields, then checks
 * its shape and size. preview and forSend drop the customIcons key, validate what remains and
 * parse it into a LabelPreset to reject malformed input. install does the same, then derives a
 * receipt id from the account and delivery and reuses an earlier receipt or an identical local
 * preset before importing. install is synchronized, so two installs cannot interleave their
 * lookups and import.
 */
package com.rennotec.client.label.preset;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.rennotec.client.ModPaths;
import com.rennotec.client.label.CustomIconFiles;
import com.rennotec.client.label.compose.IconElement;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.LabelCompositions;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

public final class SharedPresetSnapshot {
    private static final Gson GSON = new Gson();
    /** The size bound for one shared preset. */
    public static final int MAX_BYTES = 64 * 1024;

    private SharedPresetSnapshot() {}

    /** Freeze a shareable preset into its portable persisted schema. */
    public static JsonObject capture(LabelPreset preset) {
        // Block-only presets are refused here, and readPreset refuses blockOnly, so they cannot be
        // shared in either direction.
        if (preset == null || LabelPresetStore.isBlockOnlyPreset(preset)) {
            throw new IllegalArgumentException("Select a label preset.");
        }
        JsonObject data = GSON.toJsonTree(preset).getAsJsonObject();
        // The local id, origin id and timestamps are not shared.
        for (String excluded : new String[] { "id", "originPresetId", "createdAtMs", "lastModifiedMs" }) {
            data.remove(excluded);
        }
        // Validation runs after the fields are removed, so they do not count toward the size
        // bound.
        validate(data);
        validateIcon(preset.composition);
        validateIcon(preset.originComposition);
        return data;
    }

    public static LabelPreset preview(JsonObject payload) {
        return readPreset(filenamesOnly(payload));
    }

    /**
     * The parsed preset is discarded; parsing only proves the stripped JSON is acceptable before
     * it is returned.
     */
    public static JsonObject forSend(JsonObject payload) {
        JsonObject preset = filenamesOnly(payload);
        readPreset(preset);
        return preset;
    }

    /**
     * Copies every top-level entry except customIcons, so nested elements are still shared with
     * payload until the deep copy below.
     */
    private static JsonObject filenamesOnly(JsonObject payload) {
        if (payload == null) throw new IllegalArgumentException("Missing preset.");
        JsonObject data = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : payload.entrySet()) {
            // Custom icon files are sender-local; only their filenames are kept.
            if (!entry.getKey().equals("customIcons")) data.add(entry.getKey(), entry.getValue());
        }
        validate(data);
        // The copy keeps later changes to the result from reaching the caller's payload.
        return data.deepCopy();
    }

    private static LabelPreset readPreset(JsonObject payload) {
        LabelPreset preset = GSON.fromJson(payload, LabelPreset.class);
        // For example, a 129-character name, a formatVersion of 2 or a missing composition all
        // throw.
        if (preset == null || preset.composition == null || preset.name == null
                || preset.name.isBlank() || preset.name.length() > 128
                || preset.blockOnly || preset.formatVersion != 1
                || preset.composition.schemaVersion != 1) {
            throw new IllegalArgumentException("Invalid shared preset.");
        }
        validateIcon(preset.composition);
        validateIcon(preset.originComposition);
        // Migration runs only after the version checks, so it only sees schema version 1.
        LabelCompositions.migrate(preset.composition);
        if (preset.originComposition != null) LabelCompositions.migrate(preset.originComposition);
        preset.id = null; // the delivery receipt supplies a receiver-local identity
        preset.originPresetId = null;
        return preset;
    }

    /**
     * Only CUSTOM icons with a non-empty filename are checked, and they must name a local image
     * file. A null composition, a null icon, other sources, and a null or empty filename all pass.
     */
    private static void validateIcon(LabelComposition composition) {
        if (composition == null || composition.icon == null) return;
        IconElement icon = composition.icon;
        if (icon.source == IconElement.Source.CUSTOM && icon.customIconFile != null
                && !icon.customIconFile.isEmpty()
                && !CustomIconFiles.isLocalImageFilename(icon.customIconFile)) {
            throw new IllegalArgumentException("Custom image must be a filename in Custom Icons.");
        }
    }

    public static synchronized LabelPreset install(JsonObject payload, String account, String delivery) throws Exception {
        JsonObject snapshot = filenamesOnly(payload);
        LabelPreset source = readPreset(snapshot);
        // A name-based UUID gives the same id for the same account and delivery, so retrying a
        // delivery finds the receipt below instead of importing a second copy.
        String receiptId = UUID.nameUUIDFromBytes(("preset-delivery:" + account + ":" + delivery)
                .getBytes(StandardCharsets.UTF_8)).toString();
        LabelPreset received = LabelPresetStore.findById(receiptId);
        if (received != null) {
            LabelPresetStore.save(); // re-save the existing receipt instead of importing it again
            return requireSaved(received);
        }
        // Reuse a local preset with the same name and identical content instead of importing a duplicate.
        for (LabelPreset local : LabelPresetStore.myPresets()) {
            if (LabelPresetStore.isBlockOnlyPreset(local) || !source.name.equals(local.name)) continue;
            try { if (capture(local).equals(snapshot)) return requireSaved(local); }
            catch (IllegalArgumentException ignored) {}
        }
        received = LabelPresetStore.importSharedPreset(receiptId, source);
        return requireSaved(received);
    }

    /**
     * Reads the presets file back from the config directory and returns the preset only if a
     * myPresets entry carries its id. Non-object entries and entries without an id are skipped,
     * and a missing file makes readString throw.
     */
    private static LabelPreset requireSaved(LabelPreset preset) throws Exception {
        JsonObject disk = com.google.gson.JsonParser
                .parseString(java.nio.file.Files.readString(ModPaths.configDir()
                        .resolve("rennotec_label_presets.json"))).getAsJsonObject();
        if (disk.has("myPresets")) {
            for (JsonElement item : disk.getAsJsonArray("myPresets")) {
                if (item.isJsonObject() && item.getAsJsonObject().has("id")
                        && preset.id.equals(item.getAsJsonObject().get("id").getAsString())) return preset;
            }
        }
        throw new java.io.IOException("Preset could not be saved. The request remains available; free disk space and retry.");
    }

    public static void validate(JsonObject payload) {
        if (payload == null) throw new IllegalArgumentException("Missing preset.");
        // The counter is held in a one-element array so every recursive call adds to the same
        // total.
        bounded(payload, 0, new int[] { 0 });
        if (payload.toString().getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            throw new IllegalArgumentException("Preset is too large (64 KiB maximum).");
        }
    }

    /**
     * Walks the tree depth-first. Depth stays at or below 16, the total node count at or below
     * 4,096, each array holds at most 64 items, numbers are finite with magnitude at most 1.0E8,
     * and strings have at most 1,024 characters.
     */
    private static void bounded(JsonElement value, int depth, int[] nodes) {
        // The pre-increment counts this node first, so the 4,097th node visited throws. The root
        // is at depth 0, so a value at depth 17 fails.
        if (depth > 16 || ++nodes[0] > 4096) throw new IllegalArgumentException("Preset is too complex.");
        if (value.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
                bounded(entry.getValue(), depth + 1, nodes);
            }
        } else if (value.isJsonArray()) {
            if (value.getAsJsonArray().size() > 64) throw new IllegalArgumentException("Preset array is too large.");
            for (JsonElement element : value.getAsJsonArray()) bounded(element, depth + 1, nodes);
        } else if (value.isJsonPrimitive()) {
            JsonPrimitive primitive = value.getAsJsonPrimitive();
            if (primitive.isNumber() && (!Double.isFinite(primitive.getAsDouble())
                    || Math.abs(primitive.getAsDouble()) > 1.0E8)) {
                throw new IllegalArgumentException("Preset contains an invalid number.");
            }
            if (primitive.isString() && primitive.getAsString().length() > 1024) {
                throw new IllegalArgumentException("Preset text is too long.");
            }
        }
    }
}
