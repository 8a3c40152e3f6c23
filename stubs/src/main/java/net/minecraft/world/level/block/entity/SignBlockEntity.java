// Stand-in for Minecraft's net.minecraft.world.level.block.entity.SignBlockEntity: a sign's front and back text.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public class SignBlockEntity extends BlockEntity {
    private SignText frontText = emptyText();
    private SignText backText = emptyText();

    public SignBlockEntity(BlockPos pos) {
        super(pos);
    }

    private static SignText emptyText() {
        Component[] lines = {Component.empty(), Component.empty(), Component.empty(), Component.empty()};
        return new SignText(lines, lines);
    }

    public SignText getText(boolean front) {
        return front ? frontText : backText;
    }

    /**
     * Only stores the text; Minecraft's setText also marks the sign updated and returns whether it
     * changed.
     */
    public void setText(SignText text, boolean front) {
        if (front) frontText = text;
        else backText = text;
    }
}
