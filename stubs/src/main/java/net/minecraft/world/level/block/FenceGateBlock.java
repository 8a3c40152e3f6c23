// Stand-in for Minecraft's net.minecraft.world.level.block.FenceGateBlock: a fence gate.
package net.minecraft.world.level.block;

public class FenceGateBlock extends Block {
    public FenceGateBlock(String name) {
        super(name);
    }
}
