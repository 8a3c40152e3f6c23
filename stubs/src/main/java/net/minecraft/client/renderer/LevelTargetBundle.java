// Stand-in for Minecraft's net.minecraft.client.renderer.LevelTargetBundle: the frame-graph handles of the level's render targets.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.ResourceHandle;

public class LevelTargetBundle {
    public ResourceHandle<RenderTarget> main;
}
