// Stand-in for Minecraft's net.minecraft.world.level.block.RepeaterBlock: a redstone repeater.
package net.minecraft.world.level.block;

public class RepeaterBlock extends Block {
    public RepeaterBlock(String name) {
        super(name);
    }
}
