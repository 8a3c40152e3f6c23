/*
 * Draws the card backgrounds, labels and icons that frame the waypoint details editor's widgets;
 * it reads their position, size, visibility and active state but never moves them.
 * renderEditCardChrome puts one card around the name and coordinate fields. It then adds label and
 * block cards in the scroll area and an "Advanced" panel sized to whichever advanced widgets are
 * visible. The other helpers each paint one icon or labelled row, centred in a widget's bounds and
 * greyed when that widget is inactive. All layout numbers come in from the caller, so the widgets
 * must already be placed for the current frame.
 */
package com.rennotec.client.screen;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

final class WaypointDetailsPanelRenderer {
    private WaypointDetailsPanelRenderer() {
    }

    /**
     * Paints the panel containers behind the edit form. The folder and common bulk editors get
     * only the top card and the advanced panel, a wide editor gets one full-width body card, and
     * the rest get separate label and block cards side by side.
     */
    static void renderEditCardChrome(GuiGraphics direct, Font font, EditBox nameField, EditBox xField, EditBox yField, EditBox zField,
                                     AbstractWidget copyCoordsButton, int detailsLeft, int detailsTop, int detailsWidth,
                                     int detailsScrollLeft, int detailsScrollTop, int detailsScrollBottom, int detailsScrollWidth,
                                     int propertiesPanelTop, int advancedPanelTop, int folderNamePanelBottom,
                                     boolean folderEditor, boolean commonBulkEditor, boolean wideEditor,
                                     boolean compactAdvancedPanel, int compactAdvancedX, int compactAdvancedY,
                                     int compactAdvancedWidth, int compactAdvancedHeight,
                                     AbstractWidget lockedToggleRow, AbstractWidget openClumpToggleButton,
                                     AbstractWidget groupCollapseDistanceSlider) {
        int cardPad = 10;
        // Top field card (name + xyz + copy coords).
        if (nameField != null && nameField.visible) {
            // The card starts one text line plus padding above the name field, leaving room for
            // the labels drawn by renderTopFieldLabels. It never starts higher than detailsTop +
            // 20; with detailsTop 40, a name field at y 80 and a line height of 9, this gives
            // max(60, 61) = 61.
            int top = Math.max(detailsTop + 20, nameField.getY() - font.lineHeight - cardPad);
            int bottom = topFieldsBottom(nameField, xField, yField, zField, copyCoordsButton) + cardPad + 2;
            // Folder and bulk editors stretch the card down to their own folder name panel, so it
            // covers that panel even when the coordinate fields are hidden.
            if (folderEditor || commonBulkEditor) {
                bottom = Math.max(bottom, folderNamePanelBottom);
            }
            // The height is clamped to at least 1 so a bottom above the top still yields a
            // drawable rectangle.
            UiStyle.drawPanelContainer(direct, detailsLeft, top, detailsWidth, Math.max(1, bottom - top));
        }

        // Label/block body cards and the advanced panel below them.
        if (detailsScrollWidth > 0 && detailsScrollBottom > detailsScrollTop) {
            int col = 10;
            // Half the remaining width per column, but never below 120: a 300 px area gives (300 -
            // 10) / 2 = 145, and a 200 px area gives 95, raised to 120.
            int labelW = Math.max(120, (detailsScrollWidth - col) / 2);
            int labelX = detailsScrollLeft;
            int blockX = detailsScrollLeft + labelW + col;
            int top = detailsScrollTop;
            boolean hasAdvancedWidgets = advancedWidgetVisible(lockedToggleRow)
                || advancedWidgetVisible(openClumpToggleButton)
                || advancedWidgetVisible(groupCollapseDistanceSlider);
            boolean showUniformAdvancedPanel = compactAdvancedPanel && compactAdvancedWidth > 0 && compactAdvancedHeight > 0;
            boolean hasAdvancedPanel = hasAdvancedWidgets || showUniformAdvancedPanel;
            // Body cards stop one pad above whichever panel comes next: the compact advanced panel
            // when it is shown, otherwise the properties panel.
            int normalBottom = (showUniformAdvancedPanel ? compactAdvancedY : propertiesPanelTop) - cardPad;
            // A wide editor with no advanced panel lets its single card run to the scroll area's
            // bottom instead of stopping above the properties panel.
            int groupBottom = hasAdvancedPanel
                ? (showUniformAdvancedPanel ? compactAdvancedY : propertiesPanelTop) - cardPad
                : (detailsScrollBottom);
            int bottom = wideEditor ? groupBottom : normalBottom;
            // editCardHeight may stretch the card past the computed bottom because of its 120 px
            // floor.
            int targetHeight = editCardHeight(top, detailsScrollBottom, bottom, showUniformAdvancedPanel);
            if (!folderEditor && !commonBulkEditor) {
                if (wideEditor) {
                    UiStyle.drawPanelContainer(direct, labelX, top, detailsScrollWidth, targetHeight);
                } else {
                    UiStyle.drawPanelContainer(direct, labelX, top, labelW, targetHeight);
                    // The block card takes what is left after the label column and the gap, for
                    // example 300 - 145 - 10 = 145.
                    UiStyle.drawPanelContainer(direct, blockX, top, Math.max(1, detailsScrollWidth - labelW - col), targetHeight);
                }
            }
            if (hasAdvancedPanel) {
                int advX = compactAdvancedX;
                int advY = compactAdvancedY;
                int advW = compactAdvancedWidth;
                int advH = compactAdvancedHeight;
                // Without a compact panel, the advanced panel spans the scroll width from
                // advancedPanelTop and grows to cover the lowest visible advanced widget plus
                // padding.
                if (!showUniformAdvancedPanel) {
                    int advTop = advancedPanelTop;
                    int desiredBottom = advTop;
                    if (lockedToggleRow != null && lockedToggleRow.visible) {
                        desiredBottom = Math.max(desiredBottom, lockedToggleRow.getY() + lockedToggleRow.getHeight());
                    }
                    if (openClumpToggleButton != null && openClumpToggleButton.visible) {
                        desiredBottom = Math.max(desiredBottom, openClumpToggleButton.getY() + openClumpToggleButton.getHeight());
                    }
                    if (groupCollapseDistanceSlider != null && groupCollapseDistanceSlider.visible) {
                        desiredBottom = Math.max(desiredBottom, groupCollapseDistanceSlider.getY() + groupCollapseDistanceSlider.getHeight());
                    }
                    int minAdvH = (!folderEditor && !commonBulkEditor) ? 70 : 54;
                    int availAdvH = Math.max(0, detailsScrollBottom - advancedPanelTop);
                    advX = detailsScrollLeft;
                    advY = advancedPanelTop;
                    advW = detailsScrollWidth;
                    // The panel is at least minAdvH tall but capped by the space left in the
                    // scroll area. With advTop 200, widgets ending at 260 and a scroll bottom of
                    // 250: max(70, 70) = 70, capped to 50.
                    advH = Math.min(availAdvH, Math.max(minAdvH, (desiredBottom + cardPad) - advTop));
                }
                if (advH > 0) {
                    UiStyle.drawPanelContainer(direct, advX, advY, advW, advH);
                    // A compact panel shorter than 42 px leaves out the "Advanced" title so the
                    // text does not overflow the card.
                    if (!showUniformAdvancedPanel || advH >= 42) {
                        direct.drawString(
                            font,
                            Component.literal("Advanced")
                                .withStyle(Style.EMPTY.withBold(true)),
                            advX + cardPad,
                            advY + 8,
                            0xFFEAEAEA,
                            false
                        );
                    }
                }
            }
        }
    }

    private static boolean advancedWidgetVisible(AbstractWidget widget) {
        return widget != null && widget.visible;
    }

    /**
     * The name field always counts toward the bottom; the coordinate fields and the copy button
     * count only when visible.
     */
    private static int topFieldsBottom(EditBox nameField, EditBox xField, EditBox yField, EditBox zField,
                                       AbstractWidget copyCoordsButton) {
        int bottom = nameField.getY() + nameField.getHeight();
        bottom = Math.max(bottom, visibleBottom(xField));
        bottom = Math.max(bottom, visibleBottom(yField));
        bottom = Math.max(bottom, visibleBottom(zField));
        bottom = Math.max(bottom, visibleBottom(copyCoordsButton));
        return bottom;
    }

    private static int visibleBottom(AbstractWidget widget) {
        // Integer.MIN_VALUE makes a hidden or missing widget lose every Math.max comparison, so it
        // never lowers the result.
        return widget != null && widget.visible ? widget.getY() + widget.getHeight() : Integer.MIN_VALUE;
    }

    /**
     * Gives the body card height as desiredBottom - top, capped at the scroll area unless the
     * compact advanced panel is shown, and never below 120. With top 100 and scrollBottom 300:
     * desired 250 gives 150, desired 400 gives 200 (or 300 when compact), and desired 150 gives
     * 120.
     */
    static int editCardHeight(int top, int scrollBottom, int desiredBottom, boolean compactAdvancedPanel) {
        int desiredHeight = desiredBottom - top;
        if (!compactAdvancedPanel) {
            desiredHeight = Math.min(scrollBottom - top, desiredHeight);
        }
        return Math.max(120, desiredHeight);
    }

    static void renderTopFieldLabels(GuiGraphics direct, Font font, EditBox nameField, EditBox xField,
                                     EditBox yField, EditBox zField) {
        // The coordinate labels are drawn only while the name field is visible, even if the X, Y
        // and Z fields themselves are visible.
        if (nameField != null && nameField.visible) {
            int lineGap = 3;
            // Each label sits one text line plus a 3 px gap above its field, left-aligned with it.
            int labelY = nameField.getY() - font.lineHeight - lineGap;
            direct.drawString(font, Component.literal("Name"), nameField.getX(), labelY, 0xFF8FA0B3, false);
            if (xField != null && xField.visible) {
                direct.drawString(font, Component.literal("X"), xField.getX(), xField.getY() - font.lineHeight - lineGap, 0xFF8FA0B3, false);
            }
            if (yField != null && yField.visible) {
                direct.drawString(font, Component.literal("Y"), yField.getX(), yField.getY() - font.lineHeight - lineGap, 0xFF8FA0B3, false);
            }
            if (zField != null && zField.visible) {
                direct.drawString(font, Component.literal("Z"), zField.getX(), zField.getY() - font.lineHeight - lineGap, 0xFF8FA0B3, false);
            }
        }
    }

    static void renderFolderToggleIcon(GuiGraphics direct, AbstractWidget folderToggleButton, Identifier icon) {
        if (direct == null || folderToggleButton == null || !folderToggleButton.visible) {
            return;
        }
        int x = folderToggleButton.getX();
        int y = folderToggleButton.getY();
        int w = folderToggleButton.getWidth();
        int h = folderToggleButton.getHeight();
        boolean enabled = folderToggleButton.active;
        // The icon is at most 16 px and leaves a 4 px margin on each side: a 20 px wide button
        // gets a 12 px icon, and a 30 px one gets 16. The result is never below 1.
        int iconW = Math.max(1, Math.min(16, w - 8));
        int iconH = Math.max(1, Math.min(16, h - 8));
        int iconX = x + (w - iconW) / 2;
        int iconY = y + (h - iconH) / 2;
        int tint = enabled ? 0xFFFFFFFF : 0xFF8A8A8A; // enabled=white, disabled=grey
        WaypointListRenderUtil.blitTintedScaledFolderIcon(direct, icon, iconX, iconY, iconW, iconH, tint);
    }

    /**
     * Draws the background, icon and label for the collapse distance row, to the left of the
     * slider, which draws itself elsewhere.
     */
    static void renderAdvancedCollapseDistanceRow(GuiGraphics direct, Font font, AbstractWidget groupCollapseDistanceSlider,
                                                  int detailsScrollLeft, int detailsScrollWidth, int mouseX, int mouseY,
                                                  Identifier collapseDistanceIcon) {
        if (direct == null || groupCollapseDistanceSlider == null || !groupCollapseDistanceSlider.visible) {
            return;
        }
        // A WaypointRangedFloatSlider that is not marked as an embedded row gets no row chrome;
        // other widget types always fall through.
        if (groupCollapseDistanceSlider instanceof WaypointRangedFloatSlider rangedSlider && !rangedSlider.isEmbeddedRow()) {
            return;
        }
        // The row is inset 10 px on each side of the scroll area; a width of 20 or less leaves
        // nothing to draw.
        int rowX = detailsScrollLeft + 10;
        int rowW = Math.max(0, detailsScrollWidth - 20);
        int rowY = groupCollapseDistanceSlider.getY();
        int rowH = groupCollapseDistanceSlider.getHeight();
        if (rowW <= 0 || rowH <= 0) {
            return;
        }
        // Hover uses inclusive edges, so the pixel at rowX + rowW still counts as inside.
        boolean hovered = mouseX >= rowX && mouseX <= rowX + rowW && mouseY >= rowY && mouseY <= rowY + rowH;
        UiStyle.drawRowBackground(direct, rowX, rowY, rowW, rowH, hovered, false, groupCollapseDistanceSlider.active);

        int iconSize = 16;
        int iconX = rowX + 10;
        int iconY = rowY + Math.max(0, (rowH - iconSize) / 2) - 1;
        WaypointListRenderUtil.blitTintedScaledIcon(direct, collapseDistanceIcon, iconX, iconY, iconSize, iconSize, 32, groupCollapseDistanceSlider.active ? 0xFF9AA0A8 : 0xFF6C727A);

        Component label = groupCollapseDistanceSlider.active
            ? Component.literal("Collapse Distance")
            : Component.literal("Collapse Distance").withStyle(ChatFormatting.GRAY);
        int textX = iconX + iconSize + 7;
        int textY = rowY + Math.max(0, (rowH - font.lineHeight) / 2) - 1;
        // The label must end 8 px before the slider's left edge. If it does not fit, it is cut by
        // pixel width and given an "..." suffix, and if not even the ellipsis fits, no label is
        // drawn.
        int textRightLimit = groupCollapseDistanceSlider.getX() - 8;
        int maxTextWidth = Math.max(0, textRightLimit - textX);
        if (font.width(label) <= maxTextWidth) {
            direct.drawString(font, label, textX, textY, 0xFFFFFFFF, false);
        } else if (maxTextWidth > font.width("...")) {
            String trimmed = font.plainSubstrByWidth(label.getString(), maxTextWidth - font.width("...")) + "...";
            direct.drawString(font, Component.literal(trimmed).withStyle(label.getStyle()), textX, textY, 0xFFFFFFFF, false);
        }
    }

    static void renderEyedropperButtonIcon(GuiGraphics direct, AbstractWidget colorEyedropperButton, Identifier eyedropperIcon) {
        if (direct == null || colorEyedropperButton == null || !colorEyedropperButton.visible) {
            return;
        }
        int ix = colorEyedropperButton.getX();
        int iy = colorEyedropperButton.getY();
        int iw = colorEyedropperButton.getWidth();
        int ih = colorEyedropperButton.getHeight();
        // The icon is the button's smaller side minus 4, kept between 10 and 16: an 18 px button
        // gets 14, and a 12 px button gets 10, which is wider than the inner area.
        int targetSize = Math.min(16, Math.max(10, Math.min(iw - 4, ih - 4)));
        // Math.max(0) pins an oversized icon to the button's top-left corner instead of letting it
        // start outside the button.
        int drawX = ix + Math.max(0, (iw - targetSize) / 2);
        int drawY = iy + Math.max(0, (ih - targetSize) / 2);
        WaypointListRenderUtil.blitTintedScaledIcon(direct, eyedropperIcon, drawX, drawY, targetSize, targetSize, 16, colorEyedropperButton.active ? 0xFFFFFFFF : 0xFF777777);
    }

    static void renderEyeToggleIcon(GuiGraphics direct, int drawX, int drawY, int size, boolean active, boolean open) {
        // The open flag chooses between the open and closed eye icons, and active only sets the
        // tint.
        Identifier icon = open
            ? PresetLibraryScreen.EYE_ICON
            : PresetLibraryScreen.EYE_CLOSED_ICON;
        int toggleColor = active ? 0xFF9AA0A8 : 0xFF6C727A;
        WaypointListRenderUtil.blitTintedScaledIcon(direct, icon, drawX, drawY, size, size, 16, toggleColor);
    }

    static void renderOpenLabelEditorIcon(GuiGraphics direct, Font font, AbstractWidget labelCustomizeButton, Identifier labelEditIcon, boolean largeLayout) {
        if (direct == null || labelCustomizeButton == null || !labelCustomizeButton.visible) {
            return;
        }
        // largeLayout uses the shorter "Edit Label" text.
        String labelText = largeLayout ? "Edit Label" : "Open Label Editor";
        int iconSize = 16;
        int gap = 6;
        int textWidth = font.width(labelText);
        int totalWidth = iconSize + gap + textWidth;
        // The icon, gap and text are centred as one group. When the group is wider than the
        // button, it starts at the button's left edge and runs past the right side.
        int startX = labelCustomizeButton.getX() + Math.max(0, (labelCustomizeButton.getWidth() - totalWidth) / 2);
        int iconY = labelCustomizeButton.getY() + Math.max(0, (labelCustomizeButton.getHeight() - iconSize) / 2);
        int iconTint = labelCustomizeButton.active ? 0xFFFFFFFF : 0xFF777777;
        WaypointListRenderUtil.blitTintedScaledIcon(direct, labelEditIcon, startX, iconY, iconSize, iconSize, 16, iconTint);
        // Text is nudged 1 px down from true vertical centre to line up with the icon.
        int textY = labelCustomizeButton.getY() + Math.max(0, (labelCustomizeButton.getHeight() - font.lineHeight) / 2) + 1;
        direct.drawString(font, Component.literal(labelText), startX + iconSize + gap, textY, iconTint, false);
    }

    // -------------------------------------------------------------------------
    // Clump / lock toggle icon helpers
    // -------------------------------------------------------------------------

    static void renderClumpToggleIcon(GuiGraphics direct, Identifier clumpIcon, int x, int y, int size, boolean active) {
        // Active and inactive tints match the other toggle icons drawn by this class.
        int tint = active ? 0xFF9AA0A8 : 0xFF6C727A;
        WaypointListRenderUtil.blitTintedScaledIcon(direct, clumpIcon, x, y, size, size, 32, tint);
    }

    static void renderLockToggleIcon(GuiGraphics direct, Identifier lockIcon, int x, int y, int size, boolean active) {
        int tint = active ? 0xFF9AA0A8 : 0xFF6C727A;
        WaypointListRenderUtil.renderLockIcon(direct, lockIcon, x, y, size, size, tint, 1.0f);
    }
}
