/*
 * A modal screen that loads the invite receive policy (a whitelist or blacklist mode plus a list
 * of players) from SharingReceivePolicyService. It lets the user switch mode, add a player by
 * username lookup or remove one, and saves every change at once. Each async call sets busy and
 * calls init() so the controls disable. When the call completes, work moves back to the client
 * thread through Minecraft.execute before state changes. initModal rebuilds all widgets from
 * policy, busy, dirty and scrollRow, and stores the list geometry that rendering and the mouse
 * handlers read afterwards.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatId;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.sharing.SharingReceivePolicy;
import com.rennotec.client.sharing.SharingReceivePolicyService;
import com.rennotec.client.sharing.WaypointSharingService;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

@Environment(EnvType.CLIENT)
final class SharingReceivePolicyScreen extends ScaledModalScreen {
	private static final Identifier GROUP_ICON = icon("invite_group.png");
	private static final Identifier BLACKLIST_ICON = icon("invite_blacklist.png");
	private static final Identifier CHECK_ICON = icon("invite_check.png");
	private static final Identifier PLUS_ICON = icon("invite_plus.png");
	private static final Identifier INFO_ICON = icon("invite_info.png");
	private static final Identifier TRASH_ICON = icon("trash16.png");

	/**
	 * Vertical offsets from panelY: the mode buttons start at 68, the info card at 68+48+8 = 124,
	 * and the list panel at 124+56+8 = 188. A 36px row on a 40px stride leaves a 4px gap between
	 * rows.
	 */
	private static final int MODE_TOP = 68;
	private static final int MODE_HEIGHT = 48;
	private static final int INFO_TOP = MODE_TOP + MODE_HEIGHT + 8;
	private static final int INFO_HEIGHT = 56;
	private static final int LIST_TOP = INFO_TOP + INFO_HEIGHT + 8;
	private static final int ROW_HEIGHT = 36;
	private static final int ROW_STRIDE = 40;

	private final SharingReceivePolicyService service = new SharingReceivePolicyService();
	private final List<UiTextureIconButton> removeButtons = new ArrayList<>();

	/**
	 * Null until the first load succeeds, and many paths branch on that.
	 */
	private SharingReceivePolicy policy;
	private EditBox search;
	private UiButton add;
	private boolean started;
	/**
	 * True while a load, lookup or save is in flight; it disables every control and makes canAdd
	 * false.
	 */
	private boolean busy;
	/**
	 * Set as soon as a change is applied locally and cleared only by a successful load or save, so
	 * dirty with busy false means the last save failed.
	 */
	private boolean dirty;
	private String status = "Loading invite settings\u2026";
	private String query = "";
	/**
	 * Index of the first player shown; initModal clamps it against the current list size.
	 */
	private int scrollRow;
	private int visibleRows;
	/**
	 * Computed in initModal only when a policy exists; render and the mouse handlers reuse these
	 * values.
	 */
	private int listPanelY;
	private int listPanelHeight;
	private int listY;
	private int listHeight;
	private int listX;
	private int listWidth;
	private boolean draggingScrollbar;
	private double scrollbarGrabOffset;

	SharingReceivePolicyScreen(SettingsScreen parent) {
		super(parent, Component.literal("Invite Settings"), 640, 500, 400);
		padding = 14;
	}

	@Override protected int minimumLayoutWidth() { return 500; }
	@Override protected int minimumLayoutHeight() { return 424; }
	@Override protected int modalHeaderBackground() { return modalPanelBackground(); }

	@Override
	protected void initModal() {
		// init() rebuilds every widget, so the old remove buttons must go, or the tooltip pass
		// would test stale ones.
		removeButtons.clear();
		int x = panelX + padding;
		int width = panelWidth - padding * 2;
		int statusY = panelY + panelHeight - 27;
		listPanelY = panelY + LIST_TOP;
		// The status line sits 27px above the panel bottom, and the list panel ends 9px above it
		// but is at least 92 tall. With panelY 0 and panelHeight 424: 424-27 = 397, and 397-9-188
		// = 200.
		listPanelHeight = Math.max(92, statusY - 9 - listPanelY);

		if (policy != null) {
			int gap = 7;
			// The second mode button takes the remainder, so odd widths still fill the row: width
			// 472 gives 232 and 472-232-7 = 233.
			int modeWidth = (width - gap) / 2;
			addMode(x, panelY + MODE_TOP, modeWidth, false);
			addMode(x + modeWidth + gap, panelY + MODE_TOP, width - modeWidth - gap, true);

			listX = x + 8;
			listWidth = width - 16;
			int inputY = listPanelY + 8;
			int addWidth = 92;
			int inputGap = 8;
			search = addModalWidget(SearchEditBoxFactory.create(
					font, listX, inputY, listWidth - addWidth - inputGap, 32,
					Component.literal("Enter Minecraft username\u2026")));
			search.setHint(Component.literal("Enter Minecraft username\u2026"));
			// Minecraft usernames are at most 16 characters.
			search.setMaxLength(16);
			// Restoring query keeps typed text across the many rebuilds.
			search.setValue(query);
			// Updating only the Add button's state on each keystroke avoids a full rebuild while
			// typing.
			search.setResponder(value -> {
				query = value;
				if (add != null) add.active = canAdd();
			});
			search.active = !busy;
			add = addModalWidget(new UiButton(listX + listWidth - addWidth, inputY, addWidth, 32,
					Component.literal(busy ? "Working\u2026" : "Add"), this::lookupAndAdd,
					true, UiButton.Style.PRIMARY).withLeadingIcon(PLUS_ICON));
			add.active = canAdd();

			listY = inputY + 40;
			// The list runs from 40px below the input to 8px above the list panel bottom. With
			// listPanelY 188 and height 200, listY is 236 and listHeight is 188+200-8-236 = 144,
			// so 144/40 gives 3 visible rows.
			listHeight = Math.max(ROW_HEIGHT, listPanelY + listPanelHeight - 8 - listY);
			visibleRows = Math.max(1, listHeight / ROW_STRIDE);
			int maxScroll = Math.max(0, policy.players().size() - visibleRows);
			// Clamping after removals keeps the view full: with 5 players and 3 visible rows,
			// scrollRow can be at most 2.
			scrollRow = Math.max(0, Math.min(scrollRow, maxScroll));
			int end = Math.min(policy.players().size(), scrollRow + visibleRows);
			for (int i = scrollRow; i < end; i++) {
				SharingReceivePolicy.Player player = policy.players().get(i);
				int rowY = listY + (i - scrollRow) * ROW_STRIDE;
				UiTextureIconButton remove = new UiTextureIconButton(
						listX + listWidth - 36, rowY + 4, 30, 28,
						Component.literal("Remove " + player.username()),
						() -> remove(player), TRASH_ICON, 0xFFFF5964, UiButton.Style.DANGER);
				remove.active = !busy;
				addModalWidget(remove);
				removeButtons.add(remove);
			}
			if (dirty && !busy) {
				addModalWidget(new UiButton(panelX + panelWidth - padding - 88, panelY + panelHeight - 31, 88, 20,
						Component.literal("Retry save"), this::retrySave, true, UiButton.Style.PRIMARY));
			}
		} else if (!busy && started) {
			addModalWidget(new UiButton(panelX + panelWidth / 2 - 42, panelY + panelHeight / 2, 84, 22,
					Component.literal("Retry load"), this::load, true, UiButton.Style.PRIMARY));
		}
		// started is set before load() because load() calls init(), which re-enters initModal;
		// this way the first load runs only once.
		if (!started) {
			started = true;
			load();
		}
	}

	private void addMode(int x, int y, int width, boolean whitelist) {
		// Clicking the mode that is already selected does nothing; clicking the other one saves
		// the policy with the switched mode.
		boolean selected = policy.whitelist() == whitelist;
		SharingPolicyModeButton button = new SharingPolicyModeButton(
				x, y, width, MODE_HEIGHT,
				Component.literal(whitelist ? "Whitelist" : "Blacklist"),
				Component.literal(whitelist ? "Only allow specific players" : "Block specific players"),
				whitelist ? CHECK_ICON : BLACKLIST_ICON,
				selected,
				() -> {
					if (!selected) persist(policy.withMode(whitelist));
				});
		button.active = !busy;
		addModalWidget(button);
	}

	/**
	 * On error the previous policy stays (null on the first load), so initModal offers Retry load.
	 */
	private void load() {
		busy = true;
		status = "Loading invite settings\u2026";
		init();
		service.load().whenComplete((loaded, error) -> Minecraft.getInstance().execute(() -> {
			busy = false;
			if (error != null) {
				status = SharingReceivePolicyService.errorMessage(error);
			} else {
				policy = loaded;
				dirty = false;
				status = "Changes are saved automatically";
			}
			refreshIfOpen();
		}));
	}

	/**
	 * The trimmed name is looked up. A lookup error keeps the typed query so the user can retry.
	 */
	private void lookupAndAdd() {
		if (!canAdd()) return;
		String requestedName = query.trim();
		busy = true;
		status = "Finding " + requestedName + "\u2026";
		init();
		service.lookup(requestedName).whenComplete((player, error) -> Minecraft.getInstance().execute(() -> {
			if (error != null) {
				busy = false;
				status = SharingReceivePolicyService.errorMessage(error);
				refreshIfOpen();
				return;
			}
			// A duplicate is detected by identity, which relies on add returning the same instance
			// when the player is already present.
			SharingReceivePolicy updated = policy.add(player);
			if (updated == policy) {
				busy = false;
				status = player.username() + " is already on the list.";
				refreshIfOpen();
				return;
			}
			// busy is cleared before persist, which sets it again and does the rebuild.
			query = "";
			busy = false;
			persist(updated);
		}));
	}

	private void remove(SharingReceivePolicy.Player player) { persist(policy.remove(player)); }

	private void retrySave() { persist(policy); }

	/**
	 * Optimistic save: the new policy shows at once. If the save fails it stays local with dirty
	 * set, and Retry save resends it. On success the server's returned policy replaces it and a
	 * waypoint sharing sync is requested.
	 */
	private void persist(SharingReceivePolicy updated) {
		policy = updated;
		dirty = true;
		busy = true;
		status = "Saving changes\u2026";
		init();
		service.save(updated).whenComplete((saved, error) -> Minecraft.getInstance().execute(() -> {
			busy = false;
			if (error != null) {
				status = SharingReceivePolicyService.errorMessage(error);
			} else {
				policy = saved;
				dirty = false;
				status = "Changes are saved automatically";
				WaypointSharingService.get().requestSync();
			}
			refreshIfOpen();
		}));
	}

	private boolean canAdd() {
		// Adding stops once the list holds 100 players.
		return policy != null && !busy && !query.trim().isEmpty()
				&& policy.players().size() < 100;
	}

	/**
	 * Callbacks can finish after the screen has closed; rebuilding only while it is active avoids
	 * touching a dead screen.
	 */
	private void refreshIfOpen() { if (ScreenPopupHost.isActive(this)) init(); }

	@Override protected boolean submitOnEnter() { return true; }
	@Override protected void submitModal() { lookupAndAdd(); }

	@Override
	protected void renderModalHeaderTitle(GuiGraphics graphics) {
		int iconX = panelX + padding;
		int iconY = panelY + 17;
		GuiCompat.blit(graphics, GROUP_ICON, iconX, iconY,
				0.0F, 0.0F, 16, 16, 16, 16, 0xFFF2F5FA);
		graphics.drawString(font, title, iconX + 27, panelY + 12, 0xFFEAEAEA, false);
		graphics.drawString(font, Component.literal("Control who can send you and your party invites."),
				iconX + 27, panelY + 29, 0xFFBFC7D0, false);
	}

	@Override
	protected void renderModalContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		// Before any policy has loaded, only the status text is shown, centred.
		if (policy == null) {
			graphics.drawCenteredString(font, Component.literal(status), panelX + panelWidth / 2,
					panelY + panelHeight / 2 - 18, 0xFFBFC7D0);
			return;
		}

		int x = panelX + padding;
		int width = panelWidth - padding * 2;
		drawCard(graphics, x, panelY + INFO_TOP, width, INFO_HEIGHT, 0x401A2026, 0x40586673);
		GuiCompat.blit(graphics, INFO_ICON, x + 13, panelY + INFO_TOP + 12,
				0.0F, 0.0F, 16, 16, 16, 16, 0xFF69B0FF);
		String copy = policy.whitelist()
				? "Only allowed players can send you invites."
				: "Blocked players cannot send you invites.";
		graphics.drawString(font, Component.literal(copy), x + 40, panelY + INFO_TOP + 9,
				0xFFEAEAEA, false);
		graphics.drawString(font, Component.literal(fit("Applies to one-time sends and folder invitations. You are hidden from sharing search for disallowed senders.", width - 52)),
				x + 40, panelY + INFO_TOP + 24, 0xFFBFC7D0, false);
		graphics.drawString(font, Component.literal("Hoplite parties: use the Party management setting."),
				x + 40, panelY + INFO_TOP + 39, 0xFFBFC7D0, false);

		drawCard(graphics, x, listPanelY, width, listPanelHeight, 0x30151A1F, 0x40515D69);
		// Same row maths as in initModal, so each card lines up with its remove button.
		int end = Math.min(policy.players().size(), scrollRow + visibleRows);
		for (int i = scrollRow; i < end; i++) {
			SharingReceivePolicy.Player player = policy.players().get(i);
			int rowY = listY + (i - scrollRow) * ROW_STRIDE;
			drawCard(graphics, listX, rowY, listWidth, ROW_HEIGHT, 0x45171C21, 0x304C5864);
			SharePlayerFace.render(graphics, player.username(), player.uuid(), listX + 7, rowY + 6, 24);
			graphics.drawString(font, Component.literal(player.username()), listX + 39, rowY + 14,
					0xFFEAEAEA, false);
		}
		if (policy.players().isEmpty()) {
			String empty = policy.whitelist()
					? "Nobody is allowed yet. Add a Minecraft username above."
					: "No blocked players. Anyone can send you an invite.";
			graphics.drawCenteredString(font, Component.literal(empty), panelX + panelWidth / 2,
					listY + Math.max(12, listHeight / 2 - 5), 0xFFBFC7D0);
		}

		renderScrollbar(graphics);
		renderStatus(graphics);
	}

	private void renderStatus(GuiGraphics graphics) {
		int y = panelY + panelHeight - 27;
		// Yellow while working, green once saved, red for a failed save or any other message.
		boolean saved = !dirty && "Changes are saved automatically".equals(status);
		int color = busy ? 0xFFFFD479 : !saved ? 0xFFFF8B8B : 0xFF69DB93;
		Identifier icon = busy || !saved ? INFO_ICON : CHECK_ICON;
		GuiCompat.blit(graphics, icon, panelX + padding, y,
				0.0F, 0.0F, 16, 16, 16, 16, color);
		// When Retry save is shown, 112px is reserved on the right for the 88px button; otherwise
		// 24px.
		int maxWidth = panelWidth - padding * 2 - (dirty && !busy ? 112 : 24);
		graphics.drawString(font, Component.literal(fit(status, maxWidth)), panelX + padding + 23,
				y + 4, color, false);
	}

	@Override
	protected void renderScreenOverlay(GuiGraphics graphics, int mouseX, int mouseY) {
		// Only the first hovered remove button gets a tooltip.
		for (UiTextureIconButton button : removeButtons) {
			if (button.visible && button.isHovered()) {
				GuiCompat.tooltip(graphics, button.getMessage(), mouseX, mouseY);
				return;
			}
		}
	}

	private void renderScrollbar(GuiGraphics graphics) {
		var thumb = UiListViewport.scrollbarThumb(listY, listHeight, visibleRows,
				policy.players().size(), scrollRow, 18);
		if (thumb == null) return;
		int x = listX + listWidth - 3;
		graphics.fill(x, listY, x + 2, listY + listHeight, 0x503A4658);
		graphics.fill(x, thumb.y(), x + 2, thumb.y() + thumb.height(), 0xFF718198);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		// Event coordinates are divided by screenScale to match the layout coordinates.
		double x = mouseX / screenScale;
		double y = mouseY / screenScale;
		if (policy != null && UiListViewport.contains(x, y, listX, listY, listWidth, listHeight)) {
			int next = UiListViewport.scrollRowByWheel(scrollRow, scrollY,
					policy.players().size(), visibleRows);
			if (next != scrollRow) {
				scrollRow = next;
				init();
			}
			// Wheel events over the list are consumed even when the row does not change.
			return true;
		}
		return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent mouseButtonEvent, boolean doubleClick) {
		if (mouseButtonEvent != null && mouseButtonEvent.button() == 0
				&& handleScrollbarClick(mouseButtonEvent.x() / screenScale,
						mouseButtonEvent.y() / screenScale)) {
			return true;
		}
		return super.mouseClicked(mouseButtonEvent, doubleClick);
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent mouseButtonEvent, double deltaX, double deltaY) {
		if (mouseButtonEvent != null && mouseButtonEvent.button() == 0 && draggingScrollbar) {
			scrollbarDragTo(mouseButtonEvent.y() / screenScale);
			return true;
		}
		return super.mouseDragged(mouseButtonEvent, deltaX, deltaY);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent mouseButtonEvent) {
		if (mouseButtonEvent != null && mouseButtonEvent.button() == 0 && draggingScrollbar) {
			draggingScrollbar = false;
			return true;
		}
		return super.mouseReleased(mouseButtonEvent);
	}

	private boolean handleScrollbarClick(double mouseX, double mouseY) {
		// No scrollbar dragging when every player fits.
		if (policy == null || policy.players().size() <= visibleRows) return false;
		int trackX = listX + listWidth - 3;
		if (!UiListViewport.scrollbarTrackContains(mouseX, mouseY, trackX,
				listY, listHeight, 5)) return false;
		var thumb = UiListViewport.scrollbarThumb(listY, listHeight, visibleRows,
				policy.players().size(), scrollRow, 18);
		if (thumb == null) return false;
		// Grabbing the thumb keeps the pointer's offset within it. Clicking the track centres the
		// thumb on the pointer and jumps there at once.
		if (mouseY >= thumb.y() && mouseY <= thumb.y() + thumb.height()) {
			scrollbarGrabOffset = mouseY - thumb.y();
		} else {
			scrollbarGrabOffset = thumb.height() / 2.0;
			scrollbarDragTo(mouseY);
		}
		draggingScrollbar = true;
		return true;
	}

	private void scrollbarDragTo(double mouseY) {
		int next = UiListViewport.scrollRowForScrollbarClick(mouseY, scrollbarGrabOffset,
				listY, listHeight, visibleRows, policy.players().size(), 18);
		// Rebuilding only when the row changes avoids recreating widgets on every drag event.
		if (next != scrollRow) {
			scrollRow = next;
			init();
		}
	}

	private static void drawCard(GuiGraphics graphics, int x, int y, int width, int height,
						 int background, int border) {
		graphics.fill(x, y, x + width, y + height, background);
		GuiCompat.renderOutline(graphics, x, y, width, height, border);
	}

	private String fit(String value, int maxWidth) {
		// A null value becomes "". A value too wide is cut to maxWidth minus the ellipsis width,
		// and the ellipsis is appended.
		if (value == null || font.width(value) <= maxWidth) return value == null ? "" : value;
		String suffix = "\u2026";
		return font.plainSubstrByWidth(value, Math.max(0, maxWidth - font.width(suffix))) + suffix;
	}

	private static Identifier icon(String name) {
		return CompatId.of("rennotec", "textures/gui/icons/" + name);
	}
}
