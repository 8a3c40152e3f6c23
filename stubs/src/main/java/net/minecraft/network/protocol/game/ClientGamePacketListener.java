// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientGamePacketListener: the client side of play packets.
package net.minecraft.network.protocol.game;

/**
 * Declares nine handlers; Minecraft's listener declares many more.
 */
public interface ClientGamePacketListener {
    void handleOpenSignEditor(ClientboundOpenSignEditorPacket packet);

    void handleSoundEvent(ClientboundSoundPacket packet);

    void handleSoundEntityEvent(ClientboundSoundEntityPacket packet);

    void handleContainerContent(ClientboundContainerSetContentPacket packet);

    void handleOpenScreen(ClientboundOpenScreenPacket packet);

    void handleContainerClose(ClientboundContainerClosePacket packet);

    void handleSystemChat(ClientboundSystemChatPacket packet);

    void handlePlayerChat(ClientboundPlayerChatPacket packet);

    void handleDisguisedChat(ClientboundDisguisedChatPacket packet);
}
