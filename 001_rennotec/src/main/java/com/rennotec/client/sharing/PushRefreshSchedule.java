/*
 * Queues push-refresh scopes as a bit mask and hands them out as tickets, spaced by a minimum
 * interval. When a ticket fails, its scope is queued again after a delay, for up to three attempts
 * after each request. Both request and reset bump a generation, so complete ignores tickets issued
 * before them.
 */
package com.rennotec.client.sharing;

final class PushRefreshSchedule {
	private static final int MAX_ATTEMPTS = 3;
	private final long minimumIntervalMillis;
	private int requested;
	private int attempts;
	private long generation;
	private long retryAt;
	private long nextReadAt;

	PushRefreshSchedule() {
		this(0L);
	}

	PushRefreshSchedule(long minimumIntervalMillis) {
		this.minimumIntervalMillis = minimumIntervalMillis;
	}

	void request(int scope) {
		if (scope == 0) return;
		requested |= scope;
		attempts = 0;
		generation++;
	}

	Ticket begin(long now) {
		return begin(now, 0L);
	}

	Ticket begin(long now, long spacingMillis) {
		// Nothing is issued while the mask is empty, during a retry delay, or before the spacing
		// since the last issue has passed.
		if (requested == 0 || now < retryAt || now < nextReadAt) return null;
		Ticket ticket = new Ticket(generation, requested);
		requested = 0;
		attempts++;
		nextReadAt = now + Math.max(minimumIntervalMillis, Math.max(0L, spacingMillis));
		return ticket;
	}

	void complete(Ticket ticket, boolean failed, long now, long serverDelay) {
		if (ticket.generation != generation) return;
		if (failed && attempts < MAX_ATTEMPTS) {
			requested |= ticket.scope;
			// The retry waits for the largest of 2 seconds, the stream pace's retry time, or the
			// server's delay.
			retryAt = now + Math.max(Math.max(2_000L, SharingStreamPace.current().retryMillis()), serverDelay);
		}
	}

	boolean requested() {
		return requested != 0;
	}

	void reset() {
		generation++;
		attempts = 0;
		requested = 0;
		nextReadAt = 0L;
		retryAt = 0L;
	}

	record Ticket(long generation, int scope) {}
}
