/*
 * Makes the vanilla sneak key behave as hold-to-sneak while rennoTec's extra features are enabled
 * and the server policy allows the mod. It does this by redirecting every
 * BooleanSupplier.getAsBoolean call in any ToggleKeyMapping method.
 */
package com.rennotec.client.mixin;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ExtraFeatures;
import com.rennotec.client.ServerFeaturePolicy;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ToggleKeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(ToggleKeyMapping.class)
public abstract class VanillaSneakHoldMixin {
    @Redirect(
        method = "*",
        at = @At(value = "INVOKE", target = "Ljava/util/function/BooleanSupplier;getAsBoolean()Z")
    )
    private boolean rennotec$useHoldForSneak(BooleanSupplier original) {
        Minecraft client = Minecraft.getInstance();
        // The null checks cover calls made before the client or its options exist, and the
        // identity check leaves every other toggle key untouched.
        if (client != null
                && client.options != null
                && (Object) this == client.options.keyShift
                && ExtraFeatures.enabled(WaypointsClient.getConfig())
                && ServerFeaturePolicy.allowsMod()) {
            // Reporting false makes the sneak mapping act as if toggle mode were off.
            return false;
        }
        return original.getAsBoolean();
    }
}
