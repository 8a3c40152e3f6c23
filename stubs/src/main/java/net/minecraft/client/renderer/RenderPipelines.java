// Stand-in for Minecraft's net.minecraft.client.renderer.RenderPipelines: the game's own pipelines that the mod draws with.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.Optional;

/**
 * Defines two textured GUI pipelines that differ only in blend function: plain translucent and
 * premultiplied-alpha translucent.
 */
public final class RenderPipelines {
    public static final RenderPipeline GUI_TEXTURED = guiTextured("pipeline/gui_textured", BlendFunction.TRANSLUCENT);
    public static final RenderPipeline GUI_TEXTURED_PREMULTIPLIED_ALPHA =
            guiTextured("pipeline/gui_textured_premultiplied_alpha", BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA);

    private RenderPipelines() {
    }

    private static RenderPipeline guiTextured(String location, BlendFunction blend) {
        return RenderPipeline.builder()
                .withLocation(location)
                .withVertexShader("core/position_tex_color")
                .withFragmentShader("core/position_tex_color")
                .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withColorTargetState(new ColorTargetState(Optional.of(blend), ColorTargetState.DEFAULT.format(), ColorTargetState.DEFAULT.writeMask()))
                .build();
    }
}
