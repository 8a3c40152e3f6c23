/*
 * A toggle-sneak settings screen drawn as a centred panel and scaled by the configured menu scale
 * factor. init builds three toggles, an indicator-mode dropdown, a keybind button and a Done
 * button. Every setting control writes to the config and saves at once, and is active only when
 * server policy allows SNEAK_MODIFICATIONS. render draws the labels at the same 46 px row steps
 * that init uses for the controls, so the two must change together. Input handlers divide pointer
 * coordinates by the scale to match the scaled drawing. Open dropdown menus get the first chance
 * at clicks, scrolls and Escape. The keybind button starts a capture mode that keyPressed,
 * keyReleased and mouseClicked end.
 */
package com.rennotec.client.screen;

import com.mojang.blaze3d.platform.InputConstants;
import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.ServerFeaturePolicy;
import com.rennotec.client.UiScale;
import com.rennotec.client.compat.CompatScreen;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.SdlInputCompat;
import com.rennotec.protocol.WaypointsFeature;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class ToggleSneakConfigScreen extends CompatScreen {
    private static final int PANEL_W = 520;
    private static final int PANEL_H = 420;
    private static final int HEADER_H = 24;
    private static final int PAD = 12;
    private static final int ROW_H = 20;
    private static final int GAP = 10;

    private final Screen parent;

    /**
     * Starting at 1 means input handlers called before init leave coordinates unchanged.
     */
    private float screenScale = 1f;
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;

    private UiToggle staySneakedInContainersToggle;
    private UiToggle betterSneakInteractionsToggle;
    private UiToggle sneakKeybindOverridesToggle;
    private UiDropdown<ModConfig.ToggleSneakIndicatorMode> toggleSneakIndicatorDropdown;
    private UiButton toggleSneakKeybindButton;
    /**
     * True between a press of the keybind button and the next accepted key, mouse button or
     * Escape; while true, the key handlers take all input.
     */
    private boolean capturingToggleSneakKeybind;

    public ToggleSneakConfigScreen(Screen parent) {
        super(Component.literal("Toggle Sneak Options"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        clearWidgets();

        Minecraft mc = Minecraft.getInstance();
        screenScale = UiScale.menuScaleFactor(mc, WaypointsClient.getConfig());
        int actualW = mc.getWindow().getGuiScaledWidth();
        int actualH = mc.getWindow().getGuiScaledHeight();
        // width and height become the virtual size that rendering later scales back up. A
        // gui-scaled width of 960 at scale 1.5 gives 640.
        this.width = Math.max(1, Math.round(actualW / screenScale));
        this.height = Math.max(1, Math.round(actualH / screenScale));

        // The panel width is at most 520 and at least 320, otherwise the screen width less 24: a
        // 400-wide screen gives 376. The height works the same way, between 180 and 420.
        panelW = Math.min(PANEL_W, Math.max(320, this.width - 24));
        panelH = Math.min(PANEL_H, Math.max(180, this.height - 24));
        panelX = (this.width - panelW) / 2;
        panelY = (this.height - panelH) / 2;

        ModConfig cfg = WaypointsClient.getConfig();
        // Without a config, no widgets are built, not even Done. Escape still closes the screen
        // through keyPressed.
        if (cfg == null) {
            return;
        }

        int x = panelX + PAD;
        int y = panelY + HEADER_H + PAD;
        int w = panelW - PAD * 2;
        int toggleW = 44;
        int toggleH = 14;
        int buttonW = 120;
        // Controls sit in a right-aligned column 120 px wide; toggles are pushed to the right end
        // of it at controlX + 76.
        int controlW = Math.max(toggleW, buttonW);
        int controlX = x + w - controlW;
        int toggleX = controlX + controlW - toggleW;

        // Toggles are vertically centred in a 20 px row: (20 - 14) / 2 puts them 3 px below the
        // row top.
        staySneakedInContainersToggle = new UiToggle(
                toggleX,
                y + (ROW_H - toggleH) / 2,
                toggleW,
                toggleH,
                () -> Boolean.TRUE.equals(cfg.toggleSneakStaySneakedInContainers),
                v -> {
                    // A null value is stored as false, and the config is saved on every change.
                    cfg.toggleSneakStaySneakedInContainers = v != null && v;
                    WaypointsClient.saveConfig();
                }
        );
        addRenderableWidget(staySneakedInContainersToggle);
        // Policy is read only at init, so a later policy change takes effect only when the screen
        // is built again.
        staySneakedInContainersToggle.active = ServerFeaturePolicy.allows(WaypointsFeature.SNEAK_MODIFICATIONS);

        // Each row is 46 px tall; render must step by the same amount so labels line up with
        // controls.
        y += 46;
        betterSneakInteractionsToggle = new UiToggle(
                toggleX,
                y + (ROW_H - toggleH) / 2,
                toggleW,
                toggleH,
                () -> Boolean.TRUE.equals(cfg.toggleSneakBetterInteractions),
                v -> {
                    cfg.toggleSneakBetterInteractions = v != null && v;
                    WaypointsClient.saveConfig();
                }
        );
        addRenderableWidget(betterSneakInteractionsToggle);
        betterSneakInteractionsToggle.active = ServerFeaturePolicy.allows(WaypointsFeature.SNEAK_MODIFICATIONS);

        y += 46;
        sneakKeybindOverridesToggle = new UiToggle(
                toggleX,
                y + (ROW_H - toggleH) / 2,
                toggleW,
                toggleH,
                () -> cfg.sneakKeybindOverrides,
                v -> {
                    cfg.sneakKeybindOverrides = v != null && v;
                    WaypointsClient.saveConfig();
                }
        );
        addRenderableWidget(sneakKeybindOverridesToggle);
        sneakKeybindOverridesToggle.active = ServerFeaturePolicy.allows(WaypointsFeature.SNEAK_MODIFICATIONS);

        y += 46;
        toggleSneakIndicatorDropdown = new UiDropdown<>(
                controlX,
                y,
                controlW,
                ROW_H,
                List.of(
                        ModConfig.ToggleSneakIndicatorMode.OFF,
                        ModConfig.ToggleSneakIndicatorMode.WHEN_CRAWLING,
                        ModConfig.ToggleSneakIndicatorMode.ALWAYS
                ),
                cfg.toggleSneakIndicatorMode != null ? cfg.toggleSneakIndicatorMode : ModConfig.ToggleSneakIndicatorMode.OFF,
                ToggleSneakConfigScreen::indicatorLabel,
                v -> {
                    // A null choice falls back to OFF. The older crawl-indicator flag is kept in
                    // step: true for any mode except OFF.
                    cfg.toggleSneakIndicatorMode = v != null ? v : ModConfig.ToggleSneakIndicatorMode.OFF;
                    cfg.crawlToggleSneakIndicator = cfg.toggleSneakIndicatorMode != ModConfig.ToggleSneakIndicatorMode.OFF;
                    WaypointsClient.saveConfig();
                }
        );
        addRenderableWidget(toggleSneakIndicatorDropdown);
        toggleSneakIndicatorDropdown.active = ServerFeaturePolicy.allows(WaypointsFeature.SNEAK_MODIFICATIONS);

        y += 46;
        // Capture is not active at init, so the label shows the current binding.
        toggleSneakKeybindButton = new UiButton(
                controlX,
                y,
                controlW,
                ROW_H,
                toggleSneakKeybindLabel(),
                this::beginToggleSneakKeybindCapture
        );
        addRenderableWidget(toggleSneakKeybindButton);
        toggleSneakKeybindButton.active = ServerFeaturePolicy.allows(WaypointsFeature.SNEAK_MODIFICATIONS);

        // Done is anchored to the panel's bottom-right corner inside the padding and is never
        // limited by server policy.
        int doneW = 90;
        UiButton done = new UiButton(
                panelX + panelW - PAD - doneW,
                panelY + panelH - PAD - ROW_H,
                doneW,
                ROW_H,
                Component.literal("Done"),
                this::closeScreen
        );
        addRenderableWidget(done);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
        // Mouse coordinates are turned into virtual units before super.render so hover tests match
        // the scaled widgets.
        mouseX = Math.round(mouseX / screenScale);
        mouseY = Math.round(mouseY / screenScale);
        // This push must pair with the popMatrix at the end of render.
        GuiCompat.pose(guiGraphics).pushMatrix();
        GuiCompat.pose(guiGraphics).scale(screenScale, screenScale);

        ModConfig cfg = WaypointsClient.getConfig();
        int darkness = UiConfigValues.menuBackgroundDarknessPercent(cfg, 60);
        // The darkness percentage becomes an alpha byte on black: the default 60 gives
        // round(153.0) = 153.
        int alpha = (int) Math.round((darkness / 100.0) * 255.0);
        // When drawn as a hosted popup, the full-screen dim is skipped and the panel and header
        // use more opaque fills.
        if (!ScreenPopupHost.isRenderingHostedPopup()) {
            guiGraphics.fill(0, 0, this.width, this.height, (alpha << 24));
        }

        int x0 = panelX - 6;
        int y0 = panelY - 6;
        int x1 = panelX + panelW + 6;
        int y1 = panelY + panelH + 6;
        guiGraphics.fill(x0, y0, x1, y1, ScreenPopupHost.isRenderingHostedPopup() ? 0xF0101010 : 0xB0101010);
        GuiCompat.renderOutline(guiGraphics, x0, y0, x1 - x0, y1 - y0, 0x30FFFFFF);

        guiGraphics.fill(x0, y0, x1, panelY + HEADER_H, ScreenPopupHost.isRenderingHostedPopup() ? 0xF0202020 : 0x80202020);
        guiGraphics.drawCenteredString(this.font, this.title, panelX + panelW / 2, panelY + 8, 0xFFEAEAEA);

        int x = panelX + PAD;
        int y = panelY + HEADER_H + PAD;
        int w = panelW - PAD * 2;
        // The label column leaves 132 px for the 120 px control column plus a 12 px gap.
        int labelW = Math.max(1, w - 132);
        drawSettingText(
                guiGraphics,
                x,
                y,
                labelW,
                "Stay Sneaked in Containers",
                "Keeps Toggle Sneak active while inventory and container screens are open."
        );
        y += 46;
        drawSettingText(
                guiGraphics,
                x,
                y,
                labelW,
                "Better Sneak Interactions",
                "Lets container clicks work with items in hand and waterlogs slabs while toggle-sneaking."
        );
        y += 46;
        drawSettingText(
                guiGraphics,
                x,
                y,
                labelW,
                "Sneak Keybind Overrides",
                "While Toggle Sneak is enabled, tapping Sneak will cancel Toggle Sneak when you release it."
        );
        y += 46;
        drawSettingText(
                guiGraphics,
                x,
                y,
                labelW,
                "Toggle Sneak Indicator",
                "Show a persistent \"Toggle Sneak Enabled\" indicator above the hotbar."
        );
        y += 46;
        drawSettingText(
                guiGraphics,
                x,
                y,
                labelW,
                "Toggle Sneak Keybind",
                "Changes the key used to toggle sneak on or off. Press Esc while rebinding to clear it."
        );

        // Widgets are drawn after the text. The global dropdown menu is drawn last so it lies over
        // everything.
        super.render(guiGraphics, mouseX, mouseY, delta);
        UiDropdown.renderGlobalMenu(guiGraphics, mouseX, mouseY);
        GuiCompat.pose(guiGraphics).popMatrix();
    }

    private void drawSettingText(GuiGraphics g, int x, int y, int w, String title, String desc) {
        g.drawString(this.font, Component.literal(title), x, y + 6, 0xFFEAEAEA, false);
        if (desc == null || desc.isBlank()) {
            return;
        }
        int dy = y + 20;
        List<FormattedCharSequence> lines = this.font.split(Component.literal(desc), w);
        for (FormattedCharSequence line : lines) {
            g.drawString(this.font, line, x, dy, 0xFF8FA0B3, false);
            dy += 10;
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // 41 is the Escape key code delivered by the input layer
        if (event != null && event.key() == 41 && UiDropdown.isAnyMenuOpen()) {
            UiDropdown.closeAnyMenu();
            return true;
        }
        if (capturingToggleSneakKeybind) {
            if (event != null && event.key() == 41) {
                // Passing a null key unbinds the toggle-sneak mapping.
                WaypointsClient.rebindKeyMapping(WaypointsClient.getToggleSneakKey(), null);
                stopToggleSneakKeybindCapture();
                return true;
            }
            InputConstants.Key key = WaypointsClient.resolveInputKey(event);
            if (key != null) {
                WaypointsClient.rebindKeyMapping(WaypointsClient.getToggleSneakKey(), key);
                stopToggleSneakKeybindCapture();
                return true;
            }
            // While capturing, every key is taken even if it cannot be resolved, so it neither
            // reaches widgets nor closes the screen.
            return true;
        }
        if (event != null && event.key() == 41) {
            closeScreen();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        // Capture can also finish on a key release that resolves to a key; all other releases are
        // taken while capturing.
        if (capturingToggleSneakKeybind) {
            InputConstants.Key key = WaypointsClient.resolveInputKey(event);
            if (key != null) {
                WaypointsClient.rebindKeyMapping(WaypointsClient.getToggleSneakKey(), key);
                stopToggleSneakKeybindCapture();
                return true;
            }
            return true;
        }
        return super.keyReleased(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event != null) {
            // The event is rebuilt with coordinates divided by the scale and the same button info.
            event = new MouseButtonEvent(event.x() / screenScale, event.y() / screenScale, event.buttonInfo());
        }
        // An open dropdown sees the click first; if it handles it, nothing else gets the click.
        if (UiDropdown.handleGlobalClick(event)) {
            return true;
        }
        // While capturing, any mouse button anywhere becomes the binding, and the click does not
        // reach widgets.
        if (capturingToggleSneakKeybind && event != null) {
            WaypointsClient.rebindKeyMapping(
                    WaypointsClient.getToggleSneakKey(),
                    SdlInputCompat.mouseKey(SdlInputCompat.legacyMouseButton(event)));
            stopToggleSneakKeybindCapture();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (event != null) {
            event = new MouseButtonEvent(event.x() / screenScale, event.y() / screenScale, event.buttonInfo());
        }
        // Drag distances are scaled as well as the pointer position.
        return super.mouseDragged(event, dragX / screenScale, dragY / screenScale);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event != null) {
            event = new MouseButtonEvent(event.x() / screenScale, event.y() / screenScale, event.buttonInfo());
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // The dropdown gets the scroll first, in virtual coordinates; only the vertical amount is
        // passed to it.
        if (UiDropdown.handleGlobalScroll(mouseX / screenScale, mouseY / screenScale, deltaY)) {
            return true;
        }
        return super.mouseScrolled(mouseX / screenScale, mouseY / screenScale, deltaX, deltaY);
    }

    @Override
    public void onClose() {
        // Closing always goes through the popup host, which returns to the parent screen.
        closeScreen();
    }

    private void closeScreen() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc != null) {
            ScreenPopupHost.closeTo(parent);
        }
    }

    private void beginToggleSneakKeybindCapture() {
        // Focus is cleared before capture so no widget keeps keyboard focus during the rebinding.
        setFocused(null);
        capturingToggleSneakKeybind = true;
        if (toggleSneakKeybindButton != null) {
            toggleSneakKeybindButton.setMessage(toggleSneakKeybindLabel());
        }
    }

    private void stopToggleSneakKeybindCapture() {
        capturingToggleSneakKeybind = false;
        if (toggleSneakKeybindButton != null) {
            toggleSneakKeybindButton.setMessage(toggleSneakKeybindLabel());
        }
    }

    /**
     * While capturing, the label is a prompt; otherwise it shows the current binding's display
     * label.
     */
    private Component toggleSneakKeybindLabel() {
        if (capturingToggleSneakKeybind) {
            return Component.literal("> Press key <");
        }
        return WaypointsClient.getKeybindDisplayLabel(WaypointsClient.getToggleSneakKey());
    }

    private static String indicatorLabel(ModConfig.ToggleSneakIndicatorMode mode) {
        // A null mode is labelled as OFF.
        return switch (mode != null ? mode : ModConfig.ToggleSneakIndicatorMode.OFF) {
            case OFF -> "Off";
            case WHEN_CRAWLING -> "When Crawling";
            case ALWAYS -> "Always";
        };
    }
}
