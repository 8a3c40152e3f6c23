/*
 * Keeps a pool of controls for the people rows of the selected shared folder, one role dropdown,
 * Transfer button and Remove button per row. The pool grows on demand and never shrinks, and
 * unused entries are hidden. update sets visibility and active state from the folder mode,
 * ownership and each row's state; layout positions the controls; clip disables any outside the
 * scroll viewport. Every action sets one busy flag that blocks further actions until done runs,
 * reports status and reloads the people list. pendingRoles keeps a chosen role until its
 * permission change completes.
 */
package com.rennotec.client.screen;

import com.rennotec.client.Waypoint;
import com.rennotec.client.hoplite.HoplitePartyIntegration;
import com.rennotec.client.sharing.PartySyncService;
import com.rennotec.client.sharing.SharedFolderModeService;
import com.rennotec.client.sharing.WaypointSharingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/** Builds and owns dropdowns/buttons for {@link WaypointListScreen}. */
final class FolderMemberControls {
    private final WaypointListScreen screen;
    private final List<Controls> controls = new ArrayList<>();
    /**
     * Keyed by lower-cased username, with an entry removed once its permission request completes.
     */
    private final Map<String, String> pendingRoles = new HashMap<>();
    private List<FolderPeoplePreview.Row> people = List.of();
    private Waypoint folder; private boolean busy;
    /**
     * The controls for one row position.
     */
    private record Controls(UiDropdown<String> role, UiButton transfer, UiButton remove) {}

    FolderMemberControls(WaypointListScreen screen) { this.screen = screen; }

    /**
     * Roles are editable only by the owner of a non-party folder, on accepted non-owner rows.
     */
    static boolean roleEditable(boolean party, boolean owned, boolean ownerRow, boolean pending) {
        return !party && owned && !ownerRow && !pending;
    }
    /**
     * A null captured id never counts as unchanged, so actions on a missing folder are dropped.
     */
    static boolean selectionUnchanged(String capturedId, String selectedId) {
        return capturedId != null && capturedId.equals(selectedId);
    }
    /**
     * Transfer is shown only in party mode, to the owner, on accepted non-owner rows, when Hoplite
     * manages the linked party.
     */
    static boolean transferVisible(boolean party, boolean owned, boolean ownerRow, boolean pending, boolean managedLinkedParty) {
        return party && owned && !ownerRow && !pending && managedLinkedParty;
    }

    void update(boolean visible, Waypoint selected, List<FolderPeoplePreview.Row> rows) {
        folder = selected; people = rows;
        // Each callback captures a row index, not a person, and reads people again when clicked,
        // so it acts on whoever is at that index now.
        while (controls.size() < rows.size()) {
            int index = controls.size();
            UiDropdown<String> role = new UiDropdown<>(0, 0, 82, 22, List.of("Viewer", "Editor"), "Editor", value -> value, value -> changeRole(index, value)).withTextureIcons(SharingPeopleRow::permissionIcon, SharingPeopleRow::permissionIconSize);
            UiButton transfer = new UiButton(0, 0, 62, 22, Component.literal("Transfer"), () -> transfer(index));
            UiButton remove = new UiButton(0, 0, 55, 22, Component.literal("Remove"), () -> remove(index), false, UiButton.Style.DANGER);
            // New widgets start hidden and inactive and are registered with the full-width details
            // scroll so they move with it.
            for (AbstractWidget widget : List.of(role, transfer, remove)) { widget.visible = false; widget.active = false; screen.addWaypointWidget(widget); WaypointListDetailsStateController.registerDetailsScrollWidget(screen, widget, DetailsColumn.FULL); }
            controls.add(new Controls(role, transfer, remove));
        }
        boolean party = SharedFolderModeService.mode(selected) == SharedFolderModeService.Mode.PARTY;
        WaypointSharingService.SharedFolderInfo shared = WaypointSharingService.get().sharedFolderFor(selected);
        // Party folders take ownership from the party snapshot; other folders take it from the
        // shared folder info, where missing info means not owned.
        boolean owned = party ? PartySyncService.get().snapshot().owned() : shared != null && shared.owned();
        for (int index = 0; index < controls.size(); index++) {
            // Pool entries beyond the current rows are hidden.
            Controls c = controls.get(index); boolean show = visible && index < rows.size();
            boolean editableRole = show && roleEditable(party, owned, rows.get(index).owner(), rows.get(index).pending());
            c.role.visible = editableRole;
            c.transfer.visible = show && transferVisible(party, owned, rows.get(index).owner(), rows.get(index).pending(), HoplitePartyIntegration.managesLinkedParty());
            c.remove.visible = show && owned && !rows.get(index).owner();
            // Pending rows relabel Remove as Cancel.
            if (show) c.remove.setMessage(Component.literal(rows.get(index).pending() ? "Cancel" : "Remove"));
            c.remove.active = c.remove.visible && !busy; c.transfer.active = c.transfer.visible && !busy; c.role.active = editableRole && !busy;
            // A role still being saved overrides the server's role so the dropdown does not
            // revert.
            if (editableRole) { String key = rows.get(index).username().toLowerCase(Locale.ROOT); c.role.setValue(pendingRoles.getOrDefault(key, rows.get(index).role())); }
        }
    }

    void layout(int x, int y, int width, int rowHeight) {
        // Controls sit 34 px below the row top in rows taller than 40 px, otherwise 6 px. The Y
        // goes to the scroll state as a base value instead of being set directly.
        for (int index = 0; index < people.size(); index++) { Controls c = controls.get(index); int controlY = y + index * rowHeight + (rowHeight > 40 ? 34 : 6);
            // Role and Transfer overlap horizontally but are never visible together, because one
            // needs a non-party folder and the other a party folder.
            c.role.setX(x + width - 147); c.transfer.setX(x + width - 127); c.remove.setX(x + width - 59);
            screen.detailsScrollState.putBaseY(c.role, controlY); screen.detailsScrollState.putBaseY(c.transfer, controlY); screen.detailsScrollState.putBaseY(c.remove, controlY); } 
    }

    void clip(int top, int bottom) {
        // The &= can only turn widgets off, so update must run first to restore their active
        // state.
        for (Controls c : controls) for (AbstractWidget widget : List.of(c.role, c.transfer, c.remove)) widget.active &= widget.getY() >= top && widget.getY() + widget.getHeight() <= bottom;
    }

    private void changeRole(int index, String role) {
        // Ignores values other than Viewer and Editor.
        if (busy || index >= people.size() || !(role.equals("Viewer") || role.equals("Editor"))) return;
        WaypointSharingService.SharedFolderInfo shared = WaypointSharingService.get().sharedFolderFor(folder);
        // Editability is checked again with current state, because ownership or row state may have
        // changed since update.
        if (!roleEditable(SharedFolderModeService.mode(folder) == SharedFolderModeService.Mode.PARTY, shared != null && shared.owned(), people.get(index).owner(), people.get(index).pending())) return;
        String username = people.get(index).username(); String key = username.toLowerCase(Locale.ROOT); pendingRoles.put(key, role); busy = true;
        // Editor maps to true and Viewer to false.
        WaypointSharingService.get().setFolderPermission(shared, username, role.equals("Editor"), result -> doneRole(key, result)); screen.updateActionButtons(); }
    boolean hasVisibleControls(int index) { return index >= 0 && index < controls.size() && (controls.get(index).role.visible || controls.get(index).transfer.visible || controls.get(index).remove.visible); }
    /**
     * Rows with Transfer reserve 132 px, and rows with Role or Remove reserve 189 px.
     */
    int reservedWidth(int index) { if (index < 0 || index >= controls.size()) return 0; Controls c = controls.get(index); return c.transfer.visible ? 132 : c.role.visible || c.remove.visible ? 189 : 0; }
    private void transfer(int index) {
        if (busy || index >= people.size()) return; FolderPeoplePreview.Row person = people.get(index);
        if (person.owner() || person.pending() || SharedFolderModeService.mode(folder) != SharedFolderModeService.Mode.PARTY) return;
        Waypoint captured = folder; String capturedId = captured == null ? null : captured.getId();
        // Aborts if the screen's selected folder has changed since this instance last saw it.
        if (!selectionUnchanged(capturedId, screen.selected == null ? null : screen.selected.getId())) return; busy = true;
        PartySyncService.get().transferOwnership(person.username(), this::done); screen.updateActionButtons(); }

    /**
     * The pending role is removed before done refreshes, so the server's role shows afterwards.
     */
    private void doneRole(String key, WaypointSharingService.Result<String> result) { pendingRoles.remove(key); done(result); }
    private void remove(int index) {
        if (busy || index >= people.size()) return; FolderPeoplePreview.Row person = people.get(index); String username = person.username(); Waypoint captured = folder; String capturedId = captured == null ? null : captured.getId();
        // Accepted party members are removed without confirmation; every other case asks first.
        if (SharedFolderModeService.mode(captured) == SharedFolderModeService.Mode.PARTY && !person.pending()) { if (!selectionUnchanged(capturedId, screen.selected == null ? null : screen.selected.getId())) return; busy = true; PartySyncService.get().removeMember(username, this::done); screen.updateActionButtons(); return; }
        String verb = person.pending() ? "Cancel invitation for " : "Remove ";
        // The confirm callback checks the selection again, because it may change while the popup
        // is open.
        ScreenPopupHost.open(screen, new StyledConfirmPopupScreen(screen, Component.literal(verb + username + "?"),
                Component.literal(person.pending() ? "This invitation will no longer be usable." : "This player will lose access to the shared waypoints."),
                confirmed -> { if (confirmed && selectionUnchanged(capturedId, screen.selected == null ? null : screen.selected.getId())) { busy = true; if (person.pending() && person.invitation() != null) WaypointSharingService.get().cancelInvitation(person.invitation(), this::done); else if (SharedFolderModeService.mode(captured) == SharedFolderModeService.Mode.PARTY) PartySyncService.get().removeMember(username, this::done); else WaypointSharingService.get().removeMember(WaypointSharingService.get().sharedFolderFor(captured), username, this::done); screen.updateActionButtons(); } },
                Component.literal(person.pending() ? "Cancel Invitation" : "Remove"), Component.literal("Back")));
    }

    private void done(WaypointSharingService.Result<String> result) {
        // Clears busy before reporting, so the refresh below re-enables the controls.
        busy = false; screen.showStatusToast(result.successful() ? result.value() : result.error());
        WaypointSharingService.SharedFolderInfo shared = WaypointSharingService.get().sharedFolderFor(folder);
        // For shared folders, also reloads the people list and refreshes again once it arrives.
        if (shared != null) WaypointSharingService.get().loadFolderPeople(shared, ignored -> screen.requestRefresh());
        screen.requestRefresh(); screen.updateActionButtons(); }
}
