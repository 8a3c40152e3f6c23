/*
 * Lays out the widgets of a scrollable waypoint details pane and returns where the colour square
 * goes, how tall the content is and the clamped scroll. layout walks the widgets of a
 * DetailsScrollState in order and skips hidden widgets and those that are placed as part of
 * another row. It hands caption, header, dropdown and icon rows to special placement and puts
 * every other widget in the label, block or full-width column, while a DetailsLayoutCursor tracks
 * the next free y in each column. Each position is stored as a base y in content coordinates, and
 * the scroll is then clamped and applied. The advanced rows are placed afterwards, either in a
 * compact panel below the content or pinned at advancedPanelTop, in screen coordinates, so that
 * placement must run after applyScrollPositions.
 */
package com.rennotec.client.screen;

import net.minecraft.client.gui.components.AbstractWidget;

/**
 * Holds only static helpers; the private constructor keeps it from being created.
 */
final class WaypointDetailsScrollLayout {
    private WaypointDetailsScrollLayout() {
    }

    /**
     * Works out one layout pass from the widget set and geometry in the context. Along the way it
     * writes x, width and base y into the context's widgets and scroll state. With no context it
     * returns zeros and EMPTY bounds. With no scroll state, or an empty one, it returns the
     * context's own HSV origin, content height and scroll unchanged, and it moves nothing.
     */
    static Result layout(Context c) {
        if (c == null || c.detailsScrollState == null || c.detailsScrollState.isEmpty()) {
            return c == null
                    ? new Result(0, 0, 0, 0.0D, CompactAdvancedBounds.EMPTY)
                    : new Result(c.hsvSquareX, c.hsvSquareY, c.detailsScrollContentHeight, c.detailsScroll, CompactAdvancedBounds.EMPTY);
        }

        // Falls back to a 22-pixel row height when there is no icon value button, so the metrics
        // can still size rows.
        DetailsLayoutMetrics metrics = DetailsLayoutMetrics.from(
                c.detailsScrollLeft,
                c.detailsScrollWidth,
                c.settingsRowGap,
                c.labelIconValueButton != null ? c.labelIconValueButton.getHeight() : 22,
                c.wideEditor,
                c.commonBulkEditor,
                c.folderEditor
        );
        DetailsLayoutCursor cursor = DetailsLayoutCursor.startAt(c.detailsScrollTop);
        // The compact panel is used in the large or map-only layouts, except for the folder-like
        // colour editor. The pinned panel is its alternative: it needs the large layout and an
        // advanced panel top above the scroll bottom, so both can never be true at once.
        boolean compactAdvancedPanel = compactAdvancedPanelRows(metrics, c);
        boolean pinAdvancedPanel = !compactAdvancedPanel && c.largeLayout && c.advancedPanelTop < c.detailsScrollBottom;
        int hsvSquareX = c.hsvSquareX;
        int hsvSquareY = c.hsvSquareY;

        // In the folder-like colour editor the HSV square sits right under the name field, not in
        // the row flow. Setting colorRowPlaced stops the colour caption from claiming a second
        // colour row later. For example, a name field at y 50 with height 20 and a gap of 4 puts
        // the square at 50 + 20 + max(18, 18) = 88.
        if (metrics.folderLikeColorEditor && c.colorEyedropperButton != null && c.detailsScrollState.desiredVisible(c.colorEyedropperButton)) {
            hsvSquareX = c.nameField != null ? c.nameField.getX() : c.detailsLeft + 10;
            hsvSquareY = c.nameField != null
                    ? c.nameField.getY() + c.nameField.getHeight() + Math.max(18, metrics.gap + 14)
                    : c.detailsTop + 42;
            cursor.colorRowPlaced = true;
        }

        // Widgets are handled in the scroll state's order, because each placement takes the next y
        // from the cursor; reordering them changes the vertical order on screen.
        for (AbstractWidget widget : c.detailsScrollState.widgets()) {
            boolean desiredVisible = c.detailsScrollState.desiredVisible(widget);
            if (!desiredVisible) {
                continue;
            }
            // These three buttons share a row with their dropdown or header, and the partner
            // widget's branch positions them. Handling them here as well would take a second y
            // from the cursor.
            if (widget == c.managePresetsButton && c.labelPresetDropdown != null && c.detailsScrollState.desiredVisible(c.labelPresetDropdown)) {
                continue;
            }
            if (widget == c.labelToggleRow && c.labelHeaderWidget != null && c.detailsScrollState.desiredVisible(c.labelHeaderWidget)) {
                continue;
            }
            if (widget == c.blockToggleRow && c.blockHeaderWidget != null && c.detailsScrollState.desiredVisible(c.blockHeaderWidget)) {
                continue;
            }
            if (widget == c.settingsGroupSpacer) {
                continue;
            }
            // In compact mode the advanced rows are left out of the column flow and are placed
            // later inside the compact panel.
            if (compactAdvancedPanel && isAdvancedWidget(widget, c)) {
                continue;
            }
            // The folder-like colour editor does not show these rows in the flow, although the
            // scroll state may still mark them as visible.
            if (metrics.folderLikeColorEditor
                    && widget != c.lockedToggleRow && widget != c.folderKeybindRow
                    && (widget == c.groupCollapseDistanceSlider
                    || widget == c.openClumpToggleButton
                    || widget == c.deleteOnArrivalToggleButton)) {
                continue;
            }
            if (metrics.folderLikeColorEditor
                    && widget != c.lockedToggleRow && widget != c.folderKeybindRow
                    && widget == c.propertiesHeaderWidget) {
                continue;
            }

            // The HSV origin is threaded through the special handler so that a colour row it
            // places is kept even when it reports the widget as handled.
            SpecialResult special = layoutSpecialDetailsWidget(widget, metrics, cursor, c, hsvSquareX, hsvSquareY);
            hsvSquareX = special.hsvSquareX();
            hsvSquareY = special.hsvSquareY();
            if (special.handled()) {
                continue;
            }

            layoutGenericDetailsWidget(widget, metrics, cursor, c, pinAdvancedPanel);
        }

        // The customize button is placed after the loop because its y depends on where the preset
        // dropdown ended up and on the properties panel top. If the dropdown has no recorded base
        // y, or there is no dropdown, it assumes a position 30 pixels below the scroll top.
        if (c.labelCustomizeButton != null && c.detailsScrollState.desiredVisible(c.labelCustomizeButton)) {
            int presetDropdownY = c.labelPresetDropdown != null
                    ? c.detailsScrollState.baseYOr(c.labelPresetDropdown, c.detailsScrollTop + 30)
                    : c.detailsScrollTop + 30;
            int customizeY = metrics.labelCustomizeY(
                    c.detailsScrollTop,
                    presetDropdownY,
                    c.propertiesPanelTop,
                    c.labelCustomizeButton.getHeight()
            );
            // In the large inline editor the button stacks under the manage-presets button and
            // takes its x and width. The gap is at least 6 pixels.
            if (largeInlineLabelEditor(c)) {
                customizeY = c.detailsScrollState.baseYOr(c.managePresetsButton, presetDropdownY)
                        + c.managePresetsButton.getHeight()
                        + Math.max(6, metrics.gap);
                c.labelCustomizeButton.setX(c.managePresetsButton.getX());
                c.labelCustomizeButton.setWidth(c.managePresetsButton.getWidth());
            } else {
                // In the large and map-only layouts that are not wide, the metrics position is
                // raised by 14 pixels.
                if ((c.largeLayout || c.mapEditorOnly) && !c.wideEditor) {
                    customizeY -= 14;
                }
                c.labelCustomizeButton.setX(metrics.labelCustomizeX());
                c.labelCustomizeButton.setWidth(metrics.labelCustomizeWidth());
            }
            c.detailsScrollState.putBaseY(c.labelCustomizeButton, customizeY);
            // Advancing the cursor here makes the customize button count towards the content
            // height computed below.
            cursor.advanceAfterLabelCustomize(c.wideEditor, customizeY, c.labelCustomizeButton.getHeight(), metrics.gap);
        }

        // The content ends at whichever column reached lower. One gap is removed and 6 pixels of
        // padding are added. Example: scroll top 40, yEnd 300, gap 4 gives 300 − 4 − 40 + 6 = 262.
        // The height never drops below zero.
        int yEnd = Math.max(cursor.blockY, cursor.labelY);
        int contentHeight = Math.max(0, (yEnd - metrics.gap) - c.detailsScrollTop + 6);
        double scroll = WaypointListViewportModel.clampDetailsScroll(c.detailsScroll, contentHeight, c.detailsScrollTop, c.detailsScrollBottom);
        CompactAdvancedBounds compactBounds = CompactAdvancedBounds.EMPTY;
        // The compact panel bounds are in screen coordinates, so they need the clamped scroll.
        // Laying out its rows may also move the customize button's base y, which is why this
        // happens before the scroll positions are applied.
        if (compactAdvancedPanel) {
            compactBounds = compactAdvancedBounds(metrics, c, yEnd, scroll);
            layoutCompactAdvancedPanelRows(metrics, c, compactBounds, scroll);
        }
        // Moves every widget in the scroll state by the scroll offset. The compact or pinned
        // advanced placements that follow then overwrite y and visibility for their rows with
        // fixed screen positions that do not scroll.
        c.detailsScrollState.applyScrollPositions(scroll, c.detailsScrollTop, c.detailsScrollBottom);
        if (compactAdvancedPanel) {
            applyCompactAdvancedPositions(c, compactBounds);
        } else if (pinAdvancedPanel) {
            applyPinnedAdvancedPositions(c);
        }

        // hsvSquareY is in content coordinates, so the scroll is subtracted to give the y where
        // the square is drawn.
        int visualHsvSquareY = (int) Math.round(hsvSquareY - scroll);
        return new Result(hsvSquareX, visualHsvSquareY, contentHeight, scroll, compactBounds);
    }

    /**
     * Places widgets that do not fit the plain one-widget-per-row flow. It returns handled = true
     * when the widget needs no generic placement, and that includes widgets that are placed
     * elsewhere on purpose. The HSV origin comes back updated when a colour row is claimed here.
     */
    private static SpecialResult layoutSpecialDetailsWidget(
            AbstractWidget widget,
            DetailsLayoutMetrics metrics,
            DetailsLayoutCursor cursor,
            Context c,
            int hsvSquareX,
            int hsvSquareY
    ) {
        if (widget == c.colorCaptionWidget) {
            layoutDetailsCaption(widget, metrics, cursor, c);
            // The colour row is claimed only once per pass, and only when the square has a size.
            // The padding is 10 in compact mode and 14 otherwise.
            if (!cursor.colorRowPlaced && c.hsvSquareSize > 0) {
                hsvSquareX = metrics.labelX + 14;
                hsvSquareY = cursor.takeColorRowY(c.colorSwatchSize, metrics.gap, compactAdvancedPanelRows(metrics, c) ? 10 : 14);
            }
            return new SpecialResult(true, hsvSquareX, hsvSquareY);
        }

        // In the wide, non-bulk editor the colour row goes before the preset or icon-type caption,
        // indented by rowInset. The widget then carries on to the caption branch below, so it is
        // still laid out as a caption.
        if (metrics.wideEditor && !metrics.commonBulkEditor && (widget == c.presetCaptionWidget || widget == c.iconTypeCaptionWidget)
                && !cursor.colorRowPlaced
                && c.colorEyedropperButton != null
                && c.detailsScrollState.desiredVisible(c.colorEyedropperButton)
                && c.hsvSquareSize > 0) {
            hsvSquareX = metrics.labelX + metrics.rowInset;
            hsvSquareY = cursor.takeColorRowY(c.colorSwatchSize, metrics.gap, compactAdvancedPanelRows(metrics, c) ? 10 : 14);
        }

        if (widget == c.presetCaptionWidget || widget == c.iconTypeCaptionWidget || widget == c.blockIconCaptionWidget) {
            layoutDetailsCaption(widget, metrics, cursor, c);
            return new SpecialResult(true, hsvSquareX, hsvSquareY);
        }

        // The value button is positioned together with the visible block or custom icon dropdown,
        // so it is skipped on its own.
        if (widget == c.labelIconValueButton && visibleBlockOrCustomIconDropdown(c)) {
            return new SpecialResult(true, hsvSquareX, hsvSquareY);
        }

        if (widget == c.labelCustomizeButton) {
            return new SpecialResult(true, hsvSquareX, hsvSquareY);
        }

        if (widget == c.managePresetsButton && c.labelPresetDropdown != null && isDesiredVisible(c, c.labelPresetDropdown)) {
            return new SpecialResult(true, hsvSquareX, hsvSquareY);
        }

        // The header and its toggle share one row. The toggle is placed inside the header's width
        // and both get the same y, so the cursor moves only once.
        if (widget == c.labelHeaderWidget && c.labelToggleRow != null && isDesiredVisible(c, c.labelToggleRow)) {
            int headerW = metrics.labelHeaderWidth();
            widget.setX(metrics.labelX);
            widget.setWidth(headerW);
            c.labelToggleRow.setX(metrics.headerToggleX(metrics.labelX, headerW));
            c.labelToggleRow.setWidth(metrics.headerToggleWidth());
            int y = cursor.takeLabelY(widget.getHeight(), metrics.gap);
            c.detailsScrollState.putBaseY(c.labelHeaderWidget, y);
            c.detailsScrollState.putBaseY(c.labelToggleRow, y);
            return new SpecialResult(true, hsvSquareX, hsvSquareY);
        }

        if (widget == c.blockHeaderWidget && c.blockToggleRow != null && isDesiredVisible(c, c.blockToggleRow)) {
            widget.setX(metrics.blockX);
            widget.setWidth(metrics.blockW);
            c.blockToggleRow.setX(metrics.headerToggleX(metrics.blockX, metrics.blockW));
            c.blockToggleRow.setWidth(metrics.headerToggleWidth());
            int y = cursor.takeBlockY(widget.getHeight(), metrics.gap);
            c.detailsScrollState.putBaseY(c.blockHeaderWidget, y);
            c.detailsScrollState.putBaseY(c.blockToggleRow, y);
            return new SpecialResult(true, hsvSquareX, hsvSquareY);
        }

        // The preset dropdown and the manage button share a row, with no leading space before the
        // dropdown.
        if (widget == c.labelPresetDropdown && c.managePresetsButton != null && isDesiredVisible(c, c.managePresetsButton)) {
            layoutDropdownWithButton(widget, c.managePresetsButton, metrics, cursor, 0, metrics.labelActionButtonW, c);
            return new SpecialResult(true, hsvSquareX, hsvSquareY);
        }

        // The icon dropdowns leave room on their left for the block preview plus one row gap, and
        // they carry the icon value button at the right of the same row.
        if ((widget == c.blockIconDropdown || widget == c.customIconDropdown)
                && c.labelIconValueButton != null
                && isDesiredVisible(c, c.labelIconValueButton)) {
            layoutDropdownWithButton(widget, c.labelIconValueButton, metrics, cursor, metrics.blockPreviewW + metrics.rowGap, metrics.blockBrowseButtonW, c);
            return new SpecialResult(true, hsvSquareX, hsvSquareY);
        }

        if (widget == c.initialIconPreviewAnchor) {
            widget.setX(metrics.initialIconPreviewX());
            widget.setWidth(metrics.commonDropdownW);
            c.detailsScrollState.putBaseY(widget, cursor.takeLabelY(widget.getHeight(), metrics.gap));
            return new SpecialResult(true, hsvSquareX, hsvSquareY);
        }

        if (widget == c.labelIconTypeDropdown) {
            widget.setX(metrics.primaryDropdownX());
            widget.setWidth(metrics.commonDropdownW);
            c.detailsScrollState.putBaseY(widget, cursor.takeLabelY(widget.getHeight(), metrics.gap));
            return new SpecialResult(true, hsvSquareX, hsvSquareY);
        }

        return new SpecialResult(false, hsvSquareX, hsvSquareY);
    }

    /**
     * Captions use a tighter gap below them than normal rows: 3 pixels in compact mode and 5
     * otherwise, rather than the metrics gap.
     */
    private static void layoutDetailsCaption(
            AbstractWidget widget,
            DetailsLayoutMetrics metrics,
            DetailsLayoutCursor cursor,
            Context c
    ) {
        widget.setX(metrics.captionX());
        widget.setWidth(metrics.captionWidth());
        c.detailsScrollState.putBaseY(widget, cursor.takeLabelY(widget.getHeight(), compactAdvancedPanelRows(metrics, c) ? 3 : 5));
    }

    private static boolean visibleBlockOrCustomIconDropdown(Context c) {
        return (c.blockIconDropdown != null && isDesiredVisible(c, c.blockIconDropdown))
                || (c.customIconDropdown != null && isDesiredVisible(c, c.customIconDropdown));
    }

    private static boolean isDesiredVisible(Context c, AbstractWidget widget) {
        return c.detailsScrollState.desiredVisible(widget);
    }

    /**
     * Puts a dropdown and its button side by side at one y. The row is taken from the label column
     * using the dropdown's height, so the button should not be taller than the dropdown.
     */
    private static void layoutDropdownWithButton(
            AbstractWidget dropdown,
            AbstractWidget button,
            DetailsLayoutMetrics metrics,
            DetailsLayoutCursor cursor,
            int leadingWidth,
            int buttonWidth,
            Context c
    ) {
        int dropdownX = metrics.dropdownX(leadingWidth);
        dropdown.setX(dropdownX);
        dropdown.setWidth(metrics.commonDropdownW);
        button.setX(metrics.dropdownButtonX(leadingWidth));
        button.setWidth(buttonWidth);
        int y = cursor.takeLabelY(dropdown.getHeight(), metrics.gap);
        c.detailsScrollState.putBaseY(dropdown, y);
        c.detailsScrollState.putBaseY(button, y);
    }

    /**
     * Chooses the column from the scroll state. Any value other than BLOCK or FULL, including no
     * value, falls back to the label column.
     */
    private static void layoutGenericDetailsWidget(
            AbstractWidget widget,
            DetailsLayoutMetrics metrics,
            DetailsLayoutCursor cursor,
            Context c,
            boolean pinAdvancedPanel
    ) {
        DetailsColumn column = c.detailsScrollState.column(widget);
        if (column == DetailsColumn.BLOCK) {
            widget.setX(metrics.blockX);
            widget.setWidth(metrics.blockW);
            c.detailsScrollState.putBaseY(widget, cursor.takeBlockY(widget.getHeight(), metrics.gap));
        } else if (column == DetailsColumn.FULL) {
            layoutFullWidthDetailsWidget(widget, metrics, cursor, c, pinAdvancedPanel);
        } else {
            widget.setX(metrics.labelX);
            widget.setWidth(metrics.labelW);
            c.detailsScrollState.putBaseY(widget, cursor.takeLabelY(widget.getHeight(), metrics.gap));
        }
    }

    /**
     * A full-width row starts below the lower of the two columns. The advanced rows replace that y
     * with positions computed from the advanced panel top.
     */
    private static void layoutFullWidthDetailsWidget(
            AbstractWidget widget,
            DetailsLayoutMetrics metrics,
            DetailsLayoutCursor cursor,
            Context c,
            boolean pinAdvancedPanel
    ) {
        int y = Math.max(cursor.blockY, cursor.labelY);
        int rowX = metrics.fullRowX();
        int rowW = metrics.fullRowWidth();
        widget.setX(rowX);
        widget.setWidth(rowW);
        if (widget == c.openClumpToggleButton) {
            y = metrics.advancedRowY(c.advancedPanelTop);
        } else if (widget == c.groupCollapseDistanceSlider) {
            // As a full-width row, the slider is marked embedded and shifted right by the label
            // space, so its label sits to the left within the row.
            setGroupCollapseDistanceEmbedded(c, true);
            y = metrics.advancedRowY(c.advancedPanelTop);
            int labelSpace = metrics.fullRowLabelSpace();
            widget.setX(rowX + labelSpace);
            widget.setWidth(metrics.fullRowControlWidthAfterLabel());
        } else if (widget == c.folderKeybindRow) {
            y = folderKeybindRowY(metrics, c);
        } else if (widget == c.lockedToggleRow) {
            y = lockedToggleRowY(metrics, c);
        }
        c.detailsScrollState.putBaseY(widget, y);
        // Pinned advanced rows return before the cursor moves, so they add nothing to the
        // scrolling content height. Every other full-width row moves both columns below itself.
        if (pinAdvancedPanel && isAdvancedWidget(widget, c)) {
            return;
        }
        cursor.advanceBothFrom(y, widget.getHeight(), metrics.gap);
    }

    /**
     * Applied after the scroll positions, so these rows keep fixed screen y values and ignore the
     * scroll.
     */
    private static void applyPinnedAdvancedPositions(Context c) {
        applyPinnedAdvancedPosition(c, c.openClumpToggleButton);
        applyPinnedAdvancedPosition(c, c.groupCollapseDistanceSlider);
        applyPinnedAdvancedPosition(c, c.folderKeybindRow);
        applyPinnedAdvancedPosition(c, c.lockedToggleRow);
    }

    /**
     * Widgets with no recorded base y are left untouched.
     */
    private static void applyPinnedAdvancedPosition(Context c, AbstractWidget widget) {
        if (widget == null) {
            return;
        }
        Integer base = c.detailsScrollState.baseY(widget);
        if (base == null) {
            return;
        }
        widget.setY(base);
        // A row stays visible and active only while it overlaps the band from advancedPanelTop to
        // the scroll bottom. Example: base 200, height 20, panel top 210 gives 220 ≥ 210, so it is
        // shown if 200 ≤ bottom.
        boolean inAdvancedViewport = base + widget.getHeight() >= c.advancedPanelTop && base <= c.detailsScrollBottom;
        widget.visible = c.detailsScrollState.desiredVisible(widget) && inAdvancedViewport;
        widget.active = c.detailsScrollState.desiredActive(widget) && inAdvancedViewport;
    }

    private static boolean isAdvancedWidget(AbstractWidget widget, Context c) {
        return widget == c.openClumpToggleButton
                || widget == c.groupCollapseDistanceSlider
                || widget == c.folderKeybindRow
                || widget == c.lockedToggleRow;
    }

    /**
     * Also called from the caption helpers so that their spacing matches the mode chosen in
     * layout.
     */
    private static boolean compactAdvancedPanelRows(DetailsLayoutMetrics metrics, Context c) {
        return (c.largeLayout || c.mapEditorOnly) && !metrics.folderLikeColorEditor;
    }

    private static boolean largeInlineLabelEditor(Context c) {
        return (c.largeLayout || c.mapEditorOnly)
                && !c.wideEditor
                && c.managePresetsButton != null
                && c.detailsScrollState.desiredVisible(c.managePresetsButton);
    }

    /**
     * Builds the compact panel rectangle in screen coordinates, spanning the full scroll width.
     * The top sits below the content and any clearance, and the bottom reaches the scroll bottom
     * or, when lower, the top of the footer actions less a gap. The result is EMPTY when the width
     * or height comes out zero.
     */
    private static CompactAdvancedBounds compactAdvancedBounds(DetailsLayoutMetrics metrics, Context c, int contentBottom, double scroll) {
        int x = c.detailsScrollLeft;
        int fallbackRight = c.detailsScrollLeft + Math.max(0, c.detailsScrollWidth);
        int footerGap = Math.max(10, metrics.gap);
        int right = fallbackRight;
        // Convert the content bottom into on-screen coordinates by removing the scroll offset.
        int baseY = Math.max(c.detailsScrollTop, (int) Math.round(contentBottom - scroll));
        // The footer is used only when it lies below the content's screen bottom; otherwise the
        // panel ends at the scroll bottom.
        int footerBottom = c.footerActionTop > baseY
                ? c.footerActionTop - footerGap
                : c.detailsScrollBottom;
        int bottom = Math.max(c.detailsScrollBottom, footerBottom);
        int clearanceTop = Math.max(
                compactAdvancedOpenLabelClearanceTop(metrics, c, scroll),
                compactAdvancedNormalContentClearanceTop(metrics, c, scroll)
        );
        // The panel prefers to sit a top gap below the content. It rises if that would leave less
        // than the minimum height, but it never rises above the clearance. Example: base 250, gap
        // 40, clearance 280, bottom 400, minimum height 56 gives y = min(290, 344) = 290 and
        // height 110. With base 380 it gives min(420, 344) = 344, and max with 280 keeps 344.
        int desiredY = Math.max(baseY + compactAdvancedTopGap(metrics, c), clearanceTop);
        int minHeight = compactAdvancedMinHeight(metrics, c);
        int minHeightY = Math.max(c.detailsScrollTop, bottom - minHeight);
        int y = Math.min(desiredY, minHeightY);
        y = Math.max(y, clearanceTop);
        int width = Math.max(0, right - x);
        int height = Math.max(0, bottom - y);
        if (width <= 0 || height <= 0) {
            return CompactAdvancedBounds.EMPTY;
        }
        return new CompactAdvancedBounds(x, y, width, height);
    }

    /**
     * A smaller gap is used while the group advanced row is active: for example 24 rather than 40
     * when the gap is 4.
     */
    private static int compactAdvancedTopGap(DetailsLayoutMetrics metrics, Context c) {
        if (c.groupAdvancedActive) {
            return Math.max(24, metrics.gap + 20);
        }
        return Math.max(40, metrics.gap + 34);
    }

    /**
     * Returns Integer.MIN_VALUE, which never wins a max, when no customize button is to be
     * cleared. The button is skipped in group mode, when it is hidden and when it has no base y.
     */
    private static int compactAdvancedOpenLabelClearanceTop(DetailsLayoutMetrics metrics, Context c, double scroll) {
        if (c.groupAdvancedActive || c.labelCustomizeButton == null || !c.detailsScrollState.desiredVisible(c.labelCustomizeButton)) {
            return Integer.MIN_VALUE;
        }
        Integer baseY = c.detailsScrollState.baseY(c.labelCustomizeButton);
        if (baseY == null) {
            return Integer.MIN_VALUE;
        }
        int buttonBottom = (int) Math.round(baseY - scroll) + c.labelCustomizeButton.getHeight();
        return buttonBottom + compactAdvancedOpenLabelPadding(metrics);
    }

    private static int compactAdvancedOpenLabelPadding(DetailsLayoutMetrics metrics) {
        return Math.max(24, metrics.gap + 18);
    }

    /**
     * Finds the lowest screen bottom among the visible non-advanced widgets that have a base y,
     * and also the estimated opacity rows, then adds padding. It returns Integer.MIN_VALUE when
     * there is nothing to clear.
     */
    private static int compactAdvancedNormalContentClearanceTop(DetailsLayoutMetrics metrics, Context c, double scroll) {
        int bottom = Integer.MIN_VALUE;
        for (AbstractWidget widget : c.detailsScrollState.widgets()) {
            if (widget == null || isAdvancedWidget(widget, c) || !c.detailsScrollState.desiredVisible(widget)) {
                continue;
            }
            Integer baseY = c.detailsScrollState.baseY(widget);
            if (baseY == null) {
                continue;
            }
            bottom = Math.max(bottom, (int) Math.round(baseY - scroll) + widget.getHeight());
        }
        bottom = Math.max(bottom, compactAdvancedOpacityRowsBottom(c, scroll));
        return bottom == Integer.MIN_VALUE ? Integer.MIN_VALUE : bottom + compactAdvancedContentPadding(metrics);
    }

    /**
     * Estimates the bottom of the opacity rows from the through-walls row's screen bottom. Rows
     * narrower than 260 pixels use the tighter spacing. Example: base 300, scroll 0, height 20,
     * width 300 gives 320 + 34 + 54 + 36 = 444. Rows under 260 pixels wide would give 320 + 22 +
     * 44 + 36 = 422.
     */
    private static int compactAdvancedOpacityRowsBottom(Context c, double scroll) {
        if (c.throughWallsRow != null && c.detailsScrollState.desiredVisible(c.throughWallsRow)) {
            Integer baseY = c.detailsScrollState.baseY(c.throughWallsRow);
            if (baseY == null) {
                return Integer.MIN_VALUE;
            }

            int rowW = Math.max(0, c.throughWallsRow.getWidth());
            boolean tight = rowW < 260;
            int startY = (int) Math.round(baseY - scroll)
                    + c.throughWallsRow.getHeight()
                    + (tight ? 22 : 34);
            int rowSpacing = tight ? 44 : 54;
            return startY + rowSpacing + 36;
        }
        return Integer.MIN_VALUE;
    }

    private static int compactAdvancedContentPadding(DetailsLayoutMetrics metrics) {
        return Math.max(10, metrics.gap + 8);
    }

    /**
     * With no compact rows visible the panel still keeps 42 pixels. Otherwise it fits the tallest
     * row plus fixed padding: for example 26 + 20 + 10 = 56 with a gap of 4.
     */
    private static int compactAdvancedMinHeight(DetailsLayoutMetrics metrics, Context c) {
        if (compactAdvancedRowCount(c) <= 0) {
            return 42;
        }
        return 26 + compactAdvancedRowHeight(c) + Math.max(10, metrics.gap);
    }

    /**
     * Writes screen-space base y values for the compact rows inside the bounds. When there are no
     * rows, or the bounds are empty, only the slider's embedded flag is set, to true.
     */
    private static void layoutCompactAdvancedPanelRows(
            DetailsLayoutMetrics metrics,
            Context c,
            CompactAdvancedBounds bounds,
            double scroll
    ) {
        int count = compactAdvancedRowCount(c);
        if (count <= 0 || bounds.isEmpty()) {
            setGroupCollapseDistanceEmbedded(c, true);
            return;
        }

        int rowH = compactAdvancedRowHeight(c);
        int rowY = compactAdvancedRowY(bounds, rowH);
        layoutOpenLabelEditorAboveCompactAdvanced(metrics, c, bounds, scroll);

        // While the group advanced row is active, the collapse slider and the locked toggle use
        // their own arrangement rather than equal slots.
        if (c.groupAdvancedActive && c.groupCollapseDistanceSlider != null) {
            layoutCompactGroupAdvancedRows(metrics, c, bounds, rowY);
            return;
        }

        int rowGap = Math.max(8, metrics.gap + 4);
        int rowX = bounds.x() + metrics.rowInset;
        int rowRight = bounds.right() - metrics.rowInset;
        // The visible rows split the inner width into equal slots of at least 60 pixels. Example:
        // x 10, width 400, inset 8 gives 18 to 402. A gap of 4 makes the row gap 8, and two rows
        // get (384 − 8) / 2 = 188 each.
        int rowW = Math.max(60, (rowRight - rowX - rowGap * (count - 1)) / count);
        int x = rowX;
        x = layoutCompactAdvancedRow(c.openClumpToggleButton, c, x, rowW, rowY, rowGap);
        x = layoutCompactAdvancedRow(c.groupCollapseDistanceSlider, c, x, rowW, rowY, rowGap);
        x = layoutCompactAdvancedRow(c.folderKeybindRow, c, x, rowW, rowY, rowGap);
        layoutCompactAdvancedRow(c.lockedToggleRow, c, x, rowW, rowY, rowGap);
    }

    /**
     * Puts the collapse slider after a label space and, when the locked row is active, puts the
     * locked toggle at the right edge. Both share rowY.
     */
    private static void layoutCompactGroupAdvancedRows(
            DetailsLayoutMetrics metrics,
            Context c,
            CompactAdvancedBounds bounds,
            int rowY
    ) {
        int rowGap = Math.max(10, metrics.gap + 4);
        int rowX = bounds.x() + metrics.rowInset;
        int rowRight = bounds.right() - metrics.rowInset;
        int availableW = Math.max(0, rowRight - rowX);
        // The locked toggle takes a fifth of the width, clamped to 170–190 pixels. Example: 1000
        // available gives 190, and 600 gives 170.
        int lockedW = c.lockedAdvancedActive && c.lockedToggleRow != null
                ? Math.min(190, Math.max(170, availableW / 5))
                : 0;
        int collapseRight = rowRight - (lockedW > 0 ? lockedW + rowGap : 0);
        int labelSpace = 150;
        if (availableW > 0) {
            // The label space is at most 150 pixels. It shrinks towards 120 when the room left
            // after the toggle, the gap and 80 pixels of slider would be smaller. Example: 600 −
            // 170 − 10 − 80 = 340, so it stays 150.
            labelSpace = Math.min(labelSpace, Math.max(120, availableW - lockedW - rowGap - 80));
        }
        setGroupCollapseDistanceEmbedded(c, true);
        c.groupCollapseDistanceSlider.setX(rowX + labelSpace);
        c.groupCollapseDistanceSlider.setWidth(Math.max(80, collapseRight - c.groupCollapseDistanceSlider.getX()));
        c.detailsScrollState.putBaseY(c.groupCollapseDistanceSlider, rowY);

        if (lockedW > 0) {
            c.lockedToggleRow.setX(rowRight - lockedW);
            c.lockedToggleRow.setWidth(lockedW);
            c.detailsScrollState.putBaseY(c.lockedToggleRow, rowY);
        }
    }

    /**
     * Moves the customize button up when it would sit closer than the padding above the compact
     * panel. The limit is converted back to content coordinates by adding the scroll. Example:
     * panel y 300, scroll 50, padding 24, height 20 gives a maximum of 306. The button never goes
     * above the scroll top.
     */
    private static void layoutOpenLabelEditorAboveCompactAdvanced(
            DetailsLayoutMetrics metrics,
            Context c,
            CompactAdvancedBounds bounds,
            double scroll
    ) {
        if (c.groupAdvancedActive || c.labelCustomizeButton == null || !c.detailsScrollState.desiredVisible(c.labelCustomizeButton)) {
            return;
        }
        Integer baseY = c.detailsScrollState.baseY(c.labelCustomizeButton);
        if (baseY == null) {
            return;
        }
        int maxY = (int) Math.round(bounds.y() + scroll)
                - compactAdvancedOpenLabelPadding(metrics)
                - c.labelCustomizeButton.getHeight();
        if (baseY > maxY) {
            c.detailsScrollState.putBaseY(c.labelCustomizeButton, Math.max(c.detailsScrollTop, maxY));
        }
    }

    /**
     * A panel at most 8 pixels taller than the row centres it. Otherwise the row sits 18–30 pixels
     * down, clamped to leave 12 pixels above and 6 below. Example: panel 56, row 20 gives min(30,
     * 18 + 12) = 30, and bottom − 26 is also y + 30.
     */
    private static int compactAdvancedRowY(CompactAdvancedBounds bounds, int rowH) {
        int panelH = bounds.height();
        if (panelH <= rowH + 8) {
            return bounds.y() + Math.max(0, (panelH - rowH) / 2);
        }
        int rowY = bounds.y() + Math.min(30, Math.max(18, (panelH - rowH) / 2 + 12));
        return Math.max(bounds.y() + 12, Math.min(rowY, bounds.bottom() - 6 - rowH));
    }

    /**
     * Only three rows count here: the folder keybind row is never visible in compact mode, so it
     * takes no slot.
     */
    private static int compactAdvancedRowCount(Context c) {
        return countVisibleCompactAdvanced(c.openClumpToggleButton, c)
                + countVisibleCompactAdvanced(c.groupCollapseDistanceSlider, c)
                + countVisibleCompactAdvanced(c.lockedToggleRow, c);
    }

    /**
     * The row height is at least 20 pixels and grows to the tallest visible compact row.
     */
    private static int compactAdvancedRowHeight(Context c) {
        int rowH = 20;
        rowH = Math.max(rowH, maxVisibleCompactAdvancedHeight(c.openClumpToggleButton, c));
        rowH = Math.max(rowH, maxVisibleCompactAdvancedHeight(c.groupCollapseDistanceSlider, c));
        rowH = Math.max(rowH, maxVisibleCompactAdvancedHeight(c.lockedToggleRow, c));
        return rowH;
    }

    private static int countVisibleCompactAdvanced(AbstractWidget widget, Context c) {
        return widget != null && compactAdvancedWidgetVisible(c, widget) ? 1 : 0;
    }

    private static int maxVisibleCompactAdvancedHeight(AbstractWidget widget, Context c) {
        return widget != null && compactAdvancedWidgetVisible(c, widget) ? widget.getHeight() : 0;
    }

    /**
     * Returns the x for the next slot. A hidden or missing widget consumes no slot, so the x it
     * was given comes back unchanged.
     */
    private static int layoutCompactAdvancedRow(AbstractWidget widget, Context c, int x, int rowW, int y, int rowGap) {
        if (widget == null || !compactAdvancedWidgetVisible(c, widget)) {
            return x;
        }
        if (widget == c.groupCollapseDistanceSlider) {
            // In its own slot the slider is not embedded, unlike the full-width and group
            // arrangements.
            setGroupCollapseDistanceEmbedded(c, false);
        }
        widget.setX(x);
        widget.setWidth(rowW);
        c.detailsScrollState.putBaseY(widget, y);
        return x + rowW + rowGap;
    }

    private static void applyCompactAdvancedPositions(Context c, CompactAdvancedBounds bounds) {
        applyCompactAdvancedPosition(c, c.openClumpToggleButton, bounds);
        applyCompactAdvancedPosition(c, c.groupCollapseDistanceSlider, bounds);
        applyCompactAdvancedPosition(c, c.folderKeybindRow, bounds);
        applyCompactAdvancedPosition(c, c.lockedToggleRow, bounds);
    }

    /**
     * Sets y straight from the screen-space base y, because these rows do not scroll. A row with
     * empty bounds or no base y is hidden and deactivated.
     */
    private static void applyCompactAdvancedPosition(Context c, AbstractWidget widget, CompactAdvancedBounds bounds) {
        if (widget == null) {
            return;
        }
        if (bounds.isEmpty()) {
            widget.visible = false;
            widget.active = false;
            return;
        }
        Integer base = c.detailsScrollState.baseY(widget);
        if (base == null) {
            widget.visible = false;
            widget.active = false;
            return;
        }
        widget.setY(base);
        // A row counts as in view while any part of it overlaps the panel bounds.
        boolean inViewport = base + widget.getHeight() >= bounds.y() && base <= bounds.bottom();
        widget.visible = compactAdvancedWidgetVisible(c, widget) && inViewport;
        widget.active = compactAdvancedWidgetActive(c, widget) && inViewport;
    }

    /**
     * Compact visibility follows the advanced-mode flags, not the scroll state, for the four
     * advanced rows. The folder keybind row is always hidden.
     */
    private static boolean compactAdvancedWidgetVisible(Context c, AbstractWidget widget) {
        if (widget == c.openClumpToggleButton) {
            return c.clumpAdvancedActive;
        }
        if (widget == c.groupCollapseDistanceSlider) {
            return c.groupAdvancedActive;
        }
        if (widget == c.folderKeybindRow) {
            return false;
        }
        if (widget == c.lockedToggleRow) {
            return c.lockedAdvancedActive;
        }
        return isDesiredVisible(c, widget);
    }

    /**
     * advancedSelectionLocked disables the clump and group rows but leaves the locked toggle
     * usable.
     */
    private static boolean compactAdvancedWidgetActive(Context c, AbstractWidget widget) {
        if (widget == c.openClumpToggleButton) {
            return c.clumpAdvancedActive && !c.advancedSelectionLocked;
        }
        if (widget == c.groupCollapseDistanceSlider) {
            return c.groupAdvancedActive && !c.advancedSelectionLocked;
        }
        if (widget == c.folderKeybindRow) {
            return false;
        }
        if (widget == c.lockedToggleRow) {
            return c.lockedAdvancedActive;
        }
        return c.detailsScrollState.desiredActive(widget);
    }

    /**
     * Only a WaypointRangedFloatSlider has the embedded-row setting; any other widget type is left
     * alone.
     */
    private static void setGroupCollapseDistanceEmbedded(Context c, boolean embeddedRow) {
        if (c.groupCollapseDistanceSlider instanceof WaypointRangedFloatSlider slider) {
            slider.setEmbeddedRow(embeddedRow);
        }
    }

    /**
     * Folder and bulk editors stack the locked toggle 26 pixels below the panel top, under the
     * keybind row when it is visible. Other editors stack it under the clump toggle and the
     * slider. Each visible row above adds its height plus at least 6 pixels.
     */
    private static int lockedToggleRowY(DetailsLayoutMetrics metrics, Context c) {
        if (c.folderEditor || c.commonBulkEditor) {
            int y = c.advancedPanelTop + 26;
            if (c.folderKeybindRow != null && isDesiredVisible(c, c.folderKeybindRow)) {
                y += c.folderKeybindRow.getHeight() + Math.max(6, metrics.gap);
            }
            return y;
        }

        int y = metrics.advancedRowY(c.advancedPanelTop);
        if (c.openClumpToggleButton != null && isDesiredVisible(c, c.openClumpToggleButton)) {
            y += c.openClumpToggleButton.getHeight() + Math.max(6, metrics.gap);
        }
        if (c.groupCollapseDistanceSlider != null && isDesiredVisible(c, c.groupCollapseDistanceSlider)) {
            y += c.groupCollapseDistanceSlider.getHeight() + Math.max(6, metrics.gap);
        }
        return y;
    }

    private static int folderKeybindRowY(DetailsLayoutMetrics metrics, Context c) {
        return c.advancedPanelTop + 26;
    }

    /**
     * The returned HSV y is already in screen coordinates, and detailsScroll is the clamped
     * offset.
     */
    record Result(int hsvSquareX, int hsvSquareY, int detailsScrollContentHeight, double detailsScroll,
                  CompactAdvancedBounds compactAdvancedBounds) {
    }

    /**
     * A screen-space rectangle. EMPTY and any rectangle with zero or negative size report isEmpty,
     * which makes callers hide the compact rows.
     */
    record CompactAdvancedBounds(int x, int y, int width, int height) {
        static final CompactAdvancedBounds EMPTY = new CompactAdvancedBounds(0, 0, 0, 0);

        int right() {
            return x + width;
        }

        int bottom() {
            return y + height;
        }

        boolean isEmpty() {
            return width <= 0 || height <= 0;
        }
    }

    /**
     * handled tells layout to skip generic placement; the coordinates are the HSV origin as
     * updated so far.
     */
    private record SpecialResult(boolean handled, int hsvSquareX, int hsvSquareY) {
    }

    /**
     * A mutable set of inputs that the caller fills before each layout call. The widget fields may
     * be null; the code null-checks them before use, and a missing widget simply takes no part in
     * the layout. Comparisons are by identity, so each field must be the same instance held in the
     * scroll state.
     */
    static final class Context {
        DetailsScrollState detailsScrollState;
        int detailsScrollLeft;
        int detailsScrollWidth;
        int detailsScrollTop;
        int detailsScrollBottom;
        int settingsRowGap;
        int detailsLeft;
        int detailsTop;
        /**
         * Same coordinate space as the scroll top; customize placement reads it through the
         * metrics.
         */
        int propertiesPanelTop;
        /**
         * Screen y where advanced rows begin. It sets the pinned rows' positions and the lower
         * edge of their visible band.
         */
        int advancedPanelTop;
        int footerActionLeft;
        int footerActionTop;
        /**
         * Starting HSV origin, returned unchanged when no colour row is placed.
         */
        int hsvSquareX;
        int hsvSquareY;
        int hsvSquareSize;
        int colorSwatchSize;
        /**
         * Read only on the early-return path; a full pass recomputes the height.
         */
        int detailsScrollContentHeight;
        /**
         * Requested scroll offset; layout clamps it against the computed content height.
         */
        double detailsScroll;
        boolean wideEditor;
        boolean commonBulkEditor;
        boolean folderEditor;
        boolean largeLayout;
        boolean mapEditorOnly;
        boolean lockedAdvancedActive;
        boolean clumpAdvancedActive;
        boolean groupAdvancedActive;
        boolean advancedSelectionLocked;
        AbstractWidget nameField;
        AbstractWidget colorEyedropperButton;
        AbstractWidget managePresetsButton;
        AbstractWidget labelPresetDropdown;
        AbstractWidget labelToggleRow;
        AbstractWidget labelHeaderWidget;
        AbstractWidget blockToggleRow;
        AbstractWidget blockHeaderWidget;
        AbstractWidget settingsGroupSpacer;
        AbstractWidget groupCollapseDistanceSlider;
        AbstractWidget openClumpToggleButton;
        AbstractWidget deleteOnArrivalToggleButton;
        AbstractWidget propertiesHeaderWidget;
        AbstractWidget throughWallsRow;
        AbstractWidget colorCaptionWidget;
        AbstractWidget presetCaptionWidget;
        AbstractWidget iconTypeCaptionWidget;
        AbstractWidget blockIconCaptionWidget;
        AbstractWidget labelIconValueButton;
        AbstractWidget labelCustomizeButton;
        AbstractWidget blockIconDropdown;
        AbstractWidget customIconDropdown;
        AbstractWidget initialIconPreviewAnchor;
        AbstractWidget labelIconTypeDropdown;
        AbstractWidget folderKeybindRow;
        AbstractWidget lockedToggleRow;
    }
}
