package com.rennotec.client.label.compose;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Data class for the shape renderable. Width and height scale independently
 * via {@link #scaleX} and {@link #scaleY}. Rotation defaults to {@code 180}.
 * The outline thickness is stored as {@link #outlineThicknessPercent}, and
 * {@link #outlineEnabled} is false by default.
 */
@Environment(EnvType.CLIENT)
public class ShapeElement {
    /**
     * {@link ShapeElement} variant. Default is {@link #TRIANGLE}; orientation is set via
     * the {@link #rotationDeg} field.
     */
    @Environment(EnvType.CLIENT)
    public enum Type { SQUARE, CIRCLE, DIAMOND, TRIANGLE }

    public boolean visible = true;
    public boolean hideWhenNear = false;
    public boolean showOnlyWhenFacing = false;
    /**
     * Default variant when none is set.
     */
    public Type type = Type.TRIANGLE;
    public float offsetX = 0.0f;
    public float offsetY = 0.0f;
    /** Horizontal scale. */
    public float scaleX = 1.0f;
    /** Vertical scale. */
    public float scaleY = 1.0f;
    /** Rotation in degrees. Default 180°. */
    public int rotationDeg = 180;
    /** Fill colour, RGB. */
    public int fillRgb = 0x000000;
    /** Fill-colour source. True → use the waypoint RGB; false → use {@link #fillRgb}. */
    public boolean coloredFill = false;
    /** Fill opacity 0–100. */
    public int fillOpacityPercent = 50;
    /** Whether the outline is drawn at all. */
    public boolean outlineEnabled = false;
    /** Outline colour, RGB. */
    public int outlineRgb = 0xFFFFFF;
    /** Outline-colour source. Same convention as {@link #coloredFill}. */
    public boolean coloredOutline = true;
    /** Outline opacity 0–100. */
    public int outlineOpacityPercent = 100;
    /** Outline thickness, as a percent. */
    public int outlineThicknessPercent = 50;
    /**
     * Shape fill and outline settings live in the fields above. This shared style is still
     * compared and copied alongside them.
     */
    public ElementStyle style = new ElementStyle();
    public AngleVisibility angleVisibility = new AngleVisibility();

    /**
     * Field initializers run before this body, so style is never null here. copyShape replaces
     * style afterwards, so a copy keeps the source's background flag.
     */
    public ShapeElement() {
        // Shapes have no box background by default.
        style.backgroundEnabled = false;
    }
}
