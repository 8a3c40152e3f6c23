// Stand-in for Minecraft's net.minecraft.network.RegistryFriendlyByteBuf: a growable byte buffer with read and write positions.
package net.minecraft.network;

import java.util.Arrays;

/**
 * Unlike Minecraft's, which wraps a Netty ByteBuf and carries registry access, this stub keeps its
 * own growable byte array and has no registries.
 */
public class RegistryFriendlyByteBuf {
    private byte[] data;
    private int readerIndex;
    private int writerIndex;

    public RegistryFriendlyByteBuf() {
        this(new byte[16], 0);
    }

    /** A buffer holding the given bytes, ready to be read. */
    public RegistryFriendlyByteBuf(byte[] bytes) {
        this(bytes.clone(), bytes.length);
    }

    private RegistryFriendlyByteBuf(byte[] data, int writerIndex) {
        this.data = data;
        this.writerIndex = writerIndex;
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    public RegistryFriendlyByteBuf skipBytes(int length) {
        checkReadable(length);
        readerIndex += length;
        return this;
    }

    public byte readByte() {
        checkReadable(1);
        return data[readerIndex++];
    }

    public short readUnsignedByte() {
        return (short) (readByte() & 0xFF);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) {
                throw new RuntimeException("VarInt too big");
            }
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    public RegistryFriendlyByteBuf writeByte(int value) {
        ensureWritable(1);
        data[writerIndex++] = (byte) value;
        return this;
    }

    public RegistryFriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        return writeByte(value);
    }

    /** The bytes not read yet. */
    public byte[] toByteArray() {
        return Arrays.copyOfRange(data, readerIndex, writerIndex);
    }

    private void checkReadable(int length) {
        if (length < 0 || readableBytes() < length) {
            throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(" + length + ") exceeds writerIndex(" + writerIndex + ")");
        }
    }

    private void ensureWritable(int length) {
        if (writerIndex + length > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + length));
        }
    }
}
