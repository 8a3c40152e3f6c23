/*
 * Draws a row of nine fixed colour swatches followed by a tenth custom slot with an eyedropper
 * icon. Clicking a swatch sends its RGB to onPresetColor, and clicking the custom slot runs
 * onCustomColor. Rendering and hit testing both compute geometry through the same static layout,
 * so the drawn slots and the clickable areas always agree. The custom slot is filled with the
 * current selection and outlined as selected whenever no fixed swatch matches it.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.UiScale;
import com.rennotec.client.compat.CompatAbstractWidget;
import com.rennotec.client.compat.SdlInputCompat;

import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

final class PresetColorPaletteWidget extends CompatAbstractWidget {
    static final int PRESET_COLOR_COUNT = 9;

    /**
     * Nine fixed swatches plus one custom slot gives ten slots.
     */
    private static final int SLOT_COUNT = PRESET_COLOR_COUNT + 1;
    private static final int GAP = 3;
    private static final int CUSTOM_COLOR_ICON_TEXTURE_SIZE = 16;

    private final IntFunction<Integer> presetColor;
    private final IntSupplier selectedColor;
    private final IntConsumer onPresetColor;
    private final Runnable onCustomColor;

    PresetColorPaletteWidget(int x,
                             int y,
                             int width,
                             int height,
                             IntFunction<Integer> presetColor,
                             IntSupplier selectedColor,
                             IntConsumer onPresetColor,
                             Runnable onCustomColor) {
        super(x, y, width, height, Component.literal("Fixed color palette"));
        this.presetColor = presetColor;
        this.selectedColor = selectedColor;
        this.onPresetColor = onPresetColor;
        this.onCustomColor = onCustomColor;
    }

    @Override
    public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        PaletteLayout layout = layout(getX(), getY(), getWidth(), getHeight());
        int size = layout.size();
        int startX = layout.startX();
        int y = layout.startY();
        // Alpha is stripped from every colour so the comparisons and fills work on RGB alone.
        int selected = selectedColor.getAsInt() & 0x00FFFFFF;
        boolean presetSelected = false;
        for (int i = 0; i < PRESET_COLOR_COUNT; i++) {
            int rgb = presetColor.apply(i) & 0x00FFFFFF;
            boolean selectedSlot = WaypointListColorPickerRenderer.swatchMatches(selected, rgb);
            // Tracks whether any fixed swatch matched, so the custom slot shows as selected only
            // when none did.
            presetSelected |= selectedSlot;
            renderSlot(g, startX + i * (size + layout.gap()), y, size, rgb, selectedSlot, mouseX, mouseY);
        }
        int customX = startX + PRESET_COLOR_COUNT * (size + layout.gap());
        renderSlot(g, customX, y, size, selected, !presetSelected, mouseX, mouseY);
        int iconSize = customIconSize(size, effectiveGuiPixelScale());
        // The icon tint is chosen against the selected colour, because that colour fills the
        // custom slot behind it.
        int tint = readableTint(selected);
        WaypointListRenderUtil.blitTintedScaledIcon(
                g,
                WaypointListScreen.EYEDROPPER_ICON_TEX,
                customX + (size - iconSize) / 2,
                y + (size - iconSize) / 2,
                iconSize,
                iconSize,
                CUSTOM_COLOR_ICON_TEXTURE_SIZE,
                tint
        );
    }

    private void renderSlot(GuiGraphics g, int x, int y, int size, int rgb, boolean selected, int mouseX, int mouseY) {
        // Alpha is forced to opaque, since the colours passed in carry none.
        g.fill(x, y, x + size, y + size, 0xFF000000 | rgb);
        if (selected) {
            WaypointListColorPickerRenderer.renderSwatchOutline(g, x, y, size, rgb, true, false);
            return;
        }
        // Hover is tested against this slot's own square rather than the whole widget.
        boolean hovered = mouseX >= x && mouseX < x + size && mouseY >= y && mouseY < y + size;
        int border = hovered ? 0xAAFFFFFF : 0x66FFFFFF;
        UiRenderUtil.renderCleanOutline(g, x, y, size, size, border);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Unlike the preset tile, a rejected click returns false directly instead of consulting
        // the base class.
        if (event == null || SdlInputCompat.legacyMouseButton(event) != 0 || !active || !visible) {
            return false;
        }
        int slot = slotAt(event.x(), event.y());
        if (slot < 0) {
            return false;
        }
        if (slot < PRESET_COLOR_COUNT) {
            // The swatch colour is masked to RGB before it is passed on.
            onPresetColor.accept(presetColor.apply(slot) & 0x00FFFFFF);
        } else {
            onCustomColor.run();
        }
        return true;
    }

    private int slotAt(double mouseX, double mouseY) {
        PaletteLayout layout = layout(getX(), getY(), getWidth(), getHeight());
        int size = layout.size();
        int startX = layout.startX();
        int y = layout.startY();
        // One row check covers every slot, because all slots share startY and size.
        if (mouseY < y || mouseY >= y + size) {
            return -1;
        }
        // Gaps between slots belong to no slot and give -1.
        for (int i = 0; i < SLOT_COUNT; i++) {
            int x = startX + i * (size + layout.gap());
            if (mouseX >= x && mouseX < x + size) {
                return i;
            }
        }
        return -1;
    }

    /**
     * For width 120 and height 12: the gap is 3, size is min(12, (120 - 27) / 10) = 9, the strip
     * is 117 wide, startX is x + 1 and startY is y + 1. Widths under 10 are raised to 10 when
     * sizing, and size never drops below 1.
     */
    static PaletteLayout layout(int x, int y, int width, int height) {
        int safeWidth = Math.max(SLOT_COUNT, width);
        int gap = safeWidth >= 107 ? GAP
                : safeWidth >= 90 ? 2
                : safeWidth >= 49 ? 1
                : 0;
        int size = Math.max(1, Math.min(Math.max(1, height), (safeWidth - gap * (SLOT_COUNT - 1)) / SLOT_COUNT));
        int stripWidth = SLOT_COUNT * size + (SLOT_COUNT - 1) * gap;
        // Centring uses the real width and clamps at zero, so a strip wider than the widget starts
        // at its left edge.
        int startX = x + Math.max(0, (width - stripWidth) / 2);
        int startY = y + Math.max(0, (height - size) / 2);
        return new PaletteLayout(startX, startY, size, gap, stripWidth);
    }

    /**
     * Chooses a logical icon size that covers a whole multiple of the 16-pixel texture in physical
     * pixels, capped at the slot size minus 4. For slot 12 at scale 2.0, the cap is 8, giving 16
     * physical pixels and one multiple, so the result is 8. At scale 1.0 the crisp size would be
     * 16, so the cap of 8 wins.
     */
    static int customIconSize(int slotSize, float effectivePixelScale) {
        int maxLogicalSize = Math.max(3, slotSize - 4);
        float safeScale = Math.max(0.25F, effectivePixelScale);
        int availablePhysicalPixels = Math.max(1, (int) Math.floor(maxLogicalSize * safeScale));
        int nativeMultiples = Math.max(1, availablePhysicalPixels / CUSTOM_COLOR_ICON_TEXTURE_SIZE);
        int crispLogicalSize = Math.max(1, Math.round((nativeMultiples * CUSTOM_COLOR_ICON_TEXTURE_SIZE) / safeScale));
        return Math.max(3, Math.min(maxLogicalSize, crispLogicalSize));
    }

    private static float effectiveGuiPixelScale() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.getWindow() == null) {
            return 1.0F;
        }
        double minecraftGuiScale = mc.getWindow().getGuiScale();
        if (minecraftGuiScale > 0.0) {
            // The physical scale is this mod's menu scale factor multiplied by the game's GUI
            // scale; a missing window or a non-positive GUI scale gives 1.
            return UiScale.menuScaleFactor(mc, WaypointsClient.getConfig()) * (float) minecraftGuiScale;
        }
        return 1.0F;
    }

    private static int readableTint(int rgb) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        // Weighted brightness scaled by 1000: white sums to 255000 and gets the dark tint, while
        // pure blue sums to 29070 and gets the white tint.
        return (r * 299 + g * 587 + b * 114) >= 150000 ? 0xFF111111 : 0xFFFFFFFF;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        out.add(NarratedElementType.TITLE, getMessage());
    }

    /**
     * stripWidth is computed so callers can use the full span of the row; the widget's own methods
     * here do not read it.
     */
    record PaletteLayout(int startX, int startY, int size, int gap, int stripWidth) {}
}
