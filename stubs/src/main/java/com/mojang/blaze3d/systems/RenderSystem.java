// Stand-in for Blaze3D's RenderSystem: the shared device, model-view stack, dynamic uniforms and
// sequential quad index buffers, all in memory.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.renderer.DynamicUniforms;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);
    private static final DynamicUniforms DYNAMIC_UNIFORMS = new DynamicUniforms();
    private static final Map<PrimitiveTopology, AutoStorageIndexBuffer> SEQUENTIAL_BUFFERS = new EnumMap<>(PrimitiveTopology.class);
    /**
     * Projection binds a fixed identity matrix and Globals sixteen zero bytes; the game binds the
     * current projection and frame globals.
     */
    private static final GpuBuffer PROJECTION = new GpuBuffer("Projection", GpuBuffer.USAGE_UNIFORM,
        new Matrix4f().get(ByteBuffer.allocateDirect(64).order(ByteOrder.LITTLE_ENDIAN)));
    private static final GpuBuffer GLOBALS = new GpuBuffer("Globals", GpuBuffer.USAGE_UNIFORM, ByteBuffer.allocate(16));

    private RenderSystem() {
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW_STACK;
    }

    public static DynamicUniforms getDynamicUniforms() {
        return DYNAMIC_UNIFORMS;
    }

    public static void bindDefaultUniforms(RenderPass pass) {
        pass.setUniform("Projection", PROJECTION.slice());
        pass.setUniform("Globals", GLOBALS.slice());
    }

    public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) {
        return SEQUENTIAL_BUFFERS.computeIfAbsent(topology, AutoStorageIndexBuffer::new);
    }

    /** Quad indices 0,1,2, 2,3,0 repeated, grown on demand. */
    public static final class AutoStorageIndexBuffer {
        private final PrimitiveTopology topology;
        private GpuBuffer buffer;
        private VertexFormat.IndexType type = VertexFormat.IndexType.SHORT;
        private int indexCount;

        private AutoStorageIndexBuffer(PrimitiveTopology topology) {
            this.topology = topology;
        }

        public GpuBuffer getBuffer(int requiredIndices) {
            if (this.buffer == null || requiredIndices > this.indexCount) {
                int primitives = (requiredIndices + this.topology.primitiveIndices - 1) / this.topology.primitiveIndices;
                this.indexCount = primitives * this.topology.primitiveIndices;
                this.type = primitives * this.topology.primitiveVertices > 0xFFFF ? VertexFormat.IndexType.INT : VertexFormat.IndexType.SHORT;
                ByteBuffer data = ByteBuffer.allocate(this.indexCount * this.type.bytes).order(ByteOrder.LITTLE_ENDIAN);
                for (int primitive = 0; primitive < primitives; primitive++) {
                    int first = primitive * this.topology.primitiveVertices;
                    for (int corner : new int[] {0, 1, 2, 2, 3, 0}) {
                        if (this.type == VertexFormat.IndexType.SHORT) {
                            data.putShort((short) (first + corner));
                        } else {
                            data.putInt(first + corner);
                        }
                    }
                }
                this.buffer = new GpuBuffer("Sequential quad indices", GpuBuffer.USAGE_INDEX, data.flip());
            }
            return this.buffer;
        }

        public VertexFormat.IndexType type() {
            return this.type;
        }
    }
}
