package com.rennotec.client.screen;

import com.google.gson.Gson;
import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointTemplates;
import com.rennotec.client.compat.ClientMessageCompat;
import com.rennotec.client.compat.CompatId;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.preset.LabelGlobals;
import com.rennotec.client.label.preset.LabelPreset;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Main in-game configuration screen with header tabs, sidebar navigation, and
 * settings search.
 */
@Environment(EnvType.CLIENT)
public class SettingsScreen extends SettingsScreenComposerFacade implements PresetLibraryScreen.PresetLibraryParent {

/** Gson shared by the composer undo and preset-origin checks. */
static final Gson COMPOSER_UNDO_GSON = new com.google.gson.Gson();
/**
 * Passed to the undo model as its limit of 80 undo steps.
 */
private static final int COMPOSER_UNDO_LIMIT = 80;
/**
 * Element scale stays within 0.25 to 2.0. The MIN and MAX pairs bound a range and must keep MIN
 * below MAX.
 */
static final float COMPOSER_ELEMENT_SCALE_MAX = 2.0f;
static final float COMPOSER_ELEMENT_SCALE_MIN = 0.25f;
/**
 * Label height range in blocks, 1.0 to 3.0. The default of 2.5 lies inside it.
 */
static final float COMPOSER_LABEL_HEIGHT_MIN_BLOCKS = 1.0f;
static final float COMPOSER_LABEL_HEIGHT_MAX_BLOCKS = 3.0f;
/** Default rendered label height in blocks. */
static final float COMPOSER_DEFAULT_LABEL_HEIGHT_BLOCKS = 2.5f;
/** Canvas pixels per block of label height. */
static final float COMPOSER_LABEL_HEIGHT_PIXELS_PER_BLOCK = 32f;

/** Height of a tab-strip row. */
private static final int TAB_STRIP_HEIGHT = 24;

/** Vertical gap between a tab strip and the body card it hangs over. */
private static final int TAB_STRIP_GAP = 4;

final Screen parent;
Page page = Page.GENERAL;

Component statusMessage;
long statusMessageUntilMs;

/** Inline destructive confirmation surface owned by the settings screen. */
final SettingsFactoryResetPopup factoryResetPopup = new SettingsFactoryResetPopup();

/** Tooltip registry for the settings widgets. */
final UiTooltips tooltips = new UiTooltips();

/** Section headers and row labels built for the current page. */
final List<SettingsHeader> headers = new ArrayList<>();
final List<RowText> rowTexts = new ArrayList<>();

/** Row labels built for stylist-width rows. */
final List<RowText> stylistRowTexts = new ArrayList<>();

// Fixed (non-scrolling) widgets and sidebar navigation rows
final List<AbstractWidget> fixedWidgets = new ArrayList<>();
final List<SettingsSidebarRow> sidebarRows = new ArrayList<>();

/** Primary tab-strip rows. */
final List<SettingsTabStripRow> tabStripRows = new ArrayList<>();

/** Secondary tab-strip rows, kept apart from the primary strip list. */
final List<SettingsTabStripRow> secondaryTabStripRows = new ArrayList<>();

// Animated pill indicators for the sidebar rows and the tab strips.
final PillIndicator sidebarIndicator = new PillIndicator();
final PillIndicator primaryTabIndicator = new PillIndicator();
final PillIndicator secondaryTabIndicator = new PillIndicator();

/** Navigation pill group being pressed and its hovered index. */
SettingsPillGroup pillPressGroup = SettingsPillGroup.NONE;
/**
 * -1 until a pill in the pressed group is hovered.
 */
int pillPressHoverIdx = -1;
/** Wall-clock ms of the previous render. */
long pillLastTickMs = 0L;

/** Per-section card shells painted behind widgets during content rebuilds. */
final List<ContentCard> contentCards = new ArrayList<>();

/** Widgets whose {@code active} flag is owned by per-frame refresh logic. */
final List<DynamicActiveBinding> dynamicActiveBindings = new ArrayList<>();

/** Active Export / Import sub-tab index. */
int importSubTab = 0;

/** Keybind rebind buttons keyed by {@link KeyMapping} instance identity. */
final Map<KeyMapping, UiButton> keybindButtons = new IdentityHashMap<>();

/** In-settings search state. */
final SettingsSearchState searchState = new SettingsSearchState();
/** Row-level action targets. Populated during page builds via
 *  {@link #addRowActionTarget}; cleared each rebuild. */
final List<RowActionTarget> rowActionTargets = new ArrayList<>();
/** Tooltip lines shown near the cursor. Null = none. */
List<Component> floatingTooltip;

// Panel bounds from the last layout
int panelLeft, panelTop, panelWidth, panelBottom;
int panelRight, sidebarLeft, sidebarRight, sidebarWidth;
int contentTop, contentBottom;

/**
 * Starts at 1.0, the unscaled size.
 */
float screenScale = 1.0f;

// Window control icons.
static final Identifier EXPAND_ICON_WINDOWED =
        CompatId.of("rennotec", "textures/gui/icons/expand_windowed.png");
static final Identifier EXPAND_ICON_MAXIMIZED =
        CompatId.of("rennotec", "textures/gui/icons/expand_maximized.png");
static final Identifier CLOSE_ICON =
        CompatId.of("rennotec", "textures/gui/icons/close.png");

/** Layers panel category icons. */
static final Identifier LAYER_TEXT_ICON =
        CompatId.of("rennotec", "textures/gui/icons/layer_text.png");
static final Identifier LAYER_DISTANCE_ICON =
        CompatId.of("rennotec", "textures/gui/icons/layer_distance.png");
static final Identifier LAYER_PINPOINT_ICON =
        CompatId.of("rennotec", "textures/gui/icons/layer_icon.png");
static final Identifier LAYER_SHAPE_ICON =
        CompatId.of("rennotec", "textures/gui/icons/layer_shape.png");
static final Identifier LAYER_BLOCK_RENDER_ICON =
        CompatId.of("rennotec", "textures/gui/icons/block_render.png");
/** "Apply to All" button icon. */
static final Identifier APPLY_TO_ALL_ICON =
        CompatId.of("rennotec", "textures/gui/icons/apply_to_all.png");
/** "Rotate" button icon. */
static final Identifier ROTATE_ICON =
        CompatId.of("rennotec", "textures/gui/icons/rotate.png");
static final Identifier NAV_GLOBAL_ICON =
        CompatId.of("rennotec", "textures/gui/icons/nav_global.png");

// Mode: windowed (smaller) vs maximized (near-fullscreen). Static, so it
// persists across screen opens within the same session.
static boolean windowedMode = true;
/**
 * Length of the windowed/maximized transition, 200 ms.
 */
private static final long MODE_ANIM_DURATION_MS = 200L;
/** Settings scale transition duration. */
static final long SCALE_ANIM_DURATION_MS = 240L;
/** Duration of the Stylist opener animation. */
static final long STYLIST_OPEN_ANIM_DURATION_MS = 235L;
/**
 * Start time and running flag of the windowed/maximized transition.
 */
long modeAnimStartMs;
boolean modeAnimActive;
/** Full-surface scale transition between Settings and the Stylist. */
final UiSurfaceScaleTransition scaleSurfaceTransition = new UiSurfaceScaleTransition();

// Animation source rect — drives interpolation.
int animFromLeft, animFromTop, animFromRight, animFromBottom;
// Currently rendered frame rect — interpolated between from/to during animation.
int frameLeft, frameTop, frameRight, frameBottom;

// Screen size laid out last; -1 = not laid out yet.
int prevScreenW = -1, prevScreenH = -1;

// Last actual GUI size seen; -1 = none yet.
int lastActualGuiWidth = -1, lastActualGuiHeight = -1;

// Windowed / maximized toggle button.
AbstractWidget expandButton;

// Opening animation start time, set in the constructor.
long screenOpenAnimStartMs;

// Content-surface scroll. contentBaseY stores each page widget's built y so
// scrolling can offset it; contentMaxScroll = overflow past the visible bottom.
int contentScroll;
int contentMaxScroll;
/**
 * Keyed by widget identity, so a lookup needs the same instance that was built. Cleared on each
 * rebuild.
 */
final Map<AbstractWidget, Integer> contentBaseY = new IdentityHashMap<>();
/** Built active flag for the scrolling content widgets, parallel
 *  to {@link #contentBaseY}. */
final Map<AbstractWidget, Boolean> contentBaseActive = new IdentityHashMap<>();

Page lastPage = Page.GENERAL;
/** Set only on a screen opened by {@link SettingsDevPage#open}; null hides the DEV page. */
SettingsDevPage developerPage;
/** True for the stylist screens opened over another screen to edit one label. */
boolean popupLabelEditor;
/** Preset invitation count when the page was built; a change rebuilds the screen. */
int presetInvitationCount;
/** Collapsible sections of the current page. */
final SettingsSectionController sections = new SettingsSectionController();
/** The toggle sneak page's advanced disclosure. */
final SettingsToggleSneakDisclosure toggleSneakDisclosure = new SettingsToggleSneakDisclosure();
/** Membership sign-in state kept while this screen lives, read by the membership card. */
final SettingsSharingPage.SnapshotObserver sharingAccount = new SettingsSharingPage.SnapshotObserver();

/** Deadline for a deferred refresh; 0 = none scheduled. */
long deferredRefreshAtMs;

// Keybinding capture & refresh
KeyMapping editingKeyMapping;
/** Page on which the keybind is being rebound. */
Page editingKeybindPage;

// ── Settings search bar ──
EditBox settingsSearchBox;
boolean searchFilterMode;
/** Whether row text may paint during filtered rendering. */
boolean searchRowTextAllowed;

/** True while the search index is being built. */
boolean searchIndexingMode;
/** Page currently being indexed. */
Page searchIndexPage;
/** Most recent section label seen during indexing. */
String searchIndexSection;

/** Page currently being built. */
Page searchBuildPage;
/** True once the current page has emitted its first section header. */
boolean searchBuildPageHeaderAdded;
/** Search header line to paint above the next card. */
String pendingSearchSectionHeader;
/** Section label of the most recently emitted card. */
String currentSectionHeader;

/** Page the jump-from-search landed on, or null. */
Page jumpHighlightPage;
/** Section label of the just-jumped-to card, or null. */
String jumpHighlightSection;
/** Row label of the just-jumped-to result, or null. */
String jumpHighlightLabel;
/** Wall-clock deadline (epoch millis) after which the highlight clears. */
long jumpHighlightUntilMs;
/** Row bounds captured from the current build, used to place the highlight. */
int jumpHighlightBaseX = -1, jumpHighlightBaseY = -1, jumpHighlightW, jumpHighlightH;

// GLFW cursor handles; 0 = not created yet.
static long handCursorHandle, arrowCursorHandle;

// ── Templates page state ──
List<WaypointTemplates.Template> templates = List.of();
/** Rows scrolled off the top of the visible list. */
int templatesScrollRow;
/**
 * Starts at -1, before any valid row index.
 */
int templatesSelectedIdx = -1;
/** Cached geometry of the templates list. */
int templatesListX, templatesListY, templatesListW, templatesListH;
int templatesVisibleRows, templatesRowH;
/** Per-row widget groups keyed by template name. */
final Map<String, List<AbstractWidget>> templatesRowWidgets = new HashMap<>();
/** Per-row animated scroll offsets keyed by template name. */
final Map<String, Double> templatesAnimatedRows = new HashMap<>();
/** Drag-to-reorder state. */
boolean templatesDragActive, templatesDragMoved;
/**
 * The target index starts at -1, before any row is targeted.
 */
int templatesDragStartIdx, templatesDragTargetIdx = -1;
double templatesDragStartY, templatesDragCurrentY;
String templatesDraggingName, templatesEditingName;
EditBox templatesRenameBox;
/** Double-click-to-rename state: last clicked row name and its time. */
String templatesLastNameClick;
long templatesLastNameClickMs;
/** Import modal state. */
long templatesImportModalOpenedAtMs;
boolean templatesImportModalOpen;

// ── Stylist preview ──
// Distances the stylist preview can show.
static final int[] STYLIST_PREVIEW_DISTANCES = { 10, 50, 200, 1000, 10000, 100000 };

// Synthetic waypoint for the live label preview.
final Waypoint stylistPreviewWaypoint =
    new Waypoint("stylist_preview", BlockPos.ZERO, "wWaypoint", 0xFFFFFF, "minecraft:grass_block", false, Waypoint.Type.NORMAL);

/** Preview color in HSV (hue in degrees). */
float stylistPreviewHueDeg = 209f, stylistPreviewS = 0.7f, stylistPreviewV = 1f;
/** True while the preview color has unsaved changes. */
boolean stylistPreviewColorDirty;
/** Wall-clock of the last preview color edit. */
long stylistLastPreviewColorChangeAtMs;

/** Stylist left panel geometry. */
int stylistLeftX, stylistLeftY, stylistLeftW, stylistLeftH;

/** Stylist right panel geometry. */
private int stylistRightX, stylistRightY, stylistRightW, stylistRightH;

/** True when the Stylist uses compact rows. */
boolean stylistCompactRows;

private int stylistRowGap;

/** Horizontal regions for Stylist row painting. */
int stylistRowLabelX, stylistRowLabelW;
int stylistRowControlX, stylistRowControlW;

/** HSV picker region cache, shared by painting and mouse hit-testing. */
int stylistHsvSquareX, stylistHsvSquareY, stylistHsvSquareSize;
int stylistHsvHueX, stylistHsvHueY, stylistHsvHueW;
boolean stylistHsvDragSv, stylistHsvDragHue;

// Stylist left pane scroll state.
double stylistLeftScroll;
int stylistLeftScrollTop, stylistLeftScrollBottom, stylistLeftScrollContentBottom;
int stylistHsvSquareBaseY, stylistHsvHueBaseY;
final List<AbstractWidget> stylistLeftScrollWidgets = new ArrayList<>();
final Map<AbstractWidget, Integer> stylistLeftScrollBaseYByWidget = new IdentityHashMap<>();
final Map<AbstractWidget, Boolean> stylistLeftScrollDesiredVisible = new IdentityHashMap<>();
final Map<AbstractWidget, Boolean> stylistLeftScrollDesiredActive = new IdentityHashMap<>();

// ═══════════ Composer interaction state ═══════════
/** Currently selected element kind on the canvas (empty string = none). */
String composerSelectedKind = "";
String composerDefaultTextDraft = "";
/**
 * Insertion-ordered and free of duplicates, so the first element selected stays first. The
 * primary-selection checks go by that order.
 */
final LinkedHashSet<String> composerSelection = new LinkedHashSet<>();
boolean composerDragActive;
final SettingsComposerUndoModel composerUndoModel = new SettingsComposerUndoModel(COMPOSER_UNDO_LIMIT);
boolean composerSelectionNeedsInitOnRelease;
double composerDragStartMx, composerDragStartMy;
/**
 * Sized 4 like every per-element array below. An element index must stay below 4.
 */
final float[] composerDragStartOffX = new float[4];  // per-col seed
final float[] composerDragStartOffY = new float[4];
boolean composerResizeActive;
// Index of the resize handle being dragged. -1 = no resize in progress.
int composerResizeHandleIdx = -1;
/** Resize state captured when the drag starts. */
double composerResizeStartDistance;
float composerResizeStartScale;
float composerResizeStartScaleY;
float composerResizeStartHalfW;
float composerResizeStartHalfH;
/** Per-column captures of the pre-drag values, used by group resize. */
final float[] composerResizeStartScaleMulti = new float[4];
final float[] composerResizeStartScaleMultiY = new float[4];
final float[] composerResizeStartOffX = new float[4];
final float[] composerResizeStartOffY = new float[4];
final float[] composerResizeStartWorldX = new float[4];
final float[] composerResizeStartWorldY = new float[4];
float composerResizeStartGroupOffX;
float composerResizeStartGroupOffY;
double composerResizeGroupCenterX;
double composerResizeGroupCenterY;
double composerResizeCenterX, composerResizeCenterY;
double composerResizeOutX, composerResizeOutY;
double composerResizeStartProj;
double composerResizeStartCenterWorldX;
double composerResizeStartCenterWorldY;

// ── Composer marquee state (drag on empty canvas) ──
boolean composerMarqueeActive;
boolean composerMarqueeAdditive;
double composerMarqueeStartX;
double composerMarqueeStartY;
double composerMarqueeCurX;
double composerMarqueeCurY;
final LinkedHashSet<String> composerMarqueeBaseline = new LinkedHashSet<>();

// ── Composer Layers panel drag-to-reorder state ──
boolean composerLayerDragActive;
String composerLayerDragKind = "";
/**
 * Compared with composerLayerDragCurY to tell a click from a drag.
 */
double composerLayerDragStartY;   // mouse Y at press -- detects click (no movement) vs drag
double composerLayerDragCurY;     // current mouse Y while held
/** Pixels from the grabbed row's top to the mouse at press. */
double composerLayerDragAnchorOffY;
boolean composerLayerDragMoved;   // true once movement crosses the drag threshold

/** Right-click context menu state. */
boolean composerContextMenuOpen;
int composerContextMenuX, composerContextMenuY;
final List<ComposerContextAction> composerContextMenuActions = new ArrayList<>();

int composerPreviewDistIdx = 0;
float composerCanvasScale = 2f;
static final float STYLIST_CANVAS_BOOST = 1.4f;
/** True while the preset name is being edited. */
boolean composerPresetRenameActive = false;
EditBox composerPresetRenameBox = null;
/** Canvas zoom factor. */
float composerCanvasZoom = 1.0f;

/** Canvas pan offset in GUI px. */
float composerCanvasPanX = 0, composerCanvasPanY = 0;
boolean composerPanActive;
double composerPanStartMx, composerPanStartMy;
float composerPanStartX, composerPanStartY;
/** True while a drag on the canvas adjusts the label height. */
boolean composerLabelHeightDragActive;
double composerLabelHeightDragStartY;
float composerLabelHeightDragStartValue;
/** Canvas checkerboard toggle. */
boolean composerCheckerboard = true;
/** Canvas center guides toggle. */
boolean composerCenterGuides = true;
/** Color-preview animation timestamp. */
long composerColorPreviewAnimMs = 0;
/** Direction of the color-preview animation — {@code true} = expanding. */
boolean composerColorPreviewAnimExpanding = false;
/** Whether the preview color picker is open. */
boolean composerPreviewColorPickerOpen = false;
/** Preview color hit rects captured while painting. Zeros = not painted. */
final int[] composerPreviewColorSwatchRect = new int[4];
final int[] composerPreviewColorHexRect    = new int[4];
final int[] composerPreviewColorOverlayRect = new int[4];
/** Hit rect [x, y, w, h] of the preview zoom badge; zeros = not painted. */
final int[] composerZoomBadgeRect = new int[4];
/** Wall-clock ms when the context menu opened. */
long composerContextMenuOpenedAtMs = 0;
/** True while the context menu is animating closed. */
boolean composerContextMenuClosing;
long composerContextMenuClosingAtMs = 0;
float composerContextMenuClosingFromEased = 1f;

LabelPreset activeLabelPreset;
// Waypoint edited by a detached Stylist; null when not detached.
Waypoint detachedStylistWaypoint;
Runnable detachedStylistOnSave;
// Special waypoint kind edited by a special Stylist; null when not special.
HopliteAppearanceScreen.Kind specialStylistKind;
/**
 * Tracks whether the config has been prepared for the detached Stylist.
 */
boolean detachedStylistConfigPrepared;
/**
 * Original default composition and globals, kept so a detached Stylist can restore them.
 */
LabelComposition detachedOriginalDefaultComposition;
LabelGlobals detachedOriginalGlobals;

/** Context-menu animation duration (ms). */
static final long COMPOSER_CTX_MENU_ANIM_MS = 150L;

// Current layout rects computed during render so mouse handlers can
// hit-test against the last-painted panels.
int composerRowH = 20, composerRowGap = 4;
int composerPalettePanelX, composerPalettePanelY, composerPalettePanelW, composerPalettePanelH;
int composerLayersPanelX, composerLayersPanelY, composerLayersPanelW, composerLayersPanelH;
int composerCanvasX, composerCanvasY, composerCanvasW, composerCanvasH;
/** Properties card geometry from the last rendered frame. */
int composerPropsPanelX, composerPropsPanelY, composerPropsPanelW, composerPropsPanelH;
/** Properties title text and icon. */
String composerPropsTitle = "";
Identifier composerPropsTitleIcon;
int composerPropsTitleX, composerPropsTitleY, composerPropsTitleW;
/** Properties-pane scroll state. */
double composerPropsScroll;
int composerPropsScrollTop, composerPropsScrollBottom, composerPropsScrollContentBottom;
final List<AbstractWidget> composerPropsScrollWidgets = new ArrayList<>();
final Map<AbstractWidget, Integer> composerPropsScrollBaseYByWidget = new IdentityHashMap<>();
final Map<AbstractWidget, Boolean> composerPropsScrollDesiredVisible = new IdentityHashMap<>();
final Map<AbstractWidget, Boolean> composerPropsScrollDesiredActive = new IdentityHashMap<>();
/** Row labels built for the Properties pane. */
final List<RowText> composerPropRowTexts = new ArrayList<>();
/** Properties disclosure states and clips, keyed by disclosure key. */
final Map<String, ComposerDisclosureState> composerDisclosureStates = new LinkedHashMap<>();
final Map<String, ComposerDisclosureClip> composerDisclosureClips = new LinkedHashMap<>();
final Map<AbstractWidget, String> composerPropsDisclosureKeyByWidget = new IdentityHashMap<>();
final Map<RowText, String> composerPropsDisclosureKeyByRow = new IdentityHashMap<>();
/**
 * Both buttons start null and stay null until a page build assigns them.
 */
AbstractWidget composerPresetResetButton;
AbstractWidget composerApplyPresetButton;
PresetLibraryScreen embeddedPresetLibrary;
boolean embeddedPresetMouseActive;
/**
 * Forces the composer Stylist view regardless of the current page.
 */
boolean forceComposerStylist;
/**
 * Start time of the Stylist opener animation, which runs for STYLIST_OPEN_ANIM_DURATION_MS.
 */
long stylistOpenAnimStartMs;
String composerPropsActiveDisclosureKey;
final Map<String, Boolean> composerShapeUniformScaleByKind = new HashMap<>();
/** Per-element on-screen rects recorded during render. The float arrays
 *  keep sub-pixel precision alongside the integer GUI-px rects. */
final int[] composerElScreenX = new int[4];
final int[] composerElScreenY = new int[4];
final int[] composerElScreenW = new int[4];
final int[] composerElScreenH = new int[4];
final float[] composerElScreenXF = new float[4];
final float[] composerElScreenYF = new float[4];
final float[] composerElScreenWF = new float[4];
final float[] composerElScreenHF = new float[4];

// ═══════════════════════════════════════════════════════════════════════
//  Canvas snap-to-align state.
float composerSnapGX = Float.NaN;
float composerSnapGY = Float.NaN;
/**
 * X and Y anchors reuse the values 1 to 3. An anchor is meaningful only together with its axis,
 * and SNAP_L equals SNAP_T. 0 means no anchor on either axis.
 */
private static final int SNAP_NONE = 0;
private static final int SNAP_L = 1;
private static final int SNAP_CX = 2;
private static final int SNAP_R = 3;
private static final int SNAP_T = 1;
private static final int SNAP_CY = 2;
private static final int SNAP_B = 3;
/**
 * Tier 0 is the canvas center and tier 1 is any other target. New locks start at SNAP_TIER_OTHER.
 */
private static final int SNAP_TIER_CANVAS_CENTER = 0;
private static final int SNAP_TIER_OTHER = 1;
int composerSnapLockAnchorX = SNAP_NONE;
int composerSnapLockAnchorY = SNAP_NONE;
int composerSnapLockTierX = SNAP_TIER_OTHER;
int composerSnapLockTierY = SNAP_TIER_OTHER;
/**
 * NaN until a snap lock picks a target on that axis.
 */
float composerSnapLockTargetX = Float.NaN;
float composerSnapLockTargetY = Float.NaN;
/** Group edge / center positions captured at drag start. */
float composerSnapStartL, composerSnapStartCX, composerSnapStartR;
float composerSnapStartT, composerSnapStartCY, composerSnapStartB;

  /**
   * The opening-animation start is stamped here, not in init(). init() runs again on every page
   * refresh, rename exit and import, and must not restart the opening animation.
   */
  public SettingsScreen(Screen parent) {
    super(Component.literal("rennoTec Settings"));
    this.parent = parent;
    screenOpenAnimStartMs = System.currentTimeMillis();
  }

  /** The developer page is shown. */
  public boolean isDeveloperPageActive() {
    return page == Page.DEV && SettingsDevPage.visible(this);
  }

  /**
   * Opens on the Extras page, where the toggle sneak settings are.
   */
  public static SettingsScreen gameplayUtilities(Screen parent) {
    SettingsScreen screen = new SettingsScreen(parent);
    screen.page = Page.HOPLITE_EXTRAS;
    screen.lastPage = Page.HOPLITE_EXTRAS;
    return screen;
  }

  /**
   * Feedback of the /dev commands: the line is shown in chat and the developer page opens,
   * showing the preview state the command changed.
   */
  public static void openDeveloperSettings(String message) {
    Minecraft minecraft = Minecraft.getInstance();
    if (message != null && !message.isBlank()) {
      ClientMessageCompat.chat(minecraft, Component.literal(message));
    }
    SettingsDevPage.open();
  }

  public static SettingsScreen labelPresetStylist(Screen parent, String presetId) {
    return SettingsScreenLifecycle.labelPresetStylist(parent, presetId);
  }

  public static SettingsScreen waypointLabelStylist(Screen parent, Waypoint waypoint, Runnable onSave) {
    return SettingsScreenLifecycle.waypointLabelStylist(parent, waypoint, onSave);
  }

  public static SettingsScreen specialLabelStylist(Screen parent, HopliteAppearanceScreen.Kind kind) {
    return SettingsScreenLifecycle.specialLabelStylist(parent, kind);
  }

  /**
   * A Stylist counts as detached exactly when it holds a waypoint. Clearing the field ends
   * detached mode.
   */
  boolean detachedStylistActive() {
    return detachedStylistWaypoint != null;
  }

  boolean specialStylistActive() {
    return specialStylistKind != null;
  }

  /**
   * An explicit special kind wins. Otherwise the kind is derived from the detached waypoint.
   */
  HopliteAppearanceScreen.Kind detachedSpecialWaypointKind() {
    if (specialStylistActive()) {
      return specialStylistKind;
    }
    return SettingsSpecialAppearanceModel.kindForWaypoint(detachedStylistWaypoint);
  }

  /**
   * Reads the current config for both the appearance and the fallback. A result reflects config
   * edits made up to the call.
   */
  LabelComposition specialPresetComposition(HopliteAppearanceScreen.Kind kind) {
    return SettingsSpecialAppearanceModel.presetComposition(kind, specialStylistActive(),
            SettingsSpecialAppearanceModel.appearance(kind, WaypointsClient.getConfig()),
            WaypointsClient.getConfig());
  }

  LabelGlobals specialPresetGlobals(HopliteAppearanceScreen.Kind kind) {
    return SettingsSpecialAppearanceModel.presetGlobals(kind, specialStylistActive(),
            SettingsSpecialAppearanceModel.appearance(kind, WaypointsClient.getConfig()),
            WaypointsClient.getConfig());
  }

  private void persistSpecialStylistWaypoint() {
    SettingsDetachedStylistState.persistSpecialStylistWaypoint(this);
  }

  /**
   * Exposes the private persist step to the lifecycle helper without widening its access.
   */
  void persistSpecialStylistWaypointFromLifecycle() {
    persistSpecialStylistWaypoint();
  }

  /**
   * init() is protected on Screen, so lifecycle helpers reach it through this method.
   */
  void reinitializeFromLifecycle() {
    init();
  }

  boolean detachedWaypointSupportsDeleteOnArrival() {
    return SettingsDetachedStylistState.supportsDeleteOnArrival(this);
  }

  boolean detachedWaypointDeleteOnArrival() {
    return SettingsDetachedStylistState.deleteOnArrival(this);
  }

  void setDetachedWaypointDeleteOnArrival(boolean enabled) {
    SettingsDetachedStylistState.setDeleteOnArrival(this, enabled);
  }

  /**
   * Returns a new screen on the current page. This instance is not reused.
   */
  SettingsScreen reopenCurrentPage() {
    return SettingsScreenLifecycle.reopen(this);
  }

  protected void init() {
    SettingsInitCoordinator.init(this);
  }

  @Override
  public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
    SettingsScreenRenderCoordinator.render(this, guiGraphics, mouseX, mouseY, delta);
    // Drawn after the screen so the overlay paints on top of every settings layer.
    MembershipCelebrationOverlay.render(this, guiGraphics);
  }

  int scFloor(int value) {
    return SettingsContentLayout.scFloor(value);
  }

  int scCeil(int value) {
    return SettingsContentLayout.scCeil(value);
  }

  @Override
  public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
    // Input order: the factory-reset popup takes every click while open. Next, input blocked by
    // the scale transition is swallowed, reported as handled so nothing underneath reacts. Only
    // then does the composer controller see the event.
    if (factoryResetPopup.isOpen()) {
      return factoryResetPopup.mouseClicked(this, event);
    }
    if (SettingsScaleAnimation.inputBlocked(this)) {
      return true;
    }
    // super.mouseClicked is handed over as a lambda because the helper class cannot call this
    // screen's super method itself. It uses it to fall back to the default widget handling.
    return SettingsComposerMouseController.mouseClicked(this, event, doubleClick,
            (clickEvent, isDoubleClick) -> super.mouseClicked(clickEvent, isDoubleClick));
  }

  @Override
  public boolean mouseReleased(MouseButtonEvent event) {
    if (factoryResetPopup.isOpen()) {
      return factoryResetPopup.mouseReleased(this, event);
    }
    if (SettingsScaleAnimation.inputBlocked(this)) {
      return true;
    }
    return SettingsComposerMouseController.mouseReleased(this, event,
            releaseEvent -> super.mouseReleased(releaseEvent));
  }

  @Override
  public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
    // Drags are swallowed whole while the popup is open. Nothing behind the popup may start a
    // drag.
    if (factoryResetPopup.isOpen()) {
      return true;
    }
    if (SettingsScaleAnimation.inputBlocked(this)) {
      return true;
    }
    return SettingsComposerMouseController.mouseDragged(this, event, dragX, dragY,
            (dragEvent, dx, dy) -> super.mouseDragged(dragEvent, dx, dy));
  }

  @Override
  public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
    // Scrolling does not check the scale-transition block. It depends only on whether the popup
    // consumes the event.
    if (factoryResetPopup.mouseScrolled()) {
      return true;
    }
    return SettingsScrollHandler.mouseScrolled(this, mouseX, mouseY, deltaX, deltaY,
            (x, y, dx, dy) -> super.mouseScrolled(x, y, dx, dy));
  }

  @Override
  public boolean keyPressed(KeyEvent event) {
    // The popup sees key presses before the keyboard handler, so its keys win over page shortcuts.
    if (factoryResetPopup.keyPressed(event)) {
      return true;
    }
    return SettingsKeyboardHandler.keyPressed(this, event, keyEvent -> super.keyPressed(keyEvent));
  }

  boolean moveSelectedComposerElements(ModConfig cfg, LabelComposition comp, float dx, float dy) {
    return SettingsKeyboardHandler.moveSelectedComposerElements(this, cfg, comp, dx, dy);
  }

  @Override
  public boolean charTyped(CharacterEvent event) {
    // Typed characters go to the embedded preset library first, only while it is showing. Anything
    // it does not consume falls through to the focused widget.
    if (SettingsPageRouter.showingEmbeddedPresetLibrary(this) && embeddedPresetLibrary != null
            && embeddedPresetLibrary.charTyped(event)) {
      return true;
    }
    return super.charTyped(event);
  }

  @Override
  public boolean keyReleased(KeyEvent event) {
    // While a keybind is being captured, every key release goes to the capture controller and
    // never reaches the default handling.
    if (SettingsKeybindCaptureController.active(this)) {
      return SettingsKeybindCaptureController.handleKeyReleased(this, event);
    }
    return super.keyReleased(event);
  }

  @Override
  public void tick() {
    super.tick();
    // A refresh scheduled by scheduleDeferredRefresh that has come due is run on the next tick.
    // The two branches exclude each other: when the refresh fires, the Stylist preview color is
    // not saved on that tick.
    if (deferredRefreshAtMs > 0L && System.currentTimeMillis() >= deferredRefreshAtMs) {
      deferredRefreshAtMs = 0L;
      init();
    } else if (!isSearchActive() && page == Page.WAYPOINTS_LABEL_STYLIST
            && !SettingsPageRouter.showingEmbeddedPresetLibrary(this)) {
      SettingsStylistPreviewColorController.maybeSavePreviewColor(this, false);
    }
  }

  public void onFilesDrop(List<Path> paths) {
    // The embedded preset library takes dropped files before the Templates page does. Drops on any
    // other page are ignored.
    if (SettingsPageRouter.showingEmbeddedPresetLibrary(this) && embeddedPresetLibrary != null) {
      embeddedPresetLibrary.onFilesDrop(paths);
    } else if (page == Page.TEMPLATES) {
      SettingsTemplatesPage.onFilesDrop(this, paths);
    }
  }

  /**
   * Closing, including by Escape, goes through the lifecycle close instead of Screen's default.
   */
  public void onClose() {
    closeScreen();
  }

  void closeScreen() {
    SettingsScreenLifecycle.close(this);
  }

  void toggleWindowedMode() {
    SettingsScreenLifecycle.toggleWindowedMode(this);
  }

  void resetCurrentPageToDefaults() {
    // Resets only the page currently shown, handing over the parent so the screen can be reopened
    // on it.
    SettingsConfigActions.resetCurrentPageToDefaults(minecraft, parent, page);
  }

  boolean isSearchActive() {
    return searchState.isActive();
  }

  boolean matchesSearchRow(String label, String description) {
    return SettingsSearchCoordinator.matchesRow(this, label, description);
  }

  int flushSearchHeaders(int y) {
    return SettingsSearchCoordinator.flushHeaders(this, y);
  }

  String currentSearchMetaLine() {
    return SettingsSearchCoordinator.currentMetaLine(this);
  }

  void addSearchJumpTarget(String meta, String label, int x, int y, int width, int rowH) {
    SettingsSearchCoordinator.addJumpTarget(this, meta, label, x, y, width, rowH);
  }

  int searchResultExtraGap() {
    return SettingsSearchCoordinator.resultExtraGap(this);
  }

  int resultCardX() {
    return SettingsSearchCoordinator.resultCardX(this);
  }

  int resultCardW() {
    return SettingsSearchCoordinator.resultCardW(this);
  }

  boolean matchesJumpHighlight(String label) {
    return SettingsSearchCoordinator.matchesJumpHighlight(this, label);
  }

  void onSearchQueryChanged(String query) {
    SettingsSearchCoordinator.onQueryChanged(this, query);
  }

  void recordSearchEntry(String label, String description) {
    SettingsSearchInteractionCoordinator.recordSearchEntry(this, label, description);
  }

  /**
   * A refresh is a full init(), rebuilding every widget on the page.
   */
  void refreshPage() {
    init();
  }

  /**
   * Empties every list and map a page build fills, so the next build starts from nothing. The
   * identity maps must be cleared together with clearWidgets(); otherwise they keep keys for
   * widgets no longer on screen.
   */
  void clearSearchIndexBuildArtifacts() {
    clearWidgets();
    tooltips.clear();
    floatingTooltip = null;
    headers.clear();
    rowTexts.clear();
    stylistRowTexts.clear();
    fixedWidgets.clear();
    keybindButtons.clear();
    contentBaseY.clear();
    contentBaseActive.clear();
    dynamicActiveBindings.clear();
    sidebarRows.clear();
    tabStripRows.clear();
    secondaryTabStripRows.clear();
    contentCards.clear();
    searchState.clearJumpTargets();
    rowActionTargets.clear();
    stylistLeftScrollWidgets.clear();
    stylistLeftScrollBaseYByWidget.clear();
    stylistLeftScrollDesiredVisible.clear();
    stylistLeftScrollDesiredActive.clear();
  }

  List<SettingsSearchResult> currentSearchResults() {
    return searchState.currentResults();
  }

  void renderJumpHighlight(GuiGraphics guiGraphics) {
    SettingsSearchInteractionCoordinator.renderJumpHighlight(this, guiGraphics);
  }

  void scheduleDeferredRefresh() {
    // The deadline is 140 ms after the call and never 0, so it always reads as scheduled. A later
    // call pushes the deadline out rather than adding a second refresh.
    deferredRefreshAtMs = System.currentTimeMillis() + 140L;
  }

  void resetNavigationIndicators() {
    sidebarIndicator.reset();
    primaryTabIndicator.reset();
    secondaryTabIndicator.reset();
  }

  void openSpecialLabelStylist(HopliteAppearanceScreen.Kind kind) {
    // minecraft stays null until the screen has been initialised, so this does nothing on a screen
    // not yet shown.
    if (minecraft != null) {
      ScreenPopupHost.open(this, specialLabelStylist(this, kind));
    }
  }

  void openChildScreen(Screen screen) {
    // A null screen or an uninitialised host makes this a no-op rather than clearing the current
    // screen.
    if (minecraft != null && screen != null) {
      minecraft.setScreenAndShow(screen);
    }
  }

  int panelLeft() {
    return panelLeft;
  }

  int panelRight() {
    return panelRight;
  }

  int panelWidth() {
    return panelWidth;
  }

  int contentBottom() {
    return contentBottom;
  }

  Font screenFont() {
    return font;
  }

  Minecraft minecraftClient() {
    return minecraft;
  }

  void addSettingsWidget(AbstractWidget widget) {
    addRenderableWidget(widget);
  }

  void clearSettingsWidgets() {
    clearWidgets();
  }

  /**
   * Sets page without rebuilding. The caller decides when init() runs.
   */
  void setSearchPageAndSection(Page page, String section) {
    this.page = page;
    currentSectionHeader = section;
  }

  void setSearchRowTextAllowed(boolean allowed) {
    searchRowTextAllowed = allowed;
  }

  void addRowActionTarget(RowActionTarget target) {
    rowActionTargets.add(target);
  }

  void setJumpHighlightBounds(int x, int y, int w, int h) {
    jumpHighlightBaseX = x;
    jumpHighlightBaseY = y;
    jumpHighlightW = w;
    jumpHighlightH = h;
  }

  void confirmResetAllSettings() {
    SettingsConfigActions.resetAllSettings(minecraft, parent, page);
  }

  void updatePointerCursor(int mouseX, int mouseY) {
    SettingsSearchInteractionCoordinator.updatePointerCursor(this, mouseX, mouseY);
  }

  boolean embeddedPresetLibraryHit(double x, double y) {
    return SettingsPageRouter.embeddedPresetLibraryHit(this, x, y);
  }

  /**
   * Takes the lowest bottom edge of every row, header and widget built so far, starting from
   * floorY.
   */
  int currentBuiltContentBottom(int floorY) {
    return SettingsContentLayout.currentBuiltBottom(floorY, rowTexts, headers, children(), fixedWidgets,
            row -> row.boxHeight);
  }

  /**
   * The waypoint label Stylist page is built by the label composer page.
   */
  void buildWaypointLabelStylistPage(int startY, int rowH, int rowGap) {
    buildLabelComposerPage(startY, rowH, rowGap);
  }

  void syncActiveLabelPresetIntoConfig() {
    SettingsActiveLabelPresetState.syncIntoConfig(this);
  }

  boolean resetActiveLabelPreset(ModConfig cfg) {
    return SettingsActiveLabelPresetState.resetActiveLabelPreset(this, cfg);
  }

  @Override
  public void onPresetLibraryClosed() {
    SettingsActiveLabelPresetState.onPresetLibraryClosed(this);
  }

  @Override
  public void openPresetForEditing(String presetId) {
    SettingsActiveLabelPresetState.openPresetForEditing(this, presetId);
  }

  void switchActivePresetForEditing(String presetId) {
    SettingsActiveLabelPresetState.switchActivePresetForEditing(this, presetId);
  }

  void prepareDetachedStylistConfig() {
    SettingsDetachedStylistState.prepareConfig(this);
  }

  void loadDetachedComposerStateFromWaypoint(ModConfig cfg) {
    SettingsDetachedStylistState.loadComposerStateFromWaypoint(this, cfg);
  }

  boolean detachedWaypointMatchesPreset() {
    Waypoint waypoint = detachedStylistWaypoint;
    HopliteAppearanceScreen.Kind specialKind = detachedSpecialWaypointKind();
    // Preset composition and globals are looked up only for a special kind. For ordinary waypoints
    // both are passed as null.
    return SettingsComposerPresetActions.detachedWaypointMatchesPreset(waypoint, specialKind,
            specialKind != null ? specialPresetComposition(specialKind) : null,
            specialKind != null ? specialPresetGlobals(specialKind) : null);
  }

  boolean detachedWaypointMatchesPresetIgnoringSourcedFields() {
    Waypoint waypoint = detachedStylistWaypoint;
    HopliteAppearanceScreen.Kind specialKind = detachedSpecialWaypointKind();
    return SettingsComposerPresetActions.detachedWaypointMatchesPresetIgnoringSourcedFields(waypoint, specialKind,
            specialKind != null ? specialPresetComposition(specialKind) : null,
            specialKind != null ? specialPresetGlobals(specialKind) : null);
  }

  /**
   * The shared Gson serves the comparison with the preset the selection came from.
   */
  boolean primaryComposerSelectionMatchesPresetOrigin(LabelComposition comp) {
    return SettingsComposerPresetActions.primarySelectionMatchesPresetOrigin(activeLabelPreset, comp,
            composerSelection, COMPOSER_UNDO_GSON);
  }

  boolean primaryComposerPresetMatchesResetSource(ModConfig cfg, LabelComposition comp) {
    return SettingsComposerPresetActions.primaryPresetMatchesResetSource(activeLabelPreset, cfg, comp);
  }

  String detachedWaypointName() {
    return SettingsDetachedStylistState.waypointName(this);
  }

  void setDetachedWaypointName(String raw) {
    SettingsDetachedStylistState.setWaypointName(this, raw);
  }

  void applyDetachedWaypointPreset(LabelPreset preset) {
    SettingsComposerPresetActions.applyDetachedWaypointPreset(this, preset);
  }

  boolean applyDetachedWaypointChangesToPreset(ModConfig cfg, LabelComposition comp) {
    return SettingsDetachedStylistState.applyChangesToPreset(this, cfg, comp);
  }

  boolean restoreDetachedWaypointElementFromPreset(ModConfig cfg, LabelComposition comp, String kind) {
    return SettingsDetachedStylistState.restoreElementFromPreset(this, cfg, comp, kind);
  }

  void persistDetachedWaypointStyle(ModConfig cfg, LabelComposition comp) {
    SettingsDetachedStylistState.persistWaypointStyle(this, cfg, comp);
  }

  void restoreDetachedStylistConfig() {
    SettingsDetachedStylistState.restoreConfig(this);
  }

  void persistActiveLabelPreset(ModConfig cfg, LabelComposition comp) {
    SettingsActiveLabelPresetState.persistActiveLabelPreset(this, cfg, comp);
  }

  /**
   * Commit and cancel both end the same way here: the rename state is cleared and the page
   * rebuilt. Calling it when no rename is active changes nothing.
   */
  void composerExitPresetRename(boolean commit) {
    if (!composerPresetRenameActive) {
      return;
    }
    if (!commit && composerPresetRenameBox != null && activeLabelPreset != null) {}
    composerPresetRenameActive = false;
    composerPresetRenameBox = null;
    init();
  }

  void showStatus(Component message, ChatFormatting color) {
    // withStyle changes the component it is called on. The copy keeps the caller's message
    // unstyled.
    statusMessage = message.copy().withStyle(color);
    // The status stays visible for 4 seconds after the last call. A newer message replaces the
    // older one.
    statusMessageUntilMs = System.currentTimeMillis() + 4000L;
  }

  void exportConfigToFile() {
    SettingsConfigActions.exportToFile(minecraft, this::showStatus);
  }

  void importConfigFromFile() {
    // init is passed as the callback so the page is rebuilt with the imported values.
    SettingsConfigActions.importFromFile(minecraft, this::showStatus, this::init);
  }

  void confirmFactoryResetAllData() {
    // Only opens the confirmation popup. Nothing is reset until the popup confirms.
    factoryResetPopup.open();
  }

  /**
   * Each string becomes one tooltip line for the widget.
   */
  void putTip(AbstractWidget widget, String... lines) {
    tooltips.put(widget, lines);
  }

  /**
   * Labels are display text only and are not unique. WAYPOINTS and DEFAULTS both read "Defaults",
   * so a page must never be looked up by its label.
   */
  @Environment(EnvType.CLIENT)
  enum Page {
    GENERAL("General"),
    KEYBINDS("Keybinds"),
    SHARING("Sharing"),
    WAYPOINTS_LABEL_STYLIST("Waypoint Presets"),
    WAYPOINTS("Defaults"),
    DEFAULTS("Defaults"),
    DEFAULTS_SINGLE("Single"),
    DEFAULTS_CLUMP("Clumps"),
    DEFAULTS_GROUP("Groups"),
    QUICK_SETTINGS("Quick Settings"),
    TEMPLATES("Templates"),
    HOPLITE("Hoplite"),
    HOPLITE_EXTRAS("Extras"),
    IMPORT("Import / Export"),
    DEV("Developer");

    /**
     * Text shown for the page in navigation.
     */
    final String label;

    Page(String label) {
      this.label = label;
    }
  }
}
