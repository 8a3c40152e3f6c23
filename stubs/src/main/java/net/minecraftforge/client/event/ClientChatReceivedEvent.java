// Stand-in for Forge's net.minecraftforge.client.event.ClientChatReceivedEvent: posted when the client receives a message.
package net.minecraftforge.client.event;

import net.minecraft.network.chat.Component;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class ClientChatReceivedEvent {
    public static final EventBus<ClientChatReceivedEvent> BUS = new EventBus<>();

    /**
     * Final here; Forge's event lets a listener replace the message with setMessage.
     */
    private final Component message;

    public ClientChatReceivedEvent(Component message) {
        this.message = message;
    }

    public Component getMessage() {
        return message;
    }

    public static final class System extends ClientChatReceivedEvent {
        private final boolean overlay;

        public System(Component message, boolean overlay) {
            super(message);
            this.overlay = overlay;
        }

        public boolean isOverlay() {
            return overlay;
        }
    }
}
