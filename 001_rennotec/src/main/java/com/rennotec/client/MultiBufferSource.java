/*
 * Stands in for a buffer source on top of a SubmitNodeCollector. Vertices written for each
 * RenderType are captured, and when that batch ends they are submitted as custom geometry that
 * replays them. Only one type is open at a time: asking for a different type ends the previous one
 * first. flushAll submits whatever is left, so it must be called after drawing or the captured
 * vertices are dropped.
 */
package com.rennotec.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;

interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    final class BufferSource implements MultiBufferSource {
        private final SubmitNodeCollector submit;
        private final IdentityHashMap<RenderType, CapturingVertexConsumer> buffers = new IdentityHashMap<>();
        private RenderType lastType;

        BufferSource(SubmitNodeCollector submit) {
            this.submit = submit;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            // Switching types flushes and removes the previous buffer. So the sequence A, B, A
            // submits A, then B, and then starts a fresh buffer for A, keeping the submission
            // order equal to the drawing order.
            if (lastType != null && lastType != type) endBatch(lastType);
            lastType = type;
            return buffers.computeIfAbsent(type, ignored -> new CapturingVertexConsumer());
        }

        void endBatch(RenderType type) {
            CapturingVertexConsumer consumer = buffers.remove(type);
            if (lastType == type) lastType = null;
            if (consumer != null) flush(type, consumer);
        }

        void flushAll() {
            if (lastType != null) endBatch(lastType);
            // The entries are copied before iterating, and the map is cleared afterwards, so no
            // type is flushed twice.
            for (Map.Entry<RenderType, CapturingVertexConsumer> entry : new ArrayList<>(buffers.entrySet())) {
                flush(entry.getKey(), entry.getValue());
            }
            buffers.clear();
            lastType = null;
        }

        private void flush(RenderType type, CapturingVertexConsumer consumer) {
            if (submit == null || type == null || consumer.vertices.isEmpty()) return;

            // The vertex list is snapshotted because the submitted callback runs later. The
            // geometry is submitted with a fresh PoseStack, and empty buffers are never submitted.
            List<CapturedVertex> vertices = List.copyOf(consumer.vertices);
            submit.submitCustomGeometry(new PoseStack(), type, (pose, out) -> vertices.forEach(vertex -> vertex.replay(out)));
        }
    }
}
