/*
 * Tests the waypoint clipboard JSON format. buildPayload serialises a selection using the
 * manager's waypoint list and its clump, group and folder maps by id. WaypointClipboard.parse
 * reads the waypoints and structures back. Paths point at a temp game folder during each test.
 */
package com.rennotec.client;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WaypointClipboardFormatTest {
    @TempDir Path game;

    @BeforeEach
    void useTempGameDir() {
        ModPaths.setGameDirOverrideForTests(game);
    }

    @AfterEach
    void clearOverride() {
        ModPaths.setGameDirOverrideForTests(null);
    }

    @Test
    void aCopiedFolderCarriesItsMembersAndParsesBack() {
        WaypointManager manager = new WaypointManager();
        Waypoint folder = manager.createEmptyFolder("Farms", 0x00FF00);
        Waypoint member = manager.createWaypoint(new BlockPos(10, 70, -30), "Wheat", 0xFF0000, null, false, Waypoint.Type.NORMAL);
        // "Other" is outside the folder, so it must not be copied.
        manager.createWaypoint(new BlockPos(1, 2, 3), "Other", 0xFF0000, null, false, Waypoint.Type.NORMAL);
        // Returns true when the waypoint was added to the folder.
        assertTrue(manager.addMemberToFolder(folder, member));

        // Only the folder is selected. A count of 2 is the folder plus its one member.
        WaypointClipboardSelectionService.Payload payload = WaypointClipboardSelectionService.buildPayload(List.of(folder),
                manager.getInternal(), manager.getClumpsByIdInternal(), manager.getGroupsByIdInternal(), manager.getFoldersByIdInternal());
        assertEquals(2, payload.count());
        // The check expects the writer's ": " spacing around the format id.
        assertTrue(payload.json().contains("\"format\": \"" + WaypointClipboard.FORMAT_ID + "\""));

        WaypointClipboard.Parsed parsed = WaypointClipboard.parse(payload.json());
        assertEquals(2, parsed.waypoints().size());
        Waypoint wheat = parsed.waypoints().stream().filter(w -> w.getName().equals("Wheat")).findFirst().orElseThrow();
        assertEquals(new BlockPos(10, 70, -30), wheat.getPosition());
        // The parsed folder still lists the original member id, so ids survive the round trip.
        assertEquals(List.of(member.getId()), parsed.foldersById().get(folder.getId()).getMemberIds());
    }

    @Test
    void aCopiedGroupKeepsItsCollapseDistance() {
        WaypointManager manager = new WaypointManager();
        Waypoint group = manager.createGroup("Base", List.of(
                manager.createWaypoint(new BlockPos(0, 64, 0), "A", 0xFF0000, null, false, Waypoint.Type.NORMAL),
                manager.createWaypoint(new BlockPos(4, 64, 0), "B", 0xFF0000, null, false, Waypoint.Type.NORMAL)));
        // A collapse distance of 48 is set on the group itself.
        group.setGroupCollapseDistanceOverride(48.0f);

        WaypointClipboard.Parsed parsed = WaypointClipboard.parse(WaypointClipboardSelectionService.buildPayload(List.of(group),
                manager.getInternal(), manager.getClumpsByIdInternal(), manager.getGroupsByIdInternal(), manager.getFoldersByIdInternal()).json());
        // The group entry is found by its GROUP type among the parsed waypoints.
        Waypoint copy = parsed.waypoints().stream().filter(w -> w.getType() == Waypoint.Type.GROUP).findFirst().orElseThrow();
        assertEquals(48.0f, copy.getGroupCollapseDistanceOverride());
    }

    @Test
    void foreignJsonIsNotAClipboardPayload() {
        // A different format id is refused even when waypoints are present.
        assertNull(WaypointClipboard.parse("{\"format\":\"other\",\"waypoints\":[{\"id\":\"a\"}]}"));
        // The right format id with no waypoints array is also refused.
        assertNull(WaypointClipboard.parse("{\"format\":\"" + WaypointClipboard.FORMAT_ID + "\"}"));
    }
}
