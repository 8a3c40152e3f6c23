/*
 * Detects a Lunar Client runtime once at class load, from a Java home under .lunarclient or from
 * any system property name starting with lunar.
 */
package com.rennotec.client.compat;

import java.util.Locale;

/** OS-neutral Lunar Client runtime detection. */
public final class LunarClientCompat {
    private static final boolean DETECTED = detect(System.getProperty("java.home", ""), System.getProperties().stringPropertyNames());

    private LunarClientCompat() {}

    public static boolean detected() {
        return DETECTED;
    }

    static boolean detect(String javaHome, Iterable<String> propertyNames) {
        // Slashes and case are normalized so Windows paths match too.
        String home = javaHome == null ? "" : javaHome.replace('\\', '/').toLowerCase(Locale.ROOT);
        if (home.contains("/.lunarclient/")) return true;
        for (String name : propertyNames) {
            if (name != null && name.toLowerCase(Locale.ROOT).startsWith("lunar.")) return true;
        }
        return false;
    }
}
