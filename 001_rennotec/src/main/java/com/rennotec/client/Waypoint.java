package com.rennotec.client;

import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.preset.LabelGlobals;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.core.BlockPos;

/**
 * In-memory waypoint representation.
 */
@Environment(EnvType.CLIENT)
public class Waypoint {

    /**
     * High-level waypoint category.
     */
    @Environment(EnvType.CLIENT)
    public enum Type {
        NORMAL,
        CLUMP,
        GROUP,
        FOLDER
    }

    /**
     * What label element should be shown above the waypoint.
     */
    @Environment(EnvType.CLIENT)
    public enum LabelType {
        NONE,
        /** Shows the waypoint name. */
        TEXT,
        ICON,
        /** Shows the first letter of the waypoint name. */
        INITIAL,
        /** Shows the label composed by the waypoint's preset or its own composition. */
        STYLIST
    }

    /**
     * Which parts of the waypoint are drawn in the world.
     */
    @Environment(EnvType.CLIENT)
    public enum DisplayMode {
        BOTH,
        LABEL_ONLY,
        BLOCK_ONLY,
        HIDDEN;

        public boolean includesLabel() {
            return this == BOTH || this == LABEL_ONLY;
        }

        public boolean includesBlock() {
            return this == BOTH || this == BLOCK_ONLY;
        }
    }

    /**
     * How the icon label should be rendered.
     */
    @Environment(EnvType.CLIENT)
    public enum IconLabelMode {
        BLOCK,
        FIRST_LETTER
    }

    private final String id;
    private BlockPos position;
    private String name;
    /**
     * This field always holds only the low 24 bits, because the constructor and both colour
     * setters mask it.
     */
    private int color;
    // HSV state for the colour (hue in degrees, S/V in [0..1]).
    private float hueDeg;
    private float saturation;
    private float value;
    private String iconId;

    private LabelType labelType = LabelType.NONE;
    private IconLabelMode iconLabelMode = IconLabelMode.BLOCK;
    private DisplayMode displayMode = DisplayMode.BOTH;
    private boolean hidden;
    private boolean locked;
    private final Type type;

    // Label composition (null = follow the source preset, if any).
    private String sourcePresetId;
    private LabelComposition labelComposition;
    private LabelGlobals labelGlobals;
    /** Set on imported waypoints whose block icon is resolved once the world is loaded. */
    private boolean pendingBlockIconResolution;
    private BlockModelShape blockModelShape;

    /** Dynamic Y follows the player's eye height plus the offset. */
    private boolean dynamicY;
    private double dynamicYOffset;
    /** Saved key name of a folder's navigation key; null = unbound. */
    private String folderNavigationKeybind;

    // Per-waypoint render overrides (unset = follow global defaults).
    private int outlineOpacityPercentOverride = -1; // -1 = unset
    /**
     * For both percent overrides, any negative value counts as unset, since the has-checks test
     * for >= 0.
     */
    private int fillOpacityPercentOverride = -1;   // -1 = unset
    /**
     * NaN marks an unset override. Test it with Float.isNaN, because NaN == NaN is false.
     */
    private float outlineThicknessOverride = Float.NaN; // NaN = unset
    private float iconScaleOverride = Float.NaN; // NaN = unset
    /**
     * The boxed Boolean gives three states: null follows the global default, and true or false
     * forces the setting.
     */
    private Boolean showDistanceOverride; // null = unset
    private Boolean renderThroughWallsOverride; // null = unset, true/false = set
    private float labelFadeStartBlocksOverride = Float.NaN; // NaN = unset
    private float labelFadeEndBlocksOverride = Float.NaN;
    private float groupCollapseDistanceOverride = Float.NaN; // NaN = unset
    private Boolean deleteOnArrivalOverride; // null = unset

    // Automatic waypoint options
    private boolean autoSupplyDrop;
    private boolean autoPickWaypoint;
    private boolean deathWaypoint;

    // --- String caches ---
    // These avoid repeated allocations when labels are requested often.
    private transient String cachedName;
    /**
     * cachedName holds the raw name that the other three strings were built from. A null name is
     * cached as "".
     */
    private transient String cachedTrimmedName;
    private transient String cachedBoxText;
    private transient String cachedFirstLetter;

    /**
     * MIN_VALUE is only a starting sentinel. A cache hit also requires a non-null label, so a real
     * coordinate of MIN_VALUE still gets a label.
     */
    private transient int cachedPosX = Integer.MIN_VALUE;
    private transient int cachedPosY = Integer.MIN_VALUE;
    private transient int cachedPosZ = Integer.MIN_VALUE;
    private transient String cachedPosLabel;

    /**
     * The distance is clamped to 0 or more before comparison, so this sentinel never matches and
     * the first request always formats.
     */
    private transient int cachedDistanceBlocks = Integer.MIN_VALUE;
    private transient String cachedDistanceLabel;

    public Waypoint(String id, BlockPos position, String name, int color, String iconId,
                    boolean locked, Type type) {
        this.id = id;
        this.position = position;
        this.name = name;
        // The alpha byte is dropped, so 0x80FF5555 is stored as 0xFF5555.
        this.color = color & 0xFFFFFF;
        // Keep HSV fields in sync with the RGB colour
        float[] hsv = ColorUtil.rgbToHsv(this.color);
        this.hueDeg = hsv[0];
        this.saturation = hsv[1];
        this.value = hsv[2];
        this.iconId = iconId;
        this.locked = locked;
        this.type = type;
    }

    public String getId() { return id; }
    public BlockPos getPosition() { return position; }
    public String getName() { return name; }
    public int getColor() { return color; }

    public float getHueDeg() { return hueDeg; }
    public float getSaturation() { return saturation; }
    public float getValue() { return value; }

    public String getIconId() { return iconId; }
    /**
     * The getter falls back to the default even though the setter already maps null, so a null
     * field still reads as NONE.
     */
    public LabelType getLabelType() { return labelType != null ? labelType : LabelType.NONE; }
    public IconLabelMode getIconLabelMode() { return iconLabelMode != null ? iconLabelMode : IconLabelMode.BLOCK; }
    public boolean isLocked() { return locked; }
    public Type getType() { return type; }

    public void setName(String name) {
        this.name = name;
        // This forces a rebuild on the next read, even though ensureNameCaches would also notice
        // the change by comparing against cachedName.
        invalidateNameCaches();
    }

    public void setPosition(BlockPos position) {
        this.position = position;
        invalidatePositionCaches();
    }

    public void setColor(int color) {
        this.color = color & 0xFFFFFF;
        // HSV is re-derived from the masked RGB, which replaces any hue set earlier through
        // setColorHsv.
        float[] hsv = ColorUtil.rgbToHsv(this.color);
        this.hueDeg = hsv[0];
        this.saturation = hsv[1];
        this.value = hsv[2];
    }

    /**
     * Set color using HSV components (hue in degrees). This updates both the RGB colour and
     * the internal hueDeg/saturation/value fields.
     */
    public void setColorHsv(float hueDeg, float saturation, float value) {
        // The given HSV values are stored exactly as passed, and only the RGB is derived from
        // them, so the getters return these values and not a round trip through RGB.
        this.hueDeg = hueDeg;
        this.saturation = saturation;
        this.value = value;
        this.color = ColorUtil.hsvToRgb(hueDeg, saturation, value) & 0xFFFFFF;
    }
    public void setIconId(String iconId) { this.iconId = iconId; }
    public void setLabelType(LabelType labelType) { this.labelType = labelType != null ? labelType : LabelType.NONE; }
    public void setIconLabelMode(IconLabelMode iconLabelMode) { this.iconLabelMode = iconLabelMode != null ? iconLabelMode : IconLabelMode.BLOCK; }
    public void setLocked(boolean locked) { this.locked = locked; }

    public DisplayMode getDisplayMode() { return displayMode != null ? displayMode : DisplayMode.BOTH; }
    public void setDisplayMode(DisplayMode displayMode) { this.displayMode = displayMode != null ? displayMode : DisplayMode.BOTH; }

    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }

    // -----------------------------------------------------------------------------------------
    // Label composition (preset link, own composition and globals)
    // -----------------------------------------------------------------------------------------

    public boolean hasSourcePresetId() { return sourcePresetId != null && !sourcePresetId.isBlank(); }
    public String getSourcePresetId() { return sourcePresetId; }
    public void setSourcePresetId(String sourcePresetId) { this.sourcePresetId = sourcePresetId; }
    public void clearSourcePresetId() { this.sourcePresetId = null; }

    public boolean hasLabelComposition() { return labelComposition != null; }
    public LabelComposition getLabelComposition() { return labelComposition; }
    public void setLabelComposition(LabelComposition labelComposition) { this.labelComposition = labelComposition; }
    public void clearLabelComposition() { this.labelComposition = null; }

    public boolean hasLabelGlobals() { return labelGlobals != null; }
    public LabelGlobals getLabelGlobals() { return labelGlobals; }
    public void setLabelGlobals(LabelGlobals labelGlobals) { this.labelGlobals = labelGlobals; }
    public void clearLabelGlobals() { this.labelGlobals = null; }

    public boolean hasPendingBlockIconResolution() { return pendingBlockIconResolution; }
    public void setPendingBlockIconResolution(boolean pendingBlockIconResolution) { this.pendingBlockIconResolution = pendingBlockIconResolution; }
    public void clearPendingBlockIconResolution() { this.pendingBlockIconResolution = false; }

    /** @return the captured block shape, or null when none was captured. */
    public BlockModelShape getBlockModelShape() { return blockModelShape; }
    /** Stores a copy, so later edits to the passed shape do not reach this waypoint. */
    public void setBlockModelShape(BlockModelShape blockModelShape) { this.blockModelShape = BlockModelShape.copy(blockModelShape); }
    public void clearBlockModelShape() { this.blockModelShape = null; }

    // -----------------------------------------------------------------------------------------
    // Dynamic Y and folder navigation key
    // -----------------------------------------------------------------------------------------

    public boolean isDynamicY() { return dynamicY; }
    public void setDynamicY(boolean dynamicY) { this.dynamicY = dynamicY; }
    public double getDynamicYOffset() { return dynamicYOffset; }
    public void setDynamicYOffset(double dynamicYOffset) { this.dynamicYOffset = dynamicYOffset; }

    /**
     * The Y text shown for dynamic Y: "~" for no offset, "~3" for a whole offset, "~2.5"
     * otherwise.
     */
    public String getDynamicYLabel() {
        double offset = dynamicYOffset;
        if (!Double.isFinite(offset) || Math.abs(offset) < 0.0000001) return "~";
        if (Math.rint(offset) == offset && offset >= Integer.MIN_VALUE && offset <= Integer.MAX_VALUE) {
            return "~" + Math.round(offset);
        }
        String text = Double.toString(offset);
        if (text.endsWith(".0")) text = text.substring(0, text.length() - 2);
        return "~" + text;
    }

    public boolean hasFolderNavigationKeybind() { return folderNavigationKeybind != null && !folderNavigationKeybind.isBlank(); }
    public String getFolderNavigationKeybind() { return folderNavigationKeybind; }
    public void setFolderNavigationKeybind(String folderNavigationKeybind) { this.folderNavigationKeybind = folderNavigationKeybind; }
    public void clearFolderNavigationKeybind() { this.folderNavigationKeybind = null; }

    // -----------------------------------------------------------------------------------------
    // Per-waypoint render overrides (unset => follow global defaults)
    // -----------------------------------------------------------------------------------------

    /** @return true when an explicit outline opacity override is set. */
    public boolean hasOutlineOpacityPercentOverride() { return outlineOpacityPercentOverride >= 0; }
    /** @return outline opacity override in percent or -1 when unset. */
    public int getOutlineOpacityPercentOverride() { return outlineOpacityPercentOverride; }
    public void setOutlineOpacityPercentOverride(int outlineOpacityPercentOverride) { this.outlineOpacityPercentOverride = outlineOpacityPercentOverride; }
    public void clearOutlineOpacityPercentOverride() { this.outlineOpacityPercentOverride = -1; }

    /** @return true when an explicit fill opacity override is set. */
    public boolean hasFillOpacityPercentOverride() { return fillOpacityPercentOverride >= 0; }
    /** @return fill opacity override in percent or -1 when unset. */
    public int getFillOpacityPercentOverride() { return fillOpacityPercentOverride; }
    public void setFillOpacityPercentOverride(int fillOpacityPercentOverride) { this.fillOpacityPercentOverride = fillOpacityPercentOverride; }
    public void clearFillOpacityPercentOverride() { this.fillOpacityPercentOverride = -1; }

    /** @return true when an explicit outline thickness override is set. */
    public boolean hasOutlineThicknessOverride() { return !Float.isNaN(outlineThicknessOverride); }
    /** @return outline thickness override or NaN when unset. */
    public float getOutlineThicknessOverride() { return outlineThicknessOverride; }
    public void setOutlineThicknessOverride(float outlineThicknessOverride) { this.outlineThicknessOverride = outlineThicknessOverride; }
    public void clearOutlineThicknessOverride() { this.outlineThicknessOverride = Float.NaN; }

    /** @return true when an explicit icon scale override is set. */
    public boolean hasIconScaleOverride() { return !Float.isNaN(iconScaleOverride); }
    /** @return icon scale override or NaN when unset. */
    public float getIconScaleOverride() { return iconScaleOverride; }
    public void setIconScaleOverride(float iconScaleOverride) { this.iconScaleOverride = iconScaleOverride; }
    public void clearIconScaleOverride() { this.iconScaleOverride = Float.NaN; }

    /** @return true when an explicit showDistance override is set. */
    public boolean hasShowDistanceOverride() { return showDistanceOverride != null; }
    /** @return showDistance override or null when unset. */
    public Boolean getShowDistanceOverride() { return showDistanceOverride; }
    public void setShowDistanceOverride(Boolean showDistanceOverride) { this.showDistanceOverride = showDistanceOverride; }
    public void clearShowDistanceOverride() { this.showDistanceOverride = null; }

    /** @return true when an explicit renderThroughWalls override is set. */
    public boolean hasRenderThroughWallsOverride() { return renderThroughWallsOverride != null; }
    /** @return renderThroughWalls override or null when unset. */
    public Boolean getRenderThroughWallsOverride() { return renderThroughWallsOverride; }
    public void setRenderThroughWallsOverride(Boolean renderThroughWallsOverride) { this.renderThroughWallsOverride = renderThroughWallsOverride; }
    public void clearRenderThroughWallsOverride() { this.renderThroughWallsOverride = null; }

    /** @return true when both ends of a label fade range override are set. */
    public boolean hasLabelFadeRangeOverride() { return !Float.isNaN(labelFadeStartBlocksOverride) && !Float.isNaN(labelFadeEndBlocksOverride); }
    /** @return fade start override in blocks or NaN when unset. */
    public float getLabelFadeStartBlocksOverride() { return labelFadeStartBlocksOverride; }
    /** @return fade end override in blocks or NaN when unset. */
    public float getLabelFadeEndBlocksOverride() { return labelFadeEndBlocksOverride; }
    public void setLabelFadeRangeOverride(float startBlocks, float endBlocks) {
        this.labelFadeStartBlocksOverride = startBlocks;
        this.labelFadeEndBlocksOverride = endBlocks;
    }
    public void clearLabelFadeRangeOverride() {
        this.labelFadeStartBlocksOverride = Float.NaN;
        this.labelFadeEndBlocksOverride = Float.NaN;
    }

    /** @return true when a group collapse distance override is set. */
    public boolean hasGroupCollapseDistanceOverride() { return !Float.isNaN(groupCollapseDistanceOverride); }
    /** @return group collapse distance override or NaN when unset. */
    public float getGroupCollapseDistanceOverride() { return groupCollapseDistanceOverride; }
    public void setGroupCollapseDistanceOverride(float groupCollapseDistanceOverride) { this.groupCollapseDistanceOverride = groupCollapseDistanceOverride; }
    public void clearGroupCollapseDistanceOverride() { this.groupCollapseDistanceOverride = Float.NaN; }

    /** @return true when an explicit delete-on-arrival override is set. */
    public boolean hasDeleteOnArrivalOverride() { return deleteOnArrivalOverride != null; }
    /** @return delete-on-arrival override or null when unset. */
    public Boolean getDeleteOnArrivalOverride() { return deleteOnArrivalOverride; }
    /** Null clears the override. */
    public void setDeleteOnArrivalOverride(Boolean deleteOnArrivalOverride) { this.deleteOnArrivalOverride = deleteOnArrivalOverride; }
    public void clearDeleteOnArrivalOverride() { this.deleteOnArrivalOverride = null; }
    /** @return the override when set; unset reads as true, like the config defaults. */
    public boolean isDeleteOnArrival() { return deleteOnArrivalOverride == null || deleteOnArrivalOverride; }

    /** @return true when this waypoint was created automatically from a supply drop detection. */
    public boolean isAutoSupplyDrop() { return autoSupplyDrop; }
    public void setAutoSupplyDrop(boolean autoSupplyDrop) { this.autoSupplyDrop = autoSupplyDrop; }

    /** @return true when this waypoint marks a Hoplite auto-pick target. */
    public boolean isAutoPickWaypoint() { return autoPickWaypoint; }
    public void setAutoPickWaypoint(boolean autoPickWaypoint) { this.autoPickWaypoint = autoPickWaypoint; }

    /** @return true when this waypoint was created automatically as a death waypoint. */
    public boolean isDeathWaypoint() { return deathWaypoint; }
    public void setDeathWaypoint(boolean deathWaypoint) { this.deathWaypoint = deathWaypoint; }

    /**
     * These three getters require a non-null position, unlike the cached label helpers.
     */
    public int getX() { return position.getX(); }
    public int getY() { return position.getY(); }
    public int getZ() { return position.getZ(); }

    // -----------------------------------------------------------------------------------------
    // Cheap, cached helpers (use these in hot paths instead of allocating new strings each call)
    // -----------------------------------------------------------------------------------------

    /** Returns a cached trimmed version of {@link #getName()} (never null). */
    public String getTrimmedNameOrEmpty() {
        ensureNameCaches();
        return cachedTrimmedName != null ? cachedTrimmedName : "";
    }

    /** Returns the waypoint text used inside the waypoint box; falls back to position label when name is empty. */
    public String getBoxTextOrPositionLabel() {
        ensureNameCaches();
        String box = cachedBoxText;
        // A name that is empty or only whitespace shows the coordinates instead, such as "10 64
        // -3".
        if (box == null || box.isEmpty()) return getPositionLabel();
        return box;
    }

    /** Returns the first code point of the name, or "W" if empty. Cached. */
    public String getFirstLetterOrW() {
        ensureNameCaches();
        String first = cachedFirstLetter;
        return (first == null || first.isEmpty()) ? "W" : first;
    }

    /** Returns a cached "x y z" label for the waypoint position. */
    public String getPositionLabel() {
        ensurePositionCache();
        return cachedPosLabel != null ? cachedPosLabel : "0 0 0";
    }

    /**
     * Returns a cached compact distance label like "[50m]", "[5.5K]", "[12M]".
     * If the distance is the same as last time, this returns the same String instance (0 alloc).
     */
    public String getDistanceLabel(int distanceBlocks) {
        // Negative distances clamp to 0 before caching, so -5 and 0 both give "[0m]".
        int d = Math.max(0, distanceBlocks);
        // This is a single-entry cache, so alternating between two distances reformats on each
        // call. Below 10M that only costs a table lookup.
        if (cachedDistanceLabel != null && cachedDistanceBlocks == d) return cachedDistanceLabel;
        cachedDistanceBlocks = d;
        cachedDistanceLabel = formatDistanceCompact(d);
        return cachedDistanceLabel;
    }

    // -----------------
    // Internal helpers
    // -----------------

    private void ensureNameCaches() {
        String n = name;
        if (n == null) n = "";
        // The fast path needs all three derived strings. After invalidateNameCaches they are null,
        // so the caches rebuild even if the name is unchanged.
        if (n.equals(cachedName) && cachedTrimmedName != null && cachedBoxText != null && cachedFirstLetter != null) {
            return;
        }
        cachedName = n;
        String trimmed = n.trim();
        cachedTrimmedName = trimmed;
        cachedFirstLetter = firstLetterOrW(trimmed);
        // The box text is the whole trimmed name, with no shortening.
        cachedBoxText = trimmed;
    }

    private void ensurePositionCache() {
        BlockPos p = position;
        // A null position is labelled "0 0 0" rather than throwing.
        int x = p != null ? p.getX() : 0;
        int y = p != null ? p.getY() : 0;
        int z = p != null ? p.getZ() : 0;
        if (x == cachedPosX && y == cachedPosY && z == cachedPosZ && cachedPosLabel != null) return;
        cachedPosX = x;
        cachedPosY = y;
        cachedPosZ = z;
        cachedPosLabel = x + " " + y + " " + z;
    }

    private void invalidateNameCaches() {
        cachedName = null;
        cachedTrimmedName = null;
        cachedBoxText = null;
        cachedFirstLetter = null;
    }

    private void invalidatePositionCaches() {
        cachedPosX = Integer.MIN_VALUE;
        cachedPosY = Integer.MIN_VALUE;
        cachedPosZ = Integer.MIN_VALUE;
        cachedPosLabel = null;
    }

    /**
     * Get the first codepoint as a String.
     * Handles surrogate pairs correctly.
     */
    private static String firstLetterOrW(String trimmed) {
        if (trimmed == null || trimmed.isEmpty()) return "W";
        // The name is already trimmed, so this is the first non-whitespace code point.
        int cp = trimmed.codePointAt(0);
        return new String(Character.toChars(cp));
    }

    /**
     * Shorten a waypoint name to fit within a character budget.
     * Adds an ellipsis character when truncated.
     */
    private static String shortenForBox(String trimmed, int maxCodepoints) {
        if (trimmed == null || trimmed.isEmpty()) return "";
        if (maxCodepoints <= 0) return "";
        int codepoints = trimmed.codePointCount(0, trimmed.length());
        if (codepoints <= maxCodepoints) return trimmed;
        // This keeps maxCodepoints - 1 code points plus the ellipsis: "Diamonds" with a budget of
        // 5 gives "Diam…". A budget of 1 still keeps one code point, so two characters come out.
        int end = trimmed.offsetByCodePoints(0, Math.max(1, maxCodepoints - 1));
        String clipped = trimmed.substring(0, end);
        return clipped + "\u2026";
    }

    // Precomputed distance labels
    private static final String DIST_0_TO_999[] = new String[1000];
    /**
     * Each table is indexed by its value minus 10. Tenths slot 0 is "[1.0K]" and slot 89 is
     * "[9.9K]"; whole-K slot 0 is "[10K]" and slot 989 is "[999K]".
     */
    private static final String DIST_K_TENTHS[] = new String[90]; // 10..99 => X.YK
    private static final String DIST_K_WHOLE[] = new String[990]; // 10..999 => XK
    private static final String DIST_M_TENTHS[] = new String[90]; // 10..99 => X.YM
    /**
     * Rounding can carry past the top of a table, as when 9,950 blocks rounds to 100 tenths. These
     * constants handle that carry.
     */
    private static final String DIST_10K = "[10K]";
    private static final String DIST_1_0M = "[1.0M]";
    private static final String DIST_10M = "[10M]";

    static {
        // The tables are filled once at class load, so every distance below 10M maps to a prebuilt
        // string.
        for (int i = 0; i < DIST_0_TO_999.length; i++) {
            DIST_0_TO_999[i] = "[" + i + "m]";
        }
        for (int tenths = 10; tenths <= 99; tenths++) {
            int whole = tenths / 10;
            int frac = tenths % 10;
            DIST_K_TENTHS[tenths - 10] = "[" + whole + "." + frac + "K]";
            DIST_M_TENTHS[tenths - 10] = "[" + whole + "." + frac + "M]";
        }
        for (int k = 10; k <= 999; k++) {
            DIST_K_WHOLE[k - 10] = "[" + k + "K]";
        }
    }

    /**
     * Format a distance in the compact style used for waypoint labels.
     */
    private static String formatDistanceCompact(int blocks) {
        int m = Math.max(0, blocks);
        if (m < 1000) {
            return DIST_0_TO_999[m];
        }
        if (m < 10000) {
            // This rounds to the nearest 100 blocks: 1,049 gives 10 tenths ("[1.0K]"), and 1,050
            // gives 11 ("[1.1K]").
            int tenths = (m + 50) / 100; // rounded to nearest 100
            if (tenths >= 100) return DIST_10K;
            return DIST_K_TENTHS[Math.max(0, tenths - 10)];
        }
        if (m < 1000000) {
            // For example, 12,499 gives 12 ("[12K]"), and 999,500 rounds up to 1000, so it returns
            // "[1.0M]".
            int k = (m + 500) / 1000; // rounded to nearest 1000
            if (k >= 1000) return DIST_1_0M;
            return DIST_K_WHOLE[Math.max(0, k - 10)];
        }
        if (m < 10000000) {
            // This rounds to the nearest 100,000 blocks, so 1,250,000 gives 13 tenths, "[1.3M]".
            int tenths = (m + 50000) / 100000;
            if (tenths >= 100) return DIST_10M;
            return DIST_M_TENTHS[Math.max(0, tenths - 10)];
        }
        // From 10M up the label is built on every call. For example, 12,400,000 gives "[12M]".
        int mm = (m + 500000) / 1000000;
        return "[" + mm + "M]";
    }
}
