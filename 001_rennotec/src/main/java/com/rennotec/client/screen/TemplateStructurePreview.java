/*
 * Draws a template's structure preview as a cached texture and overlays its labels. entry keeps
 * one Entry per template in a 16-slot, access-ordered map. It rebuilds the model when the member
 * list, group or member count changes and evicts the least recently used entry. render rasterizes
 * the model through TemplateStructureRaster into a NativeImage per resolution, registers it as a
 * dynamic texture and blits it at the requested size. An Entry's textures are released when it is
 * rebuilt, evicted or invalidated, or when the dev revision changes.
 */
package com.rennotec.client.screen;

import com.mojang.blaze3d.platform.NativeImage;
import com.rennotec.client.WaypointTemplates;
import com.rennotec.client.compat.CompatId;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.TextureCompat;
import com.rennotec.client.dev.TemplatePreviewDevState;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Renders template structures as cached raster textures, with a bounded LRU cache per template. */
final class TemplateStructurePreview {
    private static final int LIMIT = 16;
    /**
     * Access order makes get and put move a template to the end, so the first iterator entry is
     * the least recently used.
     */
    private static final Map<WaypointTemplates.Template, Entry> CACHE =
            new LinkedHashMap<>(LIMIT, .75F, true);
    private static long nextId;

    private static final class Entry {
        /**
         * members and group are compared by reference. Edits inside the same list that keep its
         * size only show after invalidate.
         */
        final Object members;
        final Object group;
        final int count;
        final TemplateStructureModel.Model model;
        /**
         * Textures keyed by resolution; at most three are held at once.
         */
        final Map<Integer, Identifier> textures = new LinkedHashMap<>();
        TemplateStructureCamera.Frame frame;
        long devRevision = -1;
        List<TemplateStructureLabels.Label> labels;
        Entry(Object members, Object group, int count, TemplateStructureModel.Model model) {
            this.members = members; this.group = group; this.count = count; this.model = model;
        }
        void release() {
            if (textures.isEmpty()) return;
            textures.values().forEach(Minecraft.getInstance().getTextureManager()::release);
            textures.clear();
        }
    }

    private TemplateStructurePreview() {}

    static TemplateStructureModel.Stats stats(WaypointTemplates.Template template) {
        return template != null ? entry(template).model.stats()
                : new TemplateStructureModel.Stats(0, 0, 0, 0);
    }

    static void invalidate(WaypointTemplates.Template template) {
        var removed = CACHE.remove(template);
        if (removed != null) removed.release();
    }

    private static Entry entry(WaypointTemplates.Template template) {
        var entry = CACHE.get(template);
        int count = template.members != null ? template.members.size() : 0;
        if (entry == null || entry.members != template.members || entry.group != template.group
                || entry.count != count) {
            if (entry != null) entry.release();
            entry = new Entry(template.members, template.group, count,
                    TemplateStructureModel.build(template));
            CACHE.put(template, entry);
            if (CACHE.size() > LIMIT) {
                Iterator<Map.Entry<WaypointTemplates.Template, Entry>> evicted = CACHE.entrySet().iterator();
                evicted.next().getValue().release();
                evicted.remove();
            }
        }
        return entry;
    }

    static void render(GuiGraphics graphics, WaypointTemplates.Template template,
                       int x, int y, int size) {
        if (template == null || size < 8) return;
        var entry = entry(template);
        if (entry.model.boxes().isEmpty()) {
            graphics.drawCenteredString(Minecraft.getInstance().font, Component.literal("Empty"),
                    x + size / 2, y + (size - 9) / 2, 0xFF8FA0B3);
            return;
        }
        var revision = TemplatePreviewDevState.revision();
        // A new dev revision drops all textures and recomputes the camera frame; -1 marks that no
        // frame exists yet.
        if (entry.devRevision != revision) {
            entry.release();
            entry.devRevision = revision;
            entry.frame = TemplateStructureCamera.frame(entry.model.boxes());
        }
        if (entry.labels == null) entry.labels = TemplateStructureLabels.build(template);
        // Four times the size, clamped: 40 gives 160, 10 gives 64, 300 gives 768.
        int resolution = Math.max(64, Math.min(768, size * 4));
        var texture = entry.textures.get(resolution);
        if (texture == null) {
            var raster = TemplateStructureRaster.build(entry.model, resolution);
            var image = new NativeImage(resolution, resolution, true);
            for (var span : raster.spans()) {
                int argb = span.argb();
                // NativeImage stores pixels as ABGR: swap the red and blue channels
                int abgr = (argb & 0xFF00FF00) | ((argb & 0xFF) << 16) | ((argb >>> 16) & 0xFF);
                // A span fills x0 up to but not including x1 on row y.
                for (int px = span.x0(); px < span.x1(); px++)
                    TextureCompat.setPixelAbgr(image, px, span.y(), abgr);
            }
            texture = CompatId.of("rennotec",
                    "dynamic/template_structure/" + nextId++);
            Minecraft.getInstance().getTextureManager().register(texture,
                    TextureCompat.dynamic(() -> "Template structure preview", image));
            // A fourth resolution first releases the three held ones.
            if (entry.textures.size() >= 3) entry.release();
            entry.textures.put(resolution, texture);
        }
        GuiCompat.blit(graphics, texture, x, y, 0F, 0F, size, size,
                resolution, resolution, resolution, resolution);
        TemplateStructureLabels.render(graphics, entry.labels, entry.frame, x, y, size);
    }
}
