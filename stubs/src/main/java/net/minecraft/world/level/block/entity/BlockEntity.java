// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity: the extra data a block keeps at its position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public class BlockEntity {
    private final BlockPos pos;

    public BlockEntity(BlockPos pos) {
        this.pos = pos.immutable();
    }

    public BlockPos getBlockPos() {
        return pos;
    }
}
