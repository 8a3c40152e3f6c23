/*
 * Reads whether an edit box draws its border, through a Mixin-generated getter for that flag.
 */
package com.rennotec.client.mixin;

import net.minecraft.client.gui.components.EditBox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(EditBox.class)
public interface EditBoxAccessor {
    @Accessor("bordered")
    boolean rennotec$isBordered();
}
