// Stand-in for Minecraft's net.minecraft.network.chat.ComponentContents: what a component shows of its own.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The text these contents show. */
    String text();
}
