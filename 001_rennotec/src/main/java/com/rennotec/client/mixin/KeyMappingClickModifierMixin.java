package com.rennotec.client.mixin;

import com.mojang.blaze3d.platform.InputConstants;
import com.rennotec.client.KeybindModifierGuard;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports key presses and releases to {@link KeybindModifierGuard}, and resets it when the key
 * states are cleared.
 */
@Environment(EnvType.CLIENT)
@Mixin(KeyMapping.class)
public class KeyMappingClickModifierMixin {

    /**
     * Every press reaches the guard at HEAD, before the mapping itself handles the key.
     */
    @Inject(method = "click(Lcom/mojang/blaze3d/platform/InputConstants$Key;)V", at = @At("HEAD"))
    private static void rennotec$recordPressModifiers(InputConstants.Key key, CallbackInfo ci) {
        KeybindModifierGuard.recordPress(key);
    }

    @Inject(method = "set(Lcom/mojang/blaze3d/platform/InputConstants$Key;Z)V", at = @At("HEAD"))
    private static void rennotec$recordRelease(InputConstants.Key key, boolean down, CallbackInfo ci) {
        // Calls with down set are ignored, because presses are already recorded through
        // click above.
        if (!down) {
            KeybindModifierGuard.recordRelease(key);
        }
    }

    /**
     * Resetting the guard whenever key states are cleared keeps stale presses from carrying over.
     */
    @Inject(method = "releaseAll", at = @At("HEAD"))
    private static void rennotec$clearPendingPresses(CallbackInfo ci) {
        KeybindModifierGuard.reset();
    }
}
