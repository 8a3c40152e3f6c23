// Stand-in for Minecraft's net.minecraft.client.renderer.BindGroupLayouts: the shared uniform groups a pipeline can bind.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.BindGroupLayout;

public final class BindGroupLayouts {
    public static final BindGroupLayout DYNAMIC_TRANSFORMS = new BindGroupLayout("DynamicTransforms");
    public static final BindGroupLayout PROJECTION = new BindGroupLayout("Projection");
    public static final BindGroupLayout FOG = new BindGroupLayout("Fog");
    public static final BindGroupLayout GLOBALS = new BindGroupLayout("Globals");

    private BindGroupLayouts() {
    }
}
