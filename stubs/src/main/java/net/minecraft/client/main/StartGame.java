// Plays the game's part for the start: the client with its game folder, joining and leaving a singleplayer world,
// a server or a realm (a player in a small flat level), dimension changes, death and respawn, the server's messages
// and payloads, ticks and frames. What the client sends to the server is printed.
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.realmsclient.RealmsMainScreen;
import com.mojang.realmsclient.dto.RealmsServer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandSignedPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.network.protocol.game.ServerboundSignUpdatePacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Services;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.GameShuttingDownEvent;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

public final class StartGame {
    /** The flat world's area: x and z from -SIZE/2 to SIZE/2 - 1. */
    private static final int SIZE = 64;
    private static final long TICK_NANOS = 50_000_000L;

    final Minecraft minecraft;
    private ClientPacketListener listener;
    private long nextTick;

    StartGame(Path gameDir, Runnable modInitializers) {
        this.minecraft = new Minecraft(gameDir, modInitializers);
        // The game's services, set up as the game does at start-up: the session service on Mojang's host, or on
        // the origin -Drennotec.backendUrl names.
        minecraft.setServices(new Services(new MinecraftSessionService(
                URI.create(System.getProperty("rennotec.backendUrl", "https://sessionserver.mojang.com")).resolve("/"))));
        minecraft.setScreen(new TitleScreen());
    }

    static void print(String line) {
        System.out.println("[start] " + line);
    }

    boolean inWorld() {
        return minecraft.player != null;
    }

    /** A singleplayer world in saves/<name>, run by an integrated server. */
    void joinSingleplayer(String name) {
        Path dir = minecraft.gameDirectory.toPath().resolve("saves").resolve(name);
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        minecraft.setSingleplayerServer(new IntegratedServer(dir));
        connect(new SocketAddress() {
            @Override
            public String toString() {
                return "local:server";
            }
        });
        print("joined singleplayer world " + name);
    }

    /** A server by its address (host[:port], port 25565 if none). */
    void joinServer(String address) {
        minecraft.setCurrentServer(new ServerData(address, address, ServerData.Type.OTHER));
        connect(socketAddress(address));
        print("joined server " + address);
    }

    /** A realm: the Realms screen plays it, then the client connects to its server. */
    void joinRealm(String name) {
        RealmsServer realm = new RealmsServer(Math.abs((long) name.hashCode()), name, minecraft.getUser().getName());
        RealmsMainScreen.play(realm, new RealmsMainScreen(new TitleScreen()), false);
        String address = name.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9]", "") + ".realms.localhost";
        minecraft.setCurrentServer(new ServerData(name, address, ServerData.Type.REALM));
        connect(socketAddress(address));
        print("joined realm " + name);
    }

    private static SocketAddress socketAddress(String address) {
        int colon = address.lastIndexOf(':');
        if (colon > 0 && address.indexOf(':') == colon) {
            return InetSocketAddress.createUnresolved(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
        }
        return InetSocketAddress.createUnresolved(address, 25565);
    }

    private void connect(SocketAddress remote) {
        Connection connection = new Connection(remote, StartGame::sent);
        listener = new ClientPacketListener(minecraft, connection);
        minecraft.gameMode = new MultiPlayerGameMode(listener);
        enterLevel(Level.OVERWORLD, new BlockPos(0, -59, 0));
        listener.addPlayer(new PlayerInfo(minecraft.player.getGameProfile(), false));
        minecraft.setScreen(null);
        listener.handleCommands();
        PacketSender sender = payload -> print("sent payload: " + payload.type().id());
        if (ForgeStart.active) ClientPlayerNetworkEvent.LoggingIn.BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        else ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(listener, sender, minecraft);
    }

    /** A new level and a new player in it (as on login and respawn), standing at the given block. */
    private void enterLevel(ResourceKey<Level> dimension, BlockPos at) {
        ClientLevel level = new ClientLevel(dimension, dimension.identifier().hashCode());
        BlockState[] layers = {Blocks.BEDROCK.defaultBlockState(), Blocks.STONE.defaultBlockState(), Blocks.STONE.defaultBlockState(),
                Blocks.STONE.defaultBlockState(), Blocks.GRASS_BLOCK.defaultBlockState()};
        for (int x = -SIZE / 2; x < SIZE / 2; x++) {
            for (int z = -SIZE / 2; z < SIZE / 2; z++) {
                for (int i = 0; i < layers.length; i++) level.setBlock(new BlockPos(x, -64 + i, z), layers[i]);
            }
        }
        LocalPlayer player = new LocalPlayer(minecraft, level, new GameProfile(minecraft.getUser().getProfileId(), minecraft.getUser().getName()), listener);
        player.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        player.setOnGround(true);
        level.players().add(player);
        minecraft.level = level;
        minecraft.player = player;
        minecraft.hitResult = null;
    }

    /** What the client sent to the server. */
    private static void sent(Packet<?> packet) {
        String text = switch (packet) {
            case ServerboundChatPacket chat -> chat.message();
            case ServerboundChatCommandPacket command -> "/" + command.command();
            case ServerboundChatCommandSignedPacket command -> "/" + command.command();
            case ServerboundSignUpdatePacket sign -> "sign " + String.join(" | ", sign.lines());
            default -> packet.toString();
        };
        print("sent: " + text);
    }

    void leave() {
        if (listener == null) {
            print("not in a world");
            return;
        }
        if (ForgeStart.active) ClientPlayerNetworkEvent.LoggingOut.BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        else ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(listener, minecraft);
        listener = null;
        minecraft.level = null;
        minecraft.player = null;
        minecraft.gameMode = null;
        minecraft.hitResult = null;
        minecraft.setCurrentServer(null);
        minecraft.setSingleplayerServer(null);
        minecraft.setScreen(new TitleScreen());
        print("left the world");
    }

    /** A proxy moves the player to another server: a new connection there and its respawn, without a new join. */
    void transfer(String address) {
        listener = new ClientPacketListener(minecraft, new Connection(socketAddress(address), StartGame::sent));
        minecraft.gameMode = new MultiPlayerGameMode(listener);
        listener.handleCommands();
        enterLevel(minecraft.level.dimension(), minecraft.player.blockPosition());
        print("transferred to " + address);
    }

    /** The respawn the server sends on a dimension change: a new level and player at the same block. */
    void changeDimension(String id) {
        ResourceKey<Level> dimension = ResourceKey.create(Level.OVERWORLD.registry(), Identifier.parse(id));
        enterLevel(dimension, minecraft.player.blockPosition());
        print("now in " + dimension.identifier());
    }

    void die() {
        LocalPlayer player = minecraft.player;
        player.setHealth(0);
        player.setLastDeathLocation(GlobalPos.of(player.level().dimension(), player.blockPosition()));
        minecraft.setScreen(new DeathScreen(Component.translatable("death.attack.generic", player.getName()), false));
        print("died at " + player.blockPosition().getX() + " " + player.blockPosition().getY() + " " + player.blockPosition().getZ());
    }

    /** The respawn button: a new player at the world spawn, who keeps the last death location. */
    void respawn() {
        GlobalPos death = minecraft.player.getLastDeathLocation().orElse(null);
        enterLevel(Level.OVERWORLD, new BlockPos(0, -59, 0));
        minecraft.player.setLastDeathLocation(death);
        minecraft.setScreen(null);
        print("respawned");
    }

    /** A system chat line from the server. */
    void receive(String text) {
        listener.handleSystemChat(new ClientboundSystemChatPacket(Component.literal(text), false));
    }

    /** A payload from the server, its bytes decoded by the codec the mod registered for the id. */
    void receivePayload(Identifier id, byte[] bytes) {
        if (ForgeStart.active) {
            ForgeStart.receivePayload(minecraft, id, bytes);
            return;
        }
        PayloadTypeRegistry.Entry<?, ?> entry = PayloadTypeRegistry.clientboundPlay().get(id);
        if (entry == null) {
            print("no payload type " + id);
            return;
        }
        @SuppressWarnings("unchecked")
        var codec = (net.minecraft.network.codec.StreamCodec<RegistryFriendlyByteBuf, ? extends CustomPacketPayload>) entry.codec();
        CustomPacketPayload payload = codec.decode(new RegistryFriendlyByteBuf(bytes));
        boolean handled = ClientPlayNetworking.receive(payload, new ClientPlayNetworking.Context(minecraft, minecraft.player));
        print("received payload " + payload + (handled ? "" : " (no receiver)"));
    }

    /** One client tick and a frame, at the game's pace of 20 ticks a second (the mod times holds and animations by the clock). */
    void tick() {
        long now = System.nanoTime();
        if (now < nextTick) {
            try {
                Thread.sleep((nextTick - now) / 1_000_000L, (int) ((nextTick - now) % 1_000_000L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        nextTick = Math.max(now, nextTick) + TICK_NANOS;
        minecraft.tick();
        frame();
    }

    /** Real time passing, ticking at the game's pace, so answers from other threads arrive meanwhile. */
    void waitSeconds(double seconds) {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (System.nanoTime() < end) tick();
        print("waited " + seconds + " s");
    }

    /** One frame at the mouse position. */
    GuiGraphics frame() {
        return minecraft.renderFrame((int) minecraft.mouseHandler.xpos(), (int) minecraft.mouseHandler.ypos());
    }

    /** The client stops: it leaves the world first. */
    void stop() {
        if (listener != null) leave();
        if (ForgeStart.active) GameShuttingDownEvent.BUS.post(new GameShuttingDownEvent());
        else ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(minecraft);
        minecraft.close();
        print("stopped");
    }
}
