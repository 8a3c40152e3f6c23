/*
 * Draws the label composer canvas: the checkerboard or tinted background with its center and snap
 * guides, the zoom badge, per-shape element outlines, selection and marquee overlays, and resize
 * handles. Every method is a static helper that draws straight into the given GuiGraphics from
 * rectangles the caller has already computed, and keeps no state between calls. Handle drawing is
 * passed in as a HandleRenderer callback, so the overlay methods only decide whether and around
 * which rectangle handles appear. Non-rectangular outlines are drawn one pixel at a time through
 * drawLine, which drawEllipseOutline also uses.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.label.compose.ShapeElement;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

final class SettingsComposerCanvasRenderer {
    private SettingsComposerCanvasRenderer() {
    }

    @FunctionalInterface
    interface HandleRenderer {
        void render(GuiGraphics g, int x, int y, int w, int h, boolean[] visibleMask);
    }

    /**
     * Places the badge against the top-right of the canvas, 6 px in from the right edge and 4 px
     * above the top. The badge width follows the text plus 5 px padding each side. If badgeRect
     * has at least four slots, x, y, w, h are written back so the caller can hit-test clicks. For
     * example, zoom 1.25 gives "125%".
     */
    static void renderZoomBadge(GuiGraphics g, Font font, float zoom,
            int canvasX, int canvasY, int canvasW, int mouseX, int mouseY,
            int[] badgeRect) {
        String zoomText = Math.round(zoom * 100.0f) + "%";
        int textW = font.width(zoomText);
        int pad = 5;
        int badgeW = textW + pad * 2;
        int badgeH = 14;
        int badgeX = canvasX + canvasW - badgeW - 6;
        int badgeY = canvasY - 4;
        if (badgeRect != null && badgeRect.length >= 4) {
            badgeRect[0] = badgeX;
            badgeRect[1] = badgeY;
            badgeRect[2] = badgeW;
            badgeRect[3] = badgeH;
        }

        // Both edges count as inside, so the hover area is one pixel wider and taller than the
        // filled area.
        boolean hovered = mouseX >= badgeX && mouseX <= badgeX + badgeW
                && mouseY >= badgeY && mouseY <= badgeY + badgeH;
        // A small tolerance keeps float drift near 1.0 from counting as zoomed; when neither
        // zoomed nor hovered, the fill and outline colors have zero alpha and draw nothing
        // visible.
        boolean zoomed = Math.abs(zoom - 1.0f) > 0.0001f;
        int fill = hovered ? 0x22FFFFFF : zoomed ? 0x14FFFFFF : 0;
        g.fill(badgeX, badgeY, badgeX + badgeW, badgeY + badgeH, fill);
        GuiCompat.renderOutline(g, badgeX, badgeY, badgeW, badgeH,
                hovered ? 0xFF888888 : 0);
        // Zoomed blue takes precedence over hover white, so a zoomed badge keeps its color under
        // the mouse.
        int color = zoomed
                ? 0xFF4C9AFF
                : hovered ? 0xFFFFFFFF : 0xFFBFC7D0;
        // Centers a 9 px text line in the 14 px badge: (14 - 9) / 2 + 1 = 3 px from the top.
        g.drawString(font, Component.literal(zoomText), badgeX + pad,
                badgeY + (badgeH - 9) / 2 + 1, color, false);
    }

    static void renderBackground(GuiGraphics g, int x, int y, int w, int h,
            boolean checkerboard, int checkerTile,
            boolean centerGuides, int centerX, int labelGuideY,
            float snapGX, float snapGY) {
        if (checkerboard) {
            // Clamped to at least 1 so a zero or negative tile size cannot make the loops step by
            // zero and never end.
            int tile = Math.max(1, checkerTile);
            for (int cy = y; cy < y + h; cy += tile) {
                // The last row and column are clipped to the canvas edge so partial tiles never
                // spill outside.
                int th = Math.min(tile, y + h - cy);
                for (int cx = x; cx < x + w; cx += tile) {
                    int tw = Math.min(tile, x + w - cx);
                    // Parity comes from tile indices relative to the canvas origin, so the pattern
                    // stays anchored to the canvas top-left. With tile 8, the cell at offset (16,
                    // 8) gives 2 + 1 = 3, which is odd and draws the lighter color.
                    int parity = ((cy - y) / tile + (cx - x) / tile) & 1;
                    g.fill(cx, cy, cx + tw, cy + th,
                            parity == 0 ? 0xFFC8C8C8 : 0xFFF0F0F0);
                }
            }
        } else {
            g.fill(x, y, x + w, y + h, 0x26000000);
        }
        GuiCompat.renderOutline(g, x, y, w, h, 0x30FFFFFF);

        // Guides are drawn after the fill and outline so they sit on top of the background.
        renderGuides(g, x, y, w, h, checkerboard,
                centerGuides, centerX, labelGuideY, snapGX, snapGY);
    }

    /**
     * bounds holds x, y, w, h; 2 px of padding per side grows w and h by 4, and handles are drawn
     * around this padded rectangle with every handle shown.
     */
    static void renderMultiSelectionOutline(GuiGraphics g, int[] bounds,
            HandleRenderer handles) {
        if (bounds == null) return;
        int pad = 2;
        int x = bounds[0] - pad;
        int y = bounds[1] - pad;
        int w = bounds[2] + pad * 2;
        int h = bounds[3] + pad * 2;
        GuiCompat.renderOutline(g, x, y, w, h, 0xFF4C9AFF);
        if (handles != null) handles.render(g, x, y, w, h, null);
    }

    /**
     * marqueeR holds x, y, w, h; a faint translucent fill is drawn first, then a more opaque
     * outline over it.
     */
    static void renderMarqueeOverlay(GuiGraphics g, int[] marqueeR) {
        if (marqueeR == null) return;
        int x = marqueeR[0];
        int y = marqueeR[1];
        int w = marqueeR[2];
        int h = marqueeR[3];
        g.fill(x, y, x + w, y + h, 0x204C9AFF);
        GuiCompat.renderOutline(g, x, y, w, h, 0xCC4C9AFF);
    }

    /**
     * centers is a flat array of x, y pairs, and pair i / 2 maps to visibleMask[i / 2]. Handles
     * beyond the mask length, or with a null mask, are always drawn. With handle 3, the light
     * square is 7 px wide inside a 9 px dark ring.
     */
    static void renderHandles(GuiGraphics g, int[] centers, int handle,
            boolean[] visibleMask) {
        if (centers == null) return;
        for (int i = 0; i < centers.length; i += 2) {
            int idx = i / 2;
            if (visibleMask != null && idx < visibleMask.length && !visibleMask[idx]) {
                continue;
            }
            int cx = centers[i];
            int cy = centers[i + 1];
            GuiCompat.renderOutline(g, cx - handle - 1, cy - handle - 1,
                    handle * 2 + 3, handle * 2 + 3, 0xFF0A1422);
            g.fill(cx - handle, cy - handle,
                    cx + handle + 1, cy + handle + 1, 0xFFEAF4FF);
            GuiCompat.renderOutline(g, cx - handle, cy - handle,
                    handle * 2 + 1, handle * 2 + 1, 0xFF1E3455);
        }
    }

    /**
     * Only one outline style applies, in order of precedence: selected, hovered, marquee
     * candidate, then a faint white outline that is drawn only when the checkerboard is off. A
     * selected element gets a translucent halo 1 px outside its solid outline. Handles appear only
     * for the primary element of a single-element selection.
     */
    static void renderElementSelectionOverlay(GuiGraphics g, int x, int y, int w, int h,
            ShapeElement.Type shapeType, int shapeRotationDeg,
            boolean selected, boolean primary, boolean hover,
            boolean marqueeCandidate, boolean checkerboard,
            int selectionSize,
            boolean[] handleVisibility,
            HandleRenderer handles) {
        if (selected) {
            renderElementOutline(g, x - 1, y - 1, w + 2, h + 2,
                    shapeType, shapeRotationDeg, 0x404C9AFF);
            renderElementOutline(g, x, y, w, h, shapeType, shapeRotationDeg,
                    0xFF4C9AFF);
        } else if (hover) {
            renderElementOutline(g, x, y, w, h, shapeType, shapeRotationDeg,
                    0x664C9AFF);
        } else if (marqueeCandidate) {
            renderElementOutline(g, x, y, w, h, shapeType, shapeRotationDeg,
                    0xAA4C9AFF);
        } else if (!checkerboard) {
            renderElementOutline(g, x, y, w, h, shapeType, shapeRotationDeg,
                    0x50FFFFFF);
        }

        if (selected && primary && selectionSize == 1 && handles != null) {
            handles.render(g, x, y, w, h, handleVisibility);
        }
    }

    static void renderElementOutline(GuiGraphics g,
            int x, int y, int w, int h,
            ShapeElement.Type type, int rotationDeg, int color) {
        // A null type falls back to a plain rectangle, the same as SQUARE and any type not matched
        // below.
        if (type == null || type == ShapeElement.Type.SQUARE) {
            GuiCompat.renderOutline(g, x, y, w, h, color);
            return;
        }
        switch (type) {
            // Vertices sit at the edge midpoints; the right and bottom use x + w - 1 and y + h - 1
            // so the lines stay on the last pixel inside the box.
            case DIAMOND -> {
                int cx = x + w / 2;
                int cy = y + h / 2;
                int xr = x + w - 1;
                int yb = y + h - 1;
                drawLine(g, cx, y, xr, cy, color);
                drawLine(g, xr, cy, cx, yb, color);
                drawLine(g, cx, yb, x, cy, color);
                drawLine(g, x, cy, cx, y, color);
            }
            case CIRCLE -> drawEllipseOutline(g, x, y, w, h, color);
            case TRIANGLE -> {
                int cx = x + w / 2;
                int cy = y + h / 2;
                int xr = x + w - 1;
                int yb = y + h - 1;
                int ax, ay, b1x, b1y, b2x, b2y;
                // Rotation is normalized into 0 to 359, so -90 becomes 270. Only exactly 90, 180
                // and 270 rotate the triangle; any other value, such as 45, draws it apex-up. At
                // 90 the apex points right.
                switch ((rotationDeg % 360 + 360) % 360) {
                    case 90 -> { ax = xr; ay = cy; b1x = x; b1y = y; b2x = x; b2y = yb; }
                    case 180 -> { ax = cx; ay = yb; b1x = xr; b1y = y; b2x = x; b2y = y; }
                    case 270 -> { ax = x; ay = cy; b1x = xr; b1y = yb; b2x = xr; b2y = y; }
                    default -> { ax = cx; ay = y; b1x = x; b1y = yb; b2x = xr; b2y = yb; }
                }
                drawLine(g, ax, ay, b1x, b1y, color);
                drawLine(g, b1x, b1y, b2x, b2y, color);
                drawLine(g, b2x, b2y, ax, ay, color);
            }
            default -> GuiCompat.renderOutline(g, x, y, w, h, color);
        }
    }

    /**
     * Center guides are 2 px bands, drawn only when their coordinate lies within the canvas; they
     * are dark on the light checkerboard and light otherwise. A non-finite snap coordinate such as
     * NaN means no snap line, while finite values draw a 1 px blue line inset 4 px from both
     * canvas ends.
     */
    private static void renderGuides(GuiGraphics g, int x, int y, int w, int h,
            boolean checkerboard, boolean centerGuides,
            int centerX, int labelGuideY,
            float snapGX, float snapGY) {
        if (centerGuides) {
            int guideColor = checkerboard ? 0xB0202020 : 0xB0E8E8E8;
            if (centerX >= x && centerX <= x + w) {
                g.fill(centerX - 1, y, centerX + 1, y + h, guideColor);
            }
            if (labelGuideY >= y && labelGuideY <= y + h) {
                g.fill(x, labelGuideY - 1, x + w, labelGuideY + 1, guideColor);
            }
        }

        if (Float.isFinite(snapGX)) {
            int snapX = Math.round(snapGX);
            g.fill(snapX, y + 4, snapX + 1, y + h - 4, 0xCC4C9AFF);
        }
        if (Float.isFinite(snapGY)) {
            int snapY = Math.round(snapGY);
            g.fill(x + 4, snapY, x + w - 4, snapY + 1, 0xCC4C9AFF);
        }
    }

    private static void drawEllipseOutline(GuiGraphics g,
            int x, int y, int w, int h, int color) {
        // Segment count is 0.6 times the larger side, clamped to 24 to 64: width 80 gives 48,
        // while width 20 gives 12, which is raised to 24.
        int segments = Math.max(24, Math.min(64, (int) (Math.max(w, h) * 0.6f)));
        double cx = x + w / 2.0;
        double cy = y + h / 2.0;
        // Radii use (w - 1) / 2 so the curve reaches, but does not pass, the last pixel inside the
        // box; the minimum of 1 keeps tiny boxes from collapsing to a point.
        double rx = Math.max(1.0, (w - 1) / 2.0);
        double ry = Math.max(1.0, (h - 1) / 2.0);
        // The curve starts at angle 0, the rightmost point. The loop runs through i == segments,
        // ending back at the start so the outline closes.
        int prevX = (int) Math.round(cx + rx);
        int prevY = (int) Math.round(cy);
        for (int i = 1; i <= segments; i++) {
            double theta = (Math.PI * 2.0 * i) / segments;
            int nx = (int) Math.round(cx + rx * Math.cos(theta));
            int ny = (int) Math.round(cy + ry * Math.sin(theta));
            drawLine(g, prevX, prevY, nx, ny, color);
            prevX = nx;
            prevY = ny;
        }
    }

    /**
     * Integer Bresenham line with both endpoints drawn. err tracks the drift from the ideal line,
     * and e2 decides whether x, y or both advance. A line needs at most dx + dy steps, so the
     * safety counter only bounds the loop and does not cut real lines short.
     */
    private static void drawLine(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int err = dx - dy;
        int x = x0;
        int y = y0;
        int safety = dx + dy + 2;
        while (safety-- > 0) {
            g.fill(x, y, x + 1, y + 1, color);
            if (x == x1 && y == y1) break;
            int e2 = 2 * err;
            if (e2 > -dy) {
                err -= dy;
                x += sx;
            }
            if (e2 < dx) {
                err += dx;
                y += sy;
            }
        }
    }
}
