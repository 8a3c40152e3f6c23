/*
 * Draws the party offer in one column: a boxed price area holding a doubled price, per-month text,
 * a note and an animated preview, then one icon-and-text row per perk, then an italic tier note.
 * Vertical positions are panelY plus offsets from MembershipOfferLayout. Perk rows use the same
 * wrapped-height measure, so the drawing follows that layout.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatId;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.GuiPoseCompat;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

final class PartyMembershipBenefitsRenderer {
	/**
	 * Indexed by perk position, so its order must match PERKS.
	 */
	private static final Identifier[] ICONS = {icon("nav_waypoints"), icon("sharing_sent"), icon("nav_integrations")};

	private PartyMembershipBenefitsRenderer() {}

	private static Identifier icon(String name) {
		return CompatId.of("rennotec", "textures/gui/icons/" + name + ".png");
	}

	static void render(GuiGraphics graphics, Font font, MembershipOfferLayout layout, int x, int panelY, int width) {
		int y = panelY + layout.extra();
		// The box stops 12 px above the perks: extra 40 and perks 100 give a height of 48.
		int height = layout.perks() - layout.extra() - 12;
		graphics.fill(x, y, x + width, y + height, 0xFF191C22);
		GuiCompat.renderOutline(graphics, x, y, width, height, 0x30FFFFFF);
		GuiPoseCompat pose = GuiCompat.pose(graphics);
		pose.pushMatrix();
		pose.translate(x + 10, y + 7);
		// Scaling after the translate doubles the price around (x+10, y+7); popping restores
		// normal size for the rest.
		pose.scale(2.0F, 2.0F);
		graphics.drawString(font, PartyMembershipBenefits.PRICE, 0, 0, MembershipOffer.PARTY.accent(), false);
		pose.popMatrix();
		// Starts 6 px past the doubled price width and one line down, level with the price's lower
		// half.
		graphics.drawString(font, "/ month", x + 10 + font.width(PartyMembershipBenefits.PRICE) * 2 + 6, y + 7 + font.lineHeight, 0xFFEAEAEA, false);
		graphics.drawString(font, PartyMembershipBenefits.PRICE_NOTE, x + 10, y + 9 + font.lineHeight * 2, 0xFFBFC7D0, false);
		// Preview sits at the right edge, vertically centred in the price box.
		PartyPowerPreview.render(graphics, font, x + width - 98 - 8, y + (height - 36) / 2,
			PartyPowerPulse.sample(System.currentTimeMillis(), UiAnimations.all()));
		int nextY = panelY + layout.perks();
		for (int i = 0; i < PartyMembershipBenefits.PERKS.size(); i++) {
			String perk = PartyMembershipBenefits.PERKS.get(i);
			int rowHeight = MembershipOfferLayout.perkHeight(perk, font.lineHeight, (text, available) -> font.split(Component.literal(text), available).size());
			GuiCompat.blit(graphics, ICONS[i], x, nextY, 0, 0, PartyMembershipBenefits.ICON_SIZE, PartyMembershipBenefits.ICON_SIZE, PartyMembershipBenefits.ICON_SIZE,
				PartyMembershipBenefits.ICON_SIZE, MembershipOffer.PARTY.accent());
			// Centres one text line on the icon: a 16 px icon and 9 px lines give a 3 px drop.
			MembershipOfferRenderer.wrapped(graphics, font, perk, x + PartyMembershipBenefits.ICON_SPACE, nextY + Math.max(0, (PartyMembershipBenefits.ICON_SIZE - font.lineHeight) / 2),
				width - PartyMembershipBenefits.ICON_SPACE, 0xFFEAEAEA, Integer.MAX_VALUE);
			nextY += rowHeight;
		}
		MembershipOfferRenderer.wrapped(graphics, font, Component.literal(PartyMembershipBenefits.TIER_NOTE).withStyle(ChatFormatting.ITALIC),
			x, panelY + layout.tierNote(), width, 0xFFBFC7D0, Integer.MAX_VALUE);
	}
}
