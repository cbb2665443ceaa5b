/*
 * Schedules and animates client-only aurora events for the level currently loaded. Each tick takes
 * a sky visibility state and resets everything when the sky is inactive or the level changes. It
 * then advances any running event and makes one roll per night for a global aurora, or for a polar
 * one when the camera is in a cold biome, starting it after a random delay. All randomness comes
 * from one fixed-seed generator on the singleton, so draws continue one sequence across worlds.
 * Getters feed the renderer, and the debug setters override phase, activity, curtains, speed and
 * brightness until resetForLevelChange clears them.
 */
package dev.sydania.client.aurora;

import dev.sydania.client.sky.SkyVisibilityState;

import java.util.SplittableRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;

/**
 * Client-only, non-persistent Aurora event controller.
 */
public final class AuroraController {
	/**
	 * No reset method reseeds the generator, so the sequence of draws keeps running across level
	 * changes.
	 */
	private static final long RANDOM_SEED = 5786926790170791762L;
	/**
	 * At 20 ticks per second this re-samples the biome about every two seconds.
	 */
	private static final long BIOME_SAMPLE_INTERVAL_TICKS = 40L;
	private static final float TWO_PI = (float) (Math.PI * 2.0D);
	private static final AuroraController INSTANCE = new AuroraController();

	private final SplittableRandom random = new SplittableRandom(RANDOM_SEED);
	/**
	 * When the client's level differs from this one, tick drops all schedule and event state.
	 */
	private ClientLevel observedLevel;
	private AuroraType type = AuroraType.POLAR;
	private AuroraType scheduledType;
	/**
	 * Positive infinity means nothing is scheduled, because the check now >= scheduledStart can
	 * never pass.
	 */
	private float scheduledStart = Float.POSITIVE_INFINITY;
	private float startTime;
	private float duration;
	private float progress;
	private float activity;
	private float headingSin;
	/**
	 * The heading is stored as its sine and cosine, and a cosine of 1 corresponds to a heading of
	 * 0.
	 */
	private float headingCos = 1.0F;
	private float eventSeed;
	/**
	 * This factor multiplies activity() and eases toward the target, so a polar aurora fades
	 * rather than snapping off when the camera leaves cold biomes.
	 */
	private float polarBiomeVisibility = 1.0F;
	private float targetPolarBiomeVisibility = 1.0F;
	private float lastTickTime;
	/**
	 * Long.MIN_VALUE forces the next update to sample the biome right away.
	 */
	private long lastBiomeSampleTime = Long.MIN_VALUE;
	private int intensity;
	private int curtainCount;
	private int scheduledIntensity;
	private boolean corona;
	private boolean active;
	/**
	 * This flag keeps the roll to one per night and is cleared only once nightFactor drops below
	 * 0.16.
	 */
	private boolean currentNightConsidered;
	private boolean debugEvent;
	/**
	 * A negative debug value means no override, and the same holds for debugPhase.
	 */
	private float debugActivity = -1.0F;
	private float debugPhase = -1.0F;
	private int debugCurtainCount;
	private float debugAnimationSpeed = 1.0F;
	private float debugBrightness = 1.0F;

	private AuroraController() {
	}

	public static AuroraController instance() {
		return INSTANCE;
	}

	/**
	 * Change detection runs before the delta is computed so a new level starts clean. The running
	 * event updates before the schedule, so an event that ends this tick frees the slot for a
	 * pending one.
	 */
	public void tick(SkyVisibilityState visibility) {
		float now = visibility.renderTimeSeconds();
		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel level = minecraft.level;
		if (!visibility.active() || level == null) {
			resetForWorldChange(null);
			lastTickTime = now;
			return;
		}
		if (level != observedLevel) {
			resetForWorldChange(level);
		}

		// The delta is 0 on the first tick and otherwise clamped to the range 0 to 0.1 s, so a 5 s
		// stall advances the biome fade by only 0.1 s.
		float deltaTime = lastTickTime == 0.0F ? 0.0F : Math.min(0.1F, Math.max(0.0F, now - lastTickTime));
		lastTickTime = now;

		if (active) {
			updateActiveEvent(level, visibility, now, deltaTime);
		}
		updateNaturalSchedule(level, visibility, now);
	}

	private void updateActiveEvent(ClientLevel level, SkyVisibilityState visibility, float now, float deltaTime) {
		// Progress is elapsed time over duration, so 150 s into a 300 s event gives 0.5. The
		// unclamped value is kept for the end test below.
		float rawProgress = debugEvent && debugPhase >= 0.0F ? debugPhase : (now - startTime) / duration;
		progress = clamp01(rawProgress);
		activity = debugEvent && debugActivity >= 0.0F ? debugActivity : activityCurve(intensity, progress);
		if (type == AuroraType.POLAR) {
			// Polar auroras fade out smoothly outside cold biomes; the biome is re-sampled periodically.
			long gameTime = level.getGameTime();
			// The biome is sampled on first use, when game time has gone backwards, or once 40
			// ticks have passed.
			if (lastBiomeSampleTime == Long.MIN_VALUE || gameTime < lastBiomeSampleTime
					|| gameTime - lastBiomeSampleTime >= BIOME_SAMPLE_INTERVAL_TICKS) {
				targetPolarBiomeVisibility = isColdAtCamera(level) ? 1.0F : 0.0F;
				lastBiomeSampleTime = gameTime;
			}
			// This is exponential easing with a 2.5 s time constant. A 0.05 s delta gives blend ≈
			// 0.0198, which closes about 2% of the remaining gap.
			float blend = 1.0F - (float) Math.exp(-deltaTime / 2.5F);
			polarBiomeVisibility += (targetPolarBiomeVisibility - polarBiomeVisibility) * blend;
		} else {
			polarBiomeVisibility = 1.0F;
		}
		// Debug events never end here and stop only through stopDebugEvent or a reset.
		if (!debugEvent && (rawProgress >= 1.0F || visibility.nightFactor() < AuroraTuning.EVENT_END_NIGHT)) {
			finishEvent();
		}
	}

	private void updateNaturalSchedule(ClientLevel level, SkyVisibilityState visibility, float now) {
		// Falling below 0.16 counts as the end of the night, so any pending event is dropped and
		// the next night may roll again.
		if (visibility.nightFactor() < 0.16F) {
			currentNightConsidered = false;
			scheduledStart = Float.POSITIVE_INFINITY;
			scheduledType = null;
			return;
		}
		if (visibility.nightFactor() >= AuroraTuning.MINIMUM_START_NIGHT && !currentNightConsidered) {
			currentNightConsidered = true;
			chooseNightEvent(level, now);
		}
		// A due event waits, still pending, until nothing is active and both night and weather
		// clear their thresholds, or until the night ends.
		if (!active && scheduledType != null && now >= scheduledStart
				&& visibility.nightFactor() >= AuroraTuning.MINIMUM_START_NIGHT
				&& visibility.weatherVisibility() >= AuroraTuning.MINIMUM_START_WEATHER) {
			startEvent(visibility, scheduledType, scheduledIntensity, false);
			scheduledType = null;
			scheduledStart = Float.POSITIVE_INFINITY;
		}
	}

	/**
	 * The global roll comes first and the cold-biome polar roll happens only if it fails, so the
	 * number of draws varies. A scheduled event starts 25 to 135 s later.
	 */
	private void chooseNightEvent(ClientLevel level, float now) {
		if (random.nextFloat() < AuroraTuning.GLOBAL_CHANCE_PER_NIGHT) {
			scheduledType = AuroraType.GLOBAL;
			scheduledIntensity = randomGlobalIntensity();
		} else if (isColdAtCamera(level) && random.nextFloat() < AuroraTuning.POLAR_CHANCE_PER_COLD_NIGHT) {
			scheduledType = AuroraType.POLAR;
			scheduledIntensity = randomPolarIntensity();
		} else {
			scheduledType = null;
			return;
		}
		scheduledStart = now + randomRange(25.0F, 135.0F);
	}

	/**
	 * Intensity is clamped to the range 1 to 3, so 7 becomes 3. The phase is pinned at 0.52 until
	 * setDebugPhase changes it. The method returns false without starting anything when the sky is
	 * inactive.
	 */
	public boolean startDebugEvent(SkyVisibilityState visibility, AuroraType requestedType, int requestedIntensity) {
		if (!visibility.active()) {
			return false;
		}
		startEvent(visibility, requestedType, clampIntensity(requestedIntensity), true);
		debugPhase = 0.52F;
		progress = debugPhase;
		activity = debugActivity >= 0.0F ? debugActivity : activityCurve(intensity, progress);
		return true;
	}

	private void startEvent(SkyVisibilityState visibility, AuroraType selectedType, int selectedIntensity, boolean debug) {
		type = selectedType;
		intensity = selectedIntensity;
		debugEvent = debug;
		active = true;
		startTime = visibility.renderTimeSeconds();
		duration = durationFor(selectedIntensity);
		progress = 0.0F;
		activity = 0.0F;
		eventSeed = random.nextFloat() * 4096.0F;
		// A polar heading is π ± 0.42 rad, while a global heading can face any direction.
		float heading = selectedType == AuroraType.POLAR
				? (float) Math.PI + randomRange(-0.42F, 0.42F)
				: randomRange(0.0F, TWO_PI);
		headingSin = (float) Math.sin(heading);
		headingCos = (float) Math.cos(heading);
		curtainCount = randomCurtainCount(selectedType, selectedIntensity);
		// A corona is possible only at intensity 3, with an 18% chance for global events and 12%
		// for polar ones.
		corona = selectedIntensity == 3
				&& random.nextFloat() < (selectedType == AuroraType.GLOBAL ? 0.18F : 0.12F);
		// A new event starts fully visible, and the forced biome sample on the next update may
		// then begin fading it out.
		polarBiomeVisibility = 1.0F;
		targetPolarBiomeVisibility = 1.0F;
		lastBiomeSampleTime = Long.MIN_VALUE;
	}

	public void stopDebugEvent() {
		finishEvent();
	}

	/**
	 * Clears any running or scheduled event and the debug tuning when the client level changes.
	 */
	public void resetForLevelChange() {
		resetForWorldChange(null);
		resetDebugTuning();
	}

	/**
	 * Type, heading, seed and corona are left as they were, but intensity() reports 0 once the
	 * event is inactive.
	 */
	private void finishEvent() {
		active = false;
		debugEvent = false;
		intensity = 0;
		curtainCount = 0;
		activity = 0.0F;
		progress = 0.0F;
	}

	/**
	 * Debug tuning survives this reset, and only resetForLevelChange clears it as well.
	 */
	private void resetForWorldChange(ClientLevel level) {
		finishEvent();
		observedLevel = level;
		scheduledType = null;
		scheduledStart = Float.POSITIVE_INFINITY;
		currentNightConsidered = false;
		lastBiomeSampleTime = Long.MIN_VALUE;
	}

	/**
	 * The result is false when there is no camera. Otherwise any one of these tests counts as
	 * cold: low base temperature, snow at the camera position, or membership in one of the four
	 * cold-variant spawn tags.
	 */
	private static boolean isColdAtCamera(ClientLevel level) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.gameRenderer.mainCamera() == null) {
			return false;
		}
		BlockPos position = BlockPos.containing(minecraft.gameRenderer.mainCamera().position());
		Holder<Biome> holder = level.getBiome(position);
		Biome biome = holder.value();
		return biome.getBaseTemperature() <= AuroraTuning.COLD_BASE_TEMPERATURE
				|| biome.coldEnoughToSnow(position, level.getSeaLevel())
				|| holder.is(BiomeTags.SPAWNS_COLD_VARIANT_FROGS)
				|| holder.is(BiomeTags.SPAWNS_COLD_VARIANT_FARM_ANIMALS)
				|| holder.is(BiomeTags.SPAWNS_WHITE_RABBITS)
				|| holder.is(BiomeTags.SPAWNS_SNOW_FOXES);
	}

	/**
	 * Each intensity uses a fade-in and fade-out envelope around its own body shape. For intensity
	 * 2 at progress 0.5, fadeIn, fadeOut and activeLift all equal 1, so the activity is 1.0.
	 */
	private static float activityCurve(int intensity, float progress) {
		if (intensity == 1) {
			float fadeIn = smoothstep(0.0F, 0.18F, progress);
			float fadeOut = 1.0F - smoothstep(0.78F, 1.0F, progress);
			return fadeIn * fadeOut * (0.82F + 0.08F * (float) Math.sin(progress * 18.0F));
		}
		if (intensity == 2) {
			float fadeIn = smoothstep(0.0F, 0.14F, progress);
			float fadeOut = 1.0F - smoothstep(0.78F, 1.0F, progress);
			float activeLift = smoothstep(0.18F, 0.42F, progress) * (1.0F - smoothstep(0.64F, 0.84F, progress));
			return fadeIn * fadeOut * (0.66F + 0.34F * activeLift);
		}
		float fadeIn = smoothstep(0.0F, 0.12F, progress);
		float fadeOut = 1.0F - smoothstep(0.86F, 1.0F, progress);
		float stormPeak = smoothstep(0.22F, 0.43F, progress) * (1.0F - smoothstep(0.66F, 0.82F, progress));
		float diffusePhase = smoothstep(0.70F, 0.82F, progress);
		return fadeIn * fadeOut * (0.58F + 0.42F * stormPeak - 0.12F * diffusePhase);
	}

	/**
	 * The polar odds are 62% for intensity 1, 30% for intensity 2 and 8% for intensity 3.
	 */
	private int randomPolarIntensity() {
		float roll = random.nextFloat();
		return roll < 0.62F ? 1 : roll < 0.92F ? 2 : 3;
	}

	/**
	 * The global odds are 12% for intensity 1, 34% for intensity 2 and 54% for intensity 3.
	 */
	private int randomGlobalIntensity() {
		float roll = random.nextFloat();
		return roll < 0.12F ? 1 : roll < 0.46F ? 2 : 3;
	}

	/**
	 * Intensity 1 gives one curtain and intensity 2 gives two to four. Intensity 3 gives four to
	 * six for polar events and four to seven for global ones.
	 */
	private int randomCurtainCount(AuroraType selectedType, int selectedIntensity) {
		if (selectedIntensity == 1) {
			return 1;
		}
		if (selectedIntensity == 2) {
			return 2 + random.nextInt(3);
		}
		return 4 + random.nextInt(selectedType == AuroraType.GLOBAL ? 4 : 3);
	}

	/**
	 * The durations are in seconds of render time and lengthen with intensity.
	 */
	private float durationFor(int selectedIntensity) {
		return switch (selectedIntensity) {
			case 1 -> randomRange(240.0F, 390.0F);
			case 2 -> randomRange(330.0F, 510.0F);
			default -> randomRange(420.0F, 660.0F);
		};
	}

	private float randomRange(float minimum, float maximum) {
		return minimum + (maximum - minimum) * random.nextFloat();
	}

	private static int clampIntensity(int value) {
		return Math.max(1, Math.min(3, value));
	}

	private static float clamp01(float value) {
		return Math.max(0.0F, Math.min(1.0F, value));
	}

	/**
	 * This is Hermite smoothstep and needs distinct edges. For example, edges 0 and 0.18 at a
	 * value of 0.09 give 0.5.
	 */
	private static float smoothstep(float edge0, float edge1, float value) {
		float amount = clamp01((value - edge0) / (edge1 - edge0));
		return amount * amount * (3.0F - 2.0F * amount);
	}

	public boolean eventActive() {
		return active;
	}

	public AuroraType type() {
		return type;
	}

	public int intensity() {
		return active ? intensity : 0;
	}

	public int curtainCount() {
		// The curtain override applies only while a debug event runs.
		return debugEvent && debugCurtainCount > 0 ? debugCurtainCount : curtainCount;
	}

	public float activity() {
		return activity * polarBiomeVisibility;
	}

	public float progress() {
		return progress;
	}

	public float headingSin() {
		return headingSin;
	}

	public float headingCos() {
		return headingCos;
	}

	public float eventSeed() {
		return eventSeed;
	}

	public boolean corona() {
		return corona;
	}

	public float animationSpeed() {
		// The debug speed and brightness multipliers apply only during a debug event.
		return AuroraTuning.BASE_ANIMATION_SPEED * (debugEvent ? debugAnimationSpeed : 1.0F);
	}

	public float brightness() {
		return AuroraTuning.BASE_BRIGHTNESS * (debugEvent ? debugBrightness : 1.0F);
	}

	public boolean debugEvent() {
		return debugEvent;
	}

	public boolean debugOverridesActive() {
		// This is true when any override differs from its neutral value, even with no event
		// running.
		return debugEvent
				|| debugActivity >= 0.0F
				|| debugPhase >= 0.0F
				|| debugCurtainCount != 0
				|| debugAnimationSpeed != 1.0F
				|| debugBrightness != 1.0F;
	}

	public void setDebugActivity(float value) {
		// Any negative value clears the override back to the -1 sentinel.
		debugActivity = value < 0.0F ? -1.0F : clamp01(value);
	}

	public void setDebugPhase(float value) {
		debugPhase = value < 0.0F ? -1.0F : clamp01(value);
	}

	public void setDebugCurtainCount(int value) {
		debugCurtainCount = Math.max(0, Math.min(AuroraTuning.MAX_CURTAINS, value));
	}

	public void setDebugAnimationSpeed(float value) {
		debugAnimationSpeed = Math.max(0.05F, Math.min(4.0F, value));
	}

	public void setDebugBrightness(float value) {
		debugBrightness = Math.max(0.05F, Math.min(2.0F, value));
	}

	public void setDebugCorona(boolean value) {
		// A corona is kept only at intensity 3, so enabling it at a lower intensity, or after
		// finishEvent sets intensity to 0, leaves it false.
		corona = value && intensity == 3;
	}

	public void resetDebugTuning() {
		debugActivity = -1.0F;
		debugPhase = -1.0F;
		debugCurtainCount = 0;
		debugAnimationSpeed = 1.0F;
		debugBrightness = 1.0F;
	}
}
