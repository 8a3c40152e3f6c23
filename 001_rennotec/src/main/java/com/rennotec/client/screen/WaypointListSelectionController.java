/*
 * Handles clicks and selection state for the waypoint list screen by changing the screen's fields
 * directly: the primary selected waypoint, the multi-selected id set, the fold sets and the
 * pending-click markers. A click on the fold arrow of a group or folder header toggles folding.
 * Any other shift-click adds rows to or removes rows from the multi-selection. A plain click
 * either keeps an existing multi-selection pending or collapses to a single selection. Most
 * changes end with updateActionButtons and rebuildList so buttons and rows match the new state.
 * Helpers list selectable ids in list order under the search filter, and reconcileVisibleSelection
 * prunes selection that a search has hidden.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.Waypoint;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class WaypointListSelectionController {
    private WaypointListSelectionController() {
    }

    /**
     * Returns true only on the paths that call selectWaypoint (plain clicks). Fold-arrow clicks
     * and shift-clicks return false.
     */
    static boolean onListEntryClick(WaypointListScreen screen, ListEntry entry, double mouseX) {
        // Reset multi-click state for any fresh list interaction.
        screen.pendingMultiSelectClick = false;
        screen.pendingMultiSelectId = null;

        if (entry != null && (entry.groupHeader || entry.folderHeader) && entry.waypoint != null) {
            // The fold hit zone starts 14 px per indent level in from the list's padded left edge.
            // For example, a folder header at indent 2 is hit from listLeft + padding + 28 to 16
            // px further right, both ends inclusive; groups get a 12 px zone.
            int indentPixels = entry.indent * 14;
            int foldX0 = screen.listLeft + screen.listInnerPadding + indentPixels;
            int foldW = entry.folderHeader ? 16 : 12;
            if (mouseX >= foldX0 && mouseX <= foldX0 + foldW) {
                // While a search is active, or the header is hidden in the list, a fold-arrow
                // click is swallowed: it returns false without folding and without falling through
                // to selection.
                if (screen.isSearchActive()) {
                    return false;
                }
                if (WaypointListRules.isHiddenInList(entry.waypoint)) {
                    return false;
                }

                String id = entry.waypoint.getId();
                if (entry.folderHeader) {
                    boolean wasFolded = screen.foldedFolderIds.contains(id);
                    // Expanding takes effect at once: the id leaves both the folded and closing
                    // sets, the fold state is persisted, then the list is filtered and rebuilt.
                    // Collapsing only marks the id as closing and sets the animation target;
                    // foldedFolderIds is not changed here.
                    if (wasFolded) {
                        screen.foldedFolderIds.remove(id);
                        screen.closingFolderIds.remove(id);
                        screen.persistFoldedFoldersForCurrentContext();
                        screen.setFolderAnimTarget(id, true);
                        screen.applySearchFilter();
                        screen.rebuildList();
                        screen.updateActionButtons();
                    } else {
                        screen.closingFolderIds.add(id);
                        screen.setFolderAnimTarget(id, false);
                    }
                    WaypointsClient.saveWaypoints();
                } else {
                    boolean wasFolded = screen.foldedGroupIds.contains(id);
                    if (wasFolded) {
                        // Expand: add to visible list and animate open.
                        screen.foldedGroupIds.remove(id);
                        screen.closingGroupIds.remove(id);
                        screen.persistFoldedGroupsForCurrentContext();
                        screen.setGroupAnimTarget(id, true);
                        screen.applySearchFilter();
                        screen.rebuildList();
                        screen.updateActionButtons();
                    } else {
                        // Collapse: mark closing and let animation update finish the fold.
                        screen.closingGroupIds.add(id);
                        screen.setGroupAnimTarget(id, false);
                    }
                    WaypointsClient.saveWaypoints();
                }
                return false;
            }
        }

        // Reached when the click missed the fold arrow or the entry is not a header.
        Waypoint waypoint = entry.waypoint;
        boolean shift = UiInputUtil.isShiftDown();
        if (shift) {
            // Shift+click never selects. If a row is already highlighted, it removes
            // that row from the selection. Otherwise it adds the clicked row.
            if (waypoint != null) {
                if (isWaypointSelected(screen, waypoint)) {
                    shiftDeselect(screen, waypoint);
                    return false;
                }
                // If only a primary is selected, its id seeds the set so that the shift-added row
                // joins it. For example, A selected, then shift-click B, gives {A, B}.
                if (screen.selected != null && screen.multiSelectedIds.isEmpty()) {
                    // Seed the multi-select set with the primary if this is the first multi action.
                    screen.multiSelectedIds.add(screen.selected.getId());
                }
                if (!canAddToMultiSelection(waypoint)) {
                    return false;
                }
                if (!screen.multiSelectedIds.contains(waypoint.getId())) {
                    screen.multiSelectedIds.add(waypoint.getId());
                }
                screen.updateActionButtons();
                screen.rebuildList();
            }
            // Shift+click only toggles multi-select membership.
            return false;
        }

        // Needs at least two ids, so a one-id set falls through to the plain single-select path.
        if (waypoint != null && screen.multiSelectedIds.size() > 1
                && screen.multiSelectedIds.contains(waypoint.getId())) {
            // Clicking a row that is part of a multi-select must not immediately collapse
            // the selection. Keep the mouse-up from turning into a single-select and only
            // keep detail-loading side effects here.
            screen.pendingMultiSelectClick = true;
            screen.pendingMultiSelectId = waypoint.getId();
            screen.selectWaypoint(waypoint);
            return true;
        }

        // Normal (non-shift) single-click clears any multi-selection and selects the
        // clicked row.
        clearMultiSelection(screen);
        screen.selectWaypoint(waypoint);
        return true;
    }

    static boolean isWaypointSelected(WaypointListScreen screen, Waypoint waypoint) {
        if (waypoint == null || waypoint.getId() == null) {
            return false;
        }
        return (screen.selected != null && waypoint.getId().equals(screen.selected.getId()))
                || screen.multiSelectedIds.contains(waypoint.getId());
    }

    /**
     * Removes the row's id from the set. If the set is then empty and the row was the primary, the
     * selection and its snapshot are cleared and the screen enters create mode.
     */
    static void shiftDeselect(WaypointListScreen screen, Waypoint waypoint) {
        if (waypoint == null || waypoint.getId() == null) {
            return;
        }
        String removedId = waypoint.getId();
        boolean wasPrimary = screen.selected != null && removedId.equals(screen.selected.getId());
        screen.multiSelectedIds.remove(removedId);
        if (screen.multiSelectedIds.isEmpty()) {
            if (wasPrimary) {
                screen.selected = null;
                screen.selectedSnapshot = null;
                screen.enterCreateMode(false);
            }
            screen.updateActionButtons();
            screen.rebuildList();
            return;
        }

        List<Waypoint> remaining = WaypointMultiActionService.selectedWaypoints(
                screen.multiSelectedIds,
                WaypointsClient.waypointManager,
                screen.listEntries);
        // One survivor collapses to a plain single selection. For example, {A, B} with B removed
        // selects A alone and empties the set.
        if (remaining.size() == 1) {
            screen.multiSelectedIds.clear();
            screen.selectWaypoint(remaining.get(0));
            screen.updateActionButtons();
            screen.rebuildList();
            return;
        }
        // The primary is replaced by the first remaining waypoint when it was the removed row, is
        // absent, or is not in the set. For example, {A, B, C} with primary B and B removed
        // reselects the first waypoint that selectedWaypoints returns for {A, C}.
        if (wasPrimary || screen.selected == null || !screen.multiSelectedIds.contains(screen.selected.getId())) {
            screen.selectWaypoint(remaining.get(0));
        }
        screen.updateActionButtons();
        screen.rebuildList();
    }

    /**
     * Unlike a shift-click, this does not seed the set with the current primary.
     */
    static void toggleMultiSelect(WaypointListScreen screen, Waypoint waypoint) {
        if (waypoint == null) return;
        String id = waypoint.getId();
        if (screen.multiSelectedIds.contains(id)) {
            screen.multiSelectedIds.remove(id);
        } else {
            if (!canAddToMultiSelection(waypoint)) {
                return;
            }
            screen.multiSelectedIds.add(id);
        }
        screen.updateActionButtons();
        screen.rebuildList();
    }

    static void clearMultiSelection(WaypointListScreen screen) {
        // Does nothing on an empty set, which avoids a needless rebuild.
        if (screen.multiSelectedIds.isEmpty()) return;
        screen.multiSelectedIds.clear();
        screen.updateActionButtons();
        screen.rebuildList();
    }

    static void selectAllInScope(WaypointListScreen screen) {
        if (screen.listEntries.isEmpty()) {
            return;
        }
        // Replaces the set instead of adding to it, so rows that fall outside the current scope
        // stop being selected.
        screen.multiSelectedIds.clear();
        screen.multiSelectedIds.addAll(selectAllIds(screen.listEntries, screen.isSearchActive(), screen.filteredIds));
        screen.updateActionButtons();
        screen.rebuildList();
    }

    static List<String> selectAllIds(List<ListEntry> entries, boolean searchActive, Set<String> filteredIds) {
        // Selects exactly the current list entries in list order.
        return selectableIdsInListOrder(entries, searchActive, filteredIds);
    }

    /**
     * Skips null entries and entries without a waypoint or id. Header entries that carry a
     * waypoint are included. During a search, only ids in filteredIds pass, and a null filteredIds
     * yields an empty list.
     */
    private static List<String> selectableIdsInListOrder(List<ListEntry> entries, boolean searchActive, Set<String> filteredIds) {
        List<String> selectable = new ArrayList<>();
        if (entries == null || entries.isEmpty()) {
            return selectable;
        }
        for (ListEntry entry : entries) {
            if (entry == null || entry.waypoint == null || entry.waypoint.getId() == null) {
                continue;
            }
            String id = entry.waypoint.getId();
            if (searchActive && (filteredIds == null || !filteredIds.contains(id))) {
                continue;
            }
            selectable.add(id);
        }
        return selectable;
    }

    static List<String> visibleSelectedIdsInListOrder(Set<String> selectedIds, List<ListEntry> entries, boolean searchActive, Set<String> filteredIds) {
        List<String> visible = new ArrayList<>();
        if (selectedIds == null || selectedIds.isEmpty()) {
            return visible;
        }
        // An id that appears in more than one entry is emitted only once.
        Set<String> emitted = new HashSet<>();
        for (String id : selectableIdsInListOrder(entries, searchActive, filteredIds)) {
            if (selectedIds.contains(id) && emitted.add(id)) {
                visible.add(id);
            }
        }
        return visible;
    }

    // Keep the detail selection aligned with the list after searches filter or reveal rows.
    // Hidden selected rows are dropped from the multi-selection.
    static void reconcileVisibleSelection(WaypointListScreen screen) {
        boolean searchActive = screen.isSearchActive();
        List<String> visibleIds = selectableIdsInListOrder(screen.listEntries, searchActive, screen.filteredIds);
        List<String> visibleMulti = visibleSelectedIdsInListOrder(screen.multiSelectedIds, screen.listEntries, searchActive, screen.filteredIds);
        // visibleMulti is a subset of the set, so a smaller size means some selected rows are
        // hidden. For example, {A, B, C} with C filtered out gives [A, B] and marks a change.
        boolean multiChanged = visibleMulti.size() != screen.multiSelectedIds.size();
        if (multiChanged) {
            screen.multiSelectedIds.clear();
            screen.multiSelectedIds.addAll(visibleMulti);
        }
        String selectedId = screen.selected != null ? screen.selected.getId() : null;
        // A null primary counts as visible, so nothing is replaced.
        boolean selectedVisible = selectedId == null || visibleIds.contains(selectedId);
        if (!selectedVisible) {
            if (visibleMulti.isEmpty()) {
                screen.enterCreateMode(false);
                return;
            }
            // The replacement is the first visible multi-selected id in list order. If the manager
            // cannot resolve it, the hidden primary stays.
            Waypoint replacement = WaypointsClient.waypointManager.getById(visibleMulti.get(0));
            if (replacement != null) {
                screen.selectWaypoint(replacement);
            }
        }
        // A single remaining id collapses to a single selection. If it differs from the primary it
        // is selected and the method returns at once; otherwise the set is cleared and a change is
        // flagged so the buttons are refreshed.
        if (screen.multiSelectedIds.size() == 1) {
            String onlyId = screen.multiSelectedIds.iterator().next();
            Waypoint only = WaypointsClient.waypointManager.getById(onlyId);
            screen.multiSelectedIds.clear();
            if (only != null && (screen.selected == null || !onlyId.equals(screen.selected.getId()))) {
                screen.selectWaypoint(only);
                return;
            }
            multiChanged = true;
        }
        if (multiChanged) {
            screen.updateActionButtons();
        }
    }

    static void setPassiveSelectedId(WaypointListScreen screen, String waypointId) {
        // Null and blank ids are both stored as null.
        screen.passiveSelectedId = waypointId != null && !waypointId.isBlank() ? waypointId : null;
    }

    static boolean canAddToMultiSelection(Waypoint candidate) {
        // Every non-null waypoint is accepted.
        return candidate != null;
    }
}
