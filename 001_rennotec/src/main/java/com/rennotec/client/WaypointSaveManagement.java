/*
 * Changes listed waypoint saves: it renames a save's display label or moves the save into Deleted
 * Saves. Both operations first confirm through WaypointSaveCatalog.list() that the save is still
 * listed with the same directory and kind. archive() plans every move before touching anything. It
 * then moves files one at a time and moves completed ones back if a later move fails.
 */
package com.rennotec.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

public final class WaypointSaveManagement {
    private WaypointSaveManagement() {}

    public static void rename(WaypointSaveCatalog.Save save, String label) throws IOException {
        validate(save);
        WaypointSaveLabels.rename(save.directory(), label);
    }

    /**
     * Returns the new folder, Deleted Saves/<kind folder>/<random UUID>; the catalog treats
     * "deleted saves" as reserved, so archived files are not listed again.
     */
    public static Path archive(WaypointSaveCatalog.Save save, Path activeDirectory) throws IOException {
        validate(save);
        Path source = save.directory().toAbsolutePath().normalize();
        // Refuses the save the caller reports as in use; a null activeDirectory skips this check.
        if (activeDirectory != null && source.equals(activeDirectory.toAbsolutePath().normalize())) {
            throw new IOException("Leave this world before deleting its waypoint save.");
        }
        Path destination = ModPaths.baseDir().toAbsolutePath().normalize()
                .resolve("Deleted Saves")
                .resolve(save.kind().folderName())
                .resolve(UUID.randomUUID().toString());
        // Parts of the destination that do not exist yet are not links, so this only rejects
        // existing linked folders on the way.
        for (Path parent = destination; parent != null; parent = parent.getParent()) {
            if (Files.isSymbolicLink(parent)) {
                throw new IOException("Invalid deleted-save location.");
            }
        }
        Map<Path, Path> moves = new LinkedHashMap<>();
        // A folder save moves as one unit. A flat legacy file takes its .bak and .pre-v11.bak
        // siblings and its matching copies from the sibling backups folder with it. For example,
        // root/sp_foo.json goes to <uuid>/sp_foo.json and its timestamped copies go to
        // <uuid>/backups/.
        if (Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS)) {
            moves.put(source, destination.resolve(source.getFileName()));
        } else {
            for (String suffix : List.of("", ".bak", ".pre-v11.bak")) {
                Path file = source.resolveSibling(source.getFileName() + suffix);
                if (Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                    moves.put(file, destination.resolve(file.getFileName()));
                }
            }
            Path backups = source.getParent().resolve("backups");
            if (Files.isDirectory(backups, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(backups)) {
                try (Stream<Path> files = Files.list(backups)) {
                    files.filter(file -> Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS))
                            .filter(file -> WaypointBackupStore.isBackupOf(source, file))
                            .forEach(file -> moves.put(file, destination.resolve("backups")
                                    .resolve(file.getFileName())));
                }
            }
        }
        // Nothing left on disk to move means the save disappeared after validation.
        if (moves.isEmpty()) {
            throw new IOException("This save is no longer available.");
        }
        List<Map.Entry<Path, Path>> completed = new ArrayList<>();
        try {
            for (Map.Entry<Path, Path> move : moves.entrySet()) {
                Files.createDirectories(move.getValue().getParent());
                Files.move(move.getKey(), move.getValue());
                completed.add(move);
            }
        } catch (IOException failure) {
            // Undo the moves already done, newest first
            for (int i = completed.size() - 1; i >= 0; i--) {
                try {
                    Map.Entry<Path, Path> move = completed.get(i);
                    // A failed restore is attached to the original exception rather than replacing
                    // it, and folders already created under the destination stay in place.
                    Files.move(move.getValue(), move.getKey());
                } catch (IOException restoreFailure) {
                    failure.addSuppressed(restoreFailure);
                }
            }
            throw failure;
        }
        return destination;
    }

    private static void validate(WaypointSaveCatalog.Save save) throws IOException {
        // Rescans the whole catalog on each call; paths compare with equals, so the Save's
        // directory must be in the absolute, normalized form that list() produces.
        if (save == null || WaypointSaveCatalog.list().stream().noneMatch(found ->
                found.directory().equals(save.directory()) && found.kind() == save.kind())) {
            throw new IOException("This save is no longer available.");
        }
    }
}
