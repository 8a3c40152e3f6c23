/*
 * Static helpers that answer WaypointListScreen's label-style questions: which preset a new or
 * existing waypoint takes its style from, what the preset dropdown shows, which waypoints a style
 * edit may change, and which icon a list row draws. Each method reads the screen's selection state
 * and passes it to WaypointListStyleStatus, WaypointListStyleTargets, WaypointLabelPresetService
 * or WaypointListRowIconModel. That state is the bulk selection with its edit collection, the
 * single selected waypoint and the create-draft fields. The callbacks passed along are
 * WaypointsClient::isAutoPickWaypoint and the screen's per-type quick defaults.
 * createDraftComposition is the only method that writes screen state: it builds the draft
 * composition on the screen the first time it is needed while nothing is selected.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointLabelPresetService;
import com.rennotec.client.label.compose.IconElement;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.LabelCompositions;
import com.rennotec.client.label.preset.LabelGlobals;
import com.rennotec.client.label.preset.LabelPreset;

import java.util.List;

final class WaypointListStyleEditingController {
    private WaypointListStyleEditingController() {
    }

    /**
     * Defaults come from the create draft when one exists, otherwise from the NORMAL type's quick
     * defaults. The boolean passed with them tells the service which of the two cases it is
     * looking at.
     */
    static LabelPreset currentSourcePreset(WaypointListScreen s) {
        List<Waypoint> bulkSelection = s.currentBulkEditSelection();
        ModConfig.TypeDefaults defaults = s.createDraftDefaults != null
                ? s.createDraftDefaults
                : s.quickDefaultsForType(Waypoint.Type.NORMAL);
        return WaypointListStyleStatus.currentSourcePreset(
                        bulkSelection,
                        s.currentBulkEditCollection(),
                        s.selected,
                        defaults,
                        s.createDraftDefaults != null,
                        waypoint -> effectiveSourcePresetId(s, waypoint));
    }

    /**
     * Every caller in this class resolves a waypoint's preset id through this one method, so they
     * all use the screen's per-type defaults and the same auto-pick test.
     */
    static String effectiveSourcePresetId(WaypointListScreen s, Waypoint waypoint) {
        return WaypointListStyleStatus.effectiveSourcePresetId(waypoint, s::quickDefaultsForType, WaypointsClient::isAutoPickWaypoint);
    }

    /**
     * The bulk status is computed first and passed through; WaypointListStyleStatus returns it
     * unchanged when it is non-null. Only when it is null is the representative waypoint (first
     * bulk entry or the selected one) described against the current source preset.
     */
    static String labelPresetDropdownText(WaypointListScreen s, LabelPreset preset) {
        String bulkStatus = currentBulkWaypointStyleStatus(s);
        Waypoint representative = WaypointListStylistPresetActions.representativeStyleTarget(s);
        return WaypointListDisplayText.labelPresetDropdownText(
                preset,
                WaypointListStyleStatus.waypointStyleStatus(
                        bulkStatus,
                        representative,
                        currentSourcePreset(s),
                        WaypointsClient::isAutoPickWaypoint));
    }

    static List<LabelPreset> visibleLabelPresetChoices() {
        return WaypointLabelPresetService.visibleLabelPresetChoices();
    }

    /**
     * The selection is forwarded only when a bulk collection exists, together with whether that
     * selection supports labels at all.
     */
    static String currentBulkWaypointStyleStatus(WaypointListScreen s) {
        List<Waypoint> bulkSelection = s.currentBulkEditSelection();
        return WaypointListStyleStatus.bulkWaypointStyleStatus(
                        bulkSelection,
                        s.currentBulkEditCollection(),
                        WaypointListEditState.bulkSelectionSupportsLabels(s),
                        waypoint -> effectiveSourcePresetId(s, waypoint),
                        WaypointsClient::isAutoPickWaypoint);
    }

    /**
     * True when the service reports a special preset label for the representative style target,
     * whether that is the first bulk waypoint or the selected one.
     */
    static boolean representativeUsesLockedSpecialPreset(WaypointListScreen s) {
        return WaypointListStyleStatus.specialPresetLabel(
                WaypointListStylistPresetActions.representativeStyleTarget(s),
                WaypointsClient::isAutoPickWaypoint) != null;
    }

    /**
     * In bulk mode (a non-empty selection with a collection) the first bulk waypoint is returned
     * unless the edit is locked or the selection can't take labels. Otherwise the selected
     * waypoint is returned, unless it or one of its containers is locked.
     */
    static Waypoint singleEditableStyleTarget(WaypointListScreen s) {
        List<Waypoint> bulkSelection = s.currentBulkEditSelection();
        return WaypointListStyleTargets.singleEditable(
                bulkSelection,
                s.currentBulkEditCollection(),
                s.isCurrentEditLocked(),
                WaypointListEditState.bulkSelectionSupportsLabels(s),
                WaypointListStylistPresetActions.representativeStyleTarget(s),
                s.selected,
                s.isSelectedLockedIncludingContainers());
    }

    /**
     * This makes the same choice as singleEditableStyleTarget but ignores locks, so a locked
     * waypoint can still be shown even though it can't be edited.
     */
    static Waypoint singleDisplayedStyleTarget(WaypointListScreen s) {
        List<Waypoint> bulkSelection = s.currentBulkEditSelection();
        return WaypointListStyleTargets.singleDisplayed(
                bulkSelection,
                s.currentBulkEditCollection(),
                WaypointListEditState.bulkSelectionSupportsLabels(s),
                WaypointListStylistPresetActions.representativeStyleTarget(s),
                s.selected);
    }

    /**
     * The single editable target is computed here so the helper can use it when the screen is not
     * in bulk mode.
     */
    static List<Waypoint> currentEditableStyleTargets(WaypointListScreen s) {
        List<Waypoint> bulkSelection = s.currentBulkEditSelection();
        return WaypointListStyleTargets.editableList(
                bulkSelection,
                s.currentBulkEditCollection(),
                s.isCurrentEditLocked(),
                WaypointListEditState.bulkSelectionSupportsLabels(s),
                singleEditableStyleTarget(s));
    }

    static LabelComposition createDraftComposition(WaypointListScreen s) {
        // The draft exists only for creating a new waypoint, so a selected waypoint means there is
        // no draft to return.
        if (s.selected != null) return null;
        // The draft is built once and cached on the screen. It deep-copies the source preset's
        // composition so that editing the draft leaves the preset untouched, and it falls back to
        // the default composition when there is no preset or the preset has no composition.
        if (s.createDraftComposition == null) {
            LabelPreset source = currentSourcePreset(s);
            if (source != null && source.composition != null) s.createDraftComposition = LabelCompositions.deepCopy(source.composition);
            if (s.createDraftComposition == null) s.createDraftComposition = LabelCompositions.defaultComposition();
        }
        // The icon is forced to exist and be visible on every call, cached draft included. The
        // draft therefore always reports a visible icon layer.
        if (s.createDraftComposition.icon == null) s.createDraftComposition.icon = new IconElement();
        s.createDraftComposition.icon.visible = true;
        return s.createDraftComposition;
    }

    static boolean createDraftLabelDiffersFromPreset(WaypointListScreen s, LabelPreset preset) {
        return WaypointLabelPresetService.draftLabelDiffersFromPreset(
                s.createDraftLabelTouched,
                s.createDraftComposition,
                s.createDraftGlobals,
                preset);
    }

    static LabelComposition effectiveStyleComposition(Waypoint waypoint) {
        return WaypointLabelPresetService.effectiveStyleComposition(waypoint, WaypointsClient.getConfig());
    }

    static LabelGlobals effectiveStyleGlobals(Waypoint waypoint) {
        return WaypointLabelPresetService.effectiveStyleGlobals(waypoint, WaypointsClient.getConfig());
    }

    /**
     * There are three cases. An explicit target uses its effective composition. With no selection
     * the draft is used, and may be created here. With a selection but a null target, the current
     * source preset's icon layer is checked.
     */
    static boolean hasVisibleCurrentStyleIconLayer(WaypointListScreen s, Waypoint target) {
        if (target != null) {
            return WaypointLabelPresetService.hasVisibleIconLayer(effectiveStyleComposition(target));
        }
        if (s.selected == null) {
            LabelComposition draft = createDraftComposition(s);
            return WaypointLabelPresetService.hasVisibleIconLayer(draft);
        }
        LabelPreset preset = currentSourcePreset(s);
        return WaypointLabelPresetService.hasVisiblePresetIconLayer(preset);
    }

    static IconElement effectiveIconElement(Waypoint waypoint) {
        return WaypointLabelPresetService.effectiveIconElement(waypoint, WaypointsClient.getConfig());
    }

    static void openPresetLibrary(WaypointListScreen s) {
        // The popup opens only when the screen has a Minecraft client; otherwise the call does
        // nothing.
        if (s.minecraftClient() != null) {
            ScreenPopupHost.open(s, new PresetLibraryScreen(s));
        }
    }

    static void openPresetForEditing(WaypointListScreen s, String presetId) {
        if (s.minecraftClient() != null) {
            ScreenPopupHost.open(s, SettingsScreen.labelPresetStylist(s, presetId));
        }
    }

    /**
     * The row's icon source comes from the waypoint's effective preset id and its effective icon
     * element, which reads the current config on each call.
     */
    static IconElement.Source rowIconSource(WaypointListScreen s, Waypoint waypoint) {
        return WaypointListRowIconModel.source(
                waypoint,
                target -> effectiveSourcePresetId(s, target),
                WaypointListStyleEditingController::effectiveIconElement);
    }

    /**
     * "rennotec:default_block" is the fallback id handed to the row icon model.
     */
    static String rowBlockIconId(WaypointListScreen s, Waypoint waypoint) {
        // The world block icon for each target is read from the screen's icon dropdown state.
        return WaypointListRowIconModel.blockIconId(
                waypoint,
                WaypointListStyleEditingController::effectiveIconElement,
                target -> WaypointListIconDropdownState.currentWorldBlockIconId(s, target),
                "rennotec:default_block");
    }

    static String rowCustomIconFile(Waypoint waypoint) {
        return WaypointListRowIconModel.customIconFile(
                waypoint,
                WaypointListStyleEditingController::effectiveIconElement);
    }
}
