/*
 * Shows a modal for one Party Folder in two modes: CREATE picks players and starts a folder, and
 * MANAGE shows the leader, members and pending invites with their controls. Every widget is
 * rebuilt from fresh snapshots of the party, sharing and auth services each time refresh re-runs
 * init, so state that must survive a rebuild lives in fields. Each action sets loading, refreshes
 * so controls turn inactive, and calls an asynchronous service method. The callback clears
 * loading, stores the result text in notice and refreshes again. tick polls the services and
 * rebuilds when what is shown no longer matches them. Layout fields set while building (panel
 * bounds, peopleLayout, page, membershipOffset) are read afterwards by the render and mouse
 * handlers.
 */
package com.rennotec.client.screen;

import com.rennotec.client.Waypoint;
import com.rennotec.client.compat.CompatId;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.SdlInputCompat;
import com.rennotec.client.hoplite.HoplitePartyIntegration;
import com.rennotec.client.sharing.PartySyncService;
import com.rennotec.client.sharing.SharingAuthService;
import com.rennotec.client.sharing.WaypointSharingService;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

final class PartySyncScreen extends ScaledModalScreen {
    private static final Identifier SHARE_ICON = SharingInvitationButton.OUTGOING_ICON;
    private static final Identifier CLOSE_ICON = icon("close.png");
    private static final Identifier PARTY_ICON = icon("folder_closed.png");
    /**
     * Waypoint handed to the party service when a folder is created from this screen.
     */
    private final Waypoint seed;
    private final PartySyncService party = PartySyncService.get();
    private final WaypointSharingService sharing = WaypointSharingService.get();
    private final SharingAuthService auth = SharingAuthService.get();
    /**
     * Recipient picker used only in CREATE mode; party filters are switched on at construction.
     */
    private final ShareRecipientPicker recipients = new ShareRecipientPicker().partyFilters(true);
    /**
     * Expandable list of discovered players who can be invited from MANAGE mode.
     */
    private final AvailablePlayerInviteList availableInvites = new AvailablePlayerInviteList();
    private Mode mode;
    /**
     * True while an invite, cancel, remove, transfer, create, leave or disband request is pending.
     * Building reads it to make buttons inactive, and tick reads it to hold off polling rebuilds.
     */
    private boolean loading;
    /**
     * True while a player discovery load is in flight. It stops initModal and the background
     * refresh from starting a second load.
     */
    private boolean discovering;
    private boolean playersLoaded;
    /**
     * Decides when discovery reloads in the background and whether a finished load should trigger
     * a rebuild.
     */
    private final ShareRecipientRefresh recipientRefresh = new ShareRecipientRefresh();
    private boolean playerLoadFailed;
    private boolean availablePlayersExpanded;
    private boolean draggingPeople;
    /**
     * Set so the rebuilt invite field takes focus again, for example after a failed invite.
     */
    private boolean restoreInviteFocus;
    private String notice = "";
    /**
     * Text of the invite field, kept here because refresh throws the field away and
     * buildInlineInvite creates a new one from this value.
     */
    private String inviteUsernameValue = "";
    /**
     * Distance from the top of the scrollbar thumb to the point where the drag grabbed it, so the
     * thumb does not jump under the cursor.
     */
    private double peopleGrab;
    /**
     * Index of the first roster row shown. buildManage clamps it against the people count and
     * capacity on every build.
     */
    private int page;
    /**
     * Hoplite party UI revision seen at the last build; tick rebuilds when it changes.
     */
    private long displayedPartyUiRevision;
    private List<String> discoveredPlayers = List.of();
    /**
     * Party snapshot the current widgets were built from. tick compares it with a fresh snapshot.
     */
    private PartySyncService.Info displayedParty;
    private PartyPeopleLayout peopleLayout;
    /**
     * Roster rows the widgets were built from. Indexes in peopleLayout refer to this list.
     */
    private List<PartyPeopleRoster.Person> displayedPeople = List.of();
    private OffsetEditBox inviteUsername;
    private UiButton inlineInviteButton;
    private boolean membershipVisible;
    private String membershipAction = "";
    /**
     * Extra vertical space taken by the membership prompt. It is 0 when the prompt is hidden and
     * is added to every y position below the prompt.
     */
    private int membershipOffset;
    /**
     * Warp control, rebuilt only by buildManage. It is null in the other layouts, so tick and the
     * overlay skip it.
     */
    private PartyWarpAction warpAction;

    /**
     * Always opens in MANAGE mode; beginStartParty also sets MANAGE after a successful create.
     */
    PartySyncScreen(Screen parent, Waypoint seed) {
        super(parent, Component.literal("Manage Party Folder"), 500, 440, 320);
        this.seed = seed;
        this.mode = Mode.MANAGE;
    }

    @Override
    protected void initModal() {
        // Cleared first so the warp control from the previous build is not ticked or drawn when
        // this build takes an early return.
        this.warpAction = null;
        // Any open dropdown belongs to widgets about to be discarded.
        UiDropdown.closeAnyMenu();
        PartySyncService.Info current = this.party.snapshot();
        this.displayedParty = current;
        this.membershipVisible = PartyMembershipPrompt.visible();
        this.membershipAction = PartyMembershipPrompt.actionLabel();
        // A party that is absent, or present but on another network, gets only the notice and
        // close buttons, with no roster and no actions.
        if (!current.present() || !this.party.onCurrentNetwork()) {
            // A null layout keeps the roster drawing, tooltips, wheel scrolling and scrollbar
            // clicks from running against a layout that was not built.
            this.peopleLayout = null;
            this.resizeCreatePanel();
            this.addHeaderCloseButton();
            this.notice = "Party Folders are generated automatically by Hoplite Party Management.";
            this.addCloseButton();
            return;
        }
        if (this.mode == Mode.MANAGE) {
            this.resizeManagePanel(current);
        } else {
            this.resizeCreatePanel();
        }
        this.addHeaderCloseButton();

        SharingAuthService.Snapshot account = this.auth.snapshot();
        // Without a signed-in account, the only action offered is to return to the parent screen.
        if (account.status() != SharingAuthService.Status.SIGNED_IN) {
            this.addModalWidget(new UiButton(this.panelX + this.padding, this.panelY + 118, this.panelWidth - this.padding * 2,
                    this.buttonHeight, Component.literal("Open Sharing Settings"), this::closeToParent));
            this.addCloseButton();
            return;
        }
        if (this.mode == Mode.CREATE) {
            this.buildPlayerPicker(account);
            // Players are discovered once per screen; later reloads go through retryLoadPlayers or
            // the background refresh in tick.
            if (!this.playersLoaded && !this.discovering) {
                this.loadPlayers();
            }
        } else {
            this.buildManage(account);
            // The available-players list is filled lazily, the first time it is expanded while
            // nothing else is running.
            if (this.availablePlayersExpanded && !this.playersLoaded && !this.discovering && !this.loading) {
                this.loadPlayers();
            }
        }
    }

    @Override
    protected boolean renderPanelShadow() {
        return false;
    }

    /**
     * Clamps the panel to 320–500 wide and 300–440 tall with a 12-pixel margin on each side, then
     * centres it. For example, a 400-wide screen gives min(500, max(320, 376)) = 376.
     */
    private void resizeCreatePanel() {
        this.panelWidth = Math.min(500, Math.max(320, this.width - 24));
        this.panelHeight = Math.min(440, Math.max(300, this.height - 24));
        this.panelX = (this.width - this.panelWidth) / 2;
        this.panelY = (this.height - this.panelHeight) / 2;
    }

    /**
     * The height grows by 54 for each of the first three roster rows, plus the membership prompt
     * and the expanded invite list. The result is capped at the screen height minus 24 and at 620,
     * but never goes below the minimum. For example, with a 700-tall screen, two people and
     * nothing expanded: desired = 390 + 108 = 498, which lies between 390 and 620, so the height
     * is 498.
     */
    private void resizeManagePanel(PartySyncService.Info current) {
        this.panelWidth = Math.min(620, Math.max(220, this.width - 24));
        this.membershipOffset = this.membershipVisible
                ? PartyMembershipPrompt.height(this.font, this.panelWidth - 28) + 10
                : 0;
        int rosterRows = Math.min(3, people(current).size());
        int availableHeight = this.availablePlayersExpanded
                ? this.availableInvites.preferredHeight() + 4 : 0;
        int desiredHeight = 390 + rosterRows * 54 + this.membershipOffset + availableHeight;
        int minimumHeight = (this.membershipVisible ? 514 : 390) + availableHeight;
        // The minimum is applied after the screen cap, so on a short screen the panel can be
        // taller than height − 24.
        this.panelHeight = Math.min(620, Math.max(minimumHeight, Math.min(this.height - 24, desiredHeight)));
        this.panelX = (this.width - this.panelWidth) / 2;
        this.panelY = (this.height - this.panelHeight) / 2;
    }

    /**
     * In CREATE mode the recipient picker fills the space between the description and a footer row
     * that holds Close and Start Party.
     */
    private void buildPlayerPicker(SharingAuthService.Snapshot account) {
        int x = this.panelX + this.padding;
        int width = this.panelWidth - this.padding * 2;
        int footerY = this.panelY + this.panelHeight - this.padding - 24;
        this.recipients.build(this, this.font, x, this.panelY + 72, width, footerY - 32, true, this.loading,
                this.discovering && !this.recipientRefresh.background(), this.playerLoadFailed, this::refresh,
                this::retryLoadPlayers);
        this.addModalWidget(new UiButton(x, footerY, 84, 24, Component.literal("Close"), this::closeToParent));
        UiButton start = new UiButton(this.panelX + this.panelWidth - this.padding - 150, footerY, 150, 24,
                Component.literal(this.startPartyLabel()), this::startParty, true, UiButton.Style.PRIMARY)
                .withLeadingIcon(SHARE_ICON);
        start.active = !this.loading;
        this.addModalWidget(start);
    }

    /**
     * The snapshot, roster and revision are taken here because tick compares against exactly these
     * values.
     */
    private void buildManage(SharingAuthService.Snapshot account) {
        this.displayedParty = this.party.snapshot();
        this.displayedPeople = this.people(this.displayedParty);
        this.displayedPartyUiRevision = HoplitePartyIntegration.partyUiRevision();
        int x = this.panelX + 14;
        int width = this.panelWidth - 28;
        boolean owned = this.displayedParty.owned();
        // Below 450 pixels of content width, the invite card and the rows get taller so controls
        // can stack below the text.
        boolean compact = width < 450;
        boolean showInvite = this.canInvite(account);
        int inviteHeight = showInvite ? (compact ? 82 : 56) : 0;
        int availableHeight = showInvite && this.availablePlayersExpanded
                ? this.availableInvites.preferredHeight() + 4 : 0;
        // With a wide panel, no prompt, the invite card shown and the list collapsed: ownerTop =
        // 64 + 0 + 56 + 36 = 156. memberTop is then 156 + 48 + 6 = 210.
        int ownerTop = 64 + this.membershipOffset + inviteHeight + (inviteHeight > 0 ? 36 : 12)
                + availableHeight;
        int rowHeight = compact ? 62 : 48;
        int memberTop = ownerTop + rowHeight + 6;
        int footerTop = this.panelHeight - 84;
        // Number of member rows that fit above the footer, with at least one. For a 498-tall
        // panel: footerTop = 414, and capacity = (414 − 210 − 8) / 54 = 3.
        int capacity = Math.max(1, (footerTop - memberTop - 8) / (rowHeight + 6));
        this.page = UiListViewport.clampScrollRow(this.page, this.displayedPeople.size(), capacity);
        // The last two arguments bound the visible slice. With 5 people, capacity 3 and page 2,
        // rows 2 up to 5 are laid out.
        this.peopleLayout = new PartyPeopleLayout(ownerTop, rowHeight, capacity, 0, this.page,
                Math.min(this.displayedPeople.size(), this.page + capacity));
        if (this.membershipVisible) {
            this.addModalWidget(PartyMembershipPrompt.button(x + 10,
                    PartyMembershipPrompt.buttonY(this.font, this.panelY + 58, width),
                    width - 20, () -> MembershipOfferScreen.openParty(this)));
        }
        if (showInvite) {
            this.buildInlineInvite(x, width, compact, inviteHeight);
        }
        this.buildMemberControls(x, width, compact);
        int footerY = this.panelY + this.panelHeight - 40;
        // The callback sends warp status text to the notice line, which is why the MANAGE notice
        // is drawn 90 pixels narrower.
        this.warpAction = new PartyWarpAction(x + width - 80, footerY - 32, 80, 26, value -> this.notice = value);
        this.addModalWidget(this.warpAction.button);
        this.addModalWidget(new UiButton(x, footerY, 96, 26,
                Component.literal("Done"), this::closeToParent));
        // The owner gets disband; anyone else can only leave.
        String action = owned ? "Disband Party" : "Leave Party";
        UiButton exit = new UiButton(x + width - 146, footerY, 146, 26,
                Component.literal(action), this::confirmExit, false, UiButton.Style.DANGER)
                .withLeadingIcon(WaypointPartyFolderActions.DISBAND_ICON);
        exit.active = !this.loading;
        this.addModalWidget(exit);
    }

    /**
     * Places the username field, the Invite button and a ">"/"v" toggle for the list of available
     * players. In compact layouts the row sits 30 pixels lower and is left-aligned; otherwise it
     * is right-aligned. For example, at width 592 the field width is min(190, max(120, 197)) = 190
     * and fieldX = x + 282, so the toggle ends at x + 584.
     */
    private void buildInlineInvite(int x, int width, boolean compact, int inviteHeight) {
        int fieldY = this.panelY + 74 + this.membershipOffset + (compact ? 30 : 0);
        int buttonWidth = 70;
        int disclosureWidth = 26;
        int fieldWidth = compact ? width - buttonWidth - disclosureWidth - 24
                : Math.min(190, Math.max(120, width / 3));
        int fieldX = compact ? x : x + width - fieldWidth - buttonWidth - disclosureWidth - 24;
        this.inviteUsername = new OffsetEditBox(this.font, fieldX, fieldY, fieldWidth, 26,
                Component.literal("Minecraft username"), 0).withUiChrome().withCompactChrome();
        this.inviteUsername.setBordered(false);
        // Sixteen characters is also the upper bound of the username pattern checked before
        // submitting.
        this.inviteUsername.setMaxLength(16);
        this.inviteUsername.setHint(Component.literal("Enter Minecraft username…"));
        this.inviteUsername.setValue(this.inviteUsernameValue);
        // Stores each edit so it survives rebuilds, and enables the Invite button only while the
        // text is a submittable name.
        this.inviteUsername.setResponder(value -> {
            this.inviteUsernameValue = value;
            if (this.inlineInviteButton != null) {
                this.inlineInviteButton.active = this.canSubmitInlineInvite();
            }
        });
        this.addModalWidget(this.inviteUsername);
        this.inlineInviteButton = new UiButton(fieldX + fieldWidth + 8, fieldY, buttonWidth, 26,
                Component.literal(this.loading ? "Inviting…" : "Invite"), this::inviteUsername, true,
                UiButton.Style.PRIMARY).withLeadingIcon(SHARE_ICON);
        this.inlineInviteButton.active = this.canSubmitInlineInvite();
        this.addModalWidget(this.inlineInviteButton);
        UiButton disclosure = new UiButton(fieldX + fieldWidth + buttonWidth + 16, fieldY,
                disclosureWidth, 26, Component.literal(this.availablePlayersExpanded ? "v" : ">"),
                this::toggleAvailablePlayers);
        disclosure.active = !this.loading;
        this.addModalWidget(disclosure);
        // After a rebuild triggered while typing, focus moves back to the new field so typing can
        // go on.
        if (this.restoreInviteFocus) {
            this.inviteUsername.setFocused(true);
            this.setFocused(this.inviteUsername);
        }
        if (this.availablePlayersExpanded) {
            // The list starts just under the invite card and is given a click callback that
            // invites the chosen name directly.
            this.availableInvites.build(this, x, this.panelY + 66 + this.membershipOffset + inviteHeight,
                    width - 8, this.loading, this::inviteUsername);
        }
    }

    /**
     * Only the owner gets row controls: Cancel Invite for pending rows and Remove for members,
     * with an optional Transfer button to their left. Buttons are made only for rows in the
     * visible slice.
     */
    private void buildMemberControls(int x, int width, boolean compact) {
        if (!this.displayedParty.owned()) {
            return;
        }
        for (int index = this.peopleLayout.from(); index < this.peopleLayout.to(); index++) {
            PartyPeopleRoster.Person person = this.displayedPeople.get(index);
            String username = person.username();
            int rowY = this.panelY + this.peopleLayout.memberY(index);
            int actionWidth = person.pending() ? 110 : 84;
            int actionX = x + width - 20 - actionWidth;
            int controlsY = rowY + (compact ? 34 : 12);
            UiButton action = new UiButton(actionX, controlsY, actionWidth, 24,
                    Component.literal(person.pending() ? "Cancel Invite" : "Remove"),
                    () -> {
                        if (person.pending()) {
                            this.cancelInvite(person);
                        } else {
                            this.remove(username);
                        }
                    }, false, UiButton.Style.DANGER)
                    .withLeadingIcon(icon("trash16.png"));
            action.active = !this.loading;
            this.addModalWidget(action);

            // Whether Transfer appears is left to FolderMemberControls, given the owner flag, the
            // pending flag and whether Hoplite manages the linked party.
            if (FolderMemberControls.transferVisible(true, this.displayedParty.owned(),
                    false, person.pending(),
                    HoplitePartyIntegration.managesLinkedParty())) {
                int transferWidth = 82;
                UiButton transfer = new UiButton(actionX - transferWidth - 8, controlsY,
                        transferWidth, 24, Component.literal("Transfer"),
                        () -> this.transfer(username));
                transfer.active = !this.loading;
                this.addModalWidget(transfer);
            }
        }
    }

    /**
     * Builds rows from the party snapshot, Hoplite's member list and the pending sharing
     * invitations, stamped with the current time.
     */
    private java.util.List<PartyPeopleRoster.Person> people(PartySyncService.Info current) {
        return PartyPeopleRoster.people(
                        current,
                        HoplitePartyIntegration.partyMembers(),
                        this.sharing.invitations(),
                        System.currentTimeMillis())
                .stream()
                // Hide players that Hoplite reports as having left the party.
                .filter(person -> !HoplitePartyIntegration.partyMemberDeparted(person.username()))
                .toList();
    }

    /**
     * Discovered players minus anyone already a member or already listed in the roster, compared
     * case-insensitively.
     */
    private java.util.List<String> availableInvitees() {
        return this.discoveredPlayers.stream()
                .filter(name -> this.displayedParty == null || this.displayedParty.members().stream()
                        .noneMatch(member -> member.equalsIgnoreCase(name)))
                .filter(name -> this.displayedPeople.stream()
                        .noneMatch(person -> person.username().equalsIgnoreCase(name)))
                .toList();
    }

    private void refreshAvailableInvites() {
        this.availableInvites.setPlayers(this.availableInvitees());
    }

    /**
     * Usernames must be 3 to 16 letters, digits or underscores after trimming. "ab" fails, while
     * "Steve_01" passes.
     */
    private boolean canSubmitInlineInvite() {
        return !this.loading && this.displayedParty != null && this.canInvite(this.auth.snapshot())
                && this.inviteUsernameValue.trim().matches("[A-Za-z0-9_]{3,16}");
    }

    @Override
    protected int minimumLayoutWidth() {
        return 344;
    }

    @Override
    protected int minimumLayoutHeight() {
        // Uses the prompt's current visibility rather than the value cached at build time, and is
        // 24 pixels above the minimum in resizeManagePanel.
        return (PartyMembershipPrompt.visible() ? 538 : 414)
                + (this.availablePlayersExpanded
                ? this.availableInvites.preferredHeight() + 4 : 0);
    }

    /**
     * When Hoplite manages a linked party, Hoplite grants invite rights; otherwise only the owner
     * can invite.
     */
    private boolean canInvite(SharingAuthService.Snapshot account) {
        return this.displayedParty != null && (HoplitePartyIntegration.managesLinkedParty()
                ? HoplitePartyIntegration.canInviteLinkedParty()
                : this.displayedParty.owned());
    }

    private void inviteUsername() {
        this.inviteUsername(this.inviteUsernameValue.trim());
    }

    /**
     * The same checks as canSubmitInlineInvite are repeated here, because this is also reached
     * through Enter and through clicks in the available-players list.
     */
    private void inviteUsername(String username) {
        if (this.loading || this.displayedParty == null
                || !this.canInvite(this.auth.snapshot()) || username == null
                || !username.trim().matches("[A-Za-z0-9_]{3,16}")) {
            return;
        }
        String target = username.trim();
        this.loading = true;
        this.notice = "Inviting " + target + "…";
        // Rebuilds right away so the button reads "Inviting…" and the other controls go inactive.
        this.refresh();
        this.party.invite(target, result -> {
            this.loading = false;
            this.notice = result.successful() ? result.value() : result.error();
            if (result.successful()) {
                this.availableInvites.remove(target);
                this.inviteUsernameValue = "";
                this.restoreInviteFocus = false;
                // Goes back to the top so the new pending invite, not a later page, is in view.
                this.page = 0;
                this.sharing.requestSync();
            } else {
                // On failure the typed name stays in inviteUsernameValue so it can be corrected.
                this.restoreInviteFocus = true;
            }
            // The text and focus set above are kept rather than read back from the old field.
            this.inviteUsername = null;
            this.refresh();
        });
    }

    /**
     * Only rows carrying an invitation can be cancelled. On success the row is removed locally at
     * once rather than waiting for the next sync to drop it.
     */
    private void cancelInvite(PartyPeopleRoster.Person person) {
        if (this.loading || person.invitation() == null) {
            return;
        }
        this.loading = true;
        this.refresh();
        this.sharing.cancelInvitation(person.invitation(), result -> {
            this.loading = false;
            this.notice = result.successful() ? result.value() : result.error();
            if (result.successful()) {
                this.displayedPeople = this.displayedPeople.stream()
                        .filter(value -> !value.username().equalsIgnoreCase(person.username()))
                        .toList();
                // The cancelled name becomes invitable again in the available-players list.
                this.refreshAvailableInvites();
                this.sharing.requestSync();
            }
            this.refresh();
        });
    }

    /**
     * Ignored while loading, since the toggle changes the layout and the list height.
     */
    private void toggleAvailablePlayers() {
        if (this.loading) {
            return;
        }
        this.availablePlayersExpanded = !this.availablePlayersExpanded;
        this.refresh();
    }

    /**
     * Shows the selection count, for example "Start Party (2)" with two recipients picked.
     */
    private String startPartyLabel() {
        if (this.loading) {
            return "Starting…";
        }
        return this.recipients.selected().isEmpty()
                ? "Start Party"
                : "Start Party (" + this.recipients.selected().size() + ")";
    }

    /**
     * A party already running on another network has to be left or disbanded first, so that case
     * goes through a confirmation.
     */
    private void startParty() {
        if (this.loading) {
            return;
        }
        PartySyncService.Info current = this.party.snapshot();
        if (current.present() && !this.party.onCurrentNetwork()) {
            this.confirmReplaceParty(current);
            return;
        }
        this.beginStartParty();
    }

    /** Asks to leave or disband the Party Folder on another server, then starts a new one here. */
    private void confirmReplaceParty(PartySyncService.Info current) {
        boolean disband = current.owned();
        ScreenPopupHost.open(this, new StyledConfirmPopupScreen(
                this,
                Component.literal("Active Party Folder"),
                Component.literal("You already have an active Party Folder on another server. "
                        + (disband ? "Disband it" : "Leave it") + " and create a new one here?"),
                confirmed -> {
                    if (!confirmed) return;
                    this.loading = true;
                    this.notice = disband ? "Disbanding the other Party Folder…"
                            : "Leaving the other Party Folder…";
                    this.refresh();
                    // The new folder is created only after the old one is gone. A failure stops
                    // here with the error shown, and the start step sets loading again on its own.
                    ConsumerResult replaced = result -> {
                        if (!result.successful()) {
                            this.loading = false;
                            this.notice = result.error();
                            this.refresh();
                            return;
                        }
                        this.beginStartParty();
                    };
                    if (disband) {
                        this.party.disband(replaced::accept);
                    } else {
                        this.party.leave(replaced::accept);
                    }
                },
                Component.literal(disband ? "Disband & Create" : "Leave & Create"),
                Component.literal("Cancel")));
    }

    /**
     * Creates the folder with the seed waypoint and the picked recipients. On success the screen
     * switches to MANAGE. The parent waypoint list is asked to refresh either way.
     */
    private void beginStartParty() {
        this.loading = true;
        this.notice = "Starting Party Folder…";
        this.refresh();
        this.party.create(this.seed, this.recipients.selected(), result -> {
            this.loading = false;
            this.notice = result.successful() ? result.value() : result.error();
            if (result.successful()) {
                this.mode = Mode.MANAGE;
                this.sharing.requestSync();
            }
            if (this.parent instanceof WaypointListScreen list) list.requestRefresh();
            this.refresh();
        });
    }

    /**
     * Clears any earlier failure and rebuilds so the picker and list show their loading state
     * before discovery starts.
     */
    private void loadPlayers() {
        this.discovering = true;
        this.playerLoadFailed = false;
        this.refresh();
        ShareRecipientDiscovery.load(this.sharing, ShareRecipientDiscovery.Scope.PARTY, false, this::finishPlayerLoad);
    }

    /**
     * The rebuild decision comes from recipientRefresh, which gets the result before the flags
     * change. It only rebuilds while ScreenPopupHost reports this screen as active.
     */
    private void finishPlayerLoad(WaypointSharingService.Result<List<WaypointSharingService.Player>> result) {
        boolean rebuild = this.recipientRefresh.finished(result);
        this.discovering = false;
        this.playersLoaded = true;
        this.playerLoadFailed = !result.successful();
        if (result.successful()) {
            // Only usernames are kept. They feed the invite list in every mode, and the recipient
            // picker only in CREATE mode.
            this.discoveredPlayers = result.value().stream()
                    .map(WaypointSharingService.Player::username).toList();
            this.refreshAvailableInvites();
            if (this.mode == Mode.CREATE) {
                this.recipients.setAvailable(this.discoveredPlayers);
            }
        }
        if (rebuild && ScreenPopupHost.isActive(this)) this.refresh();
    }

    /**
     * Unlike loadPlayers, this refuses to run while anything is busy, and it passes true where
     * loadPlayers passes false.
     */
    private void retryLoadPlayers() {
        if (this.discovering || this.loading) {
            return;
        }
        this.discovering = true;
        this.playerLoadFailed = false;
        this.refresh();
        ShareRecipientDiscovery.load(this.sharing, ShareRecipientDiscovery.Scope.PARTY, true,
                this::finishPlayerLoad);
    }

    /**
     * Removes an accepted member through the party service; the roster updates through tick once
     * the snapshot changes.
     */
    private void remove(String username) {
        if (this.loading) {
            return;
        }
        this.loading = true;
        this.refresh();
        this.party.removeMember(username, result -> {
            this.loading = false;
            this.notice = result.successful() ? result.value() : result.error();
            this.refresh();
        });
    }

    /**
     * The owner gets a disband prompt whose text depends on whether Hoplite manages the party;
     * others get a leave prompt.
     */
    private void confirmExit() {
        PartySyncService.Info current = this.party.snapshot();
        boolean disband = current.owned();
        boolean managed = HoplitePartyIntegration.managesLinkedParty();
        ScreenPopupHost.open(this, new StyledConfirmPopupScreen(
                this,
                Component.literal(disband ? "Disband Party?" : "Leave Party?"),
                Component.literal(disband
                        ? managed
                                ? "The Hoplite party and Party Folder will both be disbanded."
                                : "The party roster and all transient party waypoints will be deleted. Members will be notified."
                        : "You will lose the transient party folder immediately."),
                confirmed -> {
                    if (!confirmed) return;
                    this.loading = true;
                    this.refresh();
                    ConsumerResult action = result -> {
                        this.loading = false;
                        this.notice = result.successful() ? result.value() : result.error();
                        // A successful exit closes the screen, while a failure rebuilds it so the
                        // error notice is shown.
                        if (result.successful()) this.closeToParent();
                        else this.refresh();
                    };
                    if (disband) this.party.disband(action::accept);
                    else this.party.leave(action::accept);
                },
                Component.literal(disband ? "Disband Party" : "Leave Party"),
                Component.literal("Cancel")));
    }

    @Override
    public void tick() {
        super.tick();
        this.recipientRefresh.tick(
                this, this.auth.snapshot().status() == SharingAuthService.Status.SIGNED_IN
                        && (this.mode == Mode.CREATE
                        || this.availablePlayersExpanded && this.canInvite(this.auth.snapshot())),
                this.loading || this.discovering, () -> {
            this.discovering = true;
            ShareRecipientDiscovery.load(this.sharing, ShareRecipientDiscovery.Scope.PARTY,
                    false, this::finishPlayerLoad);
        });
        if (this.warpAction != null) this.warpAction.update();
        // Polling is skipped while loading, so the pending callback's own refresh does the
        // rebuild. Because && binds tighter than ||, the prompt's action label is compared only
        // while the prompt is visible, and the roster and revision only in MANAGE mode.
        if (!this.loading
                && (!this.party.snapshot().equals(this.displayedParty)
                || this.membershipVisible != PartyMembershipPrompt.visible()
                || this.membershipVisible
                && !this.membershipAction.equals(PartyMembershipPrompt.actionLabel())
                || this.mode == Mode.MANAGE
                && (!this.people(this.party.snapshot()).equals(this.displayedPeople)
                || this.displayedPartyUiRevision != HoplitePartyIntegration.partyUiRevision()))) {
            this.refresh();
        }
    }

    /**
     * Hands ownership to the given member; the roster and controls follow the new snapshot through
     * tick.
     */
    private void transfer(String username) {
        if (this.loading) {
            return;
        }
        this.loading = true;
        this.refresh();
        this.party.transferOwnership(username, result -> {
            this.loading = false;
            this.notice = result.successful() ? result.value() : result.error();
            this.refresh();
        });
    }

    @Override
    protected void renderModalHeaderTitle(GuiGraphics graphics) {
        int x = this.mode == Mode.MANAGE ? this.panelX + 14 : this.panelX + this.padding;
        WaypointListRenderUtil.blitTintedScaledIcon(graphics, PARTY_ICON,
                x, this.panelY + 4, 16, 16, 16, 0xFFBD91EC);
        graphics.drawString(this.font,
                this.mode == Mode.MANAGE ? "Manage Party Folder" : "Party Folder",
                x + 22, this.panelY + 8, 0xFFEAEAEA, false);
    }

    @Override
    protected void renderModalContent(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        int x = this.mode == Mode.MANAGE ? this.panelX + 14 : this.panelX + this.padding;
        int width = this.mode == Mode.MANAGE ? this.panelWidth - 28 : this.panelWidth - this.padding * 2;
        SharingAuthService.Snapshot account = this.auth.snapshot();
        if (account.status() != SharingAuthService.Status.SIGNED_IN) {
            this.drawWrapped(graphics, account.message(), x, this.panelY + 42, width, 0xFFBFC7D0, 4);
            return;
        }
        if (this.mode == Mode.CREATE) {
            this.drawWrapped(graphics, this.party.snapshot().present() && !this.party.onCurrentNetwork()
                    ? "You already have an active Party Folder on another server. Starting here will replace it."
                    : "Share across this server network. The party ends after the host is away for five minutes.",
                    x, this.panelY + 38, width, 0xFFBFC7D0, 3);
            this.recipients.render(graphics, this.font);
        } else if (this.displayedParty != null && this.peopleLayout != null) {
            this.drawWrapped(graphics, manageDescription(this.displayedParty), x, this.panelY + 38, width,
                    0xFFBFC7D0, 2);
            if (this.membershipVisible) {
                PartyMembershipPrompt.render(graphics, this.font, x, this.panelY + 58, width);
            }
            if (this.availablePlayersExpanded && this.canInvite(account)) {
                this.availableInvites.render(graphics, this.font,
                        this.discovering && !this.recipientRefresh.background(), this.playerLoadFailed);
            }
            this.renderPeople(graphics, x, width);
        }
        if (!this.notice.isBlank()) {
            this.drawWrapped(graphics, this.notice,
                    x, this.panelY + this.panelHeight - (this.mode == Mode.MANAGE ? 72 : 62),
                    this.mode == Mode.MANAGE ? width - 90 : width,
                    this.notice.startsWith("Could") || this.notice.contains("required") ? 0xFFFF9A9A : 0xFFBFC7D0, 2);
        }
    }

    /**
     * Draws the invite card background, the member heading, the owner row, the visible member
     * rows, a placeholder when the roster is empty, and the scrollbar.
     */
    private void renderPeople(GuiGraphics graphics, int x, int width) {
        boolean owned = this.displayedParty.owned();
        long pending = this.displayedPeople.stream().filter(PartyPeopleRoster.Person::pending).count();
        boolean showInvite = this.canInvite(this.auth.snapshot());
        if (showInvite) {
            int cardY = this.panelY + 58 + this.membershipOffset;
            int cardHeight = width < 450 ? 82 : 56;
            graphics.fill(x, cardY, x + width, cardY + cardHeight, 0x70303030);
            GuiCompat.renderOutline(graphics, x, cardY, width, cardHeight, 0x30FFFFFF);
            WaypointListRenderUtil.blitTintedScaledIcon(graphics, SHARE_ICON,
                    x + 12, cardY + 19, 16, 16, 16, 0xFFEAEAEA);
            graphics.drawString(this.font, "Invite Player", x + 42, cardY + 12, 0xFFEAEAEA, false);
            graphics.drawString(this.font, "Invite by username.", x + 42, cardY + 30, 0xFFBFC7D0, false);
        }
        // Pending invites are not counted, and the owner is added. Three rows with one pending
        // gives "Members (3)  ·  1 pending".
        long memberCount = this.displayedPeople.stream().filter(person -> !person.pending()).count() + 1L;
        graphics.drawString(this.font, "Members (" + memberCount + ")"
                + (pending > 0 ? "  ·  " + pending + " pending" : ""),
                x, this.panelY + this.peopleLayout.rowTop() - 18, 0xFFEAEAEA, false);
        String localUsername = this.auth.snapshot().minecraftUsername();
        // The owner row says "(You)" when the signed-in Minecraft name matches the owner
        // case-insensitively; a null name never matches.
        String ownerRole = localUsername != null && localUsername.equalsIgnoreCase(this.displayedParty.owner())
                ? "Leader (You)" : "Leader";
        SharingPeopleRow.render(graphics, this.font, x, this.panelY + this.peopleLayout.rowTop(),
                width - 8, this.peopleLayout.rowHeight(),
                PartyPeopleRoster.displayName(this.displayedParty.owner(),
                HoplitePartyIntegration.partyMembers()),
                ownerRole,
                false, true, false, 0, this.displayedParty.ownerConnected(),
                this.displayedParty.ownerPaid(), PartyMemberPresence.offlineLabel(
                        PartyMemberPresence.visibleOfflineUntil(this.displayedParty.owner(),
                                this.displayedParty.ownerConnected()),
                        System.currentTimeMillis()),
                true);
        for (int index = this.peopleLayout.from(); index < this.peopleLayout.to(); index++) {
            PartyPeopleRoster.Person person = this.displayedPeople.get(index);
            SharingPeopleRow.render(graphics, this.font, x, this.panelY + this.peopleLayout.memberY(index),
                    width - 8, this.peopleLayout.rowHeight(),
                    PartyPeopleRoster.displayName(person.username(), HoplitePartyIntegration.partyMembers()),
                    person.pending() ? "Invited" : "Member", owned, false, false, owned ? 184 : 0,
                    person.connected(), person.paid(), PartyMemberPresence.offlineLabel(
                            PartyMemberPresence.visibleOfflineUntil(person.username(), person.connected()),
                            System.currentTimeMillis()),
                    true);
        }
        if (this.displayedPeople.isEmpty()) {
            graphics.drawString(this.font, "No members or invitations yet", x + 8,
                    this.panelY + this.peopleLayout.memberY(this.peopleLayout.from()) + 6, 0xFFBFC7D0, false);
        }
        UiListViewport.ScrollbarThumb thumb = UiListViewport.scrollbarThumb(peopleTop(), peopleHeight(),
                this.peopleLayout.capacity(), this.displayedPeople.size(), this.page, 18);
        // The track and thumb are drawn only when scrollbarThumb returns a thumb.
        if (thumb != null) {
            int trackX = x + width - 3;
            graphics.fill(trackX, peopleTop(), trackX + 2, peopleTop() + peopleHeight(), 0x503A4658);
            graphics.fill(trackX, thumb.y(), trackX + 2, thumb.y() + thumb.height(), 0xFF718198);
        }
        // Separator above the footer.
        graphics.hLine(x, x + width, this.panelY + this.panelHeight - 84, 0x30FFFFFF);
    }

    /**
     * Screen y of the first visible member row; the scrollbar track and wheel area both start
     * here.
     */
    private int peopleTop() {
        return this.panelY + this.peopleLayout.memberY(this.peopleLayout.from());
    }

    /**
     * Scroll area height, using a 4-pixel gap per row for capacity rows.
     */
    private int peopleHeight() {
        return this.peopleLayout.capacity() * (this.peopleLayout.rowHeight() + 4);
    }

    /**
     * Handles clicks on the roster scrollbar only when more people exist than fit. A click on the
     * thumb keeps its offset; a click elsewhere on the track centres the thumb on the cursor
     * before jumping.
     */
    private boolean peopleClick(double x, double y) {
        if (this.mode != Mode.MANAGE || this.peopleLayout == null
                || this.displayedPeople.size() <= this.peopleLayout.capacity()) {
            return false;
        }
        if (!UiListViewport.scrollbarTrackContains(x, y, this.panelX + this.panelWidth - 17,
                peopleTop(), peopleHeight(), 5)) {
            return false;
        }
        UiListViewport.ScrollbarThumb thumb = UiListViewport.scrollbarThumb(peopleTop(), peopleHeight(),
                this.peopleLayout.capacity(), this.displayedPeople.size(), this.page, 18);
        this.peopleGrab = y >= thumb.y() && y <= thumb.y() + thumb.height()
                ? y - thumb.y() : thumb.height() / 2.0;
        this.draggingPeople = true;
        this.peopleDrag(y);
        return true;
    }

    /**
     * Rebuilds only when the computed first row changes, because the member buttons are tied to
     * the visible rows.
     */
    private void peopleDrag(double y) {
        int next = UiListViewport.scrollRowForScrollbarClick(y, this.peopleGrab, peopleTop(),
                peopleHeight(), this.peopleLayout.capacity(), this.displayedPeople.size(), 18);
        if (next != this.page) {
            this.page = next;
            this.refresh();
        }
    }

    @Override
    protected boolean submitOnEnter() {
        return this.mode == Mode.MANAGE && this.inviteUsername != null && this.inviteUsername.isFocused()
                || this.mode == Mode.CREATE && !this.loading && this.recipients.enteringUsername();
    }

    @Override
    protected void submitModal() {
        if (this.mode == Mode.MANAGE) {
            this.inviteUsername();
        } else {
            this.recipients.addUsername();
        }
    }

    @Override
    protected void renderModalOverlay(GuiGraphics graphics, int mouseX, int mouseY) {
        UiDropdown.renderGlobalMenu(graphics, mouseX, mouseY);
        if (this.warpAction != null && this.warpAction.renderTooltip(graphics, mouseX, mouseY, mouseX, mouseY)) {
            return;
        }
        this.renderProfileTooltip(graphics, mouseX, mouseY);
    }

    /**
     * The owner face is tested first, then each visible member row. Faces are 24-pixel squares at
     * panelX + 22, centred vertically in their rows.
     */
    private void renderProfileTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (this.mode != Mode.MANAGE || this.displayedParty == null || this.peopleLayout == null) {
            return;
        }
        int faceX = this.panelX + 22;
        int ownerFaceY = this.panelY + this.peopleLayout.rowTop() + (this.peopleLayout.rowHeight() - 24) / 2;
        if (insideFace(mouseX, mouseY, faceX, ownerFaceY)) {
            GuiCompat.tooltip(graphics, this.font, PartyMemberPresence.tooltip(
                    this.displayedParty.ownerRennotecUser(), this.displayedParty.ownerConnected(),
                    this.displayedParty.ownerPaid()), mouseX, mouseY);
            return;
        }
        for (int index = this.peopleLayout.from(); index < this.peopleLayout.to(); index++) {
            PartyPeopleRoster.Person person = this.displayedPeople.get(index);
            int faceY = this.panelY + this.peopleLayout.memberY(index) + (this.peopleLayout.rowHeight() - 24) / 2;
            if (insideFace(mouseX, mouseY, faceX, faceY)) {
                GuiCompat.tooltip(graphics, this.font, PartyMemberPresence.tooltip(person.rennotecUser(),
                        person.connected(), person.paid()), mouseX, mouseY);
                return;
            }
        }
    }

    /**
     * The right and bottom edges are exclusive, so x + 24 is already outside.
     */
    private static boolean insideFace(int mouseX, int mouseY, int x, int y) {
        return mouseX >= x && mouseX < x + 24 && mouseY >= y && mouseY < y + 24;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (UiDropdown.handleGlobalScroll(mouseX / this.screenScale, mouseY / this.screenScale, deltaY)) {
            return true;
        }
        if (this.mode == Mode.MANAGE && this.availablePlayersExpanded
                && this.availableInvites.scroll(mouseX / this.screenScale, mouseY / this.screenScale, deltaY)) {
            this.refresh();
            return true;
        }
        if (this.mode == Mode.MANAGE && this.peopleLayout != null
                && UiListViewport.contains(mouseX / this.screenScale, mouseY / this.screenScale,
                this.panelX + 14, peopleTop(), this.panelWidth - 28, peopleHeight())) {
            // A wheel step over the roster moves the first visible row, and the screen is rebuilt
            // only if it actually moved.
            int next = UiListViewport.scrollRowByWheel(this.page, deltaY,
                    this.displayedPeople.size(), this.peopleLayout.capacity());
            if (next != this.page) {
                this.page = next;
                this.refresh();
            }
            return true;
        }
        if (this.mode == Mode.CREATE
                && this.recipients.scroll(mouseX / this.screenScale, mouseY / this.screenScale, deltaY)) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event != null) {
            MouseButtonEvent scaled = new MouseButtonEvent(event.x() / this.screenScale,
                    event.y() / this.screenScale, event.buttonInfo());
            if (UiDropdown.handleGlobalClick(scaled)) return true;
        }
        if (event != null && SdlInputCompat.legacyMouseButton(event) == 0 && this.availablePlayersExpanded
                && this.availableInvites.click(event.x() / this.screenScale, event.y() / this.screenScale)) {
            return true;
        }
        if (event != null && SdlInputCompat.legacyMouseButton(event) == 0
                && this.peopleClick(event.x() / this.screenScale, event.y() / this.screenScale)) {
            return true;
        }
        if (event != null && SdlInputCompat.legacyMouseButton(event) == 0 && this.mode == Mode.CREATE
                && this.recipients.click(event.x() / this.screenScale, event.y() / this.screenScale)) {
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Key code 41 closes an open dropdown and consumes the key, so the modal's own handling
        // does not see it.
        if (event != null && event.key() == 41 && UiDropdown.isAnyMenuOpen()) {
            UiDropdown.closeAnyMenu();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (event != null && SdlInputCompat.legacyMouseButton(event) == 0 && this.availablePlayersExpanded
                && this.availableInvites.drag(event.y() / this.screenScale)) {
            this.refresh();
            return true;
        }
        if (event != null && SdlInputCompat.legacyMouseButton(event) == 0 && this.draggingPeople) {
            this.peopleDrag(event.y() / this.screenScale);
            return true;
        }
        if (event != null && SdlInputCompat.legacyMouseButton(event) == 0 && this.mode == Mode.CREATE
                && this.recipients.drag(event.y() / this.screenScale)) {
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // The invite list's release is checked even when the list is collapsed, so a drag that
        // began before collapsing still ends.
        if (event != null && SdlInputCompat.legacyMouseButton(event) == 0 && this.availableInvites.release()) {
            return true;
        }
        if (event != null && SdlInputCompat.legacyMouseButton(event) == 0 && this.draggingPeople) {
            this.draggingPeople = false;
            return true;
        }
        if (event != null && SdlInputCompat.legacyMouseButton(event) == 0
                && this.recipients.release()) {
            return true;
        }
        return super.mouseReleased(event);
    }

    /**
     * Small icon button in the header corner that returns to the parent screen.
     */
    private void addHeaderCloseButton() {
        this.addModalWidget(new UiTextureButton(this.panelX + this.panelWidth - 22,
                this.panelY + 4, 16, 16, Component.literal("Close"), () -> CLOSE_ICON,
                10, 3, this::closeToParent)
                .withIconTint(() -> 0xFFBFC7D0));
    }

    /**
     * Bottom-right Close used by the info-only and signed-out layouts.
     */
    private void addCloseButton() {
        this.addModalWidget(new UiButton(this.panelX + this.panelWidth - this.padding - 90,
                this.panelY + this.panelHeight - this.padding - this.buttonHeight,
                90, this.buttonHeight, Component.literal("Close"), this::closeToParent));
    }

    /**
     * Defers the rebuild to the client's task queue, so callbacks from any thread can call it. The
     * invite field's text and focus are saved before the field is dropped and init rebuilds every
     * widget.
     */
    private void refresh() {
        Minecraft client = Minecraft.getInstance();
        if (client == null) return;
        client.execute(() -> {
            UiDropdown.closeAnyMenu();
            this.recipients.rememberFocus();
            if (this.inviteUsername != null) {
                this.inviteUsernameValue = this.inviteUsername.getValue();
                this.restoreInviteFocus = this.inviteUsername.isFocused();
            }
            this.inviteUsername = null;
            this.inlineInviteButton = null;
            this.init();
        });
    }

    /**
     * Absent and inactive parties get status text; active ones name the leader, followed by a hint
     * that depends on ownership.
     */
    private static String manageDescription(PartySyncService.Info current) {
        if (!current.present()) return "This party is no longer available.";
        if (!current.active()) return statusDescription(current);
        return current.owned()
                ? "Leader: " + PartyPeopleRoster.displayName(
                        current.owner(), HoplitePartyIntegration.partyMembers())
                        + " / Manage party access."
                : "Leader: " + PartyPeopleRoster.displayName(
                        current.owner(), HoplitePartyIntegration.partyMembers())
                        + " / Party waypoints sync across this server network.";
    }

    /**
     * Grace seconds are rounded up to whole minutes: 61 seconds gives (61 + 59) / 60 = 2, and
     * negative values clamp to 0.
     */
    private static String statusDescription(PartySyncService.Info current) {
        return switch (current.status()) {
            case "host_offline" -> "Host offline. The party expires in "
                    + Math.max(0L, (current.graceSeconds() + 59L) / 60L) + " minutes.";
            case "access_paused" -> "Hoplite roster ready. Live sync is optional.";
            default -> "The party is active, but its waypoints stay hidden until you join its network.";
        };
    }

    /**
     * Wraps the text to width and draws at most maxLines lines, each lineHeight + 2 below the one
     * before; any further lines are dropped.
     */
    private void drawWrapped(GuiGraphics graphics, String value, int x, int y, int width, int color,
                             int maxLines) {
        java.util.List<FormattedCharSequence> lines = this.font.split(Component.literal(value), width);
        for (int index = 0; index < Math.min(lines.size(), maxLines); index++) {
            graphics.drawString(this.font, lines.get(index), x,
                    y + index * (this.font.lineHeight + 2), color, false);
        }
    }

    /**
     * CREATE shows the recipient picker and Start Party; MANAGE shows the roster and member
     * controls.
     */
    private enum Mode {
        CREATE,
        MANAGE
    }

    /**
     * All screen icons resolve under the rennotec namespace's GUI icons folder.
     */
    private static Identifier icon(String name) {
        return CompatId.of("rennotec", "textures/gui/icons/" + name);
    }

    /**
     * Result callback taking a string result, used so the same handler can be passed to both
     * disband and leave through a method reference.
     */
    @FunctionalInterface
    private interface ConsumerResult {
        void accept(WaypointSharingService.Result<String> result);
    }
}
