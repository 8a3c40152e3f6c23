// Stand-in for Minecraft's net.minecraft.world.level.block.SlabBlock: a half block that can be waterlogged.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SlabBlock extends Block implements LiquidBlockContainer {
    public static final BooleanProperty WATERLOGGED = BooleanProperty.create("waterlogged");
    private static final VoxelShape BOTTOM = Shapes.box(0, 0, 0, 1, 0.5, 1);

    public SlabBlock(String name) {
        super(name, WATERLOGGED);
    }

    @Override
    public VoxelShape shape(BlockState state) {
        // Always a bottom slab: Minecraft's slabs also carry a type for top and double slabs, with
        // matching shapes, and double slabs refuse water.
        return BOTTOM;
    }

    @Override
    public boolean canOcclude(BlockState state) {
        return false;
    }

    @Override
    public FluidState fluidState(BlockState state) {
        return state.getValue(WATERLOGGED) ? Fluids.WATER.defaultFluidState() : super.fluidState(state);
    }

    @Override
    public boolean canPlaceLiquid(Player player, Level level, BlockPos pos, BlockState state, Fluid fluid) {
        return !state.getValue(WATERLOGGED) && fluid == Fluids.WATER;
    }
}
