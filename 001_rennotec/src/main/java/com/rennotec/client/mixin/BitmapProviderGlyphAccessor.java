/*
 * Reads the layout fields of a bitmap font glyph through Mixin-generated getters: its scale,
 * offsets, size and ascent.
 */
package com.rennotec.client.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * The target is given as a binary class name string because the glyph is a nested class.
 */
@Mixin(targets = "net.minecraft.client.gui.font.providers.BitmapProvider$Glyph")
public interface BitmapProviderGlyphAccessor {
    @Accessor("scale")
    float rennotec$getScale();

    @Accessor("offsetX")
    int rennotec$getOffsetX();

    @Accessor("offsetY")
    int rennotec$getOffsetY();

    @Accessor("width")
    int rennotec$getWidth();

    @Accessor("height")
    int rennotec$getHeight();

    @Accessor("ascent")
    int rennotec$getAscent();
}
