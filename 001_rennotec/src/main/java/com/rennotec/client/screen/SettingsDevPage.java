/*
 * Builds a developer-only page of the settings screen whose controls switch local preview and
 * diagnostic state. open schedules a fresh SettingsScreen that shows this page. build lays out
 * rows top to bottom by passing each returned y into the next SettingsContentRows call.
 * resetIfActive clears the preview state and rebuilds the page. The typed promotion date, its raw
 * text and the sending choice live on the SettingsDevPage instance held by the screen, while the
 * other controls read and write DeveloperPreviewState, DeveloperDiagnostics and
 * ServerFeaturePolicy directly.
 */
package com.rennotec.client.screen;

import com.rennotec.client.ServerFeaturePolicy;
import com.rennotec.client.ServerPolicyEnforcement;
import com.rennotec.client.WUtilityRestrictions;
import com.rennotec.client.dev.DeveloperDiagnostics;
import com.rennotec.client.dev.DeveloperPreviewState;
import com.rennotec.protocol.WaypointsFeature;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/** Developer-only preview controls page. */
@Environment(EnvType.CLIENT)
final class SettingsDevPage {
    /**
     * Seeded from the active free-until preview when one is set, otherwise 30 days from today, so
     * reopening the page shows the date already in effect.
     */
    private LocalDate promotionDate = defaultDate();
    /**
     * Raw text of the date box, kept apart from promotionDate so an invalid entry survives a
     * rebuild while promotionDate still holds the last valid date.
     */
    private String dateText = promotionDate.toString();
    /**
     * Held only on this instance and read only by the sending Open button; nothing here passes it
     * to DeveloperPreviewState.
     */
    private SendingPreview sending = SendingPreview.NORMAL;

    /**
     * Requires both a page instance on the screen and preview mode enabled; build and every button
     * action check this, so disabling preview mode makes the page inert.
     */
    static boolean visible(SettingsScreen screen) {
        return screen.developerPage != null && DeveloperPreviewState.enabled();
    }

    static void open() {
        // Checked again inside the task because the flag can change before the scheduled task
        // runs.
        if (!DeveloperPreviewState.enabled()) return;
        Runnable open = () -> {
            if (!DeveloperPreviewState.enabled()) return;
            SettingsScreen screen = new SettingsScreen(null);
            screen.developerPage = new SettingsDevPage();
            screen.page = SettingsScreen.Page.DEV;
            screen.lastPage = SettingsScreen.Page.DEV;
            Minecraft.getInstance().setScreen(screen);
        };
        Minecraft.getInstance().schedule(open);
    }

    /**
     * Returns true whenever the current page is DEV, even when the page is not visible and nothing
     * was reset; false leaves other pages to the caller.
     */
    static boolean resetIfActive(SettingsScreen screen) {
        if (screen.page != SettingsScreen.Page.DEV) return false;
        if (visible(screen)) {
            DeveloperPreviewState.reset();
            DeveloperDiagnostics.reset();
            ServerFeaturePolicy.resetDeveloperRestrictions();
            // The new instance drops the typed date and sending choice, and its defaultDate runs
            // after the resets above, so it reads freeUntil as they left it.
            screen.developerPage = new SettingsDevPage();
            screen.reinitializeFromLifecycle();
        }
        return true;
    }

    static void build(SettingsScreen screen, int startY, int btnH, int rowGap) {
        if (!visible(screen)) return;
        // Row callbacks capture this instance rather than rereading screen.developerPage.
        SettingsDevPage state = screen.developerPage;
        int y = SettingsContentRows.addHeader(screen, startY, "W Utilities restrictions");
        for (WaypointsFeature feature : WaypointsFeature.values()) {
            // The toggle shows on when the feature's bit is set in the developer mask, i.e. when
            // developerDisabledMask() & feature.mask() is nonzero.
            y = SettingsContentRows.addToggleRow(screen, y, btnH, rowGap, WUtilityRestrictions.label(feature),
                    "Apply this restriction immediately for local testing. Real server restrictions still apply. Use /wutility for status.",
                    () -> (ServerFeaturePolicy.developerDisabledMask() & feature.mask()) != 0,
                    restricted -> {
                        ServerFeaturePolicy.setDeveloperRestriction(feature, restricted);
                        // Enforcement is reapplied right after the mask changes so the restriction
                        // takes effect at once.
                        ServerPolicyEnforcement.apply(Minecraft.getInstance());
                    }, true);
        }

        y = SettingsContentRows.addHeader(screen, SettingsContentRows.addSectionSpacer(screen, y, 8), "Account previews");
        // The dropdown starts on AccountPreview.current(), so it reflects the preview already in
        // force.
        y = SettingsContentRows.addSettingRow(screen, y, btnH, rowGap, "Patreon membership",
                "Preview the real account, Free, or Patreon tiers 1–3. Session only; backend access is unchanged.",
                new UiDropdown<>(0, 0, 10, btnH, List.of(AccountPreview.values()), AccountPreview.current(),
                        choice -> choice.label,
                        choice -> DeveloperPreviewState.setMembershipPreview(choice.membership)));
        y = SettingsContentRows.addSettingRow(screen, y, btnH, rowGap, "Trial button",
                "Use backend policy, show the trial offer, or hide it. No trial is activated.",
                new UiDropdown<>(0, 0, 10, btnH, List.of(TrialPreview.values()), TrialPreview.current(),
                        choice -> choice.label, choice -> DeveloperPreviewState.setTrialPreview(choice.value)));
        y = button(screen, y, btnH, rowGap, "Membership benefits",
                "Inspect the membership offer with these previews.", "Open",
                () -> MembershipOfferScreen.open(screen, MembershipOffer.GENERAL, "", ""));

        y = SettingsContentRows.addHeader(screen, SettingsContentRows.addSectionSpacer(screen, y, 8), "Party promotion");
        y = SettingsContentRows.addToggleRow(screen, y, btnH, rowGap, "Free party offer",
                "Show the dated free-party promotion. This grants no party access.",
                () -> DeveloperPreviewState.freeUntil() != null,
                enabled -> DeveloperPreviewState.setFreeUntil(enabled ? state.promotionDate : null), true);
        EditBox date = new EditBox(screen.screenFont(), 0, 0, 10, btnH, Component.literal("Promotion expiry"));
        date.setMaxLength(10);
        date.setValue(state.dateText);
        // Colour is set once here because the responder only runs on edits, so text that is
        // already invalid still shows red after a rebuild.
        date.setTextColor(validDate(state.dateText) != null ? 0xFFEAEAEA : 0xFFFF7777);
        date.setResponder(text -> {
            state.dateText = text;
            LocalDate parsed = validDate(text);
            date.setTextColor(parsed != null ? 0xFFEAEAEA : 0xFFFF7777);
            if (parsed != null) {
                state.promotionDate = parsed;
                // A new valid date replaces the preview only while the offer is on; otherwise it
                // is stored for the next time the toggle is enabled.
                if (DeveloperPreviewState.freeUntil() != null) DeveloperPreviewState.setFreeUntil(parsed);
            }
        });
        y = SettingsContentRows.addSettingRow(screen, y, btnH, rowGap, "Promotion expiry",
                "YYYY-MM-DD. Invalid dates appear red; the preview keeps the last valid date.", date);
        y = button(screen, y, btnH, rowGap, "Party membership benefits",
                "Inspect the party offer with these previews.", "Open",
                () -> MembershipOfferScreen.openParty(screen));

        y = SettingsContentRows.addHeader(screen, SettingsContentRows.addSectionSpacer(screen, y, 8), "Sending popup");
        y = SettingsContentRows.addSettingRow(screen, y, btnH, rowGap, "Sending credits",
                "Choose the normal sending offer or the credits-exhausted popup. Actual credits are unchanged.",
                new UiDropdown<>(0, 0, 10, btnH, List.of(SendingPreview.values()), state.sending,
                        choice -> choice.label, choice -> state.sending = choice));
        y = button(screen, y, btnH, rowGap, "Sending membership benefits",
                "Inspect the selected sending popup.", "Open",
                () -> MembershipOfferScreen.openCreditPreview(screen, state.sending == SendingPreview.EXHAUSTED));

        y = SettingsContentRows.addHeader(screen, SettingsContentRows.addSectionSpacer(screen, y, 8), "Diagnostics");
        SettingsContentRows.addToggleRow(screen, y, btnH, rowGap, "Show party timing",
                "Show party update timings in local chat. Applies immediately for this session; adds no requests.",
                DeveloperDiagnostics::showPartyTiming, DeveloperDiagnostics::setShowPartyTiming, true);
    }

    private static int button(SettingsScreen screen, int y, int btnH, int rowGap, String label,
                              String description, String buttonLabel, Runnable action) {
        return SettingsContentRows.addSettingRow(screen, y, btnH, rowGap, label, description,
                new UiButton(0, 0, 10, btnH, Component.literal(buttonLabel), () -> {
                    // Visibility is checked again at click time, so a button left on screen does
                    // nothing once preview mode is off.
                    if (visible(screen)) action.run();
                }));
    }

    static LocalDate validDate(String text) {
        // Returns null instead of throwing for text that LocalDate.parse rejects in its ISO
        // year-month-day form; the ten-character limit on the box fits that form.
        try { return LocalDate.parse(text); } catch (DateTimeParseException ex) { return null; }
    }

    private static LocalDate defaultDate() {
        LocalDate preview = DeveloperPreviewState.freeUntil();
        return preview != null ? preview : LocalDate.now().plusDays(30);
    }

    @Environment(EnvType.CLIENT)
    private enum AccountPreview {
        REAL("Real account", null), FREE("Free", DeveloperPreviewState.MembershipPreview.FREE),
        TIER1("Tier 1: Sharing", DeveloperPreviewState.MembershipPreview.TIER1),
        TIER2("Tier 2: Early Access", DeveloperPreviewState.MembershipPreview.TIER2),
        TIER3("Tier 3: Both", DeveloperPreviewState.MembershipPreview.TIER3);
        final String label;
        final DeveloperPreviewState.MembershipPreview membership;
        AccountPreview(String label, DeveloperPreviewState.MembershipPreview membership) {
            this.label = label;
            this.membership = membership;
        }
        /**
         * Matches by identity against the current preview; REAL carries null, so a null preview
         * selects REAL, and REAL is also the fallback when nothing matches.
         */
        static AccountPreview current() {
            for (AccountPreview choice : values()) {
                if (choice.membership == DeveloperPreviewState.membershipPreview()) return choice;
            }
            return REAL;
        }
    }

    @Environment(EnvType.CLIENT)
    private enum TrialPreview {
        BACKEND("Backend policy", null), ON("Show trial", true), OFF("Hide trial", false);
        final String label;
        final Boolean value;
        TrialPreview(String label, Boolean value) {
            this.label = label;
            this.value = value;
        }
        static TrialPreview current() {
            Boolean value = DeveloperPreviewState.trialPreview();
            // The three-valued Boolean maps null to BACKEND, true to ON and false to OFF.
            return value == null ? BACKEND : value ? ON : OFF;
        }
    }

    @Environment(EnvType.CLIENT)
    private enum SendingPreview {
        NORMAL("Normal"), EXHAUSTED("Credits exhausted");
        final String label;
        SendingPreview(String label) { this.label = label; }
    }
}
