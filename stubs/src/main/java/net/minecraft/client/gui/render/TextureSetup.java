// Stand-in for Minecraft's net.minecraft.client.gui.render.TextureSetup: the texture a GUI element samples.
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.textures.GpuTextureView;

public record TextureSetup(GpuTextureView texture0) {
    public static TextureSetup singleTexture(GpuTextureView texture) {
        return new TextureSetup(texture);
    }
}
