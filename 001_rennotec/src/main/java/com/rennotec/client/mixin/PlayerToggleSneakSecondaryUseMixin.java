package com.rennotec.client.mixin;

import com.rennotec.WaypointsClient;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public class PlayerToggleSneakSecondaryUseMixin {
	/**
	 * When improved sneak interactions are enabled, make the client treat the player
	 * as not sneaking while the toggle-sneak interaction suppression is active.
	 */
	@Inject(method = "isSecondaryUseActive", at = @At("HEAD"), cancellable = true)
	private void rennotec$unsneakForImprovedToggleSneakInteractions(
		CallbackInfoReturnable<Boolean> cir
	) {
		if (!WaypointsClient.areBetterSneakInteractionsEnabled()) return;
		if (!WaypointsClient.isToggleSneakEnabled()) return;

		// Outside the push/pop window in the use-item mixin this is false, so vanilla secondary
		// use runs.
		if (!WaypointsClient.isToggleSneakInteractionSuppressed()) return;

		// Cancels the vanilla check and reports no secondary use.
		cir.setReturnValue(false);
	}
}
