package com.rennotec.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

/**
 * Records vertices instead of writing them to a buffer, so a batch can be replayed later. Each
 * attribute call applies to the vertex added last; one before the first vertex is ignored.
 */
final class CapturingVertexConsumer implements VertexConsumer {
    final List<CapturedVertex> vertices = new ArrayList<>();

    private CapturedVertex last() {
        return vertices.isEmpty() ? null : vertices.get(vertices.size() - 1);
    }

    public VertexConsumer addVertex(float x, float y, float z) {
        vertices.add(new CapturedVertex(x, y, z));
        return this;
    }

    public VertexConsumer setColor(int r, int g, int b, int a) {
        return setColor((a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF);
    }

    public VertexConsumer setColor(int argb) {
        CapturedVertex v = last();
        if (v != null) {
            v.color = true;
            v.argb = argb;
        }
        return this;
    }

    public VertexConsumer setUv(float u, float v) {
        CapturedVertex vertex = last();
        if (vertex != null) {
            vertex.uv = true;
            vertex.u = u;
            vertex.v = v;
        }
        return this;
    }

    public VertexConsumer setUv1(int u, int v) {
        CapturedVertex vertex = last();
        if (vertex != null) {
            vertex.uv1 = true;
            vertex.u1 = u;
            vertex.v1 = v;
        }
        return this;
    }

    public VertexConsumer setUv2(int u, int v) {
        CapturedVertex vertex = last();
        if (vertex != null) {
            vertex.uv2 = true;
            vertex.u2 = u;
            vertex.v2 = v;
        }
        return this;
    }

    public VertexConsumer setUv3(float u, float v) {
        CapturedVertex vertex = last();
        if (vertex != null) {
            vertex.uv3 = true;
            vertex.u3 = u;
            vertex.v3 = v;
        }
        return this;
    }

    public VertexConsumer setNormal(float x, float y, float z) {
        CapturedVertex v = last();
        if (v != null) {
            v.normal = true;
            v.nx = x;
            v.ny = y;
            v.nz = z;
        }
        return this;
    }

    public VertexConsumer setLineWidth(float width) {
        CapturedVertex v = last();
        if (v != null) {
            v.line = true;
            v.lineWidth = width;
        }
        return this;
    }
}
