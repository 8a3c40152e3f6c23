// Stand-in for Minecraft's net.minecraft.world.level.block.entity.SignText: the four lines on one side of a sign.
package net.minecraft.world.level.block.entity;

import net.minecraft.network.chat.Component;

/**
 * Unlike Minecraft's SignText, this stub keeps no dye colour or glowing-text flag.
 */
public class SignText {
    private final Component[] messages;
    private final Component[] filteredMessages;

    public SignText(Component[] messages, Component[] filteredMessages) {
        this.messages = messages.clone();
        this.filteredMessages = filteredMessages.clone();
    }

    public Component getMessage(int line, boolean filtered) {
        return getMessages(filtered)[line];
    }

    public Component[] getMessages(boolean filtered) {
        return filtered ? filteredMessages : messages;
    }
}
