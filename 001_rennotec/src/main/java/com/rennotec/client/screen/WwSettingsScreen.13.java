package com.rennotec.client.screen;

import com.rennotec.client.WaypointIcons;
import com.rennotec.client.WaypointTemplates;
import com.rennotec.client.WwConfig;
import com.rennotec.rennoTecClient;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_410;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class WwSettingsScreen extends class_437 implements PresetLibraryScreen.PresetLibraryParent {
	@Environment(EnvType.CLIENT)
	private enum Page {
		GENERAL("General"),
		KEYBINDS("Keybinds"),
		WAYPOINTS_LABEL_STYLIST("Waypoint Presets"),
		WAYPOINTS("Defaults"),

		// Defaults subpages
		DEFAULTS("Defaults"),
		DEFAULTS_SINGLE("Single"),
		DEFAULTS_CLUMP("Clumps"),
		DEFAULTS_GROUP("Groups"),

		QUICK_SETTINGS("Quick Settings"),
		TEMPLATES("Templates"),
		HOPLITE("Hoplite"),
		HOPLITE_EXTRAS("Extras"),
		IMPORT("Import / Export"),
		WORLD_MAP("World Map");

		final String label;

		Page(String label) {
			this.label = label;
		}
	}

	private Page page = Page.GENERAL;
	private int panelLeft;
	private int panelWidth;
	private int contentBottom;
	private List<WaypointTemplates.Template> templates = List.of();
	private int templatesScrollRow;
	/**
	 * -1 means no template is selected.
	 */
	private int templatesSelectedIdx = -1;
	private int templatesListX;
	private int templatesListY;
	private int templatesListW;
	private int templatesListH;
	private int templatesVisibleRows;
	private int templatesRowH;
	private boolean templatesContextMenuOpen;
	private int templatesContextMenuX;
	private int templatesContextMenuY;
	/**
	 * This list is filled only while the menu is open and is cleared on close.
	 */
	private final List<TemplatesContextAction> templatesContextMenuActions = new ArrayList<>();

	@Environment(EnvType.CLIENT)
	private static final class TemplatesContextAction {
		private final String label;
		private final boolean destructive;
		private final Runnable action;

		private TemplatesContextAction(String label, boolean destructive, Runnable action) {
			this.label = label;
			this.destructive = destructive;
			this.action = action;
		}
	}

	private void buildQuickControlsPage(int startY, int btnH, int rowGap) {
		int y = addHeader(startY, "Quick Settings");
		WwConfig cfg = rennoTecClient.getConfig();
		if (cfg != null) {
			int pad = 14;
			int introExtra = addRowText(
					y,
					"Choose which overrides appear in the waypoint editor",
					"Unchecked controls are hidden in the waypoint editor.",
					panelLeft + pad,
					panelWidth - pad * 2,
					btnH
			);
			// This advances past the intro row, any extra wrapped-text height, and a 6 px gap.
			y += (btnH + rowGap) + 6 + introExtra;
			y += 6;

			y = addHeader(y, "Label");
			y = addToggleRow(
					y, btnH, rowGap,
					"Label Fade Range",
					"Quick override in the waypoint editor.",
					() -> cfg.perWaypointEditor.quickLabelFadeRange == null || cfg.perWaypointEditor.quickLabelFadeRange,
					v -> {
						cfg.perWaypointEditor.quickLabelFadeRange = v;
						rennoTecClient.saveConfig();
					},
					true
			);

			y += 6;
			y = addHeader(y, "Block");
			y = addToggleRow(
					y, btnH, rowGap,
					"Render Through Walls",
					"Quick override in the waypoint editor.",
					() -> cfg.perWaypointEditor.quickBlockThroughWalls,
					v -> {
						cfg.perWaypointEditor.quickBlockThroughWalls = v;
						rennoTecClient.saveConfig();
					},
					true
			);

			y = addToggleRow(
					y, btnH, rowGap,
					"Outline Thickness",
					"Quick override in the waypoint editor.",
					() -> cfg.perWaypointEditor.quickOutlineThickness,
					v -> {
						cfg.perWaypointEditor.quickOutlineThickness = v;
						rennoTecClient.saveConfig();
					},
					true
			);
		}
	}

	private void buildTemplatesEmbeddedPage(int startY, int btnH, int rowGap) {
		int y = addHeader(startY, "Templates");

			// Refresh template list + selection.
			templates = new ArrayList<>(WaypointTemplates.all());
			// The list is rebuilt on every page build. A selection past the new end is dropped
			// rather than pointing at a different template.
			if (templatesSelectedIdx >= templates.size()) templatesSelectedIdx = -1;

			// Single list.
			int listY = y + 4;
			// This reserves one button row plus the gap under the list, with a floor of 40 px even
			// when that overlaps the buttons.
			int listH = Math.max(40, (contentBottom - listY) - (btnH + rowGap + 2));

			// Keep list metrics up-to-date for hit testing.
			templatesRowH = Math.max(18, btnH + 6);
			// At least one row is always counted visible. For example, listH 100 and row height 26
			// give 3 rows.
			templatesVisibleRows = Math.max(1, listH / templatesRowH);
			// The scroll is limited so the last page stays full. For example, 10 templates with 3
			// visible rows give scroll rows 0..7, and 2 templates give 0.
			int maxRow = Math.max(0, templates.size() - templatesVisibleRows);
			templatesScrollRow = class_3532.method_15340(templatesScrollRow, 0, maxRow);

			// Compute the list geometry.
			templatesListX = panelLeft;
			templatesListY = listY;
			templatesListW = panelWidth;
			templatesListH = listH;

			// Buttons under the list.
			int btnY = templatesListY + templatesListH + rowGap;
			int btnW = 92;
			int btnGap = 6;

			GlassyButton rename = new GlassyButton(panelLeft, btnY, btnW, btnH, class_2561.method_43470("Rename"), this::renameSelectedTemplate);
			this.method_37063(rename);
			GlassyButton edit = new GlassyButton(panelLeft + btnW + btnGap, btnY, btnW, btnH, class_2561.method_43470("Edit"), this::editSelectedTemplateGroup);
			this.method_37063(edit);
			GlassyButton del = new GlassyButton(panelLeft + (btnW + btnGap) * 2, btnY, btnW, btnH, class_2561.method_43470("Delete"), this::deleteSelectedTemplate, true, GlassyButton.Style.DANGER);
			this.method_37063(del);

			// Rename, Edit and Delete stay disabled unless the selection index is within the
			// current list.
			boolean ok = templatesSelectedIdx >= 0 && templatesSelectedIdx < templates.size();
			rename.field_22763 = ok;
			edit.field_22763 = ok;
			del.field_22763 = ok;
	}

	private boolean isMouseOverTemplatesList(double mouseX, double mouseY) {
		// List hit testing applies only on the Templates page and only once list geometry has been
		// computed.
		return page == Page.TEMPLATES
				&& templatesListW > 0
				&& templatesListH > 0
				&& mouseX >= templatesListX
				&& mouseX <= (templatesListX + templatesListW)
				&& mouseY >= templatesListY
				&& mouseY <= (templatesListY + templatesListH);
	}

	private int templatesIndexAt(double mouseX, double mouseY) {
		if (!isMouseOverTemplatesList(mouseX, mouseY)) return -1;
		if (templatesRowH <= 0) return -1;

		int row = (int) ((mouseY - templatesListY) / (double) templatesRowH);
		// Bounds are inclusive, so a pointer on the very bottom edge can compute row ==
		// templatesVisibleRows and is rejected here.
		if (row < 0 || row >= templatesVisibleRows) return -1;
		int idx = templatesScrollRow + row;
		// Empty space below the last template yields -1.
		if (idx < 0 || idx >= templates.size()) return -1;
		return idx;
	}

	private WaypointTemplates.Template selectedTemplate() {
		// This is null when nothing is selected or the index is stale.
		return (templatesSelectedIdx >= 0 && templatesSelectedIdx < templates.size()) ? templates.get(templatesSelectedIdx) : null;
	}

	private void applySelectedTemplate() {
		WaypointTemplates.Template t = selectedTemplate();
		if (t == null) return;
		// A false result means existing waypoints block the template, and this is reported as a
		// red status.
		if (rennoTecClient.applyTemplate(t)) {
			String name = (t.name != null) ? t.name : "Template";
			this.showStatus(class_2561.method_43470("Template applied: " + name), class_124.field_1060);
		} else {
			this.showStatus(class_2561.method_43470("Cannot apply template: waypoints in the way"), class_124.field_1061);
		}
	}

	private void renameSelectedTemplate() {
		WaypointTemplates.Template t = selectedTemplate();
		if (t == null || t.name == null) return;
		class_310 mc = this.field_22787;
		if (mc == null) return;
		// The callback renames from the name captured when the dialog opened. Null or blank input
		// leaves the template unchanged.
		mc.method_1507(new TemplateRenameScreen(this, t.name, newName -> {
			if (newName != null && !newName.isBlank()) {
				WaypointTemplates.renameTemplate(t.name, newName);
			}
		}));
	}

	private void editSelectedTemplateGroup() {
		WaypointTemplates.Template t = selectedTemplate();
		if (t == null || t.name == null) return;
		class_310 mc = this.field_22787;
		if (mc == null) return;
		mc.method_1507(new TemplateGroupSettingsScreen(this, t.name, () -> {
			// Closing the group settings screen returns here.
			class_310 mcClient = this.field_22787;
			if (mcClient != null) mcClient.method_1507(this);
		}));
	}

	private void deleteSelectedTemplate() {
		WaypointTemplates.Template t = selectedTemplate();
		if (t == null || t.name == null) return;
		class_310 mc = this.field_22787;
		if (mc == null) return;
		// The confirmation screen always returns to this screen, whether or not deletion was
		// confirmed. The selection is cleared because its index referred to the removed template.
		mc.method_1507(new class_410(confirmed -> {
			class_310 mcClient = class_310.method_1551();
			if (confirmed) {
				WaypointTemplates.deleteTemplate(t.name);
				templatesSelectedIdx = -1;
			}
			if (mcClient != null) mcClient.method_1507(this);
		}, class_2561.method_43470("Delete template?"), class_2561.method_43470("This cannot be undone.")));
	}

	private void openTemplatesContextMenu(int x, int y) {
		// Any previous menu is closed first. With nothing selected, the menu stays closed and
		// empty.
		closeTemplatesContextMenu();
		WaypointTemplates.Template t = selectedTemplate();
		if (t == null) return;

		templatesContextMenuOpen = true;
		templatesContextMenuX = x;
		templatesContextMenuY = y;
		templatesContextMenuActions.clear();

		templatesContextMenuActions.add(new TemplatesContextAction("Rename", false, this::renameSelectedTemplate));
		templatesContextMenuActions.add(new TemplatesContextAction("Edit", false, this::editSelectedTemplateGroup));
		templatesContextMenuActions.add(new TemplatesContextAction("Delete", true, this::deleteSelectedTemplate));
	}

	private void closeTemplatesContextMenu() {
		templatesContextMenuOpen = false;
		templatesContextMenuActions.clear();
	}

	private int templatesContextMenuWidth() {
		int w = 0;
		for (TemplatesContextAction a : templatesContextMenuActions) {
			if (a == null) continue;
			w = Math.max(w, this.field_22793.method_1727(a.label));
		}
		// The width is the widest label plus 8 px on each side, matching the label x offset of 8,
		// with a minimum of 120.
		return Math.max(120, w + 16);
	}

	private int templatesContextMenuHeight() {
		int pad = 4;
		int rowH = 18;
		// For example, the three actions give 4*2 + 3*18 = 62 px.
		return pad * 2 + templatesContextMenuActions.size() * rowH;
	}

	private int templatesContextMenuLeft() {
		int w = templatesContextMenuWidth();
		int minX = templatesListX;
		int maxX = (templatesListX + templatesListW) - w;
		// The outer Math.max(minX, maxX) keeps a menu wider than the list pinned to the list's
		// left edge, so the lower bound never exceeds the upper one.
		return Math.min(Math.max(templatesContextMenuX, minX), Math.max(minX, maxX));
	}

	private int templatesContextMenuTop() {
		int h = templatesContextMenuHeight();
		int bottom = templatesListY + templatesListH;
		int desiredTop = templatesContextMenuY;

		// Flip up if it would go off the list bounds.
		if (desiredTop + h > bottom) {
			desiredTop = templatesContextMenuY - h;
		}

		int minY = templatesListY;
		int maxY = bottom - h;
		return Math.min(Math.max(desiredTop, minY), Math.max(minY, maxY));
	}

	private int templatesIndexForDrag(double mouseY) {
		if (page != Page.TEMPLATES) return -1;
		if (templatesRowH <= 0) return -1;
		if (templatesListW <= 0 || templatesListH <= 0) return -1;
		if (templates.isEmpty()) return -1;

		// Unlike templatesIndexAt, this never returns -1 for a pointer outside the list. Dragging
		// above or below it targets the first or last visible row, capped at the last template.
		// The isEmpty check above keeps size() - 1 from being -1.
		int row = (int) ((mouseY - templatesListY) / (double) templatesRowH);
		row = class_3532.method_15340(row, 0, Math.max(0, templatesVisibleRows - 1));
		int idx = templatesScrollRow + row;
		return class_3532.method_15340(idx, 0, templates.size() - 1);
	}

	private void moveSelectedTemplateToIndex(int toIdx) {
		WaypointTemplates.Template t = selectedTemplate();
		if (t == null || t.name == null || t.name.isBlank()) return;
		int fromIdx = templatesSelectedIdx;
		toIdx = class_3532.method_15340(toIdx, 0, templates.size() - 1);
		if (fromIdx < 0 || fromIdx >= templates.size() || fromIdx == toIdx) return;

		// The stored order is updated by name, then the same move is repeated on the local copy so
		// the list and selection reflect it without a refresh. The insert uses indices after
		// removal: moving index 1 to 4 in six items leaves the template at index 4.
		WaypointTemplates.moveTemplateToIndex(t.name, toIdx);
		// Mirror the move locally.
		ArrayList<WaypointTemplates.Template> next = new ArrayList<>(templates);
		WaypointTemplates.Template moved = next.remove(fromIdx);
		next.add(toIdx, moved);
		templates = next;
		// The selection follows the moved template.
		templatesSelectedIdx = toIdx;
	}

	private void maybeAutoScrollTemplatesForDrag(double mouseY) {
		if (templates.isEmpty() || templatesVisibleRows <= 0) return;
		int maxRow = Math.max(0, templates.size() - templatesVisibleRows);
		int edge = 10;
		// Each call moves at most one row when the pointer is within 10 px of the top or bottom
		// edge.
		if (mouseY <= templatesListY + edge && templatesScrollRow > 0) {
			templatesScrollRow = Math.max(0, templatesScrollRow - 1);
		} else if (mouseY >= templatesListY + templatesListH - edge && templatesScrollRow < maxRow) {
			templatesScrollRow = Math.min(maxRow, templatesScrollRow + 1);
		}
	}

	private boolean isMouseOverTemplatesContextMenu(double mouseX, double mouseY) {
		if (!templatesContextMenuOpen || templatesContextMenuActions.isEmpty()) return false;
		int x = templatesContextMenuLeft();
		int y = templatesContextMenuTop();
		int w = templatesContextMenuWidth();
		int h = templatesContextMenuHeight();
		return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
	}

	private boolean handleTemplatesContextMenuClick(double mouseX, double mouseY) {
		if (!templatesContextMenuOpen || templatesContextMenuActions.isEmpty()) return false;
		if (!isMouseOverTemplatesContextMenu(mouseX, mouseY)) return false;

		int rowH = 18;
		int pad = 4;
		// Rows start after the 4 px top padding. A click on the padding still returns true, so it
		// is consumed without running anything.
		int idx = (int) ((mouseY - (templatesContextMenuTop() + pad)) / rowH);
		if (idx >= 0 && idx < templatesContextMenuActions.size()) {
			TemplatesContextAction a = templatesContextMenuActions.get(idx);
			if (a != null && a.action != null) {
				a.action.run();
			}
			// The menu closes after the action runs, even when that action has already switched to
			// another screen.
			closeTemplatesContextMenu();
		}
		return true;
	}

	private void renderTemplatesContextMenu(class_332 guiGraphics, int mouseX, int mouseY) {
		if (page != Page.TEMPLATES || !templatesContextMenuOpen || templatesContextMenuActions.isEmpty()) return;
		int x = templatesContextMenuLeft();
		int y = templatesContextMenuTop();
		int w = templatesContextMenuWidth();
		int h = templatesContextMenuHeight();

		guiGraphics.method_25294(x, y, x + w, y + h, 0xE0101010);
		guiGraphics.method_25294(x, y, x + w, y + 1, 0xFF4C9AFF);
		guiGraphics.method_25294(x, y + h - 1, x + w, y + h, 0xFF4C9AFF);

		int pad = 4;
		int rowH = 18;
		int rowY = y + pad;
		for (int i = 0; i < templatesContextMenuActions.size(); i++) {
			TemplatesContextAction a = templatesContextMenuActions.get(i);
			boolean hovered = mouseX >= x && mouseX <= x + w && mouseY >= rowY && mouseY <= rowY + rowH;
			if (hovered) {
				guiGraphics.method_25294(x + 1, rowY, x + w - 1, rowY + rowH, 0x2A4C9AFF);
			}
			int col = (a != null && a.destructive) ? 0xFFDD6B6B : 0xFFE6E6E6;
			String label = (a != null) ? a.label : "";
			guiGraphics.method_51439(this.field_22793, class_2561.method_43470(label), x + 8, rowY + 5, col, false);
			rowY += rowH;
		}
	}

	private void renderTemplatesList(class_332 guiGraphics, int mouseX, int mouseY) {
		if (templatesListW <= 0 || templatesListH <= 0) return;

		// Card background
		guiGraphics.method_25294(templatesListX, templatesListY, templatesListX + templatesListW, templatesListY + templatesListH, 0x20101010);
		guiGraphics.method_73198(templatesListX, templatesListY, templatesListW, templatesListH, 0x30FFFFFF);

		if (templates.isEmpty()) {
			guiGraphics.method_27534(this.field_22793, class_2561.method_43470("No templates yet"), templatesListX + templatesListW / 2, templatesListY + templatesListH / 2 - 4, 0xFF8FA0B3);
			return;
		}

		int end = Math.min(templates.size(), templatesScrollRow + templatesVisibleRows);
		for (int i = templatesScrollRow; i < end; i++) {
			int rowY = templatesListY + (i - templatesScrollRow) * templatesRowH;
			boolean hovered = isMouseOverTemplatesList(mouseX, mouseY) && mouseY >= rowY && mouseY <= rowY + templatesRowH;
			boolean selected = (i == templatesSelectedIdx);

			// Selection shading wins over hover shading. A zero background means nothing is drawn.
			int bg = selected ? 0x22335368 : (hovered ? 0x1FFFFFFF : 0);
			if (bg != 0) {
				guiGraphics.method_25294(templatesListX + 1, rowY, templatesListX + templatesListW - 1, rowY + templatesRowH, bg);
			}
			if (selected) {
				guiGraphics.method_25294(templatesListX + 1, rowY, templatesListX + 3, rowY + templatesRowH, 0xFF4C9AFF);
			}

			WaypointTemplates.Template t = templates.get(i);
			if (t == null) continue;

			// Templates without a group or group icon show a grass block.
			String iconId = (t.group != null) ? (t.group.iconId != null ? t.group.iconId : "minecraft:grass_block") : "minecraft:grass_block";
			int iconX = templatesListX + 4;
			int iconY = rowY + Math.max(2, (templatesRowH - 16) / 2);
			WaypointIcons.renderIcon(guiGraphics, iconId, iconX, iconY);

			int count = (t.members != null) ? t.members.size() : 0;
			String name = (t.name != null) ? t.name : "Template";
			String countText = count + " wp";
			int countW = this.field_22793.method_1727(countText);

			int textX = templatesListX + 26;
			int textY = rowY + Math.max(2, (templatesRowH - 8) / 2);
			// The name width is the list width minus the 6 px right margin, the count text, the 26
			// px icon column and a 6 px gap. For example, listW 300 and countW 20 give 242.
			int maxNameW = Math.max(0, (templatesListW - 6) - countW - (textX - templatesListX) - 6);
			String drawName = name;
			// The name is truncated only when the ellipsis itself fits. Otherwise the full name is
			// drawn.
			if (this.field_22793.method_1727(name) > maxNameW && maxNameW > this.field_22793.method_1727("…")) {
				drawName = this.field_22793.method_27523(name, maxNameW - this.field_22793.method_1727("…")) + "…";
			}
			guiGraphics.method_51439(this.field_22793, class_2561.method_43470(drawName), textX, textY, 0xFFEAEAEA, false);
			guiGraphics.method_51439(this.field_22793, class_2561.method_43470(countText), templatesListX + templatesListW - 6 - countW, textY, 0xFF8FA0B3, false);
		}

		// Scroll indicator, only drawn when the list overflows.
		if (templates.size() > templatesVisibleRows) {
			int trackX = templatesListX + templatesListW - 3;
			int trackY0 = templatesListY + 1;
			int trackY1 = templatesListY + templatesListH - 1;
			int trackH = trackY1 - trackY0;
			// The thumb length is proportional to the visible share, with a minimum of 18 px. For
			// example, 5 of 20 visible on a 98 px track gives round(24.5) = 25.
			int thumbH = Math.max(18, (int) Math.round((templatesVisibleRows / (double) templates.size()) * trackH));
			// The floor of 1 avoids dividing by zero. Scroll row maxRow places the thumb at the
			// bottom of the track.
			int maxRow = Math.max(1, templates.size() - templatesVisibleRows);
			int thumbY = trackY0 + (int) Math.round((templatesScrollRow / (double) maxRow) * (trackH - thumbH));
			guiGraphics.method_25294(trackX, trackY0, trackX + 2, trackY1, 0x3FFFFFFF);
			guiGraphics.method_25294(trackX, thumbY, trackX + 2, thumbY + thumbH, 0xB0FFFFFF);
		}
	}

	private void buildHoplitePage(int startY, int btnH, int rowGap) {
		int y = startY;
		WwConfig cfg = rennoTecClient.getConfig();
		if (cfg != null) {
			// The Hoplite subsections below are built only while the master switch is on, so a
			// refresh is scheduled after toggling it.
			y = addToggleRow(y, btnH, rowGap, "Enable Hoplite features", "Master switch for Hoplite-related waypoints and tagging.", () -> cfg.hopliteEnabled, v -> { cfg.hopliteEnabled = v; rennoTecClient.saveConfig(); scheduleDeferredRefresh(); }, true);
			if (cfg.hopliteEnabled) {
				y = addHeader(y, "Auto supply drop");
				y = addToggleRowWithButton(y, btnH, rowGap,
						"Create waypoints",
						"Automatically creates supply drop waypoints.",
						() -> cfg.hopliteAutoSupplyDropWaypoints, v -> { cfg.hopliteAutoSupplyDropWaypoints = v; rennoTecClient.saveConfig(); },
						true, "Configure", () -> {
							class_310 mc = this.field_22787;
							if (mc != null) mc.method_1507(specialLabelStylist(this, HopliteAppearanceScreen.Kind.SUPPLY_DROP));
						});

				y += 10;
				y = addHeader(y, "Auto pick");
				y = addToggleRowWithButton(y, btnH, rowGap,
						"Create waypoints",
						"Creates a waypoint when you auto-pick an item.",
						() -> cfg.hopliteAutoPickCreatesWaypoint, v -> { cfg.hopliteAutoPickCreatesWaypoint = v; rennoTecClient.saveConfig(); },
						true, "Configure", () -> {
							class_310 mc = this.field_22787;
							if (mc != null) mc.method_1507(specialLabelStylist(this, HopliteAppearanceScreen.Kind.AUTO_PICK));
						});
			}
		}
	}

	private void buildHopliteExtrasPage(int startY, int btnH, int rowGap) {
		int y = startY;
		WwConfig cfg = rennoTecClient.getConfig();
		if (cfg != null) {
			y = addToggleRowWithButton(y, btnH, rowGap,
					"Toggle Sneak Improvements",
					"Improvements to toggle sneak.",
					() -> cfg.toggleSneakImprovements, v -> {
						cfg.toggleSneakImprovements = v;
						rennoTecClient.saveConfig();
					},
					true,
					"Configure",
					() -> {
						class_310 mc = this.field_22787;
						if (mc != null) mc.method_1507(new ToggleSneakConfigScreen(this));
					}
			);
			y = addToggleRowWithKeybindButton(y, btnH, rowGap, "Sign GUI popup", "When OFF, placing signs will not open the sign editor.", () -> cfg.signGuiPopup, v -> { cfg.signGuiPopup = v; rennoTecClient.saveConfig(); }, true, rennoTecClient.getSignGuiPopupToggleKey());
			y = addToggleRow(y, btnH, rowGap, "Show hidden potion effects (HUD)", "When ON, effects with hideParticles=true still show on the HUD.", () -> cfg.showHiddenPotionEffectsOnHud, v -> { cfg.showHiddenPotionEffectsOnHud = v; rennoTecClient.saveConfig(); }, true);
		}
	}

}
