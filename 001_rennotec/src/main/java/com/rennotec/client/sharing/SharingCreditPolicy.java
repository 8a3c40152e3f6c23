/*
 * Caches the credit state from the last server response for one session token and answers whether
 * sends are exhausted, unlimited or credit-enabled. The state belongs to that token. A response
 * carrying a different token clears balance, accepting and expiry before applying its own fields.
 * enabled() and the exhaustion check compare against the current token from SharingAuthService, so
 * state from an earlier session reads as disabled.
 */
package com.rennotec.client.sharing;

import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public final class SharingCreditPolicy {
    private static volatile String session = "";
    private static volatile boolean enabled;
    private static Long balance;
    private static boolean accepting;
    private static Instant expiresAt;

    private SharingCreditPolicy() {}

    /**
     * For the same session, fields that are absent or null keep their previous values; expires_at
     * is read only when "accepting" is also present. A response whose credits_enabled is false,
     * null or missing clears balance, accepting and expiry.
     */
    static synchronized void accept(String token, JsonObject response) {
        if (!session.equals(token)) {
            balance = null;
            accepting = false;
            expiresAt = null;
        }
        session = token;
        enabled = enabled(response);
        if (response.has("balance") && !response.get("balance").isJsonNull())
            balance = response.get("balance").getAsLong();
        if (response.has("accepting") && !response.get("accepting").isJsonNull())
            accepting = response.get("accepting").getAsBoolean();
        if (response.has("accepting") && response.has("expires_at")) {
            String value = response.get("expires_at").isJsonNull() ? "" : response.get("expires_at").getAsString();
            // A null or blank expires_at clears the expiry, which the checks below treat as no
            // end.
            expiresAt = value.isBlank() ? null : Instant.parse(value);
        }
        if (!enabled) {
            balance = null;
            accepting = false;
            expiresAt = null;
        }
    }

    public static synchronized boolean exhausted() {
        return exhaustedForSession(SharingAuthService.get().sessionToken(), Instant.now());
    }

    /**
     * A blank token is never exhausted, nor is a token other than the one the cached state belongs
     * to.
     */
    static synchronized boolean exhaustedForSession(String token, Instant now) {
        return !token.isBlank() && session.equals(token)
                && exhausted(enabled, accepting, balance, expiresAt, now);
    }

    /**
     * Rejections for another session are ignored. credit_expired only stops accepting and keeps
     * the balance, while credit_disabled clears everything.
     */
    static synchronized void rejected(String token, String error) {
        if (!session.equals(token)) return;
        if ("credit_expired".equals(error)) accepting = false;
        if ("credit_disabled".equals(error)) {
            enabled = false;
            accepting = false;
            balance = null;
            expiresAt = null;
        }
    }

    /**
     * A null balance is the unlimited case, not exhaustion. Example: enabled, accepting, balance 0
     * and an expiry an hour ahead gives true; once now reaches the expiry it gives false.
     */
    static boolean exhausted(boolean enabled, boolean accepting, Long balance,
                             Instant expiresAt, Instant now) {
        return enabled && accepting && balance != null && balance == 0L
                && (expiresAt == null || now.isBefore(expiresAt));
    }

    /**
     * A free trial: credits are on and accepted with no balance to run down, until the spending
     * period ends.
     */
    public static synchronized boolean unlimited() {
        return enabled() && accepting && balance == null
                && (expiresAt == null || Instant.now().isBefore(expiresAt));
    }

    /** The trial's end, shown like the credit expiry: the last day in Toronto time. */
    public static synchronized String trialDescription() {
        if (expiresAt == null) return "Sends are free while the trial lasts.";
        // Stepping back one nanosecond makes an expiry at midnight Toronto time show the previous
        // day, the last full day of the trial.
        return "Sends are free through " + DateTimeFormatter.ofPattern("MMMM d, uuuu", Locale.ENGLISH)
                .format(expiresAt.minusNanos(1).atZone(ZoneId.of("America/Toronto")).toLocalDate()) + ".";
    }

    static boolean enabled(JsonObject response) {
        return response.has("credits_enabled") && !response.get("credits_enabled").isJsonNull()
                && response.get("credits_enabled").getAsBoolean();
    }

    public static boolean enabled() {
        // The cached flag counts only while its session is still the signed-in one.
        return enabled && !session.isBlank() && session.equals(SharingAuthService.get().sessionToken());
    }
}
