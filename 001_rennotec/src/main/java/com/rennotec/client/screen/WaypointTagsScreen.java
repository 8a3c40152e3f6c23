/*
 * A screen for choosing which custom tags a waypoint carries and for creating, renaming and
 * deleting custom tags. The working selection lives in selectedTagIds, seeded from the caller;
 * toggle buttons change only that set, while create, rename and delete change the shared config
 * through WwTagRegistry, save it, and open a new instance of this screen with the same parent,
 * selection, auto tags and callback, so the widgets are built again from the changed list. Only
 * Done hands the selection to onApply; closing returns to the parent without it. Auto tags are
 * shown as a text line only, and open dropdown menus get first claim on clicks, scrolls and
 * Escape.
 */
package com.rennotec.client.screen;

import com.rennotec.client.WwConfig;
import com.rennotec.client.WwTagRegistry;
import com.rennotec.client.WwTags;
import com.rennotec.rennoTecClient;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_410;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class WaypointTagsScreen extends class_437 {
	/**
	 * Sentinel for the "(Select tag…)" dropdown entry; updateManageButtons compares against the
	 * same literal, so the two must stay equal.
	 */
	private static final String NONE = "__none__";

	private final class_437 parent;
	private final Consumer<List<String>> onApply;
	private final List<String> autoTags;
	private final Set<String> selectedTagIds;

	private class_342 createName;
	private GlassyButton createButton;
	private GlassyDropdown<String> manageTag;
	private class_342 renameName;
	private GlassyButton renameButton;
	private GlassyButton deleteButton;

	private final List<GlassyButton> tagButtons = new ArrayList<>();

	public WaypointTagsScreen(class_437 parent, List<String> selectedTagIds, List<String> autoTags, Consumer<List<String>> onApply) {
		super(class_2561.method_43470("Tags"));
		this.parent = parent;
		// A null callback becomes a no-op, so Done can call it unconditionally.
		this.onApply = onApply != null ? onApply : ids -> {};
		this.autoTags = autoTags != null ? new ArrayList<>(autoTags) : List.of();
		// Copied into a set: duplicates in the incoming list collapse, and the caller's order is
		// not kept in the list Done returns.
		this.selectedTagIds = new HashSet<>(selectedTagIds != null ? selectedTagIds : List.of());
	}

	@Override
	protected void method_25426() {
		// Dropdown menus are handled through static GlassyDropdown calls, so any menu still open
		// from an earlier instance is closed before the widgets are built.
		GlassyDropdown.closeAnyMenu();
		// Content width is capped at 420 and kept 8px from each edge: width 300 gives contentW 284
		// and left 8; width 1000 gives contentW 420 and left 290.
		int contentW = Math.min(this.field_22789 - 16, 420);
		int left = (this.field_22789 - contentW) / 2;
		int top = 32;
		int rowH = 20;
		int gap = 6;

		WwConfig cfg = rennoTecClient.getConfig();

		// Create tag
		createName = new class_342(this.field_22793, left, top, contentW - 84 - gap, rowH, class_2561.method_43470("New tag"));
		createName.method_47404(class_2561.method_43470("New tag..."));
		this.method_37063(createName);

		// The text field stops 84 + gap pixels short of the right edge, and this 84-wide button
		// fills that space, leaving a 6px gap.
		createButton = new GlassyButton(left + (contentW - 84), top, 84, rowH, class_2561.method_43470("Create"), () -> {
			// create returns the existing id when the name already exists ignoring case, so typing
			// an existing name just selects that tag; a blank name returns null and nothing
			// happens. The id is added to the selection before the rebuild so its toggle shows
			// checked.
			String id = WwTagRegistry.create(cfg, createName.method_1882());
			if (id != null) {
				this.selectedTagIds.add(id);
				rennoTecClient.saveConfig();
				if (this.field_22787 != null) {
					this.field_22787.method_1507(new WaypointTagsScreen(this.parent, new ArrayList<>(this.selectedTagIds), this.autoTags, this.onApply));
				}
			}
		});
		this.method_37063(createButton);

		top += rowH + 10;

		// Manage tag
		List<WwConfig.CustomTag> customTags = new ArrayList<>(WwTagRegistry.tags(cfg));
		// Entries without an id or name can't be shown or picked, so they are left out of both the
		// dropdown and the toggle rows.
		customTags.removeIf(t -> t == null || t.id == null || t.id.isBlank() || t.name == null || t.name.isBlank());
		// Sorted by lowercased name; this one order drives both the dropdown and the toggle rows.
		customTags.sort(Comparator.comparing(t -> t.name.toLowerCase()));

		List<String> manageIds = new ArrayList<>();
		// NONE comes first and is the initial value, so rename and delete start disabled.
		manageIds.add(NONE);
		for (WwConfig.CustomTag t : customTags) manageIds.add(t.id);
		this.manageTag = new GlassyDropdown<>(left, top, contentW, rowH, manageIds, NONE,
			id -> (id != null && id.equals(NONE)) ? "(Select tag…)" : WwTagRegistry.nameForId(cfg, id),
			value -> {
				// renameName is created after the dropdown, so the listener checks it for null.
				if (this.renameName == null) return;
				if (value == null || NONE.equals(value)) {
					this.renameName.method_1852("");
				} else {
					// Picking a tag copies its current name into the rename field for editing.
					this.renameName.method_1852(WwTagRegistry.nameForId(cfg, value));
				}
				updateManageButtons();
			}
		);
		this.method_37063(this.manageTag);

		top += rowH + gap;

		this.renameName = new class_342(this.field_22793, left, top, contentW - 84 - gap, rowH, class_2561.method_43470("Rename"));
		this.renameName.method_47404(class_2561.method_43470("New name..."));
		this.method_37063(this.renameName);

		this.renameButton = new GlassyButton(left + (contentW - 84), top, 84, rowH, class_2561.method_43470("Rename"), () -> {
			// The id is read at click time, so it follows the current dropdown choice.
			String id = this.manageTag != null ? this.manageTag.getValue() : null;
			if (id == null || NONE.equals(id)) return;
			// rename rejects blank names and names held by another tag; on failure nothing is
			// saved and the screen stays as it is.
			if (WwTagRegistry.rename(cfg, id, this.renameName.method_1882())) {
				rennoTecClient.saveConfig();
				if (this.field_22787 != null) {
					this.field_22787.method_1507(new WaypointTagsScreen(this.parent, new ArrayList<>(this.selectedTagIds), this.autoTags, this.onApply));
				}
			}
		});
		this.method_37063(this.renameButton);

		top += rowH + gap;

		this.deleteButton = new GlassyButton(left, top, contentW, rowH, class_2561.method_43470("Delete Tag"), () -> {
			String id = this.manageTag != null ? this.manageTag.getValue() : null;
			if (id == null || NONE.equals(id)) return;
			if (this.field_22787 == null) return;

			// Deletion waits for the confirm screen, whose callback opens a fresh tags screen for
			// either answer, so cancelling also comes back here with the current selection.
			class_410 confirm = new class_410(
				ok -> {
					if (ok) {
						WwTagRegistry.delete(cfg, id);
						// Removing the id from the selection keeps Done from returning a tag that
						// no longer exists.
						this.selectedTagIds.remove(id);
						rennoTecClient.saveConfig();
					}
					this.field_22787.method_1507(new WaypointTagsScreen(this.parent, new ArrayList<>(this.selectedTagIds), this.autoTags, this.onApply));
				},
				class_2561.method_43470("Delete tag?"),
				class_2561.method_43470("This does not delete any waypoints.")
			);
			this.field_22787.method_1507(confirm);
		});
		this.method_37063(this.deleteButton);

		top += rowH + 14;

		// Tag toggles
		for (WwConfig.CustomTag t : customTags) {
			boolean on = this.selectedTagIds.contains(t.id);
			// The click handler relabels its own button, but b is not yet assigned when the lambda
			// is created, so a one-slot array carries the reference in afterwards.
			final GlassyButton[] holder = new GlassyButton[1];
			GlassyButton b = new GlassyButton(left, top, contentW, rowH, class_2561.method_43470(toggleLabel(t.name, on)), () -> {
				if (this.selectedTagIds.contains(t.id)) this.selectedTagIds.remove(t.id);
				else this.selectedTagIds.add(t.id);
				if (holder[0] != null) {
					holder[0].method_25355(class_2561.method_43470(toggleLabel(t.name, this.selectedTagIds.contains(t.id))));
				}
			});
			holder[0] = b;
			this.tagButtons.add(b);
			this.method_37063(b);
			top += rowH + gap;
		}

		// Done sits 28px above the bottom edge no matter how many toggle rows were added.
		GlassyButton done = new GlassyButton(left, this.field_22790 - 28, contentW, 20, class_2561.method_43470("Done"), () -> {
			// A copy is passed, so the callback cannot change this screen's set.
			this.onApply.accept(new ArrayList<>(this.selectedTagIds));
			if (this.field_22787 != null) this.field_22787.method_1507(this.parent);
		});
		this.method_37063(done);

		// Sets the initial button state for the dropdown's starting NONE value.
		updateManageButtons();
	}

	private void updateManageButtons() {
		boolean hasSelection = this.manageTag != null
			&& this.manageTag.getValue() != null
			&& !"__none__".equals(this.manageTag.getValue());
		// Rename and delete both follow hasSelection through field_22763.
		if (this.renameButton != null) this.renameButton.field_22763 = hasSelection;
		if (this.deleteButton != null) this.deleteButton.field_22763 = hasSelection;
	}

	/**
	 * For example toggleLabel("Ores", true) gives "[x] Ores"; a null name leaves just the box.
	 */
	private static String toggleLabel(String name, boolean on) {
		String safe = name != null ? name : "";
		return (on ? "[x] " : "[ ] ") + safe;
	}

	@Override
	public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
		WwConfig cfg = rennoTecClient.getConfig();
		// Darkness is clamped to 0..100 and defaults to 60 without a config; alpha =
		// round(darkness / 100 * 255), so 60 gives 153 (0x99) and a fill of 0x99000000,
		// translucent black.
		int darkness = cfg != null ? Math.max(0, Math.min(100, cfg.menuBackgroundDarknessPercent)) : 60;
		int alpha = (int) Math.round((darkness / 100.0) * 255.0);
		guiGraphics.method_25294(0, 0, this.field_22789, this.field_22790, (alpha << 24));

		int contentW = Math.min(this.field_22789 - 16, 420);
		int left = (this.field_22789 - contentW) / 2;
		int top = 22;
		int bottom = this.field_22790 - 10;
		// The panel reaches 6px past the content on each side and runs from y 16 to 10px above the
		// bottom; a darker strip from y 16 to 40 forms the header band.
		int x0 = left - 6;
		int x1 = left + contentW + 6;
		guiGraphics.method_25294(x0, top - 6, x1, bottom, 0xB0101010);
		guiGraphics.method_73198(x0, top - 6, x1 - x0, bottom - (top - 6), 0x30FFFFFF);
		guiGraphics.method_25294(x0, top - 6, x1, top + 18, 0x80202020);

		// Widgets are drawn after the backgrounds so they sit on top, and the title and auto-tag
		// text follow them.
		super.method_25394(guiGraphics, mouseX, mouseY, partialTick);

		int y = 14;
		guiGraphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, y, 0xFFFFFFFF);

		String auto;
		if (this.autoTags == null || this.autoTags.isEmpty()) {
			auto = "Auto tags: (none)";
		} else {
			List<String> names = new ArrayList<>();
			// Auto tags appear by display name, e.g. [builtin:clumps, builtin:hoplite] gives "Auto
			// tags: Clumps, Hoplite".
			for (String id : this.autoTags) names.add(WwTags.displayName(cfg, id));
			auto = "Auto tags: " + String.join(", ", names);
		}
		guiGraphics.method_27534(this.field_22793, class_2561.method_43470(auto), this.field_22789 / 2, 24, 0xFF8FA0B3);

		// Drawn last so an open dropdown menu appears above every other widget and text line.
		GlassyDropdown.renderGlobalMenu(guiGraphics, mouseX, mouseY);
	}

	@Override
	public boolean method_25402(class_11909 click, boolean doubled) {
		// An open menu can overlap other widgets, so it gets the click first and only clicks it
		// leaves unhandled reach the widgets.
		if (GlassyDropdown.handleGlobalClick(click)) return true;
		return super.method_25402(click, doubled);
	}

	@Override
	public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		// Scrolling goes to an open menu first, as clicks do.
		if (GlassyDropdown.handleGlobalScroll(mouseX, mouseY, verticalAmount)) return true;
		return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
	}

	@Override
	public boolean method_25404(class_11908 key) {
		// Key code 256 is GLFW Escape; with a menu open it closes only the menu instead of leaving
		// the screen.
		if (key != null && key.comp_4795() == 256 && GlassyDropdown.isAnyMenuOpen()) {
			GlassyDropdown.closeAnyMenu();
			return true;
		}
		return super.method_25404(key);
	}

	@Override
	public void method_25419() {
		// Returns to the parent without calling onApply, so toggles made since opening are
		// dropped, while create, rename and delete stay saved.
		if (this.field_22787 != null) this.field_22787.method_1507(this.parent);
	}
}
