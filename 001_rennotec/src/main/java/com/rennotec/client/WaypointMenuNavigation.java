/*
 * Models drill-down navigation through waypoint folders, groups and items as a stack of scope
 * entries, with a forward stack for redo. Each enter call rebuilds the whole stack from the
 * manager's folder path rather than pushing one entry, so the stack mirrors the current hierarchy.
 * goBack pops one entry onto the forward stack. goForward re-enters the popped entry without
 * clearing the rest of the forward history. sanitize repairs a stack whose waypoints were removed
 * or retyped, and allowsWaypoint filters waypoints by the active scope.
 */
package com.rennotec.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class WaypointMenuNavigation {
    private WaypointMenuNavigation() {}

    public enum ScopeType {
        ROOT,
        FOLDER,
        GROUP,
        ITEM
    }

    /**
     * ROOT entries may carry a null id; every other type needs a non-blank id, or the constructor
     * throws.
     */
    public record Entry(ScopeType type, String id) {
        public Entry {
            Objects.requireNonNull(type, "type");
            if (type != ScopeType.ROOT && (id == null || id.isBlank())) {
                throw new IllegalArgumentException("id required for non-root entry");
            }
        }
    }

    public static final class State {
        /**
         * Outermost folder first and active scope last; an empty stack means root, and ROOT
         * entries are never stored here.
         */
        private final ArrayList<Entry> stack = new ArrayList<>();
        /**
         * Entries popped by goBack, with the most recent last, so goForward replays them in
         * reverse order of popping.
         */
        private final ArrayList<Entry> forwardStack = new ArrayList<>();

        public List<Entry> stack() {
            return Collections.unmodifiableList(stack);
        }

        public boolean canGoBack() {
            return !stack.isEmpty();
        }

        public boolean canGoForward() {
            return !forwardStack.isEmpty();
        }

        /**
         * Pops only the top entry. Example: stack [FOLDER a, GROUP g] becomes [FOLDER a], with
         * GROUP g pushed onto the forward stack.
         */
        public void goBack() {
            if (!stack.isEmpty()) {
                forwardStack.add(stack.remove(stack.size() - 1));
            }
        }

        public void goForward(WaypointManager mgr) {
            if (forwardStack.isEmpty()) {
                return;
            }

            // The popped entry is rebuilt through enter* from the manager's current hierarchy. If
            // it no longer resolves, the stack ends empty (root) and the entry is dropped.
            Entry next = forwardStack.remove(forwardStack.size() - 1);
            if (next.type() == ScopeType.FOLDER) {
                enterFolder(next.id(), mgr, false);
            } else if (next.type() == ScopeType.GROUP) {
                enterGroup(next.id(), mgr, false);
            } else if (next.type() == ScopeType.ITEM) {
                enterItem(next.id(), mgr, false);
            }
        }

        public void resetToRoot() {
            stack.clear();
            forwardStack.clear();
        }

        public ScopeType activeType() {
            return stack.isEmpty() ? ScopeType.ROOT : stack.get(stack.size() - 1).type();
        }

        public String activeId() {
            return stack.isEmpty() ? null : stack.get(stack.size() - 1).id();
        }

        /**
         * Copies entries as given, skipping nulls and ROOT entries, with no manager check; the
         * forward history is cleared.
         */
        public void setStack(List<Entry> entries) {
            stack.clear();
            forwardStack.clear();
            if (entries == null || entries.isEmpty()) {
                return;
            }

            for (Entry e : entries) {
                if (e == null) {
                    continue;
                }
                if (e.type() == ScopeType.ROOT) {
                    continue;
                }
                stack.add(e);
            }
        }

        public void enterFolder(String folderId, WaypointManager mgr) {
            enterFolder(folderId, mgr, true);
        }

        /**
         * The stack is cleared before validation, so an unknown id or a non-folder id leaves the
         * view at root. Otherwise the stack becomes exactly the ids from getFolderPathToFolder,
         * each as a FOLDER entry.
         */
        private void enterFolder(String folderId, WaypointManager mgr, boolean clearForward) {
            stack.clear();
            if (clearForward) {
                forwardStack.clear();
            }
            if (folderId == null || mgr == null) {
                return;
            }
            Waypoint folder = mgr.getById(folderId);
            if (folder == null || folder.getType() != Waypoint.Type.FOLDER) {
                return;
            }

            List<String> folderPath = mgr.getFolderPathToFolder(folderId);
            for (String id : folderPath) {
                stack.add(new Entry(ScopeType.FOLDER, id));
            }
        }

        public void enterGroup(String groupId, WaypointManager mgr) {
            enterGroup(groupId, mgr, true);
        }

        /**
         * Builds the folder path of the group, then the group entry, so GROUP is always the top
         * entry after a successful call.
         */
        private void enterGroup(String groupId, WaypointManager mgr, boolean clearForward) {
            stack.clear();
            if (clearForward) {
                forwardStack.clear();
            }
            if (groupId == null || mgr == null) {
                return;
            }
            Waypoint group = mgr.getById(groupId);
            if (group == null || group.getType() != Waypoint.Type.GROUP) {
                return;
            }

            List<String> folderPath = mgr.getFolderPathForWaypoint(groupId);
            for (String folderId : folderPath) {
                stack.add(new Entry(ScopeType.FOLDER, folderId));
            }

            stack.add(new Entry(ScopeType.GROUP, groupId));
        }

        public void enterItem(String itemId, WaypointManager mgr) {
            enterItem(itemId, mgr, true);
        }

        /**
         * Only NORMAL and CLUMP waypoints count as items. Example: item i in group g under folder
         * path [f] gives [FOLDER f, GROUP g, ITEM i]. The group entry is added only when the
         * manager's group id resolves to an existing GROUP.
         */
        private void enterItem(String itemId, WaypointManager mgr, boolean clearForward) {
            stack.clear();
            if (clearForward) {
                forwardStack.clear();
            }
            if (itemId == null || mgr == null) {
                return;
            }
            Waypoint item = mgr.getById(itemId);
            if (item == null || (item.getType() != Waypoint.Type.NORMAL && item.getType() != Waypoint.Type.CLUMP)) {
                return;
            }

            String groupId = mgr.getGroupIdForWaypoint(itemId);

            List<String> folderPath = mgr.getFolderPathForWaypoint(itemId);
            for (String folderId : folderPath) {
                stack.add(new Entry(ScopeType.FOLDER, folderId));
            }

            if (groupId != null) {
                Waypoint group = mgr.getById(groupId);
                if (group != null && group.getType() == Waypoint.Type.GROUP) {
                    stack.add(new Entry(ScopeType.GROUP, groupId));
                }
            }

            stack.add(new Entry(ScopeType.ITEM, itemId));
        }

        /**
         * Scans from the top for the deepest entry whose id still resolves to a waypoint of the
         * matching type, then rebuilds the whole stack from that entry. Example: [FOLDER a, GROUP
         * g] with g deleted falls back to enterFolder(a). The result is true only when the stack
         * changed; the forward stack is kept.
         */
        public boolean sanitize(WaypointManager mgr) {
            if (mgr == null) {
                return false;
            }
            if (stack.isEmpty()) {
                return false;
            }

            // Snapshot for the final comparison; Entry is a record, so list equality compares type
            // and id.
            List<Entry> before = new ArrayList<>(stack);

            Entry deepest = null;
            for (int i = stack.size() - 1; i >= 0; i--) {
                Entry e = stack.get(i);
                if (e == null || e.type() == null || e.type() == ScopeType.ROOT) {
                    continue;
                }
                Waypoint wp = mgr.getById(e.id());
                if (e.type() == ScopeType.FOLDER) {
                    if (wp != null && wp.getType() == Waypoint.Type.FOLDER) {
                        deepest = e;
                        break;
                    }
                } else if (e.type() == ScopeType.GROUP) {
                    if (wp != null && wp.getType() == Waypoint.Type.GROUP) {
                        deepest = e;
                        break;
                    }
                } else if (e.type() == ScopeType.ITEM) {
                    if (wp != null && (wp.getType() == Waypoint.Type.NORMAL || wp.getType() == Waypoint.Type.CLUMP)) {
                        deepest = e;
                        break;
                    }
                }
            }

            // No valid entry remains, so the view returns to root, which also clears the forward
            // history.
            if (deepest == null) {
                resetToRoot();
            } else if (deepest.type() == ScopeType.FOLDER) {
                enterFolder(deepest.id(), mgr, false);
            } else if (deepest.type() == ScopeType.GROUP) {
                enterGroup(deepest.id(), mgr, false);
            } else if (deepest.type() == ScopeType.ITEM) {
                enterItem(deepest.id(), mgr, false);
            } else {
                resetToRoot();
            }

            return !before.equals(stack);
        }

        /**
         * At root everything is allowed; an ITEM scope admits only that item; a GROUP scope admits
         * the group and its members; a FOLDER scope admits waypoints whose folder path contains
         * the folder.
         */
        public boolean allowsWaypoint(WaypointManager mgr, String waypointId) {
            if (mgr == null || waypointId == null) {
                return false;
            }
            ScopeType type = activeType();
            String id = activeId();
            if (type == ScopeType.ROOT) {
                return true;
            }
            if (type == ScopeType.ITEM) {
                return waypointId.equals(id);
            }
            if (type == ScopeType.GROUP) {
                if (waypointId.equals(id)) {
                    return true;
                }
                String gid = mgr.getGroupIdForWaypoint(waypointId);
                return gid != null && gid.equals(id);
            }
            if (type == ScopeType.FOLDER) {
                if (waypointId.equals(id)) {
                    // The active folder itself is excluded from its own folder scope, unlike a
                    // group, which is admitted in its own scope.
                    return false;
                }
                List<String> path = mgr.getFolderPathForWaypoint(waypointId);
                return path.contains(id);
            }
            return false;
        }
    }
}
