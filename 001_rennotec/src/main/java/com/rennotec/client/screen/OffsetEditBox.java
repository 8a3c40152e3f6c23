/*
 * Extends the edit box with optional chrome: a dark fill and outline, a leading icon, and an "x"
 * that clears the text on a left click. The with* methods set these flags builder-style.
 * setUiChromeBounds turns the outer chrome rectangle into inner widget bounds, and renderWidget
 * widens them again when drawing. The base text render is shifted by textYOffset normally, or by a
 * centring offset in compact mode.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatEditBox;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.SdlInputCompat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

@Environment(EnvType.CLIENT)
final class OffsetEditBox extends CompatEditBox {
	private final int textYOffset;
	boolean glassyChrome;
	boolean compactChrome;
	private boolean clearButton;
	/**
	 * In glassy mode the pads lie outside the widget's own x range; compact mode instead uses
	 * chromePadLeft as the text's x shift.
	 */
	private int chromePadLeft = 4;
	private int chromePadRight = 4;
	private Identifier leadingIcon;
	private int leadingIconSize = 16;

	OffsetEditBox(Font font, int x, int y, int width, int height, Component message, int textYOffset) {
		super(font, x, y, width, height, message);
		this.textYOffset = textYOffset;
	}

	OffsetEditBox withUiChrome() {
		this.glassyChrome = true;
		return this;
	}

	OffsetEditBox withUiChrome(int padLeft, int padRight) {
		this.glassyChrome = true;
		this.chromePadLeft = Math.max(0, padLeft);
		this.chromePadRight = Math.max(0, padRight);
		return this;
	}

	OffsetEditBox withCompactChrome() {
		this.compactChrome = true;
		return this;
	}

	OffsetEditBox withClearButton() {
		this.clearButton = true;
		return this;
	}

	OffsetEditBox withLeadingIcon(Identifier icon, int size) {
		this.leadingIcon = icon;
		this.leadingIconSize = Math.max(8, size);
		return this;
	}

	void setUiChromeBounds(int x, int y, int width, int height) {
		if (glassyChrome && !compactChrome) {
			// Example: x 100, width 200 and pads 4 and 4 give widget x 104 and width 192; at least
			// 1 px of width is kept.
			setX(x + chromePadLeft);
			setWidth(Math.max(1, width - chromePadLeft - chromePadRight));
		} else {
			setX(x);
			setWidth(width);
		}
		// Height is not inset, yet non-compact chrome is drawn 2 px above and 2 px below it.
		setY(y);
		CompatWidget.setHeight(this, height);
	}

	@Override
	public void renderWidget(final GuiGraphics guiGraphics, final int mouseX, final int mouseY, final float delta) {
		if (guiGraphics != null && glassyChrome) {
			// Turned off every frame so the base border is not drawn over the chrome fill.
			setBordered(false);
			int x = compactChrome ? getX() : getX() - chromePadLeft;
			int y = compactChrome ? getY() : getY() - 2;
			int w = compactChrome ? getWidth() : getWidth() + chromePadLeft + chromePadRight;
			int h = compactChrome ? getHeight() : getHeight() + 4;
			guiGraphics.fill(x, y, x + w, y + h, isFocused() ? 0x70101010 : 0x58101010);
			GuiCompat.renderOutline(guiGraphics, x, y, w, h, isFocused() ? 0xFF4C9AFF : 0x30FFFFFF);
			if (leadingIcon != null) {
				// Centres the icon in the left pad but no nearer than 5 px to the edge; the
				// default pad of 4 with size 16 gives max(5, -6) = 5.
				int iconX = x + Math.max(5, (chromePadLeft - leadingIconSize) / 2);
				int iconY = y + Math.max(0, (h - leadingIconSize) / 2);
				GuiCompat.blit(guiGraphics, leadingIcon, iconX, iconY, 0, 0, leadingIconSize, leadingIconSize, 16, 16, 16, 16, 0xFFB8C6D8);
			}
		}
		// Compact mode centres the text: height 20 with line height 9 gives (11 / 2) + 1 = 6.
		int yOffset = compactChrome ? Math.max(0, (getHeight() - Minecraft.getInstance().font.lineHeight) / 2) + 1 : this.textYOffset;
		int xOffset = compactChrome ? chromePadLeft : 0;
		if (guiGraphics != null && (xOffset != 0 || yOffset != 0)) {
			// The translation wraps only the base render; popping it keeps the clear button in
			// untranslated coordinates.
			GuiCompat.pose(guiGraphics).pushMatrix();
			GuiCompat.pose(guiGraphics).translate(xOffset, yOffset);
			super.renderWidget(guiGraphics, mouseX, mouseY, delta);
			GuiCompat.pose(guiGraphics).popMatrix();
		} else {
			super.renderWidget(guiGraphics, mouseX, mouseY, delta);
		}
		if (guiGraphics != null && clearButton && !getValue().isEmpty()) {
			int cx = clearButtonX();
			int cy = clearButtonY();
			// The hover box spans cx-5 to cx+6, one pixel smaller on each side than the click box
			// in overClearButton.
			boolean hovered = mouseX >= cx - 5 && mouseX <= cx + 6 && mouseY >= cy - 5 && mouseY <= cy + 6;
			guiGraphics.drawString(Minecraft.getInstance().font, Component.literal("x"), cx - 2, cy - 4, hovered ? 0xFFEAEAEA : 0xFF9EA8B5, false);
		}
	}

	@Override
	public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
		// Only a left click with text present clears the field; returning true keeps the base box
		// from handling the same click.
		if (event != null && clearButton && !getValue().isEmpty() && SdlInputCompat.legacyMouseButton(event) == 0 && overClearButton(event.x(), event.y())) {
			setValue("");
			setFocused(true);
			return true;
		}
		return super.mouseClicked(event, doubleClick);
	}

	private boolean overClearButton(double mouseX, double mouseY) {
		int cx = clearButtonX();
		int cy = clearButtonY();
		return mouseX >= cx - 6 && mouseX <= cx + 7 && mouseY >= cy - 6 && mouseY <= cy + 7;
	}

	private int clearButtonX() {
		int chromeRight = compactChrome ? getX() + getWidth() : getX() + getWidth() + chromePadRight;
		// The centre sits 10 px left of the chrome's right edge: widget x 104, width 192 and pad 4
		// give 290.
		return chromeRight - 10;
	}

	private int clearButtonY() {
		int chromeTop = compactChrome ? getY() : getY() - 2;
		int chromeH = compactChrome ? getHeight() : getHeight() + 4;
		return chromeTop + chromeH / 2;
	}
}
