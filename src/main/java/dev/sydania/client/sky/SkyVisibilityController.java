/*
 * Runs one client-side controller that, once per frame, turns vanilla star and rain brightness,
 * the star angle, the moon phase and nearby block light into the shared SkyVisibilityState, then
 * passes that state to BiomeSkyController. Light is resampled through LightPollutionSampler only
 * when the level changes, the camera jumps 48 blocks or more, or a tick interval passes. Between
 * samples the values ease toward the latest target with exponential smoothing based on frame time.
 * Outside the overworld, or without a level or camera, the state is set to inactive neutral
 * values. resetForLevelChange clears sampling and smoothing so the next frame starts fresh.
 */
package dev.sydania.client.sky;

import dev.sydania.SydaNiaClient;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.debug.DebugScreenEntryStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.MoonPhase;
import net.minecraft.world.phys.Vec3;

public final class SkyVisibilityController {
    private static final long TIME_ORIGIN_NANOS = System.nanoTime();
    private static final int NIGHT_SAMPLE_INTERVAL_TICKS = 30;
    private static final int DAY_SAMPLE_INTERVAL_TICKS = 100;
    private static final double TELEPORT_DISTANCE_SQUARED = 48.0D * 48.0D;

    private static final float LOCAL_EFFECT_STRENGTH = 0.42F;
    private static final float REGIONAL_EFFECT_STRENGTH = 0.90F;

    // Pollution should react quickly but animate like a living visibility field,
    // not like a block update. Rise gently toward heavier pollution and recover
    // more slowly so stars fade out rather than pop back onto the screen.
    private static final double POLLUTION_RISE_TIME_SECONDS = 0.85D;
    private static final double DARKNESS_RECOVERY_TIME_SECONDS = 2.80D;

    private static final SkyVisibilityController INSTANCE = new SkyVisibilityController();

    private final LightPollutionSampler sampler = new LightPollutionSampler();
    private final SkyVisibilityState state = new SkyVisibilityState();

    private ClientLevel sampledLevel;
    private long lastSampleGameTime = Long.MIN_VALUE;
    private long lastFrameNanos;

    private int lastSampleX;
    private int lastSampleY;
    private int lastSampleZ;

    private float targetLocalExposure;
    private float targetRegionalPollution;
    private float currentLocalExposure;
    private float currentRegionalPollution;
    private boolean hasSample;
    private boolean developmentOverlayInitialized;

    private SkyVisibilityController() {
        // Outside a development environment the flag starts true, so initializeDevelopmentOverlay
        // never forces the debug entry into the overlay.
        this.developmentOverlayInitialized = !FabricLoader.getInstance().isDevelopmentEnvironment();
    }

    public static SkyVisibilityController instance() {
        return INSTANCE;
    }

    public SkyVisibilityState state() {
        return this.state;
    }

    public void resetForLevelChange() {
        long now = System.nanoTime();
        this.sampledLevel = null;
        this.lastSampleGameTime = Long.MIN_VALUE;
        this.lastFrameNanos = now;
        this.targetLocalExposure = 0.0F;
        this.targetRegionalPollution = 0.0F;
        this.currentLocalExposure = 0.0F;
        this.currentRegionalPollution = 0.0F;
        this.hasSample = false;
        // Writes zero pollution, full weather visibility, a zero star angle (sin 0, cos 1) and
        // inactive. lastFrameNanos is set to now so the next frame's elapsed time is measured from
        // this reset.
        this.state.update(0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, (now - TIME_ORIGIN_NANOS) * 1.0e-9F, 0.0F, 1.0F, false);
        BiomeSkyController.instance().reset(this.state);
    }

    public void updateFrame(float vanillaStarBrightness, float vanillaRainBrightness, float starAngle, MoonPhase moonPhase) {
        Minecraft minecraft = Minecraft.getInstance();
        initializeDevelopmentOverlay(minecraft);

        ClientLevel level = minecraft.level;
        long now = System.nanoTime();
        float renderTimeSeconds = (now - TIME_ORIGIN_NANOS) * 1.0e-9F;
        boolean active = level != null
                && Level.OVERWORLD.equals(level.dimension())
                && minecraft.gameRenderer.mainCamera() != null;

        if (!active) {
            this.sampledLevel = null;
            this.hasSample = false;
            this.lastFrameNanos = now;
            this.state.update(0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, renderTimeSeconds, 0.0F, 1.0F, false);
            BiomeSkyController.instance().reset(this.state);
            return;
        }

        // A star brightness of 0.25 gives a night factor of 0.5; anything from 0.5 up gives 1.
        float nightFactor = clamp01(vanillaStarBrightness * 2.0F);
        Vec3 cameraPosition = minecraft.gameRenderer.mainCamera().position();
        int cameraX = Mth.floor(cameraPosition.x);
        int cameraY = Mth.floor(cameraPosition.y);
        int cameraZ = Mth.floor(cameraPosition.z);
        updatePollutionTarget(level, cameraX, cameraY, cameraZ, nightFactor);

        // A zero lastFrameNanos, the field's default before any frame, yields no smoothing step.
        // Gaps are capped at 0.1 s, so a long stall moves the values by only one 0.1 s step.
        double elapsedSeconds = this.lastFrameNanos == 0L
                ? 0.0D
                : Math.min(0.10D, (now - this.lastFrameNanos) * 1.0e-9D);
        this.lastFrameNanos = now;

        this.currentLocalExposure = smoothToward(this.currentLocalExposure, this.targetLocalExposure, elapsedSeconds);
        this.currentRegionalPollution = smoothToward(this.currentRegionalPollution, this.targetRegionalPollution, elapsedSeconds);
        float combinedPollution = combinePollution(this.currentLocalExposure, this.currentRegionalPollution);
        float moonWash = moonWash(moonPhase);
        float rain = 1.0F - clamp01(vanillaRainBrightness);
        float thunder = clamp01(level.getThunderLevel(1.0F));
        // Full rain leaves 0.18 visibility, and full thunder on top multiplies that by 0.2, giving
        // about 0.036.
        float rainVisibility = 1.0F - 0.82F * (float) Math.pow(rain, 0.85);
        float weatherVisibility = clamp01(rainVisibility * (1.0F - 0.80F * thunder));

        this.state.update(
                this.currentLocalExposure,
                this.currentRegionalPollution,
                combinedPollution,
                moonWash,
                weatherVisibility,
                nightFactor,
                renderTimeSeconds,
                (float) Math.sin(starAngle),
                (float) Math.cos(starAngle),
                true
        );
        // BiomeSkyController receives the state only after this frame's values have been written
        // into it.
        BiomeSkyController.instance().updateFrame(level, cameraPosition, elapsedSeconds, this.state);
    }

    private void initializeDevelopmentOverlay(Minecraft minecraft) {
        // Runs once the client's debug entries exist; after the status is set, the flag blocks
        // further calls.
        if (this.developmentOverlayInitialized || minecraft.debugEntries == null) return;
        minecraft.debugEntries.setStatus(SydaNiaClient.SKY_VISIBILITY_DEBUG, DebugScreenEntryStatus.IN_OVERLAY);
        this.developmentOverlayInitialized = true;
    }

    private void updatePollutionTarget(ClientLevel level, int x, int y, int z, float nightFactor) {
        long gameTime = level.getGameTime();
        boolean levelChanged = level != this.sampledLevel;
        double movementSquared = distanceSquared(x, y, z, this.lastSampleX, this.lastSampleY, this.lastSampleZ);
        // Movement is measured against the last sample coordinates even before a sample exists. It
        // only counts as a teleport once hasSample is set, at 48 blocks or more (2304 squared).
        boolean teleported = this.hasSample && movementSquared >= TELEPORT_DISTANCE_SQUARED;
        // Sampling runs every 30 game ticks while the night factor is above 0.08 and every 100
        // ticks otherwise. A game time lower than the last sample also forces a resample. The
        // subtraction is reached only once a sample exists, so the Long.MIN_VALUE start value is
        // never subtracted.
        int interval = nightFactor > 0.08F ? NIGHT_SAMPLE_INTERVAL_TICKS : DAY_SAMPLE_INTERVAL_TICKS;
        boolean intervalElapsed = !this.hasSample
                || gameTime < this.lastSampleGameTime
                || gameTime - this.lastSampleGameTime >= interval;

        if (!levelChanged && !teleported && !intervalElapsed) return;

        LightPollutionSampler.Sample sample = this.sampler.sample(level, x, y, z);
        this.targetLocalExposure = sample.localExposure();
        this.targetRegionalPollution = sample.regionalPollution();
        this.sampledLevel = level;
        this.lastSampleGameTime = gameTime;
        this.lastSampleX = x;
        this.lastSampleY = y;
        this.lastSampleZ = z;
        if (!this.hasSample || levelChanged) {
            /*
             * A first sample or a fresh level establishes the field
             * directly. Smoothing is only useful after there is a
             * baseline to smooth from.
             */
            this.currentLocalExposure = this.targetLocalExposure;
            this.currentRegionalPollution = this.targetRegionalPollution;
        }
        this.hasSample = true;
    }

    private static float combinePollution(float localExposure, float regionalPollution) {
        float localEffect = clamp01(localExposure * LOCAL_EFFECT_STRENGTH);
        float regionalEffect = clamp01(regionalPollution * REGIONAL_EFFECT_STRENGTH);
        // Stacks the two effects like filters: local 1.0 gives 0.42 and regional 0.5 gives 0.45,
        // so the result is 1 - 0.58 × 0.55 ≈ 0.68, never below either effect.
        return clamp01(1.0F - (1.0F - localEffect) * (1.0F - regionalEffect));
    }

    private static float moonWash(MoonPhase moonPhase) {
        // Each phase index adds a quarter of π: index 0 gives 1, indices 2 and 6 give 0.5, and
        // index 4 gives 0.
        float phaseAngle = moonPhase.index() * ((float) Math.PI * 0.25F);
        return clamp01(0.5F + 0.5F * (float) Math.cos(phaseAngle));
    }

    /**
     * Approaches the target exponentially, using the rise constant when the target is higher and
     * the slower recovery constant otherwise. A 0.1 s frame closes about 11% of the gap when
     * rising and about 3.5% when recovering.
     */
    private static float smoothToward(float current, float target, double elapsedSeconds) {
        if (elapsedSeconds <= 0.0D || current == target) return current;
        double timeConstant = target > current ? POLLUTION_RISE_TIME_SECONDS : DARKNESS_RECOVERY_TIME_SECONDS;
        float blend = (float) (1.0D - Math.exp(-elapsedSeconds / timeConstant));
        return current + (target - current) * blend;
    }

    private static double distanceSquared(int x, int y, int z, int otherX, int otherY, int otherZ) {
        double dx = x - otherX;
        double dy = y - otherY;
        double dz = z - otherZ;
        return dx * dx + dy * dy + dz * dz;
    }

    private static float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }
}
