package com.rennotec.render;

import com.rennotec.WaypointsClient;
import com.rennotec.client.GroupData;
import com.rennotec.client.ModConfig;
import com.rennotec.client.ResolvedWaypointSettings;
import com.rennotec.client.ServerFeaturePolicy;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointManager;
import com.rennotec.client.WaypointMenuNavigation;
import com.rennotec.client.label.preset.LabelGlobals;
import com.rennotec.client.label.preset.LabelPresetStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Facade for 2D waypoint label overlays.
 *
 * <p>This class owns the public rendering entry points and render ordering for
 * normal label draws and the focused/aimed-at draw pass.
 * {@link WaypointOverlayFocusState} tracks aim focus and top/overlap state;
 * the actual drawing is done by {@link LegacyWaypointLabelRenderer}.
 */
public final class WaypointOverlayLabelRenderer {
    /**
     * Capacity of every scratch array and the most labels kept per frame; past it,
     * addSelectedLabel keeps only the labels nearest the camera by squared distance.
     */
    private static final int SOFT_CAP = 200;
    /**
     * Width of the fade band below the hide threshold: with a threshold of 20 blocks, labels are
     * fully opaque up to 12 blocks and reach zero at 20.
     */
    private static final double HIDE_FADE_RANGE_BLOCKS = 8.0;
    private static final float LAYER_FACING_FADE_ANGLE_DEG = 5.0f;
    private static final float LAYER_FACING_HIDE_ANGLE_DEG = 9.0f;
    // Near fade: fully visible from 20 blocks, fully hidden at 16 blocks.
    private static final int DISTANCE_NEAR_FADE_START_BLOCKS = 20;
    private static final int DISTANCE_NEAR_FADE_END_BLOCKS = 16;
    // Per group id: smallest squared player distance to any visible member; drives group collapse and member fade.
    private static final Map<String, DoubleRef> GROUP_MIN_DIST_SQ = new HashMap<>();

    /**
     * Reused output buffers: TMP_SCREEN receives projected screen x/y and TMP_POS3 a world
     * position from labelBasePos; each is read right after being filled, so nothing may hold their
     * values across another fill.
     */
    private static final float[] TMP_SCREEN = new float[2];
    private static final double[] TMP_POS3 = new double[3];

    /**
     * Parallel per-label scratch arrays: index i in every array describes the same selected label.
     * Only indices below the current selected count are meaningful in a frame; later slots keep
     * data from earlier frames.
     */
    private static Waypoint[] tmpWaypoints = new Waypoint[SOFT_CAP];
    private static double[] tmpDistSq = new double[SOFT_CAP];
    private static double[] tmpWorldX = new double[SOFT_CAP];
    private static double[] tmpWorldY = new double[SOFT_CAP];
    private static double[] tmpWorldZ = new double[SOFT_CAP];
    private static float[] tmpAlpha = new float[SOFT_CAP];
    private static float[] tmpIconScale = new float[SOFT_CAP];
    private static boolean[] tmpShowDistance = new boolean[SOFT_CAP];
    private static float[] tmpFacingDot = new float[SOFT_CAP];
    /**
     * Built once from the scratch arrays above and queried with the per-frame selected count; its
     * overlapDimAlpha, aimTopAlpha and overlayDrawn arrays are read by the same index as the tmp
     * arrays in both draw passes.
     */
    private static final WaypointOverlayFocusState FOCUS = new WaypointOverlayFocusState(
            tmpWaypoints,
            tmpDistSq,
            tmpWorldX,
            tmpWorldY,
            tmpWorldZ,
            tmpAlpha,
            tmpIconScale,
            tmpShowDistance,
            tmpFacingDot
    );

    private WaypointOverlayLabelRenderer() {
    }

    /**
     * Immutable cursor for the gather phase: selected is how many scratch slots are filled,
     * farthest is the largest squared camera distance among them, and farthestIdx is that slot, or
     * -1 before anything is stored.
     */
    private record SelectionState(int selected, double farthest, int farthestIdx) {
    }

    public static void clearSpriteCache() {
        // Nothing is cached here.
    }

    /**
     * Order matters here. Group minimum distances must exist before gathering, because both gather
     * steps read them. Focus eligibility, aim alphas and the sort must finish before either draw
     * pass reads the scratch arrays by index.
     */
    public static void render(GuiGraphics guiGraphics, DeltaTracker tickDelta, WaypointManager waypointManager, ModConfig cfg) {
        if (!ServerFeaturePolicy.allowsMod()) {
            return;
        }
        if (guiGraphics == null || waypointManager == null || cfg == null) {
            return;
        }

        RenderFrame frame = createRenderFrame(tickDelta, cfg);
        if (frame == null) {
            return;
        }

        // Group collapse must consider ALL group members, not only the separate-label cap.
        resetGroupMinDistSq();
        updateGroupMinDistSq(waypointManager, frame.playerX, frame.playerY, frame.playerEyeY, frame.playerZ, frame.navState);

        // Start empty: negative infinity lets the first stored label become the farthest, and -1
        // marks that no slot exists yet.
        SelectionState selection = new SelectionState(0, Double.NEGATIVE_INFINITY, -1);
        selection = gatherWaypointLabels(waypointManager, cfg, frame, selection);
        selection = gatherCollapsedGroupLabels(waypointManager, cfg, frame, selection);

        int selected = selection.selected();
        FOCUS.updateScreenFocusEligibility(
                selected,
                frame.camPos.x,
                frame.camPos.y,
                frame.camPos.z,
                frame.camYaw,
                frame.camPitch,
                frame.focalLength,
                frame.centerX,
                frame.centerY,
                frame.screenW,
                frame.screenH,
                frame.viewportMargin
        );
        FOCUS.updateAimTopAlphas(selected);
        FOCUS.sortByDistance(selected);

        drawBaseLabelPass(guiGraphics, waypointManager, cfg, frame, selected);
        drawAimOverlayLabelPass(guiGraphics, waypointManager, cfg, frame, selected);
    }

    /**
     * Returns null so render skips the whole frame when the world, player, font or window size is
     * unavailable, or when hiding would remove every label.
     */
    private static RenderFrame createRenderFrame(DeltaTracker tickDelta, ModConfig cfg) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null || mc.player == null) {
            return null;
        }

        // A negative threshold turns hiding off; a threshold of zero hides every label, so the
        // frame is dropped early.
        int hideThreshold = WaypointsClient.currentHideWaypointThreshold();
        boolean hideActive = hideThreshold >= 0;
        // Multiplied as double so squaring a large threshold cannot overflow int.
        double hideThresholdSq = hideThreshold * (double) hideThreshold;
        if (hideActive && hideThreshold <= 0) {
            return null;
        }

        Font font = mc.font;
        if (font == null) {
            return null;
        }

        int screenW = mc.getWindow().getGuiScaledWidth();
        int screenH = mc.getWindow().getGuiScaledHeight();
        if (screenW <= 0 || screenH <= 0) {
            return null;
        }

        Camera cam = mc.gameRenderer.mainCamera();
        Vec3 camPos = cam.position();
        float camYaw = cam.yRot();
        float camPitch = cam.xRot();
        float partialTick = tickDelta != null ? tickDelta.getGameTimeDeltaPartialTick(true) : 0.0f;

        float rawFovDeg = cam.getFov();
        // Sanitize the camera FOV against Minecraft's configured FOV before it feeds the projection math.
        float fovDeg = LabelProjection.sanitizeFovDegrees(rawFovDeg, mc.options.fov().get());
        // Pinhole focal length in GUI pixels from the vertical FOV. For example, a 480-pixel-high
        // screen at 70 degrees gives 240 / tan(35°) ≈ 342.8.
        double focalLength = (screenH * 0.5) / Math.tan(Math.toRadians(fovDeg) * 0.5);
        double centerX = screenW * 0.5;
        double centerY = screenH * 0.5;
        float labelFovScaleMul = 1.0f;
        // With ignoreFov, the label scale multiplier compares the current FOV with a baseline; a
        // baseline that is non-finite or outside 10 to 170 degrees falls back to the game's
        // configured FOV.
        if (cfg.ignoreFov) {
            float referenceFovDeg = cfg.ignoreFovBaselineDeg;
            if (!Float.isFinite(referenceFovDeg) || referenceFovDeg < 10.0f || referenceFovDeg > 170.0f) {
                referenceFovDeg = mc.options.fov().get().intValue();
            }
            labelFovScaleMul = LabelProjection.fovScaleMultiplier(fovDeg, referenceFovDeg);
        }
        // Both draw passes reject projected points that fall outside the screen grown by this
        // margin, which depends on the FOV multiplier.
        float viewportMargin = LabelProjection.viewportMargin(screenW, screenH, labelFovScaleMul);

        // playerEyeY is the camera's Y rather than the player entity's, so dynamic-Y labels and
        // group distances follow the camera height.
        return new RenderFrame(
                mc,
                font,
                camPos,
                camYaw,
                camPitch,
                screenW,
                screenH,
                focalLength,
                centerX,
                centerY,
                labelFovScaleMul,
                viewportMargin,
                mc.player.getX(),
                mc.player.getY(),
                camPos.y,
                mc.player.getZ(),
                hideActive,
                hideThreshold,
                hideThresholdSq,
                WaypointsClient.isRenderWaypointMenuItemFocusActive(),
                WaypointsClient.getRenderWaypointMenuNavigation()
        );
    }

    /**
     * Adds a label for each NORMAL or CLUMP waypoint that is not hidden, is in the navigation
     * scope and shows a label. A member of a group whose nearest member is beyond the collapse
     * distance is skipped, because gatherCollapsedGroupLabels draws the group's label instead.
     * While a menu item has focus, grouping is ignored and every member shows.
     */
    private static SelectionState gatherWaypointLabels(WaypointManager waypointManager, ModConfig cfg, RenderFrame frame, SelectionState selection) {
        List<Waypoint> waypoints = waypointManager.getInternal();
        for (int i = 0, n = waypoints.size(); i < n; i++) {
            Waypoint wp = waypoints.get(i);
            if (wp == null) {
                continue;
            }
            if (wp.getType() != Waypoint.Type.NORMAL && wp.getType() != Waypoint.Type.CLUMP) {
                continue;
            }
            if (waypointManager.isHiddenIncludingGroup(wp, frame.navState)) {
                continue;
            }
            if (!WaypointsClient.allowsWaypointInRenderNavigationScope(waypointManager, wp.getId())) {
                continue;
            }
            if (!wp.getDisplayMode().includesLabel()) {
                continue;
            }
            String groupId = waypointManager.getGroupIdForWaypoint(wp.getId());
            boolean groupCollapseEnabled = groupId != null && !frame.itemFocus;
            if (groupCollapseEnabled) {
                double cutoff = Math.max(0.0, cfg.groupCollapseDistance);
                Waypoint group = groupId != null ? waypointManager.getById(groupId) : null;
                // A GROUP waypoint's own collapse-distance override replaces the config value;
                // negative values clamp to 0.
                if (group != null && group.getType() == Waypoint.Type.GROUP && group.hasGroupCollapseDistanceOverride()) {
                    cutoff = Math.max(0.0, group.getGroupCollapseDistanceOverride());
                }
                double groupCollapseDistSq = cutoff * cutoff;
                double minSq = groupMinDistSq(groupId);
                // A group with no measured member, so an infinite minimum, never suppresses its
                // members. The test compares squares: a cutoff of 30 gives 900, so a nearest
                // member at 31 blocks (961) skips this member.
                if (minSq != Double.POSITIVE_INFINITY && minSq > groupCollapseDistSq) {
                    continue;
                }
            }

            labelBasePos(waypointManager, wp, TMP_POS3);
            double wx = TMP_POS3[0];
            double wy = TMP_POS3[1];
            double wz = TMP_POS3[2];
            // Dynamic-Y waypoints sit at camera height plus their offset, and their player
            // distance ignores the vertical axis, matching how updateGroupMinDistSq measures them.
            if (wp.isDynamicY()) {
                wy = dynamicYFor(frame, wp);
            }
            double dxP = wx - frame.playerX;
            double dyP = wp.isDynamicY() ? 0.0 : (wy - frame.playerY);
            double dzP = wz - frame.playerZ;
            double playerDistSq = dxP * dxP + dyP * dyP + dzP * dzP;
            double playerDist = Math.sqrt(playerDistSq);

            LabelGlobals labelGlobals = LabelPresetStore.effectiveGlobals(wp);
            float alphaMul = waypointLabelAlpha(waypointManager, cfg, frame, wp, groupId, groupCollapseEnabled, labelGlobals, playerDistSq, playerDist, dxP, dzP);
            // Labels at 2% opacity or less are dropped before any settings lookup or projection
            // work.
            if (alphaMul <= 0.02f) {
                continue;
            }

            // Only fixed-height labels get the eye offset; dynamic-Y labels already carry their
            // offset from dynamicYFor. Camera distance is measured to this raised point, unlike
            // the player distance above.
            double worldY = wp.isDynamicY() ? wy : (wy + labelEyeOffsetFor(cfg, wp));
            double lx = wx - frame.camPos.x;
            double ly = worldY - frame.camPos.y;
            double lz = wz - frame.camPos.z;
            double camDistSq = lx * lx + ly * ly + lz * lz;

            ResolvedWaypointSettings settings = waypointManager.resolveSettings(wp, cfg);
            if (settings == null) {
                continue;
            }
            // Label preset globals, when present, take precedence over the resolved per-waypoint
            // icon scale and distance toggle.
            float resolvedIconScale = settings.iconScale;
            boolean resolvedShowDistance = settings.showDistance;
            if (labelGlobals != null) {
                resolvedIconScale = labelGlobals.totalScale;
                resolvedShowDistance = labelGlobals.showDistance;
            }

            // Computed from the camera angles and the vector to the raised label point, and passed
            // through to the label renderer with the rest of the slot.
            float facingDot = LabelProjection.cameraFacingDot(frame.camYaw, frame.camPitch, wx - frame.camPos.x, worldY - frame.camPos.y, wz - frame.camPos.z);
            selection = addSelectedLabel(selection, wp, camDistSq, wx, worldY, wz, alphaMul, resolvedIconScale, resolvedShowDistance, facingDot);
        }
        return selection;
    }

    /**
     * Product of three factors: the hide-threshold fade, the group-collapse fade and the
     * waypoint's own distance fade. Early zero returns skip the later lookups once an earlier
     * factor already hides the label.
     */
    private static float waypointLabelAlpha(
            WaypointManager waypointManager,
            ModConfig cfg,
            RenderFrame frame,
            Waypoint wp,
            String groupId,
            boolean groupCollapseEnabled,
            LabelGlobals labelGlobals,
            double playerDistSq,
            double playerDist,
            double dxP,
            double dzP
    ) {
        float hideFade = hiddenWaypointFade(frame, playerDistSq, playerDist);
        if (hideFade <= 0.02f) {
            return 0.0f;
        }

        float groupFade = groupCollapsedMemberFade(waypointManager, cfg, groupId, groupCollapseEnabled, playerDist);
        if (groupFade <= 0.0f) {
            return 0.0f;
        }

        float alphaMul = groupFade * hideFade;
        if (wp.getType() != Waypoint.Type.GROUP) {
            alphaMul *= waypointDistanceFadeAlpha(cfg, wp, labelGlobals, playerDist, dxP, dzP);
        }
        return alphaMul;
    }

    /**
     * Fade near the hide threshold, by player distance. With a threshold of 20, fadeStart is 12,
     * so at 16 blocks the result is (20 − 16) / 8 = 0.5; beyond 20 it is 0, and at 12 or less it
     * is 1.
     */
    private static float hiddenWaypointFade(RenderFrame frame, double playerDistSq, double playerDist) {
        if (!frame.hideActive) {
            return 1.0f;
        }
        if (playerDistSq > frame.hideThresholdSq) {
            return 0.0f;
        }
        double fadeStart = Math.max(0.0, frame.hideThreshold - HIDE_FADE_RANGE_BLOCKS);
        if (playerDist <= fadeStart) {
            return 1.0f;
        }
        float hideFade = (float) ((frame.hideThreshold - playerDist) / Math.max(0.001, HIDE_FADE_RANGE_BLOCKS));
        return Mth.clamp(hideFade, 0.0f, 1.0f);
    }

    /**
     * Fades members out as the group nears collapse, using the nearest member's distance so all
     * members fade together. If the group has no measured member, the waypoint's own distance is
     * used. With cutoff 30, fading starts at 24; a nearest member at 27 gives 1 − 3 / 6 = 0.5, and
     * at 30 or more members are hidden.
     */
    private static float groupCollapsedMemberFade(
            WaypointManager waypointManager,
            ModConfig cfg,
            String groupId,
            boolean groupCollapseEnabled,
            double playerDist
    ) {
        if (!groupCollapseEnabled) {
            return 1.0f;
        }
        double groupDist = playerDist;
        if (groupId != null) {
            double minSq = groupMinDistSq(groupId);
            if (minSq != Double.POSITIVE_INFINITY) {
                groupDist = Math.sqrt(minSq);
            }
        }
        double cutoff = Math.max(0.0, cfg.groupCollapseDistance);
        Waypoint group = groupId != null ? waypointManager.getById(groupId) : null;
        if (group != null && group.getType() == Waypoint.Type.GROUP && group.hasGroupCollapseDistanceOverride()) {
            cutoff = Math.max(0.0, group.getGroupCollapseDistanceOverride());
        }
        double start = Math.max(0.0, cutoff - 6.0);
        if (groupDist >= cutoff) {
            return 0.0f;
        }
        if (groupDist > start) {
            return (float) (1.0 - (groupDist - start) / (cutoff - start));
        }
        return 1.0f;
    }

    /**
     * Picks a fade range in priority order: the waypoint's own override, then label preset globals
     * (only when both ends are set), then supply-drop, auto-pick and death appearances with
     * built-in defaults, then the global config. The label is hidden at or inside fadeEnd and
     * fully visible from fadeStart outward.
     */
    private static float waypointDistanceFadeAlpha(
            ModConfig cfg,
            Waypoint wp,
            LabelGlobals labelGlobals,
            double playerDist,
            double dxP,
            double dzP
    ) {
        double fadeStart = 0.0;
        double fadeEnd = 0.0;
        if (wp.hasLabelFadeRangeOverride()) {
            fadeStart = wp.getLabelFadeStartBlocksOverride();
            fadeEnd = wp.getLabelFadeEndBlocksOverride();
        } else if (labelGlobals != null && labelGlobals.labelFadeStartBlocks != null && labelGlobals.labelFadeEndBlocks != null) {
            fadeStart = labelGlobals.labelFadeStartBlocks.floatValue();
            fadeEnd = labelGlobals.labelFadeEndBlocks.floatValue();
        } else if (wp.isAutoSupplyDrop()) {
            ModConfig.HopliteAppearance appearance = cfg != null ? cfg.hopliteSupplyDropAppearance : null;
            fadeStart = appearance != null && appearance.labelFadeStartBlocks != null ? appearance.labelFadeStartBlocks.floatValue() : 15.0;
            fadeEnd = appearance != null && appearance.labelFadeEndBlocks != null ? appearance.labelFadeEndBlocks.floatValue() : 10.0;
        } else if (WaypointsClient.isAutoPickWaypoint(wp)) {
            ModConfig.HopliteAppearance appearance = cfg != null ? cfg.hopliteAutoPickAppearance : null;
            fadeStart = appearance != null && appearance.labelFadeStartBlocks != null ? appearance.labelFadeStartBlocks.floatValue() : 3.0;
            fadeEnd = appearance != null && appearance.labelFadeEndBlocks != null ? appearance.labelFadeEndBlocks.floatValue() : 1.5;
        } else if (wp.isDeathWaypoint()) {
            ModConfig.HopliteAppearance appearance = cfg != null ? cfg.deathWaypointAppearance : null;
            fadeStart = appearance != null && appearance.labelFadeStartBlocks != null ? appearance.labelFadeStartBlocks.floatValue() : 7.5;
            fadeEnd = appearance != null && appearance.labelFadeEndBlocks != null ? appearance.labelFadeEndBlocks.floatValue() : 5.0;
        } else if (cfg != null) {
            fadeStart = cfg.labelFadeStartBlocks != null ? cfg.labelFadeStartBlocks.floatValue() : 0.0;
            fadeEnd = cfg.labelFadeEndBlocks != null ? cfg.labelFadeEndBlocks.floatValue() : 0.0;
        }

        fadeStart = Math.max(0.0, fadeStart);
        fadeEnd = Math.max(0.0, fadeEnd);
        // Reversed ends are accepted: start 10 and end 15 become start 15 and end 10. When both
        // are 0, no fade applies.
        if (fadeStart < fadeEnd) {
            double tmp = fadeStart;
            fadeStart = fadeEnd;
            fadeEnd = tmp;
        }
        if (fadeStart <= 0.0 && fadeEnd <= 0.0) {
            return 1.0f;
        }

        // Supply drops fade by horizontal distance only. With start 15 and end 10, a distance of
        // 12.5 blocks gives t = 2.5 / 5 = 0.5.
        double distForFade = wp.isAutoSupplyDrop() ? Math.sqrt(dxP * dxP + dzP * dzP) : playerDist;
        if (distForFade <= fadeEnd) {
            return 0.0f;
        }
        if (distForFade < fadeStart && fadeStart > fadeEnd) {
            double t = (distForFade - fadeEnd) / Math.max(0.001, fadeStart - fadeEnd);
            return (float) Mth.clamp(t, 0.0, 1.0);
        }
        return 1.0f;
    }

    private static SelectionState gatherCollapsedGroupLabels(WaypointManager waypointManager, ModConfig cfg, RenderFrame frame, SelectionState selection) {
        // Also render collapsed group representative labels.
        for (Map.Entry<String, GroupData> e : waypointManager.getGroupsByIdInternal().entrySet()) {
            String groupId = e.getKey();
            GroupData data = e.getValue();
            if (groupId == null || data == null) {
                continue;
            }
            // A group with no measured member this frame has nothing nearby to stand in for.
            double minSq = groupMinDistSq(groupId);
            if (minSq == Double.POSITIVE_INFINITY) {
                continue;
            }
            Waypoint group = waypointManager.getById(groupId);
            if (group == null || group.getType() != Waypoint.Type.GROUP) {
                continue;
            }
            if (waypointManager.isHiddenIncludingGroup(group, frame.navState)) {
                continue;
            }
            if (!WaypointsClient.allowsWaypointInRenderNavigationScope(waypointManager, groupId)) {
                continue;
            }
            if (!group.getDisplayMode().includesLabel()) {
                continue;
            }
            if (data.size() <= 0) {
                continue;
            }

            double sumX = 0.0;
            double sumY = 0.0;
            double sumZ = 0.0;
            int count = 0;
            List<String> memberIds = data.getMemberIds();
            for (int i = 0; i < memberIds.size(); i++) {
                Waypoint member = waypointManager.getById(memberIds.get(i));
                if (member == null) {
                    continue;
                }
                if (member.getType() != Waypoint.Type.NORMAL && member.getType() != Waypoint.Type.CLUMP) {
                    continue;
                }
                if (waypointManager.isHiddenIncludingGroup(member, frame.navState)) {
                    continue;
                }
                if (!WaypointsClient.allowsWaypointInRenderNavigationScope(waypointManager, member.getId())) {
                    continue;
                }
                if (!member.getDisplayMode().includesLabel() && !member.getDisplayMode().includesBlock()) {
                    continue;
                }
                labelBasePos(waypointManager, member, TMP_POS3);
                if (member.isDynamicY()) {
                    TMP_POS3[1] = dynamicYFor(frame, member);
                }
                sumX += TMP_POS3[0];
                sumY += TMP_POS3[1];
                sumZ += TMP_POS3[2];
                count++;
            }
            if (count <= 0) {
                continue;
            }

            double gx = sumX / count;
            double gy = sumY / count;
            double gz = sumZ / count;
            // The group label's height uses the group waypoint's own eye offset on top of the
            // averaged Y; dynamic-Y members add their camera-relative height to that average.
            double worldY = gy + labelEyeOffsetFor(cfg, group);

            double dx = gx - frame.camPos.x;
            double dy = worldY - frame.camPos.y;
            double dz = gz - frame.camPos.z;
            double camDistSq = dx * dx + dy * dy + dz * dz;

            double cutoff = Math.max(0.0, cfg.groupCollapseDistance);
            if (group.hasGroupCollapseDistanceOverride()) {
                cutoff = Math.max(0.0, group.getGroupCollapseDistanceOverride());
            }
            double minDist = Math.sqrt(minSq);
            double groupFadeStart = Math.max(0.0, cutoff - 6.0);
            // While the nearest member is within the fade start, members show fully and no group
            // label is added. With cutoff 30, nothing is added at 24 blocks or less; at 27, the
            // alpha below is (27 − 24) / 6 = 0.5, the complement of the member fade at that
            // distance.
            if (minDist <= groupFadeStart) {
                continue;
            }

            float hideFade = 1.0f;
            // The hide threshold is tested against the nearest member, not the average position,
            // so the group label hides at the same distance as its closest member.
            if (frame.hideActive) {
                if (minSq > frame.hideThresholdSq) {
                    continue;
                }
                double fadeStart = Math.max(0.0, frame.hideThreshold - HIDE_FADE_RANGE_BLOCKS);
                if (minDist > fadeStart) {
                    hideFade = (float) ((frame.hideThreshold - minDist) / Math.max(0.001, HIDE_FADE_RANGE_BLOCKS));
                    hideFade = Mth.clamp(hideFade, 0.0f, 1.0f);
                    if (hideFade <= 0.02f) {
                        continue;
                    }
                }
            }

            float alphaMul = 1.0f;
            // At or beyond the cutoff, alpha stays 1; by then every member label has been skipped.
            if (minDist < cutoff && cutoff > groupFadeStart) {
                alphaMul = (float) ((minDist - groupFadeStart) / Math.max(0.001, cutoff - groupFadeStart));
            }
            alphaMul *= hideFade;
            if (alphaMul <= 0.02f) {
                continue;
            }

            // Unlike member labels, group labels take icon scale and distance display straight
            // from the resolved settings, without label preset globals.
            ResolvedWaypointSettings settings = waypointManager.resolveSettings(group, cfg);
            if (settings == null) {
                continue;
            }
            float facingDot = LabelProjection.cameraFacingDot(frame.camYaw, frame.camPitch, gx - frame.camPos.x, worldY - frame.camPos.y, gz - frame.camPos.z);
            selection = addSelectedLabel(selection, group, camDistSq, gx, worldY, gz, alphaMul, settings.iconScale, settings.showDistance, facingDot);
        }
        return selection;
    }

    /**
     * While below SOFT_CAP, fills the next free slot and tracks the farthest entry. Once full, a
     * new label replaces the current farthest only if it is strictly closer, and the farthest is
     * then found again. Equal or farther labels are dropped. For example, with 200 slots filled
     * and the farthest at 900 (30 blocks), a label at 400 takes that slot.
     */
    private static SelectionState addSelectedLabel(
            SelectionState selection,
            Waypoint waypoint,
            double camDistSq,
            double worldX,
            double worldY,
            double worldZ,
            float alpha,
            float iconScale,
            boolean showDistance,
            float facingDot
    ) {
        int selected = selection.selected();
        if (selected < SOFT_CAP) {
            storeSelectedLabel(selected, waypoint, camDistSq, worldX, worldY, worldZ, alpha, iconScale, showDistance, facingDot);
            double farthest = selection.farthest();
            int farthestIdx = selection.farthestIdx();
            if (camDistSq > farthest) {
                farthest = camDistSq;
                farthestIdx = selected;
            }
            return new SelectionState(selected + 1, farthest, farthestIdx);
        }

        if (camDistSq >= selection.farthest() || selection.farthestIdx() < 0) {
            return selection;
        }

        storeSelectedLabel(selection.farthestIdx(), waypoint, camDistSq, worldX, worldY, worldZ, alpha, iconScale, showDistance, facingDot);
        return recomputeFarthestSelected(selected);
    }

    private static void storeSelectedLabel(
            int index,
            Waypoint waypoint,
            double camDistSq,
            double worldX,
            double worldY,
            double worldZ,
            float alpha,
            float iconScale,
            boolean showDistance,
            float facingDot
    ) {
        tmpWaypoints[index] = waypoint;
        tmpDistSq[index] = camDistSq;
        tmpWorldX[index] = worldX;
        tmpWorldY[index] = worldY;
        tmpWorldZ[index] = worldZ;
        tmpAlpha[index] = alpha;
        tmpIconScale[index] = iconScale;
        tmpShowDistance[index] = showDistance;
        tmpFacingDot[index] = facingDot;
    }

    /**
     * Linear scan over the filled slots; it is only reached when selected equals SOFT_CAP, so slot
     * 0 always exists.
     */
    private static SelectionState recomputeFarthestSelected(int selected) {
        double farthest = tmpDistSq[0];
        int farthestIdx = 0;
        for (int j = 1; j < selected; j++) {
            if (tmpDistSq[j] > farthest) {
                farthest = tmpDistSq[j];
                farthestIdx = j;
            }
        }
        return new SelectionState(selected, farthest, farthestIdx);
    }

    /**
     * Base alpha is the gathered alpha reduced by overlap dimming and by the aim-top alpha, which
     * the overlay pass draws back on top. Dimming is capped at 70%, so at least 30% remains. For
     * example, alpha 1, dim 0.2 and top 0.25 give 1 × 0.8 × 0.75 = 0.6 here, and 0.25 in the
     * overlay.
     */
    private static void drawBaseLabelPass(GuiGraphics guiGraphics, WaypointManager waypointManager, ModConfig cfg, RenderFrame frame, int selected) {
        // Base pass draws farthest-first; aim overlay pass later draws focused labels last.
        for (int i = selected - 1; i >= 0; i--) {
            Waypoint wp = tmpWaypoints[i];
            if (wp == null) {
                continue;
            }

            double worldX = tmpWorldX[i];
            double worldY = tmpWorldY[i];
            double worldZ = tmpWorldZ[i];
            double distSq = tmpDistSq[i];

            float alphaMul = tmpAlpha[i];
            float dimMul = 1.0f - Mth.clamp(FOCUS.overlapDimAlpha[i], 0.0f, 0.70f);
            float baseAlphaMul = alphaMul * dimMul * (1.0f - Mth.clamp(FOCUS.aimTopAlpha[i], 0.0f, 1.0f));
            float iconScale = tmpIconScale[i];
            boolean showDistance = tmpShowDistance[i];

            // A label is skipped for this frame when worldToScreen reports no screen point for it.
            if (!LabelProjection.worldToScreen(frame.camPos.x, frame.camPos.y, frame.camPos.z, frame.camYaw, frame.camPitch, worldX, worldY, worldZ, frame.focalLength, frame.centerX, frame.centerY, TMP_SCREEN)) {
                continue;
            }

            float sx = TMP_SCREEN[0];
            float sy = TMP_SCREEN[1];

            if (!LabelProjection.isWithinExpandedViewport(sx, sy, frame.screenW, frame.screenH, frame.viewportMargin)) {
                continue;
            }

            // Dynamic-Y labels pass their own Y as the player Y, so the distance measured inside
            // the label renderer has no vertical part.
            drawLabel(guiGraphics, frame.font, frame.mc, cfg, waypointManager, wp, frame.playerX, wp.isDynamicY() ? worldY : frame.playerY, frame.playerZ, worldX, worldY, worldZ, Math.sqrt(distSq), baseAlphaMul, iconScale, showDistance, sx, sy, frame.labelFovScaleMul, tmpFacingDot[i]);
        }
    }

    /**
     * overlayDrawn is cleared first so nextOverlayDrawIndex can offer each slot at most once. The
     * loop is bounded by selected and stops early on a negative index. Slots are marked drawn even
     * when their top alpha is too small to draw, so they are not offered again.
     */
    private static void drawAimOverlayLabelPass(GuiGraphics guiGraphics, WaypointManager waypointManager, ModConfig cfg, RenderFrame frame, int selected) {
        // Overlay pass redraws aim-focused labels on top, in the order chosen by the focus state.
        for (int i = 0; i < selected; i++) {
            FOCUS.overlayDrawn[i] = false;
        }
        for (int pass = 0; pass < selected; pass++) {
            int i = FOCUS.nextOverlayDrawIndex(selected);
            if (i < 0) {
                break;
            }
            FOCUS.overlayDrawn[i] = true;

            float topAlpha = FOCUS.aimTopAlpha[i];
            if (topAlpha <= 0.02f) {
                continue;
            }

            Waypoint wp = tmpWaypoints[i];
            if (wp == null) {
                continue;
            }

            double worldX = tmpWorldX[i];
            double worldY = tmpWorldY[i];
            double worldZ = tmpWorldZ[i];
            if (!LabelProjection.worldToScreen(frame.camPos.x, frame.camPos.y, frame.camPos.z, frame.camYaw, frame.camPitch, worldX, worldY, worldZ, frame.focalLength, frame.centerX, frame.centerY, TMP_SCREEN)) {
                continue;
            }

            float sx = TMP_SCREEN[0];
            float sy = TMP_SCREEN[1];
            if (LabelProjection.isWithinExpandedViewport(sx, sy, frame.screenW, frame.screenH, frame.viewportMargin)) {
                drawLabel(guiGraphics, frame.font, frame.mc, cfg, waypointManager, wp, frame.playerX, wp.isDynamicY() ? worldY : frame.playerY, frame.playerZ, worldX, worldY, worldZ, Math.sqrt(tmpDistSq[i]), tmpAlpha[i] * topAlpha, tmpIconScale[i], tmpShowDistance[i], sx, sy, frame.labelFovScaleMul, tmpFacingDot[i]);
            }
        }
    }

    /**
     * Preview overload at full opacity.
     */
    public static void renderPreview(GuiGraphics guiGraphics, ModConfig cfg, Waypoint waypoint, float screenX, float screenY, int distanceBlocks, float iconScale, boolean showDistance) {
        renderPreview(guiGraphics, cfg, waypoint, screenX, screenY, distanceBlocks, iconScale, showDistance, 1.0f);
    }

    /**
     * Draws one label at a given screen point with no world projection. The player is placed at
     * the origin and the waypoint at distanceBlocks along X, so the renderer sees that distance.
     * The FOV multiplier and facing dot are fixed at 1, and no waypoint manager is passed. A
     * negative distance is clamped to 0 only in the camera-distance argument.
     */
    public static void renderPreview(GuiGraphics guiGraphics, ModConfig cfg, Waypoint waypoint, float screenX, float screenY, int distanceBlocks, float iconScale, boolean showDistance, float alphaMul) {
        if (guiGraphics == null || cfg == null || waypoint == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.font == null) {
            return;
        }
        drawLabel(guiGraphics, mc.font, mc, cfg, null, waypoint, 0.0, 0.0, 0.0, distanceBlocks, 0.0, 0.0, Math.max(0.0, distanceBlocks), Mth.clamp(alphaMul, 0.0f, 1.0f), iconScale, showDistance, screenX, screenY, 1.0f, 1.0f);
    }

    private static void drawLabel(GuiGraphics graphics, Font font, Minecraft minecraft, ModConfig config, WaypointManager waypointManager, Waypoint waypoint, double playerX, double playerY, double playerZ, double worldX, double worldY, double worldZ, double cameraDistance, float alphaMultiplier, float iconScale, boolean showDistance, float screenX, float screenY, float fovScaleMultiplier, float angleDotProduct) {
        LegacyWaypointLabelRenderer.draw(graphics, font, minecraft, config, waypointManager, waypoint, playerX, playerY, playerZ, worldX, worldY, worldZ, cameraDistance, alphaMultiplier, iconScale, showDistance, screenX, screenY, fovScaleMultiplier, angleDotProduct);
    }

    /**
     * Mutable holder so the per-group minimum can be updated in place after computeIfAbsent; it
     * starts at positive infinity, so any measured distance replaces it.
     */
    private static final class DoubleRef {
        double value = Double.POSITIVE_INFINITY;
    }

    /**
     * Eye offset is chosen in this order: label preset globals when finite; then the clump or
     * single-waypoint type defaults, when their stylist override is on and the value is finite;
     * else the global config offset. Other types, such as groups, use the global value unless
     * preset globals apply.
     */
    private static double labelEyeOffsetFor(ModConfig cfg, Waypoint wp) {
        if (cfg == null) {
            return 0.0;
        }
        LabelGlobals globals = LabelPresetStore.effectiveGlobals(wp);
        if (globals != null && Float.isFinite(globals.labelEyeOffset)) {
            return globals.labelEyeOffset;
        }
        float base = cfg.labelEyeOffset;
        if (wp == null) {
            return base;
        }

        ModConfig.TypeDefaults d;
        if (wp.getType() == Waypoint.Type.CLUMP) {
            d = cfg.clumpDefaults;
        } else if (wp.getType() == Waypoint.Type.NORMAL) {
            d = cfg.singleWaypointDefaults;
        } else {
            return base;
        }
        if (d == null) {
            return base;
        }
        if (d.overrideLabelStylist && d.labelEyeOffset != null && Float.isFinite(d.labelEyeOffset)) {
            return d.labelEyeOffset;
        }
        return base;
    }

    /**
     * Linear near fade by distance in blocks; for example, 18 blocks gives (18 − 16) / 4 = 0.5.
     */
    static float layerHideWhenNearAlpha(double distanceBlocks) {
        if (distanceBlocks >= DISTANCE_NEAR_FADE_START_BLOCKS) {
            return 1.0f;
        }
        if (distanceBlocks <= DISTANCE_NEAR_FADE_END_BLOCKS) {
            return 0.0f;
        }
        // Wide transition for a smooth vanish/reveal: fully hidden at 16 blocks, fully visible at 20 blocks.
        float fade = (float) ((distanceBlocks - DISTANCE_NEAR_FADE_END_BLOCKS) / (DISTANCE_NEAR_FADE_START_BLOCKS - DISTANCE_NEAR_FADE_END_BLOCKS));
        return Mth.clamp(fade, 0.0f, 1.0f);
    }

    /**
     * Per-frame snapshot passed through every step, so camera, screen, player and hide data stay
     * the same within one frame; hideThreshold is negative when hiding is off.
     */
    private record RenderFrame(
            Minecraft mc,
            Font font,
            Vec3 camPos,
            float camYaw,
            float camPitch,
            int screenW,
            int screenH,
            double focalLength,
            double centerX,
            double centerY,
            float labelFovScaleMul,
            float viewportMargin,
            double playerX,
            double playerY,
            double playerEyeY,
            double playerZ,
            boolean hideActive,
            int hideThreshold,
            double hideThresholdSq,
            boolean itemFocus,
            WaypointMenuNavigation.State navState
    ) {
    }

    /**
     * Cleared at the start of every frame, so a group that has lost all visible members reads as
     * infinite.
     */
    private static void resetGroupMinDistSq() {
        GROUP_MIN_DIST_SQ.clear();
    }

    /**
     * Places dynamic-Y waypoints at camera height plus their offset; a non-finite result falls
     * back to the camera height.
     */
    private static double dynamicYFor(RenderFrame frame, Waypoint waypoint) {
        double offset = waypoint != null ? waypoint.getDynamicYOffset() : 0.0;
        double y = frame.playerEyeY + offset;
        return Double.isFinite(y) ? y : frame.playerEyeY;
    }

    /**
     * Records, for each group id, the smallest squared player distance to any member that is not
     * hidden, is in scope, and shows a label or a block. Waypoints without a group are ignored.
     * Dynamic-Y members count only horizontal distance, so a vertical gap never keeps their group
     * expanded.
     */
    private static void updateGroupMinDistSq(WaypointManager waypointManager, double px, double py, double eyeY, double pz, WaypointMenuNavigation.State navState) {
        List<Waypoint> waypoints = waypointManager.getInternal();
        for (int i = 0, n = waypoints.size(); i < n; i++) {
            Waypoint wp = waypoints.get(i);
            if (wp == null) {
                continue;
            }
            if (wp.getType() != Waypoint.Type.NORMAL && wp.getType() != Waypoint.Type.CLUMP) {
                continue;
            }
            if (waypointManager.isHiddenIncludingGroup(wp, navState)) {
                continue;
            }
            if (!WaypointsClient.allowsWaypointInRenderNavigationScope(waypointManager, wp.getId())) {
                continue;
            }
            // Consider both label and block members so block-only members can still collapse the group.
            if (!wp.getDisplayMode().includesLabel() && !wp.getDisplayMode().includesBlock()) {
                continue;
            }
            String groupId = waypointManager.getGroupIdForWaypoint(wp.getId());
            if (groupId == null) {
                continue;
            }

            // Measure to the label base position.
            labelBasePos(waypointManager, wp, TMP_POS3);
            double wx = TMP_POS3[0];
            // Dynamic-Y waypoints are measured horizontally only (at player eye height).
            double wy = wp.isDynamicY() ? eyeY : TMP_POS3[1];
            double wz = TMP_POS3[2];
            double dx = wx - px;
            double dy = wp.isDynamicY() ? 0.0 : (wy - py);
            double dz = wz - pz;
            double distSq = dx * dx + dy * dy + dz * dz;

            DoubleRef ref = GROUP_MIN_DIST_SQ.computeIfAbsent(groupId, k -> new DoubleRef());
            if (distSq < ref.value) {
                ref.value = distSq;
            }
        }
    }
    /**
     * Infinite means no measured member, which callers treat as nothing to collapse or represent.
     */
    private static double groupMinDistSq(String groupId) {
        if (groupId == null) {
            return Double.POSITIVE_INFINITY;
        }
        DoubleRef ref = GROUP_MIN_DIST_SQ.get(groupId);
        return ref != null ? ref.value : Double.POSITIVE_INFINITY;
    }

    /**
     * Writes into out3 in place, and returns without writing on invalid arguments. A clump whose
     * average cannot be computed falls back to its stored block position like any other waypoint.
     */
    private static void labelBasePos(WaypointManager manager, Waypoint wp, double[] out3) {
        // Clumps use their average position + (0.5, 0, 0.5); other waypoints the block center at block Y.
        if (out3 == null || out3.length < 3 || manager == null || wp == null) {
            return;
        }
        if (wp.getType() == Waypoint.Type.CLUMP) {
            if (manager.clumpAverageInto(wp.getId(), out3)) {
                out3[0] += 0.5;
                out3[2] += 0.5;
                return;
            }
        }
        BlockPos p = wp.getPosition();
        out3[0] = p.getX() + 0.5;
        out3[1] = p.getY();
        out3[2] = p.getZ() + 0.5;
    }
}
