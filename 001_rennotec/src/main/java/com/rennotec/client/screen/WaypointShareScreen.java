/*
 * Screen for sending one or more waypoints once, turning a single folder into a live shared
 * folder, inviting players to it, and managing its members, permissions and pending invitations. A
 * Mode value decides which builder initModal runs. Almost every state change ends in refresh(),
 * which queues a full clear-and-rebuild of the widgets on the client thread, so widget objects are
 * short-lived and anything that must survive a rebuild (typed invite text, focus, roster page,
 * pending permission choices) is kept in fields. Requests go through the sharing, auth and credit
 * services, whose callbacks clear the loading or discovering flag, set the notice text and refresh
 * again. tick polls offers, background recipient discovery and the folder's people snapshot, so
 * the manage view follows remote changes without user input.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointSharingCodec;
import com.rennotec.client.compat.CompatId;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.SdlInputCompat;
import com.rennotec.client.sharing.SharedFolderDraftService;
import com.rennotec.client.sharing.SharingAuthService;
import com.rennotec.client.sharing.SharingOfferService;
import com.rennotec.client.sharing.WaypointSharingService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Hit-testing in the input handlers below uses coordinates divided by the inherited screenScale,
 * while layout uses the inherited panelX, panelY, panelWidth, panelHeight and padding.
 */
final class WaypointShareScreen extends ScaledModalScreen {
    /**
     * ONE_TIME, CREATE_FOLDER and INVITE all build the same recipient picker and differ only in
     * the send button's label and action. HOME shows entry buttons, and MANAGE shows the roster of
     * an existing shared folder.
     */
    private enum Mode { HOME, ONE_TIME, CREATE_FOLDER, INVITE, MANAGE }
    private static final Identifier SHARE_ICON = SharingInvitationButton.OUTGOING_ICON;
    private static final Identifier CONVERT_ICON = icon("link.png");
    private static final Identifier CLOSE_ICON = icon("close.png");

    private final Waypoint waypoint;
    /**
     * Immutable copy of the constructor argument, empty when null; waypoint below is set only when
     * it holds exactly one entry.
     */
    private final List<Waypoint> selection;
    private final WaypointSharingService sharing = WaypointSharingService.get();
    private final SharingAuthService auth = SharingAuthService.get();
    private final ShareRecipientPicker recipients = new ShareRecipientPicker();
    private final AvailablePlayerInviteList availableInvites
        = new AvailablePlayerInviteList();
    /**
     * Usernames from the latest recent-player list or discovery; feeds both the recipient picker
     * and the invite suggestions after members are filtered out.
     */
    private List<String> discoveredPlayers = List.of();
    private List<String> members = List.of();
    /**
     * Looked up for the single selected waypoint. Null hides owner actions, blocks invites and
     * stops the people polling in tick; createFolder and stopSharing update it after their
     * requests.
     */
    private WaypointSharingService.SharedFolderInfo sharedFolder;
    private Mode mode = Mode.ONE_TIME;
    /**
     * notice is the status line drawn above the footer; owner stays blank until a people load or
     * snapshot fills it, which the roster shows as "Loading owner...".
     */
    private String owner = "", notice = "";
    /**
     * loading marks a folder request in flight and disables most buttons; discovering marks player
     * discovery. peopleLoaded and playersLoaded stop initModal from starting the same load again
     * on every rebuild, and resetting either to false schedules a reload on the next build.
     */
    private boolean loading, discovering, peopleLoaded, playersLoaded;
    private final ShareRecipientRefresh recipientRefresh
        = new ShareRecipientRefresh();
    private boolean playerLoadFailed;
    private boolean availablePlayersExpanded;
    /**
     * Index of the first roster entry shown in MANAGE; buildManage clamps it on every build, so
     * callers may set it loosely.
     */
    private int page;
    /**
     * Built by buildManage and read by renderPeople and the scrollbar helpers; null until the
     * first manage build, which those helpers check for.
     */
    private PartyPeopleLayout peopleLayout;
    /**
     * Server permissions by username (true means editor); pendingPermissionChanges holds choices
     * not yet confirmed, keyed by lower-cased name.
     */
    private Map<String, Boolean> memberPermissions = Map.of();
    private final Map<String, Boolean> pendingPermissionChanges = new HashMap<>();
    /**
     * Keys with a permission request outstanding, so at most one request per member runs at a
     * time.
     */
    private final Set<String> permissionRequestsInFlight = new HashSet<>();
    /**
     * Roster from the last build; tick compares a freshly computed roster against it to decide
     * whether to rebuild.
     */
    private List<SharedFolderPeopleRoster.Person> people = List.of();
    /**
     * peopleGrab is the pointer's offset inside the scrollbar thumb, kept for the length of a
     * drag.
     */
    private boolean draggingPeople; private double peopleGrab;
    /**
     * Both widgets are replaced on every rebuild; their text and focus are carried across in
     * inviteUsernameValue and restoreInviteFocus.
     */
    private OffsetEditBox inviteUsername; private UiButton inlineInviteButton;
    private String inviteUsernameValue = "";
    private boolean restoreInviteFocus;

    WaypointShareScreen(final Screen parent, final Waypoint waypoint) {
        // A null waypoint becomes an empty selection rather than a list holding null.
        this(parent, waypoint == null ? List.of() : List.of(waypoint));
    }

    WaypointShareScreen(
        final Screen parent,
        final List<Waypoint> selection
    ) {
        // The title is computed statically because instance fields are not set yet while the super
        // constructor runs.
        super(parent, Component.literal(screenTitle(selection)),
            500, 440, 320);
        this.selection = selection == null ? List.of() : List.copyOf(selection);
        this.waypoint = this.selection.size() == 1 ? this.selection.get(0) : null;
        // A folder that is already shared opens straight into MANAGE, and a draft folder opens
        // into CREATE_FOLDER; everything else keeps the ONE_TIME default.
        sharedFolder = sharing.sharedFolderFor(waypoint);
        if (waypoint != null && waypoint.getType() == com.rennotec.client.Waypoint.Type.FOLDER
                && sharedFolder != null) mode = Mode.MANAGE;
        else if (SharedFolderDraftService.isDraft(waypoint)) mode = Mode.CREATE_FOLDER;
    }

    /**
     * Rebuilds the whole panel for the current mode and starts any missing load; it runs once at
     * open and again on every refresh.
     */
    @Override protected void initModal() {
        if (SharingUnavailableUi.buildIfBlocked(this, "Send", null)) return;
        // Panel geometry must be set before buildManage reads panelX, panelY and panelWidth for
        // its layout.
        if (mode == Mode.MANAGE) resizeManagePanel();
        // The snapshot is taken before validation starts; a status change reaches the screen later
        // through the refresh callback.
        final var account = auth.snapshot(); auth.ensureValidated(this::refresh);
        if (account.status() != SharingAuthService.Status.SIGNED_IN) {
            buildSignedOut(account); return;
        }
        switch (mode) {
            case HOME -> buildHome(account);
            case ONE_TIME, CREATE_FOLDER, INVITE -> {
                // Discovery starts only once per picker entry; openPlayers resets playersLoaded so
                // a new mode loads again.
                buildPlayerPicker(account); if (!playersLoaded && !discovering) loadPlayers();
            }
            case MANAGE -> {
                buildManage(account); if (!peopleLoaded && !loading) loadPeople();
                // Available players are loaded only after the owner expands the suggestion list,
                // and not while another request is running.
                if (availablePlayersExpanded && !playersLoaded
                        && !discovering && !loading) loadPlayers();
            }
        }
    }

    @Override public void tick() {
        super.tick();
        // Offer state is polled every tick while the screen is open.
        SharingOfferService.get().refresh();
        // When the credit policy is switched off, any shown notice that mentions credit is cleared
        // so it does not linger.
        if (!com.rennotec.client.sharing.SharingCreditPolicy.enabled()
                && notice.toLowerCase(java.util.Locale.ROOT).contains("credit")) {
            notice = ""; refresh();
        }
        // Background recipient discovery is allowed when signed in and either a picker mode is
        // shown or the owner of a shared folder with a paid account has the suggestion list
        // expanded; the busy flag keeps it from overlapping other requests.
        recipientRefresh.tick(this,
            auth.snapshot().status() == SharingAuthService.Status.SIGNED_IN
                && (isPlayerPicker() || mode == Mode.MANAGE
                    && availablePlayersExpanded && sharedFolder != null
                    && sharedFolder.owned() && auth.snapshot().paid()),
            loading || discovering, () -> {
                // Set before loading so initModal and retryLoadPlayers do not start a second
                // discovery.
                discovering = true;
                ShareRecipientDiscovery.load(sharing,
                    ShareRecipientDiscovery.Scope.WORLD, false, this::finishPlayerLoad);
            });
        // People polling runs only in MANAGE with no request pending and a folder to poll.
        if (mode != Mode.MANAGE || loading || sharedFolder == null) return;
        final var latest = sharing.folderPeopleSnapshot(sharedFolder);
        // A changed owner or member list from the cached snapshot is adopted directly instead of
        // waiting for a full people load.
        if (latest != null && (!owner.equals(latest.owner())
                || !members.equals(latest.members()))) {
            owner = latest.owner(); members = latest.members();
            memberPermissions = latest.memberPermissions();
            peopleLoaded = true; refresh(); return;
        }
        // The roster also depends on invitations and the current time, so it can change with no
        // change to members; any difference triggers a rebuild.
        final var current = SharedFolderPeopleRoster.people(sharedFolder,
            owner, members, sharing.invitations(), System.currentTimeMillis());
        if (!current.equals(people)) refresh();
    }

    @Override protected boolean renderPanelShadow() { return false; }

    /**
     * Shown instead of every mode's content until the account is signed in; renderModalContent
     * draws the auth message above it.
     */
    private void buildSignedOut(final SharingAuthService.Snapshot account) {
        final int y = panelY + 112;
        final String label = switch (account.status()) {
            case CHECKING, STARTING -> "Verifying…";
            case WAITING -> "Waiting for browser";
            case ERROR -> "Try again";
            default -> "Verify Minecraft";
        };
        final var signIn = new UiButton(panelX + padding, y,
            panelWidth - padding * 2, buttonHeight, Component.literal(label),
            this::verifyMinecraft, true, UiButton.Style.DEFAULT);
        // Clickable only when signed out or after an error, so a second verification cannot start
        // while one is in progress.
        signIn.active = account.status() == SharingAuthService.Status.SIGNED_OUT
            || account.status() == SharingAuthService.Status.ERROR;
        // In any mode but HOME, this "Close" button returns to HOME instead of leaving the screen
        // (see addCloseButton).
        addModalWidget(signIn); addCloseButton("Close");
        if (mode == Mode.ONE_TIME) addHeaderCloseButton();
    }

    private void buildHome(final SharingAuthService.Snapshot account) {
        final int x = panelX + padding, width = panelWidth - padding * 2;
        // Buttons are 28 px tall and stacked 38 px apart starting 74 px below the panel top.
        int y = panelY + 74;
        addModalWidget(new UiButton(x, y, width, 28, Component.literal(
            "One-time Send"), () -> openPlayers(Mode.ONE_TIME), true,
            UiButton.Style.DEFAULT)); y += 38;
        final String folderLabel = sharedFolder == null
            ? "Create Shared Folder" : "Manage Shared Folder";
        final var folder = new UiButton(x, y, width, 28,
            Component.literal(folderLabel), () -> {
                // An existing shared folder goes straight to MANAGE; otherwise the picker opens in
                // CREATE_FOLDER with a cleared selection.
                if (sharedFolder != null) { mode = Mode.MANAGE; refresh(); }
                else openPlayers(Mode.CREATE_FOLDER);
            }, true, UiButton.Style.DEFAULT);
        addModalWidget(folder);
        y += 38;
        final var party = com.rennotec.client.sharing.PartySyncService.get()
            .snapshot();
        // The party button is added only when a party exists and it belongs to the current
        // network.
        if (party.present() && com.rennotec.client.sharing.PartySyncService.get()
                .onCurrentNetwork()) {
            addModalWidget(new UiButton(x, y, width, 28, Component.literal(
                "Manage Party Folder"), () -> ScreenPopupHost.open(this,
                    new PartySyncScreen(this, waypoint)), true,
                UiButton.Style.DEFAULT));
        }
        // In HOME this button closes the screen.
        addCloseButton("Done");
    }

    private void buildPlayerPicker(final SharingAuthService.Snapshot account) {
        final int x = panelX + padding, width = panelWidth - padding * 2;
        // The footer row sits 24 px tall at the bottom padding edge; the picker ends 32 px above
        // it.
        final int footerY = panelY + panelHeight - padding - 24;
        int pickerY = panelY + 86;
        // When the share-mode toggle is shown, the picker moves down from 86 to 152 px to leave
        // room for it.
        if (canChooseFolderMode()) {
            FolderShareModeControls.build(this, x, panelY + 68, width, SHARE_ICON,
                CONVERT_ICON, mode == Mode.CREATE_FOLDER, !loading,
                account.paid(),
                shared -> selectFolderMode(shared ? Mode.CREATE_FOLDER : Mode.ONE_TIME));
            pickerY = panelY + 152;
        }
        recipients.showAccountStatus(mode == Mode.ONE_TIME);
        recipients.build(this, font, x, pickerY, width,
            footerY - 32, mode != Mode.INVITE, loading,
            discovering && !recipientRefresh.background(), playerLoadFailed, this::refresh,
            this::retryLoadPlayers);
        // In INVITE the left button goes back to MANAGE; in the other picker modes it closes the
        // screen.
        addModalWidget(new UiButton(x, footerY, 84, 24, Component.literal(
            mode == Mode.INVITE ? "Back" : singleFolder() ? "Cancel" : "Close"),
            () -> {
                if (mode == Mode.INVITE) { mode = Mode.MANAGE; refresh(); }
                else closeToParent();
            }));
        final String label = switch (mode) {
            case CREATE_FOLDER -> loading ? "Sharing…"
                : account.paid() ? "Share" : "Set up live sharing";
            case INVITE -> loading ? "Inviting…" : "Send Invite";
            default -> sendButtonLabel();
        };
        final var send = new UiButton(panelX + panelWidth - padding - 150,
            footerY, 150, 24, Component.literal(label), this::sendRecipients);
        // CREATE_FOLDER may be submitted with no recipients, since the folder can be created
        // empty; the other modes need at least one selected player.
        send.active = !loading &&
            (mode == Mode.CREATE_FOLDER || !recipients.selected().isEmpty());
        // INVITE mode gets no leading icon.
        if (mode == Mode.ONE_TIME) send.withLeadingIcon(SHARE_ICON);
        else if (mode == Mode.CREATE_FOLDER) {
            send.withLeadingIcon(SHARE_ICON);
        }
        addModalWidget(send); addHeaderCloseButton();
    }
    private void selectFolderMode(final Mode selectedMode) {
        // Ignored while a request runs or when the mode is already selected; switching clears any
        // notice from the previous mode.
        if (loading || mode == selectedMode) return;
        mode = selectedMode; notice = ""; refresh();
    }
    private void sendRecipients() {
        // HOME and MANAGE have no picker, so the dispatch does nothing for them.
        switch (mode) {
            case ONE_TIME -> sendSelectedPlayers();
            case CREATE_FOLDER -> createFolder();
            case INVITE -> inviteSelected();
            default -> {}
        }
    }

    /**
     * Lays out the MANAGE panel: the invite card and optional suggestion list, the owner row, the
     * visible page of member rows, and the footer. For example, with width 592 (not compact),
     * owner with a paid account and the list collapsed: inviteHeight 56, ownerTop 64+56+36 = 156,
     * rowHeight 48, memberTop 210; with panelHeight 500, footerTop 446 and capacity (446-210-8)/54
     * = 4 rows.
     */
    private void buildManage(final SharingAuthService.Snapshot account) {
        final int x = panelX + 14, width = panelWidth - 28;
        final boolean owned = sharedFolder != null && sharedFolder.owned();
        // Recomputed on every build, so the roster follows invitations and time even when members
        // are unchanged.
        people = SharedFolderPeopleRoster.people(sharedFolder, owner,
            members, sharing.invitations(), System.currentTimeMillis());
        // Below 450 px of content width, controls wrap under the text and rows grow from 48 to 62
        // px.
        final boolean compact = width < 450;
        final boolean showInvite = owned && account.paid();
        final int inviteHeight = showInvite
            ? (compact ? 82 : 56) : 0;
        final int availableHeight = showInvite && availablePlayersExpanded
            ? availableInvites.preferredHeight() + 4 : 0;
        // Without the invite card the owner row starts at 64+0+12 = 76.
        final int ownerTop = 64 + inviteHeight
            + (inviteHeight > 0 ? 36 : 12) + availableHeight;
        final int rowHeight = compact ? 62 : 48, memberTop = ownerTop + rowHeight + 6;
        final int footerTop = panelHeight - 54;
        // At least one row always fits, even in a very short panel.
        final int capacity = Math.max(1,
            (footerTop - memberTop - 8) / (rowHeight + 6));
        // Clamping here lets callers such as confirmRemoveMember set page without bounds checks.
        page = UiListViewport.clampScrollRow(page, people.size(), capacity);
        peopleLayout = new PartyPeopleLayout(ownerTop, rowHeight,
            capacity, 0, page,
            Math.min(people.size(), page + capacity));
        if (showInvite) {
            // In compact layout the field moves 30 px down so it sits under the card's text.
            final int fieldY = panelY + 74 + (compact ? 30 : 0);
            final int buttonWidth = 70, disclosureWidth = 26;
            // Wide layout keeps the field between 120 and 190 px, e.g. width 592 gives 592/3 =
            // 197, capped to 190, and right-aligns field, button and disclosure; compact layout
            // gives the field all the width the other two leave.
            final int fieldWidth = compact
                ? width - buttonWidth - disclosureWidth - 24
                : Math.min(190, Math.max(120, width / 3));
            final int fieldX = compact ? x
                : x + width - fieldWidth - buttonWidth - disclosureWidth - 24;
            inviteUsername = new OffsetEditBox(font, fieldX, fieldY, fieldWidth,
                26, Component.literal("Minecraft username"), 0).withUiChrome()
                .withCompactChrome();
            // The 16-character limit matches the upper bound of the username pattern checked
            // before inviting.
            inviteUsername.setBordered(false); inviteUsername.setMaxLength(16);
            inviteUsername.setHint(Component.literal("Enter Minecraft username…"));
            // Puts back the text captured by refresh or set by the invite callback.
            inviteUsername.setValue(inviteUsernameValue);
            // Keeps the stored value and the button's enabled state in step with each keystroke
            // without rebuilding the panel.
            inviteUsername.setResponder(value -> {
                inviteUsernameValue = value;
                if (inlineInviteButton != null) {
                    inlineInviteButton.active = canSubmitInlineInvite();
                }
            });
            addModalWidget(inviteUsername);
            inlineInviteButton = new UiButton(fieldX + fieldWidth + 8,
                fieldY, buttonWidth, 26,
                Component.literal(loading ? "Inviting…" : "Invite"),
                this::inviteUsername, true, UiButton.Style.PRIMARY)
                .withLeadingIcon(SHARE_ICON);
            inlineInviteButton.active = canSubmitInlineInvite();
            addModalWidget(inlineInviteButton);
            final var disclosure = new UiButton(fieldX + fieldWidth
                + buttonWidth + 16, fieldY, disclosureWidth, 26,
                Component.literal(availablePlayersExpanded ? "v" : ">"),
                this::toggleAvailablePlayers);
            disclosure.active = !loading;
            addModalWidget(disclosure);
            // Focus is handed back to the new field, since the previous one was discarded in the
            // rebuild.
            if (restoreInviteFocus) {
                inviteUsername.setFocused(true); setFocused(inviteUsername);
            }
            if (availablePlayersExpanded) {
                // The suggestion list is placed just under the invite card; its chosen name goes
                // to the same inviteUsername(String) path.
                availableInvites.build(this, x, panelY + 66 + inviteHeight,
                    width - 8, loading, this::inviteUsername);
            }
        }
        for (int index = peopleLayout.from(); index < peopleLayout.to(); index++) {
            final var person = people.get(index); final String username = person.username();
            // Rows get controls only for the owner with a paid account; others see status text
            // from renderPeople.
            if (!owned || !account.paid()) continue;
            final int rowY = panelY + peopleLayout.memberY(index);
            // Pending invitations get a wider "Cancel Invite" button and no permission dropdown;
            // members get a 98 px dropdown placed 8 px left of an 84 px Remove button.
            final int actionWidth = person.pending() ? 110 : 84;
            final int actionX = x + width - 20 - actionWidth;
            final int controlsX = person.pending()
                ? actionX : actionX - 8 - 98;
            final int controlsY = rowY + (compact ? 34 : 12);
            if (!person.pending()) {
                final boolean canEdit = memberCanEdit(username);
                // Starts from memberCanEdit, so a permission change the server has not confirmed
                // yet is already shown.
                final var permission = new UiDropdown<>(controlsX,
                    controlsY,
                    98, 24, List.of("Viewer", "Editor"),
                    canEdit ? "Editor" : "Viewer", value -> value,
                    value -> setFolderPermission(username, "Editor".equals(value)));
                permission.withTextureIcons(SharingPeopleRow::permissionIcon, SharingPeopleRow::permissionIconSize);
                permission.showHeaderIcon(true);
                permission.active = !loading;
                addModalWidget(permission);
            }
            final var action = new UiButton(actionX, controlsY, actionWidth, 24,
                Component.literal(person.pending() ? "Cancel Invite" : "Remove"),
                () -> {
                    if (person.pending()) cancelInvite(person);
                    else confirmRemoveMember(username);
                }, false, UiButton.Style.DANGER).withLeadingIcon(icon("trash16.png"));
            action.active = !loading; addModalWidget(action);
        }
        final int footerY = panelY + panelHeight - 40;
        addModalWidget(new UiButton(x, footerY, 96, 26, Component.literal(
            "Done"), this::closeToParent));
        // Stop Sharing needs only ownership, not a paid account.
        if (sharedFolder != null && sharedFolder.owned()) {
            final var stop = new UiButton(x + width - 146, footerY, 146, 26,
                Component.literal("Stop Sharing"), this::confirmStopSharing,
                true, UiButton.Style.DANGER)
                .withLeadingIcon(WaypointPartyFolderActions.DISBAND_ICON);
            stop.active = !loading; addModalWidget(stop);
        }
        addHeaderCloseButton();
    }

    /**
     * Sizes the MANAGE panel: width is 24 px less than the screen, clamped to 220..620, and height
     * grows 54 px per roster row, counting at most three. For example, with no roster yet, desired
     * height is 360; with two people on a 480 px screen, 468 is cut to 456 and stays within the
     * 360..500 bounds. Because the floor is applied last, the height never drops below 360.
     */
    private void resizeManagePanel() {
        panelWidth = Math.min(620, Math.max(220, width - 24));
        final int rosterRows = Math.min(3, SharedFolderPeopleRoster.people(
            sharedFolder, owner, members, sharing.invitations(),
            System.currentTimeMillis()).size());
        final int desiredHeight = 360 + rosterRows * 54;
        panelHeight = Math.min(500, Math.max(360,
            Math.min(height - 24, desiredHeight)));
        // Centres the resized panel on the screen.
        panelX = (width - panelWidth) / 2;
        panelY = (height - panelHeight) / 2;
    }

    private boolean canSubmitInlineInvite() {
        // Usernames must be 3 to 16 letters, digits or underscores after trimming, so "ab" stays
        // disabled and "Steve_1" enables the button.
        return !loading && sharedFolder != null && sharedFolder.owned()
            && inviteUsernameValue.trim().matches("[A-Za-z0-9_]{3,16}");
    }

    private void inviteUsername() {
        inviteUsername(inviteUsernameValue.trim());
    }
    /**
     * The same checks run here because this is also reached from the suggestion list and the Enter
     * key, not only from the enabled button.
     */
    private void inviteUsername(final String username) {
        if (loading || sharedFolder == null || !sharedFolder.owned()
                || username == null
                || !username.trim().matches("[A-Za-z0-9_]{3,16}")) return;
        final String target = username.trim();
        loading = true; notice = "Inviting " + target + "…"; refresh();
        sharing.invite(sharedFolder, target, result -> {
            // On success the field is emptied, the page reset and peopleLoaded cleared so the next
            // build reloads the roster; on failure the typed name stays and the field is
            // refocused.
            loading = false; notice = result.successful() ? result.value() : result.error();
            if (result.successful()) {
                availableInvites.remove(target); inviteUsernameValue = "";
                restoreInviteFocus = false; peopleLoaded = false; page = 0;
            } else restoreInviteFocus = true;
            // Dropped here so the next rebuild keeps the value and focus chosen above.
            inviteUsername = null;
            refresh();
        });
    }

    private void toggleAvailablePlayers() {
        if (loading) return;
        // Ignored while a request runs; expanding the list lets the next initModal start loading
        // players.
        availablePlayersExpanded = !availablePlayersExpanded; refresh();
    }

    private void inviteSelected() {
        // An invite targets exactly one player; any other selection count is ignored.
        if (loading || recipients.selected().size() != 1) return;
        final String username = recipients.selected().getFirst();
        loading = true; notice = "Inviting " + username + "…"; refresh();
        sharing.invite(sharedFolder, username, result -> {
            loading = false; notice = result.successful() ? result.value() : result.error();
            // A successful invite returns to MANAGE and forces a roster reload.
            if (result.successful()) { recipients.clear(); mode = Mode.MANAGE; peopleLoaded = false; page = 0; }
            refresh();
        });
    }

    private void sendSelectedPlayers() {
        if (loading || recipients.selected().isEmpty()) return; loading = true;
        final var paid = recipients.selectedPatreonRecipients();
        // Shows "Sending…" when the account is paid or every selected recipient is paid, since no
        // credit check is then expected; otherwise it shows a credit check message.
        notice = auth.snapshot().paid() || paid.size() == recipients.selected().size()
            ? "Sending…" : "Checking send availability…"; refresh();
        com.rennotec.client.sharing.SharingCreditService.get().prepare(selection,
            recipients.selected(), paid, result -> {
                // Failures that need a membership open the offer screen; other failures only show
                // their error.
                loading = false; if (!result.successful()) {
                    if (WaypointSendBatch.needsMembership(result)) openSendMembershipOffer();
                    else { notice = result.error(); refresh(); }
                    return;
                }
                // The follow-up popups open only while ScreenPopupHost reports this screen active.
                notice = ""; refresh(); if (!ScreenPopupHost.isActive(this)) return;
                final var plan = result.value();
                // The prepared plan is then resolved in order: membership offer, blocked reason,
                // direct send, or a confirmation popup that sends on accept.
                if (plan.needsMembership()) openSendMembershipOffer();
                else if (!plan.blockedReason().isEmpty()) {
                    notice = plan.blockedReason(); refresh();
                } else if (!plan.requiresConfirmation()) sendQuoted(plan);
                else ScreenPopupHost.open(this, new CreditSendConfirmScreen(this, plan,
                    () -> sendQuoted(plan)));
            });
    }
    private void openSendMembershipOffer() {
        notice = ""; refresh();
        // The offer opens only while this screen is still active.
        if (ScreenPopupHost.isActive(this)) MembershipOfferScreen.open(this,
            MembershipOffer.ONE_TIME, selectionSummary(), "");
    }
    private void sendQuoted(
        final com.rennotec.client.sharing.SharingCreditService.Plan plan
    ) {
        loading = true; notice = "Sending…"; refresh();
        WaypointSendBatch.send(plan, batch -> {
            loading = false;
            // A fully sent batch closes the screen; a partial one keeps only the still-pending
            // recipients selected so the user can retry them.
            if (batch.allSent()) {
                if (ScreenPopupHost.isActive(this)) closeToParent();
                return;
            }
            recipients.retainSelected(batch.pending());
            notice = batch.notice(singleFolder());
            refresh();
            // With progress passed in, the offer can describe how much of the batch already went
            // out.
            if (batch.needsMembership() && ScreenPopupHost.isActive(this)) {
                MembershipOfferScreen.open(this, MembershipOffer.ONE_TIME,
                    selectionSummary(), batch.progress());
            }
        });
    }
    private String selectionSummary() {
        // For example, three waypoints give "3 waypoints ready"; a single folder wins over the
        // count.
        return singleFolder() ? "Your folder is ready"
            : selection.size() == 1 ? "Your waypoint is ready" : selection.size() + " waypoints ready";
    }
    private String sendButtonLabel() {
        return WaypointSharePresentation.sendButtonLabel(
            loading, recipients.selected().size());
    }

    private void createFolder() {
        if (loading) return;
        // Without a paid account no request is made; the membership offer is shown with the
        // selected count instead.
        if (!auth.snapshot().paid()) {
            MembershipOfferScreen.open(this, MembershipOffer.LIVE_FOLDER,
                selectionSummary(),
                recipients.selected().size() + " players selected · Your local folder stays unchanged until you share.");
            return;
        }
        loading = true; notice = "Creating Shared Folder…"; refresh();
        sharing.createSharedFolder(waypoint, recipients.selected(),
            WaypointSharingCodec.AppearancePolicy.SHARE_APPEARANCE, result -> {
                // Re-read whatever the outcome, so a partially created folder is still picked up.
                sharedFolder = sharing.sharedFolderFor(waypoint);
                if (result.successful()) {
                    recipients.clear();
                    peopleLoaded = false;
                    // A successful create asks the parent list to refresh and switches to MANAGE
                    // through finishAction.
                    if (parent instanceof WaypointListScreen list)
                        list.requestRefresh();
                }
                finishAction(result, Mode.MANAGE);
            });
    }

    private void confirmStopSharing() {
        ScreenPopupHost.open(this, new StyledConfirmPopupScreen(this,
            Component.literal("Stop Sharing"), Component.literal(
                "Everyone keeps a local copy, but this folder will stop syncing and will be removed from the backend."),
            confirmed -> {
                // No refresh is queued here, so buttons keep their old state until the callback
                // refreshes.
                if (!confirmed) return; loading = true;
                sharing.stopSharing(sharedFolder, result -> {
                    // finishAction switches to HOME on success; the screen then closes, so the
                    // HOME view is not normally left visible.
                    finishAction(result, Mode.HOME);
                    if (result.successful()) {
                        sharedFolder = null;
                        if (parent instanceof WaypointListScreen list)
                            list.requestRefresh();
                        closeToParent();
                    }
                });
            }, Component.literal("Stop Sharing"), Component.literal("Keep Sharing")));
    }

    private void openPlayers(final Mode nextMode) {
        // Starts a picker mode from scratch: selection and suggestions are emptied and
        // playersLoaded cleared, so the next initModal starts discovery.
        mode = nextMode; page = 0; recipients.clear();
        recipients.setAvailable(List.of()); playersLoaded = false; notice = ""; refresh();
    }
    private void loadPlayers() {
        discovering = true; playerLoadFailed = false;
        // Cached recent players fill the picker at once, before the slower discovery below
        // replaces them.
        final var recent = sharing.recentPlayers(false);
        if (!recent.isEmpty()) {
            discoveredPlayers = recent.stream()
                .map(WaypointSharingService.Player::username).toList();
            recipients.setPlayerEntitlements(recent);
            // INVITE offers only players not already members or in the roster; other modes offer
            // everyone discovered.
            recipients.setAvailable(mode == Mode.INVITE
                ? availableInvitees() : discoveredPlayers);
            refreshAvailableInvites();
        }
        refresh();
        ShareRecipientDiscovery.load(sharing,
            ShareRecipientDiscovery.Scope.WORLD, false, this::finishPlayerLoad);
    }

    /**
     * Manual retry passes true where the automatic loads pass false, and does nothing while
     * anything else is loading.
     */
    private void retryLoadPlayers() {
        if (loading || discovering) return;
        discovering = true; playerLoadFailed = false; refresh();
        ShareRecipientDiscovery.load(sharing,
            ShareRecipientDiscovery.Scope.WORLD, true, this::finishPlayerLoad);
    }

    private void finishPlayerLoad(
        final WaypointSharingService.Result<List<WaypointSharingService.Player>> result
    ) {
        // recipientRefresh decides whether this result needs a rebuild, so quiet background loads
        // do not reset the panel.
        final boolean rebuild = recipientRefresh.finished(result);
        discovering = false;
        playersLoaded = true; playerLoadFailed = !result.successful();
        // On failure entitlements are cleared but the previously shown names stay available.
        recipients.setPlayerEntitlements(
            result.successful() ? result.value() : List.of());
        if (result.successful()) {
            discoveredPlayers = result.value().stream()
                .map(WaypointSharingService.Player::username).toList();
            refreshAvailableInvites();
            recipients.setAvailable(mode == Mode.INVITE
                ? availableInvitees() : discoveredPlayers);
        }
        // Rebuilds only when needed and while this screen is still active.
        if (rebuild && ScreenPopupHost.isActive(this)) refresh();
    }

    private void loadPeople() {
        // Without a shared folder there are no people to load, and the loading flag is left
        // untouched.
        if (sharedFolder == null) return; loading = true;
        notice = "Loading folder people…"; refresh();
        sharing.loadFolderPeople(sharedFolder, result -> {
            // peopleLoaded is set even on failure, so a failed load is not retried automatically
            // on every rebuild.
            loading = false; peopleLoaded = true; if (result.successful()) {
                owner = result.value().owner(); members = result.value().members();
                memberPermissions = result.value().memberPermissions(); notice = "";
            } else notice = result.error(); refresh();
        });
    }

    private void confirmRemoveMember(final String username) {
        ScreenPopupHost.open(this, new StyledConfirmPopupScreen(this,
            Component.literal("Remove " + username + "?"), Component.literal(
                "They will keep a local copy, but will no longer receive shared-folder updates."),
            confirmed -> {
                if (!confirmed) return; loading = true; notice = "Removing " + username + "…";
                refresh(); sharing.removeMember(sharedFolder, username, result -> {
                    loading = false; notice = result.successful() ? result.value() : result.error();
                    if (result.successful()) {
                        // The removed member is dropped from the local list case-insensitively,
                        // without a reload.
                        members = members.stream().filter(member -> !member.equalsIgnoreCase(username)).toList();
                        // Uses the pre-removal roster size; buildManage clamps the page again,
                        // e.g. page 5 with four people left becomes 3, then is clamped to the
                        // capacity.
                        page = Math.min(page, Math.max(0, people.size() - 1));
                    }
                    refresh();
                });
            }, Component.literal("Remove Player"), Component.literal("Keep Player")));
    }

    /**
     * Static variant for callers outside this screen; it does nothing unless the waypoint maps to
     * a folder the user owns, reports the result as a toast, and runs onSuccess only after a
     * successful stop.
     */
    static void confirmStopSharing(
        final Screen parent, final Waypoint waypoint, final Runnable onSuccess
    ) {
        final var sharing = WaypointSharingService.get();
        final var folder = sharing.sharedFolderFor(waypoint);
        if (folder == null || !folder.owned()) return;
        ScreenPopupHost.open(parent, new StyledConfirmPopupScreen(parent,
            Component.literal("Stop Sharing"), Component.literal(
                "Everyone keeps a local copy, but this folder will stop syncing and will be removed from the backend."),
            confirmed -> {
                if (!confirmed) return;
                sharing.stopSharing(folder, result -> {
                    WaypointsClient.toast(result.successful()
                        ? result.value() : result.error());
                    if (result.successful() && onSuccess != null) onSuccess.run();
                });
            }, Component.literal("Stop Sharing"), Component.literal("Keep Sharing")));
    }

    /**
     * The mode changes only on success, so a failed action stays on the current view with its
     * error shown.
     */
    private void finishAction(final WaypointSharingService.Result<String> result, final Mode successMode) {
        loading = false; notice = result.successful() ? result.value() : result.error();
        if (result.successful()) mode = successMode; refresh();
    }
    private void verifyMinecraft() {
        // The immediate refresh shows the new auth status; the callback refreshes again when
        // authentication completes.
        auth.retryMinecraftAuthentication(this::refresh); refresh();
    }

    private void addCloseButton(final String label) {
        // Bottom-right 90 px button: in HOME it closes the screen, in every other mode it returns
        // to HOME.
        addModalWidget(new UiButton(panelX + panelWidth - padding - 90, panelY + panelHeight - padding - buttonHeight, 90, buttonHeight,
            Component.literal(label), mode == Mode.HOME ? this::closeToParent : () -> { mode = Mode.HOME; refresh(); }));
    }

    private void addHeaderCloseButton() {
        // 16×16 icon button at the panel's top-right that always closes to the parent, whatever
        // the mode.
        addModalWidget(new UiTextureButton(panelX + panelWidth - 22,
            panelY + 4, 16, 16, Component.literal("Close"),
            () -> CLOSE_ICON, 10, 3, this::closeToParent)
            .withIconTint(() -> 0xFFBFC7D0));
    }

    @Override protected boolean submitOnEnter() {
        // Enter submits in MANAGE only while the invite field is focused; in picker modes it
        // submits when idle and either a username is being typed or, in ONE_TIME, someone is
        // selected.
        return mode == Mode.MANAGE && inviteUsername != null
                && inviteUsername.isFocused()
            || isPlayerPicker() && !loading && (recipients.enteringUsername()
                || mode == Mode.ONE_TIME && !recipients.selected().isEmpty());
    }

    @Override protected void submitModal() {
        // MANAGE submits the inline invite, whose own checks drop invalid names; a username being
        // typed is added to the picker before anything is sent.
        if (mode == Mode.MANAGE) inviteUsername();
        else if (recipients.enteringUsername()) recipients.addUsername();
        else sendRecipients();
    }

    /**
     * Deferred to the client thread with execute, so service callbacks can call it from any
     * thread; each call rebuilds every widget.
     */
    private void refresh() {
        final var client = Minecraft.getInstance(); if (client == null) return;
        client.execute(() -> {
            // Open menus are closed because their dropdown widgets are about to be replaced.
            UiDropdown.closeAnyMenu(); recipients.rememberFocus();
            // Text and focus are read when the rebuild runs, not when it was requested; setting
            // the field to null beforehand skips this capture.
            if (inviteUsername != null) {
                inviteUsernameValue = inviteUsername.getValue();
                restoreInviteFocus = inviteUsername.isFocused();
            }
            inviteUsername = null; inlineInviteButton = null;
            clearWidgets(); initModal();
        });
    }

    @Override protected void renderModalHeaderTitle(final GuiGraphics graphics) {
        // MANAGE shows a folder icon with the title; ONE_TIME, and the modes that show the share
        // toggle, show the share icon; all others use the default title.
        if (mode == Mode.MANAGE) {
            final int x = panelX + 14;
            WaypointListRenderUtil.blitTintedScaledIcon(graphics,
                icon("folder_closed.png"), x, panelY + 4, 16, 16, 16,
                0xFF78B8FF);
            graphics.drawString(font, title, x + 22, panelY + 8,
                0xFFEAEAEA, false); return;
        }
        if (mode != Mode.ONE_TIME && !canChooseFolderMode()) {
            super.renderModalHeaderTitle(graphics); return;
        }
        final int iconX = panelX + padding, iconY = panelY + 4;
        GuiCompat.blit(graphics, SHARE_ICON, iconX, iconY,
            0, 0, 16, 16, 16, 16, 0xFF5EA4FF);
        graphics.drawString(font, Component.literal(screenTitle(selection)),
            iconX + 22, panelY + 8, 0xFFEAEAEA, false);
    }

    @Override protected void renderModalContent(final GuiGraphics graphics, final int mouseX, final int mouseY, final float deltaTicks) {
        final var account = auth.snapshot(); final int x = mode == Mode.MANAGE ? panelX + 14 : panelX + padding;
        final int width = mode == Mode.MANAGE ? panelWidth - 28
            : panelWidth - padding * 2;
        // Signed out, only the auth message is drawn, up to four lines.
        if (account.status() != SharingAuthService.Status.SIGNED_IN) {
            drawWrapped(graphics, account.message(), x, panelY + 48, width, 0xFFBFC7D0, 4); return;
        }
        final String description = switch (mode) {
            case HOME -> "Send once, synchronize a durable folder, or manage your Hoplite Party Folder.";
            case ONE_TIME -> "Send "
                + (singleFolder() ? "this folder"
                    : selection.size() == 1 ? "this waypoint"
                    : selection.size() + " waypoints")
                + " to players in this world. Enter a username or choose below.";
            case CREATE_FOLDER -> "Limit: 100 items, including the root folder and groups.";
            case INVITE -> "Invite someone in this world by exact username, or choose from local suggestions.";
            case MANAGE -> sharedFolder != null && sharedFolder.owned()
                ? (owner.isBlank() ? "Manage access to this folder."
                    : "Owner: " + owner + " / Manage folder access.")
                : "This folder is synchronized. Only its owner can invite players or stop sharing.";
        };
        drawWrapped(graphics, description, x, panelY + 38, width, 0xFFBFC7D0, 2);
        if (isPlayerPicker()) {
            // The pricing rule is shown to unpaid accounts outside INVITE: always in
            // CREATE_FOLDER, and in ONE_TIME only when the credit policy is enabled.
            if (!account.paid() && mode != Mode.INVITE
                    && (mode == Mode.CREATE_FOLDER
                        || com.rennotec.client.sharing
                            .SharingCreditPolicy.enabled())) {
                final String rule = mode == Mode.CREATE_FOLDER
                    ? "Live sync needs a paid owner. Invited players join free."
                    : "Patreon recipients are free · Other sends show the credit cost before you confirm";
                graphics.drawString(font,
                    font.plainSubstrByWidth(rule, width), x,
                    panelY + (canChooseFolderMode() ? 132 : 68), 0xFFBFC7D0, false);
            }
            recipients.render(graphics, font);
        }
        // Drawn under the same conditions buildManage uses to build the suggestion list.
        if (mode == Mode.MANAGE && availablePlayersExpanded
                && sharedFolder != null && sharedFolder.owned()
                && account.paid()) availableInvites.render(graphics, font,
            discovering && !recipientRefresh.background(), playerLoadFailed);
        if (mode == Mode.MANAGE && peopleLayout != null) renderPeople(graphics, x, width);
        if (!notice.isBlank()) {
            // Placed higher in MANAGE to clear its taller footer; notices starting with "Could" or
            // containing "required" or "maximum" draw in the error colour.
            drawWrapped(graphics, notice, x, panelY + panelHeight - (mode == Mode.MANAGE ? 72 : 62), width,
                notice.startsWith("Could") || notice.contains("required") || notice.contains("maximum") ? 0xFFFF9A9A : 0xFFBFC7D0, 2);
        }
    }

    private boolean memberCanEdit(final String username) {
        // A pending choice wins over server data; otherwise the name is matched
        // case-insensitively, and an unknown member counts as an editor.
        final Boolean pending = pendingPermissionChanges.get(permissionKey(username));
        if (pending != null) return pending;
        return memberPermissions.entrySet().stream()
            .filter(entry -> entry.getKey().equalsIgnoreCase(username))
            .map(Map.Entry::getValue).findFirst().orElse(true);
    }

    private void setFolderPermission(final String username, final boolean edit) {
        // Choosing the already effective value sends nothing.
        if (memberCanEdit(username) == edit) return;
        final String key = permissionKey(username);
        // The pending value is stored before the rebuild, so the dropdown shows the new choice at
        // once.
        pendingPermissionChanges.put(key, edit); notice = ""; refresh();
        flushFolderPermission(username, key);
    }

    /**
     * Sends the latest pending value for one member, one request at a time. If the choice changes
     * while a request is in flight, the newer value stays pending and is sent once the current
     * request succeeds. For example, Editor to Viewer sends false; switching back to Editor
     * meanwhile stores true; when false succeeds, true still differs from it, so true is sent
     * next.
     */
    private void flushFolderPermission(
        final String username, final String key
    ) {
        if (permissionRequestsInFlight.contains(key)) return;
        final Boolean requested = pendingPermissionChanges.get(key);
        if (requested == null) return;
        permissionRequestsInFlight.add(key);
        sharing.setFolderPermission(sharedFolder, username, requested, result -> {
            permissionRequestsInFlight.remove(key);
            if (result.successful()) {
                setLocalPermission(username, requested);
                if (requested.equals(pendingPermissionChanges.get(key))) {
                    pendingPermissionChanges.remove(key);
                }
                notice = "";
                flushFolderPermission(username, key);
            } else {
                // A failed request drops the pending choice and clears peopleLoaded, so the next
                // build reloads server permissions.
                pendingPermissionChanges.remove(key);
                peopleLoaded = false;
                notice = result.error();
            }
            refresh();
        });
    }

    private void setLocalPermission(
        final String username, final boolean edit
    ) {
        final Map<String, Boolean> updated = new HashMap<>(memberPermissions);
        // Every casing of the name is removed first, so each member has one entry; the result is
        // kept immutable.
        updated.keySet().removeIf(name -> name.equalsIgnoreCase(username));
        updated.put(username, edit);
        memberPermissions = Map.copyOf(updated);
    }

    private static String permissionKey(final String username) {
        // A null username maps to the empty key.
        return username == null ? "" : username.toLowerCase(java.util.Locale.ROOT);
    }

    private void cancelInvite(
        final SharedFolderPeopleRoster.Person person
    ) {
        // A cancel is ignored while any other request runs.
        if (loading) return;
        loading = true; refresh();
        sharing.cancelInvitation(person.invitation(), result -> {
            loading = false;
            notice = result.successful() ? result.value() : result.error();
            if (result.successful()) {
                people = people.stream()
                    .filter(value -> !value.username()
                        .equalsIgnoreCase(person.username())).toList();
                // Suggestions are recomputed after the roster changes, so the list follows the
                // shorter roster.
                refreshAvailableInvites();
            }
            refresh();
        });
    }

    private List<String> availableInvitees() {
        // Discovered names, minus members and anyone already in the roster (pending invitations
        // included), all compared case-insensitively.
        return discoveredPlayers.stream()
            .filter(name -> members.stream()
                .noneMatch(member -> member.equalsIgnoreCase(name)))
            .filter(name -> people.stream()
                .noneMatch(person -> person.username()
                    .equalsIgnoreCase(name))).toList();
    }

    private void refreshAvailableInvites() {
        availableInvites.setPlayers(availableInvitees());
    }

    /**
     * Draws the invite card background behind the widgets from buildManage (same 450 px threshold
     * and 82 or 56 px heights), then the people count, owner row, visible member rows and
     * scrollbar.
     */
    private void renderPeople(final GuiGraphics graphics, final int x, final int width) {
        final boolean owned = sharedFolder != null && sharedFolder.owned();
        final long pending = people.stream()
            .filter(SharedFolderPeopleRoster.Person::pending).count();
        final boolean showInvite = owned && auth.snapshot().paid();
        if (showInvite) {
            final int cardY = panelY + 58; final int cardHeight = width < 450 ? 82 : 56;
            graphics.fill(x, cardY, x + width, cardY + cardHeight, 0x70303030);
            GuiCompat.renderOutline(graphics, x, cardY, width, cardHeight, 0x30FFFFFF);
            WaypointListRenderUtil.blitTintedScaledIcon(graphics, SHARE_ICON,
                x + 12, cardY + 19, 18, 18, 16, 0xFFEAEAEA);
            graphics.drawString(font, "Invite Player", x + 42, cardY + 12,
                0xFFEAEAEA, false);
            graphics.drawString(font, "Invite by username.", x + 42,
                cardY + 30, 0xFFBFC7D0, false);
        }
        // The count adds one for the owner, who is not in members.
        graphics.drawString(font, "People (" + (members.size() + 1) + ")"
            + (pending > 0 ? "  ·  " + pending + " pending" : ""),
            x, panelY + peopleLayout.rowTop() - 18, 0xFFEAEAEA, false);
        SharingPeopleRow.render(graphics, font, x,
            panelY + peopleLayout.rowTop(), width - 8,
            peopleLayout.rowHeight(), owner.isBlank() ? "Loading owner..." : owner,
            owned ? "Owner (You)" : "Owner", false, true, false);
        for (
            int index = peopleLayout.from(); index < peopleLayout.to();
            index++
        ) {
            final var person = people.get(index);
            // For the owner the status text is left blank, since the dropdown built for each row
            // already shows the permission.
            SharingPeopleRow.render(graphics, font, x,
                panelY + peopleLayout.memberY(index), width - 8,
                peopleLayout.rowHeight(), person.username(),
                person.pending() ? "Invitation pending"
                    : owned ? "" : memberCanEdit(person.username())
                        ? "Editor" : "Viewer", owned, false, false,
                owned ? 208 : 0);
        }
        // With an empty roster, the loading flag decides between a loading message and an
        // empty-state message.
        if (people.isEmpty()) {
            graphics.drawString(font, loading ? "Loading people..."
                : "No members or invitations yet", x + 8,
                panelY + peopleLayout.memberY(peopleLayout.from()) + 6,
                0xFFBFC7D0, false);
        }
        final var thumb = UiListViewport.scrollbarThumb(
            peopleTop(), peopleHeight(), peopleLayout.capacity(),
            people.size(), page, 18);
        // The track and thumb are drawn only when scrollbarThumb returns a thumb.
        if (thumb != null) {
            final int trackX = x+width-3;
            graphics.fill(trackX, peopleTop(), trackX + 2,
                peopleTop()+peopleHeight(), 0x503A4658);
            graphics.fill(trackX, thumb.y(), trackX + 2,
                thumb.y()+thumb.height(), 0xFF718198);
        }
        // Same offset as footerTop in buildManage, so the line sits just above the footer buttons.
        final int footerLine = panelY + panelHeight - 54; graphics.hLine(x, x + width, footerLine, 0x30FFFFFF);
    }

    private int peopleTop() {
        // Screen y of the first visible member row.
        return panelY + peopleLayout.memberY(peopleLayout.from());
    }

    private int peopleHeight() {
        // Height of the scroll area: capacity rows of rowHeight plus 4 px each.
        return peopleLayout.capacity()*(peopleLayout.rowHeight()+4);
    }

    private boolean peopleClick(final double x, final double y) {
        // The scrollbar is active only in MANAGE when there are more people than rows that fit.
        if (mode!=Mode.MANAGE||peopleLayout==null||
            people.size()<=peopleLayout.capacity())return false;
        if (!UiListViewport.scrollbarTrackContains(x,y,
            panelX+panelWidth-17,peopleTop(),peopleHeight(),5)) return false;
        final var thumb = UiListViewport.scrollbarThumb(peopleTop(),
            peopleHeight(),peopleLayout.capacity(),people.size(),page,18);
        // Grabbing the thumb keeps the pointer's offset inside it; clicking the bare track centres
        // the thumb under the pointer.
        peopleGrab = y >= thumb.y()&&y <= thumb.y()+thumb.height()
            ? y-thumb.y() : thumb.height()/2d;
        // The click counts as the first drag step, so the list jumps at once.
        draggingPeople=true; peopleDrag(y); return true;
    }

    private void peopleDrag(final double y) {
        final int next = UiListViewport.scrollRowForScrollbarClick(
            y,peopleGrab,peopleTop(),peopleHeight(),peopleLayout.capacity(),
            people.size(),18);
        // Rebuilds only when the first visible row actually changes.
        if (next!=page){page=next;refresh();}
    }

    private boolean isPlayerPicker() {
        return mode == Mode.ONE_TIME || mode == Mode.CREATE_FOLDER
            || mode == Mode.INVITE;
    }

    private boolean canChooseFolderMode() {
        // Offered only for one folder that is not a draft and not yet shared, and in both ONE_TIME
        // and CREATE_FOLDER so the toggle stays visible while switching between them.
        return singleFolder() && !SharedFolderDraftService.isDraft(waypoint)
            && sharedFolder == null && (mode == Mode.ONE_TIME
                || mode == Mode.CREATE_FOLDER);
    }

    private boolean singleFolder() {
        return WaypointSharePresentation.singleFolder(selection);
    }

    @Override protected void renderModalOverlay(final GuiGraphics graphics, final int mouseX, final int mouseY) {
        UiDropdown.renderGlobalMenu(graphics, mouseX, mouseY);
    }

    @Override public boolean mouseScrolled(final double mouseX, final double mouseY, final double scrollX, final double scrollY) {
        // The wheel is tried on the open dropdown menu, the suggestion list, the roster area and
        // the picker, in that order; the first taker consumes it.
        if (UiDropdown.handleGlobalScroll(
            mouseX / screenScale, mouseY / screenScale, scrollY)) return true;
        if (mode == Mode.MANAGE && availablePlayersExpanded
                && availableInvites.scroll(mouseX / screenScale,
                    mouseY / screenScale, scrollY)) {
            refresh();
            return true;
        }
        if (mode==Mode.MANAGE&&peopleLayout!=null&&UiListViewport.contains(
            mouseX/screenScale,mouseY/screenScale,panelX+14,peopleTop(),
            panelWidth-28,peopleHeight())){
            final int next=UiListViewport.scrollRowByWheel(page,scrollY,
                people.size(),peopleLayout.capacity());
            if(next!=page){page=next;refresh();}
            return true;
        }
        if (isPlayerPicker() && recipients.scroll(mouseX / screenScale,
            mouseY / screenScale, scrollY)) return true;
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override public boolean mouseClicked(final MouseButtonEvent click, final boolean doubled) {
        if (click != null) {
            // The dropdown gets a copy of the event in scaled coordinates; the other handlers get
            // the divided x and y directly.
            final MouseButtonEvent scaled = new MouseButtonEvent(
                click.x() / screenScale, click.y() / screenScale, click.buttonInfo());
            if (UiDropdown.handleGlobalClick(scaled)) return true;
        }
        // Past the dropdown, only the legacy primary button (0) is routed to the lists and
        // scrollbar.
        if (click != null && SdlInputCompat.legacyMouseButton(click) == 0
                && availablePlayersExpanded && availableInvites.click(
                    click.x() / screenScale, click.y() / screenScale)) {
            return true;
        }
        if (click!=null&&SdlInputCompat.legacyMouseButton(click)==0&&
            peopleClick(click.x()/screenScale,click.y()/screenScale)) {
            return true;
        }
        if (click != null && SdlInputCompat.legacyMouseButton(click) == 0
                && isPlayerPicker() && recipients.click(click.x() / screenScale,
                    click.y() / screenScale)) {
            return true;
        }
        return super.mouseClicked(click, doubled);
    }

    @Override public boolean keyPressed(final KeyEvent input) {
        // While a dropdown menu is open, this key only closes the menu and does not reach the
        // screen.
        if (input != null && input.key() == 41 && UiDropdown.isAnyMenuOpen()) {
            UiDropdown.closeAnyMenu(); return true;
        }
        return super.keyPressed(input);
    }

    @Override public boolean mouseDragged(final MouseButtonEvent click, final double deltaX, final double deltaY) {
        if (
            click!=null&&SdlInputCompat.legacyMouseButton(click)==0
                && availablePlayersExpanded
        ) {
            // Dragging in the suggestion list rebuilds the panel, since widget positions follow
            // its scroll.
            if (availableInvites.drag(click.y() / screenScale)) {
                refresh();
                return true;
            }
        }
        if (click!=null&&SdlInputCompat.legacyMouseButton(click)==0&&
            draggingPeople){peopleDrag(click.y()/screenScale);return true;}
        if (click != null && SdlInputCompat.legacyMouseButton(click) == 0
                && isPlayerPicker() && recipients.drag(click.y() / screenScale)) {
            return true;
        }
        return super.mouseDragged(click, deltaX, deltaY);
    }

    @Override public boolean mouseReleased(final MouseButtonEvent click) {
        // The suggestion list is asked first, even when collapsed; each handler returns true only
        // when it ends a drag of its own.
        if (click != null && SdlInputCompat.legacyMouseButton(click) == 0
                && availableInvites.release()) return true;
        if(click!=null&&SdlInputCompat.legacyMouseButton(click)==0&&
            draggingPeople){draggingPeople=false;return true;}
        if (click != null && SdlInputCompat.legacyMouseButton(click) == 0
                && recipients.release()) return true;
        return super.mouseReleased(click);
    }

    private static Identifier icon(final String fileName) {
        // All icons load from the mod's GUI icon texture folder.
        return CompatId.of("rennotec","textures/gui/icons/" + fileName);
    }

    /**
     * Static so the constructor can call it before instance fields exist; it passes the draft and
     * already-shared flags for the single selected waypoint.
     */
    private static String screenTitle(
        final List<Waypoint> selection
    ) {
        final var waypoint = selection != null && selection.size() == 1
            ? selection.get(0) : null;
        return WaypointSharePresentation.title(selection,
            SharedFolderDraftService.isDraft(waypoint),
            waypoint != null && WaypointSharingService.get()
                .sharedFolderFor(waypoint) != null);
    }

    private void drawWrapped(final GuiGraphics graphics, final String text, final int x, final int y, final int maxWidth, final int color, final int maxLines) {
        // Text is wrapped to maxWidth; lines past maxLines are dropped, and lines are spaced
        // lineHeight plus 2 px.
        final var lines = font.split(Component.literal(text), maxWidth);
        for (int i = 0; i < Math.min(lines.size(), maxLines); i++) {
            graphics.drawString(font, lines.get(i), x, y + i * (font.lineHeight + 2), color, false);
        }
    }
}
