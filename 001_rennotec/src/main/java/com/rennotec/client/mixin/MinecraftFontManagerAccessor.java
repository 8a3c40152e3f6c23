/*
 * Gets the client's font manager through a Mixin-generated getter, giving mod code a starting
 * point for font lookups.
 */
package com.rennotec.client.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.font.FontManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Minecraft.class)
public interface MinecraftFontManagerAccessor {
    @Accessor("fontManager")
    FontManager rennotec$getFontManager();
}
