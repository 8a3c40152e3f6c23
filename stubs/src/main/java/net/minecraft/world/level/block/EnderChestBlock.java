// Stand-in for Minecraft's net.minecraft.world.level.block.EnderChestBlock: an ender chest.
package net.minecraft.world.level.block;

public class EnderChestBlock extends Block {
    public EnderChestBlock(String name) {
        super(name);
    }
}
