/*
 * Lets the player edit one of three appearance records in the mod config (supply drop, auto pick
 * or death waypoint), chosen by Kind. init builds every widget, plus two lists of headings and row
 * labels, from the current config, and moves down the panel with a running y value. Each control's
 * callback writes the config, saves it and often calls init again, so rows that depend on it
 * appear, vanish or change enabled state. Layout uses a virtual coordinate space shrunk by
 * screenScale. render scales the pose by that factor, and each mouse handler divides event
 * coordinates by it so hit tests match what is drawn. Headings and labels are drawn by render from
 * the recorded lists, not as widgets, and closing returns to the parent through ScreenPopupHost.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.UiScale;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointIcons;
import com.rennotec.client.compat.CompatAbstractWidget;
import com.rennotec.client.compat.CompatScreen;
import com.rennotec.client.compat.GuiCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class HopliteAppearanceScreen extends CompatScreen {

    /**
     * Selects which config record and which rows init builds; label becomes the screen title.
     */
    public enum Kind {
        SUPPLY_DROP("Auto Supply Drop Appearance"),
        AUTO_PICK("Auto Pick Appearance"),
        DEATH("Death Waypoint Settings");

        final String label;

        Kind(String label) {
            this.label = label;
        }
    }

    private final Screen parent;
    private final Kind kind;

    private final List<Section> sections = new ArrayList<>();
    private final List<RowText> rowTexts = new ArrayList<>();

    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;

    private float screenScale = 1.0f;

    public HopliteAppearanceScreen(Screen parent, Kind kind) {
        // The title is taken from the raw argument, so a null kind gives the generic title while
        // the behaviour falls back to SUPPLY_DROP.
        super(Component.literal(kind != null ? kind.label : "Hoplite Appearance"));
        this.parent = parent;
        this.kind = (kind != null) ? kind : Kind.SUPPLY_DROP;
    }

    /**
     * Returns the live record held by the config, so writes through it change what saveConfig
     * stores. When there is no config, it returns a fresh object that no config refers to, so
     * edits to it are kept nowhere.
     */
    private ModConfig.HopliteAppearance appearance() {
        ModConfig cfg = WaypointsClient.getConfig();
        if (cfg == null) return new ModConfig.HopliteAppearance();
        return switch (kind) {
            case SUPPLY_DROP -> cfg.hopliteSupplyDropAppearance;
            case AUTO_PICK -> cfg.hopliteAutoPickAppearance;
            case DEATH -> cfg.deathWaypointAppearance;
        };
    }

    @Override
    protected void init() {
        // init is re-entered from widget callbacks, so widgets and both text lists are cleared
        // first to avoid duplicate rows. Any open dropdown menu is closed because the widget that
        // owns it is about to be discarded.
        clearWidgets();
        sections.clear();
        rowTexts.clear();
        UiDropdown.closeAnyMenu();

        ModConfig.HopliteAppearance a = appearance();

        Minecraft mc = Minecraft.getInstance();
        screenScale = UiScale.menuScaleFactor(mc, WaypointsClient.getConfig());
        int actualW = mc.getWindow().getGuiScaledWidth();
        int actualH = mc.getWindow().getGuiScaledHeight();
        // width and height are replaced by the virtual size all layout uses. For example, a
        // 480x270 GUI-scaled window at scale 1.5 gives 320x180.
        width = Math.max(1, Math.round(actualW / screenScale));
        height = Math.max(1, Math.round(actualH / screenScale));

        int pad = 14;
        int rowH = 21;
        int gap = 6;
        int sectionGap = 14;

        // The panel keeps a 12-pixel margin, clamped to 260..440 wide and 240..420 tall. For
        // example, width 320 gives min(440, max(260, 296)) = 296.
        panelW = Math.min(440, Math.max(260, width - 24));
        panelH = Math.min(420, Math.max(240, height - 24));
        if (kind == Kind.AUTO_PICK) {
            // Auto pick gets a slightly taller panel.
            panelH = Math.min(height - 24, panelH + 26);
        }
        panelX = (width - panelW) / 2;
        panelY = (height - panelH) / 2;

        int contentX = panelX + pad;
        int contentW = panelW - pad * 2;
        // The control column is half the content width, clamped to 140..200 and right-aligned. For
        // panelW 296: contentW 268, half is 134, clamped to 140, so labels get 296 - 14 - 140 - 14
        // - 10 = 118 pixels.
        int controlW = Math.min(200, Math.max(140, contentW / 2));
        int controlX = panelX + panelW - pad - controlW;
        int labelX = contentX;
        int labelW = Math.max(0, controlX - labelX - 10);

        // Rows start 34 below the panel top, under the 24-pixel header. Each heading is recorded
        // 12 pixels above the row that follows it.
        int y = panelY + 34;

        boolean isDeath = (kind == Kind.DEATH);
        sections.add(new Section(y - 12, isDeath ? "Label" : "Display"));

        // For supply drop and death the stored mode is rewritten to LABEL_ONLY and saved during
        // init, so opening the page alone can change the config.
        boolean forceLabelOnly = (kind == Kind.SUPPLY_DROP);
        if (isDeath) forceLabelOnly = true;

        // Display
        Waypoint.DisplayMode dm = a.displayMode != null ? a.displayMode : Waypoint.DisplayMode.BOTH;
        if (forceLabelOnly) {
            dm = Waypoint.DisplayMode.LABEL_ONLY;
            if (a.displayMode != Waypoint.DisplayMode.LABEL_ONLY) {
                a.displayMode = Waypoint.DisplayMode.LABEL_ONLY;
                WaypointsClient.saveConfig();
            }
        } else if (dm == Waypoint.DisplayMode.HIDDEN) {
            dm = Waypoint.DisplayMode.BOTH;
        }
        boolean showsLabel = dm.includesLabel();
        // showsLabel and showsBlock decide which later rows are enabled or present.
        boolean showsBlock = !forceLabelOnly && dm.includesBlock();

        if (!forceLabelOnly) {
            // The formatter still covers HIDDEN because a switch expression over an enum must be
            // exhaustive. The callback maps HIDDEN to BOTH and, when labels become visible without
            // a usable type, stores INITIAL. That matches the fallback used for lt below.
            var displayDropdown = new UiDropdown<>(0, 0, 10, rowH, List.of(
                    Waypoint.DisplayMode.BOTH,
                    Waypoint.DisplayMode.LABEL_ONLY,
                    Waypoint.DisplayMode.BLOCK_ONLY
            ), dm, v -> switch (v) {
                case BOTH -> "Block + Label";
                case LABEL_ONLY -> "Label only";
                case BLOCK_ONLY -> "Block only";
                case HIDDEN -> "Hidden";
            }, v -> {
                a.displayMode = (v == Waypoint.DisplayMode.HIDDEN) ? Waypoint.DisplayMode.BOTH : v;
                // Give labels a usable label type when they are switched on.
                if (v != null && v.includesLabel() && (a.labelType == null || a.labelType == Waypoint.LabelType.NONE)) {
                    a.labelType = Waypoint.LabelType.INITIAL;
                }
                WaypointsClient.saveConfig();
                init(); // update enabled states for dependent controls
            });
            y = addSettingRow(y, rowH, gap, labelX, labelW,
                    "Display mode", null,
                    displayDropdown, controlX, controlW);
        }

        // Label type
        if (showsLabel) {
            // A null or NONE label type is shown as INITIAL. STYLIST and NONE are not offered, but
            // the formatter must still name them.
            Waypoint.LabelType lt = (a.labelType != null && a.labelType != Waypoint.LabelType.NONE) ? a.labelType : Waypoint.LabelType.INITIAL;
            var labelDropdown = new UiDropdown<>(0, 0, 10, rowH, List.of(
                    Waypoint.LabelType.TEXT,
                    Waypoint.LabelType.ICON,
                    Waypoint.LabelType.INITIAL
            ), lt, v -> switch (v) {
                case TEXT -> "Text";
                case ICON -> "Icon";
                case INITIAL -> "Initial";
                case STYLIST -> "Stylist";
                case NONE -> "None";
            }, v -> {
                a.labelType = v;
                WaypointsClient.saveConfig();
                init(); // show or hide the icon picker
            });
            y = addSettingRow(y, rowH, gap, labelX, labelW,
                    "Label type", "Only used when Display mode includes labels.",
                    labelDropdown, controlX, controlW);

            // Icon picker row
            if (lt == Waypoint.LabelType.ICON) {
                AbstractWidget iconRow = new IconPickerRowWidget(0, 0, 10, rowH,
                        Component.empty(),
                        () -> {
                            if (minecraft == null) return;
                            // The picker callback re-fetches the record instead of using a, so the
                            // id goes to whatever record the config holds when the pick happens.
                            // It then saves and returns to this screen.
                            ScreenPopupHost.open(this, new IconPickerScreen(this, id -> {
                                ModConfig.HopliteAppearance cur = appearance();
                                cur.iconId = id;
                                WaypointsClient.saveConfig();
                                ScreenPopupHost.closeTo(this);
                            }, true, null));
                        },
                        () -> {
                            // The grass-block id is the fallback for an empty icon id; the
                            // widget's render applies the same fallback.
                            ModConfig.HopliteAppearance cur = appearance();
                            return (cur.iconId == null || cur.iconId.isBlank()) ? "minecraft:grass_block" : cur.iconId;
                        });
                y = addSettingRow(y, rowH, gap, labelX, labelW,
                        "Icon", "Only used when Label type is Icon.",
                        iconRow, controlX, controlW);
            }
        }

        // Death pages always get the fixed label-only layout, and there is no display-mode or
        // block section.
        if (isDeath) {
            if (a.displayMode != Waypoint.DisplayMode.LABEL_ONLY) {
                a.displayMode = Waypoint.DisplayMode.LABEL_ONLY;
                WaypointsClient.saveConfig();
            }

            // Death waypoints are label-only: no block outline or fill.
            a.blockThroughWalls = false;
            a.outlineOpacityPercent = 0;
            a.fillOpacityPercent = 0;

            y = addColorSection(y, sectionGap, rowH, gap, labelX, labelW, controlX, controlW, a);

            y += sectionGap;
            sections.add(new Section(y - 12, "Label"));

            y = addToggleRow(y, rowH, gap, labelX, labelW, controlX, controlW,
                    "Show distance", null,
                    () -> a.showDistance, v -> {
                        a.showDistance = v;
                        WaypointsClient.saveConfig();
                    },
                    true);

            float defLabelStart = 7.5f;
            float defLabelEnd = 5.0f;
            // The range runs 0..10 in steps of 0.1. While the stored fields are null, the handles
            // use 7.5 and 5.0. The text formatter repeats the same fallback so the label matches
            // the handles, and the last two suppliers return the same defaults.
            var labelFadeSlider = new UiRangeSlider(0, 0, 10, rowH,
                    0.0f, 10.0f, 0.1f, 2.0f,
                    () -> a.labelFadeStartBlocks != null ? a.labelFadeStartBlocks : defLabelStart,
                    () -> a.labelFadeEndBlocks != null ? a.labelFadeEndBlocks : defLabelEnd,
                    (start, end) -> {
                        a.labelFadeStartBlocks = start;
                        a.labelFadeEndBlocks = end;
                        WaypointsClient.saveConfig();
                    },
                    () -> Component.literal(String.format(Locale.ROOT,
                            "Start %.1f  End %.1f",
                            a.labelFadeStartBlocks != null ? a.labelFadeStartBlocks : defLabelStart,
                            a.labelFadeEndBlocks != null ? a.labelFadeEndBlocks : defLabelEnd)),
                    () -> defLabelStart,
                    () -> defLabelEnd);
            y = addSettingRow(y, rowH, gap, labelX, labelW,
                    "Label fade range", "Delete-on-arrival uses the End value.",
                    labelFadeSlider, controlX, controlW);

            // Properties
            y += sectionGap;
            sections.add(new Section(y - 12, "Properties"));

            // Range 1..32 with step 1, showing 8 when there is no config. Each change saves and
            // then calls enforceDeathWaypointLimitNow straight away.
            var limitSlider = new UiIntSlider(0, 0, 10, rowH,
                    () -> {
                        ModConfig cfg = WaypointsClient.getConfig();
                        return cfg != null ? cfg.deathWaypointLimit : 8;
                    },
                    v -> {
                        ModConfig cfg = WaypointsClient.getConfig();
                        if (cfg == null) return;
                        cfg.deathWaypointLimit = v;
                        WaypointsClient.saveConfig();
                        WaypointsClient.enforceDeathWaypointLimitNow();
                    },
                    1, 32, 1,
                    v -> Component.literal(Integer.toString(v)),
                    8);
            y = addSettingRow(y, rowH, gap, labelX, labelW,
                    "Death waypoint limit", "Maximum number of death waypoints to keep.",
                    limitSlider, controlX, controlW);

            y = addToggleRow(y, rowH, gap, labelX, labelW, controlX, controlW,
                    "Delete on arrival",
                    "When ON, death waypoints delete automatically when you return.",
                    () -> {
                        // A missing config or an unset value counts as ON, the same value Reset
                        // page stores.
                        ModConfig cfg = WaypointsClient.getConfig();
                        return cfg == null || cfg.deathWaypointDeleteOnArrivalDefault == null
                                || cfg.deathWaypointDeleteOnArrivalDefault;
                    },
                    v -> {
                        ModConfig cfg = WaypointsClient.getConfig();
                        if (cfg == null) return;
                        cfg.deathWaypointDeleteOnArrivalDefault = v;
                        WaypointsClient.saveConfig();
                    },
                    true);
        } else {
            // Color
            y = addColorSection(y, sectionGap, rowH, gap, labelX, labelW, controlX, controlW, a);

            // Label
            y += sectionGap;
            sections.add(new Section(y - 12, "Label"));

            y = addToggleRow(y, rowH, gap, labelX, labelW, controlX, controlW,
                    "Show distance",
                    showsLabel ? null : "Disabled: Display mode does not include labels.",
                    () -> a.showDistance, v -> {
                        a.showDistance = v;
                        WaypointsClient.saveConfig();
                    },
                    showsLabel);

            // Supply drop defaults to 15/10 and auto pick to 3/1.5. The slider maximum is max(10,
            // start), so supply drop gets 0..15 with its default start at the top, and auto pick
            // gets 0..10.
            float defLabelStart = kind == Kind.SUPPLY_DROP ? 15.0f : 3.0f;
            float defLabelEnd = kind == Kind.SUPPLY_DROP ? 10.0f : 1.5f;

            var labelFadeSlider = new UiRangeSlider(0, 0, 10, rowH,
                    0.0f, Math.max(10.0f, defLabelStart), 0.1f, 2.0f,
                    () -> a.labelFadeStartBlocks != null ? a.labelFadeStartBlocks : defLabelStart,
                    () -> a.labelFadeEndBlocks != null ? a.labelFadeEndBlocks : defLabelEnd,
                    (start, end) -> {
                        a.labelFadeStartBlocks = start;
                        a.labelFadeEndBlocks = end;
                        WaypointsClient.saveConfig();
                    },
                    () -> Component.literal(String.format(Locale.ROOT,
                            "Start %.1f  End %.1f",
                            a.labelFadeStartBlocks != null ? a.labelFadeStartBlocks : defLabelStart,
                            a.labelFadeEndBlocks != null ? a.labelFadeEndBlocks : defLabelEnd)),
                    () -> defLabelStart,
                    () -> defLabelEnd);
            // Disabled rather than removed when labels are off, so the layout stays the same
            // height.
            labelFadeSlider.active = showsLabel;
            y = addSettingRow(y, rowH, gap, labelX, labelW,
                    "Label fade range",
                    showsLabel ? "Delete-on-arrival uses the End value."
                            : "Disabled: Display mode does not include labels.",
                    labelFadeSlider, controlX, controlW);

            // Properties
            y += sectionGap;
            sections.add(new Section(y - 12, "Properties"));

            // The enabled flag is always true, so this toggle works whatever the display mode.
            y = addToggleRow(y, rowH, gap, labelX, labelW, controlX, controlW,
                    "Delete on arrival",
                    kind == Kind.AUTO_PICK
                            ? "When ON, auto pick waypoints delete automatically when you arrive."
                            : "When ON, supply drop waypoints delete automatically when you arrive.",
                    () -> {
                        // As on the death page, a null setting or missing config reads as ON.
                        ModConfig cfg = WaypointsClient.getConfig();
                        if (cfg == null) return true;
                        if (kind == Kind.AUTO_PICK) {
                            return cfg.hopliteAutoPickDeleteOnArrivalDefault == null
                                    || cfg.hopliteAutoPickDeleteOnArrivalDefault;
                        }
                        return cfg.hopliteSupplyDropDeleteOnArrivalDefault == null
                                || cfg.hopliteSupplyDropDeleteOnArrivalDefault;
                    },
                    v -> {
                        ModConfig cfg = WaypointsClient.getConfig();
                        if (cfg == null) return;
                        if (kind == Kind.AUTO_PICK) {
                            cfg.hopliteAutoPickDeleteOnArrivalDefault = v;
                        } else {
                            cfg.hopliteSupplyDropDeleteOnArrivalDefault = v;
                        }
                        WaypointsClient.saveConfig();
                    },
                    true);

            // This branch covers supply drop and auto pick, and forceLabelOnly is set only for
            // supply drop, so only auto pick gets the Block section. Its toggle is disabled when
            // the mode is LABEL_ONLY.
            if (!forceLabelOnly) {
                // Block
                y += sectionGap;
                sections.add(new Section(y - 12, "Block"));

                y = addToggleRow(y, rowH, gap, labelX, labelW, controlX, controlW,
                        "Block through walls",
                        showsBlock ? null : "Disabled: Display mode does not include blocks.",
                        () -> a.blockThroughWalls, v -> {
                            a.blockThroughWalls = v;
                            WaypointsClient.saveConfig();
                        },
                        showsBlock);
            }
        }

        // Bottom buttons
        int backRowY = panelY + panelH - pad - rowH;

        // The bottom buttons are placed from the panel's bottom edge, separate from the row cursor
        // y.
        UiButton back = new UiButton(panelX + panelW - pad - 90, backRowY, 90, rowH,
                Component.literal("Back"),
                () -> {
                    if (minecraft != null) {
                        ScreenPopupHost.closeTo(parent);
                    }
                });
        addRenderableWidget(back);

        // Replaces whole records with fresh defaults, sets delete-on-arrival back to true and, for
        // death, the limit back to 8. init must follow because the lambdas built earlier hold the
        // old record a, which the config no longer refers to.
        UiButton reset = new UiButton(panelX + pad, backRowY, 110, rowH,
                Component.literal("Reset page"),
                () -> {
                    ModConfig cfg = WaypointsClient.getConfig();
                    if (cfg == null) return;
                    if (kind == Kind.AUTO_PICK) {
                        cfg.hopliteAutoPickAppearance = ModConfig.defaultHopliteAutoPickAppearance();
                        cfg.hopliteAutoPickDeleteOnArrivalDefault = true;
                    } else if (kind == Kind.DEATH) {
                        cfg.deathWaypointAppearance = ModConfig.defaultDeathWaypointAppearance();
                        cfg.deathWaypointDeleteOnArrivalDefault = true;
                        cfg.deathWaypointLimit = 8;
                    } else {
                        cfg.hopliteSupplyDropAppearance = ModConfig.defaultHopliteSupplyDropAppearance();
                        cfg.hopliteSupplyDropDeleteOnArrivalDefault = true;
                    }
                    WaypointsClient.saveConfig();
                    init();
                });
        addRenderableWidget(reset);
    }

    /**
     * Advances y by the section gap before adding the heading, then adds one row that returns the
     * next y. The picker opens with the current fixedColorRgb, and its callback writes through
     * appearance() and saves.
     */
    private int addColorSection(int y, int sectionGap, int rowHeight, int gap, int labelX, int labelWidth,
                                int controlX, int controlWidth, ModConfig.HopliteAppearance a) {
        y += sectionGap;
        sections.add(new Section(y - 12, "Color"));

        Runnable openPicker = () -> {
            if (minecraft == null) return;
            ScreenPopupHost.open(this, new HsvColorPickerScreen(this,
                    Component.literal("Pick Fixed Color"),
                    a.fixedColorRgb,
                    rgb -> {
                        ModConfig.HopliteAppearance cur = appearance();
                        cur.fixedColorRgb = rgb;
                        WaypointsClient.saveConfig();
                    }));
        };
        addRowText(y, labelX, labelWidth, "Fixed color", null);
        // With rowHeight 21 the swatch is 18 wide, offset (21-18)/2 = 1 down and right-aligned.
        // The button takes the rest minus a 6-pixel gap, with a minimum of 60; controlW 140 gives
        // 116.
        int swatchSize = Math.min(rowHeight, 18);
        int swatchX = controlX + controlWidth - swatchSize;
        int buttonW = Math.max(60, controlWidth - swatchSize - 6);
        // The hex text is fixed when built, with the top byte masked off, so 0x3366FF shows
        // "#3366FF". The picker callback does not call init, so the button text keeps the old
        // value until the next rebuild, while the swatch reads the colour live.
        String label = String.format(Locale.ROOT, "#%06X", (a.fixedColorRgb & 0xFFFFFF));
        addRenderableWidget(new UiButton(controlX, y, buttonW, rowHeight, Component.literal(label), openPicker));
        addRenderableWidget(new ColorSwatchButton(swatchX, y + (rowHeight - swatchSize) / 2, swatchSize,
                () -> a.fixedColorRgb, openPicker));
        return y + rowHeight + gap;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Mouse coordinates are divided by the scale and all drawing happens inside the scaled
        // pose, so virtual layout units land on the right pixels.
        int mx = Math.round(mouseX / screenScale);
        int my = Math.round(mouseY / screenScale);
        GuiCompat.pose(g).pushMatrix();
        GuiCompat.pose(g).scale(screenScale, screenScale);

        // Background
        if (!ScreenPopupHost.isRenderingHostedPopup()) {
            g.fill(0, 0, this.width, this.height, 0x8C000000);
        }

        // Panel shadow/border
        g.fill(panelX - 6, panelY - 6, panelX + panelW + 6, panelY + panelH + 6,
                ScreenPopupHost.isRenderingHostedPopup() ? 0xD00B0D10 : 0x30000000);
        g.fill(panelX, panelY, panelX + panelW, panelY + panelH,
                ScreenPopupHost.isRenderingHostedPopup() ? 0xF0101010 : 0xB0101010);
        GuiCompat.renderOutline(g, panelX, panelY, panelW, panelH, 0x30FFFFFF);

        // Header
        g.fill(panelX, panelY, panelX + panelW, panelY + 24,
                ScreenPopupHost.isRenderingHostedPopup() ? 0xF0202020 : 0x80202020);
        g.drawCenteredString(this.font, this.title, panelX + panelW / 2, panelY + 8, 0xFFEAEAEA);

        // Section labels
        for (Section s : sections) {
            // Headings sit at the content padding (14) from the panel's left edge.
            g.drawString(this.font, Component.literal(s.label), panelX + 14, s.y, 0xFF4C9AFF, false);
        }

        // Labels are shortened to the label column. Descriptions start 12 below the row top, with
        // at most two lines spaced lineHeight + 1 apart.
        for (RowText row : rowTexts) {
            String labelText = fitRowText(row.label, row.w);
            g.drawString(this.font, Component.literal(labelText), row.x, row.y + 2, 0xFFEAEAEA, false);
            if (row.description != null && !row.description.isBlank()) {
                List<FormattedCharSequence> descriptionLines = wrapDescriptionLines(row.description, row.w);
                int ty = row.y + 12;
                for (FormattedCharSequence line : descriptionLines) {
                    g.drawString(font, line, row.x, ty, 0xFF8FA0B3, false);
                    ty += font.lineHeight + 1;
                }
            }
        }

        // Receives the scaled mouse position so hover states line up with the scaled widgets.
        super.render(g, mx, my, partialTick);

        // The global dropdown menu is drawn after all widgets, so it overlays them, and inside the
        // same scaled pose.
        UiDropdown.renderGlobalMenu(g, mx, my);
        GuiCompat.pose(g).popMatrix();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event == null) return false;
        // The event is rebuilt in virtual coordinates. An open dropdown menu gets the click first,
        // so clicks on a menu drawn over other widgets reach the menu.
        var scaled = new net.minecraft.client.input.MouseButtonEvent(
                event.x() / screenScale,
                event.y() / screenScale,
                event.buttonInfo()
        );
        if (UiDropdown.handleGlobalClick(scaled)) return true;
        return super.mouseClicked(scaled, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event == null) return false;
        var scaled = new net.minecraft.client.input.MouseButtonEvent(
                event.x() / screenScale,
                event.y() / screenScale,
                event.buttonInfo()
        );
        return super.mouseReleased(scaled);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (event == null) return false;
        var scaled = new net.minecraft.client.input.MouseButtonEvent(
                event.x() / screenScale,
                event.y() / screenScale,
                event.buttonInfo()
        );
        // Drag deltas are scaled as well, so sliders move by virtual units.
        return super.mouseDragged(scaled,
                dragX / screenScale,
                dragY / screenScale);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        double mx = mouseX / screenScale;
        double my = mouseY / screenScale;
        // An open dropdown consumes the scroll before any widget under it sees it.
        if (UiDropdown.handleGlobalScroll(mx, my, deltaY)) return true;
        return super.mouseScrolled(mx, my, deltaX, deltaY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // 41: escape key code as reported by the input layer
        if (event != null && event.key() == 41) {
            // Escape closes an open dropdown and consumes the key, so the screen stays open. Only
            // with no menu open does the key pass to the default handling.
            if (UiDropdown.isAnyMenuOpen()) {
                UiDropdown.closeAnyMenu();
                return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            ScreenPopupHost.closeTo(parent);
        }
    }

    /**
     * Section.y is the heading's top, 12 pixels above its first row. RowText keeps one row's label
     * geometry for render.
     */
    private record Section(int y, String label) {}
    private record RowText(int y, String label, String description, int x, int w) {}

    /**
     * Normalises input so render can skip null checks: a null label becomes "", a blank
     * description becomes null and a negative width becomes 0.
     */
    private void addRowText(int y, int x, int w, String label, String description) {
        if (label == null) label = "";
        if (description != null && description.isBlank()) description = null;
        rowTexts.add(new RowText(y, label, description, x, Math.max(0, w)));
    }

    /**
     * A text wider than maxWidth is cut to maxWidth minus the ellipsis width and gets "..." added.
     * When maxWidth is no wider than "...", the text is cut hard with no ellipsis.
     */
    private String fitRowText(String text, int maxWidth) {
        if (text == null || text.isEmpty() || maxWidth <= 0) return "";
        if (this.font.width(text) <= maxWidth) return text;

        String ellipsis = "...";
        int ellipsisWidth = this.font.width(ellipsis);
        if (maxWidth <= ellipsisWidth) {
            return this.font.plainSubstrByWidth(text, maxWidth);
        }
        return this.font.plainSubstrByWidth(text, maxWidth - ellipsisWidth) + ellipsis;
    }

    /**
     * Wraps to the column width and keeps at most the first two lines, matching what
     * descriptionExtraRowHeight reserves.
     */
    private List<FormattedCharSequence> wrapDescriptionLines(String text, int maxWidth) {
        if (text == null || text.isBlank() || maxWidth <= 0) return Collections.emptyList();
        List<FormattedCharSequence> lines = this.font.split(Component.literal(text), maxWidth);
        if (lines.isEmpty()) return Collections.emptyList();
        if (lines.size() <= 2) return lines;
        return lines.subList(0, 2);
    }

    /**
     * Only the second wrapped line needs extra room, because the first fits inside the row. So the
     * result is 0 or one lineHeight + 1, which is 10 with a 9-pixel font.
     */
    private int descriptionExtraRowHeight(String description, int maxWidth) {
        if (description == null || description.isBlank() || maxWidth <= 0) return 0;
        int lines = Math.min(2, this.font.split(Component.literal(description), maxWidth).size());
        if (lines <= 1) return 0;
        return (lines - 1) * (font.lineHeight + 1);
    }

    /**
     * Forces the control to the row's column, width and height, then records its label. With y 48,
     * rowH 21, gap 6 and a two-line description at a 9-pixel line height, it returns 48 + 21 + 6 +
     * 10 = 85.
     */
    private int addSettingRow(int y, int rowH, int rowGap,
                              int labelX, int labelW,
                              String label, String description,
                              AbstractWidget control,
                              int controlX, int controlW) {
        if (control != null) {
            control.setX(controlX);
            control.setY(y);
            control.setWidth(controlW);
            CompatWidget.setHeight(control, rowH);
            addRenderableWidget(control);
        }
        addRowText(y, labelX, labelW, label, description);
        return y + rowH + rowGap + descriptionExtraRowHeight(description, labelW);
    }

    private int addToggleRow(int y, int rowH, int rowGap,
                             int labelX, int labelW,
                             int controlX, int controlW,
                             String label, String description,
                             java.util.function.BooleanSupplier getter,
                             java.util.function.Consumer<Boolean> setter,
                             boolean enabled) {
        // With rowH 21 the toggle is max(42, 42) = 42 wide and max(14, 19) = 19 tall. It is
        // right-aligned in the control column and centred with a 1-pixel offset.
        int wToggle = Math.max(42, rowH * 2);
        int hToggle = Math.max(14, rowH - 2);
        int xToggle = controlX + controlW - wToggle;
        var toggle = new UiToggle(xToggle, y + (rowH - hToggle) / 2, wToggle, hToggle, getter, setter);
        toggle.active = enabled;
        addRenderableWidget(toggle);
        addRowText(y, labelX, labelW, label, description);
        return y + rowH + rowGap + descriptionExtraRowHeight(description, labelW);
    }

    /**
     * Looks like a dropdown but opens the icon picker when clicked. It reads the icon id through
     * the supplier on every frame, so a new pick shows without a rebuild.
     */
    private final class IconPickerRowWidget extends CompatAbstractWidget {
        private final Runnable onClick;
        private final java.util.function.Supplier<String> iconIdSupplier;
        private boolean pressedVisual;

        private IconPickerRowWidget(int x, int y, int width, int height, Component message,
                                    Runnable onClick,
                                    java.util.function.Supplier<String> iconIdSupplier) {
            super(x, y, width, height, message != null ? message : Component.empty());
            this.onClick = onClick;
            this.iconIdSupplier = iconIdSupplier;
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            // Null events and inactive or hidden widgets go to the default handling. Only button
            // code 0 inside the bounds triggers onClick.
            if (event == null || !active || !visible) return super.mouseClicked(event, doubleClick);
            if (com.rennotec.client.compat.SdlInputCompat.legacyMouseButton(event) != 0 || !isMouseOver(event.x(), event.y())) {
                return super.mouseClicked(event, doubleClick);
            }
            pressedVisual = true;
            if (this.onClick != null) this.onClick.run();
            return true;
        }

        @Override
        public boolean mouseReleased(MouseButtonEvent event) {
            // The pressed look is cleared on any release of button 0, even one outside the widget.
            if (event != null && com.rennotec.client.compat.SdlInputCompat.legacyMouseButton(event) == 0) {
                pressedVisual = false;
            }
            return super.mouseReleased(event);
        }

        @Override
        public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            final int x = getX();
            final int y = getY();
            final int w = getWidth();
            final int h = getHeight();

            UiStyle.drawRowBackground(guiGraphics, x, y, w, h, isHovered, pressedVisual, active);

            // The rightmost 26 pixels form the caret segment, with a 1-pixel divider and its own
            // shading.
            int segW = 26;
            int segX = x + w - segW;
            guiGraphics.fill(segX - 1, y + 1, segX, y + h - 1, 0x28FFFFFF);
            guiGraphics.fill(segX, y, x + w, y + h, 0x18000000);
            guiGraphics.fill(segX + 1, y + 1, x + w - 1, y + 2, 0x18FFFFFF & 0xFFFFFFFF);
            UiStyle.drawDropdownCaret(guiGraphics, segX, y, segW, h, active);

            int iconX = x + 10;
            int iconY = y + (h - 16) / 2;
            String iconId = (iconIdSupplier != null) ? iconIdSupplier.get() : null;
            if (iconId == null || iconId.isBlank()) iconId = "minecraft:grass_block";
            // Any exception from icon drawing is swallowed, so an unknown id still leaves the
            // label drawn.
            try {
                WaypointIcons.renderIcon(guiGraphics, iconId, iconX, iconY);
            } catch (Exception ignored) {
            }

            var f = HopliteAppearanceScreen.this.font;
            // The text starts after the 16-pixel icon plus 2 pixels of margin and a 6-pixel gap,
            // and stops 8 pixels before the caret segment.
            int textX = iconX + 18 + 6;
            int textW = Math.max(0, segX - 8 - textX);
            String label = readableIconLabel(iconId);
            String shown = label;
            String ellipsis = "...";
            // The ellipsis is added only when the text overflows and the space is wider than
            // "..."; otherwise plainSubstrByWidth keeps text that fits or cuts it hard.
            if (f.width(shown) > textW && textW > f.width(ellipsis)) {
                shown = f.plainSubstrByWidth(shown, textW - f.width(ellipsis)) + ellipsis;
            } else {
                shown = f.plainSubstrByWidth(shown, textW);
            }

            int color = active ? 0xFFEAEAEA : 0xFF8FA0B3;
            guiGraphics.drawString(f, Component.literal(shown), textX, y + (h - 8) / 2, color, false);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        }

        /**
         * The autopick id and empty ids read as "Autopick". Otherwise it uses the icon's display
         * name, or the raw id when that name is blank or missing.
         */
        private String readableIconLabel(String iconId) {
            if (iconId == null || iconId.isBlank()) return "Autopick";
            if ("rennotec:autopick".equalsIgnoreCase(iconId)) return "Autopick";
            String friendly = WaypointIcons.displayName(iconId);
            return (friendly != null && !friendly.isBlank()) ? friendly : iconId;
        }
    }
}
