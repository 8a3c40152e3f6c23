package com.rennotec.client.mixin;

import com.rennotec.WaypointsClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1293;
import net.minecraft.class_329;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Lets the HUD effect display treat every effect as shown when the matching config option is on.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public class GuiHiddenPotionEffectsMixin {

    /**
     * The redirect replaces every method_5592 call inside method_1765. While the option is on,
     * each call reports true.
     */
    @Redirect(method = "method_1765", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1293;method_5592()Z"))
    private boolean rennotec$showHiddenEffectsOnHud(class_1293 instance) {
        if (WaypointsClient.getConfig().showHiddenPotionEffectsOnHud) {
            return true;
        }
        // With the option off, the original call is made, so vanilla behaviour is unchanged.
        return instance.method_5592();
    }
}
