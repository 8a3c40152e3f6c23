package com.rennotec.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class ClientScreenCompat {
    private ClientScreenCompat() {}

    /**
     * A null client yields null rather than throwing.
     */
    public static class_437 screen(class_310 client) {
        return client == null ? null : client.field_1755;
    }
}
