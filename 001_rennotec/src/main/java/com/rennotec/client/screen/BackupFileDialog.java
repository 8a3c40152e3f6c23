/*
 * Asks the user for a .zip backup path to open or save. It tries a native dialog through
 * NativeFileDialogCompat first, then an AWT FileDialog, then a Swing JFileChooser. Each attempt
 * reports picked, canceled or failed, and only a failure moves on to the next kind, so closing a
 * dialog does not open another one. The shared lastNativeDialogDir gives each dialog its starting
 * folder and is updated after a pick; syncLastNativeDialogDirFromConfig loads it from the config,
 * and persistLastImportExportDir writes a chosen file's folder back and saves the config.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.ModPaths;
import com.rennotec.client.compat.NativeFileDialogCompat;

import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

final class BackupFileDialog {
    /**
     * Folder of the last picked file, read and written by all three dialog paths. It is volatile
     * because the AWT path writes it on the event dispatch thread while the caller's thread reads
     * it.
     */
    private static volatile Path lastNativeDialogDir;

    private BackupFileDialog() {
    }

    /**
     * Returns the chosen path, or null when the user cancels or every dialog kind fails. mode is
     * compared only against FileDialog.SAVE, and any other value gives an open dialog.
     */
    static Path openSettingsFileDialog(String title, int mode, String defaultFile) {
        FileDialogPick tiny = openTinySettingsFileDialog(title, mode, defaultFile);
        if (tiny.isPicked()) {
            return tiny.path();
        }
        // Explicitly canceled — respect the closure, do not reopen a fallback dialog.
        if (tiny.isCanceled()) {
            return null;
        }
        // tiny-file-dialogs unavailable (failed): fall back to AWT.
        FileDialogPick awt = openAwtSettingsFileDialog(title, mode, defaultFile);
        if (awt.isPicked()) {
            return awt.path();
        }
        // The Swing attempt cannot tell a cancel from a failure, since it returns null for both.
        return awt.isCanceled() ? null : openSwingSettingsFileDialog(title, mode, defaultFile);
    }

    /**
     * Copies the configured folder into lastNativeDialogDir. A missing config, a blank value or a
     * string that Path.of rejects leaves the current value as it was.
     */
    static void syncLastNativeDialogDirFromConfig() {
        ModConfig cfg = WaypointsClient.getConfig();
        if (cfg == null || cfg.importExportLastFolder == null || cfg.importExportLastFolder.isBlank()) {
            return;
        }
        try {
            lastNativeDialogDir = Path.of(cfg.importExportLastFolder);
        } catch (Exception ignored) {
        }
    }

    /**
     * Stores the folder that holds pickedFile in memory and in the config, then saves the config
     * at once; for example, /backups/waypoints.zip stores /backups. The dialog methods only update
     * the in-memory folder, so a caller must call this for the folder to reach the config.
     */
    static void persistLastImportExportDir(Path pickedFile) {
        if (pickedFile == null) {
            return;
        }
        Path dir = pickedFile.toAbsolutePath().getParent();
        if (dir == null) {
            return;
        }
        lastNativeDialogDir = dir;
        ModConfig cfg = WaypointsClient.getConfig();
        if (cfg != null) {
            cfg.importExportLastFolder = dir.toString();
            WaypointsClient.saveConfig();
        }
    }

    private static FileDialogPick openTinySettingsFileDialog(String title, int mode, String defaultFile) {
        try {
            String initialDir = null;
            // Only this native path falls back to ModPaths.baseDir when no folder is remembered.
            // If that lookup throws, the dialog opens with no starting folder.
            Path initial = lastNativeDialogDir;
            if (initial == null) {
                try {
                    initial = ModPaths.baseDir();
                } catch (Exception ignored) {
                }
            }
            if (initial != null) {
                initialDir = initial.toAbsolutePath().toString();
            }

            String[] patterns = { "*.zip" };
            String filterDesc = "rennoTec backup (*.zip)";

            String chosen;
            // The UTF-8 pattern strings live on this stack frame and are freed when the block
            // closes, so the native call has to happen inside it.
            try (MemoryStack stack = MemoryStack.stackPush()) {
                var filterPatterns = stack.mallocPointer(patterns.length);
                for (String p : patterns) {
                    if (p != null && !p.isBlank()) {
                        filterPatterns.put(MemoryUtil.memAddress(stack.UTF8(p)));
                    }
                }
                // flip sets the limit to the number of pointers actually written, so a skipped
                // blank pattern leaves no empty slot in the buffer passed to the dialog.
                filterPatterns.flip();

                if (mode == FileDialog.SAVE) {
                    // With no default name the suggestion is rennotec-backup.zip. When
                    // ExportFileUtil.hasExtension finds no .zip, a name such as waypoints becomes
                    // waypoints.zip, and with the starting folder /backups the dialog is offered
                    // /backups/waypoints.zip.
                    String suggested = defaultFile == null || defaultFile.isBlank() ? "rennotec-backup.zip" : defaultFile;
                    if (!ExportFileUtil.hasExtension(suggested, ".zip")) {
                        suggested = suggested + ".zip";
                    }
                    String defaultPath = initialDir != null
                            ? Path.of(initialDir).resolve(suggested).toString()
                            : suggested;
                    chosen = NativeFileDialogCompat.save(title, defaultPath, filterPatterns, filterDesc);
                } else {
                    chosen = NativeFileDialogCompat.open(title, initialDir, filterPatterns, filterDesc, false);
                }
            }

            if (chosen == null || chosen.isBlank()) {
                // Explicitly canceled — do not fall back to a second (AWT) dialog.
                return FileDialogPick.canceled();
            }

            Path picked = Path.of(chosen);
            Path parent = picked.toAbsolutePath().getParent();
            if (parent != null) {
                lastNativeDialogDir = parent;
            }
            return FileDialogPick.picked(picked);
        } catch (Throwable ignored) {
            // Any throwable, including a native linkage error, counts as failed, which lets the
            // caller fall back to AWT.
            return FileDialogPick.failed();
        }
    }

    /**
     * Runs the dialog on the AWT event dispatch thread through invokeAndWait, which blocks the
     * caller until it finishes, and passes the result out through the atomic holders. A headless
     * environment or any exception reports failed.
     */
    private static FileDialogPick openAwtSettingsFileDialog(String title, int mode, String defaultFile) {
        AtomicReference<Path> chosen = new AtomicReference<>(null);
        AtomicBoolean canceled = new AtomicBoolean(false);

        try {
            if (GraphicsEnvironment.isHeadless()) {
                return FileDialogPick.failed();
            }

            EventQueue.invokeAndWait(() -> {
                // An undecorated, always-on-top frame owns the dialog so that the dialog is raised
                // to the front.
                Frame owner = new Frame();
                owner.setUndecorated(true);
                owner.setAlwaysOnTop(true);
                try {
                    owner.setVisible(true);
                    owner.toFront();
                    owner.requestFocus();
                } catch (Exception ignored) {
                }

                FileDialog dialog = new FileDialog(owner, title, mode);
                try {
                    dialog.setAlwaysOnTop(true);
                    dialog.setModal(true);

                    Path initialDir = lastNativeDialogDir;
                    if (initialDir != null) {
                        dialog.setDirectory(initialDir.toAbsolutePath().toString());
                    }
                    if (defaultFile != null && !defaultFile.isBlank()) {
                        dialog.setFile(defaultFile);
                    }
                    // In open mode the list shows only names that ExportFileUtil.hasExtension
                    // accepts as .zip; in save mode it shows every file.
                    dialog.setFilenameFilter((dir, name) -> (mode == FileDialog.SAVE) ? true : ExportFileUtil.hasExtension(name, ".zip"));

                    try {
                        dialog.setLocationRelativeTo(owner);
                    } catch (Exception ignored) {
                    }

                    // The dialog is modal, so this call returns only after the dialog closes.
                    dialog.setVisible(true);
                    String file = dialog.getFile();
                    String dir = dialog.getDirectory();
                    // A null file or folder means the dialog closed without a choice, which is
                    // recorded as canceled rather than failed.
                    if (file == null || dir == null) {
                        canceled.set(true);
                        return;
                    }

                    Path picked = Path.of(dir).resolve(file);
                    chosen.set(picked);

                    Path parent = picked.toAbsolutePath().getParent();
                    if (parent != null) {
                        lastNativeDialogDir = parent;
                    }
                } finally {
                    // Both windows are disposed whatever the outcome, including the early return
                    // for a cancel above.
                    dialog.dispose();
                    try {
                        owner.dispose();
                    } catch (Exception ignored) {
                    }
                }
            });
        } catch (Throwable ignored) {
            return FileDialogPick.failed();
        }

        Path picked = chosen.get();
        if (picked != null) {
            return FileDialogPick.picked(picked);
        }
        // If neither a pick nor a cancel was recorded, the attempt is reported as failed.
        return canceled.get() ? FileDialogPick.canceled() : FileDialogPick.failed();
    }

    /**
     * Last fallback, which returns null on a cancel, in a headless environment or on any error.
     * Unlike the AWT dialog, it suggests defaultFile only in save mode.
     */
    private static Path openSwingSettingsFileDialog(String title, int mode, String defaultFile) {
        try {
            if (GraphicsEnvironment.isHeadless()) {
                return null;
            }
            JFileChooser chooser = new JFileChooser();
            Path initialDir = lastNativeDialogDir;
            if (initialDir != null) {
                chooser.setCurrentDirectory(initialDir.toFile());
            }
            chooser.setDialogTitle(title);
            chooser.setFileFilter(new FileNameExtensionFilter("rennoTec backup (*.zip)", "zip"));
            if (mode == FileDialog.SAVE && defaultFile != null && !defaultFile.isBlank()) {
                chooser.setSelectedFile(Path.of(defaultFile).toFile());
            }
            int result = (mode == FileDialog.SAVE) ? chooser.showSaveDialog(null) : chooser.showOpenDialog(null);
            if (result != JFileChooser.APPROVE_OPTION) {
                return null;
            }
            Path picked = chooser.getSelectedFile() != null ? chooser.getSelectedFile().toPath() : null;
            if (picked == null) {
                return null;
            }
            Path parent = picked.toAbsolutePath().getParent();
            if (parent != null) {
                lastNativeDialogDir = parent;
            }
            return picked;
        } catch (Throwable ignored) {
            return null;
        }
    }

}
