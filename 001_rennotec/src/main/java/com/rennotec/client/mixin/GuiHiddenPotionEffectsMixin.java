package com.rennotec.client.mixin;

import com.rennotec.WaypointsClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.Gui;
import net.minecraft.world.effect.MobEffectInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Lets the HUD effect display treat every effect as shown when the matching config option is on.
 */
@Environment(EnvType.CLIENT)
@Mixin(Gui.class)
public class GuiHiddenPotionEffectsMixin {

    /**
     * The redirect replaces every showIcon call inside renderEffects. While the option is on,
     * each call reports true.
     */
    @Redirect(method = "renderEffects", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/effect/MobEffectInstance;showIcon()Z"))
    private boolean rennotec$showHiddenEffectsOnHud(MobEffectInstance instance) {
        if (WaypointsClient.getConfig().showHiddenPotionEffectsOnHud) {
            return true;
        }
        // With the option off, the original call is made, so vanilla behaviour is unchanged.
        return instance.showIcon();
    }
}
