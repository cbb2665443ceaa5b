// Stand-in for Blaze3D's BufferBuilder: writes each element at its offset in the vertex format,
// in whatever order the calls come; elements the format lacks are skipped.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.PrimitiveTopology;

import java.nio.ByteBuffer;

public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder target;
    private final PrimitiveTopology topology;
    private final VertexFormat format;
    private int vertexStart = -1;
    private int vertexCount;

    public BufferBuilder(ByteBufferBuilder target, PrimitiveTopology topology, VertexFormat format) {
        this.target = target;
        this.topology = topology;
        this.format = format;
    }

    /**
     * Starts a new vertex without checking that the last one got every element of the format; the
     * game's builder throws when elements are missing.
     */
    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        this.vertexStart = this.target.reserve(this.format.getVertexSize());
        this.vertexCount++;
        int offset = element("Position");
        this.target.buffer().putFloat(offset, x).putFloat(offset + 4, y).putFloat(offset + 8, z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        int offset = element("Color");
        if (offset >= 0) {
            this.target.buffer().put(offset, (byte) red).put(offset + 1, (byte) green)
                .put(offset + 2, (byte) blue).put(offset + 3, (byte) alpha);
        }
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        int offset = element("UV0");
        if (offset >= 0) {
            this.target.buffer().putFloat(offset, u).putFloat(offset + 4, v);
        }
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        int offset = element("Normal");
        if (offset >= 0) {
            this.target.buffer().put(offset, normalByte(x)).put(offset + 1, normalByte(y)).put(offset + 2, normalByte(z));
        }
        return this;
    }

    public MeshData buildOrThrow() {
        if (this.vertexCount == 0) {
            throw new IllegalStateException("BufferBuilder was empty");
        }
        ByteBuffer vertices = this.target.buffer().duplicate().position(0).limit(this.vertexCount * this.format.getVertexSize());
        return new MeshData(vertices.slice().order(this.target.buffer().order()),
            new MeshData.DrawState(this.topology.indexCount(this.vertexCount)));
    }

    /** Absolute byte offset of the element in the current vertex, or -1 when the format lacks it. */
    private int element(String name) {
        if (this.vertexStart < 0) {
            throw new IllegalStateException("Not building a vertex");
        }
        int offset = this.format.offsetOf(name);
        return offset < 0 ? -1 : this.vertexStart + offset;
    }

    private static byte normalByte(float value) {
        return (byte) (int) (Math.max(-1.0F, Math.min(1.0F, value)) * 127.0F);
    }
}
