/*
 * Draws a settings row with a keyboard icon, a "Keybind" label and a right-aligned box holding the
 * current binding's label. A left click inside the row calls onBeginCapture. While captureActive
 * reports true, the box shows a key prompt with blue highlight colours. The widget reads no keys
 * itself; the owner handles capture state through the supplied callbacks.
 */
package com.rennotec.client.screen;

import com.rennotec.client.FolderNavigationKeybindService;
import com.rennotec.client.compat.CompatAbstractWidget;
import com.rennotec.client.compat.CompatId;
import com.rennotec.client.compat.SdlInputCompat;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

final class FolderKeybindRowWidget extends CompatAbstractWidget {
    private static final int LABEL_LEFT_PADDING = 10;
    private static final int ICON_SIZE = 16;
    private static final int ICON_TEXT_GAP = 7;
    private static final int VALUE_RIGHT_PADDING = 12;
    private static final int VALUE_MIN_WIDTH = 78;
    private static final Identifier KEYBOARD_ICON = CompatId.of("rennotec", "textures/gui/icons/nav_controls.png");

    /**
     * May be null; null is then passed to the label service.
     */
    private final Supplier<String> keybindSupplier;
    private final BooleanSupplier captureActive;
    private final Runnable onBeginCapture;
    /**
     * Affects only the row background: it is set on a left click inside the row and cleared on any
     * left release.
     */
    private boolean pressedVisual;

    FolderKeybindRowWidget(int x, int y, int width, int height, Supplier<String> keybindSupplier, BooleanSupplier captureActive, Runnable onBeginCapture) {
        super(x, y, width, height, Component.empty());
        this.keybindSupplier = keybindSupplier;
        // A null capture supplier becomes one that always returns false, so later calls need no
        // null checks.
        this.captureActive = captureActive != null ? captureActive : () -> false;
        this.onBeginCapture = onBeginCapture;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Starts capture only when the row is active, visible and under the pointer, and the click
        // is consumed so nothing beneath receives it.
        if (event != null && active && visible && SdlInputCompat.legacyMouseButton(event) == com.mojang.blaze3d.platform.InputConstants.MOUSE_BUTTON_LEFT && isMouseOver(event.x(), event.y())) {
            pressedVisual = true;
            if (onBeginCapture != null) onBeginCapture.run();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Cleared wherever the release happens, so dragging off the row cannot leave it drawn as
        // pressed.
        if (event != null && SdlInputCompat.legacyMouseButton(event) == com.mojang.blaze3d.platform.InputConstants.MOUSE_BUTTON_LEFT) pressedVisual = false;
        return super.mouseReleased(event);
    }

    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int x = getX(); int y = getY(); int width = getWidth(); int height = getHeight(); boolean hovered = isHovered;
        UiStyle.drawRowBackground(guiGraphics, x, y, width, height, hovered, pressedVisual, active);
        int iconX = x + LABEL_LEFT_PADDING;
        // Centres the icon vertically and raises it 1 px; a 24-px row gives y + 4 - 1 = y + 3.
        int iconY = y + Math.max(0, (height - ICON_SIZE) / 2) - 1;
        WaypointListRenderUtil.blitTintedScaledIcon(guiGraphics, KEYBOARD_ICON, iconX, iconY, ICON_SIZE, ICON_SIZE, 16, active ? 0xFF9AA0A8 : 0xFF6C727A);
        Font font = Minecraft.getInstance().font;
        Component label = active ? Component.literal("Keybind") : Component.literal("Keybind").withStyle(ChatFormatting.GRAY);
        int textX = iconX + ICON_SIZE + ICON_TEXT_GAP;
        int textY = y + Math.max(0, (height - font.lineHeight) / 2) - 1;
        int valueW = valueWidth(font);
        int valueX = x + width - VALUE_RIGHT_PADDING - valueW;
        // The label must end 8 px before the value box, clamped to 0 for very narrow rows.
        int maxLabelW = Math.max(0, valueX - textX - 8);
        if (font.width(label) > maxLabelW) {
            // Shortens the label with an ellipsis; when even "..." does not fit, the label becomes
            // empty.
            label = Component.literal(maxLabelW > font.width("...") ? font.plainSubstrByWidth(label.getString(), maxLabelW - font.width("...")) + "..." : "");
        }
        guiGraphics.drawString(font, label, textX, textY, active ? 0xFFFFFFFF : 0xFF888888, false);

        Component value = displayLabel();
        String valueText = value.getString();
        // Leaves 12 px of horizontal padding inside the box.
        int valueMaxW = Math.max(0, valueW - 12);
        // Truncates only when the ellipsis fits; otherwise the full text is drawn.
        if (font.width(valueText) > valueMaxW && valueMaxW > font.width("...")) {
            valueText = font.plainSubstrByWidth(valueText, valueMaxW - font.width("...")) + "...";
        }
        // Box height is the row height minus 6, clamped to 14..18; a 20-px row gives 14 and a
        // 30-px row gives 18.
        int valueH = Math.max(14, Math.min(18, height - 6));
        int valueY = y + (height - valueH) / 2;
        // The capture tint takes precedence over the hover tint.
        int bg = captureActive.getAsBoolean() ? 0x403A5A86 : (hovered && active ? 0x22FFFFFF : 0x18000000);
        guiGraphics.fill(valueX, valueY, valueX + valueW, valueY + valueH, active ? bg : 0x18101010);
        // Draws a 1-px accent on the box's left edge.
        guiGraphics.fill(valueX, valueY, valueX + 1, valueY + valueH, captureActive.getAsBoolean() ? 0x8069B0FF : 0x24FFFFFF);
        int valueColor = !active ? 0xFF888888 : (captureActive.getAsBoolean() ? 0xFFBFDFFF : 0xFFE8EEF4);
        guiGraphics.drawCenteredString(font, Component.literal(valueText), valueX + valueW / 2, valueY + Math.max(0, (valueH - font.lineHeight) / 2), valueColor);
    }

    private int valueWidth(Font font) {
        int textW = font.width(displayLabel());
        // Box width is text width + 18, capped at half the row but never below 78; a 200-px row
        // with 40-px text gives min(100, 58) = 58, raised to 78.
        return Math.max(VALUE_MIN_WIDTH, Math.min(Math.max(0, getWidth() / 2), textW + 18));
    }

    private Component displayLabel() {
        // During capture the box sizes itself to the prompt text instead of the binding.
        if (captureActive.getAsBoolean()) return Component.literal("> Press key <");
        return FolderNavigationKeybindService.displayLabel(keybindSupplier != null ? keybindSupplier.get() : null);
    }

    /**
     * The row supplies no narration.
     */
    @Override protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {}
}
