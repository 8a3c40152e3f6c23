/*
 * Drives the details-panel section for a shared folder when it is selected on its own outside bulk
 * edit. updateVisibility decides which controls show and whether inviting is allowed, and takes a
 * snapshot of the member rows. layout then places the widgets in the scrolled details area through
 * WaypointSharedFolderEditorLayout and stores the section bounds. renderSections and
 * renderProfileTooltip draw and hit-test from those stored bounds, so layout has to run after
 * updateVisibility and before drawing. Party-mode folders drop the keybind row and the Advanced
 * panel, and gain a warp button in the footer and an optional membership prompt. refreshRoster
 * asks the screen to rebuild when the member list or the prompt has changed.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.Waypoint;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.hoplite.HoplitePartyIntegration;
import com.rennotec.client.sharing.SharedFolderDraftService;
import com.rennotec.client.sharing.SharedFolderModeService;
import com.rennotec.client.sharing.WaypointSharingService;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

final class WaypointSharedFolderEditor {
    private final WaypointListScreen screen;
    private final FolderMemberControls memberControls;
    /**
     * Member rows captured in updateVisibility. refreshRoster compares live rows against this
     * snapshot, and rendering and tooltips read only the snapshot.
     */
    private List<FolderPeoplePreview.Row> people = List.of();
    /**
     * Section bounds are in unscrolled content coordinates set by layout; drawing subtracts the
     * current scroll.
     */
    private int advancedTop;
    private int advancedBottom;
    private int invitationsTop;
    private int invitationsBottom;
    private MembershipOfferButton membershipButton;
    private boolean membershipVisible;
    /**
     * The label last put on the membership button, kept so refreshRoster can see when the prompt's
     * action text changes.
     */
    private String membershipAction = "";
    private int membershipTop;
    private PartyWarpAction warpAction;

    WaypointSharedFolderEditor(WaypointListScreen screen, int rowHeight) {
        this.screen = screen;
        this.memberControls = new FolderMemberControls(screen);
    }

    /**
     * Requires at most one multi-selected id, no bulk-edit collection, and a selected waypoint
     * that is a shared folder.
     */
    boolean active() {
        return screen.multiSelectedIds.size() <= 1 && screen.currentBulkEditCollection() == null
                && SharedFolderVisuals.isSharedFolder(screen.selected);
    }

    /**
     * The warp action is refreshed on every call. A full button rebuild happens only when the
     * member rows, the prompt's visibility or its label differ from what was last applied.
     */
    void refreshRoster() {
        if (warpAction != null) warpAction.update();
        if (active() && (!people.equals(FolderPeoplePreview.rows(screen.selected))
                || membershipVisible != showMembership()
                || membershipVisible && !membershipAction.equals(
                PartyMembershipPrompt.actionLabel()))) screen.updateActionButtons();
    }

    private boolean showMembership() {
        return active() && SharedFolderModeService.mode(screen.selected)
                == SharedFolderModeService.Mode.PARTY
                && PartyMembershipPrompt.visible();
    }

    void updateVisibility() {
        boolean visible = active();
        // The size-limit tooltip is shown only for shared folders outside party mode; in any other
        // case it is cleared.
        if (screen.shareButton != null) screen.shareButton.setTooltip(visible
                && SharedFolderModeService.mode(screen.selected) != SharedFolderModeService.Mode.PARTY
                ? Tooltip.create(Component.literal(
                "100 items including the root, subfolders and groups. Clumps count as one. "
                        + "Existing larger folders can shrink without losing their contents."))
                : null);
        if (visible) {
            // A locked shared folder is unlocked and saved as soon as this editor shows it.
            if (screen.selected.isLocked()) {
                screen.selected.setLocked(false);
                WaypointsClient.saveWaypoints();
            }
            SharedFolderModeService.Mode currentMode = SharedFolderModeService.mode(screen.selected);
            people = FolderPeoplePreview.rows(screen.selected);
            WaypointSharingService.SharedFolderInfo shared =
                    WaypointSharingService.get().sharedFolderFor(screen.selected);
            // In party mode inviting depends on the linked party. Otherwise it is allowed when the
            // service has no shared folder info yet or reports the folder as owned.
            boolean canInvite = currentMode == SharedFolderModeService.Mode.PARTY
                    ? HoplitePartyIntegration.canInviteLinkedParty()
                    : shared == null || shared.owned();
            if (screen.shareButton != null) screen.shareButton.active = canInvite;
            // Party folders hide and disable the keybind row; layout also skips placing it.
            if (currentMode == SharedFolderModeService.Mode.PARTY && screen.folderKeybindRow != null) {
                screen.folderKeybindRow.visible = false;
                screen.folderKeybindRow.active = false;
            }
        }
        memberControls.update(visible, screen.selected, people);
        updateWarpAction(visible && SharedFolderModeService.mode(screen.selected)
                == SharedFolderModeService.Mode.PARTY);
        membershipVisible = showMembership();
        // The membership button is created once, the first time the prompt is needed, and
        // registered with the details scroll. Afterwards it is only relabelled and shown or
        // hidden. Its click re-checks showMembership before opening the offer screen.
        if (membershipVisible && membershipButton == null) {
            membershipButton = PartyMembershipPrompt.button(0, 0, 150,
                    () -> { if (showMembership()) MembershipOfferScreen.openParty(screen); });
            screen.addWaypointWidget(membershipButton);
            WaypointListDetailsStateController.registerDetailsScrollWidget(screen, membershipButton, DetailsColumn.FULL);
        }
        if (membershipButton != null) {
            membershipAction = PartyMembershipPrompt.actionLabel();
            membershipButton.setMessage(Component.literal(membershipAction));
            membershipButton.visible = membershipVisible;
            membershipButton.active = membershipVisible;
        }
    }

    void layout() {
        screen.hsvSquareX = screen.nameField.getX();
        // The colour square sits at least 18 below the name field. For example, a row gap of 2
        // gives 18 and a gap of 10 gives 24.
        screen.hsvSquareY = screen.nameField.getY() + screen.nameField.getHeight() + Math.max(18, screen.settingsRowGap + 14);
        boolean party = SharedFolderModeService.mode(screen.selected)
                == SharedFolderModeService.Mode.PARTY;
        // The Advanced section starts 10 below the folder name panel. The membership prompt
        // occupies that spot, and the remaining layout is pushed down by its height plus 10.
        advancedTop = WaypointListDetailsStateController.folderNamePanelBottom(screen) + 10;
        membershipTop = advancedTop;
        int membershipHeight = membershipVisible
                ? PartyMembershipPrompt.height(screen.waypointListFont(), screen.detailsScrollWidth) + 10 : 0;
        if (membershipVisible) {
            membershipButton.setX(screen.detailsScrollLeft + 10);
            membershipButton.setWidth(Math.max(1, screen.detailsScrollWidth - 20));
            screen.detailsScrollState.putBaseY(membershipButton,
                    PartyMembershipPrompt.buttonY(screen.waypointListFont(),
                            membershipTop, screen.detailsScrollWidth));
        }
        // In party mode a keybind height of 0 collapses the Advanced section. The member area is
        // at least 26 tall: 3 people at row height 38 give 114, and no people give 26.
        WaypointSharedFolderEditorLayout layout = WaypointSharedFolderEditorLayout.create(
                advancedTop + membershipHeight,
                party ? 0 : screen.folderKeybindRow.getHeight(),
                Math.max(26, people.size() * memberRowHeight()),
                screen.settingsRowGap);
        if (!party) place(screen.folderKeybindRow, layout.keybindY());
        memberControls.layout(screen.detailsScrollLeft + 10, layout.inviteY(),
                Math.max(1, screen.detailsScrollWidth - 20), memberRowHeight());
        advancedBottom = layout.advancedBottom();
        invitationsTop = layout.invitationsTop();
        invitationsBottom = layout.invitationsBottom();
        // Content height is measured from the viewport top. The scroll is clamped to it before the
        // positions are applied, so a shrunken roster cannot leave the view scrolled past its end.
        screen.detailsScrollContentHeight = layout.contentHeight(viewportTop());
        screen.detailsScroll = layout.clampScroll(screen.detailsScroll, viewportTop(),
                screen.detailsScrollBottom);
        screen.detailsScrollState.applyScrollPositions(screen.detailsScroll,
                viewportTop(), screen.detailsScrollBottom);
        // A widget not fully inside the viewport is made inactive. The &= never turns on one that
        // was already inactive.
        for (AbstractWidget widget : List.of(screen.folderKeybindRow)) {
            widget.active &= widget.getY() >= viewportTop()
                    && widget.getY() + widget.getHeight() <= screen.detailsScrollBottom;
        }
        memberControls.clip(viewportTop(), screen.detailsScrollBottom);
        if (membershipButton != null) membershipButton.active &= membershipButton.getY() >= viewportTop()
                && membershipButton.getY() + membershipButton.getHeight() <= screen.detailsScrollBottom;
        screen.compactAdvancedBounds = WaypointDetailsScrollLayout.CompactAdvancedBounds.EMPTY;
    }

    /**
     * Skips null widgets and widgets the scroll state does not currently want shown, so they keep
     * their old position.
     */
    private void place(AbstractWidget widget, int y) {
        if (widget == null || !screen.detailsScrollState.desiredVisible(widget)) return;
        widget.setX(screen.detailsScrollLeft + 10);
        widget.setWidth(Math.max(1, screen.detailsScrollWidth - 20));
        screen.detailsScrollState.putBaseY(widget, y);
    }

    /**
     * While active, scrolled content is clipped at the Advanced section's top rather than at the
     * raw scroll top.
     */
    int viewportTop() {
        return active() ? Math.max(screen.detailsScrollTop, advancedTop) : screen.detailsScrollTop;
    }

    void renderSections(GuiGraphics graphics) {
        if (!active()) return;
        // Everything below is drawn at content position minus this rounded scroll.
        int scroll = (int) Math.round(screen.detailsScroll);
        if (membershipVisible) PartyMembershipPrompt.render(graphics,
                screen.waypointListFont(), screen.detailsScrollLeft, membershipTop - scroll,
                screen.detailsScrollWidth);
        if (SharedFolderModeService.mode(screen.selected) != SharedFolderModeService.Mode.PARTY) {
            panel(graphics, advancedTop - scroll, advancedBottom - advancedTop, "Advanced");
        }
        panel(graphics, invitationsTop - scroll, invitationsBottom - invitationsTop, "Members");
        // Rows start 30 below the Members panel top, matching the inviteY offset the layout record
        // gives the member controls.
        int rowY = invitationsTop + 30 - scroll;
        if (people.isEmpty()) graphics.drawString(screen.waypointListFont(),
                "No members yet. Use Invite to add players.",
                screen.detailsScrollLeft + 10, rowY, -4208688, false);
        for (int index = 0; index < people.size(); index++) {
            FolderPeoplePreview.Row person = people.get(index);
            // A row is drawn if any part of it falls between the viewport top and the scroll
            // bottom. This test uses a fixed 34 as the row height.
            if (rowY + 34 >= viewportTop() && rowY < screen.detailsScrollBottom) {
                SharingPeopleRow.render(graphics, screen.waypointListFont(),
                        screen.detailsScrollLeft + 10, rowY,
                        Math.max(1, screen.detailsScrollWidth - 20), memberRowHeight() - 2,
                        SharedFolderModeService.mode(screen.selected)
                                == SharedFolderModeService.Mode.PARTY
                                ? PartyPeopleRoster.displayName(person.username(),
                                HoplitePartyIntegration.partyMembers())
                                : person.username(), person.role(),
                        memberControls.hasVisibleControls(index), person.owner(),
                        person.pending(), memberControls.reservedWidth(index),
                        person.connected(), person.paid(),
                        PartyMemberPresence.offlineLabel(person.offlineUntilMs(), System.currentTimeMillis()),
                        SharedFolderModeService.mode(screen.selected)
                                == SharedFolderModeService.Mode.PARTY);
            }
            // The row position advances for skipped rows too, so later rows keep their place.
            rowY += memberRowHeight();
        }
    }

    /**
     * The warp button is created the first time it must be shown and then kept. When hidden, the
     * close button goes back to 80 wide, 16 from the window's right edge. When shown, warp,
     * invite, delete and done take the footer layout's x positions and width, and the share
     * button's y and height.
     */
    private void updateWarpAction(boolean visible) {
        if (visible && warpAction == null) {
            warpAction = new PartyWarpAction(0, 0, 80, 20, screen::showStatusToast);
            screen.addWaypointWidget(warpAction.button);
        }
        if (warpAction == null) return;
        warpAction.button.visible = visible;
        warpAction.update();
        if (!visible && screen.closeButton != null) {
            screen.closeButton.setX(screen.windowLeft + screen.windowWidth - 16 - 80);
            screen.closeButton.setWidth(80);
            return;
        }
        if (visible && screen.shareButton != null && screen.closeButton != null) {
            int right = screen.windowLeft + screen.windowWidth - 16;
            PartyWarpFooterLayout layout = PartyWarpFooterLayout.create(
                    right, right - screen.detailsLeft);
            AbstractWidget[] buttons = {
                    warpAction.button, screen.shareButton, screen.deleteButton,
                    screen.closeButton
            };
            int[] positions = {layout.warpX(), layout.inviteX(),
                    layout.deleteX(), layout.doneX()};
            for (int i = 0; i < buttons.length; i++) {
                buttons[i].setX(positions[i]);
                buttons[i].setY(screen.shareButton.getY());
                buttons[i].setWidth(layout.buttonWidth());
                CompatWidget.setHeight(buttons[i], screen.shareButton.getHeight());
            }
        }
    }

    /**
     * The warp button's tooltip is checked first. Member faces get tooltips only for party
     * folders. Each face is a 24-pixel square 18 from the panel's left edge, centred in the row
     * minus 2; for row height 38 it sits 6 below the row top. Only faces fully inside the viewport
     * respond.
     */
    boolean renderProfileTooltip(GuiGraphics graphics,
                                 int mouseX, int mouseY, int tooltipX, int tooltipY) {
        if (warpAction != null && warpAction.renderTooltip(
                graphics, mouseX, mouseY, tooltipX, tooltipY)) return true;
        if (!active() || SharedFolderModeService.mode(screen.selected)
                != SharedFolderModeService.Mode.PARTY) return false;
        int rowY = invitationsTop + 30 - (int) Math.round(screen.detailsScroll);
        for (FolderPeoplePreview.Row person : people) {
            int faceY = rowY + ((memberRowHeight() - 2) - 24) / 2;
            int faceX = screen.detailsScrollLeft + 18;
            if (faceY >= viewportTop() && faceY + 24 <= screen.detailsScrollBottom
                    && mouseX >= faceX && mouseX < faceX + 24
                    && mouseY >= faceY && mouseY < faceY + 24) {
                GuiCompat.tooltip(graphics, screen.waypointListFont(),
                        PartyMemberPresence.tooltip(person.rennotecUser(),
                                Boolean.TRUE.equals(person.connected()),
                                person.paid()), tooltipX, tooltipY);
                return true;
            }
            rowY += memberRowHeight();
        }
        return false;
    }

    private int memberRowHeight() {
        // Panels narrower than 370 get 64-pixel member rows, and wider ones get 38.
        return screen.detailsScrollWidth < 370 ? 64 : 38;
    }

    private void panel(GuiGraphics graphics, int y, int height, String title) {
        UiStyle.drawPanelContainer(graphics, screen.detailsScrollLeft, y, screen.detailsScrollWidth, height);
        graphics.drawString(screen.waypointListFont(), Component.literal(title)
                .withStyle(Style.EMPTY.withBold(true)), screen.detailsScrollLeft + 10, y + 8, -1381654, false);
    }

    private void openInvitations() {
        if (active()) openPeople(screen, screen.selected);
    }

    /**
     * Returns false for anything that is not a shared folder. Party folders always open the invite
     * screen. Other folders open the share screen while they are still an unstarted draft, and the
     * invite screen otherwise.
     */
    static boolean openPeople(WaypointListScreen screen, Waypoint folder) {
        if (!SharedFolderVisuals.isSharedFolder(folder)) return false;
        if (SharedFolderModeService.mode(folder) == SharedFolderModeService.Mode.PARTY) {
            ScreenPopupHost.open(screen, new FolderInviteScreen(screen, folder));
            return true;
        }
        ScreenPopupHost.open(screen, isUnstarted(folder)
                ? new WaypointShareScreen(screen, folder)
                : new FolderInviteScreen(screen, folder));
        return true;
    }

    /**
     * Unstarted means marked as a draft locally while the sharing service still has no shared
     * folder for it.
     */
    private static boolean isUnstarted(Waypoint folder) {
        return SharedFolderDraftService.isDraft(folder)
                && WaypointSharingService.get().sharedFolderFor(folder) == null;
    }
}
