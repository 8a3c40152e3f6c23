/*
 * Draws and handles a card-style button for choosing a sharing policy mode, showing an icon, a
 * title and a one-line description. The selected state is fixed at construction, so the caller
 * rebuilds the button to change it. A left press runs the callback at once and sets a pressed
 * flag; any left release clears the flag. Rendering reads the selected state, hover, active state
 * and pressed flag to pick the colours.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatAbstractWidget;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.SdlInputCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

final class SharingPolicyModeButton extends CompatAbstractWidget {
	private final Runnable onPress;
	private final Component description;
	private final Identifier icon;
	private final boolean selected;
	/**
	 * Set on a left press over the button and cleared on any left release, even one away from the
	 * button.
	 */
	private boolean pressedVisual;

	SharingPolicyModeButton(final int x, final int y, final int width, final int height,
	                        final Component title, final Component description,
	                        final Identifier icon, final boolean selected, final Runnable onPress) {
		super(x, y, width, height, title);
		this.description = description;
		this.icon = icon;
		this.selected = selected;
		this.onPress = onPress;
	}

	@Override
	public boolean mouseClicked(final net.minecraft.client.input.MouseButtonEvent event, final boolean doubleClick) {
		// Only left presses on an active, visible button are handled here, and the action fires on
		// press rather than release; everything else goes to the superclass.
		if (event != null && active && visible
			&& SdlInputCompat.legacyMouseButton(event) == 0
			&& isMouseOver(event.x(), event.y())) {
			pressedVisual = true;
			if (onPress != null) onPress.run();
			return true;
		}
		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public boolean mouseReleased(final net.minecraft.client.input.MouseButtonEvent event) {
		// Cleared regardless of pointer position so the pressed look cannot stick after a release
		// elsewhere.
		if (event != null && SdlInputCompat.legacyMouseButton(event) == 0) pressedVisual = false;
		return super.mouseReleased(event);
	}

	@Override
	public void renderWidget(final GuiGraphics graphics, final int mouseX, final int mouseY, final float delta) {
		final int x = getX();
		final int y = getY();
		final int width = getWidth();
		final int height = getHeight();
		final boolean hover = active && isHovered;
		// Inactive colours override hover, and pressed-while-hovered overrides both; since hover
		// needs active, an inactive button never shows the pressed colour.
		int background = selected
			? (hover ? 0x9A1D3B5B : 0x80162E49)
			: (hover ? 0x7020272E : 0x50171C21);
		if (!active) background = selected ? 0x50192A3A : 0x20101010;
		if (pressedVisual && hover) background = selected ? 0xA521466A : 0x80303840;
		final int border = selected ? 0xFF4C9AFF : hover ? 0x805F6E7D : 0x50505A64;

		graphics.fill(x, y, x + width, y + height, background);
		GuiCompat.renderOutline(graphics, x, y, width, height, border);
		// A faint highlight line one pixel inside the top edge.
		graphics.hLine(x + 1, x + width - 2, y + 1, selected ? 0x204C9AFF : 0x12FFFFFF);

		final int iconColor = active ? (selected ? 0xFF4C9AFF : 0xFFB6C1CE) : 0xFF8FA0B3;
		if (icon != null)
			GuiCompat.blit(graphics, icon, x + 15, y + (height - 16) / 2, 0, 0, 16, 16, 16, 16, iconColor);

		final Font font = Minecraft.getInstance().font;
		final int textX = x + 42;
		// The text column starts 42 px in, leaves a 10 px right margin, and is never narrower than
		// 8 px.
		final int maxWidth = Math.max(8, x + width - 10 - textX);
		graphics.drawString(font, fit(font, getMessage().getString(), maxWidth), textX, y + 11,
			active ? 0xFFEAEAEA : 0xFF8FA0B3, false);
		graphics.drawString(font, fit(font, description.getString(), maxWidth), textX, y + 27,
			active ? 0xFFBFC7D0 : 0xFF8FA0B3, false);
	}

	protected void updateWidgetNarration(final NarrationElementOutput output) {
		output.add(NarratedElementType.TITLE, getMessage());
		output.add(NarratedElementType.HINT, description);
	}

	private static Component fit(final Font font, final String value, final int width) {
		// Text that fits is returned unchanged; otherwise it is cut to the width minus the
		// ellipsis width and "…" is appended, so with a 50 px limit and a 4 px ellipsis the text
		// is cut to 46 px.
		if (font.width(value) <= width) return Component.literal(value);
		final String ellipsis = "…";
		return Component.literal(font.plainSubstrByWidth(value, Math.max(0, width - font.width(ellipsis))) + ellipsis);
	}
}
