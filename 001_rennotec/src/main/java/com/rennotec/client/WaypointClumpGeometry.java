package com.rennotec.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * A clump drawn as whole cubes, one merged surface: faces and edges between member blocks are
 * hidden. Every member counts as a full cube, so this is the cube geometry with every position
 * occupied by a cube.
 */
final class WaypointClumpGeometry {
    private WaypointClumpGeometry() {
    }

    static void renderFill(PoseStack.Pose pose, VertexConsumer consumer, Set<BlockPos> positions, Vec3 cameraPos,
                           double expand, int rgb, int alpha) {
        ClumpCubeHighlightGeometry.renderFill(pose, consumer, positions, positions, cameraPos, expand, rgb, alpha);
    }

    static void renderOutline(PoseStack.Pose pose, VertexConsumer consumer, Set<BlockPos> positions, Vec3 cameraPos,
                              double expand, int rgb, int alpha, float lineWidth) {
        ClumpCubeHighlightGeometry.renderOutline(pose, consumer, positions, positions, cameraPos, expand, rgb, alpha, lineWidth);
    }
}
