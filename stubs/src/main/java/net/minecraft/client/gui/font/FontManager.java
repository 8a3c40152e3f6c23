// Stand-in for Minecraft's net.minecraft.client.gui.font.FontManager: loads font definitions (assets/<namespace>/font/<name>.json, bitmap and space providers) from the classpath, one font set per identifier.
package net.minecraft.client.gui.font;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.font.GlyphProvider;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.font.glyphs.EmptyGlyph;
import net.minecraft.client.gui.font.providers.BitmapProvider;
import net.minecraft.resources.Identifier;

public class FontManager {
    private final Map<Identifier, FontSet> fontSets = new HashMap<>();

    /** A font without a definition on the classpath is an empty set (no provider has any glyph). */
    private FontSet getFontSetRaw(Identifier font) {
        // Any id gets a set, built and cached on first use; Minecraft answers an unknown id with
        // its missing-glyph font set.
        return fontSets.computeIfAbsent(font, id -> new FontSet(id, loadProviders(id)));
    }

    private static List<GlyphProvider> loadProviders(Identifier font) {
        List<GlyphProvider> providers = new ArrayList<>();
        // Only one classpath file is read; Minecraft merges this definition from every loaded
        // resource pack.
        JsonObject definition = readJson(font.getNamespace(), "font/" + font.getPath() + ".json");
        if (definition == null || !definition.has("providers")) {
            return providers;
        }
        for (JsonElement element : definition.getAsJsonArray("providers")) {
            JsonObject provider = element.getAsJsonObject();
            switch (provider.get("type").getAsString()) {
                case "bitmap" -> {
                    Identifier file = Identifier.parse(provider.get("file").getAsString());
                    NativeImage image = readImage(file.getNamespace(), "textures/" + file.getPath());
                    if (image == null) {
                        continue;
                    }
                    List<String> chars = new ArrayList<>();
                    provider.getAsJsonArray("chars").forEach(row -> chars.add(row.getAsString()));
                    int height = provider.has("height") ? provider.get("height").getAsInt() : 8;
                    providers.add(new BitmapProvider(image, height, provider.get("ascent").getAsInt(), chars));
                }
                case "space" -> {
                    Map<Integer, EmptyGlyph> advances = new HashMap<>();
                    provider.getAsJsonObject("advances").entrySet().forEach(entry ->
                            advances.put(entry.getKey().codePointAt(0), new EmptyGlyph(entry.getValue().getAsFloat())));
                    providers.add(advances::get);
                }
                // Other provider types, such as ttf, unihex and reference, are skipped here;
                // Minecraft loads them.
                default -> {
                }
            }
        }
        return providers;
    }

    private static JsonObject readJson(String namespace, String path) {
        try (InputStream in = open(namespace, path)) {
            if (in == null) {
                return null;
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read font " + namespace + ":" + path, e);
        }
    }

    private static NativeImage readImage(String namespace, String path) {
        try (InputStream in = open(namespace, path)) {
            return in == null ? null : NativeImage.read(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read font image " + namespace + ":" + path, e);
        }
    }

    private static InputStream open(String namespace, String path) {
        return FontManager.class.getClassLoader().getResourceAsStream("assets/" + namespace + "/" + path);
    }
}
