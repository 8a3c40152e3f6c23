package com.rennotec.client.screen;

import com.google.gson.Gson;
import com.rennotec.api.settings.WwSettingsPage;
import com.rennotec.api.settings.WwSettingsPageContext;
import com.rennotec.api.settings.WwSettingsPageRegistry;
import com.rennotec.client.ColorUtil;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointIcons;
import com.rennotec.client.WaypointTemplates;
import com.rennotec.client.WwConfig;
import com.rennotec.client.WwConfigStorage;
import com.rennotec.client.WwPaths;
import com.rennotec.client.WwUiScale;
import com.rennotec.client.label.compose.AngleVisibility;
import com.rennotec.client.label.compose.DistanceElement;
import com.rennotec.client.label.compose.ElementStyle;
import com.rennotec.client.label.compose.IconElement;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.LabelCompositions;
import com.rennotec.client.label.compose.ShapeElement;
import com.rennotec.client.label.compose.TextElement;
import com.rennotec.client.label.preset.BuiltInPresets;
import com.rennotec.client.label.preset.LabelGlobals;
import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.client.label.preset.LabelPresetStore;
import com.rennotec.importers.xaero.XaeroImportScreen;
import com.rennotec.render.WaypointOverlayLabelRenderer;
import com.rennotec.rennoTecClient;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;
import java.util.function.Supplier;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;
import org.lwjgl.PointerBuffer;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1041;
import net.minecraft.class_10799;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_124;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_357;
import net.minecraft.class_364;
import net.minecraft.class_3675;
import net.minecraft.class_4068;
import net.minecraft.class_410;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_5481;
import net.minecraft.class_6382;

/**
 * Settings screen with sidebar pages, tab strips, search and the label composer. The static fields
 * (window mode, last dialog folder, cursor handles) outlive a single opening and are shared by
 * every instance; everything else belongs to one instance.
 *
 * <p>Layers are listed top-down in the layer panel but stored bottom-up, so display rows and data
 * indices are reversed throughout this screen.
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
    private int composerSnapLockAnchorX = 0;
    private int composerSnapLockAnchorY = 0;
    private int composerSnapLockTierX = 1;
    private int composerSnapLockTierY = 1;
    /**
     * NaN means no snap target is locked on that axis.
     */
    private float composerSnapLockTargetX = Float.NaN;
    private float composerSnapLockTargetY = Float.NaN;

    private float composerSnapStartL = 0f;
    private float composerSnapStartCX = 0f;
    private float composerSnapStartR = 0f;
    private float composerSnapStartT = 0f;
    private float composerSnapStartCY = 0f;
    private float composerSnapStartB = 0f;

    private record SidebarEntry(Page page, int indentLevel) {}

    /**
     * The list order is the sidebar order; WORLD_MAP is added only when the registry has pages.
     */
    private static List<SidebarEntry> sidebarEntries() {
        List<SidebarEntry> entries = new ArrayList<>(List.of(

            new SidebarEntry(Page.GENERAL, 0),
            new SidebarEntry(Page.WAYPOINTS_LABEL_STYLIST, 0),

            new SidebarEntry(Page.KEYBINDS, 0),
            new SidebarEntry(Page.HOPLITE, 0),
            new SidebarEntry(Page.IMPORT, 0)
        ));
        if (WwSettingsPageRegistry.hasPages()) {
            entries.add(new SidebarEntry(Page.WORLD_MAP, 0));
        }
        return entries;
    }

    private static String sidebarLabelFor(Page page) {
        return switch (page) {
            case GENERAL -> "General";
            case KEYBINDS -> "Controls";
            case WAYPOINTS_LABEL_STYLIST -> "Waypoint Presets";
            case WAYPOINTS -> "Defaults";
            case HOPLITE -> "Integrations";
            case IMPORT -> "Data";
            // Uses the first registered page's title, and "World Map" when the registry returns
            // null.
            case WORLD_MAP -> {
                WwSettingsPage wp = WwSettingsPageRegistry.firstPage();
                yield wp != null ? wp.title().getString() : "World Map";
            }
            default -> page.label;
        };
    }

    private static class_2960 sidebarIconFor(Page page) {
        return switch (page) {
            case GENERAL -> NAV_GENERAL_ICON;
            case KEYBINDS -> NAV_CONTROLS_ICON;
            case WAYPOINTS_LABEL_STYLIST -> NAV_WAYPOINTS_ICON;
            case WAYPOINTS -> NAV_WAYPOINTS_ICON;
            case HOPLITE -> NAV_INTEGRATIONS_ICON;
            case IMPORT -> NAV_DATA_ICON;
            case WORLD_MAP -> NAV_GENERAL_ICON;
            // Pages that are not sidebar entries get no icon.
            default -> null;
        };
    }

    /**
     * Maps any page to the sidebar entry it sits under; pages not listed are their own entry.
     */
    private static Page sidebarOf(Page p) {
        return switch (p) {
            case WAYPOINTS_LABEL_STYLIST -> Page.WAYPOINTS_LABEL_STYLIST;
            case WAYPOINTS, DEFAULTS, DEFAULTS_SINGLE, DEFAULTS_CLUMP,
                 DEFAULTS_GROUP, QUICK_SETTINGS -> Page.WAYPOINTS;
            case TEMPLATES, HOPLITE, HOPLITE_EXTRAS -> Page.HOPLITE;
            default -> p;
        };
    }

    /**
     * subTab tells apart tabs that share a target page, as the two Import tabs do with 0 and 1.
     */
    private record TabDef(String label, Page target, int subTab) {
        TabDef(String label, Page target) { this(label, target, 0); }
    }

    private static List<TabDef> tabsFor(Page sidebar) {
        return switch (sidebar) {
            case HOPLITE -> List.of(
                new TabDef("Hoplite",      Page.HOPLITE),
                new TabDef("Templates",    Page.TEMPLATES),
                new TabDef("Extras",       Page.HOPLITE_EXTRAS));
            case IMPORT -> List.of(
                new TabDef("Waypoints",    Page.IMPORT, 0),
                new TabDef("Settings",     Page.IMPORT, 1));
            default -> List.of();
        };
    }

    private static List<TabDef> secondaryTabsFor(Page active) {
        return List.of();
    }

    /**
     * The Defaults tab also counts as active while the page is WAYPOINTS.
     */
    private static boolean isDefaultTabActive(Page active, TabDef t) {
        if (t.target == active) return true;

        if (t.target == Page.DEFAULTS && active == Page.WAYPOINTS) return true;
        return false;
    }

    /**
     * Runs after contentTop is set for the page and moves contentTop down past the strips, so it
     * must run once per layout or the content is pushed down twice. No strips are built while
     * search is active.
     */
    private void layoutTabStrips() {
        tabStripRows.clear();
        secondaryTabStripRows.clear();
        if (isSearchActive()) return;
        Page active = sidebarOf(page);
        List<TabDef> primary = tabsFor(active);
        List<TabDef> secondary = secondaryTabsFor(page);
        int y = contentTop;

        final int stripLeft = panelLeft + 10;
        final int stripRight = panelRight - 10;
        final int stripW = Math.max(40, stripRight - stripLeft);
        if (!primary.isEmpty()) {
            int w = Math.max(40, stripW / primary.size());
            int x = stripLeft;
            for (int i = 0; i < primary.size(); i++) {
                TabDef t = primary.get(i);
                // The last tab absorbs the rounding remainder
                int cw = (i == primary.size() - 1) ? (stripRight - x) : w;
                tabStripRows.add(new TabStripRow(t.label, t.target, t.subTab, x, y, cw, 20));
                x += cw;
            }
            // 20-pixel primary tabs plus a 4-pixel gap; the secondary strip below uses 18 + 4.
            contentTop += 24;
        }
        if (!secondary.isEmpty()) {
            int secY = contentTop;
            int w = Math.max(40, stripW / secondary.size());
            int x = stripLeft;
            for (int i = 0; i < secondary.size(); i++) {
                TabDef t = secondary.get(i);
                int cw = (i == secondary.size() - 1) ? (stripRight - x) : w;
                secondaryTabStripRows.add(new TabStripRow(t.label, t.target, t.subTab, x, secY, cw, 18));
                x += cw;
            }
            contentTop += 22;
        }
        // One extra 4-pixel gap under the strips, only if at least one strip was laid out.
        if (!primary.isEmpty() || !secondary.isEmpty()) contentTop += 4;
    }

    /**
     * Strip bounds come from the first and last rows, so all rows are expected to share one y and
     * height.
     */
    private void renderTabStrip(class_332 g, int mx, int my, List<TabStripRow> rows, boolean primary) {
        if (rows == null || rows.isEmpty()) return;
        final int stripLeft  = rows.get(0).x;
        final int stripRight = rows.get(rows.size() - 1).x + rows.get(rows.size() - 1).w;
        final int stripTop   = rows.get(0).y;
        final int stripBot   = rows.get(0).y + rows.get(0).h;
        final int containerBg     = primary ? 0x50080808 : 0x30080808;
        fillRounded(g, stripLeft, stripTop, stripRight, stripBot, containerBg);
        outlineRounded(g, stripLeft, stripTop, stripRight, stripBot, 0x30FFFFFF);
        final int pillPad = primary ? 3 : 2;

        PillIndicator ind = primary ? primaryTabIndicator : secondaryTabIndicator;
        PillGroup myGroup = primary ? PillGroup.PRIMARY_TAB : PillGroup.SECONDARY_TAB;
        // While a tab in this strip is pressed, the pill follows the hovered tab
        int targetIdx = -1;
        // The range check covers a press index that no longer fits this strip's rows.
        if (pillPressGroup == myGroup && pillPressHoverIdx >= 0 && pillPressHoverIdx < rows.size()) {
            targetIdx = pillPressHoverIdx;
        } else {
            for (int i = 0; i < rows.size(); i++) {
                if (isTabActive(rows.get(i), primary)) { targetIdx = i; break; }
            }
        }
        if (targetIdx >= 0) {
            TabStripRow tr = rows.get(targetIdx);
            ind.setTarget(tr.x + pillPad, tr.y + pillPad, tr.x + tr.w - pillPad, tr.y + tr.h - pillPad);
        } else {
            ind.reset();
        }
        // The pill is drawn only when there is a target and the indicator reports itself
        // initialized.
        final boolean haveIndicator = (targetIdx >= 0) && ind.initialized;
        if (haveIndicator) {
            int ix0 = Math.round(ind.x0), iy0 = Math.round(ind.y0);
            int ix1 = Math.round(ind.x1), iy1 = Math.round(ind.y1);

            fillRounded(g, ix0, iy0, ix1, iy1, 0xFF2A3A55);
            outlineRounded(g, ix0, iy0, ix1, iy1, 0xFF4C9AFF);
        }

        final boolean pressingThisGroup = (pillPressGroup == myGroup);
        for (TabStripRow r : rows) {

            int px0 = r.x + pillPad;
            int py0 = r.y + pillPad;
            int px1 = r.x + r.w - pillPad;
            int py1 = r.y + r.h - pillPad;

            float tOverlap = haveIndicator
                ? pillOverlapT(px0, py0, px1, py1, ind.x0, ind.y0, ind.x1, ind.y1)
                : 0f;

            boolean hovered = mx >= r.x && mx <= r.x + r.w && my >= r.y && my <= r.y + r.h;
            // The hover highlight is skipped while a press is in progress in this strip, and on
            // tabs the pill already covers by 10% or more.
            if (!pressingThisGroup && hovered && tOverlap < 0.10f) {
                fillRounded(g, px0, py0, px1, py1, 0x1fffffff);
            }

            // Label brightens as the moving pill covers it
            int labelColor = argbLerp(0xFFBFC7D0, 0xFFEAEAEA, tOverlap);
            // With no text renderer the width counts as 0 and the label starts at the tab's
            // centre.
            int textW = field_22793 != null ? field_22793.method_1727(r.label) : 0;
            int textX = r.x + (r.w - textW) / 2;
            // For a 20-pixel primary tab this gives a vertical offset of (20 - 8) / 2 = 6.
            int textY = r.y + (r.h - 8) / 2;
            g.method_51439(field_22793, class_2561.method_43470(r.label), textX, textY, labelColor, false);
        }
    }

    /**
     * The three spans leave out the four corner pixels, which gives the one-pixel rounded corners;
     * an empty or inverted box draws nothing.
     */
    private static void fillRounded(class_332 g, int x0, int y0, int x1, int y1, int color) {

        if (x1 <= x0 || y1 <= y0) return;
        g.method_25294(x0 + 1, y0,     x1 - 1, y1,     color);
        g.method_25294(x0,     y0 + 1, x0 + 1, y1 - 1, color);
        g.method_25294(x1 - 1, y0 + 1, x1,     y1 - 1, color);
    }

    private static void outlineRounded(class_332 g, int x0, int y0, int x1, int y1, int color) {
        // Needs at least two pixels each way, otherwise the edges would overlap.
        if (x1 <= x0 + 1 || y1 <= y0 + 1) return;
        g.method_25294(x0 + 1, y0,     x1 - 1, y0 + 1, color);
        g.method_25294(x0 + 1, y1 - 1, x1 - 1, y1,     color);
        g.method_25294(x0,     y0 + 1, x0 + 1, y1 - 1, color);
        g.method_25294(x1 - 1, y0 + 1, x1,     y1 - 1, color);
    }

    /**
     * Interpolates each ARGB channel separately. Example: at t = 0.5 a channel going from 0xBF
     * (191) to 0xEA (234) becomes 191 + round(21.5) = 213.
     */
    private static int argbLerp(int a, int b, float t) {
        if (t <= 0f) return a;
        if (t >= 1f) return b;
        int aa = (a >>> 24) & 0xff, ar = (a >>> 16) & 0xff, ag = (a >>> 8) & 0xff, ab = a & 0xff;
        int ba = (b >>> 24) & 0xff, br = (b >>> 16) & 0xff, bg = (b >>> 8) & 0xff, bb = b & 0xff;
        int oa = aa + Math.round((ba - aa) * t);
        int orr = ar + Math.round((br - ar) * t);
        int og = ag + Math.round((bg - ag) * t);
        int ob = ab + Math.round((bb - ab) * t);
        return (oa << 24) | (orr << 16) | (og << 8) | ob;
    }

    // Fraction of the tab's pill area covered by the indicator, clamped to [0, 1]
    private static float pillOverlapT(int rx0, int ry0, int rx1, int ry1,
                                      float ix0, float iy0, float ix1, float iy1) {
        float ox0 = Math.max(rx0, ix0), ox1 = Math.min(rx1, ix1);
        float oy0 = Math.max(ry0, iy0), oy1 = Math.min(ry1, iy1);
        float ow = Math.max(0f, ox1 - ox0);
        float oh = Math.max(0f, oy1 - oy0);
        // The area floor of 1 keeps a zero-size pill from dividing by zero.
        float pillArea = Math.max(1f, (float) (rx1 - rx0) * (ry1 - ry0));
        float t = (ow * oh) / pillArea;
        return t < 0f ? 0f : (t > 1f ? 1f : t);
    }

    private int sidebarIndexAt(double mx, double my) {
        for (int i = 0; i < sidebarRows.size(); i++) {
            SidebarRow r = sidebarRows.get(i);
            if (mx >= r.x && mx <= r.x + r.w && my >= r.y && my <= r.y + r.h) return i;
        }
        return -1;
    }

    private static int tabStripIndexAt(List<TabStripRow> rows, double mx, double my) {
        for (int i = 0; i < rows.size(); i++) {
            TabStripRow r = rows.get(i);
            if (mx >= r.x && mx <= r.x + r.w && my >= r.y && my <= r.y + r.h) return i;
        }
        return -1;
    }

    /**
     * Only labels go in, so two strips with the same labels but different targets give the same
     * signature, e.g. "Hoplite|Templates|Extras|".
     */
    private static String stripSignature(List<TabStripRow> rows) {
        StringBuilder sb = new StringBuilder();
        for (TabStripRow r : rows) sb.append(r.label).append('|');
        return sb.toString();
    }

    /**
     * The first tick passes a dt of 0 instead of the time since the epoch, so the indicators do
     * not jump when first ticked.
     */
    private void tickPillIndicators() {
        long now = System.currentTimeMillis();
        long dt = pillLastTickMs == 0L ? 0L : (now - pillLastTickMs);
        pillLastTickMs = now;
        sidebarIndicator.tick(dt);
        primaryTabIndicator.tick(dt);
        secondaryTabIndicator.tick(dt);
    }

    /**
     * The preset stylist, Templates and any search view are drawn without cards.
     */
    private boolean pageUsesCards(Page p) {
        return p != Page.WAYPOINTS_LABEL_STYLIST && p != Page.TEMPLATES && !isSearchActive();
    }

    /**
     * Must run after headers, rowTexts and contentBaseY are filled for the current layout, since
     * the last card's bottom comes from the lowest widget or text box.
     */
    private void buildCards() {
        contentCards.clear();
        if (!pageUsesCards(page)) return;
        if (headers.isEmpty()) return;

        int maxY = contentTop;
        // Widget positions come from their base y, not the scrolled one, so cards stay in
        // unscrolled coordinates.
        for (Map.Entry<class_339, Integer> e : contentBaseY.entrySet()) {
            class_339 w = e.getKey();
            int baseY = e.getValue();
            maxY = Math.max(maxY, baseY + w.method_25364());
        }

        for (RowText r : rowTexts) {
            maxY = Math.max(maxY, r.y + r.boxHeight);
        }

        final int cardGap = 10;
        final int padTop = 6;
        final int padBottom = 8;

        // Each header opens a card that runs to the next header, or to the bottom of the content
        for (int i = 0; i < headers.size(); i++) {
            Header h = headers.get(i);
            int top = h.y - padTop;
            // Example: headers at y 40 and 100 give a card from 34 to 90; the last card ends 8
            // pixels below maxY.
            int bottom = (i + 1 < headers.size()) ? (headers.get(i + 1).y - cardGap) : (maxY + padBottom);
            // Cards 8 pixels tall or less are dropped.
            if (bottom > top + 8) contentCards.add(new ContentCard(top, bottom, h.text));
        }
    }

    private void renderCards(class_332 g) {
        if (contentCards.isEmpty()) return;
        int cardLeft = panelLeft + 8;
        int cardRight = panelRight - 8;
        for (ContentCard c : contentCards) {
            // Card bounds are stored unscrolled; the scroll is applied only when drawing.
            int top = c.top - contentScroll;
            int bot = c.bottom - contentScroll;
            // Cards entirely outside the visible content area are skipped.
            if (bot < contentTop || top > contentBottom) continue;
            fillRounded(g, cardLeft, top, cardRight, bot, 0x30141414);
            outlineRounded(g, cardLeft, top, cardRight, bot, 0x30FFFFFF);
        }
    }

    /**
     * Secondary tabs match on page alone. An Import tab is active when its subTab equals
     * importSubTab, and the Single tab stays active on any of the four defaults pages.
     */
    private boolean isTabActive(TabStripRow r, boolean primary) {
        if (!primary) return page == r.target;

        Page active = sidebarOf(page);
        if (active == Page.IMPORT && r.target == Page.IMPORT) return importSubTab == r.subTab;

        if (r.target == Page.DEFAULTS_SINGLE) {
            Page s = sidebarOf(page);
            if (s == Page.WAYPOINTS)
                return page == Page.DEFAULTS
                    || page == Page.DEFAULTS_SINGLE
                    || page == Page.DEFAULTS_CLUMP
                    || page == Page.DEFAULTS_GROUP;
        }
        return page == r.target;
    }

    private static boolean isShiftDown() {
        class_1041 window = class_310.method_1551().method_22683();
        return class_3675.method_15987(window, 340)
            || class_3675.method_15987(window, 344);
    }

    private static boolean isCtrlDown() {
        class_1041 window = class_310.method_1551().method_22683();
        return class_3675.method_15987(window, 341)
            || class_3675.method_15987(window, 345);
    }

    private static boolean isAltDown() {
        class_1041 window = class_310.method_1551().method_22683();
        return class_3675.method_15987(window, 342)
            || class_3675.method_15987(window, 346);
    }

    /**
     * Null becomes the empty string, and so do the two placeholder texts, matched after trimming
     * and ignoring case.
     */
    private static String sanitizeDefaultNameInput(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        if (s.equalsIgnoreCase("<default name>") || s.equalsIgnoreCase("<default empty>")) {
            return "";
        }
        return s;
    }

    public WwSettingsScreen(class_437 parent) {
        super(class_2561.method_43470("rennoTec Settings"));
        this.parent = parent;
        // Start time of the screen's opening animation.
        this.screenOpenAnimStartMs = System.currentTimeMillis();
    }

    /**
     * A non-blank preset id is stored as the active label preset and the config is saved before
     * the screen is built; a null or blank id leaves the config as it is.
     */
    public static WwSettingsScreen labelPresetStylist(class_437 parent, String activePresetId) {
        WwConfig cfg = rennoTecClient.getConfig();
        if (cfg != null && activePresetId != null && !activePresetId.isBlank()) {
            cfg.activeLabelPresetId = activePresetId;
            rennoTecClient.saveConfig();
        }
        WwSettingsScreen screen = new WwSettingsScreen(parent);
        screen.page = Page.WAYPOINTS_LABEL_STYLIST;
        screen.lastPage = Page.WAYPOINTS_LABEL_STYLIST;
        // Marks the stylist page to open in composer mode.
        screen.forceComposerStylist = true;
        screen.stylistOpenAnimStartMs = System.currentTimeMillis();
        return screen;
    }

    public static WwSettingsScreen waypointLabelStylist(class_437 parent, Waypoint waypoint, Runnable onSave) {
        WwSettingsScreen screen = new WwSettingsScreen(parent);
        screen.page = Page.WAYPOINTS_LABEL_STYLIST;
        screen.lastPage = Page.WAYPOINTS_LABEL_STYLIST;
        // A non-null waypoint here is what detachedStylistActive checks.
        screen.detachedStylistWaypoint = waypoint;
        screen.detachedStylistOnSave = onSave;
        screen.stylistOpenAnimStartMs = System.currentTimeMillis();
        return screen;
    }

    public static WwSettingsScreen specialLabelStylist(class_437 parent, HopliteAppearanceScreen.Kind kind) {
        WwSettingsScreen screen = new WwSettingsScreen(parent);
        screen.page = Page.WAYPOINTS_LABEL_STYLIST;
        screen.lastPage = Page.WAYPOINTS_LABEL_STYLIST;
        // A null kind falls back to SUPPLY_DROP.
        screen.specialStylistKind = kind != null ? kind : HopliteAppearanceScreen.Kind.SUPPLY_DROP;
        screen.detachedStylistWaypoint = screen.createSpecialStylistWaypoint(screen.specialStylistKind);
        // Saving is routed to persistSpecialStylistWaypoint instead of a caller-supplied callback.
        screen.detachedStylistOnSave = screen::persistSpecialStylistWaypoint;
        screen.stylistOpenAnimStartMs = System.currentTimeMillis();
        return screen;
    }

    private boolean detachedStylistActive() {
        return detachedStylistWaypoint != null;
    }

    private boolean specialStylistActive() {
        return specialStylistKind != null;
    }

    private HopliteAppearanceScreen.Kind detachedSpecialWaypointKind() {
        // An active special stylist reports its own kind; otherwise detect it from the detached waypoint.
        if (specialStylistActive()) {
            return specialStylistKind;
        }
        Waypoint wp = detachedStylistWaypoint;
        // Only NORMAL waypoints map to a special kind, and the checks run death, then supply drop,
        // then auto-pick, so a waypoint with several flags gets the first kind that matches.
        if (wp == null || wp.getType() != Waypoint.Type.NORMAL) {
            return null;
        }
        if (wp.isDeathWaypoint()) {
            return HopliteAppearanceScreen.Kind.DEATH;
        }
        if (wp.isAutoSupplyDrop()) {
            return HopliteAppearanceScreen.Kind.SUPPLY_DROP;
        }
        if (wp.isAutoPickWaypoint() || rennoTecClient.isAutoPickWaypoint(wp)) {
            return HopliteAppearanceScreen.Kind.AUTO_PICK;
        }
        return null;
    }

    private WwConfig.HopliteAppearance specialAppearance(HopliteAppearanceScreen.Kind kind) {
        WwConfig cfg = rennoTecClient.getConfig();
        if (cfg == null || kind == null) return null;
        return switch (kind) {
            // The switch lists every kind, so adding a Kind constant will not compile until each
            // of these switches handles it.
            case AUTO_PICK -> cfg.hopliteAutoPickAppearance;
            case SUPPLY_DROP -> cfg.hopliteSupplyDropAppearance;
            case DEATH -> cfg.deathWaypointAppearance;
        };
    }

    private WwConfig.HopliteAppearance defaultSpecialAppearance(HopliteAppearanceScreen.Kind kind) {
        return switch (kind) {
            case AUTO_PICK -> WwConfig.defaultHopliteAutoPickAppearance();
            case SUPPLY_DROP -> WwConfig.defaultHopliteSupplyDropAppearance();
            case DEATH -> WwConfig.defaultDeathWaypointAppearance();
        };
    }

    private void copySpecialAppearanceInto(WwConfig.HopliteAppearance src, WwConfig.HopliteAppearance dst) {
        if (src == null || dst == null) return;
        dst.displayMode = src.displayMode;
        dst.labelType = src.labelType;
        dst.colorRule = src.colorRule;
        dst.fixedColorRgb = src.fixedColorRgb;
        dst.iconId = src.iconId;
        dst.customIconFile = src.customIconFile;
        dst.waypointName = src.waypointName;
        dst.showDistance = src.showDistance;
        dst.blockThroughWalls = src.blockThroughWalls;
        dst.labelFadeStartBlocks = src.labelFadeStartBlocks;
        dst.labelFadeEndBlocks = src.labelFadeEndBlocks;
        dst.outlineOpacityPercent = src.outlineOpacityPercent;
        dst.fillOpacityPercent = src.fillOpacityPercent;
        dst.outlineThickness = src.outlineThickness;
        dst.iconScale = src.iconScale;
        // Deep copies keep dst from sharing the mutable composition and globals with src; a null
        // source leaves dst null.
        dst.labelComposition = src.labelComposition != null ? LabelCompositions.deepCopy(src.labelComposition) : null;
        dst.labelGlobals = src.labelGlobals != null ? LabelGlobals.copy(src.labelGlobals) : null;
    }

    private Waypoint createSpecialStylistWaypoint(HopliteAppearanceScreen.Kind kind) {
        WwConfig.HopliteAppearance a = specialAppearance(kind);
        // Falls back to factory defaults when there is no config. The next call changes the
        // appearance in place, so an appearance taken from the config gets its colour rule,
        // display mode and label type forced.
        if (a == null) a = defaultSpecialAppearance(kind);
        ensureSpecialAppearanceStyle(kind, a);
        int color = a.fixedColorRgb & 0x00FFFFFF;
        String name = switch (kind) {
            case AUTO_PICK -> "AutoPick";
            case SUPPLY_DROP -> "Supply Drop 1";
            case DEATH -> "☠ Latest Death";
        };
        if (a.waypointName != null && !a.waypointName.isBlank()) name = a.waypointName;
        name = specialPreviewName(kind, name);
        Waypoint wp = new Waypoint("special_stylist_" + kind.name().toLowerCase(Locale.ROOT), class_2338.field_10980, name, color, "minecraft:grass_block", false, Waypoint.Type.NORMAL);
        wp.setDisplayMode(a.displayMode != null ? a.displayMode : Waypoint.DisplayMode.LABEL_ONLY);
        wp.setLabelType(Waypoint.LabelType.STYLIST);
        wp.setShowDistanceOverride(a.showDistance);
        // Deep copies keep edits on the preview waypoint from changing the stored appearance until
        // it is persisted.
        wp.setLabelComposition(LabelCompositions.deepCopy(a.labelComposition));
        wp.setLabelGlobals(LabelGlobals.copy(a.labelGlobals));
        if (kind == HopliteAppearanceScreen.Kind.DEATH) wp.setDeathWaypoint(true);
        else if (kind == HopliteAppearanceScreen.Kind.SUPPLY_DROP) wp.setAutoSupplyDrop(true);
        else if (kind == HopliteAppearanceScreen.Kind.AUTO_PICK) wp.setAutoPickWaypoint(true);
        return wp;
    }
    private void ensureSpecialAppearanceStyle(HopliteAppearanceScreen.Kind kind, WwConfig.HopliteAppearance a) {
        if (a == null || kind == null) return;
        a.colorRule = WwConfig.DefaultColorRule.FIXED;
        a.displayMode = kind == HopliteAppearanceScreen.Kind.AUTO_PICK ? Waypoint.DisplayMode.BOTH : Waypoint.DisplayMode.LABEL_ONLY;
        a.labelType = Waypoint.LabelType.STYLIST;
        // A blank name or the plain "Death" is replaced by the template with a status placeholder;
        // any other custom name is left alone.
        if (kind == HopliteAppearanceScreen.Kind.DEATH && (a.waypointName == null || a.waypointName.isBlank() || "Death".equals(a.waypointName))) {
            a.waypointName = "☠ <status> Death";
        }
        if (kind == HopliteAppearanceScreen.Kind.SUPPLY_DROP && (a.waypointName == null || a.waypointName.isBlank() || "Supply Drop".equals(a.waypointName))) {
            a.waypointName = "Supply Drop <#>";
        }
        if (a.labelComposition == null) a.labelComposition = defaultSpecialComposition(kind);
        if (a.labelGlobals == null) a.labelGlobals = defaultSpecialGlobals(kind);
    }

    private LabelComposition defaultSpecialComposition(HopliteAppearanceScreen.Kind kind) {
        LabelComposition comp = BuiltInPresets.compositionFor("builtin.icon");
        if (comp == null) comp = LabelCompositions.defaultComposition();
        if (comp.icon != null) {
            // Every kind starts with a first-letter icon; auto-pick and supply drop then switch to
            // their custom icon files.
            comp.icon.source = IconElement.Source.FIRST_LETTER;
            comp.icon.customIconFile = "";
            comp.icon.iconId = "minecraft:grass_block";
            comp.icon.capitalizeInitial = true;
            if (kind == HopliteAppearanceScreen.Kind.AUTO_PICK) {
                comp.icon.source = IconElement.Source.CUSTOM;
                comp.icon.customIconFile = "autopick.png";
            } else if (kind == HopliteAppearanceScreen.Kind.SUPPLY_DROP) {
                comp.icon.source = IconElement.Source.CUSTOM;
                comp.icon.customIconFile = "supply_drop.png";
            }
        }
        return comp;
    }

    private LabelComposition specialPresetComposition(HopliteAppearanceScreen.Kind kind) {
        // While the special stylist is active, start from the factory defaults; otherwise use
        // the persisted appearance, falling back to the default composition.
        if (specialStylistActive()) {
            // While the special stylist is active, presets start from the factory appearance; the
            // kind-specific default is used only when the factory has no composition.
            WwConfig.HopliteAppearance factory = defaultSpecialAppearance(kind);
            if (factory != null && factory.labelComposition != null)
                return LabelCompositions.deepCopy(factory.labelComposition);
        }
        WwConfig.HopliteAppearance a = specialAppearance(kind);
        if (a != null && a.labelComposition != null) return LabelCompositions.deepCopy(a.labelComposition);
        return defaultSpecialComposition(kind);
    }

    private LabelGlobals specialPresetGlobals(HopliteAppearanceScreen.Kind kind) {
        if (specialStylistActive()) {
            WwConfig.HopliteAppearance factory = defaultSpecialAppearance(kind);
            if (factory != null && factory.labelGlobals != null) return LabelGlobals.copy(factory.labelGlobals);
        }
        WwConfig.HopliteAppearance a = specialAppearance(kind);
        if (a != null && a.labelGlobals != null) return LabelGlobals.copy(a.labelGlobals);
        return defaultSpecialGlobals(kind);
    }

    private LabelGlobals defaultSpecialGlobals(HopliteAppearanceScreen.Kind kind) {
        LabelGlobals globals = BuiltInPresets.globalsFor("builtin.icon");
        // Without the built-in preset, globals come from the current config. The fade end is
        // always below the start, e.g. auto-pick labels fade between 3 and 1.5 blocks.
        if (globals == null) globals = LabelGlobals.fromConfig(rennoTecClient.getConfig());
        if (kind == HopliteAppearanceScreen.Kind.AUTO_PICK) {
            globals.labelFadeStartBlocks = 3.0f;
            globals.labelFadeEndBlocks = 1.5f;
        } else if (kind == HopliteAppearanceScreen.Kind.SUPPLY_DROP) {
            globals.labelFadeStartBlocks = 15.0f;
            globals.labelFadeEndBlocks = 10.0f;
        } else if (kind == HopliteAppearanceScreen.Kind.DEATH) {
            globals.labelFadeStartBlocks = 7.5f;
            globals.labelFadeEndBlocks = 5.0f;
        }
        return globals;
    }

    private void persistSpecialStylistWaypoint() {
        WwConfig.HopliteAppearance a = specialAppearance(specialStylistKind);
        Waypoint wp = detachedStylistWaypoint;
        if (a == null || wp == null) return;
        // Snapshot the stored composition and globals before they are overwritten, so waypoints
        // still holding copies equal to the old values can be found afterwards.
        LabelComposition oldComp = a.labelComposition != null ? LabelCompositions.deepCopy(a.labelComposition) : null;
        LabelGlobals oldGlobals = a.labelGlobals != null ? LabelGlobals.copy(a.labelGlobals) : null;
        a.colorRule = WwConfig.DefaultColorRule.FIXED;
        // The mask drops the alpha byte, e.g. 0xFF112233 is stored as 0x112233.
        a.fixedColorRgb = wp.getColor() & 0x00FFFFFF;
        // Outside the special stylist the waypoint's name replaces the stored one; while it is
        // active, the stored name is kept unless blank, so the preview waypoint's name does not
        // overwrite it.
        if (!specialStylistActive()) a.waypointName = wp.getName() != null ? wp.getName() : "";
        else if (a.waypointName == null || a.waypointName.isBlank()) a.waypointName = wp.getName() != null ? wp.getName() : "";
        a.displayMode = wp.getDisplayMode() != null ? wp.getDisplayMode() : Waypoint.DisplayMode.LABEL_ONLY;
        a.labelType = Waypoint.LabelType.STYLIST;
        // A null override counts as showing distance; only an explicit false hides it.
        a.showDistance = wp.getShowDistanceOverride() == null || wp.getShowDistanceOverride();
        a.labelComposition = wp.hasLabelComposition() ? LabelCompositions.deepCopy(wp.getLabelComposition()) : defaultSpecialComposition(specialStylistKind);
        a.labelGlobals = wp.hasLabelGlobals() ? LabelGlobals.copy(wp.getLabelGlobals()) : defaultSpecialGlobals(specialStylistKind);
        // The flat fade fields mirror the globals, so both hold the same start and end distances.
        if (a.labelGlobals != null) {
            a.labelFadeStartBlocks = a.labelGlobals.labelFadeStartBlocks;
            a.labelFadeEndBlocks = a.labelGlobals.labelFadeEndBlocks;
        }
        if (a.labelComposition != null && a.labelComposition.icon != null) {
            a.customIconFile = a.labelComposition.icon.customIconFile != null ? a.labelComposition.icon.customIconFile : "";
            a.iconId = a.labelComposition.icon.iconId != null ? a.labelComposition.icon.iconId : "";
        }
        clearStaleSpecialBakedCopies(specialStylistKind, oldComp, oldGlobals);
        rennoTecClient.saveConfig();
    }

    private void clearStaleSpecialBakedCopies(HopliteAppearanceScreen.Kind kind, LabelComposition oldComp, LabelGlobals oldGlobals) {
        if (kind == null || rennoTecClient.waypointManager == null) return;
        boolean changed = false;
        for (Waypoint wp : rennoTecClient.waypointManager.getInternal()) {
            if (wp == null || wp.getType() != Waypoint.Type.NORMAL) continue;
            if (!specialKindMatchesWaypoint(kind, wp)) continue;
            // A composition equal to the old appearance's counts as a baked copy and is cleared so
            // the waypoint follows the new appearance; waypoints whose composition differs keep
            // their own.
            if (oldComp != null && wp.hasLabelComposition() && LabelCompositions.equals(wp.getLabelComposition(), oldComp)) {
                wp.clearLabelComposition();
                wp.setLabelType(Waypoint.LabelType.STYLIST);
                changed = true;
            }
            // Globals get the same equality test as compositions, so a waypoint can lose one baked
            // copy and keep the other.
            if (oldGlobals != null && wp.hasLabelGlobals() && LabelGlobals.equals(wp.getLabelGlobals(), oldGlobals)) {
                wp.clearLabelGlobals();
                wp.setLabelType(Waypoint.LabelType.STYLIST);
                changed = true;
            }
        }
        // Waypoints are written only when at least one baked copy was cleared.
        if (changed) rennoTecClient.saveWaypoints();
    }

    private boolean specialKindMatchesWaypoint(HopliteAppearanceScreen.Kind kind, Waypoint wp) {
        if (kind == null || wp == null) return false;
        return switch (kind) {
            case AUTO_PICK -> wp.isAutoPickWaypoint() || rennoTecClient.isAutoPickWaypoint(wp);
            case SUPPLY_DROP -> wp.isAutoSupplyDrop();
            case DEATH -> wp.isDeathWaypoint();
        };
    }

    /** Whether the detached stylist waypoint can show per-waypoint delete-on-arrival controls. */
    private boolean detachedWaypointSupportsDeleteOnArrival() {
        Waypoint wp = detachedStylistWaypoint;
        return wp != null && (wp.isDeathWaypoint() || wp.isAutoSupplyDrop() || wp.isAutoPickWaypoint() || rennoTecClient.isAutoPickWaypoint(wp));
    }

    private boolean detachedWaypointDeleteOnArrival() {
        Waypoint wp = detachedStylistWaypoint;
        // With no detached waypoint the answer is true, matching the config defaults where null
        // also means true.
        if (wp == null) return true;
        // Death waypoints always use their own flag and ignore the config defaults.
        if (wp.isDeathWaypoint()) return wp.isDeleteOnArrival();
        if (wp.hasDeleteOnArrivalOverride()) return wp.isDeleteOnArrival();
        WwConfig cfg = rennoTecClient.getConfig();
        if (cfg == null) return true;
        if (wp.isAutoSupplyDrop()) return cfg.hopliteSupplyDropDeleteOnArrivalDefault == null || cfg.hopliteSupplyDropDeleteOnArrivalDefault;
        // Any other supported waypoint without an override is treated as auto-pick here, since
        // support is limited to death, supply drop and auto-pick waypoints.
        return cfg.hopliteAutoPickDeleteOnArrivalDefault == null || cfg.hopliteAutoPickDeleteOnArrivalDefault;
    }

    private void setDetachedWaypointDeleteOnArrival(boolean value) {
        Waypoint wp = detachedStylistWaypoint;
        if (wp == null || !detachedWaypointSupportsDeleteOnArrival()) return;
        wp.setDeleteOnArrivalOverride(value);
        // A waypoint the client detects as auto-pick also gets the flag set, so later checks of
        // the flag alone will match it.
        if (!wp.isAutoPickWaypoint() && rennoTecClient.isAutoPickWaypoint(wp)) {
            wp.setAutoPickWaypoint(true);
        }
        // Saving is skipped while the special stylist is active; the callback still runs in both
        // cases.
        if (!specialStylistActive()) rennoTecClient.saveWaypoints();
        if (detachedStylistOnSave != null) detachedStylistOnSave.run();
    }

    /**
     * Builds a fresh WwSettingsScreen with the same parent + remembered state.
     */
    private WwSettingsScreen reopenCurrentPage() {
        // The copy carries page, sub-tab and detached stylist state. windowedMode is static, so
        // every instance shares it without copying.
        WwSettingsScreen s = new WwSettingsScreen(parent);
        s.page = this.page;
        s.lastPage = this.lastPage;
        s.importSubTab = this.importSubTab;
        this.windowedMode = this.windowedMode;
        s.forceComposerStylist = this.forceComposerStylist;
        s.detachedStylistWaypoint = this.detachedStylistWaypoint;
        s.detachedStylistOnSave = this.detachedStylistOnSave;
        s.specialStylistKind = this.specialStylistKind;
        return s;
    }

    @Override
    protected void method_25426() {
        GlassyDropdown.closeAnyMenu();
        // This must run before lastPage is updated. Otherwise leaving the stylist page cannot be
        // detected.
        if (lastPage == Page.WAYPOINTS_LABEL_STYLIST && lastPage != page && forceComposerStylist) {
            stylistMaybeSavePreviewColor(true);
        }

        // Scroll resets only on a page change, so rebuilding the same page keeps its scroll
        // position.
        if (lastPage != page) {
            contentScroll = 0;
            lastPage = page;
        }

        method_37067();

        // All per-build state is dropped because nothing here may refer to widgets from the
        // previous build.
        tooltips.clear();
        headers.clear();
        rowTexts.clear();
        stylistRowTexts.clear();
        composerPropRowTexts.clear();
        fixedWidgets.clear();
        keybindButtons.clear();
        contentBaseY.clear();
        contentBaseActive.clear();
        sidebarRows.clear();
        tabStripRows.clear();
        secondaryTabStripRows.clear();
        contentCards.clear();
        searchJumpTargets.clear();
        rowActionTargets.clear();
        stylistLeftScrollWidgets.clear();
        stylistLeftScrollBaseYByWidget.clear();
        stylistLeftScrollDesiredVisible.clear();
        stylistLeftScrollDesiredActive.clear();
        composerPropsScrollWidgets.clear();
        composerPropsScrollBaseYByWidget.clear();
        composerPropsScrollDesiredVisible.clear();
        composerPropsScrollDesiredActive.clear();
        composerDisclosureClips.clear();
        composerPropsDisclosureKeyByWidget.clear();
        composerPropsDisclosureKeyByRow.clear();
        composerPropsActiveDisclosureKey = null;
        embeddedPresetLibrary = null;
        embeddedPresetMouseActive = false;
        searchEntries.clear();
        settingsSearchBox = null;
        jumpHighlightBaseX = -1;
        jumpHighlightBaseY = -1;

        class_310 mc = field_22787 != null ? field_22787 : class_310.method_1551();
        float baseScale = WwUiScale.menuScaleFactor(mc, rennoTecClient.getConfig());
        int actualW = mc.method_22683().method_4486();
        int actualH = mc.method_22683().method_4502();
        // Shrink below the menu scale so a 980x560 layout fits. For example, a 490x560 window
        // gives fitScale 0.5, and larger windows are capped at 1.
        float targetW = 980f, targetH = 560f;
        float fitScale = Math.min(1f, Math.min(actualW / targetW, actualH / targetH));
        screenScale = class_3532.method_15363(Math.min(baseScale, fitScale), 0.25f, baseScale);
        double actualGuiScale = mc.method_22683().method_4495();
        // A non-positive GUI scale skips snapping, which avoids dividing by zero.
        if (actualGuiScale > 0.0) {
            // Snap the scale so widgets land on whole physical pixels
            int effectivePx = Math.max(1, Math.round(screenScale * (float) actualGuiScale));
            // For example, screenScale 0.8 at GUI scale 3 gives 2.4, which rounds to 2 physical
            // pixels, so the scale becomes 2/3.
            float snappedScale = (float) (effectivePx / actualGuiScale);
            screenScale = class_3532.method_15363(snappedScale, 0.25f, baseScale);
        }
        // The screen's own width and height are in scaled units and are never below 1.
        field_22789 = Math.max(1, Math.round(actualW / screenScale));
        field_22790 = Math.max(1, Math.round(actualH / screenScale));

        // Pill indicators are reset only when the scaled size changes. A rebuild at the same size
        // keeps their state.
        if (prevScreenW != field_22789 || prevScreenH != field_22790) {
            sidebarIndicator.reset();
            primaryTabIndicator.reset();
            secondaryTabIndicator.reset();
        }
        prevScreenW = field_22789;
        prevScreenH = field_22790;

        float ui = computeUiScale();
        int margin = 8;

        if (windowedMode) {
            int minDim = Math.min(field_22789, field_22790);
            // For example, a 1280x720 screen gives 720/18 = 40, clamped to a margin of 24. The
            // window is then min(1232, 920) = 920 wide and min(672, 560) = 560 tall, centred at
            // (180, 80).
            int windowMargin = Math.max(8, Math.min(24, minDim / 18));
            int wWin = Math.min(field_22789 - windowMargin * 2, 920);
            int hWin = Math.min(field_22790 - windowMargin * 2, 560);
            frameLeft = (field_22789 - wWin) / 2;
            frameTop = (field_22790 - hWin) / 2;
            frameRight = frameLeft + wWin;
            frameBottom = frameTop + hWin;
        } else {
            frameLeft = 0;
            frameTop = 0;
            frameRight = field_22789;
            frameBottom = field_22790;
        }

        panelTop = frameTop + 6;
        panelBottom = frameBottom - 6;
        int frameW = Math.max(1, frameRight - frameLeft);
        // One sixth of the frame, kept between 130 and 190. A 920-wide frame gives 153.
        sidebarWidth = Math.min(190, Math.max(130, frameW / 6));
        int gap = 8;

        sidebarLeft = frameLeft + margin;
        sidebarRight = sidebarLeft + sidebarWidth;
        panelLeft = sidebarRight + gap;
        // panelRight stays at least one pixel right of panelLeft, so the width is always positive.
        panelRight = Math.max(panelLeft + 1, frameRight - margin);
        panelWidth = Math.max(1, panelRight - panelLeft);

        int headerHeight = Math.max(16, Math.round(18 * ui));
        int headerGap = Math.max(4, Math.round(6 * ui));
        int btnH = Math.max(14, Math.round(20 * ui));
        int rowGap = Math.max(3, Math.round(6 * ui));

        contentBottom = panelBottom - 6;

        contentTop = panelTop + 2 + headerHeight + headerGap;

        // The detached stylist drops the sidebar and lets the panel span the frame. It builds only
        // the composer page and a close button, with no search box, tab strips, cards or other top
        // buttons, and it never scrolls.
        if (detachedStylistActive()) {
            panelLeft = frameLeft + margin;
            panelRight = Math.max(panelLeft + 1, frameRight - margin);
            panelWidth = Math.max(1, panelRight - panelLeft);

            sidebarLeft = frameLeft + margin;
            sidebarRight = sidebarLeft;
            sidebarWidth = 0;
            contentBottom = panelBottom - 6;
            contentTop = panelTop + 2 + headerHeight + headerGap;

            prepareDetachedStylistConfig();
            buildLabelComposerPage(contentTop, btnH, rowGap);

            int closeSize = 14;
            GlassyTextureButton closeBtn = new GlassyTextureButton(
                frameRight - closeSize - 6, frameTop + 5, closeSize, closeSize,
                class_2561.method_43470("Close label editor"),
                () -> CLOSE_ICON,
                10, 0, this::closeScreen);
            method_37063(closeBtn);
            putTip(closeBtn, "Close label editor");
            fixedWidgets.add(closeBtn);

            captureContentBaseY();
            contentScroll = 0;
            contentMaxScroll = 0;
            applyContentScroll();
            return;
        }
        // The search index is built from the layout values before the page's own content is built.
        searchEntries.addAll(buildSettingsSearchIndexSnapshot(contentTop, btnH, rowGap));

        // The active preset is copied into config only when the stylist page is shown normally,
        // not during a search or while the embedded preset library is open.
        if (!isSearchActive() && page == Page.WAYPOINTS_LABEL_STYLIST && !showingEmbeddedPresetLibrary()) {
            syncActiveLabelPresetIntoConfig();
        }

        // 38% of the panel width, kept between 220 and 360. A 700-wide panel gives 266.
        int searchW = Math.min(360, Math.max(220, Math.round(panelWidth * 0.38f)));
        int searchX = panelLeft + 14;
        int searchY = panelTop - 1;
        settingsSearchBox = new OffsetEditBox(
                field_22793, searchX + 4, panelTop + 2, searchW - 8, 16,
                class_2561.method_43470("Settings search"), 1).withGlassyChrome();
        settingsSearchBox.method_1880(80);
        // The box is recreated on every build, so the stored query is put back into it. A null
        // query becomes empty.
        settingsSearchBox.method_1852(settingsSearchQuery != null ? settingsSearchQuery : "");
        settingsSearchBox.method_47404(class_2561.method_43470("Search settings..."));
        settingsSearchBox.method_1858(false);
        settingsSearchBox.method_1868(0xffeaeaea);
        settingsSearchBox.method_1860(0xff8fa0b3);
        settingsSearchBox.method_1863(this::onSearchQueryChanged);
        method_37063(settingsSearchBox);
        fixedWidgets.add(settingsSearchBox);

        int sidebarTop = panelTop + 2;
        int sidebarRowH = 18;
        int sidebarPad = 8;
        int sidebarY = sidebarTop + sidebarPad + headerHeight + headerGap;
        int sy = sidebarY;
        int indentStep = Math.max(10, Math.round(12 * ui));
        for (SidebarEntry entry : sidebarEntries()) {
            Page captured = entry.page;
            int indent = entry.indentLevel * indentStep;
            int bx = sidebarLeft + indent;
            int bw = Math.max(1, sidebarWidth - indent);
            sidebarRows.add(new SidebarRow(captured, bx, sy, bw, sidebarRowH, entry.indentLevel));
            sy += sidebarRowH + 2;
        }

        layoutTabStrips();
        buildPageContent(contentTop, btnH, rowGap);
        buildCards();

        int topBtnSize = 14;

        int topBtnY = frameTop + 5;
        int topBtnGap = 3;
        int topBtnPad = 0;

        int closeBtnX = frameRight - topBtnSize - 6;
        // The top-right buttons are laid out right to left: close, then expand, then reset, each
        // 17 pixels further left.
        GlassyTextureButton closeBtn = new GlassyTextureButton(
                closeBtnX, topBtnY, topBtnSize, topBtnSize,
                class_2561.method_43470("Close settings"),
                () -> CLOSE_ICON,
                10, topBtnPad, this::closeScreen);
        method_37063(closeBtn);
        putTip(closeBtn, "Close settings");
        fixedWidgets.add(closeBtn);

        int expandBtnX = closeBtnX - topBtnSize - topBtnGap;
        GlassyTextureButton expandBtn = new GlassyTextureButton(
                expandBtnX, topBtnY, topBtnSize, topBtnSize,
                class_2561.method_43470(windowedMode ? "Expand to fullscreen" : "Shrink to window"),
                () -> windowedMode ? EXPAND_ICON_WINDOWED : EXPAND_ICON_MAXIMIZED,
                10, topBtnPad, this::toggleWindowedMode);
        method_37063(expandBtn);
        putTip(expandBtn, windowedMode ? "Expand to fullscreen" : "Shrink to window");
        expandButton = expandBtn;
        fixedWidgets.add(expandBtn);

        int resetPageBtnX = expandBtnX - topBtnSize - topBtnGap;
        GlassyTextureButton resetPageBtn = new GlassyTextureButton(
                resetPageBtnX, topBtnY, topBtnSize, topBtnSize,
                class_2561.method_43470("Reset page to defaults"),
                () -> RESET_PAGE_ICON,
                10, topBtnPad, this::resetCurrentPageToDefaults);
        // The stylist page has no page-wide reset. The tooltip points to the preset page's own
        // reset buttons.
        if (page == Page.WAYPOINTS_LABEL_STYLIST) {
            resetPageBtn.field_22763 = false;
        }
        method_37063(resetPageBtn);
        putTip(resetPageBtn,
                page == Page.WAYPOINTS_LABEL_STYLIST
                ? "Use the local reset buttons in Waypoint Presets."
                : "Reset current page settings to defaults");
        fixedWidgets.add(resetPageBtn);

        // While searching, the new box gets focus again and its position is set from the length of
        // the restored text.
        if (isSearchActive() && settingsSearchBox != null) {
            settingsSearchBox.method_25365(true);
            settingsSearchBox.method_1875(settingsSearchBox.method_1882().length());
            settingsSearchBox.method_1884(settingsSearchBox.method_1881());
        }

        // Base Y values must be captured before the scroll bounds are computed and before the
        // scroll is applied.
        captureContentBaseY();
        recomputeContentScrollBounds();
        if (!isSearchActive() && jumpHighlightUntilMs > System.currentTimeMillis() && jumpHighlightBaseY >= 0) {
            // This scrolls so the jump target sits 12 pixels below contentTop, clamped to the
            // valid range. For example, a base Y of 400 with contentTop 60 gives 328.
            contentScroll = class_3532.method_15340(jumpHighlightBaseY - contentTop - 12, 0, contentMaxScroll);
        }
        // Outside a search, the stylist and templates pages never scroll, and this overrides any
        // jump scroll set above.
        if (!isSearchActive() && (page == Page.WAYPOINTS_LABEL_STYLIST || page == Page.TEMPLATES)) {
            contentScroll = 0;
            contentMaxScroll = 0;
        }
        applyContentScroll();
    }

@Override
public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float delta) {
    floatingTooltip = null;
    // Everything below is drawn under scale(screenScale), so mouse coordinates are divided into
    // that space. The raw values are still passed on for tooltips.
    int mx = Math.round(mouseX / screenScale);
    int my = Math.round(mouseY / screenScale);
    // While the detached stylist is opening, the parent screen is drawn underneath, and the
    // full-screen dim is skipped so the parent stays visible.
    boolean detachedStylistOverlay = detachedStylistActive() && stylistOpenAnimationActive()
            && parent != null;
    if (detachedStylistOverlay) {
        parent.method_25394(guiGraphics, mouseX, mouseY, delta);
    }
    // When this reports a change, method_25426 runs again before anything is drawn, so this frame
    // already uses the new layout.
    if (updateComposerDisclosureAnimations()) {
        method_25426();
    }
    WwConfig cfg = rennoTecClient.getConfig();
    guiGraphics.method_51448().pushMatrix();
    guiGraphics.method_51448().scale(screenScale, screenScale);
    // Darkness is clamped to 0..100 and defaults to 55 without a config. For example, 55 gives
    // round(0.55 * 255) = 140, so the dim colour is 0x8C000000.
    int darkness = cfg != null ? Math.max(0, Math.min(100, cfg.menuBackgroundDarknessPercent)) : 55;
    int alpha = (int) Math.round((darkness / 100.0) * 255.0);
    if (!detachedStylistOverlay) {
        guiGraphics.method_25294(0, 0, field_22789, field_22790, (alpha << 24));
    }
    float t = 1.0f;
    boolean animPosePushed = false;
    boolean screenOpenPosePushed = false;
    if (WwAnimations.all() && !detachedStylistActive()) {
        WwAnimations.OpenProfile openProfile = WwAnimations.allOpenProfile();
        float openT = WwAnimations.progress(screenOpenAnimStartMs, openProfile.durationMs());
        if (openT < 1.0f) {
            float e = WwAnimations.ease(openT, openProfile.curve());
            // At e=0 this equals startScale. At e=1 it settles at 1 because sin(PI) is about zero.
            // The overshoot term peaks at e=0.5, giving the open a bounce past full size.
            float scale = openProfile.startScale() + (1.0f - openProfile.startScale()) * e
                    + openProfile.overshoot() * (float) Math.sin(e * Math.PI);
            float settleY = (1.0f - e) * openProfile.slideUpPx();
            float cx = frameLeft + Math.max(1, frameRight - frameLeft) / 2.0f;
            float cy = frameTop + Math.max(1, frameBottom - frameTop) / 2.0f;
            guiGraphics.method_51448().pushMatrix();
            // The scale pivots on the frame centre: translate there, scale, translate back.
            // settleY shrinks to 0 as e reaches 1.
            guiGraphics.method_51448().translate(cx, cy + settleY);
            guiGraphics.method_51448().scale(scale, scale);
            guiGraphics.method_51448().translate(-cx, -cy);
            screenOpenPosePushed = true;
        }
    }
    // Windowed/fullscreen mode switch: the frame is scaled from its previous bounds to the
    // current ones over 280 ms with a cubic ease-in-out.
    if (modeAnimActive && WwAnimations.enabled()) {
        long elapsed = System.currentTimeMillis() - modeAnimStartMs;
        t = Math.max(0.0f, Math.min(1.0f, elapsed / 280.0f));
        // Cubic ease-in-out: t=0.25 gives 0.0625, t=0.5 gives 0.5, and t=0.75 gives 0.9375.
        float e = t < 0.5f ? 4.0f * t * t * t : 1.0f - (float) Math.pow(-2.0f * t + 2.0f, 3) / 2.0f;
        // Widths and heights are clamped to at least 1, so the divisions into sx and sy never
        // divide by zero when a frame is collapsed.
        int fW = Math.max(1, frameRight - frameLeft);
        int fH = Math.max(1, frameBottom - frameTop);
        int oW = Math.max(1, animFromRight - animFromLeft);
        int oH = Math.max(1, animFromBottom - animFromTop);
        float iLeft = animFromLeft + (frameLeft - animFromLeft) * e;
        float iTop = animFromTop + (frameTop - animFromTop) * e;
        float iW = oW + (fW - oW) * e;
        float iH = oH + (fH - oH) * e;
        float sx = iW / fW;
        float sy = iH / fH;
        guiGraphics.method_51448().pushMatrix();
        // The translation pins the frame's left/top edge to the interpolated position: frameLeft *
        // sx + (iLeft - frameLeft * sx) = iLeft. So with frameLeft 100, sx 0.5 and iLeft 80, the
        // offset is 30 and the edge lands at 80.
        guiGraphics.method_51448().translate(iLeft - frameLeft * sx, iTop - frameTop * sy);
        guiGraphics.method_51448().scale(sx, sy);
        animPosePushed = true;
        // The flag clears only after the frame at t=1 has been drawn, so the final pose is the
        // exact target bounds.
        if (t >= 1.0f) {
            modeAnimActive = false;
        }
    } else if (modeAnimActive) {
        modeAnimActive = false;
    }
    // The frame backdrop is also drawn during a transition out of windowed mode, so the shrinking
    // frame stays visible until it finishes.
    if (windowedMode || modeAnimActive) {
        int wfx0 = frameLeft;
        int wfy0 = frameTop;
        int wfx1 = frameRight;
        int wfy1 = frameBottom;
        guiGraphics.method_25294(wfx0 - 4, wfy0 - 4, wfx1 + 4, wfy1 + 4, 0x55000000);
        guiGraphics.method_25294(wfx0, wfy0, wfx1, wfy1, 0xB0101010);
    }
    // This branch returns early, so it must pop every matrix pushed above itself, in reverse
    // order: mode animation, then screen open, then the screenScale push.
    if (detachedStylistActive()) {
        boolean stylistAnim = stylistOpenAnimationActive();
        if (stylistAnim) {
            float tt = stylistOpenAnimationProgress();
            renderStylistOpenAnimationBackdrop(guiGraphics, tt);
            pushStylistOpenAnimationPose(guiGraphics, tt);
        }
        renderDetachedStylistShell(guiGraphics, mx, my, delta);
        if (stylistAnim) {
            guiGraphics.method_51448().popMatrix();
            renderStylistOpenAnimationForeground(guiGraphics, stylistOpenAnimationProgress());
        }
        renderFocusOutlines(guiGraphics, mx, my);
        updatePointerCursor(mx, my);
        GlassyDropdown.renderGlobalMenu(guiGraphics, mx, my);
        if (animPosePushed) {
            guiGraphics.method_51448().popMatrix();
        }
        if (screenOpenPosePushed) {
            guiGraphics.method_51448().popMatrix();
        }
        guiGraphics.method_51448().popMatrix();
        renderTooltips(guiGraphics, mx, my, mouseX, mouseY);
        return;
    }
    // Glassy panel background — sidebar pane, content pane, and the header strip across the top.
    int sidebarX0 = sidebarLeft - 6;
    int sidebarX1 = sidebarRight + 6;
    int panelX0 = panelLeft - 6;
    int panelX1 = panelRight + 6;
    int y0 = panelTop - 6;
    int y1 = panelBottom;

    // Sidebar slab.
    guiGraphics.method_25294(sidebarX0, y0, sidebarX1, y1, 0xB0101010);
    guiGraphics.method_73198(sidebarX0, y0, sidebarX1 - sidebarX0, y1 - y0, 0x30FFFFFF);
    guiGraphics.method_25294(sidebarX0, y0, sidebarX1, y0 + 24, 0x80202020);

    // Content slab.
    guiGraphics.method_25294(panelX0, y0, panelX1, y1, 0xB0101010);
    guiGraphics.method_73198(panelX0, y0, panelX1 - panelX0, y1 - y0, 0x30FFFFFF);
    guiGraphics.method_25294(panelX0, y0, panelX1, y0 + 24, 0x80202020);

    // Title, centered over the sidebar.
    guiGraphics.method_27534(field_22793,
        class_2561.method_43470("rennoTec"),
        sidebarLeft + sidebarWidth / 2,
        panelTop + 2,
        0xFFEAEAEA);
    renderSearchBoxChrome(guiGraphics);
        tickPillIndicators();
    // Sidebar indicator target resolves in priority order:
    //   1. press preview (settles on release)
    //   2. active page (only when no search active — search suppresses sidebar selection)
    int sidebarTargetIdx = -1;
    Page activeSidebar = sidebarOf(page);
    // A pressed sidebar pill previews its target first. The bounds check guards against rows
    // rebuilt since the press began.
    if (pillPressGroup == PillGroup.SIDEBAR && pillPressHoverIdx >= 0 && pillPressHoverIdx < sidebarRows.size()) {
        sidebarTargetIdx = pillPressHoverIdx;
    } else if (!isSearchActive()) {
        for (int i = 0; i < sidebarRows.size(); i++) {
            if (sidebarRows.get(i).page == activeSidebar) { sidebarTargetIdx = i; break; }
        }
    }
    if (sidebarTargetIdx >= 0) {
        SidebarRow tr = sidebarRows.get(sidebarTargetIdx);
        // The indicator target uses the same 4 px horizontal and 1 px vertical inset as the pill
        // rectangles below. tOverlap depends on the two matching.
        sidebarIndicator.setTarget(tr.x + 4, tr.y + 1, tr.x + tr.w - 4, tr.y + tr.h - 1);
    } else {
        sidebarIndicator.reset();
    }
    // Draw the sliding indicator pill only when there is a target and the indicator is initialized.
    boolean haveSidebarInd = sidebarTargetIdx >= 0 && sidebarIndicator.initialized;
    if (haveSidebarInd) {
        int ix0 = Math.round(sidebarIndicator.x0); int iy0 = Math.round(sidebarIndicator.y0);
        int ix1 = Math.round(sidebarIndicator.x1); int iy1 = Math.round(sidebarIndicator.y1);
        fillRounded(guiGraphics, ix0, iy0, ix1, iy1, 0xFF2A3A55);
        outlineRounded(guiGraphics, ix0, iy0, ix1, iy1, 0xFF4C9AFF);
    }
    boolean pressingSidebar = pillPressGroup == PillGroup.SIDEBAR;
    for (SidebarRow row : sidebarRows) {
        int pillX0 = row.x + 4;
        int pillX1 = row.x + row.w - 4;
        int pillY0 = row.y + 1;
        int pillY1 = row.y + row.h - 1;
        float tOverlap = haveSidebarInd ? pillOverlapT(pillX0, pillY0, pillX1, pillY1,
                sidebarIndicator.x0, sidebarIndicator.y0,
                sidebarIndicator.x1, sidebarIndicator.y1) : 0.0f;
        boolean hovered = mx >= row.x && mx <= row.x + row.w && my >= row.y && my <= row.y + row.h;
        // Hover hint only where the indicator isn't underneath.
        if (!pressingSidebar && hovered && tOverlap < 0.1f) {
            fillRounded(guiGraphics, pillX0, pillY0, pillX1, pillY1, 0x1FFFFFFF);
        }
        String label = sidebarLabelFor(row.page);
        int color = argbLerp(0xFFBFC7D0, 0xFFEAEAEA, tOverlap);
        // Section icons draw before the label; leave room for them.
        class_2960 navIcon = sidebarIconFor(row.page);
        int labelX = row.x + 12;
        if (navIcon != null) {
            // The 16 px icon is centred vertically. The label then moves right by 22: the 16 px
            // icon plus a 6 px gap.
            int iconY = row.y + (row.h - 16) / 2;
            int iconTint = argbLerp(0xFF8A93A0, 0xFF4C9AFF, tOverlap);
            guiGraphics.method_25291(class_10799.field_56883, navIcon, labelX, iconY, 0.0f, 0.0f, 16, 16, 16, 16, iconTint);
            labelX += 22;
        }
        guiGraphics.method_51439(field_22793,
            class_2561.method_43470(label), labelX, row.y + (row.h - 8) / 2, color, false);
    }
        renderTabStrip(guiGraphics, mx, my, tabStripRows, true);
        renderTabStrip(guiGraphics, mx, my, secondaryTabStripRows, false);

    // Apply the page-scroll offset, then draw the widgets that don't scroll with the content.
        applyContentScroll();
    // Widgets keyed in contentBaseY or listed in composerPropsScrollWidgets are skipped here. Only
    // the fixed widgets draw in this unclipped pass. applyContentScroll has already run, so
    // scrolled positions are current.
    for (class_364 child : method_25396()) {
        if (child instanceof class_339 w && (contentBaseY.containsKey(w) || composerPropsScrollWidgets.contains(w))) continue;
        if (child instanceof class_4068) {
            class_4068 r = (class_4068) child;
            r.method_25394(guiGraphics, mx, my, delta);
        }
    }
            if (showingEmbeddedPresetLibrary()) {
        if (embeddedPresetLibrary != null) {
            embeddedPresetLibrary.method_25394(guiGraphics, mx, my, delta);
        }
    } else {
    // Scissor the content region to [contentTop, contentBottom] so scrolled content stays inside it.
    guiGraphics.method_44379(scFloor(panelX0), scFloor(contentTop), scCeil(panelX1), scCeil(contentBottom));
    // The label stylist page draws its own panels instead of the card stream.
    if (!isSearchActive() && page == Page.WAYPOINTS_LABEL_STYLIST) {
        boolean stylistAnim = stylistOpenAnimationActive();
        // Every push of the stylist pose is matched by the pop after the context menu.
        if (stylistAnim) {
            float tt = stylistOpenAnimationProgress();
            renderStylistOpenAnimationBackdrop(guiGraphics, tt);
            pushStylistOpenAnimationPose(guiGraphics, tt);
        }
        renderWaypointLabelStylistPanels(guiGraphics, mx, my);
        renderRowTextsWrapped(guiGraphics);
        renderComposerPropsWidgets(guiGraphics, mx, my, delta);
        // Scrolling widgets draw inside the scissor.
        for (class_364 childx : method_25396()) {
            if (childx instanceof class_339 w && contentBaseY.containsKey(w) && childx instanceof class_4068) {
                class_4068 r = (class_4068) childx;
                r.method_25394(guiGraphics, mx, my, delta);
            }
        }
        // Context menu above the panels and widgets.
        renderComposerContextMenu(guiGraphics, mx, my);
        if (stylistAnim) {
            guiGraphics.method_51448().popMatrix();
            renderStylistOpenAnimationForeground(guiGraphics, stylistOpenAnimationProgress());
        }
    }
    else {
        // Card backdrops for the active page (renders beneath the widgets so the widgets pop on top).
        renderCards(guiGraphics);
        // Templates tab draws its list panel on top of the card.
        if (page == Page.TEMPLATES) {
            renderTemplatesList(guiGraphics, mx, my);
            renderTemplatesContextMenu(guiGraphics, mx, my);
        }
        // Wrapped row text.
        renderRowTextsWrapped(guiGraphics);
        for (class_364 childxx : method_25396()) {
            if (childxx instanceof class_339 w && contentBaseY.containsKey(w) && childxx instanceof class_4068) {
                class_4068 r = (class_4068) childxx;
                r.method_25394(guiGraphics, mx, my, delta);
            }
        }
                renderJumpHighlight(guiGraphics);
    }
    // End scissor.
    guiGraphics.method_44380();
    }

    // Headers (drawn after the content so they stay visible above it).
    for (Header header : headers) {
        // Headers keep unscrolled y values and are drawn outside the scissor, so they are offset
        // by contentScroll and culled by their top edge here.
        int yy = header.y - contentScroll;
        if (yy < contentTop || yy > contentBottom) continue;
        // Headers carrying a jump target are underlined.
        class_2561 text = header.targetPage() != null
            ? class_2561.method_43470(header.text).method_27692(class_124.field_1073)
            : class_2561.method_43470(header.text);
        guiGraphics.method_51439(field_22793,
            text,
            panelLeft + 14, yy, header.color(), false);
        // Subtle divider under header.
        if (pageUsesCards(page)) {
            // The divider sits 11 px below the header's top and is drawn only when it falls inside
            // the content range.
            int sepY = yy + 11;
            if (sepY >= contentTop && sepY <= contentBottom) {
                guiGraphics.method_25294(panelLeft + 16, sepY, panelRight - 16, sepY + 1, 0x30FFFFFF);
            }
        }
    }
    // The status text shows until statusMessageUntilMs passes, and needs no separate clear.
    if (statusMessage != null && System.currentTimeMillis() < statusMessageUntilMs) {
        guiGraphics.method_27534(field_22793, statusMessage, field_22789 / 2, field_22790 - 72, 0xFFFFFFFF);
    }
    // Keyboard-focus ring.
    renderFocusOutlines(guiGraphics, mx, my);
    // Pointer cursor over clickable widgets.
    updatePointerCursor(mx, my);
    // Global dropdown menu — drawn last so its popup paints above cards / widgets / status text.
    GlassyDropdown.renderGlobalMenu(guiGraphics, mx, my);
    // The pops run in reverse push order. The last one pairs with the screenScale push at the top
    // of the method.
    if (animPosePushed) guiGraphics.method_51448().popMatrix();
    if (screenOpenPosePushed) guiGraphics.method_51448().popMatrix();
    guiGraphics.method_51448().popMatrix();

    // Tooltips are rendered after the scale pop, in unscaled coordinates.
    renderTooltips(guiGraphics, mx, my, mouseX, mouseY);
}

/**
 * This is the detached editor's single content slab with no sidebar; the title is centred over the
 * panel.
 */
private void renderDetachedStylistShell(class_332 guiGraphics, int mx, int my, float delta) {
    int panelX0 = panelLeft - 6;
    int panelX1 = panelRight + 6;
    int y0 = panelTop - 6;
    int y1 = panelBottom;
    guiGraphics.method_25294(panelX0, y0, panelX1, y1, 0xB0101010);
    guiGraphics.method_73198(panelX0, y0, panelX1 - panelX0, y1 - y0, 0x30FFFFFF);
    guiGraphics.method_25294(panelX0, y0, panelX1, y0 + 24, 0x80202020);
    guiGraphics.method_27534(field_22793,
            class_2561.method_43470("Label Editor"),
            panelLeft + panelWidth / 2, panelTop + 2, 0xFFEAEAEA);

    // Widgets that don't scroll (the header controls of this detached editor window).
    for (class_364 child : method_25396()) {
        // Only contentBaseY widgets are skipped here, so composerPropsScrollWidgets draw in this
        // unclipped pass.
        if (child instanceof class_339 w && contentBaseY.containsKey(w)) continue;
        if (child instanceof class_4068) {
            ((class_4068) child).method_25394(guiGraphics, mx, my, delta);
        }
    }

    applyContentScroll();
    guiGraphics.method_44379(scFloor(panelX0), scFloor(contentTop), scCeil(panelX1), scCeil(contentBottom));
    renderWaypointLabelStylistPanels(guiGraphics, mx, my);
    renderRowTextsWrapped(guiGraphics);
    for (class_364 child : method_25396()) {
        if (child instanceof class_339 w && contentBaseY.containsKey(w) && child instanceof class_4068) {
            ((class_4068) child).method_25394(guiGraphics, mx, my, delta);
        }
    }
    guiGraphics.method_44380();
    // Drawn after the header controls so the context menu covers them.
    renderComposerContextMenu(guiGraphics, mx, my);
}

    // Routes a mouse press, in screen-scaled coordinates, to the first area that handles it.
    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        if (event == null)
            return false;

        // Every hit test below works in unscaled layout space. For example, 300 with screenScale
        // 1.5 becomes 200. A screenScale of 0 would give infinite or NaN coordinates.
        class_11909 scaled = new class_11909(event.comp_4798() / screenScale, event.comp_4799() / screenScale,
                event.comp_4800());

        // The embedded preset library is tested first, so it takes the press even while a menu,
        // rename or keybind capture is pending.
        if (embeddedPresetLibraryHit(scaled.comp_4798(), scaled.comp_4799())) {
            embeddedPresetMouseActive = true;
            return embeddedPresetLibrary.method_25402(scaled, doubleClick);
        }

        // An open preview colour picker absorbs a method_74245() == 0 press outside itself. The
        // picker closes and nothing beneath it is activated.
        if (scaled.method_74245() == 0 && page == Page.WAYPOINTS_LABEL_STYLIST && composerPreviewColorPickerOpen
                && !composerPreviewColorHit(scaled.comp_4798(), scaled.comp_4799())) {
            composerClosePreviewColorPicker();
            return true;
        }

        if (scaled.method_74245() == 0 && !isSearchActive() && page == Page.WAYPOINTS_LABEL_STYLIST
                && composerUnfocusActiveFieldIfClickOutside(scaled.comp_4798(), scaled.comp_4799()))
            return true;

        // Unlike the composer field check above, unfocusing an inline slider never consumes the
        // press, so handling continues.
        if (scaled.method_74245() == 0)
            unfocusActiveInlineSliderIfClickOutside(scaled.comp_4798(), scaled.comp_4799());

        // A press outside the rename box ends the rename but still falls through, so the same
        // press can hit whatever lies under it.
        if (composerPresetRenameActive && composerPresetRenameBox != null) {
            class_342 box = composerPresetRenameBox;
            double mx = scaled.comp_4798();
            double my = scaled.comp_4799();
            boolean overBox = mx >= box.method_46426() && mx <= box.method_46426() + box.method_25368()
                    && my >= box.method_46427() && my <= box.method_46427() + box.method_25364();
            if (!overBox)
                composerExitPresetRename(true);
        }

        // While a key mapping is being edited, any press becomes its binding and is consumed. This
        // comes before dropdowns and page handlers, so one press cannot both bind and click a
        // control.
        if (editingKeyMapping != null) {
            completeKeybindCapture(class_3675.class_307.field_1672.method_1447(scaled.method_74245()));
            return true;
        }

        if (GlassyDropdown.handleGlobalClick(scaled))
            return true;

        // With the composer context menu open, a press either picks an entry or closes the menu. A
        // press on the zoom badge only closes it, so the zoom menu does not reopen at once. Any
        // other press goes on to its normal target.
        if (page == Page.WAYPOINTS_LABEL_STYLIST
                && composerContextMenuActive()) {
            if (scaled.method_74245() == 0) {
                if (handleComposerContextMenuClick(scaled.comp_4798(), scaled.comp_4799()))
                    return true;

                boolean overBadge = composerZoomBadgeRect[2] > 0
                        && scaled.comp_4798() >= composerZoomBadgeRect[0]
                        && scaled.comp_4798() <= composerZoomBadgeRect[0] + composerZoomBadgeRect[2]
                        && scaled.comp_4799() >= composerZoomBadgeRect[1]
                        && scaled.comp_4799() <= composerZoomBadgeRect[1] + composerZoomBadgeRect[3];
                closeComposerContextMenu();
                if (overBadge)
                    return true;
            } else {
                closeComposerContextMenu();
            }
        }

        // For method_74245() == 1, an element that is already selected keeps the whole selection,
        // so a menu can act on several elements. Otherwise the element becomes the only selection.
        // An empty canvas spot opens the canvas menu instead.
        if (!isSearchActive() && page == Page.WAYPOINTS_LABEL_STYLIST
                && scaled.method_74245() == 1) {
            WwConfig cfg = rennoTecClient.getConfig();
            LabelComposition comp = cfg != null ? cfg.defaultLabelComposition : null;
            if (cfg != null && comp != null) {
                if (composerIsOverLayerPanel(scaled.comp_4798(), scaled.comp_4799())) {
                    int idx = composerLayerIndexAt(scaled.comp_4799());
                    String kind = composerLayerKindAtRow(comp, idx);
                    if (!kind.isEmpty()) {
                        if (!composerSelectionContains(kind))
                            composerSelectSingle(kind);
                        openComposerContextMenu((int) scaled.comp_4798(), (int) scaled.comp_4799(), composerBuildLayerContextMenu(cfg, comp, kind));
                        method_25426();
                        return true;
                    }
                }
                if (composerCanvasContains(scaled.comp_4798(), scaled.comp_4799())) {
                    composerComputeElementRects(cfg, comp);
                    String hit = composerHitElement(scaled.comp_4798(), scaled.comp_4799(), comp);
                    if (!hit.isEmpty()) {
                        if (!composerSelectionContains(hit))
                            composerSelectSingle(hit);
                        openComposerContextMenu((int) scaled.comp_4798(), (int) scaled.comp_4799(), composerBuildLayerContextMenu(cfg, comp, hit));
                        method_25426();
                        return true;
                    }
                    openComposerContextMenu((int) scaled.comp_4798(), (int) scaled.comp_4799(), composerBuildCanvasContextMenu(cfg, comp));
                    return true;
                }
            }
        }

        // Panning stores the starting mouse position and pan offset, so movement is measured from
        // the press rather than added up frame by frame.
        if (!isSearchActive() && page == Page.WAYPOINTS_LABEL_STYLIST
                && scaled.method_74245() == 2) {
            WwConfig cfg = rennoTecClient.getConfig();
            if (cfg != null && cfg.defaultLabelComposition != null
                    && composerCanvasInnerContains(scaled.comp_4798(), scaled.comp_4799())) {
                closeComposerContextMenu();
                composerPanActive = true;
                composerPanStartMx = scaled.comp_4798();
                composerPanStartMy = scaled.comp_4799();
                composerPanStartX = composerCanvasPanX;
                composerPanStartY = composerCanvasPanY;
                return true;
            }
        }

        if (!isSearchActive() && page == Page.WAYPOINTS_LABEL_STYLIST
                && scaled.method_74245() == 0
                && composerZoomBadgeRect[2] > 0
                && scaled.comp_4798() >= composerZoomBadgeRect[0]
                && scaled.comp_4798() <= composerZoomBadgeRect[0] + composerZoomBadgeRect[2]
                && scaled.comp_4799() >= composerZoomBadgeRect[1]
                && scaled.comp_4799() <= composerZoomBadgeRect[1] + composerZoomBadgeRect[3]) {
            // A double press resets the view. A press while a menu is open only closes it, so the
            // badge toggles its menu.
            if (doubleClick) {
                composerResetCanvasView();
                closeComposerContextMenu();
                return true;
            }
            if (composerContextMenuActive()) {
                closeComposerContextMenu();
                return true;
            }
            List<ComposerContextAction> zoomActions = new ArrayList<>();
            float[] presets = {0.25f, 0.5f, 0.75f, 1.0f, 1.5f, 2.0f, 3.0f, 4.0f};
            for (float p : presets) {
                // The entry matching the current zoom within 0.005 gets a bullet. The others are
                // padded to line up, e.g. "• 100%" and "   25%". Each lambda captures its own p.
                String prefix = Math.abs(composerCanvasZoom - p) < 0.005f ? "• " : "   ";
                zoomActions.add(new ComposerContextAction(
                        prefix + Math.round(p * 100) + "%", false, true,
                        () -> composerCanvasZoom = p));
            }
            // The zoom menu opens 2 px below the badge's bottom edge.
            openComposerContextMenu(
                    composerZoomBadgeRect[0],
                    composerZoomBadgeRect[1] + composerZoomBadgeRect[3] + 2,
                    zoomActions);
            return true;
        }

        if (!isSearchActive() && page == Page.WAYPOINTS_LABEL_STYLIST
                && scaled.method_74245() == 0
                && composerIsOverLayerPanel(scaled.comp_4798(), scaled.comp_4799())) {
            WwConfig cfg = rennoTecClient.getConfig();
            LabelComposition comp = cfg != null ? cfg.defaultLabelComposition : null;
            if (cfg != null && comp != null) {
                // Toggling block render also clears the whole selection.
                if (composerBlockRenderRowContains(comp, scaled.comp_4798(), scaled.comp_4799())) {
                    composerSetBlockRender(!composerCurrentBlockRender());
                    composerSelection.clear();
                    composerSelectedKind = "";
                    method_25426();
                    return true;
                }
                int displayIdx = composerLayerIndexAt(scaled.comp_4799());
                String kind = composerLayerKindAtRow(comp, displayIdx);
                if (!kind.isEmpty()) {
                    // Visibility checkbox geometry: 14 px wide, ending 8 px left of rowRight, with
                    // 4 px of slack on each side. For example, panel x 100 and w 200 give rowRight
                    // 298, checkX 276 and a hit range of 272..294.
                    final int layerRowH = Math.max(26, composerRowH + 6);
                    final int layerRowGap = 8;
                    int rowRight = composerLayersPanelX + composerLayersPanelW - 2;
                    int checkSize = 14;
                    int checkX = rowRight - checkSize - 8;
                    boolean inCheck = scaled.comp_4798() >= checkX - 4 && scaled.comp_4798() <= checkX + checkSize + 4;
                    if (inCheck) {
                        composerToggleVisibilityPreserveY(cfg, comp, kind);
                        method_25426();
                        return true;
                    }
                    if (isShiftDown()) {
                        composerSelectToggle(kind);
                    } else {
                        composerSelectSingle(kind);
                    }
                    // The press only arms a layer drag. Active and moved both stay false here.
                    composerLayerDragKind = kind;
                    composerLayerDragStartY = scaled.comp_4799();
                    composerLayerDragCurY = scaled.comp_4799();
                    // Rows start 30 px below the panel top, each row height plus an 8 px gap
                    // apart. With composerRowH 20 the row height is max(26, 26) = 26, so row 2
                    // starts 30 + 2 × 34 = 98 px down. The anchor offset keeps the grabbed point
                    // fixed within the row.
                    int rowTop = composerLayersPanelY + 30 + displayIdx * (layerRowH + layerRowGap);
                    composerLayerDragAnchorOffY = scaled.comp_4799() - rowTop;
                    composerLayerDragMoved = false;
                    composerLayerDragActive = false;
                    method_25426();
                    return true;
                }
            }
        }

        if (!isSearchActive() && page == Page.WAYPOINTS_LABEL_STYLIST
                && scaled.method_74245() == 0) {
            WwConfig cfg = rennoTecClient.getConfig();
            boolean colorEditable = cfg != null && cfg.defaultLabelComposition != null
                    && composerHasPreviewColorUsers(cfg.defaultLabelComposition);
            // Hits on the SV square and hue bar are consumed even when the colour cannot be
            // edited, so they never fall through to the canvas. Dragging starts only when some
            // element uses the preview colour.
            if (stylistHitSv(scaled.comp_4798(), scaled.comp_4799())) {
                GlassyDropdown.closeAnyMenu();
                if (colorEditable) {
                    stylistHsvDragSv = true;
                    stylistUpdateSv(scaled.comp_4798(), scaled.comp_4799());
                }
                return true;
            }
            if (stylistHitHue(scaled.comp_4798(), scaled.comp_4799())) {
                GlassyDropdown.closeAnyMenu();
                if (colorEditable) {
                    stylistHsvDragHue = true;
                    stylistUpdateHue(scaled.comp_4799());
                }
                return true;
            }
        }

        if (scaled.method_74245() == 0) {

            // Row actions, search results, header links, sidebar rows and tabs come before canvas
            // handling. Each one cancels any keybind capture first.
            RowActionTarget rowActionTarget = findRowActionTargetAt((int) scaled.comp_4798(), (int) scaled.comp_4799());
            if (rowActionTarget != null && rowActionTarget.action() != null) {
                cancelKeybindCapture(false);
                rowActionTarget.action().run();
                return true;
            }

            SearchJumpTarget searchTarget = findSearchJumpTargetAt((int) scaled.comp_4798(), (int) scaled.comp_4799());
            if (searchTarget != null) {
                cancelKeybindCapture(false);
                openSearchResult(new SearchEntry(searchTarget.page(), searchTarget.section(), searchTarget.label(), "", 0));
                return true;
            }

            Header headerLink = findClickableHeaderAt((int) scaled.comp_4798(), (int) scaled.comp_4799());
            if (headerLink != null && headerLink.targetPage() != null) {
                cancelKeybindCapture(false);
                clearSearchAndOpenPage(headerLink.targetPage());
                return true;
            }

            for (int i = 0; i < sidebarRows.size(); i++) {
                SidebarRow row = sidebarRows.get(i);
                if (scaled.comp_4798() >= row.x && scaled.comp_4798() <= row.x + row.w
                        && scaled.comp_4799() >= row.y && scaled.comp_4799() <= row.y + row.h) {
                    GlassyDropdown.closeAnyMenu();
                    closeTemplatesContextMenu();
                    cancelKeybindCapture(false);
                    // A sidebar or tab press only records the pill group and index. This method
                    // does not change the page.
                    pillPressGroup = PillGroup.SIDEBAR;
                    pillPressHoverIdx = i;
                    return true;
                }
            }
            for (int primaryIdx = 0; primaryIdx < tabStripRows.size(); primaryIdx++) {
                TabStripRow tab = tabStripRows.get(primaryIdx);
                if (scaled.comp_4798() >= tab.x && scaled.comp_4798() <= tab.x + tab.w
                        && scaled.comp_4799() >= tab.y && scaled.comp_4799() <= tab.y + tab.h) {
                    GlassyDropdown.closeAnyMenu();
                    closeTemplatesContextMenu();
                    cancelKeybindCapture(false);
                    pillPressGroup = PillGroup.PRIMARY_TAB;
                    pillPressHoverIdx = primaryIdx;
                    return true;
                }
            }
            for (int secondaryIdx = 0; secondaryIdx < secondaryTabStripRows.size(); secondaryIdx++) {
                TabStripRow tab = secondaryTabStripRows.get(secondaryIdx);
                if (scaled.comp_4798() >= tab.x && scaled.comp_4798() <= tab.x + tab.w
                        && scaled.comp_4799() >= tab.y && scaled.comp_4799() <= tab.y + tab.h) {
                    GlassyDropdown.closeAnyMenu();
                    closeTemplatesContextMenu();
                    cancelKeybindCapture(false);
                    pillPressGroup = PillGroup.SECONDARY_TAB;
                    pillPressHoverIdx = secondaryIdx;
                    return true;
                }
            }
        }

        // Canvas gestures are tried in a fixed order: label-height guide, group handle,
        // single-element handle, then marquee or element drag. Each editing gesture opens an undo
        // transaction before any value changes.
        if (!isSearchActive() && page == Page.WAYPOINTS_LABEL_STYLIST
                && scaled.method_74245() == 0) {
            WwConfig cfg = rennoTecClient.getConfig();
            if (cfg != null && cfg.defaultLabelComposition != null
                    && composerCanvasContains(scaled.comp_4798(), scaled.comp_4799())) {

                LabelComposition comp = cfg.defaultLabelComposition;
                composerComputeElementRects(cfg, comp);
                boolean shift = isShiftDown();
                String prehit = composerHitElement(scaled.comp_4798(), scaled.comp_4799(), comp);
                // The height guide is taken only when no element lies under the cursor, so
                // elements drawn over the guide win.
                if (prehit.isEmpty() && composerHitLabelHeightGuide(cfg, scaled.comp_4798(), scaled.comp_4799())) {
                    composerBeginUndoTransaction(cfg);
                    composerLabelHeightDragActive = true;
                    composerLabelHeightDragStartY = scaled.comp_4799();
                    composerLabelHeightDragStartValue = cfg.labelEyeOffset;
                    return true;
                }
                // Group handles need two or more selected elements, and single handles need
                // exactly one, so the two never compete.
                if (composerSelectionSize() >= 2
                        && composerHitGroupHandle(scaled.comp_4798(), scaled.comp_4799())) {
                    composerBeginUndoTransaction(cfg);
                    composerBeginGroupResize(cfg, comp, scaled.comp_4798(), scaled.comp_4799());
                    return true;
                }
                if (composerSelectionSize() == 1) {
                    String primary = composerSelectionPrimary();
                    Object primaryEl = composerElementForKind(comp, primary);
                    int handleIdx = composerHitSelectedHandleIndex(scaled.comp_4798(), scaled.comp_4799());
                    if (primaryEl != null && handleIdx >= 0) {
                        composerBeginUndoTransaction(cfg);
                        composerResizeActive = true;
                        composerResizeHandleIdx = handleIdx;
                        composerResizeStartScale = composerElementScale(primaryEl);
                        composerResizeStartScaleY = composerElementScaleY(primaryEl);
                        // The snapshot arrays have 4 slots, so composerKindIndex must return 0..3
                        // for the primary kind.
                        int idx = composerKindIndex(primary);
                        double centerX = composerElScreenXF[idx] + composerElScreenWF[idx] / 2.0;
                        double centerY = composerElScreenYF[idx] + composerElScreenHF[idx] / 2.0;
                        // The distance is clamped to at least 6 px, so a press near the centre
                        // does not make a tiny divisor. For example, a press 3, 4 px from the
                        // centre gives hypot 5, clamped to 6, so the out vector is (0.5, 0.667)
                        // rather than a unit vector.
                        double startR = Math.max(6.0, Math.hypot(
                                scaled.comp_4798() - centerX,
                                scaled.comp_4799() - centerY));
                        composerResizeStartDistance = startR;
                        composerResizeCenterX = centerX;
                        composerResizeCenterY = centerY;
                        composerResizeOutX = (scaled.comp_4798() - centerX) / startR;
                        composerResizeOutY = (scaled.comp_4799() - centerY) / startR;
                        composerResizeStartProj = startR;
                        composerResizeStartHalfW = composerElScreenWF[idx] * 0.5f;
                        composerResizeStartHalfH = composerElScreenHF[idx] * 0.5f;
                        // The preview scale is floored at 0.01 before dividing, so the
                        // world-centre conversion never divides by zero.
                        float previewScale = Math.max(0.01f, composerPreviewScale(cfg));
                        composerResizeStartCenterWorldX = (centerX - composerCanvasViewCenterX()) / previewScale;
                        composerResizeStartCenterWorldY = (centerY - composerCanvasViewCenterY(cfg)) / previewScale;
                        Map<String, Float> startNatY = composerNaturalYWorld(cfg, comp);
                        // All four elements are snapshotted, not only the primary one. A missing
                        // element counts as scale 1 and offset 0. World Y is natural Y (0 if
                        // absent) plus the group offset plus the element's own offset.
                        for (int i = 0; i < 4; i++) {
                            String kindK = composerKindForIndex(i);
                            Object elK = composerElementForKind(comp, kindK);
                            composerResizeStartScaleMulti[i] = elK != null ? composerElementScale(elK) : 1f;
                            composerResizeStartScaleMultiY[i] = elK != null ? composerElementScaleY(elK) : 1f;
                            composerResizeStartOffX[i] = elK != null ? composerOffsetX(elK) : 0f;
                            composerResizeStartOffY[i] = elK != null ? composerOffsetY(elK) : 0f;
                            Float natY = startNatY.get(kindK);
                            composerResizeStartWorldX[i] = comp.groupOffsetX + composerResizeStartOffX[i];
                            composerResizeStartWorldY[i] = (natY != null ? natY : 0f) + comp.groupOffsetY + composerResizeStartOffY[i];
                        }
                        return true;
                    }
                }

                String hit = composerHitElement(scaled.comp_4798(), scaled.comp_4799(), comp);
                // Shift keeps the current selection as the marquee baseline. Without shift, the
                // selection is cleared at once and flagged for setup on release.
                if (hit.isEmpty()) {
                    composerMarqueeActive = true;
                    composerMarqueeAdditive = shift;
                    composerMarqueeStartX = scaled.comp_4798();
                    composerMarqueeStartY = scaled.comp_4799();
                    composerMarqueeCurX = scaled.comp_4798();
                    composerMarqueeCurY = scaled.comp_4799();
                    composerMarqueeBaseline.clear();
                    if (shift)
                        composerMarqueeBaseline.addAll(composerSelection);
                    if (!shift && !composerSelection.isEmpty()) {
                        composerSelectClear();
                        composerSelectionNeedsInitOnRelease = true;
                    }
                    return true;
                }

                // Shift toggles the hit element. A plain press on an element that is already
                // selected keeps the multi-selection so the group can be dragged.
                boolean selectionChanged = false;
                if (shift) {
                    composerSelectToggle(hit);
                    selectionChanged = true;
                } else if (!composerSelectionContains(hit)) {
                    composerSelectSingle(hit);
                    selectionChanged = true;
                }
                // Checked after the toggle, so a shift press that deselects the element starts no
                // drag.
                if (composerSelectionContains(hit)) {
                    composerBeginUndoTransaction(cfg);
                    composerBeginGroupDrag(comp, scaled.comp_4798(), scaled.comp_4799());
                }
                if (selectionChanged)
                    composerSelectionNeedsInitOnRelease = true;
                return true;
            }
        }

        if (page == Page.TEMPLATES) {
            // A press outside the templates context menu closes it and continues, so it still
            // reaches the list below.
            if (templatesContextMenuOpen && scaled.method_74245() == 0) {
                if (handleTemplatesContextMenuClick(scaled.comp_4798(), scaled.comp_4799())) {
                    return true;
                }
                if (!isMouseOverTemplatesContextMenu(scaled.comp_4798(), scaled.comp_4799())) {
                    closeTemplatesContextMenu();
                }
            }

            // Over the list, a method_74245() == 1 press is always consumed, even on empty space
            // where no menu opens.
            if (scaled.method_74245() == 1 && isMouseOverTemplatesList(scaled.comp_4798(), scaled.comp_4799())) {
                int idx = templatesIndexAt(scaled.comp_4798(), scaled.comp_4799());
                if (idx >= 0) {
                    templatesSelectedIdx = idx;
                    method_25426();
                    openTemplatesContextMenu((int) scaled.comp_4798(), (int) scaled.comp_4799());
                }
                return true;
            }

            if (scaled.method_74245() == 0 && isMouseOverTemplatesList(scaled.comp_4798(), scaled.comp_4799())) {
                closeTemplatesContextMenu();
                int idx = templatesIndexAt(scaled.comp_4798(), scaled.comp_4799());
                if (idx >= 0) {
                    templatesSelectedIdx = idx;

                    // A double press edits the group. A single press only arms a reorder drag from
                    // this index.
                    if (doubleClick) {
                        editSelectedTemplateGroup();
                        return true;
                    }

                    templatesDragActive = true;
                    templatesDragMoved = false;
                    templatesDragStartIdx = idx;
                    templatesDragLastIdx = idx;
                    templatesDragStartY = scaled.comp_4799();
                    method_25426();
                    return true;
                }
                return true;
            }
        }

        // Presses that nothing above handled go to the default screen handling. Scrollable widgets
        // are switched off when the press is outside them.
        return runWithScrollableWidgetsDisabledIfOutside(scaled.comp_4799(), () -> super.method_25402(scaled, doubleClick));
    }

	/**
	 * Drops focus from a visible, active text field or inline slider when a click lands outside
	 * its bounds, edges included. Returns false on every path, so the click still goes on to be
	 * handled.
	 */
	private boolean composerUnfocusActiveFieldIfClickOutside(double mouseX, double mouseY) {
		class_364 focused = method_25399();
		if (!(focused instanceof class_339)) {
			return false;
		}
		class_339 w = (class_339) focused;
		if (!w.field_22764 || !w.field_22763) {
			return false;
		}
		boolean textField = w instanceof class_342;
		boolean inlineSlider = w instanceof PercentSlider
			|| w instanceof RangedFloatSlider
			|| w instanceof RangedIntSlider
			|| w instanceof GlassyRangeSlider;
		if (!textField && !inlineSlider) {
			return false;
		}
		boolean inside = mouseX >= w.method_46426() && mouseX <= w.method_46426() + w.method_25368()
			&& mouseY >= w.method_46427() && mouseY <= w.method_46427() + w.method_25364();
		if (inside) {
			return false;
		}
		w.method_25365(false);
		method_25395(null);
		return false;
	}

	/**
	 * Like the method above but for sliders only, and it also covers the default-value slider
	 * types.
	 */
	private void unfocusActiveInlineSliderIfClickOutside(double mouseX, double mouseY) {
		class_364 focused = method_25399();
		if (!(focused instanceof class_339)) {
			return;
		}
		class_339 w = (class_339) focused;
		if (!w.field_22764 || !w.field_22763) {
			return;
		}
		boolean inlineSlider = w instanceof PercentSlider
			|| w instanceof RangedFloatSlider
			|| w instanceof RangedIntSlider
			|| w instanceof DefaultPercentSlider
			|| w instanceof DefaultRangedFloatSlider
			|| w instanceof GlassyRangeSlider;
		if (!inlineSlider) {
			return;
		}
		boolean inside = mouseX >= w.method_46426() && mouseX <= w.method_46426() + w.method_25368()
			&& mouseY >= w.method_46427() && mouseY <= w.method_46427() + w.method_25364();
		if (!inside) {
			w.method_25365(false);
			method_25395(null);
		}
	}

	@Override public boolean method_25406(class_11909 click) {
		if (click == null) {
			return false;
		}
		// Mouse coordinates are converted into the screen's unscaled layout space
		class_11909 scaled = new class_11909(click.comp_4798() / screenScale, click.comp_4799() / screenScale, click.comp_4800());
		// While the embedded preset library owns the mouse, it gets every release. Its ownership
		// ends on a button 0 release whether or not it handled the event.
		if (embeddedPresetMouseActive && embeddedPresetLibrary != null) {
			boolean handled = embeddedPresetLibrary.method_25406(scaled);
			if (scaled.method_74245() == 0) {
				embeddedPresetMouseActive = false;
			}
			return handled;
		}
		// The pill target is hit-tested again at the release point, so releasing off every pill
		// opens nothing. The stored index only checks that the press was still in range.
		if (scaled.method_74245() == 0 && pillPressGroup != PillGroup.NONE) {
			PillGroup group = pillPressGroup;
			int idx = pillPressHoverIdx;
			pillPressGroup = PillGroup.NONE;
			pillPressHoverIdx = -1;

			if (group == PillGroup.SIDEBAR && idx >= 0 && idx < sidebarRows.size()) {
				int hit = sidebarIndexAt(scaled.comp_4798(), scaled.comp_4799());
				if (hit >= 0) {
					SidebarRow row = sidebarRows.get(hit);
				// The page is reopened even when it is already showing, if a search is active or
				// the stylist is being forced into the composer.
				if (isSearchActive() || sidebarOf(page) != row.page
					|| (row.page == Page.WAYPOINTS_LABEL_STYLIST && forceComposerStylist)) {
						if (row.page == Page.IMPORT) {
							importSubTab = 0;
						}
					Page target = row.page;
					// The Waypoints sidebar row has no page of its own and opens Defaults instead.
					if (target == Page.WAYPOINTS) {
						target = Page.DEFAULTS;
					} else if (target == Page.HOPLITE) {
						target = Page.HOPLITE;
					}
					clearSearchAndOpenPage(target);
				}
				}
				return true;
			}

			if (group == PillGroup.PRIMARY_TAB && idx >= 0 && idx < tabStripRows.size()) {
				int hit = tabStripIndexAt(tabStripRows, scaled.comp_4798(), scaled.comp_4799());
				if (hit >= 0) {
					TabStripRow tab = tabStripRows.get(hit);
					if (tab.target == Page.IMPORT) {
						// This is computed before importSubTab is overwritten, so switching sub
						// tabs inside Import still reopens the page.
						boolean changed = importSubTab != tab.subTab || page != Page.IMPORT || isSearchActive();
						importSubTab = tab.subTab;
						if (changed) {
							clearSearchAndOpenPage(Page.IMPORT);
						}
					} else if (isSearchActive() || page != tab.target) {
						clearSearchAndOpenPage(tab.target);
					}
				}
				return true;
			}

			if (group == PillGroup.SECONDARY_TAB && idx >= 0 && idx < secondaryTabStripRows.size()) {
				int hit = tabStripIndexAt(secondaryTabStripRows, scaled.comp_4798(), scaled.comp_4799());
				if (hit >= 0) {
					TabStripRow tab = secondaryTabStripRows.get(hit);
					if (isSearchActive() || page != tab.target) {
						clearSearchAndOpenPage(tab.target);
					}
				}
				return true;
			}

			// A pill press always consumes its release, even with a stale group or index.
			return true;
		}
		if (!isSearchActive() && page == Page.WAYPOINTS_LABEL_STYLIST && (scaled.method_74245() == 0 || scaled.method_74245() == 2)) {
			if (scaled.method_74245() == 2 && composerPanActive) {
				composerPanActive = false;
				return true;
			}
			if (scaled.method_74245() != 0) {
				return runWithScrollableWidgetsDisabledIfOutside(scaled.comp_4799(), () -> super.method_25406(scaled));
			}
			// The drag flags are read before they are cleared, so the save and undo step below
			// still sees which gesture just ended.
			boolean wasComposerDrag = composerDragActive;
			boolean wasComposerResize = composerResizeActive;
			boolean wasHeightDrag = composerLabelHeightDragActive;
			composerDragActive = false;
			composerResizeActive = false;
			composerLabelHeightDragActive = false;
			composerResizeHandleIdx = -1;
			// NaN marks an unset snap guide or lock target. Resetting everything here means the
			// next drag starts without an inherited snap lock.
			composerSnapGX = Float.NaN;
			composerSnapGY = Float.NaN;
			composerSnapLockAnchorX = 0;
			composerSnapLockAnchorY = 0;
			composerSnapLockTierX = 1;
			composerSnapLockTierY = 1;
			composerSnapLockTargetX = Float.NaN;
			composerSnapLockTargetY = Float.NaN;
			if (composerMarqueeActive) {
				composerCommitMarquee();
				composerMarqueeActive = false;
				// The screen is initialised again after the marquee selection is committed.
				method_25426();
			}
			// End layer drag
			if (composerLayerDragActive && composerLayerDragMoved) {
				WwConfig cfgLd = rennoTecClient.getConfig();
				LabelComposition compLd = cfgLd != null ? cfgLd.defaultLabelComposition : null;
				if (cfgLd != null && compLd != null) {
					composerSave(cfgLd, compLd);
				}
			}
			composerLayerDragActive = false;
			composerLayerDragKind = "";
			composerLayerDragMoved = false;
			if (wasComposerDrag || wasComposerResize || wasHeightDrag) {
				WwConfig cfg = rennoTecClient.getConfig();
				LabelComposition comp = cfg != null ? cfg.defaultLabelComposition : null;
				if (cfg != null && comp != null) {
					// The undo transaction is closed before the save, so the whole drag, resize or
					// height change forms one undo step.
					composerEndUndoTransaction(cfg);
					composerSave(cfg, comp);
				}
			}
			if (composerSelectionNeedsInitOnRelease) {
				composerSelectionNeedsInitOnRelease = false;
				method_25426();
				// This returns early, so the template and HSV resets and the default release
				// handling below are skipped on this path.
				return true;
			}
		}
		if (page == Page.TEMPLATES && scaled.method_74245() == 0) {
			templatesDragActive = false;
			templatesDragMoved = false;
		}
		if (!isSearchActive() && page == Page.WAYPOINTS_LABEL_STYLIST && scaled.method_74245() == 0) {
			stylistHsvDragSv = false;
			stylistHsvDragHue = false;
		}
		return runWithScrollableWidgetsDisabledIfOutside(scaled.comp_4799(), () -> super.method_25406(scaled));
	}

	@Override
	public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
		if (click == null) {
			return false;
		}
		class_11909 scaled = new class_11909(click.comp_4798() / screenScale, click.comp_4799() / screenScale, click.comp_4800());
		if (embeddedPresetMouseActive && embeddedPresetLibrary != null) {
			// Drag deltas are scaled by the same factor as the position.
			return embeddedPresetLibrary.method_25403(scaled, deltaX / screenScale, deltaY / screenScale);
		}
		if (scaled.method_74245() == 0 && pillPressGroup != PillGroup.NONE) {
			int hit = -1;
			if (pillPressGroup == PillGroup.SIDEBAR) {
				hit = sidebarIndexAt(scaled.comp_4798(), scaled.comp_4799());
			} else if (pillPressGroup == PillGroup.PRIMARY_TAB) {
				hit = tabStripIndexAt(tabStripRows, scaled.comp_4798(), scaled.comp_4799());
			} else if (pillPressGroup == PillGroup.SECONDARY_TAB) {
				hit = tabStripIndexAt(secondaryTabStripRows, scaled.comp_4798(), scaled.comp_4799());
			}
			// Hovering off every pill keeps the last valid index rather than clearing it.
			if (hit >= 0) {
				pillPressHoverIdx = hit;
			}
			return true;
		}
		if (page == Page.TEMPLATES && scaled.method_74245() == 0 && templatesDragActive && templatesSelectedIdx >= 0 && templatesSelectedIdx < templates.size()) {
			int idx = templatesIndexForDrag(scaled.comp_4799());
			if (idx >= 0) {
				// The pointer must move more than 6 units vertically before a press becomes a
				// reorder, so a plain click only selects.
				if (!templatesDragMoved && Math.abs(scaled.comp_4799() - templatesDragStartY) > 6.0) {
					templatesDragMoved = true;
				}
				// The template moves only when the pointer crosses into a different row.
				// Auto-scroll runs only while the row stays the same.
				if (templatesDragMoved && idx != templatesDragLastIdx) {
					moveSelectedTemplateToIndex(idx);
					templatesDragLastIdx = idx;
					return true;
				}
				maybeAutoScrollTemplatesForDrag(scaled.comp_4799());
			}
		}
		// Panning is absolute from the press point: the offset equals the start pan plus the total
		// pointer travel, not a sum of deltas.
		if (!isSearchActive() && page == Page.WAYPOINTS_LABEL_STYLIST && scaled.method_74245() == 2 && composerPanActive) {
			composerCanvasPanX = composerPanStartX + (float) (scaled.comp_4798() - composerPanStartMx);
			composerCanvasPanY = composerPanStartY + (float) (scaled.comp_4799() - composerPanStartMy);
			return true;
		}
		if (!isSearchActive() && page == Page.WAYPOINTS_LABEL_STYLIST && scaled.method_74245() == 0) {
			WwConfig cfg = rennoTecClient.getConfig();
			if (cfg != null && cfg.defaultLabelComposition != null) {
				if (composerLabelHeightDragActive) {
					composerUpdateLabelHeightDrag(cfg, scaled.comp_4799());
					return true;
				}
				if (composerMarqueeActive) {
					composerMarqueeCurX = scaled.comp_4798();
					composerMarqueeCurY = scaled.comp_4799();
					return true;
				}
				// Layer panel drag (reorder), checked before canvas resize and drag updates
				if (!composerLayerDragKind.isEmpty() && composerIsOverLayerPanel(scaled.comp_4798(), scaled.comp_4799())) {
					if (!composerLayerDragMoved && Math.abs(scaled.comp_4799() - composerLayerDragStartY) > 3.0) {
						composerLayerDragMoved = true;
						composerLayerDragActive = true;
					}
					composerLayerDragCurY = scaled.comp_4799();
					if (composerLayerDragActive) {
						int displayIdx = composerLayerIndexAt(scaled.comp_4799());
						if (displayIdx >= 0) {
							int dataIdx = composerDataIdxFromDisplay(cfg.defaultLabelComposition, displayIdx);
							// The display index is converted to a data index before the move.
							// Nothing is saved until release.
							composerMoveLayerToIndexNoSave(cfg, composerLayerDragKind, dataIdx);
						}
						return true;
					}
				}
				if (composerResizeActive) {
					composerUpdateResize(cfg, cfg.defaultLabelComposition, scaled.comp_4798(), scaled.comp_4799());
					return true;
				}
				if (composerDragActive) {
					composerUpdateDrag(cfg, cfg.defaultLabelComposition, scaled.comp_4798(), scaled.comp_4799());
					return true;
				}
			}
		}
		if (!isSearchActive() && page == Page.WAYPOINTS_LABEL_STYLIST && scaled.method_74245() == 0) {
			WwConfig cfg = rennoTecClient.getConfig();
			boolean colorEditable = cfg != null && cfg.defaultLabelComposition != null
				? composerHasPreviewColorUsers(cfg.defaultLabelComposition)
				: false;
			// If the composition no longer has preview colour users, an HSV drag in progress is
			// cancelled and the event consumed.
			if (!colorEditable && (stylistHsvDragSv || stylistHsvDragHue)) {
				stylistHsvDragSv = false;
				stylistHsvDragHue = false;
				return true;
			}
			if (stylistHsvDragSv) {
				stylistUpdateSv(scaled.comp_4798(), scaled.comp_4799());
				return true;
			}
			if (stylistHsvDragHue) {
				stylistUpdateHue(scaled.comp_4799());
				return true;
			}
		}
		return runWithScrollableWidgetsDisabledIfOutside(scaled.comp_4799(), () -> super.method_25403(scaled, deltaX / screenScale, deltaY / screenScale));
	}

	@Override
	public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		double mx = mouseX / screenScale;
		double my = mouseY / screenScale;
		// An open dropdown takes the scroll before anything else, including the embedded library.
		if (GlassyDropdown.handleGlobalScroll(mx, my, verticalAmount)) {
			return true;
		}
		if (embeddedPresetLibraryHit(mx, my)) {
			return embeddedPresetLibrary.method_25401(mx, my, horizontalAmount, verticalAmount);
		}
		if (!isSearchActive() && page == Page.WAYPOINTS_LABEL_STYLIST && isCtrlDown() && composerCanvasInnerContains(mx, my)) {
			// Each wheel notch multiplies zoom by 1.06, and a notch down divides by it. For
			// example, 1.0 becomes 1.06 after one notch up. Zoom is clamped to 0.25 through 4.0.
			float factor = (float) Math.pow(1.06, verticalAmount);
			composerCanvasZoom = class_3532.method_15363(composerCanvasZoom * factor, 0.25f, 4.0f);
			return true;
		}
		if (!isSearchActive() && page == Page.WAYPOINTS_LABEL_STYLIST && isMouseOverStylistLeftPanel(mx, my)) {
			int viewportH = stylistLeftScrollBottom - stylistLeftScrollTop;
			// If content is shorter than the viewport, maxScroll is 0 and the panel stays at the
			// top.
			int contentH = Math.max(0, stylistLeftScrollContentBottom - stylistLeftScrollTop);
			double maxScroll = Math.max(0, contentH - viewportH);
			stylistLeftScroll = class_3532.method_15350(stylistLeftScroll - verticalAmount * 12.0, 0.0, maxScroll);
			updateStylistLeftScrollPositions();
			return true;
		}
		if (!isSearchActive() && page == Page.WAYPOINTS_LABEL_STYLIST && isMouseOverComposerPropsPanel(mx, my)) {
			// The viewport height is at least 1, and each notch scrolls 14 units.
			int viewportH = Math.max(1, composerPropsScrollBottom - composerPropsScrollTop);
			int contentH = Math.max(0, composerPropsScrollContentBottom - composerPropsScrollTop);
			double maxScroll = Math.max(0, contentH - viewportH);
			composerPropsScroll = class_3532.method_15350(composerPropsScroll - verticalAmount * 14.0, 0.0, maxScroll);
			updateComposerPropsScrollPositions();
			return true;
		}
		if (!isSearchActive() && page == Page.TEMPLATES) {
			boolean overTemplatesContent = mx >= panelLeft && mx <= panelRight && my >= contentTop && my <= contentBottom;
			if (overTemplatesContent) {
				// Scrolling over the templates list closes its context menu and consumes the event
				// even when there is nothing to scroll.
				closeTemplatesContextMenu();
				if (templates.size() > templatesVisibleRows) {
					int maxRow = Math.max(0, templates.size() - templatesVisibleRows);
					// Each notch moves exactly one row whatever the wheel magnitude. With 10
					// templates and 6 visible rows, the row ranges from 0 to 4.
					templatesScrollRow = class_3532.method_15340(templatesScrollRow - (int) Math.signum(verticalAmount), 0, maxRow);
				}
				return true;
			}
		}
		if (contentMaxScroll > 0) {
			int step = 12;
			// A notch of 1.0 scrolls 12 units, and fractional amounts are rounded, clamped to 0
			// through contentMaxScroll.
			contentScroll = class_3532.method_15340(contentScroll - (int) Math.round(verticalAmount * step), 0, contentMaxScroll);
			applyContentScroll();
			return true;
		}
		return super.method_25401(mx, my, horizontalAmount, verticalAmount);
	}

	private int resultCardX() {
		return panelLeft + 8;
	}

	private int resultCardW() {
		// The width never drops below 1, even when the panel is narrower than its 16 px of insets.
		return Math.max(1, panelRight - panelLeft - 16);
	}

	@Override
	public boolean method_25404(class_11908 event) {
		// The embedded preset library sees key events first; this screen handles the event only
		// when the library returns false.
		if (showingEmbeddedPresetLibrary() && embeddedPresetLibrary != null && embeddedPresetLibrary.method_25404(event)) {
			return true;
		}
		// While a preset is being renamed, Enter or keypad Enter (GLFW 257/335) commits and Escape
		// (256) cancels. Other keys fall through.
		if (composerPresetRenameActive && event != null) {
			if (event.comp_4795() == 257 || event.comp_4795() == 335) {
				composerExitPresetRename(true);
				return true;
			}
			if (event.comp_4795() == 256) {
				composerExitPresetRename(false);
				return true;
			}
		}
		// During keybind capture every key is consumed, even one that resolves to null, so nothing
		// else reacts. Escape ends the capture with null.
		if (editingKeyMapping != null) {
			if (event != null && event.comp_4795() == 256) {
				completeKeybindCapture(null);
				return true;
			}
			class_3675.class_306 key = rennoTecClient.resolveInputKey(event);
			if (key != null) {
				completeKeybindCapture(key);
				return true;
			}
			return true;
		}
		// Escape closes the innermost open thing first: rename, then capture, then the templates
		// menu, then any dropdown, and only after that the composer handling.
		if (event != null && event.comp_4795() == 256 && templatesContextMenuOpen) {
			closeTemplatesContextMenu();
			return true;
		}
		if (event != null && event.comp_4795() == 256 && GlassyDropdown.isAnyMenuOpen()) {
			GlassyDropdown.closeAnyMenu();
			return true;
		}
		// In the stylist, Enter on a focused text box drops focus instead of passing the key on.
		if (!isSearchActive() && page == Page.WAYPOINTS_LABEL_STYLIST && event != null
				&& (event.comp_4795() == 257 || event.comp_4795() == 335)
				&& method_25399() instanceof class_342 box) {
			box.method_25365(false);
			method_25395(null);
			return true;
		}
		// Enter opens the top search result. Keypad Enter (335) is not handled here.
		if (isSearchActive() && event != null && event.comp_4795() == 257 && !cachedSearchResults.isEmpty()) {
			openSearchResult(cachedSearchResults.get(0).entry());
			return true;
		}
		// Composer shortcuts are skipped while a text box or slider has focus, so typing and arrow
		// keys still reach those widgets.
		if (!isSearchActive() && page == Page.WAYPOINTS_LABEL_STYLIST && event != null
				&& !(method_25399() instanceof class_342)
				&& !(method_25399() instanceof class_357)
				&& !(method_25399() instanceof GlassyRangeSlider)) {
			WwConfig cfg = rennoTecClient.getConfig();
			LabelComposition comp = cfg != null ? cfg.defaultLabelComposition : null;
			if (cfg != null && comp != null) {
				// Ctrl+Z undoes and Ctrl+Shift+Z redoes. The key is consumed either way, but
				// method_25426 runs only when something changed.
				if (isCtrlDown() && event.comp_4795() == 90) {
					boolean changed = isShiftDown() ? composerRedo(cfg) : composerUndo(cfg);
					if (changed) method_25426();
					return true;
				}
				if (event.comp_4795() == 256 && composerContextMenuActive()) {
					closeComposerContextMenu();
					return true;
				}
				if (event.comp_4795() == 256 && !composerSelection.isEmpty()) {
					composerSelectClear();
					method_25426();
					return true;
				}

				// The loop runs over a copy, so composerSelection can change during removal
				// without breaking the iteration.
				if ((event.comp_4795() == 261 || event.comp_4795() == 259) && !composerSelection.isEmpty()) {
					for (String k : new java.util.ArrayList<>(composerSelection)) composerRemoveElement(cfg, k);
					method_25426();
					return true;
				}
				// Tab cycles through the kinds and Shift+Tab goes backwards, wrapping at both
				// ends. With 4 kinds, going back from index 0 gives (0-1+4)%4 = 3. If nothing is
				// selected, or the primary kind is not in the list, selection starts at 0. With no
				// kinds, Tab falls through.
				if (event.comp_4795() == 258) {
					java.util.List<String> kinds = composerKinds(comp);
					if (!kinds.isEmpty()) {
						String primary = composerSelectionPrimary();
						int idx = primary.isEmpty() ? -1 : kinds.indexOf(primary);
						int dir = isShiftDown() ? -1 : 1;
						int next = idx < 0 ? 0 : ((idx + dir) + kinds.size()) % kinds.size();
						composerSelectSingle(kinds.get(next));
						method_25426();
						return true;
					}
				}
				if (isCtrlDown() && event.comp_4795() == 65) {
					java.util.List<String> kinds = composerKinds(comp);
					composerSelection.clear();
					for (String k : kinds) composerSelection.add(k);
					// The first element in insertion order becomes the primary selected kind.
					composerSelectedKind = composerSelection.isEmpty() ? "" : composerSelection.iterator().next();
					method_25426();
					return true;
				}
				// The double modulo keeps the angle in [0, 360) even when it starts negative. For
				// example, 270 becomes 0 and -30 becomes 60.
				if (!isCtrlDown() && event.comp_4795() == 82 && composerSelectionContains("shape") && comp.shape != null) {
					composerMutatePreservingCenters(cfg, comp, () ->
							comp.shape.rotationDeg = ((comp.shape.rotationDeg + 90) % 360 + 360) % 360);
					composerSave(cfg, comp);
					method_25426();
					return true;
				}

				// This must run before the arrow nudge below, which uses the same Up/Down codes.
				// Up moves a layer by -1 and Down by +1.
				if (isCtrlDown() && !composerSelection.isEmpty() && (event.comp_4795() == 265 || event.comp_4795() == 264)) {
					int dir = (event.comp_4795() == 265) ? -1 : +1;
					for (String k : new java.util.ArrayList<>(composerSelection)) composerMoveLayer(cfg, k, dir);
					method_25426();
					return true;
				}
				// [ and ] move layers the same way, without Ctrl.
				if (!composerSelection.isEmpty() && (event.comp_4795() == 91 || event.comp_4795() == 93)) {
					int dir = (event.comp_4795() == 91) ? -1 : +1;
					for (String k : new java.util.ArrayList<>(composerSelection)) composerMoveLayer(cfg, k, dir);
					method_25426();
					return true;
				}
				// Shift makes each nudge 10 units instead of 1.
				float worldStep = isShiftDown() ? 10f : 1f;
				float dx = 0, dy = 0;
				switch (event.comp_4795()) {
					case 262 -> dx = worldStep;
					case 263 -> dx = -worldStep;
					case 264 -> dy = worldStep;
					case 265 -> dy = -worldStep;
				}
				// With always-center-horizontally on, Left and Right move nothing and the key
				// falls through.
				if (cfg.labelStylistAlwaysCenterHorizontally) dx = 0f;
				if (dx != 0 || dy != 0) {
					if (!composerSelection.isEmpty()) {

						composerComputeElementRects(cfg, comp);
						// These arrays are indexed by composerKindIndex. A kind with a negative
						// index or no element keeps 0.
						float[] startX = new float[4];
						float[] startY = new float[4];
						for (String kind : composerSelection) {
							int i = composerKindIndex(kind);
							Object selected = composerElementForKind(comp, kind);
							if (i >= 0 && selected != null) {
								startX[i] = composerOffsetX(selected);
								startY[i] = composerOffsetY(selected);
							}
						}
						float[] clamped = composerClampGroupDelta(cfg, comp, startX, startY, dx, dy);
						float cdx = clamped[0], cdy = clamped[1];
						// When the clamp removes all movement, the key is consumed and nothing is
						// saved.
						if (cdx == 0f && cdy == 0f) return true;
						for (String kind : composerSelection) {
							Object selected = composerElementForKind(comp, kind);
							if (selected != null) composerSetOffsets(selected, composerOffsetX(selected) + cdx, composerOffsetY(selected) + cdy);
						}
						if (cfg.labelStylistAlwaysCenterHorizontally) {
							composerCenterElementKindsIndividuallyX(cfg, comp, composerSelection);
						}
						composerComputeElementRects(cfg, comp);
						composerSave(cfg, comp);
						return true;
					}

					// With nothing selected, the whole group moves and no clamp is applied.
					comp.groupOffsetX += dx;
					comp.groupOffsetY += dy;
					if (cfg.labelStylistAlwaysCenterHorizontally) composerCenterAllElementKindsX(cfg, comp);
					composerComputeElementRects(cfg, comp);
					composerSave(cfg, comp);
					return true;
				}
			}
		}
		return super.method_25404(event);
	}

	@Override
	public boolean method_25400(class_11905 event) {
		if (showingEmbeddedPresetLibrary() && embeddedPresetLibrary != null && embeddedPresetLibrary.method_25400(event)) {
			return true;
		}
		return super.method_25400(event);
	}

	@Override
	public boolean method_16803(class_11908 event) {
		if (editingKeyMapping != null) {
			class_3675.class_306 key = rennoTecClient.resolveInputKey(event);
			if (key != null) {
				completeKeybindCapture(key);
				return true;
			}
			return true;
		}
		return super.method_16803(event);
	}

	@Override
	public void method_25393() {
		super.method_25393();
		// On the first tick after the deadline, the deferred refresh runs exactly once and the
		// timestamp is cleared. The preview-color save is skipped on that tick.
		if (deferredRefreshAtMs > 0L && System.currentTimeMillis() >= deferredRefreshAtMs) {
			deferredRefreshAtMs = 0L;
			method_25426();
		} else if (!isSearchActive()
				&& page == Page.WAYPOINTS_LABEL_STYLIST
				&& !showingEmbeddedPresetLibrary()) {
			stylistMaybeSavePreviewColor(false);
		}
	}

	public void method_29638(List<Path> paths) {
		if (showingEmbeddedPresetLibrary() && embeddedPresetLibrary != null) {
			embeddedPresetLibrary.method_29638(paths);
		}
	}

	@Override
	public void method_25419() {
		closeScreen();
	}

	private void closeScreen() {
		resetPointerCursor();
		WwConfig cfg = rennoTecClient.getConfig();
		// Centering on close happens only when labelStylistCenterWhenDone is set. The composition
		// is saved only if centering reports a change.
		if (page == Page.WAYPOINTS_LABEL_STYLIST && !showingEmbeddedPresetLibrary()
				&& cfg != null && cfg.defaultLabelComposition != null
				&& cfg.labelStylistCenterWhenDone
				&& composerCenterCompositionBounds(cfg, cfg.defaultLabelComposition, true, true)) {
			composerSave(cfg, cfg.defaultLabelComposition);
		}
		if (detachedStylistActive()) {
			// The preview color is saved with force before the detached config is restored. After
			// that, the detached waypoint is cleared.
			stylistMaybeSavePreviewColor(true);
			restoreDetachedStylistConfig();
			detachedStylistWaypoint = null;
		}
		if (field_22787 != null) {
			field_22787.method_1507(parent);
			// With no parent screen, a cursor regrab is scheduled.
			if (parent == null) {
				rennoTecClient.scheduleWaylandCursorRegrab(field_22787);
			}
		}
	}

	private void toggleWindowedMode() {
		// The current frame is captured as the animation start before the mode flips.
		animFromLeft = frameLeft;
		animFromTop = frameTop;
		animFromRight = frameRight;
		animFromBottom = frameBottom;
		windowedMode = !windowedMode;
		modeAnimActive = true;
		method_25426();
		// The start time is taken after method_25426 returns, so the animation clock begins after
		// that call.
		modeAnimStartMs = System.currentTimeMillis();
		sidebarIndicator.reset();
		primaryTabIndicator.reset();
		secondaryTabIndicator.reset();
	}

	/**
	 * Asks for confirmation, then resets this page's settings to defaults, saves, and reopens
	 * this screen on the same page.
	 */
	private void resetCurrentPageToDefaults() {
		if (field_22787 != null) {
			String pageLabel = page != null ? page.label : "current page";
			class_410 confirm = new class_410(
					confirmed -> {
						// A fresh screen on the same page opens whether or not the reset was
						// confirmed.
						if (confirmed) {
							resetThisPage();
							rennoTecClient.saveConfig();
						}
						WwSettingsScreen next = new WwSettingsScreen(parent);
						next.page = page;
						field_22787.method_1507(next);
					},
					class_2561.method_43470("Reset " + pageLabel + " settings to default?"),
					class_2561.method_43470("This cannot be undone."));
			field_22787.method_1507(confirm);
		}
	}

	/**
	 * Locale.ROOT keeps lowercasing independent of the user's locale.
	 */
	private static String normalizedSearchQuery(String query) {
		return query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * Every run of non-letters and non-digits becomes one space, and the ends are trimmed. For
	 * example, "  Show (m)-Dist" becomes "show m dist".
	 */
	private static String normalizedSearchText(String value) {
		if (value == null) return "";
		String lower = value.toLowerCase(Locale.ROOT);
		StringBuilder sb = new StringBuilder(lower.length());
		boolean lastSpace = true;
		for (int i = 0; i < lower.length(); i++) {
			char c = lower.charAt(i);
			if (Character.isLetterOrDigit(c)) {
				sb.append(c);
				lastSpace = false;
			} else if (!lastSpace) {
				sb.append(' ');
				lastSpace = true;
			}
		}
		return sb.toString().trim();
	}

	private boolean isSearchActive() {
		return !normalizedSearchQuery(settingsSearchQuery).isEmpty();
	}

	/**
	 * Pages that share a label produce identical keys, for example WAYPOINTS and DEFAULTS, which
	 * are both "Defaults".
	 */
	private static String normalizedSettingKey(Page page, String section, String label) {
		return normalizedSearchText((page != null ? page.label : "") + " "
				+ (section != null ? section : "") + " "
				+ (label != null ? label : ""));
	}

	/**
	 * Outside filter mode every row matches. When precomputed result keys exist, only an exact key
	 * match counts. Otherwise the row is scored directly, and Integer.MIN_VALUE means no match.
	 */
	private boolean matchesSearchRow(String label, String description) {
		if (!searchFilterMode || !isSearchActive()) return true;
		if (!activeSearchResultKeys.isEmpty()) {
			return activeSearchResultKeys.contains(normalizedSettingKey(searchBuildPage, currentSectionHeader, label));
		}
		SearchEntry entry = new SearchEntry(searchBuildPage, currentSectionHeader, label, description, 0);
		String normalizedQuery = normalizedSearchText(settingsSearchQuery);
		return normalizedQuery.isEmpty()
				? true
				: searchScore(entry, normalizedQuery, normalizedQuery.split("\\s+")) > Integer.MIN_VALUE;
	}

	private int flushSearchHeaders(int y) {
		// This only updates header flags and always returns y unchanged.
		if (!searchFilterMode || searchBuildPage == null) return y;
		searchBuildPageHeaderAdded = true;
		pendingSearchSectionHeader = null;
		return y;
	}

	private String currentSearchMetaLine() {
		if (!searchFilterMode || page == null) return null;
		String pageLabel = page.label;
		String section = currentSectionHeader;
		// The section is left out when it is blank or equals the page label, ignoring case.
		if (section == null || section.isBlank() || section.equalsIgnoreCase(pageLabel)) return pageLabel;
		return pageLabel + " / " + section;
	}

	private int searchMetaLineHeight(String meta, int width) {
		if (meta == null || meta.isBlank() || field_22793 == null) return 0;
		int w = Math.max(1, width);
		int lineH = 9;
		int lineGap = 1;
		List<class_5481> metaLines = field_22793.method_1728(class_2561.method_43470(meta), w);
		int metaCount = Math.max(1, metaLines.size());
		// Each line is 9 px with a 1 px gap between lines, plus 3 px. Two lines give 2*9 + 1 + 3 =
		// 22.
		return metaCount * lineH + Math.max(0, metaCount - 1) * lineGap + 3;
	}

	private int searchTitleOffset(String meta, int width) {
		// Without a meta line the offset is 2.
		return 2 + searchMetaLineHeight(meta, width);
	}

	private int searchResultExtraGap() {
		return searchFilterMode ? 8 : 0;
	}

	private boolean matchesJumpHighlight(String label) {
		// An expiry of 0 or less disables the highlight.
		if (jumpHighlightUntilMs <= 0L || System.currentTimeMillis() > jumpHighlightUntilMs) return false;
		return page == jumpHighlightPage
				&& normalizedSettingKey(page, currentSectionHeader, label).equals(
				normalizedSettingKey(jumpHighlightPage, jumpHighlightSection, jumpHighlightLabel));
	}

	private void onSearchQueryChanged(String query) {
		String next = query != null ? query : "";
		// Only a real change resets scroll or calls method_25426.
		if (!next.equals(settingsSearchQuery)) {
			boolean wasActive = isSearchActive();
			boolean wasFocused = settingsSearchBox != null && settingsSearchBox.method_25370();
			settingsSearchQuery = next;
			boolean nowActive = isSearchActive();
			if (!wasActive && nowActive) {
				// Save the browse-mode scroll so we can restore it once search ends.
				savedContentScrollBeforeSearch = contentScroll;
				contentScroll = 0;
			} else if (wasActive && nowActive) {
				// Each keystroke produces a different filtered set; reset to top for predictability.
				contentScroll = 0;
			} else if (wasActive) {
				// Search cleared - restore whatever the user was looking at.
				contentScroll = savedContentScrollBeforeSearch;
			}
			method_25426();
			// Focus is captured before method_25426 and re-applied afterwards, with both positions
			// moved to the end of the text.
			if (wasFocused && settingsSearchBox != null) {
				settingsSearchBox.method_25365(true);
				settingsSearchBox.method_1875(settingsSearchBox.method_1882().length());
				settingsSearchBox.method_1884(settingsSearchBox.method_1881());
			}
		}
	}

	private void recordSearchEntry(String label, String description) {
		// Entries are recorded only while indexing. Rows with a blank label and a blank
		// description are skipped.
		if (!searchIndexingMode || searchIndexPage == null) return;
		String cleanLabel = label != null ? label.trim() : "";
		String cleanDescription = description != null ? description.trim() : "";
		if (cleanLabel.isEmpty() && cleanDescription.isEmpty()) return;
		SearchAction action = searchIndexPage == Page.WAYPOINTS_LABEL_STYLIST
				? SearchAction.OPEN_LABEL_STYLIST
				: SearchAction.JUMP;
		String keywords = action == SearchAction.OPEN_LABEL_STYLIST
				? "label stylist labels composer composition style appearance text icon distance shape background outline shadow scale fade height preview preset"
				: "";
		keywords = (keywords + " " + inferredSearchKeywords(searchIndexPage, searchIndexSection, cleanLabel, cleanDescription)).trim();
		// The ordinal is the current list size, so ordinals follow the order in which entries are
		// recorded.
		searchEntries.add(new SearchEntry(searchIndexPage, searchIndexSection, cleanLabel, cleanDescription,
				searchEntries.size(), action, keywords));
	}

	private void recordSyntheticSearchEntry(Page page, String section, String label, String description,
											 String keywords, SearchAction action) {
		// The page and a non-blank label are required. The description is not checked.
		if (page == null || label == null || label.isBlank()) return;
		searchEntries.add(new SearchEntry(page, section, label, description, searchEntries.size(), action, keywords));
	}

	@Environment(EnvType.CLIENT)
	private enum SearchAction {
		JUMP,
		OPEN_LABEL_STYLIST,
		OPEN_TOGGLE_SNEAK_OPTIONS,
		OPEN_IMPORT_EXPORT
	}

    /**
     * These entries stand for actions that open another screen or page, not for rows that can be
     * jumped to. Several of them share one action.
     */
    private void addSyntheticSearchEntries() {
        recordSyntheticSearchEntry(Page.WAYPOINTS_LABEL_STYLIST,
                "Waypoint Presets",
                "Open Waypoint Presets",
                "Opens preset management for label appearance presets, sharing, creating, editing, visibility, and reordering.",
                "label labels stylist composer composition global default style appearance preset editor menu text icon distance shape background outline shadow scale fade height preview color waypoint",
                SearchAction.OPEN_LABEL_STYLIST);
        recordSyntheticSearchEntry(Page.KEYBINDS,
                "Extras",
                "Toggle Sneak Options",
                "Opens advanced Toggle Sneak settings: Sneak cancel behavior, HUD indicator, and the Toggle Sneak keybind.",
                "toggle sneak options menu configure config improvements advanced keybind overrides cancel release crawling crawl indicator hotbar persistent hud",
                SearchAction.OPEN_TOGGLE_SNEAK_OPTIONS);
        recordSyntheticSearchEntry(Page.KEYBINDS,
                "Toggle Sneak Improvements",
                "Sneak Keybind Overrides",
                "Open Toggle Sneak options to make the normal Sneak key cancel Toggle Sneak when released.",
                "toggle sneak normal key shift cancel release keybind overrides tap disable",
                SearchAction.OPEN_TOGGLE_SNEAK_OPTIONS);
        recordSyntheticSearchEntry(Page.KEYBINDS,
                "Toggle Sneak Improvements",
                "Toggle Sneak Indicator",
                "Open Toggle Sneak options to control the persistent indicator above the hotbar.",
                "toggle sneak indicator hud hotbar crawl crawling always persistent enabled message",
                SearchAction.OPEN_TOGGLE_SNEAK_OPTIONS);
        recordSyntheticSearchEntry(Page.KEYBINDS,
                "Toggle Sneak Improvements",
                "Toggle Sneak Keybind",
                "Open Toggle Sneak options to rebind the key used to toggle sneak on or off.",
                "toggle sneak key keybind bind rebind controls shortcut",
                SearchAction.OPEN_TOGGLE_SNEAK_OPTIONS);
        recordSyntheticSearchEntry(Page.IMPORT,
                "Waypoints",
                "Save or Send Waypoints",
                "Open Import / Export to export waypoint data to a file or clipboard so you can back it up or send it to someone.",
                "save saved saving send share export backup copy copied clipboard file download transfer give upload waypoint waypoints data",
                SearchAction.OPEN_IMPORT_EXPORT);
        recordSyntheticSearchEntry(Page.IMPORT,
                "Waypoints",
                "Receive or Load Waypoints",
                "Open Import / Export to import waypoint data from a file, clipboard, another world, or Xaero's Minimap.",
                "receive received load loaded open import restore bring copy paste clipboard file upload transfer move migrate world xaero waypoint waypoints data",
                SearchAction.OPEN_IMPORT_EXPORT);
        recordSyntheticSearchEntry(Page.IMPORT,
                "Settings",
                "Save or Share Settings",
                "Open Import / Export to save settings, defaults, pinned icons, and Waypoint Presets to a .wsettings file.",
                "save saved saving send share export backup copy file download transfer settings defaults pinned icons presets config configuration",
                SearchAction.OPEN_IMPORT_EXPORT);
        recordSyntheticSearchEntry(Page.IMPORT,
                "Settings",
                "Load or Restore Settings",
                "Open Import / Export to load settings, defaults, pinned icons, and Waypoint Presets from a .wsettings file.",
                "load loaded receive import restore open backup file upload settings defaults pinned icons presets config configuration",
                SearchAction.OPEN_IMPORT_EXPORT);
    }

    /**
     * Matching uses substrings, so "key" also fires on "keybind" and "open" on "opens". Null parts
     * count as empty. The result may be an empty string when no rule applies.
     */
    private String inferredSearchKeywords(Page page, String section, String label, String description) {
        String text = normalizedSearchText((page != null ? page.label : "") + " " + (section != null ? section : "") + " "
                + (label != null ? label : "") + " " + (description != null ? description : ""));
        StringBuilder keywords = new StringBuilder();
        if (text.contains("import") || text.contains("load") || text.contains("open")) {
            keywords.append(" receive restore bring paste upload migrate move transfer from file clipboard ");
        }
        if (text.contains("export") || text.contains("save") || text.contains("saves")) {
            keywords.append(" send share backup copy download transfer to file clipboard ");
        }
        if (text.contains("clipboard")) {
            keywords.append(" copy paste copied send share receive ");
        }
        if (text.contains("file") || text.contains("wwaypoint") || text.contains("wsettings")) {
            keywords.append(" disk folder browse pick save open load backup restore ");
        }
        if (text.contains("preset") || text.contains("template")) {
            keywords.append(" save saved reusable library manage collection ");
        }
        if (text.contains("keybind") || text.contains("key") || text.contains("shortcut")) {
            keywords.append(" bind rebind controls hotkey button keyboard mouse ");
        }
        if (text.contains("color") || text.contains("colour")) {
            keywords.append(" hue rgb hex picker swatch tint shade ");
        }
        if (text.contains("waypoint") || text.contains("world") || text.contains("xaero")) {
            keywords.append(" point marker location coordinate coords migrate transfer share send receive ");
        }
        return keywords.toString().trim();
    }

    /**
     * Indexes every sidebar page by building its rows with indexing mode on, pointing page and the
     * index section at each page in turn. The build fills the same widget, layout and hit-target
     * lists the live screen uses, so every field changed here is restored and every one of those
     * lists cleared before returning. The caller then has to rebuild the visible page.
     */
    private List<SearchEntry> buildSettingsSearchIndexSnapshot(int startY, int btnH, int rowGap) {
        Page previousPage = page;
        boolean previousIndexingMode = searchIndexingMode;
        Page previousIndexPage = searchIndexPage;
        String previousIndexSection = searchIndexSection;
        searchIndexingMode = true;
        for (SidebarEntry entry : sidebarEntries()) {
            page = entry.page;
            searchIndexPage = entry.page;
            searchIndexSection = entry.page.label;
            currentSectionHeader = entry.page.label;
            buildPageRows(startY, btnH, rowGap);
        }
        addSyntheticSearchEntries();
        // Copy before clearing, because searchEntries is emptied on the next line and the snapshot
        // must outlive it.
        List<SearchEntry> snapshot = List.copyOf(searchEntries);
        searchEntries.clear();
        searchIndexingMode = previousIndexingMode;
        searchIndexPage = previousIndexPage;
        searchIndexSection = previousIndexSection;
        page = previousPage;
        method_37067();
        tooltips.clear();
        floatingTooltip = null;
        headers.clear();
        rowTexts.clear();
        stylistRowTexts.clear();
        fixedWidgets.clear();
        keybindButtons.clear();
        contentBaseY.clear();
        contentBaseActive.clear();
        sidebarRows.clear();
        tabStripRows.clear();
        secondaryTabStripRows.clear();
        contentCards.clear();
        searchJumpTargets.clear();
        rowActionTargets.clear();
        stylistLeftScrollWidgets.clear();
        stylistLeftScrollBaseYByWidget.clear();
        stylistLeftScrollDesiredVisible.clear();
        stylistLeftScrollDesiredActive.clear();
        return snapshot;
    }

    /**
     * Integer.MIN_VALUE means "no match" and is filtered out by the caller. Every non-blank token
     * must hit at least one field, so tokens combine as AND. Subtracting ordinal makes earlier
     * entries win ties. Example: a label that starts with the whole query (800) and whose single
     * token also starts it (260) scores 1060 before section, page, description and keyword
     * bonuses.
     */
    private int searchScore(SearchEntry entry, String normalizedQuery, String[] tokens) {
        if (entry == null) return Integer.MIN_VALUE;
        String label = normalizedSearchText(entry.label());
        String description = normalizedSearchText(entry.description());
        String section = normalizedSearchText(entry.section());
        String pageName = entry.page() != null ? normalizedSearchText(entry.page().label) : "";
        String keywords = normalizedSearchText(entry.keywords());
        String whole = (label + " " + section + " " + pageName + " " + description + " " + keywords).trim();
        if (whole.isEmpty()) return Integer.MIN_VALUE;

        // Entries that open another screen get a 140 head start, so they rank above plain jump
        // rows that match equally.
        int score = entry.action() != SearchAction.JUMP ? 140 : 0;
        if (!normalizedQuery.isEmpty()) {
            // The whole-query tiers are exclusive; only the best one applies.
            if (label.equals(normalizedQuery)) score += 1200;
            else if (label.startsWith(normalizedQuery)) score += 800;
            else if (label.contains(normalizedQuery)) score += 600;
            else if (section.equals(normalizedQuery) || pageName.equals(normalizedQuery)) score += 460;
            else if (keywords.contains(normalizedQuery)) score += 340;
            else if (whole.contains(normalizedQuery)) score += 250;
        }
        int matchedTokens = 0;
        for (String token : tokens) {
            // Splitting a query with leading whitespace yields an empty first token, so blank
            // tokens are skipped instead of failing the entry.
            if (token == null || token.isBlank()) continue;
            boolean matched = false;
            if (label.equals(token)) { score += 420; matched = true; }
            else if (label.startsWith(token)) { score += 260; matched = true; }
            else if (label.contains(token)) { score += 180; matched = true; }
            if (section.contains(token)) { score += 90; matched = true; }
            if (pageName.contains(token)) { score += 90; matched = true; }
            if (description.contains(token)) { score += 70; matched = true; }
            if (keywords.contains(token)) { score += 110; matched = true; }
            if (!matched) return Integer.MIN_VALUE;
            matchedTokens++;
        }
        // If every token was blank, nothing actually matched, and the entry is dropped.
        if (matchedTokens == 0 && !normalizedQuery.isEmpty()) return Integer.MIN_VALUE;
        return score - entry.ordinal();
    }

    /**
     * An empty query also empties the cache. Results are stored as an immutable copy.
     */
    private List<SearchResult> currentSearchResults() {
        String normalizedQuery = normalizedSearchText(settingsSearchQuery);
        if (normalizedQuery.isEmpty()) {
            cachedSearchResults = List.of();
            return cachedSearchResults;
        }
        String[] tokens = normalizedQuery.split("\\s+");
        List<SearchResult> results = new ArrayList<>();
        for (SearchEntry entry : searchEntries) {
            int score = searchScore(entry, normalizedQuery, tokens);
            if (score > Integer.MIN_VALUE) results.add(new SearchResult(entry, score));
        }
        // Highest score first. Equal scores are ordered by label ignoring case, then by ordinal,
        // so the order is stable between calls.
        results.sort(Comparator.comparingInt(SearchResult::score).reversed()
                .thenComparing(r -> r.entry().label(), String.CASE_INSENSITIVE_ORDER)
                .thenComparingInt(r -> r.entry().ordinal()));
        cachedSearchResults = List.copyOf(results);
        return cachedSearchResults;
    }

    private void openSearchResult(SearchEntry entry) {
        if (entry == null || entry.page() == null) return;
        if (entry.action() == SearchAction.OPEN_LABEL_STYLIST) {
            clearSearchAndOpenPage(Page.WAYPOINTS_LABEL_STYLIST);
            return;
        }
        if (entry.action() == SearchAction.OPEN_TOGGLE_SNEAK_OPTIONS) {
            openToggleSneakOptionsFromSearch();
            return;
        }
        if (entry.action() == SearchAction.OPEN_IMPORT_EXPORT) {
            clearSearchAndOpenPage(Page.IMPORT);
            return;
        }
        // A jump switches page, records which row to outline for 1000 ms, clears the query and
        // rebuilds at the top. Actions other than JUMP return earlier without a highlight.
        page = entry.page();
        jumpHighlightPage = entry.page();
        jumpHighlightSection = entry.section();
        jumpHighlightLabel = entry.label();
        jumpHighlightUntilMs = System.currentTimeMillis() + 1000L;
        settingsSearchQuery = "";
        contentScroll = 0;
        method_25426();
    }

    private void clearSearchState() {
        settingsSearchQuery = "";
        searchJumpTargets.clear();
        activeSearchResultKeys.clear();
        cachedSearchResults = List.of();
    }

    /**
     * The page is set to Extras before the other screen opens, so this screen shows Extras if it
     * is displayed again.
     */
    private void openToggleSneakOptionsFromSearch() {
        clearSearchState();
        contentScroll = 0;
        page = Page.HOPLITE_EXTRAS;
        if (field_22787 != null) {
            field_22787.method_1507(new ToggleSneakConfigScreen(this));
        }
    }

    /**
     * Tab strip signatures are taken before the rebuild and compared after it. The pill indicators
     * are reset only when the strip really changed, so switching within the same strip keeps their
     * position.
     */
    private void clearSearchAndOpenPage(Page targetPage) {
        if (targetPage == null) return;
        clearSearchState();
        contentScroll = 0;
        if (targetPage == Page.WAYPOINTS_LABEL_STYLIST) {
            forceComposerStylist = false;
        }
        page = targetPage;
        // Reset the tab indicators only when the rebuilt tab strips differ from the previous ones.
        String primarySig = stripSignature(tabStripRows);
        String secondarySig = stripSignature(secondaryTabStripRows);
        method_25426();
        if (!primarySig.equals(stripSignature(tabStripRows))) primaryTabIndicator.reset();
        if (!secondarySig.equals(stripSignature(secondaryTabStripRows))) secondaryTabIndicator.reset();
    }

    /**
     * Targets keep unscrolled content coordinates, so contentScroll is subtracted before the test.
     * Anything wholly outside the content area is skipped, and the edges count as hits.
     */
    private SearchJumpTarget findSearchJumpTargetAt(int mouseX, int mouseY) {
        for (SearchJumpTarget target : searchJumpTargets) {
            int yy = target.y() - contentScroll;
            if (yy + target.h() < contentTop || yy > contentBottom) continue;
            if (mouseX >= target.x() && mouseX <= target.x() + target.w()
                    && mouseY >= yy && mouseY <= yy + target.h()) {
                return target;
            }
        }
        return null;
    }

    /**
     * Matches a jump target on the current page with the same x and label whose y falls inside the
     * row box. Math.max keeps a zero-height row matchable at its own y.
     */
    private SearchJumpTarget findSearchJumpTargetForRow(RowText row) {
        if (row == null) return null;
        for (SearchJumpTarget target : searchJumpTargets) {
            if (target.page() != page) continue;
            if (target.x() != row.x) continue;
            if (!target.label().equals(row.label)) continue;
            if (target.y() < row.y) continue;
            if (target.y() > row.y + Math.max(1, row.boxHeight)) continue;
            return target;
        }
        return null;
    }

    private void renderJumpHighlight(class_332 guiGraphics) {
        // Nothing is drawn until a base X and Y of at least 0 have been set. On expiry both go
        // back to -1, so an old target is never outlined again.
        if (jumpHighlightUntilMs <= 0L || jumpHighlightBaseX < 0 || jumpHighlightBaseY < 0) return;
        long remaining = jumpHighlightUntilMs - System.currentTimeMillis();
        if (remaining <= 0L) {
            jumpHighlightUntilMs = 0L;
            jumpHighlightBaseX = -1;
            jumpHighlightBaseY = -1;
            return;
        }
        int y = jumpHighlightBaseY - contentScroll;
        if (y + jumpHighlightH < contentTop || y > contentBottom) return;
        // Outline fades out over the remaining highlight time.
        float t = class_3532.method_15363(remaining / 1000.0f, 0f, 1f);
        int alpha = class_3532.method_15340(Math.round(255 * t), 0, 255);
        int color = (alpha << 24) | 0x00FFFFFF;
        renderThickOutline(guiGraphics, jumpHighlightBaseX, y, jumpHighlightW, jumpHighlightH, color, 2);
    }

    /**
     * Skipped when the box draws its own glassy chrome. The frame is 4 px wider on each side and 2
     * px taller above and below, and it brightens while focused or while a search is active.
     */
    private void renderSearchBoxChrome(class_332 guiGraphics) {
        if (settingsSearchBox == null) return;
        if (settingsSearchBox instanceof OffsetEditBox box && box.glassyChrome) return;
        int x = settingsSearchBox.method_46426() - 4;
        int y = settingsSearchBox.method_46427() - 2;
        int w = settingsSearchBox.method_25368() + 8;
        int h = settingsSearchBox.method_25364() + 4;
        boolean active = settingsSearchBox.method_25370() || isSearchActive();
        guiGraphics.method_25294(x, y, x + w, y + h, active ? 0x70101010 : 0x58101010);
        guiGraphics.method_73198(x, y, w, h, active ? 0xFF4C9AFF : 0x30FFFFFF);
    }

    /**
     * Each call replaces the earlier deadline instead of adding a second one.
     */
    private void scheduleDeferredRefresh() {
        deferredRefreshAtMs = System.currentTimeMillis() + 140L;
    }

    /**
     * Focus is cleared first so the next key press reaches the capture instead of a widget or the
     * search box. Both the old and the new mapping buttons are relabelled, so at most one shows
     * the prompt.
     */
    private void beginKeybindCapture(class_304 mapping) {
        if (mapping == null) return;
        class_304 previous = editingKeyMapping;
        this.method_25395(null); // clear widget focus
        if (settingsSearchBox != null) settingsSearchBox.method_25365(false); // release EditBox keyboard focus
        editingKeyMapping = mapping;
        editingKeybindPage = page;
        updateKeybindButton(previous);
        updateKeybindButton(mapping);
    }

    /**
     * Pass false when the buttons are about to be rebuilt anyway.
     */
    private void cancelKeybindCapture(boolean refreshButton) {
        class_304 previous = editingKeyMapping;
        editingKeyMapping = null;
        editingKeybindPage = null;
        if (refreshButton) updateKeybindButton(previous);
    }

    /**
     * Does nothing unless a capture is in progress.
     */
    private void completeKeybindCapture(class_3675.class_306 key) {
        class_304 mapping = editingKeyMapping;
        if (mapping == null) return;
        rennoTecClient.rebindKeyMapping(mapping, key);
        cancelKeybindCapture(true);
    }

    private void updateKeybindButton(class_304 mapping) {
        if (mapping == null) return;
        GlassyButton button = keybindButtons.get(mapping);
        if (button != null) button.method_25355(keybindButtonLabel(mapping));
    }

    /**
     * Mappings are compared by identity, matching the IdentityHashMap that holds the buttons.
     */
    private class_2561 keybindButtonLabel(class_304 mapping) {
        return mapping != null && mapping == editingKeyMapping
                ? class_2561.method_43470("> Press key <")
                : rennoTecClient.getKeybindDisplayLabel(mapping);
    }

    /**
     * Only headers with a target page are clickable. The hit box is the header text width by 9 px
     * at panelLeft + 14. Only the header's top y is checked against the content area.
     */
    private Header findClickableHeaderAt(int mouseX, int mouseY) {
        for (Header header : headers) {
            if (header.targetPage == null) continue;
            int yy = header.y - contentScroll;
            if (yy < contentTop || yy > contentBottom) continue;
            int x = panelLeft + 14;
            int w = field_22793.method_1727(header.text);
            int h = 9;
            if (mouseX >= x && mouseX <= x + w && mouseY >= yy && mouseY <= yy + h) return header;
        }
        return null;
    }

    private RowActionTarget findRowActionTargetAt(int mouseX, int mouseY) {
        for (RowActionTarget target : rowActionTargets) {
            int yy = target.y() - contentScroll;
            if (yy + target.h() < contentTop || yy > contentBottom) continue;
            if (mouseX >= target.x() && mouseX <= target.x() + target.w()
                    && mouseY >= yy && mouseY <= yy + target.h()) {
                return target;
            }
        }
        return null;
    }

    private void updatePointerCursor(int mouseX, int mouseY) {
        if (field_22787 == null || field_22787.method_22683() == null) return;
        long windowHandle = field_22787.method_22683().method_4490();
        boolean useHand = findClickableHeaderAt(mouseX, mouseY) != null
                || findSearchJumpTargetAt(mouseX, mouseY) != null
                || findRowActionTargetAt(mouseX, mouseY) != null;
        if (useHand) {
            // GLFW hand cursor shape
            if (handCursorHandle == 0L) handCursorHandle = GLFW.glfwCreateStandardCursor(221188);
            if (handCursorHandle != 0L) GLFW.glfwSetCursor(windowHandle, handCursorHandle);
        } else {
            resetPointerCursor();
        }
    }

    private void resetPointerCursor() {
        if (field_22787 == null || field_22787.method_22683() == null) return;
        long windowHandle = field_22787.method_22683().method_4490();
        // The standard arrow cursor is created once and reused on later calls.
        if (arrowCursorHandle == 0L) {
            arrowCursorHandle = GLFW.glfwCreateStandardCursor(GLFW.GLFW_ARROW_CURSOR);
        }
        GLFW.glfwSetCursor(windowHandle, arrowCursorHandle);
    }

    private void buildPageContent(int startY, int btnH, int rowGap) {
        // While indexing, the page's own rows are built even if a query is active, so the index
        // records real rows and not the results page.
        if (!searchIndexingMode && isSearchActive()) {
            buildSearchResultsPage(startY, btnH, rowGap);
        } else {
            if (pageUsesCards(page)) startY += 6;
            buildPageRows(startY, btnH, rowGap);
        }
    }

    private boolean showingEmbeddedPresetLibrary() {
        return !searchIndexingMode
            && !isSearchActive()
            && !detachedStylistActive()
            && !specialStylistActive()
            && page == Page.WAYPOINTS_LABEL_STYLIST
            && !forceComposerStylist;
    }

    /**
     * This uses the same 235 ms window as the progress calculation. Unlike the progress method, it
     * also requires animations to be enabled.
     */
    private boolean stylistOpenAnimationActive() {
        return WwAnimations.enabled()
            && stylistOpenAnimStartMs > 0L
            && System.currentTimeMillis() - stylistOpenAnimStartMs < 235L;
    }

    /**
     * Ease-out cubic over 235 ms. At 117.5 ms, t = 0.5 and progress = 1 - 0.5^3 = 0.875. A start
     * time of 0 or less counts as finished.
     */
    private float stylistOpenAnimationProgress() {
        if (stylistOpenAnimStartMs <= 0L) return 1.0F;
        float t = class_3532.method_15363((System.currentTimeMillis() - stylistOpenAnimStartMs) / 235.0F, 0.0F, 1.0F);
        return 1.0F - (float)Math.pow(1.0F - t, 3.0);
    }

    /**
     * Scales about the content centre from 0.935 up to 1.0. A sine bump adds at most 0.018 at the
     * midpoint, for example progress 0.5 gives 0.935 + 0.0325 + 0.018 = 0.9855. This pushes a
     * matrix and never pops it, so the caller must pop it.
     */
    private void pushStylistOpenAnimationPose(class_332 graphics, float progress) {
        float settle = class_3532.method_15363(progress, 0.0F, 1.0F);
        float overshoot = (float)Math.sin(settle * Math.PI) * 0.018F;
        float scale = 0.935F + 0.065F * settle + overshoot;
        float cx = panelLeft + panelWidth / 2.0F;
        float cy = (contentTop + contentBottom) / 2.0F;
        graphics.method_51448().pushMatrix();
        graphics.method_51448().translate(cx, cy);
        graphics.method_51448().scale(scale, scale);
        graphics.method_51448().translate(-cx, -cy);
    }

    private void renderStylistOpenAnimationBackdrop(class_332 graphics, float progress) {
        int x0 = panelLeft;
        int y0 = contentTop;
        int x1 = panelRight;
        int y1 = contentBottom;
        int cx = (x0 + x1) / 2;
        int cy = (y0 + y1) / 2;
        // The frame finishes growing early, at progress 1/1.15 ≈ 0.87. The half-width grows from
        // 30% to 52% of the width and the half-height from 26% to 52% of the height, both clamped
        // 10 px inside the content area.
        float frameT = 1.0F - (float)Math.pow(1.0F - Math.min(1.0F, progress * 1.15F), 3.0);
        int halfW = Math.round((x1 - x0) * (0.30F + 0.22F * frameT));
        int halfH = Math.round((y1 - y0) * (0.26F + 0.26F * frameT));
        int fx0 = Math.max(x0 + 10, cx - halfW);
        int fx1 = Math.min(x1 - 10, cx + halfW);
        int fy0 = Math.max(y0 + 10, cy - halfH);
        int fy1 = Math.min(y1 - 10, cy + halfH);
        int pulse = Math.round((1.0F - progress) * 78.0F);
        // Alpha fades from 78 down to 0, but the border alpha never drops below 24, so the frame
        // stays faintly visible at the end.
        int border = (Math.max(24, pulse) << 24) | 0x4caeff;
        graphics.method_73198(fx0, fy0, Math.max(1, fx1 - fx0), Math.max(1, fy1 - fy0), border);
        // The outer halo is drawn only while pulse > 20, that is until about progress 0.74, and
        // its alpha is capped at 52.
        if (pulse > 20) {
            graphics.method_73198(fx0 - 2, fy0 - 2, Math.max(1, fx1 - fx0 + 4), Math.max(1, fy1 - fy0 + 4), (Math.min(52, pulse) << 24) | 0x4caeff);
        }
    }

    private void renderStylistOpenAnimationForeground(class_332 graphics, float progress) {
        int x0 = panelLeft;
        int y0 = contentTop;
        int x1 = panelRight;
        int y1 = contentBottom;
        // The flash fades from alpha 54 to 0 while its inset grows from 5 to 13 px.
        int flashAlpha = Math.round((1.0F - progress) * 54.0F);
        if (flashAlpha > 0) {
            int inset = Math.round(5.0F + 8.0F * progress);
            int w = Math.max(1, x1 - x0 - inset * 2);
            int h = Math.max(1, y1 - y0 - inset * 2);
            graphics.method_73198(x0 + inset, y0 + inset, w, h, (flashAlpha << 24) | 0x9dccff);
            // The inner layer shows only while the flash alpha is above 28, which is roughly the
            // first half of the animation.
            int innerAlpha = Math.max(0, flashAlpha - 28);
            if (innerAlpha > 0) {
                graphics.method_73198(x0 + inset + 4, y0 + inset + 4, Math.max(1, w - 8), Math.max(1, h - 8), (innerAlpha << 24) | 0x4caeff);
            }
        }
    }

    private boolean embeddedPresetLibraryHit(double x, double y) {
        if (!showingEmbeddedPresetLibrary() || embeddedPresetLibrary == null) return false;
        // With a modal open, the hit area widens to the whole frame, so clicks outside the panel
        // still reach the modal.
        if (embeddedPresetLibrary.hasOpenModal()) {
            return x >= frameLeft && x <= frameRight && y >= frameTop && y <= frameBottom;
        }
        return x >= panelLeft && x <= panelRight && y >= contentTop && y <= contentBottom;
    }

    private void buildEmbeddedPresetLibraryPage(int startY, int btnH, int rowGap) {
        int x = panelLeft + 8;
        int y = startY;
        // Minimum size is 320 × 260 even if the panel is smaller. A new library replaces the
        // previous one on every build.
        int w = Math.max(320, panelWidth - 16);
        int h = Math.max(260, contentBottom - y);
        embeddedPresetLibrary = new PresetLibraryScreen(this, true);
        embeddedPresetLibrary.initEmbedded(x, y, w, h, frameLeft, frameTop, Math.max(1, frameRight - frameLeft), Math.max(1, frameBottom - frameTop));
    }

    private void buildPageRows(int startY, int btnH, int rowGap) {
        currentSectionHeader = page != null ? page.label : null;
        switch (this.page) {
            case GENERAL -> {
                int y = addHeader(startY, "General");

                WwConfig cfg = rennoTecClient.getConfig();
                y += 6;

                String zoomLabel = class_2561.method_43471("rennotec.setting.zoom_with_fov").getString();
                String zoomDesc = class_2561.method_43471("rennotec.setting.zoom_with_fov.tip").getString();
                y = addToggleRow(y, btnH, rowGap, zoomLabel, zoomDesc, () -> cfg.ignoreFov, v -> {
                    cfg.ignoreFov = v;
                    // The baseline is recorded only when the toggle is switched on. Switching it
                    // off keeps the last baseline.
                    if (cfg.ignoreFov) {
                        class_310 mc = class_310.method_1551();
                        if (mc != null && mc.field_1690 != null) {
                            cfg.ignoreFovBaselineDeg = mc.field_1690.method_41808().method_41753();
                        }
                    }
                    rennoTecClient.saveConfig();
                }, true);

                y = addToggleRowWithButton(
                    y, btnH, rowGap,
                    "Death waypoints",
                    "Create a temporary waypoint at your death location.",
                    () -> cfg.deathWaypoints,
                    v -> {
                        boolean prev = cfg.deathWaypoints;
                        cfg.deathWaypoints = v;
                        rennoTecClient.saveConfig();
                        // Save first, then sync hidden state only on a real change, so re-applying
                        // the same value does nothing.
                        if (prev != v) rennoTecClient.syncDeathWaypointsHiddenStateAfterToggle(v);
                    },
                    true,
                    "Configure",
                    () -> {
                        if (field_22787 != null) field_22787.method_1507(specialLabelStylist(WwSettingsScreen.this, HopliteAppearanceScreen.Kind.DEATH));
                    }
                );

                y += 6;

                var sortOrder = new GlassyDropdown<WwConfig.WaypointMenuSortOrder>(
                    0,
                    0,
                    10,
                    btnH,
                    List.of(
                        WwConfig.WaypointMenuSortOrder.PROXIMITY,
                        WwConfig.WaypointMenuSortOrder.ALPHABETICAL,
                        WwConfig.WaypointMenuSortOrder.CUSTOM
                    ),
                    cfg.waypointMenuSortOrder != null ? cfg.waypointMenuSortOrder : WwConfig.WaypointMenuSortOrder.PROXIMITY,
                    o -> switch (o) {
                        case PROXIMITY -> "Proximity";
                        case ALPHABETICAL -> "Alphabetical";
                        case CUSTOM -> "Custom";
                    },
                    o -> {
                        cfg.waypointMenuSortOrder = o;
                        rennoTecClient.saveConfig();
                    }
                );
                y = addSettingRow(y, btnH, rowGap, "Sort order", "Applies on new waypoints and when opening the Waypoints menu.", sortOrder);

                y += 10;
                y = addHeader(y, "UI");
                y = addToggleRow(y, btnH, rowGap, "Ignore Minecraft GUI scale", "When ON, waypoint-related menus use the configured UI scale instead.", () -> cfg.ignoreMinecraftGuiScale, v -> {
                    cfg.ignoreMinecraftGuiScale = v;
                    rennoTecClient.saveConfig();
                    // The Scale slider's enabled state and description are fixed when the row is
                    // built, so the page must be rebuilt after this toggle.
                    scheduleDeferredRefresh();
                }, true);

                class_357 menuScale = new RangedFloatSlider(
                        0, 0, 10, btnH,
                    () -> cfg.waypointMenuGuiScale,
                    v -> {
                        cfg.waypointMenuGuiScale = v;
                        rennoTecClient.saveConfig();
                    },
                        1.0f,
                        5.0f,
                        1.0f,
                        value -> class_2561.method_43470(String.format(java.util.Locale.ROOT, "%d", Math.round(value))),
                        2.0f
                );
                    menuScale.field_22763 = cfg.ignoreMinecraftGuiScale;
                y = addSettingRow(y, btnH, rowGap, "Scale", cfg.ignoreMinecraftGuiScale ? "Only used when Ignore Minecraft GUI scale is ON." : "Disabled: enable Ignore Minecraft GUI scale.", menuScale);
                y += 6;

                class_357 bgShade = new PercentSlider(
                        0, 0, 10, btnH,
                        () -> cfg.menuBackgroundDarknessPercent,
                    value -> {
                        // Stored values are clamped to 0–100.
                        cfg.menuBackgroundDarknessPercent = Math.max(0, Math.min(100, value));
                        rennoTecClient.saveConfig();
                    },
                    value -> class_2561.method_43470(value + "%"),
                    50
                );
                y = addSettingRow(y, btnH, rowGap, "Menu background darkness", "How dark the backdrop around menus is.", bgShade);

                var animations = new GlassyDropdown<>(
                    0,
                    0,
                    10,
                    btnH,
                    List.of(WwConfig.UiAnimationMode.ALL, WwConfig.UiAnimationMode.REDUCED, WwConfig.UiAnimationMode.NONE),
                    cfg.uiAnimationMode != null ? cfg.uiAnimationMode : WwConfig.UiAnimationMode.ALL,
                    mode -> switch (mode) {
                        case ALL -> "All";
                        case REDUCED -> "Reduced";
                        case NONE -> "None";
                    },
                    mode -> {
                        // A null mode falls back to ALL. The indicators are reset so they do not
                        // keep animating under the old mode.
                        cfg.uiAnimationMode = mode != null ? mode : WwConfig.UiAnimationMode.ALL;
                        rennoTecClient.saveConfig();
                        sidebarIndicator.reset();
                        primaryTabIndicator.reset();
                        secondaryTabIndicator.reset();
                    }
                );
                y = addSettingRow(
                    y, btnH, rowGap,
                    "Animations",
                    "All enables full UI motion. Reduced stays non-disruptive and avoids motion that slows you down. None snaps UI changes.",
                    animations
                );

                y += 10;

                // Building this page forces UNIFIED mode and copies the single-waypoint defaults
                // over the clump and group defaults. This also runs while search rebuilds this
                // page. After the first save the check fails, so the copy does not repeat.
                if (cfg.defaultsMode != WwConfig.DefaultsMode.UNIFIED) {
                    cfg.defaultsMode = WwConfig.DefaultsMode.UNIFIED;
                    copyDefaultsInto(cfg.singleWaypointDefaults, cfg.clumpDefaults);
                    copyDefaultsInto(cfg.singleWaypointDefaults, cfg.groupDefaults);
                    rennoTecClient.saveConfig();
                }
                y = buildDefaultsCompactSection(y, btnH, rowGap, "Defaults", cfg.singleWaypointDefaults, false);

                y += 10;
                y = addHeader(y, "Advanced");
                // A null value is treated as ON.
                y = addToggleRow(y, btnH, rowGap, "Target ignores foliage", "When ON, sneak targeting ignores short/tall grass, flowers, etc.", () -> (cfg.targetIgnoresFoliage == null || cfg.targetIgnoresFoliage), v -> {
                    cfg.targetIgnoresFoliage = v;
                    rennoTecClient.saveConfig();
                }, true);
            }

            case KEYBINDS -> buildKeybindsPage(startY, btnH, rowGap);
            case WAYPOINTS_LABEL_STYLIST -> {
                if (showingEmbeddedPresetLibrary()) {
                    buildEmbeddedPresetLibraryPage(startY, btnH, rowGap);
                } else {
                    buildWaypointLabelStylistPage(startY, btnH, rowGap);
                }
            }
            // All defaults-related pages share one unified page.
            case WAYPOINTS, DEFAULTS, DEFAULTS_SINGLE, DEFAULTS_CLUMP, DEFAULTS_GROUP -> buildDefaultsUnifiedPage(startY, btnH, rowGap);
            case QUICK_SETTINGS -> buildQuickControlsPage(startY, btnH, rowGap);
            case TEMPLATES -> buildTemplatesEmbeddedPage(startY, btnH, rowGap);
            case HOPLITE -> buildHoplitePage(startY, btnH, rowGap);
            case HOPLITE_EXTRAS -> buildHopliteExtrasPage(startY, btnH, rowGap);
            case IMPORT -> buildImportPage(startY, btnH, rowGap);
            case WORLD_MAP -> buildWorldMapExtensionPage(startY, btnH, rowGap);
        }
    }

    private void buildWorldMapExtensionPage(int startY, int btnH, int rowGap) {
        List<WwSettingsPage> pages = WwSettingsPageRegistry.pages();
        // With no registered pages, a single placeholder row is shown. The row-text flag is raised
        // only around this call.
        if (pages.isEmpty()) {
            int y = addHeader(startY, "World Map");
            searchRowTextAllowed = true;
            addRowText(y, "No world map settings", "Install a compatible world map mod to populate this shared settings page.", panelLeft + 14, Math.max(1, panelWidth - 28), btnH);
            searchRowTextAllowed = false;
            return;
        }
        // One context is shared by all registered pages, so each page continues below the previous
        // one in registry order.
        ExtensionSettingsContext context = new ExtensionSettingsContext(startY, btnH, rowGap);
        for (WwSettingsPage settingsPage : pages) {
            settingsPage.build(context);
        }
    }

    @Environment(EnvType.CLIENT)
    private final class ExtensionSettingsContext implements WwSettingsPageContext {
        private int y;
        private final int rowH;
        private final int rowGap;

        private ExtensionSettingsContext(int startY, int rowH, int rowGap) {
            this.y = startY;
            this.rowH = rowH;
            this.rowGap = rowGap;
        }

        @Override
        public void header(String title) {
            y = addHeader(y, title);
        }

        @Override
        public void text(String label, String description) {
            // A text row is a setting row with no widget.
            y = addSettingRow(y, rowH, rowGap, label, description, null);
        }

        @Override
        public void toggle(String label, String tooltip, BooleanSupplier getter, Consumer<Boolean> setter, boolean enabled) {
            y = addToggleRow(y, rowH, rowGap, label, tooltip, getter, setter, enabled);
        }

        @Override
        public void intSlider(String label, String tooltip, IntSupplier getter, IntConsumer setter, int min, int max, int step, IntFunction<class_2561> format, int defaultValue) {
            y = addSettingRow(y, rowH, rowGap, label, tooltip, new RangedIntSlider(0, 0, 10, rowH, getter, setter, min, max, step, format, defaultValue));
        }

        @Override
        public void button(String label, String tooltip, class_2561 text, Runnable action, boolean enabled) {
            GlassyButton button = new GlassyButton(0, 0, 10, rowH, text, action);
            button.field_22763 = enabled;
            y = addSettingRow(y, rowH, rowGap, label, tooltip, button);
        }
    }

    // Builds the matched rows of each result page in filter mode, then restores the saved page and search state.
    private void buildSearchResultsPage(int startY, int btnH, int rowGap) {
        // Results are kept in score order. Entries past the per-kind limits are dropped.
        List<SearchResult> results = currentSearchResults();
        int y = startY + 2;
        searchJumpTargets.clear();
        activeSearchResultKeys.clear();
        // addSearchSummary overwrites page and currentSectionHeader, so all state that
        // buildPageRows depends on is saved first and restored after the loop.
        Page previousPage = this.page;
        boolean previousSearchFilterMode = this.searchFilterMode;
        Page previousSearchBuildPage = this.searchBuildPage;
        boolean previousSearchBuildPageHeaderAdded = this.searchBuildPageHeaderAdded;
        String previousPendingSearchSectionHeader = this.pendingSearchSectionHeader;
        String previousCurrentSectionHeader = this.currentSectionHeader;
        LinkedHashSet<Page> searchPages = new LinkedHashSet<>();
        String normalizedQuery = normalizedSearchText(settingsSearchQuery);
        // A one-character query shows fewer results: 5 direct and 2 menu results, instead of 8 and
        // 4.
        int directLimit = normalizedQuery.length() <= 1 ? 5 : 8;
        int actionLimit = normalizedQuery.length() <= 1 ? 2 : 4;
        int actionCount = 0;
        int directCount = 0;
        this.searchFilterMode = true;
        y = addSearchSummary(y, results.size(), normalizedQuery, btnH, rowGap);
        for (SearchResult result : results) {
            SearchEntry entry = result.entry();
            if (entry.action() != SearchAction.JUMP) {
                if (actionCount < actionLimit) {
                    y = addSearchActionResult(y, result, btnH, rowGap);
                    actionCount++;
                }
                continue;
            }
            if (directCount < directLimit) {
                // These keys select which rows buildPageRows keeps while in filter mode. Menu
                // results never add keys.
                activeSearchResultKeys.add(normalizedSettingKey(entry.page(), entry.section(), entry.label()));
                // The LinkedHashSet builds each page once, in the order its first result appeared.
                if (entry.page() != null) searchPages.add(entry.page());
                directCount++;
            }
        }
        for (Page searchPage : searchPages) {
            this.page = searchPage;
            this.searchBuildPage = searchPage;
            this.searchBuildPageHeaderAdded = false;
            this.pendingSearchSectionHeader = searchPage.label;
            this.currentSectionHeader = searchPage.label;
            int before = currentBuiltContentBottom(startY);
            buildPageRows(y, btnH, rowGap);
            y = currentBuiltContentBottom(startY);
            // A gap is added only when the page actually contributed rows.
            if (y > before) y += 4;
        }
        this.searchFilterMode = previousSearchFilterMode;
        this.searchBuildPage = previousSearchBuildPage;
        this.searchBuildPageHeaderAdded = previousSearchBuildPageHeaderAdded;
        this.pendingSearchSectionHeader = previousPendingSearchSectionHeader;
        this.currentSectionHeader = previousCurrentSectionHeader;
        this.page = previousPage;
        // The keys are cleared so a later normal build is not filtered.
        activeSearchResultKeys.clear();

        // "No matches" appears only when there are no results at all. It does not appear when
        // results exist but none of them built a row.
        if (results.isEmpty()) {
            searchRowTextAllowed = true;
            addRowText(y, "No matches", "Try a narrower or different query.", panelLeft + 20, panelWidth - 40, btnH);
            searchRowTextAllowed = false;
        }
    }

    /**
     * Side effect: this sets page to GENERAL and the section header to "Search", and the caller
     * must restore both. The returned y covers the row, any extra text height, the row gap and the
     * extra search gap.
     */
    private int addSearchSummary(int y, int resultCount, String normalizedQuery, int rowH, int rowGap) {
        String label = resultCount == 1 ? "1 search result" : resultCount + " search results";
        String description = normalizedQuery == null || normalizedQuery.isBlank()
            ? "Type to search settings, nested menus, and Waypoint Preset options."
            : "Best matches for \"" + normalizedQuery + "\". Menu results open the right settings screen; direct results can be edited here.";
        page = Page.GENERAL;
        currentSectionHeader = "Search";
        searchRowTextAllowed = true;
        int extra = addRowText(y, label, description, panelLeft + 20, Math.max(1, panelWidth - 40), rowH);
        searchRowTextAllowed = false;
        return y + rowH + extra + rowGap + searchResultExtraGap();
    }

    private int addSearchActionResult(int y, SearchResult result, int rowH, int rowGap) {
        // A null result or entry adds nothing and leaves y unchanged.
        SearchEntry entry = result != null ? result.entry() : null;
        if (entry == null) {
            return y;
        }

        int pad = 20;
        int innerX = panelLeft + pad;
        int innerW = Math.max(1, panelWidth - pad * 2);
        String buttonText = searchActionButtonLabel(entry.action());
        // Button width is the text width plus 34 pixels of padding, held to 96–150. Without a
        // font, 60 is assumed, which gives 96. A text 70 wide gives 104.
        int buttonW = Math.max(96, Math.min(150, (field_22793 != null ? field_22793.method_1727(buttonText) : 60) + 34));
        int gap = 18;
        // The label keeps at least 120 pixels. Example: panelWidth 400 gives innerW 360. With a
        // 104-pixel button, labelW is 238 and the button starts 256 pixels right of innerX.
        int labelW = Math.max(120, innerW - buttonW - gap);
        int buttonX = innerX + labelW + gap;

        // The screen's page and section are switched to the entry's values and left that way. The
        // search-row flag is raised only around this one addRowText call.
        page = entry.page();
        currentSectionHeader = entry.section();
        searchRowTextAllowed = true;
        String description = entry.description();
        int extra = addRowText(y, entry.label(), description, innerX, labelW, rowH, () -> openSearchResult(entry));
        searchRowTextAllowed = false;

        int rowHeight = rowH + extra;
        // The button is centered on a grown row: rowH 20 with 12 extra pixels gives rowHeight 32
        // and a 6-pixel offset.
        GlassyButton open = new GlassyButton(buttonX, y + Math.max(0, (rowHeight - rowH) / 2), buttonW, rowH, class_2561.method_43470(buttonText), () -> openSearchResult(entry));
        method_37063(open);
        // The click area covers the whole card, reaching 6 pixels above the row and 4 below it.
        rowActionTargets.add(new RowActionTarget(resultCardX(), y - 6, resultCardW(), rowHeight + 10, () -> openSearchResult(entry)));
        return y + rowHeight + rowGap + searchResultExtraGap();
    }

    private String searchActionButtonLabel(SearchAction action) {
        return action == SearchAction.OPEN_TOGGLE_SNEAK_OPTIONS ? "Open Options" : "Open Menu";
    }

    /**
     * Returns the lowest bottom edge of the built content, never above floorY. Widgets in
     * fixedWidgets are skipped, so only page content counts.
     */
    private int currentBuiltContentBottom(int floorY) {
        int maxY = floorY;
        for (RowText row : rowTexts) {
            maxY = Math.max(maxY, row.y + rowTextRenderHeight(row));
        }
        for (Header header : headers) {
            // font line height plus a small margin
            maxY = Math.max(maxY, header.y + 9 + 2);
        }
        for (class_364 child : method_25396()) {
            if (child instanceof class_339 widget && !fixedWidgets.contains(widget)) {
                maxY = Math.max(maxY, widget.method_46427() + widget.method_25364());
            }
        }
        return maxY;
    }

    /**
     * Null and the listed pages offer no reset; every other page allows it.
     */
    private static boolean canResetPage(Page page) {
        if (page == null) {
            return false;
        }
        return switch (page) {
            case KEYBINDS, WAYPOINTS, DEFAULTS, TEMPLATES, IMPORT -> false;
            default -> true;
        };
    }

    private void resetThisPage() {
        WwConfig cfg = rennoTecClient.getConfig();
        if (cfg == null) {
            return;
        }
        WwConfig defaults = WwConfigStorage.createDefaultConfig();
        // Captured before the reset so a change can be detected after sanitize.
        boolean prevDeathWaypoints = cfg.deathWaypoints;
        switch (page) {
            case GENERAL:
                cfg.deathWaypoints = defaults.deathWaypoints;
                cfg.deathWaypointAppearance = defaults.deathWaypointAppearance;
                cfg.deathWaypointDeleteOnArrivalDefault = defaults.deathWaypointDeleteOnArrivalDefault;
                cfg.targetIgnoresFoliage = defaults.targetIgnoresFoliage;
                cfg.waypointRenderMode = defaults.waypointRenderMode;
                cfg.ignoreFov = defaults.ignoreFov;
                cfg.ignoreFovBaselineDeg = defaults.ignoreFovBaselineDeg;
                cfg.ignoreMinecraftGuiScale = defaults.ignoreMinecraftGuiScale;
                cfg.waypointMenuGuiScale = defaults.waypointMenuGuiScale;
                cfg.menuBackgroundDarknessPercent = defaults.menuBackgroundDarknessPercent;
                cfg.hideWaypointsDistanceThreshold = defaults.hideWaypointsDistanceThreshold;
                cfg.waypointMenuSortOrder = defaults.waypointMenuSortOrder;
                break;
            case KEYBINDS:
                cfg.hideWaypointsDistanceThreshold = defaults.hideWaypointsDistanceThreshold;
                break;
            case WAYPOINTS_LABEL_STYLIST:
                resetStylistDefaults(cfg, defaults);
                break;
            case DEFAULTS_SINGLE:
                cfg.singleWaypointDefaults = defaults.singleWaypointDefaults;
                cfg.labelEyeOffset = defaults.labelEyeOffset;
                cfg.labelFadeOutRange = defaults.labelFadeOutRange;
                cfg.labelFadeStartBlocks = defaults.labelFadeStartBlocks;
                cfg.labelFadeEndBlocks = defaults.labelFadeEndBlocks;
                break;
            case DEFAULTS_CLUMP:
                cfg.clumpDefaults = defaults.clumpDefaults;
                cfg.clumpEditDefault = defaults.clumpEditDefault;
                // The label eye offset and fade fields are shared, so resetting either Single or
                // Clumps restores them.
                cfg.labelEyeOffset = defaults.labelEyeOffset;
                cfg.labelFadeOutRange = defaults.labelFadeOutRange;
                cfg.labelFadeStartBlocks = defaults.labelFadeStartBlocks;
                cfg.labelFadeEndBlocks = defaults.labelFadeEndBlocks;
                break;
            case DEFAULTS_GROUP:
                cfg.groupDefaults = defaults.groupDefaults;
                cfg.groupCollapseDistance = defaults.groupCollapseDistance;
                break;
            case QUICK_SETTINGS:
                cfg.perWaypointEditor = defaults.perWaypointEditor;
                break;
            case HOPLITE:
                cfg.hopliteEnabled = defaults.hopliteEnabled;
                cfg.hopliteAutoSupplyDropWaypoints = defaults.hopliteAutoSupplyDropWaypoints;
                cfg.hopliteAutoPickCreatesWaypoint = defaults.hopliteAutoPickCreatesWaypoint;
                cfg.hopliteSupplyDropAppearance = defaults.hopliteSupplyDropAppearance;
                cfg.hopliteAutoPickAppearance = defaults.hopliteAutoPickAppearance;
                break;
            case HOPLITE_EXTRAS:
                cfg.toggleSneakImprovements = defaults.toggleSneakImprovements;
                cfg.sneakKeybindOverrides = defaults.sneakKeybindOverrides;
                cfg.crawlToggleSneakIndicator = defaults.crawlToggleSneakIndicator;
                cfg.toggleSneakIndicatorMode = defaults.toggleSneakIndicatorMode;
                cfg.signGuiPopup = defaults.signGuiPopup;
                cfg.showHiddenPotionEffectsOnHud = defaults.showHiddenPotionEffectsOnHud;
                break;
            default:
                break;
        }
        // Sanitize runs on every page after the defaults are copied, even when the switch reset
        // nothing.
        WwConfigStorage.sanitize(cfg);
        // The hidden-state sync runs only when a General reset actually flipped death waypoints.
        if (page == Page.GENERAL && prevDeathWaypoints != cfg.deathWaypoints) {
            rennoTecClient.syncDeathWaypointsHiddenStateAfterToggle(cfg.deathWaypoints);
        }
    }

    private void buildKeybindsPage(int startY, int btnH, int rowGap) {
        WwConfig cfg = rennoTecClient.getConfig();
        if (cfg == null) {
            return;
        }
        int y = addHeader(startY, "rennoTec");
        y = addKeybindRow(y, btnH, rowGap, "Create waypoint",
                "Creates a waypoint at your target or current position.", rennoTecClient.getCreateWaypointKey());
        y = addKeybindRow(y, btnH, rowGap, "Open waypoint menu", "Opens the waypoint list/menu.",
                rennoTecClient.getOpenWaypointMenuKey());
        y = addKeybindRow(y, btnH, rowGap, "Open settings", "Opens rennoTec settings.",
                rennoTecClient.getOpenWaypointSettingsKey());
        y = addKeybindRow(y, btnH, rowGap, "Clear unlocked", "Prompts to clear unlocked waypoints.",
                rennoTecClient.getClearUnlockedKey());
        y += 10;
        y = addHeader(y, "Hide Waypoints");
        y = addKeybindRow(y, btnH, rowGap, "Keybind", "Toggles the hide-threshold filter for waypoints.",
                rennoTecClient.getHideWaypointsKey());
        // The slider runs 0–1000 in steps of 1. The setter clamps to 0–100000, and the getter and
        // label never go below 0.
        class_357 hideThreshold = new RangedIntSlider(0, 0, 10, btnH,
                () -> Math.max(0, cfg.hideWaypointsDistanceThreshold), v -> {
            cfg.hideWaypointsDistanceThreshold = Math.max(0, Math.min(100000, v));
            rennoTecClient.saveConfig();
        }, 0, 1000, 1, v -> class_2561.method_43470(Integer.toString(Math.max(0, v))), 0);
        y = addSettingRow(y, btnH, rowGap, "Threshold",
                "Used by the Hide Waypoints keybind: while active, hide items farther than this (0 = hide all).",
                hideThreshold);
        y += 10;
        y = addHeaderLink(y, "Extras", Page.HOPLITE_EXTRAS);
        y = addKeybindRow(y, btnH, rowGap, "Toggle Sneak", "Toggles sneak on or off.",
                rennoTecClient.getToggleSneakKey(), () -> {
            if (field_22787 != null) {
                field_22787.method_1507(new ToggleSneakConfigScreen(this));
            }
        });
        y = addKeybindRow(y, btnH, rowGap, "Sign GUI popup", "Toggles the Sign GUI popup feature on or off.",
                rennoTecClient.getSignGuiPopupToggleKey());
    }

    private void buildDefaultsLandingPage(int startY, int btnH, int rowGap) {
        int y = addHeader(startY, "Defaults");
        // The landing page shows only a hint row.
        addRowText(y, "Select a Defaults page in the sidebar", "Defaults affect newly created items.", panelLeft + 14,
                panelWidth - 28, btnH);
    }

    private void buildDefaultsUnifiedPage(int startY, int btnH, int rowGap) {
        WwConfig cfg = rennoTecClient.getConfig();
        if (cfg == null) {
            return;
        }
        // Switching to unified mode copies the single-waypoint defaults to clumps and groups
        if (cfg.defaultsMode != WwConfig.DefaultsMode.UNIFIED) {
            // Runs only on the switch into unified mode; after that the mode check skips the copy.
            cfg.defaultsMode = WwConfig.DefaultsMode.UNIFIED;
            copyDefaultsInto(cfg.singleWaypointDefaults, cfg.clumpDefaults);
            copyDefaultsInto(cfg.singleWaypointDefaults, cfg.groupDefaults);
            rennoTecClient.saveConfig();
        }
        // Unified mode edits only the single-waypoint defaults; every edit goes through
        // saveDefaultsAndMirrorIfUnified.
        buildDefaultsCompactSection(startY, btnH, rowGap, "Defaults", cfg.singleWaypointDefaults, true);
    }

    private int buildDefaultsCompactSection(int y, int btnH, int rowGap, String title, WwConfig.TypeDefaults d,
            boolean showClumpEdit) {
        WwConfig cfg = rennoTecClient.getConfig();
        if (cfg == null || d == null) {
            return y;
        }
        y = addHeader(y, title);
        y = addSettingRow(y, btnH, rowGap, "Default Label Preset", "Preset applied to newly created items.",
                defaultLabelPresetDropdown(d, btnH));
        // Null and INHERIT are shown as Random, since the dropdown only offers Fixed and Random.
        WwConfig.DefaultColorRule crValue = d.colorRule != null && d.colorRule != WwConfig.DefaultColorRule.INHERIT
                ? d.colorRule : WwConfig.DefaultColorRule.RANDOM;
        GlassyDropdown<WwConfig.DefaultColorRule> colorRule = new GlassyDropdown<>(0, 0, 10, btnH,
                List.of(WwConfig.DefaultColorRule.FIXED, WwConfig.DefaultColorRule.RANDOM), crValue,
                v -> v == WwConfig.DefaultColorRule.FIXED ? "Fixed" : "Random", v -> {
            // Anything other than Fixed is stored as Random.
            d.colorRule = v == WwConfig.DefaultColorRule.FIXED ? WwConfig.DefaultColorRule.FIXED
                    : WwConfig.DefaultColorRule.RANDOM;
            saveDefaultsAndMirrorIfUnified(d);
            // Rebuild so the fixed color row appears or disappears
            field_22787.method_1507(reopenCurrentPage());
        });
        y = addSettingRow(y, btnH, rowGap, "Color rule", "How colors are chosen for new items.", colorRule);
        // This uses the rule captured when the page was built, not the live value, so the fixed
        // color row only follows a change after the page is rebuilt.
        if (crValue == WwConfig.DefaultColorRule.FIXED) {
            Runnable openPicker = () -> {
                if (field_22787 != null) {
                    field_22787.method_1507(new HsvColorPickerScreen(this,
                            class_2561.method_43470("Pick Fixed Color"), d.fixedColorRgb, rgb -> {
                        d.fixedColorRgb = rgb;
                        saveDefaultsAndMirrorIfUnified(d);
                    }));
                }
            };
            int rowPad = 14;
            int innerX = panelLeft + rowPad;
            int innerW = Math.max(1, panelWidth - rowPad * 2);
            int controlW = Math.min(controlWidthForRows(), innerW);
            int gap = 12;
            // Narrow panels put the control below the label instead of beside it
            boolean stackControl = innerW < controlW + gap + 160;
            // Label width is held to 200–380. Example: innerW 500 and controlW 150 give labelW 338
            // and controlX at innerX + 350. With innerW 300 the 322-pixel minimum is not met, so
            // the control stacks.
            int labelW = Math.min(380, Math.max(200, innerW - controlW - gap));
            int controlX = innerX + labelW + gap;
            // If the label minimum pushes the control past the right edge, the control is pulled
            // back inside and the label shrinks to what is left, down to zero.
            if (controlX + controlW > panelRight - rowPad) {
                controlX = panelRight - rowPad - controlW;
                labelW = Math.max(0, controlX - innerX - gap);
            }
            if (stackControl) {
                labelW = innerW;
                controlX = innerX;
            }
            int sw = Math.min(btnH, 18);
            // The pick button leaves room for the swatch plus a 6-pixel gap: controlW 150 and btnH
            // 20 give sw 18 and pickW 126.
            int pickW = Math.max(60, controlW - sw - 6);
            // Only the low 24 bits are shown, so an alpha byte is dropped: 0xFF3366CC shows as
            // "#3366CC".
            String hex = String.format(Locale.ROOT, "#%06X", d.fixedColorRgb & 0xffffff);
            int extra = addRowText(y, "Fixed color", "Pick a fixed color for new items.", innerX, labelW, btnH);
            // A stacked control sits below the label and its wrapped description, 4 pixels lower.
            int controlY = stackControl ? y + btnH + extra + 4 : y;
            GlassyButton pick = new GlassyButton(controlX, controlY, pickW, btnH, class_2561.method_43470(hex),
                    openPicker);
            ColorSwatchButton swatch = new ColorSwatchButton(controlX + controlW - sw, controlY + (btnH - sw) / 2,
                    sw, () -> d.fixedColorRgb, openPicker);
            method_37063(pick);
            method_37063(swatch);
            // Advance past whichever ends lower: the stacked control, or the label row with its
            // wrapped text.
            y += (stackControl ? controlY + btnH - y : btnH + extra) + rowGap;
        }
        // Shown only for the section titled "Clumps". The unified page passes true, but its title
        // is "Defaults", so the toggle does not appear there.
        if (showClumpEdit && title.equals("Clumps")) {
            y = addToggleRow(y, btnH, rowGap, "Edit clumps by default",
                    "When ON, clumps open in the clump editor by default.", () -> cfg.clumpEditDefault, v -> {
                cfg.clumpEditDefault = v;
                rennoTecClient.saveConfig();
            }, true);
        }
        boolean blockEnabled = true;
        y = addToggleRow(y, btnH, rowGap, "Block through walls", "Only affects block rendering.",
                () -> d.blockThroughWalls, v -> {
            d.blockThroughWalls = v;
            saveDefaultsAndMirrorIfUnified(d);
        }, blockEnabled);
        // Global opacities are read once per build, and the sliders see this snapshot until the
        // page is rebuilt.
        int globalOutlineOpacity = cfg.outlineOpacityPercent;
        int globalFillOpacity = cfg.fillOpacityPercent;
        DefaultPercentSlider outlineOpacity = new DefaultPercentSlider(0, 0, 10, btnH,
                () -> d.outlineOpacityPercent, () -> globalOutlineOpacity, v -> {
            d.outlineOpacityPercent = v;
            saveDefaultsAndMirrorIfUnified(d);
        }, v -> class_2561.method_43470(v + "%"));
        outlineOpacity.field_22763 = blockEnabled;
        y = addSettingRow(y, btnH, rowGap, "Outline opacity", null, outlineOpacity);
        DefaultPercentSlider fillOpacity = new DefaultPercentSlider(0, 0, 10, btnH, () -> d.fillOpacityPercent,
                () -> globalFillOpacity, v -> {
            d.fillOpacityPercent = v;
            saveDefaultsAndMirrorIfUnified(d);
        }, v -> class_2561.method_43470(v + "%"));
        fillOpacity.field_22763 = blockEnabled;
        y = addSettingRow(y, btnH, rowGap, "Fill opacity", null, fillOpacity);
        DefaultRangedFloatSlider outlineThickness = new DefaultRangedFloatSlider(0, 0, 10, btnH,
                () -> d.outlineThickness, v -> {
            d.outlineThickness = v;
            saveDefaultsAndMirrorIfUnified(d);
        }, 0.0F, 10.0F, 0.5F, v -> class_2561.method_43470(String.format(Locale.ROOT, "%.1f", v)), 2.0F);
        outlineThickness.field_22763 = blockEnabled;
        y = addSettingRow(y, btnH, rowGap, "Outline thickness", null, outlineThickness);
        // The collapse distance is stored on the config itself, not on d, so it is saved directly
        // and not mirrored. Its range is 8–128 in steps of 1.
        if ("Groups".equals(title)) {
            class_357 groupCollapseDistanceSlider = new RangedFloatSlider(0, 0, 10, btnH,
                    () -> cfg.groupCollapseDistance, v -> {
                cfg.groupCollapseDistance = v;
                rennoTecClient.saveConfig();
            }, 8.0F, 128.0F, 1.0F, v -> class_2561.method_43470(String.format(Locale.ROOT, "%.0f", v)), 32.0F);
            y = addSettingRow(y, btnH, rowGap, "Collapse Distance",
                    "Beyond this distance, group members collapse into the group label.",
                    groupCollapseDistanceSlider);
        }
        return y;
    }

    @Environment(EnvType.CLIENT)
    private static final class DefaultLabelPresetChoice {
        final LabelPreset preset;
        final boolean hiddenLabel;

        DefaultLabelPresetChoice(LabelPreset preset, boolean hiddenLabel) {
            this.preset = preset;
            this.hiddenLabel = hiddenLabel;
        }

        // The "label off" choice uses a reserved id instead of the preset's own
        String id() {
            return hiddenLabel ? "__hidden_label__" : preset != null ? preset.id : "";
        }
    }

    private GlassyDropdown<DefaultLabelPresetChoice> defaultLabelPresetDropdown(WwConfig.TypeDefaults d, int rowH) {
        // Load the store before asking it for presets or the default.
        LabelPresetStore.ensureLoaded();
        List<LabelPreset> presets = LabelPresetStore.visiblePresets();
        LabelPreset selected = d.defaultLabelPresetId != null && !d.defaultLabelPresetId.isBlank()
                ? LabelPresetStore.findById(d.defaultLabelPresetId) : null;
        // A blank, missing or unknown preset id is replaced by the store's default preset and
        // saved at once, so just building this dropdown can write the config.
        if (selected == null) {
            selected = LabelPresetStore.defaultPreset();
            if (selected != null && d != null) {
                d.defaultLabelPresetId = selected.id;
                saveDefaultsAndMirrorIfUnified(d);
            }
        }
        ArrayList<DefaultLabelPresetChoice> choices = new ArrayList<>();
        DefaultLabelPresetChoice selectedChoice = null;
        for (LabelPreset preset : presets) {
            DefaultLabelPresetChoice choice = new DefaultLabelPresetChoice(preset, false);
            choices.add(choice);
            if (selected != null && selected.id != null && selected.id.equals(choice.id())) {
                selectedChoice = choice;
            }
        }
        // The "Label Off" choice carries the currently selected preset, so turning the label off
        // still keeps that preset id in the defaults.
        DefaultLabelPresetChoice hiddenChoice = new DefaultLabelPresetChoice(selected != null ? selected
                : LabelPresetStore.defaultPreset(), true);
        choices.add(hiddenChoice);
        // hiddenLabel wins over any preset match. Otherwise an unmatched id falls back to the
        // first choice. The list is never empty because the hidden choice is always appended, so
        // with no visible presets that first choice is "Label Off" itself.
        if (d.hiddenLabel) {
            selectedChoice = hiddenChoice;
        } else if (selectedChoice == null && !choices.isEmpty()) {
            selectedChoice = choices.get(0);
        }
        return new GlassyDropdown<>(0, 0, 10, rowH, choices, selectedChoice, choice -> {
            if (choice == null) {
                return "Icon";
            }
            if (choice.hiddenLabel) {
                return "Label Off";
            }
            return LabelPresetStore.displayName(choice.preset);
        }, choice -> {
            // A null pick is treated as the first choice. Both branches rewrite the preset id and
            // the hiddenLabel flag together.
            DefaultLabelPresetChoice nextChoice = choice != null ? choice : choices.isEmpty() ? null : choices.get(0);
            if (nextChoice != null && nextChoice.hiddenLabel) {
                LabelPreset fallback = nextChoice.preset != null ? nextChoice.preset : LabelPresetStore.defaultPreset();
                d.defaultLabelPresetId = fallback != null ? fallback.id : "";
                d.hiddenLabel = true;
            } else {
                LabelPreset next = nextChoice != null && nextChoice.preset != null ? nextChoice.preset
                        : LabelPresetStore.defaultPreset();
                d.defaultLabelPresetId = next != null ? next.id : "";
                d.hiddenLabel = false;
            }
            saveDefaultsAndMirrorIfUnified(d);
        });
    }

	// Defaults editing pages: saving and copying type defaults, and building the rows for single,
	// clump and group defaults.
	@Environment(EnvType.CLIENT)
	private enum DefaultsKind {
		SINGLE,
		CLUMP,
		GROUP
	}

	// Switches to unified defaults and copies the changed defaults into every type.
	private void saveDefaultsAndMirrorIfUnified(WwConfig.TypeDefaults changed) {
		WwConfig cfg = rennoTecClient.getConfig();
		if (cfg != null) {
			cfg.defaultsMode = WwConfig.DefaultsMode.UNIFIED;
			copyDefaultsInto(changed, cfg.singleWaypointDefaults);
			copyDefaultsInto(changed, cfg.clumpDefaults);
			copyDefaultsInto(changed, cfg.groupDefaults);
		}
		rennoTecClient.saveConfig();
	}

	private static void copyDefaultsInto(WwConfig.TypeDefaults src, WwConfig.TypeDefaults dst) {
		// The src == dst check makes copying the changed type onto itself a no-op. A null on
		// either side copies nothing.
		if (src == null || dst == null || src == dst) {
			return;
		}
		dst.displayMode = src.displayMode;
		dst.labelType = src.labelType;
		dst.colorRule = src.colorRule;
		dst.fixedColorRgb = src.fixedColorRgb;
		dst.iconId = src.iconId;
		dst.defaultLabelPresetId = src.defaultLabelPresetId;
		dst.hiddenLabel = src.hiddenLabel;
		dst.overrideLabelStylist = src.overrideLabelStylist;
		dst.showDistance = src.showDistance;
		dst.blockThroughWalls = src.blockThroughWalls;
		// This assigns the reference, so whether the types then share one options object depends
		// on its type.
		dst.extraOptions = src.extraOptions;
		dst.outlineOpacityPercent = src.outlineOpacityPercent;
		dst.fillOpacityPercent = src.fillOpacityPercent;
		dst.outlineThickness = src.outlineThickness;
		dst.iconScale = src.iconScale;
		dst.labelEyeOffset = src.labelEyeOffset;
		dst.labelFadeStartBlocks = src.labelFadeStartBlocks;
		dst.labelFadeEndBlocks = src.labelFadeEndBlocks;
	}

	/**
	 * With no config this returns a fresh, detached TypeDefaults, so edits made on the page are
	 * never stored.
	 */
	private WwConfig.TypeDefaults defaultsFor(DefaultsKind kind) {
		WwConfig cfg = rennoTecClient.getConfig();
		if (cfg == null) {
			return new WwConfig.TypeDefaults();
		}
		return switch (kind) {
			case SINGLE -> cfg.singleWaypointDefaults;
			case CLUMP -> cfg.clumpDefaults;
			case GROUP -> cfg.groupDefaults;
		};
	}

	private void buildDefaultsTypePage(int startY, int btnH, int rowGap, DefaultsKind kind) {
		WwConfig cfg = rennoTecClient.getConfig();
		WwConfig.TypeDefaults d = defaultsFor(kind);
		String title = "Defaults: " + switch (kind) {
			case SINGLE -> "Single";
			case CLUMP -> "Clumps";
			case GROUP -> "Groups";
		};
		int y = addHeader(startY, title);
		// Group pages have no display-mode or block rows; every other kind goes to the else
		// branch.
		if (kind == DefaultsKind.GROUP) {
			// Groups always render as labels only
			if (d.displayMode != Waypoint.DisplayMode.LABEL_ONLY) {
				d.displayMode = Waypoint.DisplayMode.LABEL_ONLY;
				rennoTecClient.saveConfig();
			}
			y = addHeader(y, "Label");
			// This is captured once per build. It falls back to INITIAL when the global type is
			// missing or NONE.
			Waypoint.LabelType stylistLabelType = cfg != null && cfg.defaultLabelType != null
					&& cfg.defaultLabelType != Waypoint.LabelType.NONE ? cfg.defaultLabelType
					: Waypoint.LabelType.INITIAL;
			y = addToggleRow(y, btnH, rowGap, "Override label stylist",
					"When OFF, uses Label stylist for label composition.", () -> d.overrideLabelStylist, v -> {
						d.overrideLabelStylist = v;
						// Turning the override on must leave a usable label type, so NONE or null
						// is replaced by the stylist's type.
						if (v && (d.labelType == null || d.labelType == Waypoint.LabelType.NONE)) {
							d.labelType = stylistLabelType;
						}
						rennoTecClient.saveConfig();
						scheduleDeferredRefresh();
					}, true);
			if (d.overrideLabelStylist) {
				// On group pages an unset type is shown as TEXT, while single and clump pages show
				// INITIAL.
				Waypoint.LabelType ltValue = d.labelType != null && d.labelType != Waypoint.LabelType.NONE ? d.labelType
						: Waypoint.LabelType.TEXT;
				GlassyDropdown<Waypoint.LabelType> labelType = new GlassyDropdown<>(0, 0, 10, btnH,
						List.of(Waypoint.LabelType.TEXT, Waypoint.LabelType.ICON, Waypoint.LabelType.INITIAL), ltValue,
						v -> switch (v) {
							case TEXT -> "Text";
							case ICON -> "Icon";
							case INITIAL -> "Initial";
							case STYLIST -> "Stylist";
							case NONE -> "None";
						}, v -> {
							d.labelType = v;
							rennoTecClient.saveConfig();
						});
				y = addSettingRow(y, btnH, rowGap, "Label type", null, labelType);
			}
			// Unlike the other kinds, groups fall back to FIXED. INHERIT is not offered here and
			// is shown as FIXED.
			WwConfig.DefaultColorRule crValue = d.colorRule != null ? d.colorRule : WwConfig.DefaultColorRule.FIXED;
			if (crValue == WwConfig.DefaultColorRule.INHERIT) {
				crValue = WwConfig.DefaultColorRule.FIXED;
			}
			GlassyDropdown<WwConfig.DefaultColorRule> colorRule = new GlassyDropdown<>(0, 0, 10, btnH,
					List.of(WwConfig.DefaultColorRule.FIXED, WwConfig.DefaultColorRule.RANDOM), crValue,
					v -> switch (v) {
						case FIXED -> "Fixed";
						case RANDOM -> "Random";
						case INHERIT -> "Fixed";
					}, v -> {
						d.colorRule = v == WwConfig.DefaultColorRule.INHERIT ? WwConfig.DefaultColorRule.FIXED : v;
						rennoTecClient.saveConfig();
						// This rebuilds the page, because whether the fixed-color row exists
						// depends on the rule.
						method_25426();
					});
			y = addSettingRow(y, btnH, rowGap, "Color rule", "How colors are chosen for new group labels.", colorRule);
			if (crValue == WwConfig.DefaultColorRule.FIXED) {
				int pad = 14;
				int innerX = panelLeft + pad;
				int innerW = Math.max(1, panelWidth - pad * 2);
				int controlW = Math.min(controlWidthForRows(), innerW);
				int gap = 12;
				// Narrow panels put the control below the label text
				boolean stackControl = innerW < controlW + gap + 160;
				// Label width is clamped to 200..380; for the same example, 372 - 150 - 12 = 210.
				int labelW = Math.min(380, Math.max(200, innerW - controlW - gap));
				int controlX = innerX + labelW + gap;
				// If the clamped label pushes the control past the panel's inner right edge, the
				// control is pulled back and the label shrinks to fit.
				if (controlX + controlW > panelRight - pad) {
					controlX = panelRight - pad - controlW;
					labelW = Math.max(0, controlX - innerX - gap);
				}
				if (stackControl) {
					labelW = innerW;
					controlX = innerX;
				}
				int fixedColorExtra = addRowText(y, "Fixed color", "Pick a fixed color for group labels.", innerX,
						labelW, btnH);
				Runnable openPicker = () -> {
					if (field_22787 != null) {
						field_22787.method_1507(new HsvColorPickerScreen(this,
								class_2561.method_43470("Pick Fixed Color"), d.fixedColorRgb, rgb -> {
									d.fixedColorRgb = rgb;
									rennoTecClient.saveConfig();
								}));
					}
				};
				int sw = Math.min(btnH, 18);
				int swX = controlX + controlW - sw;
				int pickW = Math.max(60, controlW - sw - 6);
				// Only the low 24 bits are shown; for example, 0x00FF8800 reads as "#FF8800".
				String hex = String.format(Locale.ROOT, "#%06X", d.fixedColorRgb & 0xFFFFFF);
				// When stacked, the control sits under the label text with a 4 px margin.
				int controlY = stackControl ? y + btnH + fixedColorExtra + 4 : y;
				GlassyButton pick = new GlassyButton(controlX, controlY, pickW, btnH, class_2561.method_43470(hex),
						openPicker);
				// This centres the swatch vertically; for example, btnH 20 gives sw 18 and an
				// offset of 1.
				ColorSwatchButton swatch = new ColorSwatchButton(swX, controlY + (btnH - sw) / 2, sw,
						() -> d.fixedColorRgb, openPicker);
				method_37063(pick);
				method_37063(swatch);
				// When stacked, y moves to the control's bottom; otherwise it moves one row plus
				// any extra text height.
				y += (stackControl ? controlY + btnH - y : btnH + fixedColorExtra) + rowGap;
			}
			y += 10;
			y = addHeader(y, "Properties");
			if (cfg != null) {
				// This writes the global config, not the group defaults. The range is 8..128 in
				// steps of 1, with a default of 32.
				class_357 groupCollapseDistanceSlider = new RangedFloatSlider(0, 0, 10, btnH,
						() -> cfg.groupCollapseDistance, v -> {
							cfg.groupCollapseDistance = v;
							rennoTecClient.saveConfig();
						}, 8.0F, 128.0F, 1.0F, v -> class_2561.method_43470(String.format(Locale.ROOT, "%.0f", v)), 32.0F);
				y = addSettingRow(y, btnH, rowGap, "Collapse Distance",
						"Beyond this distance, group members collapse into the group label.",
						groupCollapseDistanceSlider);
			}
		} else {
			// HIDDEN is not offered as a default, so both null and HIDDEN are shown as BOTH.
			Waypoint.DisplayMode dmValue = d.displayMode != null ? d.displayMode : Waypoint.DisplayMode.BOTH;
			if (dmValue == Waypoint.DisplayMode.HIDDEN) {
				dmValue = Waypoint.DisplayMode.BOTH;
			}
			// These are fixed for this build. A display-mode change rebuilds the page to re-enable
			// or disable rows.
			boolean labelEnabled = dmValue.includesLabel();
			boolean blockEnabled = dmValue.includesBlock();
			GlassyDropdown<Waypoint.DisplayMode> displayMode = new GlassyDropdown<>(0, 0, 10, btnH,
					List.of(Waypoint.DisplayMode.BOTH, Waypoint.DisplayMode.LABEL_ONLY, Waypoint.DisplayMode.BLOCK_ONLY),
					dmValue, v -> switch (v) {
						case BOTH -> "Block + Label";
						case LABEL_ONLY -> "Label only";
						case BLOCK_ONLY -> "Block only";
						case HIDDEN -> "Hidden";
					}, v -> {
						d.displayMode = v == Waypoint.DisplayMode.HIDDEN ? Waypoint.DisplayMode.BOTH : v;
						// A label-showing mode needs a real label type, so null or NONE becomes
						// INITIAL.
						if (v != null && v.includesLabel()
								&& (d.labelType == null || d.labelType == Waypoint.LabelType.NONE)) {
							d.labelType = Waypoint.LabelType.INITIAL;
						}
						rennoTecClient.saveConfig();
						method_25426();
					});
			y += 10;
			y = addHeader(y, "Properties");
			y = addSettingRow(y, btnH, rowGap, "Display mode", "How new items render in-world.", displayMode);
			// Single and clump kinds fall back to RANDOM, while groups fall back to FIXED.
			WwConfig.DefaultColorRule crValue = d.colorRule != null ? d.colorRule : WwConfig.DefaultColorRule.RANDOM;
			if (crValue == WwConfig.DefaultColorRule.INHERIT) {
				crValue = WwConfig.DefaultColorRule.FIXED;
			}
			GlassyDropdown<WwConfig.DefaultColorRule> colorRule = new GlassyDropdown<>(0, 0, 10, btnH,
					List.of(WwConfig.DefaultColorRule.FIXED, WwConfig.DefaultColorRule.RANDOM), crValue,
					v -> switch (v) {
						case FIXED -> "Fixed";
						case RANDOM -> "Random";
						case INHERIT -> "Fixed";
					}, v -> {
						d.colorRule = v == WwConfig.DefaultColorRule.INHERIT ? WwConfig.DefaultColorRule.FIXED : v;
						rennoTecClient.saveConfig();
						method_25426();
					});
			y = addSettingRow(y, btnH, rowGap, "Color rule", "How colors are chosen for new items.", colorRule);
			if (crValue == WwConfig.DefaultColorRule.FIXED) {
				int pad = 14;
				int innerX = panelLeft + pad;
				int innerW = Math.max(1, panelWidth - pad * 2);
				int controlW = Math.min(controlWidthForRows(), innerW);
				int gap = 12;
				// Narrow panels put the control below the label text
				boolean stackControl = innerW < controlW + gap + 160;
				int labelW = Math.min(380, Math.max(200, innerW - controlW - gap));
				int controlX = innerX + labelW + gap;
				if (controlX + controlW > panelRight - pad) {
					controlX = panelRight - pad - controlW;
					labelW = Math.max(0, controlX - innerX - gap);
				}
				if (stackControl) {
					labelW = innerW;
					controlX = innerX;
				}
				int fixedColorExtra = addRowText(y, "Fixed color", "Pick a fixed color for new items.", innerX, labelW,
						btnH);
				Runnable openPicker = () -> {
					if (field_22787 != null) {
						field_22787.method_1507(new HsvColorPickerScreen(this,
								class_2561.method_43470("Pick Fixed Color"), d.fixedColorRgb, rgb -> {
									d.fixedColorRgb = rgb;
									rennoTecClient.saveConfig();
								}));
					}
				};
				int sw = Math.min(btnH, 18);
				int swX = controlX + controlW - sw;
				int pickW = Math.max(60, controlW - sw - 6);
				String hex = String.format(Locale.ROOT, "#%06X", d.fixedColorRgb & 0xFFFFFF);
				int controlY = stackControl ? y + btnH + fixedColorExtra + 4 : y;
				GlassyButton pick = new GlassyButton(controlX, controlY, pickW, btnH, class_2561.method_43470(hex),
						openPicker);
				ColorSwatchButton swatch = new ColorSwatchButton(swX, controlY + (btnH - sw) / 2, sw,
						() -> d.fixedColorRgb, openPicker);
				method_37063(pick);
				method_37063(swatch);
				putTip(pick, "Pick the fixed color for new items.");
				putTip(swatch, "Pick the fixed color for new items.");
				y += (stackControl ? controlY + btnH - y : btnH + fixedColorExtra) + rowGap;
			}
			if (kind == DefaultsKind.CLUMP && cfg != null) {
				y = addToggleRow(y, btnH, rowGap, "Edit clumps by default",
						"When ON, clumps open in the clump editor by default.", () -> cfg.clumpEditDefault, v -> {
							cfg.clumpEditDefault = v;
							rennoTecClient.saveConfig();
						}, true);
			}
			y += 10;
			y = addHeader(y, "Label");
			Waypoint.LabelType stylistLabelType = cfg != null && cfg.defaultLabelType != null
					&& cfg.defaultLabelType != Waypoint.LabelType.NONE ? cfg.defaultLabelType
					: Waypoint.LabelType.INITIAL;
			y = addToggleRow(y, btnH, rowGap, "Override label stylist",
					labelEnabled ? "When OFF, uses Label stylist for label composition."
							: "Disabled: Display mode does not include labels.",
					() -> d.overrideLabelStylist, v -> {
						d.overrideLabelStylist = v;
						if (v && (d.labelType == null || d.labelType == Waypoint.LabelType.NONE)) {
							d.labelType = stylistLabelType;
						}
						rennoTecClient.saveConfig();
						// This uses a deferred refresh rather than an immediate rebuild; the
						// label-type row appears or disappears afterwards.
						scheduleDeferredRefresh();
					}, labelEnabled);
			if (labelEnabled && d.overrideLabelStylist) {
				Waypoint.LabelType ltValue = d.labelType != null && d.labelType != Waypoint.LabelType.NONE ? d.labelType
						: Waypoint.LabelType.INITIAL;
				GlassyDropdown<Waypoint.LabelType> labelType = new GlassyDropdown<>(0, 0, 10, btnH,
						List.of(Waypoint.LabelType.TEXT, Waypoint.LabelType.ICON, Waypoint.LabelType.INITIAL), ltValue,
						v -> switch (v) {
							case TEXT -> "Text";
							case ICON -> "Icon";
							case INITIAL -> "Initial";
							case STYLIST -> "Stylist";
							case NONE -> "None";
						}, v -> {
							d.labelType = v;
							rennoTecClient.saveConfig();
						});
				y = addSettingRow(y, btnH, rowGap, "Label type", "Only used when Display mode includes labels.",
						labelType);
				if ((kind == DefaultsKind.SINGLE || kind == DefaultsKind.CLUMP) && cfg != null) {
					float globalLabelHeight = cfg.labelEyeOffset;
					// A value equal to the global height is stored as null (inherit)
					class_357 labelHeight = new DefaultRangedFloatSlider(0, 0, 10, btnH, () -> d.labelEyeOffset, v -> {
						// There is a 0.01 tolerance, so 1.80 against a global 1.8 is stored as
						// null and keeps following the global value.
						if (v != null && !(Math.abs(v - globalLabelHeight) < 0.01F)) {
							d.labelEyeOffset = v;
						} else {
							d.labelEyeOffset = null;
						}
						rennoTecClient.saveConfig();
					}, 1.0F, 3.0F, 0.1F, v -> class_2561.method_43470(String.format(Locale.ROOT, "%.1f", v)),
							globalLabelHeight);
					y = addSettingRow(y, btnH, rowGap, "Label height",
							"Overrides the global Label height for this type.", labelHeight);
					// A missing global fade value counts as 0 blocks.
					float rawGlobalFadeStart = cfg.labelFadeStartBlocks != null ? cfg.labelFadeStartBlocks : 0.0F;
					float rawGlobalFadeEnd = cfg.labelFadeEndBlocks != null ? cfg.labelFadeEndBlocks : 0.0F;
					// Start is the larger distance and end the smaller, so start >= end even if
					// the globals were saved reversed.
					float globalFadeStart = Math.max(rawGlobalFadeStart, rawGlobalFadeEnd);
					float globalFadeEnd = Math.min(rawGlobalFadeStart, rawGlobalFadeEnd);
					GlassyRangeSlider labelFade = new GlassyRangeSlider(0, 0, 10, btnH, 0.0F, 10.0F, 0.1F, 2.0F,
							() -> d.labelFadeStartBlocks != null ? d.labelFadeStartBlocks : globalFadeStart,
							() -> d.labelFadeEndBlocks != null ? d.labelFadeEndBlocks : globalFadeEnd,
							(start, end) -> {
								// A range equal to the global one is stored as null (inherit)
								boolean matchesDefault = Math.abs(start - globalFadeStart) < 0.05F
										&& Math.abs(end - globalFadeEnd) < 0.05F;
								if (matchesDefault) {
									d.labelFadeStartBlocks = null;
									d.labelFadeEndBlocks = null;
								} else {
									d.labelFadeStartBlocks = start;
									d.labelFadeEndBlocks = end;
								}
								rennoTecClient.saveConfig();
							}, () -> {
								float start = d.labelFadeStartBlocks != null ? d.labelFadeStartBlocks : globalFadeStart;
								float end = d.labelFadeEndBlocks != null ? d.labelFadeEndBlocks : globalFadeEnd;
								return class_2561.method_43470(
										String.format(Locale.ROOT, "Start %.1f  End %.1f", start, end));
							}, () -> globalFadeStart, () -> globalFadeEnd);
					y = addSettingRow(y, btnH, rowGap, "Label fade range",
							"Fade labels when close (blocks). Set where fade starts and ends.", labelFade);
				}
			}
			y += 10;
			y = addHeader(y, "Block");
			y = addToggleRow(y, btnH, rowGap, "Block through walls",
					blockEnabled ? "Only affects block rendering." : "Disabled: Display mode does not include blocks.",
					() -> d.blockThroughWalls, v -> {
						d.blockThroughWalls = v;
						rennoTecClient.saveConfig();
					}, blockEnabled);
			// Without a config, the inherited opacities shown are 100% outline and 10% fill.
			int globalOutlineOpacity = cfg != null ? cfg.outlineOpacityPercent : 100;
			int globalFillOpacity = cfg != null ? cfg.fillOpacityPercent : 10;
			DefaultPercentSlider outlineOpacity = new DefaultPercentSlider(0, 0, 10, btnH,
					() -> d.outlineOpacityPercent, () -> globalOutlineOpacity, v -> {
						d.outlineOpacityPercent = v;
						rennoTecClient.saveConfig();
					}, v -> class_2561.method_43470(v + "%"));
			// The slider's state follows blockEnabled, matching the enabled argument given to the
			// toggle rows.
			outlineOpacity.field_22763 = blockEnabled;
			y = addSettingRow(y, btnH, rowGap, "Outline opacity",
					blockEnabled ? null : "Disabled: Display mode does not include blocks.", outlineOpacity);
			DefaultPercentSlider fillOpacity = new DefaultPercentSlider(0, 0, 10, btnH, () -> d.fillOpacityPercent,
					() -> globalFillOpacity, v -> {
						d.fillOpacityPercent = v;
						rennoTecClient.saveConfig();
					}, v -> class_2561.method_43470(v + "%"));
			fillOpacity.field_22763 = blockEnabled;
			y = addSettingRow(y, btnH, rowGap, "Fill opacity",
					blockEnabled ? null : "Disabled: Display mode does not include blocks.", fillOpacity);
			DefaultRangedFloatSlider outlineThickness = new DefaultRangedFloatSlider(0, 0, 10, btnH,
					() -> d.outlineThickness, v -> {
						d.outlineThickness = v;
						rennoTecClient.saveConfig();
					}, 0.0F, 10.0F, 0.5F, v -> class_2561.method_43470(String.format(Locale.ROOT, "%.1f", v)), 2.0F);
			outlineThickness.field_22763 = blockEnabled;
			y = addSettingRow(y, btnH, rowGap, "Outline thickness",
					blockEnabled ? null : "Disabled: Display mode does not include blocks.", outlineThickness);
		}
	}

	private void buildQuickControlsPage(int startY, int btnH, int rowGap) {
		int y = addHeader(startY, "Quick Settings");
		WwConfig cfg = rennoTecClient.getConfig();
		if (cfg != null) {
			int pad = 14;
			int introExtra = addRowText(
					y,
					"Choose which overrides appear in the waypoint editor",
					"Unchecked controls are hidden in the waypoint editor.",
					panelLeft + pad,
					panelWidth - pad * 2,
					btnH
			);
			// This advances past the intro row, any extra wrapped-text height, and a 6 px gap.
			y += (btnH + rowGap) + 6 + introExtra;
			y += 6;

			y = addHeader(y, "Label");
			y = addToggleRow(
					y, btnH, rowGap,
					"Label Fade Range",
					"Quick override in the waypoint editor.",
					() -> cfg.perWaypointEditor.quickLabelFadeRange == null || cfg.perWaypointEditor.quickLabelFadeRange,
					v -> {
						cfg.perWaypointEditor.quickLabelFadeRange = v;
						rennoTecClient.saveConfig();
					},
					true
			);

			y += 6;
			y = addHeader(y, "Block");
			y = addToggleRow(
					y, btnH, rowGap,
					"Render Through Walls",
					"Quick override in the waypoint editor.",
					() -> cfg.perWaypointEditor.quickBlockThroughWalls,
					v -> {
						cfg.perWaypointEditor.quickBlockThroughWalls = v;
						rennoTecClient.saveConfig();
					},
					true
			);

			y = addToggleRow(
					y, btnH, rowGap,
					"Outline Thickness",
					"Quick override in the waypoint editor.",
					() -> cfg.perWaypointEditor.quickOutlineThickness,
					v -> {
						cfg.perWaypointEditor.quickOutlineThickness = v;
						rennoTecClient.saveConfig();
					},
					true
			);
		}
	}

	private void buildTemplatesEmbeddedPage(int startY, int btnH, int rowGap) {
		int y = addHeader(startY, "Templates");

			// Refresh template list + selection.
			templates = new ArrayList<>(WaypointTemplates.all());
			// The list is rebuilt on every page build. A selection past the new end is dropped
			// rather than pointing at a different template.
			if (templatesSelectedIdx >= templates.size()) templatesSelectedIdx = -1;

			// Single list.
			int listY = y + 4;
			// This reserves one button row plus the gap under the list, with a floor of 40 px even
			// when that overlaps the buttons.
			int listH = Math.max(40, (contentBottom - listY) - (btnH + rowGap + 2));

			// Keep list metrics up-to-date for hit testing.
			templatesRowH = Math.max(18, btnH + 6);
			// At least one row is always counted visible. For example, listH 100 and row height 26
			// give 3 rows.
			templatesVisibleRows = Math.max(1, listH / templatesRowH);
			// The scroll is limited so the last page stays full. For example, 10 templates with 3
			// visible rows give scroll rows 0..7, and 2 templates give 0.
			int maxRow = Math.max(0, templates.size() - templatesVisibleRows);
			templatesScrollRow = class_3532.method_15340(templatesScrollRow, 0, maxRow);

			// Compute the list geometry.
			templatesListX = panelLeft;
			templatesListY = listY;
			templatesListW = panelWidth;
			templatesListH = listH;

			// Buttons under the list.
			int btnY = templatesListY + templatesListH + rowGap;
			int btnW = 92;
			int btnGap = 6;

			GlassyButton rename = new GlassyButton(panelLeft, btnY, btnW, btnH, class_2561.method_43470("Rename"), this::renameSelectedTemplate);
			this.method_37063(rename);
			GlassyButton edit = new GlassyButton(panelLeft + btnW + btnGap, btnY, btnW, btnH, class_2561.method_43470("Edit"), this::editSelectedTemplateGroup);
			this.method_37063(edit);
			GlassyButton del = new GlassyButton(panelLeft + (btnW + btnGap) * 2, btnY, btnW, btnH, class_2561.method_43470("Delete"), this::deleteSelectedTemplate, true, GlassyButton.Style.DANGER);
			this.method_37063(del);

			// Rename, Edit and Delete stay disabled unless the selection index is within the
			// current list.
			boolean ok = templatesSelectedIdx >= 0 && templatesSelectedIdx < templates.size();
			rename.field_22763 = ok;
			edit.field_22763 = ok;
			del.field_22763 = ok;
	}

	private boolean isMouseOverTemplatesList(double mouseX, double mouseY) {
		// List hit testing applies only on the Templates page and only once list geometry has been
		// computed.
		return page == Page.TEMPLATES
				&& templatesListW > 0
				&& templatesListH > 0
				&& mouseX >= templatesListX
				&& mouseX <= (templatesListX + templatesListW)
				&& mouseY >= templatesListY
				&& mouseY <= (templatesListY + templatesListH);
	}

	private int templatesIndexAt(double mouseX, double mouseY) {
		if (!isMouseOverTemplatesList(mouseX, mouseY)) return -1;
		if (templatesRowH <= 0) return -1;

		int row = (int) ((mouseY - templatesListY) / (double) templatesRowH);
		// Bounds are inclusive, so a pointer on the very bottom edge can compute row ==
		// templatesVisibleRows and is rejected here.
		if (row < 0 || row >= templatesVisibleRows) return -1;
		int idx = templatesScrollRow + row;
		// Empty space below the last template yields -1.
		if (idx < 0 || idx >= templates.size()) return -1;
		return idx;
	}

	private WaypointTemplates.Template selectedTemplate() {
		// This is null when nothing is selected or the index is stale.
		return (templatesSelectedIdx >= 0 && templatesSelectedIdx < templates.size()) ? templates.get(templatesSelectedIdx) : null;
	}

	private void applySelectedTemplate() {
		WaypointTemplates.Template t = selectedTemplate();
		if (t == null) return;
		// A false result means existing waypoints block the template, and this is reported as a
		// red status.
		if (rennoTecClient.applyTemplate(t)) {
			String name = (t.name != null) ? t.name : "Template";
			this.showStatus(class_2561.method_43470("Template applied: " + name), class_124.field_1060);
		} else {
			this.showStatus(class_2561.method_43470("Cannot apply template: waypoints in the way"), class_124.field_1061);
		}
	}

	private void renameSelectedTemplate() {
		WaypointTemplates.Template t = selectedTemplate();
		if (t == null || t.name == null) return;
		class_310 mc = this.field_22787;
		if (mc == null) return;
		// The callback renames from the name captured when the dialog opened. Null or blank input
		// leaves the template unchanged.
		mc.method_1507(new TemplateRenameScreen(this, t.name, newName -> {
			if (newName != null && !newName.isBlank()) {
				WaypointTemplates.renameTemplate(t.name, newName);
			}
		}));
	}

	private void editSelectedTemplateGroup() {
		WaypointTemplates.Template t = selectedTemplate();
		if (t == null || t.name == null) return;
		class_310 mc = this.field_22787;
		if (mc == null) return;
		mc.method_1507(new TemplateGroupSettingsScreen(this, t.name, () -> {
			// Closing the group settings screen returns here.
			class_310 mcClient = this.field_22787;
			if (mcClient != null) mcClient.method_1507(this);
		}));
	}

	private void deleteSelectedTemplate() {
		WaypointTemplates.Template t = selectedTemplate();
		if (t == null || t.name == null) return;
		class_310 mc = this.field_22787;
		if (mc == null) return;
		// The confirmation screen always returns to this screen, whether or not deletion was
		// confirmed. The selection is cleared because its index referred to the removed template.
		mc.method_1507(new class_410(confirmed -> {
			class_310 mcClient = class_310.method_1551();
			if (confirmed) {
				WaypointTemplates.deleteTemplate(t.name);
				templatesSelectedIdx = -1;
			}
			if (mcClient != null) mcClient.method_1507(this);
		}, class_2561.method_43470("Delete template?"), class_2561.method_43470("This cannot be undone.")));
	}

	private void openTemplatesContextMenu(int x, int y) {
		// Any previous menu is closed first. With nothing selected, the menu stays closed and
		// empty.
		closeTemplatesContextMenu();
		WaypointTemplates.Template t = selectedTemplate();
		if (t == null) return;

		templatesContextMenuOpen = true;
		templatesContextMenuX = x;
		templatesContextMenuY = y;
		templatesContextMenuActions.clear();

		templatesContextMenuActions.add(new TemplatesContextAction("Rename", false, this::renameSelectedTemplate));
		templatesContextMenuActions.add(new TemplatesContextAction("Edit", false, this::editSelectedTemplateGroup));
		templatesContextMenuActions.add(new TemplatesContextAction("Delete", true, this::deleteSelectedTemplate));
	}

	private void closeTemplatesContextMenu() {
		templatesContextMenuOpen = false;
		templatesContextMenuActions.clear();
	}

	private int templatesContextMenuWidth() {
		int w = 0;
		for (TemplatesContextAction a : templatesContextMenuActions) {
			if (a == null) continue;
			w = Math.max(w, this.field_22793.method_1727(a.label));
		}
		// The width is the widest label plus 8 px on each side, matching the label x offset of 8,
		// with a minimum of 120.
		return Math.max(120, w + 16);
	}

	private int templatesContextMenuHeight() {
		int pad = 4;
		int rowH = 18;
		// For example, the three actions give 4*2 + 3*18 = 62 px.
		return pad * 2 + templatesContextMenuActions.size() * rowH;
	}

	private int templatesContextMenuLeft() {
		int w = templatesContextMenuWidth();
		int minX = templatesListX;
		int maxX = (templatesListX + templatesListW) - w;
		// The outer Math.max(minX, maxX) keeps a menu wider than the list pinned to the list's
		// left edge, so the lower bound never exceeds the upper one.
		return Math.min(Math.max(templatesContextMenuX, minX), Math.max(minX, maxX));
	}

	private int templatesContextMenuTop() {
		int h = templatesContextMenuHeight();
		int bottom = templatesListY + templatesListH;
		int desiredTop = templatesContextMenuY;

		// Flip up if it would go off the list bounds.
		if (desiredTop + h > bottom) {
			desiredTop = templatesContextMenuY - h;
		}

		int minY = templatesListY;
		int maxY = bottom - h;
		return Math.min(Math.max(desiredTop, minY), Math.max(minY, maxY));
	}

	private int templatesIndexForDrag(double mouseY) {
		if (page != Page.TEMPLATES) return -1;
		if (templatesRowH <= 0) return -1;
		if (templatesListW <= 0 || templatesListH <= 0) return -1;
		if (templates.isEmpty()) return -1;

		// Unlike templatesIndexAt, this never returns -1 for a pointer outside the list. Dragging
		// above or below it targets the first or last visible row, capped at the last template.
		// The isEmpty check above keeps size() - 1 from being -1.
		int row = (int) ((mouseY - templatesListY) / (double) templatesRowH);
		row = class_3532.method_15340(row, 0, Math.max(0, templatesVisibleRows - 1));
		int idx = templatesScrollRow + row;
		return class_3532.method_15340(idx, 0, templates.size() - 1);
	}

	private void moveSelectedTemplateToIndex(int toIdx) {
		WaypointTemplates.Template t = selectedTemplate();
		if (t == null || t.name == null || t.name.isBlank()) return;
		int fromIdx = templatesSelectedIdx;
		toIdx = class_3532.method_15340(toIdx, 0, templates.size() - 1);
		if (fromIdx < 0 || fromIdx >= templates.size() || fromIdx == toIdx) return;

		// The stored order is updated by name, then the same move is repeated on the local copy so
		// the list and selection reflect it without a refresh. The insert uses indices after
		// removal: moving index 1 to 4 in six items leaves the template at index 4.
		WaypointTemplates.moveTemplateToIndex(t.name, toIdx);
		// Mirror the move locally.
		ArrayList<WaypointTemplates.Template> next = new ArrayList<>(templates);
		WaypointTemplates.Template moved = next.remove(fromIdx);
		next.add(toIdx, moved);
		templates = next;
		// The selection follows the moved template.
		templatesSelectedIdx = toIdx;
	}

	private void maybeAutoScrollTemplatesForDrag(double mouseY) {
		if (templates.isEmpty() || templatesVisibleRows <= 0) return;
		int maxRow = Math.max(0, templates.size() - templatesVisibleRows);
		int edge = 10;
		// Each call moves at most one row when the pointer is within 10 px of the top or bottom
		// edge.
		if (mouseY <= templatesListY + edge && templatesScrollRow > 0) {
			templatesScrollRow = Math.max(0, templatesScrollRow - 1);
		} else if (mouseY >= templatesListY + templatesListH - edge && templatesScrollRow < maxRow) {
			templatesScrollRow = Math.min(maxRow, templatesScrollRow + 1);
		}
	}

	private boolean isMouseOverTemplatesContextMenu(double mouseX, double mouseY) {
		if (!templatesContextMenuOpen || templatesContextMenuActions.isEmpty()) return false;
		int x = templatesContextMenuLeft();
		int y = templatesContextMenuTop();
		int w = templatesContextMenuWidth();
		int h = templatesContextMenuHeight();
		return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
	}

	private boolean handleTemplatesContextMenuClick(double mouseX, double mouseY) {
		if (!templatesContextMenuOpen || templatesContextMenuActions.isEmpty()) return false;
		if (!isMouseOverTemplatesContextMenu(mouseX, mouseY)) return false;

		int rowH = 18;
		int pad = 4;
		// Rows start after the 4 px top padding. A click on the padding still returns true, so it
		// is consumed without running anything.
		int idx = (int) ((mouseY - (templatesContextMenuTop() + pad)) / rowH);
		if (idx >= 0 && idx < templatesContextMenuActions.size()) {
			TemplatesContextAction a = templatesContextMenuActions.get(idx);
			if (a != null && a.action != null) {
				a.action.run();
			}
			// The menu closes after the action runs, even when that action has already switched to
			// another screen.
			closeTemplatesContextMenu();
		}
		return true;
	}

	private void renderTemplatesContextMenu(class_332 guiGraphics, int mouseX, int mouseY) {
		if (page != Page.TEMPLATES || !templatesContextMenuOpen || templatesContextMenuActions.isEmpty()) return;
		int x = templatesContextMenuLeft();
		int y = templatesContextMenuTop();
		int w = templatesContextMenuWidth();
		int h = templatesContextMenuHeight();

		guiGraphics.method_25294(x, y, x + w, y + h, 0xE0101010);
		guiGraphics.method_25294(x, y, x + w, y + 1, 0xFF4C9AFF);
		guiGraphics.method_25294(x, y + h - 1, x + w, y + h, 0xFF4C9AFF);

		int pad = 4;
		int rowH = 18;
		int rowY = y + pad;
		for (int i = 0; i < templatesContextMenuActions.size(); i++) {
			TemplatesContextAction a = templatesContextMenuActions.get(i);
			boolean hovered = mouseX >= x && mouseX <= x + w && mouseY >= rowY && mouseY <= rowY + rowH;
			if (hovered) {
				guiGraphics.method_25294(x + 1, rowY, x + w - 1, rowY + rowH, 0x2A4C9AFF);
			}
			int col = (a != null && a.destructive) ? 0xFFDD6B6B : 0xFFE6E6E6;
			String label = (a != null) ? a.label : "";
			guiGraphics.method_51439(this.field_22793, class_2561.method_43470(label), x + 8, rowY + 5, col, false);
			rowY += rowH;
		}
	}

	private void renderTemplatesList(class_332 guiGraphics, int mouseX, int mouseY) {
		if (templatesListW <= 0 || templatesListH <= 0) return;

		// Card background
		guiGraphics.method_25294(templatesListX, templatesListY, templatesListX + templatesListW, templatesListY + templatesListH, 0x20101010);
		guiGraphics.method_73198(templatesListX, templatesListY, templatesListW, templatesListH, 0x30FFFFFF);

		if (templates.isEmpty()) {
			guiGraphics.method_27534(this.field_22793, class_2561.method_43470("No templates yet"), templatesListX + templatesListW / 2, templatesListY + templatesListH / 2 - 4, 0xFF8FA0B3);
			return;
		}

		int end = Math.min(templates.size(), templatesScrollRow + templatesVisibleRows);
		for (int i = templatesScrollRow; i < end; i++) {
			int rowY = templatesListY + (i - templatesScrollRow) * templatesRowH;
			boolean hovered = isMouseOverTemplatesList(mouseX, mouseY) && mouseY >= rowY && mouseY <= rowY + templatesRowH;
			boolean selected = (i == templatesSelectedIdx);

			// Selection shading wins over hover shading. A zero background means nothing is drawn.
			int bg = selected ? 0x22335368 : (hovered ? 0x1FFFFFFF : 0);
			if (bg != 0) {
				guiGraphics.method_25294(templatesListX + 1, rowY, templatesListX + templatesListW - 1, rowY + templatesRowH, bg);
			}
			if (selected) {
				guiGraphics.method_25294(templatesListX + 1, rowY, templatesListX + 3, rowY + templatesRowH, 0xFF4C9AFF);
			}

			WaypointTemplates.Template t = templates.get(i);
			if (t == null) continue;

			// Templates without a group or group icon show a grass block.
			String iconId = (t.group != null) ? (t.group.iconId != null ? t.group.iconId : "minecraft:grass_block") : "minecraft:grass_block";
			int iconX = templatesListX + 4;
			int iconY = rowY + Math.max(2, (templatesRowH - 16) / 2);
			WaypointIcons.renderIcon(guiGraphics, iconId, iconX, iconY);

			int count = (t.members != null) ? t.members.size() : 0;
			String name = (t.name != null) ? t.name : "Template";
			String countText = count + " wp";
			int countW = this.field_22793.method_1727(countText);

			int textX = templatesListX + 26;
			int textY = rowY + Math.max(2, (templatesRowH - 8) / 2);
			// The name width is the list width minus the 6 px right margin, the count text, the 26
			// px icon column and a 6 px gap. For example, listW 300 and countW 20 give 242.
			int maxNameW = Math.max(0, (templatesListW - 6) - countW - (textX - templatesListX) - 6);
			String drawName = name;
			// The name is truncated only when the ellipsis itself fits. Otherwise the full name is
			// drawn.
			if (this.field_22793.method_1727(name) > maxNameW && maxNameW > this.field_22793.method_1727("…")) {
				drawName = this.field_22793.method_27523(name, maxNameW - this.field_22793.method_1727("…")) + "…";
			}
			guiGraphics.method_51439(this.field_22793, class_2561.method_43470(drawName), textX, textY, 0xFFEAEAEA, false);
			guiGraphics.method_51439(this.field_22793, class_2561.method_43470(countText), templatesListX + templatesListW - 6 - countW, textY, 0xFF8FA0B3, false);
		}

		// Scroll indicator, only drawn when the list overflows.
		if (templates.size() > templatesVisibleRows) {
			int trackX = templatesListX + templatesListW - 3;
			int trackY0 = templatesListY + 1;
			int trackY1 = templatesListY + templatesListH - 1;
			int trackH = trackY1 - trackY0;
			// The thumb length is proportional to the visible share, with a minimum of 18 px. For
			// example, 5 of 20 visible on a 98 px track gives round(24.5) = 25.
			int thumbH = Math.max(18, (int) Math.round((templatesVisibleRows / (double) templates.size()) * trackH));
			// The floor of 1 avoids dividing by zero. Scroll row maxRow places the thumb at the
			// bottom of the track.
			int maxRow = Math.max(1, templates.size() - templatesVisibleRows);
			int thumbY = trackY0 + (int) Math.round((templatesScrollRow / (double) maxRow) * (trackH - thumbH));
			guiGraphics.method_25294(trackX, trackY0, trackX + 2, trackY1, 0x3FFFFFFF);
			guiGraphics.method_25294(trackX, thumbY, trackX + 2, thumbY + thumbH, 0xB0FFFFFF);
		}
	}

	private void buildHoplitePage(int startY, int btnH, int rowGap) {
		int y = startY;
		WwConfig cfg = rennoTecClient.getConfig();
		if (cfg != null) {
			// The Hoplite subsections below are built only while the master switch is on, so a
			// refresh is scheduled after toggling it.
			y = addToggleRow(y, btnH, rowGap, "Enable Hoplite features", "Master switch for Hoplite-related waypoints and tagging.", () -> cfg.hopliteEnabled, v -> { cfg.hopliteEnabled = v; rennoTecClient.saveConfig(); scheduleDeferredRefresh(); }, true);
			if (cfg.hopliteEnabled) {
				y = addHeader(y, "Auto supply drop");
				y = addToggleRowWithButton(y, btnH, rowGap,
						"Create waypoints",
						"Automatically creates supply drop waypoints.",
						() -> cfg.hopliteAutoSupplyDropWaypoints, v -> { cfg.hopliteAutoSupplyDropWaypoints = v; rennoTecClient.saveConfig(); },
						true, "Configure", () -> {
							class_310 mc = this.field_22787;
							if (mc != null) mc.method_1507(specialLabelStylist(this, HopliteAppearanceScreen.Kind.SUPPLY_DROP));
						});

				y += 10;
				y = addHeader(y, "Auto pick");
				y = addToggleRowWithButton(y, btnH, rowGap,
						"Create waypoints",
						"Creates a waypoint when you auto-pick an item.",
						() -> cfg.hopliteAutoPickCreatesWaypoint, v -> { cfg.hopliteAutoPickCreatesWaypoint = v; rennoTecClient.saveConfig(); },
						true, "Configure", () -> {
							class_310 mc = this.field_22787;
							if (mc != null) mc.method_1507(specialLabelStylist(this, HopliteAppearanceScreen.Kind.AUTO_PICK));
						});
			}
		}
	}

	private void buildHopliteExtrasPage(int startY, int btnH, int rowGap) {
		int y = startY;
		WwConfig cfg = rennoTecClient.getConfig();
		if (cfg != null) {
			y = addToggleRowWithButton(y, btnH, rowGap,
					"Toggle Sneak Improvements",
					"Improvements to toggle sneak.",
					() -> cfg.toggleSneakImprovements, v -> {
						cfg.toggleSneakImprovements = v;
						rennoTecClient.saveConfig();
					},
					true,
					"Configure",
					() -> {
						class_310 mc = this.field_22787;
						if (mc != null) mc.method_1507(new ToggleSneakConfigScreen(this));
					}
			);
			y = addToggleRowWithKeybindButton(y, btnH, rowGap, "Sign GUI popup", "When OFF, placing signs will not open the sign editor.", () -> cfg.signGuiPopup, v -> { cfg.signGuiPopup = v; rennoTecClient.saveConfig(); }, true, rennoTecClient.getSignGuiPopupToggleKey());
			y = addToggleRow(y, btnH, rowGap, "Show hidden potion effects (HUD)", "When ON, effects with hideParticles=true still show on the HUD.", () -> cfg.showHiddenPotionEffectsOnHud, v -> { cfg.showHiddenPotionEffectsOnHud = v; rennoTecClient.saveConfig(); }, true);
		}
	}

    // ── Import / Export page ──────────────────────────────────────────────────

    private void buildImportPage(int startY, int btnH, int rowGap) {
        int y = startY;

        // Search indexing builds both sub-tabs so every row exists. Otherwise sub-tab 0 shows
        // waypoint I/O, 1 shows settings I/O, and any other value shows neither.
        boolean showWaypointIo = searchIndexingMode || this.importSubTab == 0;
        boolean showSettingsIo = searchIndexingMode || this.importSubTab == 1;

        // ── Waypoints (wwaypoint I/O) ─────────────────────────────────────────
        if (showWaypointIo) {
            y = this.addHeader(startY, "Waypoints");
            GlassyButton rennotecIo = new GlassyButton(0, 0, 10, btnH,
                class_2561.method_43470("Open"), () -> {
                    // Opening a screen is skipped while the client reference is unset.
                    if (this.field_22787 != null) {
                        this.field_22787.method_1507(new WwImportExportScreen(this));
                    }
                });
            y = this.addSettingRow(y, btnH, rowGap,
                "Import / Export rennoTec",
                "Import/export your rennoTec data to .wwaypoint files or clipboard.",
                rennotecIo);
            putTip(rennotecIo,
                "Exports current world or all worlds.",
                "Imports from clipboard or file.");

            GlassyButton otherWorld = new GlassyButton(0, 0, 10, btnH,
                class_2561.method_43470("Open"), () -> {
                    if (this.field_22787 != null) {
                        this.field_22787.method_1507(new WwImportFromWorldScreen(this));
                    }
                });
            y = this.addSettingRow(y, btnH, rowGap,
                "Import From Another World",
                "Import waypoints from a different world/server into the current one.",
                otherWorld);

            GlassyButton xaeroImport = new GlassyButton(0, 0, 10, btnH,
                class_2561.method_43470("Open"), () -> {
                    if (this.field_22787 != null) {
                        this.field_22787.method_1507(new XaeroImportScreen(this));
                    }
                });
            y = this.addSettingRow(y, btnH, rowGap,
                "Import from Xaero's Minimap",
                "Imports Xaero minimap waypoints (xaero/minimap or mods/XaeroWaypoints).",
                xaeroImport);
            putTip(xaeroImport, "Read-only: does not modify Xaero files.");
        }

        // ── Settings (export/import + reset) ──────────────────────────────────
        if (showSettingsIo) {
            // The extra 10 px gap is added only when the waypoint section was built above.
            if (showWaypointIo) {
                y += 10; // extra spacing between top-level sections
            }
            y = this.addHeader(y, "Settings");

            GlassyButton exportSettings = new GlassyButton(0, 0, 10, btnH,
                class_2561.method_43470("Save"), this::exportConfigToFile);
            y = this.addSettingRow(y, btnH, rowGap,
                "Export settings",
                "Saves settings, defaults, pinned icons, and Waypoint Presets to a .wsettings file.",
                exportSettings);

            GlassyButton importSettings = new GlassyButton(0, 0, 10, btnH,
                class_2561.method_43470("Open"), this::importConfigFromFile);
            y = this.addSettingRow(y, btnH, rowGap,
                "Import settings",
                "Loads settings, defaults, pinned icons, and Waypoint Presets from a .wsettings file.",
                importSettings);

            // ── Reset ─────────────────────────────────────────────────────────────
            y += 6;
            y = this.addHeader(y, "Reset");

            GlassyButton resetAllBtn = new GlassyButton(0, 0, 10, btnH,
                class_2561.method_43470("Reset All"), () -> {
                    if (this.field_22787 != null) {
                        // Either answer replaces the dialog with a fresh settings screen. It keeps
                        // the same parent and page so the rebuilt widgets show the post-reset
                        // values. Scroll and import sub-tab are not carried over.
                        class_410 confirm = new class_410(confirmed -> {
                            if (confirmed) rennoTecClient.resetConfigToDefaults();
                            WwSettingsScreen next = new WwSettingsScreen(this.parent);
                            next.page = this.page;
                            this.field_22787.method_1507(next);
                        }, class_2561.method_43470("Reset all settings to default?"),
                           class_2561.method_43470("This cannot be undone."));
                        this.field_22787.method_1507(confirm);
                    }
                });
            y = this.addSettingRow(y, btnH, rowGap,
                "Reset All Settings", "Resets all rennoTec settings to defaults.", resetAllBtn);
            putTip(resetAllBtn, "Resets all rennoTec settings to defaults.");
        }
    }

    // ── WAYPOINT STYLIST ──────────────────────────────────────────────────────

    private void buildWaypointLabelStylistPage(int startY, int rowH, int rowGap) {
        buildLabelComposerPage(startY, rowH, rowGap);
    }

    /**
     * Resolves the active preset from the configured id. A missing or blank id, or one not found,
     * falls back to the default preset. The resolved id is written back, and the preset's
     * composition and globals are pushed into the config. A null composition or globals leaves the
     * config's current value in place.
     */
    private void syncActiveLabelPresetIntoConfig() {
        WwConfig cfg = rennoTecClient.getConfig();
        if (cfg == null) return;
        LabelPresetStore.ensureLoaded();
        LabelPreset preset = null;
        if (cfg.activeLabelPresetId != null && !cfg.activeLabelPresetId.isBlank()) {
            preset = LabelPresetStore.findById(cfg.activeLabelPresetId);
        }
        if (preset == null) {
            preset = LabelPresetStore.defaultPreset();
        }
        if (preset != null) {
            cfg.activeLabelPresetId = preset.id;
        }
        this.activeLabelPreset = preset;
        if (preset != null) {
            if (preset.composition != null) {
                cfg.defaultLabelComposition = LabelCompositions.deepCopy(preset.composition);
            }
            if (preset.globals != null) {
                LabelGlobals.copy(preset.globals).applyToConfig(cfg);
            }
        }
    }

    /**
     * Resets the active preset to its origin and mirrors the origin into the config. Returns false
     * when there is no config, no preset can be resolved, or the preset has neither an origin
     * composition nor origin globals.
     */
    private boolean resetActiveLabelPreset(WwConfig cfg) {
        if (cfg == null) return false;

        LabelPreset preset = this.activeLabelPreset;
        // Unlike the sync above, there is no fallback to the default preset here.
        if (preset == null && cfg.activeLabelPresetId != null && !cfg.activeLabelPresetId.isBlank()) {
            preset = LabelPresetStore.findById(cfg.activeLabelPresetId);
        }
        if (preset == null) return false;

        // Snapshot before the store reset, so waypoint copies can be refreshed from these old
        // values to the new ones.
        LabelComposition oldComp = LabelCompositions.deepCopy(preset.composition);
        LabelGlobals oldGlobals = LabelGlobals.copy(preset.globals);

        LabelComposition sourceComp = resetSourceCompositionForPreset(preset);
        LabelGlobals sourceGlobals = resetSourceGlobalsForPreset(preset);
        if (sourceComp == null && sourceGlobals == null) return false;

        LabelPresetStore.resetPresetToOrigin(preset.id);
        // The lookup may return null. That skips the id write-back and the waypoint refresh, but
        // the canvas reset and save still run.
        preset = LabelPresetStore.findById(preset.id);
        this.activeLabelPreset = preset;

        if (sourceComp != null) {
            cfg.defaultLabelComposition = LabelCompositions.deepCopy(sourceComp);
        }
        if (sourceGlobals != null) {
            LabelGlobals.copy(sourceGlobals).applyToConfig(cfg);
        }
        if (preset != null) {
            cfg.activeLabelPresetId = preset.id;
            refreshPresetBackedWaypointCopies(preset.id, oldComp, preset.composition, oldGlobals);
        }
        composerResetCanvasView();
        saveAfterStylistChange();
        return true;
    }

    @Override
    public void onPresetLibraryClosed() {
        LabelPresetStore.ensureLoaded();
        // In detached mode the config holds the waypoint's state and is left untouched. The active
        // preset follows the waypoint's source preset, or stays as it was when the waypoint has
        // none.
        if (detachedStylistActive()) {
            Waypoint waypoint = this.detachedStylistWaypoint;
            this.activeLabelPreset = waypoint != null && waypoint.hasSourcePresetId()
                ? LabelPresetStore.findById(waypoint.getSourcePresetId())
                : this.activeLabelPreset;
            return;
        }
        syncActiveLabelPresetIntoConfig();
    }

    @Override
    public void openPresetForEditing(String presetId) {
        WwConfig cfg = rennoTecClient.getConfig();
        // A null or blank id leaves the config alone, but the screen still switches to the stylist
        // page.
        if (cfg != null && presetId != null && !presetId.isBlank()) {
            cfg.activeLabelPresetId = presetId;
            rennoTecClient.saveConfig();
        }
        forceComposerStylist = true;
        stylistOpenAnimStartMs = System.currentTimeMillis();
        page = Page.WAYPOINTS_LABEL_STYLIST;
        contentScroll = 0;
        // Re-runs screen initialisation so the stylist page is rebuilt from the updated fields.
        method_25426();
    }

    private void prepareDetachedStylistConfig() {
        WwConfig cfg = rennoTecClient.getConfig();
        Waypoint waypoint = this.detachedStylistWaypoint;
        if (cfg == null || waypoint == null) return;
        cfg.ensureLabelComposition();
        // Captured only on the first call. Later calls would otherwise snapshot values already
        // overwritten by loadDetachedComposerStateFromWaypoint.
        if (!this.detachedStylistConfigPrepared) {
            this.detachedOriginalDefaultComposition = LabelCompositions.deepCopy(cfg.defaultLabelComposition);
            this.detachedOriginalGlobals = LabelGlobals.fromConfig(cfg);
            this.detachedStylistConfigPrepared = true;
        }
        loadDetachedComposerStateFromWaypoint(cfg);
    }

    private void loadDetachedComposerStateFromWaypoint(WwConfig cfg) {
        Waypoint waypoint = this.detachedStylistWaypoint;
        if (cfg == null || waypoint == null) return;

        // Composition priority: the waypoint's own, then the store's effective composition for it,
        // then the built-in default.
        LabelComposition comp = waypoint.hasLabelComposition()
            ? waypoint.getLabelComposition()
            : LabelPresetStore.effectiveComposition(waypoint, cfg);
        if (comp == null) {
            comp = LabelCompositions.defaultComposition();
        }
        cfg.defaultLabelComposition = LabelCompositions.deepCopy(comp);

        LabelGlobals globals = waypoint.hasLabelGlobals()
            ? waypoint.getLabelGlobals()
            : LabelPresetStore.effectiveGlobals(waypoint);
        // Globals priority: the waypoint's own, then effective globals, then the originals
        // captured on entry, then the current config.
        if (globals == null) {
            globals = this.detachedOriginalGlobals != null
                ? this.detachedOriginalGlobals
                : LabelGlobals.fromConfig(cfg);
        }
        LabelGlobals.copy(globals).applyToConfig(cfg);

        this.activeLabelPreset = waypoint.hasSourcePresetId()
            ? LabelPresetStore.findById(waypoint.getSourcePresetId())
            : null;
    }

    /**
     * For special kinds a waypoint without its own values is compared as null. For normal
     * waypoints, missing values inherit the source preset and so count as matching. No source
     * preset means no match.
     */
    private boolean detachedWaypointMatchesPreset() {
        Waypoint waypoint = this.detachedStylistWaypoint;
        if (waypoint == null) return false;
        HopliteAppearanceScreen.Kind specialKind = detachedSpecialWaypointKind();
        if (specialKind != null) {
            LabelComposition comp = waypoint.hasLabelComposition() ? waypoint.getLabelComposition() : null;
            LabelGlobals globals = waypoint.hasLabelGlobals() ? waypoint.getLabelGlobals() : null;
            return LabelCompositions.equals(comp, specialPresetComposition(specialKind))
                && LabelGlobals.equals(globals, specialPresetGlobals(specialKind));
        }
        LabelPreset preset = waypoint.hasSourcePresetId()
            ? LabelPresetStore.findById(waypoint.getSourcePresetId())
            : null;
        if (preset == null) return false;
        LabelComposition sourceComp = preset.composition;
        LabelGlobals sourceGlobals = preset.globals;
        LabelComposition wpComp = waypoint.hasLabelComposition() ? waypoint.getLabelComposition() : preset.composition;
        LabelGlobals wpGlobals = waypoint.hasLabelGlobals() ? waypoint.getLabelGlobals() : preset.globals;

        return LabelCompositions.equals(wpComp, sourceComp)
            && LabelGlobals.equals(wpGlobals, sourceGlobals);
    }

    /**
     * Same as detachedWaypointMatchesPreset, but sourced fields of the composition are ignored.
     * Globals are still compared in full.
     */
    private boolean detachedWaypointMatchesPresetIgnoringSourcedFields() {
        Waypoint waypoint = this.detachedStylistWaypoint;
        if (waypoint == null) return false;
        HopliteAppearanceScreen.Kind specialKind = detachedSpecialWaypointKind();
        if (specialKind != null) {
            LabelComposition comp = waypoint.hasLabelComposition() ? waypoint.getLabelComposition() : null;
            LabelGlobals globals = waypoint.hasLabelGlobals() ? waypoint.getLabelGlobals() : null;
            return LabelCompositions.equalsIgnoringSourcedFields(comp, specialPresetComposition(specialKind))
                && LabelGlobals.equals(globals, specialPresetGlobals(specialKind));
        }
        LabelPreset preset = waypoint.hasSourcePresetId()
            ? LabelPresetStore.findById(waypoint.getSourcePresetId())
            : null;
        if (preset == null) return false;
        LabelComposition wpComp = waypoint.hasLabelComposition() ? waypoint.getLabelComposition() : preset.composition;
        LabelGlobals wpGlobals = waypoint.hasLabelGlobals() ? waypoint.getLabelGlobals() : preset.globals;

        return LabelCompositions.equalsIgnoringSourcedFields(wpComp, preset.composition)
            && LabelGlobals.equals(wpGlobals, preset.globals);
    }

    /**
     * Compares the element of the live composer state in the config, not the stored waypoint,
     * against the same element of the preset.
     */
    private boolean detachedWaypointElementMatchesPreset(String kind) {
        Waypoint waypoint = this.detachedStylistWaypoint;
        WwConfig cfg = rennoTecClient.getConfig();
        if (waypoint == null || cfg == null || kind == null) return false;
        HopliteAppearanceScreen.Kind specialKind = detachedSpecialWaypointKind();
        if (specialKind != null) {
            LabelComposition presetComp = specialPresetComposition(specialKind);
            if (presetComp == null || cfg.defaultLabelComposition == null) return false;
            Object current = composerElementForKind(cfg.defaultLabelComposition, kind);
            Object source = composerElementForKind(presetComp, kind);
            return COMPOSER_UNDO_GSON.toJson(current).equals(COMPOSER_UNDO_GSON.toJson(source));
        }
        if (!waypoint.hasSourcePresetId()) return false;
        LabelPreset preset = LabelPresetStore.findById(waypoint.getSourcePresetId());
        if (preset == null || preset.composition == null || cfg.defaultLabelComposition == null) return false;
        Object current = composerElementForKind(cfg.defaultLabelComposition, kind);
        Object source = composerElementForKind(preset.composition, kind);
        return COMPOSER_UNDO_GSON.toJson(current).equals(COMPOSER_UNDO_GSON.toJson(source));
    }

    private LabelComposition resetSourceCompositionForPreset(LabelPreset preset) {
        return LabelPresetStore.originCompositionForPreset(preset);
    }

    private LabelGlobals resetSourceGlobalsForPreset(LabelPreset preset) {
        return LabelPresetStore.originGlobalsForPreset(preset);
    }

    /**
     * With an empty selection the whole waypoint is checked. Otherwise every selected element must
     * match.
     */
    private boolean detachedSelectionMatchesPreset() {
        if (this.composerSelection.isEmpty()) {
            return detachedWaypointMatchesPreset();
        }
        for (String kind : this.composerSelection) {
            if (!detachedWaypointElementMatchesPreset(kind)) {
                return false;
            }
        }
        return true;
    }

    private boolean primaryComposerSelectionMatchesPresetOrigin(LabelComposition comp) {
        LabelPreset preset = this.activeLabelPreset;
        if (preset == null || comp == null) return false;
        LabelComposition source = resetSourceCompositionForPreset(preset);
        if (source == null) return false;
        if (this.composerSelection.isEmpty()) {
            return LabelCompositions.equalsPresetOrigin(comp, source);
        }
        for (String kind : this.composerSelection) {
            Object current = composerElementForKind(comp, kind);
            Object origin = composerElementForKind(source, kind);
            if (!COMPOSER_UNDO_GSON.toJson(current).equals(COMPOSER_UNDO_GSON.toJson(origin))) {
                return false;
            }
        }
        return true;
    }

    private boolean primaryComposerGlobalsMatchPresetOrigin(WwConfig cfg) {
        LabelPreset preset = this.activeLabelPreset;
        if (preset == null || cfg == null) return false;
        LabelGlobals origin = resetSourceGlobalsForPreset(preset);
        if (origin == null) return false;
        return LabelGlobals.equals(currentLabelGlobalsSnapshot(cfg), origin);
    }

    /**
     * A missing origin part counts as matching. A preset with no origin composition and no origin
     * globals therefore always matches, which leaves reset disabled.
     */
    private boolean primaryComposerPresetMatchesResetSource(WwConfig cfg, LabelComposition comp) {
        LabelPreset preset = this.activeLabelPreset;
        if (preset == null || cfg == null) return false;
        LabelComposition originComp = resetSourceCompositionForPreset(preset);
        LabelGlobals originGlobals = resetSourceGlobalsForPreset(preset);
        boolean compositionMatches = originComp == null
            || LabelCompositions.equalsPresetOrigin(comp, originComp);
        boolean globalsMatches = originGlobals == null
            || LabelGlobals.equals(currentLabelGlobalsSnapshot(cfg), originGlobals);
        return compositionMatches && globalsMatches;
    }

    /**
     * Sets the active flag of the Apply and Reset buttons. Does nothing when neither button exists
     * on the current page.
     */
    private void refreshComposerPresetActionButtons(WwConfig cfg, LabelComposition comp) {
        if (this.composerPresetResetButton == null && this.composerApplyPresetButton == null) return;
        boolean hasSelectionForReset = !this.composerSelection.isEmpty();
        boolean detachedMode = detachedStylistActive();
        boolean detachedPresetCustomized = detachedMode && !hasSelectionForReset
            && !detachedWaypointMatchesPresetIgnoringSourcedFields();
        if (this.composerApplyPresetButton != null) {
            // Apply is offered only in detached, non-special mode, with nothing selected and a
            // customised waypoint that still has a source preset.
            this.composerApplyPresetButton.field_22763 = detachedMode && !hasSelectionForReset
                && !specialStylistActive()
                && this.detachedStylistWaypoint != null
                && this.detachedStylistWaypoint.hasSourcePresetId()
                && detachedPresetCustomized;
        }
        if (this.composerPresetResetButton == null) return;
        if (detachedMode) {
            this.composerPresetResetButton.field_22763 = this.detachedStylistWaypoint != null
                && (specialStylistActive() || this.detachedStylistWaypoint.hasSourcePresetId())
                && (hasSelectionForReset
                ? !detachedSelectionMatchesPreset()
                : detachedPresetCustomized);
        } else {
            // Per-element reset outside detached mode is allowed only for built-in presets.
            if (hasSelectionForReset) {
                this.composerPresetResetButton.field_22763 = this.activeLabelPreset != null
                    && this.activeLabelPreset.isBuiltIn()
                    && !primaryComposerSelectionMatchesPresetOrigin(comp);
                return;
            }
            this.composerPresetResetButton.field_22763 = this.activeLabelPreset != null
                && !primaryComposerPresetMatchesResetSource(cfg, comp);
        }
    }

    private String detachedWaypointName() {
        Waypoint waypoint = this.detachedStylistWaypoint;
        // Special waypoints take their name from the appearance template. The result is never
        // null.
        if (specialStylistActive()) {
            HopliteAppearanceScreen.Kind kind = this.specialStylistKind;
            WwConfig.HopliteAppearance appearance = specialAppearance(kind);
            return appearance != null && appearance.waypointName != null ? appearance.waypointName : "";
        }
        String name = waypoint != null ? waypoint.getName() : null;
        return name != null ? name : "";
    }

    private void setDetachedWaypointName(String raw) {
        Waypoint waypoint = this.detachedStylistWaypoint;
        if (waypoint == null) {
            return;
        }
        String next = raw != null ? raw : "";
        // For special waypoints the template is stored in the config appearance and the waypoint
        // gets a preview name. The config is saved even when the text is unchanged.
        if (specialStylistActive()) {
            HopliteAppearanceScreen.Kind kind = this.specialStylistKind;
            WwConfig.HopliteAppearance appearance = specialAppearance(kind);
            if (appearance != null) {
                appearance.waypointName = next;
                waypoint.setName(specialPreviewName(kind, next));
                rennoTecClient.saveConfig();
                if (this.detachedStylistOnSave != null) {
                    this.detachedStylistOnSave.run();
                }
            }
            return;
        }
        // Normal waypoints are saved and the callback runs only when the name actually changes.
        if (!next.equals(waypoint.getName())) {
            waypoint.setName(next);
            if (!specialStylistActive()) {
                rennoTecClient.saveWaypoints();
            }
            if (this.detachedStylistOnSave != null) {
                this.detachedStylistOnSave.run();
            }
        }
    }

    /**
     * Blank template for DEATH gives "☠ Latest Death". A SUPPLY_DROP template "Drop <#>" gives
     * "Drop 1". The switch has no default, so every Kind constant needs a case here.
     */
    private String specialPreviewName(HopliteAppearanceScreen.Kind kind, String template) {
        String value = template != null && !template.isBlank()
            ? template
            : switch (kind) {
                case AUTO_PICK -> "AutoPick";
                case DEATH -> "\u2620 <status> Death";
                case SUPPLY_DROP -> "Supply Drop <#>";
            };
        if (kind == HopliteAppearanceScreen.Kind.DEATH) {
            value = value.replace("<status>", "Latest").replace("<#>", "1");
        } else if (kind == HopliteAppearanceScreen.Kind.SUPPLY_DROP) {
            value = value.replace("<#>", "1");
        }
        return value;
    }

    /**
     * Replaces the waypoint's styling with the preset's and links it to the preset. Display mode
     * becomes BOTH when the preset renders blocks, otherwise LABEL_ONLY.
     */
    private void applyDetachedWaypointPreset(LabelPreset preset) {
        Waypoint waypoint = this.detachedStylistWaypoint;
        WwConfig cfg = rennoTecClient.getConfig();
        if (waypoint == null || preset == null || cfg == null) return;

        waypoint.setSourcePresetId(preset.id);
        waypoint.setLabelComposition(LabelCompositions.deepCopy(preset.composition));
        waypoint.setLabelGlobals(LabelGlobals.copy(preset.globals));
        waypoint.setLabelType(Waypoint.LabelType.STYLIST);
        waypoint.setDisplayMode(preset.blockRender ? Waypoint.DisplayMode.BOTH : Waypoint.DisplayMode.LABEL_ONLY);
        rennoTecClient.saveWaypoints();
        if (this.detachedStylistOnSave != null) {
            this.detachedStylistOnSave.run();
        }

        // The composer is reloaded from the waypoint. Undo/redo history and its baseline are
        // dropped because they describe the state from before the preset was applied.
        loadDetachedComposerStateFromWaypoint(cfg);
        this.composerUndoStack.clear();
        this.composerRedoStack.clear();
        this.composerUndoBaseline = null;
        this.composerUndoBaselineKey = "";
        method_25426();
    }

    private LabelGlobals currentLabelGlobalsSnapshot(WwConfig cfg) {
        return LabelGlobals.fromConfig(cfg);
    }

    private void persistActiveLabelPreset(WwConfig cfg, LabelComposition comp) {
        if (cfg == null || comp == null) {
            return;
        }
        LabelPreset preset = activeLabelPreset;
        // With no preset in memory, fall back to the id stored in the config; a blank id means
        // there is nothing to persist.
        if (preset == null && cfg.activeLabelPresetId != null && !cfg.activeLabelPresetId.isBlank()) {
            preset = LabelPresetStore.findById(cfg.activeLabelPresetId);
        }
        if (preset == null) {
            return;
        }
        LabelComposition oldComp = LabelCompositions.deepCopy(preset.composition);
        LabelGlobals oldGlobals = LabelGlobals.copy(preset.globals);
        LabelPresetStore.updatePreset(preset.id, comp, currentLabelGlobalsSnapshot(cfg));
        // Re-read from the store so the held preset reflects the update just written.
        activeLabelPreset = LabelPresetStore.findById(preset.id);
        // The composition and globals were copied before the update, so waypoints are compared
        // against the preset as it was before this save.
        refreshPresetBackedWaypointCopies(preset.id, oldComp, comp, oldGlobals);
    }

    private static void refreshPresetBackedWaypointCopies(String presetId, LabelComposition oldComp, LabelComposition newComp,
                                                          LabelGlobals oldGlobals) {
        if (presetId == null || rennoTecClient.waypointManager == null) {
            return;
        }
        boolean changed = false;
        for (Waypoint wp : rennoTecClient.waypointManager.getInternal()) {
            if (wp == null || !presetId.equals(wp.getSourcePresetId())) {
                continue;
            }
            // A waypoint with no composition of its own follows the preset, so it is treated as
            // matching the old preset composition.
            LabelComposition wpComp = wp.hasLabelComposition() ? wp.getLabelComposition() : oldComp;
            // Only waypoints still identical to the old preset (apart from sourced fields) take
            // the new look; customized copies are left alone.
            if (LabelCompositions.equalsIgnoringSourcedFields(wpComp, oldComp)) {
                // The new preset composition is used, but the waypoint keeps its own sourced
                // fields.
                LabelComposition refreshed = LabelCompositions.copyWithSourcedFieldsFrom(newComp, wpComp);
                wp.setLabelComposition(refreshed);
                changed = true;
            }
            // Globals equal to the old preset's are cleared so the waypoint follows the preset's
            // globals from now on.
            if (wp.hasLabelGlobals() && LabelGlobals.equals(wp.getLabelGlobals(), oldGlobals)) {
                wp.clearLabelGlobals();
                changed = true;
            }
        }
        // Waypoints are saved at most once per refresh, and only if at least one changed.
        if (changed) {
            rennoTecClient.saveWaypoints();
        }
    }

    private boolean applyDetachedWaypointChangesToPreset(WwConfig cfg, LabelComposition comp) {
        Waypoint waypoint = detachedStylistWaypoint;
        if (waypoint == null || cfg == null || comp == null || !waypoint.hasSourcePresetId()) {
            return false;
        }
        LabelPreset preset = LabelPresetStore.findById(waypoint.getSourcePresetId());
        if (preset == null) {
            return false;
        }
        LabelComposition oldComp = LabelCompositions.deepCopy(preset.composition);
        LabelGlobals oldGlobals = LabelGlobals.copy(preset.globals);
        LabelGlobals newGlobals = LabelGlobals.fromConfig(cfg);
        // Sourced fields come from the old preset, so values specific to this waypoint are not
        // written into the preset.
        LabelComposition presetComp = LabelCompositions.copyWithSourcedFieldsFrom(comp, oldComp);
        // If nothing differs from the stored preset, no write happens and the waypoint stays a
        // custom copy.
        if (LabelCompositions.equals(presetComp, oldComp) && LabelGlobals.equals(newGlobals, oldGlobals)) {
            return false;
        }
        if (!LabelPresetStore.updatePreset(preset.id, presetComp, newGlobals)) {
            return false;
        }

        activeLabelPreset = LabelPresetStore.findById(preset.id);
        // This runs before the open waypoint is reset, so that waypoint is still compared as it
        // stood before the reset.
        refreshPresetBackedWaypointCopies(preset.id, oldComp, presetComp, oldGlobals);

        // Transition the open waypoint from custom copy to preset-backed copy.
        waypoint.setSourcePresetId(preset.id);
        waypoint.clearLabelComposition();
        waypoint.clearLabelGlobals();
        waypoint.setLabelType(Waypoint.LabelType.STYLIST);
        rennoTecClient.saveWaypoints();
        if (detachedStylistOnSave != null) {
            detachedStylistOnSave.run();
        }

        loadDetachedComposerStateFromWaypoint(cfg);
        // Undo history would point at the custom copy just dropped, so it is discarded after
        // reloading from the waypoint.
        composerUndoStack.clear();
        composerRedoStack.clear();
        composerUndoBaseline = null;
        composerUndoBaselineKey = "";
        composerResetCanvasView();
        return true;
    }

    private boolean restoreDetachedWaypointElementFromPreset(WwConfig cfg, LabelComposition comp, String kind) {
        Waypoint waypoint = detachedStylistWaypoint;
        if (waypoint == null || comp == null || kind == null) {
            return false;
        }
        LabelComposition presetComp;
        HopliteAppearanceScreen.Kind specialKind = detachedSpecialWaypointKind();
        // Special waypoints take their baseline from the special preset and need no source preset
        // id.
        if (specialKind != null) {
            presetComp = specialPresetComposition(specialKind);
        } else {
            if (!waypoint.hasSourcePresetId()) {
                return false;
            }
            LabelPreset preset = LabelPresetStore.findById(waypoint.getSourcePresetId());
            if (preset == null || preset.composition == null) {
                return false;
            }
            presetComp = LabelCompositions.deepCopy(preset.composition);
        }
        // Only "icon", "text", "distance" and "shape" are restorable; any other kind returns false
        // without saving.
        switch (kind) {
            case "icon" -> comp.icon = presetComp.icon;
            case "text" -> comp.text = presetComp.text;
            case "distance" -> comp.distance = presetComp.distance;
            case "shape" -> comp.shape = presetComp.shape;
            default -> { return false; }
        }
        composerSave(cfg, comp);
        return true;
    }

    private void persistDetachedWaypointStyle(WwConfig cfg, LabelComposition comp) {
        Waypoint waypoint = detachedStylistWaypoint;
        if (waypoint == null || comp == null) {
            return;
        }
        // Stored as a copy so later composer edits do not change the waypoint until the next save.
        waypoint.setLabelComposition(LabelCompositions.deepCopy(comp));
        waypoint.setLabelGlobals(LabelGlobals.fromConfig(cfg));
        waypoint.setLabelType(Waypoint.LabelType.STYLIST);
        // Keep the block when the waypoint already shows one; otherwise show only the label.
        if (waypoint.getDisplayMode() != null && waypoint.getDisplayMode().includesBlock()) {
            waypoint.setDisplayMode(Waypoint.DisplayMode.BOTH);
        } else {
            waypoint.setDisplayMode(Waypoint.DisplayMode.LABEL_ONLY);
        }
        // Special stylist sessions only notify the caller; the waypoint list is not saved.
        if (specialStylistActive()) {
            if (detachedStylistOnSave != null) {
                detachedStylistOnSave.run();
            }
            return;
        }
        rennoTecClient.saveWaypoints();
        if (detachedStylistOnSave != null) {
            detachedStylistOnSave.run();
        }
    }

    private void restoreDetachedStylistConfig() {
        // Runs only once per prepared session; the flag is cleared even when no config is
        // available.
        if (!detachedStylistConfigPrepared) {
            return;
        }
        WwConfig cfg = rennoTecClient.getConfig();
        if (cfg != null) {
            cfg.defaultLabelComposition = LabelCompositions.deepCopy(detachedOriginalDefaultComposition);
            // Globals are restored only if they were captured.
            if (detachedOriginalGlobals != null) {
                LabelGlobals.copy(detachedOriginalGlobals).applyToConfig(cfg);
            }
        }
        detachedStylistConfigPrepared = false;
    }

    private void buildLabelPresetBar(WwConfig cfg, int x, int y, int w, int h) {
        LabelPresetStore.ensureLoaded();
        List<LabelPreset> presets = LabelPresetStore.visiblePresets();
        LabelPreset preset = activeLabelPreset;
        int barX = x - 6;
        int barW = w + 12;
        // The manage button is 28% of the width, clamped to 210..260. For example, w=800 gives
        // barW=812 and manageW=224, so selectorW=812-224-8=580. With w=600, 168 is raised to 210.
        int manageW = Math.min(260, Math.max(210, Math.round(w * 0.28f)));
        int gap = 8;
        // The selector never shrinks below 140, even if it then overlaps the manage button.
        int selectorW = Math.max(140, barW - manageW - gap);
        int selectorX = barX;
        int manageX = barX + barW - manageW;
        // While renaming, the edit box takes the selector's place in the bar.
        if (composerPresetRenameActive && preset != null) {
            composerPresetRenameBox = new OffsetEditBox(field_22793, selectorX, y, selectorW, h,
                    class_2561.method_43470("Preset name"), 2).withGlassyChrome().withCompactChrome();
            composerPresetRenameBox.method_1880(64);
            composerPresetRenameBox.method_1858(false);
            composerPresetRenameBox.method_1852(preset.name != null ? preset.name : "");
            composerPresetRenameBox.method_1863(v -> {
                LabelPreset current = activeLabelPreset;
                // The rename is applied as the text changes; blank or unchanged names are ignored,
                // and names are trimmed first.
                String n = v != null ? v.trim() : "";
                if (current != null && !n.isEmpty() && !n.equals(current.name)) {
                    LabelPresetStore.renamePreset(current.id, n);
                    current.name = n;
                }
            });
            method_37063(composerPresetRenameBox);
            composerPresetRenameBox.method_25365(true);
            method_25395(composerPresetRenameBox);
            composerPresetRenameBox.method_1872(false);
            composerPresetRenameBox.method_1884(0);
        } else {
            composerPresetRenameBox = null;
            GlassyDropdown<LabelPreset> presetDropdown = new GlassyDropdown<>(
                    selectorX, y, selectorW, h, presets, preset, LabelPresetStore::displayName,
                    p -> {
                        if (p == null) {
                            return;
                        }
                        cfg.activeLabelPresetId = p.id;
                        rennoTecClient.saveConfig();
                        // The page is reopened so the bar and composer rebuild around the newly
                        // chosen preset.
                        field_22787.method_1507(reopenCurrentPage());
                    }
            );
            // With no presets the dropdown is disabled.
            presetDropdown.field_22763 = !presets.isEmpty();
            if (preset != null) {
                // Rename is offered only when a preset is selected.
                presetDropdown.onHeaderDoubleClick(() -> { composerPresetRenameActive = true; method_25426(); });
            }
            method_37063(presetDropdown);
        }

        GlassyButton library = new GlassyButton(manageX, y, manageW, h,
                class_2561.method_43470("← Back to List"), () -> {
                    forceComposerStylist = false;
                    page = Page.WAYPOINTS_LABEL_STYLIST;
                    contentScroll = 0;
                    method_25426();
                });
        putTip(library, "Return to Waypoint Presets");
        method_37063(library);
    }

    private void buildDetachedLabelPresetBar(WwConfig cfg, int x, int y, int w, int h) {
        LabelPresetStore.ensureLoaded();
        List<LabelPreset> presets = LabelPresetStore.visiblePresets();
        Waypoint waypoint = detachedStylistWaypoint;
        // A waypoint's source preset takes priority over the screen's active preset, and the
        // result becomes the active preset.
        LabelPreset preset = waypoint != null && waypoint.hasSourcePresetId()
                ? LabelPresetStore.findById(waypoint.getSourcePresetId())
                : activeLabelPreset;
        activeLabelPreset = preset;
        int barX = x - 6;
        int barW = w + 12;
        int manageW = Math.min(260, Math.max(210, Math.round(w * 0.28f)));
        int gap = 8;
        int selectorW = Math.max(140, barW - manageW - gap);
        int selectorX = barX;
        int manageX = barX + barW - manageW;

        boolean waypointCustomized = waypoint != null && preset != null && !detachedWaypointMatchesPreset();
        Function<LabelPreset, String> detachedPresetLabel = p -> {
            String label = LabelPresetStore.displayName(p);
            // Only the selected preset's entry gets the suffix, and only when the waypoint differs
            // from it.
            return waypointCustomized && p != null && preset != null && p.id.equals(preset.id)
                    ? label + " [Customized]"
                    : label;
        };
        GlassyDropdown<LabelPreset> presetDropdown = new GlassyDropdown<>(
                selectorX, y, selectorW, h, presets, preset, detachedPresetLabel,
                p -> {
                    if (p != null) {
                        applyDetachedWaypointPreset(p);
                    }
                }
        );
        presetDropdown.field_22763 = !presets.isEmpty();
        method_37063(presetDropdown);
        GlassyButton library = new GlassyButton(manageX, y, manageW, h,
                class_2561.method_43470("Manage Presets"),
                () -> field_22787.method_1507(new PresetLibraryScreen(this)));
        method_37063(library);
    }

    private void composerExitPresetRename(boolean commit) {
        if (!composerPresetRenameActive) return;
        if (!commit && composerPresetRenameBox != null && activeLabelPreset != null) {
        }
        composerPresetRenameActive = false;
        composerPresetRenameBox = null;
        method_25426();
    }

	/**
	 * Builds the label composer page: the preset bar, the layers, canvas and properties panel
	 * geometry, and the properties content for no selection, several selected elements or a single
	 * one, followed by the pinned reset and apply buttons. Widget references and hit rects from
	 * the previous build are replaced or zeroed.
	 */
	private void buildLabelComposerPage(int startY, int rowH, int rowGap) {
		WwConfig cfg = rennoTecClient.getConfig();
		this.composerPropsTitle = "";
		this.composerPropsTitleIcon = null;
		this.composerPresetResetButton = null;
		this.composerApplyPresetButton = null;
		// The title and button fields are cleared before this check, so a missing config leaves no
		// references from the previous build.
		if (cfg == null) return;

		this.composerRowH = rowH;
		this.composerRowGap = rowGap;

		// The config's composition is made sure to exist before it is read, and a default
		// composition is used if it is still null.
		cfg.ensureLabelComposition();
		if (cfg.defaultLabelComposition == null) {
			cfg.defaultLabelComposition = LabelCompositions.defaultComposition();
		}

		restoreStylistPreviewColorFromConfig(cfg);
		composerEnsureAllElements(cfg);
		LabelComposition comp = cfg.defaultLabelComposition;
		composerEnsureSelection(comp);

		// Search indexing stops here, after the config state is normalised but before any layout
		// fields or widgets are changed.
		if (searchIndexingMode) {
			buildLabelComposerSearchIndex();
			return;
		}

		int outerX = this.panelLeft + 10;
		int outerW = Math.max(1, this.panelRight - this.panelLeft - 20);
		int outerGap = 12;
		int areaY = startY;

		// Preset bar at top
		int presetBarY = startY;
		// Special stylist mode has no preset bar, only a 10 px gap. The other modes reserve
		// max(18, rowH) for the bar plus 10 px.
		if (specialStylistActive()) {
			areaY = startY + 10;
		} else if (detachedStylistActive()) {
			HopliteAppearanceScreen.Kind _specialKind = detachedSpecialWaypointKind();
			if (_specialKind != null) {
				buildSpecialLabelPresetBar(_specialKind, outerX, presetBarY, outerW, Math.max(18, rowH));
			} else {
				buildDetachedLabelPresetBar(cfg, outerX, presetBarY, outerW, Math.max(18, rowH));
			}
			areaY = startY + Math.max(18, rowH) + 10;
		} else {
			buildLabelPresetBar(cfg, outerX, presetBarY, outerW, Math.max(18, rowH));
			areaY = startY + Math.max(18, rowH) + 10;
		}

		// Three horizontal panels separated by outerGap: layers → canvas → props.
		int areaH = Math.max(120, this.contentBottom - areaY);
		// At outerW 1000, layers is 160, props is 260, and the canvas gets 1000 - 160 - 260 - 24 =
		// 556. The floors of 130, 210 and 160 mean the panels can be wider in total than outerW
		// when outerW is below 524.
		int layersW = Math.min(160, Math.max(130, Math.round(outerW * 0.18f)));
		int propsW = Math.min(260, Math.max(210, Math.round(outerW * 0.28f)));
		int canvasW = Math.max(160, outerW - layersW - propsW - (outerGap * 2));

		// Palette panel is collapsed to zero size.
		this.composerPalettePanelX = outerX;
		this.composerPalettePanelY = areaY;
		this.composerPalettePanelW = 0;
		this.composerPalettePanelH = 0;

		this.composerLayersPanelX = outerX;
		this.composerLayersPanelY = areaY;
		this.composerLayersPanelW = layersW;
		this.composerLayersPanelH = areaH;

		this.composerCanvasX = this.composerLayersPanelX + this.composerLayersPanelW + outerGap;
		this.composerCanvasY = areaY;
		this.composerCanvasW = canvasW;
		this.composerCanvasH = areaH;

		this.composerPropsPanelX = this.composerCanvasX + this.composerCanvasW + outerGap;
		this.composerPropsPanelY = areaY;
		this.composerPropsPanelW = propsW;
		this.composerPropsPanelH = areaH;
		// Scrollable body starts below the title header
		this.composerPropsScrollTop = this.composerPropsPanelY + 74;
		// Scrollable body bottom should leave room for the panel's fixed footer.
		this.composerPropsScrollBottom = this.composerPropsPanelY + this.composerPropsPanelH - Math.max(16, rowH) - 32;
		this.composerPropsScrollContentBottom = this.composerPropsScrollTop; // updated during widget building

		// Clear the preview color picker hit rects
		composerSetRect(this.composerPreviewColorSwatchRect, 0, 0, 0, 0);
		composerSetRect(this.composerPreviewColorHexRect, 0, 0, 0, 0);
		composerSetRect(this.composerPreviewColorOverlayRect, 0, 0, 0, 0);

		// The preview distance index is reset to 1 on every build.
		this.composerPreviewDistIdx = 1;

		// ═══ PROPERTIES PANEL CONTENT ═══
		// Build content for selected element in the fixed properties panel
		int py = this.composerPropsPanelY + 28;

		if (this.composerSelection.isEmpty()) {
			this.composerPropsTitle = "Global";
			this.composerPropsTitleIcon = NAV_GLOBAL_ICON;
			this.composerPropsTitleX = this.composerPropsPanelX + 8;
			this.composerPropsTitleY = py;
			this.composerPropsTitleW = this.composerPropsPanelW - 16;
			// 42 px is reserved for the panel title drawn at composerPropsTitleY.
			py += 42;
			if (detachedStylistActive()) {
				OffsetEditBox waypointName = new OffsetEditBox(this.field_22793, 0, 0, 10, rowH,
						class_2561.method_43470("Waypoint Name"), 0).withGlassyChrome().withCompactChrome();
				waypointName.method_1880(64);
				waypointName.method_1858(false);
				waypointName.method_47404(class_2561.method_43470("Waypoint"));
				waypointName.method_1852(detachedWaypointName());
				waypointName.method_1875(0);
				waypointName.method_1884(0);
				waypointName.method_1863(this::setDetachedWaypointName);
				// Only death and supply-drop waypoints get a name hint. Every other kind gets
				// none.
				String nameHint = specialStylistActive() ? switch (this.specialStylistKind) {
					case DEATH -> "Death-only inserts: <status> becomes Latest/Old, <#> becomes the death number.";
					case SUPPLY_DROP -> "Supply-drop insert: <#> becomes the supply drop number.";
					default -> null;
				} : null;
				py = composerAddControlRow(py, rowH, rowGap, "Waypoint Name",
						nameHint, waypointName);
			}
			if (composerHasPreviewColorUsers(comp)) {
				int pickerX = this.composerPropsPanelX + 8;
				int pickerW = this.composerPropsPanelW - 16;
				int pickerPad = 6;
				int hueStripW = 12;
				// Example with a 260 px panel: pickerW is 244, maxSvByWidth is 202, the square is
				// capped at 128, the inner width is 146, and the offset is 49.
				int swatchSize = Math.max(14, rowH - 2);
				int hexBoxH = rowH;
				int maxSvByWidth = Math.max(80, pickerW - hueStripW - pickerPad - 24);
				int pickerSvSize = Math.min(maxSvByWidth, 128);
				int pickerInnerW = pickerSvSize + pickerPad + hueStripW;
				int pickerOffsetX = Math.max(0, (pickerW - pickerInnerW) / 2);
				int svX = pickerX + pickerOffsetX;

				addRowText(py, this.detachedStylistActive() ? "Waypoint Color" : "Preview Color", null, this.composerPropsPanelX + 8, this.composerPropsPanelW - 16, 12);
				py += 14;
				long animStartTs = this.composerColorPreviewAnimMs;
				boolean animExpanding = this.composerColorPreviewAnimExpanding;
				boolean openTarget = this.composerPreviewColorPickerOpen;
				// While closing, the overlay is still built for 180 ms after animStartTs so its
				// fade-out can play. Once that time passes and the picker is shut, no overlay
				// widget is added at all.
				boolean shouldRenderOverlay = openTarget || (!animExpanding && (System.currentTimeMillis() - animStartTs) < 180L);
				// A holder is used because the picker's drag handler must update the hex box,
				// which is created after the swatch.
				final class_342[] previewHexRef = new class_342[1];

				int hexY = py;
				int swatchX = svX;
				// The swatch is centred vertically in the hex row. With rowH 20, the swatch is 18
				// px and is offset by 1.
				int swatchY = hexY + Math.max(0, (hexBoxH - swatchSize) / 2);
				composerSetRect(this.composerPreviewColorSwatchRect, swatchX, swatchY, swatchSize, swatchSize);
				class_339 swatchBtn = new class_339(swatchX, swatchY, swatchSize, swatchSize, class_2561.method_43473()) {
					@Override
					protected void method_48579(class_332 g, int mouseX, int mouseY, float partialTick) {
						int rgb = ColorUtil.hsvToRgb(WwSettingsScreen.this.stylistPreviewHueDeg, WwSettingsScreen.this.stylistPreviewS, WwSettingsScreen.this.stylistPreviewV) & 0xFFFFFF;
						g.method_25294(method_46426(), method_46427(),
								method_46426() + this.method_25368(), method_46427() + this.method_25364(), 0xFF000000 | rgb);
						g.method_73198(method_46426(), method_46427(), this.method_25368(), this.method_25364(), 0x80FFFFFF);
					}
					@Override
					public boolean method_25402(class_11909 event, boolean doubleClick) {
						// Only a left click on an active, visible swatch inside its bounds toggles
						// the picker.
						if (event == null || !this.field_22763 || !this.field_22764 || event.method_74245() != 0) return false;
						if (!this.method_25405(event.comp_4798(), event.comp_4799())) return false;
						if (WwSettingsScreen.this.composerPreviewColorPickerOpen) {
							WwSettingsScreen.this.composerClosePreviewColorPicker();
						} else {
							WwSettingsScreen.this.composerOpenPreviewColorPicker();
						}
						return true;
					}
					@Override
					protected void method_47399(class_6382 out) {}
				};
				method_37063(swatchBtn);

				class_342 hexBox = new class_342(this.field_22793, swatchX + swatchSize + pickerPad, hexY,
						Math.max(60, pickerInnerW - swatchSize - pickerPad), hexBoxH, class_2561.method_43470("Preview Hex"));
				composerSetRect(this.composerPreviewColorHexRect, hexBox.method_46426(), hexBox.method_46427(), hexBox.method_25368(), hexBox.method_25364());
				hexBox.method_47404(class_2561.method_43470("#RRGGBB"));
				// Seven characters is exactly the length of "#RRGGBB".
				hexBox.method_1880(7);
				hexBox.method_1890(HexColorText::isValidEdit);
				composerSetPreviewHexValue(hexBox);
				// Partial or invalid text is ignored, so the preview colour keeps the last value
				// that parsed.
				hexBox.method_1863(v -> {
					Integer parsed = parsePreviewRgb(v);
					if (parsed != null) {
						composerSetPreviewRgb(parsed);
					}
				});
				previewHexRef[0] = hexBox;
				method_37063(hexBox);

				if (shouldRenderOverlay) {
					int overlayW = pickerInnerW + 16;
					int overlayH = pickerSvSize + 16;
					// The overlay is kept inside the properties panel with 8 px margins.
					// Vertically it sits under the hex row, is lifted to leave 10 px at the
					// bottom, and is never placed above panel top + 38. That floor wins when the
					// panel is too short.
					int overlayX = Math.min(Math.max(this.composerPropsPanelX + 8, swatchX - 8), this.composerPropsPanelX + this.composerPropsPanelW - overlayW - 8);
					int overlayY = Math.min(hexY + hexBoxH + 4, this.composerPropsPanelY + this.composerPropsPanelH - overlayH - 10);
					overlayY = Math.max(this.composerPropsPanelY + 38, overlayY);
					composerSetRect(this.composerPreviewColorOverlayRect, overlayX, overlayY, overlayW, overlayH);

					class_339 pickerWidget = new class_339(overlayX, overlayY, overlayW, overlayH, class_2561.method_43473()) {
						private boolean draggingSv = false;
						private boolean draggingHue = false;
						@Override
						protected void method_48579(class_332 g, int mouseX, int mouseY, float partialTick) {
							long elapsed = animExpanding ? Math.max(0L, System.currentTimeMillis() - animStartTs) : 200L;
							// When collapsing, this overwrites the 200 ms placeholder above, so
							// both directions measure time from animStartTs. p climbs to 1 over
							// 180 ms, or is 1 at once when animations are off. The cubic ease-out
							// gives 0.875 at p = 0.5.
							if (!animExpanding) elapsed = Math.max(0L, System.currentTimeMillis() - animStartTs);
							float p = !WwAnimations.enabled() ? 1f : Math.min(1f, elapsed / 180f);
							float opening = 1f - (float) Math.pow(1f - p, 3f);
							float alphaT = animExpanding ? opening : (1f - opening);
							if (alphaT <= 0.01f) return;
							int bx = method_46426();
							// While fading, the overlay is drawn up to 6 px higher than its hit
							// rect.
							int by = method_46427() - Math.round((1f - alphaT) * 6f);
							// Fill alpha peaks at 232, so the overlay is never fully opaque.
							int alpha = class_3532.method_15340(Math.round(232f * alphaT), 0, 232);
							int svXLocal = bx + 8;
							int svYLocal = by + 8;
							int hueXLocal = svXLocal + pickerSvSize + pickerPad;
							g.method_25294(bx - 2, by - 2, bx + overlayW + 2, by + overlayH + 2, Math.round(96f * alphaT) << 24);
							g.method_25294(bx, by, bx + overlayW, by + overlayH, (alpha << 24) | 0x101416);
							g.method_73198(bx, by, overlayW, overlayH, (Math.round(255f * alphaT) << 24) | 0x4DA3FF);

							int hueRgb = ColorUtil.hsvToRgb(WwSettingsScreen.this.stylistPreviewHueDeg, 1f, 1f) & 0xFFFFFF;
							g.method_25294(svXLocal, svYLocal, svXLocal + pickerSvSize, svYLocal + pickerSvSize, 0xFF000000 | hueRgb);
							// Up to 64 white strips fade from opaque on the left to clear on the
							// right. With a 100 px square, segW is 1, so strip 63 stretches from
							// x0 + 63 to the right edge to cover the remainder.
							int strips = Math.min(64, pickerSvSize);
							int segW = Math.max(1, pickerSvSize / strips);
							for (int i = 0; i < strips; i++) {
								int x0 = svXLocal + (i * segW);
								int x1 = (i == strips - 1) ? (svXLocal + pickerSvSize) : Math.min(svXLocal + pickerSvSize, x0 + segW);
								float t = strips <= 1 ? 1f : (float) i / (strips - 1);
								int aa = class_3532.method_15340(Math.round(255f * (1f - t)), 0, 255);
								g.method_25294(x0, svYLocal, x1, svYLocal + pickerSvSize, (aa << 24) | 0x00FFFFFF);
							}
							g.method_25296(svXLocal, svYLocal, svXLocal + pickerSvSize, svYLocal + pickerSvSize, 0, 0xFF000000);
							g.method_73198(svXLocal, svYLocal, pickerSvSize, pickerSvSize, 0xA0808080);
							// Saturation runs left to right, and value runs from 1 at the top to 0
							// at the bottom. Positions are scaled by size - 1 so a full value
							// lands on the last pixel, not past it.
							int selX = svXLocal + Math.round(class_3532.method_15363(WwSettingsScreen.this.stylistPreviewS, 0f, 1f) * (pickerSvSize - 1));
							int selY = svYLocal + Math.round(class_3532.method_15363(1f - WwSettingsScreen.this.stylistPreviewV, 0f, 1f) * (pickerSvSize - 1));
							g.method_25294(selX - 3, selY - 3, selX + 4, selY + 4, 0xFFFFFFFF);
							g.method_25294(selX - 2, selY - 2, selX + 3, selY + 3, 0xFF000000);

							for (int i = 0; i < pickerSvSize; i++) {
								// Dividing by size - 1 puts hue 0 on the top row and 360 on the
								// bottom row.
								float hDeg = (float) i / Math.max(1, pickerSvSize - 1) * 360f;
								int rgb = ColorUtil.hsvToRgb(hDeg, 1f, 1f) & 0xFFFFFF;
								g.method_25294(hueXLocal, svYLocal + i, hueXLocal + hueStripW, svYLocal + i + 1, 0xFF000000 | rgb);
							}
							g.method_73198(hueXLocal, svYLocal, hueStripW, pickerSvSize, 0xA0808080);
							int hueSelY = svYLocal + Math.round(class_3532.method_15363(WwSettingsScreen.this.stylistPreviewHueDeg / 360f, 0f, 1f) * (pickerSvSize - 1));
							g.method_25294(hueXLocal - 2, hueSelY - 1, hueXLocal + hueStripW + 2, hueSelY + 2, 0xFFFFFFFF);
							g.method_25294(hueXLocal - 1, hueSelY, hueXLocal + hueStripW + 1, hueSelY + 1, 0xFF000000);
						}
						private void applyMouse(double mx, double my) {
							int svXLocal = method_46426() + 8;
							int svYLocal = method_46427() + 8;
							if (draggingSv) {
								WwSettingsScreen.this.stylistPreviewS = (float) class_3532.method_15350((mx - svXLocal) / Math.max(1, pickerSvSize), 0.0, 1.0);
								WwSettingsScreen.this.stylistPreviewV = 1f - (float) class_3532.method_15350((my - svYLocal) / Math.max(1, pickerSvSize), 0.0, 1.0);
							} else if (draggingHue) {
								// Hue maps the full strip height to 0..360, matching the strip
								// drawn in the render method.
								WwSettingsScreen.this.stylistPreviewHueDeg = (float) class_3532.method_15350((my - svYLocal) / Math.max(1, pickerSvSize - 1), 0.0, 1.0) * 360f;
							}
							// After each change the stylist is notified and the hex field is
							// rewritten to show the picked colour.
							WwSettingsScreen.this.stylistOnPreviewColorChanged();
							WwSettingsScreen.this.composerSetPreviewHexValue(previewHexRef[0]);
						}
						@Override
						public boolean method_25402(class_11909 event, boolean doubleClick) {
							// Clicks are ignored while the picker is shut but still fading. Any
							// other click, such as a non-left button or one outside the overlay,
							// closes the picker and returns false, so other widgets can still take
							// it.
							if (!WwSettingsScreen.this.composerPreviewColorPickerOpen) return false;
							if (event == null || !this.field_22763 || !this.field_22764 || event.method_74245() != 0
									|| !this.method_25405(event.comp_4798(), event.comp_4799())) {
								WwSettingsScreen.this.composerClosePreviewColorPicker();
								return false;
							}
							int svXLocal = method_46426() + 8;
							int svYLocal = method_46427() + 8;
							int hueXLocal = svXLocal + pickerSvSize + pickerPad;
							// The hue strip is tested first. A click in the padding between the
							// two areas starts no drag, but applyMouse still runs and refreshes
							// the hex text.
							if (event.comp_4798() >= hueXLocal && event.comp_4798() < hueXLocal + hueStripW
									&& event.comp_4799() >= svYLocal && event.comp_4799() < svYLocal + pickerSvSize) {
								this.draggingHue = true;
							} else if (event.comp_4798() >= svXLocal && event.comp_4798() < svXLocal + pickerSvSize
									&& event.comp_4799() >= svYLocal && event.comp_4799() < svYLocal + pickerSvSize) {
								this.draggingSv = true;
							}
							applyMouse(event.comp_4798(), event.comp_4799());
							return true;
						}
						@Override
						public boolean method_25403(class_11909 event, double dragX, double dragY) {
							if (event == null || event.method_74245() != 0) return false;
							if (!this.draggingSv && !this.draggingHue) return false;
							applyMouse(event.comp_4798(), event.comp_4799());
							return true;
						}
						@Override
						public boolean method_25406(class_11909 event) {
							if (event == null || event.method_74245() != 0) return false;
							this.draggingSv = false;
							this.draggingHue = false;
							// Returning false leaves the release available to other widgets once
							// both drag flags are cleared.
							return false;
						}
						@Override
						public void method_25365(boolean focused) {
							// The overlay never keeps focus, so key input stays with the hex box
							// and other fields.
							super.method_25365(false);
						}
						@Override
						protected void method_47399(class_6382 out) {}
					};
					method_37063(pickerWidget);
				}
				py += hexBoxH + rowGap;
			}
			if (specialStylistActive()) {
				py += 8;
				py = composerAddSectionHeader(py, "Properties");
				if (specialStylistKind == HopliteAppearanceScreen.Kind.DEATH) {
					// The limit can be set from 1 to 32 and defaults to 8. It is saved first and
					// then enforced at once, so existing death waypoints are trimmed to it.
					py = composerAddControlRow(py, rowH, rowGap, "Max limit", null,
							new GlassyIntSlider(0, 0, 10, rowH,
									() -> { WwConfig c = rennoTecClient.getConfig(); return c != null ? c.deathWaypointLimit : 8; },
									v -> {
										WwConfig c = rennoTecClient.getConfig();
										if (c == null) return;
										c.deathWaypointLimit = v;
										rennoTecClient.saveConfig();
										rennoTecClient.enforceDeathWaypointLimitNow();
									},
									1, 32, 1, v -> class_2561.method_43470(Integer.toString(v)), 8));
				}
				py = composerAddControlRow(py, rowH, rowGap, "Delete on arrival", null,
						new ComposerSquareToggle(0, 0, rowH, rowH,
								() -> {
									WwConfig c = rennoTecClient.getConfig();
									if (c == null) return true;
									// A null per-kind setting counts as on, as does a missing
									// config.
									return switch (specialStylistKind) {
										case AUTO_PICK -> c.hopliteAutoPickDeleteOnArrivalDefault == null || c.hopliteAutoPickDeleteOnArrivalDefault;
										case DEATH -> c.deathWaypointDeleteOnArrivalDefault == null || c.deathWaypointDeleteOnArrivalDefault;
										case SUPPLY_DROP -> c.hopliteSupplyDropDeleteOnArrivalDefault == null || c.hopliteSupplyDropDeleteOnArrivalDefault;
									};
								},
								v -> {
									WwConfig c = rennoTecClient.getConfig();
									if (c == null) return;
									switch (specialStylistKind) {
										case AUTO_PICK -> c.hopliteAutoPickDeleteOnArrivalDefault = v;
										case DEATH -> c.deathWaypointDeleteOnArrivalDefault = v;
										case SUPPLY_DROP -> c.hopliteSupplyDropDeleteOnArrivalDefault = v;
									}
									rennoTecClient.saveConfig();
								}));
			} else if (detachedStylistActive() && detachedWaypointSupportsDeleteOnArrival()) {
				py += 8;
				py = composerAddSectionHeader(py, "Properties");
				py = composerAddControlRow(py, rowH, rowGap, "Delete on arrival", null,
						new ComposerSquareToggle(0, 0, rowH, rowH,
								this::detachedWaypointDeleteOnArrival,
								this::setDetachedWaypointDeleteOnArrival));
			}
			// Label settings go in properties panel
			py += 8;
			py = composerAddSectionHeader(py, "Label");

			// Label height can be set from 1 to 3 blocks in 0.1 steps and defaults to 2.5.
			py = composerAddControlRow(py, rowH, rowGap, "Label height", null,
					new RangedFloatSlider(0, 0, 10, rowH,
							() -> cfg.labelEyeOffset,
							v -> { cfg.labelEyeOffset = v; composerSave(cfg, comp); },
							1f, 3f, 0.1f, v -> class_2561.method_43470(String.format(Locale.ROOT, "%.1f blocks", v)), 2.5f, true));

			py += 8;
			// Null fade bounds are shown and edited as 0.
			py = composerAddControlRow(py, rowH, rowGap,
					"Fade Range (Blocks)", null,
					new GlassyRangeSlider(0, 0, 10, rowH,
							0f, 10f, 0.1f, 2f,
							() -> cfg.labelFadeStartBlocks != null ? cfg.labelFadeStartBlocks.floatValue() : 0f,
							() -> cfg.labelFadeEndBlocks != null ? cfg.labelFadeEndBlocks.floatValue() : 0f,
							(start, end) -> { cfg.labelFadeStartBlocks = start; cfg.labelFadeEndBlocks = end; composerSave(cfg, comp); },
							() -> class_2561.method_43470(String.format(Locale.ROOT, "%.1f \u2192 %.1f blocks",
									cfg.labelFadeStartBlocks != null ? cfg.labelFadeStartBlocks.floatValue() : 0f,
									cfg.labelFadeEndBlocks != null ? cfg.labelFadeEndBlocks.floatValue() : 0f))));

			py += 8;
			py = composerAddSectionHeader(py, "Centering");
			py = composerAddControlRow(py, rowH, rowGap, "Always Center X", null,
					new ComposerSquareToggle(0, 0, rowH, rowH,
							() -> cfg.labelStylistAlwaysCenterHorizontally,
							v -> {
								cfg.labelStylistAlwaysCenterHorizontally = v;
								// Turning this on recentres every kind at once. Turning it off
								// leaves positions where they are. Rects are recomputed after the
								// save so hit areas match the new layout.
								if (v) composerCenterAllElementKindsX(cfg, comp);
								composerSave(cfg, comp);
								composerComputeElementRects(cfg, comp);
							}));
			py = composerAddControlRow(py, rowH, rowGap, "Center When Done", null,
					new ComposerSquareToggle(0, 0, rowH, rowH,
							() -> cfg.labelStylistCenterWhenDone,
							v -> { cfg.labelStylistCenterWhenDone = v; composerSave(cfg, comp); }));

		} else if (this.composerSelection.size() >= 2) {
			// ── Multi-selection panel ──
			addRowText(py, this.composerSelection.size() + " selected", null, this.composerPropsPanelX + 8, this.composerPropsPanelW - 16, 20);
			py += 28;

			// Ensure rects are up to date before computing capture geometry.
			composerComputeElementRects(cfg, comp);

			// Snapshot per-element scales and world-space positions so every
			// slider step applies from the same captured baseline.
			final float[] multiScaleCapturedScale = new float[4];
			final float[] multiScaleCapturedScaleY = new float[4];
			final float[] multiScaleCapturedOffX = new float[4];
			final float[] multiScaleCapturedOffY = new float[4];
			final float[] multiScaleCapturedWorldX = new float[4];
			final float[] multiScaleCapturedWorldY = new float[4];
			// Slider value is tracked separately from the element scales.
			final double[] multiScaleCenterWorld = new double[] { 0d, 0d };
			final float[] multiScaleV = new float[] { 1.0f };

			Runnable recaptureMultiScale = () -> {
				composerComputeElementRects(cfg, comp);
				Map<String, Float> natY = composerNaturalYWorld(cfg, comp);
				float[] bounds = composerSelectionBoundsF();
				// The 0.01 floor keeps the world-space division finite.
				float previewScale = Math.max(0.01f, composerPreviewScale(cfg));
				// With no bounds, the previous captured centre is kept.
				if (bounds != null) {
					// Bounds are read as x, y, w, h in screen space and converted to world space
					// around the canvas view centre. For example, x = 100 and w = 40 give a screen
					// centre of 120. With a view centre of 200 and a scale of 2, that gives world
					// -40.
					multiScaleCenterWorld[0] = (bounds[0] + bounds[2] * 0.5f - composerCanvasViewCenterX()) / previewScale;
					multiScaleCenterWorld[1] = (bounds[1] + bounds[3] * 0.5f - composerCanvasViewCenterY(cfg)) / previewScale;
				}
				for (int _si = 0; _si < 4; _si++) {
					String _sk = composerKindForIndex(_si);
					Object _any = composerElementForKind(comp, _sk);
					multiScaleCapturedScale[_si] = _any != null ? composerElementScale(_any) : 1.0f;
					multiScaleCapturedScaleY[_si] = _any != null ? composerElementScaleY(_any) : 1.0f;
					multiScaleCapturedOffX[_si] = _any != null ? composerOffsetX(_any) : 0f;
					multiScaleCapturedOffY[_si] = _any != null ? composerOffsetY(_any) : 0f;
					Float ny = natY.get(_sk);
					multiScaleCapturedWorldX[_si] = comp.groupOffsetX + multiScaleCapturedOffX[_si];
					// World Y is the element's natural Y plus the group offset and its own offset.
					// A kind with no natural Y is treated as 0.
					multiScaleCapturedWorldY[_si] = (ny != null ? ny : 0f) + comp.groupOffsetY + multiScaleCapturedOffY[_si];
				}
				// The slider returns to 1 because the new snapshot is the baseline every later
				// step is scaled from.
				multiScaleV[0] = 1.0f;
			};
			recaptureMultiScale.run();

			RangedFloatSlider scaleAllSlider = new RangedFloatSlider(
					0, 0, 10, rowH,
					() -> multiScaleV[0],
					v -> {
						multiScaleV[0] = v;
						float effV = v;
						// Clamp so every selected element stays within the 0.25–2.0 scale range.
						for (int i = 0; i < 4; i++) {
							String kk = composerKindForIndex(i);
							if (!this.composerSelection.contains(kk)) continue;
							// The floor keeps the division finite when a captured scale is zero.
							float cs = Math.max(0.0001f, multiScaleCapturedScale[i]);
							effV = Math.min(effV, 2.0f / cs);
							effV = Math.max(effV, 0.25f / cs);
						}
						final float fV = effV;
						composerApplySelectionScaleFromSnapshot(
								cfg, comp, this.composerSelection,
								multiScaleCapturedScale,
								multiScaleCapturedScaleY,
								multiScaleCapturedWorldX,
								multiScaleCapturedWorldY,
								multiScaleCenterWorld[0],
								multiScaleCenterWorld[1],
								fV);
						composerSave(cfg, comp);
					},
					0.25f, 2.0f, 0.05f,
					v -> class_2561.method_43470(String.format(Locale.ROOT, "\u00D7%.2f", v)), 1.0f
			).withLifecycle(recaptureMultiScale, () -> {
				// Save, then re-snapshot so the next change starts from the settled baseline.
				composerSave(cfg, comp);
				recaptureMultiScale.run();
			});

			py = composerAddControlRow(py, rowH, rowGap, "Scale all", null, scaleAllSlider);

			GlassyButton reflow = new GlassyButton(0, 0, 10, rowH,
					class_2561.method_43470("Reset transforms"), () -> {
				// Only element offsets and scales are reset. The group offset is left untouched,
				// and kinds with no element are skipped.
				for (String k : this.composerSelection) {
					Object el = composerElementForKind(comp, k);
					if (el == null) continue;
					composerSetOffsets(el, 0f, 0f);
					composerSetElementScale(el, 1f);
				}
				composerSave(cfg, comp);
			});
			py = composerAddControlRow(py, rowH, rowGap, "Reset", null, reflow);
		} else {
			// ═══ SINGLE SELECTION — render into properties panel ═══
			Object selected = composerElementForKind(comp, this.composerSelectedKind);
			// If the selected kind has no element, the panel gets no title and no rows, only the
			// reset buttons below.
			if (selected != null) {
				ElementStyle style = composerStyle(selected);

				this.composerPropsTitle = composerKindLabel(this.composerSelectedKind);
				this.composerPropsTitleIcon = composerLayerIcon(this.composerSelectedKind);
				this.composerPropsTitleX = this.composerPropsPanelX + 8;
				this.composerPropsTitleY = py;
				this.composerPropsTitleW = this.composerPropsPanelW - 16;
				py += 42;

				// A hidden layer shows a notice instead of its editing controls.
				if (!composerIsVisible(comp, this.composerSelectedKind)) {
					py = composerAddDisabledLayerNotice(py, rowH, rowGap, cfg, comp, this.composerSelectedKind);
				} else {
					boolean isShape = selected instanceof ShapeElement;

					if (!isShape) {
						py = composerAddControlRow(py, rowH, rowGap, "Scale", null,
								new RangedFloatSlider(0, 0, 10, rowH,
										() -> composerElementScale(selected),
										v -> { composerMutatePreservingCenters(cfg, comp, () -> composerSetElementScale(selected, v)); composerSave(cfg, comp); },
										0.25f, 2.0f, 0.05f, v -> class_2561.method_43470(String.format(Locale.ROOT, "%.2f", v)), 1.0f));

						if (selected instanceof TextElement) {
							boolean detachedText = detachedStylistActive();
							OffsetEditBox defaultText = new OffsetEditBox(this.field_22793, 0, 0, 10, rowH,
									class_2561.method_43470(detachedText ? "Waypoint Name" : "Default Text"), 0).withGlassyChrome().withCompactChrome();
							defaultText.method_1880(64);
							defaultText.method_1858(false);
							defaultText.method_47404(class_2561.method_43470(detachedText ? "Waypoint" : "wWaypoint"));
							defaultText.method_1852(detachedText ? detachedWaypointName() : composerDefaultTextFieldValue(cfg));
							defaultText.method_1875(0);
							defaultText.method_1884(0);
							defaultText.method_1863(v -> {
								if (detachedText) {
									setDetachedWaypointName(v);
								} else {
									// The sanitised text is kept as the draft and also stored as
									// the default label name.
									composerDefaultTextDraft = sanitizeDefaultNameInput(v);
									cfg.labelTextDefaultName = composerDefaultTextDraft;
									composerSave(cfg, comp);
								}
							});
							py = composerAddControlRow(py, rowH, rowGap, detachedText ? "Waypoint Name" : "Default Text", null, defaultText);
							py = composerAddControlRow(py, rowH, rowGap, "Text Shadow", null,
									new ComposerSquareToggle(0, 0, rowH, rowH,
											() -> style.shadowEnabled,
											v -> {
												style.shadowEnabled = v;
												// Turning shadow on always resets its opacity to 70.
												// Turning it off keeps the last opacity.
												if (v) style.shadowOpacityPercent = 70;
												composerSave(cfg, comp);
											}));
						}
						if (selected instanceof IconElement icon) {
							py = composerAddIconTextAndSourceControls(py, rowH, rowGap, cfg, comp, icon, style);
						}

						py += 4;
						py = composerAddSectionHeader(py, "Element options");
						py += 4;

						String backgroundDisclosureKey = composerDisclosureKey(this.composerSelectedKind, "background");
						py = composerAddLeadControlRow(py, rowH, rowGap, "Background", null,
								new ComposerSquareToggle(0, 0, rowH, rowH,
										() -> style.backgroundEnabled,
										v -> {
											// The disclosure animation starts before the change
											// and the page rebuild, so the group's progress is
											// measured from the toggle.
											composerStartDisclosureAnimation(backgroundDisclosureKey, v);
											composerMutatePreservingCenters(cfg, comp, () -> style.backgroundEnabled = v);
											composerSave(cfg, comp);
											this.method_25426();
										}));
						// The group is still built while it animates closed, until its progress
						// drops to 0.001 or below.
						float backgroundProgress = composerDisclosureProgress(backgroundDisclosureKey, style.backgroundEnabled);
						if (style.backgroundEnabled || backgroundProgress > 0.001f) {
							int groupStart = py;
							composerBeginDisclosureGroup(backgroundDisclosureKey);
							py = composerAddControlRow(py, rowH, rowGap, "Use waypoint color", null,
									new ComposerSquareToggle(0, 0, rowH, rowH,
											() -> style.coloredFill,
											v -> {
												style.coloredFill = v;
												// This timestamp is the same
												// composerColorPreviewAnimMs that the preview picker
												// overlay reads for its open and close timing.
												this.composerColorPreviewAnimMs = System.currentTimeMillis();
												composerSave(cfg, comp);
												this.method_25426();
											}));
							py = composerAddControlRow(py, rowH, rowGap, "BG Opacity", null,
									new PercentSlider(0, 0, 10, rowH, () -> style.opacityPercent,
											v -> { style.opacityPercent = v; composerSave(cfg, comp); }, v -> class_2561.method_43470(v + "%"), 50));
							py = composerAddControlRow(py, rowH, rowGap, "Padding (%)", null,
									new PercentSlider(0, 0, 10, rowH, () -> style.paddingPercent,
											v -> { composerMutatePreservingCenters(cfg, comp, () -> style.paddingPercent = v); composerSave(cfg, comp); }, v -> class_2561.method_43470(v + "%"), 10));
							py = composerEndDisclosureGroup(backgroundDisclosureKey, groupStart, py, style.backgroundEnabled);
						}
						py += 8;
						py = composerAddSectionHeader(py, "Outline");
						String outlineDisclosureKey = composerDisclosureKey(this.composerSelectedKind, "outline");
						py = composerAddLeadControlRow(py, rowH, rowGap, "Outline", null,
								new ComposerSquareToggle(0, 0, rowH, rowH,
										() -> style.outlineEnabled,
										v -> {
											composerStartDisclosureAnimation(outlineDisclosureKey, v);
											composerMutatePreservingCenters(cfg, comp, () -> style.outlineEnabled = v);
											composerSave(cfg, comp);
											this.method_25426();
										}));
						float outlineProgress = composerDisclosureProgress(outlineDisclosureKey, style.outlineEnabled);
						if (style.outlineEnabled || outlineProgress > 0.001f) {
							int groupStart = py;
							composerBeginDisclosureGroup(outlineDisclosureKey);
							py = composerAddControlRow(py, rowH, rowGap, "Use waypoint color", null,
									new ComposerSquareToggle(0, 0, rowH, rowH,
											() -> style.coloredOutline,
											v -> {
												style.coloredOutline = v;
												this.composerColorPreviewAnimMs = System.currentTimeMillis();
												composerSave(cfg, comp);
												this.method_25426();
											}));
							py = composerAddControlRow(py, rowH, rowGap, "Outline Thickness", null,
									new PercentSlider(0, 0, 10, rowH, () -> class_3532.method_15340(style.outlineThicknessPercent, 0, 100),
											v -> { composerMutatePreservingCenters(cfg, comp, () -> style.outlineThicknessPercent = class_3532.method_15340(v, 0, 100)); composerSave(cfg, comp); }, v -> class_2561.method_43470(v + "%"), 50));
							py = composerEndDisclosureGroup(outlineDisclosureKey, groupStart, py, style.outlineEnabled);
						}
						// Text and icon elements get their shadow row above, so this section
						// covers the remaining kinds.
						if (!(selected instanceof TextElement) && !(selected instanceof IconElement)) {
							py += 6;
							py = composerAddSectionHeader(py, "Text");
							py = composerAddControlRow(py, rowH, rowGap, "Text Shadow", null,
									new ComposerSquareToggle(0, 0, rowH, rowH,
											() -> style.shadowEnabled,
											v -> {
												style.shadowEnabled = v;
												if (v) style.shadowOpacityPercent = 70;
												composerSave(cfg, comp);
											}));
							if (selected instanceof DistanceElement distance) {
								py = composerAddControlRow(py, rowH, rowGap, "Shorten Distance", null,
										new ComposerSquareToggle(0, 0, rowH, rowH,
												() -> distance.shortenDistance,
												v -> { distance.shortenDistance = v != null && v; composerSave(cfg, comp); }));
							}
						}
					}

					if (selected instanceof ShapeElement shape) {
						py = composerAddSectionHeader(py, "Shape");
						py = composerAddControlRow(py, rowH, rowGap, "Type", null,
								new GlassyDropdown<>(0, 0, 10, rowH, List.of(
										ShapeElement.Type.SQUARE, ShapeElement.Type.CIRCLE,
										ShapeElement.Type.DIAMOND, ShapeElement.Type.TRIANGLE),
										shape.type,
										t -> switch (t) {
											case SQUARE -> "Square";
											case CIRCLE -> "Circle";
											case DIAMOND -> "Diamond";
											case TRIANGLE -> "Triangle";
										},
										t -> { composerMutatePreservingCenters(cfg, comp, () -> shape.type = t != null ? t : ShapeElement.Type.SQUARE); composerSave(cfg, comp); }));
						// Scales within 0.001 of each other count as uniform, unless a choice for
						// this kind has already been stored in composerShapeUniformScaleByKind.
						boolean inferredUniformScale = Math.abs(shape.scaleX - shape.scaleY) < 0.001f;
						boolean uniformScale = this.composerShapeUniformScaleByKind.getOrDefault(this.composerSelectedKind, inferredUniformScale);
						String shapeScaleDisclosureKey = composerDisclosureKey(this.composerSelectedKind, "shape-scale-axis");
						py = composerAddControlRow(py, rowH, rowGap, "Uniform Scale", null,
								new ComposerSquareToggle(0, 0, rowH, rowH,
										() -> uniformScale,
										v -> {
											this.composerShapeUniformScaleByKind.put(this.composerSelectedKind, v);
											composerStartDisclosureAnimation(shapeScaleDisclosureKey, !v);
											// Turning uniform on copies X into Y. Turning it off
											// leaves both values as they are.
											if (v) {
												composerMutatePreservingCenters(cfg, comp, () -> shape.scaleY = shape.scaleX);
												composerSave(cfg, comp);
											}
											this.method_25426();
										}));
						py = composerAddControlRow(py, rowH, rowGap, "Scale X", null,
								new RangedFloatSlider(0, 0, 10, rowH,
										() -> shape.scaleX,
										v -> {
											// The slider value is clamped again, so Scale X stays
											// within 0.25..2.0 even if the slider passes something
											// outside its range.
											float next = class_3532.method_15363(v, 0.25f, 2.0f);
											composerMutatePreservingCenters(cfg, comp, () -> {
												shape.scaleX = next;
												// uniformScale is the value captured when this page
												// was built, not the toggle's live state.
												if (uniformScale) shape.scaleY = next;
											});
											composerSave(cfg, comp);
										},
										0.25f, 2.0f, 0.05f, v -> class_2561.method_43470(String.format(Locale.ROOT, "%.2f", v)), 1.0f));
						float shapeScaleProgress = composerDisclosureProgress(shapeScaleDisclosureKey, !uniformScale);
						if (!uniformScale || shapeScaleProgress > 0.001f) {
							int groupStart = py;
							composerBeginDisclosureGroup(shapeScaleDisclosureKey);
							py = composerAddControlRow(py, rowH, rowGap, "Scale Y", null,
									new RangedFloatSlider(0, 0, 10, rowH,
											() -> shape.scaleY,
											v -> { composerMutatePreservingCenters(cfg, comp, () -> shape.scaleY = class_3532.method_15363(v, 0.25f, 2.0f)); composerSave(cfg, comp); },
											0.25f, 2.0f, 0.05f, v -> class_2561.method_43470(String.format(Locale.ROOT, "%.2f", v)), 1.0f));
							py = composerEndDisclosureGroup(shapeScaleDisclosureKey, groupStart, py, !uniformScale);
						}
						py = composerAddControlRow(py, rowH, rowGap, "Rotate", null,
								new GlassyTextureButton(0, 0, 10, rowH,
										class_2561.method_43470("Rotate 90 degrees"), () -> ROTATE_ICON, 16, 2, () -> {
											// The result always stays in 0..359. For example, 270
											// becomes 0, and a stored -180 becomes 270.
											composerMutatePreservingCenters(cfg, comp, () -> shape.rotationDeg = (((shape.rotationDeg + 90) % 360) + 360) % 360);
											composerSave(cfg, comp);
										}).withAccentSquare());
						py += 6;
						py = composerAddSectionHeader(py, "Fill");
						py = composerAddControlRow(py, rowH, rowGap, "Use waypoint color", null,
								new ComposerSquareToggle(0, 0, rowH, rowH,
										() -> shape.coloredFill,
										v -> {
											shape.coloredFill = v;
											this.composerColorPreviewAnimMs = System.currentTimeMillis();
											composerSave(cfg, comp);
											this.method_25426();
										}));
						py = composerAddControlRow(py, rowH, rowGap, "Fill opacity", null,
								new PercentSlider(0, 0, 10, rowH, () -> shape.fillOpacityPercent,
										v -> { shape.fillOpacityPercent = v; composerSave(cfg, comp); }, v -> class_2561.method_43470(v + "%"), 50));
						py += 8;
						py = composerAddSectionHeader(py, "Outline");
						String shapeOutlineDisclosureKey = composerDisclosureKey(this.composerSelectedKind, "shape-outline");
						py = composerAddLeadControlRow(py, rowH, rowGap, "Outline", null,
								new ComposerSquareToggle(0, 0, rowH, rowH,
										() -> shape.outlineEnabled,
										v -> {
											composerStartDisclosureAnimation(shapeOutlineDisclosureKey, v);
											composerMutatePreservingCenters(cfg, comp, () -> shape.outlineEnabled = v);
											composerSave(cfg, comp);
											this.method_25426();
										}));
						float shapeOutlineProgress = composerDisclosureProgress(shapeOutlineDisclosureKey, shape.outlineEnabled);
						if (shape.outlineEnabled || shapeOutlineProgress > 0.001f) {
							int groupStart = py;
							composerBeginDisclosureGroup(shapeOutlineDisclosureKey);
							py = composerAddControlRow(py, rowH, rowGap, "Use waypoint color", null,
									new ComposerSquareToggle(0, 0, rowH, rowH,
											() -> shape.coloredOutline,
											v -> {
												shape.coloredOutline = v;
												this.composerColorPreviewAnimMs = System.currentTimeMillis();
												composerSave(cfg, comp);
												this.method_25426();
											}));
							py = composerAddSectionHeader(py, "Outline options");
							py = composerAddControlRow(py, rowH, rowGap, "Outline opacity", null,
									new PercentSlider(0, 0, 10, rowH, () -> shape.outlineOpacityPercent,
											v -> { shape.outlineOpacityPercent = v; composerSave(cfg, comp); }, v -> class_2561.method_43470(v + "%"), 100));
							py = composerAddControlRow(py, rowH, rowGap, "Outline Thickness", null,
									new PercentSlider(0, 0, 10, rowH, () -> shape.outlineThicknessPercent,
											v -> { composerMutatePreservingCenters(cfg, comp, () -> shape.outlineThicknessPercent = v); composerSave(cfg, comp); }, v -> class_2561.method_43470(v + "%"), 50));
							py = composerEndDisclosureGroup(shapeOutlineDisclosureKey, groupStart, py, shape.outlineEnabled);
						}
					}

					py = composerAddVisibilityRules(py, rowH, rowGap, cfg, comp, selected);
				}
			}
		} // end single-element


		// ── Reset buttons pinned at the bottom of the properties panel ──
		boolean hasSelectionForReset = !this.composerSelection.isEmpty();
		boolean detachedMode = detachedStylistActive();
		// "Customized" is only checked in detached mode with nothing selected, which is when the
		// whole preset can be restored or applied.
		boolean detachedPresetCustomized = detachedMode && !hasSelectionForReset && !detachedWaypointMatchesPresetIgnoringSourcedFields();
		// The button is at most 240 px wide, centred, and sits 8 px above the panel bottom. A 260
		// px panel gives 240 px, inset by 10.
		int resetPropW = Math.min(240, this.composerPropsPanelW - 16);
		int resetPropX = this.composerPropsPanelX + (this.composerPropsPanelW - resetPropW) / 2;
		int resetPropY = this.composerPropsPanelY + this.composerPropsPanelH - rowH - 8;
		String resetPropLabel;
		if (detachedMode && !hasSelectionForReset) {
			resetPropLabel = "Restore Preset";
		} else if (detachedMode && this.composerSelection.size() == 1) {
			// composerSelection keeps insertion order, so iterator().next() is the first kind that
			// was selected.
			resetPropLabel = "Restore " + composerKindLabel(this.composerSelection.iterator().next()) + " Properties";
		} else if (detachedMode) {
			resetPropLabel = "Restore Selected Properties";
		} else if (!hasSelectionForReset) {
			resetPropLabel = "Reset Preset";
		} else if (this.composerSelection.size() == 1) {
			resetPropLabel = "Reset " + composerKindLabel(this.composerSelection.iterator().next()) + " Properties";
		} else {
			resetPropLabel = "Reset Selected Properties";
		}
		Runnable resetPropsAction = detachedMode ? () -> {
			Waypoint w = this.detachedStylistWaypoint;
			if (w == null) return;
			// Per-element restores trigger a rebuild only when something actually changed. This
			// branch does not run the save callback.
			if (hasSelectionForReset) {
				boolean changed = false;
				for (String kind : this.composerSelection) {
					changed |= restoreDetachedWaypointElementFromPreset(cfg, comp, kind);
				}
				if (changed) this.method_25426();
				return;
			}
			HopliteAppearanceScreen.Kind specialKind = detachedSpecialWaypointKind();
			if (specialKind != null) {
				// Only special stylist mode copies the default appearance into the live one before
				// it is applied to the waypoint. A null target keeps the current colour and falls
				// back to LABEL_ONLY with distance shown.
				if (specialStylistActive()) {
					WwConfig.HopliteAppearance defaults = defaultSpecialAppearance(specialKind);
					WwConfig.HopliteAppearance target = specialAppearance(specialKind);
					copySpecialAppearanceInto(defaults, target);
					w.setName(specialPreviewName(specialKind, target != null ? target.waypointName : ""));
					w.setColor(target != null ? target.fixedColorRgb : w.getColor());
					w.setDisplayMode(target != null && target.displayMode != null ? target.displayMode : Waypoint.DisplayMode.LABEL_ONLY);
					w.setShowDistanceOverride(target == null || target.showDistance);
				}
				w.clearSourcePresetId();
				w.setLabelComposition(specialPresetComposition(specialKind));
				w.setLabelGlobals(specialPresetGlobals(specialKind));
				w.setLabelType(Waypoint.LabelType.STYLIST);
			} else {
				// If the source preset can no longer be found, the waypoint is left unchanged, but
				// the save callback and the state reload below still run.
				LabelPreset preset = w.hasSourcePresetId() ? LabelPresetStore.findById(w.getSourcePresetId()) : null;
				if (preset != null) {
					w.clearLabelComposition();
					w.clearLabelGlobals();
					w.setLabelType(Waypoint.LabelType.STYLIST);
					rennoTecClient.saveWaypoints();
				}
			}
			if (this.detachedStylistOnSave != null) {
				this.detachedStylistOnSave.run();
			}
			composerResetCanvasView();
			loadDetachedComposerStateFromWaypoint(cfg);
			this.method_25426();
		} : () -> {
			if (hasSelectionForReset) {
				// Reset only the selected elements.
				for (String kind : this.composerSelection) {
					// A kind with no preset origin to restore from falls back to the plain element
					// reset.
					if (!composerResetElementFromPresetOrigin(comp, kind)) {
						composerResetElement(comp, kind);
					}
				}
				composerSave(cfg, comp);
				this.method_25426();
				return;
			}
			// Reset operates on the active preset's source, not default composition.
			resetActiveLabelPreset(cfg);
			this.method_25426();
		};
		// In detached mode the apply-to-preset button sits above the reset button.
		if (detachedMode && !hasSelectionForReset && !specialStylistActive()) {
			int applyPresetY = resetPropY - rowH - 6;
			ComposerResetButton applyPresetBtn = new ComposerResetButton(resetPropX, applyPresetY, resetPropW, rowH,
					class_2561.method_43470("Apply Changes to Preset"),
					() -> {
						if (applyDetachedWaypointChangesToPreset(cfg, comp)) {
							this.method_25426();
						}
					},
					true,
					APPLY_TO_ALL_ICON);
			// It is enabled only when the waypoint came from a preset and now differs from it.
			applyPresetBtn.field_22763 = this.detachedStylistWaypoint != null
					&& this.detachedStylistWaypoint.hasSourcePresetId()
					&& detachedPresetCustomized;
			this.composerApplyPresetButton = applyPresetBtn;
			method_37063(applyPresetBtn);
			putTip(applyPresetBtn, "Save changes to this preset.");
		}
		ComposerResetButton resetPropsBtn = detachedMode
				? new ComposerResetButton(resetPropX, resetPropY, resetPropW, rowH,
						class_2561.method_43470(resetPropLabel), resetPropsAction, true)
				: new ComposerResetButton(resetPropX, resetPropY, resetPropW, rowH,
						class_2561.method_43470(resetPropLabel), resetPropsAction);
		if (detachedMode) {
			resetPropsBtn.field_22763 = this.detachedStylistWaypoint != null
					&& (specialStylistActive() || this.detachedStylistWaypoint.hasSourcePresetId())
					&& (hasSelectionForReset ? !detachedSelectionMatchesPreset() : detachedPresetCustomized);
		} else if (hasSelectionForReset) {
			// Outside detached mode, resetting a selection is only enabled for built-in presets
			// whose selection differs from the preset's origin.
			resetPropsBtn.field_22763 = this.activeLabelPreset != null && this.activeLabelPreset.isBuiltIn() && !primaryComposerSelectionMatchesPresetOrigin(comp);
		} else {
			resetPropsBtn.field_22763 = this.activeLabelPreset != null && !primaryComposerPresetMatchesResetSource(cfg, comp);
		}
		this.composerPresetResetButton = resetPropsBtn;
		method_37063(resetPropsBtn);
		putTip(resetPropsBtn, detachedMode
				? (hasSelectionForReset ? "Restore selected properties." : "Restore from preset.")
				: (hasSelectionForReset ? "Resets the selected element's properties to defaults." : "Resets this preset's composition and globals to its saved source."));

		// This runs last, after every row is added, so the final content bottom is known.
		updateComposerPropsScrollPositions();
	}

    private void buildSpecialLabelPresetBar(HopliteAppearanceScreen.Kind kind, int x, int y, int w, int h) {
        // Kinds without a named case show the plain "Preset" label.
        String presetName = switch (kind) {
            case AUTO_PICK -> "Preset: Autopick";
            case DEATH -> "Preset: Death";
            case SUPPLY_DROP -> "Preset: Supply Drop";
            default -> "Preset";
        };
        class_339 locked = new class_339(x, y, w, h, class_2561.method_43470(presetName)) {
            @Override protected void method_48579(class_332 g, int mx, int my, float pt) {
                int bx = this.method_46426(), by = this.method_46427(), bw = this.method_25368(), bh = this.method_25364();
                g.method_25294(bx, by, bx + bw, by + bh, 0x30101010);
                // The top edge uses alpha 0x80 while the other three edges use 0x40.
                g.method_25294(bx, by, bx + bw, by + 1, 0x804C9AFF);
                g.method_25294(bx, by + bh - 1, bx + bw, by + bh, 0x404C9AFF);
                g.method_25294(bx, by, bx + 1, by + bh, 0x404C9AFF);
                g.method_25294(bx + bw - 1, by, bx + bw, by + bh, 0x404C9AFF);
                // Text is centred for an 8-pixel line height. Example: height 20 puts it 6 pixels
                // below the top.
                g.method_51439(WwSettingsScreen.this.field_22793, this.method_25369(), bx + 8, by + (bh - 8) / 2, 0xFFEAEAEA, false);
            }
            @Override protected void method_47399(class_6382 builder) { }
        };
        locked.field_22763 = false;
        this.method_37063(locked);
    }

    private int composerAddIconTextAndSourceControls(int contentY, int controlH, int rowGap,
                                                    WwConfig cfg, LabelComposition comp, IconElement icon,
                                                    ElementStyle style) {
        int y = contentY + 6;
        y = composerAddSectionHeader(y, "Text");

        y = composerAddControlRow(y, controlH, rowGap, "Icon source", null,
            new GlassyDropdown<>(
                0,
                0,
                10,
                controlH,
                List.of(IconElement.Source.FIRST_LETTER, IconElement.Source.BLOCK, IconElement.Source.CUSTOM),
                icon.source,
                v -> switch (v) { case BLOCK -> "Block"; case CUSTOM -> "Custom"; default -> "Initial"; },
                v -> {
                    IconElement.Source next = v != null ? v : IconElement.Source.FIRST_LETTER;
                    boolean wasBlock = icon.source == IconElement.Source.BLOCK;
                    icon.source = next;
                    // Switching into BLOCK from another source always resets the icon to the
                    // default block. Reselecting BLOCK keeps a chosen block and rewrites only a
                    // default one.
                    if (next == IconElement.Source.BLOCK && (!wasBlock || WaypointIcons.isDefaultBlockIcon(icon.iconId))) {
                        icon.iconId = "rennotec:default_block";
                    }
                    composerSave(cfg, comp);
                    this.method_25426();
                }
            )
        );
        if (icon.source == IconElement.Source.BLOCK) {
            var iconPicker = new GlassyIconButton(0, 0, 10, controlH, () -> {
                if (this.field_22787 != null) {
                    // A null or blank icon id opens the picker on the default block. The button's
                    // icon and label use the same fallback.
                    String current = (icon.iconId != null && !icon.iconId.isBlank()) ? icon.iconId : "rennotec:default_block";
                    this.field_22787.method_1507(new IconPickerScreen(this, id -> {
                        icon.iconId = id;
                        composerSave(cfg, comp);
                    }, false, current));
                }
            }, () -> (icon.iconId != null && !icon.iconId.isBlank()) ? icon.iconId : "rennotec:default_block",
                () -> class_2561.method_43470(WaypointIcons.displayName((icon.iconId != null && !icon.iconId.isBlank()) ? icon.iconId : "rennotec:default_block")));
            y = composerAddControlRow(y, controlH, rowGap, "Block icon", null, iconPicker);
        } else if (icon.source == IconElement.Source.CUSTOM) {
            var customPicker = new GlassyButton(0, 0, 10, controlH,
                class_2561.method_43470(icon.customIconFile != null && !icon.customIconFile.isBlank() ? icon.customIconFile : "(none)"),
                () -> {
                    if (this.field_22787 != null) {
                        String current = icon.customIconFile != null ? icon.customIconFile : "";
                        this.field_22787.method_1507(new CustomIconPickerScreen(this, name -> {
                            // A null from the picker is stored as an empty string, which the
                            // button shows as "(none)".
                            icon.customIconFile = name != null ? name : "";
                            composerSave(cfg, comp);
                        }, current));
                    }
                });
            y = composerAddControlRow(y, controlH, rowGap, "Custom icon", null, customPicker);
        } else {
            y = composerAddControlRow(y, controlH, rowGap, "Text Shadow", null,
                new ComposerSquareToggle(0, 0, controlH, controlH, () -> style.shadowEnabled, v -> {
                    style.shadowEnabled = v;
                    // Turning the shadow on always resets its opacity to 70 percent. Turning it
                    // off leaves the stored opacity untouched.
                    if (v) style.shadowOpacityPercent = 70;
                    composerSave(cfg, comp);
                }));
            y = composerAddControlRow(y, controlH, rowGap, "Capitalize", null,
                new ComposerSquareToggle(0, 0, controlH, controlH, () -> icon.capitalizeInitial, v -> { icon.capitalizeInitial = v; composerSave(cfg, comp); }));
            y = composerAddControlRow(y, controlH, rowGap, "Square BG", null,
                new ComposerSquareToggle(0, 0, controlH, controlH, () -> icon.squareBackground, v -> { icon.squareBackground = v; composerSave(cfg, comp); }));
        }
        return y;
    }

    private void composerResetElement(LabelComposition comp, String kind) {
        if (comp == null || kind == null) return;
        switch (kind) {
            case "icon" -> {
                IconElement n = new IconElement();
                n.visible = true;
                n.source = IconElement.Source.FIRST_LETTER;
                n.capitalizeInitial = true;
                n.squareBackground = true;
                // Each reset builds a fresh visible element and places it before attaching it. An
                // unknown kind leaves the composition unchanged.
                composerNormalizeEnabledElementPosition(comp, n, true);
                comp.icon = n;
            }
            case "text" -> {
                TextElement n = new TextElement();
                n.visible = true;
                n.source = TextElement.Source.WAYPOINT_NAME;
                composerNormalizeEnabledElementPosition(comp, n, true);
                comp.text = n;
            }
            case "distance" -> {
                DistanceElement n = new DistanceElement();
                n.visible = true;
                n.alwaysShow = true;
                composerNormalizeEnabledElementPosition(comp, n, true);
                comp.distance = n;
            }
            case "shape" -> {
                ShapeElement n = new ShapeElement();
                n.visible = true;
                composerNormalizeEnabledElementPosition(comp, n, true);
                comp.shape = n;
            }
        }
    }

    private boolean composerResetElementFromPresetOrigin(LabelComposition comp, String kind) {
        LabelComposition source = resetSourceCompositionForPreset(activeLabelPreset);
        // Returns false, leaving comp untouched, when there is no source composition for the
        // active preset or it lacks this element.
        if (comp == null || source == null || kind == null) return false;
        Object sourceElement = composerElementForKind(source, kind);
        if (sourceElement == null) return false;
        switch (kind) {
            // Round-tripping through Gson builds a separate element, so later edits to comp do not
            // reach the preset's source composition.
            case "icon" -> comp.icon = COMPOSER_UNDO_GSON.fromJson(COMPOSER_UNDO_GSON.toJson(sourceElement), IconElement.class);
            case "text" -> comp.text = COMPOSER_UNDO_GSON.fromJson(COMPOSER_UNDO_GSON.toJson(sourceElement), TextElement.class);
            case "distance" -> comp.distance = COMPOSER_UNDO_GSON.fromJson(COMPOSER_UNDO_GSON.toJson(sourceElement), DistanceElement.class);
            case "shape" -> comp.shape = COMPOSER_UNDO_GSON.fromJson(COMPOSER_UNDO_GSON.toJson(sourceElement), ShapeElement.class);
            default -> { return false; }
        }
        return true;
    }

    private void buildLabelComposerSearchIndex() {
        // The entries below are filed under this header. Names such as "Text Shadow", "Icon
        // source", "Capitalize" and "Square BG" match the row labels used in the composer.
        currentSectionHeader = "Labels";
        recordSearchEntry("Add icon", "Restore the icon element to the composition.");
        recordSearchEntry("Add text", "Restore the text element to the composition.");
        recordSearchEntry("Add distance", "Restore the distance element to the composition.");
        recordSearchEntry("Add shape", "Show the shape element in the composition.");
        recordSearchEntry("Shape type", "Pick the shape primitive (square, circle, diamond, triangle).");
        recordSearchEntry("Colored Fill", "Use the waypoint color for this element's fill.");
        recordSearchEntry("Colored Outline", "Use the waypoint color for this element's outline.");
        recordSearchEntry("Outline", "Toggle, color, and width of the shape outline.");
        recordSearchEntry("Rotate", "Rotate the shape 90° clockwise.");
        recordSearchEntry("Preview Color", "Sets the editor preview color for colored fills and outlines.");
        recordSearchEntry("Label height", "How high above the waypoint the label appears.");
        recordSearchEntry("Fade Range (Blocks)", "Fade labels when close.");
        recordSearchEntry("Always Center X", "Keep elements centered on the X axis while editing.");
        recordSearchEntry("Center When Done", "Center the full composition when closing the stylist.");
        recordSearchEntry("Scale", "Scales the selected element.");
        recordSearchEntry("Hide when near", "Hide the selected layer within 20 blocks.");
        recordSearchEntry("Show only when facing", "Only show the selected layer while facing the waypoint.");
        recordSearchEntry("Background", "Show or hide the selected element background.");
        recordSearchEntry("BG Opacity", "Background opacity for the selected element.");
        recordSearchEntry("Padding", "Background padding for the selected element.");
        recordSearchEntry("Text Shadow", "Enable a shadow for the selected element.");
        recordSearchEntry("Icon source", "Switch between initial and block icon.");
        recordSearchEntry("Capitalize", "Capitalize the first-letter initial.");
        recordSearchEntry("Square BG", "Use a square background for the initial icon.");
    }

    private static float easeInOutCubic(float t) {
        t = class_3532.method_15363(t, 0.0f, 1.0f);
        // Symmetric cubic ease in and out: t = 0.25 gives 0.0625, t = 0.5 gives 0.5, and t = 0.75
        // gives 0.9375.
        return t < 0.5f ? 4.0f * t * t * t : 1.0f - (float) Math.pow(-2.0f * t + 2.0f, 3) / 2.0f;
    }

    private String composerDisclosureKey(String section, String property) {
        // Blank parts fall back to fixed words. A null section and property give the key
        // "global:group", so such groups share one state.
        String s = section == null || section.isBlank() ? "global" : section;
        String p = property == null || property.isBlank() ? "group" : property;
        return s + ":" + p;
    }

    private float composerDisclosureProgress(String key, boolean expanded) {
        if (key == null || key.isBlank()) return expanded ? 1.0f : 0.0f;
        ComposerDisclosureState state = composerDisclosureStates.get(key);
        if (state == null) {
            state = new ComposerDisclosureState(expanded ? 1.0f : 0.0f);
            composerDisclosureStates.put(key, state);
        } else if (!state.active && state.targetExpanded != expanded) {
            state.progress = expanded ? 1.0f : 0.0f;
            state.startProgress = state.progress;
            state.targetProgress = state.progress;
            state.targetExpanded = expanded;
        }
        return state.progress;
    }

    private void composerStartDisclosureAnimation(String key, boolean expanded) {
        if (key == null || key.isBlank()) return;
        if (!WwAnimations.enabled()) {
            ComposerDisclosureState state = composerDisclosureStates.get(key);
            if (state == null) {
                state = new ComposerDisclosureState(expanded ? 1.0f : 0.0f);
                composerDisclosureStates.put(key, state);
            }
            state.progress = expanded ? 1.0f : 0.0f;
            state.startProgress = state.progress;
            state.targetProgress = state.progress;
            state.targetExpanded = expanded;
            state.active = false;
            return;
        }
        long now = System.currentTimeMillis();
        ComposerDisclosureState state = composerDisclosureStates.get(key);
        // With no stored state, the animation starts from the opposite end, so the first toggle of
        // a group still plays a full open or close instead of jumping.
        float current = state != null ? state.current(now) : (expanded ? 0.0f : 1.0f);
        if (state == null) {
            state = new ComposerDisclosureState(current);
            composerDisclosureStates.put(key, state);
        }
        state.startProgress = current;
        state.progress = current;
        state.targetProgress = expanded ? 1.0f : 0.0f;
        state.targetExpanded = expanded;
        state.startMs = now;
        // Marked active only if start and target differ by more than 0.001, so toggling to the
        // state already shown starts no animation and leaves nothing to tick.
        state.active = Math.abs(state.targetProgress - state.startProgress) > 0.001f;
    }

    private boolean updateComposerDisclosureAnimations() {
        // Does nothing outside the label stylist page or before any group has been measured.
        if (page != Page.WAYPOINTS_LABEL_STYLIST || composerDisclosureStates.isEmpty()) return false;
        // With animations turned off, any running animation finishes at once at its target, and
        // the result reports whether anything moved.
        if (!WwAnimations.enabled()) {
            boolean changed = false;
            for (ComposerDisclosureState state : composerDisclosureStates.values()) {
                if (state.active) {
                    state.progress = state.targetProgress;
                    state.startProgress = state.targetProgress;
                    state.active = false;
                    changed = true;
                }
            }
            return changed;
        }
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (ComposerDisclosureState state : composerDisclosureStates.values()) {
            if (!state.active) continue;
            float before = state.progress;
            state.progress = state.current(now);
            if (Math.abs(before - state.progress) > 0.001f) changed = true;
            // Once DURATION_MS has passed, the state is pinned to its target and deactivated, and
            // that counts as a change even when the last tick barely moved.
            if (now - state.startMs >= ComposerDisclosureState.DURATION_MS) {
                state.progress = state.targetProgress;
                state.active = false;
                changed = true;
            }
        }
        return changed;
    }

    private void composerBeginDisclosureGroup(String key) {
        composerPropsActiveDisclosureKey = key;
    }

    private int composerEndDisclosureGroup(String key, int contentCursorY, int fullContentY, boolean visible) {
        // The active key is cleared before measuring, so rows added after this call fall outside
        // the group.
        composerPropsActiveDisclosureKey = null;
        float progress = composerDisclosureProgress(key, visible);
        // Collapse the group's height proportionally to the current disclosure progress.
        int animatedCursor = contentCursorY + Math.round(Math.max(0, fullContentY - contentCursorY) * progress);
        composerDisclosureClips.put(key, new ComposerDisclosureClip(contentCursorY, fullContentY, animatedCursor));
        // The scroll bottom only ever grows here, to the largest animated end of any group
        // measured.
        composerPropsScrollContentBottom = Math.max(composerPropsScrollContentBottom, animatedCursor);
        return animatedCursor;
    }

    private int composerAddControlRow(int y, int controlH, int rowGap, String label, String hint, class_339 control) {
        int leftX = composerPropsPanelX + 8;
        int rowW = Math.max(1, composerPropsPanelW - 16);
        boolean wideTextBox = control instanceof class_342;
        // Text boxes get a label of 35 percent of the row, at least 48. Other controls get half
        // the row, capped at 110. Example: rowW 200 gives 70 for a text box and 100 otherwise.
        int labelW = wideTextBox ? Math.max(48, Math.round(rowW * 0.35f)) : Math.min(110, Math.round(rowW * 0.5f));
        int controlGap = 8;
        int controlX = leftX + labelW + controlGap;
        int controlW = Math.max(40, rowW - labelW - controlGap);
        boolean numericSlider = control instanceof RangedFloatSlider
            || control instanceof PercentSlider
            || control instanceof RangedIntSlider
            || control instanceof GlassyRangeSlider;
        boolean squareToggle = control instanceof ComposerSquareToggle;
        boolean squareButton = control instanceof GlassyTextureButton textureButton && textureButton.prefersSquareControl();
        // Sliders take the full row width under their label. Square toggles and square buttons are
        // pinned to the right edge, and the label gets the space left over.
        if (numericSlider) {
            labelW = rowW;
            controlX = leftX + 4;
            controlW = Math.max(60, rowW - 8);
        } else if (squareToggle) {
            controlW = 14;
            controlX = leftX + rowW - controlW - 8;
            labelW = Math.max(40, controlX - leftX - controlGap);
        } else if (squareButton) {
            controlW = controlH;
            controlX = leftX + rowW - controlW - 8;
            labelW = Math.max(40, controlX - leftX - controlGap);
        }
        composerAddRowText(y, label, hint, leftX, labelW, controlH);
        int widgetH = Math.max(controlH, numericSlider ? 20 : controlH);
        // Sliders sit 3 pixels above the end of the label line. Square controls are centred
        // vertically: with controlH 20 and width 14, the offset is 3.
        int widgetY = numericSlider ? y + controlH - 3
            : ((squareToggle || squareButton) ? y + Math.max(0, (controlH - controlW) / 2) : y);
        control.method_46421(controlX);
        control.method_46419(widgetY);
        control.method_25358(controlW);
        control.method_53533(numericSlider ? widgetH : ((squareToggle || squareButton) ? controlW : controlH));
        composerPrepareCompactEditBox(control);
        this.method_37063(control);
        registerComposerPropsScrollWidget(control);
        // Slider rows use two lines. Example: controlH 16, widgetH 20 and rowGap 4 advance y by
        // 41.
        if (numericSlider) return y + controlH + widgetH + rowGap + 1;
        // Square toggles use half the row gap, at least 2, so stacked toggles sit closer together.
        // Example: rowGap 6 gives 3.
        return y + controlH + (squareToggle ? Math.max(2, rowGap / 2) : rowGap);
    }

    private int composerAddLeadControlRow(int y, int controlH, int rowGap, String label, String hint, class_339 control) {
        // Uses exactly the same layout as composerAddControlRow.
        return composerAddControlRow(y, controlH, rowGap, label, hint, control);
    }

    private void composerSetRect(int[] rect, int x, int y, int w, int h) {
        // Rects are stored as x, y, width, height. Arrays shorter than four are ignored.
        if (rect == null || rect.length < 4) return;
        rect[0] = x;
        rect[1] = y;
        rect[2] = w;
        rect[3] = h;
    }

    private boolean composerRectContains(int[] rect, double mouseX, double mouseY) {
        // Bounds are inclusive on all sides. A rect with zero width or height never matches, so
        // zeroed rects act as hidden.
        return rect != null
            && rect.length >= 4
            && rect[2] > 0
            && rect[3] > 0
            && mouseX >= rect[0]
            && mouseX <= rect[0] + rect[2]
            && mouseY >= rect[1]
            && mouseY <= rect[1] + rect[3];
    }

    private boolean composerPreviewColorHit(double mouseX, double mouseY) {
        return composerRectContains(composerPreviewColorSwatchRect, mouseX, mouseY)
            || composerRectContains(composerPreviewColorHexRect, mouseX, mouseY)
            || composerRectContains(composerPreviewColorOverlayRect, mouseX, mouseY);
    }

    private void composerOpenPreviewColorPicker() {
        this.composerPreviewColorPickerOpen = true;
        this.composerColorPreviewAnimExpanding = true;
        // The timestamp and direction are set before method_25426 runs, so that call already sees
        // the picker as open.
        this.composerColorPreviewAnimMs = System.currentTimeMillis();
        this.method_25426();
    }

    private void composerClosePreviewColorPicker() {
        this.composerPreviewColorPickerOpen = false;
        this.composerColorPreviewAnimExpanding = false;
        this.composerColorPreviewAnimMs = System.currentTimeMillis();
        this.method_25426();
    }

    /** Text box whose typed value is written into the given slider. */
    private OffsetEditBox composerCreateValueBoxForSlider(class_339 control, int x, int y, int w, int h) {
        OffsetEditBox box = new OffsetEditBox(field_22793, x, y, w, h,
                class_2561.method_43470("Value"), 2);
        box.method_1880(8);
        // The initial text is the control's message with any "×" removed. With no message the box
        // starts empty.
        box.method_1852(control.method_25369() != null
                ? control.method_25369().getString().replace("×", "") : "");
        if (control instanceof RangedFloatSlider slider) {
            box.method_1863(s -> {
                try {
                    String cleaned = s != null ? s.replace("×", "").trim() : "";
                    // Empty or partly typed text leaves the slider unchanged. Unparsable text is
                    // dropped by the catch below.
                    if (cleaned.isEmpty()) return;
                    float v = Float.parseFloat(cleaned);
                    // Float.parseFloat accepts "NaN" and "Infinity", so non-finite results are
                    // rejected here.
                    if (!Float.isFinite(v)) return;
                    // Typed values are clamped to the slider range unless the slider allows typed
                    // values outside it.
                    if (!slider.allowTypedOutsideRange) {
                        v = class_3532.method_15363(v, slider.min, slider.max);
                    }
                    // Snapping to the step happens after clamping. Example: step 0.25 and 1.3 give
                    // 1.25.
                    if (slider.step > 0.0F) {
                        v = Math.round(v / slider.step) * slider.step;
                    }
                    slider.setter.accept(v);
                    slider.method_25346();
                } catch (NumberFormatException ignored) {}
            });
        } else if (control instanceof PercentSlider slider) {
            box.method_1863(s -> {
                try {
                    String cleaned = s != null ? s.replace("%", "").trim() : "";
                    if (cleaned.isEmpty()) return;
                    // The typed percentage is clamped before it is written to the slider.
                    int v = clampPercent(Integer.parseInt(cleaned));
                    slider.setPercentDirect(v);
                    slider.method_25346();
                } catch (NumberFormatException ignored) {}
            });
        } else if (control instanceof RangedIntSlider slider) {
            box.method_1863(s -> {
                try {
                    String cleaned = s != null ? s.trim() : "";
                    if (cleaned.isEmpty()) return;
                    int v = Integer.parseInt(cleaned);
                    v = Math.max(slider.min, Math.min(slider.max, v));
                    if (slider.step > 1) {
                        // Math.round on a double returns a long, hence the cast.
                        v = (int) Math.round((double) v / slider.step) * slider.step;
                        // Rounding to the step can leave the range, so the value is clamped again.
                        // Example: min 0, max 10, step 4 turns 10 into 12, which is clamped back
                        // to 10.
                        v = Math.max(slider.min, Math.min(slider.max, v));
                    }
                    slider.setter.accept(v);
                    slider.method_25346();
                } catch (NumberFormatException ignored) {}
            });
        }
        return box;
    }

    private void composerAddRowText(int y, String label, String description, int x, int w, int rowH) {
        if (label == null) label = "";
        // A blank description is stored as null, and a negative width is clamped to 0.
        if (description != null && description.isBlank()) description = null;
        recordSearchEntry(label, description);
        RowText row = new RowText(y, label, description, null, rowH, x, Math.max(0, w), 0xFFEAEAEA, 0xFF8FA0B3, null);
        composerPropRowTexts.add(row);
        // Rows inside a disclosure are tagged with its key and, like widgets, do not extend the
        // scrollable content bottom.
        if (composerPropsActiveDisclosureKey != null) {
            composerPropsDisclosureKeyByRow.put(row, composerPropsActiveDisclosureKey);
        } else {
            composerPropsScrollContentBottom = Math.max(composerPropsScrollContentBottom, y + rowH);
        }
    }

    private String composerDefaultTextFieldValue(WwConfig cfg) {
        String value = cfg != null && cfg.labelTextDefaultName != null ? cfg.labelTextDefaultName : "";
        // A stored value of exactly "t" is treated as cleared: it is rewritten as empty and saved.
        if ("t".equals(value)) {
            cfg.labelTextDefaultName = "";
            saveAfterStylistChange();
            value = "";
        }
        // The draft is resynced whenever it differs from the stored value, so this always returns
        // the stored value.
        if (composerDefaultTextDraft == null || composerDefaultTextDraft.isEmpty()
                || !composerDefaultTextDraft.equals(value)) {
            composerDefaultTextDraft = value;
        }
        return composerDefaultTextDraft;
    }

    private int composerAddDisabledLayerNotice(int y, int rowH, int rowGap,
                                               WwConfig cfg, LabelComposition comp,
                                               String kind) {
        int x = composerPropsPanelX + 12;
        int w = Math.max(1, composerPropsPanelW - 24);
        // The notice is at least 72 px tall. Example: rowH 20 gives 3*20+18 = 78.
        int h = Math.max(72, rowH * 3 + 18);
        class_339 notice = new class_339(x, y, w, h, class_2561.method_43473()) {
            @Override
            protected void method_48579(class_332 g, int mouseX, int mouseY, float partialTick) {
                int bx = method_46426();
                int by = method_46427();
                int bw = method_25368();
                class_327 font = class_310.method_1551().field_1772;
                String label = "Enable this layer to edit its properties.";
                int textY = by + 14;
                g.method_27534(font, class_2561.method_43470(label),
                        bx + bw / 2, textY, 0xFFB8C4D0);
            }

            @Override
            protected void method_47399(class_6382 out) {}
        };
        // The snapshot taken at registration records this as inactive, so scrolling never makes
        // the notice interactive.
        notice.field_22763 = false;
        method_37063(notice);
        registerComposerPropsScrollWidget(notice);

        GlassyButton enable = new GlassyButton(0, 0, 10, rowH,
                class_2561.method_43470("Enable " + composerKindLabel(kind)),
                () -> {
                    composerSetVisible(comp, kind, true);
                    composerSave(cfg, comp);
                    method_25426();
                },
                false,
                GlassyButton.Style.PRIMARY);
        // The button width is kept between 96 and 160 px and centred. Example: a panel width of
        // 200 gives w 176, and w - 32 = 144 is used.
        int buttonW = Math.min(160, Math.max(96, w - 32));
        // The button is fully positioned and sized before registration, because registration
        // captures its base Y.
        enable.method_46421(x + (w - buttonW) / 2);
        // The button sits 12 px above the notice's bottom edge.
        enable.method_46419(y + h - rowH - 12);
        enable.method_25358(buttonW);
        enable.method_53533(rowH);
        method_37063(enable);
        registerComposerPropsScrollWidget(enable);
        // Returns the Y where the next row starts.
        return y + h + rowGap;
    }

    private void composerPrepareCompactEditBox(class_339 control) {
        if (!(control instanceof OffsetEditBox box) || !box.compactChrome) return;
        // A compact edit box is inset 2 px on each side. Its width never drops below 20 px.
        control.method_46421(control.method_46426() + 2);
        control.method_25358(Math.max(20, control.method_25368() - 4));
    }

    private int composerAddSectionHeader(int y, String title) {
        int x = composerPropsPanelX + 8;
        int w = Math.max(1, composerPropsPanelW - 16);
        // A header takes 9 px plus a 7 px gap, so the next row starts 16 px lower.
        int h = 9;
        class_339 divider = new class_339(x, y, w, h, class_2561.method_43473()) {
            @Override
            protected void method_48579(class_332 g, int mouseX, int mouseY, float deltaTicks) {
                int yy = method_46427() + (method_25364() / 2);
                g.method_25294(method_46426(), yy,
                        method_46426() + method_25368(), yy + 1, 0x30FFFFFF);
            }

            @Override
            protected void method_47399(class_6382 out) {}
        };
        // Registered as inactive, so the scroll update keeps the divider inactive.
        divider.field_22763 = false;
        method_37063(divider);
        registerComposerPropsScrollWidget(divider);
        return y + h + 7;
    }

    private void registerComposerPropsScrollWidget(class_339 widget) {
        if (widget == null) return;
        composerPropsScrollWidgets.add(widget);
        // The stored base Y and desired flags are what the scroll update uses from then on. A
        // later change to the widget's Y or flags is overwritten on the next update unless these
        // maps are updated too.
        composerPropsScrollBaseYByWidget.put(widget, widget.method_46427());
        composerPropsScrollDesiredVisible.put(widget, widget.field_22764);
        composerPropsScrollDesiredActive.put(widget, widget.field_22763);
        // Widgets inside a disclosure do not extend the scrollable content bottom; only unclipped
        // widgets count.
        if (composerPropsActiveDisclosureKey != null) {
            composerPropsDisclosureKeyByWidget.put(widget, composerPropsActiveDisclosureKey);
        } else {
            composerPropsScrollContentBottom = Math.max(composerPropsScrollContentBottom, widget.method_46427() + widget.method_25364());
        }
        // The same widget may be registered more than once, but it is added to fixedWidgets only
        // once.
        if (!fixedWidgets.contains(widget)) fixedWidgets.add(widget);
    }

    /**
     * Widget positions are rederived from the base Y captured at registration, so a widget must be
     * positioned before it is registered. The visible and active flags come from the registration
     * snapshot too. Example: top 100, bottom 300, content bottom 450 gives a 200 px viewport, 350
     * px of content and a max scroll of 150. At that scroll, a 20 px widget with base Y 260 lands
     * at 110 and is shown.
     */
    private void updateComposerPropsScrollPositions() {
        int viewportH = Math.max(1, composerPropsScrollBottom - composerPropsScrollTop);
        int contentH = Math.max(0, composerPropsScrollContentBottom - composerPropsScrollTop);
        double maxScroll = Math.max(0.0, contentH - viewportH);
        composerPropsScroll = class_3532.method_15350(composerPropsScroll, 0.0, maxScroll);
        for (class_339 widget : composerPropsScrollWidgets) {
            Integer baseY = composerPropsScrollBaseYByWidget.get(widget);
            if (baseY == null) continue;
            int yy = (int) Math.round(baseY - composerPropsScroll);
            boolean inViewport = yy + widget.method_25364() >= composerPropsScrollTop
                    && yy <= composerPropsScrollBottom;
            boolean desiredVisible = composerPropsScrollDesiredVisible.getOrDefault(widget, widget.field_22764);
            boolean desiredActive = composerPropsScrollDesiredActive.getOrDefault(widget, widget.field_22763);
            String disclosureKey = composerPropsDisclosureKeyByWidget.get(widget);
            if (disclosureKey != null) {
                ComposerDisclosureClip clip = composerDisclosureClips.get(disclosureKey);
                if (clip != null) {
                    // Clip bounds are stored in unscrolled content coordinates, so they are
                    // shifted by the same scroll as the widgets.
                    int clipTop = (int) Math.round(clip.startY - composerPropsScroll);
                    int clipBottom = (int) Math.round(clip.animatedBottom - composerPropsScroll);
                    // A clip whose bottom is at or above its top hides every widget in that
                    // disclosure.
                    boolean inDisclosure = clipBottom > clipTop && yy < clipBottom
                            && yy + widget.method_25364() > clipTop;
                    // A disclosure stays non-interactive until its animated bottom is within 1 px
                    // of its full bottom. Widgets can therefore be visible while it expands, but
                    // stay inactive.
                    boolean interactive = clip.animatedBottom >= clip.fullBottom - 1;
                    inViewport = inViewport && inDisclosure;
                    desiredActive = desiredActive && interactive;
                }
            }
            widget.method_46419(yy);
            widget.field_22764 = desiredVisible && inViewport;
            widget.field_22763 = desiredActive && inViewport;
        }
    }

    // ── Per-element selection + layer-order composer helpers ─────────
    private void composerEnsureSelection(LabelComposition comp) {
        // A null composition clears the selection.
        if (comp == null) { composerSelectClear(); return; }
        // prune dead entries
        composerSelection.removeIf(k -> composerElementForKind(comp, k) == null);
        if (composerSelection.isEmpty()) {
            composerSelectedKind = "";
        } else if (composerSelectedKind.isEmpty() || !composerSelection.contains(composerSelectedKind)) {
            composerSelectedKind = composerSelection.iterator().next();
        }
    }

    /**
     * Toggle an element's visibility while keeping every other element at its
     * position: the natural Y of each other element is compared before and after
     * the toggle and its offsetY is shifted by the difference.
     */
    private void composerToggleVisibilityPreserveY(WwConfig cfg, LabelComposition comp, String kind) {
        if (cfg == null || comp == null || kind == null || kind.isEmpty()) return;
        // Natural Y positions are taken before and after the toggle. Each other element's offsetY
        // is shifted by the difference. Example: pre 10 and post 4 add 6 to that element's
        // offsetY.
        Map<String, Float> preY = composerNaturalYWorld(cfg, comp);
        boolean nowVisible = !composerIsVisible(comp, kind);
        composerSetVisible(comp, kind, nowVisible);
        Map<String, Float> postY = composerNaturalYWorld(cfg, comp);
        for (Map.Entry<String, Float> e : preY.entrySet()) {
            String k = e.getKey();
            if (k.equals(kind)) continue; // toggled element handled by composerSetVisible
            Float post = postY.get(k);
            // Kinds that have no position after the toggle are left untouched.
            if (post == null) continue;
            float shift = e.getValue() - post;
            if (shift == 0f) continue;
            Object el = composerElementForKind(comp, k);
            if (el == null) continue;
            composerSetOffsets(el, composerOffsetX(el), composerOffsetY(el) + shift);
        }
        // Saved once, after all offsets are adjusted.
        composerSave(cfg, comp);
    }

    /**
     * Make sure every optional element block is non-null on the composition (default-
     * off), that the text element shows the waypoint name and that every kind is in the
     * layer order. Persists only when it actually had to mutate.
     */
    private void composerEnsureAllElements(WwConfig cfg) {
        if (cfg == null || cfg.defaultLabelComposition == null) return;
        LabelComposition comp = cfg.defaultLabelComposition;
        boolean changed = false;
        // Missing blocks are created hidden, so filling them in never changes what the label
        // shows.
        if (comp.icon == null) { comp.icon = new IconElement(); comp.icon.visible = false; changed = true; }
        if (comp.text == null) { comp.text = new TextElement();  comp.text.visible = false; changed = true; }
        if (comp.distance == null) { comp.distance = new DistanceElement(); comp.distance.visible = false; changed = true; }
        if (comp.shape == null) { comp.shape = new ShapeElement(); comp.shape.visible = false; changed = true; }
        // The text element's source is always forced to the waypoint name.
        if (comp.text != null && comp.text.source != TextElement.Source.WAYPOINT_NAME) {
            comp.text.source = TextElement.Source.WAYPOINT_NAME;
            changed = true;
        }
        // layerOrder: ensure every kind is present; missing ones are appended
        if (comp.layerOrder == null) { comp.layerOrder = new ArrayList<>(); changed = true; }
        // Missing kinds are appended after existing entries in this fixed order.
        for (String k : new String[]{"icon", "text", "distance", "shape"}) {
            if (!comp.layerOrder.contains(k)) { comp.layerOrder.add(k); changed = true; }
        }
        // Saves only if something was created, changed or appended.
        if (changed) composerSave(cfg, comp);
    }

    /** Element kinds in stored layer order, only those present; the stored order is rewritten to match. */
    private List<String> composerKinds(LabelComposition comp) {
        List<String> ordered = new ArrayList<>();
        if (comp == null) return ordered;
        if (comp.layerOrder == null) comp.layerOrder = new ArrayList<>();
        for (String k : comp.layerOrder) {
            if (composerElementForKind(comp, k) != null && !ordered.contains(k)) ordered.add(k);
        }
        // safety net: include any present-but-unlisted kinds (canonical order)
        if (comp.icon != null && !ordered.contains("icon")) ordered.add("icon");
        if (comp.text != null && !ordered.contains("text")) ordered.add("text");
        if (comp.distance != null && !ordered.contains("distance")) ordered.add("distance");
        if (comp.shape != null && !ordered.contains("shape")) ordered.add("shape");
        comp.layerOrder.clear();
        comp.layerOrder.addAll(ordered);
        return ordered;
    }

    private Object composerElementForKind(LabelComposition comp, String kind) {
        return comp != null ? comp.elementForKind(kind) : null;
    }

    private String composerKindLabel(String kind) {
        return switch (kind) {
            case "icon" -> "Icon";
            case "text" -> "Text";
            case "distance" -> "Distance";
            case "shape" -> "Shape";
            default -> "Element";
        };
    }

    private boolean composerIsVisible(LabelComposition comp, String kind) {
        Object element = composerElementForKind(comp, kind);
        if (element instanceof IconElement icon) return icon.visible;
        if (element instanceof TextElement text) return text.visible;
        if (element instanceof DistanceElement distance) return distance.visible;
        if (element instanceof ShapeElement shape) return shape.visible;
        return false;
    }

    private void composerSetVisible(LabelComposition comp, String kind, boolean visible) {
        Object element = composerElementForKind(comp, kind);
        // The previous visibility must be read before writing. Position normalization runs only on
        // an off-to-on change.
        boolean wasVisible = composerIsVisible(comp, kind);
        if (element instanceof IconElement icon) icon.visible = visible;
        if (element instanceof TextElement text) text.visible = visible;
        if (element instanceof DistanceElement distance) distance.visible = visible;
        if (element instanceof ShapeElement shape) shape.visible = visible;
        if (visible && !wasVisible) {
            composerNormalizeEnabledElementPosition(comp, element, false);
        }
    }

    private void composerNormalizeEnabledElementPosition(LabelComposition comp, Object element, boolean force) {
        if (comp == null || element == null) return;
        float x = composerOffsetX(element);
        float y = composerOffsetY(element);
        // Offsets within 0.001 of zero count as unset.
        boolean unset = Math.abs(x) <= 0.001F && Math.abs(y) <= 0.001F;
        boolean invalid = !Float.isFinite(x) || !Float.isFinite(y);
        // Unset, non-finite or forced offsets are replaced with the negated group offset.
        if (force || invalid || unset) {
            composerSetOffsets(element, -comp.groupOffsetX, -comp.groupOffsetY);
        }
    }

    private float composerElementContentScale(WwConfig cfg, String kind, Object element) {
        if (cfg == null || element == null) return 1.0F;
        // Distance uses its own base scale; every other kind uses the label scale.
        float base = "distance".equals(kind) ? cfg.distanceContentScale : cfg.labelContentScale;
        // The result is clamped to 0.1–8. Example: base 1.5 times element scale 2.0 gives 3.0.
        return class_3532.method_15363(base * composerElementScale(element), 0.1F, 8.0F);
    }

    private float composerElementScale(Object element) {
        if (element instanceof IconElement icon) return icon.scale;
        if (element instanceof TextElement text) return text.scale;
        if (element instanceof DistanceElement distance) return distance.scale;
        // Shapes report their X scale as the single scale value.
        if (element instanceof ShapeElement shape) return shape.scaleX;
        return 1.0F;
    }

    private float composerElementScaleY(Object element) {
        if (element instanceof ShapeElement shape) return shape.scaleY;
        return composerElementScale(element);
    }

    private void composerSetElementScale(Object element, float scale) {
        // Element scale is clamped to 0.25–2.0. Shapes get the same value on both axes.
        float clamped = class_3532.method_15363(scale, 0.25F, 2.0F);
        if (element instanceof IconElement icon) icon.scale = clamped;
        if (element instanceof TextElement text) text.scale = clamped;
        if (element instanceof DistanceElement distance) distance.scale = clamped;
        if (element instanceof ShapeElement shape) { shape.scaleX = clamped; shape.scaleY = clamped; }
    }

    private void composerSetShapeScale(ShapeElement shape, float sx, float sy) {
        shape.scaleX = class_3532.method_15363(sx, 0.25F, 2.0F);
        shape.scaleY = class_3532.method_15363(sy, 0.25F, 2.0F);
    }

    private float composerOffsetX(Object element) {
        if (element instanceof IconElement icon) return icon.offsetX;
        if (element instanceof TextElement text) return text.offsetX;
        if (element instanceof DistanceElement distance) return distance.offsetX;
        if (element instanceof ShapeElement shape) return shape.offsetX;
        return 0.0F;
    }

    private float composerOffsetY(Object element) {
        if (element instanceof IconElement icon) return icon.offsetY;
        if (element instanceof TextElement text) return text.offsetY;
        if (element instanceof DistanceElement distance) return distance.offsetY;
        if (element instanceof ShapeElement shape) return shape.offsetY;
        return 0.0F;
    }

    private void composerSetOffsets(Object element, float x, float y) {
        if (element instanceof IconElement icon) { icon.offsetX = x; icon.offsetY = y; }
        if (element instanceof TextElement text) { text.offsetX = x; text.offsetY = y; }
        if (element instanceof DistanceElement distance) { distance.offsetX = x; distance.offsetY = y; }
        if (element instanceof ShapeElement shape) { shape.offsetX = x; shape.offsetY = y; }
    }

    private ElementStyle composerStyle(Object element) {
        if (element instanceof IconElement icon) return icon.style;
        if (element instanceof TextElement text) return text.style;
        if (element instanceof DistanceElement distance) return distance.style;
        if (element instanceof ShapeElement shape) return shape.style;
        // An element of unknown type gets a fresh default style, never null.
        return new ElementStyle();
    }

    private boolean composerHasPreviewColorUsers(LabelComposition comp) {
        if (comp == null) return false;
        for (String kind : new String[]{"icon", "text", "distance"}) {
            Object el = composerElementForKind(comp, kind);
            ElementStyle style = el != null ? composerStyle(el) : null;
            if (style != null && (style.coloredFill || style.coloredOutline)) return true;
        }
        // Shapes are checked through their own colour flags, not through their style.
        ShapeElement shape = comp.shape;
        return shape != null && (shape.coloredFill || shape.coloredOutline);
    }

    private AngleVisibility composerAngleVisibility(Object element) {
        if (element instanceof IconElement icon) return icon.angleVisibility;
        if (element instanceof TextElement text) return text.angleVisibility;
        if (element instanceof DistanceElement distance) return distance.angleVisibility;
        if (element instanceof ShapeElement shape) return shape.angleVisibility;
        // An element of unknown type gets a fresh default angle visibility, never null.
        return new AngleVisibility();
    }

    private boolean composerHideWhenNear(Object element) {
        if (element instanceof IconElement icon) return icon.hideWhenNear;
        if (element instanceof TextElement text) return text.hideWhenNear;
        if (element instanceof DistanceElement distance) return distance.hideWhenNear;
        if (element instanceof ShapeElement shape) return shape.hideWhenNear;
        return false;
    }

    private void composerSetHideWhenNear(Object element, boolean value) {
        if (element instanceof IconElement icon) icon.hideWhenNear = value;
        if (element instanceof TextElement text) text.hideWhenNear = value;
        if (element instanceof DistanceElement distance) distance.hideWhenNear = value;
        if (element instanceof ShapeElement shape) shape.hideWhenNear = value;
    }

    private boolean composerShowOnlyWhenFacing(Object element) {
        if (element instanceof IconElement icon) return icon.showOnlyWhenFacing;
        if (element instanceof TextElement text) return text.showOnlyWhenFacing;
        if (element instanceof DistanceElement distance) return distance.showOnlyWhenFacing;
        if (element instanceof ShapeElement shape) return shape.showOnlyWhenFacing;
        return false;
    }

    private void composerSetShowOnlyWhenFacing(Object element, boolean value) {
        if (element instanceof IconElement icon) icon.showOnlyWhenFacing = value;
        if (element instanceof TextElement text) text.showOnlyWhenFacing = value;
        if (element instanceof DistanceElement distance) distance.showOnlyWhenFacing = value;
        if (element instanceof ShapeElement shape) shape.showOnlyWhenFacing = value;
    }

    /**
     * Returns the y for the next row. Each toggle saves at once, so every flip is its own undo
     * step unless a transaction is open.
     */
    private int composerAddVisibilityRules(int y, int rowH, int rowGap, WwConfig cfg, LabelComposition comp,
        Object element) {
        y += 4;
        y = composerAddSectionHeader(y, "Visibility");
        y = composerAddControlRow(y, rowH, rowGap, "Hide when near", null,
            new ComposerSquareToggle(0, 0, rowH, rowH,
                () -> composerHideWhenNear(element),
                v -> {
                    composerSetHideWhenNear(element, v);
                    composerSave(cfg, comp);
                }));
        y = composerAddControlRow(y, rowH, rowGap, "Show only when facing", null,
            new ComposerSquareToggle(0, 0, rowH, rowH,
                () -> composerShowOnlyWhenFacing(element),
                v -> {
                    composerSetShowOnlyWhenFacing(element, v);
                    composerSave(cfg, comp);
                }));
        return y;
    }
    /**
     * An existing element is kept as is, so adding a kind again keeps its settings. Unknown kinds
     * return before layerOrder or the selection are touched.
     */
    private void composerAddElement(WwConfig cfg, String kind) {
        if (cfg == null) return;
        cfg.ensureLabelComposition();
        LabelComposition comp = cfg.defaultLabelComposition;
        if (comp == null) {
            comp = LabelCompositions.defaultComposition();
            cfg.defaultLabelComposition = comp;
        }

        switch (kind) {
            case "icon" -> { if (comp.icon == null) comp.icon = new IconElement(); }
            case "text" -> { if (comp.text == null) comp.text = new TextElement(); }
            case "distance" -> { if (comp.distance == null) comp.distance = new DistanceElement(); }
            case "shape" -> { if (comp.shape == null) comp.shape = new ShapeElement(); }
            default -> { return; }
        }
        if (!comp.layerOrder.contains(kind)) comp.layerOrder.add(kind);
        composerSelectSingle(kind);
        composerSave(cfg, comp);
    }

    /**
     * Unknown kinds change nothing. The selection is rebuilt after dropping the removed kind.
     */
    private void composerRemoveElement(WwConfig cfg, String kind) {
        if (cfg == null || kind == null || kind.isBlank() || cfg.defaultLabelComposition == null) return;
        LabelComposition comp = cfg.defaultLabelComposition;
        switch (kind) {
            case "icon" -> comp.icon = null;
            case "text" -> comp.text = null;
            case "distance" -> comp.distance = null;
            case "shape" -> comp.shape = null;
            default -> { return; }
        }
        comp.layerOrder.remove(kind);
        composerSelection.remove(kind);
        composerEnsureSelection(comp);
        composerSave(cfg, comp);
    }

    /**
     * Only the sign of delta matters, so any other value moves exactly one step. No change in
     * position means no save and no undo step.
     */
    private void composerMoveLayer(WwConfig cfg, String kind, int delta) {
        if (cfg == null || cfg.defaultLabelComposition == null || kind == null || kind.isBlank() || delta == 0) return;
        LabelComposition comp = cfg.defaultLabelComposition;
        List<String> kinds = composerKinds(comp);
        int idx = kinds.indexOf(kind);
        if (idx < 0) return;
        int next;
        // Integer.MAX_VALUE / MIN_VALUE move the layer straight to the last / first position.
        if (delta == Integer.MAX_VALUE) {
            next = kinds.size() - 1;
        } else if (delta == Integer.MIN_VALUE) {
            next = 0;
        } else {
            next = class_3532.method_15340(idx + Integer.signum(delta), 0, kinds.size() - 1);
        }
        if (next == idx) return;
        composerReorderPreservingY(cfg, comp, () -> {
            // remove(int) removes by position, not by value.
            kinds.remove(idx);
            kinds.add(next, kind);
            comp.layerOrder.clear();
            comp.layerOrder.addAll(kinds);
        });
        composerSave(cfg, comp);
    }

    private void composerMoveLayerToIndex(WwConfig cfg, String kind, int targetIdx) {
        if (composerMoveLayerToIndexNoSave(cfg, kind, targetIdx) && cfg != null && cfg.defaultLabelComposition != null) {
            composerSave(cfg, cfg.defaultLabelComposition);
        }
    }

    /**
     * Returns true only when the order actually changed, and leaves saving to the caller.
     */
    private boolean composerMoveLayerToIndexNoSave(WwConfig cfg, String kind, int targetIdx) {
        if (cfg == null || cfg.defaultLabelComposition == null || kind == null || kind.isBlank()) return false;
        LabelComposition comp = cfg.defaultLabelComposition;
        List<String> kinds = composerKinds(comp);
        int idx = kinds.indexOf(kind);
        if (idx < 0) return false;
        int target = class_3532.method_15340(targetIdx, 0, kinds.size() - 1);
        if (target == idx) return false;
        composerReorderPreservingY(cfg, comp, () -> {
            kinds.remove(idx);
            kinds.add(target, kind);
            comp.layerOrder.clear();
            comp.layerOrder.addAll(kinds);
        });
        return true;
    }

    /**
     * Reordering layers changes where each element naturally stacks. This records every element's
     * natural centre Y before and after the change and adds the difference to its Y offset, so
     * elements keep their on-screen position. Example: text at natural Y 10 before and 2 after
     * gets +8 on its offset. Kinds missing from either layout are left alone.
     */
    private void composerReorderPreservingY(WwConfig cfg, LabelComposition comp, Runnable mutate) {
        Map<String, Float> preY = composerNaturalYWorld(cfg, comp);
        mutate.run();
        Map<String, Float> postY = composerNaturalYWorld(cfg, comp);
        for (Map.Entry<String, Float> e : preY.entrySet()) {
            Float post = postY.get(e.getKey());
            if (post == null) continue;
            float shift = e.getValue() - post;
            if (shift == 0f) continue;
            Object el = composerElementForKind(comp, e.getKey());
            if (el != null) composerSetOffsets(el, composerOffsetX(el), composerOffsetY(el) + shift);
        }
    }

    private Map<String, Float> composerNaturalYWorld(WwConfig cfg, LabelComposition comp) {
        LinkedHashMap<String, Float> out = new LinkedHashMap<>();
        WaypointOverlayLabelRenderer.CompositionLayout layout = composerLayout(cfg, comp);
        if (layout == null) return out;
        for (WaypointOverlayLabelRenderer.CompositionElementLayout element : layout.elements) {
            out.put(element.kind, element.naturalCenterY);
        }
        return out;
    }

    /**
     * Centres the union of all element background rects on 0 by shifting only the group offset, so
     * elements keep their spacing. Example: minX -10 and maxX 30 give centre 10, so groupOffsetX
     * drops by 10.
     */
    private boolean composerCenterCompositionBounds(WwConfig cfg, LabelComposition comp,
            boolean horizontal, boolean vertical) {
        if (cfg == null || comp == null || (!horizontal && !vertical)) return false;
        WaypointOverlayLabelRenderer.CompositionLayout layout = composerLayout(cfg, comp);
        if (layout == null || layout.elements.isEmpty()) return false;

        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;

        for (WaypointOverlayLabelRenderer.CompositionElementLayout element : layout.elements) {
            if (element == null || element.bgRect == null) continue;
            minX = Math.min(minX, element.bgRect.x);
            minY = Math.min(minY, element.bgRect.y);
            maxX = Math.max(maxX, element.bgRect.right());
            maxY = Math.max(maxY, element.bgRect.bottom());
        }

        // Non-finite bounds mean no element had a background rect, so there is nothing to centre.
        if (!Float.isFinite(minX) || !Float.isFinite(minY) || !Float.isFinite(maxX) || !Float.isFinite(maxY)) {
            return false;
        }

        boolean changed = false;
        if (horizontal) {
            float centerX = (minX + maxX) * 0.5f;
            // Shifts under 0.001 are treated as already centred, so float noise does not count as
            // a change.
            if (Math.abs(centerX) > 0.001f) {
                comp.groupOffsetX -= centerX;
                changed = true;
            }
        }
        if (vertical) {
            float centerY = (minY + maxY) * 0.5f;
            if (Math.abs(centerY) > 0.001f) {
                comp.groupOffsetY -= centerY;
                changed = true;
            }
        }
        // Rects are recomputed only after a real change, so callers can read fresh bounds.
        if (changed) composerComputeElementRects(cfg, comp);
        return changed;
    }

    /**
     * Moves the chosen kinds together by one dx/dy, keeping their layout relative to each other,
     * and leaves the group offset as is. Duplicate kinds are merged and kinds with no element are
     * skipped.
     */
    private boolean composerCenterElementKindsBounds(WwConfig cfg, LabelComposition comp,
            Collection<String> kinds, boolean horizontal, boolean vertical) {
        if (cfg == null || comp == null || kinds == null || kinds.isEmpty() || (!horizontal && !vertical)) return false;
        WaypointOverlayLabelRenderer.CompositionLayout layout = composerLayout(cfg, comp);
        if (layout == null || layout.elements.isEmpty()) return false;

        Set<String> targets = new LinkedHashSet<>(kinds);
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;

        for (WaypointOverlayLabelRenderer.CompositionElementLayout element : layout.elements) {
            if (element == null || element.bgRect == null || !targets.contains(element.kind)) continue;
            minX = Math.min(minX, element.bgRect.x);
            minY = Math.min(minY, element.bgRect.y);
            maxX = Math.max(maxX, element.bgRect.right());
            maxY = Math.max(maxY, element.bgRect.bottom());
        }

        if (!Float.isFinite(minX) || !Float.isFinite(minY) || !Float.isFinite(maxX) || !Float.isFinite(maxY)) {
            return false;
        }

        float dx = horizontal ? -((minX + maxX) * 0.5f) : 0f;
        float dy = vertical ? -((minY + maxY) * 0.5f) : 0f;
        if (Math.abs(dx) <= 0.001f && Math.abs(dy) <= 0.001f) return false;

        boolean changed = false;
        for (String kind : targets) {
            Object el = composerElementForKind(comp, kind);
            if (el == null) continue;
            composerSetOffsets(el, composerOffsetX(el) + dx, composerOffsetY(el) + dy);
            changed = true;
        }

        if (changed) composerComputeElementRects(cfg, comp);
        return changed;
    }

    /**
     * Same bounds test and 0.001 tolerance as composerCenterElementKindsBounds, without changing
     * anything; the two must stay in step or the button state will disagree with the action.
     */
    private boolean composerElementNeedsCentering(WwConfig cfg, LabelComposition comp,
            Collection<String> kinds, boolean horizontal, boolean vertical) {
        if (cfg == null || comp == null || kinds == null || kinds.isEmpty() || (!horizontal && !vertical)) return false;
        WaypointOverlayLabelRenderer.CompositionLayout layout = composerLayout(cfg, comp);
        if (layout == null || layout.elements.isEmpty()) return false;

        Set<String> targets = new LinkedHashSet<>(kinds);
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;

        for (WaypointOverlayLabelRenderer.CompositionElementLayout element : layout.elements) {
            if (element == null || element.bgRect == null || !targets.contains(element.kind)) continue;
            minX = Math.min(minX, element.bgRect.x);
            minY = Math.min(minY, element.bgRect.y);
            maxX = Math.max(maxX, element.bgRect.right());
            maxY = Math.max(maxY, element.bgRect.bottom());
        }

        if (!Float.isFinite(minX) || !Float.isFinite(minY) || !Float.isFinite(maxX) || !Float.isFinite(maxY)) {
            return false;
        }

        return (horizontal && Math.abs((minX + maxX) * 0.5f) > 0.001f)
                || (vertical && Math.abs((minY + maxY) * 0.5f) > 0.001f);
    }

    /**
     * Centres each kind on its own rather than as one block, by calling the block version once per
     * kind over a copy of the list.
     */
    private boolean composerCenterElementKindsIndividuallyX(WwConfig cfg, LabelComposition comp, Collection<String> kinds) {
        if (kinds == null || kinds.isEmpty()) return false;
        boolean changed = false;
        for (String kind : new ArrayList<>(kinds)) {
            changed |= composerCenterElementKindsBounds(cfg, comp, List.of(kind), true, false);
        }
        return changed;
    }

    private boolean composerCenterAllElementKindsX(WwConfig cfg, LabelComposition comp) {
        return composerCenterElementKindsIndividuallyX(cfg, comp, composerKinds(comp));
    }

    /**
     * Keeps each element's world position across a change that may move the natural layout or the
     * group offset. World X is groupOffsetX + offsetX and world Y is natural Y + groupOffsetY +
     * offsetY; after the change the offsets are solved back from them. Example: natural 4, group
     * 2, offset 1 gives world 7; if natural becomes 10 and group stays 2, the offset becomes -5.
     * With a null cfg or comp the change still runs, just without this correction.
     */
    private void composerMutatePreservingCenters(WwConfig cfg, LabelComposition comp, Runnable mutate) {
        if (cfg == null || comp == null || mutate == null) {
            if (mutate != null) mutate.run();
            return;
        }

        Map<String, Float> preNat = composerNaturalYWorld(cfg, comp);
        float[] worldX = new float[4];
        float[] worldY = new float[4];
        boolean[] seen = new boolean[4];

        for (int i = 0; i < 4; i++) {
            String kind = composerKindForIndex(i);
            Object el = composerElementForKind(comp, kind);
            Float nat = preNat.get(kind);
            if (el == null || nat == null) continue;
            seen[i] = true;
            worldX[i] = comp.groupOffsetX + composerOffsetX(el);
            worldY[i] = nat + comp.groupOffsetY + composerOffsetY(el);
        }

        mutate.run();

        Map<String, Float> postNat = composerNaturalYWorld(cfg, comp);
        for (int i = 0; i < 4; i++) {
            // Only elements that existed before the change are restored; ones the change added
            // keep their own offsets.
            if (!seen[i]) continue;
            String kind = composerKindForIndex(i);
            Object el = composerElementForKind(comp, kind);
            Float nat = postNat.get(kind);
            if (el == null || nat == null) continue;
            composerSetOffsets(el, worldX[i] - comp.groupOffsetX, worldY[i] - nat - comp.groupOffsetY);
        }
    }

    private void composerSyncLegacyConfig(WwConfig cfg, LabelComposition comp) {
    }

    /**
     * Undo is recorded first, against the baseline, before any persistence. The detached waypoint
     * style takes priority; the active preset is written only on the stylist page.
     */
    private void composerSave(WwConfig cfg, LabelComposition comp) {
        composerRecordUndoIfChanged(comp);
        composerSyncLegacyConfig(cfg, comp);
        if (detachedStylistActive()) {
            persistDetachedWaypointStyle(cfg, comp);
        } else if (page == Page.WAYPOINTS_LABEL_STYLIST) {
            persistActiveLabelPreset(cfg, comp);
        }
        refreshComposerPresetActionButtons(cfg, comp);
        saveAfterStylistChange();
    }

    /**
     * A begin while a transaction is already open is ignored, so the first snapshot stays the
     * "before" state for the whole gesture.
     */
    private void composerBeginUndoTransaction(WwConfig cfg) {
        LabelComposition comp = cfg == null ? null : cfg.defaultLabelComposition;
        if (comp == null || composerUndoTransactionActive) return;
        composerEnsureUndoBaseline(comp);
        composerUndoTransactionActive = true;
        composerUndoTransactionBefore = LabelCompositions.deepCopy(comp);
        composerUndoTransactionBeforeKey = composerSnapshotKey(comp);
    }

    /**
     * An unchanged transaction only refreshes the baseline and adds no undo step. A changed one
     * pushes the pre-transaction state, drops the oldest past 80 and clears redo. The baseline is
     * moved to the current state so the next composerSave does not record the same change again.
     */
    private void composerEndUndoTransaction(WwConfig cfg) {
        LabelComposition comp = cfg == null ? null : cfg.defaultLabelComposition;
        if (!composerUndoTransactionActive) return;

        LabelComposition before = composerUndoTransactionBefore;
        String beforeKey = composerUndoTransactionBeforeKey;
        composerUndoTransactionActive = false;
        composerUndoTransactionBefore = null;
        composerUndoTransactionBeforeKey = "";

        if (comp == null || before == null || beforeKey == null || beforeKey.isEmpty()) return;
        String currentKey = composerSnapshotKey(comp);
        if (currentKey.equals(beforeKey)) {
            composerUndoBaseline = LabelCompositions.deepCopy(comp);
            composerUndoBaselineKey = currentKey;
            return;
        }

        composerUndoStack.push(LabelCompositions.deepCopy(before));
        while (composerUndoStack.size() > 80) composerUndoStack.removeLast();
        composerRedoStack.clear();
        composerUndoBaseline = LabelCompositions.deepCopy(comp);
        composerUndoBaselineKey = currentKey;
    }

    private void composerCancelUndoTransaction() {
        composerUndoTransactionActive = false;
        composerUndoTransactionBefore = null;
        composerUndoTransactionBeforeKey = "";
    }

    /**
     * Sets a baseline only when none exists; a null composition clears it.
     */
    private void composerEnsureUndoBaseline(LabelComposition comp) {
        if (comp == null) {
            composerUndoBaseline = null;
            composerUndoBaselineKey = "";
            return;
        }
        String key = composerSnapshotKey(comp);
        if (composerUndoBaseline == null || composerUndoBaselineKey == null || composerUndoBaselineKey.isEmpty()) {
            composerUndoBaseline = LabelCompositions.deepCopy(comp);
            composerUndoBaselineKey = key;
        }
    }

    /**
     * Compares JSON snapshots, not object identity. The pushed entry is the baseline, which is the
     * state before this change.
     */
    private void composerRecordUndoIfChanged(LabelComposition comp) {
        if (comp == null) return;

        // While a transaction is open, the undo step is recorded when the transaction ends.
        if (composerUndoTransactionActive) return;
        composerEnsureUndoBaseline(comp);
        String currentKey = composerSnapshotKey(comp);
        if (currentKey.equals(composerUndoBaselineKey)) return;
        composerUndoStack.push(LabelCompositions.deepCopy(composerUndoBaseline));
        while (composerUndoStack.size() > 80) composerUndoStack.removeLast();
        composerRedoStack.clear();
        composerUndoBaseline = LabelCompositions.deepCopy(comp);
        composerUndoBaselineKey = currentKey;
    }

    /**
     * Cancels any open transaction so its stale "before" snapshot cannot be recorded after the
     * undo. This persists directly instead of calling composerSave, so the undo is not recorded as
     * a new step. Everything moved between stacks and config is deep-copied so no stack entry
     * shares state with the live composition.
     */
    private boolean composerUndo(WwConfig cfg) {
        if (cfg == null || cfg.defaultLabelComposition == null) return false;
        composerCancelUndoTransaction();
        composerEnsureUndoBaseline(cfg.defaultLabelComposition);
        if (composerUndoStack.isEmpty()) return false;
        LabelComposition current = LabelCompositions.deepCopy(cfg.defaultLabelComposition);
        LabelComposition previous = composerUndoStack.pop();
        composerRedoStack.push(current);
        cfg.defaultLabelComposition = LabelCompositions.deepCopy(previous);
        composerUndoBaseline = LabelCompositions.deepCopy(cfg.defaultLabelComposition);
        composerUndoBaselineKey = composerSnapshotKey(cfg.defaultLabelComposition);
        if (detachedStylistActive()) {
            persistDetachedWaypointStyle(cfg, cfg.defaultLabelComposition);
        } else if (page == Page.WAYPOINTS_LABEL_STYLIST) {
            persistActiveLabelPreset(cfg, cfg.defaultLabelComposition);
        }
        refreshComposerPresetActionButtons(cfg, cfg.defaultLabelComposition);
        saveAfterStylistChange();
        return true;
    }

    /**
     * Undo plus redo entries never exceed 80: redo only receives entries popped from undo, and new
     * edits clear it.
     */
    private boolean composerRedo(WwConfig cfg) {
        if (cfg == null || cfg.defaultLabelComposition == null) return false;
        composerCancelUndoTransaction();
        composerEnsureUndoBaseline(cfg.defaultLabelComposition);
        if (composerRedoStack.isEmpty()) return false;
        LabelComposition current = LabelCompositions.deepCopy(cfg.defaultLabelComposition);
        LabelComposition next = composerRedoStack.pop();
        composerUndoStack.push(current);
        while (composerUndoStack.size() > 80) composerUndoStack.removeLast();
        cfg.defaultLabelComposition = LabelCompositions.deepCopy(next);
        composerUndoBaseline = LabelCompositions.deepCopy(cfg.defaultLabelComposition);
        composerUndoBaselineKey = composerSnapshotKey(cfg.defaultLabelComposition);
        if (detachedStylistActive()) {
            persistDetachedWaypointStyle(cfg, cfg.defaultLabelComposition);
        } else if (page == Page.WAYPOINTS_LABEL_STYLIST) {
            persistActiveLabelPreset(cfg, cfg.defaultLabelComposition);
        }
        refreshComposerPresetActionButtons(cfg, cfg.defaultLabelComposition);
        saveAfterStylistChange();
        return true;
    }

    /**
     * Gson JSON serves as the equality key; null gives "", which elsewhere means "no baseline".
     */
    private String composerSnapshotKey(LabelComposition comp) {
        return comp == null ? "" : COMPOSER_UNDO_GSON.toJson(comp);
    }

    /**
     * Only acts when field_1755 holds a WwSettingsScreen on the stylist page with search inactive;
     * otherwise nothing happens.
     */
    private static void composerBeginUndoTransactionForActiveScreen() {
        class_310 mc = class_310.method_1551();
        if (mc == null || !(mc.field_1755 instanceof WwSettingsScreen screen)) return;
        if (screen.page != Page.WAYPOINTS_LABEL_STYLIST || screen.isSearchActive()) return;
        screen.composerBeginUndoTransaction(rennoTecClient.getConfig());
    }

    /**
     * Uses the same conditions as the begin call. If the page or search state changed between
     * them, the transaction stays open until undo or redo cancels it.
     */
    private static void composerEndUndoTransactionForActiveScreen() {
        class_310 mc = class_310.method_1551();
        if (mc == null || !(mc.field_1755 instanceof WwSettingsScreen screen)) return;
        if (screen.page != Page.WAYPOINTS_LABEL_STYLIST || screen.isSearchActive()) return;
        screen.composerEndUndoTransaction(rennoTecClient.getConfig());
    }

    /**
     * Edges are inclusive, so a canvas W wide accepts W + 1 pixel columns.
     */
    private boolean composerCanvasContains(double mouseX, double mouseY) {
        return mouseX >= composerCanvasX
            && mouseX <= composerCanvasX + composerCanvasW
            && mouseY >= composerCanvasY
            && mouseY <= composerCanvasY + composerCanvasH;
    }

    // ── Layer panel geometry (render + hit-test share this) ──
    private int composerLayerIndexAt(double mouseY) {
        // These constants must match composerBlockRenderRowY and the layer rendering, or clicks
        // land on the wrong row.
        int baseY = composerLayersPanelY + 30;
        int layerRowH = Math.max(26, composerRowH + 6);
        int layerRowGap = 8;
        // The gap below a row counts toward that row. With composerRowH 20 the stride is 26 + 8 =
        // 34, so baseY + 40 gives row 1. There is no upper bound, so callers must range-check the
        // result.
        int rel = (int)(mouseY - baseY);
        if (rel < 0) return -1;
        int stride = layerRowH + layerRowGap;
        return rel / stride;
    }

    // ── BLOCK-RENDER LAYER-ROW HELPERS ─────────────────────────────────
    // The Block Render row sits below the layer rows, but no higher than the panel's bottom slot.
    private int composerBlockRenderRowY(LabelComposition comp) {
        final int baseY = composerLayersPanelY + 30;
        final int layerRowH = Math.max(26, composerRowH + 6);
        final int layerRowGap = 8;
        int n = composerKinds(comp).size();
        // Example: panel at y 0, height 300, 3 layers, row height 26. naturalY is 30 + 3 * 34 + 10
        // = 142 and bottomY is 300 - 26 - 14 = 260, so the row sits at 260 until the layers reach
        // past it.
        int naturalY = baseY + (n * (layerRowH + layerRowGap)) + 10;
        int bottomY = composerLayersPanelY + composerLayersPanelH - layerRowH - 14;
        return Math.max(naturalY, bottomY);
    }

    private boolean composerBlockRenderAvailable() {
        // A detached stylist needs a waypoint and otherwise a preset is needed; without one the
        // row can't be clicked.
        return detachedStylistActive() ? detachedStylistWaypoint != null : activeLabelPreset != null;
    }

    private boolean composerBlockRenderRowContains(LabelComposition comp, double mx, double my) {
        if (!composerBlockRenderAvailable()) return false;
        int layerRowH = Math.max(26, composerRowH + 6);
        int y = composerBlockRenderRowY(comp);
        int rowLeft = composerLayersPanelX + 2;
        int rowRight = composerLayersPanelX + composerLayersPanelW - 2;
        // The 2 px margin above and below makes the row slightly easier to hit than it is drawn.
        return mx >= rowLeft && mx <= rowRight && my >= y - 2 && my <= y + layerRowH + 2;
    }

    private boolean composerBlockRenderCheckContains(LabelComposition comp, double mx, double my) {
        if (!composerBlockRenderRowContains(comp, mx, my)) return false;
        int rowRight = composerLayersPanelX + composerLayersPanelW - 2;
        int checkSize = 14;
        // The 14 px checkbox sits 8 px in from the row's right edge, and the hit area adds 4 px on
        // each side.
        int checkX = rowRight - checkSize - 8;
        return mx >= checkX - 4 && mx <= checkX + checkSize + 4;
    }

    private boolean composerCurrentBlockRender() {
        if (detachedStylistActive()) {
            Waypoint waypoint = detachedStylistWaypoint;
            return waypoint != null && waypoint.getDisplayMode() != null
                    && waypoint.getDisplayMode().includesBlock();
        }
        LabelPreset preset = activeLabelPreset;
        // With no preset loaded, block rendering counts as on.
        return preset == null || preset.blockRender;
    }

    private void composerSetBlockRender(boolean visible) {
        if (detachedStylistActive()) {
            Waypoint waypoint = detachedStylistWaypoint;
            if (waypoint == null) return;
            // A missing display mode is treated as BOTH, so turning the block off leaves
            // LABEL_ONLY.
            Waypoint.DisplayMode current = waypoint.getDisplayMode() != null
                    ? waypoint.getDisplayMode() : Waypoint.DisplayMode.BOTH;
            boolean labelVisible = current.includesLabel();
            // Only the block half of the mode changes; whether the label is shown is kept.
            waypoint.setDisplayMode(visible
                    ? (labelVisible ? Waypoint.DisplayMode.BOTH : Waypoint.DisplayMode.BLOCK_ONLY)
                    : (labelVisible ? Waypoint.DisplayMode.LABEL_ONLY : Waypoint.DisplayMode.HIDDEN));
            rennoTecClient.saveWaypoints();
            // Runs after the waypoints are saved, so the callback sees the stored state.
            if (detachedStylistOnSave != null) detachedStylistOnSave.run();
            return;
        }

        LabelPreset preset = activeLabelPreset;
        if (preset == null) return;
        preset.blockRender = visible;
        preset.lastModifiedMs = System.currentTimeMillis();
        LabelPresetStore.save();
        // Re-read by id after saving, so the field holds whatever instance the store now has.
        activeLabelPreset = LabelPresetStore.findById(preset.id);
    }

    private boolean composerIsOverLayerPanel(double mx, double my) {
        return mx >= composerLayersPanelX && mx <= composerLayersPanelX + composerLayersPanelW
                && my >= composerLayersPanelY && my <= composerLayersPanelY + composerLayersPanelH;
    }

    private String composerLayerKindAtRow(LabelComposition comp, int displayIdx) {
        java.util.List<String> kinds = composerKinds(comp);
        // Display row 0 is the last kind, the front-most layer. Out-of-range rows give "" rather
        // than throwing.
        return (displayIdx >= 0 && displayIdx < kinds.size()) ? kinds.get(kinds.size() - 1 - displayIdx) : "";
    }

    private int composerDataIdxFromDisplay(LabelComposition comp, int displayIdx) {
        java.util.List<String> kinds = composerKinds(comp);
        // Clamped rather than rejected. With 3 kinds, display 0 maps to 2, and display 5 clamps to
        // 0. An empty list gives 0.
        return kinds.isEmpty() ? 0 : class_3532.method_15340(kinds.size() - 1 - displayIdx, 0, kinds.size() - 1);
    }

    private void openComposerContextMenu(int x, int y, List<ComposerContextAction> actions) {
        // Ensure only one popup exists at a time.
        closeComposerContextMenuImmediate();

        // Because of the immediate close above, an empty or null list leaves no menu open at all.
        if (actions == null || actions.isEmpty()) return;
        composerContextMenuOpen = true;
        composerContextMenuX = x;
        composerContextMenuY = y;
        composerContextMenuActions.addAll(actions);
        composerContextMenuOpenedAtMs = System.currentTimeMillis();
    }

    private void closeComposerContextMenu() {
        if (!composerContextMenuOpen) return;
        // A second close request must not restart the animation already running.
        if (composerContextMenuClosing) return;
        if (!WwAnimations.enabled()) {
            closeComposerContextMenuImmediate();
            return;
        }
        long now = System.currentTimeMillis();
        long dtMs = Math.max(0L, now - composerContextMenuOpenedAtMs);
        float t = Math.min(1f, dtMs / 150f);
        // The same ease-out curve as opening, over 150 ms. Closing at 75 ms gives t 0.5 and 1 -
        // 0.5^5 = 0.96875.
        composerContextMenuClosingFromEased = 1f - (float)Math.pow(1f - t, 5.0);
        composerContextMenuClosing = true;
        composerContextMenuClosingAtMs = System.currentTimeMillis();
    }

    private void closeComposerContextMenuImmediate() {
        composerContextMenuOpen = false;
        composerContextMenuClosing = false;
        composerContextMenuActions.clear();
    }

    /**
     * A menu that is animating closed still draws but takes no input.
     */
    private boolean composerContextMenuActive() {
        return composerContextMenuOpen && !composerContextMenuClosing;
    }

    private int composerContextMenuWidth() {
        int w = 0;
        for (ComposerContextAction a : composerContextMenuActions) {
            // Without a font, labels can't be measured and the width falls back to 140.
            if (a == null || field_22793 == null) continue;
            w = Math.max(w, field_22793.method_1727(a.label));
        }
        return Math.max(140, w + 24);
    }

    private int composerContextMenuHeight() {
        int pad = 4;
        int rowHH = 18;
        // Example: 3 actions give 4 * 2 + 3 * 18 = 62 px.
        return pad * 2 + composerContextMenuActions.size() * rowHH;
    }

    private boolean isMouseOverComposerContextMenu(double mx, double my) {
        if (!composerContextMenuActive() || composerContextMenuActions.isEmpty()) return false;
        int w = composerContextMenuWidth();
        int h = composerContextMenuHeight();
        return mx >= composerContextMenuX && mx <= composerContextMenuX + w
                && my >= composerContextMenuY && my <= composerContextMenuY + h;
    }

    private boolean handleComposerContextMenuClick(double mx, double my) {
        if (!composerContextMenuActive() || composerContextMenuActions.isEmpty()) return false;
        if (!isMouseOverComposerContextMenu(mx, my)) return false;

        int rowHH = 18;
        int pad = 4;
        // The top padding also maps to row 0, because the cast truncates toward zero. The bottom
        // padding gives an index past the last row.
        int idx = (int)((my - composerContextMenuY - pad) / rowHH);
        // A click inside the menu but off any row still closes it and is consumed.
        if (idx < 0 || idx >= composerContextMenuActions.size()) {
            closeComposerContextMenu();
            return true;
        }

        ComposerContextAction a = composerContextMenuActions.get(idx);
        // Disabled actions do nothing, yet the menu still closes below.
        if (a != null && a.enabled && a.action != null) {
            a.action.run();
        }
        // The action runs first, so anything it opens or changes happens before the close
        // animation begins.
        closeComposerContextMenu();
        return true;
    }

    private void renderComposerContextMenu(class_332 g, int mouseX, int mouseY) {
        // Unlike input handling, drawing goes on while the menu is closing.
        if (!composerContextMenuOpen || composerContextMenuActions.isEmpty() || field_22793 == null) return;

        int w = composerContextMenuWidth();
        int h = composerContextMenuHeight();
        int x = composerContextMenuX;
        int y = composerContextMenuY;

        long now = System.currentTimeMillis();
        float eased;
        if (!WwAnimations.enabled()) {
            eased = 1f;
        } else if (composerContextMenuClosing) {
            long dtMs = Math.max(0L, now - composerContextMenuClosingAtMs);
            float t = Math.min(1f, dtMs / 150f);
            // Scales down from the captured open progress to 0 over 150 ms.
            float closeEase = (float)Math.pow((1 - t), 5.0);
            eased = composerContextMenuClosingFromEased * closeEase;
            // Rendering is what finishes the close. A screen that stops rendering leaves the menu
            // marked open and closing.
            if (t >= 1f) {
                closeComposerContextMenuImmediate();
                return;
            }
        } else {
            long dtMs = Math.max(0L, now - composerContextMenuOpenedAtMs);
            float t = Math.min(1f, dtMs / 150f);
            eased = 1f - (float)Math.pow(1f - t, 5.0);
        }

        // At least 1 px tall, so the clip never has zero height.
        int visibleH = Math.max(1, Math.round(h * eased));
        int alpha = Math.round(224f * eased);
        // Drawing is limited to the top visibleH rows of the menu, so it unrolls downward while
        // the background is laid out at full height.
        g.method_44379(x - 2, y - 2, x + w + 2, y + visibleH + 2);
        // Background alpha peaks at 224, so even a fully open menu is slightly translucent.
        g.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, (alpha & 0xFF) << 24);
        g.method_25294(x, y, x + w, y + h, (alpha & 0xFF) << 24);
        g.method_73198(x, y, w, h, (Math.round(255f * eased) << 24) | 0x4C9AFF);
        g.method_25294(x, y, x + w, y + 1, (Math.round(255f * eased) << 24) | 0x4C9AFF);

        int pad = 4;
        int rowHH = 18;
        int rowY = y + pad;
        int textA = Math.round(255f * eased);
        for (int i = 0; i < composerContextMenuActions.size(); i++) {
            ComposerContextAction a = composerContextMenuActions.get(i);
            if (a == null) continue;
            // Disabled rows get no hover highlight. The lower edge is exclusive, so two rows are
            // never both hovered.
            boolean hovered = a.enabled && mouseX >= x && mouseX <= x + w && mouseY >= rowY && mouseY < rowY + rowHH;
            if (hovered) {
                g.method_25294(x + 1, rowY, x + w - 1, rowY + rowHH, (Math.round(51f * eased) << 24) | 0x4C9AFF);
            }
            int rgb = a.enabled ? (a.destructive ? 0xDD6B6B : 0xE6E6E6) : 0x555555;
            g.method_51439(field_22793, class_2561.method_43470(a.label), x + 10, rowY + 5, (textA << 24) | rgb, false);
            rowY += rowHH;
        }
        g.method_44380();
    }

    private java.util.List<ComposerContextAction> composerBuildLayerContextMenu(WwConfig cfg, LabelComposition comp, String kind) {
        java.util.List<ComposerContextAction> actions = new java.util.ArrayList<>();
        // The group menu is used only when the clicked layer is part of a selection of two or
        // more. Otherwise the actions apply to the clicked layer alone.
        boolean multi = composerSelectionSize() >= 2 && composerSelection.contains(kind);

        if (!multi) {
            // The extreme integers are passed as the target position for front and back.
            actions.add(new ComposerContextAction("Bring to Front", false, true, () -> {
                composerMoveLayer(cfg, kind, Integer.MAX_VALUE);
            }));
            actions.add(new ComposerContextAction("Send to Back", false, true, () -> {
                composerMoveLayer(cfg, kind, Integer.MIN_VALUE);
            }));

            // The label and the enabled flags below are computed once when the menu is built and
            // are not refreshed while it stays open.
            actions.add(new ComposerContextAction(composerIsVisible(comp, kind) ? "Hide" : "Show", false, true, () -> {
                composerToggleVisibilityPreserveY(cfg, comp, kind);
                this.method_25426();
            }));

            Object elH = composerElementForKind(comp, kind);
            boolean hEnabledSingle = (elH != null) && composerElementNeedsCentering(cfg, comp, java.util.List.of(kind), true, false);
            // When the config always centers horizontally, Center X is left out rather than shown
            // disabled.
            if (!(cfg != null && cfg.labelStylistAlwaysCenterHorizontally)) {
                actions.add(new ComposerContextAction("Center X", false, hEnabledSingle, () -> {
                    if (composerCenterElementKindsBounds(cfg, comp, java.util.List.of(kind), true, false)) {
                        composerSave(cfg, comp);
                        this.method_25426();
                    }
                }));
            }
            boolean vEnabledSingle = (elH != null) && composerElementNeedsCentering(cfg, comp, java.util.List.of(kind), false, true);
            actions.add(new ComposerContextAction("Center Y", false, vEnabledSingle, () -> {
                if (composerCenterElementKindsBounds(cfg, comp, java.util.List.of(kind), false, true)) {
                    composerSave(cfg, comp);
                    this.method_25426();
                }
            }));

            actions.add(new ComposerContextAction("Reset transforms", false, true, () -> {
                Object el = composerElementForKind(comp, kind);
                if (el != null) {
                    composerSetOffsets(el, 0f, 0f);
                    composerSetElementScale(el, 1f);
                    composerSave(cfg, comp);
                }
            }));

            return actions;
        }

        // Copied now, so later changes to the selection don't alter which layers these actions
        // affect.
        java.util.List<String> group = new java.util.ArrayList<>(composerSelection);
        // Hide if any are visible; otherwise Show.
        boolean anyVisible = false;
        for (String g : group) {
            if (composerIsVisible(comp, g)) {
                anyVisible = true;
                break;
            }
        }
        // Hide wins if any member is visible. A mixed group ends fully hidden, and a fully hidden
        // group is shown.
        final boolean targetHide = anyVisible;
        actions.add(new ComposerContextAction(targetHide ? "Hide selected" : "Show selected", false, true, () -> {
            for (String g : group) {
                // Only members not already in the target state are toggled, since toggling is not
                // idempotent.
                if (composerIsVisible(comp, g) == targetHide) {
                    composerToggleVisibilityPreserveY(cfg, comp, g);
                }
            }
            this.method_25426();
        }));

        boolean hEnabled = composerElementNeedsCentering(cfg, comp, group, true, false);
        boolean vEnabled = composerElementNeedsCentering(cfg, comp, group, false, true);
        if (!(cfg != null && cfg.labelStylistAlwaysCenterHorizontally)) {
            actions.add(new ComposerContextAction("Center X", false, hEnabled, () -> {
                if (composerCenterElementKindsBounds(cfg, comp, group, true, false)) {
                    composerSave(cfg, comp);
                    this.method_25426();
                }
            }));
        }
        actions.add(new ComposerContextAction("Center Y", false, vEnabled, () -> {
            if (composerCenterElementKindsBounds(cfg, comp, group, false, true)) {
                composerSave(cfg, comp);
                this.method_25426();
            }
        }));

        actions.add(new ComposerContextAction("Reset transforms", false, true, () -> {
            for (String g : group) {
                Object el = composerElementForKind(comp, g);
                if (el != null) {
                    composerSetOffsets(el, 0f, 0f);
                    composerSetElementScale(el, 1f);
                }
            }
            // Saved once after all members are reset, not once per element.
            composerSave(cfg, comp);
        }));
        return actions;
    }

    private java.util.List<ComposerContextAction> composerBuildCanvasContextMenu(WwConfig cfg, LabelComposition comp) {
        java.util.List<ComposerContextAction> actions = new java.util.ArrayList<>();
        boolean hasSelection = !composerSelection.isEmpty();

        actions.add(new ComposerContextAction("Select All", false, true, () -> {
            java.util.List<String> kinds = composerKinds(comp);
            composerSelection.clear();
            for (String k : kinds) composerSelection.add(k);
            // The primary becomes the first kind in composerKinds order.
            composerSelectedKind = composerSelection.isEmpty() ? "" : composerSelection.iterator().next();
            this.method_25426();
        }));
        actions.add(new ComposerContextAction("Clear Selection", false, hasSelection, () -> {
            composerSelectClear();
            this.method_25426();
        }));
        boolean viewChanged = composerCanvasViewChanged();
        actions.add(new ComposerContextAction("Reset view", false, viewChanged, this::composerResetCanvasView));
        // The label reflects the state when the menu was built. The action simply flips the
        // current state.
        actions.add(new ComposerContextAction((composerCenterGuides ? "Hide" : "Show") + " guides", false, true, () -> {
            composerCenterGuides = !composerCenterGuides;
        }));
        actions.add(new ComposerContextAction((composerCheckerboard ? "Hide" : "Show") + " checker", false, true, () -> {
            composerCheckerboard = !composerCheckerboard;
        }));
        return actions;
    }

    // ── Selection helpers ──
    private void composerSelectClear() {
        composerSelection.clear();
        composerSelectedKind = "";
    }

    private void composerSelectSingle(String kind) {
        composerSelection.clear();
        if (kind != null && !kind.isEmpty()) {
            composerSelection.add(kind);
            composerSelectedKind = kind;
        } else {
            composerSelectedKind = "";
        }
    }

    private void composerSelectToggle(String kind) {
        if (kind == null || kind.isEmpty()) return;
        if (composerSelection.contains(kind)) composerSelection.remove(kind);
        else composerSelection.add(kind);
        // Removing the primary promotes the oldest remaining selected kind.
        composerSelectedKind = composerSelection.isEmpty() ? "" : composerSelection.iterator().next();
    }

    private void composerSelectAdd(String kind) {
        if (kind == null || kind.isEmpty()) return;
        composerSelection.add(kind);
        // Adding never replaces an existing primary.
        if (composerSelectedKind.isEmpty()) composerSelectedKind = kind;
    }

    private boolean composerSelectionContains(String kind) {
        return kind != null && !kind.isEmpty() && composerSelection.contains(kind);
    }

    private int composerSelectionSize() {
        return composerSelection.size();
    }

    private String composerSelectionPrimary() {
        return composerSelection.isEmpty() ? "" : composerSelection.iterator().next();
    }

    // Group selection bounds (pixel space)
    private int[] composerSelectionBounds() {
        float[] precise = composerSelectionBoundsF();
        if (precise == null) return null;
        int minX = (int)Math.floor(precise[0]);
        int minY = (int)Math.floor(precise[1]);
        // floor and ceil so the integer box encloses the float box. Example: x 10.4 and w 5.2 give
        // minX 10, maxX ceil(15.6) = 16, width 6.
        int maxX = (int)Math.ceil(precise[0] + precise[2]);
        int maxY = (int)Math.ceil(precise[1] + precise[3]);
        // Width and height are at least 1 px.
        return new int[]{minX, minY, Math.max(1, maxX - minX), Math.max(1, maxY - minY)};
    }

    // Floating-point group selection bounds in screen space: {x, y, w, h}
    private float[] composerSelectionBoundsF() {
        if (composerSelection.isEmpty()) return null;
        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
        boolean any = false;
        for (String kind : composerSelection) {
            int idx = composerKindIndex(kind);
            // Unknown kinds and elements with no positive screen size add nothing. If no element
            // remains, the result is null.
            if (idx < 0) continue;
            if (composerElScreenWF[idx] <= 0f || composerElScreenHF[idx] <= 0f) continue;
            any = true;
            minX = Math.min(minX, composerElScreenXF[idx]);
            minY = Math.min(minY, composerElScreenYF[idx]);
            maxX = Math.max(maxX, composerElScreenXF[idx] + composerElScreenWF[idx]);
            maxY = Math.max(maxY, composerElScreenYF[idx] + composerElScreenHF[idx]);
        }
        if (!any) return null;
        // Keeps the width and height positive even when all edges coincide.
        return new float[]{minX, minY, Math.max(0.001f, maxX - minX), Math.max(0.001f, maxY - minY)};
    }

    // Whether the mouse is on one of the handles of the group selection box
    private boolean composerHitGroupHandle(double mx, double my) {
        int[] b = composerSelectionBounds();
        if (b == null) return false;
        // Handles sit on the selection bounds expanded by this pad
        int pad = 2;
        // The handle centers come back as flat x, y pairs.
        int[] c = composerHandleCenters(b[0] - pad, b[1] - pad, b[2] + pad * 2, b[3] + pad * 2);
        int handle = composerHandleHit();
        for (int i = 0; i < c.length; i += 2) {
            // A square hit test, composerHandleHit pixels on each axis around each center.
            if (Math.abs(mx - c[i]) <= handle && Math.abs(my - c[i + 1]) <= handle) return true;
        }
        return false;
    }

    private void composerBeginGroupDrag(LabelComposition comp, double mx, double my) {
        composerDragActive = true;
        composerDragStartMx = mx;
        composerDragStartMy = my;
        // Reset snap lock state
        composerSnapLockAnchorX = 0;
        composerSnapLockAnchorY = 0;
        composerSnapLockTierX = 1;
        composerSnapLockTierY = 1;
        composerSnapLockTargetX = Float.NaN;
        composerSnapLockTargetY = Float.NaN;
        float[] b = composerSelectionBoundsF();
        // With no measurable selection the snap start edges keep their values from the previous
        // drag.
        if (b != null) {
            composerSnapStartL = b[0];
            composerSnapStartCX = b[0] + b[2] / 2f;
            composerSnapStartR = b[0] + b[2];
            composerSnapStartT = b[1];
            composerSnapStartCY = b[1] + b[3] / 2f;
            composerSnapStartB = b[1] + b[3];
        }
        // Cache the starting offsets of the selected elements so the same delta can be applied
        for (int i = 0; i < 4; i++) {
            // Zeroing all four slots leaves unselected kinds at 0 rather than at stale values.
            composerDragStartOffX[i] = 0f;
            composerDragStartOffY[i] = 0f;
        }
        for (String kind : composerSelection) {
            int idx = composerKindIndex(kind);
            if (idx >= 0) {
                Object el = composerElementForKind(comp, kind);
                if (el != null) {
                    composerDragStartOffX[idx] = composerOffsetX(el);
                    composerDragStartOffY[idx] = composerOffsetY(el);
                }
            }
        }
    }

    private void composerBeginGroupResize(WwConfig cfg, LabelComposition comp, double mouseX, double mouseY) {
        // The flag is set before the bounds check, so with no selection rectangle the resize is
        // active but the start fields keep their old values.
        composerResizeActive = true;
        float[] b = composerSelectionBoundsF();
        if (b != null) {
            composerResizeGroupCenterX = b[0] + b[2] / 2.0;
            composerResizeGroupCenterY = b[1] + b[3] / 2.0;
            // The scale is floored at 0.01 so the screen-to-world division stays bounded. Example:
            // center x 260, view center 200, scale 2 gives world x 30.
            float previewScale = Math.max(0.01F, composerPreviewScale(cfg));
            composerResizeStartCenterWorldX = (composerResizeGroupCenterX - composerCanvasViewCenterX()) / previewScale;
            composerResizeStartCenterWorldY = (composerResizeGroupCenterY - composerCanvasViewCenterY(cfg))
                    / previewScale;
            // Capture initial state: pivot, direction, distance, and per-element offsets.
            double startR = Math.max(6.0,
                    Math.hypot(mouseX - composerResizeGroupCenterX, mouseY - composerResizeGroupCenterY));
            composerResizeStartDistance = startR;
            composerResizeCenterX = composerResizeGroupCenterX;
            composerResizeCenterY = composerResizeGroupCenterY;
            composerResizeOutX = (mouseX - composerResizeGroupCenterX) / startR;
            composerResizeOutY = (mouseY - composerResizeGroupCenterY) / startR;
            // The grab point projected on the out vector is its own distance from the pivot, so
            // the start projection equals startR.
            composerResizeStartProj = startR;
            composerResizeStartGroupOffX = comp.groupOffsetX;
            composerResizeStartGroupOffY = comp.groupOffsetY;
            Map<String, Float> startNatY = composerNaturalYWorld(cfg, comp);
            // All four kind slots are filled, absent elements with scale 1 and offset 0, so the
            // arrays stay aligned with the kind index.
            for (int i = 0; i < 4; i++) {
                String kind = composerKindForIndex(i);
                Object el = composerElementForKind(comp, kind);
                composerResizeStartScaleMulti[i] = el != null ? composerElementScale(el) : 1.0F;
                composerResizeStartScaleMultiY[i] = el != null ? composerElementScaleY(el) : 1.0F;
                composerResizeStartOffX[i] = el != null ? composerOffsetX(el) : 0.0F;
                composerResizeStartOffY[i] = el != null ? composerOffsetY(el) : 0.0F;
                Float natY = startNatY.get(kind);
                // World position is group offset plus element offset; Y also adds the natural Y,
                // taken as 0 when missing. Example: natural 12, group 5, element -3 gives 14.
                composerResizeStartWorldX[i] = composerResizeStartGroupOffX + composerResizeStartOffX[i];
                composerResizeStartWorldY[i] = (natY != null ? natY.floatValue() : 0.0F) + composerResizeStartGroupOffY
                        + composerResizeStartOffY[i];
            }
        }
    }

    /** Inner canvas rect as {x0, y0, x1, y1}. */
    private int[] composerCanvasInnerRect() {
        // Insets are 10 px left and right, 26 px top and 8 px bottom; size is at least 1 so the
        // rect is never inverted. Canvas 300×200 at the origin gives {10, 26, 290, 192}.
        int x0 = composerCanvasX + 10;
        int y0 = composerCanvasY + 26;
        int x1 = x0 + Math.max(1, composerCanvasW - 20);
        int y1 = y0 + Math.max(1, composerCanvasH - 34);
        return new int[]{x0, y0, x1, y1};
    }

    private int composerGutterPx() {
        // Scales below 1 count as 1 and the result is at least 4: scale 1 gives 6, scale 2 gives
        // 12.
        return Math.max(4, Math.round(6.0F * Math.max(1.0F, screenScale)));
    }

    /** Allowed X offset range; effectively unbounded. */
    private float[] composerOffsetXRange(WwConfig cfg, LabelComposition comp, int elemScreenW) {
        // Bounds are so wide that clamping only matters for extreme offsets.
        return new float[]{-100000.0F, 100000.0F};
    }

    /** Allowed Y offset range; effectively unbounded. */
    private float[] composerOffsetYRange(WwConfig cfg, LabelComposition comp, String kind, int elemScreenH) {
        return new float[]{-100000.0F, 100000.0F};
    }

    private float composerStackCenterY(WwConfig cfg, LabelComposition comp, String kind) {
        WaypointOverlayLabelRenderer.CompositionLayout layout = composerLayout(cfg, comp);
        if (cfg != null && comp != null && layout != null) {
            WaypointOverlayLabelRenderer.CompositionElementLayout element = layout.elementForKind(kind);
            if (element != null) {
                float previewScale = Math.max(0.01F, composerPreviewScale(cfg));
                return composerCanvasViewCenterY(cfg) + (element.naturalCenterY + comp.groupOffsetY) * previewScale;
            }
        }
        // Falls back to the view center when config, composition, layout or the element is
        // missing.
        return composerCanvasViewCenterY(cfg);
    }

    /** Limits a group move so no selected element leaves its allowed offset range. */
    private float[] composerClampGroupDelta(WwConfig cfg, LabelComposition comp, float[] startOffX, float[] startOffY,
            float dxWorld, float dyWorld) {
        // Each selected, measured element can only shrink the delta in its direction of motion;
        // with an empty selection the delta comes back unchanged. The start offset arrays are
        // indexed by kind index.
        float outDx = dxWorld;
        float outDy = dyWorld;
        for (String kind : composerSelection) {
            int i = composerKindIndex(kind);
            if (i >= 0 && composerElScreenW[i] > 0 && composerElScreenH[i] > 0) {
                float[] rx = composerOffsetXRange(cfg, comp, composerElScreenW[i]);
                float[] ry = composerOffsetYRange(cfg, comp, kind, composerElScreenH[i]);
                float sx = startOffX[i];
                float sy = startOffY[i];
                if (outDx > 0.0F) {
                    outDx = Math.min(outDx, rx[1] - sx);
                } else if (outDx < 0.0F) {
                    outDx = Math.max(outDx, rx[0] - sx);
                }
                if (outDy > 0.0F) {
                    outDy = Math.min(outDy, ry[1] - sy);
                } else if (outDy < 0.0F) {
                    outDy = Math.max(outDy, ry[0] - sy);
                }
            }
        }
        return new float[]{outDx, outDy};
    }

    private void composerClampElementOffsets(WwConfig cfg, LabelComposition comp, String kind) {
        Object el = composerElementForKind(comp, kind);
        if (el != null) {
            int idx = composerKindIndex(kind);
            if (idx >= 0) {
                // Rects are recomputed only when the size is unknown; the max(1, …) covers a size
                // that is still zero afterwards.
                if (composerElScreenW[idx] <= 0 || composerElScreenH[idx] <= 0) {
                    composerComputeElementRects(cfg, comp);
                }
                float[] rx = composerOffsetXRange(cfg, comp, Math.max(1, composerElScreenW[idx]));
                float[] ry = composerOffsetYRange(cfg, comp, kind, Math.max(1, composerElScreenH[idx]));
                float ox = class_3532.method_15363(composerOffsetX(el), rx[0], rx[1]);
                float oy = class_3532.method_15363(composerOffsetY(el), ry[0], ry[1]);
                composerSetOffsets(el, ox, oy);
            }
        }
    }

    private boolean composerCanvasInnerContains(double mouseX, double mouseY) {
        // Uses the same insets as composerCanvasInnerRect and includes the edges; the two must
        // change together.
        int canvasInnerX = composerCanvasX + 10;
        int canvasInnerY = composerCanvasY + 26;
        int canvasInnerW = Math.max(1, composerCanvasW - 20);
        int canvasInnerH = Math.max(1, composerCanvasH - 34);
        return mouseX >= canvasInnerX && mouseX <= canvasInnerX + canvasInnerW && mouseY >= canvasInnerY
                && mouseY <= canvasInnerY + canvasInnerH;
    }

    private int composerHandleDraw() {
        // The drawn handle stays smaller than its hit area (minimum 4 vs 9); at scale 2 it is 8
        // drawn and 14 hit.
        return Math.max(4, Math.round(4.0F * Math.max(1.0F, screenScale)));
    }

    private int composerHandleHit() {
        return Math.max(9, Math.round(7.0F * Math.max(1.0F, screenScale)));
    }

    private float composerSnapThreshold() {
        // At least 5 px; scale 2 gives 8.
        return Math.max(5.0F, 4.0F * Math.max(1.0F, screenScale));
    }

    /** Larger checker tiles for larger canvases. */
    private int composerCheckerTileSize(int w, int h) {
        // Tiers by area: 800×600 is 480000, giving 24.
        int area = Math.max(0, w) * Math.max(0, h);
        if (area > 900000) {
            return 32;
        }
        if (area > 450000) {
            return 24;
        }
        if (area > 220000) {
            return 16;
        }
        return 8;
    }

    /** Applies snapping to a drag delta and updates the snap guides and locks; returns {dx, dy}. */
    private float[] composerComputeSnap(float[] startBox, float dxIn, float dyIn) {
        // Guides are cleared on every call so a stale guide is never shown. An empty or missing
        // startBox returns the input delta unchanged and leaves the locks as they were. Only
        // startBox width and height are read; the edges come from the composerSnapStart fields,
        // which must be set before the drag.
        composerSnapGX = Float.NaN;
        composerSnapGY = Float.NaN;
        if (startBox != null && startBox[2] > 0.0F && startBox[3] > 0.0F) {
            float thr = composerSnapThreshold();
            // Raw edges are the start edges plus the unsnapped delta, never the previous snapped
            // position. That lets moving the cursor back release a lock instead of compounding it.
            float rawL = composerSnapStartL + dxIn;
            float rawCX = composerSnapStartCX + dxIn;
            float rawR = composerSnapStartR + dxIn;
            float rawT = composerSnapStartT + dyIn;
            float rawCY = composerSnapStartCY + dyIn;
            float rawB = composerSnapStartB + dyIn;
            float dxOut = dxIn;
            float dyOut = dyIn;
            float sxDelta = Float.NaN;
            float sxGuide = Float.NaN;
            // Keep an existing X lock while the cursor stays within the release range.
            if (composerSnapLockAnchorX != 0 && Float.isFinite(composerSnapLockTargetX)) {
                float startA = anchorXStart(composerSnapLockAnchorX);
                float rawA = anchorXRaw(composerSnapLockAnchorX, rawL, rawCX, rawR);
                // Lock hysteresis: a snap is acquired within thr but only released beyond 2×thr,
                // or 4×thr for the canvas-center tier, so the box does not flicker at the edge of
                // the range. With thr 5, a lock taken at 5 px holds until the raw anchor is more
                // than 10 px away (20 px for canvas center).
                float exit = composerSnapLockTierX == 0 ? thr * 4.0F : thr * 2.0F;
                if (Math.abs(composerSnapLockTargetX - rawA) <= exit) {
                    // The delta is taken from the anchor's start value, so the locked edge or
                    // center lands exactly on the target however the cursor jitters.
                    sxDelta = composerSnapLockTargetX - startA;
                    sxGuide = composerSnapLockTargetX;
                } else {
                    composerSnapLockAnchorX = 0;
                    composerSnapLockTargetX = Float.NaN;
                }
            }
            // Runs when there was no lock or it was just released, so a different candidate can be
            // picked up in the same frame.
            if (!Float.isFinite(sxDelta)) {
                float[] sx = composerPickSnapX(rawL, rawCX, rawR, thr);
                if (Float.isFinite(sx[0])) {
                    // Anchor and tier travel as floats in the result array; values 0 to 3 survive
                    // the cast exactly.
                    int anchor = (int) sx[2];
                    int tier = (int) sx[3];
                    float startA = anchorXStart(anchor);
                    sxDelta = sx[1] - startA;
                    sxGuide = sx[1];
                    composerSnapLockAnchorX = anchor;
                    composerSnapLockTierX = tier;
                    composerSnapLockTargetX = sx[1];
                }
            }
            if (Float.isFinite(sxDelta)) {
                dxOut = sxDelta;
                composerSnapGX = sxGuide;
            }
            // Y is resolved on its own; an X lock has no effect on Y and the reverse.
            float syDelta = Float.NaN;
            float syGuide = Float.NaN;
            // Keep an existing Y lock while the cursor stays within the release range.
            if (composerSnapLockAnchorY != 0 && Float.isFinite(composerSnapLockTargetY)) {
                float startA = anchorYStart(composerSnapLockAnchorY);
                float rawA = anchorYRaw(composerSnapLockAnchorY, rawT, rawCY, rawB);
                float exit = composerSnapLockTierY == 0 ? thr * 4.0F : thr * 2.0F;
                if (Math.abs(composerSnapLockTargetY - rawA) <= exit) {
                    syDelta = composerSnapLockTargetY - startA;
                    syGuide = composerSnapLockTargetY;
                } else {
                    composerSnapLockAnchorY = 0;
                    composerSnapLockTargetY = Float.NaN;
                }
            }
            if (!Float.isFinite(syDelta)) {
                float[] sy = composerPickSnapY(rawT, rawCY, rawB, thr);
                if (Float.isFinite(sy[0])) {
                    int anchor = (int) sy[2];
                    int tier = (int) sy[3];
                    float startA = anchorYStart(anchor);
                    syDelta = sy[1] - startA;
                    syGuide = sy[1];
                    composerSnapLockAnchorY = anchor;
                    composerSnapLockTierY = tier;
                    composerSnapLockTargetY = sy[1];
                }
            }
            if (Float.isFinite(syDelta)) {
                dyOut = syDelta;
                composerSnapGY = syGuide;
            }
            return new float[]{dxOut, dyOut};
        }
        return new float[]{dxIn, dyIn};
    }

    /**
     * Any unknown anchor, including 0, falls back to the center value.
     */
    private float anchorXStart(int anchor) {
        float start;
        switch (anchor) {
            case 1:
                start = composerSnapStartL;
                break;
            case 2:
                start = composerSnapStartCX;
                break;
            case 3:
                start = composerSnapStartR;
                break;
            default:
                start = composerSnapStartCX;
                break;
        }
        return start;
    }

    private float anchorXRaw(int anchor, float L, float CX, float R) {
        float value;
        switch (anchor) {
            case 1:
                value = L;
                break;
            case 2:
                value = CX;
                break;
            case 3:
                value = R;
                break;
            default:
                value = CX;
                break;
        }
        return value;
    }

    private float anchorYStart(int anchor) {
        float start;
        switch (anchor) {
            case 1:
                start = composerSnapStartT;
                break;
            case 2:
                start = composerSnapStartCY;
                break;
            case 3:
                start = composerSnapStartB;
                break;
            default:
                start = composerSnapStartCY;
                break;
        }
        return start;
    }

    private float anchorYRaw(int anchor, float T, float CY, float B) {
        float value;
        switch (anchor) {
            case 1:
                value = T;
                break;
            case 2:
                value = CY;
                break;
            case 3:
                value = B;
                break;
            default:
                value = CY;
                break;
        }
        return value;
    }

    /**
     * Picks the best X snap as {delta, target, anchor, tier}; delta is NaN when nothing is in range.
     * Candidates in priority order: canvas center, other element centers, canvas gutters, other element edges.
     */
    private float[] composerPickSnapX(float L, float CX, float R, float thr) {
        // Canvas center wins outright when in range, even if a peer is closer, and is the only
        // candidate with tier 0.
        float centerTarget = composerCanvasCenterX();
        float centerDelta = centerTarget - CX;
        if (Math.abs(centerDelta) <= thr) {
            return new float[]{centerDelta, centerTarget, 2.0F, 0.0F};
        }
        float peerDelta = Float.NaN;
        float peerTarget = Float.NaN;
        // Only slots 0 to 2 are considered. Selected elements move with the drag and unmeasured
        // ones have no rect, so both are skipped.
        for (int other = 0; other < 3; other++) {
            String otherKind = composerKindForIndex(other);
            if (!otherKind.isEmpty() && !composerSelection.contains(otherKind) && composerElScreenWF[other] > 0.0F
                    && composerElScreenHF[other] > 0.0F) {
                float tx = composerElScreenXF[other] + composerElScreenWF[other] / 2.0F;
                float dx = tx - CX;
                // The smallest absolute delta wins among in-range candidates; on a tie the first
                // one found is kept.
                if (Math.abs(dx) <= thr && (!Float.isFinite(peerDelta) || Math.abs(dx) < Math.abs(peerDelta))) {
                    peerDelta = dx;
                    peerTarget = tx;
                }
            }
        }
        if (Float.isFinite(peerDelta)) {
            return new float[]{peerDelta, peerTarget, 2.0F, 1.0F};
        }
        int[] inner = composerCanvasInnerRect();
        int gutter = composerGutterPx();
        // With inner {10, 26, 290, 192} and gutter 6, the left edge snaps to 16 and the right edge
        // to 284.
        float leftTarget = inner[0] + gutter;
        float rightTarget = inner[2] - gutter;
        float bestD = Float.NaN;
        float bestT = Float.NaN;
        int bestA = 1;
        float dx = leftTarget - L;
        if (Math.abs(dx) <= thr) {
            bestD = dx;
            bestT = leftTarget;
            bestA = 1;
        }
        dx = rightTarget - R;
        // If both gutters are in range, as on a narrow canvas, the closer one wins, with left
        // taking ties.
        if (Math.abs(dx) <= thr && (!Float.isFinite(bestD) || Math.abs(dx) < Math.abs(bestD))) {
            bestD = dx;
            bestT = rightTarget;
            bestA = 3;
        }
        if (Float.isFinite(bestD)) {
            return new float[]{bestD, bestT, bestA, 1.0F};
        }
        float edgeDelta = Float.NaN;
        float edgeTarget = Float.NaN;
        int edgeAnchor = 1;
        for (int other = 0; other < 3; other++) {
            String otherKind = composerKindForIndex(other);
            if (!otherKind.isEmpty() && !composerSelection.contains(otherKind) && composerElScreenWF[other] > 0.0F
                    && composerElScreenHF[other] > 0.0F) {
                float pL = composerElScreenXF[other];
                float pR = pL + composerElScreenWF[other];
                // {target edge, moving edge, anchor id}
                float[][] pairs = {{pL, L, 1.0F}, {pL, R, 3.0F}, {pR, L, 1.0F}, {pR, R, 3.0F}};
                for (float[] pair : pairs) {
                    float tx = pair[0];
                    float p = pair[1];
                    int anchorId = (int) pair[2];
                    float delta = tx - p;
                    if (Math.abs(delta) <= thr && (!Float.isFinite(edgeDelta) || Math.abs(delta) < Math.abs(edgeDelta))) {
                        edgeDelta = delta;
                        edgeTarget = tx;
                        edgeAnchor = anchorId;
                    }
                }
            }
        }
        // No candidate yields a NaN delta and anchor 0; callers test element 0 with isFinite.
        return Float.isFinite(edgeDelta) ? new float[]{edgeDelta, edgeTarget, edgeAnchor, 1.0F}
                : new float[]{Float.NaN, Float.NaN, 0.0F, 1.0F};
    }

    /** Y counterpart of {@link #composerPickSnapX}. */
    private float[] composerPickSnapY(float T, float CY, float B, float thr) {
        float centerTarget = composerCanvasCenterY();
        float centerDelta = centerTarget - CY;
        if (Math.abs(centerDelta) <= thr) {
            return new float[]{centerDelta, centerTarget, 2.0F, 0.0F};
        }
        float peerDelta = Float.NaN;
        float peerTarget = Float.NaN;
        for (int other = 0; other < 3; other++) {
            String otherKind = composerKindForIndex(other);
            if (!otherKind.isEmpty() && !composerSelection.contains(otherKind) && composerElScreenWF[other] > 0.0F
                    && composerElScreenHF[other] > 0.0F) {
                float ty = composerElScreenYF[other] + composerElScreenHF[other] / 2.0F;
                float dy = ty - CY;
                if (Math.abs(dy) <= thr && (!Float.isFinite(peerDelta) || Math.abs(dy) < Math.abs(peerDelta))) {
                    peerDelta = dy;
                    peerTarget = ty;
                }
            }
        }
        if (Float.isFinite(peerDelta)) {
            return new float[]{peerDelta, peerTarget, 2.0F, 1.0F};
        }
        int[] inner = composerCanvasInnerRect();
        int gutter = composerGutterPx();
        float topTarget = inner[1] + gutter;
        float bottomTarget = inner[3] - gutter;
        float bestD = Float.NaN;
        float bestT = Float.NaN;
        int bestA = 1;
        float dy = topTarget - T;
        if (Math.abs(dy) <= thr) {
            bestD = dy;
            bestT = topTarget;
            bestA = 1;
        }
        dy = bottomTarget - B;
        if (Math.abs(dy) <= thr && (!Float.isFinite(bestD) || Math.abs(dy) < Math.abs(bestD))) {
            bestD = dy;
            bestT = bottomTarget;
            bestA = 3;
        }
        if (Float.isFinite(bestD)) {
            return new float[]{bestD, bestT, bestA, 1.0F};
        }
        float edgeDelta = Float.NaN;
        float edgeTarget = Float.NaN;
        int edgeAnchor = 1;
        for (int other = 0; other < 3; other++) {
            String otherKind = composerKindForIndex(other);
            if (!otherKind.isEmpty() && !composerSelection.contains(otherKind) && composerElScreenWF[other] > 0.0F
                    && composerElScreenHF[other] > 0.0F) {
                float pT = composerElScreenYF[other];
                float pB = pT + composerElScreenHF[other];
                // {target edge, moving edge, anchor id}
                float[][] pairs = {{pT, T, 1.0F}, {pT, B, 3.0F}, {pB, T, 1.0F}, {pB, B, 3.0F}};
                for (float[] pair : pairs) {
                    float ty = pair[0];
                    float p = pair[1];
                    int anchorId = (int) pair[2];
                    float delta = ty - p;
                    if (Math.abs(delta) <= thr && (!Float.isFinite(edgeDelta) || Math.abs(delta) < Math.abs(edgeDelta))) {
                        edgeDelta = delta;
                        edgeTarget = ty;
                        edgeAnchor = anchorId;
                    }
                }
            }
        }
        return Float.isFinite(edgeDelta) ? new float[]{edgeDelta, edgeTarget, edgeAnchor, 1.0F}
                : new float[]{Float.NaN, Float.NaN, 0.0F, 1.0F};
    }

    private int composerMarqueeThreshold() {
        // At least 3 px, scaled like the other handles.
        return Math.max(3, Math.round(2.0F * Math.max(1.0F, screenScale)));
    }

    /** Returns the topmost element kind under the mouse, or "" when none. */
    private String composerHitElement(double mouseX, double mouseY, LabelComposition comp) {
        List<String> kinds = composerKinds(comp);
        // Walks the kinds from last to first, so the later kind wins where rects overlap.
        for (int i = kinds.size() - 1; i >= 0; i--) {
            String kind = kinds.get(i);
            int idx = composerKindIndex(kind);
            if (idx >= 0 && !(composerElScreenWF[idx] <= 0.0F) && !(composerElScreenHF[idx] <= 0.0F)) {
                float halfW = composerElScreenWF[idx] * 0.5F;
                float halfH = composerElScreenHF[idx] * 0.5F;
                // Tolerance is 2 px, or a quarter of the smaller half-size for small elements:
                // 40×20 gives 2, 6×4 gives 0.5.
                float tol = Math.min(2.0F, 0.25F * Math.min(halfW, halfH));
                float cx = composerElScreenXF[idx] + halfW;
                float cy = composerElScreenYF[idx] + halfH;
                Object el = composerElementForKind(comp, kind);
                if (el instanceof ShapeElement sh) {
                    // The point is made relative to the element center because rotation is about
                    // that center.
                    float lx = (float) (mouseX - cx);
                    float ly = (float) (mouseY - cy);
                    // Rotate the mouse point into the shape's unrotated frame.
                    if (sh.rotationDeg != 0) {
                        // Negating the angle undoes the shape's rotation, so the primitive test
                        // can stay axis-aligned.
                        double rad = -Math.toRadians(sh.rotationDeg);
                        double rc = Math.cos(rad);
                        double rs = Math.sin(rad);
                        float nx = (float) (lx * rc - ly * rs);
                        float ny = (float) (lx * rs + ly * rc);
                        lx = nx;
                        ly = ny;
                    }
                    if (shapePrimitiveContains(sh.type, lx, ly, halfW, halfH, tol)) {
                        return kind;
                    }
                } else if (mouseX >= cx - halfW - tol && mouseX <= cx + halfW + tol && mouseY >= cy - halfH - tol
                        && mouseY <= cy + halfH + tol) {
                    return kind;
                }
            }
        }
        // No hit returns the empty string, never null.
        return "";
    }

    /**
     * Hit test in the element's local space, with lx/ly measured from its center. tol widens both
     * half-extents, so the box check rejects anything outside the padded rectangle before the
     * per-shape test.
     */
    private boolean shapePrimitiveContains(ShapeElement.Type type, float lx, float ly, float halfW, float halfH, float tol) {
        float ax = halfW + tol;
        float ay = halfH + tol;
        if (Math.abs(lx) > ax || Math.abs(ly) > ay) {
            return false;
        }
        switch (type) {
            case SQUARE -> {
                return true;
            }
            case CIRCLE -> {
                // Guards the division below. With zero extents and no tolerance, a circle or
                // diamond never hits.
                if (ax <= 0.0F || ay <= 0.0F) return false;
                float nx = lx / ax;
                float ny = ly / ay;
                return (nx * nx + ny * ny) <= 1.0F;
            }
            case DIAMOND -> {
                if (ax <= 0.0F || ay <= 0.0F) return false;
                float nx = Math.abs(lx) / ax;
                float ny = Math.abs(ly) / ay;
                return (nx + ny) <= 1.0F;
            }
            // The apex is at the top (ly = -ay gives yT = 0 and zero width) and the base is at the
            // bottom with full half-width ax. With halfW = halfH = 10 and tol 0, the center (0,0)
            // gives yT = 0.5, so hits need |lx| <= 5.
            case TRIANGLE -> {
                if (ay <= 0.0F) return false;
                float yT = (ly + ay) / (2.0F * ay);
                yT = class_3532.method_15363(yT, 0.0F, 1.0F);
                float xMax = ax * yT;
                return Math.abs(lx) <= xMax + tol;
            }
            default -> {
                return true;
            }
        }
    }

    private boolean composerHitSelectedHandle(double mouseX, double mouseY) {
        return composerHitSelectedHandleIndex(mouseX, mouseY) >= 0;
    }

    /**
     * Returns the index of the handle under the cursor on the primary selected element, or -1. c
     * holds x,y pairs, so pair i/2 is handle index i/2.
     */
    private int composerHitSelectedHandleIndex(double mouseX, double mouseY) {
        if (composerSelectedKind == null || composerSelectedKind.isBlank()) {
            return -1;
        }
        int idx = composerKindIndex(composerSelectedKind);
        if (idx < 0 || composerElScreenW[idx] <= 0 || composerElScreenH[idx] <= 0) {
            return -1;
        }
        int[] c = composerHandleCenters(composerElScreenX[idx], composerElScreenY[idx], composerElScreenW[idx], composerElScreenH[idx]);
        WwConfig cfg = rennoTecClient.getConfig();
        boolean[] visibleMask = null;
        if (cfg != null && cfg.defaultLabelComposition != null) {
            visibleMask = composerHandleVisibilityForKind(cfg.defaultLabelComposition, composerSelectedKind);
        }
        int handle = composerHandleHit();
        for (int i = 0; i < c.length; i += 2) {
            int handleIdx = i / 2;
            // Handles past the end of the visibility mask, or with no mask at all, count as
            // visible.
            if (visibleMask != null && handleIdx < visibleMask.length && !visibleMask[handleIdx]) {
                continue;
            }
            // Square hit box reaching composerHandleHit() pixels each way from the handle center.
            if (Math.abs(mouseX - c[i]) <= handle && Math.abs(mouseY - c[i + 1]) <= handle) {
                return handleIdx;
            }
        }
        return -1;
    }
    /**
     * Offsets are always rebuilt from the drag-start snapshot plus the total delta, never added
     * per event, so repeated calls do not build up rounding or snapping drift.
     */
    private void composerUpdateDrag(WwConfig cfg, LabelComposition comp, double mouseX, double mouseY) {
        if (composerSelection.isEmpty()) {
            return;
        }
        // Mouse movement in screen pixels since the drag started.
        float previewScale = Math.max(0.01f, composerPreviewScale(cfg));
        float dxPixels = (float)(mouseX - composerDragStartMx);
        float dyPixels = (float)(mouseY - composerDragStartMy);
        // Horizontal motion is zeroed before snapping so a snap cannot bring it back. It is zeroed
        // again after conversion.
        if (cfg != null && cfg.labelStylistAlwaysCenterHorizontally) {
            dxPixels = 0.0f;
        }
        // Reset snap guides; they are set again if a snap matched.
        // Snapping adjusts the pixel delta of the selection bounds. Ctrl bypasses snapping.
        composerSnapGX = Float.NaN;
        composerSnapGY = Float.NaN;
        if (!isCtrlDown()) {
            float[] b = composerSelectionBoundsF();
            if (b != null) {
                float[] snapped = composerComputeSnap(b, dxPixels, dyPixels);
                dxPixels = snapped[0];
                dyPixels = snapped[1];
            }
        }
        // The drag start snapshot is in world-offset space: convert the pixel delta back to
        // world offsets using the preview scale.
        float worldDx = dxPixels / previewScale;
        float worldDy = dyPixels / previewScale;
        if (cfg != null && cfg.labelStylistAlwaysCenterHorizontally) {
            worldDx = 0.0f;
        }
        // Clamp the delta for the whole selection as one group.
        float[] clamped = composerClampGroupDelta(cfg, comp, composerDragStartOffX, composerDragStartOffY, worldDx, worldDy);
        worldDx = clamped[0];
        worldDy = clamped[1];
        for (String kind : composerSelection) {
            int idx = composerKindIndex(kind);
            if (idx < 0) {
                continue;
            }
            Object el = composerElementForKind(comp, kind);
            if (el == null) {
                continue;
            }
            composerSetOffsets(el, composerDragStartOffX[idx] + worldDx, composerDragStartOffY[idx] + worldDy);
        }
        if (cfg != null && cfg.labelStylistAlwaysCenterHorizontally) {
            // With forced centering, each element is centered on its own, not moved as a group.
            composerCenterElementKindsIndividuallyX(cfg, comp, composerSelection);
        }
        composerComputeElementRects(cfg, comp);
    }

    /**
     * Scales the selection by factor about a world-space center, always relative to the given
     * snapshot, so calling it again with a new factor replaces the previous one. Arrays are
     * indexed by composerKindForIndex order.
     */
    private void composerApplySelectionScaleFromSnapshot(WwConfig cfg,
                                                         LabelComposition comp,
                                                         Set<String> selectedKinds,
                                                         float[] startScaleX,
                                                         float[] startScaleY,
                                                         float[] startWorldX,
                                                         float[] startWorldY,
                                                         double centerWorldX,
                                                         double centerWorldY,
                                                         float factor) {
        if (cfg == null || comp == null || selectedKinds == null || selectedKinds.isEmpty()) {
            return;
        }
        // The floor keeps scales positive when the factor is zero or negative.
        float f = Math.max(0.02f, factor);
        for (int i = 0; i < 4; i++) {
            String kind = composerKindForIndex(i);
            Object el = composerElementForKind(comp, kind);
            if (el == null) continue;
            if (selectedKinds.contains(kind)) {
                if (el instanceof ShapeElement sh) {
                    composerSetShapeScale(sh, startScaleX[i] * f, startScaleY[i] * f);
                } else {
                    composerSetElementScale(el, startScaleX[i] * f);
                }
            } else {
                // Non-selected elements are reset to their start scale.
                if (el instanceof ShapeElement sh) {
                    composerSetShapeScale(sh, startScaleX[i], startScaleY[i]);
                } else {
                    composerSetElementScale(el, startScaleX[i]);
                }
            }
        }
        // Natural Y depends on the new scales, so it is read only after all scales are set. Stored
        // offsets are world position minus natural Y minus the group offset.
        Map<String, Float> postNat = composerNaturalYWorld(cfg, comp);
        for (int i = 0; i < 4; i++) {
            String kind = composerKindForIndex(i);
            Object el = composerElementForKind(comp, kind);
            if (el == null) continue;
            Float natY = postNat.get(kind);
            float targetX = startWorldX[i];
            float targetY = startWorldY[i];
            if (selectedKinds.contains(kind)) {
                // Positions spread from the center by the same factor: center 0, start 10 and f
                // 1.5 give 15.
                targetX = (float)(centerWorldX + (startWorldX[i] - centerWorldX) * f);
                targetY = (float)(centerWorldY + (startWorldY[i] - centerWorldY) * f);
            }
            composerSetOffsets(el, targetX - comp.groupOffsetX, targetY - (natY != null ? natY : 0.0f) - comp.groupOffsetY);
        }
        composerComputeElementRects(cfg, comp);
    }

    /**
     * After a scale change moves each element's natural Y, this re-derives offsets so every
     * element keeps its drag-start world position.
     */
    private void composerRestoreCentersFromResizeSnapshot(WwConfig cfg, LabelComposition comp) {
        if (cfg == null || comp == null) {
            return;
        }
        Map<String, Float> postNat = composerNaturalYWorld(cfg, comp);
        for (int i = 0; i < 4; i++) {
            String kind = composerKindForIndex(i);
            Object el = composerElementForKind(comp, kind);
            if (el == null) continue;
            Float natY = postNat.get(kind);
            composerSetOffsets(el,
                    composerResizeStartWorldX[i] - comp.groupOffsetX,
                    composerResizeStartWorldY[i] - (natY != null ? natY : 0.0f) - comp.groupOffsetY);
        }
    }
    private void composerUpdateResize(WwConfig cfg, LabelComposition comp, double mouseX, double mouseY) {
        if (composerSelection.isEmpty()) {
            return;
        }
        double curOffX = mouseX - composerResizeCenterX;
        double curOffY = mouseY - composerResizeCenterY;
        // Dot product with the outward handle direction, so only movement along that axis changes
        // size.
        double projRaw = curOffX * composerResizeOutX + curOffY * composerResizeOutY;
        // Projection onto the outward handle direction, floored at 6 pixels.
        double proj = Math.max(6.0, projRaw);
        // Both values share the 6 px floor, so moving past the center gives a small factor, not a
        // zero or negative one. Start 40 and current 60 give f = 1.5.
        double startProj = Math.max(6.0, composerResizeStartProj);
        float f = (float)(proj / startProj);
        f = Math.max(0.02f, f);
        boolean singleSelect = composerSelectionSize() < 2;
        if (!singleSelect) {
            // Group scaling: scale every selected element by the factor around the drag-start center.
            float effF = f;
            // Limit the factor so each selected element's scale stays between 0.25 and 2.0.
            for (int i = 0; i < 4; i++) {
                String kk = composerKindForIndex(i);
                if (!composerSelection.contains(kk)) continue;
                // For a start scale of 0.5 the factor is held to 0.5..4. The lower bound is
                // applied last.
                float cs = Math.max(0.0001f, composerResizeStartScaleMulti[i]);
                effF = Math.min(effF, 2.0f / cs);
                effF = Math.max(effF, 0.25f / cs);
            }
            composerApplySelectionScaleFromSnapshot(cfg, comp, composerSelection,
                    composerResizeStartScaleMulti, composerResizeStartScaleMultiY,
                    composerResizeStartWorldX, composerResizeStartWorldY,
                    composerResizeStartCenterWorldX, composerResizeStartCenterWorldY,
                    effF);
            // Clamping runs after scaling because a larger element can be pushed out of bounds.
            for (String kindx : composerSelection) {
                composerClampElementOffsets(cfg, comp, kindx);
            }
            composerComputeElementRects(cfg, comp);
            return;
        }
        String primary = composerSelectionPrimary();
        Object selected = composerElementForKind(comp, primary);
        if (selected == null) {
            return;
        }
        if (selected instanceof ShapeElement sh && composerResizeHandleIdx >= 0) {
            // Map the 8 handle positions to what they affect: TOP / BOTTOM handles resize the
            // Y axis only; LEFT / RIGHT handles resize the X axis only; corners proportionally
            // scale both axes.
            int hi = composerResizeHandleIdx; // 0=TL,1=T,2=TR,3=R,4=BR,5=B,6=BL,7=L
            boolean corner = (hi == 0 || hi == 2 || hi == 4 || hi == 6);
            boolean affectsX = !corner && (hi == 3 || hi == 7);
            boolean affectsY = !corner && (hi == 1 || hi == 5);
            // Per-handle sign so dragging the handle outward (away from center) grows and inward shrinks.
            int signX = (hi == 2 || hi == 3 || hi == 4) ? 1 : ((hi == 0 || hi == 6 || hi == 7) ? -1 : 0);
            int signY = (hi == 4 || hi == 5 || hi == 6) ? 1 : ((hi == 0 || hi == 1 || hi == 2) ? -1 : 0);
            // Independent per-axis scale factors.
            float fX = 1.0f, fY = 1.0f;
            if (corner) {
                // Corners keep the drag-start aspect ratio by applying one factor to both axes.
                composerSetShapeScale(sh, composerResizeStartScale * f, composerResizeStartScaleY * f);
                // Corner: both axes are scaled proportionally by the projected mouse distance.
                composerRestoreCentersFromResizeSnapshot(cfg, comp);
                composerComputeElementRects(cfg, comp);
                for (String kindx : composerSelection) {
                    composerClampElementOffsets(cfg, comp, kindx);
                }
                composerComputeElementRects(cfg, comp);
                return;
            } else {
                if (affectsX && composerResizeStartHalfW > 0.001f) {
                    // The dragged edge follows the cursor, measured from the center. With a start
                    // half-width of 20 and the cursor 30 px outward, fX = 1.5. Dragging past the
                    // center goes negative and clamps to 0.05.
                    fX = (float) (signX * curOffX) / composerResizeStartHalfW;
                    fX = class_3532.method_15363(fX, 0.05f, 16.0f);
                }
                if (affectsY && composerResizeStartHalfH > 0.001f) {
                    fY = (float) (signY * curOffY) / composerResizeStartHalfH;
                    fY = class_3532.method_15363(fY, 0.05f, 16.0f);
                }
            }
            // When the shape is rotated 90 or 270, width and height swap.
            // Adjust which axis each scale maps to.
            int rotMod = ((sh.rotationDeg % 360) + 360) % 360;
            float nSX, nSY;
            if (rotMod == 90 || rotMod == 270) {
                nSX = composerResizeStartScale * fY;
                nSY = composerResizeStartScaleY * fX;
            } else {
                nSX = composerResizeStartScale * fX;
                nSY = composerResizeStartScaleY * fY;
            }
            composerSetShapeScale(sh, nSX, nSY);
        } else {
            composerSetElementScale(selected, composerResizeStartScale * f);
        }
        composerRestoreCentersFromResizeSnapshot(cfg, comp);
        // Rects are recomputed before clamping so it sees the new sizes, and again after so they
        // match the clamped offsets.
        composerComputeElementRects(cfg, comp);
        for (String kindx : composerSelection) {
            composerClampElementOffsets(cfg, comp, kindx);
        }
        composerComputeElementRects(cfg, comp);
    }

    /**
     * Index order shared by all four-slot composer arrays.
     */
    private String composerKindForIndex(int idx) {
        return switch (idx) {
            case 0 -> "icon";
            case 1 -> "text";
            case 2 -> "distance";
            case 3 -> "shape";
            default -> "";
        };
    }

    /**
     * Returns {x, y, w, h}. Returns null until the drag passes the threshold, so a plain click
     * never counts as a marquee.
     */
    private int[] composerMarqueeRect() {
        if (!composerMarqueeActive) {
            return null;
        }
        double dx = composerMarqueeCurX - composerMarqueeStartX;
        double dy = composerMarqueeCurY - composerMarqueeStartY;
        if (Math.hypot(dx, dy) < composerMarqueeThreshold()) {
            return null;
        }
        int x0 = (int)Math.round(Math.min(composerMarqueeStartX, composerMarqueeCurX));
        int y0 = (int)Math.round(Math.min(composerMarqueeStartY, composerMarqueeCurY));
        int x1 = (int)Math.round(Math.max(composerMarqueeStartX, composerMarqueeCurX));
        int y1 = (int)Math.round(Math.max(composerMarqueeStartY, composerMarqueeCurY));
        return new int[]{x0, y0, x1 - x0, y1 - y0};
    }

    private void composerCommitMarquee() {
        int[] r = composerMarqueeRect();
        if (r == null) {
            return;
        }
        int mx0 = r[0];
        int my0 = r[1];
        int mx1 = r[0] + r[2];
        int my1 = r[1] + r[3];
        LinkedHashSet<String> hits = new LinkedHashSet<>();
        for (int i = 0; i < 4; i++) {
            // Hit-test against the fractional element rects.
            if (!(composerElScreenWF[i] > 0.0f) || !(composerElScreenHF[i] > 0.0f)) {
                continue;
            }
            float ex0 = composerElScreenXF[i];
            float ey0 = composerElScreenYF[i];
            float ex1 = ex0 + composerElScreenWF[i];
            float ey1 = ey0 + composerElScreenHF[i];
            // intersect in continuous space
            if (ex1 >= mx0 && ex0 <= mx1 && ey1 >= my0 && ey0 <= my1) {
                hits.add(composerKindForIndex(i));
            }
        }
        composerSelection.clear();
        // Additive mode toggles: hits already in the baseline are removed, and the others are
        // added.
        if (composerMarqueeAdditive) {
            composerSelection.addAll(composerMarqueeBaseline);
            for (String k : hits) {
                if (composerMarqueeBaseline.contains(k)) {
                    composerSelection.remove(k);
                } else {
                    composerSelection.add(k);
                }
            }
        } else {
            composerSelection.addAll(hits);
        }
        // The primary kind is the first in insertion order, or empty when nothing is selected.
        composerSelectedKind = composerSelection.isEmpty() ? "" : composerSelection.iterator().next();
    }

    /**
     * Returns the next y. While filtering, the header is only held as pending and takes no space,
     * so it shows only if a matching row follows.
     */
    private int addStylistSectionHeader(int y, String text, int x, int w) {
        String headerText = text == null ? "" : text;
        currentSectionHeader = headerText;
        if (searchFilterMode) {
            pendingSearchSectionHeader = headerText;
            return y;
        }
        stylistRowTexts.add(new RowText(y, headerText, null, null, 0, x, Math.max(0, w), 0xFF4C9AFF, 0xFF8FA0B3, null));
        return y + 16;
    }

    private void updateStylistColorLabelsDependentUi() {
        WwConfig cfg = rennoTecClient.getConfig();
        if (cfg == null) {
            return;
        }
        // The HSV drag flags are cleared whenever no preview element uses the colors, so no picker
        // drag stays active while disabled.
        boolean enabled = cfg.defaultLabelComposition != null && composerHasPreviewColorUsers(cfg.defaultLabelComposition);
        if (!enabled) {
            stylistHsvDragSv = false;
            stylistHsvDragHue = false;
        }
        updateStylistLeftScrollPositions();
    }

    /**
     * Returns the y for the next row. Rows that fail the search return y unchanged and add no
     * widget.
     */
    private int addStylistSettingRow(int y, int rowH, int rowGap, int labelX, int labelW, int controlX, int controlW, String label, String description, class_339 control) {
        if (!matchesSearchRow(label, description)) {
            return y;
        }
        y = flushSearchHeaders(y);
        if (searchFilterMode) {
            int pad = 20;
            int innerX = panelLeft + pad;
            int innerW = Math.max(1, panelWidth - pad * 2);
            int searchControlW = preferredSearchControlWidth(control, Math.max(140, controlW));
            int gap = 18;
            // Label width stays within 200..420. With panelWidth 600, innerW is 560, and a 140 px
            // control gives a 402 px label with the control at innerX + 420.
            int searchLabelW = Math.min(420, Math.max(200, innerW - searchControlW - gap));
            int searchControlX = innerX + searchLabelW + gap;
            // If the control would pass the right padding, it is pinned there and the label
            // shrinks to fit.
            if (searchControlX + searchControlW > panelRight - pad) {
                searchControlX = panelRight - pad - searchControlW;
                searchLabelW = Math.max(0, searchControlX - innerX - gap);
            }
            if (control != null) {
                control.method_46421(searchControlX);
                // Provisional y for now; we will vertically center on the text block AFTER we know
                // how many lines the wrapped label consumes, to avoid the "button overlaps the
                // 2-line description" problem.
                control.method_46419(y);
                control.method_25358(searchControlW);
                control.method_53533(rowH);
                method_37063(control);
                registerStylistLeftScrollWidget(control);
            }
            // Row text is only accepted while this flag is set, so it is raised just around the
            // call.
            searchRowTextAllowed = true;
            int extra = addStylistRowText(y, label, description, innerX, searchLabelW, rowH);
            searchRowTextAllowed = false;
            int rowHeight = rowH + extra;
            if (control != null) {
                // Now true text block height is known (rowH + extra) — center on that, so toggle
                // sits between the actual visual top of the wrapped label and its bottom.
                control.method_46419(y + Math.max(0, (rowHeight - rowH) / 2));
            }
            // Jump target top aligns with where the title text row starts (offset by any meta
            // line in front of it), so the target covers just the title.
            String meta = currentSearchMetaLine();
            int targetY = y + searchTitleOffset(meta, searchLabelW);
            searchJumpTargets.add(new SearchJumpTarget(page, currentSectionHeader, label,
                    innerX, targetY, Math.max(18, searchLabelW),
                    field_22793 != null ? 13 : rowH));
            return y + rowHeight + rowGap + searchResultExtraGap();
        }
        if (stylistCompactRows) {
            // Compact layout: label text on top, control placed below the text block.
            String meta = currentSearchMetaLine();
            searchRowTextAllowed = true;
            int extra = addStylistRowText(y, label, description, stylistRowLabelX,
                    stylistRowLabelW, rowH);
            searchRowTextAllowed = false;
            int textBlockHeight = rowH + extra;
            // Compact rows put the control 4 px below the wrapped text block.
            int compactControlY = y + textBlockHeight + 4;
            if (control != null) {
                control.method_46421(stylistRowControlX);
                control.method_46419(compactControlY);
                control.method_25358(stylistRowControlW);
                control.method_53533(rowH);
                method_37063(control);
                registerStylistLeftScrollWidget(control);
            }
            int rowHeight = (compactControlY + rowH) - y;
            if (searchFilterMode) {
                int targetY = y + searchTitleOffset(meta, stylistRowLabelW);
                searchJumpTargets.add(new SearchJumpTarget(page, currentSectionHeader, label,
                        stylistRowLabelX, targetY, Math.max(18, stylistRowLabelW),
                        field_22793 != null ? 13 : rowH));
            } else if (matchesJumpHighlight(label)) {
                // The highlight extends 6 px left, 3 px up, 12 px wider and 6 px taller than the
                // label and control area.
                jumpHighlightBaseX = stylistRowLabelX - 6;
                jumpHighlightBaseY = y - 3;
                jumpHighlightW = Math.max(1, (stylistRowControlX + stylistRowControlW) - stylistRowLabelX + 12);
                jumpHighlightH = rowHeight + 6;
            }
            return compactControlY + rowH + rowGap + searchResultExtraGap();
        }
        if (control != null) {
            control.method_46421(controlX);
            control.method_46419(y);
            control.method_25358(controlW);
            control.method_53533(rowH);
            method_37063(control);
            registerStylistLeftScrollWidget(control);
        }
        searchRowTextAllowed = true;
        int extra = addStylistRowText(y, label, description, labelX, labelW, rowH);
        searchRowTextAllowed = false;
        int rowHeight = rowH + extra;
        if (searchFilterMode) {
            if (control != null) {
                // Vertically center the control on rows where the wrapped description makes
                // rowHeight > rowH.
                control.method_46419(y + Math.max(0, (rowHeight - rowH) / 2));
            }
            String metax = currentSearchMetaLine();
            int targetY = y + searchTitleOffset(metax, labelW);
            searchJumpTargets.add(new SearchJumpTarget(
                    page,
                    currentSectionHeader,
                    label,
                    labelX,
                    targetY,
                    Math.max(18, labelW),
                field_22793 != null ? 13 : rowH));
        } else if (matchesJumpHighlight(label)) {
            jumpHighlightBaseX = labelX - 6;
            jumpHighlightBaseY = y - 3;
            jumpHighlightW = Math.max(1, (controlX + controlW) - labelX + 12);
            jumpHighlightH = rowHeight + 6;
        }
        // Same total as rowHeight plus gap: y + rowH + extra + rowGap.
        return y + rowH + rowGap + extra + searchResultExtraGap();
    }

    private int addStylistToggleRow(int y, int rowH, int rowGap, int labelX, int labelW, int controlX, int controlW,
                                   String label, String description,
                                   BooleanSupplier getter, Consumer<Boolean> setter, boolean enabled) {
        // A row that fails the search filter adds nothing and takes no vertical space, so y is
        // returned unchanged.
        if (!matchesSearchRow(label, description)) return y;
        // Headers are flushed only once a row matches, and y continues from what that call
        // returns.
        y = flushSearchHeaders(y);
        if (searchFilterMode) {
            int pad = 20;
            int innerX = panelLeft + pad;
            int innerW = Math.max(1, panelWidth - pad * 2);
            int toggleW = Math.max(42, rowH * 2);
            int toggleH = Math.max(14, rowH - 2);
            int gap = 18;
            // The label width is clamped to 200..420. For example, panelWidth 600 and rowH 20 give
            // innerW 560, toggleW 42 and 560-42-18=500, so the width is 420.
            int searchLabelW = Math.min(420, Math.max(200, innerW - toggleW - gap));
            int searchControlX = innerX + searchLabelW + gap;
            // If a 200-wide label would push the toggle past the right padding, the toggle is
            // pinned there and the label shrinks, possibly to 0.
            if (searchControlX + toggleW > panelRight - pad) {
                searchControlX = panelRight - pad - toggleW;
                searchLabelW = Math.max(0, searchControlX - innerX - gap);
            }

            GlassyToggle toggle = new GlassyToggle(searchControlX, y + (rowH - toggleH) / 2, toggleW, toggleH, getter, setter);
            // This is set before registering because registration snapshots it as the widget's
            // desired active state.
            toggle.field_22763 = enabled;
            this.method_37063(toggle);
            registerStylistLeftScrollWidget(toggle);

            // The flag is true only for the duration of the row text call and is reset straight
            // after.
            searchRowTextAllowed = true;
            int extra = addStylistRowText(y, label, description, innerX, searchLabelW, rowH);
            searchRowTextAllowed = false;
            int rowHeight = rowH + extra;
            // The text height is known only now, so the toggle is re-centred on the full row
            // height.
            toggle.method_46419(y + Math.max(0, (rowHeight - toggleH) / 2));

            String meta = currentSearchMetaLine();
            int targetY = y + searchTitleOffset(meta, searchLabelW);
            // The target height is 13 when field_22793 is set, otherwise rowH, with a width of at
            // least 18.
            searchJumpTargets.add(new SearchJumpTarget(page, currentSectionHeader, label, innerX, targetY, Math.max(18, searchLabelW), field_22793 != null ? 13 : rowH));
            return y + rowHeight + rowGap + searchResultExtraGap();
        }
        if (stylistCompactRows) {
            int toggleW = Math.max(42, rowH * 2);
            int toggleH = Math.max(14, rowH - 2);
            String meta = currentSearchMetaLine();
            searchRowTextAllowed = true;
            int extra = addStylistRowText(y, label, description, stylistRowLabelX, stylistRowLabelW, rowH);
            searchRowTextAllowed = false;
            int textBlockHeight = rowH + extra;
            // Compact rows place the toggle below the text block.
            int compactControlY = y + textBlockHeight + 4;
            GlassyToggle toggle = new GlassyToggle(
                stylistRowControlX,
                compactControlY + (rowH - toggleH) / 2,
                toggleW,
                toggleH,
                getter,
                setter
            );
            toggle.field_22763 = enabled;
            this.method_37063(toggle);
            registerStylistLeftScrollWidget(toggle);
            int rowHeight = (compactControlY + rowH) - y;

            if (searchFilterMode) {
                int targetY = y + searchTitleOffset(meta, stylistRowLabelW);
                searchJumpTargets.add(new SearchJumpTarget(
                    page,
                    currentSectionHeader,
                    label,
                    stylistRowLabelX,
                    targetY,
                    Math.max(18, stylistRowLabelW),
                    field_22793 != null ? 13 : rowH
                ));
            } else if (matchesJumpHighlight(label)) {
                // The highlight box reaches 6 px left and 3 px above the label and spans to 6 px
                // past the toggle's right edge.
                jumpHighlightBaseX = stylistRowLabelX - 6;
                jumpHighlightBaseY = y - 3;
                jumpHighlightW = Math.max(1, (stylistRowControlX + toggleW) - stylistRowLabelX + 12);
                jumpHighlightH = rowHeight + 6;
            }
            return compactControlY + rowH + rowGap + searchResultExtraGap();
        } else {
            int toggleW = Math.max(42, rowH * 2);
            int toggleH = Math.max(14, rowH - 2);
            GlassyToggle toggle = new GlassyToggle(controlX, y + (rowH - toggleH) / 2, toggleW, toggleH, getter, setter);
            toggle.field_22763 = enabled;
            this.method_37063(toggle);
            registerStylistLeftScrollWidget(toggle);

            searchRowTextAllowed = true;
            int extra = addStylistRowText(y, label, description, labelX, labelW, rowH);
            searchRowTextAllowed = false;
            int rowHeight = rowH + extra;
            if (searchFilterMode) {
                toggle.method_46419(y + Math.max(0, (rowHeight - toggleH) / 2));
                String meta = currentSearchMetaLine();
                int targetY = y + searchTitleOffset(meta, labelW);
                searchJumpTargets.add(new SearchJumpTarget(page, currentSectionHeader, label, labelX, targetY, Math.max(18, labelW), field_22793 != null ? 13 : rowH));
            } else if (matchesJumpHighlight(label)) {
                jumpHighlightBaseX = labelX - 6;
                jumpHighlightBaseY = y - 3;
                jumpHighlightW = Math.max(1, (controlX + toggleW) - labelX + 12);
                jumpHighlightH = rowHeight + 6;
            }

            return y + rowH + rowGap + extra + searchResultExtraGap();
        }
    }

    /**
     * Widgets are keyed by identity. The base Y and the visible/active flags recorded here are the
     * values scrolling restores from.
     */
    private void registerStylistLeftScrollWidget(class_339 widget) {
        if (widget == null) return;
        stylistLeftScrollWidgets.add(widget);
        stylistLeftScrollBaseYByWidget.put(widget, widget.method_46427());
        stylistLeftScrollDesiredVisible.put(widget, widget.field_22764);
        stylistLeftScrollDesiredActive.put(widget, widget.field_22763);
        // The content bottom only grows, taking the lowest widget bottom seen.
        stylistLeftScrollContentBottom = Math.max(stylistLeftScrollContentBottom, widget.method_46427() + widget.method_25364());
    }

    private void updateStylistLeftScrollPositions() {
        int viewportH = stylistLeftScrollBottom - stylistLeftScrollTop;
        int contentH = Math.max(0, stylistLeftScrollContentBottom - stylistLeftScrollTop);
        // Scroll is clamped to 0..maxScroll. For example, top 100, bottom 300 and content bottom
        // 450 give viewport 200, content 350 and maxScroll 150.
        double maxScroll = Math.max(0, contentH - viewportH);
        stylistLeftScroll = class_3532.method_15350(stylistLeftScroll, 0.0, maxScroll);

        for (class_339 widget : stylistLeftScrollWidgets) {
            Integer baseY = stylistLeftScrollBaseYByWidget.get(widget);
            if (baseY == null) continue;
            int yy = (int) Math.round(baseY - stylistLeftScroll);
            widget.method_46419(yy);

            // Widgets scrolled out of the viewport are hidden and disabled.
            boolean inViewport = yy + widget.method_25364() >= stylistLeftScrollTop && yy <= stylistLeftScrollBottom;
            boolean desiredVisible = stylistLeftScrollDesiredVisible.getOrDefault(widget, widget.field_22764);
            boolean desiredActive = stylistLeftScrollDesiredActive.getOrDefault(widget, widget.field_22763);
            // Scrolling back into view restores only the desired state, so it never revives a
            // widget that was hidden or disabled.
            widget.field_22764 = desiredVisible && inViewport;
            widget.field_22763 = desiredActive && inViewport;
        }

        // The HSV square and hue bar are drawn rather than registered, so they are shifted by the
        // same scroll here.
        stylistHsvSquareY = (int) Math.round(stylistHsvSquareBaseY - stylistLeftScroll);
        stylistHsvHueY = (int) Math.round(stylistHsvHueBaseY - stylistLeftScroll);
    }

    private boolean isMouseOverStylistLeftPanel(double mouseX, double mouseY) {
        // The hit area extends 6 px left, right and above the panel, but not below it.
        int x0 = stylistLeftX - 6;
        int y0 = stylistLeftY - 6;
        int x1 = stylistLeftX + stylistLeftW + 6;
        int y1 = stylistLeftY + stylistLeftH;
        return mouseX >= x0 && mouseX <= x1 && mouseY >= y0 && mouseY <= y1;
    }

    private boolean isMouseOverComposerPropsPanel(double mouseX, double mouseY) {
        int x0 = composerPropsPanelX - 6;
        int y0 = composerPropsPanelY - 6;
        int x1 = composerPropsPanelX + composerPropsPanelW + 6;
        int y1 = composerPropsPanelY + composerPropsPanelH;
        return mouseX >= x0 && mouseX <= x1 && mouseY >= y0 && mouseY <= y1;
    }

	private void renderWaypointLabelStylistPanels(class_332 g, int mouseX, int mouseY) {
		WwConfig cfg = rennoTecClient.getConfig();
		if (cfg == null || this.field_22793 == null) return;

		// The composition is still checked for null after ensureLabelComposition.
		cfg.ensureLabelComposition();
		LabelComposition comp = cfg.defaultLabelComposition;
		if (comp == null) return;
		restoreStylistPreviewColorFromConfig(cfg);
		composerComputeElementRects(cfg, comp);

		// ── Panel backgrounds ──
		renderComposerPanel(g, composerLayersPanelX, composerLayersPanelY, composerLayersPanelW, composerLayersPanelH, "Layers");
		renderComposerPanel(g, composerCanvasX, composerCanvasY, composerCanvasW, composerCanvasH, "Canvas");
		renderComposerPanel(g, composerPropsPanelX, composerPropsPanelY, composerPropsPanelW, composerPropsPanelH, "Properties");

		// Properties rows are scrollable.
		renderComposerPropertiesSection(g);

		// ── LEFT: Layers list (reorderable) ──
		int layersBaseY = composerLayersPanelY + 30;
		// Layer rows are at least 26 px tall.
		int layersRowH = Math.max(26, composerRowH + 6);
		int layersRowGap = 8;
		int layersRowStep = layersRowH + layersRowGap;
		int layersRowX = composerLayersPanelX + 2;
		int rowRightX = composerLayersPanelX + composerLayersPanelW - 2;
		// Row layout: [ 16×16 icon at handleX | label ], visibility checkbox at the trailing edge.
		int handleX = composerLayersPanelX + 8;
		int handleW = 16;
		int iconSize = 16;
		// Checkbox sits at the trailing edge with the same gutter as the leading seam.
		int checkSz = 14;
		int edgeSeam = handleX - composerLayersPanelX;
		// The trailing gutter mirrors the 8 px leading one. The checkbox's right edge is 8 px
		// inside rowRightX.
		int checkX = rowRightX - edgeSeam - checkSz;
		int labelX = handleX + handleW + 6;

		List<String> kinds = composerKinds(comp);
		int kindCount = kinds.size();
		// Rows are listed in reverse of the composerKinds order.
		for (int disp = 0; disp < kindCount; disp++) {
			// The last entry of composerKinds is drawn at the top, so the list reads front-most
			// first.
			String kind = kinds.get(kindCount - 1 - disp);
			int yy = layersBaseY + disp * layersRowStep;
			boolean selected = composerSelectionContains(kind);
			// The hover band extends 2 px above and below, matching the highlight fill.
			boolean hovered = mouseX >= layersRowX && mouseX <= rowRightX && mouseY >= yy - 2 && mouseY <= yy + layersRowH + 2;
			boolean dragging = composerLayerDragActive && kind.equals(composerLayerDragKind);
			boolean vis = composerIsVisible(comp, kind);

			if (dragging) {
				// Dragged row: dark tint plus accent border.
				g.method_25294(layersRowX, yy - 2, rowRightX, yy + layersRowH + 2, 0x30000000);
				// The outline call takes width and height, whereas the fill calls take right and
				// bottom edges.
				g.method_73198(layersRowX, yy - 2, rowRightX - layersRowX, layersRowH + 4, 0x604C9AFF);
			} else if (selected) {
				g.method_25294(layersRowX, yy - 2, rowRightX, yy + layersRowH + 2, 0x264C9AFF);
				g.method_25294(layersRowX, yy - 2, layersRowX + 2, yy + layersRowH + 2, 0xFF4C9AFF);
			} else if (hovered) {
				g.method_25294(layersRowX, yy - 2, rowRightX, yy + layersRowH + 2, 0x14FFFFFF);
			}

			// Leading icon, if the kind has one.
			class_2960 layerIconId = composerLayerIcon(kind);
			if (layerIconId != null) {
				int iconY = yy + (layersRowH - iconSize) / 2;
				// 16×16 texture drawn at its native size.
				g.method_25290(class_10799.field_56883, layerIconId, handleX, iconY, 0, 0, iconSize, iconSize, iconSize, iconSize);
			}
			// Label
			String kindLabel = composerKindLabel(kind);
			int labelColor = vis ? (selected ? 0xFFFFFFFF : 0xFFE0E0E0) : 0xFF666666;
			// Centres 9 px text. A 26 px row gives (26 - 9) / 2 + 1 = 9 px down.
			g.method_51439(this.field_22793, class_2561.method_43470(kindLabel), labelX, yy + (layersRowH - 9) / 2 + 1, labelColor, false);

			// Visibility checkbox — inner square filled when visible.
			int checkY = yy + (layersRowH - checkSz) / 2;
			g.method_25294(checkX, checkY, checkX + checkSz, checkY + checkSz, 0xFF1B1B1B);
			g.method_73198(checkX, checkY, checkSz, checkSz, vis ? 0xFF4C9AFF : 0xFF777777);
			if (vis) {
				g.method_25294(checkX + 2, checkY + 2, checkX + checkSz - 2, checkY + checkSz - 2, 0xFF4C9AFF);
			}
		}

		// Block Display row.
		if (composerBlockRenderAvailable()) {
			int yy = composerBlockRenderRowY(comp);
			boolean hovered = mouseX >= layersRowX && mouseX <= rowRightX && mouseY >= yy - 2 && mouseY <= yy + layersRowH + 2;
			boolean vis = composerCurrentBlockRender();
			if (hovered) g.method_25294(layersRowX, yy - 2, rowRightX, yy + layersRowH + 2, 0x14FFFFFF);
			int blkIconY = yy + (layersRowH - 16) / 2;
			g.method_25290(class_10799.field_56883, LAYER_BLOCK_RENDER_ICON, handleX, blkIconY, 0, 0, 16, 16, 16, 16);
			int blkColor = vis ? 0xFFE0E0E0 : 0xFF666666;
			g.method_51439(this.field_22793, class_2561.method_43470("Block Display"), labelX, yy + (layersRowH - 9) / 2 + 1, blkColor, false);
			int checkY = yy + (layersRowH - checkSz) / 2;
			g.method_25294(checkX, checkY, checkX + checkSz, checkY + checkSz, 0xFF1B1B1B);
			g.method_73198(checkX, checkY, checkSz, checkSz, vis ? 0xFF4C9AFF : 0xFF777777);
			if (vis) g.method_25294(checkX + 2, checkY + 2, checkX + checkSz - 2, checkY + checkSz - 2, 0xFF4C9AFF);
		}

		// Outline of the dragged layer row.
		if (composerLayerDragActive && composerLayerDragMoved && !composerLayerDragKind.isEmpty()) {
			// y-position of the grabbed row follows the mouse with the original grab offset preserved
			int dragRowY = (int) Math.round(composerLayerDragCurY - composerLayerDragAnchorOffY);
			// Clamped from 8 px above the first row to one full step below the last layer row.
			// With 3 kinds and a 34 px step, the range is layersBaseY - 8 to layersBaseY + 102.
			dragRowY = class_3532.method_15340(dragRowY, layersBaseY - 8, layersBaseY + kindCount * layersRowStep);
			g.method_73198(layersRowX, dragRowY - 1, rowRightX - layersRowX, layersRowH + 2, 0xFF4C9AFF);
		}

		// ── CENTER: Canvas (preview + element rectangles) ──
		// Top-right view-zoom percentage badge.
		String zoomText = Math.round(composerCanvasZoom * 100.0f) + "%";
		int zoomPad = 5;
		int badgeH = 14;
		int badgeW = field_22793.method_1727(zoomText) + zoomPad * 2;
		int badgeX = composerCanvasX + composerCanvasW - badgeW - 6;
		int badgeY = composerCanvasY - 4;
		// The last drawn badge rect is kept in the field, so it follows the text width at the
		// current zoom.
		composerZoomBadgeRect[0] = badgeX;
		composerZoomBadgeRect[1] = badgeY;
		composerZoomBadgeRect[2] = badgeW;
		composerZoomBadgeRect[3] = badgeH;
		boolean zoomHovered = mouseX >= badgeX && mouseX <= badgeX + badgeW && mouseY >= badgeY && mouseY <= badgeY + badgeH;
		// An epsilon comparison keeps float drift from lighting the badge when the zoom is
		// effectively 100%.
		boolean zoomIsNonDefault = Math.abs(composerCanvasZoom - 1.0f) > 1e-4f;
		// A colour of 0 has zero alpha, so the badge is invisible until hovered or zoomed.
		int zoomFill = zoomHovered ? 0x22FFFFFF : (zoomIsNonDefault ? 0x14FFFFFF : 0);
		g.method_25294(badgeX, badgeY, badgeX + badgeW, badgeY + badgeH, zoomFill);
		g.method_73198(badgeX, badgeY, badgeW, badgeH, zoomHovered ? 0xFF888888 : 0);
		int zoomTextColor = zoomIsNonDefault ? 0xFF4C9AFF : (zoomHovered ? 0xFFFFFFFF : 0xFFBFC7D0);
		g.method_51439(this.field_22793, class_2561.method_43470(zoomText), badgeX + zoomPad, badgeY + (badgeH - 9) / 2 + 1, zoomTextColor, false);

		int previewX = composerCanvasX + 10;
		int previewY = composerCanvasY + 26;
		// Preview size is at least 1 px on a tiny canvas. The insets are 10 px on each side
		// horizontally, and 26 px top plus 8 px bottom vertically.
		int previewW = Math.max(1, composerCanvasW - 20);
		int previewH = Math.max(1, composerCanvasH - 34);
		if (composerCheckerboard) {
			int tile = composerCheckerTileSize(previewW, previewH);
			for (int cy = previewY; cy < previewY + previewH; cy += tile) {
				// The last row and column of tiles are cut short so the pattern never spills past
				// the preview edge.
				int h = Math.min(tile, previewY + previewH - cy);
				for (int cx = previewX; cx < previewX + previewW; cx += tile) {
					int w = Math.min(tile, previewX + previewW - cx);
					// Tile parity is counted from the preview origin, so the top-left tile is
					// always the darker colour.
					int checker = (((cx - previewX) / tile) + ((cy - previewY) / tile)) & 1;
					g.method_25294(cx, cy, cx + w, cy + h, checker == 0 ? 0xFFC8C8C8 : 0xFFF0F0F0);
				}
			}
		} else {
			g.method_25294(previewX, previewY, previewX + previewW, previewY + previewH, 0x26000000);
		}
		g.method_73198(previewX, previewY, previewW, previewH, 0x30FFFFFF);

		int previewCenterX = Math.round(composerCanvasViewCenterX());
		int canvasCenterY = Math.round(composerLabelHeightGuideY(cfg));
		if (composerCenterGuides) {
			int guideColor = composerCheckerboard ? 0xB0202020 : 0xB0E8E8E8;
			// Guides are drawn only when the centre actually falls inside the preview.
			if (previewCenterX >= previewX && previewCenterX <= previewX + previewW) {
				g.method_25294(previewCenterX - 1, previewY, previewCenterX + 1, previewY + previewH, guideColor);
			}
			if (canvasCenterY >= previewY && canvasCenterY <= previewY + previewH) {
				g.method_25294(previewX, canvasCenterY - 1, previewX + previewW, canvasCenterY + 1, guideColor);
			}
		}
		// NaN means no active snap guide. isFinite also rejects infinities.
		if (Float.isFinite(composerSnapGX)) {
			int gx = Math.round(composerSnapGX);
			int sg = 0xCC4C9AFF;
			g.method_25294(gx, previewY + 4, gx + 1, previewY + previewH - 4, sg);
		}
		if (Float.isFinite(composerSnapGY)) {
			int gy = Math.round(composerSnapGY);
			int sg = 0xCC4C9AFF;
			g.method_25294(previewX + 4, gy, previewX + previewW - 4, gy + 1, sg);
		}

		composerConfigurePreviewWaypoint(cfg, comp);
		// The label preview is scissored to the preview rect; the paired call after drawing ends
		// the clip.
		g.method_44379(previewX, previewY, previewX + previewW, previewY + previewH);
		WaypointOverlayLabelRenderer.drawLabelComposition(
				g,
				this.field_22793,
				this.field_22787 != null ? this.field_22787 : class_310.method_1551(),
				cfg,
				comp,
				stylistPreviewWaypoint,
				composerPreviewDistanceBlocks(),
				1.0f,
				composerCanvasScale,
				composerCanvasViewCenterX(),
				composerCanvasViewCenterY(cfg),
				composerCanvasZoom * 1.4f,
				1.0f,
				true
		);
		g.method_44380();

		String renderHoverKind = "";
		// Hover hit-testing pauses during drag, resize and marquee, so no hover outline competes
		// with the active gesture.
		if (!composerDragActive && !composerResizeActive && !composerMarqueeActive && composerCanvasInnerContains(mouseX, mouseY)) {
			renderHoverKind = composerHitElement(mouseX, mouseY, comp);
		}

		// Marquee preview: compute the rect once and derive which elements it touches so we can ghost-outline them as the user drags.
		Set<String> marqueeCandidates = Collections.emptySet();
		int[] marqueeR = composerMarqueeRect();
		if (marqueeR != null) {
			LinkedHashSet<String> cands = new LinkedHashSet<>();
			int mx0 = marqueeR[0], my0 = marqueeR[1], mx1 = mx0 + marqueeR[2], my1 = my0 + marqueeR[3];
			for (int i = 0; i < 4; i++) {
				// Elements with zero width or height cannot be caught by the marquee.
				if (composerElScreenWF[i] > 0 && composerElScreenHF[i] > 0) {
					float ex1 = composerElScreenXF[i] + composerElScreenWF[i], ey1 = composerElScreenYF[i] + composerElScreenHF[i];
					// Inclusive overlap test, so an element whose edge just touches the marquee
					// still counts as a candidate.
					if (ex1 >= mx0 && composerElScreenXF[i] <= mx1 && ey1 >= my0 && composerElScreenYF[i] <= my1) {
						cands.add(composerKindForIndex(i));
					}
				}
			}
			marqueeCandidates = cands;
		}

		// A second scissor keeps outlines, handles and the marquee inside the preview.
		g.method_44379(previewX, previewY, previewX + previewW, previewY + previewH);
		for (String kind : composerKinds(comp)) {
			int idx = composerKindIndex(kind);
			// A negative index or an empty rect means the kind has no on-canvas box this frame.
			if (idx < 0 || composerElScreenW[idx] <= 0 || composerElScreenH[idx] <= 0) continue;
			int sx = composerElScreenX[idx];
			int sy = composerElScreenY[idx];
			int sw = composerElScreenW[idx];
			int sh = composerElScreenH[idx];
			// Boxes entirely outside the preview get no outline or handles.
			if (sx + sw <= previewX || sx >= previewX + previewW || sy + sh <= previewY || sy >= previewY + previewH) continue;
			boolean selected = composerSelectionContains(kind);
			boolean primary = kind.equals(composerSelectedKind);
			// Hover and marquee highlights apply only to unselected elements, because selection
			// styling takes precedence.
			boolean hoverKind = kind.equals(renderHoverKind) && !selected;
			boolean marqueeCand = marqueeCandidates.contains(kind) && !selected;
			Object elForShape = composerElementForKind(comp, kind);
			ShapeElement.Type shapeType = (elForShape instanceof ShapeElement shp) ? shp.type : null;
			int shapeRot = (elForShape instanceof ShapeElement shp2) ? shp2.rotationDeg : 0;
			// Outlines follow the element's shape type and rotation.
			if (selected) {
				renderComposerElementOutline(g, sx - 1, sy - 1, sw + 2, sh + 2, shapeType, shapeRot, 0x404C9AFF);
				renderComposerElementOutline(g, sx, sy, sw, sh, shapeType, shapeRot, 0xFF4C9AFF);
			} else if (hoverKind) {
				renderComposerElementOutline(g, sx, sy, sw, sh, shapeType, shapeRot, 0x664C9AFF);
			} else if (marqueeCand) {
				renderComposerElementOutline(g, sx, sy, sw, sh, shapeType, shapeRot, 0xAA4C9AFF);
			} else if (!composerCheckerboard) {
				renderComposerElementOutline(g, sx, sy, sw, sh, shapeType, shapeRot, 0x50FFFFFF);
			}
			// Resize handles appear only with exactly one element selected, and only on the
			// primary one. Two or more selected use the group box below.
			if (selected && primary && composerSelectionSize() == 1) {
				renderComposerHandles(g, sx, sy, sw, sh, composerHandleVisibilityForKind(comp, kind));
			}
		}
		// Outer bounding box for multi select.
		if (composerSelectionSize() >= 2) {
			int[] b = composerSelectionBounds();
			if (b != null) {
				int pad = 2;
				// The 2 px pad grows the box by 4 px in each dimension, so it clears the 1 px
				// selection outlines.
				g.method_73198(b[0] - pad, b[1] - pad, b[2] + pad * 2, b[3] + pad * 2, 0xFF4C9AFF);
				renderComposerHandles(g, b[0] - pad, b[1] - pad, b[2] + pad * 2, b[3] + pad * 2);
			}
		}
		// Marquee preview last so it sits on top.
		if (marqueeR != null) {
			int mx0 = marqueeR[0], my0 = marqueeR[1], mw = marqueeR[2], mh = marqueeR[3];
			g.method_25294(mx0, my0, mx0 + mw, my0 + mh, 0x204C9AFF);
			g.method_73198(mx0, my0, mw, mh, 0xCC4C9AFF);
		}
		g.method_44380();
	}

	private void renderComposerPanel(class_332 g, int x, int y, int w, int h, String title) {
		int px0 = x - 6;
		int py0 = y - 6;
		int px1 = x + w + 6;
		// The background extends 6 px beyond left, right and top, but stops exactly at y + h.
		int py1 = y + h;
		g.method_25294(px0, py0, px1, py1, 0x20000000);
		g.method_73198(px0, py0, px1 - px0, py1 - py0, 0x30FFFFFF);
		if (title != null && !title.isEmpty()) {
			g.method_51439(this.field_22793, class_2561.method_43470(title), x + 2, py0 + 5, 0xFFE0E0E0, false);
		}
	}

	private void renderComposerPropertiesSection(class_332 g) {
		String title = composerPropsTitle;
		// Without a title, neither the header nor any row is drawn.
		if (g == null || this.field_22793 == null || title == null || title.isEmpty()) return;

		// Section header: optional icon + title.
		int px = composerPropsPanelX + 4;
		int py = composerPropsTitleY - 6;
		int headerH = 34;
		class_2960 icon = composerPropsTitleIcon;
		int iconX = px + 14;
		int iconY = py + (headerH - 16) / 2;
		if (icon != null) {
			g.method_25290(class_10799.field_56883, icon, iconX, iconY, 0, 0, 16, 16, 16, 16);
		}
		// With an icon, the title shifts right by 16 px of icon plus a 10 px gap.
		int titleX = icon != null ? iconX + 16 + 10 : px + 14;
		int titleY = py + (headerH - 9) / 2 + 1;
		g.method_51439(this.field_22793, class_2561.method_43470(title), titleX, titleY, 0xFFE0E0E0, false);

		// Rows (scrollable)
		for (RowText rt : composerPropRowTexts) {
			int y = (int) Math.round(rt.y - composerPropsScroll);
			// Rows lying wholly above or below the scroll viewport are skipped.
			if (y + rt.boxHeight < composerPropsScrollTop || y > composerPropsScrollBottom) continue;
			String disclosureKey = composerPropsDisclosureKeyByRow.get(rt);
			int rowClipTop = composerPropsScrollTop;
			int rowClipBottom = composerPropsScrollBottom;
			if (disclosureKey != null) {
				ComposerDisclosureClip clip = composerDisclosureClips.get(disclosureKey);
				// A row tied to a disclosure with no recorded clip is not drawn at all.
				if (clip == null) continue;
				// Keep any child that crosses a disclosure from bleeding through the parent header,
				// including a label that is technically on-screen but partly under that header.
				rowClipTop = Math.max(rowClipTop, (int) Math.round(clip.startY - composerPropsScroll));
				rowClipBottom = Math.min(rowClipBottom, (int) Math.round(clip.animatedBottom - composerPropsScroll));
				// Skipped when the clip window is empty or the row lies entirely outside it.
				if (rowClipBottom <= rowClipTop || y >= rowClipBottom || y + rt.boxHeight <= rowClipTop) continue;
			}

			String label = rt.label != null ? rt.label : "";
			// Truncates only when the label overflows and the width can hold more than the
			// ellipsis, so the cut length stays positive.
			if (rt.w > 0 && this.field_22793.method_1727(label) > rt.w && rt.w > this.field_22793.method_1727("...")) {
				label = this.field_22793.method_27523(label, rt.w - this.field_22793.method_1727("...")) + "...";
			}

			// Only disclosure rows partly outside their clip window need the scissor.
			boolean clipRow = disclosureKey != null
					&& (y < rowClipTop || y + rt.boxHeight > rowClipBottom);
			if (clipRow) {
				// Enable scissor only for the few clipped disclosure rows, not every row.
				g.method_44379(scFloor(composerPropsPanelX), scFloor(rowClipTop), scCeil(composerPropsPanelX + composerPropsPanelW), scCeil(rowClipBottom));
			}
			// Max(0, ...) keeps a row shorter than the font from shifting its text upward.
			g.method_51439(this.field_22793, class_2561.method_43470(label), rt.x, y + Math.max(0, (rt.boxHeight - this.field_22793.field_2000) / 2) + 1, rt.labelColor, false);
			if (clipRow) {
				g.method_44380();
			}
		}

		// Scrollbar
		int viewH = Math.max(1, composerPropsScrollBottom - composerPropsScrollTop);
		int contentH = Math.max(0, composerPropsScrollContentBottom - composerPropsScrollTop);
		// No scrollbar while all content fits.
		if (contentH > viewH) {
			int sbX = composerPropsPanelX + composerPropsPanelW + 2;
			int sbY = composerPropsScrollTop;
			int sbH = viewH;
			// The thumb scales with the visible fraction but is at least 18 px. A 100 px view over
			// 250 px of content gives a 40 px thumb.
			int thumbH = Math.max(18, Math.round((viewH / (float) Math.max(1, contentH)) * sbH));
			int maxThumbY = Math.max(sbY, sbY + sbH - thumbH);
			// The divisor is at least 1 to avoid dividing by zero. Continuing the example, scroll
			// 75 of 150 places the thumb 30 px down the 60 px track.
			int thumbY = sbY + (int) Math.round((composerPropsScroll / Math.max(1.0, contentH - viewH)) * Math.max(0, sbH - thumbH));
			thumbY = class_3532.method_15340(thumbY, sbY, maxThumbY);
			g.method_25294(sbX, sbY, sbX + 2, sbY + sbH, 0x30303030);
			g.method_25294(sbX, thumbY, sbX + 2, thumbY + thumbH, 0xAA4C9AFF);
		}
	}

private void renderComposerPropsWidgets(class_332 g, int mouseX, int mouseY, float delta) {
	if (g == null || composerPropsScrollWidgets.isEmpty()) return;
	int panelLeft = composerPropsPanelX;
	int panelRight = composerPropsPanelX + composerPropsPanelW;
	for (class_364 child : method_25396()) {
		if (!(child instanceof class_339 widget)) continue;
		if (!composerPropsScrollWidgets.contains(widget)) continue;
		if (!(child instanceof class_4068 renderable)) continue;
		String disclosureKey = composerPropsDisclosureKeyByWidget.get(widget);
		int clipTop = composerPropsScrollTop;
		int clipBottom = composerPropsScrollBottom;
		if (disclosureKey != null) {
			ComposerDisclosureClip clip = composerDisclosureClips.get(disclosureKey);
			// A widget mapped to a disclosure key that has no clip record is not drawn at all.
			if (clip == null) continue;
			// Widgets inside a disclosure section are clipped further, to that section's span
			// shifted by the scroll offset. animatedBottom moves while the section opens or
			// closes, so the widgets appear to slide into view.
			clipTop = Math.max(clipTop, (int) Math.round(clip.startY() - composerPropsScroll));
			clipBottom = Math.min(clipBottom, (int) Math.round(clip.animatedBottom() - composerPropsScroll));
		}
		// A fully collapsed section leaves an empty or inverted band, so nothing is drawn.
		if (clipBottom <= clipTop) continue;
		if (widget.method_46427() + widget.method_25364() < clipTop || widget.method_46427() > clipBottom) continue;
		// Each widget pushes and pops its own scissor, so one widget's clip band never carries
		// over to the next.
		g.method_44379(scFloor(panelLeft), scFloor(clipTop), scCeil(panelRight), scCeil(clipBottom));
		renderable.method_25394(g, mouseX, mouseY, delta);
		g.method_44380();
	}
}

private void composerConfigurePreviewWaypoint(WwConfig cfg, LabelComposition comp) {
	Waypoint detached = detachedStylistWaypoint;
	if (detached != null) {
		stylistPreviewWaypoint.setColor(detached.getColor());
		stylistPreviewWaypoint.setName(detached.getName() != null && !detached.getName().isBlank() ? detached.getName() : "Waypoint");
		stylistPreviewWaypoint.setIconId(detached.getIconId() != null && !detached.getIconId().isBlank() ? detached.getIconId() : "minecraft:grass_block");
	} else {
		// The mask drops any bits above RGB.
		int previewRgb = ColorUtil.hsvToRgb(stylistPreviewHueDeg, stylistPreviewS, stylistPreviewV) & 0xFFFFFF;
		stylistPreviewWaypoint.setColor(previewRgb);
		stylistPreviewWaypoint.setName(cfg.labelTextDefaultName != null && !cfg.labelTextDefaultName.isBlank() ? cfg.labelTextDefaultName : "wWaypoint");
		stylistPreviewWaypoint.setIconId(comp.icon != null && comp.icon.iconId != null && !comp.icon.iconId.isBlank() ? comp.icon.iconId : "minecraft:grass_block");
	}
	stylistPreviewWaypoint.setLabelType(Waypoint.LabelType.TEXT);
	stylistPreviewWaypoint.setIconLabelMode(Waypoint.IconLabelMode.BLOCK);
	stylistPreviewWaypoint.setLabelGlobals(LabelGlobals.fromConfig(cfg));
}

private int composerPreviewDistanceBlocks() {
	Waypoint wp = detachedStylistWaypoint;
	class_310 mc = this.field_22787 != null ? this.field_22787 : class_310.method_1551();
	if (wp != null && mc != null && mc.field_1724 != null && wp.getPosition() != null) {
		double dx = (wp.getPosition().method_10263() + 0.5) - mc.field_1724.method_23317();
		double dy = (wp.getPosition().method_10264() + 0.5) - mc.field_1724.method_23318();
		double dz = (wp.getPosition().method_10260() + 0.5) - mc.field_1724.method_23321();
		// The distance is measured from the block centre (+0.5) to the player position, floored
		// and never negative. A gap of (3, 4, 0) gives 5.
		return Math.max(0, class_3532.method_15357(Math.sqrt((dx * dx) + (dy * dy) + (dz * dz))));
	}
	// The index is clamped, so an out-of-range value picks the nearest end of the distance table.
	return STYLIST_PREVIEW_DISTANCES[class_3532.method_15340(composerPreviewDistIdx, 0, STYLIST_PREVIEW_DISTANCES.length - 1)];
}

private int composerKindIndex(String kind) {
	// Order is icon, text, distance, shape. An unknown kind gives -1, and a null kind throws from
	// the switch.
	return switch (kind) {
		case "icon" -> 0;
		case "text" -> 1;
		case "distance" -> 2;
		case "shape" -> 3;
		default -> -1;
	};
}

private net.minecraft.class_2960 composerLayerIcon(String kind) {
	return switch (kind) {
		case "icon" -> LAYER_PINPOINT_ICON;
		case "text" -> LAYER_TEXT_ICON;
		case "distance" -> LAYER_DISTANCE_ICON;
		case "shape" -> LAYER_SHAPE_ICON;
		default -> null;
	};
}

private int composerCanvasCenterX() {
	return composerCanvasX + composerCanvasW / 2;
}

private int composerCanvasCenterY() {
	// The centre sits at least 20 px below the canvas top, even on a short canvas.
	return composerCanvasY + Math.max(20, composerCanvasH / 2);
}

private float composerLabelHeightOffsetPx(WwConfig cfg) {
	float labelHeight = cfg != null && Float.isFinite(cfg.labelEyeOffset) ? cfg.labelEyeOffset : 2.5f;
	// 2.5 blocks is the neutral label height, and each block away from it moves the view 32 px
	// times zoom, with zoom floored at 0.25. At offset 3.0 and zoom 1 that gives (2.5 - 3.0) * 32
	// = -16, so the view moves 16 px up.
	return (2.5f - labelHeight) * 32.0f * Math.max(0.25f, composerCanvasZoom);
}

private float composerLabelHeightWorldY(WwConfig cfg) {
	float labelHeight = cfg != null && Float.isFinite(cfg.labelEyeOffset) ? cfg.labelEyeOffset : 2.5f;
	return (2.5f - labelHeight) * 32.0f;
}

private float composerLabelHeightGuideY(WwConfig cfg) {
	return composerCanvasViewCenterY(cfg);
}

private float composerCanvasViewCenterX() {
	return composerCanvasCenterX() + composerCanvasPanX;
}

private float composerCanvasViewCenterY(WwConfig cfg) {
	return composerCanvasCenterY() + composerCanvasPanY + composerLabelHeightOffsetPx(cfg);
}

private boolean composerHitLabelHeightGuide(WwConfig cfg, double mouseX, double mouseY) {
	return composerCanvasInnerContains(mouseX, mouseY)
		&& Math.abs(mouseY - composerLabelHeightGuideY(cfg)) <= Math.max(5f, 4f * Math.max(1f, this.screenScale));
}

private boolean composerCanvasViewChanged() {
	// Small tolerances keep float noise from counting as a changed view.
	return Math.abs(composerCanvasZoom - 1.0f) > 0.0001f
		|| Math.abs(composerCanvasPanX) > 0.5f
		|| Math.abs(composerCanvasPanY) > 0.5f;
}

private void composerResetCanvasView() {
	composerCanvasZoom = 1.0f;
	composerCanvasPanX = 0.0f;
	composerCanvasPanY = 0.0f;
}

private void composerUpdateLabelHeightDrag(WwConfig cfg, double mouseY) {
	if (cfg == null) return;
	float pxPerBlock = 32.0f * Math.max(0.25f, composerCanvasZoom);
	// Dragging upward (smaller mouseY) raises the label height. At zoom 1, dragging 64 px up adds
	// 2 blocks, and the result is clamped to 1..3.
	float deltaBlocks = (float) ((composerLabelHeightDragStartY - mouseY) / Math.max(1f, pxPerBlock));
	cfg.labelEyeOffset = class_3532.method_15363(composerLabelHeightDragStartValue + deltaBlocks, 1.0f, 3.0f);
}

private float composerPreviewScale(WwConfig cfg) {
	return composerBaseScale(cfg) * composerCanvasZoom;
}

private float composerBaseScale(WwConfig cfg) {
	// At the default canvas scale this gives 2.0 * 1.4 = 2.8.
	return composerCanvasScale * 1.4f; // 40% bigger while staying proportional to fit.
}

private WaypointOverlayLabelRenderer.CompositionLayout composerLayout(WwConfig cfg, LabelComposition comp) {
	if (cfg == null || comp == null || this.field_22793 == null) return null;
	// This mutates the shared preview waypoint, and it must run before the layout call because the
	// layout reads that waypoint's color, name and icon.
	composerConfigurePreviewWaypoint(cfg, comp);
	int dist = composerPreviewDistanceBlocks();
	return WaypointOverlayLabelRenderer.layoutLabelComposition(
		this.field_22793,
		cfg,
		comp,
		stylistPreviewWaypoint,
		dist
	);
}

private void composerComputeElementRects(WwConfig cfg, LabelComposition comp) {
	// All four slots are zeroed first, so an element missing from this layout leaves an empty rect
	// instead of a stale one.
	for (int i = 0; i < 4; i++) {
		composerElScreenX[i] = 0;
		composerElScreenY[i] = 0;
		composerElScreenW[i] = 0;
		composerElScreenH[i] = 0;
		composerElScreenXF[i] = 0.0f;
		composerElScreenYF[i] = 0.0f;
		composerElScreenWF[i] = 0.0f;
		composerElScreenHF[i] = 0.0f;
	}
	if (cfg == null || comp == null) return;
	final float previewScale = composerPreviewScale(cfg);
	final float canvasCenterX = composerCanvasViewCenterX();
	final float canvasCenterY = composerCanvasViewCenterY(cfg);
	WaypointOverlayLabelRenderer.CompositionLayout layout = composerLayout(cfg, comp);
	if (layout == null) return;
	for (WaypointOverlayLabelRenderer.CompositionElementLayout element : layout.elements) {
		// Slots are fixed at 4, matching the four kinds in composerKindIndex, and any other index
		// is ignored.
		if (element == null || element.index < 0 || element.index >= 4) continue;
		WaypointOverlayLabelRenderer.CompositionRect rect = element.bgRect;
		final float fx0 = canvasCenterX + (rect.x * previewScale);
		final float fy0 = canvasCenterY + (rect.y * previewScale);
		final float fx1 = canvasCenterX + (rect.right() * previewScale);
		final float fy1 = canvasCenterY + (rect.bottom() * previewScale);
		// The start is floored and the end is ceiled, so the integer rect always covers the float
		// rect.
		final int sx0 = (int) Math.floor(fx0);
		final int sy0 = (int) Math.floor(fy0);
		final int sx1 = (int) Math.ceil(fx1);
		final int sy1 = (int) Math.ceil(fy1);
		final int idx = element.index;
		composerElScreenXF[idx] = fx0;
		composerElScreenYF[idx] = fy0;
		// Sizes never reach zero: the float sizes keep at least 0.001 and the int sizes at least
		// 1.
		composerElScreenWF[idx] = Math.max(0.001f, fx1 - fx0);
		composerElScreenHF[idx] = Math.max(0.001f, fy1 - fy0);
		composerElScreenX[idx] = sx0;
		composerElScreenY[idx] = sy0;
		composerElScreenW[idx] = Math.max(1, sx1 - sx0);
		composerElScreenH[idx] = Math.max(1, sy1 - sy0);
	}
}

/**
 * Eight handles are returned as flat x,y pairs, clockwise from top-left: corner, top middle,
 * corner, right middle, corner, bottom middle, corner, left middle. Each is pushed outward by the
 * outset.
 */
private int[] composerHandleCenters(int x, int y, int w, int h) {
	int o = composerHandleOutset();
	return new int[] {
		x - o, y - o,
		x + w / 2, y - o,
		x + w + o, y - o,
		x + w + o, y + h / 2,
		x + w + o, y + h + o,
		x + w / 2, y + h + o,
		x - o, y + h + o,
		x - o, y + h / 2
	};
}

private int composerHandleOutset() {
	// The outset keeps both the drawn handle and its hit area clear of the element's edge.
	return Math.max(composerHandleDraw() + 3, composerHandleHit() + 2);
}

private void renderComposerHandles(class_332 g, int x, int y, int w, int h) {
	renderComposerHandles(g, x, y, w, h, null);
}
private void renderComposerHandles(class_332 g, int x, int y, int w, int h, boolean[] visibleMask) {
	int handle = composerHandleDraw();
	int[] c = composerHandleCenters(x, y, w, h);
	for (int i = 0; i < c.length; i += 2) {
		int idx = i / 2;
		// A null mask shows every handle, and a mask shorter than eight leaves the remaining
		// handles visible.
		if (visibleMask != null && idx < visibleMask.length && !visibleMask[idx]) continue;
		int cx = c[i];
		int cy = c[i + 1];
		g.method_73198(cx - handle - 1, cy - handle - 1, (handle * 2) + 3, (handle * 2) + 3, 0xFF0A1422);
		g.method_25294(cx - handle, cy - handle, cx + handle + 1, cy + handle + 1, 0xFFEAF4FF);
		g.method_73198(cx - handle, cy - handle, (handle * 2) + 1, (handle * 2) + 1, 0xFF1E3455);
	}
}

private boolean[] composerHandleVisibilityForKind(LabelComposition comp, String kind) {
	return null;
}

private void renderComposerElementOutline(class_332 g, int x, int y, int w, int h, ShapeElement.Type type, int rotationDeg, int color) {
	// A null type is outlined as a plain rectangle.
	if (type == null || type == ShapeElement.Type.SQUARE) {
		g.method_73198(x, y, w, h, color);
		return;
	}
	switch (type) {
		case CIRCLE -> drawEllipseOutline(g, x, y, w, h, color);
		case DIAMOND -> {
			int cx = x + (w / 2);
			int cy = y + (h / 2);
			// xr and yb are the last pixels inside the box, because lines include both of their
			// endpoints.
			int xr = x + w - 1;
			int yb = y + h - 1;
			drawComposerLine(g, cx, y, xr, cy, color);
			drawComposerLine(g, xr, cy, cx, yb, color);
			drawComposerLine(g, cx, yb, x, cy, color);
			drawComposerLine(g, x, cy, cx, y, color);
		}
		case TRIANGLE -> {
			int cx = x + (w / 2);
			int cy = y + (h / 2);
			int xr = x + w - 1;
			int yb = y + h - 1;
			// The rotation is normalised to 0..359 so negative values work, for example -90
			// becomes 270. Only exact 90, 180 and 270 rotate the triangle, and any other angle
			// draws it apex up.
			int rotMod = ((rotationDeg % 360) + 360) % 360;
			int ax;
			int ay;
			int b1x;
			int b1y;
			int b2x;
			int b2y;
			switch (rotMod) {
				case 90 -> {
					ax = xr; ay = cy;
					b1x = x; b1y = y;
					b2x = x; b2y = yb;
				}
				case 180 -> {
					ax = cx; ay = yb;
					b1x = xr; b1y = y;
					b2x = x; b2y = y;
				}
				case 270 -> {
					ax = x; ay = cy;
					b1x = xr; b1y = yb;
					b2x = xr; b2y = y;
				}
				default -> {
					ax = cx; ay = y;
					b1x = x; b1y = yb;
					b2x = xr; b2y = yb;
				}
			}
			drawComposerLine(g, ax, ay, b1x, b1y, color);
			drawComposerLine(g, b1x, b1y, b2x, b2y, color);
			drawComposerLine(g, b2x, b2y, ax, ay, color);
		}
		default -> g.method_73198(x, y, w, h, color);
	}
}

private void drawEllipseOutline(class_332 g, int x, int y, int w, int h, int color) {
	// The segment count follows size and is clamped to 24..64. An 80 px box gives 48 segments.
	int segments = Math.max(24, Math.min(64, (int) (Math.max(w, h) * 0.6f)));
	double cx = x + w / 2.0;
	double cy = y + h / 2.0;
	// The radius uses (w - 1) / 2 so the outline stays inside the box, and it is at least 1.
	double rx = Math.max(1.0, (w - 1) / 2.0);
	double ry = Math.max(1.0, (h - 1) / 2.0);
	int prevX = (int) Math.round(cx + rx);
	int prevY = (int) Math.round(cy);
	for (int i = 1; i <= segments; i++) {
		double theta = (Math.PI * 2.0 * i) / segments;
		int nx = (int) Math.round(cx + rx * Math.cos(theta));
		int ny = (int) Math.round(cy + ry * Math.sin(theta));
		drawComposerLine(g, prevX, prevY, nx, ny, color);
		prevX = nx;
		prevY = ny;
	}
}

// Bresenham line, one pixel per step, bounded by a step budget.
private void drawComposerLine(class_332 g, int x0, int y0, int x1, int y1, int color) {
	int dx = Math.abs(x1 - x0);
	int dy = Math.abs(y1 - y0);
	int sx = x0 < x1 ? 1 : -1;
	int sy = y0 < y1 ? 1 : -1;
	int err = dx - dy;
	int x = x0;
	int y = y0;
	// dx + dy + 2 steps is more than a straight run needs, so the loop always ends.
	int safety = dx + dy + 2;
	while (safety-- > 0) {
		g.method_25294(x, y, x + 1, y + 1, color);
		if (x == x1 && y == y1) break;
		int e2 = 2 * err;
		if (e2 > -dy) {
			err -= dy;
			x += sx;
		}
		if (e2 < dx) {
			err += dx;
			y += sy;
		}
	}
}
private void renderStylistPreview(class_332 g, WwConfig cfg) {
	// Nothing is drawn unless the panel is over 40 px in both directions.
	if (cfg == null || stylistRightW <= 40 || stylistRightH <= 40) return;
	int cx = stylistRightX + stylistRightW / 2;
	int startY = stylistRightY + 40;
	int rowGap = 12;

	int rowH = 30;

	int previewRgb = ColorUtil.hsvToRgb(stylistPreviewHueDeg, stylistPreviewS, stylistPreviewV) & 0xFFFFFF;
	stylistPreviewWaypoint.setColor(previewRgb);
	// Apply the default label settings to the dummy waypoint so the shared renderer draws it as in-game.
	Waypoint.LabelType labelType = cfg.defaultLabelType != null && cfg.defaultLabelType != Waypoint.LabelType.NONE
		? cfg.defaultLabelType
		: Waypoint.LabelType.INITIAL;
	stylistPreviewWaypoint.setLabelType(labelType);
	stylistPreviewWaypoint.setIconLabelMode(Waypoint.IconLabelMode.BLOCK);

	// Only the field that matters for the chosen type is set. Other types keep whatever name or
	// icon the shared waypoint already holds.
	if (labelType == Waypoint.LabelType.INITIAL) {
		stylistPreviewWaypoint.setName("w");
	} else if (labelType == Waypoint.LabelType.ICON) {
		String fallback = cfg.labelIconFallbackId != null && !cfg.labelIconFallbackId.isBlank()
			? cfg.labelIconFallbackId
			: "minecraft:grass_block";
		stylistPreviewWaypoint.setIconId(fallback);
	} else if (labelType == Waypoint.LabelType.TEXT) {
		String sample = cfg.labelTextDefaultName != null && !cfg.labelTextDefaultName.isBlank()
			? cfg.labelTextDefaultName
			: "wWaypoint";
		stylistPreviewWaypoint.setName(sample);
	}

	g.method_27534(this.field_22793, class_2561.method_43470("Preview (in-game HUD renderer)"), cx, stylistRightY + 22, 0xFF8FA0B3);
	int y = startY;
	for (int i = 0; i < STYLIST_PREVIEW_DISTANCES.length; i++) {
		int dist = STYLIST_PREVIEW_DISTANCES[i];
		int labelY = y + rowH / 2;
		g.method_51439(this.field_22793, class_2561.method_43470(formatDistanceForUi(dist)), stylistRightX, labelY - 4, 0xFF8FA0B3, false);
		WaypointOverlayLabelRenderer.renderPreview(
				g,
				cfg,
				stylistPreviewWaypoint,
				cx,
				labelY,
				dist,
				cfg.iconScale,
				cfg.showDistance
		);
		y += rowH + rowGap;
		// An extra 18 px follows the first row.
		if (i == 0) y += 18;
		// Rows stop once the next one would start within 10 px of the panel bottom.
		if (y > stylistRightY + stylistRightH - 10) break;
	}
}

    // HSV Color Picker

    private void renderStylistHsvPicker(class_332 graphics, WwConfig cfg, int mouseX, int mouseY) {
        // A size of 0 or less means the picker has not been laid out, so nothing is drawn.
        if (stylistHsvSquareSize <= 0) return;

        int x = stylistHsvSquareX;
        int y = stylistHsvSquareY;
        int s = stylistHsvSquareSize;
        int hueX = stylistHsvHueX;
        int hueY = stylistHsvHueY;
        int hueW = Math.max(10, stylistHsvHueW);

        boolean enabled = cfg != null && cfg.defaultLabelComposition != null && composerHasPreviewColorUsers(cfg.defaultLabelComposition);

        int headerColor = enabled ? 0xFF8FA0B3 : 0xFFBFC7D0;
        graphics.method_51439(field_22793, class_2561.method_43470("Preview color"), stylistLeftX + 6, y - 14, headerColor, false);

        int hueRgb = ColorUtil.hsvToRgb(stylistPreviewHueDeg, 1.0f, 1.0f) & 0xffffff;
        graphics.method_25294(x, y, x + s, y + s, 0xFF000000 | hueRgb);

        // White-to-transparent strips for saturation, then a black gradient for value
        int steps = Math.min(64, s);
        int w = Math.max(1, s / steps);
        for (int i = 0; i < steps; i++) {
            int x0 = x + i * w;
            int x1 = i == steps - 1 ? x + s : Math.min(x + s, x0 + w);
            float t = steps <= 1 ? 1.0f : (i / (float) (steps - 1));
            int alpha = class_3532.method_15340((int) Math.round(255.0f * (1.0f - t)), 0, 255);
            int color = (alpha << 24) | 0xffffff;
            graphics.method_25294(x0, y, x1, y + s, color);
        }
        graphics.method_25296(x, y, x + s, y + s, 0x00000000, 0xFF000000);
        graphics.method_73198(x, y, s, s, 0x80FFFFFF);

        int[] hueStops = new int[]{0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000};
        // There are six equal segments, and the last one takes the remainder. For example, s=100
        // gives five 16px segments and a final 20px segment from 80 to 100.
        int hueH = Math.max(1, s / 6);
        for (int i = 0; i < 6; i++) {
            int y0 = hueY + i * hueH;
            int y1 = i == 5 ? hueY + s : Math.min(hueY + s, y0 + hueH);
            graphics.method_25296(hueX, y0, hueX + hueW, y1, hueStops[i], hueStops[i + 1]);
        }
        graphics.method_73198(hueX, hueY, hueW, s, 0x80FFFFFF);

        // Scaling by s-1 keeps the marker inside the square. S=1 lands on the last pixel column,
        // x+s-1, not x+s.
        int selX = x + Math.round(class_3532.method_15363(stylistPreviewS, 0.0f, 1.0f) * (s - 1));
        int selY = y + Math.round(class_3532.method_15363(1.0f - stylistPreviewV, 0.0f, 1.0f) * (s - 1));
        graphics.method_25294(selX - 3, selY - 3, selX + 4, selY + 4, 0xFFFFFFFF);
        graphics.method_25294(selX - 2, selY - 2, selX + 3, selY + 3, 0xFF000000);

        // Hue runs top to bottom, 0 at hueY and 360 at the bottom. Both ends are red, matching the
        // first and last hue stops.
        int hueSelY = hueY + Math.round(class_3532.method_15363(stylistPreviewHueDeg / 360.0f, 0.0f, 1.0f) * (s - 1));
        graphics.method_25294(hueX - 2, hueSelY - 2, hueX + hueW + 2, hueSelY + 3, 0xFFFFFFFF);
        graphics.method_25294(hueX - 1, hueSelY - 1, hueX + hueW + 1, hueSelY + 2, 0xFF000000);

        boolean hoverSv = mouseX >= x && mouseX < x + s && mouseY >= y && mouseY < y + s;
        boolean hoverHue = mouseX >= hueX && mouseX < hueX + hueW && mouseY >= hueY && mouseY < hueY + s;
        // When no fill or outline uses the preview color, the picker is still drawn, but shaded.
        // The tooltip then explains why.
        if (!enabled) {
            int shade = 0xA0000000;
            graphics.method_25294(x, y, x + s, y + s, shade);
            graphics.method_25294(hueX, hueY, hueX + hueW, hueY + s, shade);
        }
        if (hoverSv || hoverHue) {
            String msg = enabled
                    ? (hoverHue ? "Drag to change Hue" : "Drag to change Saturation/Value")
                    : "Enable a colored fill or outline to edit preview color";
            floatingTooltip = List.of(class_2561.method_43470(msg));
        }
    }

    private boolean stylistHitSv(double mx, double my) {
        int x = stylistHsvSquareX;
        int y = stylistHsvSquareY;
        int s = stylistHsvSquareSize;
        return mx >= x && mx < x + s && my >= y && my < y + s;
    }

    /**
     * The width uses the same minimum of 10 as the render path, so the hit area matches the drawn
     * hue strip.
     */
    private boolean stylistHitHue(double mx, double my) {
        int x = stylistHsvHueX;
        int y = stylistHsvHueY;
        int s = stylistHsvSquareSize;
        int w = Math.max(10, stylistHsvHueW);
        return mx >= x && mx < x + w && my >= y && my < y + s;
    }

    private void stylistUpdateSv(double mx, double my) {
        int x = stylistHsvSquareX;
        int y = stylistHsvSquareY;
        int s = stylistHsvSquareSize;
        // The divisor is s-1, as in the marker placement, so clicking a pixel maps back to the
        // same marker position. The 1.0 floor prevents division by zero when s is 1.
        double sx = (mx - x) / Math.max(1.0, s - 1.0);
        double sy = (my - y) / Math.max(1.0, s - 1.0);
        stylistPreviewS = (float) class_3532.method_15350(sx, 0.0, 1.0);
        stylistPreviewV = (float) class_3532.method_15350(1.0 - sy, 0.0, 1.0);
        stylistOnPreviewColorChanged();
    }

    private void stylistUpdateHue(double my) {
        int y = stylistHsvHueY;
        int s = stylistHsvSquareSize;
        double hv = (my - y) / Math.max(1.0, s - 1.0);
        stylistPreviewHueDeg = (float) (class_3532.method_15350(hv, 0.0, 1.0) * 360.0);
        stylistOnPreviewColorChanged();
    }

    private void saveAfterStylistChange() {
        if (!detachedStylistActive()) {
            rennoTecClient.saveConfig();
        }
        WaypointOverlayLabelRenderer.clearSpriteCache();
    }

    // Preview color handling

    private void restoreStylistPreviewColorFromConfig(WwConfig cfg) {
        if (detachedStylistActive() && detachedStylistWaypoint != null) {
        float[] hsv = ColorUtil.rgbToHsv(detachedStylistWaypoint.getColor() & 0xffffff);
        if (hsv != null && hsv.length >= 3) {
        stylistPreviewHueDeg = hsv[0];
        stylistPreviewS = hsv[1];
        stylistPreviewV = hsv[2];
        } return;
    }
        if (cfg == null) return;
        int rgb = cfg.labelStylistPreviewColorRgb;
        if (rgb < 0) return;
        float[] hsv = ColorUtil.rgbToHsv(rgb & 0xffffff);
        if (hsv == null || hsv.length < 3) return;
        stylistPreviewHueDeg = hsv[0];
        stylistPreviewS = hsv[1];
        stylistPreviewV = hsv[2];
    }

    /**
     * An unchanged color returns early, so nothing is marked dirty and no save is made. In
     * detached mode the waypoint itself is recolored and saved on every change, and the callback
     * runs. Otherwise only the config field changes, and saving is left to the debounced path.
     */
    private void stylistOnPreviewColorChanged() {
        WwConfig cfg = rennoTecClient.getConfig();

        int rgb = ColorUtil.hsvToRgb(stylistPreviewHueDeg, stylistPreviewS, stylistPreviewV) & 0xffffff;

        if (detachedStylistActive() && detachedStylistWaypoint != null) {
            if (detachedStylistWaypoint.getColor() != rgb) {
                detachedStylistWaypoint.setColor(rgb);
                stylistPreviewColorDirty = true;
                stylistLastPreviewColorChangeAtMs = System.currentTimeMillis();
                rennoTecClient.saveWaypoints();
                if (detachedStylistOnSave != null) detachedStylistOnSave.run();
            }
            return;
        }

        if (cfg == null) return;
        if (cfg.labelStylistPreviewColorRgb == rgb) return;

        cfg.labelStylistPreviewColorRgb = rgb;
        stylistPreviewColorDirty = true;
        stylistLastPreviewColorChangeAtMs = System.currentTimeMillis();

    }

    private void composerSetPreviewRgb(int rgb) {
        int clean = rgb & 0xffffff;
        float[] hsv = ColorUtil.rgbToHsv(clean);
        if (hsv == null || hsv.length < 3) return;
        stylistPreviewHueDeg = hsv[0];
        stylistPreviewS = hsv[1];
        stylistPreviewV = hsv[2];
        stylistOnPreviewColorChanged();
    }

    /**
     * The box is skipped while it has focus, so the user's typing is not overwritten.
     */
    private void composerSetPreviewHexValue(class_342 hexBox) {
        if (hexBox == null || hexBox.method_25370()) return;
        int rgb = ColorUtil.hsvToRgb(stylistPreviewHueDeg, stylistPreviewS, stylistPreviewV) & 0xffffff;
        hexBox.method_1852(HexColorText.format(rgb));
    }

    /**
     * Accepts an optional leading '#' and then exactly six hex characters, so "#1A2B3C" gives
     * 0x1A2B3C. Any other length, or any parse failure, gives null.
     */
    private static Integer parsePreviewRgb(String hex) {
        if (hex == null) return null;
        String s = hex.trim();
        if (s.startsWith("#")) s = s.substring(1);
        if (s.length() != 6) return null;
        try {
            return Integer.parseInt(s, 16) & 0xffffff;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Color edits only mark the state dirty. This writes once no change has come for 250 ms, or at
     * once when force is set. The flag is cleared before saving, so a later change marks it dirty
     * again and is not lost.
     */
    private void stylistMaybeSavePreviewColor(boolean force) {
        if (!stylistPreviewColorDirty) return;
        long now = System.currentTimeMillis();
        if (!force && (now - stylistLastPreviewColorChangeAtMs) < 250L) return;

        stylistPreviewColorDirty = false;
        if (detachedStylistActive()) {
            rennoTecClient.saveWaypoints();
        } else {
            rennoTecClient.saveConfig();
        }

    }

    // Reset methods

    private void resetStylistDefaults(WwConfig cfg, WwConfig defaults) {
        if (cfg == null) return;
        if (defaults == null) defaults = WwConfigStorage.createDefaultConfig();
        cfg.defaultLabelType = defaults.defaultLabelType;
        cfg.initialAlwaysCapitalize = defaults.initialAlwaysCapitalize;
        cfg.initialSquareBackground = defaults.initialSquareBackground;
        cfg.labelIconFallbackId = defaults.labelIconFallbackId;
        cfg.labelTextDefaultName = defaults.labelTextDefaultName;
        cfg.showDistance = defaults.showDistance;
        cfg.alwaysShowDistance = defaults.alwaysShowDistance;
        cfg.labelOpacityPercent = defaults.labelOpacityPercent;
        cfg.labelBgPad = defaults.labelBgPad;
        cfg.labelContentScale = defaults.labelContentScale;
        cfg.distanceContentScale = defaults.distanceContentScale;
        cfg.iconScale = defaults.iconScale;
        cfg.labelTextShadow = defaults.labelTextShadow;
        cfg.labelTextShadowOpacityPercent = defaults.labelTextShadowOpacityPercent;
        cfg.labelTextShadowDarkenMul = defaults.labelTextShadowDarkenMul;
        cfg.waypointScaleExponent = defaults.waypointScaleExponent;
        cfg.labelStylistPreviewColorRgb = defaults.labelStylistPreviewColorRgb;
        restoreStylistPreviewColorFromConfig(cfg);
        WaypointOverlayLabelRenderer.clearSpriteCache();
    }

    /**
     * Negative input shows as "0m". Below 10000 it rounds to one decimal: 1234 gives "1.2K", and
     * 9960 rounds up to "10K". Larger values give whole K, so 10000 gives "10K". Millions use one
     * decimal: 1250000 gives "1.3M".
     */
    private static String formatDistanceForUi(int distance) {
        int d = Math.max(0, distance);
        if (d < 1000) return d + "m";
        if (d < 10000) {
            int dec = (d + 50) / 100;
            int whole = dec / 10;
            int frac = dec % 10;
            if (whole >= 10) return "10K";
            return whole + "." + frac + "K";
        }
        if (d < 1000000) {
            int k = (d + 500) / 1000;
            return k + "K";
        }
        int dec = (d + 50000) / 100000;
        int whole = dec / 10;
        int frac = dec % 10;
        if (whole >= 10) return whole + "M";
        return whole + "." + frac + "M";
    }

    // Content scrolling

    private void captureContentBaseY() {
        contentBaseY.clear();
        contentBaseActive.clear();
        for (class_364 child : method_25396()) {
            if (!(child instanceof class_339 widget)) continue;
            int y = widget.method_46427();
            if (y < contentTop || fixedWidgets.contains(widget)) continue;
            contentBaseY.put(widget, y);
            contentBaseActive.put(widget, widget.field_22763);
        }
    }

    /**
     * The bottom is the furthest point among widgets, row texts and headers (9+2 tall). Example:
     * content from 40 to 540 in a 300-high view gives 500-300+8 = 208 max scroll. The current
     * scroll is re-clamped, so shrinking content never leaves it past the end.
     */
    private void recomputeContentScrollBounds() {
        int viewH = Math.max(1, contentBottom - contentTop);
        int maxY = contentTop;
        for (Map.Entry<class_339, Integer> e : contentBaseY.entrySet()) {
            class_339 widget = e.getKey();
            int baseY = e.getValue();
            maxY = Math.max(maxY, baseY + widget.method_25364());
        }
        for (RowText row : rowTexts) {
            int rowBottom = row.y + rowTextRenderHeight(row);
            maxY = Math.max(maxY, rowBottom);
        }
        for (Header header : headers) {
            maxY = Math.max(maxY, header.y + 9 + 2);
        }
        int contentH = Math.max(0, maxY - contentTop);
        contentMaxScroll = Math.max(0, contentH - viewH + 8);
        contentScroll = class_3532.method_15340(contentScroll, 0, contentMaxScroll);
    }

    /**
     * The row is at least 14 high. Example: with no meta and a one-line description, the cursor
     * reaches 2+9+1=12 and the height is 12+9+2=23. A one-line meta adds 9+3, giving 35. Without a
     * font it falls back to 14.
     */
    private int rowTextRenderHeight(RowText row) {
        if (row == null || field_22793 == null) return 14;
        int lineH = 9;
        int lineGap = 1;
        int padTop = 2;
        int h = 14;
        int cursorY = padTop;
        if (row.meta != null && !row.meta.isBlank()) {
            List<class_5481> metaLines = field_22793.method_1728(class_2561.method_43470(row.meta), Math.max(1, row.w));
            int metaCount = Math.max(1, metaLines.size());
            cursorY += metaCount * lineH + Math.max(0, metaCount - 1) * lineGap + 3;
            h = Math.max(h, cursorY);
        }
        cursorY += lineH + lineGap;
        h = Math.max(h, cursorY);
        if (row.description != null && !row.description.isBlank()) {
            List<class_5481> lines = field_22793.method_1728(class_2561.method_43470(row.description), Math.max(1, row.w));
            int n = Math.max(1, lines.size());
            h = Math.max(h, cursorY + n * lineH + Math.max(0, n - 1) * lineGap + 2);
        }
        return h;
    }

    /**
     * A widget counts as visible if any part overlaps the content area. It is active only when it
     * is both visible and was active at capture.
     */
    private void applyContentScroll() {
        for (Map.Entry<class_339, Integer> e : contentBaseY.entrySet()) {
            class_339 widget = e.getKey();
            // Stylist left-column widgets are scrolled separately
            if (!isSearchActive() && page == Page.WAYPOINTS_LABEL_STYLIST
                    && stylistLeftScrollBaseYByWidget.containsKey(widget)) {
                continue;
            }
            int baseY = e.getValue();
            int newY = baseY - contentScroll;
            widget.method_46419(newY);
            boolean visible = newY + widget.method_25364() >= contentTop && newY <= contentBottom;
            widget.field_22764 = visible;
            boolean baseActive = contentBaseActive.getOrDefault(widget, Boolean.TRUE);
            widget.field_22763 = visible && baseActive;
        }
    }

    // UI helper methods

    private int controlWidthForRows() {
        int innerW = Math.max(1, panelWidth - 28);
        return Math.min(260, Math.max(160, (int) Math.round(innerW * 0.34)));
    }

    /**
     * This only applies in search filter mode. Sliders and classes whose simple name contains
     * "dropdown" get 240–320. GlassyButton is sized to its text plus 34, within 132–220. Anything
     * else gets 164–220.
     */
    private int preferredSearchControlWidth(class_339 control, int baseWidth) {
        if (!searchFilterMode || control == null) return baseWidth;
        String className = control.getClass().getSimpleName();
        if (control instanceof class_357) {
            return Math.min(320, Math.max(240, baseWidth));
        }
        if (className != null && className.toLowerCase(Locale.ROOT).contains("dropdown")) {
            return Math.min(320, Math.max(240, baseWidth));
        }
        if (control instanceof GlassyButton button) {
            int textW = field_22793 != null ? field_22793.method_27525(button.method_25369()) : 80;
            return Math.min(220, Math.max(132, textW + 34));
        }
        return Math.min(220, Math.max(164, baseWidth));
    }

    private int addHeader(int y, String text) {
        return addHeaderLink(y, text, null);
    }

    /**
     * In search filter mode the header is only kept as pending and uses no vertical space.
     * Otherwise it takes 16px.
     */
    private int addHeaderLink(int y, String text, Page targetPage) {
        currentSectionHeader = text;
        if (searchIndexingMode) searchIndexSection = text;
        if (searchFilterMode) {
            pendingSearchSectionHeader = text;
            return y;
        }
        headers.add(new Header(y, text, targetPage, 0xFF4C9AFF));
        return y + 16;
    }

    // Row builder methods

    private int addSettingRow(int y, int rowH, int rowGap, String label, String description, class_339 rightWidget) {
        return addSettingRow(y, rowH, rowGap, label, description, rightWidget, null);
    }

    private int addSettingRow(int y, int rowH, int rowGap, String label, String description, class_339 rightWidget, Runnable textAction) {
        if (!matchesSearchRow(label, description)) return y;
        y = flushSearchHeaders(y);

        int side = searchFilterMode ? 20 : 14;
        int left = panelLeft + side;
        int innerW = Math.max(1, panelWidth - side * 2);

        int controlW = searchFilterMode ? preferredSearchControlWidth(rightWidget, controlWidthForRows()) : controlWidthForRows();
        int rightMargin = searchFilterMode ? 18 : 12;
        // Stacking happens only outside search mode. It applies when fewer than 160px remain for
        // text beside the control, and then the control moves below the text.
        boolean stackRight = !searchFilterMode && innerW < controlW + rightMargin + 160;

        // The text column is held between 200 and 380. If the control would then cross the right
        // inner edge, the control is pinned to that edge and the text column shrinks instead.
        int textW = Math.min(380, Math.max(200, innerW - controlW - rightMargin));
        int rightX = left + textW + rightMargin;
        if (rightX + controlW > panelRight - side) {
            rightX = panelRight - side - controlW;
            textW = Math.max(0, rightX - left - rightMargin);
        }
        if (stackRight) {
            textW = innerW;
            controlW = Math.min(controlW, innerW);
            rightX = left;
        }

        if (rightWidget != null) {
            rightWidget.method_46421(rightX);
            rightWidget.method_46419(y);
            rightWidget.method_25358(controlW);
            rightWidget.method_53533(rowH);

            method_37063(rightWidget);
        }

        // Row text may only be added while this flag is set, and it is cleared straight after.
        searchRowTextAllowed = true;
        int textH = addRowText(y, label, description, left, textW, rowH, textAction);
        searchRowTextAllowed = false;
        int occupiedH = rowH + textH;

        if (stackRight) {
            // The control sits 4px below the text, and the row's height extends to the control's
            // bottom.
            int stackedY = y + rowH + textH + 4;
            if (rightWidget != null) rightWidget.method_46419(stackedY);
            occupiedH = (stackedY + rowH) - y;
        }

        if (searchFilterMode) {
            // In search results the control is centered vertically in the row's occupied height.
            if (rightWidget != null) rightWidget.method_46419(y + Math.max(0, (occupiedH - rowH) / 2));
            String meta = currentSearchMetaLine();
            int textY = y + searchTitleOffset(meta, textW);
            searchJumpTargets.add(new SearchJumpTarget(page, currentSectionHeader, label, left, textY, Math.max(18, textW), field_22793 != null ? 13 : rowH));
        } else if (matchesJumpHighlight(label)) {
            // The highlight box pads the row by 6px left and right and 3px top and bottom. It
            // spans from the label to the control's right edge.
            jumpHighlightBaseX = left - 6;
            jumpHighlightBaseY = y - 3;
            jumpHighlightW = Math.max(1, (rightX + controlW) - left + 12);
            jumpHighlightH = occupiedH + 6;
        }
        if (!searchFilterMode && textAction != null && field_22793 != null) {
            // The clickable title area is the label's drawn width, capped at the text column and
            // at least 18 wide.
            int titleHitW = Math.max(18, Math.min(textW, field_22793.method_1727(label != null ? label : "")));
            rowActionTargets.add(new RowActionTarget(left, y + 2, titleHitW, 13, textAction));
        }

        return y + occupiedH + rowGap + searchResultExtraGap();
    }

    private int addKeybindRow(int y, int rowH, int rowGap, String label, String description, class_304 keyBinding) {
        return addKeybindRow(y, rowH, rowGap, label, description, keyBinding, null);
    }

    private int addKeybindRow(int y, int rowH, int rowGap, String label, String description,
                              class_304 mapping, Runnable labelAction) {
        // The button starts at 0,0 with width 10 and is handed to addSettingRow with the row text.
        GlassyButton button = new GlassyButton(0, 0, 10, rowH, keybindButtonLabel(mapping),
                () -> beginKeybindCapture(mapping));
        // Stored so the label can be refreshed after a rebind. A later row with the same mapping
        // replaces this entry.
        keybindButtons.put(mapping, button);
        putTip(button, "Click, then press a key or mouse button to bind it.",
                "Press Esc while rebinding to clear it to Unbound.");
        return addSettingRow(y, rowH, rowGap, label, description, button, labelAction);
    }

    private int addToggleRow(int y, int rowH, int rowGap, String label, String description,
                             BooleanSupplier getter, Consumer<Boolean> setter, boolean enabled) {
        // A row that fails the search filter returns y unchanged, so it takes no space and creates
        // no widgets.
        if (!matchesSearchRow(label, description)) return y;
        // Pending section headers are placed before this row's widgets, so they sit above the
        // first matching row.
        y = flushSearchHeaders(y);

        int pad = searchFilterMode ? 20 : 14;
        int innerX = panelLeft + pad;
        int innerW = Math.max(1, panelWidth - pad * 2);
        int toggleW = Math.max(42, rowH * 2);
        int toggleH = Math.max(14, rowH - 2);
        int controlW = searchFilterMode ? toggleW : Math.max(toggleW, controlWidthForRows());
        int gap = searchFilterMode ? 18 : 12;
        // Stacking applies only outside filter mode. It kicks in when the inner width cannot fit
        // the control, the gap and 160 px of label.
        boolean stackControl = !searchFilterMode && innerW < controlW + gap + 160;
        // Label width is clamped to 200..380. For example, innerW 600, controlW 42 and gap 12 give
        // 546, which is cut to 380.
        int labelW = Math.min(380, Math.max(200, innerW - controlW - gap));
        int controlX = innerX + labelW + gap;
        // If the clamped label pushes the control past the right padding, the control is pulled
        // back inside. The label then shrinks, possibly to 0.
        if (controlX + controlW > panelRight - pad) {
            controlX = panelRight - pad - controlW;
            labelW = Math.max(0, controlX - innerX - gap);
        }
        if (stackControl) {
            labelW = innerW;
            controlX = innerX;
        }

        GlassyToggle toggle = new GlassyToggle(controlX, y + (rowH - toggleH) / 2, toggleW, toggleH,
                getter, setter);
        toggle.field_22763 = enabled;
        method_37063(toggle);

        searchRowTextAllowed = true;
        // The flag lets addRowText record this row while search filter mode is on. It must be
        // reset right after, or later stray text would also be listed as results.
        int extra = addRowText(y, label, description, innerX, labelW, rowH);
        searchRowTextAllowed = false;
        int rowHeight = rowH + extra;
        if (stackControl) {
            // A stacked toggle goes below the wrapped label text. The row height then runs to the
            // toggle's bottom edge.
            toggle.method_46419(y + rowH + extra + 4 + (rowH - toggleH) / 2);
            rowHeight = toggle.method_46427() + toggleH - y;
        }
        if (searchFilterMode) {
            // In filter mode the toggle is re-centred on the full row height, replacing its
            // earlier y.
            toggle.method_46419(y + Math.max(0, (rowHeight - toggleH) / 2));
            String meta = currentSearchMetaLine();
            int targetY = y + searchTitleOffset(meta, labelW);
            searchJumpTargets.add(new SearchJumpTarget(page, currentSectionHeader, label,
                    innerX, targetY, Math.max(18, labelW), field_22793 != null ? 13 : rowH));
        } else if (matchesJumpHighlight(label)) {
            // The highlight box extends 6 px left and 3 px above the row. It spans from the label
            // to 6 px past the control's right edge.
            jumpHighlightBaseX = innerX - 6;
            jumpHighlightBaseY = y - 3;
            jumpHighlightW = Math.max(1, controlX + controlW - innerX + 12);
            jumpHighlightH = rowHeight + 6;
        }
        // This uses rowHeight, not rowH+extra, so a stacked toggle's height is included.
        return y + rowHeight + rowGap + searchResultExtraGap();
    }

    /** Toggle row with an extra GUI button to the right of the toggle. */
    private int addToggleRowWithButton(int y, int rowH, int rowGap,
                                       String label, String description,
                                       BooleanSupplier getter, Consumer<Boolean> setter, boolean enabled,
                                       String buttonLabel, Runnable buttonAction) {
        if (!matchesSearchRow(label, description)) return y;
        y = flushSearchHeaders(y);

        int pad = searchFilterMode ? 20 : 14;
        int innerX = panelLeft + pad;
        int innerW = Math.max(1, panelWidth - pad * 2);
        int toggleW = Math.max(42, rowH * 2);
        int toggleH = Math.max(14, rowH - 2);
        // In filter mode the button is sized to its text plus 34, clamped to 92..164. With
        // field_22793 null, 48+34 = 82 is raised to 92.
        int preferredButtonW = searchFilterMode
                ? Math.max(92, Math.min(164, (field_22793 != null ? field_22793.method_27525(class_2561.method_43470(buttonLabel != null ? buttonLabel : "Edit")) : 48) + 34))
                : 74;
        int controlW = searchFilterMode ? toggleW + 12 + preferredButtonW : Math.max(controlWidthForRows(), toggleW + 8 + preferredButtonW);
        int gap = searchFilterMode ? 18 : 12;
        int labelW = Math.min(380, Math.max(200, innerW - controlW - gap));
        int controlX = innerX + labelW + gap;
        if (controlX + controlW > panelRight - pad) {
            controlX = panelRight - pad - controlW;
            labelW = Math.max(0, controlX - innerX - gap);
        }
        int buttonX = controlX + toggleW + (searchFilterMode ? 12 : 8);
        // Button width stays within 54..96 whatever space is left after the toggle.
        int buttonW = Math.max(54, Math.min(96, controlX + controlW - buttonX));

        // The toggle's setter refreshes the button's enabled state once the button exists.
        final GlassyButton[] buttonRef = new GlassyButton[1];
        GlassyToggle toggle = new GlassyToggle(controlX, y + (rowH - toggleH) / 2, toggleW, toggleH, getter, v -> {
            if (setter != null) setter.accept(v);
            GlassyButton linkedButton = buttonRef[0];
            if (linkedButton != null) {
                // The button is enabled only while the row is enabled and the toggle reads true,
                // so it follows every flip of the toggle.
                linkedButton.field_22763 = enabled && getter != null && getter.getAsBoolean();
            }
        });
        toggle.field_22763 = enabled;
        method_37063(toggle);

        GlassyButton btn = new GlassyButton(buttonX, y, buttonW, rowH,
                class_2561.method_43470(buttonLabel != null ? buttonLabel : "Edit"), buttonAction != null ? buttonAction : () -> {});
        btn.field_22763 = enabled && getter.getAsBoolean();
        buttonRef[0] = btn;
        method_37063(btn);

        searchRowTextAllowed = true;
        int extra = addRowText(y, label, description, innerX, labelW, rowH);
        searchRowTextAllowed = false;
        if (searchFilterMode) {
            int rowHeight = rowH + extra;
            // The rowH-tall button, and the toggle inside it, are centred on the row height
            // including wrapped text.
            int centeredY = y + Math.max(0, (rowHeight - rowH) / 2);
            toggle.method_46419(centeredY + (rowH - toggleH) / 2);
            btn.method_46419(centeredY);
            String meta = currentSearchMetaLine();
            int targetY = y + searchTitleOffset(meta, labelW);
            searchJumpTargets.add(new SearchJumpTarget(page, currentSectionHeader, label,
                    innerX, targetY, Math.max(18, labelW), field_22793 != null ? 13 : rowH));
        } else if (matchesJumpHighlight(label)) {
            int rowHeight = rowH + extra;
            jumpHighlightBaseX = innerX - 6;
            jumpHighlightBaseY = y - 3;
            jumpHighlightW = Math.max(1, controlX + controlW - innerX + 12);
            jumpHighlightH = rowHeight + 6;
        }

        return y + rowH + rowGap + extra + searchResultExtraGap();
    }

    /** Toggle row with a dedicated keybind button on the right. */
    private int addToggleRowWithKeybindButton(int y, int rowH, int rowGap,
                                              String label, String description,
                                              BooleanSupplier getter, Consumer<Boolean> setter, boolean enabled,
                                              class_304 mapping) {
        if (!matchesSearchRow(label, description)) return y;
        y = flushSearchHeaders(y);

        int pad = searchFilterMode ? 20 : 14;
        int innerX = panelLeft + pad;
        int innerW = Math.max(1, panelWidth - pad * 2);
        int toggleW = Math.max(42, rowH * 2);
        int toggleH = Math.max(14, rowH - 2);
        int preferredButtonW = searchFilterMode
                ? Math.max(92, Math.min(164, (field_22793 != null ? field_22793.method_27525(keybindButtonLabel(mapping)) : 48) + 34))
                : 74;
        int controlW = searchFilterMode ? toggleW + 12 + preferredButtonW : Math.max(controlWidthForRows(), toggleW + 8 + preferredButtonW);
        int gap = searchFilterMode ? 18 : 12;
        int labelW = Math.min(380, Math.max(200, innerW - controlW - gap));
        int controlX = innerX + labelW + gap;
        if (controlX + controlW > panelRight - pad) {
            controlX = panelRight - pad - controlW;
            labelW = Math.max(0, controlX - innerX - gap);
        }
        int buttonX = controlX + toggleW + (searchFilterMode ? 12 : 8);
        int buttonW = Math.max(54, Math.min(96, controlX + controlW - buttonX));

        GlassyToggle toggle = new GlassyToggle(controlX, y + (rowH - toggleH) / 2, toggleW, toggleH, getter, setter);
        toggle.field_22763 = enabled;
        method_37063(toggle);

        GlassyButton btn = new GlassyButton(buttonX, y, buttonW, rowH,
                keybindButtonLabel(mapping), () -> beginKeybindCapture(mapping));
        // The map is keyed by mapping identity, so a second row for the same mapping replaces the
        // first. Only the latest button is relabelled after a rebind.
        keybindButtons.put(mapping, btn);
        btn.field_22763 = enabled;
        method_37063(btn);
        putTip(btn, "Click, then press a key or mouse button to bind it.",
                "Press Esc while rebinding to clear it to Unbound.");

        searchRowTextAllowed = true;
        int extra = addRowText(y, label, description, innerX, labelW, rowH);
        searchRowTextAllowed = false;
        if (searchFilterMode) {
            int rowHeight = rowH + extra;
            int centeredY = y + Math.max(0, (rowHeight - rowH) / 2);
            toggle.method_46419(centeredY + (rowH - toggleH) / 2);
            btn.method_46419(centeredY);
            String meta = currentSearchMetaLine();
            int targetY = y + searchTitleOffset(meta, labelW);
            searchJumpTargets.add(new SearchJumpTarget(page, currentSectionHeader, label,
                    innerX, targetY, Math.max(18, labelW), field_22793 != null ? 13 : rowH));
        } else if (matchesJumpHighlight(label)) {
            int rowHeight = rowH + extra;
            jumpHighlightBaseX = innerX - 6;
            jumpHighlightBaseY = y - 3;
            jumpHighlightW = Math.max(1, controlX + controlW - innerX + 12);
            jumpHighlightH = rowHeight + 6;
        }

        return y + rowH + rowGap + extra + searchResultExtraGap();
    }

    /** Toggle row with explicit title/description colors. */
    private int addToggleRowColored(int y, int rowH, int rowGap,
                                    String label, String description,
                                    BooleanSupplier getter, Consumer<Boolean> setter, boolean enabled,
                                    int labelColor, int descColor) {
        if (!matchesSearchRow(label, description)) return y;
        y = flushSearchHeaders(y);
        int pad = searchFilterMode ? 20 : 14;
        int innerX = panelLeft + pad;
        int innerW = Math.max(1, panelWidth - pad * 2);
        int toggleW = Math.max(42, rowH * 2);
        int toggleH = Math.max(14, rowH - 2);
        int controlW = searchFilterMode ? toggleW : Math.max(toggleW, controlWidthForRows());
        int gap = searchFilterMode ? 18 : 12;
        int labelW = Math.min(380, Math.max(200, innerW - controlW - gap));
        int controlX = innerX + labelW + gap;
        if (controlX + controlW > panelRight - pad) {
            controlX = panelRight - pad - controlW;
            labelW = Math.max(0, controlX - innerX - gap);
        }

        GlassyToggle toggle = new GlassyToggle(controlX, y + (rowH - toggleH) / 2, toggleW, toggleH,
                getter, setter);
        toggle.field_22763 = enabled;
        method_37063(toggle);

        searchRowTextAllowed = true;
        int extra = addRowText(y, label, description, innerX, labelW, labelColor, descColor, rowH);
        searchRowTextAllowed = false;
        int rowHeight = rowH + extra;
        if (searchFilterMode) {
            toggle.method_46419(y + Math.max(0, (rowHeight - toggleH) / 2));
            String meta = currentSearchMetaLine();
            int targetY = y + searchTitleOffset(meta, labelW);
            searchJumpTargets.add(new SearchJumpTarget(page, currentSectionHeader, label,
                    innerX, targetY, Math.max(18, labelW), field_22793 != null ? 13 : rowH));
        } else if (matchesJumpHighlight(label)) {
            jumpHighlightBaseX = innerX - 6;
            jumpHighlightBaseY = y - 3;
            jumpHighlightW = Math.max(1, controlX + controlW - innerX + 12);
            jumpHighlightH = rowHeight + 6;
        }
        return y + rowH + rowGap + extra + searchResultExtraGap();
    }

    private int addRowText(int y, String label, String description, int x, int w, int rowH) {
        return addRowText(y, label, description, x, w, -1381654, -7364429, rowH, null);
    }

    private int addRowText(int y, String label, String description, int x, int w,
                           int labelColor, int descColor, int rowH) {
        return addRowText(y, label, description, x, w, labelColor, descColor, rowH, null);
    }

    private int addRowText(int y, String label, String description, int x, int w, int rowH, Runnable action) {
        return addRowText(y, label, description, x, w, -1381654, -7364429, rowH, action);
    }

    private int addRowText(int y, String label, String description, int x, int w,
                           int labelColor, int descColor, int rowH, Runnable action) {
        // A null label is drawn and recorded as empty. A blank description is treated as none.
        if (label == null) label = "";
        if (description != null && description.isBlank()) description = null;
        // In search filter mode, text added without searchRowTextAllowed is dropped. It takes no
        // height and is not recorded for search, so only the row helpers that set the flag produce
        // results.
        if (searchFilterMode && !searchRowTextAllowed) {
            return 0;
        }
        recordSearchEntry(label, description);
        int width = Math.max(0, w);
        String meta = currentSearchMetaLine();
        int extra = computeRowTextExtraHeight(meta, description, width, rowH);
        // boxHeight is rowH plus the wrapped extra. It sizes the result card in filter mode.
        rowTexts.add(new RowText(y, label, description, meta, rowH + extra, x, width, labelColor, descColor, action));
        return extra;
    }

    /**
     * Adds only the label and description text; the caller creates and positions the widget.
     */
    private void addRowText(int y, String label, String description, int x, int w) {
        // Default row height 20. The extra height is discarded, so the caller must space rows
        // itself.
        addRowText(y, label, description, x, w, 20);
    }

    private void addRowText(int y, String label, String description, int x, int w,
                            int labelColor, int descColor) {
        addRowText(y, label, description, x, w, labelColor, descColor, 20);
    }

    // Stylist-page row text; it is still recorded for the settings search.
    private int addStylistRowText(int y, String label, String description, int x, int w, int rowH) {
        if (label == null) label = "";
        if (description != null && description.isBlank()) description = null;
        if (searchFilterMode && !searchRowTextAllowed) {
            return 0;
        }
        recordSearchEntry(label, description);
        int width = Math.max(0, w);
        String meta = currentSearchMetaLine();
        int extra = computeRowTextExtraHeight(meta, description, width, rowH);
        // Stylist rows always use the default colours and carry no action.
        stylistRowTexts.add(new RowText(y, label, description, meta, rowH + extra, x, width, -1381654, -7364429, null));
        return extra;
    }

    private void addStylistRowText(int y, String label, String description, int x, int w) {
        addStylistRowText(y, label, description, x, w, 20);
    }

    private int computeRowTextExtraHeight(String meta, String description, int w, int rowH) {
        // With no description and no meta, or with field_22793 null, the row keeps exactly rowH.
        if (((description == null || description.isBlank()) && (meta == null || meta.isBlank())) || field_22793 == null) {
            return 0;
        }
        int base = Math.max(1, rowH);
        int width = Math.max(1, w);
        int lineH = 9;
        int lineGap = 1;
        int padTop = 2;
        // Worked example: rowH 20, no meta, and a description wrapping to 2 lines. That needs
        // 2+9+2 = 13, plus 2*9+1+2 = 21, so 34 in all. The extra height is 34-20 = 14.
        int needed = padTop + lineH + 2;
        if (meta != null && !meta.isBlank()) {
            List<class_5481> metaLines = field_22793.method_1728(class_2561.method_43470(meta), width);
            int metaCount = Math.max(1, metaLines.size());
            needed += metaCount * lineH + Math.max(0, metaCount - 1) * lineGap + 3;
        }
        if (description != null && !description.isBlank()) {
            List<class_5481> lines = field_22793.method_1728(class_2561.method_43470(description), width);
            int n = Math.max(1, lines.size());
            needed += n * lineH + Math.max(0, n - 1) * lineGap + 2;
        }
        // Never negative. Text that fits inside rowH adds nothing.
        return Math.max(0, needed - base);
    }

    /**
     * This must use the same lineH, lineGap and padTop as computeRowTextExtraHeight. Otherwise the
     * drawn text outgrows the height reserved at layout time and overlaps the next row.
     */
    private void renderRowTextsWrapped(class_332 guiGraphics) {
        if (guiGraphics == null || field_22793 == null) return;
        String ellipsis = "...";
        int lineH = 9;
        int lineGap = 1;
        int padTop = 2;

        for (RowText row : rowTexts) {
            int yy = row.y - contentScroll;
            // h is measured before drawing only to cull rows outside the content area.
            int h = 14; // minimum row height; meta and description lines may grow this
            int cursorY = yy + padTop;
            int labelY = yy + padTop;
            List<class_5481> metaLines = List.of();
            if (row.meta != null && !row.meta.isBlank()) {
                metaLines = field_22793.method_1728(class_2561.method_43470(row.meta), Math.max(1, row.w));
                int metaCount = Math.max(1, metaLines.size());
                h = Math.max(h, padTop + metaCount * lineH + Math.max(0, metaCount - 1) * lineGap);
            }
            if (!metaLines.isEmpty()) {
                // With meta lines present, the label moves below them plus 3 px.
                labelY = cursorY + metaLines.size() * lineH + Math.max(0, metaLines.size() - 1) * lineGap + 3;
                h = Math.max(h, labelY - yy);
            }
            // The description starts one line plus 1 px below the label.
            int descStartOff = (labelY - yy) + lineH + 1;
            if (row.description != null && !row.description.isBlank()) {
                List<class_5481> lines = field_22793.method_1728(class_2561.method_43470(row.description), Math.max(1, row.w));
                int n = Math.max(1, lines.size());
                h = Math.max(h, descStartOff + n * lineH + Math.max(0, n - 1) * lineGap + 2);
            }

            // Rows partly inside the content area are still drawn.
            if (yy + h < contentTop || yy > contentBottom) continue;

            int x = row.x;
            int w = row.w;

            // Result cards are drawn only in filter mode. They are at least 10 px taller than the
            // measured text.
            if (searchFilterMode && row.boxHeight > 0) {
                int cardX = resultCardX();
                int cardW = resultCardW();
                int cardY = yy - 6;
                int cardH = Math.max(row.boxHeight, h) + 10;
                guiGraphics.method_25294(cardX, cardY, cardX + cardW, cardY + cardH, 639048482);
                guiGraphics.method_73198(cardX, cardY, cardW, cardH, 911301736);
                guiGraphics.method_51738(cardX + 1, cardX + cardW - 2, cardY + 1, 419430399);
            }

            for (int i = 0; i < metaLines.size(); i++) {
                guiGraphics.method_51430(field_22793, metaLines.get(i), x, cursorY + i * (lineH + lineGap), -4208688, false);
            }

            String label = row.label != null ? row.label : "";
            // The label is truncated with an ellipsis only when the width exceeds the ellipsis
            // width. Otherwise it is drawn in full.
            if (w > 0 && field_22793.method_1727(label) > w && w > field_22793.method_1727(ellipsis)) {
                label = field_22793.method_27523(label, w - field_22793.method_1727(ellipsis)) + ellipsis;
            }
            SearchJumpTarget jumpTarget = searchFilterMode ? findSearchJumpTargetForRow(row) : null;
            class_2561 labelComponent = searchFilterMode
                    ? class_2561.method_43470(label).method_27692(class_124.field_1073)
                    : class_2561.method_43470(label);
            // Rows with a search jump target use a fixed label colour instead of the row's own.
            int labelColor = jumpTarget != null ? -1381654 : row.labelColor;
            guiGraphics.method_51439(field_22793, labelComponent, x, labelY, labelColor, false);

            if (row.description != null && !row.description.isBlank()) {
                List<class_5481> lines = field_22793.method_1728(class_2561.method_43470(row.description), Math.max(1, w));
                int ty = yy + descStartOff;
                int dy = lineH + lineGap;
                for (int i = 0; i < lines.size(); i++) {
                    guiGraphics.method_51430(field_22793, lines.get(i), x, ty + i * dy, row.descColor, false);
                }
            }
        }
    }

    private void renderStylistRowTextsWrapped(class_332 g) {
        if (g == null || field_22793 == null) {
            return;
        }
        if (stylistRowTexts.isEmpty()) {
            return;
        }

        String ellipsis = "...";
        int lineH = 9;
        int lineGap = 1;
        int padTop = 2;

        for (RowText row : stylistRowTexts) {
            // Scroll-stable coords: draw at (y - stylistLeftScroll) and cull against the viewport.
            int yy = (int) Math.round(row.y - stylistLeftScroll);
            // Rough cull: label row is drawn; description is optional and may be multi-line.
            int h = 14;

            // Wrap metadata (preset list) to the row width.
            int cursorY = yy + padTop;
            List<class_5481> metaLines = List.of();
            if (row.meta != null && !row.meta.isBlank()) {
                metaLines = field_22793.method_1728(class_2561.method_43470(row.meta), Math.max(1, row.w));
                int metaCount = Math.max(1, metaLines.size());
                int metaH = metaCount * lineH + Math.max(0, metaCount - 1) * lineGap;
                int need = padTop + metaH;
                h = Math.max(h, need);
            }

            int labelY = cursorY;
            if (!metaLines.isEmpty()) {
                // The label sits below the metadata block plus a 3px gap. For example, 2 meta
                // lines give 2*9 + 1*1 + 3 = 22, so with padTop the label is 24px below the row's
                // y.
                labelY = cursorY + metaLines.size() * lineH + Math.max(0, metaLines.size() - 1) * lineGap + 3;
                h = Math.max(h, labelY - yy);
            }

            // The description starts one label line (9) plus 1px below the label. With the 2-line
            // metadata example this is 24 + 10 = 34.
            int descStartOff = (labelY - yy) + lineH + 1;
            if (row.description != null && !row.description.isBlank()) {
                // Wrap description to the row width.
                List<class_5481> lines = field_22793.method_1728(class_2561.method_43470(row.description), Math.max(1, row.w));
                int n = Math.max(1, lines.size());
                // For example, 3 description lines after a 34px offset need 34 + 27 + 2 + 2 =
                // 65px.
                int need = descStartOff + n * lineH + Math.max(0, n - 1) * lineGap + 2;
                h = Math.max(h, need);
            }

            // Culling waits until the full wrapped height is known, so a tall row whose top has
            // scrolled above the viewport still draws its visible lower lines.
            if (yy + h < stylistLeftScrollTop || yy > stylistLeftScrollBottom) continue;

            int x = row.x;
            int w = row.w;

            // Search mode: draw result background card behind the row text.
            if (searchFilterMode && row.boxHeight > 0) {
                int cardX = resultCardX();
                int cardW = resultCardW();
                // The card reaches 6px above the row and 4px below the taller of boxHeight and the
                // wrapped height.
                int cardY = yy - 6;
                int cardH = Math.max(row.boxHeight, h) + 10;
                g.method_25294(cardX, cardY, cardX + cardW, cardY + cardH, 0x26171B22);
                g.method_73198(cardX, cardY, cardW, cardH, 0x36515C68);
                g.method_51738(cardX + 1, cardX + cardW - 2, cardY + 1, 0x18FFFFFF);
            }

            // Preset list metadata (wrapped).
            for (int i = 0; i < metaLines.size(); i++) {
                // The line step is lineH + lineGap, the same spacing used for metaH above.
                g.method_51430(field_22793, metaLines.get(i), x, cursorY + i * (lineH + lineGap), 0xFFBFC7D0, false);
            }

            // Main label (truncated with ellipsis).
            String label = row.label != null ? row.label : "";
            // Truncation happens only when the ellipsis itself fits. In a narrower row the full
            // label is drawn and may overflow.
            if (w > 0 && field_22793.method_1727(label) > w && w > field_22793.method_1727(ellipsis)) {
                label = field_22793.method_27523(label, w - field_22793.method_1727(ellipsis)) + ellipsis;
            }

            SearchJumpTarget jumpTarget = searchFilterMode ? findSearchJumpTargetForRow(row) : null;
            class_2561 labelComponent = searchFilterMode ? class_2561.method_43470(label).method_27692(class_124.field_1073) : class_2561.method_43470(label);
            int labelColor = jumpTarget != null ? 0xFFEAEAEA : row.labelColor;
            g.method_51439(field_22793, labelComponent, x, labelY, labelColor, false);

            // Description (wrapped).
            if (row.description != null && !row.description.isBlank()) {
                // Rewrapped at the same width as in the height pass, so the drawn line count
                // matches the height used for culling and the card.
                List<class_5481> lines = field_22793.method_1728(class_2561.method_43470(row.description), Math.max(1, w));
                int ty = yy + descStartOff;
                int dy = lineH + lineGap;
                for (int i = 0; i < lines.size(); i++) {
                    g.method_51430(field_22793, lines.get(i), x, ty + i * dy, row.descColor, false);
                }
            }
        }
    }

    private void renderRowTexts(class_332 g) {
        if (g == null || field_22793 == null) return;
        for (RowText row : rowTexts) {
            // Rows here are assumed to be a fixed 14px tall: the label at yy + 2 and an optional
            // single description line at yy + 12.
            int yy = row.y - contentScroll;
            // Rough cull: only render if it overlaps the content viewport.
            if (yy + 14 < contentTop || yy > contentBottom) continue;
            int x = row.x;
            int w = row.w;

            // Label (truncated)
            String label = row.label != null ? row.label : "";
            // Same rule as the stylist rows, but with a single-character ellipsis. A row too
            // narrow for it keeps the untruncated text.
            if (w > 0 && field_22793.method_1727(label) > w) {
                String ell = "\u2026";
                if (w > field_22793.method_1727(ell))
                    label = field_22793.method_27523(label, w - field_22793.method_1727(ell)) + ell;
            }
            g.method_51439(field_22793, class_2561.method_43470(label), x, yy + 2, row.labelColor, false);

            // Description (truncated, only if provided by the row)
            if (row.description != null && !row.description.isBlank()) {
                String desc = row.description;
                if (w > 0 && field_22793.method_1727(desc) > w) {
                    String ell = "\u2026";
                    if (w > field_22793.method_1727(ell))
                        desc = field_22793.method_27523(desc, w - field_22793.method_1727(ell)) + ell;
                }
                g.method_51439(field_22793, class_2561.method_43470(desc), x, yy + 12, row.descColor, false);
            }
        }
    }

    /**
     * Returns a dynamic UI scale in the 0.75 - 1.0 range, proportional to screen width.
     */
    private float computeUiScale() {
        // An unsized screen reports full scale. For example, width 390 gives 0.75 (clamped), 468
        // gives 0.9, and 520 or more gives 1.0.
        if (this.field_22789 <= 0) return 1.0f;
        // Clamp so the scale never drops below 0.75.
        float t = (float) this.field_22789 / 520.0f;
        return Math.max(0.75f, Math.min(1.0f, t));
    }


    /**
     * Render a subtle 1px outline around hovered or focused widgets.
     */
    private void renderFocusOutlines(class_332 g, int mouseX, int mouseY) {
        for (class_364 element : method_25396()) {
            if (element instanceof class_339 w) {
                if (w == settingsSearchBox) continue;
                if (w instanceof class_357) continue;
                if (w instanceof GlassyRangeSlider) continue;
                // Only visible, active widgets that are hovered or focused get an outline.
                if (w.field_22764 && w.field_22763) {
                    boolean hovered = w.method_25405(mouseX, mouseY);
                    boolean focused = w.method_25370();
                    if (!hovered && !focused) continue;

                    // The outline sits 1px outside the widget on every side, hence the -1 offsets
                    // and +2 sizes.
                    int x = w.method_46426() - 1;
                    int y = w.method_46427() - 1;
                    int ww = w.method_25368() + 2;
                    int hh = w.method_25364() + 2;
                    int color = 0x804C9AFF;
                    renderCleanOutline(g, x, y, ww, hh, color);
                }
            }
        }
    }

    private static void renderCleanOutline(class_332 g, int x, int y, int w, int h, int color) {
        if (g == null || w <= 0 || h <= 0) return;
        int x2 = x + w;
        int y2 = y + h;
        // The sides only span the rows between top and bottom, so no corner pixel is painted
        // twice. With the translucent focus color an overlap would show as darker corners.
        g.method_25294(x, y, x2, y + 1, color);
        g.method_25294(x, y2 - 1, x2, y2, color);
        if (h > 2) {
            g.method_25294(x, y + 1, x + 1, y2 - 1, color);
            g.method_25294(x2 - 1, y + 1, x2, y2 - 1, color);
        }
    }

    private static void renderThickOutline(class_332 g, int x, int y, int w, int h, int color, int thickness) {
        if (g == null || w <= 0 || h <= 0) return;
        // The min/max clamps below keep each band inside the box when the thickness exceeds half
        // its size. Unlike renderCleanOutline, the corners are covered by two bands.
        int t = Math.max(1, thickness);
        int x2 = x + w;
        int y2 = y + h;

        // Top / bottom
        g.method_25294(x, y, x2, Math.min(y2, y + t), color);
        g.method_25294(x, Math.max(y, y2 - t), x2, y2, color);

        // Left / right
        g.method_25294(x, y, Math.min(x2, x + t), y2, color);
        g.method_25294(Math.max(x, x2 - t), y, x2, y2, color);
    }

    // NOTE: Minecraft's GUI scale is already applied by the client/window.
    // Keep these helpers as 1:1 to avoid compounding scale.
    private int scFloor(int v) { return v; }

    private int scCeil(int v) { return v; }

    /**
     * When the pointer is outside the content viewport (bounds inclusive), every scrolled widget
     * is made inactive while the action runs, so a click can't reach one scrolled out of view. The
     * finally block restores each widget's own previous active flag, even if the action throws.
     */
    private boolean runWithScrollableWidgetsDisabledIfOutside(double mouseY, BooleanSupplier action) {
        if (action == null) return false;
        if (mouseY >= contentTop && mouseY <= contentBottom) return action.getAsBoolean();

        ArrayList<class_339> disabled = new ArrayList<>();
        // Kept index-parallel to disabled, so the restore loop pairs each widget with its own
        // prior value.
        ArrayList<Boolean> prev = new ArrayList<>();
        for (class_339 w : contentBaseY.keySet()) {
            if (w == null) continue;
            disabled.add(w);
            prev.add(Boolean.valueOf(w.field_22763));
            w.field_22763 = false;
        }
        try {
            return action.getAsBoolean();
        } finally {
            for (int i = 0; i < disabled.size(); i++) {
                disabled.get(i).field_22763 = prev.get(i).booleanValue();
            }
        }
    }

    private static class_2561 onOffLabel(String label, boolean enabled) {
        return class_2561.method_43470(label + ": ").method_10852(
                class_2561.method_43470(enabled ? "ON" : "OFF")
                        .method_27692(enabled ? class_124.field_1060 : class_124.field_1061)
        );
    }

    private static class_2561 onOffLabel(class_2561 label, boolean enabled) {
        // A null label yields just ": ON" or ": OFF".
        class_5250 base = label != null ? label.method_27661() : class_2561.method_43473().method_27661();
        return base.method_10852(class_2561.method_43470(": ")).method_10852(
                class_2561.method_43470(enabled ? "ON" : "OFF")
                        .method_27692(enabled ? class_124.field_1060 : class_124.field_1061)
        );
    }

    private static WwConfig.WaypointRenderMode nextRenderMode(WwConfig.WaypointRenderMode cur) {
        // Null is treated as ALL, the same default renderModeLabel shows, so the first click from
        // an unset mode goes to LABELS_ONLY. The cycle is ALL, LABELS_ONLY, BLOCKS_ONLY, NONE,
        // then back to ALL.
        WwConfig.WaypointRenderMode m = cur != null ? cur : WwConfig.WaypointRenderMode.ALL;
        return switch (m) {
            case ALL -> WwConfig.WaypointRenderMode.LABELS_ONLY;
            case LABELS_ONLY -> WwConfig.WaypointRenderMode.BLOCKS_ONLY;
            case BLOCKS_ONLY -> WwConfig.WaypointRenderMode.NONE;
            case NONE -> WwConfig.WaypointRenderMode.ALL;
        };
    }

    private static class_2561 renderModeLabel() {
        WwConfig.WaypointRenderMode m = rennoTecClient.getConfig().waypointRenderMode;
        m = m != null ? m : WwConfig.WaypointRenderMode.ALL;
        String s = switch (m) {
            case ALL -> "Render All";
            case LABELS_ONLY -> "Labels Only";
            case BLOCKS_ONLY -> "Blocks Only";
            case NONE -> "None";
        };
        return class_2561.method_43470("Render Waypoints: " + s);
    }

    private static WwConfig.RandomColorsMode nextRandomColorsMode(WwConfig.RandomColorsMode cur) {
        // Null counts as ON (shown as "Always"), matching randomColorsModeLabel. The cycle is ON,
        // CLUMPS_ONLY, OFF, then back to ON.
        WwConfig.RandomColorsMode m = cur != null ? cur : WwConfig.RandomColorsMode.ON;
        return switch (m) {
            case ON -> WwConfig.RandomColorsMode.CLUMPS_ONLY;
            case CLUMPS_ONLY -> WwConfig.RandomColorsMode.OFF;
            case OFF -> WwConfig.RandomColorsMode.ON;
        };
    }

    private static class_2561 randomColorsModeLabel() {
        WwConfig.RandomColorsMode m = rennoTecClient.getConfig().randomColorsMode;
        m = m != null ? m : WwConfig.RandomColorsMode.ON;
        String s = switch (m) {
            case ON -> "Always";
            case CLUMPS_ONLY -> "Clumps Only";
            case OFF -> "Never";
        };
        return class_2561.method_43470("Random Colors: " + s);
    }

    /**
     * The message stays for 4 seconds of wall-clock time. A null message is not accepted, since it
     * is dereferenced here.
     */
    private void showStatus(class_2561 message, class_124 color) {
        this.statusMessage = message.method_27661().method_27692(color);
        this.statusMessageUntilMs = System.currentTimeMillis() + 4000L;
    }

    private void exportConfigToClipboard() {
        if (this.field_22787 == null || this.field_22787.field_1774 == null) {
            showStatus(class_2561.method_43470("Clipboard not available."), class_124.field_1061);
            return;
        }
        String json = WwConfigStorage.toSettingsJson(rennoTecClient.getConfig());
        this.field_22787.field_1774.method_1455(json);
        showStatus(class_2561.method_43470("Exported settings to clipboard."), class_124.field_1060);
    }

    private void importConfigFromClipboard() {
        if (this.field_22787 == null || this.field_22787.field_1774 == null) {
            showStatus(class_2561.method_43470("Clipboard not available."), class_124.field_1061);
            return;
        }
        String text = this.field_22787.field_1774.method_1460();
        WwConfig cfg;
        try {
            cfg = WwConfigStorage.fromJson(text);
        } catch (Exception ignored) {
            cfg = null;
        }
        // Parse exceptions and a null result are both reported as invalid JSON. The current config
        // changes only after a successful parse.
        if (cfg == null) {
            showStatus(class_2561.method_43470("Invalid JSON in clipboard."), class_124.field_1061);
            return;
        }
        rennoTecClient.applyConfig(cfg);
        showStatus(class_2561.method_43470("Imported settings from clipboard."), class_124.field_1060);

        // Re-layout so sliders/buttons reflect new values.
        method_25426();
    }

    private void exportConfigToFile() {
        if (this.field_22787 == null) return;

        WwConfig cfg = rennoTecClient.getConfig();
        String json = WwConfigStorage.toSettingsJson(cfg);
        showStatus(class_2561.method_43470("Opening save dialog..."), class_124.field_1080);

        // Run native dialogs off-thread, then publish screen mutations on the render thread.
        class_310 mc = this.field_22787;
        // The dialog thread uses the captured client rather than the screen's field. The JSON was
        // serialized above, so the export holds the config as it was at click time.
        new Thread(() -> {
            syncLastNativeDialogDirFromConfig();

            Path chosen = openSettingsFileDialog("Export rennoTec settings", 1, suggestedSettingsFileName());

            mc.execute(() -> {
                if (chosen == null) {
                    showStatus(class_2561.method_43470("Save canceled."), class_124.field_1080);
                } else {
                    // The extension is forced even though the dialog suggests one, since a typed
                    // name can lack it. Matching is case-insensitive.
                    Path out = ensureExtension(chosen, ".wsettings");
                    // The directory is remembered before the write, so it is kept even when the
                    // save fails.
                    persistLastImportExportDir(out);
                    try {
                        Path parent = out.toAbsolutePath().getParent();
                        if (parent != null) {
                            Files.createDirectories(parent);
                        }
                        // A null JSON string is written as an empty file.
                        Files.writeString(out, json != null ? json : "");
                        showStatus(class_2561.method_43470("Saved: " + out.getFileName()), class_124.field_1060);
                    } catch (Exception ignored) {
                        showStatus(class_2561.method_43470("Save failed."), class_124.field_1061);
                    }
                }
            });
        }, "rennotec-settings-export-dialog").start();
    }

    private void importConfigFromFile() {
        if (this.field_22787 == null) return;

        showStatus(class_2561.method_43470("Opening open dialog..."), class_124.field_1080);
        class_310 mc = this.field_22787;
        // Reading and parsing run on this thread. Only applying the config and updating the status
        // go back to the client thread.
        new Thread(() -> {
            syncLastNativeDialogDirFromConfig();

            Path chosen = openSettingsFileDialog("Import rennoTec settings", 0, null);
            if (chosen == null) {
                mc.execute(() -> showStatus(class_2561.method_43470("Open canceled."), class_124.field_1080));
                return;
            }

            final String text;
            try {
                text = Files.readString(chosen);
            } catch (Exception ignored) {
                mc.execute(() -> showStatus(class_2561.method_43470("Failed to read file."), class_124.field_1061));
                return;
            }

            WwConfig importedTemp;
            try {
                importedTemp = WwConfigStorage.fromJson(text);
            } catch (Exception ignored) {
                importedTemp = null;
            }
            WwConfig imported = importedTemp;

            mc.execute(() -> {
                // The directory is remembered even when the file turns out not to hold valid
                // settings.
                persistLastImportExportDir(chosen);
                if (imported == null) {
                    showStatus(class_2561.method_43470("Invalid .wsettings file."), class_124.field_1061);
                    return;
                }

                rennoTecClient.applyConfig(imported);
                showStatus(class_2561.method_43470("Imported settings."), class_124.field_1060);

                // Re-layout so sliders/buttons reflect new values.
                method_25426();
            });
        }, "rennotec-settings-import-dialog").start();
    }

    private static String suggestedSettingsFileName() {
        // Best-effort: include Minecraft username if available; fall back to a generic name.
        String base = "rennotec";
        try {
            class_310 mc = class_310.method_1551();
            String user = null;
            try {
                if (mc != null && mc.method_1548() != null) {
                    user = mc.method_1548().method_1676();
                }
            } catch (Throwable ignored) {}
            if (user != null && !user.isBlank()) {
                // Any character outside letters, digits, '_', '.' and '-' becomes '_', e.g. "a b"
                // gives "a_b.wsettings".
                String safe = user.replaceAll("[^a-zA-Z0-9_.-]", "_");
                if (!safe.isBlank()) base = safe;
            }
        } catch (Exception ignored) {}
        return base + ".wsettings";
    }

    /**
     * For example, "cfg" becomes "cfg.wsettings", "cfg.WSETTINGS" stays as is, and "cfg.json"
     * becomes "cfg.json.wsettings". A null path returns null; a null or blank ext returns the path
     * unchanged.
     */
    private static Path ensureExtension(Path path, String ext) {
        if (path == null) return null;
        if (ext == null || ext.isBlank()) return path;

        String name = path.getFileName() != null ? path.getFileName().toString() : "";
        String lower = name.toLowerCase(Locale.ROOT);
        String want = ext.toLowerCase(Locale.ROOT);
        if (lower.endsWith(want)) return path;

        return path.resolveSibling(name + ext);
    }

    @Environment(EnvType.CLIENT)
    private record FileDialogPick(FileDialogPickKind kind, Path path) {
        private static FileDialogPick picked(Path p) {
            return new FileDialogPick(FileDialogPickKind.PICKED, p);
        }

        private static FileDialogPick canceled() {
            return new FileDialogPick(FileDialogPickKind.CANCELED, null);
        }

        private static FileDialogPick failed() {
            return new FileDialogPick(FileDialogPickKind.FAILED, null);
        }

        /**
         * A PICKED result without a path counts as not picked, which lets openSettingsFileDialog
         * fall through to the next backend.
         */
        private boolean isPicked() {
            return this.kind == FileDialogPickKind.PICKED && this.path != null;
        }

        private boolean isCanceled() {
            return this.kind == FileDialogPickKind.CANCELED;
        }
    }

    private static FileDialogPick openTinySettingsFileDialog(String title, int mode, String defaultFile) {
        try {
            String initialDir = null;
            Path initial = lastNativeDialogDir;
            if (initial == null) {
                try {
                    initial = WwPaths.baseDir();
                } catch (Exception ignored) {}
            }
            if (initial != null) {
                initialDir = initial.toAbsolutePath().toString();
            }

            // Filter patterns.
            String[] patterns = new String[] { "*.wsettings" };
            String desc = "rennoTec settings (*.wsettings)";

            String chosen;
            // The pattern strings are allocated on this stack frame, so both dialog calls must
            // stay inside the try block. The memory is released when it closes.
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer filterPatterns = stack.mallocPointer(patterns.length);
                for (String p : patterns) {
                    if (p == null || p.isBlank()) continue;
                    filterPatterns.put(MemoryUtil.memAddress(stack.UTF8(p)));
                }
                // The limit becomes the number of patterns actually put, so skipped blank patterns
                // are not passed as empty slots.
                filterPatterns.flip();

                // Mode 1 opens a save dialog; any other value opens an open dialog.
                if (mode == 1) {
                    // Save dialog.
                    String suggested = (defaultFile != null && !defaultFile.isBlank()) ? defaultFile
                            : "rennotec-settings.wsettings";
                    if (!suggested.toLowerCase(Locale.ROOT).endsWith(".wsettings")) {
                        suggested = suggested + ".wsettings";
                    }

                    String defaultPath = null;
                    if (initialDir != null) {
                        defaultPath = Path.of(initialDir).resolve(suggested).toString();
                    } else {
                        defaultPath = suggested;
                    }

                    chosen = TinyFileDialogs.tinyfd_saveFileDialog(title, defaultPath, filterPatterns, desc);
                } else {
                    // Open dialog.
                    chosen = TinyFileDialogs.tinyfd_openFileDialog(title, initialDir, filterPatterns, desc, false);
                }
            }

            // An empty or null result is treated as a cancel, not a failure, so no fallback dialog
            // appears.
            if (chosen == null || chosen.isBlank()) return FileDialogPick.canceled();
            Path picked = Path.of(chosen);
            Path parent = picked.toAbsolutePath().getParent();
            if (parent != null) {
                lastNativeDialogDir = parent;
            }
            return FileDialogPick.picked(picked);
        } catch (Throwable ignored) {
            // Any Throwable, Errors included, becomes FAILED so the caller tries the next dialog
            // backend.
            return FileDialogPick.failed();
        }
    }

    // Tries TinyFileDialogs first, then AWT, then Swing; a cancel stops the chain.
    private static Path openSettingsFileDialog(String title, int mode, String defaultFile) {
        FileDialogPick tiny = openTinySettingsFileDialog(title, mode, defaultFile);
        if (tiny.isPicked()) return tiny.path();
        if (tiny.isCanceled()) return null;

        // Reached only when the tiny dialog FAILED. An AWT cancel also stops the chain, and the
        // Swing result is returned as is.
        FileDialogPick awt = openAwtSettingsFileDialog(title, mode, defaultFile);
        if (awt.isPicked()) return awt.path();
        if (awt.isCanceled()) return null;

        return openSwingSettingsFileDialog(title, mode, defaultFile);
    }

    /**
     * Returns one of three outcomes. PICKED carries a path. CANCELED means the dialog closed with
     * no file. FAILED means headless, or something threw before a choice was recorded.
     */
    private static FileDialogPick openAwtSettingsFileDialog(String title, int mode, String defaultFile) {
        // The dialog runs inside a lambda on another thread, so its outcome comes back through
        // these holders instead of local variables.
        AtomicReference<Path> chosen = new AtomicReference<>(null);
        AtomicBoolean canceled = new AtomicBoolean(false);
        // invokeAndWait throws when called on the AWT event thread itself. The catch below turns
        // that, like any other Throwable, into FAILED rather than an exception for the caller.
        try {
            if (GraphicsEnvironment.isHeadless()) {
                return FileDialogPick.failed();
            }

            // Run the dialog on the AWT event thread and wait for it to close.
            EventQueue.invokeAndWait(() -> {
                // Create a tiny owner frame so the file dialog is more likely to open on top.
                Frame owner = new Frame();
                owner.setUndecorated(true);
                owner.setAlwaysOnTop(true);
                try {
                    owner.setVisible(true);
                    owner.toFront();
                    owner.requestFocus();
                } catch (Exception ignored) {
                }

                FileDialog dialog = new FileDialog(owner, title, mode);
                try {
                    dialog.setAlwaysOnTop(true);
                    // Because the dialog is modal, setVisible(true) below blocks until it closes,
                    // so getFile() afterwards reflects the user's choice.
                    dialog.setModal(true);

                    // Read the volatile once so the null check and the use see the same value.
                    Path initialDir = lastNativeDialogDir;
                    if (initialDir != null) {
                        dialog.setDirectory(initialDir.toAbsolutePath().toString());
                    }
                    if (defaultFile != null && !defaultFile.isBlank()) {
                        dialog.setFile(defaultFile);
                    }

                    // FileDialog (AWT) is filter-based. Use a custom filter for .wsettings.
                    dialog.setFilenameFilter((dir, name) -> {
                        // Save mode lists every name. Only open mode restricts to the extension,
                        // matched case-insensitively, so "A.WSETTINGS" passes.
                        if (mode == FileDialog.SAVE) {
                            return true; // accept everything
                        }
                        return name != null && name.toLowerCase(Locale.ROOT).endsWith(".wsettings");
                    });

                    // Best-effort window placement.
                    try {
                        dialog.setLocationRelativeTo(owner);
                    } catch (Exception ignored) {
                    }

                    dialog.setVisible(true);
                    String file = dialog.getFile();
                    String dir = dialog.getDirectory();
                    // A null file or directory means the user closed the dialog. It is recorded as
                    // canceled so the caller can tell it apart from a failure.
                    if (file == null || dir == null) {
                        canceled.set(true);
                        return;
                    }
                    // For example, dir "/home/u/" and file "a.wsettings" give
                    // "/home/u/a.wsettings".
                    Path selected = Path.of(dir).resolve(file);
                    chosen.set(selected);

                    // Remember last folder
                    Path parent = selected.toAbsolutePath().getParent();
                    // A root path has no parent, so the remembered folder is left as it was.
                    if (parent != null) {
                        lastNativeDialogDir = parent;
                    }
                } finally {
                    // Runs even when the dialog throws, so the hidden always-on-top owner frame
                    // never outlives this call.
                    dialog.dispose();
                    try {
                        owner.dispose();
                    } catch (Exception ignored) {
                    }
                }
            });
        } catch (Throwable ignored) {
            // Failed completely (window not opened)
            return FileDialogPick.failed();
        }

        Path picked = chosen.get();
        if (picked != null) {
            return FileDialogPick.picked(picked);
        }
        // With no path and no cancel flag recorded, the outcome is reported as FAILED.
        return canceled.get() ? FileDialogPick.canceled() : FileDialogPick.failed();
    }

    /**
     * Returns null for headless, cancel, no selection or any error alike, so callers cannot tell a
     * cancel from a failure. The default file name is only preset in save mode.
     */
    private static Path openSwingSettingsFileDialog(String title, int mode, String defaultFile) {
        try {
            if (GraphicsEnvironment.isHeadless()) return null;

            JFileChooser chooser = new JFileChooser();
            Path initialDir = lastNativeDialogDir;
            if (initialDir != null) {
                chooser.setCurrentDirectory(initialDir.toFile());
            }

            chooser.setDialogTitle(title);
            chooser.setFileFilter(new FileNameExtensionFilter("rennoTec settings (*.wsettings)", "wsettings"));
            if (mode == FileDialog.SAVE && defaultFile != null && !defaultFile.isBlank()) {
                chooser.setSelectedFile(Path.of(defaultFile).toFile());
            }

            int result = (mode == FileDialog.SAVE)
                ? chooser.showSaveDialog(null)
                : chooser.showOpenDialog(null);

            if (result != JFileChooser.APPROVE_OPTION) return null;

            Path picked = chooser.getSelectedFile() != null ? chooser.getSelectedFile().toPath() : null;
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
     * Copies the saved folder from config into memory. A missing or blank value keeps the current
     * folder. A string Path.of rejects is ignored.
     */
    private static void syncLastNativeDialogDirFromConfig() {
        WwConfig cfg = rennoTecClient.getConfig();
        if (cfg == null || cfg.importExportLastFolder == null || cfg.importExportLastFolder.isBlank()) {
            return;
        }
        try {
            Path dir = Path.of(cfg.importExportLastFolder);
            lastNativeDialogDir = dir;
        } catch (Exception ignored) {
        }
    }

    /**
     * Updates the in-memory folder, and also the config, which is saved on every call. A null file
     * or a root path changes nothing. With no config, only memory is updated.
     */
    private static void persistLastImportExportDir(Path pickedFile) {
        if (pickedFile == null) {
            return;
        }
        Path dir = pickedFile.toAbsolutePath().getParent();
        if (dir == null) {
            return;
        }
        lastNativeDialogDir = dir;

        WwConfig cfg = rennoTecClient.getConfig();
        if (cfg != null) {
            cfg.importExportLastFolder = dir.toString();
            rennoTecClient.saveConfig();
        }
    }

    /**
     * Null and blank lines are dropped. If none remain, an existing tooltip for the widget is kept
     * rather than cleared.
     */
    private void putTip(class_339 widget, String... lines) {
        if (widget == null || lines == null || lines.length == 0) {
            return;
        }
        List<class_2561> components = new ArrayList<>();
        for (String line : lines) {
            if (line == null || line.isBlank()) {
                continue;
            }
            components.add(class_2561.method_43470(line));
        }
        if (!components.isEmpty()) this.tooltips.put(widget, components);
    }

    /**
     * Same as the String overload. Blankness is judged by each component's getString().
     */
    private void putTip(class_339 widget, class_2561... lines) {
        if (widget == null || lines == null || lines.length == 0) {
            return;
        }
        List<class_2561> components = new ArrayList<>();
        for (class_2561 line : lines) {
            if (line == null) {
                continue;
            }
            String s = line.getString();
            if (s == null || s.isBlank()) {
                continue;
            }
            components.add(line);
        }
        if (!components.isEmpty()) this.tooltips.put(widget, components);
    }

    /**
     * Hover testing uses the hover coordinates and drawing uses the tooltip coordinates, so the
     * two pairs may differ. Only the first matching widget in map order is drawn, and identity-map
     * order is unspecified when widgets overlap.
     */
    private void renderTooltips(class_332 guiGraphics, int hoverMouseX, int hoverMouseY, int tooltipMouseX, int tooltipMouseY) {
        // Context/menu tooltips take priority.
        if (this.floatingTooltip != null && !this.floatingTooltip.isEmpty()) {
            guiGraphics.method_51434(this.field_22793, this.floatingTooltip, tooltipMouseX, tooltipMouseY);
            return;
        }

        for (Map.Entry<class_339, List<class_2561>> entry : this.tooltips.entrySet()) {
            class_339 widget = entry.getKey();
            if (widget == null || !widget.field_22764) {
                continue;
            }
            if (widget.method_25405(hoverMouseX, hoverMouseY)) {
                guiGraphics.method_51434(this.field_22793, entry.getValue(), tooltipMouseX, tooltipMouseY);
                return;
            }
        }
    }

    /**
     * Never returns null or empty. A missing mapping or blank name gives "?".
     */
    private static String keyName(class_304 mapping) {
        if (mapping == null) {
            return "?";
        }
        class_2561 c = mapping.method_16007();
        String s = c != null ? c.getString() : null;
        return (s == null || s.isBlank()) ? "?" : s;
    }

    /**
     * Takes exactly six hex digits, with an optional "#" and surrounding whitespace. For example,
     * " #FF8000 " gives 0xFF8000. Anything else gives null. The mask leaves the alpha bits clear.
     */
    private static Integer parseRgb(String hex) {
        if (hex == null) {
            return null;
        }
        String s = hex.trim();
        if (s.startsWith("#")) {
            s = s.substring(1);
        }
        if (s.length() != 6) {
            return null;
        }
        try {
            return Integer.parseInt(s, 16) & 0x00FFFFFF;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * For example, 150 gives 100 and -5 gives 0.
     */
    private static int clampPercent(int value) {
        return Math.max(0, Math.min(100, value));
    }

    private void renderStylistRowTexts(class_332 guiGraphics) {
        if (guiGraphics == null || this.field_22793 == null) return;
        if (this.stylistRowTexts.isEmpty()) return;

        for (RowText row : this.stylistRowTexts) {
            // Rows store unscrolled y. A 14 px row is drawn if any part of it falls inside the
            // visible band.
            int yy = (int) Math.round(row.y - this.stylistLeftScroll);
            if (yy + 14 < this.stylistLeftScrollTop || yy > this.stylistLeftScrollBottom) continue;

            int row_x = row.x;
            int row_w = row.w;

            String label = row.label != null ? row.label : "";
            // Shortens only when the width is known, the text overflows and the width exceeds the
            // marker string. The text is cut to leave room for the marker, so the total fits in
            // row_w.
            if (row_w > 0 && this.field_22793.method_1727(label) > row_w && row_w > this.field_22793.method_1727("\u0192?\u0130")) {
                label = this.field_22793.method_27523(label, row_w - this.field_22793.method_1727("\u0192?\u0130")) + "\u0192?\u0130";
            }
            guiGraphics.method_51439(this.field_22793, class_2561.method_43470(label), row_x, yy + 2, row.labelColor, false);

            if (row.description != null && !row.description.isBlank()) {
                String desc = row.description;
                if (row_w > 0 && this.field_22793.method_1727(desc) > row_w && row_w > this.field_22793.method_1727("\u0192?\u0130")) {
                    desc = this.field_22793.method_27523(desc, row_w - this.field_22793.method_1727("\u0192?\u0130")) + "\u0192?\u0130";
                }
                guiGraphics.method_51439(this.field_22793, class_2561.method_43470(desc), row_x, yy + 12, row.descColor, false);
            }
        }
    }

    /**
     * Value and default are clamped to 0..1. For x=0 and w=100, the track spans 8..92 and knob
     * centers span 11..89, so 0.5 gives center 50.
     */
    private static void renderGlassySlider(
        class_332 guiGraphics,
        int mouseX,
        int mouseY,
        int x,
        int y,
        int w,
        int h,
        double value,
        double defaultValue01,
        class_2561 message,
        boolean active,
        boolean hovered
    ) {
        // Simple, clean slider: track line, knob and an optional centered label.

        // Track line placed near the bottom.
        int pad = 8;
        int trackH = 3;
        int trackX0 = x + pad;
        int trackX1 = x + w - pad;
        int trackY = y + h - 7;

        int trackBg = active ? 0x66383838 : 0x30303030;
        guiGraphics.method_25294(trackX0, trackY, trackX1, trackY + trackH, trackBg);

        // Knob.
        int knobW = 6;
        int knobH = 7;
        int knobHalf = knobW / 2;
        double clampedValue = class_3532.method_15350(value, 0.0, 1.0);
        int centerMin = trackX0 + knobHalf;
        int centerMax = trackX1 - knobHalf;
        // When the track is narrower than the knob, centerMax < centerMin and every value maps to
        // centerMin.
        int centerX = (int) Math.round(class_3532.method_16436(clampedValue, centerMin, Math.max(centerMin, centerMax)));

        // Notch marking the default value.
        if (Double.isFinite(defaultValue01)) {
            int notchX = (int) Math.round(class_3532.method_16436(class_3532.method_15350(defaultValue01, 0.0, 1.0), centerMin, Math.max(centerMin, centerMax)));
            guiGraphics.method_25294(notchX, trackY - 4, notchX + 1, trackY + trackH + 4, active ? 0x80FFFFFF : 0x40808080);
        }
        int knobX = centerX - knobHalf;
        int knobY = trackY - 2;
        // This equals centerX, so the fill runs from the track start to the knob center, capped at
        // the track end.
        int fillX = knobX + (knobW / 2);
        if (fillX > trackX0) {
            int fill = active ? 0xFF4C9AFF : 0x40305078;
            guiGraphics.method_25294(trackX0, trackY, Math.min(fillX, trackX1), trackY + trackH, fill);
        }
        int knob = !active ? 0x605A626B : (hovered ? 0xFF73BCFF : 0xFF4C9AFF);
        guiGraphics.method_25294(knobX, knobY, knobX + knobW, knobY + knobH, knob);
        guiGraphics.method_73198(knobX, knobY, knobW, knobH, active ? 0xCC9FD5FF : 0x40808080);

        // Optional label (kept minimal and centered).
        // Caller can pass null if they want the label rendered elsewhere.
        if (message != null) {
            int color = active ? 0xFFEAEAEA : 0xFF6C7A8B;
            class_327 font = class_310.method_1551().field_1772;
            guiGraphics.method_27534(font, message, x + w / 2, y + 4, color);
        }
    }

    private static String inlineEditDisplayText(String value, String suffix) {
        String v = value != null ? value : "";
        String s = suffix != null ? suffix : "";
        // Wall-clock blink, 450 ms on and 450 ms off. For example, "12" and "%" alternate between
        // "12_%" and "12%".
        boolean showCaret = ((System.currentTimeMillis() / 450L) % 2L) == 0L;
        return showCaret ? (v + "_" + s) : (v + s);
    }

    private static void renderGlassySliderInlineEdit(
        class_332 guiGraphics,
        int x,
        int y,
        int w,
        int h,
        String value,
        String suffix,
        int caret,
        boolean selectionAll,
        boolean active,
        double sliderValue,
        double defaultValue01
    ) {
        class_327 font = class_310.method_1551().field_1772;
        String raw = value != null ? value : "";
        String s = suffix != null ? suffix : "";
        // Drawn inactive and without a label, underneath the edit box. The mouse position is
        // unused because hovered is false.
        renderGlassySlider(guiGraphics, 0, 0, x, y, w, h, sliderValue, defaultValue01, null, false, false);

        // Text width plus 12, kept between 38 and w-32, but never below 38. For w=100: text 20
        // gives 38, and text 80 gives 68.
        int bw = class_3532.method_15340(font.method_1727(raw + s) + 12, 38, Math.max(38, w - 32));
        // Height stays 14..16 whatever h is. For example, h=20 gives 14.
        int bh = Math.max(14, Math.min(16, h - 8));
        int bx = x + Math.max(0, (w - bw) / 2);
        int by = y + 2;
        guiGraphics.method_25294(bx, by, bx + bw, by + bh, active ? 0xB0101010 : 0x70101010);
        guiGraphics.method_73198(bx, by, bw, bh, active ? 0xCC69B0FF : 0x60708090);

        int textX = bx + Math.max(3, (bw - font.method_1727(raw + s)) / 2);
        int textY = by + Math.max(0, (bh - font.field_2000) / 2);
        // The highlight covers the value only, not the suffix, and is at most bw-10 wide.
        if (selectionAll && !raw.isEmpty()) {
            int sw = Math.min(bw - 10, font.method_1727(raw));
            guiGraphics.method_25294(textX - 1, textY - 1, textX + sw + 1, textY + font.field_2000, 0x904C8FD8);
        }
        guiGraphics.method_51439(font, class_2561.method_43470(raw + s), textX, textY, active ? 0xFFFFFFFF : 0xFFB8C4D0, false);

        boolean showCaret = ((System.currentTimeMillis() / 450L) % 2L) == 0L;
        // No caret while everything is selected. Mid-text it is a vertical bar. At the end it is
        // an underline at least 4 px wide.
        if (showCaret && !selectionAll) {
            int clampedCaret = class_3532.method_15340(caret, 0, raw.length());
            int caretX = textX + font.method_1727(raw.substring(0, clampedCaret));
            if (clampedCaret < raw.length()) {
                guiGraphics.method_25294(caretX, textY - 1, caretX + 1, textY + font.field_2000, 0xFFFFFFFF);
            } else {
                guiGraphics.method_25294(caretX, textY + font.field_2000, caretX + Math.max(4, font.method_1727("_")), textY + font.field_2000 + 1, 0xFFFFFFFF);
            }
        }
    }

    /**
     * Any other key just clamps the caret into 0..len. A null value counts as length 0.
     */
    private static int inlineEditMoveCaret(String value, int caret, int key) {
        int len = value != null ? value.length() : 0;
        if (key == 268) return 0; // HOME
        if (key == 269) return len; // END
        if (key == 263) return Math.max(0, caret - 1); // LEFT
        if (key == 262) return Math.min(len, caret + 1); // RIGHT
        return class_3532.method_15340(caret, 0, len);
    }

    /**
     * Returns null for every other key, including decimal point and minus when not allowed.
     */
    private static String inlineNumberKeyText(int key, boolean allowDecimal, boolean allowMinus) {
        if (key >= 48 && key <= 57) return Integer.toString(key - 48); // 0-9
        if (key >= 320 && key <= 329) return Integer.toString(key - 320); // keypad 0-9
        if (allowDecimal && (key == 46 || key == 330)) return ".";
        if (allowMinus && (key == 45 || key == 333)) return "-";
        return null;
    }

    /**
     * Bounds are inclusive. The bottom 10 px is excluded, but the area is at least 10 px tall:
     * height 20 gives the top 10 px, and height 15 also gives 10.
     */
    private static boolean sliderInlineHotspot(class_339 widget, double mouseX, double mouseY) {
        if (widget == null) return false;
        return mouseX >= widget.method_46426()
            && mouseX <= widget.method_46426() + widget.method_25368()
            && mouseY >= widget.method_46427()
            && mouseY <= widget.method_46427() + Math.max(10, widget.method_25364() - 10);
    }

    /**
     * Integer percent slider (0-100) where a negative stored value means unset. A negative getter
     * result shows the default, and resetting writes -1. Shift-click or shift-drag resets, and
     * double-clicking the inline hotspot opens a text field for typing the number.
     */
    @Environment(EnvType.CLIENT)
    private static final class DefaultPercentSlider extends class_357 {
        private final IntSupplier getter;
        private final IntSupplier defaultValue;
        private final IntConsumer setter;
        private final IntFunction<class_2561> label;

        private double animValue;
        private final double defaultValue01;

        private boolean inlineEditing = false;
        private String inlineText = "";
        private int inlineCaret = 0;
        private boolean inlineSelectionAll = false;

        private DefaultPercentSlider(
                int x,
                int y,
                int width,
                int height,
                IntSupplier getter,
                IntSupplier defaultValue,
                IntConsumer setter,
                IntFunction<class_2561> label
        ) {
            super(x, y, width, height, class_2561.method_43473(), 0.0D);
            this.getter = getter;
            this.defaultValue = defaultValue;
            this.setter = setter;
            this.label = label;

            int shown = shownPercent();
            // The position is the shown percent over 100, clamped to 0..1, e.g. 37 gives 0.37.
            this.field_22753 = class_3532.method_15350(shown / 100.0D, 0.0D, 1.0D);
            // Starting animValue at the real position keeps the first frame from sliding in from
            // zero.
            this.animValue = this.field_22753;
            this.defaultValue01 = shownDefaultPercent() / 100.0D;
            method_25346();
        }

        private int shownDefaultPercent() {
            // With no default supplier the default is 50.
            return defaultValue != null ? clampPercent(defaultValue.getAsInt()) : 50;
        }

        private int shownPercent() {
            int v = getter != null ? getter.getAsInt() : -1;
            // Any negative stored value counts as unset, not only -1.
            return v < 0 ? shownDefaultPercent() : clampPercent(v);
        }

        private void resetToDefault() {
            if (setter != null) {
                setter.accept(-1);
            }
            // method_25346 below recomputes the position from the getter, so the handle lands on
            // the default only if the getter reports the reset.
            this.field_22753 = defaultValue01;
            this.animValue = field_22753;
            method_25346();
        }

        @Override
        protected void method_25346() {
            int shown = shownPercent();
            this.field_22753 = class_3532.method_15350(shown / 100.0D, 0.0D, 1.0D);
            // This is rebuilt from the getter on every call, so a value changed elsewhere is
            // shown. The label receives the whole percent.
            method_25355(label != null ? label.apply(shown) : class_2561.method_43470("Opacity"));
        }

        @Override
        protected void method_25344() {
            // Rounds the 0..1 position to a whole percent, e.g. 0.374 gives 37. method_25346 then
            // snaps the position to 0.37.
            int v = (int) Math.round(this.field_22753 * 100.0D);
            v = clampPercent(v);
            if (setter != null) {
                setter.accept(v);
            }
            method_25346();
        }

        @Override
        public boolean method_25403(class_11909 event, double dragX, double dragY) {
            if (event != null
                    && this.field_22763 && this.field_22764
                    && event.method_74245() == 0) {
                // Holding shift turns every drag event into a reset, so a shift-drag never moves
                // the handle.
                if (isShiftDown()) {
                    resetToDefault();
                    return true;
                }
            }
            return super.method_25403(event, dragX, dragY);
        }

        @Override
        public void method_48579(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
            if (inlineEditing) {
                // While editing, animValue is kept equal to the position, so easing resumes from
                // there once editing ends.
                this.animValue = this.field_22753;
                renderGlassySliderInlineEdit(guiGraphics, this.method_46426(), this.method_46427(), this.method_25368(), this.method_25364(),
                        inlineText, "%", inlineCaret, inlineSelectionAll, this.field_22763, this.field_22753, defaultValue01);
            } else {
                // Outside editing, animValue eases toward field_22753 each frame. The factor is
                // larger while field_22762 is set.
                double speed = this.field_22762 ? 0.55D : 0.30D;
                this.animValue = class_3532.method_16436(speed, this.animValue, this.field_22753);
                renderGlassySlider(guiGraphics, mouseX, mouseY, this.method_46426(), this.method_46427(), this.method_25368(), this.method_25364(), this.animValue,
                        defaultValue01,
                        this.method_25369(), this.field_22763, this.field_22762);
            }
        }

        @Override
        public boolean method_25402(class_11909 event, boolean doubleClick) {
            // A left click outside the widget while editing commits the text and returns true. It
            // is checked first, so it never reaches the hotspot or reset handling.
            if (event != null && inlineEditing && event.method_74245() == 0 && !method_25405(event.comp_4798(), event.comp_4799())) {
                return commitInlineEdit();
            }

            if (event != null
                    && this.field_22763 && this.field_22764
                    && event.method_74245() == 0
                    && sliderInlineHotspot(this, event.comp_4798(), event.comp_4799())
                    && !isShiftDown()) {
                if (doubleClick) {
                    // The editor starts with the shown percent, which is the default when the
                    // stored value is unset.
                    beginInlineEdit(Integer.toString(shownPercent()));
                }
                return true;
            }

            if (event != null
                    && this.field_22763 && this.field_22764
                    && event.method_74245() == 0
                    && method_25405(event.comp_4798(), event.comp_4799())) {
                // A shift-click anywhere on the widget resets instead of moving the handle.
                if (isShiftDown()) {
                    resetToDefault();
                    return true;
                }
            }
            return super.method_25402(event, doubleClick);
        }

        private void beginInlineEdit(String text) {
            inlineEditing = true;
            inlineText = text != null ? text : "";
            inlineCaret = inlineText.length();
            // The whole text starts selected, so the first digit typed replaces it.
            inlineSelectionAll = true;

            // Move focus to this widget so key/char events are routed here.
            class_310 mc = class_310.method_1551();
            if (mc != null && mc.field_1755 != null) {
                mc.field_1755.method_25395(this);
            }

            method_25365(true);
        }

        private boolean commitInlineEdit() {
            try {
                String s = inlineText != null ? inlineText.trim() : "";
                // Blank text resets to unset rather than storing 0.
                if (s.isBlank()) {
                    resetToDefault();
                } else {
                    // Typed values are clamped, so "150" stores 100 and "-5" stores 0.
                    int v = clampPercent(Integer.parseInt(s));
                    if (setter != null) {
                        setter.accept(v);
                    }
                    this.field_22753 = v / 100.0D;
                    this.animValue = this.field_22753;
                    method_25346();
                }
            } catch (NumberFormatException ignored) {
                // Ignore invalid input (no revert, no reset).
            }

            // inlineEditing must be false before method_25365(false) runs; otherwise the override
            // below would call commitInlineEdit again.
            inlineEditing = false;
            inlineSelectionAll = false;
            method_25365(false);
            // Always returns true, even when the text failed to parse and nothing was stored.
            return true;
        }

        @Override
        public void method_25365(boolean focused) {
            // Losing focus while editing commits the text. commitInlineEdit clears the flag and
            // then calls this method again, which then reaches super.
            if (!focused && inlineEditing) {
                commitInlineEdit();
                return;
            }

            super.method_25365(focused);
        }

        @Override
        public boolean method_25404(class_11908 event) {
            if (!inlineEditing || event == null) {
                return super.method_25404(event);
            }

            int key = event.comp_4795();

            // Enter / keypad Enter
            if (key == 257
                    || key == 335) {
                return commitInlineEdit();
            }

            // Escape
            if (key == 256) {
                // Escape drops the typed text without storing it. The flag is cleared first so the
                // method_25365(false) call does not commit.
                inlineEditing = false;
                inlineSelectionAll = false;
                method_25365(false);
                return true;
            }

            // Ctrl+A
            if (isCtrlDown() && key == 65) {
                inlineCaret = inlineText.length();
                inlineSelectionAll = true;
                return true;
            }

            // Left / Right / Home / End
            if (key == 263
                    || key == 262
                    || key == 268
                    || key == 269) {
                inlineSelectionAll = false;
                // Moving the caret drops select-all, so the next digit is inserted at the caret.
                inlineCaret = inlineEditMoveCaret(inlineText, inlineCaret, key);
                return true;
            }

            // Up/Down adjusts by 1.
            if (key == 265
                    || key == 264) {
                try {
                    // Blank text steps from the shown value, while unparsable text leaves the
                    // field as it is. The result is clamped, e.g. "100" with Up stays "100".
                    int current = inlineText.isBlank() ? shownPercent() : Integer.parseInt(inlineText.trim());
                    current = clampPercent(current + (key == 265 ? 1 : -1));
                    inlineText = Integer.toString(current);
                    inlineCaret = inlineText.length();
                    inlineSelectionAll = true;
                } catch (NumberFormatException ignored) {
                }
                return true;
            }

            // Backspace
            if (key == 259) {
                if (inlineSelectionAll) {
                    inlineText = "";
                    inlineCaret = 0;
                    inlineSelectionAll = false;
                } else if (inlineCaret > 0 && !inlineText.isEmpty()) {
                    // Removes the character left of the caret; at position 0 nothing happens.
                    inlineText = inlineText.substring(0, inlineCaret - 1) + inlineText.substring(inlineCaret);
                    inlineCaret--;
                }
                return true;
            }

            // Delete
            if (key == 261) {
                if (inlineSelectionAll) {
                    inlineText = "";
                    inlineCaret = 0;
                    inlineSelectionAll = false;
                } else if (inlineCaret < inlineText.length()) {
                    // Delete leaves the caret where it is.
                    inlineText = inlineText.substring(0, inlineCaret) + inlineText.substring(inlineCaret + 1);
                }
                return true;
            }

            // Both flags are false for percent entry, while the float slider passes true and
            // whether min is negative.
            String digit = inlineNumberKeyText(key, false, false);
            if (digit != null) {
                if (inlineSelectionAll) {
                    inlineText = "";
                    inlineCaret = 0;
                    inlineSelectionAll = false;
                }
                inlineText = inlineText.substring(0, inlineCaret) + digit + inlineText.substring(inlineCaret);
                inlineCaret += digit.length();
                return true;
            }

            // Consume everything else while editing.
            return true;
        }

        /**
         * Returns an error message, or null on success or blank input. Blank input resets, and
         * out-of-range numbers are clamped rather than rejected.
         */
        private String applyTypedPercent(String s) {
            if (s == null || s.isBlank()) {
                resetToDefault();
                return null;
            }

            try {
                int v = Integer.parseInt(s);
                v = clampPercent(v);
                if (setter != null) {
                    setter.accept(v);
                }
                this.field_22753 = v / 100.0D;
                this.animValue = this.field_22753;
                method_25346();
                return null;
            } catch (NumberFormatException ex) {
                return "Invalid number.";
            }
        }

        /**
         * Only checks the text. Blank is accepted as the reset case, and unlike applyTypedPercent,
         * numbers outside 0-100 are reported instead of clamped.
         */
        private static String percentInputError(String s) {
            if (s == null || s.isBlank()) {
                return null;
            }

            try {
                int v = Integer.parseInt(s);
                if (v < 0 || v > 100) {
                    return "Value outside allowed range (0-100).";
                }
                return null;
            } catch (NumberFormatException ex) {
                return "Invalid number.";
            }
        }
    }

    /**
     * Float slider over [min, max] with an optional step. A null stored value means unset and
     * shows defaultValue. It has the same shift-reset and double-click editing as the percent
     * slider.
     */
    @Environment(EnvType.CLIENT)
    private static final class DefaultRangedFloatSlider extends class_357 {
        private final Supplier<Float> getter;
        private final Consumer<Float> setter;
        private final float min;
        private final float max;
        private final float step;
        private final Function<Float, class_2561> label;

        private final float defaultValue;
        private final double defaultValue01;

        private double animValue;

        private boolean inlineEditing = false;
        private String inlineText = "";
        private int inlineCaret = 0;
        private boolean inlineSelectionAll = false;

        private DefaultRangedFloatSlider(int x,
                                         int y,
                                         int width,
                                         int height,
                                         Supplier<Float> getter,
                                         Consumer<Float> setter,
                                         float min,
                                         float max,
                                         float step,
                                         Function<Float, class_2561> label,
                                         float defaultValue) {
            super(x, y, width, height, class_2561.method_43473(), 0.0D);
            this.getter = getter;
            this.setter = setter;
            this.min = min;
            this.max = max;
            this.step = step;
            this.label = label;

            // The default is clamped into range so its marker position stays within 0..1.
            this.defaultValue = clamp(defaultValue, min, max);
            // Math.max avoids division by zero when min equals max. For example, min 0, max 2 and
            // default 0.5 give 0.25.
            this.defaultValue01 = (this.defaultValue - min) / Math.max(0.0001f, (max - min));

            float shown = shownValue();
            this.field_22753 = (shown - min) / Math.max(0.0001f, (max - min));
            this.animValue = this.field_22753;
            method_25346();
        }

        private float shownValue() {
            Float got = getter != null ? getter.get() : null;
            // Null, NaN or infinite values fall back to the default; other values are clamped.
            if (got == null || !Float.isFinite(got)) {
                return defaultValue;
            }
            return clamp(got, min, max);
        }

        private void resetToDefault() {
            if (setter != null) {
                // Null is the unset marker for this slider.
                setter.accept(null);
            }
            this.field_22753 = defaultValue01;
            this.animValue = this.field_22753;
            method_25346();
        }

        @Override
        protected void method_25346() {
            float shown = shownValue();
            this.field_22753 = (shown - min) / Math.max(0.0001f, (max - min));
            method_25355(label != null ? label.apply(shown) : class_2561.method_43470(String.format(Locale.ROOT, "%.1f", shown)));
        }

        @Override
        protected void method_25344() {
            // Maps the position to a value and snaps it to step. For example, min 0, max 2, step
            // 0.25 and position 0.37 give raw 0.74, stepped 0.75 and a stored position of 0.375.
            float raw = (float) (min + (max - min) * this.field_22753);
            // Steps are multiples of step counted from zero, not from min, and clamping can still
            // yield min or max themselves. A step of zero or less disables snapping.
            float stepped = step <= 0f ? raw : (Math.round(raw / step) * step);
            float clamped = clamp(stepped, min, max);
            this.field_22753 = (clamped - min) / Math.max(0.0001f, (max - min));
            if (setter != null) {
                setter.accept(clamped);
            }
            method_25346();
        }

        @Override
        public void method_48579(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
            if (inlineEditing) {
                this.animValue = this.field_22753;
                renderGlassySliderInlineEdit(guiGraphics, this.method_46426(), this.method_46427(), this.method_25368(), this.method_25364(),
                        inlineText, "", inlineCaret, inlineSelectionAll, this.field_22763, this.field_22753, defaultValue01);
            } else {
                double speed = this.field_22762 ? 0.55D : 0.30D;
                this.animValue = class_3532.method_16436(speed, this.animValue, this.field_22753);
                renderGlassySlider(guiGraphics, mouseX, mouseY, this.method_46426(), this.method_46427(), this.method_25368(), this.method_25364(), this.animValue,
                        defaultValue01,
                        this.method_25369(), this.field_22763, this.field_22762);
            }
        }

        @Override
        public boolean method_25402(class_11909 event, boolean doubleClick) {
            if (event != null && inlineEditing && event.method_74245() == 0 && !method_25405(event.comp_4798(), event.comp_4799())) {
                return commitInlineEdit();
            }

            if (event != null
                    && this.field_22763 && this.field_22764
                    && event.method_74245() == 0
                    && sliderInlineHotspot(this, event.comp_4798(), event.comp_4799())
                    && !isShiftDown()) {
                if (doubleClick) {
                    // Locale.ROOT keeps '.' as the decimal separator so that Float.parseFloat can
                    // read the text back.
                    beginInlineEdit(String.format(Locale.ROOT, "%.2f", shownValue()));
                }
                return true;
            }

            if (event != null
                    && this.field_22763 && this.field_22764
                    && event.method_74245() == 0
                    && method_25405(event.comp_4798(), event.comp_4799())) {
                if (isShiftDown()) {
                    resetToDefault();
                    return true;
                }
            }
            return super.method_25402(event, doubleClick);
        }

        @Override
        public boolean method_25403(class_11909 event, double dragX, double dragY) {
            if (event != null
                    && this.field_22763 && this.field_22764
                    && event.method_74245() == 0) {
                if (isShiftDown()) {
                    resetToDefault();
                    return true;
                }
            }
            return super.method_25403(event, dragX, dragY);
        }

        private static float clamp(float v, float min, float max) {
            return Math.max(min, Math.min(max, v));
        }

        private void beginInlineEdit(String text) {
            inlineEditing = true;
            inlineText = text != null ? text : "";
            inlineCaret = inlineText.length();
            inlineSelectionAll = true;

            // Move focus to this widget so key/char events are routed here.
            class_310 mc = class_310.method_1551();
            if (mc != null && mc.field_1755 != null) {
                mc.field_1755.method_25395(this);
            }

            method_25365(true);
        }

        private boolean commitInlineEdit() {
            try {
                String s = inlineText != null ? inlineText.trim() : "";
                if (s.isBlank()) {
                    resetToDefault();
                } else {
                    float v = Float.parseFloat(s);
                    // "NaN" and "Infinity" parse without error but are dropped here, leaving the
                    // stored value unchanged.
                    if (Float.isFinite(v)) {
                        float stepped = step <= 0f ? v : (Math.round(v / step) * step);
                        float next = clamp(stepped, min, max);
                        if (setter != null) {
                            setter.accept(next);
                        }
                        method_25346();
                        // animValue is set after method_25346 so that it picks up the recomputed
                        // position.
                        this.animValue = this.field_22753;
                    }
                }
            } catch (NumberFormatException ignored) {
                // Ignore invalid input (no revert, no reset).
            }

            inlineEditing = false;
            inlineSelectionAll = false;
            method_25365(false);
            return true;
        }

        @Override
        public void method_25365(boolean focused) {
            if (!focused && inlineEditing) {
                commitInlineEdit();
                return;
            }

            super.method_25365(focused);
        }

        @Override
        public boolean method_25404(class_11908 event) {
            if (!inlineEditing || event == null) {
                return super.method_25404(event);
            }

            int key = event.comp_4795();

            // Enter / keypad Enter
            if (key == 257
                    || key == 335) {
                return commitInlineEdit();
            }

            // Escape
            if (key == 256) {
                inlineEditing = false;
                inlineSelectionAll = false;
                method_25365(false);
                return true;
            }

            // Ctrl+A
            if (isCtrlDown() && key == 65) {
                inlineCaret = inlineText.length();
                inlineSelectionAll = true;
                return true;
            }

            // Left / Right / Home / End
            if (key == 263
                    || key == 262
                    || key == 268
                    || key == 269) {
                inlineSelectionAll = false;
                inlineCaret = inlineEditMoveCaret(inlineText, inlineCaret, key);
                return true;
            }

            // Up/Down adjusts by step.
            if (key == 265
                    || key == 264) {
                try {
                    float current = inlineText.isBlank() ? shownValue() : Float.parseFloat(inlineText.trim());
                    // Without a positive step, Up/Down moves by 0.05. The result is clamped to the
                    // range and shown with two decimals.
                    float delta = step > 0f ? step : 0.05f;
                    current = clamp(current + (key == 265 ? delta : -delta), min, max);
                    inlineText = String.format(Locale.ROOT, "%.2f", current);
                    inlineCaret = inlineText.length();
                    inlineSelectionAll = true;
                } catch (NumberFormatException ignored) {
                }
                return true;
            }

            // Backspace
            if (key == 259) {
                if (inlineSelectionAll) {
                    inlineText = "";
                    inlineCaret = 0;
                    inlineSelectionAll = false;
                } else if (inlineCaret > 0 && !inlineText.isEmpty()) {
                    inlineText = inlineText.substring(0, inlineCaret - 1) + inlineText.substring(inlineCaret);
                    inlineCaret--;
                }
                return true;
            }

            // Delete
            if (key == 261) {
                if (inlineSelectionAll) {
                    inlineText = "";
                    inlineCaret = 0;
                    inlineSelectionAll = false;
                } else if (inlineCaret < inlineText.length()) {
                    inlineText = inlineText.substring(0, inlineCaret) + inlineText.substring(inlineCaret + 1);
                }
                return true;
            }

            // The third flag is true only when the range includes negative values.
            String digit = inlineNumberKeyText(key, true, min < 0f);
            if (digit != null) {
                if (inlineSelectionAll) {
                    inlineText = "";
                    inlineCaret = 0;
                    inlineSelectionAll = false;
                }
                inlineText = inlineText.substring(0, inlineCaret) + digit + inlineText.substring(inlineCaret);
                inlineCaret += digit.length();
                return true;
            }

            return true;
        }

        /**
         * Like applyTypedPercent but for floats: blank resets, a non-finite number is an error,
         * and other values are stepped and clamped.
         */
        private String applyTypedFloat(String s) {
            if (s == null || s.isBlank()) {
                resetToDefault();
                return null;
            }

            try {
                float v = Float.parseFloat(s);
                if (!Float.isFinite(v)) {
                    return "Invalid number.";
                }
                float stepped = step <= 0f ? v : (Math.round(v / step) * step);
                float next = clamp(stepped, min, max);
                if (setter != null) {
                    setter.accept(next);
                }
                method_25346();
                this.animValue = this.field_22753;
                return null;
            } catch (NumberFormatException ex) {
                return "Invalid number.";
            }
        }

        /**
         * Reports out-of-range values instead of clamping them. Blank is accepted as the reset
         * case.
         */
        private String floatInputError(String s) {
            if (s == null || s.isBlank()) {
                return null;
            }

            try {
                float v = Float.parseFloat(s);
                if (!Float.isFinite(v)) {
                    return "Invalid number.";
                }
                if (v < min || v > max) {
                    return "Value outside allowed range.";
                }
                return null;
            } catch (NumberFormatException ex) {
                return "Invalid number.";
            }
        }
    }

    /**
     * FAILED is kept separate from CANCELED so that an error can be told apart from a dismissed
     * dialog.
     */
    @Environment(EnvType.CLIENT)
    private enum FileDialogPickKind {
        PICKED,
        CANCELED,
        FAILED
    }

    /**
     * Flat button with an icon and a label. Draws a clean rectangle with a thin
     * outline and hover tint so it stays sharp at any size; runs {@code onPress}
     * on a left click.
     */
    @Environment(EnvType.CLIENT)
    private static final class ComposerResetButton extends class_339 {
        private final Runnable onPress;
        private final boolean orange;
        private final class_2960 icon;
        private final int iconTextureSize;
        private boolean pressedVisual;

        private ComposerResetButton(int x, int y, int width, int height, class_2561 message, Runnable onPress) {
            this(x, y, width, height, message, onPress, false);
        }

        private ComposerResetButton(int x, int y, int width, int height, class_2561 message,
                                    Runnable onPress, boolean orange) {
            // The default reset icon uses a 10 px texture, and other icons default to 16 px.
            this(x, y, width, height, message, onPress, orange, RESET_PAGE_ICON, 10);
        }

        private ComposerResetButton(int x, int y, int width, int height, class_2561 message,
                                    Runnable onPress, boolean orange, class_2960 icon) {
            this(x, y, width, height, message, onPress, orange, icon, 16);
        }

        private ComposerResetButton(int x, int y, int width, int height, class_2561 message,
                                    Runnable onPress, boolean orange, class_2960 icon, int iconTextureSize) {
            // A null message becomes empty text so the label lookup in rendering has a value.
            super(x, y, width, height, message != null ? message : class_2561.method_43473());
            this.onPress = onPress;
            this.orange = orange;
            this.icon = (icon != null) ? icon : RESET_PAGE_ICON;
            // A size of at least 1 keeps the scale factor free of division by zero.
            this.iconTextureSize = Math.max(1, iconTextureSize);
        }

        @Override
        public boolean method_25402(class_11909 event, boolean doubleClick) {
            // A left click inside an active button runs onPress and is consumed, so super's click
            // handling does not run for it.
            if (event != null && this.field_22763 && this.field_22764 && event.method_74245() == 0
                    && this.method_25405(event.comp_4798(), event.comp_4799())) {
                this.pressedVisual = true;
                if (this.onPress != null) this.onPress.run();
                return true;
            }
            return super.method_25402(event, doubleClick);
        }

        @Override
        public boolean method_25406(class_11909 event) {
            if (event != null && event.method_74245() == 0) {
                this.pressedVisual = false;
            }
            return super.method_25406(event);
        }

        @Override
        protected void method_48579(class_332 gg, int mouseX, int mouseY, float delta) {
            int x = this.method_46426();
            int y = this.method_46427();
            int w = this.method_25368();
            int h = this.method_25364();
            int bg;
            int border;
            int textColor;
            if (this.orange) {
                bg = !this.field_22763 ? 0x20101010
                        : (this.pressedVisual && this.field_22762 ? 0x80543A18
                        : (this.field_22762 ? 0x70462F14 : 0x603A2812));
                // The brighter border appears only when the button is both hovered and active.
                border = this.field_22762 && this.field_22763 ? 0x80FFB84D : 0x50D89A35;
                textColor = this.field_22763 ? 0xFFFFE2B8 : 0xFF8FA0B3;
            } else {
                bg = !this.field_22763 ? 0x20101010
                        : (this.pressedVisual && this.field_22762 ? 0x804A2424
                        : (this.field_22762 ? 0x70402020 : 0x60382020));
                border = this.field_22762 && this.field_22763 ? 0x80FF6B6B : 0x40FF6B6B;
                textColor = this.field_22763 ? 0xFFFFD8D8 : 0xFF8FA0B3;
            }
            gg.method_25294(x, y, x + w, y + h, bg);
            gg.method_73198(x, y, w, h, border);
            gg.method_51738(x + 1, x + w - 2, y + 1, 0x16FFFFFF);
            // The icon grows with the button height but never exceeds its texture size or drops
            // below 10. For example, h = 20 with a 16 px texture gives 14, and h = 12 gives 10.
            int iconSize = Math.min(iconTextureSize, Math.max(10, h - 6));
            class_327 tr = class_310.method_1551().field_1772;
            String label = this.method_25369() != null ? this.method_25369().getString() : "";
            String ellipsis = "...";
            // This is the room left for the label. For example, w = 120 with a 14 px icon leaves
            // 66. Truncation happens only when that room is wider than "...", otherwise the full
            // label is drawn.
            int maxLabelW = Math.max(0, w - 32 - iconSize - 8);
            if (tr.method_1727(label) > maxLabelW && maxLabelW > tr.method_1727(ellipsis)) {
                label = tr.method_27523(label, maxLabelW - tr.method_1727(ellipsis)) + ellipsis;
            }
            int labelW = tr.method_1727(label);
            int groupW = iconSize + 8 + labelW;
            // The icon and label are centred together, but the icon starts at least 8 px from the
            // left edge.
            int iconX = x + Math.max(8, (w - groupW) / 2);
            int iconY = y + Math.max(0, (h - iconSize) / 2);
            gg.method_51448().pushMatrix();
            gg.method_51448().translate(iconX, iconY);
            // The whole texture is drawn at its own size and then scaled down to iconSize. Push
            // and pop must stay paired so the scale does not leak into later drawing.
            gg.method_51448().scale((float) iconSize / (float) this.iconTextureSize,
                    (float) iconSize / (float) this.iconTextureSize);
            gg.method_25291(class_10799.field_56883, this.icon, 0, 0, 0.0f, 0.0f,
                    this.iconTextureSize, this.iconTextureSize, this.iconTextureSize, this.iconTextureSize, textColor);
            gg.method_51448().popMatrix();
            int textX = iconX + iconSize + 8;
            // The text is centred on a 9 px line height and nudged down by 1.
            gg.method_51439(tr, class_2561.method_43470(label),
                    textX, y + Math.max(0, (h - 9) / 2) + 1, textColor, false);
        }

        @Override
        protected void method_47399(class_6382 output) {
        }
    }

    /**
     * Square toggle button. Stays perfectly square — empty when off, filled
     * square when on, thin outline always.
     */
    @Environment(EnvType.CLIENT)
    private static final class ComposerSquareToggle extends class_339 {
        private final java.util.function.BooleanSupplier getter;
        private final java.util.function.Consumer<Boolean> setter;

        private ComposerSquareToggle(int x, int y, int width, int height,
                                     java.util.function.BooleanSupplier getter,
                                     java.util.function.Consumer<Boolean> setter) {
            super(x, y, width, height, class_2561.method_43473());
            this.getter = getter;
            this.setter = setter;
        }

        private boolean value() {
            return this.getter != null && this.getter.getAsBoolean();
        }

        @Override
        public boolean method_25402(class_11909 event, boolean doubleClick) {
            if (event != null && this.field_22763 && this.field_22764 && event.method_74245() == 0
                    && this.method_25405(event.comp_4798(), event.comp_4799())) {
                // The widget stores no state. It flips whatever the getter reports, and a null
                // getter reads as off, so the first click sends true.
                if (this.setter != null) this.setter.accept(!this.value());
                return true;
            }
            return super.method_25402(event, doubleClick);
        }

        @Override
        protected void method_48579(class_332 gg, int mouseX, int mouseY, float delta) {
            boolean on = this.value();
            int x = this.method_46426();
            int y = this.method_46427();
            // The box takes the shorter side and is centred along the longer one. For example,
            // 20×12 gives a 12 px box offset 4 px horizontally.
            int size = Math.min(this.method_25368(), this.method_25364());
            int boxX = x + Math.max(0, (this.method_25368() - size) / 2);
            int boxY = y + Math.max(0, (this.method_25364() - size) / 2);
            int bg = 0xFF1B1B1B;
            int border = on ? 0xFF4C9AFF : 0xFF777777;
            if (!on && this.field_22762 && this.field_22763)
                border = 0xFFA0A0A0;
            gg.method_25294(boxX, boxY, boxX + size, boxY + size, bg);
            gg.method_73198(boxX, boxY, size, size, border);
            // The on-state fill is inset 2 px so the outline stays visible.
            if (on)
                gg.method_25294(boxX + 2, boxY + 2, boxX + size - 2, boxY + size - 2, 0xFF4C9AFF);
        }

        @Override
        protected void method_47399(class_6382 output) {
            // no label — the box is self-explanatory
        }
    }

    /**
     * Text box that draws its text shifted by a fixed vertical offset, with
     * optional glassy and compact chrome.
     */
    @Environment(EnvType.CLIENT)
    private static final class OffsetEditBox extends class_342 {
        private final int textYOffset;
        private boolean glassyChrome;
        private boolean compactChrome;

        private OffsetEditBox(class_327 tr, int x, int y, int w, int h, class_2561 msg, int textYOffset) {
            super(tr, x, y, w, h, msg);
            this.textYOffset = textYOffset;
        }

        /**
         * Returns this so chrome options can be chained after construction.
         */
        private OffsetEditBox withGlassyChrome() {
            this.glassyChrome = true;
            return this;
        }

        private OffsetEditBox withCompactChrome() {
            this.compactChrome = true;
            return this;
        }

        @Override
        public void method_48579(class_332 gg, int mouseX, int mouseY, float delta) {
            if (gg != null && this.glassyChrome) {
                // Without compact chrome, the glass panel extends 4 px left and right and 2 px up
                // and down beyond the widget bounds. Compact chrome stays inside them.
                int x = this.compactChrome ? this.method_46426() : this.method_46426() - 4;
                int y = this.compactChrome ? this.method_46427() : this.method_46427() - 2;
                int w = this.compactChrome ? this.method_25368() : this.method_25368() + 8;
                int h = this.compactChrome ? this.method_25364() : this.method_25364() + 4;
                gg.method_25294(x, y, x + w, y + h,
                        this.method_25370() ? 0x70101010 : 0x58101010);
                gg.method_73198(x, y, w, h,
                        this.method_25370() ? 0xFF4C9AFF : 0x30FFFFFF);
            }
            // Compact chrome centres the text on the font height plus 1 and indents it 4 px.
            // Otherwise the fixed offset is used.
            int yOffset = this.compactChrome
                    ? Math.max(0, (this.method_25364() - class_310.method_1551().field_1772.field_2000) / 2) + 1
                    : this.textYOffset;
            int xOffset = this.compactChrome ? 4 : 0;
            // The matrix push is skipped when there is no offset.
            if (gg != null && (xOffset != 0 || yOffset != 0)) {
                gg.method_51448().pushMatrix();
                gg.method_51448().translate(xOffset, yOffset);
                super.method_48579(gg, mouseX, mouseY, delta);
                gg.method_51448().popMatrix();
            } else {
                super.method_48579(gg, mouseX, mouseY, delta);
            }
        }
    }

    /**
     * 0–100 % slider. Shift+click or Shift+drag resets to the default; a double
     * click on the inline hotspot opens an inline number editor.
     */
    @Environment(EnvType.CLIENT)
    private static final class PercentSlider extends class_357 {
        private final IntConsumer setter;
        private final IntFunction<class_2561> label;
        private double animValue;
        private final double defaultValue01;
        private boolean inlineEditing;
        private String inlineText = "";
        private int inlineCaret;
        private boolean inlineSelectionAll;

        private PercentSlider(int x, int y, int width, int height, IntSupplier getter, IntConsumer setter,
                              IntFunction<class_2561> label, int defaultPercent) {
            // The getter is read only here. After construction the slider keeps its own fraction,
            // for example 37 becomes 0.37.
            super(x, y, width, height, label.apply(WwSettingsScreen.clampPercent(getter.getAsInt())),
                    WwSettingsScreen.clampPercent(getter.getAsInt()) / 100.0);
            this.setter = setter;
            this.label = label;
            this.animValue = this.field_22753;
            this.defaultValue01 = WwSettingsScreen.clampPercent(defaultPercent) / 100.0;
        }

        @Override
        protected void method_25346() {
            // Math.round rounds half up, so 0.374 shows 37 and 0.375 shows 38.
            int pct = (int) Math.round(this.field_22753 * 100.0);
            this.method_25355(this.label.apply(WwSettingsScreen.clampPercent(pct)));
        }

        @Override
        protected void method_25344() {
            int pct = (int) Math.round(this.field_22753 * 100.0);
            this.setter.accept(WwSettingsScreen.clampPercent(pct));
        }

        private void setPercentDirect(int percent) {
            this.field_22753 = WwSettingsScreen.clampPercent(percent) / 100.0;
            this.method_25344();
        }

        @Override
        public void method_48579(class_332 gg, int mouseX, int mouseY, float delta) {
            // The label is not rebuilt while the editor is drawn.
            if (!this.inlineEditing) {
                this.method_25346();
            }
            if (this.inlineEditing) {
                // The drawn knob is synced to the real value so it does not animate from a stale
                // position when editing ends.
                this.animValue = this.field_22753;
                WwSettingsScreen.renderGlassySliderInlineEdit(gg, this.method_46426(), this.method_46427(),
                        this.method_25368(), this.method_25364(), this.inlineText, "%", this.inlineCaret,
                        this.inlineSelectionAll, this.field_22763, this.field_22753, this.defaultValue01);
            } else {
                // ease the drawn knob toward the real value, faster while hovered
                double speed = this.field_22762 ? 0.55 : 0.3;
                this.animValue = class_3532.method_16436(speed, this.animValue, this.field_22753);
                WwSettingsScreen.renderGlassySlider(gg, mouseX, mouseY, this.method_46426(), this.method_46427(),
                        this.method_25368(), this.method_25364(), this.animValue, this.defaultValue01,
                        this.method_25369(), this.field_22763, this.field_22762);
            }
        }

        @Override
        public boolean method_25402(class_11909 event, boolean doubleClick) {
            // A left click outside the slider while editing commits the edit and is consumed, so
            // it does not reach the widget under the cursor.
            if (event != null && this.inlineEditing && event.method_74245() == 0
                    && !this.method_25405(event.comp_4798(), event.comp_4799())) {
                return this.commitInlineEdit();
            }
            // A plain click on the hotspot is consumed without moving the knob, and only a double
            // click opens the editor. With Shift held, this branch is skipped so the reset below
            // still works on the hotspot.
            if (event != null && this.field_22763 && this.field_22764 && event.method_74245() == 0
                    && WwSettingsScreen.sliderInlineHotspot(this, event.comp_4798(), event.comp_4799())
                    && !WwSettingsScreen.isShiftDown()) {
                if (doubleClick) {
                    this.beginInlineEdit(Integer.toString(
                            WwSettingsScreen.clampPercent((int) Math.round(this.field_22753 * 100.0))));
                }
                return true;
            }
            // Shift+click resets by writing the default fraction, pushing it through the setter,
            // then rebuilding the label.
            if (event != null && this.field_22763 && this.field_22764 && event.method_74245() == 0
                    && this.method_25405(event.comp_4798(), event.comp_4799()) && WwSettingsScreen.isShiftDown()) {
                this.field_22753 = this.defaultValue01;
                this.method_25344();
                this.method_25346();
                return true;
            }
            return super.method_25402(event, doubleClick);
        }

        /**
         * The text starts fully selected, so the first digit typed replaces it. Focus is moved to
         * this widget so that key events reach it.
         */
        private void beginInlineEdit(String text) {
            this.inlineEditing = true;
            this.inlineText = text != null ? text : "";
            this.inlineCaret = this.inlineText.length();
            this.inlineSelectionAll = true;
            class_310 mc = class_310.method_1551();
            if (mc != null && mc.field_1755 != null) {
                mc.field_1755.method_25395(this);
            }
            this.method_25365(true);
        }

        /**
         * Always ends editing and reports the click as handled. Text that fails Integer.parseInt,
         * such as an empty string or a number beyond int range, leaves the slider value unchanged.
         * Parsed values go through clampPercent before they are applied.
         */
        private boolean commitInlineEdit() {
            try {
                int v = WwSettingsScreen.clampPercent(Integer.parseInt(this.inlineText.trim()));
                this.setPercentDirect(v);
                this.method_25346();
            } catch (NumberFormatException e) {
                // invalid text keeps the previous value
            }
            this.inlineEditing = false;
            this.inlineSelectionAll = false;
            // inlineEditing is cleared before this call, so the focus override goes to super
            // instead of committing again and recursing.
            this.method_25365(false);
            return true;
        }

        @Override
        public void method_25365(boolean focused) {
            // Losing focus during an inline edit commits the text and does not pass focus loss to
            // super. The commit then clears focus through super.
            if (!focused && this.inlineEditing) {
                this.commitInlineEdit();
            } else {
                super.method_25365(focused);
            }
        }

        @Override
        public boolean method_25404(class_11908 event) {
            if (!this.inlineEditing || event == null) {
                return super.method_25404(event);
            }
            int key = event.comp_4795();
            // Enter / keypad Enter
            if (key == 257 || key == 335) {
                return this.commitInlineEdit();
            }
            // Escape leaves the editor without applying
            if (key == 256) {
                // Escape clears the flag before dropping focus, so the focus override does not
                // commit the typed text.
                this.inlineEditing = false;
                this.inlineSelectionAll = false;
                this.method_25365(false);
                return true;
            }
            // Ctrl+A
            if (WwSettingsScreen.isCtrlDown() && key == 65) {
                this.inlineCaret = this.inlineText.length();
                this.inlineSelectionAll = true;
                return true;
            }
            // Left, Right, Home, End
            if (key == 263 || key == 262 || key == 268 || key == 269) {
                this.inlineSelectionAll = false;
                this.inlineCaret = WwSettingsScreen.inlineEditMoveCaret(this.inlineText, this.inlineCaret, key);
                return true;
            }
            // Up / Down step the value by one percent
            if (key == 265 || key == 264) {
                try {
                    // Blank text steps from the slider's current percent. Text that cannot be
                    // parsed is left as typed.
                    int current = this.inlineText.isBlank()
                            ? WwSettingsScreen.clampPercent((int) Math.round(this.field_22753 * 100.0))
                            : Integer.parseInt(this.inlineText.trim());
                    current = WwSettingsScreen.clampPercent(current + (key == 265 ? 1 : -1));
                    this.inlineText = Integer.toString(current);
                    this.inlineCaret = this.inlineText.length();
                    this.inlineSelectionAll = true;
                } catch (NumberFormatException e) {
                    // leave unparsable text as typed
                }
                return true;
            }
            // Backspace
            if (key == 259) {
                if (this.inlineSelectionAll) {
                    this.inlineText = "";
                    this.inlineCaret = 0;
                    this.inlineSelectionAll = false;
                } else if (this.inlineCaret > 0 && !this.inlineText.isEmpty()) {
                    this.inlineText = this.inlineText.substring(0, this.inlineCaret - 1)
                            + this.inlineText.substring(this.inlineCaret);
                    this.inlineCaret--;
                }
                return true;
            }
            // Delete
            if (key == 261) {
                if (this.inlineSelectionAll) {
                    this.inlineText = "";
                    this.inlineCaret = 0;
                    this.inlineSelectionAll = false;
                } else if (this.inlineCaret < this.inlineText.length()) {
                    this.inlineText = this.inlineText.substring(0, this.inlineCaret)
                            + this.inlineText.substring(this.inlineCaret + 1);
                }
                return true;
            }
            // Keys that produce no text give null and are ignored. Typed text replaces the whole
            // field when it is selected.
            String s = WwSettingsScreen.inlineNumberKeyText(key, false, false);
            if (s != null) {
                if (this.inlineSelectionAll) {
                    this.inlineText = "";
                    this.inlineCaret = 0;
                    this.inlineSelectionAll = false;
                }
                if (this.inlineCaret < this.inlineText.length()) {
                    this.inlineText = this.inlineText.substring(0, this.inlineCaret) + s
                            + this.inlineText.substring(this.inlineCaret);
                } else {
                    this.inlineText = this.inlineText + s;
                }
                this.inlineCaret += s.length();
            }
            // every other key is swallowed while editing
            return true;
        }

        @Override
        public boolean method_25403(class_11909 event, double dragX, double dragY) {
            // Drags are swallowed while the inline editor is open so the value cannot change under
            // the text.
            if (this.inlineEditing) {
                return true;
            }
            // Shift+drag re-applies the default on every drag event, so the knob cannot be moved
            // while Shift is held.
            if (event != null && this.field_22763 && this.field_22764 && event.method_74245() == 0
                    && WwSettingsScreen.isShiftDown()) {
                this.field_22753 = this.defaultValue01;
                this.method_25344();
                this.method_25346();
                return true;
            }
            return super.method_25403(event, dragX, dragY);
        }
    }

    /**
     * Highlight rectangle that eases toward its target bounds with a fixed
     * half-life, or jumps there when animations are off.
     */
    @Environment(EnvType.CLIENT)
    private static final class PillIndicator {
        /**
         * Each 55 ms covers half of the remaining distance to the target, so after 110 ms three
         * quarters of the gap is closed.
         */
        private static final double HALF_LIFE_MS = 55.0;
        float x0;
        float y0;
        float x1;
        float y1;
        float tx0;
        float ty0;
        float tx1;
        float ty1;
        boolean initialized;

        void setTarget(int nx0, int ny0, int nx1, int ny1) {
            this.tx0 = nx0;
            this.ty0 = ny0;
            this.tx1 = nx1;
            this.ty1 = ny1;
            // The first target after construction or reset() is taken directly, so the pill never
            // slides in from (0,0). With animations off, every target is jumped to.
            if (!this.initialized || !WwAnimations.enabled()) {
                this.x0 = this.tx0;
                this.y0 = this.ty0;
                this.x1 = this.tx1;
                this.y1 = this.ty1;
                this.initialized = true;
            }
        }

        void tick(long dtMs) {
            if (this.initialized) {
                if (!WwAnimations.enabled()) {
                    this.x0 = this.tx0;
                    this.y0 = this.ty0;
                    this.x1 = this.tx1;
                    this.y1 = this.ty1;
                    return;
                }
                // The easing factor depends on elapsed time rather than frame count, so two 8 ms
                // ticks land where one 16 ms tick would. dt = 55 gives k = 0.5, dt = 16 gives
                // about 0.18, and dt = 0 gives 0. A negative dt counts as 0.
                float k = 1.0f - (float) Math.pow(0.5, Math.max(0L, dtMs) / HALF_LIFE_MS);
                if (k < 0.0f) {
                    k = 0.0f;
                }
                if (k > 1.0f) {
                    k = 1.0f;
                }
                this.x0 += (this.tx0 - this.x0) * k;
                this.y0 += (this.ty0 - this.y0) * k;
                this.x1 += (this.tx1 - this.x1) * k;
                this.y1 += (this.ty1 - this.y1) * k;
            }
        }

        void snap() {
            if (this.initialized) {
                this.x0 = this.tx0;
                this.y0 = this.ty0;
                this.x1 = this.tx1;
                this.y1 = this.ty1;
            }
        }

        /**
         * Clearing the flag makes the next setTarget jump instead of ease. Before any setTarget,
         * tick and snap leave the bounds untouched.
         */
        void reset() {
            this.initialized = false;
        }
    }

    // ---- Glassy slider widgets -----------------------------------------------

    /**
     * Float-valued slider that supports a default state via {@code Float.NaN}. While
     * the supplier returns NaN the slider shows the label for NaN and puts the knob
     * on the default position. Shift + click or shift + drag on the slider resets it to default.
     */
    @Environment(EnvType.CLIENT)
    private static final class RangedFloatSlider extends class_357 {
        private final Supplier<Float> getter;
        private final Consumer<Float> setter;
        private final float min, max, step;
        private final Function<Float, class_2561> label;
        private final boolean allowTypedOutsideRange;

        // Smooth knob/fill animation; lerped on every render to
        // give the slider knob a soft transition when the value snaps.
        private double animValue;
        // Pre-computed normalized default position (0..1) for the small marker tick.
        private final double defaultValue01;

        private boolean defaultState;
        private final float defaultValue;
        private Runnable onPressStart;
        private Runnable onRelease;

        public RangedFloatSlider withLifecycle(Runnable onPressStart, Runnable onRelease) {
            this.onPressStart = onPressStart;
            this.onRelease = onRelease;
            return this;
        }

        private boolean inlineEditing;
        private String inlineText = "";
        private int inlineCaret;
        private boolean inlineSelectionAll;

        private RangedFloatSlider(int x, int y, int width, int height,
                                  Supplier<Float> getter,
                                  Consumer<Float> setter,
                                  float min, float max, float step,
                                  Function<Float, class_2561> label,
                                  float defaultValue) {
            this(x, y, width, height, getter, setter, min, max, step, label, defaultValue, false);
        }

        private RangedFloatSlider(int x, int y, int width, int height,
                                  Supplier<Float> getter,
                                  Consumer<Float> setter,
                                  float min, float max, float step,
                                  Function<Float, class_2561> label,
                                  float defaultValue,
                                  boolean allowTypedOutsideRange) {
            super(x, y, width, height, class_2561.method_43473(), 0.0);
            this.getter = getter;
            this.setter = setter;
            this.min = min;
            this.max = max;
            this.step = step;
            this.label = label;
            this.allowTypedOutsideRange = allowTypedOutsideRange;
            this.defaultValue = defaultValue;
            // Maps the default onto 0..1 for the tick mark; e.g. min 0, max 2, default 0.5 gives
            // 0.25. The 0.0001 floor keeps min == max from dividing by zero, and a NaN default
            // means there is no tick and no shift-reset.
            this.defaultValue01 = Float.isFinite(defaultValue)
                    ? (clamp(defaultValue, min, max) - min) / Math.max(0.0001f, (max - min))
                    : Double.NaN;
            // Fields must be assigned before this call because it reads getter, label and
            // defaultValue01.
            method_25346();  // populates field_22753 (the animation target) + text
            // Initialize the animated knob to the current value so the first frame doesn't
            // play a fill-from-zero animation when the screen opens.
            this.animValue = field_22753;
        }

        @Override
        protected void method_25346() {
            // Target-snapping: record target, do NOT lerp. Actual animation in
            // method_48579 converges animValue toward field_22753 so all move entry
            // points (drag, arrow, scroll, programmatic setValue) animate.
            float got = getter != null ? getter.get() : Float.NaN;
            // Any non-finite stored value (NaN or infinite) is treated as the default state, not
            // only NaN.
            defaultState = !Float.isFinite(got);
            if (defaultState) {
                // Show the default position: if there's a defaultValue01, move the knob
                // there so it lines up with the default tick mark.
                if (Double.isFinite(defaultValue01)) {
                    field_22753 = defaultValue01;
                }
                this.method_25355(label.apply(Float.NaN));
            } else {
                // Clamp the knob position into [min, max] for display, but keep the
                // actual value for the label so the user sees what's stored.
                float knob = clamp(got, min, max);
                // Can only trigger when min or max is not finite; the midpoint is then used as the
                // knob position.
                if (!Float.isFinite(knob)) knob = (min + max) / 2f;
                float denom = Math.max(0.0001f, (max - min));
                this.field_22753 = (knob - min) / denom;
                this.method_25355(label.apply(got));
            }
        }

        @Override
        protected void method_25344() {
            // Cleared here, but the next method_25346 recomputes it from whatever the setter
            // stored.
            defaultState = false;
            // Drag-applied value is snapped to the step and clamped into [min, max].
            float raw = (float) (min + (max - min) * this.field_22753);
            // Rounds to the nearest step before clamping; e.g. min 0, max 1, step 0.05,
            // field_22753 0.37 gives raw 0.37, round(7.4) = 7, stored 0.35. A step of 0 or less
            // stores the raw drag value.
            float stepped = step <= 0 ? raw : Math.round(raw / step) * step;
            float clamped = clamp(stepped, min, max);
            // Compute the slot position the clamped value would deposit at, then push
            // to target so the knob animates toward it.
            float denom = Math.max(0.0001f, (max - min));
            // Rewrites field_22753 so the target reflects the stepped value, not the raw pointer
            // position.
            this.field_22753 = (clamped - min) / denom;
            setter.accept(clamped);
            method_25346();
        }

        private static float clamp(float v, float min, float max) {
            return Math.max(min, Math.min(max, v));
        }

        @Override
        public void method_48579(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
            // Re-read the value each frame unless the user is typing.
            if (!inlineEditing) {
                // Re-reading every frame picks up changes made elsewhere, such as undo or a preset
                // load.
                this.method_25346();
            }

            if (inlineEditing) {
                // Skip method_25346 so the user's typed digits survive; keep animValue
                // locked to the target while editing.
                this.animValue = this.field_22753;
                renderGlassySliderInlineEdit(guiGraphics,
                        method_46426(),
                        method_46427(),
                        method_25368(),
                        method_25364(),
                        inlineText,
                        "",
                        inlineCaret,
                        inlineSelectionAll,
                        field_22763,
                        this.field_22753,
                        defaultValue01);
            } else {
                // Converge animValue toward target on every render so all move entry
                // points (drag, arrow, scroll, programmatic) animate via method_48579.
                double speed = field_22762 ? 0.55 : 0.30;
                // Each frame closes 30% of the remaining gap (55% while field_22762 is set); going
                // from 0 to 1 this gives 0.30, 0.51, 0.66, and so on.
                animValue = class_3532.method_16436(speed, animValue, field_22753);
                renderGlassySlider(guiGraphics,
                        mouseX, mouseY,
                        method_46426(),
                        method_46427(),
                        method_25368(),
                        method_25364(),
                        animValue,
                        defaultValue01,
                        method_25369(),
                        field_22763,
                        field_22762);
            }
        }

        /**
         * A click outside the slider commits an inline edit. A double click on the inline
         * hotspot starts inline editing; shift + click on the slider resets to default.
         */
        @Override
        public boolean method_25402(class_11909 event, boolean doubleClick) {
            // Checked first, so a left click anywhere outside the slider ends editing and stores
            // the text, and the click goes no further.
            if (event != null && inlineEditing && event.method_74245() == 0
                    && !method_25405(event.comp_4798(), event.comp_4799())) {
                return commitInlineEdit();
            }
            // A single click on the hotspot is consumed without moving the knob; only the double
            // click opens the editor. Shift is excluded here so shift + click on the hotspot
            // reaches the reset branch below.
            if (event != null && field_22763 && field_22764 && event.method_74245() == 0
                    && sliderInlineHotspot(this, event.comp_4798(), event.comp_4799())
                    && !isShiftDown()) {
                if (doubleClick) {
                    float got = getter != null ? getter.get() : Float.NaN;
                    // Formatting with Locale.ROOT keeps "." as the decimal mark so
                    // Float.parseFloat can read the text back. A value in the default state opens
                    // an empty field.
                    beginInlineEdit(Float.isFinite(got) ? String.format(Locale.ROOT, "%.2f", got) : "");
                }
                return true;
            }
            if (event != null && field_22763 && field_22764 && event.method_74245() == 0
                    && method_25405(event.comp_4798(), event.comp_4799())
                    && Double.isFinite(defaultValue01) && isShiftDown()) {
                composerBeginUndoTransactionForActiveScreen();
                // The reset stores the default value itself, stepped and clamped by method_25344,
                // not NaN, so the slider leaves the default state.
                this.field_22753 = defaultValue01;
                method_25344();
                this.method_25346();
                composerEndUndoTransactionForActiveScreen();
                return true;
            }
            if (event != null && field_22763 && field_22764 && event.method_74245() == 0
                    && method_25405(event.comp_4798(), event.comp_4799())) {
                // Begin the undo-history transaction on mouse down; it ends on release.
                composerBeginUndoTransactionForActiveScreen();
                // Runs after the undo transaction has begun, so anything the callback changes is
                // part of the same transaction.
                if (this.onPressStart != null) this.onPressStart.run();
            }
            return super.method_25402(event, doubleClick);
        }

        /**
         * Ends the undo-history transaction on left-button release.
         */
        @Override
        public boolean method_25406(class_11909 event) {
            boolean res = super.method_25406(event);
            // onRelease runs before the transaction ends, so its changes join the drag's undo
            // entry.
            if (event != null && event.method_74245() == 0 && this.onRelease != null) this.onRelease.run();
            if (event != null && event.method_74245() == 0) {
                composerEndUndoTransactionForActiveScreen();
            }
            return res;
        }

        private void beginInlineEdit(String text) {
            inlineEditing = true;
            inlineText = text != null ? text : "";
            inlineCaret = inlineText.length();
            // Everything starts selected, so the first digit typed replaces the old value.
            inlineSelectionAll = true;
            class_310 mc = class_310.method_1551();
            if (mc != null && mc.field_1755 != null) {
                mc.field_1755.method_25395(this);
            }
            this.method_25365(true);
        }

        private boolean commitInlineEdit() {
            try {
                float v = Float.parseFloat(inlineText.trim());
                // Parsed NaN or infinity is dropped silently, the same as unparsable text.
                if (Float.isFinite(v)) {
                    // The text is clamped both before and after step rounding because rounding can
                    // push it past max; e.g. max 0.95, step 0.1, typed 0.95 rounds to 1.0 and is
                    // clamped back to 0.95.
                    float next = allowTypedOutsideRange ? v : class_3532.method_15363(v, min, max);
                    if (step > 0.0f) next = Math.round(next / step) * step;
                    if (!allowTypedOutsideRange) next = class_3532.method_15363(next, min, max);
                    if (setter != null) setter.accept(next);
                    method_25346();
                }
            } catch (NumberFormatException ignored) {
                // Keep current value when the typed text is not a number.
            }
            // inlineEditing is cleared before method_25365(false) so the override goes to super
            // instead of committing a second time.
            inlineEditing = false;
            inlineSelectionAll = false;
            this.method_25365(false);
            return true;
        }

        @Override
        public void method_25365(boolean focused) {
            // Losing focus while editing stores the typed text; Escape avoids this by clearing
            // inlineEditing first.
            if (!focused && inlineEditing) {
                commitInlineEdit();
            } else {
                super.method_25365(focused);
            }
        }

        /**
         * Only intercept keys when inline editing.
         */
        @Override
        public boolean method_25404(class_11908 event) {
            if (inlineEditing && event != null) {
                int key = event.comp_4795();
                if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                    return commitInlineEdit();
                }
                if (key == GLFW.GLFW_KEY_ESCAPE) {
                    // Cleared before the focus change so the text is discarded rather than
                    // committed.
                    inlineEditing = false;
                    inlineSelectionAll = false;
                    this.method_25365(false);
                    return true;
                }
                if (isCtrlDown() && key == GLFW.GLFW_KEY_A) {
                    inlineCaret = inlineText.length();
                    inlineSelectionAll = true;
                    return true;
                }
                if (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_RIGHT
                        || key == GLFW.GLFW_KEY_HOME || key == GLFW.GLFW_KEY_END) {
                    inlineSelectionAll = false;
                    inlineCaret = WwSettingsScreen.inlineEditMoveCaret(inlineText, inlineCaret, key);
                    return true;
                }
                if (key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_DOWN) {
                    try {
                        // Blank text starts from the stored value; for a float slider in the
                        // default state that value can be NaN.
                        float current = inlineText.isBlank()
                                ? (getter != null ? getter.get() : defaultValue)
                                : Float.parseFloat(inlineText.trim());
                        // Uses the step, or 0.05 when there is no step. The result is reformatted
                        // to two decimals and fully selected, so the next digit replaces it.
                        float delta = step > 0.0f ? step : 0.05f;
                        current += key == GLFW.GLFW_KEY_UP ? delta : -delta;
                        if (!allowTypedOutsideRange) current = class_3532.method_15363(current, min, max);
                        inlineText = String.format(Locale.ROOT, "%.2f", current);
                        inlineCaret = inlineText.length();
                        inlineSelectionAll = true;
                    } catch (NumberFormatException ignored) {
                        // Keep current value when the typed text is not a number.
                    }
                    return true;
                }
                if (key == GLFW.GLFW_KEY_BACKSPACE) {
                    if (inlineSelectionAll) {
                        inlineText = "";
                        inlineCaret = 0;
                        inlineSelectionAll = false;
                    } else if (inlineCaret > 0 && !inlineText.isEmpty()) {
                        inlineText = inlineText.substring(0, inlineCaret - 1) + inlineText.substring(inlineCaret);
                        inlineCaret--;
                    }
                    return true;
                }
                if (key == GLFW.GLFW_KEY_DELETE) {
                    if (inlineSelectionAll) {
                        inlineText = "";
                        inlineCaret = 0;
                        inlineSelectionAll = false;
                    } else if (inlineCaret < inlineText.length()) {
                        // Delete removes the character after the caret, so the caret index stays
                        // where it is.
                        inlineText = inlineText.substring(0, inlineCaret) + inlineText.substring(inlineCaret + 1);
                    }
                    return true;
                }
                // The last argument is true only when typed values may leave the range or min is
                // below zero.
                String s = inlineNumberKeyText(key, true, allowTypedOutsideRange || min < 0f);
                if (s != null) {
                    if (inlineSelectionAll) {
                        inlineText = "";
                        inlineCaret = 0;
                        inlineSelectionAll = false;
                    }
                    if (inlineCaret < inlineText.length()) {
                        inlineText = inlineText.substring(0, inlineCaret) + s + inlineText.substring(inlineCaret);
                    } else {
                        inlineText = inlineText + s;
                    }
                    inlineCaret += s.length();
                }
                // Every other key is swallowed while editing, so screen shortcuts do not fire.
                return true;
            }
            return super.method_25404(event);
        }

        @Override
        public boolean method_25403(class_11909 event, double dragX, double dragY) {
            // Drags are ignored while the text field is open.
            if (inlineEditing) return true;
            if (event != null && field_22763 && field_22764 && event.method_74245() == 0
                    && Double.isFinite(defaultValue01) && isShiftDown()) {
                // This shift-drag reset opens an undo transaction that the left-button release in
                // method_25406 closes.
                composerBeginUndoTransactionForActiveScreen();
                this.field_22753 = defaultValue01;
                method_25344();
                this.method_25346();
                return true;
            }
            return super.method_25403(event, dragX, dragY);
        }

        /**
         * Applies a typed value; it may land outside [min, max] when the
         * {@code allowTypedOutsideRange} ctor flag is set. Returns an error message or null.
         */
        private String applyTypedValue(String s) {
            try {
                float v = Float.parseFloat(s);
                if (!Float.isFinite(v)) return "Invalid number.";
                // The transaction only opens once the text has parsed to a finite number.
                composerBeginUndoTransactionForActiveScreen();
                float next;
                // With allowTypedOutsideRange set, the value is stored exactly as typed: no step
                // rounding and no clamp. commitInlineEdit, by contrast, still rounds to the step.
                if (allowTypedOutsideRange) {
                    next = v;
                } else {
                    float stepped = step <= 0 ? v : Math.round(v / step) * step;
                    next = clamp(stepped, min, max);
                }
                if (setter != null) setter.accept(next);
                method_25346();
                // Typed values jump straight to the target with no slide.
                animValue = field_22753; // instant set
                composerEndUndoTransactionForActiveScreen();
                return null;
            } catch (NumberFormatException e) {
                composerEndUndoTransactionForActiveScreen();
                return "Invalid number.";
            }
        }

        /** Returns an error message when the typed value is outside [min, max], else null. */
        private String validateTypedRange(String s) {
            try {
                float v = Float.parseFloat(s);
                if (!Float.isFinite(v)) return "Invalid number.";
                // Bounds are inclusive and checked whatever allowTypedOutsideRange is set to.
                if (v < min || v > max) return "Value outside allowed range.";
                return null;
            } catch (NumberFormatException e) {
                return "Invalid number.";
            }
        }
    }

    /**
     * Int-valued slider with explicit min/max/step.
     */
    @Environment(EnvType.CLIENT)
    private static final class RangedIntSlider extends class_357 {
        private final IntSupplier getter;
        private final IntConsumer setter;
        private final int min, max, step;
        private final IntFunction<class_2561> label;
        // Smooth animation tracking the integer-quantized target -- animValue
        // lerps toward field_22753 once per frame, painting a sliding fill +
        // smooth knob across int jumps.
        private double animValue;
        private final double defaultValue01;
        private final int defaultValue;
        private boolean inlineEditing;
        private String inlineText = "";
        private int inlineCaret;
        private boolean inlineSelectionAll;

        private RangedIntSlider(int x, int y, int width, int height,
                                IntSupplier getter, IntConsumer setter,
                                int min, int max, int step,
                                IntFunction<class_2561> label,
                                int defaultValue) {
            super(x, y, width, height, class_2561.method_43473(), 0.0);
            this.getter = getter;
            this.setter = setter;
            this.min = min;
            this.max = max;
            this.step = step;
            this.label = label;
            this.defaultValue = defaultValue;
            // Math.max(1.0, ...) makes this a double division and keeps min == max from dividing
            // by zero; e.g. min 0, max 10, default 4 gives 0.4.
            this.defaultValue01 = (clamp(defaultValue, min, max) - min) / Math.max(1.0, (max - min));
            int got = getter != null ? getter.getAsInt() : min;
            int knob = clamp(got, min, max);
            // Set before method_25346 and copied into animValue so the first frame starts at the
            // current value.
            this.field_22753 = (knob - min) / Math.max(1.0, (max - min));
            this.animValue = field_22753;
            method_25346();
        }

        /**
         * Re-reads the getter and snaps field_22753 to the current config value.
         */
        void refreshFromConfig() {
            method_25346();
        }

        @Override
        protected void method_25346() {
            // Animation: record target, do NOT shift animValue. The actual animation
            // intent is carried by field_22753; the rendered animValue lerps toward
            // it on each frame in method_48579.
            int got = getter != null ? getter.getAsInt() : min;
            int knob = clamp(got, min, max);
            this.field_22753 = (knob - min) / Math.max(1.0, (max - min));
            if (label != null) {
                this.method_25355(label.apply(got));
            } else {
                this.method_25355(class_2561.method_43470(Integer.toString(got)));
            }
        }

        @Override
        protected void method_25344() {
            // Rounds to the nearest whole number first, then to the step; e.g. min 0, max 10, step
            // 3, field_22753 0.95 gives round(9.5) = 10, then round(3.33) * 3 = 9. A step of 1 or
            // less skips the step rounding.
            int raw = (int) Math.round(min + (max - min) * this.field_22753);
            // Step rounding is measured from 0, not from min, so with min 1 and step 3 the values
            // land on 0, 3, 6, and so on before clamping.
            int stepped = step <= 1 ? raw : ((int) Math.round((double) raw / step)) * step;
            int clamped = clamp(stepped, min, max);
            this.field_22753 = (clamped - min) / Math.max(1.0, max - min);
            if (setter != null) setter.accept(clamped);
            method_25346();
        }

        private static int clamp(int v, int min, int max) {
            return Math.max(min, Math.min(max, v));
        }

        @Override
        public void method_48579(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
            // Re-read the value each frame unless the user is typing.
            if (!inlineEditing) {
                this.method_25346();
            }

            if (inlineEditing) {
                this.animValue = this.field_22753;
                renderGlassySliderInlineEdit(guiGraphics,
                        method_46426(),
                        method_46427(),
                        method_25368(),
                        method_25364(),
                        inlineText,
                        "",
                        inlineCaret,
                        inlineSelectionAll,
                        field_22763,
                        this.field_22753,
                        defaultValue01);
                // Returns early so the lerp below does not run while typing.
                return;
            }
            double speed = field_22762 ? 0.55 : 0.30;
            animValue = class_3532.method_16436(speed, animValue, field_22753);
            renderGlassySlider(guiGraphics,
                    mouseX, mouseY,
                    method_46426(),
                    method_46427(),
                    method_25368(),
                    method_25364(),
                    animValue,
                    defaultValue01,
                    method_25369(),
                    field_22763,
                    field_22762);
        }

        @Override
        public boolean method_25402(class_11909 event, boolean doubleClick) {
            if (event != null && inlineEditing && event.method_74245() == 0
                    && !method_25405(event.comp_4798(), event.comp_4799())) {
                return commitInlineEdit();
            }
            if (event != null && field_22763 && field_22764 && event.method_74245() == 0
                    && sliderInlineHotspot(this, event.comp_4798(), event.comp_4799())
                    && !isShiftDown()) {
                if (doubleClick) {
                    int initial = getter != null ? getter.getAsInt() : min;
                    beginInlineEdit(Integer.toString(initial));
                }
                return true;
            }
            // Unlike the float slider, this reset has no default-availability check and opens no
            // undo transaction.
            if (event != null && field_22763 && field_22764 && event.method_74245() == 0
                    && method_25405(event.comp_4798(), event.comp_4799())
                    && isShiftDown()) {
                this.field_22753 = defaultValue01;
                method_25344();
                this.method_25346();
                return true;
            }
            return super.method_25402(event, doubleClick);
        }

        @Override
        public boolean method_25403(class_11909 event, double dragX, double dragY) {
            if (inlineEditing) return true;
            if (event != null && field_22763 && field_22764 && event.method_74245() == 0
                    && isShiftDown()) {
                this.field_22753 = defaultValue01;
                method_25344();
                this.method_25346();
                return true;
            }
            return super.method_25403(event, dragX, dragY);
        }

        private void beginInlineEdit(String text) {
            inlineEditing = true;
            inlineText = text != null ? text : "";
            inlineCaret = inlineText.length();
            inlineSelectionAll = true;
            class_310 mc = class_310.method_1551();
            if (mc != null && mc.field_1755 != null) {
                mc.field_1755.method_25395(this);
            }
            this.method_25365(true);
        }

        private boolean commitInlineEdit() {
            try {
                // Overflowing or non-numeric text throws NumberFormatException, and the stored
                // value is left unchanged.
                int v = Integer.parseInt(inlineText.trim());
                // Clamped before and after step rounding because rounding can push the value past
                // max.
                v = clamp(v, min, max);
                if (step > 1) {
                    v = ((int) Math.round((double) v / step)) * step;
                    v = clamp(v, min, max);
                }
                if (setter != null) setter.accept(v);
                method_25346();
            } catch (NumberFormatException ignored) {
                // Keep current value when the typed text is not a number.
            }
            inlineEditing = false;
            inlineSelectionAll = false;
            this.method_25365(false);
            return true;
        }

        @Override
        public void method_25365(boolean focused) {
            if (!focused && inlineEditing) {
                commitInlineEdit();
            } else {
                super.method_25365(focused);
            }
        }

        @Override
        public boolean method_25404(class_11908 event) {
            if (inlineEditing && event != null) {
                int key = event.comp_4795();
                if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                    return commitInlineEdit();
                }
                if (key == GLFW.GLFW_KEY_ESCAPE) {
                    inlineEditing = false;
                    inlineSelectionAll = false;
                    this.method_25365(false);
                    return true;
                }
                if (isCtrlDown() && key == GLFW.GLFW_KEY_A) {
                    inlineCaret = inlineText.length();
                    inlineSelectionAll = true;
                    return true;
                }
                if (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_RIGHT
                        || key == GLFW.GLFW_KEY_HOME || key == GLFW.GLFW_KEY_END) {
                    inlineSelectionAll = false;
                    inlineCaret = WwSettingsScreen.inlineEditMoveCaret(inlineText, inlineCaret, key);
                    return true;
                }
                if (key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_DOWN) {
                    try {
                        int current = inlineText.isBlank()
                                ? (getter != null ? getter.getAsInt() : defaultValue)
                                : Integer.parseInt(inlineText.trim());
                        // Arrow keys move by at least 1 and always clamp into [min, max]. They
                        // only change the text; nothing is stored until commit.
                        int delta = Math.max(1, step);
                        current = clamp(current + (key == GLFW.GLFW_KEY_UP ? delta : -delta), min, max);
                        inlineText = Integer.toString(current);
                        inlineCaret = inlineText.length();
                        inlineSelectionAll = true;
                    } catch (NumberFormatException ignored) {
                        // Keep current value when the typed text is not a number.
                    }
                    return true;
                }
                if (key == GLFW.GLFW_KEY_BACKSPACE) {
                    if (inlineSelectionAll) {
                        inlineText = "";
                        inlineCaret = 0;
                        inlineSelectionAll = false;
                    } else if (inlineCaret > 0 && !inlineText.isEmpty()) {
                        inlineText = inlineText.substring(0, inlineCaret - 1) + inlineText.substring(inlineCaret);
                        inlineCaret--;
                    }
                    return true;
                }
                if (key == GLFW.GLFW_KEY_DELETE) {
                    if (inlineSelectionAll) {
                        inlineText = "";
                        inlineCaret = 0;
                        inlineSelectionAll = false;
                    } else if (inlineCaret < inlineText.length()) {
                        inlineText = inlineText.substring(0, inlineCaret) + inlineText.substring(inlineCaret + 1);
                    }
                    return true;
                }
                // Passes false where the float slider passes true, and allows negatives only when
                // min is below zero.
                String s = inlineNumberKeyText(key, false, min < 0);
                if (s != null) {
                    if (inlineSelectionAll) {
                        inlineText = "";
                        inlineCaret = 0;
                        inlineSelectionAll = false;
                    }
                    if (inlineCaret < inlineText.length()) {
                        inlineText = inlineText.substring(0, inlineCaret) + s + inlineText.substring(inlineCaret);
                    } else {
                        inlineText = inlineText + s;
                    }
                    inlineCaret += s.length();
                }
                return true;
            }
            return super.method_25404(event);
        }

        private String applyTypedInt(String s) {
            try {
                int v = Integer.parseInt(s);
                // Clamps to 0..100000 rather than to min/max; e.g. -5 stores 0 and 200000 stores
                // 100000.
                v = Math.max(0, Math.min(100000, v));
                if (setter != null) setter.accept(v);
                method_25346();
                return null;
            } catch (NumberFormatException e) {
                return "Invalid number.";
            }
        }
    }

    /**
     * Logarithmic exponent slider: equal drag distance is additive in {@code ln(exponent)}.
     * Display remains linear exponent (≈two decimals).
     */
    @Environment(EnvType.CLIENT)
    static final class WaypointScaleExponentSlider extends net.minecraft.class_357 {
        private static final double UI_MIN = 0.01;
        private static final double UI_MAX = 0.60;
        private static final double LN_MIN = Math.log(UI_MIN);
        private static final double LN_RANGE = Math.log(UI_MAX) - LN_MIN;

        private final DoubleSupplier getter;
        private final DoubleConsumer setter;

        private double animValue;
        private final double defaultValue01;
        private final double defaultExponent;

        WaypointScaleExponentSlider(int x, int y, int width, int height, DoubleSupplier getter, DoubleConsumer setter,
                double defaultExponent) {
            super(x, y, width, height, class_2561.method_43473(), 0.0);
            this.getter = getter;
            this.setter = setter;
            this.defaultExponent = defaultExponent;
            refreshFromConfig();
            // Seeding the animated position after refreshFromConfig keeps the thumb from sweeping
            // in from 0 on first render.
            this.animValue = this.field_22753;
            this.defaultValue01 = exponentToSlider(defaultExponent);
        }

        void refreshFromConfig() {
            double exp = this.getter != null ? this.getter.getAsDouble() : 0.01;
            // A non-positive stored exponent, or no getter, is shown as the lower end of the
            // slider.
            if (exp <= 0.0) exp = 0.01;
            this.field_22753 = exponentToSlider(exp);
            this.method_25346();
        }

        @Override
        protected void method_25346() {
            double exp = sliderToExponent(this.field_22753);
            this.method_25355(class_2561.method_43470(formatExponentForUi(exp)));
        }

        @Override
        protected void method_25344() {
            double exp = sliderToExponent(this.field_22753);
            if (this.setter != null) this.setter.accept(exp);
        }

        @Override
        public void method_48579(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
            // animValue trails field_22753 and is what gets drawn. The factor is larger while
            // field_22762 is set.
            double speed = this.field_22762 ? 0.55 : 0.30;
            this.animValue = class_3532.method_16436(speed, this.animValue, this.field_22753);
            renderGlassySlider(guiGraphics, mouseX, mouseY,
                    this.method_46426(), this.method_46427(), this.method_25368(), this.method_25364(),
                    this.animValue, this.defaultValue01, this.method_25369(), this.field_22763, this.field_22762);
        }

        @Override
        public boolean method_25402(class_11909 event, boolean doubleClick) {
            // Shift-click with button code 0 resets to the default and returns true, so super
            // never moves the value to the pointer.
            if (event != null
                    && this.field_22763 && this.field_22764
                    && event.method_74245() == 0
                    && this.method_25405(event.comp_4798(), event.comp_4799())
                    && WwSettingsScreen.isShiftDown()) {
                this.field_22753 = this.defaultValue01;
                this.method_25344();
                this.method_25346();
                return true;
            }
            return super.method_25402(event, doubleClick);
        }

        @Override
        public boolean method_25403(class_11909 event, double dragX, double dragY) {
            // Holding shift while dragging keeps the value at the default instead of following the
            // drag.
            if (event != null
                    && this.field_22763 && this.field_22764
                    && event.method_74245() == 0
                    && WwSettingsScreen.isShiftDown()) {
                this.field_22753 = this.defaultValue01;
                this.method_25344();
                this.method_25346();
                return true;
            }
            return super.method_25403(event, dragX, dragY);
        }

        /** Map slider value [0,1] to exponent using log-space additive stepping (UI min/max). */
        private static double sliderToExponent(double value01) {
            double p = class_3532.method_15350(value01, 0.0, 1.0);
            // Even spacing in ln space: slider 0.5 gives exp(ln 0.01 + 0.5 * ln 60) ≈ 0.077, the
            // geometric mean of 0.01 and 0.60, not the linear midpoint 0.305.
            double logX = LN_MIN + p * LN_RANGE;
            return Math.exp(logX);
        }

        private static double exponentToSlider(double exponent) {
            // Clamping before Math.log keeps the log finite, so any stored exponent maps into
            // [0,1].
            double exp = class_3532.method_15350(exponent, UI_MIN, UI_MAX);
            double t = (Math.log(exp) - LN_MIN) / LN_RANGE;
            return class_3532.method_15350(t, 0.0, 1.0);
        }

        /**
         * Up to two decimals, trailing zeros trimmed (e.g. {@code 0.02} → {@code "0.02"},
         * {@code 0.50} → {@code "0.5"}).
         */
        private static String formatExponentForUi(double exponent) {
            if (!Double.isFinite(exponent)) return "?";
            // Locale.ROOT guarantees a '.' separator, which the trimming below relies on. Because
            // %.2f always has a decimal point, only fraction zeros are cut: "10.00" becomes "10"
            // and "0.00" becomes "0".
            String raw = String.format(Locale.ROOT, "%.2f", exponent);
            int i = raw.length();
            while (i > 0 && raw.charAt(i - 1) == '0') i--;
            if (i > 0 && raw.charAt(i - 1) == '.') i--;
            return raw.substring(0, Math.max(1, i));
        }

        /** Apply parsed value; returns null on success, or error message. */
        private String applyTypedValue(String s) {
            try {
                double v = Double.parseDouble(s);
                if (!Double.isFinite(v) || v <= 0.0) return "Enter a positive number.";
                // Out-of-range input is clamped and accepted here, while checkTypedValue rejects
                // it. Both reject non-positive, non-finite and unparsable text with the same
                // messages.
                double clamped = class_3532.method_15350(v, UI_MIN, UI_MAX);
                if (this.setter != null) this.setter.accept(clamped);
                // This reads the value back through the getter, so the slider shows what the
                // setter actually stored.
                this.refreshFromConfig();
                // The animation is snapped to the new value so typed input shows immediately.
                this.animValue = this.field_22753;
                return null;
            } catch (NumberFormatException e) {
                return "Invalid number.";
            }
        }

        /** Validates typed input; returns null if valid, or error message. */
        private static String checkTypedValue(String s) {
            double v;
            try {
                v = Double.parseDouble(s);
                if (!Double.isFinite(v) || v <= 0.0) return "Enter a positive number.";
            } catch (NumberFormatException e) {
                return "Invalid number.";
            }
            if (v < UI_MIN || v > UI_MAX) return "Value outside allowed range.";
            return null;
        }
    }
}
