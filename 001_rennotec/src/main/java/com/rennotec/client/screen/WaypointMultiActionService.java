/*
 * Works out and performs actions on a multi-waypoint selection in the list screen. A selection is
 * built from the selected ids, ordered by visible rows first and then by manager order.
 * availableActions decides which of CONNECT and GROUP apply. applyAction checks mutation
 * permission, substitutes the first available action when needed, creates the connection or group
 * through the manager, and then styles the result with group defaults. Helpers report whether the
 * selection shares one group or folder, and whether a folder id is a system deaths or hoplite
 * folder.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointConnectionLimit;
import com.rennotec.client.WaypointManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

final class WaypointMultiActionService {
    private WaypointMultiActionService() {
    }

    /**
     * Returns the group id shared by every waypoint. It returns null as soon as one waypoint has
     * no group or a different group, and an empty selection also yields null.
     */
    static String commonGroupId(List<Waypoint> selection, WaypointManager manager) {
        String groupId = null;
        for (Waypoint waypoint : selection) {
            String current = manager.getGroupIdForWaypoint(waypoint.getId());
            if (current == null) {
                return null;
            }
            if (groupId == null) {
                groupId = current;
            } else if (!groupId.equals(current)) {
                return null;
            }
        }
        return groupId;
    }

    /**
     * Same rule as commonGroupId, applied to folders: the result is null if any waypoint is
     * outside a folder or the folders differ.
     */
    static String commonFolderId(List<Waypoint> selection, WaypointManager manager) {
        String folderId = null;
        for (Waypoint waypoint : selection) {
            String current = manager.getFolderIdForWaypoint(waypoint.getId());
            if (current == null) {
                return null;
            }
            if (folderId == null) {
                folderId = current;
            } else if (!folderId.equals(current)) {
                return null;
            }
        }
        return folderId;
    }

    /**
     * With no visible rows supplied, the result follows manager order only.
     */
    static List<Waypoint> selectedWaypoints(Set<String> selectedIds, WaypointManager manager) {
        return selectedWaypoints(selectedIds, manager, List.of());
    }

    // Selected waypoints in visible row order; falls back to the primary waypoint when nothing is selected.
    static List<Waypoint> sharingSelection(
            Waypoint primary,
            Set<String> selectedIds,
            WaypointManager manager,
            List<ListEntry> visibleEntries
    ) {
        if (selectedIds == null || selectedIds.isEmpty()) {
            return primary != null ? List.of(primary) : List.of();
        }
        return selectedWaypoints(selectedIds, manager, visibleEntries);
    }

    /**
     * Runs two passes that share one seen set: visible entries in on-screen order first, then
     * every manager waypoint to pick up selected ids that are not visible. For example, ids {a,c}
     * with visible rows c,b and manager order a,b,c give [c,a]. Ids the manager cannot resolve are
     * dropped. A null manager or empty ids give an empty mutable list.
     */
    static List<Waypoint> selectedWaypoints(
            Set<String> selectedIds,
            WaypointManager manager,
            List<ListEntry> visibleEntries
    ) {
        List<Waypoint> selected = new ArrayList<>();
        if (selectedIds == null || selectedIds.isEmpty() || manager == null) {
            return selected;
        }
        Set<String> seen = new HashSet<>();
        if (visibleEntries != null) {
            for (ListEntry entry : visibleEntries) {
                String id = entry == null || entry.waypoint == null ? null : entry.waypoint.getId();
                if (id != null && selectedIds.contains(id) && seen.add(id)) {
                    Waypoint waypoint = manager.getById(id);
                    if (waypoint != null) {
                        selected.add(waypoint);
                    }
                }
            }
        }
        for (Waypoint waypoint : manager.getWaypoints()) {
            String id = waypoint == null ? null : waypoint.getId();
            if (id != null && selectedIds.contains(id) && seen.add(id)) {
                selected.add(waypoint);
            }
        }
        return selected;
    }

    /**
     * True only for an existing FOLDER-type waypoint that WaypointsClient identifies as the system
     * deaths folder; a null id gives false.
     */
    static boolean isDeathsFolderId(String folderId, WaypointManager manager) {
        if (folderId == null) {
            return false;
        }
        Waypoint folder = manager.getById(folderId);
        return folder != null && folder.getType() == Waypoint.Type.FOLDER && WaypointsClient.isSystemDeathsFolder(folder);
    }

    /**
     * Same check, made against the system hoplite folder.
     */
    static boolean isHopliteFolderId(String folderId, WaypointManager manager) {
        if (folderId == null) {
            return false;
        }
        Waypoint folder = manager.getById(folderId);
        return folder != null && folder.getType() == Waypoint.Type.FOLDER && WaypointsClient.isSystemHopliteFolder(folder);
    }

    /**
     * Any death waypoint disables every multi-action. CONNECT needs exactly two NORMAL waypoints
     * within the connection distance limit, and GROUP needs two or more waypoints that are each
     * NORMAL or CLUMP. For example, two NORMAL points in range yield [CONNECT, GROUP].
     */
    static List<MultiAction> availableActions(List<Waypoint> selection) {
        if (selection.isEmpty()) {
            return List.of();
        }
        if (selection.stream().anyMatch(w -> w != null && w.isDeathWaypoint())) {
            return List.of();
        }
        boolean allNormal = true;
        boolean allNormalOrClump = true;
        for (Waypoint waypoint : selection) {
            if (waypoint.getType() != Waypoint.Type.NORMAL) {
                allNormal = false;
            }
            if (waypoint.getType() != Waypoint.Type.NORMAL && waypoint.getType() != Waypoint.Type.CLUMP) {
                allNormalOrClump = false;
            }
        }
        List<MultiAction> actions = new ArrayList<>();
        if (selection.size() == 2 && allNormal && closeEnoughToConnect(selection.get(0), selection.get(1))) {
            actions.add(MultiAction.CONNECT);
        }
        if (selection.size() >= 2 && allNormalOrClump) {
            actions.add(MultiAction.GROUP);
        }
        return actions;
    }

    static Waypoint applyAction(
            MultiAction action,
            List<Waypoint> selection,
            WaypointManager manager,
            ModConfig config,
            BiConsumer<Waypoint, ModConfig.TypeDefaults> applyDefaultLabelPreset,
            Consumer<String> showStatusToast
    ) {
        // Permission is checked before anything else, so a refused mutation shows its reason as a
        // toast and changes nothing.
        WaypointListMutationPolicy.Decision permission = WaypointListMutationPolicy.canMutate(manager, selection, true);
        if (!permission.allowed()) {
            showStatusToast.accept(permission.reason());
            return null;
        }
        List<MultiAction> options = availableActions(selection);
        if (options.isEmpty() || selection.isEmpty()) {
            return null;
        }
        // An action that does not fit this selection is replaced by the first available one
        // instead of being rejected.
        if (!options.contains(action)) {
            action = options.get(0);
        }
        // The shared group is read before the result is created, so it reflects the sources'
        // membership.
        String commonGroupId = commonGroupId(selection, manager);
        Waypoint result = null;
        if (action == MultiAction.CONNECT && selection.size() == 2) {
            result = manager.connectWaypoints(selection.get(0), selection.get(1));
        } else if (action == MultiAction.GROUP) {
            result = manager.createGroup("", selection);
        }
        if (result == null) {
            return null;
        }
        applyGroupDefaults(result, config, applyDefaultLabelPreset);
        // A connection made from two members of the same group is added to that group. A newly
        // created group is never nested into it.
        if (commonGroupId != null && action != MultiAction.GROUP) {
            Waypoint group = manager.getById(commonGroupId);
            if (group != null && group.getType() == Waypoint.Type.GROUP) {
                manager.addMemberToGroup(group, result);
            }
        }
        return result;
    }

    /**
     * Requires at least two waypoints and mutation permission. The merge itself is done by the
     * manager, and its result is returned as is.
     */
    static Waypoint combineClumps(
            List<Waypoint> selection,
            WaypointManager manager,
            Consumer<String> showStatusToast
    ) {
        if (selection == null || selection.size() < 2) {
            return null;
        }
        WaypointListMutationPolicy.Decision permission = WaypointListMutationPolicy.canMutate(manager, selection, true);
        if (!permission.allowed()) {
            showStatusToast.accept(permission.reason());
            return null;
        }
        return manager.combineClumps(selection);
    }

    private static boolean closeEnoughToConnect(Waypoint a, Waypoint b) {
        return WaypointConnectionLimit.withinLimit(a.getPosition(), b.getPosition());
    }

    /**
     * Only GROUP results with configured group defaults are restyled. When overrideLabelStylist is
     * false, the global label type is used (INITIAL if it is null or NONE) and the show-distance
     * override is cleared. Otherwise the group's own label type is used (TEXT if it is null or
     * NONE). A negative opacity, or a null or non-finite thickness, clears that override instead
     * of setting it, and the colour is then replaced with a freshly picked group colour.
     */
    static void applyGroupDefaults(
            Waypoint result,
            ModConfig config,
            BiConsumer<Waypoint, ModConfig.TypeDefaults> applyDefaultLabelPreset
    ) {
        if (result.getType() != Waypoint.Type.GROUP
                || config == null
                || config.groupDefaults == null) {
            return;
        }
        ModConfig.TypeDefaults defaults = config.groupDefaults;
        result.setDisplayMode(defaults.displayMode != null ? defaults.displayMode : Waypoint.DisplayMode.LABEL_ONLY);
        boolean useStylist = !defaults.overrideLabelStylist;
        Waypoint.LabelType labelType = useStylist
                ? (config.defaultLabelType != null && config.defaultLabelType != Waypoint.LabelType.NONE
                ? config.defaultLabelType : Waypoint.LabelType.INITIAL)
                : (defaults.labelType != null && defaults.labelType != Waypoint.LabelType.NONE
                ? defaults.labelType : Waypoint.LabelType.TEXT);
        result.setLabelType(labelType);
        if (useStylist) {
            result.clearShowDistanceOverride();
        }
        result.setRenderThroughWallsOverride(defaults.blockThroughWalls);
        if (defaults.outlineOpacityPercent >= 0) {
            result.setOutlineOpacityPercentOverride(defaults.outlineOpacityPercent);
        } else {
            result.clearOutlineOpacityPercentOverride();
        }
        if (defaults.fillOpacityPercent >= 0) {
            result.setFillOpacityPercentOverride(defaults.fillOpacityPercent);
        } else {
            result.clearFillOpacityPercentOverride();
        }
        if (defaults.outlineThickness != null && Float.isFinite(defaults.outlineThickness)) {
            result.setOutlineThicknessOverride(defaults.outlineThickness);
        } else {
            result.clearOutlineThicknessOverride();
        }
        result.clearIconScaleOverride();
        applyDefaultLabelPreset.accept(result, defaults);
        result.setColor(WaypointsClient.pickNewWaypointColor(Waypoint.Type.GROUP));
    }
}
