/*
 * Renders one selectable player row: a face, the name, an optional account-status line and a
 * square select box at the right edge. The selected state is read from the supplier on each frame
 * and on each narration, so the row follows outside changes without being rebuilt. A left click on
 * an active, visible row runs the press action.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatAbstractWidget;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.SdlInputCompat;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

final class SharePlayerRowButton extends CompatAbstractWidget {
    private static final int FACE_SIZE = 24;
    private static final int SELECT_BOX_SIZE = 14;

    /**
     * Never null, since a null argument becomes ""; the widget message holds the same text, which
     * the picker uses to match rows to names.
     */
    private final String username;
    private final BooleanSupplier selected;
    private final Runnable onPress;
    /**
     * Empty means no second line is drawn; set through withAccountStatus, which returns this so it
     * can be chained after the constructor.
     */
    private String accountStatus = "";

    SharePlayerRowButton(
            int x,
            int y,
            int width,
            int height,
            String username,
            BooleanSupplier selected,
            Runnable onPress) {
        super(x, y, width, height, Component.literal(username != null ? username : ""));
        this.username = username != null ? username : "";
        this.selected = selected;
        this.onPress = onPress;
    }

    SharePlayerRowButton withAccountStatus(String status) {
        accountStatus = status != null ? status : "";
        return this;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the primary button (legacy index 0) inside the row is handled here; any other click
        // goes to the superclass.
        if (event != null && active && visible
                && SdlInputCompat.legacyMouseButton(event) == 0
                && isMouseOver(event.x(), event.y())) {
            if (onPress != null) {
                onPress.run();
            }
            // The click is consumed even with no press action, so it does not reach widgets
            // underneath.
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int left = getX(), top = getY(), w = getWidth(), h = getHeight();
        boolean selectedState = selected != null && selected.getAsBoolean();
        // The selected state outranks hover for both fill and border colours.
        int fill = selectedState ? 0x80304462 : isHovered ? 0x701D2630 : 0x5015191F;
        int border = selectedState ? 0xFF4DA3FF : isHovered ? 0x55FFFFFF : 0x30FFFFFF;
        g.fill(left, top, left + w, top + h, fill);
        GuiCompat.renderOutline(g, left, top, w, h, border);
        if (selectedState) {
            // A 2-pixel accent bar on the left edge marks selected rows.
            g.fill(left, top, left + 2, top + h, 0xFF4DA3FF);
        }

        int faceX = left + 8;
        // Centres the face vertically; with a row height of 34 it sits 5 pixels below the top.
        int faceY = top + (h - FACE_SIZE) / 2;
        SharePlayerFace.render(g, username, faceX, faceY, FACE_SIZE);

        Font f = Minecraft.getInstance().font;
        int textX = faceX + FACE_SIZE + 10;
        // Space between the text start and the select box, minus 20 pixels of margin, never below
        // zero; for left 0 and width 300, textX is 42 and textW is 300 - 20 - 14 - 42 = 224.
        int textW = Math.max(0, left + w - 20 - SELECT_BOX_SIZE - textX);
        int nameTop = top + (h - f.lineHeight) / 2 + 1;
        if (!accountStatus.isEmpty()) {
            // With a status line the two lines and their 3-pixel gap are centred as one block; for
            // height 34 and line height 9 the name starts (34 - 21) / 2 = 6 pixels down.
            nameTop = top + (h - f.lineHeight * 2 - 3) / 2;
        }
        // The name is dimmed when the row is inactive.
        g.drawString(f, f.plainSubstrByWidth(username, textW), textX, nameTop,
                active ? 0xFFEAEAEA : 0xFF8FA0B3, false);
        if (!accountStatus.isEmpty()) {
            // Only the exact status "Patreon" is drawn in gold; every other status is grey.
            g.drawString(f, f.plainSubstrByWidth(accountStatus, textW),
                    textX, nameTop + f.lineHeight + 3,
                    "Patreon".equals(accountStatus) ? 0xFFFFC857 : 0xFFBFC7D0, false);
        }

        // The box sits 10 pixels inside the right edge and is centred vertically.
        int boxX = left + w - 10 - SELECT_BOX_SIZE;
        int boxY = top + (h - SELECT_BOX_SIZE) / 2;
        g.fill(boxX, boxY, boxX + SELECT_BOX_SIZE, boxY + SELECT_BOX_SIZE,
                selectedState ? 0xFF2E73D2 : 0x401A1F26);
        GuiCompat.renderOutline(g, boxX, boxY, SELECT_BOX_SIZE, SELECT_BOX_SIZE,
                selectedState ? 0xFF69B0FF : 0xFF65707C);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narration) {
        boolean selectedState = selected != null && selected.getAsBoolean();
        // Narration reads the name, then the status when present, then whether the row is
        // selected.
        narration.add(NarratedElementType.TITLE, Component.literal(username
                + (accountStatus.isEmpty() ? "" : ", " + accountStatus)
                + (selectedState ? ", selected" : ", not selected")));
    }
}
