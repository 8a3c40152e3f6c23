/*
 * Draws the leading icon of a waypoint list row for a chosen source and returns the x where the
 * label starts. The block id and the custom file arrive as suppliers, so each is resolved only for
 * the source that needs it. Every colour is faded with the row's entry animation through
 * scaleAlpha.
 */
package com.rennotec.client.screen;

import com.rennotec.client.ColorUtil;
import com.rennotec.client.Waypoint;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.label.compose.IconElement;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

final class WaypointListRowIconRenderer {
    private WaypointListRowIconRenderer() {
    }

    /**
     * Returns textX plus 18 when an icon is drawn, which leaves room for the 14 or 16 pixel glyph
     * and a gap. Returns textX unchanged when the source is null or any other value.
     */
    static int renderPrefix(
            GuiGraphics guiGraphics,
            Font font,
            Waypoint waypoint,
            IconElement.Source source,
            Supplier<String> blockIconId,
            Supplier<String> customIconFile,
            int textX,
            int drawY,
            int rowHeight,
            int backgroundRgb,
            float entryAnim,
            boolean initialAlwaysCapitalize
    ) {
        if (source == IconElement.Source.FIRST_LETTER) {
            String letter = waypoint != null ? waypoint.getFirstLetterOrW() : "";
            if (initialAlwaysCapitalize && letter != null && !letter.isEmpty()) {
                letter = letter.toUpperCase(Locale.ROOT);
            }
            letter = letter == null ? "" : letter;
            int boxSize = 14;
            int boxX = textX;
            // Centres the 14 pixel box vertically: with a row height of 20, the box starts 3
            // pixels down. In a row shorter than the box, the box stays at the top.
            int boxY = drawY + Math.max(0, (rowHeight - boxSize) / 2);
            guiGraphics.fill(boxX, boxY, boxX + boxSize, boxY + boxSize, scaleAlpha(0x20101010, entryAnim));
            // The outline uses the waypoint's RGB with full alpha, so the stored colour's own
            // alpha never thins the border.
            int outlineColor = scaleAlpha(0xFF000000 | (waypoint != null ? (waypoint.getColor() & 0x00FFFFFF) : 0x000000), entryAnim);
            GuiCompat.renderOutline(guiGraphics, boxX, boxY, boxSize, boxSize, outlineColor);
            int ly = boxY + Math.max(0, (boxSize - font.lineHeight) / 2) + 1;
            guiGraphics.drawCenteredString(font, Component.literal(letter), boxX + boxSize / 2, ly, scaleAlpha(0xFFFFFFFF, entryAnim));
            return textX + 18;
        }
        if (source == IconElement.Source.BLOCK) {
            // When the background is zero, a fixed dark mask colour is used for the animated
            // icon's fade.
            int iconFadeMaskRgb = backgroundRgb != 0 ? backgroundRgb : 0x14101010;
            WaypointListAnimatedIconRenderer.render(guiGraphics, blockIconId.get(), textX, drawY + 3, entryAnim, iconFadeMaskRgb);
            return textX + 18;
        }
        if (source == IconElement.Source.CUSTOM) {
            WaypointIconPreviewRenderer.renderCustom(guiGraphics, font, customIconFile.get(), textX, drawY + 3, 16, 16);
            return textX + 18;
        }
        return textX;
    }

    /**
     * Scales only the alpha byte by the scale, clamped to 0..1, and keeps the RGB. For example,
     * alpha 0xFF at scale 0.5 gives 127.5, which rounds to 128.
     */
    private static int scaleAlpha(int argb, float scale) {
        int a = ColorUtil.clampChannel(Math.round(((argb >>> 24) & 0xFF) * Mth.clamp(scale, 0.0F, 1.0F)));
        return (a << 24) | (argb & 0x00FFFFFF);
    }
}
