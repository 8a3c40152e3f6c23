/*
 * Draws the floating preview that follows the cursor while rows of the waypoint list are dragged.
 * renderScreenPreview is the entry point: it returns early when the graphics, entry or waypoint is
 * missing, and draws only a count badge for multi-row drags. Otherwise it shortens the label and
 * calls renderPreview. renderPreview computes one PreviewLayout and then draws the frame, colour
 * stripe, header prefix, icon, label and optional invalid border in that order, carrying a running
 * text x from step to step. The caller supplies the visibility checks and custom-icon drawing
 * through the two functional interfaces.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointIcons;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.label.compose.IconElement;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

final class WaypointListDragPreviewRenderer {
    private WaypointListDragPreviewRenderer() {
    }

    /**
     * Draws a square badge centred on the cursor. Its side is the text width plus 10, with a
     * minimum of 18. For example, if "x3" measures 12px the side is max(18, 22) = 22, so the badge
     * starts 11px left of and above the cursor. The background turns red when showInvalid is set,
     * and the outline colour is the same in both cases.
     */
    static void renderMultiBadge(GuiGraphics guiGraphics, Font font, double mouseX, double mouseY,
            int count, boolean showInvalid) {
        String badge = "x" + count;
        int badgeSize = Math.max(18, font.width(badge) + 10);
        int badgeX = (int) Math.round(mouseX - badgeSize / 2.0);
        int badgeY = (int) Math.round(mouseY - badgeSize / 2.0);
        int badgeBg = showInvalid ? 0xFF6A2A2A : 0xFF2B3C4F;
        guiGraphics.fill(badgeX, badgeY, badgeX + badgeSize, badgeY + badgeSize, badgeBg);
        GuiCompat.renderOutline(guiGraphics, badgeX, badgeY, badgeSize, badgeSize, 0xFF7FA9D4);
        // The Math.max(0, ...) keeps the text from starting above the badge when the font is
        // taller than the badge; the +1 is a small downward nudge.
        int textY = badgeY + Math.max(0, (badgeSize - font.lineHeight) / 2) + 1;
        guiGraphics.drawCenteredString(font, Component.literal(badge), badgeX + badgeSize / 2, textY, 0xFFE6F1FF);
    }

    /**
     * Computes the preview's size and position. The width is the row content (padding plus 14px
     * per indent level), the header prefix, 18px for an icon, the label and 10px of slack, with a
     * minimum of 80. For example, padding 4 and indent 2 give contentX 32. A folder header with
     * button 12 and gap 4 adds 16, and an icon adds 18, so extra is 34. With a 50px label the
     * width is 32 + 34 + 50 + 10 = 126.
     */
    static PreviewLayout layout(Font font, double mouseX, double mouseY, double dragClickOffsetX,
            double dragClickOffsetY, int listWidth, int listInnerPadding, int listRowHeight, int indent,
            String label, boolean folderHeader, boolean groupHeader, boolean hasIcon, int folderFoldButtonW,
            int folderIconTextGap, int groupFoldButtonW) {
        int indentPixels = indent * 14;
        int labelW = font.width(label);
        int contentX = listInnerPadding + indentPixels;
        int extra = 0;
        if (folderHeader) {
            extra += folderFoldButtonW + folderIconTextGap;
        } else if (groupHeader) {
            extra += groupFoldButtonW;
        }
        if (hasIcon) {
            extra += 18;
        }
        int previewW = Math.max(80, contentX + extra + labelW + 10);
        // Keep the grab point inside the preview so the cursor stays over it.
        int clampOffsetX = (int) Math.min(dragClickOffsetX, Math.max(6, previewW - 6));
        int previewX = (int) Math.round(mouseX - clampOffsetX);
        int previewY = (int) Math.round(mouseY - dragClickOffsetY);
        // The preview height is always one list row. textX is absolute, so indentation shifts all
        // content to the right.
        return new PreviewLayout(indentPixels, previewX, previewY, previewW, listRowHeight, previewX + contentX);
    }

    /**
     * The shadow is filled first and offset by 2px, so the translucent body covers all of it
     * except a strip along the right and bottom edges. The 1px top and bottom lines go on last.
     */
    static void renderFrame(GuiGraphics guiGraphics, int previewX, int previewY, int previewW, int previewH) {
        guiGraphics.fill(previewX + 2, previewY + 2, previewX + previewW + 2, previewY + previewH + 2, 0x66000000);
        guiGraphics.fill(previewX, previewY, previewX + previewW, previewY + previewH, 0xCC1B232B);
        guiGraphics.fill(previewX, previewY, previewX + previewW, previewY + 1, 0x805D86A8);
        guiGraphics.fill(previewX, previewY + previewH - 1, previewX + previewW, previewY + previewH, 0x805D86A8);
    }

    /**
     * The stripe is a 2px vertical bar inset 4px at the top and bottom and placed after the
     * indentation. OR-ing in a full alpha makes it opaque and ignores any alpha bits in colorRgb.
     */
    static void renderStripe(GuiGraphics guiGraphics, int previewX, int previewY, int previewH,
            int indentPixels, int colorRgb) {
        int stripeX0 = previewX + 2 + indentPixels;
        int stripeColor = 0xFF000000 | (colorRgb & 0xFFFFFF);
        guiGraphics.fill(stripeX0, previewY + 4, stripeX0 + 2, previewY + previewH - 4, stripeColor);
    }

    static void renderGroupGlyph(GuiGraphics guiGraphics, Font font, int textX, int previewY) {
        guiGraphics.drawString(font, Component.literal(">"), textX, previewY + 7, 0xFFB8B8B8, false);
    }

    /**
     * The icon is a square whose side equals the fold button width, capped at previewH - 6 and
     * never below 1, centred vertically. Shared folders use the gradient blit; all other folders
     * use the plain tinted blit.
     */
    static void renderFolderIcon(GuiGraphics guiGraphics, Identifier icon, int textX, int previewY,
            int previewH, int foldButtonW, int tintArgb, boolean sharedFolder) {
        int iconW = Math.max(1, Math.min(foldButtonW, previewH - 6));
        int iconH = iconW;
        int iconX = textX + 1;
        int iconY = previewY + (previewH - iconH) / 2;
        if (sharedFolder) {
            WaypointListRenderUtil.blitSharedFolderGradientIcon(guiGraphics, icon, iconX, iconY,
                    iconW, iconH, tintArgb);
        } else {
            WaypointListRenderUtil.blitTintedScaledFolderIcon(guiGraphics, icon, iconX, iconY,
                    iconW, iconH, tintArgb);
        }
    }

    /**
     * Returns the x where the next element starts: past the fold button and gap for folders, past
     * the group fold width for groups, and unchanged otherwise. These widths must match the ones
     * layout adds, or the label would run past previewW.
     */
    static int renderHeaderPrefix(GuiGraphics guiGraphics, Font font, PreviewLayout layout,
            boolean folderHeader, boolean groupHeader, Identifier folderIcon, int folderTintArgb,
            boolean sharedFolder, int folderFoldButtonW, int folderIconTextGap, int groupFoldButtonW) {
        int textX = layout.textX();
        if (folderHeader) {
            renderFolderIcon(guiGraphics, folderIcon, textX, layout.previewY(), layout.previewH(),
                    folderFoldButtonW, folderTintArgb, sharedFolder);
            return textX + folderFoldButtonW + folderIconTextGap;
        }
        if (groupHeader) {
            renderGroupGlyph(guiGraphics, font, textX, layout.previewY());
            return textX + groupFoldButtonW;
        }
        return textX;
    }

    /**
     * Draws a 14px box centred vertically, with a faint fill and an opaque outline in the row
     * colour. A null letter is drawn as an empty string.
     */
    static void renderInitialBox(GuiGraphics guiGraphics, Font font, String letter, int textX, int previewY,
            int previewH, int colorRgb) {
        String drawLetter = letter != null ? letter : "";
        int boxSize = 14;
        int boxX = textX;
        int boxY = previewY + Math.max(0, (previewH - boxSize) / 2);
        guiGraphics.fill(boxX, boxY, boxX + boxSize, boxY + boxSize, 0x20101010);
        int outlineColor = 0xFF000000 | (colorRgb & 0xFFFFFF);
        GuiCompat.renderOutline(guiGraphics, boxX, boxY, boxSize, boxSize, outlineColor);
        int ly = boxY + Math.max(0, (boxSize - font.lineHeight) / 2) + 1;
        guiGraphics.drawCenteredString(font, Component.literal(drawLetter), boxX + boxSize / 2, ly, 0xFFFFFFFF);
    }

    static void renderLabel(GuiGraphics guiGraphics, Font font, String label, int textX, int previewY) {
        guiGraphics.drawString(font, Component.literal(label), textX, previewY + 7, 0xFFE6E6E6, false);
    }

    /**
     * Any exception thrown while drawing the icon is swallowed, so the label and border that
     * follow are still drawn.
     */
    static void renderBlockIconIfVisible(GuiGraphics guiGraphics, String iconId, int iconX, int iconY,
            boolean fullyVisible) {
        if (fullyVisible) {
            try {
                WaypointIcons.renderIcon(guiGraphics, iconId, iconX, iconY);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Recolours only the top and bottom 1px lines, drawing over the frame's blue ones. No side
     * borders are drawn.
     */
    static void renderInvalidBorder(GuiGraphics guiGraphics, int previewX, int previewY, int previewW, int previewH) {
        int border = 0xFF7A2A2A;
        guiGraphics.fill(previewX, previewY, previewX + previewW, previewY + 1, border);
        guiGraphics.fill(previewX, previewY + previewH - 1, previewX + previewW, previewY + previewH, border);
    }

    static void renderPreview(GuiGraphics guiGraphics, Font font, double mouseX, double mouseY,
            ListEntry entry, boolean showInvalid, double dragClickOffsetX, double dragClickOffsetY,
            int listWidth, int listInnerPadding, int listRowHeight, String label,
            IconElement.Source rowIconSource,
            Supplier<String> blockIconId, Supplier<String> customIconFile, Identifier folderOpenIcon,
            int folderFoldButtonW, int folderIconTextGap, int groupFoldButtonW,
            RectVisibility rectVisibility, CustomIconRenderer customIconRenderer) {
        Waypoint waypoint = entry.waypoint;
        // The three flags compare against different constants, so at most one is true. Any other
        // source draws no icon and reserves no icon width in layout.
        boolean showInitial = rowIconSource == IconElement.Source.FIRST_LETTER;
        boolean showIcon = rowIconSource == IconElement.Source.BLOCK;
        boolean showCustomIcon = rowIconSource == IconElement.Source.CUSTOM;
        PreviewLayout layout = layout(font, mouseX, mouseY, dragClickOffsetX, dragClickOffsetY,
                listWidth, listInnerPadding, listRowHeight, entry.indent, label, entry.folderHeader,
                entry.groupHeader, showInitial || showIcon || showCustomIcon,
                folderFoldButtonW, folderIconTextGap, groupFoldButtonW);
        renderFrame(guiGraphics, layout.previewX(), layout.previewY(), layout.previewW(), layout.previewH());
        renderStripe(guiGraphics, layout.previewX(), layout.previewY(), layout.previewH(),
                layout.indentPixels(), waypoint.getColor());
        // The folder tint is the waypoint colour made opaque and then brightened by 0.20.
        int textX = renderHeaderPrefix(guiGraphics, font, layout, entry.folderHeader, entry.groupHeader,
                folderOpenIcon,
                WaypointListRules.brightenColor(0xFF000000 | (waypoint.getColor() & 0xFFFFFF), 0.20f),
                SharedFolderVisuals.usesSharedGradient(waypoint), folderFoldButtonW,
                folderIconTextGap, groupFoldButtonW);
        if (showInitial) {
            ModConfig cfg = WaypointsClient.getConfig();
            String letter = waypoint.getFirstLetterOrW();
            // Capitalisation applies only when the config is loaded and its flag is set.
            // Locale.ROOT avoids locale-specific case mappings such as the Turkish dotted i.
            if (cfg != null && cfg.initialAlwaysCapitalize && letter != null && !letter.isEmpty()) {
                letter = letter.toUpperCase(Locale.ROOT);
            }
            if (letter == null) {
                letter = "";
            }
            renderInitialBox(guiGraphics, font, letter, textX, layout.previewY(),
                    layout.previewH(), waypoint.getColor());
            // Each icon branch advances 18px, which matches the 18px layout reserved, so the label
            // lands where the width calculation expects.
            textX += 18;
        } else if (showIcon) {
            int iconX = textX;
            int iconY = layout.previewY() + 3;
            // The block icon is drawn only when its whole 16x16 rect passes the caller's test. A
            // null test counts as not visible. The icon id supplier is called only in that case.
            boolean fullyVisible = rectVisibility != null
                    && rectVisibility.fullyInside(iconX, iconY, 16, 16);
            if (fullyVisible) {
                renderBlockIconIfVisible(guiGraphics, blockIconId.get(), iconX, iconY, true);
            }
            textX += 18;
        } else if (showCustomIcon) {
            // When no renderer is given, nothing is drawn here but the 18px slot is still skipped.
            if (customIconRenderer != null) {
                customIconRenderer.render(guiGraphics, customIconFile.get(),
                        textX, layout.previewY() + 3, 16, 16);
            }
            textX += 18;
        }
        renderLabel(guiGraphics, font, label, textX, layout.previewY());
        // Drawn last so the red lines cover the frame's top and bottom lines.
        if (showInvalid) {
            renderInvalidBorder(guiGraphics, layout.previewX(), layout.previewY(),
                    layout.previewW(), layout.previewH());
        }
    }

    static void renderScreenPreview(GuiGraphics guiGraphics, Font font,
            double mouseX, double mouseY, ListEntry entry, boolean multiDragging, boolean showInvalid,
            int dragSelectionCount, double dragClickOffsetX, double dragClickOffsetY,
            int listWidth, int listInnerPadding, int listRowHeight,
            Supplier<IconElement.Source> rowIconSource,
            Supplier<String> blockIconId, Supplier<String> customIconFile, Identifier folderOpenIcon,
            int folderFoldButtonW, int folderIconTextGap, int groupFoldButtonW,
            RectVisibility rectVisibility, CustomIconRenderer customIconRenderer) {
        if (guiGraphics == null || entry == null || entry.waypoint == null) {
            return;
        }
        if (multiDragging) {
            renderMultiBadge(guiGraphics, font, mouseX, mouseY, dragSelectionCount, showInvalid);
            return;
        }
        Waypoint waypoint = entry.waypoint;
        String label = WaypointListFormat.waypointLabel(waypoint, WaypointsClient.waypointManager);
        // The label limit is listWidth - 40, capped at 240: a 200px list allows 160px and a 400px
        // list allows 240px. The label is shortened before layout, so the preview width uses the
        // shortened text.
        int maxLabelW = Math.min(listWidth - 40, 240);
        label = WaypointListFormat.ellipsize(font, label, maxLabelW);
        // The icon-source supplier is read only for single-row drags, once per call.
        IconElement.Source rowIconSourceValue = rowIconSource.get();
        renderPreview(guiGraphics, font, mouseX, mouseY, entry, showInvalid, dragClickOffsetX,
                dragClickOffsetY, listWidth, listInnerPadding, listRowHeight, label, rowIconSourceValue,
                blockIconId, customIconFile, folderOpenIcon,
                folderFoldButtonW, folderIconTextGap, groupFoldButtonW, rectVisibility, customIconRenderer);
    }

    @FunctionalInterface
    interface RectVisibility {
        /**
         * The caller decides which area counts; a false result suppresses the block icon.
         */
        boolean fullyInside(int x, int y, int width, int height);
    }

    @FunctionalInterface
    interface CustomIconRenderer {
        void render(GuiGraphics guiGraphics, String file, int x, int y, int width, int height);
    }

    /**
     * indentPixels and textX are derived values. textX is the absolute x where content after the
     * indentation starts.
     */
    record PreviewLayout(int indentPixels, int previewX, int previewY, int previewW, int previewH, int textX) {
    }
}
