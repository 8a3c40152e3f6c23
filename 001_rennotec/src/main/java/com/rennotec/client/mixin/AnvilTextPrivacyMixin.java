package com.rennotec.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.rennotec.client.SignTextPrivacy;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_471;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Environment(EnvType.CLIENT)
@Mixin(class_471.class)
public class AnvilTextPrivacyMixin {

    /**
     * Both listed methods are wrapped. Each getString call reads the component only after
     * SignTextPrivacy.sanitize, so callers get the sanitized text.
     */
    @WrapOperation(
            method = {"method_7635", "method_2403"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_2561;getString()Ljava/lang/String;"))
    private String rennotec$protectItemName(class_2561 component, Operation<String> original) {
        String text = original.call(SignTextPrivacy.sanitize(component));
        return text;
    }
}
