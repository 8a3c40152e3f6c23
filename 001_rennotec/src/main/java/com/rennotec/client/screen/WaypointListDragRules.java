/*
 * Decides whether a drag-and-drop in the waypoint list is acceptable and returns the user-facing
 * refusal text, with null meaning that check raises no objection. Each check is a separate static
 * function that the screen combines: read-only shared folders, the fixed Deaths folder and sort
 * mode, which waypoints the Deaths and Hoplite folders may hold, and whether a drop onto a header
 * may move items into it. Two anchor helpers return the id of the last root-level or folder member
 * that is not part of the move, or null when there is none.
 */
package com.rennotec.client.screen;

import com.rennotec.client.FolderData;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointManager;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

final class WaypointListDragRules {
    static final String READ_ONLY_FOLDER_MESSAGE = "You don't have edit permissions in this folder.";
    static final String PARTY_HOST_ACCESS_MESSAGE = "A Patreon host or an online Patreon member is required to edit this Party Folder.";
    static final String SORTED_REORDER_MESSAGE = "Switch to Custom sort to reorder.";
    static final String FIXED_DEATHS_FOLDER_MESSAGE = "The Deaths folder has a fixed position.";

    private WaypointListDragRules() {
    }

    /**
     * Returns null for folder reorders or when any input is missing. Otherwise the target counts
     * as inside the read-only folder when it is that folder's header, a row whose folderId is that
     * folder, or an id the readOnlyMember test accepts.
     */
    static String sharedFolderPermissionReason(ListEntry target, boolean folderReorder,
            String readOnlyFolderId, Predicate<String> readOnlyMember) {
        if (folderReorder || target == null || target.waypoint == null || readOnlyFolderId == null) {
            return null;
        }
        boolean targetWithinReadOnlyFolder = readOnlyFolderId.equals(target.waypoint.getId())
                || readOnlyFolderId.equals(target.folderId)
                || readOnlyMember.test(target.waypoint.getId());
        return targetWithinReadOnlyFolder ? READ_ONLY_FOLDER_MESSAGE : null;
    }

    /**
     * Only folder headers can be the fixed Deaths folder; any other row, or a missing predicate,
     * gives false.
     */
    static boolean isFixedDeathsFolder(ListEntry entry, Predicate<String> deathsFolder) {
        return entry != null
                && entry.folderHeader
                && entry.waypoint != null
                && deathsFolder != null
                && deathsFolder.test(entry.waypoint.getId());
    }

    /**
     * The Deaths check wins over sort mode. Outside custom sort, only moves into a header pass,
     * and a plain reorder gets the sort message.
     */
    static String reorderInvalidReason(boolean customSort, boolean moveInto,
            boolean fixedDeathsDragged, boolean fixedDeathsTarget) {
        if (fixedDeathsDragged || fixedDeathsTarget) {
            return FIXED_DEATHS_FOLDER_MESSAGE;
        }
        return customSort || moveInto ? null : SORTED_REORDER_MESSAGE;
    }

    /**
     * A group header contains the item when the dragged group id matches. A folder header counts
     * only when the item is in no group, so a waypoint in group G inside folder F is not directly
     * in F.
     */
    static boolean alreadyDirectlyInContainer(ListEntry container, String draggedGroupId, String draggedFolderId) {
        if (container == null || container.waypoint == null) {
            return false;
        }
        String containerId = container.waypoint.getId();
        if (container.groupHeader) {
            return containerId != null && containerId.equals(draggedGroupId);
        }
        if (container.folderHeader) {
            return draggedGroupId == null
                    && containerId != null
                    && containerId.equals(draggedFolderId);
        }
        return false;
    }

    static String invalidDropReason(boolean dragSelectionInvalid, boolean dragSelectionHasFolder,
            ListEntry dropTargetEntry, ListEntry draggingEntry, boolean multiDragging,
            List<ListEntry> multiDragEntries, Predicate<String> deathsFolder,
            Predicate<String> hopliteFolder, Predicate<Waypoint> allowedHopliteFolderMember,
            Predicate<Waypoint> hopliteWaypoint) {
        // Checks run in order: an already-invalid selection is refused, any selection containing a
        // folder skips the remaining rules, and a missing target or dragged waypoint gives null.
        if (dragSelectionInvalid) {
            return "Not allowed.";
        }
        if (dragSelectionHasFolder) {
            return null;
        }
        if (dropTargetEntry == null || dropTargetEntry.waypoint == null
                || draggingEntry == null || draggingEntry.waypoint == null) {
            return null;
        }

        // These flags are aggregated over all dragged entries, skipping null ones. dragAllDeath
        // starts true, so a list with no usable entries counts as all-death.
        boolean dragAnyDeath = false;
        boolean dragAllDeath = true;
        boolean dragAnyHopliteWaypoint = false;
        boolean dragAllAllowedHopliteFolderMember = true;
        boolean dragIsGroupOrFolder = false;
        List<ListEntry> dragEntries = multiDragging ? multiDragEntries : List.of(draggingEntry);
        for (ListEntry e : dragEntries) {
            if (e == null || e.waypoint == null) {
                continue;
            }
            boolean d = e.waypoint.isDeathWaypoint();
            boolean allowedHopliteMember = allowedHopliteFolderMember != null && allowedHopliteFolderMember.test(e.waypoint);
            boolean hoplite = hopliteWaypoint != null && hopliteWaypoint.test(e.waypoint);
            dragAnyDeath |= d;
            dragAllDeath &= d;
            dragAnyHopliteWaypoint |= hoplite;
            dragAllAllowedHopliteFolderMember &= allowedHopliteMember;
            if (e.waypoint.getType() == Waypoint.Type.GROUP || e.waypoint.getType() == Waypoint.Type.FOLDER) {
                dragIsGroupOrFolder = true;
            }
        }

        // The drop's folder and group are the header's own id when the target is a header, and
        // otherwise the row's enclosing folder or group.
        String dropFolderId = dropTargetEntry.folderHeader
                ? dropTargetEntry.waypoint.getId()
                : dropTargetEntry.folderId;
        String dropGroupId = dropTargetEntry.groupHeader
                ? dropTargetEntry.waypoint.getId()
                : dropTargetEntry.groupId;
        boolean dropIsDeaths = dropFolderId != null && deathsFolder.test(dropFolderId);
        boolean dropIsHoplite = dropFolderId != null
                && hopliteFolder != null
                && hopliteFolder.test(dropFolderId);

        // The Deaths folder accepts only death waypoints and no groups or folders. The Hoplite
        // folder accepts only allowed members and no groups or folders. Elsewhere, death waypoints
        // are refused, and Hoplite waypoints are refused only inside some other folder, so they
        // may still go to the root.
        if (dropIsDeaths) {
            if (!dragAllDeath || dragIsGroupOrFolder) {
                return "Deaths folder only holds death waypoints.";
            }
        } else if (dropIsHoplite) {
            if (!dragAllAllowedHopliteFolderMember || dragIsGroupOrFolder) {
                return "Hoplite folder only holds Hoplite waypoints.";
            }
        } else if (dragAnyDeath) {
            return "Death waypoints stay in the Deaths folder.";
        } else if (dropFolderId != null && dragAnyHopliteWaypoint) {
            return "Hoplite waypoints stay in the Hoplite folder.";
        }

        // This also applies to the Deaths folder itself, so death waypoints can never enter a
        // group.
        if (dragAnyDeath && dropGroupId != null) {
            return "Death waypoints cannot be grouped.";
        }
        return null;
    }

    /**
     * Folder headers accept any single item, or a multi-selection with no folder. Group headers
     * accept a multi-selection only if it holds leaves and no groups or folders, and a single item
     * only if it is NORMAL or CLUMP. Non-header targets never accept a move into them.
     */
    static boolean moveIntoAllowed(ListEntry target, Waypoint dragged, boolean dragSelectionInvalid,
            boolean multiDragging, boolean dragSelectionHasLeaf, boolean dragSelectionHasGroup,
            boolean dragSelectionHasFolder) {
        if (target == null || dragged == null) {
            return false;
        }
        if (dragSelectionInvalid) {
            return false;
        }
        if (target.folderHeader) {
            return multiDragging ? !dragSelectionHasFolder : true;
        }
        if (target.groupHeader) {
            if (multiDragging) {
                return dragSelectionHasLeaf && !dragSelectionHasGroup && !dragSelectionHasFolder;
            }
            return dragged.getType() == Waypoint.Type.NORMAL || dragged.getType() == Waypoint.Type.CLUMP;
        }
        return false;
    }

    /**
     * Walks the manager's waypoints in order and overwrites anchorId at each match, so the last
     * root-level waypoint wins. Moving ids and anything inside a group or folder are skipped, and
     * a null movingIds excludes nothing.
     */
    static String lastRootAnchorId(WaypointManager manager, Set<String> movingIds) {
        String anchorId = null;
        for (Waypoint waypoint : manager.getWaypoints()) {
            if (waypoint == null) {
                continue;
            }
            String id = waypoint.getId();
            if (id == null || (movingIds != null && movingIds.contains(id))) {
                continue;
            }
            if (manager.getGroupIdForWaypoint(id) != null || manager.getFolderIdForWaypoint(id) != null) {
                continue;
            }
            anchorId = id;
        }
        return anchorId;
    }

    /**
     * Uses the same last-match scan over the folder's member order. It returns null for an unknown
     * folder or when every member is moving.
     */
    static String lastFolderAnchorId(WaypointManager manager, String folderId, Set<String> movingIds) {
        if (folderId == null) {
            return null;
        }
        FolderData data = manager.getFolderData(folderId);
        if (data == null) {
            return null;
        }
        String anchorId = null;
        for (String memberId : data.getMemberIds()) {
            if (memberId == null || (movingIds != null && movingIds.contains(memberId))) {
                continue;
            }
            anchorId = memberId;
        }
        return anchorId;
    }
}
