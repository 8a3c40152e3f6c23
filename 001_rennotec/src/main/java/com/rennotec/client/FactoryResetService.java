package com.rennotec.client;

import com.rennotec.client.label.preset.LabelPresetStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Deletes client-owned persisted data for an explicit factory reset.
 *
 * <p>Only the W-Waypoints-owned folder plus legacy pre-namespace client files are touched.
 * World sessions, screenshots, crash reports, options, and unrelated folders stay intact.</p>
 */
public final class FactoryResetService {
    private FactoryResetService() {
    }

    /**
     * Each name is also removed with ".bak" and ".tmp" suffixes, so the reset clears backup and
     * temp copies left next to the legacy files.
     */
    private static final List<String> LEGACY_CLIENT_FILES = List.of(
        "rennotec.json",
        "rennotec_label_presets.json",
        "rennotec_templates.json"
    );

    public record Result(boolean success, List<Path> failedPaths) {
        /**
         * A null list becomes empty. The copy keeps later changes to the caller's list from
         * altering the result.
         */
        public Result {
            failedPaths = failedPaths != null ? List.copyOf(failedPaths) : List.of();
        }
    }

    /**
     * Both steps always run, even after failures. Success means no path at all was recorded as
     * failed.
     */
    public static Result deleteAllPersistentData() {
        List<Path> failed = new ArrayList<>();
        deleteOwnedBaseDir(failed);
        deleteLegacyClientFiles(failed);
        return new Result(failed.isEmpty(), failed);
    }

    /**
     * The preset store is reset before the active preset state is synced, so the sync sees the
     * shipping defaults rather than the old presets.
     */
    public static void restoreShippingLabelDefaults(ModConfig config) {
        LabelPresetStore.clearCacheForFactoryReset();
        LabelPresetStore.resetToShippingDefaults();
        StartupStateService.syncActivePresetState(config);
    }

    private static void deleteOwnedBaseDir(List<Path> failed) {
        Path base = ModPaths.baseDir().toAbsolutePath().normalize();
        Path name = base.getFileName();
        // Deletion is refused unless the folder's last path element is "rennotec"
        // (case-insensitive). A filesystem root has no file name and is refused too. A refused
        // folder is reported as failed, not silently skipped.
        if (name == null || !"rennotec".equalsIgnoreCase(name.toString())) {
            failed.add(base);
            return;
        }
        deleteRecursively(base, failed);
    }

    private static void deleteLegacyClientFiles(List<Path> failed) {
        Path legacyConfigDir = ModPaths.legacyConfigDir().toAbsolutePath().normalize();
        for (String name : LEGACY_CLIENT_FILES) {
            deleteFileIfExists(legacyConfigDir.resolve(name), failed);
            deleteFileIfExists(legacyConfigDir.resolve(name + ".bak"), failed);
            deleteFileIfExists(legacyConfigDir.resolve(name + ".tmp"), failed);
        }
    }

    private static void deleteRecursively(Path root, List<Path> failed) {
        // A base folder that does not exist is not a failure.
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> stream = Files.walk(root)) {
            // Reverse order puts children before their parents, so each directory is already empty
            // when its turn comes.
            for (Path path : stream.sorted(Comparator.reverseOrder()).toList()) {
                deleteFileIfExists(path, failed);
            }
        } catch (IOException e) {
            // If the walk cannot start, the whole root is reported as one failed path.
            failed.add(root);
        }
    }

    private static void deleteFileIfExists(Path path, List<Path> failed) {
        try {
            // A path that is already gone counts as deleted. Any other error records this path,
            // and the caller keeps going.
            Files.deleteIfExists(path);
        } catch (IOException e) {
            failed.add(path);
        }
    }
}
