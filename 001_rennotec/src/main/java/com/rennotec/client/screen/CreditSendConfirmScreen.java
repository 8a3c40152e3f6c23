/*
 * Asks the user to confirm spending sharing credits on a send, or to retry a saved send, using a
 * SharingCreditService.Plan. The same details() list both sizes the panel and is drawn, and both
 * wrap at the panel's inner width, so measured and drawn heights agree. Confirm closes the modal
 * before running the send callback, and it is disabled whenever the plan carries a blocked reason.
 * Each tick refreshes the offer service and closes the modal once credit sharing is disabled.
 */
package com.rennotec.client.screen;

import com.rennotec.client.sharing.SharingCreditPolicy;
import com.rennotec.client.sharing.SharingCreditService;
import com.rennotec.client.sharing.SharingOfferService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class CreditSendConfirmScreen extends ScaledModalScreen {
    private final SharingCreditService.Plan plan;
    private final Runnable send;

    CreditSendConfirmScreen(Screen parent, SharingCreditService.Plan plan, Runnable send) {
        super(parent, Component.literal(plan.retrying() ? "Retry Send" : "Confirm Credit Spend"), 360, 190, 190);
        this.plan = plan;
        this.send = send;
    }

    private List<String> details() {
        // A retry shows only the plan's confirmation text. Otherwise the lines are the recipient
        // count, the balance, the projected balance (only when not blocked), then the optional
        // expiry and blocked reason.
        if (this.plan.retrying()) return List.of(this.plan.confirmation());
        List<String> lines = new ArrayList<>();
        lines.add("Send to " + this.plan.size() + (this.plan.size() == 1 ? " player" : " players"));
        lines.add("Your balance: " + this.plan.balance() + " credits");
        // E.g. a balance of 50 and a cost of 12 shows 38 credits after sending.
        if (this.plan.blockedReason().isEmpty()) lines.add("After sending: " + (this.plan.balance() - this.plan.cost()) + " credits");
        if (!this.plan.expiry().isBlank()) lines.add(this.plan.expiry());
        if (!this.plan.blockedReason().isBlank()) lines.add(this.plan.blockedReason());
        return lines;
    }

    private int contentHeight(int width) {
        // Each detail adds its wrapped line count times (lineHeight + 3), plus 6. These are the
        // same steps renderModalContent uses; e.g. two wrapped 9 px lines add 30.
        return details().stream().mapToInt(text -> this.font.split(Component.literal(text), width).size() * (this.font.lineHeight + 3) + 6).sum();
    }

    @Override
    public void tick() {
        super.tick();
        SharingOfferService.get().refresh();
        if (!SharingCreditPolicy.enabled()) this.closeToParent();
    }

    @Override
    protected void initModal() {
        // The height is 104 px of fixed space plus the wrapped details, and panelY is recomputed
        // so the resized panel stays centred.
        this.panelHeight = 104 + contentHeight(this.panelWidth - this.padding * 2);
        this.panelY = (this.height - this.panelHeight) / 2;
        int y = this.panelY + this.panelHeight - this.padding - 24;
        this.addModalWidget(new UiButton(this.panelX + this.padding, y, 90, 24, Component.literal("Cancel"), this::closeToParent));
        UiButton confirm = new UiButton(this.panelX + this.panelWidth - this.padding - 170, y, 170, 24,
                Component.literal(this.plan.retrying() ? "Retry Saved Send" : "Spend " + this.plan.cost() + " credits & send"),
                () -> { this.closeToParent(); this.send.run(); }, true, UiButton.Style.DEFAULT);
        confirm.active = this.plan.blockedReason().isEmpty();
        this.addModalWidget(confirm);
    }

    @Override
    protected int minimumLayoutWidth() {
        return 384;
    }

    @Override
    protected int minimumLayoutHeight() {
        // Estimated with a fixed 340 px wrap width rather than the actual panel width.
        return 128 + contentHeight(340);
    }

    @Override
    protected void renderModalContent(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        int x = this.panelX + this.padding;
        // Text starts 38 px below the panel top, and the cost line takes 24 px before the details
        // begin.
        int y = this.panelY + 38;
        graphics.drawString(this.font, (this.plan.retrying() ? "Up to " : "Total cost: ") + this.plan.cost() + " credits", x, y, 0xFFEAEAEA, false);
        y += 24;
        for (String detail : details()) {
            for (FormattedCharSequence line : this.font.split(Component.literal(detail), this.panelWidth - this.padding * 2)) {
                graphics.drawString(this.font, line, x, y, 0xFFBFC7D0, false);
                y += this.font.lineHeight + 3;
            }
            y += 6;
        }
    }
}
