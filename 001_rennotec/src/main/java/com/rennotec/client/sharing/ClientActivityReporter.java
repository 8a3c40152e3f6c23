/*
 * Called on each client tick, tick checks that the signed-in sharing account matches the game user
 * and asks the cadence whether a report is due. If one is due, it starts the HTTP report and sends
 * its outcome back to the cadence. Any mismatch, missing session or missing release version pauses
 * reporting and cancels the request in flight.
 */
package com.rennotec.client.sharing;

import com.rennotec.client.compat.LoaderPlatform;

import java.util.concurrent.CompletableFuture;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

/** Sends activity reports for the signed-in account at the pace set by {@link ClientActivityCadence}. */
final class ClientActivityReporter {
    private static final ClientActivityReporter INSTANCE = new ClientActivityReporter();
    private final ClientActivityCadence cadence = new ClientActivityCadence();
    private CompletableFuture<Integer> pending;
    private String activeAccount = "";
    private String activeToken = "";

    static ClientActivityReporter get() {
        return INSTANCE;
    }

    synchronized void tick(Minecraft client, SharingAuthService auth) {
        User user = client == null ? null : client.getUser();
        SharingAuthService.Snapshot snapshot = auth.snapshot();
        String token = auth.sessionToken();
        // Reports only when sharing is signed in, the session token is non-blank, the activity
        // account equals the game profile UUID, and the usernames match ignoring case.
        boolean verified = snapshot.status() == SharingAuthService.Status.SIGNED_IN
                && user != null && user.getProfileId() != null && !token.isBlank()
                && auth.activityAccount().equals(user.getProfileId().toString())
                && snapshot.minecraftUsername().equalsIgnoreCase(user.getName());
        String identity = verified ? user.getProfileId().toString() : "";
        // An empty release version means the bundled version is missing or invalid, so reporting
        // stays paused.
        if (!verified || ClientReleaseVersion.current().isEmpty()) {
            pause();
            return;
        }
        if (!activeAccount.equals(identity) || !activeToken.equals(token)) {
            // Identity or session changed: drop any report still running for the previous one.
            pause();
            activeAccount = identity;
            activeToken = token;
        }
        ClientActivityCadence.Ticket ticket = cadence.poll(identity, token, System.nanoTime());
        if (ticket == null) {
            return;
        }
        try {
            String minecraftVersion = SharedConstants.getCurrentVersion().name();
            pending = SharingHttpTransport.reportActivity(
                    token, ClientReleaseVersion.current(), minecraftVersion, LoaderPlatform.loaderName());
            // A transport error becomes status 0, which the cadence treats as a failure to retry
            // with back-off.
            pending.whenComplete((status, error) ->
                    cadence.complete(ticket, error == null ? status : 0, System.nanoTime()));
        } catch (RuntimeException ignored) {
            // If starting the request throws, the ticket is completed as failed right away, so the
            // cadence does not keep it pending.
            cadence.complete(ticket, 0, System.nanoTime());
        }
    }

    synchronized void pause() {
        // The cadence is paused before the future is cancelled. The completion that the cancel
        // fires then finds its ticket stale and is ignored.
        cadence.pause();
        if (pending != null) {
            pending.cancel(true);
        }
        pending = null;
        activeAccount = "";
        activeToken = "";
    }
}
