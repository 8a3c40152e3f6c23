package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatScreen;

import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

/**
 * Centred single-field prompt. The entered text is passed to onConfirm.
 */
@Environment(EnvType.CLIENT)
public final class SimpleNameInputScreen extends CompatScreen {
	private final class_437 parent;
	private final String prompt;
	private final String initialValue;
	private final Consumer<String> onConfirm;
	private class_342 input;

	public SimpleNameInputScreen(class_437 parent, String prompt, String initialValue,
								 Consumer<String> onConfirm) {
		super(class_2561.method_43470(prompt));
		this.parent = parent;
		this.prompt = prompt;
		// Null is stored as "" so method_1852 always gets a string.
		this.initialValue = initialValue == null ? "" : initialValue;
		this.onConfirm = onConfirm;
	}

	@Override
	protected void method_25426() {
		int w = 240;
		int x = (field_22789 - w) / 2;
		int y = field_22790 / 2 - 10;
		input = new class_342(field_22793, x, y, w, 20, class_2561.method_43470(prompt));
		input.method_1880(64);
		input.method_1852(initialValue);
		// Focused from the start so typing goes straight into the field.
		input.method_25365(true);
		method_48265(input);
		method_37063(input);

		method_37063(new UiButton(x, y + 28, 100, 20, class_2561.method_43470("Confirm"),
				this::doConfirm, true, UiButton.Style.PRIMARY));
		method_37063(new UiButton(x + w - 100, y + 28, 100, 20, class_2561.method_43470("Cancel"),
				() -> { if (field_22787 != null) ScreenPopupHost.closeTo(parent); }));
	}

	private void doConfirm() {
		String value = input != null ? input.method_1882() : "";
		// When a callback is given, closing the screen is left to it.
		if (onConfirm != null) onConfirm.accept(value);
		else if (field_22787 != null) ScreenPopupHost.closeTo(parent);
	}

	@Override
	public boolean method_25404(class_11908 ev) {
		// Keys go to super first, so its handling takes precedence over the Enter shortcut.
		if (super.method_25404(ev)) return true;
		if (ev != null) {
			int keyCode = ev.comp_4795();
			// Enter or keypad Enter confirms
			if (keyCode == 257 || keyCode == 335) {
				doConfirm();
				return true;
			}
		}
		return false;
	}

	@Override
	public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
		// The backdrop is dimmed only when not drawn as a hosted popup.
		if (!ScreenPopupHost.isRenderingHostedPopup()) g.method_25294(0, 0, field_22789, field_22790, 0xC0000000);
		int panelW = 280, panelH = 92;
		int panelX = (field_22789 - panelW) / 2;
		// field_22790 / 2 - 46 centres the 92px panel vertically. The input at field_22790 / 2 -
		// 10 sits inside it.
		int panelY = field_22790 / 2 - 46;
		UiStyle.drawPanelContainer(g, panelX, panelY, panelW, panelH);
		g.method_27534(field_22793, class_2561.method_43470(prompt),
				field_22789 / 2, panelY + 14, 0xFFEAEAEA);
		super.method_25394(g, mouseX, mouseY, partialTick);
	}
}
