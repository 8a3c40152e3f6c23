// Stand-in for Minecraft's com.mojang.blaze3d.framegraph.FramePass: one pass of the frame graph, the resources it uses and the work it runs.
package com.mojang.blaze3d.framegraph;

import com.mojang.blaze3d.resource.ResourceHandle;

import java.util.ArrayList;
import java.util.List;

public class FramePass {
    private final String name;
    private final List<FramePass> dependencies = new ArrayList<>();
    private Runnable task;

    FramePass(String name) {
        this.name = name;
    }

    /** Orders this pass after the writer of the given version, and returns the new version this pass writes. */
    public <T> ResourceHandle<T> readsAndWrites(ResourceHandle<T> handle) {
        if (handle.writer() != null && handle.writer() != this) {
            dependencies.add(handle.writer());
        }
        return handle.nextVersion(this);
    }

    public void executes(Runnable task) {
        this.task = task;
    }

    List<FramePass> dependencies() {
        return dependencies;
    }

    void run() {
        if (task != null) {
            task.run();
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
