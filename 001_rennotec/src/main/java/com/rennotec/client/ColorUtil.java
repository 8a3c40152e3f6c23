package com.rennotec.client;

/**
 * RGB/HSV conversion for 0xRRGGBB colours: hue in degrees, saturation and value in 0..1.
 */
public final class ColorUtil {
    private ColorUtil() {
    }

    /**
     * Returns {hueDeg, saturation, value}; the alpha byte is ignored. Greys get hue 0, and
     * 0xFF0000 gives {0, 1, 1}.
     */
    public static float[] rgbToHsv(int rgb) {
        float r = ((rgb >> 16) & 0xFF) / 255.0f;
        float g = ((rgb >> 8) & 0xFF) / 255.0f;
        float b = (rgb & 0xFF) / 255.0f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float delta = max - min;
        float hue;
        if (delta == 0.0f) {
            hue = 0.0f;
        } else if (max == r) {
            hue = 60.0f * (((g - b) / delta) % 6.0f);
        } else if (max == g) {
            hue = 60.0f * ((b - r) / delta + 2.0f);
        } else {
            hue = 60.0f * ((r - g) / delta + 4.0f);
        }
        if (hue < 0.0f) hue += 360.0f;
        float saturation = max == 0.0f ? 0.0f : delta / max;
        return new float[] {hue, saturation, max};
    }

    /**
     * Returns 0xRRGGBB with no alpha. Any hue is wrapped into 0..360 (-30 is 330), and saturation
     * and value are clamped to 0..1.
     */
    public static int hsvToRgb(float hueDeg, float saturation, float value) {
        float h = hueDeg % 360.0f;
        if (h < 0.0f) h += 360.0f;
        float s = Math.max(0.0f, Math.min(1.0f, saturation));
        float v = Math.max(0.0f, Math.min(1.0f, value));
        float sector = h / 60.0f;
        int i = (int) sector % 6;
        float f = sector - (int) sector;
        float p = v * (1.0f - s);
        float q = v * (1.0f - f * s);
        float t = v * (1.0f - (1.0f - f) * s);
        float r, g, b;
        switch (i) {
            case 0 -> { r = v; g = t; b = p; }
            case 1 -> { r = q; g = v; b = p; }
            case 2 -> { r = p; g = v; b = t; }
            case 3 -> { r = p; g = q; b = v; }
            case 4 -> { r = t; g = p; b = v; }
            default -> { r = v; g = p; b = q; }
        }
        return clampChannel(Math.round(r * 255.0f)) << 16
                | clampChannel(Math.round(g * 255.0f)) << 8
                | clampChannel(Math.round(b * 255.0f));
    }

    /** Clamps to a colour channel, 0..255. */
    public static int clampChannel(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
