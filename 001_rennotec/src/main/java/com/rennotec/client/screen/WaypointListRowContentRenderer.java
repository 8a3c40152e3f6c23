/*
 * Lays out one row's content from left to right. Text x starts at rowLeft plus inner padding plus
 * indent*14, and each stage draws and returns the x where the next stage begins: first the folder
 * or group prefix, then the waypoint icon, then the label and markers, bounded on the right by
 * rowRight. Per-waypoint icon lookups arrive as function parameters. The block id and custom icon
 * file lookups are passed on as suppliers rather than computed here.
 */
package com.rennotec.client.screen;

import com.rennotec.client.ModConfig;
import com.rennotec.client.Waypoint;
import com.rennotec.client.label.compose.IconElement;

import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.Identifier;

/**
 * Row content renderer for container prefixes, icons and text.
 */
@Environment(EnvType.CLIENT)
final class WaypointListRowContentRenderer {
    private WaypointListRowContentRenderer() {
    }

    static void render(GuiGraphics guiGraphics,
                       Font font,
                       ListEntry entry,
                       int rowLeft,
                       int rowRight,
                       int drawY,
                       int listRowHeight,
                       int listInnerPadding,
                       int bg,
                       float entryAnim,
                       boolean filterActive,
                       Set<String> foldedFolderIds,
                       Set<String> closingFolderIds,
                       Set<String> foldedGroupIds,
                       Set<String> closingGroupIds,
                       boolean showDropIntoRow,
                       boolean isDropTarget,
                       boolean showDropIntoIntentOnly,
                       int folderIconTextGap,
                       BiFunction<String, Boolean, Identifier> folderIconTexture,
                       Function<Waypoint, IconElement.Source> rowIconSource,
                       Function<Waypoint, String> rowBlockIconId,
                       Function<Waypoint, String> rowCustomIconFile,
                       ModConfig cfg,
                       Identifier lockIconTexture,
                       String hoverDistance) {
        // Uses the same 14 px per level as the background stripe, so the text sits to the right of
        // its stripe.
        int indentPixels = entry.indent * 14;
        int textX = rowLeft + listInnerPadding + indentPixels;

        // Returns the x after any container prefix; the icon renderer starts from that value.
        textX = WaypointListContainerPrefixRenderer.renderPrefix(
                guiGraphics,
                font,
                entry,
                textX,
                drawY,
                listRowHeight,
                filterActive,
                foldedFolderIds,
                closingFolderIds,
                foldedGroupIds,
                closingGroupIds,
                showDropIntoRow,
                isDropTarget,
                entryAnim,
                folderIconTextGap,
                folderIconTexture
        );

        Waypoint waypoint = entry.waypoint;
        // The icon source is resolved here for every row. The block id and custom file are
        // resolved inside the icon renderer.
        IconElement.Source iconSource = rowIconSource.apply(waypoint);
        // Returns the x after the icon. Capitalization stays off when the config is null.
        textX = WaypointListRowIconRenderer.renderPrefix(
                guiGraphics,
                font,
                waypoint,
                iconSource,
                () -> rowBlockIconId.apply(waypoint),
                () -> rowCustomIconFile.apply(waypoint),
                textX,
                drawY,
                listRowHeight,
                bg,
                entryAnim,
                cfg != null && cfg.initialAlwaysCapitalize
        );

        // rowRight is the content edge given by the caller, 24 px short of the row on the map
        // panel, where the lock texture is also null.
        WaypointListRowTextRenderer.renderLabelAndMarkers(
                guiGraphics,
                font,
                waypoint,
                textX,
                rowRight,
                drawY,
                entryAnim,
                listRowHeight,
                showDropIntoRow,
                isDropTarget,
                showDropIntoIntentOnly,
                lockIconTexture,
                hoverDistance
        );
    }
}
