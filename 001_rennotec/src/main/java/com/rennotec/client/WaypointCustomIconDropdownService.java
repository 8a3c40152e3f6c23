package com.rennotec.client;

import com.rennotec.client.label.compose.IconElement;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Pure selection logic for Stylist's custom-icon dropdowns.
 */
public final class WaypointCustomIconDropdownService {
    private WaypointCustomIconDropdownService() {
    }

    /**
     * Builds the dropdown values: the current selection (or the "Multiple" slot) first,
     * then the pinned icons that are available. When no pinned icon is available, all
     * available icons are listed instead. Never returns an empty list.
     */
    public static List<String> pinnedCustomIconValues(String multipleDropdownId,
                                                      String selectedIcon,
                                                      List<String> availableIcons,
                                                      List<String> pinnedIcons) {
        ArrayList<String> values = new ArrayList<>();
        // multipleDropdownId must be non-null; selectedIcon may be null or blank, and then no
        // selection slot is added.
        if (multipleDropdownId.equals(selectedIcon)) {
            values.add(multipleDropdownId);
        } else if (selectedIcon != null && !selectedIcon.isBlank()) {
            values.add(selectedIcon);
        }
        List<String> available = availableIcons != null ? availableIcons : List.of();
        boolean hasPinnedAvailable = false;
        if (pinnedIcons != null) {
            for (String raw : pinnedIcons) {
                // Pinned names are trimmed before matching, but available names are compared as
                // given, so " a.png" matches "a.png" only in this direction.
                String name = raw != null ? raw.trim() : "";
                if (name.isBlank() || !available.contains(name)) {
                    continue;
                }
                // Set even when the name is already present as the selection, so a pinned selected
                // icon still suppresses the full available list.
                hasPinnedAvailable = true;
                if (!values.contains(name)) {
                    values.add(name);
                }
            }
        }
        if (!hasPinnedAvailable) {
            for (String name : available) {
                if (name != null && !name.isBlank() && !values.contains(name)) {
                    values.add(name);
                }
            }
        }
        // Guarantees a non-empty list, so callers can always read index 0.
        if (values.isEmpty()) {
            values.add("");
        }
        return values;
    }

    /**
     * Uses the mixed bulk value when present, otherwise the current icon file.
     */
    public static String customDropdownValue(String mixedBulkValue, String currentIconFile) {
        return mixedBulkValue != null ? mixedBulkValue : currentIconFile;
    }

    /** Selects the shared "Multiple" slot only when more than one name is present. */
    public static String mixedBulkDropdownValue(List<String> names, String multipleDropdownId) {
        return names != null && names.size() > 1 ? multipleDropdownId : null;
    }

    /**
     * Cycles through the non-blank values, advancing once per second.
     */
    public static String rotatingNonBlankValue(List<String> values,
                                               String fallback,
                                               long nowMs) {
        if (values == null || values.isEmpty()) {
            return fallback;
        }
        ArrayList<String> names = new ArrayList<>();
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                names.add(value);
            }
        }
        if (names.isEmpty()) {
            return fallback;
        }
        if (names.size() == 1) {
            return names.get(0);
        }
        // Index is whole seconds modulo the count: nowMs 7500 with 3 names gives bucket 7 and
        // index 1. floorMod keeps the index in range even when the int value is negative.
        long bucket = nowMs / 1000L;
        int index = Math.floorMod((int) bucket, names.size());
        return names.get(index);
    }

    /**
     * Distinct custom icon files of the non-folder waypoints in a bulk selection.
     * Entries whose icon is not a custom icon contribute a blank name.
     */
    public static List<String> explicitBulkCustomIconFiles(List<Waypoint> bulkSelection,
                                                           Function<Waypoint, IconElement> iconResolver) {
        if (bulkSelection == null || bulkSelection.isEmpty()) {
            return List.of();
        }
        ArrayList<String> names = new ArrayList<>();
        boolean sawTarget = false;
        for (Waypoint waypoint : bulkSelection) {
            if (waypoint == null || waypoint.getType() == Waypoint.Type.FOLDER) {
                continue;
            }
            sawTarget = true;
            // A null resolver or a non-custom icon gives "", which is kept as its own distinct
            // entry, so custom and non-custom entries together count as two names.
            IconElement icon = iconResolver != null ? iconResolver.apply(waypoint) : null;
            String name = icon != null && icon.source == IconElement.Source.CUSTOM && icon.customIconFile != null
                ? icon.customIconFile.trim()
                : "";
            if (!names.contains(name)) {
                names.add(name);
            }
        }
        // A selection holding only folders or nulls yields an empty list rather than [""].
        return sawTarget ? names : List.of();
    }

}
