// Stand-in for Minecraft's net.minecraft.client.gui.font.FontSet: one font's glyph providers, asked in order.
package net.minecraft.client.gui.font;

import com.mojang.blaze3d.font.GlyphProvider;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

public class FontSet {
    private final Identifier name;
    private final List<GlyphProvider> activeProviders = new ArrayList<>();

    public FontSet(Identifier name, List<GlyphProvider> providers) {
        this.name = name;
        this.activeProviders.addAll(providers);
    }
}
