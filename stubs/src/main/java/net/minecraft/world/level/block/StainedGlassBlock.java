// Stand-in for Minecraft's net.minecraft.world.level.block.StainedGlassBlock: a stained glass block.
package net.minecraft.world.level.block;

public class StainedGlassBlock extends TransparentBlock {
    public StainedGlassBlock(String name) {
        super(name);
    }
}
