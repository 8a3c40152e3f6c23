/*
 * Draws the live notices from UiToast as a column of cards that starts just below the given
 * vanilla toast bottom, with the newest at the top. For each notice it wraps the title and body to
 * the card's content width and sizes the card from the wrapped height. It then derives a slide
 * offset and an alpha from the notice's progress before drawing the panel, icon and text. The
 * column stops at the first card that would cross the bottom margin.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatId;
import com.rennotec.client.compat.GuiCompat;

import java.util.EnumMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Renders the visible notices as a stack of cards in the top-right corner,
 * below any vanilla toasts.
 *
 * <p>Each card has a small drop shadow, a dark panel, a pale outline and a
 * thin coloured status stripe at the left edge.</p>
 *
 * <p>Animation follows {@link UiAnimations}: the slide-in only runs when all
 * animations are on, the fade whenever animations are enabled.</p>
 */
@Environment(EnvType.CLIENT)
public final class UiToastRenderer {

    /** Inset kept clear of vanilla toasts and the screen edge. */
    private static final int MARGIN = 6;
    private static final int PADDING = 5;
    private static final int PANEL_WIDTH = 230;
    /**
     * Minimum card height; longer messages grow the panel via
     * {@code panelHeight}.
     */
    private static final int PANEL_HEIGHT = 56;
    private static final int ICON_SIZE = 16;
    private static final int ICON_GAP = 8;
    private static final int STRIPE = 2;
    private static final int TITLE_GAP = 3;
    private static final int CARD_GAP = 6;

    /** Horizontal travel of the slide-in, in gui px. */
    private static final int SLIDE = 10;
    /** Fraction of the lifetime spent fading in / fading out. */
    private static final float EDGE = 0.12f;

    private static final int TITLE = 0xFFEAEAEA;
    private static final int BODY = 0xFFBFC7D0;

    /**
     * Identifiers are built once per class load, one per icon constant, so render only does a map
     * lookup.
     */
    private static final Map<UiToast.Icon, Identifier> ICONS = new EnumMap<>(UiToast.Icon.class);

    static {
        for (var icon : UiToast.Icon.values()) {
            ICONS.put(icon, CompatId.of("rennotec", icon.asset()));
        }
    }

    private UiToastRenderer() {}

    /**
     * Uses the wall clock, and returns without drawing when the client, graphics or font is not
     * available.
     */
    public static void render(GuiGraphics graphics, int vanillaToastBottom) {
        var client = Minecraft.getInstance();
        if (client == null || graphics == null || client.font == null) {
            return;
        }

        render(
                graphics,
                client,
                System.currentTimeMillis(),
                vanillaToastBottom);
    }

    /**
     * The time is a parameter, so stacking, sliding and fading can be driven with any chosen
     * millisecond value.
     */
    static void render(
            GuiGraphics graphics,
            Minecraft client,
            long nowMs,
            int vanillaToastBottom) {

        var notices = UiToast.visible(nowMs);
        if (notices.isEmpty()) {
            return;
        }

        GuiCompat.beginOverlay(graphics);

        int screenWidth = client.getWindow().getGuiScaledWidth();
        int screenHeight = client.getWindow().getGuiScaledHeight();
        int y = stackTop(vanillaToastBottom);

        for (var toast : notices) {
            int contentWidth = contentWidth(screenWidth);
            var title = UiToastTextLayout.of(
                    client.font.split(Component.literal(toast.title()), contentWidth),
                    client.font.lineHeight);
            var body = UiToastTextLayout.of(
                    client.font.split(Component.literal(toast.text()), contentWidth),
                    client.font.lineHeight);
            // The title gap is added only when the title has some height, so an untitled notice's
            // body starts at the content top.
            int titleHeight = title.height() == 0 ? 0 : title.height() + TITLE_GAP;
            int textHeight = titleHeight + body.height();
            int panelHeight = panelHeight(textHeight);

            // Ends the whole stack, not just this card, because every later card is older and
            // would sit even lower.
            if (y + panelHeight > screenHeight - MARGIN) {
                break;
            }

            int panelWidth = panelWidth(screenWidth);
            float progress = toast.progress(nowMs);
            // Shrinks from SLIDE to 0 over the fade-in: at progress 0.06 it is round(10 × (1 −
            // 0.5)) = 5 px to the right, and 0 from progress 0.12 on.
            int slide = UiAnimations.all()
                    ? Math.round(SLIDE * (1f - Math.min(1f, progress / EDGE)))
                    : 0;
            int x = screenWidth - panelWidth + slide;
            // With animations off, cards stay fully opaque for their whole life.
            int alpha = UiAnimations.enabled() ? alphaFor(progress) : 0xFF;

            // A fully faded card is not drawn but still advances y, so the cards beneath it keep
            // their place.
            if (alpha > 0) {
                drawPanel(graphics, x, y, panelWidth, panelHeight, toast.level(), alpha);

                // Centres the taller of the icon and the text block inside the padding: a 56 px
                // panel with 20 px of text gives (56 − 10 − 20) / 2 = 13, so content starts 18 px
                // below the card top.
                int contentY = y + PADDING + (panelHeight - PADDING * 2 - Math.max(ICON_SIZE, textHeight)) / 2;
                GuiCompat.blit(graphics, ICONS.get(toast.icon()),
                        x + STRIPE + PADDING, contentY, 0f, 0f, ICON_SIZE, ICON_SIZE, ICON_SIZE, ICON_SIZE,
                        withAlpha(TITLE, alpha));

                int textX = x + STRIPE + PADDING + ICON_SIZE + ICON_GAP;
                drawLines(graphics, client, title, textX, contentY, withAlpha(TITLE, alpha));
                drawLines(graphics, client, body, textX, contentY + titleHeight, withAlpha(BODY, alpha));
            }

            y += panelHeight + CARD_GAP;
        }
    }

    /**
     * At the full 230 px width this leaves 230 − 10 − 2 − 16 − 8 = 194 px for wrapped text.
     */
    static int contentWidth(int screenWidth) {
        return Math.max(1, panelWidth(screenWidth) - PADDING * 2 - STRIPE - ICON_SIZE - ICON_GAP);
    }

    static int panelWidth(int screenWidth) {
        return Math.max(1, Math.min(PANEL_WIDTH, screenWidth));
    }

    static int panelHeight(int textHeight) {
        // Never below PANEL_HEIGHT: 60 px of text gives max(56, 60 + 10) = 70.
        return Math.max(PANEL_HEIGHT, Math.max(ICON_SIZE, textHeight) + PADDING * 2);
    }

    static int stackTop(int vanillaToastBottom) {
        // A negative vanilla bottom counts as 0 before the margin is added.
        return Math.max(0, vanillaToastBottom) + MARGIN;
    }

    private static void drawPanel(GuiGraphics graphics, int x, int y, int width, int height, UiToast.Level level, int alpha) {
        // The shadow is the same rectangle moved 2 px right and down and drawn first, so only its
        // lower and right edges show past the panel.
        graphics.fill(x + 2, y + 2, x + width + 2, y + height + 2, withAlpha(0xD00B0D10, alpha));
        graphics.fill(x, y, x + width, y + height, withAlpha(0xF0100010, alpha));
        GuiCompat.renderOutline(graphics, x, y, width, height, withAlpha(0x30FFFFFF, alpha));
        graphics.fill(x, y, x + STRIPE, y + height, withAlpha(stripeFor(level), alpha));
    }

    private static void drawLines(
            GuiGraphics graphics,
            Minecraft client,
            UiToastTextLayout layout,
            int x,
            int y,
            int color) {

        for (int i = 0; i < layout.lines().size(); i++) {
            graphics.drawString(client.font, layout.lines().get(i), x, y + layout.offsets().get(i), color, false);
        }
    }

    /** Fade in over {@link #EDGE} of the lifetime, hold, fade out at the end. */
    static int alphaFor(float progress) {
        // Progress 0.06 and 0.94 both give visible 0.5 and an alpha of round(127.5) = 128.
        float visible = 1.0f;
        if (progress < EDGE) {
            visible = progress / EDGE;
        } else if (progress > 1f - EDGE) {
            visible = (1f - progress) / EDGE;
        }
        return Math.round(255f * Math.max(0f, Math.min(1f, visible)));
    }

    private static int stripeFor(UiToast.Level level) {
        return switch (level) {
            case GOOD -> 0xFF4C9AFF;
            case WARN -> 0xFFE8B339;
            case BAD -> 0xFFE8554D;
        };
    }

    /** Scales an ARGB colour's own alpha by a separate 0..255 fade. */
    static int withAlpha(int argb, int fade) {
        int base = argb >>> 24 & 0xFF;
        // A colour with zero alpha takes the fade directly; otherwise the two are multiplied, so
        // shadow alpha 0xD0 (208) at fade 128 gives 208 × 128 / 255 = 104.
        int scaled = base == 0 ? fade : base * fade / 255;
        return scaled << 24 | (argb & 0x00FFFFFF);
    }
}
