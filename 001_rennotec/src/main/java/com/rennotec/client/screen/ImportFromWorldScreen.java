/*
 * Lists waypoint saves grouped by world kind in a scrollable panel, lets the user pick one entry,
 * and imports its dimensions into the world currently joined, either adding to it (with a conflict
 * choice when waypoints overlap) or overriding it. In management mode an extra button row renames
 * or archives the selected save and, while a LAN session is current, binds the LAN world to a
 * server save or starts a new one. init lays everything out in a virtual coordinate space equal to
 * the window size divided by screenScale. Every mouse handler divides incoming coordinates by that
 * same factor, and render pushes a matching scale, so hit tests and drawing read the same layout
 * fields. rebuildRows writes the active world's waypoints to disk before reading the catalog and
 * restores the selection by directory key. Status messages overlay the bottom of the list for four
 * seconds.
 */
package com.rennotec.client.screen;

import com.google.gson.JsonObject;
import com.rennotec.WaypointsClient;
import com.rennotec.client.LanWorldSession;
import com.rennotec.client.ModConfig;
import com.rennotec.client.ModPaths;
import com.rennotec.client.UiScale;
import com.rennotec.client.WaypointSaveCatalog;
import com.rennotec.client.WaypointSaveManagement;
import com.rennotec.client.WaypointStorage;
import com.rennotec.client.compat.CompatScreen;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.SdlInputCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Row heights are fixed: headers are 16 pixels and entries 30, below a 6 pixel top pad.
 * rowsHeight, mouseClicked and render each repeat this rule, so a change to it must be made in all
 * three.
 */
public final class ImportFromWorldScreen extends CompatScreen {
    /**
     * Screen that Back and key code 41 return to through ScreenPopupHost.closeTo.
     */
    private final Screen parent;
    /**
     * True only when built by manageSaves. It changes the title, adds the management button row
     * and shortens the list by one row plus a gap.
     */
    private final boolean manage;

    /**
     * The key is the save directory as a string. Records are rebuilt on every refresh, so
     * selection and highlighting compare keys rather than object identity.
     */
    private record WorldEntry(String key, WaypointSaveCatalog.Save save, String title, String subtitle, int waypointCount) {
    }

    /**
     * A header row carries only headerText, with entry null. An entry row carries only entry, with
     * header false and headerText null.
     */
    private record Row(boolean header, String headerText, WorldEntry entry) {
    }

    /**
     * Taken once per screen instance and passed to LanWorldSession.current and select, so both
     * calls refer to the same session token.
     */
    private final LanWorldSession.Token lanSession = LanWorldSession.token();
    /**
     * Ratio of real GUI-scaled coordinates to this screen's layout coordinates. It stays 1 until
     * init computes it.
     */
    private float screenScale = 1f;

    private int panelX, panelY, panelW, panelH;
    private int listX, listY, listW, listH;
    /**
     * Pixel scroll offset, kept between 0 and maxScrollPx by recomputeScrollBounds, the wheel
     * handler and the scrollbar drag.
     */
    private int scrollPx;
    private int maxScrollPx;
    /**
     * Set by a left click on the scrollbar track and cleared on left release. While it is set,
     * drags move the scroll position instead of reaching widgets.
     */
    private boolean draggingScrollbar;
    /**
     * Distance from the thumb's top to the cursor, so a drag keeps the thumb under the same spot
     * where it was grabbed.
     */
    private double scrollbarGrabOffset;

    private List<Row> rows = List.of();
    private WorldEntry selected;

    private String status;
    /**
     * Wall-clock time in milliseconds after which render stops drawing the status text.
     */
    private long statusUntilMs;

    public ImportFromWorldScreen(Screen parent) {
        this(parent, false);
    }

    /**
     * The public constructor and manageSaves both funnel here. Only the manage flag and the title
     * differ between them.
     */
    private ImportFromWorldScreen(Screen parent, boolean manage) {
        super(Component.literal(manage ? "Manage Saves" : "Import From Another World"));
        this.parent = parent;
        this.manage = manage;
    }

    public static ImportFromWorldScreen manageSaves(Screen parent) {
        return new ImportFromWorldScreen(parent, true);
    }

    @Override
    protected void init() {
        // init runs again on every resize, so old widgets are removed and any open dropdown closed
        // before the layout is rebuilt.
        clearWidgets();
        UiDropdown.closeAnyMenu();
        Minecraft mc = Minecraft.getInstance();
        screenScale = UiScale.menuScaleFactor(mc, WaypointsClient.getConfig());
        int actualW = mc.getWindow().getGuiScaledWidth();
        int actualH = mc.getWindow().getGuiScaledHeight();
        // The scale is adjusted using the window's GUI scale, the actual size and a 452 by 300
        // reference size. Width and height then become the actual size divided by the scale. For
        // example, 854 by 480 at scale 1.25 gives a 683 by 384 layout.
        screenScale = ModalScaleFit.fit(screenScale, mc.getWindow().getGuiScale(), actualW, actualH, 452, 300);
        this.width = Math.max(1, Math.round(actualW / screenScale));
        this.height = Math.max(1, Math.round(actualH / screenScale));

        int outerMargin = 12;
        // The panel keeps a 12 pixel margin and is capped at 660 by 440, with floors of 320 by 240
        // that win even on a smaller layout. For example, width 683 gives min(659, 660) = 659.
        panelW = Math.min(width - outerMargin * 2, 660);
        panelH = Math.min(height - outerMargin * 2, 440);
        panelW = Math.max(320, panelW);
        panelH = Math.max(240, panelH);
        panelX = (width - panelW) / 2;
        panelY = (height - panelH) / 2;

        int pad = 14;
        int headerH = 24;
        int rowH = 20;
        int btnW = 110;
        int btnGap = 8;

        int innerX = panelX + pad;
        int innerW = panelW - pad * 2;

        // The bottom button row sits one pad above the panel's bottom edge. The list fills the
        // space between the 24 pixel header and that row, with listH floored at 1 so the scroll
        // maths never sees a zero or negative height.
        int bottomY = panelY + panelH - pad - rowH;
        listX = innerX;
        listY = panelY + headerH + pad;
        listW = innerW;
        listH = Math.max(1, bottomY - btnGap - listY - (manage ? rowH + btnGap : 0));

        UiButton back = new UiButton(innerX, bottomY, btnW, rowH, Component.literal("Back"), this::closeToParent);
        addRenderableWidget(back);
        UiButton refresh = new UiButton(innerX + btnW + btnGap, bottomY, btnW, rowH,
                Component.literal("Refresh"), () -> {
                    scrollPx = 0;
                    rebuildRows();
                });
        addRenderableWidget(refresh);

        // The Import button takes whatever width remains after Back and Refresh, right-aligned,
        // with at least 140 pixels. For example, innerW 631 gives 631 − 236 = 395.
        int importW = Math.max(140, innerW - (btnW * 2 + btnGap * 2));
        int importX = panelX + panelW - pad - importW;
        UiButton importBtn = new UiButton(importX, bottomY, importW, rowH, Component.literal("Import"),
                this::openImportChoice, true, UiButton.Style.PRIMARY);
        addRenderableWidget(importBtn);
        if (manage) {
            initManagementButtons(innerX, innerW, bottomY - rowH - btnGap, rowH, btnGap);
        }

        rebuildRows();
    }

    private void rebuildRows() {
        ArrayList<Row> result = new ArrayList<>();
        try {
            // Waypoints are saved and pending writes flushed only when a world with an active
            // storage location is loaded, so the catalog read below sees that world's current
            // data.
            if (Minecraft.getInstance().level != null
                    && WaypointStorage.getActiveLocation() != null) {
                WaypointsClient.saveWaypoints();
                WaypointStorage.flushPendingSaves();
            }
            List<WaypointSaveCatalog.Save> saves = WaypointSaveCatalog.list();
            // Groups follow the declaration order of WorldKind. A kind with no saves gets no
            // header row.
            for (ModPaths.WorldKind kind : ModPaths.WorldKind.values()) {
                List<WaypointSaveCatalog.Save> group = saves.stream()
                        .filter(candidate -> candidate.kind() == kind)
                        .toList();
                if (group.isEmpty()) {
                    continue;
                }
                result.add(new Row(true, kind.folderName(), null));
                for (WaypointSaveCatalog.Save save : group) {
                    result.add(new Row(false, null,
                            new WorldEntry(save.directory().toString(), save, save.title(), save.subtitle(),
                                    save.waypointCount())));
                }
            }
        } catch (IOException e) {
            // On a read failure the status explains it and the details go to the log. The rows
            // gathered before the failure are still shown.
            setStatus("Could not read saved waypoints. Check the game log.");
            org.slf4j.LoggerFactory.getLogger("rennotec").warn("Could not list saved waypoint worlds", e);
        }
        rows = result;
        // The selection is matched again by directory key. It becomes null when the save no longer
        // exists, for example after a delete.
        if (selected != null) {
            selected = rows.stream().filter(row -> !row.header && row.entry.key.equals(selected.key))
                    .map(Row::entry).findFirst().orElse(null);
        }
        recomputeScrollBounds();
    }

    private void recomputeScrollBounds() {
        // Example: two headers and ten entries give 32 + 300 + 6 = 338 pixels. With listH 300,
        // maxScrollPx is 38, and any larger scrollPx is pulled back to it.
        maxScrollPx = Math.max(0, rowsHeight() - listH);
        scrollPx = UiListViewport.clampPixelScroll(scrollPx, maxScrollPx);
    }

    private int rowsHeight() {
        // The extra 6 pixels is the top pad that render and mouseClicked add through listY + 6. An
        // empty list adds nothing, so it never scrolls.
        return rows.stream().mapToInt(row -> row.header ? 16 : 30).sum() + (rows.isEmpty() ? 0 : 6);
    }

    /**
     * There are four equal buttons when a LAN session is current, otherwise two. For example,
     * width 631 with gap 8 and four buttons gives (631 − 24) / 4 = 151 pixels each.
     */
    private void initManagementButtons(int x, int width, int y, int height, int gap) {
        boolean lan = LanWorldSession.current(lanSession, Minecraft.getInstance());
        int count = lan ? 4 : 2;
        int buttonWidth = (width - gap * (count - 1)) / count;
        addRenderableWidget(new UiButton(x, y, buttonWidth, height,
                Component.literal("Rename label"), this::renameSave));
        addRenderableWidget(new UiButton(x + buttonWidth + gap, y, buttonWidth, height,
                Component.literal("Delete save"), this::deleteSave));
        if (lan) {
            addRenderableWidget(new UiButton(x + (buttonWidth + gap) * 2, y, buttonWidth, height,
                    Component.literal("Use for LAN"), () -> selectLanSave(false)));
            addRenderableWidget(new UiButton(x + (buttonWidth + gap) * 3, y, buttonWidth, height,
                    Component.literal("New LAN save"), () -> selectLanSave(true)));
        }
    }

    private void renameSave() {
        if (selected == null) {
            setStatus("Select a save first.");
            return;
        }
        // The save is captured before the popup opens, so the rename applies to this save even if
        // the row list is rebuilt meanwhile.
        WaypointSaveCatalog.Save save = selected.save;
        ScreenPopupHost.open(this, new SimpleNameInputScreen(this, "Rename save label",
                save.title(), label -> {
                    try {
                        WaypointSaveManagement.rename(save, label);
                        rebuildRows();
                        setStatus("Save label updated.");
                    } catch (IOException exception) {
                        setStatus(exception.getMessage());
                    }
                    // The popup closes back to this screen whether the rename succeeded or threw.
                    // The outcome stays visible through the status line.
                    ScreenPopupHost.closeTo(this);
                }));
    }

    private void deleteSave() {
        if (selected == null) {
            setStatus("Select a save first.");
            return;
        }
        WaypointSaveCatalog.Save save = selected.save;
        ScreenPopupHost.open(this, new StyledConfirmPopupScreen(this,
                Component.literal("Delete waypoint save?"),
                Component.literal("Remove \"" + save.title() + "\" from saved waypoints? "
                        + "A recovery copy is kept in Deleted Saves. The Minecraft world is unaffected."),
                confirmed -> {
                    // A cancelled dialog only closes the popup. The save and the list are left
                    // untouched.
                    if (confirmed) {
                        com.rennotec.client.WaypointStorage.WorldLocation active =
                                com.rennotec.client.WaypointStorage.getActiveLocation();
                        try {
                            // Pending writes are flushed first, so they reach disk before archive
                            // is called. The active world's directory, or null when no world is
                            // active, is passed along with the save.
                            com.rennotec.client.WaypointStorage.flushPendingSaves();
                            com.rennotec.client.WaypointSaveManagement.archive(save, active == null ? null
                                    : com.rennotec.client.ModPaths.worldDir(
                                            active.kind(), active.safeName()));
                            rebuildRows();
                            setStatus("Waypoint save deleted; recovery copy retained.");
                        } catch (IOException exception) {
                            setStatus(exception.getMessage());
                        }
                    }
                    ScreenPopupHost.closeTo(this);
                }, Component.literal("Delete save"), Component.literal("Cancel")));
    }

    private void selectLanSave(boolean create) {
        // Creating a new LAN save needs no selection. Binding to an existing save requires one.
        if (!create && selected == null) {
            setStatus("Select a server save first.");
            return;
        }
        WaypointSaveCatalog.Save save = selected == null ? null : selected.save;
        // Binding is only offered for a SERVER save whose directory equals the canonical worldDir
        // for its own worldId, compared after making both absolute and normalized. Any other save
        // is pointed to Import instead.
        if (!create && (save.kind() != ModPaths.WorldKind.SERVER
                || !save.directory().equals(com.rennotec.client.ModPaths.worldDir(
                        ModPaths.WorldKind.SERVER, save.worldId()).toAbsolutePath().normalize()))) {
            setStatus("Use Import to copy waypoints from this save.");
            return;
        }
        String message = create
                ? "Start a separate waypoint save for this LAN world? The previous save remains available."
                : "Use \"" + save.title() + "\" whenever this LAN world is recognized? "
                        + "The current save remains available.";
        ScreenPopupHost.open(this, new StyledConfirmPopupScreen(this,
                Component.literal("LAN waypoint save"), Component.literal(message), confirmed -> {
                    if (!confirmed) {
                        ScreenPopupHost.closeTo(this);
                        return;
                    }
                    try {
                        // A null worldId asks for a fresh save. On success this screen is replaced
                        // by a new SettingsScreen on the import page's first sub-tab, rather than
                        // closing the popup. On an IOException only the popup closes and the error
                        // is shown.
                        LanWorldSession.select(lanSession, create ? null : save.worldId());
                        SettingsScreen settings = new SettingsScreen(null);
                        settings.page = SettingsScreen.Page.IMPORT;
                        settings.importSubTab = 0;
                        Minecraft.getInstance().setScreenAndShow(settings);
                    } catch (IOException exception) {
                        setStatus(exception.getMessage());
                        ScreenPopupHost.closeTo(this);
                    }
                }));
    }

    private void openImportChoice() {
        // Checks run in order: screen attached, a save selected, a non-blank current world id, and
        // a loaded level with an active storage location. Each failure sets a status and stops.
        if (minecraft == null) {
            return;
        }
        if (selected == null) {
            setStatus("Select a world/server first.");
            return;
        }
        String currentWorldId = WaypointsClient.getCurrentWorldId();
        if (currentWorldId == null || currentWorldId.isBlank()) {
            setStatus("Join a world/server first.");
            return;
        }
        if (Minecraft.getInstance().level == null
                || WaypointStorage.getActiveLocation() == null) {
            setStatus("Join a world/server first.");
            return;
        }

        JsonObject world;
        try {
            // The selected save is exported as JSON. Import continues only when it holds a
            // non-empty "dimensions" object. Read errors are logged and reported, and a null
            // result counts as no data.
            world = WaypointSaveCatalog.export(selected.save);
        } catch (IOException exception) {
            setStatus("Could not read this save. Check the game log.");
            org.slf4j.LoggerFactory.getLogger("rennotec").warn(
                    "Could not import saved waypoint world", exception);
            return;
        }
        if (world == null || !world.has("dimensions") || !world.get("dimensions").isJsonObject()) {
            setStatus("No waypoint data found.");
            return;
        }
        JsonObject dims = world.getAsJsonObject("dimensions");
        if (dims.size() <= 0) {
            setStatus("No waypoint data found.");
            return;
        }
        String targetLabel = ImportExportDataService.currentWorldOrServerLabel(minecraft);

        // Both choices receive the same exported JSON. The add path may open a second decision
        // popup, while the override path applies immediately.
        ScreenPopupHost.open(this, ImportDecisionScreen.choose(this,
                "Would you like to add to " + targetLabel + " or override it?",
                        "Add to " + targetLabel, "Override " + targetLabel,
                        () -> onImportAdd(world), () -> onImportOverride(world),
                        "Cancel", () -> ScreenPopupHost.closeTo(this)));
    }

    private void onImportOverride(JsonObject world) {
        // A negative count signals failure. Otherwise the count of imported waypoints is formatted
        // into the status message.
        int imported = ImportExportDataService.applyImportSingleWorldOverrideCurrent(world);
        if (imported < 0) {
            setStatus("Import failed.");
        } else {
            setStatus("Import complete (" + ImportExportScreen.formatWaypointCount(imported) + ").");
        }

        if (minecraft != null) {
            ScreenPopupHost.closeTo(this);
        }
    }

    private void onImportAdd(JsonObject world) {
        if (minecraft == null) {
            return;
        }

        // The world id is checked again because the player may have left the world while the popup
        // was open. In that case the popup closes with a status message.
        String currentWorldId = WaypointsClient.getCurrentWorldId();
        if (currentWorldId == null || currentWorldId.isBlank()) {
            setStatus("Join a world/server first.");
            ScreenPopupHost.closeTo(this);
            return;
        }

        // A missing or non-object "dimensions" field falls back to an empty object for the overlap
        // check. The full world JSON is still what gets applied.
        JsonObject dims = world.has("dimensions") && world.get("dimensions").isJsonObject()
                ? world.getAsJsonObject("dimensions")
                : new JsonObject();
        boolean hasOverlaps = ImportExportDataService.hasAnyOverlapsWithCurrentWorld(dims, currentWorldId);

        // Without overlaps the add runs at once with KEEP_CURRENT and no further question is
        // asked.
        if (!hasOverlaps) {
            int imported = ImportExportDataService.applyImportSingleWorldAddToCurrent(world, MergeConflictPolicy.KEEP_CURRENT);
            setStatus(imported >= 0 ? ("Import complete (" + ImportExportScreen.formatWaypointCount(imported) + ").") : "Import failed.");
            ScreenPopupHost.closeTo(this);
            return;
        }

        String targetLabel = ImportExportDataService.currentWorldOrServerLabel(minecraft);

        // With overlaps the user chooses KEEP_CURRENT or OVERRIDE_CONFLICTS. Every branch, Cancel
        // included, closes back to this screen when it is still attached.
        ScreenPopupHost.open(this, ImportDecisionScreen.choose(this,
                "Some waypoints will overlap in " + targetLabel + ". What would you like to do?",
                "Keep Existing", "Override Existing",
                () -> {
                    int imported = ImportExportDataService.applyImportSingleWorldAddToCurrent(world, MergeConflictPolicy.KEEP_CURRENT);
                    setStatus(imported >= 0 ? ("Import complete (" + ImportExportScreen.formatWaypointCount(imported) + ").") : "Import failed.");
                    if (minecraft != null) {
                        ScreenPopupHost.closeTo(this);
                    }
                },
                () -> {
                    int imported = ImportExportDataService.applyImportSingleWorldAddToCurrent(world, MergeConflictPolicy.OVERRIDE_CONFLICTS);
                    setStatus(imported >= 0 ? ("Import complete (" + ImportExportScreen.formatWaypointCount(imported) + ").") : "Import failed.");
                    if (minecraft != null) {
                        ScreenPopupHost.closeTo(this);
                    }
                },
                "Cancel",
                () -> {
                    if (minecraft != null) {
                        ScreenPopupHost.closeTo(this);
                    }
                }));
    }

    private void setStatus(String msg) {
        status = msg;
        // Each message replaces the previous one and restarts a 4000 millisecond display window.
        statusUntilMs = System.currentTimeMillis() + 4000L;
    }

    private void closeToParent() {
        if (minecraft != null) {
            ScreenPopupHost.closeTo(parent);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event != null) {
            event = new MouseButtonEvent(event.x() / screenScale, event.y() / screenScale, event.buttonInfo());
        }
        if (event != null && SdlInputCompat.legacyMouseButton(event) == 0) {
            double mx = event.x();
            double my = event.y();
            // The scrollbar takes priority because its track lies just outside the list. Otherwise
            // a hit walks the rows, summing heights from listY + 6 − scrollPx.
            if (handleScrollbarClick(mx, my)) {
                return true;
            }
            if (mx >= listX && mx <= listX + listW && my >= listY && my <= listY + listH) {
                int y = listY + 6 - scrollPx;
                for (Row row : rows) {
                    if (row == null) {
                        continue;
                    }
                    int h = row.header ? 16 : 30;
                    // Header rows are never selectable. For example, with scrollPx 0 and one
                    // header, a click at listY + 32 lands in the first entry, which spans listY +
                    // 22 to listY + 52.
                    if (!row.header && row.entry != null && my >= y && my <= y + h) {
                        selected = row.entry;
                        return true;
                    }
                    y += h;
                }
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (event == null) {
            return false;
        }
        // The drag deltas passed to super are divided by the same scale as the position.
        MouseButtonEvent scaled = new MouseButtonEvent(event.x() / screenScale, event.y() / screenScale, event.buttonInfo());
        if (SdlInputCompat.legacyMouseButton(scaled) == 0 && draggingScrollbar) {
            scrollbarDragTo(scaled.y());
            return true;
        }
        return super.mouseDragged(scaled, dragX / screenScale, dragY / screenScale);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event == null) {
            return false;
        }
        MouseButtonEvent scaled = new MouseButtonEvent(event.x() / screenScale, event.y() / screenScale, event.buttonInfo());
        // Releasing the button while dragging ends the drag and consumes the event, so widgets
        // underneath do not get a stray release.
        if (SdlInputCompat.legacyMouseButton(scaled) == 0 && draggingScrollbar) {
            draggingScrollbar = false;
            return true;
        }
        return super.mouseReleased(scaled);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        double mx = mouseX / screenScale;
        double my = mouseY / screenScale;
        // The wheel scrolls the list only while the cursor is over it, using 18 as the step value
        // clamped to maxScrollPx. Outside the list, scaled coordinates go to super.
        if (mx >= listX && mx <= listX + listW && my >= listY && my <= listY + listH) {
            scrollPx = UiListViewport.scrollPixelsByWheel(
                    scrollPx,
                    deltaY,
                    18,
                    maxScrollPx);
            return true;
        }
        return super.mouseScrolled(mx, my, deltaX, deltaY);
    }

    /**
     * The track is 3 pixels right of the list, and hits are tested with a width of 5. Pressing
     * inside the thumb keeps the grab offset. Pressing elsewhere centres the thumb on the cursor
     * and jumps there at once. Either way dragging starts.
     */
    private boolean handleScrollbarClick(double mouseX, double mouseY) {
        if (maxScrollPx <= 0) {
            return false;
        }
        int trackX = listX + listW + 3;
        if (!UiListViewport.scrollbarTrackContains(mouseX, mouseY, trackX, listY, listH, 5)) {
            return false;
        }
        UiListViewport.ScrollbarThumb thumb = UiListViewport.scrollbarThumb(listY, listH, listH, rowsHeight(), scrollPx, 18);
        if (thumb == null) {
            return false;
        }
        if (mouseY >= thumb.y() && mouseY <= thumb.y() + thumb.height()) {
            scrollbarGrabOffset = mouseY - thumb.y();
        } else {
            scrollbarGrabOffset = thumb.height() / 2.0;
            scrollbarDragTo(mouseY);
        }
        draggingScrollbar = true;
        return true;
    }

    private void scrollbarDragTo(double mouseY) {
        // The helper returns a fractional scroll value. It is rounded and then clamped again, so
        // the result stays within 0 to maxScrollPx.
        scrollPx = UiListViewport.clampPixelScroll((int) Math.round(UiListViewport.scrollForScrollbarClick(
                mouseY, scrollbarGrabOffset, listY, listH, listH, rowsHeight(), 18)), maxScrollPx);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Key code 41 closes back to the parent screen. All other keys go to the default handling.
        if (event != null && event.key() == 41) {
            closeToParent();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The mouse position is converted to layout coordinates for hover tests, while the pose
        // scale lets drawing use the layout fields directly.
        int mx = Math.round(mouseX / screenScale);
        int my = Math.round(mouseY / screenScale);
        GuiCompat.pose(guiGraphics).pushMatrix();
        GuiCompat.pose(guiGraphics).scale(screenScale, screenScale);
		ModConfig cfg = WaypointsClient.getConfig();
        int darkness = UiConfigValues.menuBackgroundDarknessPercent(cfg, 60);
		// The darkness percentage, 60 by default, becomes the backdrop's alpha byte. For example,
		// 60 gives round(0.6 × 255) = 153. The backdrop is skipped while a hosted popup is being
		// drawn, and the panel is drawn more opaque instead.
		int alpha = (int) Math.round((darkness / 100.0) * 255.0);
		if (!ScreenPopupHost.isRenderingHostedPopup()) {
			guiGraphics.fill(0, 0, width, height, alpha << 24);
		}

        guiGraphics.fill(panelX, panelY, panelX + panelW, panelY + panelH,
                ScreenPopupHost.isRenderingHostedPopup() ? 0xF0101010 : 0xB0101010);
        GuiCompat.renderOutline(guiGraphics, panelX, panelY, panelW, panelH, 0x30FFFFFF);

        guiGraphics.fill(panelX, panelY, panelX + panelW, panelY + 24,
                ScreenPopupHost.isRenderingHostedPopup() ? 0xF0202020 : 0x80202020);
        guiGraphics.drawCenteredString(font, this.title, panelX + panelW / 2, panelY + 8, 0xFFEAEAEA);

        guiGraphics.fill(listX, listY, listX + listW, listY + listH, 0x20101010);
        GuiCompat.renderOutline(guiGraphics, listX, listY, listW, listH, 0x30FFFFFF);

        // Clipping is inset by one pixel so rows scrolled partly out of view never cover the list
        // outline.
        guiGraphics.enableScissor(listX + 1, listY + 1, listX + listW - 1, listY + listH - 1);

        int y = listY + 6 - scrollPx;
        boolean anyEntries = rows.stream().anyMatch(item -> !item.header);
        for (Row row : rows) {
            if (row == null) {
                continue;
            }
            int h = row.header ? 16 : 30;
            // Rows that end above the list are skipped, but their heights are still added. The
            // loop stops at the first row starting below the list bottom.
            if (y + h < listY) {
                y += h;
                continue;
            }
            if (y > listY + listH) {
                break;
            }
            if (row.header) {
                String label = row.headerText != null ? row.headerText : "";
                guiGraphics.drawString(font, Component.literal(label), listX + 10, y + 3, 0xFF4C9AFF, false);
            } else if (row.entry != null) {
                anyEntries = true;
                WorldEntry e = row.entry;
                boolean hovered = mx >= listX && mx <= listX + listW && my >= y && my <= y + h;
                // The selection is compared by key, so it stays highlighted after a rebuild
                // replaces the record.
                boolean isSelected = selected != null && selected.key.equals(e.key);
                int bg = isSelected ? 0x22335368 : (hovered ? 0x1FFFFFFF : 0);
                if (bg != 0) {
                    guiGraphics.fill(listX + 1, y, listX + listW - 1, y + h, bg);
                }
                if (isSelected) {
                    guiGraphics.fill(listX + 1, y, listX + 3, y + h, 0xFF4C9AFF);
                }

                String title = e.title != null ? e.title : "";
                String sub = e.subtitle != null ? e.subtitle : "";
                String countText = e.waypointCount + " wp";
                int countW = font.width(countText);
                int rightX = listX + listW - 10 - countW;

                // The title and subtitle share the width left of the right-aligned count. They are
                // cut and given "..." only when that width exceeds the width of "..." itself.
                int titleMaxW = Math.max(0, rightX - (listX + 10) - 10);
                String drawTitle = title;
                if (font.width(drawTitle) > titleMaxW && titleMaxW > font.width("...") ) {
                    drawTitle = font.plainSubstrByWidth(drawTitle, titleMaxW - font.width("...")) + "...";
                }
                guiGraphics.drawString(font, Component.literal(drawTitle), listX + 10, y + 6, 0xFFEAEAEA, false);

                String drawSub = sub;
                if (font.width(drawSub) > titleMaxW && titleMaxW > font.width("...") ) {
                    drawSub = font.plainSubstrByWidth(drawSub, titleMaxW - font.width("...")) + "...";
                }
                guiGraphics.drawString(font, Component.literal(drawSub), listX + 10, y + 18, 0xFF8FA0B3, false);

                guiGraphics.drawString(font, Component.literal(countText), rightX, y + 12, 0xFFBFC7D0, false);
            }
            y += h;
        }

        if (!anyEntries) {
            guiGraphics.drawCenteredString(font, Component.literal("No worlds/servers with waypoints found."),
                    listX + listW / 2, listY + listH / 2 - 4, 0xFF8FA0B3);
        }

        guiGraphics.disableScissor();

        renderScrollbar(guiGraphics);

        // Widgets get the scaled mouse position, so their hover states match the scaled drawing.
        super.render(guiGraphics, mx, my, partialTick);

        // The status is drawn after the widgets, on a dark strip over the list's bottom 15 pixels,
        // and cut to listW − 12 pixels.
        if (status != null && System.currentTimeMillis() < statusUntilMs) {
            guiGraphics.fill(listX + 1, listY + listH - 15, listX + listW - 1, listY + listH - 1, 0xB0101010);
            String message = font.plainSubstrByWidth(status, listW - 12);
            guiGraphics.drawCenteredString(font, Component.literal(message), listX + listW / 2, listY + listH - 12, 0xFFBFC7D0);
        }
        GuiCompat.pose(guiGraphics).popMatrix();
    }

    /**
     * Uses the same track position and thumb geometry as handleScrollbarClick, so the drawn thumb
     * matches the area that responds to clicks.
     */
    private void renderScrollbar(GuiGraphics guiGraphics) {
        if (maxScrollPx <= 0) {
            return;
        }
        int trackX = listX + listW + 3;
        UiListViewport.ScrollbarThumb thumb = UiListViewport.scrollbarThumb(listY, listH, listH, rowsHeight(), scrollPx, 18);
        if (thumb == null) {
            return;
        }
        guiGraphics.fill(trackX, listY, trackX + 2, listY + listH, 0x3FFFFFFF);
        guiGraphics.fill(trackX, thumb.y(), trackX + 2, thumb.y() + thumb.height(), 0xB0FFFFFF);
    }
}
