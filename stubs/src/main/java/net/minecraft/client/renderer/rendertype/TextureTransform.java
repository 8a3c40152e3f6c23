// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.TextureTransform: the texture-coordinate transform of a render type.
package net.minecraft.client.renderer.rendertype;

public record TextureTransform(String name) {
    public static final TextureTransform DEFAULT_TEXTURING = new TextureTransform("default_texturing");
}
