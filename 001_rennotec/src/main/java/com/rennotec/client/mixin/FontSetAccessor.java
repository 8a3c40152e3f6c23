/*
 * Reads the list of glyph providers a font set is currently using, through a Mixin-generated
 * getter on its field.
 */
package com.rennotec.client.mixin;

import com.mojang.blaze3d.font.GlyphProvider;

import java.util.List;

import net.minecraft.client.gui.font.FontSet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(FontSet.class)
public interface FontSetAccessor {
    @Accessor("activeProviders")
    List<GlyphProvider> rennotec$getActiveProviders();
}
