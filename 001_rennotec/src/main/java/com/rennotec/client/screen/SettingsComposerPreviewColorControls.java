/*
 * Lays out the preview color row: a swatch, a hex edit box and an optional floating picker with a
 * saturation/value square and a hue bar. All three share the screen's stylistPreviewHueDeg,
 * stylistPreviewS and stylistPreviewV fields, so they always show the same color. Clicking the
 * swatch toggles the picker through the screen. Valid hex text is pushed to
 * SettingsStylistPreviewColorController. Drags in the overlay write HSV directly on the screen,
 * then notify the controller and refresh the hex box. The open flag, animation start time and
 * direction also live on the screen, and decide whether the overlay is built and how it fades.
 */
package com.rennotec.client.screen;

import com.rennotec.client.ColorUtil;
import com.rennotec.client.HsvPickerMath;
import com.rennotec.client.compat.CompatAbstractWidget;
import com.rennotec.client.compat.EditBoxCompat;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.SdlInputCompat;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

final class SettingsComposerPreviewColorControls {
    private SettingsComposerPreviewColorControls() {
    }

    /**
     * Returns the y position below the row. Example with a 216-pixel panel: pickerW is 200 and
     * svSize is min(max(80, 200-12-6-24), 128) = 128. That gives pickerInnerW 146 and svOffsetX
     * (200-146)/2 = 27, which centers the picker block.
     */
    static int addControls(SettingsScreen screen, int y, int rowH, int rowGap) {
        int pickerX = screen.composerPropsPanelX + 8;
        int pickerW = screen.composerPropsPanelW - 16;
        int pickerGap = 6;
        int hueW = 12;
        int swatchSize = Math.max(14, rowH - 2);
        int hexH = rowH;
        // Keeps the square between 80 and 128 pixels.
        int svSize = Math.min(Math.max(80, pickerW - hueW - pickerGap - 24), 128);
        int pickerInnerW = svSize + pickerGap + hueW;
        int svOffsetX = Math.max(0, (pickerW - pickerInnerW) / 2);

        SettingsContentRows.addRowText(screen,
                y,
                screen.detachedStylistActive() ? "Waypoint Color" : "Preview Color",
                null,
                screen.composerPropsPanelX + 8,
                screen.composerPropsPanelW - 16,
                12);
        y += 14;

        long animStart = screen.composerColorPreviewAnimMs;
        boolean animExpanding = screen.composerColorPreviewAnimExpanding;
        boolean pickerOpen = screen.composerPreviewColorPickerOpen;
        // After closing (animExpanding false), the overlay is still added for 180 ms so it can
        // play its collapse. Once that time has passed, a rebuild leaves it out.
        boolean pickerVisible = pickerOpen || (!animExpanding && (System.currentTimeMillis() - animStart) < 180L);

        // A one-element holder handed to the overlay, so drags can rewrite the hex text.
        EditBox[] previewHexBoxHolder = new EditBox[1];
        int hexBoxY = y;
        int hexBoxX = pickerX + svOffsetX + swatchSize + 6;
        // The hex box is at least 60 pixels wide, even when that is wider than the picker block.
        int hexBoxW = Math.max(60, pickerInnerW - swatchSize - 6);

        int swatchX = pickerX + svOffsetX;
        // Centers the swatch vertically in the hex row; for example, rowH 20 gives an 18-pixel
        // swatch offset by 1.
        int swatchY = hexBoxY + Math.max(0, (hexH - swatchSize) / 2);
        screen.composerSetRect(screen.composerPreviewColorSwatchRect, swatchX, swatchY, swatchSize, swatchSize);
        screen.composerAddRenderableWidget(new CompatAbstractWidget(swatchX, swatchY, swatchSize, swatchSize, Component.empty()) {
            @Override
            public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
                // Masks to 24 bits, and the fill below forces full opacity.
                int rgb = ColorUtil.hsvToRgb(screen.stylistPreviewHueDeg, screen.stylistPreviewS, screen.stylistPreviewV) & 0x00FFFFFF;
                g.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), 0xFF000000 | rgb);
                GuiCompat.renderOutline(g, getX(), getY(), getWidth(), getHeight(), 0x80FFFFFF);
            }

            @Override
            public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
                // Reacts only to the primary button (legacy index 0) inside the swatch bounds.
                if (event == null || !active || !visible || SdlInputCompat.legacyMouseButton(event) != 0 || !isMouseOver(event.x(), event.y())) return false;
                if (screen.composerPreviewColorPickerOpen) {
                    screen.composerClosePreviewColorPicker();
                } else {
                    screen.composerOpenPreviewColorPicker();
                }
                return true;
            }

            @Override
            protected void updateWidgetNarration(NarrationElementOutput out) {
            }
        });

        EditBox hexBox = new EditBox(screen.composerFont(), hexBoxX, hexBoxY, hexBoxW, hexH, Component.literal("Preview Hex"));
        screen.composerSetRect(screen.composerPreviewColorHexRect, hexBox.getX(), hexBox.getY(), hexBox.getWidth(), hexBox.getHeight());
        hexBox.setHint(Component.literal("#RRGGBB"));
        // Seven characters fit '#' plus six hex digits.
        hexBox.setMaxLength(7);
        EditBoxCompat.setFilter(hexBox, HexColorText::isValidEdit);
        // The value is seeded before the responder is attached, so this first fill does not call
        // setPreviewRgb.
        SettingsStylistPreviewColorController.setPreviewHexValue(screen, hexBox);
        hexBox.setResponder(v -> {
            // Partial or invalid text parses to null and is ignored, so the color only changes
            // once the entry is complete.
            Integer rgb = SettingsValueUtil.parseStrictRgb(v);
            if (rgb != null) SettingsStylistPreviewColorController.setPreviewRgb(screen, rgb);
        });
        previewHexBoxHolder[0] = hexBox;
        screen.composerAddRenderableWidget(hexBox);

        if (pickerVisible) {
            addOverlay(screen, swatchX, hexBoxY, hexH, svSize, pickerGap, hueW, pickerInnerW,
                    animStart, animExpanding, previewHexBoxHolder);
        }
        return y + hexH + rowGap;
    }

    private static void addOverlay(SettingsScreen screen, int swatchX, int hexBoxY, int hexH, int svSize,
                                   int pickerGap, int hueW, int pickerInnerW, long animStart,
                                   boolean animExpanding, EditBox[] previewHexBoxHolder) {
        int overlayPad = 8;
        int overlayW = overlayPad * 2 + svSize + pickerGap + hueW;
        int overlayH = overlayPad * 2 + svSize;
        // Clamps horizontally to the panel with 8-pixel margins. Math.min is applied last, so the
        // right edge wins when the overlay is wider than the room available.
        int overlayX = Math.min(Math.max(screen.composerPropsPanelX + 8, swatchX - overlayPad),
                screen.composerPropsPanelX + screen.composerPropsPanelW - overlayW - 8);
        // Places the overlay 4 pixels below the hex row and pulls it up to keep a 10-pixel bottom
        // margin. The line after this sets a floor of panelY+38, applied last, so the top limit
        // wins when both cannot hold.
        int overlayY = Math.min(hexBoxY + hexH + 4, screen.composerPropsPanelY + screen.composerPropsPanelH - overlayH - 10);
        overlayY = Math.max(screen.composerPropsPanelY + 38, overlayY);
        screen.composerSetRect(screen.composerPreviewColorOverlayRect, overlayX, overlayY, overlayW, overlayH);

        screen.composerAddRenderableWidget(new CompatAbstractWidget(overlayX, overlayY, overlayW, overlayH, Component.empty()) {
            // Only one of the two drag flags is set by a press; both are cleared on release.
            private boolean draggingSv = false;
            private boolean draggingHue = false;

            @Override
            public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
                long elapsed = animExpanding ? Math.max(0L, System.currentTimeMillis() - animStart) : 200L;
                if (!animExpanding) elapsed = Math.max(0L, System.currentTimeMillis() - animStart);
                // Progress reaches 1 after 180 ms, or at once when animations are off, and is
                // eased with a cubic ease-out. For example, 90 ms gives progress 0.5 and eased
                // 0.875. Closing uses 1 minus that value, so the overlay fades out over the same
                // curve.
                float progress = UiAnimations.enabled() ? Math.min(1f, elapsed / 180f) : 1f;
                float openEased = 1f - (float) Math.pow(1.0 - progress, 3.0);
                float eased = animExpanding ? openEased : (1f - openEased);
                // Draws nothing once the overlay is almost fully faded.
                if (eased <= 0.01f) return;

                int bx = getX();
                // Slides the overlay down into place, starting 6 pixels up at eased 0.
                int by = getY() - Math.round((1f - eased) * 6f);
                int alpha = Mth.clamp(Math.round(232.0f * eased), 0, 232);
                int svX = bx + overlayPad;
                int svY = by + overlayPad;
                int hueX = svX + svSize + pickerGap;

                // A 2-pixel shadow border whose alpha goes up to 96, behind a body whose alpha is
                // capped at 232.
                g.fill(bx - 2, by - 2, bx + overlayW + 2, by + overlayH + 2, Math.round(96.0f * eased) << 24);
                g.fill(bx, by, bx + overlayW, by + overlayH, (alpha << 24) | 0x101416);
                GuiCompat.renderOutline(g, bx, by, overlayW, overlayH, (Math.round(255.0f * eased) << 24) | 0x4DA3FF);

                HsvPickerRenderer.renderSaturationValueSurface(
                        g, svX, svY, svSize, screen.stylistPreviewHueDeg, 1.0f);
                GuiCompat.renderOutline(g, svX, svY, svSize, svSize, 0xA0808080);
                // Saturation maps left to right and value is inverted on y, so V=1 sits at the top
                // row.
                int selX = svX + Math.round(Mth.clamp(screen.stylistPreviewS, 0f, 1f) * (svSize - 1));
                int selY = svY + Math.round(Mth.clamp(1f - screen.stylistPreviewV, 0f, 1f) * (svSize - 1));
                g.fill(selX - 3, selY - 3, selX + 4, selY + 4, 0xFFFFFFFF);
                g.fill(selX - 2, selY - 2, selX + 3, selY + 3, 0xFF000000);

                // Draws the hue bar one pixel row at a time, from 0° at the top to 360° at the
                // bottom.
                for (int i = 0; i < svSize; i++) {
                    float hueDeg = (i / (float) Math.max(1, svSize - 1)) * 360.0f;
                    int rgb = ColorUtil.hsvToRgb(hueDeg, 1.0f, 1.0f) & 0x00FFFFFF;
                    g.fill(hueX, svY + i, hueX + hueW, svY + i + 1, 0xFF000000 | rgb);
                }
                GuiCompat.renderOutline(g, hueX, svY, hueW, svSize, 0xA0808080);
                int hueSelY = svY + Math.round(Mth.clamp(screen.stylistPreviewHueDeg / 360.0f, 0f, 1f) * (svSize - 1));
                g.fill(hueX - 2, hueSelY - 1, hueX + hueW + 2, hueSelY + 2, 0xFFFFFFFF);
                g.fill(hueX - 1, hueSelY, hueX + hueW + 1, hueSelY + 1, 0xFF000000);
            }

            // SV mapping uses the full svSize as its span, while hue uses svSize-1. The controller
            // and hex box are refreshed even when neither drag flag is set.
            private void applyMouse(double mx, double my) {
                int svX = getX() + overlayPad;
                int svY = getY() + overlayPad;
                if (draggingSv) {
                    HsvPickerMath.SaturationValue point = HsvPickerMath.saturationValue(mx, my, svX, svY, svSize);
                    screen.stylistPreviewS = point.saturation();
                    screen.stylistPreviewV = point.value();
                } else if (draggingHue) {
                    screen.stylistPreviewHueDeg = HsvPickerMath.hueDegrees(my, svY, svSize - 1);
                }
                SettingsStylistPreviewColorController.onPreviewColorChanged(screen);
                SettingsStylistPreviewColorController.setPreviewHexValue(screen, previewHexBoxHolder[0]);
            }

            @Override
            public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
                // Clicks are ignored while the picker is closed.
                if (!screen.composerPreviewColorPickerOpen) return false;
                // Any non-primary click, or a click outside the overlay, closes the picker but
                // returns false, so other widgets can still handle that click.
                if (event == null || !active || !visible || SdlInputCompat.legacyMouseButton(event) != 0 || !isMouseOver(event.x(), event.y())) {
                    screen.composerClosePreviewColorPicker();
                    return false;
                }
                int svX = getX() + overlayPad;
                int svY = getY() + overlayPad;
                int hueX = svX + svSize + pickerGap;
                // The hue bar is tested before the square.
                if (event.x() >= hueX && event.x() < hueX + hueW && event.y() >= svY && event.y() < svY + svSize) {
                    draggingHue = true;
                } else if (event.x() >= svX && event.x() < svX + svSize && event.y() >= svY && event.y() < svY + svSize) {
                    draggingSv = true;
                }
                applyMouse(event.x(), event.y());
                return true;
            }

            @Override
            public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
                if (event == null || SdlInputCompat.legacyMouseButton(event) != 0 || (!draggingSv && !draggingHue)) return false;
                applyMouse(event.x(), event.y());
                return true;
            }

            @Override
            public boolean mouseReleased(MouseButtonEvent event) {
                if (event == null || SdlInputCompat.legacyMouseButton(event) != 0) return false;
                draggingSv = false;
                draggingHue = false;
                // Returns false so the release still reaches other listeners.
                return false;
            }

            @Override
            public void setFocused(boolean focused) {
                // Always passes false, so this overlay never holds focus.
                super.setFocused(false);
            }

            @Override
            protected void updateWidgetNarration(NarrationElementOutput out) {
            }
        });
    }
}
