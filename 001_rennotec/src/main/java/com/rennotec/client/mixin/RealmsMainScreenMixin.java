package com.rennotec.client.mixin;

import com.rennotec.client.RealmConnectionContext;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4325;
import net.minecraft.class_437;
import net.minecraft.class_4877;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
// Compat: Realms main list mixes into class_4325 to remember the realm being joined.
@Mixin(class_4325.class)
public class RealmsMainScreenMixin {
    /**
     * The full descriptor selects this exact overload, and the method is static because the target
     * is. At HEAD, the realm is remembered before the vanilla body runs.
     */
    @Inject(method = "method_54327(Lnet/minecraft/class_4877;Lnet/minecraft/class_437;Z)V", at = @At("HEAD"))
    private static void rennotec$captureRealmContext(class_4877 serverData, class_437 lastScreen, boolean asCreating, CallbackInfo ci) {
        RealmConnectionContext.remember(serverData);
    }
}
