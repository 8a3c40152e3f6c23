/*
 * Blocks the sign editor screen that the server opens whenever the feature policy, given the
 * current mod config, says to suppress it. Cancelling at the head of the packet handler means
 * vanilla never opens the editor for that packet. When the policy returns false, handling proceeds
 * unchanged.
 */
package com.rennotec.client.mixin;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ServerFeaturePolicy;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundOpenSignEditorPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public class ClientPacketListenerSignGuiMixin {

    @Inject(method = "handleOpenSignEditor", at = @At("HEAD"), cancellable = true)
    private void rennotec$disableSignEditorPopup(ClientboundOpenSignEditorPacket packet, CallbackInfo ci) {
        // The config is read again for each packet, so a config change takes effect on the next
        // editor request.
        if (ServerFeaturePolicy.suppressesSignEditor(WaypointsClient.getConfig())) {
            ci.cancel();
        }
    }
}
