// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: the client's side of a play connection: sends packets, handles the server's, lists online players.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.network.chat.Component;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundDisguisedChatPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundOpenSignEditorPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerChatPacket;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;

public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;
    private final Connection connection;
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();
    private ClientboundOpenSignEditorPacket openSignEditor;
    private CommandDispatcher<FabricClientCommandSource> clientCommands;
    private final FabricClientCommandSource clientCommandSource = new FabricClientCommandSource() {
        @Override
        public Minecraft getClient() {
            return minecraft;
        }
    };

    public ClientPacketListener(Minecraft minecraft, Connection connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    public void send(Packet<?> packet) {
        connection.send(packet);
    }

    /**
     * Sends a command typed without its slash. As Fabric API does, a command whose first word the client
     * dispatcher knows runs on the client instead; its error goes to chat.
     */
    public void sendCommand(String command) {
        if (clientCommands != null && clientCommands.getRoot().getChild(command.split(" ", 2)[0]) != null) {
            try {
                clientCommands.execute(command, clientCommandSource);
            } catch (CommandSyntaxException e) {
                minecraft.gui.hud.getChat().addMessage(Component.literal(e.getMessage()).withStyle(ChatFormatting.RED));
            }
            return;
        }
        send(new ServerboundChatCommandPacket(command));
    }

    /** The server sent its command tree: as Fabric API does, a fresh client dispatcher is built by the mods' registration callbacks. */
    public void handleCommands() {
        clientCommands = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(clientCommands, new CommandBuildContext() { });
    }

    public void sendChat(String message) {
        send(new ServerboundChatPacket(message));
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return players.get(id);
    }

    public PlayerInfo getPlayerInfo(String name) {
        for (PlayerInfo info : players.values()) {
            if (info.getProfile().name().equals(name)) {
                return info;
            }
        }
        return null;
    }

    /** The tab list: the start adds and removes players as the server reports them. */
    public void addPlayer(PlayerInfo info) {
        players.put(info.getProfile().id(), info);
    }

    public void removePlayer(UUID id) {
        players.remove(id);
    }

    /** The sign the server last asked to edit, or null; the start shows it. */
    public ClientboundOpenSignEditorPacket openSignEditor() {
        return openSignEditor;
    }

    @Override
    public void handleOpenSignEditor(ClientboundOpenSignEditorPacket packet) {
        openSignEditor = packet;
    }

    @Override
    public void handleSoundEvent(ClientboundSoundPacket packet) {
        minecraft.getSoundManager().play(new SimpleSoundInstance(packet.sound().location(), packet.volume(), packet.pitch()));
    }

    @Override
    public void handleSoundEntityEvent(ClientboundSoundEntityPacket packet) {
        minecraft.getSoundManager().play(new SimpleSoundInstance(packet.sound().location(), packet.volume(), packet.pitch()));
    }

    @Override
    public void handleContainerContent(ClientboundContainerSetContentPacket packet) {
        LocalPlayer player = minecraft.player;
        if (player != null && player.containerMenu.containerId == packet.containerId()) {
            player.containerMenu.initializeContents(packet.items());
        }
    }

    @Override
    public void handleOpenScreen(ClientboundOpenScreenPacket packet) {
        LocalPlayer player = minecraft.player;
        if (player != null) {
            player.containerMenu = packet.getType().create(packet.getContainerId(), player.getInventory());
        }
    }

    @Override
    public void handleContainerClose(ClientboundContainerClosePacket packet) {
        LocalPlayer player = minecraft.player;
        if (player != null && player.containerMenu.containerId == packet.getContainerId()) {
            player.containerMenu = player.inventoryMenu;
        }
    }

    @Override
    public void handleSystemChat(ClientboundSystemChatPacket packet) {
        minecraft.getChatListener().handleSystemMessage(packet.content(), packet.overlay());
    }

    /** A message from a player not in the tab list is dropped: there is no profile to show it under. */
    @Override
    public void handlePlayerChat(ClientboundPlayerChatPacket packet) {
        PlayerInfo sender = getPlayerInfo(packet.message().sender());
        if (sender != null) {
            minecraft.getChatListener().handlePlayerChatMessage(packet.message(), sender.getProfile(), packet.chatType());
        }
    }

    @Override
    public void handleDisguisedChat(ClientboundDisguisedChatPacket packet) {
        minecraft.getChatListener().handleDisguisedChatMessage(packet.message(), packet.chatType());
    }
}
