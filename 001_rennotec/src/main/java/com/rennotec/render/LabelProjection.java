/*
 * Projects world positions onto the screen with a pinhole camera model built from yaw and pitch,
 * and gives the scale and culling helpers used around that projection. FOV values are sanitized
 * into 0.01..179 degrees before use. fovScaleMultiplier derives a size factor from the FOV,
 * viewportMargin widens the on-screen test by that factor, and cameraFacingDot tells how far a
 * direction points along the view. Invalid or non-finite input gives a fallback value or false
 * instead of an exception.
 */
package com.rennotec.render;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

final class LabelProjection {
    private static final double MIN_FORWARD_DEPTH = 0.001d;
    private static final double MIN_VALID_FOV_DEG = 0.01d;
    private static final double MAX_VALID_FOV_DEG = 179.0d;
    private static final float MAX_FOV_SCALE_MUL = 10000.0f;
    private static final float BASE_VIEWPORT_MARGIN_PX = 64.0f;

    private LabelProjection() {
    }

    static float sanitizeFovDegrees(float fovDeg, float fallbackFovDeg) {
        // A non-finite fallback is replaced by 70, and a finite one is clamped into the valid
        // range.
        float fb = Float.isFinite(fallbackFovDeg) ? (float) Mth.clamp(fallbackFovDeg, MIN_VALID_FOV_DEG, MAX_VALID_FOV_DEG) : 70.0f;
        if (!Float.isFinite(fovDeg) || fovDeg <= 0.0f || fovDeg >= 180.0f) {
            return fb;
        }
        return (float) Mth.clamp(fovDeg, MIN_VALID_FOV_DEG, MAX_VALID_FOV_DEG);
    }

    static float fovScaleMultiplier(float currentFovDeg, float referenceFovDeg) {
        float fov = sanitizeFovDegrees(currentFovDeg, referenceFovDeg);
        float refFov = sanitizeFovDegrees(referenceFovDeg, 70.0f);
        // The ratio of half-angle tangents is how much a fixed size grows when the FOV narrows:
        // reference 70 and current 35 give tan35/tan17.5, about 0.700/0.315 = 2.22.
        double tanHalfCurrent = Math.tan(Math.toRadians(fov) * 0.5d);
        double tanHalfReference = Math.tan(Math.toRadians(refFov) * 0.5d);
        if (!Double.isFinite(tanHalfCurrent) || !Double.isFinite(tanHalfReference) || tanHalfCurrent <= 0.0d || tanHalfReference <= 0.0d) {
            return 1.0f;
        }
        return Mth.clamp((float) (tanHalfReference / tanHalfCurrent), 1.0f / MAX_FOV_SCALE_MUL, MAX_FOV_SCALE_MUL);
    }

    static float viewportMargin(int screenW, int screenH, float fovScaleMul) {
        float mul = Float.isFinite(fovScaleMul) ? Math.max(1.0f, fovScaleMul) : 1.0f;
        // The margin grows with zoom but is capped at twice the larger screen side; for 1920x1080
        // and a multiplier of 2.22 it is 64*2.22, about 142 px, well under the 3840 cap.
        float cap = Math.max(BASE_VIEWPORT_MARGIN_PX, Math.max(screenW, screenH) * 2.0f);
        return Mth.clamp(BASE_VIEWPORT_MARGIN_PX * mul, BASE_VIEWPORT_MARGIN_PX, cap);
    }

    static boolean isWithinExpandedViewport(float sx, float sy, int screenW, int screenH, float margin) {
        if (!Float.isFinite(sx) || !Float.isFinite(sy)) {
            return false;
        }
        return sx >= -margin && sx <= screenW + margin && sy >= -margin && sy <= screenH + margin;
    }

    static boolean worldToScreen(double camX, double camY, double camZ, float yaw, float pitch,
                                 double wx, double wy, double wz,
                                 double focalLength, double cx, double cy, float[] outXY) {
        if (outXY == null || outXY.length < 2) {
            return false;
        }

        double rx = wx - camX;
        double ry = wy - camY;
        double rz = wz - camZ;

        Vec3 f = forward(yaw, pitch);
        Vec3 r = right(yaw);
        Vec3 u = up(f, r);

        double depth = (rx * f.x) + (ry * f.y) + (rz * f.z);
        // Points behind or almost on the camera plane are rejected, and the negated test also
        // rejects a NaN depth.
        if (!(depth > MIN_FORWARD_DEPTH)) {
            return false;
        }

        double x = (rx * r.x) + (ry * r.y) + (rz * r.z);
        double y = (rx * u.x) + (ry * u.y) + (rz * u.z);

        double sx = cx + (x / depth) * focalLength;
        // Screen y grows downward, so camera-up is subtracted from the centre.
        double sy = cy - (y / depth) * focalLength;
        if (!Double.isFinite(sx) || !Double.isFinite(sy)) {
            return false;
        }
        outXY[0] = (float) sx;
        outXY[1] = (float) sy;
        return true;
    }

    static float cameraFacingDot(float yaw, float pitch, double dx, double dy, double dz) {
        double len = Math.sqrt((dx * dx) + (dy * dy) + (dz * dz));
        // A zero or near-zero direction counts as straight ahead and returns 1.
        if (!(len > 1.0e-6d)) {
            return 1.0f;
        }
        Vec3 f = forward(yaw, pitch);
        double dot = (dx * f.x) + (dy * f.y) + (dz * f.z);
        return Mth.clamp((float) (dot / len), -1.0f, 1.0f);
    }

    private static Vec3 forward(float yaw, float pitch) {
        return Vec3.directionFromRotation(pitch, yaw).normalize();
    }

    private static Vec3 right(float yaw) {
        double radYaw = Math.toRadians(yaw);
        // The right vector stays horizontal and depends on yaw only; up is then built from it and
        // forward.
        return new Vec3(-Math.cos(radYaw), 0.0d, -Math.sin(radYaw)).normalize();
    }

    private static Vec3 up(Vec3 f, Vec3 r) {
        return r.cross(f).normalize();
    }
}
