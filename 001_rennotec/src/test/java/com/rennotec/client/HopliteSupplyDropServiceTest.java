/*
 * Tests how supply-drop waypoints are named. displayName fills a template's number marks.
 * nextNumber picks the next number from the existing waypoints that are marked as auto supply
 * drops.
 */
package com.rennotec.client;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class HopliteSupplyDropServiceTest {
    private static Waypoint waypoint(WaypointManager manager, String name, boolean supplyDrop) {
        // x is the count of waypoints so far, giving each test waypoint its own position.
        Waypoint waypoint = manager.createWaypoint(new BlockPos(manager.getInternal().size(), 64, 0), name,
                0xFFAA00, "minecraft:grass_block", false, Waypoint.Type.NORMAL);
        waypoint.setAutoSupplyDrop(supplyDrop);
        return waypoint;
    }

    @Test
    void theNameFillsEveryNumberMarkOfTheTemplateOrOfTheDefault() {
        ModConfig config = new ModConfig();
        config.hopliteSupplyDropAppearance.waypointName = "Drop <#> (<#>)";
        // Both "<#>" marks are replaced, so the template gives "Drop 3 (3)".
        assertEquals("Drop 3 (3)", HopliteSupplyDropService.displayName(config, 3));
        config.hopliteSupplyDropAppearance.waypointName = " ";
        // A blank template falls back to "Supply Drop <#>", and the number 0 is shown as 1.
        assertEquals("Supply Drop 1", HopliteSupplyDropService.displayName(config, 0));
    }

    @Test
    void theNextNumberFollowsTheHighestNumberInTheDropsNames() {
        ModConfig config = new ModConfig();
        config.hopliteSupplyDropAppearance.waypointName = "Crate #<#>";
        WaypointManager manager = new WaypointManager();
        waypoint(manager, "Crate #7", true);
        waypoint(manager, "Supply Drop 2", true);
        waypoint(manager, "Loot 3", true);
        waypoint(manager, "Crate #50", false);
        // Among the marked drops the highest number is 7, in "Crate #7". The unmarked "Crate #50"
        // is ignored, so the result is 7 + 1 = 8.
        assertEquals(8, HopliteSupplyDropService.nextNumber(manager, config));
    }
}
