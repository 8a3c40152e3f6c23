/*
 * Routes composer-properties bookkeeping between the SettingsScreen fields and
 * SettingsComposerDisclosureModel. Layout code calls beginDisclosureGroup, then addRowText and
 * registerScrollWidget for each item in the group, then endDisclosureGroup. Items added while a
 * key is active are tagged with it and do not extend the scroll content bottom themselves;
 * endDisclosureGroup takes that value from the model instead. updateScrollPositions then clamps
 * the scroll offset and moves, shows and enables each registered widget from its recorded base Y
 * and flags.
 */
package com.rennotec.client.screen;

import net.minecraft.client.gui.components.AbstractWidget;

final class SettingsComposerPropsCoordinator {
    private SettingsComposerPropsCoordinator() {
    }

    static String disclosureKey(String ns, String path) {
        return SettingsComposerDisclosureModel.key(ns, path);
    }

    static float disclosureProgress(SettingsScreen screen, String key, boolean expanded) {
        return SettingsComposerDisclosureModel.progress(screen.composerDisclosureStates, key, expanded);
    }

    static void startDisclosureAnimation(SettingsScreen screen, String key, boolean expandedNow) {
        SettingsComposerDisclosureModel.startAnimation(screen.composerDisclosureStates, key, expandedNow);
    }

    /**
     * Along with the disclosure states, the model is told whether the label-stylist page is the
     * current page.
     */
    static boolean updateDisclosureAnimations(SettingsScreen screen) {
        return SettingsComposerDisclosureModel.updateAnimations(
            screen.page == SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST,
            screen.composerDisclosureStates
        );
    }

    static void beginDisclosureGroup(SettingsScreen screen, String key) {
        screen.composerPropsActiveDisclosureKey = key;
    }

    /**
     * Clears the active key before asking the model, so rows added later fall outside the group.
     * Returns the group's animated bottom for the caller to continue layout from.
     */
    static int endDisclosureGroup(SettingsScreen screen, String key, int startY, int fullBottom, boolean expandedNow) {
        screen.composerPropsActiveDisclosureKey = null;
        SettingsComposerDisclosureModel.EndResult result = SettingsComposerDisclosureModel.endGroup(
            screen.composerDisclosureStates,
            screen.composerDisclosureClips,
            key,
            startY,
            fullBottom,
            expandedNow,
            screen.composerPropsScrollContentBottom
        );
        screen.composerPropsScrollContentBottom = result.scrollContentBottom();
        return result.animatedBottom();
    }

    static void addRowText(SettingsScreen screen, int y, String label, String tooltip, int x, int w, int h) {
        String safeLabel = (label == null) ? "" : label;
        // A blank tooltip becomes null and a negative width is clamped to 0. Every row is also
        // recorded as a search entry.
        String safeTooltip = (tooltip != null && tooltip.isBlank()) ? null : tooltip;
        screen.recordSearchEntry(safeLabel, safeTooltip);

        RowText rowText = new RowText(y, safeLabel, safeTooltip, null, h, x, Math.max(0, w), 0xFFEAEAEA, 0xFF8FA0B3, null);
        screen.composerPropRowTexts.add(rowText);
        if (screen.composerPropsActiveDisclosureKey != null) {
            screen.composerPropsDisclosureKeyByRow.put(rowText, screen.composerPropsActiveDisclosureKey);
        } else {
            screen.composerPropsScrollContentBottom = Math.max(screen.composerPropsScrollContentBottom, y + h);
        }
    }

    /**
     * The widget's current Y is stored as its unscrolled base, and its visible and active flags as
     * the wanted state, so the widget must already be positioned. updateScrollPositions later
     * overwrites Y and both flags from these stored values.
     */
    static void registerScrollWidget(SettingsScreen screen, AbstractWidget widget) {
        if (widget == null) {
            return;
        }
        screen.composerPropsScrollWidgets.add(widget);
        screen.composerPropsScrollBaseYByWidget.put(widget, widget.getY());
        screen.composerPropsScrollDesiredVisible.put(widget, Boolean.valueOf(widget.visible));
        screen.composerPropsScrollDesiredActive.put(widget, Boolean.valueOf(widget.active));
        if (screen.composerPropsActiveDisclosureKey != null) {
            screen.composerPropsDisclosureKeyByWidget.put(widget, screen.composerPropsActiveDisclosureKey);
        } else {
            screen.composerPropsScrollContentBottom = Math.max(
                screen.composerPropsScrollContentBottom,
                widget.getY() + widget.getHeight()
            );
        }
        // fixedWidgets receives each widget once, even if it is registered again.
        if (!screen.fixedWidgets.contains(widget)) {
            screen.fixedWidgets.add(widget);
        }
    }

    static void updateScrollPositions(SettingsScreen screen) {
        int viewportH = Math.max(1, screen.composerPropsScrollBottom - screen.composerPropsScrollTop);
        int contentH = Math.max(0, screen.composerPropsScrollContentBottom - screen.composerPropsScrollTop);
        // For example, a viewport from 40 to 240 (200 high) and a content bottom of 540 (500 high)
        // allow scroll values from 0 to 300.
        double maxScroll = Math.max(0.0, contentH - viewportH);
        screen.composerPropsScroll = UiListViewport.clampPixelScroll(screen.composerPropsScroll, maxScroll);

        for (AbstractWidget widget : screen.composerPropsScrollWidgets) {
            Integer baseY = screen.composerPropsScrollBaseYByWidget.get(widget);
            if (baseY == null) {
                continue;
            }
            int y = (int) Math.round(baseY.intValue() - screen.composerPropsScroll);
            boolean inViewport = intersectsViewport(y, widget.getHeight(), screen.composerPropsScrollTop, screen.composerPropsScrollBottom);
            boolean desiredVisible = screen.composerPropsScrollDesiredVisible.getOrDefault(widget, Boolean.valueOf(widget.visible)).booleanValue();
            boolean desiredActive = screen.composerPropsScrollDesiredActive.getOrDefault(widget, Boolean.valueOf(widget.active)).booleanValue();

            String disclosureKey = screen.composerPropsDisclosureKeyByWidget.get(widget);
            // A grouped widget without a clip entry is judged by the viewport alone.
            if (disclosureKey != null) {
                ComposerDisclosureClip clip = screen.composerDisclosureClips.get(disclosureKey);
                if (clip != null) {
                    int clipTop = (int) Math.round(clip.startY - screen.composerPropsScroll);
                    int clipBot = (int) Math.round(clip.animatedBottom - screen.composerPropsScroll);
                    boolean inClip = clipBot > clipTop && y < clipBot && y + widget.getHeight() > clipTop;
                    // A 1-pixel tolerance counts the group as fully open. Until then its widgets
                    // stay inactive even where shown, so controls in a group that is mid-animation
                    // cannot be used.
                    boolean fullyOpen = clip.animatedBottom >= clip.fullBottom - 1;
                    inViewport = inViewport && inClip;
                    desiredActive = desiredActive && fullyOpen;
                }
            }

            widget.setY(y);
            widget.visible = desiredVisible && inViewport;
            widget.active = desiredActive && inViewport;
        }
    }

    /**
     * Half-open test: a widget ending exactly at viewportTop or starting at viewportBottom is
     * outside. A zero or negative height never intersects.
     */
    static boolean intersectsViewport(int y, int h, int viewportTop, int viewportBottom) {
        return h > 0 && y + h > viewportTop && y < viewportBottom;
    }
}
