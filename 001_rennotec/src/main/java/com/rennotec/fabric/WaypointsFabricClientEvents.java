/*
 * Hooks the waypoint client into Fabric: client ticks, world join and disconnect, client shutdown,
 * block use and the server's policy payload all forward to WaypointsClient. register may run more
 * than once, but only the first call attaches listeners, so no event is delivered twice.
 */
package com.rennotec.fabric;

import com.rennotec.WaypointsClient;
import com.rennotec.protocol.WaypointsPolicyPayload;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.world.InteractionResult;

public final class WaypointsFabricClientEvents {
    /**
     * Guarded by the class lock through the synchronized register.
     */
    private static boolean registered;

    private WaypointsFabricClientEvents() {
    }

    public static synchronized void register() {
        if (registered) {
            return;
        }
        // Set before registration, so a failure partway through is not retried on a later call.
        registered = true;
        registerPolicyReceiver();
        ClientTickEvents.END_CLIENT_TICK.register(WaypointsClient::tickClient);
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> WaypointsClient.handleWorldJoin(client));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> WaypointsClient.handleWorldDisconnect());
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> WaypointsClient.stopClient());
        // Always passes, so vanilla and other handlers still process the click. Errors from the
        // auto-pick handler are swallowed so they cannot break block interaction.
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            try {
                WaypointsClient.handleAutoPickUse(player, hitResult);
            } catch (Throwable ignored) {}
            return InteractionResult.PASS;
        });
    }

    /**
     * The clientbound payload type and codec are registered before the receiver, which Fabric
     * needs in order to decode the policy packets it delivers.
     */
    private static void registerPolicyReceiver() {
        PayloadTypeRegistry.clientboundPlay().register(WaypointsPolicyPayload.TYPE, WaypointsPolicyPayload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(WaypointsPolicyPayload.TYPE,
                (payload, context) -> WaypointsClient.acceptServerPolicy(payload));
    }
}
