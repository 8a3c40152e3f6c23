/*
 * Stops party sharing early while sharing is blocked, handing the hint to the callback on the
 * client thread.
 */
package com.rennotec.client.sharing;

import net.minecraft.client.Minecraft;

final class PartySharingAvailability {
	private PartySharingAvailability() {}

	/**
	 * Returns true when the caller must stop; a null callback still rejects.
	 */
	static boolean reject(java.util.function.Consumer<WaypointSharingService.Result<String>> callback) {
		if (!SharingAvailability.blocked()) return false;
		if (callback != null) Minecraft.getInstance()
				.execute(() -> callback.accept(WaypointSharingService.Result.failure(SharingAvailability.hint())));
		return true;
	}
}
