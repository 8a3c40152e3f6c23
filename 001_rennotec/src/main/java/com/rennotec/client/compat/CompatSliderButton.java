package com.rennotec.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_357;

/**
 * Slider base whose mouse and key overrides return false for a null event without calling the
 * superclass.
 */
@Environment(EnvType.CLIENT)
public abstract class CompatSliderButton extends class_357 {
    /**
     * value goes straight to the slider superclass; nothing is clamped here.
     */
    protected CompatSliderButton(int x, int y, int width, int height, class_2561 message, double value) {
        super(x, y, width, height, message, value);
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        return event != null && super.method_25402(event, doubleClick);
    }

    @Override
    public boolean method_25406(class_11909 event) {
        return event != null && super.method_25406(event);
    }

    @Override
    public boolean method_25403(class_11909 event, double deltaX, double deltaY) {
        return event != null && super.method_25403(event, deltaX, deltaY);
    }

    @Override
    public boolean method_25404(class_11908 event) {
        return event != null && super.method_25404(event);
    }
}
