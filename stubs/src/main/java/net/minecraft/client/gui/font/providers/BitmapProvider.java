// Stand-in for Minecraft's net.minecraft.client.gui.font.providers.BitmapProvider: glyphs cut from one image laid out as a grid of character rows.
package net.minecraft.client.gui.font.providers;

import com.mojang.blaze3d.font.GlyphInfo;
import com.mojang.blaze3d.font.GlyphProvider;
import com.mojang.blaze3d.font.UnbakedGlyph;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BitmapProvider implements GlyphProvider {
    private final Map<Integer, Glyph> glyphs = new HashMap<>();

    /**
     * Each row of {@code chars} is one row of cells of the image; a cell's glyph is as wide as its rightmost column
     * with ink, and the NUL character marks an unused cell.
     */
    public BitmapProvider(NativeImage image, int height, int ascent, List<String> chars) {
        ImageData imageData = new ImageData(image);
        int rows = chars.size();
        int columns = chars.isEmpty() ? 0 : chars.getFirst().codePointCount(0, chars.getFirst().length());
        if (rows == 0 || columns == 0) {
            return;
        }
        int cellWidth = image.getWidth() / columns;
        int cellHeight = image.getHeight() / rows;
        float scale = (float) height / cellHeight;
        for (int row = 0; row < rows; row++) {
            int[] codepoints = chars.get(row).codePoints().toArray();
            if (codepoints.length != columns) {
                throw new IllegalArgumentException("Font row " + row + " has " + codepoints.length + " characters, expected " + columns);
            }
            for (int column = 0; column < columns; column++) {
                int codepoint = codepoints[column];
                if (codepoint == 0) {
                    continue;
                }
                int offsetX = column * cellWidth;
                int offsetY = row * cellHeight;
                int inkWidth = inkWidth(image, offsetX, offsetY, cellWidth, cellHeight);
                int advance = (int) (0.5 + inkWidth * scale) + 1;
                glyphs.put(codepoint, new Glyph(scale, imageData, offsetX, offsetY, cellWidth, cellHeight, advance, ascent));
            }
        }
    }

    private static int inkWidth(NativeImage image, int offsetX, int offsetY, int width, int height) {
        for (int x = width - 1; x >= 0; x--) {
            for (int y = 0; y < height; y++) {
                if (Byte.toUnsignedInt(image.getLuminanceOrAlpha(offsetX + x, offsetY + y)) != 0) {
                    return x + 1;
                }
            }
        }
        return 0;
    }

    @Override
    public UnbakedGlyph getGlyph(int codepoint) {
        return glyphs.get(codepoint);
    }

    /** The image shared by all glyphs of one provider. */
    static final class ImageData {
        private final NativeImage image;

        ImageData(NativeImage image) {
            this.image = image;
        }
    }

    record Glyph(float scale, ImageData imageData, int offsetX, int offsetY, int width, int height, int advance, int ascent)
            implements UnbakedGlyph {
        @Override
        public GlyphInfo info() {
            return () -> advance;
        }
    }
}
