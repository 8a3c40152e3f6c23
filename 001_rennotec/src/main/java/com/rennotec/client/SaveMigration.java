/*
 * Copies the mod's older save files into a sibling backup folder, at most once per launch, before
 * they can be migrated. ensureOldDataBackupIfNeeded builds the backup in a ".tmp" sibling and
 * fills it through copyLegacyFiles. It then adds a readme and moves the folder into place, so the
 * final folder only appears once copying has finished. Files are picked by content: waypoint JSON
 * counts as legacy unless it carries the current format or schema markers, and the config counts
 * as legacy while its saveMigrationVersion is below CURRENT_SAVE_MIGRATION_VERSION. An existing
 * backup folder is never rebuilt; it only gets a missing readme added.
 */
package com.rennotec.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Locale;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SaveMigration {
    /**
     * Compared against the config's "saveMigrationVersion"; a config whose value is missing,
     * unreadable or lower than this is copied into the backup.
     */
    public static final int CURRENT_SAVE_MIGRATION_VERSION = 1;

    private static final Logger LOGGER = LoggerFactory.getLogger("rennotec");
    private static final Gson GSON = new GsonBuilder().create();
    private static final String OLD_BACKUP_FOLDER = "rennotec_old";

    /**
     * Set by the first call each launch and cleared only by resetForTests; together with the
     * synchronized entry point it makes later calls return at once.
     */
    private static volatile boolean backupChecked;

    private SaveMigration() {
    }

    /**
     * Places the backup beside the base directory: for a base of /game/rennotec the result is
     * /game/rennotec_old. A base path without a parent, such as a filesystem root, falls back to
     * the game directory instead.
     */
    public static Path oldBackupDir() {
        Path base = ModPaths.baseDir();
        Path abs = base.toAbsolutePath().normalize();
        Path parent = abs.getParent();
        Path root = parent != null ? parent : ModPaths.gameDir();
        return root.resolve(OLD_BACKUP_FOLDER);
    }

    public static synchronized void ensureOldDataBackupIfNeeded() {
        if (backupChecked) {
            return;
        }
        // The flag is set before any work, so a backup that fails or finds nothing is not retried
        // until the next launch or resetForTests.
        backupChecked = true;

        Path oldDir = ModPaths.baseDir();
        if (!Files.exists(oldDir)) {
            return;
        }

        Path backupDir = oldBackupDir();
        // An existing backup is kept as it is, so the first copy of the old data is never
        // overwritten by later launches.
        if (Files.exists(backupDir)) {
            ensureReadme(backupDir);
            return;
        }

        // For a backup folder rennotec_old the temporary folder is rennotec_old.tmp in the same
        // parent, which is the shape deleteTempBackupIfSafe accepts for deletion.
        Path tempBackupDir = backupDir.resolveSibling(backupDir.getFileName().toString() + ".tmp");
        try {
            // Clears a temporary folder left by an interrupted earlier run, so the copies below
            // don't hit files that already exist.
            deleteTempBackupIfSafe(tempBackupDir, backupDir);
            Files.createDirectories(tempBackupDir);
            boolean copiedLegacyFiles = copyLegacyFiles(oldDir, tempBackupDir);
            // With nothing legacy to copy, no backup folder is created, and because backupChecked
            // is already set this is not checked again this launch.
            if (!copiedLegacyFiles) {
                deleteTempBackupIfSafe(tempBackupDir, backupDir);
                LOGGER.info("Skipped rennoTec pre-0.6.0 backup because no legacy files were found in {}", oldDir);
                return;
            }

            ensureReadme(tempBackupDir);
            try {
                // The rename is atomic where the file system supports it; otherwise a plain move
                // is tried, and a failure of either lands in the catch below.
                Files.move(tempBackupDir, backupDir, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(tempBackupDir, backupDir);
            }
            LOGGER.info("Created rennoTec pre-0.6.0 backup at {}", backupDir);
        } catch (Exception e) {
            // Cleanup failures are swallowed so that the original cause is the one logged.
            try {
                deleteTempBackupIfSafe(tempBackupDir, backupDir);
            } catch (Exception ignored) {
            }
            LOGGER.warn("Failed to create rennoTec pre-0.6.0 backup at {}", backupDir, e);
        }
    }

    /** Test-only hook: resets the "already ran this launch" guard. */
    public static synchronized void resetForTests() {
        backupChecked = false;
    }

    /**
     * Returns whether at least one file or folder was copied. Worlds and the config are handled by
     * dedicated rules first, and the scan of other top-level entries skips those names through
     * isReservedTopLevelPath so nothing is copied twice.
     */
    private static boolean copyLegacyFiles(Path sourceRoot, Path targetRoot) throws IOException {
        boolean copied = false;

        Path legacyWorlds = findDirectChild(sourceRoot, "worlds");
        if (legacyWorlds != null && Files.exists(legacyWorlds)) {
            copied |= copyLegacyWaypointTree(legacyWorlds, targetRoot.resolve("worlds"));
        }

        Path config = sourceRoot.resolve("config").resolve("rennotec.json");
        boolean legacyConfig = isLegacyConfig(config);
        if (legacyConfig) {
            copyFile(config, targetRoot.resolve("config").resolve("rennotec.json"));
            copied = true;
        }

        Path configBackup = sourceRoot.resolve("config").resolve("rennotec.json.bak");
        // The config backup is copied when it is legacy itself, or whatever its content when the
        // main config is legacy, keeping the pair together.
        if (isLegacyConfig(configBackup) || (legacyConfig && Files.exists(configBackup))) {
            copyFile(configBackup, targetRoot.resolve("config").resolve("rennotec.json.bak"));
            copied = true;
        }

        try (Stream<Path> stream = Files.list(sourceRoot)) {
            for (Path child : stream.toList()) {
                String name = child.getFileName().toString();
                if (isReservedTopLevelPath(name)) {
                    continue;
                }
                // A top-level folder is copied whole, non-JSON files included, as soon as any JSON
                // file anywhere beneath it is a legacy waypoint save.
                if (Files.isRegularFile(child) && name.toLowerCase(Locale.ROOT).endsWith(".json") && isLegacyWaypointSave(child)) {
                    copyFile(child, targetRoot.resolve(name));
                    copied = true;
                } else if (Files.isDirectory(child) && containsLegacyWaypointSave(child)) {
                    copyTree(child, targetRoot.resolve(name));
                    copied = true;
                }
            }
        }
        return copied;
    }

    /**
     * Matches case-insensitively; "rennotec_old" is skipped so a backup folder inside the base
     * directory is not copied into itself.
     */
    private static boolean isReservedTopLevelPath(String name) {
        String normalized = name.toLowerCase(Locale.ROOT);
        return "config".equals(normalized)
                || "worlds".equals(normalized)
                || "rennotec_old".equals(normalized);
    }

    /**
     * Matches the exact, case-sensitive name, unlike isReservedTopLevelPath; returns null when no
     * child has that name.
     */
    private static Path findDirectChild(Path dir, String exactName) throws IOException {
        try (Stream<Path> stream = Files.list(dir)) {
            for (Path child : stream.toList()) {
                if (child.getFileName().toString().equals(exactName)) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Applies the same per-entry rule as the top-level scan in copyLegacyFiles one level down
     * inside the worlds folder, with no reserved names.
     */
    private static boolean copyLegacyWaypointTree(Path sourceRoot, Path targetRoot) throws IOException {
        boolean copied = false;
        try (Stream<Path> stream = Files.list(sourceRoot)) {
            for (Path child : stream.toList()) {
                String name = child.getFileName().toString();
                if (Files.isRegularFile(child)
                        && name.toLowerCase(Locale.ROOT).endsWith(".json")
                        && isLegacyWaypointSave(child)) {
                    copyFile(child, targetRoot.resolve(name));
                    copied = true;
                } else if (Files.isDirectory(child) && containsLegacyWaypointSave(child)) {
                    copyTree(child, targetRoot.resolve(name));
                    copied = true;
                }
            }
        }
        return copied;
    }

    private static boolean containsLegacyWaypointSave(Path dir) throws IOException {
        try (Stream<Path> stream = Files.walk(dir)) {
            return stream
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                    .anyMatch(SaveMigration::isLegacyWaypointSave);
        }
    }

    /**
     * An array root counts as legacy, and so does an object that has "version" or "waypoints" and
     * lacks the current markers; other primitives and empty files do not. Any read or parse
     * failure returns true, so a file that cannot be parsed still ends up in the backup.
     */
    private static boolean isLegacyWaypointSave(Path path) {
        if (!Files.isRegularFile(path)) {
            return false;
        }
        try (Reader reader = Files.newBufferedReader(path)) {
            JsonElement root = GSON.fromJson(reader, JsonElement.class);
            if (root == null || root.isJsonNull()) {
                return false;
            }
            if (root.isJsonArray()) {
                return true;
            }
            if (!root.isJsonObject()) {
                return false;
            }
            JsonObject obj = root.getAsJsonObject();
            if (isCurrentDimensionSave(obj)) {
                return false;
            }
            return obj.has("version") || obj.has("waypoints");
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * A numeric "format" of 10 or more, or a "schema" starting with "rennotec.", marks the
     * current layout. A missing or non-numeric format reads as -1.
     */
    private static boolean isCurrentDimensionSave(JsonObject obj) {
        if (getInt(obj, "format", -1) >= 10) {
            return true;
        }
        JsonElement schema = obj.get("schema");
        return schema != null && schema.isJsonPrimitive() && schema.getAsString().startsWith("rennotec.");
    }

    /**
     * Unlike the waypoint check, a missing file returns false, while unparseable content or a
     * non-object root counts as legacy. Example: {"saveMigrationVersion":1} is current, while {}
     * reads as 0 and is legacy.
     */
    private static boolean isLegacyConfig(Path path) {
        if (!Files.isRegularFile(path)) {
            return false;
        }
        try (Reader reader = Files.newBufferedReader(path)) {
            JsonElement root = GSON.fromJson(reader, JsonElement.class);
            if (root == null || !root.isJsonObject()) {
                return true;
            }
            JsonObject obj = root.getAsJsonObject();
            return getInt(obj, "saveMigrationVersion", 0) < CURRENT_SAVE_MIGRATION_VERSION;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * A non-numeric string or a boolean makes getAsInt throw, which returns the fallback, just as
     * a missing field or an object or array value does.
     */
    private static int getInt(JsonObject obj, String name, int fallback) {
        JsonElement el = obj.get(name);
        if (el == null || !el.isJsonPrimitive()) {
            return fallback;
        }
        try {
            return el.getAsInt();
        } catch (Exception e) {
            return fallback;
        }
    }

    private static void copyTree(Path sourceRoot, Path targetRoot) throws IOException {
        try (Stream<Path> stream = Files.walk(sourceRoot)) {
            for (Path source : stream.toList()) {
                // Files.walk yields the source root first, whose relative path is empty, so the
                // target root itself is created before anything inside it.
                Path relative = sourceRoot.relativize(source);
                Path target = targetRoot.resolve(relative);
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else {
                    Path parent = target.getParent();
                    if (parent != null) {
                        Files.createDirectories(parent);
                    }
                    // Copies without REPLACE_EXISTING, so an existing target makes this throw and
                    // aborts the whole backup.
                    Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }

    private static void copyFile(Path source, Path target) throws IOException {
        Path parent = target.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
    }

    private static void deleteTempBackupIfSafe(Path tempBackupDir, Path finalBackupDir) throws IOException {
        if (tempBackupDir == null || finalBackupDir == null || !Files.exists(tempBackupDir)) {
            return;
        }
        Path temp = tempBackupDir.toAbsolutePath().normalize();
        Path expectedParent = finalBackupDir.toAbsolutePath().normalize().getParent();
        // Deletion only proceeds for a folder that sits in the same parent as the final backup and
        // whose name ends in ".tmp"; anything else throws instead of being removed.
        if (expectedParent == null || !expectedParent.equals(temp.getParent()) || !temp.getFileName().toString().endsWith(".tmp")) {
            throw new IOException("Refusing to delete unexpected migration temp path: " + temp);
        }
        try (Stream<Path> stream = Files.walk(temp)) {
            for (Path path : stream.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }

    /**
     * Leaves an existing readme untouched; a write failure is only logged, so a missing readme
     * never fails the backup.
     */
    private static void ensureReadme(Path backupDir) {
        Path readme = backupDir.resolve("readme.txt");
        if (Files.exists(readme)) {
            return;
        }
        String text = """
                This folder contains legacy pre-0.6.0 rennoTec files copied before the 0.6.0 migration.

                To downgrade back to the previous version:

                1. Close Minecraft.
                2. Delete the current .minecraft/rennotec folder.
                3. Rename .minecraft/rennotec_old to .minecraft/rennotec.
                4. Launch the older version of the mod.
                """;
        try {
            Files.createDirectories(backupDir);
            Files.writeString(readme, text);
        } catch (IOException e) {
            LOGGER.warn("Failed to write rennoTec migration backup readme at {}", readme, e);
        }
    }
}
