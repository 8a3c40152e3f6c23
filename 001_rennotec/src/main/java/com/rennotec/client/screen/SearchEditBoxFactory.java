/*
 * Builds borderless search fields as OffsetEditBox instances with a leading search icon, clamped
 * padding and vertically offset text. Its second method repositions any widget, using the
 * chrome-aware bounds setter when the widget is one of these boxes.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatId;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Shared factory for search fields. */
final class SearchEditBoxFactory {
    static final Identifier SEARCH_ICON = CompatId.of("rennotec", "textures/gui/icons/search.png");
    private static final int DEFAULT_LEFT_PAD = 24;
    private static final int DEFAULT_RIGHT_PAD = 6;
    
    private SearchEditBoxFactory() {}
    
    static EditBox create(Font font, int x, int y, int width, int height, Component message) {
        return create(font, x, y, width, height, message, DEFAULT_LEFT_PAD, DEFAULT_RIGHT_PAD);
    }
    
    static EditBox create(Font font, int x, int y, int width, int height, Component message, int leftPad, int rightPad) {
        // Negative pads become 0 and the width is at least 1, so bad layout values cannot produce
        // a negative-size field.
        int pad = Math.max(0, leftPad);
        int right = Math.max(0, rightPad);
        int w = Math.max(1, width);
        // Vertical text offset: with height 20 and lineHeight 9, it is (20 - 9) / 2 = 5, plus 1,
        // giving 6. A line taller than the box gives 0 + 1.
        int yOff = Math.max(0, (height - font.lineHeight) / 2) + 1;
        OffsetEditBox box = new OffsetEditBox(font, x, y, w, height, message, yOff)
            .withUiChrome(pad, right)
            .withCompactChrome()
            .withLeadingIcon(SEARCH_ICON, Math.min(16, Math.max(10, height)));
        box.setBordered(false);
        return box;
    }

    static void setBounds(AbstractWidget widget, int x, int y, int width, int height) {
        // Other widgets get position and size set one field at a time; a null widget is ignored.
        if (widget instanceof OffsetEditBox offsetBox) {
            offsetBox.setUiChromeBounds(x, y, width, height);
        } else if (widget != null) {
            widget.setX(x);
            widget.setY(y);
            widget.setWidth(width);
            CompatWidget.setHeight(widget, height);
        }
    }
}
