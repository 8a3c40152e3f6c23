// Stand-in for Minecraft's com.mojang.blaze3d.font.GlyphInfo: a glyph's metrics.
package com.mojang.blaze3d.font;

@FunctionalInterface
public interface GlyphInfo {
    float getAdvance();
}
