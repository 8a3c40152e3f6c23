/*
 * An integer slider that mirrors a config value read through getter and written through setter.
 * The knob position is kept as a 0..1 fraction in value: applyValue turns it into a stepped,
 * clamped integer for the setter, and updateMessage re-derives the fraction and label from getter.
 * Each frame animValue eases toward value before drawing. A right click opens a numeric entry
 * screen, and a shift left click or drag snaps back to the default.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.ClientScreenCompat;
import com.rennotec.client.compat.CompatSliderButton;
import com.rennotec.client.compat.GuiCompat;
import net.minecraft.client.gui.GuiGraphics;
import com.rennotec.client.compat.SdlInputCompat;

import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class UiIntSlider extends CompatSliderButton implements DefaultSetting {
	private final IntSupplier getter;
	private final IntConsumer setter;
	private final int min;
	private final int max;
	private final int step;
	private final IntFunction<Component> label;
	private double animValue;
	private final double defaultValue01;
	private final int defaultValue;

	public UiIntSlider(int x, int y, int width, int height, IntSupplier getter, IntConsumer setter, int min, int max, int step, IntFunction<Component> label, int defaultValue) {
		super(x, y, width, height, Component.empty(), 0D);
		this.getter = getter;
		this.setter = setter;
		this.min = min;
		this.max = max;
		this.step = step;
		this.label = label;
		this.defaultValue = defaultValue;
		// The fraction of the range where the default sits, used for the notch and the shift
		// reset. Math.max(1.0, …) keeps min == max from dividing by zero; e.g. min 0, max 10,
		// default 5 gives 0.5.
		this.defaultValue01 = (Mth.clamp(defaultValue, min, max) - min) / Math.max(1.0, max - min);
		int got = getter != null ? getter.getAsInt() : min;
		int knob = Mth.clamp(got, min, max);
		this.value = (knob - min) / Math.max(1.0, max - min);
		this.animValue = this.value;
		updateMessage();
	}

	public void refreshFromConfig() {
		updateMessage();
	}

	/**
	 * Rebuilds value from getter rather than keeping the drag position, so the knob shows what was
	 * actually stored; a null getter reads as min.
	 */
	protected void updateMessage() {
		int got = getter != null ? getter.getAsInt() : min;
		int knob = Mth.clamp(got, min, max);
		this.value = (knob - min) / Math.max(1.0, max - min);
		if (label != null) {
			setMessage(label.apply(knob));
		} else {
			setMessage(Component.literal(Integer.toString(knob)));
		}
	}

	protected void applyValue() {
		int raw = (int) Math.round(min + (max - min) * value);
		// Rounds to multiples of step counted from zero, not from min. For example, min 0, max
		// 100, step 5, value 0.43 gives raw 43, then 43/5 = 8.6 rounds to 9, which gives 45.
		int stepped = step <= 1 ? raw : (int) Math.round(raw / (double) step) * step;
		int clamped = Mth.clamp(stepped, min, max);
		// Writes the snapped fraction back, so the knob jumps to the stepped position.
		this.value = (clamped - min) / Math.max(1.0, max - min);
		if (setter != null) {
			setter.accept(clamped);
		}
		updateMessage();
	}

	@Override
	public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
		// Moves animValue part of the way to value on each render, so the knob glides, and does so
		// faster while hovered.
		double speed = isHovered ? 0.55 : 0.30;
		this.animValue = Mth.lerp(speed, this.animValue, this.value);
		renderUiSlider(guiGraphics, mouseX, mouseY, getX(), getY(), getWidth(), getHeight(), this.animValue, this.defaultValue01, getMessage(), active, isHovered);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// Button 1 opens the entry screen, pre-filled with the clamped current and default values.
		// The callback returns null when it accepts the text and an error string when it can't
		// parse it.
		if (event != null && active && visible && SdlInputCompat.legacyMouseButton(event) == 1 && isMouseOver(event.x(), event.y())) {
			Minecraft mc = Minecraft.getInstance();
			// Still reports the click as handled when there is no client instance.
			if (mc == null) return true;
			Screen parent = ClientScreenCompat.screen(mc);
			int initial = getter != null ? getter.getAsInt() : defaultValue;
			mc.setScreenAndShow(new NumericInputScreen(
				parent,
				Component.literal("Set Value"),
				Component.literal("Value"),
				Integer.toString(Mth.clamp(initial, min, max)),
				Integer.toString(Mth.clamp(defaultValue, min, max)),
				NumericInputScreen.intFilter(),
				s -> {
					try {
						int v = Integer.parseInt(s);
						v = Mth.clamp(v, min, max);
						if (setter != null) setter.accept(v);
						updateMessage();
						return null;
					} catch (NumberFormatException ignored) {
						return "Invalid number.";
					}
				}
			));
			return true;
		}
		// Shift with button 0 routes the default through applyValue, so it is stepped, clamped and
		// passed to setter like any drag.
		if (event != null && active && visible && SdlInputCompat.legacyMouseButton(event) == 0 && isMouseOver(event.x(), event.y()) && UiInputUtil.isShiftDown()) {
			this.value = this.defaultValue01;
			applyValue();
			updateMessage();
			return true;
		}
		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
		// Shift held during a drag keeps forcing the default and consumes the drag.
		if (event != null && active && visible && SdlInputCompat.legacyMouseButton(event) == 0 && UiInputUtil.isShiftDown()) {
			this.value = this.defaultValue01;
			applyValue();
			updateMessage();
			return true;
		}
		return super.mouseDragged(event, dragX, dragY);
	}

	/**
	 * The knob centre is kept inset by half the knob width. For x 0 and w 100: track 6..94, centre
	 * 9..91, so value 0.5 puts the centre at 50. Math.max stops very narrow widgets from giving an
	 * inverted range.
	 */
	private static void renderUiSlider(GuiGraphics guiGraphics, int mouseX, int mouseY, int x, int y, int w, int h, double value, double defaultValue01, Component message, boolean active, boolean hovered) {
		int bg;
		if (!active) {
			bg = 0x20101010;
		} else if (hovered) {
			bg = 0x50222222;
		} else {
			bg = 0x40181818;
		}
		int border;
		if (!active) {
			border = 0x20FFFFFF;
		} else if (hovered) {
			border = 0x55FFFFFF;
		} else {
			border = 0x30FFFFFF;
		}
		guiGraphics.fill(x, y, x + w, y + h, bg);
		GuiCompat.renderOutline(guiGraphics, x, y, w, h, border);

		int pad = 6;
		int trackH = 3;
		int trackX0 = x + pad;
		int trackX1 = x + w - pad;
		int trackY = UiSliderLayout.trackY(y, h);
		int trackBg = active ? 0x30FFFFFF : 0x14FFFFFF;
		guiGraphics.fill(trackX0, trackY, trackX1, trackY + trackH, trackBg);

		int knobW = 6;
		int knobH = 7;
		int knobHalf = knobW / 2;
		double clampedValue = Mth.clamp(value, 0D, 1D);
		int centerMin = trackX0 + knobHalf;
		int centerMax = trackX1 - knobHalf;
		int centerX = (int) Math.round(Mth.lerp(clampedValue, centerMin, Math.max(centerMin, centerMax)));

		// A NaN or infinite default fraction skips the notch.
		if (Double.isFinite(defaultValue01)) {
			int notchX = (int) Math.round(Mth.lerp(Mth.clamp(defaultValue01, 0D, 1D), centerMin, Math.max(centerMin, centerMax)));
			guiGraphics.fill(notchX, trackY - 1, notchX + 1, trackY + trackH + 1, active ? 0x80ffffff : 0x40ffffff);
		}

		int knobX = centerX - knobHalf;
		int knobY = trackY - 2;

		// This equals centerX, so the blue fill ends at the knob centre.
		int fillX = knobX + knobW / 2;
		if (fillX > trackX0) {
			int fill = active ? 0x804C9AFF : 0x204C9AFF;
			guiGraphics.fill(trackX0, trackY, Math.min(fillX, trackX1), trackY + trackH, fill);
		}

		int knob;
		if (!active) {
			knob = 0x40ffffff;
		} else if (hovered) {
			knob = 0xFF69B0FF;
		} else {
			knob = 0xFF4C9AFF;
		}
		guiGraphics.fill(knobX, knobY, knobX + knobW, knobY + knobH, knob);
		GuiCompat.renderOutline(guiGraphics, knobX, knobY, knobW, knobH, active ? 0x80ffffff : 0x30FFFFFF);

		if (message != null) {
			int color = active ? 0xFFEAEAEA : 0xFF6C7A8B;
			Font font = Minecraft.getInstance().font;
			guiGraphics.drawCenteredString(font, message, x + w / 2, UiSliderLayout.textY(y, h, font.lineHeight), color);
		}
	}

	@Override
	public boolean differsFromDefault() {
		// Compares the unclamped stored value; this needs a non-null getter.
		return this.getter.getAsInt() != this.defaultValue;
	}

	@Override
	public void revertToDefault() {
		// Passes defaultValue without clamping or stepping, then refreshes the knob and label from
		// getter.
		this.setter.accept(this.defaultValue);
		updateMessage();
	}
}
