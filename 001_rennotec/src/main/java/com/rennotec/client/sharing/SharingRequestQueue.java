/*
 * Limits how many backend requests run at once and queues the rest in FIFO order. submit moves
 * onto the owner executor to enqueue a starter and pump. Each finished exchange moves back onto
 * the owner to decrement the active count, complete the caller's future and pump again.
 * Unsynchronized access to active and waiting relies on the owner running its tasks one at a time.
 */
package com.rennotec.client.sharing;

import java.util.ArrayDeque;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

/** Bounds concurrent backend requests; queue state is only touched on the owner executor. */
final class SharingRequestQueue {
    private final int limit;
    private final Executor owner;
    private final ArrayDeque<Runnable> waiting = new ArrayDeque<>();
    /**
     * Counts started requests whose exchange has not completed yet; pump keeps it between 0 and
     * limit.
     */
    private int active;

    SharingRequestQueue(int limit, Executor owner) {
        if (limit < 1) throw new IllegalArgumentException("Positive concurrency required");
        this.limit = limit;
        this.owner = owner;
    }

    <T> CompletableFuture<T> submit(Supplier<CompletableFuture<T>> request) {
        CompletableFuture<T> result = new CompletableFuture<>();
        // The future is returned at once, but request.get is not called until pump dequeues this
        // starter.
        owner.execute(() -> {
            waiting.add(() -> {
                CompletableFuture<T> exchange;
                try {
                    exchange = request.get();
                } catch (Throwable error) {
                    // Keep queue ownership strict even when request construction throws.
                    exchange = CompletableFuture.failedFuture(error);
                }
                exchange.whenComplete((value, error) -> owner.execute(() -> {
                    active--;
                    if (error == null) result.complete(value);
                    else result.completeExceptionally(error);
                    pump();
                }));
            });
            pump();
        });
        return result;
    }

    private void pump() {
        // With limit 2 and three starters waiting, this loop starts two and active becomes 2. The
        // third starts only after a completion drops active to 1 and calls pump again.
        while (active < limit && !waiting.isEmpty()) {
            active++;
            waiting.removeFirst().run();
        }
    }
}
