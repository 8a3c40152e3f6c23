package com.rennotec.client.skin;

import java.util.LinkedHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongSupplier;

/**
 * Bounded cache that caps concurrent work and retires images dropped by either LRU or time.
 * Release callbacks receive values asynchronously, once the retired entry's future has completed.
 */
final class SkinPreviewCache<T> {
	/**
	 * 15 minutes in nanoseconds; failures expire after 30 seconds, so they are retried sooner.
	 */
	private static final long CACHED_TTL = 900_000_000_000L;
	private static final long FAILED_TTL = 30_000_000_000L;

	/**
	 * Access order makes the iterator's first entry the least recently used.
	 */
	private final LinkedHashMap<String, Entry<T>> entries = new LinkedHashMap<>(16, 0.75F, true);
	private final int capacity;
	private final int maxPending;
	private final Function<String, CompletableFuture<T>> fetch;
	private final Consumer<T> release;
	private final LongSupplier clock;
	private final AtomicInteger pending = new AtomicInteger();

	SkinPreviewCache(int capacity, int maxPending, Function<String, CompletableFuture<T>> fetch, Consumer<T> release,
			LongSupplier clock) {
		this.capacity = capacity;
		this.maxPending = maxPending;
		this.fetch = fetch;
		this.release = release;
		this.clock = clock;
	}

	/** Returns an already-finished value without starting a fetch. */
	T peek(String key) {
		var entry = current(key);
		return entry == null ? null : value(entry);
	}

	T get(String key) {
		var entry = current(key);
		if (entry == null) {
			// With 8 fetches in flight, null is returned and no entry is stored, so a later call
			// tries again.
			if (pending.get() >= maxPending) return null;
			pending.incrementAndGet();
			CompletableFuture<T> future;
			try {
				future = fetch.apply(key);
			} catch (RuntimeException failure) {
				// A rejected producer must count as a completed miss.  Converting the synchronous failure
				// to a failed future prevents a leaked pending permit from disabling all preview attempts.
				future = CompletableFuture.failedFuture(failure);
			}
			// The permit comes back on success, failure or cancellation alike.
			future.whenComplete((ignored, ignore) -> pending.decrementAndGet());
			entry = new Entry<>(clock.getAsLong(), future);
			entries.put(key, entry);
			// The new entry is the most recent, so eviction removes a different key.
			if (entries.size() > capacity) {
				var oldest = entries.entrySet().iterator();
				retire(oldest.next().getValue());
				oldest.remove();
			}
		}
		return value(entry);
	}

	boolean fallbackReady(String key) {
		var entry = current(key);
		// 750 ms in nanoseconds.
		return entry == null || (entry.future.isDone() && value(entry) == null)
				|| (!entry.future.isDone() && clock.getAsLong() - entry.started >= 750_000_000L);
	}

	private Entry<T> current(String key) {
		var entry = entries.get(key);
		// TTL counts from the start of the fetch but only applies once the fetch is done, so
		// pending entries never expire.
		if (entry != null && entry.future.isDone()) {
			var ttl = value(entry) == null ? FAILED_TTL : CACHED_TTL;
			if (clock.getAsLong() - entry.started >= ttl) {
				entries.remove(key);
				retire(entry);
				return null;
			}
		}
		return entry;
	}

	private T value(Entry<T> entry) {
		try { return entry.future.getNow(null); } catch (CompletionException | CancellationException failure) { return null; }
	}

	private void retire(Entry<T> entry) {
		// Failed or cancelled futures never reach release.
		entry.future.thenAccept(value -> { if (value != null) release.accept(value); });
	}

	private record Entry<T>(long started, CompletableFuture<T> future) {}
}
