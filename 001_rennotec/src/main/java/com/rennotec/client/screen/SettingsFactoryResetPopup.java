/*
 * Modal overlay that makes the user hold a button for ten seconds before all persistent mod data
 * is wiped. The owning settings screen forwards keys, clicks, releases and scrolls to it, and each
 * handler returns true while open so the event goes no further. render does the real work each
 * frame: it recomputes the layout the click handler later hit-tests against, drops the hold if the
 * pointer has left the button, and calls confirm once elapsed time reaches HOLD_MS. The flags
 * open, holding and completed plus holdStartedMs are the state shared between input handling and
 * rendering.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.FactoryResetService;
import com.rennotec.client.WaypointMenuContextService;
import com.rennotec.client.WaypointTemplates;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.SdlInputCompat;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class SettingsFactoryResetPopup {
    /**
     * Hold duration in milliseconds; progress() divides elapsed time by it and the button label
     * counts down from it.
     */
    private static final long HOLD_MS = 10_000L;
    private static final int POPUP_SHADOW = 0x30000000;
    private static final int POPUP_PANEL_BG = 0xFF101010;
    private static final int POPUP_HEADER_BG = 0xFF202020;
    private static final int HOLD_BG = 0xFF3A2020;
    private static final int HOLD_PROGRESS_BG = 0xFF202020;
    private static final int HOLD_PROGRESS_FILL = 0xFF7A2626;
    private static final int CANCEL_BG = 0xFF141414;
    private static final int CANCEL_BG_HOVER = 0xFF202020;

    private boolean open;
    /**
     * True from a primary-button press on the hold button until release, the pointer leaving the
     * button, completion or close.
     */
    private boolean holding;
    /**
     * Guards confirm so that a frame where progress still reads 1 cannot run the reset a second
     * time.
     */
    private boolean completed;
    private long holdStartedMs;

    /**
     * These bounds are written by layout() during render, so clicks are tested against the most
     * recent frame's geometry; before the first render they are all zero.
     */
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int holdX;
    private int holdY;
    private int holdW;
    private int holdH;
    private int cancelX;
    private int cancelY;
    private int cancelW;
    private int cancelH;

    boolean isOpen() {
        return open;
    }

    /**
     * Opening and closing both clear the hold state, so a popup reopened after a cancel starts
     * from zero progress.
     */
    void open() {
        this.open = true;
        this.holding = false;
        this.completed = false;
    }

    void close() {
        this.open = false;
        this.holding = false;
        this.completed = false;
    }

    boolean keyPressed(KeyEvent event) {
        if (!open) {
            return false;
        }
        // 41 is the Escape key code
        if (event != null && event.key() == 41) {
            close();
        }
        // Every key is consumed while open, so nothing reaches the settings screen behind the
        // overlay.
        return true;
    }

    boolean mouseClicked(SettingsScreen screen, MouseButtonEvent event) {
        if (!open || event == null) {
            return false;
        }
        MouseButtonEvent scaled = SettingsScaleAnimation.scaleMouseEvent(screen, event);
        // Only button 0 can start a hold or cancel; other buttons are still consumed so they do
        // not reach the screen underneath.
        if (SdlInputCompat.legacyMouseButton(scaled) != 0) {
            return true;
        }
        if (contains(holdX, holdY, holdW, holdH, scaled.x(), scaled.y())) {
            holding = true;
            completed = false;
            // Wall-clock start time; progress() and the countdown label are both measured from it.
            holdStartedMs = System.currentTimeMillis();
            return true;
        }
        if (contains(cancelX, cancelY, cancelW, cancelH, scaled.x(), scaled.y())) {
            close();
            return true;
        }
        // Clicks outside both buttons, even outside the panel, are swallowed rather than closing
        // the popup.
        return true;
    }

    boolean mouseReleased(SettingsScreen screen, MouseButtonEvent event) {
        if (!open) {
            return false;
        }
        // Releasing the primary button anywhere ends the hold; progress then reads 0, so the next
        // press starts the ten seconds over.
        if (event != null && SdlInputCompat.legacyMouseButton(event) == 0) {
            holding = false;
        }
        return true;
    }

    boolean mouseScrolled() {
        return open;
    }

    void render(SettingsScreen screen, GuiGraphics graphics, int mouseX, int mouseY) {
        if (!open) {
            return;
        }
        // Layout runs before the hold checks so the containment test uses this frame's button
        // position.
        layout(screen);
        // Dragging off the button also ends the hold.
        if (holding && !contains(holdX, holdY, holdW, holdH, mouseX, mouseY)) {
            holding = false;
        }
        float holdProgress = progress();
        // Completion is found by polling here, so the reset fires on the first frame drawn after
        // ten seconds; the frame returns early because confirm closes the popup.
        if (holding && holdProgress >= 1.0f && !completed) {
            completed = true;
            holding = false;
            confirm(screen);
            return;
        }

        GuiCompat.beginOverlay(graphics);
        graphics.fill(0, 0, screen.width, screen.height, 0x8C000000);
        graphics.fill(panelX - 6, panelY - 6, panelX + panelW + 6, panelY + panelH + 6, POPUP_SHADOW);
        graphics.fill(panelX, panelY, panelX + panelW, panelY + panelH, POPUP_PANEL_BG);
        GuiCompat.renderOutline(graphics, panelX, panelY, panelW, panelH, 0x30FFFFFF);
        graphics.fill(panelX, panelY, panelX + panelW, panelY + 24, POPUP_HEADER_BG);
        graphics.drawCenteredString(screen.screenFont(), Component.literal("Factory Reset rennoTec"),
                panelX + panelW / 2, panelY + 8, 0xFFEAEAEA);

        int textX = panelX + 10;
        int textW = panelW - 20;
        int y = panelY + 34;
        graphics.drawString(screen.screenFont(), Component.literal("This cannot be undone.").withStyle(ChatFormatting.RED),
                textX, y, 0xFFFF7A7A, false);
        y += 16;
        y = drawWrapped(screen, graphics,
                "All rennoTec save data, settings, presets, templates, pinned icons, custom icons, backups, and legacy rennoTec files will be deleted.",
                textX, y, textW, 0xFFBFC7D0);
        y += 8;
        drawWrapped(screen, graphics, "Hold the red button for 10 seconds to confirm the factory reset.", textX, y, textW, 0xFF8FA0B3);

        renderHoldProgress(graphics, holdProgress);
        renderHoldButton(screen, graphics, mouseX, mouseY, holdProgress);
        renderCancelButton(screen, graphics, mouseX, mouseY);
    }

    private void layout(SettingsScreen screen) {
        // Width is the screen width minus 24, clamped to 260..360; on a 200-wide screen it stays
        // 260 and panelX becomes -30, so the panel overhangs both sides.
        this.panelW = Math.min(360, Math.max(260, screen.width - 24));
        this.panelH = 202;
        this.panelX = (screen.width - panelW) / 2;
        this.panelY = (screen.height - panelH) / 2;
        this.holdW = Math.min(250, panelW - 20);
        this.holdH = 20;
        this.holdX = panelX + (panelW - holdW) / 2;
        // Leaves room for two 20-pixel buttons, a 6-pixel gap and a 10-pixel bottom margin. On a
        // 400x300 screen panelY is 49, holdY 195, cancelY 221, and the cancel button ends at 241,
        // 10 above the panel bottom at 251.
        this.holdY = panelY + panelH - 10 - holdH * 2 - 6;
        this.cancelW = holdW;
        this.cancelH = holdH;
        this.cancelX = holdX;
        this.cancelY = holdY + holdH + 6;
    }

    /**
     * Splits the text to the width, draws one line per entry stepping lineHeight plus 2, and
     * returns the y below the last line so paragraphs can be stacked; empty text returns y
     * unchanged.
     */
    private int drawWrapped(SettingsScreen screen, GuiGraphics graphics, String text, int x, int y, int width, int color) {
        List<FormattedCharSequence> lines = screen.screenFont().split(Component.literal(text), width);
        for (FormattedCharSequence line : lines) {
            graphics.drawString(screen.screenFont(), line, x, y, color, false);
            y += screen.screenFont().lineHeight + 2;
        }
        return y;
    }

    private void renderHoldProgress(GuiGraphics graphics, float progress) {
        if (!holding) {
            return;
        }
        graphics.fill(holdX, holdY - 8, holdX + holdW, holdY - 5, HOLD_PROGRESS_BG);
        // Thin bar 8 to 5 pixels above the button; 2.5 s into a hold progress is 0.25 and a
        // 250-wide bar fills round(62.5) = 63 pixels.
        graphics.fill(holdX, holdY - 8, holdX + Math.round(holdW * progress), holdY - 5, 0xFFFF4D4D);
    }

    private void renderHoldButton(SettingsScreen screen, GuiGraphics graphics, int mouseX, int mouseY, float progress) {
        boolean hover = contains(holdX, holdY, holdW, holdH, mouseX, mouseY);
        graphics.fill(holdX, holdY, holdX + holdW, holdY + holdH, HOLD_BG);
        if (holding) {
            // Inset one pixel on each side, so the fill scales holdW - 2: at progress 0.25 and
            // holdW 250 it is 62 pixels.
            graphics.fill(holdX + 1, holdY + 1, holdX + 1 + Math.round((holdW - 2) * progress), holdY + holdH - 1, HOLD_PROGRESS_FILL);
        }
        GuiCompat.renderOutline(graphics, holdX, holdY, holdW, holdH, holding || hover ? 0xFFFF7A7A : 0x80FF6B6B);
        String label = holding
                ? String.format(Locale.ROOT, "Keep holding %.1fs", Math.max(0f, (HOLD_MS - (System.currentTimeMillis() - holdStartedMs)) / 1000f))
                : "Hold 10s to Factory Reset";
        graphics.drawCenteredString(screen.screenFont(), Component.literal(label), holdX + holdW / 2, holdY + 6, 0xFFFFE0E0);
    }

    private void renderCancelButton(SettingsScreen screen, GuiGraphics graphics, int mouseX, int mouseY) {
        boolean hover = contains(cancelX, cancelY, cancelW, cancelH, mouseX, mouseY);
        graphics.fill(cancelX, cancelY, cancelX + cancelW, cancelY + cancelH, hover ? CANCEL_BG_HOVER : CANCEL_BG);
        GuiCompat.renderOutline(graphics, cancelX, cancelY, cancelW, cancelH, hover ? 0x55FFFFFF : 0x30FFFFFF);
        graphics.drawCenteredString(screen.screenFont(), Component.literal("Cancel"), cancelX + cancelW / 2, cancelY + 6, 0xFFEAEAEA);
    }

    private float progress() {
        if (!holding) {
            return 0f;
        }
        // Elapsed fraction capped at 1, for example 4000 ms gives 0.4.
        return Math.min(1f, (System.currentTimeMillis() - holdStartedMs) / (float) HOLD_MS);
    }

    private void confirm(SettingsScreen screen) {
        // Files are deleted first; in-memory waypoints, menu context, templates and config are
        // reset only if the service reports success, so a failed deletion leaves the running state
        // as it was.
        FactoryResetService.Result result = FactoryResetService.deleteAllPersistentData();
        if (result.success()) {
            WaypointsClient.waypointManager.clearAll();
            WaypointMenuContextService.clearAll();
            WaypointTemplates.clearNoSave();
            WaypointsClient.resetConfigToDefaults();
            // Runs after resetConfigToDefaults so the label defaults land on the fresh config
            // object.
            FactoryResetService.restoreShippingLabelDefaults(WaypointsClient.getConfig());
            close();
            // The popup is closed before init() rebuilds the screen, which then opens on the
            // import page, sub-tab 1.
            screen.page = SettingsScreen.Page.IMPORT;
            screen.importSubTab = 1;
            screen.init();
            screen.showStatus(Component.literal("Factory reset complete."), ChatFormatting.GREEN);
            WaypointsClient.toast("Factory reset complete.");
        } else {
            close();
            // Reports how many paths failed; the popup still closes, so another attempt needs a
            // new ten-second hold.
            screen.showStatus(Component.literal("Factory reset incomplete: " + result.failedPaths().size() + " file(s) could not be deleted."), ChatFormatting.RED);
            WaypointsClient.toast("Factory reset incomplete because file cleanup failed.");
        }
    }

    private static boolean contains(int x, int y, int w, int h, double mouseX, double mouseY) {
        // Edges are inclusive on every side, so a 250-wide button accepts 251 horizontal
        // positions.
        return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
    }
}
