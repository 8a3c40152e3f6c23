package com.rennotec.client.screen;
import com.rennotec.client.WwConfig;
import com.rennotec.client.WwConfigStorage;
import com.rennotec.client.WwPaths;
import com.rennotec.rennoTecClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_357;
import net.minecraft.class_364;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_5481;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

@Environment(EnvType.CLIENT)
public class WwSettingsScreen extends class_437 implements PresetLibraryScreen.PresetLibraryParent {
    private final class_437 parent;
    private class_2561 statusMessage;
    private long statusMessageUntilMs;
    /**
     * Static and volatile because the dialog threads write it and later dialogs from any screen
     * instance read it. When it is unset, dialogs start at WwPaths.baseDir().
     */
    private static volatile Path lastNativeDialogDir;
    private final List<RowText> rowTexts = new ArrayList<>();
    private final List<RowText> stylistRowTexts = new ArrayList<>();
    private int contentTop;
    private int contentBottom;
    private int contentScroll;
    /**
     * Identity keys give each widget its own entry regardless of equals.
     */
    private final Map<class_339, Integer> contentBaseY = new IdentityHashMap<>();
    private class_342 settingsSearchBox;
    private boolean searchFilterMode;
    private double stylistLeftScroll;
    private int stylistLeftScrollTop;
    private int stylistLeftScrollBottom;

    @Environment(EnvType.CLIENT)
    private record RowText(int y, String label, String description, String meta, int boxHeight, int x, int w, int labelColor, int descColor, Runnable action) {}

    private void renderStylistRowTextsWrapped(class_332 g) {
        if (g == null || field_22793 == null) {
            return;
        }
        if (stylistRowTexts.isEmpty()) {
            return;
        }

        String ellipsis = "...";
        int lineH = 9;
        int lineGap = 1;
        int padTop = 2;

        for (RowText row : stylistRowTexts) {
            // Scroll-stable coords: draw at (y - stylistLeftScroll) and cull against the viewport.
            int yy = (int) Math.round(row.y - stylistLeftScroll);
            // Rough cull: label row is drawn; description is optional and may be multi-line.
            int h = 14;

            // Wrap metadata (preset list) to the row width.
            int cursorY = yy + padTop;
            List<class_5481> metaLines = List.of();
            if (row.meta != null && !row.meta.isBlank()) {
                metaLines = field_22793.method_1728(class_2561.method_43470(row.meta), Math.max(1, row.w));
                int metaCount = Math.max(1, metaLines.size());
                int metaH = metaCount * lineH + Math.max(0, metaCount - 1) * lineGap;
                int need = padTop + metaH;
                h = Math.max(h, need);
            }

            int labelY = cursorY;
            if (!metaLines.isEmpty()) {
                // The label sits below the metadata block plus a 3px gap. For example, 2 meta
                // lines give 2*9 + 1*1 + 3 = 22, so with padTop the label is 24px below the row's
                // y.
                labelY = cursorY + metaLines.size() * lineH + Math.max(0, metaLines.size() - 1) * lineGap + 3;
                h = Math.max(h, labelY - yy);
            }

            // The description starts one label line (9) plus 1px below the label. With the 2-line
            // metadata example this is 24 + 10 = 34.
            int descStartOff = (labelY - yy) + lineH + 1;
            if (row.description != null && !row.description.isBlank()) {
                // Wrap description to the row width.
                List<class_5481> lines = field_22793.method_1728(class_2561.method_43470(row.description), Math.max(1, row.w));
                int n = Math.max(1, lines.size());
                // For example, 3 description lines after a 34px offset need 34 + 27 + 2 + 2 =
                // 65px.
                int need = descStartOff + n * lineH + Math.max(0, n - 1) * lineGap + 2;
                h = Math.max(h, need);
            }

            // Culling waits until the full wrapped height is known, so a tall row whose top has
            // scrolled above the viewport still draws its visible lower lines.
            if (yy + h < stylistLeftScrollTop || yy > stylistLeftScrollBottom) continue;

            int x = row.x;
            int w = row.w;

            // Search mode: draw result background card behind the row text.
            if (searchFilterMode && row.boxHeight > 0) {
                int cardX = resultCardX();
                int cardW = resultCardW();
                // The card reaches 6px above the row and 4px below the taller of boxHeight and the
                // wrapped height.
                int cardY = yy - 6;
                int cardH = Math.max(row.boxHeight, h) + 10;
                g.method_25294(cardX, cardY, cardX + cardW, cardY + cardH, 0x26171B22);
                g.method_73198(cardX, cardY, cardW, cardH, 0x36515C68);
                g.method_51738(cardX + 1, cardX + cardW - 2, cardY + 1, 0x18FFFFFF);
            }

            // Preset list metadata (wrapped).
            for (int i = 0; i < metaLines.size(); i++) {
                // The line step is lineH + lineGap, the same spacing used for metaH above.
                g.method_51430(field_22793, metaLines.get(i), x, cursorY + i * (lineH + lineGap), 0xFFBFC7D0, false);
            }

            // Main label (truncated with ellipsis).
            String label = row.label != null ? row.label : "";
            // Truncation happens only when the ellipsis itself fits. In a narrower row the full
            // label is drawn and may overflow.
            if (w > 0 && field_22793.method_1727(label) > w && w > field_22793.method_1727(ellipsis)) {
                label = field_22793.method_27523(label, w - field_22793.method_1727(ellipsis)) + ellipsis;
            }

            SearchJumpTarget jumpTarget = searchFilterMode ? findSearchJumpTargetForRow(row) : null;
            class_2561 labelComponent = searchFilterMode ? class_2561.method_43470(label).method_27692(class_124.field_1073) : class_2561.method_43470(label);
            int labelColor = jumpTarget != null ? 0xFFEAEAEA : row.labelColor;
            g.method_51439(field_22793, labelComponent, x, labelY, labelColor, false);

            // Description (wrapped).
            if (row.description != null && !row.description.isBlank()) {
                // Rewrapped at the same width as in the height pass, so the drawn line count
                // matches the height used for culling and the card.
                List<class_5481> lines = field_22793.method_1728(class_2561.method_43470(row.description), Math.max(1, w));
                int ty = yy + descStartOff;
                int dy = lineH + lineGap;
                for (int i = 0; i < lines.size(); i++) {
                    g.method_51430(field_22793, lines.get(i), x, ty + i * dy, row.descColor, false);
                }
            }
        }
    }

    private void renderRowTexts(class_332 g) {
        if (g == null || field_22793 == null) return;
        for (RowText row : rowTexts) {
            // Rows here are assumed to be a fixed 14px tall: the label at yy + 2 and an optional
            // single description line at yy + 12.
            int yy = row.y - contentScroll;
            // Rough cull: only render if it overlaps the content viewport.
            if (yy + 14 < contentTop || yy > contentBottom) continue;
            int x = row.x;
            int w = row.w;

            // Label (truncated)
            String label = row.label != null ? row.label : "";
            // Same rule as the stylist rows, but with a single-character ellipsis. A row too
            // narrow for it keeps the untruncated text.
            if (w > 0 && field_22793.method_1727(label) > w) {
                String ell = "\u2026";
                if (w > field_22793.method_1727(ell))
                    label = field_22793.method_27523(label, w - field_22793.method_1727(ell)) + ell;
            }
            g.method_51439(field_22793, class_2561.method_43470(label), x, yy + 2, row.labelColor, false);

            // Description (truncated, only if provided by the row)
            if (row.description != null && !row.description.isBlank()) {
                String desc = row.description;
                if (w > 0 && field_22793.method_1727(desc) > w) {
                    String ell = "\u2026";
                    if (w > field_22793.method_1727(ell))
                        desc = field_22793.method_27523(desc, w - field_22793.method_1727(ell)) + ell;
                }
                g.method_51439(field_22793, class_2561.method_43470(desc), x, yy + 12, row.descColor, false);
            }
        }
    }

    /**
     * Returns a dynamic UI scale in the 0.75 - 1.0 range, proportional to screen width.
     */
    private float computeUiScale() {
        // An unsized screen reports full scale. For example, width 390 gives 0.75 (clamped), 468
        // gives 0.9, and 520 or more gives 1.0.
        if (this.field_22789 <= 0) return 1.0f;
        // Clamp so the scale never drops below 0.75.
        float t = (float) this.field_22789 / 520.0f;
        return Math.max(0.75f, Math.min(1.0f, t));
    }


    /**
     * Render a subtle 1px outline around hovered or focused widgets.
     */
    private void renderFocusOutlines(class_332 g, int mouseX, int mouseY) {
        for (class_364 element : method_25396()) {
            if (element instanceof class_339 w) {
                if (w == settingsSearchBox) continue;
                if (w instanceof class_357) continue;
                if (w instanceof GlassyRangeSlider) continue;
                // Only visible, active widgets that are hovered or focused get an outline.
                if (w.field_22764 && w.field_22763) {
                    boolean hovered = w.method_25405(mouseX, mouseY);
                    boolean focused = w.method_25370();
                    if (!hovered && !focused) continue;

                    // The outline sits 1px outside the widget on every side, hence the -1 offsets
                    // and +2 sizes.
                    int x = w.method_46426() - 1;
                    int y = w.method_46427() - 1;
                    int ww = w.method_25368() + 2;
                    int hh = w.method_25364() + 2;
                    int color = 0x804C9AFF;
                    renderCleanOutline(g, x, y, ww, hh, color);
                }
            }
        }
    }

    private static void renderCleanOutline(class_332 g, int x, int y, int w, int h, int color) {
        if (g == null || w <= 0 || h <= 0) return;
        int x2 = x + w;
        int y2 = y + h;
        // The sides only span the rows between top and bottom, so no corner pixel is painted
        // twice. With the translucent focus color an overlap would show as darker corners.
        g.method_25294(x, y, x2, y + 1, color);
        g.method_25294(x, y2 - 1, x2, y2, color);
        if (h > 2) {
            g.method_25294(x, y + 1, x + 1, y2 - 1, color);
            g.method_25294(x2 - 1, y + 1, x2, y2 - 1, color);
        }
    }

    private static void renderThickOutline(class_332 g, int x, int y, int w, int h, int color, int thickness) {
        if (g == null || w <= 0 || h <= 0) return;
        // The min/max clamps below keep each band inside the box when the thickness exceeds half
        // its size. Unlike renderCleanOutline, the corners are covered by two bands.
        int t = Math.max(1, thickness);
        int x2 = x + w;
        int y2 = y + h;

        // Top / bottom
        g.method_25294(x, y, x2, Math.min(y2, y + t), color);
        g.method_25294(x, Math.max(y, y2 - t), x2, y2, color);

        // Left / right
        g.method_25294(x, y, Math.min(x2, x + t), y2, color);
        g.method_25294(Math.max(x, x2 - t), y, x2, y2, color);
    }

    // NOTE: Minecraft's GUI scale is already applied by the client/window.
    // Keep these helpers as 1:1 to avoid compounding scale.
    private int scFloor(int v) { return v; }

    private int scCeil(int v) { return v; }

    /**
     * When the pointer is outside the content viewport (bounds inclusive), every scrolled widget
     * is made inactive while the action runs, so a click can't reach one scrolled out of view. The
     * finally block restores each widget's own previous active flag, even if the action throws.
     */
    private boolean runWithScrollableWidgetsDisabledIfOutside(double mouseY, BooleanSupplier action) {
        if (action == null) return false;
        if (mouseY >= contentTop && mouseY <= contentBottom) return action.getAsBoolean();

        ArrayList<class_339> disabled = new ArrayList<>();
        // Kept index-parallel to disabled, so the restore loop pairs each widget with its own
        // prior value.
        ArrayList<Boolean> prev = new ArrayList<>();
        for (class_339 w : contentBaseY.keySet()) {
            if (w == null) continue;
            disabled.add(w);
            prev.add(Boolean.valueOf(w.field_22763));
            w.field_22763 = false;
        }
        try {
            return action.getAsBoolean();
        } finally {
            for (int i = 0; i < disabled.size(); i++) {
                disabled.get(i).field_22763 = prev.get(i).booleanValue();
            }
        }
    }

    private static class_2561 onOffLabel(String label, boolean enabled) {
        return class_2561.method_43470(label + ": ").method_10852(
                class_2561.method_43470(enabled ? "ON" : "OFF")
                        .method_27692(enabled ? class_124.field_1060 : class_124.field_1061)
        );
    }

    private static class_2561 onOffLabel(class_2561 label, boolean enabled) {
        // A null label yields just ": ON" or ": OFF".
        class_5250 base = label != null ? label.method_27661() : class_2561.method_43473().method_27661();
        return base.method_10852(class_2561.method_43470(": ")).method_10852(
                class_2561.method_43470(enabled ? "ON" : "OFF")
                        .method_27692(enabled ? class_124.field_1060 : class_124.field_1061)
        );
    }

    private static WwConfig.WaypointRenderMode nextRenderMode(WwConfig.WaypointRenderMode cur) {
        // Null is treated as ALL, the same default renderModeLabel shows, so the first click from
        // an unset mode goes to LABELS_ONLY. The cycle is ALL, LABELS_ONLY, BLOCKS_ONLY, NONE,
        // then back to ALL.
        WwConfig.WaypointRenderMode m = cur != null ? cur : WwConfig.WaypointRenderMode.ALL;
        return switch (m) {
            case ALL -> WwConfig.WaypointRenderMode.LABELS_ONLY;
            case LABELS_ONLY -> WwConfig.WaypointRenderMode.BLOCKS_ONLY;
            case BLOCKS_ONLY -> WwConfig.WaypointRenderMode.NONE;
            case NONE -> WwConfig.WaypointRenderMode.ALL;
        };
    }

    private static class_2561 renderModeLabel() {
        WwConfig.WaypointRenderMode m = rennoTecClient.getConfig().waypointRenderMode;
        m = m != null ? m : WwConfig.WaypointRenderMode.ALL;
        String s = switch (m) {
            case ALL -> "Render All";
            case LABELS_ONLY -> "Labels Only";
            case BLOCKS_ONLY -> "Blocks Only";
            case NONE -> "None";
        };
        return class_2561.method_43470("Render Waypoints: " + s);
    }

    private static WwConfig.RandomColorsMode nextRandomColorsMode(WwConfig.RandomColorsMode cur) {
        // Null counts as ON (shown as "Always"), matching randomColorsModeLabel. The cycle is ON,
        // CLUMPS_ONLY, OFF, then back to ON.
        WwConfig.RandomColorsMode m = cur != null ? cur : WwConfig.RandomColorsMode.ON;
        return switch (m) {
            case ON -> WwConfig.RandomColorsMode.CLUMPS_ONLY;
            case CLUMPS_ONLY -> WwConfig.RandomColorsMode.OFF;
            case OFF -> WwConfig.RandomColorsMode.ON;
        };
    }

    private static class_2561 randomColorsModeLabel() {
        WwConfig.RandomColorsMode m = rennoTecClient.getConfig().randomColorsMode;
        m = m != null ? m : WwConfig.RandomColorsMode.ON;
        String s = switch (m) {
            case ON -> "Always";
            case CLUMPS_ONLY -> "Clumps Only";
            case OFF -> "Never";
        };
        return class_2561.method_43470("Random Colors: " + s);
    }

    @Environment(EnvType.CLIENT)
    private record SearchJumpTarget(Page page, String section, String label, int x, int y, int w, int h) {}

    /**
     * The message stays for 4 seconds of wall-clock time. A null message is not accepted, since it
     * is dereferenced here.
     */
    private void showStatus(class_2561 message, class_124 color) {
        this.statusMessage = message.method_27661().method_27692(color);
        this.statusMessageUntilMs = System.currentTimeMillis() + 4000L;
    }

    private void exportConfigToClipboard() {
        if (this.field_22787 == null || this.field_22787.field_1774 == null) {
            showStatus(class_2561.method_43470("Clipboard not available."), class_124.field_1061);
            return;
        }
        String json = WwConfigStorage.toSettingsJson(rennoTecClient.getConfig());
        this.field_22787.field_1774.method_1455(json);
        showStatus(class_2561.method_43470("Exported settings to clipboard."), class_124.field_1060);
    }

    private void importConfigFromClipboard() {
        if (this.field_22787 == null || this.field_22787.field_1774 == null) {
            showStatus(class_2561.method_43470("Clipboard not available."), class_124.field_1061);
            return;
        }
        String text = this.field_22787.field_1774.method_1460();
        WwConfig cfg;
        try {
            cfg = WwConfigStorage.fromJson(text);
        } catch (Exception ignored) {
            cfg = null;
        }
        // Parse exceptions and a null result are both reported as invalid JSON. The current config
        // changes only after a successful parse.
        if (cfg == null) {
            showStatus(class_2561.method_43470("Invalid JSON in clipboard."), class_124.field_1061);
            return;
        }
        rennoTecClient.applyConfig(cfg);
        showStatus(class_2561.method_43470("Imported settings from clipboard."), class_124.field_1060);

        // Re-layout so sliders/buttons reflect new values.
        method_25426();
    }

    private void exportConfigToFile() {
        if (this.field_22787 == null) return;

        WwConfig cfg = rennoTecClient.getConfig();
        String json = WwConfigStorage.toSettingsJson(cfg);
        showStatus(class_2561.method_43470("Opening save dialog..."), class_124.field_1080);

        // Run native dialogs off-thread, then publish screen mutations on the render thread.
        class_310 mc = this.field_22787;
        // The dialog thread uses the captured client rather than the screen's field. The JSON was
        // serialized above, so the export holds the config as it was at click time.
        new Thread(() -> {
            syncLastNativeDialogDirFromConfig();

            Path chosen = openSettingsFileDialog("Export rennoTec settings", 1, suggestedSettingsFileName());

            mc.execute(() -> {
                if (chosen == null) {
                    showStatus(class_2561.method_43470("Save canceled."), class_124.field_1080);
                } else {
                    // The extension is forced even though the dialog suggests one, since a typed
                    // name can lack it. Matching is case-insensitive.
                    Path out = ensureExtension(chosen, ".wsettings");
                    // The directory is remembered before the write, so it is kept even when the
                    // save fails.
                    persistLastImportExportDir(out);
                    try {
                        Path parent = out.toAbsolutePath().getParent();
                        if (parent != null) {
                            Files.createDirectories(parent);
                        }
                        // A null JSON string is written as an empty file.
                        Files.writeString(out, json != null ? json : "");
                        showStatus(class_2561.method_43470("Saved: " + out.getFileName()), class_124.field_1060);
                    } catch (Exception ignored) {
                        showStatus(class_2561.method_43470("Save failed."), class_124.field_1061);
                    }
                }
            });
        }, "rennotec-settings-export-dialog").start();
    }

    private void importConfigFromFile() {
        if (this.field_22787 == null) return;

        showStatus(class_2561.method_43470("Opening open dialog..."), class_124.field_1080);
        class_310 mc = this.field_22787;
        // Reading and parsing run on this thread. Only applying the config and updating the status
        // go back to the client thread.
        new Thread(() -> {
            syncLastNativeDialogDirFromConfig();

            Path chosen = openSettingsFileDialog("Import rennoTec settings", 0, null);
            if (chosen == null) {
                mc.execute(() -> showStatus(class_2561.method_43470("Open canceled."), class_124.field_1080));
                return;
            }

            final String text;
            try {
                text = Files.readString(chosen);
            } catch (Exception ignored) {
                mc.execute(() -> showStatus(class_2561.method_43470("Failed to read file."), class_124.field_1061));
                return;
            }

            WwConfig importedTemp;
            try {
                importedTemp = WwConfigStorage.fromJson(text);
            } catch (Exception ignored) {
                importedTemp = null;
            }
            WwConfig imported = importedTemp;

            mc.execute(() -> {
                // The directory is remembered even when the file turns out not to hold valid
                // settings.
                persistLastImportExportDir(chosen);
                if (imported == null) {
                    showStatus(class_2561.method_43470("Invalid .wsettings file."), class_124.field_1061);
                    return;
                }

                rennoTecClient.applyConfig(imported);
                showStatus(class_2561.method_43470("Imported settings."), class_124.field_1060);

                // Re-layout so sliders/buttons reflect new values.
                method_25426();
            });
        }, "rennotec-settings-import-dialog").start();
    }

    private static String suggestedSettingsFileName() {
        // Best-effort: include Minecraft username if available; fall back to a generic name.
        String base = "rennotec";
        try {
            class_310 mc = class_310.method_1551();
            String user = null;
            try {
                if (mc != null && mc.method_1548() != null) {
                    user = mc.method_1548().method_1676();
                }
            } catch (Throwable ignored) {}
            if (user != null && !user.isBlank()) {
                // Any character outside letters, digits, '_', '.' and '-' becomes '_', e.g. "a b"
                // gives "a_b.wsettings".
                String safe = user.replaceAll("[^a-zA-Z0-9_.-]", "_");
                if (!safe.isBlank()) base = safe;
            }
        } catch (Exception ignored) {}
        return base + ".wsettings";
    }

    /**
     * For example, "cfg" becomes "cfg.wsettings", "cfg.WSETTINGS" stays as is, and "cfg.json"
     * becomes "cfg.json.wsettings". A null path returns null; a null or blank ext returns the path
     * unchanged.
     */
    private static Path ensureExtension(Path path, String ext) {
        if (path == null) return null;
        if (ext == null || ext.isBlank()) return path;

        String name = path.getFileName() != null ? path.getFileName().toString() : "";
        String lower = name.toLowerCase(Locale.ROOT);
        String want = ext.toLowerCase(Locale.ROOT);
        if (lower.endsWith(want)) return path;

        return path.resolveSibling(name + ext);
    }

    @Environment(EnvType.CLIENT)
    private record FileDialogPick(FileDialogPickKind kind, Path path) {
        private static FileDialogPick picked(Path p) {
            return new FileDialogPick(FileDialogPickKind.PICKED, p);
        }

        private static FileDialogPick canceled() {
            return new FileDialogPick(FileDialogPickKind.CANCELED, null);
        }

        private static FileDialogPick failed() {
            return new FileDialogPick(FileDialogPickKind.FAILED, null);
        }

        /**
         * A PICKED result without a path counts as not picked, which lets openSettingsFileDialog
         * fall through to the next backend.
         */
        private boolean isPicked() {
            return this.kind == FileDialogPickKind.PICKED && this.path != null;
        }

        private boolean isCanceled() {
            return this.kind == FileDialogPickKind.CANCELED;
        }
    }

    private static FileDialogPick openTinySettingsFileDialog(String title, int mode, String defaultFile) {
        try {
            String initialDir = null;
            Path initial = lastNativeDialogDir;
            if (initial == null) {
                try {
                    initial = WwPaths.baseDir();
                } catch (Exception ignored) {}
            }
            if (initial != null) {
                initialDir = initial.toAbsolutePath().toString();
            }

            // Filter patterns.
            String[] patterns = new String[] { "*.wsettings" };
            String desc = "rennoTec settings (*.wsettings)";

            String chosen;
            // The pattern strings are allocated on this stack frame, so both dialog calls must
            // stay inside the try block. The memory is released when it closes.
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer filterPatterns = stack.mallocPointer(patterns.length);
                for (String p : patterns) {
                    if (p == null || p.isBlank()) continue;
                    filterPatterns.put(MemoryUtil.memAddress(stack.UTF8(p)));
                }
                // The limit becomes the number of patterns actually put, so skipped blank patterns
                // are not passed as empty slots.
                filterPatterns.flip();

                // Mode 1 opens a save dialog; any other value opens an open dialog.
                if (mode == 1) {
                    // Save dialog.
                    String suggested = (defaultFile != null && !defaultFile.isBlank()) ? defaultFile
                            : "rennotec-settings.wsettings";
                    if (!suggested.toLowerCase(Locale.ROOT).endsWith(".wsettings")) {
                        suggested = suggested + ".wsettings";
                    }

                    String defaultPath = null;
                    if (initialDir != null) {
                        defaultPath = Path.of(initialDir).resolve(suggested).toString();
                    } else {
                        defaultPath = suggested;
                    }

                    chosen = TinyFileDialogs.tinyfd_saveFileDialog(title, defaultPath, filterPatterns, desc);
                } else {
                    // Open dialog.
                    chosen = TinyFileDialogs.tinyfd_openFileDialog(title, initialDir, filterPatterns, desc, false);
                }
            }

            // An empty or null result is treated as a cancel, not a failure, so no fallback dialog
            // appears.
            if (chosen == null || chosen.isBlank()) return FileDialogPick.canceled();
            Path picked = Path.of(chosen);
            Path parent = picked.toAbsolutePath().getParent();
            if (parent != null) {
                lastNativeDialogDir = parent;
            }
            return FileDialogPick.picked(picked);
        } catch (Throwable ignored) {
            // Any Throwable, Errors included, becomes FAILED so the caller tries the next dialog
            // backend.
            return FileDialogPick.failed();
        }
    }

    // Tries TinyFileDialogs first, then AWT, then Swing; a cancel stops the chain.
    private static Path openSettingsFileDialog(String title, int mode, String defaultFile) {
        FileDialogPick tiny = openTinySettingsFileDialog(title, mode, defaultFile);
        if (tiny.isPicked()) return tiny.path();
        if (tiny.isCanceled()) return null;

        // Reached only when the tiny dialog FAILED. An AWT cancel also stops the chain, and the
        // Swing result is returned as is.
        FileDialogPick awt = openAwtSettingsFileDialog(title, mode, defaultFile);
        if (awt.isPicked()) return awt.path();
        if (awt.isCanceled()) return null;

        return openSwingSettingsFileDialog(title, mode, defaultFile);
    }

}
