/*
 * Thin adapter between the list screen's state and WaypointLabelPresetService. Each method either
 * trims the bulk-selection arguments down to what the service should see or picks between values
 * already computed, then delegates. No state is kept here.
 */
package com.rennotec.client.screen;

import com.rennotec.client.ModConfig;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointLabelPresetService;
import com.rennotec.client.label.preset.LabelPreset;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

final class WaypointListStyleStatus {
    private WaypointListStyleStatus() {
    }

    /**
     * The selection reaches the service only when it is non-empty and has a collection. Otherwise
     * null is passed, so an empty list and a list with no collection arrive the same way.
     */
    static LabelPreset currentSourcePreset(List<Waypoint> bulkSelection, Object bulkCollection, Waypoint selected,
            ModConfig.TypeDefaults defaults, boolean createDraftActive, Function<Waypoint, String> effectiveSourcePresetId) {
        return WaypointLabelPresetService.currentSourcePreset(
                bulkSelection != null && !bulkSelection.isEmpty() && bulkCollection != null ? bulkSelection : null,
                selected,
                defaults,
                createDraftActive,
                effectiveSourcePresetId);
    }

    static String effectiveSourcePresetId(Waypoint waypoint, Function<Waypoint.Type, ModConfig.TypeDefaults> defaultsForType,
            Predicate<Waypoint> autoPick) {
        return WaypointLabelPresetService.effectiveSourcePresetId(waypoint, defaultsForType, autoPick);
    }

    /**
     * A null preset shows the current status text instead of a preset name.
     */
    static String dropdownText(LabelPreset preset, String currentStatus) {
        if (preset == null) return currentStatus;
        return WaypointListRules.presetName(preset);
    }

    static String waypointStyleStatus(String bulkStatus, Waypoint waypoint, LabelPreset currentSourcePreset,
            Predicate<Waypoint> autoPick) {
        // A bulk status, when present, takes priority over the status of any single waypoint.
        if (bulkStatus != null) return bulkStatus;
        return WaypointLabelPresetService.waypointStyleStatus(waypoint, currentSourcePreset, autoPick);
    }

    /**
     * Unlike currentSourcePreset, only the collection is checked here, so an empty but non-null
     * selection is still forwarded as-is.
     */
    static String bulkWaypointStyleStatus(List<Waypoint> bulkSelection, Object bulkCollection, boolean supportsLabels,
            Function<Waypoint, String> effectiveSourcePresetId, Predicate<Waypoint> autoPick) {
        return WaypointLabelPresetService.bulkWaypointStyleStatus(
                bulkCollection != null ? bulkSelection : null,
                supportsLabels,
                effectiveSourcePresetId,
                autoPick);
    }

    static String specialPresetLabel(Waypoint waypoint, Predicate<Waypoint> autoPick) {
        return WaypointLabelPresetService.specialPresetLabel(waypoint, autoPick);
    }
}
