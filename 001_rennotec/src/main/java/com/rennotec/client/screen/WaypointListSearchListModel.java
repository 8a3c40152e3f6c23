/*
 * Connects the search box and navigation state to the list contents. applySearchFilter refills the
 * screen's filteredIds set with the ids of matching waypoints. When a search is active,
 * forceOpenSearchResultContainers snaps folders and groups holding those results fully open.
 * buildListEntries then passes the filter, fold state, navigation scope and sort order to
 * WaypointListTreeModel. Each screen-based overload only unpacks WaypointListScreen fields into
 * the manager-based overload.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointManager;
import com.rennotec.client.WaypointMenuNavigation;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

final class WaypointListSearchListModel {
    @FunctionalInterface
    interface LabelFormatter {
        String format(Waypoint waypoint);
    }

    private WaypointListSearchListModel() {
    }

    static String currentSearchQuery(String searchValue) {
        return WaypointListRules.currentSearchQuery(searchValue);
    }

    static boolean isSearchActive(String searchValue) {
        return WaypointListRules.searchActive(searchValue);
    }

    /**
     * The set passed in is cleared and refilled in place, so callers that share it see the new
     * result.
     */
    static void applySearchFilter(WaypointManager manager, String searchValue,
                                  Set<String> filteredIds, LabelFormatter labelFormatter) {
        String query = currentSearchQuery(searchValue);
        List<Waypoint> results;
        // A null or blank query matches every waypoint.
        if (query == null || query.isBlank()) {
            results = manager.getWaypoints();
        } else {
            // The query is lowercased with the root locale and trimmed, and a normalized form is
            // also passed in, so matching can compare against both.
            final String queryLower = query.toLowerCase(Locale.ROOT).trim();
            final String queryNormalized = WaypointListRules.normalizeSearchText(queryLower);
            results = manager.getWaypoints().stream()
                    .filter(wp -> WaypointListRules.waypointMatchesSearchQuery(
                            wp,
                            queryLower,
                            queryNormalized,
                            labelFormatter.format(wp)))
                    .toList();
        }
        filteredIds.clear();
        // Only NORMAL, CLUMP, GROUP and FOLDER waypoints are kept, so matches of any other type
        // never reach filteredIds.
        for (Waypoint wp : results) {
            if (wp.getType() == Waypoint.Type.NORMAL || wp.getType() == Waypoint.Type.CLUMP
                    || wp.getType() == Waypoint.Type.GROUP || wp.getType() == Waypoint.Type.FOLDER) {
                filteredIds.add(wp.getId());
            }
        }
    }

    static void applySearchFilter(WaypointListScreen screen) {
        // A screen without a search box is treated as having a null query, so every waypoint is
        // kept.
        applySearchFilter(WaypointsClient.waypointManager,
                screen.searchBox != null ? screen.searchBox.getValue() : null,
                screen.filteredIds,
                wp -> WaypointListFormat.waypointLabel(wp, WaypointsClient.waypointManager));
        if (screen.isSearchActive()) {
            forceOpenSearchResultContainers(screen);
        }
    }

    /**
     * Containers are opened without animation: the closing flag and animation target are removed
     * and the progress is set to 1.
     */
    static void forceOpenSearchResultContainers(WaypointManager manager, Set<String> filteredIds,
                                                Set<String> closingFolderIds,
                                                Map<String, Boolean> folderAnimTargets,
                                                Map<String, Float> folderAnimProgress,
                                                Set<String> closingGroupIds,
                                                Map<String, Boolean> groupAnimTargets,
                                                Map<String, Float> groupAnimProgress) {
        // Waypoints with a null entry or a null id are skipped.
        for (Waypoint waypoint : manager.getWaypoints()) {
            if (waypoint == null) {
                continue;
            }
            String id = waypoint.getId();
            if (id == null) {
                continue;
            }
            if (waypoint.getType() == Waypoint.Type.FOLDER) {
                // A folder opens if it matches the filter itself, or if any member is visible
                // under the active filter.
                if (filteredIds.contains(id) || anyFolderMemberVisible(manager, filteredIds, id, true)) {
                    closingFolderIds.remove(id);
                    folderAnimTargets.remove(id);
                    folderAnimProgress.put(id, 1.0f);
                }
                // Folders are handled only by the folder branch and are never tested as groups.
                continue;
            }
            if (waypoint.getType() == Waypoint.Type.GROUP
                    && (filteredIds.contains(id)
                    || anyGroupMemberVisible(manager, filteredIds, id, true))) {
                closingGroupIds.remove(id);
                groupAnimTargets.remove(id);
                groupAnimProgress.put(id, 1.0f);
            }
        }
    }

    static void forceOpenSearchResultContainers(WaypointListScreen screen) {
        forceOpenSearchResultContainers(WaypointsClient.waypointManager,
                screen.filteredIds,
                screen.closingFolderIds, screen.folderAnimTargets, screen.folderAnimProgress,
                screen.closingGroupIds, screen.groupAnimTargets, screen.groupAnimProgress);
    }

    static List<ListEntry> buildListEntries(WaypointManager manager, Set<String> filteredIds,
                                            Set<String> foldedGroupIds, Set<String> foldedFolderIds,
                                            Set<String> closingGroupIds, Set<String> closingFolderIds,
                                            WaypointMenuNavigation.ScopeType scope,
                                            String scopeId, boolean filterActive, boolean proximitySort,
                                            boolean alphabeticalSort, BlockPos playerPos,
                                            double[] clumpAverage) {
        return WaypointListTreeModel.buildEntries(
                manager,
                filteredIds,
                foldedGroupIds,
                foldedFolderIds,
                closingGroupIds,
                closingFolderIds,
                scope,
                scopeId,
                filterActive,
                proximitySort,
                alphabeticalSort,
                playerPos,
                clumpAverage
        );
    }

    static List<ListEntry> buildListEntries(WaypointListScreen screen) {
        // The filter counts as active whenever the search box holds non-blank text.
        boolean filterActive = screen.searchBox != null && !screen.searchBox.getValue().isBlank();
        boolean proximitySort = screen.currentSortOrder() == ModConfig.WaypointMenuSortOrder.PROXIMITY;
        boolean alphabeticalSort = screen.currentSortOrder() == ModConfig.WaypointMenuSortOrder.ALPHABETICAL;
        BlockPos playerPos = currentPlayerPos(screen);
        WaypointMenuNavigation.State navigation = screen.nav();
        // When sanitize reports true, the changed navigation is saved and the back and folder
        // buttons are refreshed before the scope is read.
        if (navigation != null && navigation.sanitize(WaypointsClient.waypointManager)) {
            WaypointsClient.saveWaypoints();
            screen.updateBackButtonState();
            screen.updateFolderToggleButtonState();
        }
        // With no navigation state, the list is built at ROOT scope with a null scope id.
        WaypointMenuNavigation.ScopeType scope = navigation != null
                ? navigation.activeType()
                : WaypointMenuNavigation.ScopeType.ROOT;
        String scopeId = navigation != null ? navigation.activeId() : null;
        return buildListEntries(
                WaypointsClient.waypointManager,
                screen.filteredIds,
                screen.foldedGroupIds,
                screen.foldedFolderIds,
                screen.closingGroupIds,
                screen.closingFolderIds,
                scope,
                scopeId,
                filterActive,
                proximitySort,
                alphabeticalSort,
                playerPos,
                screen.tmpClumpAvg
        );
    }

    /**
     * Without a client or player, the origin is used as the position, so proximity sorting
     * measures from there.
     */
    private static BlockPos currentPlayerPos(WaypointListScreen screen) {
        if (screen.client() != null && screen.client().player != null) {
            return screen.client().player.blockPosition();
        }
        return BlockPos.ZERO;
    }

    /**
     * Callers in this class pass filterActive as true, so visibility is judged against
     * filteredIds.
     */
    static boolean anyGroupMemberVisible(WaypointManager manager, Set<String> filteredIds,
                                         String groupId, boolean filterActive) {
        return WaypointListTreeModel.anyGroupMemberVisible(manager, filteredIds, groupId, filterActive);
    }

    static boolean anyFolderMemberVisible(WaypointManager manager, Set<String> filteredIds,
                                          String folderId, boolean filterActive) {
        return WaypointListTreeModel.anyFolderMemberVisible(manager, filteredIds, folderId, filterActive);
    }

    static boolean shouldRefreshAfterNameEdit(ModConfig.WaypointMenuSortOrder sortOrder, String searchValue) {
        return WaypointListRules.shouldRefreshAfterNameEdit(sortOrder, searchValue);
    }

    /**
     * Any order other than ALPHABETICAL or CUSTOM is labelled Proximity. For ALPHABETICAL the
     * message is "List is sorted by Alphabetical. Switch to Custom sort to reorder."
     */
    static String sortOverrideWarningMessage(ModConfig.WaypointMenuSortOrder order) {
        String label = switch (order) {
            case ALPHABETICAL -> "Alphabetical";
            case CUSTOM -> "Custom";
            default -> "Proximity";
        };
        return "List is sorted by " + label + ". Switch to Custom sort to reorder.";
    }
}
