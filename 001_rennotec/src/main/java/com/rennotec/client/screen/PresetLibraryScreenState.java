/*
 * Holds the geometry, transient interaction state and scroll/drag helpers for a preset library
 * screen with two views (own presets and creation from built-ins) plus several centred modals.
 * initLayout must run first: it fills the panel, list and modal-viewport rectangles that every
 * row, modal and hit-test method below derives its coordinates from. Own-preset rows are placed by
 * index minus a pixel scroll offset, shifted while a drag is in progress, and eased toward their
 * targets through a per-id animated Y map. Hit-tests read that map without advancing it, while
 * updateMyPresetRowWidgetPositions advances it and moves each row's widgets to match.
 */
package com.rennotec.client.screen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.UiScale;
import com.rennotec.client.Waypoint;
import com.rennotec.client.compat.CompatId;
import com.rennotec.client.compat.CompatScreen;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.label.preset.BuiltInPresets;
import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.client.label.preset.LabelPresetStore;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * Mutable modal state, cached rows, hit-testing, layout, and scrollbar helpers for {@link PresetLibraryScreen}.
 */
abstract class PresetLibraryScreenState extends CompatScreen {
    /**
     * The embedded flag is fixed for the screen's lifetime and picks which layout branch
     * initLayout takes and which rectangle the modals centre in.
     */
    PresetLibraryScreenState(Screen parent, boolean embeddedMode) {
        super(Component.literal("Presets"));
        this.parent = parent;
        this.embeddedMode = embeddedMode;
    }

    /**
     * Action buttons are laid out right to left from actionRight, each one gap further left; the
     * name column takes whatever remains between the preview and the keybind field. With listW
     * 696, rowW is 680 and, relative to rowX, delete sits at 638, edit 600, share 562, copy 524,
     * visibility 486 and keybind 344, so the name spans 120 to 326.
     */
    final MyPresetRowLayout myPresetRowLayout() {
        int rowX = listX + 8;
        int rowW = Math.max(1, listW - 16);
        int actionGap = 10;
        int deleteW = 28;
        int shareW = 28; // share button
        int editW = 28;
        int copyW = 28;
        int visibilityW = 28;
        int keybindW = 132;
        int actionRight = rowX + rowW - 14;
        int deleteX = actionRight - deleteW;
        int editX = deleteX - actionGap - editW;
        int shareX = editX - actionGap - shareW;
        int copyX = shareX - actionGap - copyW;
        int visibilityX = copyX - actionGap - visibilityW;
        int keybindX = visibilityX - actionGap - keybindW;
        int previewSize = 60;
        int previewX = rowX + 44;
        int dragX = rowX + 18;
        int nameX = previewX + previewSize + 16;
        int nameRight = keybindX - 18;
        return new MyPresetRowLayout(rowX, rowW, dragX, previewX, previewSize, nameX, nameRight, keybindX, keybindW, visibilityX, visibilityW, copyX, copyW, editX, editW, shareX, shareW, deleteX, deleteW);
    }

    /**
     * One shared pretty-printing Gson instance for every screen instance.
     */
    static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    static final int BASE_PANEL_W = 720;
    static final int BASE_PANEL_H = 520;

    /**
     * Base layout sizes in logical pixels at screen scale; MY_PRESET_ROW_H is the stride between
     * own-preset rows, of which the bottom 4 pixels are a gap outside every hit area.
     */
    static final int PAD = 12;
    static final int HEADER_H = 24;
    static final int ROW_H = 22;
    static final int MY_PRESET_ROW_H = 74;
    static final int BUTTON_H = 18;
    static final int MY_PRESET_FOOTER_BUTTON_H = 22;
    static final int NAME_FIELD_H = 20;
    static final int PRESET_EXPORT_FORMAT_VERSION = 1;

    static final Identifier EYE_ICON = CompatId.of("rennotec", "textures/gui/icons/eye_icon.png");
    static final Identifier EYE_CLOSED_ICON = CompatId.of("rennotec", "textures/gui/icons/eye_closed_icon.png");
    static final Identifier SHARE_ICON = CompatId.of("rennotec", "textures/gui/icons/share.png");
    static final Identifier IMPORT_ICON = CompatId.of("rennotec", "textures/gui/icons/import.png");
    static final Identifier IMPORT_DROP_ICON = CompatId.of("rennotec", "textures/gui/icons/dragndrop.png");
    static final Identifier FOLDER_OPEN_ICON = CompatId.of("rennotec", "textures/gui/icons/folder_open.png");
    static final Identifier EDIT_ICON = CompatId.of("rennotec", "textures/gui/icons/pencil2.png");
    static final Identifier COPY_ICON = CompatId.of("rennotec", "textures/gui/icons/copy.png");
    static final Identifier DELETE_ICON = CompatId.of("rennotec", "textures/gui/icons/trash16.png");
    static final Identifier GLOBAL_ICON = CompatId.of("rennotec", "textures/gui/icons/nav_global.png");
    static final Identifier DATA_ICON = CompatId.of("rennotec", "textures/gui/icons/nav_data.png");
    static final Identifier KEYBOARD_ICON = CompatId.of("rennotec", "textures/gui/icons/nav_controls.png");


    final Screen parent;
    final boolean embeddedMode;
    /**
     * Embedded rectangle is set by the owner before initLayout; the modal viewport may cover more
     * than the panel and is only defaulted to the panel when its width or height is not positive.
     */
    int embeddedX, embeddedY, embeddedW, embeddedH;
    int modalViewportX, modalViewportY, modalViewportW, modalViewportH;
    int panelX, panelY, panelW, panelH;
    int listX, listY, listW, listH;
    int contentTop;
    enum View {
        MY_PRESETS,
        CREATE_FROM
    }

    View activeView = View.MY_PRESETS;
    /**
     * Per-screen UI scale; fixed at 1.0f in embedded mode.
     */
    float screenScale = 1.0f;

    EditBox renameBox;
    EditBox createNameBox;
    EditBox duplicateNameBox;
    String editingPresetId;
    KeyMapping editingPresetKeyMapping;
    String draggingPresetId;
    /**
     * Drag indices are -1 while no drag is active; visualMyPresetIndex ignores the drag unless
     * both indices are non-negative and dragMoved is set.
     */
    int dragStartIndex = -1;
    int dragTargetIndex = -1;
    double dragStartY;
    double dragCurrentY;
    boolean dragMoved;
    /**
     * Pixel offset of the own-preset list, kept between 0 and myPresetMaxScroll by the scrolling
     * helpers below.
     */
    double myPresetsScroll;
    /**
     * Current eased Y per preset id; hit-tests fall back to the row's target Y for ids not yet in
     * this map.
     */
    final Map<String, Double> myPresetAnimatedRows = new HashMap<>();
    /**
     * Widgets belonging to each own-preset row, keyed by preset id, repositioned as a group on
     * every layout update.
     */
    final Map<String, List<AbstractWidget>> myPresetRowWidgets = new HashMap<>();
    boolean draggingMyPresetScrollbar;
    double myPresetScrollbarGrabOffset;
    String lastMyPresetNameClickId;
    long lastMyPresetNameClickMs;

    LabelPreset deleteModalPreset;
    /**
     * Starts at zero counts and an empty replacement list so the delete modal has values before a
     * preset is chosen.
     */
    PresetDeleteConfirmScreen.AffectCounts deleteModalCounts = new PresetDeleteConfirmScreen.AffectCounts(0, 0);
    List<LabelPreset> deleteModalReplacements = List.of();
    LabelPreset deleteModalReplacement;
    boolean deleteModalShowImpact;
    boolean deleteModalDropdownOpen;
    /**
     * Open and close timestamps in milliseconds from System.currentTimeMillis, kept for time-based
     * effects of the modals and dropdown.
     */
    long deleteModalOpenedAtMs;
    long deleteModalDropdownOpenedAtMs;
    long deleteModalDropdownClosedAtMs;
    double deleteModalDropdownScroll;
    boolean createModalOpen;
    long createModalOpenedAtMs;
    LabelPreset duplicateModalPreset;
    String duplicateNameDraft = "";
    String duplicateValidationError = "";
    long duplicateModalOpenedAtMs;
    boolean importModalOpen;
    long importModalOpenedAtMs;
    final PresetLibraryBlockPropertiesModal.State blockPropertiesModal = new PresetLibraryBlockPropertiesModal.State();
    /** Mouse position from the most recent render frame. */
    int renderMouseX;
    int renderMouseY;

    BuiltInPresets.Definition selectedBuiltIn;
    String presetNameDraft = "";
    boolean presetNameUserModified;
    boolean suppressPresetNameResponder;

    String validationError = "";
    String statusMessage = "";
    /**
     * Opaque ARGB colour; the status text counts as active until statusMessageUntilMs passes.
     */
    int statusColor = 0xFFBFC7D0;
    long statusMessageUntilMs;
    final UiTooltips myPresetTooltips = new UiTooltips();
    /**
     * A fixed waypoint at the world origin, built once per screen.
     */
    final Waypoint createPreviewWaypoint = new Waypoint("preset_create_preview", BlockPos.ZERO, "w", 0x004CAEFF, "minecraft:grass_block", false, Waypoint.Type.NORMAL);
    /**
     * Static and volatile, so the last directory is shared by all screen instances and its writes
     * are visible across threads.
     */
    static volatile Path lastNativeDialogDir;
    /**
     * Both row lists start as immutable empty lists and are replaced wholesale rather than edited
     * in place.
     */
    List<BuiltInPresets.Definition> builtInRows = List.of();
    List<LabelPreset> myRows = List.of();
    /**
     * Taken once at construction, so opening animations are timed from the moment the screen was
     * created, not from each layout pass.
     */
    final long screenOpenAnimStartMs = System.currentTimeMillis();

    /**
     * Computes panel and list rectangles for either mode. Standalone example: a 960x540 scaled
     * window at GUI scale 2 with base scale 1.0 gives fitScale = min(1, 1.263, 0.964) = 0.964;
     * snapping floors 0.964*2 to 1 physical pixel, so screenScale becomes 0.5, the logical size
     * 1920x1080, and the panel 720x520 at (600, 280).
     */
    final void initLayout() {
        if (embeddedMode) {
            // Tab/modal mode: panel occupies exactly the supplied inner rectangle at scale 1.0.
            screenScale = 1.0f;
            this.width = embeddedW;
            this.height = embeddedH;
            this.panelX = embeddedX;
            this.panelY = embeddedY;
            this.panelW = embeddedW;
            this.panelH = embeddedH;
            // Keep a viewport the owner already supplied; only a missing one falls back to the
            // panel rectangle.
            if (this.modalViewportW <= 0 || this.modalViewportH <= 0) {
                this.modalViewportX = this.panelX;
                this.modalViewportY = this.panelY;
                this.modalViewportW = this.panelW;
                this.modalViewportH = this.panelH;
            }
        } else {
            // Standalone mode: apply the configured menu scale, shrink it if the window is too small
            // to fit the panel, and set this.width/this.height to logical pixels at that scale.
            Minecraft mc = Minecraft.getInstance();
            ModConfig cfg = WaypointsClient.getConfig();
            float baseScale = UiScale.menuScaleFactor(mc, cfg);
            int actualW = mc.getWindow().getGuiScaledWidth();
            int actualH = mc.getWindow().getGuiScaledHeight();
            final float TARGET_LOGICAL_W = 760f;
            final float TARGET_LOGICAL_H = 560f;
            float fitScale = Math.min(1f, Math.min(actualW / TARGET_LOGICAL_W, actualH / TARGET_LOGICAL_H));
            // The clamp keeps the scale between 0.25 and the configured scale, so the window fit
            // can only shrink it.
            this.screenScale = Mth.clamp(Math.min(baseScale, fitScale), 0.25f, baseScale);
            // Snap to a whole number of physical pixels per logical pixel so rendering stays crisp.
            double actualGuiScale = mc.getWindow().getGuiScale();
            // A non-positive GUI scale skips snapping and keeps the unsnapped scale; the snapped
            // value is accepted only if it does not enlarge the result.
            if (actualGuiScale > 0) {
                int effectivePx = Math.max(1, (int) Math.floor(this.screenScale * actualGuiScale));
                float snappedScale = (float) (effectivePx / actualGuiScale);
                if (snappedScale <= this.screenScale) this.screenScale = snappedScale;
            }
            this.width = Math.max(1, Math.round(actualW / this.screenScale));
            this.height = Math.max(1, Math.round(actualH / this.screenScale));
            // Cap the panel at the base size.
            this.panelW = Math.min(BASE_PANEL_W, Math.max(560, this.width - 56));
            this.panelH = Math.min(BASE_PANEL_H, Math.max(320, this.height - 56));
            this.panelX = (this.width - this.panelW) / 2;
            this.panelY = (this.height - panelH) / 2;
        }
        this.listX = panelX + PAD;
        this.listW = panelW - PAD * 2;
        this.contentTop = panelY + HEADER_H + PAD;
        this.listY = contentTop;
        // Leaves room below the list for header, footer button and padding: with panelH 520 the
        // list is 434 high.
        this.listH = panelH - HEADER_H - 36 - BUTTON_H - 8;
    }

    /**
     * Field width is the modal width minus 144, kept within 260..410; its X depends only on the
     * modal's left edge.
     */
    int createNameFieldW() { return Math.min(410, Math.max(260, createModalW() - 144)); }
    int createNameFieldX(int fieldW) { return createModalX() + 24; }
    int createNameFieldY() { return createModalY() + 78; }
    /**
     * Modal width is the basis minus 80 capped at 620, with no lower bound; embedded mode measures
     * against the modal viewport rather than the panel, so with a 720 panel the modal is 620 wide.
     */
    int createModalW() {
        int basisW = embeddedMode ? modalViewportW : panelW;
        return Math.min(620, basisW - 80);
    }
    int createModalH() {
        int basisH = embeddedMode ? modalViewportH : panelH;
        return Math.min(360, basisH - 88);
    }
    /**
     * Centres the modal in the viewport (embedded) or the panel (standalone), using the same basis
     * as its size.
     */
    int createModalX() { return (embeddedMode ? modalViewportX : panelX) + ((embeddedMode ? modalViewportW : panelW) - createModalW()) / 2; }
    int createModalY() { return (embeddedMode ? modalViewportY : panelY) + ((embeddedMode ? modalViewportH : panelH) - createModalH()) / 2; }
    /**
     * Built-in cards start 26 pixels under the name field, and the details block sits 104 pixels
     * above the modal's bottom.
     */
    int createCardTop() { return createNameFieldY() + NAME_FIELD_H + 26; }
    int createDetailsY() { return createModalY() + createModalH() - 104; }
    /**
     * Duplicate modal is the basis minus 96 clamped to 280..360 wide and 154..176 high; its field
     * width is clamped to 180..300.
     */
    int duplicateNameFieldW() { return Math.min(300, Math.max(180, duplicateModalW() - 92)); }
    int duplicateNameFieldX(int fieldW) { return duplicateModalX() + 24; }
    int duplicateNameFieldY() { return duplicateModalY() + 76; }
    int duplicateModalW() {
        int basisW = embeddedMode ? modalViewportW : panelW;
        return Math.min(360, Math.max(280, basisW - 96));
    }
    int duplicateModalH() {
        int basisH = embeddedMode ? modalViewportH : panelH;
        return Math.min(176, Math.max(154, basisH - 96));
    }
    int duplicateModalX() { return (embeddedMode ? modalViewportX : panelX) + ((embeddedMode ? modalViewportW : panelW) - duplicateModalW()) / 2; }
    int duplicateModalY() { return (embeddedMode ? modalViewportY : panelY) + ((embeddedMode ? modalViewportH : panelH) - duplicateModalH()) / 2; }
    /**
     * Import modal is the basis minus 96 clamped to 236..300 wide and 210..248 high.
     */
    int importModalW() {
        int basisW = embeddedMode ? modalViewportW : panelW;
        return Math.min(300, Math.max(236, basisW - 96));
    }
    int importModalH() {
        int basisH = embeddedMode ? modalViewportH : panelH;
        return Math.min(248, Math.max(210, basisH - 96));
    }
    int importModalX() { return (embeddedMode ? modalViewportX : panelX) + ((embeddedMode ? modalViewportW : panelW) - importModalW()) / 2; }
    int importModalY() { return (embeddedMode ? modalViewportY : panelY) + ((embeddedMode ? modalViewportH : panelH) - importModalH()) / 2; }

    /**
     * The deadline is inclusive, and a blank or null message never counts as active whatever its
     * deadline.
     */
    boolean hasActiveStatus() {
        return statusMessage != null
                && !statusMessage.isBlank()
                && System.currentTimeMillis() <= statusMessageUntilMs;
    }

    /**
     * Sits 15 pixels above the footer buttons, which are anchored to the panel's bottom padding.
     */
    int myPresetFooterTextY() {
        return panelY + panelH - PAD - MY_PRESET_FOOTER_BUTTON_H - 15;
    }

    /**
     * Returns the built-in card under the mouse, recomputing the same card geometry as the card
     * layout. With a 620-wide modal and 4 cards, availableW is 572 and (572-36)/4 = 134 is capped
     * to 132, so the row is 564 wide and starts 28 pixels into the modal. The empty check also
     * keeps count from being zero in the division; gaps between cards hit nothing.
     */
    final BuiltInPresets.Definition builtInAt(double mouseX, double mouseY) {
        if (builtInRows.isEmpty()) {
            return null;
        }
        final int gap = 12;
        final int maxCard = 132;
        final int minCard = 104;
        int count = builtInRows.size();
        int cardTop = createCardTop();
        int detailsGap = 26;
        int detailsH = 58;
        int detailsY = createDetailsY();
        int availableW = createModalW() - 48;
        int cardW = Math.max(minCard, Math.min(maxCard, (availableW - gap * (count - 1)) / count));
        int totalW = cardW * count + gap * (count - 1);
        int cardX = createModalX() + (createModalW() - totalW) / 2;
        // Card height fills the space between card top and details minus a 26-pixel gap, held
        // within 110..150.
        int cardH = Math.max(110, Math.min(150, detailsY - cardTop - detailsGap));
        for (int i = 0; i < builtInRows.size(); i++) {
            int x = cardX + i * (cardW + gap);
            if (mouseX >= x && mouseX <= x + cardW && mouseY >= cardTop && mouseY <= cardTop + cardH) {
                return builtInRows.get(i);
            }
        }
        return null;
    }

    /**
     * Returns the list index of the row whose name column (with 8 pixels of slack on each side) is
     * under the mouse, or -1. Rows are matched at their animated Y, so clicks follow rows that are
     * still easing into place.
     */
    final int myPresetNameIndexAt(double mouseX, double mouseY) {
        if (mouseY < myPresetRowsTop() || mouseY > myPresetRowsBottom()) {
            return -1;
        }
        MyPresetRowLayout layout = myPresetRowLayout();
        if (mouseX < layout.nameX() - 8 || mouseX > layout.nameRight() + 8) {
            return -1;
        }
        for (int i = 0; i < myRows.size(); i++) {
            LabelPreset preset = myRows.get(i);
            int visualIndex = visualMyPresetIndex(i, preset);
            int targetY = myPresetRowTop(visualIndex);
            // Null presets or ids look up the empty-string key, which normally misses and yields
            // the target Y.
            int rowY = (int) Math.round(myPresetAnimatedRows.getOrDefault(preset != null && preset.id != null ? preset.id : "", (double) targetY));
            if (mouseY >= rowY && mouseY <= rowY + MY_PRESET_ROW_H - 4) {
                // A block-only preset stops the search with -1 instead of letting a later row
                // match.
                if (LabelPresetStore.isBlockOnlyPreset(preset)) {
                    return -1;
                }
                return i;
            }
        }
        return -1;
    }

    /**
     * Same row matching as the name hit-test, but the x range is the row's left part from rowX up
     * to 8 pixels past the preview, i.e. rowX to rowX+112.
     */
    final int myPresetDragHandleIndexAt(double mouseX, double mouseY) {
        if (mouseY < myPresetRowsTop() || mouseY > myPresetRowsBottom()) {
            return -1;
        }
        MyPresetRowLayout layout = myPresetRowLayout();
        int handleRight = layout.previewX() + layout.previewSize() + 8;
        if (mouseX < layout.rowX() || mouseX > handleRight) {
            return -1;
        }
        for (int i = 0; i < myRows.size(); i++) {
            LabelPreset preset = myRows.get(i);
            int visualIndex = visualMyPresetIndex(i, preset);
            int targetY = myPresetRowTop(visualIndex);
            int rowY = (int) Math.round(myPresetAnimatedRows.getOrDefault(preset != null && preset.id != null ? preset.id : "", (double) targetY));
            if (mouseY >= rowY && mouseY <= rowY + MY_PRESET_ROW_H - 4) {
                if (LabelPresetStore.isBlockOnlyPreset(preset)) {
                    return -1;
                }
                return i;
            }
        }
        return -1;
    }

    /**
     * Example: with scroll 30, index 2 sits at rowsTop + 148 - 30 = rowsTop + 118; the scroll is
     * rounded to whole pixels.
     */
    int myPresetRowTop(int index) {
        return myPresetRowsTop() + index * MY_PRESET_ROW_H - (int) Math.round(myPresetsScroll);
    }

    /**
     * Maps a list index to the slot it occupies during a drag. Dragging from 1 to 3 places the
     * dragged preset at 3 and moves rows 2 and 3 up to 1 and 2; dragging from 3 to 1 moves rows 1
     * and 2 down to 2 and 3. Other rows keep their index.
     */
    int visualMyPresetIndex(int index, LabelPreset preset) {
        if (!dragMoved || draggingPresetId == null || dragStartIndex < 0 || dragTargetIndex < 0) {
            return index;
        }
        if (preset != null && draggingPresetId.equals(preset.id)) {
            return dragTargetIndex;
        }
        if (dragTargetIndex > dragStartIndex && index > dragStartIndex && index <= dragTargetIndex) {
            return index - 1;
        }
        if (dragTargetIndex < dragStartIndex && index >= dragTargetIndex && index < dragStartIndex) {
            return index + 1;
        }
        return index;
    }

    /**
     * Rows start 66 pixels below the panel top and end 64 pixels above its bottom, 34 pixels above
     * the footer text.
     */
    int myPresetRowsTop() {
        return panelY + HEADER_H + 42;
    }

    int myPresetRowsBottom() {
        return panelY + panelH - PAD - MY_PRESET_FOOTER_BUTTON_H - 30;
    }

    /**
     * Example: 8 rows need 592 pixels; with panelH 520 the viewport is 390, so the list can scroll
     * 202 pixels. An empty list gives 0.
     */
    double myPresetMaxScroll() {
        int viewportH = Math.max(1, myPresetRowsBottom() - myPresetRowsTop());
        int contentH = Math.max(0, myRows.size() * MY_PRESET_ROW_H);
        return Math.max(0, contentH - viewportH);
    }


    /**
     * Eases the stored Y 14% of the remaining distance per call and snaps within 0.35 pixels, so
     * 100 toward 200 becomes 114, then about 126. With animations off the target is stored
     * directly, so hit-tests stay in step.
     */
    double animatedMyPresetRowY(LabelPreset preset, int targetY) {
        if (preset == null || preset.id == null) return targetY;
        if (!UiAnimations.enabled()) {
            myPresetAnimatedRows.put(preset.id, (double) targetY);
            return targetY;
        }
        double current = myPresetAnimatedRows.getOrDefault(preset.id, (double) targetY);
        double alpha = 0.14;
        double next = current + (targetY - current) * alpha;
        if (Math.abs(next - targetY) < 0.35) next = targetY;
        myPresetAnimatedRows.put(preset.id, next);
        return next;
    }

    /**
     * Drops animated positions of presets no longer in myRows so the map does not keep ids that
     * left the list.
     */
    void pruneMyPresetAnimations() {
        Set<String> ids = new HashSet<>();
        for (LabelPreset preset : myRows) {
            if (preset != null && preset.id != null) {
                ids.add(preset.id);
            }
        }
        myPresetAnimatedRows.keySet().removeIf(id -> !ids.contains(id));
    }

    /**
     * Draws nothing while the list cannot scroll by more than half a pixel; otherwise a
     * 4-pixel-wide track and a thumb that brightens while it is being dragged.
     */
    void renderMyPresetScrollbar(GuiGraphics g, int rowsTop, int rowsBottom) {
        double maxScroll = myPresetMaxScroll();
        if (maxScroll <= 0.5) {
            return;
        }
        int trackX = myPresetScrollbarTrackX();
        int trackY = rowsTop;
        int trackH = myPresetScrollbarTrackH();
        int thumbH = myPresetScrollbarThumbH();
        int thumbY = myPresetScrollbarThumbY();
        g.fill(trackX, trackY, trackX + 4, trackY + trackH, 0x301D232A);
        g.fill(trackX, thumbY, trackX + 4, thumbY + thumbH, draggingMyPresetScrollbar ? 0xFFE5EDF7 : 0xAA7A8490);
    }

    int myPresetScrollbarTrackX() {
        return panelX + panelW - PAD - 6;
    }

    /**
     * At least 24 pixels tall even when the row area is smaller.
     */
    int myPresetScrollbarTrackH() {
        return Math.max(24, myPresetRowsBottom() - myPresetRowsTop());
    }

    /**
     * Only the height matters here, so the track is placed at 0; if no thumb is produced the thumb
     * fills the whole track.
     */
    int myPresetScrollbarThumbH() {
        int trackH = myPresetScrollbarTrackH();
        int contentH = Math.max(1, myRows.size() * MY_PRESET_ROW_H);
        // Content height is at least 1 so an empty list still gives a non-zero size, and 24 is
        // passed as the least thumb size.
        UiListViewport.ScrollbarThumb thumb = UiListViewport.scrollbarThumb(0, trackH, trackH, contentH, myPresetsScroll, 24);
        return thumb != null ? thumb.height() : trackH;
    }

    int myPresetScrollbarThumbY() {
        int trackY = myPresetRowsTop();
        int trackH = myPresetScrollbarTrackH();
        int contentH = Math.max(1, myRows.size() * MY_PRESET_ROW_H);
        // Same thumb calculation as the height, placed at the real track top; without a thumb it
        // falls back to the track top.
        UiListViewport.ScrollbarThumb thumb = UiListViewport.scrollbarThumb(trackY, trackH, trackH, contentH, myPresetsScroll, 24);
        return thumb != null ? thumb.y() : trackY;
    }

    /**
     * Converts a dragged thumb position back to a scroll offset using the current thumb height;
     * ignored when nothing can scroll.
     */
    final void scrollMyPresetsToThumb(double thumbY) {
        double maxScroll = myPresetMaxScroll();
        if (maxScroll <= 0.5) {
            return;
        }
        int trackY = myPresetRowsTop();
        int trackH = myPresetScrollbarTrackH();
        int thumbH = myPresetScrollbarThumbH();
        myPresetsScroll = UiListViewport.scrollForScrollbarThumb(thumbY, trackY, trackH, thumbH, maxScroll);
    }

    /**
     * Places each own-preset row's widgets at that row's eased Y and advances the easing by one
     * step. Widgets of the row being dragged, and of rows fully outside the row area, are hidden
     * instead. The vertical clip is reapplied after each Y change so partly visible rows are cut
     * at the list edges.
     */
    final void updateMyPresetRowWidgetPositions() {
        if (activeView != View.MY_PRESETS || myPresetRowWidgets.isEmpty()) {
            return;
        }
        int rowsTop = myPresetRowsTop();
        int rowsBottom = myPresetRowsBottom();
        for (int i = 0; i < myRows.size(); i++) {
            LabelPreset preset = myRows.get(i);
            if (preset == null || preset.id == null) {
                continue;
            }
            List<AbstractWidget> widgets = myPresetRowWidgets.get(preset.id);
            if (widgets == null || widgets.isEmpty()) {
                continue;
            }

            // Only a drag that has actually moved hides the dragged row's widgets; a plain press
            // leaves them in place.
            boolean dragging = preset.id.equals(draggingPresetId) && dragMoved;
            int visualIndex = visualMyPresetIndex(i, preset);
            int targetY = myPresetRowTop(visualIndex);
            int rowY = (int) Math.round(animatedMyPresetRowY(preset, targetY));
            boolean intersectsViewport = !dragging
                    && rowY + MY_PRESET_ROW_H - 4 > rowsTop
                    && rowY < rowsBottom;
            for (AbstractWidget widget : widgets) {
                if (widget == null) {
                    continue;
                }
                widget.visible = intersectsViewport;
                if (!intersectsViewport) {
                    continue;
                }
                // Centres the widget vertically within the full row stride.
                widget.setY(rowY + (MY_PRESET_ROW_H - widget.getHeight()) / 2);
                // sync clip after every Y update
                if (widget instanceof PresetActionButton ab) {
                    ab.setVerticalClip(rowsTop, rowsBottom);
                } else if (widget instanceof UiTextureButton tb) {
                    tb.setVerticalClip(rowsTop, rowsBottom);
                }
            }
        }
    }

    /**
     * Draws a blue insertion line at the target slot and a floating copy of the dragged row
     * centred on the pointer. Nothing is drawn until the drag has moved, and only the line is
     * drawn if the dragged id is no longer in myRows.
     */
    void renderMyPresetDragPreview(GuiGraphics g, int mouseY, int nameW) {
        if (draggingPresetId == null || !dragMoved) {
            return;
        }
        MyPresetRowLayout layout = myPresetRowLayout();
        int rowX = layout.rowX();
        int rowW = layout.rowW();
        int targetY = myPresetRowTop(Math.max(0, dragTargetIndex));
        g.fill(rowX + 4, targetY - 2, rowX + rowW - 4, targetY + 1, 0xFF4C9AFF);
        LabelPreset dragging = null;
        for (LabelPreset preset : myRows) {
            if (preset != null && draggingPresetId.equals(preset.id)) {
                dragging = preset;
                break;
            }
        }
        if (dragging == null) {
            return;
        }
        int y = (int) Math.round(dragCurrentY - MY_PRESET_ROW_H / 2.0);
        // Keeps the floating row between the first row's slot and a bottom limit measured from the
        // panel's bottom padding and BUTTON_H.
        y = Math.max(myPresetRowTop(0), Math.min(panelY + panelH - PAD - BUTTON_H - 30 - MY_PRESET_ROW_H, y));
        g.fill(rowX, y, rowX + rowW, y + MY_PRESET_ROW_H - 4, 0x22335368);
        GuiCompat.renderOutline(g, rowX, y, rowW, MY_PRESET_ROW_H - 4, 0xFF4C9AFF);
        String label = LabelPresetStore.displayNameWithState(dragging);
        // Truncates the label to fit nameW with room left for the trailing ellipsis; a
        // non-positive width draws no label.
        if (font.width(label) > nameW) {
            label = font.plainSubstrByWidth(label, nameW - font.width("...")) + "...";
        }
        if (nameW > 0) {
            g.drawString(font, Component.literal(label), layout.nameX(), y + (MY_PRESET_ROW_H - font.lineHeight) / 2 - 1, 0xFFEAEAEA, false);
        }
    }

    /**
     * Records the close time only on an actual open-to-closed change, so repeated calls do not
     * push the timestamp forward.
     */
    void closeDeleteModalDropdown() {
        if (!deleteModalDropdownOpen) return;
        deleteModalDropdownOpen = false;
        deleteModalDropdownClosedAtMs = System.currentTimeMillis();
    }

    /**
     * Width is taken from the panel in both modes, while position uses the viewport in embedded
     * mode.
     */
    int deleteModalW() {
        return Math.min(356, panelW - 96);
    }

    int deleteModalH() {
        // The taller height leaves room for the impact section when deleteModalShowImpact is set.
        return deleteModalShowImpact ? 292 : 152;
    }

    int deleteModalX() {
        return (embeddedMode ? modalViewportX : panelX) + ((embeddedMode ? modalViewportW : panelW) - deleteModalW()) / 2;
    }

    int deleteModalY() {
        return (embeddedMode ? modalViewportY : panelY) + ((embeddedMode ? modalViewportH : panelH) - deleteModalH()) / 2;
    }

    /**
     * Returns the last index before the first block-only preset, so drags stay above them: rows
     * [a, b, block] give 1. A block-only first row or an empty list gives 0, and a list with none
     * gives its last index.
     */
    final int maxReorderableMyPresetIndex() {
        int last = Math.max(0, myRows.size() - 1);
        for (int i = 0; i < myRows.size(); i++) {
            if (LabelPresetStore.isBlockOnlyPreset(myRows.get(i))) {
                return Math.max(0, i - 1);
            }
        }
        return last;
    }

    /**
     * Scrolls while a moved drag is within 38 pixels of the row area's top or bottom edge, at 0.32
     * pixels per pixel into that band with a minimum of 4. At 10 pixels below the top the step is
     * -max(4, 28*0.32) = -8.96. Returns true only when the clamped scroll really changed.
     */
    final boolean autoScrollMyPresetsDuringDrag(double y) {
        double maxScroll = myPresetMaxScroll();
        if (!dragMoved || maxScroll <= 0.5) return false;
        int top = myPresetRowsTop();
        int bottom = myPresetRowsBottom();
        int edge = 38;
        double delta = 0.0D;
        if (y < top + edge) {
            delta = -Math.max(4.0D, (top + edge - y) * 0.32D);
        } else if (y > bottom - edge) {
            delta = Math.max(4.0D, (y - (bottom - edge)) * 0.32D);
        }
        if (Math.abs(delta) < 0.01D) return false;
        double before = myPresetsScroll;
        myPresetsScroll = UiListViewport.clampPixelScroll(myPresetsScroll + delta, maxScroll);
        return Math.abs(myPresetsScroll - before) > 0.01D;
    }

}
