package com.rennotec.client.mixin;

import com.mojang.blaze3d.textures.GpuSampler;

import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
// Read access to a render setup texture binding: its texture location and sampler supplier.
@Mixin(targets = "net/minecraft/client/renderer/rendertype/RenderSetup$TextureBinding")
public interface RenderSetupTextureBindingAccessor {
	@Accessor("location")
	Identifier rennotec$getLocation();

	/**
	 * Returns the supplier itself, and nothing here invokes it.
	 */
	@Accessor("sampler")
	Supplier<GpuSampler> rennotec$getSampler();
}
