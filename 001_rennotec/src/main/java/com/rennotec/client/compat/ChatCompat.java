package com.rennotec.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;

@Environment(EnvType.CLIENT)
public final class ChatCompat {
    private ChatCompat() {}

    /**
     * A message counts as a server system message exactly when it was not delivered to the
     * overlay.
     */
    public static boolean isServerSystemMessage(boolean overlay) {
        return !overlay;
    }

    public static class_2558 runCommand(String command) {
        return new class_2558.class_10609(command);
    }

    public static class_2568 showText(class_2561 text) {
        return new class_2568.class_10613(text);
    }
}
