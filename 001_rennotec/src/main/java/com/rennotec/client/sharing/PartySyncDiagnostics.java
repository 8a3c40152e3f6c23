/*
 * Measures, per party upload, how long a pending change waited and what held it up, and keeps a
 * bounded log of sync events; all of it is off unless the "rennotec.partyTiming" system property
 * is true. Repeated observe calls charge the time since the previous call to the blocker picked at
 * that previous call. tick records the largest gap between ticks. uploading freezes those totals
 * into a new snapshot and clears them for the next change, and completed adds the request timings.
 */
package com.rennotec.client.sharing;

import java.util.ArrayDeque;
import java.util.List;

/** Bounded, explicitly-enabled diagnostics that isolate party upload latency from other work. */
public final class PartySyncDiagnostics {
	private final boolean enabled;
	private long queuedAt;
	private long observedAt;
	private long previousTick;
	private long tickGap;
	private long refreshWait;
	private long writeWait;
	private long readWait;
	private String blocker = "idle";
	/**
	 * latest is the upload being reported now, and lastCompleted is the last one whose request
	 * finished; snapshot() returns lastCompleted, so readers never see an upload whose request
	 * fields are still zero.
	 */
	private Snapshot latest = new Snapshot(0, 0, 0, 0, 0, 0, 0, 0, "idle", 0);
	private Snapshot lastCompleted = latest;
	private final ArrayDeque<Event> events = new ArrayDeque<>();
	private long eventSequence;

	PartySyncDiagnostics() { this(Boolean.getBoolean("rennotec.partyTiming")); }
	PartySyncDiagnostics(boolean enabled) { this.enabled = enabled; }

	/** Records how long the current dirty generation was blocked by concurrent work. */
	void observe(long now, boolean dirty, boolean reading, boolean writing, boolean refreshDue) {
		if (!enabled) return;
		// Time is charged to the blocker from the previous call. For example, if the previous call
		// at 1000 chose refresh_in_flight and this call is at 1250, readWait grows by 250.
		if (queuedAt != 0L && observedAt != 0L) {
			// Clamped so that a clock going backwards cannot subtract time.
			long elapsed = Math.max(0L, now - observedAt);
			switch (blocker) {
				case "refresh_in_flight" -> readWait += elapsed;
				case "upload_in_flight" -> writeWait += elapsed;
				case "refresh_due" -> refreshWait += elapsed;
				default -> {
				}
			}
		}
		// queuedAt keeps the first time a change was seen dirty, so later dirty calls do not move
		// it.
		if (dirty && queuedAt == 0L) queuedAt = now;
		if (!dirty) {
			queuedAt = 0L;
			readWait = 0L;
			writeWait = 0L;
			refreshWait = 0L;
			tickGap = 0L;
		}
		observedAt = now;
		// An upload in flight outranks a refresh in flight, which outranks a refresh that is only
		// due.
		blocker = !dirty ? "idle"
			: writing ? "upload_in_flight"
			: reading ? "refresh_in_flight"
			: refreshDue ? "refresh_due" : "batch_or_game_tick";
	}

	/** Tracks the largest gap between client ticks while a write generation is pending. */
	void tick(long now) {
		if (!enabled) return;
		// Gaps count only while a change is queued. The first tick after a reset only sets the
		// starting point: with ticks at 100 and 180, tickGap becomes at least 80.
		if (queuedAt != 0L && previousTick != 0L) tickGap = Math.max(tickGap, now - previousTick);
		previousTick = now;
	}

	void uploading(long queueMs) {
		if (!enabled) return;
		// The request and callback fields stay zero until completed fills them in.
		latest = new Snapshot(latest.uploads() + 1, queueMs, readWait, writeWait, refreshWait,
			tickGap, 0, 0, blocker, 0);
		queuedAt = 0L;
		readWait = 0L;
		writeWait = 0L;
		refreshWait = 0L;
		tickGap = 0L;
		blocker = "idle";
	}

	void completed(long requestMs, long callbackQueueMs, long revision) {
		if (!enabled) return;
		Snapshot current = new Snapshot(latest.uploads(), latest.queuedMs(), latest.refreshBlockedMs(),
			latest.uploadBlockedMs(), latest.refreshDueMs(), latest.maxTickGapMs(), requestMs, callbackQueueMs,
			latest.lastBlocker(), revision);
		latest = current;
		lastCompleted = current;
	}

	Snapshot snapshot() { return lastCompleted; }
	long uploadId() { return latest.uploads(); }

	void event(String kind, long revision, long requestId, boolean read, boolean write,
			long durationMs, long callbackQueueMs) {
		if (!enabled) return;
		// Keeps at most 128 events by dropping the oldest one.
		if (events.size() == 128) events.removeFirst();
		events.addLast(new Event(++eventSequence, kind, System.currentTimeMillis(), revision, requestId,
			read, write, durationMs, callbackQueueMs));
	}

	List<Event> drainEvents() {
		// Works even when disabled and returns a copy, so clearing the deque does not empty the
		// returned list.
		var drained = List.copyOf(events);
		events.clear();
		return drained;
	}

	/**
	 * Runs whether or not diagnostics are enabled.
	 */
	void reset() {
		queuedAt = 0L;
		observedAt = 0L;
		readWait = 0L;
		writeWait = 0L;
		refreshWait = 0L;
		tickGap = 0L;
		previousTick = 0L;
		blocker = "idle";
		latest = new Snapshot(0, 0, 0, 0, 0, 0, 0, 0, "idle", 0);
		lastCompleted = latest;
		events.clear();
	}

	public record Snapshot(long uploads, long queuedMs, long refreshBlockedMs,
		long uploadBlockedMs, long refreshDueMs, long maxTickGapMs,
		long requestMs, long callbackQueueMs, String lastBlocker, long revision) {
	}

	public record Event(long sequence, String kind, long atMs, long revision, long requestId,
		boolean readPending, boolean uploadPending, long durationMs, long callbackQueueMs) {
	}
}
