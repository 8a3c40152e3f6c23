/*
 * Stores one vertex's position together with whichever attributes were set on it, each guarded by
 * a flag, and replays it onto another VertexConsumer, setting only the flagged attributes after
 * addVertex.
 */
package com.rennotec.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

final class CapturedVertex {
    final float x;
    final float y;
    final float z;

    boolean color;
    /**
     * Opaque white default, written out only when color is set.
     */
    int argb = 0xFFFFFFFF;
    boolean uv;
    float u;
    float v;
    boolean uv1;
    int u1;
    int v1;
    boolean uv2;
    int u2;
    int v2;
    boolean normal;
    float nx;
    float ny;
    float nz;
    boolean line;
    float lineWidth;

    // Optional third UV set.
    boolean uv3;
    float u3;
    float v3;

    CapturedVertex(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    void replay(VertexConsumer out) {
        VertexConsumer v = out.addVertex(x, y, z);
        if (color) v.setColor(argb);
        if (uv) v.setUv(u, this.v);
        if (uv1) v.setUv1(u1, v1);
        if (uv2) v.setUv2(u2, v2);
        if (uv3) v.setUv3(u3, v3);
        if (normal) v.setNormal(nx, ny, nz);
        if (line) v.setLineWidth(lineWidth);
    }
}
