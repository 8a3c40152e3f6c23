// Stand-in for Minecraft's net.minecraft.client.renderer.fog.FogRenderer: the fog parameters of a frame, as a uniform buffer slice (start, end, then RGBA colour).
package net.minecraft.client.renderer.fog;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

public class FogRenderer {
    public GpuBufferSlice getBuffer(float renderDistanceBlocks) {
        return new GpuBufferSlice("fog", new float[] {renderDistanceBlocks * 0.9f, renderDistanceBlocks, 1.0f, 1.0f, 1.0f, 1.0f});
    }
}
