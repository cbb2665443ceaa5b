/*
 * Draws MeteorController's slots into a render target. The constructor builds a GPU vertex buffer
 * once, sized for every slot, and records its index count. render re-uploads the whole vertex set
 * only when the controller reports a change, then draws with the meteor pipeline, passing sky
 * state through the dynamic transform uniforms. The vertex count never changes, so each update
 * overwrites the buffer in place; close frees the buffer, after which render does nothing.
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
import com.mojang.blaze3d.vertex.PoseStack;

import dev.sydania.client.render.CelestialRenderPipelines;
import dev.sydania.client.sky.SkyVisibilityState;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class MeteorRenderer implements AutoCloseable {
    /**
     * COPY_DST is needed because uploadIfDirty writes new vertices into this existing buffer.
     */
    private static final int GPU_BUFFER_USAGE = GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_COPY_DST;
    private static final Supplier<String> BUFFER_LABEL = () -> "Pok's Celestials meteors";
    private static final Supplier<String> RENDER_PASS_LABEL = () -> "Pok's Celestials meteors";

    private final RenderTarget renderTarget;
    private final MeteorController controller;
    private final GpuBuffer vertexBuffer;
    /**
     * Read once from the initial mesh; it stays valid because every later upload has the same
     * vertex count.
     */
    private final int indexCount;
    private final RenderSystem.AutoStorageIndexBuffer quadIndices;
    /**
     * Scratch objects are reused every frame. modelOffsetScratch is never set, so it stays at
     * zero.
     */
    private final Matrix4f transformScratch = new Matrix4f();
    private final Matrix4f visibilityScratch = new Matrix4f();
    private final Vector3f modelOffsetScratch = new Vector3f();
    private final Vector4f parametersScratch = new Vector4f();
    private boolean closed;

    public MeteorRenderer(RenderTarget renderTarget) {
        this.renderTarget = renderTarget;
        this.controller = MeteorController.instance();
        this.quadIndices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);

        BufferData bufferData = createInitialBuffer();
        this.vertexBuffer = bufferData.buffer();
        this.indexCount = bufferData.indexCount();
        // The new buffer already holds the current slots, so the pending dirty flag is cleared to
        // avoid an identical upload on the first frame.
        controller.consumeDirty();
    }

    public void render(PoseStack poseStack, SkyVisibilityState state) {
        // While no meteor is live, rendering stops here, and any pending upload waits with the
        // dirty flag still set.
        if (closed || !state.isVisible() || controller.activeCount() == 0) {
            return;
        }
        uploadIfDirty();

        Matrix4fStack modelViewStack = RenderSystem.getModelViewStack();
        // The pushed matrix combines the current model-view with the pose and must be popped after
        // the pass.
        modelViewStack.pushMatrix();
        modelViewStack.mul(poseStack.last().pose());
        transformScratch.set(modelViewStack);
        // The vector carries night factor, render time and star angle sine and cosine. The matrix
        // diagonal carries pollution, moon wash, weather visibility and 1, with zeros elsewhere.
        parametersScratch.set(
                state.nightFactor(),
                state.renderTimeSeconds(),
                state.starAngleSin(),
                state.starAngleCos()
        );
        visibilityScratch.zero()
                .m00(state.combinedPollution())
                .m11(state.moonWash())
                .m22(state.weatherVisibility())
                .m33(1.0F);
        GpuBufferSlice dynamicTransforms = RenderSystem.getDynamicUniforms().writeTransform(
                transformScratch,
                parametersScratch,
                modelOffsetScratch,
                visibilityScratch
        );

        GpuTextureView colorTexture = renderTarget.getColorTextureView();
        GpuTextureView depthTexture = renderTarget.getDepthTextureView();
        GpuBuffer indexBuffer = quadIndices.getBuffer(indexCount);
        // The empty clear values leave the target's colour and depth untouched, so meteors draw
        // over the existing sky.
        try (RenderPass renderPass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                RENDER_PASS_LABEL,
                colorTexture,
                Optional.empty(),
                depthTexture,
                OptionalDouble.empty()
        )) {
            renderPass.setPipeline(CelestialRenderPipelines.METEORS);
            RenderSystem.bindDefaultUniforms(renderPass);
            renderPass.setUniform("DynamicTransforms", dynamicTransforms);
            renderPass.setVertexBuffer(0, vertexBuffer.slice());
            renderPass.setIndexBuffer(indexBuffer, quadIndices.type());
            // Draws every quad, including the collapsed, transparent ones of empty slots.
            renderPass.drawIndexed(indexCount, 1, 0, 0, 0);
        }
        modelViewStack.popMatrix();
    }

    /**
     * Rebuilds all 256 vertices and overwrites the buffer from its start.
     */
    private void uploadIfDirty() {
        if (!controller.consumeDirty()) {
            return;
        }
        try (ByteBufferBuilder byteBufferBuilder = ByteBufferBuilder.exactlySized(byteCount())) {
            BufferBuilder builder = createBuilder(byteBufferBuilder);
            controller.writeVertices(builder);
            try (MeshData mesh = builder.buildOrThrow()) {
                RenderSystem.getDevice().createCommandEncoder().writeToBuffer(vertexBuffer.slice(), mesh.vertexBuffer());
            }
        }
    }

    private BufferData createInitialBuffer() {
        try (ByteBufferBuilder byteBufferBuilder = ByteBufferBuilder.exactlySized(byteCount())) {
            BufferBuilder builder = createBuilder(byteBufferBuilder);
            controller.writeVertices(builder);
            try (MeshData mesh = builder.buildOrThrow()) {
                GpuBuffer buffer = RenderSystem.getDevice().createBuffer(BUFFER_LABEL, GPU_BUFFER_USAGE, mesh.vertexBuffer());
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
     * 16 slots × 16 vertices × the vertex size of POSITION_TEX_COLOR_NORMAL.
     */
    private static int byteCount() {
        return MeteorController.MAX_METEORS * MeteorController.VERTICES_PER_METEOR
                * DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL.getVertexSize();
    }

    @Override
    public void close() {
        // The closed flag makes repeat calls harmless and also stops render.
        if (!closed) {
            closed = true;
            vertexBuffer.close();
        }
    }

    private record BufferData(GpuBuffer buffer, int indexCount) {
    }
}
