/*
 * Records, for each WaypointManager, which waypoint ids just arrived, and turns each record into a
 * fading, pulsing highlight strength for menus to draw. mark stores arrivals and prunes stale
 * ones. visibleStrength starts an arrival's animation the first time it is asked about it, then
 * computes the strength from the time since then. All state is in one static map guarded by the
 * class lock. The manager key is weak and waypoints are held by weak references, so this map alone
 * does not keep them alive.
 */
package com.rennotec.client;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Tracks newly received shared waypoints so menus can make their arrival obvious.
 */
public final class ReceivedWaypointHighlights {
	/**
	 * 5 × 60 × 1000 = 300,000 ms that an arrival may wait unseen before it expires.
	 */
	static final long PENDING_MILLIS = 5 * 60 * 1000;
	static final long ANIMATION_MILLIS = 4_000;

	private static final Map<WaypointManager, Map<String, Arrival>> ARRIVALS = new WeakHashMap<>();

	private ReceivedWaypointHighlights() {
	}

	public static void mark(WaypointManager manager, Collection<String> ids) {
		mark(manager, ids, now());
	}

	static synchronized void mark(WaypointManager manager, Collection<String> ids, long now) {
		if (manager == null || ids == null || ids.isEmpty()) {
			return;
		}
		Map<String, Arrival> arrivals = ARRIVALS.computeIfAbsent(manager, ignored -> new HashMap<>());
		// Stale arrivals are pruned only here and on lookup, so the map does not grow across many
		// marks.
		arrivals.entrySet().removeIf(entry -> entry.getValue().expired(now));
		for (String id : ids) {
			Waypoint waypoint = id == null ? null : manager.getById(id);
			if (waypoint != null) {
				arrivals.put(id, new Arrival(waypoint, now));
			}
		}
	}

	public static float visibleStrength(WaypointManager manager, String id) {
		return visibleStrength(manager, id, now());
	}

	static synchronized float visibleStrength(WaypointManager manager, String id, long now) {
		Map<String, Arrival> arrivals = ARRIVALS.get(manager);
		Arrival arrival = arrivals == null ? null : arrivals.get(id);
		if (arrival == null) {
			return 0.0f;
		}
		// A record also dies when the id now resolves to a different Waypoint object than the one
		// marked, so a replaced waypoint does not inherit the highlight.
		if (arrival.expired(now) || arrival.waypoint.get() != manager.getById(id)) {
			arrivals.remove(id);
			return 0.0f;
		}
		// The first query starts the 4-second animation, so a waypoint marked while no menu was
		// open still animates when first drawn.
		if (arrival.shownAt == Long.MIN_VALUE) {
			arrival.shownAt = now;
		}
		// Example at elapsed 700: fadeIn = min(1, 700/180) = 1, fadeOut = min(1, 3300/1200) = 1,
		// pulse = 0.78 + 0.22·cos(π) = 0.56, giving 0.56. The fade-out starts at 2800 ms and
		// reaches 0 at 4000 ms.
		long elapsed = Math.max(0, now - arrival.shownAt);
		double fadeIn = Math.min(1.0, elapsed / 180.0);
		double fadeOut = Math.min(1.0, (ANIMATION_MILLIS - elapsed) / 1_200.0);
		double pulse = 0.78 + 0.22 * Math.cos(elapsed * Math.PI * 2.0 / 1_400.0);
		return (float) (fadeIn * fadeOut * pulse);
	}

	private static long now() {
		// Milliseconds from the monotonic nanoTime clock, so wall-clock changes cannot shift
		// expiry.
		return System.nanoTime() / 1_000_000L;
	}

	private static final class Arrival {
		private final WeakReference<Waypoint> waypoint;
		private final long receivedAt;
		/**
		 * Long.MIN_VALUE means not yet shown; expired switches from the pending limit to the
		 * animation limit once this is set.
		 */
		private long shownAt = Long.MIN_VALUE;

		private Arrival(Waypoint waypoint, long receivedAt) {
			this.waypoint = new WeakReference<>(waypoint);
			this.receivedAt = receivedAt;
		}

		private boolean expired(long now) {
			return shownAt == Long.MIN_VALUE
				? now - receivedAt >= PENDING_MILLIS
				: now - shownAt >= ANIMATION_MILLIS;
		}
	}
}
