// Stand-in for Minecraft's net.minecraft.world.level.block.SnowLayerBlock: one to eight layers of snow.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SnowLayerBlock extends Block {
    public static final IntegerProperty LAYERS = IntegerProperty.create("layers", 1, 8);

    public SnowLayerBlock(String name) {
        super(name, LAYERS);
    }

    @Override
    public VoxelShape shape(BlockState state) {
        return Shapes.box(0, 0, 0, 1, state.getValue(LAYERS) / 8.0, 1);
    }

    /** One layer lower than the outline, so a single layer has no collision. */
    @Override
    public VoxelShape collisionShape(BlockState state) {
        return Shapes.box(0, 0, 0, 1, (state.getValue(LAYERS) - 1) / 8.0, 1);
    }

    @Override
    public boolean canBeReplaced(BlockState state) {
        return state.getValue(LAYERS) == 1;
    }

    @Override
    public boolean canOcclude(BlockState state) {
        return false;
    }
}
