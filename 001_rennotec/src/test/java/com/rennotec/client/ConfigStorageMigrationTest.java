/*
 * Tests how ConfigStorage reads, upgrades and writes back the mod's JSON config inside a temporary
 * game directory. Before each test, ModPaths is pointed at the temp folder and SaveMigration is
 * reset; afterwards the override is cleared. Tests write raw JSON to the config path or to the
 * legacy folder, call load, and then check the resulting ModConfig fields and the file written
 * back.
 */
package com.rennotec.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigStorageMigrationTest {
    @TempDir Path game;

    @BeforeEach
    void useTempGame() {
        ModPaths.setGameDirOverrideForTests(game);
        // Reset so each test starts from SaveMigration's initial state, whatever an earlier test
        // loaded.
        SaveMigration.resetForTests();
    }

    @AfterEach
    void clearOverride() {
        // Clearing the override restores the normal game directory for any test that runs later.
        ModPaths.setGameDirOverrideForTests(null);
    }

    @Test
    void anOlderFileIsUpgradedAndSavedBack() throws Exception {
        Files.createDirectories(ConfigStorage.getPath().getParent());
        // An older-format file: random colors and sneak improvements are single booleans, the hide
        // distance is one threshold, label size is in pixels, and there is no
        // saveMigrationVersion.
        Files.writeString(ConfigStorage.getPath(), "{\"randomColors\":false,\"toggleSneakImprovements\":false,"
                + "\"hideWaypointsDistanceThreshold\":64,\"labelSizePixels\":62,\"fillOpacityPercent\":25}");

        ModConfig cfg = ConfigStorage.load();

        // randomColors false maps to both the OFF mode and the FIXED default color rule for single
        // waypoints.
        assertEquals(ModConfig.RandomColorsMode.OFF, cfg.randomColorsMode);
        assertEquals(ModConfig.DefaultColorRule.FIXED, cfg.singleWaypointDefaults.colorRule);
        // The single toggleSneakImprovements switch set to false clears both of the separate sneak
        // switches.
        assertFalse(cfg.toggleSneakStaySneakedInContainers);
        assertFalse(cfg.toggleSneakBetterInteractions);
        // The lone threshold 64 becomes the cycle {-1, 64, 0}, and labelSizePixels 62 becomes
        // iconScale 2.0.
        assertArrayEquals(new int[]{-1, 64, 0}, cfg.hideWaypointCycleThresholds);
        assertEquals(2.0f, cfg.iconScale, 1e-4);
        // A fill opacity of 25 in an unmigrated file reads as 10.
        assertEquals(10, cfg.fillOpacityPercent);
        JsonObject saved = JsonParser.parseString(Files.readString(ConfigStorage.getPath())).getAsJsonObject();
        assertTrue(saved.has("singleWaypointDefaults"));
        // The rewritten file carries version 1, which marks it as already upgraded.
        assertEquals(1, saved.get("saveMigrationVersion").getAsInt());
    }

    @Test
    void aChosenFillOpacityOf25SurvivesARestart() {
        ModConfig cfg = ConfigStorage.load();
        cfg.fillOpacityPercent = 25;
        ConfigStorage.save(cfg);
        // Unlike the older file above, 25 here is kept, because the file written by save reads
        // back as already upgraded.
        assertEquals(25, ConfigStorage.load().fillOpacityPercent);
    }

    @Test
    void aFileFromBeforeTheExtrasSwitchTurnsExtrasOnOnlyWhenAnExtraWasSet() throws Exception {
        Files.createDirectories(ConfigStorage.getPath().getParent());
        Files.writeString(ConfigStorage.getPath(), "{\"nickHider\":true}");
        // A file with no extrasEnabled key but an extra set to true turns extras on.
        assertTrue(ConfigStorage.load().extrasEnabled);
        // The match depends on the writer putting a space after the colon.
        assertTrue(Files.readString(ConfigStorage.getPath()).contains("\"extrasEnabled\": true"));

        Files.writeString(ConfigStorage.getPath(), "{\"nickHider\":false}");
        // With the only extra false, extrasEnabled stays null, meaning undecided.
        assertNull(ConfigStorage.load().extrasEnabled);
    }

    @Test
    void aFileInTheLegacyFolderIsCopiedOver() throws Exception {
        // Only the legacy folder holds a config, so load must read it from there.
        Path legacy = ModPaths.legacyConfigDir().resolve("rennotec.json");
        Files.createDirectories(legacy.getParent());
        Files.writeString(legacy, "{\"deathWaypoints\":true}");

        assertTrue(ConfigStorage.load().deathWaypoints);
        // After loading, the config also exists at the current path.
        assertTrue(Files.exists(ConfigStorage.getPath()));
    }

    @Test
    void aFirstStartsDefaultsReadBackUnchangedAfterARestart() {
        ModConfig first = ConfigStorage.load();
        // The first tick decides the extras and saves them (ExtraFeatures.tick); a file still
        // undecided reads as one from before the switch (ExtraFeatures.migrate).
        first.extrasEnabled = false;
        ConfigStorage.save(first);
        // Comparing the full JSON of both configs catches any field that is lost or altered in the
        // save and load round trip.
        assertEquals(ConfigStorage.toJson(first), ConfigStorage.toJson(ConfigStorage.load()));
    }
}
