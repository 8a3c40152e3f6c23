/*
 * Turns a failure from a sharing call into a short player-facing message. Throttling is tested
 * first on the error as given, then one CompletionException layer is unwrapped; an
 * IllegalArgumentException's own message is shown as-is, known API error codes map to fixed texts,
 * and everything else becomes a generic connection message.
 */
package com.rennotec.client.sharing;

import java.util.concurrent.CompletionException;

final class SharingFailureMessages {

    private SharingFailureMessages() {
    }

    static String message(Throwable error) {
        if (SharingRetryBackoff.isThrottled(error)) {
            // Rounds the wait up to whole seconds: 1 ms and 1000 ms both give 1, 1001 ms gives 2.
            return "Sharing is busy. Try again in "
                + ((SharingRetryBackoff.retryAfterMillis(error) + 999L) / 1000L)
                + " seconds.";
        }
        // Only a single wrapping layer is removed; deeper causes are not searched.
        Throwable cause = error instanceof CompletionException && error.getCause() != null
            ? error.getCause() : error;
        // An IllegalArgumentException without a message falls through to the final generic text.
        if (cause instanceof IllegalArgumentException && cause.getMessage() != null) {
            return cause.getMessage();
        }
        if (cause instanceof SharingApiClient.SharingApiException apiError) {
            // Codes not listed get a generic service message, distinct from the unreachable
            // message below.
            return switch (apiError.errorCode()) {
                case "recipient_restricted" -> "That player is not accepting sharing requests from you.";
                case "cannot_share_with_self" -> "You cannot share with yourself.";
                case "paid_recipient_required" ->
                    "Free accounts can only send to paid Patreon members.";
                case "player_not_in_world", "member_not_in_world" ->
                    "That player is no longer in this world.";
                case "invitation_not_found" ->
                    "That request was cancelled or is no longer pending.";
                case "already_in_party" -> "You are already in a Waypoints party.";
                case "party_full" -> "That Waypoints party is full.";
                case "paid_plan_required" ->
                    "A paid Patreon plan is required for shared folders.";
                case "shared_folder_limit" ->
                    "Cloud folder limit reached (10). Open Settings > Data > Cloud to stop sharing unused folders.";
                case "shared_folder_item_limit" ->
                    "Shared folders allow 100 items, including folders and groups. Remove items to share or sync; your local copy is kept.";
                case "revision_conflict" ->
                    "Someone else updated this folder. Syncing their latest version.";
                case "owner_required" -> "Only the folder owner can do that.";
                case "owner_must_stop_sharing" ->
                    "The folder owner must stop sharing instead.";
                case "member_not_found" ->
                    "You are no longer a member of that folder.";
                case "edit_permission_required" -> "You have view-only access. Syncing the owner's folder.";
                default -> "The sharing service could not complete that request.";
            };
        }
        // Reached for any other exception, including unwrapped causes of other types.
        return "Could not reach the sharing service.";
    }
}
