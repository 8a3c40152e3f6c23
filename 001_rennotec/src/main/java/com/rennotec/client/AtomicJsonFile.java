/*
 * Saves an object as JSON in a way that keeps the old file if a write is cut short. Gson writes to
 * a sibling ".tmp" file, the current file is copied to a ".bak" sibling, and the temp file is then
 * moved over the target. The short overload passes no logger and the label "JSON". Failures show
 * only as a false return and an optional warning.
 */
package com.rennotec.client;

import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;

/** Best-effort crash-safe JSON writer. */
public final class AtomicJsonFile {
    private AtomicJsonFile() {
    }

    public static boolean write(Path path, Gson gson, Object value) {
        return write(path, gson, value, null, "JSON");
    }

    /**
     * Returns false without touching the disk when path or gson is null. A null or blank label
     * falls back to "JSON" in log messages.
     */
    public static boolean write(Path path, Gson gson, Object value, Logger logger, String label) {
        if (path == null || gson == null) {
            return false;
        }
        String fileLabel = label == null || label.isBlank() ? "JSON" : label;
        Path temp = path.resolveSibling(path.getFileName() + ".tmp");
        Path backup = path.resolveSibling(path.getFileName() + ".bak");
        try {
            Path parent = path.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            try (BufferedWriter writer = Files.newBufferedWriter(temp)) {
                gson.toJson(value, writer);
            }
            // The backup is taken only after the new content is fully written, so a failed
            // serialization leaves both the target and the backup untouched.
            if (Files.exists(path)) {
                try {
                    // Keep the previous file as a backup before replacing it.
                    Files.copy(path, backup, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                } catch (IOException backupError) {
                    // Do not block the current state write on backup refresh failure.
                }
            }
            // Where the file system cannot move atomically, the fallback still replaces the
            // target, just without the atomic guarantee.
            try {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicMoveError) {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException error) {
            if (logger != null) {
                logger.warn("Failed to save {} to {}", fileLabel, path, error);
            }
            // Removes a half-written .tmp from beside the target. If this cleanup fails it is
            // logged, and the result stays false either way.
            try {
                Files.deleteIfExists(temp);
            } catch (IOException cleanupError) {
                if (logger != null) {
                    logger.warn("Failed to clean up temporary {} file {}", fileLabel, temp, cleanupError);
                }
            }
            return false;
        }
    }
}
