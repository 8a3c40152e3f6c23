/*
 * Lets mod code call the font manager's internal font set lookup for an identifier, through a
 * Mixin-generated invoker.
 */
package com.rennotec.client.mixin;

import net.minecraft.client.gui.font.FontManager;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(FontManager.class)
public interface FontManagerAccessor {
    @Invoker("getFontSetRaw")
    FontSet rennotec$invokeGetFontSetRaw(Identifier font);
}
