/*
 * Draws one waypoint's label composition on the GUI. draw skips empty compositions, gets element
 * rectangles from the layout engine and works out one scale. That scale comes from the distance
 * curve unless previewing, is multiplied by a positive FOV factor and is clamped to 0.01–200. draw
 * then pushes a matrix that scales and moves to the screen point. For each element, drawElement
 * combines angle, facing and near-hide factors into one alpha, draws outline and background, and
 * dispatches by kind. Every matrix push in this class is popped in the same method.
 */
package com.rennotec.render;

import com.rennotec.client.ModConfig;
import com.rennotec.client.PercentAlpha;
import com.rennotec.client.Waypoint;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.label.compose.DistanceElement;
import com.rennotec.client.label.compose.ElementStyle;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.preset.LabelPresetStore;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

final class LabelCompositionDrawEngine {
	private LabelCompositionDrawEngine() {
	}

	static void draw(
		GuiGraphics graphics,
		Font font,
		Minecraft minecraft,
		ModConfig config,
		LabelComposition composition,
		Waypoint waypoint,
		double exactDistanceBlocks,
		float alphaMultiplier,
		float globalIconScale,
		float screenX,
		float screenY,
		float fovScaleMultiplier,
		float angleDotProduct,
		boolean composerPreview
	) {
		if (composition == null || !composition.hasAnyVisible()) return;
		// In preview this clamped value is the scale used before the FOV factor.
		float userScale = Mth.clamp(globalIconScale, 0.05F, 20.0F);
		int distanceBlocks = (int) Math.round(exactDistanceBlocks);
		// Alpha bits are stripped so the colour can be OR-ed with a computed alpha later. Without
		// a waypoint the colour is white.
		int waypointColor = waypoint != null ? (waypoint.getColor() & 0x00FFFFFF) : 0x00FFFFFF;
		LabelCompositionRenderer.CompositionLayout layout =
			LabelCompositionLayoutEngine.layout(font, config, composition, waypoint, distanceBlocks, exactDistanceBlocks);
		if (layout.elements.isEmpty()) return;

		// In preview the distance curve is skipped, and the clamped user scale is used as is.
		LabelPresetStore.CurveParams curve = composerPreview
			? null : LabelPresetStore.effectiveCurveFor(waypoint, config);
		float scale = composerPreview
			? userScale : LabelScaleMath.computeFinalScale(userScale, exactDistanceBlocks, layout.totalH, curve);
		// A non-finite or near-zero FOV factor is ignored instead of shrinking the label to
		// nothing.
		if (Float.isFinite(fovScaleMultiplier) && fovScaleMultiplier > 1.0E-6F) scale *= fovScaleMultiplier;
		scale = Mth.clamp(scale, 0.01F, 200.0F);

		GuiCompat.pose(graphics).pushMatrix();
		GuiCompat.pose(graphics).scale(scale, scale);
		// The translation is divided by scale because it runs after scaling. For example, screenX
		// 300 at scale 2 moves 150 scaled units, which lands at 300 pixels.
		GuiCompat.pose(graphics).translate(screenX / scale, screenY / scale);
		for (LabelCompositionRenderer.CompositionElementLayout elementLayout : layout.elements) {
			drawElement(graphics, font, minecraft, config, waypoint, exactDistanceBlocks,
				alphaMultiplier, angleDotProduct, composerPreview, waypointColor, elementLayout);
		}
		GuiCompat.pose(graphics).popMatrix();
	}

	private static void drawElement(
		GuiGraphics graphics,
		Font font,
		Minecraft minecraft,
		ModConfig config,
		Waypoint waypoint,
		double exactDistanceBlocks,
		float alphaMultiplier,
		float angleDotProduct,
		boolean composerPreview,
		int waypointColor,
		LabelCompositionRenderer.CompositionElementLayout layout
	) {
		if (layout == null) return;
		Object element = layout.element;
		// No near fade applies in preview or when the element does not hide when near.
		float nearAlpha = composerPreview || !LabelCompositionElementAccess.hideWhenNear(element) ? 1.0F
			: WaypointOverlayLabelRenderer.layerHideWhenNearAlpha(exactDistanceBlocks);
		// The factors multiply. For example, base 0.8 with an angle fade of 0.5 and the other
		// factors at 1 gives 0.4. Any zero factor skips the element entirely.
		float elementAlpha = alphaMultiplier
			* LabelCompositionElementAccess.angleAlpha(LabelCompositionElementAccess.angleVisibility(element), angleDotProduct)
			* LabelCompositionElementAccess.facingOnlyAlpha(element, angleDotProduct)
			* nearAlpha;
		if (elementAlpha <= 0.0F) return;

		ElementStyle style = LabelCompositionElementAccess.style(element);
		// Without a style, the background is 50% black and the shadow is at 70%.
		int backgroundPercent = style != null ? style.opacityPercent : 50;
		// A coloured fill overrides a custom background colour (mode 1); otherwise the background
		// is black.
		int backgroundRgb = style != null && style.coloredFill ? waypointColor
			: (style != null && style.backgroundColorMode == 1 ? style.backgroundColorRgb : 0x000000);
		int backgroundAlpha = Mth.clamp(Math.round(PercentAlpha.toAlpha(backgroundPercent, 255) * elementAlpha), 0, 255);
		int textAlpha = Mth.clamp(Math.round(255.0F * elementAlpha), 0, 255);
		boolean shadow = LabelCompositionElementAccess.visibleTextShadow(style);
		boolean shape = "shape".equals(layout.kind);
		// Shapes get no outline. For other kinds, the outline width is also used to inset the
		// background, so the fill sits inside the border.
		float outline = shape ? 0.0F : LabelCompositionLayoutEngine.outlinePixels(style, layout.contentScale);
		if (!shape && outline > 0.0F) {
			int outlineRgb = style != null && style.coloredOutline ? waypointColor : 0xFFFFFF;
			int outlineAlpha = Mth.clamp(Math.round(255.0F * elementAlpha), 0, 255);
			drawRectangleOutline(graphics, layout.bgRect, outline, outlineAlpha << 24 | outlineRgb);
		}
		if (!shape && (style == null || style.backgroundEnabled) && backgroundAlpha > 0) {
			fillRect(graphics, inset(layout.bgRect, outline), (backgroundAlpha << 24) | backgroundRgb);
		}
		int shadowOpacity = style != null ? style.shadowOpacityPercent : 70;
		int shadowArgb = shadow ? shadowArgb(textAlpha, shadowOpacity) : 0;
		// Text is always white, and only its alpha changes.
		int textArgb = (textAlpha << 24) | 0x00FFFFFF;
		switch (layout.kind) {
			case "shape" -> {
				LabelCompositionShapeDraw.draw(graphics, layout, elementAlpha, waypointColor);
			}
			case "icon" -> {
				if (layout.blockIcon) {
					LabelCompositionIconDraw.draw(
						graphics,
						minecraft,
						layout,
						waypoint,
						textArgb,
						composerPreview
					);
				} else {
					drawText(graphics, font, layout, textArgb, shadowArgb);
				}
			}
			case "text" -> {
				drawText(graphics, font, layout, textArgb, shadowArgb);
			}
			case "distance" -> {
				drawDistance(graphics, font, layout, element, exactDistanceBlocks, elementAlpha, shadow, shadowOpacity);
			}
			// Unknown kinds draw nothing.
			default -> {
			}
		}
	}

	private static void drawDistance(
		GuiGraphics graphics,
		Font font,
		LabelCompositionRenderer.CompositionElementLayout layout,
		Object element,
		double exactDistanceBlocks,
		float elementAlpha,
		boolean shadow,
		int shadowOpacity
	) {
		if (layout.text == null || layout.text.isEmpty()) return;
		float distanceAlpha = elementAlpha;
		// Unless alwaysShow is set, the distance text fades in over a band beyond nearFadeBlocks.
		// For example, nearFadeBlocks 8 gives a band of 3, so at 9.5 blocks the alpha is
		// multiplied by 0.5.
		if (element instanceof DistanceElement distance && !distance.alwaysShow) {
			distanceAlpha *= Mth.clamp(
				(float) (exactDistanceBlocks - distance.nearFadeBlocks) / (distance.nearFadeBlocks * 0.25F + 1.0F),
				0.0F,
				1.0F);
		}
		int textAlpha = Mth.clamp(Math.round(255.0F * distanceAlpha), 0, 255);
		drawText(graphics, font, layout, (textAlpha << 24) | 0x00FFFFFF,
			shadow ? shadowArgb(textAlpha, shadowOpacity) : 0);
	}

	private static void drawText(
		GuiGraphics graphics,
		Font font,
		LabelCompositionRenderer.CompositionElementLayout layout,
		int textArgb,
		int shadowArgb
	) {
		if (layout == null || layout.text == null || layout.text.isEmpty()) return;
		// Order matters: move to the cell, apply the content scale, then apply the optional fit
		// transform inside that scaled space, and draw at the text offset.
		GuiCompat.pose(graphics).pushMatrix();
		GuiCompat.pose(graphics).translate(layout.drawX, layout.drawY);
		GuiCompat.pose(graphics).scale(layout.contentScale, layout.contentScale);
		if (layout.fitInsideCell) {
			GuiCompat.pose(graphics).translate(layout.fitTranslateX, layout.fitTranslateY);
			GuiCompat.pose(graphics).scale(layout.fitScale, layout.fitScale);
		}
		WaypointLabelGraphics.drawString(
			graphics, font, layout.text, layout.textDrawX, layout.textDrawY, textArgb, shadowArgb);
		GuiCompat.pose(graphics).popMatrix();
	}

	private static int shadowArgb(int textAlpha, int shadowOpacityPercent) {
		// The shadow is black with an alpha that is a percentage of the text alpha. For example,
		// text alpha 200 at 70% gives 140.
		return Mth.clamp(Math.round(textAlpha * (shadowOpacityPercent / 100.0F)), 0, 255) << 24;
	}

	private static void fillRect(
		GuiGraphics graphics,
		LabelCompositionRenderer.CompositionRect rect,
		int argb
	) {
		if (rect == null || rect.w <= 0.0F || rect.h <= 0.0F) return;
		// Scaling a 1x1 fill lets fractional rectangles be filled; each side is extended by 0.01.
		float epsilon = 0.01F;
		GuiCompat.pose(graphics).pushMatrix();
		GuiCompat.pose(graphics).translate(rect.x - epsilon, rect.y - epsilon);
		GuiCompat.pose(graphics).scale(rect.w + epsilon * 2.0F, rect.h + epsilon * 2.0F);
		graphics.fill(0, 0, 1, 1, argb);
		GuiCompat.pose(graphics).popMatrix();
	}

	private static LabelCompositionRenderer.CompositionRect inset(
		LabelCompositionRenderer.CompositionRect rect,
		float amount
	) {
		if (rect == null || amount <= 0.0F) return rect;
		// Each inset is capped at half the side, so the rectangle cannot turn inside out. Width
		// and height stay at least 0.001.
		float insetX = Math.min(amount, rect.w * 0.5F);
		float insetY = Math.min(amount, rect.h * 0.5F);
		return new LabelCompositionRenderer.CompositionRect(
			rect.x + insetX,
			rect.y + insetY,
			Math.max(0.001F, rect.w - insetX * 2.0F),
			Math.max(0.001F, rect.h - insetY * 2.0F));
	}

	private static void drawRectangleOutline(
		GuiGraphics graphics,
		LabelCompositionRenderer.CompositionRect rect,
		float thickness,
		int argb
	) {
		if (rect == null || thickness <= 0.0F || rect.w <= 0.0F || rect.h <= 0.0F) return;
		// Thickness is capped at half of each side. The top and bottom bars span the full width,
		// and the side bars fill only the height between them, so corners are not drawn twice.
		float thicknessX = Math.min(thickness, rect.w * 0.5F);
		float thicknessY = Math.min(thickness, rect.h * 0.5F);
		LabelCompositionShapeDraw.fillRect(graphics, rect.x, rect.y, rect.w, thicknessY, argb);
		LabelCompositionShapeDraw.fillRect(graphics, rect.x, rect.y + rect.h - thicknessY, rect.w, thicknessY, argb);
		LabelCompositionShapeDraw.fillRect(graphics, rect.x, rect.y + thicknessY, thicknessX,
			Math.max(0.0F, rect.h - thicknessY * 2.0F), argb);
		LabelCompositionShapeDraw.fillRect(graphics, rect.x + rect.w - thicknessX, rect.y + thicknessY, thicknessX,
			Math.max(0.0F, rect.h - thicknessY * 2.0F), argb);
	}
}
