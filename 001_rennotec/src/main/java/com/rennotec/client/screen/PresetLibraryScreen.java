/*
 * Drives a preset library screen that lists the user's label presets, with footer buttons and with
 * create, duplicate, import, delete and block-properties modals. Nearly all state lives in fields
 * of PresetLibraryScreenState. Each action changes those fields and then calls init(), which
 * clears and re-adds every widget from them, so text typed into a box must be read out before a
 * rebuild or it is lost. Input handlers divide raw coordinates by screenScale and give the keybind
 * controller the first chance at each event. After that, whichever modal is open swallows the
 * event before list scrolling, inline rename and drag-reordering run. render() draws either a bare
 * embedded panel or a scaled, animated popup, and the parent is told through PresetLibraryParent
 * after a create, a copy and on close.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.SdlInputCompat;
import com.rennotec.client.label.preset.BuiltInPresets;
import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.client.label.preset.LabelPresetStore;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class PresetLibraryScreen extends PresetLibraryScreenState {
    /**
     * Callback contract for a parent screen. This class calls onPresetLibraryClosed after a
     * successful create, after a successful copy and on close, so an implementer receives it as a
     * refresh signal as well as a close signal. openPresetForEditing defaults to that same call.
     */
    public interface PresetLibraryParent {
        void onPresetLibraryClosed();

        default void openPresetForEditing(String presetId) {
            onPresetLibraryClosed();
        }
    }

    /**
     * Receives this screen; render() and the modal callback widgets hand all view, status and
     * modal drawing to it.
     */
    final PresetLibraryRenderer renderer = new PresetLibraryRenderer(this);

    public PresetLibraryScreen(Screen parent) {
        this(parent, false);
    }

    public PresetLibraryScreen(Screen parent, boolean embeddedMode) {
        super(parent, embeddedMode);
    }

    /**
     * Falls back to the client-wide font while the inherited font field is null, since init() can
     * run through initEmbedded without the game having set up this screen.
     */
    Font uiFont() {
        return font != null ? font : Minecraft.getInstance().font;
    }

    /**
     * Exposes the protected minecraft field to helper classes in this package; it can be null,
     * which closeToParent checks.
     */
    Minecraft minecraftClient() {
        return minecraft;
    }

    /**
     * Uses the same rectangle for the panel and for the modal viewport.
     */
    public void initEmbedded(int x, int y, int w, int h) {
        initEmbedded(x, y, w, h, x, y, w, h);
    }

    /**
     * Both rectangles are clamped to at least 320 by 260, so w=200, h=300 becomes 320 by 300.
     * init() then rebuilds at once so the new sizes take effect.
     */
    public void initEmbedded(int x, int y, int w, int h, int modalX, int modalY, int modalW, int modalH) {
        this.embeddedX = x;
        this.embeddedY = y;
        this.embeddedW = Math.max(320, w);
        this.embeddedH = Math.max(260, h);
        this.modalViewportX = modalX;
        this.modalViewportY = modalY;
        this.modalViewportW = Math.max(320, modalW);
        this.modalViewportH = Math.max(260, modalH);
        init();
    }

    @Override
    protected void init() {
        // Full rebuild: everything added earlier is dropped, including the rename and duplicate
        // boxes, so callers needing typed text must read it before calling init().
        clearWidgets();
        myPresetRowWidgets.clear();
        myPresetTooltips.clear();
        renameBox = null;
        duplicateNameBox = null;
        // Load is requested on every rebuild and comes before rebuildRows, which reads myPresets()
        // from the store.
        LabelPresetStore.ensureLoaded();
        initLayout();
        rebuildRows();
        // Clamped on every rebuild so an offset kept from a longer list cannot stay past the
        // current maximum.
        myPresetsScroll = UiListViewport.clampPixelScroll(myPresetsScroll, myPresetMaxScroll());
        // Row widgets are created only in the My Presets view.
        if (activeView == View.MY_PRESETS) initMyPresetRows();
        // Footer and then modal widgets are added after the rows, so they are drawn after them.
        initFooterButtons();
        initModalWidgets();
    }

    private void initMyPresetRows() {
        PresetLibraryMyPresetRows.init(this);
    }

    /**
     * Only the preset whose id equals editingPresetId gets a box, rebuilt from preset.name on each
     * init(). Width is the text width plus 34, at least 118 and at most renameW. With renameW 200,
     * text 50 px wide gives 118 and text 150 px wide gives 184; with renameW 100 both give 100.
     */
    void initInlineRenameBox(LabelPreset preset, MyPresetRowLayout layout, int rowY, int renameW) {
        if (preset == null || preset.id == null || !preset.id.equals(editingPresetId)) return;
        String renameValue = preset.name != null ? preset.name : "";
        int inlineRenameW = Math.min(renameW, Math.max(Math.min(118, renameW), uiFont().width(renameValue) + 34));
        renameBox = new EditBox(uiFont(), layout.nameX() - 4, rowY + 27, inlineRenameW, 20, Component.literal("Preset name"));
        // Rename allows 64 characters, twice the 32 of the create and duplicate fields.
        renameBox.setMaxLength(64);
        renameBox.setBordered(true);
        renameBox.setValue(renameValue);
        // Cursor and highlight both sit at the end, so nothing is selected and typing appends.
        renameBox.setCursorPosition(renameBox.getValue().length());
        renameBox.setHighlightPos(renameBox.getCursorPosition());
        addRenderableWidget(renameBox);
        // Focus is set on the screen and on the box itself so keystrokes go to it immediately.
        setFocused(renameBox);
        renameBox.setFocused(true);
    }

    private void initModalWidgets() {
        // Each open modal gets a full-panel callback widget. Its lambda ignores its own mouse
        // arguments and reads renderMouseX and renderMouseY, the scale-corrected position render()
        // stores before the widget pass.
        if (createModalOpen) {
            // Modals are registered as widgets so they draw in the same widget pass as the rest of the body.
            addRenderableWidget(new RenderCallbackWidget(panelX, panelY, panelW, panelH,
                    (graphics, mouseX, mouseY, delta) -> renderer.renderCreateFromView(graphics, renderMouseX, renderMouseY)));
            initCreateFromNameField();
        }
        if (duplicateModalPreset != null) {
            addRenderableWidget(new RenderCallbackWidget(panelX, panelY, panelW, panelH,
                    (graphics, mouseX, mouseY, delta) -> renderer.renderDuplicatePresetModal(graphics, renderMouseX, renderMouseY)));
            initDuplicateNameField();
        }
        if (importModalOpen) {
            addRenderableWidget(new RenderCallbackWidget(panelX, panelY, panelW, panelH,
                    (graphics, mouseX, mouseY, delta) -> renderer.renderImportModal(graphics, renderMouseX, renderMouseY)));
        }
        // Called on every rebuild, unlike the flag-guarded modals above.
        PresetLibraryBlockPropertiesModal.init(this);
    }

    /**
     * Checks the same five conditions render() uses for modalActive; a new modal flag needs adding
     * here, there and in each input handler.
     */
    public boolean hasOpenModal() {
        return createModalOpen || duplicateModalPreset != null || importModalOpen || deleteModalPreset != null || blockPropertiesModal.active();
    }

    void rebuildRows() {
        // myRows is taken from the store as returned; builtInRows is a fresh ArrayList copy of the
        // built-in list.
        myRows = LabelPresetStore.myPresets();
        builtInRows = new ArrayList<>(BuiltInPresets.all());
    }

    /**
     * Several widgets can belong to one preset and are kept in one list per preset id. Null
     * presets, ids or widgets are ignored.
     */
    void registerMyPresetRowWidget(LabelPreset preset, AbstractWidget widget) {
        if (preset == null || preset.id == null || widget == null) return;
        myPresetRowWidgets.computeIfAbsent(preset.id, ignored -> new ArrayList<>()).add(widget);
    }

    /**
     * Null-tolerant wrapper that lets helper classes add widgets without calling the protected
     * addRenderableWidget.
     */
    void addLibraryWidget(AbstractWidget widget) {
        if (widget != null) addRenderableWidget(widget);
    }

    private void initCreateFromNameField() {
        int fieldW = createNameFieldW();
        int fieldX = createNameFieldX(fieldW);
        int fieldY = createNameFieldY();

        // A blank draft is refilled with the store's suggestion for the selected built-in and
        // flagged as not typed by the user.
        if ((presetNameDraft == null || presetNameDraft.isBlank()) && selectedBuiltIn != null) {
            presetNameDraft = LabelPresetStore.suggestedNameForBuiltIn(selectedBuiltIn.builtInId());
            presetNameUserModified = false;
        }
        createNameBox = new PresetLibraryModalEditBox(font, fieldX, fieldY, fieldW, 20, Component.literal("Preset name"),
                () -> createModalOpen, () -> createModalOpenedAtMs,
                this::createModalX, this::createModalY, this::createModalW, this::createModalH);
        // Create names are limited to 32 characters.
        createNameBox.setMaxLength(32);
        createNameBox.setBordered(true);
        createNameBox.setValue(presetNameDraft != null ? presetNameDraft : "");
        createNameBox.setCursorPosition(createNameBox.getValue().length());
        createNameBox.setHighlightPos(createNameBox.getCursorPosition());
        // Each edit stores the draft so the next rebuild re-seeds the box with it, and it clears
        // the validation error. The name is flagged as user-edited unless setCreateNameDraft is
        // the one writing.
        createNameBox.setResponder(v -> {
            presetNameDraft = v != null ? v : "";
            if (!suppressPresetNameResponder) presetNameUserModified = true;
            validationError = "";
        });
        addRenderableWidget(createNameBox);
    }

    private void initDuplicateNameField() {
        int fieldW = duplicateNameFieldW();
        int fieldX = duplicateNameFieldX(fieldW);
        int fieldY = duplicateNameFieldY();
        duplicateNameBox = new PresetLibraryModalEditBox(font, fieldX, fieldY, fieldW, 20, Component.literal("Preset name"),
                () -> duplicateModalPreset != null, () -> duplicateModalOpenedAtMs,
                this::duplicateModalX, this::duplicateModalY, this::duplicateModalW, this::duplicateModalH);
        duplicateNameBox.setMaxLength(32);
        duplicateNameBox.setBordered(true);
        duplicateNameBox.setValue(duplicateNameDraft != null ? duplicateNameDraft : "");
        duplicateNameBox.setCursorPosition(duplicateNameBox.getValue().length());
        duplicateNameBox.setHighlightPos(duplicateNameBox.getCursorPosition());
        // Keeping the draft in sync lets init() recreate the box with what was typed.
        duplicateNameBox.setResponder(v -> {
            duplicateNameDraft = v != null ? v : "";
            duplicateValidationError = "";
        });
        addRenderableWidget(duplicateNameBox);
        // Unlike the create field, the duplicate field takes focus on every rebuild.
        setFocused(duplicateNameBox);
        duplicateNameBox.setFocused(true);
    }

    private void initFooterButtons() {
        // Buttons are right-aligned with a 12 px margin and 7 px gaps. For panelX 0 and panelW
        // 400, Done sits at x 308, Create New at 197 and Import at 102, all 34 px above the panel
        // bottom.
        int doneW = 80;
        // Only the My Presets view gets footer buttons.
        if (activeView == View.MY_PRESETS) {
            int y = panelY + panelH - 12 - 22;
            int importW = 88;
            int createW = 104;
            int gap = 7;
            int doneX = panelX + panelW - 12 - doneW;
            int createX = doneX - gap - createW;
            int importX = createX - gap - importW;
            addRenderableWidget(new PresetActionButton(importX, y, importW, 22, net.minecraft.network.chat.Component.literal("Import"), IMPORT_ICON, this::openImportModal, false));
            addRenderableWidget(new UiButton(createX, y, createW, 22, net.minecraft.network.chat.Component.literal("Create New"), this::openCreateFrom, true, UiButton.Style.PRIMARY));
            addRenderableWidget(new UiButton(doneX, y, doneW, 22, net.minecraft.network.chat.Component.literal("Done"), this::closeToParent, true));
        }
    }

    private void openCreateFrom() {
        // A pending inline rename is saved first, because the init() below would discard the
        // rename box.
        commitInlineRename();
        // Defaults to the first built-in, or to null when there are none, in which case
        // confirmCreatePreset reports that a starting preset is needed.
        selectedBuiltIn = builtInRows.isEmpty() ? null : builtInRows.get(0);
        presetNameDraft = selectedBuiltIn != null ? LabelPresetStore.suggestedNameForBuiltIn(selectedBuiltIn.builtInId()) : "";
        presetNameUserModified = false;
        validationError = "";
        createModalOpen = true;
        // The name field reads this timestamp through a supplier; cancelCreateFlow resets it to 0.
        createModalOpenedAtMs = System.currentTimeMillis();
        init();
    }

    /**
     * Resets every create-modal field, not only the open flag, so the next open starts from a
     * fresh suggestion.
     */
    void cancelCreateFlow() {
        selectedBuiltIn = null;
        presetNameDraft = "";
        presetNameUserModified = false;
        validationError = "";
        createModalOpen = false;
        createModalOpenedAtMs = 0L;
        init();
    }

    /**
     * Presets without an id are ignored because the copy is made by id. The name starts as the
     * store's suggested copy name.
     */
    void openDuplicateModal(LabelPreset preset) {
        if (preset == null || preset.id == null) return;
        commitInlineRename();
        duplicateModalPreset = preset;
        duplicateNameDraft = LabelPresetStore.suggestedCopyName(preset);
        duplicateValidationError = "";
        duplicateModalOpenedAtMs = System.currentTimeMillis();
        init();
    }

    void closeDuplicateModal() {
        duplicateModalPreset = null;
        duplicateNameDraft = "";
        duplicateValidationError = "";
        duplicateModalOpenedAtMs = 0L;
        init();
    }

    /**
     * The import modal has no widgets besides its render callback; its clicks go to
     * PresetLibraryModalClickHandler.
     */
    void openImportModal() {
        commitInlineRename();
        importModalOpen = true;
        importModalOpenedAtMs = System.currentTimeMillis();
        init();
    }

    void closeImportModal() {
        importModalOpen = false;
        importModalOpenedAtMs = 0L;
        init();
    }

    /**
     * Programmatic write: the suppress flag is raised around setValue, so the responder updates
     * the draft without flagging it as user-edited. Without a box, only the draft changes and the
     * next init() seeds the box from it.
     */
    void setCreateNameDraft(String value) {
        presetNameDraft = value != null ? value : "";
        if (createNameBox != null) {
            suppressPresetNameResponder = true;
            createNameBox.setValue(presetNameDraft);
            createNameBox.setCursorPosition(createNameBox.getValue().length());
            createNameBox.setHighlightPos(createNameBox.getCursorPosition());
            suppressPresetNameResponder = false;
        }
    }

    /**
     * The live box text wins over the draft. The store normalizes the name, and an invalid one
     * leaves the modal open with an inline error and the field focused.
     */
    void confirmDuplicatePreset() {
        if (duplicateModalPreset == null || duplicateModalPreset.id == null) return;
        String name = duplicateNameBox != null ? duplicateNameBox.getValue() : duplicateNameDraft;
        name = LabelPresetStore.normalizePresetName(name);
        if (!LabelPresetStore.isValidPresetName(name)) {
            duplicateValidationError = "Name is required.";
            if (duplicateNameBox != null) {
                duplicateNameBox.setFocused(true);
                setFocused(duplicateNameBox);
            }
            return;
        }
        LabelPreset source = duplicateModalPreset;
        // On success all duplicate-modal state is cleared and a status shows for 2200 ms. The
        // parent is notified through onPresetLibraryClosed even though the library stays open, and
        // rows are reread before the rebuild. A null result or null id keeps the modal open with
        // an error.
        LabelPreset created = LabelPresetStore.duplicatePreset(source.id, name);
        if (created != null && created.id != null) {
            duplicateModalPreset = null;
            duplicateNameDraft = "";
            duplicateValidationError = "";
            duplicateModalOpenedAtMs = 0L;
            statusMessage = "Copied " + LabelPresetStore.displayName(created);
            statusColor = 0xFFEAEAEA;
            statusMessageUntilMs = System.currentTimeMillis() + 2200L;
            if (parent instanceof PresetLibraryParent refreshable) refreshable.onPresetLibraryClosed();
            rebuildRows();
            init();
            return;
        }
        duplicateValidationError = "Preset could not be copied.";
    }

    /**
     * Commits any rename and notifies the parent before anything closes.
     */
    private void closeToParent() {
        commitInlineRename();
        if (parent instanceof PresetLibraryParent refreshable) refreshable.onPresetLibraryClosed();
        // Embedded mode stops after notifying the parent; only a standalone screen closes itself
        // through ScreenPopupHost.
        if (embeddedMode) return;
        if (minecraft != null) {
            ScreenPopupHost.closeTo(parent);
        }
    }

    /**
     * The name is checked before the starting preset, so an empty name with no built-in selected
     * reports the name error.
     */
    void confirmCreatePreset() {
        String name = createNameBox != null ? createNameBox.getValue() : presetNameDraft;
        name = LabelPresetStore.normalizePresetName(name);
        if (!LabelPresetStore.isValidPresetName(name)) {
            validationError = "Name is required.";
            if (createNameBox != null) {
                createNameBox.setFocused(true);
                setFocused(createNameBox);
            }
            return;
        }
        if (selectedBuiltIn == null) {
            validationError = "Choose a starting preset.";
            return;
        }
        LabelPreset created = LabelPresetStore.createFromBuiltIn(selectedBuiltIn.builtInId(), name);
        // Mirrors confirmDuplicatePreset: a success clears the modal state, shows a status for
        // 2200 ms, notifies the parent and rebuilds, while a failure keeps the modal open with an
        // error.
        if (created != null && created.id != null) {
            createModalOpen = false;
            presetNameDraft = "";
            presetNameUserModified = false;
            selectedBuiltIn = null;
            statusMessage = "Created " + LabelPresetStore.displayName(created);
            statusColor = 0xFFEAEAEA;
            statusMessageUntilMs = System.currentTimeMillis() + 2200L;
            if (parent instanceof PresetLibraryParent refreshable) refreshable.onPresetLibraryClosed();
            rebuildRows();
            init();
        } else {
            validationError = "Preset could not be created.";
        }
    }
    /**
     * Has three outcomes. A preset unused by saved waypoints and unchanged from its origin is
     * deleted at once. A used preset with no replacement candidate only shows a toast. Every other
     * case opens the confirmation modal.
     */
    void openDeleteConfirmation(LabelPreset preset) {
        if (preset == null) return;

        List<LabelPreset> replacements = PresetDeletionService.replacementPresetsFor(preset);
        PresetDeleteConfirmScreen.AffectCounts counts = PresetDeletionService.countAffectedWaypoints(preset);
        boolean hasSavedReferences = counts != null && counts.total() > 0;
        boolean modified = !PresetDeletionService.presetMatchesOrigin(preset);

        // Without in-world usage and without local modifications, show no modal at all.
        // Deleting is immediate in this case.
        if (!hasSavedReferences && !modified) {
            commitInlineRename();
            PresetDeletionService.applyDeletion(preset, null);
            rebuildRows();
            init();
            return;
        }

        // If there is in-world usage, a replacement preset is required.
        if (hasSavedReferences && replacements.isEmpty()) {
            WaypointsClient.toast("At least one other label preset is required.");
            return;
        }

        // Confirm through the modal; the replacement choice only applies when saved waypoints use this preset.
        deleteModalPreset = preset;
        // Null counts become zero counts, so the modal always has a counts object.
        deleteModalCounts = counts != null ? counts : new PresetDeleteConfirmScreen.AffectCounts(0, 0);
        deleteModalReplacements = replacements;
        // The first replacement candidate is preselected.
        deleteModalReplacement = replacements.isEmpty() ? null : replacements.get(0);
        deleteModalShowImpact = hasSavedReferences;
        deleteModalDropdownOpen = false;
        deleteModalOpenedAtMs = System.currentTimeMillis();
        deleteModalDropdownOpenedAtMs = 0L;
        deleteModalDropdownClosedAtMs = 0L;
        deleteModalDropdownScroll = 0.0D;
        // The delete modal adds no widgets and is drawn directly in render(), so no init() runs
        // here; commitInlineRename rebuilds only when a rename was in progress.
        commitInlineRename();
    }

    /**
     * Returns every delete field to its idle value; handlers treat deleteModalPreset == null as
     * the modal being closed.
     */
    void closeDeleteModal() {
        deleteModalPreset = null;
        deleteModalCounts = new PresetDeleteConfirmScreen.AffectCounts(0, 0);
        deleteModalReplacements = List.of();
        deleteModalReplacement = null;
        deleteModalShowImpact = false;
        deleteModalDropdownOpen = false;
        deleteModalOpenedAtMs = 0L;
        deleteModalDropdownOpenedAtMs = 0L;
        deleteModalDropdownClosedAtMs = 0L;
        deleteModalDropdownScroll = 0.0D;
    }

    void confirmDeleteModal() {
        if (deleteModalPreset == null) return;
        LabelPreset preset = deleteModalPreset;
        // A replacement is passed only when the modal showed impact. In that case one must be
        // chosen, otherwise the confirm does nothing and the modal stays open.
        LabelPreset replacement = deleteModalShowImpact ? deleteModalReplacement : null;
        if (deleteModalShowImpact && replacement == null) return;
        // State is cleared before deletion runs, so the rebuild below sees the modal as closed.
        closeDeleteModal();
        PresetDeletionService.applyDeletion(preset, replacement);
        rebuildRows();
        init();
    }
    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float delta) {
        // Maps the mouse into scaled space; mouseX 300 with screenScale 1.5 gives 200. The stored
        // pair feeds the modal callback widgets.
        int mx = Math.round(mouseX / screenScale);
        int my = Math.round(mouseY / screenScale);
        this.renderMouseX = mx;
        this.renderMouseY = my;
        boolean modalActive = deleteModalPreset != null || createModalOpen || duplicateModalPreset != null || importModalOpen || blockPropertiesModal.active();
        // While a modal is open, background drawing and widgets get a far off-screen position, so
        // nothing underneath shows hover.
        int bgMx = modalActive ? -100000 : mx;
        int bgMy = modalActive ? -100000 : my;
        // The embedded path draws no backdrop, no scale matrix and no open animation. It draws the
        // My Presets view regardless of activeView, and registered tooltips are not drawn here.
        if (embeddedMode) {
            g.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0x70101010);
            GuiCompat.renderOutline(g, panelX, panelY, panelW, panelH, 0x30FFFFFF);
            g.fill(panelX, panelY, panelX + panelW, panelY + 24, 0x80202020);
            g.drawCenteredString(uiFont(), Component.literal(renderer.titleText()), panelX + panelW / 2, panelY + 5, 0xFFEAEAEA);
            renderer.renderMyPresetsView(g, bgMx, bgMy);
            updateMyPresetRowWidgetPositions();
            renderer.renderStatus(g);
            super.render(g, bgMx, bgMy, delta);
            // The delete modal is drawn after super.render so it covers every widget, and it
            // receives the real scaled mouse position.
            renderer.renderDeletePresetModal(g, mx, my);
            return;
        }

        // Everything on the standalone path is drawn in scaled coordinates, matching the division
        // the input handlers do.
        GuiCompat.pose(g).pushMatrix();
        GuiCompat.pose(g).scale(screenScale, screenScale);

        // Hosted popups skip the full-screen dim layer.
        if (!ScreenPopupHost.isRenderingHostedPopup()) g.fill(0, 0, width, height, 0x8C000000);

        // Open animation: scale the panel up from its center with a small slide-up.
        // Skipped while rendering as a hosted popup.
        boolean openPosePushed = false;
        if (UiAnimations.all() && !ScreenPopupHost.isRenderingHostedPopup()) {
            UiAnimations.OpenProfile openProfile = UiAnimations.allOpenProfile();
            float openT = UiAnimations.progress(this.screenOpenAnimStartMs, openProfile.durationMs());
            if (openT < 1.0F) {
                float e = UiAnimations.ease(openT, openProfile.curve());
                // Scale eases from startScale to exactly 1 because sin(pi) is 0, and the sine term
                // adds a bump in between. For example, startScale 0.9, overshoot 0.05 and e 0.5
                // give 0.95 + 0.05 = 1.0. Translating to the centre, scaling and translating back
                // makes the panel grow about its centre, while settleY shrinks from slideUpPx to
                // 0.
                float scale = openProfile.startScale() + (1.0F - openProfile.startScale()) * e + openProfile.overshoot() * (float) Math.sin(e * Math.PI);
                float settleY = (1.0F - e) * openProfile.slideUpPx();
                float cx = panelX + panelW / 2.0F;
                float cy = panelY + panelH / 2.0F;
                GuiCompat.pose(g).pushMatrix();
                GuiCompat.pose(g).translate(cx, cy + settleY);
                GuiCompat.pose(g).scale(scale, scale);
                GuiCompat.pose(g).translate(-cx, -cy);
                openPosePushed = true;
            }
        }


        // Hosted popups, which get no dim layer, use more opaque panel fills.
        g.fill(panelX - 8, panelY - 8, panelX + panelW + 8, panelY + panelH + 8, ScreenPopupHost.isRenderingHostedPopup() ? 0xD00B0D10 : 0xE80B0D10);
        GuiCompat.renderOutline(g, panelX - 8, panelY - 8, panelW + 16, panelH + 16, 0x80606A75);
        g.fill(panelX, panelY, panelX + panelW, panelY + panelH, ScreenPopupHost.isRenderingHostedPopup() ? 0xF0101010 : 0x70101010);
        GuiCompat.renderOutline(g, panelX, panelY, panelW, panelH, 0x30FFFFFF);

        g.fill(panelX, panelY, panelX + panelW, panelY + 24, ScreenPopupHost.isRenderingHostedPopup() ? 0xF0202020 : 0x80202020);
        g.drawCenteredString(uiFont(), Component.literal(renderer.titleText()), panelX + panelW / 2, panelY + 5, 0xFFEAEAEA);

        if (activeView == View.MY_PRESETS) {
            renderer.renderMyPresetsView(g, bgMx, bgMy);
            // Called between drawing the view and the widget pass, so the row widgets are placed
            // before they are drawn.
            updateMyPresetRowWidgetPositions();
        }
        renderer.renderStatus(g);
        super.render(g, bgMx, bgMy, delta);
        renderer.renderDeletePresetModal(g, mx, my);

        // Pops in reverse order of the pushes; the animation pose exists only while openT is below
        // 1.
        if (openPosePushed) GuiCompat.pose(g).popMatrix();
        GuiCompat.pose(g).popMatrix();
        // Drawn after both pops, so hover is tested with the scaled position (off-screen while a
        // modal is open) but the tooltip is placed at the raw mouse.
        myPresetTooltips.renderRegistered(g, uiFont(), bgMx, bgMy, mouseX, mouseY);
    }

    /**
     * Lets a caller give separate hover and placement coordinates, as render() does after leaving
     * the scaled pose.
     */
    void renderMyPresetTooltips(GuiGraphics g, int hoverMouseX, int hoverMouseY, int tooltipMouseX, int tooltipMouseY) {
        myPresetTooltips.renderRegistered(g, uiFont(), hoverMouseX, hoverMouseY, tooltipMouseX, tooltipMouseY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event == null) return false;
        // Every later check and super call sees this scaled copy of the event.
        MouseButtonEvent scaled = new MouseButtonEvent(event.x() / screenScale, event.y() / screenScale, event.buttonInfo());
        if (PresetLibraryKeybindController.handleMouseClicked(this, scaled)) return true;
        // Open modals are checked in a fixed order and each one consumes the click, so nothing
        // behind it is reached.
        if (deleteModalPreset != null) return PresetLibraryModalClickHandler.handleDeleteModalClick(this, scaled.x(), scaled.y(), SdlInputCompat.legacyMouseButton(scaled));
        if (blockPropertiesModal.active()) return PresetLibraryBlockPropertiesModal.mouseClicked(this, scaled, doubleClick);
        if (createModalOpen) {
            // A click on the name box takes the normal widget path so the box can take focus and
            // place the cursor; any other click goes to the modal handler.
            if (createNameBox != null && createNameBox.isMouseOver(scaled.x(), scaled.y())) return super.mouseClicked(scaled, doubleClick);
            return PresetLibraryModalClickHandler.handleCreateModalClick(this, scaled.x(), scaled.y(), SdlInputCompat.legacyMouseButton(scaled));
        }
        if (duplicateModalPreset != null) {
            if (duplicateNameBox != null && duplicateNameBox.isMouseOver(scaled.x(), scaled.y())) return super.mouseClicked(scaled, doubleClick);
            return PresetLibraryModalClickHandler.handleDuplicateModalClick(this, scaled.x(), scaled.y(), SdlInputCompat.legacyMouseButton(scaled));
        }
        if (importModalOpen) return PresetLibraryModalClickHandler.handleImportModalClick(this, scaled.x(), scaled.y(), SdlInputCompat.legacyMouseButton(scaled));

        // A left click outside the rename box saves the rename and is then handled as a normal
        // click.
        if (SdlInputCompat.legacyMouseButton(scaled) == 0 && renameBox != null && editingPresetId != null) {
            if (renameBox.isMouseOver(scaled.x(), scaled.y())) return super.mouseClicked(scaled, doubleClick);
            commitInlineRename();
        }

        if (SdlInputCompat.legacyMouseButton(scaled) == 0 && activeView == View.MY_PRESETS) {
            // A click on the list scrollbar starts a thumb drag; clicking the track jumps the thumb there first.
            if (myPresetMaxScroll() > 0.5 && scaled.x() >= myPresetScrollbarTrackX() - 5 && scaled.x() <= myPresetScrollbarTrackX() + 9
                    && scaled.y() >= myPresetRowsTop() && scaled.y() <= myPresetRowsBottom()) {
                // The hit strip reaches 5 px left and 9 px right of the track, and it counts only
                // when the list can scroll by more than half a pixel.
                int thumbY = myPresetScrollbarThumbY();
                int thumbH = myPresetScrollbarThumbH();
                // Grabbing the thumb keeps the cursor's offset inside it. Clicking the track
                // centres the thumb on the cursor (thumb height 40 gives offset 20) and jumps
                // there before the drag.
                if (scaled.y() >= thumbY && scaled.y() <= thumbY + thumbH) myPresetScrollbarGrabOffset = scaled.y() - thumbY;
                else {
                    myPresetScrollbarGrabOffset = thumbH / 2.0D;
                    scrollMyPresetsToThumb(scaled.y() - myPresetScrollbarGrabOffset);
                    init();
                }
                // A scrollbar drag cancels any pending row drag.
                draggingMyPresetScrollbar = true;
                draggingPresetId = null;
                dragMoved = false;
                return true;
            }

            int idx = myPresetNameIndexAt(scaled.x(), scaled.y());
            if (idx >= 0 && idx < myRows.size()) {
                LabelPreset p = myRows.get(idx);
                long now = System.currentTimeMillis();
                // A double-click is either the event flag or two name clicks on the same preset id
                // within 450 ms. Clicks at 1000 and 1400 ms count; clicks at 1000 and 1500 ms do
                // not.
                boolean timedDoubleClick = p != null && p.id != null && p.id.equals(lastMyPresetNameClickId) && (now - lastMyPresetNameClickMs) <= 450L;
                lastMyPresetNameClickId = p != null ? p.id : null;
                lastMyPresetNameClickMs = now;
                if (doubleClick || timedDoubleClick) {
                    beginInlineRename(p);
                    return true;
                }
                // Click-and-hold from the name area can reorder too. A quick click
                // does not start a movement; mouseReleased will leave order untouched.
                draggingPresetId = p != null ? p.id : null;
                dragStartIndex = idx;
                dragTargetIndex = idx;
                dragStartY = scaled.y();
                dragCurrentY = scaled.y();
                dragMoved = false;
                return true;
            }
            // Outside the name, the drag handle starts the same reorder state without the
            // double-click check.
            idx = myPresetDragHandleIndexAt(scaled.x(), scaled.y());
            if (idx >= 0 && idx < myRows.size()) {
                LabelPreset p = myRows.get(idx);
                draggingPresetId = p != null ? p.id : null;
                dragStartIndex = idx;
                dragTargetIndex = idx;
                dragStartY = scaled.y();
                dragCurrentY = scaled.y();
                dragMoved = false;
                return true;
            }
        }
        return super.mouseClicked(scaled, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Coordinates are scaled here and passed on scaled to super.
        double mx = mouseX / screenScale;
        double my = mouseY / screenScale;
        // The delete modal swallows all wheel input; only an open replacement dropdown scrolls.
        if (deleteModalPreset != null) {
            if (deleteModalDropdownOpen) {
                int modalW = deleteModalW();
                int x = deleteModalX();
                int y = deleteModalY();
                int dropdownX = x + 18;
                int dropdownY = y + 170;
                int dropdownW = modalW - 36;
                int dropdownH = 46;
                int rowH = 46;
                int menuY = dropdownY + dropdownH + 3;
                // The menu shows at most four 46 px rows. Six replacements give menuH 184, content
                // 276 and maxScroll 92, with 24.0 passed as the wheel step.
                int menuH = Math.min(4, deleteModalReplacements.size()) * rowH;
                if (mx >= dropdownX && mx <= dropdownX + dropdownW
                        && my >= menuY && my <= menuY + menuH) {
                    int maxScroll = Math.max(0, deleteModalReplacements.size() * rowH - menuH);
                    deleteModalDropdownScroll = UiListViewport.scrollPixelsByWheel(deleteModalDropdownScroll, deltaY, 24.0D, maxScroll);
                }
            }
            return true;
        }
        // The other modals swallow the wheel without acting on it.
        if (createModalOpen) return true;
        if (duplicateModalPreset != null) return true;
        if (importModalOpen) return true;
        if (blockPropertiesModal.active()) return true;
        // The list scrolls only inside the panel's row band and only when there is more than half
        // a pixel to scroll, with 28.0 as the wheel step.
        if (activeView == View.MY_PRESETS && mx >= panelX && mx <= panelX + panelW && my >= myPresetRowsTop() && my <= myPresetRowsBottom()) {
            double maxScroll = myPresetMaxScroll();
            if (maxScroll > 0.5D) {
                myPresetsScroll = UiListViewport.scrollPixelsByWheel(myPresetsScroll, deltaY, 28.0D, maxScroll);
                // Scrolling cancels a pending row drag.
                draggingPresetId = null;
                dragMoved = false;
                // init() recreates the rename box from the stored name, so typed text is saved
                // here and put back after the rebuild.
                String pendingRename = renameBox != null && editingPresetId != null ? renameBox.getValue() : null;
                init();
                if (pendingRename != null && renameBox != null) renameBox.setValue(pendingRename);
                return true;
            }
        }
        return super.mouseScrolled(mx, my, deltaX, deltaY);
    }

    /**
     * The drag is cleared before entering edit mode; init() then builds the rename box for this
     * preset.
     */
    private void beginInlineRename(LabelPreset preset) {
        if (preset == null || preset.id == null) return;
        // Renaming takes priority over drag.
        draggingPresetId = null;
        editingPresetId = preset.id;
        init();
    }

    /**
     * Without an active edit, this only clears the fields and does not rebuild. Otherwise edit
     * state is cleared before init() so the rebuilt row has no rename box. The entry is trimmed,
     * and a blank entry leaves the name unchanged.
     */
    void commitInlineRename() {
        if (editingPresetId == null || renameBox == null) {
            editingPresetId = null;
            renameBox = null;
            return;
        }
        String value = renameBox.getValue() != null ? renameBox.getValue().trim() : "";
        String id = editingPresetId;
        editingPresetId = null;
        renameBox = null;
        if (!value.isEmpty()) LabelPresetStore.renamePreset(id, value);
        init();
    }

    /**
     * Drops the typed text without saving or reading it.
     */
    private void cancelInlineRename() {
        editingPresetId = null;
        renameBox = null;
        init();
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event == null) return false;
        MouseButtonEvent scaled = new MouseButtonEvent(event.x() / screenScale, event.y() / screenScale, event.buttonInfo());
        // Release handling mirrors mouseClicked. The delete and import modals swallow the release,
        // while create and duplicate pass it on only when their name box has focus.
        if (deleteModalPreset != null) return true;
        if (createModalOpen) return (createNameBox != null && getFocused() == createNameBox) ? super.mouseReleased(scaled) : true;
        if (duplicateModalPreset != null) return (duplicateNameBox != null && getFocused() == duplicateNameBox) ? super.mouseReleased(scaled) : true;
        if (importModalOpen) return true;
        if (blockPropertiesModal.active()) return super.mouseReleased(scaled);
        // Ends a scrollbar drag without a rebuild.
        if (SdlInputCompat.legacyMouseButton(scaled) == 0 && draggingMyPresetScrollbar) {
            draggingMyPresetScrollbar = false;
            return true;
        }
        if (SdlInputCompat.legacyMouseButton(scaled) == 0 && draggingPresetId != null) {
            // The order changes only when the pointer moved more than 3 px, so a plain click on a
            // name or handle releases here and leaves the order untouched. Drag state resets
            // either way.
            if (dragMoved && dragTargetIndex >= 0) LabelPresetStore.movePreset(draggingPresetId, dragTargetIndex);
            draggingPresetId = null;
            dragStartIndex = -1;
            dragTargetIndex = -1;
            dragMoved = false;
            init();
            return true;
        }
        return super.mouseReleased(scaled);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (event == null) return false;
        MouseButtonEvent scaled = new MouseButtonEvent(event.x() / screenScale, event.y() / screenScale, event.buttonInfo());
        if (deleteModalPreset != null) return true;
        // Drag deltas are divided by screenScale too, matching the scaled event.
        if (createModalOpen) return (createNameBox != null && getFocused() == createNameBox) ? super.mouseDragged(scaled, dragX / screenScale, dragY / screenScale) : true;
        if (duplicateModalPreset != null) return (duplicateNameBox != null && getFocused() == duplicateNameBox) ? super.mouseDragged(scaled, dragX / screenScale, dragY / screenScale) : true;
        if (importModalOpen) return true;
        // The block properties modal receives drags only inside its own area.
        if (blockPropertiesModal.active()) return PresetLibraryBlockPropertiesModal.contains(this, scaled.x(), scaled.y()) ? super.mouseDragged(scaled, dragX / screenScale, dragY / screenScale) : true;
        // While the rename box has focus, drags go to it ahead of the scrollbar and row-drag
        // checks.
        if (renameBox != null && editingPresetId != null && getFocused() == renameBox) return super.mouseDragged(scaled, dragX / screenScale, dragY / screenScale);
        if (SdlInputCompat.legacyMouseButton(scaled) == 0 && draggingMyPresetScrollbar) {
            // The thumb follows the cursor minus the grab offset, and the rebuild repositions the
            // widgets.
            scrollMyPresetsToThumb(scaled.y() - myPresetScrollbarGrabOffset);
            init();
            return true;
        }
        if (SdlInputCompat.legacyMouseButton(scaled) == 0 && activeView == View.MY_PRESETS && draggingPresetId != null) {
            dragCurrentY = scaled.y();
            // Once the pointer is more than 3 px from its start, the drag stays marked as moved
            // for the rest of the gesture.
            if (Math.abs(dragCurrentY - dragStartY) > 3.0D) dragMoved = true;
            boolean scrolled = autoScrollMyPresetsDuringDrag(dragCurrentY);
            // Rounds the offset from row 0 to the nearest multiple of 74. An offset of 100 gives
            // floor(137/74) = 1, an offset of 20 gives 0, and -50 gives -1, which the clamp raises
            // to 0.
            int idx = (int) Math.floor(((dragCurrentY - myPresetRowTop(0)) + 37.0D) / 74.0D);
            dragTargetIndex = Math.max(0, Math.min(maxReorderableMyPresetIndex(), idx));
            // Rebuilds only when auto-scroll moved the list, so the widgets follow the new offset.
            if (scrolled) init();
            return true;
        }
        return super.mouseDragged(scaled, dragX / screenScale, dragY / screenScale);
    }

    // Key codes: 40 and 88 confirm, 41 cancels.
    @Override
    public boolean keyPressed(KeyEvent event) {
        // The keybind controller sees keys before any modal.
        if (PresetLibraryKeybindController.handleKeyPressed(this, event)) return true;
        // The delete modal consumes every key. Cancel closes the dropdown first and the modal on a
        // second press.
        if (event != null && deleteModalPreset != null) {
            if (event.key() == 41) {
                if (deleteModalDropdownOpen) closeDeleteModalDropdown();
                else closeDeleteModal();
                return true;
            }
            return true;
        }
        // Other keys fall through the later checks to super.keyPressed.
        if (event != null && createModalOpen) {
            if (event.key() == 40 || event.key() == 88) {
                confirmCreatePreset();
                return true;
            }
            if (event.key() == 41) {
                cancelCreateFlow();
                return true;
            }
        }
        if (event != null && duplicateModalPreset != null) {
            if (event.key() == 40 || event.key() == 88) {
                confirmDuplicatePreset();
                return true;
            }
            if (event.key() == 41) {
                closeDuplicateModal();
                return true;
            }
        }
        // The import modal consumes every key.
        if (event != null && importModalOpen) {
            if (event.key() == 41) {
                closeImportModal();
                return true;
            }
            return true;
        }
        if (event != null && blockPropertiesModal.active()) {
            if (event.key() == 41) {
                PresetLibraryBlockPropertiesModal.close(this);
                return true;
            }
            // Block properties keys go to the widgets but are always reported as handled.
            super.keyPressed(event);
            return true;
        }
        // Inline rename confirm and cancel are checked only after all modals.
        if (event != null && editingPresetId != null) {
            if (event.key() == 40 || event.key() == 88) {
                commitInlineRename();
                return true;
            }
            if (event.key() == 41) {
                cancelInlineRename();
                return true;
            }
        }
        // Embedded mode reports the cancel key as unhandled instead of passing it to the base
        // screen, which leaves it to the caller.
        if (embeddedMode && event != null && event.key() == 41) return false;
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        // Same priority as keyPressed: the controller goes first, and the block properties modal
        // swallows releases after passing them on.
        if (PresetLibraryKeybindController.handleKeyReleased(this, event)) return true;
        if (blockPropertiesModal.active()) {
            super.keyReleased(event);
            return true;
        }
        return super.keyReleased(event);
    }


    public void onFilesDrop(List<Path> paths) {
        // Dropped files are handed to PresetLibraryImportExport together with this screen.
        PresetLibraryImportExport.onFilesDrop(this, paths);
    }

    /**
     * A generic status lasts 4000 ms, longer than the 2200 ms used after a create or copy; a null
     * message becomes empty.
     */
    void setStatus(String message, int color) {
        statusMessage = message != null ? message : "";
        statusColor = color;
        statusMessageUntilMs = System.currentTimeMillis() + 4000L;
    }

    @Override
    public boolean isPauseScreen() { return true; }

    @Override
    public void onClose() { closeToParent(); }

}
