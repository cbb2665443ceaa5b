// Stand-in for Blaze3D's ByteBufferBuilder: a fixed-capacity byte store; writing past it throws.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteBufferBuilder implements AutoCloseable {
    private final ByteBuffer buffer;
    private int writeOffset;
    private boolean closed;

    private ByteBufferBuilder(int capacity) {
        // A heap buffer here, where Blaze3D allocates native memory that close frees.
        this.buffer = ByteBuffer.allocate(capacity).order(ByteOrder.LITTLE_ENDIAN);
    }

    public static ByteBufferBuilder exactlySized(int capacity) {
        return new ByteBufferBuilder(capacity);
    }

    /** Claims the next bytes and returns where they start. */
    int reserve(int bytes) {
        if (this.closed) {
            throw new IllegalStateException("Buffer builder is closed");
        }
        if (this.writeOffset + bytes > this.buffer.capacity()) {
            throw new IllegalStateException("Write past the fixed capacity of " + this.buffer.capacity() + " bytes");
        }
        int start = this.writeOffset;
        this.writeOffset += bytes;
        return start;
    }

    ByteBuffer buffer() {
        return this.buffer;
    }

    @Override
    public void close() {
        this.closed = true;
    }
}
