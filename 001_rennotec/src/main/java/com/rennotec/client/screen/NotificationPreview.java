/*
 * Builds a preview toast for a notification category. show gets a sample message from nextSample,
 * picks an icon for the category, and passes the label, text, level and current time to
 * UiToast.preview. nextSample remembers the last index shown for each category in a shared map, so
 * two previews of the same category in a row never repeat a sample.
 */
package com.rennotec.client.screen;

import com.rennotec.client.NotificationPreferences;

import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

final class NotificationPreview {
	/**
	 * Holds the last sample index shown for each category; it is read and written only inside the
	 * synchronized nextSample.
	 */
	private static final EnumMap<NotificationPreferences.Category, Integer> LAST_SAMPLES =
			new EnumMap<>(NotificationPreferences.Category.class);

	private NotificationPreview() {
	}

	static void show(NotificationPreferences.Category category) {
		Sample sample = nextSample(category);
		String message = "Preview: " + sample.text();
		// The switch expression has no default, so every Category constant needs a case here and
		// in samples, or the code will not compile.
		UiToast.Icon icon = switch (category) {
			case INVITATIONS, PRESET_INVITATIONS -> UiToast.Icon.INVITATION;
			case WAYPOINT_RECEIVED -> UiToast.Icon.WAYPOINT;
			case SHARED_FOLDER_SYNC -> UiToast.Icon.FOLDER;
			case PARTY -> UiToast.Icon.PARTY;
			case SERVER_RESTRICTIONS -> UiToast.Icon.RESTRICTION;
			case BACKEND -> UiToast.Icon.CONNECTION;
		};
		UiToast.preview(category.label(), message, sample.level(), icon, System.currentTimeMillis());
	}

	static synchronized Sample nextSample(NotificationPreferences.Category category) {
		List<Sample> choices = samples(category);
		Integer last = LAST_SAMPLES.get(category);
		// After the first pick, it draws from one fewer slot so the previous index can be skipped;
		// each list therefore needs at least two samples.
		int index = ThreadLocalRandom.current().nextInt(choices.size() - (last == null ? 0 : 1));
		// Draws at or above the previous index move up by one; for example, with three samples and
		// last 1, a draw of 0 stays 0 and a draw of 1 becomes 2.
		if (last != null && index >= last) index++;
		LAST_SAMPLES.put(category, index);
		return choices.get(index);
	}

	/**
	 * Returns a fixed list for each category; order matters because nextSample stores positions
	 * into it.
	 */
	private static List<Sample> samples(NotificationPreferences.Category category) {
		return switch (category) {
			case BACKEND -> List.of(
					good("Reconnected to backend successfully."),
					warn("Lost connection to backend. Reconnecting..."),
					bad("Could not connect to backend. Still trying in the background."),
					bad("Your rennoTec version is outdated. Update to reconnect to wBackend.")
			);
			case PARTY -> List.of(
					warn("The host has disbanded the party."),
					warn("Alex is already in another Party Folder, so they cannot join yours."),
					bad("Could not transfer party leadership. Please try again.")
			);
			case WAYPOINT_RECEIVED -> List.of(
					good("Alex has sent you a waypoint."),
					good("Sam has sent you a waypoint."),
					good("Steve has sent you a waypoint.")
			);
			case INVITATIONS -> List.of(
					good("Alex sent you waypoints."),
					good("Sam invited you to a shared folder."),
					good("Steve invited you to a Waypoints party."),
					good("3 requests are waiting in Waypoints.")
			);
			case PRESET_INVITATIONS -> List.of(
					good("Alex sent you a preset. Open Settings to review it within 2 minutes."),
					good("Sam sent you a preset. Open Settings to review it within 2 minutes.")
			);
			case SHARED_FOLDER_SYNC -> List.of(
					warn("Shared folder not synced: the folder exceeds the item limit."),
					warn("Local edits were kept. Export a copy before rejoining this folder.")
			);
			case SERVER_RESTRICTIONS -> List.of(
					warn("rennoTec is disabled by the server."),
					warn("Sign modifications are restricted by this server."),
					warn("Toggle Sneak is restricted by this server.")
			);
		};
	}

	private static Sample good(String text) {
		return new Sample(text, UiToast.Level.GOOD);
	}

	private static Sample warn(String text) {
		return new Sample(text, UiToast.Level.WARN);
	}

	private static Sample bad(String text) {
		return new Sample(text, UiToast.Level.BAD);
	}

	/**
	 * Pairs preview text with the UiToast level that show passes on.
	 */
	record Sample(String text, UiToast.Level level) {
	}
}
