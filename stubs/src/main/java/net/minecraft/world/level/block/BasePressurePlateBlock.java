// Stand-in for Minecraft's net.minecraft.world.level.block.BasePressurePlateBlock: a thin plate with no collision.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BasePressurePlateBlock extends Block {
    private static final VoxelShape SHAPE = Shapes.box(1 / 16.0, 0, 1 / 16.0, 15 / 16.0, 1 / 16.0, 15 / 16.0);

    public BasePressurePlateBlock(String name) {
        super(name);
    }

    @Override
    public VoxelShape shape(BlockState state) {
        // Always the unpressed outline; a pressed Minecraft plate is half a pixel high.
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
