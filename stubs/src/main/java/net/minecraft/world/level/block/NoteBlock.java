// Stand-in for Minecraft's net.minecraft.world.level.block.NoteBlock: a note block.
package net.minecraft.world.level.block;

public class NoteBlock extends Block {
    public NoteBlock(String name) {
        super(name);
    }
}
