/*
 * Tests the settings export. toSettingsJson writes the config together with the user's label
 * presets, and fromJson restores both. Setup points ModPaths at a temp folder and resets
 * SaveMigration and the preset store. The store is reset again afterwards so presets from these
 * tests stay out of later ones.
 */
package com.rennotec.client;

import com.rennotec.client.label.compose.LabelCompositions;
import com.rennotec.client.label.preset.LabelPresetStore;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The .wsettings file: the settings and the presets go out together and come back together. */
class SettingsFileTest {
    @TempDir Path game;

    @BeforeEach
    void useTempGame() {
        ModPaths.setGameDirOverrideForTests(game);
        SaveMigration.resetForTests();
        LabelPresetStore.resetForTests();
    }

    @AfterEach
    void clearOverride() {
        LabelPresetStore.resetForTests();
        ModPaths.setGameDirOverrideForTests(null);
    }

    @Test
    void anExportedSettingsFileBringsBackTheSettingsAndThePresets() {
        ModConfig cfg = ConfigStorage.createDefaultConfig();
        cfg.deathWaypoints = true;
        LabelPresetStore.saveAsNew("Mine", LabelCompositions.defaultComposition());
        // The export is taken after "Mine" is saved. "Later" is added only afterwards.
        String file = ConfigStorage.toSettingsJson(cfg);
        int presets = LabelPresetStore.myPresets().size();
        LabelPresetStore.saveAsNew("Later", LabelCompositions.defaultComposition());

        ModConfig imported = ConfigStorage.fromJson(file);

        assertTrue(imported.deathWaypoints);
        // The preset count after import equals the count at export time, so "Later" is gone and
        // the presets are replaced by the exported set.
        assertEquals(presets, LabelPresetStore.myPresets().size());
        assertTrue(LabelPresetStore.myPresets().stream().anyMatch(p -> "Mine".equals(p.name)));
    }

    @Test
    void textThatIsNoSettingsObjectIsRefused() {
        // A JSON array is not a settings object, so fromJson returns null.
        assertNull(ConfigStorage.fromJson("[1, 2]"));
    }
}
