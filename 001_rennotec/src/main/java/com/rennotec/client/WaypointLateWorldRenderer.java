/*
 * Collects captured vertices per render type during a frame, then packs them into one shared
 * staged vertex buffer and draws them in a frame-graph pass on the main level target. Callers call
 * submit to queue vertices, and addPass to upload them and register the pass. beginFrame resets
 * the queue and the buffer's frame, and close releases the buffer. The pass temporarily points the
 * output color and depth overrides at the main target, then restores them.
 */
package com.rennotec.client;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.framegraph.FramePass;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.ResourceHandle;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderType;

public final class WaypointLateWorldRenderer {
    /**
     * Insertion order is kept, so batches draw in the order their render types were first
     * submitted.
     */
    private static final Map<RenderType, List<CapturedVertex>> PENDING = new LinkedHashMap<>();
    /**
     * Created lazily at 256 * 1024 = 262144 and reused across frames until close.
     */
    private static StagedVertexBuffer buffer;

    private WaypointLateWorldRenderer() {
    }

    public static void beginFrame() {
        PENDING.clear();
        if (buffer != null) {
            buffer.endFrame();
        }
    }

    static void submit(RenderType type, List<CapturedVertex> vertices) {
        // Same-type submits merge, e.g. two submits of 4 vertices each become one draw of 8.
        PENDING.computeIfAbsent(type, ignored -> new ArrayList<>()).addAll(vertices);
    }

    public static void addPass(FrameGraphBuilder graph, LevelTargetBundle targets, GpuBufferSlice fog) {
        // With nothing queued, no buffer is created and no pass is added.
        if (PENDING.isEmpty()) {
            return;
        }
        if (buffer == null) {
            buffer = new StagedVertexBuffer(() -> "rennoTec late world highlights", 256 * 1024);
        }

        List<Draw> draws = new ArrayList<>();
        for (Map.Entry<RenderType, List<CapturedVertex>> batch : PENDING.entrySet()) {
            RenderType type = batch.getKey();
            StagedVertexBuffer.Draw draw = buffer.appendDraw(type.format(), type.primitiveTopology());
            VertexConsumer vertices = buffer.getVertexBuilder(draw);
            batch.getValue().forEach(vertex -> vertex.replay(vertices));
            draws.add(new Draw(type.prepare(), draw));
        }
        // Cleared after packing so a second addPass before beginFrame does not pack the same
        // vertices again.
        PENDING.clear();
        buffer.upload();

        FramePass pass = graph.addPass("rennotec_late_world_highlights");
        // The returned handle replaces targets.main, so passes added later that use it follow this
        // pass's writes.
        ResourceHandle<RenderTarget> main = targets.main = pass.readsAndWrites(targets.main);
        pass.executes(() -> {
            // Saved so the finally block restores them even if a draw throws.
            GpuTextureView priorColor = RenderSystem.outputColorTextureOverride;
            GpuTextureView priorDepth = RenderSystem.outputDepthTextureOverride;
            RenderTarget target = main.get();
            RenderSystem.outputColorTextureOverride = target.getColorTextureView();
            RenderSystem.outputDepthTextureOverride = target.getDepthTextureView();
            RenderSystem.setShaderFog(fog);
            try {
                for (Draw queued : draws) {
                    queued.type.drawFromBuffer(buffer.getExecuteInfo(queued.vertices));
                }
            } finally {
                RenderSystem.outputColorTextureOverride = priorColor;
                RenderSystem.outputDepthTextureOverride = priorDepth;
                buffer.endDraw();
            }
        });
    }

    public static void close() {
        PENDING.clear();
        if (buffer != null) {
            buffer.close();
            // Nulling it lets the next non-empty addPass create a fresh buffer.
            buffer = null;
        }
    }

    private record Draw(PreparedRenderType type, StagedVertexBuffer.Draw vertices) {
    }
}
