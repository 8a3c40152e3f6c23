/*
 * Reads the biome manager's zoom seed field through a Mixin-generated getter, so mod code can use
 * it directly.
 */
package com.rennotec.client.mixin;

import net.minecraft.world.level.biome.BiomeManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BiomeManager.class)
public interface BiomeManagerAccessor {
    @Accessor("biomeZoomSeed")
    long rennotec$biomeZoomSeed();
}
