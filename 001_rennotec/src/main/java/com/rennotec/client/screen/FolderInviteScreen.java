/*
 * Runs a modal where the user picks players and invites them to a shared folder. Party-mode
 * folders send invites through party sync, and other folders send them through the waypoint
 * sharing service. initModal rebuilds every widget from the screen's flags (loaded, discovering,
 * failed, busy, notice) and starts the first recipient discovery. Each asynchronous callback
 * updates those flags and then calls refresh, which reruns initModal on the client thread. tick
 * drives background recipient refreshes and rebuilds the screen when invite permission changes.
 */
package com.rennotec.client.screen;

import com.rennotec.client.Waypoint;
import com.rennotec.client.compat.SdlInputCompat;
import com.rennotec.client.hoplite.HoplitePartyIntegration;
import com.rennotec.client.sharing.PartySyncService;
import com.rennotec.client.sharing.SharedFolderModeService;
import com.rennotec.client.sharing.WaypointSharingService;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

final class FolderInviteScreen extends ScaledModalScreen {
    private final WaypointListScreen editor;
    private final Waypoint folder;
    private final ShareRecipientPicker picker = new ShareRecipientPicker();
    private final ShareRecipientRefresh recipientRefresh = new ShareRecipientRefresh();
    private boolean loaded;
    private boolean discovering;
    private boolean failed;
    private boolean busy;
    private String notice = "";
    private boolean inviteAllowed;

    FolderInviteScreen(WaypointListScreen editor, Waypoint folder) {
        super(editor, Component.literal("Invite Players"), 500, 360, 280);
        this.editor = editor;
        this.folder = folder;
        // Typing a username into the picker invites that player directly through sendUsername and
        // skips the selection list; party filters are on only for party-mode folders.
        picker.directUsernameSubmit(this::sendUsername).partyFilters(SharedFolderModeService.mode(folder) == SharedFolderModeService.Mode.PARTY);
    }

    @Override protected void initModal() {
        // Cached so that tick can compare it with a fresh canInvite() and rebuild when the two
        // differ.
        inviteAllowed = canInvite();
        // footer is the top of the 24-px button row, and the picker fills the space from panelY +
        // 58 down to 32 px above that row.
        int x = panelX + padding; int width = panelWidth - padding * 2; int footer = panelY + panelHeight - padding - 24;
        // The picker is disabled while invites are in flight or not allowed, and it shows loading
        // only for a foreground discovery, not a background refresh.
        picker.build(this, font, x, panelY + 58, width, footer - 32, true, busy || !inviteAllowed, discovering && !recipientRefresh.background(), failed, this::refresh, this::load);
        addModalWidget(new UiButton(x, footer, 80, 24, Component.literal("Done"), this::closeToParent));
        UiButton invite = new UiButton(x + width - 130, footer, 130, 24, Component.literal(busy ? "Inviting…" : "Send Invite"), this::send, true, UiButton.Style.PRIMARY)
                .withLeadingIcon(SharingInvitationButton.OUTGOING_ICON);
        // Send Invite stays inactive until at least one recipient is selected.
        invite.active = inviteAllowed && !busy && !picker.selected().isEmpty(); addModalWidget(invite);
        // Only the first build starts discovery; later rebuilds skip it because loaded is already
        // set.
        if (!loaded && !discovering) load();
    }

    private void load() {
        // Blocks overlapping discoveries and blocks discovery while invites are being sent.
        if (discovering || busy) return;
        discovering = true; ShareRecipientDiscovery.Scope scope = SharedFolderModeService.mode(folder) == SharedFolderModeService.Mode.PARTY ? ShareRecipientDiscovery.Scope.PARTY : ShareRecipientDiscovery.Scope.WORLD;
        // The boolean argument is true only for a repeat load that is not a background refresh.
        ShareRecipientDiscovery.load(WaypointSharingService.get(), scope, loaded && !recipientRefresh.background(), result -> {
            // recipientRefresh.finished decides whether a rebuild is needed, and the state flags
            // are set before any rebuild reads them.
            boolean rebuild = recipientRefresh.finished(result); discovering = false; loaded = true; failed = !result.successful();
            if (result.successful()) {
                // Names are compared in lower case with Locale.ROOT, so "Steve" in the folder
                // removes "steve" from the candidates.
                Set<String> existing = FolderPeoplePreview.rows(folder).stream()
                        .map(r -> r.username().toLowerCase(Locale.ROOT))
                        .collect(Collectors.toSet());
                picker.setAvailable(result.value().stream().map(WaypointSharingService.Player::username)
                        .filter(username -> !existing.contains(username.toLowerCase(Locale.ROOT))).toList());
            }
            else notice = result.error();
            // Rebuilds only while this screen is still the active popup.
            if (rebuild && ScreenPopupHost.isActive(this)) refresh();
        });
    }

    private void send() {
        if (busy || !canInvite() || picker.selected().isEmpty()) return;
        busy = true; notice = "";
        // The selection is copied because callbacks clear the picker, and remaining counts the
        // callbacks still to come; with 3 players, the third callback brings it to 0 and finishes
        // the batch.
        List<String> selected = List.copyOf(picker.selected()); AtomicInteger remaining = new AtomicInteger(selected.size());
        for (String username : selected) {
            Consumer<WaypointSharingService.Result<String>> done = result -> {
                // Each failure overwrites notice, so the last error reported is the one shown, and
                // the success text appears only when no invite failed.
                if (!result.successful()) notice = result.error();
                if (remaining.decrementAndGet() == 0) { busy = false; picker.clear(); if (notice.isBlank()) notice = "Invitations sent."; editor.requestRefresh(); refresh(); }
            };
            invite(username, done);
        }
        // Rebuilds at once so the button reads "Inviting…" and the controls lock while requests
        // are pending.
        refresh();
    }

    private void sendUsername(String username) {
        if (busy || !canInvite()) return;
        busy = true; notice = "";
        // A single invite shows the service's success message or its error.
        invite(username, result -> { busy = false; notice = result.successful() ? result.value() : result.error(); editor.requestRefresh(); refresh(); });
        refresh();
    }

    private void invite(String username, Consumer<WaypointSharingService.Result<String>> done) {
        if (SharedFolderModeService.mode(folder) == SharedFolderModeService.Mode.PARTY) PartySyncService.get().invite(username, done);
        else WaypointSharingService.get().invite(WaypointSharingService.get().sharedFolderFor(folder), username, done);
    }

    private void refresh() {
        // Skips the rebuild when there is no client instance.
        Minecraft client = Minecraft.getInstance(); if (client == null) return;
        // Queued on the client thread so that callbacks may call it. Any open dropdown is closed
        // and picker focus is remembered before the widgets are cleared and rebuilt.
        client.execute(() -> { UiDropdown.closeAnyMenu(); picker.rememberFocus(); clearWidgets(); initModal(); });
    }

    /**
     * Non-party folders can always invite; party folders need the Hoplite linked-party invite
     * permission.
     */
    private boolean canInvite() { return SharedFolderModeService.mode(folder) != SharedFolderModeService.Mode.PARTY || HoplitePartyIntegration.canInviteLinkedParty(); }

    /**
     * recipientRefresh is told whether inviting is allowed and whether work is in flight, and it
     * may call load.
     */
    @Override public void tick() { super.tick(); recipientRefresh.tick(this, canInvite(), busy || discovering, this::load); if (inviteAllowed != canInvite()) refresh(); }

    @Override protected void renderModalContent(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        // The item limit line appears only for non-party folders.
        if (SharedFolderModeService.mode(folder) != SharedFolderModeService.Mode.PARTY) graphics.drawString(font, "Limit: 100 items, including the root folder and groups.", panelX + padding, panelY + 38, 0xFFBFC7D0, false);
        picker.render(graphics, font);
        // The selection count is shown only when there is no notice; 1 gives "1 player selected"
        // and 3 gives "3 players selected".
        if (notice.isBlank() && !picker.selected().isEmpty()) { int count = picker.selected().size(); graphics.drawCenteredString(font, count + (count == 1 ? " player selected" : " players selected"), panelX + panelWidth / 2, panelY + panelHeight - 56, 0xFFBFC7D0); }
        if (!notice.isBlank()) graphics.drawString(font, notice, panelX + padding, panelY + panelHeight - 60, 0xFFBFC7D0, false);
    }

    /**
     * Left-button (0) clicks are divided by screenScale to match the picker's unscaled layout, and
     * the picker gets them before the base screen.
     */
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) { if (event != null && SdlInputCompat.legacyMouseButton(event) == 0 && picker.click(event.x() / screenScale, event.y() / screenScale)) return true; return super.mouseClicked(event, doubleClick); }
    @Override public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) { if (event != null && SdlInputCompat.legacyMouseButton(event) == 0 && picker.drag(event.y() / screenScale)) return true; return super.mouseDragged(event, dx, dy); }
    @Override public boolean mouseReleased(MouseButtonEvent event) { if (event != null && SdlInputCompat.legacyMouseButton(event) == 0 && picker.release()) return true; return super.mouseReleased(event); }
    /**
     * Scrolling is scaled the same way but checks no button.
     */
    @Override public boolean mouseScrolled(double x, double y, double dx, double dy) { if (picker.scroll(x / screenScale, y / screenScale, dy)) return true; return super.mouseScrolled(x, y, dx, dy); }
}
