/*
 * Watches packets handed to the connection's single-argument send. For both unsigned and signed
 * chat command packets, it passes the command text to the capture diagnostics and then to the
 * party integration. It only observes: the packet is never altered or cancelled.
 */
package com.rennotec.client.mixin;

import com.rennotec.client.diagnostics.HopliteCapture;
import com.rennotec.client.hoplite.HoplitePartyIntegration;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandSignedPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Connection.class)
public class HopliteCaptureCommandsMixin {

    @Inject(method = "send(Lnet/minecraft/network/protocol/Packet;)V", at = @At("HEAD"))
    private void rennotec$captureCommand(Packet<?> packet, CallbackInfo ci) {
        if (packet instanceof ServerboundChatCommandPacket command) {
            HopliteCapture.command(command.command());
            HoplitePartyIntegration.outgoingCommand(command.command());
        }
        // This is a separate check rather than an else. The two packet types are distinct records,
        // so a packet matches at most one of them and each command is reported once.
        if (packet instanceof ServerboundChatCommandSignedPacket command) {
            HopliteCapture.command(command.command());
            HoplitePartyIntegration.outgoingCommand(command.command());
        }
    }
}
