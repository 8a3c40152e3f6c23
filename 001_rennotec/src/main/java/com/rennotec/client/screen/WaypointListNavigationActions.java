/*
 * Turns list-screen navigation requests (back, forward, mouse side buttons and double-clicks on
 * folder, group or item rows) into moves on the screen's WaypointMenuNavigation.State. Each move
 * is followed by WaypointsClient.saveWaypoints() and then the screen's onNavigationChanged. The
 * onNavigationChanged here drops drag, marquee, context-menu, scroll and fold-animation state,
 * checks the selection against the new scope and rebuilds the list. Further helpers choose which
 * folder or group a newly created waypoint joins, and whether creating one should leave a deaths
 * folder or an item view. All state lives on the screen and in the static WaypointsClient manager,
 * so this class only holds static methods.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointMenuNavigation;

import java.util.ArrayList;
import java.util.List;

/**
 * Static-only helper; the private constructor prevents instances.
 */
final class WaypointListNavigationActions {
    private WaypointListNavigationActions() {
    }

    /**
     * Runs after the navigation state has already moved, because the selection check further down
     * asks the new scope whether it still allows the selected waypoint.
     */
    static void onNavigationChanged(WaypointListScreen screen) {
        screen.contextMenuOpen = false;
        screen.draggingActive = false;
        screen.draggingEntry = null;
        screen.marqueeActive = false;
        screen.marqueeDragging = false;
        screen.pendingListBlankClick = false;
        screen.listScroll = 0.0;
        // Fold-animation progress and targets are keyed by id, so they are emptied to keep rows of
        // the new scope from inheriting half-finished animations.
        screen.folderAnimProgress.clear();
        screen.folderAnimTargets.clear();
        screen.groupAnimProgress.clear();
        screen.groupAnimTargets.clear();
        screen.lastFoldAnimUpdateMs = 0L;

        // The selection survives only if the new scope allows it. A null nav allows nothing, so
        // any selection is dropped together with its snapshot, multi-selection and dirty flag.
        WaypointMenuNavigation.State n = screen.nav();
        Waypoint priorSelected = screen.selected;
        boolean clearedSelection = false;
        if (screen.selected != null && (n == null || !n.allowsWaypoint(WaypointsClient.waypointManager, screen.selected.getId()))) {
            screen.clearMultiSelection();
            screen.selected = null;
            screen.selectedSnapshot = null;
            screen.dirty = false;
            clearedSelection = true;
        }

        // If the dropped selection was a folder or group, the screen enters create mode through
        // enterCreateMode(true). A dropped normal or clump selection leaves the mode unchanged.
        if (clearedSelection && priorSelected != null
                && (priorSelected.getType() == Waypoint.Type.FOLDER || priorSelected.getType() == Waypoint.Type.GROUP)) {
            screen.enterCreateMode(true);
        }

        // The search filter is applied before the list rebuild, and visible selection is
        // reconciled only after the rebuild, so it is checked against the rows that were actually
        // built. Action buttons are updated after that.
        screen.updateBackButtonState();
        screen.updateFolderToggleButtonState();
        screen.applySearchFilter();
        screen.rebuildList();
        WaypointListSelectionController.reconcileVisibleSelection(screen);
        screen.updateActionButtons();
        screen.requestRefresh();
    }

    /**
     * Does nothing when there is no nav or no back history. Otherwise it steps back, saves and
     * refreshes the screen.
     */
    static void goBack(WaypointListScreen screen) {
        WaypointMenuNavigation.State n = screen.nav();
        if (n == null || !n.canGoBack()) {
            return;
        }
        n.goBack();
        WaypointsClient.saveWaypoints();
        screen.onNavigationChanged();
    }

    /**
     * Mirrors goBack, except that goForward on the state is also given the waypoint manager.
     */
    static void goForward(WaypointListScreen screen) {
        WaypointMenuNavigation.State n = screen.nav();
        if (n == null || !n.canGoForward()) {
            return;
        }
        n.goForward(WaypointsClient.waypointManager);
        WaypointsClient.saveWaypoints();
        screen.onNavigationChanged();
    }

    // Mouse side buttons: 3 = back, 4 = forward.
    static boolean handleMouseNavigationButton(WaypointListScreen screen, int button) {
        // Buttons 3 and 4 report handled even when there is no history to move through. Any other
        // button returns false so the caller can process it.
        if (button == 3) {
            goBack(screen);
            return true;
        }
        if (button == 4) {
            goForward(screen);
            return true;
        }
        return false;
    }

    /**
     * Unlike goBack and goForward, there is no null check on nav here, so callers must only use
     * this while the screen has a navigation state.
     */
    static void enterFolder(WaypointListScreen screen, String folderId) {
        WaypointMenuNavigation.State n = screen.nav();
        n.enterFolder(folderId, WaypointsClient.waypointManager);
        WaypointsClient.saveWaypoints();
        screen.onNavigationChanged();
    }

    static void enterGroup(WaypointListScreen screen, String groupId) {
        WaypointMenuNavigation.State n = screen.nav();
        n.enterGroup(groupId, WaypointsClient.waypointManager);
        WaypointsClient.saveWaypoints();
        screen.onNavigationChanged();
    }

    /**
     * The item is selected after the nav moves but before onNavigationChanged, so the reset's
     * allowsWaypoint check decides whether that selection is kept. A null itemId, or a lookup that
     * yields null, selects nothing.
     */
    static void enterItem(WaypointListScreen screen, String itemId) {
        WaypointMenuNavigation.State n = screen.nav();
        n.enterItem(itemId, WaypointsClient.waypointManager);
        WaypointsClient.saveWaypoints();
        Waypoint wp = itemId != null ? WaypointsClient.waypointManager.getById(itemId) : null;
        if (wp != null) {
            screen.selectWaypoint(wp);
        }
        screen.onNavigationChanged();
    }

    /**
     * Only folder and group header rows have a fold control, and only the x coordinate is tested.
     * The hit box starts at listLeft plus inner padding plus 14 px per indent level and is 16 px
     * wide for folders and 12 px for groups, inclusive at both ends. For example, listLeft 10,
     * padding 4 and indent 2 give x 42..58 for a folder.
     */
    static boolean isOverFoldControl(WaypointListScreen screen, ListEntry entry, double mouseX) {
        if (entry == null || entry.waypoint == null) {
            return false;
        }
        if (!entry.groupHeader && !entry.folderHeader) {
            return false;
        }
        int indentPixels = entry.indent * 14;
        int foldX0 = screen.listLeft + screen.listInnerPadding + indentPixels;
        int foldW = entry.folderHeader ? 16 : 12;
        return mouseX >= foldX0 && mouseX <= (foldX0 + foldW);
    }

    /**
     * A folder or group header that is folded is unfolded first: its open animation starts and the
     * fold set is persisted for the current context. Then the container is entered. When remove()
     * returns false the row was already unfolded and nothing is persisted. Normal and clump rows
     * open as items. Folder or group rows that are not headers, and other types, return false.
     */
    static boolean handleListEntryDoubleClick(WaypointListScreen screen, ListEntry entry) {
        if (entry == null || entry.waypoint == null) {
            return false;
        }
        Waypoint wp = entry.waypoint;

        if (wp.getType() == Waypoint.Type.FOLDER && entry.folderHeader) {
            if (screen.foldedFolderIds.remove(wp.getId())) {
                screen.setFolderAnimTarget(wp.getId(), true);
                screen.persistFoldedFoldersForCurrentContext();
            }
            enterFolder(screen, wp.getId());
            return true;
        }
        if (wp.getType() == Waypoint.Type.GROUP && entry.groupHeader) {
            if (screen.foldedGroupIds.remove(wp.getId())) {
                screen.setGroupAnimTarget(wp.getId(), true);
                screen.persistFoldedGroupsForCurrentContext();
            }
            enterGroup(screen, wp.getId());
            return true;
        }

        if (wp.getType() == Waypoint.Type.NORMAL || wp.getType() == Waypoint.Type.CLUMP) {
            enterItem(screen, wp.getId());
            return true;
        }

        return false;
    }

    /**
     * Adds the waypoint to whatever container activeInsertionContainer picks. At root, with no
     * passively selected folder, the waypoint is left unattached.
     */
    static void maybeAddWaypointToActiveScope(WaypointListScreen screen, Waypoint waypoint) {
        if (waypoint == null || waypoint.getId() == null) {
            return;
        }
        Waypoint container = activeInsertionContainer(screen);
        if (container == null) {
            return;
        }
        if (container.getType() == Waypoint.Type.GROUP) {
            WaypointsClient.waypointManager.addMemberToGroup(container, waypoint);
        } else if (container.getType() == Waypoint.Type.FOLDER) {
            WaypointsClient.waypointManager.addMemberToFolder(container, waypoint);
        }
    }

    /**
     * Checks the active folder or group first. In an item view it uses the stack entry just below
     * the top; for example, stack [ROOT, GROUP g, ITEM i] gives g. Only when neither gives an id
     * is a passively selected folder used. The result is null unless the id resolves to an
     * existing folder or group.
     */
    static Waypoint activeInsertionContainer(WaypointListScreen screen) {
        WaypointMenuNavigation.State n = screen.nav();
        if (n == null) {
            return null;
        }

        String folderId = null;
        String groupId = null;

        WaypointMenuNavigation.ScopeType type = n.activeType();
        if (type == WaypointMenuNavigation.ScopeType.FOLDER) {
            folderId = n.activeId();
        } else if (type == WaypointMenuNavigation.ScopeType.GROUP) {
            groupId = n.activeId();
        } else if (type == WaypointMenuNavigation.ScopeType.ITEM) {
            // Inside an item view, insert into the container the item was opened from.
            List<WaypointMenuNavigation.Entry> stack = n.stack();
            if (stack.size() >= 2) {
                WaypointMenuNavigation.Entry parent = stack.get(stack.size() - 2);
                if (parent != null && parent.type() == WaypointMenuNavigation.ScopeType.GROUP) {
                    groupId = parent.id();
                } else if (parent != null && parent.type() == WaypointMenuNavigation.ScopeType.FOLDER) {
                    folderId = parent.id();
                }
            }
        }

        if (folderId == null && groupId == null && screen.passiveSelectedId != null) {
            Waypoint passive = WaypointsClient.waypointManager.getById(screen.passiveSelectedId);
            if (passive != null && passive.getType() == Waypoint.Type.FOLDER) {
                folderId = passive.getId();
            }
        }

        Waypoint container = WaypointsClient.waypointManager.getById(groupId != null ? groupId : folderId);
        return (container != null && (container.getType() == Waypoint.Type.GROUP || container.getType() == Waypoint.Type.FOLDER))
                ? container : null;
    }

    /**
     * Creating a non-death waypoint while a deaths folder is the active scope resets navigation to
     * root. True means navigation moved; this method neither saves nor refreshes the screen, so
     * the caller must.
     */
    static boolean maybeExitDeathsFolderAfterWaypointCreated(WaypointListScreen screen, Waypoint created) {
        if (created == null || created.isDeathWaypoint()) {
            return false;
        }

        WaypointMenuNavigation.State n = screen.nav();
        if (n == null || n.activeType() != WaypointMenuNavigation.ScopeType.FOLDER) {
            return false;
        }
        String folderId = n.activeId();
        if (!screen.isDeathsFolderId(folderId)) {
            return false;
        }

        n.resetToRoot();
        return true;
    }

    /**
     * Applies only in an item view. It moves to the created waypoint's group if it has one, else
     * to its folder, else one step back, or to root when there is no history.
     */
    static boolean maybeNavigateToContainerAfterWaypointCreated(WaypointListScreen screen, Waypoint created) {
        if (created == null) {
            return false;
        }

        WaypointMenuNavigation.State n = screen.nav();
        if (n == null || n.activeType() != WaypointMenuNavigation.ScopeType.ITEM) {
            return false;
        }

        // A copy is taken so the final comparison is against the stack as it was before the move,
        // even if stack() hands out a live list. The result therefore reports whether navigation
        // actually changed; saving and refresh are left to the caller.
        List<WaypointMenuNavigation.Entry> before = new ArrayList<>(n.stack());
        String createdId = created.getId();
        String groupId = createdId != null ? WaypointsClient.waypointManager.getGroupIdForWaypoint(createdId) : null;

        if (groupId != null) {
            n.enterGroup(groupId, WaypointsClient.waypointManager);
        } else {
            String folderId = createdId != null ? WaypointsClient.waypointManager.getFolderIdForWaypoint(createdId) : null;
            if (folderId != null) {
                n.enterFolder(folderId, WaypointsClient.waypointManager);
            } else {
                if (n.canGoBack()) {
                    n.goBack();
                } else {
                    n.resetToRoot();
                }
            }
        }

        return !before.equals(n.stack());
    }
}
