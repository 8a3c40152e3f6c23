/*
 * A clickable "Advanced" header row that opens and closes a shared SettingsToggleSneakDisclosure.
 * A left click or an activation key calls toggle() on the disclosure. Drawing reads progress() to
 * turn an arrow glyph, and narration reads expanded(), so the widget keeps no open state of its
 * own.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatAbstractWidget;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.GuiPoseCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

final class SettingsAdvancedDisclosure extends CompatAbstractWidget {
	private final SettingsToggleSneakDisclosure disclosure;

	SettingsAdvancedDisclosure(int x, int y, int width, int height, SettingsToggleSneakDisclosure disclosure) {
		super(x, y, width, height, Component.literal("Advanced"));
		this.disclosure = disclosure;
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// Only the left button (0) over an active, visible widget toggles the disclosure; any
		// other click falls through to the base handling.
		if (event != null && this.active && this.visible && event.button() == 0 && this.isMouseOver(event.x(), event.y())) {
			this.disclosure.toggle();
			return true;
		}
		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		if (UiKeyActivation.canActivate(this, event)) {
			this.disclosure.toggle();
			return true;
		}
		return super.keyPressed(event);
	}

	@Override
	public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		int x = this.getX();
		int y = this.getY();
		int width = this.getWidth();
		int height = this.getHeight();
		if (this.isHovered || this.isFocused()) {
			graphics.fill(x, y + 1, x + width, y + height, 0x50222222);
		}

		Font font = Minecraft.getInstance().font;
		// Centres one text line vertically, then shifts it down one pixel; with height 20 and
		// lineHeight 9 this gives y + 5 + 1 = y + 6.
		int textY = y + (height - font.lineHeight) / 2 + 1;
		GuiPoseCompat pose = GuiCompat.pose(graphics);
		pose.pushMatrix();
		// Moves the origin to the arrow's centre so the rotation pivots around the glyph; a
		// progress of 1 turns it a quarter turn (π/2).
		pose.translate(x + 8 + font.width("▶") / 2, textY + font.lineHeight / 2);
		pose.rotate(this.disclosure.progress() * (float) Math.PI / 2.0f);
		// Negative half-width and half-height offsets centre the glyph on the translated origin.
		graphics.drawString(font, "▶", -font.width("▶") / 2, -font.lineHeight / 2, 0xFF8FA0B3, false);
		pose.popMatrix();
		graphics.drawString(font, this.getMessage(), x + 22, textY, 0xFF8FA0B3, false);
	}

	@Override
	protected void updateWidgetNarration(NarrationElementOutput output) {
		output.add(NarratedElementType.TITLE, Component.literal("Advanced, " + (this.disclosure.expanded() ? "expanded" : "collapsed")));
	}
}
