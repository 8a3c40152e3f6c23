/*
 * A compact waypoint list panel drawn inside a map screen. It reuses WaypointListScreen's list,
 * selection, drag and context-menu logic within panel bounds and forwards edit, teleport, create
 * and focus requests to an Actions callback. The host calls initialize and setPanelBounds, calls
 * renderPanel each frame, and forwards input through the panel* methods, which return whether the
 * event was consumed. selectWaypointForMap lets the map drive the selection: it unfolds the
 * waypoint's containers, clears the search and scrolls the row to the middle of the list.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.Waypoint;
import com.rennotec.client.compat.CompatId;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.InputCompat;
import com.rennotec.client.compat.SdlInputCompat;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class WaypointMapListPanel extends WaypointListScreen {
    /**
     * The rightmost 24 px of each row form an edit zone. A left click there opens the editor
     * instead of selecting the row, and hovering there shows an Edit or Locked tooltip.
     */
    static final int EDIT_ZONE_WIDTH = 24;
    static final Identifier PENCIL_ICON = CompatId.of("rennotec", "textures/gui/icons/pencil2.png");
    private static final int HEADER_CONTROL_HEIGHT = 20;
    private static final int HEADER_CONTROL_GAP = 4;

    private final Actions actions;
    private int panelLeft;
    private int panelTop;
    private int panelWidth;
    private int panelHeight;

    /**
     * A null actions is allowed; edit, teleport, create and focus requests are then skipped, and
     * teleport is not offered in the context menu.
     */
    public WaypointMapListPanel(Actions actions) {
        super(null, null, null, false);
        this.actions = actions;
    }

    /**
     * Scale is forced to 1 and the panel geometry is applied before filtering and rebuilding, so
     * the list is built with the panel's bounds instead of the full screen's.
     */
    public void initialize(int width, int height) {
        resize(width, height);
        screenScale = 1f;
        applyPanelBounds();
        applySearchFilter();
        rebuildList();
    }

    public void setPanelBounds(int left, int top, int width, int height) {
        this.panelLeft = left;
        this.panelTop = top;
        // The panel is never smaller than 180x80, which keeps the list area and header controls at
        // a usable size.
        this.panelWidth = Math.max(180, width);
        this.panelHeight = Math.max(80, height);
        applyPanelBounds();
    }

    /**
     * The list sits 7 px in from each side, 52 px below the panel top (under the title strip and
     * the controls row) and 7 px above the bottom. For example, a 200x300 panel at (10,20) gives a
     * list at (17,72) of size 186x241. Clearing layoutRowTops forces the cached row positions to
     * be recomputed for the new geometry.
     */
    private void applyPanelBounds() {
        listLeft = panelLeft + 7;
        listTop = panelTop + 52;
        listWidth = Math.max(1, panelWidth - 14);
        listHeight = Math.max(1, panelHeight - 59);
        windowLeft = panelLeft;
        windowTop = panelTop;
        windowWidth = panelWidth;
        windowHeight = panelHeight;
        layoutRowTops = null;
    }

    /**
     * Lays out the controls row at panelTop+27: back button, optional folder toggle, then a search
     * box filling the rest, at least 40 px wide. With listLeft 17, listWidth 186 and a visible
     * toggle, searchX is 65 and the width is 138. It does nothing until the widgets exist, and it
     * always hides the dimension button.
     */
    private void layoutHeaderControls() {
        if (backButton == null || folderToggleButton == null || searchBox == null) return;
        int y = panelTop + 27;
        int buttonSize = 20;

        backButton.visible = true;
        backButton.setX(listLeft);
        backButton.setY(y);
        backButton.setWidth(buttonSize);

        folderToggleButton.setX(listLeft + buttonSize + HEADER_CONTROL_GAP);
        folderToggleButton.setY(y);
        folderToggleButton.setWidth(buttonSize);

        int toggleReserve = folderToggleButton.visible ? buttonSize + HEADER_CONTROL_GAP : 0;
        int searchX = listLeft + buttonSize + HEADER_CONTROL_GAP + toggleReserve;
        int searchW = Math.max(40, listLeft + listWidth - searchX);
        SearchEditBoxFactory.setBounds(searchBox, searchX, y, searchW, HEADER_CONTROL_HEIGHT);
        searchBox.visible = true;
        if (dimensionButton != null) dimensionButton.visible = false;
    }

    /**
     * Fold animations and toggle state are updated before layout so the toggle's visibility is
     * current. Drawing goes back to front: offset shadow, body, title strip, outline and title,
     * then the widgets, list, scrollbar and at most one tooltip. The context menu is drawn last so
     * it sits on top. Raw mouse coordinates drive hit tests, and the other pair places the
     * tooltips.
     */
    public void renderPanel(GuiGraphics graphics, int rawMouseX, int rawMouseY, int mouseX, int mouseY, float delta) {
        updateFoldAnimations();
        updateFolderToggleButtonState();
        layoutHeaderControls();
        graphics.fill(panelLeft + 3, panelTop + 4, panelLeft + panelWidth + 3, panelTop + panelHeight + 4, 0x70000000);
        graphics.fill(panelLeft, panelTop, panelLeft + panelWidth, panelTop + panelHeight, 0xf0101010);
        graphics.fill(panelLeft, panelTop, panelLeft + panelWidth, panelTop + 24, 0xf0202020);
        GuiCompat.renderOutline(graphics, panelLeft, panelTop, panelWidth, panelHeight, 0xff4c9aff);
        graphics.drawString(screenFont(), Component.literal("Waypoints"), panelLeft + 9, panelTop + 8, 0xffeaeaea, false);

        GuiCompat.render(backButton, graphics, rawMouseX, rawMouseY, delta);
        if (folderToggleButton.visible) GuiCompat.render(folderToggleButton, graphics, rawMouseX, rawMouseY, delta);
        GuiCompat.render(searchBox, graphics, rawMouseX, rawMouseY, delta);

        WaypointListDetailsRenderCoordinator.renderFolderToggleIcon(this, graphics);
        renderList(graphics, rawMouseX, rawMouseY);

        WaypointListScrollbarRenderer.render(graphics, layoutContentHeight, listScrollPadding,
                listHeight, listLeft, listWidth, listTop, listScroll);
        ListEntry entry = entryAt(rawMouseX, rawMouseY);
        if (entry != null && rawMouseX >= listLeft + listWidth - EDIT_ZONE_WIDTH) {
            GuiCompat.tooltip(graphics, Component.literal(isWaypointLockedIncludingContainers(entry.waypoint) ? "Locked" : "Edit waypoint"), mouseX, mouseY);
        } else if (backButton.isMouseOver(rawMouseX, rawMouseY)) {
            GuiCompat.tooltip(graphics, Component.literal("Back"), mouseX, mouseY);
        } else if (folderToggleButton.visible && folderToggleButton.isMouseOver(rawMouseX, rawMouseY)) {
            // An active toggle names its action. An inactive one explains why: a search is active,
            // or there is nothing to fold.
            String toggleTooltip = folderToggleButton.active
                    ? (isFolderToggleOpen() ? "Collapse all" : "Expand all")
                    : (hasFolderToggleTargets() ? "Search is active" : "No folders or groups");
            GuiCompat.tooltip(graphics, Component.literal(toggleTooltip), mouseX, mouseY);
        }
        renderContextMenu(graphics, rawMouseX, rawMouseY);
    }

    /**
     * While a context menu is open it takes every click, even outside the panel. A left click on
     * an item runs that item, and a click off the menu closes it.
     */
    public boolean panelMouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event == null) return false;
        if (contextMenuOpen) {
            if (SdlInputCompat.legacyMouseButton(event) == 0 && handleContextMenuClick(event.x(), event.y())) return true;
            if (!isMouseOverContextMenu(event.x(), event.y())) closeContextMenu();
            return true;
        }
        if (!contains(event.x(), event.y())) return false;
        layoutHeaderControls();

        // A left click on the search box focuses it and is always consumed. Any other click inside
        // the panel removes the focus from the box.
        if (SdlInputCompat.legacyMouseButton(event) == 0 && searchBox.isMouseOver(event.x(), event.y())) {
            searchBox.setFocused(true);
            return InputCompat.mouseClicked(searchBox, event, doubleClick) || true;
        }
        searchBox.setFocused(false);
        if (backButton.mouseClicked(event, doubleClick)) return true;
        if (folderToggleButton.visible && folderToggleButton.mouseClicked(event, doubleClick)) return true;
        // Clicks in the header area that hit no widget are consumed so they do not reach the list.
        if (event.y() < listTop) return true;

        ListEntry entry = entryAt(event.x(), event.y());
        // A right click on empty space clears the multi-selection and, if something was selected,
        // switches to create mode. A right click on a row outside the multi-selection selects only
        // that row. A right click on a multi-selected row keeps the set, so the menu acts on all
        // of it.
        if (SdlInputCompat.legacyMouseButton(event) == 1) {
            if (entry == null) {
                WaypointListSelectionController.clearMultiSelection(this);
                if (selected != null) enterCreateMode(false);
            } else if (multiSelectedIds.isEmpty() || !multiSelectedIds.contains(entry.waypoint.getId())) {
                WaypointListSelectionController.clearMultiSelection(this);
                selectWaypoint(entry.waypoint);
            }
            openContextMenu(entry, (int)event.x(), (int)event.y());
            return true;
        }
        // Middle and other buttons are consumed without effect.
        if (SdlInputCompat.legacyMouseButton(event) != 0) return true;
        if (WaypointListScrollbarInput.mouseClicked(this, event)) return true;
        if (entry == null || entry.waypoint == null) {
            WaypointListSelectionController.clearMultiSelection(this);
            selectWaypoint(null);
            return true;
        }
        // The edit zone opens the editor unless the waypoint or one of its containers is locked,
        // and it never changes the selection.
        if (event.x() >= listLeft + listWidth - EDIT_ZONE_WIDTH) {
            if (actions != null && !isWaypointLockedIncludingContainers(entry.waypoint)) {
                actions.edit(entry.waypoint.getId());
            }
            return true;
        }
        boolean handledCurrentInput = WaypointListSelectionController.onListEntryClick(this, entry, event.x());
        // A double click cancels any armed drag. On a group it also focuses the map on the
        // members' average position with the child-reveal width before the base double-click
        // handling runs.
        if (doubleClick && !UiInputUtil.isShiftDown() && !isOverFoldControl(entry, event.x())) {
            draggingEntry = null;
            draggingActive = false;
            if (entry.waypoint.getType() == Waypoint.Type.GROUP && actions != null) {
                double[] teleport = mapPosition(entry.waypoint);
                actions.focus(entry.waypoint.getId(), teleport[0], teleport[1], childRevealHalfWidth(entry.waypoint));
            }
            handleListEntryDoubleClick(entry);
            return true;
        }
        if (WaypointListRules.shouldArmListDrag(handledCurrentInput, doubleClick,
                isOverFoldControl(entry, event.x()), isDragStartAllowed(entry, event.x()))) {
            draggingEntry = entry;
            draggingActive = false;
            draggingStartX = (int)event.x();
            draggingStartY = (int)event.y();
        }
        // A single click on a row outside its fold control pans the map to it. Folders are skipped
        // because the map is never given a folder.
        if (!isOverFoldControl(entry, event.x()) && entry.waypoint.getType() != Waypoint.Type.FOLDER && actions != null) {
            double[] teleport = mapPosition(entry.waypoint);
            actions.focus(entry.waypoint.getId(), teleport[0], teleport[1], focusHalfWidth(entry.waypoint));
        }
        return true;
    }

    /**
     * Drags and releases are forwarded while the pointer is inside the panel or a row drag is in
     * progress, so a drag keeps working after leaving the panel. The fallback handlers return
     * false, so nothing else claims the event.
     */
    public boolean panelMouseDragged(MouseButtonEvent event, double dx, double dy) {
        return event != null && (contains(event.x(), event.y()) || draggingEntry != null)
                && WaypointListMouseDragHandler.mouseDragged(this, event, dx, dy, (e, ignoredDx, ignoredDy) -> false);
    }

    public boolean panelMouseReleased(MouseButtonEvent event) {
        if (event != null && (contains(event.x(), event.y()) || draggingEntry != null)) {
            if (backButton != null) backButton.mouseReleased(event);
            if (folderToggleButton != null) folderToggleButton.mouseReleased(event);
            return WaypointListMouseDragHandler.mouseReleased(this, event, e -> false);
        }
        return false;
    }

    public boolean panelMouseScrolled(double mouseX, double mouseY, double dx, double dy) {
        return contains(mouseX, mouseY) && mouseScrolled(mouseX, mouseY, dx, dy);
    }

    /**
     * Keys and characters are consumed only while the search box has focus.
     */
    public boolean panelKeyPressed(KeyEvent event) {
        return event != null && searchBox != null && searchBox.isFocused() && InputCompat.keyPressed(searchBox, event);
    }

    public boolean panelCharTyped(CharacterEvent event) {
        return event != null && searchBox != null && searchBox.isFocused() && InputCompat.charTyped(searchBox, event);
    }

    public String selectedWaypointIdForMap() {
        return selected != null && selected.getType() != Waypoint.Type.FOLDER ? selected.getId() : null;
    }

    /**
     * A null id clears the selection. An id the manager does not know is ignored. Otherwise the
     * waypoint's group and folder path are unfolded and persisted, and the search is cleared so
     * the row cannot be filtered out. After the list is rebuilt, the row is selected and scrolled
     * toward the middle.
     */
    public void selectWaypointForMap(String waypointId) {
        if (waypointId == null) {
            closeContextMenu();
            WaypointListSelectionController.clearMultiSelection(this);
            selectWaypoint(null);
            return;
        }
        var manager = WaypointsClient.waypointManager;
        Waypoint match = manager != null ? manager.getById(waypointId) : null;
        if (match == null) return;
        closeContextMenu();
        WaypointListSelectionController.clearMultiSelection(this);
        if (nav() != null) nav().resetToRoot();
        String groupId = manager.getGroupIdForWaypoint(waypointId);
        if (groupId != null) foldedGroupIds.remove(groupId);
        for (String folderId : manager.getFolderPathForWaypoint(waypointId)) foldedFolderIds.remove(folderId);
        persistFoldedGroupsForCurrentContext();
        persistFoldedFoldersForCurrentContext();

        if (searchBox != null && !searchBox.getValue().isEmpty()) searchBox.setValue("");
        applySearchFilter();
        rebuildList();
        selectWaypoint(match);
        for (int i = 0; i < listEntries.size(); i++) {
            if (waypointId.equals(listEntries.get(i).waypoint.getId())) {
                // The cache is cleared before ensureLayoutCache so row tops come from the rebuilt
                // list. It is cleared again afterwards because changing the scroll leaves the
                // cached tops stale.
                layoutRowTops = null;
                ensureLayoutCache();
                // For listTop 72, listHeight 241 and row height 20, centeredTop is 72+110=182. A
                // row whose top is at 300 raises the scroll by 118, clamped to the content range.
                int centeredTop = listTop + Math.max(0, (listHeight - listRowHeight) / 2);
                listScroll = clampListScroll(listScroll + rowTopForIndex(i) - centeredTop, (int)Math.ceil(layoutContentHeight));
                layoutRowTops = null;
                break;
            }
        }
    }

    /**
     * The map works in horizontal coordinates, so x and z of the teleport position are kept and y
     * is dropped.
     */
    private double[] mapPosition(Waypoint waypoint) {
        double[] coords = teleportPosition(waypoint);
        return new double[] { coords[0], coords[2] };
    }

    /**
     * Returns NaN when there is no manager, no enclosing group or no positive finite radius. A
     * group gets 1.2 times its collapse radius and a member 0.65 times, so a radius of 32 gives
     * 38.4 and 20.8.
     */
    private static double focusHalfWidth(Waypoint waypoint) {
        var manager = WaypointsClient.waypointManager;
        if (waypoint == null || manager == null) return Double.NaN;
        String groupId = waypoint.getType() == Waypoint.Type.GROUP
                ? waypoint.getId()
                : manager.getGroupIdForWaypoint(waypoint.getId());
        Waypoint group = groupId != null ? manager.getById(groupId) : null;
        if (group == null || group.getType() != Waypoint.Type.GROUP) return Double.NaN;
        double visibleRadius = groupCollapseDistance(group);
        if (!Double.isFinite(visibleRadius) || visibleRadius <= 0.0) return Double.NaN;
        return waypoint.getType() == Waypoint.Type.GROUP ? visibleRadius * 1.2 : visibleRadius * 0.65;
    }

    private static double childRevealHalfWidth(Waypoint group) {
        if (group == null || group.getType() != Waypoint.Type.GROUP) return Double.NaN;
        double visibleRadius = groupCollapseDistance(group);
        return Double.isFinite(visibleRadius) && visibleRadius > 0.0 ? visibleRadius * 0.65 : Double.NaN;
    }

    /**
     * A per-group override wins over the configured distance. Without a config the distance is 32.
     */
    private static double groupCollapseDistance(Waypoint group) {
        double global = WaypointsClient.getConfig() != null ? WaypointsClient.getConfig().groupCollapseDistance : 32.0;
        if (group == null) return global;
        return group.hasGroupCollapseDistanceOverride() ? group.getGroupCollapseDistanceOverride() : global;
    }

    /**
     * The bounds are half-open: the right and bottom edges fall outside the panel.
     */
    private boolean contains(double mouseX, double mouseY) {
        return mouseX >= panelLeft && mouseX < panelLeft + panelWidth
                && mouseY >= panelTop && mouseY < panelTop + panelHeight;
    }

    /**
     * Draws a 16 px icon 20 px left of rightX, centered vertically in the row. A locked waypoint
     * gets the lock icon. Otherwise the pencil is tinted with the waypoint's RGB, and alpha is
     * scaled to 0–255 and clamped, so 0.5 gives 128.
     */
    void renderEditStateIcon(GuiGraphics graphics, Waypoint waypoint, int rightX, int rowY, int rowHeight, float alpha) {
        int zone = 16;
        int zoneX = rightX - 20;
        int zoneY = rowY + (rowHeight - zone) / 2;
        if (isWaypointLockedIncludingContainers(waypoint)) {
            WaypointListRenderUtil.renderLockIcon(graphics, LOCK_ICON_TEX, zoneX, zoneY, zone, zone, waypoint.getColor(), alpha);
            return;
        }
        int a = Math.max(0, Math.min(255, Math.round(alpha * 255f)));
        int rgb = waypoint != null ? waypoint.getColor() & 0xFFFFFF : 0xFFFFFF;
        GuiCompat.blit(graphics, PENCIL_ICON, zoneX, zoneY, 0, 0, zone, zone, 16, 16, (a << 24) | rgb);
    }

    /**
     * "Edit Waypoint" is inserted after any leading Teleport entries, and only when the menu
     * actually opened on a waypoint, actions exist and the waypoint is not locked.
     */
    @Override
    void openContextMenu(ListEntry entry, int mouseX, int mouseY) {
        super.openContextMenu(entry, mouseX, mouseY);
        if (!contextMenuOpen || entry == null || entry.waypoint == null || actions == null) return;
        if (isWaypointLockedIncludingContainers(entry.waypoint)) return;
        int insertAt = 0;
        while (insertAt < contextMenuActions.size() && "Teleport".equals(contextMenuActions.get(insertAt).label)) insertAt++;
        Waypoint waypoint = entry.waypoint;
        contextMenuActions.add(insertAt, new ContextAction("Edit Waypoint", false,
                () -> actions.edit(waypoint.getId())));
    }

    @Override
    boolean canTeleportFromContextMenu() {
        return actions != null;
    }

    @Override
    void teleportToWaypoint(Waypoint waypoint) {
        if (waypoint == null || actions == null) return;
        double[] coords = teleportPosition(waypoint);
        actions.teleport(waypoint.getId(), coords[0], coords[1], coords[2]);
    }

    @Override
    void createQuickWaypointFromContext() {
        if (actions != null) actions.create();
    }

    /**
     * The default position is the block's center, one block up: x+0.5, y+1, z+0.5. A clump uses
     * the manager's average when one is available. A group averages its non-null members with the
     * same offsets. An empty group or a failed clump average falls back to the waypoint's own
     * position.
     */
    private static double[] teleportPosition(Waypoint waypoint) {
        var manager = WaypointsClient.waypointManager;
        double[] fallback = new double[] {
                waypoint.getX() + 0.5,
                waypoint.getY() + 1.0,
                waypoint.getZ() + 0.5
        };
        if (manager == null) return fallback;
        if (waypoint.getType() == Waypoint.Type.CLUMP) {
            double[] sum = new double[3];
            if (manager.clumpAverageInto(waypoint.getId(), sum)) {
                return new double[] { sum[0] + 0.5, sum[1] + 1.0, sum[2] + 0.5 };
            }
        }
        if (waypoint.getType() == Waypoint.Type.GROUP) {
            List<Waypoint> members = manager.getGroupMembers(waypoint.getId());
            if (members != null && !members.isEmpty()) {
                double sx = 0.0;
                double sy = 0.0;
                double sz = 0.0;
                int count = 0;
                for (Waypoint member : members) {
                    if (member == null) continue;
                    sx += member.getX() + 0.5;
                    sy += member.getY() + 1.0;
                    sz += member.getZ() + 0.5;
                    count++;
                }
                if (count > 0) return new double[] { sx / count, sy / count, sz / count };
            }
        }
        return fallback;
    }

    /**
     * Callbacks the host map screen supplies. focus receives a map x and z and a half-width that
     * may be NaN when no group radius applies.
     */
    public interface Actions {
        void edit(String waypointId);
        void teleport(String waypointId, double x, double y, double z);
        void create();
        void focus(String waypointId, double x, double z, double radius);
    }
}
