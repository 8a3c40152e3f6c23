/*
 * Draws the preset library's four modal dialogs (create from a built-in, import, duplicate,
 * delete) and the saved-preset list, reading every position, flag and list from the owning
 * PresetLibraryScreen. The renderer keeps only that screen and its font, and writes back to the
 * screen in two places: the default built-in selection and the clamped dropdown scroll. Each modal
 * follows one sequence: return unless its screen state is set, begin an overlay, dim the viewport
 * with an eased alpha, scale the pose around the modal centre, draw chrome, content and buttons,
 * then pop the pose. Animation progress for modals and the delete dropdown comes from
 * smoothAnimationProgress, driven by millisecond timestamps the screen stores. Preview boxes,
 * cards and dropdown rows all funnel into renderPresetPreviewFit or the block-only preview
 * renderer.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.preset.BuiltInPresets;
import com.rennotec.client.label.preset.LabelGlobals;
import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.client.label.preset.LabelPresetStore;

import java.util.Objects;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;

/**
 * Stateless apart from the screen reference and a font taken once from screen.uiFont() at
 * construction, so each render call reflects whatever the screen's fields hold at that moment.
 */
final class PresetLibraryRenderer {
    private final PresetLibraryScreen screen;
    private final Font font;

    PresetLibraryRenderer(PresetLibraryScreen screen) {
        this.screen = screen;
        this.font = screen.uiFont();
    }

    /**
     * Draws nothing unless createModalOpen is set. Because the pose is pushed partway through and
     * popped only at the end, any early return added after the push must also pop it.
     */
    void renderCreateFromView(GuiGraphics g, int mouseX, int mouseY) {
        if (!screen.createModalOpen) {
            return;
        }
        GuiCompat.beginOverlay(g);
        int modalW = screen.createModalW();
        int modalH = screen.createModalH();
        int x = screen.createModalX();
        int y = screen.createModalY();
        // Eased progress runs from 0 to 1 over 170 ms, so the dim alpha climbs from 24 to 128; at
        // the halfway point smoothstep gives 0.5 and the alpha is 24 + 52 = 76.
        float modalT = PresetLibraryRenderer.smoothAnimationProgress(screen.createModalOpenedAtMs, 170L);
        int dimAlpha = (int) (24.0F + 104.0F * modalT);
        // In embedded mode only the modal viewport is dimmed rather than the whole panel
        // rectangle; the alpha is shifted into the top byte of an otherwise black ARGB colour.
        int dimX = screen.embeddedMode ? screen.modalViewportX : screen.panelX;
        int dimY = screen.embeddedMode ? screen.modalViewportY : screen.panelY;
        int dimW = screen.embeddedMode ? screen.modalViewportW : screen.panelW;
        int dimH = screen.embeddedMode ? screen.modalViewportH : screen.panelH;
        g.fill(dimX, dimY, dimX + dimW, dimY + dimH, dimAlpha << 24);
        // Scale grows from 0.96 to 1.0 as the modal opens.
        float scale = 0.96F + 0.04F * modalT;
        // Translating to the modal centre, scaling, then translating back makes the scale pivot on
        // the centre instead of the screen origin.
        GuiCompat.pose(g).pushMatrix();
        GuiCompat.pose(g).translate((float) x + (float) modalW / 2.0F, (float) y + (float) modalH / 2.0F);
        GuiCompat.pose(g).scale(scale, scale);
        GuiCompat.pose(g).translate(-((float) x + (float) modalW / 2.0F),
                -((float) y + (float) modalH / 2.0F));
        // A 3-pixel ring drawn outside the modal bounds, under the body fill that follows.
        g.fill(x - 3, y - 3, x + modalW + 3, y + modalH + 3, 1882537288);
        g.fill(x, y, x + modalW, y + modalH, -267315684);
        GuiCompat.renderOutline(g, x, y, modalW, modalH, -1872729483);
        g.drawCenteredString(this.font, Component.literal("Create From"), x + modalW / 2, y + 14, -1381654);
        this.drawModalCloseX(g, x + modalW - 27, y + 16, mouseX, mouseY);
        int contentX = x + 24;
        int headerY = y + 45;
        g.drawString(this.font, Component.literal("Choose a built-in preset to use as a starting point."), contentX,
                headerY, -4208688, false);
        // Writes back to the screen during rendering: when nothing is selected and built-ins
        // exist, the first row becomes the selection, which also enables the Create button below.
        if (screen.selectedBuiltIn == null && !screen.builtInRows.isEmpty()) {
            screen.selectedBuiltIn = screen.builtInRows.get(0);
        }
        this.renderCreateFromNameField(g);
        // Clamped to at least 1 so the width division below never divides by zero when the
        // built-in list is empty.
        int count = Math.max(1, screen.builtInRows.size());
        int gap = 12;
        int cardTop = screen.createCardTop();
        int cardH = 58;
        int detailsY = screen.createDetailsY();
        int availableW = modalW - 48;
        // Card width is the even share of the space left after gaps, clamped to 104–132. With
        // modalW 500 and three cards, availableW is 452, the share is (452 − 24) / 3 = 142,
        // clamped to 132; totalW becomes 420 and the row starts at x + 40.
        int cardW = Math.max(104, Math.min(132, (availableW - gap * (count - 1)) / count));
        int totalW = cardW * count + gap * (count - 1);
        int cardX = x + (modalW - totalW) / 2;
        // Card height is the space between the card top and the details panel minus 26, clamped to
        // 110–150; a 160-pixel gap gives 134. The earlier cardH of 58 is used only as the details
        // panel height.
        int cardH2 = Math.max(110, Math.min(150, detailsY - cardTop - 26));
        for (int i = 0; i < screen.builtInRows.size(); ++i) {
            BuiltInPresets.Definition def = screen.builtInRows.get(i);
            int cardXPos = cardX + i * (cardW + gap);
            boolean selected = screen.selectedBuiltIn != null
                    && screen.selectedBuiltIn.builtInId().equals(def.builtInId());
            // Hit test includes both edges, so a pointer exactly on the right or bottom border
            // still counts as hovering.
            boolean hovered = mouseX >= cardXPos && mouseX <= cardXPos + cardW && mouseY >= cardTop
                    && mouseY <= cardTop + cardH2;
            this.renderBuiltInPresetCard(g, def, cardXPos, cardTop, cardW, cardH2, selected, hovered);
        }
        this.renderSelectedBuiltInPanel(g, contentX, detailsY, modalW - 48, cardH);
        // Buttons are right-aligned: Create sits 24 px in from the right edge and Cancel 8 px to
        // its left; Create is active only while a built-in is selected.
        int buttonY = y + modalH - 34;
        int createW = 80;
        int cancelW = 80;
        int gapButtons = 8;
        int createX = x + modalW - 24 - createW;
        int cancelX = createX - gapButtons - cancelW;
        this.renderModalButton(g, cancelX, buttonY, cancelW, 22, "Cancel", false, false, true, mouseX, mouseY);
        this.renderModalButton(g, createX, buttonY, createW, 22, "Create", false, true,
                screen.selectedBuiltIn != null, mouseX, mouseY);
        GuiCompat.pose(g).popMatrix();
    }

    /**
     * Draws nothing unless importModalOpen is set; uses the same dim, scale and pose sequence as
     * the create modal.
     */
    void renderImportModal(GuiGraphics g, int mouseX, int mouseY) {
        if (!screen.importModalOpen) {
            return;
        }
        GuiCompat.beginOverlay(g);
        int modalW = screen.importModalW();
        int modalH = screen.importModalH();
        int x = screen.importModalX();
        int y = screen.importModalY();
        float modalT = PresetLibraryRenderer.smoothAnimationProgress(screen.importModalOpenedAtMs, 170L);
        int dimAlpha = (int) (24.0F + 104.0F * modalT);
        int dimX = screen.embeddedMode ? screen.modalViewportX : screen.panelX;
        int dimY = screen.embeddedMode ? screen.modalViewportY : screen.panelY;
        int dimW = screen.embeddedMode ? screen.modalViewportW : screen.panelW;
        int dimH = screen.embeddedMode ? screen.modalViewportH : screen.panelH;
        g.fill(dimX, dimY, dimX + dimW, dimY + dimH, dimAlpha << 24);
        float scale = 0.96F + 0.04F * modalT;
        GuiCompat.pose(g).pushMatrix();
        GuiCompat.pose(g).translate((float) x + (float) modalW / 2.0F, (float) y + (float) modalH / 2.0F);
        GuiCompat.pose(g).scale(scale, scale);
        GuiCompat.pose(g).translate(-((float) x + (float) modalW / 2.0F),
                -((float) y + (float) modalH / 2.0F));
        g.fill(x - 3, y - 3, x + modalW + 3, y + modalH + 3, 1882537288);
        g.fill(x, y, x + modalW, y + modalH, -267315684);
        GuiCompat.renderOutline(g, x, y, modalW, modalH, -1872729483);
        g.drawCenteredString(this.font, Component.literal("Import Preset"), x + modalW / 2, y + 16, -1381654);
        this.drawModalCloseX(g, x + modalW - 27, y + 16, mouseX, mouseY);
        int dropX = x + 18;
        int dropY = y + 46;
        int dropW = modalW - 36;
        // The drop zone keeps at least 118 px of height, otherwise filling the modal less 96 px
        // for the title and Cancel row.
        int dropH = Math.max(118, modalH - 96);
        // The hover flag drives both the zone fill and the dashed border colour.
        boolean dropHovered = mouseX >= dropX && mouseX <= dropX + dropW && mouseY >= dropY && mouseY <= dropY + dropH;
        g.fill(dropX, dropY, dropX + dropW, dropY + dropH, dropHovered ? 840912269 : 705763360);
        this.drawDashedOutline(g, dropX, dropY, dropW, dropH, dropHovered ? -11756801 : -1871018864);
        int iconSize = 34;
        // The icon is centred horizontally on the modal and placed 24 px below the drop zone's top
        // edge; the two text lines follow 20 and 38 px below the icon.
        int iconX = x + modalW / 2 - iconSize / 2;
        int iconY = dropY + 24;
        GuiCompat.blit(g, PresetLibraryScreen.IMPORT_DROP_ICON, iconX, iconY, 0.0F, 0.0F, iconSize,
                iconSize, 16, 16, 16, 16, -1381654);
        g.drawCenteredString(this.font, Component.literal("Drag and drop your .wpreset file here"), x + modalW / 2,
                iconY + iconSize + 20, -1381654);
        g.drawCenteredString(this.font, Component.literal("or click the button below to browse"), x + modalW / 2,
                iconY + iconSize + 38, -4208688);
        int openW = 118;
        int openH = 22;
        int openX = x + modalW / 2 - openW / 2;
        // The Open File button is placed inside the drop zone, 22 px above its bottom edge.
        int openY = dropY + dropH - openH - 22;
        this.renderImportOpenButton(g, openX, openY, openW, openH, mouseX, mouseY);
        int cancelW = 82;
        int cancelH = 24;
        int cancelX = x + modalW - 18 - cancelW;
        int cancelY = y + modalH - 34;
        this.renderModalButton(g, cancelX, cancelY, cancelW, cancelH, "Cancel", false, false, true, mouseX, mouseY);
        GuiCompat.pose(g).popMatrix();
    }

    /**
     * Drawn only while duplicateModalPreset is non-null; the dim alpha here runs from 32 to 130 as
     * the open animation completes.
     */
    void renderDuplicatePresetModal(GuiGraphics g, int mouseX, int mouseY) {
        if (screen.duplicateModalPreset == null) {
            return;
        }
        GuiCompat.beginOverlay(g);
        int modalW = screen.duplicateModalW();
        int modalH = screen.duplicateModalH();
        int x = screen.duplicateModalX();
        int y = screen.duplicateModalY();
        float modalT = PresetLibraryRenderer.smoothAnimationProgress(screen.duplicateModalOpenedAtMs, 170L);
        int dimAlpha = (int) (32.0F + 98.0F * modalT);
        int dimX = screen.embeddedMode ? screen.modalViewportX : screen.panelX;
        int dimY = screen.embeddedMode ? screen.modalViewportY : screen.panelY;
        int dimW = screen.embeddedMode ? screen.modalViewportW : screen.panelW;
        int dimH = screen.embeddedMode ? screen.modalViewportH : screen.panelH;
        g.fill(dimX, dimY, dimX + dimW, dimY + dimH, dimAlpha << 24);
        float scale = 0.96F + 0.04F * modalT;
        GuiCompat.pose(g).pushMatrix();
        GuiCompat.pose(g).translate((float) x + (float) modalW / 2.0F, (float) y + (float) modalH / 2.0F);
        GuiCompat.pose(g).scale(scale, scale);
        GuiCompat.pose(g).translate(-((float) x + (float) modalW / 2.0F),
                -((float) y + (float) modalH / 2.0F));
        g.fill(x - 3, y - 3, x + modalW + 3, y + modalH + 3, 1882537288);
        g.fill(x, y, x + modalW, y + modalH, -267315684);
        GuiCompat.renderOutline(g, x, y, modalW, modalH, -1872729483);
        g.drawCenteredString(this.font, Component.literal("Name Copied Preset"), x + modalW / 2, y + 16, -1381654);
        this.drawModalCloseX(g, x + modalW - 27, y + 16, mouseX, mouseY);
        g.drawString(this.font, Component.literal("Choose a name for the copied preset."), x + 24, y + 48, -4208688,
                false);
        // Draws the label, the character counter and any validation error around the name field;
        // the editable box itself is not drawn here.
        this.renderDuplicateNameField(g);
        int buttonY = y + modalH - 36;
        int copyW = 82;
        int cancelW = 82;
        int gap = 8;
        int copyX = x + modalW - 24 - copyW;
        int cancelX = copyX - gap - cancelW;
        this.renderModalButton(g, cancelX, buttonY, cancelW, 24, "Cancel", false, false, true, mouseX, mouseY);
        // Copy is always active and styled as the primary button, regardless of the field
        // contents.
        this.renderModalButton(g, copyX, buttonY, copyW, 24, "Copy", false, true, true, mouseX, mouseY);
        GuiCompat.pose(g).popMatrix();
    }

    /**
     * With no saved presets it draws a centred message and returns before the scrollbar and footer
     * hint are drawn. Otherwise rows are drawn inside a scissor, the dragged row is drawn
     * afterwards through the screen's drag preview, and the scrollbar and footer hint follow once
     * clipping is off.
     */
    void renderMyPresetsView(GuiGraphics g, int mouseX, int mouseY) {
        int contentX = screen.panelX + 12 + 8;
        int subtitleY = screen.panelY + 24 + 18;
        this.renderMyPresetSubtitle(g);
        int rowsTop = screen.myPresetRowsTop();
        int rowsBottom = screen.myPresetRowsBottom();
        if (screen.myRows.isEmpty()) {
            g.drawCenteredString(this.font, Component.literal("No presets saved"), screen.panelX + screen.panelW / 2,
                    (rowsTop + rowsBottom) / 2, -7364429);
            return;
        } else {
            // Column positions for drag handle, preview and name all come from one layout object,
            // so every row lines up.
            MyPresetRowLayout layout = screen.myPresetRowLayout();
            int rowX = layout.rowX();
            int rowW = layout.rowW();
            // Clamped to 0 so a layout whose name column collapses disables name drawing instead
            // of passing a negative width.
            int nameMaxW = Math.max(0, layout.nameRight() - layout.nameX());
            // Stale row animations are pruned before any row asks for its animated position.
            screen.pruneMyPresetAnimations();
            // Clipping extends 8 px past the row width. Every path in the loop continues rather
            // than returns, so disableScissor below is always reached.
            g.enableScissor(rowX, rowsTop, rowX + rowW + 8, rowsBottom);
            for (int i = 0; i < screen.myRows.size(); ++i) {
                LabelPreset preset = screen.myRows.get(i);
                // A row's slot comes from visualMyPresetIndex rather than its list index i, so the
                // drawn order can differ from the list order.
                int visualIndex = screen.visualMyPresetIndex(i, preset);
                int targetY = screen.myPresetRowTop(visualIndex);
                // Rows are 74 px tall; a row is skipped only when its target slot lies wholly
                // above or below the list. For example, a target 80 px above rowsTop gives −80 +
                // 74 < 0, so it is skipped.
                if (targetY + 74 < rowsTop || targetY > rowsBottom) {
                    continue;
                }
                // The row being dragged is left out once the pointer has moved;
                // renderMyPresetDragPreview draws it after the loop so it floats above the others.
                boolean dragging = preset != null && preset.id != null
                        && preset.id.equals(screen.draggingPresetId) && screen.dragMoved;
                if (dragging) {
                    continue;
                }
                // Drawing uses the eased position, but the visibility test above used the target
                // slot, so a row sliding in from outside the list appears only once its target is
                // inside.
                int rowY = (int) Math.round(screen.animatedMyPresetRowY(preset, targetY));
                boolean hovered = mouseX >= rowX && mouseX <= rowX + rowW && mouseY >= rowY
                        && mouseY <= rowY + 74;
                int bg = hovered ? 1243621425 : 940775195;
                // The card is 70 px tall, leaving a 4-px gap before the next 74-px slot.
                g.fill(rowX, rowY, rowX + rowW, rowY + 74 - 4, bg);
                GuiCompat.renderOutline(g, rowX, rowY, rowW, 74 - 4, hovered ? 1442840575 : 1615812964);
                // Presets hidden from lists get an extra darkening layer inset by one pixel inside
                // the outline.
                if (preset != null && !preset.visibleInLists) {
                    g.fill(rowX + 1, rowY + 1, rowX + rowW - 1, rowY + 74 - 5, 637534208);
                }
                // Block-only presets get no drag handle; the handle colour is dimmed for hidden
                // presets.
                if (!LabelPresetStore.isBlockOnlyPreset(preset)) {
                    this.renderDragDots(g, layout.dragX(), rowY + 26,
                            preset != null && preset.visibleInLists ? -8418924 : -11643296);
                }
                // The preview square is centred vertically in the 70-px card.
                int previewY = rowY + (74 - 4 - layout.previewSize()) / 2;
                this.renderPresetPreviewBox(g, preset, layout.previewX(), previewY, layout.previewSize(),
                        layout.previewSize());
                // Skips the name text for the preset whose id equals editingPresetId.
                if (dragging || preset != null && preset.id != null && preset.id.equals(screen.editingPresetId)) {
                    continue;
                }
                String label = LabelPresetStore.displayNameWithState(preset);
                // Long names are cut to the widest prefix that fits nameMaxW minus the width of
                // "..." and then suffixed with it; when nameMaxW cannot even fit the ellipsis, the
                // full name is kept.
                if (this.font.width(label) > nameMaxW && nameMaxW > this.font.width("...")) {
                    label = this.font.plainSubstrByWidth(label, nameMaxW - this.font.width("...")) + "...";
                }
                if (nameMaxW > 0) {
                    Font font = this.font;
                    MutableComponent mutableComponent = Component.literal(label);
                    int n = layout.nameX();
                    Objects.requireNonNull(this.font);
                    // Text is placed at rowY + (74 − 9) / 2 − 1 = rowY + 31, treating 9 px as the
                    // text height.
                    g.drawString(font, mutableComponent, n,
                            rowY + (74 - 9) / 2 - 1, preset != null && preset.visibleInLists ? -1381654 : -7364429,
                            false);
                    continue;
                }
            }
            // Drawn while the scissor is still enabled, so the dragged row is clipped to the list
            // area like the rest.
            screen.renderMyPresetDragPreview(g, mouseY, nameMaxW);
            g.disableScissor();
        }
        screen.renderMyPresetScrollbar(g, rowsTop, rowsBottom);
        this.renderMyPresetFooterHint(g);
    }

    /**
     * Layers a background, outline and checkerboard inset by 1 px, then either the block-only
     * preview inset by 3 px or the composition preview inset by 5 px. A null preset or a null
     * composition leaves only the checkerboard.
     */
    void renderPresetPreviewBox(GuiGraphics g, LabelPreset preset, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, 940775195);
        GuiCompat.renderOutline(g, x, y, w, h, 1615812964);
        PresetLibraryRenderer.renderChecker(g, x + 1, y + 1, w - 2, h - 2, 8);
        if (LabelPresetStore.isBlockOnlyPreset(preset)) {
            PresetLibraryBlockPreviewRenderer.render(g,preset, x + 3, y + 3, w - 6, h - 6);
            return;
        }
        if (preset != null && preset.composition != null) {
            this.renderPresetPreviewFit(g, preset.composition, preset.globals, preset, x + 5, y + 5,
                    w - 10, h - 10, 50);
            return;
        }
    }

    /**
     * Drawn only while deleteModalPreset is non-null, with a stronger dim (34 to 136) and a wider
     * scale range (0.94 to 1.0) than the other modals.
     */
    void renderDeletePresetModal(GuiGraphics g, int mouseX, int mouseY) {
        if (screen.deleteModalPreset == null) {
            return;
        }
        GuiCompat.beginOverlay(g);
        int modalW = screen.deleteModalW();
        int modalH = screen.deleteModalH();
        int x = screen.deleteModalX();
        int y = screen.deleteModalY();
        float modalT = PresetLibraryRenderer.smoothAnimationProgress(screen.deleteModalOpenedAtMs, 170L);
        int dimAlpha = (int) (34.0F + 102.0F * modalT);
        int dimX = screen.embeddedMode ? screen.modalViewportX : screen.panelX;
        int dimY = screen.embeddedMode ? screen.modalViewportY : screen.panelY;
        int dimW = screen.embeddedMode ? screen.modalViewportW : screen.panelW;
        int dimH = screen.embeddedMode ? screen.modalViewportH : screen.panelH;
        g.fill(dimX, dimY, dimX + dimW, dimY + dimH, dimAlpha << 24);
        float scale = 0.94F + 0.06F * modalT;
        GuiCompat.pose(g).pushMatrix();
        GuiCompat.pose(g).translate((float) x + (float) modalW / 2.0F, (float) y + (float) modalH / 2.0F);
        GuiCompat.pose(g).scale(scale, scale);
        GuiCompat.pose(g).translate(-((float) x + (float) modalW / 2.0F),
                -((float) y + (float) modalH / 2.0F));
        g.fill(x - 3, y - 3, x + modalW + 3, y + modalH + 3, 1882537288);
        g.fill(x, y, x + modalW, y + modalH, -300870116);
        GuiCompat.renderOutline(g, x, y, modalW, modalH, -1872729483);
        g.drawCenteredString(this.font, Component.literal("Delete Preset"), x + modalW / 2, y + 16, -1381654);
        this.drawModalCloseX(g, x + modalW - 27, y + 16, mouseX, mouseY);
        // Falls back to "Preset" when the name is null or blank, so the question never shows an
        // empty name.
        String name = screen.deleteModalPreset.name != null && !screen.deleteModalPreset.name.isBlank()
                ? screen.deleteModalPreset.name
                : "Preset";
        // When impact is shown, a single question line sits above the counts box; otherwise a
        // two-line warning about a modified preset is shown and no counts or remap controls
        // appear.
        if (screen.deleteModalShowImpact) {
            g.drawString(this.font, Component.literal("Are you sure you want to delete " + name + "?"), x + 18,
                    y + 50, -1381654, false);
        } else {
            g.drawString(this.font, Component.literal("You have modified this preset."), x + 18, y + 48, -1381654,
                    false);
            g.drawString(this.font, Component.literal("Are you sure you want to delete " + name + "?"), x + 18,
                    y + 64, -4208688, false);
        }
        // labelY is read only in the impact branch, where it is reset to y + 152, below the 62-px
        // counts box.
        int labelY = y + 72;
        if (screen.deleteModalShowImpact) {
            int countsX = x + 18;
            int countsY = y + 72;
            int countsW = modalW - 36;
            int countsH = 62;
            g.fill(countsX, countsY, countsX + countsW, countsY + countsH, 974198816);
            GuiCompat.renderOutline(g, countsX, countsY, countsW, countsH, 1615812964);
            GuiCompat.blit(g, PresetLibraryScreen.GLOBAL_ICON, countsX + 13, countsY + 12, 0.0F, 0.0F,
                    16, 16, 16, 16, -1381654);
            GuiCompat.blit(g, PresetLibraryScreen.DATA_ICON, countsX + 13, countsY + 38, 0.0F, 0.0F, 16,
                    16, 16, 16, -1381654);
            // Counts use formatWaypointCount, so one waypoint reads "1 waypoint" and any other
            // count takes the plural.
            g.drawString(this.font,
                    Component.literal(
                            "This world: " + PresetLibraryRenderer.formatWaypointCount(screen.deleteModalCounts.currentWorld())),
                    countsX + 40, countsY + 16, -4208688, false);
            g.drawString(this.font,
                    Component.literal(
                            "Other saves: " + PresetLibraryRenderer.formatWaypointCount(screen.deleteModalCounts.otherWorlds())),
                    countsX + 40, countsY + 42, -4208688, false);
            labelY = y + 152;
            g.drawString(this.font, Component.literal("Remap these waypoints to:"), x + 18, labelY, -4208688,
                    false);
            this.renderDeleteReplacementDropdown(g, x + 18, labelY + 18, modalW - 36, 46, mouseX, mouseY);
        }
        int buttonY = y + modalH - 42;
        int deleteW = 146;
        int cancelW = 102;
        int gap = 10;
        int deleteX = x + 18;
        int cancelX = x + modalW - 18 - cancelW;
        // Delete is enabled only when no waypoints use the preset, or when a replacement has been
        // chosen to remap them to.
        boolean deleteActive = screen.deleteModalCounts.total() <= 0 || screen.deleteModalReplacement != null;
        this.renderModalButton(g, deleteX, buttonY, deleteW, 28, "Delete Preset", true, false, deleteActive, mouseX, mouseY);
        this.renderModalButton(g, cancelX, buttonY, cancelW, 28, "Cancel", false, false, true, mouseX, mouseY);
        // The dropdown menu is drawn after both buttons so an open menu covers them.
        if (screen.deleteModalShowImpact) {
            this.renderDeleteReplacementDropdownMenu(g, x + 18, labelY + 18, modalW - 36, 46, mouseX, mouseY);
        }
        GuiCompat.pose(g).popMatrix();
    }

    /**
     * While open, the value eases from 0 to 1 over 150 ms; after closing, it eases back to 0 over
     * 130 ms; with no close timestamp it is 0. Because smoothAnimationProgress returns 1 when
     * animations are off, the menu then snaps fully open or shut.
     */
    private float deleteDropdownAnimationProgress() {
        if (screen.deleteModalDropdownOpen) {
            return PresetLibraryRenderer.smoothAnimationProgress(screen.deleteModalDropdownOpenedAtMs, 150L);
        }
        if (screen.deleteModalDropdownClosedAtMs > 0L) {
            return 1.0F - PresetLibraryRenderer.smoothAnimationProgress(screen.deleteModalDropdownClosedAtMs, 130L);
        }
        return 0.0F;
    }

    /**
     * Draws the closed dropdown field: a preview square h − 2 px wide at the left, the truncated
     * name after it, and a chevron 18 px from the right edge. Everything uses inactive colours
     * when there are no replacements to choose from.
     */
    void renderDeleteReplacementDropdown(GuiGraphics g, int x, int y, int w, int h, int mouseX, int mouseY) {
        boolean active = !screen.deleteModalReplacements.isEmpty();
        int bg = active ? 974198816 : 605100064;
        g.fill(x, y, x + w, y + h, bg);
        GuiCompat.renderOutline(g, x, y, w, h, active ? 1615812964 : 1078942052);
        if (screen.deleteModalReplacement != null) {
            this.renderPresetPreviewBox(g, screen.deleteModalReplacement, x + 1, y + 1, h - 2, h - 2);
            String label = LabelPresetStore.displayName(screen.deleteModalReplacement);
            int labelX = x + h + 10;
            // The label width keeps a floor of 20 px even when the field is very narrow.
            int maxW = Math.max(20, w - h - 34);
            if (this.font.width(label) > maxW && maxW > this.font.width("...")) {
                label = this.font.plainSubstrByWidth(label, maxW - this.font.width("...")) + "...";
            }
            Font font = this.font;
            MutableComponent mutableComponent = Component.literal(label);
            Objects.requireNonNull(this.font);
            g.drawString(font, mutableComponent, labelX, y + (h - 9) / 2,
                    active ? -1381654 : -7364429, false);
        }
        this.drawDownChevron(g, x + w - 18, y + h / 2 - 2, active ? -1381654 : -7364429);
        if (screen.deleteModalDropdownOpen && active) {
            return;
        }
    }

    /**
     * Draws the open or animating list of replacement presets below the field: at most four 46-px
     * rows, scrolled by the screen's pixel offset and revealed from the top as the open animation
     * grows.
     */
    void renderDeleteReplacementDropdownMenu(GuiGraphics g, int x, int y, int w, int h, int mouseX, int mouseY) {
        boolean active = !screen.deleteModalReplacements.isEmpty();
        float openT = this.deleteDropdownAnimationProgress();
        // Skipped once the animation is nearly closed (progress ≤ 0.01) or when there is nothing
        // to list.
        if (openT <= 0.01F || !active) {
            return;
        }
        int rowH = 46;
        int maxVisible = Math.min(4, screen.deleteModalReplacements.size());
        int menuY = y + h + 3;
        int menuH = maxVisible * rowH;
        // Scroll range is the full list height minus the visible height; six replacements give 276
        // − 184 = 92 px.
        int maxScroll = Math.max(0, screen.deleteModalReplacements.size() * rowH - menuH);
        // The clamped scroll value is stored back on the screen, so an out-of-range offset is
        // corrected during drawing.
        screen.deleteModalDropdownScroll = UiListViewport.clampPixelScroll(screen.deleteModalDropdownScroll,
                maxScroll);
        // Visible height grows with the animation and stays at least 1 px; rows past it are hidden
        // by the scissor rather than skipped.
        int visibleH = Math.max(1, Math.round((float) menuH * openT));
        g.fill(x, menuY, x + w, menuY + visibleH, -267315684);
        GuiCompat.renderOutline(g, x, menuY, w, visibleH, -1872729483);
        g.enableScissor(x, menuY, x + w, menuY + visibleH);
        // The first row to draw and its pixel offset come from the scroll value: scroll 70 with
        // 46-px rows gives start 1 and offset −24, so row 1 begins 24 px above the menu top.
        int start = Math.max(0, (int) (screen.deleteModalDropdownScroll / (double) rowH));
        int offset = -(int) Math.round(screen.deleteModalDropdownScroll - (double) ((float) start * (float) rowH));
        for (int i = start; i < screen.deleteModalReplacements.size(); ++i) {
            LabelPreset preset = screen.deleteModalReplacements.get(i);
            int rowY = menuY + offset + (i - start) * rowH;
            // The loop stops at the first row starting below the full menu height, not the
            // animated height; the scissor hides the rest during the reveal.
            if (rowY >= menuY + menuH) {
                break;
            }
            if (rowY + rowH <= menuY) {
                continue;
            }
            // Hover is detected only while the menu is open and only within the part of the row
            // that is inside both the row and the revealed menu.
            boolean hovered = screen.deleteModalDropdownOpen && mouseX >= x && mouseX <= x + w
                    && mouseY >= Math.max(menuY, rowY) && mouseY <= Math.min(menuY + visibleH, rowY + rowH);
            g.fill(x + 1, rowY + 1, x + w - 1, rowY + rowH - 1, hovered ? 1243621425 : 1118481);
            this.renderPresetPreviewBox(g, preset, x + 1, rowY + 1, rowH - 2, rowH - 2);
            String label = LabelPresetStore.displayName(preset);
            int maxW = Math.max(20, w - rowH - 14);
            if (this.font.width(label) > maxW && maxW > this.font.width("...")) {
                label = this.font.plainSubstrByWidth(label, maxW - this.font.width("...")) + "...";
            }
            Font font = this.font;
            MutableComponent mutableComponent = Component.literal(label);
            Objects.requireNonNull(this.font);
            g.drawString(font, mutableComponent, x + rowH + 10, rowY + (rowH - 9) / 2,
                    -1381654, false);
        }
        if (maxScroll > 0) {
            int trackX = x + w - 5;
            // The thumb is computed from the full menu height and full content height, with an
            // 18-px minimum.
            UiListViewport.ScrollbarThumb thumb = UiListViewport.scrollbarThumb(menuY, menuH, menuH,
                    screen.deleteModalReplacements.size() * rowH, screen.deleteModalDropdownScroll, 18);
            g.fill(trackX, menuY + 2, trackX + 2, menuY + visibleH - 2, 1345666376);
            if (thumb != null) {
                // The thumb's bottom is clipped to the revealed menu height so it does not stick
                // out during the open animation.
                g.fill(trackX, thumb.y(), trackX + 2, Math.min(menuY + visibleH, thumb.y() + thumb.height()),
                        -1330726716);
            }
        }
        g.disableScissor();
    }

    /**
     * Shorthand overload that always passes primary as false.
     */
    void renderModalButton(GuiGraphics g, int x, int y, int w, int h, String label, boolean danger, boolean active,
            int mouseX, int mouseY) {
        this.renderModalButton(g, x, y, w, h, label, danger, false, active, mouseX, mouseY);
    }

    /**
     * Background priority runs inactive first, then danger, then primary, then plain, each with a
     * hover variant; hover is only possible when active. Danger buttons centre a delete icon and
     * label as one group (16 + 8 + label width); other buttons centre the label alone. Text sits
     * at y + (h − 9) / 2 + 1, so a 28-px button places it 10 px down.
     */
    void renderModalButton(GuiGraphics g, int x, int y, int w, int h, String label, boolean danger,
            boolean primary, boolean active, int mouseX, int mouseY) {
        boolean hovered = active && mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        int bg = !active ? 537923600
                : (danger ? (hovered ? 1614814236 : 1076105489) : (primary ? (hovered ? -1070238248 : -1440789107) : (hovered ? 1344414242 : 1075320856)));
        int border = danger ? (active ? -43691 : -1331023053) : (primary ? (active ? -11756801 : 822083583) : (hovered ? 1442840575 : 822083583));
        int color = danger ? (active ? -39322 : -8762035) : (active ? -1381654 : -7364429);
        g.fill(x, y, x + w, y + h, bg);
        GuiCompat.renderOutline(g, x, y, w, h, border);
        if (danger) {
            int iconSize = 16;
            int gap = 8;
            int groupW = iconSize + gap + this.font.width(label);
            int groupX = x + (w - groupW) / 2;
            GuiCompat.blit(g, PresetLibraryScreen.DELETE_ICON, groupX, y + (h - iconSize) / 2, 0.0F, 0.0F,
                    iconSize, iconSize, iconSize, iconSize, color);
            Font font = this.font;
            MutableComponent mutableComponent = Component.literal(label);
            Objects.requireNonNull(this.font);
            g.drawString(font, mutableComponent, groupX + iconSize + gap,
                    y + (h - 9) / 2 + 1, color, false);
        } else {
            Font font = this.font;
            MutableComponent mutableComponent = Component.literal(label);
            int n = x + w / 2;
            Objects.requireNonNull(this.font);
            g.drawCenteredString(font, mutableComponent, n,
                    y + (h - 9) / 2 + 1, color);
        }
    }

    /**
     * The folder icon and "Open File..." label are centred as a group 16 + 7 + label width wide;
     * hover changes only the background and border.
     */
    void renderImportOpenButton(GuiGraphics g, int x, int y, int w, int h, int mouseX, int mouseY) {
        boolean hovered = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        int bg = hovered ? 1344414242 : 1075320856;
        int border = hovered ? -11756801 : 1442840575;
        g.fill(x, y, x + w, y + h, bg);
        GuiCompat.renderOutline(g, x, y, w, h, border);
        int iconSize = 16;
        String label = "Open File...";
        int gap = 7;
        int groupW = iconSize + gap + this.font.width(label);
        int groupX = x + (w - groupW) / 2;
        int iconY = y + (h - iconSize) / 2;
        GuiCompat.blit(g, PresetLibraryScreen.FOLDER_OPEN_ICON, groupX, iconY, 0.0F, 0.0F, iconSize,
                iconSize, iconSize, iconSize, -1511690);
        Font font = this.font;
        MutableComponent mutableComponent = Component.literal(label);
        Objects.requireNonNull(this.font);
        g.drawString(font, mutableComponent, groupX + iconSize + gap,
                y + (h - 9) / 2 + 1, -1381654, false);
    }

    /**
     * Dashes are 5 px long, repeating every 9 px, with the last dash clipped to the edge; a 20-px
     * side gets dashes at 0–5, 9–14 and 18–20. Top and bottom edges are 1-px rows, left and right
     * edges 1-px columns.
     */
    private static void drawDashedOutline(GuiGraphics g, int x, int y, int w, int h, int color) {
        int dash = 5;
        int gap = 4;
        for (int px = x; px < x + w; px += dash + gap) {
            g.fill(px, y, Math.min(px + dash, x + w), y + 1, color);
            g.fill(px, y + h - 1, Math.min(px + dash, x + w), y + h, color);
        }
        for (int py = y; py < y + h; py += dash + gap) {
            g.fill(x, py, x + 1, Math.min(py + dash, y + h), color);
            g.fill(x + w - 1, py, x + w, Math.min(py + dash, y + h), color);
        }
    }

    /**
     * The X is two diagonals of thirteen 2×2 squares each, filling a 14×14 box at (x, y). The
     * highlight area reaches 6 px left of and above that box but ends at its right and bottom
     * edges.
     */
    private void drawModalCloseX(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
        int color = mouseX >= x - 6 && mouseX <= x + 14 && mouseY >= y - 6 && mouseY <= y + 14 ? -1 : -4208688;
        GuiCompat.pose(g).pushMatrix();
        GuiCompat.pose(g).translate((float) x, (float) y);
        for (int i = 0; i < 13; ++i) {
            g.fill(i, i, i + 2, i + 2, color);
            g.fill(12 - i, i, 14 - i, i + 2, color);
        }
        GuiCompat.pose(g).popMatrix();
    }

    /**
     * Three stacked 2-px bars, 10, 6 and 2 px wide, each centred under the one above, form a 10×6
     * downward arrow.
     */
    private static void drawDownChevron(GuiGraphics g, int x, int y, int color) {
        g.fill(x, y, x + 10, y + 2, color);
        g.fill(x + 2, y + 2, x + 8, y + 4, color);
        g.fill(x + 4, y + 4, x + 6, y + 6, color);
    }

    private static String formatWaypointCount(int count) {
        return count + " waypoint" + (count == 1 ? "" : "s");
    }

    /**
     * Returns 1 immediately when animations are disabled, when no start time is recorded (≤ 0) or
     * when the duration is not positive, so those states always render fully open. Otherwise
     * elapsed time over duration is clamped to 0–1 and eased: 85 ms into 170 gives t = 0.5 and
     * 0.5; 42.5 ms gives t = 0.25 and 0.15625.
     */
    static float smoothAnimationProgress(long startedAtMs, long durationMs) {
        if (!UiAnimations.enabled()) {
            return 1.0F;
        }
        if (startedAtMs <= 0L || durationMs <= 0L) {
            return 1.0F;
        }
        float t = (float) (System.currentTimeMillis() - startedAtMs) / (float) durationMs;
        t = Mth.clamp(t, 0.0F, 1.0F);
        // smoothstep easing
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Six 4×4 squares in two columns and three rows, spaced 8 px apart, form a 12×20 handle.
     */
    void renderDragDots(GuiGraphics g, int x, int y, int color) {
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 2; ++col) {
                int px = x + col * 8;
                int py = y + row * 8;
                g.fill(px, py, px + 4, py + 4, color);
            }
        }
    }

    /**
     * Shows a label 14 px above the field and a character counter to its right, counting the live
     * box value or the stored draft when no box exists. Any non-blank validation error is drawn 26
     * px below the field top.
     */
    void renderCreateFromNameField(GuiGraphics g) {
        int fieldW = screen.createNameFieldW();
        int fieldX = screen.createNameFieldX(fieldW);
        int fieldY = screen.createNameFieldY();
        g.drawString(this.font, Component.literal("Preset name"), fieldX, fieldY - 14, -7364429, false);
        String current = screen.createNameBox != null ? screen.createNameBox.getValue() : screen.presetNameDraft;
        // The "/32" limit is only displayed here; a null value counts as 0 characters.
        String count = (current != null ? current.length() : 0) + "/32";
        g.drawString(this.font, Component.literal(count), fieldX + fieldW + 8, fieldY + 6, -4208688, false);
        if (screen.validationError != null && !screen.validationError.isBlank()) {
            g.drawString(this.font, Component.literal(screen.validationError), fieldX,
                    fieldY + 20 + 6, -30070, false);
        }
    }

    /**
     * Same layout as the create-name field, reading the duplicate box, draft and validation error
     * instead.
     */
    void renderDuplicateNameField(GuiGraphics g) {
        int fieldW = screen.duplicateNameFieldW();
        int fieldX = screen.duplicateNameFieldX(fieldW);
        int fieldY = screen.duplicateNameFieldY();
        g.drawString(this.font, Component.literal("Preset name"), fieldX, fieldY - 14, -7364429, false);
        String current = screen.duplicateNameBox != null ? screen.duplicateNameBox.getValue() : screen.duplicateNameDraft;
        String count = (current != null ? current.length() : 0) + "/32";
        g.drawString(this.font, Component.literal(count), fieldX + fieldW + 8, fieldY + 6, -4208688, false);
        if (screen.duplicateValidationError != null && !screen.duplicateValidationError.isBlank()) {
            g.drawString(this.font, Component.literal(screen.duplicateValidationError), fieldX,
                    fieldY + 20 + 6, -30070, false);
        }
    }

    /**
     * Selection takes precedence over hover for both the fill and the border. The checker preview
     * area is at least 58 px tall, or the card height minus 44: a 134-px card gets a 90-px area
     * and a 76-px preview starting 10 px down. The name is centred 22 px above the card bottom.
     */
    void renderBuiltInPresetCard(GuiGraphics g, BuiltInPresets.Definition def, int x, int y, int w, int h,
            boolean selected, boolean hovered) {
        int bg = selected ? 1511070505 : (hovered ? 1243621425 : 940775195);
        int border = selected ? -11756801 : (hovered ? 1442840575 : 1615812964);
        g.fill(x, y, x + w, y + h, bg);
        GuiCompat.renderOutline(g, x, y, w, h, border);
        int previewH = Math.max(58, h - 44);
        PresetLibraryRenderer.renderChecker(g, x + 1, y + 1, w - 2, previewH, 8);
        this.renderBuiltInPresetPreview(g, def, x + 8, y + 10, w - 16, Math.max(34, previewH - 14));
        // A null definition gives an empty label, and the preview method returns early for null,
        // so the card shows only its frame and checkerboard.
        String label = def != null ? def.displayName() : "";
        int maxLabelW = Math.max(20, w - 14);
        if (this.font.width(label) > maxLabelW && maxLabelW > this.font.width("...")) {
            label = this.font.plainSubstrByWidth(label, maxLabelW - this.font.width("...")) + "...";
        }
        g.drawCenteredString(this.font, Component.literal(label), x + w / 2, y + h - 22, selected ? -1381654 : -4208688);
    }

    /**
     * Shows the selected built-in's name at 1.18× scale beside a drawn spark icon, with a one-line
     * description below. With no selection it shows a placeholder title and a prompt to choose.
     */
    void renderSelectedBuiltInPanel(GuiGraphics g, int x, int y, int w, int h) {
        BuiltInPresets.Definition def = screen.selectedBuiltIn;
        g.fill(x, y, x + w, y + h, 1108547355);
        GuiCompat.renderOutline(g, x, y, w, h, 1615812964);
        int iconX = x + 24;
        int iconY = y + 19;
        PresetLibraryRenderer.drawSparkIcon(g, iconX, iconY, -1381654);
        String title = def != null ? def.displayName() : "Select a preset";
        int textX = x + 68;
        this.drawScaledString(g, title, textX, y + 13, 1.18F, -1381654);
        g.drawString(this.font, Component.literal(PresetLibraryRenderer.descriptionForBuiltIn(def)), textX, y + 33,
                -4208688, false);
    }

    /**
     * Both factories are called on every call, which means once per card for each frame the create
     * modal is drawn.
     */
    void renderBuiltInPresetPreview(GuiGraphics g, BuiltInPresets.Definition def, int x, int y, int w, int h) {
        if (def == null) {
            return;
        }
        LabelComposition comp = def.factory().get();
        LabelGlobals globals = def.globalsFactory().get();
        this.renderPresetPreviewFit(g, comp, globals, null, x, y, w, h, 50);
    }

    /**
     * Every preview shares the screen's single createPreviewWaypoint, and its name and icon id are
     * overwritten before each render, so all previews show the same sample waypoint. Every caller
     * shown passes 50 as the distance.
     */
    void renderPresetPreviewFit(GuiGraphics g, LabelComposition comp, LabelGlobals globals, LabelPreset preset, int x, int y, int w, int h,
                                int distanceBlocks) {
        screen.createPreviewWaypoint.setName("wWaypoint");
        screen.createPreviewWaypoint.setIconId("minecraft:grass_block");
        LabelPresetPreviewRenderer.renderDetail(g, comp, globals, preset, screen.createPreviewWaypoint, x, y, w, h, distanceBlocks);
    }

    /**
     * Null or blank text draws nothing. The scale is floored at 0.5, and text is drawn at the
     * origin after translating so the scaling pivots on its top-left corner.
     */
    private void drawScaledString(GuiGraphics g, String text, int x, int y, float scale, int color) {
        if (text == null || text.isBlank()) {
            return;
        }
        float s = Math.max(0.5F, scale);
        GuiCompat.pose(g).pushMatrix();
        GuiCompat.pose(g).translate(x, y);
        GuiCompat.pose(g).scale(s, s);
        g.drawString(this.font, Component.literal(text), 0, 0, color, false);
        GuiCompat.pose(g).popMatrix();
    }

    /**
     * Tiles are at least 4 px, and the last row and column are clipped to the area. Colour
     * alternates on the parity of tile column plus tile row: with 8-px tiles, the tile 16 px
     * across and 8 px down has index sum 3, which is odd, so it takes the second colour.
     */
    private static void renderChecker(GuiGraphics g, int x, int y, int w, int h, int tile) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int t = Math.max(4, tile);
        for (int yy = y; yy < y + h; yy += t) {
            for (int xx = x; xx < x + w; xx += t) {
                boolean alt = (((xx - x) / t + (yy - y) / t) & 1) == 0;
                g.fill(xx, yy, Math.min(x + w, xx + t), Math.min(y + h, yy + t),
                        alt ? 943079239 : 808203324);
            }
        }
    }

    /**
     * Three plus shapes built from fills: a 14×14 cross at the origin, an 8×8 cross to its upper
     * right and a 6×6 cross below that.
     */
    private static void drawSparkIcon(GuiGraphics g, int x, int y, int color) {
        g.fill(x + 6, y, x + 8, y + 14, color);
        g.fill(x, y + 6, x + 14, y + 8, color);
        g.fill(x + 18, y + 2, x + 20, y + 10, color);
        g.fill(x + 15, y + 5, x + 23, y + 7, color);
        g.fill(x + 13, y + 14, x + 15, y + 20, color);
        g.fill(x + 11, y + 16, x + 17, y + 18, color);
    }

    /**
     * Picks a fixed sentence by built-in id; a null definition gets a prompt and an unknown id
     * gets a generic line.
     */
    private static String descriptionForBuiltIn(BuiltInPresets.Definition def) {
        if (def == null) {
            return "Choose a built-in preset to continue.";
        }
        return switch (def.builtInId()) {
            case "builtin.icon" -> "Displays an icon above the distance label.";
            case "builtin.text" -> "Displays waypoint text above the distance label.";
            case "builtin.icon_colored" -> "Displays a colored icon above the distance label.";
            case "builtin.text_colored" -> "Displays colored waypoint text above the distance label.";
            case "builtin.simple" -> "Displays a compact simple marker style.";
            default -> "Uses this built-in preset as a starting point.";
        };
    }

    String titleText() {
        return "Waypoint Presets";
    }

    /**
     * Drawn only while the screen reports an active status, on the same baseline as the footer
     * hint. Width is the panel width less 316 px, never under 40, with ellipsis truncation.
     */
    void renderStatus(GuiGraphics g) {
        if (!screen.hasActiveStatus()) {
            return;
        }
        int x = screen.panelX + 12;
        int y = screen.myPresetFooterTextY();
        int maxW = Math.max(40, screen.panelW - 24 - 292);
        String s = screen.statusMessage;
        if (this.font.width(s) > maxW && maxW > this.font.width("...")) {
            s = this.font.plainSubstrByWidth(s, maxW - this.font.width("...")) + "...";
        }
        g.drawString(this.font, Component.literal(s), x, y, screen.statusColor, false);
    }

    void renderMyPresetSubtitle(GuiGraphics g) {
        int contentX = screen.panelX + 12 + 8;
        int subtitleY = screen.panelY + 24 + 18;
        g.drawString(this.font, Component.literal("Manage, reorder, and share your waypoint presets."),
                contentX, subtitleY, -4208688, false);
    }

    /**
     * Suppressed while a status message is active, since both share the footer line. The hint is
     * truncated to end 14 px before the left edge of three action buttons (80, 104 and 88 px with
     * 7-px gaps) aligned 12 px in from the panel's right edge.
     */
    void renderMyPresetFooterHint(GuiGraphics g) {
        if (screen.hasActiveStatus()) {
            return;
        }
        int contentX = screen.panelX + 12 + 8;
        String hint = "Drag and drop to reorder presets.";
        int doneW = 80;
        int createW = 104;
        int importW = 88;
        int gap = 7;
        int actionLeft = screen.panelX + screen.panelW - 12 - doneW - gap - createW - gap - importW;
        int maxHintW = Math.max(40, actionLeft - contentX - 14);
        if (this.font.width(hint) > maxHintW && maxHintW > this.font.width("...")) {
            hint = this.font.plainSubstrByWidth(hint, maxHintW - this.font.width("...")) + "...";
        }
        g.drawString(this.font, Component.literal(hint), contentX, screen.myPresetFooterTextY(), -4208688, false);
    }

    /**
     * Paints opaque strips over the band between the title area and the list top, and over the
     * band from the list bottom to the panel's bottom border. It then redraws the subtitle and the
     * status or footer hint, so anything previously drawn into those bands is hidden.
     */
    void renderMyPresetReservedZoneCovers(GuiGraphics g) {
        int fill = -16052976;
        int left = screen.panelX + 1;
        int right = screen.panelX + screen.panelW - 1;
        g.fill(left, screen.panelY + 24, right, screen.myPresetRowsTop(), fill);
        g.fill(left, screen.myPresetRowsBottom(), right, screen.panelY + screen.panelH - 1, fill);
        this.renderMyPresetSubtitle(g);
        if (screen.hasActiveStatus()) {
            this.renderStatus(g);
        } else {
            this.renderMyPresetFooterHint(g);
        }
    }
}
