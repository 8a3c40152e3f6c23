/*
 * Binds the supply-drop and auto-pick services to the host through a Context that supplies the
 * waypoint manager, config, world id and save action. Tick methods pass fadeEndBlocks as each
 * waypoint's arrival distance, so a waypoint is removed within the same range where its label
 * fades. Save callbacks given to the services first re-sync the system folder that groups these
 * waypoints, then save.
 */
package com.rennotec.client;

import com.rennotec.client.compat.ClientMessageCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;

public final class HopliteWaypointRuntime {

    private final Context context;

    public HopliteWaypointRuntime(Context context) {
        this.context = context;
    }

    public void tickSupplyDrops(Minecraft client) {
        WaypointManager manager = context.waypointManager();
        ModConfig config = context.config();

        HopliteSupplyDropService.tickArrivalCleanup(
                client,
                manager,
                config,
                context::saveWaypoints,
                waypoint -> fadeEndBlocks(waypoint, context.config())
        );
    }

    public void tickAutoPick(Minecraft client) {
        WaypointManager manager = context.waypointManager();
        ModConfig config = context.config();

        HopliteAutoPickService.tickArrivalCleanup(
                client,
                manager,
                config,
                context::saveWaypoints,
                waypoint -> fadeEndBlocks(waypoint, context.config())
        );
    }

    /**
     * Folder membership is decided by isHopliteWaypoint; the return value reports whether anything
     * changed.
     */
    public boolean syncFolder(WaypointManager manager, boolean enabled) {
        return SystemFolderService.syncHopliteFolder(
                manager,
                enabled,
                this::isHopliteWaypoint
        );
    }

    public void syncFolderStateNow() {
        ModConfig config = context.config();
        String worldId = context.currentWorldId();

        // Nothing is synced without a config and a non-blank world id, and a save happens only
        // when the sync reports a change.
        if (config == null || worldId == null || worldId.isBlank()) {
            return;
        }

        if (syncFolder(context.waypointManager(), true)) {
            context.saveWaypoints();
        }
    }

    public void maybeCreateSupplyDrop(int x, int z) {
        HopliteSupplyDropService.maybeCreate(
                x,
                z,
                context.waypointManager(),
                context.config(),
                context.defaultIconId(),
                () -> {
                    syncFolder(context.waypointManager(), true);
                    context.saveWaypoints();
                }
        );
    }

    /**
     * Places a test auto-pick waypoint at the player's block, with delete-on-arrival off so
     * walking up to it does not remove it.
     */
    public boolean createAutoPickTestWaypoint(Minecraft client) {
        if (client == null || client.player == null) {
            return false;
        }

        WaypointManager manager = context.waypointManager();
        BlockPos pos = client.player.blockPosition();

        if (manager.isOccupied(pos)) {
            ClientMessageCompat.overlay(client, Component.literal("rennoTec: Block is already occupied by a waypoint."));
            return false;
        }

        Waypoint waypoint = manager.createWaypoint(
                pos,
                "AutoPick Test",
                HopliteAutoPickService.WAYPOINT_COLOR,
                HopliteAutoPickService.waypointIconId(),
                false,
                Waypoint.Type.NORMAL
        );

        waypoint.setAutoPickWaypoint(true);
        applyAppearance(waypoint, context.config().hopliteAutoPickAppearance);
        waypoint.setDeleteOnArrivalOverride(false);

        syncFolder(manager, true);
        context.saveWaypoints();
        return true;
    }

    public void handleAutoPickUse(Player player, BlockHitResult hit) {
        HopliteAutoPickService.handleUse(
                player,
                hit,
                context.waypointManager(),
                context.config(),
                () -> {
                    syncFolder(context.waypointManager(), true);
                    context.saveWaypoints();
                }
        );
    }

    public boolean isAutoPickWaypoint(Waypoint waypoint) {
        return HopliteAutoPickService.isWaypoint(waypoint);
    }

    public float autoPickArrivalAlphaMultiplier(Waypoint waypoint) {
        return HopliteAutoPickService.arrivalAlphaMul(waypoint);
    }

    /**
     * Also accepts waypoints that match only the older auto-pick name, colour and icon signature.
     */
    private boolean isHopliteWaypoint(Waypoint waypoint) {
        return waypoint != null
                && (
                waypoint.isAutoSupplyDrop()
                        || waypoint.isAutoPickWaypoint()
                        || isAutoPickWaypoint(waypoint)
        );
    }

    /**
     * A per-waypoint fade range wins, with non-finite values giving 0. Otherwise the type picks
     * its appearance value with fallbacks of 10, 5 or 1.5 blocks, and other waypoints get 0.
     */
    private double fadeEndBlocks(Waypoint waypoint, ModConfig config) {
        if (waypoint == null) return 0.0;
        if (waypoint.hasLabelFadeRangeOverride()) {
            float value = waypoint.getLabelFadeEndBlocksOverride();
            return Double.isFinite(value) ? Math.max(0.0, value) : 0.0;
        }
        if (waypoint.isAutoSupplyDrop()) {
            return appearanceFadeEnd(config != null ? config.hopliteSupplyDropAppearance : null, 10.0);
        }
        if (context.isDeathWaypoint(waypoint)) {
            return appearanceFadeEnd(config != null ? config.deathWaypointAppearance : null, 5.0);
        }
        if (isAutoPickWaypoint(waypoint)) {
            return appearanceFadeEnd(config != null ? config.hopliteAutoPickAppearance : null, 1.5);
        }
        return 0.0;
    }

    /**
     * A null or non-finite configured value uses the fallback; negative values become 0.
     */
    private static double appearanceFadeEnd(ModConfig.HopliteAppearance appearance, double fallback) {
        Float value = appearance != null ? appearance.labelFadeEndBlocks : null;
        return value != null && Float.isFinite(value) ? Math.max(0.0, value) : fallback;
    }

    private void applyAppearance(Waypoint waypoint, ModConfig.HopliteAppearance appearance) {
        HopliteWaypointStyle.apply(waypoint, appearance, isAutoPickWaypoint(waypoint));
    }

    /**
     * Host services this class depends on; the runtime holds no waypoint state of its own.
     */
    public interface Context {
        WaypointManager waypointManager();

        ModConfig config();

        String currentWorldId();

        String defaultIconId();

        boolean isDeathWaypoint(Waypoint waypoint);

        void saveWaypoints();
    }
}
