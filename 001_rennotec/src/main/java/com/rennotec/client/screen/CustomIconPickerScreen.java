/*
 * Lets the player browse image files from the custom icons folder in a scaled, zoomable,
 * scrollable grid, and passes the chosen file name to a callback before returning to the parent
 * screen. init lays out the panel, search box, buttons and grid. rebuildList then loads the file
 * names, and applyFilter turns them into the flat cells list: favorited names first, then one
 * blank separator row, then the rest. Mouse handlers divide incoming coordinates by screenScale so
 * hit tests match the layout, and open popups get first claim on clicks and scrolls. Favorites
 * live in the config's pinnedCustomIcons list, and pinnedSet mirrors it on each filter pass.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.ModPaths;
import com.rennotec.client.PinnedItems;
import com.rennotec.client.UiScale;
import com.rennotec.client.compat.CompatScreen;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.SdlInputCompat;
import com.rennotec.client.label.CustomIconFiles;
import com.rennotec.client.label.CustomIcons;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Big icon picker that lists user-provided image files from the custom icons folder.
 *
 * - panel + title
 * - search box
 * - grid with scroll and zoom
 * - right-click opens a menu that toggles favorited (pinned) entries
 * - pinned entries are shown first with a separator
 * - image files dropped onto the screen are copied into the custom icons folder
 */
public final class CustomIconPickerScreen extends CompatScreen {
    private static final Logger LOGGER = LoggerFactory.getLogger("rennotec");
    /**
     * Upper bounds only; init shrinks the panel to fit smaller screens.
     */
    private static final int PANEL_W = 620;
    private static final int PANEL_H = 420;
    /**
     * Cell size at 100% zoom; recomputeGrid scales it into the cell field.
     */
    private static final int CELL = 32;
    private static final int PAD = 10;
    private static final int HEADER_H = 24;
    /**
     * Pixels trimmed from each side of a cell before drawing, so a 32-pixel cell draws its image
     * in a 28-pixel box.
     */
    private static final int TILE_INSET = 2;

    /**
     * One zoom menu row per entry, in this order; the menu row index is used directly as an index
     * here.
     */
    private static final float[] ZOOM_PRESETS = {0.50f, 0.75f, 1.0f, 1.5f, 2.0f, 3.0f};

    private static final float ZOOM_MIN = 0.50f;
    private static final float ZOOM_MAX = 3.0f;

    private final Screen parent;
    private final Consumer<String> onSelect;
    /**
     * Compared against each name to mark the tile that is already chosen.
     */
    private final String currentSelected;

    private EditBox searchBox;

    /**
     * Every file name currently available, in the order listed; applyFilter derives the three
     * lists below from it.
     */
    private final List<String> all = new ArrayList<>();
    private final List<String> pinnedFiltered = new ArrayList<>();
    private final List<String> otherFiltered = new ArrayList<>();
    /**
     * Flat grid of names in row-major order; null marks blank slots, the separator row and padding
     * at the end of a partly filled row.
     */
    private final List<String> cells = new ArrayList<>();

    /**
     * Trimmed copy of the configured favorites, refreshed by syncPinnedCache for quick lookups
     * during filtering and rendering.
     */
    private final HashSet<String> pinnedSet = new HashSet<>();

    /**
     * Index of the first visible grid row, kept in range by UiListViewport.clampScrollRow whenever
     * rows or the cell size change.
     */
    private int scrollRow;
    private int cell;
    private int pad;
    /**
     * Factor applied to the GUI-scaled window; width, height and all layout fields are in the
     * divided, logical coordinates.
     */
    private float screenScale = 1.0f;
    private float zoom = 1.0f;

    private boolean zoomMenuOpen;
    /**
     * Zoom button x, y, width and height in layout coordinates, used for hit tests and to anchor
     * the zoom menu; width stays 0 before init, so isOverZoomButton is false then.
     */
    private final int[] zoomButtonRect = new int[4];

    private boolean draggingScrollbar;
    /**
     * Distance from the thumb's top to the grab point, so dragging keeps the thumb under the same
     * spot of the pointer.
     */
    private double scrollbarGrabOffset;

    /**
     * Half-open cell range of the separator row, or -1 for both when there is no separator.
     */
    private int separatorStartCell = -1;
    private int separatorEndCell = -1;

    private boolean contextMenuOpen;
    private int contextX;
    private int contextY;
    /**
     * File name the favorite menu acts on; null whenever the menu is closed.
     */
    private String contextEntry;

    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int gridX;
    private int gridY;
    private int gridW;
    private int gridH;
    private int cols;
    private int visibleRows;

    /**
     * onSelect may be null, in which case choosing a tile only closes the screen.
     */
    public CustomIconPickerScreen(Screen parent, Consumer<String> onSelect, String currentSelected) {
        super(Component.literal("Choose Custom Icon"));
        this.parent = parent;
        this.onSelect = onSelect;
        this.currentSelected = currentSelected;
    }

    @Override
    protected void init() {
        // init runs again after every zoom change, so old widgets must be removed or they would
        // pile up.
        clearWidgets();

        Minecraft mc = Minecraft.getInstance();
        screenScale = UiScale.menuScaleFactor(mc, WaypointsClient.getConfig());
        int actualW = mc.getWindow().getGuiScaledWidth();
        int actualH = mc.getWindow().getGuiScaledHeight();
        // Logical size is the scaled window divided by screenScale, so a window 854 wide at scale
        // 0.8 gives 854 / 0.8 = 1067.5, rounded to 1068.
        width = Math.max(1, Math.round(actualW / screenScale));
        height = Math.max(1, Math.round(actualH / screenScale));

        pad = PAD;
        cell = CELL;

        int btnH = 20;
        int searchGap = 8;
        int headerGap = 4;

        // Panel width is width - 24, but at least 260 and at most 620: width 400 gives 376, and
        // width 200 still gives 260.
        panelW = Math.min(PANEL_W, Math.max(260, width - 24));
        panelH = Math.min(PANEL_H, Math.max(220, height - 24));
        panelX = (width - panelW) / 2;
        panelY = (height - panelH) / 2;

        int searchY = panelY + HEADER_H + headerGap;

        // Action buttons to the right of the search box.
        int openW = 90;
        int refreshW = 72;
        int zoomW = 58;
        int actionGap = 5;
        // 90 + 72 + 58 + 15 = 235. That is three gaps, while only two sit between the buttons,
        // which leaves a 5-pixel gap between the search box and the first button.
        int actionsW = openW + refreshW + zoomW + actionGap * 3;

        searchBox = SearchEditBoxFactory.create(
                font,
                panelX + pad,
                searchY,
                Math.max(60, panelW - pad * 2 - actionsW),
                btnH,
                Component.literal("Search")
        );
        searchBox.setHint(Component.literal("Search files..."));
        // Typing refilters and jumps back to the top, so new results are not hidden below the old
        // scroll position.
        searchBox.setResponder(v -> {
            applyFilter(v);
            scrollRow = 0;
        });
        addRenderableWidget(searchBox);

        {
            // Right-aligns the three buttons so the zoom button ends at the panel's inner right
            // edge.
            int actionsX = panelX + panelW - pad - openW - refreshW - zoomW - actionGap * 2;

            UiButton openFolder = new UiButton(actionsX, searchY, openW, btnH, Component.literal("Open folder"),
                    ModPaths::openCustomIconsInExplorer);
            addRenderableWidget(openFolder);

            UiButton refresh = new UiButton(actionsX + openW + actionGap, searchY, refreshW, btnH,
                    Component.literal("Refresh"),
                    () -> {
                        // Drops cached textures before rereading the folder, so changed files load
                        // again; the current query is then reapplied.
                        CustomIcons.invalidateAll();
                        rebuildList();
                        applyFilter(searchBox != null ? searchBox.getValue() : "");
                    });
            addRenderableWidget(refresh);

            // The label is fixed when the button is created; because each zoom change reruns init,
            // the new percentage appears on the rebuilt button.
            UiButton zoomButton = new UiButton(actionsX + openW + refreshW + actionGap * 2, searchY, zoomW, btnH,
                    Component.literal(zoomLabel()),
                    () -> zoomMenuOpen = !zoomMenuOpen);
            // Copied out so mouse handlers and renderZoomMenu can test and anchor against the
            // button without keeping a reference to it.
            zoomButtonRect[0] = zoomButton.getX();
            zoomButtonRect[1] = zoomButton.getY();
            zoomButtonRect[2] = zoomButton.getWidth();
            zoomButtonRect[3] = zoomButton.getHeight();
            addRenderableWidget(zoomButton);
        }

        gridX = panelX + pad;
        gridY = searchY + btnH + searchGap;
        gridW = panelW - pad * 2;
        // The grid stops above the Back button row and its gap.
        int gridBottom = panelY + panelH - pad - btnH - searchGap;
        gridH = Math.max(0, gridBottom - gridY);
        // Must run before applyFilter, which divides by cols to lay out cells.
        recomputeGrid();

        int backW = 60;
        UiButton done = new UiButton(panelX + panelW - pad - backW, panelY + panelH - pad - btnH, backW, btnH,
                Component.literal("Back"),
                this::closeScreen);
        addRenderableWidget(done);

        // Runs after the grid is measured, so the cells are laid out with the current column
        // count.
        rebuildList();
        applyFilter(searchBox.getValue());
    }

    private void rebuildList() {
        all.clear();
        all.addAll(CustomIcons.listAvailable());
    }

    /**
     * Null and blank entries are skipped and names trimmed; with no config or no list, the set
     * stays empty and nothing counts as favorited.
     */
    private void syncPinnedCache() {
        pinnedSet.clear();
        ModConfig cfg = WaypointsClient.getConfig();
        if (cfg == null || cfg.pinnedCustomIcons == null) return;
        for (String name : cfg.pinnedCustomIcons) {
            if (name == null) continue;
            String trimmed = name.trim();
            if (!trimmed.isEmpty()) pinnedSet.add(trimmed);
        }
    }

    private void recomputeGrid() {
        // Cell size is 32 times zoom, rounded, with a minimum of 8. With the 600-pixel grid width,
        // zoom 1.5 gives 48-pixel cells and 12 columns, and zoom 0.5 gives 16-pixel cells and 37
        // columns.
        cell = Math.max(8, Math.round(CELL * zoom));
        cols = Math.max(1, gridW / cell);
        visibleRows = Math.max(1, gridH / cell);
        // Row count changes with the column count, so the scroll row is clamped again.
        scrollRow = UiListViewport.clampScrollRow(scrollRow, rowsTotal(), visibleRows);
    }

    /**
     * Wheel steps can push zoom past the preset range, so it is clamped to 0.5–3.0 here.
     */
    private void setZoom(float v) {
        zoom = Mth.clamp(v, ZOOM_MIN, ZOOM_MAX);
        recomputeGrid();
    }

    private String zoomLabel() {
        // 0.75 becomes "75%".
        return Math.round(zoom * 100.0f) + "%";
    }

    private void applyFilter(String query) {
        syncPinnedCache();

        // Matching is a case-insensitive substring test on the trimmed query; an empty query
        // matches everything.
        String q = query != null ? query.trim().toLowerCase(Locale.ROOT) : "";
        pinnedFiltered.clear();
        otherFiltered.clear();
        cells.clear();

        separatorStartCell = -1;
        separatorEndCell = -1;

        ModConfig cfg = WaypointsClient.getConfig();

        // Favorites keep their config order and appear only if the file still exists in all and
        // matches the query.
        if (cfg != null && cfg.pinnedCustomIcons != null) {
            for (String raw : cfg.pinnedCustomIcons) {
                if (raw == null) continue;
                String name = raw.trim();
                if (name.isEmpty()) continue;
                if (all.contains(name) && (q.isEmpty() || name.toLowerCase(Locale.ROOT).contains(q))) {
                    pinnedFiltered.add(name);
                }
            }
        }

        // Favorited names are skipped here even when the query hides them above, so each name
        // lands in at most one group.
        for (String name : all) {
            if (pinnedSet.contains(name)) continue;
            if (!q.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(q)) continue;
            otherFiltered.add(name);
        }

        // Ceiling division: with 12 columns, 5 favorites take 1 row and 30 others take 3 rows, so
        // with the separator there are 5 rows and 60 cells.
        int pinnedRows = pinnedFiltered.isEmpty() ? 0 : ((pinnedFiltered.size() + cols - 1) / cols);
        // The separator row appears only when both groups have entries.
        boolean hasSeparatorRow = pinnedRows > 0 && !otherFiltered.isEmpty();

        int totalRows = pinnedRows + (hasSeparatorRow ? 1 : 0) + ((otherFiltered.size() + cols - 1) / cols);
        int totalCells = Math.max(0, totalRows * cols);
        // Pre-filling with nulls leaves blank slots after a partial favorites row, so the other
        // names start on a fresh row.
        for (int i = 0; i < totalCells; i++) cells.add(null);

        int write = 0;
        for (String name : pinnedFiltered) {
            if (write >= cells.size()) break;
            cells.set(write++, name);
        }

        // With one favorites row and 12 columns, the separator spans cells 12 to 23 and other
        // names start at cell 24.
        if (hasSeparatorRow) {
            separatorStartCell = pinnedRows * cols;
            separatorEndCell = separatorStartCell + cols;
            write = separatorEndCell;
        }

        for (String name : otherFiltered) {
            if (write >= cells.size()) break;
            cells.set(write++, name);
        }

        // A shorter list may leave scrollRow past the end, so it is clamped again.
        scrollRow = UiListViewport.clampScrollRow(scrollRow, rowsTotal(), visibleRows);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Converts to layout coordinates so hit tests match init's geometry.
        mouseX = mouseX / screenScale;
        mouseY = mouseY / screenScale;
        // While either popup is open, a wheel turn only closes it and does nothing else.
        if (contextMenuOpen) {
            closeContextMenu();
            return true;
        }
        if (zoomMenuOpen) {
            zoomMenuOpen = false;
            return true;
        }
        if (isOverZoomButton(mouseX, mouseY)) {
            // Each notch multiplies zoom by 1.1 up or 1/1.1 down, so 1.0 becomes 1.1 and then
            // 1.21. These values usually fall between presets, so the zoom menu then marks no row.
            float factor = deltaY > 0.0 ? 1.1f : (deltaY < 0.0 ? (1.0f / 1.1f) : 1.0f);
            setZoom(zoom * factor);
            // Rebuilds the layout for the new cell size; scrollRow carries over and is clamped.
            init();
            return true;
        }
        if (isMouseOverGrid(mouseX, mouseY)) {
            // Holding Ctrl over the grid zooms in the same steps; otherwise the wheel scrolls
            // rows.
            if (UiInputUtil.isCtrlDown()) {
                float factor = deltaY > 0.0 ? 1.1f : (deltaY < 0.0 ? (1.0f / 1.1f) : 1.0f);
                setZoom(zoom * factor);
                init();
                return true;
            }
            scrollRow = UiListViewport.scrollRowByWheel(scrollRow, deltaY, rowsTotal(), visibleRows);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event == null) return false;
        // Rebuilt with scaled coordinates so every check below, and the widgets reached through
        // super, work in layout space.
        event = new MouseButtonEvent(event.x() / screenScale, event.y() / screenScale, event.buttonInfo());
        if (contextMenuOpen) {
            // Clicks inside the menu, and right-clicks outside it, are consumed there. A left
            // click elsewhere only closes the menu, and other buttons fall through with it still
            // open.
            if (handleContextMenuClick(event.x(), event.y(), SdlInputCompat.legacyMouseButton(event))) return true;
            if (SdlInputCompat.legacyMouseButton(event) == 0) {
                closeContextMenu();
                return true;
            }
        }
        if (zoomMenuOpen && SdlInputCompat.legacyMouseButton(event) == 0) {
            int idx = zoomMenuIndexAt(event.x(), event.y());
            if (idx >= 0) {
                setZoom(ZOOM_PRESETS[idx]);
                zoomMenuOpen = false;
                init();
                return true;
            }
            // A left click outside the zoom items closes the menu and, unless it is a single click
            // on the zoom button, still goes on to be handled as a normal click.
            zoomMenuOpen = false;
            if (!doubleClick && isOverZoomButton(event.x(), event.y())) return true;
        }
        // A single left click on the zoom button toggles the menu; a double click resets zoom to
        // 100%. Because these return true, super never passes these left clicks to the button.
        if (SdlInputCompat.legacyMouseButton(event) == 0 && isOverZoomButton(event.x(), event.y())) {
            if (doubleClick) {
                setZoom(1.0f);
                zoomMenuOpen = false;
                init();
            } else {
                zoomMenuOpen = !zoomMenuOpen;
            }
            return true;
        }
        // Tested before grid cells because the track lies just right of the grid and a press there
        // starts a drag.
        if (SdlInputCompat.legacyMouseButton(event) == 0 && handleScrollbarClick(event.x(), event.y())) return true;
        if (isMouseOverGrid(event.x(), event.y())) {
            int idx = indexAt(event.x(), event.y());
            // Blank and separator cells swallow clicks. A left click selects, a right click opens
            // the favorite menu, and other buttons are consumed with no action.
            if (idx >= 0 && idx < cells.size()) {
                String name = cells.get(idx);
                if (name == null) return true;
                if (SdlInputCompat.legacyMouseButton(event) == 0) {
                    select(name);
                    return true;
                }
                if (SdlInputCompat.legacyMouseButton(event) == 1) {
                    openContextMenu(name, (int) event.x(), (int) event.y());
                    return true;
                }
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (event == null) return false;
        event = new MouseButtonEvent(event.x() / screenScale, event.y() / screenScale, event.buttonInfo());
        // While the thumb is held, only the pointer's y position matters; drag deltas passed on
        // are scaled to match.
        if (SdlInputCompat.legacyMouseButton(event) == 0 && draggingScrollbar) {
            scrollbarDragTo(event.y());
            return true;
        }
        return super.mouseDragged(event, dragX / screenScale, dragY / screenScale);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event == null) return false;
        event = new MouseButtonEvent(event.x() / screenScale, event.y() / screenScale, event.buttonInfo());
        // Releasing the left button ends a thumb drag and consumes the event.
        if (SdlInputCompat.legacyMouseButton(event) == 0 && draggingScrollbar) {
            draggingScrollbar = false;
            return true;
        }
        return super.mouseReleased(event);
    }

    private boolean isOverZoomButton(double mx, double my) {
        // Edges count as inside, and a zero width means init has not yet recorded the button.
        return zoomButtonRect[2] > 0
                && mx >= zoomButtonRect[0] && mx <= zoomButtonRect[0] + zoomButtonRect[2]
                && my >= zoomButtonRect[1] && my <= zoomButtonRect[1] + zoomButtonRect[3];
    }

    private int zoomMenuIndexAt(double mx, double my) {
        // The 14-pixel row height and the width must match renderZoomMenu, or clicks would land on
        // the wrong preset; callers treat a negative result as a miss.
        return IconGridLayout.menuIndexAt(mx, my, zoomMenuOpen, zoomButtonRect, zoomMenuWidth(), 14, ZOOM_PRESETS.length);
    }

    private int zoomMenuWidth() {
        return 64;
    }

    private void openContextMenu(String name, int mouseX, int mouseY) {
        if (name == null || name.isBlank()) return;
        contextMenuOpen = true;
        contextX = mouseX;
        contextY = mouseY;
        contextEntry = name;
    }

    private void closeContextMenu() {
        contextMenuOpen = false;
        contextEntry = null;
    }

    private boolean handleContextMenuClick(double mouseX, double mouseY, int button) {
        // Returns true when the click is consumed. A left click inside toggles the favorite and
        // closes the menu; other buttons inside do nothing. A right click outside moves the menu
        // to the pointer but keeps the same entry.
        if (!contextMenuOpen || contextEntry == null) return false;

        int w = contextMenuWidth();
        int h = contextMenuHeight();
        int x0 = contextMenuLeft(w);
        int y0 = contextMenuTop(h);

        if (mouseX < x0 || mouseX > x0 + w || mouseY < y0 || mouseY > y0 + h) {
            if (button == 1) {
                contextX = (int) mouseX;
                contextY = (int) mouseY;
                return true;
            }
            return false;
        }

        if (button != 0) return true;

        togglePinned(contextEntry);
        // Refiltered right away so the entry moves between the favorites group and the others.
        applyFilter(searchBox != null ? searchBox.getValue() : "");
        closeContextMenu();

        return true;
    }

    private boolean isMouseOverContextMenu(double mouseX, double mouseY) {
        if (!contextMenuOpen || contextEntry == null) return false;
        int w = contextMenuWidth();
        int h = contextMenuHeight();
        int x0 = contextMenuLeft(w);
        int y0 = contextMenuTop(h);
        return mouseX >= x0 && mouseX <= x0 + w && mouseY >= y0 && mouseY <= y0 + h;
    }

    private int contextMenuWidth() {
        // Width follows whichever label renderContextMenu will draw, with a minimum of 82.
        String label = pinnedSet.contains(contextEntry) ? "Unfavorite" : "Favorite";
        return Math.max(82, font.width(label) + 14);
    }

    private int contextMenuHeight() {
        // Half a cell tall, at least 16: 16 at 100% zoom and 48 at 300%.
        return Math.max(16, Math.round((cell > 0 ? cell : CELL) * 0.5f));
    }

    private int contextMenuLeft(int w) {
        // Position is derived from the click point and the panel bounds, so hit tests and drawing
        // share one placement.
        return IconGridLayout.clampPopupX(contextX, w, panelX, panelW);
    }

    private int contextMenuTop(int h) {
        return IconGridLayout.clampPopupY(contextY, h, panelY, panelH, HEADER_H);
    }

    private void togglePinned(String name) {
        if (name == null || name.isBlank()) return;
        ModConfig cfg = WaypointsClient.getConfig();
        if (cfg == null) return;
        // The list is created on first use so a favorite can be added to a fresh config.
        if (cfg.pinnedCustomIcons == null) cfg.pinnedCustomIcons = new ArrayList<>();
        PinnedItems.toggle(cfg.pinnedCustomIcons, name, 96);
        // Saved immediately, then pinnedSet is refreshed; callers must still call applyFilter to
        // regroup the cells.
        WaypointsClient.saveConfig();
        syncPinnedCache();
    }

    private void select(String filename) {
        // A null name is passed on as an empty string; the screen closes either way.
        if (onSelect != null) onSelect.accept(filename != null ? filename : "");
        closeScreen();
    }

    private boolean isMouseOverGrid(double mouseX, double mouseY) {
        return IconGridLayout.contains(mouseX, mouseY, gridX, gridY, gridW, gridH);
    }


    private boolean handleScrollbarClick(double mouseX, double mouseY) {
        int rows = rowsTotal();
        // No scrollbar handling when every row already fits.
        if (rows <= visibleRows) return false;

        int trackX = gridX + gridW + 3;
        if (!UiListViewport.scrollbarTrackContains(mouseX, mouseY, trackX, gridY, gridH, 5)) return false;

        // The 18 must match the value passed in scrollbarDragTo, or the thumb and drag positions
        // would disagree.
        UiListViewport.ScrollbarThumb thumb = UiListViewport.scrollbarThumb(gridY, gridH, visibleRows, rows, scrollRow, 18);
        if (thumb == null) return false;
        // Grabbing the thumb keeps the pointer's offset. Clicking the bare track centers the thumb
        // on the pointer and jumps there, then dragging continues from that point.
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
        scrollRow = UiListViewport.scrollRowForScrollbarClick(mouseY, scrollbarGrabOffset, gridY, gridH, visibleRows, rowsTotal(), 18);
    }

    private int rowsTotal() {
        // Counts rows including the separator row and padding, because cells holds them all.
        return IconGridLayout.rowCount(cells.size(), cols);
    }

    private int indexAt(double mouseX, double mouseY) {
        // Accounts for scrollRow, so the returned index points into cells, not the visible window.
        return IconGridLayout.indexAt(mouseX, mouseY, gridX, gridY, cell, cols, visibleRows, scrollRow);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
        // Widgets and hit tests use scaled coordinates, while the tooltip below is given the raw
        // pointer position.
        int mx = IconGridRenderer.scaledMouse(mouseX, screenScale);
        int my = IconGridRenderer.scaledMouse(mouseY, screenScale);

        IconGridRenderer.renderFrame(guiGraphics, font, title, width, height, screenScale, panelX, panelY, panelW, panelH);

        super.render(guiGraphics, mx, my, delta);

        // Suppresses tile hover and tooltip under the favorite menu so they don't show through it.
        boolean overContext = isMouseOverContextMenu(mx, my);
        int hoverIdx = !overContext && isMouseOverGrid(mx, my) ? indexAt(mx, my) : -1;

        // The clip rectangle equals the grid bounds, so scrolled rows are cut off at the grid
        // edges.
        IconGridRenderer.render(guiGraphics, font, cells,
                new IconGridRenderer.Grid(gridX, gridY, gridW, gridH, cell, cols, visibleRows,
                        scrollRow, gridX, gridY, gridX + gridW, gridY + gridH),
                hoverIdx, separatorStartCell, separatorEndCell, "All Images",
                new IconGridRenderer.CellState<>() {
                    @Override public boolean pinned(String name) { return pinnedSet.contains(name); }
                    @Override public boolean selected(String name) {
                        return currentSelected != null && currentSelected.equals(name);
                    }
                },
                (g, name, x, y, cellSize) -> drawTile(g, name, x + TILE_INSET, y + TILE_INSET, cellSize - TILE_INSET * 2));

        // Tells an empty folder apart from a query that matches nothing.
        if (cells.isEmpty()) {
            String msg = all.isEmpty()
                    ? "Drag image files here, or click \"Open folder\"."
                    : "No matches.";
            guiGraphics.drawCenteredString(font, Component.literal(msg), gridX + gridW / 2, gridY + Math.max(8, gridH / 2 - 4), 0xFFAAB0B6);
        }

        IconGridLayout.renderScrollbar(guiGraphics, rowsTotal(), visibleRows, scrollRow, gridX, gridY, gridW, gridH);

        if (!overContext && hoverIdx >= 0 && hoverIdx < cells.size()) {
            String name = cells.get(hoverIdx);
            if (name != null) {
                String hint = pinnedSet.contains(name) ? " (Favorited)" : "";
                GuiCompat.tooltip(guiGraphics, Component.literal(name + hint), mouseX, mouseY);
            }
        }

        // Popups are drawn after the grid and tooltip so they sit on top.
        if (contextMenuOpen && contextEntry != null) {
            renderContextMenu(guiGraphics, mx, my);
        }

        if (zoomMenuOpen) {
            renderZoomMenu(guiGraphics, mx, my);
        }

        GuiCompat.pose(guiGraphics).popMatrix();
    }


    private void renderZoomMenu(GuiGraphics g, int mx, int my) {
        int badgeX = zoomButtonRect[0];
        int badgeY = zoomButtonRect[1];
        int badgeW = zoomButtonRect[2];
        int badgeH = zoomButtonRect[3];

        if (zoomMenuOpen) {
            int rowH = 14;
            int w = zoomMenuWidth();
            // Right-aligned with the zoom button and 2 pixels below it, matching the geometry
            // zoomMenuIndexAt tests against.
            int x0 = badgeX + badgeW - w;
            int y0 = badgeY + badgeH + 2;
            int h = rowH * ZOOM_PRESETS.length;
            g.fill(x0, y0, x0 + w, y0 + h, 0xE8101010);
            GuiCompat.renderOutline(g, x0, y0, w, h, 0xFF4C9AFF);
            for (int i = 0; i < ZOOM_PRESETS.length; i++) {
                int rowY = y0 + i * rowH;
                boolean rowHover = mx >= x0 && mx <= x0 + w && my >= rowY && my < rowY + rowH;
                if (rowHover) g.fill(x0 + 1, rowY, x0 + w - 1, rowY + rowH, 0x404C9AFF);
                // A tolerance is used because zoom is a float; a wheel-set value like 1.1 marks no
                // preset.
                boolean current = Math.abs(zoom - ZOOM_PRESETS[i]) < 0.005f;
                String pct = (current ? "\u2022 " : "  ") + Math.round(ZOOM_PRESETS[i] * 100.0f) + "%";
                g.drawString(font, Component.literal(pct), x0 + 6, rowY + 3, 0xFFE6E6E6, false);
            }
        }
    }

    private void renderContextMenu(GuiGraphics g, int mouseX, int mouseY) {
        int w = contextMenuWidth();
        int h = contextMenuHeight();
        int x0 = contextMenuLeft(w);
        int y0 = contextMenuTop(h);
        // Same label choice as contextMenuWidth, so the text fits the measured box.
        String label = pinnedSet.contains(contextEntry) ? "Unfavorite" : "Favorite";
        boolean hovered = isMouseOverContextMenu(mouseX, mouseY);
        int bg = hovered ? 0xFF1A2633 : 0xE0101010;
        g.fill(x0, y0, x0 + w, y0 + h, bg);
        g.fill(x0, y0, x0 + w, y0 + 1, 0xFF4C9AFF);
        g.fill(x0, y0 + h - 1, x0 + w, y0 + h, 0xFF4C9AFF);
        if (hovered) GuiCompat.renderOutline(g, x0, y0, w, h, 0xFF4C9AFF);
        g.drawString(font, Component.literal(label), x0 + 7, y0 + Math.max(2, (h - 8) / 2), 0xFFE6E6E6, false);
    }

    private void drawTile(GuiGraphics g, String filename, int x, int y, int size) {
        Identifier tex = CustomIcons.resolve(filename);
        // A file that cannot be resolved gets a translucent red box with "?", so the slot stays
        // visible and clickable.
        if (tex == null) {
            g.fill(x, y, x + size, y + size, 0x40FF4040);
            g.drawCenteredString(font, Component.literal("?"), x + size / 2, y + (size - 9) / 2, 0xFFFF8080);
            return;
        }

        // Preserve aspect ratio: fit the original texture into the box.
        int[] dims = CustomIcons.pixelSize(filename);
        int texW = dims != null ? dims[0] : size;
        int texH = dims != null ? dims[1] : size;
        // Scales by the tighter axis. A 64×32 image in a 28-pixel box gives fit = min(0.4375,
        // 0.875) = 0.4375, so it draws at 28×14, offset 7 pixels down. Without known dimensions it
        // fills the box as a square.
        float fit = Math.min((float) size / Math.max(1, texW), (float) size / Math.max(1, texH));
        int drawW = Math.max(1, Math.round(texW * fit));
        int drawH = Math.max(1, Math.round(texH * fit));
        int drawX = x + (size - drawW) / 2;
        int drawY = y + (size - drawH) / 2;

        // Pass the full texture size so the whole image is sampled into the box.
        GuiCompat.blit(g, tex, drawX, drawY, 0.0f, 0.0f, drawW, drawH, texW, texH, texW, texH);
    }

    public void onFilesDrop(List<Path> paths) {
        // Only regular files with a supported image name are copied. A file with the same name in
        // the folder is overwritten and its cached texture dropped. A failed copy is logged and
        // the rest continue.
        if (paths == null || paths.isEmpty()) return;
        Path destDir = ModPaths.ensureCustomIconsDir();
        String lastImported = null;
        int imported = 0;

        for (Path src : paths) {
            if (src == null || !Files.isRegularFile(src)) continue;
            String name = src.getFileName().toString();
            if (!CustomIconFiles.isSupportedImageName(name)) continue;

            Path dest = destDir.resolve(name);
            try {
                Files.copy(src, dest, StandardCopyOption.REPLACE_EXISTING);
                CustomIcons.invalidate(name);
                lastImported = name;
                imported++;
            } catch (IOException e) {
                LOGGER.warn("Failed to import dropped image {} into {}", src, destDir, e);
            }
        }

        // The list is rebuilt once after the loop, and only if something was imported.
        if (imported > 0) {
            rebuildList();
            applyFilter(searchBox != null ? searchBox.getValue() : "");
        }
    }

    @Override
    public void onClose() {
        // Escape goes through the same path as Back, so the parent screen is restored instead of
        // closing all screens.
        closeScreen();
    }

    private void closeScreen() {
        Minecraft mc = Minecraft.getInstance();
        if (mc != null) {
            // Returns to the screen that opened the picker.
            ScreenPopupHost.closeTo(parent);
        }
    }
}
