/*
 * Animates a surface moving from an old screen rectangle to a new one. It builds a
 * scale-and-translate Transform that, applied to the new rectangle, first reproduces the old one
 * and then eases to identity. start records both FrameSnapshots, the duration, the window's GUI
 * size and the start time. Per-frame queries (transform, currentVisualFrame) go through active(),
 * which resets all state once animations are disabled or the time is up. FrameSnapshot holds edge
 * coordinates already multiplied by the screen scale, and Transform can convert its translation
 * back by dividing that scale out.
 */
package com.rennotec.client.screen;

import net.minecraft.util.Mth;

final class UiSurfaceScaleTransition {
    private static final float EPSILON = 0.0001F;

    private FrameSnapshot from = FrameSnapshot.empty();
    private FrameSnapshot to = FrameSnapshot.empty();
    private long startMs;
    private long durationMs;
    private int actualGuiWidth = -1;
    private int actualGuiHeight = -1;
    private boolean active;

    /**
     * Has a side effect: when the transition is disabled or finished it resets everything, so
     * later matchesWindow calls return false.
     */
    boolean active() {
        if (!active || !UiAnimations.enabled()) {
            reset();
            return false;
        }
        if (elapsedProgress() >= 1.0F) {
            reset();
            return false;
        }
        return true;
    }

    void start(FrameSnapshot from, FrameSnapshot to, long durationMs, int actualGuiWidth, int actualGuiHeight) {
        // No animation is started for invalid rectangles, or for ones whose every edge is within
        // half a unit of the target; any earlier transition is cleared instead.
        if (!UiAnimations.enabled() || from == null || to == null || !from.valid() || !to.valid() || from.sameAs(to)) {
            reset();
            return;
        }
        this.from = from;
        this.to = to;
        // Duration is floored at 1 ms so elapsedProgress never divides by zero.
        this.durationMs = Math.max(1L, durationMs);
        this.actualGuiWidth = actualGuiWidth;
        this.actualGuiHeight = actualGuiHeight;
        this.startMs = System.currentTimeMillis();
        this.active = true;
    }

    void reset() {
        this.active = false;
        this.startMs = 0L;
        this.durationMs = 0L;
        this.actualGuiWidth = -1;
        this.actualGuiHeight = -1;
        this.from = FrameSnapshot.empty();
        this.to = FrameSnapshot.empty();
    }

    /**
     * Reads the flag directly without the expiry check in active(). Callers use it to tell whether
     * the GUI size recorded at start still holds.
     */
    boolean matchesWindow(int actualGuiWidth, int actualGuiHeight) {
        return active
                && this.actualGuiWidth == actualGuiWidth
                && this.actualGuiHeight == actualGuiHeight;
    }

    Transform transform() {
        return active() ? transformAtProgress(easedProgress()) : Transform.identity();
    }

    FrameSnapshot currentVisualFrame() {
        // Returns the rectangle as currently drawn, or an empty (invalid) snapshot when no
        // transition runs.
        return active() ? to.transformed(transformAtProgress(easedProgress())) : FrameSnapshot.empty();
    }

    Transform transformAtProgress(float progress) {
        return transformBetween(from, to, progress);
    }

    /**
     * At t=0 the scale is from/to size and the centre is from's centre; at t=1 both reach 1 and
     * to's centre, which gives identity. Example: from (0,0,100,50) to (0,0,200,100) gives scale
     * 0.5 and centre 50 at t=0, so translateX = 50-100*0.5 = 0 and to maps onto (0,0,100,50).
     */
    static Transform transformBetween(FrameSnapshot from, FrameSnapshot to, float progress) {
        if (!from.valid() || !to.valid()) {
            return Transform.identity();
        }

        float t = Mth.clamp(progress, 0.0F, 1.0F);
        float startScaleX = from.width() / to.width();
        float startScaleY = from.height() / to.height();
        float scaleX = Mth.lerp(t, startScaleX, 1.0F);
        float scaleY = Mth.lerp(t, startScaleY, 1.0F);
        float centerX = Mth.lerp(t, from.centerX(), to.centerX());
        float centerY = Mth.lerp(t, from.centerY(), to.centerY());
        return Transform.fromCenter(scaleX, scaleY, centerX, centerY, to.centerX(), to.centerY());
    }

    private float easedProgress() {
        return smootherStep(elapsedProgress());
    }

    private float elapsedProgress() {
        // Inactive or zero duration reports completion, which makes active() reset.
        if (!active || durationMs <= 0L) {
            return 1.0F;
        }
        return Mth.clamp((System.currentTimeMillis() - startMs) / (float) durationMs, 0.0F, 1.0F);
    }

    /**
     * Standard smootherstep polynomial 6x^5-15x^4+10x^3. It maps 0 to 0, 0.5 to 0.5 and 1 to 1,
     * with zero slope and curvature at both ends.
     */
    static float smootherStep(float t) {
        float x = Mth.clamp(t, 0.0F, 1.0F);
        return x * x * x * (x * (x * 6.0F - 15.0F) + 10.0F);
    }

    /**
     * Returns false until the caller's previous size has been initialised, even when the numbers
     * match.
     */
    static boolean sameWindowDimensions(boolean previousInitialized, int previousActualW, int previousActualH, int actualW, int actualH) {
        return previousInitialized && previousActualW == actualW && previousActualH == actualH;
    }

    record FrameSnapshot(float left, float top, float right, float bottom) {
        static FrameSnapshot empty() {
            return new FrameSnapshot(0.0F, 0.0F, 0.0F, 0.0F);
        }

        /**
         * The screen scale is floored at 0.01 so a zero or negative scale cannot collapse the
         * rectangle.
         */
        static FrameSnapshot fromLogicalBounds(int left, int top, int right, int bottom, float screenScale) {
            float scale = Math.max(0.01F, screenScale);
            return new FrameSnapshot(left * scale, top * scale, right * scale, bottom * scale);
        }

        static FrameSnapshot fromLogicalRect(int x, int y, int w, int h, float screenScale) {
            // Width and height are raised to at least 1, so the result is always valid for
            // non-negative scales.
            return fromLogicalBounds(x, y, x + Math.max(1, w), y + Math.max(1, h), screenScale);
        }

        /**
         * Needs strictly positive extent in both axes; empty() is therefore invalid.
         */
        boolean valid() {
            return right > left + EPSILON && bottom > top + EPSILON;
        }

        float width() {
            // Floored at EPSILON so the ratios in transformBetween and uniformFitScaleTo never
            // divide by zero.
            return Math.max(EPSILON, right - left);
        }

        float height() {
            return Math.max(EPSILON, bottom - top);
        }

        float centerX() {
            return (left + right) * 0.5F;
        }

        float centerY() {
            return (top + bottom) * 0.5F;
        }

        /**
         * Takes the smaller axis ratio so the whole rectangle fits, clamped to 0.05..4. Example:
         * 100x50 against 200x200 gives min(0.5, 0.25) = 0.25. An invalid target yields 1.
         */
        float uniformFitScaleTo(FrameSnapshot target) {
            if (target == null || !target.valid()) {
                return 1.0F;
            }

            float scaleX = width() / target.width();
            float scaleY = height() / target.height();
            return Mth.clamp(Math.min(scaleX, scaleY), 0.05F, 4.0F);
        }

        /**
         * Each edge may differ by less than half a unit; null is never the same.
         */
        boolean sameAs(FrameSnapshot other) {
            return other != null
                    && Math.abs(left - other.left) < 0.5F
                    && Math.abs(top - other.top) < 0.5F
                    && Math.abs(right - other.right) < 0.5F
                    && Math.abs(bottom - other.bottom) < 0.5F;
        }

        FrameSnapshot transformed(Transform transform) {
            Transform t = transform != null ? transform : Transform.identity();
            return new FrameSnapshot(left * t.scaleX() + t.translateX(), top * t.scaleY() + t.translateY(),
                    right * t.scaleX() + t.translateX(), bottom * t.scaleY() + t.translateY());
        }
    }

    record Transform(float translateX, float translateY, float scaleX, float scaleY) {
        static Transform identity() {
            return new Transform(0.0F, 0.0F, 1.0F, 1.0F);
        }

        /**
         * The translation is chosen so the target centre lands on the visual centre: target*s +
         * translate = visual. Scales are floored at 0.01.
         */
        static Transform fromCenter(float scaleX, float scaleY,
                                    float visualCenterX, float visualCenterY,
                                    float targetCenterX, float targetCenterY) {
            float sx = Math.max(0.01F, scaleX);
            float sy = Math.max(0.01F, scaleY);
            return new Transform(visualCenterX - targetCenterX * sx, visualCenterY - targetCenterY * sy, sx, sy);
        }

        boolean identityLike() {
            return Math.abs(translateX) < EPSILON
                    && Math.abs(translateY) < EPSILON
                    && Math.abs(scaleX - 1.0F) < EPSILON
                    && Math.abs(scaleY - 1.0F) < EPSILON;
        }

        /**
         * Divides out the screen scale to turn the translation back into logical GUI units.
         */
        float logicalTranslateX(float screenScale) {
            return translateX / Math.max(0.01F, screenScale);
        }

        float logicalTranslateY(float screenScale) {
            return translateY / Math.max(0.01F, screenScale);
        }
    }
}
