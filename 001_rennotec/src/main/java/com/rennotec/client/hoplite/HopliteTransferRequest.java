/*
 * Holds the state captured when a transfer was asked for, then checks later observed state against
 * it, and reports the outcome through the callback at most once, whether by confirmation, explicit
 * failure or a timeout check.
 */
package com.rennotec.client.hoplite;

import com.rennotec.client.sharing.WaypointSharingService;

import java.util.function.Consumer;

/** One native Hoplite transfer request awaiting confirmation of the new native leader and cloud owner. */
final class HopliteTransferRequest {
    final String username;
    private final String partyId;
    private final String account;
    private final long generation;
    private final long contextEpoch;
    private final long deadline;
    private final Consumer<WaypointSharingService.Result<String>> callback;
    /**
     * Set by whichever of succeed or fail runs first; every later call returns early, so the
     * callback fires once.
     */
    private boolean finished;
    boolean confirmed;

    HopliteTransferRequest(String username, String partyId, String account, long generation, long contextEpoch,
                           long deadline, Consumer<WaypointSharingService.Result<String>> callback) {
        this.username = username;
        this.partyId = partyId;
        this.account = account;
        this.generation = generation;
        this.contextEpoch = contextEpoch;
        this.deadline = deadline;
        this.callback = callback;
    }

    boolean confirm(String currentPartyId, String currentAccount, long currentGeneration, long currentEpoch,
                    String nativeLeader, String resolvedTarget, String cloudLeader) {
        // Confirms only if party, account and generation still match the captured values, the
        // epoch has moved strictly past the captured one, and both leaders name this user's
        // target, ignoring case.
        if (finished || partyId.isBlank() || !partyId.equals(currentPartyId)
                || !account.equalsIgnoreCase(currentAccount) || generation != currentGeneration
                || currentEpoch <= contextEpoch || !username.equalsIgnoreCase(nativeLeader)
                || resolvedTarget == null || resolvedTarget.isBlank() || !resolvedTarget.equalsIgnoreCase(cloudLeader)) {
            return false;
        }
        succeed(username + " now leads the Hoplite party and Party Folder.");
        return true;
    }

    void succeed(String message) {
        if (finished) return;
        // Only success sets this, so after finishing it tells success from failure.
        confirmed = true;
        finished = true;
        callback.accept(WaypointSharingService.Result.success(message));
    }

    void fail(String message) {
        if (finished) return;
        finished = true;
        callback.accept(WaypointSharingService.Result.failure(message));
    }

    boolean expired(long now) {
        // The deadline counts as reached when now equals it.
        return !finished && now >= deadline;
    }
}
