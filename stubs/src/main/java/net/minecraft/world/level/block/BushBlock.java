// Stand-in for Minecraft's net.minecraft.world.level.block.BushBlock: a small plant with no collision.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BushBlock extends Block {
    private static final VoxelShape SHAPE = Shapes.box(2 / 16.0, 0, 2 / 16.0, 14 / 16.0, 13 / 16.0, 14 / 16.0);

    public BushBlock(String name) {
        super(name);
    }

    @Override
    public VoxelShape shape(BlockState state) {
        return SHAPE;
    }

    @Override
    public VoxelShape collisionShape(BlockState state) {
        return Shapes.empty();
    }

    @Override
    public boolean canOcclude(BlockState state) {
        return false;
    }
}
