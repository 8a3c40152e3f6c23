/*
 * A popup screen that edits one template's group label preset on a cloned draft and writes it back
 * only when Save is pressed. init lays everything out in a virtual coordinate space: the
 * gui-scaled window size is divided by the menu scale factor. render scales the pose by that same
 * factor, and every mouse handler divides incoming coordinates by it, so widgets hit-test where
 * they are drawn. addSettingRow fills rowTexts during init and render draws them, so init must run
 * before render. Closing always returns to the parent through ScreenPopupHost.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.UiScale;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointIcons;
import com.rennotec.client.WaypointTemplates;
import com.rennotec.client.compat.CompatAbstractWidget;
import com.rennotec.client.compat.CompatScreen;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.SdlInputCompat;
import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.client.label.preset.LabelPresetStore;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class TemplateGroupSettingsScreen extends CompatScreen {

    /**
     * Upper bounds only; init shrinks the panel to fit, e.g. a virtual width of 400 gives panelW =
     * min(460, max(260, 376)) = 376.
     */
    private static final int PANEL_W = 460;
    private static final int PANEL_H = 260;
    private static final int PAD = 14;

    private final Screen parent;
    private final String templateName;
    private final Runnable onClose;

    /**
     * Working copy of the template's group; it stays null until the first init and then survives
     * later init calls such as resizes.
     */
    private WaypointTemplates.Group draft;
    /**
     * Divisor from real gui-scaled coordinates to this screen's virtual coordinates, set in init
     * and reused by render and all mouse handlers.
     */
    private float screenScale = 1.0f;
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;

    /**
     * Text drawn beside a settings row; y is the row's top, and render offsets the label and
     * description from it.
     */
    private record RowText(int y, String label, String description, int x, int w) {}

    private final List<RowText> rowTexts = new ArrayList<>();
    private UiDropdown<LabelPreset> labelPresetDropdown;
    private AbstractWidget iconRow;

    public TemplateGroupSettingsScreen(Screen parent, String templateName, Runnable onClose) {
        super(Component.literal("Template Group Settings"));
        this.parent = parent;
        this.templateName = templateName;
        this.onClose = onClose;
    }

    @Override
    protected void init() {
        // init can run again on resize, so old widgets, row texts and any open dropdown menu are
        // discarded before the layout is rebuilt.
        clearWidgets();
        rowTexts.clear();
        UiDropdown.closeAnyMenu();

        Minecraft mc = Minecraft.getInstance();
        this.screenScale = UiScale.menuScaleFactor(mc, WaypointsClient.getConfig());
        int actualW = mc.getWindow().getGuiScaledWidth();
        int actualH = mc.getWindow().getGuiScaledHeight();
        // Example: a gui-scaled width of 960 with a scale of 1.5 gives a virtual width of 640; the
        // max keeps it at least 1.
        this.width = Math.max(1, Math.round(actualW / screenScale));
        this.height = Math.max(1, Math.round(actualH / screenScale));

        panelW = Math.min(PANEL_W, Math.max(260, width - 24));
        panelH = Math.min(PANEL_H, Math.max(210, height - 24));
        panelX = (width - panelW) / 2;
        panelY = (height - panelH) / 2;

        WaypointTemplates.Template t = WaypointTemplates.getByName(templateName);
        // If the template no longer exists or has no group there is nothing to edit, so the screen
        // returns to its parent at once.
        if (t == null || t.group == null) {
            closeScreen();
            return;
        }
        // Cloning only when draft is null keeps unsaved edits when init reruns.
        if (draft == null) {
            draft = cloneGroup(t.group);
        }
        // Template groups are always collapsed.
        draft.collapsed = true;

        final int rowH = 20;
        final int gap = 6;
        int contentX = panelX + 14;
        int contentW = panelW - 28;
        // The control column is half the content width, clamped to 140..200, and right-aligned 14
        // px inside the panel; e.g. contentW 432 gives 216, clamped to 200.
        int controlW = Math.min(200, Math.max(140, contentW / 2));
        int controlX = panelX + panelW - 14 - controlW;
        int labelX = contentX;
        // Labels take the space left of the control minus a 10 px gap, never negative.
        int labelW = Math.max(0, controlX - labelX - 10);
        int y = panelY + 34;

        // Group style: preset-only, collapsed.
        {
            List<LabelPreset> presets = LabelPresetStore.visiblePresets();
            // When no presets are visible, the user's own presets are offered instead.
            if (presets.isEmpty()) {
                presets = LabelPresetStore.myPresets();
            }
            LabelPreset selectedPreset = LabelPresetStore.findById(draft.sourcePresetId);
            if (selectedPreset == null) selectedPreset = LabelPresetStore.defaultPreset();
            String selectedPresetId = selectedPreset != null ? selectedPreset.id : null;
            // The draft's current preset, or the default one, is put first in the choices when the
            // list lacks it, so the dropdown can show it as selected.
            if (selectedPreset != null && presets.stream().noneMatch(p -> p != null && selectedPresetId != null && selectedPresetId.equals(p.id))) {
                List<LabelPreset> withSelected = new ArrayList<>(presets);
                withSelected.add(0, selectedPreset);
                presets = withSelected;
            }
            final List<LabelPreset> presetChoices = presets;
            // Created at 0,0 with width 10 because addSettingRow sets its real position and size.
            labelPresetDropdown = new UiDropdown<>(
                    0,
                    0,
                    10,
                    rowH,
                    presetChoices,
                    selectedPreset,
                    p -> (p != null && p.name != null && !p.name.isBlank()) ? p.name : "Preset",
                    p -> {
                        // A preset without an id is ignored; a valid choice also forces the
                        // stylist label type and BOTH display mode, matching what saveAndClose
                        // enforces.
                        if (p == null || p.id == null || p.id.isBlank()) return;
                        draft.sourcePresetId = p.id;
                        draft.labelType = Waypoint.LabelType.STYLIST;
                        draft.displayMode = Waypoint.DisplayMode.BOTH;
                    }
            );
            y = addSettingRow(
                    y,
                    rowH,
                    gap,
                    labelX,
                    labelW,
                    "Label Preset",
                    "Applied to the template group label.",
                    labelPresetDropdown,
                    controlX,
                    controlW
            );
        }

        // Cancel and Save sit bottom-right, each 70 wide, with Cancel starting 150 from the right
        // padding so a 10 px gap separates them.
        int bottomY = panelY + panelH - PAD - rowH;
        UiButton cancel = new UiButton(panelX + panelW - PAD - 150, bottomY, 70, rowH, Component.literal("Cancel"), this::closeScreen);
        addRenderableWidget(cancel);

        UiButton save = new UiButton(panelX + panelW - PAD - 70, bottomY, 70, rowH, Component.literal("Save"), this::saveAndClose, false, UiButton.Style.PRIMARY);
        addRenderableWidget(save);
    }

    /**
     * Fills defaults the editor may leave unset. A missing icon becomes the grass block, and a
     * missing or unknown preset id falls back to the default preset or an empty id. The collapsed,
     * label-type and display-mode fields are forced, and the collapsed icon mirrors the main icon.
     * The stored value is a new cloneGroup result, not the draft, and the callback runs before the
     * screen closes.
     */
    private void saveAndClose() {
        if (draft == null) {
            closeScreen();
            return;
        }
        if (draft.iconId == null || draft.iconId.isBlank()) {
            draft.iconId = "minecraft:grass_block";
        }
        if (draft.sourcePresetId == null || draft.sourcePresetId.isBlank()
                || LabelPresetStore.findById(draft.sourcePresetId) == null) {
            LabelPreset fallback = LabelPresetStore.defaultPreset();
            draft.sourcePresetId = fallback != null ? fallback.id : "";
        }
        draft.collapsed = true;
        draft.labelType = Waypoint.LabelType.STYLIST;
        draft.displayMode = Waypoint.DisplayMode.BOTH;
        draft.collapsedIconId = draft.iconId;

        WaypointTemplates.updateGroupSettings(templateName, cloneGroup(draft));
        if (onClose != null) {
            onClose.run();
        }
        closeScreen();
    }

    /**
     * Does nothing while minecraft is unset; otherwise the popup host shows the parent screen
     * again.
     */
    private void closeScreen() {
        if (minecraft != null) {
            ScreenPopupHost.closeTo(parent);
        }
    }

    /**
     * Maps a null or NONE label type to TEXT and leaves any other value unchanged.
     */
    private static Waypoint.LabelType normalizeTemplateLabelType(Waypoint.LabelType v) {
        if (v == null || v == Waypoint.LabelType.NONE) return Waypoint.LabelType.TEXT;
        return v;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
        // Mouse position converted into the same virtual space the widgets were laid out in.
        int mx = Math.round(mouseX / screenScale);
        int my = Math.round(mouseY / screenScale);
        GuiCompat.pose(guiGraphics).pushMatrix();
        GuiCompat.pose(guiGraphics).scale(screenScale, screenScale);
        // The full-screen dim is drawn only when the screen is not hosted as a popup; the hosted
        // case instead uses more opaque panel colors.
        if (!ScreenPopupHost.isRenderingHostedPopup()) {
            guiGraphics.fill(0, 0, width, height, 0x8C000000);
        }

        guiGraphics.fill(panelX - 6, panelY - 6, panelX + panelW + 6, panelY + panelH + 6, ScreenPopupHost.isRenderingHostedPopup() ? 0xD00B0D10 : 0x30000000);
        guiGraphics.fill(panelX, panelY, panelX + panelW, panelY + panelH, ScreenPopupHost.isRenderingHostedPopup() ? 0xF0101010 : 0xB0101010);
        GuiCompat.renderOutline(guiGraphics, panelX, panelY, panelW, panelH, 0x30FFFFFF);

        guiGraphics.drawString(this.font, Component.literal("Template Group Settings"), panelX + 14, panelY + 12, 0xFFEAEAEA, false);

        // Row labels and descriptions
        for (RowText t : rowTexts) {
            if (t == null) continue;
            guiGraphics.drawString(this.font, Component.literal(t.label != null ? t.label : ""), t.x, t.y + 6, 0xFFEAEAEA, false);
            if (t.description != null && !t.description.isBlank()) {
                guiGraphics.drawString(this.font, Component.literal(t.description), t.x, t.y + 6 + this.font.lineHeight + 1, 0xFF8FA0B3, false);
            }
        }

        // Widgets get the scaled mouse so hover matches; the shared dropdown menu is drawn after
        // them so it overlays everything, before the matrix is popped.
        super.render(guiGraphics, mx, my, delta);
        UiDropdown.renderGlobalMenu(guiGraphics, mx, my);
        GuiCompat.pose(guiGraphics).popMatrix();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event == null) return false;
        // An open dropdown menu gets first claim on the click; only unconsumed clicks reach the
        // screen's widgets.
        MouseButtonEvent scaled = new MouseButtonEvent(event.x() / screenScale, event.y() / screenScale, event.buttonInfo());
        if (UiDropdown.handleGlobalClick(scaled)) return true;
        return super.mouseClicked(scaled, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event == null) return false;
        MouseButtonEvent scaled = new MouseButtonEvent(event.x() / screenScale, event.y() / screenScale, event.buttonInfo());
        return super.mouseReleased(scaled);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (event == null) return false;
        MouseButtonEvent scaled = new MouseButtonEvent(event.x() / screenScale, event.y() / screenScale, event.buttonInfo());
        // Drag deltas are scaled as well as the position, so dragged controls move at the same
        // rate as the drawn pointer.
        return super.mouseDragged(scaled, dragX / screenScale, dragY / screenScale);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        double mx = mouseX / screenScale;
        double my = mouseY / screenScale;
        // Scrolling also goes to an open dropdown menu first.
        if (UiDropdown.handleGlobalScroll(mx, my, deltaY)) return true;
        return super.mouseScrolled(mx, my, deltaX, deltaY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // While any dropdown menu is open this key closes only the menu and consumes the event, so
        // the screen itself stays open.
        if (event != null && event.key() == 41 && UiDropdown.isAnyMenuOpen()) { // ESC
            UiDropdown.closeAnyMenu();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        closeScreen();
    }

    /**
     * A null label becomes empty and a blank description becomes null, so render skips the
     * description line; a negative width is clamped to 0.
     */
    private void addRowText(int y, int x, int w, String label, String description) {
        if (label == null) label = "";
        if (description != null && description.isBlank()) description = null;
        rowTexts.add(new RowText(y, label, description, x, Math.max(0, w)));
    }

    /**
     * Positions, sizes and registers the control at y, records its text and returns the next row's
     * y, e.g. a row at panelY+34 with rowH 20 and gap 6 returns panelY+60.
     */
    private int addSettingRow(int y, int rowH, int rowGap, int labelX, int labelW, String label, String description, AbstractWidget control, int controlX, int controlW) {
        if (control != null) {
            control.setX(controlX);
            control.setY(y);
            control.setWidth(controlW);
            CompatWidget.setHeight(control, rowH);
            addRenderableWidget(control);
        }
        addRowText(y, labelX, labelW, label, description);
        return y + rowH + rowGap;
    }

    private int addToggleRow(
            int y,
            int rowH,
            int rowGap,
            int labelX,
            int labelW,
            int controlX,
            int controlW,
            String label,
            String description,
            BooleanSupplier getter,
            Consumer<Boolean> setter,
            boolean enabled
    ) {
        // With rowH 20 the toggle is max(42, 40) = 42 wide and max(14, 18) = 18 tall,
        // right-aligned in the control column and centered vertically, 1 px below the row top.
        int toggleW = Math.max(42, rowH * 2);
        int toggleH = Math.max(14, rowH - 2);
        int toggleX = controlX + controlW - toggleW;
        UiToggle toggle = new UiToggle(toggleX, y + (rowH - toggleH) / 2, toggleW, toggleH, getter, setter);
        toggle.active = enabled;
        addRenderableWidget(toggle);
        addRowText(y, labelX, labelW, label, description);
        return y + rowH + rowGap;
    }

    private static WaypointTemplates.Group cloneGroup(WaypointTemplates.Group g) {
        return TemplateGroupAppearance.copy(g);
    }

    /**
     * Row button that shows an icon and its display name with a caret segment on the right; a left
     * click over it shows it pressed and runs onClick.
     */
    private final class IconPickerRowWidget extends CompatAbstractWidget {
        private final Runnable onClick;
        private final Supplier<String> iconIdSupplier;
        private boolean pressedVisual;

        private IconPickerRowWidget(int x, int y, int w, int h, Component message, Runnable onClick, Supplier<String> iconIdSupplier) {
            super(x, y, w, h, message != null ? message : Component.empty());
            this.onClick = onClick;
            this.iconIdSupplier = iconIdSupplier;
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            // Only legacy button 0, the left button, counts, and only while active, visible and
            // under the pointer; other clicks go to the default handling.
            if (event != null && active && visible && SdlInputCompat.legacyMouseButton(event) == 0) {
                if (isMouseOver(event.x(), event.y())) {
                    pressedVisual = true;
                    if (onClick != null) onClick.run();
                    return true;
                }
            }
            return super.mouseClicked(event, doubleClick);
        }

        @Override
        public boolean mouseReleased(MouseButtonEvent event) {
            if (event != null && SdlInputCompat.legacyMouseButton(event) == 0) {
                // A left release clears the pressed look wherever the pointer is, so the row
                // cannot stay pressed after dragging off it.
                pressedVisual = false;
            }
            return super.mouseReleased(event);
        }

        @Override
        public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            int x = getX();
            int y = getY();
            int w = getWidth();
            int h = getHeight();
            UiStyle.drawRowBackground(guiGraphics, x, y, w, h, isHovered, pressedVisual, active);

            // Right-side dropdown affordance (like other side controls)
            int segW = 26;
            // The caret segment takes the rightmost 26 px, with a separator line and a darker
            // fill.
            int segX = x + w - segW;
            guiGraphics.fill(segX - 1, y + 1, segX, y + h - 1, 0x28FFFFFF);
            guiGraphics.fill(segX, y, x + w, y + h, 0x18000000);
            guiGraphics.fill(segX + 1, y + 1, x + w - 1, y + 2, 0x18FFFFFF);
            UiStyle.drawDropdownCaret(guiGraphics, segX, y, segW, h, active);

            // Left: icon + selected icon label
            int iconX = x + 10;
            int iconY = y + (h - 16) / 2;
            String iconId = iconIdSupplier != null ? iconIdSupplier.get() : null;
            // Same fallback icon that saveAndClose stores when no icon is set.
            if (iconId == null || iconId.isBlank()) iconId = "minecraft:grass_block";
            // A failure to render the icon is swallowed, so one bad icon id does not abort drawing
            // the row.
            try {
                WaypointIcons.renderIcon(guiGraphics, iconId, iconX, iconY);
            } catch (Exception ignored) {
            }

            int textX = iconX + 18 + 6;
            // Text runs from past the 16 px icon and a 6 px gap up to 8 px before the caret
            // segment.
            int textW = Math.max(0, (segX - 8) - textX);
            String name = WaypointIcons.displayName(iconId);
            String s = name != null ? name : "";

            // Ellipsize manually.
            String ellipsis = "...";
            // The ellipsis is added only when the name overflows and the ellipsis itself fits;
            // otherwise the name is simply cut at textW.
            if (font.width(s) > textW && textW > font.width(ellipsis)) {
                s = font.plainSubstrByWidth(s, textW - font.width(ellipsis)) + ellipsis;
            } else {
                s = font.plainSubstrByWidth(s, textW);
            }

            int color = active ? 0xFFEAEAEA : 0xFF8FA0B3;
            guiGraphics.drawString(font, Component.literal(s), textX, y + (h - 8) / 2, color, false);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        }
    }
}
