/*
 * Resolves candidate players for waypoint sharing. It requires a non-blank session token and
 * SIGNED_IN status, then resolves the world context for the current client. It asks discovery for
 * players and merges them with the players visible in that world, using the local-username
 * predicate. load reports asynchronously through deliver, recent returns the same merge
 * synchronously, and warm preloads discovery while ignoring the result.
 */
package com.rennotec.client.sharing;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;

final class SharingPlayerLookup {
    private final SharingAuthService auth;
    private final SharingPlayerDiscovery discovery;
    private final Function<Minecraft, SharingWorldContext> context;
    private final Predicate<String> localUsername;

    SharingPlayerLookup(
            SharingAuthService auth,
            SharingPlayerDiscovery discovery,
            Function<Minecraft, SharingWorldContext> context,
            Predicate<String> localUsername
    ) {
        this.auth = auth;
        this.discovery = discovery;
        this.context = context;
        this.localUsername = localUsername;
    }

    /**
     * Returns null both when the session is not ready and when the context function yields null,
     * so callers cannot tell which happened; load repeats the check inline to give each case its
     * own message.
     */
    private SharingWorldContext ready(Minecraft client, String token) {
        if (token.isBlank()
                || auth.snapshot().status() != SharingAuthService.Status.SIGNED_IN) return null;
        return context.apply(client);
    }

    /**
     * Exactly one deliver argument is non-null: the players on success, a message otherwise.
     * Readiness and context failures are delivered before returning, on the calling thread, while
     * discovery results arrive inside whenComplete on whichever thread completes that future.
     */
    void load(
            boolean force,
            boolean includeNetwork,
            BiConsumer<List<WaypointSharingService.Player>, String> deliver,
            Function<Throwable, String> message
    ) {
        Minecraft client = Minecraft.getInstance();
        String token = auth.sessionToken();
        if (token.isBlank()
                || auth.snapshot().status() != SharingAuthService.Status.SIGNED_IN) {
            deliver.accept(null, "Minecraft account verification is required before sharing.");
            return;
        }
        SharingWorldContext location = context.apply(client);
        if (location == null) {
            deliver.accept(null, SharingContextResolver.unavailableMessage(client));
            return;
        }
        discovery.load(token, location, force, includeNetwork)
                .whenComplete((players, error) -> deliver.accept(
                        error == null ? suggestions(players, location) : null,
                        error == null ? null : message.apply(error)
                ));
    }

    List<WaypointSharingService.Player> recent(boolean includeNetwork) {
        Minecraft client = Minecraft.getInstance();
        String token = auth.sessionToken();
        SharingWorldContext location = ready(client, token);
        // An unready session or missing context yields an empty list, never null, so callers can
        // iterate without checks.
        if (location == null) return List.of();
        return suggestions(discovery.recent(token, location, includeNetwork), location);
    }

    List<WaypointSharingService.Player> suggestions(
            List<SharingApiClient.Player> raw,
            SharingWorldContext location
    ) {
        // Each username and uuid pair is recorded as a side effect before merging, so every load
        // and recent call feeds the identity store.
        raw.forEach(player -> SharingPlayerIdentities.remember(player.username(), player.uuid()));
        return SharingPlayerSuggestions.merge(raw, location.visiblePlayers(), localUsername::test);
    }

    void clear() {
        discovery.clear();
    }

    void invalidate() {
        discovery.invalidate();
    }

    /**
     * No readiness check happens here, so the caller must pass a usable token and context.
     * exceptionally turns a failure into an empty list after the optional callback, so the
     * discarded future holds no unhandled error.
     */
    void warm(String token, SharingWorldContext location, Consumer<Throwable> failure) {
        discovery.load(token, location, false, false)
                .exceptionally(error -> {
                    if (failure != null) failure.accept(error);
                    return List.of();
                });
    }
}
