package com.rennotec.client.screen;

import com.rennotec.client.WwConfig;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.ShapeElement;
import com.rennotec.render.WaypointOverlayLabelRenderer;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_3532;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class WwSettingsScreen extends class_437 implements PresetLibraryScreen.PresetLibraryParent {

    private float screenScale = 1.0F;

    // Label composer layout & interaction state.
    /** Kinds that are currently selected in the composer preview. */
    private final LinkedHashSet<String> composerSelection = new LinkedHashSet<>();
    /** True while a group resize drag is in progress. */
    private boolean composerResizeActive;
    private double composerResizeStartDistance;
    private final float[] composerResizeStartScaleMulti = new float[4];
    private final float[] composerResizeStartScaleMultiY = new float[4];
    private final float[] composerResizeStartOffX = new float[4];
    private final float[] composerResizeStartOffY = new float[4];
    /** World position of each element at the start of a group resize (captured in
     *  {@link #composerBeginGroupResize}). */
    private final float[] composerResizeStartWorldX = new float[4];
    private final float[] composerResizeStartWorldY = new float[4];
    /** Group offset at resize start. */
    private float composerResizeStartGroupOffX;
    private float composerResizeStartGroupOffY;
    /**
     * Set together with the resize center fields to the same selection-rectangle center at drag
     * start.
     */
    private double composerResizeGroupCenterX;
    private double composerResizeGroupCenterY;
    /** Group center used as the resize pivot (matches the selection-rectangle center). */
    private double composerResizeCenterX;
    private double composerResizeCenterY;
    /** Outward unit vector from the resize pivot toward the point the user grabbed. */
    private double composerResizeOutX;
    private double composerResizeOutY;
    private double composerResizeStartProj;
    /** World coord of the group's center at drag start. */
    private double composerResizeStartCenterWorldX;
    private double composerResizeStartCenterWorldY;

    private int composerCanvasX;
    private int composerCanvasY;
    private int composerCanvasW;
    private int composerCanvasH;
    /** Per-element screen rect sizes, indexed by composer kind index. */
    private final int[] composerElScreenW = new int[4];
    private final int[] composerElScreenH = new int[4];
    /** Subpixel-accurate screen rect of each element, used by hit testing and snap-guide detection. */
    private final float[] composerElScreenXF = new float[4];
    private final float[] composerElScreenYF = new float[4];
    private final float[] composerElScreenWF = new float[4];
    private final float[] composerElScreenHF = new float[4];
    /** Screen position of the active snap guide per axis, NaN when none. */
    private float composerSnapGX = Float.NaN;
    private float composerSnapGY = Float.NaN;
    // Composer snap "lock" state. Once a drag locks onto a candidate (X axis or Y axis), we
    // remember it here so a small jiggle that still reads as near the target keeps
    // snapping. Cleared when the cursor moves past the release threshold.
    /** 0 = no lock. 1 = left/top edge, 2 = center, 3 = right/bottom edge. */
    private int composerSnapLockAnchorX = 0;
    private int composerSnapLockAnchorY = 0;
    // Target tiers. 0 = canvas center, 1 = any other guide; tier 0 holds its lock over a wider range.
    private int composerSnapLockTierX = 1;
    private int composerSnapLockTierY = 1;
    /**
     * A NaN target means no lock; a lock is only kept when the anchor is non-zero and the target
     * is finite.
     */
    private float composerSnapLockTargetX = Float.NaN;
    private float composerSnapLockTargetY = Float.NaN;
    /**
     * Screen edges and centers of the dragged box at drag start; the anchor helpers and raw edges
     * read these.
     */
    private float composerSnapStartL;
    private float composerSnapStartCX;
    private float composerSnapStartR;
    private float composerSnapStartT;
    private float composerSnapStartCY;
    private float composerSnapStartB;

    private void composerBeginGroupResize(WwConfig cfg, LabelComposition comp, double mouseX, double mouseY) {
        // The flag is set before the bounds check, so with no selection rectangle the resize is
        // active but the start fields keep their old values.
        composerResizeActive = true;
        float[] b = composerSelectionBoundsF();
        if (b != null) {
            composerResizeGroupCenterX = b[0] + b[2] / 2.0;
            composerResizeGroupCenterY = b[1] + b[3] / 2.0;
            // The scale is floored at 0.01 so the screen-to-world division stays bounded. Example:
            // center x 260, view center 200, scale 2 gives world x 30.
            float previewScale = Math.max(0.01F, composerPreviewScale(cfg));
            composerResizeStartCenterWorldX = (composerResizeGroupCenterX - composerCanvasViewCenterX()) / previewScale;
            composerResizeStartCenterWorldY = (composerResizeGroupCenterY - composerCanvasViewCenterY(cfg))
                    / previewScale;
            // Capture initial state: pivot, direction, distance, and per-element offsets.
            double startR = Math.max(6.0,
                    Math.hypot(mouseX - composerResizeGroupCenterX, mouseY - composerResizeGroupCenterY));
            composerResizeStartDistance = startR;
            composerResizeCenterX = composerResizeGroupCenterX;
            composerResizeCenterY = composerResizeGroupCenterY;
            composerResizeOutX = (mouseX - composerResizeGroupCenterX) / startR;
            composerResizeOutY = (mouseY - composerResizeGroupCenterY) / startR;
            // The grab point projected on the out vector is its own distance from the pivot, so
            // the start projection equals startR.
            composerResizeStartProj = startR;
            composerResizeStartGroupOffX = comp.groupOffsetX;
            composerResizeStartGroupOffY = comp.groupOffsetY;
            Map<String, Float> startNatY = composerNaturalYWorld(cfg, comp);
            // All four kind slots are filled, absent elements with scale 1 and offset 0, so the
            // arrays stay aligned with the kind index.
            for (int i = 0; i < 4; i++) {
                String kind = composerKindForIndex(i);
                Object el = composerElementForKind(comp, kind);
                composerResizeStartScaleMulti[i] = el != null ? composerElementScale(el) : 1.0F;
                composerResizeStartScaleMultiY[i] = el != null ? composerElementScaleY(el) : 1.0F;
                composerResizeStartOffX[i] = el != null ? composerOffsetX(el) : 0.0F;
                composerResizeStartOffY[i] = el != null ? composerOffsetY(el) : 0.0F;
                Float natY = startNatY.get(kind);
                // World position is group offset plus element offset; Y also adds the natural Y,
                // taken as 0 when missing. Example: natural 12, group 5, element -3 gives 14.
                composerResizeStartWorldX[i] = composerResizeStartGroupOffX + composerResizeStartOffX[i];
                composerResizeStartWorldY[i] = (natY != null ? natY.floatValue() : 0.0F) + composerResizeStartGroupOffY
                        + composerResizeStartOffY[i];
            }
        }
    }

    /** Inner canvas rect as {x0, y0, x1, y1}. */
    private int[] composerCanvasInnerRect() {
        // Insets are 10 px left and right, 26 px top and 8 px bottom; size is at least 1 so the
        // rect is never inverted. Canvas 300×200 at the origin gives {10, 26, 290, 192}.
        int x0 = composerCanvasX + 10;
        int y0 = composerCanvasY + 26;
        int x1 = x0 + Math.max(1, composerCanvasW - 20);
        int y1 = y0 + Math.max(1, composerCanvasH - 34);
        return new int[]{x0, y0, x1, y1};
    }

    private int composerGutterPx() {
        // Scales below 1 count as 1 and the result is at least 4: scale 1 gives 6, scale 2 gives
        // 12.
        return Math.max(4, Math.round(6.0F * Math.max(1.0F, screenScale)));
    }

    /** Allowed X offset range; effectively unbounded. */
    private float[] composerOffsetXRange(WwConfig cfg, LabelComposition comp, int elemScreenW) {
        // Bounds are so wide that clamping only matters for extreme offsets.
        return new float[]{-100000.0F, 100000.0F};
    }

    /** Allowed Y offset range; effectively unbounded. */
    private float[] composerOffsetYRange(WwConfig cfg, LabelComposition comp, String kind, int elemScreenH) {
        return new float[]{-100000.0F, 100000.0F};
    }

    private float composerStackCenterY(WwConfig cfg, LabelComposition comp, String kind) {
        WaypointOverlayLabelRenderer.CompositionLayout layout = composerLayout(cfg, comp);
        if (cfg != null && comp != null && layout != null) {
            WaypointOverlayLabelRenderer.CompositionElementLayout element = layout.elementForKind(kind);
            if (element != null) {
                float previewScale = Math.max(0.01F, composerPreviewScale(cfg));
                return composerCanvasViewCenterY(cfg) + (element.naturalCenterY + comp.groupOffsetY) * previewScale;
            }
        }
        // Falls back to the view center when config, composition, layout or the element is
        // missing.
        return composerCanvasViewCenterY(cfg);
    }

    /** Limits a group move so no selected element leaves its allowed offset range. */
    private float[] composerClampGroupDelta(WwConfig cfg, LabelComposition comp, float[] startOffX, float[] startOffY,
            float dxWorld, float dyWorld) {
        // Each selected, measured element can only shrink the delta in its direction of motion;
        // with an empty selection the delta comes back unchanged. The start offset arrays are
        // indexed by kind index.
        float outDx = dxWorld;
        float outDy = dyWorld;
        for (String kind : composerSelection) {
            int i = composerKindIndex(kind);
            if (i >= 0 && composerElScreenW[i] > 0 && composerElScreenH[i] > 0) {
                float[] rx = composerOffsetXRange(cfg, comp, composerElScreenW[i]);
                float[] ry = composerOffsetYRange(cfg, comp, kind, composerElScreenH[i]);
                float sx = startOffX[i];
                float sy = startOffY[i];
                if (outDx > 0.0F) {
                    outDx = Math.min(outDx, rx[1] - sx);
                } else if (outDx < 0.0F) {
                    outDx = Math.max(outDx, rx[0] - sx);
                }
                if (outDy > 0.0F) {
                    outDy = Math.min(outDy, ry[1] - sy);
                } else if (outDy < 0.0F) {
                    outDy = Math.max(outDy, ry[0] - sy);
                }
            }
        }
        return new float[]{outDx, outDy};
    }

    private void composerClampElementOffsets(WwConfig cfg, LabelComposition comp, String kind) {
        Object el = composerElementForKind(comp, kind);
        if (el != null) {
            int idx = composerKindIndex(kind);
            if (idx >= 0) {
                // Rects are recomputed only when the size is unknown; the max(1, …) covers a size
                // that is still zero afterwards.
                if (composerElScreenW[idx] <= 0 || composerElScreenH[idx] <= 0) {
                    composerComputeElementRects(cfg, comp);
                }
                float[] rx = composerOffsetXRange(cfg, comp, Math.max(1, composerElScreenW[idx]));
                float[] ry = composerOffsetYRange(cfg, comp, kind, Math.max(1, composerElScreenH[idx]));
                float ox = class_3532.method_15363(composerOffsetX(el), rx[0], rx[1]);
                float oy = class_3532.method_15363(composerOffsetY(el), ry[0], ry[1]);
                composerSetOffsets(el, ox, oy);
            }
        }
    }

    private boolean composerCanvasInnerContains(double mouseX, double mouseY) {
        // Uses the same insets as composerCanvasInnerRect and includes the edges; the two must
        // change together.
        int canvasInnerX = composerCanvasX + 10;
        int canvasInnerY = composerCanvasY + 26;
        int canvasInnerW = Math.max(1, composerCanvasW - 20);
        int canvasInnerH = Math.max(1, composerCanvasH - 34);
        return mouseX >= canvasInnerX && mouseX <= canvasInnerX + canvasInnerW && mouseY >= canvasInnerY
                && mouseY <= canvasInnerY + canvasInnerH;
    }

    private int composerHandleDraw() {
        // The drawn handle stays smaller than its hit area (minimum 4 vs 9); at scale 2 it is 8
        // drawn and 14 hit.
        return Math.max(4, Math.round(4.0F * Math.max(1.0F, screenScale)));
    }

    private int composerHandleHit() {
        return Math.max(9, Math.round(7.0F * Math.max(1.0F, screenScale)));
    }

    private float composerSnapThreshold() {
        // At least 5 px; scale 2 gives 8.
        return Math.max(5.0F, 4.0F * Math.max(1.0F, screenScale));
    }

    /** Larger checker tiles for larger canvases. */
    private int composerCheckerTileSize(int w, int h) {
        // Tiers by area: 800×600 is 480000, giving 24.
        int area = Math.max(0, w) * Math.max(0, h);
        if (area > 900000) {
            return 32;
        }
        if (area > 450000) {
            return 24;
        }
        if (area > 220000) {
            return 16;
        }
        return 8;
    }

    /** Applies snapping to a drag delta and updates the snap guides and locks; returns {dx, dy}. */
    private float[] composerComputeSnap(float[] startBox, float dxIn, float dyIn) {
        // Guides are cleared on every call so a stale guide is never shown. An empty or missing
        // startBox returns the input delta unchanged and leaves the locks as they were. Only
        // startBox width and height are read; the edges come from the composerSnapStart fields,
        // which must be set before the drag.
        composerSnapGX = Float.NaN;
        composerSnapGY = Float.NaN;
        if (startBox != null && startBox[2] > 0.0F && startBox[3] > 0.0F) {
            float thr = composerSnapThreshold();
            // Raw edges are the start edges plus the unsnapped delta, never the previous snapped
            // position. That lets moving the cursor back release a lock instead of compounding it.
            float rawL = composerSnapStartL + dxIn;
            float rawCX = composerSnapStartCX + dxIn;
            float rawR = composerSnapStartR + dxIn;
            float rawT = composerSnapStartT + dyIn;
            float rawCY = composerSnapStartCY + dyIn;
            float rawB = composerSnapStartB + dyIn;
            float dxOut = dxIn;
            float dyOut = dyIn;
            float sxDelta = Float.NaN;
            float sxGuide = Float.NaN;
            // Keep an existing X lock while the cursor stays within the release range.
            if (composerSnapLockAnchorX != 0 && Float.isFinite(composerSnapLockTargetX)) {
                float startA = anchorXStart(composerSnapLockAnchorX);
                float rawA = anchorXRaw(composerSnapLockAnchorX, rawL, rawCX, rawR);
                // Lock hysteresis: a snap is acquired within thr but only released beyond 2×thr,
                // or 4×thr for the canvas-center tier, so the box does not flicker at the edge of
                // the range. With thr 5, a lock taken at 5 px holds until the raw anchor is more
                // than 10 px away (20 px for canvas center).
                float exit = composerSnapLockTierX == 0 ? thr * 4.0F : thr * 2.0F;
                if (Math.abs(composerSnapLockTargetX - rawA) <= exit) {
                    // The delta is taken from the anchor's start value, so the locked edge or
                    // center lands exactly on the target however the cursor jitters.
                    sxDelta = composerSnapLockTargetX - startA;
                    sxGuide = composerSnapLockTargetX;
                } else {
                    composerSnapLockAnchorX = 0;
                    composerSnapLockTargetX = Float.NaN;
                }
            }
            // Runs when there was no lock or it was just released, so a different candidate can be
            // picked up in the same frame.
            if (!Float.isFinite(sxDelta)) {
                float[] sx = composerPickSnapX(rawL, rawCX, rawR, thr);
                if (Float.isFinite(sx[0])) {
                    // Anchor and tier travel as floats in the result array; values 0 to 3 survive
                    // the cast exactly.
                    int anchor = (int) sx[2];
                    int tier = (int) sx[3];
                    float startA = anchorXStart(anchor);
                    sxDelta = sx[1] - startA;
                    sxGuide = sx[1];
                    composerSnapLockAnchorX = anchor;
                    composerSnapLockTierX = tier;
                    composerSnapLockTargetX = sx[1];
                }
            }
            if (Float.isFinite(sxDelta)) {
                dxOut = sxDelta;
                composerSnapGX = sxGuide;
            }
            // Y is resolved on its own; an X lock has no effect on Y and the reverse.
            float syDelta = Float.NaN;
            float syGuide = Float.NaN;
            // Keep an existing Y lock while the cursor stays within the release range.
            if (composerSnapLockAnchorY != 0 && Float.isFinite(composerSnapLockTargetY)) {
                float startA = anchorYStart(composerSnapLockAnchorY);
                float rawA = anchorYRaw(composerSnapLockAnchorY, rawT, rawCY, rawB);
                float exit = composerSnapLockTierY == 0 ? thr * 4.0F : thr * 2.0F;
                if (Math.abs(composerSnapLockTargetY - rawA) <= exit) {
                    syDelta = composerSnapLockTargetY - startA;
                    syGuide = composerSnapLockTargetY;
                } else {
                    composerSnapLockAnchorY = 0;
                    composerSnapLockTargetY = Float.NaN;
                }
            }
            if (!Float.isFinite(syDelta)) {
                float[] sy = composerPickSnapY(rawT, rawCY, rawB, thr);
                if (Float.isFinite(sy[0])) {
                    int anchor = (int) sy[2];
                    int tier = (int) sy[3];
                    float startA = anchorYStart(anchor);
                    syDelta = sy[1] - startA;
                    syGuide = sy[1];
                    composerSnapLockAnchorY = anchor;
                    composerSnapLockTierY = tier;
                    composerSnapLockTargetY = sy[1];
                }
            }
            if (Float.isFinite(syDelta)) {
                dyOut = syDelta;
                composerSnapGY = syGuide;
            }
            return new float[]{dxOut, dyOut};
        }
        return new float[]{dxIn, dyIn};
    }

    /**
     * Any unknown anchor, including 0, falls back to the center value.
     */
    private float anchorXStart(int anchor) {
        float start;
        switch (anchor) {
            case 1:
                start = composerSnapStartL;
                break;
            case 2:
                start = composerSnapStartCX;
                break;
            case 3:
                start = composerSnapStartR;
                break;
            default:
                start = composerSnapStartCX;
                break;
        }
        return start;
    }

    private float anchorXRaw(int anchor, float L, float CX, float R) {
        float value;
        switch (anchor) {
            case 1:
                value = L;
                break;
            case 2:
                value = CX;
                break;
            case 3:
                value = R;
                break;
            default:
                value = CX;
                break;
        }
        return value;
    }

    private float anchorYStart(int anchor) {
        float start;
        switch (anchor) {
            case 1:
                start = composerSnapStartT;
                break;
            case 2:
                start = composerSnapStartCY;
                break;
            case 3:
                start = composerSnapStartB;
                break;
            default:
                start = composerSnapStartCY;
                break;
        }
        return start;
    }

    private float anchorYRaw(int anchor, float T, float CY, float B) {
        float value;
        switch (anchor) {
            case 1:
                value = T;
                break;
            case 2:
                value = CY;
                break;
            case 3:
                value = B;
                break;
            default:
                value = CY;
                break;
        }
        return value;
    }

    /**
     * Picks the best X snap as {delta, target, anchor, tier}; delta is NaN when nothing is in range.
     * Candidates in priority order: canvas center, other element centers, canvas gutters, other element edges.
     */
    private float[] composerPickSnapX(float L, float CX, float R, float thr) {
        // Canvas center wins outright when in range, even if a peer is closer, and is the only
        // candidate with tier 0.
        float centerTarget = composerCanvasCenterX();
        float centerDelta = centerTarget - CX;
        if (Math.abs(centerDelta) <= thr) {
            return new float[]{centerDelta, centerTarget, 2.0F, 0.0F};
        }
        float peerDelta = Float.NaN;
        float peerTarget = Float.NaN;
        // Only slots 0 to 2 are considered. Selected elements move with the drag and unmeasured
        // ones have no rect, so both are skipped.
        for (int other = 0; other < 3; other++) {
            String otherKind = composerKindForIndex(other);
            if (!otherKind.isEmpty() && !composerSelection.contains(otherKind) && composerElScreenWF[other] > 0.0F
                    && composerElScreenHF[other] > 0.0F) {
                float tx = composerElScreenXF[other] + composerElScreenWF[other] / 2.0F;
                float dx = tx - CX;
                // The smallest absolute delta wins among in-range candidates; on a tie the first
                // one found is kept.
                if (Math.abs(dx) <= thr && (!Float.isFinite(peerDelta) || Math.abs(dx) < Math.abs(peerDelta))) {
                    peerDelta = dx;
                    peerTarget = tx;
                }
            }
        }
        if (Float.isFinite(peerDelta)) {
            return new float[]{peerDelta, peerTarget, 2.0F, 1.0F};
        }
        int[] inner = composerCanvasInnerRect();
        int gutter = composerGutterPx();
        // With inner {10, 26, 290, 192} and gutter 6, the left edge snaps to 16 and the right edge
        // to 284.
        float leftTarget = inner[0] + gutter;
        float rightTarget = inner[2] - gutter;
        float bestD = Float.NaN;
        float bestT = Float.NaN;
        int bestA = 1;
        float dx = leftTarget - L;
        if (Math.abs(dx) <= thr) {
            bestD = dx;
            bestT = leftTarget;
            bestA = 1;
        }
        dx = rightTarget - R;
        // If both gutters are in range, as on a narrow canvas, the closer one wins, with left
        // taking ties.
        if (Math.abs(dx) <= thr && (!Float.isFinite(bestD) || Math.abs(dx) < Math.abs(bestD))) {
            bestD = dx;
            bestT = rightTarget;
            bestA = 3;
        }
        if (Float.isFinite(bestD)) {
            return new float[]{bestD, bestT, bestA, 1.0F};
        }
        float edgeDelta = Float.NaN;
        float edgeTarget = Float.NaN;
        int edgeAnchor = 1;
        for (int other = 0; other < 3; other++) {
            String otherKind = composerKindForIndex(other);
            if (!otherKind.isEmpty() && !composerSelection.contains(otherKind) && composerElScreenWF[other] > 0.0F
                    && composerElScreenHF[other] > 0.0F) {
                float pL = composerElScreenXF[other];
                float pR = pL + composerElScreenWF[other];
                // {target edge, moving edge, anchor id}
                float[][] pairs = {{pL, L, 1.0F}, {pL, R, 3.0F}, {pR, L, 1.0F}, {pR, R, 3.0F}};
                for (float[] pair : pairs) {
                    float tx = pair[0];
                    float p = pair[1];
                    int anchorId = (int) pair[2];
                    float delta = tx - p;
                    if (Math.abs(delta) <= thr && (!Float.isFinite(edgeDelta) || Math.abs(delta) < Math.abs(edgeDelta))) {
                        edgeDelta = delta;
                        edgeTarget = tx;
                        edgeAnchor = anchorId;
                    }
                }
            }
        }
        // No candidate yields a NaN delta and anchor 0; callers test element 0 with isFinite.
        return Float.isFinite(edgeDelta) ? new float[]{edgeDelta, edgeTarget, edgeAnchor, 1.0F}
                : new float[]{Float.NaN, Float.NaN, 0.0F, 1.0F};
    }

    /** Y counterpart of {@link #composerPickSnapX}. */
    private float[] composerPickSnapY(float T, float CY, float B, float thr) {
        float centerTarget = composerCanvasCenterY();
        float centerDelta = centerTarget - CY;
        if (Math.abs(centerDelta) <= thr) {
            return new float[]{centerDelta, centerTarget, 2.0F, 0.0F};
        }
        float peerDelta = Float.NaN;
        float peerTarget = Float.NaN;
        for (int other = 0; other < 3; other++) {
            String otherKind = composerKindForIndex(other);
            if (!otherKind.isEmpty() && !composerSelection.contains(otherKind) && composerElScreenWF[other] > 0.0F
                    && composerElScreenHF[other] > 0.0F) {
                float ty = composerElScreenYF[other] + composerElScreenHF[other] / 2.0F;
                float dy = ty - CY;
                if (Math.abs(dy) <= thr && (!Float.isFinite(peerDelta) || Math.abs(dy) < Math.abs(peerDelta))) {
                    peerDelta = dy;
                    peerTarget = ty;
                }
            }
        }
        if (Float.isFinite(peerDelta)) {
            return new float[]{peerDelta, peerTarget, 2.0F, 1.0F};
        }
        int[] inner = composerCanvasInnerRect();
        int gutter = composerGutterPx();
        float topTarget = inner[1] + gutter;
        float bottomTarget = inner[3] - gutter;
        float bestD = Float.NaN;
        float bestT = Float.NaN;
        int bestA = 1;
        float dy = topTarget - T;
        if (Math.abs(dy) <= thr) {
            bestD = dy;
            bestT = topTarget;
            bestA = 1;
        }
        dy = bottomTarget - B;
        if (Math.abs(dy) <= thr && (!Float.isFinite(bestD) || Math.abs(dy) < Math.abs(bestD))) {
            bestD = dy;
            bestT = bottomTarget;
            bestA = 3;
        }
        if (Float.isFinite(bestD)) {
            return new float[]{bestD, bestT, bestA, 1.0F};
        }
        float edgeDelta = Float.NaN;
        float edgeTarget = Float.NaN;
        int edgeAnchor = 1;
        for (int other = 0; other < 3; other++) {
            String otherKind = composerKindForIndex(other);
            if (!otherKind.isEmpty() && !composerSelection.contains(otherKind) && composerElScreenWF[other] > 0.0F
                    && composerElScreenHF[other] > 0.0F) {
                float pT = composerElScreenYF[other];
                float pB = pT + composerElScreenHF[other];
                // {target edge, moving edge, anchor id}
                float[][] pairs = {{pT, T, 1.0F}, {pT, B, 3.0F}, {pB, T, 1.0F}, {pB, B, 3.0F}};
                for (float[] pair : pairs) {
                    float ty = pair[0];
                    float p = pair[1];
                    int anchorId = (int) pair[2];
                    float delta = ty - p;
                    if (Math.abs(delta) <= thr && (!Float.isFinite(edgeDelta) || Math.abs(delta) < Math.abs(edgeDelta))) {
                        edgeDelta = delta;
                        edgeTarget = ty;
                        edgeAnchor = anchorId;
                    }
                }
            }
        }
        return Float.isFinite(edgeDelta) ? new float[]{edgeDelta, edgeTarget, edgeAnchor, 1.0F}
                : new float[]{Float.NaN, Float.NaN, 0.0F, 1.0F};
    }

    private int composerMarqueeThreshold() {
        // At least 3 px, scaled like the other handles.
        return Math.max(3, Math.round(2.0F * Math.max(1.0F, screenScale)));
    }

    /** Returns the topmost element kind under the mouse, or "" when none. */
    private String composerHitElement(double mouseX, double mouseY, LabelComposition comp) {
        List<String> kinds = composerKinds(comp);
        // Walks the kinds from last to first, so the later kind wins where rects overlap.
        for (int i = kinds.size() - 1; i >= 0; i--) {
            String kind = kinds.get(i);
            int idx = composerKindIndex(kind);
            if (idx >= 0 && !(composerElScreenWF[idx] <= 0.0F) && !(composerElScreenHF[idx] <= 0.0F)) {
                float halfW = composerElScreenWF[idx] * 0.5F;
                float halfH = composerElScreenHF[idx] * 0.5F;
                // Tolerance is 2 px, or a quarter of the smaller half-size for small elements:
                // 40×20 gives 2, 6×4 gives 0.5.
                float tol = Math.min(2.0F, 0.25F * Math.min(halfW, halfH));
                float cx = composerElScreenXF[idx] + halfW;
                float cy = composerElScreenYF[idx] + halfH;
                Object el = composerElementForKind(comp, kind);
                if (el instanceof ShapeElement sh) {
                    // The point is made relative to the element center because rotation is about
                    // that center.
                    float lx = (float) (mouseX - cx);
                    float ly = (float) (mouseY - cy);
                    // Rotate the mouse point into the shape's unrotated frame.
                    if (sh.rotationDeg != 0) {
                        // Negating the angle undoes the shape's rotation, so the primitive test
                        // can stay axis-aligned.
                        double rad = -Math.toRadians(sh.rotationDeg);
                        double rc = Math.cos(rad);
                        double rs = Math.sin(rad);
                        float nx = (float) (lx * rc - ly * rs);
                        float ny = (float) (lx * rs + ly * rc);
                        lx = nx;
                        ly = ny;
                    }
                    if (shapePrimitiveContains(sh.type, lx, ly, halfW, halfH, tol)) {
                        return kind;
                    }
                } else if (mouseX >= cx - halfW - tol && mouseX <= cx + halfW + tol && mouseY >= cy - halfH - tol
                        && mouseY <= cy + halfH + tol) {
                    return kind;
                }
            }
        }
        // No hit returns the empty string, never null.
        return "";
    }
}
