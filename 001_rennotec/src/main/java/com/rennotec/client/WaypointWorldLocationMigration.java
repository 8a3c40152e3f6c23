/*
 * Copies one world location's waypoint folder into another, best-effort: only when the source
 * holds a .json file and the target holds none, walking the source tree, recreating directories
 * and copying absent files with their attributes. I/O errors are swallowed per walk or per entry,
 * so a partial copy gives callers no signal.
 */
package com.rennotec.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

public final class WaypointWorldLocationMigration {
    private WaypointWorldLocationMigration() {}

    public static void copyIfTargetEmpty(WaypointStorage.WorldLocation from,
                                         WaypointStorage.WorldLocation to) {
        if (from == null || to == null || from.equals(to)) {
            return;
        }

        Path src = ModPaths.worldDir(from.kind(), from.safeName());
        Path dst = ModPaths.worldDir(to.kind(), to.safeName());
        // The target check stops repeats: once a copy has brought .json files across, later calls
        // return here.
        if (!hasWaypointFiles(src) || hasWaypointFiles(dst)) {
            return;
        }

        try (Stream<Path> paths = Files.walk(src)) {
            // Files.walk lists a directory before its contents, so parents exist before their
            // files; the source root itself maps to dst.
            paths.forEach(path -> copyPath(src, dst, path));
        } catch (IOException ignored) {
            // Migration is best-effort; failures are ignored.
        }
    }

    private static boolean hasWaypointFiles(Path dir) {
        if (!Files.isDirectory(dir)) {
            return false;
        }
        try (Stream<Path> paths = Files.list(dir)) {
            return paths.anyMatch(path -> {
                String name = path.getFileName().toString();
                return Files.isRegularFile(path)
                        && name.endsWith(".json")
                        && !name.endsWith(".tmp")
                        && !name.endsWith(".bak");
            });
        } catch (IOException ignored) {
            return false;
        }
    }

    private static void copyPath(Path srcRoot, Path dstRoot, Path path) {
        try {
            Path dst = dstRoot.resolve(srcRoot.relativize(path));
            if (Files.isDirectory(path)) {
                Files.createDirectories(dst);
            } else if (!Files.exists(dst)) {
                Files.createDirectories(dst.getParent());
                Files.copy(path, dst, StandardCopyOption.COPY_ATTRIBUTES);
            }
        } catch (IOException ignored) {
            // Entries that fail to copy are skipped.
        }
    }
}
