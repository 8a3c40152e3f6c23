/*
 * Shows who last edited the selected waypoint when it sits inside a shared folder or is a
 * transient party waypoint. The editor appears as a small player face left of the name field, with
 * a tooltip giving the editor and the action. applyNameLayout moves the name field right to make
 * room. render draws the face in that gap, and renderTooltip hit-tests the same square. Every call
 * looks up the attribution again; when there is none, the name field is left untouched.
 */
package com.rennotec.client.screen;

import com.rennotec.client.Waypoint;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.sharing.PartySyncService;
import com.rennotec.client.sharing.SharingEditAttribution;
import com.rennotec.client.sharing.WaypointSharingService;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

final class WaypointSharingAttributionPresenter {
    private static final int FACE_SIZE = 18;
    /**
     * 24 pixels: the 18-pixel face plus a 6-pixel gap before the name field.
     */
    private static final int NAME_INSET = FACE_SIZE + 6;

    private WaypointSharingAttributionPresenter() {}

    /**
     * The field starts from the base name layout, shifted by the inset, and its width never drops
     * below 40.
     */
    static void applyNameLayout(WaypointListScreen screen) {
        if (screen == null || screen.nameField == null || attribution(screen) == null) return;
        WaypointDetailsActionLayout.NameFieldLayout base = baseNameLayout(screen);
        screen.nameField.setX(base.x() + NAME_INSET);
        screen.nameField.setWidth(Math.max(40, base.width() - NAME_INSET));
    }

    static void render(WaypointListScreen screen, GuiGraphics graphics) {
        SharingEditAttribution.Attribution attribution = attribution(screen);
        if (attribution == null || screen.nameField == null || !screen.nameField.visible) return;
        // The layout is reapplied before drawing, so the face lines up with the field's current
        // position.
        applyNameLayout(screen);
        int x = screen.nameField.getX() - NAME_INSET;
        // Centres the face on the field. For example, a 20-pixel field gives an offset of 1, and a
        // field shorter than 18 gives 0.
        int y = screen.nameField.getY() + Math.max(0, (screen.nameField.getHeight() - FACE_SIZE) / 2);
        SharePlayerFace.render(graphics, attribution.editor(), x, y, FACE_SIZE);
    }

    static boolean renderTooltip(WaypointListScreen screen, GuiGraphics graphics,
                                 int mouseX, int mouseY, int tooltipMouseX, int tooltipMouseY) {
        SharingEditAttribution.Attribution attribution = attribution(screen);
        if (attribution == null || screen.nameField == null || !screen.nameField.visible) return false;
        int left = screen.nameField.getX() - NAME_INSET;
        int top = screen.nameField.getY() + Math.max(0, (screen.nameField.getHeight() - FACE_SIZE) / 2);
        int right = left + FACE_SIZE;
        int bottom = top + FACE_SIZE;
        // The bounds are inclusive on every side, so the hit area is 19 pixels square, one more
        // than the face.
        if (mouseX < left || mouseX > right || mouseY < top || mouseY > bottom) return false;
        GuiCompat.tooltip(graphics,
                Component.literal(attribution.editor() + " — " + attribution.action()),
                tooltipMouseX, tooltipMouseY);
        return true;
    }

    private static WaypointDetailsActionLayout.NameFieldLayout baseNameLayout(WaypointListScreen screen) {
        boolean bulkEditing = screen.currentBulkEditCollection() != null;
        Waypoint.Type type = screen.selected != null ? screen.selected.getType() : null;
        // Coordinates count as shown when not bulk editing and the type is absent, normal or
        // clump; groups and folders are flagged separately.
        boolean showCoords = !bulkEditing && (type == null
                || type == Waypoint.Type.NORMAL || type == Waypoint.Type.CLUMP);
        boolean groupOrFolder = type == Waypoint.Type.GROUP || type == Waypoint.Type.FOLDER;
        return WaypointDetailsActionLayout.nameFieldLayout(
                screen.detailsLeft, screen.detailsWidth, screen.baseNameFieldX,
                screen.baseNameFieldW, screen.nameField.getX(), showCoords, groupOrFolder,
                screen.xField != null);
    }

    private static SharingEditAttribution.Attribution attribution(WaypointListScreen screen) {
        // Multi-selection or no selection gets no attribution.
        if (screen == null || screen.selected == null || screen.multiSelectedIds.size() > 1) return null;
        String id = screen.selected.getId();
        WaypointSharingService.SharedFolderInfo folder =
                WaypointSharingService.get().containingSharedFolderFor(screen.selected);
        // A waypoint counts as a member when it is inside a shared folder but is not that folder's
        // own root.
        boolean durableMember = folder != null && !id.equals(folder.localFolderId());
        PartySyncService.Info party = PartySyncService.get().snapshot();
        // A party waypoint needs a present party, must not be the party's root folder, and must be
        // among the transient party ids.
        boolean partyMember = party.present() && !id.equals(party.localFolderId())
                && PartySyncService.get().transientWaypointIds().contains(id);
        if (!durableMember && !partyMember) return null;
        return SharingEditAttribution.get(id);
    }
}
