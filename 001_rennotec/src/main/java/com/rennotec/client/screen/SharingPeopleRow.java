/*
 * Draws one row of a sharing list: a translucent background and outline, an optional "Pending"
 * badge, the player's face, the name cut to fit, and an optional second line holding a bolt, a
 * tinted permission icon, the role text and an inline status. The shorter `render` overloads only
 * fill in defaults (reserved controls width, unknown connection, paid, empty status, not a party
 * member) and pass through to the full overload. The role string drives both the icon chosen and
 * the icon size, and `roleColor` picks the colour shared by the icon and the role text.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatId;
import com.rennotec.client.compat.GuiCompat;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.Identifier;

final class SharingPeopleRow {
	static final Identifier VIEWER_ICON = CompatId.of("rennotec", "textures/gui/icons/eye_icon.png");
	static final Identifier EDITOR_ICON = CompatId.of("rennotec", "textures/gui/icons/pencil2.png");

	private SharingPeopleRow() {
	}

	/**
	 * Roles starting with "Owner" or "Leader" share the owner icon; "Viewer" and "Editor" must
	 * match exactly; anything else, including null, gives null, and the row then draws no icon.
	 */
	static Identifier permissionIcon(final String role) {
		if (role != null && (role.startsWith("Owner") || role.startsWith("Leader"))) return SharedFolderVisuals.OWNER_ICON;
		if ("Viewer".equals(role)) return VIEWER_ICON;
		if ("Editor".equals(role)) return EDITOR_ICON;
		return null;
	}

	static int permissionIconSize(final String role) {
		// The eye icon is 14 px and every other icon 16 px; the value serves as both texture size
		// and drawn size.
		return "Viewer".equals(role) ? 14 : 16;
	}

	/**
	 * Reserves 189 px for controls only when controls are shown and the row is at least 350 px
	 * wide; e.g. width 400 with controls leaves 400 - 52 - 189 = 159 px for the name.
	 */
	static void render(final GuiGraphics graphics, final Font font, final int x, final int y,
	                   final int width, final int height, final String username, final String role,
	                   final boolean controls, final boolean owner, final boolean pending) {
		render(graphics, font, x, y, width, height, username, role, controls, owner, pending,
			controls && width >= 350 ? 189 : 0, null, true);
	}

	static void render(final GuiGraphics graphics, final Font font, final int x, final int y,
	                   final int width, final int height, final String username, final String role,
	                   final boolean controls, final boolean owner, final boolean pending,
	                   final int reservedControlsWidth) {
		render(graphics, font, x, y, width, height, username, role, controls, owner, pending,
			reservedControlsWidth, null, true);
	}

	static void render(final GuiGraphics graphics, final Font font, final int x, final int y,
	                   final int width, final int height, final String username, final String role,
	                   final boolean controls, final boolean owner, final boolean pending,
	                   final int reservedControlsWidth, final Boolean connected, final boolean paid) {
		render(graphics, font, x, y, width, height, username, role, controls, owner, pending,
			reservedControlsWidth, connected, paid, "");
	}

	static void render(final GuiGraphics graphics, final Font font, final int x, final int y,
	                   final int width, final int height, final String username, final String role,
	                   final boolean controls, final boolean owner, final boolean pending,
	                   final int reservedControlsWidth, final Boolean connected, final boolean paid,
	                   final String inlineStatus) {
		render(graphics, font, x, y, width, height, username, role, controls, owner, pending,
			reservedControlsWidth, connected, paid, inlineStatus, false);
	}

	static void render(final GuiGraphics graphics, final Font font, final int x, final int y,
	                   final int width, final int height, final String username, final String role,
	                   final boolean controls, final boolean owner, final boolean pending,
	                   final int reservedControlsWidth, final Boolean connected, final boolean paid,
	                   final String inlineStatus, final boolean partyMember) {
		// Background and outline are drawn first so the face and text land on top; pending rows
		// get an amber outline instead of faint white.
		graphics.fill(x, y, x + width, y + height, 0x70303030);
		GuiCompat.renderOutline(graphics, x, y, width, height, pending ? 0x807F6539 : 0x30FFFFFF);

		// The badge fills from 70 px to 8 px left of the right edge, vertically centred as a 20 px
		// box, and is drawn only when no controls are shown.
		if (pending && !controls) {
			graphics.fill(x, y + 1, x + 2, y + height - 1, 0xFFE4B76B);
			final int badgeY = y + (height - 20) / 2;
			graphics.fill(x + width - 70, badgeY, x + width - 8, badgeY + 20, 0x604F3D22);
			graphics.drawString(font, "Pending", x + width - 63, badgeY + 6, 0xFFFFD38B, false);
		}

		final int faceY = y + (height - 24) / 2;
		final boolean hasRole = role != null && !role.isBlank();
		// With a role, the block is two lines plus a 5 px gap; e.g. lineHeight 9 gives 23, so in a
		// 40 px row textY is y + 8.
		final int textBlockHeight = hasRole ? font.lineHeight * 2 + 5 : font.lineHeight;
		final int textY = y + (height - textBlockHeight) / 2;
		SharePlayerFace.render(graphics, username, x + 8, faceY, 24);
		// 52 px covers the 42 px name offset and a 10 px right margin; pending rows reserve at
		// least 70 px for the badge. E.g. width 300, pending, reserved 0: 300 - 52 - 70 = 178 px,
		// never below 20.
		final int textWidth = Math.max(20, width - 52 - (pending ? Math.max(70, reservedControlsWidth) : reservedControlsWidth));
		final int nameX = x + 42;
		final String visibleName = font.plainSubstrByWidth(username, textWidth);
		graphics.drawString(font, visibleName, nameX, textY, 0xFFEAEAEA, false);
		if (!hasRole) return;

		final int roleX = x + 42;
		final int roleColor = roleColor(connected, paid, owner);
		int roleContentX = roleX;
		// The bolt is shown only for paid party members who are neither pending nor owner, and it
		// shifts the icon and role text 20 px right.
		if (partyMember && paid && !pending && !owner) {
			PartyPowerActionVisuals.bolt(graphics, roleContentX, textY + font.lineHeight, 0xFFFFC857);
			roleContentX += 20;
		}
		final Identifier permissionIcon = permissionIcon(role);
		if (permissionIcon != null) {
			final int sourceSize = permissionIconSize(role);
			final int drawSize = sourceSize;
			WaypointListRenderUtil.blitTintedScaledIcon(graphics, permissionIcon,
				roleContentX, textY + font.lineHeight, drawSize, drawSize, sourceSize, roleColor);
			roleContentX += drawSize + 4;
		}
		// The icon top sits at textY + lineHeight, so it begins 5 px above the role text baseline
		// row.
		final int roleY = textY + font.lineHeight + 5;
		graphics.drawString(font, role, roleContentX, roleY, roleColor, false);
		if (inlineStatus != null && !inlineStatus.isBlank()) {
			final int statusX = roleContentX + font.width(role);
			final String status = " · " + inlineStatus;
			// The status is clipped to the space left before the reserved controls and an 8 px
			// margin; if the role already runs past that, the width is 0.
			final int available = Math.max(0, x + width - reservedControlsWidth - 8 - statusX);
			graphics.drawString(font, font.plainSubstrByWidth(status, available), statusX, roleY,
				paid ? 0xFFFFC857 : 0xFF9AA3B2, false);
		}
	}

	/**
	 * With a known connection state, paid gives gold and unpaid grey-blue; when it is null, only
	 * owners get that paid/unpaid colour and everyone else gets light grey.
	 */
	static int roleColor(final Boolean connected, final boolean paid, final boolean owner) {
		if (connected != null) return paid ? 0xFFFFC857 : 0xFF9AA3B2;
		return owner ? (paid ? 0xFFFFC857 : 0xFF9AA3B2) : 0xFFBFC7D0;
	}

}
