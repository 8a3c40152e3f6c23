// Stand-in for Minecraft's net.minecraft.network.chat.contents.KeybindContents: the key bound to a mapping.
package net.minecraft.network.chat.contents;

import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.ComponentContents;

public record KeybindContents(String getName) implements ComponentContents {
    @Override
    public String text() {
        KeyMapping mapping = KeyMapping.byName(getName);
        return mapping != null ? mapping.getTranslatedKeyMessage().getString() : getName;
    }
}
