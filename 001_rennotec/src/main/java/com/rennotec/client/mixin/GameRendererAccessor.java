/*
 * Gets the game renderer's fog renderer instance through a Mixin-generated getter, so mod code can
 * use it directly.
 */
package com.rennotec.client.mixin;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.fog.FogRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GameRenderer.class)
public interface GameRendererAccessor {
    @Accessor("fogRenderer")
    FogRenderer rennotec$getFogRenderer();
}
