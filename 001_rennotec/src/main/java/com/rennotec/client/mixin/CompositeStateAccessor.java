package com.rennotec.client.mixin;

import com.google.common.collect.ImmutableList;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_4668;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Read-only access to a composite render layer state's state list and outline property. */
@Environment(EnvType.CLIENT)
@Mixin(targets = "net.minecraft.class_1921$class_4688")
public interface CompositeStateAccessor {
    /**
     * Each string must match a field name in the target class exactly. If one doesn't match, Mixin
     * fails when it applies this accessor.
     */
    @Accessor("field_21422")
    ImmutableList<class_4668> rennotec$getStates();

    @Accessor("field_21852")
    class_1921.class_4750 rennotec$getOutlineProperty();
}
