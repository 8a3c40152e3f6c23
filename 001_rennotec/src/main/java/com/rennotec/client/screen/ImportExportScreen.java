/*
 * Lets a player export waypoint data to the clipboard or a .wwaypoint file and import it back,
 * through a menu-scaled panel with a target dropdown and four action buttons. init lays out the
 * widgets in a coordinate space divided by the menu scale factor, so render and the input handlers
 * divide mouse positions by the same factor. File pickers run on a background thread and try a
 * native dialog first, then AWT, then Swing; their results are posted back to the client thread,
 * which writes or reads the file. Imported text is parsed by ImportExportDataService, and popups
 * hosted by ScreenPopupHost ask how single-world or multi-world data should be merged.
 */
package com.rennotec.client.screen;

import com.google.gson.JsonObject;
import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.ModPaths;
import com.rennotec.client.UiScale;
import com.rennotec.client.compat.CompatScreen;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.NativeFileDialogCompat;

import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

public final class ImportExportScreen extends CompatScreen {

    /**
     * Folder the next file dialog opens in, shared by every instance of this screen. It is
     * volatile because the dialog threads write it while the client thread reads it and loads it
     * from the config.
     */
    private static volatile Path lastNativeDialogDir;

    private final Screen parent;

    /**
     * Starts as the current-world target; init swaps it for the matching entry of the rebuilt
     * list, so the chosen mode survives a re-init while its label is refreshed.
     */
    private ExportTarget exportTarget = new ExportTarget(TargetMode.CURRENT_WORLD, "Current world/server");
    private List<ExportTarget> exportTargets = List.of();

    /**
     * Transient message shown under the buttons; render draws it only until statusUntilMs has
     * passed.
     */
    private String status;
    private long statusUntilMs;

    /**
     * Panel geometry from init, in scaled coordinates; render falls back to a 360x160 panel while
     * these are still zero.
     */
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    /**
     * Baseline for the status text, set just below the Done button; zero until init runs.
     */
    private int statusTextY;

    public ImportExportScreen(Screen parent) {
        super(Component.literal("Import / Export rennoTec"));
        this.parent = parent;
    }

    /**
     * Menu scale factor applied by render and divided out of every mouse coordinate so hits line
     * up with the scaled layout.
     */
    private float screenScale = 1.0f;

    @Override
    protected void init() {
        // Keep this screen's GUI scale consistent with the menu scale setting.
        clearWidgets();
        // Closes any dropdown menu still open from a previous layout, so a stale list does not
        // float over the rebuilt widgets.
        UiDropdown.closeAnyMenu();

        Minecraft mc = Minecraft.getInstance();
        screenScale = UiScale.menuScaleFactor(mc, WaypointsClient.getConfig());
        int actualW = mc.getWindow().getGuiScaledWidth();
        int actualH = mc.getWindow().getGuiScaledHeight();
        // The logical size is the real GUI-scaled size divided by the menu scale, e.g. 480 wide at
        // scale 1.5 gives a width of 320 to lay out in; the floor of 1 keeps later divisions and
        // centring sane.
        this.width = Math.max(1, Math.round(actualW / screenScale));
        this.height = Math.max(1, Math.round(actualH / screenScale));

        // Loads the persisted folder before any dialog can be opened from this screen.
        syncLastNativeDialogDirFromConfig();

        int pad = 14;
        int headerH = 20;
        int rowH = 20;
        int rowGap = 6;
        int sectionGap = 10;
        int colGap = 8;
        int statusH = 12;
        int outerMargin = 12;

        String currentLabel = ImportExportDataService.currentWorldOrServerLabel(mc);
        // Falls back to a generic label when the data service cannot name the current world or
        // server.
        if (currentLabel == null || currentLabel.isBlank()) currentLabel = "Current world/server";
        exportTargets = new ArrayList<>();
        exportTargets.add(new ExportTarget(TargetMode.CURRENT_WORLD, currentLabel));
        exportTargets.add(new ExportTarget(TargetMode.ALL_WORLDS, "All worlds/servers"));

        // Picks the list entry whose mode matches the previous selection, defaulting to the first
        // (current world) when there was none.
        ExportTarget preferred = exportTargets.get(0);
        for (ExportTarget t : exportTargets) {
            if (t != null && exportTarget != null && t.mode() == exportTarget.mode()) {
                preferred = t;
                break;
            }
        }
        exportTarget = preferred;

        int maxButtonLabelW = 0;
        maxButtonLabelW = Math.max(maxButtonLabelW, this.font.width("Export to clipboard"));
        maxButtonLabelW = Math.max(maxButtonLabelW, this.font.width("Export to file"));
        maxButtonLabelW = Math.max(maxButtonLabelW, this.font.width("Import clipboard"));
        maxButtonLabelW = Math.max(maxButtonLabelW, this.font.width("Import from file"));

        // Each column must fit the widest button label plus 24 pixels of padding, and never be
        // narrower than 140.
        int minColW = Math.max(140, maxButtonLabelW + 24);
        int innerW = (minColW * 2) + colGap;
        // Caps the two columns to the screen width minus margins and padding, with a 240 floor and
        // a 560 ceiling. For a 400-wide screen and a widest label of 100: minColW 140, innerW 288,
        // maxInnerW 348, so innerW stays 288, colW 140 and the panel is min(376, 316) = 316 wide.
        int maxInnerW = Math.max(240, this.width - outerMargin * 2 - pad * 2);
        innerW = Math.min(innerW, Math.min(maxInnerW, 560));
        int colW = Math.max(110, (innerW - colGap) / 2);
        // Rebuilds innerW from the whole column width so odd remainders from the halving do not
        // leave a gap on the right.
        innerW = colW * 2 + colGap;
        int computedPanelW = innerW + pad * 2;
        this.panelW = Math.min(this.width - outerMargin * 2, computedPanelW);

        // Recompute columns based on final panel width (prevents left column pushing past the right edge).
        int fullW = Math.max(0, this.panelW - pad * 2);
        // The 110 floor can still make two columns wider than fullW on very narrow screens.
        colW = Math.max(110, (fullW - colGap) / 2);

        // content: target dropdown (full width), export row, import row, done row, status
        int innerH = rowH + sectionGap + rowH + rowGap + rowH + sectionGap + rowH + statusH;

        // With the fixed heights above, innerH is 118 and the panel is 20 + 28 + 118 = 166 tall.
        this.panelH = headerH + pad * 2 + innerH;

        // Centres the panel; on a screen narrower than the panel these offsets can go negative.
        this.panelX = (this.width - this.panelW) / 2;
        this.panelY = (this.height - this.panelH) / 2;

        int xInner = this.panelX + pad;
        int y = this.panelY + headerH + pad;

        // The dropdown's select callback writes straight into exportTarget, and a null selection
        // falls back to the current-world entry.
        UiDropdown<ExportTarget> world = new UiDropdown<>(
                xInner,
                y,
                fullW,
                rowH,
                exportTargets,
            exportTarget,
            t -> t != null ? t.label() : "",
            t -> exportTarget = (t != null ? t : exportTargets.get(0))
        );
        this.addRenderableWidget(world);
        y += rowH + sectionGap;

        // Main tasks: Export actions (left) and Import actions (right)
        int colX0 = xInner;
        // The right column starts one column width plus the gap after the left one.
        int colX1 = xInner + colW + colGap;

        UiButton copy = new UiButton(colX0, y, colW, rowH, Component.literal("Export to clipboard"), this::exportToClipboard);
        UiButton save = new UiButton(colX1, y, colW, rowH, Component.literal("Export to file"), this::exportToFile);
        this.addRenderableWidget(copy);
        this.addRenderableWidget(save);
        y += rowH + rowGap;

        UiButton importClipboard = new UiButton(colX0, y, colW, rowH, Component.literal("Import clipboard"), this::importFromClipboard);
        this.addRenderableWidget(importClipboard);
        UiButton importFile = new UiButton(colX1, y, colW, rowH, Component.literal("Import from file"), this::importFromFile);
        this.addRenderableWidget(importFile);
        y += rowH + sectionGap;

        // Done section
        UiButton done = new UiButton(xInner, y, fullW, rowH, Component.literal("Done"), this::closeScreen);
        this.addRenderableWidget(done);

        // The status line sits 6 pixels below the Done row.
        this.statusTextY = y + rowH + 6;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event == null) return false;
        // Rebuilds the event with coordinates divided by the menu scale so they match the widget
        // positions computed in init.
        MouseButtonEvent scaled = new MouseButtonEvent(event.x() / screenScale, event.y() / screenScale, event.buttonInfo());

        // Any open dropdown gets the click first, so a click on its list does not also reach
        // widgets underneath.
        if (UiDropdown.handleGlobalClick(scaled)) {
            return true;
        }
        return super.mouseClicked(scaled, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Same scaling as for clicks; an open dropdown list consumes the scroll before the screen
        // does.
        double mx = mouseX / screenScale;
        double my = mouseY / screenScale;
        if (UiDropdown.handleGlobalScroll(mx, my, deltaY)) {
            return true;
        }
        return super.mouseScrolled(mx, my, deltaX, deltaY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // A key with code 41 while a dropdown is open only closes that menu and consumes the event
        // instead of passing the key to the screen.
        if (event != null && event.key() == 41 && UiDropdown.isAnyMenuOpen()) {
            UiDropdown.closeAnyMenu();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Render in GUI-scaled coordinate space so this screen matches the configured menu scale.
        int mx = Math.round(mouseX / screenScale);
        int my = Math.round(mouseY / screenScale);

        // All drawing below is scaled by screenScale and must be balanced by the popMatrix at the
        // end, or later rendering inherits the scale.
        GuiCompat.pose(guiGraphics).pushMatrix();
        GuiCompat.pose(guiGraphics).scale(screenScale, screenScale);

        ModConfig cfg = WaypointsClient.getConfig();
        int darkness = UiConfigValues.menuBackgroundDarknessPercent(cfg, 60);
        // Converts the darkness percentage into the alpha byte of the backdrop colour, e.g. 60%
        // gives round(0.6 * 255) = 153, shifted to the top byte of a black ARGB value.
        int alpha = (int) Math.round((darkness / 100.0) * 255.0);

        // When this screen is drawn as a hosted popup the full-screen dimming is skipped and the
        // panel and header are painted more opaque instead.
        if (!ScreenPopupHost.isRenderingHostedPopup()) {
            guiGraphics.fill(0, 0, this.width, this.height, alpha << 24);
        }

        // Fallback geometry in case render runs before init has sized the panel.
        int x0 = panelW > 0 ? panelX : (this.width - 360) / 2;
        int y0 = panelH > 0 ? panelY : (this.height - 160) / 2;
        int w = panelW > 0 ? panelW : 360;
        int h = panelH > 0 ? panelH : 160;

        int headerH = 20;
        guiGraphics.fill(x0, y0, x0 + w, y0 + h, ScreenPopupHost.isRenderingHostedPopup() ? 0xf0101010 : 0xb0101010);
        GuiCompat.renderOutline(guiGraphics, x0, y0, w, h, 0x30ffffff);
        guiGraphics.fill(x0, y0, x0 + w, y0 + headerH, ScreenPopupHost.isRenderingHostedPopup() ? 0xf0202020 : 0x80202020);
        guiGraphics.drawCenteredString(this.font, this.title, x0 + w / 2, y0 + 6, 0xffeaeaea);

        // Widgets receive the scaled mouse position so hover states match the scaled layout.
        super.render(guiGraphics, mx, my, partialTick);

        if (status != null && System.currentTimeMillis() < statusUntilMs) {
            // If init has not set the status baseline, the text is placed 18 pixels above the
            // panel bottom.
            int sy = statusTextY > 0 ? statusTextY : (y0 + h - 18);
            guiGraphics.drawCenteredString(this.font, Component.literal(status), x0 + w / 2, sy, 0xffbfc7d0);
        }

        // Draw dropdown list last so it stays above widget content.
        UiDropdown.renderGlobalMenu(guiGraphics, mx, my);

        GuiCompat.pose(guiGraphics).popMatrix();
    }

    private void setStatus(String text) {
        this.status = text;
        // Each call replaces the current message and restarts its 3.5 second lifetime.
        this.statusUntilMs = System.currentTimeMillis() + 3500L;
    }

    private void closeScreen() {
        if (this.minecraft != null) {
            // Returns to the screen this one was opened from through the popup host, and only when
            // a client is attached.
            ScreenPopupHost.closeTo(parent);
        }
    }

    /**
     * Copies the persisted folder from the config into the shared field; a missing config or blank
     * value leaves the field as it was.
     */
    private void syncLastNativeDialogDirFromConfig() {
        ModConfig cfg = WaypointsClient.getConfig();
        if (cfg == null) return;
        if (cfg.importExportLastFolder == null || cfg.importExportLastFolder.isBlank()) return;
        try {
            // Path.of throws on strings the file system cannot parse, which is what the catch
            // below swallows.
            Path dir = Path.of(cfg.importExportLastFolder);
            lastNativeDialogDir = dir;
        } catch (Exception ignored) {
            // Ignore invalid persisted value.
        }
    }

    /**
     * Remembers the parent folder of a picked file both in memory and in the saved config, so the
     * next dialog, even after restart, opens there.
     */
    private void persistLastNativeDialogDir(Path pickedFile) {
        if (pickedFile == null) return;
        Path dir = pickedFile.toAbsolutePath().getParent();
        if (dir == null) return;

        lastNativeDialogDir = dir;

        ModConfig cfg = WaypointsClient.getConfig();
        if (cfg == null) return;
        cfg.importExportLastFolder = dir.toString();
        WaypointsClient.saveConfig();
    }

    /**
     * Negative counts print as zero and only exactly one is singular, e.g. 1 gives "1 waypoint"
     * and 3 gives "3 waypoints".
     */
    static String formatWaypointCount(int count) {
        int n = Math.max(0, count);
        return n + (n == 1 ? " waypoint" : " waypoints");
    }

    private void exportToClipboard() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;

        // The JSON is built for the dropdown's current target; null from the data service means
        // nothing could be exported.
        String json = ImportExportDataService.buildExportJson(exportTarget);
        if (json == null) {
            setStatus("Export failed.");
            return;
        }

        try {
            mc.keyboardHandler.setClipboard(json);
            setStatus("Exported to clipboard.");
        } catch (Exception ignored) {
            setStatus("Clipboard export failed.");
        }
    }

    private void exportToFile() {
        // Builds the JSON before any dialog opens, so a failed export never shows a picker, and
        // the worker thread only captures the finished string.
        String json = ImportExportDataService.buildExportJson(exportTarget);
        if (json == null) {
            setStatus("Export failed.");
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;

        setStatus("Opening save dialog...");

        // The dialog runs on its own thread because the pickers below block until the user closes
        // them; everything after the choice is handed back to the client thread with mc.execute.
        Thread t = new Thread(() -> {
            Path chosen = openNativeFileDialog("Export rennoTec", FileDialog.SAVE, ImportExportDataService.defaultExportFileName(exportTarget));

            mc.execute(() -> {
                if (chosen == null) {
                    setStatus("Save canceled.");
                    return;
                }
                Path out = chosen;
                String name = out.getFileName() != null ? out.getFileName().toString() : "";
                // Appends the extension when the chosen name lacks it, e.g. "backup" becomes
                // "backup.wwaypoint" in the same folder.
                if (!ExportFileUtil.hasExtension(name, ".wwaypoint")) {
                    out = out.resolveSibling(name + ".wwaypoint");
                }
                persistLastNativeDialogDir(out);
                try {
                    // Creates missing parent folders before writing; any I/O failure only changes
                    // the status message.
                    Files.createDirectories(out.toAbsolutePath().getParent());
                    Files.writeString(out, json);
                    setStatus("Exported: " + out.getFileName());
                } catch (Exception ignored) {
                    setStatus("File export failed.");
                }
            });
        }, "rennotec-export-dialog");
        t.start();
    }

    private void importFromClipboard() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;

        String text;
        try {
            // A clipboard read that throws ends the flow here; a null or empty result goes on to
            // openImportFlow, which reports that there is nothing to import.
            text = mc.keyboardHandler.getClipboard();
        } catch (Exception ignored) {
            setStatus("Clipboard read failed.");
            return;
        }

        openImportFlow(text);
    }

    private void importFromFile() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;

        setStatus("Opening open dialog...");

        // Mirrors exportToFile: the blocking picker runs off the client thread and reading plus
        // parsing happen back on it.
        Thread t = new Thread(() -> {
            Path chosen = openNativeFileDialog("Import rennoTec", FileDialog.LOAD, null);

            mc.execute(() -> {
                if (chosen == null) {
                    setStatus("Open canceled.");
                    return;
                }
                try {
                    // The folder is remembered before reading, so it is kept even when the file
                    // turns out to be unreadable.
                    persistLastNativeDialogDir(chosen);
                    String json = Files.readString(chosen);
                    openImportFlow(json);
                } catch (Exception ignored) {
                    setStatus("Failed to read file.");
                }
            });
        }, "rennotec-import-dialog");
        t.start();
    }

    /**
     * Tries the three pickers in order. A pick or a cancel from one stops the chain; only a
     * failure moves on to the next, and the Swing fallback returns null for both cancel and
     * failure.
     */
    private static Path openNativeFileDialog(String title, int mode, String defaultFile) {
        FileDialogPick tiny = openTinyFileDialog(title, mode, defaultFile);
        if (tiny.isPicked()) return tiny.path();
        if (tiny.isCanceled()) return null;

        FileDialogPick awt = openAwtFileDialog(title, mode, defaultFile);
        if (awt.isPicked()) return awt.path();
        if (awt.isCanceled()) return null;

        return openSwingFileDialog(title, mode, defaultFile);
    }

    private static FileDialogPick openTinyFileDialog(String title, int mode, String defaultFile) {
        try {
            // Initial folder is the last used one, else the mod's base folder, else none.
            String initialDir = null;
            Path initial = lastNativeDialogDir;
            if (initial == null) {
                try {
                    initial = ModPaths.baseDir();
                } catch (Exception ignored) {
                    initial = null;
                }
            }
            if (initial != null) {
                initialDir = initial.toAbsolutePath().toString();
            }

            String[] patterns = { "*.wwaypoint" };
            String filterDesc = "rennoTec (*.wwaypoint)";

            String chosen;
            // The filter strings are allocated on the LWJGL memory stack and their addresses
            // stored in a pointer buffer; the dialog call must stay inside this block, because the
            // memory is released when the stack frame is popped.
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer filterPatterns = stack.mallocPointer(patterns.length);
                for (String p : patterns) {
                    // Blank patterns are skipped, so the buffer can hold fewer entries than its
                    // capacity; flip below limits it to those actually written.
                    if (p == null || p.isBlank()) continue;
                    filterPatterns.put(MemoryUtil.memAddress(stack.UTF8(p)));
                }
                filterPatterns.flip();

                if (mode == FileDialog.SAVE) {
                    // The save dialog is pre-filled with the suggested name inside the initial
                    // folder, defaulting to export.wwaypoint and gaining the extension if it lacks
                    // it.
                    String suggested = (defaultFile != null && !defaultFile.isBlank()) ? defaultFile : "export.wwaypoint";
                    if (!ExportFileUtil.hasExtension(suggested, ".wwaypoint")) suggested = suggested + ".wwaypoint";
                    String defaultPath = initialDir != null ? Path.of(initialDir).resolve(suggested).toString() : suggested;
                    chosen = NativeFileDialogCompat.save(title, defaultPath, filterPatterns, filterDesc);
                } else {
                    String defaultPath = initialDir;
                    chosen = NativeFileDialogCompat.open(title, defaultPath, filterPatterns, filterDesc, false);
                }
            }

            // A null or blank answer from the native dialog counts as a cancel, not a failure, so
            // no other picker is tried.
            if (chosen == null || chosen.isBlank()) return FileDialogPick.canceled();
            Path picked = Path.of(chosen);

            Path parent = picked.toAbsolutePath().getParent();
            if (parent != null) lastNativeDialogDir = parent;

            return FileDialogPick.picked(picked);
        } catch (Throwable ignored) {
            return FileDialogPick.failed();
        }
    }

    private static FileDialogPick openAwtFileDialog(String title, int mode, String defaultFile) {
        // Results are passed out of the event-dispatch thread through atomics, because the lambda
        // cannot assign locals.
        AtomicReference<Path> chosen = new AtomicReference<>(null);
        AtomicBoolean canceled = new AtomicBoolean(false);
        try {
            // Without a display AWT cannot show a window, so this picker reports failure straight
            // away.
            if (GraphicsEnvironment.isHeadless()) return FileDialogPick.failed();

            // invokeAndWait blocks the calling worker thread until the dialog has been shown,
            // closed and disposed on the AWT event thread.
            EventQueue.invokeAndWait(() -> {
                // An invisible, undecorated, always-on-top frame owns the dialog, so the dialog
                // has a parent to be brought to the front with.
                Frame owner = new Frame();
                owner.setUndecorated(true);
                owner.setAlwaysOnTop(true);
                try {
                    owner.setVisible(true);
                    owner.toFront();
                    owner.requestFocus();
                } catch (Exception ignored) {
                    // Ignore owner setup failures.
                }

                FileDialog dialog = new FileDialog(owner, title, mode);
                try {
                    dialog.setAlwaysOnTop(true);
                    dialog.setModal(true);

                    Path initialDir = lastNativeDialogDir;
                    if (initialDir == null) {
                        try {
                            initialDir = ModPaths.baseDir();
                        } catch (Exception ignored) {
                            initialDir = null;
                        }
                    }

                    if (initialDir != null) {
                        dialog.setDirectory(initialDir.toAbsolutePath().toString());
                    }
                    if (defaultFile != null && !defaultFile.isBlank()) {
                        dialog.setFile(defaultFile);
                    }
                    // In save mode every name is listed; in open mode only files passing the
                    // .wwaypoint extension check are.
                    dialog.setFilenameFilter((folder, name) -> {
                        if (mode == FileDialog.SAVE) return true;
                        return ExportFileUtil.hasExtension(name, ".wwaypoint");
                    });

                    try {
                        dialog.setLocationRelativeTo(owner);
                    } catch (Exception ignored) {
                        // Ignore optional positioning.
                    }

                    // The dialog is modal, so this call returns only once the user has picked or
                    // dismissed it.
                    dialog.setVisible(true);

                    String file = dialog.getFile();
                    String dir = dialog.getDirectory();
                    // FileDialog reports a dismissal as a null file or folder, which is recorded
                    // as a cancel rather than a failure.
                    if (file == null || dir == null) {
                        canceled.set(true);
                        return;
                    }

                    Path selected = Path.of(dir).resolve(file);
                    chosen.set(selected);
                    Path parent = selected.toAbsolutePath().getParent();
                    if (parent != null) lastNativeDialogDir = parent;
                } finally {
                    dialog.dispose();
                    try {
                        owner.dispose();
                    } catch (Exception ignored) {
                        // Ignore owner disposal issues.
                    }
                }
            });
        } catch (Throwable ignored) {
            return FileDialogPick.failed();
        }

        // A pick wins, then a cancel; anything else, such as an exception inside the event-thread
        // block, is a failure.
        Path picked = chosen.get();
        if (picked != null) return FileDialogPick.picked(picked);
        if (canceled.get()) return FileDialogPick.canceled();
        return FileDialogPick.failed();
    }

    private static Path openSwingFileDialog(String title, int mode, String defaultFile) {
        try {
            if (GraphicsEnvironment.isHeadless()) return null;

            JFileChooser chooser = new JFileChooser();
            Path initialDir = lastNativeDialogDir;
            if (initialDir == null) {
                try {
                    initialDir = ModPaths.baseDir();
                } catch (Exception ignored) {
                    initialDir = null;
                }
            }
            if (initialDir != null) {
                chooser.setCurrentDirectory(initialDir.toFile());
            }
            chooser.setDialogTitle(title);
            chooser.setFileFilter(new FileNameExtensionFilter("rennoTec (*.wwaypoint)", "wwaypoint"));
            // Only save mode pre-selects a default name; the name has no folder part, so it is
            // resolved against the chooser's working folder rather than the initial one.
            if (mode == FileDialog.SAVE && defaultFile != null && !defaultFile.isBlank()) {
                chooser.setSelectedFile(Path.of(defaultFile).toFile());
            }

            int result = (mode == FileDialog.SAVE) ? chooser.showSaveDialog(null) : chooser.showOpenDialog(null);
            // Cancel, error and close all come back as non-approve results and are returned as
            // null.
            if (result != JFileChooser.APPROVE_OPTION) {
                return null;
            }
            Path picked = chooser.getSelectedFile() != null ? chooser.getSelectedFile().toPath() : null;
            if (picked == null) return null;

            Path parent = picked.toAbsolutePath().getParent();
            if (parent != null) lastNativeDialogDir = parent;

            return picked;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private void openImportFlow(String json) {
        if (this.minecraft == null) return;

        // Blank or missing text stops here before any parsing.
        if (json == null || json.isBlank()) {
            setStatus("Nothing to import.");
            return;
        }

        // A null root means the text was not a usable import document.
        JsonObject root = ImportExportDataService.parseImportRoot(json);
        if (root == null) {
            setStatus("Import failed (bad file).");
            return;
        }

        List<JsonObject> worlds = ImportExportDataService.listImportWorlds(root);
        if (worlds.isEmpty()) {
            setStatus("Import contains no worlds.");
            return;
        }

        // Data for several worlds is imported only when the All worlds/servers target is selected,
        // and then only after a confirmation popup.
        if (worlds.size() > 1) {
            if (exportTarget != null && exportTarget.isAllWorlds()) {
                String msg = "This imports several worlds/servers. Continue?";
                ScreenPopupHost.open(this, ImportDecisionScreen.confirm(
                    this,
                    msg,
                    () -> {
                        // Each world is written back under its stored identity; the popup is
                        // closed afterwards, returning to this screen.
                        boolean ok = ImportExportDataService.applyImportMultipleWorldsAsStored(root);
                        setStatus(ok ? "Import complete." : "Import failed.");
                        if (this.minecraft != null) ScreenPopupHost.closeTo(this);
                    },
                    () -> ScreenPopupHost.closeTo(this)
                ));
                return;
            }

            setStatus("File has multiple worlds; select All worlds/servers to import.");
            return;
        }

        JsonObject world = worlds.get(0);

        // A single world with the All target is applied as stored without asking, since it does
        // not merge into the current world.
        if (exportTarget != null && exportTarget.isAllWorlds()) {
            boolean ok = ImportExportDataService.applyImportMultipleWorldsAsStored(root);
            setStatus(ok ? "Import complete." : "Import failed.");
            ScreenPopupHost.closeTo(this);
            return;
        }

        // The current-world choice asks whether to merge into the current world or replace its
        // data.
        String targetLabel = (exportTarget != null && exportTarget.label() != null && !exportTarget.label().isBlank())
                ? exportTarget.label()
                : "current world/server";

        ScreenPopupHost.open(this, ImportDecisionScreen.choose(
            this,
            "Would you like to add to " + targetLabel + " or override it?",
            "Add to " + targetLabel,
            "Override " + targetLabel,
            () -> onImportSingleWorldAdd(world),
            () -> onImportSingleWorldOverride(world),
            "Cancel",
            () -> ScreenPopupHost.closeTo(this)
        ));
    }


    /**
     * Replaces the current world's waypoints with the imported world's; a negative count from the
     * data service means failure.
     */
    private void onImportSingleWorldOverride(JsonObject world) {
        String currentWorldId = WaypointsClient.getCurrentWorldId();
        // Without a current world id there is nothing to write into, so the popup closes with a
        // hint instead.
        if (currentWorldId == null || currentWorldId.isBlank()) {
            setStatus("Join a world first.");
            if (this.minecraft != null) ScreenPopupHost.closeTo(this);
            return;
        }

        int imported = ImportExportDataService.applyImportSingleWorldOverrideCurrent(world);
        setStatus(imported >= 0 ? ("Import complete (" + formatWaypointCount(imported) + ").") : "Import failed.");
        if (this.minecraft != null) ScreenPopupHost.closeTo(this);
    }

    private void onImportSingleWorldAdd(JsonObject world) {
        String currentWorldId = WaypointsClient.getCurrentWorldId();
        if (currentWorldId == null || currentWorldId.isBlank()) {
            setStatus("Join a world first.");
            if (this.minecraft != null) ScreenPopupHost.closeTo(this);
            return;
        }

        String targetLabel = (exportTarget != null && exportTarget.label() != null && !exportTarget.label().isBlank())
                ? exportTarget.label()
                : "current world/server";

        // A missing or non-object "dimensions" entry is treated as empty, which yields no
        // overlaps.
        JsonObject dims = world.has("dimensions") && world.get("dimensions").isJsonObject()
                ? world.getAsJsonObject("dimensions")
                : new JsonObject();
        boolean hasOverlaps = ImportExportDataService.hasAnyOverlapsWithCurrentWorld(dims, currentWorldId);
        // Without overlaps the merge policy does not matter, so KEEP_CURRENT is applied straight
        // away without another popup.
        if (!hasOverlaps) {
            int imported = ImportExportDataService.applyImportSingleWorldAddToCurrent(world, MergeConflictPolicy.KEEP_CURRENT);
            setStatus(imported >= 0 ? ("Import complete (" + formatWaypointCount(imported) + ").") : "Import failed.");
            if (this.minecraft != null) ScreenPopupHost.closeTo(this);
            return;
        }

        // With overlaps the user chooses whether existing waypoints win (KEEP_CURRENT) or imported
        // ones replace them (OVERRIDE_CONFLICTS); both report the returned count, negative meaning
        // failure.
        ScreenPopupHost.open(this, ImportDecisionScreen.choose(
            this,
            "Some waypoints will overlap in " + targetLabel + ". What would you like to do?",
            "Keep Existing",
            "Override Existing",
            () -> {
                int keptCount = ImportExportDataService.applyImportSingleWorldAddToCurrent(world, MergeConflictPolicy.KEEP_CURRENT);
                setStatus(keptCount >= 0 ? ("Import complete (" + formatWaypointCount(keptCount) + ").") : "Import failed.");
                if (this.minecraft != null) ScreenPopupHost.closeTo(this);
            },
            () -> {
                int overriddenCount = ImportExportDataService.applyImportSingleWorldAddToCurrent(world, MergeConflictPolicy.OVERRIDE_CONFLICTS);
                setStatus(overriddenCount >= 0 ? ("Import complete (" + formatWaypointCount(overriddenCount) + ").") : "Import failed.");
                if (this.minecraft != null) ScreenPopupHost.closeTo(this);
            },
            "Cancel",
            () -> {
                if (this.minecraft != null) ScreenPopupHost.closeTo(this);
            }
        ));
    }
}
