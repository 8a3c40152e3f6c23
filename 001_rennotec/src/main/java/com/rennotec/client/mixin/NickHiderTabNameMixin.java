/*
 * Runs after the tab list has computed a player's display name. When the entry's profile id
 * belongs to the local player, it swaps the name for NickHider's name, formatted for the entry's
 * team and given the vanilla name's style.
 */
package com.rennotec.client.mixin;

import com.rennotec.client.NickHider;

import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.PlayerTeam;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerTabOverlay.class)
public abstract class NickHiderTabNameMixin {
    @Inject(method = "getNameForDisplay", at = @At("RETURN"), cancellable = true)
    private void rennotec$accountTabName(PlayerInfo info, CallbackInfoReturnable<Component> cir) {
        boolean local = NickHider.isLocal(info.getProfile().id());
        if (local) {
            Component name = NickHider.name();
            Component original = cir.getReturnValue();
            // Compares plain text only, so a vanilla name such as "[Red] Alex" that already
            // contains the hidden name "Alex" is kept as is.
            if (!original.getString().contains(name.getString())) {
                // Team formatting adds the team's prefix and suffix, and the original style is
                // then applied on top.
                cir.setReturnValue(PlayerTeam.formatNameForTeam(info.getTeam(), name)
                        .withStyle(original.getStyle()));
            }
        }
    }
}
