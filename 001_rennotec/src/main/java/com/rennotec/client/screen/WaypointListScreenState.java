/*
 * Holds the shared mutable state of the waypoint list screen (list layout, selection, fold
 * animations, drag and drop, context menu, undo stacks, color picker and toast timing) and exposes
 * small methods that hand this state to static helper classes. Most methods pass either owner(),
 * the same object cast to WaypointListScreen, or the relevant field collections to a helper, then
 * copy any returned values back into fields. Fold animation state feeds ensureLayoutCache, which
 * turns per-entry reveal progress into row positions. Navigation state is fetched lazily through
 * nav() and drives the back button, the folder toggle and the header layout.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointMenuNavigation;
import com.rennotec.client.compat.CompatScreen;
import com.rennotec.client.label.compose.IconElement;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.preset.LabelGlobals;
import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.client.sharing.WaypointSharingService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * Abstract base whose fields are package-visible so the concrete screen and its helper classes can
 * read and write them directly; it also serves as the parent that the preset library screen
 * reports back to.
 */
abstract class WaypointListScreenState extends CompatScreen implements PresetLibraryScreen.PresetLibraryParent {
    final List<ListEntry> listEntries = new ArrayList<>();
    /**
     * Ids of entries kept by the current filter, alongside the explicit multi-selection in the
     * next set.
     */
    final Set<String> filteredIds = new HashSet<>();
    final Set<String> multiSelectedIds = new HashSet<>();
    /**
     * Folded ids per container kind; these sets are filled from and written back to
     * WaypointListFoldStateStore by the load and persist methods below.
     */
    final Set<String> foldedGroupIds = new HashSet<>();
    final Set<String> foldedFolderIds = new HashSet<>();
    /**
     * Ids still animating closed; both closing sets go to updateFoldAnimations and
     * isFolderToggleOpen together with the folded sets.
     */
    final Set<String> closingGroupIds = new HashSet<>();
    final Set<String> closingFolderIds = new HashSet<>();
    /**
     * Passed into the fold animation update and replaced by its result each time, so it carries a
     * pending rebuild from one update to the next.
     */
    boolean foldAnimationRebuildPending;
    /**
     * Progress and target maps are written in pairs by setFolderAnimTarget and setGroupAnimTarget
     * and read when computing per-entry reveal for the layout.
     */
    final Map<String, Float> folderAnimProgress = new HashMap<>();
    final Map<String, Boolean> folderAnimTargets = new HashMap<>();
    final Map<String, Float> groupAnimProgress = new HashMap<>();
    final Map<String, Boolean> groupAnimTargets = new HashMap<>();
    /**
     * Ids taking part in a toggle-all animation; they are cleared together with
     * folderToggleAnimTargetOpen by the callback that updateFoldAnimations passes to the model.
     */
    final Set<String> folderToggleAnimFolderIds = new HashSet<>();
    final Set<String> folderToggleAnimGroupIds = new HashSet<>();
    /**
     * Boxed so it can be null, which is the value the clearing callback sets once toggle tracking
     * ends.
     */
    Boolean folderToggleAnimTargetOpen;
    /**
     * Round-trips through the animation model, which returns the timestamp to keep for the next
     * update.
     */
    long lastFoldAnimUpdateMs;
    /**
     * Per-row layout arrays, null until ensureLayoutCache first runs; each call passes the current
     * arrays in and stores whichever arrays the result holds.
     */
    double[] layoutRowTops;
    double[] layoutRowClipTops;
    double[] layoutRowClipBottoms;
    float[] layoutRowReveal;
    double layoutContentHeight;
    Waypoint selected;
    String passiveSelectedId;
    /**
     * Constructor arguments kept for the lifetime of the screen.
     */
    final String initialSelectedId;
    final BlockPos initialCreatePos;
    final WaypointCreatePreset initialCreatePreset;
    final boolean mapEditorOnly;
    SelectedSnapshot selectedSnapshot;
    boolean dirty;
    boolean partyPersonalFolderColorDirty;
    boolean createDraftTouched;
    boolean createDraftLabelTouched;
    LabelGlobals createDraftGlobals;
    long lastDirtyAtMs;
    /**
     * List area rectangle in screen pixels, used by the hit-testing helpers for drops on empty
     * space and folder sections.
     */
    int listLeft, listTop, listWidth, listHeight;
    int detailsLeft, detailsTop, detailsWidth;
    int customizeHeaderY;
    int customizePickerTotalW;
    int customizeSettingsX;
    int customizeSettingsW;
    SectionHeaderWidget propertiesHeaderWidget;
    double detailsScroll;
    int detailsScrollTop, detailsScrollBottom, detailsScrollContentHeight;
    int detailsScrollLeft, detailsScrollWidth;
    int propertiesPanelLeft, propertiesPanelTop, propertiesPanelWidth, propertiesPanelBottom;
    /**
     * Starts at the EMPTY bounds constant, so it is never null before the first layout.
     */
    WaypointDetailsScrollLayout.CompactAdvancedBounds compactAdvancedBounds =
            WaypointDetailsScrollLayout.CompactAdvancedBounds.EMPTY;
    final DetailsScrollState detailsScrollState = new DetailsScrollState();
    WaypointSharedFolderEditor sharedFolderEditor;
    int windowLeft, windowTop, windowWidth, windowHeight;
    double listScroll;
    float uiScale;
    float screenScale = 1.0f;
    final UiSurfaceScaleTransition scaleSurfaceTransition = new UiSurfaceScaleTransition();
    int lastActualGuiWidth = -1;
    int lastActualGuiHeight = -1;
    int listRowHeight, listRowGap, listSpacing, listInnerPadding, listScrollPadding;
    int contextRowHeight;
    int contextPad;
    int contextHpad;
    UiButton backButton;
    UiButton folderToggleButton;
    UiButton addWaypointButton;

    /**
     * Counts all invitations for the menu dimension, both directions, and returns 0 when no
     * dimension is chosen.
     */
    int currentInvitationCount() {
        return menuDimension == null ? 0 : WaypointSharingService.get().invitations(menuDimension.dimensionId).size();
    }

    /**
     * Same source as above but counts only invitations flagged incoming; the stream count is a
     * long and is narrowed to int.
     */
    int currentIncomingInvitationCount() {
        return menuDimension == null ? 0 : (int) WaypointSharingService.get().invitations(menuDimension.dimensionId).stream().filter(WaypointSharingService.Invitation::incoming).count();
    }
    EditBox searchBox;
    EditBox nameField;
    EditBox xField;
    EditBox yField;
    EditBox zField;
    EditBox colorHexField;
    EditBox fillOpacityPercentField;
    EditBox outlineOpacityPercentField;
    String createHintX;
    String createHintY;
    String createHintZ;
    boolean createHintsActive;
    /**
     * ARGB value with a full alpha byte, as are the two context-action colors below.
     */
    static final int HINT_TEXT_RGB = 0xFF575757;
    static final int CONTEXT_ACTION_ORANGE = 0xFFFFB14C;
    private static final int CONTEXT_ACTION_RED = 0xFFFF6B6B;
    UiDropdown<DimensionOption> dimensionButton;
    SharingInvitationButton invitationButton;
    /** Window chrome buttons; null until built, and always null in the map panel. */
    UiTextureButton windowCloseButton;
    UiTextureButton windowSettingsButton;
    int headerBaseDimensionWidth;
    /**
     * Counts from the sharing service are never negative, so -1 never equals a real count until
     * one has been stored.
     */
    int renderedInvitationCount = -1;
    int renderedIncomingInvitationCount = -1;
    DimensionOption menuDimension;
    WaypointMenuNavigation.State navState;
    AbstractWidget createButton;
    AbstractWidget deleteButton;
    AbstractWidget shareButton;
    AbstractWidget stopSharingButton;
    AbstractWidget closeButton;
    AbstractWidget copyCoordsButton;
    AbstractWidget clearUnlockedButton;
    AbstractWidget colorEyedropperButton;
    AbstractWidget iconButton;
    ToggleRowWidget waypointVisibleToggle;
    ToggleRowWidget blockToggleRow;
    ToggleRowWidget throughWallsRow;
    ToggleRowWidget labelToggleRow;
    UiRangeSlider labelFadeRangeSlider;
    ToggleRowWidget showDistanceRow;
    SectionHeaderWidget blockHeaderWidget;
    SectionHeaderWidget labelHeaderWidget;
    CaptionWidget colorCaptionWidget;
    CaptionWidget presetCaptionWidget;
    CaptionWidget iconTypeCaptionWidget;
    CaptionWidget blockIconCaptionWidget;
    UiDropdown<Waypoint.LabelType> labelTypeDropdown;
    UiDropdown<LabelPreset> labelPresetDropdown;
    UiButton managePresetsButton;
    UiDropdown<IconElement.Source> labelIconTypeDropdown;
    UiDropdown<String> blockIconDropdown;
    UiDropdown<String> customIconDropdown;
    AbstractWidget initialIconPreviewAnchor;
    AbstractWidget labelIconValueButton;
    AbstractWidget labelCustomizeButton;
    ToggleRowWidget lockedToggleRow;
    FolderKeybindRowWidget folderKeybindRow;
    boolean folderKeybindCaptureActive;
    AbstractWidget settingsGroupSpacer;
    AbstractWidget openClumpToggleButton;
    AbstractWidget deleteOnArrivalToggleButton;

    WaypointRangedFloatSlider groupCollapseDistanceSlider;
    WaypointRangedFloatSlider outlineThicknessSlider;
    WaypointRangedFloatSlider iconScaleSlider;

    /**
     * Starts as white, and the HSV fields agree with it: white is hue 0, saturation 0, value 1.
     */
    int currentColorRgb = 0xFFFFFF;
    float currentHueDeg = 0f;
    float currentSaturation = 0f;
    float currentValue = 1f;
    boolean hsvDragSv;
    boolean hsvDragHue;
    boolean colorPresetEditMode;
    boolean colorPresetEditFolder;
    /**
     * -1 is not a valid list index, paired with colorPresetEditMode for the preset being edited.
     */
    int colorPresetEditIndex = -1;
    /**
     * Hue, saturation and value saved alongside the preset edit index.
     */
    float colorPresetEditReturnHueDeg;
    float colorPresetEditReturnSaturation;
    float colorPresetEditReturnValue;
    int lastScaledMouseX;
    int lastScaledMouseY;
    int hsvSquareX;
    int hsvSquareY;
    int hsvSquareSize;
    int hsvHueX;
    int hsvHueY;
    int hsvHueWidth;
    int baseHsvSquareX;
    int baseHsvHueX;
    int baseCustomizeSettingsX;
    int baseCustomizeSettingsW;
    int baseDetailsScrollLeft;
    int baseDetailsScrollWidth;
    int baseNameFieldX;
    int baseNameFieldW;
    int settingsRowGap;
    boolean outlineOpacityHeaderDrag;
    int outlineOpacityHeaderX;
    int outlineOpacityHeaderY;
    int outlineOpacityHeaderW;
    int outlineOpacityHeaderH;
    long lastOutlineOpacitySaveAtMs;
    boolean fillOpacityHeaderDrag;
    int fillOpacityHeaderX;
    int fillOpacityHeaderY;
    int fillOpacityHeaderW;
    int fillOpacityHeaderH;
    int outlineOpacityValueX;
    int outlineOpacityValueY;
    int outlineOpacityValueW;
    int outlineOpacityValueH;
    int fillOpacityValueX;
    int fillOpacityValueY;
    int fillOpacityValueW;
    int fillOpacityValueH;
    long lastFillOpacitySaveAtMs;
    boolean suppressOpacityFieldUpdate;
    boolean suppressColorHexFieldUpdate;
    boolean colorPickerExpanded;
    boolean colorPickerClosing;
    long colorPickerAnimStartedAtMs;
    double opacityDragMouseX;
    ModConfig.TypeDefaults createDraftDefaults;
    LabelComposition createDraftComposition;
    boolean resumeCreateMode;
    String resumeSelectedId;
    String pendingCutClipboard;
    final Set<String> pendingCutIds = new HashSet<>();
    /**
     * Three-element scratch array kept on the instance so repeated averaging does not allocate.
     */
    final double[] tmpClumpAvg = new double[3];

    boolean pendingListBlankClick;
    int pendingListBlankX;
    int pendingListBlankY;
    boolean suppressFieldUpdates;

    ListEntry draggingEntry;
    boolean draggingActive;
    int draggingStartX;
    int draggingStartY;
    int dragClickOffsetX;
    int dragClickOffsetY;
    boolean pendingMultiSelectClick;
    String pendingMultiSelectId;
    boolean dragSortWarningShown;
    /**
     * Ordered list plus set of the dragged ids: the list keeps order, the set gives fast
     * membership tests.
     */
    final List<String> dragSelectionOrderedIds = new ArrayList<>();
    final Set<String> dragSelectionIds = new HashSet<>();
    boolean dragSelectionHasFolder;
    boolean dragSelectionHasGroup;
    boolean dragSelectionHasLeaf;
    boolean dragSelectionMixedContainers;
    String dragSelectionGroupId;
    String dragSelectionFolderId;
    int dragSelectionMinIndent;
    boolean dragSelectionInvalid;
    /**
     * Open state of folders and groups recorded for the current drag, paired with the sets of ids
     * collapsed for it.
     */
    final Map<String, Boolean> dragPriorFolderOpen = new HashMap<>();
    final Map<String, Boolean> dragPriorGroupOpen = new HashMap<>();
    final Set<String> dragCollapsedFolderIds = new HashSet<>();
    final Set<String> dragCollapsedGroupIds = new HashSet<>();
    ResolvedDropTarget currentDropTarget;
    long lastDropSuccessAtMs;
    final Set<String> lastDropSuccessIds = new HashSet<>();
    long lastDropRejectedAtMs;
    final Set<String> lastDropRejectedIds = new HashSet<>();
    long lastDimConvertHighlightAtMs;
    String lastDimConvertHighlightId;
    long pendingDeleteCommitAtMs;
    List<Waypoint> pendingDeleteSelection;
    /**
     * Per-id start time of the delete animation, keyed like the other id sets.
     */
    final Map<String, Long> deleteAnimStartAtMs = new HashMap<>();
    private long uiInputBlockedUntilMs;
    private int actionRowY;
    private int actionRowHeight;
    private int actionApplyWidth;
    private int actionDeleteWidth;
    private int actionGap;

    int sectionTitleY;
    int modeHintY;
    int modeHintHeight;
    int footerActionY;
    boolean contextMenuOpen;
    int contextMenuX;
    int contextMenuY;
    ListEntry contextMenuEntry;
    final List<ContextAction> contextMenuActions = new ArrayList<>();
    boolean marqueeActive;
    boolean marqueeDragging;
    boolean refreshRequested;

    /**
     * Long.MIN_VALUE marks that no live refresh hash has been stored yet.
     */
    long liveRefreshHash = Long.MIN_VALUE;
    long nextLiveRefreshCheckAtMs;
    boolean undoRedoHeld;
    String statusToastText;
    long statusToastUntilMs;
    private boolean statusToastAnchoredToMouse;
    private int statusToastMouseX;
    private int statusToastMouseY;

    /**
     * Ignores null or blank text and keeps any toast already showing; otherwise the toast lasts
     * 2800 ms from now and is not anchored to the mouse.
     */
    void showStatusToast(String text) {
        if (text == null || text.isBlank()) return;
        statusToastText = text;
        statusToastUntilMs = System.currentTimeMillis() + 2800L;
        statusToastAnchoredToMouse = false;
    }

    /**
     * Same 2800 ms lifetime as showStatusToast, but records the pointer position so the toast is
     * anchored there instead.
     */
    void showStatusToastAtMouse(String text, int mouseX, int mouseY) {
        if (text == null || text.isBlank()) return;
        statusToastText = text;
        statusToastUntilMs = System.currentTimeMillis() + 2800L;
        statusToastAnchoredToMouse = true;
        statusToastMouseX = mouseX;
        statusToastMouseY = mouseY;
    }

    Minecraft minecraftClient() {
        return minecraft;
    }

    void addWaypointWidget(net.minecraft.client.gui.components.AbstractWidget widget) {
        addRenderableWidget(widget);
    }

    void clearWaypointWidgets() {
        clearWidgets();
    }

    /**
     * A stored deadline of 0 (the initial value) never blocks; otherwise input is blocked only
     * while the clock is before the deadline.
     */
    boolean isUiInputBlockedNow() {
        return uiInputBlockedUntilMs > 0L && System.currentTimeMillis() < uiInputBlockedUntilMs;
    }

    /**
     * Non-positive durations are ignored, and the deadline only moves later: blocked until
     * now+500, a call with 200 computes now+200, which is smaller, so the 500 ms block stays.
     */
    void blockUiInputForMs(long durationMs) {
        if (durationMs <= 0L) return;
        long until = System.currentTimeMillis() + durationMs;
        // Keeping the later deadline stops a short block from cutting a longer one short.
        if (until > uiInputBlockedUntilMs) {
            uiInputBlockedUntilMs = until;
        }
    }
    boolean marqueeAdditive;
    int marqueeStartX;
    int marqueeStartY;
    int marqueeEndX;
    int marqueeEndY;
    double marqueeStartContentY;
    double marqueeEndContentY;
    /**
     * Selection held when the marquee started, kept alongside the additive flag for the selection
     * change.
     */
    final Set<String> marqueeBaseSelectedIds = new HashSet<>();
    static final int UNDO_LIMIT = 50;

    /**
     * Undo and redo histories of UndoState entries, held beside the UNDO_LIMIT constant of 50.
     */
    final ArrayDeque<UndoState> undoStack = new ArrayDeque<>();
    final ArrayDeque<UndoState> redoStack = new ArrayDeque<>();
    boolean editUndoCaptured;
    String editUndoKey;

    boolean undoHistoryLoaded;
    /**
     * Captured when the object is constructed, giving a fixed start time for the opening
     * animation.
     */
    final long screenOpenAnimStartMs = System.currentTimeMillis();

    /**
     * The screen title is always the literal rennoTec; the other arguments only initialise the
     * final fields and nothing is built here.
     */
    WaypointListScreenState(String selectedId, BlockPos createAtPos, WaypointCreatePreset createPreset, boolean mapEditorOnly) {
        super(Component.literal("rennoTec"));
        this.initialSelectedId = selectedId;
        this.initialCreatePos = createAtPos;
        this.initialCreatePreset = createPreset;
        this.mapEditorOnly = mapEditorOnly;
    }

    /**
     * Casts this object, so the concrete class must be a WaypointListScreen or the call throws
     * ClassCastException.
     */
    final WaypointListScreen owner() {
        return (WaypointListScreen) this;
    }

    /**
     * Thin wrappers over WaypointListEditState static methods, passing owner() where the helper
     * needs screen state.
     */
    boolean isCustomSortOrder() {
        return WaypointListEditState.isCustomSortOrder();
    }
    ModConfig.TypeDefaults quickDefaultsForType(Waypoint.Type type) {
        return WaypointListEditState.quickDefaultsForType(type);
    }
    ModConfig.TypeDefaults createDraftDefaults() {
        return WaypointListEditState.createDraftDefaults(owner());
    }
    Minecraft client() { return minecraft; }
    Font screenFont() { return font; }
    Component screenTitle() { return title; }

    String getCurrentEditIconId() {
        return WaypointListEditState.getCurrentEditIconId(owner());
    }
    List<Waypoint> currentBulkEditSelection() {
        return WaypointListEditState.currentBulkEditSelection(owner());
    }
    EditCollection currentBulkEditCollection() {
        return WaypointListEditState.currentBulkEditCollection(owner());
    }
    boolean isBulkEditActive() {
        return WaypointListEditState.isBulkEditActive(owner());
    }
    BulkEditProfile currentBulkEditProfile() {
        return WaypointListEditState.currentBulkEditProfile(owner());
    }
    boolean bulkSelectionSupportsBlocks() {
        return WaypointListEditState.bulkSelectionSupportsBlocks(owner());
    }
    boolean commonBulkFieldsEditorActive() {
        return WaypointListEditState.commonBulkFieldsEditorActive(owner());
    }
    boolean isWaypointLockedIncludingContainers(Waypoint waypoint) {
        return WaypointListEditState.isWaypointLockedIncludingContainers(waypoint);
    }
    boolean isCurrentEditLocked() {
        return WaypointListEditState.isCurrentEditLocked(owner());
    }
    boolean bulkSelectionAllType(Waypoint.Type type) {
        return WaypointListEditState.bulkSelectionAllType(owner(), type);
    }
    Waypoint currentEditAnchor() {
        return WaypointListEditState.currentEditAnchor(owner());
    }
    void applyDefaultLabelPreset(Waypoint waypoint, ModConfig.TypeDefaults defaults) {
        WaypointListEditState.applyDefaultLabelPreset(waypoint, defaults);
    }

    /**
     * Loads fill the folded sets in place and persist writes them out, so the final set fields
     * never change identity.
     */
    void loadFoldedGroupsForCurrentContext() {
        WaypointListFoldStateStore.loadGroups(foldedGroupIds);
    }

    void persistFoldedGroupsForCurrentContext() {
        WaypointListFoldStateStore.persistGroups(foldedGroupIds);
    }

    void loadFoldedFoldersForCurrentContext() {
        WaypointListFoldStateStore.loadFolders(foldedFolderIds);
    }

    void persistFoldedFoldersForCurrentContext() {
        WaypointListFoldStateStore.persistFolders(foldedFolderIds);
    }

    /**
     * Records the desired open state for one id in the target map, with the progress map given so
     * the model can update it too.
     */
    void setFolderAnimTarget(String folderId, boolean open) {
        WaypointListFoldAnimationModel.setTarget(folderId, open, folderAnimTargets, folderAnimProgress);
    }

    void setGroupAnimTarget(String groupId, boolean open) {
        WaypointListFoldAnimationModel.setTarget(groupId, open, groupAnimTargets, groupAnimProgress);
    }

    /**
     * Advances all folder and group fold animations in one call, honouring whether UI animations
     * are enabled. The model gets persist callbacks for both folded sets plus a callback that
     * clears toggle-all tracking, and its result supplies the new timestamp and rebuild flag,
     * which are stored for the next call.
     */
    void updateFoldAnimations() {
        WaypointListFoldAnimationModel.UpdateResult result =
                WaypointListFoldAnimationModel.updateAnimations(
                        UiAnimations.enabled(),
                        folderAnimProgress,
                        folderAnimTargets,
                        foldedFolderIds,
                        closingFolderIds,
                        groupAnimProgress,
                        groupAnimTargets,
                        foldedGroupIds,
                        closingGroupIds,
                        foldAnimationRebuildPending,
                        lastFoldAnimUpdateMs,
                        this::persistFoldedFoldersForCurrentContext,
                        this::persistFoldedGroupsForCurrentContext,
                        () -> {
                            // Clears both toggle-animation id sets and resets the open target to
                            // null together.
                            WaypointListFoldAnimationModel.clearToggleAnimationTracking(
                                    folderToggleAnimFolderIds,
                                    folderToggleAnimGroupIds
                            );
                            folderToggleAnimTargetOpen = null;
                        }
                );
        lastFoldAnimUpdateMs = result.lastUpdateMs();
        foldAnimationRebuildPending = result.rebuildPending();
    }

    /**
     * Recomputes row tops, clip bounds, reveal factors and total content height from the current
     * entries, list geometry and scroll. Three functions supply animation progress: one per list
     * entry, and eased progress for a folder id and a group id, each combining progress, target
     * and folded state. Results replace the cached arrays and content height.
     */
    void ensureLayoutCache() {
        WaypointListLayoutCacheModel.Result result = WaypointListLayoutCacheModel.compute(
                listEntries,
                layoutRowTops,
                layoutRowClipTops,
                layoutRowClipBottoms,
                layoutRowReveal,
                listTop,
                listHeight,
                listScroll,
                listSpacing,
                listRowGap,
                entry -> WaypointListFoldAnimationModel.entryProgress(
                        entry,
                        UiAnimations.enabled(),
                        folderAnimProgress,
                        folderAnimTargets,
                        foldedFolderIds,
                        groupAnimProgress,
                        groupAnimTargets,
                        foldedGroupIds
                ),
                folderId -> WaypointListFoldAnimationModel.easedProgress(
                        folderId,
                        folderAnimProgress,
                        folderAnimTargets,
                        foldedFolderIds
                ),
                groupId -> WaypointListFoldAnimationModel.easedProgress(
                        groupId,
                        groupAnimProgress,
                        groupAnimTargets,
                        foldedGroupIds
                )
        );
        layoutRowTops = result.rowTops();
        layoutRowClipTops = result.rowClipTops();
        layoutRowClipBottoms = result.rowClipBottoms();
        layoutRowReveal = result.rowReveal();
        layoutContentHeight = result.contentHeight();
    }

    /**
     * Fetches the navigation state for the current context only while the cached value is null; if
     * the lookup returns null it is tried again on the next call.
     */
    WaypointMenuNavigation.State nav() {
        if (navState == null) {
            navState = WaypointsClient.getWaypointMenuNavigationForCurrentContext();
        }
        return navState;
    }

    /**
     * The back button is enabled only when navigation state exists and can go back, and its
     * visibility mirrors that; the header is then re-laid out because the button's visibility
     * affects it.
     */
    void updateBackButtonState() {
        if (backButton != null) {
            WaypointMenuNavigation.State n = nav();
            backButton.active = n != null && n.canGoBack();
            backButton.visible = backButton.active;
            updateHeaderLayoutForFolderToggle();
        }
    }

    boolean isRootScope() {
        return WaypointListNavigationModel.isRootScope(nav());
    }

    boolean isFolderScopeWithGroups() {
        return WaypointListNavigationModel.isFolderScopeWithGroups(WaypointsClient.waypointManager, nav());
    }

    boolean isContainerScope() {
        return WaypointListNavigationModel.isContainerScope(nav());
    }

    /**
     * A drop lands on the back button only when the button is visible and active and navigation
     * can still go back, then only if the pointer is inside the button's rectangle.
     */
    boolean isBackDropTarget(double mouseX, double mouseY) {
        if (backButton == null || !backButton.visible || !backButton.active) {
            return false;
        }
        WaypointMenuNavigation.State n = nav();
        if (n == null || !n.canGoBack()) {
            return false;
        }
        return WaypointListRules.isMouseOverRect(mouseX, mouseY, backButton.getX(), backButton.getY(), backButton.getWidth(), backButton.getHeight());
    }

    /**
     * Hit test for a drop below or between rows, using the list rectangle, row height and the
     * screen's row-top lookup.
     */
    boolean isEmptyListSpaceDrop(double mouseX, double mouseY) {
        return WaypointListHitGeometry.emptyListSpaceDrop(
                mouseX,
                mouseY,
                listEntries,
                listLeft,
                listTop,
                listWidth,
                listHeight,
                owner()::rowTopForIndex,
                listRowHeight
        );
    }

    /**
     * Height of the drop zone at a folder's top, derived from the list row height alone.
     */
    int folderTopDropZonePx() {
        return WaypointListHitGeometry.folderTopDropZonePx(listRowHeight);
    }

    /**
     * Collects folder row indices, passing a predicate that marks the fixed deaths folder through
     * the screen's deaths-folder id check.
     */
    List<Integer> folderIndicesInList() {
        return WaypointListHitGeometry.folderIndices(
                listEntries,
                entry -> WaypointListDragRules.isFixedDeathsFolder(entry, owner()::isDeathsFolderId)
        );
    }

    boolean isMouseInFolderSection(double mouseY, List<Integer> folderIndices) {
        return WaypointListHitGeometry.mouseInFolderSection(mouseY, folderIndices, owner()::rowTopForIndex, listRowHeight);
    }

    /**
     * Picks the folder drop target closest to the pointer's vertical position among the given
     * folder indices.
     */
    DropTarget resolveNearestFolderDropTarget(double mouseY, List<Integer> folderIndices) {
        return WaypointListHitGeometry.nearestFolderDropTarget(
                mouseY,
                folderIndices,
                listEntries,
                owner()::rowTopForIndex,
                listRowHeight
        );
    }

    /**
     * Whether the folder toggle shows as open, judged from the waypoint manager, navigation and
     * both folded and closing sets.
     */
    boolean isFolderToggleOpen() {
        return WaypointListNavigationModel.isFolderToggleOpen(
                WaypointsClient.waypointManager,
                nav(),
                foldedFolderIds,
                closingFolderIds,
                foldedGroupIds,
                closingGroupIds
        );
    }

    /**
     * A null search box is passed as a null query to the search model.
     */
    boolean isSearchActive() {
        return WaypointListSearchListModel.isSearchActive(searchBox != null ? searchBox.getValue() : null);
    }

    /**
     * The toggle is shown outside map-editor-only mode, or for the map panel, and only in root
     * scope or a folder scope with groups. It is enabled only when shown, no search is active and
     * there is something to fold; the header is then re-laid out.
     */
    void updateFolderToggleButtonState() {
        if (folderToggleButton == null) return;
        boolean show = !this.mapEditorOnly || this instanceof WaypointMapListPanel;
        show = show && (isRootScope() || isFolderScopeWithGroups());
        boolean active = show && !isSearchActive() && WaypointListNavigationModel.hasFolderToggleTargets(
                WaypointsClient.waypointManager,
                nav()
        );
        folderToggleButton.visible = show;
        folderToggleButton.active = active;
        updateHeaderLayoutForFolderToggle();
    }

    boolean hasFolderToggleTargets() {
        return WaypointListNavigationModel.hasFolderToggleTargets(WaypointsClient.waypointManager, nav());
    }

    /**
     * Recomputes header positions; unlike the button state above, showFolderToggle here ignores
     * map-editor-only mode.
     */
    private void updateHeaderLayoutForFolderToggle() {
        boolean showFolderToggle = isRootScope() || isFolderScopeWithGroups();
        WaypointListHeaderLayout.applyToggleLayout(
                backButton,
                searchBox,
                dimensionButton,
                folderToggleButton,
                addWaypointButton,
                invitationButton,
                listLeft,
                listWidth,
                uiScale,
                headerBaseDimensionWidth,
                backButton != null && backButton.visible,
                showFolderToggle,
                invitationButton != null && invitationButton.visible,
                WaypointListColorPickerController.largeUiScale(owner()) && (windowWidth < 760 || windowHeight < 430)
        );
    }

    /**
     * Folding, navigation and double-click handling are delegated to action helpers that work on
     * owner().
     */
    void toggleAllFoldersFolded() {
        WaypointListFoldActions.toggleAllFoldersFolded(owner());
    }

    void onNavigationChanged() {
        WaypointListNavigationActions.onNavigationChanged(owner());
    }

    void goBackNavigation() {
        WaypointListNavigationActions.goBack(owner());
    }

    boolean isOverFoldControl(ListEntry entry, double mouseX) {
        return WaypointListNavigationActions.isOverFoldControl(owner(), entry, mouseX);
    }

    boolean handleListEntryDoubleClick(ListEntry entry) {
        return WaypointListNavigationActions.handleListEntryDoubleClick(owner(), entry);
    }

    String navigationCrumbText() {
        return WaypointListDisplayText.navigationCrumbText(nav(), WaypointsClient.waypointManager);
    }

    void maybeAddWaypointToActiveScope(Waypoint waypoint) {
        WaypointListNavigationActions.maybeAddWaypointToActiveScope(owner(), waypoint);
    }

    /**
     * Return whether the helper acted on the newly created waypoint.
     */
    boolean maybeExitDeathsFolderAfterWaypointCreated(Waypoint created) {
        return WaypointListNavigationActions.maybeExitDeathsFolderAfterWaypointCreated(owner(), created);
    }

    boolean maybeNavigateToContainerAfterWaypointCreated(Waypoint created) {
        return WaypointListNavigationActions.maybeNavigateToContainerAfterWaypointCreated(owner(), created);
    }

    /**
     * Only stores the create mode and selected id; nothing here reads them back.
     */
    void prepareResumeAfterChild(boolean createMode, String selectedId) {
        this.resumeCreateMode = createMode;
        this.resumeSelectedId = selectedId;
    }
}
