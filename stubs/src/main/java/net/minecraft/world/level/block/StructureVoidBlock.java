// Stand-in for Minecraft's net.minecraft.world.level.block.StructureVoidBlock: an invisible marker block with no collision.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class StructureVoidBlock extends Block {
    private static final VoxelShape SHAPE = Shapes.box(5 / 16.0, 5 / 16.0, 5 / 16.0, 11 / 16.0, 11 / 16.0, 11 / 16.0);

    public StructureVoidBlock(String name) {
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
    public boolean canBeReplaced(BlockState state) {
        return true;
    }

    @Override
    public boolean canOcclude(BlockState state) {
        return false;
    }
}
