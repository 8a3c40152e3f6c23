// Stand-in for Minecraft's com.mojang.blaze3d.font.UnbakedGlyph: a glyph as its provider made it, with its metrics.
package com.mojang.blaze3d.font;

public interface UnbakedGlyph {
    GlyphInfo info();
}
