// Stand-in for Minecraft's net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock: a block hung on a floor, wall or ceiling.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class FaceAttachedHorizontalDirectionalBlock extends Block {
    public static final EnumProperty<AttachFace> FACE = EnumProperty.create("face", AttachFace.class);

    public FaceAttachedHorizontalDirectionalBlock(String name) {
        super(name, FACE);
    }

    @Override
    public VoxelShape shape(BlockState state) {
        // Button-sized outlines for levers too, ignoring facing, so wall pieces always hug the
        // south face; Minecraft sizes levers apart and turns shapes with facing.
        return switch (state.getValue(FACE)) {
            case FLOOR -> Shapes.box(5 / 16.0, 0, 6 / 16.0, 11 / 16.0, 2 / 16.0, 10 / 16.0);
            case CEILING -> Shapes.box(5 / 16.0, 14 / 16.0, 6 / 16.0, 11 / 16.0, 1, 10 / 16.0);
            case WALL -> Shapes.box(5 / 16.0, 6 / 16.0, 14 / 16.0, 11 / 16.0, 10 / 16.0, 1);
        };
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
