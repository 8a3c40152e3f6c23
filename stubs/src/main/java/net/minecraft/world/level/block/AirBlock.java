// Stand-in for Minecraft's net.minecraft.world.level.block.AirBlock: empty space.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class AirBlock extends Block {
    public AirBlock(String name) {
        super(name);
    }

    @Override
    public VoxelShape shape(BlockState state) {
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
