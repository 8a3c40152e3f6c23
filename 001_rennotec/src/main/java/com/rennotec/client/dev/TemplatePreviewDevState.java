/*
 * Holds a process-wide developer preview camera and label flag, both masked by
 * DeveloperPreviewState.enabled(); revision grows on each real change so readers can detect
 * updates.
 */
package com.rennotec.client.dev;

public final class TemplatePreviewDevState {
    public enum Mode { AUTO, TOP, FRONT, SIDE, ISOMETRIC, CUSTOM }
    public record Camera(Mode mode, double yawDegrees, double pitchDegrees) {}
    private static final Camera AUTO = new Camera(Mode.AUTO, 0, 0);
    private static final Camera DEFAULT = new Camera(Mode.CUSTOM, 130, 25);
    private static Camera camera = DEFAULT;
    private static boolean labels;
    /**
     * Bumped only when the camera or labels actually change; reads as 0 while preview is disabled.
     */
    private static long revision;

    private TemplatePreviewDevState() {}

    /**
     * While disabled, callers see DEFAULT, not the stored camera.
     */
    public static Camera camera() { return DeveloperPreviewState.enabled() ? camera : DEFAULT; }
    public static boolean labels() { return DeveloperPreviewState.enabled() && labels; }
    public static long revision() { return DeveloperPreviewState.enabled() ? revision : 0; }

    public static void setCamera(Mode mode) {
        if (!DeveloperPreviewState.enabled() || mode == null || mode == Mode.CUSTOM) return;
        updateCamera(switch (mode) {
            case TOP -> new Camera(mode, 0, 90);
            case FRONT -> new Camera(mode, 0, 0);
            case SIDE -> new Camera(mode, 90, 0);
            // Isometric pitch is atan(1/√2), about 35.26 degrees.
            case ISOMETRIC -> new Camera(mode, 45, Math.toDegrees(Math.atan(1 / Math.sqrt(2))));
            default -> AUTO;
        });
    }

    public static void setAngle(double yawDegrees, double pitchDegrees) {
        if (!DeveloperPreviewState.enabled() || !Double.isFinite(yawDegrees) || !Double.isFinite(pitchDegrees)) return;
        // Wraps yaw into [0, 360): -90 gives 270, 360 gives 0.
        double yaw = ((yawDegrees % 360) + 360) % 360;
        double pitch = Math.max(0, Math.min(90, pitchDegrees));
        updateCamera(new Camera(Mode.CUSTOM, yaw, pitch));
    }

    private static void updateCamera(Camera next) {
        // Records compare by value, so reapplying the same camera leaves revision unchanged.
        if (!camera.equals(next)) {
            camera = next;
            revision++;
        }
    }

    public static void setLabels(boolean value) {
        if (!DeveloperPreviewState.enabled() || labels == value) return;
        labels = value;
        revision++;
    }

    public static void reset() {
        // Unlike the setters, reset runs regardless of the enabled flag; revision moves only if
        // something differed from the defaults.
        if (!camera.equals(DEFAULT) || labels) revision++;
        camera = DEFAULT;
        labels = false;
    }
}
