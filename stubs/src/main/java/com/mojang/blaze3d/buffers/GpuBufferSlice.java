// Stand-in for Minecraft's com.mojang.blaze3d.buffers.GpuBufferSlice: a labelled range of a uniform buffer, with its float values.
package com.mojang.blaze3d.buffers;

public record GpuBufferSlice(String label, float[] values) {
}
