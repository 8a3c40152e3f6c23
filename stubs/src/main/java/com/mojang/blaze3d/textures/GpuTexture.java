// Stand-in for Minecraft's com.mojang.blaze3d.textures.GpuTexture: a texture kept in memory (ARGB colour or float depth), no GPU.
package com.mojang.blaze3d.textures;

import java.util.Arrays;

public class GpuTexture implements AutoCloseable {
    private final String label;
    private final int width;
    private final int height;
    private final int[] colors;
    private final float[] depths;
    private boolean closed;

    public GpuTexture(String label, int width, int height, boolean depth) {
        this.label = label;
        this.width = width;
        this.height = height;
        // Pixels live in a single Java array, colour or depth, so the other kind's getter or clear
        // throws NullPointerException; Minecraft's texture keeps its pixels on the GPU.
        this.colors = depth ? null : new int[width * height];
        this.depths = depth ? new float[width * height] : null;
    }

    public String getLabel() {
        return label;
    }

    public int getWidth() {
        return width;
    }

    public int getColor(int x, int y) {
        return colors[y * width + x];
    }

    public float getDepth(int x, int y) {
        return depths[y * width + x];
    }

    public void clearColor(int argb) {
        check();
        Arrays.fill(colors, argb);
    }

    public void clearDepth(double depth) {
        check();
        Arrays.fill(depths, (float) depth);
    }

    private void check() {
        if (closed) {
            throw new IllegalStateException("Texture " + label + " is closed");
        }
    }

    @Override
    public void close() {
        closed = true;
    }
}
