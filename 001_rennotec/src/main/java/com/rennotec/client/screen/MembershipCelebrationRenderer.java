/*
 * Draws a timed membership celebration from many small filled rectangles on GuiGraphics. render
 * takes a variant and an effect time in seconds. Variants 3 and up go to
 * MembershipPathCelebrationRenderer. Lower variants draw a faint band of rings, then one of the
 * swirl, aurora or constellation effects, then a shared burst ring and particles. Each effect runs
 * on ease curves over time windows. ring, line and light turn shapes into axis-aligned fills, and
 * color packs the eased alpha into ARGB.
 */
package com.rennotec.client.screen;

import net.minecraft.client.gui.GuiGraphics;

/** GPU-independent celebration effects using sparse raster layers. */
final class MembershipCelebrationRenderer {
    private static final double TAU = Math.PI * 2.0;

    private MembershipCelebrationRenderer() {}

    static void render(
            GuiGraphics g, int variant, int cx, int cy, double radius, double time) {
        if (variant >= 3) {
            MembershipPathCelebrationRenderer.render(g, variant, cx, cy, radius, time);
            return;
        }
        // intro ramps up over the first 0.45 s and settle runs from 1.8 s to 3.0 s, so the band's
        // alpha rises to 0.018 and then drops to 40% of that, 0.0072.
        double intro = ease(time / 0.45);
        double settle = ease((time - 1.8) / 1.2);
        for (int band = 20; band > 0; band--) {
            // Band 20 sits at 1.15 × radius and band 1 at 0.295 × radius, stepping 0.045 × radius
            // per band.
            double r = radius * (0.25 + band * 0.045);
            ring(
                    g,
                    cx,
                    cy,
                    r,
                    0.58,
                    0xD6A84F,
                    intro * (1.0 - settle * 0.6) * 0.018,
                    3);
        }
        switch (variant) {
            case 1 -> aurora(g, cx, cy, radius, time);
            case 2 -> constellation(g, cx, cy, radius, time);
            default -> swirl(g, cx, cy, radius, time);
        }
        // Shared finale: an expanding ring plus radial particles that fade out as they settle.
        double burst = ease((time - 1.5) / 0.9);
        // The ring is drawn only while the burst is mid-flight, from 1.5 s to 2.4 s, growing
        // outward from 30 px by up to radius as its alpha falls from 0.7 to zero.
        if (burst > 0.0 && burst < 1.0) {
            ring(
                    g,
                    cx,
                    cy,
                    30 + radius * burst,
                    0.72,
                    0xFFE6AF,
                    (1.0 - burst) * 0.7,
                    2);
        }
        for (int i = 0; i < 42; i++) {
            // Even and odd particles drift in opposite directions at 0.1 rad/s around their fixed
            // spread angle.
            double angle = i * 2.399963 + time * (i % 2 == 0 ? 0.1 : -0.1);
            // Each particle starts up to 0.21 s late, from (i % 7) × 0.035, and travels over 1.35
            // s, so the burst does not move as one ring.
            double travel = ease((time - 1.5 - (i % 7) * 0.035) / 1.35);
            double r = 24 + radius * travel * (0.5 + (i % 9) / 10.0);
            // Final distance is 24 px plus 0.5 to 1.3 × radius depending on i % 9; alpha follows
            // sin(travel·π), zero at launch and landing and 0.65 at the midpoint, and y is
            // squashed by 0.6 to match the ring aspect.
            double alpha = Math.sin(travel * Math.PI) * 0.65;
            light(
                    g,
                    cx + Math.cos(angle) * r,
                    cy + Math.sin(angle) * r * 0.6,
                    1,
                    (i % 3 == 0) ? 0xB9DFFF : 0xFFE4A0,
                    alpha);
        }
    }

    private static void swirl(GuiGraphics g, int cx, int cy, double radius, double t) {
        // head is how far along the path the arms have been drawn, reaching full width at 1.65 s;
        // fade removes them between 1.85 s and 2.85 s.
        double head = ease(t / 1.65);
        double fade = 1.0 - ease((t - 1.85) / 1.0);
        for (int arm = 0; arm < 2; arm++) {
            for (int j = 0; j < 240; j++) {
                double u = j / 239.0;
                // Samples beyond the head end the loop, so each arm grows from the left edge (u =
                // 0, x = cx − radius) toward the right.
                if (u > head) {
                    break;
                }
                // The two arms are half a turn apart and each winds three full turns along the
                // path; depth > 0 marks the front of the coil, drawn larger and slightly brighter.
                double angle = u * TAU * 3.0 - t * 5.0 + arm * Math.PI;
                double depth = Math.sin(angle);
                // The coil width shrinks to 30% between 1.35 s and 1.95 s.
                double coil = radius * 0.075 * (1.0 - ease((t - 1.35) / 0.6) * 0.7);
                double vertical = MembershipPathCelebrationRenderer.pathY(u, true) * radius + depth * coil;
                // Samples within 0.5 of the head stay brightest and older ones fall to 0.25, e.g.
                // head 1.0 and u 0.25 give 1 − 0.75/0.5 < 0, so 0.25.
                double trail = 0.25 + 0.75 * Math.max(0, 1.0 - (head - u) / 0.5);
                light(
                        g,
                        cx + (u * 2.0 - 1.0) * radius + Math.cos(angle) * coil,
                        cy + vertical,
                        depth > 0 ? 2 : 1,
                        arm == 0 ? 0xFFCF77 : 0xB6D8FF,
                        trail * fade * ease(t / 0.3) * (0.55 + depth * 0.15));
            }
        }
    }

    private static void aurora(GuiGraphics g, int cx, int cy, double radius, double t) {
        // open lifts all three ribbons by 0.45 × radius between 1.8 s and 3.0 s, while alpha fades
        // in over 0.4 s and out from 2.0 s to 3.2 s.
        double open = ease((t - 1.8) / 1.2);
        double alpha = ease(t / 0.4) * (1.0 - ease((t - 2.0) / 1.2));
        for (int ribbon = 0; ribbon < 3; ribbon++) {
            int rgb = ribbon == 0 ? 0x69CCCA : (ribbon == 1 ? 0x9B9CE8 : 0xF1CD83);
            for (int i = 0; i < 180; i++) {
                double u = i / 179.0;
                double x = cx + (u * 2.0 - 1.0) * radius;
                double wave = Math.sin(u * 13.0 + t * 1.4 + ribbon * 0.7) * 0.035;
                double y = cy + (MembershipPathCelebrationRenderer.pathY(u, true) + wave) * radius
                        + (ribbon - 1) * 5 - open * radius * 0.45;
                // strength is 0.35 at both ends of the path and 1.0 at its middle.
                double strength = (0.35 + 0.65 * Math.sin(u * Math.PI)) * alpha;
                // Eight layers are stacked 4 px apart going up, drawn top first, with alpha from
                // 0.03 at the top to 0.10 at the baseline; each column is at least 2 px wide, or
                // radius/60 rounded up.
                for (int layer = 7; layer >= 0; layer--) {
                    int px = (int) Math.round(x);
                    int py = (int) Math.round(y - layer * 4);
                    g.fill(
                            px,
                            py,
                            px + Math.max(2, (int) Math.ceil(radius / 60.0)),
                            py + 5,
                            color(rgb, strength * (0.10 - layer * 0.01)));
                }
                light(g, x, y, 1, rgb, strength * 0.5);
            }
        }
    }

    private static void constellation(GuiGraphics g, int cx, int cy, double radius, double t) {
        // The constellation fades only to 15% between 2.1 s and 3.2 s instead of vanishing.
        double fade = 1.0 - ease((t - 2.1) / 1.1) * 0.85;
        // Thirteen stars sit at u = 0, 1/12 … 1, and each segment to the next star grows over 0.35
        // s. Each star starts 0.085 s after the previous one, so star 12 begins at about 1.12 s.
        for (int i = 0; i <= 12; i++) {
            double u = i / 12.0;
            double x = cx + (u * 2.0 - 1.0) * radius;
            double y = cy + MembershipPathCelebrationRenderer.pathY(u, false) * radius;
            double progress = ease((t - 0.1 - i * 0.085) / 0.35);
            // The last star has no following segment.
            if (i < 12) {
                double next = (i + 1) / 12.0;
                double nextX = cx + (next * 2.0 - 1.0) * radius;
                double nextY = cy + MembershipPathCelebrationRenderer.pathY(next, false) * radius;
                line(
                        g,
                        x,
                        y,
                        x + (nextX - x) * progress,
                        y + (nextY - y) * progress,
                        0xAACCEB,
                        progress * fade * 0.5);
            }
            light(g, x, y, i % 3 == 0 ? 2 : 1, 0xFFE4AA, progress * fade);
        }
    }

    /**
     * Plots 160 evenly spaced size × size squares on an ellipse whose vertical radius is radius ×
     * aspect, so at large radii the dots do not touch.
     */
    private static void ring(
            GuiGraphics g,
            double cx,
            double cy,
            double radius,
            double aspect,
            int rgb,
            double alpha,
            int size) {
        if (alpha < 0.004) {
            return;
        }
        for (int i = 0; i < 160; i++) {
            double angle = i * TAU / 160.0;
            int x = (int) Math.round(cx + Math.cos(angle) * radius);
            int y = (int) Math.round(cy + Math.sin(angle) * radius * aspect);
            g.fill(x, y, x + size, y + size, color(rgb, alpha));
        }
    }

    private static void line(
            GuiGraphics g,
            double x,
            double y,
            double endX,
            double endY,
            int rgb,
            double alpha) {
        // One step per pixel of the longer axis, at least one, so a zero-length segment still
        // plots its start point.
        int steps = Math.max(1, (int) Math.ceil(Math.max(
                Math.abs(endX - x), Math.abs(endY - y))));
        for (int i = 0; i <= steps; i++) {
            int px = (int) Math.round(x + (endX - x) * i / steps);
            int py = (int) Math.round(y + (endY - y) * i / steps);
            g.fill(px, py, px + 1, py + 1, color(rgb, alpha));
        }
    }

    /**
     * Draws a glow as three centred squares: a halo 3 px wider on each side at 4.5% of alpha, a
     * ring 1 px wider at 14%, and a core 2 × size px across at full alpha.
     */
    static void light(
            GuiGraphics g,
            double x,
            double y,
            int size,
            int rgb,
            double alpha) {
        if (alpha < 0.004) {
            return;
        }
        int px = (int) Math.round(x);
        int py = (int) Math.round(y);
        g.fill(px - size - 3, py - size - 3, px + size + 3, py + size + 3, color(rgb, alpha * 0.045));
        g.fill(px - size - 1, py - size - 1, px + size + 1, py + size + 1, color(rgb, alpha * 0.14));
        g.fill(px - size, py - size, px + size, py + size, color(rgb, alpha));
    }

    /**
     * Smoothstep after clamping to [0, 1], so 0.25 gives 0.15625 and anything outside the range
     * pins to 0 or 1; callers rely on the clamp to build windows like ease((t − start) / length).
     */
    static double ease(double value) {
        double clamped = Math.max(0, Math.min(1, value));
        return clamped * clamped * (3.0 - 2.0 * clamped);
    }

    /**
     * Clamps alpha to [0, 1] and scales it to 0–255 for the top byte, e.g. 0.5 → 128 → 0x80; bits
     * of rgb above the low 24 are dropped.
     */
    static int color(int rgb, double alpha) {
        return ((int) Math.round(Math.max(0, Math.min(1, alpha)) * 255.0) << 24) | (rgb & 0xFFFFFF);
    }
}
