/*
 * Builds the one-line membership status shown to the user from an account snapshot. Paid accounts
 * get an active message with their tier, unpaid accounts get a trial message while
 * SharingCreditPolicy reports unlimited sharing, and the rest get an unavailable message.
 */
package com.rennotec.client.sharing;

/** User-facing summary of the backend membership policy. */
public final class SharingMembershipStatus {
    private SharingMembershipStatus() {}

    public static String description(SharingAuthService.Snapshot account) {
        if (account.paid()) return "Waypoint sharing active. " + tier(account.membershipTier());
        return SharingCreditPolicy.unlimited()
                ? "Free sharing trial. " + SharingCreditPolicy.trialDescription()
                : unavailable(account.membershipTier());
    }

    public static String unavailable(String membershipTier) {
        // The tier is stripped and compared ignoring case, so " early access " also gets the
        // ineligible-plan text, while a null tier falls through to the generic inactive message.
        if (membershipTier != null && membershipTier.strip().equalsIgnoreCase("Early Access"))
            return "Ineligible plan for waypoint sharing: Early Access. Upgrade to a tier with wWaypoint Sharing.";
        return "Sharing membership inactive. Choose a Sharing tier for waypoint sending and shared-folder access.";
    }

    private static String tier(String value) {
        // A tier of "Gold" gives "Gold. Patreon is connected...", and a null or blank tier gives
        // only the connection sentence.
        return value == null || value.isBlank()
                ? "Patreon is connected to this Minecraft account."
                : value + ". Patreon is connected to this Minecraft account.";
    }
}
