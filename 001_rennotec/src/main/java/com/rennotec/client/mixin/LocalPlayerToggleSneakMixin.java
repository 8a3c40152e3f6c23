/*
 * Makes the local player report the shift key as held while toggle sneak is enabled. It answers at
 * the head of the check, so vanilla's own key state is ignored. It lets vanilla answer when a
 * screen is open and sneaking in containers is off, or when interaction suppression is active. It
 * never forces the value to false.
 */
package com.rennotec.client.mixin;

import com.rennotec.WaypointsClient;
import com.rennotec.client.compat.ClientScreenCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LocalPlayer.class)
public class LocalPlayerToggleSneakMixin {

    @Inject(method = "isShiftKeyDown", at = @At("HEAD"), cancellable = true)
    private void rennotec$forceShiftWhileToggleSneakEnabled(CallbackInfoReturnable<Boolean> cir) {
        if (!WaypointsClient.isToggleSneakEnabled()) {
            return;
        }

        if (!WaypointsClient.shouldToggleSneakStaySneakedInContainers()) {
            Minecraft mc = Minecraft.getInstance();
            if (mc != null && ClientScreenCompat.screen(mc) != null) {
                return;
            }
        }

        if (WaypointsClient.isToggleSneakInteractionSuppressed()) {
            return;
        }
        cir.setReturnValue(true);
    }
}
