// Stand-in for Minecraft's com.mojang.blaze3d.vertex.ByteBufferBuilder: a byte buffer for vertex data, kept on the heap.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder {
    private final byte[] data;

    public ByteBufferBuilder(int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException("Negative capacity: " + capacity);
        }
        this.data = new byte[capacity];
    }
}
