package com.rennotec.client.screen;
import com.rennotec.client.WwConfig;
import com.rennotec.rennoTecClient;

import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3532;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class WwSettingsScreen extends class_437 implements PresetLibraryScreen.PresetLibraryParent {
    // Remember the last folder used in native file dialogs so the next import/export opens
    // in the same directory.
    private static volatile Path lastNativeDialogDir;

    private final class_437 parent;

    /**
     * Keyed by widget identity, so two widgets that compare equal still keep separate tooltips.
     */
    private final Map<class_339, List<class_2561>> tooltips = new IdentityHashMap<>();

    /**
     * Returns one of three outcomes. PICKED carries a path. CANCELED means the dialog closed with
     * no file. FAILED means headless, or something threw before a choice was recorded.
     */
    private static FileDialogPick openAwtSettingsFileDialog(String title, int mode, String defaultFile) {
        // The dialog runs inside a lambda on another thread, so its outcome comes back through
        // these holders instead of local variables.
        AtomicReference<Path> chosen = new AtomicReference<>(null);
        AtomicBoolean canceled = new AtomicBoolean(false);
        // invokeAndWait throws when called on the AWT event thread itself. The catch below turns
        // that, like any other Throwable, into FAILED rather than an exception for the caller.
        try {
            if (GraphicsEnvironment.isHeadless()) {
                return FileDialogPick.failed();
            }

            // Run the dialog on the AWT event thread and wait for it to close.
            EventQueue.invokeAndWait(() -> {
                // Create a tiny owner frame so the file dialog is more likely to open on top.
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
                    // Because the dialog is modal, setVisible(true) below blocks until it closes,
                    // so getFile() afterwards reflects the user's choice.
                    dialog.setModal(true);

                    // Read the volatile once so the null check and the use see the same value.
                    Path initialDir = lastNativeDialogDir;
                    if (initialDir != null) {
                        dialog.setDirectory(initialDir.toAbsolutePath().toString());
                    }
                    if (defaultFile != null && !defaultFile.isBlank()) {
                        dialog.setFile(defaultFile);
                    }

                    // FileDialog (AWT) is filter-based. Use a custom filter for .wsettings.
                    dialog.setFilenameFilter((dir, name) -> {
                        // Save mode lists every name. Only open mode restricts to the extension,
                        // matched case-insensitively, so "A.WSETTINGS" passes.
                        if (mode == FileDialog.SAVE) {
                            return true; // accept everything
                        }
                        return name != null && name.toLowerCase(Locale.ROOT).endsWith(".wsettings");
                    });

                    // Best-effort window placement.
                    try {
                        dialog.setLocationRelativeTo(owner);
                    } catch (Exception ignored) {
                    }

                    dialog.setVisible(true);
                    String file = dialog.getFile();
                    String dir = dialog.getDirectory();
                    // A null file or directory means the user closed the dialog. It is recorded as
                    // canceled so the caller can tell it apart from a failure.
                    if (file == null || dir == null) {
                        canceled.set(true);
                        return;
                    }
                    // For example, dir "/home/u/" and file "a.wsettings" give
                    // "/home/u/a.wsettings".
                    Path selected = Path.of(dir).resolve(file);
                    chosen.set(selected);

                    // Remember last folder
                    Path parent = selected.toAbsolutePath().getParent();
                    // A root path has no parent, so the remembered folder is left as it was.
                    if (parent != null) {
                        lastNativeDialogDir = parent;
                    }
                } finally {
                    // Runs even when the dialog throws, so the hidden always-on-top owner frame
                    // never outlives this call.
                    dialog.dispose();
                    try {
                        owner.dispose();
                    } catch (Exception ignored) {
                    }
                }
            });
        } catch (Throwable ignored) {
            // Failed completely (window not opened)
            return FileDialogPick.failed();
        }

        Path picked = chosen.get();
        if (picked != null) {
            return FileDialogPick.picked(picked);
        }
        // With no path and no cancel flag recorded, the outcome is reported as FAILED.
        return canceled.get() ? FileDialogPick.canceled() : FileDialogPick.failed();
    }

    /**
     * Returns null for headless, cancel, no selection or any error alike, so callers cannot tell a
     * cancel from a failure. The default file name is only preset in save mode.
     */
    private static Path openSwingSettingsFileDialog(String title, int mode, String defaultFile) {
        try {
            if (GraphicsEnvironment.isHeadless()) return null;

            JFileChooser chooser = new JFileChooser();
            Path initialDir = lastNativeDialogDir;
            if (initialDir != null) {
                chooser.setCurrentDirectory(initialDir.toFile());
            }

            chooser.setDialogTitle(title);
            chooser.setFileFilter(new FileNameExtensionFilter("rennoTec settings (*.wsettings)", "wsettings"));
            if (mode == FileDialog.SAVE && defaultFile != null && !defaultFile.isBlank()) {
                chooser.setSelectedFile(Path.of(defaultFile).toFile());
            }

            int result = (mode == FileDialog.SAVE)
                ? chooser.showSaveDialog(null)
                : chooser.showOpenDialog(null);

            if (result != JFileChooser.APPROVE_OPTION) return null;

            Path picked = chooser.getSelectedFile() != null ? chooser.getSelectedFile().toPath() : null;
            if (picked == null) return null;

            Path parent = picked.toAbsolutePath().getParent();
            if (parent != null) {
                lastNativeDialogDir = parent;
            }
            return picked;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Copies the saved folder from config into memory. A missing or blank value keeps the current
     * folder. A string Path.of rejects is ignored.
     */
    private static void syncLastNativeDialogDirFromConfig() {
        WwConfig cfg = rennoTecClient.getConfig();
        if (cfg == null || cfg.importExportLastFolder == null || cfg.importExportLastFolder.isBlank()) {
            return;
        }
        try {
            Path dir = Path.of(cfg.importExportLastFolder);
            lastNativeDialogDir = dir;
        } catch (Exception ignored) {
        }
    }

    /**
     * Updates the in-memory folder, and also the config, which is saved on every call. A null file
     * or a root path changes nothing. With no config, only memory is updated.
     */
    private static void persistLastImportExportDir(Path pickedFile) {
        if (pickedFile == null) {
            return;
        }
        Path dir = pickedFile.toAbsolutePath().getParent();
        if (dir == null) {
            return;
        }
        lastNativeDialogDir = dir;

        WwConfig cfg = rennoTecClient.getConfig();
        if (cfg != null) {
            cfg.importExportLastFolder = dir.toString();
            rennoTecClient.saveConfig();
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class ComposerContextAction {
        final String label;
        final boolean destructive;
        final boolean enabled;
        final Runnable action;

        ComposerContextAction(String label, boolean destructive, boolean enabled, Runnable action) {
            this.label = label;
            this.destructive = destructive;
            this.enabled = enabled;
            this.action = action;
        }
    }

    /**
     * Only PICKED carries a path. isPicked also requires it to be non-null.
     */
    @Environment(EnvType.CLIENT)
    private record FileDialogPick(FileDialogPickKind kind, Path path) {
        private static FileDialogPick picked(Path path) {
            return new FileDialogPick(FileDialogPickKind.PICKED, path);
        }

        private static FileDialogPick canceled() {
            return new FileDialogPick(FileDialogPickKind.CANCELED, null);
        }

        private static FileDialogPick failed() {
            return new FileDialogPick(FileDialogPickKind.FAILED, null);
        }

        private boolean isPicked() {
            return this.kind == FileDialogPickKind.PICKED && this.path != null;
        }

        private boolean isCanceled() {
            return this.kind == FileDialogPickKind.CANCELED;
        }
    }

    /**
     * Null and blank lines are dropped. If none remain, an existing tooltip for the widget is kept
     * rather than cleared.
     */
    private void putTip(class_339 widget, String... lines) {
        if (widget == null || lines == null || lines.length == 0) {
            return;
        }
        List<class_2561> components = new ArrayList<>();
        for (String line : lines) {
            if (line == null || line.isBlank()) {
                continue;
            }
            components.add(class_2561.method_43470(line));
        }
        if (!components.isEmpty()) this.tooltips.put(widget, components);
    }

    /**
     * Same as the String overload. Blankness is judged by each component's getString().
     */
    private void putTip(class_339 widget, class_2561... lines) {
        if (widget == null || lines == null || lines.length == 0) {
            return;
        }
        List<class_2561> components = new ArrayList<>();
        for (class_2561 line : lines) {
            if (line == null) {
                continue;
            }
            String s = line.getString();
            if (s == null || s.isBlank()) {
                continue;
            }
            components.add(line);
        }
        if (!components.isEmpty()) this.tooltips.put(widget, components);
    }

    /**
     * Hover testing uses the hover coordinates and drawing uses the tooltip coordinates, so the
     * two pairs may differ. Only the first matching widget in map order is drawn, and identity-map
     * order is unspecified when widgets overlap.
     */
    private void renderTooltips(class_332 guiGraphics, int hoverMouseX, int hoverMouseY, int tooltipMouseX, int tooltipMouseY) {
        // Context/menu tooltips take priority.
        if (this.floatingTooltip != null && !this.floatingTooltip.isEmpty()) {
            guiGraphics.method_51434(this.field_22793, this.floatingTooltip, tooltipMouseX, tooltipMouseY);
            return;
        }

        for (Map.Entry<class_339, List<class_2561>> entry : this.tooltips.entrySet()) {
            class_339 widget = entry.getKey();
            if (widget == null || !widget.field_22764) {
                continue;
            }
            if (widget.method_25405(hoverMouseX, hoverMouseY)) {
                guiGraphics.method_51434(this.field_22793, entry.getValue(), tooltipMouseX, tooltipMouseY);
                return;
            }
        }
    }

    /**
     * Never returns null or empty. A missing mapping or blank name gives "?".
     */
    private static String keyName(class_304 mapping) {
        if (mapping == null) {
            return "?";
        }
        class_2561 c = mapping.method_16007();
        String s = c != null ? c.getString() : null;
        return (s == null || s.isBlank()) ? "?" : s;
    }

    /**
     * Takes exactly six hex digits, with an optional "#" and surrounding whitespace. For example,
     * " #FF8000 " gives 0xFF8000. Anything else gives null. The mask leaves the alpha bits clear.
     */
    private static Integer parseRgb(String hex) {
        if (hex == null) {
            return null;
        }
        String s = hex.trim();
        if (s.startsWith("#")) {
            s = s.substring(1);
        }
        if (s.length() != 6) {
            return null;
        }
        try {
            return Integer.parseInt(s, 16) & 0x00FFFFFF;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * For example, 150 gives 100 and -5 gives 0.
     */
    private static int clampPercent(int value) {
        return Math.max(0, Math.min(100, value));
    }

    @Environment(EnvType.CLIENT)
    private record ContentCard(int top, int bottom, String title) {}

    /**
     * y is in content coordinates before scrolling. Rendering subtracts stylistLeftScroll.
     */
    @Environment(EnvType.CLIENT)
    private record RowText(
        int y,
        String label,
        String description,
        String meta,
        int boxHeight,
        int x,
        int w,
        int labelColor,
        int descColor,
        Runnable action
    ) {}

    private final List<RowText> stylistRowTexts = new ArrayList<>();

    private List<class_2561> floatingTooltip;

    private double stylistLeftScroll;
    private int stylistLeftScrollTop;
    private int stylistLeftScrollBottom;

    private void renderStylistRowTexts(class_332 guiGraphics) {
        if (guiGraphics == null || this.field_22793 == null) return;
        if (this.stylistRowTexts.isEmpty()) return;

        for (RowText row : this.stylistRowTexts) {
            // Rows store unscrolled y. A 14 px row is drawn if any part of it falls inside the
            // visible band.
            int yy = (int) Math.round(row.y - this.stylistLeftScroll);
            if (yy + 14 < this.stylistLeftScrollTop || yy > this.stylistLeftScrollBottom) continue;

            int row_x = row.x;
            int row_w = row.w;

            String label = row.label != null ? row.label : "";
            // Shortens only when the width is known, the text overflows and the width exceeds the
            // marker string. The text is cut to leave room for the marker, so the total fits in
            // row_w.
            if (row_w > 0 && this.field_22793.method_1727(label) > row_w && row_w > this.field_22793.method_1727("\u0192?\u0130")) {
                label = this.field_22793.method_27523(label, row_w - this.field_22793.method_1727("\u0192?\u0130")) + "\u0192?\u0130";
            }
            guiGraphics.method_51439(this.field_22793, class_2561.method_43470(label), row_x, yy + 2, row.labelColor, false);

            if (row.description != null && !row.description.isBlank()) {
                String desc = row.description;
                if (row_w > 0 && this.field_22793.method_1727(desc) > row_w && row_w > this.field_22793.method_1727("\u0192?\u0130")) {
                    desc = this.field_22793.method_27523(desc, row_w - this.field_22793.method_1727("\u0192?\u0130")) + "\u0192?\u0130";
                }
                guiGraphics.method_51439(this.field_22793, class_2561.method_43470(desc), row_x, yy + 12, row.descColor, false);
            }
        }
    }

    /**
     * Value and default are clamped to 0..1. For x=0 and w=100, the track spans 8..92 and knob
     * centers span 11..89, so 0.5 gives center 50.
     */
    private static void renderGlassySlider(
        class_332 guiGraphics,
        int mouseX,
        int mouseY,
        int x,
        int y,
        int w,
        int h,
        double value,
        double defaultValue01,
        class_2561 message,
        boolean active,
        boolean hovered
    ) {
        // Simple, clean slider: track line, knob and an optional centered label.

        // Track line placed near the bottom.
        int pad = 8;
        int trackH = 3;
        int trackX0 = x + pad;
        int trackX1 = x + w - pad;
        int trackY = y + h - 7;

        int trackBg = active ? 0x66383838 : 0x30303030;
        guiGraphics.method_25294(trackX0, trackY, trackX1, trackY + trackH, trackBg);

        // Knob.
        int knobW = 6;
        int knobH = 7;
        int knobHalf = knobW / 2;
        double clampedValue = class_3532.method_15350(value, 0.0, 1.0);
        int centerMin = trackX0 + knobHalf;
        int centerMax = trackX1 - knobHalf;
        // When the track is narrower than the knob, centerMax < centerMin and every value maps to
        // centerMin.
        int centerX = (int) Math.round(class_3532.method_16436(clampedValue, centerMin, Math.max(centerMin, centerMax)));

        // Notch marking the default value.
        if (Double.isFinite(defaultValue01)) {
            int notchX = (int) Math.round(class_3532.method_16436(class_3532.method_15350(defaultValue01, 0.0, 1.0), centerMin, Math.max(centerMin, centerMax)));
            guiGraphics.method_25294(notchX, trackY - 4, notchX + 1, trackY + trackH + 4, active ? 0x80FFFFFF : 0x40808080);
        }
        int knobX = centerX - knobHalf;
        int knobY = trackY - 2;
        // This equals centerX, so the fill runs from the track start to the knob center, capped at
        // the track end.
        int fillX = knobX + (knobW / 2);
        if (fillX > trackX0) {
            int fill = active ? 0xFF4C9AFF : 0x40305078;
            guiGraphics.method_25294(trackX0, trackY, Math.min(fillX, trackX1), trackY + trackH, fill);
        }
        int knob = !active ? 0x605A626B : (hovered ? 0xFF73BCFF : 0xFF4C9AFF);
        guiGraphics.method_25294(knobX, knobY, knobX + knobW, knobY + knobH, knob);
        guiGraphics.method_73198(knobX, knobY, knobW, knobH, active ? 0xCC9FD5FF : 0x40808080);

        // Optional label (kept minimal and centered).
        // Caller can pass null if they want the label rendered elsewhere.
        if (message != null) {
            int color = active ? 0xFFEAEAEA : 0xFF6C7A8B;
            class_327 font = class_310.method_1551().field_1772;
            guiGraphics.method_27534(font, message, x + w / 2, y + 4, color);
        }
    }

    private static String inlineEditDisplayText(String value, String suffix) {
        String v = value != null ? value : "";
        String s = suffix != null ? suffix : "";
        // Wall-clock blink, 450 ms on and 450 ms off. For example, "12" and "%" alternate between
        // "12_%" and "12%".
        boolean showCaret = ((System.currentTimeMillis() / 450L) % 2L) == 0L;
        return showCaret ? (v + "_" + s) : (v + s);
    }

    private static void renderGlassySliderInlineEdit(
        class_332 guiGraphics,
        int x,
        int y,
        int w,
        int h,
        String value,
        String suffix,
        int caret,
        boolean selectionAll,
        boolean active,
        double sliderValue,
        double defaultValue01
    ) {
        class_327 font = class_310.method_1551().field_1772;
        String raw = value != null ? value : "";
        String s = suffix != null ? suffix : "";
        // Drawn inactive and without a label, underneath the edit box. The mouse position is
        // unused because hovered is false.
        renderGlassySlider(guiGraphics, 0, 0, x, y, w, h, sliderValue, defaultValue01, null, false, false);

        // Text width plus 12, kept between 38 and w-32, but never below 38. For w=100: text 20
        // gives 38, and text 80 gives 68.
        int bw = class_3532.method_15340(font.method_1727(raw + s) + 12, 38, Math.max(38, w - 32));
        // Height stays 14..16 whatever h is. For example, h=20 gives 14.
        int bh = Math.max(14, Math.min(16, h - 8));
        int bx = x + Math.max(0, (w - bw) / 2);
        int by = y + 2;
        guiGraphics.method_25294(bx, by, bx + bw, by + bh, active ? 0xB0101010 : 0x70101010);
        guiGraphics.method_73198(bx, by, bw, bh, active ? 0xCC69B0FF : 0x60708090);

        int textX = bx + Math.max(3, (bw - font.method_1727(raw + s)) / 2);
        int textY = by + Math.max(0, (bh - font.field_2000) / 2);
        // The highlight covers the value only, not the suffix, and is at most bw-10 wide.
        if (selectionAll && !raw.isEmpty()) {
            int sw = Math.min(bw - 10, font.method_1727(raw));
            guiGraphics.method_25294(textX - 1, textY - 1, textX + sw + 1, textY + font.field_2000, 0x904C8FD8);
        }
        guiGraphics.method_51439(font, class_2561.method_43470(raw + s), textX, textY, active ? 0xFFFFFFFF : 0xFFB8C4D0, false);

        boolean showCaret = ((System.currentTimeMillis() / 450L) % 2L) == 0L;
        // No caret while everything is selected. Mid-text it is a vertical bar. At the end it is
        // an underline at least 4 px wide.
        if (showCaret && !selectionAll) {
            int clampedCaret = class_3532.method_15340(caret, 0, raw.length());
            int caretX = textX + font.method_1727(raw.substring(0, clampedCaret));
            if (clampedCaret < raw.length()) {
                guiGraphics.method_25294(caretX, textY - 1, caretX + 1, textY + font.field_2000, 0xFFFFFFFF);
            } else {
                guiGraphics.method_25294(caretX, textY + font.field_2000, caretX + Math.max(4, font.method_1727("_")), textY + font.field_2000 + 1, 0xFFFFFFFF);
            }
        }
    }

    /**
     * Any other key just clamps the caret into 0..len. A null value counts as length 0.
     */
    private static int inlineEditMoveCaret(String value, int caret, int key) {
        int len = value != null ? value.length() : 0;
        if (key == 268) return 0; // HOME
        if (key == 269) return len; // END
        if (key == 263) return Math.max(0, caret - 1); // LEFT
        if (key == 262) return Math.min(len, caret + 1); // RIGHT
        return class_3532.method_15340(caret, 0, len);
    }

    /**
     * Returns null for every other key, including decimal point and minus when not allowed.
     */
    private static String inlineNumberKeyText(int key, boolean allowDecimal, boolean allowMinus) {
        if (key >= 48 && key <= 57) return Integer.toString(key - 48); // 0-9
        if (key >= 320 && key <= 329) return Integer.toString(key - 320); // keypad 0-9
        if (allowDecimal && (key == 46 || key == 330)) return ".";
        if (allowMinus && (key == 45 || key == 333)) return "-";
        return null;
    }

    /**
     * Bounds are inclusive. The bottom 10 px is excluded, but the area is at least 10 px tall:
     * height 20 gives the top 10 px, and height 15 also gives 10.
     */
    private static boolean sliderInlineHotspot(class_339 widget, double mouseX, double mouseY) {
        if (widget == null) return false;
        return mouseX >= widget.method_46426()
            && mouseX <= widget.method_46426() + widget.method_25368()
            && mouseY >= widget.method_46427()
            && mouseY <= widget.method_46427() + Math.max(10, widget.method_25364() - 10);
    }

}
