package com.rennotec.client.compat;

import com.rennotec.client.screen.UiTextInputFocus;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_437;

/**
 * Screen base that treats null input events as not handled and applies text-field focus rules on
 * left clicks.
 */
@Environment(EnvType.CLIENT)
public abstract class CompatScreen extends class_437 {
    protected CompatScreen(class_2561 title) {
        super(title);
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        if (event == null) return false;
        // Only button 0, the left button in GLFW numbering, triggers the blur. It runs before
        // super, so the screen's own click handling sees focus already updated.
        if (event.method_74245() == 0) {
            UiTextInputFocus.blurOutside(this, event.comp_4798(), event.comp_4799());
        }
        return super.method_25402(event, doubleClick);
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

    @Override
    public boolean method_16803(class_11908 event) {
        return event != null && super.method_16803(event);
    }

    @Override
    public boolean method_25400(class_11905 event) {
        return event != null && super.method_25400(event);
    }
}
