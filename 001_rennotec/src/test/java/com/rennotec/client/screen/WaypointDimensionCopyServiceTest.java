/*
 * Checks copying a waypoint into the paired dimension: the converted position, name and status
 * message, refusals for a locked folder or an occupied target spot, and which dimension pairs
 * convert at all. Each test uses a fresh manager and a temporary game directory, and flushes
 * pending saves before the override is cleared so every write lands in that directory.
 */
package com.rennotec.client.screen;

import com.rennotec.client.ModPaths;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointManager;
import com.rennotec.client.WaypointStorage;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class WaypointDimensionCopyServiceTest {
    @TempDir Path game;
    /**
     * Collects each status message the service reports, in order, through status::add.
     */
    private final List<String> status = new ArrayList<>();
    private final WaypointManager manager = new WaypointManager();

    @BeforeEach
    void useTempGameDir() {
        ModPaths.setGameDirOverrideForTests(game);
    }

    @AfterEach
    void clearOverride() {
        // Pending saves are flushed while the override still points at the temp directory, so none
        // are written elsewhere later.
        WaypointStorage.flushPendingSaves();
        ModPaths.setGameDirOverrideForTests(null);
    }

    /**
     * Creates a source waypoint at from, copies it to target under the name w, and reloads the
     * stored waypoints for key to find the copy by the returned id; orElseThrow fails the test if
     * no copy was saved.
     */
    private Waypoint copied(BlockPos from, DimensionOption target, WaypointStorage.DimensionKey key) {
        Waypoint source = manager.createWaypoint(from, "Base", 0xFF0000, null, false, Waypoint.Type.NORMAL);
        String id = WaypointDimensionCopyService.copyWaypointToConvertedDimension(source, target, manager, "w", status::add);
        return WaypointStorage.load("w", key).waypoints().stream().filter(w -> w.getId().equals(id)).findFirst().orElseThrow();
    }

    @Test
    void netherToOverworldMultipliesByEight() {
        Waypoint copy = copied(new BlockPos(-3, 70, 5), DimensionOption.OVERWORLD, WaypointStorage.DimensionKey.OVERWORLD);
        // (-3,70,5) times 8 gives (-24,70,40); y is not scaled.
        assertEquals(new BlockPos(-24, 70, 40), copy.getPosition());
        assertEquals("Base (Converted)", copy.getName());
        // Only one status message is expected for a successful copy.
        assertEquals(List.of("Copied to Overworld."), status);
    }

    @Test
    void overworldToNetherDividesByEightRoundingDown() {
        Waypoint copy = copied(new BlockPos(-1, 64, 15), DimensionOption.NETHER, WaypointStorage.DimensionKey.NETHER);
        // Division rounds down: -1/8 = -0.125 floors to -1, 15/8 = 1.875 floors to 1, and y stays
        // 64.
        assertEquals(new BlockPos(-1, 64, 1), copy.getPosition());
    }

    @Test
    void lockedOrOccupiedTargetsAreRefused() {
        Waypoint folder = manager.createEmptyFolder("Locked", 0);
        folder.setLocked(true);
        Waypoint inLocked = manager.createWaypoint(new BlockPos(0, 64, 0), "A", 0, null, false, Waypoint.Type.NORMAL);
        manager.addMemberToFolder(folder, inLocked);
        // A member of a locked folder is not copied: null comes back and the reason is reported.
        assertNull(WaypointDimensionCopyService.copyWaypointToConvertedDimension(inLocked, DimensionOption.NETHER, manager, "w", status::add));
        assertEquals("Folder is locked.", status.getLast());

        // This copy lands at Nether (1,64,1); (9,64,9) also floors to (1,64,1), so the next copy
        // finds that spot taken.
        copied(new BlockPos(8, 64, 8), DimensionOption.NETHER, WaypointStorage.DimensionKey.NETHER);
        Waypoint second = manager.createWaypoint(new BlockPos(9, 64, 9), "B", 0, null, false, Waypoint.Type.NORMAL);
        assertNull(WaypointDimensionCopyService.copyWaypointToConvertedDimension(second, DimensionOption.NETHER, manager, "w", status::add));
        assertEquals("That location already has a waypoint.", status.getLast());
    }

    @Test
    void onlyOverworldNetherPairsConvert() {
        Waypoint normal = manager.createWaypoint(new BlockPos(0, 64, 0), "A", 0, null, false, Waypoint.Type.NORMAL);
        // For the pair OVERWORLD and NETHER the target is OVERWORLD; for OVERWORLD and END there
        // is no target.
        assertEquals(DimensionOption.OVERWORLD, WaypointDimensionCopyService.conversionTargetForWaypoint(normal, DimensionOption.OVERWORLD, DimensionOption.NETHER));
        assertNull(WaypointDimensionCopyService.conversionTargetForWaypoint(normal, DimensionOption.OVERWORLD, DimensionOption.END));
        // A drag-and-drop from the Overworld converts into the Nether.
        assertEquals(DimensionOption.NETHER, WaypointDimensionCopyService.dragDropConvertTarget(DimensionOption.OVERWORLD));
    }
}
