/*
 * Decides whether a waypoint counts as a shared folder, whether it gets the shared gradient and
 * what access the local player has, and blends colours for that gradient. A waypoint is shared
 * when it is a draft, is the local party folder, or is a folder the sharing service maps to
 * shared-folder info. Drafts count as shared but are excluded from the gradient.
 */
package com.rennotec.client.screen;

import com.rennotec.client.ColorUtil;
import com.rennotec.client.Waypoint;
import com.rennotec.client.compat.CompatId;
import com.rennotec.client.sharing.PartySyncService;
import com.rennotec.client.sharing.SharedFolderDraftService;
import com.rennotec.client.sharing.WaypointSharingService;

import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

final class SharedFolderVisuals {
    static final float GLINT_STRENGTH = 1.5F;
    static final Identifier OWNER_ICON = CompatId.of("rennotec", "textures/gui/icons/crown.png");
    /**
     * Colour that non-blue hues are washed toward in ultraGradientArgb.
     */
    private static final int ULTRA_BLUE = 0x586BFF;

    enum Access {
        OWNER,
        EDITOR,
        VIEWER
    }

    private SharedFolderVisuals() {
    }

    /**
     * && binds tighter than ||, so the null check guards only the last clause; isDraft and
     * isPartyFolder receive the waypoint as given, and isPartyFolder handles null itself.
     */
    static boolean isSharedFolder(Waypoint waypoint) {
        return SharedFolderDraftService.isDraft(waypoint)
                || isPartyFolder(waypoint)
                || waypoint != null
                && waypoint.getType() == Waypoint.Type.FOLDER
                && WaypointSharingService.get().sharedFolderFor(waypoint) != null;
    }

    static boolean usesSharedGradient(Waypoint waypoint) {
        if (SharedFolderDraftService.isDraft(waypoint)) {
            return false;
        }

        return isPartyFolder(waypoint)
                || waypoint != null
                && waypoint.getType() == Waypoint.Type.FOLDER
                && WaypointSharingService.get().sharedFolderFor(waypoint) != null;
    }

    /**
     * The party check runs before the sharing lookup: an owned party gives OWNER and otherwise
     * EDITOR. Unlike isPartyFolder, this check does not require the FOLDER type.
     */
    static Access access(Waypoint waypoint) {
        if (!isSharedFolder(waypoint)) {
            return null;
        }

        PartySyncService.Info party = PartySyncService.get().snapshot();
        if (waypoint != null && waypoint.getId().equals(party.localFolderId())) {
            return party.owned() ? Access.OWNER : Access.EDITOR;
        }

        WaypointSharingService sharing = WaypointSharingService.get();
        WaypointSharingService.SharedFolderInfo folder = sharing.sharedFolderFor(waypoint);

        // Reaching here without shared-folder info means the waypoint qualified as a draft, which
        // is treated as owned.
        if (folder == null || folder.owned()) {
            return Access.OWNER;
        }

        return sharing.canEditFolder(folder) ? Access.EDITOR : Access.VIEWER;
    }

    private static boolean isPartyFolder(Waypoint waypoint) {
        if (waypoint == null || waypoint.getType() != Waypoint.Type.FOLDER) {
            return false;
        }

        String folderId = PartySyncService.get().snapshot().localFolderId();
        return waypoint.getId().equals(folderId);
    }

    /**
     * Alpha is kept and position is clamped to 0..1; brightness is scaled by 0.88 at position 0 up
     * to 1.04 plus 0.025 at position 1, so a value of 0.5 becomes 0.44 at the start and 0.545 at
     * the end.
     */
    static int ultraGradientArgb(int argb, float position) {
        int alpha = argb >>> 24 & 0xFF;
        float[] hsv = ColorUtil.rgbToHsv(argb & 0x00FFFFFF);
        float t = Mth.clamp(position, 0.0F, 1.0F);
        float value = Mth.clamp(hsv[2] * (0.88F + t * 0.16F) + t * 0.025F, 0.0F, 1.0F);
        int body = ColorUtil.hsvToRgb(hsv[0], hsv[1], value);

        // Hues between 0.48 and 0.70 of the circle (about 173° to 252°; rgbToHsv gives degrees)
        // with saturation above 0.25 blend toward 0x101B98. The blend is 95% at position 0 and
        // fades to none at 1.
        float hue = hsv[0] / 360.0F;
        if (hue >= 0.48F && hue <= 0.70F && hsv[1] > 0.25F) {
            float shade = 0.95F * (float) Math.pow(1.0F - t, 0.85);
            return alpha << 24 | mixRgb(body, 0x101B98, shade);
        }

        // Other hues are washed toward ULTRA_BLUE by 86% at position 0, about 39% at 0.5 and 8% at
        // 1.
        float wash = 0.08F + 0.78F * (float) Math.pow(1.0F - t, 1.35);
        return alpha << 24 | mixRgb(body, ULTRA_BLUE, wash);
    }

    /**
     * Linear per-channel blend that returns only 24-bit RGB, so callers OR the alpha back in;
     * mixing 0xFF0000 with 0x0000FF at 0.25 gives red 191 and blue 64, or 0xBF0040.
     */
    private static int mixRgb(int source, int target, float amount) {
        float clamped = Mth.clamp(amount, 0.0F, 1.0F);
        float inverse = 1.0F - clamped;
        int red = Math.round((source >> 16 & 0xFF) * inverse + (target >> 16 & 0xFF) * clamped);
        int green = Math.round((source >> 8 & 0xFF) * inverse + (target >> 8 & 0xFF) * clamped);
        int blue = Math.round((source & 0xFF) * inverse + (target & 0xFF) * clamped);
        return red << 16 | green << 8 | blue;
    }
}
