/*
 * Tests waypoint export and import against files in a temporary game directory. Before each test,
 * one waypoint named Home is saved in the default world's overworld. exportedWorld turns the
 * current world into export JSON and reads its first world back. The tests then change the file on
 * disk and import that world by replacing or merging. Pending saves are flushed in the after-each
 * hook before the static path settings are cleared.
 */
package com.rennotec.client.screen;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rennotec.client.ModPaths;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointManager;
import com.rennotec.client.WaypointStorage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ImportExportDataServiceTest {
    private static final String OVERWORLD = "minecraft:overworld";
    @TempDir Path game;
    private Path file;

    @BeforeEach
    void writeOneWaypoint() throws Exception {
        ModPaths.setGameDirOverrideForTests(game);
        // The path is taken up front so tests can later overwrite this exact file.
        file = WaypointStorage.getPathForDimensionId("default", OVERWORLD);
        WaypointManager manager = new WaypointManager();
        manager.createWaypoint(new BlockPos(1, 64, 2), "Home", 0xFF0000, "minecraft:stone", false, Waypoint.Type.NORMAL);
        // This save uses the DimensionKey form, while the path above uses the dimension id for the
        // same overworld file.
        WaypointStorage.save("default", WaypointStorage.DimensionKey.OVERWORLD, manager.getInternal(), manager.getClumpsByIdInternal(),
                manager.getGroupsByIdInternal(), manager.getFoldersByIdInternal(), Set.of(), Set.of());
    }

    @AfterEach
    void clearOverride() {
        WaypointStorage.flushPendingSaves();
        WaypointStorage.setActiveLocation(null);
        ModPaths.setGameDirOverrideForTests(null);
    }

    private JsonObject exportedWorld() {
        // CURRENT_WORLD exports the world holding Home; listImportWorlds lists the exported worlds
        // and the first one is used.
        String json = ImportExportDataService.buildExportJson(new ExportTarget(TargetMode.CURRENT_WORLD, "x"));
        return ImportExportDataService.listImportWorlds(ImportExportDataService.parseImportRoot(json)).getFirst();
    }

    private int waypointsOnDisk() {
        // The import ends with a queued save that rewrites the file in the current format; the load waits for it.
        return WaypointStorage.loadByDimensionId("default", OVERWORLD).waypoints().size();
    }

    @Test
    void overrideReplacesTheDimensionWithTheExport() throws Exception {
        JsonObject world = exportedWorld();
        // The file is emptied after the export, so replacing must bring Home back: one waypoint
        // imported and one on disk.
        Files.writeString(file, "{\"version\":6,\"waypoints\":[]}");
        assertEquals(1, ImportExportDataService.applyImportSingleWorldOverrideCurrent(world));
        assertEquals(1, waypointsOnDisk());
    }

    @Test
    void addKeepsTheCurrentWaypointOnAConflict() throws Exception {
        // Home is still on disk and the imported copy conflicts with it, so KEEP_CURRENT imports
        // nothing and one waypoint remains.
        assertEquals(0, ImportExportDataService.applyImportSingleWorldAddToCurrent(exportedWorld(), MergeConflictPolicy.KEEP_CURRENT));
        assertEquals(1, waypointsOnDisk());
    }

    @Test
    void addAppendsTheImportToTheCurrentWaypoints() throws Exception {
        JsonObject world = exportedWorld();
        // A different waypoint with id b replaces Home in the file; merging adds Home beside it,
        // giving two.
        Files.writeString(file, "{\"version\":6,\"waypoints\":[{\"id\":\"b\",\"type\":\"NORMAL\",\"name\":\"Mine\",\"x\":9,\"y\":20,\"z\":9}]}");
        assertEquals(1, ImportExportDataService.applyImportSingleWorldAddToCurrent(world, MergeConflictPolicy.KEEP_CURRENT));
        assertEquals(2, waypointsOnDisk());
    }

    @Test
    void allWorldsImportWritesAnotherWorldToItsOwnFolder() throws Exception {
        // The active world is Here, while the imported root names a world called Other.
        WaypointStorage.setActiveLocation(new WaypointStorage.WorldLocation(ModPaths.WorldKind.SINGLEPLAYER, "Here"));
        JsonObject root = JsonParser.parseString("{\"format\":\"rennotec\",\"worlds\":[{\"worldId\":\"Other\",\"dimensions\":"
                + "{\"minecraft:overworld\":{\"version\":6,\"waypoints\":[{\"id\":\"c\",\"x\":5,\"y\":6,\"z\":7}]}}}]}").getAsJsonObject();
        // Waypoint c of Other is expected in Other's own folder as overworld.json.
        ImportExportDataService.applyImportMultipleWorldsAsStored(root);
        assertTrue(Files.exists(ModPaths.worldsDir().resolve("Other").resolve("overworld.json")));
        // The test expects no file at the path that getPathForDimensionId gives for the default
        // world's overworld once the active location is set.
        assertFalse(Files.exists(WaypointStorage.getPathForDimensionId("default", OVERWORLD)));
    }

    @Test
    void rejectsAFileOfAnotherFormat() {
        // A root whose format field is not rennotec is refused with null.
        assertNull(ImportExportDataService.parseImportRoot("{\"format\":\"other\",\"worlds\":[]}"));
    }
}
