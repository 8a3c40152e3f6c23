package com.rennotec.client;

import com.rennotec.client.label.compose.IconElement;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Pure selection logic for Stylist's block-icon dropdowns, the block counterpart of
 * {@link WaypointCustomIconDropdownService}. Callers pass the sentinel dropdown ids ("default
 * block", "multiple blocks") and the test for the default icon id.
 */
public final class WaypointIconDropdownService {
    private WaypointIconDropdownService() {
    }

    /**
     * The "Multiple" slot when the selection is mixed, then the "Default" slot, then the current
     * explicit block, then the pinned blocks (trimmed, blank ones skipped), each once.
     */
    public static List<String> pinnedBlockIconValues(String defaultDropdownId,
                                                     String multipleDropdownId,
                                                     String currentValue,
                                                     List<String> pinnedIcons) {
        ArrayList<String> values = new ArrayList<>();
        if (multipleDropdownId.equals(currentValue)) {
            values.add(multipleDropdownId);
        }
        values.add(defaultDropdownId);
        if (currentValue != null && !currentValue.isBlank() && !values.contains(currentValue)) {
            values.add(currentValue);
        }
        if (pinnedIcons != null) {
            for (String raw : pinnedIcons) {
                String id = raw != null ? raw.trim() : "";
                if (!id.isBlank() && !values.contains(id)) {
                    values.add(id);
                }
            }
        }
        return values;
    }

    /**
     * The mixed bulk value when present; otherwise the quick icon's block id, or the "Default"
     * slot when there is no icon or its id is the default.
     */
    public static String blockDropdownValue(String mixedBulkValue,
                                            IconElement quickIcon,
                                            String defaultDropdownId,
                                            Predicate<String> isDefaultIconId) {
        if (mixedBulkValue != null) {
            return mixedBulkValue;
        }
        String id = quickIcon != null ? quickIcon.iconId : null;
        return id == null || isDefaultIconId.test(id) ? defaultDropdownId : id;
    }

    /**
     * The icon a dropdown value shows: the mixed preview for "Multiple", the default preview for
     * "Default", the fallback for a blank id, otherwise the id itself.
     */
    public static String resolveBlockDropdownIconId(String value,
                                                    String multipleDropdownId,
                                                    String defaultDropdownId,
                                                    String mixedBulkPreviewIconId,
                                                    String defaultPreviewIconId,
                                                    String fallbackIconId) {
        String resolved;
        if (multipleDropdownId.equals(value)) {
            resolved = mixedBulkPreviewIconId;
        } else if (defaultDropdownId.equals(value)) {
            resolved = defaultPreviewIconId;
        } else {
            resolved = value;
        }
        return resolved != null && !resolved.isBlank() ? resolved : fallbackIconId;
    }

    /** Selects the shared "Multiple" slot only when more than one id is present. */
    public static String mixedBulkDropdownValue(List<String> ids, String multipleDropdownId) {
        return ids != null && ids.size() > 1 ? multipleDropdownId : null;
    }

    /**
     * Cycles through the values, advancing once per second; the fallback for an empty list or a
     * null entry.
     */
    public static String rotatingValue(List<String> values, String fallback, long nowMs) {
        if (values == null || values.isEmpty()) {
            return fallback;
        }
        int index = Math.floorMod((int) (nowMs / 1000L), values.size());
        String value = values.get(index);
        return value != null ? value : fallback;
    }

    /**
     * Distinct explicit block ids of the non-folder waypoints in a bulk selection. Icons that are
     * not block icons, or whose id is the default, add nothing.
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
            IconElement icon = iconResolver != null ? iconResolver.apply(waypoint) : null;
            if (icon == null || icon.source != IconElement.Source.BLOCK || icon.iconId == null
                    || isDefaultIconId.test(icon.iconId)) {
                continue;
            }
            String id = icon.iconId.trim();
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * The block the current selection shows. "Multiple" gives the mixed preview and "Default" the
     * block at the waypoint (or its preview). Otherwise an explicit dropdown value wins, then the
     * quick icon's explicit id, the remembered block, the world block, and last the default id.
     */
    public static String currentBlockIconId(String dropdownValue,
                                            String multipleDropdownId,
                                            String defaultDropdownId,
                                            String mixedBulkPreviewIconId,
                                            String defaultPreviewIconId,
                                            String currentWorldBlockIconId,
                                            IconElement quickIcon,
                                            String rememberedBlockIconId,
                                            String defaultIconId,
                                            Predicate<String> isDefaultIconId) {
        if (multipleDropdownId.equals(dropdownValue)) {
            return firstNonBlank(mixedBulkPreviewIconId, defaultIconId);
        }
        if (defaultDropdownId.equals(dropdownValue)) {
            return firstNonBlank(currentWorldBlockIconId, firstNonBlank(defaultPreviewIconId, defaultIconId));
        }
        if (dropdownValue != null && !isDefaultIconId.test(dropdownValue)) {
            return dropdownValue;
        }
        String quickId = quickIcon != null ? quickIcon.iconId : null;
        if (quickId != null && !isDefaultIconId.test(quickId)) {
            return quickId;
        }
        if (rememberedBlockIconId != null && !rememberedBlockIconId.isBlank()) {
            return rememberedBlockIconId;
        }
        return firstNonBlank(currentWorldBlockIconId, defaultIconId);
    }

    /**
     * The blocks "Default" stands for: in a bulk edit, the world (or else remembered) block of
     * each non-folder waypoint, each once; otherwise that of the single waypoint or create draft.
     * Empty when none is known.
     */
    public static List<String> defaultBlockPreviewIconIds(List<Waypoint> selected,
                                                          boolean bulkEditing,
                                                          Waypoint waypoint,
                                                          Function<Waypoint, String> currentWorldBlockIconId,
                                                          Function<Waypoint, String> rememberedBlockIconId,
                                                          String defaultIconId) {
        ArrayList<String> ids = new ArrayList<>();
        if (bulkEditing && selected != null) {
            for (Waypoint target : selected) {
                if (target == null || target.getType() == Waypoint.Type.FOLDER) {
                    continue;
                }
                addBlock(ids, target, currentWorldBlockIconId, rememberedBlockIconId, defaultIconId);
            }
        } else {
            addBlock(ids, waypoint, currentWorldBlockIconId, rememberedBlockIconId, defaultIconId);
        }
        return ids;
    }

    /**
     * Switching to the block source turns a blank or default id into the default block id and
     * keeps an explicit one. Leaving the block source drops the default placeholder; any other id
     * is carried over, so switching back restores it.
     */
    public static String iconIdAfterSourceChange(IconElement.Source previous,
                                                 IconElement.Source next,
                                                 String iconId,
                                                 String defaultBlockIconId,
                                                 Predicate<String> isDefaultIconId) {
        if (next == IconElement.Source.BLOCK) {
            return iconId == null || isDefaultIconId.test(iconId) ? defaultBlockIconId : iconId;
        }
        if (previous == IconElement.Source.BLOCK && iconId != null && isDefaultIconId.test(iconId)) {
            return null;
        }
        return iconId;
    }

    private static void addBlock(List<String> ids,
                                 Waypoint waypoint,
                                 Function<Waypoint, String> currentWorldBlockIconId,
                                 Function<Waypoint, String> rememberedBlockIconId,
                                 String defaultIconId) {
        String id = currentWorldBlockIconId != null ? currentWorldBlockIconId.apply(waypoint) : null;
        if ((id == null || id.isBlank()) && waypoint != null && rememberedBlockIconId != null) {
            id = rememberedBlockIconId.apply(waypoint);
        }
        if (id != null && !id.isBlank() && !id.equals(defaultIconId) && !ids.contains(id)) {
            ids.add(id);
        }
    }

    private static String firstNonBlank(String value, String fallback) {
        return value != null && !value.isBlank() ? value : fallback;
    }
}
