package com.rennotec.client;

import com.rennotec.client.label.compose.IconElement;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.LabelCompositions;
import com.rennotec.client.label.preset.BuiltInPresets;
import com.rennotec.client.label.preset.LabelGlobals;
import com.rennotec.client.sharing.ReceivedLabelAppearance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plain settings holder with public mutable fields; the initializers give the values a fresh
 * config starts with. Several settings use boxed types that start at null, so an unset value can
 * be told apart from a chosen one.
 */
public class ModConfig {
    public enum WaypointMenuSortOrder {PROXIMITY, ALPHABETICAL, CUSTOM}
    public enum WaypointRenderMode { ALL, LABELS_ONLY, BLOCKS_ONLY, NONE }
    public enum LabelStyle { TEXT, ICON }
    public enum LabelBillboardMode { CAMERA, FIXED }
    public enum LabelItemTransform { GUI, FIXED, GROUND }
    public enum ToggleSneakIndicatorMode { OFF, WHEN_CRAWLING, ALWAYS }
    /**
     * Controls how animations and hover effects are applied across mod UI menus.
     * <ul>
     *   <li>{@link #ALL} — all animations and hover effects (default).</li>
     *   <li>{@link #REDUCED} — hover effects and screen-entry fade-in only; no expand/collapse animations.</li>
     *   <li>{@link #NONE} — no animations at all; everything is instant.</li>
     * </ul>
     */
    public enum UiAnimationMode { ALL, REDUCED, NONE }

    // Rendering
    /**
     * Maximum distance (in blocks) at which waypoint labels and icons are drawn.
     * Waypoints beyond this range are not rendered at all.
     * Default: 16384.
     */
    public double maxWaypointRenderDistance = 16384.0;
    /** What aspects of waypoints to render: all, labels only, blocks only, or none. Null until set. */
    public WaypointRenderMode waypointRenderMode = null;
    /**
     * When true, waypoint labels are rendered through terrain (skipping the depth test), so they remain
     * visible while the player is hidden behind hills, buildings, caves, etc.
     */
    public boolean renderThroughWalls = false;
    /**
     * When false, block waypoints always render as sprites/labels instead of 3-D block models, regardless of
     * distance. Default: true.
     */
    public boolean useBlockModel = true;
    // Label
    /** Icon vs text label style. */
    public LabelStyle labelStyle = LabelStyle.TEXT;
    /**
     * Global rule for whether waypoint label text/icons are coloured to match their waypoint.
     * Default: false.
     */
    public boolean colorLabels = false;
    /** Default label type applied to newly created waypoints. */
    public Waypoint.LabelType defaultLabelType = Waypoint.LabelType.INITIAL;
    /** Default icon/label mode. */
    public Waypoint.IconLabelMode defaultIconLabelMode = Waypoint.IconLabelMode.BLOCK;
    /** Capitalize first letter when using INITIAL label type. Default: true. */
    public boolean initialAlwaysCapitalize = true;
    /** Show faint grey background squares behind INITIAL-type labels. Default: true. */
    public boolean initialSquareBackground = true;
    /**
     * Fallback item ID for the ICON label type when block-breaking context is unavailable
     * (e.g. right-click label editing from the waypoint menu).
     */
    public String labelIconFallbackId = "minecraft:grass_block";
    /**
     * Default text shown when the text-entry label option is selected in the label editor.
     * An empty string (the default) leaves the text field blank.
     */
    public String labelTextDefaultName = "";
    /**
     * Block item IDs pinned to the top row of the label editor block picker.
     */
    public List<String> pinnedBlockIcons = new ArrayList<>();
    /**
     * Paths of custom PNG icons pinned to the top row of the label editor custom-icon picker.
     */
    public List<String> pinnedCustomIcons = new ArrayList<>();

    // Hoplite integration
    /** Global Hoplite integration toggle. */
    public boolean hopliteEnabled = true;
    /** Enables Hoplite party/private-folder support. */
    public boolean hoplitePartyManagement = true;
    /** New waypoint default for party mode. */
    public boolean hopliteNewWaypointsToParty = true;
    /** Default colour for the party-managed private folder. */
    public int hoplitePartyPersonalFolderColor = 0xB15AE9;
    /** Legacy single linked party id. */
    public String hopliteLinkedPartyId = "";
    /** Explicit party-id-to-link mapping keyed by Hoplite party id. */
    public Map<String, String> hopliteLinkedPartyIds = new HashMap<>();
    public boolean hopliteAllowPartyWarp = true;

    // Defaults for new waypoints
    public enum DefaultColorRule { FIXED, RANDOM, INHERIT }
    /**
     * When unified, all displays share the same defaults.
     * When separate, each display has its own independent defaults.
     */
    public enum DefaultsMode { UNIFIED, SEPARATE }

    /** Full set of defaults applied when a new waypoint is created, with a display target. */
    public static final class TypeDefaults {
        public Waypoint.DisplayMode displayMode = Waypoint.DisplayMode.BOTH;
        public Waypoint.LabelType labelType = Waypoint.LabelType.INITIAL;
        public DefaultColorRule colorRule = DefaultColorRule.RANDOM;
        public int fixedColorRgb = 0xFFFFFF;
        public String iconId = "rennotec:default_block";
        public String defaultLabelPresetId = "";
        public boolean hiddenLabel = false;
        public boolean overrideLabelStylist = false;
        public boolean showDistance = true;
        public boolean blockThroughWalls = false;
        public boolean extraOptions = false;

        /**
         * These start at -1, outside the 0–100 percent range, and the boxed Float fields below
         * start at null. The matching global settings start at 100, 10, 2.0 and 1.0.
         */
        public int outlineOpacityPercent = -1;
        public int fillOpacityPercent = -1;
        /**
         * Boxed Float rather than float, so the field can hold null.
         */
        public Float outlineThickness = null;
        public Float iconScale = null;

        public Float labelEyeOffset = null;
        public Float labelFadeStartBlocks = null;
        public Float labelFadeEndBlocks = null;

        public TypeDefaults() {}

        /**
         * Copies all fields from source; a null source leaves the new instance at its initial
         * values.
         */
        public TypeDefaults(TypeDefaults source) { copyFrom(source); }

        public TypeDefaults copy() { return new TypeDefaults(this); }

        /**
         * Copies every field one by one, so a field added to TypeDefaults must also be copied
         * here, or copy() and the copy constructor will drop it. The Float and String fields are
         * immutable in Java, so copies can share those references without harm.
         */
        public void copyFrom(TypeDefaults source) {
            // A null source leaves this object unchanged instead of throwing, and copying onto
            // itself is skipped.
            if (source == null || source == this) return;
            this.displayMode = source.displayMode;
            this.labelType = source.labelType;
            this.colorRule = source.colorRule;
            this.fixedColorRgb = source.fixedColorRgb;
            this.iconId = source.iconId;
            this.defaultLabelPresetId = source.defaultLabelPresetId;
            this.hiddenLabel = source.hiddenLabel;
            this.overrideLabelStylist = source.overrideLabelStylist;
            this.showDistance = source.showDistance;
            this.blockThroughWalls = source.blockThroughWalls;
            this.extraOptions = source.extraOptions;
            this.outlineOpacityPercent = source.outlineOpacityPercent;
            this.fillOpacityPercent = source.fillOpacityPercent;
            this.outlineThickness = source.outlineThickness;
            this.iconScale = source.iconScale;
            this.labelEyeOffset = source.labelEyeOffset;
            this.labelFadeStartBlocks = source.labelFadeStartBlocks;
            this.labelFadeEndBlocks = source.labelFadeEndBlocks;
        }
    }

    // === Creation defaults ===
    /** Defaults for newly created single waypoints. */
    public TypeDefaults singleWaypointDefaults = defaultSingleWaypointDefaults();
    /** Defaults for newly created clumps. */
    public TypeDefaults clumpDefaults = defaultClumpDefaults();
    /** Defaults for newly created groups. */
    public TypeDefaults groupDefaults = defaultGroupDefaults();
    /** Whether defaults are unified across all waypoint types or tracked per-type. */
    public DefaultsMode defaultsMode = DefaultsMode.UNIFIED;

    /**
     * These assignments repeat TypeDefaults' own initial values, so single-waypoint defaults equal
     * a fresh TypeDefaults. Clump and group defaults are built on top of this result.
     */
    private static TypeDefaults defaultSingleWaypointDefaults() {
        TypeDefaults d = new TypeDefaults();
        d.displayMode = Waypoint.DisplayMode.BOTH;
        d.labelType = Waypoint.LabelType.INITIAL;
        d.colorRule = DefaultColorRule.RANDOM;
        d.showDistance = true;
        d.blockThroughWalls = false;
        return d;
    }
    /**
     * Clump defaults equal single-waypoint defaults; the displayMode line sets the value it
     * already has.
     */
    private static TypeDefaults defaultClumpDefaults() {
        TypeDefaults d = defaultSingleWaypointDefaults();
        d.displayMode = Waypoint.DisplayMode.BOTH;
        return d;
    }
    /**
     * Groups differ from single waypoints only in showing the label alone and using TEXT labels;
     * the colour rule stays RANDOM.
     */
    private static TypeDefaults defaultGroupDefaults() {
        TypeDefaults d = defaultSingleWaypointDefaults();
        d.displayMode = Waypoint.DisplayMode.LABEL_ONLY;
        d.labelType = Waypoint.LabelType.TEXT;
        d.colorRule = DefaultColorRule.RANDOM;
        return d;
    }

    /**
     * Plain holder for special-waypoint appearances. It has no copy method, and its
     * labelComposition and labelGlobals are mutable objects held by reference.
     */
    public static final class HopliteAppearance {
        public Waypoint.DisplayMode displayMode = Waypoint.DisplayMode.BOTH;
        public Waypoint.LabelType labelType = Waypoint.LabelType.INITIAL;
        public DefaultColorRule colorRule = DefaultColorRule.FIXED;
        public int fixedColorRgb = 0xFFFFFF;
        public String iconId = "minecraft:grass_block";
        public boolean showDistance = true;
        public boolean blockThroughWalls = false;
        public Float labelFadeStartBlocks = null;
        public Float labelFadeEndBlocks = null;
        public int outlineOpacityPercent = -1;
        public int fillOpacityPercent = -1;
        public Float outlineThickness = null;
        public Float iconScale = null;
        public LabelComposition labelComposition = null;
        public LabelGlobals labelGlobals = null;
        public String customIconFile = "";
        public String waypointName = "";

        public HopliteAppearance() {}
    }

    /**
     * Each ModConfig calls the factories, so each gets its own HopliteAppearance objects rather
     * than sharing one.
     */
    public HopliteAppearance hopliteSupplyDropAppearance = defaultHopliteSupplyDropAppearance();
    public HopliteAppearance hopliteAutoPickAppearance = defaultHopliteAutoPickAppearance();
    public HopliteAppearance deathWaypointAppearance = defaultDeathWaypointAppearance();

    /**
     * Boxed Boolean, so null can stand apart from true and false; all three start at null.
     */
    public Boolean deathWaypointDeleteOnArrivalDefault = null;
    public Boolean hopliteSupplyDropDeleteOnArrivalDefault = null;
    public Boolean hopliteAutoPickDeleteOnArrivalDefault = null;

    /**
     * Fade start is larger than fade end. With 15 and 10, the label begins fading when the player
     * comes within 15 blocks and is fully hidden within 10. Outline and fill opacity are set to 0
     * here, while the AutoPick appearance leaves them at -1.
     */
    public static HopliteAppearance defaultHopliteSupplyDropAppearance() {
        HopliteAppearance a = new HopliteAppearance();
        a.displayMode = Waypoint.DisplayMode.LABEL_ONLY;
        a.labelType = Waypoint.LabelType.STYLIST;
        a.colorRule = DefaultColorRule.FIXED;
        a.fixedColorRgb = 0xFFAA00;
        a.iconId = "minecraft:grass_block";
        a.customIconFile = "supply_drop.png";
        a.waypointName = "Supply Drop <#>";
        a.showDistance = true;
        a.blockThroughWalls = false;
        a.labelFadeStartBlocks = 15f;
        a.labelFadeEndBlocks = 10f;
        a.outlineOpacityPercent = 0;
        a.fillOpacityPercent = 0;
        // The composition gets the grass block as its item icon but draws from the custom file
        // "supply_drop.png", matching customIconFile above.
        a.labelComposition = defaultSpecialIconComposition(IconElement.Source.CUSTOM, "minecraft:grass_block", "supply_drop.png");
        // Must run after the fade fields are set above. The globals take the current Float values,
        // so moving this earlier would hand them null. Later edits to a.labelFadeStartBlocks or
        // a.labelFadeEndBlocks do not reach the globals.
        a.labelGlobals = defaultSpecialIconGlobals(a.labelFadeStartBlocks, a.labelFadeEndBlocks);
        return a;
    }

    /**
     * Unlike the supply drop and death appearances, this one renders through walls and keeps
     * outline and fill opacity at their starting value of -1. Labels fade between 3 and 1.5
     * blocks.
     */
    public static HopliteAppearance defaultHopliteAutoPickAppearance() {
        HopliteAppearance a = new HopliteAppearance();
        a.displayMode = Waypoint.DisplayMode.BOTH;
        a.labelType = Waypoint.LabelType.STYLIST;
        a.colorRule = DefaultColorRule.FIXED;
        a.fixedColorRgb = 0x8B5A2B;
        a.iconId = "rennotec:autopick";
        a.customIconFile = "autopick.png";
        a.waypointName = "AutoPick";
        a.showDistance = true;
        a.blockThroughWalls = true;
        a.labelFadeStartBlocks = 3.0f;
        a.labelFadeEndBlocks = 1.5f;
        // The composition's item icon is the grass block, not the "rennotec:autopick" iconId set
        // above; the picture comes from "autopick.png".
        a.labelComposition = defaultSpecialIconComposition(IconElement.Source.CUSTOM, "minecraft:grass_block", "autopick.png");
        a.labelGlobals = defaultSpecialIconGlobals(a.labelFadeStartBlocks, a.labelFadeEndBlocks);
        return a;
    }

    /**
     * Death labels use the FIRST_LETTER icon source with an empty custom icon file, and
     * customIconFile keeps its empty starting value. Labels fade between 7.5 and 5 blocks.
     */
    public static HopliteAppearance defaultDeathWaypointAppearance() {
        HopliteAppearance a = new HopliteAppearance();
        a.displayMode = Waypoint.DisplayMode.LABEL_ONLY;
        a.labelType = Waypoint.LabelType.STYLIST;
        a.colorRule = DefaultColorRule.FIXED;
        a.fixedColorRgb = 0xC8C8C8;
        a.iconId = "minecraft:grass_block";
        a.waypointName = "\u2620 <status> Death";
        a.showDistance = true;
        a.blockThroughWalls = false;
        a.labelFadeStartBlocks = 7.5f;
        a.labelFadeEndBlocks = 5f;
        a.outlineOpacityPercent = 0;
        a.fillOpacityPercent = 0;
        a.labelComposition = defaultSpecialIconComposition(IconElement.Source.FIRST_LETTER, "minecraft:grass_block", "");
        a.labelGlobals = defaultSpecialIconGlobals(a.labelFadeStartBlocks, a.labelFadeEndBlocks);
        return a;
    }

    /**
     * Starts from the "builtin.icon" preset composition and falls back to the default composition
     * when that preset yields null. The icon overrides apply only when the composition has an icon
     * element; otherwise it is returned as found. Null arguments fall back: a null source becomes
     * FIRST_LETTER, a null or blank iconId becomes "minecraft:grass_block", and a null
     * customIconFile becomes "".
     */
    private static LabelComposition defaultSpecialIconComposition(IconElement.Source source, String iconId, String customIconFile) {
        LabelComposition comp = com.rennotec.client.label.preset.BuiltInPresets.compositionFor("builtin.icon");
        if (comp == null) comp = LabelCompositions.defaultComposition();
        if (comp.icon != null) {
            comp.icon.source = source != null ? source : IconElement.Source.FIRST_LETTER;
            comp.icon.iconId = iconId != null && !iconId.isBlank() ? iconId : "minecraft:grass_block";
            comp.icon.customIconFile = customIconFile != null ? customIconFile : "";
            // Always forces the initial to upper case, whatever the preset held.
            comp.icon.capitalizeInitial = true;
        }
        return comp;
    }

    /**
     * Starts from the "builtin.icon" preset globals, or from a new LabelGlobals when none exist.
     * Both fade values always overwrite what the preset held, and are set to null when null is
     * passed.
     */
    private static LabelGlobals defaultSpecialIconGlobals(Float fadeStart, Float fadeEnd) {
        LabelGlobals globals = com.rennotec.client.label.preset.BuiltInPresets.globalsFor("builtin.icon");
        if (globals == null) globals = new LabelGlobals();
        globals.labelFadeStartBlocks = fadeStart;
        globals.labelFadeEndBlocks = fadeEnd;
        return globals;
    }

    /**
     * Background padding multiplier.
     * Larger values = more padding around label text/icons. Default: 1.0.
     */
    public float labelBgPad = 1.0f;
    /** Label text/icon scale multiplier. 1.0 = default. */
    public float labelContentScale = 1.0f;
    /** Distance number label scale multiplier. 1.0 = default. */
    public float distanceContentScale = 1.0f;
    /** Vertical eye offset for label positioning. */
    public float labelEyeOffset = 2.5f;
    /** Distance threshold (blocks) for collapsing nearby waypoints into a clump. Default: 32. */
    public float groupCollapseDistance = 32.0f;
    /** Show approximate distance on world labels. */
    public boolean showDistance = true;
    /**
     * When true (default), the distance suffix is appended to all labels (normal, icon, stylist).
     * When false, the distance is shown as a separate number label just below
     * each waypoint label. This option only takes effect when {@link #showDistance} is also true.
     */
    public boolean alwaysShowDistance = true;
    /**
     * When {@link #alwaysShowDistance} is false, the distance number label is hidden once
     * the player comes within this many blocks of the waypoint. Set to 0 (the default) to
     * never hide the distance label by proximity. Has no effect when
     * {@link #alwaysShowDistance} is true.
     */
    public int hideWaypointsDistanceThreshold = 0;
    /**
     * Distance thresholds used when the player cycles per-waypoint visibility via the
     * toggle-hidden key.  Each entry is a proximity distance in blocks (same semantics as
     * {@link #hideWaypointsDistanceThreshold}).
     * <p>
     * Two special sentinel values may appear anywhere in the list (not just at the end):
     * <ul>
     *   <li>{@code -1} — waypoint is <em>enabled</em> and <em>distance visible</em> (default state)</li>
     *   <li>{@code 0}  — waypoint is <em>enabled</em> and <em>distance hidden</em></li>
     * </ul>
     * Positive values represent proximity thresholds: the waypoint is auto-hidden when the
     * player is within that many blocks and re-shown when the player moves farther away.
     * Pressing the key advances to the next entry in the list, wrapping around at the end.
     */
    public int[] hideWaypointCycleThresholds = {-1, 0};
    /** When true, clump editor defaults to the full editing UI. When false, defaults to the simplified
     *  hidden-state viewer. */
    public boolean clumpEditDefault = true;

    /**
     * Controls the assignment of random colours to newly created waypoints, clumps, and groups.
     * {@link #ON} — all types get random colours (default).
     * {@link #CLUMPS_ONLY} — clumps get random colours; individual waypoints and groups use the black fallback.
     * {@link #OFF} — only individual (single) waypoints get random colours; clumps and groups use the black fallback.
     */
    public enum RandomColorsMode { OFF, ON, CLUMPS_ONLY }

    public RandomColorsMode randomColorsMode = RandomColorsMode.ON;

    /**
     * Colour used as the preview stylist colour in the label style editor.  Default: #4CA2FF.
     */
    public int labelStylistPreviewColorRgb = 0x4CA2FF;

    /**
     * The default label composition used for new waypoints when the label type is STYLIST
     * and no per-waypoint override is present.  {@code null} until synthesised.
     */
    public LabelComposition defaultLabelComposition = null;

    /**
     * ID of the most recently applied or custom-saved label preset (built-in or custom).
     * Empty string means no preset is active.
     */
    public String activeLabelPresetId = "";

    /**
     * Ensures a usable default composition exists. If it is missing, it is synthesised
     * from the legacy flags so older configs keep their visual style.
     *
     * @return true if the composition was synthesised and the config should be saved
     */
    public boolean ensureLabelComposition() {
        // An existing composition is kept as is. Synthesis from the legacy flags happens only
        // while the field is null, so later changes to those flags do not reach it. Returns true
        // only on the call that fills it.
        if (defaultLabelComposition != null) return false;
        defaultLabelComposition = LabelCompositions.fromLegacy(this);
        return true;
    }
    // mod gui stuff
    /** When true, mod GUI windows use a fixed scale immune to Minecraft's GUI Scale setting.
     *  When false, windows scale with the player's chosen GUI Scale so they may appear larger. */
    public boolean ignoreMinecraftGuiScale = true;
    /** GUI scale multiplier applied to the waypoint management menu. Default: 2.0. */
    public float waypointMenuGuiScale = 2.0f;

    // Hoplite auto supply-drop waypoints
    /** When true, Hoplite supply drops automatically create a waypoint. */
    public boolean hopliteAutoSupplyDropWaypoints = true;
    /** When true, AutoPick creates a waypoint. */
    public boolean hopliteAutoPickCreatesWaypoint = true;

    // Foliage bypass (target-highlighting mixin)
    /**
     * Controls whether the target-highlighting block lookup ignores leaves/foliage.
     * <ul>
     *   <li>{@code null} (default) — not yet user-configured.</li>
     *   <li>{@code false} — foliage blocks block the crosshair as normal.</li>
     *   <li>{@code true} — foliage is ignored; the block behind leaves is targeted instead.</li>
     * </ul>
     */
    public Boolean targetIgnoresFoliage = null;

    // Death waypoints
    /**
     * Master toggle for client-side death waypoints. When true, a waypoint is
     * automatically created at the player's position each time they die.
     * Default: false.
     */
    public boolean deathWaypoints = false;
    /**
     * Cap on the number of active death waypoints retained at once.
     * When exceeded, the oldest death waypoint(s) are evicted. Default: 8.
     */
    public int deathWaypointLimit = 8;

    /**
     * IDs of death waypoints that were automatically hidden when their player
     * respawned. Persisted so visibility survives restarts.
     */
    public java.util.ArrayList<String> deathWaypointsAutoHiddenIds = new java.util.ArrayList<>();

    // Sign editing
    /**
     * When true (default), double-right-clicking a text label opens a custom text editor instead of
     * the vanilla sign-editing GUI.
     */
    public boolean signGuiPopup = true;

    // Extras
    /** Master switch for the extra features. Null while still undecided (see ExtraFeatures). */
    public Boolean extrasEnabled = null;
    /** Shows the client account in place of the local player in player listings (see NickHider). */
    public boolean nickHider = false;
    /** Set once the sneak key bindings were moved over to Toggle Sneak (see SneakKeybindMigration). */
    public boolean sneakKeybindsMigrated = false;

    /** Notification categories and popup duration. */
    public NotificationPreferences notificationPreferences = new NotificationPreferences();

    /** Keys of the Settings sections the user collapsed. */
    public Set<String> collapsedSettingsSections = new LinkedHashSet<>();

    // Toggle Sneak Improvements
    /** Master toggle for Toggle Sneak improvements. Not persisted. */
    public transient boolean toggleSneakImprovements = true;
    /** When true, Toggle Sneak stays sneaked inside containers instead of auto-disengaging. */
    public Boolean toggleSneakStaySneakedInContainers = null;
    /** Enables improved Toggle Sneak interactions. */
    public Boolean toggleSneakBetterInteractions = null;
    /** When true, the sneak keybind is overridden for Toggle Sneak. */
    public boolean sneakKeybindOverrides = false;
    /** When true, display the crawling indicator instead of the normal Toggle Sneak indicator. */
    public boolean crawlToggleSneakIndicator = false;
    /** When to display the Toggle Sneak sneak indicator. */
    public ToggleSneakIndicatorMode toggleSneakIndicatorMode = ToggleSneakIndicatorMode.OFF;

    // Miscellaneous
    public boolean showHiddenPotionEffectsOnHud = true;

    // Waypoint/label fade-out range (blocks from eye position)
    /** At this many blocks from the player, waypoints are fully hidden. */
    public float waypointFadeOutRange = 1.5f;
    /** Label distance-fade end distance (blocks); label fades to fully transparent at this distance. */
    public float labelFadeOutRange = 1.0f;

    // New label fade-range fields (alternative to legacy waypointFadeOutRange / labelFadeOutRange)
    /** Distance at which labels begin fading (blocks). Replaces waypointFadeOutRange. Null = legacy mode. */
    public Float labelFadeStartBlocks = null;
    /** Distance at which labels are fully hidden (blocks). Replaces labelFadeOutRange. Null = legacy mode. */
    public Float labelFadeEndBlocks = null;

    // General adjustments
    /** Keep a centered label horizontally centered in the label stylist. Default: true. */
    public boolean labelStylistAlwaysCenterHorizontally = true;
    /** Keep a centered label centered when leaving the label stylist. Default: true. */
    public boolean labelStylistCenterWhenDone = true;
    /** Exponent applied to waypoint distance scaling. */
    public double waypointScaleExponent = 0.3;
    /** Reference distance (blocks) at which raw scale is 1.0 before the exponent is applied. */
    public double labelScaleRefDistance = 5.0;
    /** Maximum icon size (px). */
    public int labelIconMaxPx = 32;
    /** Minimum icon size (px). */
    public int labelIconMinPx = 4;
    /** When non-zero, overrides the fixed screen-size normalizer in the label fraction pipeline. */
    public double labelMinScaleFraction = 0.0;
    /** Controls how quickly size adapts as you move away. */
    public double labelSizeAdaptStrength = 0.15;
    /** When true, labels shrink below base pixel size as you approach them (growth clamped to 1.0). Default: false. */
    public boolean labelScaleNearClamp = false;

    /** Scale slots for the scale slot editor UI. Each slot stores one scale configuration for quick recall. */
    public static class ScaleSlot {
        public boolean filled = false;
        public double exp = 0.14;
        public double refDistance = 50.0;
        public int maxPx = 26;
        public int minPx = 6;
        public double sizeAdaptStrength = 0.0;
        public boolean nearClamp = false;
    }
    /**
     * Always four slots, each its own instance, all starting unfilled. Slot values (exponent 0.14,
     * reference 50 blocks, 6–26 px) differ from the live scale settings (0.3, 5 blocks, 4–32 px).
     */
    public ScaleSlot[] scaleSlots = {new ScaleSlot(), new ScaleSlot(), new ScaleSlot(), new ScaleSlot()};

    // Save migration version. 0 = original defaults.
    public int saveMigrationVersion = 0;

    // Snapshot of the legacy colorLabels value used by the preset migration.
    public Boolean legacyColorLabelsForPresetMigration = null;

    // One-shot guard: set once presets have been migrated to sizes.
    public boolean presetsMigratedToSizes = false;

    // One-shot guard for the per-preset scale-curve migration.
    public boolean presetsMigratedToPerPresetCurves = false;

    // One-shot guards for scale-curve tuning and anchor installation upgrades.
    public boolean scaleCurvesTunedV3 = false;
    public boolean scaleCurvesTunedV4 = false;
    public boolean scaleCurvesTunedV5 = false;
    public boolean scaleAnchorsInstalledV1 = false;
    public boolean scaleAnchorsInstalledV2 = false;
    public boolean universalAnchorPercentMigrated = false;

    /** Distances (blocks) of the universal scale anchors; matches {@link #universalAnchorSizes} by index. */
    public static final int[] UNIVERSAL_ANCHOR_DISTANCES = {1, 5, 20, 100, 1000, 10000, 100000};
    /** Size percent at each universal anchor distance. */
    public int[] universalAnchorSizes = {100, 50, 30, 20, 15, 10, 10};

    public boolean ignoreFov = false;
    public float ignoreFovBaselineDeg = 70.0f;
    public int outlineOpacityPercent = 100;
    public int fillOpacityPercent = 10;
    public float outlineThickness = 2.0f;
    public float iconScale = 1.0f;
    /**
     * Boxed Boolean, so unlike the other label flags it can hold null even though it starts true.
     */
    public Boolean labelTextShadow = true;
    public int labelTextShadowOpacityPercent = 70;
    public float labelTextShadowDarkenMul = 0.3f;

    // Debug label tuning
    public boolean debugLabels = false;
    public boolean debugLabelScaleWithDistance = true;
    public boolean debugLabelUseConjugateRotation = false;
    public LabelBillboardMode debugLabelBillboardMode = LabelBillboardMode.CAMERA;
    public LabelItemTransform debugLabelItemTransform = LabelItemTransform.GUI;
    public float debugLabelBaseScale = 0.0025f;
    public float debugLabelScaleMin = 0.0f;
    public float debugLabelScaleMax = 0.0f;
    public float debugLabelDistanceMin = 5.0f;
    public float debugLabelDistanceMax = 2048.0f;
    public float debugLabelDistanceExponent = 1.0f;
    public float debugLabelIconSizePixels = 16.0f;
    public int debugLabelBgOpacity = 140;
    public float debugLabelBgPad = 2.0f;
    public float debugLabelEyeOffset = 2.5f;
    public float debugLabelYawOffset = 0.0f;
    public float debugLabelPitchOffset = 0.0f;
    public int debugLabelOverlapFrontBgOpacity = 128;
    public float debugLabelOverlapFrontBgPad = 0.0f;
    public int debugLabelOverlapBackBgOpacity = 87;
    public float debugLabelOverlapBackScale = 0.88f;
    public int debugLabelOverlapBackDimAlpha = 66;

    /** Which controls appear in the per-waypoint quick editor. */
    public static final class PerWaypointEditorCustomization {
        /**
         * Boxed Boolean while the other quick-editor flags are primitive, so this one alone can be
         * null.
         */
        public Boolean quickLabelFadeRange = false;
        public boolean quickBlockThroughWalls = true;
        public boolean quickOutlineOpacity = true;
        public boolean quickFillOpacity = true;
        public boolean quickOutlineThickness = false;
    }

    /**
     * Each config gets its own editor customization instance.
     */
    public PerWaypointEditorCustomization perWaypointEditor = new PerWaypointEditorCustomization();

    /**
     * Darkness (0–100) of the menu background. Default: 50.
     */
    public int menuBackgroundDarknessPercent = 50;

    /**
     * Controls how animations and hover effects are rendered across all mod UI menus.
     * See {@link UiAnimationMode}. Default: {@link UiAnimationMode#ALL}.
     */
    public UiAnimationMode uiAnimationMode = UiAnimationMode.ALL;

    /**
     * Default behaviour when an imported Waypoint Share paste targets a label
     * style that is not present in this client's library.
     * Default: {@link ReceivedLabelAppearance#EXACT}.
     */
    public ReceivedLabelAppearance receivedLabelAppearance = ReceivedLabelAppearance.EXACT;

    /**
     * Last folder the Import/Export Waypoints modal picked a path in. Persisted so the
     * next open of that picker starts there. Empty string means no folder remembered.
     */
    public String importExportLastFolder = "";

    /**
     * How waypoints are sorted in the waypoint management menu.
     * {@link WaypointMenuSortOrder#PROXIMITY} sorts nearest-first; 
     * {@link WaypointMenuSortOrder#ALPHABETICAL} sorts by label A→Z; 
     * {@link WaypointMenuSortOrder#CUSTOM} respects the user's manually set drag ordering.
     * <p>Null means that save came from an older version, so we will migrate data from the original sort order setting.</p>
     */
    public WaypointMenuSortOrder waypointMenuSortOrder = null;

    /**
     * Master opacity (0–100) for waypoint world-space labels. Default: 50.
     */
    public int labelOpacityPercent = 50;

}
