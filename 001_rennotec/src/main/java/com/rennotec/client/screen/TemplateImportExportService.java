/*
 * Turns waypoint templates into a versioned JSON export and reads such exports back into the
 * template store, picking the file through up to three dialog back ends. Export wraps a normalized
 * deep copy of the template with a format tag, version and metadata. Import checks the tag and
 * version before giving the decoded template to WaypointTemplates. The dialog entry point tries
 * the NativeFileDialogCompat dialog, then AWT, then Swing. All three share lastNativeDialogDir,
 * which the sync and persist methods load from and write back to ModConfig.
 */
package com.rennotec.client.screen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.ModPaths;
import com.rennotec.client.WaypointTemplates;
import com.rennotec.client.compat.NativeFileDialogCompat;

import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

final class TemplateImportExportService {
    /**
     * LOAD and SAVE equal FileDialog.LOAD and FileDialog.SAVE, so the AWT path passes mode
     * straight into the FileDialog constructor.
     */
    static final int LOAD = 0;
    static final int SAVE = 1;
    static final String EXTENSION = ".wtemplate";
    static final int TEMPLATE_EXPORT_FORMAT_VERSION = 1;
    private static final String FORMAT = "rennotec.template";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Volatile because the dialogs write it from a worker thread or the AWT event dispatch thread
     * while other threads read it; null means no folder is known yet.
     */
    private static volatile Path lastNativeDialogDir = null;

    private TemplateImportExportService() {}

    static String buildTemplateExportJson(WaypointTemplates.Template template) {
        // Serializes a normalized copy so exporting never changes the caller's template; a null
        // template is exported under the name "Template".
        WaypointTemplates.Template copy = copyTemplate(template);
        JsonObject root = new JsonObject();
        root.addProperty("format", FORMAT);
        root.addProperty("formatVersion", TEMPLATE_EXPORT_FORMAT_VERSION);
        root.addProperty("exportedAtMs", System.currentTimeMillis());
        root.addProperty("templateName", copy == null || copy.name == null ? "Template" : copy.name);
        root.add("templateData", GSON.toJsonTree(copy));

        JsonObject metadata = new JsonObject();
        metadata.addProperty("app", "rennoTec");
        metadata.addProperty("templateStorageFormatVersion", 1);
        root.add("metadata", metadata);

        return GSON.toJson(root);
    }

    /**
     * Returns the name that addTemplate reports for the stored template. Returns null when the
     * path is null, the root lacks the format tag, the version is out of range, templateData is
     * missing or not an object, or normalization rejects the template. Read errors and malformed
     * JSON propagate as exceptions.
     */
    static String importTemplateFile(Path path) throws Exception {
        if (path == null) return null;

        String json = Files.readString(path);
        JsonObject root = GSON.fromJson(json, JsonObject.class);
        if (root == null || !FORMAT.equals(jsonString(root, "format", ""))) return null;

        int version = jsonInt(root, "formatVersion", 0);
        // With TEMPLATE_EXPORT_FORMAT_VERSION at 1, only version 1 passes: a missing field reads
        // as 0, and a file marked 2 is rejected rather than half read.
        if (version < 1 || version > TEMPLATE_EXPORT_FORMAT_VERSION) return null;

        JsonObject data = jsonObject(root, "templateData");
        if (data == null) return null;

        WaypointTemplates.Template imported = GSON.fromJson(data, WaypointTemplates.Template.class);
        if (!WaypointTemplates.normalizeLoadedTemplate(imported)) return null;

        return WaypointTemplates.addTemplate(imported);
    }

    /**
     * For "  Mine/Base: 2  ", trimming gives "Mine/Base: 2", the character replacement gives
     * "Mine_Base_ 2", and the result is "Mine_Base_ 2.wtemplate"; runs of whitespace collapse to
     * one space.
     */
    static String defaultTemplateExportFileName(WaypointTemplates.Template template) {
        String name = template == null || template.name == null || template.name.isBlank() ? "Template" : template.name.trim();
        name = name.replaceAll("[\\\\/:*?\"<>|]", "_").replaceAll("\\s+", " ").trim();
        if (name.isBlank()) name = "Template";
        return name + EXTENSION;
    }

    /**
     * Returns the chosen path or null. A cancel in any back end returns null at once, so the user
     * never sees a second dialog; only a failure falls through. Swing, the last resort, reports
     * cancel and failure alike as null.
     */
    static Path openTemplateFileDialog(String title, int mode, String defaultFile) {
        FileDialogPick tiny = openTinyTemplateFileDialog(title, mode, defaultFile);
        if (tiny.isPicked()) return tiny.path();
        if (tiny.isCanceled()) return null;

        FileDialogPick awt = openAwtTemplateFileDialog(title, mode, defaultFile);
        if (awt.isPicked()) return awt.path();
        if (awt.isCanceled()) return null;

        return openSwingTemplateFileDialog(title, mode, defaultFile);
    }

    /**
     * With no config, a blank folder, or a string Path.of rejects, the current value is kept.
     * Callers run this before opening a dialog so it starts in the stored folder.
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
     * Saves the config on every call; a path with no parent after being made absolute changes
     * nothing.
     */
    static void persistLastImportExportDir(Path pickedFile) {
        if (pickedFile == null) return;
        Path dir = pickedFile.toAbsolutePath().getParent();
        if (dir == null) return;
        lastNativeDialogDir = dir;
        ModConfig cfg = WaypointsClient.getConfig();
        if (cfg != null) {
            cfg.importExportLastFolder = dir.toString();
            WaypointsClient.saveConfig();
        }
    }

    /**
     * The Gson tree round trip creates a separate object, so normalizing or editing the copy
     * leaves the original untouched. The normalization result is ignored here, so a copy that
     * fails it is still returned.
     */
    static WaypointTemplates.Template copyTemplate(WaypointTemplates.Template template) {
        if (template == null) return null;
        WaypointTemplates.Template copy = GSON.fromJson(GSON.toJsonTree(template), WaypointTemplates.Template.class);
        WaypointTemplates.normalizeLoadedTemplate(copy);
        return copy;
    }

    private static JsonObject jsonObject(JsonObject object, String key) {
        if (object == null || key == null || !object.has(key)) return null;
        JsonElement element = object.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /**
     * A JSON object under the key makes getAsString throw, which the catch turns into the
     * fallback.
     */
    private static String jsonString(JsonObject object, String key, String fallback) {
        if (object == null || key == null || !object.has(key)) return fallback;
        JsonElement element = object.get(key);
        if (element == null || element.isJsonNull()) return fallback;
        try {
            return element.getAsString();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * A null, non-numeric or object member yields the fallback instead of an exception.
     */
    private static int jsonInt(JsonObject object, String key, int fallback) {
        if (object == null || key == null || !object.has(key)) return fallback;
        try {
            return object.get(key).getAsInt();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /** Native dialog through NativeFileDialogCompat; reports picked, canceled or failed. */
    private static FileDialogPick openTinyTemplateFileDialog(String title, int mode, String defaultFile) {
        try {
            // Starts in the last used folder, otherwise in ModPaths.baseDir(); if that throws, no
            // start folder is given.
            Path initial = lastNativeDialogDir;
            if (initial == null) {
                try {
                    initial = ModPaths.baseDir();
                } catch (Exception ignored) {
                }
            }
            String initialDir = initial == null ? null : initial.toAbsolutePath().toString();

            String[] patterns = new String[] { "*" + EXTENSION };
            String filterDesc = "rennoTec template (*.wtemplate)";
            String chosen;
            // The pattern strings and the pointer buffer live on the LWJGL stack and are freed
            // when this block ends, so both dialog calls must stay inside it.
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer filterPatterns = stack.mallocPointer(patterns.length);
                for (String pattern : patterns) {
                    filterPatterns.put(MemoryUtil.memAddress(stack.UTF8(pattern)));
                }
                filterPatterns.flip();

                if (mode == LOAD) {
                    chosen = NativeFileDialogCompat.open(title, initialDir, filterPatterns, filterDesc, false);
                } else {
                    // The suggested name gets the extension when it lacks one and is joined to the
                    // start folder: a default of "Base" with start folder D gives
                    // D/Base.wtemplate.
                    String suggested = defaultFile == null || defaultFile.isBlank() ? "Template" + EXTENSION : defaultFile;
                    if (!ExportFileUtil.hasExtension(suggested, EXTENSION)) suggested = suggested + EXTENSION;
                    String defaultPath = initialDir == null
                            ? suggested
                            : Path.of(initialDir).resolve(suggested).toString();
                    chosen = NativeFileDialogCompat.save(title, defaultPath, filterPatterns, filterDesc);
                }
            }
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
            return FileDialogPick.failed();
        }
    }

    private static FileDialogPick openAwtTemplateFileDialog(String title, int mode, String defaultFile) {
        AtomicReference<Path> chosen = new AtomicReference<>(null);
        AtomicBoolean canceled = new AtomicBoolean(false);
        try {
            // A headless JVM cannot open AWT windows, so this reports failed at once.
            if (GraphicsEnvironment.isHeadless()) return FileDialogPick.failed();
            // invokeAndWait blocks until the dialog closes and throws if called on the event
            // dispatch thread, which is why callers use a worker thread. Exceptions thrown inside
            // the lambda also end in failed.
            EventQueue.invokeAndWait(() -> {
                // The visible, undecorated, always-on-top owner frame brings the modal dialog up
                // in front; errors while showing the frame are ignored.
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
                    if (lastNativeDialogDir != null) {
                        dialog.setDirectory(lastNativeDialogDir.toAbsolutePath().toString());
                    }
                    if (defaultFile != null && !defaultFile.isBlank()) {
                        dialog.setFile(defaultFile);
                    }
                    // Load mode lists only template files; save mode lists every file.
                    dialog.setFilenameFilter((dir, name) -> mode == SAVE || ExportFileUtil.hasExtension(name, EXTENSION));
                    dialog.setVisible(true);

                    String file = dialog.getFile();
                    String dir = dialog.getDirectory();
                    // FileDialog leaves file or directory null when closed without a choice, which
                    // counts as a cancel.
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
                    dialog.dispose();
                    owner.dispose();
                }
            });
        } catch (Throwable ignored) {
            return FileDialogPick.failed();
        }
        Path picked = chosen.get();
        if (picked != null) return FileDialogPick.picked(picked);
        // No path and no cancel flag means failed, which lets openTemplateFileDialog try Swing.
        return canceled.get() ? FileDialogPick.canceled() : FileDialogPick.failed();
    }

    private static Path openSwingTemplateFileDialog(String title, int mode, String defaultFile) {
        try {
            if (GraphicsEnvironment.isHeadless()) return null;
            JFileChooser chooser = new JFileChooser();
            if (lastNativeDialogDir != null) {
                chooser.setCurrentDirectory(lastNativeDialogDir.toFile());
            }
            chooser.setDialogTitle(title);
            // FileNameExtensionFilter expects the extension without its dot, hence "wtemplate".
            chooser.setFileFilter(new FileNameExtensionFilter("rennoTec template (*" + EXTENSION + ")",
                    EXTENSION.substring(1)));
            if (mode == SAVE && defaultFile != null && !defaultFile.isBlank()) {
                chooser.setSelectedFile(Path.of(defaultFile).toFile());
            }

            int result = mode == SAVE
                    ? chooser.showSaveDialog(null)
                    : chooser.showOpenDialog(null);
            if (result != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) {
                return null;
            }

            Path picked = chooser.getSelectedFile().toPath();
            Path parent = picked.toAbsolutePath().getParent();
            if (parent != null) {
                lastNativeDialogDir = parent;
            }
            return picked;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private enum FileDialogPickKind {
        PICKED,
        CANCELED,
        FAILED
    }

    /**
     * isPicked also needs a non-null path, so a PICKED result without one is neither picked nor
     * canceled and the next back end is tried.
     */
    private record FileDialogPick(FileDialogPickKind kind, Path path) {
        static FileDialogPick picked(Path path) {
            return new FileDialogPick(FileDialogPickKind.PICKED, path);
        }

        static FileDialogPick canceled() {
            return new FileDialogPick(FileDialogPickKind.CANCELED, null);
        }

        static FileDialogPick failed() {
            return new FileDialogPick(FileDialogPickKind.FAILED, null);
        }

        private boolean isPicked() {
            return kind == FileDialogPickKind.PICKED && path != null;
        }

        private boolean isCanceled() {
            return kind == FileDialogPickKind.CANCELED;
        }
    }
}
