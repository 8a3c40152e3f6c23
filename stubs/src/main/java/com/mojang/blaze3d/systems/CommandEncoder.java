// Stand-in for Minecraft's com.mojang.blaze3d.systems.CommandEncoder: runs texture commands at once on in-memory textures.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.GpuTexture;

public class CommandEncoder {
    public void clearColorAndDepthTextures(GpuTexture color, int clearColor, GpuTexture depth, double clearDepth) {
        color.clearColor(clearColor);
        depth.clearDepth(clearDepth);
    }
}
