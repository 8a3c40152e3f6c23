package com.rennotec.client;

import com.rennotec.client.label.compose.IconElement;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Pure selection logic for the block-icon dropdowns, beside WaypointCustomIconDropdownService.
 * Callers pass the sentinel ids for "Default Block" and "Multiple Blocks", and a test for the
 * default block placeholder id.
 */
public final class WaypointIconDropdownService {
    private WaypointIconDropdownService() {
    }

    /**
     * The "Multiple" slot when selected, then the default slot, the current block and the pinned
     * blocks, each once. Never empty, since the default slot is always there.
     */
    public static List<String> pinnedBlockIconValues(String defaultId, String multipleId,
                                                     String currentId, List<String> pinnedIds) {
        ArrayList<String> values = new ArrayList<>();
        if (multipleId.equals(currentId)) {
            values.add(multipleId);
        }
        values.add(defaultId);
        if (currentId != null && !currentId.isBlank() && !values.contains(currentId)) {
            values.add(currentId);
        }
        if (pinnedIds != null) {
            for (String raw : pinnedIds) {
                String id = raw != null ? raw.trim() : "";
                if (!id.isBlank() && !values.contains(id)) {
                    values.add(id);
                }
            }
        }
        return values;
    }

    /**
     * The mixed bulk value when present; otherwise the icon's block, or the default slot when the
     * icon has none or holds the default placeholder.
     */
    public static String blockDropdownValue(String mixedBulkValue, IconElement quickIcon, String defaultId,
                                            Predicate<String> isDefaultIconId) {
        if (mixedBulkValue != null) {
            return mixedBulkValue;
        }
        return explicitBlockId(quickIcon, isDefaultIconId) != null ? quickIcon.iconId : defaultId;
    }

    /** The block a dropdown entry shows: the sentinels stand for their preview blocks. */
    public static String resolveBlockDropdownIconId(String id, String multipleId, String defaultId,
                                                    String mixedBulkPreviewIconId, String defaultPreviewIconId,
                                                    String fallbackIconId) {
        if (multipleId.equals(id)) {
            return firstNonBlank(mixedBulkPreviewIconId, fallbackIconId);
        }
        if (defaultId.equals(id)) {
            return firstNonBlank(defaultPreviewIconId, fallbackIconId);
        }
        return firstNonBlank(id, fallbackIconId);
    }

    /** Selects the shared "Multiple" slot only when more than one id is present. */
    public static String mixedBulkDropdownValue(List<String> ids, String multipleDropdownId) {
        return ids != null && ids.size() > 1 ? multipleDropdownId : null;
    }

    /**
     * Cycles through the values, advancing once per second; a missing or blank value gives the
     * fallback. nowMs 7500 with 3 values gives index 1.
     */
    public static String rotatingValue(List<String> values, String fallback, long nowMs) {
        if (values == null || values.isEmpty()) {
            return fallback;
        }
        String value = values.get(Math.floorMod((int) (nowMs / 1000L), values.size()));
        return value != null && !value.isBlank() ? value : fallback;
    }

    /**
     * Distinct explicit block ids of the non-folder waypoints in a bulk selection. A waypoint whose
     * icon is no block, or is the default placeholder, adds a blank id, so it counts as one more
     * kind.
     */
    public static List<String> explicitBulkBlockIconIds(List<Waypoint> bulkSelection,
                                                        Function<Waypoint, IconElement> iconResolver,
                                                        Predicate<String> isDefaultIconId) {
        if (bulkSelection == null || bulkSelection.isEmpty()) {
            return List.of();
        }
        ArrayList<String> ids = new ArrayList<>();
        for (Waypoint waypoint : bulkSelection) {
            if (waypoint == null || waypoint.getType() == Waypoint.Type.FOLDER) {
                continue;
            }
            String id = explicitBlockId(iconResolver != null ? iconResolver.apply(waypoint) : null, isDefaultIconId);
            id = id != null ? id : "";
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * The block the icon currently shows. "Multiple" shows the rotating bulk preview; the default
     * slot shows the block it stands for (the world block, else the remembered one). Otherwise the
     * icon's own block, then the dropdown's entry, then the world and remembered blocks. The
     * placeholder defaultIconId is the last resort.
     */
    public static String currentBlockIconId(String dropdownValue, String multipleId, String defaultId,
                                            String mixedBulkPreviewIconId, String defaultPreviewIconId,
                                            String currentWorldBlockIconId, IconElement quickIcon,
                                            String rememberedBlockIconId, String defaultIconId,
                                            Predicate<String> isDefaultIconId) {
        if (multipleId.equals(dropdownValue)) {
            return firstNonBlank(mixedBulkPreviewIconId, defaultIconId);
        }
        if (defaultId.equals(dropdownValue)) {
            return firstNonBlank(defaultPreviewIconId, firstNonBlank(currentWorldBlockIconId,
                    firstNonBlank(rememberedBlockIconId, defaultIconId)));
        }
        String explicit = explicitBlockId(quickIcon, isDefaultIconId);
        if (explicit != null) {
            return explicit;
        }
        if (dropdownValue != null && !dropdownValue.isBlank() && !isDefaultIconId.test(dropdownValue)) {
            return dropdownValue;
        }
        return firstNonBlank(currentWorldBlockIconId, firstNonBlank(rememberedBlockIconId, defaultIconId));
    }

    /**
     * The blocks "Default Block" stands for: per target its world block, else its remembered
     * block, each once. Targets are the non-folder bulk selection while bulk editing, else the one
     * waypoint (null while creating).
     */
    public static List<String> defaultBlockPreviewIconIds(List<Waypoint> selected, boolean bulkEditing, Waypoint waypoint,
                                                          Function<Waypoint, String> currentWorldBlockIconId,
                                                          Function<Waypoint, String> rememberedBlockIconId,
                                                          String defaultIconId) {
        List<Waypoint> targets = new ArrayList<>();
        if (bulkEditing && selected != null) {
            for (Waypoint target : selected) {
                if (target != null && target.getType() != Waypoint.Type.FOLDER) targets.add(target);
            }
        } else {
            targets.add(waypoint);
        }
        ArrayList<String> ids = new ArrayList<>();
        for (Waypoint target : targets) {
            String id = currentWorldBlockIconId != null ? currentWorldBlockIconId.apply(target) : null;
            if ((id == null || id.isBlank()) && rememberedBlockIconId != null) {
                id = rememberedBlockIconId.apply(target);
            }
            if (id != null && !id.isBlank() && !id.equals(defaultIconId) && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * Switching to a block icon with no block id gives the default placeholder. Switching away from
     * a block drops the placeholder but keeps a real block id, so switching back restores it.
     */
    public static String iconIdAfterSourceChange(IconElement.Source previous, IconElement.Source next, String iconId,
                                                 String defaultIconId, Predicate<String> isDefaultIconId) {
        if (next == IconElement.Source.BLOCK && previous != IconElement.Source.BLOCK) {
            return iconId == null || iconId.isBlank() ? defaultIconId : iconId;
        }
        if (previous == IconElement.Source.BLOCK && next != IconElement.Source.BLOCK && isDefaultIconId.test(iconId)) {
            return null;
        }
        return iconId;
    }

    /** The icon's block id when it is a block icon with a real (non-placeholder) block. */
    private static String explicitBlockId(IconElement icon, Predicate<String> isDefaultIconId) {
        return icon != null && icon.source == IconElement.Source.BLOCK && icon.iconId != null
                && !icon.iconId.isBlank() && !isDefaultIconId.test(icon.iconId) ? icon.iconId : null;
    }

    private static String firstNonBlank(String value, String fallback) {
        return value != null && !value.isBlank() ? value : fallback;
    }
}
