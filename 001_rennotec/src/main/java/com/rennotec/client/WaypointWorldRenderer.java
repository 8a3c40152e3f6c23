/*
 * Draws filled and outlined block highlights in the world for NORMAL and CLUMP waypoints, and
 * tells the caller whether the vanilla block outline should be hidden. Each public entry point
 * checks that a manager and the config supplier from register are present, picks a pass and a
 * consumer source, and hands off to render. render filters the waypoints, works out a faded alpha
 * for each one, and collects BlockRenderEntry records. It then draws every fill before any
 * outline, choosing render types from the pass and the through-walls setting. The static scratch
 * map and clump-average array are shared by every call, so render rebuilds the group minimums
 * before any lookup, and calls must not overlap.
 */
package com.rennotec.client;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.rennotec.WaypointsClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.HalfTransparentBlock;
import net.minecraft.world.level.block.SlimeBlock;
import net.minecraft.world.level.block.StainedGlassBlock;
import net.minecraft.world.level.block.StainedGlassPaneBlock;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.WaterloggedTransparentBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class WaypointWorldRenderer {

    private static final double WAYPOINT_RENDER_DISTANCE_HARD_CAP = 16384.0d;
    /**
     * Width of the band just inside the hide threshold over which alpha falls from 1 to 0. With a
     * threshold of 40 the fade runs from 32 to 40 blocks.
     */
    private static final double HIDE_FADE_RANGE_BLOCKS = 8.0d;
    /**
     * Horizontal distance at or beyond which a supply-drop waypoint has full alpha.
     */
    private static final double HOPLITE_SUPPLY_FADE_START_BLOCKS = 15.0d;
    /**
     * Horizontal distance at or within which a supply-drop waypoint is skipped. Between 10 and 15
     * alpha ramps linearly, so 12.5 blocks gives a multiplier of 0.5.
     */
    private static final double HOPLITE_SUPPLY_FADE_END_BLOCKS = 10.0d;
    /**
     * 3D distance at or beyond which a death waypoint has full alpha.
     */
    private static final double DEATH_WAYPOINT_FADE_START_BLOCKS = 7.5d;
    /**
     * 3D distance at or within which a death waypoint is skipped. At 6.25 blocks the ramp gives
     * (6.25 - 5) / 2.5 = 0.5.
     */
    private static final double DEATH_WAYPOINT_FADE_END_BLOCKS = 5.0d;
    /**
     * Every box grows by this much on each side, so the highlight sits just outside the block
     * faces. The camera-inside tests use the same margin so that they match the drawn geometry.
     */
    private static final double OUTLINE_EXPAND = 0.002d;

    private static final ByteBufferBuilder IMMEDIATE_BUILDER = new ByteBufferBuilder(256 * 1024);

    /**
     * Set by register, but read only by shouldRenderVanillaBlockOutline; the drawing paths take
     * their manager from WaypointsClient.getRenderWaypointManager instead.
     */
    private static volatile WaypointManager REGISTERED_MANAGER;
    /**
     * Every drawing entry point returns early while this is null, so nothing is drawn until
     * register has run.
     */
    private static volatile Supplier<ModConfig> REGISTERED_CONFIG_SUPPLIER;

    /**
     * Maps a group id to the smallest squared player distance of any visible member. It is cleared
     * and refilled at the start of each render call, and DoubleRef lets that update happen in
     * place without putting a new boxed value.
     */
    private static final Map<String, DoubleRef> TMP_GROUP_MIN_DIST_SQ = new HashMap<>();
    /**
     * Receives x, y, z from clumpAverageInto. It is overwritten for each clump and read straight
     * after the call, so no value survives between waypoints.
     */
    private static final double[] TMP_CLUMP_AVG = new double[3];

    private WaypointWorldRenderer() {
    }

    /**
     * Stores both references in volatile fields so a render thread sees them after registration;
     * passing null turns the drawing paths off again.
     */
    public static void register(WaypointManager waypointManager, Supplier<ModConfig> configSupplier) {
        REGISTERED_MANAGER = waypointManager;
        REGISTERED_CONFIG_SUPPLIER = configSupplier;
    }

    /**
     * Draws the full ALL pass on the context's pose stack; a null context, manager, supplier or
     * pose stack makes it a no-op.
     */
    public static void renderAfterEntities(LevelRenderContext context) {
        WaypointManager manager = WaypointsClient.getRenderWaypointManager();
        Supplier<ModConfig> supplier = REGISTERED_CONFIG_SUPPLIER;
        if (context == null || manager == null || supplier == null) {
            return;
        }
        PoseStack matrices = context.poseStack();
        if (matrices == null) {
            return;
        }

        SubmitNodeCollector queue = context.submitNodeCollector();
        // Wraps the submit collector so that getBuffer requests made during render reach it.
        MultiBufferSource.BufferSource consumers = new MultiBufferSource.BufferSource(queue);
        renderDefault(matrices, consumers, true, queue, manager, supplier, BlockRenderPass.ALL);
        consumers.flushAll();

        ModConfig cfg = supplier.get();
    }

    /**
     * The Forge passes: the same full pass as renderAfterEntities, on the caller's pose stack and
     * submit collector.
     */
    public static void renderNative(PoseStack matrices, SubmitNodeCollector submit) {
        // Same guards as renderAfterEntities, except the caller supplies the stack and collector
        // directly.
        WaypointManager manager = WaypointsClient.getRenderWaypointManager();
        Supplier<ModConfig> supplier = REGISTERED_CONFIG_SUPPLIER;
        if (matrices == null || submit == null || manager == null || supplier == null) {
            return;
        }
        // needsEndBatch is true, so render flushes this buffer source in its finally block before
        // the flushAll below.
        MultiBufferSource.BufferSource consumers = new MultiBufferSource.BufferSource(submit);
        renderDefault(matrices, consumers, true, submit, manager, supplier, BlockRenderPass.ALL);
        consumers.flushAll();
    }

    /**
     * The Forge passes that have no submit collector: the vertices are captured per render type,
     * in request order, and handed to the late world pass, which draws them into the level
     * target.
     */
    public static void renderNative(PoseStack matrices) {
        WaypointManager manager = WaypointsClient.getRenderWaypointManager();
        Supplier<ModConfig> supplier = REGISTERED_CONFIG_SUPPLIER;
        if (matrices == null || manager == null || supplier == null) {
            return;
        }
        // LinkedHashMap keeps render types in the order they are first requested, and that order
        // is the order the batches are handed to the late world pass.
        Map<RenderType, CapturingVertexConsumer> batches = new LinkedHashMap<>();
        // Each render type gets one capturing consumer, created on its first getBuffer call and
        // reused for every later request of that type.
        MultiBufferSource consumers = type -> batches.computeIfAbsent(type, ignored -> new CapturingVertexConsumer());
        // needsEndBatch is false because this consumer source is a plain lambda rather than a
        // BufferSource, so render has nothing to flush; the captured vertices are submitted below
        // instead.
        renderDefault(matrices, consumers, false, null, manager, supplier, BlockRenderPass.ALL);
        batches.forEach((type, captured) -> {
            // Render types that were requested but received no vertices are not submitted.
            if (!captured.vertices.isEmpty()) WaypointLateWorldRenderer.submit(type, captured.vertices);
        });
    }

    /**
     * When captureFrame returns true, fills are skipped here and only outlines are drawn. The
     * opaque-host pass runs before the transparent-host pass, so waypoints inside transparent
     * blocks are drawn last.
     */
    public static void renderEndMainTransparentImmediate(LevelRenderContext context) {
        boolean deferFills = WaypointPostCompositeFillRenderer.captureFrame();
        renderImmediate(context, BlockRenderPass.POST_TRANSLUCENT_FILL, !deferFills, true);
        renderImmediate(context, BlockRenderPass.TRANSPARENT_HOSTS, !deferFills, true);
    }

    /**
     * Shorthand that draws both fills and outlines for the given pass.
     */
    private static void renderImmediate(LevelRenderContext context, BlockRenderPass pass) {
        renderImmediate(context, pass, true, true);
    }

    /**
     * Mirrors renderAfterEntities but forwards the fill and outline switches; a false switch skips
     * that whole drawing loop inside render.
     */
    private static void renderImmediate(
            LevelRenderContext context,
            BlockRenderPass pass,
            boolean renderFills,
            boolean renderOutlines
    ) {
        WaypointManager manager = WaypointsClient.getRenderWaypointManager();
        Supplier<ModConfig> supplier = REGISTERED_CONFIG_SUPPLIER;
        if (context == null || manager == null || supplier == null) {
            return;
        }
        PoseStack matrices = context.poseStack();
        if (matrices == null) {
            return;
        }

        SubmitNodeCollector queue = context.submitNodeCollector();
        MultiBufferSource.BufferSource consumers = new MultiBufferSource.BufferSource(queue);
        render(matrices, consumers, true, queue, manager, supplier, pass, renderFills, renderOutlines, null);
        consumers.flushAll();

        ModConfig cfg = supplier.get();
    }

    /**
     * Full ALL pass with fills and outlines, drawn into the context's submit collector.
     */
    public static void renderEndMainImmediate(LevelRenderContext context) {
        renderImmediate(context, BlockRenderPass.ALL);
    }

    /**
     * Does nothing while the server policy disallows the mod; otherwise it replays whatever
     * captureFrame recorded for this frame.
     */
    public static void renderAfterShaderComposite() {
        if (!ServerFeaturePolicy.allowsMod()) {
            return;
        }
        WaypointPostCompositeFillRenderer.renderCapturedFrame();
    }

    /**
     * Draws fills only, in the POST_COMPOSITE_FILLS pass, using the caller's camera position
     * instead of the main camera. The consumers are flushed only if they are a BufferSource.
     */
    static void renderPostCompositeFills(PoseStack matrices, MultiBufferSource consumers, Vec3 cameraPos) {
        WaypointManager manager = WaypointsClient.getRenderWaypointManager();
        Supplier<ModConfig> supplier = REGISTERED_CONFIG_SUPPLIER;
        if (manager == null || supplier == null) {
            return;
        }
        render(matrices, consumers, true, null, manager, supplier, BlockRenderPass.POST_COMPOSITE_FILLS, true, false, cameraPos);
    }

    /**
     * Returns false only when the crosshair's block is covered by a waypoint that passes the same
     * type, height, display-mode, hidden and scope filters as render. Any missing client state, a
     * non-block hit or a disallowed mod gives true. Distance and fade checks are not repeated
     * here.
     */
    public static boolean shouldRenderVanillaBlockOutline() {
        if (!ServerFeaturePolicy.allowsMod()) {
            return true;
        }
        Minecraft mc = Minecraft.getInstance();
        WaypointManager waypointManager = REGISTERED_MANAGER;
        if (mc == null || mc.hitResult == null || waypointManager == null) {
            return true;
        }
        if (!(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) {
            return true;
        }
        BlockPos selectedPos = hit.getBlockPos();
        if (selectedPos == null) {
            return true;
        }

        WaypointMenuNavigation.State navState = WaypointsClient.getRenderWaypointMenuNavigation();
        for (Waypoint waypoint : waypointManager.getInternal()) {
            if (waypoint == null) {
                continue;
            }
            if (waypoint.getType() != Waypoint.Type.NORMAL && waypoint.getType() != Waypoint.Type.CLUMP) {
                continue;
            }
            if (waypoint.isDynamicY()) {
                continue;
            }
            if (!waypoint.getDisplayMode().includesBlock()) {
                continue;
            }
            if (waypointManager.isHiddenIncludingGroup(waypoint, navState)) {
                continue;
            }
            if (!WaypointsClient.allowsWaypointInRenderNavigationScope(waypointManager, waypoint.getId())) {
                continue;
            }
            // For a clump, this matches any member position; for a normal waypoint, it matches
            // only its own block.
            if (waypointOccupiesBlock(waypointManager, waypoint, selectedPos)) {
                return false;
            }
        }
        return true;
    }

    private static void renderDefault(
            PoseStack matrices,
            MultiBufferSource consumers,
            boolean needsEndBatch,
            Object submit,
            WaypointManager waypointManager,
            Supplier<ModConfig> configSupplier,
            BlockRenderPass pass
    ) {
        render(matrices, consumers, needsEndBatch, submit, waypointManager, configSupplier, pass, true, true, null);
    }

    private static void render(
            PoseStack matrices,
            MultiBufferSource consumers,
            boolean needsEndBatch,
            Object submit,
            WaypointManager waypointManager,
            Supplier<ModConfig> configSupplier,
            BlockRenderPass pass,
            boolean renderFills,
            boolean renderOutlines,
            Vec3 cameraPosOverride
    ) {
        // Checked before the config is read, so a disallowed server draws nothing and leaves the
        // pose stack untouched.
        if (!ServerFeaturePolicy.allowsMod()) {
            return;
        }
        ModConfig cfg = configSupplier.get();
        if (cfg == null) {
            return;
        }

        // A negative threshold means hiding is off. Zero hides everything, which causes the early
        // return below. A positive value hides waypoints beyond that many blocks from the player.
        int hideThreshold = WaypointsClient.currentHideWaypointThreshold();
        boolean hideActive = hideThreshold >= 0;
        double hideThresholdSq = (double) hideThreshold * hideThreshold;
        if (hideActive && hideThreshold <= 0) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return;
        }

        // The post-composite path passes its own camera position; the other paths use the main
        // camera. All box coordinates are made relative to this point.
        Vec3 cameraPos = cameraPosOverride != null ? cameraPosOverride : mc.gameRenderer.mainCamera().position();

        try {
            // Pushed inside the try so that the popPose in finally keeps the stack balanced even
            // when drawing throws.
            matrices.pushPose();

            double playerX = mc.player.getX();
            double playerY = mc.player.getY();
            double eyeY = mc.player.getEyeY();
            double playerZ = mc.player.getZ();

            double fadeRange = Math.max(0.0d, cfg.waypointFadeOutRange);

            // A missing options object counts as zero chunks, which the floor below turns into a
            // two-block radius.
            int renderDistanceChunks = mc.options != null ? mc.options.renderDistance().get() : 0;
            // Converts chunks to blocks with a floor of 2. For example, 12 chunks gives 192
            // blocks, so the squared limit is 36864.
            double renderDistanceBlocks = Math.max(2.0d, renderDistanceChunks * 16.0);

            double renderDistanceSq = renderDistanceBlocks * renderDistanceBlocks;

            WaypointMenuNavigation.State navState = WaypointsClient.getRenderWaypointMenuNavigation();
            // The minimums are reset and rebuilt before the loop because a group's fade depends on
            // its nearest member, not on the waypoint being examined.
            resetGroupMinDistSq();
            updateGroupMinDistSq(waypointManager, playerX, playerY, playerZ, navState);
            boolean renderBlocks = true;
            // While item focus is active, group collapse and group fade are skipped entirely.
            boolean itemFocus = WaypointsClient.isRenderWaypointMenuItemFocusActive();
            // Entries are collected first and drawn afterwards, so that every fill can be issued
            // before any outline.
            List<BlockRenderEntry> blockRenderEntries = new ArrayList<>();

            for (Waypoint waypoint : waypointManager.getInternal()) {
                // These filters match updateGroupMinDistSq, so the group minimums count only
                // members that could actually be drawn.
                if (waypoint.getType() != Waypoint.Type.NORMAL && waypoint.getType() != Waypoint.Type.CLUMP) {
                    continue;
                }
                if (waypointManager.isHiddenIncludingGroup(waypoint, navState)) {
                    continue;
                }
                if (!WaypointsClient.allowsWaypointInRenderNavigationScope(waypointManager, waypoint.getId())) {
                    continue;
                }
                if (waypoint.isDynamicY()) {
                    continue;
                }
                if (!waypoint.getDisplayMode().includesBlock()) {
                    continue;
                }
                // Host transparency decides which of the two split passes handles a waypoint; the
                // ALL and POST_COMPOSITE_FILLS passes accept every waypoint.
                boolean transparentHost = isTransparentWaypointHost(waypointManager, waypoint);
                ResolvedWaypointSettings settings = waypointManager.resolveSettings(waypoint, cfg);
                if ((pass == BlockRenderPass.TRANSPARENT_HOSTS && !transparentHost)
                        || (pass == BlockRenderPass.POST_TRANSLUCENT_FILL && transparentHost)) {
                    continue;
                }
                // PercentAlpha.toAlpha is given 255 for outlines and 64 for fills.
                int outlineAlpha = PercentAlpha.toAlpha(settings.outlineOpacityPercent, 255);
                int fillAlpha = PercentAlpha.toAlpha(settings.fillOpacityPercent, 64);
                // Clamped to the range 0 to 10; a thickness of 0 makes the outline methods return
                // without drawing.
                float outlineThickness = Mth.clamp(settings.outlineThickness, 0.0f, 10.0f);
                double wx;
                double wy;
                double wz;
                // A clump with an available average is placed at its averaged position; otherwise
                // the waypoint's own block is used. The +0.5 centres x and z, and +1.0 reaches the
                // block's top face.
                if (waypoint.getType() == Waypoint.Type.CLUMP && waypointManager.clumpAverageInto(waypoint.getId(), TMP_CLUMP_AVG)) {
                    wx = TMP_CLUMP_AVG[0] + 0.5;
                    wy = TMP_CLUMP_AVG[1] + 1.0;
                    wz = TMP_CLUMP_AVG[2] + 0.5;
                } else {
                    wx = waypoint.getX() + 0.5;
                    wy = waypoint.getY() + 1.0;
                    wz = waypoint.getZ() + 0.5;
                }

                double dx = wx - playerX;
                double dy = wy - playerY;
                double dz = wz - playerZ;
                double distSq = dx * dx + dy * dy + dz * dz;
                // Culling measures from the player, not the camera, against the client render
                // distance.
                if (distSq > renderDistanceSq) {
                    continue;
                }
                double dist = Math.sqrt(distSq);

                float hideFade = 1.0f;
                if (hideActive) {
                    // Hidden beyond the threshold. Inside it, alpha fades over the last 8 blocks:
                    // with threshold 40 and distance 36, fadeStart is 32 and hideFade is (40-36)/8
                    // = 0.5.
                    if (distSq > hideThresholdSq) {
                        continue;
                    }
                    double d = dist;
                    double fadeStart = Math.max(0.0, hideThreshold - HIDE_FADE_RANGE_BLOCKS);
                    if (d > fadeStart) {
                        hideFade = (float) ((hideThreshold - d) / Math.max(0.001, HIDE_FADE_RANGE_BLOCKS));
                        hideFade = Mth.clamp(hideFade, 0.0f, 1.0f);
                        // Very faint results are dropped; for example, a distance of 39.9 with
                        // threshold 40 gives 0.0125 and is skipped.
                        if (hideFade <= 0.02f) {
                            continue;
                        }
                    }
                }

                float groupFade = 1.0f;
                String groupId = waypointManager.getGroupIdForWaypoint(waypoint.getId());
                if (!itemFocus && groupId != null) {
                    // The collapse distance comes from the config, unless the owning GROUP
                    // waypoint sets its own override; negative values become 0. A cutoff of 0
                    // skips every grouped waypoint except those exactly at the player.
                    double cutoff = Math.max(0.0d, cfg.groupCollapseDistance);
                    Waypoint group = waypointManager.getById(groupId);
                    if (group != null && group.getType() == Waypoint.Type.GROUP && group.hasGroupCollapseDistanceOverride()) {
                        cutoff = Math.max(0.0d, group.getGroupCollapseDistanceOverride());
                    }
                    double groupCollapseDistSq = cutoff * cutoff;

                    double minSq = groupMinDistSq(groupId);
                    // When the group's nearest member is beyond the cutoff, every member of the
                    // group is skipped together.
                    if (minSq != Double.POSITIVE_INFINITY && minSq > groupCollapseDistSq) {
                        continue;
                    }
                    // The fade uses the group's nearest member, so all members share one alpha.
                    // With cutoff 30 and the nearest member at 27, start is 24 and groupFade is 1
                    // - 3/6 = 0.5.
                    double d = minSq != Double.POSITIVE_INFINITY ? Math.sqrt(minSq) : dist;
                    double start = Math.max(0.0d, cutoff - 6.0d);
                    if (d >= cutoff) {
                        groupFade = 0.0f;
                    } else if (d <= start) {
                        groupFade = 1.0f;
                    } else {
                        groupFade = (float) (1.0d - (d - start) / (cutoff - start));
                    }
                    if (groupFade <= 0.0f) {
                        continue;
                    }
                }

                // Hard render distance cap, squared
                if (distSq > 268435456.0d) {
                    continue;
                }

                // The fades multiply, so a waypoint half-faded by both hide and group ends at
                // 0.25.
                float alphaMul = groupFade * hideFade;
                if (waypoint.isAutoSupplyDrop()) {
                    // Only horizontal distance is used, so standing directly above or below a
                    // supply drop still hides it.
                    double horiz = Math.sqrt(dx * dx + dz * dz);
                    if (horiz <= HOPLITE_SUPPLY_FADE_END_BLOCKS) {
                        continue;
                    }
                    if (horiz < HOPLITE_SUPPLY_FADE_START_BLOCKS) {
                        double t = (horiz - HOPLITE_SUPPLY_FADE_END_BLOCKS) / Math.max(0.001, (HOPLITE_SUPPLY_FADE_START_BLOCKS - HOPLITE_SUPPLY_FADE_END_BLOCKS));
                        alphaMul *= Mth.clamp((float) t, 0.0f, 1.0f);
                    }
                }
                if (waypoint.isDeathWaypoint()) {
                    // Uses the full 3D distance, unlike the supply-drop fade.
                    if (dist <= DEATH_WAYPOINT_FADE_END_BLOCKS) {
                        continue;
                    }
                    if (dist < DEATH_WAYPOINT_FADE_START_BLOCKS) {
                        double t = (dist - DEATH_WAYPOINT_FADE_END_BLOCKS) / Math.max(0.001, (DEATH_WAYPOINT_FADE_START_BLOCKS - DEATH_WAYPOINT_FADE_END_BLOCKS));
                        alphaMul *= Mth.clamp((float) t, 0.0f, 1.0f);
                    }
                }

                // A final multiplier from WaypointsClient is applied for every waypoint.
                alphaMul *= WaypointsClient.autoPickArrivalAlphaMul(waypoint);
                // Truncated to int, so a fill alpha of 64 at multiplier 0.5 becomes 32. A result
                // of 0 later skips the fill or outline.
                int outlineAlpha2 = (int) (outlineAlpha * alphaMul);
                int fillAlpha2 = (int) (fillAlpha * alphaMul);

                if (renderBlocks) {
                    // Each entry captures the resolved through-walls flag, the block-model setting
                    // and the faded alphas, so the drawing loops need no further lookups.
                    blockRenderEntries.add(new BlockRenderEntry(
                            waypoint,
                            settings.renderThroughWalls,
                            cfg.useBlockModel,
                            outlineAlpha2,
                            fillAlpha2,
                            outlineThickness
                    ));
                }

            }

            if (renderFills) {
                // All fills are requested before any line buffer.
                for (BlockRenderEntry entry : blockRenderEntries) {
                    if (entry.waypoint().getType() == Waypoint.Type.NORMAL) {
                        renderNormalWaypointFill(matrices, consumers, entry.waypoint(), cameraPos, entry.throughWalls(), entry.useBlockModel(), entry.fillAlpha(), pass);
                    } else if (entry.waypoint().getType() == Waypoint.Type.CLUMP) {
                        renderClumpWaypointFill(matrices, consumers, waypointManager, entry.waypoint(), cameraPos, entry.throughWalls(), entry.useBlockModel(), entry.fillAlpha(), pass);
                    }
                }
            }

            if (renderOutlines) {
                // Outlines run in a second loop so that they are issued after every fill.
                for (BlockRenderEntry entry : blockRenderEntries) {
                    if (entry.waypoint().getType() == Waypoint.Type.NORMAL) {
                        renderNormalWaypointOutline(matrices, consumers, entry.waypoint(), cameraPos, entry.throughWalls(), entry.useBlockModel(), entry.outlineAlpha(), entry.outlineThickness(), pass);
                    } else if (entry.waypoint().getType() == Waypoint.Type.CLUMP) {
                        renderClumpWaypointOutline(matrices, consumers, waypointManager, entry.waypoint(), cameraPos, entry.throughWalls(), entry.useBlockModel(), entry.outlineAlpha(), entry.outlineThickness(), pass);
                    }
                }
            }
        } finally {
            matrices.popPose();
            // Only BufferSource consumers can be flushed; the capturing lambda source used by
            // renderNative is left alone.
            if (needsEndBatch && consumers instanceof MultiBufferSource.BufferSource bs) {
                bs.flushAll();
            }
        }
    }

    /**
     * Starts at positive infinity so that the first distance compared always replaces it.
     */
    private static final class DoubleRef {
        double value = Double.POSITIVE_INFINITY;
    }

    /**
     * The per-frame result for one waypoint that survived filtering: what to draw and with which
     * faded alphas.
     */
    private record BlockRenderEntry(
            Waypoint waypoint,
            boolean throughWalls,
            boolean useBlockModel,
            int outlineAlpha,
            int fillAlpha,
            float outlineThickness
    ) {
    }

    /**
     * ALL draws every waypoint; POST_TRANSLUCENT_FILL keeps only non-transparent hosts;
     * TRANSPARENT_HOSTS keeps only transparent hosts; POST_COMPOSITE_FILLS draws every waypoint
     * using the post-composite fill type.
     */
    private enum BlockRenderPass {
        ALL,
        POST_TRANSLUCENT_FILL,
        TRANSPARENT_HOSTS,
        POST_COMPOSITE_FILLS
    }

    private static void resetGroupMinDistSq() {
        TMP_GROUP_MIN_DIST_SQ.clear();
    }

    /**
     * Must run after resetGroupMinDistSq in the same render call. It records, for each group, the
     * smallest squared distance among members that pass render's filters. Waypoints with no group
     * are ignored.
     */
    private static void updateGroupMinDistSq(
            WaypointManager waypointManager,
            double playerX,
            double playerY,
            double playerZ,
            WaypointMenuNavigation.State navState
    ) {
        if (waypointManager == null) {
            return;
        }
        for (Waypoint waypoint : waypointManager.getInternal()) {
            if (waypoint == null) {
                continue;
            }
            if (waypoint.getType() != Waypoint.Type.NORMAL && waypoint.getType() != Waypoint.Type.CLUMP) {
                continue;
            }
            if (waypointManager.isHiddenIncludingGroup(waypoint, navState)) {
                continue;
            }
            if (!WaypointsClient.allowsWaypointInRenderNavigationScope(waypointManager, waypoint.getId())) {
                continue;
            }
            if (waypoint.isDynamicY()) {
                continue;
            }
            if (!waypoint.getDisplayMode().includesBlock()) {
                continue;
            }
            String groupId = waypointManager.getGroupIdForWaypoint(waypoint.getId());
            if (groupId == null) {
                continue;
            }

            double wx;
            double wy;
            double wz;
            // Uses the same position rule as render, so the minimum matches the distances render
            // computes.
            if (waypoint.getType() == Waypoint.Type.CLUMP && waypointManager.clumpAverageInto(waypoint.getId(), TMP_CLUMP_AVG)) {
                wx = TMP_CLUMP_AVG[0] + 0.5;
                wy = TMP_CLUMP_AVG[1] + 1.0;
                wz = TMP_CLUMP_AVG[2] + 0.5;
            } else {
                wx = waypoint.getX() + 0.5;
                wy = waypoint.getY() + 1.0;
                wz = waypoint.getZ() + 0.5;
            }
            double dx = wx - playerX;
            double dy = wy - playerY;
            double dz = wz - playerZ;
            double distSq = dx * dx + dy * dy + dz * dz;
            // The first member of a group creates its entry at infinity; later members keep the
            // smaller value.
            DoubleRef ref = TMP_GROUP_MIN_DIST_SQ.computeIfAbsent(groupId, k -> new DoubleRef());
            if (distSq < ref.value) {
                ref.value = distSq;
            }
        }
    }

    /**
     * Returns infinity for a null id or for a group with no recorded visible member, so callers
     * treat the group as having no minimum.
     */
    private static double groupMinDistSq(String groupId) {
        if (groupId == null) {
            return Double.POSITIVE_INFINITY;
        }
        DoubleRef ref = TMP_GROUP_MIN_DIST_SQ.get(groupId);
        return ref != null ? ref.value : Double.POSITIVE_INFINITY;
    }

    /**
     * A clump counts as a transparent host if any of its member blocks is transparent. With no
     * clump data, or an empty clump, only the waypoint's own block is checked.
     */
    private static boolean isTransparentWaypointHost(WaypointManager waypointManager, Waypoint waypoint) {
        if (waypoint == null) {
            return false;
        }

        if (waypoint.getType() == Waypoint.Type.CLUMP) {
            ClumpData clumpData = waypointManager != null ? waypointManager.getClumpData(waypoint.getId()) : null;
            if (clumpData == null || clumpData.size() == 0) {
                return isTransparentBlockAt(waypoint.getPosition());
            }
            for (BlockPos pos : clumpData.getMembersByPos().keySet()) {
                if (isTransparentBlockAt(pos)) {
                    return true;
                }
            }
            return false;
        }

        return isTransparentBlockAt(waypoint.getPosition());
    }

    /**
     * A clump is matched only through its member positions, so missing clump data gives false even
     * at the waypoint's own position.
     */
    private static boolean waypointOccupiesBlock(WaypointManager waypointManager, Waypoint waypoint, BlockPos pos) {
        if (waypoint == null || pos == null) {
            return false;
        }
        if (waypoint.getType() == Waypoint.Type.CLUMP) {
            ClumpData clumpData = waypointManager != null ? waypointManager.getClumpData(waypoint.getId()) : null;
            return clumpData != null && clumpData.getMembersByPos().containsKey(pos);
        }
        return pos.equals(waypoint.getPosition());
    }

    /**
     * Air returns false even though it cannot occlude. Any other block is transparent if it is one
     * of the listed glass-like classes or a state that cannot occlude.
     */
    private static boolean isTransparentBlockAt(BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null || pos == null) {
            return false;
        }
        BlockState state = mc.level.getBlockState(pos);
        if (state == null) {
            return false;
        }
        if (state.isAir()) {
            return false;
        }
        var block = state.getBlock();
        return block instanceof TransparentBlock
                || block instanceof HalfTransparentBlock
                || block instanceof WaterloggedTransparentBlock
                || block instanceof StainedGlassBlock
                || block instanceof StainedGlassPaneBlock
                || block instanceof SlimeBlock
                || !state.canOcclude();
    }

    /**
     * Draws nothing when fillAlpha is 0. In the post-composite pass, a camera inside the
     * highlighted volume selects a double-sided type so that the faces stay visible from within.
     * Model geometry is tried first, and the expanded box is the fallback when it reports false.
     */
    private static void renderNormalWaypointFill(
            PoseStack matrices,
            MultiBufferSource consumers,
            Waypoint waypoint,
            Vec3 cameraPos,
            boolean throughWalls,
            boolean useBlockModel,
            int fillAlpha,
            BlockRenderPass pass
    ) {
        if (fillAlpha > 0) {
            boolean cameraInside = pass == BlockRenderPass.POST_COMPOSITE_FILLS
                    && (useBlockModel
                    ? BlockModelHighlightGeometry.containsPointOrFallback(waypoint.getPosition(), cameraPos, OUTLINE_EXPAND)
                    : containsExpandedBlock(waypoint.getPosition(), cameraPos));
            VertexConsumer fillConsumer = consumers.getBuffer(filledRenderType(throughWalls, pass, cameraInside));
            if (useBlockModel && BlockModelHighlightGeometry.renderFill(
                    matrices,
                    fillConsumer,
                    waypoint.getPosition(),
                    cameraPos,
                    waypoint.getColor(),
                    fillAlpha
            )) {
                return;
            }

            AABB fillBox = blockAabbCameraRelative(waypoint, cameraPos, OUTLINE_EXPAND);
            WaypointBoxDrawing.drawFilledBox(matrices, fillConsumer, fillBox, waypoint.getColor(), fillAlpha);
        }
    }

    /**
     * Skipped for zero alpha or zero thickness. When model geometry does not draw, an expanded
     * cube outline is drawn instead.
     */
    private static void renderNormalWaypointOutline(
            PoseStack matrices,
            MultiBufferSource consumers,
            Waypoint waypoint,
            Vec3 cameraPos,
            boolean throughWalls,
            boolean useBlockModel,
            int outlineAlpha,
            float outlineThickness,
            BlockRenderPass pass
    ) {
        if (outlineAlpha <= 0 || outlineThickness <= 0.0f) {
            return;
        }

        if (useBlockModel && BlockModelHighlightGeometry.renderOutline(
                matrices,
                consumers.getBuffer(lineRenderType(throughWalls, pass, outlineThickness)),
                waypoint.getPosition(),
                cameraPos,
                waypoint.getColor(),
                outlineAlpha,
                outlineThickness
        )) {
            return;
        }

        AABB outlineBox = blockAabbCameraRelative(waypoint, cameraPos, OUTLINE_EXPAND);
        VertexConsumer lineConsumer = consumers.getBuffer(lineRenderType(throughWalls, pass, outlineThickness));
        WaypointBoxDrawing.drawLineBox(matrices, lineConsumer, outlineBox, waypoint.getColor(), outlineAlpha, outlineThickness);
    }

    /**
     * A clump without member data falls back to the single-block fill. A clump mixing full and
     * partial blocks splits into cube positions and model positions, and both parts are written to
     * one consumer. Otherwise the merged clump geometry is drawn.
     */
    private static void renderClumpWaypointFill(
            PoseStack matrices,
            MultiBufferSource consumers,
            WaypointManager waypointManager,
            Waypoint clump,
            Vec3 cameraPos,
            boolean throughWalls,
            boolean useBlockModel,
            int fillAlpha,
            BlockRenderPass pass
    ) {
        ClumpData clumpData = waypointManager.getClumpData(clump.getId());
        if (clumpData == null || clumpData.size() == 0) {
            renderNormalWaypointFill(matrices, consumers, clump, cameraPos, throughWalls, useBlockModel, fillAlpha, pass);
            return;
        }

        // Copies the member key set so the geometry helpers receive a set of their own.
        Set<BlockPos> positions = new HashSet<>(clumpData.getMembersByPos().keySet());
        if (useBlockModel && !BlockModelHighlightGeometry.allFullCube(positions)) {
            Set<BlockPos> cubePositions = ClumpCubeHighlightGeometry.cubePositions(positions);
            Set<BlockPos> modelPositions = ClumpCubeHighlightGeometry.modelPositions(positions, cubePositions);
            boolean cameraInside = pass == BlockRenderPass.POST_COMPOSITE_FILLS
                    && (containsExpandedBlock(cubePositions, cameraPos)
                    || BlockModelHighlightGeometry.containsPoint(modelPositions, cameraPos, OUTLINE_EXPAND));
            VertexConsumer fillConsumer = consumers.getBuffer(filledRenderType(throughWalls, pass, cameraInside));
            BlockModelHighlightGeometry.renderClumpFill(matrices, fillConsumer, modelPositions, positions, cameraPos, clump.getColor(), fillAlpha);
            ClumpCubeHighlightGeometry.renderFill(matrices.last(), fillConsumer, positions, cubePositions, cameraPos, OUTLINE_EXPAND, clump.getColor(), fillAlpha);
            return;
        }

        PoseStack.Pose pose = matrices.last();
        int rgb = clump.getColor();

        if (fillAlpha > 0) {
            boolean cameraInside = pass == BlockRenderPass.POST_COMPOSITE_FILLS && containsExpandedBlock(positions, cameraPos);
            VertexConsumer fillConsumer = consumers.getBuffer(filledRenderType(throughWalls, pass, cameraInside));
            WaypointClumpGeometry.renderFill(pose, fillConsumer, positions, cameraPos, OUTLINE_EXPAND, rgb, fillAlpha);
        }
    }

    /**
     * A clump without member data falls back to the single-block outline. With block models on,
     * the outline is drawn by ClumpModelOutline; otherwise by the merged clump geometry with
     * expanded edges.
     */
    private static void renderClumpWaypointOutline(
            PoseStack matrices,
            MultiBufferSource consumers,
            WaypointManager waypointManager,
            Waypoint clump,
            Vec3 cameraPos,
            boolean throughWalls,
            boolean useBlockModel,
            int outlineAlpha,
            float outlineThickness,
            BlockRenderPass pass
    ) {
        if (outlineAlpha <= 0 || outlineThickness <= 0.0f) {
            return;
        }

        ClumpData clumpData = waypointManager.getClumpData(clump.getId());
        if (clumpData == null || clumpData.size() == 0) {
            renderNormalWaypointOutline(matrices, consumers, clump, cameraPos, throughWalls, useBlockModel, outlineAlpha, outlineThickness, pass);
            return;
        }

        Set<BlockPos> positions = new HashSet<>(clumpData.getMembersByPos().keySet());
        if (useBlockModel) {
            VertexConsumer lineConsumer = consumers.getBuffer(lineRenderType(throughWalls, pass, outlineThickness));
            ClumpModelOutline.render(matrices.last(), lineConsumer, positions, cameraPos, clump.getColor(), outlineAlpha, outlineThickness);
            return;
        }

        PoseStack.Pose pose = matrices.last();
        float lineWidth = outlineThickness;

        int rgb = clump.getColor();

        int alpha = outlineAlpha;
        VertexConsumer lineConsumer = consumers.getBuffer(lineRenderType(throughWalls, pass, outlineThickness));
        WaypointClumpGeometry.renderOutline(pose, lineConsumer, positions, cameraPos, OUTLINE_EXPAND, rgb, alpha, lineWidth);
    }

    /**
     * The through-walls flag takes precedence over the pass. After that, the transparent-host pass
     * gets its own line type and every other pass uses depth-tested lines. The line width is
     * passed into each type.
     */
    private static RenderType lineRenderType(boolean throughWalls, BlockRenderPass pass, float lineWidth) {
        if (throughWalls) {
            return WaypointBlockRenderTypes.xrayLines(lineWidth);
        }
        if (pass == BlockRenderPass.TRANSPARENT_HOSTS) {
            return WaypointBlockRenderTypes.transparentHostLines(lineWidth);
        }
        return WaypointBlockRenderTypes.depthLines(lineWidth);
    }

    private static RenderType filledRenderType(boolean throughWalls, BlockRenderPass pass) {
        return filledRenderType(throughWalls, pass, false);
    }

    /**
     * The fill type is chosen by pass alone: the post-composite pass uses the renderer's type with
     * the double-sided flag, the two split passes share the transparent-host type, and ALL uses
     * the depth-tested type.
     */
    private static RenderType filledRenderType(boolean throughWalls, BlockRenderPass pass, boolean doubleSided) {
        if (pass == BlockRenderPass.POST_COMPOSITE_FILLS) {
            return WaypointPostCompositeFillRenderer.renderType(doubleSided);
        }
        if (pass == BlockRenderPass.TRANSPARENT_HOSTS || pass == BlockRenderPass.POST_TRANSLUCENT_FILL) {
            return WaypointBlockRenderTypes.transparentHostFilled();
        }
        return WaypointBlockRenderTypes.depthFilled();
    }

    private static AABB blockAabbCameraRelative(Waypoint waypoint, Vec3 cameraPos, double expand) {
        return blockAabbCameraRelative(waypoint.getPosition(), cameraPos, expand);
    }

    /**
     * Returns the block's unit cube, grown by expand and shifted into camera space. A block at
     * x=10 seen from camera x=10.5 with expand 0.002 gives x from -0.502 to 0.502.
     */
    private static AABB blockAabbCameraRelative(BlockPos pos, Vec3 cameraPos, double expand) {
        double x0 = pos.getX() - cameraPos.x - expand;
        double y0 = pos.getY() - cameraPos.y - expand;
        double z0 = pos.getZ() - cameraPos.z - expand;
        double x1 = pos.getX() + 1 - cameraPos.x + expand;
        double y1 = pos.getY() + 1 - cameraPos.y + expand;
        double z1 = pos.getZ() + 1 - cameraPos.z + expand;
        return new AABB(x0, y0, z0, x1, y1, z1);
    }

    /**
     * Bounds are inclusive and include the OUTLINE_EXPAND margin; a null position or point gives
     * false.
     */
    private static boolean containsExpandedBlock(BlockPos pos, Vec3 point) {
        return pos != null
                && point != null
                && point.x >= pos.getX() - OUTLINE_EXPAND
                && point.x <= pos.getX() + 1 + OUTLINE_EXPAND
                && point.y >= pos.getY() - OUTLINE_EXPAND
                && point.y <= pos.getY() + 1 + OUTLINE_EXPAND
                && point.z >= pos.getZ() - OUTLINE_EXPAND
                && point.z <= pos.getZ() + 1 + OUTLINE_EXPAND;
    }

    /**
     * True when the point lies in any expanded member block; a null or empty set gives false.
     */
    private static boolean containsExpandedBlock(Set<BlockPos> positions, Vec3 point) {
        if (positions == null) {
            return false;
        }
        for (BlockPos pos : positions) {
            if (containsExpandedBlock(pos, point)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Package-visible passthrough to WaypointBoxDrawing.line with the same arguments.
     */
    static void line(PoseStack.Pose pose, VertexConsumer consumer, float x1, float y1, float z1, float x2, float y2, float z2, int r, int g, int b, int a, float lineWidth) {
        WaypointBoxDrawing.line(pose, consumer, x1, y1, z1, x2, y2, z2, r, g, b, a, lineWidth);
    }

}
