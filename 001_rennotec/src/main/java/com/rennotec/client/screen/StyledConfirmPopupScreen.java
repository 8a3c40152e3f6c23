/*
 * A modal yes/no confirmation popup: it wraps the message to the panel width, shows at most four
 * lines, and puts a cancel button and a danger-styled confirm button at the bottom right. Confirm,
 * cancel and Enter all go through finish, which reports the choice to the callback and then
 * returns to the parent screen unless the callback opened a different screen.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.ClientScreenCompat;

import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

@Environment(EnvType.CLIENT)
public final class StyledConfirmPopupScreen extends ScaledModalScreen {
    private final Component message;
    private final Consumer<Boolean> callback;
    private final Component confirmLabel;
    private final Component cancelLabel;

    public StyledConfirmPopupScreen(Screen parent, Component title, Component message, Consumer<Boolean> callback) {
        this(parent, title, message, callback, Component.literal("Confirm"), Component.literal("Cancel"));
    }

    public StyledConfirmPopupScreen(Screen parent, Component title, Component message, Consumer<Boolean> callback, Component confirmLabel, Component cancelLabel) {
        super(parent, title, 360, 150, 128);
        // A null message or null labels fall back to empty text or the default labels, so nothing
        // null is split or drawn.
        this.message = message != null ? message : Component.empty();
        this.callback = callback;
        this.confirmLabel = confirmLabel != null ? confirmLabel : Component.literal("Confirm");
        this.cancelLabel = cancelLabel != null ? cancelLabel : Component.literal("Cancel");
    }

    @Override
    protected void initModal() {
        // Each button is half the inner width minus the 8px gap, capped at 110; with width 360 and
        // padding 12, (360-24-8)/2 = 164, so 110 is used.
        int btnW = Math.min(110, (panelWidth - padding * 2 - 8) / 2);
        int y = panelY + panelHeight - padding - buttonHeight;
        // Cancel sits one button width plus the 8px gap left of confirm, and both are
        // right-aligned to the inner edge.
        addModalWidget(new UiButton(panelX + panelWidth - padding - btnW * 2 - 8, y, btnW, buttonHeight, cancelLabel, () -> finish(false)));
        addModalWidget(new UiButton(panelX + panelWidth - padding - btnW, y, btnW, buttonHeight, confirmLabel, () -> finish(true), false, UiButton.Style.DANGER));
    }

    @Override
    protected void renderModalContent(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        int textX = panelX + padding;
        int textY = panelY + 42;
        int textW = panelWidth - padding * 2;
        List<FormattedCharSequence> lines = this.font.split(message, textW);
        // Lines past the fourth are dropped; each line moves down 11px, which is 9 plus 2px
        // spacing.
        for (int i = 0; i < Math.min(lines.size(), 4); i++) {
            graphics.drawString(this.font, lines.get(i), textX, textY + i * (9 + 2), 0xFFBFC7D0, false);
        }
    }

    @Override
    protected boolean submitOnEnter() {
        return true;
    }

    @Override
    protected void submitModal() {
        // Enter counts as confirming, not cancelling.
        finish(true);
    }

    private void finish(boolean confirmed) {
        Minecraft minecraft = Minecraft.getInstance();
        // The screen is captured before the callback runs so that any screen change the callback
        // makes can be detected.
        Screen before = minecraft != null ? ClientScreenCompat.screen(minecraft) : null;
        if (callback != null) callback.accept(confirmed);
        // Only close if the callback did not switch to another screen.
        if (minecraft == null || ClientScreenCompat.screen(minecraft) == before) {
            closeToParent();
        }
    }
}
