/*
 * Draws the membership offer panel at the offsets from MembershipOfferLayout, adding each offset
 * to the panel's top edge. The title is drawn at double scale and the rule and status text at
 * normal size. The benefits block goes to the renderer for the offer's kind, chosen in the same
 * order as the layout's branches. All wrapping goes through wrapped, whose line spacing of
 * lineHeight + 2 matches the layout's step, so drawn text fills the measured heights.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.GuiPoseCompat;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class MembershipOfferRenderer {
    private MembershipOfferRenderer() {
    }

    static void render(GuiGraphics graphics, Font font, MembershipOffer offer, MembershipOfferLayout layout, int left, int top,
                       String status, boolean readyForMembership) {
        int contentLeft = left + MembershipOfferLayout.PADDING;
        int width = MembershipOfferLayout.WIDTH - MembershipOfferLayout.PADDING * 2;
        // Recomputes the title's double-scale height the same way the layout does, so the title
        // can be centred.
        int titleHeight = font.split(Component.literal(offer.title), MembershipOfferLayout.titleWidth(offer) / 2).size()
                * (font.lineHeight + 2) * 2;
        // Centres the title in the space between the title and rule offsets, minus the 12-pixel
        // gap. With one line and lineHeight 9 that space is 22, equal to the title height, so the
        // offset is 0.
        int titleTop = top + layout.title() + (layout.rule() - layout.title() - 12 - titleHeight) / 2;
        GuiPoseCompat pose = GuiCompat.pose(graphics);
        // The push/pop pair confines the translate and scale to the title. Coordinates inside are
        // in scaled units, so the title is drawn at 0,0 with half the width.
        pose.pushMatrix();
        pose.translate(contentLeft, titleTop);
        pose.scale(2.0F, 2.0F);
        wrapped(graphics, font, offer.title, 0, 0, MembershipOfferLayout.titleWidth(offer) / 2, 0xFFEAEAEA,
                Integer.MAX_VALUE);
        pose.popMatrix();
        wrapped(graphics, font, offer.rule, contentLeft, top + layout.rule(), width, 0xFFEAEAEA, Integer.MAX_VALUE);
        if (offer == MembershipOffer.PARTY) {
            PartyMembershipBenefitsRenderer.render(graphics, font, layout, contentLeft, top, width);
        } else if (offer.oneTime()) {
            SendMembershipBenefitsRenderer.render(graphics, font, layout, contentLeft, top, width);
        } else if (offer.showsBenefitGrid()) {
            GeneralMembershipBenefitsRenderer.render(graphics, font, layout, contentLeft, top, width);
        } else {
            wrapped(graphics, font, MembershipOfferLayout.EXTRA, contentLeft, top + layout.extra(),
                    width, 0xFFBFC7D0, Integer.MAX_VALUE);
        }
        // Status text is drawn with at most three lines.
        wrapped(graphics, font, status, contentLeft, top + layout.status(), width,
                readyForMembership ? offer.accent() : 0xFFBFC7D0, 3);
        // Billing text is drawn only for offers without the fixed footer block. Once the player is
        // ready, the reassurance line takes the billing note's place.
        if (!offer.oneTime() && !offer.showsBenefitGrid()) {
            wrapped(graphics, font, readyForMembership ? "Nothing is sent automatically."
                    : offer == MembershipOffer.PARTY
                    ? "Choose your tier on Patreon. Billed monthly."
                    : MembershipOfferLayout.BILLING, contentLeft, top + layout.billing(), width, 0xFFBFC7D0,
                    Integer.MAX_VALUE);
        }
    }

    /**
     * Wraps plain strings as literal components.
     */
    static void wrapped(GuiGraphics graphics, Font font, String text, int x, int y, int width, int color, int maxLines) {
        wrapped(graphics, font, Component.literal(text), x, y, width, color, maxLines);
    }

    /**
     * Draws at most maxLines of the wrapped text, without shadow; lines beyond the cap are dropped
     * rather than cut short with an ellipsis.
     */
    static void wrapped(GuiGraphics graphics, Font font, Component text, int x, int y, int width, int color, int maxLines) {
        List<FormattedCharSequence> lines = font.split(text, width);
        for (int i = 0; i < Math.min(lines.size(), maxLines); i++) {
            graphics.drawString(font, lines.get(i), x, y + i * (font.lineHeight + 2), color, false);
        }
    }
}
