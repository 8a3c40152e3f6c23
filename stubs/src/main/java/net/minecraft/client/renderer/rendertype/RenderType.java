// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.RenderType: a named render setup that vertices are drawn with.
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;

public final class RenderType {
    private final String name;
    private final RenderSetup state;

    private RenderType(String name, RenderSetup state) {
        this.name = name;
        this.state = state;
    }

    private static RenderType create(String name, RenderSetup state) {
        return new RenderType(name, state);
    }

    public VertexFormat format() {
        return state.pipeline.getVertexFormat();
    }

    public PrimitiveTopology primitiveTopology() {
        return state.pipeline.getPrimitiveTopology();
    }

    public PreparedRenderType prepare() {
        return new PreparedRenderType(name, primitiveTopology());
    }

    @Override
    public String toString() {
        return name;
    }
}
