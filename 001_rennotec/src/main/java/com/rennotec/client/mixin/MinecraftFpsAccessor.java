/*
 * Mixin accessor that reads the static fps field of Minecraft. The method body only throws when
 * the mixin was not applied.
 */
package com.rennotec.client.mixin;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Minecraft.class)
public interface MinecraftFpsAccessor {
    @Accessor("fps")
    static int rennotec$fps() {
        throw new AssertionError("MinecraftFpsAccessor was not applied");
    }
}
