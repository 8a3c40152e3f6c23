/*
 * Raises the per-item size in the GUI renderer's item atlas preparation from 16 to 64 by rewriting
 * a constant.
 */
package com.rennotec.client.mixin;

import net.minecraft.client.gui.render.GuiRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(GuiRenderer.class)
public class GuiRendererItemAtlasSizeMixin {
    /**
     * This matches every int literal 16 inside prepareItemElements, so any other use of 16 in that
     * method also becomes 64.
     */
    @ModifyConstant(method = "prepareItemElements()V", constant = @Constant(intValue = 16))
    private int rennotec$largerItemAtlasItemSize(int original) {
        return 64;
    }
}
