/*
 * Draws a square preview of a label icon next to the icon controls of the details panel. render
 * first picks a visible anchor widget through anchor(), then draws a box in that widget's row and
 * fills it with a block item, a custom image or initial text. When multipleIconTypes is set,
 * renderBulkMixed draws the icon of bulkPreviewWaypoint instead of the one the single-value
 * controls describe. Nothing is drawn when guiGraphics is null or when no suitable anchor is
 * visible.
 */
package com.rennotec.client.screen;

import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointIcons;
import com.rennotec.client.label.compose.IconElement;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;

final class WaypointDetailsIconPreviewPresenter {

    private WaypointDetailsIconPreviewPresenter() {
    }

    static void render(GuiGraphics guiGraphics,
                       Font font,
                       int detailsScrollLeft,
                       AbstractWidget initialIconPreviewAnchor,
                       AbstractWidget blockIconDropdown,
                       AbstractWidget customIconDropdown,
                       IconElement.Source source,
                       boolean multipleIconTypes,
                       String blockIconId,
                       String customIconPreviewFile,
                       String nameFieldValue,
                       Waypoint bulkPreviewWaypoint,
                       Waypoint displayedStyleTarget,
                       IconElement bulkPreviewIcon,
                       String bulkPreviewWorldBlockIconId,
                       String bulkPreviewRememberedBlockIconId,
                       String defaultBlockIconId) {
        if (guiGraphics == null) {
            return;
        }
        // The anchor sets where the preview goes and also whether it is drawn at all: a hidden or
        // missing anchor ends the call before the box is drawn.
        AbstractWidget anchor = anchor(
                initialIconPreviewAnchor,
                blockIconDropdown,
                customIconDropdown,
                source,
                multipleIconTypes);
        if (anchor == null) {
            return;
        }

        // The box sits 14 pixels right of the scroll area's left edge, and the anchor gives its y
        // and height. Width equals height, so the box is square; an anchor 20 tall gives a 20x20
        // box at (detailsScrollLeft + 14, anchor y).
        int x = detailsScrollLeft + 14;
        int y = anchor.getY();
        int h = anchor.getHeight();
        int w = h;
        WaypointIconPreviewRenderer.renderBox(guiGraphics, x, y, w, h);

        if (multipleIconTypes) {
            renderBulkMixed(
                    guiGraphics,
                    font,
                    x,
                    y,
                    w,
                    h,
                    bulkPreviewWaypoint,
                    bulkPreviewIcon,
                    bulkPreviewWorldBlockIconId,
                    bulkPreviewRememberedBlockIconId,
                    defaultBlockIconId);
        } else if (source == IconElement.Source.BLOCK) {
            WaypointIconPreviewRenderer.renderBlockStack(
                    guiGraphics,
                    WaypointIcons.stack(blockIconId),
                    x,
                    y,
                    w,
                    h);
        } else if (source == IconElement.Source.CUSTOM) {
            // The custom image is inset 2 pixels on each side, and each side is clamped to at
            // least 1. A height of 20 gives a 16x16 image at (x + 2, y + 2); a height of 3 gives 3
            // - 4 = -1, which becomes 1.
            WaypointIconPreviewRenderer.renderCustom(
                    guiGraphics,
                    font,
                    customIconPreviewFile,
                    x + 2,
                    y + 2,
                    Math.max(1, w - 4),
                    Math.max(1, h - 4));
        } else {
            // The initial text comes from WaypointIconPreviewModel.initialText, which gets the
            // bulk waypoint, the style target and the current name field value.
            WaypointIconPreviewRenderer.renderInitial(
                    guiGraphics,
                    font,
                    WaypointIconPreviewModel.initialText(bulkPreviewWaypoint, displayedStyleTarget, nameFieldValue),
                    x,
                    y,
                    w,
                    h);
        }
    }

    /**
     * The checks run in a fixed order, and the first visible match wins. The mixed-types case only
     * claims the initial anchor when that anchor is visible; otherwise the source-based checks
     * still run. A null source matches none of them, so when types are not mixed the result is
     * null.
     */
    private static AbstractWidget anchor(AbstractWidget initialIconPreviewAnchor,
                                         AbstractWidget blockIconDropdown,
                                         AbstractWidget customIconDropdown,
                                         IconElement.Source source,
                                         boolean multipleIconTypes) {
        if (multipleIconTypes && initialIconPreviewAnchor != null && initialIconPreviewAnchor.visible) {
            return initialIconPreviewAnchor;
        }
        if (source == IconElement.Source.BLOCK && blockIconDropdown != null && blockIconDropdown.visible) {
            return blockIconDropdown;
        }
        if (source == IconElement.Source.CUSTOM && customIconDropdown != null && customIconDropdown.visible) {
            return customIconDropdown;
        }
        if (source == IconElement.Source.FIRST_LETTER
                && initialIconPreviewAnchor != null
                && initialIconPreviewAnchor.visible) {
            return initialIconPreviewAnchor;
        }
        return null;
    }

    private static void renderBulkMixed(GuiGraphics guiGraphics,
                                        Font font,
                                        int x,
                                        int y,
                                        int w,
                                        int h,
                                        Waypoint waypoint,
                                        IconElement icon,
                                        String worldBlockIconId,
                                        String rememberedBlockIconId,
                                        String defaultBlockIconId) {
        // With no bulk waypoint, the box has already been drawn but stays empty.
        if (waypoint == null) {
            return;
        }
        // A missing icon, or an icon with no source, is drawn as FIRST_LETTER.
        IconElement.Source source = icon != null && icon.source != null
                ? icon.source
                : IconElement.Source.FIRST_LETTER;
        if (source == IconElement.Source.BLOCK) {
            // The block id is worked out by WaypointIconPreviewModel from the waypoint, its icon
            // and the world, remembered and default block ids passed in.
            String iconId = WaypointIconPreviewModel.blockIconId(
                    waypoint,
                    icon,
                    worldBlockIconId,
                    rememberedBlockIconId,
                    defaultBlockIconId);
            WaypointIconPreviewRenderer.renderBlockStack(
                    guiGraphics,
                    WaypointIcons.stack(iconId),
                    x,
                    y,
                    w,
                    h);
        } else if (source == IconElement.Source.CUSTOM) {
            // A missing icon or custom file is passed on as an empty file name instead of null.
            String filename = icon != null && icon.customIconFile != null ? icon.customIconFile : "";
            WaypointIconPreviewRenderer.renderCustom(
                    guiGraphics,
                    font,
                    filename,
                    x + 2,
                    y + 2,
                    Math.max(1, w - 4),
                    Math.max(1, h - 4));
        } else {
            // In this mixed path, the initial comes from WaypointListRules.initialFor(waypoint),
            // not from the name field as in the single-type path.
            WaypointIconPreviewRenderer.renderInitial(
                    guiGraphics,
                    font,
                    WaypointListRules.initialFor(waypoint),
                    x,
                    y,
                    w,
                    h);
        }
    }
}
