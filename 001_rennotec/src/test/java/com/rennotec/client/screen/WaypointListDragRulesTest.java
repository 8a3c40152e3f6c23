/*
 * Unit-checks the drop rules of the waypoint list with hand-built rows, with no manager or storage
 * involved. The cases cover the messages a drop gets around the Deaths folder, when sorted lists
 * allow a reorder, which headers accept a move-into, when a row already sits directly in a
 * container, and how a read-only shared folder refuses drops.
 */
package com.rennotec.client.screen;

import com.rennotec.client.Waypoint;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WaypointListDragRulesTest {
    /**
     * Every test waypoint shares one position and uses its id as its name.
     */
    private static Waypoint wp(String id, Waypoint.Type type) {
        return new Waypoint(id, new BlockPos(0, 64, 0), id, 0xFFFFFF, null, false, type);
    }

    /**
     * A NORMAL waypoint marked as a death waypoint.
     */
    private static Waypoint death(String id) {
        Waypoint w = wp(id, Waypoint.Type.NORMAL);
        w.setDeathWaypoint(true);
        return w;
    }

    /**
     * A plain row with its group and folder ids; in the header helpers below, a true fifth
     * argument marks a group header and a true sixth a folder header.
     */
    private static ListEntry row(Waypoint w, String groupId, String folderId) {
        return new ListEntry(w, groupId, folderId, 0, false, false);
    }

    private static ListEntry folderHeader(String id) {
        return new ListEntry(wp(id, Waypoint.Type.FOLDER), null, null, 0, false, true);
    }

    private static ListEntry groupHeader(String id) {
        return new ListEntry(wp(id, Waypoint.Type.GROUP), null, null, 0, true, false);
    }

    /**
     * Fixed context: both leading flags false, an empty list, deaths and hoplite recognised by id
     * through the two predicates, and the last two predicates false for every waypoint.
     */
    private static String drop(ListEntry target, ListEntry dragged) {
        return WaypointListDragRules.invalidDropReason(false, false, target, dragged, false, List.of(),
                "deaths"::equals, "hoplite"::equals, w -> false, w -> false);
    }

    @Test
    void deathsFolderHoldsOnlyUngroupedDeathWaypoints() {
        ListEntry normal = row(wp("a", Waypoint.Type.NORMAL), null, null);
        ListEntry dead = row(death("d"), null, null);
        // Null means the drop is allowed; a string is the reason shown for refusing it.
        assertEquals("Deaths folder only holds death waypoints.", drop(folderHeader("deaths"), normal));
        assertNull(drop(folderHeader("deaths"), dead));
        // A death waypoint dropped on any other folder header is refused.
        assertEquals("Death waypoints stay in the Deaths folder.", drop(folderHeader("f"), dead));
        // A target row with group id g refuses a death waypoint even though the row's folder id is
        // deaths.
        assertEquals("Death waypoints cannot be grouped.", drop(row(wp("m", Waypoint.Type.NORMAL), "g", "deaths"), dead));
        assertNull(drop(folderHeader("f"), normal));
        // With the first flag true the generic reason comes back, even with the last three
        // predicates null.
        assertEquals("Not allowed.", WaypointListDragRules.invalidDropReason(true, false, folderHeader("f"), normal,
                false, List.of(), "deaths"::equals, null, null, null));
    }

    @Test
    void sortedListsOnlyAllowMoveIntoAndDeathsFolderNeverMoves() {
        // Tracing the four flags: all false gives the sorted-list message; either of the first two
        // true allows the reorder; the first two and the fourth true give the fixed Deaths folder
        // message.
        assertEquals(WaypointListDragRules.SORTED_REORDER_MESSAGE, WaypointListDragRules.reorderInvalidReason(false, false, false, false));
        assertNull(WaypointListDragRules.reorderInvalidReason(false, true, false, false));
        assertNull(WaypointListDragRules.reorderInvalidReason(true, false, false, false));
        assertEquals(WaypointListDragRules.FIXED_DEATHS_FOLDER_MESSAGE, WaypointListDragRules.reorderInvalidReason(true, true, false, true));
    }

    @Test
    void moveIntoTargetsAcceptOnlyFittingSelections() {
        Waypoint normal = wp("a", Waypoint.Type.NORMAL);
        Waypoint group = wp("g2", Waypoint.Type.GROUP);
        // A group header accepts a normal waypoint but refuses a group; a folder header accepts a
        // group.
        assertTrue(WaypointListDragRules.moveIntoAllowed(groupHeader("g"), normal, false, false, true, false, false));
        assertFalse(WaypointListDragRules.moveIntoAllowed(groupHeader("g"), group, false, false, false, true, false));
        assertTrue(WaypointListDragRules.moveIntoAllowed(folderHeader("f"), group, false, false, false, true, false));
        // With the second, third and fifth flags true, the folder header refuses the normal
        // waypoint.
        assertFalse(WaypointListDragRules.moveIntoAllowed(folderHeader("f"), normal, false, true, true, false, true));
        // A plain row is not a move-into target at all.
        assertFalse(WaypointListDragRules.moveIntoAllowed(row(normal, null, null), normal, false, false, true, false, false));
    }

    @Test
    void folderCountsAsDirectContainerOnlyOutsideGroups() {
        // A folder header counts as the direct container only when the waypoint has no group id; a
        // group header matches its group id whatever the folder.
        assertTrue(WaypointListDragRules.alreadyDirectlyInContainer(folderHeader("f"), null, "f"));
        assertFalse(WaypointListDragRules.alreadyDirectlyInContainer(folderHeader("f"), "g", "f"));
        assertTrue(WaypointListDragRules.alreadyDirectlyInContainer(groupHeader("g"), "g", "f"));
    }

    @Test
    void readOnlyFolderRefusesDropsExceptFolderReorders() {
        ListEntry inside = row(wp("a", Waypoint.Type.NORMAL), null, "shared");
        // A row inside the folder shared gets the read-only message when the flag is false; with
        // the flag true, or for a row in another folder, the result is null.
        assertEquals(WaypointListDragRules.READ_ONLY_FOLDER_MESSAGE,
                WaypointListDragRules.sharedFolderPermissionReason(inside, false, "shared", id -> false));
        assertNull(WaypointListDragRules.sharedFolderPermissionReason(inside, true, "shared", id -> false));
        assertNull(WaypointListDragRules.sharedFolderPermissionReason(row(wp("b", Waypoint.Type.NORMAL), null, "other"),
                false, "shared", id -> false));
    }
}
