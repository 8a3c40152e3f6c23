/*
 * Decides whether to show a panel asking someone to power an unpowered party, and draws that
 * panel's wrapped title and description. visible() reads the current party snapshot and passes it
 * to eligible(). height() and buttonY() use the same layout arithmetic as render(), so the button
 * placed at buttonY lands in the space render leaves below the text. offerForDrop lets a drop
 * handler turn one exact rejection message into the same offer.
 */
package com.rennotec.client.screen;

import com.rennotec.client.sharing.PartySyncService;
import com.rennotec.client.sharing.SharingAuthService;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Explains why an unpowered party exists and invites a capable member to activate it. */
final class PartyMembershipPrompt {
    private static final String TITLE = "Party sync is not powered";
    private static final String DESCRIPTION = "One paid member powers live waypoints for everyone.";

    private PartyMembershipPrompt() {
    }

    static boolean visible() {
        PartySyncService service = PartySyncService.get();
        PartySyncService.Info party = service.snapshot();
        return eligible(party.present(), service.onCurrentNetwork(), party.localOnly(), party.status());
    }

    /**
     * True only for a party on the current network that is either local-only or has status
     * access_paused. A null status counts as not paused, because equals is called on the literal.
     */
    static boolean eligible(boolean partyPresent, boolean currentNetwork, boolean localOnly, String status) {
        return partyPresent && currentNetwork && (localOnly || "access_paused".equals(status));
    }

    static boolean offerForDrop(
            boolean unpowered,
            boolean targetsParty,
            boolean validMove,
            String rejectionReason) {
        // The rejection text must match exactly, so any change to that wording where it is
        // produced stops this offer from appearing.
        return unpowered && targetsParty && validMove
                && "A Patreon host or an online Patreon member is required to edit this Party Folder."
                        .equals(rejectionReason);
    }

    static String actionLabel() {
        // The label depends only on whether the signed-in sharing account is paid, not on the
        // party's state.
        return SharingAuthService.get().snapshot().paid() ? "Activate party sync" : "Power this party";
    }

    static MembershipOfferButton button(int left, int top, int width, Runnable activate) {
        return new MembershipOfferButton(
                left,
                top,
                width,
                24,
                actionLabel(),
                MembershipOffer.PARTY.accent(),
                false,
                activate).withPowerEffect(true);
    }

    /**
     * Sums 12 top padding, the title lines, a 4 gap, the description lines, a 10 gap, the 24-pixel
     * button and 10 bottom padding. Text wraps at width minus 20 for the 10-pixel side margins.
     * With lineHeight 9 and one line each, that gives 12+11+4+11+10+24+10 = 82.
     */
    static int height(Font font, int width) {
        int textWidth = width - 20;
        return 12
                + textHeight(font, TITLE, textWidth) + 4
                + textHeight(font, DESCRIPTION, textWidth) + 10
                + 24 + 10;
    }

    static int buttonY(Font font, int top, int width) {
        // 34 is the 24-pixel button plus the 10-pixel bottom padding from height(), so the button
        // top sits right above that padding.
        return top + height(font, width) - 34;
    }

    static void render(GuiGraphics graphics, Font font, int left, int top, int width) {
        int panelHeight = height(font, width);
        UiStyle.drawPanelContainer(graphics, left, top, width, panelHeight);
        int y = top + 12;
        y = drawWrapped(graphics, font, TITLE, left + 10, y, width - 20, 0xFFEAEAEA);
        // The description starts 4 pixels below the title, matching the gap in height(). The
        // button is not drawn here, so the caller must render it from button() at buttonY().
        drawWrapped(graphics, font, DESCRIPTION, left + 10, y + 4, width - 20, 0xFFBFC7D0);
    }

    private static int textHeight(Font font, String text, int width) {
        // Wrap width is clamped to at least 1 so a very narrow panel still splits. Each line takes
        // lineHeight plus 2, the same step drawWrapped advances by, so measurement and drawing
        // agree.
        int lines = font.split(Component.literal(text), Math.max(1, width)).size();
        return lines * (font.lineHeight + 2);
    }

    private static int drawWrapped(
            GuiGraphics graphics, Font font, String text, int left, int y, int width, int color) {
        for (FormattedCharSequence line : font.split(Component.literal(text), Math.max(1, width))) {
            graphics.drawString(font, line, left, y, color, false);
            y += font.lineHeight + 2;
        }
        // Returns the y just below the last drawn line so the next block can stack under it.
        return y;
    }
}
