/*
 * Lets the player pick an item icon from a zoomable, scrollable grid and hands the chosen id back
 * through a callback before returning to the parent screen. `init` lays out the panel in a virtual
 * space, which is the GUI-scaled window size divided by the menu scale factor, and builds one
 * entry per registry item the first time. `applyFilter` then rebuilds the flat `cells` list: the
 * default block and the pinned items come first, then a blank separator row, then every other
 * match. Mouse handlers divide incoming coordinates by `screenScale` before any hit test, so
 * layout fields and input share one coordinate space. Pinning through the right-click menu writes
 * to the mod config, saves it, and refilters.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.PinnedItems;
import com.rennotec.client.UiScale;
import com.rennotec.client.WaypointIcons;
import com.rennotec.client.compat.CompatScreen;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.SdlInputCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class IconPickerScreen extends CompatScreen {

	private static final int PANEL_W = 620;
	private static final int PANEL_H = 420;
	private static final int CELL = 25;
	private static final int PAD = 10;
	private static final int HEADER_H = 24;
	/**
	 * Index order matches the rows of the zoom dropdown, so a row index from `zoomMenuIndexAt`
	 * indexes this array directly.
	 */
	private static final float[] ZOOM_PRESETS = new float[] {
		0.5f,
		0.75f,
		1.0f,
		1.5f,
		2.0f,
		3.0f
	};
	private static final float ZOOM_MIN = 0.5f;
	private static final float ZOOM_MAX = 3.0f;

	private final Screen parent;
	private final Consumer<String> onSelect;
	private final boolean returnToCreateMode;
	private final String currentSelectedId;
	private final String returnSelectedId;

	private EditBox searchBox;

	/**
	 * `searchLower` joins the display name and the registry id, so a query can match either one;
	 * `displayNameLower` is kept alongside it.
	 */
	private record Entry(String id, String displayNameLower, String searchLower, ItemStack stack) {
	}

	/**
	 * Synthetic entry with an empty stack; `stackForEntry` and `labelForEntry` special-case its id
	 * to draw and name it. It is never added to `all` or `byId`, and pinning it is refused.
	 */
	private static final Entry DEFAULT_BLOCK_ENTRY = new Entry(
		"rennotec:default_block",
		"default block",
		"default block current block dynamic shuffle",
		ItemStack.EMPTY
	);

	/**
	 * Filled once by `buildAllEntries` and reused across re-inits; `byId` lets the pinned ids from
	 * the config be resolved in config order.
	 */
	private final List<Entry> all = new ArrayList<>();
	private final HashMap<String, Entry> byId = new HashMap<>();
	private final ArrayList<Entry> pinnedFiltered = new ArrayList<>();
	private final ArrayList<Entry> otherFiltered = new ArrayList<>();
	/**
	 * Row-major grid of `rowsTotal() * cols` slots; null slots are padding at the end of the
	 * pinned rows, the separator row, or the tail of the last row. Cell indices are only valid for
	 * the current `cols`, so any zoom change must rebuild this list.
	 */
	private final ArrayList<Entry> cells = new ArrayList<>();
	private int scrollRow;
	/**
	 * Trimmed copy of the config's pinned ids, minus blanks and the default block id, refreshed by
	 * `syncPinnedCache` before each filter and after each toggle.
	 */
	private final HashSet<String> pinnedSet = new HashSet<>();
	private int cell;
	private int pad;
	/**
	 * Half-open cell range [start, end) of the reserved separator row, or -1 when there is none.
	 */
	private int separatorStartCell = -1;
	private int separatorEndCell = -1;
	private float screenScale = 1.0f;
	private float zoom = 1.0f;
	private boolean zoomMenuOpen = false;
	private UiButton zoomButton;
	/**
	 * Zoom button bounds as {x, y, width, height} in virtual coordinates; all zeros until `init`
	 * runs, which `isOverZoomButton` treats as no button.
	 */
	private final int[] zoomButtonRect = new int[4];

	private boolean draggingScrollbar;
	/**
	 * Distance from the top of the scrollbar thumb to the grab point, so dragging keeps the thumb
	 * under the same spot of the cursor.
	 */
	private double scrollbarGrabOffset;

	// Right-click context menu
	private boolean contextMenuOpen;
	private int contextX;
	private int contextY;
	private Entry contextEntry;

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
	 * Uses one id both as the highlighted selection and as the id passed back to a
	 * `WaypointListScreen` parent on close.
	 */
	public IconPickerScreen(Screen parent, Consumer<String> onSelect, boolean returnToCreateMode, String returnSelectedId) {
		this(parent, onSelect, returnToCreateMode, returnSelectedId, returnSelectedId);
	}

	public IconPickerScreen(Screen parent, Consumer<String> onSelect, boolean returnToCreateMode, String currentSelectedId, String returnSelectedId) {
		super(Component.literal("Choose Icon"));
		this.parent = parent;
		this.onSelect = onSelect;
		this.returnToCreateMode = returnToCreateMode;
		this.currentSelectedId = currentSelectedId;
		this.returnSelectedId = returnSelectedId;
	}

	@Override
	protected void init() {
		clearWidgets();

		Minecraft mc = Minecraft.getInstance();
		this.screenScale = UiScale.menuScaleFactor(mc, WaypointsClient.getConfig());
		int actualW = mc.getWindow().getGuiScaledWidth();
		int actualH = mc.getWindow().getGuiScaledHeight();
		// Shrinks the logical screen so that drawing at `screenScale` fills the window; for
		// example, a scaled width of 960 at scale 1.5 gives `width` 640 and a panel width of
		// min(620, max(220, 616)) = 616.
		this.width = Math.max(1, Math.round(actualW / screenScale));
		this.height = Math.max(1, Math.round(actualH / screenScale));

		pad = PAD;
		cell = CELL;

		int btnH = 20;
		int searchGap = 8;
		int headerGap = 4;

		panelW = Math.min(PANEL_W, Math.max(220, width - 24));
		panelH = Math.min(PANEL_H, Math.max(180, height - 24));
		panelX = (width - panelW) / 2;
		panelY = (height - panelH) / 2;

		int searchY = panelY + HEADER_H + headerGap;
		int zoomW = 58;
		int zoomGap = 5;
		searchBox = SearchEditBoxFactory.create(font, panelX + pad, searchY, panelW - pad * 2 - zoomW - zoomGap, btnH, Component.literal("Search"));
		searchBox.setHint(Component.literal("Search items..."));
		// A new query shows its matches from the top; `applyFilter` has already clamped the old
		// row, and this resets it to 0.
		searchBox.setResponder(v -> {
			applyFilter(v);
			scrollRow = 0;
		});
		addRenderableWidget(searchBox);
		zoomButton = new UiButton(panelX + panelW - pad - zoomW, searchY, zoomW, btnH, Component.literal(zoomLabel()), () -> zoomMenuOpen = !zoomMenuOpen);
		zoomButtonRect[0] = zoomButton.getX();
		zoomButtonRect[1] = zoomButton.getY();
		zoomButtonRect[2] = zoomButton.getWidth();
		zoomButtonRect[3] = zoomButton.getHeight();
		addRenderableWidget(zoomButton);

		gridX = panelX + pad;
		gridY = searchY + btnH + searchGap;
		gridW = panelW - pad * 2;
		int gridBottom = panelY + panelH - pad - btnH - searchGap;
		gridH = Math.max(0, gridBottom - gridY);

		// Must run before `applyFilter`, which divides by `cols`; `recomputeGrid` guarantees
		// `cols` is at least 1.
		recomputeGrid();

		int backW = 60;
		UiButton done = new UiButton(panelX + panelW - pad - backW, panelY + panelH - pad - btnH, backW, btnH, Component.literal("Back"), this::closeScreen);
		addRenderableWidget(done);

		// The registry is only walked on the first `init`; later resizes reuse the entries and
		// only refilter, because the layout (and so `cols`) may have changed.
		if (all.isEmpty()) {
			buildAllEntries();
		}
		applyFilter(searchBox.getValue());
	}

	private void recomputeGrid() {
		// Cell size follows the zoom with an 8-pixel floor; at zoom 1.5 it is round(37.5) = 38,
		// and a 600-wide grid then holds 15 columns.
		cell = Math.max(8, Math.round(CELL * zoom));
		cols = Math.max(1, gridW / cell);
		visibleRows = Math.max(1, gridH / cell);
		scrollRow = UiListViewport.clampScrollRow(scrollRow, rowsTotal(), visibleRows);
	}

	private void setZoom(float v) {
		zoom = Mth.clamp(v, ZOOM_MIN, ZOOM_MAX);
		recomputeGrid();
	}

	/**
	 * Keeps the icon under the cursor at the same screen row after zooming. It falls back first to
	 * the icon at the grid centre, then to the first cell of the middle visible row, clamped to
	 * the cell count.
	 */
	private void setZoomAnchored(float v, double anchorX, double anchorY) {
		int anchorIdx = indexAt(anchorX, anchorY);
		if (anchorIdx < 0) anchorIdx = indexAt(gridX + gridW / 2.0, gridY + gridH / 2.0);
		if (anchorIdx < 0) anchorIdx = Math.max(0, Math.min(cells.size() - 1, (scrollRow + visibleRows / 2) * Math.max(1, cols)));

		zoom = Mth.clamp(v, ZOOM_MIN, ZOOM_MAX);
		recomputeGrid();
		// Refiltering is required because the pinned-row padding and the separator position depend
		// on the new column count.
		applyFilter(searchBox != null ? searchBox.getValue() : "");

		if (anchorIdx >= 0 && !cells.isEmpty()) {
			anchorIdx = Math.min(anchorIdx, cells.size() - 1);
			// For example, with the anchor at cell 47 and 10 columns after the zoom, `targetRow`
			// is 4; if the cursor sits on visible row 2, `scrollRow` becomes 2, clamped to the
			// valid range.
			int localRow = isMouseOverGrid(anchorX, anchorY)
				? Math.max(0, Math.min(visibleRows - 1, (int) ((anchorY - gridY) / Math.max(1, cell))))
				: Math.max(0, visibleRows / 2);
			int targetRow = anchorIdx / Math.max(1, cols);
			scrollRow = UiListViewport.clampScrollRow(targetRow - localRow, rowsTotal(), visibleRows);
		}
		updateZoomButtonLabel();
	}

	private void updateZoomButtonLabel() {
		if (zoomButton != null) zoomButton.setMessage(Component.literal(zoomLabel()));
	}

	private String zoomLabel() {
		return Math.round(zoom * 100f) + "%";
	}

	private int sc(int v) {
		return v;
	}

	private int scCeil(int v) {
		return v;
	}

	/**
	 * Skips air and any item without a registry key; the hover name is read once here, so later
	 * searches only do lowercase `contains` checks.
	 */
	private void buildAllEntries() {
		for (Item item : BuiltInRegistries.ITEM) {
			if (item == null || item == Items.AIR) continue;
			Identifier id = BuiltInRegistries.ITEM.getKey(item);
			if (id == null) continue;
			ItemStack stack = new ItemStack(item);
			String name = stack.getHoverName().getString();
			String displayNameLower = name.toLowerCase(Locale.ROOT);
			String searchLower = (name + " " + id).toLowerCase(Locale.ROOT);
			Entry e = new Entry(id.toString(), displayNameLower, searchLower, stack);
			all.add(e);
			byId.put(e.id, e);
		}
	}

	private void syncPinnedCache() {
		pinnedSet.clear();
		ModConfig cfg = WaypointsClient.getConfig();
		if (cfg != null && cfg.pinnedBlockIcons != null) {
			for (String id : cfg.pinnedBlockIcons) {
				if (id == null) continue;
				String trimmed = id.trim();
				if (trimmed.isEmpty() || "rennotec:default_block".equals(trimmed)) continue;
				pinnedSet.add(trimmed);
			}
		}
	}

	/**
	 * Pinned matches keep config order, and the default block is put in front of them when the
	 * query is empty or matches its keywords. Other matches keep registry order and exclude pinned
	 * ids. For example, with 10 columns, 3 pinned entries and 25 others, there is 1 pinned row, 1
	 * separator row and 3 more rows, giving 50 cells. The separator spans cells 10 to 19, the
	 * others fill cells 20 to 44, and cells 3 to 9 and 45 to 49 stay null.
	 */
	private void applyFilter(String query) {
		syncPinnedCache();
		String q = query != null ? query.trim().toLowerCase(Locale.ROOT) : "";
		pinnedFiltered.clear();
		otherFiltered.clear();
		cells.clear();
		separatorStartCell = -1;
		separatorEndCell = -1;

		// Pinned (in config order)
		ModConfig cfg = WaypointsClient.getConfig();
		if (cfg != null && cfg.pinnedBlockIcons != null) {
			for (String raw : cfg.pinnedBlockIcons) {
				if (raw == null) continue;
				String id = raw.trim();
				if (id.isEmpty() || "rennotec:default_block".equals(id)) continue;
				Entry e = byId.get(id);
				if (e == null) continue;
				// Pinned ids missing from the registry are dropped silently above, and pinned
				// items that do not match the query are dropped here.
				if (!q.isEmpty() && !e.searchLower.contains(q)) continue;
				pinnedFiltered.add(e);
			}
		}
		if (q.isEmpty() || DEFAULT_BLOCK_ENTRY.searchLower.contains(q)) {
			pinnedFiltered.add(0, DEFAULT_BLOCK_ENTRY);
		}

		// Rest
		if (q.isEmpty()) {
			for (Entry e : all) {
				if (!pinnedSet.contains(e.id)) otherFiltered.add(e);
			}
		} else {
			for (Entry e : all) {
				if (pinnedSet.contains(e.id)) continue;
				if (!e.searchLower.contains(q)) continue;
				otherFiltered.add(e);
			}
		}

		// Build grid cells (with a full-width separator row when both pinned and others exist)
		int pinnedRows = pinnedFiltered.isEmpty() ? 0 : (pinnedFiltered.size() + cols - 1) / cols;
		boolean hasSeparatorRow = pinnedRows > 0 && !otherFiltered.isEmpty();
		int totalRows = pinnedRows + (hasSeparatorRow ? 1 : 0) + ((otherFiltered.size() + cols - 1) / cols);
		int totalCells = Math.max(0, totalRows * cols);
		cells.ensureCapacity(totalCells);
		for (int i = 0; i < totalCells; i++) cells.add(null);

		int write = 0;
		for (Entry e : pinnedFiltered) {
			if (write >= cells.size()) break;
			cells.set(write++, e);
		}

		// Separator row (render handled in IconGridRenderer; we just reserve the row)
		if (hasSeparatorRow) {
			separatorStartCell = pinnedRows * cols;
			separatorEndCell = separatorStartCell + cols;
			write = separatorEndCell;
		}

		for (Entry e : otherFiltered) {
			if (write >= cells.size()) break;
			cells.set(write++, e);
		}

		scrollRow = UiListViewport.clampScrollRow(scrollRow, rowsTotal(), visibleRows);
	}

	/**
	 * Checks run in priority order: an open menu eats the wheel event and only closes. The wheel
	 * over the zoom button, or Ctrl plus the wheel over the grid, zooms. The plain wheel over the
	 * grid scrolls rows.
	 */
	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
		double mx = mouseX / screenScale;
		double my = mouseY / screenScale;
		if (contextMenuOpen) {
			closeContextMenu();
			return true;
		}
		if (zoomMenuOpen) {
			zoomMenuOpen = false;
			return true;
		}
		if (isOverZoomButton(mx, my) || (isMouseOverGrid(mx, my) && UiInputUtil.isCtrlDown())) {
			// Each notch multiplies or divides the zoom by 1.1, so one notch up from 100% gives
			// 110%, clamped to 50%–300%; a zero delta leaves the zoom as it is.
			float factor = deltaY > 0 ? 1.1f : (deltaY < 0 ? 1f / 1.1f : 1f);
			setZoomAnchored(zoom * factor, mx, my);
			return true;
		}
		if (isMouseOverGrid(mx, my)) {
			scrollRow = UiListViewport.scrollRowByWheel(scrollRow, deltaY, rowsTotal(), visibleRows);
			return true;
		}
		return super.mouseScrolled(mx, my, deltaX, deltaY);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		if (event == null) return false;
		// Rebuilds the event in virtual coordinates so every hit test below can compare against
		// the layout fields directly.
		MouseButtonEvent e = new MouseButtonEvent(event.x() / screenScale, event.y() / screenScale, event.buttonInfo());
		// `handleContextMenuClick` consumes clicks inside the menu and right-clicks anywhere. A
		// left click outside closes the menu and is consumed; other buttons fall through.
		if (contextMenuOpen) {
			if (handleContextMenuClick(e.x(), e.y(), SdlInputCompat.legacyMouseButton(e))) return true;
			if (SdlInputCompat.legacyMouseButton(e) == 0) {
				closeContextMenu();
				return true;
			}
		}
		if (zoomMenuOpen && SdlInputCompat.legacyMouseButton(e) == 0) {
			int idx = zoomMenuIndexAt(e.x(), e.y());
			if (idx >= 0) {
				setZoomAnchored(ZOOM_PRESETS[idx], gridX + gridW / 2.0, gridY + gridH / 2.0);
				zoomMenuOpen = false;
				return true;
			}
			// A click outside the zoom dropdown closes it and, unless it is a single click on the
			// zoom button, still goes on to be handled below.
			zoomMenuOpen = false;
			if (!doubleClick && isOverZoomButton(e.x(), e.y())) return true;
		}
		if (SdlInputCompat.legacyMouseButton(e) == 0 && isOverZoomButton(e.x(), e.y())) {
			// A double-click on the zoom button resets the zoom to 100% around the grid centre; a
			// single click toggles the dropdown.
			if (doubleClick) {
				setZoomAnchored(1.0f, gridX + gridW / 2.0, gridY + gridH / 2.0);
			} else {
				zoomMenuOpen = !zoomMenuOpen;
			}
			return true;
		}
		if (SdlInputCompat.legacyMouseButton(e) == 0 && handleScrollbarClick(e.x(), e.y())) {
			return true;
		}
		// Any click on a filled cell is consumed: left selects it and closes the screen, and right
		// opens the pin menu. Clicks on null padding or separator cells go to the default
		// handling.
		if (isMouseOverGrid(e.x(), e.y())) {
			int idx = indexAt(e.x(), e.y());
			if (idx >= 0 && idx < cells.size()) {
				Entry entry = cells.get(idx);
				if (entry != null) {
					if (SdlInputCompat.legacyMouseButton(e) == 0) {
						select(entry.id);
						return true;
					}
					if (SdlInputCompat.legacyMouseButton(e) == 1) {
						openContextMenu(entry, (int) e.x(), (int) e.y());
						return true;
					}
					return true;
				}
			}
		}
		return super.mouseClicked(e, doubleClick);
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
		if (event == null) return false;
		MouseButtonEvent e = new MouseButtonEvent(event.x() / screenScale, event.y() / screenScale, event.buttonInfo());
		// Once a thumb drag has begun in `handleScrollbarClick`, left-button drags only move the
		// scroll position until the release below clears the flag.
		if (SdlInputCompat.legacyMouseButton(e) == 0 && draggingScrollbar) {
			scrollbarDragTo(e.y());
			return true;
		}
		return super.mouseDragged(e, dragX / screenScale, dragY / screenScale);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		if (event == null) return false;
		MouseButtonEvent e = new MouseButtonEvent(event.x() / screenScale, event.y() / screenScale, event.buttonInfo());
		if (SdlInputCompat.legacyMouseButton(e) == 0 && draggingScrollbar) {
			draggingScrollbar = false;
			return true;
		}
		return super.mouseReleased(e);
	}

	private void openContextMenu(Entry entry, int mouseX, int mouseY) {
		if (entry == null) return;
		contextMenuOpen = true;
		contextX = mouseX;
		contextY = mouseY;
		contextEntry = entry;
	}

	private boolean isOverZoomButton(double mx, double my) {
		return zoomButtonRect[2] > 0
			&& mx >= zoomButtonRect[0] && mx <= zoomButtonRect[0] + zoomButtonRect[2]
			&& my >= zoomButtonRect[1] && my <= zoomButtonRect[1] + zoomButtonRect[3];
	}

	private int zoomMenuIndexAt(double mx, double my) {
		return IconGridLayout.menuIndexAt(mx, my, zoomMenuOpen, zoomButtonRect, zoomMenuWidth(), 14, ZOOM_PRESETS.length);
	}

	private int zoomMenuWidth() {
		return 64;
	}

	private void closeContextMenu() {
		contextMenuOpen = false;
		contextEntry = null;
	}

	/**
	 * Returns true when the click is handled. A right-click outside the menu moves it to the
	 * cursor and keeps the same entry. A left click outside returns false so the caller can close
	 * the menu. Any non-left click inside is swallowed without acting.
	 */
	private boolean handleContextMenuClick(double mouseX, double mouseY, int button) {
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

		// Single action: toggle pin/unpin
		togglePinned(contextEntry.id);
		// Refiltered right after the toggle so the entry moves between the pinned section and the
		// rest straight away.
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
		// Width follows the current label, with a 60-pixel minimum plus 14 pixels of padding. This
		// needs `contextEntry` to be non-null, which every caller checks first.
		String label = pinnedSet.contains(contextEntry.id) ? "Unpin" : "Pin";
		return Math.max(60, font.width(label) + 14);
	}

	private int contextMenuHeight() {
		// At the default 25-pixel cell this gives round(22.5) = 23, with a 16-pixel floor for
		// small zooms.
		return Math.max(16, Math.round((cell > 0 ? cell : CELL) * 0.90f));
	}

	private int contextMenuLeft(int w) {
		return IconGridLayout.clampPopupX(contextX, w, panelX, panelW);
	}

	private int contextMenuTop(int h) {
		return IconGridLayout.clampPopupY(contextY, h, panelY, panelH, HEADER_H);
	}

	/**
	 * Ignores blank ids and the default block. It creates the config list if it is absent, toggles
	 * the id through `PinnedItems`, saves the config at once, and refreshes `pinnedSet`.
	 */
	private void togglePinned(String id) {
		if (id == null || id.isBlank()) return;
		if ("rennotec:default_block".equals(id)) return;
		ModConfig cfg = WaypointsClient.getConfig();
		if (cfg == null) return;
		if (cfg.pinnedBlockIcons == null) cfg.pinnedBlockIcons = new ArrayList<>();
		PinnedItems.toggle(cfg.pinnedBlockIcons, id, 96);
		WaypointsClient.saveConfig();
		syncPinnedCache();
	}

	private void select(String iconId) {
		// A null id falls back to the default block id, so the callback always receives a non-null
		// string.
		String id = iconId != null ? iconId : "rennotec:default_block";
		if (onSelect != null) onSelect.accept(id);
		closeScreen();
	}

	private boolean isMouseOverGrid(double mouseX, double mouseY) {
		return IconGridLayout.contains(mouseX, mouseY, gridX, gridY, gridW, gridH);
	}

	/**
	 * Active only when the rows overflow the view, with the 5-wide track 3 pixels right of the
	 * grid. Pressing on the thumb keeps the grab offset, while pressing elsewhere on the track
	 * centres the thumb on the cursor and jumps there before the drag starts.
	 */
	private boolean handleScrollbarClick(double mouseX, double mouseY) {
		int rows = rowsTotal();
		if (rows <= visibleRows) return false;
		int trackX = gridX + gridW + 3;
		if (!UiListViewport.scrollbarTrackContains(mouseX, mouseY, trackX, gridY, gridH, 5)) return false;

		UiListViewport.ScrollbarThumb thumb = UiListViewport.scrollbarThumb(gridY, gridH, visibleRows, rows, scrollRow, 18);
		if (thumb == null) return false;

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
		return IconGridLayout.rowCount(cells.size(), cols);
	}

	private int indexAt(double mouseX, double mouseY) {
		return IconGridLayout.indexAt(mouseX, mouseY, gridX, gridY, cell, cols, visibleRows, scrollRow);
	}

	@Override
	public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
		int mx = IconGridRenderer.scaledMouse(mouseX, screenScale);
		int my = IconGridRenderer.scaledMouse(mouseY, screenScale);
		IconGridRenderer.renderFrame(guiGraphics, font, title, width, height, screenScale, panelX, panelY, panelW, panelH);

		super.render(guiGraphics, mx, my, delta);

		// While the pointer is over the context menu, grid hover and the tooltip are suppressed so
		// nothing shows through the popup.
		boolean overContext = isMouseOverContextMenu(mx, my);
		int hoverIdx = !overContext && isMouseOverGrid(mx, my) ? indexAt(mx, my) : -1;

		IconGridRenderer.render(
			guiGraphics,
			font,
			cells,
			new IconGridRenderer.Grid(gridX, gridY, gridW, gridH, cell, cols, visibleRows, scrollRow, sc(gridX), sc(gridY), scCeil(gridX + gridW), scCeil(gridY + gridH)),
			hoverIdx,
			separatorStartCell,
			separatorEndCell,
			"All Items",
			new IconGridRenderer.CellState<Entry>() {
				@Override
				public boolean pinned(Entry entry) {
					return pinnedSet.contains(entry.id);
				}

				@Override
				public boolean selected(Entry entry) {
					return entry.id.equals(currentSelectedId);
				}
			},
			(g, entry, x, y, cellSize) -> {
				// Items are drawn 4 pixels smaller than the cell and centred; for a 25-pixel cell
				// that is 21 pixels, a scale of 21/16 = 1.3125 applied to the 16-pixel item
				// render.
				int itemSize = Math.max(8, cellSize - 4);
				float itemScale = itemSize / 16.0f;
				GuiCompat.pose(g).pushMatrix();
				GuiCompat.pose(g).translate(x + (cellSize - itemSize) / 2.0f, y + (cellSize - itemSize) / 2.0f);
				GuiCompat.pose(g).scale(itemScale, itemScale);
				g.renderItem(stackForEntry(entry), 0, 0);
				GuiCompat.pose(g).popMatrix();
			}
		);
		IconGridLayout.renderScrollbar(guiGraphics, rowsTotal(), visibleRows, scrollRow, gridX, gridY, gridW, gridH);

		if (!overContext && hoverIdx >= 0 && hoverIdx < cells.size()) {
			Entry e = cells.get(hoverIdx);
			if (e != null) {
				boolean pinned = pinnedSet.contains(e.id);
				String hint = pinned ? " (Pinned)" : "";
				// Tooltip is placed at the raw (unscaled) mouse coordinates.
				GuiCompat.tooltip(guiGraphics, Component.literal(labelForEntry(e) + hint), mouseX, mouseY);
			}
		}

		// The popups are drawn after the grid and the tooltip so they appear on top of them.
		if (contextMenuOpen && contextEntry != null) {
			renderContextMenu(guiGraphics, mx, my);
		}
		if (zoomMenuOpen) {
			renderZoomMenu(guiGraphics, mx, my);
		}
		GuiCompat.pose(guiGraphics).popMatrix();
	}

	private ItemStack stackForEntry(Entry entry) {
		// The default block entry stores an empty stack, so its visible stack is looked up through
		// `WaypointIcons` on each call.
		if (entry != null && "rennotec:default_block".equals(entry.id)) {
			return WaypointIcons.stack("rennotec:default_block");
		}
		return entry != null && entry.stack != null ? entry.stack : ItemStack.EMPTY;
	}

	private String labelForEntry(Entry entry) {
		if (entry != null && "rennotec:default_block".equals(entry.id)) {
			return "Default Block";
		}
		ItemStack stack = stackForEntry(entry);
		return stack != null && !stack.isEmpty() ? stack.getHoverName().getString() : "";
	}

	private void renderZoomMenu(GuiGraphics g, int mx, int my) {
		int rowH = 14;
		int w = zoomMenuWidth();
		// The dropdown is right-aligned to the zoom button and starts 2 pixels below it, with one
		// 14-pixel row per preset; `zoomMenuIndexAt` is given the same width and row height for
		// hit testing.
		int x0 = zoomButtonRect[0] + zoomButtonRect[2] - w;
		int y0 = zoomButtonRect[1] + zoomButtonRect[3] + 2;
		int h = rowH * ZOOM_PRESETS.length;

		g.fill(x0, y0, x0 + w, y0 + h, 0xE8101010);
		GuiCompat.renderOutline(g, x0, y0, w, h, 0xFF4C9AFF);
		for (int i = 0; i < ZOOM_PRESETS.length; i++) {
			int rowY = y0 + i * rowH;
			boolean rowHover = mx >= x0 && mx <= x0 + w && my >= rowY && my < rowY + rowH;
			if (rowHover) g.fill(x0 + 1, rowY, x0 + w - 1, rowY + rowH, 0x404C9AFF);
			// The tolerance marks a preset as current even after float rounding from repeated 1.1
			// steps, for example 1.0 reached by zooming in and out.
			boolean current = Math.abs(zoom - ZOOM_PRESETS[i]) < 0.005f;
			String pct = (current ? "* " : "  ") + Math.round(ZOOM_PRESETS[i] * 100f) + "%";
			g.drawString(font, Component.literal(pct), x0 + 6, rowY + 3, 0xFFE6E6E6, false);
		}
	}

	private void renderContextMenu(GuiGraphics g, int mouseX, int mouseY) {
		GuiCompat.pose(g).pushMatrix();
		int w = contextMenuWidth();
		int h = contextMenuHeight();
		int x0 = contextMenuLeft(w);
		int y0 = contextMenuTop(h);
		String label = pinnedSet.contains(contextEntry.id) ? "Unpin" : "Pin";

		boolean hovered = isMouseOverContextMenu(mouseX, mouseY);
		int bg = hovered ? 0xFF1A2633 : 0xE0101010;
		g.fill(x0, y0, x0 + w, y0 + h, bg);
		g.fill(x0, y0, x0 + w, y0 + 1, 0xFF4C9AFF);
		g.fill(x0, y0 + h - 1, x0 + w, y0 + h, 0xFF4C9AFF);

		if (hovered) {
			GuiCompat.renderOutline(g, x0, y0, w, h, 0xFF4C9AFF);
		}

		g.drawString(font, Component.literal(label), x0 + 7, y0 + Math.max(2, (h - 8) / 2), 0xFFE6E6E6, false);
		GuiCompat.pose(g).popMatrix();
	}

	@Override
	public void onClose() {
		closeScreen();
	}

	/**
	 * A `WaypointListScreen` parent is told which mode and id to resume with before control
	 * returns to it, whether the screen closes by selection, by Back, or by `onClose`.
	 */
	private void closeScreen() {
		Minecraft mc = Minecraft.getInstance();
		if (mc == null) return;
		if (parent instanceof WaypointListScreen waypoints) {
			waypoints.prepareResumeAfterChild(returnToCreateMode, returnSelectedId);
		}
		ScreenPopupHost.closeTo(parent);
	}
}
