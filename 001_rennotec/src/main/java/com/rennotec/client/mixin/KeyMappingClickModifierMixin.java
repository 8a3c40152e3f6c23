package com.rennotec.client.mixin;

import com.rennotec.client.KeybindModifierGuard;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports key presses and releases to {@link KeybindModifierGuard}, and resets it when the key
 * states are cleared.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_304.class)
public class KeyMappingClickModifierMixin {

    /**
     * Every press reaches the guard at HEAD, before the mapping itself handles the key.
     */
    @Inject(method = "method_1420(Lnet/minecraft/class_3675$class_306;)V", at = @At("HEAD"))
    private static void rennotec$recordPressModifiers(class_3675.class_306 key, CallbackInfo ci) {
        KeybindModifierGuard.recordPress(key);
    }

    @Inject(method = "method_1416(Lnet/minecraft/class_3675$class_306;Z)V", at = @At("HEAD"))
    private static void rennotec$recordRelease(class_3675.class_306 key, boolean down, CallbackInfo ci) {
        // Calls with down set are ignored, because presses are already recorded through
        // method_1420 above.
        if (!down) {
            KeybindModifierGuard.recordRelease(key);
        }
    }

    /**
     * Resetting the guard whenever key states are cleared keeps stale presses from carrying over.
     */
    @Inject(method = "method_1437", at = @At("HEAD"))
    private static void rennotec$clearPendingPresses(CallbackInfo ci) {
        KeybindModifierGuard.reset();
    }
}
