/*
 * Reads and writes per-dimension waypoint JSON files for a world, and returns the waypoints
 * together with clump, group and folder membership, folded ids and a menu navigation stack.
 * Loading walks a list of candidate paths; for each path it tries the file itself, a sibling .bak,
 * the newest matching backup from WaypointBackupStore and a .pre-v11.bak sibling. tryLoad accepts
 * three root shapes: a bare array, a format-10+ object that it hands to WaypointStorageV10Reader,
 * or an object with a waypoints array that readWaypointInto turns into Waypoint objects while
 * normalising label, display and preset fields. Saving builds a JSON tree with
 * WaypointStorageSerializer and then either writes it at once or queues it in WaypointSaveQueue;
 * the synchronous loads and saves call WaypointSaveQueue.flush before they touch a file. The
 * active WorldLocation and a test override for colored label migration live in volatile static
 * fields.
 */
package com.rennotec.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rennotec.WaypointsClient;
import com.rennotec.client.label.compose.IconElement;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.LabelCompositions;
import com.rennotec.client.label.preset.BuiltInPresets;
import com.rennotec.client.label.preset.LabelGlobals;
import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.client.label.preset.LabelPresetStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;

public class WaypointStorage {
    /**
     * One shared Gson instance parses whole files into JsonElement trees and binds the
     * labelComposition, labelGlobals and blockModelShape objects.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Every result this class builds itself, the empty one included, holds fresh ArrayList,
     * HashMap and HashSet instances, so the caller may edit those collections.
     */
    public record LoadResult(List<Waypoint> waypoints, Map<String, ClumpData> clumpsById,
                             Map<String, GroupData> groupsById, Map<String, FolderData> foldersById,
                             Set<String> foldedGroupIds, Set<String> foldedFolderIds,
                             List<WaypointMenuNavigation.Entry> waypointMenuNavStack) {
    }

    /**
     * Pairs a target file with an already built JSON tree, so an asynchronous save queues only the
     * file output and does not rebuild anything later.
     */
    record PreparedSave(Path path, JsonObject root) {
    }

    /**
     * Representa una dimensión del juego y que tiene un
     * archivo independiente para su respectiva persistencia.
     */
    public enum DimensionKey {
        /**
         * The id is compared against the trimmed, lower-cased input in fromId; fileName names the
         * per-dimension JSON file.
         */
        OVERWORLD("minecraft:overworld", "overworld.json"),
        NETHER("minecraft:the_nether", "nether.json"),
        END("minecraft:the_end", "end.json");

        public final String id;
        public final String fileName;

        DimensionKey(String id, String fileName) {
            this.id = id;
            this.fileName = fileName;
        }

        /**
         * Falls back to OVERWORLD for null input and for any id it does not recognise, so every
         * mod dimension maps to OVERWORLD here. Example: " Minecraft:The_Nether " becomes
         * "minecraft:the_nether" and matches NETHER in the loop; "foo:game_end" matches the END
         * alias; "mymod:caves" reaches the final return.
         */
        public static DimensionKey fromId(String raw) {
            if (raw == null) return OVERWORLD;
            String id = raw.trim().toLowerCase(Locale.ROOT);
            // Alias: los ids "game_*" y las formas cortas se asignan a las dimensiones vanilla.
            if ("minecraft:game_world".equals(id) || id.endsWith(":game_world")) return OVERWORLD;
            if ("minecraft:game_nether".equals(id) || id.endsWith(":game_nether")
                    || "minecraft:nether".equals(id)) return NETHER;
            if ("minecraft:game_end".equals(id) || id.endsWith(":game_end")
                    || "minecraft:end".equals(id)) return END;
            for (DimensionKey k : values()) {
                if (k.id.equals(id)) return k;
            }
            return OVERWORLD;
        }
    }

    /**
     * These path helpers only forward to WaypointStoragePaths, so callers of this class need no
     * second entry point for file locations.
     */
    public static Path getPath(String worldFolderId, DimensionKey dimension) {
        return WaypointStoragePaths.getPath(worldFolderId, dimension);
    }

    public static Path getPathForDimensionId(String worldId, String dimensionId) {
        return WaypointStoragePaths.getPathForDimensionId(worldId, dimensionId);
    }

    public static List<String> listDimensionIdsForActiveLocation() {
        return WaypointStoragePaths.listDimensionIdsForActiveLocation();
    }

    public static boolean hasData(String worldFolderId, DimensionKey dimension) {
        return WaypointStoragePaths.hasData(worldFolderId, dimension);
    }

    public static boolean hasAnyData(String worldFolderId) {
        return WaypointStoragePaths.hasAnyData(worldFolderId);
    }

    public static void migrateWorldIdIfNeeded(String oldWorldId, String newWorldId) {
        WaypointStoragePaths.migrateWorldIdIfNeeded(oldWorldId, newWorldId);
    }

    public static LoadResult load(String worldFolderId, DimensionKey dimension) {
        // Flushing before the migrations and reads makes any queued asynchronous save run first,
        // so the reads below see the newest written state.
        WaypointSaveQueue.flush();
        // Both folder migrations run before the candidate paths are built, so data they move may
        // already sit at the current path that is tried first.
        WaypointStoragePaths.migrateLegacyWorldFolderIfNeeded(worldFolderId);
        WaypointStoragePaths.migrateLegacyToOverworldIfNeeded(worldFolderId);
        // A null dimension is treated as OVERWORLD, which also adds the single legacy file as the
        // last candidate.
        DimensionKey dim = dimension != null ? dimension : DimensionKey.OVERWORLD;

        // Probar primero la ruta actual, luego las rutas legacy por mundo y, en overworld,
        // finalmente el archivo legacy único.
        List<Path> candidates = new ArrayList<>(List.of(
                getPath(worldFolderId, dim),
                WaypointStoragePaths.getLegacyWorldsPath(worldFolderId, dim),
                WaypointStoragePaths.getLegacyWorldDirPath(worldFolderId, dim)
        ));
        // Only the overworld has the extra legacy single-file candidate; NETHER and END stop after
        // the three per-world paths.
        if (dim == DimensionKey.OVERWORLD) {
            candidates.add(WaypointStoragePaths.getLegacyPath(worldFolderId));
        }

        // The first candidate that parses, directly or through one of its backups, wins. If a
        // candidate file exists but neither it nor any backup parses, the method returns an empty
        // result and does not try later candidates; only a missing file moves the search on.
        // Example: overworld.json is absent and the legacy worlds path is readable, so the legacy
        // data is returned.
        for (Path p : candidates) {
            LoadResult loaded = tryLoadWithBackups(p);
            if (loaded != null) return loaded;
            if (Files.exists(p)) return emptyLoadResult();
        }
        return emptyLoadResult();
    }

    /** Carga por id de dimensión crudo. */
    public static LoadResult loadByDimensionId(String worldFolderId, String dimensionId) {
        // A vanilla id goes through load and so gets the legacy candidates and migrations; any
        // other raw id reads only its own path. Example: "mymod:caves" maps to OVERWORLD but
        // differs from "minecraft:overworld", so it takes the raw branch. A null or blank id
        // becomes the overworld id and calls load(OVERWORLD). An alias such as "minecraft:nether"
        // maps to NETHER, but the string differs from "minecraft:the_nether", so it also takes the
        // raw branch.
        DimensionKey vanilla = DimensionKey.fromId(dimensionId);
        String raw = dimensionId != null && !dimensionId.isBlank()
                ? dimensionId.trim().toLowerCase(Locale.ROOT)
                : DimensionKey.OVERWORLD.id;
        if (vanilla.id.equals(raw)) {
            return load(worldFolderId, vanilla);
        }
        // This branch skips load, so it flushes the queue itself before reading.
        WaypointSaveQueue.flush();
        Path p = getPathForDimensionId(worldFolderId, raw);
        LoadResult loaded = tryLoadWithBackups(p);
        return loaded != null ? loaded : emptyLoadResult();
    }

    static LoadResult tryLoadWithBackups(Path first) {
        // Each step returns the first result that is not null. Because tryLoad returns null on any
        // error, a corrupt primary file falls through to the backups in the order shown.
        LoadResult primary = tryLoad(first);
        if (primary != null) {
            return primary;
        }

        // Example: overworld.json is backed up as overworld.json.bak in the same directory.
        Path local = first.resolveSibling(first.getFileName().toString() + ".bak");
        if (Files.exists(local)) {
            LoadResult localBackup = tryLoad(local);
            if (localBackup != null) return localBackup;
        }

        // Only after both sibling files fail does it search the shared backup directory, newest
        // first.
        LoadResult global = tryLoadLatestBackup(first);
        if (global != null) return global;

        // This is the last attempt. When this file is missing, tryLoad fails to open it and
        // returns null, so the caller sees null.
        return tryLoad(first.resolveSibling(first.getFileName() + ".pre-v11.bak"));
    }

    /**
     * Builds new collections on each call, so two empty results never share mutable state.
     */
    private static LoadResult emptyLoadResult() {
        return new LoadResult(
                new ArrayList<>(),
                new HashMap<>(),
                new HashMap<>(),
                new HashMap<>(),
                new HashSet<>(),
                new HashSet<>(),
                new ArrayList<>()
        );
    }

    private static LoadResult tryLoadLatestBackup(Path original) {
        // Without a backup directory there is nothing to search, and the method returns null, the
        // same value it returns for a failed parse.
        Path dir = WaypointBackupStore.backupDir(original);
        if (!Files.isDirectory(dir)) {
            return null;
        }
        try (Stream<Path> stream = Files.list(dir)) {
            // Keeps only files that WaypointBackupStore reports as backups of the original path,
            // then orders them from newest to oldest modification time.
            List<Path> backups = stream
                    .filter(path -> WaypointBackupStore.isBackupOf(original, path))
                    .sorted((a, b) -> {
                        // If a modification time cannot be read, that comparison falls back to the
                        // file names in descending order, so the sort still finishes.
                        try {
                            return Files.getLastModifiedTime(b).compareTo(Files.getLastModifiedTime(a));
                        } catch (IOException ignored) {
                            return b.getFileName().toString().compareTo(a.getFileName().toString());
                        }
                    })
                    .toList();
            // Tries each backup in turn and returns the first one that parses; an error while
            // listing the directory is swallowed and gives null.
            for (Path backup : backups) {
                LoadResult loaded = tryLoad(backup);
                if (loaded != null) {
                    return loaded;
                }
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    /**
     * Returns null for any exception, such as a missing file, malformed JSON or a value of the
     * wrong JSON type; callers rely on null to mean "try the next source". A file that parses
     * returns a non-null result, even when it yields no waypoints.
     */
    static LoadResult tryLoad(Path path) {
        try (BufferedReader reader = Files.newBufferedReader(path)) {
            JsonElement root = GSON.fromJson(reader, JsonElement.class);
            List<Waypoint> waypoints = new ArrayList<>();
            Map<String, ClumpData> clumpsById = new HashMap<>();
            Map<String, GroupData> groupsById = new HashMap<>();
            Map<String, FolderData> foldersById = new HashMap<>();
            Set<String> foldedGroupIds = new HashSet<>();
            Set<String> foldedFolderIds = new HashSet<>();
            List<WaypointMenuNavigation.Entry> navStack = new ArrayList<>();
            // An empty file parses to null and yields an empty, non-null result, so load treats it
            // as loaded and stops searching.
            if (root == null) {
                return new LoadResult(waypoints, clumpsById, groupsById, foldersById, foldedGroupIds, foldedFolderIds, navStack);
            }

            // In the bare-array form the folded sets and the navigation stack stay empty. Elements
            // that are not objects are skipped.
            if (root.isJsonArray()) {
                JsonArray array = root.getAsJsonArray();
                for (JsonElement element : array) {
                    if (!element.isJsonObject()) {
                        continue;
                    }
                    JsonObject obj = element.getAsJsonObject();
                    // This form stores no ids, so each waypoint gets a random UUID, and the ids
                    // change on every load of such a file.
                    String id = UUID.randomUUID().toString();
                    readWaypointInto(id, obj, waypoints, clumpsById, groupsById, foldersById, true);
                }
                // Presets are relinked first; then clump waypoints are registered with the
                // serializer, once all waypoints in the file have been read.
                repairBuiltInPresetReferences(waypoints);
                rememberLegacyClumps(waypoints, clumpsById);
                return new LoadResult(waypoints, clumpsById, groupsById, foldersById, foldedGroupIds, foldedFolderIds, navStack);
            }

            // A primitive root, such as a lone number or string, yields an empty result rather
            // than null.
            if (!root.isJsonObject()) {
                return new LoadResult(waypoints, clumpsById, groupsById, foldersById, foldedGroupIds, foldedFolderIds, navStack);
            }

            JsonObject rootObj = root.getAsJsonObject();
            // A format value that is not a number makes getAsInt throw, and the outer catch turns
            // the whole load into null. A format of 10 or more without an items array falls
            // through to the object layout below.
            if (rootObj.has("format") && rootObj.get("format").getAsInt() >= 10) {
                if (rootObj.has("items") && rootObj.get("items").isJsonArray()) {
                    return WaypointStorageV10Reader.loadV10(rootObj);
                }
            }

            // Non-primitive and blank entries are skipped in both folded-id lists; duplicates
            // collapse in the sets.
            if (rootObj.has("foldedGroups") && rootObj.get("foldedGroups").isJsonArray()) {
                for (JsonElement el : rootObj.getAsJsonArray("foldedGroups")) {
                    if (!el.isJsonPrimitive()) continue;
                    String id = el.getAsString();
                    if (id != null && !id.isBlank()) {
                        foldedGroupIds.add(id);
                    }
                }
            }
            if (rootObj.has("foldedFolders") && rootObj.get("foldedFolders").isJsonArray()) {
                for (JsonElement el : rootObj.getAsJsonArray("foldedFolders")) {
                    if (!el.isJsonPrimitive()) continue;
                    String id = el.getAsString();
                    if (id != null && !id.isBlank()) {
                        foldedFolderIds.add(id);
                    }
                }
            }

            // An entry is kept only when its type names a ScopeType other than ROOT, matched after
            // trimming and upper-casing, and its id is not blank. An unknown type makes valueOf
            // throw inside the try, and that entry alone is dropped. The order of the entries is
            // preserved.
            if (rootObj.has("navStack") && rootObj.get("navStack").isJsonArray()) {
                for (JsonElement el : rootObj.getAsJsonArray("navStack")) {
                    if (!el.isJsonObject()) continue;
                    JsonObject obj = el.getAsJsonObject();
                    String typeRaw = obj.has("type") ? obj.get("type").getAsString() : null;
                    String id = obj.has("id") ? obj.get("id").getAsString() : null;
                    if (typeRaw == null || typeRaw.isBlank()) continue;
                    try {
                        WaypointMenuNavigation.ScopeType type = WaypointMenuNavigation.ScopeType.valueOf(typeRaw.trim().toUpperCase());
                        if (type == WaypointMenuNavigation.ScopeType.ROOT) continue;
                        if (id == null || id.isBlank()) continue;
                        navStack.add(new WaypointMenuNavigation.Entry(type, id));
                    } catch (Exception ignored) {
                    }
                }
            }

            // A missing or non-array waypoints field reads as empty, so an object holding only
            // folded ids still loads.
            JsonArray array = rootObj.has("waypoints") && rootObj.get("waypoints").isJsonArray()
                    ? rootObj.getAsJsonArray("waypoints") : new JsonArray();
            for (JsonElement element : array) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject obj = element.getAsJsonObject();
                // Waypoints keep their stored id, so the clump, group and folder maps filled by
                // readWaypointInto are keyed by the same id; entries without an id get a random
                // one.
                String id = obj.has("id") ? obj.get("id").getAsString() : UUID.randomUUID().toString();
                readWaypointInto(id, obj, waypoints, clumpsById, groupsById, foldersById, true);
            }
            repairBuiltInPresetReferences(waypoints);
            rememberLegacyClumps(waypoints, clumpsById);
            return new LoadResult(waypoints, clumpsById, groupsById, foldersById, foldedGroupIds, foldedFolderIds, navStack);
        } catch (Exception ignored) {
        }
        return null;
    }

    /** Informa al serializador sobre el estado miembro+id de clumps legados ya cargados. */
    private static void rememberLegacyClumps(List<Waypoint> waypoints, Map<String, ClumpData> clumps) {
        // Only waypoints that got a ClumpData entry while reading are passed on, with null and
        // false for the remaining serializer arguments.
        for (Waypoint waypoint : waypoints) {
            ClumpData clump = clumps.get(waypoint.getId());
            if (clump != null) WaypointStorageSerializer.rememberLoaded(waypoint, clump, null, false);
        }
    }

    /**
     * Vuelve a enlazar los waypoints cuya composición coincide con un preset built-in instalado.
     * Devuelve true si se cambió alguno.
     */
    public static boolean repairBuiltInPresetReferences(List<Waypoint> waypoints) {
        // Relinks each waypoint that carries a composition but is not tied to a user preset. It
        // looks for a built-in whose composition matches, and skips the waypoint if it already
        // points at that built-in or if the built-in is not installed. Otherwise it sets the
        // preset id and the STYLIST type. Example: a waypoint has no preset id and its composition
        // equals the one for builtin.icon; it gets the installed preset id, and its composition is
        // cleared.
        if (waypoints == null || waypoints.isEmpty()) return false;
        boolean changed = false;
        for (Waypoint waypoint : waypoints) {
            if (waypoint == null || !waypoint.hasLabelComposition()) continue;
            LabelPreset current = waypoint.hasSourcePresetId()
                    ? LabelPresetStore.findById(waypoint.getSourcePresetId())
                    : null;
            // A waypoint linked to a user preset keeps that link, even when its composition
            // matches a built-in.
            if (current != null && !current.isBuiltIn()) continue;
            String builtInId = matchingBuiltInId(waypoint.getLabelComposition());
            if (builtInId == null || builtInId.isBlank()) continue;
            // A waypoint that already references the matching built-in is left alone, so changed
            // only becomes true for real relinks.
            if (current != null && builtInId.equals(current.builtInId)) continue;
            String presetId = LabelPresetStore.builtInPresetIdIfInstalled(builtInId);
            if (presetId == null || presetId.isBlank()) continue;
            waypoint.setSourcePresetId(presetId);
            waypoint.setLabelType(Waypoint.LabelType.STYLIST);
            LabelComposition builtIn = BuiltInPresets.compositionFor(builtInId);
            // When the match held only with sourced fields ignored, the waypoint keeps its own
            // composition as an override next to the preset reference.
            if (LabelCompositions.equals(waypoint.getLabelComposition(), builtIn)) {
                // La composición es idéntica a la del built-in: basta con la referencia al preset.
                waypoint.clearLabelComposition();
            }
            changed = true;
        }
        return changed;
    }

    private static String matchingBuiltInId(LabelComposition composition) {
        // Returns the first definition, in the order of BuiltInPresets.all(), whose freshly built
        // composition equals the given one, either exactly or with sourced fields ignored. It
        // returns null when nothing matches.
        if (composition == null) return null;
        for (BuiltInPresets.Definition def : BuiltInPresets.all()) {
            if (def == null || def.builtInId() == null) continue;
            LabelComposition builtIn = def.factory().get();
            if (LabelCompositions.equals(composition, builtIn) ||
                    LabelCompositions.equalsIgnoringSourcedFields(composition, builtIn)) {
                return def.builtInId();
            }
        }
        return null;
    }

    /**
     * Builds one Waypoint from obj, using defaults for missing keys, appends it to waypoints, and
     * for CLUMP, GROUP or FOLDER stores the matching data under the same id. Fields read outside a
     * try throw on a wrong JSON type, and the exception reaches tryLoad, which then fails the
     * whole file. legacyLabelMigration turns HIDDEN display into the hidden flag, skips several
     * override fields and rebuilds preset data from the label type.
     */
    static void readWaypointInto(String id, JsonObject obj,
                                 List<Waypoint> waypoints, Map<String, ClumpData> clumpsById,
                                 Map<String, GroupData> groupsById, Map<String, FolderData> foldersById,
                                 boolean legacyLabelMigration) {
        String name = obj.has("name") ? obj.get("name").getAsString() : "";
        // A name made only of "WP", whitespace and digits, such as " WP 12 ", is stored as an
        // empty name.
        if (name != null && name.matches("^\\s*WP\\s+\\d+\\s*$")) {
            name = "";
        }
        int x = obj.has("x") ? obj.get("x").getAsInt() : 0;
        int y = obj.has("y") ? obj.get("y").getAsInt() : 0;
        int z = obj.has("z") ? obj.get("z").getAsInt() : 0;
        // Without a color key the waypoint starts white; the HSV fields below can replace this
        // color.
        int legacyRgb = obj.has("color") ? obj.get("color").getAsInt() : 0xFFFFFF;

        // NaN marks a missing HSV component; the color is replaced only when all three are
        // present.
        float hue = obj.has("h") ? obj.get("h").getAsFloat() : Float.NaN;
        float sat = obj.has("s") ? obj.get("s").getAsFloat() : Float.NaN;
        float val = obj.has("v") ? obj.get("v").getAsFloat() : Float.NaN;

        String iconId = obj.has("iconId") ? obj.get("iconId").getAsString() : "minecraft:grass_block";
        boolean locked = obj.has("locked") && obj.get("locked").getAsBoolean();
        boolean autoSupplyDrop = obj.has("autoSupplyDrop") && obj.get("autoSupplyDrop").getAsBoolean();
        boolean autoPickWaypoint = obj.has("autoPickWaypoint") && obj.get("autoPickWaypoint").getAsBoolean();
        boolean deathWaypoint = obj.has("deathWaypoint") && obj.get("deathWaypoint").getAsBoolean();
        // A boxed Boolean keeps "no key" (null, no override) apart from an explicit false.
        Boolean deleteOnArrival = obj.has("deleteOnArrival") ? obj.get("deleteOnArrival").getAsBoolean() : null;

        // The type is matched case-insensitively; any unknown or missing value becomes NORMAL.
        String rawType = obj.has("type") ? obj.get("type").getAsString() : "NORMAL";
        Waypoint.Type type;
        if ("CLUMP".equalsIgnoreCase(rawType)) {
            type = Waypoint.Type.CLUMP;
        } else if ("GROUP".equalsIgnoreCase(rawType)) {
            type = Waypoint.Type.GROUP;
        } else if ("FOLDER".equalsIgnoreCase(rawType)) {
            type = Waypoint.Type.FOLDER;
        } else {
            type = Waypoint.Type.NORMAL;
        }

        // Migración: Grupos "tradicionales" (collapseEnabled=false) → FOLDER.
        if (type == Waypoint.Type.GROUP && obj.has("collapseEnabled")) {
            try {
                boolean collapseEnabled = obj.get("collapseEnabled").getAsBoolean();
                if (!collapseEnabled) {
                    type = Waypoint.Type.FOLDER;
                }
            } catch (Exception ignored) {
            }
        }

        Waypoint wp = new Waypoint(id, new BlockPos(x, y, z), name, legacyRgb, iconId, locked, type);
        if (obj.has("blockModelShape")) {
            wp.setBlockModelShape(BlockModelShape.fromJson(GSON, obj.get("blockModelShape")));
        }

        if (obj.has("dynamicY")) {
            try {
                // Only NORMAL waypoints can keep dynamicY, and the offset is read only when
                // dynamicY ends up enabled. A bad value leaves both at their defaults.
                wp.setDynamicY(type == Waypoint.Type.NORMAL && obj.get("dynamicY").getAsBoolean());
                if (wp.isDynamicY() && obj.has("dynamicYOffset")) {
                    wp.setDynamicYOffset(obj.get("dynamicYOffset").getAsDouble());
                }
            } catch (Exception ignored) {
            }
        }

        if (!Float.isNaN(hue) && !Float.isNaN(sat) && !Float.isNaN(val)) {
            wp.setColorHsv(hue, sat, val);
        }

        // An unrecognised labelType string gives null. A missing key gives TEXT for groups and
        // folders and ICON for everything else.
        Waypoint.LabelType labelType = null;
        if (obj.has("labelType")) {
            try {
                labelType = Waypoint.LabelType.valueOf(obj.get("labelType").getAsString().toUpperCase());
            } catch (IllegalArgumentException ignored) {
                labelType = null;
            }
        } else {
            // Por defecto: texto en grupos y carpetas, icono en el resto.
            labelType = (type == Waypoint.Type.GROUP || type == Waypoint.Type.FOLDER)
                    ? Waypoint.LabelType.TEXT : Waypoint.LabelType.ICON;
        }

        Waypoint.IconLabelMode iconLabelMode = Waypoint.IconLabelMode.BLOCK;
        if (obj.has("iconLabelMode")) {
            try {
                iconLabelMode = Waypoint.IconLabelMode.valueOf(obj.get("iconLabelMode").getAsString().toUpperCase());
            } catch (IllegalArgumentException ignored) {
                iconLabelMode = Waypoint.IconLabelMode.BLOCK;
            }
        }

        Waypoint.DisplayMode displayMode = null;
        if (obj.has("displayMode")) {
            try {
                displayMode = Waypoint.DisplayMode.valueOf(obj.get("displayMode").getAsString().toUpperCase());
            } catch (IllegalArgumentException ignored) {
                displayMode = null;
            }
        }
        // Example: an unknown labelType string leaves null, which counts as NONE here and so gives
        // BLOCK_ONLY.
        if (displayMode == null) {
            // Sin displayMode: sin etiqueta → BLOCK_ONLY, en otro caso BOTH.
            Waypoint.LabelType normalized = (labelType != null ? labelType : Waypoint.LabelType.NONE);
            displayMode = (normalized == Waypoint.LabelType.NONE) ? Waypoint.DisplayMode.BLOCK_ONLY : Waypoint.DisplayMode.BOTH;
        }

        // A TEXT label with textInitialOnly becomes ICON with FIRST_LETTER, and the next check
        // turns that pair into INITIAL. So the example ends as INITIAL, with the icon mode still
        // FIRST_LETTER.
        boolean legacyTextInitialOnly = obj.has("textInitialOnly") && obj.get("textInitialOnly").getAsBoolean();
        if (legacyTextInitialOnly && labelType == Waypoint.LabelType.TEXT) {
            labelType = Waypoint.LabelType.ICON;
            iconLabelMode = Waypoint.IconLabelMode.FIRST_LETTER;
        }
        if (labelType == Waypoint.LabelType.ICON && iconLabelMode == Waypoint.IconLabelMode.FIRST_LETTER) {
            labelType = Waypoint.LabelType.INITIAL;
        }

        // During migration a HIDDEN display mode becomes the separate hidden flag, and the display
        // falls back to BOTH.
        if (legacyLabelMigration && displayMode == Waypoint.DisplayMode.HIDDEN) {
            wp.setHidden(true);
            displayMode = Waypoint.DisplayMode.BOTH;
        }

        wp.setDisplayMode(displayMode);
        wp.setLabelType(labelType);
        wp.setIconLabelMode(iconLabelMode);
        wp.setAutoSupplyDrop(autoSupplyDrop);
        wp.setAutoPickWaypoint(autoPickWaypoint);
        wp.setDeathWaypoint(deathWaypoint);
        wp.setDeleteOnArrivalOverride(deleteOnArrival);
        // When the file has no autoPickWaypoint key, WaypointsClient decides, and it sees the
        // waypoint only after the fields above are set.
        if (!autoPickWaypoint && !obj.has("autoPickWaypoint") && WaypointsClient.isAutoPickWaypoint(wp)) {
            wp.setAutoPickWaypoint(true);
        }
        if (obj.has("outlineOpacity")) {
            wp.setOutlineOpacityPercentOverride(obj.get("outlineOpacity").getAsInt());
        }
        if (obj.has("fillOpacity")) {
            wp.setFillOpacityPercentOverride(obj.get("fillOpacity").getAsInt());
        }
        // These overrides, like the fade range below, are read only when legacyLabelMigration is
        // off.
        if (!legacyLabelMigration && obj.has("outlineThickness")) {
            wp.setOutlineThicknessOverride(obj.get("outlineThickness").getAsFloat());
        }
        if (!legacyLabelMigration && obj.has("iconScale")) {
            wp.setIconScaleOverride(obj.get("iconScale").getAsFloat());
        }
        if (!legacyLabelMigration && obj.has("showDistance")) {
            wp.setShowDistanceOverride(obj.get("showDistance").getAsBoolean());
        }
        if (obj.has("renderThroughWalls")) {
            wp.setRenderThroughWallsOverride(obj.get("renderThroughWalls").getAsBoolean());
        }
        // Both fade values are clamped to 0..100 and ordered so that start is never below end;
        // non-finite values skip the override. Example: start 20 and end 80 are stored as 80 and
        // 20; start 120 and end 30 become 100 and 30.
        if (!legacyLabelMigration && obj.has("labelFadeStart") && obj.has("labelFadeEnd")) {
            try {
                float start = obj.get("labelFadeStart").getAsFloat();
                float end = obj.get("labelFadeEnd").getAsFloat();
                if (Float.isFinite(start) && Float.isFinite(end)) {
                    start = Math.max(0.0f, Math.min(100.0f, start));
                    end = Math.max(0.0f, Math.min(100.0f, end));
                    if (start < end) {
                        float tmp = start;
                        start = end;
                        end = tmp;
                    }
                    wp.setLabelFadeRangeOverride(start, end);
                }
            } catch (Exception ignored) {
            }
        }

        // Campos heredados (compatibilidad)
        if (obj.has("hidden")) {
            try {
                wp.setHidden(obj.get("hidden").getAsBoolean());
            } catch (Exception ignored) {
            }
        }
        // The keybind is read only for folders; for any other type the key is ignored.
        if (type == Waypoint.Type.FOLDER && obj.has("folderKeybind")) {
            try {
                wp.setFolderNavigationKeybind(obj.get("folderKeybind").getAsString());
            } catch (Exception ignored) {
            }
        }
        // The collapse distance applies only to groups and is clamped to 0..128; for example, 200
        // becomes 128.
        if (type == Waypoint.Type.GROUP && obj.has("collapseDistance")) {
            try {
                float d = obj.get("collapseDistance").getAsFloat();
                if (Float.isFinite(d)) {
                    wp.setGroupCollapseDistanceOverride(Math.max(0.0f, Math.min(128.0f, d)));
                }
            } catch (Exception ignored) {
            }
        }
        // The builtin:hidden tag can only turn hiding on; the scan stops at the first match and is
        // skipped when the waypoint is already hidden.
        if (!wp.isHidden() && obj.has("tags") && obj.get("tags").isJsonArray()) {
            com.google.gson.JsonArray tags = obj.getAsJsonArray("tags");
            for (com.google.gson.JsonElement tagEl : tags) {
                if (!tagEl.isJsonPrimitive()) continue;
                String tagId = tagEl.getAsString();
                if ("builtin:hidden".equals(tagId)) {
                    wp.setHidden(true);
                    break;
                }
            }
        }
        // A preset id, a composition or globals each force the STYLIST label type. When
        // legacyLabelMigration is set, the migration at the end clears all three again.
        if (obj.has("sourcePresetId")) {
            try {
                String presetId = obj.get("sourcePresetId").getAsString();
                if (presetId != null && !presetId.isBlank()) {
                    wp.setSourcePresetId(presetId);
                    wp.setLabelType(Waypoint.LabelType.STYLIST);
                }
            } catch (Exception ignored) {
            }
        }
        if (obj.has("pendingBlockIconResolution")) {
            try {
                wp.setPendingBlockIconResolution(obj.get("pendingBlockIconResolution").getAsBoolean());
            } catch (Exception ignored) {
            }
        }
        if (obj.has("labelComposition") && obj.get("labelComposition").isJsonObject()) {
            try {
                com.rennotec.client.label.compose.LabelComposition comp =
                        GSON.fromJson(obj.get("labelComposition"),
                                com.rennotec.client.label.compose.LabelComposition.class);
                if (comp != null) {
                    // The stored composition passes through LabelCompositions.migrate before it is
                    // attached.
                    wp.setLabelComposition(com.rennotec.client.label.compose.LabelCompositions.migrate(comp));
                    wp.setLabelType(Waypoint.LabelType.STYLIST);
                }
            } catch (Exception ignored) {
            }
        }
        if (obj.has("labelGlobals") && obj.get("labelGlobals").isJsonObject()) {
            try {
                com.rennotec.client.label.preset.LabelGlobals labelGlobals =
                        GSON.fromJson(obj.get("labelGlobals"),
                                com.rennotec.client.label.preset.LabelGlobals.class);
                if (labelGlobals != null) {
                    wp.setLabelGlobals(labelGlobals);
                    wp.setLabelType(Waypoint.LabelType.STYLIST);
                }
            } catch (Exception ignored) {
            }
        }
        // This runs after every label field is set, so the migration sees the normalised label
        // type and icon mode and replaces any preset data that was read above.
        if (legacyLabelMigration) {
            applyLegacyLabelPresetMigration(wp, labelType, iconLabelMode);
        }

        waypoints.add(wp);

        // A clump member missing a name, color or icon inherits it from the clump waypoint.
        if (type == Waypoint.Type.CLUMP) {
            ClumpData clumpData = new ClumpData(id);
            if (obj.has("open")) {
                clumpData.setOpen(obj.get("open").getAsBoolean());
            }
            boolean explicitMemberVisuals = false;
            if (obj.has("members") && obj.get("members").isJsonArray()) {
                JsonArray members = obj.getAsJsonArray("members");
                for (JsonElement memberEl : members) {
                    if (!memberEl.isJsonObject()) continue;
                    JsonObject memberObj = memberEl.getAsJsonObject();
                    int mx = memberObj.has("x") ? memberObj.get("x").getAsInt() : 0;
                    int my = memberObj.has("y") ? memberObj.get("y").getAsInt() : 0;
                    int mz = memberObj.has("z") ? memberObj.get("z").getAsInt() : 0;
                    String mName = memberObj.has("name") ? memberObj.get("name").getAsString() : (wp.getName() != null ? wp.getName() : "");
                    int mColor = memberObj.has("color") ? memberObj.get("color").getAsInt() : wp.getColor();
                    String mIcon = memberObj.has("iconId") ? memberObj.get("iconId").getAsString() : iconId;
                    BlockModelShape blockModelShape = memberObj.has("blockModelShape")
                            ? BlockModelShape.fromJson(GSON, memberObj.get("blockModelShape"))
                            : null;
                    explicitMemberVisuals |= memberObj.has("name") || memberObj.has("color") || memberObj.has("iconId");
                    clumpData.putMember(new ClumpData.Member(new BlockPos(mx, my, mz), mName, mColor, mIcon, blockModelShape));
                }
            }
            // If no member names its own name, color or icon, all members are given the waypoint's
            // color and icon; members then keep their names.
            if (!explicitMemberVisuals) {
                clumpData.setAllColor(wp.getColor());
                clumpData.setAllIcon(iconId);
            }
            clumpsById.put(id, clumpData);
        }

        // Group members are stored as id strings; non-primitive entries are skipped, and a group
        // with no members still gets its GroupData.
        if (type == Waypoint.Type.GROUP) {
            GroupData groupData = new GroupData(id);
            if (obj.has("groupMembers") && obj.get("groupMembers").isJsonArray()) {
                JsonArray members = obj.getAsJsonArray("groupMembers");
                for (JsonElement memberEl : members) {
                    if (!memberEl.isJsonPrimitive()) continue;
                    String memberId = memberEl.getAsString();
                    groupData.addMember(memberId);
                }
            }
            groupsById.put(id, groupData);
        }

        if (type == Waypoint.Type.FOLDER) {
            FolderData folderData = new FolderData(id);
            com.google.gson.JsonArray members = null;
            // folderMembers takes precedence; groupMembers is used only when folderMembers is
            // missing or not an array.
            if (obj.has("folderMembers") && obj.get("folderMembers").isJsonArray()) {
                members = obj.getAsJsonArray("folderMembers");
            } else if (obj.has("groupMembers") && obj.get("groupMembers").isJsonArray()) {
                // Migración: carpetas previas guardaban membresía en groupMembers.
                members = obj.getAsJsonArray("groupMembers");
            }
            if (members != null) {
                for (com.google.gson.JsonElement memberEl : members) {
                    if (!memberEl.isJsonPrimitive()) continue;
                    String memberId = memberEl.getAsString();
                    folderData.addMember(memberId);
                }
            }
            foldersById.put(id, folderData);
        }
    }

    /**
     * Drops the stored preset id, composition, globals and pending icon flag, and rebuilds them
     * from the label type read from the file. No label, or a display mode without a label, gives
     * BLOCK_ONLY with NONE. TEXT maps to builtin.text, and ICON or INITIAL map to builtin.icon,
     * each with a _colored variant when legacyColorLabelsEnabled is true. Any other type, or a
     * built-in with no preset id, keeps its label type. Otherwise the waypoint references the
     * preset as STYLIST.
     */
    private static void applyLegacyLabelPresetMigration(Waypoint wp, Waypoint.LabelType legacyLabelType,
            Waypoint.IconLabelMode legacyIconLabelMode) {
        if (wp == null) return;

        // Se descartan los datos de preset guardados y se reconstruyen a partir del tipo de etiqueta legacy.
        wp.clearSourcePresetId();
        wp.clearLabelComposition();
        wp.clearLabelGlobals();
        wp.clearPendingBlockIconResolution();

        Waypoint.DisplayMode displayMode = wp.getDisplayMode();
        if (legacyLabelType == null || legacyLabelType == Waypoint.LabelType.NONE
                || displayMode == null || !displayMode.includesLabel()) {
            wp.setDisplayMode(Waypoint.DisplayMode.BLOCK_ONLY);
            wp.setLabelType(Waypoint.LabelType.NONE);
            return;
        }

        boolean colored = legacyColorLabelsEnabled();
        String builtInId = switch (legacyLabelType) {
            case TEXT -> colored ? "builtin.text_colored" : "builtin.text";
            case ICON, INITIAL -> colored ? "builtin.icon_colored" : "builtin.icon";
            default -> "";
        };

        if (builtInId.isBlank()) {
            wp.setLabelType(legacyLabelType);
            return;
        }

        String presetId = LabelPresetStore.builtInPresetId(builtInId);
        if (presetId == null || presetId.isBlank()) {
            wp.setLabelType(legacyLabelType);
            return;
        }

        wp.setSourcePresetId(presetId);
        wp.setLabelType(Waypoint.LabelType.STYLIST);

        // Only ICON in BLOCK mode gets its own composition: the built-in's icon switches to the
        // block source and shows this waypoint's icon id. INITIAL uses the preset reference alone.
        if (legacyLabelType == Waypoint.LabelType.ICON
                && legacyIconLabelMode == Waypoint.IconLabelMode.BLOCK) {
            // The composition returned here is edited in place and then attached to the waypoint.
            LabelComposition blockIcon = BuiltInPresets.compositionFor(builtInId);
            if (blockIcon != null && blockIcon.icon != null) {
                blockIcon.icon.source = IconElement.Source.BLOCK;
                blockIcon.icon.iconId = wp.getIconId();
                wp.setLabelComposition(blockIcon);
            }
        }
    }

    /**
     * volatile lets a location set on one thread be seen by reads on other threads;
     * clearActiveLocation sets it back to null.
     */
    private static volatile WorldLocation activeLocation;
    /**
     * When non-null, this value wins over the configuration in legacyColorLabelsEnabled.
     */
    private static volatile Boolean legacyColorLabelsOverrideForTests;

    /**
     * Identifica la ubicación de waypoints: tipo de mundo y nombre seguro para archivos.
     */
    public record WorldLocation(ModPaths.WorldKind kind, String safeName) {
        /**
         * Null kind becomes SINGLEPLAYER and a null or blank name becomes "default". Every name,
         * the default included, then passes through sanitizeForFilename.
         */
        public WorldLocation {
            if (kind == null) kind = ModPaths.WorldKind.SINGLEPLAYER;
            if (safeName == null || safeName.isBlank()) safeName = "default";
            safeName = ModPaths.sanitizeForFilename(safeName);
        }
    }

    public static void setActiveLocation(WorldLocation location) {
        activeLocation = location;
    }

    public static WorldLocation getActiveLocation() {
        return activeLocation;
    }

    public static void clearActiveLocation() {
        activeLocation = null;
    }

    public static void setLegacyColorLabelsOverrideForTests(Boolean value) {
        legacyColorLabelsOverrideForTests = value;
    }

    /**
     * Precedence: test override, then the explicit legacyColorLabelsForPresetMigration setting,
     * then colorLabels. A missing config, or any Throwable while reading it, gives false.
     */
    private static boolean legacyColorLabelsEnabled() {
        if (legacyColorLabelsOverrideForTests != null) return legacyColorLabelsOverrideForTests;
        try {
            ModConfig cfg = com.rennotec.WaypointsClient.getConfig();
            if (cfg != null && cfg.legacyColorLabelsForPresetMigration != null) {
                return cfg.legacyColorLabelsForPresetMigration;
            }
            return cfg != null && cfg.colorLabels;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void save(String worldFolderId, DimensionKey dimension, List<Waypoint> waypoints,
                            Map<String, ClumpData> clumpsById, Map<String, GroupData> groupsById,
                            Map<String, FolderData> foldersById, Set<String> foldedGroupIds,
                            Set<String> foldedFolderIds) {
        // This overload saves without a navigation stack and passes null in its place.
        save(worldFolderId, dimension, waypoints, clumpsById, groupsById, foldersById, foldedGroupIds, foldedFolderIds, null);
    }

    public static void save(String worldFolderId, DimensionKey dimension, List<Waypoint> waypoints,
                            Map<String, ClumpData> clumpsById, Map<String, GroupData> groupsById,
                            Map<String, FolderData> foldersById, Set<String> foldedGroupIds,
                            Set<String> foldedFolderIds,
                            List<WaypointMenuNavigation.Entry> waypointMenuNavStack) {
        WaypointSaveQueue.flush();
        // A null dimension writes to the overworld file, matching how load treats null.
        Path path = getPath(worldFolderId, dimension != null ? dimension : DimensionKey.OVERWORLD);
        writeRoot(path, waypoints, clumpsById, groupsById, foldersById, foldedGroupIds, foldedFolderIds, waypointMenuNavStack);
    }

    /** Guarda por id de dimensión crudo. */
    public static void saveByDimensionId(String worldFolderId, String dimensionId, List<Waypoint> waypoints,
                                         Map<String, ClumpData> clumpsById, Map<String, GroupData> groupsById,
                                         Map<String, FolderData> foldersById, Set<String> foldedGroupIds,
                                         Set<String> foldedFolderIds,
                                         List<WaypointMenuNavigation.Entry> waypointMenuNavStack) {
        WaypointSaveQueue.flush();
        // Unlike loadByDimensionId, the raw id is passed on without trimming or lower-casing.
        Path path = getPathForDimensionId(worldFolderId, dimensionId);
        writeRoot(path, waypoints, clumpsById, groupsById, foldersById, foldedGroupIds, foldedFolderIds, waypointMenuNavStack);
    }

    public static void saveByDimensionIdAsync(String worldFolderId, String dimensionId, List<Waypoint> waypoints,
                                              Map<String, ClumpData> clumpsById, Map<String, GroupData> groupsById,
                                              Map<String, FolderData> foldersById, Set<String> foldedGroupIds,
                                              Set<String> foldedFolderIds,
                                              List<WaypointMenuNavigation.Entry> waypointMenuNavStack) {
        // Builds the JSON tree before queuing, so only the file write is deferred; unlike the
        // synchronous saves, this method does not flush first.
        Path path = getPathForDimensionId(worldFolderId, dimensionId);
        JsonObject root = WaypointStorageSerializer.buildRoot(waypoints, clumpsById, groupsById, foldersById,
                foldedGroupIds, foldedFolderIds, waypointMenuNavStack);
        WaypointSaveQueue.enqueue(new PreparedSave(path, root));
    }

    /**
     * Lets callers force queued asynchronous saves out, for example before they read files through
     * other code.
     */
    public static void flushPendingSaves() {
        WaypointSaveQueue.flush();
    }

    private static void writeRoot(Path path, List<Waypoint> waypoints,
                                  Map<String, ClumpData> clumpsById, Map<String, GroupData> groupsById,
                                  Map<String, FolderData> foldersById, Set<String> foldedGroupIds,
                                  Set<String> foldedFolderIds,
                                  List<WaypointMenuNavigation.Entry> waypointMenuNavStack) {
        // Shares the same build-then-write path as the queue, so synchronous and asynchronous
        // saves produce the same JSON for the same state.
        writePrepared(new PreparedSave(path, WaypointStorageSerializer.buildRoot(waypoints, clumpsById, groupsById,
                foldersById, foldedGroupIds, foldedFolderIds, waypointMenuNavStack)));
    }

    static void writePrepared(PreparedSave save) {
        // A save with a missing path or tree is silently skipped instead of reaching the writer.
        if (save == null || save.path() == null || save.root() == null) {
            return;
        }
        WaypointStorageWriter.write(save.path(), save.root());
    }
}
