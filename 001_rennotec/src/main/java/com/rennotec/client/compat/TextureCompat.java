package com.rennotec.client.compat;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

import net.minecraft.client.renderer.texture.DynamicTexture;

/** Central texture helpers. */
public final class TextureCompat {
    private TextureCompat() {}

    /**
     * Single place that builds dynamic textures, so every caller passes the label as a supplier
     * alongside the image.
     */
    public static DynamicTexture dynamic(Supplier<String> label, NativeImage image) {
        return new DynamicTexture(label, image);
    }

    /**
     * The value is packed ABGR: alpha in the top byte, red in the lowest.
     */
    public static void setPixelAbgr(NativeImage image, int x, int y, int value) {
        image.setPixelABGR(x, y, value);
    }

    /** Reads a pixel as ARGB: alpha in the top byte, blue in the lowest. */
    public static int getPixelArgb(NativeImage image, int x, int y) {
        return abgrToArgb(image.getPixelABGR(x, y));
    }

    /** Converts an ABGR pixel to ARGB by swapping the red and blue channels. */
    private static int abgrToArgb(int v) {
        return v & 0xFF00FF00 | ((v & 0xFF) << 16) | (v >>> 16 & 0xFF);
    }
}
