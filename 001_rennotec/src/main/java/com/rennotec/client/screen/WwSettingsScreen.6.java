package com.rennotec.client.screen;
import com.rennotec.client.WwConfig;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.rennoTecClient;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_304;
import net.minecraft.class_342;
import net.minecraft.class_3675;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class WwSettingsScreen extends class_437 implements PresetLibraryScreen.PresetLibraryParent {

    /**
     * Entry for a composer context menu: a label, whether it is marked destructive, whether it can
     * be chosen, and what runs when it is picked.
     */
    @Environment(EnvType.CLIENT)
    private static final class ComposerContextAction {
        final String label;
        final boolean destructive;
        final boolean enabled;
        final Runnable action;
        ComposerContextAction(String label, boolean destructive, boolean enabled, Runnable action) {
            this.label = label;
            this.destructive = destructive;
            this.enabled = enabled;
            this.action = action;
        }
    }


    @Environment(EnvType.CLIENT)
    private enum Page {
        GENERAL("General"),
        KEYBINDS("Keybinds"),
        WAYPOINTS_LABEL_STYLIST("Waypoint Presets"),
        WAYPOINTS("Defaults"),
        DEFAULTS("Defaults"),
        DEFAULTS_SINGLE("Single"),
        DEFAULTS_CLUMP("Clumps"),
        DEFAULTS_GROUP("Groups"),
        QUICK_SETTINGS("Quick Settings"),
        TEMPLATES("Templates"),
        HOPLITE("Hoplite"),
        HOPLITE_EXTRAS("Extras"),
        IMPORT("Import / Export"),
        WORLD_MAP("World Map");

        final String label;
        Page(String label) {
            this.label = label;
        }
    }

    /**
     * A section header. A non-null targetPage makes the header a link that clears search and opens
     * that page.
     */
    @Environment(EnvType.CLIENT)
    private record Header(int y, String text, Page targetPage, int color) {
    }

    private Page page = Page.GENERAL;
    private final List<SidebarRow> sidebarRows = new ArrayList<>();
    private final List<TabStripRow> tabStripRows = new ArrayList<>();
    private final List<TabStripRow> secondaryTabStripRows = new ArrayList<>();
    private PillGroup pillPressGroup = PillGroup.NONE;
    private int pillPressHoverIdx = -1;

    private float screenScale = 1.0f;
    private class_304 editingKeyMapping;

    private int templatesSelectedIdx = -1;
    private boolean templatesContextMenuOpen;

    private boolean templatesDragActive;
    private boolean templatesDragMoved;
    private int templatesDragStartIdx;
    private int templatesDragLastIdx;
    private double templatesDragStartY;

    private boolean stylistHsvDragSv;
    private boolean stylistHsvDragHue;

    /**
     * An empty string means no kind is selected; it is reset to "" together with
     * composerSelection.
     */
    private String composerSelectedKind = "";

    /**
     * A LinkedHashSet keeps the selected kinds in insertion order and holds each kind once.
     */
    private final LinkedHashSet<String> composerSelection = new LinkedHashSet<>();

    private boolean composerSelectionNeedsInitOnRelease;

    private boolean composerResizeActive;
    private int composerResizeHandleIdx = -1;
    private double composerResizeStartDistance;
    private float composerResizeStartScale;
    private float composerResizeStartScaleY;

    private float composerResizeStartHalfW;
    private float composerResizeStartHalfH;

    /**
     * Snapshots taken when a resize starts, one slot per element kind, indexed by
     * composerKindIndex and filled for i = 0..3.
     */
    private final float[] composerResizeStartScaleMulti = new float[4];

    private final float[] composerResizeStartScaleMultiY = new float[4];

    private final float[] composerResizeStartOffX = new float[4];
    private final float[] composerResizeStartOffY = new float[4];

    private final float[] composerResizeStartWorldX = new float[4];
    private final float[] composerResizeStartWorldY = new float[4];

    private double composerResizeCenterX;
    private double composerResizeCenterY;

    private double composerResizeOutX;
    private double composerResizeOutY;

    private double composerResizeStartProj;

    private double composerResizeStartCenterWorldX;
    private double composerResizeStartCenterWorldY;

    private boolean composerMarqueeActive;

    private boolean composerMarqueeAdditive;
    private double composerMarqueeStartX;
    private double composerMarqueeStartY;
    private double composerMarqueeCurX;
    private double composerMarqueeCurY;

    private final LinkedHashSet<String> composerMarqueeBaseline = new LinkedHashSet<>();

    private boolean composerLayerDragActive;

    private String composerLayerDragKind = "";
    private double composerLayerDragStartY;

    private double composerLayerDragCurY;

    private double composerLayerDragAnchorOffY;

    private boolean composerLayerDragMoved;

    private boolean composerPresetRenameActive = false;
    private class_342 composerPresetRenameBox = null;

    private float composerCanvasZoom = 1.0f;
    private float composerCanvasPanX = 0f;
    private float composerCanvasPanY = 0f;
    private boolean composerPanActive;
    private double composerPanStartMx, composerPanStartMy;
    private float composerPanStartX, composerPanStartY;

    private boolean composerLabelHeightDragActive;
    private double composerLabelHeightDragStartY;
    private float composerLabelHeightDragStartValue;

    private boolean composerPreviewColorPickerOpen = false;
    /**
     * Zoom badge bounds as x, y, width, height in scaled coordinates. A width of 0 disables every
     * badge hit test below.
     */
    private final int[] composerZoomBadgeRect = new int[4];

    private int composerRowH = 20;

    private int composerLayersPanelX, composerLayersPanelY, composerLayersPanelW;

    private PresetLibraryScreen embeddedPresetLibrary;

    private boolean embeddedPresetMouseActive;

    private final float[] composerElScreenXF = new float[4];
    private final float[] composerElScreenYF = new float[4];
    private final float[] composerElScreenWF = new float[4];
    private final float[] composerElScreenHF = new float[4];

    // Routes a mouse press, in screen-scaled coordinates, to the first area that handles it.
    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        if (event == null)
            return false;

        // Every hit test below works in unscaled layout space. For example, 300 with screenScale
        // 1.5 becomes 200. A screenScale of 0 would give infinite or NaN coordinates.
        class_11909 scaled = new class_11909(event.comp_4798() / screenScale, event.comp_4799() / screenScale,
                event.comp_4800());

        // The embedded preset library is tested first, so it takes the press even while a menu,
        // rename or keybind capture is pending.
        if (embeddedPresetLibraryHit(scaled.comp_4798(), scaled.comp_4799())) {
            embeddedPresetMouseActive = true;
            return embeddedPresetLibrary.method_25402(scaled, doubleClick);
        }

        // An open preview colour picker absorbs a method_74245() == 0 press outside itself. The
        // picker closes and nothing beneath it is activated.
        if (scaled.method_74245() == 0 && page == Page.WAYPOINTS_LABEL_STYLIST && composerPreviewColorPickerOpen
                && !composerPreviewColorHit(scaled.comp_4798(), scaled.comp_4799())) {
            composerClosePreviewColorPicker();
            return true;
        }

        if (scaled.method_74245() == 0 && !isSearchActive() && page == Page.WAYPOINTS_LABEL_STYLIST
                && composerUnfocusActiveFieldIfClickOutside(scaled.comp_4798(), scaled.comp_4799()))
            return true;

        // Unlike the composer field check above, unfocusing an inline slider never consumes the
        // press, so handling continues.
        if (scaled.method_74245() == 0)
            unfocusActiveInlineSliderIfClickOutside(scaled.comp_4798(), scaled.comp_4799());

        // A press outside the rename box ends the rename but still falls through, so the same
        // press can hit whatever lies under it.
        if (composerPresetRenameActive && composerPresetRenameBox != null) {
            class_342 box = composerPresetRenameBox;
            double mx = scaled.comp_4798();
            double my = scaled.comp_4799();
            boolean overBox = mx >= box.method_46426() && mx <= box.method_46426() + box.method_25368()
                    && my >= box.method_46427() && my <= box.method_46427() + box.method_25364();
            if (!overBox)
                composerExitPresetRename(true);
        }

        // While a key mapping is being edited, any press becomes its binding and is consumed. This
        // comes before dropdowns and page handlers, so one press cannot both bind and click a
        // control.
        if (editingKeyMapping != null) {
            completeKeybindCapture(class_3675.class_307.field_1672.method_1447(scaled.method_74245()));
            return true;
        }

        if (GlassyDropdown.handleGlobalClick(scaled))
            return true;

        // With the composer context menu open, a press either picks an entry or closes the menu. A
        // press on the zoom badge only closes it, so the zoom menu does not reopen at once. Any
        // other press goes on to its normal target.
        if (page == Page.WAYPOINTS_LABEL_STYLIST
                && composerContextMenuActive()) {
            if (scaled.method_74245() == 0) {
                if (handleComposerContextMenuClick(scaled.comp_4798(), scaled.comp_4799()))
                    return true;

                boolean overBadge = composerZoomBadgeRect[2] > 0
                        && scaled.comp_4798() >= composerZoomBadgeRect[0]
                        && scaled.comp_4798() <= composerZoomBadgeRect[0] + composerZoomBadgeRect[2]
                        && scaled.comp_4799() >= composerZoomBadgeRect[1]
                        && scaled.comp_4799() <= composerZoomBadgeRect[1] + composerZoomBadgeRect[3];
                closeComposerContextMenu();
                if (overBadge)
                    return true;
            } else {
                closeComposerContextMenu();
            }
        }

        // For method_74245() == 1, an element that is already selected keeps the whole selection,
        // so a menu can act on several elements. Otherwise the element becomes the only selection.
        // An empty canvas spot opens the canvas menu instead.
        if (!isSearchActive() && page == Page.WAYPOINTS_LABEL_STYLIST
                && scaled.method_74245() == 1) {
            WwConfig cfg = rennoTecClient.getConfig();
            LabelComposition comp = cfg != null ? cfg.defaultLabelComposition : null;
            if (cfg != null && comp != null) {
                if (composerIsOverLayerPanel(scaled.comp_4798(), scaled.comp_4799())) {
                    int idx = composerLayerIndexAt(scaled.comp_4799());
                    String kind = composerLayerKindAtRow(comp, idx);
                    if (!kind.isEmpty()) {
                        if (!composerSelectionContains(kind))
                            composerSelectSingle(kind);
                        openComposerContextMenu((int) scaled.comp_4798(), (int) scaled.comp_4799(), composerBuildLayerContextMenu(cfg, comp, kind));
                        method_25426();
                        return true;
                    }
                }
                if (composerCanvasContains(scaled.comp_4798(), scaled.comp_4799())) {
                    composerComputeElementRects(cfg, comp);
                    String hit = composerHitElement(scaled.comp_4798(), scaled.comp_4799(), comp);
                    if (!hit.isEmpty()) {
                        if (!composerSelectionContains(hit))
                            composerSelectSingle(hit);
                        openComposerContextMenu((int) scaled.comp_4798(), (int) scaled.comp_4799(), composerBuildLayerContextMenu(cfg, comp, hit));
                        method_25426();
                        return true;
                    }
                    openComposerContextMenu((int) scaled.comp_4798(), (int) scaled.comp_4799(), composerBuildCanvasContextMenu(cfg, comp));
                    return true;
                }
            }
        }

        // Panning stores the starting mouse position and pan offset, so movement is measured from
        // the press rather than added up frame by frame.
        if (!isSearchActive() && page == Page.WAYPOINTS_LABEL_STYLIST
                && scaled.method_74245() == 2) {
            WwConfig cfg = rennoTecClient.getConfig();
            if (cfg != null && cfg.defaultLabelComposition != null
                    && composerCanvasInnerContains(scaled.comp_4798(), scaled.comp_4799())) {
                closeComposerContextMenu();
                composerPanActive = true;
                composerPanStartMx = scaled.comp_4798();
                composerPanStartMy = scaled.comp_4799();
                composerPanStartX = composerCanvasPanX;
                composerPanStartY = composerCanvasPanY;
                return true;
            }
        }

        if (!isSearchActive() && page == Page.WAYPOINTS_LABEL_STYLIST
                && scaled.method_74245() == 0
                && composerZoomBadgeRect[2] > 0
                && scaled.comp_4798() >= composerZoomBadgeRect[0]
                && scaled.comp_4798() <= composerZoomBadgeRect[0] + composerZoomBadgeRect[2]
                && scaled.comp_4799() >= composerZoomBadgeRect[1]
                && scaled.comp_4799() <= composerZoomBadgeRect[1] + composerZoomBadgeRect[3]) {
            // A double press resets the view. A press while a menu is open only closes it, so the
            // badge toggles its menu.
            if (doubleClick) {
                composerResetCanvasView();
                closeComposerContextMenu();
                return true;
            }
            if (composerContextMenuActive()) {
                closeComposerContextMenu();
                return true;
            }
            List<ComposerContextAction> zoomActions = new ArrayList<>();
            float[] presets = {0.25f, 0.5f, 0.75f, 1.0f, 1.5f, 2.0f, 3.0f, 4.0f};
            for (float p : presets) {
                // The entry matching the current zoom within 0.005 gets a bullet. The others are
                // padded to line up, e.g. "• 100%" and "   25%". Each lambda captures its own p.
                String prefix = Math.abs(composerCanvasZoom - p) < 0.005f ? "• " : "   ";
                zoomActions.add(new ComposerContextAction(
                        prefix + Math.round(p * 100) + "%", false, true,
                        () -> composerCanvasZoom = p));
            }
            // The zoom menu opens 2 px below the badge's bottom edge.
            openComposerContextMenu(
                    composerZoomBadgeRect[0],
                    composerZoomBadgeRect[1] + composerZoomBadgeRect[3] + 2,
                    zoomActions);
            return true;
        }

        if (!isSearchActive() && page == Page.WAYPOINTS_LABEL_STYLIST
                && scaled.method_74245() == 0
                && composerIsOverLayerPanel(scaled.comp_4798(), scaled.comp_4799())) {
            WwConfig cfg = rennoTecClient.getConfig();
            LabelComposition comp = cfg != null ? cfg.defaultLabelComposition : null;
            if (cfg != null && comp != null) {
                // Toggling block render also clears the whole selection.
                if (composerBlockRenderRowContains(comp, scaled.comp_4798(), scaled.comp_4799())) {
                    composerSetBlockRender(!composerCurrentBlockRender());
                    composerSelection.clear();
                    composerSelectedKind = "";
                    method_25426();
                    return true;
                }
                int displayIdx = composerLayerIndexAt(scaled.comp_4799());
                String kind = composerLayerKindAtRow(comp, displayIdx);
                if (!kind.isEmpty()) {
                    // Visibility checkbox geometry: 14 px wide, ending 8 px left of rowRight, with
                    // 4 px of slack on each side. For example, panel x 100 and w 200 give rowRight
                    // 298, checkX 276 and a hit range of 272..294.
                    final int layerRowH = Math.max(26, composerRowH + 6);
                    final int layerRowGap = 8;
                    int rowRight = composerLayersPanelX + composerLayersPanelW - 2;
                    int checkSize = 14;
                    int checkX = rowRight - checkSize - 8;
                    boolean inCheck = scaled.comp_4798() >= checkX - 4 && scaled.comp_4798() <= checkX + checkSize + 4;
                    if (inCheck) {
                        composerToggleVisibilityPreserveY(cfg, comp, kind);
                        method_25426();
                        return true;
                    }
                    if (isShiftDown()) {
                        composerSelectToggle(kind);
                    } else {
                        composerSelectSingle(kind);
                    }
                    // The press only arms a layer drag. Active and moved both stay false here.
                    composerLayerDragKind = kind;
                    composerLayerDragStartY = scaled.comp_4799();
                    composerLayerDragCurY = scaled.comp_4799();
                    // Rows start 30 px below the panel top, each row height plus an 8 px gap
                    // apart. With composerRowH 20 the row height is max(26, 26) = 26, so row 2
                    // starts 30 + 2 × 34 = 98 px down. The anchor offset keeps the grabbed point
                    // fixed within the row.
                    int rowTop = composerLayersPanelY + 30 + displayIdx * (layerRowH + layerRowGap);
                    composerLayerDragAnchorOffY = scaled.comp_4799() - rowTop;
                    composerLayerDragMoved = false;
                    composerLayerDragActive = false;
                    method_25426();
                    return true;
                }
            }
        }

        if (!isSearchActive() && page == Page.WAYPOINTS_LABEL_STYLIST
                && scaled.method_74245() == 0) {
            WwConfig cfg = rennoTecClient.getConfig();
            boolean colorEditable = cfg != null && cfg.defaultLabelComposition != null
                    && composerHasPreviewColorUsers(cfg.defaultLabelComposition);
            // Hits on the SV square and hue bar are consumed even when the colour cannot be
            // edited, so they never fall through to the canvas. Dragging starts only when some
            // element uses the preview colour.
            if (stylistHitSv(scaled.comp_4798(), scaled.comp_4799())) {
                GlassyDropdown.closeAnyMenu();
                if (colorEditable) {
                    stylistHsvDragSv = true;
                    stylistUpdateSv(scaled.comp_4798(), scaled.comp_4799());
                }
                return true;
            }
            if (stylistHitHue(scaled.comp_4798(), scaled.comp_4799())) {
                GlassyDropdown.closeAnyMenu();
                if (colorEditable) {
                    stylistHsvDragHue = true;
                    stylistUpdateHue(scaled.comp_4799());
                }
                return true;
            }
        }

        if (scaled.method_74245() == 0) {

            // Row actions, search results, header links, sidebar rows and tabs come before canvas
            // handling. Each one cancels any keybind capture first.
            RowActionTarget rowActionTarget = findRowActionTargetAt((int) scaled.comp_4798(), (int) scaled.comp_4799());
            if (rowActionTarget != null && rowActionTarget.action() != null) {
                cancelKeybindCapture(false);
                rowActionTarget.action().run();
                return true;
            }

            SearchJumpTarget searchTarget = findSearchJumpTargetAt((int) scaled.comp_4798(), (int) scaled.comp_4799());
            if (searchTarget != null) {
                cancelKeybindCapture(false);
                openSearchResult(new SearchEntry(searchTarget.page(), searchTarget.section(), searchTarget.label(), "", 0));
                return true;
            }

            Header headerLink = findClickableHeaderAt((int) scaled.comp_4798(), (int) scaled.comp_4799());
            if (headerLink != null && headerLink.targetPage() != null) {
                cancelKeybindCapture(false);
                clearSearchAndOpenPage(headerLink.targetPage());
                return true;
            }

            for (int i = 0; i < sidebarRows.size(); i++) {
                SidebarRow row = sidebarRows.get(i);
                if (scaled.comp_4798() >= row.x && scaled.comp_4798() <= row.x + row.w
                        && scaled.comp_4799() >= row.y && scaled.comp_4799() <= row.y + row.h) {
                    GlassyDropdown.closeAnyMenu();
                    closeTemplatesContextMenu();
                    cancelKeybindCapture(false);
                    // A sidebar or tab press only records the pill group and index. This method
                    // does not change the page.
                    pillPressGroup = PillGroup.SIDEBAR;
                    pillPressHoverIdx = i;
                    return true;
                }
            }
            for (int primaryIdx = 0; primaryIdx < tabStripRows.size(); primaryIdx++) {
                TabStripRow tab = tabStripRows.get(primaryIdx);
                if (scaled.comp_4798() >= tab.x && scaled.comp_4798() <= tab.x + tab.w
                        && scaled.comp_4799() >= tab.y && scaled.comp_4799() <= tab.y + tab.h) {
                    GlassyDropdown.closeAnyMenu();
                    closeTemplatesContextMenu();
                    cancelKeybindCapture(false);
                    pillPressGroup = PillGroup.PRIMARY_TAB;
                    pillPressHoverIdx = primaryIdx;
                    return true;
                }
            }
            for (int secondaryIdx = 0; secondaryIdx < secondaryTabStripRows.size(); secondaryIdx++) {
                TabStripRow tab = secondaryTabStripRows.get(secondaryIdx);
                if (scaled.comp_4798() >= tab.x && scaled.comp_4798() <= tab.x + tab.w
                        && scaled.comp_4799() >= tab.y && scaled.comp_4799() <= tab.y + tab.h) {
                    GlassyDropdown.closeAnyMenu();
                    closeTemplatesContextMenu();
                    cancelKeybindCapture(false);
                    pillPressGroup = PillGroup.SECONDARY_TAB;
                    pillPressHoverIdx = secondaryIdx;
                    return true;
                }
            }
        }

        // Canvas gestures are tried in a fixed order: label-height guide, group handle,
        // single-element handle, then marquee or element drag. Each editing gesture opens an undo
        // transaction before any value changes.
        if (!isSearchActive() && page == Page.WAYPOINTS_LABEL_STYLIST
                && scaled.method_74245() == 0) {
            WwConfig cfg = rennoTecClient.getConfig();
            if (cfg != null && cfg.defaultLabelComposition != null
                    && composerCanvasContains(scaled.comp_4798(), scaled.comp_4799())) {

                LabelComposition comp = cfg.defaultLabelComposition;
                composerComputeElementRects(cfg, comp);
                boolean shift = isShiftDown();
                String prehit = composerHitElement(scaled.comp_4798(), scaled.comp_4799(), comp);
                // The height guide is taken only when no element lies under the cursor, so
                // elements drawn over the guide win.
                if (prehit.isEmpty() && composerHitLabelHeightGuide(cfg, scaled.comp_4798(), scaled.comp_4799())) {
                    composerBeginUndoTransaction(cfg);
                    composerLabelHeightDragActive = true;
                    composerLabelHeightDragStartY = scaled.comp_4799();
                    composerLabelHeightDragStartValue = cfg.labelEyeOffset;
                    return true;
                }
                // Group handles need two or more selected elements, and single handles need
                // exactly one, so the two never compete.
                if (composerSelectionSize() >= 2
                        && composerHitGroupHandle(scaled.comp_4798(), scaled.comp_4799())) {
                    composerBeginUndoTransaction(cfg);
                    composerBeginGroupResize(cfg, comp, scaled.comp_4798(), scaled.comp_4799());
                    return true;
                }
                if (composerSelectionSize() == 1) {
                    String primary = composerSelectionPrimary();
                    Object primaryEl = composerElementForKind(comp, primary);
                    int handleIdx = composerHitSelectedHandleIndex(scaled.comp_4798(), scaled.comp_4799());
                    if (primaryEl != null && handleIdx >= 0) {
                        composerBeginUndoTransaction(cfg);
                        composerResizeActive = true;
                        composerResizeHandleIdx = handleIdx;
                        composerResizeStartScale = composerElementScale(primaryEl);
                        composerResizeStartScaleY = composerElementScaleY(primaryEl);
                        // The snapshot arrays have 4 slots, so composerKindIndex must return 0..3
                        // for the primary kind.
                        int idx = composerKindIndex(primary);
                        double centerX = composerElScreenXF[idx] + composerElScreenWF[idx] / 2.0;
                        double centerY = composerElScreenYF[idx] + composerElScreenHF[idx] / 2.0;
                        // The distance is clamped to at least 6 px, so a press near the centre
                        // does not make a tiny divisor. For example, a press 3, 4 px from the
                        // centre gives hypot 5, clamped to 6, so the out vector is (0.5, 0.667)
                        // rather than a unit vector.
                        double startR = Math.max(6.0, Math.hypot(
                                scaled.comp_4798() - centerX,
                                scaled.comp_4799() - centerY));
                        composerResizeStartDistance = startR;
                        composerResizeCenterX = centerX;
                        composerResizeCenterY = centerY;
                        composerResizeOutX = (scaled.comp_4798() - centerX) / startR;
                        composerResizeOutY = (scaled.comp_4799() - centerY) / startR;
                        composerResizeStartProj = startR;
                        composerResizeStartHalfW = composerElScreenWF[idx] * 0.5f;
                        composerResizeStartHalfH = composerElScreenHF[idx] * 0.5f;
                        // The preview scale is floored at 0.01 before dividing, so the
                        // world-centre conversion never divides by zero.
                        float previewScale = Math.max(0.01f, composerPreviewScale(cfg));
                        composerResizeStartCenterWorldX = (centerX - composerCanvasViewCenterX()) / previewScale;
                        composerResizeStartCenterWorldY = (centerY - composerCanvasViewCenterY(cfg)) / previewScale;
                        Map<String, Float> startNatY = composerNaturalYWorld(cfg, comp);
                        // All four elements are snapshotted, not only the primary one. A missing
                        // element counts as scale 1 and offset 0. World Y is natural Y (0 if
                        // absent) plus the group offset plus the element's own offset.
                        for (int i = 0; i < 4; i++) {
                            String kindK = composerKindForIndex(i);
                            Object elK = composerElementForKind(comp, kindK);
                            composerResizeStartScaleMulti[i] = elK != null ? composerElementScale(elK) : 1f;
                            composerResizeStartScaleMultiY[i] = elK != null ? composerElementScaleY(elK) : 1f;
                            composerResizeStartOffX[i] = elK != null ? composerOffsetX(elK) : 0f;
                            composerResizeStartOffY[i] = elK != null ? composerOffsetY(elK) : 0f;
                            Float natY = startNatY.get(kindK);
                            composerResizeStartWorldX[i] = comp.groupOffsetX + composerResizeStartOffX[i];
                            composerResizeStartWorldY[i] = (natY != null ? natY : 0f) + comp.groupOffsetY + composerResizeStartOffY[i];
                        }
                        return true;
                    }
                }

                String hit = composerHitElement(scaled.comp_4798(), scaled.comp_4799(), comp);
                // Shift keeps the current selection as the marquee baseline. Without shift, the
                // selection is cleared at once and flagged for setup on release.
                if (hit.isEmpty()) {
                    composerMarqueeActive = true;
                    composerMarqueeAdditive = shift;
                    composerMarqueeStartX = scaled.comp_4798();
                    composerMarqueeStartY = scaled.comp_4799();
                    composerMarqueeCurX = scaled.comp_4798();
                    composerMarqueeCurY = scaled.comp_4799();
                    composerMarqueeBaseline.clear();
                    if (shift)
                        composerMarqueeBaseline.addAll(composerSelection);
                    if (!shift && !composerSelection.isEmpty()) {
                        composerSelectClear();
                        composerSelectionNeedsInitOnRelease = true;
                    }
                    return true;
                }

                // Shift toggles the hit element. A plain press on an element that is already
                // selected keeps the multi-selection so the group can be dragged.
                boolean selectionChanged = false;
                if (shift) {
                    composerSelectToggle(hit);
                    selectionChanged = true;
                } else if (!composerSelectionContains(hit)) {
                    composerSelectSingle(hit);
                    selectionChanged = true;
                }
                // Checked after the toggle, so a shift press that deselects the element starts no
                // drag.
                if (composerSelectionContains(hit)) {
                    composerBeginUndoTransaction(cfg);
                    composerBeginGroupDrag(comp, scaled.comp_4798(), scaled.comp_4799());
                }
                if (selectionChanged)
                    composerSelectionNeedsInitOnRelease = true;
                return true;
            }
        }

        if (page == Page.TEMPLATES) {
            // A press outside the templates context menu closes it and continues, so it still
            // reaches the list below.
            if (templatesContextMenuOpen && scaled.method_74245() == 0) {
                if (handleTemplatesContextMenuClick(scaled.comp_4798(), scaled.comp_4799())) {
                    return true;
                }
                if (!isMouseOverTemplatesContextMenu(scaled.comp_4798(), scaled.comp_4799())) {
                    closeTemplatesContextMenu();
                }
            }

            // Over the list, a method_74245() == 1 press is always consumed, even on empty space
            // where no menu opens.
            if (scaled.method_74245() == 1 && isMouseOverTemplatesList(scaled.comp_4798(), scaled.comp_4799())) {
                int idx = templatesIndexAt(scaled.comp_4798(), scaled.comp_4799());
                if (idx >= 0) {
                    templatesSelectedIdx = idx;
                    method_25426();
                    openTemplatesContextMenu((int) scaled.comp_4798(), (int) scaled.comp_4799());
                }
                return true;
            }

            if (scaled.method_74245() == 0 && isMouseOverTemplatesList(scaled.comp_4798(), scaled.comp_4799())) {
                closeTemplatesContextMenu();
                int idx = templatesIndexAt(scaled.comp_4798(), scaled.comp_4799());
                if (idx >= 0) {
                    templatesSelectedIdx = idx;

                    // A double press edits the group. A single press only arms a reorder drag from
                    // this index.
                    if (doubleClick) {
                        editSelectedTemplateGroup();
                        return true;
                    }

                    templatesDragActive = true;
                    templatesDragMoved = false;
                    templatesDragStartIdx = idx;
                    templatesDragLastIdx = idx;
                    templatesDragStartY = scaled.comp_4799();
                    method_25426();
                    return true;
                }
                return true;
            }
        }

        // Presses that nothing above handled go to the default screen handling. Scrollable widgets
        // are switched off when the press is outside them.
        return runWithScrollableWidgetsDisabledIfOutside(scaled.comp_4799(), () -> super.method_25402(scaled, doubleClick));
    }

}
