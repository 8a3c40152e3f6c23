/*
 * Moves waypoint data between the per-dimension JSON save files and a portable export document
 * whose root carries a "format" tag, a "formatVersion" and a "worlds" array, each world holding a
 * "dimensions" object keyed by dimension id. Export reads each dimension file as stored and adds
 * only dimensions with at least one entry. Import first checks the root with parseImportRoot, then
 * takes one of three paths: restore every world to its own folder, replace the current world's
 * dimensions, or merge into the current world under a conflict policy. Shared helpers turn
 * dimension JSON into a version-6 "waypoints" array, map dimension-id aliases to one id, and back
 * up each file before it is overwritten. All members are static and share only the Gson instance
 * and the format constants.
 */
package com.rennotec.client.screen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rennotec.WaypointsClient;
import com.rennotec.client.ModPaths;
import com.rennotec.client.WaypointSaveCatalog;
import com.rennotec.client.WaypointStorage;
import com.rennotec.client.WaypointStorageV10Reader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/**
 * Stateless import/export/file-path logic.
 */
final class ImportExportDataService {

    /**
     * Pretty printing makes every exported document and every rewritten dimension file indented on
     * disk.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Written as the export's "format" value; on import it is matched case-insensitively, so
     * "RENNOTEC" is accepted as well.
     */
    private static final String FORMAT_ID = "rennotec";
    /**
     * Both the version stamped on exports and the highest version parseImportRoot accepts; import
     * allows 1 through this value, so right now only 1.
     */
    private static final int FORMAT_VERSION = 1;

    /** Default export filename, derived from the export scope or the current world/server name. */
    static String defaultExportFileName(ExportTarget target) {
        Minecraft mc = Minecraft.getInstance();
        String base;
        if (target != null && target.isAllWorlds()) {
            base = "All worlds";
        } else {
            base = currentWorldOrServerName(mc);
        }
        // Fallback for a missing name; the second check below catches names that sanitizing
        // empties. For example "..." loses its trailing dots, leaves "", and the file becomes
        // "rennoTec.wwaypoint", while "§bMy Server" becomes "My Server.wwaypoint".
        if (base == null || base.isBlank()) base = "rennoTec";
        base = sanitizeFileBase(base);
        if (base.isBlank()) base = "rennoTec";
        return base + ".wwaypoint";
    }

    /** Display name for the current world/server. Falls back to "World" when no name is available. */
    static String currentWorldOrServerName(Minecraft mc) {
        String name = null;
        try {
            // A multiplayer server entry's name is checked before the integrated server's level
            // name, so the server name wins when both exist.
            if (mc != null && mc.getCurrentServer() != null) {
                name = mc.getCurrentServer().name;
            } else if (mc != null && mc.getSingleplayerServer() != null && mc.getSingleplayerServer().getWorldData() != null) {
                name = mc.getSingleplayerServer().getWorldData().getLevelName();
            }
        } catch (Exception ignored) {}

        // This fallback means the method never returns null or blank.
        if (name == null || name.isBlank()) {
            name = "World";
        }

        return name;
    }

    /** UI label used in export/import scope buttons, e.g. "Current Server (name)". */
    static String currentWorldOrServerLabel(Minecraft mc) {
        String base = currentWorldOrServerName(mc);
        if (base == null || base.isBlank()) {
            return "Current World (World)";
        }

        // The check is done again here so the label says "Server" only for a multiplayer
        // connection, giving for example "Current Server (My Server)" or "Current World (New
        // World)".
        boolean server = false;
        try {
            server = mc != null && mc.getCurrentServer() != null;
        } catch (Exception ignored) {
            server = false;
        }

        return (server ? "Current Server" : "Current World") + " (" + base + ")";
    }


    /** Make a user/server name safe as a single file-name segment across Windows, macOS, and Linux. */
    static String sanitizeFileBase(String raw) {
        if (raw == null) return "";
        // Formatting codes are stripped first so that their letters do not end up in the name.
        String s = stripMinecraftFormatting(raw);
        // Windows forbids < > : " / \\ | ? * and ASCII control characters. Keep this safe globally.
        s = s.replaceAll("[\\p{Cntrl}\\\\/:*?\"<>|]", "_");
        // Runs of whitespace collapse to one space, so a tab or newline left after the
        // control-character pass still becomes a plain space.
        s = s.replaceAll("\\s+", " ").trim();
        while (s.endsWith(" ") || s.endsWith(".")) s = s.substring(0, s.length() - 1);
        // Caps the segment at 120 characters and trims again in case the cut lands after a space,
        // e.g. a 130-character name is cut to its first 120 characters.
        if (s.length() > 120) s = s.substring(0, 120).trim();
        return s;
    }

    /** Strip inline § formatting codes that can appear in server names. */
    static String stripMinecraftFormatting(String raw) {
        // Null and empty input come back unchanged, so a null passed here stays null.
        if (raw == null || raw.isEmpty()) return raw;
        StringBuilder out = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char ch = raw.charAt(i);
            // A § removes itself and the one character after it, so "§6Gold§" becomes "Gold"; a §
            // at the very end removes only itself.
            if (ch == '§') {
                if (i + 1 < raw.length()) i++;
                continue;
            }
            out.append(ch);
        }
        return out.toString();
    }

    /**
     * Returns the parsed root only if it is a JSON object tagged with FORMAT_ID, has an allowed
     * version and holds a "worlds" array; null for any failed parse or check, so callers test only
     * for null.
     */
    static JsonObject parseImportRoot(String json) {
        JsonElement rootEl;
        try {
            rootEl = GSON.fromJson(json, JsonElement.class);
        } catch (Exception ignored) {
            return null;
        }
        if (rootEl == null || !rootEl.isJsonObject()) return null;
        JsonObject root = rootEl.getAsJsonObject();
        if (!root.has("format") || !FORMAT_ID.equalsIgnoreCase(root.get("format").getAsString())) return null;
        // A root without "formatVersion" is treated as version 1; a value that cannot be read as
        // an int rejects the whole document.
        int ver = 1;
        if (root.has("formatVersion")) {
            try { ver = root.get("formatVersion").getAsInt(); } catch (Exception ignored) { return null; }
        }
        if (ver < 1 || ver > FORMAT_VERSION) return null;
        if (!root.has("worlds") || !root.get("worlds").isJsonArray()) return null;
        return root;
    }

    /**
     * Keeps only world entries that are objects with a "dimensions" object, in file order; a null
     * or malformed root gives an empty list instead of null.
     */
    static List<JsonObject> listImportWorlds(JsonObject root) {
        List<JsonObject> out = new ArrayList<>();
        if (root == null || !root.has("worlds") || !root.get("worlds").isJsonArray()) return out;
        JsonArray worlds = root.getAsJsonArray("worlds");
        for (JsonElement wEl : worlds) {
            if (!wEl.isJsonObject()) continue;
            JsonObject w = wEl.getAsJsonObject();
            if (!w.has("dimensions") || !w.get("dimensions").isJsonObject()) continue;
            out.add(w);
        }
        return out;
    }

    /**
     * Writes every world in the document back to disk. Worlds without a usable "worldId" or
     * "dimensions" are skipped. Returns false if any dimension write failed, but the loop still
     * carries on with the other dimensions and worlds.
     */
    static boolean applyImportMultipleWorldsAsStored(JsonObject root) {
        if (root == null || !root.has("worlds") || !root.get("worlds").isJsonArray()) return false;
        String currentWorldId = WaypointsClient.getCurrentWorldId();
        boolean touchedCurrent = false;
        boolean writeFailed = false;

        JsonArray worlds = root.getAsJsonArray("worlds");
        for (JsonElement wEl : worlds) {
            if (!wEl.isJsonObject()) continue;
            JsonObject w = wEl.getAsJsonObject();
            String worldId = w.has("worldId") ? w.get("worldId").getAsString() : null;
            if (worldId == null || worldId.isBlank()) continue;
            // Any character outside letters, digits, '_', '.' and '-' becomes '_', so "my world/1"
            // becomes "my_world_1" and cannot leave the worlds folder.
            worldId = worldId.replaceAll("[^a-zA-Z0-9_.-]", "_");
            // A world with a kind goes back to Worlds/<kind>/<id> and is the current one when that
            // is the active location; one without (a legacy save, an older file) as before.
            WaypointStorage.WorldLocation location = w.has("kind")
                    ? new WaypointStorage.WorldLocation(ModPaths.WorldKind.valueOf(w.get("kind").getAsString()), worldId) : null;
            // The valueOf call needs "kind" to match a WorldKind constant name exactly, since enum
            // lookup is case-sensitive.
            boolean current = location != null ? location.equals(WaypointStorage.getActiveLocation()) : worldId.equals(currentWorldId);

            if (!w.has("dimensions") || !w.get("dimensions").isJsonObject()) continue;
            JsonObject dims = w.getAsJsonObject("dimensions");
            // Each key is mapped to its canonical id for the target path, while the raw key is
            // still used to read the value, since "nether" and "minecraft:the_nether" share a file
            // but not a JSON key.
            for (String rawDimId : dimensionIds(dims)) {
                String dimId = canonicalizeDimensionId(rawDimId);
                JsonElement dimEl = dims.get(rawDimId);
                JsonObject normalized = normalizeDimensionJson(dimEl);
                // The active location would take every world; another world goes to its own folder.
                WaypointStorage.DimensionKey key = WaypointStorage.DimensionKey.fromId(dimId);
                // Three targets: a world with a kind goes to its kind folder; a current world
                // without a kind uses the storage path; any other world goes under
                // worldsDir/<worldId>, using the vanilla key's file name only when fromId maps
                // back to the same id, and otherwise the generic dimension file name.
                Path savePath = location != null ? ModPaths.worldDir(location.kind(), location.safeName()).resolve(ModPaths.dimensionFileName(dimId))
                        : current ? WaypointStorage.getPathForDimensionId(worldId, dimId)
                        : ModPaths.worldsDir().resolve(worldId).resolve(key.id.equals(dimId) ? key.fileName : ModPaths.dimensionFileName(dimId));
                try {
                    Files.createDirectories(savePath.getParent());
                    // The previous file is copied to ".bak" before being overwritten, so a bad
                    // import can be undone by hand.
                    backupIfExists(savePath);
                    Files.writeString(savePath, GSON.toJson(normalized));
                } catch (Exception e) {
                    // A failed write is only recorded; the other dimensions are still written and
                    // the result turns false.
                    writeFailed = true;
                }
            }
            // Only the current world triggers a reload. Other worlds are written to disk only.
            if (current) {
                touchedCurrent = true;
            }
        }

        // Reloading re-reads the active dimension from the files just written, and saving
        // afterwards keeps the saved state in line with what was loaded. Exceptions are swallowed
        // so the return value reflects only the file writes.
        if (touchedCurrent) {
            try {
                WaypointsClient.reloadActiveDimensionWaypoints();
                WaypointsClient.saveWaypoints();
            } catch (Exception e) {
            }
        }
        return !writeFailed;
    }

    /**
     * Replaces each dimension file of the current world that appears in the import with the
     * imported content; dimensions absent from the import are left as they are. Returns -1 if
     * there is no current world or no dimensions object, otherwise the number of waypoint entries
     * written.
     */
    static int applyImportSingleWorldOverrideCurrent(JsonObject world) {
        String currentWorldId = WaypointsClient.getCurrentWorldId();
        if (currentWorldId == null || currentWorldId.isBlank() || world == null) return -1;
        if (!world.has("dimensions") || !world.get("dimensions").isJsonObject()) return -1;

        JsonObject dims = world.getAsJsonObject("dimensions");
        int imported = 0;
        for (String rawDimId : dimensionIds(dims)) {
            String dimId = canonicalizeDimensionId(rawDimId);
            JsonElement dimEl = dims.get(rawDimId);
            JsonObject normalized = normalizeDimensionJson(dimEl);
            // normalizeDimensionJson always yields a "waypoints" array, so this count and the
            // subtraction on failure use the same size.
            if (normalized.has("waypoints") && normalized.get("waypoints").isJsonArray()) {
                imported += normalized.getAsJsonArray("waypoints").size();
            }
            // The raw dimension key is not used for the path; aliases such as "nether" land in the
            // canonical dimension's file.
            Path savePath = WaypointStorage.getPathForDimensionId(currentWorldId, dimId);
            try {
                Files.createDirectories(savePath.getParent());
                backupIfExists(savePath);
                Files.writeString(savePath, GSON.toJson(normalized));
            } catch (Exception e) {
                // Entries of a dimension whose write failed are taken back out of the count. With
                // 5 written to the overworld and 3 failing in the nether, the result is 5.
                imported -= normalized.getAsJsonArray("waypoints").size();
            }
        }
        // The reload runs even when every write failed; its exceptions are ignored and do not
        // change the count.
        try {
            WaypointsClient.reloadActiveDimensionWaypoints();
            WaypointsClient.saveWaypoints();
        } catch (Exception e) {
        }
        return imported;
    }

    /**
     * Returns true as soon as any NORMAL or CLUMP position in an imported dimension matches a
     * position already used in the same dimension of the current world. Group entries and
     * dimensions with no positions are ignored, and null or blank input gives false.
     */
    static boolean hasAnyOverlapsWithCurrentWorld(JsonObject dims, String currentWorldId) {
        if (dims == null || currentWorldId == null || currentWorldId.isBlank()) return false;
        for (String rawDimId : dimensionIds(dims)) {
            String dimId = canonicalizeDimensionId(rawDimId);
            JsonElement dimEl = dims.get(rawDimId);
            JsonObject imported = normalizeDimensionJson(dimEl);
            Set<Long> importedOcc = collectOccupiedPositions(imported);
            if (importedOcc.isEmpty()) continue;

            // The existing side is read with the same legacy fallbacks as the merge, so the check
            // and the later merge compare the same data.
            JsonObject existing = readExistingDimensionJson(currentWorldId, dimId);
            Set<Long> existingOcc = collectOccupiedPositions(existing);
            for (Long pos : importedOcc) {
                if (existingOcc.contains(pos)) return true;
            }
        }
        return false;
    }

    /**
     * Merges the imported world into the current world per dimension and returns the number of
     * imported entries written, or -1 when there is no current world or no dimensions object.
     * Conflicts are exact block-position matches between imported and existing NORMAL or CLUMP
     * entries.
     */
    static int applyImportSingleWorldAddToCurrent(JsonObject world, MergeConflictPolicy policy) {
        String currentWorldId = WaypointsClient.getCurrentWorldId();
        if (currentWorldId == null || currentWorldId.isBlank() || world == null) return -1;
        if (!world.has("dimensions") || !world.get("dimensions").isJsonObject()) return -1;

        JsonObject dims = world.getAsJsonObject("dimensions");
        int importedCount = 0;

        for (String rawDimId : dimensionIds(dims)) {
            String dimId = canonicalizeDimensionId(rawDimId);
            JsonElement dimEl = dims.get(rawDimId);
            JsonObject importedRoot = normalizeDimensionJson(dimEl);

            JsonObject existingRoot = readExistingDimensionJson(currentWorldId, dimId);
            // A missing or non-array "waypoints" is read as empty, so a new dimension simply takes
            // all imported entries.
            JsonArray existingArr = existingRoot.has("waypoints") && existingRoot.get("waypoints").isJsonArray()
                    ? existingRoot.getAsJsonArray("waypoints") : new JsonArray();
            JsonArray importedArr = importedRoot.has("waypoints") && importedRoot.get("waypoints").isJsonArray()
                    ? importedRoot.getAsJsonArray("waypoints") : new JsonArray();

            // existingOccupied is computed once before the loop, so imported entries are never
            // checked against each other, only against what was already on disk.
            Set<Long> existingOccupied = collectOccupiedPositions(existingRoot);
            Set<Long> conflictPositions = new HashSet<>();
            List<JsonObject> importedKept = new ArrayList<>();
            Map<String, String> idRemap = new HashMap<>();

            for (JsonElement el : importedArr) {
                if (!el.isJsonObject()) continue;
                JsonObject obj = el.getAsJsonObject();
                String type = obj.has("type") ? obj.get("type").getAsString() : "NORMAL";
                boolean isNormal = "NORMAL".equalsIgnoreCase(type) || type.isBlank();
                boolean isClump = "CLUMP".equalsIgnoreCase(type);
                boolean isGroup = "GROUP".equalsIgnoreCase(type);
                // Entries of any other type are dropped from the import; a missing "type" counts
                // as NORMAL.
                if (!isNormal && !isClump && !isGroup) continue;

                boolean conflicts = false;
                if (isNormal || isClump) {
                    // Every clashing position is recorded, not just the first, because
                    // OVERRIDE_CONFLICTS later removes existing entries at any of them.
                    for (long pos : occupiedPositionsForWaypointObject(obj, isClump)) {
                        if (existingOccupied.contains(pos)) {
                            conflicts = true;
                            conflictPositions.add(pos);
                        }
                    }
                }

                // KEEP_CURRENT drops the clashing imported entry. OVERRIDE_CONFLICTS keeps it and
                // removes the existing one below. Any other policy keeps both entries.
                if (conflicts && policy == MergeConflictPolicy.KEEP_CURRENT) {
                    continue;
                }

                // Every kept entry gets a fresh UUID so its id cannot collide with an existing
                // one. An entry without "id" is given a random old id that no group can refer to.
                String oldId = obj.has("id") ? obj.get("id").getAsString() : UUID.randomUUID().toString();
                String newId = UUID.randomUUID().toString();
                idRemap.put(oldId, newId);

                // Copying through a JSON tree before changing "id" leaves the parsed import
                // document untouched, so it can be applied again, for example for another
                // dimension key.
                JsonObject copy = GSON.fromJson(GSON.toJsonTree(obj), JsonObject.class);
                copy.addProperty("id", newId);
                importedKept.add(copy);
            }

            // Runs only when a conflict was found; an existing NORMAL or CLUMP entry is removed if
            // any of its positions, a clump member included, is one of the clashing positions.
            // Groups and other types are always kept.
            if (policy == MergeConflictPolicy.OVERRIDE_CONFLICTS && !conflictPositions.isEmpty()) {
                JsonArray keptExisting = new JsonArray();
                for (JsonElement el : existingArr) {
                    if (!el.isJsonObject()) continue;
                    JsonObject obj = el.getAsJsonObject();
                    String type = obj.has("type") ? obj.get("type").getAsString() : "NORMAL";
                    boolean isNormal = "NORMAL".equalsIgnoreCase(type) || type.isBlank();
                    boolean isClump = "CLUMP".equalsIgnoreCase(type);
                    if (!isNormal && !isClump) {
                        keptExisting.add(el);
                        continue;
                    }
                    boolean remove = false;
                    for (long pos : occupiedPositionsForWaypointObject(obj, isClump)) {
                        if (conflictPositions.contains(pos)) {
                            remove = true;
                            break;
                        }
                    }
                    if (!remove) {
                        keptExisting.add(el);
                    }
                }
                existingRoot.add("waypoints", keptExisting);
                existingArr = keptExisting;
            }

            // Imported group members are rewritten to the new ids. Members pointing to entries
            // that were skipped, never imported, or already on disk have no mapping and are
            // dropped.
            Set<String> importedNewIds = new HashSet<>(idRemap.values());
            for (JsonObject obj : importedKept) {
                String type = obj.has("type") ? obj.get("type").getAsString() : "NORMAL";
                if (!"GROUP".equalsIgnoreCase(type)) continue;
                if (!obj.has("groupMembers") || !obj.get("groupMembers").isJsonArray()) continue;
                JsonArray members = obj.getAsJsonArray("groupMembers");
                JsonArray outMembers = new JsonArray();
                for (JsonElement m : members) {
                    if (!m.isJsonPrimitive()) continue;
                    String old = m.getAsString();
                    String mapped = idRemap.get(old);
                    if (mapped != null && importedNewIds.contains(mapped)) {
                        outMembers.add(mapped);
                    }
                }
                obj.add("groupMembers", outMembers);
            }

            // Existing entries come first and imported entries are appended after them, so an
            // existing entry keeps its place in the list.
            JsonArray merged = new JsonArray();
            for (JsonElement el : existingArr) merged.add(el);
            for (JsonObject obj : importedKept) merged.add(obj);
            existingRoot.add("waypoints", merged);

            importedCount += importedKept.size();
            // After the merge, existing groups lose member ids that override removed, so no group
            // refers to a missing entry.
            cleanupGroupMembers(existingRoot);

            Path out = WaypointStorage.getPathForDimensionId(currentWorldId, dimId);
            try {
                Files.createDirectories(out.getParent());
                backupIfExists(out);
                Files.writeString(out, GSON.toJson(existingRoot));
            } catch (Exception e) {
                // A failed write takes this dimension's entries back out of the count, as in the
                // replace path.
                importedCount -= importedKept.size();
            }
        }

        try {
            WaypointsClient.reloadActiveDimensionWaypoints();
            WaypointsClient.saveWaypoints();
        } catch (Exception e) {
        }
        return importedCount;
    }

    /**
     * Removes from every GROUP entry's "groupMembers" any id that no entry in the same dimension
     * has. Non-string members are dropped as well, and the array is changed in place.
     */
    static void cleanupGroupMembers(JsonObject dimensionRoot) {
        if (dimensionRoot == null || !dimensionRoot.has("waypoints") || !dimensionRoot.get("waypoints").isJsonArray()) return;
        JsonArray arr = dimensionRoot.getAsJsonArray("waypoints");
        Set<String> ids = new HashSet<>();
        for (JsonElement el : arr) {
            if (!el.isJsonObject()) continue;
            JsonObject obj = el.getAsJsonObject();
            if (obj.has("id")) ids.add(obj.get("id").getAsString());
        }

        // The id set is built fully beforehand, so a group can keep members that appear after it
        // in the array.
        for (JsonElement el : arr) {
            if (!el.isJsonObject()) continue;
            JsonObject obj = el.getAsJsonObject();
            String type = obj.has("type") ? obj.get("type").getAsString() : "NORMAL";
            if (!"GROUP".equalsIgnoreCase(type)) continue;
            if (!obj.has("groupMembers") || !obj.get("groupMembers").isJsonArray()) continue;
            JsonArray members = obj.getAsJsonArray("groupMembers");
            JsonArray out = new JsonArray();
            for (JsonElement m : members) {
                if (!m.isJsonPrimitive()) continue;
                String id = m.getAsString();
                if (ids.contains(id)) out.add(id);
            }
            obj.add("groupMembers", out);
        }
    }

    /**
     * A null dimension is read as the overworld.
     */
    static JsonObject readExistingDimensionJson(String worldId, WaypointStorage.DimensionKey dimension) {
        return readExistingDimensionJson(worldId, dimension != null ? dimension.id : WaypointStorage.DimensionKey.OVERWORLD.id);
    }

    /**
     * Returns the current content of one dimension as normalized JSON, or an empty version-6
     * object when there is no world id, no file or an unreadable file; callers therefore never get
     * null.
     */
    static JsonObject readExistingDimensionJson(String worldId, String dimensionId) {
        JsonObject empty = new JsonObject();
        empty.addProperty("version", 6);
        empty.add("waypoints", new JsonArray());
        if (worldId == null || worldId.isBlank()) return empty;

        // A null or blank dimension id falls back to the overworld's id.
        String dimId = dimensionId == null || dimensionId.isBlank() ? WaypointStorage.DimensionKey.OVERWORLD.id : dimensionId;
        WaypointStorage.DimensionKey vanilla = WaypointStorage.DimensionKey.fromId(dimId);
        Path savePath = WaypointStorage.getPathForDimensionId(worldId, dimId);
        Path legacyWorldDirPath = ModPaths.baseDir().resolve(worldId).resolve(vanilla.fileName);
        Path legacyOverworldPath = ModPaths.baseDir().resolve(worldId + ".json");
        Path chosen = null;
        if (Files.exists(savePath)) chosen = savePath;
        else if (Files.exists(legacyWorldDirPath)) chosen = legacyWorldDirPath;
        else if (vanilla == WaypointStorage.DimensionKey.OVERWORLD && Files.exists(legacyOverworldPath)) chosen = legacyOverworldPath;
        // With no file found the empty object is returned; a parse failure below gives the same
        // result.
        if (chosen == null) return empty;

        try {
            String raw = Files.readString(chosen);
            JsonElement el = GSON.fromJson(raw, JsonElement.class);
            return normalizeDimensionJson(el);
        } catch (Exception ignored) {
            return empty;
        }
    }

    /**
     * Copies the file to "<name>.bak" next to it, replacing an older backup, so only one earlier
     * version is kept. Errors are ignored so the write that follows still happens.
     */
    static void backupIfExists(Path path) {
        try {
            if (path == null || !Files.exists(path)) return;
            Path bak = path.resolveSibling(path.getFileName().toString() + ".bak");
            Files.copy(path, bak, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        } catch (Exception ignored) {
        }
    }

    /**
     * Turns any stored dimension shape into an object whose "waypoints" key holds an array: a bare
     * array is wrapped, an object that already has "waypoints" is returned as it is, a v10 "items"
     * object is converted entry by entry, and anything else gives an empty list.
     */
    static JsonObject normalizeDimensionJson(JsonElement dimEl) {
        JsonObject out = new JsonObject();
        out.addProperty("version", 6);
        if (dimEl == null) {
            out.add("waypoints", new JsonArray());
            return out;
        }
        // The wrapper holds the same array instance as the input, so later changes to one show in
        // the other.
        if (dimEl.isJsonArray()) {
            out.add("waypoints", dimEl.getAsJsonArray());
            return out;
        }
        if (!dimEl.isJsonObject()) {
            out.add("waypoints", new JsonArray());
            return out;
        }
        JsonObject obj = dimEl.getAsJsonObject();
        // The input object itself is returned with its own "version" field as it was; no
        // "version": 6 is added in this case.
        if (obj.has("waypoints") && obj.get("waypoints").isJsonArray()) {
            return obj;
        }
        // Items are expanded by the v10 reader before conversion; items that are not objects or
        // that convert to null are left out.
        if (obj.has("items") && obj.get("items").isJsonArray()) {
            JsonArray waypoints = new JsonArray();
            for (JsonElement itemEl : WaypointStorageV10Reader.expandedItems(obj)) {
                if (!itemEl.isJsonObject()) continue;
                JsonObject converted = v10ItemToLegacyJson(itemEl.getAsJsonObject());
                if (converted != null) waypoints.add(converted);
            }
            out.add("waypoints", waypoints);
            return out;
        }
        out.add("waypoints", new JsonArray());
        return out;
    }

    static JsonObject v10ItemToLegacyJson(JsonObject item) {
        return WaypointStorageV10Reader.toLegacyItem(item);
    }

    /**
     * Returns the int at idx, or fallback for a null array, an index outside 0..size-1, or an
     * element that cannot be read as an int.
     */
    static int intAt(JsonArray array, int idx, int fallback) {
        try {
            return array != null && idx >= 0 && idx < array.size() ? array.get(idx).getAsInt() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Collects the packed positions of every NORMAL or CLUMP entry in a dimension, clump members
     * included, into one set; groups take up no position.
     */
    static Set<Long> collectOccupiedPositions(JsonObject dimensionRoot) {
        Set<Long> out = new HashSet<>();
        if (dimensionRoot == null) return out;
        if (dimensionRoot.has("waypoints") && dimensionRoot.get("waypoints").isJsonArray()) {
            JsonArray arr = dimensionRoot.getAsJsonArray("waypoints");
            for (JsonElement el : arr) {
                if (!el.isJsonObject()) continue;
                JsonObject obj = el.getAsJsonObject();
                String type = obj.has("type") ? obj.get("type").getAsString() : "NORMAL";
                boolean isNormal = "NORMAL".equalsIgnoreCase(type) || type.isBlank();
                boolean isClump = "CLUMP".equalsIgnoreCase(type);
                if (!isNormal && !isClump) continue;
                for (long pos : occupiedPositionsForWaypointObject(obj, isClump)) {
                    out.add(pos);
                }
            }
            return out;
        }
        return out;
    }

    /**
     * Returns the positions one waypoint takes up: its own block, plus each member block when it
     * is a clump.
     */
    static Set<Long> occupiedPositionsForWaypointObject(JsonObject obj, boolean isClump) {
        Set<Long> out = new HashSet<>();
        if (obj == null) return out;
        // A missing coordinate is read as 0, so an entry without x, y and z takes up the origin
        // block.
        int x = obj.has("x") ? obj.get("x").getAsInt() : 0;
        int y = obj.has("y") ? obj.get("y").getAsInt() : 0;
        int z = obj.has("z") ? obj.get("z").getAsInt() : 0;
        // BlockPos.asLong packs the three coordinates into one long, so positions can be compared
        // as set elements.
        out.add(BlockPos.asLong(x, y, z));
        // A clump at (10, 64, -5) with two members at other blocks gives three positions; members
        // sharing a block collapse in the set.
        if (isClump && obj.has("members") && obj.get("members").isJsonArray()) {
            for (JsonElement mEl : obj.getAsJsonArray("members")) {
                if (!mEl.isJsonObject()) continue;
                JsonObject m = mEl.getAsJsonObject();
                int mx = m.has("x") ? m.get("x").getAsInt() : 0;
                int my = m.has("y") ? m.get("y").getAsInt() : 0;
                int mz = m.has("z") ? m.get("z").getAsInt() : 0;
                out.add(BlockPos.asLong(mx, my, mz));
            }
        }
        return out;
    }

    /**
     * Builds the export document for the current world or for all saved worlds and returns it as
     * pretty JSON, or null when there is no current world or anything throws.
     */
    static String buildExportJson(ExportTarget target) {
        try {
            JsonObject root = new JsonObject();
            root.addProperty("format", FORMAT_ID);
            root.addProperty("formatVersion", FORMAT_VERSION);
            // Timestamp in epoch milliseconds; import does not read it.
            root.addProperty("exportedAt", System.currentTimeMillis());
            // A null target is exported as the current world.
            root.addProperty("scope", target != null && target.isAllWorlds() ? TargetMode.ALL_WORLDS.name() : TargetMode.CURRENT_WORLD.name());

            JsonArray worlds = new JsonArray();
            if (target != null && target.isAllWorlds()) {
                for (WaypointSaveCatalog.Save save : WaypointSaveCatalog.list()) {
                    worlds.add(WaypointSaveCatalog.export(save));
                }
            } else {
                String worldId = WaypointsClient.getCurrentWorldId();
                // Without a current world nothing is exported; null tells the caller there is
                // nothing to write.
                if (worldId == null || worldId.isBlank()) return null;
                JsonObject w = exportWorld(worldId);
                if (w != null) worlds.add(w);
            }
            root.add("worlds", worlds);
            return GSON.toJson(root);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The active storage location is resolved only when worldId is the current world; other ids
     * are exported from their default or legacy paths.
     */
    static JsonObject exportWorld(String worldId) {
        WaypointStorage.WorldLocation location = null;
        if (worldId != null && worldId.equals(WaypointsClient.getCurrentWorldId())) {
            location = WaypointStorage.getActiveLocation();
        }
        return exportWorld(location, worldId);
    }

    /**
     * Creates one world entry with "worldId" and a "dimensions" object. Dimension content is
     * copied as stored on disk, not normalized, so v10 "items" files keep their shape.
     */
    static JsonObject exportWorld(WaypointStorage.WorldLocation location, String worldId) {
        if (worldId == null || worldId.isBlank()) return null;
        JsonObject w = new JsonObject();
        w.addProperty("worldId", worldId);
        JsonObject dims = new JsonObject();

        for (String dimId : exportDimensionIds(location, worldId)) {
            JsonObject existing = readRawDimensionJson(location, worldId, dimId);
            try {
                // Empty dimensions are left out, and an error in one dimension skips only that
                // dimension.
                if (existing != null && dimensionItemCount(existing) > 0) {
                    dims.add(dimId, existing);
                }
            } catch (Exception ignored) {
            }
        }

        w.add("dimensions", dims);
        return w;
    }

    /**
     * Resolves the active location the same way as exportWorld(String) before listing the
     * dimensions.
     */
    static List<String> exportDimensionIds(String worldId) {
        WaypointStorage.WorldLocation location = null;
        if (worldId != null && worldId.equals(WaypointsClient.getCurrentWorldId())) {
            location = WaypointStorage.getActiveLocation();
        }
        return exportDimensionIds(location, worldId);
    }

    /**
     * Gathers the candidate dimension ids of a world, deduplicated and kept in first-seen order.
     */
    static List<String> exportDimensionIds(WaypointStorage.WorldLocation location, String worldId) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        // Dimensions the client knows for the current world are listed first, even if they have no
        // file yet.
        if (worldId != null && worldId.equals(WaypointsClient.getCurrentWorldId())) {
            for (String id : WaypointsClient.getKnownDimensionIds()) {
                out.add(canonicalizeDimensionId(id));
            }
        }

        // With a location, the kind folder's JSON files are scanned; without one, only the vanilla
        // keys that report stored data are checked.
        if (location != null) {
            Path dir = ModPaths.worldDir(location.kind(), location.safeName());
            if (Files.isDirectory(dir)) {
                try (Stream<Path> stream = Files.list(dir)) {
                    stream.forEach(path -> {
                        String id = dimensionIdFromFileName(path);
                        if (id != null) out.add(canonicalizeDimensionId(id));
                    });
                } catch (Exception ignored) {
                }
            }
        }
        if (location == null) {
            for (WaypointStorage.DimensionKey key : WaypointStorage.DimensionKey.values()) {
                if (WaypointStorage.hasData(worldId, key)) {
                    out.add(key.id);
                }
            }
        }

        // The legacy worlds/<worldId> folder is always scanned, so files left from an older layout
        // are still exported.
        Path legacyDir = ModPaths.worldsDir().resolve(worldId);
        if (Files.isDirectory(legacyDir)) {
            try (Stream<Path> stream = Files.list(legacyDir)) {
                stream.forEach(path -> {
                    String id = dimensionIdFromFileName(path);
                    if (id != null) out.add(canonicalizeDimensionId(id));
                });
            } catch (Exception ignored) {
            }
        }
        // Copied into a list so callers get a fixed order they can change.
        return new ArrayList<>(out);
    }

    /**
     * Returns the keys of the dimensions object in the object's order, skipping blank keys.
     */
    static List<String> dimensionIds(JsonObject dims) {
        List<String> out = new ArrayList<>();
        if (dims == null) return out;
        for (String key : dims.keySet()) {
            if (key != null && !key.isBlank()) out.add(key);
        }
        return out;
    }

    /**
     * Lower-cases and trims the id and maps nether, end and overworld aliases to their vanilla
     * ids; e.g. " Minecraft:Nether" and "mod:game_end" become "minecraft:the_nether" and
     * "minecraft:the_end". Null or blank gives the overworld, and other ids come back lower-cased.
     */
    static String canonicalizeDimensionId(String raw) {
        if (raw == null || raw.isBlank()) return "minecraft:overworld";
        String id = raw.trim().toLowerCase(Locale.ROOT);
        if ("minecraft:the_nether".equals(id) || "minecraft:nether".equals(id)
                || "minecraft:game_nether".equals(id) || id.endsWith(":game_nether")) {
            return "minecraft:the_nether";
        }
        if ("minecraft:the_end".equals(id) || "minecraft:end".equals(id)
                || "minecraft:game_end".equals(id) || id.endsWith(":game_end")) {
            return "minecraft:the_end";
        }
        if ("minecraft:overworld".equals(id) || "minecraft:game_world".equals(id)
                || id.endsWith(":game_world")) {
            return "minecraft:overworld";
        }
        return id;
    }

    static String dimensionIdFromFileName(Path path) {
        if (path == null || !Files.isRegularFile(path)) return null;
        String name = path.getFileName().toString();
        // Only regular ".json" files count; backups end in ".json.bak" and are skipped.
        if (!name.endsWith(".json") || name.endsWith(".tmp") || name.endsWith(".bak")) return null;
        String stem = name.substring(0, name.length() - ".json".length());
        // Both the namespaced and the short vanilla file names map straight to their ids.
        if ("minecraft_overworld".equals(stem) || "overworld".equals(stem)) return "minecraft:overworld";
        if ("minecraft_the_nether".equals(stem) || "nether".equals(stem)) return "minecraft:the_nether";
        if ("minecraft_the_end".equals(stem) || "end".equals(stem)) return "minecraft:the_end";
        // Only the first underscore becomes the colon, so "mymod_sky_realm.json" gives
        // "mymod:sky_realm", and a stem without an underscore such as "foo" is passed through as
        // "foo".
        int split = stem.indexOf('_');
        return canonicalizeDimensionId(split > 0 ? stem.substring(0, split) + ":" + stem.substring(split + 1) : stem);
    }

    /**
     * Counts entries in either stored shape: "items" plus any "v11Clumps" for the newer format, or
     * the "waypoints" array size; 0 for null or any other shape.
     */
    static int dimensionItemCount(JsonObject root) {
        if (root == null) return 0;
        if (root.has("items") && root.get("items").isJsonArray()) {
            return root.getAsJsonArray("items").size() + (root.has("v11Clumps") ? root.getAsJsonArray("v11Clumps").size() : 0);
        }
        if (root.has("waypoints") && root.get("waypoints").isJsonArray()) {
            return root.getAsJsonArray("waypoints").size();
        }
        return 0;
    }

    /**
     * Resolves the active location only for the current world, as the export helpers do.
     */
    static JsonObject readRawDimensionJson(String worldId, String dimId) {
        WaypointStorage.WorldLocation location = null;
        if (worldId != null && worldId.equals(WaypointsClient.getCurrentWorldId())) {
            location = WaypointStorage.getActiveLocation();
        }
        return readRawDimensionJson(location, worldId, dimId);
    }

    /**
     * Reads one dimension as stored; an object is returned without conversion, while any other
     * JSON value is normalized.
     */
    static JsonObject readRawDimensionJson(WaypointStorage.WorldLocation location, String worldId, String dimId) {
        Path path = location != null
                ? ModPaths.worldDir(location.kind(), location.safeName()).resolve(ModPaths.dimensionFileName(dimId))
                : WaypointStorage.getPathForDimensionId(worldId, dimId);
        // When the main file is missing or unreadable, a location read falls back to the legacy
        // paths only, and a read without a location uses the full lookup of
        // readExistingDimensionJson.
        if (!Files.exists(path)) {
            return location != null ? readLegacyOnlyDimensionJson(worldId, dimId) : readExistingDimensionJson(worldId, dimId);
        }
        try {
            JsonElement el = GSON.fromJson(Files.readString(path), JsonElement.class);
            return el != null && el.isJsonObject() ? el.getAsJsonObject() : normalizeDimensionJson(el);
        } catch (Exception ignored) {
            return location != null ? readLegacyOnlyDimensionJson(worldId, dimId) : readExistingDimensionJson(worldId, dimId);
        }
    }

    static JsonObject readLegacyOnlyDimensionJson(String worldId, String dimensionId) {
        JsonObject empty = new JsonObject();
        empty.addProperty("version", 6);
        empty.add("waypoints", new JsonArray());
        if (worldId == null || worldId.isBlank()) return empty;

        String dimId = dimensionId == null || dimensionId.isBlank() ? WaypointStorage.DimensionKey.OVERWORLD.id : dimensionId;
        WaypointStorage.DimensionKey vanilla = WaypointStorage.DimensionKey.fromId(dimId);
        Path legacyWorldsPath = ModPaths.worldsDir().resolve(worldId).resolve(vanilla.fileName);
        Path legacyWorldDirPath = ModPaths.baseDir().resolve(worldId).resolve(vanilla.fileName);
        Path legacyOverworldPath = ModPaths.baseDir().resolve(worldId + ".json");
        Path chosen = null;
        if (Files.exists(legacyWorldsPath)) chosen = legacyWorldsPath;
        else if (Files.exists(legacyWorldDirPath)) chosen = legacyWorldDirPath;
        else if (vanilla == WaypointStorage.DimensionKey.OVERWORLD && Files.exists(legacyOverworldPath))
            chosen = legacyOverworldPath;
        if (chosen == null) return empty;
        try {
            JsonElement el = GSON.fromJson(Files.readString(chosen), JsonElement.class);
            return normalizeDimensionJson(el);
        } catch (Exception ignored) {
            return empty;
        }
    }

}
