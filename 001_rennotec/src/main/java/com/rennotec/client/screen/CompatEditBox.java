/*
 * Reports whether an EditBox draws its border, treating a null box as unbordered.
 */
package com.rennotec.client.screen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.components.EditBox;

@Environment(EnvType.CLIENT)
final class CompatEditBox {
	private CompatEditBox() {
	}

	static boolean isBordered(EditBox editBox) {
		if (editBox == null) {
			return false;
		}
		return editBox.isBordered();
	}
}
