/*
 * At the start of every call to the Realms main screen's static play method, hands the realm
 * server being joined to RealmConnectionContext.
 */
package com.rennotec.client.mixin;

import com.mojang.realmsclient.RealmsMainScreen;
import com.mojang.realmsclient.dto.RealmsServer;
import com.rennotec.client.RealmConnectionContext;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
// Compat: Realms main list mixes into RealmsMainScreen to remember the realm being joined.
@Mixin(RealmsMainScreen.class)
public class RealmsMainScreenMixin {
    /**
     * The descriptor must match play(RealmsServer, Screen, boolean) exactly, and HEAD stores the
     * server before any of play's own code runs.
     */
    @Inject(method = "play(Lcom/mojang/realmsclient/dto/RealmsServer;Lnet/minecraft/client/gui/screens/Screen;Z)V", at = @At("HEAD"))
    private static void rennotec$captureRealmContext(RealmsServer serverData, Screen lastScreen, boolean asCreating, CallbackInfo ci) {
        // Only the server is recorded; lastScreen and asCreating are ignored.
        RealmConnectionContext.remember(serverData);
    }
}
