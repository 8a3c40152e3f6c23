/*
 * Builds the Sharing page of the settings screen as a vertical stack of rows, where each helper
 * takes the current y and returns the y for the next row. The rows depend on a SharingAuthService
 * snapshot: the account row varies with its status, and the membership and invite buttons are
 * enabled only when signed in. Service calls take refreshIfVisible as their callback, so the page
 * is rebuilt when they report back, but only if this screen is still showing the General or
 * Sharing page or search results.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.compat.ClientScreenCompat;
import com.rennotec.client.sharing.ReceivedLabelAppearance;
import com.rennotec.client.sharing.SharingAuthService;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

final class SettingsSharingPage {
    private SettingsSharingPage() {}

    /**
     * Sign-in flow state that outlives page rebuilds. checkoutOpened is set once the Patreon
     * page was opened in the browser.
     */
    static final class SnapshotObserver {
        boolean checkoutOpened;
    }

    static void build(SettingsScreen screen, int startY, int btnH, int rowGap) {
        int y = SettingsContentRows.addHeader(screen, startY, "Sharing");
        y = SettingsContentRows.addSectionSpacer(screen, y, 8);
        // In search-indexing mode the service is never touched. Every row is added with fixed text
        // and a null snapshot, so the index sees all four rows whatever the real sign-in state is.
        if (screen.searchIndexingMode) {
            y = addVerificationRow(screen, y, btnH, rowGap, "Sharing automatically uses your signed-in Minecraft account. Connect Patreon for extra features.");
            y = addMembershipRow(screen, y, btnH, rowGap, null);
            y = addReceivedAppearanceRow(screen, y, btnH, rowGap);
            addReceivePolicyRow(screen, y, btnH, rowGap);
            return;
        }
        SharingAuthService service = SharingAuthService.get();
        // The snapshot is read after ensureValidated has been asked to check. Its callback
        // rebuilds the page, and the rebuilt page reads a fresh snapshot.
        service.ensureValidated(() -> refreshIfVisible(screen));
        SharingAuthService.Snapshot state = service.snapshot();
        y = switch (state.status()) {
            case SIGNED_OUT -> addVerificationRow(screen, y, btnH, rowGap, state.message());
            case ERROR -> addRetryRow(screen, y, btnH, rowGap, state.message());
            case CHECKING -> addPendingRow(screen, y, btnH, rowGap, state);
            // For these statuses no account row is added and y passes through unchanged. For
            // STARTING and WAITING, the membership row shows the progress message instead.
            case STARTING, WAITING, SIGNED_IN -> y;
        };
        y = addMembershipRow(screen, y, btnH, rowGap, state);
        y = addReceivedAppearanceRow(screen, y, btnH, rowGap);
        addReceivePolicyRow(screen, y, btnH, rowGap);
    }

    /**
     * Label, action and style come from two flags. Pending (STARTING or WAITING) shows
     * "Connecting…" or "Waiting for browser". Linked shows a danger-styled Unlink. Otherwise a
     * primary Explore benefits button opens the general offer. A null snapshot, as used during
     * indexing, is neither pending nor linked. Pending takes precedence for the label and
     * description, but the click action checks only linked.
     */
    private static int addMembershipRow(SettingsScreen screen, int y, int btnH, int rowGap, SharingAuthService.Snapshot state) {
        boolean linked = state != null && state.patreonConnected();
        boolean pending = membershipPending(state);
        String label = pending ? state.status() == SharingAuthService.Status.STARTING ? "Connecting…" : "Waiting for browser" : linked ? "Unlink" : "Explore benefits";
        UiButton benefits = new UiButton(0, 0, 10, btnH, Component.literal(label),
                linked ? () -> unlink(screen) : () -> MembershipOfferScreen.open(screen, MembershipOffer.GENERAL, "", ""),
                true, linked ? UiButton.Style.DANGER : UiButton.Style.PRIMARY);
        // Both flags imply a non-null snapshot, so status() is safe here. A pending status is
        // never SIGNED_IN, so a pending button is always disabled, and a linked one is disabled
        // until the status is SIGNED_IN. In the Explore benefits case, active keeps its default.
        if (pending || linked) benefits.active = state.status() == SharingAuthService.Status.SIGNED_IN;
        return SettingsContentRows.addSettingRow(screen, y, btnH, rowGap,
                "Patreon membership",
                pending ? state.message() : linked
                        ? (state.paid() ? "Paid plan" : "Free plan") + ". Patreon is connected to this Minecraft account."
                        : "Send to any player, own live shared folders, or power your Hoplite party. Compare tiers, then connect your account.",
                benefits);
    }

    static boolean membershipPending(SharingAuthService.Snapshot state) {
        return state != null && (state.status() == SharingAuthService.Status.STARTING
                || state.status() == SharingAuthService.Status.WAITING);
    }

    private static int addVerificationRow(SettingsScreen screen, int y, int btnH, int rowGap, String description) {
        UiButton retry = new UiButton(0, 0, 10, btnH, Component.literal("Verify Minecraft"),
                () -> verifyMinecraft(screen), true, UiButton.Style.PRIMARY);
        return SettingsContentRows.addSettingRow(screen, y, btnH, rowGap, "Minecraft account", description, retry);
    }

    private static int addRetryRow(SettingsScreen screen, int y, int btnH, int rowGap, String description) {
        UiButton retry = new UiButton(0, 0, 10, btnH, Component.literal("Try again"),
                () -> verifyMinecraft(screen), true, UiButton.Style.PRIMARY);
        return SettingsContentRows.addSettingRow(screen, y, btnH, rowGap, "Verification failed", description, retry);
    }

    /**
     * The action is empty and the button is disabled, so it only shows progress: "Waiting for
     * browser" for WAITING, otherwise "Verifying…", which for the only caller means CHECKING.
     */
    private static int addPendingRow(SettingsScreen screen, int y, int btnH, int rowGap, SharingAuthService.Snapshot state) {
        String label = state.status() == SharingAuthService.Status.WAITING ? "Waiting for browser" : "Verifying…";
        UiButton pending = new UiButton(0, 0, 10, btnH, Component.literal(label), () -> {});
        pending.active = false;
        return SettingsContentRows.addSettingRow(screen, y, btnH, rowGap, "Sharing account", state.message(), pending);
    }

    /**
     * A null configured value is shown as EXACT. On change, the undo snapshot is pushed before the
     * field is written, so undo restores the previous value. A null choice is stored as EXACT, and
     * the config is saved immediately.
     */
    private static int addReceivedAppearanceRow(SettingsScreen screen, int y, int btnH, int rowGap) {
        ModConfig cfg = WaypointsClient.getConfig();
        UiDropdown<ReceivedLabelAppearance> appearance = new UiDropdown<>(
                0, 0, 10, btnH,
                List.of(ReceivedLabelAppearance.EXACT, ReceivedLabelAppearance.BEST_FIT),
                cfg.receivedLabelAppearance != null ? cfg.receivedLabelAppearance : ReceivedLabelAppearance.EXACT,
                value -> value == ReceivedLabelAppearance.BEST_FIT ? "Best fit to my presets" : "Use exact appearance",
                value -> {
                    SettingsConfigUndoModel.push(screen, cfg);
                    cfg.receivedLabelAppearance = value != null ? value : ReceivedLabelAppearance.EXACT;
                    WaypointsClient.saveConfig();
                });
        return SettingsContentRows.addSettingRow(screen, y, btnH, rowGap,
                "Received label appearance",
                "Use exact appearance or find the best fit to your presets. Only labels adapt; block properties stay exactly as sent.",
                appearance);
    }

    private static int addReceivePolicyRow(SettingsScreen screen, int y, int btnH, int rowGap) {
        UiButton configure = new UiButton(0, 0, 10, btnH, Component.literal("Configure"),
                () -> ScreenPopupHost.open(screen, new SharingReceivePolicyScreen(screen)));
        // During indexing the service is not queried and the button keeps its default state;
        // otherwise it is enabled only when the status is SIGNED_IN.
        if (!screen.searchIndexingMode) {
            configure.active = SharingAuthService.get().snapshot().status() == SharingAuthService.Status.SIGNED_IN;
        }
        return SettingsContentRows.addSettingRow(screen, y, btnH, rowGap,
                "Invite Settings",
                "Choose who can send you waypoints or folder invitations and find you in sharing search.",
                configure);
    }

    private static void verifyMinecraft(SettingsScreen screen) {
        SharingAuthService.get().retryMinecraftAuthentication(() -> refreshIfVisible(screen));
    }

    private static void unlink(SettingsScreen screen) {
        SharingAuthService.get().unlinkPatreon(() -> refreshIfVisible(screen));
    }

    /**
     * Service callbacks can arrive after the player has closed this screen or changed page. The
     * rebuild happens only when this exact screen instance is current and shows General, Sharing
     * or search results; otherwise the callback does nothing.
     */
    private static void refreshIfVisible(SettingsScreen screen) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && ClientScreenCompat.screen(minecraft) == screen
                && (screen.page == SettingsScreen.Page.GENERAL
                || screen.page == SettingsScreen.Page.SHARING
                || screen.isSearchActive())) {
            screen.refreshPage();
        }
    }
}
