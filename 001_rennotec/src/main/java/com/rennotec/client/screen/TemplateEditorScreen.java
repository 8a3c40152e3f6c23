/*
 * Shows the saved waypoint templates as a scrollable list, one row each with drag dots, a preview
 * box, the name and Use, Export, Edit and Delete buttons, plus Import and Done buttons in the
 * footer. init() picks a scale so the panel fits the window, computes the panel and list geometry
 * in that scaled space, reloads the list from WaypointTemplates and rebuilds every widget; rename,
 * reorder, delete and edit flows end in init() or reload() so the widgets match the stored order.
 * Mouse handlers divide incoming coordinates by screenScale before hit-testing, and render() moves
 * the row widgets each frame to follow the animated row positions. Dragging a row by its handle or
 * name reorders it on release, and a quick second click on the name opens an inline EditBox. While
 * the import modal is open it takes all key, scroll and mouse input.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.UiScale;
import com.rennotec.client.WaypointTemplates;
import com.rennotec.client.compat.CompatId;
import com.rennotec.client.compat.CompatScreen;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.SdlInputCompat;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * Template selector/editor.
 *
 * Lists the saved templates and lets the user apply, rename, reorder, export,
 * import, edit and delete them.
 */
public final class TemplateEditorScreen extends CompatScreen {
    /**
     * Caps for the panel size in the scaled space; init() shrinks the panel to fit the window but
     * never below 560 by 320.
     */
    private static final int PANEL_W = 720;
    private static final int PANEL_H = 520;
    private static final int PAD = 12;
    private static final int HEADER_H = 24;
    /**
     * Height of one list row; rows are drawn 4 pixels shorter, which leaves a gap between
     * neighbours.
     */
    private static final int ROW_H = 74;
    /**
     * Square size of the Export, Edit and Delete buttons and the gap between row actions;
     * templateRowLayout places them leftward from the row's right edge.
     */
    private static final int ROW_ACTION_SIZE = 28;
    private static final int ROW_ACTION_GAP = 10;
    /**
     * Width of the wider Use button, placed left of the square actions.
     */
    private static final int USE_ACTION_W = 88;
    private static final int NAME_FIELD_H = 20;
    private static final Identifier USE_ICON = CompatId.of("rennotec", "textures/gui/icons/click.png");
    private final Screen parent;
    private final Runnable onApplied;
    private List<WaypointTemplates.Template> templates = List.of();
    /**
     * Row buttons per template, keyed by templateKey, so updateTemplateRowWidgetPositions can move
     * all of a row's widgets together.
     */
    private final Map<String, List<AbstractWidget>> templateRowWidgets = new HashMap<>();
    /**
     * Current animated Y of each row, keyed like templateRowWidgets, eased toward its target by
     * animatedTemplateRowY and pruned of removed templates during render.
     */
    private final Map<String, Double> templateAnimatedRows = new HashMap<>();
    /**
     * Index of the template shown at the top of the list.
     */
    private int scrollRow;
    /**
     * Index into templates that the row actions and the delete key act on, or -1 for none.
     */
    private int selectedIdx = -1;
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int listX;
    private int listY;
    private int listW;
    private int listH;
    private int visibleRows;
    private int pad;
    private int rowH;
    private int btnH;
    private float ui;
    /**
     * Factor between window GUI coordinates and this screen's layout coordinates; every incoming
     * mouse position is divided by it.
     */
    private float screenScale = 1.0f;
    /**
     * scrollbarGrabOffset holds the distance from the thumb top to the pointer, so the thumb does
     * not jump under the pointer while dragged.
     */
    private boolean draggingScrollbar;
    private double scrollbarGrabOffset;
    /**
     * Row-drag state: armed on a press over a handle or name, counted as moved only once the
     * pointer travels more than 6 pixels, with start and target indices into templates.
     */
    private boolean templateDragActive;
    private boolean templateDragMoved;
    private int templateDragStartIdx = -1;
    private int templateDragTargetIdx = -1;
    private double templateDragStartY;
    private double templateDragCurrentY;
    /**
     * Name of the dragged row; rows are matched by this name because drawn positions shift while
     * the drag preview reorders them.
     */
    private String draggingTemplateName;
    private EditBox renameBox;
    /**
     * Non-null while an inline rename is open; init() recreates renameBox only for the row with
     * this name.
     */
    private String editingTemplateName;
    /**
     * Status message shown near the panel top until the time in statusToastUntilMs.
     */
    private String statusToastText;
    private int statusToastColor = 0xFFBFC7D0;
    private long statusToastUntilMs;
    /**
     * Name and time of the last click on a template name, used to detect a second click within 450
     * ms.
     */
    private String lastTemplateNameClick;
    private long lastTemplateNameClickMs;
    /**
     * While true, the import drop modal is drawn on top and every input handler returns early; the
     * open time is passed on to its renderer.
     */
    private boolean importModalOpen;
    private long importModalOpenedAtMs;

    /**
     * Opens the screen with no callback to run after a template is applied.
     */
    public TemplateEditorScreen(Screen parent) {
        this(parent, null);
    }

    /**
     * onApplied, when non-null, runs after a template is applied successfully and before the
     * screen closes.
     */
    public TemplateEditorScreen(Screen parent, Runnable onApplied) {
        super(Component.literal("Templates"));
        this.parent = parent;
        this.onApplied = onApplied;
    }

    @Override
    protected void init() {
        // Rebuilds everything from scratch, so any layout, list or widget change is applied by
        // calling init() again; renameBox is dropped here and recreated only if a rename is still
        // in progress.
        clearWidgets();
        renameBox = null;
        Minecraft mc = Minecraft.getInstance();
        ModConfig cfg = WaypointsClient.getConfig();
        float baseScale = UiScale.menuScaleFactor(mc, cfg);
        int actualW = mc.getWindow().getGuiScaledWidth();
        int actualH = mc.getWindow().getGuiScaledHeight();
        float targetW = 760f;
        float targetH = 560f;
        // Shrinks the scale so a 760 by 560 area fits the window, capped at baseScale and floored
        // at 0.25. For an 854 by 480 window with baseScale 1, fitScale is min(1, 1.12, 0.857) =
        // 0.857.
        float fitScale = Math.min(1f, Math.min(actualW / targetW, actualH / targetH));
        screenScale = Mth.clamp(Math.min(baseScale, fitScale), 0.25f, baseScale);
        double actualGuiScale = mc.getWindow().getGuiScale();
        // Snaps the scale down so screenScale times the GUI scale is a whole number of pixels:
        // with GUI scale 2 and 0.857, floor(1.714) = 1 gives 0.5, which is kept because it is not
        // larger than 0.857.
        if (actualGuiScale > 0) {
            int effectivePx = Math.max(1, (int) Math.floor(screenScale * actualGuiScale));
            float snappedScale = (float) (effectivePx / actualGuiScale);
            if (snappedScale <= screenScale) screenScale = snappedScale;
        }
        // Layout width and height are the window size in scaled units; in the example 854 / 0.5 =
        // 1708 and 480 / 0.5 = 960.
        this.width = Math.max(1, Math.round(actualW / screenScale));
        this.height = Math.max(1, Math.round(actualH / screenScale));
        ui = 1.0f;
        pad = PAD;
        rowH = ROW_H;
        btnH = 22;
        // Panel is at most 720 by 520, keeps 28 pixels on each side when there is room, and is
        // centered; at 1708 by 960 it is 720 by 520 at (494, 220).
        panelW = Math.min(PANEL_W, Math.max(560, width - 56));
        panelH = Math.min(PANEL_H, Math.max(320, height - 56));
        panelX = (width - panelW) / 2;
        panelY = (height - panelH) / 2;
        listX = panelX + pad;
        // The list spans the band between rowsTop and rowsBottom; with panelY 220 that is 286 to
        // 676, so listH 390 holds 390 / 74 = 5 whole rows, and visibleRows is at least 1.
        listY = rowsTop();
        listW = panelW - pad * 2;
        listH = rowsBottom() - rowsTop();
        visibleRows = Math.max(1, listH / rowH);
        // Reloads the stored order on every init and forgets a selection past the end, such as one
        // left after a delete.
        templates = new ArrayList<>(WaypointTemplates.all());
        if (selectedIdx >= templates.size()) selectedIdx = -1;
        templateRowWidgets.clear();

        // Footer buttons sit on the panel's bottom padding, right-aligned: Done at the right edge,
        // Import 7 pixels to its left.
        int y = panelY + panelH - pad - btnH;
        int right = panelX + panelW - pad;
        int doneW = 80;

        int importW = 88;
        PresetActionButton importButton = new PresetActionButton(
            right - doneW - 7 - importW,
            y,
            importW,
            btnH,
            Component.literal("Import"),
            PresetLibraryScreen.IMPORT_ICON,
            this::importTemplate,
            false
        );
        this.addRenderableWidget(importButton);

        UiButton back = new UiButton(right - doneW, y, doneW, btnH, Component.literal("Done"), this::closeScreen);
        this.addRenderableWidget(back);
        initTemplateRowWidgets();
    }

    /**
     * Returns its argument unchanged, so scissor bounds are the layout coordinates as given.
     */
    private int sc(int v) {
        return v;
    }

    /**
     * Re-reads templates and clamps scrollRow against the new count before init() rebuilds the
     * widgets; popups for editing and deleting call this when they finish.
     */
    void reload() {
        templates = new ArrayList<>(WaypointTemplates.all());
        if (selectedIdx >= templates.size()) selectedIdx = -1;
        scrollRow = UiListViewport.clampScrollRow(scrollRow, templates.size(), visibleRows);
        init();
    }

    /**
     * Matches names without regard to case, selects the first hit and scrolls only as far as
     * needed to show it; for example index 8 with 5 visible rows and scrollRow 0 sets scrollRow to
     * 4. Blank or unmatched names change nothing.
     */
    void selectTemplateByName(String name) {
        if (name == null || name.isBlank()) return;
        for (int i = 0; i < templates.size(); i++) {
            WaypointTemplates.Template template = templates.get(i);
            if (template != null && template.name != null && template.name.equalsIgnoreCase(name)) {
                selectedIdx = i;
                if (selectedIdx < scrollRow) scrollRow = selectedIdx;
                else if (selectedIdx >= scrollRow + visibleRows) scrollRow = selectedIdx - visibleRows + 1;
                scrollRow = UiListViewport.clampScrollRow(scrollRow, templates.size(), visibleRows);
                refreshButtons();
                return;
            }
        }
    }

    Minecraft minecraftClient() {
        return this.minecraft;
    }

    /**
     * Toast setter with a caller-chosen color; null or blank text is ignored and any current toast
     * stays.
     */
    void setStatus(String text, int color) {
        if (text != null && !text.isBlank()) {
            statusToastText = text;
            statusToastColor = color;
            statusToastUntilMs = System.currentTimeMillis() + 2400L;
        }
    }

    private void refreshButtons() {
        // Row actions are always enabled, so there is nothing to refresh.
    }

    /**
     * Positions measured from the row's left edge: with rowW 680, Delete is at 638, Edit at 600,
     * Export at 562 and Use at 464, each 10 apart; drag dots at 18, the 60-pixel preview at 44,
     * and the name from 120 to 18 pixels before Use, at 446.
     */
    private MyPresetRowLayout templateRowLayout() {
        int rowX = listX + 8;
        int rowW = Math.max(1, listW - 16);
        int deleteW = ROW_ACTION_SIZE;
        int shareW = ROW_ACTION_SIZE;
        int editW = ROW_ACTION_SIZE;
        int useW = USE_ACTION_W;
        int actionRight = rowX + rowW - 14;
        int deleteX = actionRight - deleteW;
        int editX = deleteX - ROW_ACTION_GAP - editW;
        int shareX = editX - ROW_ACTION_GAP - shareW;
        int useX = shareX - ROW_ACTION_GAP - useW;
        int previewSize = 60;
        int previewX = rowX + 44;
        int dragX = rowX + 18;
        int nameX = previewX + previewSize + 16;
        int nameRight = useX - 18;
        return new MyPresetRowLayout(rowX, rowW, dragX, previewX, previewSize, nameX, nameRight, useX, useW, useX, 0, useX, 0, editX, editW, shareX, shareW, deleteX, deleteW);
    }

    /**
     * Top Y of a row by list index with no animation; rows above scrollRow get a Y above rowsTop,
     * and callers cull or clip them.
     */
    private int templateRowTop(int index) {
        return rowsTop() + index * ROW_H - scrollRow * ROW_H;
    }

    /**
     * Index a row is drawn at during a moved drag: the dragged row takes the target slot and the
     * rows between close the gap. Dragging index 1 to 3 shows rows 2 and 3 at 1 and 2; dragging 3
     * to 1 shows rows 1 and 2 at 2 and 3. Without a moved drag every row keeps its index.
     */
    private int visualTemplateIndex(int index, WaypointTemplates.Template template) {
        if (!templateDragMoved || draggingTemplateName == null || templateDragStartIdx < 0 || templateDragTargetIdx < 0) return index;
        if (template != null && template.name != null && draggingTemplateName.equals(template.name)) return templateDragTargetIdx;
        if (templateDragTargetIdx > templateDragStartIdx && index > templateDragStartIdx && index <= templateDragTargetIdx) return index - 1;
        if (templateDragTargetIdx < templateDragStartIdx && index >= templateDragTargetIdx && index < templateDragStartIdx) return index + 1;
        return index;
    }

    /**
     * Moves a row 14% of the remaining distance per call and snaps once within 0.35 pixels: from
     * 100 toward 200 it goes to 114, then 128.04. A row seen for the first time starts at its
     * target, and with animations off it jumps straight there.
     */
    private double animatedTemplateRowY(WaypointTemplates.Template template, int targetY) {
        String key = templateKey(-1, template);
        if (key == null || key.isBlank()) return targetY;
        if (!UiAnimations.enabled()) {
            templateAnimatedRows.put(key, (double) targetY);
            return targetY;
        }
        double current = templateAnimatedRows.getOrDefault(key, (double) targetY);
        double next = current + (targetY - current) * 0.14;
        if (Math.abs(next - targetY) < 0.35) next = targetY;
        templateAnimatedRows.put(key, next);
        return next;
    }

    /**
     * Drops animation entries whose key no longer belongs to any template, for example after a
     * rename or delete.
     */
    private void pruneTemplateAnimations() {
        HashSet<String> keys = new HashSet<>();
        for (int i = 0; i < templates.size(); i++) keys.add(templateKey(i, templates.get(i)));
        templateAnimatedRows.keySet().removeIf(key -> !keys.contains(key));
    }

    /**
     * Creates the four action buttons, and the EditBox for a row being renamed, at unanimated
     * positions; the call at the end then moves them to the animated positions.
     */
    private void initTemplateRowWidgets() {
        MyPresetRowLayout layout = templateRowLayout();
        for (int i = 0; i < templates.size(); i++) {
            WaypointTemplates.Template template = templates.get(i);
            String key = templateKey(i, template);
            int rowY = templateRowTop(i);
            WaypointTemplates.Template captured = template;
            // Each action first selects its own template, because the methods it calls act on
            // selectedIdx rather than on the captured row.
            PresetActionButton use = new PresetActionButton(layout.keybindX(), rowY + (ROW_H - 28) / 2, layout.keybindW(), 28, Component.literal("Use"), USE_ICON, () -> {
                selectTemplate(captured);
                applySelected();
            }, false, false, true);
            registerTemplateRowWidget(key, use);
            this.addRenderableWidget(use);

            PresetActionButton share = new PresetActionButton(layout.shareX(), rowY + (ROW_H - 28) / 2, layout.shareW(), 28, Component.literal("Export"), PresetLibraryScreen.SHARE_ICON, () -> {
                selectTemplate(captured);
                exportSelected();
            }, false, true);
            registerTemplateRowWidget(key, share);
            this.addRenderableWidget(share);

            PresetActionButton edit = new PresetActionButton(layout.editX(), rowY + (ROW_H - 28) / 2, layout.editW(), 28, Component.literal("Edit"), PresetLibraryScreen.EDIT_ICON, () -> {
                selectTemplate(captured);
                editGroupSelected();
            }, false, true);
            registerTemplateRowWidget(key, edit);
            this.addRenderableWidget(edit);

            PresetActionButton delete = new PresetActionButton(layout.deleteX(), rowY + (ROW_H - 28) / 2, layout.deleteW(), 28, Component.literal("Delete"), PresetLibraryScreen.DELETE_ICON, () -> {
                selectTemplate(captured);
                deleteSelected();
            }, true, true);
            registerTemplateRowWidget(key, delete);
            this.addRenderableWidget(delete);

            // The rename field's allowed width never drops below 80, even when the name area is
            // narrower.
            initInlineRenameBox(captured, layout, rowY, Math.max(80, layout.nameRight() - layout.nameX()));
        }
        updateTemplateRowWidgetPositions();
    }

    /**
     * Returns at once for rows other than editingTemplateName; the box for the matching row is
     * added after that row's buttons and takes focus with the cursor at the end of the text.
     */
    private void initInlineRenameBox(WaypointTemplates.Template template, MyPresetRowLayout layout, int rowY, int renameW) {
        if (template == null || template.name == null || !template.name.equals(editingTemplateName)) return;
        String renameValue = template.name;
        // Box width is the text width plus 34, at least 118 and at most renameW: a 50-pixel name
        // in a 300-pixel area gives 118, a 200-pixel name gives 234.
        int inlineRenameW = Math.min(renameW, Math.max(Math.min(118, renameW), this.font.width(renameValue) + 34));
        renameBox = new EditBox(this.font, layout.nameX() - 4, rowY + (ROW_H - NAME_FIELD_H) / 2, inlineRenameW, NAME_FIELD_H, Component.literal("Template name"));
        // Names typed here are limited to 64 characters.
        renameBox.setMaxLength(64);
        renameBox.setBordered(true);
        renameBox.setValue(renameValue);
        renameBox.setCursorPosition(renameBox.getValue().length());
        renameBox.setHighlightPos(renameBox.getCursorPosition());
        this.addRenderableWidget(renameBox);
        this.setFocused(renameBox);
        renameBox.setFocused(true);
    }

    private void registerTemplateRowWidget(String key, AbstractWidget widget) {
        if (key == null || widget == null) return;
        templateRowWidgets.computeIfAbsent(key, ignored -> new ArrayList<>()).add(widget);
    }

    /**
     * Rows are keyed by name, so templates with the same name share one widget list and one
     * animation entry; an unnamed or blank template falls back to "#" plus its index.
     */
    private String templateKey(int index, WaypointTemplates.Template template) {
        if (template != null && template.name != null && !template.name.isBlank()) return template.name;
        return "#" + index;
    }

    /**
     * Matches by identity first, otherwise by equal name, and leaves selectedIdx unchanged when
     * the template is null or nothing matches.
     */
    private void selectTemplate(WaypointTemplates.Template template) {
        if (template == null) return;
        for (int i = 0; i < templates.size(); i++) {
            if (templates.get(i) == template || template.name != null && templates.get(i) != null && template.name.equals(templates.get(i).name)) {
                selectedIdx = i;
                return;
            }
        }
    }

    /**
     * Called every frame from render: moves each row's widgets to the row's animated Y, centered
     * vertically, and hides them while the row is being dragged or lies outside the rows band.
     */
    private void updateTemplateRowWidgetPositions() {
        if (templateRowWidgets.isEmpty()) return;
        int rowsTop = rowsTop();
        int rowsBottom = rowsBottom();
        templateRowLayout();
        for (int i = 0; i < templates.size(); i++) {
            WaypointTemplates.Template template = templates.get(i);
            String key = templateKey(i, template);
            List<AbstractWidget> widgets = templateRowWidgets.get(key);
            if (widgets == null || widgets.isEmpty()) continue;
            int visualIndex = visualTemplateIndex(i, template);
            int targetY = templateRowTop(visualIndex);
            int rowY = (int) Math.round(animatedTemplateRowY(template, targetY));
            boolean dragging = template != null && template.name != null && template.name.equals(draggingTemplateName) && templateDragMoved;
            // A row counts as visible when any part of its drawn height, ROW_H - 4, overlaps the
            // band from rowsTop to rowsBottom.
            boolean intersects = !dragging && rowY + ROW_H - 4 > rowsTop && rowY < rowsBottom;
            for (AbstractWidget widget : widgets) {
                if (widget == null) continue;
                widget.visible = intersects;
                if (!intersects) continue;
                widget.setY(rowY + (ROW_H - widget.getHeight()) / 2);
                // Action buttons of partly visible rows are clipped to the same band the list is
                // scissored to.
                if (widget instanceof PresetActionButton actionButton) actionButton.setVerticalClip(rowsTop, rowsBottom);
            }
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // While the modal is open every key is consumed; only key code 41 does anything, closing
        // it.
        if (event != null && importModalOpen) {
            if (event.key() == 41) closeImportModal();
            return true;
        }
        // During an inline rename, key codes 40 and 88 commit and 41 cancels; this runs before
        // super so the focused EditBox never receives those keys.
        if (event != null && editingTemplateName != null) {
            if (event.key() == 40 || event.key() == 88) {
                commitInlineRename();
                return true;
            }
            if (event.key() == 41) {
                cancelInlineRename();
                return true;
            }
        }
        if (super.keyPressed(event)) return true;
        // Key code 76 asks to delete the selection only after super and the focused widget have
        // not used the key; it opens a confirmation rather than deleting at once.
        if (event != null && event.key() == 76) {
            deleteSelected();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // The wheel over the list scrolls by whole rows; elsewhere the event goes to super in
        // scaled coordinates.
        double mx = mouseX / screenScale;
        double my = mouseY / screenScale;
        if (importModalOpen) return true;
        if (isMouseOverList(mx, my)) {
            scrollRow = UiListViewport.scrollRowByWheel(scrollRow, deltaY, templates.size(), visibleRows);
            return true;
        }
        return super.mouseScrolled(mx, my, deltaX, deltaY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event == null) return false;
        // Converts the click into layout coordinates so hit-tests match what render draws.
        MouseButtonEvent e = new MouseButtonEvent(event.x() / screenScale, event.y() / screenScale, event.buttonInfo());
        if (importModalOpen) return handleImportModalClick(e.x(), e.y(), SdlInputCompat.legacyMouseButton(e));
        // A left click outside the open rename box commits the rename and then carries on as a
        // normal click, so clicking another row's button both saves the name and runs the action.
        if (SdlInputCompat.legacyMouseButton(e) == 0 && renameBox != null && editingTemplateName != null) {
            if (renameBox.isMouseOver(e.x(), e.y())) return super.mouseClicked(e, doubleClick);
            commitInlineRename();
        }
        // Order matters: the scrollbar is tested first, then widgets through super, so row buttons
        // take precedence over the row drag and selection below.
        if (SdlInputCompat.legacyMouseButton(e) == 0 && handleScrollbarClick(e.x(), e.y())) return true;
        if (SdlInputCompat.legacyMouseButton(e) == 0 && super.mouseClicked(e, doubleClick)) return true;
        // A left click on a row body selects it; on the drag handle it starts a drag at once, and
        // on the name it either opens a rename or arms a drag.
        if (SdlInputCompat.legacyMouseButton(e) == 0 && isMouseOverList(e.x(), e.y())) {
            int idx = indexAt(e.x(), e.y());
            if (idx >= 0 && idx < templates.size()) {
                selectedIdx = idx;
                if (isMouseOverDragHandle(e.x(), e.y(), idx)) {
                    templateDragActive = true;
                    templateDragMoved = false;
                    templateDragStartIdx = idx;
                    templateDragTargetIdx = idx;
                    templateDragStartY = e.y();
                    templateDragCurrentY = e.y();
                    WaypointTemplates.Template template = templates.get(idx);
                    draggingTemplateName = template != null ? template.name : null;
                    return true;
                }
                if (isMouseOverTemplateName(e.x(), e.y(), idx)) {
                    WaypointTemplates.Template template = templates.get(idx);
                    long now = System.currentTimeMillis();
                    // Besides the doubleClick flag, a second click on the same name within 450 ms
                    // counts as a double click.
                    boolean timedDoubleClick = template != null && template.name != null && template.name.equals(lastTemplateNameClick) && now - lastTemplateNameClickMs <= 450L;
                    lastTemplateNameClick = template != null ? template.name : null;
                    lastTemplateNameClickMs = now;
                    if (doubleClick || timedDoubleClick) {
                        beginInlineRename(template);
                        return true;
                    }
                    // A single click on the name arms a drag that only reorders after the 6-pixel
                    // threshold checked in handleTemplateDrag.
                    templateDragActive = true;
                    templateDragMoved = false;
                    templateDragStartIdx = idx;
                    templateDragTargetIdx = idx;
                    templateDragStartY = e.y();
                    templateDragCurrentY = e.y();
                    draggingTemplateName = template != null ? template.name : null;
                }
                // Clicks elsewhere on a valid row are consumed after selecting it.
                return true;
            }
        }
        return super.mouseClicked(e, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (event == null) return false;
        MouseButtonEvent e = new MouseButtonEvent(event.x() / screenScale, event.y() / screenScale, event.buttonInfo());
        if (importModalOpen) return true;
        // Left-button drags go to the scrollbar or the row drag; anything else goes to super with
        // the deltas scaled as well.
        if (SdlInputCompat.legacyMouseButton(e) == 0 && draggingScrollbar) {
            scrollbarDragTo(e.y());
            return true;
        }
        if (SdlInputCompat.legacyMouseButton(e) == 0 && templateDragActive) {
            handleTemplateDrag(e.y());
            return true;
        }
        return super.mouseDragged(e, dragX / screenScale, dragY / screenScale);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event == null) return false;
        MouseButtonEvent e = new MouseButtonEvent(event.x() / screenScale, event.y() / screenScale, event.buttonInfo());
        if (importModalOpen) return true;
        if (SdlInputCompat.legacyMouseButton(e) == 0 && draggingScrollbar) {
            draggingScrollbar = false;
            return true;
        }
        if (SdlInputCompat.legacyMouseButton(e) == 0 && templateDragActive) {
            // The new order is saved only for a drag that passed the threshold; selection moves to
            // the target index clamped to the list, and init() rebuilds everything from storage.
            if (templateDragMoved && draggingTemplateName != null && templateDragTargetIdx >= 0) {
                WaypointTemplates.moveTemplateToIndex(draggingTemplateName, templateDragTargetIdx);
                selectedIdx = Mth.clamp(templateDragTargetIdx, 0, Math.max(0, templates.size() - 1));
            }
            clearTemplateDrag();
            init();
            return true;
        }
        return super.mouseReleased(e);
    }

    private boolean isMouseOverList(double mouseX, double mouseY) {
        return TemplateListUi.contains(mouseX, mouseY, listX, listY, listW, listH);
    }

    /**
     * Picks the row from Y alone; the X range is checked separately by isMouseOverList.
     */
    private int indexAt(double mouseX, double mouseY) {
        return TemplateListUi.indexAt(mouseY, listY, rowH, visibleRows, scrollRow, templates.size());
    }

    private boolean isMouseOverDragHandle(double mouseX, double mouseY, int idx) {
        if (idx < 0 || idx >= templates.size()) return false;
        MyPresetRowLayout layout = templateRowLayout();
        int rowY = templateRowTop(idx);
        // The handle zone runs from the row's left edge to 8 pixels past the preview, so pressing
        // on the preview also starts a drag.
        int handleRight = layout.previewX() + layout.previewSize() + 8;
        return mouseX >= layout.rowX() && mouseX <= handleRight && mouseY >= rowY && mouseY <= rowY + ROW_H - 4;
    }

    private boolean isMouseOverTemplateName(double mouseX, double mouseY, int idx) {
        if (idx < 0 || idx >= templates.size()) return false;
        MyPresetRowLayout layout = templateRowLayout();
        int rowY = templateRowTop(idx);
        // The name zone extends 8 pixels beyond both ends of the name area.
        return mouseX >= layout.nameX() - 8 && mouseX <= layout.nameRight() + 8 && mouseY >= rowY && mouseY <= rowY + ROW_H - 4;
    }

    /**
     * Updates the drag target from the pointer; until the pointer is more than 6 pixels from where
     * it was pressed, nothing scrolls or retargets.
     */
    private void handleTemplateDrag(double mouseY) {
        if (!templateDragActive || templateDragStartIdx < 0 || templates.isEmpty()) return;
        templateDragCurrentY = mouseY;
        if (!templateDragMoved && Math.abs(mouseY - templateDragStartY) > 6.0) templateDragMoved = true;
        if (!templateDragMoved) return;
        maybeAutoScrollForDrag(mouseY);
        int idx = indexForDrag(mouseY);
        if (idx >= 0) templateDragTargetIdx = idx;
    }

    /**
     * Maps Y to a visible row clamped to the viewport, then to a list index: with listY 286, rowH
     * 74 and scrollRow 2, Y 450 gives row (450 - 286) / 74 = 2 and index 4; above the list gives
     * row 0, below it the last visible row.
     */
    private int indexForDrag(double mouseY) {
        if (templates.isEmpty() || rowH <= 0) return -1;
        int row = (int) ((mouseY - listY) / rowH);
        row = Mth.clamp(row, 0, Math.max(0, visibleRows - 1));
        return Mth.clamp(scrollRow + row, 0, templates.size() - 1);
    }

    /**
     * While dragging within 38 pixels of the list's top or bottom edge, scrolls one row per drag
     * event, kept between 0 and UiListViewport.maxScrollRow.
     */
    private void maybeAutoScrollForDrag(double mouseY) {
        int maxRow = UiListViewport.maxScrollRow(templates.size(), visibleRows);
        int edge = 38;
        if (mouseY <= listY + edge && scrollRow > 0) scrollRow = Math.max(0, scrollRow - 1);
        else if (mouseY >= listY + listH - edge && scrollRow < maxRow) scrollRow = Math.min(maxRow, scrollRow + 1);
    }

    /**
     * Resets to the idle values, with -1 indices, that visualTemplateIndex and render treat as no
     * drag.
     */
    private void clearTemplateDrag() {
        templateDragActive = false;
        templateDragMoved = false;
        templateDragStartIdx = -1;
        templateDragTargetIdx = -1;
        templateDragStartY = 0;
        templateDragCurrentY = 0;
        draggingTemplateName = null;
    }

    /**
     * Only left clicks reach the modal, and every click is consumed whether or not it hits a
     * control; BROWSE is handed to TemplateLibraryImportExport.browseImportTemplate.
     */
    private boolean handleImportModalClick(double mouseX, double mouseY, int button) {
        if (button != 0) return true;
        int modalW = importModalW();
        int modalH = importModalH();
        int x = importModalX();
        int y = importModalY();
        ImportDropModalUi.Action action = ImportDropModalUi.click(x, y, modalW, modalH, mouseX, mouseY, button);
        switch (action) {
            case BROWSE -> TemplateLibraryImportExport.browseImportTemplate(this);
            case CLOSE -> closeImportModal();
            default -> {
            }
        }
        return true;
    }

    /**
     * The modal is at most 390 by 286, keeps at least 44 pixels on each side and 48 above and
     * below within the panel, and is centered in it.
     */
    private int importModalW() {
        return Math.min(390, panelW - 88);
    }

    private int importModalH() {
        return Math.min(286, panelH - 96);
    }

    private int importModalX() {
        return panelX + (panelW - importModalW()) / 2;
    }

    private int importModalY() {
        return panelY + (panelH - importModalH()) / 2;
    }

    /**
     * Active only when the list overflows; the hit zone spans 5 pixels left to 9 pixels right of
     * the track over the rows band. Pressing on the thumb keeps the grab offset, while pressing
     * the track centers the thumb on the pointer and jumps there; either way a scrollbar drag
     * starts.
     */
    private boolean handleScrollbarClick(double mouseX, double mouseY) {
        if (templates.size() <= visibleRows) return false;
        int trackX = templateScrollbarTrackX();
        if (mouseX < trackX - 5 || mouseX > trackX + 9 || mouseY < rowsTop() || mouseY > rowsBottom()) return false;
        UiListViewport.ScrollbarThumb thumb = templateScrollbarThumb();
        if (thumb == null) return false;
        if (mouseY >= thumb.y() && mouseY <= thumb.y() + thumb.height()) scrollbarGrabOffset = mouseY - thumb.y();
        else {
            scrollbarGrabOffset = thumb.height() / 2.0;
            scrollbarDragTo(mouseY);
        }
        draggingScrollbar = true;
        return true;
    }

    private void scrollbarDragTo(double mouseY) {
        // Turns the pointer Y less the grab offset into a scroll row, passing the same 24 as
        // templateScrollbarThumb so the drag mapping and the drawn thumb agree.
        scrollRow = UiListViewport.scrollRowForScrollbarClick(mouseY, scrollbarGrabOffset, rowsTop(), templateScrollbarTrackH(), visibleRows, templates.size(), 24);
    }

    /**
     * Null when nothing is selected or the index no longer fits the list.
     */
    private WaypointTemplates.Template selected() {
        return selectedIdx >= 0 && selectedIdx < templates.size() ? templates.get(selectedIdx) : null;
    }

    /**
     * Toast lasting 2400 ms; unlike setStatus its color is always the default grey.
     */
    private void showStatusToast(String text) {
        if (text == null || text.isBlank()) return;
        statusToastText = text;
        statusToastColor = 0xFFBFC7D0;
        statusToastUntilMs = System.currentTimeMillis() + 2400L;
    }

    /**
     * On success the toast is also passed to a WaypointListScreen parent, onApplied runs and the
     * screen closes; on failure only the toast is shown and the screen stays open.
     */
    private void applySelected() {
        WaypointTemplates.Template t = selected();
        if (t == null) return;
        if (WaypointsClient.applyTemplate(t)) {
            String name = t.name != null ? t.name : "Template";
            showStatusToast("Template applied: " + name);
            if (parent instanceof WaypointListScreen list) list.showStatusToast("Template applied: " + name);
            if (onApplied != null) onApplied.run();
            closeScreen();
        } else {
            showStatusToast("Cannot apply template: waypoints in the way");
        }
    }

    /**
     * Starts a rename for a named template: cancels the drag armed by the first click, then init()
     * builds the EditBox for that row.
     */
    private void beginInlineRename(WaypointTemplates.Template template) {
        if (template == null || template.name == null || template.name.isBlank()) return;
        clearTemplateDrag();
        editingTemplateName = template.name;
        init();
    }

    /**
     * The rename state is cleared before init() so the box is not rebuilt; a blank value keeps the
     * old name, and otherwise the list is reloaded and the new name selected and scrolled into
     * view.
     */
    private void commitInlineRename() {
        if (editingTemplateName == null || renameBox == null) {
            editingTemplateName = null;
            renameBox = null;
            return;
        }
        String oldName = editingTemplateName;
        String value = renameBox.getValue() != null ? renameBox.getValue().trim() : "";
        editingTemplateName = null;
        renameBox = null;
        if (!value.isEmpty()) {
            WaypointTemplates.renameTemplate(oldName, value);
            templates = new ArrayList<>(WaypointTemplates.all());
            selectTemplateByName(value);
        }
        init();
    }

    private void cancelInlineRename() {
        editingTemplateName = null;
        renameBox = null;
        init();
    }

    private void editGroupSelected() {
        WaypointTemplates.Template t = selected();
        if (t == null || t.name == null) return;
        // Opens group settings as a popup over this screen; its callback reloads the list and
        // returns to this screen.
        if (this.minecraft != null) ScreenPopupHost.open(this, new TemplateGroupSettingsScreen(this, t.name, () -> {
            reload();
            if (this.minecraft != null) ScreenPopupHost.closeTo(this);
        }));
    }

    private void exportSelected() {
        WaypointTemplates.Template t = selected();
        if (t == null) return;
        TemplateLibraryImportExport.shareTemplate(this, t);
    }

    private void importTemplate() {
        openImportModal();
    }

    private void openImportModal() {
        importModalOpen = true;
        importModalOpenedAtMs = System.currentTimeMillis();
    }

    void closeImportModal() {
        importModalOpen = false;
        importModalOpenedAtMs = 0L;
    }

    private void deleteSelected() {
        WaypointTemplates.Template t = selected();
        if (t == null || t.name == null || this.minecraft == null) return;
        // Confirmation popup; the captured name is deleted only when confirmed, and the list is
        // reloaded either way.
        ScreenPopupHost.open(this, new StyledConfirmPopupScreen(this, Component.literal("Delete template?"), Component.literal("This cannot be undone."), confirmed -> {
            if (confirmed) WaypointTemplates.deleteTemplate(t.name);
            reload();
        }));
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
        // Mouse position converted to layout coordinates, as in the input handlers.
        int mx = Math.round(mouseX / screenScale);
        int my = Math.round(mouseY / screenScale);
        TemplateEditorRenderSupport.renderFrame(guiGraphics, this.font, title, screenScale, width, height, panelX, panelY, panelW, panelH, HEADER_H);
        // The toast is drawn only until statusToastUntilMs, centered just below the header.
        if (statusToastText != null && !statusToastText.isBlank() && System.currentTimeMillis() <= statusToastUntilMs) {
            int w = this.font.width(statusToastText) + 10;
            int x = panelX + (panelW - w) / 2;
            int y = panelY + 26;
            guiGraphics.fill(x, y, x + w, y + 14, 0x80202020);
            guiGraphics.drawString(this.font, Component.literal(statusToastText), x + 5, y + 3, statusToastColor, false);
        }
        TemplateEditorRenderSupport.renderSubtitle(guiGraphics, this.font, panelX, panelY, HEADER_H, pad);
        if (templates.isEmpty()) {
            TemplateListUi.renderEmpty(guiGraphics, this.font, "No templates yet. Create one from a waypoint group.", panelX + panelW / 2, listY + listH / 2);
        } else {
            MyPresetRowLayout layout = templateRowLayout();
            int rowX = layout.rowX();
            int rowW = layout.rowW();
            int nameMaxW = Math.max(0, layout.nameRight() - layout.nameX());
            // Pruning runs each frame before rows are animated, so entries of removed templates do
            // not linger.
            pruneTemplateAnimations();
            // Rows are clipped to the band from rowsTop to rowsBottom, slightly wider than the
            // rows themselves.
            guiGraphics.enableScissor(sc(rowX), sc(rowsTop()), sc(rowX + rowW + 8), sc(rowsBottom()));
            for (int i = 0; i < templates.size(); i++) {
                WaypointTemplates.Template t = templates.get(i);
                int visualIndex = visualTemplateIndex(i, t);
                int y = (int) Math.round(animatedTemplateRowY(t, templateRowTop(visualIndex)));
                // Skips rows lying wholly outside the band.
                if (y + ROW_H < rowsTop() || y > rowsBottom()) continue;
                boolean dragging = t != null && t.name != null && t.name.equals(draggingTemplateName) && templateDragMoved;
                // The dragged row is not drawn in place; renderDragPreview gets the dragged name
                // and pointer Y and draws it instead.
                if (!dragging) {
                    boolean hovered = mx >= rowX && mx <= rowX + rowW && my >= y && my <= y + rowH;
                    int bg = hovered ? 0x4A202831 : 0x3813171B;
                    guiGraphics.fill(rowX, y, rowX + rowW, y + rowH - 4, bg);
                    GuiCompat.renderOutline(guiGraphics, rowX, y, rowW, rowH - 4, hovered ? 0x55FFFFFF : 0x604F5964);
                    if (t != null) {
                        TemplateEditorRenderSupport.renderDragDots(guiGraphics, layout.dragX(), y + 26, 0xFF7F8994);
                        int previewSize = layout.previewSize();
                        int previewX = layout.previewX();
                        int previewY = y + (rowH - 4 - previewSize) / 2;
                        TemplatePreviewRenderer.renderPreviewBox(guiGraphics, t, previewX, previewY, previewSize);
                        String name = t.name != null ? t.name : "Template";
                        // The name is not drawn for the row being renamed, where the EditBox
                        // appears instead.
                        if (nameMaxW > 0 && (editingTemplateName == null || !name.equals(editingTemplateName))) {
                            guiGraphics.drawString(this.font, Component.literal(TemplateEditorRenderSupport.ellipsize(this.font, name, nameMaxW)), layout.nameX(), y + (ROW_H - this.font.lineHeight) / 2 - 1, 0xFFEAEAEA, false);
                        }
                    }
                }
            }
            // Draws the dragged row inside the same scissor; panelY + panelH - pad - btnH - 30 -
            // ROW_H equals rowsBottom() - ROW_H, the top of the lowest full row slot.
            TemplateEditorRenderSupport.renderDragPreview(guiGraphics, this.font, templates, draggingTemplateName, templateDragMoved, templateDragTargetIdx, templateDragCurrentY, layout, templateRowTop(Math.max(0, templateDragTargetIdx)), templateRowTop(0), panelY + panelH - pad - btnH - 30 - ROW_H, ROW_H, nameMaxW);
            guiGraphics.disableScissor();
            renderTemplateScrollbar(guiGraphics);
        }

        TemplateEditorRenderSupport.renderFooter(guiGraphics, this.font, statusToastText, statusToastUntilMs, panelX, panelY, panelW, panelH, pad, btnH);
        // Widget positions are updated before super.render draws them, so buttons move in step
        // with the animated rows drawn above; super gets the scaled mouse position for hover.
        updateTemplateRowWidgetPositions();
        super.render(guiGraphics, mx, my, delta);
        // The modal is drawn after the widgets so it covers them.
        TemplateEditorRenderSupport.renderImportModal(guiGraphics, this.font, importModalOpen, panelX, panelY, panelW, panelH, importModalX(), importModalY(), importModalW(), importModalH(), importModalOpenedAtMs, mx, my);
        GuiCompat.pose(guiGraphics).popMatrix();
    }

    /**
     * Rows start 42 pixels below the header.
     */
    private int rowsTop() {
        return panelY + HEADER_H + 42;
    }

    /**
     * Rows end 30 pixels above the footer buttons; the list, the scrollbar track and the widget
     * clipping all use this band.
     */
    private int rowsBottom() {
        return panelY + panelH - pad - btnH - 30;
    }

    private void renderTemplateScrollbar(GuiGraphics graphics) {
        TemplateEditorRenderSupport.renderScrollbar(graphics, templates.size(), visibleRows, templateScrollbarTrackX(), rowsTop(), templateScrollbarTrackH(), templateScrollbarThumb(), draggingScrollbar);
    }

    private int templateScrollbarTrackX() {
        return panelX + panelW - pad - 6;
    }

    private int templateScrollbarTrackH() {
        // The track is at least 24 pixels high, even in a very short panel.
        return Math.max(24, rowsBottom() - rowsTop());
    }

    private UiListViewport.ScrollbarThumb templateScrollbarThumb() {
        return UiListViewport.scrollbarThumb(rowsTop(), templateScrollbarTrackH(), visibleRows, templates.size(), scrollRow, 24);
    }

    @Override
    public void onFilesDrop(List<Path> paths) {
        // Dropped files go to the shared import handler whether or not the import modal is open.
        TemplateLibraryImportExport.onFilesDrop(this, paths);
    }

    @Override
    public void onClose() {
        closeScreen();
    }

    /**
     * Done and onClose both return to the parent through ScreenPopupHost; nothing happens when
     * there is no client instance.
     */
    private void closeScreen() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;
        ScreenPopupHost.closeTo(parent);
    }
}
