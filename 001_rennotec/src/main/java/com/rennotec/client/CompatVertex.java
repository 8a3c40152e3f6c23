package com.rennotec.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4587;
import net.minecraft.class_4588;

/** Emits position/color and line vertices through the vertex builder. */
@Environment(EnvType.CLIENT)
final class CompatVertex {
    private CompatVertex() {
    }

    /**
     * Position and colour only.
     */
    static class_4588 positionColor(class_4588 consumer, class_4587.class_4665 pose,
                                    float x, float y, float z, int r, int g, int b, int a) {
        return consumer.method_56824(pose, x, y, z).method_1336(r, g, b, a);
    }

    /**
     * Same as positionColor, plus a normal that is passed together with the pose.
     */
    static class_4588 lineVertex(class_4588 consumer, class_4587.class_4665 pose,
                                 float x, float y, float z, int r, int g, int b, int a,
                                 float normalX, float normalY, float normalZ) {
        return consumer.method_56824(pose, x, y, z)
                .method_1336(r, g, b, a)
                .method_60831(pose, normalX, normalY, normalZ);
    }
}
