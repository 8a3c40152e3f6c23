/*
 * Reports whether the shared launch gate blocks sharing. It picks title, detail and hint text
 * depending on whether the block reason is UPDATE_REQUIRED.
 */
package com.rennotec.client.sharing;

public final class SharingAvailability {
	public static final String OUTDATED_HINT = "Please update rennoTec to use sharing features.";
	static final String UNAVAILABLE_DETAIL = "Sharing is currently unavailable for this version. No update is available right now. Restart Minecraft to check again.";

	private SharingAvailability() {}

	public static boolean blocked() {
		return SharingLaunchGate.SHARED.deprecated();
	}

	/**
	 * Always the same value as blocked().
	 */
	public static boolean outdated() {
		return blocked();
	}

	/**
	 * False whenever sharing is not blocked, whatever reason the gate holds, so the unavailable
	 * texts are used.
	 */
	public static boolean updateAvailable() {
		return blocked() && SharingLaunchGate.SHARED.blockReason() == SharingBlockReason.UPDATE_REQUIRED;
	}

	public static String title() {
		return updateAvailable() ? "Update required" : "Sharing unavailable";
	}

	public static String detail() {
		return updateAvailable() ? "Update rennoTec to use sharing features." : UNAVAILABLE_DETAIL;
	}

	public static String hint() {
		return updateAvailable() ? "Please update rennoTec to use sharing features." : "Sharing is unavailable for this client.";
	}

	/**
	 * True only for the listed topic names; null or any other text gives false.
	 */
	public static boolean backendNotice(String topic) {
		if (topic == null) return false;
		return switch (topic) {
			case "backend", "connection", "delivery", "invitations", "folder-sync", "party", "preset-invitations" -> true;
			default -> false;
		};
	}
}
