// Stand-in for Minecraft's com.mojang.blaze3d.pipeline.RenderTarget: a colour texture and an optional depth texture of one size, in memory.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

public abstract class RenderTarget {
    public int width;
    public int height;
    protected final String label;
    protected final boolean useDepth;
    protected GpuTexture colorTexture;
    protected GpuTexture depthTexture;
    protected GpuTextureView colorTextureView;
    protected GpuTextureView depthTextureView;

    protected RenderTarget(String label, boolean useDepth) {
        this.label = label;
        this.useDepth = useDepth;
    }

    /**
     * Any width and height are accepted in this stub, unlike Minecraft, which throws
     * IllegalArgumentException when either is not positive or exceeds the device's maximum texture
     * size.
     */
    public void createBuffers(int width, int height) {
        destroyBuffers();
        this.width = width;
        this.height = height;
        colorTexture = new GpuTexture(label + " / Color", width, height, false);
        colorTextureView = new GpuTextureView(colorTexture);
        if (useDepth) {
            depthTexture = new GpuTexture(label + " / Depth", width, height, true);
            depthTextureView = new GpuTextureView(depthTexture);
        }
    }

    public void destroyBuffers() {
        if (colorTexture != null) {
            colorTexture.close();
        }
        if (depthTexture != null) {
            depthTexture.close();
        }
        colorTexture = null;
        depthTexture = null;
        colorTextureView = null;
        depthTextureView = null;
    }

    public GpuTexture getColorTexture() {
        return colorTexture;
    }

    public GpuTexture getDepthTexture() {
        return depthTexture;
    }

    public GpuTextureView getColorTextureView() {
        return colorTextureView;
    }

    public GpuTextureView getDepthTextureView() {
        return depthTextureView;
    }
}
