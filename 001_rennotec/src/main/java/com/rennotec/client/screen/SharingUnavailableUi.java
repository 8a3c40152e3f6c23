/*
 * Builds and draws the fallback UI shown when sharing is unavailable. The settings screen gets a
 * header, an explanatory row and an optional "Get update" button. Modal screens are rebuilt into a
 * notice panel when `SharingAvailability.outdated()` holds. `buildIfBlocked` sizes that panel with
 * `bodyBottom`, which measures the same text blocks, widths and spacings that `renderIfBlocked`
 * later draws, so the two must change together. Widgets flagged as sharing-gated show a hint
 * tooltip on hover through `renderButtonHint`.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.sharing.SharingAvailability;

import java.net.URI;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

final class SharingUnavailableUi {
    static final String LOCAL_FEATURES = "Your local waypoints and settings are still available.";
    private static final URI UPDATE_URI = URI.create("https://modrinth.com/mod/rennotec/versions");

    private SharingUnavailableUi() {}

    /**
     * Returns a fixed 280 while sharing is blocked, otherwise the caller's own height.
     */
    static int minimumHeight(int supportedHeight) {
        return SharingAvailability.blocked() ? 280 : supportedHeight;
    }

    static void openUpdate() {
        Util.getPlatform().openUri(UPDATE_URI);
    }

    /**
     * Adds rows starting at y and returns the y below the final "Sharing preferences" header, 12
     * pixels past the notice row. The action slot is null when no update exists, so the row then
     * shows no button.
     */
    static int settings(SettingsScreen screen, int y, int rowHeight, int gap) {
        y = SettingsContentRows.addHeader(screen, y, SharingAvailability.title());
        UiButton action = SharingAvailability.updateAvailable()
            ? new UiButton(0, 0, 10, rowHeight, Component.literal("Get update"), SharingUnavailableUi::openUpdate)
            : null;
        y = SettingsContentRows.addSettingRow(screen, y, rowHeight, gap, "Sharing is unavailable",
            SharingAvailability.detail() + " " + LOCAL_FEATURES, action);
        return SettingsContentRows.addHeader(screen, y + 12, "Sharing preferences");
    }

    /**
     * Sets the watch flag before the outdated check, so even a normal build keeps observing
     * availability. Returns true only when the notice panel replaced the normal layout.
     */
    static boolean buildIfBlocked(ScaledModalScreen screen, String action, String description) {
        screen.watchSharingAvailability = true;
        if (!SharingAvailability.outdated()) return false;
        screen.sharingUnavailable = true;
        screen.sharingUnavailableContext = description;
        // Closes any open dropdown menu and clears focus so nothing from the normal layout stays
        // active over the notice.
        UiDropdown.closeAnyMenu();
        screen.setFocused(null);
        // Uses the same text width as `renderIfBlocked`, so wrapped line counts match what is
        // drawn.
        int texW = screen.panelWidth - screen.padding * 2 - 32;
        int bodyBottom = bodyBottom(texW, description);
        // The extra 40 pixels when an update exists leave room for the "Get update" button (16 gap
        // plus 24 height) below the text. The result is clamped to the screen height minus 24.
        screen.panelHeight = Math.min(screen.height - 24, bodyBottom + (SharingAvailability.updateAvailable() ? 86 : 46));
        screen.panelY = (screen.height - screen.panelHeight) / 2;
        // Pins the 24-high button row to the panel's bottom edge, inside the padding.
        int y = screen.panelY + screen.panelHeight - screen.padding - 24;
        int x = screen.panelX + screen.padding;
        int width = screen.panelWidth - screen.padding * 2;
        screen.addModalWidget(new UiButton(x, y, 70, 24, Component.literal("Close"), screen::closeToParent));
        if (action != null) {
            // Shows the requested action as a disabled, sharing-gated button with a no-op action,
            // so hovering it shows the hint instead of doing anything.
            UiButton blocked = new UiButton(x + width - 116, y, 116, 24, Component.literal(action), () -> {}).withSharingGate();
            blocked.active = false;
            screen.addModalWidget(blocked);
        }
        if (SharingAvailability.updateAvailable()) {
            screen.addModalWidget(new UiButton(x + 16, screen.panelY + bodyBottom + 16, 116, 24, Component.literal("Get update"), SharingUnavailableUi::openUpdate));
        }
        return true;
    }

    /**
     * Returns a y offset relative to panelY, mirroring the layout in `renderIfBlocked`: 44 for the
     * title plus 22 gives 66, then each wrapped line adds lineHeight + 3. Example: two detail
     * lines, no description, one footer line, lineHeight 9, gives 66 + 24 + 10 + 12 = 112.
     */
    private static int bodyBottom(int width, String description) {
        Font font = Minecraft.getInstance().font;
        int y = 66 + font.split(Component.literal(SharingAvailability.detail()), width).size() * (font.lineHeight + 3);
        if (description != null && !description.isBlank()) {
            y += 10 + font.split(Component.literal(description), width).size() * (font.lineHeight + 3);
        }
        return y + 10 + font.split(Component.literal(LOCAL_FEATURES), width).size() * (font.lineHeight + 3);
    }

    static boolean renderIfBlocked(ScaledModalScreen screen, GuiGraphics g) {
        if (!SharingAvailability.outdated()) return false;
        Font font = Minecraft.getInstance().font;
        int x = screen.panelX + screen.padding + 16;
        int y = screen.panelY + 44;
        int width = screen.panelWidth - screen.padding * 2 - 32;
        g.drawString(font, SharingAvailability.title(), x, y, 0xFFEAEAEA, false);
        y += 22;
        for (FormattedCharSequence line : font.split(Component.literal(SharingAvailability.detail()), width)) {
            g.drawString(font, line, x, y, 0xFFBFC7D0, false);
            y += font.lineHeight + 3;
        }
        if (screen.sharingUnavailableContext != null && !screen.sharingUnavailableContext.isBlank()) {
            y += 10;
            for (FormattedCharSequence line : font.split(Component.literal(screen.sharingUnavailableContext), width)) {
                g.drawString(font, line, x, y, 0xFFBFC7D0, false);
                y += font.lineHeight + 3;
            }
        }
        y += 10;
        for (FormattedCharSequence line : font.split(Component.literal(LOCAL_FEATURES), width)) {
            g.drawString(font, line, x, y, 0xFF8FA0B3, false);
            y += font.lineHeight + 3;
        }
        return true;
    }

    /**
     * Shows the tooltip for the first visible gated widget under the mouse and stops. It returns
     * false for non-gated widgets and whenever sharing is not outdated.
     */
    static boolean renderButtonHint(Iterable<?> children, GuiGraphics g, int mouseX, int mouseY, int screenX, int screenY) {
        if (!SharingAvailability.outdated()) return false;
        for (Object child : children) {
            if (child instanceof AbstractWidget widget && sharingBlocked(widget) && contains(widget, mouseX, mouseY)) {
                GuiCompat.tooltip(g, Minecraft.getInstance().font, List.of(Component.literal(SharingAvailability.hint())), screenX, screenY);
                return true;
            }
        }
        return false;
    }

    /**
     * Only `UiButton` and `PresetActionButton` can carry the gate; any other widget type counts as
     * not blocked.
     */
    static boolean sharingBlocked(AbstractWidget widget) {
        return widget instanceof UiButton button && button.sharingBlocked()
            || widget instanceof PresetActionButton preset && preset.sharingBlocked();
    }

    /**
     * Uses half-open bounds, so a point on the right or bottom edge is outside. Hidden widgets
     * never match.
     */
    static boolean contains(AbstractWidget widget, double mouseX, double mouseY) {
        return widget.visible && mouseX >= widget.getX() && mouseX < widget.getX() + widget.getWidth() && mouseY >= widget.getY() && mouseY < widget.getY() + widget.getHeight();
    }
}
