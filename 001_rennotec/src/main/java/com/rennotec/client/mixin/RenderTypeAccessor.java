/*
 * Exposes the RenderSetup stored in a RenderType's state field, which RenderSetupAccessor can then
 * read.
 */
package com.rennotec.client.mixin;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderType.class)
public interface RenderTypeAccessor {
	@Accessor("state")
	RenderSetup rennotec$getState();
}
