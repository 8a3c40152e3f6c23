package com.rennotec.client.screen;
import com.rennotec.client.WwConfig;
import com.rennotec.client.WwConfigStorage;
import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.client.label.preset.LabelPresetStore;
import com.rennotec.rennoTecClient;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_339;
import net.minecraft.class_357;
import net.minecraft.class_364;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class WwSettingsScreen extends class_437 implements PresetLibraryScreen.PresetLibraryParent {
    private Page page = Page.GENERAL;

    private final List<Header> headers = new ArrayList<>();
    private final List<RowText> rowTexts = new ArrayList<>();
    private final java.util.List<net.minecraft.class_339> fixedWidgets = new java.util.ArrayList<>();
    private final java.util.List<RowActionTarget> rowActionTargets = new java.util.ArrayList<>();
    private int panelLeft;
    private int panelWidth;
    private int panelRight;
    private boolean searchRowTextAllowed;
    private String currentSectionHeader;

    @Environment(EnvType.CLIENT)
    private enum SearchAction {
        JUMP,
        OPEN_LABEL_STYLIST,
        OPEN_TOGGLE_SNEAK_OPTIONS,
        OPEN_IMPORT_EXPORT
    }

    @Environment(EnvType.CLIENT)
    private record SearchEntry(Page page, String section, String label, String description, int ordinal, SearchAction action, String keywords) {
        /**
         * Short form: a plain jump with no extra keywords.
         */
        private SearchEntry(Page page, String section, String label, String description, int ordinal) {
            this(page, section, label, description, ordinal, SearchAction.JUMP, "");
        }

        private SearchEntry {
            // A null action or null keywords fall back to JUMP and an empty string.
            action = action != null ? action : SearchAction.JUMP;
            keywords = keywords != null ? keywords : "";
        }
    }

    @Environment(EnvType.CLIENT)
    private record SearchResult(SearchEntry entry, int score) {}

    @Environment(EnvType.CLIENT)
    private enum Page {
        GENERAL("General"),
        KEYBINDS("Keybinds"),
        WAYPOINTS_LABEL_STYLIST("Waypoint Presets"),
        /**
         * WAYPOINTS and DEFAULTS carry the same label.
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

        Page(String label) {
            this.label = label;
        }
    }

    @Environment(EnvType.CLIENT)
    private record Header(int y, String text, Page targetPage, int color) {}

    @Environment(EnvType.CLIENT)
    private record RowText(int y, String label, String description, String meta, int boxHeight, int x, int w, int labelColor, int descColor, Runnable action) {}

    @Environment(EnvType.CLIENT)
    private record RowActionTarget(int x, int y, int w, int h, Runnable action) {}

    private int addSearchActionResult(int y, SearchResult result, int rowH, int rowGap) {
        // A null result or entry adds nothing and leaves y unchanged.
        SearchEntry entry = result != null ? result.entry() : null;
        if (entry == null) {
            return y;
        }

        int pad = 20;
        int innerX = panelLeft + pad;
        int innerW = Math.max(1, panelWidth - pad * 2);
        String buttonText = searchActionButtonLabel(entry.action());
        // Button width is the text width plus 34 pixels of padding, held to 96–150. Without a
        // font, 60 is assumed, which gives 96. A text 70 wide gives 104.
        int buttonW = Math.max(96, Math.min(150, (field_22793 != null ? field_22793.method_1727(buttonText) : 60) + 34));
        int gap = 18;
        // The label keeps at least 120 pixels. Example: panelWidth 400 gives innerW 360. With a
        // 104-pixel button, labelW is 238 and the button starts 256 pixels right of innerX.
        int labelW = Math.max(120, innerW - buttonW - gap);
        int buttonX = innerX + labelW + gap;

        // The screen's page and section are switched to the entry's values and left that way. The
        // search-row flag is raised only around this one addRowText call.
        page = entry.page();
        currentSectionHeader = entry.section();
        searchRowTextAllowed = true;
        String description = entry.description();
        int extra = addRowText(y, entry.label(), description, innerX, labelW, rowH, () -> openSearchResult(entry));
        searchRowTextAllowed = false;

        int rowHeight = rowH + extra;
        // The button is centered on a grown row: rowH 20 with 12 extra pixels gives rowHeight 32
        // and a 6-pixel offset.
        GlassyButton open = new GlassyButton(buttonX, y + Math.max(0, (rowHeight - rowH) / 2), buttonW, rowH, class_2561.method_43470(buttonText), () -> openSearchResult(entry));
        method_37063(open);
        // The click area covers the whole card, reaching 6 pixels above the row and 4 below it.
        rowActionTargets.add(new RowActionTarget(resultCardX(), y - 6, resultCardW(), rowHeight + 10, () -> openSearchResult(entry)));
        return y + rowHeight + rowGap + searchResultExtraGap();
    }

    private String searchActionButtonLabel(SearchAction action) {
        return action == SearchAction.OPEN_TOGGLE_SNEAK_OPTIONS ? "Open Options" : "Open Menu";
    }

    /**
     * Returns the lowest bottom edge of the built content, never above floorY. Widgets in
     * fixedWidgets are skipped, so only page content counts.
     */
    private int currentBuiltContentBottom(int floorY) {
        int maxY = floorY;
        for (RowText row : rowTexts) {
            maxY = Math.max(maxY, row.y + rowTextRenderHeight(row));
        }
        for (Header header : headers) {
            // font line height plus a small margin
            maxY = Math.max(maxY, header.y + 9 + 2);
        }
        for (class_364 child : method_25396()) {
            if (child instanceof class_339 widget && !fixedWidgets.contains(widget)) {
                maxY = Math.max(maxY, widget.method_46427() + widget.method_25364());
            }
        }
        return maxY;
    }

    /**
     * Null and the listed pages offer no reset; every other page allows it.
     */
    private static boolean canResetPage(Page page) {
        if (page == null) {
            return false;
        }
        return switch (page) {
            case KEYBINDS, WAYPOINTS, DEFAULTS, TEMPLATES, IMPORT -> false;
            default -> true;
        };
    }

    private void resetThisPage() {
        WwConfig cfg = rennoTecClient.getConfig();
        if (cfg == null) {
            return;
        }
        WwConfig defaults = WwConfigStorage.createDefaultConfig();
        // Captured before the reset so a change can be detected after sanitize.
        boolean prevDeathWaypoints = cfg.deathWaypoints;
        switch (page) {
            case GENERAL:
                cfg.deathWaypoints = defaults.deathWaypoints;
                cfg.deathWaypointAppearance = defaults.deathWaypointAppearance;
                cfg.deathWaypointDeleteOnArrivalDefault = defaults.deathWaypointDeleteOnArrivalDefault;
                cfg.targetIgnoresFoliage = defaults.targetIgnoresFoliage;
                cfg.waypointRenderMode = defaults.waypointRenderMode;
                cfg.ignoreFov = defaults.ignoreFov;
                cfg.ignoreFovBaselineDeg = defaults.ignoreFovBaselineDeg;
                cfg.ignoreMinecraftGuiScale = defaults.ignoreMinecraftGuiScale;
                cfg.waypointMenuGuiScale = defaults.waypointMenuGuiScale;
                cfg.menuBackgroundDarknessPercent = defaults.menuBackgroundDarknessPercent;
                cfg.hideWaypointsDistanceThreshold = defaults.hideWaypointsDistanceThreshold;
                cfg.waypointMenuSortOrder = defaults.waypointMenuSortOrder;
                break;
            case KEYBINDS:
                cfg.hideWaypointsDistanceThreshold = defaults.hideWaypointsDistanceThreshold;
                break;
            case WAYPOINTS_LABEL_STYLIST:
                resetStylistDefaults(cfg, defaults);
                break;
            case DEFAULTS_SINGLE:
                cfg.singleWaypointDefaults = defaults.singleWaypointDefaults;
                cfg.labelEyeOffset = defaults.labelEyeOffset;
                cfg.labelFadeOutRange = defaults.labelFadeOutRange;
                cfg.labelFadeStartBlocks = defaults.labelFadeStartBlocks;
                cfg.labelFadeEndBlocks = defaults.labelFadeEndBlocks;
                break;
            case DEFAULTS_CLUMP:
                cfg.clumpDefaults = defaults.clumpDefaults;
                cfg.clumpEditDefault = defaults.clumpEditDefault;
                // The label eye offset and fade fields are shared, so resetting either Single or
                // Clumps restores them.
                cfg.labelEyeOffset = defaults.labelEyeOffset;
                cfg.labelFadeOutRange = defaults.labelFadeOutRange;
                cfg.labelFadeStartBlocks = defaults.labelFadeStartBlocks;
                cfg.labelFadeEndBlocks = defaults.labelFadeEndBlocks;
                break;
            case DEFAULTS_GROUP:
                cfg.groupDefaults = defaults.groupDefaults;
                cfg.groupCollapseDistance = defaults.groupCollapseDistance;
                break;
            case QUICK_SETTINGS:
                cfg.perWaypointEditor = defaults.perWaypointEditor;
                break;
            case HOPLITE:
                cfg.hopliteEnabled = defaults.hopliteEnabled;
                cfg.hopliteAutoSupplyDropWaypoints = defaults.hopliteAutoSupplyDropWaypoints;
                cfg.hopliteAutoPickCreatesWaypoint = defaults.hopliteAutoPickCreatesWaypoint;
                cfg.hopliteSupplyDropAppearance = defaults.hopliteSupplyDropAppearance;
                cfg.hopliteAutoPickAppearance = defaults.hopliteAutoPickAppearance;
                break;
            case HOPLITE_EXTRAS:
                cfg.toggleSneakImprovements = defaults.toggleSneakImprovements;
                cfg.sneakKeybindOverrides = defaults.sneakKeybindOverrides;
                cfg.crawlToggleSneakIndicator = defaults.crawlToggleSneakIndicator;
                cfg.toggleSneakIndicatorMode = defaults.toggleSneakIndicatorMode;
                cfg.signGuiPopup = defaults.signGuiPopup;
                cfg.showHiddenPotionEffectsOnHud = defaults.showHiddenPotionEffectsOnHud;
                break;
            default:
                break;
        }
        // Sanitize runs on every page after the defaults are copied, even when the switch reset
        // nothing.
        WwConfigStorage.sanitize(cfg);
        // The hidden-state sync runs only when a General reset actually flipped death waypoints.
        if (page == Page.GENERAL && prevDeathWaypoints != cfg.deathWaypoints) {
            rennoTecClient.syncDeathWaypointsHiddenStateAfterToggle(cfg.deathWaypoints);
        }
    }

    private void buildKeybindsPage(int startY, int btnH, int rowGap) {
        WwConfig cfg = rennoTecClient.getConfig();
        if (cfg == null) {
            return;
        }
        int y = addHeader(startY, "rennoTec");
        y = addKeybindRow(y, btnH, rowGap, "Create waypoint",
                "Creates a waypoint at your target or current position.", rennoTecClient.getCreateWaypointKey());
        y = addKeybindRow(y, btnH, rowGap, "Open waypoint menu", "Opens the waypoint list/menu.",
                rennoTecClient.getOpenWaypointMenuKey());
        y = addKeybindRow(y, btnH, rowGap, "Open settings", "Opens rennoTec settings.",
                rennoTecClient.getOpenWaypointSettingsKey());
        y = addKeybindRow(y, btnH, rowGap, "Clear unlocked", "Prompts to clear unlocked waypoints.",
                rennoTecClient.getClearUnlockedKey());
        y += 10;
        y = addHeader(y, "Hide Waypoints");
        y = addKeybindRow(y, btnH, rowGap, "Keybind", "Toggles the hide-threshold filter for waypoints.",
                rennoTecClient.getHideWaypointsKey());
        // The slider runs 0–1000 in steps of 1. The setter clamps to 0–100000, and the getter and
        // label never go below 0.
        class_357 hideThreshold = new RangedIntSlider(0, 0, 10, btnH,
                () -> Math.max(0, cfg.hideWaypointsDistanceThreshold), v -> {
            cfg.hideWaypointsDistanceThreshold = Math.max(0, Math.min(100000, v));
            rennoTecClient.saveConfig();
        }, 0, 1000, 1, v -> class_2561.method_43470(Integer.toString(Math.max(0, v))), 0);
        y = addSettingRow(y, btnH, rowGap, "Threshold",
                "Used by the Hide Waypoints keybind: while active, hide items farther than this (0 = hide all).",
                hideThreshold);
        y += 10;
        y = addHeaderLink(y, "Extras", Page.HOPLITE_EXTRAS);
        y = addKeybindRow(y, btnH, rowGap, "Toggle Sneak", "Toggles sneak on or off.",
                rennoTecClient.getToggleSneakKey(), () -> {
            if (field_22787 != null) {
                field_22787.method_1507(new ToggleSneakConfigScreen(this));
            }
        });
        y = addKeybindRow(y, btnH, rowGap, "Sign GUI popup", "Toggles the Sign GUI popup feature on or off.",
                rennoTecClient.getSignGuiPopupToggleKey());
    }

    private void buildDefaultsLandingPage(int startY, int btnH, int rowGap) {
        int y = addHeader(startY, "Defaults");
        // The landing page shows only a hint row.
        addRowText(y, "Select a Defaults page in the sidebar", "Defaults affect newly created items.", panelLeft + 14,
                panelWidth - 28, btnH);
    }

    private void buildDefaultsUnifiedPage(int startY, int btnH, int rowGap) {
        WwConfig cfg = rennoTecClient.getConfig();
        if (cfg == null) {
            return;
        }
        // Switching to unified mode copies the single-waypoint defaults to clumps and groups
        if (cfg.defaultsMode != WwConfig.DefaultsMode.UNIFIED) {
            // Runs only on the switch into unified mode; after that the mode check skips the copy.
            cfg.defaultsMode = WwConfig.DefaultsMode.UNIFIED;
            copyDefaultsInto(cfg.singleWaypointDefaults, cfg.clumpDefaults);
            copyDefaultsInto(cfg.singleWaypointDefaults, cfg.groupDefaults);
            rennoTecClient.saveConfig();
        }
        // Unified mode edits only the single-waypoint defaults; every edit goes through
        // saveDefaultsAndMirrorIfUnified.
        buildDefaultsCompactSection(startY, btnH, rowGap, "Defaults", cfg.singleWaypointDefaults, true);
    }

    private int buildDefaultsCompactSection(int y, int btnH, int rowGap, String title, WwConfig.TypeDefaults d,
            boolean showClumpEdit) {
        WwConfig cfg = rennoTecClient.getConfig();
        if (cfg == null || d == null) {
            return y;
        }
        y = addHeader(y, title);
        y = addSettingRow(y, btnH, rowGap, "Default Label Preset", "Preset applied to newly created items.",
                defaultLabelPresetDropdown(d, btnH));
        // Null and INHERIT are shown as Random, since the dropdown only offers Fixed and Random.
        WwConfig.DefaultColorRule crValue = d.colorRule != null && d.colorRule != WwConfig.DefaultColorRule.INHERIT
                ? d.colorRule : WwConfig.DefaultColorRule.RANDOM;
        GlassyDropdown<WwConfig.DefaultColorRule> colorRule = new GlassyDropdown<>(0, 0, 10, btnH,
                List.of(WwConfig.DefaultColorRule.FIXED, WwConfig.DefaultColorRule.RANDOM), crValue,
                v -> v == WwConfig.DefaultColorRule.FIXED ? "Fixed" : "Random", v -> {
            // Anything other than Fixed is stored as Random.
            d.colorRule = v == WwConfig.DefaultColorRule.FIXED ? WwConfig.DefaultColorRule.FIXED
                    : WwConfig.DefaultColorRule.RANDOM;
            saveDefaultsAndMirrorIfUnified(d);
            // Rebuild so the fixed color row appears or disappears
            field_22787.method_1507(reopenCurrentPage());
        });
        y = addSettingRow(y, btnH, rowGap, "Color rule", "How colors are chosen for new items.", colorRule);
        // This uses the rule captured when the page was built, not the live value, so the fixed
        // color row only follows a change after the page is rebuilt.
        if (crValue == WwConfig.DefaultColorRule.FIXED) {
            Runnable openPicker = () -> {
                if (field_22787 != null) {
                    field_22787.method_1507(new HsvColorPickerScreen(this,
                            class_2561.method_43470("Pick Fixed Color"), d.fixedColorRgb, rgb -> {
                        d.fixedColorRgb = rgb;
                        saveDefaultsAndMirrorIfUnified(d);
                    }));
                }
            };
            int rowPad = 14;
            int innerX = panelLeft + rowPad;
            int innerW = Math.max(1, panelWidth - rowPad * 2);
            int controlW = Math.min(controlWidthForRows(), innerW);
            int gap = 12;
            // Narrow panels put the control below the label instead of beside it
            boolean stackControl = innerW < controlW + gap + 160;
            // Label width is held to 200–380. Example: innerW 500 and controlW 150 give labelW 338
            // and controlX at innerX + 350. With innerW 300 the 322-pixel minimum is not met, so
            // the control stacks.
            int labelW = Math.min(380, Math.max(200, innerW - controlW - gap));
            int controlX = innerX + labelW + gap;
            // If the label minimum pushes the control past the right edge, the control is pulled
            // back inside and the label shrinks to what is left, down to zero.
            if (controlX + controlW > panelRight - rowPad) {
                controlX = panelRight - rowPad - controlW;
                labelW = Math.max(0, controlX - innerX - gap);
            }
            if (stackControl) {
                labelW = innerW;
                controlX = innerX;
            }
            int sw = Math.min(btnH, 18);
            // The pick button leaves room for the swatch plus a 6-pixel gap: controlW 150 and btnH
            // 20 give sw 18 and pickW 126.
            int pickW = Math.max(60, controlW - sw - 6);
            // Only the low 24 bits are shown, so an alpha byte is dropped: 0xFF3366CC shows as
            // "#3366CC".
            String hex = String.format(Locale.ROOT, "#%06X", d.fixedColorRgb & 0xffffff);
            int extra = addRowText(y, "Fixed color", "Pick a fixed color for new items.", innerX, labelW, btnH);
            // A stacked control sits below the label and its wrapped description, 4 pixels lower.
            int controlY = stackControl ? y + btnH + extra + 4 : y;
            GlassyButton pick = new GlassyButton(controlX, controlY, pickW, btnH, class_2561.method_43470(hex),
                    openPicker);
            ColorSwatchButton swatch = new ColorSwatchButton(controlX + controlW - sw, controlY + (btnH - sw) / 2,
                    sw, () -> d.fixedColorRgb, openPicker);
            method_37063(pick);
            method_37063(swatch);
            // Advance past whichever ends lower: the stacked control, or the label row with its
            // wrapped text.
            y += (stackControl ? controlY + btnH - y : btnH + extra) + rowGap;
        }
        // Shown only for the section titled "Clumps". The unified page passes true, but its title
        // is "Defaults", so the toggle does not appear there.
        if (showClumpEdit && title.equals("Clumps")) {
            y = addToggleRow(y, btnH, rowGap, "Edit clumps by default",
                    "When ON, clumps open in the clump editor by default.", () -> cfg.clumpEditDefault, v -> {
                cfg.clumpEditDefault = v;
                rennoTecClient.saveConfig();
            }, true);
        }
        boolean blockEnabled = true;
        y = addToggleRow(y, btnH, rowGap, "Block through walls", "Only affects block rendering.",
                () -> d.blockThroughWalls, v -> {
            d.blockThroughWalls = v;
            saveDefaultsAndMirrorIfUnified(d);
        }, blockEnabled);
        // Global opacities are read once per build, and the sliders see this snapshot until the
        // page is rebuilt.
        int globalOutlineOpacity = cfg.outlineOpacityPercent;
        int globalFillOpacity = cfg.fillOpacityPercent;
        DefaultPercentSlider outlineOpacity = new DefaultPercentSlider(0, 0, 10, btnH,
                () -> d.outlineOpacityPercent, () -> globalOutlineOpacity, v -> {
            d.outlineOpacityPercent = v;
            saveDefaultsAndMirrorIfUnified(d);
        }, v -> class_2561.method_43470(v + "%"));
        outlineOpacity.field_22763 = blockEnabled;
        y = addSettingRow(y, btnH, rowGap, "Outline opacity", null, outlineOpacity);
        DefaultPercentSlider fillOpacity = new DefaultPercentSlider(0, 0, 10, btnH, () -> d.fillOpacityPercent,
                () -> globalFillOpacity, v -> {
            d.fillOpacityPercent = v;
            saveDefaultsAndMirrorIfUnified(d);
        }, v -> class_2561.method_43470(v + "%"));
        fillOpacity.field_22763 = blockEnabled;
        y = addSettingRow(y, btnH, rowGap, "Fill opacity", null, fillOpacity);
        DefaultRangedFloatSlider outlineThickness = new DefaultRangedFloatSlider(0, 0, 10, btnH,
                () -> d.outlineThickness, v -> {
            d.outlineThickness = v;
            saveDefaultsAndMirrorIfUnified(d);
        }, 0.0F, 10.0F, 0.5F, v -> class_2561.method_43470(String.format(Locale.ROOT, "%.1f", v)), 2.0F);
        outlineThickness.field_22763 = blockEnabled;
        y = addSettingRow(y, btnH, rowGap, "Outline thickness", null, outlineThickness);
        // The collapse distance is stored on the config itself, not on d, so it is saved directly
        // and not mirrored. Its range is 8–128 in steps of 1.
        if ("Groups".equals(title)) {
            class_357 groupCollapseDistanceSlider = new RangedFloatSlider(0, 0, 10, btnH,
                    () -> cfg.groupCollapseDistance, v -> {
                cfg.groupCollapseDistance = v;
                rennoTecClient.saveConfig();
            }, 8.0F, 128.0F, 1.0F, v -> class_2561.method_43470(String.format(Locale.ROOT, "%.0f", v)), 32.0F);
            y = addSettingRow(y, btnH, rowGap, "Collapse Distance",
                    "Beyond this distance, group members collapse into the group label.",
                    groupCollapseDistanceSlider);
        }
        return y;
    }

    @Environment(EnvType.CLIENT)
    private static final class DefaultLabelPresetChoice {
        final LabelPreset preset;
        final boolean hiddenLabel;

        DefaultLabelPresetChoice(LabelPreset preset, boolean hiddenLabel) {
            this.preset = preset;
            this.hiddenLabel = hiddenLabel;
        }

        // The "label off" choice uses a reserved id instead of the preset's own
        String id() {
            return hiddenLabel ? "__hidden_label__" : preset != null ? preset.id : "";
        }
    }

    private GlassyDropdown<DefaultLabelPresetChoice> defaultLabelPresetDropdown(WwConfig.TypeDefaults d, int rowH) {
        // Load the store before asking it for presets or the default.
        LabelPresetStore.ensureLoaded();
        List<LabelPreset> presets = LabelPresetStore.visiblePresets();
        LabelPreset selected = d.defaultLabelPresetId != null && !d.defaultLabelPresetId.isBlank()
                ? LabelPresetStore.findById(d.defaultLabelPresetId) : null;
        // A blank, missing or unknown preset id is replaced by the store's default preset and
        // saved at once, so just building this dropdown can write the config.
        if (selected == null) {
            selected = LabelPresetStore.defaultPreset();
            if (selected != null && d != null) {
                d.defaultLabelPresetId = selected.id;
                saveDefaultsAndMirrorIfUnified(d);
            }
        }
        ArrayList<DefaultLabelPresetChoice> choices = new ArrayList<>();
        DefaultLabelPresetChoice selectedChoice = null;
        for (LabelPreset preset : presets) {
            DefaultLabelPresetChoice choice = new DefaultLabelPresetChoice(preset, false);
            choices.add(choice);
            if (selected != null && selected.id != null && selected.id.equals(choice.id())) {
                selectedChoice = choice;
            }
        }
        // The "Label Off" choice carries the currently selected preset, so turning the label off
        // still keeps that preset id in the defaults.
        DefaultLabelPresetChoice hiddenChoice = new DefaultLabelPresetChoice(selected != null ? selected
                : LabelPresetStore.defaultPreset(), true);
        choices.add(hiddenChoice);
        // hiddenLabel wins over any preset match. Otherwise an unmatched id falls back to the
        // first choice. The list is never empty because the hidden choice is always appended, so
        // with no visible presets that first choice is "Label Off" itself.
        if (d.hiddenLabel) {
            selectedChoice = hiddenChoice;
        } else if (selectedChoice == null && !choices.isEmpty()) {
            selectedChoice = choices.get(0);
        }
        return new GlassyDropdown<>(0, 0, 10, rowH, choices, selectedChoice, choice -> {
            if (choice == null) {
                return "Icon";
            }
            if (choice.hiddenLabel) {
                return "Label Off";
            }
            return LabelPresetStore.displayName(choice.preset);
        }, choice -> {
            // A null pick is treated as the first choice. Both branches rewrite the preset id and
            // the hiddenLabel flag together.
            DefaultLabelPresetChoice nextChoice = choice != null ? choice : choices.isEmpty() ? null : choices.get(0);
            if (nextChoice != null && nextChoice.hiddenLabel) {
                LabelPreset fallback = nextChoice.preset != null ? nextChoice.preset : LabelPresetStore.defaultPreset();
                d.defaultLabelPresetId = fallback != null ? fallback.id : "";
                d.hiddenLabel = true;
            } else {
                LabelPreset next = nextChoice != null && nextChoice.preset != null ? nextChoice.preset
                        : LabelPresetStore.defaultPreset();
                d.defaultLabelPresetId = next != null ? next.id : "";
                d.hiddenLabel = false;
            }
            saveDefaultsAndMirrorIfUnified(d);
        });
    }
}
