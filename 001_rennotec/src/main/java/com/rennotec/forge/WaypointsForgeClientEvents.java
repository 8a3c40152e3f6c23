/*
 * Forwards Forge client events to WaypointsClient, ChatWaypointIntegration and the HUD renderers.
 * register subscribes one handler each for key mappings, end-of-tick, login, logout, shutdown,
 * block right-clicks, client commands, outgoing and incoming chat and HUD layers, and it also
 * builds a clientbound policy channel. Each handler reads the Minecraft instance or the event's
 * data and passes it on, keeping no state of its own. The only shared state is the registered
 * flag, which makes register act once.
 */
package com.rennotec.forge;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ChatWaypointIntegration;
import com.rennotec.client.ToggleSneakService;
import com.rennotec.protocol.WaypointsPolicyPayload;
import com.rennotec.render.WaypointOverlayLabelRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.event.ClientChatEvent;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.GameShuttingDownEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.NetworkProtocol;

final class WaypointsForgeClientEvents {
    private static boolean registered;

    private WaypointsForgeClientEvents() {}

    /**
     * The flag check and set sit inside a synchronized method, so repeated or concurrent calls add
     * each listener and the channel only once; any later call returns at once.
     */
    public static synchronized void register(FMLJavaModLoadingContext context) {
        if (registered) {
            return;
        }
        registered = true;
        RegisterKeyMappingsEvent.BUS.addListener(WaypointsForgeClientEvents::registerKeyBindings);
        TickEvent.ClientTickEvent.Post.BUS.addListener(WaypointsForgeClientEvents::clientTick);
        ClientPlayerNetworkEvent.LoggingIn.BUS.addListener(WaypointsForgeClientEvents::playerJoined);
        ClientPlayerNetworkEvent.LoggingOut.BUS.addListener(WaypointsForgeClientEvents::playerQuit);
        GameShuttingDownEvent.BUS.addListener(WaypointsForgeClientEvents::gameStopping);
        PlayerInteractEvent.RightClickBlock.BUS.addListener(WaypointsForgeClientEvents::rightClickBlock);
        RegisterClientCommandsEvent.BUS.addListener(WaypointsForgeClientEvents::registerCommands);
        ClientChatEvent.BUS.addListener(WaypointsForgeClientEvents::outgoingChat);
        ClientChatReceivedEvent.BUS.addListener(WaypointsForgeClientEvents::incomingChat);
        AddGuiOverlayLayersEvent.BUS.addListener(WaypointsForgeClientEvents::addHudLayer);
        registerPolicyReceiver();
    }

    /**
     * Hands each mapping from getAllKeyMappings to the registration event.
     */
    private static void registerKeyBindings(RegisterKeyMappingsEvent event) {
        WaypointsClient.getAllKeyMappings().forEach(event::register);
    }

    /**
     * Post phase: runs at the end of every client tick.
     */
    private static void clientTick(TickEvent.ClientTickEvent.Post event) {
        WaypointsClient.tickClient(Minecraft.getInstance());
    }

    private static void playerJoined(ClientPlayerNetworkEvent.LoggingIn event) {
        WaypointsClient.handleWorldJoin(Minecraft.getInstance());
    }

    private static void playerQuit(ClientPlayerNetworkEvent.LoggingOut event) {
        WaypointsClient.handleWorldDisconnect();
    }

    private static void gameStopping(GameShuttingDownEvent event) {
        WaypointsClient.stopClient();
    }

    private static void rightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // The event can fire on both logical sides; only the client-side firing is forwarded.
        if (!event.getLevel().isClientSide()) {
            return;
        }
        try {
            // Builds a hit result aimed at the centre of the clicked block, with the clicked face
            // and the inside flag false; any throwable from the hook is swallowed, so the event
            // goes on normally.
            WaypointsClient.handleAutoPickUse(event.getEntity(), new BlockHitResult(
                    Vec3.atCenterOf(event.getPos()),
                    event.getFace(),
                    event.getPos(),
                    false));
        } catch (Throwable ignored) {}
    }

    private static void registerCommands(RegisterClientCommandsEvent event) {
        WaypointsClient.registerNativeCommands(event.getDispatcher());
    }

    /**
     * The integration's boolean result goes straight back to the event bus and is not acted on
     * here.
     */
    private static boolean outgoingChat(ClientChatEvent event) {
        return ChatWaypointIntegration.handleOutgoingMessage(event.getMessage());
    }

    private static void incomingChat(ClientChatReceivedEvent event) {
        // Only the System subtype can report an overlay message; every other received chat event
        // is passed as non-overlay.
        boolean overlay = event instanceof ClientChatReceivedEvent.System system && system.isOverlay();
        ChatWaypointIntegration.handleIncomingMessage(event.getMessage(), overlay);
    }

    private static void registerPolicyReceiver() {
        // The channel is marked optional and accepts only clientbound PLAY packets; enqueueWork
        // moves acceptServerPolicy onto the main client thread instead of the network thread that
        // decoded the payload.
        ChannelBuilder.named(WaypointsPolicyPayload.CHANNEL)
                .networkProtocolVersion(1)
                .optional()
                .payloadChannel()
                .protocol(NetworkProtocol.PLAY)
                .flow(PacketFlow.CLIENTBOUND)
                .add(
                        WaypointsPolicyPayload.TYPE,
                        WaypointsPolicyPayload.CODEC,
                        (payload, context) -> context.enqueueWork(() -> WaypointsClient.acceptServerPolicy(payload))
                ).build();
    }

    private static void addHudLayer(AddGuiOverlayLayersEvent event) {
        event.getLayeredDraw().add(
                Identifier.fromNamespaceAndPath("rennotec", "waypoint_overlay"),
                (graphics, frameTime) -> {
                    // Both renderers share one layer and read the config on every frame; the
                    // labels are drawn first, so the sneak indicator is painted over them.
                    WaypointOverlayLabelRenderer.render(
                            graphics,
                            frameTime,
                            WaypointsClient.getRenderWaypointManager(),
                            WaypointsClient.getConfig());
                    ToggleSneakService.renderIndicator(graphics, WaypointsClient.getConfig());
                });
    }
}
