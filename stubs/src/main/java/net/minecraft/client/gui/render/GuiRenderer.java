// Stand-in for Minecraft's net.minecraft.client.gui.render.GuiRenderer: turns a frame's GUI render state into draws into the main render target: item icons are laid out in an item atlas and drawn as blits from it; every blit goes to the draw log.
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexRecorder;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.state.BlitRenderState;
import net.minecraft.client.gui.render.state.GuiItemRenderState;
import net.minecraft.client.gui.render.state.GuiRenderState;
import net.minecraft.client.renderer.RenderPipelines;

import org.joml.Vector2f;

public class GuiRenderer implements AutoCloseable {
    private static final int GUI_ITEM_SIZE = 16;

    private final GuiRenderState renderState;
    private GpuTexture itemsAtlas;
    private GpuTextureView itemsAtlasView;

    public GuiRenderer(GuiRenderState renderState) {
        this.renderState = renderState;
    }

    public void render() {
        prepareItemElements();
        Minecraft minecraft = Minecraft.getInstance();
        RenderTarget target = minecraft != null ? minecraft.getMainRenderTarget() : null;
        for (BlitRenderState blit : renderState.blits()) {
            draw(target, blit);
        }
        renderState.reset();
    }

    /** Gives each item a cell of the atlas, in a square grid of cells of the atlas item size, and submits its blit. */
    private void prepareItemElements() {
        List<GuiItemRenderState> items = renderState.items();
        if (items.isEmpty()) {
            return;
        }
        // Cells stay 16 px at any GUI scale; Minecraft multiplies the cell size by the GUI scale.
        int itemSize = 16;
        int columns = (int) Math.ceil(Math.sqrt(items.size()));
        int atlasSize = itemSize * columns;
        if (itemsAtlas == null || itemsAtlas.getWidth() < atlasSize) {
            close();
            itemsAtlas = new GpuTexture("UI items atlas", atlasSize, atlasSize, false);
            itemsAtlasView = new GpuTextureView(itemsAtlas);
        }
        int size = itemsAtlas.getWidth();
        for (int i = 0; i < items.size(); i++) {
            float u = (float) (i % columns * itemSize) / size;
            float v = (float) (i / columns * itemSize) / size;
            // Nothing in this stub draws the item models into the atlas, so each blit samples a
            // texture that nothing here writes; Minecraft renders every item into its cell first.
            submitBlitFromItemAtlas(items.get(i), u, v, itemSize, size);
        }
    }

    private void submitBlitFromItemAtlas(GuiItemRenderState item, float u, float v, int itemSize, int atlasSize) {
        float extent = (float) itemSize / atlasSize;
        renderState.submitBlit(new BlitRenderState(RenderPipelines.GUI_TEXTURED, TextureSetup.singleTexture(itemsAtlasView),
                item.pose(), item.x(), item.y(), item.x() + GUI_ITEM_SIZE, item.y() + GUI_ITEM_SIZE,
                u, u + extent, v, v + extent, 0xFFFFFFFF, item.scissorArea(), null));
    }

    /**
     * The blit's scissor area is ignored here; Minecraft clips the quad to it.
     */
    private static void draw(RenderTarget target, BlitRenderState blit) {
        VertexRecorder quad = new VertexRecorder();
        corner(quad, blit, blit.x0(), blit.y0(), blit.u0(), blit.v0());
        corner(quad, blit, blit.x0(), blit.y1(), blit.u0(), blit.v1());
        corner(quad, blit, blit.x1(), blit.y1(), blit.u1(), blit.v1());
        corner(quad, blit, blit.x1(), blit.y0(), blit.u1(), blit.v0());
        RenderSystem.recordDraw(blit.pipeline().getLocation(), target, PrimitiveTopology.QUADS, quad.vertices());
    }

    private static void corner(VertexRecorder quad, BlitRenderState blit, int x, int y, float u, float v) {
        Vector2f p = blit.pose().transformPosition(x, y, new Vector2f());
        quad.addVertex(p.x, p.y, 0.0f).setUv(u, v).setColor(blit.color());
    }

    @Override
    public void close() {
        if (itemsAtlas != null) {
            itemsAtlas.close();
        }
        itemsAtlas = null;
        itemsAtlasView = null;
    }
}
