// Stand-in for Minecraft's com.mojang.blaze3d.font.GlyphProvider: a source of glyphs by code point (null when it has none).
package com.mojang.blaze3d.font;

@FunctionalInterface
public interface GlyphProvider {
    UnbakedGlyph getGlyph(int codepoint);
}
