package com.rennotec.client.compat;

import java.util.function.BooleanSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_364;

/**
 * Forwards input events to a listener; a null listener or event returns false without dispatching.
 */
@Environment(EnvType.CLIENT)
public final class InputCompat {
    /**
     * Per-thread value; null means no legacy double-click flag is in effect on this thread.
     */
    private static final ThreadLocal<Boolean> LEGACY_DOUBLE_CLICK = new ThreadLocal<>();

    private InputCompat() {}

    public static boolean mouseClicked(
            class_364 listener, class_11909 event, boolean doubleClick) {
        return listener != null && event != null && listener.method_25402(event, doubleClick);
    }

    public static boolean mouseReleased(class_364 listener, class_11909 event) {
        return listener != null && event != null && listener.method_25406(event);
    }

    public static boolean mouseDragged(
            class_364 listener, class_11909 event, double dragX, double dragY) {
        return listener != null && event != null && listener.method_25403(event, dragX, dragY);
    }

    public static boolean keyPressed(class_364 listener, class_11908 event) {
        return listener != null && event != null && listener.method_25404(event);
    }

    public static boolean keyReleased(class_364 listener, class_11908 event) {
        return listener != null && event != null && listener.method_16803(event);
    }

    public static boolean charTyped(class_364 listener, class_11905 event) {
        return listener != null && event != null && listener.method_25400(event);
    }

    /**
     * Scopes the flag to the action. The previous value, or its absence, is restored in finally
     * even if the action throws, so nested calls unwind correctly.
     */
    static boolean withLegacyDoubleClick(boolean doubleClick, BooleanSupplier action) {
        Boolean previous = LEGACY_DOUBLE_CLICK.get();
        LEGACY_DOUBLE_CLICK.set(doubleClick);
        try {
            return action.getAsBoolean();
        } finally {
            if (previous == null) {
                LEGACY_DOUBLE_CLICK.remove();
            } else {
                LEGACY_DOUBLE_CLICK.set(previous);
            }
        }
    }

    /**
     * Null outside withLegacyDoubleClick.
     */
    static Boolean legacyDoubleClick() {
        return LEGACY_DOUBLE_CLICK.get();
    }
}
