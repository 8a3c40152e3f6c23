package com.rennotec.client.screen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_342;

@Environment(EnvType.CLIENT)
final class CompatEditBox {
	private CompatEditBox() {
	}

	/**
	 * A null box counts as not bordered.
	 */
	static boolean isBordered(class_342 editBox) {
		if (editBox == null) {
			return false;
		}
		return editBox.method_1851();
	}
}
