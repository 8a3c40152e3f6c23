/*
 * Lets the user pick a settings file for import or export through three dialog back ends tried in
 * turn: a native dialog through NativeFileDialogCompat, an AWT FileDialog, then a Swing
 * JFileChooser. The first two report picked, canceled or failed, and only failure moves on to the
 * next, so a user who cancels is not shown a second dialog. All three start in and update
 * lastNativeDialogDir, which syncLastNativeDialogDirFromConfig seeds from the config and
 * persistLastImportExportDir writes back to it.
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

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

final class SettingsFileDialogService {
    /**
     * Volatile because the AWT dialog writes it on the event dispatch thread while the caller's
     * thread reads it.
     */
    private static volatile Path lastNativeDialogDir;

    private SettingsFileDialogService() {
    }

    /**
     * Any mode other than FileDialog.SAVE opens a file. Returns null on cancel or when every back
     * end fails.
     */
    static Path openSettingsFileDialog(String title, int mode, String defaultFile) {
        FileDialogPick tiny = openTinySettingsFileDialog(title, mode, defaultFile);
        if (tiny.isPicked()) {
            return tiny.path();
        }
        if (tiny.isCanceled()) {
            return null;
        }

        FileDialogPick awt = openAwtSettingsFileDialog(title, mode, defaultFile);
        if (awt.isPicked()) {
            return awt.path();
        }
        if (awt.isCanceled()) {
            return null;
        }

        // Last resort; its null result cannot tell a cancel from a failure.
        return openSwingSettingsFileDialog(title, mode, defaultFile);
    }

    static void syncLastNativeDialogDirFromConfig() {
        ModConfig cfg = WaypointsClient.getConfig();
        if (cfg == null) {
            return;
        }
        // A missing or blank folder leaves any directory remembered from earlier dialogs in place.
        if (cfg.importExportLastFolder == null || cfg.importExportLastFolder.isBlank()) {
            return;
        }

        // A folder string that is not a valid path is skipped and the previous value kept.
        try {
            lastNativeDialogDir = Path.of(cfg.importExportLastFolder);
        } catch (Exception ignored) {
        }
    }

    /**
     * The dialog methods update only the in-memory directory; this is the step that stores the
     * picked file's folder in the config and saves it.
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
            Path initial = lastNativeDialogDir;
            if (initial == null) {
                try {
                    // With no remembered folder the mod's base directory is used; if that lookup
                    // throws, the dialog opens with no start folder.
                    initial = ModPaths.baseDir();
                } catch (Exception ignored) {
                }
            }
            if (initial != null) {
                initialDir = initial.toAbsolutePath().toString();
            }

            String[] patterns = new String[] { "*.wsettings" };
            String filterDesc = "rennoTec settings (*.wsettings)";

            String chosen;
            // The UTF-8 pattern strings live on this LWJGL stack frame, so the native call has to
            // run before the block closes and pops them.
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer filterPatterns = stack.mallocPointer(patterns.length);
                for (String p : patterns) {
                    if (p == null || p.isBlank()) {
                        continue;
                    }
                    filterPatterns.put(MemoryUtil.memAddress(stack.UTF8(p)));
                }
                // flip sets the limit to the number of patterns written, so skipped blank entries
                // leave no empty slots.
                filterPatterns.flip();

                if (mode == FileDialog.SAVE) {
                    String suggested = (defaultFile != null && !defaultFile.isBlank()) ? defaultFile : "rennotec-settings.wsettings";
                    // A name without the extension gets it appended, so "backup" becomes
                    // "backup.wsettings" before it is resolved against the start folder.
                    if (!ExportFileUtil.hasExtension(suggested, ".wsettings")) {
                        suggested = suggested + ".wsettings";
                    }

                    String defaultPath = initialDir != null
                            ? Path.of(initialDir).resolve(suggested).toString()
                            : suggested;

                    chosen = NativeFileDialogCompat.save(title, defaultPath, filterPatterns, filterDesc);
                } else {
                    chosen = NativeFileDialogCompat.open(title, initialDir, filterPatterns, filterDesc, false);
                }
            }

            // A null or blank result counts as a cancel, which stops the fallback chain.
            if (chosen == null || chosen.isBlank()) {
                return FileDialogPick.canceled();
            }

            Path picked = Path.of(chosen);
            Path parent = picked.toAbsolutePath().getParent();
            if (parent != null) {
                lastNativeDialogDir = parent;
            }
            return FileDialogPick.picked(picked);
        } catch (Throwable ignored) {
            // Any throwable from the native path, errors included, reports failed so the AWT
            // dialog is tried next.
            return FileDialogPick.failed();
        }
    }

    private static FileDialogPick openAwtSettingsFileDialog(String title, int mode, String defaultFile) {
        final AtomicReference<Path> chosen = new AtomicReference<>(null);
        // The dialog runs on the event dispatch thread, so its outcome comes back through these
        // holders.
        final AtomicBoolean canceled = new AtomicBoolean(false);

        try {
            if (GraphicsEnvironment.isHeadless()) {
                // A headless JVM cannot show AWT windows, so this reports failed.
                return FileDialogPick.failed();
            }

            // invokeAndWait blocks until the lambda finishes; called from the event dispatch
            // thread itself it throws, which the outer catch turns into failed.
            EventQueue.invokeAndWait(() -> {
                // An undecorated, always-on-top frame is shown as owner so the dialog appears in
                // front.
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

                    // Only open mode filters by extension; save mode lists every file.
                    dialog.setFilenameFilter((folder, name) -> {
                        if (mode == FileDialog.SAVE) {
                            return true;
                        }
                        return ExportFileUtil.hasExtension(name, ".wsettings");
                    });

                    try {
                        dialog.setLocationRelativeTo(owner);
                    } catch (Exception ignored) {
                    }

                    // The dialog is modal, so this returns only after the user closes it.
                    dialog.setVisible(true);

                    String file = dialog.getFile();
                    String dir = dialog.getDirectory();
                    // A null file or directory means the dialog was dismissed without a choice.
                    if (file == null || dir == null) {
                        canceled.set(true);
                        return;
                    }

                    Path pickedFile = Path.of(dir).resolve(file);
                    chosen.set(pickedFile);

                    Path parent = pickedFile.toAbsolutePath().getParent();
                    if (parent != null) {
                        lastNativeDialogDir = parent;
                    }
                } finally {
                    // Both windows are disposed whether or not a file was picked.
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

        // If neither holder was set the result is failed, giving Swing a turn.
        return canceled.get() ? FileDialogPick.canceled() : FileDialogPick.failed();
    }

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
            chooser.setFileFilter(new FileNameExtensionFilter("rennoTec settings (*.wsettings)", "wsettings"));

            // Unlike the native path, no extension is added to the suggested name here.
            if (mode == FileDialog.SAVE && defaultFile != null && !defaultFile.isBlank()) {
                chooser.setSelectedFile(Path.of(defaultFile).toFile());
            }

            int result = mode == FileDialog.SAVE
                    ? chooser.showSaveDialog(null)
                    : chooser.showOpenDialog(null);

            // Cancel, close and error results all come back as null.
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
