package com.rennotec.client.screen;

import com.rennotec.client.Waypoint;
import com.rennotec.client.WwConfig;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.ShapeElement;
import com.rennotec.render.WaypointOverlayLabelRenderer;
import com.rennotec.rennoTecClient;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class WwSettingsScreen extends class_437 implements PresetLibraryScreen.PresetLibraryParent {

	/**
	 * Clip bounds of a disclosure group in the properties panel.
	 *
	 * Rows of the group are clipped to the animated bottom so they do not draw outside the group.
	 */
	@Environment(EnvType.CLIENT)
	private record ComposerDisclosureClip(
			int startY,
			int fullBottom,
			int animatedBottom
	) {
	}

	private final Waypoint stylistPreviewWaypoint = new Waypoint(
			"stylist_preview",
			class_2338.field_10980,
			"wWaypoint",
			0xFFFFFF,
			"minecraft:grass_block",
			false,
			Waypoint.Type.NORMAL
	);

	/**
	 * Composer editor state for the default label composition.
	 */
	private String composerSelectedKind = "";
	private boolean composerDragActive = false;
	private boolean composerResizeActive = false;
	private boolean composerMarqueeActive = false;

	/** Layer reorder drag state (layers panel). */
	private boolean composerLayerDragActive = false;
	/**
	 * An empty string means no layer is being dragged.
	 */
	private String composerLayerDragKind = "";
	private double composerLayerDragCurY = 0.0;
	private double composerLayerDragAnchorOffY = 0.0;
	private boolean composerLayerDragMoved = false;
	/** Canvas preview scale passed to the label renderer. */
	private float composerCanvasScale = 2.0f;
	private float composerCanvasZoom = 1.0f;
	private boolean composerCheckerboard = true;
	private boolean composerCenterGuides = true;
	/** Zoom-percent badge at the top-right of the canvas. */
	private final int[] composerZoomBadgeRect = new int[4]; // x, y, w, h in screen px
	private int composerRowH = 20;
	private int composerLayersPanelX = 0;
	private int composerLayersPanelY = 0;
	private int composerLayersPanelW = 0;
	private int composerLayersPanelH = 0;
	private int composerCanvasX = 0;
	private int composerCanvasY = 0;
	private int composerCanvasW = 0;
	private int composerCanvasH = 0;

	private int composerPropsPanelX = 0;
	private int composerPropsPanelY = 0;
	private int composerPropsPanelW = 0;
	private int composerPropsPanelH = 0;
	private String composerPropsTitle = "";
	private class_2960 composerPropsTitleIcon;
	private int composerPropsTitleY = 0;
	private double composerPropsScroll = 0.0;
	private int composerPropsScrollTop = 0;
	private int composerPropsScrollBottom = 0;
	private int composerPropsScrollContentBottom = 0;
	private final List<RowText> composerPropRowTexts = new ArrayList<>();
	private final Map<String, ComposerDisclosureClip> composerDisclosureClips = new LinkedHashMap<>();
	/**
	 * Keyed by identity because RowText is a record with value equality, so two rows with
	 * identical fields would collide in a hashing map.
	 */
	private final Map<RowText, String> composerPropsDisclosureKeyByRow = new IdentityHashMap<>();
	private final int[] composerElScreenX = new int[4];
	private final int[] composerElScreenY = new int[4];
	private final int[] composerElScreenW = new int[4];
	private final int[] composerElScreenH = new int[4];
	private final float[] composerElScreenXF = new float[4];
	private final float[] composerElScreenYF = new float[4];
	private final float[] composerElScreenWF = new float[4];
	private final float[] composerElScreenHF = new float[4];

	/**
	 * NaN until a snap is found, and while NaN no guide line is drawn.
	 */
	private float composerSnapGX = Float.NaN;
	private float composerSnapGY = Float.NaN;

	/**
	 * Laid-out properties row. y is in unscrolled content space, and composerPropsScroll is
	 * subtracted when drawing.
	 */
	@Environment(EnvType.CLIENT)
	private record RowText(int y, String label, String description, String meta, int boxHeight, int x, int w,
			int labelColor, int descColor, Runnable action) {
	}

	// ── Composer layer + block-display rows ──

	/** 16x16 icon of the Block Display layer row. */
	private static final class_2960 LAYER_BLOCK_RENDER_ICON = class_2960.method_60655(
			"rennotec", "textures/gui/icons/block_render.png"
	);

	private void renderWaypointLabelStylistPanels(class_332 g, int mouseX, int mouseY) {
		WwConfig cfg = rennoTecClient.getConfig();
		if (cfg == null || this.field_22793 == null) return;

		// The composition is still checked for null after ensureLabelComposition.
		cfg.ensureLabelComposition();
		LabelComposition comp = cfg.defaultLabelComposition;
		if (comp == null) return;
		restoreStylistPreviewColorFromConfig(cfg);
		composerComputeElementRects(cfg, comp);

		// ── Panel backgrounds ──
		renderComposerPanel(g, composerLayersPanelX, composerLayersPanelY, composerLayersPanelW, composerLayersPanelH, "Layers");
		renderComposerPanel(g, composerCanvasX, composerCanvasY, composerCanvasW, composerCanvasH, "Canvas");
		renderComposerPanel(g, composerPropsPanelX, composerPropsPanelY, composerPropsPanelW, composerPropsPanelH, "Properties");

		// Properties rows are scrollable.
		renderComposerPropertiesSection(g);

		// ── LEFT: Layers list (reorderable) ──
		int layersBaseY = composerLayersPanelY + 30;
		// Layer rows are at least 26 px tall.
		int layersRowH = Math.max(26, composerRowH + 6);
		int layersRowGap = 8;
		int layersRowStep = layersRowH + layersRowGap;
		int layersRowX = composerLayersPanelX + 2;
		int rowRightX = composerLayersPanelX + composerLayersPanelW - 2;
		// Row layout: [ 16×16 icon at handleX | label ], visibility checkbox at the trailing edge.
		int handleX = composerLayersPanelX + 8;
		int handleW = 16;
		int iconSize = 16;
		// Checkbox sits at the trailing edge with the same gutter as the leading seam.
		int checkSz = 14;
		int edgeSeam = handleX - composerLayersPanelX;
		// The trailing gutter mirrors the 8 px leading one. The checkbox's right edge is 8 px
		// inside rowRightX.
		int checkX = rowRightX - edgeSeam - checkSz;
		int labelX = handleX + handleW + 6;

		List<String> kinds = composerKinds(comp);
		int kindCount = kinds.size();
		// Rows are listed in reverse of the composerKinds order.
		for (int disp = 0; disp < kindCount; disp++) {
			// The last entry of composerKinds is drawn at the top, so the list reads front-most
			// first.
			String kind = kinds.get(kindCount - 1 - disp);
			int yy = layersBaseY + disp * layersRowStep;
			boolean selected = composerSelectionContains(kind);
			// The hover band extends 2 px above and below, matching the highlight fill.
			boolean hovered = mouseX >= layersRowX && mouseX <= rowRightX && mouseY >= yy - 2 && mouseY <= yy + layersRowH + 2;
			boolean dragging = composerLayerDragActive && kind.equals(composerLayerDragKind);
			boolean vis = composerIsVisible(comp, kind);

			if (dragging) {
				// Dragged row: dark tint plus accent border.
				g.method_25294(layersRowX, yy - 2, rowRightX, yy + layersRowH + 2, 0x30000000);
				// The outline call takes width and height, whereas the fill calls take right and
				// bottom edges.
				g.method_73198(layersRowX, yy - 2, rowRightX - layersRowX, layersRowH + 4, 0x604C9AFF);
			} else if (selected) {
				g.method_25294(layersRowX, yy - 2, rowRightX, yy + layersRowH + 2, 0x264C9AFF);
				g.method_25294(layersRowX, yy - 2, layersRowX + 2, yy + layersRowH + 2, 0xFF4C9AFF);
			} else if (hovered) {
				g.method_25294(layersRowX, yy - 2, rowRightX, yy + layersRowH + 2, 0x14FFFFFF);
			}

			// Leading icon, if the kind has one.
			class_2960 layerIconId = composerLayerIcon(kind);
			if (layerIconId != null) {
				int iconY = yy + (layersRowH - iconSize) / 2;
				// 16×16 texture drawn at its native size.
				g.method_25290(class_10799.field_56883, layerIconId, handleX, iconY, 0, 0, iconSize, iconSize, iconSize, iconSize);
			}
			// Label
			String kindLabel = composerKindLabel(kind);
			int labelColor = vis ? (selected ? 0xFFFFFFFF : 0xFFE0E0E0) : 0xFF666666;
			// Centres 9 px text. A 26 px row gives (26 - 9) / 2 + 1 = 9 px down.
			g.method_51439(this.field_22793, class_2561.method_43470(kindLabel), labelX, yy + (layersRowH - 9) / 2 + 1, labelColor, false);

			// Visibility checkbox — inner square filled when visible.
			int checkY = yy + (layersRowH - checkSz) / 2;
			g.method_25294(checkX, checkY, checkX + checkSz, checkY + checkSz, 0xFF1B1B1B);
			g.method_73198(checkX, checkY, checkSz, checkSz, vis ? 0xFF4C9AFF : 0xFF777777);
			if (vis) {
				g.method_25294(checkX + 2, checkY + 2, checkX + checkSz - 2, checkY + checkSz - 2, 0xFF4C9AFF);
			}
		}

		// Block Display row.
		if (composerBlockRenderAvailable()) {
			int yy = composerBlockRenderRowY(comp);
			boolean hovered = mouseX >= layersRowX && mouseX <= rowRightX && mouseY >= yy - 2 && mouseY <= yy + layersRowH + 2;
			boolean vis = composerCurrentBlockRender();
			if (hovered) g.method_25294(layersRowX, yy - 2, rowRightX, yy + layersRowH + 2, 0x14FFFFFF);
			int blkIconY = yy + (layersRowH - 16) / 2;
			g.method_25290(class_10799.field_56883, LAYER_BLOCK_RENDER_ICON, handleX, blkIconY, 0, 0, 16, 16, 16, 16);
			int blkColor = vis ? 0xFFE0E0E0 : 0xFF666666;
			g.method_51439(this.field_22793, class_2561.method_43470("Block Display"), labelX, yy + (layersRowH - 9) / 2 + 1, blkColor, false);
			int checkY = yy + (layersRowH - checkSz) / 2;
			g.method_25294(checkX, checkY, checkX + checkSz, checkY + checkSz, 0xFF1B1B1B);
			g.method_73198(checkX, checkY, checkSz, checkSz, vis ? 0xFF4C9AFF : 0xFF777777);
			if (vis) g.method_25294(checkX + 2, checkY + 2, checkX + checkSz - 2, checkY + checkSz - 2, 0xFF4C9AFF);
		}

		// Outline of the dragged layer row.
		if (composerLayerDragActive && composerLayerDragMoved && !composerLayerDragKind.isEmpty()) {
			// y-position of the grabbed row follows the mouse with the original grab offset preserved
			int dragRowY = (int) Math.round(composerLayerDragCurY - composerLayerDragAnchorOffY);
			// Clamped from 8 px above the first row to one full step below the last layer row.
			// With 3 kinds and a 34 px step, the range is layersBaseY - 8 to layersBaseY + 102.
			dragRowY = class_3532.method_15340(dragRowY, layersBaseY - 8, layersBaseY + kindCount * layersRowStep);
			g.method_73198(layersRowX, dragRowY - 1, rowRightX - layersRowX, layersRowH + 2, 0xFF4C9AFF);
		}

		// ── CENTER: Canvas (preview + element rectangles) ──
		// Top-right view-zoom percentage badge.
		String zoomText = Math.round(composerCanvasZoom * 100.0f) + "%";
		int zoomPad = 5;
		int badgeH = 14;
		int badgeW = field_22793.method_1727(zoomText) + zoomPad * 2;
		int badgeX = composerCanvasX + composerCanvasW - badgeW - 6;
		int badgeY = composerCanvasY - 4;
		// The last drawn badge rect is kept in the field, so it follows the text width at the
		// current zoom.
		composerZoomBadgeRect[0] = badgeX;
		composerZoomBadgeRect[1] = badgeY;
		composerZoomBadgeRect[2] = badgeW;
		composerZoomBadgeRect[3] = badgeH;
		boolean zoomHovered = mouseX >= badgeX && mouseX <= badgeX + badgeW && mouseY >= badgeY && mouseY <= badgeY + badgeH;
		// An epsilon comparison keeps float drift from lighting the badge when the zoom is
		// effectively 100%.
		boolean zoomIsNonDefault = Math.abs(composerCanvasZoom - 1.0f) > 1e-4f;
		// A colour of 0 has zero alpha, so the badge is invisible until hovered or zoomed.
		int zoomFill = zoomHovered ? 0x22FFFFFF : (zoomIsNonDefault ? 0x14FFFFFF : 0);
		g.method_25294(badgeX, badgeY, badgeX + badgeW, badgeY + badgeH, zoomFill);
		g.method_73198(badgeX, badgeY, badgeW, badgeH, zoomHovered ? 0xFF888888 : 0);
		int zoomTextColor = zoomIsNonDefault ? 0xFF4C9AFF : (zoomHovered ? 0xFFFFFFFF : 0xFFBFC7D0);
		g.method_51439(this.field_22793, class_2561.method_43470(zoomText), badgeX + zoomPad, badgeY + (badgeH - 9) / 2 + 1, zoomTextColor, false);

		int previewX = composerCanvasX + 10;
		int previewY = composerCanvasY + 26;
		// Preview size is at least 1 px on a tiny canvas. The insets are 10 px on each side
		// horizontally, and 26 px top plus 8 px bottom vertically.
		int previewW = Math.max(1, composerCanvasW - 20);
		int previewH = Math.max(1, composerCanvasH - 34);
		if (composerCheckerboard) {
			int tile = composerCheckerTileSize(previewW, previewH);
			for (int cy = previewY; cy < previewY + previewH; cy += tile) {
				// The last row and column of tiles are cut short so the pattern never spills past
				// the preview edge.
				int h = Math.min(tile, previewY + previewH - cy);
				for (int cx = previewX; cx < previewX + previewW; cx += tile) {
					int w = Math.min(tile, previewX + previewW - cx);
					// Tile parity is counted from the preview origin, so the top-left tile is
					// always the darker colour.
					int checker = (((cx - previewX) / tile) + ((cy - previewY) / tile)) & 1;
					g.method_25294(cx, cy, cx + w, cy + h, checker == 0 ? 0xFFC8C8C8 : 0xFFF0F0F0);
				}
			}
		} else {
			g.method_25294(previewX, previewY, previewX + previewW, previewY + previewH, 0x26000000);
		}
		g.method_73198(previewX, previewY, previewW, previewH, 0x30FFFFFF);

		int previewCenterX = Math.round(composerCanvasViewCenterX());
		int canvasCenterY = Math.round(composerLabelHeightGuideY(cfg));
		if (composerCenterGuides) {
			int guideColor = composerCheckerboard ? 0xB0202020 : 0xB0E8E8E8;
			// Guides are drawn only when the centre actually falls inside the preview.
			if (previewCenterX >= previewX && previewCenterX <= previewX + previewW) {
				g.method_25294(previewCenterX - 1, previewY, previewCenterX + 1, previewY + previewH, guideColor);
			}
			if (canvasCenterY >= previewY && canvasCenterY <= previewY + previewH) {
				g.method_25294(previewX, canvasCenterY - 1, previewX + previewW, canvasCenterY + 1, guideColor);
			}
		}
		// NaN means no active snap guide. isFinite also rejects infinities.
		if (Float.isFinite(composerSnapGX)) {
			int gx = Math.round(composerSnapGX);
			int sg = 0xCC4C9AFF;
			g.method_25294(gx, previewY + 4, gx + 1, previewY + previewH - 4, sg);
		}
		if (Float.isFinite(composerSnapGY)) {
			int gy = Math.round(composerSnapGY);
			int sg = 0xCC4C9AFF;
			g.method_25294(previewX + 4, gy, previewX + previewW - 4, gy + 1, sg);
		}

		composerConfigurePreviewWaypoint(cfg, comp);
		// The label preview is scissored to the preview rect; the paired call after drawing ends
		// the clip.
		g.method_44379(previewX, previewY, previewX + previewW, previewY + previewH);
		WaypointOverlayLabelRenderer.drawLabelComposition(
				g,
				this.field_22793,
				this.field_22787 != null ? this.field_22787 : class_310.method_1551(),
				cfg,
				comp,
				stylistPreviewWaypoint,
				composerPreviewDistanceBlocks(),
				1.0f,
				composerCanvasScale,
				composerCanvasViewCenterX(),
				composerCanvasViewCenterY(cfg),
				composerCanvasZoom * 1.4f,
				1.0f,
				true
		);
		g.method_44380();

		String renderHoverKind = "";
		// Hover hit-testing pauses during drag, resize and marquee, so no hover outline competes
		// with the active gesture.
		if (!composerDragActive && !composerResizeActive && !composerMarqueeActive && composerCanvasInnerContains(mouseX, mouseY)) {
			renderHoverKind = composerHitElement(mouseX, mouseY, comp);
		}

		// Marquee preview: compute the rect once and derive which elements it touches so we can ghost-outline them as the user drags.
		Set<String> marqueeCandidates = Collections.emptySet();
		int[] marqueeR = composerMarqueeRect();
		if (marqueeR != null) {
			LinkedHashSet<String> cands = new LinkedHashSet<>();
			int mx0 = marqueeR[0], my0 = marqueeR[1], mx1 = mx0 + marqueeR[2], my1 = my0 + marqueeR[3];
			for (int i = 0; i < 4; i++) {
				// Elements with zero width or height cannot be caught by the marquee.
				if (composerElScreenWF[i] > 0 && composerElScreenHF[i] > 0) {
					float ex1 = composerElScreenXF[i] + composerElScreenWF[i], ey1 = composerElScreenYF[i] + composerElScreenHF[i];
					// Inclusive overlap test, so an element whose edge just touches the marquee
					// still counts as a candidate.
					if (ex1 >= mx0 && composerElScreenXF[i] <= mx1 && ey1 >= my0 && composerElScreenYF[i] <= my1) {
						cands.add(composerKindForIndex(i));
					}
				}
			}
			marqueeCandidates = cands;
		}

		// A second scissor keeps outlines, handles and the marquee inside the preview.
		g.method_44379(previewX, previewY, previewX + previewW, previewY + previewH);
		for (String kind : composerKinds(comp)) {
			int idx = composerKindIndex(kind);
			// A negative index or an empty rect means the kind has no on-canvas box this frame.
			if (idx < 0 || composerElScreenW[idx] <= 0 || composerElScreenH[idx] <= 0) continue;
			int sx = composerElScreenX[idx];
			int sy = composerElScreenY[idx];
			int sw = composerElScreenW[idx];
			int sh = composerElScreenH[idx];
			// Boxes entirely outside the preview get no outline or handles.
			if (sx + sw <= previewX || sx >= previewX + previewW || sy + sh <= previewY || sy >= previewY + previewH) continue;
			boolean selected = composerSelectionContains(kind);
			boolean primary = kind.equals(composerSelectedKind);
			// Hover and marquee highlights apply only to unselected elements, because selection
			// styling takes precedence.
			boolean hoverKind = kind.equals(renderHoverKind) && !selected;
			boolean marqueeCand = marqueeCandidates.contains(kind) && !selected;
			Object elForShape = composerElementForKind(comp, kind);
			ShapeElement.Type shapeType = (elForShape instanceof ShapeElement shp) ? shp.type : null;
			int shapeRot = (elForShape instanceof ShapeElement shp2) ? shp2.rotationDeg : 0;
			// Outlines follow the element's shape type and rotation.
			if (selected) {
				renderComposerElementOutline(g, sx - 1, sy - 1, sw + 2, sh + 2, shapeType, shapeRot, 0x404C9AFF);
				renderComposerElementOutline(g, sx, sy, sw, sh, shapeType, shapeRot, 0xFF4C9AFF);
			} else if (hoverKind) {
				renderComposerElementOutline(g, sx, sy, sw, sh, shapeType, shapeRot, 0x664C9AFF);
			} else if (marqueeCand) {
				renderComposerElementOutline(g, sx, sy, sw, sh, shapeType, shapeRot, 0xAA4C9AFF);
			} else if (!composerCheckerboard) {
				renderComposerElementOutline(g, sx, sy, sw, sh, shapeType, shapeRot, 0x50FFFFFF);
			}
			// Resize handles appear only with exactly one element selected, and only on the
			// primary one. Two or more selected use the group box below.
			if (selected && primary && composerSelectionSize() == 1) {
				renderComposerHandles(g, sx, sy, sw, sh, composerHandleVisibilityForKind(comp, kind));
			}
		}
		// Outer bounding box for multi select.
		if (composerSelectionSize() >= 2) {
			int[] b = composerSelectionBounds();
			if (b != null) {
				int pad = 2;
				// The 2 px pad grows the box by 4 px in each dimension, so it clears the 1 px
				// selection outlines.
				g.method_73198(b[0] - pad, b[1] - pad, b[2] + pad * 2, b[3] + pad * 2, 0xFF4C9AFF);
				renderComposerHandles(g, b[0] - pad, b[1] - pad, b[2] + pad * 2, b[3] + pad * 2);
			}
		}
		// Marquee preview last so it sits on top.
		if (marqueeR != null) {
			int mx0 = marqueeR[0], my0 = marqueeR[1], mw = marqueeR[2], mh = marqueeR[3];
			g.method_25294(mx0, my0, mx0 + mw, my0 + mh, 0x204C9AFF);
			g.method_73198(mx0, my0, mw, mh, 0xCC4C9AFF);
		}
		g.method_44380();
	}

	private void renderComposerPanel(class_332 g, int x, int y, int w, int h, String title) {
		int px0 = x - 6;
		int py0 = y - 6;
		int px1 = x + w + 6;
		// The background extends 6 px beyond left, right and top, but stops exactly at y + h.
		int py1 = y + h;
		g.method_25294(px0, py0, px1, py1, 0x20000000);
		g.method_73198(px0, py0, px1 - px0, py1 - py0, 0x30FFFFFF);
		if (title != null && !title.isEmpty()) {
			g.method_51439(this.field_22793, class_2561.method_43470(title), x + 2, py0 + 5, 0xFFE0E0E0, false);
		}
	}

	private void renderComposerPropertiesSection(class_332 g) {
		String title = composerPropsTitle;
		// Without a title, neither the header nor any row is drawn.
		if (g == null || this.field_22793 == null || title == null || title.isEmpty()) return;

		// Section header: optional icon + title.
		int px = composerPropsPanelX + 4;
		int py = composerPropsTitleY - 6;
		int headerH = 34;
		class_2960 icon = composerPropsTitleIcon;
		int iconX = px + 14;
		int iconY = py + (headerH - 16) / 2;
		if (icon != null) {
			g.method_25290(class_10799.field_56883, icon, iconX, iconY, 0, 0, 16, 16, 16, 16);
		}
		// With an icon, the title shifts right by 16 px of icon plus a 10 px gap.
		int titleX = icon != null ? iconX + 16 + 10 : px + 14;
		int titleY = py + (headerH - 9) / 2 + 1;
		g.method_51439(this.field_22793, class_2561.method_43470(title), titleX, titleY, 0xFFE0E0E0, false);

		// Rows (scrollable)
		for (RowText rt : composerPropRowTexts) {
			int y = (int) Math.round(rt.y - composerPropsScroll);
			// Rows lying wholly above or below the scroll viewport are skipped.
			if (y + rt.boxHeight < composerPropsScrollTop || y > composerPropsScrollBottom) continue;
			String disclosureKey = composerPropsDisclosureKeyByRow.get(rt);
			int rowClipTop = composerPropsScrollTop;
			int rowClipBottom = composerPropsScrollBottom;
			if (disclosureKey != null) {
				ComposerDisclosureClip clip = composerDisclosureClips.get(disclosureKey);
				// A row tied to a disclosure with no recorded clip is not drawn at all.
				if (clip == null) continue;
				// Keep any child that crosses a disclosure from bleeding through the parent header,
				// including a label that is technically on-screen but partly under that header.
				rowClipTop = Math.max(rowClipTop, (int) Math.round(clip.startY - composerPropsScroll));
				rowClipBottom = Math.min(rowClipBottom, (int) Math.round(clip.animatedBottom - composerPropsScroll));
				// Skipped when the clip window is empty or the row lies entirely outside it.
				if (rowClipBottom <= rowClipTop || y >= rowClipBottom || y + rt.boxHeight <= rowClipTop) continue;
			}

			String label = rt.label != null ? rt.label : "";
			// Truncates only when the label overflows and the width can hold more than the
			// ellipsis, so the cut length stays positive.
			if (rt.w > 0 && this.field_22793.method_1727(label) > rt.w && rt.w > this.field_22793.method_1727("...")) {
				label = this.field_22793.method_27523(label, rt.w - this.field_22793.method_1727("...")) + "...";
			}

			// Only disclosure rows partly outside their clip window need the scissor.
			boolean clipRow = disclosureKey != null
					&& (y < rowClipTop || y + rt.boxHeight > rowClipBottom);
			if (clipRow) {
				// Enable scissor only for the few clipped disclosure rows, not every row.
				g.method_44379(scFloor(composerPropsPanelX), scFloor(rowClipTop), scCeil(composerPropsPanelX + composerPropsPanelW), scCeil(rowClipBottom));
			}
			// Max(0, ...) keeps a row shorter than the font from shifting its text upward.
			g.method_51439(this.field_22793, class_2561.method_43470(label), rt.x, y + Math.max(0, (rt.boxHeight - this.field_22793.field_2000) / 2) + 1, rt.labelColor, false);
			if (clipRow) {
				g.method_44380();
			}
		}

		// Scrollbar
		int viewH = Math.max(1, composerPropsScrollBottom - composerPropsScrollTop);
		int contentH = Math.max(0, composerPropsScrollContentBottom - composerPropsScrollTop);
		// No scrollbar while all content fits.
		if (contentH > viewH) {
			int sbX = composerPropsPanelX + composerPropsPanelW + 2;
			int sbY = composerPropsScrollTop;
			int sbH = viewH;
			// The thumb scales with the visible fraction but is at least 18 px. A 100 px view over
			// 250 px of content gives a 40 px thumb.
			int thumbH = Math.max(18, Math.round((viewH / (float) Math.max(1, contentH)) * sbH));
			int maxThumbY = Math.max(sbY, sbY + sbH - thumbH);
			// The divisor is at least 1 to avoid dividing by zero. Continuing the example, scroll
			// 75 of 150 places the thumb 30 px down the 60 px track.
			int thumbY = sbY + (int) Math.round((composerPropsScroll / Math.max(1.0, contentH - viewH)) * Math.max(0, sbH - thumbH));
			thumbY = class_3532.method_15340(thumbY, sbY, maxThumbY);
			g.method_25294(sbX, sbY, sbX + 2, sbY + sbH, 0x30303030);
			g.method_25294(sbX, thumbY, sbX + 2, thumbY + thumbH, 0xAA4C9AFF);
		}
	}

}
