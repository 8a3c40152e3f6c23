/*
 * Builds the icon buttons in the settings header, lined up leftward from the frame's right edge.
 * topButtons places close, expand and reset-page buttons 5 px below the frame top and 3 px apart.
 * It returns them in a TopButtons record, with a tooltip string for each, and disables reset on
 * pages that have no page-wide reset. Icons arrive as Suppliers rather than fixed identifiers.
 * detachedCloseButton builds a single close button in the same spot as the main close button, with
 * the label editor's text.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatId;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

final class SettingsTopControlsFactory {
    static final int HEADER_HEIGHT = 28;
    private static final int TOP_BUTTON_SIZE = 18;
    private static final int TOP_ICON_SIZE = 16;
    private static final Identifier WORLD_MAP_CLOSE_ICON = icon("world_map_close.png");
    private static final Identifier WORLD_MAP_EXPAND_WINDOWED_ICON = icon("world_map_expand_windowed.png");
    private static final Identifier WORLD_MAP_EXPAND_MAXIMIZED_ICON = icon("world_map_expand_maximized.png");

    private SettingsTopControlsFactory() {
    }

    static Identifier closeIcon() {
        return WORLD_MAP_CLOSE_ICON;
    }

    /**
     * Picks the icon from the mode argument alone; topButtons itself reads the expand icon only
     * through the Supplier it is given.
     */
    static Identifier expandIcon(boolean windowedMode) {
        return windowedMode ? WORLD_MAP_EXPAND_WINDOWED_ICON : WORLD_MAP_EXPAND_MAXIMIZED_ICON;
    }

    static UiTextureButton detachedCloseButton(int frameRight, int frameTop, Supplier<Identifier> closeIcon, Runnable onClose) {
        // Same spot as the main close button: for frameRight 400 and frameTop 50 it sits at x 376,
        // y 55, as an 18 px square.
        return new UiTextureButton(frameRight - TOP_BUTTON_SIZE - 6,
                frameTop + 5,
                TOP_BUTTON_SIZE,
                TOP_BUTTON_SIZE,
                Component.literal("Close label editor"),
                closeIcon,
                TOP_ICON_SIZE,
                0,
                onClose).withStrongChrome();
    }

    static TopButtons topButtons(int frameRight,
                                 int frameTop,
                                 boolean windowedMode,
                                 SettingsScreen.Page page,
                                 Supplier<Identifier> closeIcon,
                                 Supplier<Identifier> expandIcon,
                                 Supplier<Identifier> resetIcon,
                                 Runnable onClose,
                                 Runnable onToggleWindowed,
                                 Runnable onResetPage) {
        // Buttons step left by size plus gap: for frameRight 400, close is at x 400-18-6 = 376,
        // expand at 376-21 = 355 and reset at 355-21 = 334.
        final int topBtnSize = TOP_BUTTON_SIZE;
        final int topBtnY = frameTop + 5;
        final int topBtnGap = 3;
        final int topBtnPad = 0;
        final int closeBtnX = frameRight - topBtnSize - 6;
        UiTextureButton closeBtn = new UiTextureButton(closeBtnX, topBtnY, topBtnSize, topBtnSize,
                Component.literal("Close settings"), closeIcon, TOP_ICON_SIZE, topBtnPad,
                onClose).withStrongChrome();
        final int expandBtnX = closeBtnX - topBtnSize - topBtnGap;
        UiTextureButton expandBtn = new UiTextureButton(expandBtnX, topBtnY, topBtnSize, topBtnSize,
                Component.literal(windowedMode ? "Expand to fullscreen" : "Shrink to window"),
                expandIcon,
                TOP_ICON_SIZE, topBtnPad,
                onToggleWindowed).withStrongChrome();
        final int resetPageBtnX = expandBtnX - topBtnSize - topBtnGap;
        // The reset icon is drawn at 14 px, while the close and expand buttons draw their icons at
        // 16 px.
        UiTextureButton resetPageBtn = new UiTextureButton(resetPageBtnX, topBtnY, topBtnSize, topBtnSize,
                Component.literal("Reset page to defaults"), resetIcon, 14, topBtnPad,
                onResetPage).withStrongChrome();
        // Reset is disabled for a null page and for the stylist and sharing pages. The tooltip
        // chain below gives each of these cases its own text, so the two checks must stay in step.
        if (page == null
                || page == SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST
                || page == SettingsScreen.Page.SHARING) {
            resetPageBtn.active = false;
        }

        // Mirrors the expand button's label, so the tooltip and the label always describe the same
        // action.
        String expandTip = windowedMode ? "Expand to fullscreen" : "Shrink to window";
        String resetTip;
        if (page == null) {
            resetTip = "External settings pages handle their own reset actions.";
        } else if (page == SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST) {
            resetTip = "Use the local reset buttons in Waypoint Presets.";
        } else if (page == SettingsScreen.Page.SHARING) {
            resetTip = "Patreon account state is managed by the backend.";
        } else {
            resetTip = "Reset current page settings to defaults";
        }
        return new TopButtons(closeBtn, expandBtn, resetPageBtn, "Close settings", expandTip, resetTip);
    }

    /**
     * Icons resolve under the rennotec namespace in textures/gui/icons.
     */
    private static Identifier icon(String fileName) {
        return CompatId.of("rennotec", "textures/gui/icons/" + fileName);
    }

    /**
     * Bundles the three buttons with a tooltip string for each; topButtons fills the close tooltip
     * with a fixed text.
     */
    record TopButtons(
            UiTextureButton closeButton,
            UiTextureButton expandButton,
            UiTextureButton resetPageButton,
            String closeTip,
            String expandTip,
            String resetTip
    ) {
    }
}
