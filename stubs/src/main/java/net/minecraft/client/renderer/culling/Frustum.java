// Stand-in for Minecraft's net.minecraft.client.renderer.culling.Frustum: the camera's view volume (model-view times projection).
package net.minecraft.client.renderer.culling;

import org.joml.Matrix4f;

public class Frustum {
    private final Matrix4f matrix;

    public Frustum(Matrix4f modelView, Matrix4f projection) {
        this.matrix = new Matrix4f(projection).mul(modelView);
    }
}
