/*
 * Wraps the vertex builder calls that emit colored position vertices and line vertices, with each
 * position and normal passed through the given pose.
 */
package com.rennotec.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Emits position/color and line vertices through the vertex builder. */
@Environment(EnvType.CLIENT)
final class CompatVertex {
    private CompatVertex() {
    }

    static VertexConsumer positionColor(VertexConsumer consumer, PoseStack.Pose pose,
                                    float x, float y, float z, int r, int g, int b, int a) {
        // The position is transformed by the pose matrix before it is stored.
        return consumer.addVertex(pose, x, y, z).setColor(r, g, b, a);
    }

    static VertexConsumer lineVertex(VertexConsumer consumer, PoseStack.Pose pose,
                                 float x, float y, float z, int r, int g, int b, int a,
                                 float normalX, float normalY, float normalZ) {
        // Lines also need a normal, which is transformed by the same pose.
        return consumer.addVertex(pose, x, y, z)
                .setColor(r, g, b, a)
                .setNormal(pose, normalX, normalY, normalZ);
    }
}
