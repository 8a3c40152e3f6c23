/*
 * Builds the dropdown that picks which label preset a template group follows. Selecting a preset
 * writes a rebuilt group through `WaypointTemplates.updateGroupSettings`, invalidates the
 * structure preview and calls the caller's callback. Each option's preview renders a probe
 * waypoint built from a copy of the group with that preset applied. `withPreset` serves both the
 * stored change and the probe, so the preview matches what a selection would save.
 */
package com.rennotec.client.screen;

import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointTemplates;
import com.rennotec.client.compat.CompatId;
import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.client.label.preset.LabelPresetStore;

import java.util.ArrayList;
import java.util.IdentityHashMap;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.Identifier;

final class TemplateGroupPresetPicker {
    static final Identifier ICON = CompatId.of("rennotec", "textures/gui/icons/settings_presets.png");

    private TemplateGroupPresetPicker() {}

    /**
     * Options are the visible presets, or the user's own presets if none are visible. The current
     * selection is the group's source preset, or the default preset. It is placed first when it is
     * not already listed, so the dropdown can always show it.
     */
    static UiDropdown<LabelPreset> create(WaypointTemplates.Template template, int x, int y, int w, int h, boolean iconOnly, Runnable changed) {
        ArrayList<LabelPreset> options = new ArrayList<>(LabelPresetStore.visiblePresets());
        if (options.isEmpty()) options.addAll(LabelPresetStore.myPresets());
        LabelPreset selected = LabelPresetStore.findById(template.group != null ? template.group.sourcePresetId : null);
        if (selected == null) selected = LabelPresetStore.defaultPreset();
        if (selected != null && !options.contains(selected)) options.add(0, selected);
        // Caches one probe waypoint per preset object for this dropdown's lifetime. Keys compare
        // by identity, so distinct but equal presets get separate probes.
        IdentityHashMap<LabelPreset, Waypoint> probes = new IdentityHashMap<>();
        return new UiDropdown<>(x, y, w, h, options, selected,
            preset -> preset == null || preset.name == null || preset.name.isBlank() ? "Preset" : preset.name,
            preset -> {
                if (preset == null) return;
                WaypointTemplates.updateGroupSettings(template.name, withPreset(template.group, preset.id));
                TemplateStructurePreview.invalidate(template);
                if (changed != null) changed.run();
            })
            .withActionHeader(ICON, "Group preset", iconOnly)
            .withPreviews((g, preset, ix, iy, iw, ih, a) -> {
                if (preset == null) return;
                // Block-only presets are drawn by the block preview renderer and need no probe
                // waypoint.
                if (LabelPresetStore.isBlockOnlyPreset(preset)) {
                    PresetLibraryBlockPreviewRenderer.render(g, preset, ix, iy, iw, ih);
                    return;
                }
                Waypoint probe = probes.computeIfAbsent(preset, value -> previewWaypoint(template, value));
                LabelPresetPreviewRenderer.renderWaypoint(g, preset.composition, preset.globals, probe, ix, iy, iw, ih, 50);
            }, 88, 34);
    }

    /**
     * The probe template carries only the name and the adjusted group, so other template fields
     * stay at their defaults.
     */
    static Waypoint previewWaypoint(WaypointTemplates.Template template, LabelPreset preset) {
        WaypointTemplates.Template probe = new WaypointTemplates.Template();
        probe.name = template.name;
        probe.group = withPreset(template.group, preset.id);
        return TemplatePreviewRenderer.templatePreviewWaypoint(probe);
    }

    /**
     * Works on a copy, leaving the source group untouched. It clears the group's own label
     * composition and globals, forces the `STYLIST` label type and `BOTH` display mode, and
     * collapses the group using its current icon as the collapsed icon.
     */
    static WaypointTemplates.Group withPreset(WaypointTemplates.Group source, String presetId) {
        WaypointTemplates.Group group = TemplateGroupAppearance.copy(source);
        group.sourcePresetId = presetId;
        group.labelComposition = null;
        group.labelGlobals = null;
        group.labelType = Waypoint.LabelType.STYLIST;
        group.displayMode = Waypoint.DisplayMode.BOTH;
        group.collapsed = true;
        group.collapsedIconId = group.iconId;
        return group;
    }
}
