/*
 * Draws the pulsar as eight stacked unit quads held in one GPU vertex buffer built in the
 * constructor, each quad tagged with a component index in its z coordinate. render composes the
 * caller's pose with the global model-view stack and packs the pulsar pulse, direction and
 * shock-wave ages, together with the sky visibility values, into one dynamic-transform uniform
 * block. It then issues a single indexed draw over the existing color and depth targets. close
 * releases the buffer, and any render call after that does nothing.
 */
package dev.sydania.client.render;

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
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.sydania.client.pulsar.PulsarRenderState;
import dev.sydania.client.sky.SkyVisibilityState;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class PulsarRenderer implements AutoCloseable {
    /**
     * This must equal the length of COMPONENT_DRAW_ORDER, because the vertex allocator is sized
     * exactly from it.
     */
    private static final int QUAD_COUNT = 8;
    /**
     * Quads are written in this order and drawn in a single call, so this is the order in which
     * the eight components reach the target; each index from 0 to 7 appears once.
     */
    private static final int[] COMPONENT_DRAW_ORDER = {4, 5, 6, 0, 1, 7, 2, 3};

    private static final int GPU_BUFFER_USAGE = GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_COPY_DST;
    private static final Supplier<String> BUFFER_LABEL = () -> "Pok's Celestials pulsar";
    private static final Supplier<String> RENDER_PASS_LABEL = () -> "Pok's Celestials pulsar";

    private final RenderTarget renderTarget;
    private final GpuBuffer vertexBuffer;
    private final int indexCount;
    private final RenderSystem.AutoStorageIndexBuffer quadIndices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
    private final Matrix4f transformScratch = new Matrix4f();
    private final Matrix4f environmentScratch = new Matrix4f();
    private final Vector3f directionScratch = new Vector3f();
    private final Vector4f parametersScratch = new Vector4f();
    /**
     * close sets this flag, and render checks it before using the buffer.
     */
    private boolean closed;

    public PulsarRenderer(RenderTarget renderTarget) {
        this.renderTarget = renderTarget;
        BufferData data = buildBuffer();
        this.vertexBuffer = data.buffer();
        this.indexCount = data.indexCount();
    }

    public void render(PoseStack modelView, SkyVisibilityState visibility, PulsarRenderState pulsar) {
        // Unlike the planets, the pulsar has no sky visibility gate here; only the active flag and
        // the closed flag stop the draw.
        if (closed || !pulsar.active()) {
            return;
        }

        Matrix4fStack modelViewStack = RenderSystem.getModelViewStack();
        // The push here and the pop at the end of the method leave the shared model-view stack as
        // it was once the method returns.
        modelViewStack.pushMatrix();
        modelViewStack.mul(modelView.last().pose());
        transformScratch.set(modelViewStack);

        parametersScratch.set(
                pulsar.visualNightFactor(),
                pulsar.pulse(),
                pulsar.brightnessScale(),
                pulsar.sizeScale()
        );
        directionScratch.set(pulsar.directionX(), pulsar.directionY(), pulsar.directionZ());
        // Each boost adds a small weighted bonus to 1.0, and the sum is capped at 1.22. With all
        // three inputs at 1 the sum is 1.26 and is capped to 1.22; with all three at 0 it stays
        // 1.0.
        float skyClarity = Math.min(
                1.22f,
                1.0f + visibility.starVisibilityBoost() * 0.08f + visibility.majorStarBoost() * 0.06f + visibility.horizonClarity() * 0.12f
        );

        // Sky state and shock wave ages are packed into a spare matrix uniform.
        environmentScratch.zero()
                .m00(visibility.combinedPollution())
                .m01(visibility.moonWash())
                .m02(visibility.weatherVisibility())
                .m03(visibility.horizonClarity())
                .m10(visibility.starAngleSin())
                .m11(visibility.starAngleCos())
                .m12(skyClarity)
                .m20(pulsar.shockAge0())
                .m21(pulsar.shockAge1())
                .m22(pulsar.shockAge2())
                .m33(1.0f);

        // Four values (parameters, direction, environment and transform) fill the block, which the
        // single draw below binds.
        GpuBufferSlice dynamicTransforms = RenderSystem.getDynamicUniforms().writeTransform(
                transformScratch,
                parametersScratch,
                directionScratch,
                environmentScratch
        );

        GpuTextureView colorTextureView = renderTarget.getColorTextureView();
        GpuTextureView depthTextureView = renderTarget.getDepthTextureView();
        GpuBuffer indices = quadIndices.getBuffer(indexCount);
        // No clear values are passed, so the pulsar is drawn over the existing sky and keeps the
        // depth already in the target.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                RENDER_PASS_LABEL,
                colorTextureView,
                Optional.empty(),
                depthTextureView,
                OptionalDouble.empty()
        )) {
            pass.setPipeline(CelestialRenderPipelines.PULSAR);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", dynamicTransforms);
            pass.setVertexBuffer(0, vertexBuffer.slice());
            pass.setIndexBuffer(indices, quadIndices.type());
            pass.drawIndexed(indexCount, 1, 0, 0, 0);
        }

        modelViewStack.popMatrix();
    }

    private static BufferData buildBuffer() {
        // The capacity is exact: four vertices of the position-tex-color-normal size for each of
        // the eight quads.
        int capacity = QUAD_COUNT * 4 * DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL.getVertexSize();
        try (ByteBufferBuilder allocator = ByteBufferBuilder.exactlySized(capacity)) {
            BufferBuilder builder = new BufferBuilder(
                    allocator,
                    PrimitiveTopology.QUADS,
                    DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL
            );
            for (int component : COMPONENT_DRAW_ORDER) {
                addQuad(builder, component);
            }

            // The index count comes from the built mesh, and render later requests the same number
            // from the shared quad index buffer.
            try (MeshData mesh = builder.buildOrThrow()) {
                return new BufferData(
                        RenderSystem.getDevice().createBuffer(BUFFER_LABEL, GPU_BUFFER_USAGE, mesh.vertexBuffer()),
                        mesh.drawState().indexCount()
                );
            }
        }
    }

    /**
     * Each quad spans -1 to 1 on both axes, with its corners going from bottom-left around to
     * top-left.
     */
    private static void addQuad(VertexConsumer consumer, int component) {
        addVertex(consumer, -1.0f, -1.0f, component);
        addVertex(consumer, 1.0f, -1.0f, component);
        addVertex(consumer, 1.0f, 1.0f, component);
        addVertex(consumer, -1.0f, 1.0f, component);
    }

    // The z coordinate carries the component index for the shader.
    private static void addVertex(VertexConsumer consumer, float x, float y, int component) {
        // Color and normal are the same for every vertex and the UV repeats the corner, so only
        // the z value tells the components apart.
        consumer.addVertex(x, y, component)
                .setUv(x, y)
                .setColor(255, 255, 255, 255)
                .setNormal(0.0f, 0.0f, 1.0f);
    }

    @Override
    public void close() {
        // Repeated calls return early, so the buffer is closed only once.
        if (closed) {
            return;
        }
        closed = true;
        vertexBuffer.close();
    }

    private record BufferData(GpuBuffer buffer, int indexCount) {
    }
}
