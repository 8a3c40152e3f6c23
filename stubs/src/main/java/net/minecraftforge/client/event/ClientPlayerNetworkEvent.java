// Stand-in for Forge's net.minecraftforge.client.event.ClientPlayerNetworkEvent: posted when the client player logs in or out.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.bus.EventBus;

public final class ClientPlayerNetworkEvent {
    private ClientPlayerNetworkEvent() {
    }

    public record LoggingIn() {
        public static final EventBus<LoggingIn> BUS = new EventBus<>();
    }

    public record LoggingOut() {
        public static final EventBus<LoggingOut> BUS = new EventBus<>();
    }
}
