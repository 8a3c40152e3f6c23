/*
 * Draws a waypoint row's label, the optional hover distance, a strikethrough for hidden waypoints,
 * the drop-into arrow, and a lock or sharing marker on the right. renderLabelAndMarkers lays these
 * out from right to left. It reserves the marker slot first, fits the distance to the left of it,
 * and then shortens the label with an ellipsis to fit the width left from textX. Colours fade with
 * entryAnim through scaleAlpha, and sharing markers are drawn by renderSharedAccess.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ColorUtil;
import com.rennotec.client.Waypoint;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

final class WaypointListRowTextRenderer {
    private WaypointListRowTextRenderer() {
    }

    static void renderLabelAndMarkers(
            GuiGraphics guiGraphics,
            Font font,
            Waypoint waypoint,
            int textX,
            int rowRight,
            int drawY,
            float entryAnim,
            int listRowHeight,
            boolean showDropIntoRow,
            boolean isDropTarget,
            boolean showDropIntoIntentOnly,
            Identifier lockIconTexture,
            String hoverDistance
    ) {
        String label = WaypointListFormat.waypointLabel(waypoint, WaypointsClient.waypointManager);
        String sessionTag = "";
        int sessionTagColor = 0xFF7EDC98;
        String sendingTag = "";
        int sendingTagColor = 0xFF8FCBFF;
        float sendingTagAlpha = 1.0F;
        int lockRenderSize = 16;
        // The marker slot is a 16 pixel square that ends 8 pixels before the row's right edge and
        // is centred vertically in the row.
        int markerX = rowRight - (lockRenderSize + 8);
        int markerY = drawY + Math.max(0, (listRowHeight - lockRenderSize) / 2);
        SharedFolderVisuals.Access sharedAccess = SharedFolderVisuals.access(waypoint);
        // Sharing status takes priority over the lock: a waypoint with shared access never shows
        // the lock, so the slot holds at most one marker.
        boolean locked = sharedAccess == null && waypoint != null && waypoint.isLocked();
        boolean hasMarker = (locked && lockIconTexture != null) || sharedAccess != null;
        // The label stops 6 pixels before the row edge, or 6 pixels before the marker when one is
        // drawn.
        int labelRightLimit = rowRight - 6;
        if (hasMarker) {
            labelRightLimit = Math.min(labelRightLimit, markerX - 6);
        }
        // hoverDistance must be non-null, and an empty string means no distance. The distance is
        // right-aligned to the label limit and dropped when it would start left of textX. For
        // example, rowRight 300 with a marker gives markerX 276 and a limit of 270. A 40 pixel
        // distance then starts at 230, and the label's limit becomes 224.
        int distanceX = labelRightLimit - font.width(hoverDistance);
        boolean showDistance = !hoverDistance.isEmpty() && distanceX >= textX;
        if (showDistance) {
            labelRightLimit = distanceX - 6;
        }
        int tagWidth = sessionTag.isEmpty() ? 0 : font.width(" " + sessionTag);
        int sendingTagWidth = sendingTag.isEmpty() ? 0 : font.width(" " + sendingTag);
        // The widths of the suffix tags are reserved before the label is shortened. The available
        // width is clamped at zero when the markers and distance leave no room.
        label = WaypointListFormat.ellipsize(font, label, Math.max(0, labelRightLimit - textX - tagWidth - sendingTagWidth));
        boolean hidden = WaypointListRules.isHiddenInList(waypoint);
        int textColor = hidden ? 0xFF8FA0B3 : 0xFFE6E6E6;
        int labelY = drawY + 7;
        guiGraphics.drawString(font, Component.literal(label), textX, labelY, scaleAlpha(textColor, entryAnim), false);
        if (showDistance) {
            guiGraphics.drawString(font, Component.literal(hoverDistance), distanceX, labelY, scaleAlpha(textColor, entryAnim), false);
        }
        // Suffix tags start right after the shortened label, and each begins with a space.
        int suffixX = textX + font.width(label);
        if (!sessionTag.isEmpty()) {
            guiGraphics.drawString(font, Component.literal(" " + sessionTag), suffixX, labelY, scaleAlpha(sessionTagColor, entryAnim), false);
            suffixX += font.width(" " + sessionTag);
        }
        if (!sendingTag.isEmpty()) {
            guiGraphics.drawString(font, Component.literal(" " + sendingTag), suffixX, labelY, scaleAlpha(sendingTagColor, entryAnim * sendingTagAlpha), false);
        }
        if (hidden && label != null && !label.isEmpty()) {
            int labelW = font.width(label);
            int strikeY = labelY + Math.max(1, font.lineHeight / 2);
            int strikeX0 = textX;
            // The strike line is clipped to the label limit and drawn one pixel tall, about
            // halfway down the line height.
            int strikeX1 = Math.min(labelRightLimit, textX + labelW);
            if (strikeX1 > strikeX0) {
                guiGraphics.fill(strikeX0, strikeY, strikeX1, strikeY + 1, scaleAlpha(0xFF5A6068, entryAnim));
            }
        }
        // The arrow is pulled left of any marker, so the two never overlap.
        if (showDropIntoRow && isDropTarget && !showDropIntoIntentOnly) {
            int arrowX = rowRight - 10;
            if (hasMarker && arrowX > markerX - 10) {
                arrowX = markerX - 10;
            }
            guiGraphics.drawString(font, Component.literal(">"), arrowX, drawY + 7, scaleAlpha(0xFFB9E6C8, entryAnim), false);
        }
        if (locked && waypoint != null && lockIconTexture != null) {
            WaypointListRenderUtil.renderLockIcon(
                    guiGraphics,
                    lockIconTexture,
                    markerX,
                    markerY,
                    lockRenderSize,
                    lockRenderSize,
                    waypoint.getColor(),
                    entryAnim
            );
        } else if (sharedAccess != null && waypoint != null) {
            renderSharedAccess(guiGraphics, waypoint, sharedAccess, markerX, markerY, entryAnim);
        }
    }

    /**
     * The owner gets a fixed 16 pixel icon. Editor and viewer use SharingPeopleRow's icon and
     * native size for their role, and any access that is not OWNER or EDITOR is shown as Viewer.
     * The icon is centred in the 16 pixel slot, so a 12 pixel icon is offset by 2 each way. It is
     * tinted with the folder's colour at full alpha, faded by the row animation.
     */
    private static void renderSharedAccess(
            GuiGraphics graphics,
            Waypoint folder,
            SharedFolderVisuals.Access access,
            int markerX,
            int markerY,
            float alpha
    ) {
        Identifier icon;
        int nativeSize;
        if (access == SharedFolderVisuals.Access.OWNER) {
            icon = SharedFolderVisuals.OWNER_ICON;
            nativeSize = 16;
        } else {
            String role = access == SharedFolderVisuals.Access.EDITOR ? "Editor" : "Viewer";
            icon = SharingPeopleRow.permissionIcon(role);
            nativeSize = SharingPeopleRow.permissionIconSize(role);
        }
        int x = markerX + (16 - nativeSize) / 2;
        int y = markerY + (16 - nativeSize) / 2;
        int tint = scaleAlpha(0xFF000000 | (folder.getColor() & 0x00FFFFFF), alpha);
        WaypointListRenderUtil.blitTintedScaledIcon(
                graphics,
                icon,
                x,
                y,
                nativeSize,
                nativeSize,
                nativeSize,
                tint
        );
    }

    private static int scaleAlpha(int argb, float scale) {
        int a = ColorUtil.clampChannel(Math.round(((argb >>> 24) & 0xFF) * Mth.clamp(scale, 0.0F, 1.0F)));
        return (a << 24) | (argb & 0x00FFFFFF);
    }
}
