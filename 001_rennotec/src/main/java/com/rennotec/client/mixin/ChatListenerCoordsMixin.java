/*
 * Hooks client chat handling so that incoming system, disguised and player chat messages are first
 * recorded by the capture diagnostics and then rewritten so their coordinates become clickable.
 * Non-overlay system messages may also be consumed by the party integration, in which case vanilla
 * never shows them.
 */
package com.rennotec.client.mixin;

import com.rennotec.WaypointsClient;
import com.rennotec.client.diagnostics.HopliteCapture;
import com.rennotec.client.hoplite.HoplitePartyIntegration;

import net.minecraft.client.multiplayer.chat.ChatListener;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChatListener.class)
public class ChatListenerCoordsMixin {

    @Inject(method = "handleSystemMessage", at = @At("HEAD"), cancellable = true)
    private void rennotec$hopliteSystemMessage(Component message, boolean overlay, CallbackInfo ci) {
        // Overlay (action bar) messages are skipped. When the integration reports that it handled
        // the message, vanilla handling is cancelled.
        if (!overlay && HoplitePartyIntegration.systemMessage(message)) {
            ci.cancel();
        }
    }

    /**
     * Replaces the message argument itself, so everything downstream in vanilla sees the rewritten
     * component.
     */
    @ModifyVariable(method = "handleSystemMessage", at = @At("HEAD"), argsOnly = true)
    private Component rennotec$makeSystemCoordsClickable(Component message) {
        HopliteCapture.chat(message);
        return WaypointsClient.withClickableCoords(message);
    }

    @ModifyVariable(method = "handleDisguisedChatMessage", at = @At("HEAD"), argsOnly = true)
    private Component rennotec$makeDisguisedCoordsClickable(Component message) {
        HopliteCapture.chat(message);
        return WaypointsClient.withClickableCoords(message);
    }

    /**
     * This targets the first Component local at the point it is stored, not a method argument, so
     * the rewritten text is what vanilla goes on to use.
     */
    @ModifyVariable(method = "handlePlayerChatMessage", at = @At("STORE"), ordinal = 0)
    private Component rennotec$makePlayerCoordsClickable(Component message) {
        HopliteCapture.chat(message);
        return WaypointsClient.withClickableCoords(message);
    }
}
