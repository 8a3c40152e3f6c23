// Stand-in for Minecraft's com.mojang.blaze3d.textures.GpuTextureView: a view of a texture that a draw can write to.
package com.mojang.blaze3d.textures;

public class GpuTextureView {
    private final GpuTexture texture;

    public GpuTextureView(GpuTexture texture) {
        this.texture = texture;
    }

    public GpuTexture texture() {
        return texture;
    }
}
