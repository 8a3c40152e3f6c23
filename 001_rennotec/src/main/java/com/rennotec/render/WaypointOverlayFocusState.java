/*
 * Holds per-frame focus state for waypoint labels in parallel arrays, most of them passed in by
 * the caller and stored by reference. updateScreenFocusEligibility projects each waypoint to the
 * screen, marks aimed-at waypoints that overlap another label, and dims farther overlapped ones.
 * updateAimTopAlphas needs that eligibility and eases a per-id alpha over real time.
 * sortByDistance reorders the arrays together. nextOverlayDrawIndex then picks indices one at a
 * time, skipping those whose overlayDrawn flag the caller has set.
 */
package com.rennotec.render;

import com.rennotec.client.Waypoint;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.Mth;

final class WaypointOverlayFocusState {
    /**
     * Within 2 degrees of the view direction the target alpha is full; from 7 degrees on it is
     * zero.
     */
    private static final float AIM_TOP_FULL_ANGLE_DEG = 2.0f;
    private static final float AIM_TOP_FADE_ANGLE_DEG = 7.0f;
    /**
     * A waypoint can become eligible or dim others only when its target alpha reaches this value.
     */
    private static final float AIM_TOP_ACTIVATE_MIN_ALPHA = 0.72f;
    /**
     * Fading in is slower than fading out: 9 versus 20 units per second.
     */
    private static final float AIM_TOP_FADE_IN_PER_SEC = 9.0f;
    private static final float AIM_TOP_FADE_OUT_PER_SEC = 20.0f;
    private final Waypoint[] waypoints;
    private final double[] distanceSquared;
    private final double[] worldX;
    private final double[] worldY;
    private final double[] worldZ;
    private final float[] alpha;
    private final float[] iconScale;
    private final boolean[] showDistance;
    private final float[] facingDot;
    /**
     * Package-visible so callers can read the eased alpha and the dim amount per index.
     */
    final float[] aimTopAlpha;
    final float[] overlapDimAlpha;
    private final float[] screenX;
    private final float[] screenY;
    private final boolean[] screenVisible;
    private final boolean[] aimTopEligible;
    final boolean[] overlayDrawn;
    /**
     * Reused output buffer for each projection, holding screen X then Y.
     */
    private final float[] projection = new float[2];
    /**
     * Keyed by waypoint id rather than index, so an eased alpha survives reordering by
     * sortByDistance.
     */
    private final Map<String, Float> aimTopAlphaById = new HashMap<>();
    private final Set<String> seenIds = new HashSet<>();
    /**
     * Zero means no update has run yet, and the first step then uses 0.016 s.
     */
    private long lastAimUpdateMillis;

    WaypointOverlayFocusState(Waypoint[] waypoints, double[] distanceSquared, double[] worldX, double[] worldY,
                              double[] worldZ, float[] alpha, float[] iconScale, boolean[] showDistance, float[] facingDot) {
        this.waypoints = waypoints;
        this.distanceSquared = distanceSquared;
        this.worldX = worldX;
        this.worldY = worldY;
        this.worldZ = worldZ;
        this.alpha = alpha;
        this.iconScale = iconScale;
        this.showDistance = showDistance;
        this.facingDot = facingDot;
        int capacity = waypoints.length;
        this.aimTopAlpha = new float[capacity];
        this.overlapDimAlpha = new float[capacity];
        this.screenX = new float[capacity];
        this.screenY = new float[capacity];
        this.screenVisible = new boolean[capacity];
        this.aimTopEligible = new boolean[capacity];
        this.overlayDrawn = new boolean[capacity];
    }


    /**
     * count must not exceed the capacity set from waypoints.length. The first loop resets the
     * per-frame flags and stores each projected point, marking it visible only inside the expanded
     * viewport.
     */
    void updateScreenFocusEligibility(int count, double cameraX, double cameraY, double cameraZ, float yaw, float pitch,
                                      double focalPx, double cx, double cy, int screenW, int screenH, float margin) {
        for (int i = 0; i < count; i++) {
            screenVisible[i] = false;
            aimTopEligible[i] = false;
            overlapDimAlpha[i] = 0.0f;
            if (LabelProjection.worldToScreen(cameraX, cameraY, cameraZ, yaw, pitch, worldX[i], worldY[i], worldZ[i], focalPx, cx, cy, projection)) {
                screenX[i] = projection[0];
                screenY[i] = projection[1];
                screenVisible[i] = LabelProjection.isWithinExpandedViewport(screenX[i], screenY[i], screenW, screenH, margin);
            }
        }
        float overlapWidth = 22.0f * 2.0f;
        float overlapHeight = 10.0f + 12.0f;
        // Each visible waypoint with a high enough target alpha looks for the first other visible
        // label within 44 by 22 pixels. Finding one makes it eligible and dims that label to 0.45
        // times its own target alpha when the label is farther, e.g. 0.45 at full aim. Later
        // overlaps are not checked because of the break.
        for (int i = 0; i < count; i++) {
            float base = targetAlpha(facingDot[i]);
            if (!screenVisible[i] || base < AIM_TOP_ACTIVATE_MIN_ALPHA) continue;
            for (int j = 0; j < count; j++) {
                if (i == j || !screenVisible[j]) continue;
                if (Math.abs(screenX[i] - screenX[j]) > overlapWidth || Math.abs(screenY[i] - screenY[j]) > overlapHeight) continue;
                aimTopEligible[i] = true;
                if (distanceSquared[j] > distanceSquared[i]) {
                    overlapDimAlpha[j] = Math.max(overlapDimAlpha[j], 0.45f * base);
                }
                break;
            }
        }
    }

    void updateAimTopAlphas(int count) {
        long now = System.currentTimeMillis();
        // dt is capped at 0.1 s, so after a pause one step fades in by at most 0.9; at the 0.016 s
        // default a fade-in step is 0.144 and a fade-out step is 0.32.
        float dt = lastAimUpdateMillis > 0L ? Mth.clamp((now - lastAimUpdateMillis) / 1000.0f, 0.0f, 0.1f) : 0.016f;
        lastAimUpdateMillis = now;
        seenIds.clear();
        for (int i = 0; i < count; i++) {
            Waypoint waypoint = waypoints[i];
            String id = waypoint != null ? waypoint.getId() : null;
            // Waypoints without a usable id get zero and are never tracked.
            if (id == null || id.isBlank()) { aimTopAlpha[i] = 0.0f; continue; }
            seenIds.add(id);
            // Losing eligibility drops the stored alpha, so regaining it fades in from zero.
            if (!aimTopEligible[i]) { aimTopAlphaById.remove(id); aimTopAlpha[i] = 0.0f; continue; }
            float target = targetAlpha(facingDot[i]);
            float current = aimTopAlphaById.getOrDefault(id, 0.0f);
            float rate = target > current ? AIM_TOP_FADE_IN_PER_SEC : AIM_TOP_FADE_OUT_PER_SEC;
            float next = approach(current, target, rate * dt);
            if (next <= 0.001f) { aimTopAlphaById.remove(id); next = 0.0f; } else aimTopAlphaById.put(id, next);
            aimTopAlpha[i] = next;
        }
        // Drops stored alphas for ids that were not present in this pass.
        aimTopAlphaById.keySet().removeIf(id -> !seenIds.contains(id));
    }

    /**
     * Stable insertion sort by ascending squared distance, since only strictly greater entries
     * shift. It moves every per-waypoint array except overlayDrawn.
     */
    void sortByDistance(int count) {
        for (int i = 1; i < count; i++) {
            double keyDistance = distanceSquared[i];
            Waypoint keyWaypoint = waypoints[i]; double keyWorldX = worldX[i]; double keyWorldY = worldY[i]; double keyWorldZ = worldZ[i];
            float keyAlpha = alpha[i]; float keyScale = iconScale[i]; boolean keyShowDistance = showDistance[i]; float keyFacing = facingDot[i]; float keyAim = aimTopAlpha[i]; float keyDim = overlapDimAlpha[i]; float keyScreenX=screenX[i]; float keyScreenY=screenY[i]; boolean keyScreenVisible=screenVisible[i]; boolean keyEligible=aimTopEligible[i];
            int j = i - 1;
            while (j >= 0 && distanceSquared[j] > keyDistance) { copy(j, j + 1); j--; }
            int out = j + 1;
            distanceSquared[out]=keyDistance; waypoints[out]=keyWaypoint; worldX[out]=keyWorldX; worldY[out]=keyWorldY; worldZ[out]=keyWorldZ; alpha[out]=keyAlpha; iconScale[out]=keyScale; showDistance[out]=keyShowDistance; facingDot[out]=keyFacing; aimTopAlpha[out]=keyAim; overlapDimAlpha[out]=keyDim; screenX[out]=keyScreenX; screenY[out]=keyScreenY; screenVisible[out]=keyScreenVisible; aimTopEligible[out]=keyEligible;
        }
    }

    /**
     * Returns -1 when no undrawn index has an alpha above 0.02.
     */
    int nextOverlayDrawIndex(int count) {
        int best = -1;
        for (int i = 0; i < count; i++) {
            if (overlayDrawn[i] || aimTopAlpha[i] <= 0.02f) continue;
            if (best < 0 || shouldDrawBefore(i, best)) best = i;
        }
        return best;
    }

    /**
     * The lower target alpha is chosen first, then the lower eased alpha, then the farther
     * waypoint, so the most directly aimed and nearest label is chosen last.
     */
    private boolean shouldDrawBefore(int a, int b) {
        float base1 = targetAlpha(facingDot[a]);
        float base2 = targetAlpha(facingDot[b]);
        if (Math.abs(base1 - base2) > 0.001f) return base1 < base2;
        if (Math.abs(aimTopAlpha[a] - aimTopAlpha[b]) > 0.001f) return aimTopAlpha[a] < aimTopAlpha[b];
        return distanceSquared[a] > distanceSquared[b];
    }

    private void copy(int source, int target) {
        distanceSquared[target] = distanceSquared[source]; waypoints[target] = waypoints[source]; worldX[target] = worldX[source]; worldY[target] = worldY[source]; worldZ[target] = worldZ[source]; alpha[target] = alpha[source]; iconScale[target] = iconScale[source]; showDistance[target] = showDistance[source]; facingDot[target] = facingDot[source]; aimTopAlpha[target] = aimTopAlpha[source]; overlapDimAlpha[target] = overlapDimAlpha[source]; screenX[target]=screenX[source]; screenY[target]=screenY[source]; screenVisible[target]=screenVisible[source]; aimTopEligible[target]=aimTopEligible[source];
    }

    private static float targetAlpha(float dot) {
        // Turns the facing dot into an angle and applies a smoothstep between the two limits, e.g.
        // 4.5 degrees gives t 0.5 and so alpha 0.5.
        float angle = (float) Math.toDegrees(Math.acos(Mth.clamp(dot, -1.0f, 1.0f)));
        if (angle <= AIM_TOP_FULL_ANGLE_DEG) return 1.0f;
        if (angle >= AIM_TOP_FADE_ANGLE_DEG) return 0.0f;
        float t = 1.0f - (angle - AIM_TOP_FULL_ANGLE_DEG) / Math.max(0.1f, AIM_TOP_FADE_ANGLE_DEG - AIM_TOP_FULL_ANGLE_DEG);
        return t * t * (3.0f - 2.0f * t);
    }

    /**
     * Moves toward the target by at most maxDelta without passing it, e.g. 0.9 toward 1 with a
     * step of 0.144 gives 1.
     */
    private static float approach(float current, float target, float maxDelta) {
        if (current < target) return Math.min(target, current + maxDelta);
        return Math.max(target, current - maxDelta);
    }

}
