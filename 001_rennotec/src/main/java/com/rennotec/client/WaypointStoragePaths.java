/*
 * Works out where each dimension's waypoint JSON file lives for a world and copies data forward
 * from older layouts. The newest layout is a per-location directory from `ModPaths.worldDir`, used
 * whenever `WaypointStorage.getActiveLocation()` is non-null. Otherwise files sit under
 * `worldsDir/<worldId>`. Older layouts are `baseDir/<worldId>/<fileName>` and a single
 * `baseDir/<worldId>.json` that held only the overworld. The migration helpers copy from those
 * layouts without deleting the source, and `hasData` probes every layout in turn.
 */
package com.rennotec.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Filesystem and storage-location path helpers for {@link WaypointStorage}.
 */
final class WaypointStoragePaths {

    private WaypointStoragePaths() {
    }

    static Path getLegacyPath(String worldId) {
        return ModPaths.baseDir().resolve(worldId + ".json");
    }

    /**
     * A null dimension means the overworld. The active location wins over `worldId`, which is then
     * ignored; without one, the key's own `fileName` is used rather than `dimensionFileName`.
     */
    static Path getPath(String worldId, WaypointStorage.DimensionKey dimension) {
        WaypointStorage.DimensionKey dim = dimension != null ? dimension : WaypointStorage.DimensionKey.OVERWORLD;
        WaypointStorage.WorldLocation loc = WaypointStorage.getActiveLocation();
        if (loc != null) {
            return ModPaths.worldDir(loc.kind(), loc.safeName()).resolve(ModPaths.dimensionFileName(dim.id));
        }
        Path dir = ModPaths.worldsDir().resolve(worldId);
        return dir.resolve(dim.fileName);
    }

    static Path getPathForDimensionId(String worldId, String dimensionId) {
        WaypointStorage.WorldLocation loc = WaypointStorage.getActiveLocation();
        if (loc != null) {
            return ModPaths.worldDir(loc.kind(), loc.safeName()).resolve(ModPaths.dimensionFileName(dimensionId));
        }
        // A built-in key is recognised by its id matching the request exactly, and goes through
        // `getPath` to keep its `fileName`. Any other id gets a `dimensionFileName` under the
        // worlds dir, so custom dimensions still get a distinct file.
        WaypointStorage.DimensionKey dim = WaypointStorage.DimensionKey.fromId(dimensionId);
        if (dim.id.equals(dimensionId)) {
            return getPath(worldId, dim);
        }
        return ModPaths.worldsDir().resolve(worldId).resolve(ModPaths.dimensionFileName(dimensionId));
    }

    /**
     * Rebuilds dimension ids from the file names in the active location's directory, dropping
     * duplicates and keeping listing order. It returns an empty list when there is no active
     * location, no directory, or a listing error.
     */
    static List<String> listDimensionIdsForActiveLocation() {
        WaypointStorage.WorldLocation loc = WaypointStorage.getActiveLocation();
        if (loc == null) {
            return List.of();
        }
        Path dir = ModPaths.worldDir(loc.kind(), loc.safeName());
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        try (Stream<Path> stream = Files.list(dir)) {
            stream.forEach(p -> {
                String name = p.getFileName().toString();
                if (!name.endsWith(".json")) {
                    return;
                }
                if (name.endsWith(".tmp") || name.endsWith(".bak")) {
                    return;
                }
                String stem = name.substring(0, name.length() - ".json".length());
                String id;
                if ("minecraft_overworld".equals(stem)) {
                    id = "minecraft:overworld";
                } else if ("minecraft_the_nether".equals(stem)) {
                    id = "minecraft:the_nether";
                } else if ("minecraft_the_end".equals(stem)) {
                    id = "minecraft:the_end";
                } else {
                    // Only the first underscore becomes a colon, so a stem `a_b_c` gives `a:b_c`.
                    // A stem starting with `_` (split 0) or with no underscore is kept as the id
                    // unchanged.
                    int split = stem.indexOf('_');
                    id = split > 0 ? (stem.substring(0, split) + ":" + stem.substring(split + 1)) : stem;
                }
                if (!out.contains(id)) {
                    out.add(id);
                }
            });
        } catch (IOException ignored) {
        }
        return out;
    }

    static Path getLegacyWorldDirPath(String worldId, WaypointStorage.DimensionKey dimension) {
        Path dir = ModPaths.baseDir().resolve(worldId);
        return dir.resolve(dimension != null ? dimension.fileName : WaypointStorage.DimensionKey.OVERWORLD.fileName);
    }

    static Path getLegacyWorldsPath(String worldId, WaypointStorage.DimensionKey dimension) {
        Path dir = ModPaths.worldsDir().resolve(worldId);
        return dir.resolve(dimension != null ? dimension.fileName : WaypointStorage.DimensionKey.OVERWORLD.fileName);
    }

    /**
     * Copies baseDir/<worldId> into the worlds dir and leaves the source in place. It runs only
     * while the target folder is absent, and the target is created before copying, so a later call
     * returns early. If any copy fails the target is removed again so a later call retries.
     */
    static void migrateLegacyWorldFolderIfNeeded(String worldId) {
        if (worldId == null || worldId.isBlank()) {
            return;
        }
        Path legacyDir = ModPaths.baseDir().resolve(worldId);
        Path newDir = ModPaths.worldsDir().resolve(worldId);
        if (!Files.exists(legacyDir) || Files.exists(newDir)) {
            return;
        }

        try {
            Files.createDirectories(newDir);
        } catch (IOException ignored) {
        }
        // A one-element array lets the lambda record a failure, since lambdas can only capture
        // effectively final locals.
        boolean[] failed = {false};
        try (Stream<Path> walk = Files.walk(legacyDir)) {
            walk.forEach(p -> {
                try {
                    Path rel = legacyDir.relativize(p);
                    Path dst = newDir.resolve(rel);
                    if (Files.isDirectory(p)) {
                        Files.createDirectories(dst);
                    } else {
                        try {
                            Files.createDirectories(dst.getParent());
                        } catch (IOException ignored) {
                        }
                        Files.copy(p, dst, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                    }
                } catch (Exception e) {
                    failed[0] = true;
                }
            });
        } catch (Exception e) {
            failed[0] = true;
        }
        if (failed[0]) {
            deleteTree(newDir);
        }
    }

    /**
     * Deletes a tree on a best-effort basis and ignores any file that can't be removed.
     */
    private static void deleteTree(Path dir) {
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse path order puts every child before its parent, so directories are already
            // empty when their own delete runs.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    Files.deleteIfExists(p);
                } catch (IOException ignored) {
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Copies the single-file layout into the overworld file under the worlds dir, but only while
     * that target is absent. The copy has no `REPLACE_EXISTING`, so it never overwrites, and a
     * failed copy leaves nothing to block a retry.
     */
    static void migrateLegacyToOverworldIfNeeded(String worldId) {
        if (worldId == null || worldId.isBlank()) {
            return;
        }
        Path legacy = getLegacyPath(worldId);
        Path overworld = getLegacyWorldsPath(worldId, WaypointStorage.DimensionKey.OVERWORLD);
        if (!Files.exists(legacy) || Files.exists(overworld)) {
            return;
        }

        try {
            Files.createDirectories(overworld.getParent());
        } catch (IOException ignored) {
        }
        try {
            Files.copy(legacy, overworld, StandardCopyOption.COPY_ATTRIBUTES);
        } catch (IOException ignored) {
        }
    }

    /**
     * Checks the layouts from newest to oldest and stops at the first file that exists. The single
     * `<worldId>.json` only counts for the overworld, because that layout held no other dimension.
     */
    static boolean hasData(String worldId, WaypointStorage.DimensionKey dimension) {
        if (worldId == null || worldId.isBlank()) {
            return false;
        }
        WaypointStorage.DimensionKey dim = dimension != null ? dimension : WaypointStorage.DimensionKey.OVERWORLD;

        if (Files.exists(getPath(worldId, dim))) {
            return true;
        }

        if (Files.exists(getLegacyWorldsPath(worldId, dim))) {
            return true;
        }

        if (Files.exists(getLegacyWorldDirPath(worldId, dim))) {
            return true;
        }

        return dim == WaypointStorage.DimensionKey.OVERWORLD && Files.exists(getLegacyPath(worldId));
    }

    /**
     * Only the three built-in dimensions are probed, so a world with only custom-dimension files
     * reports false.
     */
    static boolean hasAnyData(String worldId) {
        if (worldId == null || worldId.isBlank()) {
            return false;
        }
        return hasData(worldId, WaypointStorage.DimensionKey.OVERWORLD)
            || hasData(worldId, WaypointStorage.DimensionKey.NETHER)
            || hasData(worldId, WaypointStorage.DimensionKey.END);
    }

    /**
     * Copies one world id's data to another and merges into a target that may already exist. Files
     * already at the target are left untouched, and per-file errors are swallowed.
     */
    static void migrateWorldIdIfNeeded(String fromWorldId, String toWorldId) {
        if (fromWorldId == null || fromWorldId.isBlank() || toWorldId == null || toWorldId.isBlank()) {
            return;
        }
        if (fromWorldId.equals(toWorldId)) {
            return;
        }

        // Both legacy migrations run first so that old-layout data for the source id reaches
        // `worldsDir/<from>` before it is walked below.
        migrateLegacyWorldFolderIfNeeded(fromWorldId);
        migrateLegacyToOverworldIfNeeded(fromWorldId);

        Path srcDir = ModPaths.worldsDir().resolve(fromWorldId);
        if (!Files.exists(srcDir)) {
            return;
        }

        Path dstDir = ModPaths.worldsDir().resolve(toWorldId);
        try {
            Files.createDirectories(dstDir);
        } catch (IOException ignored) {
        }
        try (Stream<Path> walk = Files.walk(srcDir)) {
            walk.forEach(p -> {
                try {
                    Path rel = srcDir.relativize(p);
                    Path dst = dstDir.resolve(rel);
                    if (Files.isDirectory(p)) {
                        Files.createDirectories(dst);
                    } else if (!Files.exists(dst)) {
                        try {
                            Files.createDirectories(dst.getParent());
                        } catch (IOException ignored) {
                        }
                        Files.copy(p, dst, StandardCopyOption.COPY_ATTRIBUTES);
                    }
                } catch (Exception ignored) {
                }
            });
        } catch (Exception ignored) {
        }
    }
}
