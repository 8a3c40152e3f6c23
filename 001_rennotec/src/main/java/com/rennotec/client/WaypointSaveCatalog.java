/*
 * Discovers waypoint saves on disk and turns each readable one into a Save with a title, a
 * subtitle and a waypoint count. It reads both the current Worlds/<kind>/<id> layout and several
 * legacy layouts under the base directory. list() gathers candidate Sources, drops duplicate
 * paths, loads their dimensions and sorts the result. export() and validate() take a Save back
 * through validateSource, so only a path in a recognized location with a matching kind and id is
 * read. Directory scans and file reads go through checkNoLinks, and a symbolic link anywhere along
 * a path raises UnsafeSaveException.
 */
package com.rennotec.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class WaypointSaveCatalog {
    /**
     * One listed save: directory is the save folder, or for a flat legacy save the .json file
     * itself, and waypointCount is the sum over all loaded dimensions.
     */
    public record Save(ModPaths.WorldKind kind, String worldId, Path directory, String title, String subtitle, int waypointCount) {}

    /**
     * A save candidate before loading: flat means path is a single overworld .json file rather
     * than a folder of dimension files, and legacy marks a location outside Worlds/<kind>.
     */
    private record Source(ModPaths.WorldKind kind, String worldId, Path path, boolean flat, boolean legacy) {}

    /**
     * Matches a namespaced dimension file stem made of lowercase letters, digits, underscore, dot
     * and hyphen, which must have an underscore between two non-empty parts, such as mymod_sky.
     */
    private static final Pattern DIMENSION = Pattern.compile("[a-z0-9_.-]+_[a-z0-9_.-]+");
    /**
     * Matches a trailing .YYYY-MM-DD_hh-mm-ss stamp, optionally followed by -N, that timestamped
     * copies carry after the world or dimension stem.
     */
    private static final Pattern TIMESTAMP = Pattern.compile("\\.\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}(?:-\\d+)?$");
    /**
     * reserved() compares these in lower case, so folders named Worlds or Deleted Saves under the
     * root are skipped too and are never taken for legacy worlds.
     */
    private static final Set<String> RESERVED = Set.of(
            "worlds", "config", "backups", "custom icons", "templates", "presets", "deleted saves");

    /**
     * Thrown by checkNoLinks; list() catches it per source, so a linked save is left out while
     * other I/O errors still propagate.
     */
    private static final class UnsafeSaveException extends IOException {
        private UnsafeSaveException() {
            super("Symbolic links are not supported for waypoint save discovery");
        }
    }

    private WaypointSaveCatalog() {}

    /**
     * Collects candidates in a fixed order: current-layout folders for each kind, legacy folders
     * in worlds, legacy folders and flat .json files directly under the root, and flat saves known
     * only from timestamped copies in root/backups.
     */
    public static List<Save> list() throws IOException {
        List<Source> sources = new ArrayList<>();
        for (ModPaths.WorldKind kind : ModPaths.WorldKind.values()) {
            // A missing Worlds/<kind> folder yields no children, so that kind adds nothing.
            for (Path directory : children(root().resolve("Worlds").resolve(kind.folderName()))) {
                if (plainDirectory(directory)) {
                    sources.add(new Source(kind, directory.getFileName().toString(), directory, false, false));
                }
            }
        }

        for (Path directory : children(root().resolve("worlds"))) {
            if (plainDirectory(directory) && !reserved(directory.getFileName().toString())) {
                sources.add(legacy(directory, false));
            }
        }

        for (Path path : children(root())) {
            String name = path.getFileName().toString();
            if (reserved(name)) {
                continue;
            }
            if (plainDirectory(path)) {
                sources.add(legacy(path, false));
            } else if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                // A .bak or .pre-v11.bak file stands for its primary .json, e.g. sp_foo.json.bak
                // gives sp_foo.json, so a save whose primary file is gone is still found; the
                // reserved check uses the stem without .json.
                String primary = primaryName(name);
                if (primary == null || reserved(primary.substring(0, primary.length() - 5))) {
                    continue;
                }
                // The Source points at the primary path even when only a backup exists;
                // loadDimensions later looks for any readable recovery file.
                sources.add(legacy(path.resolveSibling(primary), true));
            }
        }

        for (Path backup : children(root().resolve("backups"))) {
            String name = backup.getFileName().toString();
            if (!name.endsWith(".json")) {
                continue;
            }
            String stem = name.substring(0, name.length() - 5);
            // Strips the stamp, so sp_foo followed by a stamp becomes sp_foo; an unchanged stem
            // means the name had no stamp and is skipped.
            String world = TIMESTAMP.matcher(stem).replaceFirst("");
            if (!world.equals(stem) && !reserved(world)) {
                sources.add(legacy(root().resolve(world + ".json"), true));
            }
        }

        // Several sources can resolve to the same path, such as a flat file found directly and
        // again through its .bak or a timestamped copy; putIfAbsent keeps the first, so the order
        // above decides which one is kept.
        Map<Path, Source> unique = new LinkedHashMap<>();
        List<Save> saves = new ArrayList<>();
        for (Source source : sources) {
            unique.putIfAbsent(source.path(), source);
        }

        for (Source source : unique.values()) {
            // UnsafeSaveException drops only this source, while any other IOException from loading
            // aborts the whole listing.
            try {
                Map<String, WaypointStorage.LoadResult> dimensions = loadDimensions(source);
                // A source without any recognized dimension file, such as an unrelated folder
                // under the root, is not listed.
                if (dimensions.isEmpty()) {
                    continue;
                }
                int count = dimensions.values().stream().mapToInt(value -> value.waypoints().size()).sum();
                String title = source.worldId();
                // Only current-layout server saves read a friendly name from lan-profile.meta; a
                // stored user label then overrides either name.
                if (!source.legacy() && source.kind() == ModPaths.WorldKind.SERVER) {
                    title = friendlyTitle(source.path(), title);
                }
                title = WaypointSaveLabels.title(source.path(), title);
                // For example, a legacy save gives <folder> · Legacy · sp_foo.json, with the path
                // relative to the root, and a current one gives <folder> · <world id>.
                String subtitle = source.kind().folderName()
                        + (source.legacy()
                        ? " \u00b7 Legacy \u00b7 " + root().relativize(source.path())
                        : " \u00b7 " + source.worldId());
                saves.add(new Save(source.kind(), source.worldId(), source.path(), title, subtitle, count));
            } catch (UnsafeSaveException ignored) {
            }
        }

        // Sorted by kind declaration order, then title, then path, so equal titles still get a
        // stable order; the returned list cannot be modified.
        saves.sort(Comparator.comparing((Save save) -> save.kind().ordinal())
                .thenComparing(Save::title)
                .thenComparing(save -> save.directory().toString()));
        return List.copyOf(saves);
    }

    /**
     * Builds {"worldId": ..., "kind": ..., "dimensions": {id: legacy root}}, with dimension ids in
     * sorted order; a legacy save has no "kind".
     */
    public static JsonObject export(Save save) throws IOException {
        if (save == null || save.directory() == null) {
            throw new IOException("Missing waypoint save");
        }
        // Rebuilds the Source from the directory instead of trusting the Save's fields, so a Save
        // pointing elsewhere, or one whose kind or id disagrees with its location, is rejected.
        Source source = validateSource(save);
        Map<String, WaypointStorage.LoadResult> loaded = loadDimensions(source);
        if (loaded.isEmpty()) {
            throw new IOException("The selected save has no readable dimension data");
        }
        JsonObject dimensions = new JsonObject();
        for (var entry : loaded.entrySet()) {
            var value = entry.getValue();
            // Each dimension's waypoints, clumps, groups and folders are written in the legacy
            // root format.
            dimensions.add(entry.getKey(), WaypointStorageSerializer.buildLegacyRoot(
                    value.waypoints(), value.clumpsById(), value.groupsById(), value.foldersById()));
        }
        JsonObject envelope = new JsonObject();
        envelope.addProperty("worldId", source.worldId());
        // A current-layout save carries its kind, so an import puts it back in Worlds/<kind>/<id>.
        if (!source.legacy()) {
            envelope.addProperty("kind", source.kind().name());
        }
        envelope.add("dimensions", dimensions);
        return envelope;
    }

    /**
     * Runs the same checks as export without building JSON: the location must be recognized and at
     * least one dimension must load.
     */
    public static void validate(Save save) throws IOException {
        if (save == null || save.directory() == null) {
            throw new IOException("Missing waypoint save");
        }
        Source source = validateSource(save);
        if (loadDimensions(source).isEmpty()) {
            throw new IOException("The selected save has no readable dimension data");
        }
    }

    /**
     * Maps a normalized absolute path back to a Source by its parent folder. Worlds/<kind folder>
     * gives a current save of that kind, and the root or root/worlds gives a legacy one. Any other
     * location throws, as does a kind or world id that differs from the Save.
     */
    private static Source validateSource(Save save) throws IOException {
        Path path = save.directory().toAbsolutePath().normalize();
        checkNoLinks(path);
        Path parent = path.getParent();
        Source source = null;
        for (ModPaths.WorldKind kind : ModPaths.WorldKind.values()) {
            if (root().resolve("Worlds").resolve(kind.folderName()).equals(parent)) {
                source = new Source(kind, path.getFileName().toString(), path, false, false);
            }
        }
        if (source == null && (root().resolve("worlds").equals(parent) || root().equals(parent))) {
            String name = path.getFileName().toString();
            // Only a .json name directly under the root is flat, and a folder in root/worlds is
            // always a directory save; e.g. root/sp_foo.json gives id sp_foo and kind
            // SINGLEPLAYER.
            boolean flat = root().equals(parent) && name.endsWith(".json");
            if (!reserved(flat ? name.substring(0, name.length() - 5) : name)) {
                source = legacy(path, flat);
            }
        }
        // For legacy saves the kind comes from the sp_ prefix, so that derived kind must also
        // agree with the Save's kind.
        if (source == null || source.kind() != save.kind() || !source.worldId().equals(save.worldId())) {
            throw new IOException("Waypoint save is outside a recognized storage location");
        }
        return source;
    }

    /**
     * Maps dimension ids to loaded data in sorted id order. It picks one primary file per
     * dimension and requires some recovery candidate to look like waypoint JSON. It then loads
     * through WaypointStorage with its backup fallback; a dimension failing either step is left
     * out.
     */
    private static Map<String, WaypointStorage.LoadResult> loadDimensions(Source source) throws IOException {
        checkNoLinks(source.path());
        Map<String, Path> paths = new TreeMap<>();
        if (source.flat()) {
            // A flat legacy file holds only overworld data.
            paths.put("minecraft:overworld", source.path());
        } else {
            for (Path file : children(source.path())) {
                // Backup names like overworld.json.bak count for their primary, while non-.json
                // entries, including the backups folder itself, give null and are ignored.
                String name = primaryName(file.getFileName().toString());
                addDimension(paths, source.path(), name);
            }
            // Timestamped copies in backups/ add a dimension whose primary file may be missing,
            // e.g. nether.json plus a stamp maps to minecraft:the_nether.
            for (Path file : children(source.path().resolve("backups"))) {
                String name = file.getFileName().toString();
                if (!name.endsWith(".json")) {
                    continue;
                }
                String stem = name.substring(0, name.length() - 5);
                String dimension = TIMESTAMP.matcher(stem).replaceFirst("");
                if (!dimension.equals(stem)) {
                    addDimension(paths, source.path(), dimension + ".json");
                }
            }
        }
        Map<String, WaypointStorage.LoadResult> loaded = new TreeMap<>();
        for (Map.Entry<String, Path> entry : paths.entrySet()) {
            Path primary = entry.getValue();
            List<Path> candidates = recoveryPaths(primary);
            boolean recognized = false;
            // The loop does not stop at the first recognized file, so checkNoLinks covers every
            // candidate and a link on any of them aborts the whole source.
            for (Path candidate : candidates) {
                checkNoLinks(candidate);
                if (recognizedJson(candidate)) {
                    recognized = true;
                }
            }
            if (!recognized) {
                continue;
            }
            // A null result means no candidate could be loaded, so the dimension is dropped.
            WaypointStorage.LoadResult result = WaypointStorage.tryLoadWithBackups(primary);
            if (result != null) {
                loaded.put(entry.getKey(), result);
            }
        }
        return loaded;
    }

    /**
     * Turns a primary file name into a dimension id and records it. For example, overworld.json
     * gives minecraft:overworld, and mymod_sky_lands.json gives mymod:sky_lands, split at the
     * first underscore. Overworld.json gives no id because the pattern accepts only lowercase.
     */
    private static void addDimension(Map<String, Path> paths, Path directory, String filename) {
        if (filename == null) {
            return;
        }
        String stem = filename.substring(0, filename.length() - 5);
        String id = switch (stem) {
            case "overworld" -> "minecraft:overworld";
            case "nether" -> "minecraft:the_nether";
            case "end" -> "minecraft:the_end";
            default -> {
                // "namespace_path" file names map to "namespace:path" dimension ids
                int separator = stem.indexOf('_');
                yield DIMENSION.matcher(stem).matches()
                        ? stem.substring(0, separator) + ":" + stem.substring(separator + 1)
                        : null;
            }
        };
        // A minecraft_ name replaces an existing entry, so minecraft_overworld.json wins over
        // overworld.json whichever is seen first; otherwise the first file found for an id is
        // kept.
        if (id != null && (!paths.containsKey(id) || stem.startsWith("minecraft_"))) {
            paths.put(id, directory.resolve(filename));
        }
    }

    /**
     * Lists every file that may hold a dimension's data: the primary, its .bak and .pre-v11.bak
     * siblings, then the files WaypointBackupStore accepts as backups of it, in sorted order.
     * Entries need not exist, because recognizedJson rejects missing ones.
     */
    private static List<Path> recoveryPaths(Path primary) throws IOException {
        List<Path> paths = new ArrayList<>();
        paths.add(primary);
        paths.add(primary.resolveSibling(primary.getFileName() + ".bak"));
        paths.add(primary.resolveSibling(primary.getFileName() + ".pre-v11.bak"));
        String prefix = WaypointBackupStore.backupPrefix(primary);
        for (Path path : children(WaypointBackupStore.backupDir(primary))) {
            String name = path.getFileName().toString();
            if (WaypointBackupStore.isBackupOf(primary, path)) {
                paths.add(path);
            }
        }
        return paths;
    }

    /**
     * Accepts an array of objects that each have x and z (an empty array counts), or an object
     * with an "items" or "waypoints" array. An object whose schema is not "rennotec.dimension"
     * is rejected, and any read or parse error yields false.
     */
    private static boolean recognizedJson(Path path) {
        // A missing candidate such as an absent .bak counts as unrecognized.
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            return false;
        }
        try (BufferedReader reader = Files.newBufferedReader(path)) {
            JsonElement element = JsonParser.parseReader(reader);
            if (element.isJsonArray()) {
                return element.getAsJsonArray().isEmpty() || element.getAsJsonArray().asList().stream().allMatch(item ->
                        item.isJsonObject() && item.getAsJsonObject().has("x") && item.getAsJsonObject().has("z"));
            }
            if (!element.isJsonObject()) {
                return false;
            }
            JsonObject object = element.getAsJsonObject();
            // A schema value that is not a string makes getAsString throw, which the catch turns
            // into false.
            if (object.has("schema") && !"rennotec.dimension".equals(object.get("schema").getAsString())) {
                return false;
            }
            return object.has("items") && object.get("items").isJsonArray()
                    || object.has("waypoints") && object.get("waypoints").isJsonArray();
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Reads the "name" field of lan-profile.meta in a server save folder. The fallback is returned
     * for a linked, missing or over-4096-byte file, a parse error or a missing name. A name that
     * is blank or longer than 256 characters also gives the fallback.
     */
    private static String friendlyTitle(Path directory, String fallback) {
        Path metadata = directory.resolve("lan-profile.meta");
        try {
            checkNoLinks(metadata);
            if (!Files.isRegularFile(metadata) || Files.size(metadata) > 4096L) {
                return fallback;
            }
            try (BufferedReader reader = Files.newBufferedReader(metadata)) {
                JsonObject object = JsonParser.parseReader(reader).getAsJsonObject();
                String name = object.get("name").getAsString();
                return !name.isBlank() && name.length() <= 256 ? name : fallback;
            }
        } catch (IOException | RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Strips a .pre-v11.bak or .bak suffix and returns the name only if it then ends in .json. The
     * longer suffix is tested first because it also ends in .bak: x.json.pre-v11.bak gives x.json,
     * and notes.txt gives null.
     */
    private static String primaryName(String filename) {
        String name = filename;
        if (name.endsWith(".pre-v11.bak")) {
            name = name.substring(0, name.length() - ".pre-v11.bak".length());
        } else if (name.endsWith(".bak")) {
            name = name.substring(0, name.length() - 4);
        }
        return name.endsWith(".json") ? name : null;
    }

    /**
     * For a flat file the id drops .json; ids starting with sp_ are singleplayer, and all others
     * are treated as server saves.
     */
    private static Source legacy(Path path, boolean flat) {
        String name = path.getFileName().toString();
        String id = flat ? name.substring(0, name.length() - 5) : name;
        return new Source(id.startsWith("sp_") ? ModPaths.WorldKind.SINGLEPLAYER : ModPaths.WorldKind.SERVER,
                id, path, flat, true);
    }

    /**
     * The match ignores case, so Rennotec-data or .LAN-COPY-1 are skipped as well.
     */
    private static boolean reserved(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return RESERVED.contains(lower)
                || lower.startsWith("rennotec")
                || lower.startsWith(".lan-copy-");
    }

    /**
     * Absolute and normalized so that the equals() checks against other normalized paths in
     * validateSource match.
     */
    private static Path root() {
        return ModPaths.baseDir().toAbsolutePath().normalize();
    }

    /**
     * A symbolic link to a folder does not count as a plain directory.
     */
    private static boolean plainDirectory(Path path) {
        return Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(path);
    }

    /**
     * Entries are sorted by path, so listing and dimension precedence do not depend on file system
     * order. A missing or non-directory path yields an empty list, while a link on the path
     * throws.
     */
    private static List<Path> children(Path path) throws IOException {
        checkNoLinks(path);
        if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            return List.of();
        }
        try (Stream<Path> stream = Files.list(path)) {
            return stream.sorted().toList();
        }
    }

    /**
     * Checks the path and each ancestor up to the file-system root, so a link in any parent folder
     * is refused, not only one at the final entry.
     */
    private static void checkNoLinks(Path path) throws IOException {
        for (Path current = path.toAbsolutePath(); current != null; current = current.getParent()) {
            if (Files.isSymbolicLink(current)) {
                throw new UnsafeSaveException();
            }
        }
    }
}
