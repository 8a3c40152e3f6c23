/*
 * Shows a modal list of saved templates and applies the chosen one through
 * WaypointsClient.applyTemplate. A click selects a row, and a double-click or the Apply button
 * applies it and returns to the parent. init computes every layout field in a virtual space: the
 * GUI-scaled window size divided by the menu scale factor. Each mouse handler divides incoming
 * coordinates by that same factor, and render scales the pose by it, so hit tests and drawing line
 * up. The handlers share the selection index, scroll row and scrollbar-drag state, and init must
 * run before input or render because it fills the layout fields and the template list.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.UiScale;
import com.rennotec.client.WaypointIcons;
import com.rennotec.client.WaypointTemplates;
import com.rennotec.client.compat.CompatScreen;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.SdlInputCompat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Modal picker that lists saved templates and applies the selected one. */
public final class TemplatePickerScreen extends CompatScreen {
    private final Screen parent;
    private final Runnable onApplied;

    /**
     * Empty until init copies the current templates into a new list; every index check and the row
     * count read this snapshot.
     */
    private List<WaypointTemplates.Template> templates = List.of();
    private int scrollRow;
    /**
     * -1 means nothing is selected. It survives a re-init unless the refreshed list has become too
     * short for it.
     */
    private int selectedIdx = -1;

    private int panelX;
    private int panelY;
    private int listX;
    private int listY;
    private int listW;
    private int listH;
    private int visibleRows;

    private int panelW;
    private int panelH;
    private int pad;
    private int rowH;
    private int btnH;
    private float ui;
    /**
     * Starts at 1 so the coordinate divisions in the handlers and render stay finite before init
     * sets the real factor.
     */
    private float screenScale = 1.0f;

    private boolean draggingScrollbar;
    /**
     * Distance from the thumb's top to the cursor at grab time, so dragging keeps the thumb under
     * the same point of the cursor.
     */
    private double scrollbarGrabOffset;

    private UiButton applyButton;

    private static final int PANEL_W = 420;
    private static final int PANEL_H = 280;
    private static final int PAD = 10;
    private static final int ROW_H = 26;

    public TemplatePickerScreen(Screen parent, Runnable onApplied) {
        super(Component.literal("Use Template"));
        this.parent = parent;
        this.onApplied = onApplied;
    }

    @Override
    protected void init() {
        clearWidgets();
        Minecraft mc = Minecraft.getInstance();
        screenScale = UiScale.menuScaleFactor(mc, WaypointsClient.getConfig());
        int actualW = mc.getWindow().getGuiScaledWidth();
        int actualH = mc.getWindow().getGuiScaledHeight();
        // For example, 854x480 GUI-scaled with a factor of 2 gives a 427x240 virtual screen;
        // Math.max keeps both at least 1.
        this.width = Math.max(1, Math.round(actualW / screenScale));
        this.height = Math.max(1, Math.round(actualH / screenScale));
        ui = 1f;
        // The panel is capped at 420 wide and otherwise fills the screen minus 24, but never drops
        // below 220. A 427-wide screen gives 403, while a 200-wide screen still gets 220.
        panelW = Math.min(PANEL_W, Math.max(220, width - 24));
        panelH = Math.min(PANEL_H, Math.max(180, height - 24));
        pad = PAD;
        rowH = ROW_H;
        btnH = 20;

        panelX = (width - panelW) / 2;
        panelY = (height - panelH) / 2;
        listX = panelX + pad;
        // The list starts 34 below the panel top, under the 24-pixel title bar, and leaves 44 at
        // the bottom for the buttons. A 280-high panel gives listH 202 and 202 / 26 = 7 visible
        // rows.
        listY = panelY + 34;
        listW = panelW - pad * 2;
        listH = panelH - 34 - 44;
        visibleRows = Math.max(1, listH / rowH);

        templates = new ArrayList<>(WaypointTemplates.all());
        // Drops a selection that points past the end of a list that shrank since the last init.
        if (selectedIdx >= templates.size()) selectedIdx = -1;

        int gap = 6;
        int bw = 88;
        // Two 88-wide buttons with a 6-pixel gap make a 182-wide group centred in the panel, with
        // Cancel on the left and Apply on the right.
        int groupW = bw * 2 + gap;
        int groupX = panelX + (panelW - groupW) / 2;
        int by = panelY + panelH - pad - btnH;
        applyButton = new UiButton(groupX + bw + gap, by, bw, btnH, Component.literal("Apply"), this::applySelected, true, UiButton.Style.PRIMARY);
        addRenderableWidget(applyButton);
        addRenderableWidget(new UiButton(groupX, by, bw, btnH, Component.literal("Cancel"), this::closeScreen));
        // Must follow the applyButton assignment, because refreshButtons only touches a non-null
        // button.
        refreshButtons();
    }

    private int sc(int v) {
        return v;
    }

    private void refreshButtons() {
        boolean ok = selectedIdx >= 0 && selectedIdx < templates.size();
        if (applyButton != null) applyButton.active = ok;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // The wheel is handled only over the list; otherwise the already-converted coordinates go
        // to super.
        double mx = mouseX / screenScale;
        double my = mouseY / screenScale;
        if (isMouseOverList(mx, my)) {
            scrollRow = UiListViewport.scrollRowByWheel(scrollRow, deltaY, templates.size(), visibleRows);
            return true;
        }
        return super.mouseScrolled(mx, my, deltaX, deltaY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event == null) return false;
        MouseButtonEvent e = new MouseButtonEvent(event.x() / screenScale, event.y() / screenScale, event.buttonInfo());
        // Only the left button (legacy index 0) counts. The scrollbar track is tested first and
        // starts a drag, so such a click never reaches row selection.
        if (SdlInputCompat.legacyMouseButton(e) == 0 && handleScrollbarClick(e.x(), e.y())) return true;
        if (SdlInputCompat.legacyMouseButton(e) == 0 && isMouseOverList(e.x(), e.y())) {
            int idx = indexAt(e.x(), e.y());
            if (idx >= 0 && idx < templates.size()) {
                selectedIdx = idx;
                refreshButtons();
                // selectedIdx is set before applySelected runs, so a double-click applies exactly
                // the row it hit.
                if (doubleClick) applySelected();
                return true;
            }
        }
        // Clicks below the last row, off the list or on the buttons fall through to super, which
        // routes them to the widgets.
        return super.mouseClicked(e, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (event == null) return false;
        MouseButtonEvent e = new MouseButtonEvent(event.x() / screenScale, event.y() / screenScale, event.buttonInfo());
        if (SdlInputCompat.legacyMouseButton(e) == 0 && draggingScrollbar) {
            scrollbarDragTo(e.y());
            return true;
        }
        // Drag deltas are scaled too, so widgets receive movement in the same virtual units as
        // positions.
        return super.mouseDragged(e, dragX / screenScale, dragY / screenScale);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event == null) return false;
        MouseButtonEvent e = new MouseButtonEvent(event.x() / screenScale, event.y() / screenScale, event.buttonInfo());
        if (SdlInputCompat.legacyMouseButton(e) == 0 && draggingScrollbar) {
            // Releasing the left button ends a scrollbar drag and consumes the event, so widgets
            // don't see a stray release.
            draggingScrollbar = false;
            return true;
        }
        return super.mouseReleased(e);
    }

    private boolean isMouseOverList(double mouseX, double mouseY) {
        return TemplateListUi.contains(mouseX, mouseY, listX, listY, listW, listH);
    }

    private int indexAt(double mouseX, double mouseY) {
        return TemplateListUi.indexAt(mouseY, listY, rowH, visibleRows, scrollRow, templates.size());
    }

    private boolean handleScrollbarClick(double mouseX, double mouseY) {
        // No scrollbar exists when every template fits in the visible rows, so the click is left
        // for other handling.
        if (templates.size() <= visibleRows) return false;
        // The track is probed 3 pixels to the right of the list's right edge, outside the list
        // area.
        int trackX = listX + listW + 3;
        if (!UiListViewport.scrollbarTrackContains(mouseX, mouseY, trackX, listY, listH, 5)) return false;
        UiListViewport.ScrollbarThumb thumb = UiListViewport.scrollbarThumb(listY, listH, visibleRows, templates.size(), scrollRow, 18);
        if (thumb == null) return false;
        // Grabbing the thumb keeps the exact grab offset. A click elsewhere on the track sets the
        // offset to half the thumb height and jumps straight away, which centres the thumb on the
        // cursor.
        if (mouseY >= thumb.y() && mouseY <= thumb.y() + thumb.height()) {
            scrollbarGrabOffset = mouseY - thumb.y();
        } else {
            scrollbarGrabOffset = thumb.height() / 2.0;
            scrollbarDragTo(mouseY);
        }
        // Set in both branches, so later drags keep moving the thumb until the left button is
        // released.
        draggingScrollbar = true;
        return true;
    }

    private void scrollbarDragTo(double mouseY) {
        // Uses the same 18 that handleScrollbarClick passes when computing the thumb, so a grabbed
        // thumb maps back to a consistent row.
        scrollRow = UiListViewport.scrollRowForScrollbarClick(mouseY, scrollbarGrabOffset, listY, listH, visibleRows, templates.size(), 18);
    }

    private void applySelected() {
        // Guards calls from the Apply button and from double-click alike, in case the list changed
        // under the selection.
        if (selectedIdx < 0 || selectedIdx >= templates.size()) return;
        WaypointTemplates.Template t = templates.get(selectedIdx);
        if (t == null) return;
        // On success it shows a toast (only when the parent is a WaypointListScreen), runs the
        // callback and closes. On failure it shows a toast and the picker stays open, so the user
        // can choose another template.
        if (WaypointsClient.applyTemplate(t)) {
            if (parent instanceof WaypointListScreen list) {
                list.showStatusToast("Template applied: " + (t.name != null ? t.name : "Template"));
            }
            if (onApplied != null) onApplied.run();
            closeScreen();
        } else if (parent instanceof WaypointListScreen list) {
            list.showStatusToast("Cannot apply template: waypoints in the way");
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
        // Mouse coordinates are rounded into virtual space, and everything below is drawn under a
        // pose scaled by screenScale.
        int mx = Math.round(mouseX / screenScale);
        int my = Math.round(mouseY / screenScale);
        GuiCompat.pose(guiGraphics).pushMatrix();
        GuiCompat.pose(guiGraphics).scale(screenScale, screenScale);
        // The full-screen dim is drawn only when this screen is not hosted as a popup; hosted mode
        // uses more opaque panel colours instead.
        if (!ScreenPopupHost.isRenderingHostedPopup()) {
            guiGraphics.fill(0, 0, width, height, 0x8C000000);
        }
        // Falls back to the constants if render runs before init has set the panel size.
        int w = panelW > 0 ? panelW : PANEL_W;
        int h = panelH > 0 ? panelH : PANEL_H;
        guiGraphics.fill(panelX - 6, panelY - 6, panelX + w + 6, panelY + h + 6,
            ScreenPopupHost.isRenderingHostedPopup() ? 0xD00B0D10 : 0x30000000);
        guiGraphics.fill(panelX, panelY, panelX + w, panelY + h,
            ScreenPopupHost.isRenderingHostedPopup() ? 0xF0101010 : 0xB0101010);
        GuiCompat.renderOutline(guiGraphics, panelX, panelY, w, h, 0x30FFFFFF);
        guiGraphics.fill(panelX, panelY, panelX + w, panelY + 24,
            ScreenPopupHost.isRenderingHostedPopup() ? 0xF0202020 : 0x80202020);
        guiGraphics.drawCenteredString(font, title, panelX + w / 2, panelY + 8, 0xFFEAEAEA);

        guiGraphics.fill(listX, listY, listX + listW, listY + listH, 0x20101010);
        GuiCompat.renderOutline(guiGraphics, listX, listY, listW, listH, 0x30FFFFFF);
        // The empty-list path still renders the widgets and pops the matrix before returning,
        // which keeps the pose stack balanced.
        if (templates.isEmpty()) {
            TemplateListUi.renderEmpty(guiGraphics, font, "No templates yet", panelX + w / 2, listY + listH / 2);
            super.render(guiGraphics, mx, my, delta);
            GuiCompat.pose(guiGraphics).popMatrix();
            return;
        }
        guiGraphics.enableScissor(sc(listX), sc(listY), sc(listX + listW), sc(listY + listH));
        // For example, 10 templates, scrollRow 5 and 7 visible rows draw rows 5 to 9 only.
        int end = Math.min(templates.size(), scrollRow + visibleRows);
        for (int i = scrollRow; i < end; i++) {
            int y = listY + (i - scrollRow) * rowH;
            // Row bounds are inclusive at both ends, so a boundary pixel can hover two rows. The
            // selected colour always wins over hover.
            boolean hovered = isMouseOverList(mx, my) && my >= y && my <= y + rowH;
            boolean selected = i == selectedIdx;
            int bg = selected ? 0x22335368 : (hovered ? 0x1FFFFFFF : 0);
            if (bg != 0) {
                guiGraphics.fill(listX + 1, y, listX + listW - 1, y + rowH, bg);
            }
            WaypointTemplates.Template t = templates.get(i);
            if (t == null) continue;
            // Templates without a group or group icon fall back to the grass block icon.
            String iconId = t.group != null ? (t.group.iconId != null ? t.group.iconId : "minecraft:grass_block") : "minecraft:grass_block";
            int iconX = listX + 4;
            int iconY = y + Math.max(2, (rowH - 16) / 2);
            WaypointIcons.renderIcon(guiGraphics, iconId, iconX, iconY);
            int count = t.members != null ? t.members.size() : 0;
            String name = t.name != null ? t.name : "Template";
            int textX = listX + 26;
            int textY = y + Math.max(2, (rowH - 8) / 2);
            guiGraphics.drawString(font, Component.literal(name), textX, textY, 0xFFE6E6E6, false);
            String countText = count + " wp";
            int countW = font.width(countText);
            // The member count is right-aligned 6 pixels inside the list's right edge.
            guiGraphics.drawString(font, Component.literal(countText), listX + listW - 6 - countW, textY, 0xFF8FA0B3, false);
        }
        guiGraphics.disableScissor();
        // Drawn after the scissor is disabled, because the scrollbar sits outside the clipped list
        // area.
        TemplateListUi.renderScrollbar(guiGraphics, templates.size(), visibleRows, scrollRow, listX, listY, listW, listH);
        super.render(guiGraphics, mx, my, delta);
        GuiCompat.pose(guiGraphics).popMatrix();
    }

    @Override
    public void onClose() {
        // Sends the standard close through closeScreen, which hands the parent to
        // ScreenPopupHost.closeTo.
        closeScreen();
    }

    private void closeScreen() {
        Minecraft mc = Minecraft.getInstance();
        if (mc != null) ScreenPopupHost.closeTo(parent);
    }
}
