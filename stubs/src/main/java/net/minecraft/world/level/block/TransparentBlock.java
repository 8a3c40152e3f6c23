// Stand-in for Minecraft's net.minecraft.world.level.block.TransparentBlock: a see-through block such as glass.
package net.minecraft.world.level.block;

public class TransparentBlock extends HalfTransparentBlock {
    public TransparentBlock(String name) {
        super(name);
    }
}
