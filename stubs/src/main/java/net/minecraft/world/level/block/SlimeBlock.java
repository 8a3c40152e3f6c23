// Stand-in for Minecraft's net.minecraft.world.level.block.SlimeBlock: a slime block.
package net.minecraft.world.level.block;

public class SlimeBlock extends HalfTransparentBlock {
    public SlimeBlock(String name) {
        super(name);
    }
}
