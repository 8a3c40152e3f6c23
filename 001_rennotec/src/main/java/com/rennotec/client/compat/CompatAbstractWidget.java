package com.rennotec.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_339;

/**
 * Base widget that treats a null mouse or key event as not handled.
 */
@Environment(EnvType.CLIENT)
public abstract class CompatAbstractWidget extends class_339 {
    protected CompatAbstractWidget(int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    /**
     * Each override returns false on a null event before super runs, so the superclass handlers
     * never see null.
     */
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
