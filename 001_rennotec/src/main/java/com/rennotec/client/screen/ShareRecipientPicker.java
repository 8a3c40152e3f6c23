/*
 * Builds and runs the recipient part of a modal screen: a search box, an add or invite button, a
 * refresh button, optional party filter tabs and a scrollable list of player rows. build adds
 * fresh widgets to the host each time it is called, carrying over query, scroll, filter and focus
 * kept in fields. Rows are made once per build for every candidate, and updateRows then only
 * shows, hides and positions them for the current query, filter and scroll position. The host
 * forwards wheel, click, drag and release events to the matching methods, and several actions call
 * the host's refresh callback when selection or loading state changes.
 */
package com.rennotec.client.screen;

import com.rennotec.client.hoplite.HoplitePartyIntegration;
import com.rennotec.client.sharing.WaypointSharingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

final class ShareRecipientPicker {
    private static final int ROW_HEIGHT = 34;
    private static final int ROW_GAP = 3;
    /**
     * Vertical distance between row tops: 34 + 3 = 37 pixels.
     */
    private static final int ROW_STRIDE = ROW_HEIGHT + ROW_GAP;

    private final ShareRecipientSelection selection = new ShareRecipientSelection();
    private final List<SharePlayerRowButton> rows = new ArrayList<>();
    private ScaledModalScreen host;
    private EditBox search;
    private UiButton add;
    private String query = "";
    private Runnable refresh;
    private Consumer<String> directUsernameSubmit;
    private boolean multiple;
    private boolean busy;
    private boolean discovering;
    private boolean failed;
    private boolean focusInput;
    private boolean hoplite;
    private boolean partyFilters;
    private boolean showAccountStatus;
    /**
     * Lowercased username mapped to its paid flag; a missing name shows as "Status unknown".
     */
    private final Map<String, Boolean> playerEntitlements = new HashMap<>();
    private boolean loadingFriends;
    private boolean requestedFriends;
    private ShareRecipientFilter filter = ShareRecipientFilter.ALL;
    private final PillIndicator filterIndicator = new PillIndicator();
    private int x, y, width, listY, listHeight, visibleRows, scrollRow;
    private boolean dragging;
    private double grabOffset;

    ShareRecipientPicker partyFilters(boolean enabled) {
        partyFilters = enabled;
        return this;
    }

    void setAvailable(List<String> usernames) {
        selection.setAvailable(usernames);
    }

    void showAccountStatus(boolean show) {
        showAccountStatus = show;
    }

    void setPlayerEntitlements(List<WaypointSharingService.Player> players) {
        playerEntitlements.clear();
        for (WaypointSharingService.Player player : players) {
            playerEntitlements.put(player.username().toLowerCase(Locale.ROOT), player.paid());
        }
    }

    private String accountStatus(String username) {
        if (!showAccountStatus) {
            return "";
        }
        Boolean paid = playerEntitlements.get(username.toLowerCase(Locale.ROOT));
        return paid == null ? "Status unknown" : paid ? "Patreon" : "Free user";
    }

    List<String> selected() {
        return selection.selected();
    }

    /**
     * Only recipients whose flag is exactly true count; names with unknown status are left out.
     */
    Set<String> selectedPatreonRecipients() {
        return selected().stream()
                .filter(username -> Boolean.TRUE.equals(
                        playerEntitlements.get(username.toLowerCase(Locale.ROOT))))
                .collect(Collectors.toUnmodifiableSet());
    }

    void retainSelected(List<String> usernames) {
        selection.retain(usernames);
    }

    /**
     * Leaves the filter tab and entitlement data as they were.
     */
    void clear() {
        selection.clear();
        query = "";
        scrollRow = 0;
    }

    ShareRecipientPicker directUsernameSubmit(Consumer<String> submit) {
        directUsernameSubmit = submit;
        return this;
    }

    /**
     * partyFilters must be set before this call, since it decides whether the tabs are built.
     */
    void build(ScaledModalScreen host, Font font, int x, int y, int width, int listBottom,
            boolean multiple, boolean busy, boolean discovering, boolean failed,
            Runnable refresh, Runnable rediscover) {
        this.x = x;
        this.host = host;
        this.y = y;
        this.width = width;
        this.multiple = multiple;
        this.busy = busy;
        this.discovering = discovering;
        this.failed = failed;
        this.refresh = refresh;
        this.hoplite = partyFilters && HoplitePartyIntegration.active();
        // Without tabs the filter resets to ALL, so a hidden tab choice cannot hide rows.
        if (!hoplite) {
            this.filter = ShareRecipientFilter.ALL;
        }
        // The search box is recreated on each build, so focus from the old box, or a request from
        // addUsername or rememberFocus, is carried over to the new one.
        boolean wasFocused = focusInput || (search != null && search.isFocused());
        focusInput = false;
        int buttonWidth = directUsernameSubmit != null ? 124 : 103;
        search = SearchEditBoxFactory.create(font, x, y + 15, width - buttonWidth - 6, 24,
                Component.literal("Player username"));
        search.setHint(Component.literal("Username or search…"));
        search.setValue(query);
        search.setEditable(!busy);
        // The responder updates the query and the visible rows live, without a rebuild.
        search.setResponder(value -> {
            query = value != null ? value : "";
            scrollRow = 0;
            updateRows();
            // Reads the field, so it reaches the button created below in this same build.
            this.add.active = !busy && ShareRecipientSelection.validUsername(query);
        });
        host.addModalWidget(search);
        if (wasFocused) {
            host.setFocused(search);
        }

        add = new UiButton(x + width - buttonWidth, y + 15, buttonWidth, 24,
                Component.literal(
                        directUsernameSubmit != null ? "Send Invite" : "Add username"),
                this::addUsername);
        if (directUsernameSubmit != null) {
            add.withLeadingIcon(SharingInvitationButton.OUTGOING_ICON);
        }
        add.active = !busy && ShareRecipientSelection.validUsername(query);
        host.addModalWidget(add);

        UiButton reload = new UiButton(x + width - 66, y + 46, 66, 18,
                Component.literal((discovering || loadingFriends) ? "Loading…" : "Refresh"), () -> {
                    // On the Friends tab a refresh also reloads the friend list before
                    // rediscovering players.
                    if (hoplite && filter == ShareRecipientFilter.FRIENDS) {
                        refreshFriends();
                    }
                    rediscover.run();
        });
        reload.active = !busy && !discovering && !loadingFriends;
        host.addModalWidget(reload);

        if (hoplite) {
            buildFilters(host, font);
        }
        // The list starts 70 pixels below the top, or 100 when the filter tabs take a row.
        listY = y + (hoplite ? 100 : 70);
        // Rows that fit, at least one; with 200 pixels of space (200 + 3) / 37 gives 5 rows and a
        // list height of 5 * 37 - 3 = 182.
        visibleRows = Math.max(1, (listBottom - listY + ROW_GAP) / ROW_STRIDE);
        listHeight = visibleRows * ROW_STRIDE - ROW_GAP;
        rows.clear();
        // Rows are made for candidates with an empty query, so typing only hides or shows rows
        // that already exist.
        for (String username : selection.candidates("")) {
            SharePlayerRowButton row = new SharePlayerRowButton(x, listY, width - 8, ROW_HEIGHT, username,
                    () -> selection.contains(username),
                    () -> {
                        // In single mode toggling a row may replace the current selection,
                        // depending on ShareRecipientSelection.
                        selection.toggle(username, multiple);
                        refresh.run();
            }).withAccountStatus(accountStatus(username));
            row.active = !busy;
            rows.add(row);
            host.addModalWidget(row);
        }
        updateRows();
    }

    boolean enteringUsername() {
        return search != null && search.isFocused() && !query.isBlank();
    }

    void rememberFocus() {
        // OR keeps an earlier focus request that a later unfocused call would otherwise lose.
        focusInput |= search != null && search.isFocused();
    }

    /**
     * In direct mode the name goes to the submit callback rather than the selection; in both modes
     * the query is cleared and focus is requested for the next build.
     */
    void addUsername() {
        String name = query != null ? query.strip() : "";
        if (busy || !ShareRecipientSelection.validUsername(name)) {
            return;
        }
        if (directUsernameSubmit != null) {
            query = "";
            scrollRow = 0;
            focusInput = true;
            directUsernameSubmit.accept(name);
            return;
        }
        // When the selection refuses the name, the typed query stays in place.
        if (!selection.add(name, multiple)) {
            return;
        }
        query = "";
        scrollRow = 0;
        focusInput = true;
        refresh.run();
    }

    void render(GuiGraphics g, Font font) {
        g.drawString(font, "Add recipients by username", x, y, 0xFFEAEAEA, false);
        String hint = loadingFriends ? "Scanning friends list…"
                : !selected().isEmpty() && directUsernameSubmit == null
                ? "Selected & rennoTec users · " + selected().size() + " selected"
                : "Available rennoTec users";
        g.drawString(font, font.plainSubstrByWidth(hint, width - 72), x, y + 51, 0xFFBFC7D0, false);
        var shown = candidates();
        if (shown.isEmpty()) {
            // Message priority: typed query, friend scan, discovery, failure, then the filter's
            // own empty message.
            String empty = !query.isBlank() ? "Add an exact username above."
                        : loadingFriends ? "Scanning friends list…"
                        : discovering ? "Loading rennoTec users…"
                        : failed ? "Suggestions unavailable. You can still enter a username."
                        : filter.emptyMessage();
            var lines = font.split(Component.literal(empty), width - 16);
            // At most two wrapped lines are drawn.
            for (int i = 0; i < Math.min(lines.size(), 2); i++) {
                g.drawString(font, lines.get(i), x + 8, listY + 12 + i * (font.lineHeight + 2),
                        0xFFBFC7D0, false);
            }
        }
        // When this returns null, no scrollbar track or thumb is drawn.
        var thumb = UiListViewport.scrollbarThumb(
                listY, listHeight, visibleRows, shown.size(), scrollRow, 18);
        if (thumb != null) {
            g.fill(x + width - 3, listY, x + width - 1, listY + listHeight, 0x503A4658);
            g.fill(x + width - 3, thumb.y(), x + width - 1,
                    thumb.y() + thumb.height(), 0xFF718198);
        }
    }

    /**
     * Rows are matched to names by their message text; any row whose name is outside the scrolled
     * window is hidden.
     */
    private void updateRows() {
        var candidates = candidates();
        // Clamped first, since filtering may have shortened the list below the old scroll
        // position.
        scrollRow = UiListViewport.clampScrollRow(scrollRow, candidates.size(), visibleRows);
        int end = Math.min(candidates.size(), scrollRow + visibleRows);
        var visible = candidates.subList(scrollRow, end);
        for (SharePlayerRowButton row : rows) {
            int index = visible.indexOf(row.getMessage().getString());
            row.visible = index >= 0;
            if (row.visible) {
                row.setY(listY + index * ROW_STRIDE);
            }
        }
    }

    boolean scroll(double mouseX, double mouseY, double scrollY) {
        if (!UiListViewport.contains(mouseX, mouseY, x, listY, width, listHeight)) {
            return false;
        }
        scrollRow = UiListViewport.scrollRowByWheel(
                scrollRow, scrollY, candidates().size(), visibleRows);
        updateRows();
        return true;
    }

    boolean click(double mouseX, double mouseY) {
        // Blurring happens before the scrollbar test, so a click anywhere outside the input
        // removes its focus.
        UiTextInputFocus.blurOutside(host, mouseX, mouseY);
        int count = candidates().size();
        // The scrollbar is hit-tested only when there are more candidates than visible rows.
        if (count <= visibleRows || !UiListViewport.scrollbarTrackContains(
                mouseX, mouseY, x + width - 3, listY, listHeight, 5)) {
            return false;
        }
        var thumb = UiListViewport.scrollbarThumb(
                listY, listHeight, visibleRows, count, scrollRow, 18);
        if (thumb == null) {
            return false;
        }
        // A click on the thumb keeps the grabbed point under the pointer; a click on the track
        // centres the thumb on it. With the thumb at 120 and height 30, a click at 130 gives an
        // offset of 10.
        grabOffset = mouseY >= thumb.y() && mouseY <= thumb.y() + thumb.height()
                ? mouseY - thumb.y()
                : thumb.height() / 2.0;
        dragging = true;
        drag(mouseY);
        return true;
    }

    boolean drag(double mouseY) {
        if (!dragging) {
            return false;
        }
        scrollRow = UiListViewport.scrollRowForScrollbarClick(
                mouseY, grabOffset, listY, listHeight, visibleRows, candidates().size(), 18);
        updateRows();
        return true;
    }

    boolean release() {
        boolean wasDragging = dragging;
        dragging = false;
        return wasDragging;
    }

    /**
     * Worked out fresh on each call from the query, the selection and the party integration's
     * friend and lobby sets.
     */
    private List<String> candidates() {
        return filter.apply(selection.candidates(query), selection.selected(),
                HoplitePartyIntegration.friends(), HoplitePartyIntegration.lobbyPlayers());
    }

    private void buildFilters(ScaledModalScreen host, Font font) {
        ShareRecipientTabs tabs = new ShareRecipientTabs(x, y + 70,
                Math.min(width - 8, 240), 24, () -> filter, filterIndicator,
                value -> {
                    if (filter == value) {
                        return;
                    }
                    filter = value;
                    scrollRow = 0;
                    // Only the first switch to Friends starts a friend fetch; later switches reuse
                    // it until Refresh is pressed.
                    if (value == ShareRecipientFilter.FRIENDS && !requestedFriends) {
                        refreshFriends();
                    }
                    refresh.run();
                });
        tabs.active = !busy;
        host.addModalWidget(tabs);
    }

    private void refreshFriends() {
        // Prevents overlapping friend requests; the flag is cleared in the completion callback
        // before the host refresh runs.
        if (loadingFriends) {
            return;
        }
        requestedFriends = true;
        loadingFriends = true;
        HoplitePartyIntegration.refreshFriends(() -> {
            loadingFriends = false;
            refresh.run();
        });
    }
}
