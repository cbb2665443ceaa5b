/*
 * Draws the active meteors from MeteorShowerController as one indexed quad mesh into the given
 * render target. The constructor builds a fixed-size GPU vertex buffer from the controller's
 * current vertices and clears the controller's dirty flag. Each render call re-uploads vertices
 * only when the controller reports a change, packs sky visibility values into the dynamic
 * transform uniform and issues a single draw. The buffer is sized for the controller's maximum
 * meteor count, so every upload writes into the same allocation. Close releases it once, and
 * render does nothing after that.
 */
package dev.sydania.client.meteor;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;

import dev.sydania.client.render.CelestialRenderPipelines;
import dev.sydania.client.sky.SkyVisibilityState;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class MeteorShowerRenderer implements AutoCloseable {
    /**
     * Copy-destination usage is needed because uploadIfDirty writes new vertex data into this
     * existing buffer instead of allocating another.
     */
    private static final int GPU_BUFFER_USAGE = GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_COPY_DST;
    private static final Supplier<String> BUFFER_LABEL = () -> "Pok's Celestials meteor shower";
    private static final Supplier<String> RENDER_PASS_LABEL = () -> "Pok's Celestials meteor shower";

    private final RenderTarget renderTarget;
    private final MeteorShowerController controller = MeteorShowerController.instance();
    private final GpuBuffer vertexBuffer;
    /**
     * Taken from the first mesh built in the constructor and never updated, so each draw covers
     * the same number of indices whatever later uploads contain.
     */
    private final int indexCount;
    private final RenderSystem.AutoStorageIndexBuffer quadIndices =
            RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
    /**
     * Scratch objects are reused every frame to avoid allocation; their contents only matter
     * during a single render call.
     */
    private final Matrix4f transformScratch = new Matrix4f();
    private final Matrix4f visibilityScratch = new Matrix4f();
    private final Vector3f modelOffsetScratch = new Vector3f();
    private final Vector4f parametersScratch = new Vector4f();
    /**
     * Set by close and checked by render, so a closed renderer never touches the released vertex
     * buffer.
     */
    private boolean closed;

    public MeteorShowerRenderer(RenderTarget renderTarget) {
        this.renderTarget = renderTarget;
        BufferData bufferData = createInitialBuffer();
        this.vertexBuffer = bufferData.buffer();
        this.indexCount = bufferData.indexCount();
        // The buffer already holds the current vertices, so the flag is cleared here; otherwise
        // the first visible frame would upload the same data again.
        controller.consumeDirty();
    }

    public void render(SkyVisibilityState state) {
        if (closed) {
            return;
        }
        // Returns before uploadIfDirty, so while the sky is hidden or no meteors are active the
        // dirty flag stays set until a later visible frame consumes it.
        if (!state.isVisible() || controller.activeCount() == 0) {
            return;
        }

        uploadIfDirty();
        Matrix4fStack modelViewStack = RenderSystem.getModelViewStack();
        // The push here and the pop at the end leave the shared model-view stack as it was; its
        // current top is copied into the transform uniform.
        modelViewStack.pushMatrix();
        transformScratch.set(modelViewStack);
        // The x slot carries the night factor and y the render time in seconds; z and w are unused
        // zeros.
        parametersScratch.set(state.nightFactor(), state.renderTimeSeconds(), 0.0f, 0.0f);
        modelOffsetScratch.set(0.0f, 0.0f, 0.0f);
        // The visibility matrix is used as four scalar slots on its diagonal: combined pollution,
        // moon wash, weather visibility and a constant 1.
        visibilityScratch.zero()
                .m00(state.combinedPollution())
                .m11(state.moonWash())
                .m22(state.weatherVisibility())
                .m33(1.0f);
        GpuBufferSlice dynamicTransforms = RenderSystem.getDynamicUniforms().writeTransform(
                transformScratch,
                parametersScratch,
                modelOffsetScratch,
                visibilityScratch
        );
        GpuTextureView colorTexture = renderTarget.getColorTextureView();
        GpuTextureView depthTexture = renderTarget.getDepthTextureView();
        // Requests the shared sequential quad index pattern large enough for indexCount indices,
        // so the mesh needs no index buffer of its own.
        GpuBuffer indexBuffer = quadIndices.getBuffer(indexCount);

        // The empty optionals mean neither the color nor the depth target is cleared, so meteors
        // are drawn over what is already in the target.
        try (RenderPass renderPass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                RENDER_PASS_LABEL,
                colorTexture,
                Optional.empty(),
                depthTexture,
                OptionalDouble.empty()
        )) {
            renderPass.setPipeline(CelestialRenderPipelines.METEOR_SHOWER);
            RenderSystem.bindDefaultUniforms(renderPass);
            renderPass.setUniform("DynamicTransforms", dynamicTransforms);
            renderPass.setVertexBuffer(0, vertexBuffer.slice());
            renderPass.setIndexBuffer(indexBuffer, quadIndices.type());
            renderPass.drawIndexed(indexCount, 1, 0, 0, 0);
        }
        modelViewStack.popMatrix();
    }

    /**
     * Rebuilds the whole vertex set from the controller into a CPU buffer and copies it into the
     * existing GPU buffer; runs only when consumeDirty returns true.
     */
    private void uploadIfDirty() {
        if (!controller.consumeDirty()) {
            return;
        }
        // The try-with-resources frees the CPU-side memory as soon as the mesh has been copied to
        // the GPU.
        try (ByteBufferBuilder byteBufferBuilder = ByteBufferBuilder.exactlySized(byteCount())) {
            BufferBuilder builder = createBuilder(byteBufferBuilder);
            controller.writeVertices(builder);
            try (MeshData mesh = builder.buildOrThrow()) {
                RenderSystem.getDevice().createCommandEncoder().writeToBuffer(vertexBuffer.slice(), mesh.vertexBuffer());
            }
        }
    }

    /**
     * Same build as uploadIfDirty, but it allocates the GPU buffer from the mesh and records the
     * mesh's index count for all later draws.
     */
    private BufferData createInitialBuffer() {
        try (ByteBufferBuilder byteBufferBuilder = ByteBufferBuilder.exactlySized(byteCount())) {
            BufferBuilder builder = createBuilder(byteBufferBuilder);
            controller.writeVertices(builder);
            try (MeshData mesh = builder.buildOrThrow()) {
                GpuBuffer buffer = RenderSystem.getDevice().createBuffer(
                        BUFFER_LABEL,
                        GPU_BUFFER_USAGE,
                        mesh.vertexBuffer()
                );
                return new BufferData(buffer, mesh.drawState().indexCount());
            }
        }
    }

    private static BufferBuilder createBuilder(ByteBufferBuilder byteBufferBuilder) {
        return new BufferBuilder(
                byteBufferBuilder,
                PrimitiveTopology.QUADS,
                DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL
        );
    }

    /**
     * Worst-case size: maximum meteors times vertices per meteor times the byte size of one
     * POSITION_TEX_COLOR_NORMAL vertex.
     */
    private static int byteCount() {
        return MeteorShowerController.MAX_METEORS * MeteorShowerController.VERTICES_PER_METEOR
                * DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL.getVertexSize();
    }

    @Override
    public void close() {
        // Repeated calls return here, so the vertex buffer is closed only once.
        if (closed) {
            return;
        }
        closed = true;
        vertexBuffer.close();
    }

    private record BufferData(GpuBuffer buffer, int indexCount) {
    }
}
