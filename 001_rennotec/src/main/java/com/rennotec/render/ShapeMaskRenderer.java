/*
 * Draws circle, diamond and triangle shapes as white alpha-mask textures tinted by the blit
 * colour. drawShapeMaskBlit turns the requested size into supersampled pixel dimensions, gets a
 * mask from shapeMaskTexture, and blits it scaled back to w×h, centred on the current origin.
 * Masks are built pixel by pixel with 4×4 sub-samples. Positive inner dimensions turn the fill
 * into an outline ring, and triangles use a distance-to-edge stroke outside the inner triangle.
 * Built textures are registered with the texture manager and held in a synchronized,
 * access-ordered cache of at most 96 entries, which closes and releases entries as they are
 * evicted.
 */
package com.rennotec.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.rennotec.client.compat.CompatId;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.TextureCompat;
import com.rennotec.client.label.compose.ShapeElement;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/** Alpha-mask geometry for shape elements (circle/triangle/diamond), blitted as a textured rect
 *  tinted with the given color, with supersampling, an optional outline stroke, and a bounded LRU
 *  texture cache.
 */
final class ShapeMaskRenderer {
    private ShapeMaskRenderer() {}

    /**
     * Mask pixels per GUI unit; for example w = 10 gives a 30 px wide mask that the blit scales
     * back down.
     */
    private static final float SHAPE_MASK_SUPERSAMPLE = 3.0f;
    private static final int SHAPE_MASK_CACHE_MAX = 96;

    private static final Map<ShapeMaskKey, ShapeMaskTexture> SHAPE_MASK_CACHE =
            new LinkedHashMap<ShapeMaskKey, ShapeMaskTexture>(SHAPE_MASK_CACHE_MAX, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<ShapeMaskKey, ShapeMaskTexture> eldest) {
                    if (size() > SHAPE_MASK_CACHE_MAX) {
                        closeShapeMask(eldest.getValue());
                        return true;
                    }
                    return false;
                }
            };

    /**
     * innerW/innerH above zero request an outline. Mask sizes are clamped to 1..1024, and a SQUARE
     * or null type returns without drawing.
     */
    static void drawShapeMaskBlit(GuiGraphics g, ShapeElement.Type type, float w, float h, float innerW, float innerH, int argb) {
        int dw = Mth.clamp(Math.round(w * SHAPE_MASK_SUPERSAMPLE), 1, 1024);
        int dh = Mth.clamp(Math.round(h * SHAPE_MASK_SUPERSAMPLE), 1, 1024);

        float maskInnerW = innerW;
        float maskInnerH = innerH;

        if (type != ShapeElement.Type.TRIANGLE && maskInnerW > 0.0f && maskInnerH > 0.0f) {
            final float maskOverlapPx = 0.0f;
            maskInnerW = Math.max(0.0f, maskInnerW - (maskOverlapPx * 2.0f));
            maskInnerH = Math.max(0.0f, maskInnerH - (maskOverlapPx * 2.0f));
        }

        // These ratios map inner sizes into mask pixels, and the 0.001 floor avoids dividing by
        // zero. For example, w 10 and dw 30 give resX 3, so innerW 8 becomes iw 24.
        float resX = dw / Math.max(0.001f, w);
        float resY = dh / Math.max(0.001f, h);

        int iw = Math.max(0, Math.round(maskInnerW * resX));
        int ih = Math.max(0, Math.round(maskInnerH * resY));

        ShapeMaskTexture tex = shapeMaskTexture(type, dw, dh, iw, ih);
        if (tex == null) return;

        GuiCompat.pose(g).pushMatrix();
        // Translate and scale map the 0..dw mask onto -w/2..w/2. The white texels let argb set the
        // final colour.
        GuiCompat.pose(g).translate(-w * 0.5f, -h * 0.5f);
        GuiCompat.pose(g).scale(w / dw, h / dh);
        GuiCompat.blit(g, tex.id, 0, 0, 0.0f, 0.0f, dw, dh, dw, dh, dw, dh, argb);
        GuiCompat.pose(g).popMatrix();
    }

    /**
     * Keys are built from the clamped values, so equal requests share one texture. Inner sizes
     * never exceed outer ones.
     */
    private static ShapeMaskTexture shapeMaskTexture(ShapeElement.Type type, int w, int h, int innerW, int innerH) {
        if (type == null || type == ShapeElement.Type.SQUARE || w <= 0 || h <= 0) return null;

        int clampedW = Mth.clamp(w, 1, 1024);
        int clampedH = Mth.clamp(h, 1, 1024);
        int clampedInnerW = Mth.clamp(innerW, 0, clampedW);
        int clampedInnerH = Mth.clamp(innerH, 0, clampedH);

        ShapeMaskKey key = new ShapeMaskKey(type, clampedW, clampedH, clampedInnerW, clampedInnerH);

        // get also refreshes the LRU order. A failed build is not cached, so the next call tries
        // again.
        synchronized (SHAPE_MASK_CACHE) {
            ShapeMaskTexture cached = SHAPE_MASK_CACHE.get(key);
            if (cached != null) return cached;
            ShapeMaskTexture created = createShapeMaskTexture(key);
            if (created != null) SHAPE_MASK_CACHE.put(key, created);
            return created;
        }
    }

    private static ShapeMaskTexture createShapeMaskTexture(ShapeMaskKey key) {
        Minecraft mc = Minecraft.getInstance();
        // Returns null until the client and its texture manager exist.
        if (mc == null || mc.getTextureManager() == null) return null;

        NativeImage image = new NativeImage(key.w, key.h, false);

        // The inner rectangle is centred; for example, outer 30 and inner 24 give innerX 3.
        boolean outline = key.innerW > 0 && key.innerH > 0;
        float innerX = (key.w - key.innerW) * 0.5f;
        float innerY = (key.h - key.innerH) * 0.5f;

        for (int y = 0; y < key.h; y++) {
            for (int x = 0; x < key.w; x++) {

                float outerCoverage = shapePixelCoverage(key.type, x, y, 0.0f, 0.0f, key.w, key.h);
                float innerCoverage = outline
                        ? shapePixelCoverage(key.type, x, y, innerX, innerY, key.innerW, key.innerH)
                        : 0.0f;

                // Triangles draw their stroke outside the inner triangle, other outlines subtract
                // inner coverage from outer, and a plain fill uses outer coverage.
                float coverage = outline && key.type == ShapeElement.Type.TRIANGLE
                        ? triangleOutsideStrokeCoverage(
                        x, y,
                        innerX, innerY, key.innerW, key.innerH,
                        key.w, key.h
                )
                        : outline ? Math.max(0.0f, outerCoverage - innerCoverage) : outerCoverage;

                int a = Mth.clamp(Math.round(coverage * 255.0f), 0, 255);
                // Coverage goes only into the alpha byte, with RGB left white.
                TextureCompat.setPixelAbgr(image, x, y, (a << 24) | 0x00FFFFFF);
            }
        }

        // Every key field is encoded in the identifier, so distinct keys register under distinct
        // ids, for example circle_30x30_24x24.
        Identifier id = CompatId.of(
                "rennotec",
                "dynamic/shape_mask/" + key.type.name().toLowerCase(Locale.ROOT)
                        + "_" + key.w + "x" + key.h
                        + "_" + key.innerW + "x" + key.innerH
        );

        DynamicTexture texture = TextureCompat.dynamic(() -> "rennotec shape mask " + key, image);
        mc.getTextureManager().register(id, texture);
        return new ShapeMaskTexture(id, texture);
    }

    /**
     * Counts 16 sub-pixel centres inside the shape; for example, 12 hits gives 0.75, which becomes
     * alpha 191.
     */
    private static float shapePixelCoverage(ShapeElement.Type type, int px, int py, float x, float y, float w, float h) {
        if (w <= 0.0f || h <= 0.0f) return 0.0f;

        int samples = 4;
        int inside = 0;

        for (int sy = 0; sy < samples; sy++) {
            for (int sx = 0; sx < samples; sx++) {
                float sampleX = px + ((sx + 0.5f) / samples);
                float sampleY = py + ((sy + 0.5f) / samples);

                if (shapeContains(type, sampleX - x, sampleY - y, w, h)) {
                    inside++;
                }
            }
        }

        return inside / (float) (samples * samples);
    }

    /**
     * Stroke width is the smaller of the horizontal and vertical margins between the outer and
     * inner boxes. Samples inside the inner triangle are skipped, and the rest count when they lie
     * within the stroke of any of its three edges.
     */
    private static float triangleOutsideStrokeCoverage(int px, int py, float x, float y, float w, float h, float outerW, float outerH) {
        if (w <= 0.0f || h <= 0.0f) return 0.0f;

        float stroke = Math.max(0.0f, Math.min(
                Math.max(0.0f, (outerW - w) * 0.5f),
                Math.max(0.0f, (outerH - h) * 0.5f)
        ));
        if (stroke <= 0.0f) return 0.0f;

        // Triangle vertices are the apex at top centre, then bottom right and bottom left,
        // matching shapeContains.
        float ax = x + w * 0.5f;
        float ay = y;
        float bx = x + w;
        float by = y + h;
        float cx = x;
        float cy = y + h;

        int samples = 4;
        int covered = 0;
        for (int sy = 0; sy < samples; sy++) {
            for (int sx = 0; sx < samples; sx++) {
                float sampleX = px + ((sx + 0.5f) / samples);
                float sampleY = py + ((sy + 0.5f) / samples);

                if (shapeContains(ShapeElement.Type.TRIANGLE, sampleX - x, sampleY - y, w, h)) continue;

                float dist = Math.min(
                        pointSegmentDistance(sampleX, sampleY, ax, ay, bx, by),
                        Math.min(
                                pointSegmentDistance(sampleX, sampleY, bx, by, cx, cy),
                                pointSegmentDistance(sampleX, sampleY, cx, cy, ax, ay)
                        )
                );

                if (dist <= stroke) covered++;
            }
        }

        return covered / (float) (samples * samples);
    }

    private static float pointSegmentDistance(float px, float py, float ax, float ay, float bx, float by) {
        float vx = bx - ax;
        float vy = by - ay;
        float len2 = vx * vx + vy * vy;

        if (len2 <= 1.0e-6f) {
            return (float) Math.hypot(px - ax, py - ay);
        }

        // t projects the point onto the segment and is clamped to 0..1 so the nearest point stays
        // between the endpoints. A near-zero-length segment falls back to distance from its start.
        float t = ((px - ax) * vx + (py - ay) * vy) / len2;
        t = Mth.clamp(t, 0.0f, 1.0f);

        float dx = px - (ax + vx * t);
        float dy = py - (ay + vy * t);

        return (float) Math.hypot(dx, dy);
    }

    /**
     * Points outside the w×h box are rejected first, and any other type, such as SQUARE, fills the
     * whole box.
     */
    private static boolean shapeContains(ShapeElement.Type type, float x, float y, float w, float h) {
        if (x < 0.0f || x > w || y < 0.0f || y > h) return false;

        switch (type) {
            case CIRCLE -> {
                float rx = Math.max(0.0001f, w * 0.5f);
                float ry = Math.max(0.0001f, h * 0.5f);
                float nx = (x - w * 0.5f) / rx;
                float ny = (y - h * 0.5f) / ry;
                // Inside when the point falls within the ellipse inscribed in the box.
                return nx * nx + ny * ny <= 1.0f;
            }

            case DIAMOND -> {
                float rx = Math.max(0.0001f, w * 0.5f);
                float ry = Math.max(0.0001f, h * 0.5f);
                return Math.abs(x - w * 0.5f) / rx + Math.abs(y - h * 0.5f) / ry <= 1.0f;
            }

            case TRIANGLE -> {
                // The apex is at the top and the half-width grows linearly with y. For example, w
                // = h = 10 at y = 5 gives half 2.5, so x must lie in 2.5..7.5.
                float t = h <= 0.0f ? 0.0f : y / h;
                float half = w * 0.5f * t;
                return Math.abs(x - w * 0.5f) <= half;
            }

            default -> {
                return true;
            }
        }
    }

    /**
     * Any throwable from close or release is swallowed, so eviction inside removeEldestEntry
     * cannot break the cache update.
     */
    private static void closeShapeMask(ShapeMaskTexture tex) {
        if (tex == null || tex.texture == null) return;
        try {
            tex.texture.close();
            Minecraft mc = Minecraft.getInstance();
            if (mc != null && mc.getTextureManager() != null) mc.getTextureManager().release(tex.id);
        } catch (Throwable ignored) {
        }
    }

    private record ShapeMaskKey(ShapeElement.Type type, int w, int h, int innerW, int innerH) {
    }

    private record ShapeMaskTexture(Identifier id, DynamicTexture texture) {
    }
}
