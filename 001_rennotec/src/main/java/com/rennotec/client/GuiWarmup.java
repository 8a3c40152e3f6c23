package com.rennotec.client;

import com.rennotec.client.compat.ClientScreenCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the mod's GUI classes ahead of first use.
 *
 * <p>Class names are read from a resource list. All of them are loaded (without initialisation) on
 * a low-priority background daemon thread; the names before the {@code #load-only} marker are then
 * initialised on the client thread in small time-bounded slices from {@link #tick}.
 */
public final class GuiWarmup {
    private static final Logger LOGGER = LoggerFactory.getLogger("rennoTec");
    private static final String CLASS_LIST_RESOURCE = "/assets/rennotec/gui-warmup-classes.txt";
    /** Setting this property to {@code false} at startup disables the warmup entirely. */
    private static final String DISABLE_PROPERTY = "rennotec.guiWarmup";
    /** Names under this marker are loaded but never per-class initialised. */
    static final String LOAD_ONLY_MARKER = "#load-only";
    /** Client ticks to wait before creating the load thread. */
    private static final int LOAD_START_DELAY_TICKS = 40;
    /** The load thread yields after this many classes. */
    private static final int LOAD_YIELD_EVERY = 32;
    /** Low priority for the background load thread. */
    private static final int LOAD_THREAD_PRIORITY = Thread.MIN_PRIORITY + 2;
    /** Time budget for one slice of class initialisation on the client thread. */
    private static final long INIT_BUDGET_NANOS = 750_000L;

    /**
     * Only touched on the client thread. initNames and initListReady are volatile because the load
     * thread writes them.
     */
    private static boolean loadStarted;
    /** Ticks counted before the load thread is started. */
    private static int ticksBeforeLoad;

    private static volatile List<String> initNames = Collections.emptyList();
    /** Set once {@link #initNames} holds the loaded class names to initialise. */
    private static volatile boolean initListReady;
    private static int initCursor;
    private static boolean initFinished;
    private static long initElapsedNanos;

    private GuiWarmup() {
    }

    /**
     * Called once per client tick: starts the background load thread after a fixed delay, then
     * initialises the loaded classes in slices bounded by {@link #INIT_BUDGET_NANOS}.
     */
    public static void tick(Minecraft client) {
        // Nothing resets initFinished, so the warmup runs at most once per process.
        if (initFinished) return;

        if (!loadStarted) {
            // Delay starting the load thread by a fixed number of ticks.
            if (++ticksBeforeLoad < LOAD_START_DELAY_TICKS) return;
            loadStarted = true;
            // The disable property is read once, when the delay elapses.
            if (!enabled()) {
                initFinished = true;
                return;
            }
            startLoadThread();
            return;
        }
        if (!initListReady) return;
        initialiseSlice(client);
    }

    /** {@code true} once class initialisation has run to its end (or been skipped). */
    public static boolean finished() {
        return initFinished;
    }

    private static boolean enabled() {
        return !"false".equalsIgnoreCase(System.getProperty(DISABLE_PROPERTY));
    }

    private static void startLoadThread() {
        Thread thread = new Thread(GuiWarmup::loadAll, "rennotec-gui-warmup");
        thread.setDaemon(true);
        thread.setPriority(LOAD_THREAD_PRIORITY);
        thread.start();
    }

    private static void loadAll() {
        long started = System.nanoTime();
        ClassList classes = readClassList();
        ClassLoader loader = GuiWarmup.class.getClassLoader();

        List<String> inventoryNames = new ArrayList<>(classes.initNames.size());
        Tally tally = new Tally();
        boolean ran = loadGroup(classes.initNames, loader, tally, inventoryNames);
        // Publish the names to initialise before loading the load-only group.
        initNames = inventoryNames;
        initListReady = true;
        // On interrupt, initialisation still proceeds with what was loaded, but the load-only
        // group and the summary log are skipped.
        if (!ran) return;
        if (!loadGroup(classes.loadOnlyNames, loader, tally, null)) return;

        LOGGER.info("GUI warmup loaded {} classes in {} ms ({} not present in this build)",
                tally.loaded, (System.nanoTime() - started) / 1_000_000L, tally.skipped);
    }

    /**
     * @return {@code false} if the thread was interrupted before the group finished.
     */
    private static boolean loadGroup(List<String> names, ClassLoader loader, Tally tally,
                                     List<String> loadedInto) {
        for (String name : names) {
            if (load(name, loader)) {
                tally.loaded++;
                if (loadedInto != null) loadedInto.add(name);
            } else {
                tally.skipped++;
            }
            // sinceYield lives in the shared Tally, so the yield count carries across the marker
            // into the load-only group.
            if (++tally.sinceYield >= LOAD_YIELD_EVERY) {
                tally.sinceYield = 0;
                Thread.yield();
                if (Thread.currentThread().isInterrupted()) return false;
            }
        }
        return true;
    }

    private static boolean load(String name, ClassLoader loader) {
        try {
            // Loads without running static initialisers; those run later on the client thread.
            Class<?> type = Class.forName(name, false, loader);
            warmNestedTypes(type);
            return true;
        } catch (Throwable recoverable) {
            // A name that fails to load counts as skipped, never as an error.
            return false;
        }
    }

    /**
     * Materialises nested types too, but never depends on them: a failure here must not count as a
     * failed warmup of the outer class.
     */
    private static void warmNestedTypes(Class<?> type) {
        try {
            type.getDeclaredClasses();
        } catch (Throwable nestMissing) {
            // The outer class stays loaded; only its nested types are skipped.
        }
    }

    /**
     * Initialises loaded classes on the client thread until the slice budget runs out.
     */
    private static void initialiseSlice(Minecraft client) {
        List<String> names = initNames;
        // An empty list, from a missing resource or from every name failing to load, finishes with
        // a count of 0.
        if (initCursor >= names.size()) {
            finishInit(names.size());
            return;
        }
        // Only run while in a world with no screen open.
        if (client == null || client.level == null || client.player == null) return;
        if (ClientScreenCompat.screen(client) != null) return;

        ClassLoader loader = GuiWarmup.class.getClassLoader();
        // 750_000 ns is 0.75 ms of tick time per slice.
        long sliceEnd = System.nanoTime() + INIT_BUDGET_NANOS;
        while (initCursor < names.size()) {
            // The cursor advances before forName, so a class that fails is never retried.
            String name = names.get(initCursor++);
            long start = System.nanoTime();
            try {
                Class.forName(name, true, loader);
            } catch (Throwable recoverable) {
                // A class that fails to initialise here is left to be initialised on demand.
            }
            initElapsedNanos += System.nanoTime() - start;
            // The budget is checked after each class, so every slice initialises at least one
            // class and can overrun by one class's cost.
            if (System.nanoTime() >= sliceEnd) return;
        }
        finishInit(names.size());
    }

    private static void finishInit(int count) {
        initFinished = true;
        // count is the whole published list, including classes whose initialisation failed.
        LOGGER.info("GUI warmup initialised {} classes using {} ms of tick time", count,
                initElapsedNanos / 1_000_000L);
    }

    private static ClassList readClassList() {
        List<String> init = new ArrayList<>();
        List<String> loadOnly = new ArrayList<>();
        List<String> target = init;
        try (InputStream stream = GuiWarmup.class.getResourceAsStream(CLASS_LIST_RESOURCE)) {
            if (stream == null) return new ClassList(init, loadOnly);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.isEmpty()) continue;
                // Checked before the comment rule because the marker itself starts with '#'. Later
                // names go to loadOnly, and a second marker changes nothing.
                if (LOAD_ONLY_MARKER.equals(trimmed)) {
                    target = loadOnly;
                    continue;
                }
                if (trimmed.charAt(0) == '#') continue; // ordinary comment
                target.add(trimmed);
            }
        } catch (Throwable unreadable) {
            // An unreadable list means no warmup, never a failure to start the client.
        }
        return new ClassList(init, loadOnly);
    }

    private static final class ClassList {
        final List<String> initNames;
        final List<String> loadOnlyNames;

        ClassList(List<String> initNames, List<String> loadOnlyNames) {
            this.initNames = initNames;
            this.loadOnlyNames = loadOnlyNames;
        }
    }

    private static final class Tally {
        int loaded;
        int skipped;
        int sinceYield;
    }
}
