/*
 * Mixin accessor interface that exposes the private fields of the bitmap font provider's glyph
 * class (scale, image, offsets, size and ascent), so mod code can read a glyph's bitmap data and
 * placement.
 */
package com.rennotec.client.mixin;

import com.mojang.blaze3d.platform.NativeImage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net/minecraft/client/gui/font/providers/BitmapProvider$Glyph")
public interface BitmapProviderGlyphAccessor {
        @Accessor("scale")
        float rennotec$getScale();

        @Accessor("image")
        NativeImage rennotec$getImage();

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
