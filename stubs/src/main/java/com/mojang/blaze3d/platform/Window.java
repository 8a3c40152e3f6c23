// Stand-in for Minecraft's com.mojang.blaze3d.platform.Window: the game window's size in pixels and the
// GUI scale (the largest that keeps the GUI at least 320x240), with no native window behind it.
package com.mojang.blaze3d.platform;

public final class Window {
    private int width;
    private int height;
    private int guiScale;
    private int guiScaledWidth;
    private int guiScaledHeight;
    private boolean fullscreen;

    public Window(int width, int height) {
        setSize(width, height);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        setGuiScale(calculateScale(0));
    }

    /** The largest scale up to {@code max} (0: no limit) at which the GUI still fits 320x240. */
    public int calculateScale(int max) {
        int scale = 1;
        while (scale != max && scale < width && scale < height && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) {
            scale++;
        }
        return scale;
    }

    public void setGuiScale(int scale) {
        this.guiScale = scale;
        this.guiScaledWidth = (int) Math.ceil((double) width / scale);
        this.guiScaledHeight = (int) Math.ceil((double) height / scale);
    }

    /** No native window: the handle is 0. */
    public long handle() {
        return 0L;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getScreenHeight() {
        return height;
    }

    public int getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }

}
