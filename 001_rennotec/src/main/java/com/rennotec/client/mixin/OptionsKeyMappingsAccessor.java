/*
 * Exposes a setter for the key binding array held by Options, so the array can be replaced as a
 * whole.
 */
package com.rennotec.client.mixin;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Options.class)
public interface OptionsKeyMappingsAccessor {
	@Accessor("keyMappings")
	@Mutable
	void rennotec$setKeyMappings(KeyMapping[] keyMappings);
}
