/*
 * Mixin accessor that exposes the guiRenderState field of GuiGraphics through the
 * rennotec$getGuiRenderState getter.
 */
package com.rennotec.client.mixin;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.render.state.GuiRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GuiGraphics.class)
public interface GuiGraphicsAccessor {
    @Accessor("guiRenderState")
    GuiRenderState rennotec$getGuiRenderState();
}
