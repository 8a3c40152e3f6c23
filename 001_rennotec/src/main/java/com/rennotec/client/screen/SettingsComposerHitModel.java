/*
 * Hit-testing for the composer canvas. Rectangle helpers work on int arrays laid out as {x, y,
 * width, height}. Element picking uses parallel float arrays of screen positions and sizes,
 * indexed through SettingsComposerSelectionModel.index. Shape elements are tested against their
 * rotated outline; all other elements use a box with a small tolerance. Handle picking scans
 * packed x,y center pairs.
 */
package com.rennotec.client.screen;

import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.ShapeElement;

import java.util.List;

import net.minecraft.util.Mth;

final class SettingsComposerHitModel {

    private SettingsComposerHitModel() {
    }

    /**
     * Null arrays and arrays shorter than four entries are ignored silently, with no error.
     */
    static void setRect(int[] rect, int x, int y, int w, int h) {
        if (rect == null || rect.length < 4) {
            return;
        }
        rect[0] = x;
        rect[1] = y;
        rect[2] = w;
        rect[3] = h;
    }

    /**
     * Edges are inclusive, and a zero or negative width or height never hits. For example, {10,
     * 20, 30, 5} accepts x from 10 to 40 and y from 20 to 25.
     */
    static boolean rectContains(int[] rect, double mouseX, double mouseY) {
        return rect != null
                && rect.length >= 4
                && rect[2] > 0
                && rect[3] > 0
                && mouseX >= rect[0]
                && mouseX <= rect[0] + rect[2]
                && mouseY >= rect[1]
                && mouseY <= rect[1] + rect[3];
    }

    static boolean previewColorHit(double mouseX, double mouseY, int[] swatchRect, int[] hexRect, int[] overlayRect) {
        return rectContains(swatchRect, mouseX, mouseY)
                || rectContains(hexRect, mouseX, mouseY)
                || rectContains(overlayRect, mouseX, mouseY);
    }

    /**
     * Kinds are scanned from last to first, so where elements overlap the later entry wins.
     * Returns the matching kind, or an empty string when nothing is hit.
     */
    static String hitElement(
            double mouseX,
            double mouseY,
            LabelComposition comp,
            List<String> kinds,
            float[] screenXF,
            float[] screenYF,
            float[] screenWF,
            float[] screenHF
    ) {
        for (int i = kinds.size() - 1; i >= 0; i--) {
            String kind = kinds.get(i);
            int idx = SettingsComposerSelectionModel.index(kind);
            // Kinds with no index, or with a zero-sized screen rect, are skipped and can never be
            // picked.
            if (idx < 0 || screenWF[idx] <= 0.0f || screenHF[idx] <= 0.0f) {
                continue;
            }
            float halfW = screenWF[idx] * 0.5f;
            float halfH = screenHF[idx] * 0.5f;
            // Tolerance is capped at 2 pixels and shrinks on thin elements. Example: a 40x8
            // element has halfH 4, so tol is min(2, 0.25 * 4) = 1.
            float tol = Math.min(2.0f, 0.25f * Math.min(halfW, halfH));
            float cx = screenXF[idx] + halfW;
            float cy = screenYF[idx] + halfH;
            Object element = comp != null ? comp.elementForKind(kind) : null;
            if (element instanceof ShapeElement shape) {
                // The mouse point is moved into coordinates centered on the element.
                float lx = (float) (mouseX - cx);
                float ly = (float) (mouseY - cy);
                if (shape.rotationDeg != 0) {
                    // Rotating by the negative angle undoes the shape's rotation, so the test
                    // below can use an unrotated outline.
                    double rad = -Math.toRadians(shape.rotationDeg);
                    double rc = Math.cos(rad);
                    double rs = Math.sin(rad);
                    float nx = (float) (lx * rc - ly * rs);
                    float ny = (float) (lx * rs + ly * rc);
                    lx = nx;
                    ly = ny;
                }
                if (shapePrimitiveContains(shape.type, lx, ly, halfW, halfH, tol)) {
                    return kind;
                }
                // A shape whose outline misses is not retried with the plain box test below.
                continue;
            }
            if (mouseX >= cx - halfW - tol
                    && mouseX <= cx + halfW + tol
                    && mouseY >= cy - halfH - tol
                    && mouseY <= cy + halfH + tol) {
                return kind;
            }
        }
        return "";
    }

    /**
     * Handle i sits at centers[2i] and centers[2i+1]. A hit is a square of half-size `handle`
     * around it. A mask shorter than the handle count treats the extra handles as visible. Returns
     * -1 when nothing is hit.
     */
    static int hitHandleIndex(double mouseX, double mouseY, int[] centers, int handle, boolean[] visibleMask) {
        for (int i = 0; i < centers.length; i += 2) {
            int handleIdx = i / 2;
            if (visibleMask != null && handleIdx < visibleMask.length && !visibleMask[handleIdx]) {
                continue;
            }
            if (Math.abs(mouseX - centers[i]) <= handle && Math.abs(mouseY - centers[i + 1]) <= handle) {
                return handleIdx;
            }
        }
        return -1;
    }

    /**
     * The point is in the shape's local, unrotated space. Every type first passes a box test
     * against the half-extents grown by tol.
     */
    private static boolean shapePrimitiveContains(ShapeElement.Type type, float lx, float ly, float halfW, float halfH, float tol) {
        float ax = halfW + tol;
        float ay = halfH + tol;
        if (Math.abs(lx) > ax || Math.abs(ly) > ay) {
            return false;
        }
        switch (type) {
            case SQUARE -> {
                return true;
            }
            case CIRCLE -> {
                if (ax <= 0.0f || ay <= 0.0f) {
                    return false;
                }
                // Ellipse test after normalizing: with ax=10 and ay=5, the point (6, 3) gives 0.36
                // + 0.36 = 0.72, which is inside.
                float nx = lx / ax;
                float ny = ly / ay;
                return nx * nx + ny * ny <= 1.0f;
            }
            case DIAMOND -> {
                if (ax <= 0.0f || ay <= 0.0f) {
                    return false;
                }
                return (Math.abs(lx) / ax) + (Math.abs(ly) / ay) <= 1.0f;
            }
            case TRIANGLE -> {
                if (ay <= 0.0f) {
                    return false;
                }
                // yT goes from 0 at the top edge (ly = -ay) to 1 at the bottom edge. The allowed
                // half-width grows with it, which makes an upward-pointing triangle. With ay=10
                // and ly=0, yT is 0.5, so xMax is half of ax.
                float yT = (ly + ay) / (2.0f * ay);
                yT = Mth.clamp(yT, 0.0f, 1.0f);
                float xMax = ax * yT;
                return Math.abs(lx) <= xMax + tol;
            }
            // Any other type falls back to the box test already passed above.
            default -> {
                return true;
            }
        }
    }
}
