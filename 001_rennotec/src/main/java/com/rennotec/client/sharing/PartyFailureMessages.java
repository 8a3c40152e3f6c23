/*
 * Turns a failed Party Folder request into one sentence for the user. A throttled error is handed
 * to the general sharing messages, and a CompletionException is unwrapped once to its cause. A
 * sharing API error then gets text picked by its error code, and any other failure reads as the
 * service being unreachable.
 */
package com.rennotec.client.sharing;

import java.util.concurrent.CompletionException;

/** Maps stable Party Folder failures to calm action-specific text. */
final class PartyFailureMessages {
    private PartyFailureMessages() {
    }

    static String message(Throwable error) {
        // Throttling is checked on the raw error, before any unwrapping, so rate limits keep the
        // shared sharing wording.
        if (SharingRetryBackoff.isThrottled(error)) return SharingFailureMessages.message(error);
        // Unwrapping goes one level only: a CompletionException wrapping an API error with code
        // "party_full" gives "This Party Folder is full."
        Throwable cause = error instanceof CompletionException && error.getCause() != null
                ? error.getCause() : error;
        if (cause instanceof SharingApiClient.SharingApiException apiError) {
            return switch (apiError.errorCode()) {
                case "paid_plan_required" -> "A paid Patreon plan is required to host a Party Folder.";
                case "already_in_party" -> "That player already belongs to a Party Folder.";
                case "party_full" -> "This Party Folder is full.";
                case "player_not_in_world", "member_not_in_world" ->
                        "That player is not in your current world.";
                case "player_not_on_server", "member_not_on_server" ->
                        "That username is not signed in to sharing on this server.";
                case "edit_permission_required" ->
                        "Your party access is view only. Refreshing permissions.";
                case "member_not_found" -> "That player is no longer in the party.";
                case "owner_required" -> "Only the party host can do that.";
                case "party_context_changed" -> "The party moved worlds; syncing the new lobby.";
                // Unrecognised codes land here, not on the unreachable message, because the
                // service did answer.
                default -> "The Party Folder service could not complete that request.";
            };
        }
        // Also reached for a CompletionException with a null cause, which is then judged as
        // itself.
        return "Could not reach the Party Folder service.";
    }
}
