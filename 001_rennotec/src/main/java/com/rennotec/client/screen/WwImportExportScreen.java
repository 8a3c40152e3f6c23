package com.rennotec.client.screen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rennotec.client.WaypointStorage;
import com.rennotec.client.WwConfig;
import com.rennotec.client.WwPaths;
import com.rennotec.client.WwUiScale;
import com.rennotec.rennoTecClient;

import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Client-only screen; the selected export target survives re-initialisation because init rebuilds
 * every widget from the exportTarget field.
 */
@Environment(EnvType.CLIENT)
public final class WwImportExportScreen extends class_437 {
    /**
     * Pretty-printing Gson used for the exported text, for files written back into storage, and
     * for deep-copying imported JSON objects during a merge.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // Remember last-used native dialog folder for this session (best-effort)
    private static volatile Path lastNativeDialogDir;

    /**
     * Written as "format" on export and compared ignoring case on import, so "RennoTec" is
     * accepted.
     */
    private static final String FORMAT_ID = "rennotec";
    /**
     * Upper bound for "formatVersion" on import: versions below 1 or above this value are
     * rejected, so a file declaring 2 is refused.
     */
    private static final int FORMAT_VERSION = 1;

    /**
     * Screen shown again by closeScreen; the nested import dialogs receive this screen as their
     * own parent.
     */
    private final class_437 parent;

    /**
     * The mode decides what export collects and which import paths openImportFlow allows.
     */
    @Environment(EnvType.CLIENT)
    private enum TargetMode { CURRENT_WORLD, ALL_WORLDS }

    /**
     * Pairs a mode with its dropdown label; init matches the previous selection by mode only,
     * because the current-world label is rebuilt from the joined world or server name on every
     * init.
     */
    @Environment(EnvType.CLIENT)
    private record ExportTarget(TargetMode mode, String label) {
        /**
         * Multi-world imports and the all-worlds export branch both key off this check.
         */
        private boolean isAllWorlds() {
            return mode == TargetMode.ALL_WORLDS;
        }
    }

    /**
     * Placeholder used before the first init; init swaps it for the matching entry of the rebuilt
     * list.
     */
    private ExportTarget exportTarget = new ExportTarget(TargetMode.CURRENT_WORLD, "Current world/server");
    /**
     * Rebuilt on each init with exactly two entries, current world first; the dropdown callback
     * falls back to index 0 on null.
     */
    private List<ExportTarget> exportTargets = List.of();

    /**
     * Last message for the status line; render draws it only while the clock is before
     * statusUntilMs.
     */
    private String status;
    /**
     * Epoch milliseconds set by setStatus to now plus 3500.
     */
    private long statusUntilMs;

    // Glass panel
    private float screenScale = 1.0f;
    /**
     * Computed in init and read by render; while panelW or panelH is still zero, render draws a
     * centered 360 by 160 box instead.
     */
    private int panelX, panelY, panelW, panelH;
    /**
     * Y position under the Done button, set in init; zero makes render fall back to 18 units above
     * the panel bottom.
     */
    private int statusTextY;

    public WwImportExportScreen(class_437 parent) {
        super(class_2561.method_43470("Import / Export rennoTec"));
        this.parent = parent;
    }

    /**
     * Runs on every (re)init: calls method_37067, closes any open dropdown menu, recomputes the
     * scale and rebuilds all widgets and panel geometry from scratch.
     */
    @Override
    protected void method_25426() {
        method_37067();
        GlassyDropdown.closeAnyMenu();

        // The mod's menu scale is computed from this client and the current config each time, so a
        // config change takes effect on the next init.
        class_310 mc = class_310.method_1551();

        // Use the mod's menu scale factor instead of the vanilla GUI scale.
        this.screenScale = WwUiScale.menuScaleFactor(mc, rennoTecClient.getConfig());

        // The two window dimensions taken here are divided by screenScale below, so all layout
        // uses scaled units.
        int actualW = mc.method_22683().method_4486();
        int actualH = mc.method_22683().method_4502();
        // Width and height are overwritten with the divided size, at least 1; for example 1920
        // divided by a scale of 2.0 gives 960 units, and the mouse and render handlers divide by
        // the same factor to match.
        this.field_22789 = Math.max(1, Math.round(actualW / screenScale));
        this
            .field_22790 = Math.max(1, Math.round(actualH / screenScale));

        // Restore last-used directory for OS dialogs.
        syncLastNativeDialogDirFromConfig();

        // Layout: single glass panel with 2 columns and a full-width world selector.
        int pad = 14;
        int headerH = 20;      // title row height

        int rowH = 20;         // row height
        int rowGap = 6;        // gap between export row and import row

        int sectionGap = 10;   // gap between sections (world picker -> buttons -> done)
        int colGap = 8;
        int statusH = 12;      // used only to reserve space for status text
        int outerMargin = 12;

        // Falls back to a generic label if the helper produced nothing usable.
        String currentLabel = currentWorldOrServerLabel(mc);
        if (currentLabel == null || currentLabel.isBlank()) currentLabel = "Current world/server";

        // Export targets: current world/server, or all worlds/servers
        exportTargets = new ArrayList<>();
        // Order matters: the current-world entry must stay first because it is the fallback for a
        // null dropdown pick and for a missing previous selection.
        exportTargets.add(new ExportTarget(TargetMode.CURRENT_WORLD, currentLabel));
        exportTargets.add(new ExportTarget(TargetMode.ALL_WORLDS, "All worlds/servers"));

        // Keeps the previously chosen mode across re-inits, such as returning from a choice screen
        // or a resize, but takes the freshly built label from the new list.
        ExportTarget preferred = exportTargets.getFirst();
        for (ExportTarget t : exportTargets) {
            if (t != null && exportTarget != null && t.mode == exportTarget.mode) {
                preferred = t;
                break;
            }
        }
        this.exportTarget = preferred;

        // Compute panel width (2 columns inside) capped by screen and a fixed maximum.
        int maxButtonLabelW = 0;
        // Widest of the four button captions in font units, used to size a column so no caption is
        // clipped.
        maxButtonLabelW = Math.max(maxButtonLabelW, field_22793.method_1727("Export to clipboard"));
        maxButtonLabelW = Math.max(maxButtonLabelW, field_22793.method_1727("Export to file"));
        maxButtonLabelW = Math.max(maxButtonLabelW, field_22793.method_1727("Import clipboard"));
        maxButtonLabelW = Math.max(maxButtonLabelW, field_22793.method_1727("Import from file"));

        // Column minimum is 140 or the widest caption plus 24 of padding; a 100-unit caption gives
        // 140, a 130-unit caption gives 154.
        int minColW = Math.max(140, maxButtonLabelW + 24);
        // Worked through with a 154 column on a 400-wide screen: innerW starts at 316, maxInnerW
        // is max(240, 400-24-28)=348, so innerW stays 316 and colW is (316-8)/2=154.
        int innerW = (minColW * 2) + colGap;
        int maxInnerW = Math.max(240, field_22789 - (outerMargin * 2) - (pad * 2));
        // Caps the interior by the screen and by 560; on a 300-wide screen maxInnerW is max(240,
        // 248)=248, so a 316 request shrinks to 248 and colW becomes 120.
        innerW = Math.min(innerW, Math.min(maxInnerW, 560));
        // Column floor of 110; innerW is rebuilt from colW so it equals two whole columns plus the
        // gap after integer division.
        int colW = Math.max(110, (innerW - colGap) / 2);
        innerW = (colW * 2) + colGap;

        // Panel width: content width, capped by screen (keep it tight).
        int computedPanelW = innerW + (pad * 2);
        // Panel width is the content width plus padding, clamped to the screen minus the outer
        // margins on both sides.
        panelW = Math.min(field_22789 - (outerMargin * 2), computedPanelW);

        // Full-width rows and the columns are recomputed from the final panel width so the two
        // columns plus the gap fill the padded interior.
        int fullW = Math.max(0, panelW - (pad * 2));
        colW = Math.max(110, (fullW - colGap) / 2);

        // Compute panel height from content, then center.
        int innerH = rowH
            + sectionGap
            + rowH
            + rowGap
            + rowH
            + sectionGap
            + rowH
            + statusH;

        // Content height is four 20-unit rows, two section gaps of 10, one row gap of 6 and 12 for
        // status, giving 118; with the header and padding the panel is 166 tall.
        panelH = headerH + (pad * 2) + innerH;

        // Centered with integer division, so an odd leftover places the panel one unit toward the
        // top left.
        panelX = (field_22789 - panelW) / 2;
        panelY = (field_22790 - panelH) / 2;

        // Rows start inside the left padding and below the header plus top padding.
        int xInner = panelX + pad;
        int y = panelY + headerH + pad;

        // Full width world selector
        GlassyDropdown<ExportTarget> world = new GlassyDropdown<>(
            xInner,
            y,
            fullW,
            rowH,
            exportTargets,
            exportTarget,
            t -> t != null ? t.label : "",
            t -> exportTarget = (t != null ? t : exportTargets.get(0))
        );
        // The dropdown's label function maps null to an empty string, and its callback writes the
        // pick into exportTarget, so the next export or import uses the latest choice without a
        // re-init.
        method_37063(world);

        // Second row: export
        y += rowH + sectionGap;
        // Left column starts at the padded edge; the right column starts one column width plus the
        // gap later.
        int colX0 = xInner;
        int colX1 = xInner + colW + colGap;

        // Both export buttons read exportTarget at click time, not at layout time.
        GlassyButton copy = new GlassyButton(colX0, y, colW, rowH, class_2561.method_43470("Export to clipboard"), this::exportToClipboard);
        GlassyButton save = new GlassyButton(colX1, y, colW, rowH, class_2561.method_43470("Export to file"), this::exportToFile);
        method_37063(copy);
        method_37063(save);

        // Third row: import
        y += rowH + rowGap;
        GlassyButton importClipboard = new GlassyButton(colX0, y, colW, rowH, class_2561.method_43470("Import clipboard"), this::importFromClipboard);
        method_37063(importClipboard);
        GlassyButton importFile = new GlassyButton(colX1, y, colW, rowH, class_2561.method_43470("Import from file"), this::importFromFile);
        method_37063(importFile);

        // Fourth row: done
        y += rowH + sectionGap;
        // Done spans the full interior width and returns to the parent screen.
        GlassyButton done = new GlassyButton(xInner, y, fullW, rowH, class_2561.method_43470("Done"), this::closeScreen);
        method_37063(done);

        // Status line under done.
        this.statusTextY = y + rowH + 6;

    }

    /**
     * Null events are ignored; coordinates are divided by screenScale so they match widget
     * positions, and the open dropdown menu gets the first chance so clicks on its overlay do not
     * reach the widgets underneath.
     */
    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        if (event == null) return false;
        // Convert vanilla scaled mouse coords into our scaled widget space.
        class_11909 scaled = new class_11909(event.comp_4798() / screenScale, event.comp_4799() / screenScale, event.comp_4800());
        // A click consumed by the dropdown overlay stops here and is not passed to the screen's
        // own widgets.
        if (GlassyDropdown.handleGlobalClick(scaled)) return true;
        return super.method_25402(scaled, doubleClick);
    }

    /**
     * Scroll positions get the same division, and an open dropdown menu consumes the scroll before
     * the screen sees it.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double deltaX, double deltaY) {
        double mx = mouseX / screenScale;
        double my = mouseY / screenScale;
        if (GlassyDropdown.handleGlobalScroll(mx, my, deltaY)) return true;
        return super.method_25401(mx, my, deltaX, deltaY);
    }

    /**
     * Key code 256 while a dropdown menu is open only closes that menu and consumes the key; in
     * every other case the base screen handles the key.
     */
    @Override
    public boolean method_25404(class_11908 event) {
        if (event != null && event.comp_4795() == 256 && GlassyDropdown.isAnyMenuOpen()) {
            GlassyDropdown.closeAnyMenu();
            return true;
        }
        return super.method_25404(event);
    }

    /**
     * Everything is drawn inside a matrix scaled by screenScale, so widgets placed in divided
     * units appear at full size, and the mouse position is divided the same way for hover checks.
     */
    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Convert mouse coords from vanilla-scaled space into our scaled space.
        int mx = Math.round(mouseX / screenScale);
        int my = Math.round(mouseY / screenScale);

        // Render in scaled space.
        guiGraphics.method_51448().pushMatrix();
        // Must be paired with the popMatrix at the end of this method, otherwise later rendering
        // would inherit the scale.
        guiGraphics.method_51448().scale(screenScale, screenScale);

        WwConfig cfg = rennoTecClient.getConfig();
        // Darkness is clamped to 0 to 100, defaulting to 60 without a config; 60 gives round(0.6 *
        // 255)=153 as alpha, so the full-screen fill is 0x99000000.
        int darkness = cfg != null ? Math.max(0, Math.min(100, cfg.menuBackgroundDarknessPercent)) : 60;
        // Alpha alone is shifted into the top byte; the color bytes stay zero, so the overlay is
        // always black at that opacity.
        int alpha = (int) Math.round((darkness / 100.0) * 255.0);
        guiGraphics.method_25294(0, 0, this.field_22789, this.field_22790, (alpha << 24));

        // Fallback geometry for frames drawn before init has set the panel size.
        int x0 = (panelW > 0) ? panelX : (field_22789 - 360) / 2;
        int y0 = (panelH > 0) ? panelY : (field_22790 - 160) / 2;
        int w = (panelW > 0) ? panelW : 360;
        int h = (panelH > 0) ? panelH : 160;

        int headerH = 20;

        guiGraphics.method_25294(x0, y0, x0 + w, y0 + h, 0xB0101010); // panel
        guiGraphics.method_73198(x0, y0, w, h, 0x30FFFFFF);
        guiGraphics.method_25294(x0, y0, x0 + w, y0 + headerH, 0x80202020); // header

        // Title is centered horizontally in the panel, 6 units below its top edge.
        guiGraphics.method_27534(field_22793, field_22785, x0 + w / 2, y0 + 6, 0xFFEAEAEA);

        // Widgets are drawn after the panel background so buttons sit on top of it, and before the
        // status line and dropdown overlay.
        super.method_25394(guiGraphics, mx, my, partialTick);

        // Status line (under the buttons)
        if (status != null && System.currentTimeMillis() < statusUntilMs) {
            // Uses the init-computed position, or 18 units above the panel bottom when init has
            // not set it.
            int sy = (statusTextY > 0) ? statusTextY : (y0 + h - 18);
            guiGraphics.method_27534(field_22793, class_2561.method_43470(status), x0 + w / 2, sy, 0xFFBFC6D0);
        }

        // Global dropdown overlay rendered last.
        GlassyDropdown.renderGlobalMenu(guiGraphics, mx, my);

        // Restores the matrix pushed at the top of render.
        guiGraphics.method_51448().popMatrix();
    }

    /**
     * Overwrites any earlier message and keeps the new one visible for 3500 ms.
     */
    private void setStatus(String text) {
        this.status = text;
        this.statusUntilMs = System.currentTimeMillis() + 3500L;
    }


    /**
     * Only switches when the screen holds a client reference; otherwise nothing happens.
     */
    private void closeScreen() {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(parent);
        }
    }

    /**
     * Copies the configured folder into the static field on each init, only when the config holds
     * a non-blank value; Path.of can throw on a malformed string, which leaves the previous value
     * in place.
     */
    private void syncLastNativeDialogDirFromConfig() {
        WwConfig cfg = rennoTecClient.getConfig();
        if (cfg == null) return;
        String raw = cfg.importExportLastFolder;
        if (raw == null || raw.isBlank()) return;
        try {
            Path dir = Path.of(raw);
            // The folder is not required to exist.
            lastNativeDialogDir = dir;
        } catch (Exception ignored) {
        }
    }

    /**
     * Takes the parent of the absolute path, so a bare root with no parent is ignored; updates the
     * static field, then the config, and saves the config on every call.
     */
    private void persistLastNativeDialogDir(Path pickedFile) {
        if (pickedFile == null) return;
        Path dir = pickedFile.toAbsolutePath().getParent();
        if (dir == null) return;

        lastNativeDialogDir = dir;

        WwConfig cfg = rennoTecClient.getConfig();
        if (cfg == null) return;

        // Stored as a string so the next init can restore it through
        // syncLastNativeDialogDirFromConfig.
        cfg.importExportLastFolder = dir.toString();
        rennoTecClient.saveConfig();
    }

    /**
     * Negative counts clamp to zero: 1 gives "1 waypoint", 0 gives "0 waypoints", and -3 also
     * gives "0 waypoints".
     */
    static String formatWaypointCount(int count) {
        int n = Math.max(0, count);
        return n + (n == 1 ? " waypoint" : " waypoints");
    }

    /**
     * Builds the JSON synchronously for the selected target; a null result covers both a failed
     * build and current-world mode with no joined world.
     */
    private void exportToClipboard() {
        class_310 mc = class_310.method_1551();
        if (mc == null) return;
        String json = buildExportJson(exportTarget);
        if (json == null) {
            setStatus("Export failed.");
            return;
        }
        try {
            // Clipboard failures are caught so they only change the status message.
            mc.field_1774.method_1455(json);
            setStatus("Exported to clipboard.");
        } catch (Exception e) {
            setStatus("Clipboard export failed.");
        }
    }

    /**
     * The JSON is built before the dialog opens, so the file contains the data as it was when the
     * button was pressed, not when the dialog closes.
     */
    private void exportToFile() {
        String json = buildExportJson(exportTarget);
        if (json == null) {
            setStatus("Export failed.");
            return;
        }

        // The client is needed to hop back to its thread once the dialog returns.
        class_310 mc = class_310.method_1551();
        if (mc == null) return;

        // Open the dialog off the render thread; the result is handled back on the client thread.
        setStatus("Opening save dialog...");

        // A plain thread because openNativeFileDialog blocks until the user closes the dialog; the
        // suggested name comes from the target selected at click time.
        new Thread(() -> {
            Path chosen = openNativeFileDialog("Export rennoTec", FileDialog.SAVE, defaultExportFileName(exportTarget));
            // Status updates, the config save and the file write all run inside this queued task
            // rather than on the dialog thread.
            mc.execute(() -> {
                if (chosen == null) {
                    setStatus("Save canceled.");
                    return;
                }

                Path out = chosen;
                // Appends the extension when missing, compared ignoring case: "base" becomes
                // "base.wwaypoint" in the same folder, while "x.WWAYPOINT" is kept as picked.
                String name = (out.getFileName() != null) ? out.getFileName().toString() : "";
                if (!name.toLowerCase(Locale.ROOT).endsWith(".wwaypoint")) {
                    out = out.resolveSibling(name + ".wwaypoint");
                }

                // Remember the last folder used even if writing fails (e.g. disallowed filename).
                persistLastNativeDialogDir(out);

                // Missing parent folders are created first; Files.writeString replaces any
                // existing file content.
                try {
                    Files.createDirectories(out.toAbsolutePath().getParent());
                    Files.writeString(out, json);
                    setStatus("Exported: " + out.getFileName());
                } catch (Exception e) {
                    setStatus("File export failed.");
                }
            });
        }, "rennotec-export-dialog").start();
    }

    /**
     * Reads the clipboard text on the calling thread; a read error ends here, while a null or
     * blank text is reported by openImportFlow.
     */
    private void importFromClipboard() {
        class_310 mc = class_310.method_1551();
        if (mc == null) return;
        String text;
        try {
            text = mc.field_1774.method_1460();
        } catch (Exception e) {
            setStatus("Clipboard read failed.");
            return;
        }
        // All clipboard and file imports meet here and go through the same validation.
        openImportFlow(text);
    }

    /**
     * Uses the LOAD mode with no suggested name; the file is read back on the client thread inside
     * the queued task.
     */
    private void importFromFile() {
        class_310 mc = class_310.method_1551();
        if (mc == null) return;

        // Open the dialog off the render thread; the result is handled back on the client thread.
        setStatus("Opening open dialog...");

        // Worker thread, because the dialog call blocks until it closes.
        new Thread(() -> {
            Path chosen = openNativeFileDialog("Import rennoTec", FileDialog.LOAD, null);

            mc.execute(() -> {
                if (chosen == null) {
                    setStatus("Open canceled.");
                    return;
                }
                try {
                    // The folder is remembered before reading, so it is kept even if the file then
                    // fails to read.
                    persistLastNativeDialogDir(chosen);
                    String json = Files.readString(chosen);
                    openImportFlow(json);
                } catch (Exception e) {
                    setStatus("Failed to read file.");
                }
            });
        }, "rennotec-import-dialog").start();
    }

    /**
     * Opens a native OS file dialog.
     * Tries tinyfd first, then AWT FileDialog, then Swing JFileChooser.
     */
    private static Path openNativeFileDialog(String title, int mode, String defaultFile) {
        // 1) Try tinyfd first.
        FileDialogPick tiny = openTinyFileDialog(title, mode, defaultFile);
        // Only a FAILED result falls through: a user cancel in tinyfd ends the chain without
        // showing another dialog.
        if (tiny.isPicked()) return tiny.path();
        if (tiny.isCanceled()) return null;

        // 2) If tinyfd is unavailable or fails for any reason, fallback to AWT FileDialog.
        FileDialogPick awt = openAwtFileDialog(title, mode, defaultFile);
        // Same rule for AWT; Swing is reached only when both earlier dialogs failed to run.
        if (awt.isPicked()) return awt.path();
        if (awt.isCanceled()) return null;

        // 3) Fallback to Swing if needed.
        return openSwingFileDialog(title, mode, defaultFile);
    }

    /**
     * Three outcomes so that a user cancel can be told apart from a dialog that could not be
     * shown.
     */
    @Environment(EnvType.CLIENT)
    private enum FileDialogPickKind { PICKED, CANCELED, FAILED }

    /**
     * Result of one dialog attempt; the factories fix which fields are set for each kind.
     */
    @Environment(EnvType.CLIENT)
    private record FileDialogPick(FileDialogPickKind kind, Path path) {
        private static FileDialogPick picked(Path p) { return new FileDialogPick(FileDialogPickKind.PICKED, p); }
        private static FileDialogPick canceled() { return new FileDialogPick(FileDialogPickKind.CANCELED, null); }
        private static FileDialogPick failed() { return new FileDialogPick(FileDialogPickKind.FAILED, null); }

        /**
         * A PICKED result with a null path is not treated as picked, so the caller falls through
         * to the next check.
         */
        private boolean isPicked() { return kind == FileDialogPickKind.PICKED && path != null; }
        private boolean isCanceled() { return kind == FileDialogPickKind.CANCELED; }
    }

    /**
     * Starts in the remembered folder, else WwPaths.baseDir(), whose errors are ignored; the whole
     * attempt catches Throwable, so errors from a missing native library become FAILED instead of
     * escaping.
     */
    private static FileDialogPick openTinyFileDialog(String title, int mode, String defaultFile) {
        try {
            String initialDir = null;
            Path initial = lastNativeDialogDir;
            if (initial == null) {
                try { initial = WwPaths.baseDir(); } catch (Exception ignored) { }
            }
            if (initial != null) {
                initialDir = initial.toAbsolutePath().toString();
            }

            // One filter pattern with its description, shown by tinyfd as the file type filter.
            String[] patterns = new String[] { "*.wwaypoint" };
            String filterDesc = "rennoTec (*.wwaypoint)";

            String chosen;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                // The pointer buffer and the UTF-8 strings are allocated on the MemoryStack frame,
                // which stays open until after the dialog call returns, so the addresses remain
                // valid.
                PointerBuffer filterPatterns = stack.mallocPointer(patterns.length);
                for (String p : patterns) {
                    if (p == null || p.isBlank()) continue;
                    filterPatterns.put(MemoryUtil.memAddress(stack.UTF8(p)));
                }
                // Flip sets the limit to the number of patterns actually added, so skipped blank
                // patterns are not passed.
                filterPatterns.flip();

                // Save mode suggests a name, defaulting to "export.wwaypoint" and adding the
                // extension when missing; "My_World" becomes "My_World.wwaypoint".
                if (mode == FileDialog.SAVE) {
                    String suggested = (defaultFile != null && !defaultFile.isBlank()) ? defaultFile : "export.wwaypoint";
                    if (!suggested.toLowerCase(Locale.ROOT).endsWith(".wwaypoint")) {
                        suggested = suggested + ".wwaypoint";
                    }
                    // The suggested name is joined to the start folder, giving
                    // "<folder>/My_World.wwaypoint"; with no folder the bare name is passed.
                    String defaultPath = (initialDir != null)
                        ? java.nio.file.Path.of(initialDir).resolve(suggested).toString()
                        : suggested;
                    chosen = TinyFileDialogs.tinyfd_saveFileDialog(title, defaultPath, filterPatterns, filterDesc);
                } else {
                    String defaultPath = initialDir;
                    // Open mode starts in the folder with single selection.
                    chosen = TinyFileDialogs.tinyfd_openFileDialog(title, defaultPath, filterPatterns, filterDesc, false);
                }
            }

            // A null or blank result is treated as the user dismissing the dialog.
            if (chosen == null || chosen.isBlank()) {
                return FileDialogPick.canceled();
            }

            // The picked file's parent becomes the start folder for the next dialog in this
            // session.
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

    /**
     * The atomics carry the result out of the lambda run on the AWT event thread; a headless
     * environment reports FAILED so the Swing fallback is tried.
     */
    private static FileDialogPick openAwtFileDialog(String title, int mode, String defaultFile) {
        AtomicReference<Path> chosen = new AtomicReference<>(null);
        AtomicBoolean canceled = new AtomicBoolean(false);

        try {
            if (GraphicsEnvironment.isHeadless()) return FileDialogPick.failed();

            // AWT dialogs must be created on the EDT.
            // Use invokeAndWait so we know exactly when the dialog was actually opened/closed.
            EventQueue.invokeAndWait(() -> {
                // A temporary undecorated, always-on-top owner window is used as the dialog's
                // parent so the dialog appears in front of the game window; errors while showing
                // it are ignored.
                Frame owner = new Frame();
                // Borderless, always-on-top temporary owner window
                owner.setUndecorated(true);
                owner.setAlwaysOnTop(true);
                try {
                    owner.setVisible(true);
                    owner.toFront();
                    owner.requestFocus();
                } catch (Exception ignored) {
                }

                // Modal dialog using the requested LOAD or SAVE mode, with the same start-folder
                // rule as tinyfd.
                FileDialog dialog = new FileDialog(owner, title, mode);
                try {
                    dialog.setAlwaysOnTop(true);
                    dialog.setModal(true);

                    // Remembered folder first, else the mod's base folder; errors getting the base
                    // folder leave no start folder set.
                    Path initialDir = lastNativeDialogDir;
                    if (initialDir == null) {
                        try {
                            initialDir = WwPaths.baseDir();
                        } catch (Exception ignored) {
                        }
                    }
                    if (initialDir != null) {
                        dialog.setDirectory(initialDir.toAbsolutePath().toString());
                    }
                    if (defaultFile != null && !defaultFile.isBlank()) {
                        dialog.setFile(defaultFile);
                    }
                    // The name filter only restricts listings in LOAD mode; in SAVE mode every
                    // name passes.
                    dialog.setFilenameFilter((dir, name) -> {
                        if (mode == FileDialog.SAVE) return true;
                        if (name == null) return false;
                        String lower = name.toLowerCase(Locale.ROOT);
                        return lower.endsWith(".wwaypoint");
                    });

                    try {
                        dialog.setLocationRelativeTo(owner);
                    } catch (Exception ignored) {
                    }

                    dialog.setVisible(true); // blocks until closed
                    String file = dialog.getFile();
                    String dir = dialog.getDirectory();

                    // A null file or folder means the dialog was dismissed, which is recorded as a
                    // cancel rather than a failure.
                    if (file == null || dir == null) {
                        canceled.set(true);
                        return;
                    }

                    // Folder and file name are joined into the chosen path and recorded for the
                    // caller.
                    Path pickedFile = Path.of(dir).resolve(file);
                    chosen.set(pickedFile);

                    // Remember the folder used.
                    Path parent = pickedFile.toAbsolutePath().getParent();
                    if (parent != null) {
                        lastNativeDialogDir = parent;
                    }
                } finally {
                    // Both windows are disposed in finally, so no stray owner frame is left even
                    // when the dialog code throws.
                    dialog.dispose();
                    try { owner.dispose(); } catch (Exception ignored) { }
                }
            });
        } catch (Throwable ignored) {
            // Exceptions from invokeAndWait itself, including wrapped errors thrown inside the
            // lambda, become FAILED.
            return FileDialogPick.failed();
        }

        // Read after invokeAndWait returns: a picked path wins, then a cancel, and neither set
        // means FAILED.
        Path picked = chosen.get();
        if (picked != null) return FileDialogPick.picked(picked);
        if (canceled.get()) return FileDialogPick.canceled();
        return FileDialogPick.failed();
    }

    /**
     * Last fallback: null covers headless environments, any non-approve result and any Throwable,
     * and the caller treats all of them as a cancel.
     */
    private static Path openSwingFileDialog(String title, int mode, String defaultFile) {
        try {
            if (GraphicsEnvironment.isHeadless()) return null;

            // Starts in the remembered folder or the mod's base folder, filtered to the .wwaypoint
            // extension.
            JFileChooser chooser = new JFileChooser();

            Path initialDir = lastNativeDialogDir;
            if (initialDir == null) {
                try {
                    initialDir = WwPaths.baseDir();
                } catch (Exception ignored) {
                }
            }
            if (initialDir != null) {
                chooser.setCurrentDirectory(initialDir.toFile());
            }

            chooser.setDialogTitle(title);
            chooser.setFileFilter(new FileNameExtensionFilter("rennoTec (*.wwaypoint)", "wwaypoint"));

            // A suggested file is set only in save mode.
            if (mode == FileDialog.SAVE && defaultFile != null && !defaultFile.isBlank()) {
                chooser.setSelectedFile(Path.of(defaultFile).toFile());
            }

            int result = (mode == FileDialog.SAVE)
                ? chooser.showSaveDialog(null)
                : chooser.showOpenDialog(null);

            // Any result other than approve, such as cancel or an error, returns null.
            if (result != JFileChooser.APPROVE_OPTION) return null;
            Path picked = (chooser.getSelectedFile() != null) ? chooser.getSelectedFile().toPath() : null;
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
     * Requires a client reference for screen switches; validates the text, then picks the path:
     * several worlds need the all-worlds selection and a confirmation, one world with all-worlds
     * writes directly, and one world otherwise asks whether to add or override.
     */
    private void openImportFlow(String json) {
        if (this.field_22787 == null) return;
        if (json == null || json.isBlank()) {
            setStatus("Nothing to import.");
            return;
        }

        // Null means unparsable JSON, a wrong format id, a bad or out-of-range version, or no
        // "worlds" array.
        JsonObject root = parseImportRoot(json);
        if (root == null) {
            setStatus("Import failed (bad file).");
            return;
        }

        // Entries without a "dimensions" object are dropped here, so a file whose worlds are all
        // malformed reports "no worlds".
        List<JsonObject> worlds = listImportWorlds(root);
        if (worlds.isEmpty()) {
            setStatus("Import contains no worlds.");
            return;
        }

        // Multiple worlds => All worlds selection only
        if (worlds.size() > 1) {
            // With more than one world the only import path writes each world under its own
            // worldId, so it is allowed only when All worlds/servers is selected.
            if (exportTarget == null || !exportTarget.isAllWorlds()) {
                setStatus("File has multiple worlds; select All worlds/servers to import.");
                return;
            }

            String msg = "This imports several worlds/servers. Continue?";
            // Confirm applies the whole file and reopens this screen with the result in the status
            // line; cancel reopens this screen unchanged.
            this.field_22787.method_1507(new ImportConfirmScreen(
                this,
                msg,
                () -> {
                    boolean ok = applyImportMultipleWorldsAsStored(root);
                    setStatus(ok ? "Import complete." : "Import failed.");
                    if (this.field_22787 != null) this.field_22787.method_1507(this);
                },
                () -> this.field_22787.method_1507(this)
            ));
            return;
        }

        // One-world file
        JsonObject world = worlds.getFirst();

        // All-worlds import with one world in file: just overwrite whatever is there.
        if (exportTarget != null && exportTarget.isAllWorlds()) {
            // A one-world file under the all-worlds selection is written under the file's own
            // worldId with no confirmation, not into the current world.
            boolean ok = applyImportMultipleWorldsAsStored(root);
            setStatus(ok ? "Import complete." : "Import failed.");
            this.field_22787.method_1507(this);
            return;
        }

        // ---- Single-world import: ask whether to add or override ----
        String targetLabel = (exportTarget != null && exportTarget.label != null && !exportTarget.label.isBlank())
            ? exportTarget.label
            : "current world/server";

        // Left chooses merge (add) and right chooses replace (override); both callbacks receive
        // the single world object.
        this.field_22787.method_1507(new ImportChoiceScreen(
            this,
            "Would you like to add to " + targetLabel + " or override it?",
            "Add to " + targetLabel,
            "Override " + targetLabel,
            () -> onImportSingleWorldAdd(world),
            () -> onImportSingleWorldOverride(world),
            "Cancel",
            () -> this.field_22787.method_1507(this)
        ));
    }

    /**
     * Checks for a joined world at click time so the user sees a specific message instead of a
     * generic failure from the apply method.
     */
    private void onImportSingleWorldOverride(JsonObject world) {
        // Override needs an actual world context.
        String currentWorldId = rennoTecClient.getCurrentWorldId();
        if (currentWorldId == null || currentWorldId.isBlank()) {
            setStatus("Join a world first.");
            if (this.field_22787 != null) this.field_22787.method_1507(this);
            return;
        }

        // The count covers every entry in each imported "waypoints" array, and -1 means at least
        // one dimension file failed to write.
        int imported = applyImportSingleWorldOverrideCurrent(world);
        setStatus(imported >= 0 ? "Import complete (" + formatWaypointCount(imported) + ")." : "Import failed.");
        if (this.field_22787 != null) this.field_22787.method_1507(this);
    }

    /**
     * Checks for a joined world, then looks for position overlaps with the current files; only
     * when some exist does it ask how to resolve them.
     */
    private void onImportSingleWorldAdd(JsonObject world) {
        // Add needs an actual world context.
        String currentWorldId = rennoTecClient.getCurrentWorldId();
        if (currentWorldId == null || currentWorldId.isBlank()) {
            setStatus("Join a world first.");
            if (this.field_22787 != null) this.field_22787.method_1507(this);
            return;
        }

        String targetLabel = (exportTarget != null && exportTarget.label != null && !exportTarget.label.isBlank())
            ? exportTarget.label
            : "current world/server";

        // Compute conflicts: waypoint positions + block positions inside clumps.
        JsonObject dims = (world.has("dimensions") && world.get("dimensions").isJsonObject())
            ? world.getAsJsonObject("dimensions")
            : new JsonObject();

        // Reads the current world's file for each imported dimension and stops at the first shared
        // position key.
        boolean hasOverlaps = hasAnyOverlapsWithCurrentWorld(dims, currentWorldId);

        // No overlaps -> just import (never override existing).
        if (!hasOverlaps) {
            // With no overlaps KEEP_CURRENT skips nothing, so every normal, clump and group item
            // is added under a fresh id.
            int imported = applyImportSingleWorldAddToCurrent(world, MergeConflictPolicy.KEEP_CURRENT);
            setStatus(imported >= 0 ? "Import complete (" + formatWaypointCount(imported) + ")." : "Import failed.");
            if (this.field_22787 != null) this.field_22787.method_1507(this);
            return;
        }

        // Overlaps -> ask how to handle.
        this.field_22787.method_1507(new ImportChoiceScreen(
            this,
            "Some waypoints will overlap in " + targetLabel + ". What would you like to do?",
            "Keep Existing",
            "Override Existing",
            () -> {
                // Keep Existing drops each imported normal or clump waypoint that touches an
                // occupied position.
                int imported = applyImportSingleWorldAddToCurrent(world, MergeConflictPolicy.KEEP_CURRENT);
                setStatus(imported >= 0 ? "Import complete (" + formatWaypointCount(imported) + ")." : "Import failed.");
                if (this.field_22787 != null) this.field_22787.method_1507(this);
            },
            () -> {
                // Override Existing keeps every imported item and removes existing normal or clump
                // waypoints that touch any conflicting position.
                int imported = applyImportSingleWorldAddToCurrent(world, MergeConflictPolicy.OVERRIDE_CONFLICTS);
                setStatus(imported >= 0 ? "Import complete (" + formatWaypointCount(imported) + ")." : "Import failed.");
                if (this.field_22787 != null) this.field_22787.method_1507(this);
            },
            "Cancel",
            () -> {
                if (this.field_22787 != null) this.field_22787.method_1507(this);
            }
        ));
    }

    /**
     * Merge rule for applyImportSingleWorldAddToCurrent; the two policies differ only for imported
     * items whose positions collide with existing ones.
     */
    @Environment(EnvType.CLIENT)
    enum MergeConflictPolicy { KEEP_CURRENT, OVERRIDE_CONFLICTS }

    /**
     * Example: "§aMy:World." becomes "My_World.wwaypoint". All worlds gives "All
     * worlds.wwaypoint", and a name that cleans to nothing gives "rennoTec.wwaypoint".
     */
    private static String defaultExportFileName(ExportTarget target) {
        // Default file name = world/server name, or "All worlds".
        class_310 mc = class_310.method_1551();

        // The all-worlds target ignores the world name; otherwise the joined world or server name
        // is used.
        String location = (target != null && target.isAllWorlds())
            ? "All worlds"
            : currentWorldOrServerName(mc);

        if (location == null || location.isBlank()) location = "rennoTec";

        // Sanitizing can empty a name made only of formatting codes or illegal characters, hence
        // the second fallback.
        String base = sanitizeFileBase(location);
        if (base.isBlank()) base = "rennoTec";

        return base + ".wwaypoint";
    }

    /**
     * Prefers method_1558().field_3752 when method_1558 is non-null, else the name from
     * method_1576().method_27728(); any exception is swallowed, and a null or blank result becomes
     * "World", so callers never receive null or blank.
     */
    static String currentWorldOrServerName(class_310 mc) {
        String raw = null;
        try {
            // The same method_1558 check decides the "Current Server" prefix in
            // currentWorldOrServerLabel.
            if (mc != null && mc.method_1558() != null) {
                raw = mc.method_1558().field_3752;
            } else if (mc != null && mc.method_1576() != null && mc.method_1576().method_27728() != null) {
                raw = mc.method_1576().method_27728().method_150();
            }
        } catch (Exception ignored) {
        }

        // Fallback shared with the label and the default file name.
        if (raw == null || raw.isBlank()) raw = "World";
        return raw;
    }

    /**
     * Produces "Current Server (name)" when method_1558 is non-null and "Current World (name)"
     * otherwise.
     */
    static String currentWorldOrServerLabel(class_310 mc) {
        String name = currentWorldOrServerName(mc);
        if (name == null || name.isBlank()) return "Current World (World)";

        // Exceptions while checking leave the world prefix in place.
        boolean isServer = false;
        try {
            isServer = (mc != null && mc.method_1558() != null);
        } catch (Exception ignored) {
        }

        String prefix = isServer ? "Current Server" : "Current World";
        return prefix + " (" + name + ")";
    }

    /**
     * Traced for "§aMy:World.": formatting removal gives "My:World.", the colon becomes "_",
     * giving "My_World.", and the trailing dot is stripped, giving "My_World"; control characters
     * and \ / : * ? " < > | all become underscores, and whitespace runs collapse to one space.
     */
    private static String sanitizeFileBase(String raw) {
        if (raw == null) return "";
        // Remove Minecraft formatting codes.
        String safe = stripMinecraftFormatting(raw);

        // Replace illegal/unsafe characters.
        safe = safe
            .replaceAll("[\\p{Cntrl}\\\\/:*?\"<>|]", "_")
            .replaceAll("\\s+", " ")
            .trim();

        // Windows does not allow trailing dots/spaces.
        while (safe.endsWith(" ") || safe.endsWith(".")) {
            // Repeats until neither a dot nor a space ends the name, so "name . ." becomes "name".
            safe = safe.substring(0, safe.length() - 1);
        }

        // Avoid insane lengths.
        if (safe.length() > 120) safe = safe.substring(0, 120).trim();
        return safe;
    }

    /**
     * Removes each section sign together with the character after it; a section sign at the very
     * end is dropped alone, so "§lBold§" becomes "Bold".
     */
    private static String stripMinecraftFormatting(String raw) {
        if (raw == null || raw.isEmpty()) return raw;

        // Strip the section sign and the character after it.
        StringBuilder sb = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // The loop index is advanced past the code character only when one exists.
            if (c == '\u00A7') {
                if (i + 1 < raw.length()) {
                    i++;
                }
                continue;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Returns null instead of throwing for unparsable text or a non-object root; for example
     * {"format":"RennoTec","formatVersion":1,"worlds":[]} passes, and listImportWorlds then finds
     * no worlds.
     */
    static JsonObject parseImportRoot(String json) {
        JsonElement rootEl;
        try {
            rootEl = GSON.fromJson(json, JsonElement.class);
        } catch (Exception e) {
            return null;
        }
        // A top-level array or primitive is not a valid envelope.
        if (rootEl == null || !rootEl.isJsonObject()) return null;
        JsonObject root = rootEl.getAsJsonObject();

        // Validate wrapper
        if (!root.has("format") || !FORMAT_ID.equalsIgnoreCase(root.get("format").getAsString())) return null;
        // A missing "formatVersion" counts as version 1; a non-integer value rejects the file.
        int ver = 1;
        if (root.has("formatVersion")) {
            try {
                ver = root.get("formatVersion").getAsInt();
            } catch (Exception e) {
                return null;
            }
        }
        // Accepted range is 1 to FORMAT_VERSION inclusive.
        if (ver < 1 || ver > FORMAT_VERSION) return null;

        // The worlds array must exist even if empty; emptiness is reported later by
        // openImportFlow.
        if (!root.has("worlds") || !root.get("worlds").isJsonArray()) return null;
        return root;
    }

    /**
     * Returns a new list, empty for null or malformed roots, keeping file order; entries that are
     * not objects or lack a "dimensions" object are skipped.
     */
    static List<JsonObject> listImportWorlds(JsonObject root) {
        List<JsonObject> out = new ArrayList<>();
        if (root == null || !root.has("worlds") || !root.get("worlds").isJsonArray()) return out;
        JsonArray worlds = root.getAsJsonArray("worlds");
        for (JsonElement wEl : worlds) {
            // Non-object array entries are skipped without failing the import.
            if (!wEl.isJsonObject()) continue;
            JsonObject w = wEl.getAsJsonObject();
            if (!w.has("dimensions") || !w.get("dimensions").isJsonObject()) continue;
            out.add(w);
        }
        return out;
    }

    /**
     * Writes each world's dimensions under that world's own sanitised id, replacing matching
     * dimension files and leaving dimensions not in the file untouched; a write error marks
     * failure but the loop continues, so the result is false if any dimension failed.
     */
    private static boolean applyImportMultipleWorldsAsStored(JsonObject root) {
        if (root == null || !root.has("worlds") || !root.get("worlds").isJsonArray()) return false;

        String currentWorldId = rennoTecClient.getCurrentWorldId();
        boolean touchedCurrent = false;
        boolean failed = false;

        JsonArray worlds = root.getAsJsonArray("worlds");
        for (JsonElement wEl : worlds) {
            if (!wEl.isJsonObject()) continue;
            JsonObject w = wEl.getAsJsonObject();

            // Worlds with no usable "worldId" are skipped entirely.
            String worldId = w.has("worldId") ? w.get("worldId").getAsString() : null;
            if (worldId == null || worldId.isBlank()) continue;
            // Every character outside letters, digits, underscore, dot and hyphen becomes "_", so
            // "my world/1" is stored as "my_world_1".
            worldId = worldId.replaceAll("[^a-zA-Z0-9_.-]", "_");

            if (!w.has("dimensions") || !w.get("dimensions").isJsonObject()) continue;
            JsonObject dims = w.getAsJsonObject("dimensions");

            // Keys are canonicalised for the storage path but the value is read with the raw key
            // as it appears in the file.
            for (String rawDimId : dimensionIds(dims)) {
                String dimId = canonicalizeDimensionId(rawDimId);
                JsonElement dimEl = dims.get(rawDimId);
                JsonObject normalized = normalizeDimensionJson(dimEl);

                // Each dimension is written in the normalised v6 shape after a .bak copy of any
                // existing file.
                Path path = WaypointStorage.getPathForDimensionId(worldId, dimId);
                try {
                    Files.createDirectories(path.getParent());
                    // The backup runs before the write so the previous contents survive as a .bak
                    // sibling.
                    backupIfExists(path);
                    Files.writeString(path, GSON.toJson(normalized));
                } catch (Exception e) {
                    failed = true;
                }
            }

            // Compared after sanitising, so the current world is detected only when the sanitised
            // id equals the current id.
            if (currentWorldId != null && currentWorldId.equals(worldId)) {
                touchedCurrent = true;
            }
        }

        // If current world was touched, reload active dimension so it shows immediately.
        if (touchedCurrent) {
            // Reload then save so the active dimension shows the new data at once; errors here are
            // ignored and do not affect the returned result.
            try {
                rennoTecClient.reloadActiveDimensionWaypoints();
                rennoTecClient.saveWaypoints();
            } catch (Exception ignored) {
            }
        }

        // True only when every dimension file was written.
        return !failed;
    }

    /**
     * Replaces the current world's file for each dimension present in the import; returns -1 when
     * no world is joined, the input is null or lacks "dimensions", or any write fails.
     */
    static int applyImportSingleWorldOverrideCurrent(JsonObject world) {
        String currentWorldId = rennoTecClient.getCurrentWorldId();
        if (currentWorldId == null || currentWorldId.isBlank()) return -1;
        if (world == null) return -1;

        if (!world.has("dimensions") || !world.get("dimensions").isJsonObject()) return -1;
        JsonObject dims = world.getAsJsonObject("dimensions");

        int imported = 0;
        boolean failed = false;
        // Dimensions missing from the import keep their existing files.
        for (String rawDimId : dimensionIds(dims)) {
            String dimId = canonicalizeDimensionId(rawDimId);
            JsonElement dimEl = dims.get(rawDimId);
            JsonObject normalized = normalizeDimensionJson(dimEl);

            // Every entry of the normalised array is counted, including groups, folders and other
            // types.
            if (normalized.has("waypoints") && normalized.get("waypoints").isJsonArray()) {
                imported += normalized.getAsJsonArray("waypoints").size();
            }

            Path path = WaypointStorage.getPathForDimensionId(currentWorldId, dimId);
            try {
                Files.createDirectories(path.getParent());
                backupIfExists(path);
                Files.writeString(path, GSON.toJson(normalized));
            } catch (Exception e) {
                failed = true;
            }
        }

        try {
            rennoTecClient.reloadActiveDimensionWaypoints();
            rennoTecClient.saveWaypoints();
        } catch (Exception ignored) {
        }

        // A single failed dimension makes the whole result -1, even though other dimensions may
        // already have been written.
        return failed ? -1 : imported;
    }

    /**
     * False for null input or no joined world; otherwise true as soon as any imported normal or
     * clump position key also occurs in the current world's file for the same canonical dimension.
     */
    static boolean hasAnyOverlapsWithCurrentWorld(JsonObject dims, String currentWorldId) {
        if (dims == null) return false;
        if (currentWorldId == null || currentWorldId.isBlank()) return false;

        for (String rawDimId : dimensionIds(dims)) {
            String dimId = canonicalizeDimensionId(rawDimId);
            JsonElement dimEl = dims.get(rawDimId);
            JsonObject imported = normalizeDimensionJson(dimEl);

            // Dimensions with no occupied positions skip the file read entirely.
            Set<Long> importedOcc = collectOccupiedPositions(imported);
            if (importedOcc.isEmpty()) continue;

            // Missing or unreadable existing data comes back as an empty v6 object, so it never
            // overlaps.
            JsonObject existing = readExistingDimensionJson(currentWorldId, dimId);
            Set<Long> existingOcc = collectOccupiedPositions(existing);

            // Any single shared key is enough to show the overlap prompt.
            for (Long pos : importedOcc) {
                if (existingOcc.contains(pos)) return true;
            }
        }

        return false;
    }

    /**
     * Merges the imported world into the current world's files dimension by dimension; returns the
     * number of items kept across dimensions, or -1 for no world, bad input or any failed write.
     */
    static int applyImportSingleWorldAddToCurrent(JsonObject world, MergeConflictPolicy policy) {
        String currentWorldId = rennoTecClient.getCurrentWorldId();
        if (currentWorldId == null || currentWorldId.isBlank()) return -1;
        if (world == null) return -1;

        if (!world.has("dimensions") || !world.get("dimensions").isJsonObject()) return -1;
        JsonObject dims = world.getAsJsonObject("dimensions");

        int importedCount = 0;
        boolean failed = false;
        // Each dimension is handled independently: read, filter, merge, then write.
        for (String rawDimId : dimensionIds(dims)) {
            String dimId = canonicalizeDimensionId(rawDimId);

            JsonElement dimEl = dims.get(rawDimId);
            JsonObject importedRoot = normalizeDimensionJson(dimEl);
            // Existing data is normalised to the v6 shape, so the merged file is always written in
            // that layout.
            JsonObject existingRoot = readExistingDimensionJson(currentWorldId, dimId);

            JsonArray existingArr = (existingRoot.has("waypoints") && existingRoot.get("waypoints").isJsonArray())
                ? existingRoot.getAsJsonArray("waypoints")
                : new JsonArray();
            JsonArray importedArr = (importedRoot.has("waypoints") && importedRoot.get("waypoints").isJsonArray())
                ? importedRoot.getAsJsonArray("waypoints")
                : new JsonArray();

            // Occupied keys are taken from the existing data before any removal, so conflicts are
            // judged against the world as it was.
            Set<Long> existingOccupied = collectOccupiedPositions(existingRoot);

            // Resolve conflicts with POLICY.
            Set<Long> conflictPositions = new HashSet<>();
            // Deep copies of the imported items that will be appended, each with a fresh id.
            List<JsonObject> importedKept = new ArrayList<>();

            // Import ID remapping so we never overwrite existing IDs.
            Map<String, String> idRemap = new HashMap<>();

            for (JsonElement el : importedArr) {
                if (!el.isJsonObject()) continue;
                JsonObject obj = el.getAsJsonObject();
                // A missing type counts as NORMAL and a blank type also counts as normal; FOLDER
                // and any other type are dropped.
                String type = obj.has("type") ? obj.get("type").getAsString() : "NORMAL";
                boolean isNormal = "NORMAL".equalsIgnoreCase(type) || type.isBlank();
                boolean isClump = "CLUMP".equalsIgnoreCase(type);
                boolean isGroup = "GROUP".equalsIgnoreCase(type);

                // Only normal, clump and group items are imported.
                if (!isNormal && !isClump && !isGroup) continue;

                // Conflict checks only for normal + clump waypoints.
                if (isNormal || isClump) {
                    boolean conflicts = false;
                    // Every colliding key is recorded, even under KEEP_CURRENT, but the set is
                    // only used to remove existing items under OVERRIDE_CONFLICTS.
                    for (long p : occupiedPositionsForWaypointObject(obj, isClump)) {
                        if (existingOccupied.contains(p)) {
                            conflicts = true;
                            conflictPositions.add(p);
                        }
                    }

                    if (conflicts && policy == MergeConflictPolicy.KEEP_CURRENT) {
                        // Skip importing this conflicting waypoint.
                        continue;
                    }
                }

                // Keep this item: remap ID (always new).
                String oldId = obj.has("id") ? obj.get("id").getAsString() : UUID.randomUUID().toString();
                // Every kept item gets a new random UUID so it can never replace an existing id;
                // an item without an id gets a random old id, so no group can refer to it.
                String newId = UUID.randomUUID().toString();
                idRemap.put(oldId, newId);

                // Round-tripping through a JSON tree gives a separate object, so setting the new
                // id does not modify the parsed import data.
                JsonObject copy = GSON.fromJson(GSON.toJsonTree(obj), JsonObject.class);
                copy.addProperty("id", newId);
                importedKept.add(copy);
            }

            // If override: remove existing waypoints that occupy conflict positions.
            if (policy == MergeConflictPolicy.OVERRIDE_CONFLICTS && !conflictPositions.isEmpty()) {
                // Existing items that are not normal or clump are always kept.
                JsonArray keptExisting = new JsonArray();
                for (JsonElement el : existingArr) {
                    if (!el.isJsonObject()) continue;
                    JsonObject obj = el.getAsJsonObject();

                    String type = obj.has("type") ? obj.get("type").getAsString() : "NORMAL";
                    boolean isNormal = "NORMAL".equalsIgnoreCase(type) || type.isBlank();
                    boolean isClump = "CLUMP".equalsIgnoreCase(type);

                    // Only normal and clump items can be removed by an override.
                    if (!isNormal && !isClump) {
                        keptExisting.add(el);
                        continue;
                    }

                    // One shared key removes the whole existing item; for example an existing
                    // clump with members at A and B is removed when an imported waypoint sits at
                    // B.
                    boolean remove = false;
                    for (long p : occupiedPositionsForWaypointObject(obj, isClump)) {
                        if (conflictPositions.contains(p)) {
                            remove = true;
                            break;
                        }
                    }
                    if (!remove) keptExisting.add(el);
                }
                // The pruned list is stored back and also reassigned, because the merged list
                // below is built from existingArr.
                existingRoot.add("waypoints", keptExisting);
                existingArr = keptExisting;
            }

            // Remap group members to new IDs (only for imported groups). If a member was skipped, it is removed.
            Set<String> importedNewIds = new HashSet<>(idRemap.values());

            // Group member lists are rewritten to the new ids, and members whose items were
            // skipped have no mapping and are dropped.
            for (JsonObject obj : importedKept) {
                String type = obj.has("type") ? obj.get("type").getAsString() : "NORMAL";
                if (!"GROUP".equalsIgnoreCase(type)) continue;

                if (!obj.has("groupMembers") || !obj.get("groupMembers").isJsonArray()) continue;
                JsonArray members = obj.getAsJsonArray("groupMembers");
                JsonArray out = new JsonArray();
                for (JsonElement m : members) {
                    if (!m.isJsonPrimitive()) continue;
                    String old = m.getAsString();
                    // Ids not found in the map, including ids of skipped conflicting items, are
                    // left out of the group.
                    String mapped = idRemap.get(old);
                    if (mapped == null) continue;
                    if (importedNewIds.contains(mapped)) {
                        out.add(mapped);
                    }
                }
                obj.add("groupMembers", out);
            }

            // Append imported items (after filtering conflicts).
            JsonArray merged = new JsonArray();
            // Existing items come first in their original order, followed by the kept imported
            // items in file order.
            for (JsonElement el : existingArr) merged.add(el);
            for (JsonObject obj : importedKept) merged.add(obj);

            existingRoot.add("waypoints", merged);
            // The count includes imported groups as well as waypoints and clumps.
            importedCount += importedKept.size();

            // Final cleanup: ensure group arrays only reference ids that exist in final list.
            cleanupGroupMembers(existingRoot);

            // The dimension file is rewritten, after a .bak copy, even when nothing from the
            // import was kept for it.
            Path out = WaypointStorage.getPathForDimensionId(currentWorldId, dimId);
            try {
                Files.createDirectories(out.getParent());
                backupIfExists(out);
                Files.writeString(out, GSON.toJson(existingRoot));
            } catch (Exception e) {
                failed = true;
            }
        }

        // Reload and save run after all dimensions are written; their errors are ignored.
        try {
            rennoTecClient.reloadActiveDimensionWaypoints();
            rennoTecClient.saveWaypoints();
        } catch (Exception ignored) {
        }

        // A failed write for any dimension turns the whole result into -1.
        return failed ? -1 : importedCount;
    }

    /**
     * Two passes over one dimension: collect every item id, then keep only group members that
     * point at a collected id, so groups lose references to existing items removed by an override.
     */
    private static void cleanupGroupMembers(JsonObject dimensionRoot) {
        if (dimensionRoot == null) return;
        if (!dimensionRoot.has("waypoints") || !dimensionRoot.get("waypoints").isJsonArray()) return;

        JsonArray arr = dimensionRoot.getAsJsonArray("waypoints");
        // Ids of every item type are collected, so groups may still refer to folders or other
        // items.
        Set<String> ids = new HashSet<>();
        for (JsonElement el : arr) {
            if (!el.isJsonObject()) continue;
            JsonObject obj = el.getAsJsonObject();
            if (obj.has("id")) ids.add(obj.get("id").getAsString());
        }

        // Only GROUP items are rewritten; non-primitive member entries are dropped.
        for (JsonElement el : arr) {
            if (!el.isJsonObject()) continue;
            JsonObject obj = el.getAsJsonObject();
            String type = obj.has("type") ? obj.get("type").getAsString() : "NORMAL";
            if (!"GROUP".equalsIgnoreCase(type)) continue;
            if (!obj.has("groupMembers") || !obj.get("groupMembers").isJsonArray()) continue;

            JsonArray members = obj.getAsJsonArray("groupMembers");
            JsonArray out = new JsonArray();
            for (JsonElement m : members) {
                if (!m.isJsonPrimitive()) continue;
                String id = m.getAsString();
                if (ids.contains(id)) out.add(id);
            }
            obj.add("groupMembers", out);
        }
    }

    /**
     * A null key means the overworld.
     */
    private static JsonObject readExistingDimensionJson(String worldId, WaypointStorage.DimensionKey dimension) {
        return readExistingDimensionJson(worldId, dimension != null ? dimension.id : WaypointStorage.DimensionKey.OVERWORLD.id);
    }

    /**
     * Returns an empty v6 object ({"version":6,"waypoints":[]}) when no world id is given, no file
     * is found or parsing fails; otherwise the normalised contents of the first existing file.
     */
    private static JsonObject readExistingDimensionJson(String worldId, String dimensionId) {
        JsonObject empty = new JsonObject();
        empty.addProperty("version", 6);
        empty.add("waypoints", new JsonArray());
        if (worldId == null || worldId.isBlank()) return empty;

        // A null or blank dimension id means the overworld.
        String dimId = (dimensionId == null || dimensionId.isBlank()) ? WaypointStorage.DimensionKey.OVERWORLD.id : dimensionId;
        WaypointStorage.DimensionKey vanilla = WaypointStorage.DimensionKey.fromId(dimId);

        // Lookup order: the current storage path, then the per-world folder under the base
        // directory, then the flat worldId.json file, which is tried only for the overworld.
        Path path = WaypointStorage.getPathForDimensionId(worldId, dimId);
        Path legacyWorldDirPath = WwPaths.baseDir().resolve(worldId).resolve(vanilla.fileName);
        Path legacyOverworldPath = WwPaths.baseDir().resolve(worldId + ".json");

        // The first path that exists wins, so a current-layout file hides any legacy copies.
        Path chosen = null;
        if (Files.exists(path)) chosen = path;
        else if (Files.exists(legacyWorldDirPath)) chosen = legacyWorldDirPath;
        else if (vanilla == WaypointStorage.DimensionKey.OVERWORLD && Files.exists(legacyOverworldPath)) chosen = legacyOverworldPath;

        // No file at all counts as an empty dimension, so it can never conflict.
        if (chosen == null) return empty;

        try {
            String raw = Files.readString(chosen);
            JsonElement el = GSON.fromJson(raw, JsonElement.class);
            return normalizeDimensionJson(el);
        } catch (Exception ignored) {
            return empty;
        }
    }

    /**
     * Copies the file to a sibling with ".bak" appended, replacing any earlier backup, so only the
     * most recent previous version is kept; errors are ignored so the following write still runs.
     */
    private static void backupIfExists(Path path) {
        try {
            if (path == null) return;
            if (!Files.exists(path)) return;
            // "minecraft_overworld.json" is backed up as "minecraft_overworld.json.bak", which the
            // export scan skips because it does not end in ".json".
            Path bak = path.resolveSibling(path.getFileName().toString() + ".bak");
            Files.copy(path, bak, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        } catch (Exception ignored) {
            // Best-effort only.
        }
    }

    /**
     * Normalize stored/new dimension JSON shapes into the legacy v6 layout:
     *   { "version": 6, "waypoints": [ ... ] }
     */
    private static JsonObject normalizeDimensionJson(JsonElement dimEl) {
        // Every path except the early return of an existing object yields a fresh object with
        // "version" set to 6.
        JsonObject out = new JsonObject();
        out.addProperty("version", 6);

        // Missing dimension data becomes an empty list rather than an error.
        if (dimEl == null) {
            out.add("waypoints", new JsonArray());
            return out;
        }

        // Legacy: plain waypoint array.
        if (dimEl.isJsonArray()) {
            // A bare array is wrapped as the "waypoints" list.
            out.add("waypoints", dimEl.getAsJsonArray());
            return out;
        }

        if (!dimEl.isJsonObject()) {
            out.add("waypoints", new JsonArray());
            return out;
        }

        JsonObject obj = dimEl.getAsJsonObject();
        // An object that already has a waypoints array is returned as it is, including whatever
        // "version" value it carries.
        if (obj.has("waypoints") && obj.get("waypoints").isJsonArray()) {
            // Old v6 or already-normalized object.
            return obj;
        }

        // An object with an "items" array is converted item by item; non-object items and items
        // that convert to null are dropped.
        if (obj.has("items") && obj.get("items").isJsonArray()) {
            JsonArray waypoints = new JsonArray();
            for (JsonElement itemEl : obj.getAsJsonArray("items")) {
                if (!itemEl.isJsonObject()) continue;
                JsonObject converted = v10ItemToLegacyJson(itemEl.getAsJsonObject());
                if (converted != null) waypoints.add(converted);
            }
            out.add("waypoints", waypoints);
            return out;
        }

        // Unknown object; treat as empty dimension to avoid hard failures.
        out.add("waypoints", new JsonArray());
        return out;
    }

    /**
     * Converts one item of the "items" layout into the flat "waypoints" layout; for example
     * {"type":"clump","pos":[1,64,2],"blocks":[[1,64,3]]} becomes
     * {"type":"CLUMP","x":1,"y":64,"z":2,"members":[{"x":1,"y":64,"z":3}]}.
     */
    private static JsonObject v10ItemToLegacyJson(JsonObject item) {
        if (item == null) return null;

        JsonObject obj = new JsonObject();
        if (item.has("id")) obj.add("id", item.get("id"));
        if (item.has("name")) obj.add("name", item.get("name"));

        // Matched ignoring case; "waypoint", a missing type or any unknown type becomes NORMAL.
        String typeRaw = item.has("type") ? item.get("type").getAsString() : "waypoint";
        String type = switch (typeRaw.toLowerCase(Locale.ROOT)) {
            case "clump" -> "CLUMP";
            case "group" -> "GROUP";
            case "folder" -> "FOLDER";
            default -> "NORMAL";
        };
        obj.addProperty("type", type);

        // Coordinates come from a "pos" array and default to 0 when it is missing, short or
        // non-numeric.
        JsonArray pos = item.has("pos") && item.get("pos").isJsonArray() ? item.getAsJsonArray("pos") : null;
        obj.addProperty("x", intAt(pos, 0, 0));
        obj.addProperty("y", intAt(pos, 1, 0));
        obj.addProperty("z", intAt(pos, 2, 0));

        // The h, s and v values of the color object are copied as flat fields.
        JsonObject color = item.has("color") && item.get("color").isJsonObject() ? item.getAsJsonObject("color") : null;
        if (color != null) {
            if (color.has("h")) obj.add("h", color.get("h"));
            if (color.has("s")) obj.add("s", color.get("s"));
            if (color.has("v")) obj.add("v", color.get("v"));
        }

        // The icon value is stored as "iconId".
        if (item.has("icon")) obj.add("iconId", item.get("icon"));

        JsonObject display = item.has("display") && item.get("display").isJsonObject() ? item.getAsJsonObject("display") : null;
        if (display != null) {
            // The display mode is uppercased, so "abc" is stored as "ABC".
            if (display.has("mode")) obj.addProperty("displayMode", display.get("mode").getAsString().toUpperCase(Locale.ROOT));
            if (display.has("hidden")) obj.add("hidden", display.get("hidden"));
            if (display.has("locked")) obj.add("locked", display.get("locked"));
        }

        // Only the listed property keys are copied; any other property is dropped.
        JsonObject props = item.has("properties") && item.get("properties").isJsonObject() ? item.getAsJsonObject("properties") : null;
        if (props != null) {
            for (String key : List.of(
                "autoSupplyDrop",
                "autoPickWaypoint",
                "deathWaypoint",
                "deleteOnArrival",
                "outlineOpacity",
                "fillOpacity",
                "outlineThickness",
                "iconScale",
                "showDistance",
                "renderThroughWalls",
                "labelFadeStart",
                "labelFadeEnd",
                "collapseDistance"
            )) {
                if (props.has(key)) obj.add(key, props.get(key));
            }
        }

        JsonObject label = item.has("label") && item.get("label").isJsonObject() ? item.getAsJsonObject("label") : null;
        if (label != null) {
            // A JSON null preset is not copied.
            if (label.has("preset") && !label.get("preset").isJsonNull()) obj.add("sourcePresetId", label.get("preset"));
            if (label.has("pendingBlockIconResolution")) obj.add("pendingBlockIconResolution", label.get("pendingBlockIconResolution"));

            JsonObject custom = label.has("customizations") && label.get("customizations").isJsonObject()
                ? label.getAsJsonObject("customizations")
                : null;
            if (custom != null) {
                if (custom.has("composition")) obj.add("labelComposition", custom.get("composition"));
                if (custom.has("globals")) obj.add("labelGlobals", custom.get("globals"));
            }
        }

        // Clump block triples become member objects with x, y and z, each defaulting to 0.
        if ("CLUMP".equals(type) && item.has("blocks") && item.get("blocks").isJsonArray()) {
            JsonArray members = new JsonArray();
            for (JsonElement blockEl : item.getAsJsonArray("blocks")) {
                if (!blockEl.isJsonArray()) continue;
                JsonArray block = blockEl.getAsJsonArray();
                JsonObject member = new JsonObject();
                member.addProperty("x", intAt(block, 0, 0));
                member.addProperty("y", intAt(block, 1, 0));
                member.addProperty("z", intAt(block, 2, 0));
                members.add(member);
            }
            obj.add("members", members);
            if (item.has("open")) obj.add("open", item.get("open"));
        }

        // Group members go to "groupMembers" and folder members to "folderMembers", with the
        // original array reused.
        if (("GROUP".equals(type) || "FOLDER".equals(type)) && item.has("members") && item.get("members").isJsonArray()) {
            obj.add("GROUP".equals(type) ? "groupMembers" : "folderMembers", item.get("members"));
        }

        return obj;
    }

    /**
     * Returns the fallback for a null array, an index out of range or an element that is not
     * numeric; for [5,"a"], index 1 gives the fallback 0.
     */
    private static int intAt(JsonArray array, int idx, int fallback) {
        try {
            return array != null && idx >= 0 && idx < array.size() ? array.get(idx).getAsInt() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Unions the position keys of every normal and clump item in a dimension; groups, folders and
     * other types occupy nothing.
     */
    private static Set<Long> collectOccupiedPositions(JsonObject dimensionRoot) {
        Set<Long> out = new HashSet<>();
        if (dimensionRoot == null) return out;
        if (!dimensionRoot.has("waypoints") || !dimensionRoot.get("waypoints").isJsonArray()) return out;
        JsonArray arr = dimensionRoot.getAsJsonArray("waypoints");

        for (JsonElement el : arr) {
            if (!el.isJsonObject()) continue;
            JsonObject obj = el.getAsJsonObject();
            // A missing type counts as NORMAL, matching the merge code.
            String type = obj.has("type") ? obj.get("type").getAsString() : "NORMAL";
            boolean isNormal = "NORMAL".equalsIgnoreCase(type) || type.isBlank();
            boolean isClump = "CLUMP".equalsIgnoreCase(type);
            if (!isNormal && !isClump) continue;

            for (long p : occupiedPositionsForWaypointObject(obj, isClump)) {
                out.add(p);
            }
        }

        return out;
    }

    /**
     * Returns the keys one item occupies: its own x, y, z, plus each member position for clumps.
     */
    private static Set<Long> occupiedPositionsForWaypointObject(JsonObject obj, boolean isClump) {
        Set<Long> out = new HashSet<>();
        if (obj == null) return out;

        // Missing coordinates default to 0, so an item without any coordinates occupies the key
        // for 0,0,0.
        int x = obj.has("x") ? obj.get("x").getAsInt() : 0;
        int y = obj.has("y") ? obj.get("y").getAsInt() : 0;
        int z = obj.has("z") ? obj.get("z").getAsInt() : 0;
        // Coordinates become a long via class_2338.method_10064, and conflict checks compare these
        // longs.
        out.add(class_2338.method_10064(x, y, z));

        // Member positions count only for clumps; members on other types are ignored.
        if (isClump && obj.has("members") && obj.get("members").isJsonArray()) {
            for (JsonElement mEl : obj.getAsJsonArray("members")) {
                if (!mEl.isJsonObject()) continue;
                JsonObject m = mEl.getAsJsonObject();
                int mx = m.has("x") ? m.get("x").getAsInt() : 0;
                int my = m.has("y") ? m.get("y").getAsInt() : 0;
                int mz = m.has("z") ? m.get("z").getAsInt() : 0;
                out.add(class_2338.method_10064(mx, my, mz));
            }
        }

        return out;
    }

    // ---------------- Import dialogs (smaller glass) ----------------

    @Environment(EnvType.CLIENT)
    static final class ImportChoiceScreen extends class_437 {
        /**
         * Two-choice dialog with a full-width cancel row; the parent is shown only when no cancel
         * callback was given.
         */
        private final class_437 parent;
        private final String message;

        private final String leftLabel;
        private final String rightLabel;
        private final String cancelLabel;

        /**
         * Callbacks may be null; left and right then do nothing, while cancel and key code 256
         * fall back to showing the parent.
         */
        private final Runnable onLeft;
        private final Runnable onRight;
        private final Runnable onCancel;

        private float screenScale = 1.0f;

        /**
         * Null message or labels are replaced with "", "Left", "Right" and "Cancel".
         */
        ImportChoiceScreen(
            class_437 parent,
            String message,
            String leftLabel,
            String rightLabel,
            Runnable onLeft,
            Runnable onRight,
            String cancelLabel,
            Runnable onCancel
        ) {
            super(class_2561.method_43470("rennoTec"));
            this.parent = parent;
            this.message = (message != null) ? message : "";

            this.leftLabel = (leftLabel != null) ? leftLabel : "Left";
            this.rightLabel = (rightLabel != null) ? rightLabel : "Right";
            this.cancelLabel = (cancelLabel != null) ? cancelLabel : "Cancel";

            this.onLeft = onLeft;
            this.onRight = onRight;
            this.onCancel = onCancel;
        }

        /**
         * Same scaled-space setup as the main screen; the panel is min(width-24, 520) wide and 150
         * tall, centered, and render recomputes the same geometry, so both must change together.
         */
        @Override
        protected void method_25426() {
            method_37067();

            class_310 mc = class_310.method_1551();
            this.screenScale = WwUiScale.menuScaleFactor(mc, rennoTecClient.getConfig());

            int actualW = mc.method_22683().method_4486();
            int actualH = mc.method_22683().method_4502();
            this.field_22789 = Math.max(1, Math.round(actualW / screenScale));
            this.field_22790 = Math.max(1, Math.round(actualH / screenScale));

            // Panel width, height and the button offset are fixed numbers shared with render.
            int panelW = Math.min(this.field_22789 - 24, 520);
            int pad = 14;
            int rowH = 20;

            int panelX = (this.field_22789 - panelW) / 2;
            int panelY = (this.field_22790 - 150) / 2;

            // Buttons start 78 units below the panel top, under the two message lines drawn by
            // render.
            int y = panelY + 78;

            int colGap = 8;
            // Column floor is 80; two columns plus an 8-unit gap fill the padded width.
            int colW = Math.max(80, (panelW - (pad * 2) - colGap) / 2);
            int colX0 = panelX + pad;
            int colX1 = colX0 + colW + colGap;

            // The callbacks run as given, so they must switch screens themselves if the dialog is
            // to close.
            method_37063(new GlassyButton(colX0, y, colW, rowH, class_2561.method_43470(leftLabel), () -> {
                if (onLeft != null) onLeft.run();
            }, true));

            method_37063(new GlassyButton(colX1, y, colW, rowH, class_2561.method_43470(rightLabel), () -> {
                if (onRight != null) onRight.run();
            }, true));

            y += rowH + 10;
            // Cancel spans both columns.
            method_37063(new GlassyButton(panelX + pad, y, panelW - (pad * 2), rowH, class_2561.method_43470(cancelLabel), () -> {
                if (onCancel != null) onCancel.run();
                else if (mc != null) mc.method_1507(parent);
            }));
        }

        /**
         * Click coordinates are divided by screenScale as in the main screen; scroll is left to
         * the base class.
         */
        @Override
        public boolean method_25402(class_11909 event, boolean doubleClick) {
            if (event != null) {
                event = new class_11909(event.comp_4798() / screenScale, event.comp_4799() / screenScale, event.comp_4800());
            }
            return super.method_25402(event, doubleClick);
        }

        /**
         * Key code 256 runs the cancel callback, or shows the parent when there is none, and
         * consumes the key.
         */
        @Override
        public boolean method_25404(class_11908 event) {
            if (event != null && event.comp_4795() == 256) {
                if (onCancel != null) onCancel.run();
                else if (this.field_22787 != null) this.field_22787.method_1507(parent);
                return true;
            }
            return super.method_25404(event);
        }

        /**
         * Draws in the scaled matrix: dimmed backdrop, panel, header title, the message, then
         * widgets.
         */
        @Override
        public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
            int mx = Math.round(mouseX / screenScale);
            int my = Math.round(mouseY / screenScale);

            guiGraphics.method_51448().pushMatrix();
            guiGraphics.method_51448().scale(screenScale, screenScale);

            // Fixed dim backdrop, independent of the configured darkness.
            guiGraphics.method_25294(0, 0, this.field_22789, this.field_22790, 0xA0000000);

            int panelW = Math.min(this.field_22789 - 24, 520);
            int panelX = (this.field_22789 - panelW) / 2;
            int panelY = (this.field_22790 - 150) / 2;

            int x0 = panelX - 6;
            int x1 = panelX + panelW + 6;
            // The panel rectangle reaches 6 units beyond the layout box on the left, right and
            // top; its bottom sits at panelY+150.
            guiGraphics.method_25294(x0, panelY - 6, x1, panelY + 150, 0xB0101010);
            guiGraphics.method_73198(x0, panelY - 6, (x1 - x0), 156, 0x30FFFFFF);
            guiGraphics.method_25294(x0, panelY - 6, x1, panelY + 18, 0x80202020);
            guiGraphics.method_27534(this.field_22793, class_2561.method_43470("Import"), this.field_22789 / 2, panelY - 2, 0xFFEAEAEA);

            int textX = panelX + 14;
            int textY = panelY + 26;
            int textW = panelW - 28;

            // The message is wrapped to the text width and only its first two lines are drawn, so
            // longer messages are cut off.
            List<class_5481> lines = this.field_22793.method_1728(class_2561.method_43470(message), textW);
            for (int i = 0; i < Math.min(lines.size(), 2); i++) {
                guiGraphics.method_51430(this.field_22793, lines.get(i), textX, textY + i * 12, 0xFFBFC6D0, false);
            }

            super.method_25394(guiGraphics, mx, my, partialTick);

            guiGraphics.method_51448().popMatrix();
        }
    }

    /**
     * Confirm dialog with Import and Cancel side by side; the panel is 140 tall with buttons 86
     * units down, and render must use the same numbers.
     */
    @Environment(EnvType.CLIENT)
    static final class ImportConfirmScreen extends class_437 {
        private final class_437 parent;
        private final String message;
        private final Runnable onConfirm;
        private final Runnable onCancel;

        private float screenScale = 1.0f;

        /**
         * A null message becomes ""; callbacks may be null.
         */
        ImportConfirmScreen(class_437 parent, String message, Runnable onConfirm, Runnable onCancel) {
            super(class_2561.method_43470("rennoTec"));
            this.parent = parent;
            this.message = (message != null) ? message : "";
            this.onConfirm = onConfirm;
            this.onCancel = onCancel;
        }

        /**
         * Same scaled layout as the choice dialog, with a single button row.
         */
        @Override
        protected void method_25426() {
            method_37067();

            class_310 mc = class_310.method_1551();
            this.screenScale = WwUiScale.menuScaleFactor(mc, rennoTecClient.getConfig());

            int actualW = mc.method_22683().method_4486();
            int actualH = mc.method_22683().method_4502();
            this.field_22789 = Math.max(1, Math.round(actualW / screenScale));
            this.field_22790 = Math.max(1, Math.round(actualH / screenScale));

            int panelW = Math.min(this.field_22789 - 24, 520);
            int pad = 14;
            int rowH = 20;

            int panelX = (this.field_22789 - panelW) / 2;
            int panelY = (this.field_22790 - 140) / 2;

            // Row offset leaves room for the two message lines and matches the 140-unit panel
            // drawn by render.
            int y = panelY + 86;

            int colGap = 8;
            int colW = Math.max(80, (panelW - (pad * 2) - colGap) / 2);
            int colX0 = panelX + pad;
            int colX1 = colX0 + colW + colGap;

            // Import runs the confirm callback, which is responsible for leaving the dialog.
            method_37063(new GlassyButton(colX0, y, colW, rowH, class_2561.method_43470("Import"), () -> {
                if (onConfirm != null) onConfirm.run();
            }, true));

            // Cancel runs its callback or, when there is none, shows the parent.
            method_37063(new GlassyButton(colX1, y, colW, rowH, class_2561.method_43470("Cancel"), () -> {
                if (onCancel != null) onCancel.run();
                else if (mc != null) mc.method_1507(parent);
            }));
        }

        /**
         * Divides click coordinates by screenScale, like the other screens.
         */
        @Override
        public boolean method_25402(class_11909 event, boolean doubleClick) {
            if (event != null) {
                event = new class_11909(event.comp_4798() / screenScale, event.comp_4799() / screenScale, event.comp_4800());
            }
            return super.method_25402(event, doubleClick);
        }

        /**
         * Key code 256 behaves like the Cancel button.
         */
        @Override
        public boolean method_25404(class_11908 event) {
            if (event != null && event.comp_4795() == 256) {
                if (onCancel != null) onCancel.run();
                else if (this.field_22787 != null) this.field_22787.method_1507(parent);
                return true;
            }
            return super.method_25404(event);
        }

        /**
         * Same drawing order as the choice dialog.
         */
        @Override
        public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
            int mx = Math.round(mouseX / screenScale);
            int my = Math.round(mouseY / screenScale);

            guiGraphics.method_51448().pushMatrix();
            guiGraphics.method_51448().scale(screenScale, screenScale);

            guiGraphics.method_25294(0, 0, this.field_22789, this.field_22790, 0xA0000000);

            int panelW = Math.min(this.field_22789 - 24, 520);
            int panelX = (this.field_22789 - panelW) / 2;
            int panelY = (this.field_22790 - 140) / 2;

            int x0 = panelX - 6;
            int x1 = panelX + panelW + 6;
            guiGraphics.method_25294(x0, panelY - 6, x1, panelY + 140, 0xB0101010);
            // Outline drawn over the same area as the panel fill.
            guiGraphics.method_73198(x0, panelY - 6, (x1 - x0), 146, 0x30FFFFFF);
            guiGraphics.method_25294(x0, panelY - 6, x1, panelY + 18, 0x80202020);
            guiGraphics.method_27534(this.field_22793, class_2561.method_43470("Import"), this.field_22789 / 2, panelY - 2, 0xFFEAEAEA);

            int textX = panelX + 14;
            int textY = panelY + 26;
            int textW = panelW - 28;

            // Only the first two wrapped lines are drawn.
            List<class_5481> lines = this.field_22793.method_1728(class_2561.method_43470(message), textW);
            for (int i = 0; i < Math.min(lines.size(), 2); i++) {
                guiGraphics.method_51430(this.field_22793, lines.get(i), textX, textY + i * 12, 0xFFBFC6D0, false);
            }

            super.method_25394(guiGraphics, mx, my, partialTick);

            guiGraphics.method_51448().popMatrix();
        }
    }

    // ---------------- Export builders ----------------

    private static String buildExportJson(ExportTarget target) {
        // Builds the export envelope; any exception, and current-world mode without a joined
        // world, returns null, which callers show as a failure.
        try {
            JsonObject root = new JsonObject();
            root.addProperty("format", FORMAT_ID);
            root.addProperty("formatVersion", FORMAT_VERSION);
            // Export time in epoch milliseconds; the import code does not read it.
            root.addProperty("exportedAt", System.currentTimeMillis());
            // Scope records the mode; import chooses its path from the number of worlds, not from
            // this field.
            root.addProperty("scope", (target != null && target.isAllWorlds()) ? TargetMode.ALL_WORLDS.name() : TargetMode.CURRENT_WORLD.name());

            JsonArray worlds = new JsonArray();

            if (target != null && target.isAllWorlds()) {
                // All-worlds export first scans the flat worlds folder, treating each subfolder
                // name as a world id.
                Path dir = WwPaths.worldsDir();
                if (Files.exists(dir)) {
                    try (Stream<Path> stream = Files.list(dir)) {
                        stream
                            .filter(p -> Files.isDirectory(p))
                            .forEach(worldDir -> {
                                String worldId = worldDir.getFileName().toString();
                                JsonObject world = exportWorld(worldId);
                                if (world != null) worlds.add(world);
                            });
                    }
                }

                // Then scans the kind folders under the worlds root, exporting each world with its
                // location so its files are read from that folder.
                Path worldsRoot = WwPaths.worldsRootDir();
                if (Files.exists(worldsRoot)) {
                    try (Stream<Path> kindStream = Files.list(worldsRoot)) {
                        kindStream
                            .filter(p -> Files.isDirectory(p))
                            .forEach(kindDir -> {
                                // Folders whose names match no WorldKind folder name are skipped.
                                WwPaths.WorldKind kind = worldKindFromFolder(kindDir.getFileName().toString());
                                if (kind == null) return;
                                // Listing errors inside one kind folder are swallowed so the other
                                // kinds are still exported.
                                try (Stream<Path> worldStream = Files.list(kindDir)) {
                                    worldStream
                                        .filter(p -> Files.isDirectory(p))
                                        .forEach(worldDir -> {
                                            String worldId = worldDir.getFileName().toString();
                                            JsonObject world = exportWorld(new WaypointStorage.WorldLocation(kind, worldId), worldId);
                                            if (world != null) worlds.add(world);
                                        });
                                } catch (Exception ignored) {
                                }
                            });
                    }
                }
            } else {
                // Current-world mode exports the joined world only.
                String worldId = rennoTecClient.getCurrentWorldId();
                if (worldId == null || worldId.isBlank()) return null;
                JsonObject w = exportWorld(worldId);
                if (w != null) worlds.add(w);
            }

            root.add("worlds", worlds);
            return GSON.toJson(root);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Uses the active storage location only when the id is the current world; other ids are looked
     * up by storage path.
     */
    static JsonObject exportWorld(String worldId) {
        WaypointStorage.WorldLocation location = null;
        String currentWorldId = rennoTecClient.getCurrentWorldId();
        if (worldId != null && worldId.equals(currentWorldId)) {
            location = WaypointStorage.getActiveLocation();
        }
        return exportWorld(location, worldId);
    }

    /**
     * Returns null for a blank id; otherwise a world entry whose dimensions map holds the raw
     * stored JSON of every dimension with at least one item, and a world with no items still
     * yields an entry with an empty map.
     */
    static JsonObject exportWorld(WaypointStorage.WorldLocation location, String worldId) {
        if (worldId == null || worldId.isBlank()) return null;

        JsonObject w = new JsonObject();
        w.addProperty("worldId", worldId);

        JsonObject dims = new JsonObject();

        for (String dimId : exportDimensionIds(location, worldId)) {
            JsonObject existing = readRawDimensionJson(location, worldId, dimId);
            try {
                // Empty dimensions are left out of the export.
                if (existing != null && dimensionItemCount(existing) > 0) {
                    dims.add(dimId, existing);
                }
            } catch (Exception ignored) {
            }
        }

        w.add("dimensions", dims);
        return w;
    }

    /**
     * Resolves the location the same way as exportWorld(String) before listing.
     */
    private static List<String> exportDimensionIds(String worldId) {
        WaypointStorage.WorldLocation location = null;
        String currentWorldId = rennoTecClient.getCurrentWorldId();
        if (worldId != null && worldId.equals(currentWorldId)) {
            location = WaypointStorage.getActiveLocation();
        }
        return exportDimensionIds(location, worldId);
    }

    /**
     * Collects canonical dimension ids in first-seen order with duplicates removed, from four
     * sources: known dimensions of the current world, files in the location folder, stored data
     * for the vanilla keys when no location is given, and files in the legacy world folder.
     */
    private static List<String> exportDimensionIds(WaypointStorage.WorldLocation location, String worldId) {
        LinkedHashSet<String> out = new LinkedHashSet<>();

        // Known dimensions are added only for the joined world.
        String currentWorldId = rennoTecClient.getCurrentWorldId();
        if (worldId != null && worldId.equals(currentWorldId)) {
            for (String id : rennoTecClient.getKnownDimensionIds()) {
                out.add(canonicalizeDimensionId(id));
            }
        }

        // Every regular .json file in the location folder contributes a dimension id.
        if (location != null) {
            Path dir = WwPaths.worldDir(location.kind(), location.safeName());
            if (Files.isDirectory(dir)) {
                try (Stream<Path> stream = Files.list(dir)) {
                    stream.forEach(path -> {
                        String dimId = dimensionIdFromFileName(path);
                        if (dimId != null) out.add(canonicalizeDimensionId(dimId));
                    });
                } catch (Exception ignored) {
                }
            }
        }

        // Without a location, each vanilla dimension key is checked for stored data.
        if (location == null) {
            for (WaypointStorage.DimensionKey key : WaypointStorage.DimensionKey.values()) {
                if (WaypointStorage.hasData(worldId, key)) out.add(key.id);
            }
        }

        // The legacy worlds/<id> folder is scanned in both cases.
        Path legacyDir = WwPaths.worldsDir().resolve(worldId);
        if (Files.isDirectory(legacyDir)) {
            try (Stream<Path> stream = Files.list(legacyDir)) {
                stream.forEach(path -> {
                    String dimId = dimensionIdFromFileName(path);
                    if (dimId != null) out.add(canonicalizeDimensionId(dimId));
                });
            } catch (Exception ignored) {
            }
        }

        // A new list so callers can iterate independently of the set.
        return new ArrayList<>(out);
    }

    /**
     * Copies the keys of a dimensions object in iteration order, skipping blank keys.
     */
    private static List<String> dimensionIds(JsonObject dims) {
        List<String> out = new ArrayList<>();
        if (dims == null) return out;
        for (String key : dims.keySet()) {
            if (key == null || key.isBlank()) continue;
            out.add(key);
        }
        return out;
    }

    /**
     * Maps aliases to the vanilla ids and lowercases everything else: "" gives
     * "minecraft:overworld", " Minecraft:Nether " gives "minecraft:the_nether", "foo:game_end"
     * gives "minecraft:the_end", and "mod:sky" stays "mod:sky".
     */
    private static String canonicalizeDimensionId(String raw) {
        if (raw == null || raw.isBlank()) return "minecraft:overworld";
        String id = raw.trim().toLowerCase(Locale.ROOT);
        // Any namespace ending in ":game_nether" maps to the nether, and the end and overworld
        // rules below work the same way.
        if ("minecraft:the_nether".equals(id) || "minecraft:nether".equals(id) || "minecraft:game_nether".equals(id) || id.endsWith(":game_nether")) return "minecraft:the_nether";
        if ("minecraft:the_end".equals(id) || "minecraft:end".equals(id) || "minecraft:game_end".equals(id) || id.endsWith(":game_end")) return "minecraft:the_end";
        if ("minecraft:overworld".equals(id) || "minecraft:game_world".equals(id) || id.endsWith(":game_world")) return "minecraft:overworld";
        return id;
    }

    /**
     * Turns a storage file name into a dimension id, or null for anything that is not a regular
     * file named *.json.
     */
    private static String dimensionIdFromFileName(Path path) {
        if (path == null || !Files.isRegularFile(path)) return null;
        String name = path.getFileName().toString();
        // Only names ending in ".json" pass, so ".bak" copies such as "x.json.bak" are ignored.
        if (!name.endsWith(".json") || name.endsWith(".tmp") || name.endsWith(".bak")) return null;

        String stem = name.substring(0, name.length() - ".json".length());
        if ("minecraft_overworld".equals(stem) || "overworld".equals(stem)) return "minecraft:overworld";
        if ("minecraft_the_nether".equals(stem) || "nether".equals(stem)) return "minecraft:the_nether";
        if ("minecraft_the_end".equals(stem) || "end".equals(stem)) return "minecraft:the_end";

        // Splits at the first underscore: "mymod_deep_caves.json" gives "mymod:deep_caves", and
        // "caves.json" stays "caves".
        int split = stem.indexOf('_');
        return canonicalizeDimensionId(split > 0 ? stem.substring(0, split) + ":" + stem.substring(split + 1) : stem);
    }

    /**
     * Counts the "items" array when present, else the "waypoints" array, else 0.
     */
    private static int dimensionItemCount(JsonObject root) {
        if (root == null) return 0;
        if (root.has("items") && root.get("items").isJsonArray()) {
            return root.getAsJsonArray("items").size();
        }
        if (root.has("waypoints") && root.get("waypoints").isJsonArray()) {
            return root.getAsJsonArray("waypoints").size();
        }
        return 0;
    }

    /**
     * Resolves the location as exportWorld(String) does before reading.
     */
    private static JsonObject readRawDimensionJson(String worldId, String dimId) {
        WaypointStorage.WorldLocation location = null;
        String currentWorldId = rennoTecClient.getCurrentWorldId();
        if (worldId != null && worldId.equals(currentWorldId)) {
            location = WaypointStorage.getActiveLocation();
        }
        return readRawDimensionJson(location, worldId, dimId);
    }

    /**
     * Returns an existing object unchanged, whether it uses the items or waypoints layout; a
     * non-object is normalised, and a missing or unreadable file falls back to the legacy-only
     * reader with a location or to readExistingDimensionJson without one.
     */
    private static JsonObject readRawDimensionJson(WaypointStorage.WorldLocation location, String worldId, String dimId) {
        Path path = location != null
            ? WwPaths.worldDir(location.kind(), location.safeName()).resolve(WwPaths.dimensionFileName(dimId))
            : WaypointStorage.getPathForDimensionId(worldId, dimId);
        if (!Files.exists(path)) {
            // With a location, only legacy paths are tried as fallback.
            return location != null ? readLegacyOnlyDimensionJson(worldId, dimId) : readExistingDimensionJson(worldId, dimId);
        }
        try {
            JsonElement el = GSON.fromJson(Files.readString(path), JsonElement.class);
            // Objects are exported raw and normalised on import; arrays and nulls are normalised
            // here.
            return el != null && el.isJsonObject() ? el.getAsJsonObject() : normalizeDimensionJson(el);
        } catch (Exception ignored) {
            return location != null ? readLegacyOnlyDimensionJson(worldId, dimId) : readExistingDimensionJson(worldId, dimId);
        }
    }

    /**
     * Same empty-result rule as readExistingDimensionJson, but checks only legacy paths.
     */
    private static JsonObject readLegacyOnlyDimensionJson(String worldId, String dimensionId) {
        JsonObject empty = new JsonObject();
        empty.addProperty("version", 6);
        empty.add("waypoints", new JsonArray());
        if (worldId == null || worldId.isBlank()) return empty;

        String dimId = (dimensionId == null || dimensionId.isBlank()) ? WaypointStorage.DimensionKey.OVERWORLD.id : dimensionId;
        WaypointStorage.DimensionKey vanilla = WaypointStorage.DimensionKey.fromId(dimId);
        Path legacyWorldsPath = WwPaths.worldsDir().resolve(worldId).resolve(vanilla.fileName);
        Path legacyWorldDirPath = WwPaths.baseDir().resolve(worldId).resolve(vanilla.fileName);
        Path legacyOverworldPath = WwPaths.baseDir().resolve(worldId + ".json");

        // The first existing path wins.
        Path chosen = null;
        if (Files.exists(legacyWorldsPath)) chosen = legacyWorldsPath;
        else if (Files.exists(legacyWorldDirPath)) chosen = legacyWorldDirPath;
        else if (vanilla == WaypointStorage.DimensionKey.OVERWORLD && Files.exists(legacyOverworldPath)) chosen = legacyOverworldPath;
        if (chosen == null) return empty;

        try {
            JsonElement el = GSON.fromJson(Files.readString(chosen), JsonElement.class);
            return normalizeDimensionJson(el);
        } catch (Exception ignored) {
            return empty;
        }
    }

    /**
     * Exact, case-sensitive match against each kind's folder name; null when none matches.
     */
    private static WwPaths.WorldKind worldKindFromFolder(String folderName) {
        if (folderName == null) return null;
        for (WwPaths.WorldKind kind : WwPaths.WorldKind.values()) {
            if (folderName.equals(kind.folderName())) return kind;
        }
        return null;
    }

}
