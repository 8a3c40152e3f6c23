/*
 * Wraps a Warp button that asks the party warp service to warp the party. The button stays
 * disabled, with a reason, while the service refuses or a request is in flight. update()
 * recomputes that reason from the pending flag and the service, and request() re-checks it before
 * sending. The outcome text goes to the feedback consumer. renderTooltip shows the reason or the
 * default hint while the pointer is over the button.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.sharing.PartyWarpService;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

final class PartyWarpAction {
    final UiButton button;
    private final Consumer<String> feedback;
    private String disabledReason = "";
    private boolean pending;

    PartyWarpAction(int x, int y, int width, int height, Consumer<String> feedback) {
        this.feedback = feedback;
        button = new UiButton(x, y, width, height, Component.literal("Warp"), this::request, true)
                .withLeadingIcon(PartyPowerActionVisuals.BOLT);
        update();
    }

    void update() {
        // An empty reason means enabled. The pending text takes priority over whatever the service
        // reports.
        disabledReason = pending ? "Requesting party warp…" : PartyWarpService.get().disabledReason();
        button.active = disabledReason.isEmpty();
    }

    private void request() {
        // Re-evaluated at click time because the service state may have changed since the last
        // update.
        update();
        if (!button.active) {
            return;
        }
        pending = true;
        update();
        // The callback clears pending before refreshing, so the button re-enables only if the
        // service no longer reports a reason.
        PartyWarpService.get().request(result -> {
            pending = false;
            feedback.accept(result.successful() ? result.value() : result.error());
            update();
        });
    }

    boolean renderTooltip(GuiGraphics graphics, int mouseX, int mouseY, int left, int top) {
        // Hit test uses half-open bounds. A hidden button shows no tooltip and returns false so
        // the caller can try others.
        if (!button.visible
                    || mouseX < button.getX() || mouseX >= button.getX() + button.getWidth()
                    || mouseY < button.getY() || mouseY >= button.getY() + button.getHeight()) {
            return false;
        }
        GuiCompat.tooltip(
                graphics,
                Component.literal(disabledReason.isEmpty()
                        ? "Warp party to leader's lobby." : disabledReason),
                left,
                top);
        return true;
    }
}
