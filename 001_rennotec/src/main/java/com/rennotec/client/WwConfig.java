package com.rennotec.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Client-only settings holder with public mutable fields. Several fields start null, and readers
 * must treat null as not set.
 */
@Environment(EnvType.CLIENT)
public class WwConfig {
  public enum WaypointMenuSortOrder {
    PROXIMITY,
    ALPHABETICAL,
    CUSTOM
  }

  public enum WaypointRenderMode {
    ALL,
    LABELS_ONLY,
    BLOCKS_ONLY,
    NONE
  }

  public enum LabelStyle {
    TEXT,
    ICON
  }

  public enum UiAnimationMode {
    ALL,
    REDUCED,
    NONE
  }

  public double maxWaypointRenderDistance = 16384.0;
  /**
   * Starts null rather than an enum value, so code reading it must handle null.
   */
  public WaypointRenderMode waypointRenderMode = null;
  public boolean renderThroughWalls = false;
  public LabelStyle labelStyle = LabelStyle.TEXT;
  public boolean colorLabels = false;
  public Waypoint.LabelType defaultLabelType = Waypoint.LabelType.INITIAL;
  public Waypoint.IconLabelMode defaultIconLabelMode = Waypoint.IconLabelMode.BLOCK;
  public boolean initialAlwaysCapitalize = true;
  public boolean initialSquareBackground = true;
  public String labelIconFallbackId = "minecraft:grass_block";
  public String labelTextDefaultName = "";
  public List<String> pinnedBlockIcons = new ArrayList<>();
  public List<String> pinnedCustomIcons = new ArrayList<>();
  public boolean hopliteEnabled = true;

  /**
   * Per-type creation defaults. Percent fields at -1 and null boxed fields defer to the matching
   * global settings.
   */
  public static final class TypeDefaults {
    public Waypoint.DisplayMode displayMode = Waypoint.DisplayMode.BOTH;
    public Waypoint.LabelType labelType = Waypoint.LabelType.INITIAL;
    public DefaultColorRule colorRule = DefaultColorRule.RANDOM;
    /**
     * 0xRRGGBB, so 0xFFFFFF is white. It is used when colorRule is FIXED.
     */
    public int fixedColorRgb = 0xFFFFFF;
    public String iconId = "minecraft:grass_block";
    public String defaultLabelPresetId = "";
    public boolean hiddenLabel = false;
    public boolean overrideLabelStylist = false;
    public boolean showDistance = true;
    public boolean blockThroughWalls = false;
    public boolean extraOptions = false;
    public int outlineOpacityPercent = -1;  // -1 = use global
    public int fillOpacityPercent = -1;     // -1 = use global
    /** 3D outline thickness (null = use global). **/
    public Float outlineThickness = null;
    /**
     * Boxed like the neighbouring overrides, so it can stay null when a type sets no value.
     */
    public Float iconScale = null;
    /** Label height offset (null = use global). **/
    public Float labelEyeOffset = null;
    /**
     * Boxed so a type can leave its fade range unset; null means no per-type value.
     */
    public Float labelFadeStartBlocks = null;
    public Float labelFadeEndBlocks = null;
  }

  /**
   * Each field gets its own fresh TypeDefaults from a factory, so editing one type's defaults
   * never changes another's.
   */
  public TypeDefaults singleWaypointDefaults = defaultSingleWaypointDefaults();
  public TypeDefaults clumpDefaults = defaultClumpDefaults();
  public TypeDefaults groupDefaults = defaultGroupDefaults();
  public DefaultsMode defaultsMode = DefaultsMode.UNIFIED;

  /**
   * Stores default appearance settings for special waypoint spawn modes (Hoplite and death waypoints).
   */
  public static final class HopliteAppearance {
    public Waypoint.DisplayMode displayMode = Waypoint.DisplayMode.BOTH;
    public Waypoint.LabelType labelType = Waypoint.LabelType.INITIAL;
    /**
     * FIXED here, while TypeDefaults uses RANDOM, so special waypoints keep their fixed colour by
     * default.
     */
    public DefaultColorRule colorRule = DefaultColorRule.FIXED;
    public int fixedColorRgb = 0xFFFFFF;
    public String iconId = "minecraft:grass_block";
    public boolean showDistance = true;
    public boolean blockThroughWalls = false;
    public Float labelFadeStartBlocks = null;
    public Float labelFadeEndBlocks = null;
    public int outlineOpacityPercent = -1;  // -1 = use global
    public int fillOpacityPercent = -1;     // -1 = use global
    public Float outlineThickness = null;
    public Float iconScale = null;
    public LabelComposition labelComposition = null;
    public LabelGlobals labelGlobals = null;
    public String customIconFile = "";
    public String waypointName = "";  // default name template for this special mode
  }

  /**
   * Each slot gets a separate instance from its factory, and the factories are public so other
   * code can obtain a fresh template.
   */
  public HopliteAppearance hopliteSupplyDropAppearance = defaultHopliteSupplyDropAppearance();
  public HopliteAppearance hopliteAutoPickAppearance = defaultHopliteAutoPickAppearance();
  public HopliteAppearance deathWaypointAppearance = defaultDeathWaypointAppearance();
  /** Default Save Waypoint "Delete on Arrival" for auto-created death, supply-drop and AutoPick waypoints.
   *  {@code null} = no explicit default set. */
  public Boolean deathWaypointDeleteOnArrivalDefault = null;
  /**
   * Same null meaning as deathWaypointDeleteOnArrivalDefault: no explicit default set.
   */
  public Boolean hopliteSupplyDropDeleteOnArrivalDefault = null;
  public Boolean hopliteAutoPickDeleteOnArrivalDefault = null;

  /**
   * Which quick options the per-waypoint editor shows.
   */
  public static final class PerWaypointEditorCustomization {
    /**
     * Boxed unlike its neighbours, so it can also hold null and readers must handle that.
     */
    public Boolean quickLabelFadeRange = false;
    public boolean quickBlockThroughWalls = true;
    public boolean quickOutlineOpacity = true;
    public boolean quickFillOpacity = true;
    public boolean quickOutlineThickness = false;
  }

  public PerWaypointEditorCustomization perWaypointEditor = new PerWaypointEditorCustomization();
  public int menuBackgroundDarknessPercent = 50;
  public UiAnimationMode uiAnimationMode = UiAnimationMode.ALL;
  public String importExportLastFolder = "";
  /**
   * Starts null like waypointRenderMode, so no sort order is chosen until one is set.
   */
  public WaypointMenuSortOrder waypointMenuSortOrder = null;
  public int labelOpacityPercent = 50;

  public enum DefaultsMode {
    UNIFIED,
    SEPARATE
  }

  public enum DefaultColorRule {
    FIXED,
    RANDOM,
    INHERIT
  }

  /**
   * Assigns the same values as the field initializers. For these five fields, changing an
   * initializer alone does not change the single-waypoint defaults.
   */
  private static TypeDefaults defaultSingleWaypointDefaults() {
    TypeDefaults defaults = new TypeDefaults();
    defaults.displayMode = Waypoint.DisplayMode.BOTH;
    defaults.labelType = Waypoint.LabelType.INITIAL;
    defaults.colorRule = DefaultColorRule.RANDOM;
    defaults.showDistance = true;
    defaults.blockThroughWalls = false;
    return defaults;
  }

  private static TypeDefaults defaultClumpDefaults() {
    // Same as single-waypoint defaults; setting BOTH matches what the base already holds.
    TypeDefaults defaults = defaultSingleWaypointDefaults();
    defaults.displayMode = Waypoint.DisplayMode.BOTH;
    return defaults;
  }

  private static TypeDefaults defaultGroupDefaults() {
    // Groups differ only in being label-only with text labels; everything else comes from the
    // single-waypoint defaults.
    TypeDefaults defaults = defaultSingleWaypointDefaults();
    defaults.displayMode = Waypoint.DisplayMode.LABEL_ONLY;
    defaults.labelType = Waypoint.LabelType.TEXT;
    defaults.colorRule = DefaultColorRule.RANDOM;
    return defaults;
  }

  /**
   * Returns the default Hoplite supply-drop spawn appearance (label-only, orange).
   *
   * @return new default supply-drop appearance template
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
    // Start is above end: by the global fade rule, the label is fully visible at 15 blocks or more
    // and fully hidden at 10 or less.
    a.labelFadeStartBlocks = 15.0f;
    a.labelFadeEndBlocks = 10.0f;
    // 0 rather than -1, so these overrides replace the global opacities with zero instead of
    // deferring to them.
    a.outlineOpacityPercent = 0;
    a.fillOpacityPercent = 0;
    // Pre-bake the composition + globals fields so the editor opens on a
    // ready-to-edit shape with a CUSTOM icon element.
    a.labelComposition = defaultSpecialIconComposition(
        IconElement.Source.CUSTOM,
        "minecraft:grass_block", "supply_drop.png");
    // Passes the same fade values so the globals copy matches the appearance fields above.
    a.labelGlobals = defaultSpecialIconGlobals(
        a.labelFadeStartBlocks, a.labelFadeEndBlocks);
    return a;
  }

  /**
   * Returns the default AutoPick spawn appearance (dual display, brown).
   *
   * @return new default AutoPick appearance template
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
    // AutoPick opacities stay at -1, so its block outline and fill use the global values, and it
    // is drawn through walls.
    a.blockThroughWalls = true;
    a.labelFadeStartBlocks = 3.0f;
    a.labelFadeEndBlocks = 1.5f;
    a.labelComposition = defaultSpecialIconComposition(
        IconElement.Source.CUSTOM,
        "minecraft:grass_block", "autopick.png");
    a.labelGlobals = defaultSpecialIconGlobals(
        a.labelFadeStartBlocks, a.labelFadeEndBlocks);
    return a;
  }

  /**
   * Returns the default death-waypoint spawn appearance (label-only, grey).
   *
   * @return new default death-waypoint appearance template
   */
  public static HopliteAppearance defaultDeathWaypointAppearance() {
    HopliteAppearance a = new HopliteAppearance();
    a.displayMode = Waypoint.DisplayMode.LABEL_ONLY;
    a.labelType = Waypoint.LabelType.STYLIST;
    a.colorRule = DefaultColorRule.FIXED;
    a.fixedColorRgb = 0xC8C8C8;
    a.iconId = "minecraft:grass_block";
    a.waypointName = "☠ <status> Death";
    a.showDistance = true;
    a.blockThroughWalls = false;
    a.labelFadeStartBlocks = 7.5f;
    a.labelFadeEndBlocks = 5.0f;
    a.outlineOpacityPercent = 0;
    a.fillOpacityPercent = 0;
    a.labelComposition = defaultSpecialIconComposition(
        IconElement.Source.FIRST_LETTER,
        "minecraft:grass_block", "");
    a.labelGlobals = defaultSpecialIconGlobals(
        a.labelFadeStartBlocks, a.labelFadeEndBlocks);
    return a;
  }

  /**
   * Builds a default LabelComposition for special-purpose waypoints (autopick,
   * supply drop, death) from the Icon preset, with the given icon source,
   * icon id and custom icon file.
   */
  private static LabelComposition defaultSpecialIconComposition(
      IconElement.Source source,
      String iconId, String customIconFile) {
    // Start from the Icon preset's baked shape; fall back to the default composition.
    LabelComposition comp =
        BuiltInPresets.compositionFor("builtin.icon");
    // With no Icon preset composition available, the default composition is used instead.
    if (comp == null) comp = LabelCompositions.defaultComposition();
    // A composition without an icon element is returned unchanged, and the source, icon id and
    // file arguments are ignored.
    if (comp.icon != null) {
      comp.icon.source = source != null
          ? source : IconElement.Source.FIRST_LETTER;
      // A null or blank icon id falls back to "minecraft:grass_block"; a null custom file becomes
      // "".
      comp.icon.iconId = iconId != null && !iconId.isBlank()
          ? iconId : "minecraft:grass_block";
      comp.icon.customIconFile = customIconFile != null ? customIconFile : "";
      // Capitalize the initial by default.
      comp.icon.capitalizeInitial = true;
    }
    return comp;
  }

  private static LabelGlobals defaultSpecialIconGlobals(
      Float fadeStart, Float fadeEnd) {
    // Pull styling fields from the Icon preset, then stamp in the per-slot fade values.
    LabelGlobals g =
        BuiltInPresets.globalsFor("builtin.icon");
    // The fades are written even when null, so a null argument clears any fade the preset carried.
    if (g == null) g = new LabelGlobals();
    g.labelFadeStartBlocks = fadeStart;
    g.labelFadeEndBlocks = fadeEnd;
    return g;
  }

  // Global label appearance settings
  public float labelBgPad = 1.0f;
  /** Multiplier on text + icon size. 1 = legacy. */
  public float labelContentScale = 1.0f;
  /** Multiplier on the distance text only. 1 = legacy. */
  public float distanceContentScale = 1.0f;
  /** Height of label above waypoint point (meters). */
  public float labelEyeOffset = 2.5f;
  /** Default full waypoint group summary collapse distance (meters). */
  public float groupCollapseDistance = 32.0f;
  /** Show distance under label. **/
  public boolean showDistance = true;
  /** Show distance even when far away **/
  public boolean alwaysShowDistance = true;
  /** Hide regular waypoint labels beyond this distance in blocks. 0 = never. **/
  public int hideWaypointsDistanceThreshold = 0;
  /** Whether clumps expand for editing by default from the waypoint list. **/
  public boolean clumpEditDefault = true;

  /**
   * CLUMPS_ONLY limits random colours to clumps; see randomColorsMode below.
   */
  public enum RandomColorsMode { OFF, ON, CLUMPS_ONLY }

  /**
   * Random color mode for created waypoints:
   * - OFF: always use the user-selected RGB when creating waypoints.
   * - ON: ignore selected RGB; set each created waypoint to a random color.
   * - CLUMPS_ONLY: random colors apply to clumps only.
   */
  public RandomColorsMode randomColorsMode = RandomColorsMode.ON;

  /**
   * RGB color used for Label Stylist preview swatches.
   * (0xRRGGBB)
   */
  public int labelStylistPreviewColorRgb = 0x4CA2FF;

  /** Default label styling composition. **/
  public LabelComposition defaultLabelComposition = null;
  public String activeLabelPresetId = "";

  /** Lazily seeds {@link #defaultLabelComposition} from the legacy label settings. Returns true
   * when it was just created so the caller can persist immediately. */
  public boolean ensureLabelComposition() {
    // Only the first call after the field is null builds the composition. Later calls keep the
    // existing one and return false.
    if (defaultLabelComposition == null) {
      this.defaultLabelComposition = LabelCompositions.fromLegacy(this);
      return true;
    }
    return false;
  }

  /** Use a fixed GUI scale for the waypoint menu instead of Minecraft's GUI scale. **/
  public boolean ignoreMinecraftGuiScale = true;

  /** GUI scale to use when {@link #ignoreMinecraftGuiScale} is enabled. **/
  public float waypointMenuGuiScale = 2.0f;

  /** Automatically create Hoplite supply drop waypoints. **/
  public boolean hopliteAutoSupplyDropWaypoints = true;

  /** Automatically create a waypoint for Hoplite AutoPick. **/
  public boolean hopliteAutoPickCreatesWaypoint = true;

  /** Default for "Ignore Foliage Blocks" when targeting waypoints (null = use platform default). **/
  public Boolean targetIgnoresFoliage = null;

  /** Automatically create a waypoint when the player dies. **/
  public boolean deathWaypoints = false;

  /** Max death waypoints kept per world/server (oldest auto-hidden when over limit). **/
  public int deathWaypointLimit = 8;

  /** Persisted IDs of death waypoints auto-hidden because the per-world limit was exceeded. **/
  public ArrayList<String> deathWaypointsAutoHiddenIds = new ArrayList<>();

  public boolean signGuiPopup = true;

  public boolean toggleSneakImprovements = true;

  /** When improvements are on, let the sneak keybinds override each other. **/
  public boolean sneakKeybindOverrides = false;

  /** When improvements are on, show a toggle-sneak indicator while crawling. **/
  public boolean crawlToggleSneakIndicator = false;

  /**
   * Defaults to OFF even though toggleSneakImprovements is on.
   */
  public ToggleSneakIndicatorMode toggleSneakIndicatorMode = ToggleSneakIndicatorMode.OFF;

  /** Show potion effects that are otherwise hidden from the HUD. **/
  public boolean showHiddenPotionEffectsOnHud = true;

  public enum ToggleSneakIndicatorMode {
    OFF,
    WHEN_CRAWLING,
    ALWAYS
  }

  /** Waypoint fade range (blocks). **/
  public float waypointFadeOutRange = 1.5f;
  /** Label fade range (blocks). **/
  public float labelFadeOutRange = 1.0f;

  /** Global label fade start/end (blocks). labelFadeStart: fully visible when distance is at or above this.
   * labelFadeEnd: fully hidden when distance is at or below this. null = not set.
   */
  public Float labelFadeStartBlocks = null;
  public Float labelFadeEndBlocks = null;

  /** Label Stylist horizontal centering options. **/
  public boolean labelStylistAlwaysCenterHorizontally = true;
  public boolean labelStylistCenterWhenDone = true;

  /** Distance-aware label sizing: scale exponent. */
  public double waypointScaleExponent = 0.30;
  /** Reference distance for label scaling (blocks). */
  public double labelScaleRefDistance = 5.0;
  /** Global label icon size caps (pixels). */
  public int labelIconMaxPx = 32;
  /**
   * Pixel floor paired with labelIconMaxPx; the defaults give a 4 to 32 px range.
   */
  public int labelIconMinPx = 4;
  public double labelMinScaleFraction = 0.0;
  public double labelSizeAdaptStrength = 0.15;
  public boolean labelScaleNearClamp = false;
  /** User scaling slots. */
  public ScaleSlot[] scaleSlots = { new ScaleSlot(), new ScaleSlot(), new ScaleSlot(), new ScaleSlot() };
  /**
   * Starts at 0 for a config with no recorded save migration.
   */
  public int saveMigrationVersion = 0;
  public Boolean legacyColorLabelsForPresetMigration = null;
  // Migration flags
  public boolean presetsMigratedToSizes = false;
  public boolean presetsMigratedToPerPresetCurves = false;
  public boolean scaleCurvesTunedV3 = false;
  public boolean scaleCurvesTunedV4 = false;
  public boolean scaleCurvesTunedV5 = false;
  public boolean scaleAnchorsInstalledV1 = false;
  public boolean scaleAnchorsInstalledV2 = false;
  public boolean universalAnchorPercentMigrated = false;

  @Environment(EnvType.CLIENT)
  public static class ScaleSlot {
    public boolean filled = false;
    public double exp = 0.14;
    public double refDistance = 50.0;
    public int maxPx = 26;
    public int minPx = 6;
    public double sizeAdaptStrength = 0.0;
    public boolean nearClamp = false;
  }

  // fixed anchor distances paired with universalAnchorSizes
  public static final int[] UNIVERSAL_ANCHOR_DISTANCES = {1, 5, 20, 100, 1000, 10000, 100000};
  /**
   * Paired by index with UNIVERSAL_ANCHOR_DISTANCES and must keep its length of 7, e.g. distance
   * 20 pairs with 30 and distance 100 with 20.
   */
  public int[] universalAnchorSizes = { 100, 50, 30, 20, 15, 10, 10 };

  // ignore minecraft's fov, instead use the static value below
  public boolean ignoreFov = false;
  /**
   * Degrees used in place of the game's FOV when ignoreFov is true.
   */
  public float ignoreFovBaselineDeg = 70.0f;

  // Global waypoint appearance settings.
  // Controls outline opacity, fill opacity, outline thickness, and icon scale.
  /** Alpha applied to the marker outline. **/
  public int outlineOpacityPercent = 100;
  /** Alpha applied to the marker fill. **/
  public int fillOpacityPercent = 10;
  /** 3D outline thickness. **/
  public float outlineThickness = 2.0f;
  /**
   * Multiplier, so 1.0 leaves icons at their base size.
   */
  public float iconScale = 1.0f;

  /** Label text shadow settings. **/
  public Boolean labelTextShadow = true;
  public int labelTextShadowOpacityPercent = 70;
  public float labelTextShadowDarkenMul = 0.30f;

  // Debug waypoint appearance settings
  /** Enables debug label rendering. **/
  public boolean debugLabels = false;
  /** Debug labels shrink with distance instead of staying fixed size. **/
  public boolean debugLabelScaleWithDistance = true;
  /** Debug labels use the conjugate camera rotation. **/
  public boolean debugLabelUseConjugateRotation = false;

  public enum LabelBillboardMode {
    CAMERA,
    FIXED
  }
  public enum LabelItemTransform {
    GUI,
    FIXED,
    GROUND
  }
  public LabelBillboardMode debugLabelBillboardMode = LabelBillboardMode.CAMERA;
  public LabelItemTransform debugLabelItemTransform = LabelItemTransform.GUI;

  public float debugLabelBaseScale = 0.0025f;
  public float debugLabelScaleMin = 0.0f;
  public float debugLabelScaleMax = 0f;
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
}
