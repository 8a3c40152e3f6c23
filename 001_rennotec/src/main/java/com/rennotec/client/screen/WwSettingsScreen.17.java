package com.rennotec.client.screen;

import com.google.gson.Gson;
import com.rennotec.client.WaypointIcons;
import com.rennotec.client.WwConfig;
import com.rennotec.client.label.compose.DistanceElement;
import com.rennotec.client.label.compose.ElementStyle;
import com.rennotec.client.label.compose.IconElement;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.ShapeElement;
import com.rennotec.client.label.compose.TextElement;
import com.rennotec.client.label.preset.LabelPreset;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_6382;

@Environment(EnvType.CLIENT)
public class WwSettingsScreen extends class_437 implements PresetLibraryScreen.PresetLibraryParent {

    /**
     * Used only to copy label elements by serializing and parsing them again.
     */
    private static final Gson COMPOSER_UNDO_GSON = new Gson();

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
        Page(String l) { this.label = l; }
    }

    private Page page = Page.GENERAL;
    private String currentSectionHeader;
    private long composerColorPreviewAnimMs = 0;
    private boolean composerColorPreviewAnimExpanding = false;
    private boolean composerPreviewColorPickerOpen = false;
    /**
     * Each holds x, y, width and height, filled by composerSetRect. All zeros means no hit area.
     */
    private final int[] composerPreviewColorSwatchRect = new int[4];
    private final int[] composerPreviewColorHexRect = new int[4];
    private final int[] composerPreviewColorOverlayRect = new int[4];
    private LabelPreset activeLabelPreset;
    private int composerPropsPanelX;
    private int composerPropsPanelW;
    private int composerPropsScrollContentBottom;
    private final Map<String, ComposerDisclosureState> composerDisclosureStates = new LinkedHashMap<>();
    private final Map<String, ComposerDisclosureClip> composerDisclosureClips = new LinkedHashMap<>();
    private String composerPropsActiveDisclosureKey;

    private void buildSpecialLabelPresetBar(HopliteAppearanceScreen.Kind kind, int x, int y, int w, int h) {
        // Kinds without a named case show the plain "Preset" label.
        String presetName = switch (kind) {
            case AUTO_PICK -> "Preset: Autopick";
            case DEATH -> "Preset: Death";
            case SUPPLY_DROP -> "Preset: Supply Drop";
            default -> "Preset";
        };
        class_339 locked = new class_339(x, y, w, h, class_2561.method_43470(presetName)) {
            @Override protected void method_48579(class_332 g, int mx, int my, float pt) {
                int bx = this.method_46426(), by = this.method_46427(), bw = this.method_25368(), bh = this.method_25364();
                g.method_25294(bx, by, bx + bw, by + bh, 0x30101010);
                // The top edge uses alpha 0x80 while the other three edges use 0x40.
                g.method_25294(bx, by, bx + bw, by + 1, 0x804C9AFF);
                g.method_25294(bx, by + bh - 1, bx + bw, by + bh, 0x404C9AFF);
                g.method_25294(bx, by, bx + 1, by + bh, 0x404C9AFF);
                g.method_25294(bx + bw - 1, by, bx + bw, by + bh, 0x404C9AFF);
                // Text is centred for an 8-pixel line height. Example: height 20 puts it 6 pixels
                // below the top.
                g.method_51439(WwSettingsScreen.this.field_22793, this.method_25369(), bx + 8, by + (bh - 8) / 2, 0xFFEAEAEA, false);
            }
            @Override protected void method_47399(class_6382 builder) { }
        };
        locked.field_22763 = false;
        this.method_37063(locked);
    }

    private int composerAddIconTextAndSourceControls(int contentY, int controlH, int rowGap,
                                                    WwConfig cfg, LabelComposition comp, IconElement icon,
                                                    ElementStyle style) {
        int y = contentY + 6;
        y = composerAddSectionHeader(y, "Text");

        y = composerAddControlRow(y, controlH, rowGap, "Icon source", null,
            new GlassyDropdown<>(
                0,
                0,
                10,
                controlH,
                List.of(IconElement.Source.FIRST_LETTER, IconElement.Source.BLOCK, IconElement.Source.CUSTOM),
                icon.source,
                v -> switch (v) { case BLOCK -> "Block"; case CUSTOM -> "Custom"; default -> "Initial"; },
                v -> {
                    IconElement.Source next = v != null ? v : IconElement.Source.FIRST_LETTER;
                    boolean wasBlock = icon.source == IconElement.Source.BLOCK;
                    icon.source = next;
                    // Switching into BLOCK from another source always resets the icon to the
                    // default block. Reselecting BLOCK keeps a chosen block and rewrites only a
                    // default one.
                    if (next == IconElement.Source.BLOCK && (!wasBlock || WaypointIcons.isDefaultBlockIcon(icon.iconId))) {
                        icon.iconId = "rennotec:default_block";
                    }
                    composerSave(cfg, comp);
                    this.method_25426();
                }
            )
        );
        if (icon.source == IconElement.Source.BLOCK) {
            var iconPicker = new GlassyIconButton(0, 0, 10, controlH, () -> {
                if (this.field_22787 != null) {
                    // A null or blank icon id opens the picker on the default block. The button's
                    // icon and label use the same fallback.
                    String current = (icon.iconId != null && !icon.iconId.isBlank()) ? icon.iconId : "rennotec:default_block";
                    this.field_22787.method_1507(new IconPickerScreen(this, id -> {
                        icon.iconId = id;
                        composerSave(cfg, comp);
                    }, false, current));
                }
            }, () -> (icon.iconId != null && !icon.iconId.isBlank()) ? icon.iconId : "rennotec:default_block",
                () -> class_2561.method_43470(WaypointIcons.displayName((icon.iconId != null && !icon.iconId.isBlank()) ? icon.iconId : "rennotec:default_block")));
            y = composerAddControlRow(y, controlH, rowGap, "Block icon", null, iconPicker);
        } else if (icon.source == IconElement.Source.CUSTOM) {
            var customPicker = new GlassyButton(0, 0, 10, controlH,
                class_2561.method_43470(icon.customIconFile != null && !icon.customIconFile.isBlank() ? icon.customIconFile : "(none)"),
                () -> {
                    if (this.field_22787 != null) {
                        String current = icon.customIconFile != null ? icon.customIconFile : "";
                        this.field_22787.method_1507(new CustomIconPickerScreen(this, name -> {
                            // A null from the picker is stored as an empty string, which the
                            // button shows as "(none)".
                            icon.customIconFile = name != null ? name : "";
                            composerSave(cfg, comp);
                        }, current));
                    }
                });
            y = composerAddControlRow(y, controlH, rowGap, "Custom icon", null, customPicker);
        } else {
            y = composerAddControlRow(y, controlH, rowGap, "Text Shadow", null,
                new ComposerSquareToggle(0, 0, controlH, controlH, () -> style.shadowEnabled, v -> {
                    style.shadowEnabled = v;
                    // Turning the shadow on always resets its opacity to 70 percent. Turning it
                    // off leaves the stored opacity untouched.
                    if (v) style.shadowOpacityPercent = 70;
                    composerSave(cfg, comp);
                }));
            y = composerAddControlRow(y, controlH, rowGap, "Capitalize", null,
                new ComposerSquareToggle(0, 0, controlH, controlH, () -> icon.capitalizeInitial, v -> { icon.capitalizeInitial = v; composerSave(cfg, comp); }));
            y = composerAddControlRow(y, controlH, rowGap, "Square BG", null,
                new ComposerSquareToggle(0, 0, controlH, controlH, () -> icon.squareBackground, v -> { icon.squareBackground = v; composerSave(cfg, comp); }));
        }
        return y;
    }

    private void composerResetElement(LabelComposition comp, String kind) {
        if (comp == null || kind == null) return;
        switch (kind) {
            case "icon" -> {
                IconElement n = new IconElement();
                n.visible = true;
                n.source = IconElement.Source.FIRST_LETTER;
                n.capitalizeInitial = true;
                n.squareBackground = true;
                // Each reset builds a fresh visible element and places it before attaching it. An
                // unknown kind leaves the composition unchanged.
                composerNormalizeEnabledElementPosition(comp, n, true);
                comp.icon = n;
            }
            case "text" -> {
                TextElement n = new TextElement();
                n.visible = true;
                n.source = TextElement.Source.WAYPOINT_NAME;
                composerNormalizeEnabledElementPosition(comp, n, true);
                comp.text = n;
            }
            case "distance" -> {
                DistanceElement n = new DistanceElement();
                n.visible = true;
                n.alwaysShow = true;
                composerNormalizeEnabledElementPosition(comp, n, true);
                comp.distance = n;
            }
            case "shape" -> {
                ShapeElement n = new ShapeElement();
                n.visible = true;
                composerNormalizeEnabledElementPosition(comp, n, true);
                comp.shape = n;
            }
        }
    }

    private boolean composerResetElementFromPresetOrigin(LabelComposition comp, String kind) {
        LabelComposition source = resetSourceCompositionForPreset(activeLabelPreset);
        // Returns false, leaving comp untouched, when there is no source composition for the
        // active preset or it lacks this element.
        if (comp == null || source == null || kind == null) return false;
        Object sourceElement = composerElementForKind(source, kind);
        if (sourceElement == null) return false;
        switch (kind) {
            // Round-tripping through Gson builds a separate element, so later edits to comp do not
            // reach the preset's source composition.
            case "icon" -> comp.icon = COMPOSER_UNDO_GSON.fromJson(COMPOSER_UNDO_GSON.toJson(sourceElement), IconElement.class);
            case "text" -> comp.text = COMPOSER_UNDO_GSON.fromJson(COMPOSER_UNDO_GSON.toJson(sourceElement), TextElement.class);
            case "distance" -> comp.distance = COMPOSER_UNDO_GSON.fromJson(COMPOSER_UNDO_GSON.toJson(sourceElement), DistanceElement.class);
            case "shape" -> comp.shape = COMPOSER_UNDO_GSON.fromJson(COMPOSER_UNDO_GSON.toJson(sourceElement), ShapeElement.class);
            default -> { return false; }
        }
        return true;
    }

    private void buildLabelComposerSearchIndex() {
        // The entries below are filed under this header. Names such as "Text Shadow", "Icon
        // source", "Capitalize" and "Square BG" match the row labels used in the composer.
        currentSectionHeader = "Labels";
        recordSearchEntry("Add icon", "Restore the icon element to the composition.");
        recordSearchEntry("Add text", "Restore the text element to the composition.");
        recordSearchEntry("Add distance", "Restore the distance element to the composition.");
        recordSearchEntry("Add shape", "Show the shape element in the composition.");
        recordSearchEntry("Shape type", "Pick the shape primitive (square, circle, diamond, triangle).");
        recordSearchEntry("Colored Fill", "Use the waypoint color for this element's fill.");
        recordSearchEntry("Colored Outline", "Use the waypoint color for this element's outline.");
        recordSearchEntry("Outline", "Toggle, color, and width of the shape outline.");
        recordSearchEntry("Rotate", "Rotate the shape 90° clockwise.");
        recordSearchEntry("Preview Color", "Sets the editor preview color for colored fills and outlines.");
        recordSearchEntry("Label height", "How high above the waypoint the label appears.");
        recordSearchEntry("Fade Range (Blocks)", "Fade labels when close.");
        recordSearchEntry("Always Center X", "Keep elements centered on the X axis while editing.");
        recordSearchEntry("Center When Done", "Center the full composition when closing the stylist.");
        recordSearchEntry("Scale", "Scales the selected element.");
        recordSearchEntry("Hide when near", "Hide the selected layer within 20 blocks.");
        recordSearchEntry("Show only when facing", "Only show the selected layer while facing the waypoint.");
        recordSearchEntry("Background", "Show or hide the selected element background.");
        recordSearchEntry("BG Opacity", "Background opacity for the selected element.");
        recordSearchEntry("Padding", "Background padding for the selected element.");
        recordSearchEntry("Text Shadow", "Enable a shadow for the selected element.");
        recordSearchEntry("Icon source", "Switch between initial and block icon.");
        recordSearchEntry("Capitalize", "Capitalize the first-letter initial.");
        recordSearchEntry("Square BG", "Use a square background for the initial icon.");
    }

    @Environment(EnvType.CLIENT)
    private static final class ComposerDisclosureState {
        private static final long DURATION_MS = 220L;
        private float progress;
        private float startProgress;
        private float targetProgress;
        private boolean targetExpanded;
        private long startMs;
        private boolean active;

        private ComposerDisclosureState(float progress) {
            this.progress = class_3532.method_15363(progress, 0.0f, 1.0f);
            this.startProgress = this.progress;
            this.targetProgress = this.progress;
            // A starting progress of 0.5 or more counts as expanded.
            this.targetExpanded = this.progress >= 0.5f;
        }

        private float current(long now) {
            if (!active) return progress;
            // Math.max keeps t at zero if the clock reads earlier than startMs, and easeInOutCubic
            // clamps values past the end to 1.
            float t = Math.max(0L, now - startMs) / (float) DURATION_MS;
            float eased = easeInOutCubic(t);
            return class_3532.method_16439(eased, startProgress, targetProgress);
        }
    }

    @Environment(EnvType.CLIENT)
    private record ComposerDisclosureClip(int startY, int fullBottom, int animatedBottom) {
    }

    private static float easeInOutCubic(float t) {
        t = class_3532.method_15363(t, 0.0f, 1.0f);
        // Symmetric cubic ease in and out: t = 0.25 gives 0.0625, t = 0.5 gives 0.5, and t = 0.75
        // gives 0.9375.
        return t < 0.5f ? 4.0f * t * t * t : 1.0f - (float) Math.pow(-2.0f * t + 2.0f, 3) / 2.0f;
    }

    private String composerDisclosureKey(String section, String property) {
        // Blank parts fall back to fixed words. A null section and property give the key
        // "global:group", so such groups share one state.
        String s = section == null || section.isBlank() ? "global" : section;
        String p = property == null || property.isBlank() ? "group" : property;
        return s + ":" + p;
    }

    private float composerDisclosureProgress(String key, boolean expanded) {
        if (key == null || key.isBlank()) return expanded ? 1.0f : 0.0f;
        ComposerDisclosureState state = composerDisclosureStates.get(key);
        if (state == null) {
            state = new ComposerDisclosureState(expanded ? 1.0f : 0.0f);
            composerDisclosureStates.put(key, state);
        } else if (!state.active && state.targetExpanded != expanded) {
            state.progress = expanded ? 1.0f : 0.0f;
            state.startProgress = state.progress;
            state.targetProgress = state.progress;
            state.targetExpanded = expanded;
        }
        return state.progress;
    }

    private void composerStartDisclosureAnimation(String key, boolean expanded) {
        if (key == null || key.isBlank()) return;
        if (!WwAnimations.enabled()) {
            ComposerDisclosureState state = composerDisclosureStates.get(key);
            if (state == null) {
                state = new ComposerDisclosureState(expanded ? 1.0f : 0.0f);
                composerDisclosureStates.put(key, state);
            }
            state.progress = expanded ? 1.0f : 0.0f;
            state.startProgress = state.progress;
            state.targetProgress = state.progress;
            state.targetExpanded = expanded;
            state.active = false;
            return;
        }
        long now = System.currentTimeMillis();
        ComposerDisclosureState state = composerDisclosureStates.get(key);
        // With no stored state, the animation starts from the opposite end, so the first toggle of
        // a group still plays a full open or close instead of jumping.
        float current = state != null ? state.current(now) : (expanded ? 0.0f : 1.0f);
        if (state == null) {
            state = new ComposerDisclosureState(current);
            composerDisclosureStates.put(key, state);
        }
        state.startProgress = current;
        state.progress = current;
        state.targetProgress = expanded ? 1.0f : 0.0f;
        state.targetExpanded = expanded;
        state.startMs = now;
        // Marked active only if start and target differ by more than 0.001, so toggling to the
        // state already shown starts no animation and leaves nothing to tick.
        state.active = Math.abs(state.targetProgress - state.startProgress) > 0.001f;
    }

    private boolean updateComposerDisclosureAnimations() {
        // Does nothing outside the label stylist page or before any group has been measured.
        if (page != Page.WAYPOINTS_LABEL_STYLIST || composerDisclosureStates.isEmpty()) return false;
        // With animations turned off, any running animation finishes at once at its target, and
        // the result reports whether anything moved.
        if (!WwAnimations.enabled()) {
            boolean changed = false;
            for (ComposerDisclosureState state : composerDisclosureStates.values()) {
                if (state.active) {
                    state.progress = state.targetProgress;
                    state.startProgress = state.targetProgress;
                    state.active = false;
                    changed = true;
                }
            }
            return changed;
        }
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (ComposerDisclosureState state : composerDisclosureStates.values()) {
            if (!state.active) continue;
            float before = state.progress;
            state.progress = state.current(now);
            if (Math.abs(before - state.progress) > 0.001f) changed = true;
            // Once DURATION_MS has passed, the state is pinned to its target and deactivated, and
            // that counts as a change even when the last tick barely moved.
            if (now - state.startMs >= ComposerDisclosureState.DURATION_MS) {
                state.progress = state.targetProgress;
                state.active = false;
                changed = true;
            }
        }
        return changed;
    }

    private void composerBeginDisclosureGroup(String key) {
        composerPropsActiveDisclosureKey = key;
    }

    private int composerEndDisclosureGroup(String key, int contentCursorY, int fullContentY, boolean visible) {
        // The active key is cleared before measuring, so rows added after this call fall outside
        // the group.
        composerPropsActiveDisclosureKey = null;
        float progress = composerDisclosureProgress(key, visible);
        // Collapse the group's height proportionally to the current disclosure progress.
        int animatedCursor = contentCursorY + Math.round(Math.max(0, fullContentY - contentCursorY) * progress);
        composerDisclosureClips.put(key, new ComposerDisclosureClip(contentCursorY, fullContentY, animatedCursor));
        // The scroll bottom only ever grows here, to the largest animated end of any group
        // measured.
        composerPropsScrollContentBottom = Math.max(composerPropsScrollContentBottom, animatedCursor);
        return animatedCursor;
    }

    private int composerAddControlRow(int y, int controlH, int rowGap, String label, String hint, class_339 control) {
        int leftX = composerPropsPanelX + 8;
        int rowW = Math.max(1, composerPropsPanelW - 16);
        boolean wideTextBox = control instanceof class_342;
        // Text boxes get a label of 35 percent of the row, at least 48. Other controls get half
        // the row, capped at 110. Example: rowW 200 gives 70 for a text box and 100 otherwise.
        int labelW = wideTextBox ? Math.max(48, Math.round(rowW * 0.35f)) : Math.min(110, Math.round(rowW * 0.5f));
        int controlGap = 8;
        int controlX = leftX + labelW + controlGap;
        int controlW = Math.max(40, rowW - labelW - controlGap);
        boolean numericSlider = control instanceof RangedFloatSlider
            || control instanceof PercentSlider
            || control instanceof RangedIntSlider
            || control instanceof GlassyRangeSlider;
        boolean squareToggle = control instanceof ComposerSquareToggle;
        boolean squareButton = control instanceof GlassyTextureButton textureButton && textureButton.prefersSquareControl();
        // Sliders take the full row width under their label. Square toggles and square buttons are
        // pinned to the right edge, and the label gets the space left over.
        if (numericSlider) {
            labelW = rowW;
            controlX = leftX + 4;
            controlW = Math.max(60, rowW - 8);
        } else if (squareToggle) {
            controlW = 14;
            controlX = leftX + rowW - controlW - 8;
            labelW = Math.max(40, controlX - leftX - controlGap);
        } else if (squareButton) {
            controlW = controlH;
            controlX = leftX + rowW - controlW - 8;
            labelW = Math.max(40, controlX - leftX - controlGap);
        }
        composerAddRowText(y, label, hint, leftX, labelW, controlH);
        int widgetH = Math.max(controlH, numericSlider ? 20 : controlH);
        // Sliders sit 3 pixels above the end of the label line. Square controls are centred
        // vertically: with controlH 20 and width 14, the offset is 3.
        int widgetY = numericSlider ? y + controlH - 3
            : ((squareToggle || squareButton) ? y + Math.max(0, (controlH - controlW) / 2) : y);
        control.method_46421(controlX);
        control.method_46419(widgetY);
        control.method_25358(controlW);
        control.method_53533(numericSlider ? widgetH : ((squareToggle || squareButton) ? controlW : controlH));
        composerPrepareCompactEditBox(control);
        this.method_37063(control);
        registerComposerPropsScrollWidget(control);
        // Slider rows use two lines. Example: controlH 16, widgetH 20 and rowGap 4 advance y by
        // 41.
        if (numericSlider) return y + controlH + widgetH + rowGap + 1;
        // Square toggles use half the row gap, at least 2, so stacked toggles sit closer together.
        // Example: rowGap 6 gives 3.
        return y + controlH + (squareToggle ? Math.max(2, rowGap / 2) : rowGap);
    }

    private int composerAddLeadControlRow(int y, int controlH, int rowGap, String label, String hint, class_339 control) {
        // Uses exactly the same layout as composerAddControlRow.
        return composerAddControlRow(y, controlH, rowGap, label, hint, control);
    }

    private void composerSetRect(int[] rect, int x, int y, int w, int h) {
        // Rects are stored as x, y, width, height. Arrays shorter than four are ignored.
        if (rect == null || rect.length < 4) return;
        rect[0] = x;
        rect[1] = y;
        rect[2] = w;
        rect[3] = h;
    }

    private boolean composerRectContains(int[] rect, double mouseX, double mouseY) {
        // Bounds are inclusive on all sides. A rect with zero width or height never matches, so
        // zeroed rects act as hidden.
        return rect != null
            && rect.length >= 4
            && rect[2] > 0
            && rect[3] > 0
            && mouseX >= rect[0]
            && mouseX <= rect[0] + rect[2]
            && mouseY >= rect[1]
            && mouseY <= rect[1] + rect[3];
    }

    private boolean composerPreviewColorHit(double mouseX, double mouseY) {
        return composerRectContains(composerPreviewColorSwatchRect, mouseX, mouseY)
            || composerRectContains(composerPreviewColorHexRect, mouseX, mouseY)
            || composerRectContains(composerPreviewColorOverlayRect, mouseX, mouseY);
    }

    private void composerOpenPreviewColorPicker() {
        this.composerPreviewColorPickerOpen = true;
        this.composerColorPreviewAnimExpanding = true;
        // The timestamp and direction are set before method_25426 runs, so that call already sees
        // the picker as open.
        this.composerColorPreviewAnimMs = System.currentTimeMillis();
        this.method_25426();
    }

    private void composerClosePreviewColorPicker() {
        this.composerPreviewColorPickerOpen = false;
        this.composerColorPreviewAnimExpanding = false;
        this.composerColorPreviewAnimMs = System.currentTimeMillis();
        this.method_25426();
    }
}
