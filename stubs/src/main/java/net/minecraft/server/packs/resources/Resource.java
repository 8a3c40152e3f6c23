// Stand-in for Minecraft's net.minecraft.server.packs.resources.Resource: one resource's contents.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

public interface Resource {
    InputStream open() throws IOException;
}
