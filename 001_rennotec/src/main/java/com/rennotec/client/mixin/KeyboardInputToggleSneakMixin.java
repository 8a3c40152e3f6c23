/*
 * After vanilla reads the keyboard each tick, this forces the sneak flag on in the input snapshot
 * while toggle sneak is enabled. It does nothing when interaction suppression is active, or when a
 * screen is open and the config does not keep sneak on in containers. Because Input is a record,
 * the snapshot is rebuilt with every other key copied and then stored back through the accessor.
 */
package com.rennotec.client.mixin;

import com.rennotec.WaypointsClient;
import com.rennotec.client.compat.ClientScreenCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.world.entity.player.Input;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardInput.class)
public abstract class KeyboardInputToggleSneakMixin {

    /**
     * TAIL placement runs after vanilla has filled in this tick's key presses, so the forced sneak
     * is not overwritten until the next tick.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void rennotec$applyToggleSneakAfterVanillaInputTick(CallbackInfo ci) {
        if (!WaypointsClient.isToggleSneakEnabled()) {
            return;
        }
        if (WaypointsClient.isToggleSneakInteractionSuppressed()) {
            return;
        }

        if (!WaypointsClient.shouldToggleSneakStaySneakedInContainers()) {
            Minecraft mc = Minecraft.getInstance();
            if (mc != null && ClientScreenCompat.screen(mc) != null) {
                return;
            }
        }

        // The cast works because the accessor is mixed into ClientInput, which this keyboard input
        // extends.
        ClientInputAccessor accessor = (ClientInputAccessor) this;
        Input keyPresses = accessor.rennotec$getKeyPresses();
        if (keyPresses == null) {
            return;
        }
        // If shift is already pressed there is nothing to change, so no new Input is built.
        if (keyPresses.shift()) {
            return;
        }

        // Record components go in the order forward, backward, left, right, jump, shift, sprint.
        // The literal true fills the shift slot.
        Input updated = new Input(
                keyPresses.forward(),
                keyPresses.backward(),
                keyPresses.left(),
                keyPresses.right(),
                keyPresses.jump(),
                true,
                keyPresses.sprint()
        );
        accessor.rennotec$setKeyPresses(updated);
    }
}
