/*
 * Computes the vertical offset of each section of the membership offer panel, in pixels from the
 * panel's top, plus the total height. Text size comes from the caller's lines function, which
 * returns how many lines a string wraps to at a given width, so measuring needs no font. Sections
 * stack in order: title, rule, an offer-specific benefits block, status, action button, optional
 * free preview, billing and footer. Each offset is built from the one before it, and the renderer
 * adds these offsets to the panel's top edge.
 */
package com.rennotec.client.screen;

import java.util.function.BiFunction;

/** Vertical layout of the membership offer panel, measured without touching the game. */
record MembershipOfferLayout(int title, int rule, int extra, int perks, int tierNote, int status, int action,
                             int freePreview, int freePreviewHeight, int billing, int footer, int height) {
    /**
     * Panel width; the content width is this minus PADDING on both sides, which is 364.
     */
    static final int WIDTH = 400;
    static final int PADDING = 18;
    static final int GAP = 12;
    static final int ACTION_HEIGHT = 30;
    static final int FOOTER_HEIGHT = 26;
    static final int BACK_WIDTH = 110;
    static final int STATUS_LINES = 3;
    static final int PARTY_VISUAL_WIDTH = 98;
    static final int PARTY_VISUAL_HEIGHT = 36;
    static final String BILLING = "Tiers, benefits & recurring billing on Patreon.";
    static final String EXTRA = "Plus early-access mods & releases.";

    /**
     * The offer is not consulted, so every title gets the full 364-pixel content width. Callers
     * halve it because the title is drawn at double scale.
     */
    static int titleWidth(MembershipOffer offer) {
        return WIDTH - PADDING * 2;
    }

    /**
     * Perk rows wrap at a fixed 340 pixels, get at least 16 pixels of text height, and have 4
     * pixels below. With lineHeight 9, a two-line perk takes max(16, 22) + 4 = 26.
     */
    static int perkHeight(String perk, int lineHeight, BiFunction<String, Integer, Integer> lines) {
        int width = 340;
        return Math.max(16, lines.apply(perk, width) * (lineHeight + 2)) + 4;
    }

    /**
     * The shorter overloads pass zero for the reserved status lines and for the free preview
     * height.
     */
    static MembershipOfferLayout measure(MembershipOffer offer, int lineHeight, BiFunction<String, Integer, Integer> lines) {
        return measure(offer, lineHeight, lines, 0);
    }

    static MembershipOfferLayout measure(MembershipOffer offer, int lineHeight,
            BiFunction<String, Integer, Integer> lines, int statusLines) {
        return measure(offer, lineHeight, lines, statusLines, 0);
    }

    static MembershipOfferLayout measure(MembershipOffer offer, int lineHeight,
            BiFunction<String, Integer, Integer> lines, int statusLines, int partyFreePreviewHeight) {
        int width = WIDTH - PADDING * 2;
        int step = lineHeight + 2;
        // The title starts 42 pixels down, and at double scale each title line takes two steps.
        // With lineHeight 9 and one title line, the rule sits at 42 + 12 + 22 = 76.
        int title = 42;
        int titleLines = lines.apply(offer.title, titleWidth(offer) / 2);
        int rule = title + GAP + titleLines * step * 2;
        int extra = rule + lines.apply(offer.rule, width) * step + GAP;
        // perks and tierNote stay -1 for offers whose branch does not place them.
        int perks = -1;
        int tierNote = -1;
        int status;
        // The offer picks the branch: party is checked first, then one-time offers, then the
        // benefit grid. Any other offer gets only the single EXTRA line.
        if (offer == MembershipOffer.PARTY) {
            int visual = Math.max(44, step * 3 + 8);
            perks = extra + visual + GAP;
            tierNote = perks;
            for (String perk : PartyMembershipBenefits.PERKS) {
                tierNote += perkHeight(perk, lineHeight, lines);
            }
            tierNote += 4;
            status = tierNote + lines.apply("Perks vary by membership tier.", width) * step + 8;
        } else if (offer.oneTime()) {
            int visual = Math.max(40, step * 3 + 8);
            perks = extra + visual + GAP;
            tierNote = perks;
            for (SendMembershipBenefits.Benefit benefit : SendMembershipBenefits.BENEFITS) {
                tierNote += SendMembershipBenefits.rowHeight(benefit, lineHeight, lines);
            }
            tierNote += 4;
            status = tierNote + lines.apply("Benefits vary by membership tier", width) * step + 8;
        } else if (offer.showsBenefitGrid()) {
            int visual = Math.max(40, step * 3 + 8);
            perks = extra + visual + GAP;
            status = perks + GeneralMembershipBenefits.gridHeight(lineHeight, lines) + GAP;
        } else {
            status = extra + lines.apply(EXTRA, width) * step + GAP;
        }
        // Clamps the caller's status line count to 0..3, so 5 reserves three lines and a negative
        // count reserves none. With no reserved lines, a 4-pixel gap is used instead of GAP.
        int reservedStatusLines = Math.max(0, Math.min(STATUS_LINES, statusLines));
        int action = status + reservedStatusLines * step + (reservedStatusLines > 0 ? GAP : 4);
        // Grid offers put the tier note after the status lines, so the action button moves down
        // beneath it.
        if (offer.showsBenefitGrid()) {
            tierNote = status + reservedStatusLines * step + (reservedStatusLines > 0 ? GAP : 0);
            action = tierNote + lines.apply("Benefits vary by membership tier", width) * step + 8;
        }
        // Only the party offer can have a free preview. For other offers its height is 0 and its
        // offset -1, so billing follows the action button directly.
        int freePreviewHeight = offer == MembershipOffer.PARTY ? Math.max(0, partyFreePreviewHeight) : 0;
        int freePreview = freePreviewHeight > 0 ? action + ACTION_HEIGHT + 8 : -1;
        int billing = freePreviewHeight > 0 ? freePreview + freePreviewHeight + 8 : action + ACTION_HEIGHT + 8;
        int footer = billing + lines.apply(offer == MembershipOffer.PARTY
                ? "Choose your tier on Patreon. Billed monthly." : BILLING, width) * step + GAP;
        // One-time and grid offers replace the measured billing text with a fixed 42 pixels (20 +
        // GAP + 10). This matches the renderer, which draws no billing text for them.
        if (offer.oneTime() || offer.showsBenefitGrid()) {
            footer = billing + 20 + GAP + 10;
        }
        return new MembershipOfferLayout(title, rule, extra, perks, tierNote, status, action,
                freePreview, freePreviewHeight, billing, footer, footer + FOOTER_HEIGHT + PADDING);
    }
}
