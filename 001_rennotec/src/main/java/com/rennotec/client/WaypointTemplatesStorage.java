/*
 * Reads and writes the template list as one JSON object that holds a formatVersion number and a
 * templates array, stored in the mod's config directory. load first copies files over from the
 * legacy config directory when only the legacy file exists. It then parses the current file and
 * falls back to its ".bak" sibling if that parse throws. save serialises the given list and hands
 * it to AtomicJsonFile.write.
 */
package com.rennotec.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Disk IO for waypoint templates (JSON config file with a ".bak" fallback).
 */
public final class WaypointTemplatesStorage {

    private static final int FORMAT_VERSION = 1;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private WaypointTemplatesStorage() {}

    private static Path getPath() {
        return ModPaths.configDir().resolve("rennotec_templates.json");
    }

    private static Path getLegacyPath() {
        return ModPaths.legacyConfigDir().resolve("rennotec_templates.json");
    }

    /**
     * Runs only when the current file is absent and the legacy file exists, so it never overwrites
     * current files. Copy failures are ignored, and in that case load then finds no file and
     * returns an empty list.
     */
    private static void migrateLegacyIfNeeded() {
        Path legacy = getLegacyPath();
        Path current = getPath();
        if (Files.exists(current) || !Files.exists(legacy)) {
            return;
        }
        try { Files.createDirectories(current.getParent()); } catch (IOException ignored) {}
        try { Files.copy(legacy, current, StandardCopyOption.COPY_ATTRIBUTES); } catch (IOException ignored) {}
        Path legacyBak = legacy.resolveSibling(legacy.getFileName().toString() + ".bak");
        Path currentBak = current.resolveSibling(current.getFileName().toString() + ".bak");
        if (Files.exists(legacyBak) && !Files.exists(currentBak)) {
            try { Files.copy(legacyBak, currentBak, StandardCopyOption.COPY_ATTRIBUTES); } catch (IOException ignored) {}
        }
    }

    public static List<WaypointTemplates.Template> load() {
        migrateLegacyIfNeeded();
        Path path = getPath();
        if (!Files.exists(path)) return List.of();
        try {
            return loadFromPath(path);
        } catch (Exception e) {
            // Try backup
            Path bak = path.resolveSibling(path.getFileName().toString() + ".bak");
            if (Files.exists(bak)) {
                try {
                    return loadFromPath(bak);
                } catch (Exception ignored) {
                    // fall through
                }
            }
            return List.of();
        }
    }

    private static List<WaypointTemplates.Template> loadFromPath(Path path) throws IOException {
        try (BufferedReader reader = Files.newBufferedReader(path)) {
            JsonElement root = GSON.fromJson(reader, JsonElement.class);
            if (root == null || !root.isJsonObject()) return List.of();
            JsonObject obj = root.getAsJsonObject();
            // A file without formatVersion is read as version 1. Any other version yields an empty
            // list rather than an error.
            int ver = obj.has("formatVersion") ? obj.get("formatVersion").getAsInt() : 1;
            if (ver != FORMAT_VERSION) return List.of();
            if (!obj.has("templates")) return List.of();
            WaypointTemplates.Template[] arr = GSON.fromJson(obj.get("templates"), WaypointTemplates.Template[].class);
            List<WaypointTemplates.Template> out = new ArrayList<>();
            if (arr != null) {
                for (WaypointTemplates.Template t : arr) {
                    // Entries that normalizeLoadedTemplate rejects, such as a null entry or one
                    // with a blank name, are dropped here. The entries it accepts are repaired in
                    // place.
                    if (WaypointTemplates.normalizeLoadedTemplate(t)) out.add(t);
                }
            }
            return out;
        }
    }

    public static void save(List<WaypointTemplates.Template> templates) {
        JsonObject root = new JsonObject();
        root.addProperty("formatVersion", FORMAT_VERSION);
        // A null list is written as an empty templates array.
        root.add("templates", GSON.toJsonTree(templates != null ? templates : List.of()));
        AtomicJsonFile.write(getPath(), GSON, root);
    }
}
