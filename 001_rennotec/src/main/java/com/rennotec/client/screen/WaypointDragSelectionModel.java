/*
 * Turns the start of a list drag into a Selection that says what moves and whether the move is
 * allowed. capture walks the flattened list entries in order and tracks enclosing folder and group
 * headers by indent. Each entry that moves on its own goes into a SelectionAccumulator, which
 * drops duplicate ids and records kinds, the shared parent group and folder, and the shallowest
 * indent. The other helpers map stored id lists or sets back to entries, or to the ids that an
 * empty-space drop moves.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.Waypoint;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** Drag and multi-drag selection math. */
final class WaypointDragSelectionModel {
    private WaypointDragSelectionModel() {
    }

    /**
     * Multi-drag applies only when more than one id is selected and the dragged entry is one of
     * them; otherwise just the dragged entry is captured. listEntries must be non-null on the
     * multi path. A selection of more than one item is invalid if it mixes a folder with groups or
     * leaves.
     */
    static Selection capture(ListEntry draggingEntry, Set<String> multiSelectedIds, List<ListEntry> listEntries) {
        SelectionAccumulator out = new SelectionAccumulator();
        if (draggingEntry == null || draggingEntry.waypoint == null) {
            return out.toSelection();
        }

        boolean useMulti = multiSelectedIds != null && multiSelectedIds.size() > 1
                && multiSelectedIds.contains(draggingEntry.waypoint.getId());
        if (useMulti) {
            Set<String> selectedContainerIds = new HashSet<>();
            // First pass: collect the selected folder and group headers.
            for (ListEntry entry : listEntries) {
                if (entry != null && entry.waypoint != null && multiSelectedIds.contains(entry.waypoint.getId())
                        && (entry.folderHeader || entry.groupHeader)) {
                    selectedContainerIds.add(entry.waypoint.getId());
                }
            }
            // Second pass: the stack holds enclosing headers, and popping frames whose indent is
            // not below the entry's leaves the nearest enclosing header on top. An entry under a
            // selected header at any depth is skipped because it moves with that header. Example:
            // selected folder F at indent 0, selected A at 1 and selected B at 0 give [F, B], and
            // folder plus leaf makes the selection invalid.
            ArrayDeque<DragContainerFrame> stack = new ArrayDeque<>();
            for (ListEntry entry : listEntries) {
                if (entry == null || entry.waypoint == null) {
                    continue;
                }
                while (!stack.isEmpty() && entry.indent <= stack.peek().indent) {
                    stack.pop();
                }
                boolean ancestorSelected = !stack.isEmpty() && stack.peek().selectedInChain;
                if (multiSelectedIds.contains(entry.waypoint.getId()) && !ancestorSelected) {
                    out.add(entry);
                }
                // Every header is pushed, selected or not, so a selected ancestor's state reaches
                // deeper entries through it.
                if (entry.folderHeader || entry.groupHeader) {
                    boolean selfSelected = selectedContainerIds.contains(entry.waypoint.getId());
                    int indent = entry.indent;
                    boolean containerSelected = ancestorSelected || selfSelected;
                    stack.push(new DragContainerFrame(indent, containerSelected));
                }
            }
        } else {
            out.add(draggingEntry);
        }

        if (out.orderedIds.size() > 1 && out.hasFolder && (out.hasGroup || out.hasLeaf)) {
            out.invalid = true;
        }

        return out.toSelection();
    }

    /** Selected entries, in drag selection order when one was captured, otherwise in list order. */
    static List<ListEntry> entriesInListOrder(
            List<String> dragSelectionOrderedIds,
            Set<String> multiSelectedIds,
            List<ListEntry> listEntries) {
        // Empty when there is no captured order and at most one id is multi-selected; captured ids
        // with no matching entry are dropped.
        if ((dragSelectionOrderedIds == null || dragSelectionOrderedIds.isEmpty())
                && (multiSelectedIds == null || multiSelectedIds.size() <= 1)) {
            return List.of();
        }
        List<ListEntry> out = new ArrayList<>();
        if (dragSelectionOrderedIds != null && !dragSelectionOrderedIds.isEmpty()) {
            for (String id : dragSelectionOrderedIds) {
                if (id == null) {
                    continue;
                }
                ListEntry entry = findEntryById(listEntries, id);
                if (entry != null) {
                    out.add(entry);
                }
            }
        } else if (listEntries != null && multiSelectedIds != null) {
            for (ListEntry entry : listEntries) {
                if (entry != null && entry.waypoint != null && multiSelectedIds.contains(entry.waypoint.getId())) {
                    out.add(entry);
                }
            }
        }
        return out;
    }

    /**
     * Returns a new mutable set: the whole drag selection when multi-dragging, else the single
     * dragged id, or an empty set.
     */
    static Set<String> movingIdsForEmptySpaceDrop(
            boolean multiDragging,
            Set<String> dragSelectionIds,
            ListEntry draggingEntry) {
        Set<String> movingIds = new HashSet<>();
        if (multiDragging) {
            if (dragSelectionIds != null) {
                movingIds.addAll(dragSelectionIds);
            }
        } else if (draggingEntry != null && draggingEntry.waypoint != null) {
            movingIds.add(draggingEntry.waypoint.getId());
        }
        return movingIds;
    }

    private static ListEntry findEntryById(Collection<ListEntry> listEntries, String id) {
        if (listEntries == null || id == null) {
            return null;
        }
        for (ListEntry entry : listEntries) {
            if (entry != null && entry.waypoint != null && id.equals(entry.waypoint.getId())) {
                return entry;
            }
        }
        return null;
    }

    /**
     * mixedContainers is set once two entries disagree on parent group or folder, and the disputed
     * id becomes null. minIndent is 0 for an empty selection, and invalid is set only by capture.
     */
    record Selection(
            List<String> orderedIds,
            Set<String> ids,
            boolean hasFolder,
            boolean hasGroup,
            boolean hasLeaf,
            boolean mixedContainers,
            String groupId,
            String folderId,
            int minIndent,
            boolean invalid) {
    }

    private static final class SelectionAccumulator {
        private final List<String> orderedIds = new ArrayList<>();
        private final Set<String> ids = new HashSet<>();
        private boolean hasFolder;
        private boolean hasGroup;
        private boolean hasLeaf;
        private boolean mixedContainers;
        private String groupId;
        private String folderId;
        private boolean groupParentInitialized;
        private boolean folderParentInitialized;
        private int minIndent;
        private boolean invalid;

        /**
         * Ignores null entries, null ids and ids already added, so order follows first arrival.
         * The first entry sets minIndent and the parent ids; later entries can only lower the
         * indent or mark the selection mixed.
         */
        private void add(ListEntry entry) {
            if (entry == null || entry.waypoint == null) {
                return;
            }
            String id = entry.waypoint.getId();
            if (id == null || ids.contains(id)) {
                return;
            }
            orderedIds.add(id);
            ids.add(id);
            minIndent = orderedIds.size() == 1 ? entry.indent : Math.min(minIndent, entry.indent);
            Waypoint.Type type = entry.waypoint.getType();
            if (type == Waypoint.Type.FOLDER) {
                hasFolder = true;
            } else if (type == Waypoint.Type.GROUP) {
                hasGroup = true;
            } else if (type == Waypoint.Type.NORMAL || type == Waypoint.Type.CLUMP) {
                hasLeaf = true;
            }
            // A group's own parent group counts as none, and a folder's parent folder comes from
            // the manager rather than the entry. Example: a leaf in group G and folder X, then a
            // leaf in folder X alone: the groups differ, so the selection is mixed and groupId is
            // null, while folderId stays X.
            String parentGroupId = type == Waypoint.Type.GROUP ? null : entry.groupId;
            String parentFolderId = type == Waypoint.Type.FOLDER
                    ? WaypointsClient.waypointManager.getFolderIdForWaypoint(id)
                    : entry.folderId;
            if (!groupParentInitialized) {
                groupId = parentGroupId;
                groupParentInitialized = true;
            } else if (!Objects.equals(groupId, parentGroupId)) {
                mixedContainers = true;
                groupId = null;
            }
            if (!folderParentInitialized) {
                folderId = parentFolderId;
                folderParentInitialized = true;
            } else if (!Objects.equals(folderId, parentFolderId)) {
                mixedContainers = true;
                folderId = null;
            }
        }

        /**
         * Ids are never null here because add skips null ones, which List.copyOf and Set.copyOf
         * require.
         */
        private Selection toSelection() {
            return new Selection(
                    List.copyOf(orderedIds),
                    Set.copyOf(ids),
                    hasFolder,
                    hasGroup,
                    hasLeaf,
                    mixedContainers,
                    groupId,
                    folderId,
                    minIndent,
                    invalid);
        }
    }
}
