// Stand-in for Minecraft's net.minecraft.client.renderer.feature.FeatureRenderDispatcher: draws the geometry a frame's submit collector holds.
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.renderer.SubmitNodeCollector;

public class FeatureRenderDispatcher {
    public PreparedFrame prepare(SubmitNodeCollector collector) {
        return new PreparedFrame(collector);
    }

    /** The submissions of one frame, drawn when the frame graph runs its main pass. */
    public record PreparedFrame(SubmitNodeCollector collector) {
        public void draw(RenderTarget target) {
            collector.drawAll(target);
        }
    }
}
