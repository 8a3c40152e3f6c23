package com.rennotec.client.screen;

import com.google.gson.Gson;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointTemplates;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.preset.LabelGlobals;
import com.rennotec.client.label.preset.LabelPreset;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_437;

/**
 * Settings screen with sidebar pages, tab strips, search and the label composer. The static fields
 * (window mode, last dialog folder, cursor handles) outlive a single opening and are shared by
 * every instance; everything else belongs to one instance.
 */
@Environment(EnvType.CLIENT)
public class WwSettingsScreen extends class_437 implements PresetLibraryScreen.PresetLibraryParent {

	/**
	 * Sidebar and tab targets. The label is display text only and is not unique, so a page has to
	 * be identified by its constant, never by its label.
	 */
	@Environment(EnvType.CLIENT)
	private enum Page {
		GENERAL("General"),
		KEYBINDS("Keybinds"),
		WAYPOINTS_LABEL_STYLIST("Waypoint Presets"),
		/**
		 * WAYPOINTS and DEFAULTS both show "Defaults", so looking a page up by label would be
		 * ambiguous between these two.
		 */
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
		WORLD_MAP("World Map");

		final String label;
		Page(String label) { this.label = label; }
	}

	@Environment(EnvType.CLIENT)
	private enum PillGroup {
		NONE,
		SIDEBAR,
		PRIMARY_TAB,
		SECONDARY_TAB
	}

	@Environment(EnvType.CLIENT)
	private static final class ComposerContextAction {
		final String label;
		final boolean destructive;
		final boolean enabled;
		final Runnable action;

		ComposerContextAction(String label, boolean destructive, boolean enabled, Runnable action) {
			this.label = label;
			this.destructive = destructive;
			this.enabled = enabled;
			this.action = action;
		}
	}

	@Environment(EnvType.CLIENT)
	private record Header(int y, String text, Page targetPage, int color) {}

	@Environment(EnvType.CLIENT)
	private record SearchEntry(Page page, String section, String label,
			String description, int ordinal, SearchAction action, String keywords) {
		/**
		 * Short form for a plain entry: the action becomes JUMP and the keywords become empty.
		 */
		private SearchEntry(Page page, String section, String label, String description, int ordinal) {
			this(page, section, label, description, ordinal, SearchAction.JUMP, "");
		}

		/**
		 * A null action becomes JUMP and null keywords become "", so code reading an entry never
		 * needs a null check on either field.
		 */
		private SearchEntry {
			action = action != null ? action : SearchAction.JUMP;
			keywords = keywords != null ? keywords : "";
		}
	}

	@Environment(EnvType.CLIENT)
	private record SearchJumpTarget(Page page, String section, String label, int x, int y, int w, int h) {}

	@Environment(EnvType.CLIENT)
	private record SearchResult(SearchEntry entry, int score) {}

	@Environment(EnvType.CLIENT)
	private record RowText(int y, String label, String description, String meta, int boxHeight,
			int x, int w, int labelColor, int descColor, Runnable action) {}

	@Environment(EnvType.CLIENT)
	private record RowActionTarget(int x, int y, int w, int h, Runnable action) {}
	@Environment(EnvType.CLIENT)
	private record ContentCard(int top, int bottom, String title) {}
	@Environment(EnvType.CLIENT)
	private record SidebarRow(Page page, int x, int y, int w, int h, int indentLevel) {}
	@Environment(EnvType.CLIENT)
	private record TabStripRow(String label, Page target, int subTab, int x, int y, int w, int h) {}

	/** Animated expand/collapse state of one composer disclosure section. */
	@Environment(EnvType.CLIENT)
	private static final class ComposerDisclosureState {
		/**
		 * One animation takes 220 ms from start to target. For example, 110 ms after the start, t
		 * is 0.5.
		 */
		static final long DURATION_MS = 220L;

		float progress;
		float startProgress;
		float targetProgress;
		boolean targetExpanded;
		long startMs;
		boolean active;

		/**
		 * Progress is clamped into 0..1 before it is used as the start and target, so a value
		 * outside that range cannot reach the interpolation.
		 */
		private ComposerDisclosureState(float progress) {
			this.progress = class_3532.method_15363(progress, 0.0F, 1.0F);
			this.startProgress = this.progress;
			this.targetProgress = this.progress;
			// Exactly 0.5 counts as expanded.
			this.targetExpanded = this.progress >= 0.5F;
		}

		/**
		 * When no animation is running, this returns the stored progress and ignores the clock.
		 * Otherwise it eases from startProgress toward targetProgress.
		 */
		private float current(long now) {
			if (!this.active) {
				return this.progress;
			}
			// If now is earlier than startMs, Math.max makes elapsed time 0 instead of negative,
			// so t never drops below 0. This line does not cap t at 1.
			float t = (float) Math.max(0L, now - this.startMs) / (float) DURATION_MS;
			float eased = easeInOutCubic(t);
			return class_3532.method_16439(eased, this.startProgress, this.targetProgress);
		}
	}

	@Environment(EnvType.CLIENT)
	private record ComposerDisclosureClip(int startY, int fullBottom, int animatedBottom) {}

	@Environment(EnvType.CLIENT)
	private static final class TemplatesContextAction {
		private final String label;
		private final boolean destructive;
		private final Runnable action;

		private TemplatesContextAction(String label, boolean destructive, Runnable action) {
			this.label = label;
			this.destructive = destructive;
			this.action = action;
		}
	}

	/**
	 * A single Gson instance is shared by every screen, which is fine because Gson instances are
	 * thread-safe and reusable.
	 */
	private static final Gson COMPOSER_UNDO_GSON = new Gson();
	private static final int COMPOSER_UNDO_LIMIT = 80;
	private static final float COMPOSER_ELEMENT_SCALE_MAX = 2.0F;
	private static final float COMPOSER_ELEMENT_SCALE_MIN = 0.25F;
	private static final float COMPOSER_LABEL_HEIGHT_MIN_BLOCKS = 1.0F;
	private static final float COMPOSER_LABEL_HEIGHT_MAX_BLOCKS = 3.0F;
	private static final float COMPOSER_DEFAULT_LABEL_HEIGHT_BLOCKS = 2.5F;
	/**
	 * At 32 pixels per block, the 1 to 3 block height range spans 32 to 96 pixels, and the 2.5
	 * block default is 80 pixels.
	 */
	private static final float COMPOSER_LABEL_HEIGHT_PIXELS_PER_BLOCK = 32.0F;
	private static final int ACCENT = -11756801;
	private static final int ACCENT_DIM = -2142463233;
	private static final int TEXT_MUTED = -4208688;
	private static final int TEXT_SUBTLE = -7364429;
	private static final long TOGGLE_REFRESH_DELAY_MS = 140L;
	private static final int TAB_STRIP_HEIGHT = 24;
	private static final int TAB_STRIP_GAP = 4;
	private final class_437 parent;
	private Page page = Page.GENERAL;
	private class_2561 statusMessage;
	private long statusMessageUntilMs;

	/**
	 * Static and volatile: the remembered folder is shared across screen instances, and a write
	 * from one thread is visible to others. Null means no folder has been remembered yet.
	 */
	private static volatile Path lastNativeDialogDir = null;

	/** Per-widget tooltip lines for the custom hover tooltip. */
	private final Map<class_339, List<class_2561>> tooltips = new IdentityHashMap<>();

	/** Section headers captured while a page is built. */
	private final List<Header> headers = new ArrayList<>();

	/** Description rows captured while a page is built. */
	private final List<RowText> rowTexts = new ArrayList<>();
	private final List<RowText> stylistRowTexts = new ArrayList<>();

	/** Widgets that stay in place when the content scrolls. */
	private final List<class_339> fixedWidgets = new ArrayList<>();

	/** Sidebar rows captured while a page is built. */
	private final List<SidebarRow> sidebarRows = new ArrayList<>();

	/** Tab-strip rows of the current page, if it has tabs. */
	private final List<TabStripRow> tabStripRows = new ArrayList<>();
	/** Secondary (sub) tab-strip rows. */
	private final List<TabStripRow> secondaryTabStripRows = new ArrayList<>();

	/** Per-strip pill indicator state. */
	private final PillIndicator sidebarIndicator = new PillIndicator();
	private final PillIndicator primaryTabIndicator = new PillIndicator();
	private final PillIndicator secondaryTabIndicator = new PillIndicator();

	/** Pill press state: which strip was pressed and the hovered index. */
	private PillGroup pillPressGroup = PillGroup.NONE;
	private int pillPressHoverIdx = -1;

	/** Last pill animation tick timestamp. */
	private long pillLastTickMs = 0L;

	/** Card frames painted behind grouped widgets. */
	private final List<ContentCard> contentCards = new ArrayList<>();

	/** Selected sub-tab on the Import / Export page. */
	private int importSubTab = 0;

	/** Key mapping → button lookup for the keybind page. */
	private final Map<class_304, GlassyButton> keybindButtons =
			new IdentityHashMap<>();

	/** All search targets built for this screen instance. */
	private final List<SearchEntry> searchEntries = new ArrayList<>();

	/** On-screen widget targets available for search highlighting. */
	private final List<SearchJumpTarget> searchJumpTargets = new ArrayList<>();

	/** Clickable row regions. */
	private final List<RowActionTarget> rowActionTargets = new ArrayList<>();

	/** Keys for the search results that currently match the query. */
	private final Set<String> activeSearchResultKeys = new LinkedHashSet<>();

	/** Tooltip lines resolved during this frame's mouse-hit pass. */
	private List<class_2561> floatingTooltip;

	private int panelLeft, panelTop, panelWidth, panelBottom, panelRight;
	private int sidebarLeft, sidebarRight, sidebarWidth;
	private int contentTop, contentBottom;

	private float screenScale = 1.0F;

	// ─── Window-mode swap (Windowed ↔ Maximized) ──────────────────────────────

	private static final class_2960 EXPAND_ICON_WINDOWED =
			class_2960.method_60655("rennotec", "textures/gui/icons/expand_windowed.png");
	private static final class_2960 EXPAND_ICON_MAXIMIZED =
			class_2960.method_60655("rennotec", "textures/gui/icons/expand_maximized.png");
	// ─── Per-page reset & panel close icons ─────────────────────────────────
	private static final class_2960 RESET_PAGE_ICON = class_2960.method_60655("rennotec", "textures/gui/icons/reset.png");
	private static final class_2960 CLOSE_ICON = class_2960.method_60655("rennotec", "textures/gui/icons/close.png");
	// ─── Composer layer-row icons ──────────────────────────────────────────
	private static final class_2960 LAYER_TEXT_ICON = class_2960.method_60655("rennotec", "textures/gui/icons/layer_text.png");
	private static final class_2960 LAYER_DISTANCE_ICON = class_2960.method_60655("rennotec", "textures/gui/icons/layer_distance.png");
	private static final class_2960 LAYER_PINPOINT_ICON = class_2960.method_60655("rennotec", "textures/gui/icons/layer_icon.png");
	private static final class_2960 LAYER_SHAPE_ICON = class_2960.method_60655("rennotec", "textures/gui/icons/layer_shape.png");
	private static final class_2960 LAYER_BLOCK_RENDER_ICON = class_2960.method_60655("rennotec", "textures/gui/icons/block_render.png");
	private static final class_2960 APPLY_TO_ALL_ICON = class_2960.method_60655("rennotec", "textures/gui/icons/apply_to_all.png");
	private static final class_2960 ROTATE_ICON = class_2960.method_60655("rennotec", "textures/gui/icons/rotate.png");
	// ─── Sidebar category icons ────────────────────────────────────────────
	private static final class_2960 NAV_GENERAL_ICON = class_2960.method_60655("rennotec", "textures/gui/icons/nav_general.png");
	private static final class_2960 NAV_LABEL_STYLIST_ICON = class_2960.method_60655("rennotec", "textures/gui/icons/nav_label_stylist.png");
	private static final class_2960 NAV_WAYPOINTS_ICON = class_2960.method_60655("rennotec", "textures/gui/icons/nav_waypoints.png");
	private static final class_2960 NAV_CONTROLS_ICON = class_2960.method_60655("rennotec", "textures/gui/icons/nav_controls.png");
	private static final class_2960 NAV_INTEGRATIONS_ICON = class_2960.method_60655("rennotec", "textures/gui/icons/nav_integrations.png");
	private static final class_2960 NAV_DATA_ICON = class_2960.method_60655("rennotec", "textures/gui/icons/nav_data.png");
	private static final class_2960 NAV_GLOBAL_ICON = class_2960.method_60655("rennotec", "textures/gui/icons/nav_global.png");

	/**
	 * Static, so the chosen window mode carries over when the screen is closed and opened again in
	 * the same session.
	 */
	private static boolean windowedMode = true;
	private static final long MODE_ANIM_DURATION_MS = 200L;
	private static final long STYLIST_OPEN_ANIM_DURATION_MS = 235L;
	private long modeAnimStartMs;
	private boolean modeAnimActive;
	private int animFromLeft, animFromTop, animFromRight, animFromBottom;
	private int frameLeft, frameTop, frameRight, frameBottom;
	// Last-seen window dimensions.
	private int prevScreenW = -1, prevScreenH = -1;
	private class_339 expandButton;
	private long screenOpenAnimStartMs;
	// ─── Content scroll state ───────────────────────────────────────────────
	private int contentScroll;
	private int contentMaxScroll;
	/**
	 * The maps keyed by widgets are identity maps: two distinct widgets stay separate entries even
	 * if they compare equal. An entry only matches the exact instance it was stored for.
	 */
	private final Map<class_339, Integer> contentBaseY = new IdentityHashMap<>();
	private final Map<class_339, Boolean> contentBaseActive = new IdentityHashMap<>();
	/** Previously rendered page. */
	private Page lastPage = Page.GENERAL;

	/** Time of a pending deferred refresh. */
	private long deferredRefreshAtMs;

	/** Key mapping currently waiting for a new binding, if any. */
	private class_304 editingKeyMapping;
	/** Page that was active when the keybind edit started. */
	private Page editingKeybindPage;

	/** Settings search state. */
	private class_342 settingsSearchBox;
	private String settingsSearchQuery = "";
	private int savedContentScrollBeforeSearch;
	/**
	 * Starts as an immutable empty list. Replace it with a new list rather than adding to it, or
	 * the add will throw.
	 */
	private List<SearchResult> cachedSearchResults = List.of();
	private boolean searchFilterMode;
	private boolean searchRowTextAllowed;
	private boolean searchIndexingMode;
	private Page searchIndexPage;
	private String searchIndexSection;
	private Page searchBuildPage;
	private boolean searchBuildPageHeaderAdded;
	private String pendingSearchSectionHeader;
	private String currentSectionHeader;
	/** Target of the highlight shown after jumping to a search result. */
	private Page jumpHighlightPage;
	private String jumpHighlightSection;
	private String jumpHighlightLabel;
	private long jumpHighlightUntilMs;
	private int jumpHighlightBaseX = -1;
	private int jumpHighlightBaseY = -1;
	private int jumpHighlightW;
	private int jumpHighlightH;
	/** Cached cursor handles. */
	private static long handCursorHandle = 0L;
	private static long arrowCursorHandle = 0L;
	// ─── Templates-page state ──────────────────────────────────────────────────
	private List<WaypointTemplates.Template> templates = List.of();
	/** Top visible row of the list. */
	private int templatesScrollRow;
	/**
	 * -1 means no template is selected. The same -1 convention is used for the resize handle and
	 * the pill hover index.
	 */
	private int templatesSelectedIdx = -1;
	private int templatesListX, templatesListY, templatesListW, templatesListH, templatesVisibleRows, templatesRowH;
	/** Right-click context menu state. */
	private boolean templatesContextMenuOpen;
	private int templatesContextMenuX, templatesContextMenuY;
	private final List<TemplatesContextAction> templatesContextMenuActions = new ArrayList<>();
	/** Row drag state. */
	private boolean templatesDragActive, templatesDragMoved;
	private int templatesDragStartIdx, templatesDragLastIdx;
	private double templatesDragStartY;
	/**
	 * composerPreviewDistIdx indexes this table, so it must stay within 0..5. The starting index 0
	 * selects 10.
	 */
	private static final int[] STYLIST_PREVIEW_DISTANCES = {10, 50, 200, 1000, 10000, 100000};
	/** Synthetic waypoint for the stylist preview. */
	private final Waypoint stylistPreviewWaypoint = new Waypoint(
			"stylist_preview", class_2338.field_10980, "wWaypoint", 0xFFFFFF,
			"minecraft:grass_block", false, Waypoint.Type.NORMAL);
	/** HSV colour of the preview waypoint. */
	private float stylistPreviewHueDeg = 209.0F;
	private float stylistPreviewS = 0.7F;
	private float stylistPreviewV = 1.0F;
	private boolean stylistPreviewColorDirty;
	private long stylistLastPreviewColorChangeAtMs;
	/** Layout rects of the stylist panels. */
	private int stylistLeftX, stylistLeftY, stylistLeftW, stylistLeftH;
	private int stylistRightX, stylistRightY, stylistRightW, stylistRightH;
	private boolean stylistCompactRows;
	private int stylistRowGap;
	private int stylistRowLabelX, stylistRowLabelW, stylistRowControlX, stylistRowControlW;
	private int stylistHsvSquareX, stylistHsvSquareY, stylistHsvSquareSize;
	private int stylistHsvHueX, stylistHsvHueY, stylistHsvHueW;
	private boolean stylistHsvDragSv, stylistHsvDragHue;
	private double stylistLeftScroll;
	private int stylistLeftScrollTop, stylistLeftScrollBottom, stylistLeftScrollContentBottom;
	private int stylistHsvSquareBaseY, stylistHsvHueBaseY;
	private final List<class_339> stylistLeftScrollWidgets = new ArrayList<>();
	private final Map<class_339, Integer> stylistLeftScrollBaseYByWidget = new IdentityHashMap<>();
	private final Map<class_339, Boolean> stylistLeftScrollDesiredVisible = new IdentityHashMap<>();
	private final Map<class_339, Boolean> stylistLeftScrollDesiredActive = new IdentityHashMap<>();
	// ─── Composer multi-select state ───────────────────────────────────────────
	private String composerSelectedKind = "";
	private String composerDefaultTextDraft = "";
	/**
	 * Insertion order is kept and duplicates collapse, so iteration follows the order in which
	 * kinds were first selected.
	 */
	private final LinkedHashSet<String> composerSelection = new LinkedHashSet<>();
	private boolean composerDragActive;
	// Composer undo/redo history.
	private final Deque<LabelComposition> composerUndoStack = new ArrayDeque<>();
	/**
	 * ArrayDeque rejects null elements, so only non-null compositions may be pushed onto either
	 * the undo or the redo stack.
	 */
	private final Deque<LabelComposition> composerRedoStack = new ArrayDeque<>();
	private LabelComposition composerUndoBaseline;
	private String composerUndoBaselineKey = "";
	private boolean composerUndoTransactionActive;
	private LabelComposition composerUndoTransactionBefore;
	private String composerUndoTransactionBeforeKey = "";

	private boolean composerSelectionNeedsInitOnRelease;
	private double composerDragStartMx, composerDragStartMy;
	/**
	 * The per-element arrays in this class all have four slots. Any index used with one of them
	 * must stay below 4, and growing one means growing its companions the same way.
	 */
	private final float[] composerDragStartOffX = new float[4];
	private final float[] composerDragStartOffY = new float[4];
	private boolean composerResizeActive;
	private int composerResizeHandleIdx = -1;
	private double composerResizeStartDistance;
	private float composerResizeStartScale, composerResizeStartScaleY;
	private float composerResizeStartHalfW, composerResizeStartHalfH;
	/** Per-selection initial resize state for group scaling. */
	private final float[] composerResizeStartScaleMulti = new float[4];
	private final float[] composerResizeStartScaleMultiY = new float[4];
	private final float[] composerResizeStartOffX = new float[4];
	private final float[] composerResizeStartOffY = new float[4];
	private final float[] composerResizeStartWorldX = new float[4];
	private final float[] composerResizeStartWorldY = new float[4];
	private float composerResizeStartGroupOffX, composerResizeStartGroupOffY;
	private double composerResizeGroupCenterX, composerResizeGroupCenterY;
	private double composerResizeCenterX, composerResizeCenterY;
	private double composerResizeOutX, composerResizeOutY;
	private double composerResizeStartProj;
	private double composerResizeStartCenterWorldX, composerResizeStartCenterWorldY;
	// Marquee selection state.
	private boolean composerMarqueeActive;
	private boolean composerMarqueeAdditive;
	private double composerMarqueeStartX, composerMarqueeStartY;
	private double composerMarqueeCurX, composerMarqueeCurY;
	/**
	 * Same ordered, duplicate-free semantics as composerSelection.
	 */
	private final LinkedHashSet<String> composerMarqueeBaseline = new LinkedHashSet<>();
	// Layer-panel drag-to-reorder state.
	private boolean composerLayerDragActive;
	private String composerLayerDragKind = "";
	private double composerLayerDragStartY;
	private double composerLayerDragCurY;
	private double composerLayerDragAnchorOffY;
	private boolean composerLayerDragMoved;
	/** Right-click context menu over the canvas. */
	private boolean composerContextMenuOpen;
	private int composerContextMenuX;
	private int composerContextMenuY;
	private final List<ComposerContextAction> composerContextMenuActions = new ArrayList<>();
	/**
	 * Index into STYLIST_PREVIEW_DISTANCES. The value 0 starts the preview at distance 10.
	 */
	private int composerPreviewDistIdx = 0;
	private float composerCanvasScale = 2.0F;
	private static final float STYLIST_CANVAS_BOOST = 1.4F;
	private boolean composerPresetRenameActive = false;
	private class_342 composerPresetRenameBox = null;
	// Canvas zoom and pan.
	private float composerCanvasZoom = 1.0F;
	private float composerCanvasPanX = 0.0F;
	private float composerCanvasPanY = 0.0F;
	private boolean composerPanActive;
	private double composerPanStartMx;
	private double composerPanStartMy;
	private float composerPanStartX;
	private float composerPanStartY;
	private boolean composerLabelHeightDragActive;
	private double composerLabelHeightDragStartY;
	private float composerLabelHeightDragStartValue;
	private boolean composerCheckerboard = true;
	private boolean composerCenterGuides = true;
	private long composerColorPreviewAnimMs = 0L;
	private boolean composerColorPreviewAnimExpanding = false;
	private boolean composerPreviewColorPickerOpen = false;
	private final int[] composerPreviewColorSwatchRect = new int[4];
	private final int[] composerPreviewColorHexRect = new int[4];
	private final int[] composerPreviewColorOverlayRect = new int[4];
	private final int[] composerZoomBadgeRect = new int[4];
	private long composerContextMenuOpenedAtMs = 0L;
	private boolean composerContextMenuClosing;
	private long composerContextMenuClosingAtMs = 0L;
	private float composerContextMenuClosingFromEased = 1.0F;
	private LabelPreset activeLabelPreset;
	private Waypoint detachedStylistWaypoint;
	private Runnable detachedStylistOnSave;
	private HopliteAppearanceScreen.Kind specialStylistKind;
	private boolean detachedStylistConfigPrepared;
	private LabelComposition detachedOriginalDefaultComposition;
	private LabelGlobals detachedOriginalGlobals;
	private static final long COMPOSER_CTX_MENU_ANIM_MS = 150L;
	private int composerRowH = 20;
	private int composerRowGap = 4;
	// Composer panel layout rects.
	private int composerPalettePanelX;
	private int composerPalettePanelY;
	private int composerPalettePanelW;
	private int composerPalettePanelH;
	private int composerLayersPanelX;
	private int composerLayersPanelY;
	private int composerLayersPanelW;
	private int composerLayersPanelH;
	private int composerCanvasX;
	private int composerCanvasY;
	private int composerCanvasW;
	private int composerCanvasH;
	private int composerPropsPanelX;
	private int composerPropsPanelY;
	private int composerPropsPanelW;
	private int composerPropsPanelH;
	private String composerPropsTitle = "";
	private class_2960 composerPropsTitleIcon;
	private int composerPropsTitleX;
	private int composerPropsTitleY;
	private int composerPropsTitleW;
	private double composerPropsScroll;
	private int composerPropsScrollTop;
	private int composerPropsScrollBottom;
	private int composerPropsScrollContentBottom;
	private final List<class_339> composerPropsScrollWidgets = new ArrayList<>();
	private final Map<class_339, Integer> composerPropsScrollBaseYByWidget = new IdentityHashMap<>();
	private final Map<class_339, Boolean> composerPropsScrollDesiredVisible = new IdentityHashMap<>();
	private final Map<class_339, Boolean> composerPropsScrollDesiredActive = new IdentityHashMap<>();
	private final List<RowText> composerPropRowTexts = new ArrayList<>();
	/**
	 * Linked map, so disclosure states and clips are iterated in the order their keys were first
	 * inserted.
	 */
	private final Map<String, ComposerDisclosureState> composerDisclosureStates = new LinkedHashMap<>();
	private final Map<String, ComposerDisclosureClip> composerDisclosureClips = new LinkedHashMap<>();
	private final Map<class_339, String> composerPropsDisclosureKeyByWidget = new IdentityHashMap<>();
	private final Map<RowText, String> composerPropsDisclosureKeyByRow = new IdentityHashMap<>();
	private class_339 composerPresetResetButton, composerApplyPresetButton;
	private PresetLibraryScreen embeddedPresetLibrary;
	private boolean embeddedPresetMouseActive;
	private boolean forceComposerStylist;
	private long stylistOpenAnimStartMs;
	private String composerPropsActiveDisclosureKey;
	/** Per-kind link of shape width and height scaling. */
	private final Map<String, Boolean> composerShapeUniformScaleByKind = new HashMap<>();
	// ─── Snap + alignment helpers ──────────────────────────────────────────────
	// Screen-space bounds of the composer elements.
	private final int[] composerElScreenX = new int[4];
	/**
	 * The int and float bound arrays are separate copies. Changing one does not update the other.
	 */
	private final int[] composerElScreenY = new int[4];
	private final int[] composerElScreenW = new int[4];
	private final int[] composerElScreenH = new int[4];
	private final float[] composerElScreenXF = new float[4];
	private final float[] composerElScreenYF = new float[4];
	private final float[] composerElScreenWF = new float[4];
	private final float[] composerElScreenHF = new float[4];
	// Active snap guide position per axis; NaN means no snap.
	private float composerSnapGX = Float.NaN;
	/**
	 * NaN never equals anything, including itself, so a missing snap must be tested with
	 * Float.isNaN. A comparison with == would never match.
	 */
	private float composerSnapGY = Float.NaN;
	// Snap anchors: left/center/right on X, top/center/bottom on Y.
	private static final int SNAP_NONE = 0;
	/**
	 * X anchors and Y anchors reuse the values 1..3 (SNAP_L equals SNAP_T, for example), so an
	 * anchor value only has meaning together with its axis. SNAP_NONE (0) serves both axes.
	 */
	private static final int SNAP_L = 1;
	private static final int SNAP_CX = 2;
	private static final int SNAP_R = 3;
	private static final int SNAP_T = 1;
	private static final int SNAP_CY = 2;
	private static final int SNAP_B = 3;
	/**
	 * The canvas-center tier is the lower number (0), with every other tier at 1.
	 */
	private static final int SNAP_TIER_CANVAS_CENTER = 0;
	private static final int SNAP_TIER_OTHER = 1;

}
