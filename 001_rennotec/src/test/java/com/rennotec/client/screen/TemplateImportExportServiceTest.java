/*
 * Round-trips a group template through an export file: captures a two-member group, writes the
 * template's JSON, deletes the stored template, imports the file, and applies the result at a new
 * anchor facing another way. The final check traces where the members land. Each test runs against
 * a temporary game directory with templates cleared before and after.
 */
package com.rennotec.client.screen;

import com.rennotec.client.ModPaths;
import com.rennotec.client.SaveMigration;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointManager;
import com.rennotec.client.WaypointTemplateService;
import com.rennotec.client.WaypointTemplates;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TemplateImportExportServiceTest {
    @TempDir Path game;

    @BeforeEach
    void useTempGame() {
        // All template and config files go to the temp directory while the override is set.
        ModPaths.setGameDirOverrideForTests(game);
        // Resets the migration state and clears the template list so nothing from another test
        // leaks in.
        SaveMigration.resetForTests();
        WaypointTemplates.clearNoSave();
    }

    @AfterEach
    void clearOverride() {
        // Clears templates again before dropping the override so the next test starts empty.
        WaypointTemplates.clearNoSave();
        ModPaths.setGameDirOverrideForTests(null);
    }

    @Test
    void aGroupsTemplateExportsImportsAndBuildsTheGroupElsewhere() throws Exception {
        WaypointManager manager = new WaypointManager();
        Waypoint a = manager.createWaypoint(new BlockPos(10, 64, 10), "Door", 0xFF0000, "minecraft:stone", false, Waypoint.Type.NORMAL);
        Waypoint b = manager.createWaypoint(new BlockPos(12, 65, 10), "Chest", 0x00FF00, "minecraft:stone", false, Waypoint.Type.NORMAL);
        Waypoint group = manager.createGroup("Farm", List.of(a, b));
        WaypointTemplateService service = new WaypointTemplateService(manager, "minecraft:stone");
        // Door is the anchor at (10,64,10) and Chest sits 2 along x and 1 up from it; the capture
        // faces NORTH.
        String name = service.capture(group, "Farm", new BlockPos(10, 64, 10), WaypointTemplates.Facing.NORTH);
        Path file = game.resolve("farm" + TemplateImportExportService.EXTENSION);
        // The export file is built from the stored template before it is deleted, so it is the
        // only remaining copy.
        Files.writeString(file, TemplateImportExportService.buildTemplateExportJson(WaypointTemplates.getByName(name)));
        WaypointTemplates.deleteTemplate(name);
        // Reloading after the delete makes the assertNull prove the template is gone from storage
        // too, so the later lookup can only succeed through the import.
        WaypointTemplates.load();
        assertNull(WaypointTemplates.getByName(name));

        String imported = TemplateImportExportService.importTemplateFile(file);
        // The reload after the import is what the following getByName relies on.
        WaypointTemplates.load();

        assertEquals("Farm", imported);
        assertTrue(service.apply(WaypointTemplates.getByName(imported), new BlockPos(100, 70, 100), WaypointTemplates.Facing.EAST));
        // Only NORMAL waypoints with x of at least 100 belong to the new build; the originals near
        // x 10 and the group entry are filtered out.
        Set<BlockPos> built = manager.getInternal().stream()
                .filter(w -> w.getType() == Waypoint.Type.NORMAL && w.getPosition().getX() >= 100)
                .map(Waypoint::getPosition).collect(Collectors.toSet());
        // Applied at (100,70,100) facing EAST, Door lands on the anchor and Chest, 2 along x and 1
        // up at capture, is expected at (100,71,102): its horizontal offset has turned from x into
        // z.
        assertEquals(Set.of(new BlockPos(100, 70, 100), new BlockPos(100, 71, 102)), built);
    }
}
