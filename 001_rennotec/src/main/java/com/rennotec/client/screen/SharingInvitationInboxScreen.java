package com.rennotec.client.screen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rennotec.client.compat.CompatId;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.SdlInputCompat;
import com.rennotec.client.sharing.WaypointSharingService;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Modal listing pending sharing invitations for one dimension. Row buttons exist only for visible
 * rows, so every scroll, response or expiry calls init() to rebuild them.
 */
final class SharingInvitationInboxScreen extends ScaledModalScreen {
	private static final Identifier SENT_ICON = CompatId.of("rennotec", "textures/gui/icons/sharing_sent.png");
	private static final int ROW_HEIGHT = 38;
	private static final int ROW_GAP = 4;
	private static final int ROW_STRIDE = ROW_HEIGHT + ROW_GAP;
	private static final int ICON_TILE_SIZE = 28;
	private static final int SCROLLBAR_WIDTH = 7;
	private static final int ACTION_RIGHT_INSET = 8;

	private final WaypointSharingService sharing = WaypointSharingService.get();
	private final String dimensionKey;
	private List<WaypointSharingService.Invitation> items = List.of();
	private int scrollRow;
	private int visibleRows;
	private int listX;
	private int listY;
	private int listWidth;
	private int listHeight;
	private boolean draggingScrollbar;
	private double scrollbarGrabOffset;
	private String status = "";

	SharingInvitationInboxScreen(final WaypointListScreen parent, final String dimensionKey) {
		super(parent, Component.literal("Sharing Requests"), 440, 338, 260);
		this.dimensionKey = dimensionKey;
	}

	@Override
	protected void initModal() {
		// Boolean order puts false first, so reversing it lists incoming invitations above
		// outgoing ones. The sort is stable, so each group keeps the service's order.
		items = sharing.invitations(dimensionKey).stream()
			.sorted(Comparator.comparing(WaypointSharingService.Invitation::incoming).reversed())
			.toList();
		final int footerY = panelY + panelHeight - padding - 20;
		listX = panelX + padding;
		listY = panelY + 48;
		listWidth = panelWidth - padding * 2;
		// Rows fit only as whole rows, and the last row needs no gap below it. For example, 200 px
		// available gives (200 + 4) / 42 = 4 rows, and a list height of 4 * 42 - 4 = 164.
		final int availableHeight = Math.max(ROW_HEIGHT, footerY - listY - 8);
		visibleRows = Math.max(1, (availableHeight + ROW_GAP) / ROW_STRIDE);
		listHeight = visibleRows * ROW_STRIDE - ROW_GAP;
		// The list may have shrunk since the last layout, so the saved scroll position is clamped
		// again.
		scrollRow = UiListViewport.clampScrollRow(scrollRow, items.size(), visibleRows);

		final int rowWidth = listWidth - SCROLLBAR_WIDTH;
		final int end = Math.min(items.size(), scrollRow + visibleRows);
		for (int index = scrollRow; index < end; index++) {
			final WaypointSharingService.Invitation invitation = items.get(index);
			final int y = listY + (index - scrollRow) * ROW_STRIDE;
			// Buttons are right-aligned to this edge. Accept spans the last 56 px, Decline ends 4
			// px before it at -60, and Cancel spans the last 64 px.
			final int actionRight = listX + rowWidth - ACTION_RIGHT_INSET;
			if (invitation.incoming()) {
				addModalWidget(new UiButton(actionRight - 114, y + 8, 54, 22,
					Component.literal("Decline"), () -> respond(invitation, false)));
				addModalWidget(new UiButton(actionRight - 56, y + 8, 56, 22,
					Component.literal("Accept"), () -> respond(invitation, true), true, UiButton.Style.PRIMARY));
			} else {
				addModalWidget(new UiButton(actionRight - 64, y + 8, 64, 22,
					Component.literal("Cancel"), () -> cancel(invitation), true, UiButton.Style.DANGER));
			}
		}
		// The Close button is placed on the same footer line that limits the list height above.
		addModalWidget(new UiButton(panelX + panelWidth - padding - 76, footerY, 76, 20,
			Component.literal("Close"), this::closeToParent));
	}

	@Override
	protected void renderModalContent(final GuiGraphics graphics, final int mouseX, final int mouseY, final float delta) {
		renderCountBadge(graphics);
		final String subtitle = status.isBlank() ? "Incoming invitations and outgoing requests" : status;
		graphics.drawString(font, Component.literal(fit(subtitle, panelWidth - padding * 2)),
			panelX + padding, panelY + 31, 0xFFBFC7D0, false);

		if (items.isEmpty()) {
			graphics.drawCenteredString(font, Component.literal("No pending sharing requests"),
				panelX + panelWidth / 2, listY + ROW_STRIDE, 0xFFBFC7D0);
			// With nothing to list, there are no rows and no scrollbar to draw.
			return;
		}

		final int rowWidth = listWidth - SCROLLBAR_WIDTH;
		final int end = Math.min(items.size(), scrollRow + visibleRows);
		for (int index = scrollRow; index < end; index++) {
			final WaypointSharingService.Invitation invitation = items.get(index);
			final int y = listY + (index - scrollRow) * ROW_STRIDE;
			renderRow(graphics, invitation, listX, y, rowWidth);
		}
		renderScrollbar(graphics);
	}

	@Override
	public void tick() {
		super.tick();
		final long now = System.currentTimeMillis();
		// Expiry is checked every tick. Any expired entry triggers a full rebuild from the
		// service.
		if (items.stream().anyMatch(invitation -> invitation.expired(now))) init();
	}

	private void renderCountBadge(final GuiGraphics graphics) {
		if (items.isEmpty()) return;
		// The count is capped at "99+" so the badge cannot grow without bound. The badge is never
		// narrower than 12 px.
		final String count = items.size() > 99 ? "99+" : Integer.toString(items.size());
		final int titleWidth = font.width(title);
		final int width = Math.max(12, font.width(count) + 6);
		// The badge sits 5 px right of the title's right edge, which assumes the title is drawn
		// centred on the panel.
		final int x = panelX + panelWidth / 2 + titleWidth / 2 + 5;
		final int y = panelY + 5;
		graphics.fill(x, y, x + width, y + 14, 0xC03A4658);
		GuiCompat.renderOutline(graphics, x, y, width, 14, 0x806F829D);
		graphics.drawCenteredString(font, count, x + width / 2, y + 3, 0xFFEAEAEA);
	}

	private void renderRow(final GuiGraphics graphics, final WaypointSharingService.Invitation invitation,
	                       final int x, final int y, final int width) {
		final int accent = invitation.incoming() ? 0xFF58AFFF : 0xFF69D485;
		graphics.fill(x, y, x + width, y + ROW_HEIGHT, 0x88171B22);
		GuiCompat.renderOutline(graphics, x, y, width, ROW_HEIGHT, 0x505B78A0);
		graphics.fill(x, y, x + 2, y + ROW_HEIGHT, accent);

		final int tileX = x + 7;
		final int tileY = y + 5;
		graphics.fill(tileX, tileY, tileX + ICON_TILE_SIZE, tileY + ICON_TILE_SIZE,
			invitation.incoming() ? 0xA0203C50 : 0xA013D32A);
		GuiCompat.renderOutline(graphics, tileX, tileY, ICON_TILE_SIZE, ICON_TILE_SIZE,
			invitation.incoming() ? 0x8067B7EF : 0x8073D889);
		if (invitation.incoming()) {
			renderPlayerFace(graphics, invitation.sender(), invitation.senderUuid(), tileX + 2, tileY + 2, 24);
		} else {
			GuiCompat.blit(graphics, SENT_ICON, tileX + 6, tileY + 6, 0, 0, 16, 16, 16, 16, 0xFF7DE39A);
		}

		// Space reserved for the action buttons: 114 px for Decline and Accept or 64 px for
		// Cancel, plus an 8 px gap, plus the right inset.
		final int actionWidth = (invitation.incoming() ? 122 : 72) + ACTION_RIGHT_INSET;
		final int textX = tileX + ICON_TILE_SIZE + 8;
		final int maxTextWidth = Math.max(20, x + width - actionWidth - textX);
		graphics.drawString(font, Component.literal(fit(title(invitation), maxTextWidth)), textX, y + 7,
			0xFFEAEAEA, false);
		// An expiry of 0 or less means the invitation has no deadline, so no countdown is shown.
		final String countdown = invitation.expiresAtEpochMs() > 0L ? " · " + invitation.secondsRemaining(System.currentTimeMillis()) + "s" : "";
		graphics.drawString(font, Component.literal(fit(summary(invitation) + countdown, maxTextWidth)), textX,
			y + 21, 0xFFBFC7D0, false);
	}

	private void renderPlayerFace(final GuiGraphics graphics, final String username, final String senderUuid,
	                              final int x, final int y, final int size) {
		SharePlayerFace.render(graphics, username, senderUuid, x, y, size);
	}

	private void renderScrollbar(final GuiGraphics graphics) {
		final UiListViewport.ScrollbarThumb thumb = UiListViewport.scrollbarThumb(listY, listHeight,
			visibleRows, items.size(), scrollRow, 18);
		if (thumb == null) return;
		final int x = listX + listWidth - 3;
		graphics.fill(x, listY, x + 2, listY + listHeight, 0x503A4658);
		graphics.fill(x, thumb.y(), x + 2, thumb.y() + thumb.height(), 0xFF718198);
	}

	@Override
	public boolean mouseScrolled(final double mouseX, final double mouseY, final double deltaX, final double deltaY) {
		// Layout is in scaled units, so raw mouse coordinates are divided by the screen scale
		// before hit tests.
		final double mx = mouseX / screenScale;
		final double my = mouseY / screenScale;
		if (UiListViewport.contains(mx, my, listX, listY, listWidth, listHeight)) {
			final int next = UiListViewport.scrollRowByWheel(scrollRow, deltaY, items.size(), visibleRows);
			if (next != scrollRow) {
				scrollRow = next;
				init();
			}
			return true;
		}
		return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
	}

	@Override
	public boolean mouseClicked(final net.minecraft.client.input.MouseButtonEvent event, final boolean doubleClick) {
		// Only the left button can grab the scrollbar. Other clicks go to the widgets.
		if (event != null && SdlInputCompat.legacyMouseButton(event) == 0
			&& handleScrollbarClick(event.x() / screenScale, event.y() / screenScale)) return true;
		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public boolean mouseDragged(final net.minecraft.client.input.MouseButtonEvent event,
	                            final double dragX, final double dragY) {
		if (event != null && SdlInputCompat.legacyMouseButton(event) == 0 && draggingScrollbar) {
			scrollbarDragTo(event.y() / screenScale);
			return true;
		}
		return super.mouseDragged(event, dragX, dragY);
	}

	@Override
	public boolean mouseReleased(final net.minecraft.client.input.MouseButtonEvent event) {
		if (event != null && SdlInputCompat.legacyMouseButton(event) == 0 && draggingScrollbar) {
			draggingScrollbar = false;
			return true;
		}
		return super.mouseReleased(event);
	}

	private boolean handleScrollbarClick(final double mouseX, final double mouseY) {
		// When every row fits there is no scrollbar, so the click falls through.
		if (items.size() <= visibleRows) return false;
		final int trackX = listX + listWidth - 3;
		if (!UiListViewport.scrollbarTrackContains(mouseX, mouseY, trackX, listY, listHeight, 5))
			return false;

		final UiListViewport.ScrollbarThumb thumb = UiListViewport.scrollbarThumb(listY, listHeight,
			visibleRows, items.size(), scrollRow, 18);
		if (thumb == null) return false;
		// Grabbing the thumb keeps the cursor's offset within it. Clicking the bare track centres
		// the thumb on the cursor and jumps there at once.
		if (mouseY >= thumb.y() && mouseY <= thumb.y() + thumb.height()) {
			scrollbarGrabOffset = mouseY - thumb.y();
		} else {
			scrollbarGrabOffset = thumb.height() / 2.0D;
			scrollbarDragTo(mouseY);
		}
		draggingScrollbar = true;
		return true;
	}

	private void scrollbarDragTo(final double mouseY) {
		final int next = UiListViewport.scrollRowForScrollbarClick(mouseY, scrollbarGrabOffset, listY, listHeight,
			visibleRows, items.size(), 18);
		if (next != scrollRow) {
			scrollRow = next;
			init();
		}
	}

	private void respond(final WaypointSharingService.Invitation invitation, final boolean accept) {
		status = accept ? "Accepting..." : "Declining...";
		// The status text shows progress until the callback replaces it with the result message or
		// error and rebuilds the list.
		sharing.respondToInvitation(invitation, accept, result -> {
			status = result.successful() ? result.value() : result.error();
			init();
		});
	}

	private void cancel(final WaypointSharingService.Invitation invitation) {
		status = "Cancelling...";
		sharing.cancelInvitation(invitation, result -> {
			status = result.successful() ? result.value() : result.error();
			init();
		});
	}

	/**
	 * Null becomes empty. Text that is too wide is cut so that it plus "..." fits, and the cut
	 * width never drops below 0.
	 */
	private String fit(final String value, final int maxWidth) {
		if (value == null) return "";
		if (font.width(value) <= maxWidth) return value;
		final String suffix = "...";
		return font.plainSubstrByWidth(value, Math.max(0, maxWidth - font.width(suffix))) + suffix;
	}

	private static String safeName(final String username) {
		return username == null ? "Player" : username;
	}

	private static String title(final WaypointSharingService.Invitation invitation) {
		if (!invitation.incoming()) return switch (invitation.type()) {
			case WAYPOINTS -> "You sent waypoints to " + invitation.recipient();
			case SHARED_FOLDER -> "You invited " + invitation.recipient() + " to a shared folder";
			case PARTY -> "You invited " + invitation.recipient() + " to a Waypoints party";
		};
		return switch (invitation.type()) {
			case WAYPOINTS -> invitation.sender() + " sent you waypoints";
			case SHARED_FOLDER -> invitation.sender() + " invited you to a shared folder";
			case PARTY -> invitation.sender() + " invited you to a Waypoints party";
		};
	}

	private static String summary(final WaypointSharingService.Invitation invitation) {
		if (invitation.type() == WaypointSharingService.InvitationType.PARTY) return "Party folder";
		final JsonObject payload = invitation.payload();
		// A missing payload or "items" array counts as 0 waypoints.
		final JsonArray items = payload != null ? payload.getAsJsonArray("items") : null;
		final int count = items != null ? items.size() : 0;
		String name = invitation.name();
		// With no invitation name, the first item's "name" is used if that item is an object that
		// has one.
		if ((name == null || name.isBlank()) && items != null && !items.isEmpty()) {
			final JsonElement first = items.get(0);
			if (first.isJsonObject() && first.getAsJsonObject().has("name"))
				name = first.getAsJsonObject().get("name").getAsString();
		}
		final String contents = count + (count == 1 ? " waypoint" : " waypoints");
		return name != null && !name.isBlank() ? name + " · " + contents : contents;
	}
}
