/*
 * Drives the Toggle Sneak advanced section's expand and collapse: toggle and reveal set the flag,
 * and SettingsComposerDisclosureModel animates a progress value under one key. Once the section is
 * built, capture records the closed bottom, the lowest row-text bottom and the widgets added from
 * a given child index. update then fits the card, the content scroll range and widget visibility
 * to the reveal line, and removedHeight reports how much the card shrinks; all of this applies
 * only while ownsLayout holds.
 */
package com.rennotec.client.screen;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.util.Mth;

// Owns the advanced-section disclosure: animation, widget bucket, and layout capture.
final class SettingsToggleSneakDisclosure {
	private static final String KEY = "toggle-sneak:advanced";

	private final Map<String, ComposerDisclosureState> animation = new HashMap<>();
	private boolean expanded;
	private List<AbstractWidget> widgets = List.of();
	private int closedBottom;
	private int fullBottom;

	boolean expanded() {
		return this.expanded;
	}

	float progress() {
		return SettingsComposerDisclosureModel.progress(this.animation, KEY, this.expanded);
	}

	void toggle() {
		this.expanded = !this.expanded;
		SettingsComposerDisclosureModel.startAnimation(this.animation, KEY, this.expanded);
	}

	void reveal() {
		this.expanded = true;
		// Opens at once: clearing the map drops any running transition for KEY instead of starting
		// a new one.
		this.animation.clear();
	}

	void clearLayout() {
		this.widgets = List.of();
	}

	void capture(SettingsScreen screen, int closedBottom, int firstWidget) {
		this.closedBottom = closedBottom;
		this.fullBottom = screen.rowTexts.stream()
				.mapToInt(row -> row.y + row.boxHeight)
				.max()
				.orElse(closedBottom);
		// Takes every AbstractWidget from firstWidget to the end of the children, so capture must
		// run right after the section's widgets are added; with no row texts fullBottom equals
		// closedBottom and nothing expands.
		this.widgets = screen.children().subList(firstWidget, screen.children().size()).stream()
				.filter(AbstractWidget.class::isInstance)
				.map(AbstractWidget.class::cast)
				.toList();
	}

	boolean ownsLayout(SettingsScreen screen) {
		return screen.page == SettingsScreen.Page.HOPLITE_EXTRAS
				&& !screen.isSearchActive()
				&& !this.widgets.isEmpty();
	}

	static int revealBottom(int closedBottom, int fullBottom, float progress) {
		// Linear in clamped progress, e.g. closed 100, full 180 and progress 0.5 give 140; a full
		// bottom above the closed one adds nothing.
		return closedBottom + Math.round(Math.max(0, fullBottom - closedBottom) * Mth.clamp(progress, 0f, 1f));
	}

	/**
	 * What the closed part takes off the bottom of the section card that holds the disclosure
	 * (base coordinates), so the section shrinks, clips and scrolls with it; 0 for other cards.
	 */
	int removedHeight(SettingsScreen screen, ContentCard card) {
		// Only the card whose span contains closedBottom is reduced.
		if (!ownsLayout(screen) || this.closedBottom < card.top() || this.closedBottom >= card.bottom()) {
			return 0;
		}
		SettingsComposerDisclosureModel.updateAnimations(true, this.animation);
		// Matches the bottom update gives the card: reveal line plus up to 8 padding plus 1, so
		// fully closed leaves closedBottom + 1.
		int bottom = revealBottom(this.closedBottom, this.fullBottom, progress()) + Math.round(8f * progress()) + 1;
		return Math.max(0, card.bottom() - bottom);
	}

	int clipBottom(SettingsScreen screen) {
		return revealBottom(this.closedBottom, this.fullBottom, progress()) - screen.contentScroll;
	}

	void update(SettingsScreen screen) {
		if (!ownsLayout(screen)) {
			return;
		}
		SettingsComposerDisclosureModel.updateAnimations(true, this.animation);
		int bottom = revealBottom(this.closedBottom, this.fullBottom, progress());
		int cardBottom = bottom + Math.round(8f * progress()) + 1;
		for (int i = 0; i < screen.contentCards.size(); i++) {
			ContentCard card = screen.contentCards.get(i);
			// Cards are matched by title and rebuilt only when their bottom differs.
			if ("Toggle Sneak".equals(card.title()) && card.bottom() != cardBottom) {
				screen.contentCards.set(i, new ContentCard(card.top(), cardBottom, card.title()));
			}
		}
		// The scroll range comes from this card's bottom alone; the scroll is clamped and rows
		// re-offset before widgets are tested.
		screen.contentMaxScroll = Math.max(0, cardBottom - screen.contentBottom);
		screen.contentScroll = UiListViewport.clampPixelScroll(screen.contentScroll, screen.contentMaxScroll);
		SettingsContentRows.applyContentScroll(screen);
		for (AbstractWidget widget : this.widgets) {
			// Widgets past the scrolled reveal line are hidden and deactivated; &= only clears
			// flags, so a widget hidden elsewhere stays hidden, and focus is dropped from any
			// inactive focused widget.
			widget.visible &= widget.getY() + widget.getHeight() <= bottom - screen.contentScroll;
			widget.active &= widget.visible;
			if (!widget.active && widget.isFocused()) {
				screen.setFocused(null);
			}
		}
	}
}
