/*
 * Lists the singleplayer worlds and saved servers whose stored waypoint data holds at least one
 * waypoint, and lets the user pick one to import into the world they are currently in. Init sizes
 * the layout and calls rebuildRows, which loads both sources, turns them into header and entry
 * rows and clamps the scroll. Click, scroll and render all walk the same rows with the same 16 and
 * 30 pixel heights from listY + 6 - scrollPx, so hit tests match what is drawn. Import goes
 * through openImportChoice, which opens a choice screen whose callbacks apply the import and
 * return here with a status message.
 */
package com.rennotec.client.screen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rennotec.client.WaypointStorage;
import com.rennotec.client.WwConfig;
import com.rennotec.client.WwPaths;
import com.rennotec.client.WwUiScale;
import com.rennotec.rennoTecClient;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_32;
import net.minecraft.class_332;
import net.minecraft.class_34;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_641;
import net.minecraft.class_642;

@Environment(EnvType.CLIENT)
public final class WwImportFromWorldScreen extends class_437 {
    /**
     * Screen shown again by Back and by the Escape key handler.
     */
    private final class_437 parent;

    @Environment(EnvType.CLIENT)
    private enum SourceKind {
        SINGLEPLAYER,
        MULTIPLAYER
    }

    /**
     * One importable source. worldId is the sanitized key passed to the export code, title is the
     * display name, subtitle is the folder or address, and waypointCount is always above zero,
     * because zero-count sources are dropped while loading.
     */
    @Environment(EnvType.CLIENT)
    private record WorldEntry(
        SourceKind kind,
        String worldId,
        WaypointStorage.WorldLocation location,
        String title,
        String subtitle,
        int waypointCount
    ) {
    }

    /**
     * Header rows use only headerText and entry rows use only entry. rowsHeight, the click handler
     * and render give headers 16 px and entries 30 px.
     */
    @Environment(EnvType.CLIENT)
    private record Row(boolean header, String headerText, WorldEntry entry) {
    }

    /**
     * Divisor applied to window size and mouse coordinates, and the matrix scale used in render,
     * so all layout fields below are in scaled units.
     */
    private float screenScale = 1.0f;

    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;

    private int listX;
    private int listY;
    private int listW;
    private int listH;

    /**
     * Kept within 0..maxScrollPx by recomputeScrollBounds and the wheel handler.
     */
    private int scrollPx;
    private int maxScrollPx;

    private List<Row> rows = List.of();
    /**
     * Compared to rows by worldId only, so a rebuilt list can still highlight it.
     */
    private WorldEntry selected;

    private String status;
    /**
     * Wall-clock deadline after which render stops drawing status.
     */
    private long statusUntilMs;

    public WwImportFromWorldScreen(class_437 parent) {
        super(class_2561.method_43470("Import From Another World"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // The open dropdown menu is closed before widgets are rebuilt, because init runs again on
        // each resize.
        this.method_37067();
        GlassyDropdown.closeAnyMenu();

        class_310 mc = class_310.method_1551();
        this.screenScale = WwUiScale.menuScaleFactor(mc, rennoTecClient.getConfig());
        int actualW = mc.method_22683().method_4486();
        int actualH = mc.method_22683().method_4502();
        // Logical size is the window pixel size divided by the scale. A 1920x1080 window at scale
        // 2.0 gives 960x540, and the Math.max keeps it at least 1.
        this.field_22789 = Math.max(1, Math.round(actualW / this.screenScale));
        this.field_22790 = Math.max(1, Math.round(actualH / this.screenScale));

        int outerMargin = 12;
        // The panel is capped at 660x440 minus a 12 px margin, then raised to at least 320x240. At
        // 300x200 logical it stays 320x240, so panelX becomes -10 and the panel overhangs the
        // screen.
        this.panelW = Math.min(this.field_22789 - outerMargin * 2, 660);
        this.panelH = Math.min(this.field_22790 - outerMargin * 2, 440);
        this.panelW = Math.max(320, this.panelW);
        this.panelH = Math.max(240, this.panelH);
        this.panelX = (this.field_22789 - this.panelW) / 2;
        this.panelY = (this.field_22790 - this.panelH) / 2;

        int pad = 14;
        int headerH = 24;
        int rowH = 20;
        int btnW = 110;
        int btnGap = 8;

        int innerX = this.panelX + pad;
        int innerW = this.panelW - pad * 2;

        int bottomY = this.panelY + this.panelH - pad - rowH;

        this.listX = innerX;
        this.listY = this.panelY + headerH + pad;
        this.listW = innerW;
        // This works out to panelH - 80, which is 360 for a 440 px panel. The list sits between
        // the 24 px title bar plus padding and the button row plus an 8 px gap.
        this.listH = Math.max(1, (bottomY - btnGap) - this.listY);

        GlassyButton back = new GlassyButton(innerX, bottomY, btnW, rowH, class_2561.method_43470("Back"), this::closeToParent);
        this.method_37063(back);

        GlassyButton refresh = new GlassyButton(innerX + btnW + btnGap, bottomY, btnW, rowH, class_2561.method_43470("Refresh"), () -> {
            // Reset scroll and rebuild.
            this.scrollPx = 0;
            rebuildRows();
        });
        this.method_37063(refresh);

        // Import takes the space left after Back and Refresh. For a 660 px panel, innerW is 632
        // and importW is 632 - 236 = 396, placed at panelX + 250, which is exactly 8 px after
        // Refresh ends at panelX + 242.
        int importW = Math.max(140, innerW - (btnW * 2 + btnGap * 2));
        int importX = this.panelX + this.panelW - pad - importW;
        GlassyButton importBtn = new GlassyButton(importX, bottomY, importW, rowH, class_2561.method_43470("Import"), this::openImportChoice, true, GlassyButton.Style.PRIMARY);
        this.method_37063(importBtn);

        rebuildRows();
    }

    private void rebuildRows() {
        // Both loaders read the waypoint data of every candidate to count waypoints, so each
        // rebuild touches every world and server.
        List<WorldEntry> single = loadSingleplayerWorlds();
        List<WorldEntry> multi = loadMultiplayerWorlds();

        ArrayList<Row> newRows = new ArrayList<>();
        if (!single.isEmpty()) {
            newRows.add(new Row(true, "Singleplayer", null));
            for (WorldEntry e : single) newRows.add(new Row(false, null, e));
        }
        if (!multi.isEmpty()) {
            newRows.add(new Row(true, "Multiplayer", null));
            for (WorldEntry e : multi) newRows.add(new Row(false, null, e));
        }
        this.rows = newRows;

        // Keep selection if possible.
        if (selected != null) {
            boolean still = false;
            for (Row row : this.rows) {
                if (row == null || row.header || row.entry == null) continue;
                if (row.entry.worldId.equals(selected.worldId)) {
                    still = true;
                    break;
                }
            }
            // If a kept selection is found, the old WorldEntry object stays selected, not the
            // rebuilt one with the same worldId.
            if (!still) selected = null;
        }

        // Must run after rows is replaced, because a shorter list can leave scrollPx beyond the
        // new maximum.
        recomputeScrollBounds();
    }

    private void recomputeScrollBounds() {
        int contentH = rowsHeight();
        this.maxScrollPx = Math.max(0, contentH - this.listH);
        this.scrollPx = Math.max(0, Math.min(this.maxScrollPx, this.scrollPx));
    }

    private int rowsHeight() {
        int h = 0;
        for (Row row : this.rows) {
            if (row == null) continue;
            h += row.header ? 16 : 30;
        }
        // The 6 px matches the top inset that click and render add before the first row. For one
        // header and three entries, 16 + 90 + 6 = 112, and with a 360 px list maxScrollPx stays 0.
        if (h > 0) h += 6;
        return h;
    }

    private List<WorldEntry> loadSingleplayerWorlds() {
        ArrayList<WorldEntry> out = new ArrayList<>();

        class_310 mc = class_310.method_1551();
        if (mc == null) return out;

        // Any throwable here is swallowed, and the worlds gathered before it are still sorted and
        // returned.
        try {
            class_32 source = mc.method_1586();
            class_32.class_7410 candidates = source.method_235();
            Object summariesRaw = source.method_43417(candidates);

            // The summaries may come back as a CompletableFuture; join if needed.
            List<class_34> summaries;
            // The future is joined on the calling thread, so the caller waits until the summaries
            // are ready.
            if (summariesRaw instanceof CompletableFuture<?> future) {
                @SuppressWarnings("unchecked")
                List<class_34> joined = (List<class_34>) future.join();
                summaries = joined;
            } else {
                @SuppressWarnings("unchecked")
                List<class_34> direct = (List<class_34>) summariesRaw;
                summaries = direct;
            }

            for (class_34 s : summaries) {
                if (s == null) continue;

                // Folder and name are each read in their own try, so a failing getter only nulls
                // that value instead of dropping the whole list.
                String folder;
                try {
                    // On-disk folder name.
                    folder = s.method_248();
                } catch (Throwable ignored) {
                    folder = null;
                }

                String name;
                try {
                    // Display name.
                    name = s.method_252();
                } catch (Throwable ignored) {
                    name = null;
                }

                if (folder == null || folder.isBlank()) continue;

                // The folder is trimmed, prefixed with sp_, and any character outside letters,
                // digits, underscore, dot or dash becomes underscore. For example, "My World!"
                // becomes "sp_My_World_". The location keeps the trimmed folder unchanged.
                String worldId = ("sp_" + folder.trim()).replaceAll("[^a-zA-Z0-9_.-]", "_");
                WaypointStorage.WorldLocation location = new WaypointStorage.WorldLocation(WwPaths.WorldKind.SINGLEPLAYER, folder.trim());

                int count = countWaypoints(worldId, location);
                if (count <= 0) continue;

                // A missing or blank display name falls back to the trimmed folder name.
                String title = (name == null || name.isBlank()) ? folder.trim() : name;
                out.add(new WorldEntry(SourceKind.SINGLEPLAYER, worldId, location, title, folder.trim(), count));
            }
        } catch (Throwable ignored) {
        }

        // Case-insensitive order by title, then subtitle, with nulls treated as empty strings.
        out.sort(Comparator
            .comparing((WorldEntry e) -> e.title == null ? "" : e.title.toLowerCase(Locale.ROOT))
            .thenComparing(e -> e.subtitle == null ? "" : e.subtitle.toLowerCase(Locale.ROOT)));
        return out;
    }

    private List<WorldEntry> loadMultiplayerWorlds() {
        ArrayList<WorldEntry> out = new ArrayList<>();

        class_310 mc = class_310.method_1551();
        if (mc == null) return out;

        try {
            class_641 list = new class_641(mc);
            // The list is loaded before it is read, then walked by index up to its reported size.
            list.method_2981();
            for (int i = 0; i < list.method_2984(); i++) {
                class_642 s = list.method_2982(i);
                if (s == null) continue;
                String ip = s.field_3761;
                if (ip == null || ip.isBlank()) continue;

                // Unlike singleplayer, the id has no prefix, and the sanitized form is also used
                // as the storage location. A colon in host:port becomes an underscore.
                String worldId = ip.replaceAll("[^a-zA-Z0-9_.-]", "_");
                WaypointStorage.WorldLocation location = new WaypointStorage.WorldLocation(WwPaths.WorldKind.SERVER, worldId);
                int count = countWaypoints(worldId, location);
                if (count <= 0) continue;

                // A blank server name falls back to the raw address.
                String title = (s.field_3752 == null || s.field_3752.isBlank()) ? ip : s.field_3752;
                out.add(new WorldEntry(SourceKind.MULTIPLAYER, worldId, location, title, ip, count));
            }
        } catch (Throwable ignored) {
        }

        out.sort(Comparator
            .comparing((WorldEntry e) -> e.title == null ? "" : e.title.toLowerCase(Locale.ROOT))
            .thenComparing(e -> e.subtitle == null ? "" : e.subtitle.toLowerCase(Locale.ROOT)));
        return out;
    }

    /**
     * Per dimension, the size of the waypoints array is counted, falling back to items only when
     * waypoints is absent or not an array. A dimension with both therefore counts only waypoints.
     * Non-object dimensions and missing data count as zero.
     */
    private static int countWaypoints(String worldId, WaypointStorage.WorldLocation location) {
        if (worldId == null || worldId.isBlank()) return 0;
        JsonObject w = WwImportExportScreen.exportWorld(location, worldId);
        if (w == null || !w.has("dimensions") || !w.get("dimensions").isJsonObject()) return 0;
        JsonObject dims = w.getAsJsonObject("dimensions");
        int count = 0;
        for (String dimId : dims.keySet()) {
            JsonElement el = dims.get(dimId);
            if (!el.isJsonObject()) continue;
            JsonObject dim = el.getAsJsonObject();
            if (dim.has("waypoints") && dim.get("waypoints").isJsonArray()) {
                count += dim.getAsJsonArray("waypoints").size();
            } else if (dim.has("items") && dim.get("items").isJsonArray()) {
                count += dim.getAsJsonArray("items").size();
            }
        }
        return count;
    }

    /**
     * Requires a selection and a joined world. The data is exported again here, rather than reused
     * from the listing, and the same JsonObject is captured by both choice callbacks.
     */
    private void openImportChoice() {
        if (this.field_22787 == null) return;
        if (this.selected == null) {
            setStatus("Select a world/server first.");
            return;
        }

        String currentWorldId = rennoTecClient.getCurrentWorldId();
        if (currentWorldId == null || currentWorldId.isBlank()) {
            setStatus("Join a world/server first.");
            return;
        }

        JsonObject world = WwImportExportScreen.exportWorld(this.selected.location, this.selected.worldId);
        if (world == null || !world.has("dimensions") || !world.get("dimensions").isJsonObject()) {
            setStatus("No waypoint data found.");
            return;
        }

        JsonObject dims = world.getAsJsonObject("dimensions");
        // A dimensions object with no keys gets the same message as missing data.
        if (dims.size() <= 0) {
            setStatus("No waypoint data found.");
            return;
        }

        String targetLabel = WwImportExportScreen.currentWorldOrServerLabel(this.field_22787);
        this.field_22787.method_1507(new WwImportExportScreen.ImportChoiceScreen(
            this,
            "Would you like to add to " + targetLabel + " or override it?",
            "Add to " + targetLabel,
            "Override " + targetLabel,
            () -> onImportAdd(world),
            () -> onImportOverride(world),
            "Cancel",
            () -> this.field_22787.method_1507(this)
        ));
    }

    private void onImportOverride(JsonObject world) {
        // A negative return signals failure, and zero or more is the imported count.
        int imported = WwImportExportScreen.applyImportSingleWorldOverrideCurrent(world);
        if (imported < 0) setStatus("Import failed.");
        else setStatus("Import complete (" + WwImportExportScreen.formatWaypointCount(imported) + ").");
        if (this.field_22787 != null) this.field_22787.method_1507(this);
    }

    /**
     * The current world is checked again because it may have changed while the choice screen was
     * open.
     */
    private void onImportAdd(JsonObject world) {
        if (this.field_22787 == null) return;
        String currentWorldId = rennoTecClient.getCurrentWorldId();
        if (currentWorldId == null || currentWorldId.isBlank()) {
            setStatus("Join a world/server first.");
            this.field_22787.method_1507(this);
            return;
        }

        JsonObject dims = (world.has("dimensions") && world.get("dimensions").isJsonObject())
            ? world.getAsJsonObject("dimensions")
            : new JsonObject();
        // When nothing overlaps, the conflict policy cannot matter, so the add runs at once with
        // KEEP_CURRENT and no second prompt is shown.
        boolean hasOverlaps = WwImportExportScreen.hasAnyOverlapsWithCurrentWorld(dims, currentWorldId);
        if (!hasOverlaps) {
            int imported = WwImportExportScreen.applyImportSingleWorldAddToCurrent(world, WwImportExportScreen.MergeConflictPolicy.KEEP_CURRENT);
            setStatus(imported >= 0 ? "Import complete (" + WwImportExportScreen.formatWaypointCount(imported) + ")." : "Import failed.");
            this.field_22787.method_1507(this);
            return;
        }

        String targetLabel = WwImportExportScreen.currentWorldOrServerLabel(this.field_22787);
        // Second prompt: both choices add, and they differ only in whether conflicting waypoints
        // keep the current values or take the imported ones. Cancel returns here without
        // importing.
        this.field_22787.method_1507(new WwImportExportScreen.ImportChoiceScreen(
            this,
            "Some waypoints will overlap in " + targetLabel + ". What would you like to do?",
            "Keep Existing",
            "Override Existing",
            () -> {
                int imported = WwImportExportScreen.applyImportSingleWorldAddToCurrent(world, WwImportExportScreen.MergeConflictPolicy.KEEP_CURRENT);
                setStatus(imported >= 0 ? "Import complete (" + WwImportExportScreen.formatWaypointCount(imported) + ")." : "Import failed.");
                if (this.field_22787 != null) this.field_22787.method_1507(this);
            },
            () -> {
                int imported = WwImportExportScreen.applyImportSingleWorldAddToCurrent(world, WwImportExportScreen.MergeConflictPolicy.OVERRIDE_CONFLICTS);
                setStatus(imported >= 0 ? "Import complete (" + WwImportExportScreen.formatWaypointCount(imported) + ")." : "Import failed.");
                if (this.field_22787 != null) this.field_22787.method_1507(this);
            },
            "Cancel",
            () -> {
                if (this.field_22787 != null) this.field_22787.method_1507(this);
            }
        ));
    }

    private void setStatus(String msg) {
        this.status = msg;
        // Each message stays visible for 4 seconds, and a newer call replaces both text and
        // deadline.
        this.statusUntilMs = System.currentTimeMillis() + 4000L;
    }

    private void closeToParent() {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(this.parent);
        }
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        if (event != null) {
            // The click is rebuilt in scaled units, keeping its third component, so the list test
            // and super both see coordinates in the same space as the layout fields.
            event = new class_11909(event.comp_4798() / this.screenScale, event.comp_4799() / this.screenScale, event.comp_4800());
        }
        if (event != null && event.method_74245() == 0) {
            double mx = event.comp_4798();
            double my = event.comp_4799();
            // Only button 0 inside the list box selects. Other clicks, and clicks on headers or
            // gaps, pass to super.
            if (mx >= this.listX && mx <= this.listX + this.listW && my >= this.listY && my <= this.listY + this.listH) {
                // Same start offset and row heights as render. Bounds are inclusive at both ends,
                // so a click on the shared edge of two rows selects the upper one.
                int y = this.listY + 6 - this.scrollPx;
                for (Row row : this.rows) {
                    if (row == null) continue;
                    int h = row.header ? 16 : 30;
                    if (!row.header && row.entry != null) {
                        if (my >= y && my <= y + h) {
                            this.selected = row.entry;
                            return true;
                        }
                    }
                    y += h;
                }
            }
        }
        return super.method_25402(event, doubleClick);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double deltaX, double deltaY) {
        mouseX = mouseX / this.screenScale;
        mouseY = mouseY / this.screenScale;
        if (mouseX >= this.listX && mouseX <= this.listX + this.listW && mouseY >= this.listY && mouseY <= this.listY + this.listH) {
            // Each wheel notch moves 18 px whatever its magnitude. A positive deltaY gives step 18
            // and lowers scrollPx, moving toward the top.
            int step = (int) Math.round(18.0 * Math.signum(deltaY));
            this.scrollPx = class_3532.method_15340(this.scrollPx - step, 0, this.maxScrollPx);
            return true;
        }
        return super.method_25401(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean method_25404(class_11908 event) {
        // Key code 256 returns to the parent screen instead of passing the key on.
        if (event != null && event.comp_4795() == 256) {
            closeToParent();
            return true;
        }
        return super.method_25404(event);
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Mouse position is converted to scaled units for hover tests and for super, because
        // everything below is drawn under the scaled matrix.
        int mx = Math.round(mouseX / this.screenScale);
        int my = Math.round(mouseY / this.screenScale);
        guiGraphics.method_51448().pushMatrix();
        guiGraphics.method_51448().scale(this.screenScale, this.screenScale);
        WwConfig cfg = rennoTecClient.getConfig();
        // The configured darkness is clamped to 0..100, or is 60 without a config. At 60 percent
        // the alpha is round(0.6 * 255) = 153, so the fill is 0x99000000.
        int darkness = (cfg != null) ? Math.max(0, Math.min(100, cfg.menuBackgroundDarknessPercent)) : 60;

        int alpha = (int) Math.round((darkness / 100.0) * 255.0);
        guiGraphics.method_25294(0, 0, this.field_22789, this.field_22790, alpha << 24);

        guiGraphics.method_25294(this.panelX, this.panelY, this.panelX + this.panelW, this.panelY + this.panelH, 0xB0101010);
        guiGraphics.method_73198(this.panelX, this.panelY, this.panelW, this.panelH, 0x30FFFFFF);

        guiGraphics.method_25294(this.panelX, this.panelY, this.panelX + this.panelW, this.panelY + 24, 0x80202020);
        guiGraphics.method_27534(this.field_22793, this.field_22785, this.panelX + this.panelW / 2, this.panelY + 8, 0xFFEAEAEA);

        guiGraphics.method_25294(this.listX, this.listY, this.listX + this.listW, this.listY + this.listH, 0x20101010);
        guiGraphics.method_73198(this.listX, this.listY, this.listW, this.listH, 0x30FFFFFF);

        int y = this.listY + 6 - this.scrollPx;
        boolean anyEntries = false;
        for (Row row : this.rows) {
            if (row == null) continue;
            int h = row.header ? 16 : 30;
            // Rows entirely above the list are skipped and the loop stops at the first row
            // starting below it. Partly visible rows are drawn in full.
            if (y + h < this.listY) {
                y += h;
                continue;
            }
            if (y > this.listY + this.listH) break;

            if (row.header) {
                String label = row.headerText != null ? row.headerText : "";
                guiGraphics.method_51439(this.field_22793, class_2561.method_43470(label), this.listX + 10, y + 3, 0xFF4C9AFF, false);
            } else if (row.entry != null) {
                // Set only for entries the loop reaches and draws, so the empty message depends on
                // visible entries.
                anyEntries = true;
                WorldEntry e = row.entry;

                boolean hovered = mx >= this.listX && mx <= this.listX + this.listW && my >= y && my <= y + h;
                boolean isSelected = (this.selected != null && this.selected.worldId.equals(e.worldId));
                // Selection wins over hover. A zero background draws nothing, and the selected row
                // also gets a 2 px accent bar on its left edge.
                int bg = isSelected ? 0x22335368 : (hovered ? 0x1FFFFFFF : 0x00000000);
                if (bg != 0) guiGraphics.method_25294(this.listX + 1, y, this.listX + this.listW - 1, y + h, bg);
                if (isSelected) guiGraphics.method_25294(this.listX + 1, y, this.listX + 3, y + h, 0xFF4C9AFF);

                String title = e.title != null ? e.title : "";
                String sub = e.subtitle != null ? e.subtitle : "";
                String countText = e.waypointCount + " wp";
                int countW = this.field_22793.method_1727(countText);
                int rightX = this.listX + this.listW - 10 - countW;

					// Title width is the space from listX + 10 to 10 px before the count text. It
					// is truncated only when the text is too wide and the limit is larger than the
					// suffix, cutting to the limit minus the suffix width and then appending the
					// suffix.
					int titleMaxW = Math.max(0, (rightX - (this.listX + 10)) - 10);
					String drawTitle = title;
					if (this.field_22793.method_1727(drawTitle) > titleMaxW && titleMaxW > this.field_22793.method_1727("\u0192?\u0130")) {
						drawTitle = this.field_22793.method_27523(drawTitle, titleMaxW - this.field_22793.method_1727("\u0192?\u0130")) + "\u0192?\u0130";
					}
					guiGraphics.method_51439(this.field_22793, class_2561.method_43470(drawTitle), this.listX + 10, y + 6, 0xFFEAEAEA, false);

					// The subtitle uses the title's width limit and the same truncation rule.
					String drawSub = sub;
					if (this.field_22793.method_1727(drawSub) > titleMaxW && titleMaxW > this.field_22793.method_1727("\u0192?\u0130")) {
						drawSub = this.field_22793.method_27523(drawSub, titleMaxW - this.field_22793.method_1727("\u0192?\u0130")) + "\u0192?\u0130";
					}
					guiGraphics.method_51439(this.field_22793, class_2561.method_43470(drawSub), this.listX + 10, y + 18, 0xFF8FA0B3, false);
                guiGraphics.method_51439(this.field_22793, class_2561.method_43470(countText), rightX, y + 12, 0xFFBFC7D0, false);
            }
            y += h;
        }

        if (!anyEntries) {
            guiGraphics.method_27534(this.field_22793, class_2561.method_43470("No worlds/servers with waypoints found."), this.listX + this.listW / 2, this.listY + (this.listH / 2) - 4, 0xFF8FA0B3);
        }

        // Widgets are drawn after the list, and the status text after the widgets, so the status
        // appears on top of the buttons.
        super.method_25394(guiGraphics, mx, my, partialTick);

        if (this.status != null && System.currentTimeMillis() < this.statusUntilMs) {
            // Drawn 46 px above the panel bottom, just over the button row, until statusUntilMs
            // passes.
            guiGraphics.method_27534(this.field_22793, class_2561.method_43470(this.status), this.panelX + this.panelW / 2, this.panelY + this.panelH - 46, 0xFFBFC7D0);
        }

        // Pops the scale pushed at the start of render, so later drawing is not scaled.
        guiGraphics.method_51448().popMatrix();
    }
}
