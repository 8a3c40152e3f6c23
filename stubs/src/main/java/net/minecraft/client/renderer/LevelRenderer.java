// Stand-in for Minecraft's net.minecraft.client.renderer.LevelRenderer: builds each frame as a frame graph (main pass, late debug pass, always-on-top pass) and runs it; the level's listeners submit geometry through Fabric's level render events, and what they submitted, plus the block outline, lands in the draw log.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.framegraph.FramePass;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexRecorder;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Camera;
import net.minecraft.client.main.ForgeStart;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.BlockOutlineRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class LevelRenderer implements AutoCloseable {
    private final LevelTargetBundle targets = new LevelTargetBundle();
    private final SubmitNodeCollector submitNodeCollector = new SubmitNodeCollector();
    private final FeatureRenderDispatcher featureRenderDispatcher = new FeatureRenderDispatcher();

    /**
     * One frame into the main target. Geometry is submitted in camera-relative world coordinates (the pose stack
     * starts as identity; the view rotation is in {@code modelView}). The block outline is drawn around
     * {@code outlinedBlock} unless a listener of BEFORE_BLOCK_OUTLINE returns false.
     */
    public void render(RenderTarget mainTarget, Camera camera, Matrix4f modelView, Matrix4f projection, GpuBufferSlice fog,
                       BlockPos outlinedBlock) {
        PoseStack poseStack = new PoseStack();
        LevelRenderContext context = new LevelRenderContext() {
            @Override
            public PoseStack poseStack() {
                return poseStack;
            }

            @Override
            public SubmitNodeCollector submitNodeCollector() {
                return submitNodeCollector;
            }
        };
        LevelRenderState state = new LevelRenderState();
        state.cameraPosition = camera.position();
        if (outlinedBlock != null) {
            BlockOutlineRenderState outline = new BlockOutlineRenderState(outlinedBlock);
            if (ForgeStart.active || LevelRenderEvents.BEFORE_BLOCK_OUTLINE.invoker().beforeBlockOutline(context, outline)) {
                state.blockOutlineRenderState = outline;
            }
        }
        submitBlockEntities(poseStack, state, submitNodeCollector);
        if (!ForgeStart.active) LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(context);

        FrameGraphBuilder graph = new FrameGraphBuilder();
        targets.main = graph.importExternal("main", mainTarget);
        FeatureRenderDispatcher.PreparedFrame preparedFrame = featureRenderDispatcher.prepare(submitNodeCollector);
        addMainPass(graph, preparedFrame, state);
        if (ForgeStart.active) ForgeStart.addFramePasses(graph, targets, state);
        addLateDebugPass(graph, state.cameraPosition, fog, new Frustum(modelView, projection));
        addAlwaysOnTopPass(graph, preparedFrame, fog);
        graph.execute();
    }

    /** The level's block entities would be submitted here; the stand-in's level has none. */
    private void submitBlockEntities(PoseStack poseStack, LevelRenderState state, SubmitNodeCollector collector) {
    }

    private void addMainPass(FrameGraphBuilder graph, FeatureRenderDispatcher.PreparedFrame preparedFrame, LevelRenderState state) {
        FramePass pass = graph.addPass("main");
        var main = targets.main = pass.readsAndWrites(targets.main);
        pass.executes(() -> {
            preparedFrame.draw(main.get());
            if (state.blockOutlineRenderState != null) {
                drawBlockOutline(main.get(), state.blockOutlineRenderState.pos(), state.cameraPosition);
            }
        });
    }

    /** The twelve edges of the block's cube, as lines. */
    private static void drawBlockOutline(RenderTarget target, BlockPos pos, Vec3 cameraPos) {
        float x0 = (float) (pos.getX() - cameraPos.x);
        float y0 = (float) (pos.getY() - cameraPos.y);
        float z0 = (float) (pos.getZ() - cameraPos.z);
        VertexRecorder lines = new VertexRecorder();
        for (int axis = 0; axis < 3; axis++) {
            for (int a = 0; a <= 1; a++) {
                for (int b = 0; b <= 1; b++) {
                    float[] start = {x0, y0, z0};
                    start[(axis + 1) % 3] += a;
                    start[(axis + 2) % 3] += b;
                    float[] end = start.clone();
                    end[axis] += 1.0f;
                    lines.addVertex(start[0], start[1], start[2]).setColor(0x66000000);
                    lines.addVertex(end[0], end[1], end[2]).setColor(0x66000000);
                }
            }
        }
        RenderSystem.recordDraw("block_outline", target, PrimitiveTopology.LINES, lines.vertices());
    }

    /** Debug renderers would draw here; the stand-in has none, so the pass only orders itself on the main target. */
    private void addLateDebugPass(FrameGraphBuilder graph, Vec3 cameraPos, GpuBufferSlice fog, Frustum frustum) {
        FramePass pass = graph.addPass("late_debug");
        targets.main = pass.readsAndWrites(targets.main);
    }

    /** Geometry drawn over everything else; the stand-in's level has none of its own. */
    private void addAlwaysOnTopPass(FrameGraphBuilder graph, FeatureRenderDispatcher.PreparedFrame preparedFrame, GpuBufferSlice fog) {
        FramePass pass = graph.addPass("always_on_top");
        targets.main = pass.readsAndWrites(targets.main);
    }

    @Override
    public void close() {
        targets.main = null;
    }
}
