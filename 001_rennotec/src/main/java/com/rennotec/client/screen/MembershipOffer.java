/*
 * Lists the membership offers, each carrying its title, rule text and return-button label. Accent
 * colour and call-to-action text are chosen per constant by switch. Static helpers pick the
 * connection label and decide whether the offer leads to membership, verification or continuing.
 * They also read trial availability, where a developer preview override takes precedence.
 */
package com.rennotec.client.screen;

import com.rennotec.client.dev.DeveloperPreviewState;
import com.rennotec.client.sharing.SharingOfferService;

/** The membership offers shown when a sharing feature needs a paid membership. */
enum MembershipOffer {
    GENERAL("Everything Patreon unlocks",
            "More ways to share, stay in sync, and explore what's next.", "Back"),
    ONE_TIME("Send and receive waypoints with anyone",
            "You and some selected recipients don’t have a paid Patreon membership. "
                    + "Subscribe to Patreon to send waypoints to anyone.", "Back to send"),
    ONE_TIME_EXHAUSTED("You've used all your credits",
            "Subscribe to Patreon for unlimited sharing. Keep sending waypoints to anyone "
                    + "without spending credits.", "Back to send"),
    LIVE_FOLDER("Unlock shared folders",
            "Subscribe to Patreon for $3/month to create shared folders. "
                    + "Only the folder owner subscribes; friends join free.", "Back"),
    PARTY("Give your whole party live waypoints",
            "One paid member powers live waypoints for the whole Hoplite party. "
                    + "Everyone else joins free.", "Back to party");

    final String title;
    final String rule;
    final String returnLabel;

    MembershipOffer(String title, String rule, String returnLabel) {
        this.title = title;
        this.rule = rule;
        this.returnLabel = returnLabel;
    }

    /**
     * The next step for the offer screen, chosen by the three-argument static action.
     */
    enum Action { MEMBERSHIP, VERIFY, CONTINUE }

    static String connectionLabel(boolean paid, boolean connected) {
        // Only a user who is neither paid nor connected sees the connect prompt.
        return !paid && !connected ? "Already a member? Connect" : "Refresh access";
    }

    static Action action(
            boolean membershipActive, boolean sharedPartyMemberActive, boolean signedIn) {
        // Either the user's own membership or a shared party membership skips the offer, and then
        // sign-in decides: e.g. shared active but signed out gives VERIFY.
        return !membershipActive && !sharedPartyMemberActive
                ? Action.MEMBERSHIP : signedIn ? Action.CONTINUE : Action.VERIFY;
    }

    /** General and shared-folder offers show the benefit grid. */
    boolean showsBenefitGrid() {
        return this == GENERAL || this == LIVE_FOLDER;
    }

    /** Offers about one-time sends. */
    boolean oneTime() {
        return this == ONE_TIME || this == ONE_TIME_EXHAUSTED;
    }

    int accent() {
        // The switch expression has no default, so a new constant will not compile until it gets a
        // case here and in action().
        return switch (this) {
            case GENERAL -> 0xFF91DEC4;
            case ONE_TIME, ONE_TIME_EXHAUSTED -> 0xFF6CA5FF;
            case LIVE_FOLDER -> 0xFF91DEC4;
            case PARTY -> 0xFFEDC878;
        };
    }

    /** Call-to-action label for this offer. */
    String action() {
        return switch (this) {
            case GENERAL -> "Unlock live sharing ($3/mo)";
            case ONE_TIME, ONE_TIME_EXHAUSTED -> "Unlock sharing ($3/mo)";
            case LIVE_FOLDER -> "Subscribe on Patreon ($3/mo)";
            // Party text comes from PartyMembershipBenefits.
            case PARTY -> PartyMembershipBenefits.action();
        };
    }

    /** Offers the free trial when one is available. */
    String action(boolean trialAvailable) {
        return trialAvailable ? "Try free trial" : action();
    }

    /** Reads the sharing offer snapshot unless a developer preview overrides it. */
    static boolean trialAvailable() {
        Boolean preview = DeveloperPreviewState.trialPreview();
        // Any non-null preview wins, including false, and then the service snapshot is not read.
        return preview != null ? preview : SharingOfferService.get().snapshot().trialAvailable();
    }
}
