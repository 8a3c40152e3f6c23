/*
 * Shows a centred text prompt with Confirm and Cancel buttons. The entered value, up to 64
 * characters, goes to the onConfirm callback. Enter also confirms, but only when no child widget
 * has already handled the key. Cancel returns to the parent screen through ScreenPopupHost. When
 * no callback is given, Confirm also just returns to the parent.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatScreen;

import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

@Environment(EnvType.CLIENT)
public final class SimpleNameInputScreen extends CompatScreen {
	private final Screen parent;
	private final String prompt;
	private final String initialValue;
	private final Consumer<String> onConfirm;
	private EditBox input;

	public SimpleNameInputScreen(Screen parent, String prompt, String initialValue,
								 Consumer<String> onConfirm) {
		super(Component.literal(prompt));
		this.parent = parent;
		this.prompt = prompt;
		// Null is stored as "" so setValue always gets a string.
		this.initialValue = initialValue == null ? "" : initialValue;
		this.onConfirm = onConfirm;
	}

	@Override
	protected void init() {
		int w = 240;
		int x = (width - w) / 2;
		int y = height / 2 - 10;
		input = new EditBox(font, x, y, w, 20, Component.literal(prompt));
		input.setMaxLength(64);
		input.setValue(initialValue);
		input.setFocused(true);
		// The input gets focus at once so the user can type without clicking.
		setInitialFocus(input);
		addRenderableWidget(input);

		addRenderableWidget(new UiButton(x, y + 28, 100, 20, Component.literal("Confirm"),
				this::doConfirm, true, UiButton.Style.PRIMARY));
		addRenderableWidget(new UiButton(x + w - 100, y + 28, 100, 20, Component.literal("Cancel"),
				() -> { if (minecraft != null) ScreenPopupHost.closeTo(parent); }));
	}

	/**
	 * With a callback, closing the screen is left to that callback; this screen closes itself only
	 * when none was given.
	 */
	private void doConfirm() {
		String value = input != null ? input.getValue() : "";
		if (onConfirm != null) onConfirm.accept(value);
		else if (minecraft != null) ScreenPopupHost.closeTo(parent);
	}

	@Override
	public boolean keyPressed(KeyEvent ev) {
		// Widgets get the key first, so Enter only confirms when nothing else consumed it.
		if (super.keyPressed(ev)) return true;
		if (ev != null) {
			int keyCode = ev.key();
			// Enter or keypad Enter confirms
			if (keyCode == 40 || keyCode == 88) {
				doConfirm();
				return true;
			}
		}
		return false;
	}

	@Override
	public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		// The full-screen dim backdrop is skipped when the screen is drawn as a hosted popup.
		if (!ScreenPopupHost.isRenderingHostedPopup()) g.fill(0, 0, width, height, 0xC0000000);
		int panelW = 280, panelH = 92;
		int panelX = (width - panelW) / 2;
		// height / 2 - 46 centres the 92px panel vertically. The input at height / 2 -
		// 10 sits inside it.
		int panelY = height / 2 - 46;
		UiStyle.drawPanelContainer(g, panelX, panelY, panelW, panelH);
		g.drawCenteredString(font, Component.literal(prompt),
				width / 2, panelY + 14, 0xFFEAEAEA);
		super.render(g, mouseX, mouseY, partialTick);
	}
}
