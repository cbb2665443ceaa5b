/*
 * Constant inputs for the biome sky controller: altitude thresholds in block Y, per-profile
 * multipliers that scale the eased influences, and easing time constants in seconds.
 */
package dev.sydania.client.sky;

/**
 * Shared tuning values for the mountain and alpine sky profiles.
 */
public final class BiomeSkyTuning {
	/**
	 * Altitude influence ramps smoothly from 0 at Y 72 to 1 at Y 156, reaching 0.5 at Y 114.
	 */
	public static final float ALTITUDE_EFFECT_START = 72.0F;
	public static final float ALTITUDE_EFFECT_FULL = 156.0F;
	public static final float ICE_SPIKES_ALTITUDE_OFFSET = 28.0F;
	public static final float HIGH_COLD_SLOPE_MIN_Y = 104.0F;

	public static final float MOUNTAIN_STAR_VISIBILITY_BOOST = 0.10F;
	public static final float MOUNTAIN_MAJOR_STAR_BOOST = 0.07F;
	public static final float MOUNTAIN_FAINT_STAR_BOOST = 0.12F;
	public static final float MOUNTAIN_MILKY_WAY_BOOST = 2.0F;
	public static final float MOUNTAIN_MILKY_WAY_VARIANT_BLEND = 0.62F;
	public static final float MOUNTAIN_HORIZON_CLARITY = 0.055F;

	public static final float ALPINE_STAR_VISIBILITY_BOOST = 0.18F;
	public static final float ALPINE_MAJOR_STAR_BOOST = 0.17F;
	public static final float ALPINE_FAINT_STAR_BOOST = 0.20F;
	public static final float ALPINE_MILKY_WAY_BOOST = 2.0F;
	public static final float ALPINE_MILKY_WAY_VARIANT_BLEND = 1.0F;
	public static final float ALPINE_HORIZON_CLARITY = 0.095F;

	/**
	 * Time constants for rising and falling influence; after one constant, about 63% of the
	 * remaining gap is closed.
	 */
	public static final double PROFILE_ENTER_TIME_SECONDS = 2.4;
	public static final double PROFILE_LEAVE_TIME_SECONDS = 3.8;
	public static final float PRISMATIC_SINGLE_CHANCE = 0.16F;
	public static final float PRISMATIC_SHOWER_CHANCE = 0.50F;
	public static final float PRISMATIC_MIN_ALPINE_INFLUENCE = 0.20F;

	private BiomeSkyTuning() {
	}
}
