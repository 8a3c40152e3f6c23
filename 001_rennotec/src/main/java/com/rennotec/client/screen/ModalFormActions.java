/*
 * Adds three equal buttons to a scaled modal's footer, right-aligned inside the panel padding, and
 * returns OK so the caller can enable or disable it.
 */
package com.rennotec.client.screen;

import net.minecraft.network.chat.Component;

/** Shared footer geometry for modal OK/Reset/Cancel rows. */
final class ModalFormActions {
	private static final int BUTTON_WIDTH = 74;
	private static final int GAP = 6;

	private ModalFormActions() {}

	static UiButton addOkResetCancel(ScaledModalScreen screen, Runnable onOk, Runnable onReset, Runnable onCancel) {
		// The group is 74*3 + 6*2 = 234 px wide and ends padding px from the panel's right edge;
		// the buttons sit padding px above its bottom.
		int groupW = BUTTON_WIDTH * 3 + GAP * 2;
		int groupX = screen.panelX + screen.panelWidth - screen.padding - groupW;
		int y = screen.panelY + screen.panelHeight - screen.padding - screen.buttonHeight;
		UiButton ok = new UiButton(groupX, y, BUTTON_WIDTH, screen.buttonHeight, Component.literal("OK"), onOk, true, UiButton.Style.PRIMARY);
		screen.addModalWidget(ok);
		screen.addModalWidget(new UiButton(groupX + BUTTON_WIDTH + GAP, y, BUTTON_WIDTH, screen.buttonHeight, Component.literal("Reset"), onReset));
		screen.addModalWidget(new UiButton(groupX + BUTTON_WIDTH * 2 + GAP * 2, y, BUTTON_WIDTH, screen.buttonHeight, Component.literal("Cancel"), onCancel));
		return ok;
	}
}
