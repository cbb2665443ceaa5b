/*
 * Draws the sky's planets from two GPU vertex buffers built once in the constructor, one for the
 * solid cores and one for the larger halos, each holding one quad per entry of
 * PlanetDefinitions.planets(). Each vertex stores orbital parameters rather than a world position.
 * render combines the caller's pose with the global model-view stack and packs the sky visibility
 * and planet state into a single dynamic-transform uniform block. It then draws cores and halos in
 * one render pass over the existing color and depth targets. close releases both buffers, and any
 * render call after that does nothing.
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

import dev.sydania.client.planet.CelestialPlanet;
import dev.sydania.client.planet.PlanetDefinitions;
import dev.sydania.client.planet.PlanetRenderState;
import dev.sydania.client.sky.SkyVisibilityState;

import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class PlanetRenderer implements AutoCloseable {
    /**
     * A planet is one quad, so buffer capacity and index count grow by four vertices for each
     * planet in the list.
     */
    private static final int VERTICES_PER_PLANET = 4;

    private static final int GPU_BUFFER_USAGE = GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_COPY_DST;
    private static final Supplier<String> CORE_BUFFER_LABEL = () -> "Pok's Celestials planet cores";
    private static final Supplier<String> HALO_BUFFER_LABEL = () -> "Pok's Celestials planet halos";
    private static final Supplier<String> RENDER_PASS_LABEL = () -> "Pok's Celestials planets";

    private final RenderTarget renderTarget;
    private final GpuBuffer coreBuffer;
    private final GpuBuffer haloBuffer;
    private final int indexCount;
    /**
     * This is a shared sequential quad index buffer, and render asks it for at least indexCount
     * indices; both the core and the halo draw use it.
     */
    private final RenderSystem.AutoStorageIndexBuffer quadIndices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
    /**
     * These scratch objects are reused on every render call, so building the uniform block
     * allocates nothing; they only ever hold the latest call's values.
     */
    private final Matrix4f transformScratch = new Matrix4f();
    private final Matrix4f visibilityScratch = new Matrix4f();
    private final Vector3f debugScratch = new Vector3f();
    private final Vector4f parametersScratch = new Vector4f();
    /**
     * close sets this flag, and render checks it so that drawing after close never touches
     * released buffers.
     */
    private boolean closed;

    public PlanetRenderer(RenderTarget renderTarget) {
        this.renderTarget = renderTarget;
        // Both buffers are built from the same planet list with four vertices per planet, so the
        // core's index count also fits the halo draw.
        BufferData core = buildBuffer(false);
        this.coreBuffer = core.buffer();
        this.indexCount = core.indexCount();
        this.haloBuffer = buildBuffer(true).buffer();
    }

    public void render(PoseStack modelView, SkyVisibilityState visibility, PlanetRenderState planet) {
        // A forced planet skips the sky visibility test but must still be active.
        if (closed || !planet.active() || (!visibility.isVisible() && !planet.forceVisible())) {
            return;
        }

        Matrix4fStack modelViewStack = RenderSystem.getModelViewStack();
        // The push here and the pop at the end of the method leave the shared model-view stack as
        // it was once the method returns.
        modelViewStack.pushMatrix();
        modelViewStack.mul(modelView.last().pose());
        // The composed matrix is copied out because the stack is popped again before the method
        // returns.
        transformScratch.set(modelViewStack);

        parametersScratch.set(
                visibility.nightFactor(),
                planet.orbitalDays(),
                visibility.starAngleSin(),
                visibility.starAngleCos()
        );

        // Sky visibility factors are packed into the diagonal of a spare matrix uniform.
        visibilityScratch.zero()
                .m00(visibility.combinedPollution())
                .m11(visibility.moonWash())
                .m22(visibility.weatherVisibility())
                .m33(1.0f);

        // The force flag travels as 1 or 0 beside the brightness and size scales.
        debugScratch.set(
                planet.forceVisible() ? 1.0f : 0.0f,
                planet.brightnessScale(),
                planet.sizeScale()
        );

        // The block is written once and bound to both draws, so cores and halos see identical
        // uniforms.
        GpuBufferSlice dynamicTransforms = RenderSystem.getDynamicUniforms().writeTransform(
                transformScratch,
                parametersScratch,
                debugScratch,
                visibilityScratch
        );

        GpuTextureView colorTextureView = renderTarget.getColorTextureView();
        GpuTextureView depthTextureView = renderTarget.getDepthTextureView();
        GpuBuffer indices = quadIndices.getBuffer(indexCount);

        // No clear color or clear depth is passed, so the planets are drawn over whatever the
        // target already holds.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                RENDER_PASS_LABEL,
                colorTextureView,
                Optional.empty(),
                depthTextureView,
                OptionalDouble.empty()
        )) {
            pass.setPipeline(CelestialRenderPipelines.PLANET_CORES);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", dynamicTransforms);
            pass.setVertexBuffer(0, coreBuffer.slice());
            pass.setIndexBuffer(indices, quadIndices.type());
            pass.drawIndexed(indexCount, 1, 0, 0, 0);

            // Only the pipeline, the uniforms and the vertex buffer are set again; the index
            // buffer bound for the cores stays in use.
            pass.setPipeline(CelestialRenderPipelines.PLANET_HALOS);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", dynamicTransforms);
            pass.setVertexBuffer(0, haloBuffer.slice());
            pass.drawIndexed(indexCount, 1, 0, 0, 0);
        }

        modelViewStack.popMatrix();
    }

    private static BufferData buildBuffer(boolean halo) {
        List<CelestialPlanet> planets = PlanetDefinitions.planets();
        // The capacity is exact: four vertices of the position-tex-color-normal size for each
        // planet.
        int capacity = planets.size() * VERTICES_PER_PLANET * DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL.getVertexSize();

        try (ByteBufferBuilder allocator = ByteBufferBuilder.exactlySized(capacity)) {
            BufferBuilder builder = new BufferBuilder(
                    allocator,
                    PrimitiveTopology.QUADS,
                    DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL
            );
            // The index and the total count are passed so that each quad can get its phase lag.
            for (int i = 0; i < planets.size(); i++) {
                addPlanetQuad(builder, planets.get(i), i, planets.size(), halo);
            }

            // buildOrThrow fails when no vertex was added, so an empty planet list makes the
            // constructor throw.
            try (MeshData mesh = builder.buildOrThrow()) {
                return new BufferData(
                        RenderSystem.getDevice().createBuffer(
                                halo ? HALO_BUFFER_LABEL : CORE_BUFFER_LABEL,
                                GPU_BUFFER_USAGE,
                                mesh.vertexBuffer()
                        ),
                        mesh.drawState().indexCount()
                );
            }
        }
    }

    private static void addPlanetQuad(
            VertexConsumer consumer,
            CelestialPlanet planet,
            int index,
            int count,
            boolean halo
    ) {
        // Keeps only the fractional turn: 1.25 becomes 0.25 and -0.25 becomes 0.75.
        float phase = wrapTurns(planet.phaseOffsetTurns());
        float inclination = radians(PlanetDefinitions.ECLIPTIC_TILT_DEGREES + planet.inclinationDegrees());
        // Dividing the radians by pi gives half-turns, so a total node angle of 90 degrees becomes
        // 0.5.
        float node = radians(PlanetDefinitions.ECLIPTIC_NODE_DEGREES + planet.longitudeOffsetDegrees()) / (float) Math.PI;
        float size = planet.apparentSize() * (halo ? planet.haloScale() : 1.0f);
        // Spreads the planets evenly from -1 to 1 by list position. With five planets, index 0
        // gives -1, index 2 gives 0 and index 4 gives 1. A single planet gets 0, which also avoids
        // dividing by zero.
        float phaseLag = count <= 1 ? 0.0f : index * 2.0f / (count - 1.0f) - 1.0f;
        int red = colorByte(planet.red() * planet.baseBrightness());
        int green = colorByte(planet.green() * planet.baseBrightness());
        int blue = colorByte(planet.blue() * planet.baseBrightness());
        // Cores are fully opaque at 255, while halos take their alpha from haloStrength.
        int alpha = colorByte(halo ? planet.haloStrength() : 1.0f);

        // The UV pair carries the corner offsets (1,-1), (1,1), (-1,1), (-1,-1) in that order, so
        // all four vertices share the same orbit data and differ only by corner.
        addVertex(consumer, planet.orbitalPeriodDays(), phase, inclination, 1.0f, -1.0f, red, green, blue, alpha, size, node, phaseLag);
        addVertex(consumer, planet.orbitalPeriodDays(), phase, inclination, 1.0f, 1.0f, red, green, blue, alpha, size, node, phaseLag);
        addVertex(consumer, planet.orbitalPeriodDays(), phase, inclination, -1.0f, 1.0f, red, green, blue, alpha, size, node, phaseLag);
        addVertex(consumer, planet.orbitalPeriodDays(), phase, inclination, -1.0f, -1.0f, red, green, blue, alpha, size, node, phaseLag);
    }

    // Vertex attributes carry orbital parameters instead of positions; the shader places the planet.
    private static void addVertex(
            VertexConsumer consumer,
            float orbitalPeriod,
            float phase,
            float inclination,
            float right,
            float up,
            int red,
            int green,
            int blue,
            int alpha,
            float size,
            float node,
            float phaseLag
    ) {
        consumer.addVertex(orbitalPeriod, phase, inclination)
                .setUv(right, up)
                .setColor(red, green, blue, alpha)
                .setNormal(size, node, phaseLag);
    }

    private static float radians(float degrees) {
        return degrees * (float) Math.PI / 180.0f;
    }

    private static float wrapTurns(float value) {
        return value - (float) Math.floor(value);
    }

    private static int colorByte(float value) {
        // Clamps to the range 0 to 1 before scaling. For example, 0.5 becomes 128 after rounding
        // 127.5, and 1.3 becomes 255.
        return Math.round(Math.max(0.0f, Math.min(1.0f, value)) * 255.0f);
    }

    @Override
    public void close() {
        // Repeated calls return early, so each buffer is closed only once.
        if (closed) {
            return;
        }
        closed = true;
        coreBuffer.close();
        haloBuffer.close();
    }

    private record BufferData(GpuBuffer buffer, int indexCount) {
    }
}
