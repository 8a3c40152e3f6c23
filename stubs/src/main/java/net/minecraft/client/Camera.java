// Stand-in for Minecraft's net.minecraft.client.Camera: where the view is, where it looks and its field of view.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private float fov = 70.0F;

    /** Places the camera (the game renderer calls it each frame). */
    public void setup(Vec3 position, float yRot, float xRot, float fov) {
        this.position = position;
        this.yRot = yRot;
        this.xRot = xRot;
        this.fov = fov;
    }

    public Vec3 position() {
        return position;
    }

    public float xRot() {
        return xRot;
    }

    public float yRot() {
        return yRot;
    }

    public float getFov() {
        return fov;
    }
}
