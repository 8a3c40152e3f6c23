/*
 * Draws a horizontal tab strip with one tab per ShareRecipientFilter value and splits the widget
 * width evenly between them. Each frame, the pill indicator is advanced by the real time elapsed,
 * and the highlighted tab is read from the selected supplier. A left press records the tab under
 * the pointer, dragging moves that pressed state to whichever tab the pointer crosses, and release
 * hands the filter under the pointer to the select callback. Releasing away from every tab selects
 * nothing.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatAbstractWidget;
import com.rennotec.client.compat.SdlInputCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

final class ShareRecipientTabs extends CompatAbstractWidget {
    private final List<SettingsTabStripRow> tabs = new ArrayList<>();
    private final Supplier<ShareRecipientFilter> selected;
    private final Consumer<ShareRecipientFilter> select;
    private final PillIndicator indicator;
    /**
     * -1 means no press is in progress; otherwise this is the index of the pressed tab.
     */
    private int pressed = -1;
    /**
     * Wall-clock milliseconds of the previous frame; 0 means no frame has been drawn yet.
     */
    private long lastFrame;

    ShareRecipientTabs(int x, int y, int width, int height,
                       Supplier<ShareRecipientFilter> selected,
                       PillIndicator indicator, Consumer<ShareRecipientFilter> select) {
        super(x, y, width, height, Component.literal("Player filters"));
        this.selected = selected;
        this.select = select;
        this.indicator = indicator;
        ShareRecipientFilter[] filters = ShareRecipientFilter.values();
        for (int i = 0; i < filters.length; i++) {
            // Edges come from cumulative integer fractions, so the widths always add up to the
            // full width; width 100 with 3 filters gives edges 0, 33, 66 and 100, so the widths
            // are 33, 33 and 34. The index i passed to each row is compared with the selected
            // filter's ordinal when rendering.
            int left = x + width * i / filters.length;
            int right = x + width * (i + 1) / filters.length;
            tabs.add(new SettingsTabStripRow(filters[i].label(), null, i, left, y, right - left, height));
        }
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        long now = System.nanoTime() / 1_000_000L;
        // The first frame ticks by 0 so the indicator does not jump by the whole nanoTime value.
        indicator.tick(lastFrame == 0L ? 0L : now - lastFrame);
        lastFrame = now;
        // Passing -1 coordinates when inactive stops any tab from looking hovered, and the primary
        // pill group is used only while a press is held.
        SettingsNavigationRenderer.renderTabStrip(graphics, Minecraft.getInstance().font,
                active ? mouseX : -1, active ? mouseY : -1, tabs, true,
                indicator, pressed >= 0 ? SettingsPillGroup.PRIMARY_TAB : SettingsPillGroup.NONE,
                pressed, row -> row.subTab == selected.get().ordinal());
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event == null || SdlInputCompat.legacyMouseButton(event) != 0 || !active || !visible) return false;
        // The click is consumed only when it lands on a tab.
        pressed = SettingsNavigationModel.tabStripIndexAt(tabs, event.x(), event.y());
        return pressed >= 0;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // Once a press has started, every left drag is consumed, and leaving the strip keeps the
        // last tab that was hit.
        if (event == null || SdlInputCompat.legacyMouseButton(event) != 0 || pressed < 0) return false;
        int hit = SettingsNavigationModel.tabStripIndexAt(tabs, event.x(), event.y());
        if (hit >= 0) pressed = hit;
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event == null || SdlInputCompat.legacyMouseButton(event) != 0 || pressed < 0) return false;
        // The press is cleared before hit-testing, so it resets even when the widget has become
        // inactive or the release misses every tab.
        pressed = -1;
        int hit = SettingsNavigationModel.tabStripIndexAt(tabs, event.x(), event.y());
        // The filter chosen is the one under the release point, which can differ from the tab
        // first pressed.
        if (active && hit >= 0) select.accept(ShareRecipientFilter.values()[hit]);
        return true;
    }

    protected void updateWidgetNarration(NarrationElementOutput out) {
        out.add(NarratedElementType.TITLE, Component.literal("Player filters, " + selected.get().label() + " selected"));
    }
}
