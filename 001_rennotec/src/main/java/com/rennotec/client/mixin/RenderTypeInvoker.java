/*
 * Gives outside code a static route to RenderType.create, building a named render type from a
 * RenderSetup.
 */
package com.rennotec.client.mixin;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(RenderType.class)
public interface RenderTypeInvoker {
	@Invoker("create")
	static RenderType rennotec$create(String name, RenderSetup state) {
		// Mixin replaces this body when applied, so the throw only runs if the invoker was never
		// applied.
		throw new AssertionError();
	}
}
