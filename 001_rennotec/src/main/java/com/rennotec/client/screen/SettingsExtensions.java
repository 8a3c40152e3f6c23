package com.rennotec.client.screen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Registry of additional settings pages.
 *
 * A registered page is built through a {@link PageContext} when it is the
 * active page of a settings screen.
 */
@Environment(EnvType.CLIENT)
public final class SettingsExtensions {

    /** Builds the contents of an extension page. */
    @FunctionalInterface
    public interface PageBuilder {
        void build(PageContext ctx);
    }

    /** A single registered extension page. */
    public record Entry(Identifier id, String label, Identifier icon, PageBuilder builder) {
        void build(PageContext ctx) {
            builder.build(ctx);
        }
    }

    // Insertion order is kept; keyed by id so re-registration overwrites.
    private static final Map<Identifier, Entry> ENTRIES = new LinkedHashMap<>();

    // Weak so that closed settings screens can still be collected while the registry is static.
    private static final Map<SettingsScreen, Entry> ACTIVE = Collections.synchronizedMap(new WeakHashMap<>());

    private SettingsExtensions() {
    }

    /** Registers an extension page; ignored when id, builder or a non-blank label is missing. */
    public static void register(Identifier id, String label, Identifier icon, PageBuilder builder) {
        // Invalid registrations are dropped silently. The icon may be null.
        if (id == null || label == null || label.isBlank() || builder == null) return;
        ENTRIES.put(id, new Entry(id, label, icon, builder));
    }

    public static List<Entry> entries() {
        // Immutable snapshot in registration order. Later registrations don't appear in it.
        return List.copyOf(ENTRIES.values());
    }

    /** Creates a settings screen with {@code parent}, opened on the page registered under {@code id} if any. */
    public static Screen createScreen(Screen parent, Identifier id) {
        // An unknown or null id still yields a settings screen, just with no extension page
        // selected.
        Entry entry = ENTRIES.get(id);
        SettingsScreen screen = new SettingsScreen(parent);
        if (entry != null) ACTIVE.put(screen, entry);
        return screen;
    }

    // -- Hooks used by SettingsScreen --

    static Entry active(SettingsScreen screen) {
        // Null when no extension page is selected for this screen.
        return screen != null ? ACTIVE.get(screen) : null;
    }

    static void clearActive(SettingsScreen screen) {
        if (screen != null) ACTIVE.remove(screen);
    }

    /** Selects an extension page and rebuilds the screen around it. */
    static void open(SettingsScreen screen, Entry entry) {
        if (screen == null || entry == null) return;
        // Search state and scroll are cleared so the new page starts at the top, unfiltered.
        SettingsSearchCoordinator.clearState(screen);
        screen.contentScroll = 0;
        ACTIVE.put(screen, entry);
        // Signatures are captured before init so each tab indicator resets only when its strip's
        // rows changed. Otherwise the indicator keeps its state.
        String primarySig = SettingsNavigationModel.stripSignature(screen.tabStripRows);
        String secondarySig = SettingsNavigationModel.stripSignature(screen.secondaryTabStripRows);
        screen.init();
        if (!primarySig.equals(SettingsNavigationModel.stripSignature(screen.tabStripRows))) {
            screen.primaryTabIndicator.reset();
        }
        if (!secondarySig.equals(SettingsNavigationModel.stripSignature(screen.secondaryTabStripRows))) {
            screen.secondaryTabIndicator.reset();
        }
    }

    /** Builds the active extension page's content rows. No-op when none is active. */
    static void buildActive(SettingsScreen screen, int startY, int rowH, int rowGap) {
        Entry entry = active(screen);
        if (entry == null) return;
        // The section header is the entry's label, set before the page builder runs.
        screen.currentSectionHeader = entry.label();
        entry.build(new PageContext(screen, startY, rowH, rowGap));
    }

    /**
     * Row builder handed to extension pages. Mirrors the screen's own row helpers
     * and keeps a running y, so a page reads top-to-bottom.
     */
    public static final class PageContext {
        /**
         * A fresh context is made for each build. Every row method appends at y and advances it to
         * the value returned by SettingsContentRows.
         */
        private final SettingsScreen screen;
        private final int rowH;
        private final int rowGap;
        private int y;

        private PageContext(SettingsScreen screen, int startY, int rowH, int rowGap) {
            this.screen = screen;
            this.y = startY;
            this.rowH = rowH;
            this.rowGap = rowGap;
        }

        public Minecraft minecraft() {
            return Minecraft.getInstance();
        }

        /** Re-initializes the host screen. */
        public void refresh() {
            screen.init();
        }

        public void header(String title) {
            y = SettingsContentRows.addHeader(screen, y, title);
        }

        public void spacer(int height) {
            y = SettingsContentRows.addSectionSpacer(screen, y, height);
        }

        public void button(String label, String description, Component buttonLabel, Runnable action, boolean strong) {
            UiButton btn = new UiButton(0, 0, 10, rowH, buttonLabel, action, strong);
            y = SettingsContentRows.addSettingRow(screen, y, rowH, rowGap, label, description, btn);
        }

        public void toggle(String label, String description, BooleanSupplier getter, Consumer<Boolean> setter) {
            // This overload never blocks changes.
            y = SettingsContentRows.addToggleRow(screen, y, rowH, rowGap, label, description, getter, setter, true);
        }

        public void toggle(String label, String description, BooleanSupplier getter,
                           Consumer<Boolean> setter, BooleanSupplier changeAllowed) {
            y = SettingsContentRows.addToggleRow(screen, y, rowH, rowGap, label, description, getter, setter, changeAllowed);
        }

        public void toggleWithButton(String label, String description, BooleanSupplier getter,
                                     Consumer<Boolean> setter, String trailingButtonLabel,
                                     Runnable trailingButtonAction) {
            y = SettingsContentRows.addToggleRowWithButton(screen, y, rowH, rowGap, label, description,
                    getter, setter, true, trailingButtonLabel, trailingButtonAction);
        }

        public <T> void dropdown(String label, String description, List<T> choices, T current,
                                 Function<T, String> labeler, Consumer<T> setter) {
            // Without changeAllowed, the dropdown is always changeable.
            dropdown(label, description, choices, current, labeler, setter, () -> true);
        }

        public <T> void dropdown(String label, String description, List<T> choices, T current,
                                 Function<T, String> labeler, Consumer<T> setter, BooleanSupplier changeAllowed) {
            // The choices are copied, so later changes to the caller's list don't reach the
            // dropdown. Null gives an empty list.
            UiDropdown<T> dd = new UiDropdown<>(0, 0, 10, rowH, choices != null ? new ArrayList<>(choices) : List.of(),
                    current, labeler, setter);
            y = SettingsContentRows.addSettingRow(screen, y, rowH, rowGap, label, description, dd);
            // Enablement follows changeAllowed, bound after the row is added.
            SettingsContentRows.bindContentWidgetActive(screen, dd, changeAllowed);
        }

        public void widget(String label, String description, AbstractWidget widget) {
            y = SettingsContentRows.addSettingRow(screen, y, rowH, rowGap, label, description, widget);
        }
    }
}
