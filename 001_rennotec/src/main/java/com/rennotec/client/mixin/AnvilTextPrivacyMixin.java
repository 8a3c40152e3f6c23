/*
 * Routes the component whose string the anvil screen reads in slotChanged and onNameChanged
 * through SignTextPrivacy.sanitize first, so both paths get the string of the sanitized component
 * rather than the one passed in.
 */
package com.rennotec.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.rennotec.client.SignTextPrivacy;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.screens.inventory.AnvilScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Environment(EnvType.CLIENT)
@Mixin(AnvilScreen.class)
public class AnvilTextPrivacyMixin {

    @WrapOperation(
            method = {"slotChanged", "onNameChanged"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/network/chat/Component;getString()Ljava/lang/String;"))
    private String rennotec$protectItemName(Component component, Operation<String> original) {
        // Passing the sanitized component to original as the receiver keeps any other wrappers of
        // this getString call in the chain.
        return original.call(SignTextPrivacy.sanitize(component));
    }
}
