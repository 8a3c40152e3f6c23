// Stand-in for Minecraft's net.minecraft.world.level.block.DoorBlock: a door.
package net.minecraft.world.level.block;

public class DoorBlock extends Block {
    public DoorBlock(String name) {
        super(name);
    }
}
