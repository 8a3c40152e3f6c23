package com.rennotec.client.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Optional compatibility with gnetum, the HUD-caching mod: registers a "rennotec" element with
 * caching disabled and marks it as the current element while the labels render.
 *
 * <p>gnetum is reached by reflection only, gated on {@link LoaderPlatform#isModLoaded}, and every
 * step tolerates failure, so rennoTec keeps working with gnetum absent or changed.
 */
@Environment(EnvType.CLIENT)
public final class GnetumCompat {
    private static final String MOD_ID = "gnetum";
    private static final String ELEMENT_NAME = "rennotec";
    private static final String REASON =
            "rennoTec labels follow the camera and must not be HUD-cached";

    /**
     * Checked once at class load; any throwable from the loader counts as not installed, and tick
     * then returns at once on every call.
     */
    private static final boolean INSTALLED = isInstalled();

    /** Give up after this many ticks without resolving gnetum's element. */
    private static final int MAX_ATTEMPTS = 200;

    /**
     * Once resolutionFailed or uncachedApplied is set, tick does nothing more; neither flag is
     * ever reset.
     */
    private static boolean resolutionFailed;
    private static boolean uncachedApplied;
    private static int attempts;
    private static Object waypointElement;
    private static Field currentElementField;

    private GnetumCompat() {}

    private static boolean isInstalled() {
        try {
            return LoaderPlatform.isModLoaded(MOD_ID);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Registers the element once gnetum's config exists, polling each call until it succeeds,
     * fails, or runs out of attempts.
     */
    public static void tick() {
        if (!INSTALLED || resolutionFailed || uncachedApplied) return;
        // The counter is bumped before the check, so calls 1 to 200 attempt resolution and call
        // 201 sets resolutionFailed. The counter stops there and cannot overflow.
        if (++attempts > MAX_ATTEMPTS) {
            resolutionFailed = true;
            return;
        }
        try {
            Class<?> gnetum = Class.forName("me.decce.gnetum.Gnetum");
            Object element = resolveElement(gnetum);
            if (element == null) return; // config not built yet; ask again next tick

            // Caching is disabled before the field and element are stored. uncachedApplied is set
            // last, so begin and end act only after all three steps succeed.
            Method disable = gnetum.getMethod(
                    "disableCachingForElement",
                    Class.forName("me.decce.gnetum.CachedElement"),
                    String.class);
            disable.invoke(null, element, REASON);

            currentElementField = gnetum.getField("currentElement");
            waypointElement = element;
            uncachedApplied = true;
        } catch (Throwable ignored) {
            // gnetum's shape is not what we expect; stop trying.
            resolutionFailed = true;
        }
    }

    /** Reuses gnetum's element if one already exists under our name, so we never duplicate it. */
    @SuppressWarnings("unchecked")
    private static Object resolveElement(Class<?> gnetum) throws Exception {
        Class<?> cachedElement = Class.forName("me.decce.gnetum.CachedElement");
        Object config = gnetum.getField("config").get(null);
        if (config == null) return null;

        // A value that is not a Map fails the cast here, and tick turns that into
        // resolutionFailed.
        Map<String, Object> elements = (Map<String, Object>) config.getClass().getField("map").get(config);
        if (elements == null) return null;

        Object existing = elements.get(ELEMENT_NAME);
        if (existing != null) return existing;

        // The new element goes into gnetum's live map before caching is disabled for it.
        Object created = cachedElement.getConstructor(String.class).newInstance(ELEMENT_NAME);
        elements.put(ELEMENT_NAME, created);
        return created;
    }

    /**
     * Sets gnetum's current element to ours for the duration of the labels, and hands back
     * whatever was there so {@link #end} can restore it.
     */
    public static Object begin() {
        // Returns null when registration never completed, and end is then a no-op. Callers can
        // therefore pair begin and end without checking state.
        if (!uncachedApplied || currentElementField == null) return null;
        try {
            Object previous = currentElementField.get(null);
            currentElementField.set(null, waypointElement);
            return previous;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Restores the element returned by {@link #begin}. */
    public static void end(Object previous) {
        // previous is written back even when it is null, since that is what begin reports when
        // nothing was current.
        if (!uncachedApplied || currentElementField == null) return;
        try {
            currentElementField.set(null, previous);
        } catch (Throwable ignored) {
            // leave whatever is there
        }
    }
}
