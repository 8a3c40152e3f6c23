/*
 * Measures the pixel box that a string's visible ink covers, relative to where the string is
 * drawn. measureTextInkBounds first tries an exact scan of the bitmap glyphs in the default font's
 * active providers, which works only for ASCII text made of bitmap or empty glyphs. Otherwise it
 * uses the bounds of the font's prepared text, and if those fail it uses the advance width by the
 * line height. Per-glyph scan results are cached by glyph object, and the reference line height is
 * cached by provider list. A shadow adds one pixel to the right and bottom edges.
 */
package com.rennotec.render;

import com.mojang.blaze3d.font.GlyphProvider;
import com.mojang.blaze3d.font.UnbakedGlyph;
import com.mojang.blaze3d.platform.NativeImage;
import com.rennotec.client.mixin.BitmapProviderGlyphAccessor;
import com.rennotec.client.mixin.FontManagerAccessor;
import com.rennotec.client.mixin.FontSetAccessor;
import com.rennotec.client.mixin.MinecraftFontManagerAccessor;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.IntBinaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.FontManager;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.gui.font.glyphs.EmptyGlyph;
import net.minecraft.client.gui.navigation.ScreenRectangle;

final class TextInkMetrics {
    /**
     * Baseline Y in text space; a glyph's top row sits at this value minus its ascent, so an
     * ascent of 7 puts the top row at y 0.
     */
    private static final float GLYPH_BASELINE = 7.0f;
    /**
     * Sample string whose prepared-text ink height sets the reference line height.
     */
    private static final String REFERENCE_GLYPHS = "Ag[]09";
    /**
     * Weak keys let an entry go once its glyph object is no longer referenced elsewhere, and the
     * synchronized wrapper serializes each get and put.
     */
    private static final Map<Object, BitmapInkBounds> BITMAP_GLYPH_CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * WeakHashMap compares keys with equals, so any provider list with the same contents finds the
     * same cached height.
     */
    private static final Map<List<GlyphProvider>, Integer> REFERENCE_HEIGHT_CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());

    private TextInkMetrics() {
    }

    /**
     * Empty or null input yields a 1x1 box at the origin, so callers never divide by a zero size.
     */
    static TextInkBounds measureTextInkBounds(Font font, String text, boolean shadow) {
        if (font == null || text == null || text.isEmpty()) {
            return new TextInkBounds(0, 0, 1, 1);
        }
        List<GlyphProvider> providers = activeDefaultProviders(font);
        // Null here means the exact scan could not cover every character, so prepared-text bounds
        // are used instead.
        TextInkBounds exactBitmap = measureActiveBitmapTextInkBounds(providers, text, shadow);
        if (exactBitmap != null) return exactBitmap;
        return measurePreparedTextBounds(font, text, shadow);
    }

    /**
     * Example: width 20, height 9 and a shadow give (0, 0, 21, 10); zero or negative sizes are
     * raised to 1 first.
     */
    static TextInkBounds fallbackTextInkBounds(int width, int height, boolean shadow) {
        int boundsWidth = Math.max(1, width);
        int boundsHeight = Math.max(1, height);
        int edge = shadow ? 1 : 0;
        return new TextInkBounds(0, 0, boundsWidth + edge, boundsHeight + edge);
    }

    /**
     * Scale that maps a glyph height onto a target height, e.g. target 18 over glyph height 9
     * gives 2.0; both inputs are clamped so the result stays positive.
     */
    static float normalizeToHeight(float targetTextHeight, int glyphHeight) {
        return Math.max(0.001f, targetTextHeight) / Math.max(1, glyphHeight);
    }

    /**
     * A null font gives 9 and missing providers give the font's line height; otherwise the result
     * is the larger of the line height and the sample's ink height, e.g. line height 9 and ink
     * height 10 give 10.
     */
    static int referenceLineHeight(Font font) {
        if (font == null) return 9;
        List<GlyphProvider> providers = activeDefaultProviders(font);
        if (providers == null) return Math.max(1, font.lineHeight);
        Integer cached = REFERENCE_HEIGHT_CACHE.get(providers);
        if (cached != null) return cached;
        TextInkBounds inkBounds = measurePreparedTextBounds(font, REFERENCE_GLYPHS, false);
        int fallbackHeight = Math.max(1, font.lineHeight);
        int computed = Math.max(fallbackHeight, inkBounds.height());
        // Only reached with a non-null provider list, so the fallback results above are never
        // cached.
        REFERENCE_HEIGHT_CACHE.put(providers, computed);
        return computed;
    }

    private static TextInkBounds measureActiveBitmapTextInkBounds(
            List<GlyphProvider> providers,
            String text,
            boolean shadow
    ) {
        // Returns null whenever exact measurement is impossible: no providers, any code point of
        // 128 or above, a missing glyph, or a glyph that is neither bitmap nor empty.
        if (providers == null || providers.isEmpty() || !isAsciiOnly(text)) return null;

        float penX = 0.0f;
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        boolean sawVisiblePixel = false;

        // The pen advances by every glyph's advance, including empty ones, so a space shifts the
        // ink of later glyphs without adding ink of its own.
        for (int i = 0; i < text.length();) {
            int codepoint = text.codePointAt(i);
            i += Character.charCount(codepoint);
            UnbakedGlyph glyph = selectedGlyph(providers, codepoint);
            if (glyph == null) return null;
            if (glyph instanceof BitmapProviderGlyphAccessor bitmap) {
                BitmapInkBounds ink = bitmapInkBounds(bitmap);
                if (ink.visible()) {
                    float scale = Math.max(0.0001f, bitmap.rennotec$getScale());
                    float glyphTop = GLYPH_BASELINE - bitmap.rennotec$getAscent();
                    // Example: pen at 6, ink left column 1 and scale 1 give minX 7; ascent 7 and
                    // ink top row 1 give minY 1.
                    minX = Math.min(minX, penX + ink.left() * scale);
                    minY = Math.min(minY, glyphTop + ink.top() * scale);
                    maxX = Math.max(maxX, penX + ink.right() * scale);
                    maxY = Math.max(maxY, glyphTop + ink.bottom() * scale);
                    sawVisiblePixel = true;
                }
            } else if (!(glyph instanceof EmptyGlyph)) {
                return null;
            }
            penX += glyph.info().getAdvance();
        }

        // Text with no ink at all, such as only spaces, gets the same 1x1 box as empty text.
        if (!sawVisiblePixel) return new TextInkBounds(0, 0, 1, 1);
        // The shadow is drawn one pixel right and down, as drawString in WaypointLabelGraphics
        // does, so only the far edges grow.
        if (shadow) {
            maxX += 1.0f;
            maxY += 1.0f;
        }
        return floatBounds(minX, minY, maxX, maxY);
    }

    /**
     * Lays the text out at the origin; a null result or any throwable falls back to the advance
     * width and line height.
     */
    private static TextInkBounds measurePreparedTextBounds(Font font, String text, boolean shadow) {
        ScreenRectangle bounds = null;
        try {
            Font.PreparedText prepared = font.prepareText(text, 0.0f, 0.0f, -1, false, 0);
            bounds = prepared != null ? prepared.bounds() : null;
        } catch (Throwable ignored) {
            bounds = null;
        }
        if (bounds == null) return fallbackTextInkBounds(font.width(text), font.lineHeight, shadow);
        int x2 = bounds.right() + (shadow ? 1 : 0);
        int y2 = bounds.bottom() + (shadow ? 1 : 0);
        return new TextInkBounds(bounds.left(), bounds.top(), x2, y2);
    }

    /**
     * The glyph object itself is the cache key. A pixel counts as ink when its luminance or alpha
     * byte is above zero, read at the glyph's offset within the image. A failed scan returns
     * INVISIBLE without caching it, so the next call scans again.
     */
    private static BitmapInkBounds bitmapInkBounds(BitmapProviderGlyphAccessor bitmap) {
        Object key = bitmap;
        BitmapInkBounds cached = BITMAP_GLYPH_CACHE.get(key);
        if (cached != null) return cached;

        int width = Math.max(0, bitmap.rennotec$getWidth());
        int height = Math.max(0, bitmap.rennotec$getHeight());
        NativeImage image = BitmapGlyphImage26.image(bitmap);
        int offsetX = bitmap.rennotec$getOffsetX();
        int offsetY = bitmap.rennotec$getOffsetY();
        TextInkBounds bounds;
        try {
            bounds = scanBitmapInkBounds(width, height, (x, y) -> Byte.toUnsignedInt(image.getLuminanceOrAlpha(offsetX + x, offsetY + y)));
        } catch (Throwable ignored) {
            return BitmapInkBounds.INVISIBLE;
        }
        BitmapInkBounds computed = bounds != null
                ? new BitmapInkBounds(bounds.left, bounds.top, bounds.right, bounds.bottom, true)
                : BitmapInkBounds.INVISIBLE;
        BITMAP_GLYPH_CACHE.put(key, computed);
        return computed;
    }

    /**
     * Bounds are half-open: a single ink pixel at (2, 3) gives (2, 3, 3, 4). A zero width or
     * height, or no ink pixel, gives null.
     */
    static TextInkBounds scanBitmapInkBounds(int width, int height, IntBinaryOperator alphaAt) {
        int minX = width;
        int minY = height;
        int maxX = 0;
        int maxY = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (alphaAt.applyAsInt(x, y) > 0) {
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x + 1);
                    maxY = Math.max(maxY, y + 1);
                }
            }
        }
        return maxX > minX && maxY > minY ? new TextInkBounds(minX, minY, maxX, maxY) : null;
    }

    /**
     * The first provider that returns a glyph wins; a provider that throws ends the search with
     * null, which sends measurement to the fallback.
     */
    private static UnbakedGlyph selectedGlyph(List<GlyphProvider> providers, int codepoint) {
        for (GlyphProvider provider : providers) {
            try {
                UnbakedGlyph glyph = provider.getGlyph(codepoint);
                if (glyph != null) return glyph;
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Always reads the default font set through the accessors, whatever font is passed; any
     * failure gives null.
     */
    private static List<GlyphProvider> activeDefaultProviders(Font font) {
        try {
            Minecraft minecraft = Minecraft.getInstance();
            FontManager fontManager = ((MinecraftFontManagerAccessor) minecraft).rennotec$getFontManager();
            FontSet fontSet = ((FontManagerAccessor) fontManager).rennotec$invokeGetFontSetRaw(Minecraft.DEFAULT_FONT);
            return ((FontSetAccessor) fontSet).rennotec$getActiveProviders();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Stops at the first code point of 128 or above.
     */
    private static boolean isAsciiOnly(String text) {
        for (int i = 0; i < text.length();) {
            int codepoint = text.codePointAt(i);
            if (codepoint < 0 || codepoint >= 128) {
                return false;
            }
            i += Character.charCount(codepoint);
        }
        return true;
    }

    /**
     * Floors the minimum and ceils the maximum so fractional ink stays inside, e.g. -0.5 and 10.2
     * become -1 and 11.
     */
    private static TextInkBounds floatBounds(float minX, float minY, float maxX, float maxY) {
        return new TextInkBounds(
                (int) Math.floor(minX),
                (int) Math.floor(minY),
                (int) Math.ceil(maxX),
                (int) Math.ceil(maxY)
        );
    }

    /**
     * The visible flag separates blank glyphs from real ones, and INVISIBLE is a single shared
     * instance for them.
     */
    private record BitmapInkBounds(int left, int top, int right, int bottom, boolean visible) {
        private static final BitmapInkBounds INVISIBLE = new BitmapInkBounds(0, 0, 0, 0, false);
    }
}
