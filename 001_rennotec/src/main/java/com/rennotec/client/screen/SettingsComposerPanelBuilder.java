/*
 * Rebuilds the label composer page. It resets the screen's composer fields, makes sure the config
 * has a default composition, draws a preset bar that depends on the stylist mode, and splits the
 * remaining height into layer, canvas and properties panels through SettingsComposerPanelGeometry.
 * It then adds property controls that depend on the selection: global controls when nothing is
 * selected, multi-selection controls for two or more kinds, and per-element controls for one kind.
 * In search-indexing mode it only builds the search index and returns before any layout.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.LabelCompositions;

final class SettingsComposerPanelBuilder {
    private SettingsComposerPanelBuilder() {}

    static void buildLabelComposerPage(SettingsScreen screen, int startY, int rowH, int rowGap) {
        ModConfig cfg = WaypointsClient.getConfig();
        // These fields are cleared first, so controls from a previous build do not carry over into
        // a build that does not set them again.
        screen.composerPropsTitle = "";
        screen.composerPropsTitleIcon = null;
        screen.composerPresetResetButton = null;
        screen.composerApplyPresetButton = null;
        screen.composerRowH = rowH;
        screen.composerRowGap = rowGap;
        // Search indexing skips the config checks and the whole layout. It returns after the row
        // sizes have been recorded.
        if (screen.searchIndexingMode) {
            screen.buildLabelComposerSearchIndex();
            return;
        }
        if (cfg == null) return;
        cfg.ensureLabelComposition();
        // The composition can still be null after ensureLabelComposition, and in that case the
        // built-in default is installed.
        if (cfg.defaultLabelComposition == null) {
            cfg.defaultLabelComposition = LabelCompositions.defaultComposition();
        }

        SettingsStylistPreviewColorController.restoreFromConfig(screen, cfg);
        // Missing elements are filled in before the selection is checked, so the selection is
        // checked against the full set of elements.
        screen.composerEnsureAllElements(cfg);
        LabelComposition comp = cfg.defaultLabelComposition;
        screen.composerEnsureSelection(comp);

        int outerX = screen.panelLeft + 10;
        // The outer area is inset 10 pixels on each side and is never narrower than 1 pixel.
        int outerW = Math.max(1, screen.panelRight - screen.panelLeft - 20);
        int outerGap = 12;
        int presetBarY = startY;
        int areaY;
        // The special stylist has no preset bar, so its panels start 10 pixels below startY. The
        // other modes reserve a bar of height max(18, rowH) plus a 10-pixel gap. With rowH 20,
        // that puts areaY at startY + 30.
        if (screen.specialStylistActive()) {
            areaY = startY + 10;
        } else if (screen.detachedStylistActive()) {
            HopliteAppearanceScreen.Kind specialKind = screen.detachedSpecialWaypointKind();
            if (specialKind != null) {
                SettingsComposerPresetActions.buildSpecialLabelPresetBar(screen, specialKind,
                        outerX, presetBarY, outerW, Math.max(18, rowH));
            } else {
                SettingsComposerPresetActions.buildDetachedLabelPresetBar(screen, cfg,
                        outerX, presetBarY, outerW, Math.max(18, rowH));
            }
            areaY = startY + Math.max(18, rowH) + 10;
        } else {
            SettingsComposerPresetActions.buildLabelPresetBar(screen, cfg, outerX, presetBarY,
                    outerW, Math.max(18, rowH));
            areaY = startY + Math.max(18, rowH) + 10;
        }
        // The panels are at least 120 pixels tall, even when that runs below contentBottom.
        int areaH = Math.max(120, screen.contentBottom - areaY);

        SettingsComposerPanelGeometry.PanelLayout layout = SettingsComposerPanelGeometry.composerPanels(
                outerX, outerW, areaY, areaH, outerGap, rowH);

        screen.composerPalettePanelX = outerX;
        screen.composerPalettePanelY = areaY;
        // The palette panel is collapsed to zero size: its position is set but it takes no space.
        screen.composerPalettePanelW = 0;
        screen.composerPalettePanelH = 0;

        screen.composerLayersPanelX = layout.layersX();
        screen.composerLayersPanelY = layout.layersY();
        screen.composerLayersPanelW = layout.layersW();
        screen.composerLayersPanelH = layout.layersH();

        screen.composerCanvasX = layout.canvasX();
        screen.composerCanvasY = layout.canvasY();
        screen.composerCanvasW = layout.canvasW();
        screen.composerCanvasH = layout.canvasH();

        screen.composerPropsPanelX = layout.propsX();
        screen.composerPropsPanelY = layout.propsY();
        screen.composerPropsPanelW = layout.propsW();
        screen.composerPropsPanelH = layout.propsH();

        screen.composerPropsScrollTop = layout.propsScrollTop();
        screen.composerPropsScrollBottom = layout.propsScrollBottom();
        // The scroll content bottom starts equal to the top, meaning no content has been laid out
        // yet.
        screen.composerPropsScrollContentBottom = screen.composerPropsScrollTop;

        // The preview colour rectangles are reset to zero size before any controls are added.
        screen.composerSetRect(screen.composerPreviewColorSwatchRect, 0, 0, 0, 0);
        screen.composerSetRect(screen.composerPreviewColorHexRect, 0, 0, 0, 0);
        screen.composerSetRect(screen.composerPreviewColorOverlayRect, 0, 0, 0, 0);

        int chkH = Math.max(16, screen.composerRowH);
        // Resets the preview distance index to 1 on every rebuild.
        screen.composerPreviewDistIdx = 1;
        // Property controls start 28 pixels below the top of the properties panel.
        int propsY = screen.composerPropsPanelY + 28;

        // An empty selection shows the global page. The 42 pixels reserved below its title cover
        // the title row before the first control.
        if (screen.composerSelection.isEmpty()) {
            screen.composerPropsTitle = "Global";
            screen.composerPropsTitleIcon = SettingsScreen.NAV_GLOBAL_ICON;
            screen.composerPropsTitleX = screen.composerPropsPanelX + 8;
            screen.composerPropsTitleY = propsY;
            screen.composerPropsTitleW = screen.composerPropsPanelW - 16;
            propsY += 42;

            if (screen.detachedStylistActive()) {
                propsY = screen.composerAddDetachedWaypointNameControl(propsY, rowH, rowGap);
            }

            // Outside the detached stylist, the preset colour controls are shown. Inside it,
            // preview colour controls appear only when some element of the composition uses the
            // preview colour.
            if (!screen.detachedStylistActive()) {
                propsY = SettingsComposerPresetColorControls.addControls(screen, propsY, rowH, rowGap);
            } else if (screen.composerHasPreviewColorUsers(comp)) {
                propsY = SettingsComposerPreviewColorControls.addControls(screen, propsY, rowH, rowGap);
            }
            if (screen.specialStylistActive()) {
                propsY = SettingsSpecialStylistPropertyControls.addControls(screen, propsY, rowH, rowGap);
            } else if (screen.detachedStylistActive() && screen.detachedWaypointSupportsDeleteOnArrival()) {
                propsY = screen.composerAddDetachedDeleteOnArrivalControl(propsY, rowH, rowGap);
            }
            propsY = SettingsComposerGlobalLayoutControls.add(screen, propsY, rowH, rowGap, cfg, comp);
        } else if (screen.composerSelection.size() >= 2) {
            propsY = screen.composerAddMultiSelectionControls(propsY, rowH, rowGap, cfg, comp);
        } else {
            // With exactly one kind selected, controls are added only if an element exists for
            // that kind; otherwise the properties area stays empty.
            Object el = screen.composerElementForKind(comp, screen.composerSelectedKind);
            if (el != null) {
                propsY = screen.composerAddSelectedElementControls(propsY, rowH, rowGap, cfg, comp, el);
            }
        }
        screen.composerAddPresetResetControls(cfg, comp, rowH);
        // Runs after all controls are added, so the scroll positions cover their final extent.
        screen.updateComposerPropsScrollPositions();
    }
}
