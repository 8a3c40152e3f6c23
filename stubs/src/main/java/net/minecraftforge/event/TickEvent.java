// Stand-in for Forge's net.minecraftforge.event.TickEvent: tick events; the client's is posted after each client tick.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.bus.EventBus;

public final class TickEvent {
    private TickEvent() {
    }

    public static final class ClientTickEvent {
        private ClientTickEvent() {
        }

        public record Post() {
            public static final EventBus<Post> BUS = new EventBus<>();
        }
    }
}
