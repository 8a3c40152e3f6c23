// Stand-in for Minecraft's com.mojang.blaze3d.textures.GpuSampler: how a texture is sampled (filtering).
package com.mojang.blaze3d.textures;

public record GpuSampler(boolean linear) {
}
