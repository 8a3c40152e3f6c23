/*
 * Draws the membership benefits panel: a price box with an enlarged price and a wrapped note
 * beside it; one row per benefit with an accent-tinted icon, a wrapped title and a wrapped
 * description; then an italic tier note and a divider. Vertical positions are
 * MembershipOfferLayout offsets added to panelY. Each row advances by
 * SendMembershipBenefits.rowHeight, so the spacing comes from that measure, not from the text
 * actually drawn here.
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

final class SendMembershipBenefitsRenderer {
    /**
     * Built once in BENEFITS order, so ICONS[i] matches the benefit at index i in the render loop.
     */
    private static final Identifier[] ICONS = SendMembershipBenefits.BENEFITS.stream()
        .map(benefit -> CompatId.of("rennotec", "textures/gui/icons/" + benefit.icon() + ".png"))
        .toArray(Identifier[]::new);

    private SendMembershipBenefitsRenderer() {}

    static void render(GuiGraphics g, Font font, MembershipOfferLayout layout, int x, int panelY, int width) {
        int top = panelY + layout.extra();
        // The price box runs from the extra offset down to 12 pixels above the perks offset.
        int height = layout.perks() - layout.extra() - 12;
        int accent = MembershipOffer.ONE_TIME.accent();
        g.fill(x, top, x + width, top + height, 0xFF191C22);
        GuiCompat.renderOutline(g, x, top, width, height, 0x30FFFFFF);
        GuiPoseCompat pose = GuiCompat.pose(g);
        pose.pushMatrix();
        // Translation happens before the scale, so the price's origin lands 10 pixels in and is
        // centred for text twice the line height.
        pose.translate(x + 10, top + (height - font.lineHeight * 2) / 2);
        pose.scale(2f, 2f);
        g.drawString(font, "$3", 0, 0, accent, false);
        pose.popMatrix();
        // X offset of the note: a 10-pixel inset plus the doubled price width plus an 8-pixel gap;
        // a price 12 pixels wide gives 10 + 24 + 8 = 42.
        int priceText = 10 + font.width("$3") * 2 + 8;
        // The note is measured at the same width it is drawn with, so its height can be centred in
        // the box.
        int priceHeight = font.split(Component.literal(SendMembershipBenefits.PRICE_NOTE),
            width - priceText - 10).size() * (font.lineHeight + 2);
        MembershipOfferRenderer.wrapped(g, font, SendMembershipBenefits.PRICE_NOTE, x + priceText,
            top + (height - priceHeight) / 2, width - priceText - 10,
            0xFFEAEAEA, Integer.MAX_VALUE);
        int itemY = panelY + layout.perks();
        for (int i = 0; i < SendMembershipBenefits.BENEFITS.size(); i++) {
            SendMembershipBenefits.Benefit benefit = SendMembershipBenefits.BENEFITS.get(i);
            GuiCompat.blit(g, ICONS[i], x, itemY, 0f, 0f, 16, 16, 16, 16, accent);
            int text = x + SendMembershipBenefits.ICON_SPACE;
            int textWidth = width - SendMembershipBenefits.ICON_SPACE;
            MembershipOfferRenderer.wrapped(g, font, benefit.title(), text, itemY, textWidth,
                0xFFEAEAEA, Integer.MAX_VALUE);
            // The title is re-measured at the drawing width, so the description starts 2 pixels
            // below its last line.
            int titleHeight = font.split(Component.literal(benefit.title()), textWidth).size()
                * (font.lineHeight + 2);
            MembershipOfferRenderer.wrapped(g, font, benefit.description(), text, itemY + titleHeight
                    + 2, textWidth, 0xFFBFC7D0, Integer.MAX_VALUE);
            itemY += SendMembershipBenefits.rowHeight(benefit, font.lineHeight,
                (line, available) -> font.split(Component.literal(line), available).size());
        }
        MembershipOfferRenderer.wrapped(g, font,
            Component.literal(SendMembershipBenefits.TIER_NOTE).withStyle(ChatFormatting.ITALIC),
            x, panelY + layout.tierNote(), width, 0xFFBFC7D0, Integer.MAX_VALUE);
        // Divider sits 10 pixels above the footer offset.
        g.hLine(x, x + width - 1, panelY + layout.footer() - 10, 0x30FFFFFF);
    }
}
