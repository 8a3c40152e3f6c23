/*
 * Holds mutable, public styling defaults for one label element's background, outline and shadow;
 * IconElement and DistanceElement each create and own a separate instance.
 */
package com.rennotec.client.label.compose;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Per-element background/outline/shadow styling. */
@Environment(EnvType.CLIENT)
public class ElementStyle {

    /**
     * Percent fields are plain ints with no range clamping in this class.
     */
    public int opacityPercent = 50;
    public int paddingPercent = 10;

    public boolean backgroundEnabled = true;

    public int backgroundColorMode = 0;

    public int backgroundColorRgb = 0;

    public boolean coloredFill = false;

    public boolean outlineEnabled = false;

    public int outlineThicknessPixels = 2;

    public int outlineThicknessPercent = 50;

    public boolean coloredOutline = true;

    public boolean shadowEnabled = true;
    public int shadowOpacityPercent = 70;

}
