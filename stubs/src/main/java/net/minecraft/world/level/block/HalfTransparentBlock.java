// Stand-in for Minecraft's net.minecraft.world.level.block.HalfTransparentBlock: a block light passes through partly.
package net.minecraft.world.level.block;

public class HalfTransparentBlock extends Block {
    public HalfTransparentBlock(String name) {
        super(name);
    }

    @Override
    public boolean canOcclude(net.minecraft.world.level.block.state.BlockState state) {
        return false;
    }
}
