/*
 * Stylist preset actions for the waypoint list. They build a throwaway waypoint from the create
 * form for the stylist editor, copy a stylist result back into the create draft, apply a preset to
 * the selection or the draft, and pick the representative waypoint. They share the screen's
 * createDraftComposition, createDraftGlobals, createDraftLabelTouched and createDraftTouched
 * fields and its draft defaults. Clearing the draft composition here makes
 * WaypointListStyleEditingController.createDraftComposition rebuild it from the new source preset
 * the next time it is asked.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointLabelPresetService;
import com.rennotec.client.label.compose.LabelCompositions;
import com.rennotec.client.label.preset.LabelGlobals;
import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.client.label.preset.LabelPresetStore;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

final class WaypointListStylistPresetActions {
    private WaypointListStylistPresetActions() {
    }

    static Waypoint createDraftStylistWaypoint(WaypointListScreen s) {
        BlockPos pos = s.readPosFromFields();
        Minecraft client = s.client();
        // The position falls back from the typed fields to where the player is standing, and then
        // to the origin.
        if (pos == null && client != null && client.player != null) pos = WaypointsClient.standingWaypointPos(client.player);
        if (pos == null) pos = BlockPos.ZERO;
        // A missing or blank name field gives "New Waypoint"; otherwise the trimmed text is used.
        String name = s.nameField != null && s.nameField.getValue() != null && !s.nameField.getValue().isBlank()
                ? s.nameField.getValue().trim() : "New Waypoint";
        Waypoint wp = new Waypoint(
                "create-draft", pos, name, s.currentColorRgb,
                WaypointListIconDropdownState.currentBlockIconId(s), false, Waypoint.Type.NORMAL);
        wp.setColorHsv(s.currentHueDeg, s.currentSaturation, s.currentValue);
        wp.setDisplayMode(s.getCurrentEditDisplayMode());
        wp.setLabelType(Waypoint.LabelType.STYLIST);
        com.rennotec.client.label.preset.LabelPreset source = WaypointListStyleEditingController.currentSourcePreset(s);
        if (source != null) wp.setSourcePresetId(source.id);
        // The draft composition and globals are attached only when the draft label differs from
        // the preset. Otherwise the waypoint carries just the source preset id. Deep copies keep
        // the stylist's edits off the screen's draft.
        if (WaypointListStyleEditingController.createDraftLabelDiffersFromPreset(s, source)) {
            if (s.createDraftComposition != null) wp.setLabelComposition(LabelCompositions.deepCopy(s.createDraftComposition));
            if (s.createDraftGlobals != null) wp.setLabelGlobals(LabelGlobals.copy(s.createDraftGlobals));
        }
        return wp;
    }

    static void copyDraftStylistWaypoint(WaypointListScreen s, Waypoint template) {
        if (template == null) return;
        // A template without a composition keeps the current draft composition, whereas the
        // globals are always replaced, even by null.
        if (template.getLabelComposition() != null) s.createDraftComposition = LabelCompositions.deepCopy(template.getLabelComposition());
        s.createDraftGlobals = template.getLabelGlobals() != null ? LabelGlobals.copy(template.getLabelGlobals()) : null;
        com.rennotec.client.label.preset.LabelPreset sourcePreset = template.hasSourcePresetId()
                ? LabelPresetStore.findById(template.getSourcePresetId()) : null;
        // With no known source preset, any composition or globals counts as touched. With one,
        // only a difference counts. For example, globals equal to the preset's and no composition
        // gives false.
        if (sourcePreset == null) {
            s.createDraftLabelTouched = s.createDraftComposition != null || s.createDraftGlobals != null;
        } else {
            s.createDraftLabelTouched =
                    (s.createDraftComposition != null
                            && !LabelCompositions.equals(s.createDraftComposition, sourcePreset.composition))
                    || (s.createDraftGlobals != null
                            && !com.rennotec.client.label.preset.LabelGlobals.equals(
                            s.createDraftGlobals, sourcePreset.globals));
        }
        // The draft defaults take the stylist's display mode and preset id. The icon id is copied
        // only when it is non-blank, so a blank icon never clears the current one.
        ModConfig.TypeDefaults d = s.createDraftDefaults();
        if (d != null) {
            d.labelType = Waypoint.LabelType.STYLIST;
            d.displayMode = template.getDisplayMode();
            com.rennotec.client.label.compose.IconElement icon = s.createDraftComposition != null
                    ? s.createDraftComposition.icon : null;
            if (icon != null && icon.iconId != null && !icon.iconId.isBlank()) d.iconId = icon.iconId;
            d.defaultLabelPresetId = template.getSourcePresetId();
        }
        s.createDraftTouched = true;
    }

    static void applyPresetToCurrentSelection(WaypointListScreen s, LabelPreset preset) {
        if (preset == null || preset.composition == null) return;
        List<Waypoint> targets = new ArrayList<>();
        List<Waypoint> bulkSelection = s.currentBulkEditSelection();
        if (!bulkSelection.isEmpty() && s.currentBulkEditCollection() != null) {
            // A locked edit changes nothing; the buttons are refreshed and the method returns
            // early.
            if (s.isCurrentEditLocked()) { s.updateActionButtons(); return; }
            targets.addAll(bulkSelection);
        } else if (s.selected != null) {
            if (s.isSelectedLockedIncludingContainers()) { s.updateActionButtons(); return; }
            targets.add(s.selected);
        }
        // Create mode, with no selection and no bulk list. The preset becomes the draft's default
        // and sets its block properties and colour. The draft label fields are reset so the next
        // draft composition is rebuilt from this preset.
        if (s.selected == null && (bulkSelection == null || bulkSelection.isEmpty())) {
            ModConfig.TypeDefaults d = s.createDraftDefaults();
            if (d != null) {
                d.defaultLabelPresetId = preset.id;
                WaypointLabelPresetService.applyPresetBlockPropertiesToDefaults(d, preset);
                int rgb = com.rennotec.client.LabelPresetColorService.assignmentRgb(
                        preset, () -> WaypointsClient.pickNewWaypointColor(Waypoint.Type.NORMAL));
                float[] hsv = com.rennotec.client.ColorUtil.rgbToHsv(rgb);
                WaypointListColorPickerController.setCurrentHsv(s, hsv[0], hsv[1], hsv[2], false);
                s.createDraftComposition = null;
                s.createDraftGlobals = null;
                s.createDraftLabelTouched = false;
                s.createDraftTouched = true;
            }
            s.updateActionButtons();
            return;
        }
        // Targets can be empty here, for example when a bulk list exists with no collection and
        // nothing is selected.
        if (targets.isEmpty()) return;
        // One undo state is pushed before the whole batch, not one per waypoint.
        s.pushUndoState();
        for (Waypoint w : targets) {
            if (w == null) continue;
            // Folders, death waypoints, supply drops and auto-pick waypoints only lose their
            // preset link; their style is left alone.
            if (w.getType() == Waypoint.Type.FOLDER
                    || w.isDeathWaypoint()
                    || w.isAutoSupplyDrop()
                    || w.isAutoPickWaypoint()
                    || WaypointsClient.isAutoPickWaypoint(w)) {
                w.clearSourcePresetId();
                continue;
            }
            w.setSourcePresetId(preset.id);
            com.rennotec.client.LabelPresetColorService.applyToExistingWaypoint(w, preset);
            // Each waypoint gets its own deep copy, so no two waypoints share one composition
            // object.
            w.setLabelComposition(LabelCompositions.deepCopy(preset.composition));
            w.clearLabelGlobals();
            w.setLabelType(Waypoint.LabelType.STYLIST);
            com.rennotec.client.WaypointLabelPresetService.applyPresetBlockProperties(w, preset);
            // Presets that render a block show both block and label; all others show the label
            // only.
            w.setDisplayMode(preset.blockRender
                    ? Waypoint.DisplayMode.BOTH
                    : Waypoint.DisplayMode.LABEL_ONLY);
        }
        // The list is marked dirty and saved once, after every target has been updated.
        s.markDirty();
        WaypointsClient.saveWaypoints();
        s.updateActionButtons();
    }

    static Waypoint representativeStyleTarget(WaypointListScreen s) {
        List<Waypoint> bulkSelection = s.currentBulkEditSelection();
        // The first bulk waypoint represents the bulk selection; otherwise the selected waypoint
        // is used, which may be null.
        if (!bulkSelection.isEmpty() && s.currentBulkEditCollection() != null) return bulkSelection.get(0);
        return s.selected;
    }
}
