package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.label.preset.SharedPresetSnapshot;
import com.rennotec.client.sharing.PresetInvitations;
import com.rennotec.client.sharing.PresetSharingService;
import com.rennotec.client.sharing.SharingAvailability;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Banner above the "My presets" rows that shows one sharing invitation at a time, with Next to
 * cycle through several.
 */
final class PresetLibraryInvitations {
    private final PresetLibraryScreen screen;
    private List<PresetSharingService.Request> items = List.of();
    private long revision = -1L;
    private int index;
    private boolean busy;
    private final Set<String> validIds = new HashSet<>();
    private final List<UiButton> actions = new ArrayList<>();

    PresetLibraryInvitations(PresetLibraryScreen screen) { this.screen = screen; }

    void refresh() {
        items = PresetInvitations.get().snapshot();
        validIds.clear();
        actions.clear();
        // Only requests whose payload previews without throwing go into validIds; the Add button
        // is enabled just for those.
        for (PresetSharingService.Request item : items) if (valid(item)) validIds.add(item.id());
        // Stored so tick can tell when the invitation store has changed and the screen needs
        // rebuilding.
        revision = PresetInvitations.get().revision();
        // Keeps index inside the new list, e.g. index 3 with 2 items becomes 1; an empty list
        // gives 0.
        index = Math.min(index, Math.max(0, items.size() - 1));
    }

    /**
     * The 88-pixel band is reserved only when there is something to show; init places it directly
     * above the preset rows.
     */
    int height() { return items.isEmpty() ? 0 : 88; }
    void tick() {
        // While sharing is blocked the banner is emptied and its buttons hidden. The screen is
        // rebuilt only if a banner was visible and no modal, rename or drag would be interrupted.
        if (SharingAvailability.blocked()) {
            boolean hadItems = !items.isEmpty();
            for (UiButton action : actions) { action.active = false; action.visible = false; }
            items = List.of();
            validIds.clear();
            if (hadItems && screen != null && !screen.hasOpenModal()
                    && screen.editingPresetId == null && screen.draggingPresetId == null) {
                screen.init();
            }
            return;
        }
        // Once the current invitation reaches zero seconds its buttons are hidden at once; render
        // also stops drawing it.
        if (!items.isEmpty() && PresetInvitations.get().remainingSeconds(items.get(index).id()) == 0) {
            for (UiButton action : actions) { action.active = false; action.visible = false; }
        }
        // Rebuilds on a store change, but never while a response is in flight or the user is
        // editing, dragging or in a modal.
        if (!busy && revision != PresetInvitations.get().revision() && !screen.hasOpenModal()
                && screen.editingPresetId == null && screen.draggingPresetId == null) {
            screen.init();
        }
    }

    void init() {
        if (items.isEmpty()) return;
        PresetSharingService.Request item = items.get(index);
        int x = screen.panelX + 12;
        int y = screen.myPresetRowsTop() - height();
        int width = screen.panelW - 24;
        screen.addLibraryWidget(new RenderCallbackWidget(x, y, width, height(),
                (graphics, mouseX, mouseY, delta) -> render(graphics, item, x, y, width)));
        int right = x + width - 8;
        UiButton accept = new UiButton(right - 80, y + 53, 80, 22, Component.literal("Add preset"),
                () -> respond(item, true), true, UiButton.Style.PRIMARY).withSharingGate();
        accept.active = !busy && validIds.contains(item.id());
        actions.add(accept); screen.addLibraryWidget(accept);
        UiButton decline = new UiButton(right - 150, y + 53, 64, 22, Component.literal("Decline"),
                () -> respond(item, false)).withSharingGate();
        decline.active = !busy;
        actions.add(decline); screen.addLibraryWidget(decline);
        if (items.size() > 1) {
            UiButton next = new UiButton(x + 8, y + 53, 64, 22, Component.literal("Next"), () -> {
                // Wraps from the last invitation back to the first.
                index = (index + 1) % items.size(); screen.init();
            });
            next.active = !busy;
            actions.add(next); screen.addLibraryWidget(next);
        }
    }

    private void render(GuiGraphics graphics, PresetSharingService.Request item, int x, int y, int width) {
        if (SharingAvailability.blocked()) return;
        if (PresetInvitations.get().remainingSeconds(item.id()) == 0) return;
        graphics.fill(x, y, x + width, y + 81, 0xFF192B35);
        GuiCompat.renderOutline(graphics, x, y, width, 81, 0xFF426F85);
        Font font = screen.uiFont();
        String count = items.size() > 1 ? " (" + (index + 1) + "/" + items.size() + ")" : "";
        String title = "Preset invitation" + count + " · " + PresetInvitations.get().remainingSeconds(item.id()) + "s left";
        graphics.drawString(font, font.plainSubstrByWidth(title, width - 16), x + 8, y + 7, 0xFF8ED6F0, false);
        graphics.drawString(font, font.plainSubstrByWidth(item.sender() + " sent “" + item.name() + "”", width - 16), x + 8, y + 22, 0xFFEAEAEA, false);
        String hint = busy ? "Saving your response…"
                : validIds.contains(item.id()) ? "Adds a copy. Your current setup stays."
                : "Unsupported preset. You can decline it.";
        graphics.drawString(font, font.plainSubstrByWidth(hint, width - 16), x + 8, y + 37, 0xFFBFC7D0, false);
    }

    private static boolean valid(PresetSharingService.Request item) {
        try { SharedPresetSnapshot.preview(item.payload()); return true; }
        catch (RuntimeException invalid) { return false; }
    }

    /**
     * busy blocks a second response until the first completes. The screen is rebuilt first so the
     * buttons show as disabled.
     */
    private void respond(PresetSharingService.Request item, boolean accept) {
        if (SharingAvailability.blocked()) return;
        if (busy) return;
        busy = true;
        screen.init();
        // The callback is moved onto the client thread with execute before it touches screen
        // state.
        PresetInvitations.get().respond(item, accept).whenComplete((message, error) -> Minecraft.getInstance().execute(() -> {
            busy = false;
            screen.setStatus(error == null ? message : PresetSharingService.errorMessage(error),
                    error == null ? 0xFFEAEAEA : 0xFFFF9292);
            // Keybindings are resynced after any successful response, accepted or declined.
            if (error == null) WaypointsClient.syncPresetCreateKeybindings();
            screen.init();
        }));
    }
}
