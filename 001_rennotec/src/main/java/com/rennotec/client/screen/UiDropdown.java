/*
 * Implements a single-choice dropdown widget whose popup menu lives in static state, so that at
 * most one menu is open across all instances. Clicking the header calls openMenu or closeMenu,
 * which store an OpenMenu record. The screen then routes clicks and wheel events to
 * handleGlobalClick and handleGlobalScroll, and draws the popup with renderGlobalMenu after its
 * other widgets. tickMenuAnimation advances the open/close progress by wall-clock time on each of
 * those calls. While a close animates, renderedMenu keeps the popup drawable after openMenu is
 * cleared. Picking a row sets the value and fires onChanged; setValue never fires it.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.ClientScreenCompat;
import com.rennotec.client.compat.CompatAbstractWidget;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.SdlInputCompat;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * A UiStyle-styled dropdown.
 * <p>
 * The dropdown is themed to match the mod's transparent card aesthetic:
 * faint gray background, 1px outline, hover highlight. When expanded the
 * popup menu also uses the themed style with a border and per-row hover /
 * selection highlight.
 */
public final class UiDropdown<T> extends CompatAbstractWidget implements DefaultSetting {

    /**
     * EMBEDDED_ROW draws the header as a full settings row with a separate caret segment on the
     * right; DEFAULT draws a compact box with a chevron.
     */
    public enum Style {
        DEFAULT,
        EMBEDDED_ROW
    }

    /** Currently-open dropdown's owner + absolute popup rect (or null). */
    private static OpenMenu<?> openMenu;
    /**
     * Menu that is still drawn: equals openMenu while open, and keeps the last menu while a close
     * animation fades it out; null once the fade reaches zero.
     */
    private static OpenMenu<?> renderedMenu;
    /**
     * Linear open progress from 0 (closed) to 1 (open); easedMenuProgress shapes it before
     * drawing.
     */
    private static float menuVisualProgress;
    /**
     * Wall-clock time of the last animation step; -1 means unset, so the first tick uses a delta
     * of zero instead of the time since the epoch.
     */
    private static long menuAnimLastMillis = -1L;
    /**
     * Opening and closing run at different speeds; progress moves by elapsed milliseconds divided
     * by these durations.
     */
    private static final float MENU_OPEN_MS = 150.0F;
    private static final float MENU_CLOSE_MS = 110.0F;

    /**
     * Not final because setValues swaps the list; the constructors and setValues replace null with
     * an empty list, so code reads it without null checks.
     */
    private List<T> values;
    private final Function<T, String> labeler;
    private final Function<T, ItemStack> iconer;
    private Function<T, Identifier> textureIconer;
    /**
     * Default side length of 16 for every option until withTextureIcons supplies a sizer.
     */
    private ToIntFunction<T> textureIconSizer = ignored -> 16;
    private final Consumer<T> onChanged;
    private final Style style;
    /**
     * May be null or absent from values; labelFor and the row highlight just compare with
     * Objects.equals.
     */
    private T value;
    private Runnable headerDoubleClickHandler;
    private boolean showHeaderIcon = true;
    /**
     * Null means "show the current value's label"; while set, re-selecting the current value still
     * fires onChanged.
     */
    private String headerLabelOverride;
    private Function<T, String> describer;
    private boolean hasDefaultValue;
    private T defaultValue;
    private Identifier actionHeaderIcon;
    private boolean actionHeaderIconOnly;
    private PreviewRenderer<T> previewRenderer;
    private int previewW;
    private int previewH;

    /** Draws an option's preview into a box of a menu row. */
    @FunctionalInterface
    public interface PreviewRenderer<T> {
        /**
         * The alpha argument follows the menu reveal, from 0.55 at the start of the fade to 1 when
         * fully open.
         */
        void render(GuiGraphics graphics, T value, int x, int y, int w, int h, float alpha);
    }

    /**
     * Setting a describer makes labels bold, adds wrapped description lines to each row, grows row
     * height in openMenu, and lets menuTop flip the popup above the header.
     */
    public UiDropdown<T> withDescriptions(Function<T, String> describer) {
        this.describer = describer;
        return this;
    }

    /**
     * The header shows an action (icon and label, or the icon alone) instead of the current value.
     * As with a header label override, choosing the current value again still fires onChanged.
     */
    public UiDropdown<T> withActionHeader(Identifier icon, String label, boolean iconOnly) {
        this.actionHeaderIcon = icon;
        this.actionHeaderIconOnly = iconOnly;
        setHeaderLabelOverride(label);
        return this;
    }

    /**
     * Menu rows show a w by h preview of each option left of its label; rows grow to fit it.
     */
    public UiDropdown<T> withPreviews(PreviewRenderer<T> renderer, int w, int h) {
        this.previewRenderer = renderer;
        // Clamped to at least 1 so a zero or negative size cannot give an empty preview box or
        // break the row-height maths.
        this.previewW = Math.max(1, w);
        this.previewH = Math.max(1, h);
        return this;
    }

    /** Sets the value that {@link #revertToDefault} selects. */
    public UiDropdown<T> withDefault(T defaultValue) {
        this.defaultValue = defaultValue;
        this.hasDefaultValue = true;
        return this;
    }

    @Override
    public boolean hasDefault() {
        return hasDefaultValue;
    }

    @Override
    public boolean differsFromDefault() {
        // False when no default was set, so revertToDefault does nothing and reset UI can treat
        // such widgets as always at default.
        return hasDefaultValue && !Objects.equals(value, defaultValue);
    }

    /** Selects the default as a user pick would, firing {@code onChanged}. */
    @Override
    public void revertToDefault() {
        // Skipping when already at the default avoids firing onChanged for a no-op.
        if (!differsFromDefault()) return;
        value = defaultValue;
        if (onChanged != null) onChanged.accept(defaultValue);
    }

    /** Registers a callback that fires when the header is double-clicked. */
    public UiDropdown<T> onHeaderDoubleClick(Runnable handler) {
        this.headerDoubleClickHandler = handler;
        return this;
    }

    /** When {@code false}, the header never draws the currently-selected option's icon. */
    public UiDropdown<T> showHeaderIcon(boolean show) {
        this.showHeaderIcon = show;
        return this;
    }

    /**
     * Snapshot of an open menu: x and y are the anchor under the header before clamping to the
     * screen, w is the header width (a minimum), rowH is fixed at open time, and scrollRow is the
     * index of the first visible option. It is immutable, so scrolling stores a new record.
     */
    private record OpenMenu<T>(UiDropdown<T> owner, int x, int y, int w, int rowH, int scrollRow) {}

    public UiDropdown(int x, int y, int w, int h,
                      List<T> values,
                      T initialValue,
                      Function<T, String> labeler,
                      Consumer<T> onChanged) {
        this(x, y, w, h, values, initialValue, labeler, null, onChanged, Style.DEFAULT);
    }

    public UiDropdown(int x, int y, int w, int h,
                      List<T> values,
                      T initialValue,
                      Function<T, String> labeler,
                      Consumer<T> onChanged,
                      Style style) {
        this(x, y, w, h, values, initialValue, labeler, null, onChanged, style);
    }

    public UiDropdown(int x, int y, int w, int h,
                      List<T> values,
                      T initialValue,
                      Function<T, String> labeler,
                      Function<T, ItemStack> iconer,
                      Consumer<T> onChanged) {
        this(x, y, w, h, values, initialValue, labeler, iconer, onChanged, Style.DEFAULT);
    }

    public UiDropdown(int x, int y, int w, int h,
                      List<T> values,
                      T initialValue,
                      Function<T, String> labeler,
                      Function<T, ItemStack> iconer,
                      Consumer<T> onChanged,
                      Style style) {
        super(x, y, w, h, Component.empty());
        // Null options become an empty list, so openMenu refuses to open instead of failing.
        this.values = values != null ? values : List.of();
        this.value = initialValue;
        // Fallback labeler uses toString and maps a null option to an empty label.
        this.labeler = labeler != null ? labeler : (v -> v != null ? v.toString() : "");
        this.iconer = iconer;
        this.onChanged = onChanged;
        this.style = style != null ? style : Style.DEFAULT;
    }

    public T getValue() {
        return value;
    }

    /** Sets the current value without firing {@code onChanged} (used to sync state externally). */
    public void setValue(T value) {
        this.value = value;
    }

    /** Optional header label shown when set; popup rows still use the option labeler. */
    public void setHeaderLabelOverride(String label) {
        // Blank labels count as no override, so the header falls back to the option label.
        this.headerLabelOverride = (label != null && !label.isBlank()) ? label : null;
    }

    /**
     * Replaces the option list shown by this dropdown.
     * <p>
     * If the menu is currently open for this widget and the rows changed,
     * it is closed so stale indices cannot be used.
     */
    public void setValues(List<T> values) {
        List<T> next = values != null ? values : List.of();
        // List equality compares elements in order, so handing over an equal list keeps an open
        // menu and its scroll position.
        if (Objects.equals(this.values, next)) return;
        this.values = next;
        // Closes instantly, without animation, because the open record's scrollRow and row height
        // were computed for the old list.
        if (openMenu != null && openMenu.owner == this) closeAnyMenu();
    }

    public static boolean isRenderingHeader() {
        // Static flag set by renderWidget only around the header-label computation, so a labeler
        // can produce a different string for the header than for menu rows.
        return renderingHeader;
    }

    private String labelFor(T v) {
        String s = labeler.apply(v);
        return s != null ? s : "";
    }

    /**
     * Sets a texture icon renderer for this dropdown. When both an {@link ItemStack} icon
     * and a texture icon are present, the item icon wins ({@link #iconFor} takes priority).
     */
    public UiDropdown<T> withTextureIcons(Function<T, Identifier> iconer) {
        this.textureIconer = iconer;
        return this;
    }

    /**
     * Like {@link #withTextureIcons(Function)} but also sets the pixel side length to assume
     * when blitting textures for each option (defaults to 16).
     */
    public UiDropdown<T> withTextureIcons(Function<T, Identifier> iconer, ToIntFunction<T> textureIconSizer) {
        this.textureIconer = iconer;
        this.textureIconSizer = textureIconSizer != null ? textureIconSizer : ignored -> 16;
        return this;
    }

    private String descriptionFor(T v) {
        String s = describer != null ? describer.apply(v) : null;
        return s != null ? s : "";
    }

    /**
     * An iconer that throws or returns an empty stack yields null, so callers fall back to a
     * texture icon or no icon instead of failing mid-render.
     */
    private ItemStack iconFor(T v) {
        if (iconer == null) return null;
        try {
            ItemStack s = iconer.apply(v);
            if (s == null || s.isEmpty()) return null;
            return s;
        } catch (Exception ignored) {
            return null;
        }
    }

    private Identifier textureIconFor(T v) {
        if (textureIconer == null) return null;
        try {
            return textureIconer.apply(v);
        } catch (Exception ignored) {
            return null;
        }
    }

    private int textureIconSizeFor(T v) {
        try {
            // Sizes below 1 are raised to 1, and a failing sizer falls back to 16.
            return Math.max(1, textureIconSizer.applyAsInt(v));
        } catch (Exception ignored) {
            return 16;
        }
    }

    private boolean hasIcon(T v) {
        return iconFor(v) != null || textureIconFor(v) != null;
    }

    private boolean isMenuOpen() {
        return openMenu != null && openMenu.owner == this;
    }

    private void openMenu() {
        if (!active || !visible) return;
        if (values.isEmpty()) return;
        // Rows are at least 14 pixels and never shorter than the header; e.g. a 20-high header
        // gives 20, and a 24-high preview raises that to 30.
        int rowH = Math.max(14, getHeight());
        // Six pixels leave padding above and below the preview.
        if (previewRenderer != null) rowH = Math.max(rowH, previewH + 6);
        if (describer != null) {
            Font font = Minecraft.getInstance().font;
            for (T option : values) {
                int iconPadding = previewRenderer != null ? previewW + 6 : hasIcon(option) ? 16 : 0;
                // Wrap width matches the one renderGlobalMenu uses: widget width minus 16 and
                // minus the space taken by a preview or icon.
                int lines = font.split(Component.literal(descriptionFor(option)), Math.max(1, getWidth() - 16 - iconPadding)).size();
                // Title at row top + 5, description at title + lineHeight + 4, then lineHeight + 2
                // per line; with a line height of 9 and two lines this needs 12 + 9 + 22 = 43
                // pixels. The tallest option sets the height for all rows.
                rowH = Math.max(rowH, 12 + font.lineHeight + lines * (font.lineHeight + 2));
            }
        }
        // The popup starts 2 pixels below the header, scrolled to the top, and the animation
        // restarts from closed.
        setOpenMenu(new OpenMenu<>(this, getX(), getY() + getHeight() + 2, getWidth(), rowH, 0), true);
    }

    private void closeMenu() {
        // Only the owning instance may close it, so one dropdown cannot dismiss another's menu.
        if (isMenuOpen()) closeOpenMenuWithAnimationSetting();
    }

    /**
     * True while a menu is open, so clicks and scrolls go to it and backgrounds show no hover.
     */
    public static boolean capturesPointer() {
        // Becomes false as soon as a close starts, even while the fade is still drawn, so input
        // flows to the screen again right away.
        return openMenu != null;
    }

    /** True while any UiDropdown popup menu is open (any instance). */
    public static boolean isAnyMenuOpen() {
        return openMenu != null;
    }

    /** Closes any currently open dropdown menu (used when other popups want exclusivity). */
    public static void closeAnyMenu() {
        // Resets every piece of shared state at once with no fade-out, leaving nothing for
        // renderGlobalMenu to draw.
        openMenu = null;
        renderedMenu = null;
        menuVisualProgress = 0.0F;
        menuAnimLastMillis = -1L;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Inactive or hidden widgets never toggle menus.
        if (event == null || !active || !visible) return false;
        if (SdlInputCompat.legacyMouseButton(event) == 0 && isMouseOver(event.x(), event.y())) {
            // A double-click on the header runs the handler instead of toggling, and first closes
            // this widget's menu so it does not linger.
            if (doubleClick && headerDoubleClickHandler != null) {
                if (isMenuOpen()) closeMenu();
                headerDoubleClickHandler.run();
                return true;
            }
            // Header clicks toggle; handleGlobalClick returns false for clicks on the open menu's
            // own header so this branch can close it.
            if (isMenuOpen()) closeMenu();
            else openMenu();
            return true;
        }
        // Clicks outside the header go to the base widget handling.
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * Routes a click to whichever dropdown's menu is currently open.
     * Returns true if the click was consumed (over the open menu, or outside it and closing it).
     */
    public static boolean handleGlobalClick(MouseButtonEvent event) {
        if (openMenu == null || event == null) return false;
        // Advances the animation first so the hit box matches the slide offset currently on
        // screen.
        tickMenuAnimation();
        // With the menu open, any non-left button only closes it.
        if (SdlInputCompat.legacyMouseButton(event) != 0) {
            closeOpenMenuWithAnimationSetting();
            return true; // swallow non-left clicks while menu open
        }

        @SuppressWarnings("unchecked")
        OpenMenu<Object> m = (OpenMenu<Object>) openMenu;
        UiDropdown<Object> owner = m.owner;
        // A record with no owner cannot be hit-tested, so it is dropped and the click is left for
        // others.
        if (owner == null) { closeAnyMenu(); return false; }

        double mx = event.x(), my = event.y();
        int menuX = menuLeft(m);
        // Uses the slid top (menuTop plus the rounded slide offset) because renderGlobalMenu draws
        // the menu translated by that offset.
        int menuY = renderedMenuTop(m);
        int menuW = menuWidth(m);
        int menuH = menuHeight(m);

        boolean overField = owner.isMouseOver(mx, my);
        boolean overMenu = mx >= menuX && mx <= menuX + menuW && my >= menuY && my <= menuY + menuH;

        if (!overField && !overMenu) {
            closeOpenMenuWithAnimationSetting();
            return true; // swallow this click so the underlying widget doesn't also activate
        }
        // On the header itself: returning false lets the owner's mouseClicked toggle the menu
        // closed.
        if (!overMenu) return false; // clicked on the header (toggle handles it)

        int visible = menuVisibleRows(m);

        // Scrollbar track click.
        if (owner.values.size() > visible) {
            // Track is a column near the right edge of the popup, inset 2 pixels top and bottom,
            // as drawn by renderGlobalMenu.
            int trackX = menuX + menuW - 4;
            int trackY0 = menuY + 2;
            int trackH = Math.max(0, menuH - 4);
            if (UiListViewport.scrollbarTrackContains(mx, my, trackX, trackY0, trackH, 5)) {
                UiListViewport.ScrollbarThumb thumb = UiListViewport.scrollbarThumb(
                        trackY0, trackH,
                        visible,
                        owner.values.size(),
                        m.scrollRow,
                        18
                );
                // A click on the thumb itself is consumed without moving; only clicks above or
                // below it jump.
                if (thumb != null && (my < thumb.y() || my > thumb.y() + thumb.height())) {
                    // Passing half the thumb height centres the thumb on the click point when
                    // computing the new first row.
                    int nextRow = UiListViewport.scrollRowForScrollbarClick(
                            my,
                            (thumb.height() / 2.0),
                            trackY0,
                            trackH,
                            visible,
                            owner.values.size(),
                            18
                    );
                    // Scrolling keeps the anchor and row height and does not restart the open
                    // animation.
                    setOpenMenu(new OpenMenu<>(owner, m.x, m.y, m.w, m.rowH, nextRow), false);
                }
                return true;
            }
        }

        // Rows start 3 pixels below the menu top; e.g. top 100, rowH 20, click at y 125 gives
        // floor(22 / 20) = row 1, and with scrollRow 3 that is option 4.
        int rowIndex = (int) Math.floor((my - menuY - 3.0) / m.rowH);
        if (rowIndex >= 0 && rowIndex < visible) {
            int idx = m.scrollRow + rowIndex;
            if (idx >= 0 && idx < owner.values.size()) {
                Object chosen = owner.values.get(idx);
                // Re-choosing the current value is ignored unless a header override hides the
                // value, in which case the pick is treated as an action and fires again.
                if (!Objects.equals(chosen, owner.value) || owner.headerLabelOverride != null) {
                    owner.value = chosen;
                    if (owner.onChanged != null) owner.onChanged.accept(chosen);
                }
                closeOpenMenuWithAnimationSetting();
                return true;
            }
            // A slot index past the end of the list still swallows the click.
            return true;
        }
        return true; // inside the menu but not on a row (padding)
    }

    /**
     * Routes mouse wheel scrolling to the currently-open dropdown menu.
     * Returns {@code true} when the wheel event was handled (i.e. menu was open).
     */
    public static boolean handleGlobalScroll(double mouseX, double mouseY, double deltaY) {
        if (openMenu == null) return false;
        tickMenuAnimation();
        @SuppressWarnings("unchecked")
        OpenMenu<Object> m = (OpenMenu<Object>) openMenu;
        UiDropdown<Object> owner = m.owner;
        // Unlike a click, the wheel event is reported as handled even when the stale menu is
        // dropped.
        if (owner == null) { closeAnyMenu(); return true; }

        int menuX = menuLeft(m);
        int menuY = renderedMenuTop(m);
        int menuW = menuWidth(m);
        int menuH = menuHeight(m);
        boolean overMenu = mouseX >= menuX && mouseX <= menuX + menuW
                && mouseY >= menuY && mouseY <= menuY + menuH;
        if (!overMenu) {
            closeOpenMenuWithAnimationSetting();
            return true; // consume so the underlying UI doesn't also scroll
        }
        int visible = menuVisibleRows(m);
        // The new first row comes from the wheel delta, the option count and the number of visible
        // rows.
        int nextRow = UiListViewport.scrollRowByWheel(m.scrollRow, deltaY, owner.values.size(), visible);
        setOpenMenu(new OpenMenu<>(owner, m.x, m.y, m.w, m.rowH, nextRow), false);
        return true;
    }

    /** Renders the currently open dropdown menu on top of everything else. */
    public static void renderGlobalMenu(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Skips drawing while a popup host renders its parent screen as a backdrop.
        if (ScreenPopupHost.isRenderingVisualParent()) return;
        tickMenuAnimation();
        if (openMenu == null && renderedMenu == null) return;

        GuiCompat.pose(guiGraphics).pushMatrix();
        @SuppressWarnings("unchecked")
        OpenMenu<Object> m = (openMenu != null) ? (OpenMenu<Object>) openMenu : (OpenMenu<Object>) renderedMenu;
        UiDropdown<Object> owner = m.owner;
        if (owner == null) {
            openMenu = null;
            renderedMenu = null;
            menuVisualProgress = 0.0F;
            // Every early return pops the matrix pushed above so the pose stack stays balanced.
            GuiCompat.pose(guiGraphics).popMatrix();
            return;
        }

        int x = menuLeft(m);
        int y = menuTop(m);
        int w = menuWidth(m);
        int h = menuHeight(m);

        int bg = 0xE0101010;
        int headerAccent = 0x30FFFFFF;
        int outline = 0x55FFFFFF;
        int hover = 0x1FFFFFFF;
        int selected = 0x22335368;    // tint to mark the current value
        int selectedAccent = 0xFF4C9AFF;
        int textColor = 0xFFEAEAEA;
        int muted = 0xFFBFC7D0;

        float reveal = easedMenuProgress();
        if (reveal <= 0.001F) {
            GuiCompat.pose(guiGraphics).popMatrix();
            return;
        }
        // The menu slides from 4 pixels up into place; the hover test subtracts the same offset so
        // it matches the translated rows.
        float slideY = currentMenuSlideY();
        double hoverMouseY = mouseY - slideY;
        GuiCompat.pose(guiGraphics).translate(0.0F, slideY);
        // Each colour's alpha is scaled by the reveal amount, so the popup fades in and out with
        // the slide.
        guiGraphics.fill(x, y, x + w, y + h, multiplyAlpha(bg, 0.76F + 0.24F * reveal));
        guiGraphics.fill(x + 1, y + 1, x + w - 1, y + 2, multiplyAlpha(headerAccent, 0.45F + 0.35F * reveal));
        GuiCompat.renderOutline(guiGraphics, x, y, w, h, multiplyAlpha(outline, 0.65F + 0.35F * reveal));

        Minecraft mc = Minecraft.getInstance();
        int rowH = m.rowH;
        // Centres a single line of text vertically in the row.
        int textYPad = Math.max(0, (rowH - mc.font.lineHeight) / 2);
        int visible = menuVisibleRows(m);
        int startX = x;
        int rowY = y + 3;

        for (int i = 0; i < visible; i++) {
            int idx = m.scrollRow + i;
            if (idx < 0 || idx >= owner.values.size()) break;
            Object v = owner.values.get(idx);
            // Hover spans the full menu width, including the scrollbar column.
            boolean hov = mouseX >= startX && mouseX <= startX + w && hoverMouseY >= rowY && hoverMouseY <= rowY + rowH;
            boolean sel = Objects.equals(v, owner.value);
            if (sel) {
                guiGraphics.fill(startX + 1, rowY, startX + w - 1, rowY + rowH, multiplyAlpha(selected, 0.6F + 0.4F * reveal));
                // accent bar on the left edge for the current selection
                guiGraphics.fill(startX + 1, rowY, startX + 3, rowY + rowH, multiplyAlpha(selectedAccent, 0.8F + 0.2F * reveal));
            } else if (hov) {
                guiGraphics.fill(startX + 1, rowY, startX + w - 1, rowY + rowH, multiplyAlpha(hover, 0.55F + 0.45F * reveal));
            }
            ItemStack icon = owner.iconFor(v);
            Identifier textureIcon = owner.textureIconFor(v);
            int textX = startX + 8;
            // Preview renderers take precedence over item icons, which take precedence over
            // texture icons; the text start moves right to clear whichever is drawn.
            if (owner.previewRenderer != null) {
                int previewX = startX + 6;
                owner.previewRenderer.render(guiGraphics, v, previewX, rowY + (rowH - owner.previewH) / 2,
                        owner.previewW, owner.previewH, 0.55F + 0.45F * reveal);
                textX = previewX + owner.previewW + 8;
            } else if (icon != null) {
                try {
                    guiGraphics.renderItem(icon, startX + 4, rowY + (rowH - 16) / 2);
                } catch (Exception ignored) { }
                textX = startX + 24;
            } else if (textureIcon != null) {
                int iconSize = owner.textureIconDrawSizeFor(v);
                renderTextureIcon(guiGraphics, textureIcon, startX + 5, rowY + (rowH - iconSize) / 2, iconSize, iconSize, multiplyAlpha(0xFFFFFFFF, 0.55F + 0.45F * reveal));
                textX = startX + 24;
            }
            String label = owner.labelFor(v);
            Component text = Component.literal(label);
            int titleY = rowY + textYPad;
            if (owner.describer != null) {
                text = text.copy().withStyle(ChatFormatting.BOLD);
                // With descriptions the title moves to the top of the row and the description
                // lines stack below it, matching the height estimate in openMenu.
                titleY = rowY + 5;
                List<FormattedCharSequence> description = mc.font.split(
                        Component.literal(owner.descriptionFor(v)),
                        Math.max(1, w - (textX - startX) - 8)
                );
                // Description lines are muted and wrapped to the space right of the text start,
                // leaving 8 pixels on the right.
                int descriptionY = titleY + mc.font.lineHeight + 4;
                for (FormattedCharSequence line : description) {
                    guiGraphics.drawString(mc.font, line, textX, descriptionY, multiplyAlpha(muted, 0.55F + 0.45F * reveal), false);
                    descriptionY += mc.font.lineHeight + 2;
                }
            }
            guiGraphics.drawString(mc.font, text, textX, titleY, multiplyAlpha(textColor, 0.55F + 0.45F * reveal), false);
            rowY += rowH;
        }

        // Scrollbar appears only when options exceed the visible rows, using the same track
        // geometry as the click hit test.
        if (owner.values.size() > visible) {
            int trackX = startX + w - 4;
            int trackY0 = y + 2;
            int trackY1 = y + h - 2;
            int trackH = trackY1 - trackY0;
            UiListViewport.ScrollbarThumb thumb = UiListViewport.scrollbarThumb(
                    trackY0, trackH,
                    visible,
                    owner.values.size(),
                    m.scrollRow,
                    18
            );
            // No thumb means nothing to draw; the matrix is still popped before returning.
            if (thumb == null) {
                GuiCompat.pose(guiGraphics).popMatrix();
                return;
            }
            guiGraphics.fill(trackX, trackY0, trackX + 2, trackY1, multiplyAlpha(0x3FFFFFFF, 0.4F + 0.25F * reveal));
            guiGraphics.fill(trackX, thumb.y(), trackX + 2, thumb.y() + thumb.height(), multiplyAlpha(0xB0FFFFFF, 0.6F + 0.4F * reveal));
        }
        GuiCompat.pose(guiGraphics).popMatrix();
    }

    private static int menuVisibleRows(OpenMenu<?> m) {
        // At most 10 rows are shown; longer lists scroll.
        int max = 10;
        int size = (m.owner != null) ? m.owner.values.size() : 0;
        return Math.min(max, size);
    }

    private static int menuWidth(OpenMenu<?> m) {
        if (m.owner == null) return m.w;
        @SuppressWarnings("unchecked")
        UiDropdown<Object> owner = (UiDropdown<Object>) m.owner;
        Minecraft mc = Minecraft.getInstance();
        int w = m.w;
        for (Object v : owner.values) {
            Component label = Component.literal(owner.labelFor(v));
            if (owner.describer != null) label = label.copy().withStyle(ChatFormatting.BOLD);
            // Extra width for a preview (its width plus 14) or an icon (20); e.g. a label 80 wide
            // with an icon needs 80 + 16 + 20 = 116, widening a 100-wide header's menu.
            int extra = owner.previewRenderer != null ? owner.previewW + 14 : owner.hasIcon(v) ? 20 : 0;
            w = Math.max(w, mc.font.width(label) + 16 + extra);
        }
        // The popup is never narrower than the header that opened it.
        return Math.max(m.w, w);
    }

    private static int menuHeight(OpenMenu<?> m) {
        // Three pixels of padding above and below the rows; e.g. 15 options with rowH 20 show 10
        // rows, giving 206 pixels.
        return 6 + menuVisibleRows(m) * m.rowH;
    }

    private static int menuLeft(OpenMenu<?> m) {
        int menuW = menuWidth(m);
        Minecraft mc = Minecraft.getInstance();
        int screenW = ClientScreenCompat.screen(mc) != null ? ClientScreenCompat.screen(mc).width : mc.getWindow().getGuiScaledWidth();
        // Keeps the popup 2 pixels from the right edge; e.g. screen 400 wide and menu 120 wide
        // gives a maximum left of 278, so an anchor at 300 moves to 278 and one at 0 moves to 2.
        int maxLeft = Math.max(0, screenW - menuW - 2);
        return Mth.clamp(m.x, 2, maxLeft);
    }

    private static int menuTop(OpenMenu<?> m) {
        if (m.owner != null && m.owner.describer != null) {
            Minecraft mc = Minecraft.getInstance();
            Screen screen = ClientScreenCompat.screen(mc);
            int screenH = screen != null ? screen.height : mc.getWindow().getGuiScaledHeight();
            int h = menuHeight(m);
            // Only menus with descriptions flip above the header when they would pass the bottom
            // margin; e.g. screen height 240, anchor 150, height 120: 270 exceeds 238, so with the
            // header at y 128 the top becomes 6.
            if (m.y + h > screenH - 2) return Math.max(2, m.owner.getY() - h - 2);
        }
        return m.y;
    }

    private static int renderedMenuTop(OpenMenu<?> m) {
        // Hit tests use this, so clicks and wheel events track where the sliding menu currently
        // appears.
        return Math.round(menuTop(m) + currentMenuSlideY());
    }

    /** True while {@link #renderWidget} is computing the header label. */
    private static boolean renderingHeader;

    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        // Nonzero while this widget's menu is open or fading, and drives the header tint and caret
        // shift.
        float openVisual = visualOpenAmount(this);

        if (style == Style.EMBEDDED_ROW) {
            UiStyle.drawRowBackground(guiGraphics, x, y, w, h, isHovered, openVisual > 0.0F, active);
            guiGraphics.fill(x, y, x + w, y + h, active ? 0x26000000 : 0x18000000);
            GuiCompat.renderOutline(guiGraphics, x, y, w, h, active ? 0x35FFFFFF : 0x20FFFFFF);

            Minecraft mc = Minecraft.getInstance();
            // An action header icon replaces the value's icons; a texture is only considered when
            // no item icon is drawn.
            ItemStack icon = actionHeaderIcon == null && showHeaderIcon ? iconFor(value) : null;
            Identifier textureIcon = actionHeaderIcon != null ? actionHeaderIcon : showHeaderIcon ? textureIconFor(value) : null;
            int iconPad = (icon != null || textureIcon != null) ? 18 : 0;
            if (icon != null) {
                try {
                    guiGraphics.renderItem(icon, x + 10, y + (h - 16) / 2);
                } catch (Exception ignored) { }
            } else if (textureIcon != null) {
                int iconSize = actionHeaderIcon != null ? 16 : textureIconDrawSizeFor(value);
                renderTextureIcon(guiGraphics, textureIcon, x + 11, y + (h - iconSize) / 2, iconSize, iconSize, active ? 0xFFEAEAEA : 0xFF8FA0B3);
            }
            // Raised only while the label is resolved so a labeler can check isRenderingHeader.
            renderingHeader = true;
            String label = actionHeaderIconOnly ? "" : headerLabelOverride != null ? headerLabelOverride : labelFor(value);
            renderingHeader = false;

            int labelX = x + 10 + iconPad;
            // Left-side input padding plus a separate caret gutter on the right.
            int segW = 26;
            int segX = x + w - segW;
            int hardRight = segX - 6;
            // Text must end 8 pixels before a limit 6 pixels left of the 26-wide caret segment;
            // e.g. x 0, w 200 and an icon give a label start of 28, a limit of 168 and a maximum
            // width of 132.
            int maxW = Math.max(0, hardRight - labelX - 8);
            if (mc.font.width(label) > maxW && maxW > mc.font.width("...")) {
                label = mc.font.plainSubstrByWidth(label, maxW - mc.font.width("...")) + "...";
            }
            // The caret segment's fill and top highlight blend toward an accent as the menu opens.
            guiGraphics.fill(segX, y, x + w, y + h, lerpArgb(0x18000000, 0x244C9AFF, openVisual * 0.55F));
            guiGraphics.fill(segX + 1, y + 1, x + w - 1, y + 2, lerpArgb(0x18FFFFFF, 0x32FFFFFF, openVisual * 0.4F));
            drawDropdownCaret(guiGraphics, segX, y, segW, h, active, openVisual);

            int textY = y + Math.max(0, (h - mc.font.lineHeight) / 2);
            guiGraphics.drawString(mc.font, Component.literal(label), labelX, textY,
                    active ? 0xFFEAEAEA : 0xFF8FA0B3, false);
            return;
        }

        // Background and border depend on hover and enabled state, then blend toward the open look
        // by the open amount.
        int bg = active ? (isHovered ? 0x50222222 : 0x40181818) : 0x20101010;
        int border = (isHovered && active) ? 0x55FFFFFF : 0x30FFFFFF;
        bg = lerpArgb(bg, 0x70303030, openVisual * 0.28F);
        border = lerpArgb(border, 0x804C9AFF, openVisual * 0.65F);

        guiGraphics.fill(x, y, x + w, y + h, bg);
        GuiCompat.renderOutline(guiGraphics, x, y, w, h, border);

        Minecraft mc = Minecraft.getInstance();
        ItemStack icon = actionHeaderIcon == null && showHeaderIcon ? iconFor(value) : null;
        Identifier textureIcon = actionHeaderIcon != null ? actionHeaderIcon : showHeaderIcon ? textureIconFor(value) : null;
        int iconPad = icon != null || textureIcon != null ? 18 : 0;
        if (icon != null) {
            try {
                guiGraphics.renderItem(icon, x + 4, y + (h - 16) / 2);
            } catch (Exception ignored) { }
        } else if (textureIcon != null) {
            int iconSize = actionHeaderIcon != null ? 16 : textureIconDrawSizeFor(value);
            renderTextureIcon(guiGraphics, textureIcon, x + 5, y + (h - iconSize) / 2, iconSize, iconSize, active ? 0xFFEAEAEA : 0xFF8FA0B3);
        }
        renderingHeader = true;
        String label = actionHeaderIconOnly ? "" : headerLabelOverride != null ? headerLabelOverride : labelFor(value);
        renderingHeader = false;
        int textW = mc.font.width(label);
        // Reserves 18 pixels for the chevron and 6 for text padding, plus the icon; e.g. width 120
        // with an icon leaves 78 for the label.
        int maxW = Math.max(0, w - 18 - 6 - iconPad);

        // Labels are cut only when the ellipsis itself fits, so very narrow widgets still show the
        // untrimmed text.
        if (textW > maxW && maxW > mc.font.width("…")) {
            label = mc.font.plainSubstrByWidth(label, maxW - mc.font.width("…")) + "…";
        }

        int textY = y + Math.max(0, (h - mc.font.lineHeight) / 2);
        guiGraphics.drawString(mc.font, Component.literal(label), x + 6 + iconPad, textY,
                active ? 0xFFEAEAEA : 0xFF8FA0B3, false);

        // Chevron hint on the right.
        drawDropdownCaret(guiGraphics, x + w - 13, y, 10, h, active, openVisual);
    }

    private static void renderTextureIcon(GuiGraphics graphics, Identifier texture, int x, int y, int size, int textureSize, int tint) {
        // Callers pass the draw size for both the size and the texture size.
        WaypointListRenderUtil.blitTintedScaledIcon(graphics, texture, x, y, size, size, textureSize, tint);
    }

    private int textureIconDrawSizeFor(T option) {
        // A sizer may report textures larger than 16, but they are drawn no larger than 16 to fit
        // the rows.
        return Math.min(16, textureIconSizeFor(option));
    }

    private static void setOpenMenu(OpenMenu<?> next, boolean restartAnimation) {
        // renderedMenu is updated only for a non-null menu, so passing null leaves the last menu
        // available for a fade-out.
        openMenu = next;
        if (next != null) renderedMenu = next;
        // A new open starts the fade at zero, or fully shown when animations are off; scroll
        // updates pass false and keep the current progress.
        if (restartAnimation) menuVisualProgress = UiAnimations.enabled() ? 0.0F : 1.0F;
        menuAnimLastMillis = System.currentTimeMillis();
    }

    private static void closeOpenMenuWithAnimationSetting() {
        if (UiAnimations.enabled()) animateCloseMenu(); else closeAnyMenu();
    }

    private static void animateCloseMenu() {
        // Keeps the menu drawable while progress falls; clearing openMenu makes the target zero
        // and frees pointer capture at once.
        if (renderedMenu == null) renderedMenu = openMenu;
        openMenu = null;
        menuAnimLastMillis = System.currentTimeMillis();
    }

    private static void tickMenuAnimation() {
        long now = System.currentTimeMillis();
        // The first tick after a reset measures zero elapsed time instead of a huge jump.
        if (menuAnimLastMillis < 0L) menuAnimLastMillis = now;
        float deltaMs = Math.max(0L, now - menuAnimLastMillis);
        menuAnimLastMillis = now;
        float target = openMenu != null ? 1.0F : 0.0F;
        if (!UiAnimations.enabled()) {
            menuVisualProgress = target;
            if (openMenu != null) renderedMenu = openMenu;
            else renderedMenu = null;
            return;
        }
        // Progress moves by elapsed time over the duration; e.g. 30 ms while opening adds 30 / 150
        // = 0.2, while closing subtracts 30 / 110.
        float duration = target > menuVisualProgress ? MENU_OPEN_MS : MENU_CLOSE_MS;
        if (duration <= 0.0F) menuVisualProgress = target;
        else if (target > menuVisualProgress) menuVisualProgress = Math.min(target, menuVisualProgress + (deltaMs / duration));
        else if (target < menuVisualProgress) menuVisualProgress = Math.max(target, menuVisualProgress - (deltaMs / duration));
        if (openMenu != null) renderedMenu = openMenu;
        else if (menuVisualProgress <= 0.001F) {
            // Once the close fade reaches near zero the drawn menu is dropped and progress snaps
            // to exactly zero.
            renderedMenu = null;
            menuVisualProgress = 0.0F;
        }
    }

    private static float visualOpenAmount(UiDropdown<?> dropdown) {
        // Checks both records so the header keeps its open look while its menu fades out.
        if (openMenu != null && openMenu.owner == dropdown) return easedMenuProgress();
        if (renderedMenu != null && renderedMenu.owner == dropdown) return easedMenuProgress();
        return 0.0F;
    }

    private static float easedMenuProgress() {
        float t = Mth.clamp(menuVisualProgress, 0.0F, 1.0F);
        float inv = 1.0F - t;
        // Cubic ease-out: t = 0.5 gives 1 - 0.5³ = 0.875, so most of the motion happens early.
        return 1.0F - inv * inv * inv;
    }

    private static float currentMenuSlideY() {
        // Offset runs from -4 when closed to 0 when open; at eased progress 0.875 it is -0.5.
        return (1.0F - easedMenuProgress()) * -4.0F;
    }

    private static int multiplyAlpha(int color, float alphaScale) {
        alphaScale = Mth.clamp(alphaScale, 0.0F, 1.0F);
        // Only the top byte is scaled and RGB is kept; e.g. alpha 224 at scale 0.5 becomes 112.
        int alpha = (color >>> 24) & 0xFF;
        int scaledAlpha = Mth.clamp(Math.round(alpha * alphaScale), 0, 255);
        return (scaledAlpha << 24) | (color & 0x00FFFFFF);
    }

    private static int lerpArgb(int from, int to, float t) {
        t = Mth.clamp(t, 0.0F, 1.0F);
        int fromA = (from >>> 24) & 0xFF;
        int fromR = (from >>> 16) & 0xFF;
        int fromG = (from >>> 8) & 0xFF;
        int fromB = from & 0xFF;
        int toA = (to >>> 24) & 0xFF;
        int toR = (to >>> 16) & 0xFF;
        int toG = (to >>> 8) & 0xFF;
        int toB = to & 0xFF;
        // Each channel is interpolated separately and rounded; e.g. alpha 24 to 36 at t 0.5 gives
        // 30.
        int outA = fromA + Math.round((toA - fromA) * t);
        int outR = fromR + Math.round((toR - fromR) * t);
        int outG = fromG + Math.round((toG - fromG) * t);
        int outB = fromB + Math.round((toB - fromB) * t);
        return (outA << 24) | (outR << 16) | (outG << 8) | outB;
    }

    private static void drawDropdownCaret(GuiGraphics guiGraphics, int x, int y, int w, int h, boolean active, float openAmount) {
        if (guiGraphics == null || w <= 0 || h <= 0) return;

        openAmount = Mth.clamp(openAmount, 0.0F, 1.0F);

        // Inactive carets use a fixed colour; active ones tint up to 30% toward the accent as the
        // menu opens.
        int caret = active ? lerpArgb(0xCCFFFFFF, 0xFF4C9AFF, openAmount * 0.30F) : 0x55FFFFFF;

        int cx = x + (w / 2);
        // Drops the caret by one pixel when fully open, since 0.6 rounds to 1.
        int cy = y + (h / 2) + Math.round(openAmount * 0.6F);

        // Three rows of width 6, 4 and 2 stacked downward form a small down-pointing triangle.
        drawCaretRow(guiGraphics, cx, cy - 1, 6, caret);
        drawCaretRow(guiGraphics, cx, cy, 4, caret);
        drawCaretRow(guiGraphics, cx, cy + 1, 2, caret);
    }

    private static void drawCaretRow(GuiGraphics guiGraphics, int centerX, int y, int width, int color) {
        // Rows are at least 2 wide and start half their width left of the centre; e.g. width 6 at
        // centre 50 fills 47 to 53.
        int rowWidth = Math.max(2, width);
        int left = centerX - rowWidth / 2;
        guiGraphics.fill(left, y, left + rowWidth, y + 1, color);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        // Narrates the selected option's label as the title and, when descriptions are set, its
        // description as a hint; the header override is not narrated.
        narrationElementOutput.add(NarratedElementType.TITLE, Component.literal(labelFor(value)));
        if (describer != null) narrationElementOutput.add(NarratedElementType.HINT, Component.literal(descriptionFor(value)));
    }
}
