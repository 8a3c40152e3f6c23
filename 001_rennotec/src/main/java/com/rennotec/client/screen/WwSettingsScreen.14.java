package com.rennotec.client.screen;

import com.google.gson.Gson;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WwConfig;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.LabelCompositions;
import com.rennotec.client.label.preset.LabelGlobals;
import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.client.label.preset.LabelPresetStore;
import com.rennotec.importers.xaero.XaeroImportScreen;
import com.rennotec.rennoTecClient;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_339;
import net.minecraft.class_410;
import net.minecraft.class_437;

/**
 * Settings screen with a page per Page constant. It also hosts the waypoint label composer, either
 * for the active preset or, in detached mode, for a single waypoint.
 */
@Environment(EnvType.CLIENT)
public class WwSettingsScreen extends class_437 implements PresetLibraryScreen.PresetLibraryParent {
    /**
     * Composer elements are compared by their Gson JSON text, so two elements count as equal when
     * they serialize identically.
     */
    private static final Gson COMPOSER_UNDO_GSON = new Gson();
    private final class_437 parent;

    private Page page = Page.GENERAL;
    private int importSubTab = 0;
    private int contentScroll = 0;
    private boolean searchIndexingMode = false;
    /**
     * Insertion order is kept and duplicates collapse. An empty selection means "the whole
     * composition" in the reset and match checks.
     */
    private final LinkedHashSet<String> composerSelection = new LinkedHashSet<>();
    private final Deque<LabelComposition> composerUndoStack = new ArrayDeque<>();
    private final Deque<LabelComposition> composerRedoStack = new ArrayDeque<>();
    private LabelComposition composerUndoBaseline;
    private String composerUndoBaselineKey = "";
    private LabelPreset activeLabelPreset;
    /**
     * Detached mode edits this waypoint through the shared config rather than the active preset.
     */
    private Waypoint detachedStylistWaypoint;
    private java.lang.Runnable detachedStylistOnSave;
    private HopliteAppearanceScreen.Kind specialStylistKind;
    /**
     * Guards the one-time capture of the config's original composition and globals below.
     */
    private boolean detachedStylistConfigPrepared;
    private LabelComposition detachedOriginalDefaultComposition;
    private LabelGlobals detachedOriginalGlobals;
    private class_339 composerPresetResetButton;
    private class_339 composerApplyPresetButton;
    private boolean forceComposerStylist;
    private long stylistOpenAnimStartMs;

    @Environment(EnvType.CLIENT)
    private static enum Page {
        GENERAL("General"),
        KEYBINDS("Keybinds"),
        WAYPOINTS_LABEL_STYLIST("Waypoint Presets"),
        /**
         * WAYPOINTS and DEFAULTS share the label "Defaults", so pages must be told apart by
         * constant, not by label.
         */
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

        private Page(String label) {
            this.label = label;
        }
    }

    // ── Import / Export page ──────────────────────────────────────────────────

    private void buildImportPage(int startY, int btnH, int rowGap) {
        int y = startY;

        // Search indexing builds both sub-tabs so every row exists. Otherwise sub-tab 0 shows
        // waypoint I/O, 1 shows settings I/O, and any other value shows neither.
        boolean showWaypointIo = searchIndexingMode || this.importSubTab == 0;
        boolean showSettingsIo = searchIndexingMode || this.importSubTab == 1;

        // ── Waypoints (wwaypoint I/O) ─────────────────────────────────────────
        if (showWaypointIo) {
            y = this.addHeader(startY, "Waypoints");
            GlassyButton rennotecIo = new GlassyButton(0, 0, 10, btnH,
                class_2561.method_43470("Open"), () -> {
                    // Opening a screen is skipped while the client reference is unset.
                    if (this.field_22787 != null) {
                        this.field_22787.method_1507(new WwImportExportScreen(this));
                    }
                });
            y = this.addSettingRow(y, btnH, rowGap,
                "Import / Export rennoTec",
                "Import/export your rennoTec data to .wwaypoint files or clipboard.",
                rennotecIo);
            putTip(rennotecIo,
                "Exports current world or all worlds.",
                "Imports from clipboard or file.");

            GlassyButton otherWorld = new GlassyButton(0, 0, 10, btnH,
                class_2561.method_43470("Open"), () -> {
                    if (this.field_22787 != null) {
                        this.field_22787.method_1507(new WwImportFromWorldScreen(this));
                    }
                });
            y = this.addSettingRow(y, btnH, rowGap,
                "Import From Another World",
                "Import waypoints from a different world/server into the current one.",
                otherWorld);

            GlassyButton xaeroImport = new GlassyButton(0, 0, 10, btnH,
                class_2561.method_43470("Open"), () -> {
                    if (this.field_22787 != null) {
                        this.field_22787.method_1507(new XaeroImportScreen(this));
                    }
                });
            y = this.addSettingRow(y, btnH, rowGap,
                "Import from Xaero's Minimap",
                "Imports Xaero minimap waypoints (xaero/minimap or mods/XaeroWaypoints).",
                xaeroImport);
            putTip(xaeroImport, "Read-only: does not modify Xaero files.");
        }

        // ── Settings (export/import + reset) ──────────────────────────────────
        if (showSettingsIo) {
            // The extra 10 px gap is added only when the waypoint section was built above.
            if (showWaypointIo) {
                y += 10; // extra spacing between top-level sections
            }
            y = this.addHeader(y, "Settings");

            GlassyButton exportSettings = new GlassyButton(0, 0, 10, btnH,
                class_2561.method_43470("Save"), this::exportConfigToFile);
            y = this.addSettingRow(y, btnH, rowGap,
                "Export settings",
                "Saves settings, defaults, pinned icons, and Waypoint Presets to a .wsettings file.",
                exportSettings);

            GlassyButton importSettings = new GlassyButton(0, 0, 10, btnH,
                class_2561.method_43470("Open"), this::importConfigFromFile);
            y = this.addSettingRow(y, btnH, rowGap,
                "Import settings",
                "Loads settings, defaults, pinned icons, and Waypoint Presets from a .wsettings file.",
                importSettings);

            // ── Reset ─────────────────────────────────────────────────────────────
            y += 6;
            y = this.addHeader(y, "Reset");

            GlassyButton resetAllBtn = new GlassyButton(0, 0, 10, btnH,
                class_2561.method_43470("Reset All"), () -> {
                    if (this.field_22787 != null) {
                        // Either answer replaces the dialog with a fresh settings screen. It keeps
                        // the same parent and page so the rebuilt widgets show the post-reset
                        // values. Scroll and import sub-tab are not carried over.
                        class_410 confirm = new class_410(confirmed -> {
                            if (confirmed) rennoTecClient.resetConfigToDefaults();
                            WwSettingsScreen next = new WwSettingsScreen(this.parent);
                            next.page = this.page;
                            this.field_22787.method_1507(next);
                        }, class_2561.method_43470("Reset all settings to default?"),
                           class_2561.method_43470("This cannot be undone."));
                        this.field_22787.method_1507(confirm);
                    }
                });
            y = this.addSettingRow(y, btnH, rowGap,
                "Reset All Settings", "Resets all rennoTec settings to defaults.", resetAllBtn);
            putTip(resetAllBtn, "Resets all rennoTec settings to defaults.");
        }
    }

    // ── WAYPOINT STYLIST ──────────────────────────────────────────────────────

    private void buildWaypointLabelStylistPage(int startY, int rowH, int rowGap) {
        buildLabelComposerPage(startY, rowH, rowGap);
    }

    /**
     * Resolves the active preset from the configured id. A missing or blank id, or one not found,
     * falls back to the default preset. The resolved id is written back, and the preset's
     * composition and globals are pushed into the config. A null composition or globals leaves the
     * config's current value in place.
     */
    private void syncActiveLabelPresetIntoConfig() {
        WwConfig cfg = rennoTecClient.getConfig();
        if (cfg == null) return;
        LabelPresetStore.ensureLoaded();
        LabelPreset preset = null;
        if (cfg.activeLabelPresetId != null && !cfg.activeLabelPresetId.isBlank()) {
            preset = LabelPresetStore.findById(cfg.activeLabelPresetId);
        }
        if (preset == null) {
            preset = LabelPresetStore.defaultPreset();
        }
        if (preset != null) {
            cfg.activeLabelPresetId = preset.id;
        }
        this.activeLabelPreset = preset;
        if (preset != null) {
            if (preset.composition != null) {
                cfg.defaultLabelComposition = LabelCompositions.deepCopy(preset.composition);
            }
            if (preset.globals != null) {
                LabelGlobals.copy(preset.globals).applyToConfig(cfg);
            }
        }
    }

    /**
     * Resets the active preset to its origin and mirrors the origin into the config. Returns false
     * when there is no config, no preset can be resolved, or the preset has neither an origin
     * composition nor origin globals.
     */
    private boolean resetActiveLabelPreset(WwConfig cfg) {
        if (cfg == null) return false;

        LabelPreset preset = this.activeLabelPreset;
        // Unlike the sync above, there is no fallback to the default preset here.
        if (preset == null && cfg.activeLabelPresetId != null && !cfg.activeLabelPresetId.isBlank()) {
            preset = LabelPresetStore.findById(cfg.activeLabelPresetId);
        }
        if (preset == null) return false;

        // Snapshot before the store reset, so waypoint copies can be refreshed from these old
        // values to the new ones.
        LabelComposition oldComp = LabelCompositions.deepCopy(preset.composition);
        LabelGlobals oldGlobals = LabelGlobals.copy(preset.globals);

        LabelComposition sourceComp = resetSourceCompositionForPreset(preset);
        LabelGlobals sourceGlobals = resetSourceGlobalsForPreset(preset);
        if (sourceComp == null && sourceGlobals == null) return false;

        LabelPresetStore.resetPresetToOrigin(preset.id);
        // The lookup may return null. That skips the id write-back and the waypoint refresh, but
        // the canvas reset and save still run.
        preset = LabelPresetStore.findById(preset.id);
        this.activeLabelPreset = preset;

        if (sourceComp != null) {
            cfg.defaultLabelComposition = LabelCompositions.deepCopy(sourceComp);
        }
        if (sourceGlobals != null) {
            LabelGlobals.copy(sourceGlobals).applyToConfig(cfg);
        }
        if (preset != null) {
            cfg.activeLabelPresetId = preset.id;
            refreshPresetBackedWaypointCopies(preset.id, oldComp, preset.composition, oldGlobals);
        }
        composerResetCanvasView();
        saveAfterStylistChange();
        return true;
    }

    @Override
    public void onPresetLibraryClosed() {
        LabelPresetStore.ensureLoaded();
        // In detached mode the config holds the waypoint's state and is left untouched. The active
        // preset follows the waypoint's source preset, or stays as it was when the waypoint has
        // none.
        if (detachedStylistActive()) {
            Waypoint waypoint = this.detachedStylistWaypoint;
            this.activeLabelPreset = waypoint != null && waypoint.hasSourcePresetId()
                ? LabelPresetStore.findById(waypoint.getSourcePresetId())
                : this.activeLabelPreset;
            return;
        }
        syncActiveLabelPresetIntoConfig();
    }

    @Override
    public void openPresetForEditing(String presetId) {
        WwConfig cfg = rennoTecClient.getConfig();
        // A null or blank id leaves the config alone, but the screen still switches to the stylist
        // page.
        if (cfg != null && presetId != null && !presetId.isBlank()) {
            cfg.activeLabelPresetId = presetId;
            rennoTecClient.saveConfig();
        }
        forceComposerStylist = true;
        stylistOpenAnimStartMs = System.currentTimeMillis();
        page = Page.WAYPOINTS_LABEL_STYLIST;
        contentScroll = 0;
        // Re-runs screen initialisation so the stylist page is rebuilt from the updated fields.
        method_25426();
    }

    private void prepareDetachedStylistConfig() {
        WwConfig cfg = rennoTecClient.getConfig();
        Waypoint waypoint = this.detachedStylistWaypoint;
        if (cfg == null || waypoint == null) return;
        cfg.ensureLabelComposition();
        // Captured only on the first call. Later calls would otherwise snapshot values already
        // overwritten by loadDetachedComposerStateFromWaypoint.
        if (!this.detachedStylistConfigPrepared) {
            this.detachedOriginalDefaultComposition = LabelCompositions.deepCopy(cfg.defaultLabelComposition);
            this.detachedOriginalGlobals = LabelGlobals.fromConfig(cfg);
            this.detachedStylistConfigPrepared = true;
        }
        loadDetachedComposerStateFromWaypoint(cfg);
    }

    private void loadDetachedComposerStateFromWaypoint(WwConfig cfg) {
        Waypoint waypoint = this.detachedStylistWaypoint;
        if (cfg == null || waypoint == null) return;

        // Composition priority: the waypoint's own, then the store's effective composition for it,
        // then the built-in default.
        LabelComposition comp = waypoint.hasLabelComposition()
            ? waypoint.getLabelComposition()
            : LabelPresetStore.effectiveComposition(waypoint, cfg);
        if (comp == null) {
            comp = LabelCompositions.defaultComposition();
        }
        cfg.defaultLabelComposition = LabelCompositions.deepCopy(comp);

        LabelGlobals globals = waypoint.hasLabelGlobals()
            ? waypoint.getLabelGlobals()
            : LabelPresetStore.effectiveGlobals(waypoint);
        // Globals priority: the waypoint's own, then effective globals, then the originals
        // captured on entry, then the current config.
        if (globals == null) {
            globals = this.detachedOriginalGlobals != null
                ? this.detachedOriginalGlobals
                : LabelGlobals.fromConfig(cfg);
        }
        LabelGlobals.copy(globals).applyToConfig(cfg);

        this.activeLabelPreset = waypoint.hasSourcePresetId()
            ? LabelPresetStore.findById(waypoint.getSourcePresetId())
            : null;
    }

    /**
     * For special kinds a waypoint without its own values is compared as null. For normal
     * waypoints, missing values inherit the source preset and so count as matching. No source
     * preset means no match.
     */
    private boolean detachedWaypointMatchesPreset() {
        Waypoint waypoint = this.detachedStylistWaypoint;
        if (waypoint == null) return false;
        HopliteAppearanceScreen.Kind specialKind = detachedSpecialWaypointKind();
        if (specialKind != null) {
            LabelComposition comp = waypoint.hasLabelComposition() ? waypoint.getLabelComposition() : null;
            LabelGlobals globals = waypoint.hasLabelGlobals() ? waypoint.getLabelGlobals() : null;
            return LabelCompositions.equals(comp, specialPresetComposition(specialKind))
                && LabelGlobals.equals(globals, specialPresetGlobals(specialKind));
        }
        LabelPreset preset = waypoint.hasSourcePresetId()
            ? LabelPresetStore.findById(waypoint.getSourcePresetId())
            : null;
        if (preset == null) return false;
        LabelComposition sourceComp = preset.composition;
        LabelGlobals sourceGlobals = preset.globals;
        LabelComposition wpComp = waypoint.hasLabelComposition() ? waypoint.getLabelComposition() : preset.composition;
        LabelGlobals wpGlobals = waypoint.hasLabelGlobals() ? waypoint.getLabelGlobals() : preset.globals;

        return LabelCompositions.equals(wpComp, sourceComp)
            && LabelGlobals.equals(wpGlobals, sourceGlobals);
    }

    /**
     * Same as detachedWaypointMatchesPreset, but sourced fields of the composition are ignored.
     * Globals are still compared in full.
     */
    private boolean detachedWaypointMatchesPresetIgnoringSourcedFields() {
        Waypoint waypoint = this.detachedStylistWaypoint;
        if (waypoint == null) return false;
        HopliteAppearanceScreen.Kind specialKind = detachedSpecialWaypointKind();
        if (specialKind != null) {
            LabelComposition comp = waypoint.hasLabelComposition() ? waypoint.getLabelComposition() : null;
            LabelGlobals globals = waypoint.hasLabelGlobals() ? waypoint.getLabelGlobals() : null;
            return LabelCompositions.equalsIgnoringSourcedFields(comp, specialPresetComposition(specialKind))
                && LabelGlobals.equals(globals, specialPresetGlobals(specialKind));
        }
        LabelPreset preset = waypoint.hasSourcePresetId()
            ? LabelPresetStore.findById(waypoint.getSourcePresetId())
            : null;
        if (preset == null) return false;
        LabelComposition wpComp = waypoint.hasLabelComposition() ? waypoint.getLabelComposition() : preset.composition;
        LabelGlobals wpGlobals = waypoint.hasLabelGlobals() ? waypoint.getLabelGlobals() : preset.globals;

        return LabelCompositions.equalsIgnoringSourcedFields(wpComp, preset.composition)
            && LabelGlobals.equals(wpGlobals, preset.globals);
    }

    /**
     * Compares the element of the live composer state in the config, not the stored waypoint,
     * against the same element of the preset.
     */
    private boolean detachedWaypointElementMatchesPreset(String kind) {
        Waypoint waypoint = this.detachedStylistWaypoint;
        WwConfig cfg = rennoTecClient.getConfig();
        if (waypoint == null || cfg == null || kind == null) return false;
        HopliteAppearanceScreen.Kind specialKind = detachedSpecialWaypointKind();
        if (specialKind != null) {
            LabelComposition presetComp = specialPresetComposition(specialKind);
            if (presetComp == null || cfg.defaultLabelComposition == null) return false;
            Object current = composerElementForKind(cfg.defaultLabelComposition, kind);
            Object source = composerElementForKind(presetComp, kind);
            return COMPOSER_UNDO_GSON.toJson(current).equals(COMPOSER_UNDO_GSON.toJson(source));
        }
        if (!waypoint.hasSourcePresetId()) return false;
        LabelPreset preset = LabelPresetStore.findById(waypoint.getSourcePresetId());
        if (preset == null || preset.composition == null || cfg.defaultLabelComposition == null) return false;
        Object current = composerElementForKind(cfg.defaultLabelComposition, kind);
        Object source = composerElementForKind(preset.composition, kind);
        return COMPOSER_UNDO_GSON.toJson(current).equals(COMPOSER_UNDO_GSON.toJson(source));
    }

    private LabelComposition resetSourceCompositionForPreset(LabelPreset preset) {
        return LabelPresetStore.originCompositionForPreset(preset);
    }

    private LabelGlobals resetSourceGlobalsForPreset(LabelPreset preset) {
        return LabelPresetStore.originGlobalsForPreset(preset);
    }

    /**
     * With an empty selection the whole waypoint is checked. Otherwise every selected element must
     * match.
     */
    private boolean detachedSelectionMatchesPreset() {
        if (this.composerSelection.isEmpty()) {
            return detachedWaypointMatchesPreset();
        }
        for (String kind : this.composerSelection) {
            if (!detachedWaypointElementMatchesPreset(kind)) {
                return false;
            }
        }
        return true;
    }

    private boolean primaryComposerSelectionMatchesPresetOrigin(LabelComposition comp) {
        LabelPreset preset = this.activeLabelPreset;
        if (preset == null || comp == null) return false;
        LabelComposition source = resetSourceCompositionForPreset(preset);
        if (source == null) return false;
        if (this.composerSelection.isEmpty()) {
            return LabelCompositions.equalsPresetOrigin(comp, source);
        }
        for (String kind : this.composerSelection) {
            Object current = composerElementForKind(comp, kind);
            Object origin = composerElementForKind(source, kind);
            if (!COMPOSER_UNDO_GSON.toJson(current).equals(COMPOSER_UNDO_GSON.toJson(origin))) {
                return false;
            }
        }
        return true;
    }

    private boolean primaryComposerGlobalsMatchPresetOrigin(WwConfig cfg) {
        LabelPreset preset = this.activeLabelPreset;
        if (preset == null || cfg == null) return false;
        LabelGlobals origin = resetSourceGlobalsForPreset(preset);
        if (origin == null) return false;
        return LabelGlobals.equals(currentLabelGlobalsSnapshot(cfg), origin);
    }

    /**
     * A missing origin part counts as matching. A preset with no origin composition and no origin
     * globals therefore always matches, which leaves reset disabled.
     */
    private boolean primaryComposerPresetMatchesResetSource(WwConfig cfg, LabelComposition comp) {
        LabelPreset preset = this.activeLabelPreset;
        if (preset == null || cfg == null) return false;
        LabelComposition originComp = resetSourceCompositionForPreset(preset);
        LabelGlobals originGlobals = resetSourceGlobalsForPreset(preset);
        boolean compositionMatches = originComp == null
            || LabelCompositions.equalsPresetOrigin(comp, originComp);
        boolean globalsMatches = originGlobals == null
            || LabelGlobals.equals(currentLabelGlobalsSnapshot(cfg), originGlobals);
        return compositionMatches && globalsMatches;
    }

    /**
     * Sets the active flag of the Apply and Reset buttons. Does nothing when neither button exists
     * on the current page.
     */
    private void refreshComposerPresetActionButtons(WwConfig cfg, LabelComposition comp) {
        if (this.composerPresetResetButton == null && this.composerApplyPresetButton == null) return;
        boolean hasSelectionForReset = !this.composerSelection.isEmpty();
        boolean detachedMode = detachedStylistActive();
        boolean detachedPresetCustomized = detachedMode && !hasSelectionForReset
            && !detachedWaypointMatchesPresetIgnoringSourcedFields();
        if (this.composerApplyPresetButton != null) {
            // Apply is offered only in detached, non-special mode, with nothing selected and a
            // customised waypoint that still has a source preset.
            this.composerApplyPresetButton.field_22763 = detachedMode && !hasSelectionForReset
                && !specialStylistActive()
                && this.detachedStylistWaypoint != null
                && this.detachedStylistWaypoint.hasSourcePresetId()
                && detachedPresetCustomized;
        }
        if (this.composerPresetResetButton == null) return;
        if (detachedMode) {
            this.composerPresetResetButton.field_22763 = this.detachedStylistWaypoint != null
                && (specialStylistActive() || this.detachedStylistWaypoint.hasSourcePresetId())
                && (hasSelectionForReset
                ? !detachedSelectionMatchesPreset()
                : detachedPresetCustomized);
        } else {
            // Per-element reset outside detached mode is allowed only for built-in presets.
            if (hasSelectionForReset) {
                this.composerPresetResetButton.field_22763 = this.activeLabelPreset != null
                    && this.activeLabelPreset.isBuiltIn()
                    && !primaryComposerSelectionMatchesPresetOrigin(comp);
                return;
            }
            this.composerPresetResetButton.field_22763 = this.activeLabelPreset != null
                && !primaryComposerPresetMatchesResetSource(cfg, comp);
        }
    }

    private String detachedWaypointName() {
        Waypoint waypoint = this.detachedStylistWaypoint;
        // Special waypoints take their name from the appearance template. The result is never
        // null.
        if (specialStylistActive()) {
            HopliteAppearanceScreen.Kind kind = this.specialStylistKind;
            WwConfig.HopliteAppearance appearance = specialAppearance(kind);
            return appearance != null && appearance.waypointName != null ? appearance.waypointName : "";
        }
        String name = waypoint != null ? waypoint.getName() : null;
        return name != null ? name : "";
    }

    private void setDetachedWaypointName(String raw) {
        Waypoint waypoint = this.detachedStylistWaypoint;
        if (waypoint == null) {
            return;
        }
        String next = raw != null ? raw : "";
        // For special waypoints the template is stored in the config appearance and the waypoint
        // gets a preview name. The config is saved even when the text is unchanged.
        if (specialStylistActive()) {
            HopliteAppearanceScreen.Kind kind = this.specialStylistKind;
            WwConfig.HopliteAppearance appearance = specialAppearance(kind);
            if (appearance != null) {
                appearance.waypointName = next;
                waypoint.setName(specialPreviewName(kind, next));
                rennoTecClient.saveConfig();
                if (this.detachedStylistOnSave != null) {
                    this.detachedStylistOnSave.run();
                }
            }
            return;
        }
        // Normal waypoints are saved and the callback runs only when the name actually changes.
        if (!next.equals(waypoint.getName())) {
            waypoint.setName(next);
            if (!specialStylistActive()) {
                rennoTecClient.saveWaypoints();
            }
            if (this.detachedStylistOnSave != null) {
                this.detachedStylistOnSave.run();
            }
        }
    }

    /**
     * Blank template for DEATH gives "☠ Latest Death". A SUPPLY_DROP template "Drop <#>" gives
     * "Drop 1". The switch has no default, so every Kind constant needs a case here.
     */
    private String specialPreviewName(HopliteAppearanceScreen.Kind kind, String template) {
        String value = template != null && !template.isBlank()
            ? template
            : switch (kind) {
                case AUTO_PICK -> "AutoPick";
                case DEATH -> "\u2620 <status> Death";
                case SUPPLY_DROP -> "Supply Drop <#>";
            };
        if (kind == HopliteAppearanceScreen.Kind.DEATH) {
            value = value.replace("<status>", "Latest").replace("<#>", "1");
        } else if (kind == HopliteAppearanceScreen.Kind.SUPPLY_DROP) {
            value = value.replace("<#>", "1");
        }
        return value;
    }

    /**
     * Replaces the waypoint's styling with the preset's and links it to the preset. Display mode
     * becomes BOTH when the preset renders blocks, otherwise LABEL_ONLY.
     */
    private void applyDetachedWaypointPreset(LabelPreset preset) {
        Waypoint waypoint = this.detachedStylistWaypoint;
        WwConfig cfg = rennoTecClient.getConfig();
        if (waypoint == null || preset == null || cfg == null) return;

        waypoint.setSourcePresetId(preset.id);
        waypoint.setLabelComposition(LabelCompositions.deepCopy(preset.composition));
        waypoint.setLabelGlobals(LabelGlobals.copy(preset.globals));
        waypoint.setLabelType(Waypoint.LabelType.STYLIST);
        waypoint.setDisplayMode(preset.blockRender ? Waypoint.DisplayMode.BOTH : Waypoint.DisplayMode.LABEL_ONLY);
        rennoTecClient.saveWaypoints();
        if (this.detachedStylistOnSave != null) {
            this.detachedStylistOnSave.run();
        }

        // The composer is reloaded from the waypoint. Undo/redo history and its baseline are
        // dropped because they describe the state from before the preset was applied.
        loadDetachedComposerStateFromWaypoint(cfg);
        this.composerUndoStack.clear();
        this.composerRedoStack.clear();
        this.composerUndoBaseline = null;
        this.composerUndoBaselineKey = "";
        method_25426();
    }

}
