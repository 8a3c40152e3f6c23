/*
 * Writes one readable and one unreadable Xaero waypoint file into a temporary game folder, scans
 * it, and checks that the readable waypoint still lands in its dimension while the unreadable file
 * counts as a failure.
 */
package com.rennotec.importers.xaero;

import com.rennotec.client.WaypointStorage;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class XaeroWaypointImporterTest {
    @Test
    void scanCountsUnreadableFileAsFailure(@TempDir Path game) throws Exception {
        Path dim = Files.createDirectories(game.resolve("xaero/minimap/World1/dim%-1"));
        Files.writeString(dim.resolve("mw$default_1.txt"), "#waypoint:name:initials:x:y:z\nwaypoint:Portal:P:8:70:8:4:false\n");
        Files.write(dim.resolve("mw$broken_1.txt"), new byte[] {(byte) 0xFF, (byte) 0xFE, (byte) 0xC3, 0x28});

        XaeroWaypointImporter.ScanResult scan = XaeroWaypointImporter.scan(game);

        XaeroWaypointImporter.ProfileScan world = scan.scansByProfile().get(scan.profiles().getFirst());
        // The dim%-1 folder maps to NETHER, and the Portal line from the readable file still
        // imports.
        assertEquals("Portal", world.byDimension().get(WaypointStorage.DimensionKey.NETHER).getFirst().name());
        // The unreadable file adds exactly one to the profile's failed-line count instead of
        // stopping the scan.
        assertEquals(1, world.failedLines());
    }
}
