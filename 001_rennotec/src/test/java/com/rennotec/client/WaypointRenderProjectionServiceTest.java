/*
 * Tests WaypointRenderProjectionService. create builds a copy of one dimension's waypoint set with
 * positions scaled for another dimension. Once activate is given a world, the source and target
 * dimensions and that copy, renderManager returns the copy in place of the manager passed in.
 * Paths point at a temp game folder during each test.
 */
package com.rennotec.client;

import java.util.function.UnaryOperator;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class WaypointRenderProjectionServiceTest {
    private static final String OVERWORLD = "minecraft:overworld";
    private static final String NETHER = "minecraft:the_nether";
    /**
     * The identity mapping is passed wherever the service takes a function on dimension ids.
     */
    private static final UnaryOperator<String> SAME = id -> id;
    @TempDir Path game;

    @BeforeEach
    void gameFolder() {
        ModPaths.setGameDirOverrideForTests(game);
    }

    @AfterEach
    void noGameFolder() {
        ModPaths.setGameDirOverrideForTests(null);
    }

    @Test
    void theNetherSetIsDrawnTimesEightInTheOverworldUntilTheWorldOrDimensionChanges() {
        WaypointManager nether = new WaypointManager();
        nether.createWaypoint(new BlockPos(2, 64, -9), "Fortress", 0xFF0000, "minecraft:stone", false, Waypoint.Type.NORMAL);
        WaypointManager overworld = new WaypointManager();
        WaypointRenderProjectionService service = new WaypointRenderProjectionService();
        // Projects the Nether set into the Overworld for the world named "World".
        service.activate("World", NETHER, OVERWORLD, service.create(nether, NETHER, OVERWORLD, SAME), SAME);

        // The Nether position (2, 64, -9) is drawn at (16, 64, -72): x and z are multiplied by 8
        // and y is kept.
        assertEquals(new BlockPos(16, 64, -72), service.renderManager(overworld, "World", OVERWORLD, SAME).getWaypoints().getFirst().getPosition());
        // A different world name gets back the very manager passed in.
        assertSame(overworld, service.renderManager(overworld, "Other", OVERWORLD, SAME));
        // After that call, "World" also gets its own manager back, so the world change ended the
        // projection.
        assertSame(overworld, service.renderManager(overworld, "World", OVERWORLD, SAME));
    }

    @Test
    void theOverworldSetIsDividedByEightRoundingDown() {
        WaypointManager overworld = new WaypointManager();
        overworld.createWaypoint(new BlockPos(-9, 70, 15), "Base", 0xFF0000, "minecraft:stone", false, Waypoint.Type.NORMAL);
        WaypointRenderProjectionService service = new WaypointRenderProjectionService();
        service.activate("World", OVERWORLD, NETHER, service.create(overworld, OVERWORLD, NETHER, SAME), SAME);
        // (-9, 15) divided by 8 and rounded down gives (-2, 1): -1.125 becomes -2 and 1.875
        // becomes 1.
        assertEquals(new BlockPos(-2, 70, 1),
                service.renderManager(new WaypointManager(), "World", NETHER, SAME).getWaypoints().getFirst().getPosition());
        // The Overworld to End pair gets no projected copy.
        assertEquals(null, service.create(overworld, OVERWORLD, "minecraft:the_end", SAME));
    }
}
