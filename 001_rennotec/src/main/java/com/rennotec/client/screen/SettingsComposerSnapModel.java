/*
 * Computes the drag offset for a moving selection in the composer so that its left edge, centre or
 * right edge, and its top, centre or bottom, snaps onto nearby targets. compute takes the raw drag
 * delta and the selection's start bounds, first tries to keep the previous snap lock, and
 * otherwise asks a picker per axis for a new target. It returns the adjusted delta, the guide
 * coordinates and a LockState that the caller feeds back on the next drag step. pickSnapX and
 * pickSnapY search, in priority order, the canvas centre, the centres of the three object slots
 * outside the selection, the safe-area edges and those objects' edges. Anchor ids are 1 for the
 * leading edge, 2 for the centre, 3 for the trailing edge and 0 for none; tier 0 marks a
 * canvas-centre snap and tier 1 any other.
 */
package com.rennotec.client.screen;

import java.util.Set;
import java.util.function.IntFunction;

final class SettingsComposerSnapModel {
    private SettingsComposerSnapModel() {}

    /**
     * The selection's edges and centres at drag start; raw positions are these plus the drag
     * delta.
     */
    record StartState(float left, float centerX, float right, float top, float centerY, float bottom) {}

    /**
     * Snap held between drag steps, per axis: the anchor, the tier and the coordinate snapped to.
     * An anchor of 0 or a non-finite target leaves that axis free.
     */
    record LockState(int anchorX, int anchorY, int tierX, int tierY, float targetX, float targetY) {}

    /**
     * dx and dy are the deltas to apply; guideX and guideY stay NaN on an axis where no snap
     * applies.
     */
    record SnapResult(float dx, float dy, float guideX, float guideY, LockState lock) {}

    /**
     * Pickers return {distance, target, anchor, tier}; compute only checks the first entry for
     * finiteness and then uses the other three.
     */
    interface SnapPickerX {
        float[] pick(float edgeA, float center, float edgeB, float threshold);
    }

    interface SnapPickerY {
        float[] pick(float edgeA, float center, float edgeB, float threshold);
    }

    static SnapResult compute(float[] startBox, float dxIn, float dyIn, float threshold, StartState start,
            LockState lock, SnapPickerX pickX, SnapPickerY pickY) {
        float guideX = Float.NaN;
        float guideY = Float.NaN;
        // Without a start box whose third and fourth entries are positive, the raw delta is
        // returned and the lock passes through untouched.
        if (startBox == null || startBox[2] <= 0f || startBox[3] <= 0f) {
            return new SnapResult(dxIn, dyIn, guideX, guideY, lock);
        }

        float dx = dxIn;
        float dy = dyIn;

        float rawL = start.left + dxIn;
        float rawCX = start.centerX + dxIn;
        float rawR = start.right + dxIn;
        float rawT = start.top + dyIn;
        float rawCY = start.centerY + dyIn;
        float rawB = start.bottom + dyIn;

        int anchorX = lock.anchorX;
        int anchorY = lock.anchorY;
        int tierX = lock.tierX;
        int tierY = lock.tierY;
        float targetX = lock.targetX;
        float targetY = lock.targetY;

        float sxDelta = Float.NaN;
        // A held lock survives while the raw anchor stays within an exit distance wider than the
        // entry threshold: 4× threshold for a canvas-centre lock and 2× otherwise. Example with
        // threshold 4 and a left edge starting at 10 and locked at 15 (tier 1): a raw delta of 10
        // puts rawL at 20, and |15−20| = 5 ≤ 8, so dx stays 5. A raw delta of 14 gives 9 > 8, so
        // the lock is dropped.
        if (anchorX != 0 && Float.isFinite(targetX)) {
            float startA = anchorXStart(anchorX, start.left, start.centerX, start.right);
            float rawA = anchorXRaw(anchorX, rawL, rawCX, rawR);
            float exit = tierX == 0 ? threshold * 4.0f : threshold * 2.0f;
            if (Math.abs(targetX - rawA) <= exit) {
                // The delta is measured from the anchor's start position, so the anchor lands
                // exactly on the target however far the pointer has moved.
                sxDelta = targetX - startA;
                guideX = targetX;
            } else {
                anchorX = 0;
                targetX = Float.NaN;
            }
        }
        // A fresh pick runs only when no lock held, and its target becomes the new lock. Example:
        // start left 10, raw delta 3 and a safe-area left target of 15 within threshold 4; the
        // pick returns anchor 1 and target 15, so dx becomes 15 − 10 = 5.
        if (!Float.isFinite(sxDelta)) {
            float[] sx = pickX.pick(rawL, rawCX, rawR, threshold);
            if (Float.isFinite(sx[0])) {
                anchorX = (int) sx[2];
                tierX = (int) sx[3];
                float startA = anchorXStart(anchorX, start.left, start.centerX, start.right);
                sxDelta = sx[1] - startA;
                guideX = sx[1];
                targetX = sx[1];
            }
        }
        // When nothing snapped, dx stays the raw delta.
        if (Float.isFinite(sxDelta)) dx = sxDelta;

        float syDelta = Float.NaN;
        // The Y axis repeats the X logic independently, so one axis can stay snapped while the
        // other moves freely.
        if (anchorY != 0 && Float.isFinite(targetY)) {
            float startA = anchorYStart(anchorY, start.top, start.centerY, start.bottom);
            float rawA = anchorYRaw(anchorY, rawT, rawCY, rawB);
            float exit = tierY == 0 ? threshold * 4.0f : threshold * 2.0f;
            if (Math.abs(targetY - rawA) <= exit) {
                syDelta = targetY - startA;
                guideY = targetY;
            } else {
                anchorY = 0;
                targetY = Float.NaN;
            }
        }
        if (!Float.isFinite(syDelta)) {
            float[] sy = pickY.pick(rawT, rawCY, rawB, threshold);
            if (Float.isFinite(sy[0])) {
                anchorY = (int) sy[2];
                tierY = (int) sy[3];
                float startA = anchorYStart(anchorY, start.top, start.centerY, start.bottom);
                syDelta = sy[1] - startA;
                guideY = sy[1];
                targetY = sy[1];
            }
        }
        if (Float.isFinite(syDelta)) dy = syDelta;

        return new SnapResult(dx, dy, guideX, guideY,
                new LockState(anchorX, anchorY, tierX, tierY, targetX, targetY));
    }

    /**
     * Maps an anchor id to the matching start coordinate; any other id, including 0, falls back to
     * the centre.
     */
    static float anchorXStart(int anchor, float startL, float startCX, float startR) {
        return switch (anchor) {
            case 1 -> startL;
            case 2 -> startCX;
            case 3 -> startR;
            default -> startCX;
        };
    }

    /**
     * Same mapping, applied to the raw, already shifted coordinates.
     */
    static float anchorXRaw(int anchor, float l, float cx, float r) {
        return switch (anchor) {
            case 1 -> l;
            case 2 -> cx;
            case 3 -> r;
            default -> cx;
        };
    }

    static float anchorYStart(int anchor, float startT, float startCY, float startB) {
        return switch (anchor) {
            case 1 -> startT;
            case 2 -> startCY;
            case 3 -> startB;
            default -> startCY;
        };
    }

    static float anchorYRaw(int anchor, float t, float cy, float b) {
        return switch (anchor) {
            case 1 -> t;
            case 2 -> cy;
            case 3 -> b;
            default -> cy;
        };
    }

    /**
     * Returns {distance, target, anchor, tier}, where distance is the target minus the moving
     * coordinate. Distance and target are NaN, with anchor 0, when nothing lies within threshold.
     * screenX, screenW and screenH are indexed by object slot, and kindForIndex names each slot.
     */
    static float[] pickSnapX(float l, float cx, float r, float threshold, float canvasCenterX, int[] inner, int gutter,
            Set<String> selection, IntFunction<String> kindForIndex,
            float[] screenX, float[] screenW, float[] screenH) {
        float bestD = Float.NaN;
        float bestT = Float.NaN;
        int bestA = 1;

        // The canvas centre is returned at once with tier 0 whenever it is in range, even if
        // another target is nearer.
        float d = canvasCenterX - cx;
        if (Math.abs(d) <= threshold) {
            return new float[]{d, canvasCenterX, 2.0f, 0.0f};
        }

        // Canvas center wins; otherwise snap to the nearest other object's center.
        bestD = Float.NaN;
        bestT = Float.NaN;
        for (int other = 0; other < 3; other++) {
            String ok = kindForIndex.apply(other);
            // Slots with an empty kind, slots in the current selection and slots with a
            // non-positive width or height are skipped, so the selection never snaps to itself.
            if (ok.isEmpty() || selection.contains(ok) || screenW[other] <= 0f || screenH[other] <= 0f) {
                continue;
            }
            float tx = screenX[other] + screenW[other] / 2f;
            float dx = tx - cx;
            // A strict less-than keeps the earlier slot when two distances are equal.
            if (Math.abs(dx) <= threshold && (!Float.isFinite(bestD) || Math.abs(dx) < Math.abs(bestD))) {
                bestD = dx;
                bestT = tx;
            }
        }
        if (Float.isFinite(bestD)) {
            return new float[]{bestD, bestT, 2.0f, 1.0f};
        }

        // Safe-area edges have priority over object-edge snaps for left/right anchors.
        float leftTarget = inner[0] + gutter;
        float rightTarget = inner[2] - gutter;
        bestD = Float.NaN;
        bestT = Float.NaN;
        bestA = 1;
        float dx = leftTarget - l;
        if (Math.abs(dx) <= threshold) {
            bestD = dx;
            bestT = leftTarget;
            bestA = 1;
        }
        dx = rightTarget - r;
        if (Math.abs(dx) <= threshold && (!Float.isFinite(bestD) || Math.abs(dx) < Math.abs(bestD))) {
            bestD = dx;
            bestT = rightTarget;
            bestA = 3;
        }
        if (Float.isFinite(bestD)) {
            return new float[]{bestD, bestT, bestA, 1.0f};
        }

        // Object-edge snaps are lowest priority.
        bestD = Float.NaN;
        bestT = Float.NaN;
        bestA = 1;
        for (int other = 0; other < 3; other++) {
            String ok = kindForIndex.apply(other);
            if (ok.isEmpty() || selection.contains(ok) || screenW[other] <= 0f || screenH[other] <= 0f) {
                continue;
            }
            float oL = screenX[other];
            float oR = oL + screenW[other];
            // Each object's left and right edges are tried against both moving edges, so all four
            // edge alignments are possible; the anchor records which moving edge matched.
            float[][] pairs = {
                    {oL, l, 1f},
                    {oL, r, 3f},
                    {oR, l, 1f},
                    {oR, r, 3f}
            };
            for (float[] pair : pairs) {
                float tx = pair[0];
                float p = pair[1];
                int anchorId = (int) pair[2];
                dx = tx - p;
                if (Math.abs(dx) <= threshold && (!Float.isFinite(bestD) || Math.abs(dx) < Math.abs(bestD))) {
                    bestD = dx;
                    bestT = tx;
                    bestA = anchorId;
                }
            }
        }
        if (Float.isFinite(bestD)) {
            return new float[]{bestD, bestT, bestA, 1.0f};
        }
        return new float[]{Float.NaN, Float.NaN, 0.0f, 1.0f};
    }

    /**
     * Mirrors pickSnapX on the vertical axis, using inner[1] and inner[3] for the safe-area top
     * and bottom, and screenY with screenH for the other objects.
     */
    static float[] pickSnapY(float top, float cy, float bottom, float threshold, float canvasCenterY, int[] inner,
            int gutter, Set<String> selection, IntFunction<String> kindForIndex,
            float[] screenY, float[] screenW, float[] screenH) {
        float bestD = Float.NaN;
        float bestT = Float.NaN;
        int bestA = 1;

        float d = canvasCenterY - cy;
        if (Math.abs(d) <= threshold) {
            return new float[]{d, canvasCenterY, 2.0f, 0.0f};
        }

        // Canvas center wins; otherwise snap to the nearest other object's center.
        bestD = Float.NaN;
        bestT = Float.NaN;
        for (int other = 0; other < 3; other++) {
            String ok = kindForIndex.apply(other);
            if (ok.isEmpty() || selection.contains(ok) || screenW[other] <= 0f || screenH[other] <= 0f) {
                continue;
            }
            float ty = screenY[other] + screenH[other] / 2f;
            float dy = ty - cy;
            if (Math.abs(dy) <= threshold && (!Float.isFinite(bestD) || Math.abs(dy) < Math.abs(bestD))) {
                bestD = dy;
                bestT = ty;
            }
        }
        if (Float.isFinite(bestD)) {
            return new float[]{bestD, bestT, 2.0f, 1.0f};
        }

        // Safe-area edges have priority over object-edge snaps for top/bottom anchors.
        float topTarget = inner[1] + gutter;
        float bottomTarget = inner[3] - gutter;
        bestD = Float.NaN;
        bestT = Float.NaN;
        bestA = 1;
        float dy = topTarget - top;
        if (Math.abs(dy) <= threshold) {
            bestD = dy;
            bestT = topTarget;
            bestA = 1;
        }
        dy = bottomTarget - bottom;
        if (Math.abs(dy) <= threshold && (!Float.isFinite(bestD) || Math.abs(dy) < Math.abs(bestD))) {
            bestD = dy;
            bestT = bottomTarget;
            bestA = 3;
        }
        if (Float.isFinite(bestD)) {
            return new float[]{bestD, bestT, bestA, 1.0f};
        }

        // Object-edge snaps are lowest priority.
        bestD = Float.NaN;
        bestT = Float.NaN;
        bestA = 1;
        for (int other = 0; other < 3; other++) {
            String ok = kindForIndex.apply(other);
            if (ok.isEmpty() || selection.contains(ok) || screenW[other] <= 0f || screenH[other] <= 0f) {
                continue;
            }
            float oT = screenY[other];
            float oB = oT + screenH[other];
            float[][] pairs = {
                    {oT, top, 1f},
                    {oT, bottom, 3f},
                    {oB, top, 1f},
                    {oB, bottom, 3f}
            };
            for (float[] pair : pairs) {
                float ty = pair[0];
                float p = pair[1];
                int anchorId = (int) pair[2];
                dy = ty - p;
                if (Math.abs(dy) <= threshold && (!Float.isFinite(bestD) || Math.abs(dy) < Math.abs(bestD))) {
                    bestD = dy;
                    bestT = ty;
                    bestA = anchorId;
                }
            }
        }
        if (Float.isFinite(bestD)) {
            return new float[]{bestD, bestT, bestA, 1.0f};
        }
        return new float[]{Float.NaN, Float.NaN, 0.0f, 1.0f};
    }
}
