/*
 * Exposes the states list and outlineProperty field of RenderType$CompositeState through Mixin
 * accessors, so client code can read them by casting a CompositeState to this interface.
 */
package com.rennotec.client.mixin;

import com.google.common.collect.ImmutableList;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Read-only access to a composite render layer state's state list and outline property. */
@Environment(EnvType.CLIENT)
@Mixin(targets = "net.minecraft.client.renderer.RenderType$CompositeState")
public interface CompositeStateAccessor {
    /**
     * Returns the stored ImmutableList of shards, which callers cannot modify through it.
     */
    @Accessor("states")
    ImmutableList<RenderStateShard> rennotec$getStates();

    @Accessor("outlineProperty")
    RenderType.OutlineProperty rennotec$getOutlineProperty();
}
