/*
 * Builds one static vertex buffer holding every aurora curtain when the renderer is constructed,
 * then on each frame draws only a leading run of its indices into the render target.
 * buildCurtainBuffer loops over curtains, layers, segments and rows. writePatch emits four corners
 * per patch, and addCurtainVertex computes each corner and packs per-vertex data into the UV,
 * color and normal attributes. render reads the controller and sky state, writes them into one
 * dynamic uniform block and issues one indexed draw. Once close has released the vertex buffer,
 * render returns at once.
 */
package dev.sydania.client.aurora;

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
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.sydania.client.render.CelestialRenderPipelines;
import dev.sydania.client.sky.SkyVisibilityState;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Draws up to seven aurora curtains from a single quad mesh that is built once. Only the first
 * curtains reported by the controller are drawn each frame.
 */
public final class AuroraRenderer implements AutoCloseable {
    /**
     * Multiplying degrees by this gives radians, which turns CENTER_DEGREES into a yaw; -101
     * degrees becomes about -1.763 radians.
     */
    private static final float DEG_TO_RAD = 0.017453292f;
    /**
     * These tables hold one entry per curtain, MAX_CURTAINS in all, the count used by the mesh
     * loops and the index split in render.
     */
    private static final float[] CENTER_DEGREES = {0.0f, -22.0f, 27.0f, -101.0f, 103.0f, -48.0f, 61.0f};
    private static final float[] WIDTHS = {210.0f, 132.0f, 126.0f, 118.0f, 124.0f, 112.0f, 108.0f};
    private static final float[] DISTANCES = {79.0f, 74.0f, 76.0f, 91.0f, 89.0f, 67.0f, 70.0f};
    private static final float[] LOWER_HEIGHTS = {10.0f, 22.0f, 18.0f, 19.0f, 27.0f, 38.0f, 34.0f};
    private static final float[] UPPER_HEIGHTS = {52.0f, 69.0f, 63.0f, 59.0f, 72.0f, 90.0f, 86.0f};
    /**
     * One quad per patch, matching the four addCurtainVertex calls in writePatch and the byte size
     * computed in buildCurtainBuffer.
     */
    private static final int VERTICES_PER_PATCH = 4;
    // Usage flags for the static curtain vertex buffer.
    private static final int GPU_BUFFER_USAGE = GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_COPY_DST;
    private static final Supplier<String> BUFFER_LABEL
            = () -> "Pok's Celestials continuous aurora curtains";
    private static final Supplier<String> PASS_LABEL = () -> "Pok's Celestials aurora";
    private final RenderTarget renderTarget;
    /**
     * Shared instance that render reads each frame for event state, curtain count and animation
     * values.
     */
    private final AuroraController controller = AuroraController.instance();
    private final GpuBuffer vertexBuffer;
    /**
     * Index count of the full mesh for all MAX_CURTAINS curtains, taken from the built mesh's draw
     * state; render scales it down to the active curtains.
     */
    private final int indexCount;
    /**
     * Shared sequential index buffer for quad topology; render asks it for a buffer large enough
     * for the indices it will draw.
     */
    private final RenderSystem.AutoStorageIndexBuffer quadIndices
            = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
    /**
     * Reused across frames so render allocates no matrices or vectors; each is overwritten before
     * every uniform write.
     */
    private final Matrix4f transformScratch = new Matrix4f();
    private final Matrix4f visibilityScratch = new Matrix4f();
    private final Vector3f eventScratch = new Vector3f();
    private final Vector4f parametersScratch = new Vector4f();
    /**
     * Set once by close; it stops render from drawing with a released buffer and close from
     * releasing it twice.
     */
    private boolean closed;

    /**
     * The whole curtain mesh is built and uploaded here, so construction needs a live render
     * device; the mesh never changes afterwards.
     */
    public AuroraRenderer(final RenderTarget renderTarget) {
        this.renderTarget = renderTarget;
        final BufferData data = buildCurtainBuffer();
        vertexBuffer = data.buffer();
        indexCount = data.indexCount();
    }

    /** Draws the active curtains for the current sky state. */
    public void render(final SkyVisibilityState state) {
        // Returns before any other controller value is read when no event is running or the
        // renderer is closed.
        if (closed || !controller.eventActive()) {
            return;
        }

        final float activity = controller.activity();
        final int activeCurtains = controller.curtainCount();
        // Near-zero activity or weather visibility skips the pass entirely instead of drawing an
        // invisible mesh.
        if (!state.active() || activity <= 0.0001f || state.weatherVisibility() <= 0.0001f
                || activeCurtains <= 0) {
            return;
        }
        // Curtains are stored one after another, so a prefix of the index range selects them.
        final int activeIndexCount = indexCount / AuroraTuning.MAX_CURTAINS * activeCurtains;

        final Matrix4fStack modelViewStack = RenderSystem.getModelViewStack();
        transformScratch.set(modelViewStack);
        // Time is multiplied by the current animation speed, so a change in speed rescales the
        // whole elapsed time at once.
        parametersScratch.set(activity,
                state.renderTimeSeconds() * controller.animationSpeed(),
                controller.intensity(),
                controller.brightness());
        eventScratch.set(controller.headingSin(),
                controller.headingCos(),
                controller.eventSeed());
        // Zeroed first so unset entries stay 0; the diagonal carries pollution, weather
        // visibility, night factor and curtain count, and three other entries carry progress plus
        // the corona and GLOBAL flags as 0 or 1.
        visibilityScratch.zero()
                .m00(state.combinedPollution())
                .m11(state.weatherVisibility())
                .m22(state.nightFactor())
                .m33(controller.curtainCount())
                .m10(controller.progress())
                .m20(controller.corona() ? 1.0f : 0.0f)
                .m30(controller.type() == AuroraType.GLOBAL ? 1.0f : 0.0f);

        // All four values go into one dynamic transforms write, which the pass binds under the
        // name DynamicTransforms.
        final GpuBufferSlice uniforms = RenderSystem.getDynamicUniforms()
                .writeTransform(transformScratch, parametersScratch,
                        eventScratch, visibilityScratch);
        final GpuTextureView color = renderTarget.getColorTextureView();
        final GpuTextureView depth = renderTarget.getDepthTextureView();
        // Requested only after the count is known, so the shared index buffer covers at least
        // activeIndexCount indices.
        final GpuBuffer indices = quadIndices.getBuffer(activeIndexCount);

        // No color or depth clear is requested, so the aurora draws over what the target already
        // holds and is tested against its depth.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                .createRenderPass(PASS_LABEL, color, Optional.empty(),
                        depth, OptionalDouble.empty())) {
            pass.setPipeline(CelestialRenderPipelines.AURORA);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", uniforms);
            pass.setVertexBuffer(0, vertexBuffer.slice());
            pass.setIndexBuffer(indices, quadIndices.type());
            // Drawing starts at index 0, which is why only curtains at the start of the mesh can
            // be selected.
            pass.drawIndexed(activeIndexCount, 1, 0, 0, 0);
        }
    }

    private static BufferData buildCurtainBuffer() {
        // 7 × 4 × 72 × 4 = 8064 patches, each one quad of four vertices, so the byte buffer is
        // sized for exactly 32256 vertices of this format.
        final int patchCount = AuroraTuning.MAX_CURTAINS * AuroraTuning.VISUAL_LAYERS
                * AuroraTuning.LONGITUDINAL_SEGMENTS * AuroraTuning.VERTICAL_SEGMENTS;
        final int bytes = patchCount * VERTICES_PER_PATCH
                * DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL.getVertexSize();
        try (ByteBufferBuilder byteBuffer = ByteBufferBuilder.exactlySized(bytes)) {
            final BufferBuilder builder = new BufferBuilder(
                    byteBuffer, PrimitiveTopology.QUADS,
                    DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL);
            for (int curtain = 0; curtain < AuroraTuning.MAX_CURTAINS; curtain++) {
                for (int layer = 0; layer < AuroraTuning.VISUAL_LAYERS; layer++) {
                    for (int segment = 0;
                         segment < AuroraTuning.LONGITUDINAL_SEGMENTS; segment++) {
                        for (int vertical = 0;
                             vertical < AuroraTuning.VERTICAL_SEGMENTS; vertical++) {
                            writePatch(builder, curtain, layer, segment, vertical);
                        }
                    }
                }
            }
            // The GPU buffer is created from the mesh's vertex bytes while the mesh is still open;
            // the mesh and then the byte buffer close on leaving the try blocks. buildOrThrow
            // throws if nothing was written.
            try (MeshData mesh = builder.buildOrThrow()) {
                final GpuBuffer buffer = RenderSystem.getDevice().createBuffer(
                        BUFFER_LABEL, GPU_BUFFER_USAGE, mesh.vertexBuffer());
                return new BufferData(buffer, mesh.drawState().indexCount());
            }
        }
    }

    /**
     * Corners go from (segment, vertical) up one row, across one segment, then back down, tracing
     * the quad's edge. Adjacent patches recompute shared corners from the same indices, so their
     * edges match exactly.
     */
    private static void writePatch(final VertexConsumer consumer, final int curtain,
                                   final int layer, final int segment, final int vertical) {
        addCurtainVertex(consumer, curtain, layer, segment, vertical);
        addCurtainVertex(consumer, curtain, layer, segment, vertical + 1);
        addCurtainVertex(consumer, curtain, layer, segment + 1, vertical + 1);
        addCurtainVertex(consumer, curtain, layer, segment + 1, vertical);
    }

    /**
     * Every value here depends only on the four indices. The wave terms use u and curtain but not
     * layer, so a curtain's layers share one shape and differ only in width scale, depth offset,
     * height band and opacity.
     */
    private static void addCurtainVertex(final VertexConsumer consumer, final int curtain,
                                         final int layer, final int segment, final int vertical) {
        // u runs 0 to 1 along the curtain because segment + 1 reaches LONGITUDINAL_SEGMENTS on the
        // last patch; v likewise runs 0 to 1 upward.
        final float u = segment
                / (float) AuroraTuning.LONGITUDINAL_SEGMENTS;
        final float v = vertical / (float) AuroraTuning.VERTICAL_SEGMENTS;
        final float centered = u - 0.5f;
        final float widthScale = layer == 0 ? 1.055f : layer == 3 ? 1.025f : 1.0f;
        final float large = staticWave(u * 0.73f + curtain * 0.137f)
                + staticWave(u * 1.19f - curtain * 0.091f) * 0.42f;
        final float medium = staticWave(u * 2.37f + curtain * 0.263f)
                + staticWave(u * 3.61f - curtain * 0.173f) * 0.38f;
        final float small = staticWave(u * 7.13f + curtain * 0.347f);
        // At u = 0 on curtain 0, layer 1, centered is -0.5, so the width term is -105 before the
        // waves shift it.
        final float x = centered * WIDTHS[curtain] * widthScale + large * 4.8f
                + medium * 2.05f + small * 0.32f;
        // The bow grows with the square of the distance from the middle and pushes the ends back:
        // at u = 0 or 1 it adds 0.25 × 19 = 4.75 for the first three curtains and 3.5 for the
        // rest, and nothing at the center.
        final float bow = centered * centered * (curtain < 3 ? 19.0f : 14.0f);
        float z = DISTANCES[curtain] + bow + large * 6.4f
                + medium * 3.05f + small * 0.62f;
        final float layerOffset = switch (layer) {
            case 0 -> 3.2f;
            case 1 -> 0.8f;
            case 2 -> -0.9f;
            default -> 1.7f;
        };
        z += layerOffset;
        final float lower = LOWER_HEIGHTS[curtain] + large * 3.15f
                + medium * 1.85f + small * 0.52f;
        final float upper = UPPER_HEIGHTS[curtain] + large * 6.15f
                + medium * 3.45f + small * 1.05f;
        final float height = upper - lower;
        final float layerLower;
        final float layerUpper;
        // Ignoring waves, curtain 0 spans 10 to 52, a height of 42; layer 0 widens this to 5.8 to
        // 59, layer 2 shifts it to 9 to 51.3, and layer 3 raises the base by 16% of the height to
        // 16.72 and the top to 57.
        if (layer == 0) {
            layerLower = lower - 4.2f;
            layerUpper = upper + 7.0f;
        } else if (layer == 1) {
            layerLower = lower;
            layerUpper = upper;
        } else if (layer == 2) {
            layerLower = lower - 1.0f;
            layerUpper = upper - 0.7f;
        } else {
            layerLower = lower + height * 0.16f;
            layerUpper = upper + 5.0f;
        }
        final float y = layerLower + (layerUpper - layerLower) * v;
        final float yaw = CENTER_DEGREES[curtain] * DEG_TO_RAD;
        final float yawSin = (float) Math.sin(yaw);
        final float yawCos = (float) Math.cos(yaw);
        // Rotates the point about the vertical axis by the curtain's yaw; at yaw 0 the point is
        // unchanged.
        final float rotatedX = x * yawCos + z * yawSin;
        final float rotatedZ = z * yawCos - x * yawSin;
        final float warmth = clamp01(0.54f + large * 0.16f + medium * 0.07f);
        final float accent = clamp01(0.5f
                + staticWave(u * 1.43f + curtain * 0.291f) * 0.30f
                + staticWave(u * 4.17f - curtain * 0.113f) * 0.11f);
        final float phase = staticWave(u * 2.11f + curtain * 0.431f + layer * 0.127f);
        final float rate = staticWave(u * 0.91f - curtain * 0.229f + layer * 0.319f);
        final float layerOpacity = switch (layer) {
            case 0 -> 0.56f;
            case 1 -> 0.76f;
            case 2 -> 0.52f;
            default -> 0.44f;
        };
        final float opacity = layerOpacity * (0.88f + 0.12f * staticWave(u * 2.83f + curtain * 0.193f));
        // Curtain and layer indices are packed into the normal's z component, mapped to [-1, 1].
        final int packedLayerAndCurtain = curtain + layer * 8;
        final float packed = packedLayerAndCurtain / 31.0f * 2.0f - 1.0f;

        // Color holds warmth, accent, full blue and opacity, and the normal holds phase, rate and
        // the packed indices rather than a surface direction.
        consumer.addVertex(rotatedX, y, rotatedZ)
                .setUv(u, v)
                .setColor(colorByte(warmth), colorByte(accent),
                        255, colorByte(opacity))
                .setNormal(phase, rate, packed);
    }

    /**
     * Takes its input in whole cycles: 0.25 gives 1 and 0.5 gives 0, so the output repeats exactly
     * after every integer shift.
     */
    private static float staticWave(final float cycles) {
        return (float) Math.sin(cycles * Math.PI * 2.0);
    }

    private static float clamp01(final float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }

    /**
     * Rounds after clamping, so 0.5 maps to 128 and any value above 1 maps to 255.
     */
    private static int colorByte(final float value) {
        return Math.round(clamp01(value) * 255.0f);
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            vertexBuffer.close();
        }
    }

    /**
     * Carries the uploaded buffer and full index count from buildCurtainBuffer to the constructor.
     */
    private record BufferData(GpuBuffer buffer, int indexCount) {
    }
}
