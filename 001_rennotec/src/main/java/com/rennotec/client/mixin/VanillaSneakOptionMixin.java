/*
 * Swaps the widget vanilla builds for the toggle-crouch option with a button that opens rennoTec's
 * gameplay utilities settings, but only while extra features are enabled and the server policy
 * allows the mod. Cancelling at HEAD means the vanilla control is never created in that case, and
 * the supplied onChange callback goes unused by the replacement.
 */
package com.rennotec.client.mixin;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ExtraFeatures;
import com.rennotec.client.ServerFeaturePolicy;
import com.rennotec.client.compat.ClientScreenCompat;
import com.rennotec.client.screen.SettingsScreen;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(OptionInstance.class)
public abstract class VanillaSneakOptionMixin {
    /**
     * The full descriptor selects only the createButton overload that takes options, x, y, width
     * and a change callback.
     */
    @Inject(method = "createButton(Lnet/minecraft/client/Options;IIILjava/util/function/Consumer;)Lnet/minecraft/client/gui/components/AbstractWidget;", at = @At("HEAD"), cancellable = true)
    private void rennotec$openSneakSettings(
        Options options,
        int x,
        int y,
        int width,
        Consumer<?> onChange,
        CallbackInfoReturnable<AbstractWidget> callback
    ) {
        // The identity check against options.toggleCrouch() limits the swap to that single option.
        // Any other option, or a disabled feature or disallowed server, falls through to vanilla.
        if ((Object) this != options.toggleCrouch()
                || !ExtraFeatures.enabled(WaypointsClient.getConfig())
                || !ServerFeaturePolicy.allowsMod()) {
            return;
        }

        // Label reads as the sneak key name with value "rennoTec". The caller's position and
        // width are kept, and the height is fixed at 20.
        callback.setReturnValue(Button.builder(Component.translatable(
                "options.generic_value",
                Component.translatable("key.sneak"),
                Component.literal("rennoTec")
        ), button -> {
            // The client is fetched at click time. The screen that ClientScreenCompat returns for
            // it is handed to the gameplay utilities screen.
            Minecraft client = Minecraft.getInstance();
            client.setScreen(SettingsScreen.gameplayUtilities(ClientScreenCompat.screen(client)));
        }).bounds(x, y, width, 20).build());
    }
}
