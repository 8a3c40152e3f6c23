/*
 * Round-trips a label preset through its export file format in a temporary game directory. The
 * before-each hook points paths at the temporary folder and resets the migration and preset-store
 * state. The after-each hook resets the store again before removing the override. One test exports
 * a customised preset and imports it back as a new copy; the other expects a file with a higher
 * format version to be refused.
 */
package com.rennotec.client.screen;

import com.rennotec.client.ModConfig;
import com.rennotec.client.ModPaths;
import com.rennotec.client.SaveMigration;
import com.rennotec.client.label.compose.IconElement;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.LabelCompositions;
import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.client.label.preset.LabelPresetStore;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class PresetImportExportServiceTest {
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
    void anExportedPresetImportsBackAsACopy() throws Exception {
        LabelComposition composition = LabelCompositions.defaultComposition();
        composition.groupOffsetX = 3f;
        composition.icon = new IconElement();
        composition.icon.source = IconElement.Source.CUSTOM;
        // A full Windows path is given as the icon file; after import only the file name flag.png
        // is expected.
        composition.icon.customIconFile = "C:\\icons\\flag.png";
        LabelPreset preset = LabelPresetStore.saveAsNew("Beacon", composition);
        LabelPresetStore.updatePresetColorPolicy(preset.id, ModConfig.DefaultColorRule.FIXED, 0x123456);
        // The file is named by the service's default export name for the preset and placed in the
        // game folder.
        Path file = game.resolve(PresetImportExportService.defaultPresetExportFileName(preset));
        // The preset is fetched again by id so the export includes the colour policy set just
        // above.
        Files.writeString(file, PresetImportExportService.buildPresetExportJson(LabelPresetStore.findById(preset.id)));

        LabelPreset imported = PresetImportExportService.importPresetFile(file);

        // Importing while the original still exists gives a new id and the name Beacon (2).
        assertNotEquals(preset.id, imported.id);
        assertEquals("Beacon (2)", imported.name);
        assertEquals(ModConfig.DefaultColorRule.FIXED, imported.colorRule);
        assertEquals(0x123456, imported.fixedColorRgb);
        assertEquals(3f, imported.composition.groupOffsetX);
        assertEquals("flag.png", imported.composition.icon.customIconFile);
        // The imported preset is stored and can be found under its new id.
        assertEquals(imported, LabelPresetStore.findById(imported.id));
    }

    @Test
    void aFileOfANewerFormatIsRefused() throws Exception {
        Path file = game.resolve("x.wpreset");
        // Even with a null preset the export holds a formatVersion of 1, which is rewritten to 2;
        // the replace depends on the exact spacing of the JSON text.
        Files.writeString(file, PresetImportExportService.buildPresetExportJson(null).replace("\"formatVersion\": 1", "\"formatVersion\": 2"));
        assertNull(PresetImportExportService.importPresetFile(file));
    }
}
