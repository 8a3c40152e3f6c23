package com.rennotec.client.label;

import com.mojang.blaze3d.platform.NativeImage;
import com.rennotec.client.ModPaths;
import com.rennotec.client.compat.CompatId;
import com.rennotec.client.compat.TextureCompat;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Loads supported image files from the custom icons directory (plus a few bundled icons) into
 * Minecraft's dynamic texture cache so the renderer can bind them like any other billboard texture.
 *
 * <p><b>Supported formats:</b> {@code .png}, {@code .jpg}, {@code .jpeg}, {@code .bmp},
 * {@code .gif} (animated), {@code .tga}. Static images are decoded via {@code NativeImage.read}
 * first, falling back to {@link ImageIO} if that fails; GIF animations are decoded via
 * {@link ImageIO} frame by frame. All formats are converted to RGBA8 upon upload.</p>
 *
 * <p>Resolution failure (file deleted, decode error) returns {@code null} so the caller can fall
 * back without crashing.</p>
 *
 * <p>The cache is LRU-bounded; a file-backed entry is reloaded when the file's modification time
 * changes, closing the old textures. Animated GIFs register one {@link Identifier} per frame;
 * {@link #resolve(String)} returns the frame matching
 * {@code System.currentTimeMillis() % totalDuration}.</p>
 */
@Environment(EnvType.CLIENT)
public final class CustomIcons {

    private static final Logger LOGGER = LoggerFactory.getLogger("rennotec");

    private static final String NAMESPACE = "rennotec-custom";
    /**
     * Counts entries, not textures; one GIF entry holds one texture per frame.
     */
    private static final int CACHE_MAX = 64;
    private static final Map<String, String> BUNDLED_CUSTOM_ICONS = Map.of(
        "autopick.png", "assets/rennotec/textures/gui/icons/autopick.png",
        "supply_drop.png", "assets/rennotec/textures/gui/icons/supply_drop.png"
    );

    /** Floor so a malformed/zero delay can't make the animation spin each frame every tick. */
    private static final int MIN_FRAME_DELAY_MS = 20;
    /** Default if a GIF omits a per-frame delay. */
    private static final int DEFAULT_GIF_DELAY_MS = 100;

    /**
     * The third argument (true) selects access order, so every CACHE.get moves the entry to the
     * tail and the eldest is the least recently used. The evicted entry's textures are closed
     * here, since the map drops its only reference.
     */
    private static final Map<String, Entry> CACHE = new LinkedHashMap<>(CACHE_MAX, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, CustomIcons.Entry> eldest) {
            if (size() > CACHE_MAX) {
                closeEntry(eldest.getValue());
                return true;
            }
            return false;
        }
    };

    private CustomIcons() {}

    /** Returns a list of every supported image filename in the custom_icons dir. */
    public static List<String> listAvailable() {
        Path dir = ModPaths.ensureCustomIconsDir();
        List<String> out = new ArrayList<>();
        try (Stream<Path> stream = Files.list(dir)) {
            // Lists only the top level; sorting ignores case, so "b.png" follows "A.png".
            stream.filter(Files::isRegularFile)
                .map(p -> p.getFileName().toString())
                .filter(CustomIconFiles::isSupportedImageName)
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .forEach(out::add);
        } catch (IOException e) {
            // A failure to open the directory yields an empty list.
            LOGGER.warn("Failed to list Custom Icons directory {}", dir, e);
        }
        return out;
    }

    /**
     * Returns the {@link Identifier} the renderer should bind for this filename at the current
     * wall-clock, or {@code null} if loading failed (file missing, decode error, etc.).
     */
    public static Identifier resolve(String filename) {
        Entry entry = entryFor(filename);
        if (entry == null) return null;
        // The frame is picked from the wall clock, so every caller sees the same frame at the same
        // moment.
        return entry.frameAt(System.currentTimeMillis()).id;
    }

    /**
     * Returns just the source pixel dimensions of the picked frame, or {@code null} if loading failed.
     */
    public static int[] pixelSize(String filename) {
        Entry entry = entryFor(filename);
        if (entry == null) return null;
        Frame f = entry.frameAt(System.currentTimeMillis());
        return new int[] {f.width, f.height};
    }

    /** Drop a single cached entry (closes its textures). */
    public static void invalidate(String filename) {
        if (filename == null) return;
        Entry e = CACHE.remove(filename);
        if (e != null) closeEntry(e);
    }

    /** Drop every cached entry. */
    public static void invalidateAll() {
        // Textures are closed before clear() because the map holds their only reference.
        for (Entry e : CACHE.values()) closeEntry(e);
        CACHE.clear();
    }

    private static Entry entryFor(String filename) {
        if (filename == null || filename.isBlank()) return null;
        String cacheKey = filename;

        // Bundled names are matched case-insensitively and checked before the directory, so a file
        // with the same name there is never loaded.
        String bundledPath = BUNDLED_CUSTOM_ICONS.get(filename.toLowerCase(Locale.ROOT));
        if (bundledPath != null) {
            Entry cached = CACHE.get(cacheKey);
            // -1L marks a bundled entry. Any other value means a file-backed entry is cached under
            // this key, so it is closed and replaced.
            if (cached != null && cached.lastModified == -1L) return cached;
            if (cached != null) {
                closeEntry(cached);
                CACHE.remove(cacheKey);
            }
            Entry loaded = loadBundled(cacheKey, bundledPath);
            if (loaded != null) CACHE.put(cacheKey, loaded);
            return loaded;
        }

        Path file = ModPaths.customIconsDir().resolve(filename);
        if (!Files.isRegularFile(file)) {
            // Drops and closes any stale textures when the file has disappeared.
            invalidate(cacheKey);
            return null;
        }

        long lastModified;
        try {
            lastModified = Files.getLastModifiedTime(file).toMillis();
        } catch (IOException e) {
            // With an unreadable time, 0 is compared below, so a cached entry with 0 is reused
            // until a real time can be read.
            lastModified = 0L;
        }

        Entry cached = CACHE.get(cacheKey);
        // Any change in mtime, including going backwards, forces a reload.
        if (cached != null && cached.lastModified == lastModified) return cached;

        // Old textures are closed before the new load registers frames under the same identifiers.
        if (cached != null) {
            closeEntry(cached);
            CACHE.remove(cacheKey);
        }

        Entry loaded = load(cacheKey, file, lastModified);
        // Nothing is cached on failure, so the next call tries to decode the file again.
        if (loaded == null) return null;
        CACHE.put(cacheKey, loaded);
        return loaded;
    }

    private static Entry loadBundled(String filename, String resourcePath) {
        Minecraft mc = Minecraft.getInstance();
        // Returns null before the client or texture manager exists; nothing is cached, so a later
        // call retries.
        if (mc == null || mc.getTextureManager() == null) return null;
        try (InputStream in = CustomIcons.class.getClassLoader().getResourceAsStream(resourcePath)) {
            if (in == null) return null;
            NativeImage image = NativeImage.read(in);
            // A single-frame entry ignores the delay, because frameAt returns frame 0 directly.
            Frame f = registerFrame(mc, filename, 0, image, 100);
            return new Entry(List.of(f), -1L);
        } catch (IOException | UnsupportedOperationException e) {
            LOGGER.warn("Failed to load bundled custom icon {}", filename, e);
            return null;
        }
    }

    private static Entry load(String filename, Path file, long lastModified) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.getTextureManager() == null) return null;

        String ext = CustomIconFiles.extension(filename);

        try {
            if ("gif".equals(ext)) {
                List<Frame> frames = loadGif(filename, file);
                // A GIF with no frames yields no entry and nothing is cached.
                if (frames.isEmpty()) return null;
                return new Entry(frames, lastModified);
            }
            // Static branch: try NativeImage first, fall back to ImageIO if that fails.
            try (InputStream in = Files.newInputStream(file)) {
                NativeImage image = NativeImage.read(in);
                Frame f = registerFrame(mc, filename, 0, image, 100);
                return new Entry(List.of(f), lastModified);
            } catch (IOException | UnsupportedOperationException primary) {
                BufferedImage buffered = ImageIO.read(file.toFile());
                if (buffered == null) {
                    LOGGER.warn("Could not decode custom icon {}", filename, primary);
                    return null;
                }
                Frame f = registerFrame(mc, filename, 0, bufferedToNative(buffered), 100);
                return new Entry(List.of(f), lastModified);
            }
        } catch (IOException e) {
            LOGGER.warn("Failed to load custom icon {}", filename, e);
            return null;
        }
    }

    /**
     * Decode every frame of a GIF, composite each frame against the rendered "canvas" (handling
     * sub-rectangle frames + disposal modes), bake each composite to a NativeImage, and register a
     * dynamic texture per frame.
     *
     * <p>Disposal methods handled: {@code restoreToBackgroundColor} (clear the rect to transparent)
     * and {@code restoreToPrevious} (snapshot the canvas before drawing this frame, restore it after);
     * any other method leaves the composite as the next frame's base.</p>
     */
    private static List<Frame> loadGif(String filename, Path file) throws IOException {
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
        if (!readers.hasNext()) {
            LOGGER.warn("No GIF reader available for {}", filename);
            return List.of();
        }
        ImageReader reader = readers.next();
        Minecraft mc = Minecraft.getInstance();
        List<Frame> frames = new ArrayList<>();
        try (ImageInputStream stream = ImageIO.createImageInputStream(file.toFile())) {
            // seekForwardOnly must be false so read(i) and getImageMetadata(i) can revisit frames
            // after getNumImages(true) has scanned the whole stream.
            reader.setInput(stream, false, false);
            int n = reader.getNumImages(true);

            BufferedImage canvas = null;
            BufferedImage previous = null;

            for (int i = 0; i < n; i++) {
                BufferedImage frameImg = reader.read(i);
                IIOMetadata meta = reader.getImageMetadata(i);
                GifFrameMeta gm = parseGifFrameMeta(meta);

                // Later frames drawn outside this canvas are clipped. Example: a 32x32 first frame
                // at left 4 gives a 36x32 canvas.
                if (canvas == null) {
                    // First frame defines the canvas: its size plus its offset.
                    int cw = Math.max(frameImg.getWidth() + gm.left, frameImg.getWidth());
                    int ch = Math.max(frameImg.getHeight() + gm.top, frameImg.getHeight());
                    if (i == 0) { cw = Math.max(cw, frameImg.getWidth()); ch = Math.max(ch, frameImg.getHeight()); }
                    canvas = new BufferedImage(cw, ch, BufferedImage.TYPE_INT_ARGB);
                }

                // The snapshot must be taken before drawing, because restoreToPrevious reverts to
                // the canvas as it was before this frame.
                if ("restoreToPrevious".equalsIgnoreCase(gm.disposal)) {
                    previous = deepCopy(canvas);
                }

                Graphics2D g = canvas.createGraphics();
                try {
                    g.drawImage(frameImg, gm.left, gm.top, null);
                } finally {
                    g.dispose();
                }

                // Snapshot the composite BEFORE disposal.
                BufferedImage composited = deepCopy(canvas);

                // A missing or zero delayTime becomes 100 ms; 1 cs (10 ms) is raised to the 20 ms
                // floor.
                int delayMs = Math.max(MIN_FRAME_DELAY_MS, gm.delayMs > 0 ? gm.delayMs : DEFAULT_GIF_DELAY_MS);
                frames.add(registerFrame(mc, filename, i, bufferedToNative(composited), delayMs));

                // Apply disposal for the next frame.
                switch (gm.disposal == null ? "" : gm.disposal.toLowerCase(Locale.ROOT)) {
                    // Clears only this frame's rectangle to transparent black, clipped to the
                    // canvas.
                    case "restoretobackgroundcolor" -> clearRect(canvas, gm.left, gm.top, frameImg.getWidth(), frameImg.getHeight());
                    // The snapshot is copied again so that later frames drawing on the canvas
                    // don't alter it.
                    case "restoretoprevious" -> { if (previous != null) canvas = deepCopy(previous); }
                    default -> { /* other disposal methods: leave canvas as base for next composite */ }
                }
            }
        } catch (IOException | RuntimeException e) {
            closeEntry(new Entry(frames, 0L));
            throw e;
        } finally {
            reader.dispose();
        }
        return frames;
    }

    private static Frame registerFrame(Minecraft mc, String filename, int frameIdx, NativeImage image, int delayMs) {
        Identifier id = idForFilenameAndFrame(filename, frameIdx);
        DynamicTexture tex = TextureCompat.dynamic(
            () -> "rennotec custom icon: " + filename + "#" + frameIdx, image);
        mc.getTextureManager().register(id, tex);
        return new Frame(id, tex, image.getWidth(), image.getHeight(), delayMs);
    }

    private static GifFrameMeta parseGifFrameMeta(IIOMetadata meta) {
        GifFrameMeta out = new GifFrameMeta();
        if (meta == null) return out;
        try {
            // getAsTree throws for an unsupported format name; the catch below then keeps offset
            // 0, delay 0 and no disposal.
            IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree("javax_imageio_gif_image_1.0");
            // ImageDescriptor: imageLeftPosition / imageTopPosition.
            out.left = intAttr(root, "ImageDescriptor", "imageLeftPosition", 0);
            out.top = intAttr(root, "ImageDescriptor", "imageTopPosition", 0);
            // GraphicControlExtension: delayTime (centiseconds), disposalMethod.
            Node gce = findChild(root, "GraphicControlExtension");
            if (gce != null) {
                NamedNodeMap attrs = gce.getAttributes();
                int delay = parseInt(attr(attrs, "delayTime"), 0);
                // Example: delayTime 5 becomes 50 ms.
                out.delayMs = delay * 10; // delayTime is in centiseconds.
                out.disposal = attr(attrs, "disposalMethod");
            }
        } catch (Exception e) {
            // Unreadable metadata: the defaults above are the fallback.
        }
        return out;
    }
    private static Node findChild(Node parent, String name) {
        if (parent == null) return null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (name.equals(n.getNodeName())) return n;
        }
        return null;
    }
    private static int intAttr(Node parent, String childName, String attrName, int fallback) {
        Node child = findChild(parent, childName);
        if (child == null) return fallback;
        return parseInt(attr(child.getAttributes(), attrName), fallback);
    }
    private static String attr(NamedNodeMap attrs, String name) {
        if (attrs == null) return null;
        Node n = attrs.getNamedItem(name);
        return n != null ? n.getNodeValue() : null;
    }
    /**
     * Non-numeric or out-of-range text returns the fallback instead of throwing.
     */
    private static int parseInt(String s, int fallback) {
        if (s == null) return fallback;
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return fallback; }
    }

    private static BufferedImage deepCopy(BufferedImage src) {
        // The copy is always TYPE_INT_ARGB, whatever the source type.
        BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = copy.createGraphics();
        try {
            g.drawImage(src, 0, 0, null);
        } finally {
            g.dispose();
        }
        return copy;
    }

    private static void clearRect(BufferedImage img, int x, int y, int w, int h) {
        int x1 = Math.max(0, x);
        int y1 = Math.max(0, y);
        // Clamps to the image bounds. Example: x = 30, w = 10 on a 36-wide image clears columns 30
        // to 35.
        int x2 = Math.min(img.getWidth(), x + w);
        int y2 = Math.min(img.getHeight(), y + h);
        for (int yy = y1; yy < y2; yy++) {
            for (int xx = x1; xx < x2; xx++) img.setRGB(xx, yy, 0);
        }
    }

    private static NativeImage bufferedToNative(BufferedImage src) {
        int w = src.getWidth();
        int h = src.getHeight();
        NativeImage out = new NativeImage(w, h, false);
        int[] argb = new int[w * h];
        src.getRGB(0, 0, w, h, argb, 0, w);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = argb[y * w + x];
                int a = (p >>> 24) & 0xFF;
                int r = (p >>> 16) & 0xFF;
                int g = (p >>> 8) & 0xFF;
                int b = p & 0xFF;
                // Converts ARGB to ABGR by swapping R and B. Example: 0xFF112233 becomes
                // 0xFF332211.
                TextureCompat.setPixelAbgr(out, x, y, (a << 24) | (b << 16) | (g << 8) | r);
            }
        }
        return out;
    }

    /**
     * Build a stable {@link Identifier} path from the file name + GIF frame index. Any char other
     * than a-z, 0-9, '-' or '.' (including uppercase, '_' and spaces) becomes '_' plus its four-digit
     * hex code, so distinct filenames never share a path. The same filename + frame
     * index always resolves to the same identifier.
     */
    private static Identifier idForFilenameAndFrame(String filename, int frameIdx) {
        // The extra 8 characters make room for the "/<frame>" suffix.
        StringBuilder sb = new StringBuilder(filename.length() + 8);
        for (int i = 0; i < filename.length(); i++) {
            char c = filename.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                || c == '-' || c == '.';
            if (ok) sb.append(c);
            else sb.append(String.format(Locale.ROOT, "_%04x", (int) c));
        }
        // Only an empty filename reaches this, since every input character yields at least one
        // output character.
        if (sb.length() == 0) sb.append("icon");
        // Frame 0 has no suffix, so a static image and a GIF's first frame use the plain name.
        // Example: frame 2 of "spin.gif" becomes "spin.gif/2".
        if (frameIdx > 0) sb.append('/').append(frameIdx);
        return CompatId.of(NAMESPACE, sb.toString());
    }

    private static void closeEntry(Entry e) {
        if (e == null) return;
        for (Frame f : e.frames) {
            // Errors are swallowed so that one failing close doesn't leave the remaining frames
            // open.
            try { if (f.texture != null) f.texture.close(); } catch (Throwable ignored) {}
        }
    }

    /** Mutable GIF-frame metadata captured during decode. */
    private static final class GifFrameMeta {
        int left = 0;
        int top = 0;
        /** Zero means "fall back to the default delay". */
        int delayMs = 0;
        /** Disposal method name from the metadata, or {@code null} if absent. */
        String disposal = null;
    }

    /** Immutable per-frame holder. {@code texture} is kept so it can be closed on eviction. */
    private static final class Frame {
        final Identifier id;
        final DynamicTexture texture;
        final int width;
        final int height;
        final int delayMs;
        Frame(Identifier id, DynamicTexture texture, int width, int height, int delayMs) {
            this.id = id;
            this.texture = texture;
            this.width = width;
            this.height = height;
            this.delayMs = delayMs;
        }
    }

    /** Resolved entry: one frame for static images, N frames for animated GIFs. */
    private static final class Entry {
        final List<Frame> frames;
        final int totalDurationMs;
        final long lastModified;

        Entry(List<Frame> frames, long lastModified) {
            this.frames = frames;
            int total = 0;
            // Repeats the floor applied in loadGif so entries built elsewhere cannot hold a zero
            // delay; the outer max only matters for an empty list.
            for (Frame f : frames) total += Math.max(MIN_FRAME_DELAY_MS, f.delayMs);
            this.totalDurationMs = Math.max(MIN_FRAME_DELAY_MS, total);
            this.lastModified = lastModified;
        }

        /** Return the frame to display at {@code now} (epoch millis). Always returns a frame. */
        Frame frameAt(long now) {
            if (frames.size() == 1) return frames.get(0);
            // floorMod keeps t in [0, totalDurationMs) even for negative input. Example: delays
            // 100, 50, 200 give a total of 350; now = 1,000,120 gives t = 170, which passes 100
            // and 150 and lands in the third frame.
            int t = Math.floorMod(now, totalDurationMs);
            int acc = 0;
            for (Frame f : frames) {
                acc += Math.max(MIN_FRAME_DELAY_MS, f.delayMs);
                if (t < acc) return f;
            }
            // Not reached while frames is non-empty, because t is always below the sum of the
            // floored delays.
            return frames.get(frames.size() - 1);
        }
    }
}
