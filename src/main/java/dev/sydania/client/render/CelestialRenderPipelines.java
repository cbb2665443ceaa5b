/*
 * Registers the sky's render pipelines while the class initialises. Each constant is built from
 * the shared globals snippet and the matrices-projection bind group, then given its own location
 * id and shader pair. All of them use overlay blending, quad topology and no face culling before
 * going to RenderPipelines.register. Drawing code uses these constants, and bootstrap gives a
 * fixed point at which registration happens.
 */
package dev.sydania.client.render;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import dev.sydania.SydaNiaClient;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;

public final class CelestialRenderPipelines {
	/**
	 * The vertex and fragment stages both load core/star_core. The vertex binding expects
	 * position, texture coordinate, colour and normal, so any mesh drawn with this pipeline must
	 * be built in that format.
	 */
	public static final RenderPipeline STAR_CORES = RenderPipelines.register(RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
			.withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
			.withLocation(SydaNiaClient.id("pipeline/star_cores"))
			.withVertexShader(SydaNiaClient.id("core/star_core"))
			.withFragmentShader(SydaNiaClient.id("core/star_core"))
			.withColorTargetState(new ColorTargetState(BlendFunction.OVERLAY))
			.withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL)
			.withPrimitiveTopology(PrimitiveTopology.QUADS)
			.withCull(false)
			.build());
	/**
	 * This matches STAR_CORES in every setting except its location and the core/star_halo shader
	 * pair.
	 */
	public static final RenderPipeline STAR_HALOS = RenderPipelines.register(RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
			.withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
			.withLocation(SydaNiaClient.id("pipeline/star_halos"))
			.withVertexShader(SydaNiaClient.id("core/star_halo"))
			.withFragmentShader(SydaNiaClient.id("core/star_halo"))
			.withColorTargetState(new ColorTargetState(BlendFunction.OVERLAY))
			.withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL)
			.withPrimitiveTopology(PrimitiveTopology.QUADS)
			.withCull(false)
			.build());
	/**
	 * Planet cores and halos share the core/planet vertex shader and differ only in fragment
	 * shader and location. A change to the vertex inputs that shader reads affects both pipelines
	 * at once.
	 */
	public static final RenderPipeline PLANET_CORES = RenderPipelines.register(RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
			.withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
			.withLocation(SydaNiaClient.id("pipeline/planet_cores"))
			.withVertexShader(SydaNiaClient.id("core/planet"))
			.withFragmentShader(SydaNiaClient.id("core/planet_core"))
			.withColorTargetState(new ColorTargetState(BlendFunction.OVERLAY))
			.withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL)
			.withPrimitiveTopology(PrimitiveTopology.QUADS)
			.withCull(false)
			.build());
	public static final RenderPipeline PLANET_HALOS = RenderPipelines.register(RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
			.withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
			.withLocation(SydaNiaClient.id("pipeline/planet_halos"))
			.withVertexShader(SydaNiaClient.id("core/planet"))
			.withFragmentShader(SydaNiaClient.id("core/planet_halo"))
			.withColorTargetState(new ColorTargetState(BlendFunction.OVERLAY))
			.withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL)
			.withPrimitiveTopology(PrimitiveTopology.QUADS)
			.withCull(false)
			.build());
	/**
	 * This is the only pipeline here with a second bind group, SAMPLER0_SAMPLER1, and the only one
	 * using POSITION_TEX. Its vertices carry no colour or normal, so its meshes must be built
	 * without them.
	 */
	public static final RenderPipeline MILKY_WAY = RenderPipelines.register(RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
			.withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
			.withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER1)
			.withLocation(SydaNiaClient.id("pipeline/milky_way"))
			.withVertexShader(SydaNiaClient.id("core/milky_way"))
			.withFragmentShader(SydaNiaClient.id("core/milky_way"))
			.withColorTargetState(new ColorTargetState(BlendFunction.OVERLAY))
			.withVertexBinding(0, DefaultVertexFormat.POSITION_TEX)
			.withPrimitiveTopology(PrimitiveTopology.QUADS)
			.withCull(false)
			.build());
	/**
	 * Meteors and the meteor shower are separate pipelines, each with its own location and shader
	 * pair, but they share the common settings and vertex format.
	 */
	public static final RenderPipeline METEORS = RenderPipelines.register(RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
			.withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
			.withLocation(SydaNiaClient.id("pipeline/meteors"))
			.withVertexShader(SydaNiaClient.id("core/meteor"))
			.withFragmentShader(SydaNiaClient.id("core/meteor"))
			.withColorTargetState(new ColorTargetState(BlendFunction.OVERLAY))
			.withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL)
			.withPrimitiveTopology(PrimitiveTopology.QUADS)
			.withCull(false)
			.build());
	public static final RenderPipeline METEOR_SHOWER = RenderPipelines.register(RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
			.withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
			.withLocation(SydaNiaClient.id("pipeline/meteor_shower"))
			.withVertexShader(SydaNiaClient.id("core/meteor_shower"))
			.withFragmentShader(SydaNiaClient.id("core/meteor_shower"))
			.withColorTargetState(new ColorTargetState(BlendFunction.OVERLAY))
			.withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL)
			.withPrimitiveTopology(PrimitiveTopology.QUADS)
			.withCull(false)
			.build());
	public static final RenderPipeline AURORA = RenderPipelines.register(RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
			.withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
			.withLocation(SydaNiaClient.id("pipeline/aurora"))
			.withVertexShader(SydaNiaClient.id("core/aurora"))
			.withFragmentShader(SydaNiaClient.id("core/aurora"))
			.withColorTargetState(new ColorTargetState(BlendFunction.OVERLAY))
			.withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL)
			.withPrimitiveTopology(PrimitiveTopology.QUADS)
			.withCull(false)
			.build());
	public static final RenderPipeline COMET = RenderPipelines.register(RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
			.withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
			.withLocation(SydaNiaClient.id("pipeline/comet"))
			.withVertexShader(SydaNiaClient.id("core/comet"))
			.withFragmentShader(SydaNiaClient.id("core/comet"))
			.withColorTargetState(new ColorTargetState(BlendFunction.OVERLAY))
			.withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL)
			.withPrimitiveTopology(PrimitiveTopology.QUADS)
			.withCull(false)
			.build());
	/**
	 * The pulsar pipeline keeps the POSITION_TEX_COLOR_NORMAL binding, so pulsar quads must supply
	 * colour and normal just like the stars and planets.
	 */
	public static final RenderPipeline PULSAR = RenderPipelines.register(RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
			.withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
			.withLocation(SydaNiaClient.id("pipeline/pulsar"))
			.withVertexShader(SydaNiaClient.id("core/pulsar"))
			.withFragmentShader(SydaNiaClient.id("core/pulsar"))
			.withColorTargetState(new ColorTargetState(BlendFunction.OVERLAY))
			.withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL)
			.withPrimitiveTopology(PrimitiveTopology.QUADS)
			.withCull(false)
			.build());

	private CelestialRenderPipelines() {
	}

	/**
	 * The body is empty. Calling it loads the class, which runs the static initialisers above and
	 * registers every pipeline in declaration order. Without this call, registration waits until
	 * one of the constants is first read.
	 */
	public static void bootstrap() {
	}
}
