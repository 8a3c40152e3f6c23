// Stand-in for Minecraft's com.mojang.blaze3d.resource.ResourceHandle: one version of a frame-graph resource, and the pass that wrote it.
package com.mojang.blaze3d.resource;

import com.mojang.blaze3d.framegraph.FramePass;

/**
 * Minecraft's ResourceHandle is an interface with only get; this stub class also carries a version
 * and the writing pass, which its frame graph uses for ordering.
 */
public final class ResourceHandle<T> {
    private final String name;
    private final int version;
    private final FramePass writer;
    private final T resource;

    public ResourceHandle(String name, int version, FramePass writer, T resource) {
        this.name = name;
        this.version = version;
        this.writer = writer;
        this.resource = resource;
    }

    public T get() {
        return resource;
    }

    public FramePass writer() {
        return writer;
    }

    public ResourceHandle<T> nextVersion(FramePass writer) {
        return new ResourceHandle<>(name, version + 1, writer, resource);
    }

    @Override
    public String toString() {
        return name + "#" + version;
    }
}
