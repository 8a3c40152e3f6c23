/*
 * Client entry point that wires keybinds, client commands, chat hooks, tick handlers and renderers
 * around one shared WaypointManager, and persists it per world and per dimension through
 * WaypointStorage. Each client tick first syncs the dimension view, then runs the automatic
 * cleanups for supply-drop, death and AutoPick waypoints, then records deaths, then drives the
 * create key's tap/hold state machine and the menu, settings and toggle keys. Static fields hold
 * the session state: the world id, the player's dimension versus the dimension whose waypoints are
 * loaded, the quick-waypoint hold and paint stroke, and small caches. Changes are persisted
 * through saveWaypoints, which writes to the loaded (active) dimension, so switching views saves
 * the old one before loading the new one. Incoming chat is scanned for coordinates, both to make
 * them clickable and to create supply-drop waypoints.
 */
package com.rennotec;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.rennotec.client.ClumpData;
import com.rennotec.client.GroupData;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointManager;
import com.rennotec.client.WaypointStorage;
import com.rennotec.client.WaypointTemplates;
import com.rennotec.client.WaypointWorldRenderer;
import com.rennotec.client.WwConfig;
import com.rennotec.client.WwConfigStorage;
import com.rennotec.client.screen.WaypointListScreen;
import com.rennotec.client.screen.WwSettingsScreen;
import com.rennotec.render.WaypointOverlayLabelRenderer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-only entry class registered through ClientModInitializer; apart from onInitializeClient
 * every member is static, so the state below lives for the whole game session.
 */
@Environment(EnvType.CLIENT)
public class rennoTecClient implements ClientModInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger("rennoTec");
    
    private static final String DEV_NOTES_TEXT =
        "Purpose: finalize a clean default label setup. Labels now support TEXT or ICON style, include overlap clipping so back labels don’t bleed through, add a full RGB color picker, add optional Color Labels backgrounds, and add group collapse markers beyond the group distance. K opens settings.";
    private static final String DEV_NOTES_TEXT_V2 =
        "Purpose: fix label rendering defaults. Labels now render in-world (xray-style) by default, support per-waypoint label types (None/Text/Icon), and the waypoint menu includes an integrated HSV picker for colors. K opens settings.";

    /**
     * World key used as the storage folder name; set on join from resolveWorldId and "default"
     * before any join. The save and load helpers return early only when it is null.
     */
    private static String currentWorldId = "default";
    /**
     * Dimension the player is actually in, kept as one of the three canonical ids from
     * canonicalizeDimensionId; the tick handler updates it when the level's dimension changes.
     */
    private static String currentDimensionId = "minecraft:overworld";
    /**
     * Dimension whose waypoints are loaded into waypointManager and to which saveWaypoints writes.
     * It can differ from currentDimensionId while the menu override is active.
     */
    private static String activeDimensionId = "minecraft:overworld";
    /**
     * True while the waypoint menu owns the dimension view; while set, a real dimension change
     * does not reload waypoints, and the flag is cleared on the first tick with no screen open.
     */
    private static boolean menuDimensionOverrideActive = false;
    /**
     * Loaded lazily by getConfig or at init; replaced wholesale by applyConfig and
     * resetConfigToDefaults.
     */
    private static WwConfig config;

    /**
     * Key handles are assigned once in onInitializeClient; the getters below return null before
     * that runs.
     */
    private static KeyMapping createWaypointKey;
    private static KeyMapping openWaypointMenuKey;
    private static KeyMapping openWaypointSettingsKey;
    private static KeyMapping toggleSneakKey;
    private static KeyMapping hideWaypointsKey;
    private static KeyMapping clearUnlockedKey;
    private static KeyMapping signGuiPopupToggleKey;
    
    private static final String KEY_CATEGORY = "key.categories.rennotec";
    private static final String KEY_CATEGORY_EXTRAS = "key.categories.rennotec_extras";

    
    /**
     * Single live store for the active dimension's waypoints, traps, clumps and groups; replaceAll
     * swaps its whole content on join and on each dimension switch.
     */
    public static final WaypointManager waypointManager = new WaypointManager();

    /**
     * Snapshots of NORMAL waypoints deleted by a quick tap, keyed by dimension and packed
     * position, so tapping the same block again restores them with name and style. Cleared on join
     * and disconnect; an entry is removed when it is used.
     */
    private static final Map<QuickWaypointKey, QuickWaypointSnapshot> QUICK_WAYPOINT_SESSION_CACHE = new HashMap<>();

    /**
     * Toggle-sneak state, flipped by its key in the tick handler and read through
     * isToggleSneakEnabled.
     */
    private static volatile boolean toggleSneakEnabled = false;

    /**
     * Shared by every random colour pick, including the direction and jitter choices of the
     * anti-streak bumps.
     */
    private static final Random RANDOM_COLOR_RNG = new Random();
    /**
     * Command literal shared by the registered client command, the outgoing-command interceptor
     * and the click events built in withClickableCoords, so all three stay in step.
     */
    private static final String CHAT_ADD_COMMAND = "wwp_add";

    // Supports:
    // - "123 64 -456"
    // - "X: 123 Y: 64 Z: -456" (flexible spacing/case)
    // - "123 -456" (uses player Y at parse time if chat doesn't include y)
    private static final Pattern XYZ_ONLY = Pattern.compile("^\\s*([+-]?\\d+)\\s+([+-]?\\d+)\\s+([+-]?\\d+)\\s*$");
    /**
     * Labelled forms: a word-boundary x, y or z, then ':' or '=', then a signed integer, in any
     * case. The boundary means the x in "max: 3" does not match, while "X=5" and "x : -12" do.
     */
    private static final Pattern LABEL_X = Pattern.compile("(?i)\\bx\\s*[:=]\\s*([+-]?\\d+)");
    private static final Pattern LABEL_Y = Pattern.compile("(?i)\\by\\s*[:=]\\s*([+-]?\\d+)");
    private static final Pattern LABEL_Z = Pattern.compile("(?i)\\bz\\s*[:=]\\s*([+-]?\\d+)");
    /**
     * Three or two signed integers joined by runs of spaces, commas, slashes, pipes or semicolons,
     * found anywhere in a line: "100, 70, -20" fits the three-number form, "5/9" the two-number
     * form, and "12:30" neither, since ':' is not a separator.
     */
    private static final Pattern TRIPLE_INT = Pattern.compile("([+-]?\\d+)\\s*[ ,/|;]+\\s*([+-]?\\d+)\\s*[ ,/|;]+\\s*([+-]?\\d+)");
    private static final Pattern DOUBLE_INT = Pattern.compile("([+-]?\\d+)\\s*[ ,/|;]+\\s*([+-]?\\d+)");

    /**
     * Fixed height for auto-created supply-drop waypoints, since only X and Z from the chat text
     * are passed to that path.
     */
    private static final int HOPLITE_SUPPLY_DROP_Y = 64;
    private static final int HOPLITE_SUPPLY_COLOR = 0xFFAA00; // orange-ish

    /**
     * Edge-detection state for deaths: the previous tick's dead flag and death-screen flag, the
     * last block stood on while alive, and the last death location already turned into a waypoint.
     * All four are reset on join, on disconnect and whenever no world or player exists.
     */
    private static boolean lastPlayerDead = false;
    private static boolean lastDeathScreenOpen = false;
    private static net.minecraft.core.BlockPos lastAlivePos = null;
    private static net.minecraft.core.GlobalPos lastRecordedDeathLocation = null;
    /**
     * Squared radius of 10 blocks, compared against horizontal distance only.
     */
    private static final double HOPLITE_SUPPLY_DELETE_DIST_SQ = 10.0d * 10.0d;

    private static final int DEATH_WAYPOINT_COLOR = 0xC8C8C8;

    /**
     * Squared radius of 5 blocks, compared against full 3D distance to the block centre.
     */
    private static final double DEATH_WAYPOINT_DELETE_DIST_SQ = 5.0d * 5.0d;

    /**
     * When true, the hit block counts toward the pickaxe's block count, so a count of 5 places the
     * waypoint 4 blocks past the hit block.
     */
    private static final boolean AUTO_PICK_INCLUDES_START = true;

    /**
     * A use within this many milliseconds of the last AutoPick creation moves that waypoint
     * instead of adding another.
     */
    private static final long AUTO_PICK_UPDATE_WINDOW_MS = 250L;
    private static final int AUTO_PICK_COLOR_BROWN = 0x8B5A2B;
    private static final String AUTO_PICK_CIVID = "trapper_pickaxe";
    /**
     * Name prefix, brown colour and icon id together are how isAutoPickWaypoint recognises these
     * waypoints, so changing any of them changes which waypoints the arrival logic removes.
     */
    private static final String AUTO_PICK_NAME_PREFIX = "AutoPick x";
    private static final String AUTO_PICK_WAYPOINT_ICON_ID_FALLBACK = "minecraft:wooden_pickaxe";
    /**
     * Clamp range for the block count read from the item; a stored 100 becomes 64.
     */
    private static final int AUTO_PICK_BLOCKS_MIN = 1;
    private static final int AUTO_PICK_BLOCKS_MAX = 64;
    /**
     * lastAutoPickWaypointId is set on creation; the timestamp is refreshed on creation and on
     * each move, and both feed the update window.
     */
    private static String lastAutoPickWaypointId = null;
    private static long lastAutoPickCreatedAtMs = 0L;

    /**
     * Arrival radius of 1.5 blocks, squared; each tick inside it counts toward removal.
     */
    private static final double AUTO_PICK_CLOSE_DIST_SQ = 1.5d * 1.5d;
    /**
     * Outer radius squared, 3.24 = 1.8 × 1.8; between 1.5 and 1.8 blocks the dwell count decays by
     * one per tick instead of resetting.
     */
    private static final double AUTO_PICK_CLOSE_HYSTERESIS_DIST_SQ = 3.2399999999999993;

    /**
     * Inside ticks needed before removal; the fade starts on the first inside tick and removal
     * comes on the sixth, about 250 ms later at the normal 20 ticks per second, after the 220 ms
     * fade has reached zero.
     */
    private static final int AUTO_PICK_CLOSE_CONFIRM_TICKS = 6;

    // Fade behavior: keep AutoPick waypoints visible until the player reaches them,
    // then do a quick fade-out before removing the waypoint.
    private static final long AUTO_PICK_CLOSE_FADE_MS = 220L;

    /**
     * Per-waypoint arrival tracking: dwell ticks inside the radius, when the fade began (0 when
     * not fading), and the game tick on which the waypoint was last visited, used to drop entries
     * for waypoints that are gone.
     */
    private static final class AutoPickArrivalState {
        int insideTicks = 0;
        long fadeStartAtMs = 0L;
        long lastSeenGameTick = 0L;
    }

    /**
     * Keyed by waypoint id; only tickAutoPickWaypoints adds or prunes entries, and
     * autoPickArrivalAlphaMul reads them.
     */
    private static final java.util.HashMap<String, AutoPickArrivalState> AUTO_PICK_ARRIVAL_BY_ID = new java.util.HashMap<>();

    /**
     * Press length that turns a tap into a hold: releasing sooner toggles a single waypoint,
     * holding longer starts a paint stroke.
     */
    private static final long QUICK_WAYPOINT_HOLD_THRESHOLD_MS = 275L;

    /**
     * Tap/hold state for the create key: whether it is down, when it went down, whether the hold
     * threshold was passed, and the last resolved hover block, packed with BlockPos.asLong, with
     * its validity flag.
     */
    private static boolean quickWaypointDown = false;
    private static long quickWaypointPressedAtMs = 0L;
    private static boolean quickWaypointHeld = false;
    private static long quickWaypointHoverPosLong = 0L;
    private static boolean quickWaypointHoverValid = false;

    /**
     * Paint-stroke state: the last painted block so each block is handled once, whether the stroke
     * erases (and whether only single waypoints), the clump being built or trimmed, whether this
     * stroke created that clump, and whether anything changed and needs saving.
     */
    private static long quickWaypointLastPaintPosLong = 0L;
    private static boolean quickWaypointHasLastPaintPos = false;
    private static boolean quickWaypointPaintSubtractMode = false;
    private static boolean quickWaypointPaintSubtractSinglesOnly = false;
    private static String quickWaypointPaintClumpId = null;
    private static boolean quickWaypointPaintOwnClump = false;
    private static boolean quickWaypointPaintDirty = false;

    /**
     * Reusable mutable positions so hover and paint checks allocate nothing per block; callers
     * copy them with immutable() before handing a position to the manager to keep.
     */
    private static final net.minecraft.core.BlockPos.MutableBlockPos TMP_QUICK_POS = new net.minecraft.core.BlockPos.MutableBlockPos();
    private static final net.minecraft.core.BlockPos.MutableBlockPos TMP_QUICK_NEIGHBOR = new net.minecraft.core.BlockPos.MutableBlockPos();

    /**
     * Face-adjacent offsets as (dx, dy, dz): north, south, west, east, down, up.
     */
    private static final int[][] NEIGHBOR_OFFSETS_6 = new int[][]{
        {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}, {0, -1, 0}, {0, 1, 0}
    };

    private static void log(String location, String message, Object data) {
        // Debug instrumentation disabled.
    }

    /**
     * Anti-streak tuning: a new hue stays at least 28 degrees from the previous hue and 16 from
     * the one before it, with up to ±8 degrees of jitter on each bump.
     */
    private static final float RANDOM_HUE_MIN_DELTA = 28.0f;
    private static final float RANDOM_HUE_MIN_DELTA_2 = 16.0f;
    private static final float RANDOM_HUE_JITTER = 8.0f;
    /**
     * Grey brightness range for OFF-mode clumps, with a minimum step of 0.12 between consecutive
     * greys and ±0.04 jitter.
     */
    private static final float RANDOM_GREY_V_MIN = 0.15f; // 15%
    private static final float RANDOM_GREY_V_MAX = 0.80f; // 80%
    private static final float RANDOM_GREY_MIN_V_DELTA = 0.12f;
    private static final float RANDOM_GREY_JITTER = 0.04f;

    /**
     * Brightness band for clumps in CLUMPS_ONLY mode, reaching darker than the 0.80–0.95 used for
     * clumps in ON mode.
     */
    private static final float RANDOM_CLUMP_V_MIN_CLUMPS_ONLY = 0.55f;
    private static final float RANDOM_CLUMP_V_MAX_CLUMPS_ONLY = 0.92f;

    /**
     * History for the anti-streak picks; NaN means no earlier pick, which skips the distance
     * checks on the first call.
     */
    private static float lastHue = Float.NaN;
    private static float lastHue2 = Float.NaN;
    private static float lastGreyV = Float.NaN;

    /**
     * Chooses a new waypoint color based on the user's current random colors mode.
     */
    public static int pickNewWaypointColor(Waypoint.Type type) {
        // A null config or mode falls back to ON, so without settings each pick is random.
        WwConfig cfg = getConfig();
        WwConfig.RandomColorsMode mode = (cfg == null || cfg.randomColorsMode == null) ? WwConfig.RandomColorsMode.ON : cfg.randomColorsMode;

        // Only CLUMP counts as a clump here; NORMAL and GROUP both take the single-waypoint
        // branches.
        boolean isClump = (type == Waypoint.Type.CLUMP);

        // OFF: singles take the user's default colour and new clumps a random grey.
        if (mode == WwConfig.RandomColorsMode.OFF) {
            if (!isClump) {
                return userDefaultSingleColor(cfg);
            }
            // In OFF mode new clumps get a random grey.
            return pickOffModeClumpGrey();
        }

        // CLUMPS_ONLY: new singles use user default; new clumps use the CLUMPS_ONLY clump palette.
        if (mode == WwConfig.RandomColorsMode.CLUMPS_ONLY && !isClump) {
            return userDefaultSingleColor(cfg);
        }

        if (mode == WwConfig.RandomColorsMode.CLUMPS_ONLY && isClump) {
            return pickClumpsOnlyClumpColor();
        }

        // ON
        return pickOnModeColor(isClump);
    }

    /**
     * The default comes from labelStylistPreviewColorRgb. A null config or any negative value,
     * which includes every int with the top bit set, gives white; otherwise the top byte is masked
     * off.
     */
    private static int userDefaultSingleColor(WwConfig cfg) {
        if (cfg == null) return 0xFFFFFF;
        int rgb = cfg.labelStylistPreviewColorRgb;
        if (rgb < 0) return 0xFFFFFF;
        return rgb & 0xFFFFFF;
    }

    /**
     * Hue and saturation are zero, so only the brightness matters; v = 0.5 gives a mid grey.
     */
    private static int pickOffModeClumpGrey() {
        float v = pickGreyVUnbiased();
        return net.minecraft.util.Mth.hsvToRgb(0.0f, 0.0f, v) & 0xFFFFFF;
    }

    /**
     * Draws a brightness in 0.15–0.80 that differs from the previous grey by at least 0.12 where
     * the range allows. Example: last 0.78, draw 0.70 (too close); bumping up gives 0.90 ± 0.04,
     * clamped to 0.80, still only 0.02 away, so it flips down to 0.78 − 0.12 = 0.66.
     */
    private static float pickGreyVUnbiased() {
        // Anti-streak: keep brightness deltas meaningful.
        float candidate = randomBetween(RANDOM_GREY_V_MIN, RANDOM_GREY_V_MAX);
        if (!Float.isNaN(lastGreyV) && Math.abs(candidate - lastGreyV) < RANDOM_GREY_MIN_V_DELTA) {
            float dir = RANDOM_COLOR_RNG.nextBoolean() ? 1.0f : -1.0f;
            candidate = lastGreyV + dir * RANDOM_GREY_MIN_V_DELTA + randomBetween(-RANDOM_GREY_JITTER, RANDOM_GREY_JITTER);
            candidate = net.minecraft.util.Mth.clamp(candidate, RANDOM_GREY_V_MIN, RANDOM_GREY_V_MAX);

            // If clamping killed the delta, flip the other way.
            if (Math.abs(candidate - lastGreyV) < RANDOM_GREY_MIN_V_DELTA) {
                candidate = net.minecraft.util.Mth.clamp(lastGreyV - dir * RANDOM_GREY_MIN_V_DELTA, RANDOM_GREY_V_MIN, RANDOM_GREY_V_MAX);
            }
        }
        // Stored every time so the next call compares against this pick.
        lastGreyV = candidate;
        return candidate;
    }

    /**
     * ON mode: clumps are strongly saturated (0.80–1.00) and a little darker, singles softer
     * (saturation 0.45–0.65) at high brightness. The hue is in degrees, hence the division by 360
     * for Mth.hsvToRgb.
     */
    private static int pickOnModeColor(boolean clump) {
        float hue = pickHueUnbiased();
        float saturation = clump ? randomBetween(0.80f, 1.00f) : randomBetween(0.45f, 0.65f);
        float value = clump ? randomBetween(0.80f, 0.95f) : randomBetween(0.90f, 1.00f);
        return net.minecraft.util.Mth.hsvToRgb(hue / 360.0f, saturation, value) & 0xFFFFFF;
    }

    /**
     * CLUMPS_ONLY clumps share the ON-mode clump saturation but use the wider 0.55–0.92 brightness
     * band.
     */
    private static int pickClumpsOnlyClumpColor() {
        float hue = pickHueUnbiased();
        float saturation = randomBetween(0.80f, 1.00f);
        float value = randomBetween(RANDOM_CLUMP_V_MIN_CLUMPS_ONLY, RANDOM_CLUMP_V_MAX_CLUMPS_ONLY);
        return net.minecraft.util.Mth.hsvToRgb(hue / 360.0f, saturation, value) & 0xFFFFFF;
    }

    /**
     * Picks a hue in [0, 360) that avoids the last two hues. Example: last 100, the one before 80,
     * draw 110 (only 10 away): bump to 100 − 28 = 72 plus jitter; landing within 16 of 80 pushes
     * it away from 80, and the final guard re-bumps from 100 if that push brought it back within
     * 28. The last hue wins when both limits cannot hold.
     */
    private static float pickHueUnbiased() {
        // Anti-streak hue: enforce minimum angular distance from 1–2 previous hues.
        float candidate = RANDOM_COLOR_RNG.nextFloat() * 360.0f;

        if (!Float.isNaN(lastHue)) {
            float d = angularDistanceDeg(candidate, lastHue);
            if (d < RANDOM_HUE_MIN_DELTA) {
                float dir = RANDOM_COLOR_RNG.nextBoolean() ? 1.0f : -1.0f;
                float bumped = lastHue + dir * RANDOM_HUE_MIN_DELTA + randomBetween(-RANDOM_HUE_JITTER, RANDOM_HUE_JITTER);
                candidate = normalizeHueDeg(bumped);
            }

            // Checked only once a second history entry exists, since lastHue2 stays NaN until the
            // second pick.
            if (!Float.isNaN(lastHue2)) {
                float d2 = angularDistanceDeg(candidate, lastHue2);
                if (d2 < RANDOM_HUE_MIN_DELTA_2) {
                    float dir2 = RANDOM_COLOR_RNG.nextBoolean() ? 1.0f : -1.0f;
                    // Pushes just far enough to reach 16 degrees from the older hue, not a full
                    // 16-degree step.
                    float bumped2 = candidate + dir2 * (RANDOM_HUE_MIN_DELTA_2 - d2) + randomBetween(-RANDOM_HUE_JITTER, RANDOM_HUE_JITTER);
                    candidate = normalizeHueDeg(bumped2);
                }
            }

            // Final guard vs last hue.
            if (angularDistanceDeg(candidate, lastHue) < RANDOM_HUE_MIN_DELTA) {
                float dir = RANDOM_COLOR_RNG.nextBoolean() ? 1.0f : -1.0f;
                float bumped = lastHue + dir * RANDOM_HUE_MIN_DELTA + randomBetween(-RANDOM_HUE_JITTER, RANDOM_HUE_JITTER);
                candidate = normalizeHueDeg(bumped);
            }
        }

        // Shifts the history: the previous last hue becomes the second-last.
        lastHue2 = lastHue;
        lastHue = candidate;
        return candidate;
    }

    /**
     * Shortest way around the circle between two hues in degrees; for 350 and 10 the raw delta is
     * 340, so it returns 20. Inputs are expected in [0, 360).
     */
    private static float angularDistanceDeg(float a, float b) {
        float delta = Math.abs(a - b);
        return Math.min(delta, 360.0f - delta);
    }

    /**
     * Wraps an angle into [0, 360): Java's % keeps the sign, so −20 stays −20 and is shifted to
     * 340, while 380 becomes 20.
     */
    private static float normalizeHueDeg(float hue) {
        hue %= 360.0f;
        if (hue < 0.0f) {
            hue += 360.0f;
        }
        return hue;
    }

    /**
     * Uniform float in [min, max); an empty or inverted range returns min without drawing.
     */
    private static float randomBetween(float min, float max) {
        if (max <= min) return min;
        return min + RANDOM_COLOR_RNG.nextFloat() * (max - min);
    }

    public static KeyMapping getCreateWaypointKey() {
        return createWaypointKey;
    }

    public static KeyMapping getOpenWaypointMenuKey() {
        return openWaypointMenuKey;
    }

    public static KeyMapping getOpenWaypointSettingsKey() {
        return openWaypointSettingsKey;
    }

    public static boolean isToggleSneakEnabled() {
        return toggleSneakEnabled;
    }

    /**
     * Null-safe read of the config flag; a missing config counts as disabled.
     */
    public static boolean areToggleSneakImprovementsEnabled() {
        WwConfig cfg = getConfig();
        return cfg != null && cfg.toggleSneakImprovements;
    }

    /**
     * Per-thread nesting counter rather than a boolean, so nested push/pop pairs on one thread
     * lift suppression only when the outermost pop runs.
     */
    private static final ThreadLocal<Integer> TOGGLE_SNEAK_INTERACTION_SUPPRESS_DEPTH =
        ThreadLocal.withInitial(() -> 0);

    /**
     * Suppressed while any push on this thread has not yet been popped.
     */
    public static boolean isToggleSneakInteractionSuppressed() {
        Integer v = TOGGLE_SNEAK_INTERACTION_SUPPRESS_DEPTH.get();
        return v != null && v > 0;
    }

    /**
     * Each push needs a matching pop, for example in try/finally, or suppression stays on for this
     * thread.
     */
    public static void pushToggleSneakInteractionSuppression() {
        int depth = TOGGLE_SNEAK_INTERACTION_SUPPRESS_DEPTH.get();
        TOGGLE_SNEAK_INTERACTION_SUPPRESS_DEPTH.set(depth + 1);
    }

    /**
     * Never goes below zero: a pop without a matching push leaves the depth at 0.
     */
    public static void popToggleSneakInteractionSuppression() {
        int depth = TOGGLE_SNEAK_INTERACTION_SUPPRESS_DEPTH.get();
        if (depth <= 1) {
            TOGGLE_SNEAK_INTERACTION_SUPPRESS_DEPTH.set(0);
        } else {
            TOGGLE_SNEAK_INTERACTION_SUPPRESS_DEPTH.set(depth - 1);
        }
    }

    public static KeyMapping getHideWaypointsKey() {
        return hideWaypointsKey;
    }

    public static KeyMapping getClearUnlockedKey() {
        return clearUnlockedKey;
    }

    public static KeyMapping getSignGuiPopupToggleKey() {
        return signGuiPopupToggleKey;
    }

    public static boolean areWaypointsHidden() {
        return waypointsHidden;
    }

    /**
     * Ignores null, so callers cannot clear the config; a non-null config replaces the current one
     * by reference and is written to disk right away.
     */
    public static void applyConfig(WwConfig cfg) {
        if (cfg == null) {
            return;
        }
        config = cfg;
        saveConfig();
    }

    

    /**
     * Registers every hook once at client start: the command, renderers, the block-use hook, seven
     * keybinds, the per-tick handler, the outgoing-command and incoming-message hooks, and
     * join/disconnect handlers. The config is loaded first because the renderer's supplier and the
     * tick logic read it.
     */
    @Override
    public void onInitializeClient() {
        LOGGER.info("rennoTec client initializing");
        log("rennoTecClient.onInitializeClient", "Client initialization started", null);
        // Loads only when nothing is set yet, so a config already set through applyConfig or
        // getConfig is kept.
        if (config == null) {
            config = WwConfigStorage.load();
        }

        WaypointTemplates.load();

        // Client-side /wwp_add with two forms: x z uses the player's current block Y, x y z uses
        // the given Y. Both return 0 when not in a world and 1 otherwise, even when the block was
        // occupied and nothing was created.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            dispatcher.register(
                ClientCommandManager.literal(CHAT_ADD_COMMAND)
                    .then(ClientCommandManager.argument("x", IntegerArgumentType.integer())
                        .then(ClientCommandManager.argument("z", IntegerArgumentType.integer())
                            .executes(ctx -> {
                                int x = IntegerArgumentType.getInteger(ctx, "x");
                                int z = IntegerArgumentType.getInteger(ctx, "z");

                                Minecraft mc = Minecraft.getInstance();
                                if (mc.level == null || mc.player == null) {
                                    return 0;
                                }

                                int y = mc.player.blockPosition().getY();
                                BlockPos pos = new BlockPos(x, y, z);
                                // An occupied block is left as it is; the command still reports
                                // success.
                                if (waypointManager.isOccupied(pos)) {
                                    return 1;
                                }
                                // A block next to an open clump becomes a member of that clump
                                // instead of a separate waypoint; the empty string is the member
                                // name.
                                Waypoint absorbed = waypointManager.tryAbsorbIntoAdjacentOpenClump(pos, "");
                                if (absorbed != null) {
                                    saveWaypoints();
                                    return 1;
                                }

                                Waypoint created = waypointManager.createWaypoint(
                                    pos,
                                    "",
                                    pickNewWaypointColor(Waypoint.Type.NORMAL),
                                    "minecraft:grass_block",
                                    false,
                                    Waypoint.Type.NORMAL
                                );
                                // Sets the label type from config and the icon from the block at
                                // pos, replacing the grass-block icon passed above.
                                applyDefaultsToNewWaypoint(pos, created);
                                saveWaypoints();
                                return 1;
                            })
                        )
                    .then(ClientCommandManager.argument("y", IntegerArgumentType.integer())
                        .then(ClientCommandManager.argument("z", IntegerArgumentType.integer())
                            .executes(ctx -> {
                                int x = IntegerArgumentType.getInteger(ctx, "x");
                                int y = IntegerArgumentType.getInteger(ctx, "y");
                                int z = IntegerArgumentType.getInteger(ctx, "z");

                                BlockPos pos = new BlockPos(x, y, z);

                                Minecraft mc = Minecraft.getInstance();
                                if (mc.level == null || mc.player == null) {
                                    return 0;
                                }

                                if (waypointManager.isOccupied(pos)) {
                                    return 1;
                                }
                                Waypoint absorbed = waypointManager.tryAbsorbIntoAdjacentOpenClump(pos, "");
                                if (absorbed != null) {
                                    saveWaypoints();
                                    return 1;
                                }

                                Waypoint created = waypointManager.createWaypoint(
                                    pos,
                                    "",
                                    pickNewWaypointColor(Waypoint.Type.NORMAL),
                                    "minecraft:grass_block",
                                    false,
                                    Waypoint.Type.NORMAL
                                );
                                applyDefaultsToNewWaypoint(pos, created);
                                saveWaypoints();
                                return 1;
                            })
                        )
                    )
                    )
            );
        });

        // The renderer gets a supplier rather than the config object, so later config replacements
        // are picked up without registering again.
        WaypointWorldRenderer.register(waypointManager, () -> config);
        WorldRenderEvents.AFTER_ENTITIES.register(WaypointWorldRenderer::renderAfterEntities);
        // The HUD callback calls getConfig on each frame, which also loads the config lazily if it
        // is still null.
        HudRenderCallback.EVENT.register(
            (graphics, deltaTracker) -> WaypointOverlayLabelRenderer.render(graphics, deltaTracker, waypointManager, getConfig())
        );

        // Returning PASS lets the game's normal block interaction continue, and catching Throwable
        // keeps a failure in the AutoPick helper from reaching the game.
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            // Never throw upstream into the game.
            try {
                handleAutoPickUse(player, hitResult);
            } catch (Throwable ignored) {
                // ignore
            }
            return InteractionResult.PASS;
        });

        // Register keybinds
        createWaypointKey = KeyBindingHelper.registerKeyBinding(new KeyMapping(
            "key.rennotec.create_waypoint",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_N,
            KEY_CATEGORY
        ));
        LOGGER.debug("Create waypoint keybind registered: N");

        // Register open menu keybind
        openWaypointMenuKey = KeyBindingHelper.registerKeyBinding(new KeyMapping(
            "key.rennotec.open_menu",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_M,
            KEY_CATEGORY
        ));
        LOGGER.debug("Open menu keybind registered: M");

        openWaypointSettingsKey = KeyBindingHelper.registerKeyBinding(new KeyMapping(
            "key.rennotec.open_settings",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_K,
            KEY_CATEGORY
        ));
        LOGGER.debug("Waypoint settings keybind registered: K");

        // Bound to no key by default (UNKNOWN), so it does nothing until the user assigns one; the
        // same holds for the hide and sign-popup keys.
        toggleSneakKey = KeyBindingHelper.registerKeyBinding(new KeyMapping(
            "key.rennotec.toggle_sneak",
            InputConstants.Type.KEYSYM,
            InputConstants.UNKNOWN.getValue(),
            KEY_CATEGORY_EXTRAS
        ));

        hideWaypointsKey = KeyBindingHelper.registerKeyBinding(new KeyMapping(
            "key.rennotec.hide_waypoints",
            InputConstants.Type.KEYSYM,
            InputConstants.UNKNOWN.getValue(),
            KEY_CATEGORY
        ));

        clearUnlockedKey = KeyBindingHelper.registerKeyBinding(new KeyMapping(
            "key.rennotec.clear_unlocked",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_MINUS,
            KEY_CATEGORY
        ));
        LOGGER.debug("Clear unlocked keybind registered: -");

        signGuiPopupToggleKey = KeyBindingHelper.registerKeyBinding(new KeyMapping(
            "key.rennotec.sign_gui_popup_toggle",
            InputConstants.Type.KEYSYM,
            InputConstants.UNKNOWN.getValue(),
            KEY_CATEGORY_EXTRAS
        ));

        // Per-tick handler. The dimension view is synced before the cleanups so their saves go to
        // the loaded dimension's file, and the automatic removals run before any key is processed.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Update dimension if it changed
            String dimNow = resolveDimensionId(client);
            if (dimNow != null && !dimNow.equals(currentDimensionId)) {
                currentDimensionId = dimNow;
                if (!menuDimensionOverrideActive) {
                    switchActiveDimension(currentDimensionId);
                }
            }

            // World/dimension change can implicitly close screens (portal travel) without the user pressing ESC.
            // If the menu forced an override and the screen is now closed, immediately exit the Nether/End view
            // and return to the player's current world/dimension.
            if (menuDimensionOverrideActive && (client != null) && (client.screen == null)) {
                // Also re-reads the dimension from the client, so a change skipped while the
                // override was active is picked up here.
                clearWaypointMenuDimensionOverride(client);
            }

            // Hoplite supply drop helper: auto-remove waypoint when near
            tickAutoSupplyDrops(client);

            // Death waypoint helper: auto-remove death waypoint when near
            tickDeathWaypoints(client);

            // AutoPick helper: auto-remove when you arrive (within 1.5 blocks)
            tickAutoPickWaypoints(client);

            // Death waypoint helper: create/update a single landmark at the player's death point
            maybeCreateDeathWaypointOnDeath(client);

            // Check keybind press
            if (createWaypointKey.isDown()) {
                // Drains queued clicks so presses do not pile up while the key is held; tap versus
                // hold is judged from isDown and the press time instead.
                while (createWaypointKey.consumeClick()) {
                    // Drain buffered clicks; tap/hold state is tracked below.
                }

                // First tick the key is seen down: stamp the press time and clear every hover and
                // paint field left from an earlier press.
                if (!quickWaypointDown) {
                    quickWaypointPressedAtMs = System.currentTimeMillis();
                    quickWaypointDown = true;
                    quickWaypointHeld = false;
                    quickWaypointHoverValid = false;
                    quickWaypointHasLastPaintPos = false;
                    quickWaypointPaintSubtractMode = false;
                    quickWaypointPaintSubtractSinglesOnly = false;
                    quickWaypointPaintClumpId = null;
                    quickWaypointPaintOwnClump = false;
                    quickWaypointPaintDirty = false;
                    tickQuickWaypointHover(client);
                } else {
                    // Keep hover updated even while held.
                    tickQuickWaypointHover(client);

                    // Example: pressed at t = 0; the first tick at or after 275 ms starts a hold
                    // session, and each later tick while still down paints the hovered block.
                    if (!quickWaypointHeld) {
                        long heldMs = System.currentTimeMillis() - quickWaypointPressedAtMs;
                        if (heldMs >= QUICK_WAYPOINT_HOLD_THRESHOLD_MS) {
                            startQuickWaypointHoldSession(client);
                        }
                    } else {
                        tickQuickWaypointPaintSession(client);
                    }
                }
            } else if (quickWaypointDown) {
                // Key released: refresh the hover once more, then either tap the hovered block
                // (only if the threshold was never reached and a block was resolved) or finish the
                // stroke, and in both cases clear all tap/hold state.
                tickQuickWaypointHover(client);

                if (!quickWaypointHeld) {
                    if (quickWaypointHoverValid) {
                        handleQuickWaypointTap(client, blockPosFromLong(quickWaypointHoverPosLong));
                    }
                } else {
                    finishQuickWaypointHoldSession(client);
                }

                resetQuickWaypointHoldState();
            }

            // Check open menu keybind - consume all pending clicks to avoid buffering
            while (openWaypointMenuKey.consumeClick()) {
                // Each buffered press is handled in turn, so two quick presses open the screen
                // twice.
                LOGGER.debug("Open waypoint menu keybind pressed");
                if (client.player == null || client.level == null) {
                    LOGGER.warn("Player or level is null for menu - player: {}, level: {}", 
                        client.player != null, client.level != null);
                    if (client.gui != null && client.gui.getChat() != null) {
                        client.gui.getChat().addMessage(Component.literal("rennoTec: Join a world first."));
                    }
                    continue;
                }

                LOGGER.debug("Opening waypoint menu. Waypoint count: {}", waypointManager.getWaypoints().size());
                
                try {
                    // Marking the override active stops the tick handler from switching the view
                    // under the open menu until it closes.
                    menuDimensionOverrideActive = true;
                    // Reset the active dimension to the player's current dimension.
                    switchActiveDimension(currentDimensionId);

                    // The position picks the screen: a waypoint there opens it directly, a
                    // crosshair-targeted empty block opens the list seeded with that block, and
                    // otherwise the plain list opens.
                    InteractionPos interaction = resolveInteractionPos(client);
                    BlockPos pos = interaction.pos();
                    Waypoint target = (pos != null) ? waypointManager.getWaypointAt(pos) : null;

                    WaypointListScreen screen;
                    if (target != null) {
                        screen = new WaypointListScreen(target.getId());
                    } else if (interaction.targeted() && pos != null) {
                        screen = new WaypointListScreen(null, pos);
                    } else {
                        screen = new WaypointListScreen(null);
                    }
                    client.setScreen(screen);
                    LOGGER.debug("Waypoint menu screen set successfully");
                } catch (Exception e) {
                    LOGGER.error("Exception opening screen", e);
                }
            }

            // Check open settings keybind
            while (openWaypointSettingsKey.consumeClick()) {
                LOGGER.debug("Open settings keybind pressed");
                if (client.player == null || client.level == null) {
                    if (client.gui != null && client.gui.getChat() != null) {
                        client.gui.getChat().addMessage(Component.literal("rennoTec: Join a world first."));
                    }
                    continue;
                }

                try {
                    // The current screen becomes the settings screen's parent, so closing settings
                    // can return to it.
                    Screen parent = client.screen;
                    client.setScreen(new WwSettingsScreen(parent));
                    LOGGER.debug("Settings screen set successfully");
                } catch (Exception e) {
                    LOGGER.error("Exception opening settings screen", e);
                }
            }

            // Toggle sneak
            while (toggleSneakKey.consumeClick()) {
                boolean next = !toggleSneakEnabled;

                if (next && client.options != null && client.options.keyShift != null) {
                    // Release the physical sneak key state when enabling toggle sneak.
                    client.options.keyShift.setDown(false);
                }

                toggleSneakEnabled = next;
            }

            // Hide/show waypoints toggle with hotbar-style message
            while (hideWaypointsKey.consumeClick()) {
                // The hidden flag flips even when there is no GUI to show the message.
                waypointsHidden = !waypointsHidden;

                if (client.gui == null) {
                    continue;
                }

                // A threshold of 0 or below means every waypoint is hidden; 64 shows "Hiding
                // Waypoints 64+m away". Negative config values are treated as 0.
                int threshold = Math.max(0, getConfig().hideWaypointsDistanceThreshold);
                Component msg = waypointsHidden
                    ? (threshold <= 0
                        ? Component.literal("Hiding all waypoints")
                        : Component.literal("Hiding Waypoints " + threshold + "+m away"))
                    : Component.literal("Showing waypoints");

                Component styled = msg.copy()
                    .withStyle(ChatFormatting.GRAY)
                    .withStyle(ChatFormatting.ITALIC);

                // Passing true sends the text to the action bar above the hotbar; without a player
                // the overlay message is set directly.
                if (client.player != null) {
                    client.player.displayClientMessage(styled, true);
                } else {
                    client.gui.setOverlayMessage(styled, false);
                }
            }

            // Sign GUI popup toggle
            while (signGuiPopupToggleKey.consumeClick()) {
                WwConfig cfg = getConfig();
                if (cfg == null) {
                    continue;
                }

                // The toggle is saved straight away so it survives a restart.
                cfg.signGuiPopup = !cfg.signGuiPopup;
                saveConfig();

                if (client.gui != null) {
                    Component msg = Component.literal("Sign GUI Popup: " + (cfg.signGuiPopup ? "ON" : "OFF"));
                    Component styled = msg.copy()
                        .withStyle(ChatFormatting.GRAY)
                        .withStyle(ChatFormatting.ITALIC);

                    if (client.player != null) {
                        client.player.displayClientMessage(styled, true);
                    } else {
                        client.gui.setOverlayMessage(styled, false);
                    }
                }
            }

            // Clear all unlocked waypoints
            while (clearUnlockedKey.consumeClick()) {
                LOGGER.debug("Clear unlocked keybind pressed");
                if (client.player == null || client.level == null) {
                    if (client.gui != null && client.gui.getChat() != null) {
                        client.gui.getChat().addMessage(Component.literal("rennoTec: Join a world first."));
                    }
                    continue;
                }

                // Show confirmation dialog before clearing
                Screen prev = client.screen;
                // The callback restores the previous screen whether or not the user confirms;
                // clearing and saving happen only on confirm, and the chat note follows the save.
                client.setScreen(new ConfirmScreen(
                    confirmed -> {
                        Minecraft mc = Minecraft.getInstance();
                        if (confirmed) {
                            int before = waypointManager.getWaypoints().size();
                            waypointManager.clearUnlocked();
                            saveWaypoints();
                            int after = waypointManager.getWaypoints().size();
                            LOGGER.debug("Cleared unlocked waypoints. Before: {}, After: {}", before, after);
                            if (mc.gui != null && mc.gui.getChat() != null) {
                                mc.gui.getChat().addMessage(Component.literal("rennoTec: Cleared unlocked waypoints."));
                            }
                        }
                        mc.setScreen(prev);
                    },
                    Component.literal("Clear unlocked waypoints?"),
                    Component.literal("This cannot be undone.")
                ));
            }
        });

        // Intercept /wwp_add <x> <y?> <z> typed as a command and handle it locally instead of sending it.
        ClientSendMessageEvents.ALLOW_COMMAND.register(command -> {
            // Handles typed /wwp_add locally: returning false stops the command from being sent,
            // true lets any other command through. A line that starts with the literal but has no
            // parseable coordinates is also held back.
            String raw = command == null ? "" : command.trim();
            if (raw.startsWith("/")) raw = raw.substring(1);
            if (!raw.startsWith(CHAT_ADD_COMMAND)) return true;

            // The rest of the line goes to parseCoordinates, which accepts the same free-form
            // shapes as chat, e.g. "X: 10 Z: -5" with the player's Y filled in.
            String args = raw.substring(CHAT_ADD_COMMAND.length()).trim();
            BlockPos pos = parseCoordinates(args);
            if (pos == null) {
                return false;
            }
            if (waypointManager.isOccupied(pos)) {
                return false;
            }
            Waypoint absorbed = waypointManager.tryAbsorbIntoAdjacentOpenClump(pos, "");
            if (absorbed != null) {
                saveWaypoints();
                return false;
            }
            Waypoint created = waypointManager.createWaypoint(
                pos,
                "",
                pickNewWaypointColor(Waypoint.Type.NORMAL),
                "minecraft:grass_block",
                false,
                Waypoint.Type.NORMAL
            );
            applyDefaultsToNewWaypoint(pos, created);
            saveWaypoints();
            return false;
        });

        // Chat and system messages go through the same parser; the handler returns true, so
        // messages are shown unchanged.
        ClientReceiveMessageEvents.ALLOW_CHAT.register((message, signedMessage, sender, params, timestamp) -> handleIncomingMessage(message));
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> handleIncomingMessage(message));

        // Load waypoints when joining a world or server
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // A join resets session state: world and dimension ids, the menu override, the
            // quick-tap cache and death tracking, then loads the player's dimension file, which
            // becomes the active one.
            currentWorldId = resolveWorldId(client);
            currentDimensionId = resolveDimensionId(client);
            activeDimensionId = currentDimensionId;
            menuDimensionOverrideActive = false;
            clearQuickWaypointSessionCache();
            lastPlayerDead = false;
            lastDeathScreenOpen = false;
            lastAlivePos = null;
            // Seeding with the player's existing last death location, when a player exists at
            // join, keeps a death from before the join from becoming a new waypoint on the first
            // tick.
            lastRecordedDeathLocation = (client.player != null) ? client.player.getLastDeathLocation().orElse(null) : null;
            WaypointStorage.LoadResult loaded = WaypointStorage.load(currentWorldId, WaypointStorage.DimensionKey.fromId(currentDimensionId));
            waypointManager.replaceAll(loaded.waypoints(), loaded.trapsById(), loaded.clumpsById(), loaded.groupsById());
            LOGGER.debug("Loaded {} waypoints for world {}", loaded.waypoints().size(), currentWorldId);

            // Backfill render-through-walls overrides on waypoints that have none.
            migrateLegacyRenderThroughWallsDefaults();
            // Saving right after the backfill writes the pinned overrides to disk.
            saveWaypoints();
        });

        // Save waypoints when disconnecting
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // Saves before clearing state, while currentWorldId and activeDimensionId still name
            // the world being left.
            saveWaypoints();
            clearQuickWaypointSessionCache();
            lastPlayerDead = false;
            lastDeathScreenOpen = false;
            lastAlivePos = null;
            lastRecordedDeathLocation = null;
        });

        LOGGER.info("rennoTec client initialized");
    }

    /**
     * Exposed through areWaypointsHidden; the hide key is the only writer in this class.
     */
    private static volatile boolean waypointsHidden = false;

    /**
     * Deletes supply-drop waypoints once the player is within 10 blocks horizontally of the block
     * centre; height is ignored, so the fixed Y of 64 given at creation does not stop removal.
     * Saves once if anything was removed.
     */
    private static void tickAutoSupplyDrops(Minecraft client) {
        if (client == null || client.player == null) return;
        if (waypointManager.getInternal().isEmpty()) return;

        boolean changed = false;
        double px = client.player.getX();
        double pz = client.player.getZ();

        // iterate backwards for safe remove
        List<Waypoint> internal = waypointManager.getInternal();
        for (int i = internal.size() - 1; i >= 0; i--) {
            Waypoint wp = internal.get(i);
            if (wp == null) continue;
            if (!wp.isAutoSupplyDrop()) continue;
            // Only NORMAL waypoints carrying the supply-drop flag are removed.
            if (wp.getType() != Waypoint.Type.NORMAL) continue;

            // Adding 0.5 measures to the middle of the block; a waypoint at x = 10, z = 0 with the
            // player at (18.5, 0.5) gives distSq 64, inside the 100 limit.
            double wx = wp.getX() + 0.5;
            double wz = wp.getZ() + 0.5;
            double dx = wx - px;
            double dz = wz - pz;
            double distSq = dx * dx + dz * dz;
            if (distSq <= HOPLITE_SUPPLY_DELETE_DIST_SQ) {
                waypointManager.removeWaypoint(wp);
                changed = true;
            }
        }

        if (changed) {
            saveWaypoints();
        }
    }

    /**
     * Same pattern as the supply-drop cleanup but in 3D with a 5-block radius, so a death waypoint
     * far above or below the player stays until the player reaches its height.
     */
    private static void tickDeathWaypoints(Minecraft client) {
        if (client == null || client.player == null) return;
        if (waypointManager.getInternal().isEmpty()) return;

        boolean changed = false;
        double px = client.player.getX();
        double py = client.player.getY();
        double pz = client.player.getZ();

        List<Waypoint> internal = waypointManager.getInternal();
        for (int i = internal.size() - 1; i >= 0; i--) {
            Waypoint wp = internal.get(i);
            if (wp == null) continue;
            if (!wp.isDeathWaypoint()) continue;
            if (wp.getType() != Waypoint.Type.NORMAL) continue;

            double wx = wp.getX() + 0.5;
            double wy = wp.getY() + 0.5;
            double wz = wp.getZ() + 0.5;
            double dx = wx - px;
            double dy = wy - py;
            double dz = wz - pz;
            double distSq = dx * dx + dy * dy + dz * dz;
            if (distSq <= DEATH_WAYPOINT_DELETE_DIST_SQ) {
                waypointManager.removeWaypoint(wp);
                changed = true;
            }
        }

        if (changed) {
            saveWaypoints();
        }
    }

    /**
     * Arrival logic for AutoPick waypoints: a waypoint is removed after the player stays within
     * 1.5 blocks for 6 ticks, with a 1.5–1.8 block band that decays the count instead of resetting
     * it. No player, level or waypoints clears all arrival state.
     */
    private static void tickAutoPickWaypoints(Minecraft client) {
        if (client == null || client.player == null || client.level == null) {
            AUTO_PICK_ARRIVAL_BY_ID.clear();
            return;
        }

        List<Waypoint> internal = waypointManager.getInternal();
        if (internal.isEmpty()) {
            AUTO_PICK_ARRIVAL_BY_ID.clear();
            return;
        }

        // The game tick stamps which entries were visited in this pass; nowMs starts fade timers.
        long gameTick = client.level.getGameTime();
        long nowMs = System.currentTimeMillis();

        double px = client.player.getX();
        double py = client.player.getY();
        double pz = client.player.getZ();

        boolean changed = false;
        for (int i = internal.size() - 1; i >= 0; i--) {
            Waypoint wp = internal.get(i);
            if (!isAutoPickWaypoint(wp)) continue;

            String id = wp.getId();
            // State is created the first tick a waypoint is recognised.
            AutoPickArrivalState st = AUTO_PICK_ARRIVAL_BY_ID.get(id);
            if (st == null) {
                st = new AutoPickArrivalState();
                AUTO_PICK_ARRIVAL_BY_ID.put(id, st);
            }
            st.lastSeenGameTick = gameTick;

            double wx = wp.getX() + 0.5;
            double wy = wp.getY() + 0.5;
            double wz = wp.getZ() + 0.5;
            double dx = wx - px;
            double dy = wy - py;
            double dz = wz - pz;
            double distSq = dx * dx + dy * dy + dz * dz;

            // Hysteresis-based dwell so re-entering the area restarts the fade timer.
            if (distSq <= AUTO_PICK_CLOSE_DIST_SQ) {
                // The first inside tick starts the fade, which autoPickArrivalAlphaMul turns into
                // a 220 ms fade to zero.
                if (st.insideTicks == 0) {
                    st.fadeStartAtMs = nowMs;
                }
                if (st.insideTicks < (AUTO_PICK_CLOSE_CONFIRM_TICKS + 8)) {
                    st.insideTicks++;
                }

                // Remove once the player has stayed inside long enough.
                if (st.insideTicks >= AUTO_PICK_CLOSE_CONFIRM_TICKS) {
                    // Removed from both the manager and the state map; walking the list backwards
                    // keeps the remaining indices valid.
                    waypointManager.removeWaypoint(wp);
                    AUTO_PICK_ARRIVAL_BY_ID.remove(id);
                    changed = true;
                }
            } else if (distSq <= AUTO_PICK_CLOSE_HYSTERESIS_DIST_SQ && st.insideTicks > 0) {
                // Small buffer: don't instantly reset if the player briefly jitters outside the inner radius.
                st.insideTicks = Math.max(0, st.insideTicks - 1);
                // Decaying to zero also cancels the fade, so the label is fully visible again.
                if (st.insideTicks == 0) {
                    st.fadeStartAtMs = 0L;
                }
            } else {
                // Beyond 1.8 blocks, or inside the band before any inside tick, the count and fade
                // reset.
                st.insideTicks = 0;
                st.fadeStartAtMs = 0L;
            }
        }

        // Clean up state for waypoints that are gone or no longer AutoPick.
        java.util.Iterator<java.util.Map.Entry<String, AutoPickArrivalState>> it = AUTO_PICK_ARRIVAL_BY_ID.entrySet().iterator();
        // An entry survives only if the loop above stamped it with this tick's game time; anything
        // else was not visited this pass.
        while (it.hasNext()) {
            java.util.Map.Entry<String, AutoPickArrivalState> e = it.next();
            AutoPickArrivalState st = e.getValue();
            if (st == null || st.lastSeenGameTick != gameTick) {
                it.remove();
            }
        }

        if (changed) {
            saveWaypoints();
        }
    }

    /**
     * Creates a death waypoint in two ways: when the player's recorded last death location
     * changes, at that spot and dimension; otherwise, on the tick the player turns dead or the
     * death screen opens, at the last block stood on while alive. Runs each tick and keeps the
     * edge flags current even when the feature is off.
     */
    private static void maybeCreateDeathWaypointOnDeath(Minecraft client) {
        // Reset when not in a world
        if (client == null || client.level == null) {
            lastPlayerDead = false;
            lastDeathScreenOpen = false;
            lastAlivePos = null;
            lastRecordedDeathLocation = null;
            return;
        }

        WwConfig cfg = getConfig();
        boolean enabled = (cfg != null && cfg.deathWaypoints);

        LocalPlayer player = client.player;
        if (player == null) {
            lastPlayerDead = false;
            lastDeathScreenOpen = false;
            lastAlivePos = null;
            lastRecordedDeathLocation = null;
            return;
        }

        // Track dead state
        boolean deadNow;
        try {
            // Any of the three signals counts as dead; if reading them throws, the tick is treated
            // as alive.
            deadNow = (player.getHealth() <= 0.0f) || player.isDeadOrDying() || !player.isAlive();
        } catch (Throwable t) {
            // If we can't determine, treat as alive.
            deadNow = false;
        }

        // Prefer the last death location if available.
        net.minecraft.core.GlobalPos deathLoc = null;
        try {
            Optional<net.minecraft.core.GlobalPos> opt = player.getLastDeathLocation();
            if (opt != null && opt.isPresent()) {
                deathLoc = opt.get();
            }
        } catch (Throwable ignored) {}

        // Capture last known alive position for fallback placement.
        if (!deadNow) {
            // Updated only while alive, so after death it still holds the last live position for
            // the fallback.
            lastAlivePos = player.blockPosition();
        }

        // Also trigger on "death screen opened" and use the lastAlivePos fallback.
        boolean deathScreenNow = client.screen instanceof DeathScreen;

        // An edge, not a state: true only on the tick the dead flag or the death-screen flag goes
        // from false to true, and only when the feature is enabled.
        boolean deathEvent = (enabled && ((!lastPlayerDead && deadNow) || (!lastDeathScreenOpen && deathScreenNow)));

// A new recorded death location wins over the edge fallback on the same tick. It is remembered
// only while the feature is on, and a location equal to the remembered one does not trigger again.
if (enabled && deathLoc != null && !deathLoc.equals(lastRecordedDeathLocation)) {
            lastRecordedDeathLocation = deathLoc;
            createDeathWaypointAt(deathLoc.pos(), deathLoc.dimension().location().toString());
        } else if (deathEvent) {
            // Fallback: use last alive position
            BlockPos pos = (lastAlivePos != null) ? lastAlivePos : player.blockPosition();
            // A null dimension means the currently loaded (active) dimension.
            createDeathWaypointAt(pos, null);
        }

        lastPlayerDead = deadNow;
        lastDeathScreenOpen = deathScreenNow;
    }

    /**
     * Creates or restyles a death waypoint at pos in the given dimension. Only an empty,
     * unoccupied block gets a new waypoint and only an existing NORMAL death waypoint is restyled;
     * any other waypoint there is left untouched. Other dimensions are edited in a temporary
     * manager loaded from and saved back to their own file.
     */
    private static void createDeathWaypointAt(net.minecraft.core.BlockPos pos, String dimensionIdRaw) {
        if (pos == null || currentWorldId == null) return;

        // canonicalizeDimensionId maps any id other than the nether or end to the overworld.
        String dimId = (dimensionIdRaw != null) ? canonicalizeDimensionId(dimensionIdRaw) : activeDimensionId;
        WaypointStorage.DimensionKey key = WaypointStorage.DimensionKey.fromId(dimId);

        // If death happened in the currently active dimension, just upsert into the live manager.
        if (dimId != null && dimId.equals(activeDimensionId)) {
            // Same-dimension path: edits the live manager and saves through saveWaypoints.
            Waypoint existing = waypointManager.getWaypointAt(pos);
            if (existing == null && !waypointManager.isOccupied(pos)) {
                Waypoint created = waypointManager.createWaypoint(
                    pos,
                    "Death Waypoint",
                    DEATH_WAYPOINT_COLOR,
                    "minecraft:grass_block",
                    false,
                    Waypoint.Type.NORMAL
                );
                applyDeathWaypointStyle(created);
                saveWaypoints();
            } else if (existing != null && existing.getType() == Waypoint.Type.NORMAL && existing.isDeathWaypoint()) {
                // Refresh styling on same tile
                applyDeathWaypointStyle(existing);
                saveWaypoints();
            }
            return;
        }

        // Dimension mismatch: load destination dimension waypoints, modify, and save without touching live manager.
        WaypointStorage.LoadResult loaded = WaypointStorage.load(currentWorldId, key);
        // A throwaway manager keeps the live one, and what the player sees, untouched; only the
        // file is rewritten.
        WaypointManager mgr = new WaypointManager();
        mgr.replaceAll(loaded.waypoints(), loaded.trapsById(), loaded.clumpsById(), loaded.groupsById());

        Waypoint existing = mgr.getWaypointAt(pos);
        if (existing == null && !mgr.isOccupied(pos)) {
            Waypoint created = mgr.createWaypoint(
                pos,
                "Death Waypoint",
                DEATH_WAYPOINT_COLOR,
                "minecraft:grass_block",
                false,
                Waypoint.Type.NORMAL
            );
            applyDeathWaypointStyle(created);
        } else if (existing != null && existing.getType() == Waypoint.Type.NORMAL && existing.isDeathWaypoint()) {
            applyDeathWaypointStyle(existing);
        } else {
            // Nothing changed, so the destination file is not rewritten.
            return;
        }

        // Writes the temporary manager's full contents to the destination dimension's file.
        WaypointStorage.save(currentWorldId, key, mgr.getInternal(), mgr.getTrapsByIdInternal(), mgr.getClumpsByIdInternal(), mgr.getGroupsByIdInternal());
    }

    /**
     * Name, colour and the death flag identify the waypoint; the TEXT label, forced distance, no
     * see-through and zero fill and outline opacity make it a plain label. Runs on creation and on
     * refresh, so user edits to these fields are overwritten when the player dies on the same
     * block again.
     */
    private static void applyDeathWaypointStyle(Waypoint waypoint) {
        if (waypoint == null) return;

        waypoint.setName("Death Waypoint");
        waypoint.setColor(DEATH_WAYPOINT_COLOR);

        // Visual/interaction niceties (only applied when created or refreshed)
        waypoint.setLabelType(Waypoint.LabelType.TEXT);
        waypoint.setShowDistanceOverride(Boolean.TRUE);
        // "No see-through": keep death markers less visually-intrusive than normal waypoints.
        waypoint.setRenderThroughWallsOverride(Boolean.FALSE);
        waypoint.setFillOpacityPercentOverride(0);
        waypoint.setOutlineOpacityPercentOverride(0);

        waypoint.setDeathWaypoint(true);
    }

/**
 * Builds the storage key: a multiplayer server address with every character other than letters,
 * digits, '_', '.' and '-' replaced by '_', so "my server:25565" becomes "my_server_25565"; a
 * singleplayer world gives "sp_" plus its level name, "New World" giving "sp_New_World"; otherwise
 * "local".
 */
private static String resolveWorldId(Minecraft client) {
        if (client == null) {
            return "default";
        }
        if (client.getCurrentServer() != null) {
            String addr = client.getCurrentServer().ip;
            return addr.replaceAll("[^a-zA-Z0-9_.-]", "_");
        }
        if (client.getSingleplayerServer() != null && client.getSingleplayerServer().getWorldData() != null) {
            return ("sp_" + client.getSingleplayerServer().getWorldData().getLevelName()).replaceAll("[^a-zA-Z0-9_.-]", "_");
        }
        return "local";
    }

    /**
     * Writes waypoints, traps, clumps and groups to the file for activeDimensionId, which during a
     * menu override is the viewed dimension, not the player's.
     */
    public static void saveWaypoints() {
        if (currentWorldId == null) return;
        WaypointStorage.save(currentWorldId, WaypointStorage.DimensionKey.fromId(activeDimensionId), waypointManager.getInternal(), waypointManager.getTrapsByIdInternal(), waypointManager.getClumpsByIdInternal(), waypointManager.getGroupsByIdInternal());
    }

    /**
     * Discards in-memory changes for the active dimension and replaces them with what is on disk.
     */
    public static void reloadActiveDimensionWaypoints() {
        // Reload current dimension waypoint file from disk into memory.
        if (currentWorldId == null) return;
        WaypointStorage.LoadResult loaded = WaypointStorage.load(currentWorldId, WaypointStorage.DimensionKey.fromId(activeDimensionId));
        waypointManager.replaceAll(loaded.waypoints(), loaded.trapsById(), loaded.clumpsById(), loaded.groupsById());
    }

    /**
     * Shows the message in three places at once: the overlay, chat with a "rennoTec: " prefix, and
     * the player's action bar. Null or blank messages are ignored.
     */
    public static void toast(String message) {
        if (message == null || message.isBlank()) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return;
        }

        Component styled = Component.literal(message).withStyle(ChatFormatting.GRAY).withStyle(ChatFormatting.ITALIC);
        if (mc.gui != null) {
            mc.gui.setOverlayMessage(styled, false);

            if (mc.gui.getChat() != null) {
                mc.gui.getChat().addMessage(Component.literal("rennoTec: ").append(styled));
            }
        }

        if (mc.player != null) {
            mc.player.displayClientMessage(styled, true);
        }
    }


    public static String createTemplateFromGroup(Waypoint group) {
        return createTemplateFromGroup(group, null);
    }

    /**
     * Creates a template from a group, optionally overriding the template name.
     */
    public static String createTemplateFromGroup(Waypoint group, String desiredNameRaw) {
        // Returns the result of WaypointTemplates.addTemplate, or null when there is no player,
        // the waypoint is not a group, the group has no data or members, or no member survives the
        // loop.
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) return null;
        if (group == null || group.getType() != Waypoint.Type.GROUP) return null;

        GroupData data = waypointManager.getGroupData(group.getId());
        if (data == null || data.size() <= 0) return null;

        // Anchor at the block below the player.
        BlockPos anchorPos = mc.player.blockPosition().below();
        // Offsets are stored relative to the block under the player and the facing is recorded, so
        // applyTemplate can rotate the layout to the player's facing at apply time.
        WaypointTemplates.Facing facing = WaypointTemplates.Facing.fromPlayer(mc);

        WaypointTemplates.Template t = new WaypointTemplates.Template();

        // Use group name by default.
        String desired = (desiredNameRaw != null) ? desiredNameRaw.trim() : "";
        // An explicit name wins; otherwise the group name minus a trailing count, so "Farm (3)"
        // becomes "Farm", and a blank result falls back to "Group".
        if (!desired.isEmpty()) {
            t.name = desired;
        } else {
            String baseName = (group.getName() != null) ? group.getName().trim() : "";
            baseName = stripTrailingCountSuffix(baseName);
            t.name = baseName.isEmpty() ? "Group" : baseName;
        }

        WaypointTemplates.Anchor anchor = new WaypointTemplates.Anchor();
        anchor.x = anchorPos.getX();
        anchor.y = anchorPos.getY();
        anchor.z = anchorPos.getZ();
        anchor.facing = facing;
        t.anchor = anchor;

        WaypointTemplates.Group g = new WaypointTemplates.Group();
        g.colorRgb = group.getColor() & 0xFFFFFF;
        g.hueDeg = group.getHueDeg();
        g.saturation = group.getSaturation();
        g.value = group.getValue();
        g.iconId = group.getIconId();
        // The collapsed icon is copied from the group's current icon, so both start out the same.
        g.collapsedIconId = group.getIconId();
        g.collapsed = data.isCollapseEnabled();

        g.labelType = group.getLabelType();
        g.iconLabelMode = group.getIconLabelMode();
        g.locked = group.isLocked();

        // Capture group-level overrides when present (same-palette parity).
        if (group.hasRenderThroughWallsOverride()) {
            // Overrides are copied only when set, leaving the template field null so applyTemplate
            // leaves that override unset.
            g.renderThroughWallsOverride = group.getRenderThroughWallsOverride();
        }
        if (group.hasOutlineOpacityPercentOverride()) {
            g.outlineOpacityPercentOverride = group.getOutlineOpacityPercentOverride();
        }
        if (group.hasFillOpacityPercentOverride()) {
            g.fillOpacityPercentOverride = group.getFillOpacityPercentOverride();
        }
        if (group.hasOutlineThicknessOverride()) {
            g.outlineThicknessOverride = group.getOutlineThicknessOverride();
        }
        if (group.hasIconScaleOverride()) {
            g.iconScaleOverride = group.getIconScaleOverride();
        }
        if (group.hasShowDistanceOverride()) {
            g.showDistanceOverride = group.getShowDistanceOverride();
        }

        t.group = g;

        List<WaypointTemplates.Member> members = new ArrayList<>();
        for (String memberId : data.getMemberIds()) {
            // Members missing from the manager and nested groups are skipped; each kept member
            // stores its offset from the anchor, so a member at (105, 64, 200) with anchor (100,
            // 63, 200) stores (5, 1, 0).
            Waypoint wp = waypointManager.getById(memberId);
            if (wp == null) continue;
            if (wp.getType() == Waypoint.Type.GROUP) continue;

            BlockPos p = wp.getPosition();

            WaypointTemplates.Member m = new WaypointTemplates.Member();
            m.dx = p.getX() - anchorPos.getX();
            m.dy = p.getY() - anchorPos.getY();
            m.dz = p.getZ() - anchorPos.getZ();

            m.type = wp.getType();
            m.name = wp.getName();

            m.colorRgb = wp.getColor() & 0xFFFFFF;
            m.hueDeg = wp.getHueDeg();
            m.saturation = wp.getSaturation();
            m.value = wp.getValue();

            m.iconId = wp.getIconId();
            m.labelType = wp.getLabelType();
            m.iconLabelMode = wp.getIconLabelMode();

            m.locked = wp.isLocked();

            // Capture per-member overrides when present (same-palette parity).
            if (wp.hasRenderThroughWallsOverride()) {
                m.renderThroughWallsOverride = wp.getRenderThroughWallsOverride();
            }
            if (wp.hasOutlineOpacityPercentOverride()) {
                m.outlineOpacityPercentOverride = wp.getOutlineOpacityPercentOverride();
            }
            if (wp.hasFillOpacityPercentOverride()) {
                m.fillOpacityPercentOverride = wp.getFillOpacityPercentOverride();
            }
            if (wp.hasOutlineThicknessOverride()) {
                m.outlineThicknessOverride = wp.getOutlineThicknessOverride();
            }
            if (wp.hasIconScaleOverride()) {
                m.iconScaleOverride = wp.getIconScaleOverride();
            }
            if (wp.hasShowDistanceOverride()) {
                m.showDistanceOverride = wp.getShowDistanceOverride();
            }

            if (wp.getType() == Waypoint.Type.CLUMP) {
                // For clumps, each block member is stored with its own anchor offset, name, colour
                // and icon, plus whether the clump was open.
                ClumpData cd = waypointManager.getClumpData(wp.getId());
                if (cd != null) {
                    m.clumpOpen = cd.isOpen();
                    m.clumpMembers = new ArrayList<>();
                    for (ClumpData.Member cm : cd.getMembersByPos().values()) {
                        if (cm == null || cm.pos() == null) continue;
                        WaypointTemplates.ClumpMember ctm = new WaypointTemplates.ClumpMember();
                        ctm.dx = cm.pos().getX() - anchorPos.getX();
                        ctm.dy = cm.pos().getY() - anchorPos.getY();
                        ctm.dz = cm.pos().getZ() - anchorPos.getZ();
                        ctm.name = cm.name();
                        ctm.colorRgb = cm.color() & 0xFFFFFF;
                        ctm.iconId = cm.iconId();
                        m.clumpMembers.add(ctm);
                    }
                }
            }

            members.add(m);
        }

        t.members = members;
        // A group whose members were all skipped produces no template.
        if (t.members.isEmpty()) return null;

        return WaypointTemplates.addTemplate(t);
    }

    /**
     * Places a template around the block under the player, rotated by the quarter turns between
     * the saved facing and the current facing. The collision check runs first, so placement is all
     * or nothing; on success everything is saved once and true is returned.
     */
    public static boolean applyTemplate(WaypointTemplates.Template template) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) return false;
        if (template == null || template.anchor == null || template.group == null || template.members == null) return false;

        BlockPos applyAnchorPos = mc.player.blockPosition().below();
        WaypointTemplates.Facing applyFacing = WaypointTemplates.Facing.fromPlayer(mc);
        int turns = WaypointTemplates.rotationDeltaQuarterTurns(template.anchor.facing, applyFacing);
        if (hasTemplatePlacementCollision(template, applyAnchorPos, turns)) {
            return false;
        }

        // Ensure unique group name to avoid confusion.
        String groupName = WaypointTemplates.uniqueGroupNameForApply(waypointManager, template.name);

        // The group is created at the apply anchor with its stored colour, then HSV, lock and
        // label settings are applied over it.
        WaypointTemplates.Group tg = template.group;
        Waypoint group = waypointManager.createEmptyGroup(groupName, applyAnchorPos, tg.colorRgb);
        group.setColorHsv(tg.hueDeg, tg.saturation, tg.value);
        group.setLocked(tg.locked);

        // An ICON label in FIRST_LETTER mode is stored as INITIAL and the icon mode is then forced
        // to BLOCK; a null label type also becomes INITIAL. Each member below gets the same
        // mapping.
        Waypoint.LabelType groupLabelType = (tg.labelType != null) ? tg.labelType : Waypoint.LabelType.INITIAL;
        if (groupLabelType == Waypoint.LabelType.ICON && tg.iconLabelMode == Waypoint.IconLabelMode.FIRST_LETTER) {
            groupLabelType = Waypoint.LabelType.INITIAL;
        }
        group.setLabelType(groupLabelType);
        group.setIconLabelMode(Waypoint.IconLabelMode.BLOCK);

        // A collapsed group uses the collapsed icon when it has one; a null or blank icon leaves
        // whatever createEmptyGroup set.
        String groupIcon = tg.collapsed
            ? ((tg.collapsedIconId != null) ? tg.collapsedIconId : tg.iconId)
            : tg.iconId;
        if (groupIcon != null && !groupIcon.isBlank()) {
            group.setIconId(groupIcon);
        }

        // Apply group overrides (same-palette parity).
        if (tg.renderThroughWallsOverride != null) group.setRenderThroughWallsOverride(tg.renderThroughWallsOverride);
        if (tg.outlineOpacityPercentOverride != null) group.setOutlineOpacityPercentOverride(tg.outlineOpacityPercentOverride);
        if (tg.fillOpacityPercentOverride != null) group.setFillOpacityPercentOverride(tg.fillOpacityPercentOverride);
        if (tg.outlineThicknessOverride != null) group.setOutlineThicknessOverride(tg.outlineThicknessOverride);
        if (tg.iconScaleOverride != null) group.setIconScaleOverride(tg.iconScaleOverride);
        if (tg.showDistanceOverride != null) group.setShowDistanceOverride(tg.showDistanceOverride);

        // Collapse lives in GroupData, not on the waypoint, so it is set separately.
        GroupData gd = waypointManager.getGroupData(group.getId());
        if (gd != null) {
            gd.setCollapseEnabled(tg.collapsed);
        }

        for (WaypointTemplates.Member m : template.members) {
            if (m == null) continue;

            // The offset is rotated, then added to the new anchor; the collision check uses the
            // same three steps, so both see identical positions.
            BlockPos off = new BlockPos(m.dx, m.dy, m.dz);
            BlockPos rotated = WaypointTemplates.rotateOffset(off, turns);
            BlockPos pos = applyAnchorPos.offset(rotated.getX(), rotated.getY(), rotated.getZ());

            Waypoint.Type type = (m.type != null) ? m.type : Waypoint.Type.NORMAL;
            if (type == Waypoint.Type.GROUP) {
                // Nested groups are not supported; demote to NORMAL.
                type = Waypoint.Type.NORMAL;
            }

            if (type == Waypoint.Type.CLUMP) {
                Waypoint wp = waypointManager.createWaypoint(
                    pos,
                    (m.name != null) ? m.name : "",
                    m.colorRgb,
                    m.iconId,
                    m.locked,
                    Waypoint.Type.CLUMP
                );
                wp.setColorHsv(m.hueDeg, m.saturation, m.value);

                Waypoint.LabelType lt = (m.labelType != null) ? m.labelType : Waypoint.LabelType.INITIAL;
                if (lt == Waypoint.LabelType.ICON && m.iconLabelMode == Waypoint.IconLabelMode.FIRST_LETTER) {
                    lt = Waypoint.LabelType.INITIAL;
                }
                wp.setLabelType(lt);
                wp.setIconLabelMode(Waypoint.IconLabelMode.BLOCK);

                // Apply per-clump overrides when present (same-palette parity).
                if (m.outlineOpacityPercentOverride != null) wp.setOutlineOpacityPercentOverride(m.outlineOpacityPercentOverride);
                if (m.fillOpacityPercentOverride != null) wp.setFillOpacityPercentOverride(m.fillOpacityPercentOverride);
                if (m.outlineThicknessOverride != null) wp.setOutlineThicknessOverride(m.outlineThicknessOverride);
                if (m.iconScaleOverride != null) wp.setIconScaleOverride(m.iconScaleOverride);
                if (m.showDistanceOverride != null) wp.setShowDistanceOverride(m.showDistanceOverride);
                if (m.renderThroughWallsOverride != null) wp.setRenderThroughWallsOverride(m.renderThroughWallsOverride);

                ClumpData cd = waypointManager.getClumpData(wp.getId());
                if (cd != null) {
                    // A missing open flag means open; the clump's existing members are cleared so
                    // only template members remain.
                    cd.setOpen((m.clumpOpen == null) ? true : Boolean.TRUE.equals(m.clumpOpen));
                    cd.clear();

                    List<ClumpData.Member> membersToAdd = new ArrayList<>();
                    boolean hasRoot = false;

                    if (m.clumpMembers != null) {
                        for (WaypointTemplates.ClumpMember cm : m.clumpMembers) {
                            if (cm == null) continue;

                            BlockPos cmOff = new BlockPos(cm.dx, cm.dy, cm.dz);
                            BlockPos cmRot = WaypointTemplates.rotateOffset(cmOff, turns);
                            BlockPos cmPos = applyAnchorPos.offset(cmRot.getX(), cmRot.getY(), cmRot.getZ());

                            // Tracks whether the clump's own position is among its block members.
                            if (pos.equals(cmPos)) {
                                hasRoot = true;
                            }

                            membersToAdd.add(new ClumpData.Member(
                                cmPos,
                                (cm.name != null) ? cm.name : "",
                                cm.colorRgb,
                                (cm.iconId != null && !cm.iconId.isBlank()) ? cm.iconId : "minecraft:grass_block"
                            ));
                        }
                    }

                    // The root block is added when missing, so the clump covers its own position.
                    if (!hasRoot) {
                        membersToAdd.add(new ClumpData.Member(
                            pos,
                            "",
                            m.colorRgb,
                            (m.iconId != null && !m.iconId.isBlank()) ? m.iconId : "minecraft:grass_block"
                        ));
                    }

                    for (ClumpData.Member cm : membersToAdd) {
                        cd.putMember(cm);
                    }
                }

                // The clump joins the group like any other member; continue skips the NORMAL path
                // below.
                waypointManager.addMemberToGroup(group, wp);
                continue;
            }

            Waypoint wp = waypointManager.createWaypoint(
                pos,
                (m.name != null) ? m.name : "",
                m.colorRgb,
                m.iconId,
                m.locked,
                type
            );
            wp.setColorHsv(m.hueDeg, m.saturation, m.value);

            Waypoint.LabelType lt = (m.labelType != null) ? m.labelType : Waypoint.LabelType.INITIAL;
            if (lt == Waypoint.LabelType.ICON && m.iconLabelMode == Waypoint.IconLabelMode.FIRST_LETTER) {
                lt = Waypoint.LabelType.INITIAL;
            }
            wp.setLabelType(lt);
            wp.setIconLabelMode(Waypoint.IconLabelMode.BLOCK);

            // Apply per-member overrides when present (same-palette parity).
            if (m.outlineOpacityPercentOverride != null) wp.setOutlineOpacityPercentOverride(m.outlineOpacityPercentOverride);
            if (m.fillOpacityPercentOverride != null) wp.setFillOpacityPercentOverride(m.fillOpacityPercentOverride);
            if (m.outlineThicknessOverride != null) wp.setOutlineThicknessOverride(m.outlineThicknessOverride);
            if (m.iconScaleOverride != null) wp.setIconScaleOverride(m.iconScaleOverride);
            if (m.showDistanceOverride != null) wp.setShowDistanceOverride(m.showDistanceOverride);
            if (m.renderThroughWallsOverride != null) wp.setRenderThroughWallsOverride(m.renderThroughWallsOverride);

            waypointManager.addMemberToGroup(group, wp);
        }

        saveWaypoints();
        return true;
    }

    /**
     * Returns true when a template cannot be placed: null inputs, two planned blocks on the same
     * position, or any planned block already occupied. plannedBlocks catches overlaps inside the
     * template itself, such as two members whose offsets rotate onto one block.
     */
    private static boolean hasTemplatePlacementCollision(WaypointTemplates.Template template, BlockPos applyAnchorPos, int turns) {
        if (template == null || applyAnchorPos == null || template.members == null) {
            return true;
        }

        HashSet<BlockPos> plannedBlocks = new HashSet<>();
        for (WaypointTemplates.Member m : template.members) {
            if (m == null) continue;

            BlockPos off = new BlockPos(m.dx, m.dy, m.dz);
            BlockPos rotated = WaypointTemplates.rotateOffset(off, turns);
            BlockPos pos = applyAnchorPos.offset(rotated.getX(), rotated.getY(), rotated.getZ());

            Waypoint.Type type = (m.type != null) ? m.type : Waypoint.Type.NORMAL;
            if (type == Waypoint.Type.GROUP) {
                type = Waypoint.Type.NORMAL;
            }

            // A non-clump member occupies one block; HashSet.add returns false for a repeat.
            if (type != Waypoint.Type.CLUMP) {
                if (!plannedBlocks.add(pos) || waypointManager.isOccupied(pos)) {
                    return true;
                }
                continue;
            }

            // A clump occupies each of its block members plus its root when the root is not
            // listed, matching applyTemplate.
            ArrayList<BlockPos> memberBlocks = new ArrayList<>();
            boolean hasRoot = false;
            if (m.clumpMembers != null) {
                for (WaypointTemplates.ClumpMember cm : m.clumpMembers) {
                    if (cm == null) continue;

                    BlockPos cmOff = new BlockPos(cm.dx, cm.dy, cm.dz);
                    BlockPos cmRot = WaypointTemplates.rotateOffset(cmOff, turns);
                    BlockPos cmPos = applyAnchorPos.offset(cmRot.getX(), cmRot.getY(), cmRot.getZ());

                    memberBlocks.add(cmPos);
                    if (pos.equals(cmPos)) {
                        hasRoot = true;
                    }
                }
            }

            if (!hasRoot) {
                memberBlocks.add(pos);
            }

            for (BlockPos block : memberBlocks) {
                if (!plannedBlocks.add(block) || waypointManager.isOccupied(block)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Removes a trailing "(digits)": "Base (12)" gives "Base", while "Base ()", "Base (x1)" and
     * "(3)" come back trimmed but otherwise unchanged, the last because nothing would remain.
     */
    private static String stripTrailingCountSuffix(String name) {
        if (name == null) return "";
        String n = name.trim();
        if (!n.endsWith(")")) return n;
        int open = n.lastIndexOf('(');
        if (open < 0) return n;
        String inner = n.substring(open + 1, n.length() - 1).trim();
        if (inner.isEmpty()) return n;
        for (int i = 0; i < inner.length(); i++) {
            if (!Character.isDigit(inner.charAt(i))) return n;
        }
        String before = n.substring(0, open).trim();
        return before.isEmpty() ? n : before;
    }

    public static String getCurrentDimensionId() {
        return currentDimensionId;
    }

    public static String getCurrentWorldId() {
        return currentWorldId;
    }

    public static String getActiveDimensionId() {
        return activeDimensionId;
    }

    /**
     * Switches the loaded waypoints to another dimension for the menu; the override holds until a
     * tick finds no screen open.
     */
    public static void setWaypointMenuDimensionOverride(String dimensionId) {
        String canonical = canonicalizeDimensionId(dimensionId);
        menuDimensionOverrideActive = true;
        // Switch the waypoint manager view to the requested dimension.
        switchActiveDimension(canonical);
    }

    /**
     * Lazy accessor; after the first call it returns the same object until applyConfig or
     * resetConfigToDefaults replaces it.
     */
    public static WwConfig getConfig() {
        if (config == null) {
            config = WwConfigStorage.load();
        }
        return config;
    }

    public static void saveConfig() {
        if (config == null) {
            return;
        }
        WwConfigStorage.save(config);
    }

    /**
     * A fresh default config is passed through WwConfigStorage.sanitize and saved, replacing the
     * current one.
     */
    public static void resetConfigToDefaults() {
        config = new WwConfig();
        WwConfigStorage.sanitize(config);
        saveConfig();
    }

    /**
     * targeted is true only when pos came from the crosshair rather than from the block under the
     * player.
     */
    private record InteractionPos(BlockPos pos, boolean targeted) {}

    /**
     * Sneaking with sneakTargetedBlockInteractions on uses the crosshair block; otherwise, or when
     * the crosshair hits no block, the block below the player's feet.
     */
    private static InteractionPos resolveInteractionPos(Minecraft client) {
        if (client == null || client.player == null) return new InteractionPos(null, false);

        WwConfig cfg = getConfig();
        boolean useTarget = (cfg != null
            && cfg.sneakTargetedBlockInteractions
            && client.player.isShiftKeyDown());

        if (useTarget) {
            HitResult hit = client.hitResult;
            if (hit != null && hit.getType() == HitResult.Type.BLOCK) {
                BlockHitResult bhr = (BlockHitResult) hit;
                BlockPos target = bhr.getBlockPos();
                if (target != null) {
                    return new InteractionPos(target, true);
                }
            }
        }

        return new InteractionPos(client.player.blockPosition().below(), false);
    }

    /**
     * Chooses an icon item for a block: water and lava, still or flowing, map to their buckets;
     * other blocks use their item form, and blocks without one, such as air, fall back to the
     * grass block.
     */
    private static String iconIdForWorldBlock(BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        if (pos == null || mc == null || mc.level == null) {
            return "minecraft:grass_block";
        }

        BlockState state = mc.level.getBlockState(pos);
        FluidState fluid = state.getFluidState();
        if (fluid != null && !fluid.isEmpty()) {
            if (fluid.is(Fluids.WATER) || fluid.is(Fluids.FLOWING_WATER)) {
                ResourceLocation id = BuiltInRegistries.ITEM.getKey(Items.WATER_BUCKET);
                return id != null ? id.toString() : "minecraft:water_bucket";
            }
            if (fluid.is(Fluids.LAVA) || fluid.is(Fluids.FLOWING_LAVA)) {
                ResourceLocation id = BuiltInRegistries.ITEM.getKey(Items.LAVA_BUCKET);
                return id != null ? id.toString() : "minecraft:lava_bucket";
            }
        }

        Item item = state.getBlock().asItem();
        if (item == null || item == Items.AIR) {
            item = Items.GRASS_BLOCK;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        return id != null ? id.toString() : "minecraft:grass_block";
    }

    /**
     * Clumps get no label; other types take the configured default label type, or INITIAL, and the
     * configured icon mode only when that type is ICON. The icon is taken from the world block
     * whenever pos is given.
     */
    private static void applyDefaultsToNewWaypoint(BlockPos pos, Waypoint waypoint) {
        if (waypoint == null) return;

        WwConfig cfg = getConfig();
        if (waypoint.getType() == Waypoint.Type.CLUMP) {
            waypoint.setLabelType(Waypoint.LabelType.NONE);
        } else {
            Waypoint.LabelType type = (cfg != null && cfg.defaultLabelType != null)
                ? cfg.defaultLabelType
                : Waypoint.LabelType.INITIAL;
            waypoint.setLabelType(type);

            if (type == Waypoint.LabelType.ICON) {
                Waypoint.IconLabelMode mode = (cfg != null && cfg.defaultIconLabelMode != null)
                    ? cfg.defaultIconLabelMode
                    : Waypoint.IconLabelMode.BLOCK;
                waypoint.setIconLabelMode(mode);
            }
        }

        if (pos != null) {
            waypoint.setIconId(iconIdForWorldBlock(pos));
        }
    }

    /**
     * Reads the private order field of the vanilla sneak key through reflection; any failure,
     * including a missing field, yields 0.
     */
    private static int resolveVanillaSneakOrder() {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null || mc.options == null || mc.options.keyShift == null) {
                return 0;
            }
            Field f = KeyMapping.class.getDeclaredField("order");
            f.setAccessible(true);
            return f.getInt(mc.options.keyShift);
        } catch (Throwable ignored) {
            return 0;
        }
    }
    
    
    
    /**
     * Only nether and end ids are kept; every other string, including null and custom dimension
     * ids, becomes the overworld, so such dimensions load and save the overworld's waypoints.
     */
    private static String canonicalizeDimensionId(String raw) {
        if (Level.NETHER.location().toString().equals(raw)) return "minecraft:the_nether";
        if (Level.END.location().toString().equals(raw)) return "minecraft:the_end";
        return "minecraft:overworld";
    }

    /**
     * No level, or any failure reading its dimension, falls back to the overworld.
     */
    private static String resolveDimensionId(Minecraft client) {
        if (client == null || client.level == null || client.level.dimension() == null) {
            return "minecraft:overworld";
        }

        try {
            String id = client.level.dimension().location().toString();
            return canonicalizeDimensionId(id);
        } catch (Throwable ignored) {
            return "minecraft:overworld";
        }
    }

    /**
     * Saves the current view, loads the target dimension's file and makes it active. Skips the
     * reload when the target already is active, and does nothing at all with a null world id.
     */
    private static void switchActiveDimension(String newDimensionId) {
        if (currentWorldId == null) {
            return;
        }

        String canonical = canonicalizeDimensionId(newDimensionId);
        if (canonical.equals(activeDimensionId) && waypointManager.getWaypoints() != null) {
            return;
        }

        // Saving before replaceAll keeps unsaved edits in the old dimension, which would otherwise
        // be discarded.
        saveWaypoints();
        WaypointStorage.LoadResult loaded = WaypointStorage.load(currentWorldId, WaypointStorage.DimensionKey.fromId(canonical));
        waypointManager.replaceAll(loaded.waypoints(), loaded.trapsById(), loaded.clumpsById(), loaded.groupsById());
        activeDimensionId = canonical;

        // Keep existing waypoint throughwall states stable across config default toggles.
        if (migrateLegacyRenderThroughWallsDefaults()) {
            saveWaypoints();
        }
    }

    /**
     * Pins the current global render-through-walls setting onto each NORMAL, CLUMP or GROUP
     * waypoint with no override yet, so toggling the global default later does not change them.
     * Returns true when at least one was set; global on with two unset waypoints gives two TRUE
     * overrides.
     */
    private static boolean migrateLegacyRenderThroughWallsDefaults() {
        WwConfig cfg = getConfig();
        boolean global = (cfg != null && cfg.renderThroughWalls);

        boolean changed = false;
        List<Waypoint> waypoints = waypointManager.getInternal();
        for (Waypoint wp : waypoints) {
            if (wp == null) continue;
            if (wp.getType() != Waypoint.Type.NORMAL
                && wp.getType() != Waypoint.Type.CLUMP
                && wp.getType() != Waypoint.Type.GROUP) {
                continue;
            }

            if (wp.hasRenderThroughWallsOverride()) continue;

            wp.setRenderThroughWallsOverride(global);
            changed = true;
        }

        return changed;
    }

    /**
     * No-op unless the override is active; otherwise clears the flag, re-reads the player's
     * dimension and reloads its waypoints.
     */
    private static void clearWaypointMenuDimensionOverride(Minecraft client) {
        if (!menuDimensionOverrideActive) return;
        menuDimensionOverrideActive = false;

        currentDimensionId = resolveDimensionId(client);
        switchActiveDimension(currentDimensionId);
    }

    private static void clearQuickWaypointSessionCache() {
        QUICK_WAYPOINT_SESSION_CACHE.clear();
    }

    /**
     * Keys by the dimension key's string form and the packed position, so the same coordinates in
     * two dimensions stay separate; null when not in a world.
     */
    private static QuickWaypointKey quickWaypointKey(Minecraft client, BlockPos pos) {
        if (client == null || client.level == null || pos == null) return null;
        String dim = client.level.dimension() != null ? client.level.dimension().toString() : "unknown";
        return new QuickWaypointKey(dim, pos.asLong());
    }

    /**
     * Only NORMAL waypoints are cached, with the id of their group, if any, so a restore can
     * rejoin it.
     */
    private static void cacheQuickWaypointForSession(QuickWaypointKey key, Waypoint waypoint) {
        if (key == null || waypoint == null || waypoint.getType() != Waypoint.Type.NORMAL) return;

        String groupId = waypointManager.getGroupIdForWaypoint(waypoint.getId());
        QUICK_WAYPOINT_SESSION_CACHE.put(key, QuickWaypointSnapshot.from(waypoint, groupId));
    }

    /**
     * Recreates a tapped-away waypoint with its name, colours, icon, lock, label and stored
     * overrides, and rejoins its group if that group still exists as a group.
     */
    private static void restoreQuickWaypointFromSession(BlockPos pos, QuickWaypointSnapshot cached) {
        if (pos == null || cached == null) return;

        Waypoint created = waypointManager.createWaypoint(
            pos,
            cached.name,
            cached.rgb,
            cached.iconId,
            cached.locked,
            Waypoint.Type.NORMAL
        );
        created.setColorHsv(cached.hueDeg, cached.saturation, cached.value);
        created.setLabelType(cached.labelType);
        created.setIconLabelMode(cached.iconLabelMode);

        // -1 and NaN mark overrides that were not set when the snapshot was taken.
        if (cached.outlineOpacityPercentOverride >= 0) {
            created.setOutlineOpacityPercentOverride(cached.outlineOpacityPercentOverride);
        }
        if (cached.fillOpacityPercentOverride >= 0) {
            created.setFillOpacityPercentOverride(cached.fillOpacityPercentOverride);
        }
        if (!Float.isNaN(cached.outlineThicknessOverride)) {
            created.setOutlineThicknessOverride(cached.outlineThicknessOverride);
        }
        if (!Float.isNaN(cached.iconScaleOverride)) {
            created.setIconScaleOverride(cached.iconScaleOverride);
        }
        if (cached.showDistanceOverride != null) {
            created.setShowDistanceOverride(cached.showDistanceOverride);
        }

        if (cached.groupId != null) {
            Waypoint group = waypointManager.getById(cached.groupId);
            if (group != null && group.getType() == Waypoint.Type.GROUP) {
                waypointManager.addMemberToGroup(group, created);
            }
        }
    }

    /**
     * Parsed coordinates; y is null when the text had none, and start/end bound the match in the
     * trimmed, code-stripped text.
     */
    private record ParsedCoords(int x, Integer y, int z, int start, int end) {}
    /**
     * A parsed integer with the start and end of its whole labelled match.
     */
    private record IntMatch(int value, int start, int end) {}

    /**
     * Map key for the quick-tap cache; record equality compares both fields.
     */
    private record QuickWaypointKey(String dimensionId, long posLong) {}

    /**
     * Copy of a NORMAL waypoint's appearance; int overrides use -1 and float overrides NaN for
     * "not set", and showDistanceOverride may be null.
     */
    private record QuickWaypointSnapshot(
        String name,
        int rgb,
        float hueDeg,
        float saturation,
        float value,
        String iconId,
        Waypoint.LabelType labelType,
        Waypoint.IconLabelMode iconLabelMode,
        boolean locked,
        int outlineOpacityPercentOverride,
        int fillOpacityPercentOverride,
        float outlineThicknessOverride,
        float iconScaleOverride,
        Boolean showDistanceOverride,
        String groupId
    ) {
        /**
         * A null name or icon becomes "" or the grass block, so a restore never passes null to
         * createWaypoint.
         */
        private static QuickWaypointSnapshot from(Waypoint waypoint, String groupId) {
            return new QuickWaypointSnapshot(
                waypoint.getName() != null ? waypoint.getName() : "",
                waypoint.getColor(),
                waypoint.getHueDeg(),
                waypoint.getSaturation(),
                waypoint.getValue(),
                waypoint.getIconId() != null ? waypoint.getIconId() : "minecraft:grass_block",
                waypoint.getLabelType(),
                waypoint.getIconLabelMode(),
                waypoint.isLocked(),
                waypoint.hasOutlineOpacityPercentOverride() ? waypoint.getOutlineOpacityPercentOverride() : -1,
                waypoint.hasFillOpacityPercentOverride() ? waypoint.getFillOpacityPercentOverride() : -1,
                waypoint.hasOutlineThicknessOverride() ? waypoint.getOutlineThicknessOverride() : Float.NaN,
                waypoint.hasIconScaleOverride() ? waypoint.getIconScaleOverride() : Float.NaN,
                waypoint.getShowDistanceOverride(),
                groupId
            );
        }
    }

    /**
     * Looks for "supply drop" together with coordinates and, when the config flag is on, creates a
     * supply-drop waypoint at the found X and Z. Returns true in every case so the message is
     * shown.
     */
    private static boolean handleIncomingMessage(Component message) {
        if (message == null) {
            return true;
        }

        String plain = message.getString().trim();

        ParsedCoords coords = findCoordsInTextOrNull(plain);

        WwConfig cfg = getConfig();
        boolean autoSupply = (cfg != null && cfg.hopliteAutoSupplyDropWaypoints);

        // Hoplite supply drop chat helper
        if (autoSupply) {
            // The phrase check lowercases with Locale.ROOT, so any casing matches; coordinates
            // anywhere in the same message are used.
            if (!plain.isBlank() && plain.toLowerCase(Locale.ROOT).contains("supply drop")) {
                if (coords != null) {
                    maybeCreateHopliteSupplyDrop(coords.x, coords.z);
                    // silently create (no chat feedback)
                }
            }
        }

        return true;
    }

    /**
     * Returns a copy of the message whose coordinate text runs /wwp_add when clicked and shows a
     * hint on hover; text without coordinates comes back unchanged. "Drop at X: 10 Z: -5" links
     * "X: 10 Z: -5" to "/wwp_add 10 -5".
     */
    public static Component withClickableCoords(Component message) {
        if (message == null) return null;

        String plain = message.getString();
        ParsedCoords coords = findCoordsInTextOrNull(plain);
        if (coords == null) {
            return message;
        }

        // Without Y the two-number form is used, so the command fills in the player's Y at click
        // time.
        String cmd = (coords.y != null)
            ? ("/" + CHAT_ADD_COMMAND + " " + coords.x + " " + coords.y + " " + coords.z)
            : ("/" + CHAT_ADD_COMMAND + " " + coords.x + " " + coords.z);

        ClickEvent click = new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd);
        HoverEvent hover = new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Click to create a waypoint"));

        // findCoordsInText measured positions after trimming and stripping codes; rawIndexOf maps
        // them back onto the untrimmed string, and the clamps keep both inside it.
        int start = Math.max(0, Math.min(rawIndexOf(plain, coords.start), plain.length()));
        int end = Math.max(start, Math.min(rawIndexOf(plain, coords.end), plain.length()));

        // An empty range leaves the message as it is.
        if (start == end) return message;

        return applyEventsToPlainRange(message, start, end, click, hover);
    }

    /**
     * One flattened piece of a component: its text and effective style.
     */
    private record StyledRun(String text, Style style) {}

    /**
     * Flattens the component into styled text runs and rebuilds it, splitting any run that
     * overlaps [start, end) into up to three parts; only the overlapping part gets the click and
     * hover, and only where that run has none already.
     */
    private static Component applyEventsToPlainRange(Component message, int start, int end, ClickEvent click, HoverEvent hover) {
        if (message == null) return null;
        if (start >= end) return message;

        // Flatten message into runs with their effective styles.
        List<StyledRun> runs = new ArrayList<>();
        // Returning an empty Optional tells visit to keep going through every part; starting from
        // Style.EMPTY gives each run its full effective style.
        message.visit((style, text) -> {
            if (text != null && !text.isEmpty()) {
                runs.add(new StyledRun(text, style));
            }
            return Optional.empty();
        }, Style.EMPTY);

        int cursor = 0;
        MutableComponent out = Component.empty();

        for (StyledRun run : runs) {
            String t = run.text;
            int runStart = cursor;
            int runEnd = cursor + t.length();

            // Example: runs "Go to " (0–6) and "10 64 -5" (6–14) with range 6–14: the first is
            // copied as is, the second lies fully inside and is linked.
            if (runEnd <= start || runStart >= end) {
                // No overlap.
                out.append(Component.literal(t).withStyle(run.style));
                cursor = runEnd;
                continue;
            }

            int localStart = Math.max(0, start - runStart);
            int localEnd = Math.min(t.length(), end - runStart);

            if (localStart > 0) {
                out.append(Component.literal(t.substring(0, localStart)).withStyle(run.style));
            }

            // Click or hover events already in the text are kept, not replaced.
            Style midStyle = run.style;
            if (midStyle.getClickEvent() == null) {
                midStyle = midStyle.withClickEvent(click);
            }
            if (midStyle.getHoverEvent() == null) {
                midStyle = midStyle.withHoverEvent(hover);
            }

            out.append(Component.literal(t.substring(localStart, localEnd)).withStyle(midStyle));

            if (localEnd < t.length()) {
                out.append(Component.literal(t.substring(localEnd)).withStyle(run.style));
            }

            cursor = runEnd;
        }

        return out;
    }

    /**
     * Tries four shapes in order and returns the first: the whole text being three numbers,
     * labelled X and Z with optional Y, any three separated numbers, then any two taken as X and
     * Z. Numbers too big for int make parseInt throw in the first, third and fourth shapes.
     */
    private static ParsedCoords findCoordsInText(String raw) {
        if (raw == null || raw.isBlank()) return null;

        String text = raw.trim();
        // Drops two-character section-sign formatting codes before matching, so they cannot split
        // numbers.
        text = text.replaceAll("§.", "");

        Matcher xyzOnly = XYZ_ONLY.matcher(text);
        if (xyzOnly.matches()) {
            return new ParsedCoords(
                Integer.parseInt(xyzOnly.group(1)),
                Integer.parseInt(xyzOnly.group(2)),
                Integer.parseInt(xyzOnly.group(3)),
                0,
                text.length()
            );
        }

        // The labelled search takes the first X, Y and Z anywhere; the range spans the earliest to
        // the latest label found, so "Z=4 and x=2" covers the whole text.
        IntMatch x = findFirstIntMatch(text, LABEL_X);
        IntMatch y = findFirstIntMatch(text, LABEL_Y);
        IntMatch z = findFirstIntMatch(text, LABEL_Z);
        if (x != null && z != null) {
            int start = Math.min(x.start, z.start);
            int end = Math.max(x.end, z.end);
            Integer yVal = null;
            if (y != null) {
                start = Math.min(start, y.start);
                end = Math.max(end, y.end);
                yVal = y.value;
            }
            return new ParsedCoords(
                x.value,
                yVal,
                z.value,
                start,
                end
            );
        }

        // Example: "base at 100, 70, -20 ok" gives x 100, y 70, z -20.
        Matcher triple = TRIPLE_INT.matcher(text);
        if (triple.find()) {
            return new ParsedCoords(
                Integer.parseInt(triple.group(1)),
                Integer.parseInt(triple.group(2)),
                Integer.parseInt(triple.group(3)),
                triple.start(),
                triple.end()
            );
        }

        // Two numbers are X and Z with no Y; "5/9" gives x 5, z 9.
        Matcher dbl = DOUBLE_INT.matcher(text);
        if (dbl.find()) {
            return new ParsedCoords(
                Integer.parseInt(dbl.group(1)),
                null,
                Integer.parseInt(dbl.group(2)),
                dbl.start(),
                dbl.end()
            );
        }

        return null;
    }

    /**
     * Same as findCoordsInText, but numbers beyond int range give null instead of throwing.
     */
    private static ParsedCoords findCoordsInTextOrNull(String raw) {
        // Only NumberFormatException is turned into null; any other exception still propagates.
        try {
            return findCoordsInText(raw);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Maps an index in the trimmed, code-stripped text back to the same place in raw.
     */
    private static int rawIndexOf(String raw, int strippedIndex) {
        // Example: raw "  §aX: 5" trims to "§aX: 5", found at index 2; stripped index 0 points at
        // X, the code at stripped position 0 counts (0 ≤ 0) and adds 2, so the result is 4, the X
        // in raw.
        String trimmed = raw.trim();
        int index = raw.indexOf(trimmed) + strippedIndex;
        Matcher codes = Pattern.compile("§.").matcher(trimmed);
        int removed = 0;
        // Each code's position is converted to stripped coordinates by subtracting the characters
        // already removed, and only codes at or before the target shift the index.
        while (codes.find() && codes.start() - removed <= strippedIndex) {
            index += codes.end() - codes.start();
            removed += codes.end() - codes.start();
        }
        return index;
    }

    /**
     * First match only; an out-of-range number gives null rather than trying later matches.
     */
    private static Integer findFirstInt(String text, Pattern pattern) {
        Matcher m = pattern.matcher(text);
        if (!m.find()) return null;
        try {
            return Integer.parseInt(m.group(1));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Like findFirstInt but keeps the match bounds, which findCoordsInText uses to size the
     * clickable range.
     */
    private static IntMatch findFirstIntMatch(String text, Pattern pattern) {
        Matcher m = pattern.matcher(text);
        if (!m.find()) return null;
        try {
            return new IntMatch(Integer.parseInt(m.group(1)), m.start(), m.end());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Same four shapes as findCoordsInText, but returns a ready block position: a missing Y comes
     * from the player's block Y, or 64 without a player.
     */
    private static BlockPos parseCoordinates(String raw) {
        if (raw == null || raw.isBlank()) return null;

        String text = raw.trim();
        text = text.replaceAll("§.", "");

        Matcher xyzOnly = XYZ_ONLY.matcher(text);
        if (xyzOnly.matches()) {
            return new BlockPos(
                Integer.parseInt(xyzOnly.group(1)),
                Integer.parseInt(xyzOnly.group(2)),
                Integer.parseInt(xyzOnly.group(3))
            );
        }

        Integer x = findFirstInt(text, LABEL_X);
        Integer y = findFirstInt(text, LABEL_Y);
        Integer z = findFirstInt(text, LABEL_Z);
        if (x != null && z != null) {
            // Labelled X and Z without Y: "X: 10 Z: -5" while standing at Y 70 gives (10, 70, -5).
            if (y == null) {
                Minecraft mc = Minecraft.getInstance();
                if (mc != null && mc.player != null) {
                    y = mc.player.blockPosition().getY();
                } else {
                    y = 64;
                }
            }
            return new BlockPos(x, y, z);
        }

        Matcher triple = TRIPLE_INT.matcher(text);
        if (triple.find()) {
            return new BlockPos(
                Integer.parseInt(triple.group(1)),
                Integer.parseInt(triple.group(2)),
                Integer.parseInt(triple.group(3))
            );
        }

        Matcher dbl = DOUBLE_INT.matcher(text);
        if (dbl.find()) {
            int xx = Integer.parseInt(dbl.group(1));
            int zz = Integer.parseInt(dbl.group(2));
            Minecraft mc = Minecraft.getInstance();
            int yy = (mc != null && mc.player != null) ? mc.player.blockPosition().getY() : 64;
            return new BlockPos(xx, yy, zz);
        }

        return null;
    }

    /**
     * Adds an orange "Supply Drop" waypoint at (x, 64, z) unless that block is occupied, flags it
     * for removal when the player comes near, saves, and plays a note-block pling at volume 0.9
     * and pitch 1.3.
     */
    private static void maybeCreateHopliteSupplyDrop(int x, int z) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null) return;

        BlockPos pos = new BlockPos(x, HOPLITE_SUPPLY_DROP_Y, z);
        if (waypointManager.isOccupied(pos)) return;

        Waypoint created = waypointManager.createWaypoint(
            pos,
            "Supply Drop",
            HOPLITE_SUPPLY_COLOR,
            "minecraft:grass_block",
            false,
            Waypoint.Type.NORMAL
        );

        // Auto-created Supply Drop waypoint should always show label and distance
        created.setLabelType(Waypoint.LabelType.TEXT);
        created.setShowDistanceOverride(Boolean.TRUE);
        // "No see-through": keep drop markers less visually-intrusive than normal waypoints.
        created.setRenderThroughWallsOverride(Boolean.FALSE);
        created.setFillOpacityPercentOverride(0);
        created.setOutlineOpacityPercentOverride(0);

        // This flag is what tickAutoSupplyDrops checks before removing the waypoint.
        created.setAutoSupplyDrop(true);

        saveWaypoints();

        // Sound cue (client only)
        if (mc.player != null) {
            try {
                SoundEvent snd = BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.fromNamespaceAndPath("minecraft", "block.note_block.pling"));
                if (snd != null) {
                    mc.player.playSound(snd, 0.9f, 1.3f);
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * When the config flag is on and the player holds the marked pickaxe, places a waypoint at the
     * far end of the line of blocks given by the item's count. The line starts at the hit block
     * and runs away from the clicked face.
     */
    private static void handleAutoPickUse(Player player, BlockHitResult providedHit) {
        if (player == null) return;
        WwConfig cfg = getConfig();
        if (cfg == null || !cfg.hopliteAutoPickCreatesWaypoint) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null) return;

        ItemStack stack = findAutoPickStack(player);
        if (stack == null || stack.isEmpty()) return;

        // Use the crosshair target if present, otherwise fall back to the provided hit.
        HitResult hr = mc.hitResult;
        // Takes the client's crosshair hit when it is a block hit, otherwise the hit passed by the
        // callback.
        BlockHitResult hit = (hr instanceof BlockHitResult bhr) ? bhr : providedHit;
        if (hit == null || hit.getType() != HitResult.Type.BLOCK) return;

        int blocks = readAutoPickBlocks(stack);
        if (blocks <= 0) return;

        BlockPos start = hit.getBlockPos();
        // The clicked face points back at the player, so its opposite runs into the block.
        Direction side = hit.getDirection().getOpposite();
        // Example: a count of 5 with the start included gives dist 4, so the waypoint lands on the
        // fifth block and is named "AutoPick x5"; a count of 1 marks the hit block itself.
        int dist = AUTO_PICK_INCLUDES_START ? Math.max(0, blocks - 1) : blocks;
        BlockPos end = start.relative(side, dist);

        String name = AUTO_PICK_NAME_PREFIX + blocks;
        String iconId = autoPickIconId();

        long now = System.currentTimeMillis();

        // Within 250 ms of the last creation or move, the earlier waypoint is updated instead of
        // adding another.
        String updateId = (now - lastAutoPickCreatedAtMs <= AUTO_PICK_UPDATE_WINDOW_MS)
            ? lastAutoPickWaypointId
            : null;

        // The earlier waypoint is moved and restyled only if it still exists as NORMAL; otherwise
        // this use creates a new one.
        Waypoint existing = (updateId != null) ? waypointManager.getById(updateId) : null;
        if (existing != null && existing.getType() == Waypoint.Type.NORMAL) {
            // If we'd slide onto another waypoint tile, keep using the current tile instead.
            if (waypointManager.hasNormalAt(end, existing.getId())) {
                // Returning here leaves the timestamp alone, so the window still counts from the
                // last creation or move.
                return;
            }

            existing.setPosition(end);
            existing.setName(name);
            existing.setColor(AUTO_PICK_COLOR_BROWN);
            existing.setIconId(iconId);
            existing.setLabelType(Waypoint.LabelType.ICON);
            existing.setIconLabelMode(Waypoint.IconLabelMode.BLOCK);
            existing.setRenderThroughWallsOverride(Boolean.TRUE);

            saveWaypoints();
            lastAutoPickCreatedAtMs = now;
            return;
        }

        // A fresh waypoint needs a free block; an occupied end block means nothing is created.
        if (waypointManager.isOccupied(end)) return;

        Waypoint created = waypointManager.createWaypoint(
            end,
            name,
            AUTO_PICK_COLOR_BROWN,
            iconId,
            false,
            Waypoint.Type.NORMAL
        );

        created.setLabelType(Waypoint.LabelType.ICON);
        created.setIconLabelMode(Waypoint.IconLabelMode.BLOCK);
        created.setRenderThroughWallsOverride(Boolean.TRUE);

        saveWaypoints();
        lastAutoPickWaypointId = created.getId();
        lastAutoPickCreatedAtMs = now;
    }

    /**
     * All four checks must pass: NORMAL type, the "AutoPick x" name prefix, the exact brown colour
     * and the pickaxe icon id. A user edit to any of these stops the waypoint from being treated
     * as AutoPick.
     */
    private static boolean isAutoPickWaypoint(Waypoint waypoint) {
        if (waypoint == null) return false;
        if (waypoint.getType() != Waypoint.Type.NORMAL) return false;

        String name = waypoint.getName();
        if (name == null || !name.startsWith(AUTO_PICK_NAME_PREFIX)) return false;

        if ((waypoint.getColor() & 0xFFFFFF) != AUTO_PICK_COLOR_BROWN) return false;

        String iconId = waypoint.getIconId();
        return iconId != null && iconId.equals(AUTO_PICK_WAYPOINT_ICON_ID_FALLBACK);
    }

    /**
     * Opacity multiplier for AutoPick labels: 1 until the player enters the arrival radius, then
     * falling linearly to 0 over 220 ms; 110 ms after entry gives 0.5, and from 220 ms on it stays
     * 0.
     */
    public static float autoPickArrivalAlphaMul(Waypoint waypoint) {
        if (!isAutoPickWaypoint(waypoint)) return 1.0f;

        AutoPickArrivalState st = AUTO_PICK_ARRIVAL_BY_ID.get(waypoint.getId());
        if (st == null || st.fadeStartAtMs <= 0L) return 1.0f;

        long elapsedMs = System.currentTimeMillis() - st.fadeStartAtMs;
        if (elapsedMs <= 0L) return 1.0f;

        float t = 1.0f - ((float) elapsedMs / (float) Math.max(1L, AUTO_PICK_CLOSE_FADE_MS));
        return Mth.clamp(t, 0.0f, 1.0f);
    }

    /**
     * Clears all tap/hold and paint fields at key release; the paint fields are also cleared at
     * the next press and at stroke start.
     */
    private static void resetQuickWaypointHoldState() {
        quickWaypointDown = false;
        quickWaypointPressedAtMs = 0L;
        quickWaypointHeld = false;
        quickWaypointHoverPosLong = 0L;
        quickWaypointHoverValid = false;
        quickWaypointLastPaintPosLong = 0L;
        quickWaypointHasLastPaintPos = false;
        quickWaypointPaintSubtractMode = false;
        quickWaypointPaintSubtractSinglesOnly = false;
        quickWaypointPaintClumpId = null;
        quickWaypointPaintOwnClump = false;
        quickWaypointPaintDirty = false;
    }

    /**
     * Unpacks a BlockPos.asLong value into an immutable position.
     */
    private static BlockPos blockPosFromLong(long packed) {
        return new BlockPos(BlockPos.getX(packed), BlockPos.getY(packed), BlockPos.getZ(packed));
    }

    /**
     * Returns the open clump touching pos on a face when all touching open clumps are the same
     * one; two different open clumps, or none, give null. Uses TMP_QUICK_NEIGHBOR so no position
     * is allocated per check.
     */
    private static Waypoint getSingleAdjacentOpenClumpFast(net.minecraft.core.BlockPos.MutableBlockPos pos) {
        if (pos == null) return null;
        String foundId = null;
        Waypoint found = null;

        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();

        for (int[] o : NEIGHBOR_OFFSETS_6) {
            TMP_QUICK_NEIGHBOR.set(x + o[0], y + o[1], z + o[2]);
            Waypoint w = waypointManager.getWaypointAt(TMP_QUICK_NEIGHBOR);
            if (w == null || w.getType() != Waypoint.Type.CLUMP) continue;
            if (!waypointManager.isClumpOpen(w.getId())) continue;
            if (foundId == null) {
                foundId = w.getId();
                found = w;
                continue;
            }
            if (!foundId.equals(w.getId())) {
                return null;
            }
        }

        return found;
    }

    /**
     * Updates the hover block; once the hold threshold is passed, sneaking requires a real
     * crosshair block, so a stroke never falls back to the block underfoot while sneaking.
     */
    private static void tickQuickWaypointHover(Minecraft client) {
        boolean requireTargetWhenSneaking = quickWaypointHeld;
        long packed = resolveQuickWaypointHoverPosLong(client, requireTargetWhenSneaking);
        if (packed == Long.MIN_VALUE) {
            quickWaypointHoverValid = false;
            return;
        }
        quickWaypointHoverPosLong = packed;
        quickWaypointHoverValid = true;
    }

    private static long resolveQuickWaypointHoverPosLong(Minecraft client) {
        return resolveQuickWaypointHoverPosLong(client, false);
    }

    /**
     * Returns the packed hover block, or Long.MIN_VALUE for none. While sneaking, the crosshair
     * block is used when a target is required or sneakTargetedBlockInteractions is on; otherwise
     * the block under the player.
     */
    private static long resolveQuickWaypointHoverPosLong(Minecraft client, boolean requireTargetWhenSneaking) {
        if (client == null || client.player == null || client.level == null) return Long.MIN_VALUE;

        WwConfig cfg = getConfig();
        boolean sneaking = client.player.isShiftKeyDown();
        boolean tryTarget = sneaking && (requireTargetWhenSneaking || (cfg != null && cfg.sneakTargetedBlockInteractions));

        if (tryTarget) {
            HitResult hit = client.hitResult;
            if (hit != null && hit.getType() == HitResult.Type.BLOCK) {
                BlockHitResult bhr = (BlockHitResult) hit;
                BlockPos target = bhr.getBlockPos();
                if (target != null) return target.asLong();
            }
            // When a target is required and the crosshair misses, there is no hover block rather
            // than a fallback.
            if (requireTargetWhenSneaking) {
                return Long.MIN_VALUE;
            }
        }

        // The floor of the player's position, one lower in Y, is the block the feet stand on; y
        // 64.0 gives 63.
        int x = net.minecraft.util.Mth.floor(client.player.getX());
        int y = net.minecraft.util.Mth.floor(client.player.getY()) - 1;
        int z = net.minecraft.util.Mth.floor(client.player.getZ());
        return BlockPos.asLong(x, y, z);
    }

    /**
     * Tap action on one block. On a waypoint: locked ones give a message; an open clump loses the
     * tapped member and is deleted when empty; a NORMAL waypoint is merged into a single adjacent
     * open, unlocked clump, or else deleted and cached. On an empty block: it joins an adjacent
     * open clump, restores a cached waypoint, or creates a new one.
     */
    private static void handleQuickWaypointTap(Minecraft client, BlockPos pos) {
        if (client == null || client.player == null || client.level == null) {
            if (client != null && client.gui != null && client.gui.getChat() != null) {
                client.gui.getChat().addMessage(Component.literal("rennoTec: Join a world first."));
            }
            return;
        }

        if (pos == null) return;

        QuickWaypointKey quickKey = quickWaypointKey(client, pos);

        Waypoint existing = waypointManager.getWaypointAt(pos);
        if (existing != null) {
            if (existing.isLocked()) {
                if (client.gui != null && client.gui.getChat() != null) {
                    client.gui.getChat().addMessage(Component.literal("rennoTec: Waypoint is locked."));
                }
                return;
            }

            // A closed clump ignores taps.
            if (existing.getType() == Waypoint.Type.CLUMP) {
                if (waypointManager.isClumpOpen(existing.getId())) {
                    ClumpData.Member removed = waypointManager.removeMemberFromClump(existing.getId(), pos);
                    if (removed != null) {
                        ClumpData data = waypointManager.getClumpData(existing.getId());
                        if (data == null || data.size() == 0) {
                            waypointManager.removeWaypoint(existing);
                        }
                        saveWaypoints();
                    }
                }
                return;
            }

            if (existing.getType() == Waypoint.Type.NORMAL) {
                Waypoint openClump = waypointManager.getSingleAdjacentOpenClump(pos);
                if (openClump != null && !openClump.isLocked()) {
                    String name = (existing.getName() != null) ? existing.getName() : "";
                    waypointManager.removeWaypoint(existing);
                    waypointManager.addMemberToClump(openClump, pos, name);
                    saveWaypoints();
                    return;
                }

                // Cached before removal so a second tap on the same block brings it back with its
                // style.
                cacheQuickWaypointForSession(quickKey, existing);
                waypointManager.removeWaypoint(existing);
                saveWaypoints();
            }
            return;
        }

        Waypoint openClump = waypointManager.getSingleAdjacentOpenClump(pos);
        if (openClump != null) {
            if (openClump.isLocked()) {
                if (client.gui != null && client.gui.getChat() != null) {
                    client.gui.getChat().addMessage(Component.literal("rennoTec: Waypoint is locked."));
                }
                return;
            }
            waypointManager.addMemberToClump(openClump, pos, "");
            saveWaypoints();
            return;
        }

        // remove both reads and discards the snapshot, so each deletion can be restored once.
        QuickWaypointSnapshot cached = quickKey != null ? QUICK_WAYPOINT_SESSION_CACHE.remove(quickKey) : null;
        if (cached != null) {
            restoreQuickWaypointFromSession(pos, cached);
            saveWaypoints();
            return;
        }

        // A fresh waypoint takes the configured colour mode and defaults.
        Waypoint created = waypointManager.createWaypoint(
            pos,
            "",
            pickNewWaypointColor(Waypoint.Type.NORMAL),
            "minecraft:grass_block",
            false,
            Waypoint.Type.NORMAL
        );
        applyDefaultsToNewWaypoint(pos, created);
        saveWaypoints();
    }

    /**
     * Order matters: marking held first makes the hover refresh require a crosshair target when
     * sneaking, the mode is then chosen from that block, and the first block is painted on the
     * same tick.
     */
    private static void startQuickWaypointHoldSession(Minecraft client) {
        quickWaypointHeld = true;
        tickQuickWaypointHover(client);
        startQuickWaypointPaintSession(client);
        tickQuickWaypointPaintSession(client);
    }

    /**
     * Only the paint session needs closing; the client argument is not used.
     */
    private static void finishQuickWaypointHoldSession(Minecraft client) {
        finishQuickWaypointPaintSession();
    }

    /**
     * Paints only when the hover block changes, so holding still over one block acts once.
     */
    private static void tickQuickWaypointPaintSession(Minecraft client) {
        if (!quickWaypointHoverValid) return;

        long posLong = quickWaypointHoverPosLong;
        if (quickWaypointHasLastPaintPos && posLong == quickWaypointLastPaintPosLong) {
            return;
        }
        quickWaypointHasLastPaintPos = true;
        quickWaypointLastPaintPosLong = posLong;

        paintAt(client, posLong);
    }

    /**
     * Picks the stroke's mode from its first block: an open, unlocked clump there means erasing
     * members from that clump; an unlocked NORMAL waypoint means erasing single waypoints;
     * anything else means adding blocks to a clump.
     */
    private static void startQuickWaypointPaintSession(Minecraft client) {
        quickWaypointPaintSubtractMode = false;
        quickWaypointPaintSubtractSinglesOnly = false;
        quickWaypointPaintClumpId = null;
        quickWaypointPaintOwnClump = false;
        quickWaypointPaintDirty = false;

        if (client == null || client.player == null || client.level == null) return;
        if (!quickWaypointHoverValid) return;

        TMP_QUICK_POS.set(BlockPos.getX(quickWaypointHoverPosLong), BlockPos.getY(quickWaypointHoverPosLong), BlockPos.getZ(quickWaypointHoverPosLong));

        Waypoint clumpAt = waypointManager.getClumpAt(TMP_QUICK_POS);
        if (clumpAt != null
            && clumpAt.getType() == Waypoint.Type.CLUMP
            && !clumpAt.isLocked()
            && waypointManager.isClumpOpen(clumpAt.getId())) {
            quickWaypointPaintSubtractMode = true;
            quickWaypointPaintClumpId = clumpAt.getId();
            return;
        }

        Waypoint normalAt = waypointManager.getNormalAt(TMP_QUICK_POS);
        if (normalAt != null && normalAt.getType() == Waypoint.Type.NORMAL && !normalAt.isLocked()) {
            quickWaypointPaintSubtractMode = true;
            quickWaypointPaintSubtractSinglesOnly = true;
        }
    }

    /**
     * Applies the stroke's mode to one block. Add mode attaches to the single adjacent open clump
     * or starts a new clump on the first free block, then adds each painted block to it, absorbing
     * unlocked NORMAL waypoints with their names. Changes set the dirty flag; saving waits for the
     * stroke to end.
     */
    private static void paintAt(Minecraft client, long posLong) {
        if (client == null || client.player == null || client.level == null) return;

        TMP_QUICK_POS.set(BlockPos.getX(posLong), BlockPos.getY(posLong), BlockPos.getZ(posLong));

        if (quickWaypointPaintSubtractMode) {
            if (quickWaypointPaintSubtractSinglesOnly) {
                Waypoint normalAt = waypointManager.getNormalAt(TMP_QUICK_POS);
                if (normalAt == null || normalAt.isLocked()) return;

                waypointManager.removeWaypoint(normalAt);
                quickWaypointPaintDirty = true;
                return;
            }

            // The clump is fetched again each call because earlier steps can delete it or change
            // its open or locked state.
            if (quickWaypointPaintClumpId == null) return;

            Waypoint clump = waypointManager.getById(quickWaypointPaintClumpId);
            ClumpData data = (clump != null) ? waypointManager.getClumpData(quickWaypointPaintClumpId) : null;
            if (clump == null || data == null || clump.getType() != Waypoint.Type.CLUMP) return;
            if (!waypointManager.isClumpOpen(quickWaypointPaintClumpId) || clump.isLocked()) return;

            // Erasing only removes blocks of the stroke's own clump.
            if (!data.contains(TMP_QUICK_POS)) return;

            ClumpData.Member removed = waypointManager.removeMemberFromClump(quickWaypointPaintClumpId, TMP_QUICK_POS);
            if (removed != null) {
                quickWaypointPaintDirty = true;
                // Emptying the clump deletes it; later blocks in the stroke then do nothing.
                if (data.size() <= 0) {
                    waypointManager.removeWaypoint(clump);
                    quickWaypointPaintClumpId = null;
                    quickWaypointPaintOwnClump = false;
                }
            }
            return;
        }

        if (quickWaypointPaintClumpId == null) {
            Waypoint adjacent = getSingleAdjacentOpenClumpFast(TMP_QUICK_POS);
            if (adjacent != null && adjacent.getType() == Waypoint.Type.CLUMP && !adjacent.isLocked()) {
                quickWaypointPaintClumpId = adjacent.getId();
            } else {
                // Starting a new clump needs a free block; on an occupied one the stroke waits for
                // the next block.
                if (waypointManager.isOccupied(TMP_QUICK_POS)) return;

                // immutable() copies the shared mutable position before the manager stores it.
                BlockPos stablePos = TMP_QUICK_POS.immutable();
                int clumpColor = pickNewWaypointColor(Waypoint.Type.CLUMP);
                Waypoint createdClump = waypointManager.createWaypoint(stablePos, "", clumpColor, "minecraft:grass_block", false, Waypoint.Type.CLUMP);
                applyDefaultsToNewWaypoint(stablePos, createdClump);
                quickWaypointPaintClumpId = createdClump.getId();
                quickWaypointPaintOwnClump = true;
                quickWaypointPaintDirty = true;
            }
        }

        Waypoint clump = waypointManager.getById(quickWaypointPaintClumpId);
        ClumpData data = (clump != null) ? waypointManager.getClumpData(quickWaypointPaintClumpId) : null;
        if (clump == null || data == null || clump.getType() != Waypoint.Type.CLUMP) return;
        if (!waypointManager.isClumpOpen(quickWaypointPaintClumpId) || clump.isLocked()) return;

        // Blocks already in the clump are skipped without marking the stroke dirty.
        if (data.contains(TMP_QUICK_POS)) return;

        // Another clump, a group or a locked waypoint blocks the paint; an unlocked NORMAL
        // waypoint is removed and its block, with its name, added to the clump.
        Waypoint existing = waypointManager.getWaypointAt(TMP_QUICK_POS);
        if (existing != null) {
            if (existing.getType() != Waypoint.Type.NORMAL) return;
            if (existing.isLocked()) return;

            String name = existing.getName() != null ? existing.getName() : "";
            BlockPos stablePos = TMP_QUICK_POS.immutable();
            waypointManager.removeWaypoint(existing);
            if (waypointManager.addMemberToClump(clump, stablePos, name)) {
                quickWaypointPaintDirty = true;
            }
            return;
        }

        if (waypointManager.addMemberToClump(clump, TMP_QUICK_POS.immutable(), "")) {
            quickWaypointPaintDirty = true;
        }
    }

    /**
     * Ends a stroke: an emptied clump is deleted, a clump created by this stroke gets the
     * configured open state (open when there is no config), and everything is saved once if
     * anything changed.
     */
    private static void finishQuickWaypointPaintSession() {
        if (quickWaypointPaintClumpId == null) {
            if (quickWaypointPaintDirty) {
                saveWaypoints();
            }
            return;
        }

        Waypoint clump = waypointManager.getById(quickWaypointPaintClumpId);
        ClumpData data = (clump != null) ? waypointManager.getClumpData(quickWaypointPaintClumpId) : null;
        if (clump == null || data == null || clump.getType() != Waypoint.Type.CLUMP) {
            if (quickWaypointPaintDirty) {
                saveWaypoints();
            }
            return;
        }

        if (data.size() <= 0) {
            waypointManager.removeWaypoint(clump);
            quickWaypointPaintDirty = true;
        } else if (quickWaypointPaintOwnClump) {
            WwConfig cfg = getConfig();
            boolean openDefault = (cfg == null || cfg.clumpEditDefault);
            waypointManager.setClumpOpen(quickWaypointPaintClumpId, openDefault);
        }

        if (quickWaypointPaintDirty) {
            saveWaypoints();
        }
    }

    /**
     * The main hand is checked before the offhand; ItemStack.EMPTY when neither is marked.
     */
    private static ItemStack findAutoPickStack(Player player) {
        if (player == null) return ItemStack.EMPTY;

        ItemStack main = player.getMainHandItem();
        if (isAutoPickStack(main)) return main;

        ItemStack off = player.getOffhandItem();
        if (isAutoPickStack(off)) return off;

        return ItemStack.EMPTY;
    }

    /**
     * A stack counts when its custom data holds the nested compound read below with a string id
     * equal to AUTO_PICK_CIVID; any missing piece or any exception gives false.
     */
    private static boolean isAutoPickStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;

        try {
            var comps = stack.getComponents();
            CustomData cd = comps.get(DataComponents.CUSTOM_DATA);
            if (cd == null || cd.isEmpty()) return false;

            CompoundTag tag = cd.copyTag();
            if (tag == null || tag.isEmpty()) return false;

            if (!tag.contains("PublicBukkitValues", Tag.TAG_COMPOUND)) return false;
            CompoundTag pbv = tag.getCompound("PublicBukkitValues");
            if (pbv.isEmpty()) return false;

            String civid = pbv.contains("hoplite:civid", Tag.TAG_STRING) ? pbv.getString("hoplite:civid") : "";
            return AUTO_PICK_CIVID.equals(civid);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Reads the block count first as an int tag and, if that is absent or not positive, as a
     * numeric string, then clamps it to 1–64. A missing key therefore gives 1 and an int 100 gives
     * 64; 0 comes back only when the custom data or its nested compound is missing or reading
     * throws, as on a non-numeric string.
     */
    private static int readAutoPickBlocks(ItemStack stack) {
        try {
            var comps = stack.getComponents();
            CustomData cd = comps.get(DataComponents.CUSTOM_DATA);
            if (cd == null || cd.isEmpty()) return 0;

            CompoundTag tag = cd.copyTag();
            if (tag == null || tag.isEmpty()) return 0;

            if (!tag.contains("PublicBukkitValues", Tag.TAG_COMPOUND)) return 0;
            CompoundTag pbv = tag.getCompound("PublicBukkitValues");
            if (pbv.isEmpty()) return 0;

            String key = "hoplite:trapper_pickaxe_blocks";
            int v = pbv.contains(key, Tag.TAG_INT) ? pbv.getInt(key) : 0;
            if (v <= 0) {
                String s = pbv.contains(key, Tag.TAG_STRING) ? pbv.getString(key) : "";
                v = (s == null || s.isBlank()) ? 0 : Integer.parseInt(s.trim());
            }

            if (v < AUTO_PICK_BLOCKS_MIN) v = AUTO_PICK_BLOCKS_MIN;
            if (v > AUTO_PICK_BLOCKS_MAX) v = AUTO_PICK_BLOCKS_MAX;
            return v;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Returns the pickaxe icon constant that isAutoPickWaypoint also compares against, so
     * waypoints it creates are picked up by the arrival logic.
     */
    private static String autoPickIconId() {
        return AUTO_PICK_WAYPOINT_ICON_ID_FALLBACK;
    }

    /**
     * Adds a line to chat when the GUI and chat are available.
     */
    private static void sendChat(Component message) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.gui != null && mc.gui.getChat() != null) {
            mc.gui.getChat().addMessage(message);
        }
    }

    /**
     * Builds "label: ON" with ON in green, or "label: OFF" with OFF in red.
     */
    private static Component onOffLine(String label, boolean enabled) {
        return Component.literal(label + ": ")
            .append(Component.literal(enabled ? "ON" : "OFF")
                .withStyle(enabled ? ChatFormatting.GREEN : ChatFormatting.RED));
    }

}
