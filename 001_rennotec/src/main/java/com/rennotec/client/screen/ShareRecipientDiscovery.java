/*
 * Chooses which of four WaypointSharingService loaders to call for a recipient list and passes the
 * callback through unchanged. Network players are loaded only for the party scope while the party
 * integration is active; otherwise world players are loaded, and refresh picks the reload variant
 * over the plain load.
 */
package com.rennotec.client.screen;

import com.rennotec.client.hoplite.HoplitePartyIntegration;
import com.rennotec.client.sharing.WaypointSharingService;

import java.util.List;
import java.util.function.Consumer;

final class ShareRecipientDiscovery {
    enum Scope {
        WORLD,
        PARTY;

        /**
         * PARTY alone is not enough; when the party integration is inactive the PARTY scope falls
         * back to the world loaders.
         */
        boolean network(boolean partyActive) {
            return this == PARTY && partyActive;
        }
    }

    private ShareRecipientDiscovery() {
    }

    static void load(
            WaypointSharingService sharing,
            Scope scope,
            boolean refresh,
            Consumer<WaypointSharingService.Result<List<WaypointSharingService.Player>>> callback) {
        if (scope.network(HoplitePartyIntegration.active())) {
            if (refresh) {
                sharing.reloadNetworkPlayers(callback);
            } else {
                sharing.loadNetworkPlayers(callback);
            }
        } else if (refresh) {
            sharing.reloadPlayers(callback);
        } else {
            sharing.loadPlayers(callback);
        }
    }
}
