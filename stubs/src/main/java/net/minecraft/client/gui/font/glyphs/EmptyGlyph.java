// Stand-in for Minecraft's net.minecraft.client.gui.font.glyphs.EmptyGlyph: a glyph with no ink that only advances the pen (a space).
package net.minecraft.client.gui.font.glyphs;

import com.mojang.blaze3d.font.GlyphInfo;
import com.mojang.blaze3d.font.UnbakedGlyph;

public record EmptyGlyph(float advance) implements UnbakedGlyph {
    @Override
    public GlyphInfo info() {
        return () -> advance;
    }
}
