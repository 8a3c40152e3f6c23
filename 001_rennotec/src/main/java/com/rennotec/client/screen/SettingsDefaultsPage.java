/*
 * Builds the Defaults pages of the settings screen: a landing note, a unified compact page, and
 * one page each for single waypoints, clumps and groups. Each builder stacks rows through
 * SettingsContentRows, passing along the running y coordinate that every add call returns.
 * Controls read and write the ModConfig.TypeDefaults objects held by the config from
 * WaypointsClient. Compact-section edits go through saveDefaultsAndMirrorIfUnified, which copies
 * the edited values into all three type defaults, while edits on a per-type page save only that
 * type. Which rows appear, and whether they are enabled, is decided at build time, so some
 * handlers ask the screen to refresh afterwards.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.Waypoint;
import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.client.label.preset.LabelPresetStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;

final class SettingsDefaultsPage {

    /**
     * Static builders only; no instances.
     */
    private SettingsDefaultsPage() {}

    /**
     * Static landing page: a header plus one text row inset 14 px on each side of the panel, hence
     * the width minus 28.
     */
    static void buildLanding(SettingsScreen screen, int startY, int btnH) {
        int y = SettingsContentRows.addHeader(screen, startY, "Defaults");
        SettingsContentRows.addRowText(screen, y, "Select a Defaults page in the sidebar", "Defaults affect newly created items.", screen.panelLeft() + 14, screen.panelWidth() - 28, btnH);
    }

    /**
     * With no config loaded the page stays empty. On the first build outside UNIFIED mode, the
     * clump and group defaults are overwritten with the single-waypoint defaults and saved once,
     * so all three start equal. The page then edits singleWaypointDefaults, and every edit is
     * mirrored to the other two.
     */
    static void buildUnified(SettingsScreen screen, int startY, int btnH, int rowGap) {
        ModConfig cfg = WaypointsClient.getConfig();
        if (cfg == null) {
            return;
        }
        if (cfg.defaultsMode != ModConfig.DefaultsMode.UNIFIED) {
            cfg.defaultsMode = ModConfig.DefaultsMode.UNIFIED;
            cfg.clumpDefaults.copyFrom(cfg.singleWaypointDefaults);
            cfg.groupDefaults.copyFrom(cfg.singleWaypointDefaults);
            WaypointsClient.saveConfig();
        }
        // The title passed here is "Defaults", so the clump-edit toggle and the group collapse
        // slider, which check for "Clumps" and "Groups", are not added on this page.
        buildCompactSection(screen, startY, btnH, rowGap, "Defaults", cfg.singleWaypointDefaults, true);
    }

    /**
     * Returns the y below the last row added, or the incoming y untouched when the config or d is
     * null. All change handlers save through saveDefaultsAndMirrorIfUnified, so editing d also
     * rewrites the other two type defaults. The title is reused as a switch for the optional rows.
     */
    static int buildCompactSection(SettingsScreen screen, int y, int btnH, int rowGap, String title, ModConfig.TypeDefaults d, boolean showClumpEdit) {
        ModConfig cfg = WaypointsClient.getConfig();
        if (cfg == null || d == null) {
            return y;
        }

        y = SettingsContentRows.addHeader(screen, y, title);

        y = SettingsContentRows.addSettingRow(screen, y, btnH, rowGap, "Default Label Preset", "Preset applied to newly created items.", defaultLabelPresetDropdown(screen, d, btnH));

        if (showClumpEdit && title.equals("Clumps")) {
            y = SettingsContentRows.addToggleRow(screen, y, btnH, rowGap, "Edit clumps by default", "When ON, clumps open in the clump editor by default.", () -> cfg.clumpEditDefault, v -> {
                cfg.clumpEditDefault = v;
                WaypointsClient.saveConfig();
            }, true);
        }

        // Block controls in this section are always enabled; the per-type page instead derives
        // this from the display mode.
        final boolean blockEnabled = true;
        y = SettingsContentRows.addToggleRow(screen, y, btnH, rowGap, "Block through walls", "Only affects block rendering.", () -> d.blockThroughWalls, v -> {
            d.blockThroughWalls = v;
            saveDefaultsAndMirrorIfUnified(d);
        }, blockEnabled);

        // The global opacities are read once when the page is built, so the sliders compare
        // against these snapshot values until the page is rebuilt.
        int globalOutlineOpacity = cfg.outlineOpacityPercent;
        int globalFillOpacity = cfg.fillOpacityPercent;
        DefaultPercentSlider outlineOpacity = new DefaultPercentSlider(0, 0, 10, btnH, () -> d.outlineOpacityPercent, () -> globalOutlineOpacity, v -> {
            d.outlineOpacityPercent = v;
            saveDefaultsAndMirrorIfUnified(d);
        }, v -> Component.literal(v + "%"));
        outlineOpacity.active = blockEnabled;
        y = SettingsContentRows.addSettingRow(screen, y, btnH, rowGap, "Outline opacity", null, outlineOpacity);

        DefaultPercentSlider fillOpacity = new DefaultPercentSlider(0, 0, 10, btnH, () -> d.fillOpacityPercent, () -> globalFillOpacity, v -> {
            d.fillOpacityPercent = v;
            saveDefaultsAndMirrorIfUnified(d);
        }, v -> Component.literal(v + "%"));
        fillOpacity.active = blockEnabled;
        y = SettingsContentRows.addSettingRow(screen, y, btnH, rowGap, "Fill opacity", null, fillOpacity);

        DefaultRangedFloatSlider outlineThickness = new DefaultRangedFloatSlider(0, 0, 10, btnH, () -> d.outlineThickness, v -> {
            d.outlineThickness = v;
            saveDefaultsAndMirrorIfUnified(d);
        }, 0.0f, 10.0f, 0.5f, v -> Component.literal(String.format(Locale.ROOT, "%.1f", v)), 2.0f);
        outlineThickness.active = blockEnabled;
        y = SettingsContentRows.addSettingRow(screen, y, btnH, rowGap, "Outline thickness", null, outlineThickness);

        // The collapse distance writes the global config field rather than d, so it is saved
        // directly and not mirrored.
        if ("Groups".equals(title)) {
            AbstractSliderButton groupCollapseDistanceSlider = new RangedFloatSlider(0, 0, 10, btnH, () -> cfg.groupCollapseDistance, v -> {
                cfg.groupCollapseDistance = v;
                WaypointsClient.saveConfig();
            }, 8.0f, 128.0f, 1.0f, v -> Component.literal(String.format(Locale.ROOT, "%.0f", v)), 32.0f);
            y = SettingsContentRows.addSettingRow(screen, y, btnH, rowGap, "Collapse Distance", "Beyond this distance, group members collapse into the group label.", groupCollapseDistanceSlider);
        }

        return y;
    }

    /**
     * Despite the name, this runs no mode check: whenever a config exists it switches to UNIFIED
     * and copies the changed values into all three type defaults, then saves. The save also runs
     * when the config is null.
     */
    static void saveDefaultsAndMirrorIfUnified(ModConfig.TypeDefaults changed) {
        ModConfig cfg = WaypointsClient.getConfig();
        if (cfg != null) {
            cfg.defaultsMode = ModConfig.DefaultsMode.UNIFIED;
            cfg.singleWaypointDefaults.copyFrom(changed);
            cfg.clumpDefaults.copyFrom(changed);
            cfg.groupDefaults.copyFrom(changed);
        }
        WaypointsClient.saveConfig();
    }

    /**
     * If no config is loaded, defaultsFor returns a fresh TypeDefaults that is not attached to any
     * config, so edits on that page are not stored in it. Rows are built top to bottom and every
     * section takes the y returned by the one before.
     */
    static void buildType(SettingsScreen screen, int startY, int btnH, int rowGap, DefaultsKind kind) {
        ModConfig cfg = WaypointsClient.getConfig();
        ModConfig.TypeDefaults d = defaultsFor(kind);

        String s = switch (kind) {
            case SINGLE -> "Single";
            case CLUMP -> "Clumps";
            case GROUP -> "Groups";
        };
        String title = "Defaults: " + s;

        int y = SettingsContentRows.addHeader(screen, startY, title);

        // Groups get their own reduced layout, and this page stops here for them.
        if (kind == DefaultsKind.GROUP) {
            buildGroupDefaultsTypeRows(screen, y, btnH, rowGap, cfg, d);
            return;
        }

        // HIDDEN is shown as BOTH, because the dropdown below offers no HIDDEN entry and the
        // chosen value must be one of its options.
        Waypoint.DisplayMode dmValue = d.displayMode != null ? d.displayMode : Waypoint.DisplayMode.BOTH;
        if (dmValue == Waypoint.DisplayMode.HIDDEN) {
            dmValue = Waypoint.DisplayMode.BOTH;
        }

        // These flags are fixed for the life of the built page; the display-mode handler refreshes
        // the page so they are recomputed.
        boolean labelEnabled = dmValue.includesLabel();
        boolean blockEnabled = dmValue.includesBlock();

        UiDropdown<Waypoint.DisplayMode> displayMode = new UiDropdown<>(0, 0, 10, btnH, List.of(Waypoint.DisplayMode.BOTH, Waypoint.DisplayMode.LABEL_ONLY, Waypoint.DisplayMode.BLOCK_ONLY), dmValue, v -> {
            return switch (v) {
                case BOTH -> "Block + Label";
                case LABEL_ONLY -> "Label only";
                case BLOCK_ONLY -> "Block only";
                case HIDDEN -> "Hidden";
            };
        }, v -> {
            // A HIDDEN pick is still stored as BOTH. When the new mode shows labels and no usable
            // label type is set, INITIAL is filled in so the label has something to render; for
            // example, LABEL_ONLY with labelType NONE becomes INITIAL.
            d.displayMode = (v == Waypoint.DisplayMode.HIDDEN ? Waypoint.DisplayMode.BOTH : v);
            if (v != null && v.includesLabel() && (d.labelType == null || d.labelType == Waypoint.LabelType.NONE)) {
                d.labelType = Waypoint.LabelType.INITIAL;
            }
            WaypointsClient.saveConfig();
            // The refresh rebuilds the page so the label and block rows pick up the new enabled
            // state.
            screen.refreshPage();
        });

        y = SettingsContentRows.addSectionSpacer(screen, y, 10);
        y = SettingsContentRows.addHeader(screen, y, "Properties");

        y = SettingsContentRows.addSettingRow(screen, y, btnH, rowGap, "Display mode", "How new items render in-world.", displayMode);

        // Skipped without a config, because the toggle reads and writes a config field.
        if (kind == DefaultsKind.CLUMP && cfg != null) {
            y = SettingsContentRows.addToggleRow(screen, y, btnH, rowGap, "Edit clumps by default", "When ON, clumps open in the clump editor by default.", () -> cfg.clumpEditDefault, v -> {
                cfg.clumpEditDefault = v;
                WaypointsClient.saveConfig();
            }, true);
        }

        // Both helpers receive the y returned by the previous one, so the label rows sit above the
        // block rows.
        y = addItemDefaultsLabelRows(screen, y, btnH, rowGap, kind, cfg, d, labelEnabled);

        addItemDefaultsBlockRows(screen, y, btnH, rowGap, cfg, d, blockEnabled);
    }

    /**
     * The choices are one entry per visible preset plus a trailing "Label Off" entry, so the list
     * is never empty. The stored preset id is repaired first; if the repair reports a change, the
     * repaired defaults are saved and mirrored. A blank or unknown id falls back to the store's
     * default preset.
     */
    private static UiDropdown<DefaultLabelPresetChoice> defaultLabelPresetDropdown(SettingsScreen screen, ModConfig.TypeDefaults d, int rowH) {
        LabelPresetStore.ensureLoaded();
        java.util.List<LabelPreset> presets = LabelPresetStore.visiblePresets();
        if (LabelPresetStore.repairDefaultPresetId(d, LabelPresetStore.defaultPresetId(), false)) {
            saveDefaultsAndMirrorIfUnified(d);
        }
        LabelPreset selected = d.defaultLabelPresetId == null || d.defaultLabelPresetId.isBlank()
            ? null
            : LabelPresetStore.findById(d.defaultLabelPresetId);
        if (selected == null) {
            selected = LabelPresetStore.defaultPreset();
        }
        java.util.ArrayList<DefaultLabelPresetChoice> choices = new java.util.ArrayList<>();
        DefaultLabelPresetChoice selectedChoice = null;
        for (LabelPreset preset : presets) {
            DefaultLabelPresetChoice choice = new DefaultLabelPresetChoice(preset, false);
            choices.add(choice);
            // Presets are matched by id, not by identity, so a preset object reloaded by the store
            // still selects its entry.
            if (selected != null && selected.id != null && selected.id.equals(choice.id())) {
                selectedChoice = choice;
            }
        }
        // The hidden entry wraps the selected preset, so choosing "Label Off" keeps that preset id
        // and only sets the hidden flag.
        DefaultLabelPresetChoice hiddenChoice = new DefaultLabelPresetChoice(selected != null ? selected : LabelPresetStore.defaultPreset(), true);
        choices.add(hiddenChoice);
        // The hidden flag takes priority over the matched preset; with no match, the first visible
        // preset is selected.
        if (d.hiddenLabel) {
            selectedChoice = hiddenChoice;
        } else if (selectedChoice == null && !choices.isEmpty()) {
            selectedChoice = choices.get(0);
        }
        return new UiDropdown<>(0, 0, 10, rowH, choices, selectedChoice, choice -> {
            if (choice == null) {
                return "Icon";
            }
            if (choice.hiddenLabel) {
                return "Label Off";
            }
            return LabelPresetStore.displayName(choice.preset);
        }, picked -> {
            // A null pick falls back to the first entry. Both branches store a preset id, or an
            // empty string when no preset can be resolved, and set hiddenLabel only for the "Label
            // Off" entry.
            DefaultLabelPresetChoice nextChoice = picked != null ? picked : (choices.isEmpty() ? null : choices.get(0));
            if (nextChoice != null && nextChoice.hiddenLabel) {
                LabelPreset fallback = nextChoice.preset != null ? nextChoice.preset : LabelPresetStore.defaultPreset();
                d.defaultLabelPresetId = fallback != null ? fallback.id : "";
                d.hiddenLabel = true;
            } else {
                LabelPreset next = nextChoice != null && nextChoice.preset != null ? nextChoice.preset : LabelPresetStore.defaultPreset();
                d.defaultLabelPresetId = next != null ? next.id : "";
                d.hiddenLabel = false;
            }
            saveDefaultsAndMirrorIfUnified(d);
        });
    }

    /**
     * Maps a kind to the config object that is edited in place; without a config, a throwaway
     * instance keeps the callers free of null checks.
     */
    private static ModConfig.TypeDefaults defaultsFor(DefaultsKind kind) {
        ModConfig cfg = WaypointsClient.getConfig();
        if (cfg == null) {
            return new ModConfig.TypeDefaults();
        }
        return switch (kind) {
            case SINGLE -> cfg.singleWaypointDefaults;
            case CLUMP -> cfg.clumpDefaults;
            case GROUP -> cfg.groupDefaults;
        };
    }

    /**
     * Returns the y below the label rows. The label-type dropdown and the override rows appear
     * only when the display mode includes labels and the override is on; otherwise only the toggle
     * row is added, disabled when labels are off.
     */
    private static int addItemDefaultsLabelRows(SettingsScreen screen, int y, int btnH, int rowGap, DefaultsKind kind, ModConfig cfg, ModConfig.TypeDefaults d, boolean labelEnabled) {
        y = SettingsContentRows.addSectionSpacer(screen, y, 10);
        y = SettingsContentRows.addHeader(screen, y, "Label");

        // The global label type seeds the per-type value when the override is first enabled; NONE
        // or unset falls back to INITIAL.
        Waypoint.LabelType stylistLabelType = cfg != null && cfg.defaultLabelType != null && cfg.defaultLabelType != Waypoint.LabelType.NONE
            ? cfg.defaultLabelType
            : Waypoint.LabelType.INITIAL;
        y = SettingsContentRows.addToggleRow(screen, y, btnH, rowGap, "Override label stylist",
            labelEnabled ? "When OFF, uses Label stylist for label composition." : "Disabled: Display mode does not include labels.",
            () -> d.overrideLabelStylist,
            v -> {
                d.overrideLabelStylist = v;
                if (v && (d.labelType == null || d.labelType == Waypoint.LabelType.NONE)) {
                    d.labelType = stylistLabelType;
                }
                WaypointsClient.saveConfig();
                // The refresh is deferred because the toggle's own handler is still running while
                // the row set changes.
                screen.scheduleDeferredRefresh();
            },
            labelEnabled);

        if (labelEnabled && d.overrideLabelStylist) {
            // An unset or NONE label type is displayed as INITIAL, since NONE is not among the
            // offered options.
            Waypoint.LabelType ltValue = d.labelType != null && d.labelType != Waypoint.LabelType.NONE ? d.labelType : Waypoint.LabelType.INITIAL;
            UiDropdown<Waypoint.LabelType> labelType = new UiDropdown<>(0, 0, 10, btnH, List.of(Waypoint.LabelType.TEXT, Waypoint.LabelType.ICON, Waypoint.LabelType.INITIAL), ltValue, v -> switch (v) {
                case TEXT -> "Text";
                case ICON -> "Icon";
                case INITIAL -> "Initial";
                case STYLIST -> "Stylist";
                case NONE -> "None";
            }, v -> {
                d.labelType = v;
                WaypointsClient.saveConfig();
            });
            y = SettingsContentRows.addSettingRow(screen, y, btnH, rowGap, "Label type", "Only used when Display mode includes labels.", labelType);

            // buildType returns early for GROUP, so only SINGLE or CLUMP reach this call, and the
            // config check is what decides.
            if ((kind == DefaultsKind.SINGLE || kind == DefaultsKind.CLUMP) && cfg != null) {
                y = addItemDefaultsLabelOverrideRows(screen, y, btnH, rowGap, cfg, d);
            }
        }

        return y;
    }

    /**
     * Each override is stored as null when it matches the global value, so the type keeps
     * following later global changes. Returns the y below both rows.
     */
    private static int addItemDefaultsLabelOverrideRows(SettingsScreen screen, int y, int btnH, int rowGap, ModConfig cfg, ModConfig.TypeDefaults d) {
        float globalLabelHeight = cfg.labelEyeOffset;
        AbstractSliderButton labelHeight = new DefaultRangedFloatSlider(0, 0, 10, btnH, () -> d.labelEyeOffset, v -> {
            // Values within 0.01 of the global height are treated as "no override"; for example,
            // with a global height of 1.6, sliding to 1.6 stores null while 1.7 stores 1.7.
            if (v == null || Math.abs(v - globalLabelHeight) < 0.01f) {
                d.labelEyeOffset = null;
            } else {
                d.labelEyeOffset = v;
            }
            WaypointsClient.saveConfig();
        }, 1.0f, 3.0f, 0.1f, v -> Component.literal(String.format(Locale.ROOT, "%.1f", v)), globalLabelHeight);
        y = SettingsContentRows.addSettingRow(screen, y, btnH, rowGap, "Label height", "Overrides the global Label height for this type.", labelHeight);

        float rawGlobalFadeStart = cfg.labelFadeStartBlocks != null ? cfg.labelFadeStartBlocks : 0.0f;
        float rawGlobalFadeEnd = cfg.labelFadeEndBlocks != null ? cfg.labelFadeEndBlocks : 0.0f;
        float globalFadeStart = Math.max(rawGlobalFadeStart, rawGlobalFadeEnd);
        float globalFadeEnd = Math.min(rawGlobalFadeStart, rawGlobalFadeEnd);

        // Global start is the larger value, end the smaller; unset global values count as 0.
        UiRangeSlider labelFade = new UiRangeSlider(0, 0, 10, btnH, 0.0f, 10.0f, 0.1f, 2.0f,
            () -> d.labelFadeStartBlocks != null ? d.labelFadeStartBlocks : globalFadeStart,
            () -> d.labelFadeEndBlocks != null ? d.labelFadeEndBlocks : globalFadeEnd,
            (start, end) -> {
                // Both ends must be within 0.05 of the global pair before the override is cleared;
                // for example, with global start 5 and end 2, the pair 5.0 and 2.0 clears both
                // fields, while 5.0 and 2.5 stores both.
                boolean matchesDefault = Math.abs(start - globalFadeStart) < 0.05f && Math.abs(end - globalFadeEnd) < 0.05f;
                if (matchesDefault) {
                    d.labelFadeStartBlocks = null;
                    d.labelFadeEndBlocks = null;
                } else {
                    d.labelFadeStartBlocks = start;
                    d.labelFadeEndBlocks = end;
                }
                WaypointsClient.saveConfig();
            },
            () -> {
                // The label text reads the stored fields on each call, so it shows the effective
                // values, global ones included, after any change.
                float start = d.labelFadeStartBlocks != null ? d.labelFadeStartBlocks : globalFadeStart;
                float end = d.labelFadeEndBlocks != null ? d.labelFadeEndBlocks : globalFadeEnd;
                return Component.literal(String.format(Locale.ROOT, "Start %.1f  End %.1f", start, end));
            },
            () -> globalFadeStart,
            () -> globalFadeEnd);
        return SettingsContentRows.addSettingRow(screen, y, btnH, rowGap, "Label fade range", "Fade labels when close (blocks). Set where fade starts and ends.", labelFade);
    }

    /**
     * Returns the y below the block rows. Unlike the compact section, these handlers save only
     * this type's defaults without mirroring, and each control is disabled with an explanatory
     * hint when the display mode has no block.
     */
    private static int addItemDefaultsBlockRows(SettingsScreen screen, int y, int btnH, int rowGap, ModConfig cfg, ModConfig.TypeDefaults d, boolean blockEnabled) {
        y = SettingsContentRows.addSectionSpacer(screen, y, 10);
        y = SettingsContentRows.addHeader(screen, y, "Block");

        y = SettingsContentRows.addToggleRow(screen, y, btnH, rowGap, "Block through walls", blockEnabled ? "Only affects block rendering." : "Disabled: Display mode does not include blocks.", () -> d.blockThroughWalls, v -> {
            d.blockThroughWalls = v;
            WaypointsClient.saveConfig();
        }, blockEnabled);

        // Without a config, the sliders compare against fixed globals of 100 % outline and 10 %
        // fill.
        int globalOutlineOpacity = cfg != null ? cfg.outlineOpacityPercent : 100;
        int globalFillOpacity = cfg != null ? cfg.fillOpacityPercent : 10;
        DefaultPercentSlider outlineOpacity = new DefaultPercentSlider(0, 0, 10, btnH, () -> d.outlineOpacityPercent, () -> globalOutlineOpacity, v -> {
            d.outlineOpacityPercent = v;
            WaypointsClient.saveConfig();
        }, v -> Component.literal(v + "%"));
        outlineOpacity.active = blockEnabled;
        y = SettingsContentRows.addSettingRow(screen, y, btnH, rowGap, "Outline opacity", blockEnabled ? null : "Disabled: Display mode does not include blocks.", outlineOpacity);

        DefaultPercentSlider fillOpacity = new DefaultPercentSlider(0, 0, 10, btnH, () -> d.fillOpacityPercent, () -> globalFillOpacity, v -> {
            d.fillOpacityPercent = v;
            WaypointsClient.saveConfig();
        }, v -> Component.literal(v + "%"));
        fillOpacity.active = blockEnabled;
        y = SettingsContentRows.addSettingRow(screen, y, btnH, rowGap, "Fill opacity", blockEnabled ? null : "Disabled: Display mode does not include blocks.", fillOpacity);

        DefaultRangedFloatSlider outlineThickness = new DefaultRangedFloatSlider(0, 0, 10, btnH, () -> d.outlineThickness, v -> {
            d.outlineThickness = v;
            WaypointsClient.saveConfig();
        }, 0.0f, 10.0f, 0.5f, v -> Component.literal(String.format(Locale.ROOT, "%.1f", v)), 2.0f);
        outlineThickness.active = blockEnabled;
        return SettingsContentRows.addSettingRow(screen, y, btnH, rowGap, "Outline thickness", blockEnabled ? null : "Disabled: Display mode does not include blocks.", outlineThickness);
    }

    /**
     * Groups are forced to LABEL_ONLY and saved as soon as the page is built, so the group page
     * offers no display-mode or block rows. The label type falls back to TEXT here, whereas item
     * pages use INITIAL.
     */
    private static void buildGroupDefaultsTypeRows(SettingsScreen screen, int y, int btnH, int rowGap, ModConfig cfg, ModConfig.TypeDefaults d) {
        if (d.displayMode != Waypoint.DisplayMode.LABEL_ONLY) {
            d.displayMode = Waypoint.DisplayMode.LABEL_ONLY;
            WaypointsClient.saveConfig();
        }

        y = SettingsContentRows.addHeader(screen, y, "Label");
        Waypoint.LabelType stylistLabelType = cfg != null && cfg.defaultLabelType != null && cfg.defaultLabelType != Waypoint.LabelType.NONE
            ? cfg.defaultLabelType
            : Waypoint.LabelType.INITIAL;
        y = SettingsContentRows.addToggleRow(screen, y, btnH, rowGap, "Override label stylist", "When OFF, uses Label stylist for label composition.", () -> d.overrideLabelStylist, v -> {
            d.overrideLabelStylist = v;
            if (v && (d.labelType == null || d.labelType == Waypoint.LabelType.NONE)) {
                d.labelType = stylistLabelType;
            }
            WaypointsClient.saveConfig();
            screen.scheduleDeferredRefresh();
        }, true);

        // The dropdown appears only while the override is on; the toggle's deferred refresh adds
        // or removes it.
        if (d.overrideLabelStylist) {
            Waypoint.LabelType ltValue = d.labelType != null && d.labelType != Waypoint.LabelType.NONE ? d.labelType : Waypoint.LabelType.TEXT;
            UiDropdown<Waypoint.LabelType> labelType = new UiDropdown<>(0, 0, 10, btnH, List.of(Waypoint.LabelType.TEXT, Waypoint.LabelType.ICON, Waypoint.LabelType.INITIAL), ltValue, v -> switch (v) {
                case TEXT -> "Text";
                case ICON -> "Icon";
                case INITIAL -> "Initial";
                case STYLIST -> "Stylist";
                case NONE -> "None";
            }, v -> {
                d.labelType = v;
                WaypointsClient.saveConfig();
            });
            y = SettingsContentRows.addSettingRow(screen, y, btnH, rowGap, "Label type", null, labelType);
        }

        y = SettingsContentRows.addSectionSpacer(screen, y, 10);
        y = SettingsContentRows.addHeader(screen, y, "Properties");

        // The collapse distance runs from 8 to 128 blocks in whole steps and writes the global
        // config field shared by all groups.
        if (cfg != null) {
            AbstractSliderButton groupCollapseDistanceSlider = new RangedFloatSlider(0, 0, 10, btnH, () -> cfg.groupCollapseDistance, v -> {
                cfg.groupCollapseDistance = v;
                WaypointsClient.saveConfig();
            }, 8.0f, 128.0f, 1.0f, v -> Component.literal(String.format(Locale.ROOT, "%.0f", v)), 32.0f);
            // The returned y is discarded because this is the last row on the page.
            SettingsContentRows.addSettingRow(screen, y, btnH, rowGap, "Collapse Distance", "Beyond this distance, group members collapse into the group label.", groupCollapseDistanceSlider);
        }
    }
}
