// Stand-in helper for Minecraft's vertex buffers: a VertexConsumer that keeps every vertex and attribute it is given, for the draw log.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class VertexRecorder implements VertexConsumer {
    private final List<Vertex> vertices = new ArrayList<>();
    private Vertex current;

    public List<Vertex> vertices() {
        return Collections.unmodifiableList(vertices);
    }

    private Vertex current() {
        if (current == null) {
            throw new IllegalStateException("Vertex attribute set before addVertex");
        }
        return current;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        current = new Vertex(x, y, z);
        vertices.add(current);
        return this;
    }

    @Override
    public VertexConsumer setColor(int argb) {
        current().argb = argb;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        current().u = u;
        current.v = v;
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        current().overlay = (v & 0xFFFF) << 16 | (u & 0xFFFF);
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        current().light = (v & 0xFFFF) << 16 | (u & 0xFFFF);
        return this;
    }

    @Override
    public VertexConsumer setUv3(float u, float v) {
        current().u3 = u;
        current.v3 = v;
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        current().nx = x;
        current.ny = y;
        current.nz = z;
        return this;
    }

    @Override
    public VertexConsumer setLineWidth(float width) {
        current().lineWidth = width;
        return this;
    }

    /** One recorded vertex: position, then the attributes that were set (colour defaults to opaque white). */
    public static final class Vertex {
        public final float x;
        public final float y;
        public final float z;
        public int argb = 0xFFFFFFFF;
        public float u;
        public float v;
        public int overlay;
        public int light;
        public float u3;
        public float v3;
        public float nx;
        public float ny;
        public float nz;
        public float lineWidth;

        Vertex(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
}
