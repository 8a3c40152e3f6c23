/*
 * Builds and draws a read-only membership card on the settings sharing page, then places two
 * buttons over it: one to join the membership and one to connect or refresh the account. The
 * constructor measures the wrapped text once and stores every vertical offset, so the card's
 * height, the painting in renderWidget and the button positions in add all read the same numbers.
 * Below 480 pixels of inner width the price block stacks under the feature tiles; at 480 or more
 * it sits in a right-hand rail beside them. Both the card and the buttons read the shared
 * checkoutOpened flag on the page's sharing observer to choose their labels.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatAbstractWidget;
import com.rennotec.client.compat.CompatId;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.GuiPoseCompat;
import com.rennotec.client.dev.DeveloperPreviewState;
import com.rennotec.client.sharing.SharingAuthService;
import com.rennotec.client.sharing.SharingMembershipStatus;

import java.net.URI;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

final class SettingsSharingMembershipCard extends CompatAbstractWidget {
    /**
     * The colours are packed as ARGB with a full alpha byte.
     */
    private static final int ACCENT = 0xFFFFB39B;
    private static final int MUTED = 0xFFC0B7B5;
    private static final int PAD = 16;
    private static final int GAP = 12;
    /**
     * TITLES and DESCRIPTIONS are index-aligned with the icon names in renderBenefits, and the
     * loop there runs over TITLES.length, so all three arrays must keep the same length.
     */
    private static final String[] TITLES = {
        "Send waypoints",
        "Shared folders"
    };
    private static final String[] DESCRIPTIONS = {
        "Send waypoints directly to friends.",
        "Share live on Hoplite or SMPs.\nSynced while you're offline."
    };

    private final SettingsSharingPage.SnapshotObserver flow;
    private final Font font;
    private final SharingAuthService.Snapshot account;
    private final boolean stacked;
    private final int innerW;
    private final int railW;
    private final int headlineW;
    /**
     * These offsets are relative to the card's top edge. renderWidget adds getY() to them, and add
     * adds the y it was given.
     */
    private final int railY;
    private final int benefitsY;
    private final int purchaseY;
    private final int featureW;
    private final int featureH;
    private final int bodyY;
    private final int railH;
    private final int memberY;

    /**
     * The height is first set to 1 and then replaced at the end, once every section has been
     * measured.
     */
    private SettingsSharingMembershipCard(SettingsScreen screen, int y, SharingAuthService.Snapshot account) {
        super(screen.panelLeft() + 8, y, screen.panelWidth() - 16, 1, Component.literal("wWaypoint Sharing membership"));
        this.font = screen.screenFont();
        this.account = account;
        this.innerW = getWidth() - PAD * 2;
        // For example, if innerW is 520, the card is not stacked, so headlineW is 520 - 194 - 16 =
        // 310 and featureW is (310 - 12) / 2 = 149.
        this.stacked = innerW < 480;
        this.railW = stacked ? innerW : 194;
        this.headlineW = stacked ? innerW : innerW - railW - PAD;
        this.flow = screen.sharingAccount;
        this.railY = PAD;
        this.benefitsY = railY + 48;
        this.featureW = (headlineW - GAP) / 2;
        // Each title wraps at the tile width minus the icon column, 46 pixels in total. The taller
        // title sets the top of the body text for both tiles, so the two descriptions start level.
        int titleH = Math.max(textHeight(TITLES[0], featureW - 46, true), textHeight(TITLES[1], featureW - 46, true));
        this.bodyY = 12 + Math.max(16, titleH) + 8;
        // Tiles are at least 72 pixels tall. With one-line titles and the two-line second
        // description, bodyY is 12 + 16 + 8 = 36 and featureH is max(72, 36 + 21 + 12) = 72,
        // assuming the standard 9-pixel font line.
        this.featureH = Math.max(72, bodyY + Math.max(textHeight(DESCRIPTIONS[0], featureW - 24, false), textHeight(DESCRIPTIONS[1], featureW - 24, false)) + 12);
        int benefitsBottom = benefitsY + featureH;
        this.railH = benefitsBottom - railY;
        // In the rail layout the purchase button sits 68 pixels into the rail. When stacked, it
        // goes 12 pixels below the tiles, and the offer ends after the 28-pixel button, an 8-pixel
        // gap and the wrapped hint line.
        this.purchaseY = stacked ? benefitsBottom + GAP : railY + 68;
        int offerBottom = stacked ? purchaseY + 28 + 8 + textHeight("Join, then sign in below.", innerW, false) : railY + railH;
        this.memberY = offerBottom + PAD;
        // The status line is measured here so that a long account message makes the card taller,
        // instead of overflowing past its rounded outline.
        int connectionH = Math.max(36, 16 + Math.max(16, textHeight(connectionStatus(), Math.max(80, innerW - 176), false)));
        CompatWidget.setHeight(this, memberY + 16 + connectionH + PAD);
        // Clicks are not taken by the card; the separate buttons that add creates handle them.
        this.active = false;
    }

    /**
     * The card is added to the screen before its buttons, so the buttons are added after it. The
     * method returns the y that the header it adds for the next section returns.
     */
    static int add(SettingsScreen screen, int y, int buttonH, int rowGap, SharingAuthService.Snapshot state,
            Runnable connect) {
        SettingsSharingMembershipCard card = new SettingsSharingMembershipCard(screen, y, state);
        screen.addSettingsWidget(card);
        boolean linked = state != null && state.patreonConnected();
        // The label follows the sign-in state. A pending sign-in reads Restart sign-in if it is
        // waiting and Opening browser otherwise. A linked account reads Refresh membership. After
        // checkout has been opened it reads Activate membership, and in every other case it asks
        // the player to sign in.
        String action = SettingsSharingPage.membershipPending(state)
                ? (state.status() == SharingAuthService.Status.WAITING ? "Restart sign-in" : "Opening browser...")
                : (linked ? "Refresh membership" : (card.flow.checkoutOpened ? "Activate membership" : "Sign in with Patreon"));
        int button = 142;
        // The button is right-aligned inside the padding and drawn 6 pixels below the connection
        // heading row.
        UiButton connection = new UiButton(card.getX() + card.getWidth() - PAD - button, y + card.memberY + 16 + 6,
                button, 24, Component.literal(action), connect, false);
        // The button is disabled only while sign-in is starting or checking. With no snapshot at
        // all it stays enabled.
        connection.active = state == null || (state.status() != SharingAuthService.Status.STARTING
                && state.status() != SharingAuthService.Status.CHECKING);
        screen.addSettingsWidget(connection);
        // When stacked, the 174-pixel purchase button is right-aligned on the price row. In the
        // rail layout it fills the rail minus 12 pixels on each side.
        int rx = card.stacked ? card.getX() + PAD + card.innerW - 174 : card.railX() + 12;
        screen.addSettingsWidget(new UiButton(rx, y + card.purchaseY, card.stacked ? 174 : card.railW - 24, 28,
                Component.literal("Join on Patreon"), () -> {
                    if (openPlans()) {
                        screen.sharingAccount.checkoutOpened = true;
                        // linked was captured when add ran, so the relabel uses the account state
                        // from when the card was built.
                        connection.setMessage(Component.literal(linked ? "Refresh membership" : "Activate membership"));
                    }
                }, true, UiButton.Style.MEMBERSHIP));
        int next = y + card.getHeight() + rowGap;
        return SettingsContentRows.addHeader(screen, next + 12, "Sharing preferences");
    }

    /**
     * The method returns true only when the browser call returns without throwing. The caller sets
     * checkoutOpened only on true, so a preview session or a failed launch leaves the flow
     * unchanged.
     */
    static boolean openPlans() {
        if (DeveloperPreviewState.membershipPreviewActive()) {
            return false;
        }
        try {
            Util.getPlatform().openUri(URI.create("https://www.patreon.com/ExampleCreator/membership"));
            return true;
        } catch (RuntimeException failure) {
            UiToast.post("Could not open your browser. Visit patreon.com/ExampleCreator/membership.",
                    UiToast.Level.WARN, System.currentTimeMillis());
            return false;
        }
    }

    private int railX() {
        return getX() + PAD + (stacked ? 0 : innerW - railW);
    }

    /**
     * This must follow the same spacing as text(): n wrapped lines take n * (lineHeight + 3) - 3
     * pixels. With a 9-pixel font, that is 9 for one line and 21 for two. The width is clamped to
     * 1 so that narrow layouts never pass zero or a negative value to split.
     */
    private int textHeight(String text, int width, boolean bold) {
        Component line = bold ? Component.literal(text).withStyle(ChatFormatting.BOLD) : Component.literal(text);
        return font.split(line, Math.max(1, width)).size() * (font.lineHeight + 3) - 3;
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        int right = x + getWidth();
        UiRenderUtil.fillRounded(graphics, x, y, right, y + getHeight(), 0xFF201C1F);
        UiRenderUtil.outlineRounded(graphics, x, y, right, y + getHeight(), 0xFF66504B);
        // A 2-pixel accent strip is drawn inside the top edge of the outline.
        graphics.fill(x + 1, y + 1, right - 1, y + 3, 0xFFCF7861);

        text(graphics, "WWAYPOINT SHARING", x + PAD, y + 16, headlineW, ACCENT, true);
        int ty = y + 36;
        headline(graphics, "Your waypoints, shared.", x + PAD, ty);
        renderBenefits(graphics);
        renderOffer(graphics);
        renderConnection(graphics);
    }

    /**
     * The rail background and its caption are drawn only in the side-by-side layout. In the
     * stacked layout the price and hint are drawn straight onto the card body.
     */
    private void renderOffer(GuiGraphics graphics) {
        int rx = railX();
        int ry = getY() + railY;
        if (!stacked) {
            UiRenderUtil.fillRounded(graphics, rx, ry, rx + railW, ry + railH, 0xFF302529);
            UiRenderUtil.outlineRounded(graphics, rx, ry, rx + railW, ry + railH, 0xFF805B50);
            text(graphics, "SHARING MEMBERSHIP", rx + 12, ry + 12, railW - 24, ACCENT, true);
        }
        int priceX = stacked ? getX() + PAD : rx + 12;
        int priceY = getY() + (stacked ? purchaseY + 4 : railY + 32);
        int scale = stacked ? 2 : 3;
        GuiPoseCompat pose = GuiCompat.pose(graphics);
        pose.pushMatrix();
        pose.translate(priceX, priceY);
        pose.scale(scale, scale);
        graphics.drawString(font, "$3", 0, 0, 0xFFEAEAEA, false);
        pose.popMatrix();
        // The suffix starts 8 pixels after the scaled price width. It is dropped 15 or 6 pixels to
        // line up near the baseline of the 3x or 2x digits.
        graphics.drawString(font, "/ month", priceX + font.width("$3") * scale + 8, priceY
                + (stacked ? 6 : 15), MUTED, false);
        text(graphics, "Join, then sign in below.", stacked ? getX() + PAD : rx + 12,
                getY() + purchaseY + 28 + 8, stacked ? innerW : railW - 24, MUTED, false);
    }

    private void renderBenefits(GuiGraphics graphics) {
        int left = getX() + PAD;
        int top = getY() + benefitsY;
        String[] icons = {"sharing_sent", "folder_open"};
        for (int i = 0; i < TITLES.length; i++) {
            int x = left + i * (featureW + GAP);
            UiRenderUtil.fillRounded(graphics, x, top, x + featureW, top + featureH, 0xFF292427);
            UiRenderUtil.outlineRounded(graphics, x, top, x + featureW, top + featureH, 0xFF55454A);
            GuiCompat.blit(graphics, CompatId.of("rennotec", "textures/gui/icons/" + icons[i] + ".png"),
                    x + 12, top + 12, 0.0f, 0.0f, 16, 16, 16, 16, ACCENT);
            text(graphics, TITLES[i], x + 34, top + 15, featureW - 46, 0xFFEAEAEA, true);
            text(graphics, DESCRIPTIONS[i], x + 12, top + bodyY, featureW - 24, MUTED, false);
        }
    }

    private void renderConnection(GuiGraphics graphics) {
        int x = getX() + PAD;
        int y = getY() + memberY;
        graphics.fill(x, y, getX() + getWidth() - PAD, y + 1, 0xFF55454A);
        // The text column keeps at least 80 pixels and otherwise leaves room for the connect
        // button on the right.
        int width = Math.max(80, innerW - 162 + 8);
        String heading = flow.checkoutOpened ? "Finished on Patreon?"
                : (account != null && account.patreonConnected() ? "Already connected" : "Already a member?");
        text(graphics, heading,
                x, y + 16, width, 0xFFEAEAEA, true);
        String status = connectionStatus();
        // When the snapshot has no Minecraft name, the face falls back to the local user's name.
        SharePlayerFace.render(graphics,
                account == null || account.minecraftUsername().isBlank()
                        ? Minecraft.getInstance().getUser().getName()
                        : account.minecraftUsername(),
                x, y + 16 + 16, 16);
        text(graphics, status, x + 22, y + 16 + 18, Math.max(1, width - 22), MUTED, false);
    }

    /**
     * The checks run in priority order: an open checkout, then no snapshot, then a non-signed-in
     * status that shows the service's own message, then a linked membership description, and
     * otherwise the bare Minecraft name.
     */
    private String connectionStatus() {
        return flow.checkoutOpened ? "Connect to verify your membership."
                : account == null ? "Connect your membership to Minecraft."
                : account.status() != SharingAuthService.Status.SIGNED_IN ? account.message()
                : account.patreonConnected() ? SharingMembershipStatus.description(account)
                : "Minecraft: " + account.minecraftUsername();
    }

    /**
     * The pose is pushed and popped around the 2x scale so that the scaling does not carry into
     * later drawing.
     */
    private void headline(GuiGraphics graphics, String text, int x, int y) {
        GuiPoseCompat pose = GuiCompat.pose(graphics);
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale(2.0f, 2.0f);
        graphics.drawString(font, Component.literal(text).withStyle(ChatFormatting.BOLD), 0, 0, 0xFFEAEAEA, false);
        pose.popMatrix();
    }

    /**
     * The y parameter is advanced per line, so multi-line text grows downward from the given top.
     * Explicit newlines, as in the second description, break lines here.
     */
    private void text(GuiGraphics graphics, String value, int x, int y, int width, int color, boolean bold) {
        Component text = bold ? Component.literal(value).withStyle(ChatFormatting.BOLD) : Component.literal(value);
        for (FormattedCharSequence line : font.split(text, Math.max(1, width))) {
            graphics.drawString(font, line, x, y, color, false);
            y += font.lineHeight + 3;
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }
}
