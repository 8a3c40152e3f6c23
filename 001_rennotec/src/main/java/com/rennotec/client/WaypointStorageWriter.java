/*
 * Saves the waypoint root JSON to disk by way of a temp file: it is pretty-printed to
 * "<name>.tmp", reloaded through WaypointStorage.tryLoad to confirm it reads back, then moved over
 * the real file. Before replacing, it stops when content is unchanged, keeps a one-time pre-v11
 * copy when the save first gains "v11Clumps", and stores a backup of the current file through
 * WaypointBackupStore. Most I/O failures are swallowed, so write returns without reporting them.
 */
package com.rennotec.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rennotec.WaypointsMod;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

final class WaypointStorageWriter {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private WaypointStorageWriter() {}

    static void write(Path filePath, JsonObject rootObj) {
        SaveMigration.ensureOldDataBackupIfNeeded();
        try {
            Files.createDirectories(filePath.getParent());
        } catch (IOException ignored) {
        }

        Path tempPath = filePath.resolveSibling(filePath.getFileName().toString() + ".tmp");
        try (BufferedWriter writer = Files.newBufferedWriter(tempPath)) {
            GSON.toJson(rootObj, writer);
        } catch (IOException ignored) {
            return;
        }

        // A temp file that does not load back is deleted, and the existing file is left as it was.
        if (WaypointStorage.tryLoad(tempPath) == null) {
            try {
                Files.deleteIfExists(tempPath);
            } catch (IOException ignored) {
            }
            return;
        }

        try {
            // Identical content means no move and no new backup; only pruning runs.
            if (Files.exists(filePath) && WaypointBackupStore.sameFileContent(filePath, tempPath)) {
                Files.deleteIfExists(tempPath);
                WaypointBackupStore.pruneBackups(filePath, WaypointStorageWriter::isLoadable);
                return;
            }
        } catch (IOException ignored) {
        }

        // The ".pre-v11.bak" copy is made once, only if the current file parses and lacks
        // "v11Clumps"; if this step fails, the save is abandoned and the old file stays.
        if (Files.exists(filePath) && rootObj.has("v11Clumps")) {
            try {
                Path preV11Backup = filePath.resolveSibling(filePath.getFileName() + ".pre-v11.bak");
                if (!Files.exists(preV11Backup))
                    try (BufferedReader reader = Files.newBufferedReader(filePath)) {
                        JsonElement original = GSON.fromJson(reader, JsonElement.class);
                        if (original != null && (!original.isJsonObject() || !original.getAsJsonObject().has("v11Clumps")))
                            Files.copy(filePath, preV11Backup);
                    }
            } catch (IOException | RuntimeException exception) {
                WaypointsMod.LOGGER.error("Cannot preserve pre-v11 waypoint backup", exception);
                return;
            }
        }

        try {
            if (Files.exists(filePath)) WaypointBackupStore.writeBackup(filePath, WaypointStorageWriter::isLoadable);
        } catch (IOException ignored) {
        }

        try {
            // Tries an atomic replace first, then a plain replacing move if that fails.
            Files.move(tempPath, filePath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicFailure) {
            try {
                Files.move(tempPath, filePath, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) {
            }
        }
        WaypointBackupStore.pruneBackups(filePath, WaypointStorageWriter::isLoadable);
    }

    /**
     * Filter passed to WaypointBackupStore: a file counts as loadable when tryLoad returns
     * non-null.
     */
    private static boolean isLoadable(Path file) {
        return WaypointStorage.tryLoad(file) != null;
    }
}
