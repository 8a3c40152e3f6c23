/*
 * Sends a snapshot of one label preset to another player chosen by Minecraft username. The
 * snapshot is captured once when the screen is built; if capture fails, the error is shown and
 * sending stays disabled. State fields (busy, sent, frozenTarget) drive initModal, so each call to
 * init() rebuilds the widgets for the current phase. Sending freezes the recipient, calls the
 * sharing service asynchronously, and applies the result on the client thread before rebuilding.
 * Each frame draws a preset preview, a skin face for the typed name once typing pauses, and a
 * status message.
 */
package com.rennotec.client.screen;

import com.google.gson.JsonObject;
import com.rennotec.client.Waypoint;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.client.label.preset.SharedPresetSnapshot;
import com.rennotec.client.sharing.PresetSharingService;
import com.rennotec.client.sharing.SharingAvailability;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

final class PresetSendScreen extends ScaledModalScreen {
    private final LabelPreset preset;
    private final PresetSharingService service = new PresetSharingService();
    /**
     * Generated once per screen and passed to every send call, so a retry reuses the same id.
     */
    private final String requestId = UUID.randomUUID().toString();
    private final JsonObject snapshot;
    private String target = "";
    /**
     * Set by the first send attempt and never cleared; once set, the username box is read-only and
     * the button reads "Retry send".
     */
    private String frozenTarget;
    private String status = "";
    private boolean busy;
    private boolean sent;
    private boolean failed;
    private EditBox recipient;
    private UiButton sendButton;
    /**
     * Time of the last edit in System.nanoTime units, used by the skin-fetch delay in
     * renderModalContent.
     */
    private long editedAt;
    private String skinName = "";
    private final Waypoint preview = new Waypoint("preset-share-preview", BlockPos.ZERO,
            "wWaypoint", 0xFFFFFF, "minecraft:grass_block", false, Waypoint.Type.NORMAL);

    PresetSendScreen(Screen parent, LabelPreset preset) {
        super(parent, Component.literal("Send preset"), 420, 318, 318);
        this.preset = preset;
        this.padding = 16;
        // A local is needed because snapshot is final and capture may throw; a null snapshot keeps
        // send() and the button disabled for the screen's lifetime.
        JsonObject captured = null;
        try { captured = SharedPresetSnapshot.capture(preset); }
        catch (Exception error) { status = PresetSharingService.errorMessage(error); failed = true; }
        snapshot = captured;
    }

    @Override protected int modalPanelBackground() { return 0xF0101010; }
    @Override protected int modalHeaderBackground() { return 0xF0202020; }
    @Override protected int minimumLayoutWidth() { return 444; }
    @Override protected int minimumLayoutHeight() { return 342; }

    @Override
    protected void initModal() {
        recipient = new OffsetEditBox(font, panelX + padding + 44, panelY + 160,
                panelWidth - padding * 2 - 44, 32,
                Component.literal("Minecraft username"), 0)
                .withUiChrome(10, 10)
                .withCompactChrome();
        recipient.setMaxLength(16);
        // init() recreates the box, so the typed or frozen name is restored here on every rebuild.
        recipient.setValue(frozenTarget == null ? target : frozenTarget);
        recipient.setSuggestion(target.isEmpty() ? "Minecraft username" : null);
        recipient.setResponder(value -> {
            target = value;
            recipient.setSuggestion(value.isEmpty() ? "Minecraft username" : null);
            editedAt = System.nanoTime();
            skinName = "";
            // The error is cleared only when a snapshot exists, so a capture failure stays visible
            // while the user types.
            if (snapshot != null) { status = ""; failed = false; }
            updateSendButton();
        });
        recipient.setEditable(!busy && !sent && frozenTarget == null);
        addModalWidget(recipient);
        // The label follows priority: busy, then sent, then frozen ("Retry send"), else "Send
        // preset".
        sendButton = addModalWidget(new UiButton(panelX + panelWidth - padding - 108, panelY + panelHeight - 36,
                108, 22, Component.literal(busy ? "Sending…" : sent ? "Sent"
                : frozenTarget == null ? "Send preset" : "Retry send"), this::send,
                true, UiButton.Style.PRIMARY).withSharingGate());
        updateSendButton();
        addModalWidget(new UiButton(panelX + padding, panelY + panelHeight - 36, 76, 22,
                Component.literal(sent ? "Done" : "Cancel"), this::closeToParent));
        if (!busy && !sent && frozenTarget == null) {
            setInitialFocus(recipient);
        }
    }

    /**
     * Example: "Steve_1" passes; "ab" (too short) and "a-b-c" (hyphen) fail.
     */
    private boolean validTarget() { return target.matches("[A-Za-z0-9_]{3,16}"); }

    static String blockedStatus() {
        return SharingAvailability.detail() + " Your local preset is unchanged.";
    }

    private void updateSendButton() {
        if (sendButton != null) {
            // Every condition send() checks is mirrored here, so the button is only active when a
            // click would actually send.
            sendButton.active = !SharingAvailability.outdated()
                    && !busy && !sent && snapshot != null && validTarget()
                    && service.currentAccount();
        }
    }

    private void send() {
        if (SharingAvailability.outdated()) return;
        if (busy || sent || snapshot == null || !validTarget()) return;
        if (!service.currentAccount()) {
            status = "Verify Minecraft in Sharing settings, then reopen this menu.";
            failed = true; return;
        }
        // Keeps the first name on retry; the box is not editable after this, so target cannot
        // drift from it.
        if (frozenTarget == null) frozenTarget = target;
        // init() rebuilds immediately so the box locks and the button shows "Sending…" while the
        // request runs.
        busy = true; failed = false; status = "Sending preset to " + frozenTarget + "…"; init();
        service.send(requestId, frozenTarget, snapshot.get("name").getAsString(), snapshot)
                .whenComplete((message, error) -> Minecraft.getInstance().execute(() -> {
                    busy = false; sent = error == null; failed = error != null;
                    status = error == null ? message : PresetSharingService.errorMessage(error);
                    // Skips the rebuild if the screen is no longer the active popup.
                    if (ScreenPopupHost.isActive(this)) init();
                }));
    }

    @Override
    protected boolean submitOnEnter() {
        // Enter submits only while the username box has focus.
        return recipient != null && recipient.isFocused();
    }

    @Override
    protected void submitModal() {
        if (sendButton != null && sendButton.active) send();
    }

    @Override
    protected void renderModalHeaderTitle(GuiGraphics graphics) {
        graphics.drawString(font, title, panelX + padding, panelY + 8,
                0xFFEAEAEA, false);
    }

    @Override
    protected void renderModalContent(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        int x = panelX + padding, w = panelWidth - padding * 2;
        graphics.fill(x, panelY + 38, x + w, panelY + 130, 0xFF181818);
        GuiCompat.renderOutline(graphics, x, panelY + 38, w, 92, 0x30FFFFFF);
        graphics.drawString(font, font.plainSubstrByWidth(preset.name, w - 24),
                x + 12, panelY + 48, 0xFFEAEAEA, false);
        LabelPresetPreviewRenderer.renderDetail(graphics, preset.composition, preset.globals, preset,
                preview, x + 12, panelY + 66, w - 24, 54, 120);

        graphics.drawString(font, "Minecraft username", x, panelY + 144, 0xFFEAEAEA, false);
        graphics.fill(x, panelY + 160, x + 32, panelY + 192, 0xFF222222);
        // Only fetch a skin once typing has paused (or it is already cached).
        if (validTarget() && (SharePlayerFace.cached(target) || System.nanoTime() - editedAt >= 200_000_000L))
            skinName = target;
        if (!skinName.isEmpty()) SharePlayerFace.render(graphics, skinName, x, panelY + 160, 32);
        else graphics.drawCenteredString(font, "?", x + 16, panelY + 172, 0xFF8FA0B3);
        String hint = target.isEmpty() ? "Their player skin appears here as you type."
                : !validTarget() ? "Use 3–16 letters, numbers or underscores."
                : "Skin preview only; check the exact username.";
        graphics.drawString(font, hint, x, panelY + 202, 0xFF8FA0B3, false);

        // An outdated-sharing notice overrides any send status; an empty status falls back to a
        // verification prompt or an explanation.
        String message = SharingAvailability.outdated() ? blockedStatus() : status;
        if (message.isEmpty()) message = !service.currentAccount()
                ? "Verify Minecraft in Sharing settings, then reopen this menu."
                : "They receive an invitation to save their own copy. Your preset stays unchanged.";
        ImportUiChrome.paragraph(graphics, font, message, x, panelY + 226, w,
                SharingAvailability.outdated() ? 0xFFE8AD9F
                : failed ? 0xFFE8AD9F
                : sent ? 0xFF9ED4B3 : 0xFFBFC7D0);
        graphics.hLine(x, x + w - 1, panelY + panelHeight - 48, 0x30FFFFFF);
        // Recomputed every frame so the button follows availability and account checks even when
        // no edit or send event occurs.
        updateSendButton();
    }
}
