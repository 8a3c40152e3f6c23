// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager: textures by id; a texture not
// registered is read from assets/<namespace>/<path> on the classpath.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.resources.Identifier;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> byId = new HashMap<>();

    public synchronized void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = byId.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public synchronized void release(Identifier id) {
        AbstractTexture old = byId.remove(id);
        if (old != null) old.close();
    }

    public synchronized AbstractTexture getTexture(Identifier id) {
        return byId.computeIfAbsent(id, TextureManager::load);
    }

    /** The texture's image, or null when it has none (missing resource). */
    public NativeImage image(Identifier id) {
        return getTexture(id) instanceof DynamicTexture dynamic ? dynamic.getPixels() : null;
    }

    private static AbstractTexture load(Identifier id) {
        String path = "assets/" + id.getNamespace() + "/" + id.getPath();
        try (InputStream in = TextureManager.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) return new DynamicTexture(id::toString, NativeImage.read(in));
        } catch (IOException e) {
            System.err.println("[game] cannot read texture " + id + ": " + e);
        }
        return new MissingTexture();
    }

    /** A texture whose resource is missing; it draws as the missing-texture colour. */
    private static final class MissingTexture extends AbstractTexture {
    }
}
