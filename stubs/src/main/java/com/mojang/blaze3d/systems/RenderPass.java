// Stand-in for Blaze3D's RenderPass: draws nothing; checks each draw as a GPU would need it and
// records it in the device's frame log (pass label, pipeline location, indices drawn).
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class RenderPass implements AutoCloseable {
    private final String label;
    private final GpuDevice device;
    private final List<Draw> draws = new ArrayList<>();
    private final Map<String, GpuBufferSlice> uniforms = new HashMap<>();
    private final Map<String, GpuTextureView> textures = new HashMap<>();
    private RenderPipeline pipeline;
    private GpuBufferSlice vertexBuffer;
    private GpuBuffer indexBuffer;
    private VertexFormat.IndexType indexType;
    private boolean closed;

    RenderPass(String label, GpuDevice device) {
        this.label = label;
        this.device = device;
    }

    public String label() {
        return this.label;
    }

    public List<Draw> draws() {
        return this.draws;
    }

    /** Binds the pipeline, building its shaders on first use; uniforms and textures must be bound again. */
    public void setPipeline(RenderPipeline pipeline) {
        checkOpen();
        this.device.compilePipeline(pipeline);
        this.pipeline = pipeline;
        this.uniforms.clear();
        this.textures.clear();
    }

    public void setUniform(String name, GpuBufferSlice slice) {
        checkOpen();
        this.uniforms.put(name, slice);
    }

    /**
     * The sampler is dropped in this stub; Blaze3D binds it with the texture.
     */
    public void bindTexture(String name, GpuTextureView view, GpuSampler sampler) {
        checkOpen();
        this.textures.put(name, view);
    }

    /**
     * The slot is ignored and only one vertex buffer is kept, where Blaze3D binds the slice to the
     * given slot.
     */
    public void setVertexBuffer(int slot, GpuBufferSlice slice) {
        checkOpen();
        this.vertexBuffer = slice;
    }

    public void setIndexBuffer(GpuBuffer buffer, VertexFormat.IndexType type) {
        checkOpen();
        this.indexBuffer = buffer;
        this.indexType = type;
    }

    /**
     * Records instead of drawing and ignores the instance arguments, so instanceCount and
     * firstInstance change nothing, while Blaze3D draws that many instances.
     */
    public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) {
        checkOpen();
        if (this.pipeline == null || this.vertexBuffer == null || this.indexBuffer == null) {
            throw new IllegalStateException(this.label + ": draw needs a pipeline, a vertex buffer and an index buffer");
        }
        for (BindGroupLayout layout : this.pipeline.getBindGroupLayouts()) {
            for (String binding : layout.bindings()) {
                if (!this.uniforms.containsKey(binding) && !this.textures.containsKey(binding)) {
                    throw new IllegalStateException(this.label + ": " + binding + " is not bound for " + this.pipeline.getLocation());
                }
            }
        }
        ByteBuffer indices = this.indexBuffer.data();
        if ((firstIndex + indexCount) * this.indexType.bytes > indices.capacity()) {
            throw new IllegalStateException(this.label + ": index buffer holds fewer than " + (firstIndex + indexCount) + " indices");
        }
        int highestVertex = -1;
        for (int i = firstIndex; i < firstIndex + indexCount; i++) {
            int index = this.indexType == VertexFormat.IndexType.SHORT
                ? Short.toUnsignedInt(indices.getShort(i * 2)) : indices.getInt(i * 4);
            highestVertex = Math.max(highestVertex, index + baseVertex);
        }
        int vertexBytes = (highestVertex + 1) * this.pipeline.getVertexFormat().getVertexSize();
        this.vertexBuffer.buffer().data();
        if (vertexBytes > this.vertexBuffer.length()) {
            throw new IllegalStateException(this.label + ": draw reads past the vertex buffer");
        }
        this.draws.add(new Draw(this.pipeline.getLocation(), indexCount, Map.copyOf(this.textures)));
    }

    private void checkOpen() {
        if (this.closed) {
            throw new IllegalStateException(this.label + " is closed");
        }
    }

    @Override
    public void close() {
        this.closed = true;
    }

    public record Draw(Identifier pipeline, int indexCount, Map<String, GpuTextureView> textures) {
    }
}
