/*
 * Reads the sort order of the vanilla sneak key binding through reflection, returning 0 whenever
 * that is impossible.
 */
package com.rennotec.client.util;

import java.lang.reflect.Field;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

public final class KeyMappingUtils {
    private KeyMappingUtils() {
    }

    /**
     * Returns 0 when the client or sneak binding is absent, or when the private "order" field
     * cannot be found or read.
     */
    public static int vanillaSneakOrder() {
        try {
            Minecraft client = Minecraft.getInstance();
            if (client == null || client.options == null || client.options.keyShift == null) {
                return 0;
            }
            Field order = KeyMapping.class.getDeclaredField("order");
            order.setAccessible(true);
            return order.getInt(client.options.keyShift);
        } catch (Throwable ignored) {
            return 0;
        }
    }
}
