/*
 * Holds the fixed texts, sizes and benefit list for the membership sharing panel. It also measures
 * how tall one benefit row is from line counts supplied by the caller's text wrapper.
 */
package com.rennotec.client.screen;

import java.util.List;
import java.util.function.BiFunction;

final class SendMembershipBenefits {
    static final String PRICE_NOTE = "/ month, unlocks all sharing below";
    static final String TIER_NOTE = "Benefits vary by membership tier";
    static final String TIERS_LINK = "See all tiers on Patreon";
    static final int PRICE_HEIGHT = 40;
    static final int ICON_SPACE = 24;
    static final List<Benefit> BENEFITS = List.of(
        new Benefit("One-time sends", "Send/receive waypoints to anyone in your world", "sharing_sent"),
        new Benefit("Shared folders", "Share a whole folder that updates as you add to it", "folder_open"),
        new Benefit("Party folders", "Hoplite-managed folders that sync automatically with your party", "folder_closed"),
        new Benefit("Early access", "Get new mods and releases first", "nav_integrations")
    );

    private SendMembershipBenefits() {}
    /**
     * icon is a texture name that the renderer resolves under textures/gui/icons.
     */
    record Benefit(String title, String description, String icon) {}

    /**
     * Counts wrapped lines for the title and description at a fixed 340-pixel width, each line
     * lineHeight + 2 tall, plus 2, with a floor of 16, then adds 10 spacing. For example, 1 title
     * line and 2 description lines at lineHeight 9 give 3 * 11 + 2 = 35, returning 45.
     */
    static int rowHeight(Benefit benefit, int lineHeight, BiFunction<String, Integer, Integer> lines) {
        int textWidth = 340;
        int height = Math.max(
            16,
            (lines.apply(benefit.title(), textWidth)
                + lines.apply(benefit.description(), textWidth))
                * (lineHeight + 2)
                + 2);
        return height + 10;
    }
}
