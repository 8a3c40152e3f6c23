// Stand-in for Minecraft's net.minecraft.util.Util: the platform (opening links) and the clock.
package net.minecraft.util;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public final class Util {
    private static final OS PLATFORM = new OS();

    private Util() {
    }

    public static OS getPlatform() {
        return PLATFORM;
    }

    /** The platform; a link asked to open is kept in {@link #openedUris}, as no browser runs here. */
    public static final class OS {
        public final List<URI> openedUris = new ArrayList<>();

        public void openUri(URI uri) {
            openedUris.add(uri);
            System.out.println("[game] open link: " + uri);
        }

        public void openUri(String uri) {
            openUri(URI.create(uri));
        }
    }
}
