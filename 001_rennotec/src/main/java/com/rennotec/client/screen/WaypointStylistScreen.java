/*
 * Builds a settings screen for waypoint label defaults. A scrollable left column of buttons,
 * sliders and an HSV color picker writes straight into the shared ModConfig. A right column draws
 * sample labels at several distances through the overlay renderer. init loads the config, lays the
 * screen out in scaled units, and adds controls top to bottom, each helper returning the next free
 * y; it then records each column widget's base y so wheel scrolling can shift it. Controls that
 * change which other controls exist call reopenStylist, which replaces the screen so init runs
 * again. Other changes save at once, while color-picker drags are saved after a short pause.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ColorUtil;
import com.rennotec.client.ModConfig;
import com.rennotec.client.UiScale;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointIcons;
import com.rennotec.client.compat.CompatScreen;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.SdlInputCompat;
import com.rennotec.render.WaypointOverlayLabelRenderer;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** Hosted-capable Label Stylist settings page backed by the live config object. */
public final class WaypointStylistScreen extends CompatScreen {
    /**
     * ARGB text and panel colors; the panel and header fills use low alpha so the world or the
     * parent screen shows through unless a hosted popup is being drawn.
     */
    private static final int TEXT_MUTED = 0xFFBFC7D0;
    private static final int TEXT_SUBTLE = 0xFF8FA0B3;
    private static final int PANEL_BG = 0x50000000;
    private static final int HEADER_BG = 0x60000000;
    /**
     * Distances in blocks at which the preview column draws one sample label each, so size and
     * distance styling can be compared across near and far ranges.
     */
    private static final int[] PREVIEW_DISTANCES = new int[] { 10, 50, 200, 1000, 10000, 100_000 };
    private final Screen parent;
    /**
     * Maps widgets to their tooltip lines and draws them after everything else in render.
     */
    private final UiTooltips tooltips = new UiTooltips();

    /**
     * The live config object shared with the rest of the client; every control mutates it directly
     * and then saves.
     */
    private ModConfig cfg;

    /**
     * Single reusable waypoint that renderPreview rewrites every frame (color, label type, name or
     * icon) before handing it to the overlay renderer.
     */
    private final Waypoint previewWaypoint = new Waypoint(
            "stylist_preview",
            BlockPos.ZERO,
            "Sample Waypoint",
            0xFFFFFF,
            "minecraft:grass_block",
            false,
            Waypoint.Type.NORMAL
    );

    /**
     * Current picker color in HSV, with hue in degrees from 0 to 360 and saturation/value from 0
     * to 1. These values are used until restorePreviewColorFromConfig finds a stored non-negative
     * RGB.
     */
    private float previewHueDeg = 210f;
    private float previewS = 0.65f;
    private float previewV = 0.85f;
    /**
     * Set when the picker writes a new color into the config but it has not been saved yet;
     * cleared by maybeSavePreviewColor.
     */
    private boolean previewColorDirty;
    private long lastPreviewColorChangeAtMs;

    /**
     * Panel rectangles in scaled layout units, filled by configureScaledLayout and reused by
     * rendering, hit tests and scrolling.
     */
    private int leftX, leftY, leftW, leftH;
    private int rightX, rightY, rightW, rightH;

    /**
     * Picker geometry. The hue strip has the same height as the square, so hitHue and updateHue
     * reuse hsvSquareSize as its height.
     */
    private int hsvSquareX, hsvSquareY, hsvSquareSize;
    private int hsvHueX, hsvHueY, hsvHueWidth;
    /**
     * Drag mode chosen on mouse press so later drag events keep editing the same control even when
     * the cursor leaves it; both flags are cleared on left-button release.
     */
    private boolean hsvDragSv;
    private boolean hsvDragHue;

    /**
     * Scroll offset in pixels subtracted from every registered widget's base y; kept between 0 and
     * the content height minus the viewport height.
     */
    private double leftScroll;
    private int leftScrollTop;
    private int leftScrollBottom;
    /**
     * Lowest y reached by the column content before scrolling; grows as widgets register and is
     * raised to cover the picker in finalizeLeftScroll.
     */
    private int leftScrollContentBottom;

    /**
     * Unscrolled y of the picker square and hue strip; the current y values are these minus
     * leftScroll.
     */
    private int hsvSquareBaseY;
    private int hsvHueBaseY;

    /**
     * Column widgets with their base y and the visible/active state they had when registered.
     * Identity maps key on the widget instance itself, so two widgets that compare equal still
     * keep separate entries.
     */
    private final List<net.minecraft.client.gui.components.AbstractWidget> leftScrollWidgets = new ArrayList<>();
    private final Map<net.minecraft.client.gui.components.AbstractWidget, Integer> leftScrollBaseYByWidget = new IdentityHashMap<>();
    private final Map<net.minecraft.client.gui.components.AbstractWidget, Boolean> leftScrollDesiredVisible = new IdentityHashMap<>();
    private final Map<net.minecraft.client.gui.components.AbstractWidget, Boolean> leftScrollDesiredActive = new IdentityHashMap<>();
    /**
     * Factor from UiScale that shrinks or grows the whole screen; width, height and incoming mouse
     * coordinates are divided by it, and rendering multiplies the pose by it.
     */
    private float screenScale = 1.0f;

    private int sc(int v) {
        return v;
    }

    private int scCeil(int v) {
        return v;
    }

    /**
     * The parent screen is kept so Back and reopenStylist can return to it or rebuild on top of
     * it.
     */
    public WaypointStylistScreen(Screen parent) {
        super(Component.literal("Label Stylist"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // init can run again on resize, so old widgets and tooltips are dropped before the
        // controls are rebuilt.
        this.clearWidgets();
        this.tooltips.clear();

        // Order matters: the config must be loaded before layout (the menu scale reads it), and
        // layout must be set before scroll state, whose bounds come from leftY and leftH.
        loadConfigForStylist();
        configureScaledLayout(14, 28);
        resetLeftScrollState();

        float ui = 1.0F;
        int x = this.leftX;
        int y = this.leftY;
        int w = this.leftW;
        int h = 20;
        int gap = 6;

        // Each helper places its widgets starting at y and returns the y below them, so sections
        // stack in call order; the final y becomes the scroll content bottom.
        y = addLabelTypeControls(x, y, w, h, gap);
        y = addDistanceAndScaleControls(x, y, w, h, gap);
        y = addColorAndShadowControls(x, y, w, h, gap);
        y = addHsvPickerAndResetControls(x, y, w, h, gap, ui);
        finalizeLeftScroll(y);
        // The footer is added after finalizeLeftScroll and never registered for scrolling, so Back
        // stays fixed at the bottom.
        addFooterControls(14, 28, h, ui);
    }

    /**
     * Gets the shared config, first asking the client to install a fresh ModConfig when none
     * exists. If that still yields null, it falls back to a private instance whose changes would
     * not reach the shared config.
     */
    private void loadConfigForStylist() {
        this.cfg = WaypointsClient.getConfig();
        if (this.cfg == null) {
            WaypointsClient.applyConfig(new ModConfig());
            this.cfg = WaypointsClient.getConfig();
        }
        if (this.cfg == null) {
            this.cfg = new ModConfig();
        }
        restorePreviewColorFromConfig();
    }

    /**
     * Converts the GUI-scaled window size into layout units by dividing by the menu scale, then
     * splits it into two panels. For example, 854x480 at scale 1.0 gives leftW =
     * clamp(round(854*0.42)=359, 320..420) = 359 and leftH = 480-40-28-14 = 398. Then rightX =
     * 14+359+14 = 387 and rightW = 854-387-14 = 453.
     */
    private void configureScaledLayout(int margin, int bottomBarH) {
        Minecraft mc = Minecraft.getInstance();
        this.screenScale = UiScale.menuScaleFactor(mc, this.cfg);
        int actualW = mc.getWindow().getGuiScaledWidth();
        int actualH = mc.getWindow().getGuiScaledHeight();
        // Math.max keeps the size at least 1 even for a tiny window or very large scale.
        this.width = Math.max(1, Math.round(actualW / this.screenScale));
        this.height = Math.max(1, Math.round(actualH / this.screenScale));

        this.leftX = margin;
        this.leftY = 40;
        this.leftW = Math.min(420, Math.max(320, (int) Math.round(this.width * 0.42)));
        this.leftH = this.height - this.leftY - bottomBarH - margin;
        this.rightX = this.leftX + leftW + margin;
        this.rightY = this.leftY;
        this.rightW = this.width - this.rightX - margin;
        this.rightH = this.leftH;
    }

    /**
     * Clears all scroll bookkeeping; the viewport ends 6 pixels above the panel bottom, and the
     * content bottom starts at the top so the first registered widget sets it.
     */
    private void resetLeftScrollState() {
        this.leftScroll = 0;
        this.leftScrollWidgets.clear();
        this.leftScrollBaseYByWidget.clear();
        this.leftScrollDesiredVisible.clear();
        this.leftScrollDesiredActive.clear();
        this.leftScrollTop = this.leftY;
        this.leftScrollBottom = this.leftY + this.leftH - 6;
        this.leftScrollContentBottom = this.leftScrollTop;
    }

    /**
     * Only TEXT, ICON and INITIAL are offered in the cycle. A stored null or NONE is shown and
     * saved as INITIAL, so the button always starts on a value in that list. Changing it reopens
     * the screen because the controls below depend on the type.
     */
    private int addLabelTypeControls(int x, int y, int w, int h, int gap) {
        var labelTypeBuilder = CycleButton.builder((Waypoint.LabelType v) -> Component.literal(switch (v) {
            case NONE -> "None";
            case TEXT -> "Text";
            case ICON -> "Icon";
            case INITIAL -> "Initial";
            case STYLIST -> "Stylist";
        }), this.cfg.defaultLabelType == null || this.cfg.defaultLabelType == Waypoint.LabelType.NONE ? Waypoint.LabelType.INITIAL : this.cfg.defaultLabelType);
        labelTypeBuilder.withValues(List.of(Waypoint.LabelType.TEXT, Waypoint.LabelType.ICON, Waypoint.LabelType.INITIAL));
        CycleButton<Waypoint.LabelType> labelType = labelTypeBuilder.create(
                x, y, w, h,
                Component.literal("Default Label Type"),
                (b, v) -> {
                    this.cfg.defaultLabelType = (v == null || v == Waypoint.LabelType.NONE) ? Waypoint.LabelType.INITIAL : v;
                    saveAfterChange();
                    reopenStylist();
                }
        );
        this.addRenderableWidget(labelType);
        registerLeftScrollWidget(labelType);
        putTip(labelType, "Sets the default label type for newly created waypoints.", "Preview updates live.");
        y += h + gap;
        // Returns the y after the type-specific controls, so the caller sees one continuous stack.
        return addLabelTypeSpecificControls(x, y, w, h, gap);
    }

    /**
     * Adds the controls for the current label type: two toggles for INITIAL, an icon picker button
     * for ICON, and a name field for TEXT. Any other value adds nothing and returns y unchanged.
     */
    private int addLabelTypeSpecificControls(int x, int y, int w, int h, int gap) {
        Waypoint.LabelType ltNow = (this.cfg.defaultLabelType == null || this.cfg.defaultLabelType == Waypoint.LabelType.NONE)
                ? Waypoint.LabelType.INITIAL
                : this.cfg.defaultLabelType;
        if (ltNow == Waypoint.LabelType.INITIAL) {
            // These toggles flip the flag, refresh their own caption and save without reopening,
            // because no other control depends on them.
            Button cap = Button.builder(onOffLabel("Always Capitalize", this.cfg.initialAlwaysCapitalize), b -> {
                this.cfg.initialAlwaysCapitalize = !this.cfg.initialAlwaysCapitalize;
                b.setMessage(onOffLabel("Always Capitalize", this.cfg.initialAlwaysCapitalize));
                saveAfterChange();
            }).bounds(x, y, w, h).build();
            this.addRenderableWidget(cap);
            registerLeftScrollWidget(cap);
            putTip(cap, "When ON, initial labels force-uppercase the displayed letter.");
            y += h + gap;
            Button squareBg = Button.builder(onOffLabel("Square Background", this.cfg.initialSquareBackground), b -> {
                this.cfg.initialSquareBackground = !this.cfg.initialSquareBackground;
                b.setMessage(onOffLabel("Square Background", this.cfg.initialSquareBackground));
                saveAfterChange();
            }).bounds(x, y, w, h).build();
            this.addRenderableWidget(squareBg);
            registerLeftScrollWidget(squareBg);
            putTip(squareBg, "When ON, initial labels use a square background box.");
            y += h + gap;
        } else if (ltNow == Waypoint.LabelType.ICON) {
            // The three lambdas are the click action, the icon id to draw and the caption. Each
            // one reads the config fresh from WaypointsClient and falls back to grass block when
            // the id is null or blank.
            UiIconButton fallback = new UiIconButton(x, y, w, h, () -> {
                if (this.minecraft == null) {
                    return;
                }
                ModConfig cfgNow = WaypointsClient.getConfig();
                String current = (cfgNow != null && cfgNow.labelIconFallbackId != null && !cfgNow.labelIconFallbackId.isBlank())
                        ? cfgNow.labelIconFallbackId
                        : "minecraft:grass_block";
                // Opens the icon picker as a hosted popup over this screen; the chosen id is
                // written into the shared config, saved, and the screen is rebuilt so the button
                // and preview show it.
                ScreenPopupHost.open(this, new IconPickerScreen(this, id -> {
                    ModConfig c = WaypointsClient.getConfig();
                    if (c == null) {
                        return;
                    }
                    c.labelIconFallbackId = id;
                    saveAfterChange();
                    reopenStylist();
                }, false, current));
            }, () -> {
                ModConfig c = WaypointsClient.getConfig();
                return (c != null && c.labelIconFallbackId != null && !c.labelIconFallbackId.isBlank())
                        ? c.labelIconFallbackId
                        : "minecraft:grass_block";
            }, () -> {
                ModConfig c = WaypointsClient.getConfig();
                String id = (c != null && c.labelIconFallbackId != null && !c.labelIconFallbackId.isBlank())
                        ? c.labelIconFallbackId
                        : "minecraft:grass_block";
                return Component.literal("Fallback Icon: " + WaypointIcons.displayName(id));
            });
            this.addRenderableWidget(fallback);
            registerLeftScrollWidget(fallback);
            putTip(fallback, "Fallback icon used when an ICON label can't resolve its icon.");
            y += h + gap;
        } else if (ltNow == Waypoint.LabelType.TEXT) {
            EditBox defaultName = new EditBox(this.font, x, y, w, h, Component.literal("Default name"));
            defaultName.setHint(Component.literal("Name"));
            // The responder is installed before setValue, so setting the initial text also passes
            // through sanitizing and triggers one save.
            defaultName.setResponder(v -> {
                this.cfg.labelTextDefaultName = SettingsValueUtil.sanitizeDefaultNameInput(v);
                saveAfterChange();
            });
            this.addRenderableWidget(defaultName);
            registerLeftScrollWidget(defaultName);
            putTip(defaultName, "Used for the live preview when Label type is Text.");
            defaultName.setValue(SettingsValueUtil.sanitizeDefaultNameInput(this.cfg.labelTextDefaultName));
            y += h + gap;
        }
        return y;
    }

    /**
     * Adds the distance toggles and the size sliders. The Always Show Distance toggle and the
     * distance-size slider exist only while Show Distance is on, which is why that toggle reopens
     * the screen.
     */
    private int addDistanceAndScaleControls(int x, int y, int w, int h, int gap) {
        Button showDistance = Button.builder(onOffLabel("Show Distance", this.cfg.showDistance), b -> {
            this.cfg.showDistance = !this.cfg.showDistance;
            b.setMessage(onOffLabel("Show Distance", this.cfg.showDistance));
            saveAfterChange();
            reopenStylist();
        }).bounds(x, y, w, h).build();
        this.addRenderableWidget(showDistance);
        registerLeftScrollWidget(showDistance);
        putTip(showDistance, "Shows a separate small distance box under labels (e.g. \"[5m]\", \"[1.0K]\").");
        y += h + gap;

        if (this.cfg.showDistance) {
            Button alwaysShowDistance = Button.builder(onOffLabel("Always Show Distance", this.cfg.alwaysShowDistance), b -> {
                this.cfg.alwaysShowDistance = !this.cfg.alwaysShowDistance;
                b.setMessage(onOffLabel("Always Show Distance", this.cfg.alwaysShowDistance));
                saveAfterChange();
            }).bounds(x, y, w, h).build();
            this.addRenderableWidget(alwaysShowDistance);
            registerLeftScrollWidget(alwaysShowDistance);
            putTip(alwaysShowDistance,
                    "ON: current behavior.",
                    "OFF: within 16 blocks, only the visual distance text fades out for a cleaner look.",
                    "Does not change the waypoint's actual Show Distance setting.");
            y += h + gap;
        }

        // Each slider writes through its setter and then saves, so dragging saves on every value
        // change the slider reports.
        y = addPercentSlider(x, y, w, h, gap,
                () -> this.cfg.labelOpacityPercent,
                v -> this.cfg.labelOpacityPercent = v,
                v -> Component.literal("Background Opacity: " + v + "%"),
                "Default is 50%. Applies to both the label and distance backgrounds.");

        y = addFloatSlider(x, y, w, h, gap,
                () -> this.cfg.labelBgPad,
                v -> this.cfg.labelBgPad = v,
                0.0F, 12.0F, 0.25F,
                v -> Component.literal(String.format(Locale.ROOT, "Padding: %.1fpx", v)),
                false,
                "Inner padding inside the label and distance boxes.",
                "Lower = tighter boxes.");

        y = addFloatSlider(x, y, w, h, gap,
                () -> this.cfg.labelContentScale,
                v -> this.cfg.labelContentScale = v,
                0.50F, 1.75F, 0.05F,
                v -> Component.literal(String.format(Locale.ROOT, "Label Size: %.2f", v)),
                false,
                "Scales the main label content (text/icon) inside the label box.");

        if (this.cfg.showDistance) {
            y = addFloatSlider(x, y, w, h, gap,
                    () -> this.cfg.distanceContentScale,
                    v -> this.cfg.distanceContentScale = v,
                    0.50F, 2.25F, 0.05F,
                    v -> Component.literal(String.format(Locale.ROOT, "Distance Size: %.2f", v)),
                    false,
                    "Scales the distance text inside the distance box.");
        }

        // Total Scale is the only slider created with the exponential flag, and its widget's y is
        // returned as the section end.
        return addFloatSlider(x, y, w, h, gap,
                () -> this.cfg.iconScale,
                v -> this.cfg.iconScale = v,
                0.50F, 5.0F, 0.1F,
                v -> Component.literal(String.format(Locale.ROOT, "Total Scale: %.1f", v)),
                true,
                "Global multiplier applied on top of label size, distance size, and distance scaling.",
                "Default: 1.0");
    }

    /**
     * Adds the color-label toggle, the text-shadow toggle and the shadow opacity slider. The 10
     * pixels before and after separate this group from its neighbours.
     */
    private int addColorAndShadowControls(int x, int y, int w, int h, int gap) {
        y += 10;
        Button colorLabels = Button.builder(onOffLabel("Color Labels", this.cfg.colorLabels), b -> {
            this.cfg.colorLabels = !this.cfg.colorLabels;
            b.setMessage(onOffLabel("Color Labels", this.cfg.colorLabels));
            saveAfterChange();
        }).bounds(x, y, w, h).build();
        this.addRenderableWidget(colorLabels);
        registerLeftScrollWidget(colorLabels);
        putTip(colorLabels, "When ON, label boxes tint using the waypoint color.");
        y += h + gap;

        // A null shadow setting counts as ON. The toggle writes next = (value != null && !value):
        // null gives false, true gives false, false gives true. So the first press from the null
        // default turns shadows off, as the ON caption implies.
        boolean shadowOn = this.cfg.labelTextShadow == null || this.cfg.labelTextShadow;
        Button shadow = Button.builder(onOffLabel("Text Shadow", shadowOn), b -> {
            boolean next = this.cfg.labelTextShadow != null && !this.cfg.labelTextShadow;
            this.cfg.labelTextShadow = next;
            b.setMessage(onOffLabel("Text Shadow", next));
            saveAfterChange();
            // Reopening is needed because the Shadow Opacity slider below exists only when shadows
            // are on.
            reopenStylist();
        }).bounds(x, y, w, h).build();
        this.addRenderableWidget(shadow);
        registerLeftScrollWidget(shadow);
        putTip(shadow, "Drop shadow for readability.");
        y += h + gap;

        if (shadowOn) {
            y = addPercentSlider(x, y, w, h, gap,
                    () -> this.cfg.labelTextShadowOpacityPercent,
                    v -> this.cfg.labelTextShadowOpacityPercent = v,
                    v -> Component.literal("Shadow Opacity: " + v + "%"),
                    "Shadow alpha as a percentage of main text alpha.");
        }
        return y + 10;
    }

    /**
     * Reserves space for the picker instead of adding widgets: the square size comes from UiScale
     * values based on the column width. The square is centred slightly left of the column middle
     * with the hue strip to its right. Base y values are stored so scrolling can move the picker
     * along with the widgets.
     */
    private int addHsvPickerAndResetControls(int x, int y, int w, int h, int gap, float ui) {
        int pickerSize = Math.min(UiScale.s(130, ui, 96), Math.max(UiScale.s(90, ui, 72), this.leftW - UiScale.s(60, ui, 44)));
        this.hsvSquareSize = pickerSize;
        this.hsvSquareX = this.leftX + (this.leftW - pickerSize) / 2 - UiScale.s(14, ui, 8);
        this.hsvSquareBaseY = y;
        this.hsvHueBaseY = y;
        this.hsvSquareY = this.hsvSquareBaseY;
        this.hsvHueX = this.hsvSquareX + pickerSize + UiScale.s(8, ui, 5);
        this.hsvHueY = this.hsvHueBaseY;
        this.hsvHueWidth = UiScale.s(12, ui, 8);
        y += pickerSize + UiScale.s(10, ui, 6);

        // Reset Defaults rewrites the label fields from a fresh ModConfig and then reopens, since
        // the reset may change which conditional controls should exist.
        Button resetGlobalButton = Button.builder(Component.literal("Reset Defaults"), b -> {
            resetDefaults();
            reopenStylist();
        }).bounds(x, y, w, h).build();
        this.addRenderableWidget(resetGlobalButton);
        registerLeftScrollWidget(resetGlobalButton);
        putTip(resetGlobalButton, "Resets global label defaults to built-in defaults.");
        return y + h + gap;
    }

    /**
     * Shared helper that creates an integer percent slider bound to a config field, registers it
     * for scrolling and tooltips, and returns the next y.
     */
    private int addPercentSlider(int x, int y, int w, int h, int gap, IntSupplier getter, IntConsumer setter,
                                 IntFunction<Component> labeler, String... tooltip) {
        AbstractSliderButton slider = new StylistPercentSlider(x, y, w, h, getter, v -> {
            setter.accept(v);
            saveAfterChange();
        }, labeler);
        this.addRenderableWidget(slider);
        registerLeftScrollWidget(slider);
        putTip(slider, tooltip);
        return y + h + gap;
    }

    /**
     * Float version of the slider helper; min, max and step bound the value, and the exponential
     * flag is passed on to the slider.
     */
    private int addFloatSlider(int x, int y, int w, int h, int gap, Supplier<Float> getter, Consumer<Float> setter,
                               float min, float max, float step, Function<Float, Component> labeler,
                               boolean exponential, String... tooltip) {
        AbstractSliderButton slider = new StylistRangedFloatSlider(x, y, w, h, getter, v -> {
            setter.accept(v);
            saveAfterChange();
        }, min, max, step, labeler, exponential);
        this.addRenderableWidget(slider);
        registerLeftScrollWidget(slider);
        putTip(slider, tooltip);
        return y + h + gap;
    }

    /**
     * Makes the scrollable height cover both the last widget and the picker square plus a 10-pixel
     * margin. It then applies the current scroll, which hides widgets that start below the
     * viewport.
     */
    private void finalizeLeftScroll(int y) {
        this.leftScrollContentBottom = Math.max(this.leftScrollContentBottom, y);
        this.leftScrollContentBottom = Math.max(this.leftScrollContentBottom, this.hsvSquareBaseY + this.hsvSquareSize + 10);
        updateLeftScrollPositions();
    }

    /**
     * The Back button sits bottomBarH above the bottom edge, right-aligned inside the side
     * margins.
     */
    private void addFooterControls(int margin, int bottomBarH, int h, float ui) {
        int bottomY = this.height - bottomBarH;
        int bottomW = this.width - margin * 2;
        int bw = UiScale.s(90, ui, 70);
        Button backButton = Button.builder(Component.literal("Back"), b -> closeToParent())
                .bounds(margin + bottomW - bw, bottomY, bw, h)
                .build();
        this.addRenderableWidget(backButton);
    }

    /**
     * Replaces this screen with a new instance for the same parent. The new screen's init reloads
     * the config and rebuilds only the controls that apply to the current values. The scroll
     * position starts again at zero.
     */
    private void reopenStylist() {
        if (this.minecraft != null) {
            this.minecraft.setScreenAndShow(new WaypointStylistScreen(this.parent));
        }
    }

    /**
     * Forces any pending picker color to be saved before leaving, so a color picked less than 250
     * ms before closing is not lost.
     */
    private void closeToParent() {
        maybeSavePreviewColor(true);
        if (this.minecraft != null) {
            ScreenPopupHost.closeTo(this.parent);
        }
    }

    /**
     * Each tick gives the debounced picker color a chance to be saved once the user has paused.
     */
    @Override
    public void tick() {
        super.tick();
        maybeSavePreviewColor(false);
    }

    /**
     * Saves the config and empties the overlay renderer's sprite cache, so both the preview and
     * in-game labels are drawn again with the new style.
     */
    private void saveAfterChange() {
        WaypointsClient.saveConfig();
        WaypointOverlayLabelRenderer.clearSpriteCache();
    }

    /**
     * Loads the stored picker color into hue, saturation and value. A negative stored value means
     * no color is set, and the current fields are kept. Only the low 24 bits are converted, so an
     * alpha byte is ignored.
     */
    private void restorePreviewColorFromConfig() {
        if (this.cfg == null) {
            return;
        }
        int rgb = this.cfg.labelStylistPreviewColorRgb;
        if (rgb < 0) {
            return;
        }
        float[] hsv = ColorUtil.rgbToHsv(rgb & 0xFFFFFF);
        if (hsv != null && hsv.length >= 3) {
            this.previewHueDeg = hsv[0];
            this.previewS = hsv[1];
            this.previewV = hsv[2];
        }
    }

    /**
     * Converts the picker HSV to RGB and stores it in the config only when it differs from the
     * stored value. The change is not saved here; it is marked dirty and timestamped for
     * maybeSavePreviewColor.
     */
    private void onPreviewColorChanged() {
        if (this.cfg == null) {
            return;
        }
        int rgb = ColorUtil.hsvToRgb(this.previewHueDeg, this.previewS, this.previewV) & 0xFFFFFF;
        if (this.cfg.labelStylistPreviewColorRgb == rgb) {
            return;
        }
        this.cfg.labelStylistPreviewColorRgb = rgb;
        this.previewColorDirty = true;
        this.lastPreviewColorChangeAtMs = System.currentTimeMillis();
    }

    /**
     * Saves at most once per burst: without force, it waits until 250 ms have passed since the
     * last color change. With nothing dirty it does nothing, so repeated ticks are cheap.
     */
    private void maybeSavePreviewColor(boolean force) {
        if (!this.previewColorDirty) {
            return;
        }
        long now = System.currentTimeMillis();
        if (!force && (now - this.lastPreviewColorChangeAtMs) < 250L) {
            return;
        }
        this.previewColorDirty = false;
        WaypointsClient.saveConfig();
    }

    /**
     * Copies only the label-related fields from a fresh ModConfig; other settings in the shared
     * config keep their current values. The picker is reloaded from the reset color, and if that
     * value is negative the previous hue, saturation and value stay on screen.
     */
    private void resetDefaults() {
        ModConfig d = new ModConfig();
        this.cfg.defaultLabelType = d.defaultLabelType;
        this.cfg.defaultIconLabelMode = d.defaultIconLabelMode;
        this.cfg.initialAlwaysCapitalize = d.initialAlwaysCapitalize;
        this.cfg.initialSquareBackground = d.initialSquareBackground;
        this.cfg.labelIconFallbackId = d.labelIconFallbackId;
        this.cfg.labelTextDefaultName = d.labelTextDefaultName;
        this.cfg.showDistance = d.showDistance;
        this.cfg.alwaysShowDistance = d.alwaysShowDistance;
        this.cfg.labelOpacityPercent = d.labelOpacityPercent;
        this.cfg.labelBgPad = d.labelBgPad;
        this.cfg.labelContentScale = d.labelContentScale;
        this.cfg.distanceContentScale = d.distanceContentScale;
        this.cfg.iconScale = d.iconScale;
        this.cfg.colorLabels = d.colorLabels;
        this.cfg.labelTextShadow = d.labelTextShadow;
        this.cfg.labelTextShadowOpacityPercent = d.labelTextShadowOpacityPercent;
        this.cfg.labelTextShadowDarkenMul = d.labelTextShadowDarkenMul;
        this.cfg.waypointScaleExponent = d.waypointScaleExponent;
        this.cfg.labelStylistPreviewColorRgb = d.labelStylistPreviewColorRgb;

        restorePreviewColorFromConfig();
        saveAfterChange();
    }

    /**
     * Draws everything inside a pose scaled by screenScale, so drawing uses layout units. Widgets
     * and the picker get mouse coordinates divided by the scale, while tooltips receive the raw
     * coordinates.
     */
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
        int tooltipMouseX = mouseX;
        int tooltipMouseY = mouseY;
        int mx = Math.round(mouseX / this.screenScale);
        int my = Math.round(mouseY / this.screenScale);
        GuiCompat.pose(guiGraphics).pushMatrix();
        GuiCompat.pose(guiGraphics).scale(this.screenScale, this.screenScale);
        // The dark full-screen fill is skipped when drawn as a hosted popup; the panels then use
        // nearly opaque fills instead of translucent ones.
        if (!ScreenPopupHost.isRenderingHostedPopup()) {
            guiGraphics.fill(0, 0, this.width, this.height, 0xA0000000);
        }

        guiGraphics.drawCenteredString(this.font, this.title, this.width / 2, 15, 0xFFFFFFFF);

        guiGraphics.fill(this.leftX - 6, this.leftY - 6, this.leftX + this.leftW + 6, this.leftY + this.leftH,
                ScreenPopupHost.isRenderingHostedPopup() ? 0xF0101010 : PANEL_BG);
        guiGraphics.fill(this.leftX - 6, this.leftY - 6, this.leftX + this.leftW + 6, this.leftY + 18,
                ScreenPopupHost.isRenderingHostedPopup() ? 0xF0202020 : HEADER_BG);
        guiGraphics.hLine(this.leftX - 6, this.leftX + this.leftW + 6, this.leftY + 18, 0x204C9AFF);
        guiGraphics.drawString(this.font, Component.literal("Defaults"), this.leftX, this.leftY - 18, TEXT_MUTED, false);

        guiGraphics.fill(this.rightX - 6, this.rightY - 6, this.rightX + this.rightW + 6, this.rightY + this.rightH,
                ScreenPopupHost.isRenderingHostedPopup() ? 0xF0101010 : PANEL_BG);
        guiGraphics.fill(this.rightX - 6, this.rightY - 6, this.rightX + this.rightW + 6, this.rightY + 18,
                ScreenPopupHost.isRenderingHostedPopup() ? 0xF0202020 : HEADER_BG);
        guiGraphics.hLine(this.rightX - 6, this.rightX + this.rightW + 6, this.rightY + 18, 0x204C9AFF);
        guiGraphics.drawString(this.font, Component.literal("Live Preview"), this.rightX, this.rightY - 18, TEXT_MUTED, false);
        // Widgets are drawn before the preview and the picker, and tooltips are drawn last so they
        // appear over both panels.
        super.render(guiGraphics, mx, my, delta);
        renderPreview(guiGraphics);

        // The scissor limits the picker to the left panel, so a scrolled-away picker does not
        // paint over the header or the footer.
        guiGraphics.enableScissor(sc(this.leftX - 6), sc(this.leftY - 6), scCeil(this.leftX + this.leftW + 6), scCeil(this.leftY + this.leftH));
        renderHsvPicker(guiGraphics, mx, my, tooltipMouseX, tooltipMouseY);
        guiGraphics.disableScissor();

        renderTooltips(guiGraphics, tooltipMouseX, tooltipMouseY);
        GuiCompat.pose(guiGraphics).popMatrix();
    }

    /**
     * Wheel input over the left panel scrolls the column by 12 pixels per notch and is consumed.
     * For example, a 392-pixel viewport with 660 pixels of content gives a maximum scroll of 268.
     * Input elsewhere goes to the default handling.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        mouseX = mouseX / this.screenScale;
        mouseY = mouseY / this.screenScale;
        if (isMouseOverLeftPanel(mouseX, mouseY)) {
            int viewportH = this.leftScrollBottom - this.leftScrollTop;
            // Math.max keeps the content height from going negative, so a short column gets a
            // maximum scroll of 0.
            int contentH = Math.max(0, this.leftScrollContentBottom - this.leftScrollTop);
            double maxScroll = Math.max(0.0, contentH - viewportH);
            this.leftScroll = UiListViewport.scrollPixelsByWheel(this.leftScroll, deltaY, 12.0, maxScroll);
            updateLeftScrollPositions();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    /**
     * The test covers the panel background, including its 6-pixel border, in layout units, and
     * includes both edges.
     */
    private boolean isMouseOverLeftPanel(double mouseX, double mouseY) {
        return mouseX >= this.leftX - 6 && mouseX <= this.leftX + this.leftW + 6
                && mouseY >= this.leftY - 6 && mouseY <= this.leftY + this.leftH;
    }

    /**
     * Records the widget's layout y as its unscrolled base, along with the visibility and active
     * state it was created with. A null widget is ignored. Each widget must be registered after it
     * is placed, since getY is read here.
     */
    private void registerLeftScrollWidget(net.minecraft.client.gui.components.AbstractWidget widget) {
        if (widget == null) {
            return;
        }
        this.leftScrollWidgets.add(widget);
        this.leftScrollBaseYByWidget.put(widget, widget.getY());
        this.leftScrollDesiredVisible.put(widget, widget.visible);
        this.leftScrollDesiredActive.put(widget, widget.active);
        this.leftScrollContentBottom = Math.max(this.leftScrollContentBottom, widget.getY() + widget.getHeight());
    }

    /**
     * Moves every registered widget to base y minus the scroll. A widget is visible and clickable
     * only when it at least touches the viewport and was visible or active when registered, so
     * scrolling never shows a control that was created hidden. The picker base y values are
     * shifted the same way.
     */
    private void updateLeftScrollPositions() {
        for (net.minecraft.client.gui.components.AbstractWidget widget : this.leftScrollWidgets) {
            Integer baseY = this.leftScrollBaseYByWidget.get(widget);
            if (baseY == null) {
                continue;
            }
            int y = (int) Math.round(baseY - this.leftScroll);
            widget.setY(y);

            boolean inViewport = (y + widget.getHeight()) >= this.leftScrollTop && y <= this.leftScrollBottom;
            boolean desiredVisible = this.leftScrollDesiredVisible.getOrDefault(widget, widget.visible);
            boolean desiredActive = this.leftScrollDesiredActive.getOrDefault(widget, widget.active);
            widget.visible = desiredVisible && inViewport;
            widget.active = desiredActive && inViewport;
        }

        this.hsvSquareY = (int) Math.round(this.hsvSquareBaseY - this.leftScroll);
        this.hsvHueY = (int) Math.round(this.hsvHueBaseY - this.leftScroll);
    }

    /**
     * Draws a sample label for each preview distance down the right panel, using the same renderer
     * as the in-game overlay. It skips drawing when the panel is 40 pixels or less in either
     * dimension.
     */
    private void renderPreview(GuiGraphics g) {
        if (this.cfg == null) {
            return;
        }
        if (this.rightW <= 40 || this.rightH <= 40) {
            return;
        }

        int cx = this.rightX + this.rightW / 2;
        int startY = this.rightY + 46;
        int rowH = 30;
        int rowGap = 14;

        // The preview color always comes from the picker, not from any saved waypoint.
        int previewRgb = ColorUtil.hsvToRgb(this.previewHueDeg, this.previewS, this.previewV) & 0xFFFFFF;
        this.previewWaypoint.setColor(previewRgb);
        // The sample is set up for the type: INITIAL uses the name "w", ICON uses the fallback
        // icon (grass block when unset), and TEXT uses the default name or "Sample Waypoint".
        // Fields set for an earlier type remain on the reused waypoint.
        Waypoint.LabelType labelType = (this.cfg.defaultLabelType == null || this.cfg.defaultLabelType == Waypoint.LabelType.NONE)
                ? Waypoint.LabelType.INITIAL
                : this.cfg.defaultLabelType;
        this.previewWaypoint.setLabelType(labelType);
        this.previewWaypoint.setIconLabelMode(Waypoint.IconLabelMode.BLOCK);
        if (labelType == Waypoint.LabelType.INITIAL) {
            this.previewWaypoint.setName("w");
        } else if (labelType == Waypoint.LabelType.ICON) {
            String fallback = (this.cfg.labelIconFallbackId == null || this.cfg.labelIconFallbackId.isBlank())
                    ? "minecraft:grass_block"
                    : this.cfg.labelIconFallbackId;
            this.previewWaypoint.setIconId(fallback);
        } else if (labelType == Waypoint.LabelType.TEXT) {
            String sample = (this.cfg.labelTextDefaultName == null || this.cfg.labelTextDefaultName.isBlank())
                    ? "Sample Waypoint"
                    : this.cfg.labelTextDefaultName;
            this.previewWaypoint.setName(sample);
        }

        g.drawCenteredString(this.font, Component.literal("Preview (in-game HUD renderer)"), cx, this.rightY + 26, TEXT_SUBTLE);

        int y = startY;
        // Rows are 44 pixels apart, with 18 extra pixels after the first row so the closest sample
        // has room for its larger label. The loop stops once the next row would start within 10
        // pixels of the panel bottom.
        for (int i = 0; i < PREVIEW_DISTANCES.length; i++) {
            int dist = PREVIEW_DISTANCES[i];
            int labelY = y + rowH / 2;
            g.drawString(this.font, Component.literal(SettingsValueUtil.formatDistanceForUi(dist)),
                    this.rightX, labelY - this.font.lineHeight / 2, TEXT_SUBTLE, false);
            WaypointOverlayLabelRenderer.renderPreview(g, this.cfg, this.previewWaypoint, cx, labelY, dist, this.cfg.iconScale,
                    this.cfg.showDistance);
            y += rowH + rowGap;

            if (i == 0) {
                y += 18;
            }
            if (y > this.rightY + this.rightH - 10) {
                break;
            }
        }
    }

    /**
     * Draws the square and hue strip at their scrolled positions, with a caption 12 pixels above
     * the square, and shows a drag hint while the mouse is over either one.
     */
    private void renderHsvPicker(GuiGraphics guiGraphics, int mouseX, int mouseY, int tooltipMouseX, int tooltipMouseY) {
        if (this.hsvSquareSize <= 0) {
            return;
        }
        int x = this.hsvSquareX;
        int y = this.hsvSquareY;
        int size = this.hsvSquareSize;

        int hueX = this.hsvHueX;
        int hueY = this.hsvHueY;
        // The strip is drawn at least 10 pixels wide; hitHue uses the same minimum, so drawing and
        // clicking agree.
        int hueW = Math.max(10, this.hsvHueWidth);

        guiGraphics.drawString(this.font, Component.literal("Default Color"), this.leftX, y - 12, TEXT_SUBTLE, false);
        HsvPickerRenderer.render(guiGraphics, x, y, size, hueX, hueY, hueW, this.previewHueDeg, this.previewS, this.previewV, true);

        boolean hoverSv = mouseX >= x && mouseX < x + size && mouseY >= y && mouseY < y + size;
        boolean hoverHue = mouseX >= hueX && mouseX < hueX + hueW && mouseY >= hueY && mouseY < hueY + size;
        if (hoverSv || hoverHue) {
            GuiCompat.tooltip(guiGraphics, Component.literal(hoverHue ? "Drag to change Hue" : "Drag to change Saturation/Value"), tooltipMouseX, tooltipMouseY);
        }
    }

    /**
     * Rebuilds the event with coordinates divided by screenScale so all hit tests use layout
     * units. A left press inside the left panel over the square or strip starts a drag and applies
     * the first value at once. Other clicks go to the widgets.
     */
    @Override
    public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean doubleClick) {
        if (event == null) {
            return false;
        }
        event = new net.minecraft.client.input.MouseButtonEvent(event.x() / this.screenScale, event.y() / this.screenScale, event.buttonInfo());
        double mouseX = event.x();
        double mouseY = event.y();
        int button = SdlInputCompat.legacyMouseButton(event);
        // Requiring the panel check means a picker scrolled outside the panel cannot be grabbed.
        if (button == 0 && isMouseOverLeftPanel(mouseX, mouseY)) {
            if (hitSv(mouseX, mouseY)) {
                this.hsvDragSv = true;
                updateSv(mouseX, mouseY);
                return true;
            }
            if (hitHue(mouseX, mouseY)) {
                this.hsvDragHue = true;
                updateHue(mouseY);
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * While a drag is active, left-button motion keeps updating the same control even off the
     * picker; the update methods clamp the value to the picker's range.
     */
    @Override
    public boolean mouseDragged(net.minecraft.client.input.MouseButtonEvent event, double dragX, double dragY) {
        if (event == null) {
            return false;
        }
        event = new net.minecraft.client.input.MouseButtonEvent(event.x() / this.screenScale, event.y() / this.screenScale, event.buttonInfo());
        dragX /= this.screenScale;
        dragY /= this.screenScale;
        double mouseX = event.x();
        double mouseY = event.y();
        int button = SdlInputCompat.legacyMouseButton(event);
        if (button == 0) {
            if (this.hsvDragSv) {
                updateSv(mouseX, mouseY);
                return true;
            }
            if (this.hsvDragHue) {
                updateHue(mouseY);
                return true;
            }
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    /**
     * Any left-button release ends both drag modes before the event reaches the widgets.
     */
    @Override
    public boolean mouseReleased(net.minecraft.client.input.MouseButtonEvent event) {
        if (event == null) {
            return false;
        }
        event = new net.minecraft.client.input.MouseButtonEvent(event.x() / this.screenScale, event.y() / this.screenScale, event.buttonInfo());
        int button = SdlInputCompat.legacyMouseButton(event);
        if (button == 0) {
            this.hsvDragSv = false;
            this.hsvDragHue = false;
        }
        return super.mouseReleased(event);
    }

    /**
     * Half-open rectangle test: the right and bottom edges at x + size and y + size are outside.
     */
    private boolean hitSv(double mouseX, double mouseY) {
        int x = this.hsvSquareX;
        int y = this.hsvSquareY;
        int s = this.hsvSquareSize;
        return mouseX >= x && mouseX < x + s && mouseY >= y && mouseY < y + s;
    }

    private boolean hitHue(double mouseX, double mouseY) {
        int x = this.hsvHueX;
        int y = this.hsvHueY;
        int s = this.hsvSquareSize;
        int w = Math.max(10, this.hsvHueWidth);
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + s;
    }

    /**
     * Maps the cursor within the square to saturation (left to right) and value (top to bottom,
     * inverted). The span is size - 1, at least 1, so the last pixel reaches 1.0. For example,
     * with size 130 and the cursor 64.5 pixels in, u = 64.5/129 = 0.5. A cursor on the top row
     * gives V = 1.
     */
    private void updateSv(double mouseX, double mouseY) {
        int x = this.hsvSquareX;
        int y = this.hsvSquareY;
        int s = this.hsvSquareSize;
        double u = (mouseX - x) / Math.max(1.0, s - 1.0);
        double v = (mouseY - y) / Math.max(1.0, s - 1.0);
        this.previewS = (float) Mth.clamp(u, 0.0, 1.0);
        this.previewV = (float) Mth.clamp(1.0 - v, 0.0, 1.0);
        onPreviewColorChanged();
    }

    /**
     * Maps the cursor height on the strip to hue. For example, a quarter of the way down gives t =
     * 0.25, which is 90 degrees. Clamping keeps drags above or below the strip at 0 or 360.
     */
    private void updateHue(double mouseY) {
        int y = this.hsvHueY;
        int s = this.hsvSquareSize;
        double t = (mouseY - y) / Math.max(1.0, s - 1.0);
        this.previewHueDeg = (float) (Mth.clamp(t, 0.0, 1.0) * 360.0);
        onPreviewColorChanged();
    }

    /**
     * Registers tooltip lines for a widget; a later call for the same widget goes to the same
     * tooltip store.
     */
    private void putTip(AbstractWidget widget, String... lines) {
        this.tooltips.put(widget, lines);
    }

    private void renderTooltips(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        this.tooltips.renderRegisteredWithSliderHints(this, guiGraphics, this.font, mouseX, mouseY);
    }

    /**
     * Builds a caption such as "Show Distance: ON", with ON in green and OFF in red.
     */
    private static Component onOffLabel(String label, boolean enabled) {
        ChatFormatting color = enabled ? ChatFormatting.GREEN : ChatFormatting.RED;
        return Component.literal(label + ": ").append(Component.literal(enabled ? "ON" : "OFF").withStyle(color));
    }
}
