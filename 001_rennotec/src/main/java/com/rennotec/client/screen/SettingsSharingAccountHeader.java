/*
 * Builds the account card at the top of the sharing settings. It shows the player face, the name,
 * the membership state and tier, and any status message. add() creates the card, places the plan
 * and sign-out buttons over it, and returns the y position for the following "Sharing preferences"
 * header. Card height and button placement share the narrow flag, computed from the card width. In
 * narrow mode the buttons sit in a row below the text; otherwise they are right-aligned beside it.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatAbstractWidget;
import com.rennotec.client.dev.DeveloperPreviewState;
import com.rennotec.client.sharing.SharingAuthService;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class SettingsSharingAccountHeader extends CompatAbstractWidget {
    private final SharingAuthService.Snapshot account;
    private final Font font;
    private final String username;
    private final String feedback;
    private final boolean narrow;

    /**
     * The height passed to super is a placeholder; the real height is set once the message is
     * wrapped.
     */
    private SettingsSharingAccountHeader(SettingsScreen screen, int y, SharingAuthService.Snapshot account) {
        super(screen.panelLeft() + 8, y, screen.panelWidth() - 16, 1, Component.literal("Sharing account"));
        this.account = account;
        this.font = screen.screenFont();
        // A blank account name falls back to the local Minecraft user's name.
        this.username = account.minecraftUsername().isBlank()
                ? Minecraft.getInstance().getUser().getName()
                : account.minecraftUsername();
        this.narrow = getWidth() < 580;
        // The message is shown only when not signed in. For example, two wrapped lines add 8 + 2 ×
        // 12 = 32, giving 72 + 32 = 104 in wide mode.
        this.feedback = account.status() == SharingAuthService.Status.SIGNED_IN ? "" : account.message();
        int extra = feedback.isBlank()
                ? 0
                : 8 + font.split(Component.literal(feedback), getWidth() - 24).size() * 12;
        CompatWidget.setHeight(this, (narrow ? 96 : 72) + extra);
        active = false;
    }

    static int add(SettingsScreen screen, int y, int gap, SharingAuthService.Snapshot account,
                   Runnable manage, Runnable signOut) {
        SettingsSharingAccountHeader header = new SettingsSharingAccountHeader(screen, y, account);
        screen.addSettingsWidget(header);
        // Narrow: the buttons are split evenly. A width of 500 gives (500 − 32) / 2 = 234 each, at
        // x+12 and x+254, ending 12 px from the right edge. Wide: two 76 px buttons with an 8 px
        // gap are right-aligned with a 12 px margin.
        int actionY = y + (header.narrow ? 60 : 24);
        int actionW = header.narrow ? (header.getWidth() - 32) / 2 : 76;
        int actionX = header.narrow
                ? header.getX() + 12
                : header.getX() + header.getWidth() - 12 - (actionW * 2 + 8);
        boolean preview = DeveloperPreviewState.membershipPreviewActive();
        UiButton plan = new UiButton(actionX, actionY, actionW, 24,
                Component.literal(account.paid() ? "Manage plan" : "View plans"), manage);
        screen.addSettingsWidget(plan);
        UiButton exit = new UiButton(actionX + actionW + 8, actionY, actionW, 24,
                Component.literal("Sign out"), signOut, false, UiButton.Style.DANGER);
        // Sign out is disabled during membership preview or unless the status is SIGNED_IN.
        exit.active = !preview && account.status() == SharingAuthService.Status.SIGNED_IN;
        screen.addSettingsWidget(exit);
        return SettingsContentRows.addHeader(screen, y + header.getHeight() + gap + 12,
                "Sharing preferences");
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mx, int my, float delta) {
        int x = getX();
        int y = getY();
        UiRenderUtil.fillRounded(graphics, x, y, x + getWidth(), y + getHeight(), 0xFF1A2228);
        UiRenderUtil.outlineRounded(graphics, x, y, x + getWidth(), y + getHeight(), 0xFF405661);
        SharePlayerFace.render(graphics, username, x + 12, y + 12, 32);
        // 68 px is reserved on the left for the face and margin. In wide mode another 176 px is
        // reserved on the right for the two buttons (160) plus padding.
        int textW = getWidth() - 68 - (narrow ? 12 : 176);
        graphics.drawString(font, Component.literal(username).withStyle(ChatFormatting.BOLD),
                x + 56, y + 14, 0xFFEAEAEA, false);
        // STARTING and CHECKING both show the checking text ahead of the paid state.
        String state = account.status() == SharingAuthService.Status.CHECKING
                || account.status() == SharingAuthService.Status.STARTING
                ? "Checking membership..."
                : account.paid() ? "Sharing active" : "Sharing plan inactive";
        int color = account.paid() ? 0xFF91DEC4 : 0xFFFFCF8C;
        graphics.drawString(font, state, x + 56, y + 30, color, false);
        String tier = account.membershipTier().isBlank() ? "Patreon connected" : account.membershipTier();
        graphics.drawString(font, font.plainSubstrByWidth(tier, Math.max(1, textW)),
                x + 56, y + 44, 0xFFBFC7D0, false);
        if (!feedback.isBlank()) {
            // The message starts 4 px into the 8 px of extra height reserved in the constructor,
            // using the same wrap width, so the lines fit the computed height.
            int fy = y + (narrow ? 100 : 76);
            for (FormattedCharSequence line : font.split(Component.literal(feedback), getWidth() - 24)) {
                graphics.drawString(font, line, x + 12, fy,
                        account.status() == SharingAuthService.Status.ERROR ? 0xFFFFA0A0 : 0xFFBFC7D0, false);
                fy += 12;
            }
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }
}
