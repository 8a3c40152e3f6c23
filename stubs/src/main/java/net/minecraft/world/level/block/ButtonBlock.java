// Stand-in for Minecraft's net.minecraft.world.level.block.ButtonBlock: a button.
package net.minecraft.world.level.block;

public class ButtonBlock extends FaceAttachedHorizontalDirectionalBlock {
    public ButtonBlock(String name) {
        super(name);
    }
}
