/*
 * Holds one shared set of per-frame sky values, which same-package code writes and any code reads
 * through getters. update sets the pollution, moon, weather, night, time and star-angle values
 * together. updateBiomeSky sets the biome-derived values separately, so each call leaves the other
 * group as it was.
 */
package dev.sydania.client.sky;

/*
 * Mutable per-frame sky visibility values: light pollution, moonlight, weather,
 * and the biome sky adjustments derived from them.
 */
public final class SkyVisibilityState {
    private float localExposure;
    private float regionalPollution;
    private float combinedPollution;
    private float moonWash;
    /**
     * Starts at 1 so the state reads as clear weather before the first update.
     */
    private float weatherVisibility = 1.0F;
    private float nightFactor;
    private float renderTimeSeconds;
    private float starAngleSin;
    /**
     * Sine 0 and cosine 1 describe a zero star angle until the first update.
     */
    private float starAngleCos = 1.0F;
    /**
     * The biome fields keep these defaults until updateBiomeSky is first called; update never
     * changes them.
     */
    private BiomeSkyProfile biomeSkyProfile = BiomeSkyProfile.NORMAL;
    private float sampledAltitude;
    private float altitudeInfluence;
    private float mountainInfluence;
    private float frozenAlpineInfluence;
    private float starVisibilityBoost;
    private float majorStarBoost;
    private float faintStarBoost;
    private float milkyWayVisibilityBoost;
    private float alpineMilkyWayBlend;
    private float horizonClarity;
    /**
     * Stays false until update passes true; SkyVisibilityController passes false whenever its
     * frame is inactive and after a level reset.
     */
    private boolean active;

    /**
     * Package-private, so only same-package code such as SkyVisibilityController can write these
     * values. Every field in this group is overwritten, so callers must supply all ten values.
     */
    void update(
            float localExposure,
            float regionalPollution,
            float combinedPollution,
            float moonWash,
            float weatherVisibility,
            float nightFactor,
            float renderTimeSeconds,
            float starAngleSin,
            float starAngleCos,
            boolean active
    ) {
        this.localExposure = localExposure;
        this.regionalPollution = regionalPollution;
        this.combinedPollution = combinedPollution;
        this.moonWash = moonWash;
        this.weatherVisibility = weatherVisibility;
        this.nightFactor = nightFactor;
        this.renderTimeSeconds = renderTimeSeconds;
        this.starAngleSin = starAngleSin;
        this.starAngleCos = starAngleCos;
        this.active = active;
    }

    /**
     * Overwrites all eleven biome fields at once; this class does not check or clamp any of them.
     */
    void updateBiomeSky(
            BiomeSkyProfile biomeSkyProfile,
            float sampledAltitude,
            float altitudeInfluence,
            float mountainInfluence,
            float frozenAlpineInfluence,
            float starVisibilityBoost,
            float majorStarBoost,
            float faintStarBoost,
            float milkyWayVisibilityBoost,
            float alpineMilkyWayBlend,
            float horizonClarity
    ) {
        this.biomeSkyProfile = biomeSkyProfile;
        this.sampledAltitude = sampledAltitude;
        this.altitudeInfluence = altitudeInfluence;
        this.mountainInfluence = mountainInfluence;
        this.frozenAlpineInfluence = frozenAlpineInfluence;
        this.starVisibilityBoost = starVisibilityBoost;
        this.majorStarBoost = majorStarBoost;
        this.faintStarBoost = faintStarBoost;
        this.milkyWayVisibilityBoost = milkyWayVisibilityBoost;
        this.alpineMilkyWayBlend = alpineMilkyWayBlend;
        this.horizonClarity = horizonClarity;
    }

    public float localExposure() {
        return this.localExposure;
    }

    public float regionalPollution() {
        return this.regionalPollution;
    }

    public float combinedPollution() {
        return this.combinedPollution;
    }

    public float moonWash() {
        return this.moonWash;
    }

    public float weatherVisibility() {
        return this.weatherVisibility;
    }

    public float nightFactor() {
        return this.nightFactor;
    }

    public float renderTimeSeconds() {
        return this.renderTimeSeconds;
    }

    public float starAngleSin() {
        return this.starAngleSin;
    }

    public float starAngleCos() {
        return this.starAngleCos;
    }

    public boolean active() {
        return this.active;
    }

    public BiomeSkyProfile biomeSkyProfile() {
        return this.biomeSkyProfile;
    }

    public float sampledAltitude() {
        return this.sampledAltitude;
    }

    public float altitudeInfluence() {
        return this.altitudeInfluence;
    }

    public float mountainInfluence() {
        return this.mountainInfluence;
    }

    public float frozenAlpineInfluence() {
        return this.frozenAlpineInfluence;
    }

    public float starVisibilityBoost() {
        return this.starVisibilityBoost;
    }

    public float majorStarBoost() {
        return this.majorStarBoost;
    }

    public float faintStarBoost() {
        return this.faintStarBoost;
    }

    public float milkyWayVisibilityBoost() {
        return this.milkyWayVisibilityBoost;
    }

    public float alpineMilkyWayBlend() {
        return this.alpineMilkyWayBlend;
    }

    public float horizonClarity() {
        return this.horizonClarity;
    }

    /**
     * Compares the frozen-alpine influence against a shared threshold, and a value equal to the
     * threshold counts as allowed.
     */
    public boolean allowsPrismaticMeteors() {
        return this.frozenAlpineInfluence >= BiomeSkyTuning.PRISMATIC_MIN_ALPINE_INFLUENCE;
    }

    /**
     * Requires the active flag and both night factor and weather visibility above 0.0001, so a
     * night factor of 0.00005 still counts as hidden.
     */
    public boolean isVisible() {
        return this.active && this.nightFactor > 0.0001F && this.weatherVisibility > 0.0001F;
    }
}
