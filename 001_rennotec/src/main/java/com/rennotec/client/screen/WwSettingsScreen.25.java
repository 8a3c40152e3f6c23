package com.rennotec.client.screen;
import com.rennotec.client.ColorUtil;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WwConfig;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.ShapeElement;
import com.rennotec.client.label.preset.LabelGlobals;
import com.rennotec.render.WaypointOverlayLabelRenderer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3532;
import net.minecraft.class_364;
import net.minecraft.class_4068;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class WwSettingsScreen extends class_437 implements PresetLibraryScreen.PresetLibraryParent {
private int panelLeft;
private int panelRight;
private float screenScale = 1f;
private static final class_2960 LAYER_TEXT_ICON = class_2960.method_60655("rennotec", "textures/gui/icons/layer_text.png");
private static final class_2960 LAYER_DISTANCE_ICON = class_2960.method_60655("rennotec", "textures/gui/icons/layer_distance.png");
private static final class_2960 LAYER_PINPOINT_ICON = class_2960.method_60655("rennotec", "textures/gui/icons/layer_icon.png");
private static final class_2960 LAYER_SHAPE_ICON = class_2960.method_60655("rennotec", "textures/gui/icons/layer_shape.png");
private static final int[] STYLIST_PREVIEW_DISTANCES = new int[] { 10, 50, 200, 1000, 10000, 100000 };
private final Waypoint stylistPreviewWaypoint = new Waypoint("stylist_preview", net.minecraft.class_2338.field_10980, "wWaypoint", 0xFFFFFF, "minecraft:grass_block", false, Waypoint.Type.NORMAL);
private float stylistPreviewHueDeg = 209f;
private float stylistPreviewS = 0.70f;
private float stylistPreviewV = 1.0f;
private int stylistRightX;
private int stylistRightY;
private int stylistRightW;
private int stylistRightH;
private int composerPreviewDistIdx = 0;
private float composerCanvasScale = 2.0f; // 2:1 preview scale (large scale).
private float composerCanvasZoom = 1f;
private float composerCanvasPanX = 0f;
private float composerCanvasPanY = 0f;
// Mouse Y and label height captured when a label-height drag starts.
private double composerLabelHeightDragStartY;
private float composerLabelHeightDragStartValue;
private Waypoint detachedStylistWaypoint;
private int composerCanvasX, composerCanvasY, composerCanvasW, composerCanvasH;
private int composerPropsPanelX, composerPropsPanelW;
private double composerPropsScroll = 0.0;
private int composerPropsScrollTop;
private int composerPropsScrollBottom;
private final java.util.List<class_339> composerPropsScrollWidgets = new ArrayList<>();
private final java.util.Map<String, ComposerDisclosureClip> composerDisclosureClips = new LinkedHashMap<>();
private final java.util.Map<class_339, String> composerPropsDisclosureKeyByWidget = new IdentityHashMap<>();

// Composition element bounds in screen space (indexed by element.index).
private final int[] composerElScreenX = new int[4];
private final int[] composerElScreenY = new int[4];
private final int[] composerElScreenW = new int[4];
private final int[] composerElScreenH = new int[4];
private final float[] composerElScreenXF = new float[4];
private final float[] composerElScreenYF = new float[4];
private final float[] composerElScreenWF = new float[4];
private final float[] composerElScreenHF = new float[4];

@Environment(EnvType.CLIENT)
private record ComposerDisclosureClip(int startY, int fullBottom, int animatedBottom) {}

private void renderComposerPropsWidgets(class_332 g, int mouseX, int mouseY, float delta) {
	if (g == null || composerPropsScrollWidgets.isEmpty()) return;
	int panelLeft = composerPropsPanelX;
	int panelRight = composerPropsPanelX + composerPropsPanelW;
	for (class_364 child : method_25396()) {
		if (!(child instanceof class_339 widget)) continue;
		if (!composerPropsScrollWidgets.contains(widget)) continue;
		if (!(child instanceof class_4068 renderable)) continue;
		String disclosureKey = composerPropsDisclosureKeyByWidget.get(widget);
		int clipTop = composerPropsScrollTop;
		int clipBottom = composerPropsScrollBottom;
		if (disclosureKey != null) {
			ComposerDisclosureClip clip = composerDisclosureClips.get(disclosureKey);
			// A widget mapped to a disclosure key that has no clip record is not drawn at all.
			if (clip == null) continue;
			// Widgets inside a disclosure section are clipped further, to that section's span
			// shifted by the scroll offset. animatedBottom moves while the section opens or
			// closes, so the widgets appear to slide into view.
			clipTop = Math.max(clipTop, (int) Math.round(clip.startY() - composerPropsScroll));
			clipBottom = Math.min(clipBottom, (int) Math.round(clip.animatedBottom() - composerPropsScroll));
		}
		// A fully collapsed section leaves an empty or inverted band, so nothing is drawn.
		if (clipBottom <= clipTop) continue;
		if (widget.method_46427() + widget.method_25364() < clipTop || widget.method_46427() > clipBottom) continue;
		// Each widget pushes and pops its own scissor, so one widget's clip band never carries
		// over to the next.
		g.method_44379(scFloor(panelLeft), scFloor(clipTop), scCeil(panelRight), scCeil(clipBottom));
		renderable.method_25394(g, mouseX, mouseY, delta);
		g.method_44380();
	}
}

private void composerConfigurePreviewWaypoint(WwConfig cfg, LabelComposition comp) {
	Waypoint detached = detachedStylistWaypoint;
	if (detached != null) {
		stylistPreviewWaypoint.setColor(detached.getColor());
		stylistPreviewWaypoint.setName(detached.getName() != null && !detached.getName().isBlank() ? detached.getName() : "Waypoint");
		stylistPreviewWaypoint.setIconId(detached.getIconId() != null && !detached.getIconId().isBlank() ? detached.getIconId() : "minecraft:grass_block");
	} else {
		// The mask drops any bits above RGB.
		int previewRgb = ColorUtil.hsvToRgb(stylistPreviewHueDeg, stylistPreviewS, stylistPreviewV) & 0xFFFFFF;
		stylistPreviewWaypoint.setColor(previewRgb);
		stylistPreviewWaypoint.setName(cfg.labelTextDefaultName != null && !cfg.labelTextDefaultName.isBlank() ? cfg.labelTextDefaultName : "wWaypoint");
		stylistPreviewWaypoint.setIconId(comp.icon != null && comp.icon.iconId != null && !comp.icon.iconId.isBlank() ? comp.icon.iconId : "minecraft:grass_block");
	}
	stylistPreviewWaypoint.setLabelType(Waypoint.LabelType.TEXT);
	stylistPreviewWaypoint.setIconLabelMode(Waypoint.IconLabelMode.BLOCK);
	stylistPreviewWaypoint.setLabelGlobals(LabelGlobals.fromConfig(cfg));
}

private int composerPreviewDistanceBlocks() {
	Waypoint wp = detachedStylistWaypoint;
	class_310 mc = this.field_22787 != null ? this.field_22787 : class_310.method_1551();
	if (wp != null && mc != null && mc.field_1724 != null && wp.getPosition() != null) {
		double dx = (wp.getPosition().method_10263() + 0.5) - mc.field_1724.method_23317();
		double dy = (wp.getPosition().method_10264() + 0.5) - mc.field_1724.method_23318();
		double dz = (wp.getPosition().method_10260() + 0.5) - mc.field_1724.method_23321();
		// The distance is measured from the block centre (+0.5) to the player position, floored
		// and never negative. A gap of (3, 4, 0) gives 5.
		return Math.max(0, class_3532.method_15357(Math.sqrt((dx * dx) + (dy * dy) + (dz * dz))));
	}
	// The index is clamped, so an out-of-range value picks the nearest end of the distance table.
	return STYLIST_PREVIEW_DISTANCES[class_3532.method_15340(composerPreviewDistIdx, 0, STYLIST_PREVIEW_DISTANCES.length - 1)];
}

private int composerKindIndex(String kind) {
	// Order is icon, text, distance, shape. An unknown kind gives -1, and a null kind throws from
	// the switch.
	return switch (kind) {
		case "icon" -> 0;
		case "text" -> 1;
		case "distance" -> 2;
		case "shape" -> 3;
		default -> -1;
	};
}

private net.minecraft.class_2960 composerLayerIcon(String kind) {
	return switch (kind) {
		case "icon" -> LAYER_PINPOINT_ICON;
		case "text" -> LAYER_TEXT_ICON;
		case "distance" -> LAYER_DISTANCE_ICON;
		case "shape" -> LAYER_SHAPE_ICON;
		default -> null;
	};
}

private int composerCanvasCenterX() {
	return composerCanvasX + composerCanvasW / 2;
}

private int composerCanvasCenterY() {
	// The centre sits at least 20 px below the canvas top, even on a short canvas.
	return composerCanvasY + Math.max(20, composerCanvasH / 2);
}

private float composerLabelHeightOffsetPx(WwConfig cfg) {
	float labelHeight = cfg != null && Float.isFinite(cfg.labelEyeOffset) ? cfg.labelEyeOffset : 2.5f;
	// 2.5 blocks is the neutral label height, and each block away from it moves the view 32 px
	// times zoom, with zoom floored at 0.25. At offset 3.0 and zoom 1 that gives (2.5 - 3.0) * 32
	// = -16, so the view moves 16 px up.
	return (2.5f - labelHeight) * 32.0f * Math.max(0.25f, composerCanvasZoom);
}

private float composerLabelHeightWorldY(WwConfig cfg) {
	float labelHeight = cfg != null && Float.isFinite(cfg.labelEyeOffset) ? cfg.labelEyeOffset : 2.5f;
	return (2.5f - labelHeight) * 32.0f;
}

private float composerLabelHeightGuideY(WwConfig cfg) {
	return composerCanvasViewCenterY(cfg);
}

private float composerCanvasViewCenterX() {
	return composerCanvasCenterX() + composerCanvasPanX;
}

private float composerCanvasViewCenterY(WwConfig cfg) {
	return composerCanvasCenterY() + composerCanvasPanY + composerLabelHeightOffsetPx(cfg);
}

private boolean composerHitLabelHeightGuide(WwConfig cfg, double mouseX, double mouseY) {
	return composerCanvasInnerContains(mouseX, mouseY)
		&& Math.abs(mouseY - composerLabelHeightGuideY(cfg)) <= Math.max(5f, 4f * Math.max(1f, this.screenScale));
}

private boolean composerCanvasViewChanged() {
	// Small tolerances keep float noise from counting as a changed view.
	return Math.abs(composerCanvasZoom - 1.0f) > 0.0001f
		|| Math.abs(composerCanvasPanX) > 0.5f
		|| Math.abs(composerCanvasPanY) > 0.5f;
}

private void composerResetCanvasView() {
	composerCanvasZoom = 1.0f;
	composerCanvasPanX = 0.0f;
	composerCanvasPanY = 0.0f;
}

private void composerUpdateLabelHeightDrag(WwConfig cfg, double mouseY) {
	if (cfg == null) return;
	float pxPerBlock = 32.0f * Math.max(0.25f, composerCanvasZoom);
	// Dragging upward (smaller mouseY) raises the label height. At zoom 1, dragging 64 px up adds
	// 2 blocks, and the result is clamped to 1..3.
	float deltaBlocks = (float) ((composerLabelHeightDragStartY - mouseY) / Math.max(1f, pxPerBlock));
	cfg.labelEyeOffset = class_3532.method_15363(composerLabelHeightDragStartValue + deltaBlocks, 1.0f, 3.0f);
}

private float composerPreviewScale(WwConfig cfg) {
	return composerBaseScale(cfg) * composerCanvasZoom;
}

private float composerBaseScale(WwConfig cfg) {
	// At the default canvas scale this gives 2.0 * 1.4 = 2.8.
	return composerCanvasScale * 1.4f; // 40% bigger while staying proportional to fit.
}

private WaypointOverlayLabelRenderer.CompositionLayout composerLayout(WwConfig cfg, LabelComposition comp) {
	if (cfg == null || comp == null || this.field_22793 == null) return null;
	// This mutates the shared preview waypoint, and it must run before the layout call because the
	// layout reads that waypoint's color, name and icon.
	composerConfigurePreviewWaypoint(cfg, comp);
	int dist = composerPreviewDistanceBlocks();
	return WaypointOverlayLabelRenderer.layoutLabelComposition(
		this.field_22793,
		cfg,
		comp,
		stylistPreviewWaypoint,
		dist
	);
}

private void composerComputeElementRects(WwConfig cfg, LabelComposition comp) {
	// All four slots are zeroed first, so an element missing from this layout leaves an empty rect
	// instead of a stale one.
	for (int i = 0; i < 4; i++) {
		composerElScreenX[i] = 0;
		composerElScreenY[i] = 0;
		composerElScreenW[i] = 0;
		composerElScreenH[i] = 0;
		composerElScreenXF[i] = 0.0f;
		composerElScreenYF[i] = 0.0f;
		composerElScreenWF[i] = 0.0f;
		composerElScreenHF[i] = 0.0f;
	}
	if (cfg == null || comp == null) return;
	final float previewScale = composerPreviewScale(cfg);
	final float canvasCenterX = composerCanvasViewCenterX();
	final float canvasCenterY = composerCanvasViewCenterY(cfg);
	WaypointOverlayLabelRenderer.CompositionLayout layout = composerLayout(cfg, comp);
	if (layout == null) return;
	for (WaypointOverlayLabelRenderer.CompositionElementLayout element : layout.elements) {
		// Slots are fixed at 4, matching the four kinds in composerKindIndex, and any other index
		// is ignored.
		if (element == null || element.index < 0 || element.index >= 4) continue;
		WaypointOverlayLabelRenderer.CompositionRect rect = element.bgRect;
		final float fx0 = canvasCenterX + (rect.x * previewScale);
		final float fy0 = canvasCenterY + (rect.y * previewScale);
		final float fx1 = canvasCenterX + (rect.right() * previewScale);
		final float fy1 = canvasCenterY + (rect.bottom() * previewScale);
		// The start is floored and the end is ceiled, so the integer rect always covers the float
		// rect.
		final int sx0 = (int) Math.floor(fx0);
		final int sy0 = (int) Math.floor(fy0);
		final int sx1 = (int) Math.ceil(fx1);
		final int sy1 = (int) Math.ceil(fy1);
		final int idx = element.index;
		composerElScreenXF[idx] = fx0;
		composerElScreenYF[idx] = fy0;
		// Sizes never reach zero: the float sizes keep at least 0.001 and the int sizes at least
		// 1.
		composerElScreenWF[idx] = Math.max(0.001f, fx1 - fx0);
		composerElScreenHF[idx] = Math.max(0.001f, fy1 - fy0);
		composerElScreenX[idx] = sx0;
		composerElScreenY[idx] = sy0;
		composerElScreenW[idx] = Math.max(1, sx1 - sx0);
		composerElScreenH[idx] = Math.max(1, sy1 - sy0);
	}
}

/**
 * Eight handles are returned as flat x,y pairs, clockwise from top-left: corner, top middle,
 * corner, right middle, corner, bottom middle, corner, left middle. Each is pushed outward by the
 * outset.
 */
private int[] composerHandleCenters(int x, int y, int w, int h) {
	int o = composerHandleOutset();
	return new int[] {
		x - o, y - o,
		x + w / 2, y - o,
		x + w + o, y - o,
		x + w + o, y + h / 2,
		x + w + o, y + h + o,
		x + w / 2, y + h + o,
		x - o, y + h + o,
		x - o, y + h / 2
	};
}

private int composerHandleOutset() {
	// The outset keeps both the drawn handle and its hit area clear of the element's edge.
	return Math.max(composerHandleDraw() + 3, composerHandleHit() + 2);
}

private void renderComposerHandles(class_332 g, int x, int y, int w, int h) {
	renderComposerHandles(g, x, y, w, h, null);
}
private void renderComposerHandles(class_332 g, int x, int y, int w, int h, boolean[] visibleMask) {
	int handle = composerHandleDraw();
	int[] c = composerHandleCenters(x, y, w, h);
	for (int i = 0; i < c.length; i += 2) {
		int idx = i / 2;
		// A null mask shows every handle, and a mask shorter than eight leaves the remaining
		// handles visible.
		if (visibleMask != null && idx < visibleMask.length && !visibleMask[idx]) continue;
		int cx = c[i];
		int cy = c[i + 1];
		g.method_73198(cx - handle - 1, cy - handle - 1, (handle * 2) + 3, (handle * 2) + 3, 0xFF0A1422);
		g.method_25294(cx - handle, cy - handle, cx + handle + 1, cy + handle + 1, 0xFFEAF4FF);
		g.method_73198(cx - handle, cy - handle, (handle * 2) + 1, (handle * 2) + 1, 0xFF1E3455);
	}
}

private boolean[] composerHandleVisibilityForKind(LabelComposition comp, String kind) {
	return null;
}

private void renderComposerElementOutline(class_332 g, int x, int y, int w, int h, ShapeElement.Type type, int rotationDeg, int color) {
	// A null type is outlined as a plain rectangle.
	if (type == null || type == ShapeElement.Type.SQUARE) {
		g.method_73198(x, y, w, h, color);
		return;
	}
	switch (type) {
		case CIRCLE -> drawEllipseOutline(g, x, y, w, h, color);
		case DIAMOND -> {
			int cx = x + (w / 2);
			int cy = y + (h / 2);
			// xr and yb are the last pixels inside the box, because lines include both of their
			// endpoints.
			int xr = x + w - 1;
			int yb = y + h - 1;
			drawComposerLine(g, cx, y, xr, cy, color);
			drawComposerLine(g, xr, cy, cx, yb, color);
			drawComposerLine(g, cx, yb, x, cy, color);
			drawComposerLine(g, x, cy, cx, y, color);
		}
		case TRIANGLE -> {
			int cx = x + (w / 2);
			int cy = y + (h / 2);
			int xr = x + w - 1;
			int yb = y + h - 1;
			// The rotation is normalised to 0..359 so negative values work, for example -90
			// becomes 270. Only exact 90, 180 and 270 rotate the triangle, and any other angle
			// draws it apex up.
			int rotMod = ((rotationDeg % 360) + 360) % 360;
			int ax;
			int ay;
			int b1x;
			int b1y;
			int b2x;
			int b2y;
			switch (rotMod) {
				case 90 -> {
					ax = xr; ay = cy;
					b1x = x; b1y = y;
					b2x = x; b2y = yb;
				}
				case 180 -> {
					ax = cx; ay = yb;
					b1x = xr; b1y = y;
					b2x = x; b2y = y;
				}
				case 270 -> {
					ax = x; ay = cy;
					b1x = xr; b1y = yb;
					b2x = xr; b2y = y;
				}
				default -> {
					ax = cx; ay = y;
					b1x = x; b1y = yb;
					b2x = xr; b2y = yb;
				}
			}
			drawComposerLine(g, ax, ay, b1x, b1y, color);
			drawComposerLine(g, b1x, b1y, b2x, b2y, color);
			drawComposerLine(g, b2x, b2y, ax, ay, color);
		}
		default -> g.method_73198(x, y, w, h, color);
	}
}

private void drawEllipseOutline(class_332 g, int x, int y, int w, int h, int color) {
	// The segment count follows size and is clamped to 24..64. An 80 px box gives 48 segments.
	int segments = Math.max(24, Math.min(64, (int) (Math.max(w, h) * 0.6f)));
	double cx = x + w / 2.0;
	double cy = y + h / 2.0;
	// The radius uses (w - 1) / 2 so the outline stays inside the box, and it is at least 1.
	double rx = Math.max(1.0, (w - 1) / 2.0);
	double ry = Math.max(1.0, (h - 1) / 2.0);
	int prevX = (int) Math.round(cx + rx);
	int prevY = (int) Math.round(cy);
	for (int i = 1; i <= segments; i++) {
		double theta = (Math.PI * 2.0 * i) / segments;
		int nx = (int) Math.round(cx + rx * Math.cos(theta));
		int ny = (int) Math.round(cy + ry * Math.sin(theta));
		drawComposerLine(g, prevX, prevY, nx, ny, color);
		prevX = nx;
		prevY = ny;
	}
}

// Bresenham line, one pixel per step, bounded by a step budget.
private void drawComposerLine(class_332 g, int x0, int y0, int x1, int y1, int color) {
	int dx = Math.abs(x1 - x0);
	int dy = Math.abs(y1 - y0);
	int sx = x0 < x1 ? 1 : -1;
	int sy = y0 < y1 ? 1 : -1;
	int err = dx - dy;
	int x = x0;
	int y = y0;
	// dx + dy + 2 steps is more than a straight run needs, so the loop always ends.
	int safety = dx + dy + 2;
	while (safety-- > 0) {
		g.method_25294(x, y, x + 1, y + 1, color);
		if (x == x1 && y == y1) break;
		int e2 = 2 * err;
		if (e2 > -dy) {
			err -= dy;
			x += sx;
		}
		if (e2 < dx) {
			err += dx;
			y += sy;
		}
	}
}
private void renderStylistPreview(class_332 g, WwConfig cfg) {
	// Nothing is drawn unless the panel is over 40 px in both directions.
	if (cfg == null || stylistRightW <= 40 || stylistRightH <= 40) return;
	int cx = stylistRightX + stylistRightW / 2;
	int startY = stylistRightY + 40;
	int rowGap = 12;

	int rowH = 30;

	int previewRgb = ColorUtil.hsvToRgb(stylistPreviewHueDeg, stylistPreviewS, stylistPreviewV) & 0xFFFFFF;
	stylistPreviewWaypoint.setColor(previewRgb);
	// Apply the default label settings to the dummy waypoint so the shared renderer draws it as in-game.
	Waypoint.LabelType labelType = cfg.defaultLabelType != null && cfg.defaultLabelType != Waypoint.LabelType.NONE
		? cfg.defaultLabelType
		: Waypoint.LabelType.INITIAL;
	stylistPreviewWaypoint.setLabelType(labelType);
	stylistPreviewWaypoint.setIconLabelMode(Waypoint.IconLabelMode.BLOCK);

	// Only the field that matters for the chosen type is set. Other types keep whatever name or
	// icon the shared waypoint already holds.
	if (labelType == Waypoint.LabelType.INITIAL) {
		stylistPreviewWaypoint.setName("w");
	} else if (labelType == Waypoint.LabelType.ICON) {
		String fallback = cfg.labelIconFallbackId != null && !cfg.labelIconFallbackId.isBlank()
			? cfg.labelIconFallbackId
			: "minecraft:grass_block";
		stylistPreviewWaypoint.setIconId(fallback);
	} else if (labelType == Waypoint.LabelType.TEXT) {
		String sample = cfg.labelTextDefaultName != null && !cfg.labelTextDefaultName.isBlank()
			? cfg.labelTextDefaultName
			: "wWaypoint";
		stylistPreviewWaypoint.setName(sample);
	}

	g.method_27534(this.field_22793, class_2561.method_43470("Preview (in-game HUD renderer)"), cx, stylistRightY + 22, 0xFF8FA0B3);
	int y = startY;
	for (int i = 0; i < STYLIST_PREVIEW_DISTANCES.length; i++) {
		int dist = STYLIST_PREVIEW_DISTANCES[i];
		int labelY = y + rowH / 2;
		g.method_51439(this.field_22793, class_2561.method_43470(formatDistanceForUi(dist)), stylistRightX, labelY - 4, 0xFF8FA0B3, false);
		WaypointOverlayLabelRenderer.renderPreview(
				g,
				cfg,
				stylistPreviewWaypoint,
				cx,
				labelY,
				dist,
				cfg.iconScale,
				cfg.showDistance
		);
		y += rowH + rowGap;
		// An extra 18 px follows the first row.
		if (i == 0) y += 18;
		// Rows stop once the next one would start within 10 px of the panel bottom.
		if (y > stylistRightY + stylistRightH - 10) break;
	}
}
}
