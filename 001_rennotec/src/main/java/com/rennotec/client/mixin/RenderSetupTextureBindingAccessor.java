package com.rennotec.client.mixin;

import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_12137;
import net.minecraft.class_2960;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
// Read access to a render setup texture binding: its texture location and sampler supplier.
@Mixin(targets = "net/minecraft/class_12247$class_12338")
public interface RenderSetupTextureBindingAccessor {
	@Accessor("comp_5228")
	class_2960 rennotec$getLocation();

	/**
	 * Returns the supplier itself, and nothing here invokes it.
	 */
	@Accessor("comp_5229")
	Supplier<class_12137> rennotec$getSampler();
}
