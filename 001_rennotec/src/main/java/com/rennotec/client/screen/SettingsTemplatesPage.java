/*
 * Builds, draws and handles input for the templates page of the settings screen, keeping all of
 * its state in fields of the shared SettingsScreen. build snapshots the template list, lays out a
 * fixed-height scrolling list and creates the per-row Share, Edit and Delete buttons plus an
 * optional inline rename box. Render calls then draw rows at eased positions that follow drag
 * reordering, and move the row buttons to match each frame. Clicks, drags and keys go to the
 * handlers here. Anything that changes the stored templates (rename, reorder, delete, import) ends
 * in screen.init(), which calls build again and refreshes the snapshot.
 */
package com.rennotec.client.screen;

import com.rennotec.client.WaypointTemplates;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.SdlInputCompat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Static helpers only; the private constructor blocks instances, and every method takes the
 * SettingsScreen whose fields hold this page's list, scroll, selection, drag and modal state.
 */
final class SettingsTemplatesPage {
    /**
     * Row pitch in pixels; each row's visible box is ROW_H - 4 tall, so the 4 pixels left over
     * form the gap between rows. All row position maths (templateRowTop, hit tests, drag index)
     * uses this value.
     */
    private static final int ROW_H = 74;
    private static final int ROW_ACTION_SIZE = 28;
    private static final int ROW_ACTION_GAP = 10;
    private static final int ROW_SHARE_W = 88;
    private static final int ROW_EDIT_W = 80;
    private static final int ROW_DELETE_W = 92;
    private static final int NAME_FIELD_H = 20;
    private static final int FOOTER_INSET = 8;
    private static final int FOOTER_IMPORT_W = 88;

    private SettingsTemplatesPage() {
    }

    /**
     * Rebuilds the page from scratch on every init: it re-reads the templates, resets the widget
     * bookkeeping, sizes the list to fill the space above the footer, then creates the Import
     * button and the row widgets.
     */
    static void build(SettingsScreen screen, int startY, int btnH, int rowGap) {
        int y = SettingsContentRows.addHeader(screen, startY, "Templates");

        // The page works on a copy, so screen.templates only changes when build or a refresh after
        // an edit copies it again.
        screen.templates = new java.util.ArrayList<>(WaypointTemplates.all());
        // A selection index past the new end (for example after a delete) is dropped to -1,
        // meaning nothing selected.
        if (screen.templatesSelectedIdx >= screen.templates.size()) screen.templatesSelectedIdx = -1;
        // Row buttons from the previous build are forgotten here; initTemplateRowWidgets registers
        // new ones under each template's key.
        screen.templatesRowWidgets.clear();
        screen.templatesRenameBox = null;
        closeContextMenu(screen);

        int footerH = 22;
        int listY = y + 24;
        int footerY = footerY(screen, footerH);
        // The list ends 30 px above the footer but is never shorter than one row. Example: listY
        // 100 and footerY 400 give 270, which holds 3 full rows of 74.
        int listH = Math.max(ROW_H, footerY - 30 - listY);
        screen.templatesRowH = ROW_H;
        screen.templatesVisibleRows = Math.max(1, listH / screen.templatesRowH);
        // The scroll is clamped again because the list may have shrunk, or the visible row count
        // changed, since the last build.
        screen.templatesScrollRow = UiListViewport.clampScrollRow(
                screen.templatesScrollRow,
                screen.templates.size(),
                screen.templatesVisibleRows
        );
        screen.templatesListX = screen.panelLeft();
        screen.templatesListY = listY;
        screen.templatesListW = screen.panelWidth();
        screen.templatesListH = listH;

        PresetActionButton importButton = new PresetActionButton(
                screen.panelRight() - FOOTER_INSET - FOOTER_IMPORT_W,
                footerY,
                FOOTER_IMPORT_W,
                footerH,
                Component.literal("Import"),
                PresetLibraryScreen.IMPORT_ICON,
                () -> openImportModal(screen),
                false
        );
        screen.addSettingsWidget(importButton);
        initTemplateRowWidgets(screen);
    }

    /**
     * The list rectangle is only non-zero after build has run, so before that, and on any other
     * page, this returns false.
     */
    static boolean isMouseOverList(SettingsScreen screen, double mouseX, double mouseY) {
        return screen.page == SettingsScreen.Page.TEMPLATES
                && screen.templatesListW > 0
                && screen.templatesListH > 0
                && TemplateListUi.contains(mouseX, mouseY, screen.templatesListX, screen.templatesListY, screen.templatesListW, screen.templatesListH);
    }

    /**
     * Maps a point to a template index through TemplateListUi, using the current scroll row and
     * visible row count. It returns -1 when the point is outside the list.
     */
    static int indexAt(SettingsScreen screen, double mouseX, double mouseY) {
        if (!isMouseOverList(screen, mouseX, mouseY)) return -1;
        return TemplateListUi.indexAt(
                mouseY,
                screen.templatesListY,
                screen.templatesRowH,
                screen.templatesVisibleRows,
                screen.templatesScrollRow,
                screen.templates.size()
        );
    }

    /**
     * Handles a click on the list. The return value tells the caller whether this page consumed
     * the click. A false return lets widgets such as the row buttons or the rename box receive it.
     */
    static boolean handlePageClick(SettingsScreen screen, MouseButtonEvent scaled, boolean doubleClick) {
        if (screen.page != SettingsScreen.Page.TEMPLATES || scaled == null) return false;
        // A left click anywhere outside an open rename box commits the rename first, so clicking
        // away saves the new name rather than discarding it.
        if (SdlInputCompat.legacyMouseButton(scaled) == 0
                && screen.templatesRenameBox != null
                && screen.templatesEditingName != null) {
            if (screen.templatesRenameBox.isMouseOver(scaled.x(), scaled.y())) {
                return false;
            }
            commitInlineRename(screen);
        }
        // Non-left buttons do nothing here but are still consumed while over the list.
        if (SdlInputCompat.legacyMouseButton(scaled) != 0) {
            return isMouseOverList(screen, scaled.x(), scaled.y());
        }
        // Returning false over a visible Share, Edit or Delete button passes the click to that
        // button's own handler.
        if (isOverVisibleRowAction(screen, scaled.x(), scaled.y())) return false;
        if (!isMouseOverList(screen, scaled.x(), scaled.y())) return false;

        int idx = indexAt(screen, scaled.x(), scaled.y());
        // A click on empty space below the last row is consumed, and the selection is left
        // unchanged.
        if (idx < 0 || idx >= screen.templates.size()) return true;

        screen.templatesSelectedIdx = idx;
        WaypointTemplates.Template template = screen.templates.get(idx);
        // The drag handle covers the dots and the preview box, so a press there always starts a
        // drag candidate. It only becomes a real move after the pointer travels more than 6 px
        // (see handleDrag).
        if (isMouseOverDragHandle(screen, scaled.x(), scaled.y(), idx)) {
            beginDrag(screen, idx, scaled.y(), template);
            return true;
        }
        if (isMouseOverTemplateName(screen, scaled.x(), scaled.y(), idx)) {
            // A double click is recognised either by the caller's flag or by a second press on the
            // same name within 450 ms. The name is compared rather than the index, so a press on a
            // different row never counts.
            long now = System.currentTimeMillis();
            boolean timedDoubleClick = template != null
                    && template.name != null
                    && template.name.equals(screen.templatesLastNameClick)
                    && now - screen.templatesLastNameClickMs <= 450L;
            screen.templatesLastNameClick = template != null ? template.name : null;
            screen.templatesLastNameClickMs = now;
            if (doubleClick || timedDoubleClick) {
                beginInlineRename(screen, template);
                return true;
            }
            // A single press on the name also arms a drag, so rows can be picked up by their title
            // as well as by the handle.
            beginDrag(screen, idx, scaled.y(), template);
            return true;
        }
        return true;
    }

    /**
     * Tracks a left-button drag started by beginDrag. It returns false when no drag is armed, so
     * the event can go elsewhere.
     */
    static boolean handleDrag(SettingsScreen screen, MouseButtonEvent scaled) {
        if (screen.page != SettingsScreen.Page.TEMPLATES
                || scaled == null
                || SdlInputCompat.legacyMouseButton(scaled) != 0
                || !screen.templatesDragActive
                || screen.templatesDragStartIdx < 0
                || screen.templates.isEmpty()) {
            return false;
        }
        screen.templatesDragCurrentY = scaled.y();
        // The 6 px dead zone keeps a plain click from reordering. Until it is crossed, no target
        // is computed and the row is drawn in place.
        if (!screen.templatesDragMoved && Math.abs(scaled.y() - screen.templatesDragStartY) > 6) {
            screen.templatesDragMoved = true;
        }
        if (screen.templatesDragMoved) {
            // Auto-scroll runs before the target index is computed, so the index reflects the
            // scroll after this step.
            maybeAutoScrollForDrag(screen, scaled.y());
            int idx = indexForDrag(screen, scaled.y());
            if (idx >= 0) screen.templatesDragTargetIdx = idx;
        }
        return true;
    }

    /**
     * Called on mouse release. Unless a moved drag with a known name and target exists, it only
     * clears the drag state, so a click without movement reorders nothing.
     */
    static void finishDrag(SettingsScreen screen) {
        if (!screen.templatesDragActive
                || !screen.templatesDragMoved
                || screen.templatesDraggingName == null
                || screen.templatesDragTargetIdx < 0) {
            clearTemplateDrag(screen);
            return;
        }
        // The move is made by name in the stored list. The local copy is stale until screen.init()
        // below copies it again.
        WaypointTemplates.moveTemplateToIndex(screen.templatesDraggingName, screen.templatesDragTargetIdx);
        // The selection follows the dropped row; the clamp keeps it within the list, using 0 when
        // the list is empty.
        screen.templatesSelectedIdx = Mth.clamp(screen.templatesDragTargetIdx, 0, Math.max(0, screen.templates.size() - 1));
        clearTemplateDrag(screen);
        screen.init();
    }

    /**
     * Only active while a rename is in progress. Keys other than the three handled here return
     * false and so reach the focused EditBox.
     */
    static boolean handleInlineRenameKey(SettingsScreen screen, KeyEvent event) {
        if (screen.page != SettingsScreen.Page.TEMPLATES || screen.templatesEditingName == null || event == null) return false;
        // Enter / keypad Enter commit, Escape cancels
        if (event.key() == 40 || event.key() == 88) {
            commitInlineRename(screen);
            return true;
        }
        if (event.key() == 41) {
            cancelInlineRename(screen);
            return true;
        }
        return false;
    }

    static boolean handleImportModalKey(SettingsScreen screen, KeyEvent event) {
        // While the import modal is open, every key is consumed so the page underneath never sees
        // it. Only Escape has an effect, which is to close the modal.
        if (screen.page != SettingsScreen.Page.TEMPLATES || !screen.templatesImportModalOpen || event == null) return false;
        if (event.key() == 41) {
            closeImportModal(screen);
        }
        return true;
    }

    /**
     * Returns null when nothing is selected or the stored index no longer fits the list.
     */
    static WaypointTemplates.Template selected(SettingsScreen screen) {
        return screen.templatesSelectedIdx >= 0 && screen.templatesSelectedIdx < screen.templates.size()
                ? screen.templates.get(screen.templatesSelectedIdx)
                : null;
    }

    static void renameSelected(SettingsScreen screen) {
        beginInlineRename(screen, selected(screen));
    }

    /**
     * Opens the group settings popup for the selected template. screen::init is passed so the page
     * rebuilds after changes made there.
     */
    static void editSelectedGroup(SettingsScreen screen) {
        WaypointTemplates.Template t = selected(screen);
        if (t == null || t.name == null) return;
        ScreenPopupHost.open(screen, new TemplateGroupSettingsScreen(screen, t.name, screen::init));
    }

    /**
     * Deletion waits for confirmation. The template is captured now, so the delete targets this
     * template by name even if the selection changes while the popup is open.
     */
    static void deleteSelected(SettingsScreen screen) {
        WaypointTemplates.Template t = selected(screen);
        if (t == null || t.name == null) return;
        ScreenPopupHost.open(screen, new StyledConfirmPopupScreen(
                screen,
                Component.literal("Delete template?"),
                Component.literal("This cannot be undone."),
                confirmed -> {
                    if (!confirmed) return;
                    WaypointTemplates.deleteTemplate(t.name);
                    // The selection is cleared because the index would otherwise point at
                    // whichever template moved into the deleted slot.
                    screen.templatesSelectedIdx = -1;
                    screen.init();
                }
        ));
    }

    /**
     * Exports the selected template as JSON through a native save dialog. The JSON and the default
     * file name are built up front on the calling thread; only the dialog runs on a separate
     * thread.
     */
    static void exportSelected(SettingsScreen screen) {
        final WaypointTemplates.Template t = selected(screen);
        if (screen == null || t == null) return;
        final String json = TemplateImportExportService.buildTemplateExportJson(t);
        final String defaultFile = TemplateImportExportService.defaultTemplateExportFileName(t);
        screen.showStatus(Component.literal("Opening save dialog..."), ChatFormatting.GRAY);
        final Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;
        // The dialog blocks, so it runs on its own thread. The result is handed back through
        // mc.execute, which runs the file write and all status updates on the client thread that
        // owns the screen.
        new Thread(() -> {
            TemplateImportExportService.syncLastNativeDialogDirFromConfig();
            Path chosen = TemplateImportExportService.openTemplateFileDialog("Export Template", 1, defaultFile);
            mc.execute(() -> {
                if (chosen == null) {
                    screen.showStatus(Component.literal("Export canceled."), ChatFormatting.GRAY);
                    return;
                }
                // The .wtemplate extension is enforced, so a name typed without it still produces
                // a file that the import path will accept.
                Path out = ExportFileUtil.ensureExtension(chosen, ".wtemplate");
                TemplateImportExportService.persistLastImportExportDir(out);
                try {
                    Path parentDir = out.toAbsolutePath().getParent();
                    if (parentDir != null) {
                        Files.createDirectories(parentDir);
                    }
                    // Parent directories are created first so a path into a new folder can still
                    // be written. Any I/O failure is reported as a red status instead of being
                    // thrown.
                    Files.writeString(out, json != null ? json : "");
                    screen.showStatus(Component.literal("Saved: " + out.getFileName()), ChatFormatting.GREEN);
                } catch (Exception ignored) {
                    screen.showStatus(Component.literal("Template export failed."), ChatFormatting.RED);
                }
            });
        }, "rennotec-template-settings-export-dialog").start();
    }

    /**
     * Only sets flags; the modal is drawn by renderImportModal and given clicks by
     * handleImportModalClick. The open time is passed to the renderer.
     */
    static void openImportModal(SettingsScreen screen) {
        if (screen == null) return;
        screen.templatesImportModalOpen = true;
        screen.templatesImportModalOpenedAtMs = System.currentTimeMillis();
    }

    static void closeImportModal(SettingsScreen screen) {
        if (screen == null) return;
        screen.templatesImportModalOpen = false;
        screen.templatesImportModalOpenedAtMs = 0L;
    }

    /**
     * Same pattern as exportSelected: the open dialog runs on a worker thread, and the chosen path
     * is imported on the client thread through mc.execute.
     */
    static void browseImportTemplate(SettingsScreen screen) {
        if (screen == null) return;
        screen.showStatus(Component.literal("Opening import dialog..."), ChatFormatting.GRAY);
        final Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;
        new Thread(() -> {
            TemplateImportExportService.syncLastNativeDialogDirFromConfig();
            Path chosen = TemplateImportExportService.openTemplateFileDialog("Import Template", 0, "");
            mc.execute(() -> {
                if (chosen == null) {
                    screen.showStatus(Component.literal("Import canceled."), ChatFormatting.GRAY);
                    return;
                }
                importTemplatePath(screen, chosen);
            });
        }, "rennotec-template-settings-import-dialog").start();
    }

    /**
     * Imports one file. The path must be an existing regular file with the .wtemplate extension;
     * otherwise a yellow hint is shown and nothing is read.
     */
    static void importTemplatePath(SettingsScreen screen, Path path) {
        if (screen == null) return;
        if (path == null || !Files.isRegularFile(path)
                || !ExportFileUtil.hasExtension(path.getFileName().toString(), ".wtemplate")) {
            screen.showStatus(Component.literal("Choose a .wtemplate file to import."), ChatFormatting.YELLOW);
            return;
        }
        // The folder is remembered before the import is attempted, so it is stored even if the
        // file later fails to parse.
        TemplateImportExportService.persistLastImportExportDir(path);
        try {
            String importedName = TemplateImportExportService.importTemplateFile(path);
            // A null or blank name from the import service counts as failure, the same as an
            // exception.
            if (importedName == null || importedName.isBlank()) {
                screen.showStatus(Component.literal("Template import failed."), ChatFormatting.RED);
                return;
            }
            closeImportModal(screen);
            screen.showStatus(Component.literal("Imported: " + importedName), ChatFormatting.GREEN);
            // The list is copied again before searching, so the new template can be found and
            // selected. init then rebuilds the rows with that selection.
            screen.templates = new java.util.ArrayList<>(WaypointTemplates.all());
            for (int i = 0; i < screen.templates.size(); i++) {
                WaypointTemplates.Template template = screen.templates.get(i);
                // Matching ignores case; the first template whose name matches in any case wins.
                if (template != null && importedName.equalsIgnoreCase(template.name)) {
                    screen.templatesSelectedIdx = i;
                    break;
                }
            }
            screen.init();
        } catch (Exception ignored) {
            screen.showStatus(Component.literal("Template import failed."), ChatFormatting.RED);
        }
    }

    /**
     * Only the first dropped file that passes the file and extension checks is imported, and the
     * rest are ignored. If none qualify, the import modal opens with a hint instead.
     */
    static void onFilesDrop(SettingsScreen screen, List<Path> paths) {
        if (screen == null || paths == null) return;
        for (Path path : paths) {
            if (path != null && Files.isRegularFile(path)
                    && ExportFileUtil.hasExtension(path.getFileName().toString(), ".wtemplate")) {
                importTemplatePath(screen, path);
                return;
            }
        }
        openImportModal(screen);
        screen.showStatus(Component.literal("Drop a .wtemplate file to import."), ChatFormatting.YELLOW);
    }

    /**
     * While the modal is open, every click on this page is consumed, whether or not it hits a
     * modal control. Non-left buttons are swallowed without any action.
     */
    static boolean handleImportModalClick(SettingsScreen screen, MouseButtonEvent scaled) {
        if (screen == null || scaled == null || screen.page != SettingsScreen.Page.TEMPLATES || !screen.templatesImportModalOpen) {
            return false;
        }
        if (SdlInputCompat.legacyMouseButton(scaled) != 0) return true;
        // Size and position come from the same helpers renderImportModal uses, so the hit areas
        // match what is drawn.
        int modalW = importModalW(screen);
        int modalH = importModalH(screen);
        int x = importModalX(screen, modalW);
        int y = importModalY(screen, modalH);
        switch (ImportDropModalUi.click(x, y, modalW, modalH, scaled.x(), scaled.y(), SdlInputCompat.legacyMouseButton(scaled))) {
            case BROWSE -> browseImportTemplate(screen);
            case CLOSE -> closeImportModal(screen);
            default -> {
            }
        }
        return true;
    }

    static void openContextMenu(SettingsScreen screen, int x, int y) {
        closeContextMenu(screen);
    }

    static void closeContextMenu(SettingsScreen screen) {
    }

    static void renderContextMenu(SettingsScreen screen, GuiGraphics guiGraphics, int mouseX, int mouseY) {
    }

    /**
     * The full content area is passed along with the modal box, so the renderer has both the
     * backdrop bounds and the modal bounds.
     */
    static void renderImportModal(SettingsScreen screen, GuiGraphics graphics, int mouseX, int mouseY) {
        if (screen == null || !screen.templatesImportModalOpen) return;
        int modalW = importModalW(screen);
        int modalH = importModalH(screen);
        int x = importModalX(screen, modalW);
        int y = importModalY(screen, modalH);
        ImportDropModalUi.render(
                graphics,
                screen.screenFont(),
                screen.panelLeft,
                screen.contentTop,
                screen.panelWidth(),
                screen.contentBottom - screen.contentTop,
                x,
                y,
                modalW,
                modalH,
                screen.templatesImportModalOpenedAtMs,
                mouseX,
                mouseY,
                "Import Template",
                "Drag and drop your .wtemplate file here"
        );
    }

    /**
     * Draws the subtitle, the rows, the floating drag row, the scrollbar and the footer hint, and
     * also moves the row buttons each frame. It returns early before build has sized the list.
     */
    static void renderList(SettingsScreen screen, GuiGraphics guiGraphics, int mouseX, int mouseY) {
        if (screen.templatesListW <= 0 || screen.templatesListH <= 0) return;

        Font font = screen.screenFont();

        int subtitleY = screen.templatesListY - 18;
        guiGraphics.drawString(font, Component.literal("Manage, reorder, and share your templates."), screen.templatesListX + 8, subtitleY, 0xFFBFC7D0, false);

        MyPresetRowLayout layout = templateRowLayout(screen);
        int rowX = layout.rowX();
        int rowW = layout.rowW();
        int rowsTop = screen.templatesListY;
        int rowsBottom = screen.templatesListY + screen.templatesListH;

        // An empty list shows a centred message. Widget positions are still updated so that any
        // stale buttons get their visibility recomputed.
        if (screen.templates.isEmpty()) {
            TemplateListUi.renderEmpty(guiGraphics, font, "No templates yet. Create one from a waypoint group.", rowX + rowW / 2, rowsTop + screen.templatesListH / 2);
            updateTemplateRowWidgetPositions(screen);
            return;
        }

        // Animation entries whose key no longer matches a template are dropped, so the map does
        // not keep growing across renames and deletes.
        pruneTemplateAnimations(screen);

        int nameMaxW = Math.max(0, layout.nameRight() - layout.nameX());
        // The scissor clips rows that are partly scrolled out of the list; it extends 8 px past
        // the row width on the right.
        guiGraphics.enableScissor(rowX, rowsTop, rowX + rowW + 8, rowsBottom);
        for (int i = 0; i < screen.templates.size(); i++) {
            WaypointTemplates.Template template = screen.templates.get(i);
            // Rows are drawn at their visual slot, which moves the other rows aside while one is
            // being dragged, and then eased toward that slot by animatedTemplateRowY.
            int visualIndex = visualTemplateIndex(screen, i, template);
            int y = (int) Math.round(animatedTemplateRowY(screen, template, templateRowTop(screen, visualIndex)));
            // Rows wholly above or below the list are skipped. Their animation state is still
            // updated first, so they do not jump when they scroll back in.
            if (y + ROW_H < rowsTop || y > rowsBottom) continue;

            boolean dragging = template != null
                    && template.name != null
                    && template.name.equals(screen.templatesDraggingName)
                    && screen.templatesDragMoved;
            // The dragged row is left out of the list here and drawn at the cursor by
            // renderTemplateDragPreview instead.
            if (dragging) continue;

            boolean hovered = mouseX >= rowX && mouseX <= rowX + rowW && mouseY >= y && mouseY <= y + ROW_H - 4;
            int bg = hovered ? 0x4A202831 : 0x3813171B;
            guiGraphics.fill(rowX, y, rowX + rowW, y + ROW_H - 4, bg);
            GuiCompat.renderOutline(guiGraphics, rowX, y, rowW, ROW_H - 4, hovered ? 0x55FFFFFF : 0x604F5964);

            // A null template still gets a row background so the slot keeps its space, but nothing
            // is drawn inside it.
            if (template == null) continue;
            renderDragDots(guiGraphics, layout.dragX(), y + 26, 0xFF7F8994);

            int previewY = y + (ROW_H - 4 - layout.previewSize()) / 2;
            TemplatePreviewRenderer.renderPreviewBox(guiGraphics, template, layout.previewX(), previewY, layout.previewSize());

            String name = template.name != null ? template.name : "Template";
            if (nameMaxW <= 0) continue;
            // The name of the row being renamed is not drawn, because the inline EditBox sits over
            // that spot.
            if (screen.templatesEditingName == null || !name.equals(screen.templatesEditingName)) {
                guiGraphics.drawString(font, Component.literal(ellipsize(font, name, nameMaxW)), layout.nameX(), y + (ROW_H - font.lineHeight) / 2 - 1, 0xFFEAEAEA, false);
            }
        }
        renderTemplateDragPreview(screen, guiGraphics, nameMaxW);
        guiGraphics.disableScissor();

        renderTemplateScrollbar(screen, guiGraphics);
        updateTemplateRowWidgetPositions(screen);
        renderFooterHint(screen, guiGraphics);
    }

    /**
     * Creates the three action buttons for each row at its unscrolled, undragged position.
     * updateTemplateRowWidgetPositions then moves them to the real row position.
     */
    private static void initTemplateRowWidgets(SettingsScreen screen) {
        MyPresetRowLayout layout = templateRowLayout(screen);
        for (int i = 0; i < screen.templates.size(); i++) {
            final WaypointTemplates.Template template = screen.templates.get(i);
            final String key = templateKey(i, template);
            final int rowY = templateRowTop(screen, i);

            // Each callback selects its own template before running, so a row's buttons act on
            // that row rather than on whatever was selected.
            final WaypointTemplates.Template captured = template;

            PresetActionButton share = new PresetActionButton(
                    layout.shareX(),
                    rowY + (ROW_H - ROW_ACTION_SIZE) / 2,
                    layout.shareW(),
                    ROW_ACTION_SIZE,
                    Component.literal("Share"),
                    PresetLibraryScreen.SHARE_ICON,
                    () -> {
                        selectTemplate(screen, captured);
                        exportSelected(screen);
                    },
                    false
            );
            registerTemplateRowWidget(screen, key, share);
            screen.addSettingsWidget(share);

            PresetActionButton edit = new PresetActionButton(
                    layout.editX(),
                    rowY + (ROW_H - ROW_ACTION_SIZE) / 2,
                    layout.editW(),
                    ROW_ACTION_SIZE,
                    Component.literal("Edit"),
                    PresetLibraryScreen.EDIT_ICON,
                    () -> {
                        selectTemplate(screen, captured);
                        editSelectedGroup(screen);
                    },
                    false
            );
            registerTemplateRowWidget(screen, key, edit);
            screen.addSettingsWidget(edit);

            PresetActionButton delete = new PresetActionButton(
                    layout.deleteX(),
                    rowY + (ROW_H - ROW_ACTION_SIZE) / 2,
                    layout.deleteW(),
                    ROW_ACTION_SIZE,
                    Component.literal("Delete"),
                    PresetLibraryScreen.DELETE_ICON,
                    () -> {
                        selectTemplate(screen, captured);
                        deleteSelected(screen);
                    },
                    true
            );
            registerTemplateRowWidget(screen, key, delete);
            screen.addSettingsWidget(delete);

            // The rename box width is at least 80 px even when the name column is narrower.
            int renameW = Math.max(80, layout.nameRight() - layout.nameX());
            initInlineRenameBox(screen, captured, layout, rowY, renameW);
        }
        updateTemplateRowWidgetPositions(screen);
    }

    /**
     * Computes the horizontal layout of one row from the list bounds. Action buttons are laid out
     * from the right edge, and the name text ends 18 px left of the Share button. Example: list x
     * 0, width 400 gives row x 8 and width 384, Delete at 286, Edit at 196 and Share at 98.
     */
    private static MyPresetRowLayout templateRowLayout(SettingsScreen screen) {
        int rowX = screen.templatesListX + 8;
        int rowW = Math.max(1, screen.templatesListW - 16);
        int actionsTotal = ROW_SHARE_W + ROW_EDIT_W + ROW_DELETE_W + ROW_ACTION_GAP * 2;
        int actionRight = rowX + rowW - 14;
        int deleteX = actionRight - ROW_DELETE_W;
        int editX = deleteX - ROW_ACTION_GAP - ROW_EDIT_W;
        int shareX = editX - ROW_ACTION_GAP - ROW_SHARE_W;
        int actionStartX = rowX + rowW - 14 - actionsTotal;
        int previewSize = 60;
        int dragX = rowX + 18;
        int previewX = rowX + 64;
        int textX = previewX + previewSize + 16;
        int textRight = shareX - 18;
        return new MyPresetRowLayout(
                rowX,
                rowW,
                dragX,
                previewX,
                previewSize,
                textX,
                textRight,
                actionStartX,
                0,
                actionStartX,
                0,
                actionStartX,
                0,
                editX,
                ROW_EDIT_W,
                shareX,
                ROW_SHARE_W,
                deleteX,
                ROW_DELETE_W
        );
    }

    /**
     * Scrolling works in whole rows. Example: listY 100, index 4, scroll row 2 gives 100 + 296 -
     * 148 = 248.
     */
    private static int templateRowTop(SettingsScreen screen, int index) {
        return screen.templatesListY + index * ROW_H - screen.templatesScrollRow * ROW_H;
    }

    /**
     * Gives the slot a row takes while a drag is shown. The dragged row takes the target slot, and
     * the rows it passes over move one slot toward its start. Example: start 1, target 3: rows 2
     * and 3 move to slots 1 and 2, and the dragged row shows in slot 3.
     */
    private static int visualTemplateIndex(SettingsScreen screen, int index, WaypointTemplates.Template template) {
        if (!screen.templatesDragMoved
                || screen.templatesDraggingName == null
                || screen.templatesDragStartIdx < 0
                || screen.templatesDragTargetIdx < 0) {
            return index;
        }
        if (template != null
                && template.name != null
                && screen.templatesDraggingName.equals(template.name)) {
            return screen.templatesDragTargetIdx;
        }
        if (screen.templatesDragTargetIdx > screen.templatesDragStartIdx
                && index > screen.templatesDragStartIdx
                && index <= screen.templatesDragTargetIdx) {
            return index - 1;
        }
        if (screen.templatesDragTargetIdx < screen.templatesDragStartIdx
                && index >= screen.templatesDragTargetIdx
                && index < screen.templatesDragStartIdx) {
            return index + 1;
        }
        return index;
    }

    /**
     * Eases a row's drawn y toward its target by 14% of the distance per call, snapping once it is
     * within 0.35 px. Example: from 0 to 100 it goes 14, then 26.04, and so on. The key is the
     * template's name, so a row keeps its eased position across reorders.
     */
    private static double animatedTemplateRowY(SettingsScreen screen, WaypointTemplates.Template template, int targetY) {
        String key = templateKey(-1, template);
        if (key == null || key.isBlank()) return targetY;
        // With animations off, the stored position is still set to the target, so turning
        // animations on later starts from the right place without a jump.
        if (!UiAnimations.enabled()) {
            screen.templatesAnimatedRows.put(key, (double) targetY);
            return targetY;
        }
        double current = screen.templatesAnimatedRows.getOrDefault(key, (double) targetY);
        double next = current + (targetY - current) * 0.14D;
        if (Math.abs(next - targetY) < 0.35D) next = targetY;
        screen.templatesAnimatedRows.put(key, next);
        return next;
    }

    private static void pruneTemplateAnimations(SettingsScreen screen) {
        java.util.HashSet<String> keys = new java.util.HashSet<>();
        for (int i = 0; i < screen.templates.size(); i++) keys.add(templateKey(i, screen.templates.get(i)));
        screen.templatesAnimatedRows.keySet().removeIf(k -> !keys.contains(k));
    }

    /**
     * Only the template currently being renamed gets a box. It is placed 4 px left of the name and
     * given focus at once, with the cursor at the end and no selection.
     */
    private static void initInlineRenameBox(SettingsScreen screen, WaypointTemplates.Template template, MyPresetRowLayout layout, int rowY, int renameW) {
        if (template == null || template.name == null || !template.name.equals(screen.templatesEditingName)) return;
        String renameValue = template.name;
        // The box fits the text plus 34 px, between 118 px and the column width. Example: column
        // 200 and text 50 wide give 118; text 150 wide gives 184.
        int inlineRenameW = Math.min(renameW, Math.max(Math.min(118, renameW), screen.screenFont().width(renameValue) + 34));
        screen.templatesRenameBox = new EditBox(screen.screenFont(), layout.nameX() - 4, rowY + (ROW_H - NAME_FIELD_H) / 2, inlineRenameW, NAME_FIELD_H, Component.literal("Template name"));
        screen.templatesRenameBox.setMaxLength(64);
        screen.templatesRenameBox.setBordered(true);
        screen.templatesRenameBox.setValue(renameValue);
        screen.templatesRenameBox.setCursorPosition(screen.templatesRenameBox.getValue().length());
        screen.templatesRenameBox.setHighlightPos(screen.templatesRenameBox.getCursorPosition());
        screen.addSettingsWidget(screen.templatesRenameBox);
        screen.setFocused(screen.templatesRenameBox);
        screen.templatesRenameBox.setFocused(true);
    }

    /**
     * Starting a rename cancels any pending drag and rebuilds the page. The rebuild is what
     * creates and focuses the rename box.
     */
    private static void beginInlineRename(SettingsScreen screen, WaypointTemplates.Template template) {
        if (template == null || template.name == null || template.name.isBlank()) return;
        clearTemplateDrag(screen);
        screen.templatesEditingName = template.name;
        screen.init();
    }

    /**
     * Both fields are cleared before the rename so that init, and anything it triggers, sees no
     * rename in progress. A blank or whitespace-only value changes nothing and leaves the old name
     * in place.
     */
    private static void commitInlineRename(SettingsScreen screen) {
        if (screen.templatesEditingName == null || screen.templatesRenameBox == null) {
            screen.templatesEditingName = null;
            screen.templatesRenameBox = null;
            return;
        }
        String oldName = screen.templatesEditingName;
        String value = screen.templatesRenameBox.getValue() != null ? screen.templatesRenameBox.getValue().trim() : "";
        screen.templatesEditingName = null;
        screen.templatesRenameBox = null;
        if (!value.isEmpty()) {
            WaypointTemplates.renameTemplate(oldName, value);
            screen.templates = new java.util.ArrayList<>(WaypointTemplates.all());
            // The renamed template is selected and scrolled into view. The new value is used
            // because the old index may have moved.
            selectTemplateByName(screen, value);
        }
        screen.init();
    }

    private static void cancelInlineRename(SettingsScreen screen) {
        screen.templatesEditingName = null;
        screen.templatesRenameBox = null;
        screen.init();
    }

    /**
     * Widgets are grouped by row key, so templates sharing a key share one widget list.
     */
    private static void registerTemplateRowWidget(SettingsScreen screen, String key, AbstractWidget widget) {
        if (key == null || widget == null) return;
        screen.templatesRowWidgets.computeIfAbsent(key, ignored -> new java.util.ArrayList<>()).add(widget);
    }

    /**
     * A template with no usable name is keyed by its index with a leading '#' instead of its name.
     */
    private static String templateKey(int index, WaypointTemplates.Template template) {
        if (template != null && template.name != null && !template.name.isBlank()) {
            return template.name;
        }
        return "#" + index;
    }

    /**
     * The same object is matched first, and otherwise the exact name. The first match sets the
     * selection; if none is found, the selection is left as it was.
     */
    private static void selectTemplate(SettingsScreen screen, WaypointTemplates.Template template) {
        if (template == null) return;
        for (int i = 0; i < screen.templates.size(); i++) {
            WaypointTemplates.Template current = screen.templates.get(i);
            if (current == template || (template.name != null && current != null && template.name.equals(current.name))) {
                screen.templatesSelectedIdx = i;
                return;
            }
        }
    }

    /**
     * The name match ignores case. The scroll then moves just enough to show the row. Example: 3
     * visible rows, scroll 0, match at index 5 gives scroll row 3.
     */
    private static void selectTemplateByName(SettingsScreen screen, String name) {
        if (name == null || name.isBlank()) return;
        for (int i = 0; i < screen.templates.size(); i++) {
            WaypointTemplates.Template template = screen.templates.get(i);
            if (template != null && template.name != null && template.name.equalsIgnoreCase(name)) {
                screen.templatesSelectedIdx = i;
                if (screen.templatesSelectedIdx < screen.templatesScrollRow) {
                    screen.templatesScrollRow = screen.templatesSelectedIdx;
                } else if (screen.templatesSelectedIdx >= screen.templatesScrollRow + screen.templatesVisibleRows) {
                    screen.templatesScrollRow = screen.templatesSelectedIdx - screen.templatesVisibleRows + 1;
                }
                screen.templatesScrollRow = UiListViewport.clampScrollRow(
                        screen.templatesScrollRow,
                        screen.templates.size(),
                        screen.templatesVisibleRows
                );
                return;
            }
        }
    }

    /**
     * Moves each row's buttons to match the drawn row: same visual slot, same easing, hidden while
     * the row is being dragged or wholly outside the list. Visible buttons are centred vertically
     * in the row and clipped to the list.
     */
    private static void updateTemplateRowWidgetPositions(SettingsScreen screen) {
        if (screen.templatesRowWidgets.isEmpty()) return;
        int rowsTop = screen.templatesListY;
        int rowsBottom = screen.templatesListY + screen.templatesListH;
        for (int i = 0; i < screen.templates.size(); i++) {
            WaypointTemplates.Template template = screen.templates.get(i);
            String key = templateKey(i, template);
            java.util.List<AbstractWidget> widgets = screen.templatesRowWidgets.get(key);
            if (widgets == null || widgets.isEmpty()) continue;
            int visualIndex = visualTemplateIndex(screen, i, template);
            int rowY = (int) Math.round(animatedTemplateRowY(screen, template, templateRowTop(screen, visualIndex)));
            boolean dragging = template != null
                    && template.name != null
                    && template.name.equals(screen.templatesDraggingName)
                    && screen.templatesDragMoved;
            boolean visible = !dragging && rowY + ROW_H - 4 > rowsTop && rowY < rowsBottom;
            for (AbstractWidget widget : widgets) {
                if (widget == null) continue;
                widget.visible = visible;
                if (!visible) continue;
                widget.setY(rowY + (ROW_H - widget.getHeight()) / 2);
                if (widget instanceof PresetActionButton actionButton) {
                    actionButton.setVerticalClip(rowsTop, rowsBottom);
                }
            }
        }
    }

    /**
     * Checks every registered row button that is currently visible, across all rows, not only the
     * row under the cursor.
     */
    private static boolean isOverVisibleRowAction(SettingsScreen screen, double mouseX, double mouseY) {
        for (java.util.List<AbstractWidget> widgets : screen.templatesRowWidgets.values()) {
            for (AbstractWidget widget : widgets) {
                if (widget != null && widget.visible && widget.isMouseOver(mouseX, mouseY)) return true;
            }
        }
        return false;
    }

    /**
     * Uses the row's scroll position without drag offset or easing. The handle runs from the row's
     * left edge to 8 px past the preview box.
     */
    private static boolean isMouseOverDragHandle(SettingsScreen screen, double mouseX, double mouseY, int idx) {
        if (idx < 0 || idx >= screen.templates.size()) return false;
        MyPresetRowLayout layout = templateRowLayout(screen);
        int rowY = templateRowTop(screen, idx);
        int handleRight = layout.previewX() + layout.previewSize() + 8;
        return mouseX >= layout.rowX()
                && mouseX <= handleRight
                && mouseY >= rowY
                && mouseY <= rowY + ROW_H - 4;
    }

    /**
     * The name hit area extends 8 px beyond both ends of the name column and covers the full
     * height of the row box.
     */
    private static boolean isMouseOverTemplateName(SettingsScreen screen, double mouseX, double mouseY, int idx) {
        if (idx < 0 || idx >= screen.templates.size()) return false;
        MyPresetRowLayout layout = templateRowLayout(screen);
        int rowY = templateRowTop(screen, idx);
        return mouseX >= layout.nameX() - 8 && mouseX <= layout.nameRight() + 8
                && mouseY >= rowY && mouseY <= rowY + ROW_H - 4;
    }

    /**
     * Arms a drag without moving anything. The start y is the reference point for the 6 px
     * threshold in handleDrag.
     */
    private static void beginDrag(SettingsScreen screen, int idx, double mouseY, WaypointTemplates.Template template) {
        screen.templatesDragActive = true;
        screen.templatesDragMoved = false;
        screen.templatesDragStartIdx = idx;
        screen.templatesDragTargetIdx = idx;
        screen.templatesDragStartY = mouseY;
        screen.templatesDragCurrentY = mouseY;
        screen.templatesDraggingName = template != null ? template.name : null;
    }

    /**
     * Turns the cursor y into a target index. Above the list it clamps to the first visible row,
     * and below it to the last. Example: listY 100, y 260, row height 74 gives row 2; with scroll
     * 3 the target is 5, capped at the last index.
     */
    private static int indexForDrag(SettingsScreen screen, double mouseY) {
        if (screen.templates.isEmpty() || screen.templatesRowH <= 0) return -1;
        int row = (int) ((mouseY - screen.templatesListY) / screen.templatesRowH);
        row = Mth.clamp(row, 0, Math.max(0, screen.templatesVisibleRows - 1));
        return Mth.clamp(screen.templatesScrollRow + row, 0, screen.templates.size() - 1);
    }

    /**
     * Scrolls by one row for each drag event while the cursor is within 38 px of the top or bottom
     * edge of the list, so holding still near an edge scrolls only as often as drag events arrive.
     */
    private static void maybeAutoScrollForDrag(SettingsScreen screen, double mouseY) {
        int maxRow = UiListViewport.maxScrollRow(screen.templates.size(), screen.templatesVisibleRows);
        int edge = 38;
        if (mouseY <= screen.templatesListY + edge && screen.templatesScrollRow > 0) {
            screen.templatesScrollRow = Math.max(0, screen.templatesScrollRow - 1);
        } else if (mouseY >= screen.templatesListY + screen.templatesListH - edge && screen.templatesScrollRow < maxRow) {
            screen.templatesScrollRow = Math.min(maxRow, screen.templatesScrollRow + 1);
        }
    }

    /**
     * Resets every drag field to its idle value. The -1 indexes and null name are what the other
     * checks treat as no drag.
     */
    private static void clearTemplateDrag(SettingsScreen screen) {
        screen.templatesDragActive = false;
        screen.templatesDragMoved = false;
        screen.templatesDragStartIdx = -1;
        screen.templatesDragTargetIdx = -1;
        screen.templatesDragStartY = 0;
        screen.templatesDragCurrentY = 0;
        screen.templatesDraggingName = null;
    }

    /**
     * Drawn only when there are more templates than visible rows. The track is 4 px wide, 6 px in
     * from the right edge of the list.
     */
    private static void renderTemplateScrollbar(SettingsScreen screen, GuiGraphics graphics) {
        if (screen.templates.size() <= screen.templatesVisibleRows) return;
        int trackX = screen.templatesListX + screen.templatesListW - 6;
        int trackY = screen.templatesListY;
        int trackH = Math.max(24, screen.templatesListH);
        UiListViewport.ScrollbarThumb thumb = UiListViewport.scrollbarThumb(
                trackY,
                trackH,
                screen.templatesVisibleRows,
                screen.templates.size(),
                screen.templatesScrollRow,
                24
        );
        // The thumb helper may return null, in which case neither the track nor the thumb is
        // drawn.
        if (thumb == null) return;
        graphics.fill(trackX, trackY, trackX + 4, trackY + trackH, 0x301D232A);
        graphics.fill(trackX, thumb.y(), trackX + 4, thumb.y() + thumb.height(), 0xAA7A8490);
    }

    /**
     * Draws a blue insertion line at the top of the target slot, then the dragged row centred on
     * the cursor.
     */
    private static void renderTemplateDragPreview(SettingsScreen screen, GuiGraphics graphics, int nameW) {
        if (screen.templatesDraggingName == null || !screen.templatesDragMoved || screen.templatesDragTargetIdx < 0) return;
        MyPresetRowLayout layout = templateRowLayout(screen);
        int targetY = templateRowTop(screen, Math.max(0, screen.templatesDragTargetIdx));
        graphics.fill(layout.rowX() + 4, targetY - 2, layout.rowX() + layout.rowW() - 4, targetY + 1, 0xFF4C9AFF);

        WaypointTemplates.Template dragging = null;
        for (WaypointTemplates.Template template : screen.templates) {
            if (template != null && screen.templatesDraggingName.equals(template.name)) {
                dragging = template;
                break;
            }
        }
        if (dragging == null) return;

        int y = (int) Math.round(screen.templatesDragCurrentY - ROW_H / 2.0);
        // The floating row stays between the top of row 0 and one row height above the bottom of
        // the list, so it never floats past the rows.
        y = Math.max(templateRowTop(screen, 0), Math.min(screen.templatesListY + screen.templatesListH - ROW_H, y));
        graphics.fill(layout.rowX(), y, layout.rowX() + layout.rowW(), y + ROW_H - 4, 0x22335368);
        GuiCompat.renderOutline(graphics, layout.rowX(), y, layout.rowW(), ROW_H - 4, 0xFF4C9AFF);
        renderDragDots(graphics, layout.dragX(), y + 26, 0xFFE5EDF7);
        int previewY = y + (ROW_H - 4 - layout.previewSize()) / 2;
        TemplatePreviewRenderer.renderPreviewBox(graphics, dragging, layout.previewX(), previewY, layout.previewSize());
        String label = dragging.name != null ? dragging.name : "Template";
        if (nameW > 0) {
            graphics.drawString(screen.screenFont(), Component.literal(ellipsize(screen.screenFont(), label, nameW)), layout.nameX(), y + (ROW_H - screen.screenFont().lineHeight) / 2 - 1, 0xFFEAEAEA, false);
        }
    }

    /**
     * The hint is cut with "..." to fit the space left of the Import button, leaving at least 40
     * px. If even "..." does not fit, it is drawn uncut.
     */
    private static void renderFooterHint(SettingsScreen screen, GuiGraphics graphics) {
        String hint = "Drag and drop to reorder templates.";
        int actionLeft = screen.panelRight() - FOOTER_INSET - FOOTER_IMPORT_W;
        int maxHintW = Math.max(40, actionLeft - screen.templatesListX - 22);
        Font font = screen.screenFont();
        if (font.width(hint) > maxHintW && maxHintW > font.width("...")) {
            hint = font.plainSubstrByWidth(hint, maxHintW - font.width("...")) + "...";
        }
        graphics.drawString(font, Component.literal(hint), screen.templatesListX + 8, footerY(screen, 22) - 13, 0xFFBFC7D0, false);
    }

    private static int footerY(SettingsScreen screen, int footerH) {
        return screen.contentBottom() - FOOTER_INSET - footerH;
    }

    private static int importModalW(SettingsScreen screen) {
        // The modal width is the panel width minus 88, kept between 260 and 390. Example: a 500 px
        // panel gives 390, and a 300 px panel gives 260.
        return Math.min(390, Math.max(260, screen.panelWidth() - 88));
    }

    private static int importModalH(SettingsScreen screen) {
        // The height is the content area minus 48, kept between 210 and 286.
        return Math.min(286, Math.max(210, screen.contentBottom() - screen.contentTop - 48));
    }

    private static int importModalX(SettingsScreen screen, int modalW) {
        return screen.panelLeft() + (screen.panelWidth() - modalW) / 2;
    }

    private static int importModalY(SettingsScreen screen, int modalH) {
        // The modal is centred vertically, but its top never goes above contentTop when the
        // content area is shorter than the modal.
        return screen.contentTop + Math.max(0, (screen.contentBottom() - screen.contentTop - modalH) / 2);
    }

    /**
     * Draws a 2 by 3 grid of 4 px squares spaced 8 px apart, used as the drag handle.
     */
    private static void renderDragDots(GuiGraphics graphics, int x, int y, int color) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 2; col++) {
                int px = x + col * 8;
                int py = y + row * 8;
                graphics.fill(px, py, px + 4, py + 4, color);
            }
        }
    }

    /**
     * Text that fits is returned as is. When the width is no larger than the ellipsis, the text is
     * cut hard with no dots. Otherwise it is cut to leave room for "..." at the end.
     */
    private static String ellipsize(Font font, String text, int width) {
        String out = text != null ? text : "";
        if (width <= 0) return "";
        String ellipsis = "...";
        if (font.width(out) <= width) return font.plainSubstrByWidth(out, width);
        if (width <= font.width(ellipsis)) return font.plainSubstrByWidth(out, width);
        return font.plainSubstrByWidth(out, width - font.width(ellipsis)) + ellipsis;
    }
}
