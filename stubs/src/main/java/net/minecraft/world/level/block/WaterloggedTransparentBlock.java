// Stand-in for Minecraft's net.minecraft.world.level.block.WaterloggedTransparentBlock: a see-through block that can hold water.
package net.minecraft.world.level.block;

public class WaterloggedTransparentBlock extends TransparentBlock {
    public WaterloggedTransparentBlock(String name) {
        super(name);
    }
}
