/*
 * Keeps timestamped copies of a JSON file in a "backups" directory next to it and trims that set.
 * writeBackup creates the directory and copies the primary file only when the caller's predicate
 * accepts it and no existing backup has identical bytes, then always calls pruneBackups. Pruning
 * orders the recognised backups newest first, deletes byte-identical repeats, deletes unloadable
 * ones when a loadable one exists, and keeps at most three. backupPrefix and isBackupOf define the
 * naming scheme that both steps rely on to find backups.
 */
package com.rennotec.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

final class WaypointBackupStore {
    /**
     * Cap on loadable, content-unique backups kept for one primary file, counted after duplicates
     * are removed.
     */
    private static final int MAX_BACKUPS_PER_DIMENSION = 3;

    /**
     * Fields are zero-padded and largest-first, so names sort in roughly time order; resolution is
     * one second, which is why writeBackup may need a numeric suffix.
     */
    private static final DateTimeFormatter BACKUP_TIMESTAMP =
        DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    private WaypointBackupStore() {
    }

    /**
     * A bare file name has no parent, so its backups go to "./backups"; a null path is handled the
     * same way.
     */
    static Path backupDir(Path primaryPath) {
        Path parent = primaryPath != null ? primaryPath.getParent() : null;
        if (parent == null) {
            parent = Path.of(".");
        }
        return parent.resolve("backups");
    }

    /**
     * For "waypoints.json" the prefix is "waypoints."; a name without ".json", such as "data.txt",
     * keeps its extension and becomes "data.txt.".
     */
    static String backupPrefix(Path primaryPath) {
        String fileName = primaryPath != null && primaryPath.getFileName() != null
            ? primaryPath.getFileName().toString()
            : "unknown.json";
        if (fileName.endsWith(".json")) {
            fileName = fileName.substring(0, fileName.length() - ".json".length());
        }
        return fileName + ".";
    }

    /**
     * The prefix test alone is not enough: for primary "waypoints.json", a backup of
     * "waypoints.old.json" also starts with "waypoints.", but its remainder begins with "old." and
     * fails the pattern.
     */
    static boolean isBackupOf(Path primaryPath, Path candidate) {
        String fileName = candidate.getFileName().toString();
        String prefix = backupPrefix(primaryPath);
        if (!fileName.startsWith(prefix)) {
            return false;
        }
        String middle = fileName.substring(prefix.length());
        // Accepts a timestamp, an optional "-n" counter added by writeBackup on name clashes, then
        // ".json".
        return middle.matches("\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}(?:-\\d+)?\\.json");
    }

    static void writeBackup(Path primaryPath, Predicate<Path> isLoadable) throws IOException {
        Path backupDir = backupDir(primaryPath);
        Files.createDirectories(backupDir);
        // An unloadable primary is never copied, but pruning still runs so earlier cleanup is not
        // skipped.
        if (!isLoadable.test(primaryPath)) {
            pruneBackups(primaryPath, isLoadable);
            return;
        }
        if (hasMatchingBackup(primaryPath)) {
            pruneBackups(primaryPath, isLoadable);
            return;
        }

        String timestamp = LocalDateTime.now().format(BACKUP_TIMESTAMP);
        Path backupFile = backupDir.resolve(backupPrefix(primaryPath) + timestamp + ".json");
        int suffix = 1;
        // Two backups within the same second get "-1", then "-2", and so on, so an existing file
        // is never overwritten.
        while (Files.exists(backupFile)) {
            backupFile = backupDir.resolve(backupPrefix(primaryPath) + timestamp + "-" + suffix++ + ".json");
        }

        // COPY_ATTRIBUTES keeps the primary's last-modified time, so pruneBackups orders backups
        // by when the primary was last changed rather than when it was copied.
        Files.copy(primaryPath, backupFile, StandardCopyOption.COPY_ATTRIBUTES);
        pruneBackups(primaryPath, isLoadable);
    }

    static void pruneBackups(Path primaryPath, Predicate<Path> isLoadable) {
        Path backupDir = backupDir(primaryPath);
        if (!Files.isDirectory(backupDir)) {
            return;
        }
        String prefix = backupPrefix(primaryPath);
        try (Stream<Path> files = Files.list(backupDir)) {
            List<Path> backups = files
                .filter(path -> path.getFileName().toString().startsWith(prefix))
                .filter(path -> isBackupOf(primaryPath, path))
                .sorted((a, b) -> {
                    try {
                        return Files.getLastModifiedTime(b).compareTo(Files.getLastModifiedTime(a));
                    } catch (IOException ignored) {
                        return b.getFileName().toString().compareTo(a.getFileName().toString());
                    }
                })
                .toList();

            List<Path> loadableUnique = new ArrayList<>();
            List<Path> invalid = new ArrayList<>();
            for (Path backup : backups) {
                if (!isLoadable.test(backup)) {
                    invalid.add(backup);
                    continue;
                }
                boolean duplicate = false;
                for (Path kept : loadableUnique) {
                    try {
                        // Because the list is newest first, the newest copy of each distinct
                        // content is kept and older identical ones are deleted; a read error
                        // counts as not a duplicate.
                        if (sameFileContent(backup, kept)) {
                            duplicate = true;
                            break;
                        }
                    } catch (IOException ignored) {
                    }
                }
                if (duplicate) {
                    deleteQuietly(backup);
                } else {
                    loadableUnique.add(backup);
                }
            }

            // Broken backups are only removed once at least one usable backup exists.
            if (!loadableUnique.isEmpty()) {
                invalid.forEach(WaypointBackupStore::deleteQuietly);
            }

            // With five unique loadable backups, indices 3 and 4, the oldest two, are deleted.
            for (int i = MAX_BACKUPS_PER_DIMENSION; i < loadableUnique.size(); i++) {
                deleteQuietly(loadableUnique.get(i));
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Non-regular files compare as different; the size check avoids reading both files when
     * lengths differ, and Files.mismatch returns -1 only for identical content.
     */
    static boolean sameFileContent(Path a, Path b) throws IOException {
        if (a == null || b == null || !Files.isRegularFile(a) || !Files.isRegularFile(b)) {
            return false;
        }
        if (Files.size(a) != Files.size(b)) {
            return false;
        }
        return Files.mismatch(a, b) == -1L;
    }

    /**
     * Compares the current primary against every recognised backup regardless of age, so unchanged
     * data is never backed up twice.
     */
    private static boolean hasMatchingBackup(Path primaryPath) {
        Path backupDir = backupDir(primaryPath);
        if (!Files.isDirectory(backupDir)) {
            return false;
        }
        String prefix = backupPrefix(primaryPath);
        try (Stream<Path> files = Files.list(backupDir)) {
            List<Path> backups = files
                .filter(path -> path.getFileName().toString().startsWith(prefix))
                .filter(path -> isBackupOf(primaryPath, path))
                .toList();
            for (Path backup : backups) {
                try {
                    if (sameFileContent(primaryPath, backup)) {
                        return true;
                    }
                } catch (IOException ignored) {
                }
            }
            return false;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Failures are ignored so one file that can't be deleted does not stop the rest of pruning.
     */
    private static void deleteQuietly(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException ignored) {
        }
    }
}
