// Stand-in for Minecraft's com.mojang.blaze3d.Blaze3D: opening a link or a folder on the desktop; here each is logged and kept for a run or test to read, nothing is launched.
package com.mojang.blaze3d;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class Blaze3D {
    private static final List<String> OPENED = new ArrayList<>();

    private Blaze3D() {
    }

    public static synchronized void openUri(URI uri) {
        OPENED.add(uri.toString());
        System.out.println("[blaze3d] open " + uri);
    }

    public static synchronized void openPath(Path path) {
        openUri(path.toUri());
    }

    public static synchronized List<String> opened() {
        return List.copyOf(OPENED);
    }
}
