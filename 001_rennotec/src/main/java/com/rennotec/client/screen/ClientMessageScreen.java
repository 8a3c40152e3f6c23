/*
 * Shows one client message in a scaled modal panel: an update notice uses fixed text, any other
 * kind renders its title and body through MessageMarkdown. initModal wraps the body to the panel
 * width, sizes the scroll window in whole lines and adds an Acknowledge button. Rendering then
 * draws only the visible slice of lines, plus a scrollbar when the content overflows, and mouse
 * input drags the thumb or scrolls by wheel. Acknowledging, by button or Enter, records the
 * message, while leaving the screen any other way defers it.
 */
package com.rennotec.client.screen;

import com.rennotec.client.sharing.ClientMessage;
import com.rennotec.client.sharing.ClientMessageService;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

@Environment(EnvType.CLIENT)
public final class ClientMessageScreen extends ScaledModalScreen {
	private static final int PANEL_WIDTH = 360;
	private static final int PANEL_HEIGHT = 200;
	/**
	 * Pixel offset below the panel top where the body text starts; the scrollbar track starts
	 * there too.
	 */
	private static final int BODY_TOP = 42;
	private static final int LINE_GAP = 2;

	private static final int TRACK_WIDTH = 4;
	/**
	 * Used both as the gap kept between the text and the track and as the extra hit margin around
	 * the track.
	 */
	private static final int TRACK_HIT_PADDING = 4;
	private static final int MIN_THUMB_HEIGHT = 14;
	private static final Component UPDATE_TITLE = Component.literal("rennoTec has been updated");
	private static final Component UPDATE_BODY = Component.literal("Your copy of rennoTec was out of date. The latest version has been downloaded for you and will apply the next time you launch the game.");

	private final ClientMessage message;
	private final Runnable onDismissed;
	private final MessageBodyScroll scroll = new MessageBodyScroll();

	/**
	 * Empty until initModal wraps the body, so rendering before layout draws nothing.
	 */
	private List<FormattedCharSequence> lines = List.of();
	private int bodyHeight;
	private boolean draggingThumb;
	private boolean acknowledged;
	/**
	 * Distance from the thumb top to the pointer when the drag began, subtracted in dragTo so the
	 * thumb moves with the pointer instead of snapping its top to it.
	 */
	private double thumbGrabOffset;

	public ClientMessageScreen(Screen parent, ClientMessage message, Runnable onDismissed) {
		super(parent, title(message), PANEL_WIDTH, PANEL_HEIGHT, 150);
		this.message = message;
		this.onDismissed = onDismissed;
	}

	private static Component title(ClientMessage message) {
		if (message == null) return Component.empty();
		if (message.kind() == ClientMessage.Kind.UPDATE) return UPDATE_TITLE;
		return MessageMarkdown.render(message.title());
	}

	private Component body() {
		if (message.kind() == ClientMessage.Kind.UPDATE) return UPDATE_BODY;
		return MessageMarkdown.render(message.body());
	}

	private int lineHeight() {
		// 9 is the font's line height
		return 9 + LINE_GAP;
	}

	@Override
	protected void initModal() {
		int buttonWidth = Math.min(140, panelWidth - padding * 2);
		int buttonTop = panelY + panelHeight - padding - buttonHeight;
		// The text width leaves room for the track and its gap, so wrapped lines never run under
		// the scrollbar.
		int textWidth = panelWidth - padding * 2 - TRACK_WIDTH - TRACK_HIT_PADDING;
		this.lines = this.font.split(body(), textWidth);
		// The body area runs from BODY_TOP down to one padding above the button.
		this.bodyHeight = buttonTop - (panelY + BODY_TOP) - padding;
		// The visible count is in whole lines and at least one; for example, a body height of 110
		// gives 110 / 11 = 10 visible lines.
		this.scroll.measure(this.lines.size(), Math.max(1, this.bodyHeight / lineHeight()));
		addModalWidget(new UiButton(panelX + panelWidth - padding - buttonWidth,
				buttonTop, buttonWidth, buttonHeight,
				Component.literal("Acknowledge"), this::dismiss,
				false, UiButton.Style.PRIMARY));
	}

	@Override
	protected void renderModalContent(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
		int textX = panelX + padding;
		int textY = panelY + BODY_TOP;
		// Clamped to the line count so that the last page, which may be short, never reads past
		// the end of the list.
		int last = Math.min(this.lines.size(), this.scroll.offset() + this.scroll.visible());
		for (int i = this.scroll.offset(); i < last; i++) {
			graphics.drawString(this.font, this.lines.get(i), textX,
					textY + (i - this.scroll.offset()) * lineHeight(), 0xFFBFC7D0, false);
		}
		if (this.scroll.scrollable()) {
			renderTrack(graphics, textY);
		}
	}

	private int trackX() {
		return panelX + panelWidth - padding - TRACK_WIDTH;
	}

	private int trackTop() {
		return panelY + BODY_TOP;
	}

	private int trackHeight() {
		// Whole visible lines only, so the track can be shorter than the body area by the leftover
		// remainder.
		return this.scroll.visible() * lineHeight();
	}

	private UiListViewport.ScrollbarThumb thumb() {
		int line = lineHeight();
		return UiListViewport.scrollbarThumb(
				trackTop(), trackHeight(),
				this.scroll.viewportPixels(line),
				this.scroll.contentPixels(line),
				this.scroll.offsetPixels(line),
				MIN_THUMB_HEIGHT);
	}

	private void renderTrack(GuiGraphics graphics, int textY) {
		UiListViewport.ScrollbarThumb thumb = thumb();
		// With no thumb there is nothing to scroll, so neither the track nor the thumb is drawn.
		if (thumb == null) return;
		int x = trackX();
		graphics.fill(x, textY, x + TRACK_WIDTH, textY + trackHeight(), 0x40181818);
		int colour = this.draggingThumb ? 0xFF4C9AFF : 0x55FFFFFF;
		graphics.fill(x, thumb.y(), x + TRACK_WIDTH, thumb.y() + thumb.height(), colour);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		if (event != null && event.button() == 0 && this.scroll.scrollable()) {
			// Raw pointer coordinates are divided by the screen scale so they match the panel
			// coordinates used for layout.
			MouseButtonEvent scaled = new MouseButtonEvent(
					event.x() / this.screenScale, event.y() / this.screenScale, event.buttonInfo());
			UiListViewport.ScrollbarThumb thumb = thumb();
			if (thumb != null && UiListViewport.scrollbarTrackContains(
					scaled.x(), scaled.y(), trackX(), trackTop(), trackHeight(), TRACK_HIT_PADDING)) {
				// A press on the thumb keeps the grab point; a press elsewhere on the track
				// centres the thumb on the pointer and jumps there at once.
				if (scaled.y() >= thumb.y() && scaled.y() <= thumb.y() + thumb.height()) {
					this.draggingThumb = true;
					this.thumbGrabOffset = scaled.y() - thumb.y();
				} else {
					this.draggingThumb = true;
					this.thumbGrabOffset = thumb.height() / 2.0;
					dragTo(scaled.y(), thumb.height());
				}
				return true;
			}
		}
		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
		// Only a drag that began with a press on the track moves the thumb.
		if (event != null && event.button() == 0 && this.draggingThumb) {
			UiListViewport.ScrollbarThumb thumb = thumb();
			if (thumb != null) {
				dragTo(event.y() / this.screenScale, thumb.height());
				return true;
			}
		}
		return super.mouseDragged(event, dragX, dragY);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		if (event != null && event.button() == 0 && this.draggingThumb) {
			this.draggingThumb = false;
			return true;
		}
		return super.mouseReleased(event);
	}

	private void dragTo(double mouseY, int thumbHeight) {
		int line = lineHeight();
		double maxScroll = UiListViewport.scrollbarMaxScroll(
				this.scroll.viewportPixels(line), this.scroll.contentPixels(line));
		double pixels = UiListViewport.scrollForScrollbarThumb(
				mouseY - this.thumbGrabOffset, trackTop(), trackHeight(), thumbHeight, maxScroll);
		// The pixel position is turned back into a line offset.
		this.scroll.offsetFromPixels(pixels, line);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
		// The wheel is consumed only when the offset actually moved; otherwise the event goes to
		// the base screen.
		if (this.scroll.scrollBy(deltaY)) return true;
		return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
	}

	@Override
	protected boolean submitOnEnter() {
		return true;
	}

	@Override
	protected void submitModal() {
		dismiss();
	}

	private void dismiss() {
		// Set before closing, so that removed, when it runs, sees the message as acknowledged
		// and does not defer it.
		this.acknowledged = true;
		ClientMessageService.get().acknowledge(this.message);
		if (this.onDismissed != null) this.onDismissed.run();
		closeToParent();
	}

	@Override
	public void removed() {
		super.removed();
		// Closing without acknowledging defers the message and still runs the dismissal callback.
		if (!this.acknowledged) ClientMessageService.get().defer(this.message);
		if (!this.acknowledged && this.onDismissed != null) this.onDismissed.run();
	}
}
