/*
 * Draws a comet as one fixed mesh that is built and uploaded to the GPU once, in the constructor,
 * and then redrawn each frame. The mesh has two square discs and four sets of tail strips, and
 * each vertex stores a part number in its z coordinate and per-strip shape values in its color
 * bytes. Each render call packs the comet and sky state into the dynamic transform uniform, then
 * issues one indexed quad draw through the COMET pipeline. After close, render draws nothing.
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

import dev.sydania.client.comet.CometRenderState;
import dev.sydania.client.sky.SkyVisibilityState;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class CometRenderer implements AutoCloseable {
    /**
     * This is the number of strips along the tail, and addTailQuad divides by it to place each
     * strip between 0 and 1.
     */
    private static final int TAIL_SEGMENTS = 14;
    private static final int DUST_LAYERS = 3;
    /**
     * This gives 2 discs + 3 × 14 dust strips + 14 final strips = 58 quads. It must equal the
     * number of quads buildBuffer emits, because the byte buffer is sized exactly from it.
     */
    private static final int QUAD_COUNT = 2 + (DUST_LAYERS * TAIL_SEGMENTS) + TAIL_SEGMENTS;
    private static final int GPU_BUFFER_USAGE = GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_COPY_DST;
    private static final Supplier<String> BUFFER_LABEL = () -> "Pok's Celestials comet";
    private static final Supplier<String> RENDER_PASS_LABEL = () -> "Pok's Celestials comet";

    private final RenderTarget renderTarget;
    private final GpuBuffer vertexBuffer;
    private final int indexCount;
    private final RenderSystem.AutoStorageIndexBuffer quadIndices =
            RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
    /**
     * These scratch values are refilled at the start of each render call, so nothing carries over
     * from one frame to the next.
     */
    private final Matrix4f transformScratch = new Matrix4f();
    private final Matrix4f eventScratch = new Matrix4f();
    private final Vector3f debugScratch = new Vector3f();
    private final Vector4f parametersScratch = new Vector4f();
    /**
     * Once set by close, this flag makes render return early, and a second close does nothing.
     */
    private boolean closed;

    public CometRenderer(RenderTarget renderTarget) {
        this.renderTarget = renderTarget;
        BufferData data = buildBuffer();
        this.vertexBuffer = data.buffer();
        this.indexCount = data.indexCount();
    }

    public void render(PoseStack poseStack, SkyVisibilityState skyState, CometRenderState cometState) {
        // Nothing is pushed onto the model-view stack before this return, so an inactive comet
        // leaves the stack untouched.
        if (closed || !cometState.active()) return;

        // The shared model-view stack is pushed and multiplied by the pose, then copied into
        // transformScratch. The pop at the end of render restores it for later renderers.
        Matrix4fStack modelViewStack = RenderSystem.getModelViewStack();
        modelViewStack.pushMatrix();
        modelViewStack.mul(poseStack.last().pose());
        transformScratch.set(modelViewStack);
        // The boost grows with the Milky Way boost and horizon clarity. For example, with both at
        // 1 it is 1 + 0.14 + 0.08 = 1.22, which scales the comet's brightness.
        float atmosphericBoost = 1.0F + skyState.milkyWayVisibilityBoost() * 0.14F
                + skyState.horizonClarity() * 0.08F;
        // The w slot carries the comet class's ordinal as a float, so reordering that enum changes
        // the value the pipeline receives.
        parametersScratch.set(
                cometState.lifecycleProgress(),
                skyState.nightFactor(),
                cometState.brightnessScale() * atmosphericBoost,
                cometState.cometClass().ordinal()
        );
        debugScratch.set(1.0F, cometState.tailOverride(), skyState.renderTimeSeconds());
        // In JOML, mCR names column C and row R. Columns 0–2 therefore hold the direction, tail
        // and side vectors in their first three rows, and their last rows hold pollution, moon
        // wash and weather visibility. Column 3 holds the star angle sine and cosine, the ion-tail
        // flag (1 or 0) and the morphology phase.
        eventScratch.zero()
                .m00(cometState.directionX()).m01(cometState.directionY())
                .m02(cometState.directionZ()).m03(skyState.combinedPollution())
                .m10(cometState.tailX()).m11(cometState.tailY())
                .m12(cometState.tailZ()).m13(skyState.moonWash())
                .m20(cometState.sideX()).m21(cometState.sideY())
                .m22(cometState.sideZ()).m23(skyState.weatherVisibility())
                .m30(skyState.starAngleSin()).m31(skyState.starAngleCos())
                .m32(cometState.ionTail() ? 1.0F : 0.0F)
                .m33(cometState.morphologyPhase());
        // The four scratch values fill the four fields of this frame's DynamicTransforms slice.
        GpuBufferSlice dynamicTransforms = RenderSystem.getDynamicUniforms()
                .writeTransform(transformScratch, parametersScratch, debugScratch, eventScratch);

        GpuTextureView colorTexture = renderTarget.getColorTextureView();
        GpuTextureView depthTexture = renderTarget.getDepthTextureView();
        // The shared sequential quad index buffer is requested for indexCount indices.
        GpuBuffer indexBuffer = quadIndices.getBuffer(indexCount);
        // The empty clear color and clear depth leave both targets unclear, so the comet is drawn
        // over whatever is already there.
        try (RenderPass renderPass = RenderSystem.getDevice()
                .createCommandEncoder()
                .createRenderPass(
                        RENDER_PASS_LABEL,
                        colorTexture,
                        Optional.empty(),
                        depthTexture,
                        OptionalDouble.empty()
                )) {
            renderPass.setPipeline(CelestialRenderPipelines.COMET);
            RenderSystem.bindDefaultUniforms(renderPass);
            renderPass.setUniform("DynamicTransforms", dynamicTransforms);
            renderPass.setVertexBuffer(0, vertexBuffer.slice());
            renderPass.setIndexBuffer(indexBuffer, quadIndices.type());
            // The whole mesh is drawn in a single call. Which parts show is left to the pipeline,
            // based on the z part numbers and the uniforms.
            renderPass.drawIndexed(indexCount, 1, 0, 0, 0);
        }

        modelViewStack.popMatrix();
    }

    /**
     * Parts are emitted in a fixed order: discs with z 0 and 1, dust layers with z 2, 3 and 4,
     * then the final strip set with z 5.
     */
    private static BufferData buildBuffer() {
        try (ByteBufferBuilder bytes = ByteBufferBuilder.exactlySized(
                QUAD_COUNT * 4 * DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL.getVertexSize()
        )) {
            BufferBuilder builder = new BufferBuilder(
                    bytes,
                    PrimitiveTopology.QUADS,
                    DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL
            );
            addDisc(builder, 0.0F);
            addDisc(builder, 1.0F);

            // Each later dust layer is narrower and dimmer. Layer 0 has width 1.0 and brightness
            // 0.62, while layer 2 has width 0.43 and brightness 0.28.
            for (int layer = 0; layer < DUST_LAYERS; layer++) {
                float width = switch (layer) {
                    case 0 -> 1.0F;
                    case 1 -> 0.66F;
                    default -> 0.43F;
                };
                float brightness = switch (layer) {
                    case 0 -> 0.62F;
                    case 1 -> 0.42F;
                    default -> 0.28F;
                };
                // The curve bias is 0.50 for layer 0, 0.72 for layer 1 and 0.28 for layer 2.
                float curveBias = layer == 1 ? 0.72F : layer == 2 ? 0.28F : 0.50F;
                for (int segment = 0; segment < TAIL_SEGMENTS; segment++) {
                    addTailQuad(builder, segment, 2.0F + layer, width, brightness, curveBias);
                }
            }

            for (int segment = 0; segment < TAIL_SEGMENTS; segment++) {
                addTailQuad(builder, segment, 5.0F, 0.24F, 0.20F, 0.50F);
            }

            // For quads, the draw state counts 6 indices per 4 vertices, which gives 58 × 6 = 348
            // indices.
            try (MeshData mesh = builder.buildOrThrow()) {
                GpuBuffer buffer = RenderSystem.getDevice()
                        .createBuffer(
                                BUFFER_LABEL,
                                GPU_BUFFER_USAGE,
                                mesh.vertexBuffer()
                        );
                return new BufferData(buffer, mesh.drawState().indexCount());
            }
        }
    }

    /**
     * The disc is a square from -1 to 1, with UV equal to its position. Its color bytes are (255,
     * 255, 128, 255).
     */
    private static void addDisc(VertexConsumer consumer, float component) {
        addVertex(consumer, -1.0F, -1.0F, component, -1.0F, -1.0F, 1.0F, 1.0F, 0.5F);
        addVertex(consumer, 1.0F, -1.0F, component, 1.0F, -1.0F, 1.0F, 1.0F, 0.5F);
        addVertex(consumer, 1.0F, 1.0F, component, 1.0F, 1.0F, 1.0F, 1.0F, 0.5F);
        addVertex(consumer, -1.0F, 1.0F, component, -1.0F, 1.0F, 1.0F, 1.0F, 0.5F);
    }

    private static void addTailQuad(
            VertexConsumer consumer,
            int segment,
            float component,
            float width,
            float brightness,
            float curveBias
    ) {
        // For segment 13, start = 13/14 ≈ 0.929 and end = 1.0, so the 14 strips tile x from 0 to 1
        // with no gaps. The y coordinate spans -1 to 1.
        float start = (float) segment / TAIL_SEGMENTS;
        float end = (float) (segment + 1) / TAIL_SEGMENTS;
        addVertex(consumer, start, -1.0F, component, start, -1.0F, width, brightness, curveBias);
        addVertex(consumer, end, -1.0F, component, end, -1.0F, width, brightness, curveBias);
        addVertex(consumer, end, 1.0F, component, end, 1.0F, width, brightness, curveBias);
        addVertex(consumer, start, 1.0F, component, start, 1.0F, width, brightness, curveBias);
    }

    private static void addVertex(
            VertexConsumer consumer,
            float x,
            float y,
            float component,
            float u,
            float v,
            float width,
            float brightness,
            float curveBias
    ) {
        // The z coordinate carries the part number, not depth. The red, green and blue bytes carry
        // width, brightness and curve bias, and alpha is always 255.
        consumer
                .addVertex(x, y, component)
                .setUv(u, v)
                .setColor(
                        colorByte(width),
                        colorByte(brightness),
                        colorByte(curveBias),
                        255
                )
                .setNormal(0.0F, 0.0F, 1.0F);
    }

    /**
     * The value is clamped to the range 0–1, scaled by 255 and rounded. For example, 0.62 gives
     * 158.1, which rounds to 158, and 0.5 gives 127.5, which rounds to 128.
     */
    private static int colorByte(float value) {
        return Math.round(Math.max(0.0F, Math.min(1.0F, value)) * 255.0F);
    }

    @Override
    public void close() {
        // The vertex buffer is released only once, however many times close is called.
        if (!closed) {
            closed = true;
            vertexBuffer.close();
        }
    }

    private record BufferData(GpuBuffer buffer, int indexCount) {
    }
}
