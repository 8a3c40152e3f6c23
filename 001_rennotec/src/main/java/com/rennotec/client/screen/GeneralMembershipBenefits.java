/*
 * Holds the text, sizes and four benefit entries for the general membership panel, and measures
 * the 2×2 benefit grid. Line counting is passed in by the caller, so this class does its sizing
 * without a font.
 */
package com.rennotec.client.screen;

import java.util.List;
import java.util.function.BiFunction;

final class GeneralMembershipBenefits {
    static final String PRICE_NOTE = "/ month for live sharing";
    static final String TIER_NOTE = "Benefits vary by membership tier";
    static final String TIERS_LINK = "See all tiers on Patreon";
    static final int PRICE_HEIGHT = 40;
    static final int CARD_GAP = 10;

    static final int CARD_PADDING = 10;

    static final int ICON_SIZE = 16;

    static final List<SendMembershipBenefits.Benefit> BENEFITS = List.of(
            new SendMembershipBenefits.Benefit("One-time sends", "Send/receive waypoints to anyone in your world", "sharing_sent"),
            new SendMembershipBenefits.Benefit("Shared folders", "A folder that stays in sync with teammates, even offline", "folder_open"),
            new SendMembershipBenefits.Benefit("Party folders", "Hoplite-managed folders that sync with your party", "folder_closed"),
            new SendMembershipBenefits.Benefit("Early access", "Get new mods and releases first", "nav_integrations")
    );

    private GeneralMembershipBenefits() {}

    static int cardWidth() {
        return 177;
    }


    /**
     * Row 0 covers benefits 0 and 1, and row 1 covers benefits 2 and 3. The height is padding +
     * icon + 8 + padding + the taller card's title and description lines × (lineHeight + 2) + 2.
     * With lineHeight 9 and at most 3 lines, the height is 10+16+8+10+33+2 = 79.
     */
    static int rowHeight(int row, int lineHeight, BiFunction<String, Integer, Integer> lines) {
        // The text width inside a card is 177 - 20 = 157.
        int width = cardWidth() - CARD_PADDING * 2;
        int maxLines = 0;
        for (int i = row * 2; i < row * 2 + 2; i++) {
            SendMembershipBenefits.Benefit benefit = BENEFITS.get(i);
            maxLines = Math.max(maxLines, lines.apply(benefit.title(), width) + lines.apply(benefit.description(), width));
        }
        return CARD_PADDING + ICON_SIZE + 8 + CARD_PADDING + maxLines * (lineHeight + 2) + 2;
    }


    static int gridHeight(int lineHeight, BiFunction<String, Integer, Integer> lines) {
        return rowHeight(0, lineHeight, lines) + CARD_GAP + rowHeight(1, lineHeight, lines);
    }
}
