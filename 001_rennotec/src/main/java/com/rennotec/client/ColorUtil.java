package com.rennotec.client;

/**
 * RGB/HSV conversion for the colour pickers and waypoints. Hue is in degrees (0..360),
 * saturation and value in 0..1; RGB is 0xRRGGBB without alpha.
 */
public final class ColorUtil {
    private ColorUtil() {
    }

    /**
     * Hue wraps, so 360 and -360 give the same colour as 0. Saturation and value are clamped to
     * 0..1. Example: (120, 1, 1) gives 0x00FF00.
     */
    public static int hsvToRgb(float hueDeg, float saturation, float value) {
        float h = hueDeg % 360.0f;
        if (h < 0.0f) h += 360.0f;
        float s = clamp01(saturation);
        float v = clamp01(value);
        float c = v * s;
        float x = c * (1.0f - Math.abs((h / 60.0f) % 2.0f - 1.0f));
        float m = v - c;
        float r;
        float g;
        float b;
        switch ((int) (h / 60.0f)) {
            case 0 -> { r = c; g = x; b = 0; }
            case 1 -> { r = x; g = c; b = 0; }
            case 2 -> { r = 0; g = c; b = x; }
            case 3 -> { r = 0; g = x; b = c; }
            case 4 -> { r = x; g = 0; b = c; }
            default -> { r = c; g = 0; b = x; }
        }
        return clampChannel(Math.round((r + m) * 255.0f)) << 16
                | clampChannel(Math.round((g + m) * 255.0f)) << 8
                | clampChannel(Math.round((b + m) * 255.0f));
    }

    /**
     * Returns {hueDeg, saturation, value}; the alpha byte is ignored. Greys have hue 0, black has
     * saturation 0. Example: 0xFF0000 gives {0, 1, 1}.
     */
    public static float[] rgbToHsv(int rgb) {
        float r = ((rgb >> 16) & 0xFF) / 255.0f;
        float g = ((rgb >> 8) & 0xFF) / 255.0f;
        float b = (rgb & 0xFF) / 255.0f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float delta = max - min;
        float hue = 0.0f;
        if (delta > 0.0f) {
            if (max == r) {
                hue = 60.0f * (((g - b) / delta) % 6.0f);
            } else if (max == g) {
                hue = 60.0f * ((b - r) / delta + 2.0f);
            } else {
                hue = 60.0f * ((r - g) / delta + 4.0f);
            }
            if (hue < 0.0f) hue += 360.0f;
        }
        float saturation = max <= 0.0f ? 0.0f : delta / max;
        return new float[]{hue, saturation, max};
    }

    /** Clamps a colour channel to 0..255. */
    public static int clampChannel(int channel) {
        return Math.max(0, Math.min(255, channel));
    }

    private static float clamp01(float v) {
        return v < 0.0f ? 0.0f : Math.min(1.0f, v);
    }
}
