/*
 * Keeps, per account, a queue of at most five startup messages and two capped id sets recording
 * dismissed and deferred messages. deliver appends in arrival order, next and hasWaiting let the
 * caller show the head, and acknowledge or defer remove it; acknowledge also posts the id to the
 * backend when a session token is present. selectAccount clears all three collections when the
 * session token changes, and tickMenuStream calls it only while no level is loaded. The instance
 * lock guards all of this state, but the network call in acknowledge runs outside it.
 */
package com.rennotec.client.sharing;

import com.google.gson.JsonObject;
import com.rennotec.WaypointsMod;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;

/**
 * Delivers one Rennotec startup message at a time and reports only its stable
 * identifier back to the backend. Display text is never transmitted.
 */
@Environment(EnvType.CLIENT)
public final class ClientMessageService {
    private static final URI CLIENT_API = SharingBackend.endpoint("/api/v2/client/");
    private static final ClientMessageService INSTANCE = new ClientMessageService();
    private static final int MAX_WAITING = 5;

    private final SharingHttpTransport transport = new SharingHttpTransport(CLIENT_API);
    private final Deque<ClientMessage> waiting = new ArrayDeque<>();
    private final Set<String> dismissed = new LinkedHashSet<>();
    private final Set<String> deferred = new LinkedHashSet<>();
    private String account = "";

    private ClientMessageService() {}

    public static ClientMessageService get() {
        return INSTANCE;
    }

    /** Queues a valid, not yet dismissed or deferred message in arrival order. */
    synchronized void deliver(ClientMessage message) {
        if (message == null || !message.valid() || dismissed.contains(message.id())
                || deferred.contains(message.id())) return;
        // A repeated id is ignored even when its content differs, so the first copy received is
        // the one shown.
        for (ClientMessage existing : waiting) {
            if (existing.id().equals(message.id())) return;
        }
        // A sixth message is dropped, not held for later; it appears only if delivered again after
        // the queue shrinks.
        if (waiting.size() >= MAX_WAITING) return;
        waiting.addLast(message);
        WaypointsMod.LOGGER.info("rennoTec received message {} ({})", message.id(), message.kind());
    }

    /** Requests revalidation of the sharing session. */
    public void request() {
        SharingAuthService.get().requestRevalidation();
    }

    synchronized void selectAccount(String token) {
        // The same token keeps all state. Any change, including to an empty token, wipes the queue
        // and both id sets, so one account's dismissals never hide messages for another.
        if (account.equals(token)) return;
        WaypointsMod.LOGGER.info("rennoTec message account changed, discarding {} waiting",
                waiting.size());
        account = token;
        waiting.clear();
        dismissed.clear();
        deferred.clear();
    }

    /**
     * Unlike selectAccount, this also forgets the token, so a later selectAccount with an empty
     * token returns early without clearing again.
     */
    synchronized void reset() {
        account = "";
        waiting.clear();
        dismissed.clear();
        deferred.clear();
    }

    public synchronized ClientMessage next() {
        return waiting.peekFirst();
    }

    public synchronized boolean hasWaiting() {
        return !waiting.isEmpty();
    }

    public void acknowledge(ClientMessage message, String token) {
        if (message == null) return;
        synchronized (this) {
            dismissed.add(message.id());
            waiting.removeIf(item -> item.id().equals(message.id()));
            while (dismissed.size() > 64) dismissed.remove(dismissed.iterator().next());
            // Without a token the dismissal stays local only.
            if (token == null || token.isBlank()) return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("id", message.id());
        // Fire-and-forget: a failed request is swallowed, and the local dismissal stands either
        // way.
        transport.request(token, "announcements/ack", "POST", body.toString())
                .exceptionally(ignored -> null);
    }

    public void acknowledge(ClientMessage message) {
        acknowledge(message, SharingAuthService.get().sessionToken());
    }

    /** Defers a message locally, without a backend acknowledgement. */
    public synchronized void defer(ClientMessage message) {
        // A dismissed message can't be deferred. A deferred id stays blocked in deliver until the
        // account changes or 64 newer deferrals push it out.
        if (message == null || dismissed.contains(message.id())) return;
        deferred.add(message.id());
        waiting.removeIf(item -> item.id().equals(message.id()));
        while (deferred.size() > 64) deferred.remove(deferred.iterator().next());
    }

    public void tickMenuStream(Minecraft client) {
        WaypointSharingService.get().tickMenuStream(client);
        // The account is reselected only while level is null.
        if (client != null && client.level == null) {
            selectAccount(SharingAuthService.get().sessionToken());
        }
    }
}
