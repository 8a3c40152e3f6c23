package com.rennotec.client.screen;

import net.minecraft.client.Minecraft;

final class SettingsFileUtil {
    private SettingsFileUtil() {
    }

    /**
     * Uses the account name with every character other than letters, digits, '_', '.' and '-'
     * replaced by '_'. For example, "Ab c!" gives "Ab_c_.wsettings". Falls back to "rennotec".
     */
    static String suggestedSettingsFileName(Minecraft mc) {
        String base = "rennotec";
        try {
            String user = null;
            try {
                if (mc != null && mc.getUser() != null) {
                    user = mc.getUser().getName();
                }
            } catch (Throwable ignored) {
            }

            if (user != null && !user.isBlank()) {
                String safe = user.replaceAll("[^a-zA-Z0-9_.-]", "_");
                if (!safe.isBlank()) {
                    base = safe;
                }
            }
        } catch (Exception ignored) {
        }
        return base + ".wsettings";
    }
}
