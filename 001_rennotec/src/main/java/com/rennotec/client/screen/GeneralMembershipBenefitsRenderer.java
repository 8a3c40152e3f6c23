/*
 * Draws the general membership panel from top to bottom: a price card, the 2×2 benefit grid, an
 * italic tier note and a divider line. Each vertical position is panelY plus an offset from
 * MembershipOfferLayout. Card heights come from GeneralMembershipBenefits.rowHeight, which is
 * given a line counter using the same font splitting as the drawing, so the measured and drawn
 * text heights agree.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatId;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.GuiPoseCompat;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

final class GeneralMembershipBenefitsRenderer {
    /**
     * The icons are built once, in the order of BENEFITS, so ICONS[index] matches
     * BENEFITS.get(index).
     */
    private static final Identifier[] ICONS = GeneralMembershipBenefits.BENEFITS.stream()
            .map(benefit -> CompatId.of("rennotec", "textures/gui/icons/" + benefit.icon() + ".png"))
            .toArray(Identifier[]::new);

    private GeneralMembershipBenefitsRenderer() {}

    static void render(GuiGraphics graphics, Font font, MembershipOfferLayout layout, int x, int panelY, int width) {
        int y = panelY + layout.extra();
        // The price card fills the space from the extra offset down to the perks offset, leaving
        // 12px above the grid.
        int height = layout.perks() - layout.extra() - 12;
        card(graphics, x, y, width, height);
        GuiPoseCompat pose = GuiCompat.pose(graphics);
        // Push and pop keep the 2x scale from affecting anything drawn after the price.
        pose.pushMatrix();
        pose.translate(x + GeneralMembershipBenefits.CARD_PADDING,
                y + (height - font.lineHeight * 2) / 2);
        pose.scale(2f, 2f);
        graphics.drawString(font, "$3", 0, 0,
                MembershipOffer.GENERAL.accent(), false);
        pose.popMatrix();
        // The price text's width is doubled to match its 2x drawing, and 8px is added as a gap. If
        // font.width("$3") is 12, priceSpace is 10+24+8 = 42.
        int priceSpace = GeneralMembershipBenefits.CARD_PADDING
                + font.width("$3") * 2 + 8;
        int noteWidth = width - priceSpace - GeneralMembershipBenefits.CARD_PADDING;
        // The note's line count × (lineHeight + 2) gives its height, so it can be centred
        // vertically beside the price.
        int noteHeight = font.split(Component.literal(GeneralMembershipBenefits.PRICE_NOTE), noteWidth)
                .size() * (font.lineHeight + 2);
        MembershipOfferRenderer.wrapped(graphics, font, GeneralMembershipBenefits.PRICE_NOTE,
                x + priceSpace, y + (height - noteHeight) / 2, noteWidth,
                0xFFEAEAEA, Integer.MAX_VALUE);

        int nextY = panelY + layout.perks();
        int column = GeneralMembershipBenefits.cardWidth();
        for (int line = 0; line < 2; line++) {
            int cardHeight = GeneralMembershipBenefits.rowHeight(line, font.lineHeight,
                    (text, lineWidth) -> font.split(Component.literal(text), lineWidth).size());
            for (int line2 = 0; line2 < 2; line2++) {
                int index = line * 2 + line2;
                SendMembershipBenefits.Benefit benefit = GeneralMembershipBenefits.BENEFITS.get(index);
                // The second card in a row starts at x + 177 + 10.
                int cardX = x + line2 * (column + GeneralMembershipBenefits.CARD_GAP);
                card(graphics, cardX, nextY, column, cardHeight);
                int contentX = cardX + GeneralMembershipBenefits.CARD_PADDING;
                int contentWidth = column - GeneralMembershipBenefits.CARD_PADDING * 2;
                int iconY = nextY + GeneralMembershipBenefits.CARD_PADDING;
                GuiCompat.blit(graphics, ICONS[index], contentX, iconY, 0, 0,
                        GeneralMembershipBenefits.ICON_SIZE, GeneralMembershipBenefits.ICON_SIZE,
                        GeneralMembershipBenefits.ICON_SIZE, GeneralMembershipBenefits.ICON_SIZE,
                        MembershipOffer.GENERAL.accent());
                int titleY = iconY + GeneralMembershipBenefits.ICON_SIZE + 8;
                MembershipOfferRenderer.wrapped(graphics, font, benefit.title(), contentX, titleY,
                        contentWidth, 0xFFEAEAEA, Integer.MAX_VALUE);
                int titleLines = font.split(Component.literal(benefit.title()), contentWidth).size();
                // The description starts 2px below the title's lines, matching the + 2 inside
                // rowHeight.
                MembershipOfferRenderer.wrapped(graphics, font, benefit.description(), contentX,
                        titleY + titleLines * (font.lineHeight + 2) + 2, contentWidth,
                        0xFFBFC7D0, Integer.MAX_VALUE);
            }
            // Stepping down by this row's height means row 1 starts below the taller card of row
            // 0.
            nextY += cardHeight + GeneralMembershipBenefits.CARD_GAP;
        }
        MembershipOfferRenderer.wrapped(graphics, font,
                Component.literal(GeneralMembershipBenefits.TIER_NOTE).withStyle(ChatFormatting.ITALIC),
                x, panelY + layout.tierNote(), width, 0xFFBFC7D0, Integer.MAX_VALUE);
        // The divider sits 10px above the footer offset.
        graphics.hLine(x, x + width - 1, panelY + layout.footer() - 10,
                0x30FFFFFF);
    }

    private static void card(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, 0xFF191C22);
        GuiCompat.renderOutline(graphics, x, y, width, height, 0x30FFFFFF);
    }
}
