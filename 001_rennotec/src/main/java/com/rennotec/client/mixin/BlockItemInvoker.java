/*
 * Lets mod code call two block item placement steps directly: working out the block state an item
 * would place for a context, and checking whether that state may be placed there.
 */
package com.rennotec.client.mixin;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(BlockItem.class)
public interface BlockItemInvoker {
    @Invoker("getPlacementState")
    BlockState rennotec$getPlacementState(BlockPlaceContext context);

    @Invoker("canPlace")
    boolean rennotec$canPlace(BlockPlaceContext context, BlockState state);
}
