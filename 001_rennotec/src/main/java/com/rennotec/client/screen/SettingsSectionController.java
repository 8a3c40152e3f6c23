/*
 * Splits a card-based settings page into collapsible sections, one per header, and rebuilds the
 * screen's headers, cards, row texts, action targets and widget base Y values as sections collapse
 * or expand. capture snapshots the screen's uncollapsed layout and adds a toggle button per
 * header. update turns each section's animation state into a cut height and rebuilds the screen
 * lists from that snapshot, shifting content up by the cuts of earlier sections. clipWidgets then
 * hides or disables widgets below a section's shortened bottom, and renderBody and renderHeaders
 * draw inside per-section scissor rectangles. Collapse state persists in the config's
 * collapsedSettingsSections set, and update and clipWidgets do nothing until capture has created
 * sections.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.compat.GuiCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;

@Environment(EnvType.CLIENT)
final class SettingsSectionController {
    /**
     * Entries are replaced on each capture and never removed, so revealSearchResult can also
     * expand states from earlier captures.
     */
    private final Map<String, SettingsSectionState> states = new HashMap<>();
    private final List<Section> sections = new ArrayList<>();
    /**
     * Uncollapsed base Y of each widget, used to find the widget's section; identity keys keep
     * widgets that compare equal apart.
     */
    private final Map<AbstractWidget, Integer> originalWidgetY = new IdentityHashMap<>();
    private List<RowText> originalRows = List.of();
    private List<RowActionTarget> originalActions = List.of();
    private final List<RowText> unsectionedRows = new ArrayList<>();
    private int originalHighlightY;
    /**
     * -1 can never equal a sum of cuts, so the first update after a reset always rebuilds.
     */
    private int removedTotal = -1;
    boolean active() { return !sections.isEmpty(); }
    void resetLayout() {
        this.sections.clear();
        this.originalWidgetY.clear();
        this.originalRows = List.of();
        this.originalActions = List.of();
        this.unsectionedRows.clear();
        this.removedTotal = -1;
    }
    /**
     * Only the IMPORT page adds its sub-tab, so sub-tab 2 gives "IMPORT:2" while other pages end
     * in ":0".
     */
    private static String pageContext(SettingsScreen.Page page, int importSubTab) {
        return page.name() + ":" + (page == SettingsScreen.Page.IMPORT ? importSubTab : 0);
    }
    /**
     * An active extension's id replaces the page context, so extension sections get their own
     * collapse keys.
     */
    private static String context(SettingsScreen s) {
        SettingsExtensions.Entry extension = SettingsExtensions.active(s);
        return extension != null ? extension.id().toString() : pageContext(s.page, s.importSubTab);
    }
    void capture(SettingsScreen s) {
        resetLayout();
        // Detached stylist mode and pages without cards leave no sections, so the controller stays
        // inactive.
        if (s.detachedStylistActive() || !SettingsShellRenderer.pageUsesCards(s.page, s.isSearchActive())) return;
        SettingsShellRenderer.buildCards(s.contentCards, true, s.headers, s.contentBaseY, s.rowTexts, s.contentTop);
        this.originalWidgetY.putAll(s.contentBaseY);
        this.originalRows = List.copyOf(s.rowTexts);
        this.originalActions = List.copyOf(s.rowActionTargets);
        this.originalHighlightY = s.jumpHighlightBaseY;
        // Repeated header titles get an occurrence suffix so each section keeps its own collapse key.
        Map<String, Integer> counts = new HashMap<>();
        for (int i = 0; i < s.headers.size(); i++) {
            SettingsHeader header = s.headers.get(i);
            // Header i is paired with card i; headers without a matching card get no section.
            if (i >= s.contentCards.size()) break;
            // For example, two headers titled X on IMPORT sub-tab 1 get the keys "IMPORT:1:X:1"
            // and "IMPORT:1:X:2".
            String key = context(s) + ":" + header.text + ":" +
                    counts.merge(header.text, Integer.valueOf(1), Integer::sum);
            // A section starts expanded unless its key is in the persisted collapsed set.
            SettingsSectionState state = new SettingsSectionState(!WaypointsClient.getConfig().collapsedSettingsSections.contains(key));
            this.states.put(key, state);
            Section section = new Section(key, header, s.contentCards.get(i), state);
            section.button = new SettingsSectionButton(s, header, state, () -> toggle(s, section));
            s.addSettingsWidget(section.button); this.sections.add(section);
        }
        // Forced so that sections restored as collapsed are shifted before the first frame.
        update(s, true);
        // A pending jump highlight is scrolled to 12 px below the content top, using the Y that
        // update has already shifted for collapsed sections.
        if (s.jumpHighlightUntilMs > System.currentTimeMillis() && s.jumpHighlightBaseY >= 0) {
            s.contentScroll = UiListViewport.clampPixelScroll(s.jumpHighlightBaseY - s.contentTop - 12, s.contentMaxScroll);
            SettingsContentRows.applyContentScroll(s);
        }
    }
    /**
     * Expands every occurrence of the entry's section title, and saves the config only when a
     * persisted key was actually removed.
     */
    void revealSearchResult(SettingsScreen s, SettingsSearchEntry entry) {
        String prefix = pageContext(entry.page(), s.importSubTab) + ":" + entry.section() + ":";
        this.states.forEach((key, state) -> { if (key.startsWith(prefix)) state.expand(); });
        if (WaypointsClient.getConfig().collapsedSettingsSections.removeIf(key -> key.startsWith(prefix))) {
            WaypointsClient.saveConfig();
        }
    }
    /**
     * Closes open menus and cancels key capture before toggling, then persists the new state and
     * forces a relayout.
     */
    private void toggle(SettingsScreen s, Section section) {
        UiDropdown.closeAnyMenu(); SettingsKeybindCaptureController.cancel(s, false);
        section.state.toggle(System.currentTimeMillis(), UiAnimations.all());
        Set<String> collapsed = WaypointsClient.getConfig().collapsedSettingsSections;
        // remove and add return false when the set was already in that state, so an unchanged set
        // is not saved.
        if (section.state.expanded() ? collapsed.remove(section.key) : collapsed.add(section.key)) WaypointsClient.saveConfig();
        if (!section.state.expanded()) {
            // Collapsing clears focus from the section's widgets and gives it to the header
            // button, so keys don't go to hidden widgets.
            for (var e : this.originalWidgetY.entrySet()) if (belongs(section, e.getValue())) e.getKey().setFocused(false);
            s.setFocused(section.button); s.setDragging(false);
        }
        update(s, true);
    }
    void update(SettingsScreen s, boolean force) {
        if (!active()) return;
        int total = 0; long now = System.currentTimeMillis(); boolean changed = force;
        for (Section section : this.sections) {
            // For example, a 119 px card at reveal 0.5 loses round((119 - 19) * 0.5) = 50 px.
            int cut = SettingsSectionState.removedHeight(section.card.bottom() - section.card.top(), section.state.reveal(now, UiAnimations.all()));
            // The sneak disclosure may remove more of the card; the larger cut wins.
            cut = Math.max(cut, s.toggleSneakDisclosure.removedHeight(s, section.card));
            // offset is the sum of cuts above this section, so cuts of 50 and 30 give offsets 0,
            // 50 and 80.
            changed |= cut != section.cut; section.cut = cut; section.offset = total; total += cut;
        }
        // Without force, the rebuild is skipped when no section's cut changed and the total is the
        // same.
        if (!changed && total == this.removedTotal) return; this.removedTotal = total;
        // Lists are rebuilt from the captured originals, so shifts never pile up across updates.
        s.headers.clear(); s.rowTexts.clear(); s.rowActionTargets.clear(); s.contentCards.clear(); this.unsectionedRows.clear();
        for (Section section : this.sections) {
            section.rows.clear(); SettingsHeader h = section.header;
            s.headers.add(new SettingsHeader(h.y - section.offset, h.text, h.targetPage(), h.color()));
            s.contentCards.add(new ContentCard(section.card.top() - section.offset, bottom(section), h.text));
            // The button sits 5 px above its header; the screen Y subtracts scroll, while the
            // stored base Y does not.
            section.button.setY(h.y - section.offset - 5 - s.contentScroll);
            s.contentBaseY.put(section.button, h.y - section.offset - 5);
            section.button.refreshMessage();
        }
        // Widgets outside any section keep their original base Y.
        for (var e : this.originalWidgetY.entrySet()) {
            Section section = sectionAt(e.getValue()); s.contentBaseY.put(e.getKey(), e.getValue() - (section != null ? section.offset : 0));
        }
        for (RowText row : this.originalRows) {
            Section section = sectionAt(row.y); int offset = section != null ? section.offset : 0;
            RowText shifted = new RowText(row.y - offset, row.label, row.description, row.labelComponent, row.descriptionComponent, row.meta, row.boxHeight, row.x, row.w, row.labelColor, row.descColor, row.action, row.enabledSupplier);
            // A sectioned row is kept only if it starts above the shortened bottom and the section
            // is still partly revealed; other sectioned rows are dropped.
            if (section != null && shifted.y < bottom(section) && section.state.reveal(now, UiAnimations.all()) > 0) { section.rows.add(shifted); s.rowTexts.add(shifted); }
            else if (section == null) { this.unsectionedRows.add(shifted); s.rowTexts.add(shifted); }
        }
        for (RowActionTarget action : this.originalActions) {
            Section section = sectionAt(action.y()); int y = action.y() - (section != null ? section.offset : 0);
            // Sectioned targets need the expanded flag, which is set as soon as an expand starts,
            // and must fit entirely above the shortened bottom.
            if (section == null || section.state.expanded() && y + action.h() <= bottom(section)) s.rowActionTargets.add(new RowActionTarget(action.x(), y, action.w(), action.h(), action.action()));
        }
        Section highlighted = sectionAt(this.originalHighlightY); s.jumpHighlightBaseY = this.originalHighlightY - (highlighted != null ? highlighted.offset : 0);
        // The lowest card bottom plus an 8 px margin sets the scroll range; with no cards it falls
        // back to contentTop.
        int max = s.contentCards.stream().mapToInt(ContentCard::bottom).max().orElse(s.contentTop);
        s.contentMaxScroll = Math.max(0, max - s.contentBottom + 8);
        s.contentScroll = UiListViewport.clampPixelScroll(s.contentScroll, s.contentMaxScroll);
        SettingsContentRows.applyContentScroll(s);
    }
    /**
     * The flags are only narrowed with &=, so this can hide or disable widgets but never show or
     * enable them.
     */
    void clipWidgets(SettingsScreen s) {
        if (!active()) return;
        for (var e : this.originalWidgetY.entrySet()) {
            AbstractWidget widget = e.getKey(); Section section = sectionAt(e.getValue());
            if (section == null) continue;
            int limit = bottom(section) - s.contentScroll;
            // A section's widgets stay visible only while its remaining height exceeds the 19 px
            // collapsed height.
            boolean visible = section.card.bottom() - section.card.top() - section.cut > SettingsSectionState.COLLAPSED_HEIGHT;
            widget.visible &= visible && widget.getY() + widget.getHeight() <= limit;
            widget.active &= widget.visible && section.state.expanded() && widget.getY() + widget.getHeight() <= limit;
        }
        for (Section section : this.sections) {
            // Buttons are repositioned every call because scroll may have changed since the last
            // update.
            section.button.setY(section.header.y - section.offset - 5 - s.contentScroll);
            section.button.visible = section.button.getY() + section.button.getHeight() > s.contentTop && section.button.getY() < s.contentBottom;
            section.button.active = section.button.visible;
        }
    }
    /**
     * Unsectioned rows and widgets draw first, unclipped by section; each section then draws its
     * rows and widgets inside its own scissor.
     */
    void renderBody(SettingsScreen s, GuiGraphics g, int mx, int my, float pt) {
        SettingsRowTextRenderer.renderWrapped(g, s.screenFont(), this.unsectionedRows, s.contentScroll, s.contentTop, s.contentBottom, false, 0, 0, null);
        for (var e : this.originalWidgetY.entrySet()) if (sectionAt(e.getValue()) == null) GuiCompat.render(e.getKey(), g, mx, my, pt);
        for (Section section : this.sections) {
            if (section.card.bottom() - section.card.top() - section.cut <= SettingsSectionState.COLLAPSED_HEIGHT) continue;
            // Section content starts 20 px below its header and is clamped to the visible content
            // area.
            int sy = Math.max(s.contentTop, section.header.y - section.offset + 20 - s.contentScroll);
            int ey = Math.min(s.contentBottom, bottom(section) - s.contentScroll);
            if (ey <= sy) continue;
            g.enableScissor(s.scFloor(s.panelLeft + 8), s.scFloor(sy), s.scCeil(s.panelRight - 8), s.scCeil(ey));
            SettingsRowTextRenderer.renderWrapped(g, s.screenFont(), section.rows, s.contentScroll, sy, ey, false, 0, 0, null);
            for (var e : this.originalWidgetY.entrySet()) if (belongs(section, e.getValue())) renderClippedWidget(s, g, e.getKey(), mx, my, pt, sy, ey);
            g.disableScissor();
        }
    }
    /**
     * Widgets that clipWidgets marked hidden are still drawn under the scissor; visible is forced
     * on and active comes from contentBaseActive, and the finally block restores both flags.
     */
    private static void renderClippedWidget(SettingsScreen s, GuiGraphics g, AbstractWidget widget, int mx, int my, float pt, int top, int bottom) {
        if (widget.getY() >= bottom || widget.getY() + widget.getHeight() <= top) return;
        boolean visible = widget.visible; boolean active = widget.active;
        // Widgets hidden or disabled by clipping get far-away mouse coordinates so they show no hover state.
        try { widget.visible = true; widget.active = s.contentBaseActive.getOrDefault(widget, Boolean.TRUE);
            GuiCompat.render(widget, g, active && visible ? mx : -99999, active && visible ? my : -99999, pt);
        } finally { widget.visible = visible; widget.active = active; }
    }
    /**
     * Header buttons draw in their own pass, clipped only to the content area.
     */
    void renderHeaders(SettingsScreen s, GuiGraphics g, int mx, int my, float pt) {
        g.enableScissor(s.scFloor(s.panelLeft + 8), s.scFloor(s.contentTop), s.scCeil(s.panelRight - 8), s.scCeil(s.contentBottom));
        for (Section section : this.sections) GuiCompat.render(section.button, g, mx, my, pt);
        g.disableScissor();
    }
    boolean headerAt(double mx, double my) { return this.sections.stream().anyMatch(s -> s.button.visible && s.button.isMouseOver(mx, my)); }
    /**
     * Uses original coordinates: a section covers Y from its header down to just above its card's
     * uncollapsed bottom.
     */
    private Section sectionAt(int y) { for (Section s : this.sections) if (belongs(s, y)) return s; return null; }
    private static boolean belongs(Section s, int y) { return y >= s.header.y && y < s.card.bottom(); }
    /**
     * Shortened bottom in shifted coordinates, so card bottom 300, offset 50 and cut 30 give 220.
     */
    private static int bottom(Section s) { return s.card.bottom() - s.offset - s.cut; }
    @Environment(EnvType.CLIENT)
    private static final class Section {
        final String key; final SettingsHeader header; final ContentCard card; final SettingsSectionState state;
        final List<RowText> rows = new ArrayList<>();
        /**
         * button is set after construction because its toggle lambda needs the section; update
         * rewrites offset and cut.
         */
        SettingsSectionButton button; int offset; int cut;
        Section(String key, SettingsHeader header, ContentCard card, SettingsSectionState state) { this.key = key; this.header = header; this.card = card; this.state = state; }
    }
}
