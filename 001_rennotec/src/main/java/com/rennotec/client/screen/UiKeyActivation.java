/*
 * Decides whether a key event should activate a focused, usable widget.
 */
package com.rennotec.client.screen;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.KeyEvent;

final class UiKeyActivation {
	private UiKeyActivation() {
	}

	static boolean isActivation(KeyEvent event) {
		// Three fixed key codes count; null never activates.
		return event != null && (event.key() == 40 || event.key() == 88 || event.key() == 44);
	}

	static boolean canActivate(AbstractWidget widget, KeyEvent event) {
		return widget.isFocused() && widget.active && widget.visible && isActivation(event);
	}
}
