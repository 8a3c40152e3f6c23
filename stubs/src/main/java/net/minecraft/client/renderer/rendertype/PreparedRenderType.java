// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.PreparedRenderType: a render type ready to draw staged vertices; each draw goes to the draw log.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import net.minecraft.client.renderer.StagedVertexBuffer;

public final class PreparedRenderType {
    private final String name;
    private final PrimitiveTopology topology;

    PreparedRenderType(String name, PrimitiveTopology topology) {
        this.name = name;
        this.topology = topology;
    }

    public void drawFromBuffer(StagedVertexBuffer.ExecuteInfo info) {
        RenderSystem.recordDraw(name, null, topology, info.vertices());
    }
}
