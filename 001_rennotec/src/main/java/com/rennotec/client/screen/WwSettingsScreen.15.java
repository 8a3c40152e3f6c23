package com.rennotec.client.screen;

import com.rennotec.client.Waypoint;
import com.rennotec.client.WwConfig;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.LabelCompositions;
import com.rennotec.client.label.preset.LabelGlobals;
import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.client.label.preset.LabelPresetStore;
import com.rennotec.rennoTecClient;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_342;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class WwSettingsScreen extends class_437 implements PresetLibraryScreen.PresetLibraryParent {

    // ==================== Page system ====================

    @Environment(EnvType.CLIENT)
    private enum Page {
        GENERAL("General"),
        KEYBINDS("Keybinds"),
        WAYPOINTS_LABEL_STYLIST("Waypoint Presets"),
        WAYPOINTS("Defaults"),
        DEFAULTS("Defaults"),
        DEFAULTS_SINGLE("Single"),
        DEFAULTS_CLUMP("Clumps"),
        DEFAULTS_GROUP("Groups"),
        QUICK_SETTINGS("Quick Settings"),
        TEMPLATES("Templates"),
        HOPLITE("Hoplite"),
        HOPLITE_EXTRAS("Extras"),
        IMPORT("Import / Export"),
        WORLD_MAP("World Map");

        final String label;
        Page(String label) { this.label = label; }
    }

    private Page page = Page.GENERAL;
    private int contentScroll;

    private final Deque<LabelComposition> composerUndoStack = new ArrayDeque<>();
    private final Deque<LabelComposition> composerRedoStack = new ArrayDeque<>();
    private LabelComposition composerUndoBaseline;
    private String composerUndoBaselineKey = "";
    private boolean composerPresetRenameActive = false;
    private class_342 composerPresetRenameBox = null;

    private LabelPreset activeLabelPreset;

    // ==================== Detached waypoint label editor ====================
    private Waypoint detachedStylistWaypoint;
    private Runnable detachedStylistOnSave;
    private boolean detachedStylistConfigPrepared;
    private LabelComposition detachedOriginalDefaultComposition;
    private LabelGlobals detachedOriginalGlobals;
    private boolean forceComposerStylist;

    private LabelGlobals currentLabelGlobalsSnapshot(WwConfig cfg) {
        return LabelGlobals.fromConfig(cfg);
    }

    private void persistActiveLabelPreset(WwConfig cfg, LabelComposition comp) {
        if (cfg == null || comp == null) {
            return;
        }
        LabelPreset preset = activeLabelPreset;
        // With no preset in memory, fall back to the id stored in the config; a blank id means
        // there is nothing to persist.
        if (preset == null && cfg.activeLabelPresetId != null && !cfg.activeLabelPresetId.isBlank()) {
            preset = LabelPresetStore.findById(cfg.activeLabelPresetId);
        }
        if (preset == null) {
            return;
        }
        LabelComposition oldComp = LabelCompositions.deepCopy(preset.composition);
        LabelGlobals oldGlobals = LabelGlobals.copy(preset.globals);
        LabelPresetStore.updatePreset(preset.id, comp, currentLabelGlobalsSnapshot(cfg));
        // Re-read from the store so the held preset reflects the update just written.
        activeLabelPreset = LabelPresetStore.findById(preset.id);
        // The composition and globals were copied before the update, so waypoints are compared
        // against the preset as it was before this save.
        refreshPresetBackedWaypointCopies(preset.id, oldComp, comp, oldGlobals);
    }

    private static void refreshPresetBackedWaypointCopies(String presetId, LabelComposition oldComp, LabelComposition newComp,
                                                          LabelGlobals oldGlobals) {
        if (presetId == null || rennoTecClient.waypointManager == null) {
            return;
        }
        boolean changed = false;
        for (Waypoint wp : rennoTecClient.waypointManager.getInternal()) {
            if (wp == null || !presetId.equals(wp.getSourcePresetId())) {
                continue;
            }
            // A waypoint with no composition of its own follows the preset, so it is treated as
            // matching the old preset composition.
            LabelComposition wpComp = wp.hasLabelComposition() ? wp.getLabelComposition() : oldComp;
            // Only waypoints still identical to the old preset (apart from sourced fields) take
            // the new look; customized copies are left alone.
            if (LabelCompositions.equalsIgnoringSourcedFields(wpComp, oldComp)) {
                // The new preset composition is used, but the waypoint keeps its own sourced
                // fields.
                LabelComposition refreshed = LabelCompositions.copyWithSourcedFieldsFrom(newComp, wpComp);
                wp.setLabelComposition(refreshed);
                changed = true;
            }
            // Globals equal to the old preset's are cleared so the waypoint follows the preset's
            // globals from now on.
            if (wp.hasLabelGlobals() && LabelGlobals.equals(wp.getLabelGlobals(), oldGlobals)) {
                wp.clearLabelGlobals();
                changed = true;
            }
        }
        // Waypoints are saved at most once per refresh, and only if at least one changed.
        if (changed) {
            rennoTecClient.saveWaypoints();
        }
    }

    private boolean applyDetachedWaypointChangesToPreset(WwConfig cfg, LabelComposition comp) {
        Waypoint waypoint = detachedStylistWaypoint;
        if (waypoint == null || cfg == null || comp == null || !waypoint.hasSourcePresetId()) {
            return false;
        }
        LabelPreset preset = LabelPresetStore.findById(waypoint.getSourcePresetId());
        if (preset == null) {
            return false;
        }
        LabelComposition oldComp = LabelCompositions.deepCopy(preset.composition);
        LabelGlobals oldGlobals = LabelGlobals.copy(preset.globals);
        LabelGlobals newGlobals = LabelGlobals.fromConfig(cfg);
        // Sourced fields come from the old preset, so values specific to this waypoint are not
        // written into the preset.
        LabelComposition presetComp = LabelCompositions.copyWithSourcedFieldsFrom(comp, oldComp);
        // If nothing differs from the stored preset, no write happens and the waypoint stays a
        // custom copy.
        if (LabelCompositions.equals(presetComp, oldComp) && LabelGlobals.equals(newGlobals, oldGlobals)) {
            return false;
        }
        if (!LabelPresetStore.updatePreset(preset.id, presetComp, newGlobals)) {
            return false;
        }

        activeLabelPreset = LabelPresetStore.findById(preset.id);
        // This runs before the open waypoint is reset, so that waypoint is still compared as it
        // stood before the reset.
        refreshPresetBackedWaypointCopies(preset.id, oldComp, presetComp, oldGlobals);

        // Transition the open waypoint from custom copy to preset-backed copy.
        waypoint.setSourcePresetId(preset.id);
        waypoint.clearLabelComposition();
        waypoint.clearLabelGlobals();
        waypoint.setLabelType(Waypoint.LabelType.STYLIST);
        rennoTecClient.saveWaypoints();
        if (detachedStylistOnSave != null) {
            detachedStylistOnSave.run();
        }

        loadDetachedComposerStateFromWaypoint(cfg);
        // Undo history would point at the custom copy just dropped, so it is discarded after
        // reloading from the waypoint.
        composerUndoStack.clear();
        composerRedoStack.clear();
        composerUndoBaseline = null;
        composerUndoBaselineKey = "";
        composerResetCanvasView();
        return true;
    }

    private boolean restoreDetachedWaypointElementFromPreset(WwConfig cfg, LabelComposition comp, String kind) {
        Waypoint waypoint = detachedStylistWaypoint;
        if (waypoint == null || comp == null || kind == null) {
            return false;
        }
        LabelComposition presetComp;
        HopliteAppearanceScreen.Kind specialKind = detachedSpecialWaypointKind();
        // Special waypoints take their baseline from the special preset and need no source preset
        // id.
        if (specialKind != null) {
            presetComp = specialPresetComposition(specialKind);
        } else {
            if (!waypoint.hasSourcePresetId()) {
                return false;
            }
            LabelPreset preset = LabelPresetStore.findById(waypoint.getSourcePresetId());
            if (preset == null || preset.composition == null) {
                return false;
            }
            presetComp = LabelCompositions.deepCopy(preset.composition);
        }
        // Only "icon", "text", "distance" and "shape" are restorable; any other kind returns false
        // without saving.
        switch (kind) {
            case "icon" -> comp.icon = presetComp.icon;
            case "text" -> comp.text = presetComp.text;
            case "distance" -> comp.distance = presetComp.distance;
            case "shape" -> comp.shape = presetComp.shape;
            default -> { return false; }
        }
        composerSave(cfg, comp);
        return true;
    }

    private void persistDetachedWaypointStyle(WwConfig cfg, LabelComposition comp) {
        Waypoint waypoint = detachedStylistWaypoint;
        if (waypoint == null || comp == null) {
            return;
        }
        // Stored as a copy so later composer edits do not change the waypoint until the next save.
        waypoint.setLabelComposition(LabelCompositions.deepCopy(comp));
        waypoint.setLabelGlobals(LabelGlobals.fromConfig(cfg));
        waypoint.setLabelType(Waypoint.LabelType.STYLIST);
        // Keep the block when the waypoint already shows one; otherwise show only the label.
        if (waypoint.getDisplayMode() != null && waypoint.getDisplayMode().includesBlock()) {
            waypoint.setDisplayMode(Waypoint.DisplayMode.BOTH);
        } else {
            waypoint.setDisplayMode(Waypoint.DisplayMode.LABEL_ONLY);
        }
        // Special stylist sessions only notify the caller; the waypoint list is not saved.
        if (specialStylistActive()) {
            if (detachedStylistOnSave != null) {
                detachedStylistOnSave.run();
            }
            return;
        }
        rennoTecClient.saveWaypoints();
        if (detachedStylistOnSave != null) {
            detachedStylistOnSave.run();
        }
    }

    private void restoreDetachedStylistConfig() {
        // Runs only once per prepared session; the flag is cleared even when no config is
        // available.
        if (!detachedStylistConfigPrepared) {
            return;
        }
        WwConfig cfg = rennoTecClient.getConfig();
        if (cfg != null) {
            cfg.defaultLabelComposition = LabelCompositions.deepCopy(detachedOriginalDefaultComposition);
            // Globals are restored only if they were captured.
            if (detachedOriginalGlobals != null) {
                LabelGlobals.copy(detachedOriginalGlobals).applyToConfig(cfg);
            }
        }
        detachedStylistConfigPrepared = false;
    }

    private void buildLabelPresetBar(WwConfig cfg, int x, int y, int w, int h) {
        LabelPresetStore.ensureLoaded();
        List<LabelPreset> presets = LabelPresetStore.visiblePresets();
        LabelPreset preset = activeLabelPreset;
        int barX = x - 6;
        int barW = w + 12;
        // The manage button is 28% of the width, clamped to 210..260. For example, w=800 gives
        // barW=812 and manageW=224, so selectorW=812-224-8=580. With w=600, 168 is raised to 210.
        int manageW = Math.min(260, Math.max(210, Math.round(w * 0.28f)));
        int gap = 8;
        // The selector never shrinks below 140, even if it then overlaps the manage button.
        int selectorW = Math.max(140, barW - manageW - gap);
        int selectorX = barX;
        int manageX = barX + barW - manageW;
        // While renaming, the edit box takes the selector's place in the bar.
        if (composerPresetRenameActive && preset != null) {
            composerPresetRenameBox = new OffsetEditBox(field_22793, selectorX, y, selectorW, h,
                    class_2561.method_43470("Preset name"), 2).withGlassyChrome().withCompactChrome();
            composerPresetRenameBox.method_1880(64);
            composerPresetRenameBox.method_1858(false);
            composerPresetRenameBox.method_1852(preset.name != null ? preset.name : "");
            composerPresetRenameBox.method_1863(v -> {
                LabelPreset current = activeLabelPreset;
                // The rename is applied as the text changes; blank or unchanged names are ignored,
                // and names are trimmed first.
                String n = v != null ? v.trim() : "";
                if (current != null && !n.isEmpty() && !n.equals(current.name)) {
                    LabelPresetStore.renamePreset(current.id, n);
                    current.name = n;
                }
            });
            method_37063(composerPresetRenameBox);
            composerPresetRenameBox.method_25365(true);
            method_25395(composerPresetRenameBox);
            composerPresetRenameBox.method_1872(false);
            composerPresetRenameBox.method_1884(0);
        } else {
            composerPresetRenameBox = null;
            GlassyDropdown<LabelPreset> presetDropdown = new GlassyDropdown<>(
                    selectorX, y, selectorW, h, presets, preset, LabelPresetStore::displayName,
                    p -> {
                        if (p == null) {
                            return;
                        }
                        cfg.activeLabelPresetId = p.id;
                        rennoTecClient.saveConfig();
                        // The page is reopened so the bar and composer rebuild around the newly
                        // chosen preset.
                        field_22787.method_1507(reopenCurrentPage());
                    }
            );
            // With no presets the dropdown is disabled.
            presetDropdown.field_22763 = !presets.isEmpty();
            if (preset != null) {
                // Rename is offered only when a preset is selected.
                presetDropdown.onHeaderDoubleClick(() -> { composerPresetRenameActive = true; method_25426(); });
            }
            method_37063(presetDropdown);
        }

        GlassyButton library = new GlassyButton(manageX, y, manageW, h,
                class_2561.method_43470("← Back to List"), () -> {
                    forceComposerStylist = false;
                    page = Page.WAYPOINTS_LABEL_STYLIST;
                    contentScroll = 0;
                    method_25426();
                });
        putTip(library, "Return to Waypoint Presets");
        method_37063(library);
    }

    private void buildDetachedLabelPresetBar(WwConfig cfg, int x, int y, int w, int h) {
        LabelPresetStore.ensureLoaded();
        List<LabelPreset> presets = LabelPresetStore.visiblePresets();
        Waypoint waypoint = detachedStylistWaypoint;
        // A waypoint's source preset takes priority over the screen's active preset, and the
        // result becomes the active preset.
        LabelPreset preset = waypoint != null && waypoint.hasSourcePresetId()
                ? LabelPresetStore.findById(waypoint.getSourcePresetId())
                : activeLabelPreset;
        activeLabelPreset = preset;
        int barX = x - 6;
        int barW = w + 12;
        int manageW = Math.min(260, Math.max(210, Math.round(w * 0.28f)));
        int gap = 8;
        int selectorW = Math.max(140, barW - manageW - gap);
        int selectorX = barX;
        int manageX = barX + barW - manageW;

        boolean waypointCustomized = waypoint != null && preset != null && !detachedWaypointMatchesPreset();
        Function<LabelPreset, String> detachedPresetLabel = p -> {
            String label = LabelPresetStore.displayName(p);
            // Only the selected preset's entry gets the suffix, and only when the waypoint differs
            // from it.
            return waypointCustomized && p != null && preset != null && p.id.equals(preset.id)
                    ? label + " [Customized]"
                    : label;
        };
        GlassyDropdown<LabelPreset> presetDropdown = new GlassyDropdown<>(
                selectorX, y, selectorW, h, presets, preset, detachedPresetLabel,
                p -> {
                    if (p != null) {
                        applyDetachedWaypointPreset(p);
                    }
                }
        );
        presetDropdown.field_22763 = !presets.isEmpty();
        method_37063(presetDropdown);
        GlassyButton library = new GlassyButton(manageX, y, manageW, h,
                class_2561.method_43470("Manage Presets"),
                () -> field_22787.method_1507(new PresetLibraryScreen(this)));
        method_37063(library);
    }

    private void composerExitPresetRename(boolean commit) {
        if (!composerPresetRenameActive) return;
        if (!commit && composerPresetRenameBox != null && activeLabelPreset != null) {
        }
        composerPresetRenameActive = false;
        composerPresetRenameBox = null;
        method_25426();
    }

}
