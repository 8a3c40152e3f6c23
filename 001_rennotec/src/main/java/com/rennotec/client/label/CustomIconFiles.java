package com.rennotec.client.label;

import java.util.Locale;
import java.util.Set;

/**
 * Tiny utility class for recognising Custom Icons file names by extension. Kept free of any
 * Minecraft classes.
 */
public final class CustomIconFiles {

    /**
     * Entries are lower-case because extension() lower-cases before lookup, so "ICON.PNG" matches
     * "png".
     */
    private static final Set<String> SUPPORTED_EXTENSIONS = Set.of("png", "jpg", "jpeg", "bmp", "gif", "tga");

    private CustomIconFiles() {}

    /**
     * Returns {@code true} if {@code name}'s extension is one this build can decode. Comparison is
     * case-insensitive. {@code null} or extension-less inputs return {@code false}.
     */
    public static boolean isSupportedImageName(String name) {
        return SUPPORTED_EXTENSIONS.contains(extension(name));
    }

    /**
     * True for a bare file name in the Custom Icons folder with a supported extension: no path
     * separator, drive or stream colon, and not "." or "..".
     */
    public static boolean isLocalImageFilename(String name) {
        return name != null && !name.isBlank()
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf(':') < 0
                && !name.equals(".") && !name.equals("..")
                && isSupportedImageName(name);
    }

    /**
     * Lower-cased file extension WITHOUT the dot, or an empty string if the input has no dot.
     */
    static String extension(String name) {
        if (name == null) return "";
        int dot = name.lastIndexOf('.');
        // Only the last dot counts: "a.tar.gz" gives "gz", ".png" gives "png", and a trailing dot
        // gives "".
        return dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
    }
}
