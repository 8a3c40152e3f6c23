/*
 * Detects the local player's death by sampling health, alive state and the death screen on each
 * call. It then places a death waypoint at the reported death location, or, after a delay, at the
 * last block where the player was alive. A waypoint placed from that fallback is moved later if a
 * reported location arrives. Waypoints in the active dimension are edited through the context's
 * active manager and saved with saveWaypoints. Other dimensions are loaded from WaypointStorage
 * into a temporary manager and written back with their stored fold and menu state. The
 * edge-tracking fields persist between calls, so maybeCreateOnDeath must be called repeatedly, and
 * reset clears them when the client, level or player is missing.
 */
package com.rennotec.client;

import com.rennotec.client.compat.ClientScreenCompat;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;

/**
 * Tracks the local player's death state and creates, moves, trims and hides death waypoints.
 */
public final class DeathWaypointRuntime {

    /**
     * Supplies the world, dimension, config and persistence hooks this class relies on;
     * syncDeathsFolder's result is treated as "changed" and folded into each caller's save
     * decision.
     */
    public interface Context {
        WaypointManager activeManager();
        ModConfig config();
        String currentWorldId();
        String activeDimensionId();
        String resolveDimensionId(Minecraft client);
        String canonicalizeDimensionId(String dimensionId);
        boolean syncDeathsFolder(WaypointManager manager, boolean createIfMissing);
        void saveWaypoints();
        void saveConfig();
    }

    private final Context context;

    /**
     * Holds deadNow from the previous maybeCreateOnDeath call, so a false-to-true change can be
     * read as a new death.
     */
    private boolean lastPlayerDead;
    /**
     * Holds deathScreenNow from the previous call, giving a second rising edge that also counts as
     * a death event.
     */
    private boolean lastDeathScreenOpen;
    /**
     * Updated on every call while alive, so the fallback spot is the last position seen before
     * death was detected rather than the current one.
     */
    private BlockPos lastAlivePos;
    /**
     * The death location already handled or taken as a baseline; only a reported location that
     * differs from it counts as new.
     */
    private GlobalPos lastRecordedDeathLocation;
    /**
     * Set by a death event and cleared once a waypoint is created, either from a reported location
     * or from the fallback after 1500 ms measured from pendingDeathAtMs.
     */
    private boolean pendingDeathWaypoint;
    private long pendingDeathAtMs;
    private BlockPos pendingDeathFallbackPos;
    private String pendingDeathFallbackDimensionId;
    /**
     * True after a fallback waypoint was placed, so a reported location that arrives later moves
     * that waypoint instead of creating a second one.
     */
    private boolean pendingDeathCreatedFromFallback;

    public DeathWaypointRuntime(Context context) {
        this.context = context;
    }

    /**
     * Returns to the no-death-seen state; the next alive sample that has a known death location
     * takes it as the baseline again.
     */
    public void reset() {
        lastPlayerDead = false;
        lastDeathScreenOpen = false;
        lastAlivePos = null;
        lastRecordedDeathLocation = null;
        pendingDeathWaypoint = false;
        pendingDeathAtMs = 0L;
        pendingDeathFallbackPos = null;
        pendingDeathFallbackDimensionId = null;
        pendingDeathCreatedFromFallback = false;
    }

    /**
     * Runs on the client tick: trims to the limit, removes delete-on-arrival death waypoints the
     * player has reached, and saves at most once. A dead player lying at the death spot has not
     * arrived there.
     */
    public void tickCleanup(Minecraft client) {
        if (client == null || client.player == null || !client.player.isAlive()) {
            return;
        }
        ModConfig config = context.config();
        if (config == null || !config.deathWaypoints) {
            return;
        }
        WaypointManager manager = context.activeManager();
        if (manager.getInternal().isEmpty()) {
            return;
        }

        boolean changed = false;
        // Trimming runs before the arrival pass, so the loop only checks waypoints that survived
        // the limit.
        changed |= DeathWaypointService.trimToLimit(manager, DeathWaypointService.limit(config));

        double px = client.player.getX();
        double py = client.player.getY();
        double pz = client.player.getZ();
        List<Waypoint> internal = manager.getInternal();
        // Walking from the end keeps the remaining indices valid if removeWaypoint shrinks this
        // same list.
        for (int i = internal.size() - 1; i >= 0; i--) {
            Waypoint waypoint = internal.get(i);
            if (!DeathWaypointService.isDeathWaypointLike(waypoint)) {
                continue;
            }
            // A per-waypoint override wins; otherwise the config default applies, which is true
            // when the setting is unset.
            boolean deleteOnArrival = waypoint.hasDeleteOnArrivalOverride()
                    ? waypoint.isDeleteOnArrival()
                    : DeathWaypointService.deleteOnArrivalDefault(config);
            if (!deleteOnArrival) {
                continue;
            }
            // Distances are taken from the block centre, so a waypoint at (10, 64, -3) is tested
            // from (10.5, 64.5, -2.5).
            double wx = waypoint.getX() + 0.5D;
            double wy = waypoint.getY() + 0.5D;
            double wz = waypoint.getZ() + 0.5D;
            double dx = wx - px;
            double dy = wy - py;
            double dz = wz - pz;
            // Squared distances avoid a square root: with the default 5-block radius endSq is 25,
            // so a player 3 blocks off in x and 4 in z, measured from the centre at the same
            // height, gives 9 + 16 = 25 and counts as arrived.
            double distSq = dx * dx + dy * dy + dz * dz;
            double end = deleteOnArrivalDistanceBlocks(waypoint, config);
            double endSq = end * end;
            if (distSq <= endSq) {
                manager.removeWaypoint(waypoint);
                changed = true;
            }
        }

        // Folder sync runs on every pass that gets this far and may report a change itself, which
        // triggers the single save below.
        changed |= context.syncDeathsFolder(manager, true);
        if (changed) {
            context.saveWaypoints();
        }
    }

    /**
     * Applies the current limit at once without needing a player; unlike tickCleanup it also runs
     * when death waypoints are disabled, and then passes false so the folder sync does not create
     * a missing folder.
     */
    public void enforceLimitNow() {
        ModConfig config = context.config();
        if (config == null || context.currentWorldId() == null) {
            return;
        }
        WaypointManager manager = context.activeManager();
        if (manager.getInternal().isEmpty()) {
            return;
        }

        boolean changed = DeathWaypointService.trimToLimit(manager, DeathWaypointService.limit(config));
        changed |= context.syncDeathsFolder(manager, config.deathWaypoints);
        if (changed) {
            context.saveWaypoints();
        }
    }

    /**
     * Disabling hides every visible death waypoint in every stored dimension and records its id in
     * the config's auto-hidden list. Enabling unhides only recorded ids, so waypoints hidden by
     * other means stay hidden.
     */
    public void syncHiddenStateAfterToggle(boolean enabled) {
        ModConfig config = context.config();
        String currentWorldId = context.currentWorldId();
        if (config == null || currentWorldId == null || currentWorldId.isBlank()) {
            return;
        }

        if (config.deathWaypointsAutoHiddenIds == null) {
            config.deathWaypointsAutoHiddenIds = new ArrayList<>();
        }
        WaypointStorage.DimensionKey activeKey = WaypointStorage.DimensionKey.fromId(context.activeDimensionId());
        // Works on a set copy so duplicates collapse while order is kept; the config list is
        // rewritten from it only if the contents differ.
        LinkedHashSet<String> autoHidden = new LinkedHashSet<>(config.deathWaypointsAutoHiddenIds);
        boolean configChanged = false;

        WaypointManager activeManager = context.activeManager();
        boolean activeChanged = DeathWaypointService.updateVisibility(activeManager, enabled, autoHidden);
        activeChanged |= context.syncDeathsFolder(activeManager, enabled);
        if (activeChanged) {
            context.saveWaypoints();
        }

        // The active dimension was handled through the in-memory manager above and is skipped
        // here; only dimensions with stored data are loaded, updated and written back.
        for (WaypointStorage.DimensionKey key : WaypointStorage.DimensionKey.values()) {
            if (key == null || key == activeKey || !WaypointStorage.hasData(currentWorldId, key)) {
                continue;
            }
            WaypointStorage.LoadResult loaded = WaypointStorage.load(currentWorldId, key);
            WaypointManager manager = new WaypointManager();
            manager.replaceAll(loaded.waypoints(), loaded.clumpsById(), loaded.groupsById(), loaded.foldersById());
            boolean changed = DeathWaypointService.updateVisibility(manager, enabled, autoHidden);
            changed |= context.syncDeathsFolder(manager, enabled);
            if (changed) {
                WaypointStorage.save(
                        currentWorldId,
                        key,
                        manager.getInternal(),
                        manager.getClumpsByIdInternal(),
                        manager.getGroupsByIdInternal(),
                        manager.getFoldersByIdInternal(),
                                loaded.foldedGroupIds(),
                                loaded.foldedFolderIds(),
                                loaded.waypointMenuNavStack()
                );
            }
        }

        if (!config.deathWaypointsAutoHiddenIds.equals(new ArrayList<>(autoHidden))) {
            config.deathWaypointsAutoHiddenIds.clear();
            config.deathWaypointsAutoHiddenIds.addAll(autoHidden);
            configChanged = true;
        }
        if (configChanged) {
            context.saveConfig();
        }
    }

    /**
     * Each call samples death state, then takes at most one action: move a fallback waypoint to a
     * newly reported location, create a waypoint at a newly reported location, or create one at
     * the fallback spot once 1500 ms have passed since the death event.
     */
    public void maybeCreateOnDeath(Minecraft client) {
        if (client == null || client.level == null) {
            reset();
            return;
        }
        ModConfig config = context.config();
        boolean enabled = config != null && config.deathWaypoints;

        LocalPlayer player = client.player;
        if (player == null) {
            reset();
            return;
        }

        boolean deadNow;
        try {
            // Any of the three checks counts as dead; an exception from them is treated as alive.
            deadNow = player.getHealth() <= 0.0F || player.isDeadOrDying() || !player.isAlive();
        } catch (Throwable ignored) {
            deadNow = false;
        }

        GlobalPos deathLoc = null;
        try {
            // The last death location is read defensively; any failure leaves deathLoc null, so
            // only the fallback path can create a waypoint.
            @SuppressWarnings("unchecked")
            Optional<GlobalPos> opt = (Optional<GlobalPos>) (Object) player.getLastDeathLocation();
            if (opt != null && opt.isPresent()) {
                deathLoc = opt.get();
            }
        } catch (Throwable ignored) {
        }

        if (!deadNow) {
            lastAlivePos = player.blockPosition();
        }

        boolean deathScreenNow = ClientScreenCompat.screen(client) instanceof DeathScreen;
        // Only a rising edge of either signal counts, so further ticks while the player stays
        // dead, or while the death screen stays open, start no new event.
        boolean deathEvent = (enabled && !lastPlayerDead && deadNow)
                || (enabled && !lastDeathScreenOpen && deathScreenNow);
        long nowMs = System.currentTimeMillis();
        if (enabled) {
            // On the first sample while alive, take the already known death location as a baseline
            // so that an earlier death is not turned into a new waypoint later.
            if (deathLoc != null
                    && lastRecordedDeathLocation == null
                    && !deadNow
                    && !deathScreenNow
                    && !lastPlayerDead
                    && !lastDeathScreenOpen) {
                lastRecordedDeathLocation = deathLoc;
            }
        } else {
            // Disabling drops any pending death, so turning the feature back on later does not
            // place a waypoint for it.
            pendingDeathWaypoint = false;
            pendingDeathAtMs = 0L;
            pendingDeathFallbackPos = null;
            pendingDeathFallbackDimensionId = null;
            pendingDeathCreatedFromFallback = false;
        }
        if (enabled && deathEvent) {
            pendingDeathWaypoint = true;
            pendingDeathAtMs = nowMs;
            pendingDeathFallbackPos = (lastAlivePos != null) ? lastAlivePos : player.blockPosition();
            pendingDeathFallbackDimensionId = context.resolveDimensionId(client);
            pendingDeathCreatedFromFallback = false;
        }

        // Compared by equality with the recorded location, so the same reported spot seen again on
        // later ticks creates nothing.
        boolean deathLocChanged = enabled && deathLoc != null && !deathLoc.equals(lastRecordedDeathLocation);
        if (enabled && pendingDeathCreatedFromFallback && deathLocChanged) {
            // Prefer the reported death location when it arrives after fallback placement.
            lastRecordedDeathLocation = deathLoc;
            pendingDeathCreatedFromFallback = false;
            moveLatestTo(deathLoc);
        } else if (deathLocChanged && (deadNow || deathScreenNow || pendingDeathWaypoint)) {
            lastRecordedDeathLocation = deathLoc;
            pendingDeathWaypoint = false;
            pendingDeathAtMs = 0L;
            pendingDeathFallbackPos = null;
            pendingDeathFallbackDimensionId = null;
            pendingDeathCreatedFromFallback = false;
            createAt(deathLoc.pos(), deathLoc.dimension().identifier().toString());
        } else if (enabled && pendingDeathWaypoint && nowMs - pendingDeathAtMs >= 1500L) {
            BlockPos pos = pendingDeathFallbackPos != null ? pendingDeathFallbackPos : player.blockPosition();
            String dim = pendingDeathFallbackDimensionId != null
                    ? pendingDeathFallbackDimensionId
                    : context.resolveDimensionId(client);
            pendingDeathWaypoint = false;
            pendingDeathAtMs = 0L;
            pendingDeathFallbackPos = null;
            pendingDeathFallbackDimensionId = null;
            pendingDeathCreatedFromFallback = true;
            createAt(pos, dim);
        }

        // Edge state is stored last, so the next call compares against this sample.
        lastPlayerDead = deadNow;
        lastDeathScreenOpen = deathScreenNow;
    }

    /**
     * Relocates the waypoint carrying the latest-death name, in the active manager or in a stored
     * dimension. It does nothing if no such waypoint exists or if a different block that is
     * already occupied is the target.
     */
    private void moveLatestTo(GlobalPos deathLoc) {
        String currentWorldId = context.currentWorldId();
        if (deathLoc == null || deathLoc.pos() == null || currentWorldId == null) {
            return;
        }

        String dimId = context.canonicalizeDimensionId(deathLoc.dimension().identifier().toString());
        BlockPos targetPos = deathLoc.pos();
        if (dimId != null && dimId.equals(context.activeDimensionId())) {
            WaypointManager manager = context.activeManager();
            Waypoint latest = findLatestDeath(manager);
            if (latest == null) {
                return;
            }
            if (!targetPos.equals(latest.getPosition()) && manager.isOccupied(targetPos)) {
                return;
            }
            latest.setPosition(targetPos);
            // Restyling after the move reapplies the latest name and the death appearance.
            DeathWaypointService.applyStyle(
                    latest,
                    DeathWaypointService.displayName(context.config(), "Latest", 1),
                    context.config()
            );
            context.syncDeathsFolder(manager, true);
            context.saveWaypoints();
            return;
        }

        WaypointStorage.LoadResult loaded = WaypointStorage.loadByDimensionId(currentWorldId, dimId);
        WaypointManager manager = new WaypointManager();
        manager.replaceAll(loaded.waypoints(), loaded.clumpsById(), loaded.groupsById(), loaded.foldersById());
        Waypoint latest = findLatestDeath(manager);
        if (latest == null) {
            return;
        }
        if (!targetPos.equals(latest.getPosition()) && manager.isOccupied(targetPos)) {
            return;
        }
        latest.setPosition(targetPos);
        DeathWaypointService.applyStyle(
                latest,
                DeathWaypointService.displayName(context.config(), "Latest", 1),
                context.config()
        );
        context.syncDeathsFolder(manager, true);
        saveLoadedDimension(currentWorldId, dimId, manager, loaded);
    }

    /**
     * Renaming every death waypoint to an old name before styling the target means the target ends
     * with the latest name, whether it was just created or reused.
     */
    private void createAt(BlockPos pos, String dimensionIdRaw) {
        String currentWorldId = context.currentWorldId();
        if (pos == null || currentWorldId == null) {
            return;
        }
        // A null dimension falls back to the active one.
        String dimId = dimensionIdRaw != null
                ? context.canonicalizeDimensionId(dimensionIdRaw)
                : context.activeDimensionId();
        if (dimId != null && dimId.equals(context.activeDimensionId())) {
            WaypointManager manager = context.activeManager();
            Waypoint target = resolveDeathTarget(manager, pos);
            if (target == null) {
                return;
            }
            DeathWaypointService.renameExistingToOld(manager, context.config());
            DeathWaypointService.applyStyle(
                    target,
                    DeathWaypointService.displayName(context.config(), "Latest", 1),
                    context.config()
            );
            // Trimming after styling lets trimToLimit find the new latest waypoint by name when it
            // picks which ones to keep.
            DeathWaypointService.trimToLimit(manager, DeathWaypointService.limit(context.config()));
            context.syncDeathsFolder(manager, true);
            context.saveWaypoints();
            return;
        }

        // Other dimensions are edited on a temporary manager loaded from storage and written back
        // with their loaded fold and menu state unchanged.
        WaypointStorage.LoadResult loaded = WaypointStorage.loadByDimensionId(currentWorldId, dimId);
        WaypointManager manager = new WaypointManager();
        manager.replaceAll(loaded.waypoints(), loaded.clumpsById(), loaded.groupsById(), loaded.foldersById());
        Waypoint target = resolveDeathTarget(manager, pos);
        if (target == null) {
            return;
        }
        DeathWaypointService.renameExistingToOld(manager, context.config());
        DeathWaypointService.applyStyle(
                target,
                DeathWaypointService.displayName(context.config(), "Latest", 1),
                context.config()
        );
        DeathWaypointService.trimToLimit(manager, DeathWaypointService.limit(context.config()));
        context.syncDeathsFolder(manager, true);
        saveLoadedDimension(currentWorldId, dimId, manager, loaded);
    }

    /**
     * Gives a new waypoint if the block is free, or the existing one if it is a normal death
     * waypoint. It gives null if another kind of waypoint is there, or if isOccupied reports the
     * block taken though getWaypointAt found nothing.
     */
    private Waypoint resolveDeathTarget(WaypointManager manager, BlockPos pos) {
        Waypoint existing = manager.getWaypointAt(pos);
        if (existing == null) {
            if (manager.isOccupied(pos)) {
                return null;
            }
            return manager.createWaypoint(
                    pos,
                    DeathWaypointService.displayName(context.config(), "Latest", 1),
                    DeathWaypointService.COLOR,
                    "minecraft:grass_block",
                    false,
                    Waypoint.Type.NORMAL
            );
        }
        if (existing.getType() != Waypoint.Type.NORMAL || !DeathWaypointService.isDeathWaypointLike(existing)) {
            return null;
        }
        return existing;
    }

    /**
     * Returns the first death waypoint in list order whose name matches a latest name, or null.
     */
    private Waypoint findLatestDeath(WaypointManager manager) {
        for (Waypoint waypoint : manager.getInternal()) {
            if (!DeathWaypointService.isDeathWaypointLike(waypoint)) {
                continue;
            }
            if (!DeathWaypointService.isLatestName(waypoint.getName(), context.config())) {
                continue;
            }
            return waypoint;
        }
        return null;
    }

    /**
     * The arrival radius reuses the label fade end distance: a per-waypoint override, else the
     * death appearance value, else 5 blocks. A non-finite override gives 0 while a non-finite
     * config value gives 5, and negatives clamp to 0.
     */
    private double deleteOnArrivalDistanceBlocks(Waypoint waypoint, ModConfig config) {
        if (waypoint == null) {
            return 0.0D;
        }
        if (waypoint.hasLabelFadeRangeOverride()) {
            float value = waypoint.getLabelFadeEndBlocksOverride();
            return Double.isFinite(value) ? Math.max(0.0D, value) : 0.0D;
        }
        ModConfig.HopliteAppearance appearance = config != null ? config.deathWaypointAppearance : null;
        Float value = appearance != null ? appearance.labelFadeEndBlocks : null;
        return value != null && Float.isFinite(value.floatValue()) ? Math.max(0.0D, value.floatValue()) : 5.0D;
    }

    private static void saveLoadedDimension(String currentWorldId, String dimId, WaypointManager manager, WaypointStorage.LoadResult loaded) {
        WaypointStorage.saveByDimensionId(
                currentWorldId,
                dimId,
                manager.getInternal(),
                manager.getClumpsByIdInternal(),
                manager.getGroupsByIdInternal(),
                manager.getFoldersByIdInternal(),
                loaded.foldedGroupIds(),
                loaded.foldedFolderIds(),
                loaded.waypointMenuNavStack()
        );
    }
}
