// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.LayeringTransform: how a render type shifts geometry to avoid z-fighting.
package net.minecraft.client.renderer.rendertype;

public record LayeringTransform(String name) {
    public static final LayeringTransform NO_LAYERING = new LayeringTransform("no_layering");
    public static final LayeringTransform VIEW_OFFSET_Z_LAYERING = new LayeringTransform("view_offset_z_layering");
}
