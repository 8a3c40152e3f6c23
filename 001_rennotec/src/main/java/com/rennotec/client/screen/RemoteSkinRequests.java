/*
 * Starts at most one asynchronous skin fetch per UUID, sending its result or any error, raised
 * early or late, to the given callbacks.
 */
package com.rennotec.client.screen;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class RemoteSkinRequests {
    /**
     * Entries are not removed here, so a failed UUID is not requested again.
     */
    private final Set<UUID> requested = ConcurrentHashMap.newKeySet();

    <T> void request(UUID uuid, Supplier<CompletableFuture<T>> start, Consumer<T> accept, Consumer<Throwable> failure) {
        if (!requested.add(uuid)) return;
        try {
            start.get().whenComplete((skin, error) -> {
                if (error != null) {
                    failure.accept(error);
                } else if (skin != null) {
                    accept.accept(skin);
                }
            });
        } catch (RuntimeException | LinkageError error) {
            failure.accept(error);
        }
    }
}
