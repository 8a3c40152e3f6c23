/*
 * Computes geometry for the label-composer canvas: label-height guide offsets, the inner drawing
 * rectangle, sizes that scale with screenScale, marquee selection, group-drag clamping and
 * on-screen rectangles for composition elements. All methods are static and hold no state. The
 * per-element arrays are indexed 0..3 by element index: computeElementRects fills them from a
 * layout, and marqueeCandidates and clampGroupDelta read them. Zero width or height in those
 * arrays marks an element as absent, and the readers skip such elements.
 */
package com.rennotec.client.screen;

import com.rennotec.client.ModConfig;
import com.rennotec.client.Waypoint;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.render.LabelCompositionRenderer;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntFunction;

import net.minecraft.client.gui.Font;
import net.minecraft.util.Mth;

final class SettingsComposerCanvasModel {
    private SettingsComposerCanvasModel() {}

    static float labelHeightOffsetPx(
            ModConfig cfg,
            float defaultLabelHeightBlocks,
            float pixelsPerBlock,
            float zoom
    ) {
        // A null config or a non-finite offset falls back to the default, which makes the offset
        // 0.
        float labelHeight = cfg != null && Float.isFinite(cfg.labelEyeOffset)
                ? cfg.labelEyeOffset
                : defaultLabelHeightBlocks;
        // Positive when the configured height is below the default, with zoom floored at 0.25. For
        // example, default 2, configured 1.5, 20 px per block and zoom 2 give 0.5·20·2 = 20 px.
        return (defaultLabelHeightBlocks - labelHeight) * pixelsPerBlock * Math.max(0.25f, zoom);
    }

    static float labelHeightWorldY(
            ModConfig cfg,
            float defaultLabelHeightBlocks,
            float pixelsPerBlock
    ) {
        float labelHeight = cfg != null && Float.isFinite(cfg.labelEyeOffset)
                ? cfg.labelEyeOffset
                : defaultLabelHeightBlocks;
        // Same difference as labelHeightOffsetPx but without zoom, for use in unzoomed canvas
        // coordinates.
        return (defaultLabelHeightBlocks - labelHeight) * pixelsPerBlock;
    }

    static boolean hitLabelHeightGuide(boolean innerContains, float guideY, double mouseY, float screenScale) {
        // The hit band is at least 5 px and grows with screen scale above 1, e.g. scale 2 gives ±8
        // px.
        return innerContains
                && Math.abs(mouseY - guideY) <= Math.max(5.0f, 4.0f * Math.max(1.0f, screenScale));
    }

    static boolean viewChanged(float zoom, float panX, float panY) {
        // Small tolerances keep float drift from making a reset view count as changed.
        return Math.abs(zoom - 1.0f) > 0.0001f
                || Math.abs(panX) > 0.5f
                || Math.abs(panY) > 0.5f;
    }

    /**
     * Insets are 10 px left and right, 26 px at the top and 8 px at the bottom (34 − 26). The
     * result is corner coordinates {x0, y0, x1, y1}, not a width and height.
     */
    static int[] innerRect(int canvasX, int canvasY, int canvasW, int canvasH) {
        int x0 = canvasX + 10;
        int y0 = canvasY + 26;
        int x1 = x0 + Math.max(1, canvasW - 20);
        int y1 = y0 + Math.max(1, canvasH - 34);
        return new int[] {x0, y0, x1, y1};
    }

    /**
     * Must stay in step with innerRect's margins; edges are inclusive.
     */
    static boolean innerContains(double mouseX, double mouseY, int canvasX, int canvasY, int canvasW, int canvasH) {
        int canvasInnerX = canvasX + 10;
        int canvasInnerY = canvasY + 26;
        int canvasInnerW = Math.max(1, canvasW - 20);
        int canvasInnerH = Math.max(1, canvasH - 34);
        return mouseX >= canvasInnerX && mouseX <= canvasInnerX + canvasInnerW
                && mouseY >= canvasInnerY && mouseY <= canvasInnerY + canvasInnerH;
    }

    static int gutterPx(float screenScale) {
        // Scale-dependent UI sizes below never shrink under their floors at scale 1 or less. At
        // scale 3, this gutter is 18, handleDraw is 12, handleHit is 21 and snapThreshold is 12.
        return Math.max(4, Math.round(6.0f * Math.max(1.0f, screenScale)));
    }

    static int handleDraw(float screenScale) {
        return Math.max(4, Math.round(4.0f * Math.max(1.0f, screenScale)));
    }

    static int handleHit(float screenScale) {
        // The hit area is floored at 9 px so handles stay easy to grab even though 7·1 rounds to
        // 7.
        return Math.max(9, Math.round(7.0f * Math.max(1.0f, screenScale)));
    }

    static float snapThreshold(float screenScale) {
        return Math.max(5.0f, 4.0f * Math.max(1.0f, screenScale));
    }

    static int checkerTileSize(int w, int h) {
        // Larger canvases get coarser checker tiles, e.g. 1000×500 = 500,000 px² gives 24.
        // Negative sizes count as 0 and give 8.
        int area = Math.max(0, w) * Math.max(0, h);
        if (area > 900_000) {
            return 32;
        }
        if (area > 450_000) {
            return 24;
        }
        if (area > 220_000) {
            return 16;
        }
        return 8;
    }

    static int marqueeThreshold(float screenScale) {
        return Math.max(3, Math.round(2.0f * Math.max(1.0f, screenScale)));
    }

    static float[] unboundedOffsetRange() {
        // Returns a new array on each call, so callers may change it.
        return new float[] {-100000.0f, 100000.0f};
    }

    /**
     * Shrinks the shared drag delta until no selected element's starting offset plus the delta
     * leaves the range. With the ±100000 range, for example, sx = 99990 and dx = 20 clamp dx to
     * 10. A null selection returns the delta unchanged.
     */
    static float[] clampGroupDelta(
            Set<String> selection,
            Function<String, Integer> kindIndex,
            int[] elementW,
            int[] elementH,
            float[] startOffX,
            float[] startOffY,
            float dxWorld,
            float dyWorld
    ) {
        float outDx = dxWorld;
        float outDy = dyWorld;
        if (selection == null) {
            return new float[] {outDx, outDy};
        }

        for (String kind : selection) {
            int idx = kindIndex.apply(kind);
            // Unknown kinds (negative index) and absent elements (zero size) do not limit the
            // drag.
            if (idx < 0 || elementW[idx] <= 0 || elementH[idx] <= 0) {
                continue;
            }

            float[] rangeX = unboundedOffsetRange();
            float[] rangeY = unboundedOffsetRange();
            float sx = startOffX[idx];
            float sy = startOffY[idx];

            if (outDx > 0.0f) {
                outDx = Math.min(outDx, rangeX[1] - sx);
            } else if (outDx < 0.0f) {
                outDx = Math.max(outDx, rangeX[0] - sx);
            }

            if (outDy > 0.0f) {
                outDy = Math.min(outDy, rangeY[1] - sy);
            } else if (outDy < 0.0f) {
                outDy = Math.max(outDy, rangeY[0] - sy);
            }
        }

        return new float[] {outDx, outDy};
    }

    /**
     * Null while inactive or until the pointer has moved at least threshold px in straight-line
     * distance. Otherwise it returns {x, y, w, h} normalised for any drag direction, e.g. start
     * (50,40) and current (20,60) give {20, 40, 30, 20}.
     */
    static int[] marqueeRect(boolean active, double startX, double startY, double currentX, double currentY, int threshold) {
        if (!active) {
            return null;
        }
        double dx = currentX - startX;
        double dy = currentY - startY;
        if (Math.hypot(dx, dy) < threshold) {
            return null;
        }

        int x0 = (int) Math.round(Math.min(startX, currentX));
        int y0 = (int) Math.round(Math.min(startY, currentY));
        int x1 = (int) Math.round(Math.max(startX, currentX));
        int y1 = (int) Math.round(Math.max(startY, currentY));
        return new int[] {x0, y0, x1 - x0, y1 - y0};
    }

    static boolean rectsOverlap(
            float ax,
            float ay,
            float aw,
            float ah,
            float bx,
            float by,
            float bw,
            float bh
    ) {
        // Inclusive edges: rectangles that only touch still count as overlapping.
        return ax + aw >= bx
                && ax <= bx + bw
                && ay + ah >= by
                && ay <= by + bh;
    }

    static boolean rectsOverlapInterior(
            float ax,
            float ay,
            float aw,
            float ah,
            float bx,
            float by,
            float bw,
            float bh
    ) {
        // Strict edges: touching rectangles do not overlap; only shared interior area counts.
        return ax + aw > bx
                && ax < bx + bw
                && ay + ah > by
                && ay < by + bh;
    }

    static Set<String> marqueeCandidates(
            int[] marqueeRect,
            float[] elementX,
            float[] elementY,
            float[] elementW,
            float[] elementH,
            IntFunction<String> kindForIndex
    ) {
        // Returns an immutable empty set when there is no marquee.
        if (marqueeRect == null) {
            return Collections.emptySet();
        }

        LinkedHashSet<String> candidates = new LinkedHashSet<>();
        int x0 = marqueeRect[0];
        int y0 = marqueeRect[1];

        // Scans exactly indices 0..3, so each array needs at least four entries. LinkedHashSet
        // keeps the kinds in index order.
        for (int i = 0; i < 4; i++) {
            if (elementW[i] <= 0.0f
                    || elementH[i] <= 0.0f
                    || !rectsOverlap(
                    elementX[i],
                    elementY[i],
                    elementW[i],
                    elementH[i],
                    x0,
                    y0,
                    marqueeRect[2],
                    marqueeRect[3]
            )) {
                continue;
            }
            candidates.add(kindForIndex.apply(i));
        }

        return candidates;
    }

    static float updateLabelHeightDrag(
            double dragStartY,
            float dragStartValue,
            double mouseY,
            float pixelsPerBlock,
            float zoom,
            float minBlocks,
            float maxBlocks
    ) {
        float pxPerBlock = pixelsPerBlock * Math.max(0.25f, zoom);
        // Screen y grows downward, so dragging up raises the value, e.g. 40 px up at 20 px per
        // block and zoom 1 adds 2 blocks. The divisor is floored at 1 px.
        float deltaBlocks = (float) ((dragStartY - mouseY) / Math.max(1.0f, pxPerBlock));
        return Mth.clamp(dragStartValue + deltaBlocks, minBlocks, maxBlocks);
    }

    static float previewScale(float canvasScale, float stylistCanvasBoost, float zoom) {
        return canvasScale * stylistCanvasBoost * zoom;
    }

    static LabelCompositionRenderer.CompositionLayout layout(
            Font font,
            ModConfig cfg,
            LabelComposition comp,
            Waypoint previewWaypoint,
            int distanceBlocks
    ) {
        // Null inputs give a null layout, which computeElementRects treats as no elements.
        if (cfg == null || comp == null || font == null) {
            return null;
        }
        return LabelCompositionRenderer.layoutLabelComposition(font, cfg, comp, previewWaypoint, distanceBlocks);
    }

    static void computeElementRects(
            LabelCompositionRenderer.CompositionLayout layout,
            float previewScale,
            float canvasCenterX,
            float canvasCenterY,
            int[] screenX,
            int[] screenY,
            int[] screenW,
            int[] screenH,
            float[] screenXF,
            float[] screenYF,
            float[] screenWF,
            float[] screenHF
    ) {
        // Clearing first leaves elements missing from the layout at zero size, which the other
        // methods treat as absent.
        clearElementRects(screenX, screenY, screenW, screenH, screenXF, screenYF, screenWF, screenHF);
        if (layout == null) {
            return;
        }

        for (LabelCompositionRenderer.CompositionElementLayout element : layout.elements) {
            // Only indices 0..3 fit the fixed arrays; other or null elements are ignored.
            if (element == null || element.index < 0 || element.index >= 4) {
                continue;
            }

            LabelCompositionRenderer.CompositionRect rect = element.bgRect;
            float fx0 = canvasCenterX + rect.x * previewScale;
            float fy0 = canvasCenterY + rect.y * previewScale;
            float fx1 = canvasCenterX + rect.right() * previewScale;
            float fy1 = canvasCenterY + rect.bottom() * previewScale;

            // The int rectangle is floored and ceiled outward so it covers every touched pixel,
            // e.g. fx0 = 10.4 and fx1 = 20.2 give x 10 and width 11.
            int sx0 = (int) Math.floor(fx0);
            int sy0 = (int) Math.floor(fy0);
            int sx1 = (int) Math.ceil(fx1);
            int sy1 = (int) Math.ceil(fy1);

            int idx = element.index;
            screenXF[idx] = fx0;
            screenYF[idx] = fy0;
            // The float size is floored at 0.001 and the int size at 1, so any element in the
            // layout keeps a positive size and is never treated as absent.
            screenWF[idx] = Math.max(0.001f, fx1 - fx0);
            screenHF[idx] = Math.max(0.001f, fy1 - fy0);

            screenX[idx] = sx0;
            screenY[idx] = sy0;
            screenW[idx] = Math.max(1, sx1 - sx0);
            screenH[idx] = Math.max(1, sy1 - sy0);
        }
    }

    // Eight handle centers as x/y pairs, clockwise from the top-left corner.
    static int[] handleCenters(int x, int y, int w, int h, int outset) {
        // w/2 and h/2 use integer division, so mid handles shift left or up by half a pixel on odd
        // sizes.
        return new int[] {
                x - outset, y - outset,
                x + w / 2, y - outset,
                x + w + outset, y - outset,
                x + w + outset, y + h / 2,
                x + w + outset, y + h + outset,
                x + w / 2, y + h + outset,
                x - outset, y + h + outset,
                x - outset, y + h / 2
        };
    }

    static int handleOutset(int draw, int hit) {
        // Places handle centres far enough outside the element that both the drawn and the hit
        // squares clear its edge.
        return Math.max(draw + 3, hit + 2);
    }

    private static void clearElementRects(
            int[] screenX,
            int[] screenY,
            int[] screenW,
            int[] screenH,
            float[] screenXF,
            float[] screenYF,
            float[] screenWF,
            float[] screenHF
    ) {
        // Assumes each array has at least four entries.
        for (int i = 0; i < 4; i++) {
            screenX[i] = 0;
            screenY[i] = 0;
            screenW[i] = 0;
            screenH[i] = 0;
            screenXF[i] = 0.0f;
            screenYF[i] = 0.0f;
            screenWF[i] = 0.0f;
            screenHF[i] = 0.0f;
        }
    }
}
