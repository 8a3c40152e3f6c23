/*
 * Replaces the skin a player-list entry reports whenever NickHider maps that entry to another
 * entry. The new skin comes from PlayerSkinPreview.withBody, built from the mapped entry's skin
 * and profile plus the signed-in user's name and profile id.
 */
package com.rennotec.client.mixin;

import com.rennotec.client.NickHider;
import com.rennotec.client.skin.PlayerSkinPreview;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.world.entity.player.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerInfo.class)
public abstract class NickHiderPlayerInfoMixin {
    @Inject(method = "getSkin", at = @At("HEAD"), cancellable = true)
    private void rennotec$accountSkin(CallbackInfoReturnable<PlayerSkin> cir) {
        // A null mapping lets vanilla getSkin run unchanged. Any non-null mapping cancels it at
        // the head with the built skin.
        PlayerInfo real = NickHider.replacement((PlayerInfo) (Object) this);
        if (real != null) {
            User user = Minecraft.getInstance().getUser();
            cir.setReturnValue(PlayerSkinPreview.withBody(
                    real.getSkin(), user.getName(), user.getProfileId(), real.getProfile()
            ));
        }
    }
}
