package com.rennotec.client;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class WaypointDimensionProjectionServiceTest {
    /** Overworld to Nether divides x and z by 8 rounding down, Nether to Overworld multiplies by 8; y stays; other pairs are untouched. */
    @Test
    void positionsScaleBetweenOverworldAndNetherOnly() {
        BlockPos pos = new BlockPos(-9, 70, 15);
        String overworld = WaypointDimensionProjectionService.OVERWORLD;
        String nether = WaypointDimensionProjectionService.NETHER;
        assertEquals(new BlockPos(-2, 70, 1), WaypointDimensionProjectionService.projectPosition(pos, overworld, nether));
        assertEquals(new BlockPos(-72, 70, 120), WaypointDimensionProjectionService.projectPosition(pos, nether, overworld));
        assertEquals(pos, WaypointDimensionProjectionService.projectPosition(pos, overworld, "minecraft:the_end"));
        assertEquals(pos, WaypointDimensionProjectionService.projectPosition(pos, overworld, overworld));
    }
}
