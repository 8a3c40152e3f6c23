/*
 * Lays out one control row or one divider line at a given content Y in the composer properties
 * panel and returns the Y where the next item starts. Each widget is positioned and sized first,
 * then passed to the add and register callbacks, so a registration that records the widget's Y
 * sees its final place. The row label goes to a RowTextSink with its own x, width and height.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatAbstractWidget;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

final class SettingsComposerPropsLayout {
    private SettingsComposerPropsLayout() {
    }

    static int addControlRow(int y,
                             int rowH,
                             int rowGap,
                             String label,
                             String tooltip,
                             AbstractWidget widget,
                             int panelX,
                             int panelW,
                             RowTextSink rowTextSink,
                             Consumer<AbstractWidget> addRenderableWidget,
                             Consumer<AbstractWidget> registerScrollWidget) {
        int labelX = panelX + 8;
        int rowContentW = Math.max(1, panelW - 16);
        boolean editable = (widget instanceof EditBox);
        // For a 216-wide panel (200 of content), an EditBox gets a 70-pixel label and a 122-pixel
        // control at panelX + 86. Other widgets get a 100-pixel label and a 92-pixel control at
        // panelX + 116.
        int labelW = editable ? Math.max(48, Math.round(rowContentW * 0.35f)) : Math.min(110, Math.round(rowContentW * 0.50f));
        int gap = 8;
        int controlX = labelX + labelW + gap;
        int controlW = Math.max(40, rowContentW - labelW - gap);

        boolean numericSlider = (widget instanceof RangedFloatSlider)
            || (widget instanceof PercentSlider)
            || (widget instanceof RangedIntSlider)
            || (widget instanceof UiRangeSlider);
        boolean squareToggle = (widget instanceof ComposerSquareToggle);
        boolean squareButton = (widget instanceof UiTextureButton textureButton) && textureButton.prefersSquareControl();

        // Numeric sliders give the label the full width and sit below it, starting 3 pixels before
        // the label row ends. Square controls are right-aligned 8 pixels in from the content edge,
        // with the label filling the space to their left.
        if (numericSlider) {
            labelW = rowContentW;
            controlX = labelX + 4;
            controlW = Math.max(60, rowContentW - 8);
        } else if (squareToggle) {
            controlW = 14;
            controlX = labelX + rowContentW - controlW - 8;
            labelW = Math.max(40, controlX - labelX - gap);
        } else if (squareButton) {
            controlW = rowH;
            controlX = labelX + rowContentW - controlW - 8;
            labelW = Math.max(40, controlX - labelX - gap);
        }
        rowTextSink.add(y, label, tooltip, labelX, labelW, rowH);
        int widgetH = Math.max(rowH, 20);
        int widgetY = numericSlider
            ? (y + rowH - 3)
            : ((squareToggle || squareButton)
            ? (y + Math.max(0, (rowH - controlW) / 2))
            : y);

        widget.setX(controlX);
        widget.setY(widgetY);
        widget.setWidth(controlW);
        CompatWidget.setHeight(widget, numericSlider ? widgetH : ((squareToggle || squareButton) ? controlW : rowH));
        prepareCompactEditBox(widget);
        addRenderableWidget.accept(widget);
        registerScrollWidget.accept(widget);
        if (numericSlider) {
            // With rowH 14 and rowGap 4, a slider row advances 14 + 20 + 4 + 1 = 39 pixels. A
            // square toggle uses half the gap, but at least 2.
            return y + rowH + widgetH + rowGap + 1;
        }
        return y + rowH + (squareToggle ? Math.max(2, rowGap / 2) : rowGap);
    }

    static void prepareCompactEditBox(AbstractWidget widget) {
        // Compact edit boxes are inset 2 pixels and narrowed by 4, keeping a width of at least 20.
        if (widget instanceof OffsetEditBox editBox && editBox.compactChrome) {
            widget.setX(widget.getX() + 2);
            widget.setWidth(Math.max(20, widget.getWidth() - 4));
        }
    }

    static int addSectionHeader(int y,
                                int panelX,
                                int panelW,
                                Consumer<AbstractWidget> addRenderableWidget,
                                Consumer<AbstractWidget> registerScrollWidget) {
        int labelX = panelX + 8;
        int rowContentW = Math.max(1, panelW - 16);
        // The divider is 9 high and drawn as a 1-pixel line at its middle row, y + 4. It is
        // inactive, and the next item starts 16 pixels below y.
        int h = 9;
        AbstractWidget lineWidget = new CompatAbstractWidget(labelX, y, rowContentW, h, Component.empty()) {
            @Override
            public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
                int cy = getY() + getHeight() / 2;
                g.fill(getX(), cy, getX() + getWidth(), cy + 1, 0x30FFFFFF);
            }

            @Override
            protected void updateWidgetNarration(NarrationElementOutput output) {
            }
        };
        lineWidget.active = false;
        addRenderableWidget.accept(lineWidget);
        registerScrollWidget.accept(lineWidget);
        return y + h + 7;
    }

    /**
     * Receives each row's label, tooltip and label geometry.
     */
    interface RowTextSink {
        void add(int y, String label, String tooltip, int labelX, int labelW, int rowH);
    }
}
