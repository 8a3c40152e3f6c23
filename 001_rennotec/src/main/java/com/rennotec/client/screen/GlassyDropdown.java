/*
 * Implements a dropdown whose closed header draws in the widget's own render pass, while its open
 * list lives in static fields shared by every instance, so only one list can be open at a time.
 * The host screen must pass clicks to handleGlobalClick and wheel events to handleGlobalScroll,
 * and call renderGlobalMenu after its other widgets. A click on the header toggles the list
 * through setOpenMenu, and a click on a row stores that value and passes it to onChanged.
 * tickMenuAnimation advances menuVisualProgress by wall-clock time, and renderedMenu keeps a
 * closing list drawable until progress reaches zero.
 */
package com.rennotec.client.screen;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3532;
import net.minecraft.class_6381;
import net.minecraft.class_6382;

/**
 * A reusable, glassy dropdown widget
 * (dark translucent panel, white/grey borders and selection tint).
 *
 * - Closed: a "glassy" button with current value, dark translucent background and subtle border.
 * - Open: a floating list beneath, drawn by the host screen through renderGlobalMenu.
 * - Selection: clicking a row immediately triggers onChanged.accept(newValue).
 */
@Environment(EnvType.CLIENT)
public final class GlassyDropdown<T> extends class_339 {

    /**
     * Selects the header drawing branch in method_48579; any value other than EMBEDDED_ROW gets
     * the bordered button layout.
     */
    @Environment(EnvType.CLIENT)
    public enum Style {
        DEFAULT,
        /**
         * Draws a row background through WwUiStyle and puts the caret in a separate segment 26
         * pixels wide at the right edge.
         */
        EMBEDDED_ROW
    }

    // Currently open menu and the menu still being drawn while the close animation runs.
    private static OpenMenu<?> openMenu = null;
    private static OpenMenu<?> renderedMenu = null;

    /**
     * Animation position from 0 (closed) to 1 (open); tickMenuAnimation advances it linearly and
     * easedMenuProgress shapes it before drawing.
     */
    private static float menuVisualProgress = 0f;
    /**
     * Wall-clock time of the last animation tick; -1 means no tick yet, so the next tick measures
     * a zero step instead of a huge one.
     */
    private static long menuAnimLastMillis = -1L;
    /**
     * A full open takes 150 ms, so a 30 ms gap between ticks adds 30 / 150 = 0.2 to the progress.
     */
    private static final float MENU_OPEN_MS = 150f;
    private static final float MENU_CLOSE_MS = 110f;

    // Set while the header label is being computed; exposed through isRenderingHeader().
    private static boolean renderingHeader = false;

    /**
     * Never null: the constructors and setValues replace null with an empty list, and an empty
     * list keeps openMenu from opening.
     */
    private List<T> values;
    private final Consumer<T> onChanged;
    private final Function<T, String> labeler;
    private final Function<T, class_1799> iconer;
    private final Style style;
    /**
     * May hold a value that is not in values; the row that equals it by equals is highlighted as
     * selected.
     */
    private T value;
    /**
     * Optional; when set, a left double-click on the header runs it instead of toggling the list.
     */
    private Runnable headerDoubleClickHandler;
    private boolean showHeaderIcon = true;
    /**
     * Either null or a non-blank string; when present it replaces the header text, and re-picking
     * the current value then still fires onChanged.
     */
    private String headerLabelOverride;

    /**
     * Returns this so the call can be chained after construction.
     */
    public GlassyDropdown<T> onHeaderDoubleClick(Runnable headerDoubleClickHandler) {
        this.headerDoubleClickHandler = headerDoubleClickHandler;
        return this;
    }

    public GlassyDropdown<T> showHeaderIcon(boolean showHeaderIcon) {
        this.showHeaderIcon = showHeaderIcon;
        return this;
    }

    // Snapshot of a floating menu: owner, anchor position, width, row height and scroll offset.
    @Environment(EnvType.CLIENT)
    private record OpenMenu<T>(GlassyDropdown<T> owner, int x, int y, int w, int rowH, int scrollRow) {}

    /**
     * Shorthand with no icon function and the DEFAULT style.
     */
    public GlassyDropdown(final int x, final int y, final int w, final int h,
                          final List<T> values, final T initialValue,
                          final Function<T, String> labeler, final Consumer<T> onChanged) {
        this(x, y, w, h, values, initialValue, labeler, null, onChanged, Style.DEFAULT);
    }

    public GlassyDropdown(final int x, final int y, final int w, final int h,
                          final List<T> values, final T initialValue,
                          final Function<T, String> labeler, final Consumer<T> onChanged, final Style style) {
        this(x, y, w, h, values, initialValue, labeler, null, onChanged, style);
    }

    public GlassyDropdown(final int x, final int y, final int w, final int h,
                          final List<T> values, final T initialValue,
                          final Function<T, String> labeler,
                          final Function<T, class_1799> iconer,
                          final Consumer<T> onChanged) {
        this(x, y, w, h, values, initialValue, labeler, iconer, onChanged, Style.DEFAULT);
    }

    /**
     * Full constructor that the others delegate to; null values, labeler and style get defaults,
     * while a null iconer or onChanged turns off icons or change notification.
     */
    public GlassyDropdown(final int x, final int y, final int w, final int h,
                          final List<T> values, final T initialValue,
                          final Function<T, String> labeler,
                          final Function<T, class_1799> iconer,
                          final Consumer<T> onChanged, final Style style) {
        // The base widget gets an empty message; the header text is drawn directly from labelFor
        // instead.
        super(x, y, w, h, class_2561.method_43473());
        this.values = values != null ? values : List.of();
        this.value = initialValue;
        // The fallback labeler uses toString and gives an empty string for a null value.
        this.labeler = labeler != null ? labeler : v -> v != null ? v.toString() : "";
        this.iconer = iconer;
        this.onChanged = onChanged;
        this.style = style != null ? style : Style.DEFAULT;
    }

    public T getValue() {
        return value;
    }

    /**
     * Sets the value without notice: onChanged is not called here, only a row click calls it.
     */
    public void setValue(final T value) {
        this.value = value;
    }

    /**
     * Blank strings count as no override, so the header goes back to showing labelFor(value).
     */
    public void setHeaderLabelOverride(final String label) {
        this.headerLabelOverride = label == null || label.isBlank() ? null : label;
    }

    /**
     * Refresh the selectable values without recreating the widget.
     * If the list changed and this dropdown's menu is open, the menu is closed.
     */
    public void setValues(final List<T> values) {
        final List<T> next = values != null ? values : List.of();
        // Lists are compared by equals, so passing an equal but distinct list keeps the menu open
        // with its scroll position unchanged.
        if (java.util.Objects.equals(this.values, next)) {
            return;
        }
        this.values = next;
        // Only this dropdown's own list is closed, at once and without animation, because its rows
        // and scroll offset may no longer fit the new list.
        if (openMenu != null && openMenu.owner == this) {
            closeAnyMenu();
        }
    }

    /**
     * True only while a header label is being computed, so a labeler can return different text for
     * the header than for the rows.
     */
    public static boolean isRenderingHeader() {
        return renderingHeader;
    }

    /**
     * Turns a null from the labeler into an empty string, so drawing and width measurement always
     * get a string.
     */
    private String labelFor(final T v) {
        final String s = labeler.apply(v);
        return s != null ? s : "";
    }

    @SuppressWarnings("null")
    private class_1799 iconFor(final T v) {
        // Any exception or empty stack from the icon function counts as no icon, so drawing and
        // width code only have to check for null.
        if (iconer == null) {return null;}
        try {
            final class_1799 stack = iconer.apply(v);
            return stack == null || stack.method_7960() ? null : stack;
        } catch (final Exception ignored) {
            return null;
        }
    }

    private boolean isMenuOpen() {
        return openMenu != null && openMenu.owner == this;
    }

    /**
     * Opens the floating menu anchored under this button.
     */
    private void openMenu() {
        // The list does not open when either base flag field_22763 or field_22764 is unset, or
        // when there is nothing to choose.
        if (!field_22763 || !field_22764 || values.isEmpty()) {return;}
        // Rows are at least 14 pixels tall and otherwise match the header height; the list is
        // anchored 2 pixels below the header with scroll offset 0. Example: a 20-pixel header at y
        // 40 gives rowH 20 and menu y 62.
        final int rowH = Math.max(14, method_25364());
        // Passing true restarts the animation from 0, and because openMenu is shared this replaces
        // any other dropdown's open list.
        setOpenMenu(new OpenMenu<>(this, method_46426(), method_46427() + method_25364() + 2, method_25368(), rowH, 0), true);
    }

    /**
     * Closes this dropdown's floating menu if it is the currently-open menu owner.
     */
    private void closeMenu() {
        if (isMenuOpen()) {
            closeOpenMenuWithAnimationSetting();
        }
    }

    /**
     * Lets host screens skip or reroute input while any dropdown's list is open.
     */
    public static boolean isAnyMenuOpen() {
        return openMenu != null;
    }

    /**
     * Clears all shared menu state at once with no closing animation; the next tick then starts
     * timing afresh.
     */
    public static void closeAnyMenu() {
        openMenu = null;
        renderedMenu = null;
        menuVisualProgress = 0f;
        menuAnimLastMillis = -1L;
    }

    @Override
    public boolean method_25402(final class_11909 button, final boolean doubleClick) {
        // A null event is ignored and not consumed.
        if (button == null) {return false;}
        // Clicks are ignored and not consumed while either base flag field_22763 or field_22764 is
        // unset.
        if (!field_22763 || !field_22764) {return false;}
        // Only a click where method_74245 returns 0 and that falls inside the header bounds is
        // handled here; every other click goes to the base widget.
        if (button.method_74245() == 0 && method_25405(button.comp_4798(), button.comp_4799())) {
            // A double click with a handler set closes this list first, so the handler runs with
            // no menu open.
            if (doubleClick && headerDoubleClickHandler != null) {
                if (isMenuOpen()) {
                    closeMenu();
                }
                headerDoubleClickHandler.run();
                return true;
            }
            // A single click toggles; the global click pass returns false for header clicks, so
            // this toggle is not undone within the same click.
            if (isMenuOpen()) {
                closeMenu();
            } else {
                openMenu();
            }
            return true;
        }
        return super.method_25402(button, doubleClick);
    }

    /**
     * Called by the host screen's mouseClicked when clicking anywhere. If an open menu exists,
     * attempt to select a value if clicked inside the menu; otherwise close the menu.
     *
     * @return true if the click was consumed by the dropdown menu
     */
    @SuppressWarnings("null")
    public static boolean handleGlobalClick(final class_11909 button) {
        // Nothing is consumed when no list is open, so the host screen handles the click normally.
        if (openMenu == null) {return false;}
        if (button == null) {return false;}
        // Advances the animation first, so the slide offset used for hit testing matches what was
        // just drawn.
        tickMenuAnimation();
        // Any button other than 0 closes the list and is consumed, even when it lands over a row.
        if (button.method_74245() != 0) {
            closeOpenMenuWithAnimationSetting();
            return true;
        }

        // The wildcard is cast to Object so the owner's fields can be read and values passed to
        // onChanged without knowing the element type.
        @SuppressWarnings("unchecked")
        final OpenMenu<Object> menu = (OpenMenu<Object>) openMenu;
        final GlassyDropdown<Object> owner = menu.owner;
        if (owner == null) {
            // Owner is gone. Clear the open menu and ignore the click.
            closeAnyMenu();
            return false;
        }
        final double mx = button.comp_4798();
        final double my = button.comp_4799();
        // Hit testing uses the clamped left edge, the widened width and the slid top, the same
        // geometry renderGlobalMenu draws with.
        final int menuX = menuLeft(menu);
        final int menuY = renderedMenuTop(menu);
        final int menuW = menuWidth(menu);
        final int menuH = menuHeight(menu);
        final boolean overField = owner.method_25405(mx, my);
        // Edges count as inside because every comparison is inclusive.
        final boolean overMenu = mx >= menuX && mx <= menuX + menuW && my >= menuY && my <= menuY + menuH;

        if (!overField && !overMenu) {
            // Close on outside click and consume it.
            closeOpenMenuWithAnimationSetting();
            return true;
        }

        // Let the field manage the toggle itself. This prevents the global click pass from
        // closing and reopening the same menu in one click.
        if (!overMenu) {
            return false;
        }

        // Rows start 3 pixels below the top edge. Example: top 50, rowH 14 and a click at y 70
        // give (70 - 50 - 3) / 14 = 1.2, truncated to row 1, which is item scrollRow + 1.
        final int visible = menuVisibleRows(menu);
        final int rowIndex = (int) ((my - menuY - 3) / (double) menu.rowH);
        // Clicks in the top or bottom padding fall outside the row range and are consumed without
        // closing the list.
        if (rowIndex < 0 || rowIndex >= visible) {
            return true;
        }
        final int idx = menu.scrollRow + rowIndex;
        if (idx < 0 || idx >= owner.values.size()) {
            return true;
        }
        final Object chosen = owner.values.get(idx);
        // onChanged fires only on a real change, or on any pick while a header override is set.
        if (!Objects.equals(chosen, owner.value) || owner.headerLabelOverride != null) {
            owner.value = chosen;
            if (owner.onChanged != null) {owner.onChanged.accept(chosen);}
        }
        // The list closes after any row pick, whether or not the value changed.
        closeOpenMenuWithAnimationSetting();
        return true;
    }

    /**
     * Mouse wheel support for dropdown menus. Scrolling over the open list changes the visible row window;
     * scrolling elsewhere closes the menu. The selected value is not changed by scrolling.
     */
    public static boolean handleGlobalScroll(final double mouseX, final double mouseY, final double deltaY) {
        // Wheel events pass through untouched when no list is open.
        if (openMenu == null) {return false;}
        tickMenuAnimation();

        @SuppressWarnings("unchecked")
        final OpenMenu<Object> menu = (OpenMenu<Object>) openMenu;
        final GlassyDropdown<Object> owner = menu.owner;
        // A menu with no owner is cleared and the wheel event is still consumed.
        if (owner == null) {
            closeAnyMenu();
            return true;
        }

        final int menuX = menuLeft(menu);
        final int menuY = renderedMenuTop(menu);
        final int menuW = menuWidth(menu);
        final int menuH = menuHeight(menu);
        final boolean overMenu = mouseX >= menuX && mouseX <= menuX + menuW
                && mouseY >= menuY && mouseY <= menuY + menuH;
        if (!overMenu) {
            // Wheel outside the list closes the menu without selecting; the scroll is consumed.
            closeOpenMenuWithAnimationSetting();
            return true;
        }

        final int visible = menuVisibleRows(menu);
        // Scrolling is clamped so the last window still fills every visible row. Example: 25
        // values and 10 visible rows give maxRow 15; each event moves scrollRow by exactly one, up
        // for positive deltaY and down for negative, whatever its size.
        final int maxRow = Math.max(0, owner.values.size() - visible);
        final int next = class_3532.method_15340(menu.scrollRow - (int) Math.signum(deltaY), 0, maxRow);
        // Records are immutable, so a new snapshot replaces the old one; false keeps the animation
        // progress rather than restarting it.
        setOpenMenu(new OpenMenu<>(owner, menu.x, menu.y, menu.w, menu.rowH, next), false);
        return true;
    }

    /**
     * Static renderer for the active dropdown menu so it can draw over other widgets (e.g., next rows).
     */
    public static void renderGlobalMenu(final class_332 gg, final int mouseX, final int mouseY) {
        // Ticking here on each frame drives the animation; with neither an open nor a closing
        // list, nothing is drawn.
        tickMenuAnimation();
        if (openMenu == null && renderedMenu == null) {return;}
        gg.method_51448().pushMatrix();
        @SuppressWarnings("unchecked")
        final OpenMenu<Object> menu = (OpenMenu<Object>) (openMenu != null ? openMenu : renderedMenu);
        final GlassyDropdown<Object> owner = menu.owner;
        if (owner == null) {
            // Resets the shared state directly and pops the pushed matrix, so the matrix stack
            // stays balanced on this early exit.
            openMenu = null;
            renderedMenu = null;
            menuVisualProgress = 0f;
            gg.method_51448().popMatrix();
            return;
        }

        final int x = menuLeft(menu);
        final int y = menuTop(menu);
        final int w = menuWidth(menu);
        final int h = menuHeight(menu);
        final float reveal = easedMenuProgress();
        // A fully closed animation draws nothing, though renderedMenu may stay set until the next
        // tick clears it.
        if (reveal <= 0.001f) {
            gg.method_51448().popMatrix();
            return;
        }

        // While opening, the whole list is shifted up by as much as 4 pixels; the mouse is shifted
        // by the same amount so hover matches the drawn rows.
        final float slideY = currentMenuSlideY();
        final double hoverMouseY = mouseY - slideY;
        gg.method_51448().translate(0, slideY);
        // The alphas of the background, top highlight and border are scaled by reveal, so the
        // panel fades in as it slides.
        gg.method_25294(x, y, x + w, y + h, multiplyAlpha(0xE0101010, 0.76f + 0.24f * reveal));
        gg.method_25294(x + 1, y + 1, x + w - 1, y + 2, multiplyAlpha(0x30FFFFFF, 0.45f + 0.35f * reveal));
        gg.method_73198(x, y, w, h, multiplyAlpha(0x55FFFFFF, 0.65f + 0.35f * reveal));

        final net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        // Centres text vertically in each row; a row shorter than the font height gets no padding.
        final int textYPad = Math.max(0, (menu.rowH - mc.field_1772.field_2000) / 2);
        final int visible = menuVisibleRows(menu);
        int rowY = y + 3;
        for (int i = 0; i < visible; i++) {
            final int idx = menu.scrollRow + i;
            if (idx < 0 || idx >= owner.values.size()) {break;}
            final Object v = owner.values.get(idx);
            // Hover spans the full menu width and uses the slide-corrected mouse position.
            final boolean hovered = mouseX >= x && mouseX <= x + w && hoverMouseY >= rowY && hoverMouseY <= rowY + menu.rowH;
            final boolean selected = java.util.Objects.equals(v, owner.value);
            // The selected row gets a tint and a 2-pixel accent bar on its left; the hover tint
            // appears only on other rows.
            if (selected) {
                gg.method_25294(x + 1, rowY, x + w - 1, rowY + menu.rowH, multiplyAlpha(0x22335368, 0.6f + 0.4f * reveal));
                gg.method_25294(x + 1, rowY, x + 3, rowY + menu.rowH, multiplyAlpha(0xFF4C9AFF, 0.8f + 0.2f * reveal));
            } else if (hovered) {
                gg.method_25294(x + 1, rowY, x + w - 1, rowY + menu.rowH, multiplyAlpha(0x1FFFFFFF, 0.55f + 0.45f * reveal));
            }
            final class_1799 icon = owner.iconFor(v);
            int textX = x + 8;
            // Rows with an icon draw it 16 pixels square at x + 4 and push the text to x + 24;
            // rows without one start their text at x + 8.
            if (icon != null) {
                try {
                    gg.method_51427(icon, x + 4, rowY + ((menu.rowH - 16) / 2));
                } catch (Exception ignored) {
                    // Ignore icon rendering failures to keep dropdown functional.
                }
                textX = x + 24;
            }
            final String text = owner.labelFor(v);
            gg.method_51439(mc.field_1772, class_2561.method_43470(text), textX, rowY + textYPad, multiplyAlpha(0xFFEAEAEA, 0.55f + 0.45f * reveal), false);
            rowY += menu.rowH;
        }

        // Slim scroll indicator, only drawn when the option list needs scrolling.
        if (owner.values.size() > visible) {
            // Example: 10 visible rows of 25 values with rowH 14 give a height of 146 and a track
            // of 142; the thumb is round(142 × 10 / 25) = 57 (never under 18), and at scrollRow 15
            // it sits 85 pixels down, at the track bottom.
            final int trackX = x + w - 4;
            final int trackY0 = y + 2;
            final int trackY1 = y + h - 2;
            final int trackH = trackY1 - trackY0;
            final int thumbH = Math.max(18, (int) Math.round(trackH * (visible / (double) owner.values.size())));
            // maxRow is kept at least 1, so the division below is never by zero.
            final int maxRow = Math.max(1, owner.values.size() - visible);
            final int thumbY = trackY0 + (int) Math.round((trackH - thumbH) * (menu.scrollRow / (double) maxRow));
            gg.method_25294(trackX, trackY0, trackX + 2, trackY1, multiplyAlpha(0x3FFFFFFF, 0.4f + 0.25f * reveal));
            gg.method_25294(trackX, thumbY, trackX + 2, thumbY + thumbH, multiplyAlpha(0xB0FFFFFF, 0.6f + 0.4f * reveal));
        }
        gg.method_51448().popMatrix();
    }

    /**
     * At most 10 rows are shown; shorter lists show every row and need no scrolling.
     */
    private static int menuVisibleRows(final OpenMenu<?> menu) {
        // Default to showing up to 10 rows; the scroll window can be repositioned.
        final int max = 10;
        final GlassyDropdown<?> owner = menu.owner;
        final int size = owner != null ? owner.values.size() : 0;
        return Math.min(max, size);
    }

    @SuppressWarnings("null")
    private static int menuWidth(final OpenMenu<?> menu) {
        final GlassyDropdown<?> owner = menu.owner;
        if (owner == null) {return menu.w;}
        @SuppressWarnings("unchecked")
        final GlassyDropdown<Object> typed = (GlassyDropdown<Object>) owner;
        final net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        int w = menu.w;
        // The menu widens to fit the longest label plus 16 pixels of padding, and 20 more for a
        // row with an icon, but it is never narrower than the header.
        for (final Object v : owner.values) {
            final String s = typed.labelFor(v);
            final int extra = typed.iconFor(v) != null ? 20 : 0; // icon + padding
            w = Math.max(w, mc.field_1772.method_1727(s) + 16 + extra);
        }
        return Math.max(menu.w, w);
    }

    /**
     * Height adds 3 pixels of padding above and below the visible rows: 10 rows of 14 give 146.
     */
    private static int menuHeight(final OpenMenu<?> menu) {
        return 6 + menuVisibleRows(menu) * menu.rowH;
    }

    /**
     * Keeps the menu on screen horizontally with a 2-pixel margin, using the current screen's
     * width, or the method_22683().method_4486() width when no screen is set. Example: a screen
     * width of 320 and a menu width of 100 limit the left edge to between 2 and 218.
     */
    private static int menuLeft(final OpenMenu<?> menu) {
        final int menuW = menuWidth(menu);
        final net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        final int screenW = mc.field_1755 != null ? mc.field_1755.field_22789 : mc.method_22683().method_4486();
        final int maxLeft = Math.max(0, screenW - menuW - 2);
        return class_3532.method_15340(menu.x, 2, maxLeft);
    }

    private static int menuTop(final OpenMenu<?> menu) {
        return menu.y;
    }

    /**
     * Adds the animation slide so that click and scroll hit tests line up with the translated
     * drawing.
     */
    private static int renderedMenuTop(final OpenMenu<?> menu) {
        return Math.round(menuTop(menu) + currentMenuSlideY());
    }

    @Override
    protected void method_48579(final class_332 gg, final int mouseX, final int mouseY, final float partial) {
        // Closed button visuals
        final int x = method_46426();
        final int y = method_46427();
        final int w = method_25368();
        final int h = method_25364();
        // visualOpenAmount stays above zero while this dropdown's list is opening or closing, and
        // it tints the header and caret toward the open colours.
        final float openVisual = visualOpenAmount(this);

        // The embedded style returns early after drawing its own layout; the code after this block
        // is the default style.
        if (style == Style.EMBEDDED_ROW) {
            WwUiStyle.drawRowBackground(gg, x, y, w, h, field_22762, openVisual > 0f, field_22763);
            gg.method_25294(x, y, x + w, y + h, field_22763 ? 0x26000000 : 0x18000000);
            gg.method_73198(x, y, w, h, field_22763 ? 0x35FFFFFF : 0x20FFFFFF);

            final class_310 mc = class_310.method_1551();
            final class_1799 icon = showHeaderIcon ? iconFor(value) : null;
            final int iconPad = icon != null ? 18 : 0;
            if (icon != null) {
                try {
                    gg.method_51427(icon, x + 10, y + ((h - 16) / 2));
                } catch (Exception ignored) {
                    // Ignore icon rendering failures to keep the label usable.
                }
            }

            // The flag brackets only the labeler call, so isRenderingHeader() is true during the
            // header label and false for row labels.
            renderingHeader = true;
            String label = headerLabelOverride != null ? headerLabelOverride : labelFor(value);
            renderingHeader = false;

            final int labelX = x + 10 + iconPad;
            final int segW = 26;
            final int segX = x + w - segW;
            // Text may run only up to 6 pixels before the caret segment, less a further 8 of
            // margin. Example: x 0, w 200 and no icon give segX 174, hardRight 168, labelX 10 and
            // maxW 150.
            final int hardRight = segX - 6;
            // Truncate the value text so it cannot cross into the separated triangle segment.
            final int maxW = Math.max(0, hardRight - labelX - 8);
            // Truncation happens only when the ellipsis itself fits; otherwise the full label is
            // drawn.
            if (mc.field_1772.method_1727(label) > maxW && maxW > mc.field_1772.method_1727("...")) {
                label = mc.field_1772.method_27523(label, maxW - mc.field_1772.method_1727("...")) + "...";
            }

            // The fill and top highlight of the caret segment shift toward the open colours as the
            // list opens.
            gg.method_25294(segX, y, x + w, y + h, lerpArgb(0x18000000, 0x244C9AFF, openVisual * 0.55f));
            gg.method_25294(segX + 1, y + 1, x + w - 1, y + 2, lerpArgb(0x18FFFFFF, 0x32FFFFFF, openVisual * 0.40f));
            drawDropdownCaret(gg, segX, y, segW, h, field_22763, openVisual);

            final int textY = y + Math.max(0, (h - mc.field_1772.field_2000) / 2);
            gg.method_51439(mc.field_1772, class_2561.method_43470(label), labelX, textY, field_22763 ? 0xFFEAEAEA : 0xFF8FA0B3, false);
            return;
        }

        // The background depends on field_22763 and field_22762; the border brightens only when
        // both are set.
        final int bg = !field_22763 ? 0x20101010 : (field_22762 ? 0x50222222 : 0x40181818);
        int border = (field_22762 && field_22763) ? 0x55FFFFFF : 0x30FFFFFF;
        // Opening blends the background up to 28% and the border up to 65% of the way toward the
        // open colours.
        final int bgOpen = lerpArgb(bg, 0x70303030, openVisual * 0.28f);
        border = lerpArgb(border, 0x804C9AFF, openVisual * 0.65f);
        gg.method_25294(x, y, x + w, y + h, bgOpen);
        gg.method_73198(x, y, w, h, border);

        final net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        final class_1799 icon = showHeaderIcon ? iconFor(value) : null;
        final int iconPad = icon != null ? 18 : 0;
        if (icon != null) {
            try {
                gg.method_51427(icon, x + 4, y + (h - 16) / 2);
            } catch (Exception ignored) {
                // Ignore icon rendering failures so dropdowns stay functional.
            }
        }
        renderingHeader = true;
        String label = headerLabelOverride != null ? headerLabelOverride : labelFor(value);
        renderingHeader = false;
        final int textW = mc.field_1772.method_1727(label);
        // Clamp to available width with an ellipsis
        final int reservedRight = 18; // space for caret
        // The width left after 6 pixels of left padding, 18 for the caret and the icon space.
        // Example: w 120 with an icon gives 120 - 6 - 18 - 18 = 78.
        final int maxW = Math.max(0, w - 6 - reservedRight - iconPad);
        if (textW > maxW && maxW > mc.field_1772.method_1727("…")) {
            label = mc.field_1772.method_27523(label, maxW - mc.field_1772.method_1727("…")) + "…";
        }
        final int textY = y + Math.max(0, (h - mc.field_1772.field_2000) / 2);
        gg.method_51439(mc.field_1772, class_2561.method_43470(label), x + 6 + iconPad, textY, field_22763 ? 0xFFEAEAEA : 0xFF8FA0B3, false);

        // Dropdown caret: always visible; tinted when open.
        drawDropdownCaret(gg, x + w - 13, y, 10, h, field_22763, openVisual);
    }

    /**
     * A non-null menu also becomes the rendered one; restarting sets progress to 0, or to 1
     * without animations, and the timestamp is reset so the next tick measures from now.
     */
    private static void setOpenMenu(final OpenMenu<?> menu, final boolean restarting) {
        openMenu = menu;
        if (menu != null) {
            renderedMenu = menu;
        }
        if (restarting) {
            menuVisualProgress = WwAnimations.enabled() ? 0f : 1f;
        }
        menuAnimLastMillis = System.currentTimeMillis();
    }

    /**
     * Closes with an animation or at once, depending on WwAnimations.enabled().
     */
    private static void closeOpenMenuWithAnimationSetting() {
        if (WwAnimations.enabled()) {
            animateCloseMenu();
        } else {
            closeAnyMenu();
        }
    }

    private static void animateCloseMenu() {
        // Keeps the drawn list, or the open one if none is drawn, visible while progress decays;
        // timing restarts so the first decay step is not inflated.
        if (renderedMenu == null) {
            renderedMenu = openMenu;
        }
        openMenu = null;
        menuAnimLastMillis = System.currentTimeMillis();
    }

    /**
     * Each call measures only the time since the previous call, so calling it from input handlers
     * as well as on every frame does not speed the animation up.
     */
    private static void tickMenuAnimation() {
        final long now = System.currentTimeMillis();
        if (menuAnimLastMillis < 0L) {
            menuAnimLastMillis = now;
        }
        // A clock that goes backwards yields a zero step.
        final float deltaMs = Math.max(0L, now - menuAnimLastMillis);
        menuAnimLastMillis = now;

        final float target = openMenu != null ? 1f : 0f;
        // Without animations, progress snaps to its target and the rendered list simply follows
        // the open one.
        if (!WwAnimations.enabled()) {
            menuVisualProgress = target;
            if (openMenu != null) {
                renderedMenu = openMenu;
            } else {
                renderedMenu = null;
            }
            return;
        }

        // Closing uses its own shorter duration, and each step is clamped so it never overshoots
        // the target.
        final float duration = target > menuVisualProgress ? MENU_OPEN_MS : MENU_CLOSE_MS;
        if (duration <= 0f) {
            menuVisualProgress = target;
        } else if (target > menuVisualProgress) {
            menuVisualProgress = Math.min(target, menuVisualProgress + deltaMs / duration);
        } else if (target < menuVisualProgress) {
            menuVisualProgress = Math.max(target, menuVisualProgress - deltaMs / duration);
        }

        if (openMenu != null) {
            renderedMenu = openMenu;
        } else if (menuVisualProgress <= 0.001f) {
            renderedMenu = null;
            menuVisualProgress = 0f;
        }
    }

    /**
     * Returns the eased progress for the dropdown that owns the open or closing list, and 0 for
     * every other dropdown.
     */
    private static float visualOpenAmount(final GlassyDropdown<?> dropdown) {
        if (openMenu != null && openMenu.owner == dropdown) {
            return easedMenuProgress();
        }
        if (renderedMenu != null && renderedMenu.owner == dropdown) {
            return easedMenuProgress();
        }
        return 0f;
    }

    /**
     * Cubic ease-out with a fast start and a slow finish. Example: a linear progress of 0.5 gives
     * 1 - 0.5³ = 0.875.
     */
    private static float easedMenuProgress() {
        final float t = class_3532.method_15363(menuVisualProgress, 0f, 1f);
        final float inv = 1f - t;
        return 1f - inv * inv * inv;
    }

    /**
     * Vertical offset running from -4 when closed to 0 when fully open; at an eased progress of
     * 0.875 it is -0.5.
     */
    private static float currentMenuSlideY() {
        return (1f - easedMenuProgress()) * -4f;
    }

    /**
     * Scales only the alpha byte and keeps the colour bytes. Example: alpha 200 with scale 0.5
     * gives 100; a scale outside 0 to 1 is clamped first.
     */
    private static int multiplyAlpha(final int color, final float alphaScale) {
        final float scale = class_3532.method_15363(alphaScale, 0f, 1f);
        final int alpha = color >>> 24 & 0xFF;
        final int scaledAlpha = class_3532.method_15340(Math.round(alpha * scale), 0, 255);
        return scaledAlpha << 24 | color & 0x00FFFFFF;
    }

    /**
     * Blends each ARGB channel separately. Example: a channel going from 0 to 200 at t 0.25
     * becomes 50.
     */
    private static int lerpArgb(final int from, final int to, final float t) {
        final float clamped = class_3532.method_15363(t, 0f, 1f);
        final int fromA = from >>> 24 & 0xFF;
        final int fromR = from >>> 16 & 0xFF;
        final int fromG = from >>> 8 & 0xFF;
        final int fromB = from & 0xFF;
        final int toA = to >>> 24 & 0xFF;
        final int toR = to >>> 16 & 0xFF;
        final int toG = to >>> 8 & 0xFF;
        final int toB = to & 0xFF;
        final int outA = fromA + Math.round((toA - fromA) * clamped);
        final int outR = fromR + Math.round((toR - fromR) * clamped);
        final int outG = fromG + Math.round((toG - fromG) * clamped);
        final int outB = fromB + Math.round((toB - fromB) * clamped);
        return outA << 24 | outR << 16 | outG << 8 | outB;
    }

    /**
     * Draws a small down-pointing triangle glyph as stacked pixel rows.
     */
    private static void drawDropdownCaret(final class_332 gg, final int x, final int y, final int w, final int h,
                                          final boolean active, final float openAmount) {
        if (gg == null || w <= 0 || h <= 0) {return;}
        final float open = class_3532.method_15363(openAmount, 0f, 1f);
        // An inactive caret uses a fixed colour and ignores the open amount; an active one shifts
        // part of the way toward the accent colour as the list opens.
        final int caret = active ? lerpArgb(0xCCFFFFFF, 0xFF4C9AFF, open * 0.30f) : 0x55FFFFFF;
        final int cx = x + w / 2;
        // Opening nudges the caret down by at most 1 pixel, since 0.6 rounds to 1.
        final int cy = y + h / 2 + Math.round(open * 0.6f);

        // Pixel grid equivalent to x=-3..3, y=-1..1.
        drawCaretRow(gg, cx, cy - 1, 6, caret);
        // Each row is 2 pixels narrower than the one above it and centred on cx, tapering to a
        // 2-pixel tip.
        drawCaretRow(gg, cx, cy, 4, caret);
        drawCaretRow(gg, cx, cy + 1, 2, caret);
    }

    private static void drawCaretRow(final class_332 gg, final int centerX, final int y, final int width,
                                     final int color) {
        // Each row is at least 2 pixels wide and 1 pixel tall, and starts half its width to the
        // left of the centre.
        final int rowWidth = Math.max(2, width);
        final int left = centerX - rowWidth / 2;
        gg.method_25294(left, y, left + rowWidth, y + 1, color);
    }

    @Override
    @SuppressWarnings("null")
    protected void method_47399(final class_6382 narration) {
        // Narration always reads labelFor(value) and ignores any header override.
        narration.method_37034(class_6381.field_33788, class_2561.method_43470(labelFor(value)));
    }
}
