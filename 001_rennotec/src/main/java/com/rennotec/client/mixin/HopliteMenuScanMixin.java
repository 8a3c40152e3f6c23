/*
 * Lets the party integration scan server-opened menus quietly. Sound packets are dropped while the
 * integration asks for suppression. Open-screen and close packets that it claims are kept away
 * from vanilla. After vanilla applies a container's contents, the integration is told which
 * container was filled. The open and close hooks act only on the client main thread, because
 * vanilla handlers are first entered on the network thread and then re-run on the main thread.
 */
package com.rennotec.client.mixin;

import com.rennotec.client.hoplite.HoplitePartyIntegration;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public class HopliteMenuScanMixin {

    @Inject(method = "handleSoundEvent", at = @At("HEAD"), cancellable = true)
    private void rennotec$suppressFriendPageSound(ClientboundSoundPacket packet, CallbackInfo ci) {
        // Both positional sounds and entity-attached sounds are dropped while suppression is on,
        // so neither kind plays during a scan.
        if (HoplitePartyIntegration.suppressScanSound()) {
            ci.cancel();
        }
    }

    @Inject(method = "handleSoundEntityEvent", at = @At("HEAD"), cancellable = true)
    private void rennotec$suppressFriendEntityPageSound(ClientboundSoundEntityPacket packet, CallbackInfo ci) {
        if (HoplitePartyIntegration.suppressScanSound()) {
            ci.cancel();
        }
    }

    /**
     * TAIL placement means the integration is notified only after vanilla has stored the
     * container's new items.
     */
    @Inject(method = "handleContainerContent", at = @At("TAIL"))
    private void rennotec$completeMenu(ClientboundContainerSetContentPacket packet, CallbackInfo ci) {
        HoplitePartyIntegration.menuContent(packet.containerId());
    }

    @Inject(method = "handleOpenScreen", at = @At("HEAD"), cancellable = true)
    private void rennotec$scanMenu(ClientboundOpenScreenPacket packet, CallbackInfo ci) {
        // On the network thread this check fails, so vanilla reschedules the handler on the main
        // thread, where the integration can then claim the packet.
        if (Minecraft.getInstance().isSameThread() && HoplitePartyIntegration.openMenu(packet)) {
            ci.cancel();
        }
    }

    @Inject(method = "handleContainerClose", at = @At("HEAD"), cancellable = true)
    private void rennotec$closeScan(ClientboundContainerClosePacket packet, CallbackInfo ci) {
        if (Minecraft.getInstance().isSameThread() && HoplitePartyIntegration.closeMenu(packet.getContainerId())) {
            ci.cancel();
        }
    }
}
