/*
 * A flat button with three colour styles and a stronger variant. A button-0 press that passes the
 * field_22763, field_22764 and method_25405 checks sets a pressed flag and runs onPress at once,
 * on press rather than on release; any button-0 release clears the flag. Rendering picks fill and
 * border from four states, then draws the label centred and shortened when it is too wide.
 */
package com.rennotec.client.screen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;

@Environment(EnvType.CLIENT)
public final class GlassyButton extends class_339 {
	private final Runnable onPress;
	private final boolean strong;
	private final Style style;
	/**
	 * Drawn as pressed only while field_22762 is also true.
	 */
	private boolean pressedVisual;

	@Environment(EnvType.CLIENT)
	public enum Style {
		DEFAULT,
		PRIMARY,
		DANGER
	}

	public GlassyButton(int x, int y, int w, int h, class_2561 message, Runnable onPress) {
		this(x, y, w, h, message, onPress, false);
	}

	public GlassyButton(int x, int y, int w, int h, class_2561 message, Runnable onPress, boolean strong) {
		this(x, y, w, h, message, onPress, strong, Style.DEFAULT);
	}

	public GlassyButton(int x, int y, int w, int h, class_2561 message, Runnable onPress, boolean strong, Style style) {
		// Nulls are replaced here, so the style switches below never see a null style, which would
		// throw.
		super(x, y, w, h, message != null ? message : class_2561.method_43473());
		this.onPress = onPress;
		this.strong = strong;
		this.style = style != null ? style : Style.DEFAULT;
	}

	@Override
	public boolean method_25402(class_11909 event, boolean doubleClick) {
		// Returning true skips the superclass handler, so onPress runs once per click; every other
		// press falls through to super.
		if (event != null && this.field_22763 && this.field_22764 && event.method_74245() == 0 && this.method_25405(event.comp_4798(), event.comp_4799())) {
			pressedVisual = true;
			if (onPress != null) onPress.run();
			return true;
		}
		return super.method_25402(event, doubleClick);
	}

	@Override
	public boolean method_25406(class_11909 event) {
		// Cleared on any button-0 release, even one outside the button.
		if (event != null && event.method_74245() == 0) pressedVisual = false;
		return super.method_25406(event);
	}

	@Override
	protected void method_48579(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
		int x = this.method_46426();
		int y = this.method_46427();
		int w = this.method_25368();
		int h = this.method_25364();

		int bg;
		int border;
		// States are checked in order: not field_22763, then pressed with field_22762, then
		// field_22762 alone, then idle.
		if (!this.field_22763) {
			bg = 0x20101010;
			border = strong ? 0x55FFFFFF : 0x30FFFFFF;
		} else if (pressedVisual && this.field_22762) {
			bg = styleBgPressed();
			border = styleBorderHover();
		} else if (this.field_22762) {
			bg = styleBgHover();
			border = styleBorderHover();
		} else {
			bg = styleBg();
			border = styleBorder();
		}

		// Body + frame.
		guiGraphics.method_25294(x, y, x + w, y + h, bg);
		guiGraphics.method_73198(x, y, w, h, border);

		// Inner highlight at the top.
		guiGraphics.method_51738(x + 1, x + w - 2, y + 1, 0x16FFFFFF);

		// Inner pressed shadow when pressed.
		if (pressedVisual && this.field_22762) {
			guiGraphics.method_51738(x + 1, x + w - 2, y + 1, 0x24000000);
			guiGraphics.method_51742(x + 1, y + 1, y + h - 2, 0x24000000);
		}

		// Label.
		net.minecraft.class_2561 msg = this.method_25369();
		if (msg == null) return;

		net.minecraft.class_327 font = net.minecraft.class_310.method_1551().field_1772;
		// Leaves 6 on each side for the label; Math.max keeps the width from going negative on
		// very narrow buttons.
		int maxW = Math.max(0, w - 12);
		String rawLabel = msg.getString();
		// Labels reading exactly ON or OFF sit 2 lower than others, offset 4 instead of 2.
		boolean onOffToggle = "ON".equals(rawLabel) || "OFF".equals(rawLabel);
		int textY = y + Math.max(0, (h - font.field_2003) / 2) + (onOffToggle ? 4 : 2);
		net.minecraft.class_2561 drawMsg = msg;

		// If too long, uses truncation with ellipsis.
		if (font.method_27525(msg) <= maxW) {
			int baseColor = this.field_22763 ? 0xFFFFFFFF : 0xFF8FA0B3;
			guiGraphics.method_27534(font, drawMsg, x + w / 2, textY, baseColor);
		} else {
			int color = this.field_22763 ? 0xFFEAEAEA : 0xFF8FA0B3;
			String s = msg.getString();
			String ellipsis = "…";
			// The label is cut only when the ellipsis itself fits: with maxW 40 and an ellipsis
			// width of 6, the text is cut to 34 and the ellipsis appended; otherwise it is drawn
			// whole.
			if (font.method_1727(s) > maxW && maxW > font.method_1727(ellipsis)) {
				s = font.method_27523(s, maxW - font.method_1727(ellipsis)) + ellipsis;
			}
			drawMsg = net.minecraft.class_2561.method_43470(s);
			guiGraphics.method_27534(font, drawMsg, x + w / 2, textY, color);
		}
	}

	@Override
	protected void method_47399(class_6382 narrationElementOutput) {
		narrationElementOutput.method_37034(net.minecraft.class_6381.field_33788, this.method_25369());
	}

	/**
	 * Each style has a strong and a normal variant; the hover and pressed methods below follow the
	 * same shape.
	 */
	private int styleBg() {
		return switch (style) {
			case PRIMARY -> strong ? 0x7A2F4A72 : 0x60304058;
			case DANGER -> strong ? 0x7A3A2020 : 0x60382020;
			case DEFAULT -> strong ? 0x70303030 : 0x40181818;
		};
	}

	private int styleBgHover() {
		return switch (style) {
			case PRIMARY -> strong ? 0x8C3A5A86 : 0x703A4A72;
			case DANGER -> strong ? 0x8C4A2424 : 0x70402020;
			case DEFAULT -> strong ? 0x8A404040 : 0x50222222;
		};
	}

	private int styleBgPressed() {
		return switch (style) {
			case PRIMARY -> strong ? 0x9A41648F : 0x80406078;
			case DANGER -> strong ? 0x9A5A2A2A : 0x804A2424;
			case DEFAULT -> strong ? 0xA03A3A3A : 0x60202020;
		};
	}

	/**
	 * PRIMARY and DANGER borders ignore strong; only DEFAULT changes with it.
	 */
	private int styleBorder() {
		return switch (style) {
			case PRIMARY -> 0x4069B0FF;
			case DANGER -> 0x40FF6B6B;
			case DEFAULT -> strong ? 0x45FFFFFF : 0x30FFFFFF;
		};
	}

	private int styleBorderHover() {
		return switch (style) {
			case PRIMARY -> 0x8069B0FF;
			case DANGER -> 0x80FF6B6B;
			case DEFAULT -> strong ? 0x70FFFFFF : 0x55FFFFFF;
		};
	}
}
