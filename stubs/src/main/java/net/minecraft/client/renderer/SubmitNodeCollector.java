// Stand-in for Minecraft's net.minecraft.client.renderer.SubmitNodeCollector: keeps the geometry submitted during a frame until the level renderer draws it into the draw log.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexRecorder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.rendertype.RenderType;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class SubmitNodeCollector {
    private final List<Submission> submissions = new ArrayList<>();

    /** The pose is copied as it is now; the renderer runs when the frame is drawn. */
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        PoseStack.Pose last = poseStack.last();
        PoseStack copy = new PoseStack();
        copy.last().pose().set(new Matrix4f(last.pose()));
        copy.last().normal().set(new Matrix3f(last.normal()));
        submissions.add(new Submission(copy.last(), renderType, renderer));
    }

    /** Runs every submission into a vertex recorder and logs it as one draw of its render type into the target, in submission order. */
    public void drawAll(RenderTarget target) {
        List<Submission> batch = new ArrayList<>(submissions);
        submissions.clear();
        for (Submission submission : batch) {
            VertexRecorder recorder = new VertexRecorder();
            submission.renderer.render(submission.pose, recorder);
            if (!recorder.vertices().isEmpty()) {
                RenderSystem.recordDraw(submission.renderType.toString(), target, submission.renderType.primitiveTopology(), recorder.vertices());
            }
        }
    }

    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }

    private record Submission(PoseStack.Pose pose, RenderType renderType, CustomGeometryRenderer renderer) {
    }
}
