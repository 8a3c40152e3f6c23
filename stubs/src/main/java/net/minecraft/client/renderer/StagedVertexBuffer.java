// Stand-in for Minecraft's net.minecraft.client.renderer.StagedVertexBuffer: vertices staged per draw for one frame, "uploaded" by counting their bytes against the buffer's size.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexRecorder;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Keeps one vertex recorder per draw for a frame, and the uploaded flag splits the work into
 * phases: draws may be appended only before upload and executed only after it, and endDraw or
 * endFrame clears the flag, with endFrame also dropping the draws.
 */
public class StagedVertexBuffer implements AutoCloseable {
    private final Supplier<String> label;
    private int capacity;
    private final List<Draw> draws = new ArrayList<>();
    private boolean uploaded;
    private boolean closed;

    public StagedVertexBuffer(Supplier<String> label, int capacity) {
        this.label = label;
        this.capacity = capacity;
    }

    public Draw appendDraw(VertexFormat format, PrimitiveTopology topology) {
        check();
        if (uploaded) {
            throw new IllegalStateException(label.get() + ": draw appended after upload");
        }
        Draw draw = new Draw(format, topology);
        draws.add(draw);
        return draw;
    }

    public VertexConsumer getVertexBuilder(Draw draw) {
        return draw.vertices;
    }

    /** Fixes the frame's vertices; the buffer doubles until they fit, as a GPU buffer would be reallocated. */
    public void upload() {
        check();
        int bytes = 0;
        for (Draw draw : draws) {
            bytes += draw.vertices.vertices().size() * draw.format.vertexSize();
        }
        while (capacity < bytes) {
            capacity *= 2;
        }
        uploaded = true;
    }

    public ExecuteInfo getExecuteInfo(Draw draw) {
        if (!uploaded) {
            throw new IllegalStateException(label.get() + ": draw executed before upload");
        }
        return new ExecuteInfo(draw.vertices.vertices());
    }

    public void endDraw() {
        uploaded = false;
    }

    public void endFrame() {
        draws.clear();
        uploaded = false;
    }

    @Override
    public void close() {
        draws.clear();
        closed = true;
    }

    private void check() {
        if (closed) {
            throw new IllegalStateException(label.get() + " is closed");
        }
    }

    public static final class Draw {
        private final VertexFormat format;
        private final PrimitiveTopology topology;
        private final VertexRecorder vertices = new VertexRecorder();

        private Draw(VertexFormat format, PrimitiveTopology topology) {
            this.format = format;
            this.topology = topology;
        }
    }

    /** What a prepared render type needs to draw one staged draw: its vertices. */
    public record ExecuteInfo(List<VertexRecorder.Vertex> vertices) {
    }
}
