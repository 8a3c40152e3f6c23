/*
 * Gives the settings screen's label composer and stylist features a set of instance methods, and
 * most of them forward to static helper classes along with the concrete SettingsScreen and its
 * fields. Every method reaches that screen through s(), which casts this, so the runtime object
 * must be a SettingsScreen. Panel building, selection, layer and element edits, hit testing, drag
 * and resize, scrolling and preview layout all read or write fields on that one screen, such as
 * the selection set, the primary selected kind, the per-element screen rectangles and the props
 * panel bounds. Several actions change fields and then call init(), so the screen is built again
 * from the updated state.
 */
package com.rennotec.client.screen;

import com.rennotec.client.ModConfig;
import com.rennotec.client.compat.CompatScreen;
import com.rennotec.client.label.compose.ElementStyle;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.ShapeElement;
import com.rennotec.render.LabelCompositionRenderer;

import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Package-private and abstract, so it is only reached through its SettingsScreen subclass; the
 * methods hold no state of their own.
 */
abstract class SettingsScreenComposerFacade extends CompatScreen {
    SettingsScreenComposerFacade(Component title) {
        super(title);
    }

    /**
     * Every other method depends on this cast. A subclass that is not a SettingsScreen makes the
     * first call throw ClassCastException.
     */
    private SettingsScreen s() {
        return (SettingsScreen) this;
    }

    void buildLabelComposerPage(int startY, int rowH, int rowGap) {
        SettingsComposerPanelBuilder.buildLabelComposerPage(s(), startY, rowH, rowGap);
    }

    int composerAddDetachedWaypointNameControl(int y, int rowH, int rowGap) {
        // Passes the getter and setter as method references so the helper reads and writes the
        // detached waypoint name on the screen. composerAddControlRow is passed as the row adder,
        // so the control gets the same props-panel placement and scroll registration as every
        // other row.
        return SettingsComposerDetachedControls.addWaypointName(
            s().font, y, rowH, rowGap, s().specialStylistActive(),
            s().specialStylistKind, s()::detachedWaypointName, s()::setDetachedWaypointName,
            s()::composerAddControlRow
        );
    }

    int composerAddSelectedElementControls(int y, int rowH, int rowGap, ModConfig cfg, LabelComposition comp, Object selected) {
        return SettingsComposerSelectionControls.addSelectedElementControls(s(), y, rowH, rowGap, cfg, comp, selected);
    }

    int composerAddDetachedDeleteOnArrivalControl(int y, int rowH, int rowGap) {
        // Uses the same callback style as the name control. The helper gets the header and row
        // adders plus a getter and setter pair, so it never sees the screen itself.
        return SettingsComposerDetachedControls.addDeleteOnArrival(
            y,
            rowH,
            rowGap,
            s()::composerAddSectionHeader,
            s()::composerAddControlRow,
            s()::detachedWaypointDeleteOnArrival,
            s()::setDetachedWaypointDeleteOnArrival
        );
    }

    void composerAddPresetResetControls(ModConfig cfg, LabelComposition comp, int rowH) {
        SettingsComposerPresetActions.addPresetResetControls(s(), cfg, comp, rowH);
    }

    int composerAddMultiSelectionControls(int y, int rowH, int rowGap, ModConfig cfg, LabelComposition comp) {
        return SettingsComposerSelectionControls.addMultiSelectionControls(s(), y, rowH, rowGap, cfg, comp);
    }

    void composerResetElement(LabelComposition comp, String kind) {
        SettingsComposerElementActions.resetElement(s(), comp, kind);
    }

    boolean composerResetElementFromPresetOrigin(LabelComposition comp, String kind) {
        return SettingsComposerElementActions.resetElementFromPresetOrigin(s(), comp, kind);
    }

    void buildLabelComposerSearchIndex() {
        // The header is set before any entries are added, so these entries are recorded while
        // "Labels" is the current section.
        s().currentSectionHeader = "Labels";
        SettingsSearchIndex.addLabelComposerEntries(s()::recordSearchEntry);
    }

    String composerDisclosureKey(String kind, String property) {
        return SettingsComposerPropsCoordinator.disclosureKey(kind, property);
    }

    float composerDisclosureProgress(String key, boolean expanded) {
        return SettingsComposerPropsCoordinator.disclosureProgress(s(), key, expanded);
    }

    void composerStartDisclosureAnimation(String key, boolean expanded) {
        SettingsComposerPropsCoordinator.startDisclosureAnimation(s(), key, expanded);
    }

    /**
     * Returns the helper's boolean unchanged; the caller decides what a true result means, for
     * example whether to keep animating.
     */
    boolean updateComposerDisclosureAnimations() {
        return SettingsComposerPropsCoordinator.updateDisclosureAnimations(s());
    }

    void composerBeginDisclosureGroup(String key) {
        SettingsComposerPropsCoordinator.beginDisclosureGroup(s(), key);
    }

    /**
     * Pairs with composerBeginDisclosureGroup using the same key. It takes the group's start y,
     * its fully expanded y and the expanded flag, and returns the y at which the following row
     * should start.
     */
    int composerEndDisclosureGroup(String key, int startY, int fullY, boolean expanded) {
        return SettingsComposerPropsCoordinator.endDisclosureGroup(s(), key, startY, fullY, expanded);
    }

    int composerAddControlRow(
        int y,
        int rowH,
        int rowGap,
        String label,
        String description,
        AbstractWidget control
    ) {
        // Every row widget is passed to addRenderableWidget and also registered as a scroll
        // widget. The label and description text are added by a separate callback that gets the
        // row position, the panel x and the panel width, so the text and the control share one row
        // layout.
        return SettingsComposerPropsLayout.addControlRow(
                y,
                rowH,
                rowGap,
                label,
                description,
                control,
                s().composerPropsPanelX,
                s().composerPropsPanelW,
                (rowY, labelText, rowDescription, rowX, rowW, rowHeight) ->
                        SettingsComposerPropsCoordinator.addRowText(
                                s(), rowY, labelText, rowDescription, rowX, rowW, rowHeight
                        ),
                s()::addRenderableWidget,
                widget -> SettingsComposerPropsCoordinator.registerScrollWidget(s(), widget)
        );
    }

    int composerAddLeadControlRow(int y, int rowH, int rowGap, String label, String description, AbstractWidget control) {
        // Produces exactly the same row as composerAddControlRow. It is called on s(), so an
        // override in SettingsScreen takes effect here as well.
        return s().composerAddControlRow(y, rowH, rowGap, label, description, control);
    }

    void composerSetRect(int[] rect, int x, int y, int w, int h) {
        SettingsComposerHitModel.setRect(rect, x, y, w, h);
    }

    boolean composerPreviewColorHit(double mouseX, double mouseY) {
        // The swatch, the hex field and the overlay each count as a hit, so clicking any of the
        // three counts as hitting the preview colour control.
        return SettingsComposerHitModel.previewColorHit(
                mouseX,
                mouseY,
                s().composerPreviewColorSwatchRect,
                s().composerPreviewColorHexRect,
                s().composerPreviewColorOverlayRect
        );
    }

    void composerOpenPreviewColorPicker() {
        // The open flag, the animation direction and the start time are all set before init()
        // runs, so the rebuilt screen sees the picker as open and can time its expand animation
        // from this moment.
        s().composerPreviewColorPickerOpen = true;
        s().composerColorPreviewAnimExpanding = true;
        s().composerColorPreviewAnimMs = System.currentTimeMillis();
        s().init();
    }

    void composerClosePreviewColorPicker() {
        // Mirrors the open action: it clears the flag, sets the animation to collapse and restarts
        // the timer before rebuilding.
        s().composerPreviewColorPickerOpen = false;
        s().composerColorPreviewAnimExpanding = false;
        s().composerColorPreviewAnimMs = System.currentTimeMillis();
        s().init();
    }

    Font composerFont() {
        return s().font;
    }

    void composerAddRenderableWidget(AbstractWidget widget) {
        s().addRenderableWidget(widget);
    }

    void focusSettingsWidget(AbstractWidget widget) {
        s().setFocused(widget);
    }

    GuiEventListener focusedWidget() {
        return s().getFocused();
    }

    void openSettingsScreen(Screen screen) {
        // Does nothing while minecraft is still null, so a call made before the screen is attached
        // has no effect.
        if (s().minecraft != null) s().minecraft.setScreenAndShow(screen);
    }

    String composerDefaultTextFieldValue(ModConfig cfg) {
        return SettingsComposerElementActions.defaultTextFieldValue(s(), cfg);
    }

    int composerAddDisabledLayerNotice(int y, int rowH, int rowGap, ModConfig cfg, LabelComposition comp, String kind) {
        // The notice gets the display label for the kind, not the raw kind string. Like control
        // rows, its widgets are rendered and also registered for scrolling.
        return SettingsComposerDisabledLayerControls.add(
            y,
            rowH,
            rowGap,
            s().composerPropsPanelX,
            s().composerPropsPanelW,
            s().composerKindLabel(kind),
            () -> {
                // The order matters here: the layer is made visible first so the save writes that
                // change, and init() then rebuilds the panel without the disabled notice.
                s().composerSetVisible(comp, kind, true);
                SettingsComposerChangeCoordinator.save(s(), cfg, comp);
                s().init();
            },
            s()::addRenderableWidget,
            widget -> SettingsComposerPropsCoordinator.registerScrollWidget(s(), widget)
        );
    }

    int composerAddSectionHeader(int y, String title) {
        // Places the header inside the props panel's x and width and registers it for both
        // rendering and scrolling, like the control rows.
        return SettingsComposerPropsLayout.addSectionHeader(
                y,
                s().composerPropsPanelX,
                s().composerPropsPanelW,
                s()::addRenderableWidget,
                widget -> SettingsComposerPropsCoordinator.registerScrollWidget(s(), widget)
        );
    }

    void updateComposerPropsScrollPositions() {
        SettingsComposerPropsCoordinator.updateScrollPositions(s());
    }

    void composerEnsureSelection(LabelComposition comp) {
        SettingsComposerElementActions.ensureSelection(s(), comp);
    }

    void composerToggleVisibilityPreserveY(ModConfig cfg, LabelComposition comp, String kind) {
        SettingsComposerElementActions.toggleVisibilityPreserveY(s(), cfg, comp, kind);
    }

    void composerEnsureAllElements(ModConfig cfg) {
        SettingsComposerElementActions.ensureAllElements(s(), cfg);
    }

    List<String> composerKinds(LabelComposition comp) {
        return SettingsComposerSelectionModel.kinds(comp);
    }

    Object composerElementForKind(LabelComposition comp, String kind) {
        // Returns null when there is no composition; otherwise the element comes back untyped as
        // Object and is passed on to the element-model helpers.
        return comp == null ? null : comp.elementForKind(kind);
    }

    String composerKindLabel(String kind) {
        return SettingsComposerSelectionModel.label(kind);
    }

    boolean composerIsVisible(LabelComposition comp, String kind) {
        return SettingsComposerElementModel.visible(composerElementForKind(comp, kind));
    }

    void composerSetVisible(LabelComposition comp, String kind, boolean visible) {
        SettingsComposerElementActions.setVisible(s(), comp, kind, visible);
    }

    void composerNormalizeEnabledElementPosition(LabelComposition comp, Object el, boolean force) {
        SettingsComposerElementActions.normalizeEnabledElementPosition(s(), comp, el, force);
    }

    float composerElementScale(Object el) {
        return SettingsComposerElementModel.scale(el);
    }

    float composerElementScaleY(Object el) {
        return SettingsComposerElementModel.scaleY(el);
    }

    // Scale is clamped to [0.25, 2.0].
    void composerSetElementScale(Object el, float scale) {
        // The same scale bounds are used here as in composerSetShapeScale.
        SettingsComposerElementModel.setScale(el, scale, 0.25F, 2.0F);
    }

    void composerSetShapeScale(ShapeElement shape, float sx, float sy) {
        // Uses the same 0.25 to 2.0 bounds as composerSetElementScale, applied separately to the x
        // and y scale of a shape.
        SettingsComposerElementModel.setShapeScale(
            shape,
            sx,
            sy,
            0.25F,
            2.0F
        );
    }

    float composerOffsetX(Object el) {
        return SettingsComposerElementModel.offsetX(el);
    }

    float composerOffsetY(Object el) {
        return SettingsComposerElementModel.offsetY(el);
    }

    void composerSetOffsets(Object el, float ox, float oy) {
        SettingsComposerElementModel.setOffsets(el, ox, oy);
    }

    ElementStyle composerStyle(Object el) {
        return SettingsComposerElementModel.style(el);
    }

    boolean composerHasPreviewColorUsers(LabelComposition comp) {
        return SettingsComposerElementModel.hasPreviewColorUsers(comp);
    }

    void composerRemoveElement(ModConfig cfg, String kind) {
        SettingsComposerElementActions.removeElement(s(), cfg, kind);
    }

    void composerMoveLayer(ModConfig cfg, String kind, int delta) {
        SettingsComposerLayerActions.moveLayer(s(), cfg, kind, delta);
    }

    boolean composerMoveLayerToIndexNoSave(ModConfig cfg, String kind, int targetIdx) {
        return SettingsComposerLayerActions.moveLayerToIndexNoSave(s(), cfg, kind, targetIdx);
    }

    void composerSelectClear() {
        // The primary kind is boxed in a mutable SelectedKind so the static helper can change the
        // selection set and the primary kind together. The new value is then copied back to the
        // screen field, because a String argument alone could not be reassigned.
        SettingsComposerSelectionModel.SelectedKind selectedKind =
                new SettingsComposerSelectionModel.SelectedKind(s().composerSelectedKind);
        SettingsComposerSelectionModel.clear(s().composerSelection, selectedKind);
        s().composerSelectedKind = selectedKind.value;
    }

    void composerSelectSingle(String kind) {
        // Same boxing pattern as composerSelectClear; after the call the screen's primary kind is
        // whatever the helper set.
        SettingsComposerSelectionModel.SelectedKind selectedKind =
                new SettingsComposerSelectionModel.SelectedKind(s().composerSelectedKind);
        SettingsComposerSelectionModel.single(s().composerSelection, selectedKind, kind);
        s().composerSelectedKind = selectedKind.value;
    }

    void composerSelectToggle(String kind) {
        // Toggling can add or remove the kind, so the primary kind is copied back even when the
        // helper changed only the set.
        SettingsComposerSelectionModel.SelectedKind selectedKind =
                new SettingsComposerSelectionModel.SelectedKind(s().composerSelectedKind);
        SettingsComposerSelectionModel.toggle(s().composerSelection, selectedKind, kind);
        s().composerSelectedKind = selectedKind.value;
    }

    boolean composerSelectionContains(String kind) {
        return SettingsComposerSelectionModel.contains(s().composerSelection, kind);
    }

    int composerSelectionSize() {
        return s().composerSelection.size();
    }

    String composerSelectionPrimary() {
        return SettingsComposerSelectionModel.primary(s().composerSelection);
    }

    int[] composerSelectionBounds() {
        // Integer bounds are derived from the float bounds, so both versions always describe the
        // same selection.
        return SettingsComposerSelectionModel.bounds(s().composerSelectionBoundsF());
    }

    float[] composerSelectionBoundsF() {
        // Combines the rectangles of the selected kinds using the float screen-position arrays
        // filled in when elements are laid out.
        return SettingsComposerSelectionModel.boundsF(
            s().composerSelection,
            s().composerElScreenXF,
            s().composerElScreenYF,
            s().composerElScreenWF,
            s().composerElScreenHF
        );
    }

    boolean composerHitGroupHandle(double mouseX, double mouseY) {
        return SettingsComposerTransformModel.hitGroupHandle(s(), mouseX, mouseY);
    }

    void composerBeginGroupDrag(LabelComposition comp, double mouseX, double mouseY) {
        SettingsComposerTransformModel.beginGroupDrag(s(), comp, mouseX, mouseY);
    }

    void composerBeginGroupResize(ModConfig cfg, LabelComposition comp, double mouseX, double mouseY) {
        SettingsComposerTransformModel.beginGroupResize(s(), cfg, comp, mouseX, mouseY);
    }

    int[] composerCanvasInnerRect() {
        return SettingsComposerCanvasViewport.innerRect(s());
    }

    int composerGutterPx() {
        return SettingsComposerCanvasViewport.gutterPx(s());
    }

    float[] composerClampGroupDelta(ModConfig cfg, LabelComposition comp, float[] startOffX, float[] startOffY, float dxWorld, float dyWorld) {
        // Forwards only the starting offsets and the world-space delta; the returned array is the
        // delta the helper allows.
        return SettingsComposerCanvasViewport.clampGroupDelta(s(), startOffX, startOffY, dxWorld, dyWorld);
    }

    void composerClampElementOffsets(ModConfig cfg, LabelComposition comp, String kind) {
        SettingsComposerCanvasViewport.clampElementOffsets(s(), cfg, comp, kind);
    }

    boolean composerCanvasInnerContains(double mouseX, double mouseY) {
        return SettingsComposerCanvasViewport.innerContains(s(), mouseX, mouseY);
    }

    int composerHandleDraw() {
        return SettingsComposerCanvasViewport.handleDraw(s());
    }

    int composerHandleHit() {
        return SettingsComposerCanvasViewport.handleHit(s());
    }

    float composerSnapThreshold() {
        return SettingsComposerCanvasViewport.snapThreshold(s());
    }

    int composerCheckerTileSize(int w, int h) {
        return SettingsComposerCanvasViewport.checkerTileSize(w, h);
    }

    /** Hit-test a layer at screen coords; returns the matching element kind. */
    String composerHitElement(double mouseX, double mouseY, LabelComposition comp) {
        return SettingsComposerHitModel.hitElement(
                mouseX,
                mouseY,
                comp,
                composerKinds(comp),
                s().composerElScreenXF,
                s().composerElScreenYF,
                s().composerElScreenWF,
                s().composerElScreenHF
        );
    }

    /** Hit-test the resize handles of the currently-selected element; -1 when none is hit. */
    int composerHitSelectedHandleIndex(double mouseX, double mouseY) {
        // Returns early when no element is selected; a blank kind counts as no selection.
        if (s().composerSelectedKind == null || s().composerSelectedKind.isBlank()) return -1;
        int idx = s().composerKindIndex(s().composerSelectedKind);
        // A negative index means the kind is unknown. A width or height of zero or less means the
        // element has no screen rectangle, and in either case there are no handles to test.
        if (idx < 0 || s().composerElScreenW[idx] <= 0 || s().composerElScreenH[idx] <= 0) return -1;
        // Handle centers come from the integer screen rectangle of the selected element. They are
        // tested against the radius from composerHandleHit(), which is separate from the drawing
        // size in composerHandleDraw().
        int[] c = SettingsComposerCanvasViewport.handleCenters(
                s(), s().composerElScreenX[idx], s().composerElScreenY[idx], s().composerElScreenW[idx], s().composerElScreenH[idx]);
        return SettingsComposerHitModel.hitHandleIndex(mouseX, mouseY, c, s().composerHandleHit(), null);
    }

    void composerUpdateDrag(ModConfig cfg, LabelComposition comp, double mouseX, double mouseY) {
        SettingsComposerTransformModel.updateDrag(s(), cfg, comp, mouseX, mouseY);
    }

    void composerApplySelectionScaleFromSnapshot(ModConfig cfg, LabelComposition comp, Set<String> selectedKinds,
        float[] startScaleX, float[] startScaleY, float[] startWorldX, float[] startWorldY,
        double centerWorldX, double centerWorldY, float factor
    ) {
        // Scaling starts from the snapshot arrays taken when the gesture began, plus a fixed
        // centre and one factor. Each update is therefore computed from the start state instead of
        // building on earlier frames.
        SettingsComposerTransformModel.applySelectionScaleFromSnapshot(
            s(),
            cfg,
            comp,
            selectedKinds,
            startScaleX,
            startScaleY,
            startWorldX,
            startWorldY,
            centerWorldX,
            centerWorldY,
            factor
        );
    }

    void composerUpdateResize(ModConfig cfg, LabelComposition comp, double mouseX, double mouseY) {
        SettingsComposerTransformModel.updateResize(s(), cfg, comp, mouseX, mouseY);
    }

    String composerKindForIndex(int idx) {
        return SettingsComposerSelectionModel.kindForIndex(idx);
    }

    int[] composerMarqueeRect() {
        return SettingsComposerTransformModel.marqueeRect(s());
    }

    void composerCommitMarquee() {
        SettingsComposerTransformModel.commitMarquee(s());
    }

    void registerStylistLeftScrollWidget(AbstractWidget widget) {
        SettingsScreen screen = s();
        // The helper returns the new content bottom and it is written back to the screen. An int
        // argument cannot be changed by the callee, so without this the scroll range would not
        // grow.
        screen.stylistLeftScrollContentBottom = SettingsStylistLeftScrollModel.registerWidget(
            widget,
            screen.stylistLeftScrollWidgets,
            screen.stylistLeftScrollBaseYByWidget,
            screen.stylistLeftScrollDesiredVisible,
            screen.stylistLeftScrollDesiredActive,
            screen.stylistLeftScrollContentBottom
        );
    }

    void updateStylistLeftScrollPositions() {
        SettingsScreen screen = s();
        // Widgets are placed again from their stored base y values and the current scroll. The HSV
        // square and hue base y values are passed in so those custom-drawn controls move along
        // with the panel.
        SettingsStylistLeftScrollModel.UpdateResult result = SettingsStylistLeftScrollModel.updatePositions(
            screen.stylistLeftScrollWidgets,
            screen.stylistLeftScrollBaseYByWidget,
            screen.stylistLeftScrollDesiredVisible,
            screen.stylistLeftScrollDesiredActive,
            screen.stylistLeftScroll,
            screen.stylistLeftScrollTop,
            screen.stylistLeftScrollBottom,
            screen.stylistLeftScrollContentBottom,
            screen.stylistHsvSquareBaseY,
            screen.stylistHsvHueBaseY
        );
        // The helper may return a scroll value different from the one passed in, so it is stored
        // again along with the moved HSV positions.
        screen.stylistLeftScroll = result.scroll();
        screen.stylistHsvSquareY = result.hsvSquareY();
        screen.stylistHsvHueY = result.hsvHueY();
    }

    boolean isMouseOverStylistLeftPanel(double mouseX, double mouseY) {
        // Both panel hover checks pass the same padding arguments, so the stylist and props panels
        // react to the pointer near their edges in the same way.
        return SettingsComposerPanelGeometry.paddedPanelContains(
            s().stylistLeftX,
            s().stylistLeftY,
            s().stylistLeftW,
            s().stylistLeftH,
            6,
            6,
            0,
            mouseX,
            mouseY
        );
    }

    boolean isMouseOverComposerPropsPanel(double mouseX, double mouseY) {
        return SettingsComposerPanelGeometry.paddedPanelContains(
            s().composerPropsPanelX,
            s().composerPropsPanelY,
            s().composerPropsPanelW,
            s().composerPropsPanelH,
            6,
            6,
            0,
            mouseX,
            mouseY
        );
    }

    void renderWaypointLabelStylistPanels(GuiGraphics g, int mouseX, int mouseY) {
        SettingsStylistRenderCoordinator.renderWaypointLabelStylistPanels(s(), g, mouseX, mouseY);
    }

    void renderComposerPropsWidgets(GuiGraphics g, int mouseX, int mouseY, float a) {
        SettingsStylistRenderCoordinator.renderComposerPropsWidgets(s(), g, mouseX, mouseY, a);
    }

    void composerConfigurePreviewWaypoint(ModConfig cfg, LabelComposition comp) {
        // Fills in the shared stylistPreviewWaypoint from the config, the composition, the
        // detached waypoint and the active preset. composerLayout depends on this having been done
        // first.
        SettingsComposerPreviewModel.configurePreviewWaypoint(
            s().stylistPreviewWaypoint,
            s().detachedStylistWaypoint,
            cfg,
            comp,
            s().activeLabelPreset
        );
    }

    /** In-world distance the composer preview label is rendered at. */
    int composerPreviewDistanceBlocks() {
        // The distance comes from an index into STYLIST_PREVIEW_DISTANCES, along with the detached
        // waypoint and the client, so that index should stay within that array's range.
        return SettingsComposerPreviewModel.previewDistanceBlocks(
            s().detachedStylistWaypoint,
            s().minecraft,
            s().composerPreviewDistIdx,
            SettingsScreen.STYLIST_PREVIEW_DISTANCES
        );
    }

    int composerKindIndex(String kind) {
        return SettingsComposerSelectionModel.index(kind);
    }

    Identifier composerLayerIcon(String kind) {
        // Handles four kinds and returns null for any other string. A null kind throws
        // NullPointerException, because a switch on a String rejects null.
        return switch (kind) {
            case "icon" -> SettingsScreen.LAYER_PINPOINT_ICON;
            case "text" -> SettingsScreen.LAYER_TEXT_ICON;
            case "distance" -> SettingsScreen.LAYER_DISTANCE_ICON;
            case "shape" -> SettingsScreen.LAYER_SHAPE_ICON;
            default -> null;
        };
    }

    LabelCompositionRenderer.CompositionLayout composerLayout(ModConfig cfg, LabelComposition comp) {
        // Returns null when the config, the composition or the font is missing, so callers must
        // handle a missing layout.
        if (cfg == null || comp == null || s().font == null) return null;
        // This must run before layout, because the layout reads stylistPreviewWaypoint and that
        // waypoint is only updated here.
        s().composerConfigurePreviewWaypoint(cfg, comp);
        // The preview distance is passed into the layout, so changing the distance index changes
        // the layout the canvas produces.
        int previewDistance = s().composerPreviewDistanceBlocks();
        return SettingsComposerCanvasModel.layout(s().font, cfg, comp, s().stylistPreviewWaypoint, previewDistance);
    }
}
