// Stand-in for Minecraft's net.minecraft.core.ClientAsset: a client-side asset such as a skin texture.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface ClientAsset {
    Identifier id();

    interface Texture extends ClientAsset {
        Identifier texturePath();
    }

    /** A texture shipped with the game's resources. */
    record ResourceTexture(Identifier id, Identifier texturePath) implements Texture {
    }

    /** A texture downloaded from a URL and registered under an id. */
    record DownloadedTexture(Identifier texturePath, String url) implements Texture {
        @Override
        public Identifier id() {
            return texturePath;
        }
    }
}
