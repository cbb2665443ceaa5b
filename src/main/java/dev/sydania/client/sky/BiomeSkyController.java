/*
 * Chooses a sky profile from the biome at the camera or from a debug override, and converts camera
 * altitude into a 0..1 influence. It eases the mountain, alpine and altitude influences toward
 * their targets over real time. Each frame it writes the resulting star, Milky Way and horizon
 * values into SkyVisibilityState. Biome lookups are throttled by level, 4-block cell and game
 * time, and their result persists between frames in the single shared instance. Debug overrides
 * use null or NaN to mean unset; reset clears detection and easing but keeps the overrides.
 */
package dev.sydania.client.sky;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.phys.Vec3;

public final class BiomeSkyController {
	private static final BiomeSkyController INSTANCE = new BiomeSkyController();
	/**
	 * A camera entering a new 4-block cell triggers a lookup only after 5 game ticks have passed
	 * since the last lookup in the same level.
	 */
	private static final long BIOME_SAMPLE_INTERVAL_TICKS = 5L;

	private final BlockPos.MutableBlockPos samplePosition = new BlockPos.MutableBlockPos();
	/**
	 * A null sampledLevel forces the next sampleBiome call to look up the biome; the MIN_VALUE
	 * cell values never match a real cell.
	 */
	private ClientLevel sampledLevel;
	private long lastBiomeSampleTime = Long.MIN_VALUE;
	private int sampledQuartX = Integer.MIN_VALUE;
	private int sampledQuartY = Integer.MIN_VALUE;
	private int sampledQuartZ = Integer.MIN_VALUE;
	private BiomeSkyProfile detectedProfile = BiomeSkyProfile.NORMAL;
	private boolean detectedIceSpikes;
	private BiomeSkyProfile debugProfile;
	/**
	 * NaN means no override for the altitude and the Milky Way blend.
	 */
	private float debugAltitude = Float.NaN;
	private float debugMilkyWayBlend = Float.NaN;
	/**
	 * Eased influences carried between frames; smoothToward moves each one toward its target.
	 */
	private float currentMountainInfluence;
	private float currentAlpineInfluence;
	private float currentAltitudeInfluence;

	private BiomeSkyController() {
	}

	public static BiomeSkyController instance() {
		return INSTANCE;
	}

	public void updateFrame(ClientLevel level, Vec3 cameraPosition, double elapsedSeconds, SkyVisibilityState state) {
		// A debug profile skips biome lookups entirely and also drops the ice spikes altitude
		// offset below.
		if (this.debugProfile == null) {
			sampleBiome(level, cameraPosition);
		}

		BiomeSkyProfile profile = this.debugProfile != null ? this.debugProfile : this.detectedProfile;

		// Debug altitude replaces camera Y for the influence and for the altitude reported to
		// state, but the high-slope check in sampleBiome still uses the real camera Y.
		float sampledAltitude = Float.isNaN(this.debugAltitude) ? (float)cameraPosition.y : this.debugAltitude;
		float effectiveAltitude = sampledAltitude;
		if (this.debugProfile == null && this.detectedIceSpikes) {
			// Ice spikes counts as 28 blocks higher: at Y 86 the effective altitude is 114, which
			// gives influence 0.5.
			effectiveAltitude += BiomeSkyTuning.ICE_SPIKES_ALTITUDE_OFFSET;
		}

		float targetAltitude = altitudeInfluence(effectiveAltitude);
		// Only the active profile's influence aims at the altitude influence, and the other eases
		// back to 0, so during a switch both can be non-zero.
		float targetMountain = profile == BiomeSkyProfile.MOUNTAIN ? targetAltitude : 0.0F;
		float targetAlpine = profile == BiomeSkyProfile.FROZEN_ALPINE ? targetAltitude : 0.0F;
		this.currentMountainInfluence = smoothToward(this.currentMountainInfluence, targetMountain, elapsedSeconds);
		this.currentAlpineInfluence = smoothToward(this.currentAlpineInfluence, targetAlpine, elapsedSeconds);
		this.currentAltitudeInfluence = smoothToward(this.currentAltitudeInfluence, targetAltitude, elapsedSeconds);
		float mountainInfluence = this.currentMountainInfluence;
		float alpineInfluence = this.currentAlpineInfluence;

		// Each boost is a weighted sum of the two eased influences; with full alpine influence and
		// no mountain influence, starVisibilityBoost is 0.18.
		float starVisibilityBoost = mountainInfluence * BiomeSkyTuning.MOUNTAIN_STAR_VISIBILITY_BOOST
			+ alpineInfluence * BiomeSkyTuning.ALPINE_STAR_VISIBILITY_BOOST;
		float majorStarBoost = mountainInfluence * BiomeSkyTuning.MOUNTAIN_MAJOR_STAR_BOOST
			+ alpineInfluence * BiomeSkyTuning.ALPINE_MAJOR_STAR_BOOST;
		float faintStarBoost = mountainInfluence * BiomeSkyTuning.MOUNTAIN_FAINT_STAR_BOOST
			+ alpineInfluence * BiomeSkyTuning.ALPINE_FAINT_STAR_BOOST;
		float milkyWayBoost = mountainInfluence * BiomeSkyTuning.MOUNTAIN_MILKY_WAY_BOOST
			+ alpineInfluence * BiomeSkyTuning.ALPINE_MILKY_WAY_BOOST;
		float horizonClarity = mountainInfluence * BiomeSkyTuning.MOUNTAIN_HORIZON_CLARITY
			+ alpineInfluence * BiomeSkyTuning.ALPINE_HORIZON_CLARITY;
		// Weather and pollution scale only the variant blend: full pollution leaves 0.72 of it,
		// and weather visibility at or below 0.28 removes it.
		float weatherClarity = smoothstep(0.28F, 0.94F, state.weatherVisibility());
		float pollutionClarity = 1.0F - state.combinedPollution() * 0.28F;
		float detectedVariantBlend = (mountainInfluence * BiomeSkyTuning.MOUNTAIN_MILKY_WAY_VARIANT_BLEND
			+ alpineInfluence * BiomeSkyTuning.ALPINE_MILKY_WAY_VARIANT_BLEND) * weatherClarity * pollutionClarity;
		// A debug blend replaces the influence-based part but is still scaled by weather and
		// pollution.
		float milkyWayVariantBlend = Float.isNaN(this.debugMilkyWayBlend)
			? detectedVariantBlend
			: this.debugMilkyWayBlend * weatherClarity * pollutionClarity;

		// Reports the altitude without the ice spikes offset; the blend is clamped because
		// 0.62·mountain + 1.0·alpine can exceed 1 while one influence fades and the other rises.
		state.updateBiomeSky(
			profile,
			sampledAltitude,
			this.currentAltitudeInfluence,
			mountainInfluence,
			alpineInfluence,
			starVisibilityBoost,
			majorStarBoost,
			faintStarBoost,
			milkyWayBoost,
			clamp01(milkyWayVariantBlend),
			horizonClarity
		);
	}

	/**
	 * Drops detection and easing so the influences restart from 0, and pushes neutral values to
	 * state; debug overrides are kept.
	 */
	public void reset(SkyVisibilityState state) {
		this.sampledLevel = null;
		this.lastBiomeSampleTime = Long.MIN_VALUE;
		this.sampledQuartX = Integer.MIN_VALUE;
		this.sampledQuartY = Integer.MIN_VALUE;
		this.sampledQuartZ = Integer.MIN_VALUE;
		this.detectedProfile = BiomeSkyProfile.NORMAL;
		this.detectedIceSpikes = false;
		this.currentMountainInfluence = 0.0F;
		this.currentAlpineInfluence = 0.0F;
		this.currentAltitudeInfluence = 0.0F;
		state.updateBiomeSky(BiomeSkyProfile.NORMAL, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
	}

	public void setDebugProfile(BiomeSkyProfile profile) {
		this.debugProfile = profile;
	}

	/**
	 * Also clears sampledLevel, so the next frame looks up the biome at once instead of keeping
	 * the old detection.
	 */
	public void clearDebugProfile() {
		this.debugProfile = null;
		this.sampledLevel = null;
		this.lastBiomeSampleTime = Long.MIN_VALUE;
	}

	public void setDebugAltitude(float altitude) {
		this.debugAltitude = altitude;
	}

	public void clearDebugAltitude() {
		this.debugAltitude = Float.NaN;
	}

	/**
	 * Clamped to 0..1; a NaN argument passes through clamp01 as NaN and so acts like clearing.
	 */
	public void setDebugMilkyWayBlend(float blend) {
		this.debugMilkyWayBlend = clamp01(blend);
	}

	public void clearDebugMilkyWayBlend() {
		this.debugMilkyWayBlend = Float.NaN;
	}

	public boolean debugOverridesActive() {
		return this.debugProfile != null || !Float.isNaN(this.debugAltitude) || !Float.isNaN(this.debugMilkyWayBlend);
	}

	public void clearDebugOverrides() {
		clearDebugProfile();
		clearDebugAltitude();
		clearDebugMilkyWayBlend();
	}

	private void sampleBiome(ClientLevel level, Vec3 cameraPosition) {
		int blockX = (int)Math.floor(cameraPosition.x);
		int blockY = (int)Math.floor(cameraPosition.y);
		int blockZ = (int)Math.floor(cameraPosition.z);
		// The arithmetic shift floors toward negative infinity, so blocks -4..-1 share cell -1 and
		// blocks 0..3 share cell 0.
		int quartX = blockX >> 2;
		int quartY = blockY >> 2;
		int quartZ = blockZ >> 2;
		long gameTime = level.getGameTime();
		if (level == this.sampledLevel) {
			if (quartX == this.sampledQuartX && quartY == this.sampledQuartY && quartZ == this.sampledQuartZ) {
				return;
			}
			// Within the same level, a new cell is still skipped until 5 ticks have passed; if
			// game time went backwards, the lookup runs.
			if (gameTime >= this.lastBiomeSampleTime && gameTime - this.lastBiomeSampleTime < BIOME_SAMPLE_INTERVAL_TICKS) {
				return;
			}
		}

		this.samplePosition.set(blockX, blockY, blockZ);
		Holder<Biome> biome = level.getBiome(this.samplePosition);
		this.detectedIceSpikes = biome.is(Biomes.ICE_SPIKES);
		// Checks run in priority order: frozen peaks or ice spikes, then snowy slopes or grove at
		// Y 104 and above, then the mountain biomes. A slope below 104 falls through to the
		// mountain check.
		if (biome.is(Biomes.FROZEN_PEAKS)
			|| this.detectedIceSpikes) {
			this.detectedProfile = BiomeSkyProfile.FROZEN_ALPINE;
		} else if ((biome.is(Biomes.SNOWY_SLOPES) || biome.is(Biomes.GROVE))
			&& cameraPosition.y >= BiomeSkyTuning.HIGH_COLD_SLOPE_MIN_Y) {
			this.detectedProfile = BiomeSkyProfile.FROZEN_ALPINE;
		} else if (biome.is(Biomes.JAGGED_PEAKS) || biome.is(Biomes.STONY_PEAKS) || biome.is(BiomeTags.IS_MOUNTAIN)) {
			this.detectedProfile = BiomeSkyProfile.MOUNTAIN;
		} else {
			this.detectedProfile = BiomeSkyProfile.NORMAL;
		}
		// Recorded only after a real lookup, so the throttle measures time from the last lookup.
		this.sampledLevel = level;
		this.lastBiomeSampleTime = gameTime;
		this.sampledQuartX = quartX;
		this.sampledQuartY = quartY;
		this.sampledQuartZ = quartZ;
	}

	private static float altitudeInfluence(float altitude) {
		return smoothstep(BiomeSkyTuning.ALTITUDE_EFFECT_START, BiomeSkyTuning.ALTITUDE_EFFECT_FULL, altitude);
	}

	/**
	 * Exponential approach with blend = 1 − e^(−dt/τ), where τ is 2.4 s rising and 3.8 s falling.
	 * A rising dt of 0.05 s gives about 0.021, and after τ seconds about 63% of the gap is closed.
	 * blend stays below 1, so there is no overshoot, and zero or negative dt leaves the value
	 * unchanged.
	 */
	private static float smoothToward(float current, float target, double elapsedSeconds) {
		if (elapsedSeconds <= 0.0 || current == target) {
			return current;
		}

		double timeConstant = target > current
			? BiomeSkyTuning.PROFILE_ENTER_TIME_SECONDS
			: BiomeSkyTuning.PROFILE_LEAVE_TIME_SECONDS;
		float blend = (float)(1.0 - Math.exp(-elapsedSeconds / timeConstant));
		return current + (target - current) * blend;
	}

	/**
	 * Applies the curve 3t² − 2t³ to t clamped to 0..1, and edge0 must differ from edge1; for
	 * edges 72 and 156, value 114 gives t = 0.5 and result 0.5.
	 */
	private static float smoothstep(float edge0, float edge1, float value) {
		float amount = clamp01((value - edge0) / (edge1 - edge0));
		return amount * amount * (3.0F - 2.0F * amount);
	}

	private static float clamp01(float value) {
		return Math.max(0.0F, Math.min(1.0F, value));
	}
}
