/*
 * Polls the sharing API for party notifications and turns each new host-disbanded notice into a
 * toast plus a folder-unavailable signal. tick runs repeatedly and keeps at most one request in
 * flight. It resets all state when the token changes and handles the reply back on the client
 * thread. accept shows each remembered notification id once but acknowledges it every time it
 * arrives.
 */
package com.rennotec.client.sharing;

import com.rennotec.client.hoplite.HoplitePartyIntegration;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

final class PartyNotificationService {
    private final SharingApiClient api = new SharingApiClient();
    private final Set<String> displayed = new LinkedHashSet<>();
    private String sessionToken = "";
    private long nextPollAt;
    private boolean pending;

    void reset() {
        sessionToken = "";
        nextPollAt = 0L;
        pending = false;
        displayed.clear();
    }

    void requestSync() {
        nextPollAt = 0L;
    }

    void tick(Minecraft client, String token, boolean live) {
        if (!token.equals(sessionToken)) {
            reset();
            sessionToken = token;
        }
        long now = System.currentTimeMillis();
        if (pending || now < nextPollAt) return;
        pending = true;
        // Polls every 5 minutes while live and every minute otherwise. requestSync zeroes
        // nextPollAt, so the next tick polls at once unless a request is still pending.
        nextPollAt = now + (live ? 300_000L : 60_000L);
        api.partyNotifications(token).whenComplete((notifications, error) -> client.execute(() -> {
            // A reply for an older token is dropped without touching pending, because the token
            // change already reset it for the new session.
            if (!token.equals(sessionToken)) return;
            pending = false;
            if (error != null) return;
            accept(
                    notifications,
                    SharingToastService::partyDisbanded,
                    id -> api.acknowledgePartyNotification(token, id)
                            .exceptionally(ignored -> null),
                    notification -> HoplitePartyIntegration.folderUnavailable(
                            notification.partyId(), notification.owner()
                    )
            );
        }));
    }

    void accept(List<SharingApiClient.PartyNotification> notifications,
                Consumer<String> show, Consumer<String> acknowledge) {
        accept(notifications, show, acknowledge, ignored -> {
        });
    }

    void accept(List<SharingApiClient.PartyNotification> notifications,
                Consumer<String> show, Consumer<String> acknowledge,
                Consumer<SharingApiClient.PartyNotification> observe) {
        for (SharingApiClient.PartyNotification notification : notifications) {
            if (!"host_disbanded".equals(notification.kind())
                    || notification.notificationId().isBlank()) continue;
            if (displayed.add(notification.notificationId())) {
                observe.accept(notification);
                show.accept(notification.owner().isBlank()
                        ? "The host" : notification.owner());
                // The insertion-ordered set holds at most 256 ids: adding the 257th evicts the
                // oldest, which would be shown again if the server returned it later.
                if (displayed.size() > 256) {
                    displayed.remove(displayed.iterator().next());
                }
            }
            // Acknowledgement runs for already-displayed ids too, so a repeated notice is
            // acknowledged again without a second toast.
            acknowledge.accept(notification.notificationId());
        }
    }
}
