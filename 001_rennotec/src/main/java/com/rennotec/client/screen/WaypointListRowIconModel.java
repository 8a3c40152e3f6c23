/*
 * Decides which leading icon a waypoint list row shows, and which block id or custom file backs
 * that icon. Every lookup that depends on the waypoint is passed in as a function. source picks
 * the kind of icon. When it returns BLOCK or CUSTOM, the renderer asks blockIconId or
 * customIconFile for the concrete resource. All three methods accept a null waypoint.
 */
package com.rennotec.client.screen;

import com.rennotec.client.Waypoint;
import com.rennotec.client.label.compose.IconElement;

import java.util.function.Function;

final class WaypointListRowIconModel {
    private WaypointListRowIconModel() {
    }

    /**
     * Folders and null waypoints get no icon. A composed waypoint uses the stylist label, has a
     * source preset or composition, or resolves to a preset. For these, the effective icon element
     * decides, and a visible element with no source falls back to FIRST_LETTER. Otherwise the
     * label type decides, with NONE read as INITIAL. For example, an ICON label in BLOCK mode
     * gives BLOCK, and an ICON label in any other mode gives FIRST_LETTER.
     */
    static IconElement.Source source(
            Waypoint waypoint,
            Function<Waypoint, String> effectiveSourcePresetId,
            Function<Waypoint, IconElement> effectiveIconElement
    ) {
        if (waypoint == null || waypoint.getType() == Waypoint.Type.FOLDER) {
            return null;
        }
        String effectivePresetId = effectiveSourcePresetId.apply(waypoint);
        if (waypoint.getLabelType() == Waypoint.LabelType.STYLIST
                || waypoint.hasSourcePresetId()
                || waypoint.hasLabelComposition()
                || effectivePresetId != null) {
            IconElement icon = effectiveIconElement.apply(waypoint);
            if (icon == null || !icon.visible) {
                return null;
            }
            return icon.source != null ? icon.source : IconElement.Source.FIRST_LETTER;
        }
        Waypoint.LabelType labelType = waypoint.getLabelType();
        if (labelType == Waypoint.LabelType.NONE) {
            labelType = Waypoint.LabelType.INITIAL;
        }
        return switch (labelType) {
            case ICON -> waypoint.getIconLabelMode() == Waypoint.IconLabelMode.BLOCK
                    ? IconElement.Source.BLOCK
                    : IconElement.Source.FIRST_LETTER;
            case INITIAL -> IconElement.Source.FIRST_LETTER;
            default -> null;
        };
    }

    /**
     * The block id is resolved in this order: a non-blank, non-default icon id from the element,
     * then the current world's block, then the remembered block, then the default. A blank or
     * default element id therefore falls through to the world block.
     */
    static String blockIconId(
            Waypoint waypoint,
            Function<Waypoint, IconElement> effectiveIconElement,
            Function<Waypoint, String> currentWorldBlockIconId,
            String defaultBlockIconId
    ) {
        IconElement icon = waypoint != null
                ? effectiveIconElement.apply(waypoint)
                : null;
        if (waypoint == null) {
            return defaultBlockIconId;
        }
        String iconId = icon != null ? icon.iconId : null;
        if (iconId != null && !iconId.isBlank() && !WaypointListRules.isDefaultIconId(iconId)) {
            return iconId;
        }
        String worldBlock = currentWorldBlockIconId.apply(waypoint);
        if (worldBlock != null && !worldBlock.isBlank()) {
            return worldBlock;
        }
        String rememberedBlock = WaypointListRules.rememberedBlockIconId(waypoint);
        if (rememberedBlock != null && !rememberedBlock.isBlank()) {
            return rememberedBlock;
        }
        return defaultBlockIconId;
    }

    /**
     * Returns an empty string, not null, when there is no element or no file.
     */
    static String customIconFile(Waypoint waypoint, Function<Waypoint, IconElement> effectiveIconElement) {
        IconElement icon = waypoint != null
                ? effectiveIconElement.apply(waypoint)
                : null;
        return icon != null && icon.customIconFile != null ? icon.customIconFile : "";
    }
}
