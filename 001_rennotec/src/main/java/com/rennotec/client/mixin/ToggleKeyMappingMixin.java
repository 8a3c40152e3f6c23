/*
 * Changes how the sneak key mapping behaves with toggle sneak. Normal press and release are
 * dropped while toggle sneak is on. With the stay-sneaked-in-containers setting, a held toggled
 * sneak is not released, and the decision to restore it when a screen closes is recomputed. Every
 * handler first checks the mapping's name, so other toggle keys keep their own behavior. The
 * restore hook reads releasedByScreenWhenDown and then clears it.
 */
package com.rennotec.client.mixin;

import com.rennotec.WaypointsClient;

import java.util.function.BooleanSupplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.ToggleKeyMapping;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ToggleKeyMapping.class)
public abstract class ToggleKeyMappingMixin {
	@Shadow
	@Final
	private BooleanSupplier needsToggle;

	@Shadow
	private boolean releasedByScreenWhenDown;

	@Shadow
	@Final
	private boolean shouldRestore;

	/**
	 * Cancelling at HEAD means the sneak key's down state is never changed by setDown while toggle
	 * sneak is on.
	 */
	@Inject(method = "setDown", at = @At("HEAD"), cancellable = true)
	private void rennotec$ignoreNormalSneakWhileToggleSneakEnabled(boolean down, CallbackInfo ci) {
		if (!WaypointsClient.isToggleSneakEnabled()) return;

		String name = ((KeyMapping)(Object)this).getName();
		if (!"key.sneak".equals(name)) return;

		// While toggle sneak is enabled, ignore normal press/release on the sneak key.
		ci.cancel();
	}

	@Inject(method = "release", at = @At("HEAD"), cancellable = true)
	private void rennotec$dontUntoggleSneakWhileInGuis(CallbackInfo ci) {
		if (!WaypointsClient.shouldToggleSneakStaySneakedInContainers()) return;

		String name = ((KeyMapping)(Object)this).getName();
		if (!"key.sneak".equals(name)) return;

		// Only for sneak in toggle mode.
		if (!needsToggle.getAsBoolean()) return;

		// Keep a toggled-on sneak from being released.
		if (!((KeyMapping)(Object)this).isDown()) return;

		ci.cancel();
	}

	@Inject(method = "shouldRestoreStateOnScreenClosed", at = @At("HEAD"), cancellable = true)
	private void rennotec$restoreSneakRegardlessOfKeyType(CallbackInfoReturnable<Boolean> cir) {
		String name = ((KeyMapping)(Object)this).getName();
		if (!"key.sneak".equals(name)) return;

		if (!WaypointsClient.shouldToggleSneakStaySneakedInContainers()) return;

		// If sneak is still down, there is nothing to restore; clearing the flag stops a stale
		// value from triggering a later restore.
		if (((KeyMapping)(Object)this).isDown()) {
			releasedByScreenWhenDown = false;
			cir.setReturnValue(false);
			return;
		}

		// Restore only if the mapping restores at all, is in toggle mode now, and a screen
		// released it while down; for example, true, true and false gives false.
		boolean shouldRestore = this.shouldRestore && needsToggle.getAsBoolean() && releasedByScreenWhenDown;
		releasedByScreenWhenDown = false;
		cir.setReturnValue(shouldRestore);
	}
}
