// Stand-in for Minecraft's com.mojang.blaze3d.framegraph.FrameGraphBuilder: collects a frame's passes and runs them in the order their resources require.
package com.mojang.blaze3d.framegraph;

import com.mojang.blaze3d.resource.ResourceHandle;

import java.util.ArrayList;
import java.util.List;

public class FrameGraphBuilder {
    private final List<FramePass> passes = new ArrayList<>();

    public FramePass addPass(String name) {
        FramePass pass = new FramePass(name);
        passes.add(pass);
        return pass;
    }

    /** A resource owned outside the graph (a render target), as a handle passes can read and write. */
    public <T> ResourceHandle<T> importExternal(String name, T resource) {
        return new ResourceHandle<>(name, 0, null, resource);
    }

    /**
     * Runs the passes that have work: a pass runs after every pass that wrote a version of a resource it uses, and
     * otherwise in the order added.
     */
    public void execute() {
        List<FramePass> done = new ArrayList<>();
        List<FramePass> pending = new ArrayList<>(passes);
        while (!pending.isEmpty()) {
            FramePass next = null;
            for (FramePass pass : pending) {
                if (done.containsAll(pass.dependencies())) {
                    next = pass;
                    break;
                }
            }
            if (next == null) {
                throw new IllegalStateException("Frame graph has a cycle among " + pending);
            }
            pending.remove(next);
            next.run();
            done.add(next);
        }
    }
}
