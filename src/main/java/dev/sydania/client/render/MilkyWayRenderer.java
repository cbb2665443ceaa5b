/*
 * Draws the Milky Way as a fixed band of quads on a sphere of radius 99, built once in the
 * constructor and tilted by GalacticPlane. Each render call packs sky-visibility values into the
 * dynamic transform uniform, binds two band textures and issues one indexed quad draw through the
 * MILKY_WAY pipeline. How the two textures are mixed depends on the alpine blend value it
 * supplies. Render skips drawing when the sky is not visible, when the tuned intensity is near
 * zero, or after close.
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

import dev.sydania.SydaNiaClient;
import dev.sydania.client.sky.GalacticPlane;
import dev.sydania.client.sky.MilkyWayTuning;
import dev.sydania.client.sky.SkyVisibilityState;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class MilkyWayRenderer implements AutoCloseable {
    private static final Identifier NORMAL_TEXTURE =
            SydaNiaClient.id("textures/environment/milky_way.png");
    private static final Identifier ALPINE_TEXTURE =
            SydaNiaClient.id("textures/environment/milky_way_alpine.png");
    /**
     * Band vertices sit on a sphere of this radius around the origin of the model-view transform.
     */
    private static final float SPHERE_RADIUS = 99.0F;
    /**
     * The grid has 128 longitude segments and 12 latitude rows, which gives 1536 quad cells.
     */
    private static final int LONGITUDE_SEGMENTS = 128;
    private static final int LATITUDE_ROWS = 12;
    private static final int VERTICES_PER_CELL = 4;
    private static final int GPU_BUFFER_USAGE = GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_COPY_DST;
    private static final Supplier<String> BUFFER_LABEL = () -> "Pok's Celestials Milky Way band";
    private static final Supplier<String> RENDER_PASS_LABEL = () -> "Pok's Celestials Milky Way";

    private final RenderTarget renderTarget;
    /**
     * Both textures are looked up once here, and render binds the same objects every frame.
     */
    private final AbstractTexture normalTexture;
    private final AbstractTexture alpineTexture;
    private final GpuBuffer vertexBuffer;
    private final int indexCount;
    private final RenderSystem.AutoStorageIndexBuffer quadIndices =
            RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
    private final Matrix4f transformScratch = new Matrix4f();
    private final Matrix4f visibilityScratch = new Matrix4f();
    private final Vector3f modelOffsetScratch = new Vector3f();
    private final Vector4f parametersScratch = new Vector4f();
    private boolean closed;

    public MilkyWayRenderer(RenderTarget renderTarget, TextureManager textureManager) {
        this.renderTarget = renderTarget;
        this.normalTexture = textureManager.getTexture(NORMAL_TEXTURE);
        this.alpineTexture = textureManager.getTexture(ALPINE_TEXTURE);

        BufferData bufferData = buildBandBuffer();
        this.vertexBuffer = bufferData.buffer();
        this.indexCount = bufferData.indexCount();
    }

    public void render(PoseStack poseStack, SkyVisibilityState state) {
        float baseVisibility = MilkyWayTuning.INTENSITY;

        // Each condition returns before the model-view stack is pushed, so no pop is needed.
        if (!state.isVisible() || baseVisibility <= 0.0001F || closed) {
            return;
        }

        Matrix4fStack modelViewStack = RenderSystem.getModelViewStack();
        modelViewStack.pushMatrix();
        modelViewStack.mul(poseStack.last().pose());

        transformScratch.set(modelViewStack);
        parametersScratch.set(
                baseVisibility,
                state.nightFactor(),
                state.starAngleSin(),
                state.starAngleCos()
        );
        // This slot carries three scalars: the Milky Way boost, the alpine blend and the horizon
        // clarity.
        modelOffsetScratch.set(
                state.milkyWayVisibilityBoost(),
                state.alpineMilkyWayBlend(),
                state.horizonClarity()
        );
        // Only the diagonal is used, holding pollution, moon wash, weather visibility and 1. Every
        // other entry stays 0 because of zero().
        visibilityScratch
                .zero()
                .m00(state.combinedPollution())
                .m11(state.moonWash())
                .m22(state.weatherVisibility())
                .m33(1.0F);
        GpuBufferSlice dynamicTransforms = RenderSystem.getDynamicUniforms()
                .writeTransform(transformScratch, parametersScratch, modelOffsetScratch, visibilityScratch);

        GpuTextureView colorTexture = renderTarget.getColorTextureView();
        GpuTextureView depthTexture = renderTarget.getDepthTextureView();
        GpuBuffer indexBuffer = quadIndices.getBuffer(indexCount);

        // Neither color nor depth is cleared, so the band is drawn over the existing sky.
        try (RenderPass renderPass = RenderSystem.getDevice()
                .createCommandEncoder()
                .createRenderPass(
                        RENDER_PASS_LABEL,
                        colorTexture,
                        Optional.empty(),
                        depthTexture,
                        OptionalDouble.empty()
                )) {
            renderPass.setPipeline(CelestialRenderPipelines.MILKY_WAY);
            RenderSystem.bindDefaultUniforms(renderPass);
            renderPass.setUniform("DynamicTransforms", dynamicTransforms);
            // The normal texture is bound to Sampler0 and the alpine texture to Sampler1.
            renderPass.bindTexture(
                    "Sampler0",
                    normalTexture.getTextureView(),
                    normalTexture.getSampler()
            );
            renderPass.bindTexture(
                    "Sampler1",
                    alpineTexture.getTextureView(),
                    alpineTexture.getSampler()
            );
            renderPass.setVertexBuffer(0, vertexBuffer.slice());
            renderPass.setIndexBuffer(indexBuffer, quadIndices.type());
            renderPass.drawIndexed(indexCount, 1, 0, 0, 0);
        }

        modelViewStack.popMatrix();
    }

    private static BufferData buildBandBuffer() {
        final int cellCount = LONGITUDE_SEGMENTS * LATITUDE_ROWS;
        // This sizes the buffer for 1536 × 4 = 6144 POSITION_TEX vertices, which is exactly what
        // the loops below write.
        final int byteCount = cellCount * VERTICES_PER_CELL
                * DefaultVertexFormat.POSITION_TEX.getVertexSize();

        try (ByteBufferBuilder byteBufferBuilder = ByteBufferBuilder.exactlySized(byteCount)) {
            BufferBuilder builder = new BufferBuilder(
                    byteBufferBuilder,
                    PrimitiveTopology.QUADS,
                    DefaultVertexFormat.POSITION_TEX
            );

            // The band covers latitudes from -halfWidth to +halfWidth, in radians.
            double halfWidth = Math.toRadians(MilkyWayTuning.BAND_HALF_WIDTH_DEGREES);
            for (int longitudeIndex = 0; longitudeIndex < LONGITUDE_SEGMENTS; longitudeIndex++) {
                // For example, longitudeIndex 32 gives longitude0 = 2π × 32/128 = π/2 and u0 =
                // 0.25. U runs from 0 to 1 once around the band.
                double longitude0 = 2.0 * Math.PI * longitudeIndex / LONGITUDE_SEGMENTS;
                double longitude1 = 2.0 * Math.PI * (longitudeIndex + 1) / LONGITUDE_SEGMENTS;
                float u0 = longitudeIndex / (float) LONGITUDE_SEGMENTS;
                float u1 = (longitudeIndex + 1) / (float) LONGITUDE_SEGMENTS;

                for (int latitudeIndex = 0; latitudeIndex < LATITUDE_ROWS; latitudeIndex++) {
                    // For example, latitudeIndex 6 gives latitude0 = -h + 2h × 6/12 = 0, which is
                    // the band's center line, with v0 = 0.5.
                    double latitude0 = -halfWidth + 2.0 * halfWidth * latitudeIndex / LATITUDE_ROWS;
                    double latitude1 = -halfWidth + 2.0 * halfWidth * (latitudeIndex + 1) / LATITUDE_ROWS;
                    float v0 = latitudeIndex / (float) LATITUDE_ROWS;
                    float v1 = (latitudeIndex + 1) / (float) LATITUDE_ROWS;

                    // The corners of each cell are emitted in this order: (lon0, lat0), (lon0,
                    // lat1), (lon1, lat1), (lon1, lat0).
                    addBandVertex(builder, longitude0, latitude0, u0, v0);
                    addBandVertex(builder, longitude0, latitude1, u0, v1);
                    addBandVertex(builder, longitude1, latitude1, u1, v1);
                    addBandVertex(builder, longitude1, latitude0, u1, v0);
                }
            }

            // For quads, the draw state counts 6 indices per 4 vertices, which gives 1536 × 6 =
            // 9216 indices.
            try (MeshData mesh = builder.buildOrThrow()) {
                GpuBuffer buffer = RenderSystem.getDevice()
                        .createBuffer(BUFFER_LABEL, GPU_BUFFER_USAGE, mesh.vertexBuffer());
                return new BufferData(buffer, mesh.drawState().indexCount());
            }
        }
    }

    private static void addBandVertex(
            BufferBuilder builder, double longitude, double latitude, float u, float v
    ) {
        // This converts latitude and longitude to a unit vector in which latitude 0 lies on the
        // local XZ plane. For example, longitude 0 at latitude 0 gives (1, 0, 0).
        double cosLatitude = Math.cos(latitude);
        double localX = cosLatitude * Math.cos(longitude);
        double localY = Math.sin(latitude);
        double localZ = cosLatitude * Math.sin(longitude);

        // Each unit point is rotated by GalacticPlane's oriented functions and then scaled to
        // SPHERE_RADIUS.
        builder
                .addVertex(
                        GalacticPlane.orientedX(localX, localY, localZ) * SPHERE_RADIUS,
                        GalacticPlane.orientedY(localX, localY, localZ) * SPHERE_RADIUS,
                        GalacticPlane.orientedZ(localX, localY, localZ) * SPHERE_RADIUS
                )
                .setUv(u, v);
    }

    @Override
    public void close() {
        // The vertex buffer is released only once. After that, the closed flag stops render from
        // drawing.
        if (!closed) {
            closed = true;
            vertexBuffer.close();
        }
    }

    private record BufferData(GpuBuffer buffer, int indexCount) {
    }
}
