/*
 * Draws a clickable card with an icon, a thin divider and two wrapped text blocks: a fixed title
 * and an expiry line built from the given date. It runs the supplied action on a primary click, or
 * on an activation key while focused. The static height method repeats the wrapping done in
 * renderWidget, so a caller can size the button before creating it. Both reserve LEADING plus 24
 * pixels of width for the icon, divider and margins, and must stay in step.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatAbstractWidget;
import com.rennotec.client.compat.CompatId;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.SdlInputCompat;
import com.rennotec.client.dev.DeveloperPreviewState;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

final class DeveloperFreePreviewButton extends CompatAbstractWidget {
    private final Runnable action;
    private final LocalDate until;
    private static final int LEADING = 40;
    private static final Identifier PARTY =
            CompatId.of("rennotec", "textures/gui/icons/folder_closed.png");

    DeveloperFreePreviewButton(int x, int y, int width, int height, LocalDate until, Runnable action) {
        super(x, y, width, height, Component.literal(DeveloperPreviewState.buttonLabel(until)));
        this.action = action;
        this.until = until;
    }

    /**
     * Example with line height 9 and text wrapping to two lines in total: 3 + 2 × 11 + 14 = 39.
     * The result never goes below 38, and the 3 matches the extra gap drawn between title and
     * expiry.
     */
    static int height(Font font, int width, LocalDate until) {
        int textWidth = Math.max(1, width - LEADING - 24);
        int lines =
                font.split(Component.literal("Power this party for free"), textWidth).size()
                        + font.split(Component.literal(DeveloperPreviewState.expiryLabel(until)), textWidth).size();
        return Math.max(38, 3 + lines * (font.lineHeight + 2) + 14);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only button index 0 inside the bounds of an active, visible button triggers the action;
        // anything else returns false so the event passes on.
        if (!active || !visible || event == null
                || SdlInputCompat.legacyMouseButton(event) != 0
                || !isMouseOver(event.x(), event.y())) return false;
        action.run();
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!active || !visible || !isFocused() || event == null) return false;
        // SDL scancodes: return, keypad enter, space
        if (event.key() != 40 && event.key() != 88 && event.key() != 44) return false;
        action.run();
        return true;
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        int x = getX(), y = getY(), width = getWidth(), height = getHeight();
        boolean highlighted = active && (isHovered || isFocused());
        graphics.fill(x, y, x + width, y + height, highlighted ? 0xFF30343B : 0xFF22262C);
        graphics.hLine(x + 1, x + width - 2, y + 1, 0x18FFFFFF);
        GuiCompat.renderOutline(graphics, x, y, width, height, highlighted ? 0xFF929BA6 : 0xFF525B66);

        Font font = Minecraft.getInstance().font;
        int available = Math.max(1, width - LEADING - 24);
        List<FormattedCharSequence> title = font.split(Component.literal("Power this party for free"), available);
        List<FormattedCharSequence> expiry =
                font.split(Component.literal(DeveloperPreviewState.expiryLabel(until)), available);
        int textWidth = Stream.concat(title.stream(), expiry.stream())
                .mapToInt(font::width).max().orElse(0);
        // Centers the icon-plus-text group on its widest wrapped line, and centers the text block
        // vertically with the same height formula as height() minus its padding.
        int groupX = x + (width - textWidth - LEADING) / 2, textX = groupX + LEADING;
        int lineCount = title.size() + expiry.size();
        int textHeight = 3 + lineCount * (font.lineHeight + 2);
        int textY = y + (height - textHeight) / 2;
        GuiCompat.blit(graphics, PARTY, groupX, y + (height - 16) / 2, 0f, 0f, 16, 16, 16, 16, 0xFFB4BDC7);
        // One-pixel divider 26 pixels right of the group start, inset 7 from top and bottom.
        graphics.fill(groupX + 26, y + 7, groupX + 27, y + height - 7,
                highlighted ? 0xFF6B7480 : 0xFF464E58);
        for (FormattedCharSequence line : title) {
            graphics.drawString(font, line, textX, textY, 0xFFEAEAEA, false);
            textY += font.lineHeight + 2;
        }
        textY += 3;
        for (FormattedCharSequence line : expiry) {
            graphics.drawString(font, line, textX, textY, 0xFF939BA5, false);
            textY += font.lineHeight + 2;
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        // Narration reads the constructor's message, not the title and expiry lines drawn on
        // screen.
        output.add(NarratedElementType.TITLE, getMessage());
    }
}
