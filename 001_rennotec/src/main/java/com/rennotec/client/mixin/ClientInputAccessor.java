/*
 * Reads and replaces the client input's key-press snapshot. Because Input is a record, callers
 * change pressed keys by building a new Input and storing it back through the setter.
 */
package com.rennotec.client.mixin;

import net.minecraft.client.player.ClientInput;
import net.minecraft.world.entity.player.Input;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ClientInput.class)
public interface ClientInputAccessor {
    @Accessor("keyPresses")
    Input rennotec$getKeyPresses();

    @Accessor("keyPresses")
    void rennotec$setKeyPresses(Input keyPresses);
}
