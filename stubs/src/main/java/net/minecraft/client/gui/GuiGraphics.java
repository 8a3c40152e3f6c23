// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: draws the GUI (fills, gradients, text,
// textures, sprites, items, tooltips) through a pose stack and scissor areas into an in-memory image that
// can be saved as PNG, and keeps the list of the text it drew.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.gui.render.state.GuiItemRenderState;
import net.minecraft.client.gui.render.state.GuiRenderState;
import net.minecraft.client.renderer.item.TrackingItemStackRenderState;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;
import org.joml.Vector2ic;

import javax.imageio.ImageIO;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Draws on the CPU through Java 2D into one BufferedImage, unlike Minecraft's GuiGraphics, which
 * renders on the GPU. Only items are also handed to the GUI render state.
 */
public class GuiGraphics {
    private static boolean glyphsAvailable = true;
    /**
     * Glyphs come from the system's monospaced font at 8 pt rather than Minecraft's font textures,
     * so drawn text looks different from the game's.
     */
    private static final java.awt.Font GLYPHS = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 8);

    private final GuiGraphics frame;
    private final Minecraft minecraft;
    private final BufferedImage image;
    private final Graphics2D canvas;
    private final Matrix3x2fStack pose;
    private final Deque<ScreenRectangle> scissors;
    private final List<DrawnText> drawnText;
    private final GuiRenderState guiRenderState;
    private final GuiGraphicsExtractor extractor;
    private List<FormattedCharSequence> tooltipLines;
    private ClientTooltipPositioner tooltipPositioner;
    private int tooltipX;
    private int tooltipY;

    /** Text drawn at a GUI position (after the pose), in its colour. */
    public record DrawnText(String text, int x, int y, int color) {
    }

    public GuiGraphics(Minecraft minecraft, int guiWidth, int guiHeight) {
        this.frame = this;
        this.minecraft = minecraft;
        this.image = new BufferedImage(Math.max(1, guiWidth), Math.max(1, guiHeight), BufferedImage.TYPE_INT_ARGB);
        this.canvas = image.createGraphics();
        canvas.setFont(GLYPHS);
        canvas.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        this.pose = new Matrix3x2fStack(32);
        this.scissors = new ArrayDeque<>();
        this.drawnText = new ArrayList<>();
        this.guiRenderState = new GuiRenderState();
        this.extractor = new GuiGraphicsExtractor(this);
    }

    /** Draws into the frame of another GuiGraphics: same image, pose, scissor areas, text list and tooltip. */
    protected GuiGraphics(GuiGraphics other) {
        this.frame = other.frame;
        this.minecraft = frame.minecraft;
        this.image = frame.image;
        this.canvas = frame.canvas;
        this.pose = frame.pose;
        this.scissors = frame.scissors;
        this.drawnText = frame.drawnText;
        this.guiRenderState = frame.guiRenderState;
        this.extractor = frame.extractor;
    }

    public int guiWidth() {
        return image.getWidth();
    }

    public int guiHeight() {
        return image.getHeight();
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public GuiGraphicsExtractor extractor() {
        return extractor;
    }

    /** The image drawn so far. */
    public BufferedImage image() {
        return image;
    }

    /** Every text drawn so far, in drawing order. */
    public List<DrawnText> drawnText() {
        // The drawn-text list, the image and the PNG export exist only here; Minecraft's
        // GuiGraphics offers no such readback.
        return drawnText;
    }

    public void saveAsPng(Path file) throws IOException {
        if (file.getParent() != null) Files.createDirectories(file.getParent());
        ImageIO.write(image, "png", file.toFile());
    }

    /** Drawing goes straight to the image; what the render state holds (items) goes to the GUI renderer. */
    public void flush() {
        new GuiRenderer(guiRenderState).render();
    }

    private void prepare(int argb) {
        Matrix3x2f m = pose;
        canvas.setTransform(new AffineTransform(m.m00, m.m01, m.m10, m.m11, m.m20, m.m21));
        ScreenRectangle clip = scissors.peek();
        canvas.setTransform(new AffineTransform());
        canvas.setClip(clip == null ? null : new Rectangle(clip.left(), clip.top(), clip.width(), clip.height()));
        canvas.setTransform(new AffineTransform(m.m00, m.m01, m.m10, m.m11, m.m20, m.m21));
        canvas.setComposite(AlphaComposite.SrcOver);
        canvas.setColor(new Color(argb, true));
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        if (x1 > x2) {
            int t = x1;
            x1 = x2;
            x2 = t;
        }
        if (y1 > y2) {
            int t = y1;
            y1 = y2;
            y2 = t;
        }
        if (x1 == x2 || y1 == y2 || (color >>> 24) == 0) return;
        prepare(color);
        canvas.fillRect(x1, y1, x2 - x1, y2 - y1);
    }

    /**
     * The pipeline argument is ignored, and every fill blends source-over, whereas Minecraft draws
     * with the given pipeline and its blend state.
     */
    public void fill(RenderPipeline pipeline, int x1, int y1, int x2, int y2, int color) {
        fill(x1, y1, x2, y2, color);
    }

    /** A vertical gradient from colorFrom at the top to colorTo at the bottom. */
    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        int h = y2 - y1;
        for (int row = 0; row < h; row++) {
            fill(x1, y1 + row, x2, y1 + row + 1, lerpColor(h == 1 ? 0 : (float) row / (h - 1), colorFrom, colorTo));
        }
    }

    private static int lerpColor(float t, int a, int b) {
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int ca = (a >>> shift) & 0xFF;
            int cb = (b >>> shift) & 0xFF;
            out |= Math.round(ca + (cb - ca) * t) << shift;
        }
        return out;
    }

    public void hLine(int x1, int x2, int y, int color) {
        fill(Math.min(x1, x2), y, Math.max(x1, x2) + 1, y + 1, color);
    }

    public void vLine(int x, int y1, int y2, int color) {
        fill(x, Math.min(y1, y2) + 1, x + 1, Math.max(y1, y2), color);
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    /** Drawing is clipped to this area (GUI coordinates after the pose) until disableScissor; areas nest. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        Vector2f a = pose.transformPosition(new Vector2f(x1, y1));
        Vector2f b = pose.transformPosition(new Vector2f(x2, y2));
        ScreenRectangle area = new ScreenRectangle((int) Math.min(a.x, b.x), (int) Math.min(a.y, b.y),
                (int) Math.abs(b.x - a.x), (int) Math.abs(b.y - a.y));
        ScreenRectangle outer = scissors.peek();
        if (outer != null) {
            area = area.intersection(outer);
            if (area == null) area = new ScreenRectangle(0, 0, 0, 0);
        }
        scissors.push(area);
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    public boolean containsPointInScissor(int x, int y) {
        ScreenRectangle area = scissors.peek();
        return area == null || area.containsPoint(x, y);
    }

    public void drawString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x, y, color, true);
    }

    public void drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text != null) drawString(font, FormattedCharSequence.forward(text, Style.EMPTY), x, y, color, shadow);
    }

    public void drawString(Font font, Component text, int x, int y, int color) {
        drawString(font, text, x, y, color, true);
    }

    public void drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        if (text != null) drawString(font, text.getVisualOrderText(), x, y, color, shadow);
    }

    public void drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawString(font, text, x, y, color, true);
    }

    /** Draws each run in its style's colour (else the given one) at 6 px a character; alpha 0 draws nothing. */
    public void drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        if ((color >>> 24) == 0 || text == null) return;
        StringBuilder plain = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            plain.appendCodePoint(codePoint);
            return true;
        });
        if (!plain.isEmpty()) {
            Vector2f at = pose.transformPosition(new Vector2f(x, y));
            drawnText.add(new DrawnText(plain.toString(), Math.round(at.x), Math.round(at.y), color));
        }
        int[] cursor = {x};
        text.accept((index, style, codePoint) -> {
            int argb = style.getColor() != null ? (color & 0xFF000000) | style.getColor() : color;
            int advance = Font.CHAR_WIDTH + (style.isBold() ? 1 : 0);
            if (codePoint != ' ') {
                String glyph = Character.toString(codePoint);
                if (shadow) {
                    prepare((argb & 0xFF000000) | ((argb & 0xFCFCFC) >> 2));
                    drawGlyph(glyph, cursor[0] + 1, y + 1);
                }
                prepare(argb);
                drawGlyph(glyph, cursor[0], y);
                if (style.isBold()) drawGlyph(glyph, cursor[0] + 1, y);
            }
            if (style.isUnderlined()) fill(cursor[0], y + 8, cursor[0] + advance, y + 9, argb);
            cursor[0] += advance;
            return true;
        });
    }

    /** One glyph in the 5x7 cell at (x, y) with the current colour; a filled cell where the system has no fonts. */
    private void drawGlyph(String glyph, int x, int y) {
        if (glyphsAvailable) {
            try {
                canvas.drawString(glyph, x, y + 7);
                return;
            } catch (RuntimeException | Error e) {
                glyphsAvailable = false;
            }
        }
        canvas.fillRect(x, y, 5, 7);
    }

    public void drawCenteredString(Font font, String text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        FormattedCharSequence line = text.getVisualOrderText();
        drawString(font, line, centerX - font.width(line) / 2, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color);
    }

    /** Draws a region (u, v, regionWidth x regionHeight of a textureWidth x textureHeight texture) into x, y, width x height. */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int regionWidth, int regionHeight, int textureWidth, int textureHeight, int color) {
        // The pipeline is ignored here as well. A texture the manager cannot supply fills the area
        // with flat magenta tinted by color, where Minecraft shows its magenta-and-black missing
        // texture.
        NativeImage source = minecraft.getTextureManager().image(texture);
        if (source == null) {
            fill(x, y, x + width, y + height, multiply(0xFFFF00FF, color));
            return;
        }
        double sx = (double) source.getWidth() / textureWidth;
        double sy = (double) source.getHeight() / textureHeight;
        BufferedImage out = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
        for (int py = 0; py < height; py++) {
            for (int px = 0; px < width; px++) {
                int tx = (int) ((u + (px + 0.5) * regionWidth / width) * sx);
                int ty = (int) ((v + (py + 0.5) * regionHeight / height) * sy);
                tx = Math.min(Math.max(tx, 0), source.getWidth() - 1);
                ty = Math.min(Math.max(ty, 0), source.getHeight() - 1);
                out.setRGB(px, py, multiply(source.getPixel(tx, ty), color));
            }
        }
        prepare(0xFFFFFFFF);
        canvas.drawImage(out, x, y, null);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, regionWidth, regionHeight, textureWidth, textureHeight, -1);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight, int color) {
        blit(pipeline, texture, x, y, u, v, width, height, width, height, textureWidth, textureHeight, color);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, width, height, textureWidth, textureHeight, -1);
    }

    /** A GUI sprite: the texture textures/gui/sprites/<path>.png of the sprite's namespace, stretched to the size. */
    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height, int color) {
        // The sprite is read as a separate file and stretched to the size. The nine-slice or
        // tiling scaling that Minecraft takes from a GUI sprite's atlas metadata never applies
        // here.
        Identifier texture = Identifier.fromNamespaceAndPath(sprite.getNamespace(), "textures/gui/sprites/" + sprite.getPath() + ".png");
        NativeImage source = minecraft.getTextureManager().image(texture);
        int w = source == null ? width : source.getWidth();
        int h = source == null ? height : source.getHeight();
        blit(pipeline, texture, x, y, 0, 0, width, height, w, h, w, h, color);
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
        blitSprite(pipeline, sprite, x, y, width, height, -1);
    }

    private static int multiply(int argb, int tint) {
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            out |= ((((argb >>> shift) & 0xFF) * ((tint >>> shift) & 0xFF) + 127) / 255) << shift;
        }
        return out;
    }

    /**
     * An item: submitted to the render state for the GUI renderer, and drawn here as a 16x16 square in a
     * colour taken from its name, with its count when above one.
     */
    public void renderItem(ItemStack stack, int x, int y) {
        // Minecraft draws the item's model here and leaves the count to renderItemDecorations;
        // this method draws a coloured square and the count instead.
        if (stack == null || stack.isEmpty()) return;
        guiRenderState.submitItem(new GuiItemRenderState(stack.getItem().toString(), new Matrix3x2f(pose),
                new TrackingItemStackRenderState(stack), x, y, scissors.peek()));
        int color = 0xFF000000 | (stack.getItem().toString().hashCode() & 0xFFFFFF);
        fill(x + 1, y + 1, x + 15, y + 15, color);
        renderOutline(x, y, 16, 16, 0xFF000000);
        if (stack.getCount() > 1) {
            String count = String.valueOf(stack.getCount());
            drawString(minecraft.font, count, x + 17 - minecraft.font.width(count), y + 9, 0xFFFFFFFF);
        }
    }

    public void setTooltipForNextFrame(Component text, int x, int y) {
        setTooltipForNextFrame(minecraft.font, List.of(text.getVisualOrderText()), x, y);
    }

    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (Component line : lines) out.add(line.getVisualOrderText());
        setTooltipForNextFrame(font, out, x, y);
    }

    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) {
        setTooltipForNextFrame(font, lines, DefaultTooltipPositioner.INSTANCE, x, y);
    }

    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, ClientTooltipPositioner positioner, int x, int y) {
        frame.tooltipLines = lines;
        frame.tooltipPositioner = positioner;
        frame.tooltipX = x;
        frame.tooltipY = y;
    }

    /** Draws the tooltip set for this frame, above everything, beside the position it was set at. */
    public void renderDeferredElements() {
        if (frame != this) {
            frame.renderDeferredElements();
            return;
        }
        if (tooltipLines == null || tooltipLines.isEmpty()) return;
        List<FormattedCharSequence> lines = tooltipLines;
        tooltipLines = null;
        Font font = minecraft.font;
        int width = 0;
        for (FormattedCharSequence line : lines) width = Math.max(width, font.width(line));
        int height = lines.size() * 10 - 2;
        Vector2ic at = tooltipPositioner.positionTooltip(guiWidth(), guiHeight(), tooltipX, tooltipY, width, height);
        int x = at.x();
        int y = at.y();
        pose.pushMatrix();
        pose.identity();
        Deque<ScreenRectangle> saved = new ArrayDeque<>(scissors);
        scissors.clear();
        // A flat fill and outline are drawn here, where Minecraft draws its tooltip background and
        // frame sprites.
        fill(x - 3, y - 3, x + width + 3, y + height + 3, 0xF0100010);
        renderOutline(x - 3, y - 3, width + 6, height + 6, 0x505000FF);
        for (FormattedCharSequence line : lines) {
            drawString(font, line, x, y, 0xFFFFFFFF, true);
            y += 10;
        }
        scissors.addAll(saved);
        pose.popMatrix();
    }
}
