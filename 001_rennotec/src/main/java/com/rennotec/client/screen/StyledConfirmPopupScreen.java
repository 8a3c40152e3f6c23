package com.rennotec.client.screen;

import com.rennotec.client.compat.ClientScreenCompat;

import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

@Environment(EnvType.CLIENT)
public final class StyledConfirmPopupScreen extends ScaledModalScreen {
    private final class_2561 message;
    private final Consumer<Boolean> callback;
    private final class_2561 confirmLabel;
    private final class_2561 cancelLabel;

    public StyledConfirmPopupScreen(class_437 parent, class_2561 title, class_2561 message, Consumer<Boolean> callback) {
        this(parent, title, message, callback, class_2561.method_43470("Confirm"), class_2561.method_43470("Cancel"));
    }

    public StyledConfirmPopupScreen(class_437 parent, class_2561 title, class_2561 message, Consumer<Boolean> callback, class_2561 confirmLabel, class_2561 cancelLabel) {
        super(parent, title, 360, 150, 128);
        this.message = message != null ? message : class_2561.method_43473();
        this.callback = callback;
        this.confirmLabel = confirmLabel != null ? confirmLabel : class_2561.method_43470("Confirm");
        this.cancelLabel = cancelLabel != null ? cancelLabel : class_2561.method_43470("Cancel");
    }

    @Override
    protected void initModal() {
        // Each button is at most 110 wide, and two of them plus an 8 px gap must fit inside the
        // padding. With padding 12 on a 360 panel, (360 - 24 - 8) / 2 = 164, so the cap of 110
        // applies.
        int btnW = Math.min(110, (panelWidth - padding * 2 - 8) / 2);
        int y = panelY + panelHeight - padding - buttonHeight;
        // Cancel sits left of Confirm, and the 8 px between them matches the gap subtracted when
        // sizing the buttons.
        addModalWidget(new UiButton(panelX + panelWidth - padding - btnW * 2 - 8, y, btnW, buttonHeight, cancelLabel, () -> finish(false)));
        addModalWidget(new UiButton(panelX + panelWidth - padding - btnW, y, btnW, buttonHeight, confirmLabel, () -> finish(true), false, UiButton.Style.DANGER));
    }

    @Override
    protected void renderModalContent(class_332 graphics, int mouseX, int mouseY, float delta) {
        int textX = panelX + padding;
        int textY = panelY + 42;
        int textW = panelWidth - padding * 2;
        List<class_5481> lines = this.field_22793.method_1728(message, textW);
        // Only the first four wrapped lines are drawn, at 11 px spacing (9 px text plus 2). Longer
        // messages are cut off.
        for (int i = 0; i < Math.min(lines.size(), 4); i++) {
            graphics.method_51430(this.field_22793, lines.get(i), textX, textY + i * (9 + 2), 0xFFBFC7D0, false);
        }
    }

    @Override
    protected boolean submitOnEnter() {
        return true;
    }

    @Override
    protected void submitModal() {
        finish(true);
    }

    /**
     * The current screen is recorded before the callback runs, so a callback that opens another
     * screen is not undone by closing to the parent.
     */
    private void finish(boolean confirmed) {
        class_310 minecraft = class_310.method_1551();
        class_437 before = minecraft != null ? ClientScreenCompat.screen(minecraft) : null;
        // With no callback the popup just closes and the choice is dropped.
        if (callback != null) callback.accept(confirmed);
        // Only close if the callback did not switch to another screen.
        if (minecraft == null || ClientScreenCompat.screen(minecraft) == before) {
            closeToParent();
        }
    }
}
