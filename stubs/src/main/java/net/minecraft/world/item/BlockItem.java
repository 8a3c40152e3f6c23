// Stand-in for Minecraft's net.minecraft.world.item.BlockItem: an item that places a block.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public BlockPlaceContext updatePlacementContext(BlockPlaceContext context) {
        return context;
    }

    /**
     * Always the default state when placement is allowed; the game asks the block for its
     * placement state.
     */
    protected BlockState getPlacementState(BlockPlaceContext context) {
        return context.canPlace() ? block.defaultBlockState() : null;
    }

    protected boolean canPlace(BlockPlaceContext context, BlockState state) {
        return context.canPlace();
    }

    @Override
    public Component getName() {
        return Component.translatable("block.minecraft." + block.toString().substring("minecraft:".length()));
    }
}
