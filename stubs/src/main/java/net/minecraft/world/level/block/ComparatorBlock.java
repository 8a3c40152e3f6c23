// Stand-in for Minecraft's net.minecraft.world.level.block.ComparatorBlock: a redstone comparator.
package net.minecraft.world.level.block;

public class ComparatorBlock extends Block {
    public ComparatorBlock(String name) {
        super(name);
    }
}
