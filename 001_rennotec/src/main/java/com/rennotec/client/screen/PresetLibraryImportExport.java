/*
 * Lets the preset library screen export a preset to a .wpreset file and import presets from a file
 * picker or a drag-and-drop. Sharing and browsing open a native file dialog on a new background
 * thread. The chosen path is handed back through mc.execute, so the file write, the import and
 * every screen update run on the client thread. Browsing and dropping both end in
 * importPresetPath, which checks the file, remembers its directory, imports it, resets the import
 * modal and rebuilds the screen. Every outcome is reported as a coloured status line on the
 * screen.
 */
package com.rennotec.client.screen;

import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.client.label.preset.LabelPresetStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Preset export dialogs, import, and drag-drop preset-only import.
 */
final class PresetLibraryImportExport {

    private PresetLibraryImportExport() {
    }

    /**
     * Returns silently without a screen, preset or client, and refuses block-only presets with a
     * status. The JSON and default file name are built on the calling thread before the dialog
     * thread starts, so the worker only carries finished strings.
     */
    static void sharePreset(PresetLibraryScreen screen, LabelPreset preset) {
        if (screen == null || preset == null || screen.minecraftClient() == null) {
            return;
        }
        if (LabelPresetStore.isBlockOnlyPreset(preset)) {
            screen.setStatus("Block Only cannot be shared.", 0xFFFFC36A);
            return;
        }
        String json = PresetImportExportService.buildPresetExportJson(preset);
        String defaultFile = PresetImportExportService.defaultPresetExportFileName(preset);
        screen.setStatus("Opening save dialog...", 0xFFBFC8D0);
        Minecraft mc = screen.minecraftClient();
        // The dialog runs on its own named thread so waiting on the user does not block the
        // caller; the lambda uses the captured mc rather than asking the screen again.
        new Thread(() -> {
            PresetImportExportService.syncLastNativeDialogDirFromConfig();
            // dialog mode 1: save
            Path chosen = PresetImportExportService.openPresetFileDialog(
                    "Share Preset",
                    1,
                    defaultFile);
            // The write and every setStatus call are queued onto the client thread rather than
            // done on the dialog thread.
            mc.execute(() -> {
                // A null path means the dialog was cancelled or closed without a choice.
                if (chosen == null) {
                    screen.setStatus("Share canceled.", 0xFFBFC8D0);
                    return;
                }
                Path out = ExportFileUtil.ensureExtension(chosen, ".wpreset");
                PresetImportExportService.persistLastImportExportDir(out);
                try {
                    // The parent directory is created before writing; toAbsolutePath gives a bare
                    // file name a parent instead of null.
                    Path parentDir = out.toAbsolutePath().getParent();
                    if (parentDir != null) {
                        Files.createDirectories(parentDir);
                    }
                    // A null JSON writes an empty file instead of failing.
                    Files.writeString(out, json != null ? json : "");
                    screen.setStatus("Saved: " + out.getFileName(), 0xFF8FE88F);
                } catch (Exception ignored) {
                    screen.setStatus("Preset save failed.", 0xFFFF8A8A);
                }
            });
        }, "rennotec-preset-share-dialog").start();
    }

    /**
     * Same thread pattern as sharePreset, using dialog mode 0 and no default name; a chosen file
     * is imported on the client thread through importPresetPath.
     */
    static void browseImportPreset(PresetLibraryScreen screen) {
        if (screen == null || screen.minecraftClient() == null) {
            return;
        }
        screen.setStatus("Opening import dialog...", 0xFFBFC8D0);
        Minecraft mc = screen.minecraftClient();
        new Thread(() -> {
            PresetImportExportService.syncLastNativeDialogDirFromConfig();
            // dialog mode 0: open
            Path chosen = PresetImportExportService.openPresetFileDialog(
                    "Import Preset",
                    0,
                    "");
            mc.execute(() -> {
                if (chosen == null) {
                    screen.setStatus("Import canceled.", 0xFFBFC8D0);
                    return;
                }
                importPresetPath(screen, chosen);
            });
        }, "rennotec-preset-import-dialog").start();
    }

    /**
     * Touches screen state, so it runs on the client thread. A null path reports cancellation, and
     * anything that is not a regular file ending in .wpreset gets the drop hint.
     */
    static void importPresetPath(PresetLibraryScreen screen, Path path) {
        if (screen == null) {
            return;
        }
        if (path == null) {
            screen.setStatus("Import canceled.", 0xFFBFC8D0);
            return;
        }
        if (!Files.isRegularFile(path) || !ExportFileUtil.hasExtension(path.getFileName().toString(), ".wpreset")) {
            screen.setStatus("Drop a .wpreset file to import.", 0xFFFFC36A);
            return;
        }
        // The directory is remembered before importing, so a failed import still updates the
        // last-used directory.
        PresetImportExportService.persistLastImportExportDir(path);
        try {
            LabelPreset imported = PresetImportExportService.importPresetFile(path);
            if (imported == null) {
                screen.setStatus("Preset import failed.", 0xFFFF8A8A);
                return;
            }
            screen.setStatus("Imported: " + imported.name, 0xFF8FE88F);
            // On success the import modal is reset and the rows rebuilt before init(), so the
            // rebuilt widgets include the new preset.
            screen.importModalOpen = false;
            screen.importModalOpenedAtMs = 0L;
            screen.rebuildRows();
            screen.init();
        } catch (Exception ignored) {
            screen.setStatus("Preset import failed.", 0xFFFF8A8A);
        }
    }

    /**
     * Imports only the first dropped path that is a regular .wpreset file and ignores the rest. An
     * empty or unusable drop opens the import modal if it is closed and shows the hint.
     */
    static void onFilesDrop(PresetLibraryScreen screen, List<Path> paths) {
        if (screen == null) {
            return;
        }
        if (paths == null || paths.isEmpty()) {
            if (!screen.importModalOpen) {
                screen.openImportModal();
            }
            screen.setStatus("Drop a .wpreset file to import.", 0xFFFFC36A);
            return;
        }
        for (Path path : paths) {
            if (path == null || !Files.isRegularFile(path)) {
                continue;
            }
            if (!ExportFileUtil.hasExtension(path.getFileName().toString(), ".wpreset")) {
                continue;
            }
            // The modal is marked open with a fresh timestamp, so a failed import leaves it
            // showing with the error; a successful import clears these flags again.
            if (!screen.importModalOpen) {
                screen.importModalOpen = true;
                screen.importModalOpenedAtMs = System.currentTimeMillis();
            }
            importPresetPath(screen, path);
            return;
        }
        if (!screen.importModalOpen) {
            screen.openImportModal();
        }
        screen.setStatus("Drop a .wpreset file to import.", 0xFFFFC36A);
    }
}
