/*
 * Draws the icon element of a laid-out label composition. draw returns early unless the layout
 * holds an IconElement, then takes one of two paths: it fits an uploaded custom image into the 16
 * px icon slot, or it resolves an icon id to an item stack or texture and renders that. Both paths
 * push the pose matrix, translate to the layout's drawX/drawY, scale by contentScale, draw in
 * local 16-unit space and pop again. For default-block icons, resolveIconId picks the id from the
 * composer preview flag, the majority block of a clump (defaultClumpIconId), the waypoint's stored
 * id or the block in the world at the waypoint.
 */
package com.rennotec.render;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ClumpData;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointIcons;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.label.CustomIcons;
import com.rennotec.client.label.compose.IconElement;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class LabelCompositionIconDraw {
    private LabelCompositionIconDraw() {
    }

    static void draw(GuiGraphics gg,
                     Minecraft mc,
                     LabelCompositionRenderer.CompositionElementLayout cel,
                     Waypoint wp,
                     int textArgb,
                     boolean composerPreview) {
        if (cel == null || !(cel.element instanceof IconElement)) return;
        IconElement ie = (IconElement) cel.element;

        if (ie.source == IconElement.Source.CUSTOM) {
            // A custom icon file that does not resolve to a texture draws nothing at all, with no
            // fallback.
            Identifier custom = CustomIcons.resolve(ie.customIconFile);
            if (custom == null) return;
            int[] sz = CustomIcons.pixelSize(ie.customIconFile);
            // Preserve the uploaded aspect ratio (wide icons stay wide, tall icons stay tall)
            // while fitting the largest dimension to the 16 logical-px base icon slot.
            int srcW = sz != null ? Math.max(1, sz[0]) : 16;
            int srcH = sz != null ? Math.max(1, sz[1]) : 16;
            // Worked example: a 32x16 upload gives s = min(0.5, 1) = 0.5, so it displays at 16x8
            // with offX 0 and offY 4, centred vertically in the slot. Without size info, 16x16 is
            // assumed, which gives s = 1.
            float s = Math.min(16 / (float) srcW, 16 / (float) srcH);
            int dispW = Math.max(1, Math.round(srcW * s));
            int dispH = Math.max(1, Math.round(srcH * s));
            int offX = Math.round((16 - dispW) * 0.5f);
            int offY = Math.round((16 - dispH) * 0.5f);
            GuiCompat.pose(gg).pushMatrix();
            GuiCompat.pose(gg).translate(cel.drawX, cel.drawY);
            GuiCompat.pose(gg).scale(cel.contentScale, cel.contentScale);
            // The full source region (0,0 to srcW,srcH) is stretched to dispW x dispH, and the
            // texture size passed equals the source size, so the whole image is used once, tinted
            // by textArgb.
            GuiCompat.blit(gg, custom, offX, offY, 0f, 0f,
                    dispW, dispH, srcW, srcH, srcW, srcH,
                    textArgb);
            // Must pair with the pushMatrix above, so that the translate and scale do not leak
            // into later drawing.
            GuiCompat.pose(gg).popMatrix();
            return;
        }

        String iconId = resolveIconId(ie, wp, mc, composerPreview);
        ItemStack st = WaypointIcons.stack(iconId);
        // A texture is looked up only when the id has no item stack, so at most one of st and tex
        // is set.
        Identifier tex = st == null ? WaypointIcons.texture(iconId) : null;
        // Unknown ids fall back to grass_block, tried first as a stack and then as a texture. If
        // that also fails, nothing is drawn.
        if (tex == null && st == null) {
            st = WaypointIcons.stack("minecraft:grass_block");
            if (st == null) tex = WaypointIcons.texture("minecraft:grass_block");
        }
        if (st == null && tex == null) return;

        GuiCompat.pose(gg).pushMatrix();
        GuiCompat.pose(gg).translate(cel.drawX, cel.drawY);
        GuiCompat.pose(gg).scale(cel.contentScale, cel.contentScale);
        if (st != null) {
            // Items take only the alpha byte of textArgb. For example, 0x80FFFFFF gives iconAlpha
            // 128 and leaves the item's own colours untouched.
            int iconAlpha = textArgb >>> 24 & 255;
            WaypointLabelGraphics.renderItemWithAlpha(gg, mc, st, 0, 0, iconAlpha);
        } else {
            // Textures are drawn at the full 16x16 slot with nearest sampling, tinted by the whole
            // textArgb.
            WaypointLabelGraphics.blitNearest(gg, mc, tex, 0, 0, 16, 16, textArgb);
        }
        GuiCompat.pose(gg).popMatrix();
    }

    /**
     * Picks the icon id in this order: an explicit non-default id, the composer preview id, the
     * clump majority block, the waypoint's remembered id, the item of the block at the waypoint,
     * then "rennotec:default_block".
     */
    private static String resolveIconId(IconElement ie,
                                        Waypoint wp,
                                        Minecraft mc,
                                        boolean composerPreview) {
        String requested = ie != null ? ie.iconId : null;
        // An id that is not the default-block marker is used as given. When it is null or blank,
        // the result becomes grass_block.
        if (!WaypointIcons.isDefaultBlockIcon(requested)) {
            return requested == null || requested.isBlank() ? "minecraft:grass_block" : requested;
        }
        if (composerPreview) return WaypointIcons.defaultBlockPreviewIconId();
        String clumpMajority = defaultClumpIconId(wp, mc);
        if (clumpMajority != null && !clumpMajority.isBlank()) return clumpMajority;
        String rememberedIconId = wp != null ? wp.getIconId() : null;
        if (!WaypointIcons.isDefaultBlockIcon(rememberedIconId)) return rememberedIconId;
        // Without a waypoint position or a loaded level, the world block cannot be read, so the
        // default marker id is returned.
        if (wp == null || wp.getPosition() == null || mc == null || mc.level == null) {
            return "rennotec:default_block";
        }
        try {
            // Unloaded chunks are not read. The default id is returned instead.
            if (!mc.level.hasChunkAt(wp.getPosition())) return "rennotec:default_block";
            Item item = mc.level.getBlockState(wp.getPosition()).getBlock().asItem();
            if (item == null || item == Items.AIR) return "rennotec:default_block";
            Identifier id = BuiltInRegistries.ITEM.getKey(item);
            return id == null ? "rennotec:default_block" : id.toString();
        } catch (Exception ignored) {
            return "rennotec:default_block";
        }
    }

    /**
     * Returns the item id that occurs most often among the blocks at the clump's member positions.
     * Returns null for non-clump waypoints, for clumps without data, or when no member block maps
     * to a non-air item.
     */
    private static String defaultClumpIconId(Waypoint wp, Minecraft mc) {
        if (wp == null || wp.getType() != Waypoint.Type.CLUMP || mc == null || mc.level == null || WaypointsClient.waypointManager == null) {
            return null;
        }
        ClumpData data = WaypointsClient.waypointManager.getClumpData(wp.getId());
        if (data == null || data.getMembersByPos().isEmpty()) return null;
        Map<String, Integer> counts = new HashMap<>();
        for (ClumpData.Member member : data.getMembersByPos().values()) {
            if (member == null || member.pos() == null) continue;
            try {
                Item item = mc.level.getBlockState(member.pos()).getBlock().asItem();
                if (item == null || item == Items.AIR) continue;
                Identifier id = BuiltInRegistries.ITEM.getKey(item);
                // Each member position counts once per item id. Positions whose block has no item
                // form (air) are not counted.
                if (id != null) counts.merge(id.toString(), 1, Integer::sum);
            } catch (Exception ignored) {
            }
        }
        String best = null;
        int bestCount = -1;
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            // The strict > keeps the first entry seen on a tie, and that depends on HashMap
            // iteration order. For example, with two stone and two dirt members, either id can
            // win.
            if (entry.getValue() > bestCount) {
                best = entry.getKey();
                bestCount = entry.getValue();
            }
        }
        return best;
    }
}
