// Stand-in for Blaze3D's GpuBuffer: a buffer kept in memory, no GPU.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GpuBuffer implements AutoCloseable {
    public static final int USAGE_COPY_DST = 8;
    public static final int USAGE_VERTEX = 32;
    public static final int USAGE_INDEX = 64;
    public static final int USAGE_UNIFORM = 128;

    private final String label;
    private final ByteBuffer data;
    private boolean closed;

    /**
     * The usage flags are dropped in this stub, while Blaze3D's buffer keeps them.
     */
    public GpuBuffer(String label, int usage, ByteBuffer contents) {
        this.label = label;
        this.data = ByteBuffer.allocate(contents.remaining()).order(ByteOrder.LITTLE_ENDIAN);
        this.data.put(contents.duplicate()).flip();
    }

    public String label() {
        return this.label;
    }

    public int size() {
        return this.data.capacity();
    }

    /** The buffer's bytes; throws once the buffer is closed. */
    public ByteBuffer data() {
        if (this.closed) {
            throw new IllegalStateException("GPU buffer " + this.label + " is closed");
        }
        return this.data;
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size());
    }

    public boolean isClosed() {
        return this.closed;
    }

    @Override
    public void close() {
        this.closed = true;
    }
}
