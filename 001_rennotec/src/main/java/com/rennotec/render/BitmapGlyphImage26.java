/*
 * Pulls the NativeImage out of a bitmap glyph by reflection: first the glyph's imageData field,
 * then that holder's image field. Both Field handles are stored in statics and reused on later
 * calls. This assumes every glyph passed in has the same glyph and holder classes as the first
 * one. Any reflection failure is rethrown as IllegalStateException.
 */
package com.rennotec.render;

import com.mojang.blaze3d.platform.NativeImage;

import java.lang.reflect.Field;

final class BitmapGlyphImage26 {
	// Reflected fields are cached after the first successful lookup.
	private static volatile Field imageDataField;
	private static volatile Field imageField;

	private BitmapGlyphImage26() {
	}

	static NativeImage image(Object glyph) {
		try {
			Field holderField = imageDataField;
			if (holderField == null) {
				holderField = glyph.getClass().getDeclaredField("imageData");
				holderField.setAccessible(true);
				imageDataField = holderField;
			}
			Object holder = holderField.get(glyph);
			Field pixelsField = imageField;
			if (pixelsField == null) {
				pixelsField = holder.getClass().getDeclaredField("image");
				pixelsField.setAccessible(true);
				imageField = pixelsField;
			}
			return (NativeImage) pixelsField.get(holder);
		} catch (ReflectiveOperationException exception) {
			throw new IllegalStateException(
				"Unable to access the native bitmap glyph image",
				exception);
		}
	}
}
