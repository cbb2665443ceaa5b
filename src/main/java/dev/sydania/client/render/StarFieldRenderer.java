/*
 * Turns a star catalog into two fixed GPU vertex buffers when it is constructed: one quad for
 * every star's core, and a larger quad for each star with a halo. It then draws both buffers in
 * one render pass per frame. Quad corners are placed on the CPU on a sphere of radius 100. Colour,
 * twinkle data and the frame's sky parameters are left to the star pipelines' shaders: per-vertex
 * twinkle values ride in the normal attribute, and per-frame values go into one dynamic transform
 * uniform. render does nothing while state says the sky is hidden or after close, which releases
 * both buffers once.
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

import dev.sydania.client.sky.SkyVisibilityState;
import dev.sydania.client.sky.Star;
import dev.sydania.client.sky.StarCatalog;
import dev.sydania.client.sky.StarGenerator;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class StarFieldRenderer implements AutoCloseable {
	/**
	 * Radius of the sphere the quad centres sit on; a unit direction (0,1,0) puts a centre at
	 * (0,100,0).
	 */
	private static final float STAR_DISTANCE = 100.0F;
	private static final int VERTICES_PER_STAR = 4;
	/**
	 * The buffers are vertex sources and copy destinations, created from the built mesh bytes.
	 */
	private static final int GPU_BUFFER_USAGE = GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_COPY_DST;
	private static final Supplier<String> CORE_BUFFER_LABEL = () -> "Pok's Celestials star cores";
	private static final Supplier<String> HALO_BUFFER_LABEL = () -> "Pok's Celestials star halos";
	private static final Supplier<String> RENDER_PASS_LABEL = () -> "Pok's Celestials stars";

	private final RenderTarget renderTarget;
	private final GpuBuffer coreBuffer;
	private final GpuBuffer haloBuffer;
	private final int coreIndexCount;
	private final int haloIndexCount;
	/**
	 * Sequential index buffer for quad topology, turning every 4 vertices into 6 indices (two
	 * triangles); both draws use it.
	 */
	private final RenderSystem.AutoStorageIndexBuffer quadIndices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
	/**
	 * Scratch objects are rewritten every frame instead of being allocated; every value is
	 * overwritten before it is written to the uniform.
	 */
	private final Matrix4f transformScratch = new Matrix4f();
	private final Matrix4f visibilityScratch = new Matrix4f();
	private final Vector3f modelOffsetScratch = new Vector3f();
	private final Vector4f parametersScratch = new Vector4f();
	/**
	 * Set by close; render checks it so the released buffers are not drawn.
	 */
	private boolean closed;

	/**
	 * The catalog is only read here and no reference to it is kept, so later catalog changes do
	 * not reach the buffers.
	 */
	public StarFieldRenderer(RenderTarget renderTarget, StarCatalog catalog) {
		this.renderTarget = renderTarget;
		BufferData coreData = buildBuffer(catalog, false);
		this.coreBuffer = coreData.buffer();
		this.coreIndexCount = coreData.indexCount();
		BufferData haloData = buildBuffer(catalog, true);
		this.haloBuffer = haloData.buffer();
		this.haloIndexCount = haloData.indexCount();
	}

	public void render(PoseStack poseStack, SkyVisibilityState state) {
		if (!state.isVisible() || this.closed) {
			return;
		}

		// The pose is multiplied onto the global model-view stack and copied out; the push is
		// matched by the pop after the pass, which leaves the stack as it was.
		Matrix4fStack modelViewStack = RenderSystem.getModelViewStack();
		modelViewStack.pushMatrix();
		modelViewStack.mul(poseStack.last().pose());
		this.transformScratch.set(modelViewStack);
		// Packs four frame values into one vector: night factor, render time in seconds, and the
		// sine and cosine of the star angle.
		this.parametersScratch.set(
			state.nightFactor(),
			state.renderTimeSeconds(),
			state.starAngleSin(),
			state.starAngleCos()
		);
		this.modelOffsetScratch.set(
			state.starVisibilityBoost(),
			state.majorStarBoost(),
			state.faintStarBoost()
		);
		// Four visibility factors sit on the diagonal of an otherwise zero matrix, so one matrix
		// slot carries four scalars.
		this.visibilityScratch.zero()
			.m00(state.combinedPollution())
			.m11(state.moonWash())
			.m22(state.weatherVisibility())
			.m33(state.horizonClarity());

		// writeTransform packs the matrix, parameter vector, boost vector and diagonal matrix into
		// one uniform slice; the star shaders read each value from the slot it takes here, so
		// reordering these arguments changes what the shaders see.
		GpuBufferSlice dynamicTransforms = RenderSystem.getDynamicUniforms().writeTransform(
			this.transformScratch,
			this.parametersScratch,
			this.modelOffsetScratch,
			this.visibilityScratch
		);
		GpuTextureView colorTexture = this.renderTarget.getColorTextureView();
		GpuTextureView depthTexture = this.renderTarget.getDepthTextureView();
		// Sized for the core index count; the halo draw reuses this buffer, so the halo mesh must
		// not have more quads than the core mesh.
		GpuBuffer indexBuffer = this.quadIndices.getBuffer(this.coreIndexCount);

		// No clear colour or clear depth is given, so the stars are drawn over the target's
		// existing contents instead of wiping it.
		try (RenderPass renderPass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
			RENDER_PASS_LABEL,
			colorTexture,
			Optional.empty(),
			depthTexture,
			OptionalDouble.empty()
		)) {
			renderPass.setPipeline(CelestialRenderPipelines.STAR_CORES);
			RenderSystem.bindDefaultUniforms(renderPass);
			renderPass.setUniform("DynamicTransforms", dynamicTransforms);
			renderPass.setVertexBuffer(0, this.coreBuffer.slice());
			renderPass.setIndexBuffer(indexBuffer, this.quadIndices.type());
			renderPass.drawIndexed(this.coreIndexCount, 1, 0, 0, 0);

			// Halos are drawn after cores in the same pass; after the pipeline switch, the default
			// uniforms, dynamic transforms and vertex buffer are bound again, while the index
			// buffer set for the cores stays bound.
			renderPass.setPipeline(CelestialRenderPipelines.STAR_HALOS);
			RenderSystem.bindDefaultUniforms(renderPass);
			renderPass.setUniform("DynamicTransforms", dynamicTransforms);
			renderPass.setVertexBuffer(0, this.haloBuffer.slice());
			renderPass.drawIndexed(this.haloIndexCount, 1, 0, 0, 0);
		}

		modelViewStack.popMatrix();
	}

	/**
	 * The byte size is computed up front for an exactly sized builder. haloCount must therefore
	 * equal the number of stars whose hasHalo is true, and size the number of stars. For example,
	 * 1000 stars take 4000 vertices and 6000 quad indices. buildOrThrow throws when no quad was
	 * added, such as for an empty catalog or one with no halos.
	 */
	private static BufferData buildBuffer(StarCatalog catalog, boolean halosOnly) {
		int starCount = halosOnly ? catalog.haloCount() : catalog.size();
		int byteCount = starCount * VERTICES_PER_STAR * DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL.getVertexSize();

		try (ByteBufferBuilder byteBufferBuilder = ByteBufferBuilder.exactlySized(byteCount)) {
			BufferBuilder bufferBuilder = new BufferBuilder(
				byteBufferBuilder,
				PrimitiveTopology.QUADS,
				DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL
			);
			for (Star star : catalog.stars()) {
				if (halosOnly && !star.hasHalo()) {
					continue;
				}
				addStarQuad(bufferBuilder, star, halosOnly);
			}

			// Only the vertex bytes go to the GPU buffer; the mesh's index count is kept for the
			// draw call.
			try (MeshData mesh = bufferBuilder.buildOrThrow()) {
				GpuBuffer buffer = RenderSystem.getDevice().createBuffer(
					halosOnly ? HALO_BUFFER_LABEL : CORE_BUFFER_LABEL,
					GPU_BUFFER_USAGE,
					mesh.vertexBuffer()
				);
				return new BufferData(buffer, mesh.drawState().indexCount());
			}
		}
	}

	private static void addStarQuad(VertexConsumer consumer, Star star, boolean halo) {
		float directionX = star.directionX();
		float directionY = star.directionY();
		float directionZ = star.directionZ();
		// Uses the X axis as the helper when the direction is within about 23 degrees of straight
		// up or down (|y| > 0.92), and the Y axis otherwise, so the cross product never nears zero
		// length. For direction (0,1,0) this gives right = (0,0,1), where the Y axis would give
		// (0,0,0) and a division by zero.
		float helperX = Math.abs(directionY) > 0.92F ? 1.0F : 0.0F;
		float helperY = Math.abs(directionY) > 0.92F ? 0.0F : 1.0F;
		// right = helper × direction, written out with the helper's z always 0, then normalised.
		float rightX = helperY * directionZ;
		float rightY = -helperX * directionZ;
		float rightZ = helperX * directionY - helperY * directionX;
		float rightLength = (float) Math.sqrt(rightX * rightX + rightY * rightY + rightZ * rightZ);
		rightX /= rightLength;
		rightY /= rightLength;
		rightZ /= rightLength;

		// up = right × direction, which is unit length when direction is a unit vector, since
		// right is perpendicular to it.
		float upX = rightY * directionZ - rightZ * directionY;
		float upY = rightZ * directionX - rightX * directionZ;
		float upZ = rightX * directionY - rightY * directionX;
		float rotationCos = (float) Math.cos(star.rotation());
		float rotationSin = (float) Math.sin(star.rotation());
		// Rotates the right/up pair by the star's rotation angle within the quad plane; rotation 0
		// leaves right and up unchanged.
		float quadRightX = rightX * rotationCos + upX * rotationSin;
		float quadRightY = rightY * rotationCos + upY * rotationSin;
		float quadRightZ = rightZ * rotationCos + upZ * rotationSin;
		float quadUpX = -rightX * rotationSin + upX * rotationCos;
		float quadUpY = -rightY * rotationSin + upY * rotationCos;
		float quadUpZ = -rightZ * rotationSin + upZ * rotationCos;
		// size is a half-extent: corners lie at ±size along each axis, so the quad is 2·size wide,
		// and halos scale it by haloScale.
		float size = star.coreSize() * (halo ? star.haloScale() : 1.0F);
		float centerX = directionX * STAR_DISTANCE;
		float centerY = directionY * STAR_DISTANCE;
		float centerZ = directionZ * STAR_DISTANCE;
		// Brightness scales the colour before clamping, so brightness 0.5 on red 1.0 gives byte
		// 128.
		int red = colorByte(star.red() * star.brightness());
		int green = colorByte(star.green() * star.brightness());
		int blue = colorByte(star.blue() * star.brightness());
		// Alpha carries halo opacity for halo quads but chromatic twinkle strength for core quads.
		int alpha = colorByte(halo ? star.haloOpacity() : star.chromaticTwinkleStrength());
		// The normal attribute holds signed bytes in -1..1, so the twinkle values are remapped:
		// phase 0 becomes -1, π becomes 0 and 2π becomes 1.
		float phase = star.twinklePhase() / (float) Math.PI - 1.0F;
		// Maps the generator's min..max twinkle speed to -1..1; the midpoint speed gives 0.
		float speed = (star.twinkleSpeed() - StarGenerator.minTwinkleSpeed())
			/ (StarGenerator.maxTwinkleSpeed() - StarGenerator.minTwinkleSpeed()) * 2.0F - 1.0F;
		// Each class ordinal step adds 0.2: ordinal 2 with twinkleStrength 0.1 gives 0.4 + 0.2 =
		// 0.6.
		float strength = star.starClass().ordinal() * 0.2F + star.twinkleStrength() * 2.0F;

		// Corners go right-down, right-up, left-up, left-down; v always equals upSign, so the UV
		// spans -1..1 rather than 0..1.
		addVertex(
			consumer,
			centerX,
			centerY,
			centerZ,
			quadRightX,
			quadRightY,
			quadRightZ,
			quadUpX,
			quadUpY,
			quadUpZ,
			size,
			1.0F,
			-1.0F,
			-1.0F,
			red,
			green,
			blue,
			alpha,
			phase,
			speed,
			strength
		);
		addVertex(
			consumer,
			centerX,
			centerY,
			centerZ,
			quadRightX,
			quadRightY,
			quadRightZ,
			quadUpX,
			quadUpY,
			quadUpZ,
			size,
			1.0F,
			1.0F,
			1.0F,
			red,
			green,
			blue,
			alpha,
			phase,
			speed,
			strength
		);
		addVertex(
			consumer,
			centerX,
			centerY,
			centerZ,
			quadRightX,
			quadRightY,
			quadRightZ,
			quadUpX,
			quadUpY,
			quadUpZ,
			size,
			-1.0F,
			1.0F,
			1.0F,
			red,
			green,
			blue,
			alpha,
			phase,
			speed,
			strength
		);
		addVertex(
			consumer,
			centerX,
			centerY,
			centerZ,
			quadRightX,
			quadRightY,
			quadRightZ,
			quadUpX,
			quadUpY,
			quadUpZ,
			size,
			-1.0F,
			-1.0F,
			-1.0F,
			red,
			green,
			blue,
			alpha,
			phase,
			speed,
			strength
		);
	}

	/**
	 * Places the corner at centre + (right·rightSign + up·upSign)·size, stores the corner signs as
	 * UV, and puts phase, speed and strength in the normal slot.
	 */
	private static void addVertex(
		VertexConsumer consumer,
		float centerX,
		float centerY,
		float centerZ,
		float rightX,
		float rightY,
		float rightZ,
		float upX,
		float upY,
		float upZ,
		float size,
		float rightSign,
		float upSign,
		float v,
		int red,
		int green,
		int blue,
		int alpha,
		float phase,
		float speed,
		float strength
	) {
		consumer.addVertex(
				centerX + (rightX * rightSign + upX * upSign) * size,
				centerY + (rightY * rightSign + upY * upSign) * size,
				centerZ + (rightZ * rightSign + upZ * upSign) * size
			)
			.setColor(red, green, blue, alpha)
			.setUv(rightSign, v)
			.setNormal(phase, speed, strength);
	}

	/**
	 * Clamps to 0..1, scales to 255 and rounds: 0.5 gives 128, 1.3 gives 255, -0.2 gives 0.
	 */
	private static int colorByte(float value) {
		return Math.round(Math.max(0.0F, Math.min(1.0F, value)) * 255.0F);
	}

	@Override
	public void close() {
		// Guarded so a second close does not close the buffers again.
		if (!this.closed) {
			this.closed = true;
			this.coreBuffer.close();
			this.haloBuffer.close();
		}
	}

	/**
	 * Pairs an uploaded buffer with the index count its draw needs.
	 */
	private record BufferData(GpuBuffer buffer, int indexCount) {
	}
}
