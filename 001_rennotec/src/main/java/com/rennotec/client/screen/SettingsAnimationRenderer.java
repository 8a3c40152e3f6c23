/*
 * Drives the settings screen's timed open, mode-switch, stylist-open and jump-highlight effects.
 * Each method reads the wall clock or a caller-supplied progress value and either draws outlines
 * or pushes one matrix onto the GUI pose stack. When a pose method pushes, it returns true, or a
 * ModePose with pushed set, and the caller must pop that matrix after drawing. The stylist pose,
 * backdrop and foreground methods take the same panel bounds and progress t so their effects stay
 * lined up.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.GuiCompat;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

final class SettingsAnimationRenderer {
    private SettingsAnimationRenderer() {}

    static boolean active(long startedAtMs, long durationMs) {
        // True only while animations are enabled, a start time has been recorded (0 or less means
        // never started) and less than durationMs has passed, e.g. started 100 ms ago with a 250
        // ms duration.
        return UiAnimations.enabled() && startedAtMs > 0L && (System.currentTimeMillis() - startedAtMs) < durationMs;
    }

    /**
     * An unset start time counts as finished, so callers get full progress (1.0) and draw the
     * final state.
     */
    static float progress(long startedAtMs, long durationMs) {
        if (startedAtMs <= 0L) {
            return 1.0f;
        }
        float t = Mth.clamp((System.currentTimeMillis() - startedAtMs) / (float) durationMs, 0.0f, 1.0f);
        // Cubic ease-out: fast at first, slowing near the end, e.g. t = 0.5 gives 1 - 0.5³ =
        // 0.875.
        return 1.0f - (float) Math.pow(1.0f - t, 3.0);
    }

    static boolean pushScreenOpenPose(
            GuiGraphics guiGraphics,
            boolean detachedStylistActive,
            long startedAtMs,
            int frameLeft,
            int frameTop,
            int frameRight,
            int frameBottom
    ) {
        // Returning false means no matrix was pushed, so the caller must not pop one.
        if (!UiAnimations.all() || detachedStylistActive) {
            return false;
        }

        UiAnimations.OpenProfile openProfile = UiAnimations.allOpenProfile();
        float openT = UiAnimations.progress(startedAtMs, openProfile.durationMs());
        // Once the open profile's duration has elapsed, nothing is pushed and the screen draws
        // untransformed.
        if (openT >= 1.0f) {
            return false;
        }

        float e = UiAnimations.ease(openT, openProfile.curve());
        // Grows from startScale to 1 as e goes from 0 to 1. sin(e·π) is 0 at both ends, so the
        // overshoot only bulges the scale mid-way and the final scale is exactly 1.
        float scale = openProfile.startScale()
                + (1.0f - openProfile.startScale()) * e
                + openProfile.overshoot() * (float) Math.sin(e * Math.PI);
        // Vertical offset starts at slideUpPx and shrinks to 0 as e reaches 1.
        float settleY = (1.0f - e) * openProfile.slideUpPx();

        // Math.max(1, …) keeps a collapsed frame from producing a centre outside its own left or
        // top edge.
        float cx = frameLeft + Math.max(1, frameRight - frameLeft) / 2.0f;
        float cy = frameTop + Math.max(1, frameBottom - frameTop) / 2.0f;

        // Translating to the centre, scaling, then translating back scales around the frame centre
        // rather than the screen origin.
        GuiCompat.pose(guiGraphics).pushMatrix();
        GuiCompat.pose(guiGraphics).translate(cx, cy + settleY);
        GuiCompat.pose(guiGraphics).scale(scale, scale);
        GuiCompat.pose(guiGraphics).translate(-cx, -cy);
        return true;
    }

    record ModePose(boolean pushed, boolean active) {}

    static ModePose pushModePose(
            GuiGraphics guiGraphics,
            boolean modeAnimActive,
            long modeAnimStartMs,
            int frameLeft,
            int frameTop,
            int frameRight,
            int frameBottom,
            int animFromLeft,
            int animFromTop,
            int animFromRight,
            int animFromBottom
    ) {
        if (!modeAnimActive || !UiAnimations.enabled()) {
            return new ModePose(false, false);
        }

        long elapsed = System.currentTimeMillis() - modeAnimStartMs;
        // Fixed 280 ms duration, clamped to 0..1 so clock skew or a late frame cannot overshoot.
        float animT = Math.max(0.0f, Math.min(1.0f, elapsed / 280.0f));
        // Cubic ease-in-out
        float e = animT < 0.5f
                ? 4.0f * animT * animT * animT
                : 1.0f - (float) Math.pow(-2.0f * animT + 2.0f, 3.0) / 2.0f;

        int fW = Math.max(1, frameRight - frameLeft);
        int fH = Math.max(1, frameBottom - frameTop);
        int oW = Math.max(1, animFromRight - animFromLeft);
        int oH = Math.max(1, animFromBottom - animFromTop);

        // Interpolates the rectangle from the animFrom bounds to the frame bounds by the eased
        // value.
        float iLeft = animFromLeft + (frameLeft - animFromLeft) * e;
        float iTop = animFromTop + (frameTop - animFromTop) * e;
        float iW = oW + (fW - oW) * e;
        float iH = oH + (fH - oH) * e;

        // These scales map the full frame onto the interpolated rectangle. For example, with a
        // frame from 100 to 300 (fW = 200), a start rectangle from 150 to 250 and e = 0, sx = 0.5
        // and the translate is 150 − 100·0.5 = 100. Frame x 100 then lands at 150 and x 300 at
        // 250.
        float sx = iW / fW;
        float sy = iH / fH;

        GuiCompat.pose(guiGraphics).pushMatrix();
        GuiCompat.pose(guiGraphics).translate(iLeft - frameLeft * sx, iTop - frameTop * sy);
        GuiCompat.pose(guiGraphics).scale(sx, sy);
        // A matrix is pushed even on the final frame; active turns false once animT reaches 1, so
        // the caller can end the mode animation.
        return new ModePose(true, animT < 1.0f);
    }

    static void pushStylistOpenPose(
            GuiGraphics guiGraphics,
            float t,
            int panelLeft,
            int panelWidth,
            int contentTop,
            int contentBottom
    ) {
        float settle = Mth.clamp(t, 0.0f, 1.0f);
        float overshoot = (float) Math.sin(settle * Math.PI) * 0.018f;
        // Scale eases from 0.935 to 1.0 plus a bump of up to 0.018 mid-way, e.g. t = 0.5 gives
        // 0.9675 + 0.018 = 0.9855.
        float scale = 0.935f + 0.065f * settle + overshoot;
        float cx = panelLeft + panelWidth / 2.0f;
        float cy = (contentTop + contentBottom) / 2.0f;
        GuiCompat.pose(guiGraphics).pushMatrix();
        GuiCompat.pose(guiGraphics).translate(cx, cy);
        GuiCompat.pose(guiGraphics).scale(scale, scale);
        GuiCompat.pose(guiGraphics).translate(-cx, -cy);
    }

    static void renderStylistOpenBackdrop(
            GuiGraphics guiGraphics,
            float t,
            int panelLeft,
            int panelRight,
            int contentTop,
            int contentBottom
    ) {
        int x0 = panelLeft;
        int y0 = contentTop;
        int x1 = panelRight;
        int y1 = contentBottom;
        int cx = (x0 + x1) / 2;
        int cy = (y0 + y1) / 2;

        // Runs 15% faster than t and is capped at 1, so the frame reaches full size at t ≈ 0.87;
        // cubic ease-out as in progress().
        float frameT = 1.0f - (float) Math.pow(1.0f - Math.min(1.0f, t * 1.15f), 3.0);
        // Half-extents grow from 30% to 52% of the panel width and from 26% to 52% of its height.
        // The next lines keep them at least 10 px inside the panel.
        int halfW = Math.round((x1 - x0) * (0.30f + 0.22f * frameT));
        int halfH = Math.round((y1 - y0) * (0.26f + 0.26f * frameT));
        int fx0 = Math.max(x0 + 10, cx - halfW);
        int fx1 = Math.min(x1 - 10, cx + halfW);
        int fy0 = Math.max(y0 + 10, cy - halfH);
        int fy1 = Math.min(y1 - 10, cy + halfH);

        // Alpha fades from 78 at t = 0 toward 0. The main border keeps an alpha floor of 24, and
        // the outer ring is drawn only while pulse exceeds 20 (t below about 0.74), with its alpha
        // capped at 52.
        int pulse = Math.round((1.0f - t) * 78.0f);
        // Packs ARGB with the alpha in the top byte over a fixed RGB colour.
        int border = (Math.max(24, pulse) << 24) | 0x4CAEFF;
        GuiCompat.renderOutline(guiGraphics, fx0, fy0, Math.max(1, fx1 - fx0), Math.max(1, fy1 - fy0), border);
        if (pulse > 20) {
            GuiCompat.renderOutline(
                    guiGraphics,
                    fx0 - 2,
                    fy0 - 2,
                    Math.max(1, (fx1 - fx0) + 4),
                    Math.max(1, (fy1 - fy0) + 4),
                    (Math.min(52, pulse) << 24) | 0x4CAEFF
            );
        }
    }

    static void renderStylistOpenForeground(
            GuiGraphics guiGraphics,
            float t,
            int panelLeft,
            int panelRight,
            int contentTop,
            int contentBottom
    ) {
        int x0 = panelLeft;
        int y0 = contentTop;
        int x1 = panelRight;
        int y1 = contentBottom;

        // The flash fades from alpha 54 to 0 while the inset grows from 5 to 13 px, so the outline
        // contracts inward as it fades.
        int flashAlpha = Math.round((1.0f - t) * 54.0f);
        if (flashAlpha > 0) {
            int inset = Math.round(5.0f + 8.0f * t);
            int w = Math.max(1, (x1 - x0) - inset * 2);
            int h = Math.max(1, (y1 - y0) - inset * 2);
            GuiCompat.renderOutline(
                    guiGraphics,
                    x0 + inset,
                    y0 + inset,
                    w,
                    h,
                    (flashAlpha << 24) | 0x9DCCFF
            );
            // The inner ring appears only while flashAlpha exceeds 28, roughly the first half of
            // the animation.
            int innerAlpha = Math.max(0, flashAlpha - 28);
            if (innerAlpha > 0) {
                GuiCompat.renderOutline(
                        guiGraphics,
                        x0 + inset + 4,
                        y0 + inset + 4,
                        Math.max(1, w - 8),
                        Math.max(1, h - 8),
                        (innerAlpha << 24) | 0x4CAEFF
                );
            }
        }
    }

    /** Returns true once the highlight has expired. */
    static boolean renderJumpHighlight(
            GuiGraphics guiGraphics,
            long untilMs,
            int baseX,
            int baseY,
            int width,
            int height,
            int contentScroll,
            int contentTop,
            int contentBottom
    ) {
        // No highlight is set or the position is invalid; this is reported as not expired, so
        // nothing gets cleared.
        if (untilMs <= 0L || baseX < 0 || baseY < 0) {
            return false;
        }

        long remaining = untilMs - System.currentTimeMillis();
        if (remaining <= 0L) {
            // True signals the caller to clear its highlight state.
            return true;
        }

        // Converts the content-space y to screen space; a highlight scrolled fully out of the
        // visible band is skipped but kept alive.
        int y = baseY - contentScroll;
        if (y + height < contentTop || y > contentBottom) {
            return false;
        }

        // Stays fully opaque until the last second, then fades linearly, e.g. 500 ms remaining
        // gives round(127.5) = 128.
        float t = Mth.clamp(remaining / 1000.0f, 0.0f, 1.0f);
        int alpha = Mth.clamp(Math.round(255.0f * t), 0, 255);
        UiRenderUtil.renderThickOutline(guiGraphics, baseX, y, width, height, (alpha << 24) | 0xFFFFFF, 2);
        return false;
    }
}
