/*
 * Builds the main waypoint list and editor screen on top of the state fields in
 * WaypointListScreenState, and hands almost every behaviour to static controller, model and action
 * classes, each of which receives this screen and reads or writes those shared fields
 * (listEntries, listScroll, selected, multiSelectedIds, the fold sets and the undo stacks).
 * Constructors chain into one package-private constructor that stores the create or select request
 * and re-sorts the menu. Layout runs through init, which calls back into
 * finishInitLayoutAndRestoreSelection in a fixed order: widgets, visibility snapshot, scroll
 * widgets, footer, filter, list rebuild, then selection restore. Input overrides first check
 * whether the scale animation blocks input and then pass a lambda to super so a handler can fall
 * back to default behaviour. Mutations usually save, re-filter, rebuild and reselect in that
 * order.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.SystemFolderService;
import com.rennotec.client.UiScale;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointMenuNavigation;
import com.rennotec.client.WorldBlockIconService;
import com.rennotec.client.compat.CompatId;
import com.rennotec.client.label.preset.LabelPresetStore;
import com.rennotec.client.sharing.PartyPersonalFolderService;
import com.rennotec.client.sharing.PartySyncService;
import com.rennotec.client.sharing.WaypointSharingService;

import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Main waypoint list/editor screen. Kept as the public API; state and orchestration live in focused class layers. */
public class WaypointListScreen extends WaypointListScreenState {

    private static final Logger LOGGER = LoggerFactory.getLogger("rennoTec");

    /**
     * Icon id used as the fallback when a clump's block icon lookup has nothing better, passed as
     * the default into the lookup below.
     */
    static final String DEFAULT_ICON_ID = "minecraft:grass_block";

    static final String DEFAULT_BLOCK_ICON_ID = "rennotec:default_block";

    /**
     * The ids wrapped in double underscores are dropdown entry ids rather than real block ids, so
     * they mark special choices such as the default block or a mixed selection.
     */
    static final String DEFAULT_BLOCK_DROPDOWN_ID = "__rennotec_default_block__";

    static final String MULTIPLE_BLOCKS_DROPDOWN_ID = "__rennotec_multiple_blocks__";

    static final String MULTIPLE_CUSTOM_ICONS_DROPDOWN_ID = "__rennotec_multiple_custom_icons__";

    static final int LIST_ROW_HEIGHT = 22;
    static final int LIST_ROW_GAP = 4;
    /**
     * Equals LIST_ROW_HEIGHT plus LIST_ROW_GAP (22 + 4), the vertical distance from one row's top
     * to the next.
     */
    static final int LIST_SPACING = 26;
    static final int LIST_INNER_PADDING = 8;
    static final int LIST_SCROLL_PADDING = 36;
    static final int CONTEXT_ROW_HEIGHT = 18;
    static final int CONTEXT_PAD = 4;
    static final int CONTEXT_HPAD = 8;
    static final int GROUP_FOLD_BUTTON_W = 12;
    static final int FOLDER_FOLD_BUTTON_W = 16;
    static final int FOLDER_ICON_TEXT_GAP = 5;
    /**
     * Length in milliseconds of the scale animation; while that animation blocks input the mouse
     * handlers below consume events without acting.
     */
    static final long SCALE_ANIM_DURATION_MS = 240L;

    static final Identifier LOCK_ICON_TEX = CompatId.of("rennotec", "textures/gui/icons/lock.png");
    static final Identifier COLLAPSE_ICON_TEX = CompatId.of("rennotec", "textures/gui/icons/collapse.png");
    static final Identifier EYEDROPPER_ICON_TEX = CompatId.of("rennotec", "textures/gui/icons/eyedropper.png");
    static final Identifier RESET_ICON_TEX = CompatId.of("rennotec", "textures/gui/icons/reset.png");
    static final Identifier OPEN_MENU_ICON_TEX = CompatId.of("rennotec", "textures/gui/icons/open_menu.png");
    static final Identifier LABEL_STYLIST_ICON_TEX = CompatId.of("rennotec", "textures/gui/icons/nav_label_stylist.png");
    static final Identifier FOLDER_OPEN_ICON_TEX = CompatId.of("rennotec", "textures/gui/icons/folder_open.png");
    private static final Identifier FOLDER_HALF_ICON_TEX = CompatId.of("rennotec", "textures/gui/icons/folder_half.png");
    private static final Identifier FOLDER_CLOSED_ICON_TEX = CompatId.of("rennotec", "textures/gui/icons/folder_closed.png");

    /**
     * Both debug switches are compile-time false, so any code guarded by them is skipped in normal
     * builds.
     */
    static final boolean DEBUG_FOLDER_TOP_DROP = false;
    static final boolean DEBUG_DROP_TARGET = false;
    /**
     * Number of colour swatches offered in the quick colour row.
     */
    static final int QUICK_COLOR_SWATCH_COUNT = 9;

    /**
     * The public constructors each fill one more argument with null or false and chain down to the
     * package-private constructor, so every path ends with mapEditorOnly set only by the two map
     * factories.
     */
    public WaypointListScreen() {
        this(null);
    }

    public WaypointListScreen(String initialSelectedId) {
        this(initialSelectedId, null);
    }

    public WaypointListScreen(String initialSelectedId, BlockPos initialCreatePos) {
        this(initialSelectedId, initialCreatePos, null);
    }

    public WaypointListScreen(
        String initialSelectedId,
        BlockPos initialCreatePos,
        WaypointCreatePreset initialCreatePreset
    ) {
        this(initialSelectedId, initialCreatePos, initialCreatePreset, false);
    }

    /**
     * Package-private so only the public overloads and the map factories choose whether the screen
     * runs as a map-only editor.
     */
    WaypointListScreen(
        String initialSelectedId,
        BlockPos initialCreatePos,
        WaypointCreatePreset initialCreatePreset,
        boolean mapEditorOnly
    ) {
        super(initialSelectedId, initialCreatePos, initialCreatePreset, mapEditorOnly);
        // Logs each construction, which also happens again for every new instance created by the
        // factories.
        LOGGER.info("WaypointListScreen constructor called");
        // Ensure the menu open applies the menu sort based on up-to-date data.
        try {
            // The sort is applied before the first init so the list built there already reflects
            // current data; with no player the manager receives a null position.
            if (WaypointsClient.waypointManager != null) {
                Minecraft mc = Minecraft.getInstance();
                WaypointsClient.waypointManager.applyWaypointMenuSortNow(mc != null && mc.player != null ? mc.player.blockPosition() : null);
            }
        } catch (Throwable ignored) {
            // ignore
        }
    }

    /**
     * Opens a map-only editor in create mode at the given position with no preselected waypoint.
     */
    public static WaypointListScreen mapCreateEditor(BlockPos position) {
        return new WaypointListScreen(null, position, null, true);
    }

    /**
     * Opens a map-only editor on an existing waypoint by id, with no create position.
     */
    public static WaypointListScreen mapEditEditor(String waypointId) {
        return new WaypointListScreen(waypointId, null, null, true);
    }

    /**
     * Picks the menu scale by shrinking the configured base scale until the layout fits the real
     * window, then snapping the result through UiScale.
     */
    static float computeMenuScreenScale(Minecraft mc, ModConfig cfg, int actualW, int actualH) {
        float baseScale = UiScale.menuScaleFactor(mc, cfg);
        // With no usable size or window the base scale is returned untouched, so the fit logic
        // below never divides by a zero size.
        if (actualW <= 0 || actualH <= 0 || mc == null || mc.getWindow() == null) {
            return baseScale;
        }

        float desiredGuiScale = Mth.clamp(UiScale.menuTargetGuiScale(mc, cfg), 0.25f, 5.0f);
        // The comfortable fit assumes a 980 x 620 layout; for a 1920 x 1080 window it is
        // min(1.959, 1.742) = 1.742.
        float comfortableFit = Math.min(actualW / 980.0f, actualH / 620.0f);
        // The minimum layout fit uses a smaller reference area (640 x 360 at a target of 3 or
        // more, otherwise 760 x 420), allowing a larger scale when the user asked for big UI.
        float minimumLayoutFit = desiredGuiScale >= 3.0f
            ? Math.min(actualW / 640.0f, actualH / 360.0f)
            : Math.min(actualW / 760.0f, actualH / 420.0f);
        float fitScale = comfortableFit;
        // Above a target of 2 the fit blends toward the minimum fit: at target 2.5, t = 0.5, and
        // with fits 1.742 and 2.526 the result is 1.742 + 0.5 * 0.784 = 2.134; from target 3 on
        // the minimum fit is used fully.
        if (desiredGuiScale > 2.0f) {
            float t = desiredGuiScale >= 3.0f ? 1.0f : Mth.clamp(desiredGuiScale - 2.0f, 0.0f, 1.0f);
            fitScale = Mth.lerp(t, comfortableFit, Math.max(comfortableFit, minimumLayoutFit));
        }
        // The fit can only lower the scale, never raise it above the base; for an 800 x 480 window
        // at target 2 the fit is 0.774, so a base of 2 drops to 0.774.
        float allowedMax = Math.min(baseScale, fitScale);
        // The lower bound of 0.25 keeps tiny windows from collapsing the UI, while the unclamped
        // allowedMax is still passed on so snapping knows the real fit limit.
        float scale = Mth.clamp(allowedMax, 0.25f, baseScale);
        return UiScale.snapMenuScaleFactor(mc, scale, allowedMax);
    }

    @Override
    protected void init() {
        // Logs the current screen size on each init, which runs on first open and again on every
        // resize.
        LOGGER.info("WaypointListScreen.init called - width: {}, height: {}", this.width, this.height);

        // The coordinator builds all widgets and later calls finishInitLayoutAndRestoreSelection
        // with the values it saved from the previous layout.
        WaypointListInitControlsCoordinator.initScreen(this);
    }

    /**
     * Called by the init coordinator after the main controls exist; the prev* arguments are the
     * selection and editor values captured before widgets were rebuilt, so a resize does not lose
     * in-progress edits.
     */
    void finishInitLayoutAndRestoreSelection(
        int panelPadding,
        int btnH,
        int footerActionY,
        boolean prevInitialized,
        String prevSelectedId,
        String prevName,
        String prevX,
        String prevY,
        String prevZ,
        float prevHue,
        float prevSat,
        float prevVal
    ) {
        // Property widgets must be positioned before the visibility snapshot, because the snapshot
        // records what each details widget should show.
        WaypointListDetailsStateController.layoutPropertiesWidgets(this);

        WaypointListDetailsStateController.snapshotDetailsDesiredVisibility(this);

        // Layout/create scroll widgets based on expanded/collapsed state.
        WaypointListDetailsStateController.layoutDetailsScrollWidgets(this);

        // Bottom action row.
        WaypointListInitControlsCoordinator.initFooterActionButtons(this, panelPadding, btnH, footerActionY);

        // The search filter runs before rebuildList because the rebuild reads the filtered
        // results; calling them in the other order would show a stale list.
        applySearchFilter();
        rebuildList();

        // Selection is restored last, once the list entries and the footer buttons exist, so the
        // restored selection can scroll to its row and update button states.
        WaypointListInitControlsCoordinator.restoreSelectionStateAfterInit(
            this,
            prevInitialized,
            prevSelectedId,
            prevName,
            prevX,
            prevY,
            prevZ,
            prevHue,
            prevSat,
            prevVal
        );
    }
    void onNameFieldChanged(String value) {
        WaypointListFieldChangeController.onNameFieldChanged(this, value);
    }

    @Override
    public void tick() {
        super.tick();
        // Passes one timestamp per tick so all time-based work in the tick controller, such as
        // delayed saves or animations, uses the same clock reading.
        WaypointListTickController.tick(this, System.currentTimeMillis());
    }

    @Override
    public void removed() {
        super.removed();
        // Undo history is persisted after the screen is removed so reopening the menu in the same
        // context can reload it through loadUndoHistoryForCurrentContextIfNeeded.
        WaypointListTickController.persistUndoHistoryForCurrentContext(this);
    }

    public void onExternalNavigationChanged() {
        onNavigationChanged();
    }

    void loadUndoHistoryForCurrentContextIfNeeded() {
        // The store returns the new loaded flag, so the stacks are filled at most once until that
        // flag is reset.
        undoHistoryLoaded = WaypointUndoHistoryStore.loadCurrentIfNeeded(undoHistoryLoaded, undoStack, redoStack);
    }

    public void requestRefresh() {
        // Only sets a flag; the actual refresh happens later, which lets several requests in one
        // frame collapse into one rebuild.
        refreshRequested = true;
    }

    int sc(int v) { return WaypointListViewportModel.sc(v); }
    int scCeil(int v) { return WaypointListViewportModel.scCeil(v); }

    void applySearchFilter() {
        WaypointListSearchListModel.applySearchFilter(this);
    }

    ModConfig.WaypointMenuSortOrder currentSortOrder() {
        return WaypointListRules.currentSortOrder(WaypointsClient.getConfig());
    }

    /**
     * Shows the sort warning at most once per screen while the sort order is not custom, because
     * after the first toast the flag makes later calls return early.
     */
    void warnSortOverrideIfNeeded() {
        if (dragSortWarningShown || isCustomSortOrder()) {
            return;
        }
        showStatusToast(WaypointListSearchListModel.sortOverrideWarningMessage(currentSortOrder()));
        dragSortWarningShown = true;
    }

    int rowTopForIndex(int index) {
        // The layout cache must be current before reading layoutRowTops, otherwise row tops from
        // an old list could be used.
        ensureLayoutCache();
        return WaypointListViewportModel.rowTopForIndex(index, layoutRowTops, listTop, listScroll, listSpacing);
    }

    void clearMultiSelection() {
        WaypointListSelectionController.clearMultiSelection(this);
    }

    // Apply a generic action to the selected waypoints.
    void applyMultiAction(MultiAction action, List<Waypoint> selection) {
        Waypoint result = WaypointMultiActionService.applyAction(
            action,
            selection,
            WaypointsClient.waypointManager,
            WaypointsClient.getConfig(),
            this::applyDefaultLabelPreset,
            this::showStatusToast
        );
        if (result == null) {
            return;
        }
        // On success the data is saved, the filter is reapplied, the multi-selection is dropped
        // and the returned waypoint becomes the single selection, in that order so the selection
        // points at a row that exists after filtering.
        WaypointsClient.saveWaypoints();
        applySearchFilter();
        clearMultiSelection();
        selectWaypoint(result);
    }
    // Combine multiple clumps into one clump while keeping individual waypoints.
    void combineSelectedClumps(List<Waypoint> selection) {
        // Fewer than two clumps cannot be combined, so null or single selections return before
        // touching the manager.
        if (selection == null || selection.size() < 2) return;
        Waypoint result = WaypointMultiActionService.combineClumps(selection, WaypointsClient.waypointManager, this::showStatusToast);
        if (result == null) return;
        WaypointsClient.saveWaypoints();
        applySearchFilter();
        clearMultiSelection();
        selectWaypoint(result);
    }

    // Delete all selected waypoints.
    void deleteSelection(List<Waypoint> selection) {
        // The minecraft reference is passed as a supplier so the delete action reads it when it
        // runs rather than at call time.
        WaypointListDeleteActions.deleteSelection(this, () -> minecraft, selection);
    }
    // Select every waypoint within the current folder/group scope.
    void selectAllInScope() {
        WaypointListSelectionController.selectAllInScope(this);
    }
    // Copy the current selection to the clipboard.
    boolean copySelectionToClipboard() {
        return WaypointListClipboardDimensionActions.copySelectionToClipboard(this);
    }

    boolean cutSelectionToClipboard() {
        return WaypointListClipboardDimensionActions.cutSelectionToClipboard(this);
    }

    void copySelectedCoordsToClipboard() {
        WaypointListClipboardDimensionActions.copySelectedCoordsToClipboard(this);
    }

    boolean tryPasteCoordsIntoCreateDraftFromClipboard() {
        return WaypointListClipboardDimensionActions.tryPasteCoordsIntoCreateDraftFromClipboard(this);
    }

    boolean tryPasteCoordsIntoSelectedNormalFromClipboard() {
        return WaypointListClipboardDimensionActions.tryPasteCoordsIntoSelectedNormalFromClipboard(this);
    }

    boolean tryPasteImportFromClipboard() {
        return WaypointListClipboardDimensionActions.tryPasteImportFromClipboard(this);
    }
    DimensionOption conversionTargetForWaypoint(Waypoint waypoint) {
        return WaypointListClipboardDimensionActions.conversionTargetForWaypoint(this, waypoint);
    }
    String conversionLabelForWaypoint(Waypoint waypoint) {
        return WaypointListClipboardDimensionActions.conversionLabelForWaypoint(this, waypoint);
    }

    void copyWaypointToConvertedDimensionAndNavigate(Waypoint waypoint, DimensionOption targetDimension) {
        WaypointListClipboardDimensionActions.copyWaypointToConvertedDimensionAndNavigate(this, waypoint, targetDimension);
    }
    /**
     * Uses half-open bounds: a point at exactly x + width or y + height counts as outside the
     * button.
     */
    boolean isDragOverDimensionButton(double mx, double my) {
        return dimensionButton != null
            && dimensionButton.visible
            && dimensionButton.active
            && mx >= dimensionButton.getX()
            && mx < dimensionButton.getX() + dimensionButton.getWidth()
            && my >= dimensionButton.getY()
            && my < dimensionButton.getY() + dimensionButton.getHeight();
    }
    /**
     * A drop onto the dimension button is only allowed while dragging at most one entry, that
     * entry is a NORMAL waypoint, and the current menu dimension has a conversion target.
     */
    boolean isDragEligibleForDimensionDrop() {
        return draggingActive
            && dragSelectionIds.size() <= 1
            && draggingEntry != null
            && draggingEntry.waypoint != null
            && draggingEntry.waypoint.getType() == Waypoint.Type.NORMAL
            && WaypointDimensionCopyService.dragDropConvertTarget(menuDimension) != null;
    }

    // Clear focus state on all text fields so they stop rendering their caret/highlight.
    void clearTextInputFocus() {
        // Besides removing widget focus, this clears the edit-undo markers, so the next field edit
        // starts a new undo step instead of extending the previous one.
        WaypointListTextInputFocus.clear(nameField, xField, yField, zField, searchBox);
        setFocused(null);
        editUndoCaptured = false;
        editUndoKey = null;
    }

    boolean isAnyTextInputFocused() {
        return WaypointListTextInputFocus.anyFocused(nameField, xField, yField, zField, searchBox);
    }

    void pushUndoState() {
        WaypointListUndoController.pushUndoState(this);
    }

    void pushUndoState(UndoState state) {
        WaypointListUndoController.pushUndoState(this, state);
    }

    void pushUndoStateForEditIfNeeded(String key) {
        WaypointListUndoController.pushUndoStateForEditIfNeeded(this, key);
    }

    void undo() {
        WaypointListUndoController.undo(this);
    }

    void redo() {
        WaypointListUndoController.redo(this);
    }

    UndoState captureUndoState() {
        return WaypointListUndoController.captureUndoState(this);
    }

    void restoreUndoState(UndoState state) {
        WaypointListUndoController.restoreUndoState(this, state);
    }


    /** Lock/unlock the given waypoints. */
    void toggleLockSelection(List<Waypoint> selection) {
        WaypointListLockActions.toggle(
            selection,
            WaypointsClient.waypointManager,
            this::showStatusToast,
            this::pushUndoState,
            this::rebuildList,
            this::updateActionButtons
        );
    }

    /**
     * Removing from a group re-filters, clears the multi-selection and rebuilds the list through
     * the callbacks passed in.
     */
    void removeFromGroup(String groupId, List<Waypoint> selection) {
        WaypointListContainerActions.removeFromGroup(
            groupId,
            selection,
            WaypointsClient.waypointManager,
            this::showStatusToast,
            this::pushUndoState,
            this::applySearchFilter,
            this::clearMultiSelection,
            this::rebuildList,
            this::updateActionButtons
        );
    }

    /**
     * Same as removeFromGroup but also passes the deaths-folder check, letting the action treat
     * that folder differently.
     */
    void removeFromFolder(String folderId, List<Waypoint> selection) {
        WaypointListContainerActions.removeFromFolder(
            folderId,
            selection,
            WaypointsClient.waypointManager,
            this::isDeathsFolderId,
            this::showStatusToast,
            this::pushUndoState,
            this::applySearchFilter,
            this::clearMultiSelection,
            this::rebuildList,
            this::updateActionButtons
        );
    }

    /**
     * Creates a folder with the fixed name "New Folder" inside the current navigation scope.
     */
    void createFolderFromContext() {
        createFolder("New Folder");
    }

    void createSharedFolderFromContext() {
        WaypointListCreateActions.createEmptySharedFolder(this);
    }

    void createGroupFromContext() {
        WaypointListCreateActions.createEmptyGroup(this);
    }

    private void createFolder(String name) {
        // The new folder is nested only when navigation is scoped to a folder; in a group scope or
        // at the root it has no parent.
        String parentFolderId = nav() != null && nav().activeType() == WaypointMenuNavigation.ScopeType.FOLDER
            ? nav().activeId()
            : null;
        Waypoint parent = parentFolderId != null ? WaypointsClient.waypointManager.getById(parentFolderId) : null;
        // System folders refuse subfolders: the toast is shown and nothing is created or pushed to
        // undo.
        if (WaypointsClient.isSystemDeathsFolder(parent) || WaypointsClient.isSystemHopliteFolder(parent)) {
            showStatusToast("System folders cannot contain subfolders.");
            return;
        }
        WaypointListCreateActions.createFolderFromContext(
            WaypointsClient.waypointManager,
            name,
            parentFolderId,
            this::showStatusToast,
            this::pushUndoState,
            this::applySearchFilter,
            this::rebuildList,
            this::selectWaypoint
        );
    }

    void openCreateMenu() {
        ScreenPopupHost.open(this, new WaypointCreateMenuScreen(this));
    }

    void openInvitationInbox() {
        // The inbox is tied to the menu's dimension id, so nothing opens while no dimension is
        // set.
        if (menuDimension != null) {
            ScreenPopupHost.open(this, new SharingInvitationInboxScreen(this, menuDimension.dimensionId));
        }
    }

    void createQuickWaypointFromContext() {
        WaypointListCreateActions.createQuickWaypointFromContext(this, minecraft);
    }

    boolean isDeathsFolderId(String folderId) {
        return WaypointMultiActionService.isDeathsFolderId(folderId, WaypointsClient.waypointManager);
    }

    boolean isHopliteFolderId(String folderId) {
        return WaypointMultiActionService.isHopliteFolderId(folderId, WaypointsClient.waypointManager);
    }

    /**
     * A waypoint is allowed in the Hoplite folder when it is an auto supply drop or an auto-pick
     * waypoint by either the waypoint's flag or the client's check.
     */
    boolean isAllowedHopliteFolderMember(Waypoint waypoint) {
        return SystemFolderService.isHopliteFolderMemberAllowed(waypoint,
            candidate -> candidate.isAutoSupplyDrop() || candidate.isAutoPickWaypoint() || WaypointsClient.isAutoPickWaypoint(candidate));
    }

    boolean isHopliteWaypoint(Waypoint waypoint) {
        // Uses the same three conditions as isAllowedHopliteFolderMember, plus a null check that
        // returns false.
        return waypoint != null && (waypoint.isAutoSupplyDrop() || waypoint.isAutoPickWaypoint() || WaypointsClient.isAutoPickWaypoint(waypoint));
    }

    /**
     * Returns null when the mouse is outside the list or when no row layout is cached, so callers
     * must handle a null entry.
     */
    ListEntry entryAt(double mouseX, double mouseY) {
        if (!isMouseOverList(mouseX, mouseY)) return null;
        ensureLayoutCache();
        if (layoutRowTops == null) return null;
        // Hit testing uses the per-row clip and reveal arrays, so rows that are partly hidden or
        // animating can be hit only where they are drawn.
        return WaypointListHitGeometry.entryAt(
            mouseY,
            listEntries,
            layoutRowTops,
            layoutRowClipTops,
            layoutRowClipBottoms,
            layoutRowReveal,
            listTop,
            listHeight,
            listRowHeight
        );
    }

    ResolvedDropTarget computeDropTarget(double mouseX, double mouseY, boolean multiDragging) {
        return WaypointListDropController.computeDropTarget(this, mouseX, mouseY, multiDragging);
    }

    void clearDragSelection() {
        WaypointListDragCollapseController.clearDragSelection(this);
    }

    void beginDragCollapseForSelection() {
        WaypointListDragCollapseController.beginDragCollapseForSelection(this);
    }

    void restoreDragCollapsedContainers() {
        WaypointListDragCollapseController.restoreDragCollapsedContainers(this);
    }

    void captureDragSelection() {
        WaypointListDragCollapseController.captureDragSelection(this);
    }

    DropTarget resolveEmptySpaceDropTargetForDrag() {
        return WaypointListDragCollapseController.resolveEmptySpaceDropTargetForDrag(this);
    }

    boolean isMouseOverList(double mouseX, double mouseY) {
        return WaypointListHitGeometry.listContains(mouseX, mouseY, listLeft, listTop, listWidth, listHeight);
    }

    boolean isDragStartAllowed(ListEntry entry, double mouseX) {
        // Deaths folder entries are fixed in place, and a drag may only begin when the mouse x
        // falls in the allowed part of the list row.
        return entry != null
            && !WaypointListDragRules.isFixedDeathsFolder(entry, this::isDeathsFolderId)
            && WaypointListRules.isDragStartAllowed(mouseX, listLeft, listWidth);
    }

    /**
     * Clamps against the list height plus listScrollPadding, so the list can scroll a little past
     * its last row.
     */
    double clampListScroll(double value, int contentHeight) {
        return WaypointListViewportModel.clampListScroll(value, contentHeight, listHeight, listScrollPadding);
    }

    boolean isDragOutOfContainer(double mouseX, int indent, boolean inContainer) {
        return WaypointListDropController.isDragOutOfContainer(this, mouseX, indent, inContainer);
    }

    List<ListEntry> getMultiDragEntriesInListOrder() {
        // Returns the dragged entries in list order, using the captured order first and the
        // multi-selection ids as the source of which entries count.
        return WaypointDragSelectionModel.entriesInListOrder(dragSelectionOrderedIds, multiSelectedIds, listEntries);
    }

    boolean handleDropMulti(ListEntry dragged, ListEntry target, boolean dropAfter, double mouseX, double mouseY, boolean allowMoveInto) {
        return WaypointListMultiDropActions.handleDropMulti(this, dragged, target, dropAfter, mouseX, mouseY, allowMoveInto);
    }

    boolean moveDragSelectionToRootFromContainer() {
        return WaypointListDragMoveOutActions.moveDragSelectionToRootFromContainer(this);
    }

    // ---------------------------------------------------------------------
    // Data / selection
    // ---------------------------------------------------------------------

    /**
     * Rebuilds the visible list of entries and clamps the scroll position to the new content height.
     */
    void rebuildList() {
        // The list is cleared and refilled in place, so other holders of listEntries see the new
        // rows.
        listEntries.clear();
        listEntries.addAll(WaypointListSearchListModel.buildListEntries(this));

        // Content height counts one spacing per row minus the trailing gap: 5 rows with spacing 26
        // and gap 4 give 5 * 26 - 4 = 126; an empty list gives 0.
        int content = listEntries.isEmpty() ? 0 : (listEntries.size() * listSpacing - listRowGap);
        listScroll = clampListScroll(listScroll, content);
        // The live hash is recomputed from the manager after each rebuild, giving later checks a
        // value to compare against to see whether the data changed.
        liveRefreshHash = WaypointListLiveHash.compute(WaypointsClient.waypointManager);
    }

    void enterCreateMode(boolean fillFromPlayer) {
        WaypointListCreateActions.enterCreateMode(this, fillFromPlayer);
    }

    void enterCreateModeAt(BlockPos pos) {
        WaypointListCreateActions.enterCreateModeAt(this, pos);
    }

    void enterCreateModeFromPreset(WaypointCreatePreset preset) {
        WaypointListCreateActions.enterCreateModeFromPreset(this, preset);
    }

    void clearCreateCoordHints() {
        WaypointListCreateActions.clearCreateCoordHints(this);
    }

    void applyCreateCoordHints(BlockPos pos) {
        WaypointListCreateActions.applyCreateCoordHints(this, pos);
    }

    void primaryAction() {
        WaypointListCreateActions.primaryAction(this);
    }

    void selectWaypoint(Waypoint waypoint) {
        WaypointListSelectionDetailsController.selectWaypoint(this, waypoint);
    }

    // -----------------------------------------------------------------------------
    // Edit anchor helpers (create-drafts should show type defaults, not leftovers)
    // -----------------------------------------------------------------------------

    Waypoint.LabelType getCurrentEditLabelType() {
        // An existing anchor waypoint supplies the label type; without one the create-draft type
        // defaults are used so a draft never inherits leftovers from the last selection.
        Waypoint anchor = currentEditAnchor();
        if (anchor != null) {
            return anchor.getLabelType();
        }
        ModConfig.TypeDefaults d = createDraftDefaults();
        // With neither an anchor nor defaults the label type falls back to INITIAL.
        return d != null ? WaypointListRules.normalizeLabelType(d.labelType) : Waypoint.LabelType.INITIAL;
    }

    Waypoint.DisplayMode getCurrentEditDisplayMode() {
        Waypoint anchor = currentEditAnchor();
        if (anchor != null) {
            return WaypointListRules.normalizeDisplayMode(anchor.getDisplayMode());
        }
        ModConfig.TypeDefaults d = createDraftDefaults();
        // Both branches go through normalizeDisplayMode, which also receives null when no defaults
        // exist.
        return WaypointListRules.normalizeDisplayMode(d != null ? d.displayMode : null);
    }

    void setEditLabelType(Waypoint.LabelType type) {
        WaypointListLabelStyleActions.setEditLabelType(this, type);
    }

    BlockPos currentDraftOrPlayerPosition() {
        // Coordinates typed in the fields win; only when they do not parse does this fall back to
        // the player's standing position, and it still returns null with no player.
        BlockPos pos = readPosFromFields();
        if (pos == null && minecraft != null && minecraft.player != null) {
            pos = WaypointsClient.standingWaypointPos(minecraft.player);
        }
        return pos;
    }

    @Override
    public void onPresetLibraryClosed() {
        // Reloads presets if needed after the preset library closes, so edits made there are
        // available here.
        LabelPresetStore.ensureLoaded();
    }

    @Override
    public void openPresetForEditing(String presetId) {
        WaypointListStyleEditingController.openPresetForEditing(this, presetId);
    }

    boolean isCurrentLockEnabled() {
        // In bulk mode the lock control reads as enabled when any selected waypoint is directly
        // locked; otherwise only the single selection's own lock counts, not a container lock.
        List<Waypoint> bulkSelection = currentBulkEditSelection();
        if (!bulkSelection.isEmpty() && currentBulkEditCollection() != null) {
            return WaypointListLockActions.anyDirectlyLocked(bulkSelection);
        }
        return selected != null && selected.isLocked();
    }

    boolean isCurrentWaypointVisible() {
        return WaypointListVisibilityActions.isCurrentVisible(currentBulkEditSelection(), currentBulkEditCollection(), selected);
    }

    void toggleCurrentWaypointVisible() {
        List<Waypoint> bulkSelection = currentBulkEditSelection();
        // Bulk path: the next state is the opposite of the current one, so a visible selection
        // becomes hidden and a hidden one becomes visible for every member.
        if (!bulkSelection.isEmpty() && currentBulkEditCollection() != null) {
            boolean nextVisible = !isCurrentWaypointVisible();
            setHidden(bulkSelection, !nextVisible);
            return;
        }
        if (selected != null) {
            // Single path: hidden is set to the current visibility, so visible becomes hidden and
            // hidden becomes visible.
            setHidden(List.of(selected), isCurrentWaypointVisible());
        }
    }

    void toggleCurrentLock() {
        List<Waypoint> bulkSelection = currentBulkEditSelection();
        // Uses the same bulk-or-single choice as visibility, then toggles through
        // toggleLockSelection so undo and the list refresh happen once.
        if (!bulkSelection.isEmpty() && currentBulkEditCollection() != null) {
            toggleLockSelection(bulkSelection);
            return;
        }
        if (selected != null) {
            toggleLockSelection(List.of(selected));
        }
    }

    void applyHexColorIfValid(String raw) {
        WaypointListColorPickerController.applyHexColorIfValid(this, raw);
    }

    // Whether the selected waypoint is locked, either by itself or by a containing folder/group.
    boolean isSelectedLockedIncludingContainers() {
        // Unlike isCurrentLockEnabled this also reports a lock coming from any folder or group
        // that holds the selection.
        return isWaypointLockedIncludingContainers(selected);
    }

    /** Tooltip describes why Details inputs are disabled (self-lock vs ancestor lock, folder/group wording). */
    Component lockedEditTooltip() {
        // Checks run in order and the first match sets the text: personal party folder ownership,
        // shared-folder viewer access, party edit rights for transient waypoints, then container
        // locks.
        if (!PartyPersonalFolderService.canEditCurrentFolderMetadata(WaypointsClient.waypointManager, selected)) {
            return Component.literal("Only this Party Folder member can change their personal folder.");
        }
        final WaypointSharingService.SharedFolderInfo shared =
            WaypointSharingService.get().containingSharedFolderFor(selected);
        if (shared != null && !WaypointSharingService.get().canEditFolder(shared)) {
            return Component.literal("Viewer access is read-only.");
        }
        final PartySyncService party = PartySyncService.get();
        final PartySyncService.Info partyInfo = party.snapshot();
        // The party message applies only when party info is present, the user cannot edit, and the
        // selected waypoint is one of the party's transient ids.
        if (selected != null && partyInfo.present() && !partyInfo.canEdit()
            && party.transientWaypointIds().contains(selected.getId())) {
            return Component.literal(partyInfo.ownerPaid()
                ? "Viewer access is read-only."
                : "A Patreon host or an online Patreon member is required to edit this Party Folder.");
        }
        Waypoint owner = selected != null ? WaypointsClient.waypointManager.lockedContainerFor(selected) : null;
        // With no locked container found, either the waypoint itself is locked or nothing is
        // selected, and the generic unlock hint is returned.
        if (owner == null) return Component.literal("Unlock waypoint to edit.");
        String type;
        // Folders and groups get their own wording; any other container type is described as a
        // waypoint.
        switch (owner.getType()) {
            case FOLDER -> type = "Folder";
            case GROUP -> type = "Group";
            default -> type = "Waypoint";
        }
        return Component.literal(type + " is locked.");
    }

    // Decide if X/Y/Z contain valid integer coordinates for placement.
    boolean hasValidCoordinates() {
        // Create hints count as coordinates only while creating a new waypoint with hints active;
        // with a selection the fields alone decide.
        return WaypointListCoordinateFields.hasValidCoordinates(
            xField,
            yField,
            zField,
            selected == null && createHintsActive,
            createHintX,
            createHintY,
            createHintZ
        );
    }

    // -----------------------------------------------------------------------------
    // Palette/details interactions
    // -----------------------------------------------------------------------------

    // Parse the editor coordinate fields into a position.
    BlockPos readPosFromFields() {
        // The selected waypoint's own Y is passed as a fallback value, and null in create mode, so
        // an edit can keep its stored height.
        return WaypointListCoordinateFields.readPos(
            xField,
            yField,
            zField,
            selected == null && createHintsActive,
            createHintX,
            createHintY,
            createHintZ,
            selected != null ? Integer.valueOf(selected.getY()) : null
        );
    }
    void updateActionButtons() {
        WaypointDetailsActionUpdater.update(this);
    }
    void onCoordsChanged() {
        WaypointListFieldChangeController.onCoordsChanged(this);
    }

    // -----------------------------------------------------------------------------
    // Dirty / waypoint mutations
    // -----------------------------------------------------------------------------

    // Mark the working copy as modified.
    void markDirty() {
        // Records the time of the change along with the flag, letting later code judge how long
        // the copy has been dirty.
        dirty = true;
        lastDirtyAtMs = System.currentTimeMillis();
        // The edited set is the bulk selection in bulk mode, otherwise the single selection, or an
        // empty list when nothing is selected.
        List<Waypoint> edited = isBulkEditActive() ? currentBulkEditSelection() : (selected != null ? List.of(selected) : List.of());
        // The or-assign keeps the colour flag set once any call reports a change, so later calls
        // cannot clear it.
        partyPersonalFolderColorDirty |= PartyPersonalFolderService.rememberEditedColor(
            WaypointsClient.waypointManager,
            WaypointsClient.getConfig(),
            edited
        );
        // Every dirty mark notifies sharing so shared copies can follow local edits.
        WaypointSharingService.get().onLocalWaypointsChanged();
    }

    /**
     * Maps a world block position to an icon id.
     */
    String iconIdForWorldBlock(BlockPos pos) {
        return WorldBlockIconService.iconIdForWorldBlock(pos);
    }

    String iconIdForWorldBlockIgnoringAir(BlockPos pos) {
        return WorldBlockIconService.iconIdForWorldBlockIgnoringAir(pos);
    }

    // Most common block icon within this clump.
    ClumpIconChoice mostCommonBlockIconForClump(String clumpId, String currentIconId) {
        // Gets a fresh random source on each call and passes it as a bound-limited supplier for
        // any random choice the lookup makes.
        return WaypointWorldBlockIconLookup.mostCommonBlockIconForClump(
            clumpId,
            currentIconId,
            DEFAULT_ICON_ID,
            minecraft,
            this::iconIdForWorldBlockIgnoringAir,
            (bound) -> RandomSource.create().nextInt(bound)
        );
    }

    void createWaypoint() {
        WaypointListCreateActions.createWaypoint(this);
    }

    /**
     * Closes the screen after we finish creating a waypoint.
     */
    void closeAfterCreate() {
        // Goes through closeScreen so pending config and map-editor cleanup still run after a
        // create.
        closeScreen();
    }

    @Override
    public void onClose() {
        // Escape and other normal closes route through the same closeScreen path as
        // closeAfterCreate.
        closeScreen();
    }

    void closeScreen() {
        // Pending config is written first so nothing is lost whichever close path follows.
        WaypointListTickController.flushPendingConfig(this);
        // In map-editor mode a pending delete animation is finished and the client is told the
        // menu closed; if the popup host closes the current popup, the standard close is skipped.
        if (mapEditorOnly) {
            WaypointListDeleteActions.flushPendingDeleteAnimation(this);
            if (client() != null) WaypointsClient.onWaypointMenuClosed(client());
            if (ScreenPopupHost.closeCurrent()) return;
        }
        WaypointListScreenActions.closeScreen(this);
    }

    void deleteSelected() {
        WaypointListScreenActions.deleteSelected(this);
    }
    void openSharing() {
        // The share selection is built from the single selection, the multi-selection and the list
        // entries, so the screen below sees one list whatever was selected.
        List<Waypoint> shareSelection = WaypointMultiActionService.sharingSelection(
            selected,
            multiSelectedIds,
            WaypointsClient.waypointManager,
            listEntries
        );
        // A single selection first tries the people editor for shared folders; if that opens, the
        // share screen is not shown.
        if (shareSelection.size() == 1 && WaypointSharedFolderEditor.openPeople(this, shareSelection.get(0))) return;
        boolean managingSharedFolder = shareSelection.size() == 1
            && WaypointSharingService.get().sharedFolderFor(shareSelection.get(0)) != null;
        // Sharing stops when nothing is selected, or when the selection holds a shared folder that
        // is not itself the one folder being managed.
        if (shareSelection.isEmpty() || (!managingSharedFolder && shareSelection.stream()
            .anyMatch(waypoint -> waypoint.getType() == Waypoint.Type.FOLDER && SharedFolderVisuals.isSharedFolder(waypoint)))) return;
        ScreenPopupHost.open(this, new WaypointShareScreen(this, shareSelection));
    }
    void stopSharingSelectedFolder() {
        // Only acts on the single selection and refreshes the list once stopping is confirmed.
        if (selected == null) return;
        WaypointShareScreen.confirmStopSharing(this, selected, this::requestRefresh);
    }

    // ---------------------------------------------------------------------
    // Input handling
    // ---------------------------------------------------------------------

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // While the scale animation blocks input the click is reported handled, so nothing
        // underneath reacts to it.
        if (WaypointListScaleAnimation.inputBlocked(this)) return true;
        return WaypointListMouseClickHandler.mouseClicked(
            this,
            event,
            doubleClick,
            (clickEvent, isDoubleClick) -> super.mouseClicked(clickEvent, isDoubleClick)
        );
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        if (WaypointListScaleAnimation.inputBlocked(this)) return true;
        return WaypointListMouseDragHandler.mouseDragged(
            this,
            event,
            deltaX,
            deltaY,
            (dragEvent, dragDeltaX, dragDeltaY) -> super.mouseDragged(dragEvent, dragDeltaX, dragDeltaY)
        );
    }
    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (WaypointListScaleAnimation.inputBlocked(this)) return true;
        // Release is blocked during the scale animation too, so a drag started before the
        // animation may end without its drop being applied.
        return WaypointListMouseDragHandler.mouseReleased(this, event, releaseEvent -> super.mouseReleased(releaseEvent));
    }

    boolean finishDetailsDrag(MouseButtonEvent event) {
        return WaypointListScreenActions.finishDetailsDrag(this, event);
    }

    boolean finishListDrag(MouseButtonEvent event) {
        return WaypointListDropController.finishListDrag(this, event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Scrolling is not blocked by the scale animation, unlike clicks, drags and releases.
        return WaypointListScrollHandler.mouseScrolled(
            this,
            mouseX,
            mouseY,
            deltaX,
            deltaY,
            (scrollX, scrollY, scrollDeltaX, scrollDeltaY) -> super.mouseScrolled(scrollX, scrollY, scrollDeltaX, scrollDeltaY)
        );
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        return WaypointListKeyHandler.keyPressed(this, minecraft, event, pressEvent -> super.keyPressed(pressEvent));
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // An active folder keybind capture swallows every typed character first.
        if (WaypointFolderKeybindCaptureController.handleChar(this)) return true;
        // A space in a coordinate field moves focus to the next coordinate field instead of being
        // typed.
        if (event != null && event.codepoint() == ' ') {
            if (WaypointListCoordinateFields.focusNextCoordinateField(this)) return true;
        }
        // A tilde asks the coordinate helper to set the focused Y field to its dynamic form; it is
        // consumed only when that helper reports success.
        if (event != null && event.codepoint() == '~') {
            if (WaypointListCoordinateFields.setFocusedYFieldDynamic(this)) return true;
        }
        // Characters a focused coordinate field does not allow are consumed without being passed
        // on, so they never reach the text box.
        if (event != null
            && WaypointListCoordinateFields.focusedCoordinateFieldExists(this)
            && !WaypointListCoordinateFields.isAllowedFocusedCoordinateFieldCharacter(this, event.codepoint())) {
            return true;
        }
        return super.charTyped(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        // Key releases are swallowed during folder keybind capture, matching charTyped.
        if (WaypointFolderKeybindCaptureController.active(this)) return true;
        if (event != null) {
            int key = event.key();
            // Releasing any of these three key codes clears undoRedoHeld; all other keys leave it
            // unchanged.
            if (key == 29 || key == 224 || key == 228) {
                undoRedoHeld = false;
            }
        }
        return super.keyReleased(event);
    }

    // Create-mode draft detection.
    boolean isCreateDraftInProgress() {
        return WaypointListCreateActions.isCreateDraftInProgress(this);
    }

    // ---------------------------------------------------------------------
    // Rendering
    // ---------------------------------------------------------------------

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
        // The celebration overlay is drawn after the main screen, so it appears above the list,
        // details and popups drawn in that pass.
        WaypointListScreenRenderer.render(this, guiGraphics, mouseX, mouseY, delta, (g, mx, my, d) -> super.render(g, mx, my, d));
        MembershipCelebrationOverlay.render(this, guiGraphics);
    }
    void renderCustomizeTooltips(GuiGraphics guiGraphics, int mouseX, int mouseY, int tooltipMouseX, int tooltipMouseY) {
        WaypointListTooltipRenderer.renderCustomizeTooltips(this, guiGraphics, mouseX, mouseY, tooltipMouseX, tooltipMouseY);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        return true;
    }

    Font waypointListFont() {
        return this.font;
    }

    void renderList(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        WaypointListRenderer.render(this, guiGraphics, mouseX, mouseY);
    }

    boolean isRectFullyInsideListViewport(int x, int y, int w, int h) {
        return WaypointListViewportModel.rectFullyInsideListViewport(x, y, w, h, listLeft, listTop, listWidth, listHeight);
    }

    Identifier folderIconTexture(String folderId, boolean folded) {
        // The eased fold progress for this folder selects among the closed, half-open and open
        // icons, giving a three-step animation.
        return WaypointListFoldAnimationModel.folderIconTexture(
            folderId,
            folded,
            WaypointListFoldAnimationModel.easedProgress(folderId, folderAnimProgress, folderAnimTargets, foldedFolderIds),
            FOLDER_CLOSED_ICON_TEX,
            FOLDER_OPEN_ICON_TEX,
            FOLDER_HALF_ICON_TEX
        );
    }

    Identifier folderToggleIconTexture() {
        // The lambda lets the model clear the tracked ids and reset the target state once it
        // decides the toggle animation has finished.
        return WaypointListFoldAnimationModel.folderToggleIconTexture(
            folderToggleAnimTargetOpen,
            folderToggleAnimFolderIds,
            folderToggleAnimGroupIds,
            folderAnimTargets,
            groupAnimTargets,
            () -> {
                WaypointListFoldAnimationModel.clearToggleAnimationTracking(folderToggleAnimFolderIds, folderToggleAnimGroupIds);
                folderToggleAnimTargetOpen = null;
            },
            this::isFolderToggleOpen,
            FOLDER_OPEN_ICON_TEX,
            FOLDER_CLOSED_ICON_TEX,
            FOLDER_HALF_ICON_TEX
        );
    }

    void setFolderToggleAnimationTracking(Set<String> folderIds, Set<String> groupIds, boolean open) {
        // The model both fills the tracking sets and returns the target state stored in
        // folderToggleAnimTargetOpen.
        folderToggleAnimTargetOpen = WaypointListFoldAnimationModel.setToggleAnimationTracking(
            folderToggleAnimFolderIds,
            folderToggleAnimGroupIds,
            folderIds,
            groupIds,
            open
        );
    }

    void renderListScrollbar(GuiGraphics guiGraphics) {
        // The layout cache is refreshed first so the scrollbar uses the current content height.
        ensureLayoutCache();
        WaypointListScrollbarRenderer.render(guiGraphics, layoutContentHeight, listScrollPadding, listHeight, listLeft, listWidth, listTop, listScroll);
    }

    void openContextMenu(ListEntry entry, int mouseX, int mouseY) {
        WaypointListContextMenuController.open(this, entry, mouseX, mouseY);
    }

    boolean canTeleportFromContextMenu() {
        return WaypointListTeleportActions.canTeleport(minecraft);
    }

    void teleportToWaypoint(Waypoint waypoint) {
        // Teleport uses the menu's action dimension, which may differ from the player's own
        // dimension.
        WaypointListTeleportActions.teleport(minecraft, waypoint, WaypointListClipboardDimensionActions.getMenuDimensionForActions(this), WaypointsClient.waypointManager);
    }

    void setHidden(List<Waypoint> selection, boolean hidden) {
        // The visibility action receives the fold sets and persistence callbacks, since hiding can
        // change which groups and folders are folded and those must be saved for the context.
        WaypointListVisibilityActions.setHidden(
            selection,
            hidden,
            foldedGroupIds,
            foldedFolderIds,
            this::showStatusToast,
            this::pushUndoState,
            this::persistFoldedGroupsForCurrentContext,
            this::persistFoldedFoldersForCurrentContext,
            this::markDirty,
            () -> WaypointListScreenActions.refreshWaypointsList(this),
            this::requestRefresh
        );
    }

    void openTemplatePicker() {
        WaypointListTemplateActions.openTemplatePicker(minecraft, this, () -> WaypointListScreenActions.refreshWaypointsList(this));
    }

    void createTemplateFromGroup(Waypoint group) {
        WaypointListTemplateActions.createTemplateFromGroup(minecraft, this, group, contextMenuX, contextMenuY);
    }

    boolean canCreateTemplateFromGroup(Waypoint group) {
        return WaypointListTemplateActions.canCreateTemplateFromGroup(minecraft, group, WaypointsClient.getConfig(), WaypointsClient.waypointManager);
    }

    void closeContextMenu() {
        WaypointListContextMenuController.close(this);
    }

    boolean handleContextMenuClick(double mouseX, double mouseY) {
        return WaypointListContextMenuController.handleClick(this, mouseX, mouseY);
    }

    boolean isMouseOverContextMenu(double mouseX, double mouseY) {
        return WaypointListContextMenuController.isMouseOver(this, mouseX, mouseY);
    }

    void renderContextMenu(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        WaypointListContextMenuController.render(this, guiGraphics, mouseX, mouseY);
    }
}
