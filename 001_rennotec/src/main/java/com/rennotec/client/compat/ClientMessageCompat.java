package com.rennotec.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class ClientMessageCompat {
    private ClientMessageCompat() {}

    /**
     * Does nothing without a client, player or message; true sends the text to the overlay rather
     * than chat.
     */
    public static void overlay(class_310 client, class_2561 message) {
        if (client == null || client.field_1724 == null || message == null) return;
        client.field_1724.method_7353(message, true);
    }

    /**
     * Does nothing without a client, HUD or message; the text is added to the chat history.
     */
    public static void chat(class_310 client, class_2561 message) {
        if (client == null || client.field_1705 == null || message == null) return;
        client.field_1705.method_1743().method_1812(message);
    }
}
