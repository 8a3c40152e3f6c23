/*
 * Computes pixel geometry for the waypoint screen in stages. frame sizes and centres the window
 * and splits it into a list column and a details column. content places the list, titles, fields
 * and footer buttons from a frame, and topFields lays out the name, X/Y/Z and copy controls across
 * the details card. Each result feeds the next call. mapEditorFrame and Frame.detailsOnly reshape
 * a frame into a single details column with no list.
 */
package com.rennotec.client.screen;

import com.rennotec.client.UiScale;

/** Window/list/footer geometry for {@link WaypointListScreen#init()}. */
final class WaypointListInitLayout {
	private WaypointListInitLayout() {
	}

	/**
	 * Same as the four-argument overload with largeUiScale false.
	 */
	static Frame frame(int w, int h, float s) {
		return frame(w, h, s, false);
	}

	static Frame frame(int w, int h, float s, boolean largeUiScale) {
		int listRowH = UiScale.s(22, s, 14);
		int listRowGap = UiScale.s(4, s, 2);
		int listSpacing = listRowH + listRowGap;
		int listPad = UiScale.s(8, s, 4);
		int listScrollPad = UiScale.s(36, s, 18);
		int ctxRowH = UiScale.s(18, s, 12);
		int ctxPad = UiScale.s(4, s, 2);
		int ctxHPad = UiScale.s(8, s, 4);

		// The margin is the shorter side divided by 18, clamped to 8..24. For 1920x1080 that gives
		// min(24,60)=24, so the window is min(1872,920)=920 by min(1032,560)=560, centred at
		// 500,260.
		int margin = Math.max(8, Math.min(24, Math.min(w, h) / 18));
		int winW = Math.min(w - margin * 2, 920);
		int winH = Math.min(h - margin * 2, 560);
		int effectiveMargin = margin;
		// If large UI scale leaves the window too cramped, reduce the margin once.
		boolean largeCompact = largeUiScale && (winW < 760 || winH < 430);
		// Example: 800x480 with large scale gives margin 24 and width 752, which is under 760. The
		// margin drops to max(6,min(10,13))=10 and the window grows to 780x460. The reduction
		// happens once and the result is not rechecked.
		if (largeCompact) {
			effectiveMargin = Math.max(6, Math.min(10, Math.min(w, h) / 36));
			winW = Math.min(w - effectiveMargin * 2, 920);
			winH = Math.min(h - effectiveMargin * 2, 560);
		}
		int winX = (w - winW) / 2;
		int winY = (h - winH) / 2;

		// compact covers every large-compact window plus any window under 720 wide or 420 high. It
		// selects the smaller padding, header and gap values below.
		boolean compact = largeCompact || winH < 420 || winW < 720;
		int pad = largeCompact ? UiScale.s(8, s, 6) : UiScale.s(compact ? 12 : 16, s, 8);
		int headerH = UiScale.s(compact ? 16 : 18, s, 12);
		int headerGap = largeCompact ? UiScale.s(4, s, 3) : UiScale.s(compact ? 6 : 8, s, 4);
		int footerGap = largeCompact ? UiScale.s(4, s, 3) : UiScale.s(compact ? 6 : 8, s, 4);

		int listX = winX + pad;
		// The list column takes 30% of the window width, clamped to 260..300 normally or 160..210
		// in large-compact, so a 920 wide window gives 276. The details column fills the rest up
		// to the inner padding on the right.
		int listW = largeCompact ? Math.min(210, Math.max(160, (int) Math.round(winW * 0.30))) : Math.min(300, Math.max(260, (int) Math.round(winW * 0.30)));
		int detailsX = listX + listW + pad;
		int detailsW = (winX + winW - pad) - detailsX;
		int detailsY = winY + pad;
		return new Frame(listRowH, listRowGap, listSpacing, listPad, listScrollPad, ctxRowH, ctxPad, ctxHPad, winW, winH, winX, winY, compact, largeCompact, pad,
			headerH, headerGap, footerGap, listX, listW, detailsX, detailsW, detailsY
		);
	}

	/**
	 * Caps the window at 680x500 and recentres it, and gives the details column the full inner
	 * width with listWidth 0. compact is recomputed against the smaller 640/440 limits, while
	 * spacing values and largeCompact are inherited from the base frame.
	 */
	static Frame mapEditorFrame(int width, int height, float uiScale, boolean largeUiScale) {
		Frame base = frame(width, height, uiScale, largeUiScale);
		int winWidth = Math.min(base.windowWidth, 680);
		int winHeight = Math.min(base.windowHeight, 500);
		int winLeft = (width - winWidth) / 2;
		int winTop = (height - winHeight) / 2;
		int detailsLeft = winLeft + base.panelPadding;
		int detailsWidth = Math.max(1, winWidth - base.panelPadding * 2);
		boolean compact = winWidth < 640 || winHeight < 440;
		return new Frame(
				base.listRowHeight, base.listRowGap, base.listSpacing, base.listInnerPadding,
				base.listScrollPadding, base.contextRowHeight, base.contextPad, base.contextHpad,
				winWidth, winHeight, winLeft, winTop, compact, base.largeCompact, base.panelPadding,
				base.headerHeight, base.headerGap, base.footerGap,
				detailsLeft, 0, detailsLeft, detailsWidth, winTop + base.panelPadding
		);
	}

	static Content content(Frame frame, float uiScale, int searchBoxY, int lineHeight) {
		// The section title sits just above the search box but never higher than a fixed offset
		// below the window top.
		int sectionTitleY = Math.max(frame.windowTop + UiScale.s(26, uiScale, 18), searchBoxY - UiScale.s(14, uiScale, 10));
		int modeHintH = frame.largeCompact ? UiScale.s(16, uiScale, 14) : UiScale.s(frame.compact ? 26 : 30, uiScale, 18);
		int modeHintY = frame.detailsTop + frame.headerHeight + 2;

		int rowGap = UiScale.s(frame.largeCompact ? 4 : (frame.compact ? 4 : 6), uiScale, 3);
		int listTop = searchBoxY + UiScale.s(frame.largeCompact ? 24 : 28, uiScale, 20);
		int baseButtonH = UiScale.s(frame.compact ? 18 : 20, uiScale, 14);
		int listControlsH = baseButtonH + rowGap;
		// The list ends above the footer button row.
		int listH = Math.max(0, frame.windowTop + frame.windowHeight - frame.panelPadding - frame.footerGap - baseButtonH - UiScale.s(8, uiScale, 4) - listTop);
		int fieldH = UiScale.s(frame.compact ? 18 : 20, uiScale, 14);
		int detailsPad = UiScale.s(frame.largeCompact ? 8 : (frame.compact ? 10 : 12), uiScale, 8);
		int detailsTitleY = frame.detailsTop + frame.headerHeight + frame.headerGap + modeHintH - UiScale.s(4, uiScale, 2);
		// Start fields directly under the details card title (no extra blank space).
		int detailsCoordY = detailsTitleY + detailsPad + lineHeight + UiScale.s(5, uiScale, 3);

		int copyBtnW = UiScale.s(112, uiScale, 88);

		// Buttons
		int btnH = baseButtonH;
		int btnGap = rowGap;
		int pickDimBtnPreferredW = frame.compact ? 76 : 88;
		int cardPad = UiScale.s(12, uiScale, 8);
		// The footer stacks upward from the window bottom: close first, create one gap above it,
		// then delete one gap above create.
		int btnCloseMarginBottom = frame.largeCompact ? 24 : 30;
		int btnCloseY = frame.windowTop + frame.windowHeight - btnCloseMarginBottom;
		int btnCreateY = btnCloseY - btnGap - btnH;
		int btnDeleteY = btnCreateY - btnGap - btnH;
		return new Content(sectionTitleY, modeHintH, modeHintY, rowGap, listTop, baseButtonH, listControlsH, listH, fieldH, detailsPad, detailsTitleY, detailsCoordY, copyBtnW, pickDimBtnPreferredW, cardPad, btnCloseY, btnCreateY, btnDeleteY
		);
	}

	/**
	 * Gives the bottom limit of the scrollable details area. In large-compact it stops a row gap
	 * above the create button, otherwise a row gap above the delete button, which sits higher.
	 */
	static int detailsScrollBottom(Frame frame, Content content) {
		if (frame.largeCompact) {
			return content.createY - content.rowGap;
		}
		return content.deleteY - content.rowGap;
	}

	static TopFields topFields(Frame frame, Content content, int copyLabelW) {
		int fullNX = frame.detailsLeft + content.detailsCardPad;
		int fullNY = content.firstFieldY;
		int fullNW;
		int fullXX;
		int fullYX;
		int fullZX;
		int fullYY;
		int fullCopyX;
		int fullZW;
		int detailsPadX = content.detailsCardPad;
		int detailsContentW = frame.detailsWidth;
		int fieldH = content.fieldHeight;
		int btnH = content.baseButtonHeight;
		// The card width inside its padding is floored at 40 so narrow frames still produce
		// positive widths.
		int availableCardW = Math.max(40, detailsContentW - detailsPadX * 2);
		int startX = fullNX;
		if (frame.largeCompact) {
			// In large UI scale, prefer a single-row layout: Name, X/Y/Z, and Copy.
			// If the card is tight, shrink fields proportionally instead of overflowing/cropping.
			int gap = (availableCardW < 280 ? 5 : 6);
			int copyH = Math.max(fieldH, content.baseButtonHeight);
			int copyW = copyH;

			// Minimum usable coordinate box size; scale down gracefully if needed.
			int minXYZ = availableCardW < 280 ? 28 : 44;
			int maxXYZ = 78;
			int minName = availableCardW < 280 ? 72 : 128;
			// Example: a 300 wide card with 20 px fields gives copyW 20, gap 6 and minimum name
			// 128, so usableXYZ=300-128-20-24=128. Each box gets 128/3=42, which is under 3*44, so
			// the minimum is not enforced. The name then takes the rest: 300-20-126-24=130.
			int usableXYZ = Math.max(0, availableCardW - minName - copyW - gap * 4);
			// Preserve each field box as equal width when space is available, then shrink all
			// coordinate boxes together when the card gets narrow.
			int xyzEach = Math.min(maxXYZ, Math.max(1, usableXYZ / 3));
			if (usableXYZ >= minXYZ * 3) {
				xyzEach = Math.max(minXYZ, xyzEach);
			}
			int xyz = xyzEach;
			int remainingNameW = Math.max(40, availableCardW - copyW * 1 - xyz * 3 - gap * 4);

			int x = startX;
			int nameW = remainingNameW;
			int xXLocal = x + nameW + gap;
			int xYLocal = xXLocal + xyz + gap;
			int xZLocal = xYLocal + xyz + gap;
			// Keeps the square copy button inside the card's right edge and never left of the name
			// field.
			int copyX = Math.max(startX, Math.min(frame.detailsLeft + frame.detailsWidth - content.detailsCardPad - copyW, xZLocal + xyz + gap));
			fullNW = nameW;
			fullXX = xXLocal;
			fullYX = xYLocal;
			fullZX = xZLocal;
			fullYY = fullNY;
			fullCopyX = copyX;
			fullZW = xyz;
			// nextY is where the next row may start: below the field, plus card padding and a row
			// gap.
			return new TopFields(false, fullNX, fullNY, fullNW, fullXX, fullYX, fullZX, fullYY, fullZW, fullCopyX, copyW, false, fullNY + fieldH + detailsPadX + content.rowGap
			);
		} else {
			int gap = 10;
			int smallCopyW = Math.max(fieldH, btnH);
			int fullCopyW = Math.max(content.copyButtonWidth, copyLabelW + 34);
			int nameW = Math.max(180, (int) Math.round(detailsContentW * 0.36));
			int minXYZ = 66;
			int minSnbtName = 168;
			int copyW = smallCopyW;
			// The labelled copy button is used only in non-compact frames, and only when the name
			// keeps at least 168 px after reserving the button, four gaps and three 66 px boxes.
			// Otherwise the square button stays and copyHasLabel is false. Example: 600 wide
			// details, pad 12 and a 112 button leave 600-24-350=226, so the name becomes
			// min(216,226)=216.
			if (!frame.compact) {
				int snbtReservedW = fullCopyW + gap * 4 + minXYZ * 3;
				int nameAvailableW = detailsContentW - detailsPadX * 2 - snbtReservedW;
				if (nameAvailableW >= minSnbtName) {
					copyW = fullCopyW;
					nameW = Math.min(nameW, nameAvailableW);
				}
			}
			// The coordinate boxes share what remains, clamped to 66..92. Continuing the example,
			// (600-24-216-112-40)/3=69. If the 66 floor overflows the card, the copy button is
			// pulled back to the card edge.
			int xyz = Math.max(66, Math.min(92, (detailsContentW - detailsPadX * 2 - nameW - copyW - gap * 4) / 3));

			int nameX = fullNX;
			int nameY = fullNY;
			int xXLocal = nameX + nameW + gap;
			int xYLocal = xXLocal + xyz + gap;
			int xZLocal = xYLocal + xyz + gap;
			int copyX = Math.min(xZLocal + xyz + gap, frame.detailsLeft + detailsContentW - detailsPadX - copyW);
			fullNW = nameW;
			fullXX = xXLocal;
			fullYX = xYLocal;
			fullZX = xZLocal;
			fullYY = nameY;
			fullCopyX = copyX;
			fullZW = xyz;
			boolean fullCopyHasLabel = copyW > smallCopyW;
			return new TopFields(false, fullNX, fullNY, fullNW, fullXX, fullYX, fullZX, fullYY, fullZW, fullCopyX, copyW, fullCopyHasLabel, fullNY + fieldH + detailsPadX + content.rowGap
			);
		}
	}

	record Frame(
		int listRowHeight,
		int listRowGap,
		int listSpacing,
		int listInnerPadding,
		int listScrollPadding,
		int contextRowHeight,
		int contextPad,
		int contextHpad,
		int windowWidth,
		int windowHeight,
		int windowLeft,
		int windowTop,
		boolean compact,
		boolean largeCompact,
		int panelPadding,
		int headerHeight,
		int headerGap,
		int footerGap,
		int listLeft,
		int listWidth,
		int detailsLeft,
		int detailsWidth,
		int detailsTop
	) {
		/**
		 * Keeps the same window but spans the details column across the whole inner width with
		 * list width 0, like mapEditorFrame without resizing.
		 */
		Frame detailsOnly() {
			int left = windowLeft + panelPadding;
			int width = Math.max(1, windowWidth - panelPadding * 2);
			return new Frame(
				listRowHeight, listRowGap, listSpacing, listInnerPadding, listScrollPadding,
				contextRowHeight, contextPad, contextHpad, windowWidth, windowHeight, windowLeft, windowTop,
				compact, largeCompact, panelPadding, headerHeight, headerGap, footerGap,
				left, 0, left, width, detailsTop
			);
		}
	}

	record Content(
		int sectionTitleY,
		int modeHintHeight,
		int modeHintY,
		int rowGap,
		int listTop,
		int baseButtonHeight,
		int listControlsHeight,
		int listHeight,
		int fieldHeight,
		int detailsCardPad,
		int detailsCardTop,
		int firstFieldY,
		int copyButtonWidth,
		int preferredPicker,
		int cardPad,
		int closeY,
		int createY,
		int deleteY
	) {
	}

	record TopFields(
		boolean stacked,
		int nameX,
		int nameY,
		int nameW,
		int xX,
		int yX,
		int zX,
		int coordY,
		int coordW,
		int copyX,
		int copyW,
		boolean copyHasLabel,
		int nextY
	) {
	}
}
