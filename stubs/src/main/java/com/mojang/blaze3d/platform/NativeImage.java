// Stand-in for Minecraft's com.mojang.blaze3d.platform.NativeImage: an RGBA image in memory (pixels kept as
// ABGR ints, alpha highest, red lowest), read from PNG bytes.
package com.mojang.blaze3d.platform;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        // The clear flag is ignored here, since a Java array always starts zeroed; the game leaves
        // the pixel memory unset when clear is false.
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        // ImageIO also decodes formats such as JPEG, GIF and BMP, so this stub accepts them; the
        // game reads only PNG data.
        BufferedImage decoded = ImageIO.read(in);
        if (decoded == null) throw new IOException("Not an image");
        NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) image.setPixel(x, y, decoded.getRGB(x, y));
        }
        return image;
    }

    public static NativeImage read(byte[] bytes) throws IOException {
        return read(new ByteArrayInputStream(bytes));
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private int index(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is closed");
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image of " + width + "x" + height);
        }
        return x + y * width;
    }

    public int getPixelABGR(int x, int y) {
        return pixels[index(x, y)];
    }

    public void setPixelABGR(int x, int y, int abgr) {
        pixels[index(x, y)] = abgr;
    }

    /** The pixel as ARGB. */
    public int getPixel(int x, int y) {
        return swapRedBlue(getPixelABGR(x, y));
    }

    /** Sets the pixel from ARGB. */
    public void setPixel(int x, int y, int argb) {
        setPixelABGR(x, y, swapRedBlue(argb));
    }

    private static int swapRedBlue(int c) {
        return (c & 0xFF00FF00) | ((c & 0xFF) << 16) | ((c >>> 16) & 0xFF);
    }

    /** The alpha byte (0-255 as a signed byte, like the game) of the pixel. */
    public byte getLuminanceOrAlpha(int x, int y) {
        return (byte) (getPixelABGR(x, y) >>> 24);
    }

    @Override
    public void close() {
        pixels = null;
    }
}
