/*
 * Draws and drives the right-click menu of the label composer on the settings screen. The
 * overloads that take a SettingsScreen read and write that screen's composerContextMenu fields,
 * while the lower-level width, height, contains, click and render work only on the list and
 * coordinates passed in. open stores the actions and a start time, and close captures how far the
 * menu had opened before starting an eased fade. The screen-level render calls closeImmediate once
 * the stateless render reports the fade is over. buildLayerActions and buildCanvasActions produce
 * the action lists, whose runnables change the screen's composer state when a row is clicked.
 */
package com.rennotec.client.screen;

import com.rennotec.client.ModConfig;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.label.compose.LabelComposition;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

final class SettingsComposerContextMenu {
    /**
     * PAD is the empty band above the first row and below the last; click and render both step
     * through rows in ROW_H units starting PAD below the top.
     */
    private static final int PAD = 4;
    private static final int ROW_H = 18;

    private SettingsComposerContextMenu() {
    }

    /**
     * Width is the widest label plus 24 pixels of margin, but never below 140. Null entries or a
     * null font add nothing, so without a font the menu is 140 wide. Example: a widest label of
     * 150 px gives 174.
     */
    static int width(Font font, List<ComposerContextAction> actions) {
        int w = 0;
        for (ComposerContextAction a : actions) {
            if (a != null && font != null) {
                w = Math.max(w, font.width(a.label));
            }
        }
        return Math.max(140, w + 24);
    }

    /**
     * Null entries still count as rows here, so 3 actions give 4*2 + 3*18 = 62.
     */
    static int height(List<ComposerContextAction> actions) {
        return PAD * 2 + actions.size() * ROW_H;
    }

    /**
     * Both edges are inclusive, so a point exactly at x + w or y + h counts as inside.
     */
    static boolean contains(boolean active, List<ComposerContextAction> actions, Font font, int x, int y, double mouseX, double mouseY) {
        if (!active || actions.isEmpty()) return false;
        int w = width(font, actions);
        int h = height(actions);
        return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
    }

    /**
     * Returns true for any click inside the box, even on padding or a disabled row, so the caller
     * treats the click as consumed. Example with y = 100: mouseY 130 gives floor((130 - 100 - 4) /
     * 18) = 1, the second action.
     */
    static boolean click(boolean active, List<ComposerContextAction> actions, Font font, int x, int y, double mouseX, double mouseY) {
        if (!active || actions.isEmpty()) return false;
        if (!contains(active, actions, font, x, y, mouseX, mouseY)) return false;
        // A click in the top padding gives idx -1 and one in the bottom padding gives idx equal to
        // size, so nothing runs.
        int idx = (int) Math.floor((mouseY - y - PAD) / ROW_H);
        if (idx >= 0 && idx < actions.size()) {
            ComposerContextAction a = actions.get(idx);
            // Null and disabled entries are hit-tested like other rows but run nothing.
            if (a != null && a.enabled && a.action != null) a.action.run();
        }
        return true;
    }

    // Returns true once the closing animation has finished.
    static boolean render(GuiGraphics g, Font font, List<ComposerContextAction> actions, int x, int y, int mouseX, int mouseY, boolean open, boolean closing, long openedAtMs, long closingAtMs, float closingFromEased, long animationMs) {
        if (!open || actions.isEmpty() || font == null) return false;
        int w = width(font, actions);
        int h = height(actions);
        float eased;
        long now = System.currentTimeMillis();
        // eased runs from 0 to 1 and scales both the revealed height and every alpha below; with
        // animations off the menu appears at full size straight away.
        if (!UiAnimations.enabled()) {
            eased = 1f;
        } else if (closing) {
            long elapsed = Math.max(0, now - closingAtMs);
            float progress = Math.min(1f, elapsed / (float) animationMs);
            // Closing multiplies the eased value reached at close time by (1 - p)^5, so a menu
            // closed halfway through opening shrinks from where it was rather than from full size.
            float closeEase = (float) Math.pow(1f - progress, 5);
            eased = closingFromEased * closeEase;
            // Returns before the scissor is enabled, so nothing is drawn on the frame that reports
            // completion.
            if (progress >= 1f) return true;
        } else {
            long elapsed = Math.max(0, now - openedAtMs);
            float progress = Math.min(1f, elapsed / (float) animationMs);
            // Quintic ease-out: at progress 0.5 the menu is already 1 - 0.5^5 = 0.96875 of its
            // full height.
            eased = 1f - (float) Math.pow(1f - progress, 5);
        }
        // The scissor cuts drawing to the revealed height, while the fills below use the full h,
        // so contents are uncovered from the top instead of being squashed. visibleH stays at
        // least 1.
        int visibleH = Math.max(1, Math.round(h * eased));
        // Backdrop alpha peaks at 224 of 255. The first fill is one pixel larger on every side,
        // and the second fill over the same colour makes the inner area darker than that rim.
        int alpha = Math.round(224f * eased);
        g.enableScissor(x - 2, y - 2, x + w + 2, y + visibleH + 2);
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, (alpha & 0xff) << 24);
        g.fill(x, y, x + w, y + h, (alpha & 0xff) << 24);
        GuiCompat.renderOutline(g, x, y, w, h, (Math.round(255f * eased) << 24) | 0x4C9AFF);
        g.fill(x, y, x + w, y + 1, (Math.round(255f * eased) << 24) | 0x4C9AFF);
        int rowY = y + PAD;
        int textA = Math.round(255f * eased);
        for (ComposerContextAction a : actions) {
            if (a == null) continue;
            // Hover uses a half-open row range and requires the action to be enabled, so disabled
            // rows never highlight.
            boolean hovered = a.enabled && mouseX >= x && mouseX <= x + w && mouseY >= rowY && mouseY < rowY + ROW_H;
            if (hovered) {
                g.fill(x + 1, rowY, x + w - 1, rowY + ROW_H, (Math.round(51f * eased) << 24) | 0x4C9AFF);
            }
            // Disabled rows are dark grey, destructive ones red, all others light grey.
            int rgb = !a.enabled ? 0x555555 : (a.destructive ? 0xDD6B6B : 0xE6E6E6);
            g.drawString(font, Component.literal(a.label), x + 10, rowY + 5, (textA << 24) | rgb, false);
            rowY += ROW_H;
        }
        g.disableScissor();
        return false;
    }

    /**
     * Closing first makes the new list replace any old or fading menu instead of being appended to
     * it; a null or empty list leaves the menu closed.
     */
    static void open(SettingsScreen screen, int x, int y, List<ComposerContextAction> actions) {
        closeImmediate(screen);
        if (actions == null || actions.isEmpty()) return;
        screen.composerContextMenuOpen = true;
        screen.composerContextMenuX = x;
        screen.composerContextMenuY = y;
        // Elements go into the screen's own list, which closeImmediate clears; the caller's list
        // is left as is.
        screen.composerContextMenuActions.addAll(actions);
        screen.composerContextMenuOpenedAtMs = System.currentTimeMillis();
    }

    static void close(SettingsScreen screen) {
        // Ignored when not open or already closing, so repeated calls do not restart the fade.
        if (!screen.composerContextMenuOpen || screen.composerContextMenuClosing) return;
        if (!UiAnimations.enabled()) {
            closeImmediate(screen);
            return;
        }
        long elapsed = Math.max(0, System.currentTimeMillis() - screen.composerContextMenuOpenedAtMs);
        // Recomputes the opening ease with the same 150 ms the screen-level render uses. Example:
        // closed 75 ms after opening gives progress 0.5 and closingFromEased 0.96875.
        float progress = Math.min(1f, elapsed / 150f);
        screen.composerContextMenuClosingFromEased = 1f - (float) Math.pow(1f - progress, 5);
        screen.composerContextMenuClosing = true;
        screen.composerContextMenuClosingAtMs = System.currentTimeMillis();
    }

    static void closeImmediate(SettingsScreen screen) {
        screen.composerContextMenuOpen = false;
        screen.composerContextMenuClosing = false;
        screen.composerContextMenuActions.clear();
    }

    /**
     * A fading menu is not active, so clicks pass through it while it closes.
     */
    static boolean active(SettingsScreen screen) {
        return screen.composerContextMenuOpen && !screen.composerContextMenuClosing;
    }

    /**
     * The action runs inside click before close is called. Clicks outside return false and leave
     * the menu open for the caller to handle.
     */
    static boolean handleClick(SettingsScreen screen, double mouseX, double mouseY) {
        if (click(active(screen), screen.composerContextMenuActions, screen.screenFont(), screen.composerContextMenuX, screen.composerContextMenuY, mouseX, mouseY)) {
            close(screen);
            return true;
        }
        return false;
    }

    static void render(SettingsScreen screen, GuiGraphics g, int mouseX, int mouseY) {
        // The lower-level render returns true once the fade has run for 150 ms, and only then is
        // the state cleared.
        if (render(g, screen.screenFont(), screen.composerContextMenuActions, screen.composerContextMenuX, screen.composerContextMenuY, mouseX, mouseY, screen.composerContextMenuOpen, screen.composerContextMenuClosing, screen.composerContextMenuOpenedAtMs, screen.composerContextMenuClosingAtMs, screen.composerContextMenuClosingFromEased, 150L)) {
            closeImmediate(screen);
        }
    }

    /**
     * Builds a single-layer menu unless the clicked kind belongs to a selection of two or more, in
     * which case every action covers the whole selection. Labels and enabled flags are fixed when
     * the menu is built, not when a row is clicked.
     */
    static List<ComposerContextAction> buildLayerActions(SettingsScreen screen, ModConfig cfg, LabelComposition comp, String kind) {
        List<ComposerContextAction> actions = new ArrayList<>();
        boolean multi = screen.composerSelectionSize() >= 2 && screen.composerSelection.contains(kind);
        if (!multi) {
            actions.add(new ComposerContextAction("Bring to Front", false, true, () -> screen.composerMoveLayer(cfg, kind, Integer.MAX_VALUE)));
            actions.add(new ComposerContextAction("Send to Back", false, true, () -> screen.composerMoveLayer(cfg, kind, Integer.MIN_VALUE)));
            // The label reflects visibility at build time; after toggling, screen.init() is called
            // again.
            actions.add(new ComposerContextAction(screen.composerIsVisible(comp, kind) ? "Hide" : "Show", false, true, () -> {
                screen.composerToggleVisibilityPreserveY(cfg, comp, kind);
                screen.init();
            }));
            Object elH = screen.composerElementForKind(comp, kind);
            boolean hEnabledSingle = elH != null && SettingsComposerChangeCoordinator.elementNeedsCentering(screen, cfg, comp, java.util.List.of(kind), true, false);
            // Center X is left out entirely when the config always centers horizontally; a null
            // config keeps it.
            if (cfg == null || !cfg.labelStylistAlwaysCenterHorizontally) {
                // Enabled only when an element exists for the kind and elementNeedsCentering
                // reports it; saving and init happen only if centerElementKindsBounds returns
                // true.
                actions.add(new ComposerContextAction("Center X", false, hEnabledSingle, () -> {
                    if (SettingsComposerChangeCoordinator.centerElementKindsBounds(screen, cfg, comp, java.util.List.of(kind), true, false)) {
                        SettingsComposerChangeCoordinator.save(screen, cfg, comp);
                        screen.init();
                    }
                }));
            }
            boolean vEnabledSingle = elH != null && SettingsComposerChangeCoordinator.elementNeedsCentering(screen, cfg, comp, java.util.List.of(kind), false, true);
            actions.add(new ComposerContextAction("Center Y", false, vEnabledSingle, () -> {
                if (SettingsComposerChangeCoordinator.centerElementKindsBounds(screen, cfg, comp, java.util.List.of(kind), false, true)) {
                    SettingsComposerChangeCoordinator.save(screen, cfg, comp);
                    screen.init();
                }
            }));
            // Unlike the other edits, Reset transforms saves without calling init.
            actions.add(new ComposerContextAction("Reset transforms", false, true, () -> {
                Object el = screen.composerElementForKind(comp, kind);
                if (el != null) {
                    screen.composerSetOffsets(el, 0f, 0f);
                    screen.composerSetElementScale(el, 1f);
                    SettingsComposerChangeCoordinator.save(screen, cfg, comp);
                }
            }));
            return actions;
        }

        // The selection is copied at build time, so group actions apply to the kinds selected when
        // the menu opened, even if the selection changes later.
        List<String> group = new ArrayList<>(screen.composerSelection);
        boolean anyVisible = false;
        for (String g : group) {
            if (screen.composerIsVisible(comp, g)) {
                anyVisible = true;
                break;
            }
        }
        // If any member is visible the action hides. It toggles only members whose visibility
        // equals targetHide, so a mixed selection ends all hidden. Example: A visible and B hidden
        // gives "Hide selected", which toggles only A.
        boolean targetHide = anyVisible;
        actions.add(new ComposerContextAction(targetHide ? "Hide selected" : "Show selected", false, true, () -> {
            for (String g : group) {
                if (screen.composerIsVisible(comp, g) == targetHide) {
                    screen.composerToggleVisibilityPreserveY(cfg, comp, g);
                }
            }
            screen.init();
        }));
        boolean hEnabled = SettingsComposerChangeCoordinator.elementNeedsCentering(screen, cfg, comp, group, true, false);
        boolean vEnabled = SettingsComposerChangeCoordinator.elementNeedsCentering(screen, cfg, comp, group, false, true);
        if (cfg == null || !cfg.labelStylistAlwaysCenterHorizontally) {
            actions.add(new ComposerContextAction("Center X", false, hEnabled, () -> {
                if (SettingsComposerChangeCoordinator.centerElementKindsBounds(screen, cfg, comp, group, true, false)) {
                    SettingsComposerChangeCoordinator.save(screen, cfg, comp);
                    screen.init();
                }
            }));
        }
        actions.add(new ComposerContextAction("Center Y", false, vEnabled, () -> {
            if (SettingsComposerChangeCoordinator.centerElementKindsBounds(screen, cfg, comp, group, false, true)) {
                SettingsComposerChangeCoordinator.save(screen, cfg, comp);
                screen.init();
            }
        }));

        // Resets each element that exists, skips kinds without one, and saves once after the loop.
        actions.add(new ComposerContextAction("Reset transforms", false, true, () -> {
            for (String g : group) {
                Object el = screen.composerElementForKind(comp, g);
                if (el != null) {
                    screen.composerSetOffsets(el, 0f, 0f);
                    screen.composerSetElementScale(el, 1f);
                }
            }
            SettingsComposerChangeCoordinator.save(screen, cfg, comp);
        }));
        return actions;
    }

    static List<ComposerContextAction> buildCanvasActions(SettingsScreen screen, ModConfig cfg, LabelComposition comp) {
        List<ComposerContextAction> actions = new ArrayList<>();
        // Clear Selection and Reset view are disabled when there is nothing to clear or the view
        // is unchanged, judged when the menu is built.
        boolean hasSelection = !screen.composerSelection.isEmpty();
        actions.add(new ComposerContextAction("Select All", false, true, () -> {
            List<String> kinds = screen.composerKinds(comp);
            screen.composerSelection.clear();
            for (String k : kinds) screen.composerSelection.add(k);
            // The selected kind becomes whichever entry the selection's iterator yields first, or
            // "" when composerKinds returned nothing.
            screen.composerSelectedKind = screen.composerSelection.isEmpty() ? "" : screen.composerSelection.iterator().next();
            screen.init();
        }));
        actions.add(new ComposerContextAction("Clear Selection", false, hasSelection, () -> {
            screen.composerSelectClear();
            screen.init();
        }));
        boolean viewChanged = SettingsComposerCanvasViewport.canvasViewChanged(screen);
        actions.add(new ComposerContextAction("Reset view", false, viewChanged, () -> SettingsComposerCanvasViewport.resetCanvasView(screen)));
        // These two toggles only flip screen booleans and do not call init.
        actions.add(new ComposerContextAction((screen.composerCenterGuides ? "Hide" : "Show") + " guides", false, true, () -> screen.composerCenterGuides = !screen.composerCenterGuides));
        actions.add(new ComposerContextAction((screen.composerCheckerboard ? "Hide" : "Show") + " checker", false, true, () -> screen.composerCheckerboard = !screen.composerCheckerboard));
        return actions;
    }
}
