/*
 * Keeps the client's waypoints in an ordered list with an id index, plus side tables for clump,
 * group and folder data and reverse indexes from a waypoint id to its group or folder. The same
 * list and map instances are passed by reference to the folder, container, clump-state and cleanup
 * helpers, so those helpers and this class all read and change one shared state. New waypoints
 * enter through createWaypointWithId, which registers any container data and may then re-sort the
 * menu. Clumps are made from connected or selected normal waypoints, from the box between two
 * points, or by merging clumps; each path removes the absorbed waypoints and can keep a shared
 * folder. Position lookups scan the list linearly, checking normal waypoints before clump members.
 */
package com.rennotec.client;

import com.rennotec.WaypointsClient;
import com.rennotec.client.compat.ClientScreenCompat;
import com.rennotec.client.screen.WaypointListScreen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

/**
 * Central registry for waypoints, clumps, groups and folders.
 *
 * <p>Container, clump and cleanup logic is delegated to helper classes.</p>
 */
public class WaypointManager {

    /**
     * Ordered list of every top-level entry; its order is what moveWaypointBefore/After rearrange,
     * and position lookups return the first match in this order.
     */
    private final List<Waypoint> waypoints = new ArrayList<>();
    /**
     * Id index that must stay in step with the list; replaceAll fills it with putIfAbsent, so when
     * two loaded waypoints share an id the first one in the list is the one found by id.
     */
    private final Map<String, Waypoint> waypointsById = new HashMap<>();
    /**
     * Clump member data keyed by the clump waypoint's id; an entry is created together with every
     * CLUMP waypoint made through createWaypointWithId.
     */
    private final Map<String, ClumpData> clumpsById = new HashMap<>();
    private final Map<String, GroupData> groupsById = new HashMap<>();
    /**
     * Reverse index from a member waypoint id to the id of its group; replaceAll rebuilds it from
     * the groups' member lists.
     */
    private final Map<String, String> groupIdByWaypointId = new HashMap<>();
    private final Map<String, FolderData> foldersById = new HashMap<>();
    /**
     * Reverse index from a waypoint id to the id of the folder holding it, shared with the folder
     * hierarchy and container helpers.
     */
    private final Map<String, String> folderIdByWaypointId = new HashMap<>();
    /**
     * Receives the reverse folder index and folder map by reference, so its path and nesting
     * answers always reflect the current contents of those maps.
     */
    private final WaypointFolderHierarchy folderHierarchy = new WaypointFolderHierarchy(this, folderIdByWaypointId, foldersById);
    /**
     * Gets the list, index and group and folder maps by reference, so group and folder edits it
     * makes are seen directly by the lookups in this class.
     */
    private final WaypointContainerOperations containerOperations = new WaypointContainerOperations(
        this,
        waypoints,
        waypointsById,
        groupsById,
        groupIdByWaypointId,
        foldersById,
        folderIdByWaypointId
    );
    /**
     * Hidden and locked checks for containers go through this helper, which is given the manager
     * itself.
     */
    private final WaypointContainerVisibility containerVisibility = new WaypointContainerVisibility(this);
    /**
     * Clump open state, member removal, unclumping and averaging operate on these shared clump and
     * group maps.
     */
    private final WaypointClumpState clumpState = new WaypointClumpState(this, clumpsById, groupsById, groupIdByWaypointId);
    /**
     * Holds every shared collection so that removing one waypoint or clearing many can clean up
     * all indexes and container tables in one place.
     */
    private final WaypointManagerCleanup cleanup = new WaypointManagerCleanup(
        this,
        waypoints,
        waypointsById,
        clumpsById,
        groupsById,
        groupIdByWaypointId,
        foldersById,
        folderIdByWaypointId
    );

    /**
     * Cache of generated "Clump N" names for clumps with a blank name, keyed by clump id and
     * rebuilt only when the dirty flag is set.
     */
    private final Map<String, String> unnamedClumpFallbackNameById = new HashMap<>();
    /**
     * Starts dirty so the first name lookup builds the cache.
     */
    private boolean unnamedClumpFallbackDirty = true;

    /**
     * A fresh random UUID string is used as the id, so callers that need a fixed id use
     * createWaypointWithId instead.
     */
    public Waypoint createWaypoint(BlockPos position, String name, int color, String iconId, boolean locked, Waypoint.Type type) {
        String id = UUID.randomUUID().toString();
        return createWaypointWithId(id, position, name, color, iconId, locked, type);
    }

    /**
     * Registers one waypoint of any type and returns it; the call is idempotent by id, and an id
     * that already exists returns that waypoint unchanged, ignoring every other argument.
     */
    public Waypoint createWaypointWithId(String id, BlockPos position, String name, int color, String iconId, boolean locked, Waypoint.Type type) {
        // A null or blank id is replaced by a random UUID rather than rejected.
        if (id == null || id.isBlank()) {
            id = UUID.randomUUID().toString();
        }

        // Returning the existing entry here prevents a second list element and overwritten clump,
        // group or folder data for the same id.
        Waypoint existing = getById(id);
        if (existing != null) {
            return existing;
        }

        // Null names are stored as the empty string, which later counts as unnamed for clump
        // fallback numbering.
        String safeName = name != null ? name : "";
        Waypoint waypoint = new Waypoint(id, position, safeName, color, iconId, locked, type);
        // Groups and folders use a text label.
        if (type == Waypoint.Type.GROUP) {
            waypoint.setLabelType(Waypoint.LabelType.TEXT);
        }
        if (type == Waypoint.Type.FOLDER) {
            waypoint.setLabelType(Waypoint.LabelType.TEXT);
        }
        // The list and the id index are updated together so getById and list scans see the same
        // entries.
        waypoints.add(waypoint);
        waypointsById.put(id, waypoint);

        // Each new clump gets an empty ClumpData; its members are added afterwards by the caller.
        if (type == Waypoint.Type.CLUMP) {
            // Newly-created clumps start open.
            ClumpData clump = new ClumpData(id);
            clump.setOpen(true);
            clumpsById.put(id, clump);
            // A new clump may be unnamed, which shifts the fallback numbering of other unnamed
            // clumps, so the cache is invalidated.
            unnamedClumpFallbackDirty = true;
        }

        if (type == Waypoint.Type.GROUP) {
            groupsById.put(id, new GroupData(id));
        }

        if (type == Waypoint.Type.FOLDER) {
            foldersById.put(id, new FolderData(id));
        }

        // Apply client defaults on newly-created waypoints.
        WaypointsClient.applyDefaultsToNewWaypoint(position, waypoint);

        // Only NORMAL and CLUMP waypoints get a captured block shape; groups and folders have
        // none.
        if (type == Waypoint.Type.NORMAL || type == Waypoint.Type.CLUMP) {
            // Capture the current block shape at the position.
            waypoint.setBlockModelShape(BlockModelHighlightGeometry.captureCurrentShapeData(position));
        }

        // Optional behavior: keep waypoint ordering in sync when new waypoints are created.
        maybeApplyWaypointMenuSortOnNewWaypoint();

        // By the time this returns, the list order may already have been changed by the automatic
        // sort above.
        return waypoint;
    }

    /**
     * Sorts waypoints according to [ModConfig.waypointMenuSortOrder].
     * @return true if a sort was applied
     */
    public boolean applyWaypointMenuSortNow(BlockPos playerPos) {
        // Without a loaded config nothing is sorted and false is returned.
        ModConfig cfg = WaypointsClient.getConfig();
        if (cfg == null) {
            return false;
        }
        // An unset order falls back to PROXIMITY; unlike the group-member variant, CUSTOM is not
        // skipped here and is passed on to the sort service.
        ModConfig.WaypointMenuSortOrder order = cfg.waypointMenuSortOrder != null
            ? cfg.waypointMenuSortOrder
            : ModConfig.WaypointMenuSortOrder.PROXIMITY;
        return applyWaypointMenuSort(order, playerPos);
    }

    /**
     * Applies [ModConfig.waypointMenuSortOrder] to the waypoints inside EVERY group.
     * Skipped entirely when the order is {@link ModConfig.WaypointMenuSortOrder#CUSTOM}.
     * @return true if any group's order was changed
     */
    public boolean applyWaypointMenuGroupMemberSortNow(BlockPos playerPos) {
        ModConfig cfg = WaypointsClient.getConfig();
        if (cfg == null) {
            return false;
        }
        ModConfig.WaypointMenuSortOrder order = cfg.waypointMenuSortOrder != null
            ? cfg.waypointMenuSortOrder
            : ModConfig.WaypointMenuSortOrder.PROXIMITY;
        // CUSTOM means the user's manual order, so group members are left as they are.
        if (order == ModConfig.WaypointMenuSortOrder.CUSTOM) {
            return false;
        }
        return applyWaypointMenuSortGroupMembers(order, playerPos);
    }

    /**
     * Automatic re-sort after creation; it does nothing when the config is missing, the order is
     * CUSTOM, there is no player, or the waypoint list screen is open.
     */
    private void maybeApplyWaypointMenuSortOnNewWaypoint() {
        ModConfig cfg = WaypointsClient.getConfig();
        if (cfg == null) {
            return;
        }

        ModConfig.WaypointMenuSortOrder order = cfg.waypointMenuSortOrder != null
                ? cfg.waypointMenuSortOrder
                : ModConfig.WaypointMenuSortOrder.PROXIMITY;
        if (order == ModConfig.WaypointMenuSortOrder.CUSTOM) {
            return;
        }

        // Proximity sorting needs the player's block position, so no sort happens before a player
        // exists.
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) {
            return;
        }

        // Avoid sorting while the menu UI is open (prevents surprise re-ordering mid-edit).
        if (ClientScreenCompat.screen(mc) instanceof WaypointListScreen) {
            return;
        }

        // Sorts relative to the player's current block position at the moment of creation.
        applyWaypointMenuSort(order, mc.player.blockPosition());
    }

    /**
     * Whole-list sorting is done by WaypointSortService, which receives this manager.
     */
    private boolean applyWaypointMenuSort(ModConfig.WaypointMenuSortOrder order, BlockPos playerPos) {
        return WaypointSortService.sortAll(this, order, playerPos);
    }

    /**
     * Sorting inside groups is likewise handed to WaypointSortService.
     */
    private boolean applyWaypointMenuSortGroupMembers(ModConfig.WaypointMenuSortOrder order, BlockPos playerPos) {
        return WaypointSortService.sortGroupMembers(this, order, playerPos);
    }

    /** Clump name with the " (Clump)" suffix, or empty if there is no base name. */
    public String getClumpDisplayName(Waypoint waypoint) {
        // For example a clump named "Mine" gives "Mine (Clump)", and an unnamed clump gives a name
        // such as "Clump 2 (Clump)".
        String base = getClumpBaseName(waypoint);
        if (base == null || base.isBlank()) {
            return "";
        }
        return base + " (Clump)";
    }

    /** Base clump name without any applied suffix. */
    public String getClumpBaseName(Waypoint waypoint) {
        // Anything that is not a clump, including null, has no clump base name.
        if (waypoint == null || waypoint.getType() != Waypoint.Type.CLUMP) {
            return "";
        }
        // An explicit name wins and is trimmed, so "  Ore " becomes "Ore".
        String name = waypoint.getName();
        if (name != null && !name.isBlank()) {
            return name.trim();
        }

        // Unnamed clumps use the cached numbered name; if the id is not in the cache the plain
        // text "Clump" is returned.
        ensureUnnamedClumpFallbackNames();
        return unnamedClumpFallbackNameById.getOrDefault(waypoint.getId(), "Clump");
    }

    /** Mark unnamed-clump fallback numbering as dirty (call on clump create/remove/rename). */
    public void markClumpDisplayNamesDirty() {
        // Callers that rename or delete clumps outside this class must call this, or unnamed
        // clumps keep stale numbers.
        unnamedClumpFallbackDirty = true;
    }

    /**
     * Numbers unnamed clumps by the string order of their ids, not their list order, so re-sorting
     * the menu does not renumber them; for example unnamed clumps with ids "b1" and "a9" become
     * "Clump 2" and "Clump 1".
     */
    private void ensureUnnamedClumpFallbackNames() {
        if (!unnamedClumpFallbackDirty) {
            return;
        }

        // The flag is cleared before rebuilding, and the whole map is rebuilt each time because
        // removing one clump can shift every later number.
        unnamedClumpFallbackDirty = false;
        unnamedClumpFallbackNameById.clear();

        List<String> ids = new ArrayList<>();
        for (Waypoint waypoint : waypoints) {
            // Named clumps and non-clumps take no number, so only blank-named clumps are counted.
            if (waypoint == null || waypoint.getType() != Waypoint.Type.CLUMP) {
                continue;
            }
            String name = waypoint.getName();
            if (name != null && !name.isBlank()) {
                continue;
            }
            ids.add(waypoint.getId());
        }

        ids.sort(String::compareTo);
        for (int i = 0; i < ids.size(); i++) {
            // Numbers start at 1 and follow the sorted id order.
            unnamedClumpFallbackNameById.put(ids.get(i), "Clump " + (i + 1));
        }
    }

    public List<Waypoint> getWaypoints() {
        // Read-only view of the live list; changes to the manager show through it, but callers
        // cannot add or remove entries.
        return Collections.unmodifiableList(waypoints);
    }

    /**
     * Returns the mutable list itself; changes made through it do not update the id index or any
     * container table.
     */
    public List<Waypoint> getInternal() {
        return waypoints;
    }

    /**
     * The live clump map, not a copy; edits affect the manager directly.
     */
    public Map<String, ClumpData> getClumpsByIdInternal() {
        return clumpsById;
    }

    public Map<String, GroupData> getGroupsByIdInternal() {
        return groupsById;
    }

    public Map<String, FolderData> getFoldersByIdInternal() {
        return foldersById;
    }

    /**
     * Returns null for unknown ids and for waypoints that are not clumps.
     */
    public ClumpData getClumpData(String clumpId) {
        return clumpsById.get(clumpId);
    }

    public GroupData getGroupData(String groupId) {
        return groupsById.get(groupId);
    }

    public FolderData getFolderData(String folderId) {
        return foldersById.get(folderId);
    }

    /**
     * Null when the waypoint is in no group.
     */
    public String getGroupIdForWaypoint(String waypointId) {
        return groupIdByWaypointId.get(waypointId);
    }

    /**
     * Null when the waypoint is in no folder.
     */
    public String getFolderIdForWaypoint(String waypointId) {
        return folderIdByWaypointId.get(waypointId);
    }

    /**
     * Folder path resolution is done by the hierarchy helper over the shared folder maps.
     */
    public List<String> getFolderPathForWaypoint(String waypointId) {
        return folderHierarchy.pathForWaypoint(waypointId);
    }

    public List<String> getFolderPathToFolder(String folderId) {
        return folderHierarchy.pathToFolder(folderId);
    }

    /**
     * Nesting checks are answered by the hierarchy helper without changing any state.
     */
    public boolean canNestFolder(String parentFolderId, String childFolderId) {
        return folderHierarchy.canNest(parentFolderId, childFolderId);
    }

    public List<Waypoint> getGroupMembers(String groupId) {
        return containerOperations.groupMembers(groupId);
    }

    public List<Waypoint> getFolderMembers(String folderId) {
        return containerOperations.folderMembers(folderId);
    }

    /** Move a top-level entry so it is immediately before {@code beforeId} in the internal list. */
    public boolean moveWaypointBefore(String movingId, String beforeId) {
        // Moving an entry relative to itself, or with a missing id, is refused.
        if (movingId == null || beforeId == null || movingId.equals(beforeId)) {
            return false;
        }
        Waypoint moving = getById(movingId);
        Waypoint before = getById(beforeId);
        if (moving == null || before == null) {
            return false;
        }
        // The entry is removed first so the target's index is read after the shift; for example,
        // moving C before A in [A, B, C] removes C to give [A, B], finds A at 0 and gives [C, A,
        // B].
        if (!waypoints.remove(moving)) {
            return false;
        }
        int idx = waypoints.indexOf(before);
        // If the target is indexed but absent from the list, the moved entry is appended at the
        // end rather than lost.
        if (idx < 0) {
            waypoints.add(moving);
        } else {
            waypoints.add(idx, moving);
        }
        return true;
    }

    /** Move a top-level entry so it is immediately after {@code afterId} in the internal list. */
    public boolean moveWaypointAfter(String movingId, String afterId) {
        // Same checks as moveWaypointBefore.
        if (movingId == null || afterId == null || movingId.equals(afterId)) {
            return false;
        }
        Waypoint moving = getById(movingId);
        Waypoint after = getById(afterId);
        if (moving == null || after == null) {
            return false;
        }
        if (!waypoints.remove(moving)) {
            return false;
        }
        int idx = waypoints.indexOf(after);
        if (idx < 0) {
            waypoints.add(moving);
        } else {
            // Inserting at idx + 1 places it just after the target; moving A after B in [A, B, C]
            // gives [B, C], then inserts at 1 for [B, A, C].
            waypoints.add(idx + 1, moving);
        }
        return true;
    }

    /** Reorder a nested entry so it is immediately before {@code beforeId} inside the group. */
    public boolean moveGroupMemberBefore(String groupId, String movingId, String beforeId) {
        // Group member order is handled by the container helper.
        return containerOperations.moveGroupMemberBefore(groupId, movingId, beforeId);
    }

    /** Reorder a nested entry so it is immediately after {@code afterId} inside the group. */
    public boolean moveGroupMemberAfter(String groupId, String movingId, String afterId) {
        return containerOperations.moveGroupMemberAfter(groupId, movingId, afterId);
    }

    public Waypoint getById(String id) {
        // Null ids are answered with null instead of being looked up.
        return id == null ? null : waypointsById.get(id);
    }

    /**
     * A normal waypoint exactly at the position wins over any clump that contains it; among
     * normals the first one in list order is returned.
     */
    public Waypoint getWaypointAt(BlockPos pos) {
        if (pos == null) {
            return null;
        }

        for (Waypoint waypoint : waypoints) {
            if (waypoint.getType() != Waypoint.Type.NORMAL) {
                continue;
            }
            if (pos.equals(waypoint.getPosition())) {
                return waypoint;
            }
        }

        // Only after no normal matches are clumps checked, each by whether its ClumpData has a
        // member at the position.
        for (Waypoint waypoint : waypoints) {
            if (waypoint.getType() != Waypoint.Type.CLUMP) {
                continue;
            }
            ClumpData data = clumpsById.get(waypoint.getId());
            if (data != null && data.contains(pos)) {
                return waypoint;
            }
        }

        return null;
    }

    /**
     * Like the clump pass of getWaypointAt, but ignores normal waypoints at the position.
     */
    public Waypoint getClumpAt(BlockPos pos) {
        if (pos == null) {
            return null;
        }

        for (Waypoint waypoint : waypoints) {
            if (waypoint.getType() != Waypoint.Type.CLUMP) {
                continue;
            }
            ClumpData data = clumpsById.get(waypoint.getId());
            if (data != null && data.contains(pos)) {
                return waypoint;
            }
        }

        return null;
    }

    /**
     * A position counts as occupied only by a normal waypoint or a clump member; group and folder
     * waypoints never occupy a position here.
     */
    public boolean isOccupied(BlockPos pos) {
        return getWaypointAt(pos) != null;
    }

    /**
     * Returns the first NORMAL waypoint in list order at the position, or null.
     */
    public Waypoint getNormalAt(BlockPos pos) {
        if (pos == null) {
            return null;
        }

        for (Waypoint waypoint : waypoints) {
            if (waypoint.getType() != Waypoint.Type.NORMAL) {
                continue;
            }
            if (pos.equals(waypoint.getPosition())) {
                return waypoint;
            }
        }

        return null;
    }

    /**
     * True if some normal waypoint other than the one with exceptId is at the position; a null
     * exceptId excludes nothing.
     */
    public boolean hasNormalAt(BlockPos pos, String exceptId) {
        if (pos == null) {
            return false;
        }
        for (Waypoint waypoint : waypoints) {
            if (waypoint.getType() != Waypoint.Type.NORMAL) {
                continue;
            }
            if (exceptId != null && exceptId.equals(waypoint.getId())) {
                continue;
            }
            if (pos.equals(waypoint.getPosition())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 0 when no normal waypoint is at the start; otherwise the size of its face-connected
     * region of normals, so a lone waypoint gives 1.
     */
    public int clumpSizeAt(BlockPos startPos) {
        if (startPos == null) {
            return 0;
        }

        Waypoint base = getNormalAt(startPos);
        if (base == null) {
            return 0;
        }

        return collectConnectedNormalPositions(startPos).size();
    }

    /**
     * Builds a clump from the face-connected region of normal waypoints around the start, using
     * the start waypoint as base; a region of fewer than two gives null and changes nothing.
     */
    public Waypoint clumpFrom(BlockPos startPos) {
        if (startPos == null) {
            return null;
        }

        Waypoint base = getNormalAt(startPos);
        if (base == null) {
            return null;
        }

        List<BlockPos> positions = collectConnectedNormalPositions(startPos);
        if (positions.size() < 2) {
            return null;
        }

        List<Waypoint> members = new ArrayList<>();
        for (BlockPos pos : positions) {
            // Each position is mapped back to a waypoint; if two normals share a position only the
            // first in list order is taken.
            Waypoint wp = getNormalAt(pos);
            if (wp == null) {
                continue;
            }
            members.add(wp);
        }

        if (members.size() < 2) {
            return null;
        }

        // The start waypoint decides the clump's position, color and icon.
        return createClumpFromMembers(members, base);
    }

    /**
     * All-or-nothing: if any entry is null or not NORMAL, nothing is changed and null is returned;
     * the first selected waypoint becomes the base.
     */
    public Waypoint clumpSelected(List<Waypoint> selection) {
        if (selection == null) {
            return null;
        }

        List<Waypoint> members = new ArrayList<>();
        for (Waypoint waypoint : selection) {
            if (waypoint == null || waypoint.getType() != Waypoint.Type.NORMAL) {
                return null; // Do not mutate if selection includes invalid types.
            }
            members.add(waypoint);
        }

        if (members.size() < 2) {
            return null;
        }

        return createClumpFromMembers(members, members.get(0));
    }

    /**
     * Connect two normal waypoints by filling the bounding box between them with a new clump.
     * The endpoints are absorbed into the clump, and any intermediate normal waypoints inside the
     * bounding box are also absorbed. Existing clumps inside the box are left untouched.
     */
    public Waypoint connectWaypoints(Waypoint a, Waypoint b) {
        // Both endpoints must be normal waypoints; anything else returns null before any change.
        if (a == null || b == null
                || a.getType() != Waypoint.Type.NORMAL
                || b.getType() != Waypoint.Type.NORMAL) {
            return null;
        }

        // The shared folder is captured before the loop below removes the endpoints; it is null
        // unless both endpoints are in the same folder.
        String keepFolderId = commonFolderId(List.of(a, b));

        BlockPos posA = a.getPosition();
        BlockPos posB = b.getPosition();
        // The distance check runs before the clump is created, so an over-limit pair leaves
        // everything unchanged.
        if (!WaypointConnectionLimit.withinLimit(posA, posB)) {
            return null;
        }

        // The box is inclusive on all axes; for example a at (0,64,0) and b at (2,64,1) give 3 by
        // 1 by 2, so 6 positions.
        int minX = Math.min(posA.getX(), posB.getX());
        int maxX = Math.max(posA.getX(), posB.getX());
        int minY = Math.min(posA.getY(), posB.getY());
        int maxY = Math.max(posA.getY(), posB.getY());
        int minZ = Math.min(posA.getZ(), posB.getZ());
        int maxZ = Math.max(posA.getZ(), posB.getZ());

        String name = firstNonBlankName(List.of(a, b));
        // A missing icon on the first waypoint falls back to grass block.
        String iconId = a.getIconId() != null ? a.getIconId() : "minecraft:grass_block";

        // Base clump color on the first-selected waypoint.
        int clumpColor = a.getColor();

        // Create the clump itself at pos(a). New clumps are forced open.
        Waypoint clump = createWaypoint(posA, name, clumpColor, iconId, false, Waypoint.Type.CLUMP);
        // Without registered clump data, the clump is returned with no members.
        ClumpData data = clumpsById.get(clump.getId());
        if (data == null) {
            return clump;
        }

        // Every position in the box is visited once, including posA; because normals win in
        // getWaypointAt, endpoint a is found there and absorbed even though the new clump sits at
        // the same position.
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    Waypoint existing = getWaypointAt(pos);

                    if (existing != null) {
                        // Positions already inside another clump are skipped, so they do not
                        // become members of the new clump at all.
                        if (existing.getType() == Waypoint.Type.CLUMP) {
                            // Never grab clump contents.
                            continue;
                        }

                        if (existing.getType() == Waypoint.Type.NORMAL) {
                            // The shape is read before the waypoint is removed, using its stored
                            // shape as the fallback.
                            BlockModelShape shape = BlockModelHighlightGeometry.captureCurrentOrStoredShapeData(pos, existing.getBlockModelShape());
                            // The absorbed normal waypoint is deleted and lives on only as a
                            // member carrying its name, color and icon.
                            removeWaypoint(existing);
                            data.putMember(new ClumpData.Member(
                                    pos,
                                    existing.getName() != null ? existing.getName() : "",
                                    existing.getColor(),
                                    existing.getIconId() != null ? existing.getIconId() : "minecraft:grass_block",
                                    shape
                            ));
                            continue;
                        }
                    }

                    // Empty positions become blank-named members with the clump's color and icon.
                    data.putMember(new ClumpData.Member(
                            pos,
                            "",
                            clump.getColor(),
                            clump.getIconId(),
                            BlockModelHighlightGeometry.captureCurrentShapeData(pos)
                    ));
                }
            }
        }

        // The clump joins the folder only if both endpoints shared it and that id still names a
        // folder.
        if (keepFolderId != null) {
            Waypoint folder = getById(keepFolderId);
            if (folder != null && folder.getType() == Waypoint.Type.FOLDER) {
                addMemberToFolder(folder, clump);
            }
        }

        return clump;
    }

    /**
     * Removes every member waypoint, creates one clump at the base position, then re-adds each old
     * waypoint as a member; at least two members and a base are required.
     */
    private Waypoint createClumpFromMembers(List<Waypoint> members, Waypoint base) {
        if (members == null || members.size() < 2 || base == null) {
            return null;
        }

        // Read before removal, since every member is deleted just below.
        String keepFolderId = commonFolderId(members);

        // Removal comes before clump creation, so a later position lookup cannot return both a
        // member waypoint and the clump for the same position.
        for (Waypoint wp : members) {
            removeWaypoint(wp);
        }

        // The clump name is the first non-blank member name in list order, or empty, which makes
        // it an unnamed, numbered clump.
        String name = firstNonBlankName(members);
        String iconId = base.getIconId() != null ? base.getIconId() : "minecraft:grass_block";

        // Base clump color on the primary waypoint (the one set as the starting point).
        int clumpColor = base.getColor();

        // Create the clump itself at the base/primary waypoint position.
        Waypoint clump = createWaypoint(base.getPosition(), name, clumpColor, iconId, false, Waypoint.Type.CLUMP);
        ClumpData data = clumpsById.get(clump.getId());
        if (data != null) {
            // The Waypoint objects still carry their positions and appearance after removal, so
            // they are read here to build members.
            for (Waypoint wp : members) {
                BlockPos pos = wp.getPosition();

                // Preserve (or capture) per-block shape.
                data.putMember(new ClumpData.Member(
                        pos,
                        wp.getName() != null ? wp.getName() : "",
                        wp.getColor(),
                        wp.getIconId() != null ? wp.getIconId() : "minecraft:grass_block",
                        BlockModelHighlightGeometry.captureCurrentOrStoredShapeData(pos, wp.getBlockModelShape())
                ));
            }
        }

        if (keepFolderId != null) {
            Waypoint folder = getById(keepFolderId);
            if (folder != null && folder.getType() == Waypoint.Type.FOLDER) {
                addMemberToFolder(folder, clump);
            }
        }

        return clump;
    }

    /**
     * Returns the first trimmed non-empty name; for example names "", "  " and " Base " give
     * "Base".
     */
    private String firstNonBlankName(List<Waypoint> members) {
        for (Waypoint waypoint : members) {
            String name = waypoint.getName() != null ? waypoint.getName().trim() : "";
            if (!name.isEmpty()) {
                return name;
            }
        }
        return "";
    }

    /**
     * Returns the folder id only when every non-null waypoint is in the same folder; one waypoint
     * in no folder or in a different folder gives null, and a list of nulls gives null.
     */
    private String commonFolderId(List<Waypoint> selection) {
        String folderId = null;
        for (Waypoint waypoint : selection) {
            if (waypoint == null) {
                continue;
            }
            String current = getFolderIdForWaypoint(waypoint.getId());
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
     * Attempt to place a newly-captured waypoint into an adjacent open clump, if exactly one open clump
     * is adjacent. If used, the caller must not create a separate Waypoint entry for this position.
     */
    public Waypoint tryAbsorbIntoAdjacentOpenClump(BlockPos pos, String name) {
        // Only unoccupied positions next to exactly one open clump are absorbed; otherwise null is
        // returned and nothing changes.
        if (pos == null) {
            return null;
        }
        if (isOccupied(pos)) {
            return null;
        }

        Waypoint clump = getSingleAdjacentOpenClump(pos);
        if (clump == null) {
            return null;
        }

        // A failed add leaves the position free, so the caller can still create a normal waypoint
        // there.
        if (!addMemberToClump(clump, pos, name)) {
            return null;
        }

        return clump;
    }

    /**
     * If exactly one *open* clump is adjacent (6-neighborhood) to {@code pos}, returns that clump's Waypoint.
     * If zero or two+ adjacent open clumps exist, returns null.
     */
    public Waypoint getSingleAdjacentOpenClump(BlockPos pos) {
        // Checks the six face neighbours of the position.
        if (pos == null) {
            return null;
        }

        // Keyed by clump id so one clump touching on several sides counts once; for example clump
        // X north and east gives one entry and X is returned.
        Map<String, Waypoint> adjacentOpenClumps = new HashMap<>();
        BlockPos[] neighbors = new BlockPos[] {
                pos.north(),
                pos.south(),
                pos.west(),
                pos.east(),
                pos.below(),
                pos.above(),
        };

        for (BlockPos n : neighbors) {
            // A neighbour position holding a normal waypoint is not treated as a clump member.
            Waypoint w = getWaypointAt(n);
            if (w == null || w.getType() != Waypoint.Type.CLUMP) {
                continue;
            }
            ClumpData data = clumpsById.get(w.getId());
            // Closed clumps, or clumps without data, never absorb new positions.
            if (data == null || !data.isOpen()) {
                continue;
            }
            adjacentOpenClumps.put(w.getId(), w);
        }

        // Two different open clumps nearby are ambiguous, so neither is chosen.
        if (adjacentOpenClumps.size() != 1) {
            return null;
        }

        return adjacentOpenClumps.values().iterator().next();
    }

    /**
     * Add a captured normal waypoint into an existing clump without removing another waypoint.
     * The captured position must be unoccupied.
     */
    public boolean addMemberToClump(Waypoint clump, BlockPos pos, String name) {
        // Rejects null input, non-clump targets and positions already occupied.
        if (clump == null || clump.getType() != Waypoint.Type.CLUMP || pos == null) {
            return false;
        }
        if (isOccupied(pos)) {
            return false;
        }

        // Missing clump data is created on demand so the member is not dropped.
        ClumpData data = clumpsById.get(clump.getId());
        if (data == null) {
            data = new ClumpData(clump.getId());
            clumpsById.put(clump.getId(), data);
        }

        String safeName = name != null ? name : "";
        int rgb = clump.getColor();
        String iconId = clump.getIconId() != null ? clump.getIconId() : "minecraft:grass_block";
        // The new member takes the clump's color and icon rather than its own, with the block
        // shape captured at this moment.
        data.putMember(new ClumpData.Member(pos, safeName, rgb, iconId, BlockModelHighlightGeometry.captureCurrentShapeData(pos)));
        return true;
    }

    /** Create a group from existing waypoints. */
    public Waypoint createGroup(String name, List<Waypoint> members) {
        return containerOperations.createGroup(name, members);
    }

    /** Create an empty group at the given position. */
    public Waypoint createEmptyGroup(String name, BlockPos pos, int rgb) {
        return containerOperations.createEmptyGroup(name, pos, rgb);
    }

    /** Add an existing waypoint into a group (if allowed). */
    public boolean addMemberToGroup(Waypoint group, Waypoint member) {
        return containerOperations.addToGroup(group, member);
    }

    /** Remove a waypoint from any group (if present). */
    public void removeWaypointFromGroup(String waypointId) {
        containerOperations.removeFromGroup(waypointId);
    }

    /** Ungroup the members of a group. */
    public void ungroup(Waypoint group) {
        containerOperations.ungroup(group);
    }

    /** Create an empty folder. */
    public Waypoint createEmptyFolder(String name, int rgb) {
        return containerOperations.createEmptyFolder(name, rgb);
    }

    /** Add an existing waypoint into a folder. */
    public boolean addMemberToFolder(Waypoint folder, Waypoint member) {
        return containerOperations.addToFolder(folder, member);
    }

    /** Returns true if the given folder accepts the member without mutating state. */
    public boolean canAddMemberToFolder(Waypoint folder, Waypoint member) {
        return containerOperations.canAddToFolder(folder, member);
    }

    /** Remove a waypoint from any folder (if present). */
    public void removeWaypointFromFolder(String waypointId) {
        containerOperations.removeFromFolder(waypointId);
    }

    /** Reorder a nested entry so it is immediately before {@code beforeId} inside the folder. */
    public boolean moveFolderMemberBefore(String folderId, String movingId, String beforeId) {
        return containerOperations.moveFolderMemberBefore(folderId, movingId, beforeId);
    }

    /** Reorder a nested entry so it is immediately after {@code afterId} inside the folder. */
    public boolean moveFolderMemberAfter(String folderId, String movingId, String afterId) {
        return containerOperations.moveFolderMemberAfter(folderId, movingId, afterId);
    }

    /**
     * Combine 2+ clumps into a single clump.
     *
     * <p>Chooses the largest clump as base (random tie-break). Merges all other clump members into the base clump.
     * Base icon/color and position are preserved. The base keeps its group and folder, or otherwise joins the
     * most common group and folder among the combined clumps. The other clump waypoints are deleted.</p>
     */
    public Waypoint combineClumps(List<Waypoint> clumps) {
        // At least two entries are needed before filtering.
        if (clumps == null || clumps.size() < 2) {
            return null;
        }

        // Non-clumps and clumps no longer registered by id are dropped; fewer than two remaining
        // gives null and no change.
        List<Waypoint> safe = new ArrayList<>();
        for (Waypoint wp : clumps) {
            if (wp == null || wp.getType() != Waypoint.Type.CLUMP) {
                continue;
            }
            if (getById(wp.getId()) == null) {
                continue;
            }
            safe.add(wp);
        }
        if (safe.size() < 2) {
            return null;
        }

        // A fresh random source per call, so ties for base, group and folder are decided at
        // random.
        RandomSource rng = RandomSource.create();
        int bestSize = -1;
        List<Waypoint> best = new ArrayList<>();
        // Clumps without data count as size 0; for example sizes 5, 7 and 7 leave the two sevens
        // as candidates and one of them is picked at random.
        for (Waypoint wp : safe) {
            ClumpData data = clumpsById.get(wp.getId());
            int sz = data != null ? data.size() : 0;
            if (sz > bestSize) {
                bestSize = sz;
                best.clear();
                best.add(wp);
            } else if (sz == bestSize) {
                best.add(wp);
            }
        }

        Waypoint base = best.size() == 1 ? best.get(0) : best.get(rng.nextInt(best.size()));
        // Ensures the base has clump data to merge into even if it had none.
        ClumpData baseData = clumpsById.computeIfAbsent(base.getId(), ClumpData::new);

        // The base keeps its own group; only when it has none is the group most common among the
        // inputs used; for example inputs in groups G, G and H give G.
        String keepGroupId = getGroupIdForWaypoint(base.getId());
        if (keepGroupId == null) {
            HashMap<String, Integer> groupCounts = new HashMap<>();
            int bestCount = 0;
            List<String> bestGroups = new ArrayList<>();
            for (Waypoint wp : safe) {
                String gid = getGroupIdForWaypoint(wp.getId());
                if (gid == null) {
                    continue;
                }
                int next = groupCounts.getOrDefault(gid, 0) + 1;
                groupCounts.put(gid, next);
                if (next > bestCount) {
                    bestCount = next;
                    bestGroups.clear();
                    bestGroups.add(gid);
                } else if (next == bestCount) {
                    bestGroups.add(gid);
                }
            }
            if (!bestGroups.isEmpty()) {
                keepGroupId = bestGroups.size() == 1 ? bestGroups.get(0) : bestGroups.get(rng.nextInt(bestGroups.size()));
            }
        }

        // Folder is chosen the same way: the base's own folder, otherwise the most common folder
        // among the inputs, with random tie-break.
        String keepFolderId = getFolderIdForWaypoint(base.getId());
        if (keepFolderId == null) {
            HashMap<String, Integer> folderCounts = new HashMap<>();
            int bestCount = 0;
            List<String> bestFolders = new ArrayList<>();
            for (Waypoint wp : safe) {
                String fid = getFolderIdForWaypoint(wp.getId());
                if (fid == null) {
                    continue;
                }
                int next = folderCounts.getOrDefault(fid, 0) + 1;
                folderCounts.put(fid, next);
                if (next > bestCount) {
                    bestCount = next;
                    bestFolders.clear();
                    bestFolders.add(fid);
                } else if (next == bestCount) {
                    bestFolders.add(fid);
                }
            }
            if (!bestFolders.isEmpty()) {
                keepFolderId = bestFolders.size() == 1 ? bestFolders.get(0) : bestFolders.get(rng.nextInt(bestFolders.size()));
            }
        }

        // Every non-base clump is merged in and then deleted.
        for (Waypoint wp : safe) {
            if (wp.getId().equals(base.getId())) {
                continue;
            }

            ClumpData other = clumpsById.get(wp.getId());
            if (other != null) {
                for (ClumpData.Member m : other.getMembersByPos().values()) {
                    if (m == null || m.pos() == null) {
                        continue;
                    }
                    // Positions already in the base are not overwritten, so the base's members
                    // win, and among the others the first one merged wins.
                    if (!baseData.contains(m.pos())) {
                        // A blank member icon is replaced by the base icon, then by grass block.
                        String iconId = (m.iconId() != null && !m.iconId().isBlank())
                                ? m.iconId()
                                : (base.getIconId() != null ? base.getIconId() : "minecraft:grass_block");
                        baseData.putMember(new ClumpData.Member(
                                m.pos(),
                                m.name() != null ? m.name() : "",
                                m.color(),
                                iconId,
                                m.blockModelShape()
                        ));
                    }
                }
            }

            // The merged clump is removed only after its members were copied.
            removeWaypoint(wp);
        }

        if (keepGroupId != null) {
            // The chosen group is applied only if the base still has no group.
            String baseGroup = getGroupIdForWaypoint(base.getId());
            if (baseGroup == null) {
                Waypoint group = getById(keepGroupId);
                if (group != null && group.getType() == Waypoint.Type.GROUP) {
                    addMemberToGroup(group, base);
                }
            }
        }

        if (keepFolderId != null) {
            String baseFolder = getFolderIdForWaypoint(base.getId());
            // Re-filing only happens when the base is not already in the chosen folder.
            if (!keepFolderId.equals(baseFolder)) {
                Waypoint folder = getById(keepFolderId);
                if (folder != null && folder.getType() == Waypoint.Type.FOLDER) {
                    addMemberToFolder(folder, base);
                }
            }
        }

        return base;
    }

    /**
     * Removes a member from a clump.
     *
     * @return the removed member data; null if the clump did not contain the member.
     */
    public ClumpData.Member removeMemberFromClump(String clumpId, BlockPos pos) {
        // Returns null when the clump has no member at that position.
        return clumpState.removeMember(clumpId, pos);
    }

    public boolean isClumpOpen(String clumpId) {
        return clumpState.isOpen(clumpId);
    }

    /**
     * Open clumps are the ones that can absorb adjacent captured positions.
     */
    public void setClumpOpen(String clumpId, boolean open) {
        clumpState.setOpen(clumpId, open);
    }

    public boolean unclump(Waypoint clumpWaypoint) {
        return clumpState.unclump(clumpWaypoint);
    }

    /**
     * Synchronizes the clump's members to the given color and icon.
     */
    public void syncClumpMembersAppearance(String clumpId, int color, String iconId) {
        clumpState.syncAppearance(clumpId, color, iconId);
    }

    /**
     * Returns the average (mean) [x,y,z] center for a clump's members.
     *
     * @return {cx,cy,cz} or null if clump not found / no members
     */
    public double[] clumpAverage(String clumpId) {
        return clumpState.average(clumpId);
    }

    /**
     * Same as {@link #clumpAverage(String)} but fills the provided buffer to avoid allocations.
     * @return true if a valid average was computed
     */
    public boolean clumpAverageInto(String clumpId, double[] out) {
        return clumpState.averageInto(clumpId, out);
    }

    /**
     * Breadth-first search over the six face directions from startPos, returning only positions
     * that hold a normal waypoint; for example normals at x=0, 1 and 3 on one row, starting at 0,
     * give two positions because x=2 has no normal and is not expanded.
     */
    private List<BlockPos> collectConnectedNormalPositions(BlockPos startPos) {
        // A position-to-waypoint map makes each membership check constant-time instead of a list
        // scan.
        Map<BlockPos, Waypoint> normalsByPos = new HashMap<>();
        for (Waypoint waypoint : waypoints) {
            if (waypoint.getType() == Waypoint.Type.NORMAL) {
                normalsByPos.put(waypoint.getPosition(), waypoint);
            }
        }

        List<BlockPos> out = new ArrayList<>();
        List<BlockPos> queue = new ArrayList<>();
        // Positions are marked visited when queued, so each is queued at most once; non-normal
        // positions are queued but never expanded, which limits the search to the region and its
        // border.
        Map<BlockPos, Boolean> visited = new HashMap<>();

        queue.add(startPos);
        visited.put(startPos, true);

        int i = 0;
        // The queue is read by an advancing index rather than by removal, so the list only grows.
        while (i < queue.size()) {
            BlockPos current = queue.get(i++);
            if (!normalsByPos.containsKey(current)) {
                continue;
            }
            out.add(current);

            BlockPos n;
            n = current.north();
            if (!visited.containsKey(n)) { visited.put(n, true); queue.add(n); }
            n = current.south();
            if (!visited.containsKey(n)) { visited.put(n, true); queue.add(n); }
            n = current.east();
            if (!visited.containsKey(n)) { visited.put(n, true); queue.add(n); }
            n = current.west();
            if (!visited.containsKey(n)) { visited.put(n, true); queue.add(n); }
            n = current.above();
            if (!visited.containsKey(n)) { visited.put(n, true); queue.add(n); }
            n = current.below();
            if (!visited.containsKey(n)) { visited.put(n, true); queue.add(n); }
        }

        return out;
    }

    /**
     * Removal goes through the cleanup helper, which holds every shared table.
     */
    public void removeWaypoint(Waypoint waypoint) {
        cleanup.remove(waypoint);
    }

    public void clearAll() {
        cleanup.clearAll();
    }

    /**
     * Removes all unlocked waypoints.
     */
    public void clearUnlocked() {
        // Passes null as the tag to the cleanup helper.
        cleanup.clearUnlocked(null);
    }

    /**
     * Same as {@link #clearUnlocked()}, scoped by the given tag id.
     */
    public void clearUnlockedInTag(String tagId) {
        cleanup.clearUnlocked(tagId);
    }

    /**
     * A null or empty query returns the read-only view of all entries; otherwise a new list of
     * case-insensitive substring matches, lowercased with Locale.ROOT.
     */
    public List<Waypoint> searchByName(String query) {
        if (query == null || query.isEmpty()) {
            return getWaypoints();
        }
        String lower = query.toLowerCase(Locale.ROOT);
        return waypoints.stream()
                .filter(wp -> wp.getName().toLowerCase(Locale.ROOT).contains(lower))
                .collect(Collectors.toList());
    }

    /**
     * Overloads pass null for the tables not given, leaving those tables empty after the reset.
     */
    public void replaceAll(List<Waypoint> newWaypoints, Map<String, ClumpData> newClumpsById) {
        replaceAll(newWaypoints, newClumpsById, null, null);
    }

    public void replaceAll(List<Waypoint> newWaypoints, Map<String, ClumpData> newClumpsById, Map<String, GroupData> newGroupsById) {
        replaceAll(newWaypoints, newClumpsById, newGroupsById, null);
    }

    public void replaceAll(List<Waypoint> newWaypoints, Map<String, ClumpData> newClumpsById, Map<String, GroupData> newGroupsById, Map<String, FolderData> newFoldersById) {
        // The collections are cleared and refilled rather than replaced, because the helpers hold
        // references to these exact instances.
        waypoints.clear();
        waypointsById.clear();
        clumpsById.clear();
        groupsById.clear();
        groupIdByWaypointId.clear();
        foldersById.clear();
        folderIdByWaypointId.clear();
        if (newWaypoints != null) {
            // The list takes every entry as given, while the index skips null or id-less entries
            // and keeps the first of duplicate ids.
            waypoints.addAll(newWaypoints);
            for (Waypoint waypoint : newWaypoints) {
                if (waypoint == null || waypoint.getId() == null) {
                    continue;
                }
                waypointsById.putIfAbsent(waypoint.getId(), waypoint);
            }
        }
        if (newClumpsById != null) {
            // Entries are copied into the shared maps; the data objects themselves are the
            // caller's instances.
            clumpsById.putAll(newClumpsById);
        }
        if (newGroupsById != null) {
            groupsById.putAll(newGroupsById);
        }
        if (newFoldersById != null) {
            foldersById.putAll(newFoldersById);
        }

        // Rebuild reverse indexes and drop invalid group-member structures (groups cannot contain groups/folders).
        pruneAndReindexFolders();
        // Folders are reindexed first, so that a waypoint listed in a group can be taken out of
        // its folder here; a group takes precedence over a folder.
        for (Map.Entry<String, GroupData> entry : groupsById.entrySet()) {
            GroupData group = entry.getValue();
            if (group == null || getById(entry.getKey()) == null) {
                continue;
            }
            for (String memberId : group.getMemberIds()) {
                Waypoint member = getById(memberId);
                if (member == null || member.getType() == Waypoint.Type.GROUP || member.getType() == Waypoint.Type.FOLDER) {
                    continue;
                }
                // A waypoint belongs to at most one container domain at a time.
                removeWaypointFromFolder(memberId);
                // If several groups list the same member, the last one visited is kept in the
                // reverse index.
                groupIdByWaypointId.put(memberId, entry.getKey());
            }
        }

        // Runs after indexing; because indexing already skipped missing and nested-container
        // members, dropping them from the groups leaves no stale index entries.
        pruneInvalidGroupMembers();

        // Loaded clumps may be unnamed, so fallback numbers are rebuilt on the next lookup.
        unnamedClumpFallbackDirty = true;
    }

    private void pruneAndReindexFolders() {
        folderHierarchy.pruneAndReindex(waypoints);
    }

    private void pruneInvalidGroupMembers() {
        // Iterates a copy of the keys so groups can be removed from the map during the loop.
        List<String> groupIds = new ArrayList<>(groupsById.keySet());
        for (String groupId : groupIds) {
            GroupData data = groupsById.get(groupId);
            if (data == null) {
                groupsById.remove(groupId);
                continue;
            }

            // Drop missing members and nested groups/folders.
            List<String> snapshot = new ArrayList<>(data.getMemberIds());
            // Iterates a snapshot so removals from the group do not disturb the loop.
            for (String memberId : snapshot) {
                Waypoint member = getById(memberId);
                if (member == null || member.getType() == Waypoint.Type.GROUP || member.getType() == Waypoint.Type.FOLDER) {
                    data.removeMember(memberId);
                }
            }

            // A group whose own waypoint is missing is dropped entirely, after its members were
            // cleaned.
            if (getById(groupId) == null) {
                groupsById.remove(groupId);
            }
        }
    }

    public boolean isEmpty() {
        return waypoints.isEmpty();
    }

    public ResolvedWaypointSettings resolveSettings(Waypoint waypoint, ModConfig defaults) {
        return WaypointSettingsResolver.resolve(waypoint, defaults);
    }

    /**
     * Passes no navigation state to the visibility helper.
     */
    public boolean isHiddenIncludingGroup(Waypoint waypoint) {
        return containerVisibility.isHidden(waypoint, null);
    }
    public boolean isHiddenIncludingGroup(Waypoint waypoint, WaypointMenuNavigation.State nav) {
        return containerVisibility.isHidden(waypoint, nav);
    }

    /**
     * True if a containing folder or group is locked.
     */
    public boolean isLockedIncludingContainers(Waypoint waypoint) {
        return containerVisibility.isLocked(waypoint);
    }

    /**
     * The locked container of the waypoint, or null if none.
     */
    public Waypoint lockedContainerFor(Waypoint waypoint) {
        // Returns null when no containing folder or group is locked.
        return containerVisibility.lockedContainer(waypoint);
    }
}
