/*
 * Lets mod code write the height field of any widget through a Mixin-generated setter.
 */
package com.rennotec.client.mixin;

import net.minecraft.client.gui.components.AbstractWidget;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractWidget.class)
public interface AbstractWidgetAccessor {
    @Accessor("height")
    void rennotec$setHeight(int height);
}
