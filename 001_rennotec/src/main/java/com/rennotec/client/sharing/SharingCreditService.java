/*
 * Runs one-time waypoint sends in two phases. prepare() builds or reuses one attempt per
 * recipient, keyed by account, server, world, dimension, selection and recipient, and gets a quote
 * for each new attempt. send() then works through a Plan's attempts one at a time. An attempt is
 * marked attempted and written to a JSON journal in the config folder before its request. A later
 * retry therefore finds the same attempt object, with its body and request id, and does not create
 * a new one. Future completions hop back to the client thread via client.execute before touching
 * the shared attempts map.
 */
package com.rennotec.client.sharing;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.rennotec.WaypointsClient;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointSharingCodec;
import com.rennotec.client.compat.LoaderPlatform;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;

public final class SharingCreditService {
    /**
     * Holder-class idiom: the single instance is created on first get(), with class-initialization
     * locking making it thread-safe.
     */
    private static final class Holder {
        private static final SharingCreditService INSTANCE = new SharingCreditService();
    }

    private final SharingApiClient api = new SharingApiClient();
    private final OneTimeSendJournal journal = new OneTimeSendJournal(LoaderPlatform.configFolder().resolve("rennotec-pending-sends.json"));
    /**
     * Loaded once at construction, so attempted sends recorded in an earlier run are available for
     * retry.
     */
    private final Map<String, OneTimeSendAttempt> attempts = journal.load();
    public static SharingCreditService get() { return Holder.INSTANCE; }

    public void prepare(List<Waypoint> selection, List<String> recipients,
                        Consumer<WaypointSharingService.Result<Plan>> callback) {
        prepare(selection, recipients, Set.of(), callback);
    }

    public void prepare(List<Waypoint> selection, List<String> recipients,
                        Set<String> knownPatreonRecipients,
                        Consumer<WaypointSharingService.Result<Plan>> callback) {
        Minecraft client = Minecraft.getInstance();
        SharingWorldContext context = SharingContextResolver.resolve(client);
        String account = account(client);
        String token = SharingAuthService.get().sessionToken();
        // Checked first, because an unreadable journal could hide earlier attempts and let a new
        // quote authorize a duplicate send.
        if (!journal.readable()) {
            callback.accept(WaypointSharingService.Result.failure(
                    "Pending-send recovery data could not be read. Restore it before sending to avoid duplicates."));
            return;
        }
        if (context == null || token.isBlank() || account.isBlank() || selection.isEmpty() || recipients.isEmpty()) {
            callback.accept(WaypointSharingService.Result.failure("Sending is unavailable right now."));
            return;
        }
        JsonObject snapshot = WaypointSharingCodec.snapshotSelection(WaypointsClient.waypointManager, selection,
                WaypointSharingCodec.AppearancePolicy.SHARE_APPEARANCE);
        // Sorting makes the key independent of selection order: ids "b" and "a" both give "a,b".
        String selectionKey = selection.stream().map(Waypoint::getId).sorted().collect(Collectors.joining(","));
        // Unsent attempts are dropped so they get a fresh quote.
        attempts.values().removeIf(value -> !value.attempted);
        List<OneTimeSendAttempt> resolved = new ArrayList<>();
        List<CompletableFuture<?>> futures = new ArrayList<>();
        boolean paidSender = SharingAuthService.get().snapshot().paid();
        for (String username : recipients) {
            // The recipient is lowercased, so "Steve" and "steve" share one attempt for the same
            // account, world, dimension and selection.
            String key = account + "\n" + context.serverKey() + "\n" + context.worldKey() + "\n"
                    + context.dimensionKey() + "\n" + selectionKey + "\n" + username.toLowerCase(Locale.ROOT);
            OneTimeSendAttempt attempt = attempts.get(key);
            // An attempted entry is reused as is, with no new quote, so a retry keeps its original
            // body and authorized cost.
            if (attempt == null || !attempt.attempted) {
                // The limit counts every stored attempt. New attempts added earlier in this loop
                // stay in the map unattempted, and the next prepare drops them.
                if (attempt == null && attempts.size() >= 256) {
                    callback.accept(WaypointSharingService.Result.failure("Too many unresolved sends. Retry existing selections first."));
                    return;
                }
                attempt = new OneTimeSendAttempt(account, context, username,
                        SharingApiClient.oneTimeBody(context, username, snapshot));
                attempts.put(key, attempt);
                OneTimeSendAttempt saved = attempt;
                // A send is flagged known-free when the sender is paid or the recipient matches a
                // known Patreon recipient case-insensitively. The quote request is passed as a
                // supplier that prepareAuthorization may call.
                boolean knownFree = paidSender || knownPatreonRecipients.stream()
                        .anyMatch(username::equalsIgnoreCase);
                futures.add(saved.prepareAuthorization(knownFree, () -> api.quoteOneTime(token, saved.body)));
            }
            resolved.add(attempt);
        }
        // Runs once every quote has finished, on the client thread. The account and token check
        // comes first, so a plan is never returned to a different account. Any failed quote fails
        // the whole prepare.
        CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).whenComplete((value, error) -> client.execute(() -> {
            if (!account.equals(account(client))
                    || !token.equals(SharingAuthService.get().sessionToken())) {
                callback.accept(WaypointSharingService.Result.failure("Your account changed. Open sharing again."));
                return;
            }
            if (error != null) {
                callback.accept(failure(error, paidSender));
                return;
            }
            callback.accept(WaypointSharingService.Result.success(
                    new Plan(List.copyOf(resolved), paidSender, SharingCreditPolicy.enabled())));
        }));
    }

    /**
     * Sends run strictly one after another; each recipient gets its own callback, and the next
     * request starts only when the previous one completes.
     */
    public void send(Plan plan, BiConsumer<String, WaypointSharingService.Result<String>> callback) {
        sendNext(plan, 0, callback);
    }

    private void sendNext(Plan plan, int index, BiConsumer<String, WaypointSharingService.Result<String>> callback) {
        if (index >= plan.attempts.size()) return;
        OneTimeSendAttempt attempt = plan.attempts.get(index);
        Minecraft client = Minecraft.getInstance();
        SharingWorldContext current = SharingContextResolver.resolve(client);
        String session = SharingAuthService.get().sessionToken();
        // A never-attempted send must also match the exact location through sameLocation; a retry
        // needs only the same server, world and dimension.
        boolean sameWorld = current != null && attempt.context.serverKey().equals(current.serverKey())
                && attempt.context.worldKey().equals(current.worldKey())
                && attempt.context.dimensionKey().equals(current.dimensionKey())
                && (attempt.attempted || attempt.context.sameLocation(current));
        // containsValue rejects plans whose attempts were removed from the map, by completion or
        // by a later prepare. inFlight blocks a second overlapping request for the same attempt. A
        // rejected attempt still lets the batch move on to the next recipient.
        if (!attempts.containsValue(attempt) || !attempt.account.equals(account(client)) || !sameWorld
                || session.isBlank() || attempt.inFlight) {
            callback.accept(attempt.username, WaypointSharingService.Result.failure(
                    "Account or world changed, or this send is already pending."));
            sendNext(plan, index + 1, callback);
            return;
        }
        boolean retry = attempt.attempted;
        // Marking and saving happen before the request, so a request interrupted by a crash is
        // still recorded and becomes a retry later.
        attempt.attempted = true;
        if (!journal.save(attempts)) {
            callback.accept(attempt.username, WaypointSharingService.Result.failure(
                    "Could not save send recovery data. Nothing was sent."));
            sendNext(plan, index + 1, callback);
            return;
        }
        attempt.inFlight = true;
        // Copied so the per-send instance key and visible players are added only to this request,
        // not to the journaled body.
        JsonObject body = attempt.body.deepCopy();
        body.addProperty("instance_key", current.instanceKey());
        body.add("visible_players", new Gson().toJsonTree(current.visiblePlayers()));
        api.sendOneTime(session, body, attempt.requestId, true, attempt.maximumCost())
                .whenComplete((receipt, error) -> client.execute(() -> {
                    attempt.inFlight = false;
                    completeAttempt(attempts, journal, attempt, retry, error);
                    callback.accept(attempt.username, error == null
                            ? WaypointSharingService.Result.success(SharingSendFeedback.receipt(
                            receipt, SharingAuthService.get().snapshot().paid()))
                            : failure(error, SharingAuthService.get().snapshot().paid()));
                    // The next recipient starts only from this completion; a throttled error ends
                    // the batch instead.
                    continueBatch(plan, index + 1, error, callback,
                            () -> sendNext(plan, index + 1, callback));
                }));
    }

    /**
     * The attempt stays stored when any error comes from a retry, or when a first-try error is not
     * a definitive rejection. It is removed after success or a definitive first-try rejection. It
     * is found by identity. If saving the journal fails, it is put back so memory matches the
     * file.
     */
    static void completeAttempt(Map<String, OneTimeSendAttempt> attempts,
                                OneTimeSendJournal journal, OneTimeSendAttempt attempt,
                                boolean retry, Throwable error) {
        // Example: first try answered 400 is removed; first try answered 408 or 500 is kept; a
        // retry answered 400 is kept.
        if (error != null && (retry || !definitiveRejection(error))) return;
        String key = attempts.entrySet().stream().filter(entry -> entry.getValue() == attempt)
                .map(Map.Entry::getKey).findFirst().orElseThrow();
        attempts.remove(key);
        if (!journal.save(attempts)) attempts.put(key, attempt);
    }

    static void continueBatch(Plan plan, int nextIndex, Throwable error,
                              BiConsumer<String, WaypointSharingService.Result<String>> callback,
                              Runnable nextAttempt) {
        if (!SharingRetryBackoff.isThrottled(error)) {
            nextAttempt.run();
            return;
        }
        // On throttling, every remaining recipient gets the same failure and no further requests
        // go out; their attempts stay stored for a later retry.
        for (int index = nextIndex; index < plan.attempts.size(); index++) {
            callback.accept(plan.attempts.get(index).username, failure(error, plan.paidSender));
        }
    }

    private static String account(Minecraft client) {
        return client != null && client.getUser() != null ? client.getUser().getProfileId().toString() : "";
    }

    /**
     * Only API errors with a 4xx status count, excluding 408 timeouts and idempotency conflicts.
     * Throttled, 5xx and non-API failures are not definitive.
     */
    static boolean definitiveRejection(Throwable error) {
        if (SharingRetryBackoff.isThrottled(error)) return false;
        Throwable cause = unwrap(error);
        return cause instanceof SharingApiClient.SharingApiException failure
                && failure.statusCode() >= 400 && failure.statusCode() < 500
                && failure.statusCode() != 408
                && !"idempotency_conflict".equals(failure.errorCode());
    }

    /**
     * Completion stages wrap failures in CompletionException; all such layers are peeled to reach
     * the API exception and its error code.
     */
    private static Throwable unwrap(Throwable error) {
        while (error instanceof CompletionException && error.getCause() != null)
            error = error.getCause();
        return error;
    }

    private static <T> WaypointSharingService.Result<T> failure(Throwable error, boolean paidSender) {
        Throwable cause = unwrap(error);
        String code = cause instanceof SharingApiClient.SharingApiException failure ? failure.errorCode() : "";
        // For a paid sender, credit errors mean the client's membership state is out of date, so a
        // refresh is suggested instead of the credit message.
        if (paidSender && (code.startsWith("credit_") || code.equals("insufficient_credits")))
            return WaypointSharingService.Result.failure(
                    "Your membership status changed. Refresh your membership and try again.", code);
        String message = switch (code) {
            case "sharing_rate_limited", "sharing_limits_unavailable" ->
                    "Sharing is temporarily busy. Wait before retrying your saved send.";
            case "credit_disabled" -> "Sending requires an active Patreon membership for you or the recipient.";
            case "insufficient_credits" -> "Not enough credits. Patreon sends and sends to Patreon members remain free.";
            case "credit_expired" -> "The credit spending period has ended. Your balance is preserved.";
            case "credit_cost_changed" -> "The cost changed. Review a fresh quote before sending.";
            case "idempotency_conflict" -> "This send conflicts with an earlier request. No new send was authorized.";
            default -> WaypointSharingService.message(error);
        };
        return WaypointSharingService.Result.failure(message, code);
    }

    /**
     * The attempts a confirmation covers, with the sender's paid state and whether credits were
     * enabled when prepared. cost() is the sum of each attempt's maximum cost.
     */
    public static final class Plan {
        private final List<OneTimeSendAttempt> attempts;
        private final boolean paidSender;
        private final boolean creditsEnabled;
        Plan(List<OneTimeSendAttempt> attempts) { this(attempts, false); }
        Plan(List<OneTimeSendAttempt> attempts, boolean paidSender) {
            this(attempts, paidSender, true);
        }
        Plan(List<OneTimeSendAttempt> attempts, boolean paidSender, boolean creditsEnabled) {
            this.attempts = attempts; this.paidSender = paidSender; this.creditsEnabled = creditsEnabled; }
        public int size() { return attempts.size(); }
        public long cost() { return attempts.stream().mapToLong(OneTimeSendAttempt::maximumCost).sum(); }
        public boolean retrying() { return attempts.stream().anyMatch(value -> value.attempted); }
        /**
         * Retries and free plans never need membership, and disabled credits always do. Otherwise
         * an unpaid sender needs it when the total cost exceeds the balance or any priced
         * attempt's quote is not accepting.
         */
        public boolean needsMembership() {
            if (retrying() || cost() == 0L) return false;
            if (!creditsEnabled) return true;
            return !paidSender && (cost() > balance()
                    || attempts.stream().filter(value -> value.maximumCost() > 0)
                    .anyMatch(value -> !value.quote.accepting()));
        }
        public boolean requiresConfirmation() { return !paidSender && creditsEnabled && cost() > 0L; }
        /**
         * Uses the lowest quoted balance among new attempts, 0 when none has a quote. Example:
         * quotes showing 12 and 10 give 10.
         */
        public long balance() {
            return attempts.stream().filter(value -> !value.attempted && value.quote != null)
                    .mapToLong(value -> value.quote.balance()).min().orElse(0L);
        }
        /**
         * Returns an empty string when nothing blocks. Mixing retries with new recipients is
         * checked first, then disabled credits, non-accepting quotes and insufficient balance.
         */
        public String blockedReason() {
            if (retrying() && attempts.stream().anyMatch(value -> !value.attempted))
                return "Retry saved recipients first; send to new recipients separately.";
            if (!creditsEnabled && attempts.stream().anyMatch(value -> !value.attempted && value.maximumCost() > 0))
                return "Sending requires an active Patreon membership for you or the recipient.";
            if (attempts.stream().anyMatch(value -> !value.attempted && value.maximumCost() > 0 && !value.quote.accepting()))
                return "Credit spending is unavailable. Your balance is preserved.";
            // Only new attempts are compared with the balance; retried ones are left out of this
            // sum.
            long newCost = attempts.stream().filter(value -> !value.attempted)
                    .mapToLong(OneTimeSendAttempt::maximumCost).sum();
            return newCost > balance() ? "Not enough credits for all selected recipients." : "";
        }
        public String expiry() {
            if (paidSender || !creditsEnabled) return "";
            // Shows the earliest non-blank expiry among quoted new attempts, formatted like the
            // trial end with the same one-nanosecond step back.
            return attempts.stream().filter(value -> !value.attempted && value.quote != null)
                    .map(value -> value.quote.expiresAt()).filter(value -> !value.isBlank())
                    .map(Instant::parse).min(Comparator.naturalOrder())
                    .map(value -> "Spend credits through " + DateTimeFormatter.ofPattern(
                            "MMMM d, uuuu", Locale.ENGLISH).format(value.minusNanos(1)
                            .atZone(ZoneId.of("America/Toronto")).toLocalDate()) + ".")
                    .orElse("");
        }
        /**
         * Three wordings: a plain count when no credits apply, a retry summary, or a priced prompt
         * with balance, expiry and any blocking reason.
         */
        public String confirmation() {
            if (paidSender || !creditsEnabled)
                return retrying() ? "Retry saved sends?"
                        : "Send to " + size() + (size() == 1 ? " player" : " players") + "?";
            if (retrying()) {
                long newCount = attempts.stream().filter(value -> !value.attempted).count();
                // Example: one retry and two new recipients with total cost 15 produce "Retry
                // saved sends and send to 2 new recipients? Up to 15 credits authorized in total."
                // followed by the balance, expiry and any blocking reason.
                return "Retry saved sends" + (newCount > 0 ? " and send to " + newCount + " new recipients" : "")
                        + "? Up to " + cost() + " credits authorized in total. Already delivered requests will not charge again."
                        + (newCount > 0 ? " Current balance: " + balance() + ". " + expiry() : "")
                        + " " + blockedReason();
            }
            return "Send to " + size() + (size() == 1 ? " player" : " players")
                    + " for " + cost() + " credits?\nBalance: " + balance()
                    + " credits\n" + expiry() + (blockedReason().isEmpty() ? "" : "\n" + blockedReason());
        }
    }
}
