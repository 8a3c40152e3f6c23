/*
 * Lays out and draws a small list of player names, at most two rows tall, each row with a face,
 * the name and an Invite button, plus a draggable scrollbar once there are more names than rows.
 * Names are de-duplicated and sorted. The scroll position is clamped again whenever the list or
 * layout changes. build must run before render, scroll or click because it stores the x, y and
 * width that all of them use. The owning screen feeds wheel, click, drag and release events in,
 * and each handler reports whether it consumed the event.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.GuiCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

final class AvailablePlayerInviteList {
    private static final int ROW_HEIGHT = 34;
    private static final int ROW_GAP = 4;
    private static final int HEADER_HEIGHT = 18;
    /**
     * Rows shown at once. visibleRows never goes below 1, so an empty list still reserves one row
     * for its message.
     */
    private static final int MAX_VISIBLE_ROWS = 2;

    /**
     * Held as an immutable, case-insensitively sorted list of unique, trimmed names.
     */
    private List<String> players = List.of();

    private int x;
    private int y;
    private int width;
    private int scrollRow;
    private boolean dragging;
    /**
     * Distance from the thumb's top edge to the cursor when the drag began, so the thumb does not
     * jump under the pointer.
     */
    private double grabOffset;

    /**
     * Header plus the visible rows without the last gap. Two or more players give 18+2*38-4 = 90,
     * and zero or one player give 18+38-4 = 52.
     */
    int preferredHeight() {
        return HEADER_HEIGHT
                + visibleRows() * (ROW_HEIGHT + ROW_GAP)
                - ROW_GAP;
    }

    void setPlayers(List<String> usernames) {
        LinkedHashMap<String, String> unique = new LinkedHashMap<>();
        if (usernames != null) {
            for (String name : usernames) {
                if (name == null || name.isBlank()) {
                    continue;
                }
                // De-duplication is keyed on the lower-cased name, so the first spelling seen
                // wins. The stored value is trimmed.
                unique.putIfAbsent(name.toLowerCase(Locale.ROOT), name.trim());
            }
        }
        ArrayList<String> sorted = new ArrayList<>(unique.values());
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        this.players = List.copyOf(sorted);
        // The list may have shrunk, so the old scroll row is pulled back into range.
        scrollRow = UiListViewport.clampScrollRow(scrollRow, players.size(), visibleRows());
    }

    void remove(String username) {
        if (username == null) {
            return;
        }
        // Matching ignores case. Rebuilding through setPlayers keeps the list sorted and the
        // scroll row clamped.
        setPlayers(players.stream()
                .filter(name -> !name.equalsIgnoreCase(username))
                .toList());
    }

    /**
     * Called on each layout pass. It records the geometry that render and the input handlers rely
     * on, and adds one Invite button per visible row only, so scrolling requires calling it again.
     */
    void build(ScaledModalScreen screen, int x, int y, int width, boolean sending, Consumer<String> inviter) {
        this.x = x;
        this.y = y;
        this.width = width;
        scrollRow = UiListViewport.clampScrollRow(scrollRow, players.size(), visibleRows());

        int max = Math.min(players.size(), scrollRow + visibleRows());
        for (int index = scrollRow; index < max; index++) {
            String username = players.get(index);
            int rowY = rowY(index - scrollRow);
            // Placed 72 pixels in from the right edge, so the 64-pixel button leaves 8 pixels
            // before the border and the scrollbar. Each lambda captures its own row's username.
            UiButton invite = new UiButton(
                    x + width - 72,
                    rowY + 5,
                    64,
                    24,
                    Component.literal("Invite"),
                    () -> inviter.accept(username),
                    false,
                    UiButton.Style.PRIMARY)
                    .withLeadingIcon(SharingInvitationButton.OUTGOING_ICON);
            // All invite buttons are disabled while an invite is being sent.
            invite.active = !sending;
            screen.addModalWidget(invite);
        }
    }

    void render(GuiGraphics g, Font font, boolean discovering, boolean discoveryFailedOrUnsupported) {
        String heading = "Available players";
        // The Loading suffix replaces the empty-list message below while discovery runs.
        if (discovering) {
            heading += " \u00b7 Loading\u2026";
        }
        g.drawString(font, heading, x, y, 0xFFBFC7D0, false);

        int start = scrollRow;
        int max = Math.min(players.size(), start + visibleRows());
        for (int index = start; index < max; index++) {
            String username = players.get(index);
            int rowY = rowY(index - start);
            g.fill(x, rowY, x + width, rowY + ROW_HEIGHT, 0x70303030);
            GuiCompat.renderOutline(g, x, rowY, width, ROW_HEIGHT, 0x30FFFFFF);
            SharePlayerFace.render(g, username, x + 8, rowY + 5, 24);
            g.drawString(
                    font,
                    font.plainSubstrByWidth(username, Math.max(20, width - 130)),
                    x + 42,
                    rowY + (ROW_HEIGHT - font.lineHeight) / 2 + 1,
                    0xFFEAEAEA,
                    false);
        }

        // The message depends on why the list is empty. It is drawn in the first row slot that
        // preferredHeight always reserves.
        if (players.isEmpty() && !discovering) {
            String message = discoveryFailedOrUnsupported
                    ? "Player suggestions unavailable."
                    : "No other players are available here.";
            g.drawString(font, message, x + 8, rowY(0) + 12, 0xFFBFC7D0, false);
        }

        UiListViewport.ScrollbarThumb thumb = thumb();
        // A null thumb means no scrollbar is drawn. click uses the same test to ignore presses.
        if (thumb != null) {
            int trackTop = rowY(0);
            int trackHeight = listHeight();
            g.fill(x + width - 3, trackTop, x + width - 1, trackTop + trackHeight, 0x503A4658);
            g.fill(x + width - 3, thumb.y(), x + width - 1, thumb.y() + thumb.height(), 0xFF718198);
        }
    }

    boolean scroll(double mouseX, double mouseY, double amountY) {
        // Wheel input is taken only over the row area, not over the header.
        if (!UiListViewport.contains(mouseX, mouseY, x, rowY(0), width, listHeight())) {
            return false;
        }
        scrollRow = UiListViewport.scrollRowByWheel(scrollRow, amountY, players.size(), visibleRows());
        return true;
    }

    boolean click(double mouseX, double mouseY) {
        // The hit area is the 2-pixel track at the right edge, widened by the helper's tolerance
        // argument.
        if (!UiListViewport.scrollbarTrackContains(mouseX, mouseY, x + width - 3, rowY(0), listHeight(), 5)) {
            return false;
        }
        UiListViewport.ScrollbarThumb thumb = thumb();
        if (thumb == null) {
            return false;
        }
        // A press on the thumb keeps its grab point. A press elsewhere on the track centres the
        // thumb on the cursor.
        grabOffset = mouseY >= thumb.y() && mouseY <= thumb.y() + thumb.height()
                ? mouseY - thumb.y()
                : thumb.height() / 2.0D;
        dragging = true;
        // Applying the drag at once makes a track click jump straight to that position.
        drag(mouseY);
        return true;
    }

    boolean drag(double mouseY) {
        if (!dragging) {
            return false;
        }
        scrollRow = UiListViewport.scrollRowForScrollbarClick(
                mouseY,
                grabOffset,
                rowY(0),
                listHeight(),
                visibleRows(),
                players.size(),
                HEADER_HEIGHT);
        return true;
    }

    boolean release() {
        boolean wasDragging = dragging;
        dragging = false;
        // Returns whether a drag was in progress, so the caller can consume only the release that
        // ends one.
        return wasDragging;
    }

    /**
     * The index is relative to the first visible row, not to the player list.
     */
    private int rowY(int loadedRowIndex) {
        return y + HEADER_HEIGHT + loadedRowIndex * (ROW_HEIGHT + ROW_GAP);
    }

    private int listHeight() {
        return visibleRows() * (ROW_HEIGHT + ROW_GAP) - ROW_GAP;
    }

    private UiListViewport.ScrollbarThumb thumb() {
        return UiListViewport.scrollbarThumb(
                rowY(0),
                listHeight(),
                visibleRows(),
                players.size(),
                scrollRow,
                HEADER_HEIGHT);
    }

    private int visibleRows() {
        return Math.min(MAX_VISIBLE_ROWS, Math.max(1, players.size()));
    }
}
