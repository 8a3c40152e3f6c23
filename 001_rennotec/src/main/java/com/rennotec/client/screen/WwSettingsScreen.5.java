package com.rennotec.client.screen;
import com.rennotec.client.WwConfig;
import com.rennotec.rennoTecClient;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_4068;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class WwSettingsScreen extends class_437 implements PresetLibraryScreen.PresetLibraryParent {
private final class_437 parent;

private Page page = Page.GENERAL;

private class_2561 statusMessage;

private long statusMessageUntilMs;

private final List<Header> headers = new ArrayList<>();

private final List<SidebarRow> sidebarRows = new ArrayList<>();

private final List<TabStripRow> tabStripRows = new ArrayList<>();

private final List<TabStripRow> secondaryTabStripRows = new ArrayList<>();

private final PillIndicator sidebarIndicator = new PillIndicator();

private PillGroup pillPressGroup = PillGroup.NONE;

/**
 * -1 means no pill is under a press.
 */
private int pillPressHoverIdx = -1;

private List<class_2561> floatingTooltip;

private int panelLeft;

private int panelTop;

private int panelWidth;

private int panelBottom;

private int panelRight;

private int sidebarLeft;

private int sidebarRight;

private int sidebarWidth;

private int contentTop;

private int contentBottom;

private float screenScale = 1.0f;

/**
 * This is static, so the windowed/fullscreen choice carries over to later instances of this
 * screen.
 */
private static boolean windowedMode = true;

private long modeAnimStartMs;

private boolean modeAnimActive;

private int animFromLeft;

private int animFromTop;

private int animFromRight;

private int animFromBottom;

private int frameLeft;

private int frameTop;

private int frameRight;

private int frameBottom;

private long screenOpenAnimStartMs;

private int contentScroll;

/**
 * Keys are compared by identity, so each widget keeps its own base y before scrolling, even if two
 * widgets are equal.
 */
private final Map<class_339, Integer> contentBaseY = new IdentityHashMap<>();

private final List<class_339> composerPropsScrollWidgets = new ArrayList<>();

private PresetLibraryScreen embeddedPresetLibrary;

    @Environment(EnvType.CLIENT)
    private record Header(int y, String text, Page targetPage, int color) {}

    /**
     * WAYPOINTS and DEFAULTS share the label "Defaults".
     */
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

@Environment(EnvType.CLIENT)
private enum PillGroup { NONE, SIDEBAR, PRIMARY_TAB, SECONDARY_TAB }

@Environment(EnvType.CLIENT)
private record SidebarRow(Page page, int x, int y, int w, int h, int indentLevel) {}

@Override
public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float delta) {
    floatingTooltip = null;
    // Everything below is drawn under scale(screenScale), so mouse coordinates are divided into
    // that space. The raw values are still passed on for tooltips.
    int mx = Math.round(mouseX / screenScale);
    int my = Math.round(mouseY / screenScale);
    // While the detached stylist is opening, the parent screen is drawn underneath, and the
    // full-screen dim is skipped so the parent stays visible.
    boolean detachedStylistOverlay = detachedStylistActive() && stylistOpenAnimationActive()
            && parent != null;
    if (detachedStylistOverlay) {
        parent.method_25394(guiGraphics, mouseX, mouseY, delta);
    }
    // When this reports a change, method_25426 runs again before anything is drawn, so this frame
    // already uses the new layout.
    if (updateComposerDisclosureAnimations()) {
        method_25426();
    }
    WwConfig cfg = rennoTecClient.getConfig();
    guiGraphics.method_51448().pushMatrix();
    guiGraphics.method_51448().scale(screenScale, screenScale);
    // Darkness is clamped to 0..100 and defaults to 55 without a config. For example, 55 gives
    // round(0.55 * 255) = 140, so the dim colour is 0x8C000000.
    int darkness = cfg != null ? Math.max(0, Math.min(100, cfg.menuBackgroundDarknessPercent)) : 55;
    int alpha = (int) Math.round((darkness / 100.0) * 255.0);
    if (!detachedStylistOverlay) {
        guiGraphics.method_25294(0, 0, field_22789, field_22790, (alpha << 24));
    }
    float t = 1.0f;
    boolean animPosePushed = false;
    boolean screenOpenPosePushed = false;
    if (WwAnimations.all() && !detachedStylistActive()) {
        WwAnimations.OpenProfile openProfile = WwAnimations.allOpenProfile();
        float openT = WwAnimations.progress(screenOpenAnimStartMs, openProfile.durationMs());
        if (openT < 1.0f) {
            float e = WwAnimations.ease(openT, openProfile.curve());
            // At e=0 this equals startScale. At e=1 it settles at 1 because sin(PI) is about zero.
            // The overshoot term peaks at e=0.5, giving the open a bounce past full size.
            float scale = openProfile.startScale() + (1.0f - openProfile.startScale()) * e
                    + openProfile.overshoot() * (float) Math.sin(e * Math.PI);
            float settleY = (1.0f - e) * openProfile.slideUpPx();
            float cx = frameLeft + Math.max(1, frameRight - frameLeft) / 2.0f;
            float cy = frameTop + Math.max(1, frameBottom - frameTop) / 2.0f;
            guiGraphics.method_51448().pushMatrix();
            // The scale pivots on the frame centre: translate there, scale, translate back.
            // settleY shrinks to 0 as e reaches 1.
            guiGraphics.method_51448().translate(cx, cy + settleY);
            guiGraphics.method_51448().scale(scale, scale);
            guiGraphics.method_51448().translate(-cx, -cy);
            screenOpenPosePushed = true;
        }
    }
    // Windowed/fullscreen mode switch: the frame is scaled from its previous bounds to the
    // current ones over 280 ms with a cubic ease-in-out.
    if (modeAnimActive && WwAnimations.enabled()) {
        long elapsed = System.currentTimeMillis() - modeAnimStartMs;
        t = Math.max(0.0f, Math.min(1.0f, elapsed / 280.0f));
        // Cubic ease-in-out: t=0.25 gives 0.0625, t=0.5 gives 0.5, and t=0.75 gives 0.9375.
        float e = t < 0.5f ? 4.0f * t * t * t : 1.0f - (float) Math.pow(-2.0f * t + 2.0f, 3) / 2.0f;
        // Widths and heights are clamped to at least 1, so the divisions into sx and sy never
        // divide by zero when a frame is collapsed.
        int fW = Math.max(1, frameRight - frameLeft);
        int fH = Math.max(1, frameBottom - frameTop);
        int oW = Math.max(1, animFromRight - animFromLeft);
        int oH = Math.max(1, animFromBottom - animFromTop);
        float iLeft = animFromLeft + (frameLeft - animFromLeft) * e;
        float iTop = animFromTop + (frameTop - animFromTop) * e;
        float iW = oW + (fW - oW) * e;
        float iH = oH + (fH - oH) * e;
        float sx = iW / fW;
        float sy = iH / fH;
        guiGraphics.method_51448().pushMatrix();
        // The translation pins the frame's left/top edge to the interpolated position: frameLeft *
        // sx + (iLeft - frameLeft * sx) = iLeft. So with frameLeft 100, sx 0.5 and iLeft 80, the
        // offset is 30 and the edge lands at 80.
        guiGraphics.method_51448().translate(iLeft - frameLeft * sx, iTop - frameTop * sy);
        guiGraphics.method_51448().scale(sx, sy);
        animPosePushed = true;
        // The flag clears only after the frame at t=1 has been drawn, so the final pose is the
        // exact target bounds.
        if (t >= 1.0f) {
            modeAnimActive = false;
        }
    } else if (modeAnimActive) {
        modeAnimActive = false;
    }
    // The frame backdrop is also drawn during a transition out of windowed mode, so the shrinking
    // frame stays visible until it finishes.
    if (windowedMode || modeAnimActive) {
        int wfx0 = frameLeft;
        int wfy0 = frameTop;
        int wfx1 = frameRight;
        int wfy1 = frameBottom;
        guiGraphics.method_25294(wfx0 - 4, wfy0 - 4, wfx1 + 4, wfy1 + 4, 0x55000000);
        guiGraphics.method_25294(wfx0, wfy0, wfx1, wfy1, 0xB0101010);
    }
    // This branch returns early, so it must pop every matrix pushed above itself, in reverse
    // order: mode animation, then screen open, then the screenScale push.
    if (detachedStylistActive()) {
        boolean stylistAnim = stylistOpenAnimationActive();
        if (stylistAnim) {
            float tt = stylistOpenAnimationProgress();
            renderStylistOpenAnimationBackdrop(guiGraphics, tt);
            pushStylistOpenAnimationPose(guiGraphics, tt);
        }
        renderDetachedStylistShell(guiGraphics, mx, my, delta);
        if (stylistAnim) {
            guiGraphics.method_51448().popMatrix();
            renderStylistOpenAnimationForeground(guiGraphics, stylistOpenAnimationProgress());
        }
        renderFocusOutlines(guiGraphics, mx, my);
        updatePointerCursor(mx, my);
        GlassyDropdown.renderGlobalMenu(guiGraphics, mx, my);
        if (animPosePushed) {
            guiGraphics.method_51448().popMatrix();
        }
        if (screenOpenPosePushed) {
            guiGraphics.method_51448().popMatrix();
        }
        guiGraphics.method_51448().popMatrix();
        renderTooltips(guiGraphics, mx, my, mouseX, mouseY);
        return;
    }
    // Glassy panel background — sidebar pane, content pane, and the header strip across the top.
    int sidebarX0 = sidebarLeft - 6;
    int sidebarX1 = sidebarRight + 6;
    int panelX0 = panelLeft - 6;
    int panelX1 = panelRight + 6;
    int y0 = panelTop - 6;
    int y1 = panelBottom;

    // Sidebar slab.
    guiGraphics.method_25294(sidebarX0, y0, sidebarX1, y1, 0xB0101010);
    guiGraphics.method_73198(sidebarX0, y0, sidebarX1 - sidebarX0, y1 - y0, 0x30FFFFFF);
    guiGraphics.method_25294(sidebarX0, y0, sidebarX1, y0 + 24, 0x80202020);

    // Content slab.
    guiGraphics.method_25294(panelX0, y0, panelX1, y1, 0xB0101010);
    guiGraphics.method_73198(panelX0, y0, panelX1 - panelX0, y1 - y0, 0x30FFFFFF);
    guiGraphics.method_25294(panelX0, y0, panelX1, y0 + 24, 0x80202020);

    // Title, centered over the sidebar.
    guiGraphics.method_27534(field_22793,
        class_2561.method_43470("rennoTec"),
        sidebarLeft + sidebarWidth / 2,
        panelTop + 2,
        0xFFEAEAEA);
    renderSearchBoxChrome(guiGraphics);
        tickPillIndicators();
    // Sidebar indicator target resolves in priority order:
    //   1. press preview (settles on release)
    //   2. active page (only when no search active — search suppresses sidebar selection)
    int sidebarTargetIdx = -1;
    Page activeSidebar = sidebarOf(page);
    // A pressed sidebar pill previews its target first. The bounds check guards against rows
    // rebuilt since the press began.
    if (pillPressGroup == PillGroup.SIDEBAR && pillPressHoverIdx >= 0 && pillPressHoverIdx < sidebarRows.size()) {
        sidebarTargetIdx = pillPressHoverIdx;
    } else if (!isSearchActive()) {
        for (int i = 0; i < sidebarRows.size(); i++) {
            if (sidebarRows.get(i).page == activeSidebar) { sidebarTargetIdx = i; break; }
        }
    }
    if (sidebarTargetIdx >= 0) {
        SidebarRow tr = sidebarRows.get(sidebarTargetIdx);
        // The indicator target uses the same 4 px horizontal and 1 px vertical inset as the pill
        // rectangles below. tOverlap depends on the two matching.
        sidebarIndicator.setTarget(tr.x + 4, tr.y + 1, tr.x + tr.w - 4, tr.y + tr.h - 1);
    } else {
        sidebarIndicator.reset();
    }
    // Draw the sliding indicator pill only when there is a target and the indicator is initialized.
    boolean haveSidebarInd = sidebarTargetIdx >= 0 && sidebarIndicator.initialized;
    if (haveSidebarInd) {
        int ix0 = Math.round(sidebarIndicator.x0); int iy0 = Math.round(sidebarIndicator.y0);
        int ix1 = Math.round(sidebarIndicator.x1); int iy1 = Math.round(sidebarIndicator.y1);
        fillRounded(guiGraphics, ix0, iy0, ix1, iy1, 0xFF2A3A55);
        outlineRounded(guiGraphics, ix0, iy0, ix1, iy1, 0xFF4C9AFF);
    }
    boolean pressingSidebar = pillPressGroup == PillGroup.SIDEBAR;
    for (SidebarRow row : sidebarRows) {
        int pillX0 = row.x + 4;
        int pillX1 = row.x + row.w - 4;
        int pillY0 = row.y + 1;
        int pillY1 = row.y + row.h - 1;
        float tOverlap = haveSidebarInd ? pillOverlapT(pillX0, pillY0, pillX1, pillY1,
                sidebarIndicator.x0, sidebarIndicator.y0,
                sidebarIndicator.x1, sidebarIndicator.y1) : 0.0f;
        boolean hovered = mx >= row.x && mx <= row.x + row.w && my >= row.y && my <= row.y + row.h;
        // Hover hint only where the indicator isn't underneath.
        if (!pressingSidebar && hovered && tOverlap < 0.1f) {
            fillRounded(guiGraphics, pillX0, pillY0, pillX1, pillY1, 0x1FFFFFFF);
        }
        String label = sidebarLabelFor(row.page);
        int color = argbLerp(0xFFBFC7D0, 0xFFEAEAEA, tOverlap);
        // Section icons draw before the label; leave room for them.
        class_2960 navIcon = sidebarIconFor(row.page);
        int labelX = row.x + 12;
        if (navIcon != null) {
            // The 16 px icon is centred vertically. The label then moves right by 22: the 16 px
            // icon plus a 6 px gap.
            int iconY = row.y + (row.h - 16) / 2;
            int iconTint = argbLerp(0xFF8A93A0, 0xFF4C9AFF, tOverlap);
            guiGraphics.method_25291(class_10799.field_56883, navIcon, labelX, iconY, 0.0f, 0.0f, 16, 16, 16, 16, iconTint);
            labelX += 22;
        }
        guiGraphics.method_51439(field_22793,
            class_2561.method_43470(label), labelX, row.y + (row.h - 8) / 2, color, false);
    }
        renderTabStrip(guiGraphics, mx, my, tabStripRows, true);
        renderTabStrip(guiGraphics, mx, my, secondaryTabStripRows, false);

    // Apply the page-scroll offset, then draw the widgets that don't scroll with the content.
        applyContentScroll();
    // Widgets keyed in contentBaseY or listed in composerPropsScrollWidgets are skipped here. Only
    // the fixed widgets draw in this unclipped pass. applyContentScroll has already run, so
    // scrolled positions are current.
    for (class_364 child : method_25396()) {
        if (child instanceof class_339 w && (contentBaseY.containsKey(w) || composerPropsScrollWidgets.contains(w))) continue;
        if (child instanceof class_4068) {
            class_4068 r = (class_4068) child;
            r.method_25394(guiGraphics, mx, my, delta);
        }
    }
            if (showingEmbeddedPresetLibrary()) {
        if (embeddedPresetLibrary != null) {
            embeddedPresetLibrary.method_25394(guiGraphics, mx, my, delta);
        }
    } else {
    // Scissor the content region to [contentTop, contentBottom] so scrolled content stays inside it.
    guiGraphics.method_44379(scFloor(panelX0), scFloor(contentTop), scCeil(panelX1), scCeil(contentBottom));
    // The label stylist page draws its own panels instead of the card stream.
    if (!isSearchActive() && page == Page.WAYPOINTS_LABEL_STYLIST) {
        boolean stylistAnim = stylistOpenAnimationActive();
        // Every push of the stylist pose is matched by the pop after the context menu.
        if (stylistAnim) {
            float tt = stylistOpenAnimationProgress();
            renderStylistOpenAnimationBackdrop(guiGraphics, tt);
            pushStylistOpenAnimationPose(guiGraphics, tt);
        }
        renderWaypointLabelStylistPanels(guiGraphics, mx, my);
        renderRowTextsWrapped(guiGraphics);
        renderComposerPropsWidgets(guiGraphics, mx, my, delta);
        // Scrolling widgets draw inside the scissor.
        for (class_364 childx : method_25396()) {
            if (childx instanceof class_339 w && contentBaseY.containsKey(w) && childx instanceof class_4068) {
                class_4068 r = (class_4068) childx;
                r.method_25394(guiGraphics, mx, my, delta);
            }
        }
        // Context menu above the panels and widgets.
        renderComposerContextMenu(guiGraphics, mx, my);
        if (stylistAnim) {
            guiGraphics.method_51448().popMatrix();
            renderStylistOpenAnimationForeground(guiGraphics, stylistOpenAnimationProgress());
        }
    }
    else {
        // Card backdrops for the active page (renders beneath the widgets so the widgets pop on top).
        renderCards(guiGraphics);
        // Templates tab draws its list panel on top of the card.
        if (page == Page.TEMPLATES) {
            renderTemplatesList(guiGraphics, mx, my);
            renderTemplatesContextMenu(guiGraphics, mx, my);
        }
        // Wrapped row text.
        renderRowTextsWrapped(guiGraphics);
        for (class_364 childxx : method_25396()) {
            if (childxx instanceof class_339 w && contentBaseY.containsKey(w) && childxx instanceof class_4068) {
                class_4068 r = (class_4068) childxx;
                r.method_25394(guiGraphics, mx, my, delta);
            }
        }
                renderJumpHighlight(guiGraphics);
    }
    // End scissor.
    guiGraphics.method_44380();
    }

    // Headers (drawn after the content so they stay visible above it).
    for (Header header : headers) {
        // Headers keep unscrolled y values and are drawn outside the scissor, so they are offset
        // by contentScroll and culled by their top edge here.
        int yy = header.y - contentScroll;
        if (yy < contentTop || yy > contentBottom) continue;
        // Headers carrying a jump target are underlined.
        class_2561 text = header.targetPage() != null
            ? class_2561.method_43470(header.text).method_27692(class_124.field_1073)
            : class_2561.method_43470(header.text);
        guiGraphics.method_51439(field_22793,
            text,
            panelLeft + 14, yy, header.color(), false);
        // Subtle divider under header.
        if (pageUsesCards(page)) {
            // The divider sits 11 px below the header's top and is drawn only when it falls inside
            // the content range.
            int sepY = yy + 11;
            if (sepY >= contentTop && sepY <= contentBottom) {
                guiGraphics.method_25294(panelLeft + 16, sepY, panelRight - 16, sepY + 1, 0x30FFFFFF);
            }
        }
    }
    // The status text shows until statusMessageUntilMs passes, and needs no separate clear.
    if (statusMessage != null && System.currentTimeMillis() < statusMessageUntilMs) {
        guiGraphics.method_27534(field_22793, statusMessage, field_22789 / 2, field_22790 - 72, 0xFFFFFFFF);
    }
    // Keyboard-focus ring.
    renderFocusOutlines(guiGraphics, mx, my);
    // Pointer cursor over clickable widgets.
    updatePointerCursor(mx, my);
    // Global dropdown menu — drawn last so its popup paints above cards / widgets / status text.
    GlassyDropdown.renderGlobalMenu(guiGraphics, mx, my);
    // The pops run in reverse push order. The last one pairs with the screenScale push at the top
    // of the method.
    if (animPosePushed) guiGraphics.method_51448().popMatrix();
    if (screenOpenPosePushed) guiGraphics.method_51448().popMatrix();
    guiGraphics.method_51448().popMatrix();

    // Tooltips are rendered after the scale pop, in unscaled coordinates.
    renderTooltips(guiGraphics, mx, my, mouseX, mouseY);
}

/**
 * This is the detached editor's single content slab with no sidebar; the title is centred over the
 * panel.
 */
private void renderDetachedStylistShell(class_332 guiGraphics, int mx, int my, float delta) {
    int panelX0 = panelLeft - 6;
    int panelX1 = panelRight + 6;
    int y0 = panelTop - 6;
    int y1 = panelBottom;
    guiGraphics.method_25294(panelX0, y0, panelX1, y1, 0xB0101010);
    guiGraphics.method_73198(panelX0, y0, panelX1 - panelX0, y1 - y0, 0x30FFFFFF);
    guiGraphics.method_25294(panelX0, y0, panelX1, y0 + 24, 0x80202020);
    guiGraphics.method_27534(field_22793,
            class_2561.method_43470("Label Editor"),
            panelLeft + panelWidth / 2, panelTop + 2, 0xFFEAEAEA);

    // Widgets that don't scroll (the header controls of this detached editor window).
    for (class_364 child : method_25396()) {
        // Only contentBaseY widgets are skipped here, so composerPropsScrollWidgets draw in this
        // unclipped pass.
        if (child instanceof class_339 w && contentBaseY.containsKey(w)) continue;
        if (child instanceof class_4068) {
            ((class_4068) child).method_25394(guiGraphics, mx, my, delta);
        }
    }

    applyContentScroll();
    guiGraphics.method_44379(scFloor(panelX0), scFloor(contentTop), scCeil(panelX1), scCeil(contentBottom));
    renderWaypointLabelStylistPanels(guiGraphics, mx, my);
    renderRowTextsWrapped(guiGraphics);
    for (class_364 child : method_25396()) {
        if (child instanceof class_339 w && contentBaseY.containsKey(w) && child instanceof class_4068) {
            ((class_4068) child).method_25394(guiGraphics, mx, my, delta);
        }
    }
    guiGraphics.method_44380();
    // Drawn after the header controls so the context menu covers them.
    renderComposerContextMenu(guiGraphics, mx, my);
}
}
