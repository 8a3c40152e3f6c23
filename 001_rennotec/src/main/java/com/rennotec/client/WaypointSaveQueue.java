/*
 * Runs waypoint save work one task at a time on a single daemon thread, in the order it was
 * queued. tail is the last stage of a future chain guarded by LOCK. Each enqueue appends to that
 * chain, and flush() waits until it stops growing.
 */
package com.rennotec.client;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class WaypointSaveQueue {
    private static final Object LOCK = new Object();
    private static final ExecutorService EXECUTOR =
            Executors.newSingleThreadExecutor(task -> {
                Thread thread = new Thread(task, "rennoTec Save");
                thread.setDaemon(true);
                return thread;
            });
    private static CompletableFuture<Void> tail = CompletableFuture.completedFuture(null);

    private WaypointSaveQueue() {
    }

    static void enqueue(WaypointStorage.PreparedSave save) {
        if (save != null) {
            enqueueTask(() -> WaypointStorage.writePrepared(save));
        }
    }

    static void enqueueTask(Runnable task) {
        if (task == null) {
            return;
        }
        synchronized (LOCK) {
            // handle() turns a failed earlier stage into a normal completion, so one failure never
            // blocks the tasks queued after it.
            tail = tail.handle((ignored, error) -> null)
                    .thenRunAsync(() -> runSafely(task), EXECUTOR);
        }
    }

    /**
     * Example: flush joins task A, A's run queues task B, and tail changes, so the loop joins
     * again and returns only after B.
     */
    static void flush() {
        // Keep waiting while new tasks were queued during the join
        while (true) {
            CompletableFuture<Void> pending;
            synchronized (LOCK) {
                pending = tail;
            }
            pending.join();
            synchronized (LOCK) {
                if (pending == tail) {
                    return;
                }
            }
        }
    }

    /**
     * Exceptions and errors from a task are dropped so that later queued tasks still run.
     */
    private static void runSafely(Runnable task) {
        try {
            task.run();
        } catch (Throwable ignored) {
        }
    }
}
