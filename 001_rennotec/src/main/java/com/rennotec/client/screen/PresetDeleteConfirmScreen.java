/*
 * Shows a confirmation panel over its parent with the preset's name, the affected waypoint counts
 * and a dropdown of replacement presets, and turns the user's choice into one of two callbacks.
 * The constructor turns null counts and a null replacement list into empty values and preselects
 * the first replacement. init builds the dropdown and two buttons from the panel geometry set by
 * layoutPanel, and render recomputes that geometry each frame before drawing the text under the
 * widgets. Escape, clicks and scrolls go to the shared UiDropdown handling first, so an open menu
 * consumes them before the screen does.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatScreen;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.client.label.preset.LabelPresetStore;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Confirmation shown before deleting a label preset. Waypoints that still
 * reference the preset are remapped to a chosen replacement; deleting is
 * disabled while no replacement is available.
 */
public final class PresetDeleteConfirmScreen extends CompatScreen {
    /**
     * Panel width cap and fixed height in GUI pixels; layoutPanel may shrink the width down to 256
     * on narrow screens, and PAD is the inner margin for the text column, the dropdown and the
     * button row.
     */
    private static final int PANEL_W = 320;
    private static final int PANEL_H = 126;
    private static final int PAD = 12;

    private final Screen parent;
    private final LabelPreset preset;
    private final AffectCounts counts;
    private final List<LabelPreset> replacements;
    private final Consumer<LabelPreset> onConfirm;
    private final Runnable onCancel;

    /**
     * Starts as the first replacement, or null when the list is empty, and is updated by the
     * dropdown's callback; resolve(true) passes whatever it holds at that moment to onConfirm.
     */
    private LabelPreset selectedReplacement;

    /**
     * Panel rectangle recomputed by layoutPanel from the current screen size; init and render both
     * read it, so each calls layoutPanel before using it.
     */
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;

    /**
     * Waypoints using the preset in the loaded world and in other saves; render draws the two
     * parts on separate lines, and total() is their plain int sum.
     */
    public record AffectCounts(int currentWorld, int otherWorlds) {
        public int total() {
            return currentWorld + otherWorlds;
        }
    }

    public PresetDeleteConfirmScreen(
            Screen parent,
            LabelPreset preset,
            AffectCounts counts,
            List<LabelPreset> replacements,
            Consumer<LabelPreset> onConfirm,
            Runnable onCancel
    ) {
        super(Component.literal("Delete Preset?"));
        this.parent = parent;
        this.preset = preset;
        // Null counts become zeros and a null list becomes empty, so init and render need no null
        // checks; with an empty list nothing is preselected.
        this.counts = counts != null ? counts : new AffectCounts(0, 0);
        this.replacements = replacements != null ? replacements : List.of();
        this.selectedReplacement = this.replacements.isEmpty() ? null : this.replacements.get(0);
        this.onConfirm = onConfirm;
        this.onCancel = onCancel;
    }

    @Override
    protected void init() {
        // init can run more than once for the same screen, for example after a resize, so old
        // widgets are removed before new ones are placed.
        clearWidgets();
        layoutPanel();
        // Sits just below the "Remap them to:" line, which render draws at panelY + 63.
        int y = panelY + 70;
        int dropdownW = panelW - PAD * 2;
        UiDropdown<LabelPreset> replacement = new UiDropdown<>(panelX + PAD, y, dropdownW, 18,
                replacements, selectedReplacement, LabelPresetStore::displayName,
                p -> selectedReplacement = p);
        replacement.active = !replacements.isEmpty();
        addRenderableWidget(replacement);

        // Buttons are right-aligned on a row 25 pixels above the panel bottom, Cancel at the far
        // right and Delete to its left; with panelW 320, cancelX = panelX + 238 and deleteX =
        // panelX + 127.
        int btnY = panelY + panelH - 25;
        int cancelW = 70;
        int deleteW = 104;
        int gap = 7;
        int cancelX = panelX + panelW - PAD - cancelW;
        int deleteX = cancelX - gap - deleteW;
        Component deleteLabel = Component.literal("Remap & Delete");
        UiButton delete = new UiButton(deleteX, btnY, deleteW, 18, deleteLabel, () -> resolve(true), false, UiButton.Style.DANGER);
        // Enabled state is taken once, when init runs, from the replacement selected at that
        // moment.
        delete.active = selectedReplacement != null;
        addRenderableWidget(delete);
        addRenderableWidget(new UiButton(cancelX, btnY, cancelW, 18, Component.literal("Cancel"), () -> resolve(false)));
    }

    private void layoutPanel() {
        // Width is the screen width minus 32, clamped to 256..320: a 300-wide screen gives 268, a
        // 1000-wide screen gives 320, and a 200-wide screen still gives 256. The panel is then
        // centred both ways.
        panelW = Math.min(PANEL_W, Math.max(256, width - 32));
        panelH = PANEL_H;
        panelX = (width - panelW) / 2;
        panelY = (height - panelH) / 2;
    }

    /**
     * At most one branch runs per call: when the callback for the chosen action exists, only that
     * callback runs and the screen is not closed here; only when that callback is null does it
     * fall through to closing back to the parent.
     */
    private void resolve(boolean confirmed) {
        if (confirmed && onConfirm != null) {
            onConfirm.accept(selectedReplacement);
        } else if (!confirmed && onCancel != null) {
            onCancel.run();
        } else if (minecraft != null) {
            ScreenPopupHost.closeTo(parent);
        }
    }

    @Override
    public boolean keyPressed(net.minecraft.client.input.KeyEvent input) {
        // While a dropdown menu is open, key 41 only closes that menu; a second press then reaches
        // the cancel branch below.
        if (input != null && input.key() == 41 && UiDropdown.isAnyMenuOpen()) {
            UiDropdown.closeAnyMenu();
            return true;
        }
        if (input != null && input.key() == 41) {
            resolve(false);
            return true;
        }
        return super.keyPressed(input);
    }

    @Override
    public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent click, boolean doubled) {
        // The shared dropdown click handling sees the click before the screen's widgets and may
        // consume it.
        if (UiDropdown.handleGlobalClick(click)) {
            return true;
        }
        return super.mouseClicked(click, doubled);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (UiDropdown.handleGlobalScroll(mouseX, mouseY, verticalAmount)) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float delta) {
        layoutPanel();
        // The full-screen dim is drawn only when not rendered as a hosted popup; in the hosted
        // case the shadow and panel colours are more opaque instead.
        if (!ScreenPopupHost.isRenderingHostedPopup()) {
            g.fill(0, 0, width, height, 0x78000000);
        }
        int shadow = ScreenPopupHost.isRenderingHostedPopup() ? 0xD00B0D10 : 0x24000000;
        int panel = ScreenPopupHost.isRenderingHostedPopup() ? 0xF0101010 : 0xC0101010;
        g.fill(panelX - 3, panelY - 3, panelX + panelW + 3, panelY + panelH + 3, shadow);
        g.fill(panelX, panelY, panelX + panelW, panelY + panelH, panel);
        GuiCompat.renderOutline(g, panelX, panelY, panelW, panelH, 0x38FFFFFF);
        g.fill(panelX, panelY, panelX + 2, panelY + panelH, 0xA0FF6B6B);

        // A null preset or a null name is shown as "(unknown)" rather than failing.
        String pname = preset != null && preset.name != null ? preset.name : "(unknown)";
        int contentX = panelX + PAD;
        int y = panelY + 11;
        g.drawString(font, Component.literal("Delete preset"), contentX, y, 0xFF8FA0B3, false);
        y += 14;
        Component heading = Component.literal("Delete ")
                .append(Component.literal(pname).withStyle(ChatFormatting.YELLOW))
                .append("?");
        g.drawString(font, heading, contentX, y, 0xFFEAEAEA, false);
        y += 14;
        g.drawString(font, Component.literal(formatCount(counts.currentWorld()) + " in this world use this preset."), contentX, y, 0xFFBFC7D0, false);
        y += 12;
        g.drawString(font, Component.literal(formatCount(counts.otherWorlds()) + " in other saves use this preset."), contentX, y, 0xFFBFC7D0, false);
        y += 12;
        g.drawString(font, Component.literal("Remap them to:"), contentX, y, 0xFF8FA0B3, false);

        // Widgets are drawn after the panel and text so they sit on top, and the shared dropdown
        // menu last so it overlays everything.
        super.render(g, mouseX, mouseY, delta);
        UiDropdown.renderGlobalMenu(g, mouseX, mouseY);
    }

    @Override
    public boolean isPauseScreen() {
        return true;
    }

    /**
     * A count of 1 gives "1 waypoint"; 0 and 2 give "0 waypoints" and "2 waypoints".
     */
    private static String formatCount(int count) {
        return count + " waypoint" + (count == 1 ? "" : "s");
    }
}
