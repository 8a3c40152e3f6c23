package com.rennotec.client;

import java.util.List;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_265;

/**
 * Vertical anchor for waypoint text above its block model's <em>rendered</em> (raised) top,
 * derived from the same local AABB used by block highlights.
 */
@Environment(EnvType.CLIENT)
public final class WaypointLabelAnchor {
    private WaypointLabelAnchor() {
    }

    /** Writes worldX, tiedAnchorWorldY (base of text), worldZ into out array. */
    public static void modelBaseInto(WaypointManager manager, Waypoint waypoint, double[] out) {
        // A clump with at least one member anchors over all member positions; a missing or empty
        // clump falls back to the waypoint's own position.
        ClumpData clump = waypoint.getType() == Waypoint.Type.CLUMP ? manager.getClumpData(waypoint.getId()) : null;
        Iterable<class_2338> members = clump != null && clump.size() > 0
            ? clump.getMembersByPos().keySet()
            : List.of(waypoint.getPosition());
        modelBaseInto(members, WaypointLabelAnchor::localBounds, out);
    }

    private static class_238 localBounds(class_2338 pos) {
        class_265 shape = BlockModelHighlightShapeCache.shape(pos);
        // A null or empty shape yields null, which the caller treats as a full 0..1 block.
        return shape == null || shape.method_1110() ? null : shape.method_1107();
    }

    /**
     * out needs at least three slots. With no positions maxY stays infinite and out is left
     * unchanged.
     */
    static void modelBaseInto(
        Iterable<class_2338> positions,
        Function<class_2338, class_238> boundsFor,
        double[] out
    ) {
        double minX = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        for (class_2338 pos : positions) {
            class_238 bounds = boundsFor.apply(pos);
            minX = Math.min(minX, pos.method_10263() + (bounds != null ? bounds.field_1323 : 0.0));
            minZ = Math.min(minZ, pos.method_10260() + (bounds != null ? bounds.field_1321 : 0.0));
            maxX = Math.max(maxX, pos.method_10263() + (bounds != null ? bounds.field_1320 : 1.0));
            maxY = Math.max(maxY, pos.method_10264() + (bounds != null ? bounds.field_1325 : 1.0));
            maxZ = Math.max(maxZ, pos.method_10260() + (bounds != null ? bounds.field_1324 : 1.0));
        }
        if (!Double.isFinite(maxY)) {
            return;
        }
        out[0] = (minX + maxX) * 0.5;
        // Y is the highest member top minus one, e.g. y 64 with a box top of 0.5 gives 63.5. X and
        // Z are the centre of the union, e.g. x 10 with a 0.25..0.75 box gives 10.5.
        out[1] = maxY - 1.0;
        out[2] = (minZ + maxZ) * 0.5;
    }
}
