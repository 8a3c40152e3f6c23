// Stand-in for Minecraft's net.minecraft.network.chat.ChatType: how a chat message is decorated.
package net.minecraft.network.chat;

public class ChatType {
    public record Bound() {
    }
}
