/*
 * Turns one label preset into a pretty-printed JSON document and back, and picks the file to read
 * or write through a chain of file dialogs. Export writes a root object with a format tag and
 * version, the preset fields under presetData, an optional origin block and a metadata block;
 * import checks the tag and version, reads each field through lenient helpers that fall back to
 * defaults, migrates the compositions and hands everything to LabelPresetStore.importPreset.
 * Dialog opening tries three pickers in turn, moving on only when one fails, never after a cancel.
 * All pickers share the volatile lastNativeDialogDir, which is seeded from and persisted to the
 * mod config.
 */
package com.rennotec.client.screen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.ModPaths;
import com.rennotec.client.compat.NativeFileDialogCompat;
import com.rennotec.client.label.compose.IconElement;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.LabelCompositions;
import com.rennotec.client.label.preset.LabelGlobals;
import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.client.label.preset.LabelPresetStore;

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

/** Single-preset import/export interchange (.wpreset) and its native
 * file-dialog plumbing. */
final class PresetImportExportService {
    /**
     * Mode values are taken from AWT's FileDialog so the same int can be passed straight to the
     * AWT dialog; the other pickers compare against them.
     */
    static final int LOAD = FileDialog.LOAD;
    static final int SAVE = FileDialog.SAVE;
    /**
     * Used both to parse imports and to print exports, with pretty printing for readable files.
     */
    static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Highest version import accepts; anything below 1 or above this is rejected.
     */
    static final int PRESET_EXPORT_FORMAT_VERSION = 1;

    private PresetImportExportService() {}

    static LabelPreset importPresetFile(Path path) throws Exception {
        if (path == null) {
            return null;
        }
        // Unreadable files and malformed JSON throw out of this method to the caller; only
        // well-formed files with the wrong shape return null.
        JsonObject root = GSON.fromJson(Files.readString(path), JsonObject.class);
        if (root == null || !"rennotec.labelPreset".equals(jsonString(root, "format", ""))) {
            return null;
        }

        // A missing or non-numeric version reads as 0 and is rejected.
        int formatVersion = jsonInt(root, "formatVersion", 0);
        if (formatVersion < 1 || formatVersion > PRESET_EXPORT_FORMAT_VERSION) {
            return null;
        }

        JsonObject data = jsonObject(root, "presetData");
        if (data == null) {
            return null;
        }

        // Name falls back to the root presetName, then to "Imported Preset".
        String name = jsonString(data, "name", jsonString(root, "presetName", "Imported Preset"));
        String sourceBuiltInId = jsonString(data, "sourceBuiltInId", null);
        // These defaults match what buildPresetExportJson writes for a null preset, so omitted
        // fields import the same as exported defaults.
        boolean blockRender = jsonBoolean(data, "blockRender", true);
        boolean blockThroughWalls = jsonBoolean(data, "blockThroughWalls", false);
        int outlineOpacityPercent = jsonInt(data, "outlineOpacityPercent", -1);
        int fillOpacityPercent = jsonInt(data, "fillOpacityPercent", -1);
        // Left null when absent or unreadable, so the store receives null rather than a number.
        Float outlineThickness = fromJsonObject(data, "outlineThickness", Float.class);
        ModConfig.DefaultColorRule colorRule = fromJsonObject(data, "colorRule", ModConfig.DefaultColorRule.class);
        int fixedColorRgb = jsonInt(data, "fixedColorRgb", 0xFFFFFF);
        JsonObject metadata = jsonObject(root, "metadata");
        // Files without a metadata block import as visible.
        boolean visibleInLists = metadata == null || jsonBoolean(metadata, "visibleInLists", true);
        LabelGlobals globals = fromJsonObject(data, "globals", LabelGlobals.class);
        if (globals == null) {
            globals = new LabelGlobals();
        }

        // The composition is the only required part of presetData: if it is missing or cannot be
        // parsed, the whole import returns null.
        LabelComposition composition = fromJsonObject(data, "composition", LabelComposition.class);
        if (composition == null) {
            return null;
        }
        LabelCompositions.migrate(composition);

        // The origin block is optional; each of its four fields is read independently and left
        // null when missing, including a JSON null written by export.
        JsonObject origin = jsonObject(data, "origin");
        String originBuiltInId = origin != null ? jsonString(origin, "builtInId", null) : null;
        String originPresetId = origin != null ? jsonString(origin, "presetId", null) : null;
        LabelGlobals originGlobals = origin != null ? fromJsonObject(origin, "globals", LabelGlobals.class) : null;
        LabelComposition originComposition = origin != null ? fromJsonObject(origin, "composition", LabelComposition.class) : null;
        if (originComposition != null) {
            LabelCompositions.migrate(originComposition);
        }

        return LabelPresetStore.importPreset(
                name,
                sourceBuiltInId,
                composition,
                globals,
                blockRender,
                visibleInLists,
                blockThroughWalls,
                outlineOpacityPercent,
                fillOpacityPercent,
                outlineThickness,
                colorRule,
                fixedColorRgb,
                originBuiltInId,
                originPresetId,
                originComposition,
                originGlobals
        );
    }

    /**
     * Returns null for a missing key or a value that is not a JSON object, such as a string or
     * array.
     */
    static JsonObject jsonObject(JsonObject object, String key) {
        if (object == null || key == null || !object.has(key)) {
            return null;
        }
        JsonElement element = object.get(key);
        if (element == null || !element.isJsonObject()) {
            return null;
        }
        return element.getAsJsonObject();
    }

    /**
     * A missing key or JSON null gives the fallback; values Gson cannot turn into a string also
     * give it instead of throwing.
     */
    static String jsonString(JsonObject object, String key, String fallback) {
        if (object == null || key == null || !object.has(key)) {
            return fallback;
        }
        JsonElement element = object.get(key);
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        try {
            return element.getAsString();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Any value Gson cannot read as an int, including JSON null, yields the fallback.
     */
    static int jsonInt(JsonObject object, String key, int fallback) {
        if (object == null || key == null || !object.has(key)) {
            return fallback;
        }
        try {
            return object.get(key).getAsInt();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    static boolean jsonBoolean(JsonObject object, String key, boolean fallback) {
        if (object == null || key == null || !object.has(key)) {
            return fallback;
        }
        try {
            return object.get(key).getAsBoolean();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Binds one member to the given class with the shared Gson; absence, JSON null or any binding
     * error all give null.
     */
    static <T> T fromJsonObject(JsonObject object, String key, Class<T> type) {
        if (object == null || key == null || type == null || !object.has(key)) {
            return null;
        }
        JsonElement element = object.get(key);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        try {
            return GSON.fromJson(element, type);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Accepts a null preset and writes default values for every field, so the result is always a
     * complete document that importPresetFile can read back.
     */
    static String buildPresetExportJson(LabelPreset preset) {
        JsonObject root = new JsonObject();
        root.addProperty("format", "rennotec.labelPreset");
        root.addProperty("formatVersion", PRESET_EXPORT_FORMAT_VERSION);
        // Written for information only; importPresetFile does not read it.
        root.addProperty("exportedAtMs", System.currentTimeMillis());
        root.addProperty("presetName", preset != null && preset.name != null ? preset.name : "Preset");

        JsonObject data = new JsonObject();
        data.addProperty("name", preset != null && preset.name != null ? preset.name : "Preset");
        // Blank built-in ids are left out, which import reads back as null.
        if (preset != null && preset.builtInId != null && !preset.builtInId.isBlank()) {
            data.addProperty("sourceBuiltInId", preset.builtInId);
        }
        data.addProperty("blockRender", preset == null || preset.blockRender);
        data.addProperty("blockThroughWalls", preset != null && preset.blockThroughWalls);
        data.addProperty("outlineOpacityPercent", preset != null ? preset.outlineOpacityPercent : -1);
        data.addProperty("fillOpacityPercent", preset != null ? preset.fillOpacityPercent : -1);
        // NaN and infinite thicknesses are left out, so import yields null for them.
        if (preset != null && preset.outlineThickness != null && Float.isFinite(preset.outlineThickness)) {
            data.addProperty("outlineThickness", preset.outlineThickness);
        }
        // Stored as the enum constant's name, with RANDOM when the preset has no rule.
        data.addProperty("colorRule", preset != null && preset.colorRule != null ? preset.colorRule.name() : ModConfig.DefaultColorRule.RANDOM.name());
        // Masked to the low 24 bits, so 0xFF112233 is written as 0x112233.
        data.addProperty("fixedColorRgb", preset != null ? preset.fixedColorRgb & 0xFFFFFF : 0xFFFFFF);
        data.add("globals", GSON.toJsonTree(preset != null && preset.globals != null ? LabelGlobals.copy(preset.globals) : new LabelGlobals()));
        data.add("composition", GSON.toJsonTree(sanitizedExportComposition(preset)));

        JsonObject origin = new JsonObject();
        if (preset != null && preset.originBuiltInId != null && !preset.originBuiltInId.isBlank()) {
            origin.addProperty("builtInId", preset.originBuiltInId);
        }
        if (preset != null && preset.originPresetId != null && !preset.originPresetId.isBlank()) {
            origin.addProperty("presetId", preset.originPresetId);
        }
        // With no origin globals this writes a JSON null, which fromJsonObject on import turns
        // back into null.
        origin.add("globals", GSON.toJsonTree(preset != null && preset.originGlobals != null ? LabelGlobals.copy(preset.originGlobals) : null));
        // A null composition becomes a JSON null in the same way.
        origin.add("composition", GSON.toJsonTree(sanitizedExportOriginComposition(preset)));
        data.add("origin", origin);
        root.add("presetData", data);

        JsonObject metadata = new JsonObject();
        metadata.addProperty("app", "rennoTec");
        // Not read by importPresetFile; only visibleInLists is taken from metadata.
        metadata.addProperty("presetFormatVersion", preset != null ? preset.formatVersion : 1);
        metadata.addProperty("visibleInLists", preset == null || preset.visibleInLists);
        root.add("metadata", metadata);

        return GSON.toJson(root);
    }

    /**
     * Sanitizes the result of LabelCompositions.deepCopy rather than preset.composition itself;
     * returns null when there is no composition, which import later rejects.
     */
    static Object sanitizedExportComposition(LabelPreset preset) {
        if (preset == null || preset.composition == null) {
            return null;
        }
        LabelComposition copy = LabelCompositions.deepCopy(preset.composition);
        sanitizeCompositionForExport(copy);
        return copy;
    }

    static Object sanitizedExportOriginComposition(LabelPreset preset) {
        if (preset == null || preset.originComposition == null) {
            return null;
        }
        LabelComposition copy = LabelCompositions.deepCopy(preset.originComposition);
        sanitizeCompositionForExport(copy);
        return copy;
    }

    /**
     * Only the custom icon file is touched: it is reduced to a bare file name, and if nothing is
     * left while the icon source is CUSTOM, the source becomes FIRST_LETTER so the exported preset
     * does not point at an empty file.
     */
    static void sanitizeCompositionForExport(LabelComposition composition) {
        if (composition == null) {
            return;
        }
        if (composition.icon != null && composition.icon.customIconFile != null && !composition.icon.customIconFile.isBlank()) {
            composition.icon.customIconFile = portableCustomIconFile(composition.icon.customIconFile);
            if (composition.icon.customIconFile.isBlank() && composition.icon.source == IconElement.Source.CUSTOM) {
                composition.icon.source = IconElement.Source.FIRST_LETTER;
            }
        }
    }

    /**
     * Keeps only the final name component. "C:\icons\flag.png" becomes "C:/icons/flag.png" and
     * then "flag.png"; "mod:x.png" and "C:flag.png" give "x.png" and "flag.png" via the colon
     * rule; "C:" gives "" because nothing follows the colon.
     */
    static String portableCustomIconFile(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        String s = value.trim().replace('\\', '/');
        int slash = s.lastIndexOf('/');
        if (slash >= 0) {
            s = s.substring(slash + 1);
        }
        if (s.contains(":")) {
            int colon = s.lastIndexOf(':');
            s = colon >= 0 && colon + 1 < s.length() ? s.substring(colon + 1) : "";
        }
        return s.replaceAll("[\\\\/]", "").trim();
    }

    /**
     * Characters in \ / : * ? " < > | become underscores and whitespace runs collapse to one
     * space: "My/Preset: v2" gives "My_Preset_ v2.wpreset". A missing or blank name gives
     * "Preset.wpreset".
     */
    static String defaultPresetExportFileName(LabelPreset preset) {
        String base = preset != null && preset.name != null && !preset.name.isBlank() ? preset.name.trim() : "Preset";
        base = base.replaceAll("[\\\\/:*?\"<>|]", "_").replaceAll("\\s+", " ").trim();
        if (base.isBlank()) {
            base = "Preset";
        }
        return base + ".wpreset";
    }

    /**
     * A cancel at any stage returns null immediately, so the user is never shown a second dialog
     * after dismissing one; only a failure moves on to the next picker. The Swing picker is last
     * and reports cancel and failure alike as null.
     */
    static Path openPresetFileDialog(String title, int mode, String defaultFile) {
        FileDialogPick tiny = openTinyPresetFileDialog(title, mode, defaultFile);
        if (tiny.isPicked()) {
            return tiny.path();
        }
        if (tiny.isCanceled()) {
            return null;
        }
        FileDialogPick awt = openAwtPresetFileDialog(title, mode, defaultFile);
        if (awt.isPicked()) {
            return awt.path();
        }
        if (awt.isCanceled()) {
            return null;
        }
        return openSwingPresetFileDialog(title, mode, defaultFile);
    }

    static FileDialogPick openTinyPresetFileDialog(String title, int mode, String defaultFile) {
        try {
            // Start in the last-used directory, falling back to the mod's base directory.
            Path initial = lastNativeDialogDir;
            if (initial == null) {
                try {
                    initial = ModPaths.baseDir();
                } catch (Exception ignored) {
                }
            }
            // A null directory is passed on when no start folder could be found.
            String initialDir = initial != null ? initial.toAbsolutePath().toString() : null;
            String[] patterns = {"*.wpreset"};
            String description = "rennoTec preset (*.wpreset)";

            String chosen;
            // The pattern strings and the pointer array live on the LWJGL memory stack and are
            // freed when this block ends, so both native dialog calls must stay inside it.
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer filterPatterns = stack.mallocPointer(patterns.length);
                for (String pattern : patterns) {
                    filterPatterns.put(MemoryUtil.memAddress(stack.UTF8(pattern)));
                }
                // flip sets the buffer limit to the number of patterns written, which is what the
                // native side reads.
                filterPatterns.flip();

                // Any mode other than LOAD is treated as a save.
                if (mode == LOAD) {
                    chosen = NativeFileDialogCompat.open(title, initialDir, filterPatterns, description, false);
                } else {
                    String suggested = defaultFile != null && !defaultFile.isBlank() ? defaultFile : "Preset.wpreset";
                    // The extension is appended when missing, and the name is joined to the start
                    // folder so the save dialog opens there with it filled in.
                    if (!ExportFileUtil.hasExtension(suggested, ".wpreset")) {
                        suggested += ".wpreset";
                    }
                    String defaultPath = initialDir != null ? Path.of(initialDir).resolve(suggested).toString() : suggested;
                    chosen = NativeFileDialogCompat.save(title, defaultPath, filterPatterns, description);
                }
            }

            // A null or blank result is taken as the user cancelling.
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

    static FileDialogPick openAwtPresetFileDialog(String title, int mode, String defaultFile) {
        AtomicReference<Path> chosen = new AtomicReference<>(null);
        AtomicBoolean canceled = new AtomicBoolean(false);
        try {
            // No display means no AWT dialog can be shown, which counts as a failure.
            if (GraphicsEnvironment.isHeadless()) {
                return FileDialogPick.failed();
            }
            // invokeAndWait runs the block on the AWT event thread and blocks until it finishes;
            // results come back through the atomic holders because the lambda cannot assign this
            // method's locals.
            EventQueue.invokeAndWait(() -> {
                // An undecorated, always-on-top frame is shown and brought to the front before the
                // modal dialog opens, and both are disposed in the finally block whatever happens.
                Frame owner = new Frame();
                owner.setUndecorated(true);
                owner.setAlwaysOnTop(true);
                try {
                    owner.setVisible(true);
                    owner.toFront();
                    owner.requestFocus();
                } catch (Exception ignored2) {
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
                    // When loading, only names ending in .wpreset are listed; when saving, every
                    // name passes.
                    dialog.setFilenameFilter((dir, name) -> mode == SAVE || ExportFileUtil.hasExtension(name, ".wpreset"));
                    // Blocks here until the modal dialog closes.
                    dialog.setVisible(true);
                    String file = dialog.getFile();
                    String dir = dialog.getDirectory();
                    // AWT reports a dismissed dialog with a null file or directory.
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
        if (picked != null) {
            return FileDialogPick.picked(picked);
        }
        // Neither a pick nor a cancel was recorded, so this is treated as a failure.
        return canceled.get() ? FileDialogPick.canceled() : FileDialogPick.failed();
    }

    /**
     * Last resort in the chain: returns null on a headless system, on cancel and on any error,
     * with no way for the caller to tell these apart.
     */
    static Path openSwingPresetFileDialog(String title, int mode, String defaultFile) {
        try {
            if (GraphicsEnvironment.isHeadless()) {
                return null;
            }
            JFileChooser chooser = new JFileChooser();
            if (lastNativeDialogDir != null) {
                chooser.setCurrentDirectory(lastNativeDialogDir.toFile());
            }
            chooser.setDialogTitle(title);
            chooser.setFileFilter(new FileNameExtensionFilter(
                    "rennoTec preset (*.wpreset)",
                    "wpreset"
            ));
            // A suggested file is only set for saves; open dialogs start with no selection.
            if (mode == SAVE && defaultFile != null && !defaultFile.isBlank()) {
                chooser.setSelectedFile(Path.of(defaultFile).toFile());
            }
            // Any mode other than SAVE opens an open dialog; the dialogs have no parent window.
            int result = mode == SAVE ? chooser.showSaveDialog(null) : chooser.showOpenDialog(null);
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

    private enum FileDialogPickKind { PICKED, CANCELED, FAILED }

    /**
     * Result of one picker: PICKED carries the path, while CANCELED and FAILED carry none and
     * decide whether openPresetFileDialog stops or tries the next picker.
     */
    private record FileDialogPick(FileDialogPickKind kind, Path path) {
        static FileDialogPick picked(Path path) { return new FileDialogPick(FileDialogPickKind.PICKED, path); }
        static FileDialogPick canceled() { return new FileDialogPick(FileDialogPickKind.CANCELED, null); }
        static FileDialogPick failed() { return new FileDialogPick(FileDialogPickKind.FAILED, null); }
        /**
         * A PICKED result with a null path is not accepted as a pick.
         */
        private boolean isPicked() { return kind == FileDialogPickKind.PICKED && path != null; }
        private boolean isCanceled() { return kind == FileDialogPickKind.CANCELED; }
    }
    /**
     * Start folder shared by all three pickers; it is volatile because the AWT picker writes it on
     * the event thread while other threads read it. Picks update it in memory only;
     * persistLastImportExportDir is what writes it to the config.
     */
    static volatile Path lastNativeDialogDir;

    /** Reseed lastNativeDialogDir from the persisted config value. */
    static void syncLastNativeDialogDirFromConfig() {
        // A null config or a blank folder leaves the current value unchanged.
        ModConfig cfg = WaypointsClient.getConfig();
        if (cfg != null && cfg.importExportLastFolder != null && !cfg.importExportLastFolder.isBlank()) {
            try {
                // An invalid path string throws here and is ignored, keeping the previous folder.
                lastNativeDialogDir = Path.of(cfg.importExportLastFolder);
            } catch (Exception ignored) {
            }
        }
    }

    /** Persist the folder of a picked import/export path as the new last-used directory. */
    static void persistLastImportExportDir(Path pickedFile) {
        if (pickedFile == null) {
            return;
        }
        // A path with no parent, such as a bare root, changes nothing.
        Path dir = pickedFile.toAbsolutePath().getParent();
        if (dir == null) {
            return;
        }
        lastNativeDialogDir = dir;
        ModConfig cfg = WaypointsClient.getConfig();
        if (cfg != null) {
            // Writes the config to storage on every call, even when the folder is unchanged.
            cfg.importExportLastFolder = dir.toString();
            WaypointsClient.saveConfig();
        }
    }
}
