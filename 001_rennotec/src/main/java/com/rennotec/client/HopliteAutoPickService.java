/*
 * Turns use of a tagged pickaxe into a short-lived waypoint at the far end of the block run it
 * will mine, and removes such waypoints once the player has stayed close to them. handleUse reads
 * the block count from the held stack's custom data and creates or moves a waypoint.
 * tickArrivalCleanup runs each tick, keeping a per-waypoint ArrivalState map that arrivalAlphaMul
 * reads to fade the marker out. The static lastWaypointId and lastCreatedAtMs fields link uses
 * that come in quick succession, so a burst of uses moves one waypoint instead of stacking new
 * ones.
 */
package com.rennotec.client;

import com.rennotec.client.compat.NbtCompat;

import java.util.HashMap;
import java.util.List;
import java.util.function.ToDoubleFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public final class HopliteAutoPickService {

    /**
     * When true, the hit block counts as the first of the mined blocks, so the end lies blocks - 1
     * steps away.
     */
    private static final boolean INCLUDES_START = true;
    /**
     * A use within this many milliseconds of the previous create or move updates that waypoint
     * instead of making a new one.
     */
    private static final long UPDATE_WINDOW_MS = 250L;

    public static final int WAYPOINT_COLOR = 0x8B5A2B;
    private static final String CIVID = "trapper_pickaxe";
    private static final String NAME_PREFIX = "AutoPick x";
    private static final String WAYPOINT_ICON_ID = "rennotec:autopick";
    private static final String WAYPOINT_ICON_ID_LEGACY = "minecraft:wooden_pickaxe";

    private static final int BLOCKS_MIN = 1;
    private static final int BLOCKS_MAX = 64;

    private static String lastWaypointId;
    private static long lastCreatedAtMs;

    /**
     * Number of consecutive ticks within the arrival distance that confirm arrival and remove the
     * waypoint.
     */
    private static final int CLOSE_CONFIRM_TICKS = 6;
    /**
     * Length of the alpha fade, in milliseconds, measured from the first tick inside the arrival
     * distance.
     */
    private static final long CLOSE_FADE_MS = 220L;

    /**
     * Keyed by waypoint id; each tickArrivalCleanup call drops entries for waypoints it did not
     * see, so removed waypoints leave no state behind.
     */
    private static final HashMap<String, ArrivalState> ARRIVAL_BY_ID = new HashMap<>();

    private HopliteAutoPickService() {
    }

    public static void tickArrivalCleanup(Minecraft client,
                                          WaypointManager manager,
                                          ModConfig config,
                                          Runnable saveWaypoints,
                                          ToDoubleFunction<Waypoint> arrivalDistanceBlocks) {
        // Leaving the world, turning the feature off, or having no waypoints clears all arrival
        // state, so counts restart from zero later.
        if (client == null || client.player == null || client.level == null) {
            ARRIVAL_BY_ID.clear();
            return;
        }
        if (config == null || !config.hopliteEnabled || !config.hopliteAutoPickCreatesWaypoint) {
            ARRIVAL_BY_ID.clear();
            return;
        }
        List<Waypoint> internal = manager != null ? manager.getInternal() : null;
        if (internal == null || internal.isEmpty()) {
            ARRIVAL_BY_ID.clear();
            return;
        }

        long gameTick = client.level.getGameTime();
        long nowMs = System.currentTimeMillis();
        double px = client.player.getX();
        double py = client.player.getY();
        double pz = client.player.getZ();

        boolean changed = false;
        // Walks from the end of the list, so if removeWaypoint removes from this same list, the
        // indices still to visit do not shift.
        for (int i = internal.size() - 1; i >= 0; i--) {
            Waypoint waypoint = internal.get(i);
            if (!isWaypoint(waypoint)) continue;

            String id = waypoint.getId();
            // A per-waypoint override wins; otherwise the config default applies, and waypoints
            // that stay are dropped from tracking.
            boolean deleteOnArrival = waypoint.hasDeleteOnArrivalOverride()
                    ? waypoint.isDeleteOnArrival()
                    : deleteOnArrivalDefault(config);
            if (!deleteOnArrival) {
                ARRIVAL_BY_ID.remove(id);
                continue;
            }

            ArrivalState state = ARRIVAL_BY_ID.get(id);
            if (state == null) {
                state = new ArrivalState();
                ARRIVAL_BY_ID.put(id, state);
            }
            state.lastSeenGameTick = gameTick;

            // Distance is measured in 3D from the block centre to the player's feet position.
            double wx = waypoint.getX() + 0.5;
            double wy = waypoint.getY() + 0.5;
            double wz = waypoint.getZ() + 0.5;
            double dx = wx - px;
            double dy = wy - py;
            double dz = wz - pz;
            double distSq = dx * dx + dy * dy + dz * dz;

            double closeDist = arrivalDistanceBlocks.applyAsDouble(waypoint);
            double closeDistSq = closeDist * closeDist;
            // A band 20% wider than the arrival distance adds hysteresis: with a 1.5-block
            // distance, inside means up to 2.25 squared blocks and the band reaches 3.24 (1.8
            // blocks).
            double hystDistSq = (closeDist * 1.2) * (closeDist * 1.2);

            if (distSq <= closeDistSq) {
                // The fade clock starts on the first inside tick only, so arrivalAlphaMul measures
                // from when the player first came close.
                if (state.insideTicks == 0) {
                    state.fadeStartAtMs = nowMs;
                }
                if (state.insideTicks < 14) {
                    state.insideTicks++;
                }
                // With CLOSE_CONFIRM_TICKS of 6, the player must be inside on six ticks in a row
                // (minus any decay in the band) before the waypoint is removed.
                if (state.insideTicks >= CLOSE_CONFIRM_TICKS) {
                    manager.removeWaypoint(waypoint);
                    ARRIVAL_BY_ID.remove(id);
                    changed = true;
                }
            } else if (distSq <= hystDistSq && state.insideTicks > 0) {
                state.insideTicks = Math.max(0, state.insideTicks - 1);
                if (state.insideTicks == 0) {
                    state.fadeStartAtMs = 0L;
                }
            } else {
                state.insideTicks = 0;
                state.fadeStartAtMs = 0L;
            }
        }

        java.util.Iterator<java.util.Map.Entry<String, ArrivalState>> it = ARRIVAL_BY_ID.entrySet().iterator();
        while (it.hasNext()) {
            java.util.Map.Entry<String, ArrivalState> e = it.next();
            ArrivalState state = e.getValue();
            // Entries not stamped with this tick belong to waypoints that were removed, renamed
            // away or switched off delete-on-arrival.
            if (state == null || state.lastSeenGameTick != gameTick) {
                it.remove();
            }
        }

        if (changed && saveWaypoints != null) {
            saveWaypoints.run();
        }
    }

    public static void handleUse(Player player,
                                 BlockHitResult providedHit,
                                 WaypointManager manager,
                                 ModConfig config,
                                 Runnable saveWithHopliteSync) {
        if (player == null || manager == null) return;
        if (config == null || !config.hopliteEnabled || !config.hopliteAutoPickCreatesWaypoint) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null) return;

        ItemStack stack = findStack(player);
        if (stack == null || stack.isEmpty()) return;

        HitResult hrAny = mc.hitResult;
        // The client's current crosshair block wins over the hit passed in, which is only the
        // fallback.
        BlockHitResult hit = (hrAny instanceof BlockHitResult crosshair && crosshair.getType() == HitResult.Type.BLOCK)
                ? crosshair : providedHit;
        if (hit == null || hit.getType() != HitResult.Type.BLOCK) return;

        int blocks = readBlocks(stack);
        if (blocks <= 0) return;

        BlockPos start = hit.getBlockPos();
        // The opposite of the clicked face points into the block, away from the player, which is
        // the mining direction.
        Direction side = hit.getDirection().getOpposite();

        // Example: 5 blocks with the north face hit at (10,64,10) gives direction south, distance
        // 4 and end (10,64,14).
        int dist = Math.max(0, blocks - (INCLUDES_START ? 1 : 0));
        BlockPos end = start.relative(side, dist);
        String name = "AutoPick x" + blocks;
        long now = System.currentTimeMillis();
        // Both fields are static, so the window spans calls and is shared by all players handled
        // by this client.
        boolean wantUpdate = (now - lastCreatedAtMs) <= UPDATE_WINDOW_MS;
        String updateId = wantUpdate ? lastWaypointId : null;

        Waypoint existing = (updateId != null) ? manager.getById(updateId) : null;
        if (existing != null && existing.getType() == Waypoint.Type.NORMAL) {
            // Aborts when another normal waypoint already sits at the new end, passing the moved
            // waypoint's own id to hasNormalAt.
            if (manager.hasNormalAt(end, existing.getId())) return;

            existing.setPosition(end);
            existing.setName(name);
            existing.setAutoPickWaypoint(true);
            if (!existing.hasDeleteOnArrivalOverride()) {
                existing.setDeleteOnArrivalOverride(deleteOnArrivalDefault(config));
            }
            HopliteWaypointStyle.apply(existing, config.hopliteAutoPickAppearance, true);

            if (saveWithHopliteSync != null) saveWithHopliteSync.run();

            // Refreshing the timestamp lets a chain of quick uses keep moving the same waypoint.
            lastCreatedAtMs = now;
            return;
        }

        // A fresh waypoint is only made on a block free of waypoints.
        if (manager.isOccupied(end)) return;

        Waypoint waypoint = manager.createWaypoint(
                end,
                name,
                WAYPOINT_COLOR,
                WAYPOINT_ICON_ID,
                false,
                Waypoint.Type.NORMAL
        );
        waypoint.setAutoPickWaypoint(true);
        waypoint.setDeleteOnArrivalOverride(deleteOnArrivalDefault(config));
        HopliteWaypointStyle.apply(waypoint, config.hopliteAutoPickAppearance, true);

        if (saveWithHopliteSync != null) saveWithHopliteSync.run();

        lastWaypointId = waypoint.getId();
        lastCreatedAtMs = now;
    }

    /**
     * Recognises auto-pick waypoints by the flag, or by the name prefix together with the colour
     * (alpha bits ignored) and one of the two icon ids.
     */
    public static boolean isWaypoint(Waypoint waypoint) {
        if (waypoint == null) return false;
        if (waypoint.getType() != Waypoint.Type.NORMAL) return false;
        if (waypoint.isAutoPickWaypoint()) return true;
        String name = waypoint.getName();
        if (name == null || !name.startsWith(NAME_PREFIX)) return false;
        if ((waypoint.getColor() & 0xFFFFFF) != WAYPOINT_COLOR) return false;
        String iconId = waypoint.getIconId();
        return iconId != null && (iconId.equals(WAYPOINT_ICON_ID) || iconId.equals(WAYPOINT_ICON_ID_LEGACY));
    }

    /**
     * Returns 1 until the fade starts, then falls linearly to 0 over CLOSE_FADE_MS: 110 ms after
     * the first inside tick it gives 0.5, and from 220 ms on it gives 0.
     */
    public static float arrivalAlphaMul(Waypoint waypoint) {
        if (!isWaypoint(waypoint)) return 1.0f;
        ArrivalState state = ARRIVAL_BY_ID.get(waypoint.getId());
        if (state == null || state.fadeStartAtMs <= 0L) return 1.0f;
        long elapsedMs = System.currentTimeMillis() - state.fadeStartAtMs;
        if (elapsedMs <= 0L) return 1.0f;
        float t = 1.0f - ((float) elapsedMs / (float) Math.max(1L, CLOSE_FADE_MS));
        return Mth.clamp(t, 0.0f, 1.0f);
    }

    /**
     * A missing config or an unset setting counts as true.
     */
    public static boolean deleteOnArrivalDefault(ModConfig config) {
        return config == null || config.hopliteAutoPickDeleteOnArrivalDefault == null
                || config.hopliteAutoPickDeleteOnArrivalDefault.booleanValue();
    }

    public static String waypointIconId() {
        return WAYPOINT_ICON_ID;
    }

    /**
     * The main hand is checked before the off hand, and a non-matching hand gives ItemStack.EMPTY,
     * never null.
     */
    public static ItemStack findStack(Player player) {
        if (player == null) return ItemStack.EMPTY;
        ItemStack main = player.getMainHandItem();
        if (isStack(main)) return main;
        ItemStack off = player.getOffhandItem();
        if (isStack(off)) return off;
        return ItemStack.EMPTY;
    }

    /**
     * Matches when the PublicBukkitValues compound inside custom data has hoplite:civid equal to
     * CIVID; any exception while reading counts as no match.
     */
    public static boolean isStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        try {
            CustomData customData = stack.getComponents().get(DataComponents.CUSTOM_DATA);
            if (customData == null || customData.isEmpty()) return false;
            var tag = customData.copyTag();
            if (tag == null || tag.isEmpty()) return false;

            var bukkit = NbtCompat.compoundOrEmpty(tag, "PublicBukkitValues");
            if (bukkit.isEmpty()) return false;

            String civid = NbtCompat.stringOr(bukkit, "hoplite:civid", "");
            return CIVID.equals(civid);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Reads the count as an int first, then as a trimmed numeric string, and clamps to 1..64:
     * "100" gives 64, and a compound without the key gives 1. It returns 0 only when custom data
     * or the compound is missing, or parsing throws.
     */
    public static int readBlocks(ItemStack stack) {
        try {
            CustomData customData = stack.getComponents().get(DataComponents.CUSTOM_DATA);
            if (customData == null || customData.isEmpty()) return 0;
            var tag = customData.copyTag();
            if (tag == null || tag.isEmpty()) return 0;

            var bukkit = NbtCompat.compoundOrEmpty(tag, "PublicBukkitValues");
            if (bukkit.isEmpty()) return 0;

            final String key = "hoplite:trapper_pickaxe_blocks";
            int value = NbtCompat.intOr(bukkit, key, 0);
            if (value <= 0) {
                String s = NbtCompat.stringOr(bukkit, key, "");
                if (s != null && !s.isBlank()) {
                    value = Integer.parseInt(s.trim());
                }
            }
            if (value < BLOCKS_MIN) value = BLOCKS_MIN;
            if (value > BLOCKS_MAX) value = BLOCKS_MAX;
            return value;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Tracking data for one auto-pick waypoint between ticks; fadeStartAtMs of 0 means no fade is
     * running.
     */
    private static final class ArrivalState {
        int insideTicks;
        long fadeStartAtMs;
        long lastSeenGameTick;
    }
}
