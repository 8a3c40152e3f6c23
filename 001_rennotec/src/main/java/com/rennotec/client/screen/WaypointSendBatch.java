/*
 * Tracks the outcome of sending waypoints to several recipients and calls back once the number of
 * results reaches the expected total. It counts results and successes and keeps the names that
 * failed. Two static entry points start a batch. One sends a credit plan through the credit
 * service and keeps the receipt text of successful results. The other sends the same waypoints
 * one-time to each recipient with appearance shared. Every result goes through accept, and the
 * callback receives the batch so the caller can read allSent, pending, progress and notice.
 */
package com.rennotec.client.screen;

import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointSharingCodec;
import com.rennotec.client.sharing.SharingCreditService;
import com.rennotec.client.sharing.WaypointSharingService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

final class WaypointSendBatch {
    private final int total;
    /**
     * Counts every result, failed or not; accept compares it with total to detect the last one.
     */
    private int completed;
    private int sent;
    /**
     * Failures whose error code is one of the membership or credit codes, so needsMembership() can
     * report that any recipient was blocked that way.
     */
    private int membershipBlocked;
    private final List<String> pending = new ArrayList<>();
    /**
     * Stays empty until the first failure, then holds "recipient: error" for that one only; later
     * failures never replace it.
     */
    private String firstFailure = "";
    /**
     * Overwritten by each successful plan result, so the last success to arrive wins; the
     * per-recipient path never sets it.
     */
    private String latestReceipt = "";

    WaypointSendBatch(int total) {
        this.total = total;
    }

    /**
     * The batch size comes from plan.size(), and the callback fires only from accept, on the
     * result that brings the count to that size.
     */
    static void send(SharingCreditService.Plan plan, Consumer<WaypointSendBatch> callback) {
        WaypointSendBatch batch = new WaypointSendBatch(plan.size());
        SharingCreditService.get().send(plan, (username, result) -> {
            if (result.successful()) batch.latestReceipt = result.value();
            if (batch.accept(username, result)) callback.accept(batch);
        });
    }

    static void send(List<Waypoint> waypoints, List<String> recipients, Consumer<WaypointSendBatch> callback) {
        WaypointSendBatch batch = new WaypointSendBatch(recipients.size());
        for (String recipient : recipients) WaypointSharingService.get().sendOneTime(waypoints, recipient,
                WaypointSharingCodec.AppearancePolicy.SHARE_APPEARANCE, result -> {
                    // Each recipient gets its own request, and they share the one batch, whose
                    // count decides when the callback runs.
                    if (batch.accept(recipient, result)) callback.accept(batch);
                });
    }

    /**
     * Returns true only on the result that makes completed equal total, e.g. with total 3 the
     * third call returns true and a fourth would return false.
     */
    boolean accept(String recipient, WaypointSharingService.Result<String> result) {
        completed++;
        if (result.successful()) sent++;
        else {
            pending.add(recipient);
            if (needsMembership(result)) membershipBlocked++;
            if (firstFailure.isEmpty()) firstFailure = recipient + ": " + result.error();
        }
        return completed == total;
    }

    /**
     * Hands out an unmodifiable copy, so callers cannot change the batch's own list of failed
     * names.
     */
    List<String> pending() { return List.copyOf(pending); }

    /**
     * True only when every expected result has arrived and each one succeeded.
     */
    boolean allSent() { return completed == total && sent == total; }

    /**
     * A failed result needs membership when its error code is exactly one of four strings; a
     * successful result never does.
     */
    static boolean needsMembership(WaypointSharingService.Result<?> result) {
        return !result.successful()
                && ("paid_recipient_required".equals(result.errorCode())
                || "credit_disabled".equals(result.errorCode())
                || "credit_expired".equals(result.errorCode())
                || "insufficient_credits".equals(result.errorCode()));
    }

    boolean needsMembership() {
        return membershipBlocked > 0;
    }

    String progress() {
        // With 2 successes and 1 failure this gives "2 sent · 1 remaining selected".
        return sent + " sent · " + pending.size() + " remaining selected";
    }

    /**
     * Success text applies when sent equals total. Otherwise the text is the partial count plus
     * the first failure: with total 3, 1 sent and bob failing it reads "Sent to 1 of 3 players.
     * bob: <error>". With none sent it is only the failure text.
     */
    String notice(boolean folder) {
        if (sent == total) {
            return WaypointSharePresentation.sentNotice(folder, total)
                    + (latestReceipt.isEmpty() ? "" : " " + latestReceipt);
        }
        return (sent > 0 ? "Sent to " + sent + " of " + total + " players. " : "") + firstFailure;
    }
}
