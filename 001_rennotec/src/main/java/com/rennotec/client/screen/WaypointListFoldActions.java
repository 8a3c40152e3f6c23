/*
 * Implements one toggle that folds or unfolds many folders and groups at once. At root scope it
 * covers every visible folder and every group; in a folder scope with groups it covers only the
 * folders and groups inside the active folder. If any of them is open, meaning neither folded nor
 * closing, all of them close; otherwise all of them open. The screen's folded and closing id sets
 * are updated through WaypointListFoldAnimationModel, and waypoints are saved after each toggle.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.FolderData;
import com.rennotec.client.WaypointMenuNavigation;

import java.util.HashSet;
import java.util.Set;

final class WaypointListFoldActions {
  private WaypointListFoldActions() {
  }

  static void toggleAllFoldersFolded(WaypointListScreen screen) {
    // The toggle does nothing while a search is active.
    if (screen.isSearchActive()) {
      return;
    }
    boolean root = screen.isRootScope();
    boolean folderScopeWithGroups = screen.isFolderScopeWithGroups();
    if (!root && !folderScopeWithGroups) {
      return;
    }
    // Outside root scope, the work goes to the folder variant using the navigation's active folder
    // id, which may be null.
    if (!root) {
      WaypointMenuNavigation.State nav = screen.nav();
      toggleAllContainersFoldedInFolder(screen, nav != null ? nav.activeId() : null);
      return;
    }
    Set<String> folderIds = WaypointListNavigationModel.collectVisibleFolderIds(
        WaypointsClient.waypointManager);
    Set<String> groupIds = WaypointListNavigationModel.collectAllGroupIds(
        WaypointsClient.waypointManager);
    if (folderIds.isEmpty() && groupIds.isEmpty()) {
      return;
    }
    boolean closingAll = WaypointListNavigationModel.anyFolderOpen(
        WaypointsClient.waypointManager, screen.foldedFolderIds, screen.closingFolderIds)
        || WaypointListNavigationModel.anyGroupOpen(WaypointsClient.waypointManager,
        screen.foldedGroupIds, screen.closingGroupIds);
    Set<String> animatedFolderIds = new HashSet<>();
    Set<String> animatedGroupIds = new HashSet<>();
    // Opening persists both folded sets and rebuilds the list and buttons right away; closing only
    // starts the animations here.
    if (closingAll) {
      animatedFolderIds = WaypointListFoldAnimationModel.startClosing(folderIds,
          screen.foldedFolderIds, screen.closingFolderIds, screen::setFolderAnimTarget);
      animatedGroupIds = WaypointListFoldAnimationModel.startClosing(groupIds,
          screen.foldedGroupIds, screen.closingGroupIds, screen::setGroupAnimTarget);
    } else {
      animatedFolderIds = WaypointListFoldAnimationModel.startOpening(folderIds,
          screen.foldedFolderIds, screen.closingFolderIds, screen::setFolderAnimTarget);
      screen.persistFoldedFoldersForCurrentContext();
      animatedGroupIds = WaypointListFoldAnimationModel.startOpening(groupIds,
          screen.foldedGroupIds, screen.closingGroupIds, screen::setGroupAnimTarget);
      screen.persistFoldedGroupsForCurrentContext();
      screen.applySearchFilter();
      screen.rebuildList();
      screen.updateActionButtons();
    }
    // Records which ids are animating and whether they are opening (true) or closing.
    screen.setFolderToggleAnimationTracking(animatedFolderIds, animatedGroupIds, !closingAll);
    WaypointsClient.saveWaypoints();
  }

  static void toggleAllContainersFoldedInFolder(WaypointListScreen screen, String folderId) {
    // Returns silently for a null id or a folder with no data, and also when the folder holds no
    // folders or groups.
    if (folderId == null) {
      return;
    }
    FolderData data = WaypointsClient.waypointManager.getFolderData(folderId);
    if (data == null) {
      return;
    }
    Set<String> groupIds = WaypointListNavigationModel.collectGroupIdsInFolder(
        WaypointsClient.waypointManager, folderId);
    Set<String> folderIds = WaypointListNavigationModel.collectFolderIdsInFolder(
        WaypointsClient.waypointManager, folderId);
    if (groupIds.isEmpty() && folderIds.isEmpty()) {
      return;
    }
    boolean closingAll = WaypointListNavigationModel.anyFolderOpenInFolder(
        WaypointsClient.waypointManager, folderId, screen.foldedFolderIds,
        screen.closingFolderIds)
        || WaypointListNavigationModel.anyGroupOpenInFolder(WaypointsClient.waypointManager, folderId,
        screen.foldedGroupIds, screen.closingGroupIds);
    // Unlike the root toggle, the animated ids returned here are ignored and no animation tracking
    // is recorded.
    if (closingAll) {
      WaypointListFoldAnimationModel.startClosing(folderIds, screen.foldedFolderIds,
          screen.closingFolderIds, screen::setFolderAnimTarget);
      WaypointListFoldAnimationModel.startClosing(groupIds, screen.foldedGroupIds,
          screen.closingGroupIds, screen::setGroupAnimTarget);
    } else {
      WaypointListFoldAnimationModel.startOpening(folderIds, screen.foldedFolderIds,
          screen.closingFolderIds, screen::setFolderAnimTarget);
      screen.persistFoldedFoldersForCurrentContext();
      WaypointListFoldAnimationModel.startOpening(groupIds, screen.foldedGroupIds,
          screen.closingGroupIds, screen::setGroupAnimTarget);
      screen.persistFoldedGroupsForCurrentContext();
      screen.applySearchFilter();
      screen.rebuildList();
      screen.updateActionButtons();
    }
    WaypointsClient.saveWaypoints();
  }
}
