// Stand-in for Minecraft's net.minecraft.world.level.block.StainedGlassPaneBlock: a thin stained glass pane.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class StainedGlassPaneBlock extends Block {
    private static final VoxelShape POST = Shapes.box(7 / 16.0, 0, 7 / 16.0, 9 / 16.0, 1, 9 / 16.0);

    public StainedGlassPaneBlock(String name) {
        super(name);
    }

    @Override
    public VoxelShape shape(BlockState state) {
        // Only the unconnected centre post; Minecraft's pane outline grows arms toward connected
        // neighbours.
        return POST;
    }

    @Override
    public boolean canOcclude(BlockState state) {
        return false;
    }
}
