// Stand-in for Minecraft's net.minecraft.client.multiplayer.chat.ChatListener: takes the server's chat and system messages to the listeners and the chat HUD.
package net.minecraft.client.multiplayer.chat;

import com.mojang.authlib.GameProfile;
import java.time.Instant;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.ForgeStart;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;

/**
 * Passes incoming chat and system messages to the mod's listeners, then to the chat HUD or the
 * action bar.
 */
public class ChatListener {
    private final Minecraft minecraft;

    public ChatListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Overlay messages go to the action bar, others to chat. */
    public void handleSystemMessage(Component message, boolean overlay) {
        if (ForgeStart.active) ClientChatReceivedEvent.BUS.post(new ClientChatReceivedEvent.System(message, overlay));
        else ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(message, overlay);
        if (overlay) {
            minecraft.gui.hud.setOverlayMessage(message, false);
        } else {
            minecraft.gui.hud.getChat().addMessage(message);
        }
    }

    public void handleDisguisedChatMessage(Component message, ChatType.Bound bound) {
        if (ForgeStart.active) ClientChatReceivedEvent.BUS.post(new ClientChatReceivedEvent(message));
        else ClientReceiveMessageEvents.CHAT.invoker().onReceiveChatMessage(message, null, null, bound, Instant.now());
        minecraft.gui.hud.getChat().addMessage(message);
    }

    public void handlePlayerChatMessage(PlayerChatMessage chatMessage, GameProfile sender, ChatType.Bound bound) {
        // Minecraft decorates the content through the bound chat type's format; this stub always
        // builds the literal "<name> text".
        Component decorated = Component.literal("<" + sender.name() + "> " + chatMessage.signedContent());
        if (ForgeStart.active) ClientChatReceivedEvent.BUS.post(new ClientChatReceivedEvent(decorated));
        else ClientReceiveMessageEvents.CHAT.invoker().onReceiveChatMessage(decorated, chatMessage, sender, bound, Instant.now());
        minecraft.gui.hud.getChat().addMessage(decorated);
    }
}
