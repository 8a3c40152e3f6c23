/*
 * Saves three waypoints from one manager into a single dimension file under a temporary game
 * directory, then loads them back and checks that each less common field survives the round trip.
 * The game-directory override and the active world location are set through static calls shared
 * with the storage code. The test therefore sets both before creating waypoints, and the
 * after-each hook clears them so later tests resolve paths normally.
 */
package com.rennotec.client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WaypointStorageRoundTripTest {
    private static final String NETHER = "minecraft:the_nether";
    /**
     * JUnit gives each test a fresh directory here, which the test then uses as the game
     * directory.
     */
    @TempDir Path game;

    @AfterEach
    void clearOverride() {
        // These run even when an assertion fails, so this test's world location and game folder do
        // not carry over into other tests that use the same static settings.
        WaypointStorage.setActiveLocation(null);
        ModPaths.setGameDirOverrideForTests(null);
    }

    /**
     * Indexes the loaded waypoints by id so each original can be matched with its reloaded copy;
     * Collectors.toMap throws on a duplicate id, so two loaded entries sharing an id would fail
     * the test here.
     */
    private Map<String, Waypoint> byId(WaypointStorage.LoadResult loaded) {
        return loaded.waypoints().stream().collect(java.util.stream.Collectors.toMap(Waypoint::getId, w -> w));
    }

    @Test
    void theNewerFieldsComeBackFromTheDimensionFile() {
        ModPaths.setGameDirOverrideForTests(game);
        // The world name contains a space; the path checked below expects it written as
        // Home_World.
        WaypointStorage.setActiveLocation(new WaypointStorage.WorldLocation(ModPaths.WorldKind.SINGLEPLAYER, "Home World"));
        WaypointManager manager = new WaypointManager();
        Waypoint death = manager.createWaypoint(new BlockPos(1, 64, 2), "Death", 0xFF0000, "minecraft:stone", true, Waypoint.Type.NORMAL);
        death.setDeathWaypoint(true);
        // The reload expects isDeleteOnArrival to be false, so this override must be stored rather
        // than replaced by a default.
        death.setDeleteOnArrivalOverride(false);
        death.setDynamicY(true);
        death.setDynamicYOffset(1.5);
        death.setHidden(true);
        // The start of 80 blocks and end of 20 blocks are read back through two separate getters
        // below.
        death.setLabelFadeRangeOverride(80f, 20f);
        Waypoint mine = manager.createWaypoint(new BlockPos(9, 12, 9), "Mine", 0x0000FF, "minecraft:stone", false, Waypoint.Type.NORMAL);
        mine.setSourcePresetId("my-preset");
        // This FOLDER-type waypoint carries the navigation keybind, and its id is also used for
        // the folded set and the menu navigation entry.
        Waypoint folder = manager.createWaypoint(new BlockPos(0, 0, 0), "Base", 0x00FF00, "minecraft:stone", false, Waypoint.Type.FOLDER);
        folder.setFolderNavigationKeybind("key.keyboard.j");

        // The first id set holds the folder and comes back as foldedGroupIds; the second is empty;
        // the navigation stack holds one FOLDER entry pointing at the same folder.
        WaypointStorage.saveByDimensionId("Home World", NETHER, manager.getInternal(), manager.getClumpsByIdInternal(),
                manager.getGroupsByIdInternal(), manager.getFoldersByIdInternal(), Set.of(folder.getId()), Set.of(),
                List.of(new WaypointMenuNavigation.Entry(WaypointMenuNavigation.ScopeType.FOLDER, folder.getId())));

        // The dimension id minecraft:the_nether becomes the file name minecraft_the_nether.json,
        // with the colon turned into an underscore, inside Worlds/Singleplayer and the world's
        // folder.
        assertTrue(Files.isRegularFile(game.resolve("rennotec/Worlds/Singleplayer/Home_World/minecraft_the_nether.json")));
        WaypointStorage.LoadResult loaded = WaypointStorage.loadByDimensionId("Home World", NETHER);
        Waypoint d = byId(loaded).get(death.getId());
        assertEquals(new BlockPos(1, 64, 2), d.getPosition());
        // Locked comes from the true argument given to createWaypoint, not from a setter.
        assertTrue(d.isLocked());
        assertTrue(d.isDeathWaypoint());
        assertFalse(d.isDeleteOnArrival());
        assertTrue(d.isDynamicY());
        // The offset is a double, so it is compared with a small tolerance.
        assertEquals(1.5, d.getDynamicYOffset(), 1e-9);
        assertTrue(d.isHidden());
        assertEquals(80f, d.getLabelFadeStartBlocksOverride());
        assertEquals(20f, d.getLabelFadeEndBlocksOverride());
        assertEquals("my-preset", byId(loaded).get(mine.getId()).getSourcePresetId());
        assertEquals("key.keyboard.j", byId(loaded).get(folder.getId()).getFolderNavigationKeybind());
        // Only the folder id was folded, and the set must come back exactly, with no extra ids.
        assertEquals(Set.of(folder.getId()), loaded.foldedGroupIds());
        assertEquals(List.of(new WaypointMenuNavigation.Entry(WaypointMenuNavigation.ScopeType.FOLDER, folder.getId())),
                loaded.waypointMenuNavStack());
    }
}
