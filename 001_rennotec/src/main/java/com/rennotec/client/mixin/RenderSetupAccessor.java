/*
 * Read-only accessors onto a RenderSetup's private settings: its texture bindings, texture and
 * layering transforms, outline property, and the lightmap, overlay, crumbling and sort-on-upload
 * flags, so other code can inspect a setup it did not build.
 */
package com.rennotec.client.mixin;

import java.util.Map;

import net.minecraft.client.renderer.rendertype.LayeringTransform;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.TextureTransform;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderSetup.class)
public interface RenderSetupAccessor {
	/**
	 * Bindings are keyed by name, and their values are typed as plain Object here.
	 */
	@Accessor("textures")
	Map<String, Object> rennotec$getTextureBindings();

	@Accessor("textureTransform")
	TextureTransform rennotec$getTextureTransform();

	@Accessor("outlineProperty")
	RenderSetup.OutlineProperty rennotec$getOutlineProperty();

	@Accessor("useLightmap")
	boolean rennotec$isUseLightmap();

	@Accessor("useOverlay")
	boolean rennotec$isUseOverlay();

	@Accessor("affectsCrumbling")
	boolean rennotec$isAffectsCrumbling();

	@Accessor("sortOnUpload")
	boolean rennotec$isSortOnUpload();

	@Accessor("layeringTransform")
	LayeringTransform rennotec$getLayeringTransform();
}
