/*
 * A modal screen for picking an RGB color with a saturation/value square, a hue rail and a hex
 * text field; it hands the result to a callback. The color is kept both as packed 0xRRGGBB and as
 * hue/saturation/value. setRgb and setHsv each set one form, recompute the other, and rewrite the
 * hex field unless it has focus. init lays the panel out in a logical space: the GUI-scaled window
 * size divided by the menu scale. Every mouse handler divides incoming coordinates by that same
 * scale before hit-testing. A left press on the square or the rail starts a drag, which lasts
 * until the left button is released, and close is the single exit path.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ColorUtil;
import com.rennotec.client.HsvPickerMath;
import com.rennotec.client.UiScale;
import com.rennotec.client.compat.CompatScreen;
import com.rennotec.client.compat.EditBoxCompat;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.SdlInputCompat;

import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class HsvColorPickerScreen extends CompatScreen {

    /**
     * Screen that ScreenPopupHost.closeTo returns to on both Cancel and Done.
     */
    private final Screen parent;
    /**
     * Receives the chosen 24-bit color on Done; when null, Done simply closes.
     */
    private final IntConsumer onPicked;

    /**
     * Every assignment masks this to 24 bits, so the alpha byte is always zero here.
     */
    private int rgb;
    /**
     * setHsv stores these directly rather than deriving them from rgb, so dragging the square to
     * gray or black keeps the chosen hue on the rail.
     */
    private float hueDeg;
    private float saturation;
    private float value;

    /**
     * Set on a left press inside the square or the rail; drags keep updating that control even
     * after the pointer leaves it, until the left button is released.
     */
    private boolean dragSv;
    private boolean dragHue;

    /**
     * Menu scale factor from UiScale; the layout coordinates and all mouse input are divided by
     * it.
     */
    private float screenScale = 1f;
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;

    /**
     * Picker geometry in scaled space, computed in init and reused by render, the hit tests and
     * the update methods.
     */
    private int squareX;
    private int squareY;
    private int squareSize;
    private int hueX;
    private int hueY;
    private int hueW;

    private EditBox hexBox;
    /**
     * True only while this class writes hexBox itself, so the responder ignores text it did not
     * receive from the user.
     */
    private boolean updatingHex;

    /**
     * A null title falls back to a literal; initialRgb is masked, e.g. 0xFF336699 becomes 0x336699
     * before HSV is derived.
     */
    public HsvColorPickerScreen(Screen parent, Component title, int initialRgb, IntConsumer onPicked) {
        super(title != null ? title : Component.literal("Pick Color"));
        this.parent = parent;
        this.rgb = initialRgb & 0xFFFFFF;
        this.onPicked = onPicked;
        float[] hsv = ColorUtil.rgbToHsv(this.rgb);
        this.hueDeg = hsv[0];
        this.saturation = hsv[1];
        this.value = hsv[2];
    }

    @Override
    protected void init() {
        // Removes earlier widgets first so that running init again does not stack duplicate fields
        // and buttons.
        clearWidgets();

        Minecraft mc = Minecraft.getInstance();
        screenScale = UiScale.menuScaleFactor(mc, WaypointsClient.getConfig());
        int actualW = mc.getWindow().getGuiScaledWidth();
        int actualH = mc.getWindow().getGuiScaledHeight();
        // The logical width is the scaled window width divided by the menu scale, and at least 1;
        // e.g. 480 at scale 1.5 gives 320.
        this.width = Math.max(1, Math.round(actualW / screenScale));
        this.height = Math.max(1, Math.round(actualH / screenScale));

        int pad = 10;
        int btnH = 20;
        int gap = 6;

        // Panel size clamps width-24 into 240..360 and height-24 into 190..230; a 320x200 logical
        // screen gives a 296x190 panel.
        panelW = Math.min(360, Math.max(240, width - 24));
        panelH = Math.min(230, Math.max(190, height - 24));
        panelX = (width - panelW) / 2;
        panelY = (height - panelH) / 2;

        int contentX = panelX + pad;
        int contentY = panelY + 34;
        int contentW = panelW - pad * 2;

        // Top edge of the Cancel/Done row.
        int bottomY = panelY + panelH - pad - btnH;
        // The square side starts as contentW-20 clamped to 90..140. It then shrinks so the square,
        // hex row and button row fit above bottomY, but never below 60. Example: panelY 5, panelH
        // 190 and contentW 276 give 140 first, then a height limit of 165-6-20-39-8 = 92, so the
        // side is 92.
        squareSize = Math.min(140, Math.max(90, contentW - 20));
        squareY = contentY;
        int maxSquareSizeByHeight = Math.max(60, bottomY - gap - btnH - squareY - 8);
        squareSize = Math.min(squareSize, maxSquareSizeByHeight);
        hueW = 14;

        // The square, a 6-pixel gap and the rail are centered as one block; if the block is wider
        // than the content area it starts at the left edge.
        int pickerW = squareSize + 6 + hueW;
        int baseX = contentX + Math.max(0, (contentW - pickerW) / 2);
        squareX = baseX;
        hueX = squareX + squareSize + 6;
        hueY = squareY;

        int rowY = squareY + squareSize + 8;
        int swatchSize = 16;
        // The field sits to the right of the 16-pixel preview swatch that renderPreview draws on
        // the same row, and is at least 60 wide.
        hexBox = new EditBox(font, baseX + swatchSize + 6, rowY, Math.max(60, pickerW - swatchSize - 6), btnH, Component.literal("Hex"));
        hexBox.setMaxLength(64);
        EditBoxCompat.setFilter(hexBox, HexColorText::isValidEdit);
        hexBox.setValue(HexColorText.format(rgb));
        hexBox.setHint(Component.literal("#RRGGBB"));
        // Parseable text sets the color. Text that is non-blank, unparseable and not a partial hex
        // resets the color to black. Blank or partial text leaves the color unchanged. Because the
        // box is focused while typing, setRgb does not rewrite it under the cursor.
        hexBox.setResponder(v -> {
            if (updatingHex) return;
            Integer parsed = HexColorText.parseFlexible(v);
            if (parsed != null) {
                setRgb(parsed);
            } else if (v != null && !v.isBlank() && !HexColorText.looksLikeIncompleteHex(v)) {
                setRgb(0x000000);
            }
        });
        addRenderableWidget(hexBox);

        // Two 88-wide buttons with a 6-pixel gap, centered under the panel.
        int bw = 88;
        int groupW = bw * 2 + gap;
        int groupX = panelX + (panelW - groupW) / 2;

        UiButton cancel = new UiButton(groupX, bottomY, bw, btnH, Component.literal("Cancel"), () -> close(false));
        addRenderableWidget(cancel);

        UiButton done = new UiButton(groupX + bw + gap, bottomY, bw, btnH, Component.literal("Done"), () -> close(true));
        addRenderableWidget(done);
    }

    /**
     * The callback runs before the screen returns to parent, and only when applying; the color
     * passed is masked to 24 bits again.
     */
    private void close(boolean apply) {
        if (apply && onPicked != null) {
            onPicked.accept(rgb & 0xFFFFFF);
        }
        if (minecraft != null) {
            ScreenPopupHost.closeTo(parent);
        }
    }

    /**
     * Derives HSV from the new color. The hex box is left alone while focused so the user's typing
     * is not overwritten. updatingHex wraps setValue so the responder returns early instead of
     * parsing the text back.
     */
    private void setRgb(int rgb) {
        this.rgb = rgb & 0xFFFFFF;
        float[] hsv = ColorUtil.rgbToHsv(this.rgb);
        this.hueDeg = hsv[0];
        this.saturation = hsv[1];
        this.value = hsv[2];
        if (hexBox != null && !hexBox.isFocused()) {
            updatingHex = true;
            hexBox.setValue(HexColorText.format(this.rgb));
            updatingHex = false;
        }
    }

    /**
     * Counterpart of setRgb: stores HSV as given and derives rgb from it, with the same rule for
     * refreshing the hex box.
     */
    private void setHsv(float hueDeg, float saturation, float value) {
        this.hueDeg = hueDeg;
        this.saturation = saturation;
        this.value = value;
        this.rgb = ColorUtil.hsvToRgb(this.hueDeg, this.saturation, this.value) & 0xFFFFFF;
        if (hexBox != null && !hexBox.isFocused()) {
            updatingHex = true;
            hexBox.setValue(HexColorText.format(this.rgb));
            updatingHex = false;
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float delta) {
        ScaledPanelFrame.Mouse mouse = ScaledPanelFrame.render(g, font, title,
                mouseX, mouseY, width, height, screenScale,
                panelX, panelY, panelW, panelH);
        int mx = mouse.x();
        int my = mouse.y();

        renderPicker(g, mx, my);
        renderPreview(g);

        super.render(g, mx, my, delta);
        GuiCompat.pose(g).popMatrix();
    }

    /**
     * The swatch ORs in a full alpha byte, since rgb carries none and would otherwise draw
     * transparent.
     */
    private void renderPreview(GuiGraphics g) {
        int x = squareX;
        int y = squareY + squareSize + 10;
        int sw = 16;
        g.fill(x, y, x + sw, y + sw, 0xFF000000 | (rgb & 0xFFFFFF));
        GuiCompat.renderOutline(g, x, y, sw, sw, 0x90FFFFFF);
    }

    private void renderPicker(GuiGraphics g, int mouseX, int mouseY) {
        int x = squareX, y = squareY, s = squareSize;

        HsvPickerRenderer.render(g, x, y, s, hueX, hueY, hueW, hueDeg, saturation, value);

        // Shows a hint above whichever control is under the pointer; at most one hint shows.
        if (isMouseOverSquare(mouseX, mouseY)) {
            g.drawString(font, Component.literal("Pick S/V"), x, y - 10, 0xFF8FA0B3, false);
        } else if (isMouseOverHue(mouseX, mouseY)) {
            g.drawString(font, Component.literal("Pick Hue"), hueX, hueY - 10, 0xFF8FA0B3, false);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Events arrive unscaled and are rebuilt in layout coordinates; e.g. at scale 2 a click at
        // (300,200) is tested at (150,100).
        if (event == null) return false;
        MouseButtonEvent e = new MouseButtonEvent(event.x() / screenScale, event.y() / screenScale,
            event.buttonInfo());
        // Only button 0 starts a drag. Other buttons, and clicks outside the picker, go to the
        // widgets through super.
        if (SdlInputCompat.legacyMouseButton(e) == 0) {
            if (isMouseOverSquare(e.x(), e.y())) {
                dragSv = true;
                updateFromSquare(e.x(), e.y());
                return true;
            }
            if (isMouseOverHue(e.x(), e.y())) {
                dragHue = true;
                updateFromHue(e.y());
                return true;
            }
        }
        return super.mouseClicked(e, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        if (event == null) return false;
        MouseButtonEvent e = new MouseButtonEvent(event.x() / screenScale, event.y() / screenScale,
            event.buttonInfo());
        // While a drag flag is set, the picker consumes motion; otherwise the deltas are also
        // divided by the scale before being passed on.
        if (SdlInputCompat.legacyMouseButton(e) == 0) {
            if (dragSv) {
                updateFromSquare(e.x(), e.y());
                return true;
            }
            if (dragHue) {
                updateFromHue(e.y());
                return true;
            }
        }
        return super.mouseDragged(e, deltaX / screenScale, deltaY / screenScale);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event == null) return false;
        MouseButtonEvent e = new MouseButtonEvent(event.x() / screenScale, event.y() / screenScale,
            event.buttonInfo());
        // Releasing button 0 ends both drags, wherever the pointer is.
        if (SdlInputCompat.legacyMouseButton(e) == 0) {
            dragSv = false;
            dragHue = false;
        }
        return super.mouseReleased(e);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Widgets such as the focused hex box see the key first; an unhandled key code 41 closes
        // without applying.
        if (super.keyPressed(event)) return true;
        if (event != null && event.key() == 41) {
            close(false);
            return true;
        }
        return false;
    }

    /**
     * Edges count as inside on all four sides.
     */
    private boolean isMouseOverSquare(double mouseX, double mouseY) {
        return mouseX >= squareX && mouseX <= squareX + squareSize
            && mouseY >= squareY && mouseY <= squareY + squareSize;
    }

    /**
     * The rail's hit area is hueW wide and squareSize tall, the same height as the square.
     */
    private boolean isMouseOverHue(double mouseX, double mouseY) {
        return mouseX >= hueX && mouseX <= hueX + hueW
            && mouseY >= hueY && mouseY <= hueY + squareSize;
    }

    /**
     * HsvPickerMath maps the point to saturation and value; the current hue is kept.
     */
    private void updateFromSquare(double mouseX, double mouseY) {
        HsvPickerMath.SaturationValue point = HsvPickerMath.saturationValue(mouseX, mouseY, squareX, squareY, squareSize);
        setHsv(hueDeg, point.saturation(), point.value());
    }

    /**
     * Only the vertical position matters for the rail; saturation and value are kept.
     */
    private void updateFromHue(double mouseY) {
        setHsv(HsvPickerMath.hueDegrees(mouseY, hueY, squareSize), saturation, value);
    }

    private static Integer parseRgb(String hex) {
        return HexColorText.parseFlexible(hex);
    }
}
