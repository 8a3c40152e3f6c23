/*
 * Turns the block at a world position into an item id string used as a waypoint icon, and applies
 * such ids to waypoints. Water and lava map to their bucket items, and other blocks map to their
 * own item, with air giving null. resolvePendingBlockIconImports uses this to settle waypoints
 * flagged as waiting for a block icon. refreshRememberedDefaultBlockIcons re-resolves waypoints
 * that show a default block icon, at most once per ten game ticks, and uses the most common block
 * among a clump's members. Its throttle state sits in two static fields and restarts whenever the
 * client's level object changes.
 */
package com.rennotec.client;

import com.rennotec.client.label.compose.IconElement;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.LabelCompositions;
import com.rennotec.client.label.preset.LabelPresetStore;

import java.util.HashMap;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public final class WorldBlockIconService {
    /**
     * At the normal rate of 20 game ticks per second, 10 ticks allows about two refreshes per
     * second.
     */
    private static final int REMEMBERED_ICON_REFRESH_INTERVAL_TICKS = 10;
    /**
     * Compared by reference only, so that any new level object, such as after a world or dimension
     * change, restarts the schedule.
     */
    private static Object rememberedIconLevel;
    private static long nextRememberedIconRefreshTick;

    private WorldBlockIconService() {
    }

    /**
     * Returns null when there is no level or the chunk is not loaded, so callers can treat null as
     * "try again later".
     */
    public static String iconIdForWorldBlock(BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        if (pos == null || mc == null || mc.level == null) {
            return null;
        }
        if (!mc.level.hasChunkAt(pos)) {
            return null;
        }
        BlockState state = mc.level.getBlockState(pos);
        FluidState fluid = state.getFluidState();
        // Checked before the block itself, so a waterlogged block (for example, waterlogged
        // stairs) yields the water bucket rather than its own item.
        if (fluid != null && !fluid.isEmpty()) {
            if (fluid.is(Fluids.WATER) || fluid.is(Fluids.FLOWING_WATER)) {
                Identifier id = BuiltInRegistries.ITEM.getKey(Items.WATER_BUCKET);
                return id != null ? id.toString() : "minecraft:water_bucket";
            }
            if (fluid.is(Fluids.LAVA) || fluid.is(Fluids.FLOWING_LAVA)) {
                Identifier id = BuiltInRegistries.ITEM.getKey(Items.LAVA_BUCKET);
                return id != null ? id.toString() : "minecraft:lava_bucket";
            }
        }
        Item item = state.getBlock().asItem();
        // Air and blocks with no item form give null rather than an id.
        if (item == null || item == Items.AIR) {
            return null;
        }
        Identifier id = BuiltInRegistries.ITEM.getKey(item);
        return id != null ? id.toString() : null;
    }

    /**
     * Same mapping as iconIdForWorldBlock, except that it skips the loaded-chunk check and reads
     * the block state directly.
     */
    public static String iconIdForWorldBlockIgnoringAir(BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        if (pos == null || mc == null || mc.level == null) {
            return null;
        }
        BlockState state = mc.level.getBlockState(pos);
        FluidState fluid = state.getFluidState();
        if (fluid != null && !fluid.isEmpty()) {
            if (fluid.is(Fluids.WATER) || fluid.is(Fluids.FLOWING_WATER)) {
                Identifier id = BuiltInRegistries.ITEM.getKey(Items.WATER_BUCKET);
                return id != null ? id.toString() : "minecraft:water_bucket";
            }
            if (fluid.is(Fluids.LAVA) || fluid.is(Fluids.FLOWING_LAVA)) {
                Identifier id = BuiltInRegistries.ITEM.getKey(Items.LAVA_BUCKET);
                return id != null ? id.toString() : "minecraft:lava_bucket";
            }
        }
        Item item = state.getBlock().asItem();
        if (item == null || item == Items.AIR) {
            return null;
        }
        Identifier id = BuiltInRegistries.ITEM.getKey(item);
        return id != null ? id.toString() : null;
    }

    public static boolean resolvePendingBlockIconImports(WaypointManager waypointManager) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null || waypointManager == null) {
            return false;
        }
        boolean changed = false;
        for (Waypoint waypoint : waypointManager.getInternal()) {
            // A waypoint keeps its pending flag whenever its chunk is unloaded or the lookup
            // returns null, for example when the block is air. That lets a later call try again.
            if (waypoint == null || !waypoint.hasPendingBlockIconResolution() || waypoint.getPosition() == null) {
                continue;
            }
            if (!mc.level.hasChunkAt(waypoint.getPosition())) {
                continue;
            }
            String iconId = iconIdForWorldBlock(waypoint.getPosition());
            if (iconId == null || iconId.isBlank()) {
                continue;
            }
            waypoint.setIconId(iconId);
            waypoint.clearPendingBlockIconResolution();
            LabelComposition composition = waypoint.getLabelComposition();
            // With no composition of its own, the waypoint receives a copy of its preset's
            // composition via deepCopy, and the icon changes below are applied to that copy.
            if (composition == null && waypoint.getSourcePresetId() != null && !waypoint.getSourcePresetId().isBlank()) {
                composition = LabelCompositions.deepCopy(LabelPresetStore.getCompositionForPresetId(waypoint.getSourcePresetId()));
            }
            if (composition != null) {
                if (composition.icon == null) {
                    composition.icon = new IconElement();
                }
                // Forces the label icon to show the resolved block. Clearing customIconFile
                // ensures no custom file is left selected alongside it.
                composition.icon.visible = true;
                composition.icon.source = IconElement.Source.BLOCK;
                composition.icon.iconId = iconId;
                composition.icon.customIconFile = "";
                waypoint.setLabelComposition(composition);
            }
            changed = true;
        }
        return changed;
    }

    public static boolean refreshRememberedDefaultBlockIcons(WaypointManager waypointManager, ModConfig config) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null) {
            return false;
        }
        long gameTime = mc.level.getGameTime();
        if (rememberedIconLevel != mc.level) {
            rememberedIconLevel = mc.level;
            nextRememberedIconRefreshTick = gameTime;
        }
        // For example, a run at game time 100 sets the next run to 110, so a call at 105 returns
        // false without scanning.
        if (gameTime < nextRememberedIconRefreshTick) {
            return false;
        }
        nextRememberedIconRefreshTick = gameTime + REMEMBERED_ICON_REFRESH_INTERVAL_TICKS;
        return refreshRememberedDefaultBlockIcons(
            waypointManager,
            config,
            waypoint -> resolvedDefaultBlockIconId(waypoint, waypointManager)
        );
    }

    /**
     * Has no throttle and takes the icon lookup as a parameter, so callers can supply their own
     * resolver; the public overload passes world-block and clump-majority resolution.
     */
    static boolean refreshRememberedDefaultBlockIcons(
        WaypointManager waypointManager,
        ModConfig config,
        Function<Waypoint, String> currentDefaultBlockIconResolver
    ) {
        if (waypointManager == null || currentDefaultBlockIconResolver == null) {
            return false;
        }
        boolean changed = false;
        for (Waypoint waypoint : waypointManager.getInternal()) {
            if (!usesDefaultBlockIcon(waypoint, config)) {
                continue;
            }
            String iconId = currentDefaultBlockIconResolver.apply(waypoint);
            // A resolved id that is itself a default block icon, or a blank one, leaves the
            // waypoint unchanged.
            if (iconId == null || iconId.isBlank() || WaypointIcons.isDefaultBlockIcon(iconId)) {
                continue;
            }
            // Also runs when the id is unchanged but the pending flag is still set, so that the
            // flag gets cleared.
            if (!iconId.equals(waypoint.getIconId()) || waypoint.hasPendingBlockIconResolution()) {
                waypoint.setIconId(iconId);
                waypoint.clearPendingBlockIconResolution();
                changed = true;
            }
        }
        return changed;
    }

    /**
     * True only for non-FOLDER waypoints whose effective icon element, as
     * WaypointLabelPresetService works it out from the waypoint and config, is visible, comes from
     * BLOCK and holds a default block icon.
     */
    private static boolean usesDefaultBlockIcon(Waypoint waypoint, ModConfig config) {
        if (waypoint == null || waypoint.getType() == Waypoint.Type.FOLDER) {
            return false;
        }
        IconElement icon = WaypointLabelPresetService.effectiveIconElement(waypoint, config);
        return icon != null
            && icon.visible
            && icon.source == IconElement.Source.BLOCK
            && WaypointIcons.isDefaultBlockIcon(icon.iconId);
    }

    private static String resolvedDefaultBlockIconId(Waypoint waypoint, WaypointManager waypointManager) {
        if (waypoint == null) {
            return null;
        }
        // A clump takes the most common block among its members; any other type reads the block at
        // its own position.
        if (waypoint.getType() == Waypoint.Type.CLUMP) {
            return majorityClumpBlockIconId(waypoint, waypointManager);
        }
        return iconIdForWorldBlock(waypoint.getPosition());
    }

    private static String majorityClumpBlockIconId(Waypoint waypoint, WaypointManager waypointManager) {
        if (waypoint == null || waypoint.getType() != Waypoint.Type.CLUMP || waypointManager == null) {
            return null;
        }
        ClumpData data = waypointManager.getClumpData(waypoint.getId());
        if (data == null || data.getMembersByPos().isEmpty()) {
            return null;
        }
        HashMap<String, Integer> counts = new HashMap<>();
        String best = null;
        int bestCount = -1;
        for (ClumpData.Member member : data.getMembersByPos().values()) {
            if (member == null || member.pos() == null) {
                continue;
            }
            String iconId = iconIdForWorldBlockIgnoringAir(member.pos());
            if (iconId == null || iconId.isBlank()) {
                continue;
            }
            int count = counts.getOrDefault(iconId, 0) + 1;
            counts.put(iconId, count);
            // The comparison is strict, so on a tie the id that reached that count first wins. For
            // example, members stone, dirt, dirt give stone 1, then dirt 1 (no change), then dirt
            // 2, so the result is dirt; stone then dirt gives stone.
            if (count > bestCount) {
                bestCount = count;
                best = iconId;
            }
        }
        return best;
    }
}
