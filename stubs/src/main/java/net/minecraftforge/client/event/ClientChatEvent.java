// Stand-in for Forge's net.minecraftforge.client.event.ClientChatEvent: posted before the client sends a chat line; a listener may cancel it.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.bus.CancellableEventBus;

public record ClientChatEvent(String getMessage) {
    public static final CancellableEventBus<ClientChatEvent> BUS = new CancellableEventBus<>();
}
