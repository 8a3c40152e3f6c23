/*
 * Null-safe dispatch of mouse, key and character events to a GUI listener, each returning false
 * when the listener or event is null. A thread-local flag carries a double-click state into the
 * action run by withLegacyDoubleClick. The flag holds only while that action runs and is then put
 * back, so nested calls restore the outer state.
 */
package com.rennotec.client.compat;

import java.util.function.BooleanSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

@Environment(EnvType.CLIENT)
public final class InputCompat {
    /**
     * Null whenever no withLegacyDoubleClick call is active on the current thread. Being
     * thread-local, one thread's flag is never seen by another.
     */
    private static final ThreadLocal<Boolean> LEGACY_DOUBLE_CLICK = new ThreadLocal<>();

    private InputCompat() {}

    public static boolean mouseClicked(
            GuiEventListener listener, MouseButtonEvent event, boolean doubleClick) {
        return listener != null && event != null && listener.mouseClicked(event, doubleClick);
    }

    public static boolean mouseReleased(GuiEventListener listener, MouseButtonEvent event) {
        return listener != null && event != null && listener.mouseReleased(event);
    }

    public static boolean mouseDragged(
            GuiEventListener listener, MouseButtonEvent event, double dragX, double dragY) {
        return listener != null && event != null && listener.mouseDragged(event, dragX, dragY);
    }

    public static boolean keyPressed(GuiEventListener listener, KeyEvent event) {
        return listener != null && event != null && listener.keyPressed(event);
    }

    public static boolean keyReleased(GuiEventListener listener, KeyEvent event) {
        return listener != null && event != null && listener.keyReleased(event);
    }

    public static boolean charTyped(GuiEventListener listener, CharacterEvent event) {
        return listener != null && event != null && listener.charTyped(event);
    }

    static boolean withLegacyDoubleClick(boolean doubleClick, BooleanSupplier action) {
        Boolean previous = LEGACY_DOUBLE_CLICK.get();
        LEGACY_DOUBLE_CLICK.set(doubleClick);
        // The finally block restores the flag even when the action throws.
        try {
            return action.getAsBoolean();
        } finally {
            // A null previous value means no outer call was active, so the entry is removed rather
            // than set to a value, leaving nothing behind on this thread.
            if (previous == null) {
                LEGACY_DOUBLE_CLICK.remove();
            } else {
                LEGACY_DOUBLE_CLICK.set(previous);
            }
        }
    }

    /**
     * Returns null outside withLegacyDoubleClick, which lets callers tell "not set" apart from
     * false.
     */
    static Boolean legacyDoubleClick() {
        return LEGACY_DOUBLE_CLICK.get();
    }
}
