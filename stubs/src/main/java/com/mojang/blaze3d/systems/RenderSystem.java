// Stand-in for Minecraft's com.mojang.blaze3d.systems.RenderSystem: the render state the mod sets, and the log of every draw, which a run or test can count and read (nothing reaches a GPU).
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexRecorder;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import java.util.ArrayList;
import java.util.List;

public final class RenderSystem {
    public static GpuTextureView outputColorTextureOverride;
    public static GpuTextureView outputDepthTextureOverride;

    private static final GpuDevice DEVICE = new GpuDevice();
    private static final List<DrawCall> DRAW_CALLS = new ArrayList<>();
    private static GpuBufferSlice shaderFog;

    private RenderSystem() {
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static void setShaderFog(GpuBufferSlice fog) {
        shaderFog = fog;
    }

    public static GpuBufferSlice getShaderFog() {
        return shaderFog;
    }

    /**
     * Logs one draw: the render type it used, the colour texture it went to (the output override when one is set,
     * else the given target's, else "main") and its vertices.
     */
    public static synchronized void recordDraw(String renderType, RenderTarget target, PrimitiveTopology topology,
                                               List<VertexRecorder.Vertex> vertices) {
        String label = outputColorTextureOverride != null ? outputColorTextureOverride.texture().getLabel()
                : target != null ? target.getColorTexture().getLabel() : "main";
        DRAW_CALLS.add(new DrawCall(renderType, label, topology, List.copyOf(vertices)));
    }

    public static synchronized List<DrawCall> drawCalls() {
        return List.copyOf(DRAW_CALLS);
    }

    public static synchronized void clearDrawCalls() {
        DRAW_CALLS.clear();
    }

    public record DrawCall(String renderType, String target, PrimitiveTopology topology, List<VertexRecorder.Vertex> vertices) {
        public int primitiveCount() {
            return topology.primitiveCount(vertices.size());
        }
    }
}
