/*
 * Holds the text for a notice about a shared folder that has become a local copy. The compact
 * constructor cleans every string field and replaces a null reason. The view methods then build
 * text from the reason and from whether the viewer is the owner. paragraphs() and
 * showAccessAction() give a screen its body text and tell it whether to offer the access action.
 */
package com.rennotec.client.screen;

import java.util.ArrayList;
import java.util.List;

/** Immutable, sanitized snapshot shown when a synced folder becomes a device-local copy. */
public record SharedFolderLocalNotice(
        String folderName,
        String ownerName,
        Reason reason,
        boolean owner,
        String administratorReason) {

    public enum Reason {
        MEMBER_ACCESS_ENDED,
        TRIAL_ENDED,
        ADMIN_DISABLED,
        UNKNOWN
    }

    /**
     * The parameters are reassigned before the fields are set, so every accessor returns cleaned,
     * length-capped text. A null reason becomes UNKNOWN, so the switches below never receive null.
     * The owner flag is kept as given.
     */
    public SharedFolderLocalNotice {
        folderName = text(folderName, "Shared folder", 100);
        ownerName = text(ownerName, "The owner", 40);
        reason = reason == null ? Reason.UNKNOWN : reason;
        administratorReason = text(administratorReason, "", 180);
    }

    private static String text(String value, String fallback, int max) {
        if (value == null || value.isBlank()) return fallback;
        // Control and format characters each become a space, and then the outer whitespace is
        // stripped. For example, "Art\n" becomes "Art ", then "Art". A value made only of such
        // characters is blank after this step and falls back below.
        String clean = value.replaceAll("[\\p{Cntrl}\\p{Cf}]", " ").strip();
        // The cap applies after cleaning. A 150-character folder name with a max of 100 keeps its
        // first 100 characters; shorter text is kept whole.
        return clean.isBlank() ? fallback : clean.substring(0, Math.min(clean.length(), max));
    }

    public String title() { return "Shared folder is now local"; }

    public String reasonTitle() {
        return switch (reason) {
            case MEMBER_ACCESS_ENDED -> "Sharing membership ended";
            case TRIAL_ENDED -> "Free trial expired";
            case ADMIN_DISABLED -> "Shared-folder hosting was turned off";
            case UNKNOWN -> "Shared-folder hosting is unavailable";
        };
    }

    /**
     * The list is built again on each call and returned as an unmodifiable copy. It always holds
     * the cause first, then the optional administrator reason, then the statement about the local
     * copy, then the next step.
     */
    public List<String> paragraphs() {
        List<String> paragraphs = new ArrayList<>();
        paragraphs.add(switch (reason) {
            case MEMBER_ACCESS_ENDED -> owner
                    ? "Your paid Patreon Sharing access has ended."
                    : ownerName + " no longer has paid Patreon Sharing access to host this folder.";
            case TRIAL_ENDED -> "The free trial for shared folders has expired.";
            case ADMIN_DISABLED -> "The administrator has stopped shared-folder hosting.";
            case UNKNOWN -> "The hosting service did not provide a reason. This is not a confirmed membership or trial expiry.";
        });
        // administratorReason falls back to "", so a missing or blank reason adds no line. Even a
        // non-blank reason is shown only for ADMIN_DISABLED.
        if (reason == Reason.ADMIN_DISABLED && !administratorReason.isBlank()) {
            paragraphs.add("Reason: " + administratorReason);
        }
        paragraphs.add("This device keeps the last synced copy of \"" + folderName
                + "\". You can edit it locally; changes no longer sync with other players.");
        paragraphs.add(switch (reason) {
            case MEMBER_ACCESS_ENDED, TRIAL_ENDED -> owner
                    ? "To host again, connect an active Patreon Sharing membership, then share this local folder again when hosting is available and you have a free slot."
                    : "The owner can host it again after restoring Sharing access. You will need a new invitation; this local copy will not reconnect automatically.";
            case ADMIN_DISABLED -> "Patreon sign-in does not override this restriction. This copy will not reconnect automatically when hosting is allowed again.";
            case UNKNOWN -> "Check sharing access before hosting this local copy again. It will not reconnect automatically.";
        });
        return List.copyOf(paragraphs);
    }

    /**
     * This is true only when the viewer owns the folder and access ended through membership or
     * trial. Those are the cases where the text tells the owner to reconnect access.
     */
    public boolean showAccessAction() {
        return owner && (reason == Reason.MEMBER_ACCESS_ENDED || reason == Reason.TRIAL_ENDED);
    }
}
