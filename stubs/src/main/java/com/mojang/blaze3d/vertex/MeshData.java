// Stand-in for Blaze3D's MeshData: the built vertex bytes and their draw state.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public class MeshData implements AutoCloseable {
    private final ByteBuffer vertexBuffer;
    private final DrawState drawState;

    MeshData(ByteBuffer vertexBuffer, DrawState drawState) {
        this.vertexBuffer = vertexBuffer;
        this.drawState = drawState;
    }

    public ByteBuffer vertexBuffer() {
        return this.vertexBuffer;
    }

    public DrawState drawState() {
        return this.drawState;
    }

    /**
     * Frees nothing here; Blaze3D's MeshData releases its buffers.
     */
    @Override
    public void close() {
    }

    public record DrawState(int indexCount) {
    }
}
