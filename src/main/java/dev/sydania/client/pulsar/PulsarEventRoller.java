package dev.sydania.client.pulsar;

import java.util.SplittableRandom;

/**
 * Every decision is a pure function of the world key and the night index. Each draw comes from a
 * SplittableRandom seeded only by those two, so every client computes the same night with no
 * syncing.
 */
public final class PulsarEventRoller {
	public static final double EVENT_CHANCE = 0.08;

	private static final long NIGHT_SALT = 0x6A09E667F3BCC909L;
	private static final float TAU = (float) Math.PI * 2.0F;

	private PulsarEventRoller() {
	}

	/**
	 * Returns absent() for about 92% of nights. The first draw is the event roll, and forced() and
	 * sample() consume it in the same position.
	 */
	public static PulsarNightLedger.Decision roll(String worldKey, long nightIndex, float estimatedMidnightStarAngle) {
		SplittableRandom random = random(worldKey, nightIndex);
		if (random.nextDouble() >= EVENT_CHANCE) {
			return PulsarNightLedger.Decision.absent();
		}

		// Midnight falls 18000 ticks into each 24000-tick day, so night 3 gives 3 * 24000 + 18000
		// = 90000.
		long midnightTicks = nightIndex * PulsarController.TICKS_PER_DAY + 18_000L;
		PulsarMessage message = chooseMessage(random);
		PulsarEvent event = createEvent(nightIndex, midnightTicks, message, estimatedMidnightStarAngle, random, false);
		return new PulsarNightLedger.Decision(event);
	}

	public static PulsarEvent forced(
			String worldKey,
			long nightIndex,
			long signalAnchorTicks,
			float targetStarAngle,
			PulsarMessage forcedMessage,
			boolean developmentForced
	) {
		SplittableRandom random = random(worldKey, nightIndex);
		// Consume the event roll so the remaining draws match a natural roll for this night
		random.nextDouble();
		// A null forced message falls back to the seeded choice, which is the message a natural
		// roll would pick for this night.
		PulsarMessage message = forcedMessage == null ? chooseMessage(random) : forcedMessage;
		return createEvent(nightIndex, signalAnchorTicks, message, targetStarAngle, random, developmentForced);
	}

	/**
	 * Must keep roll()'s draw order (event roll, then message) or the sample stops matching real
	 * nights.
	 */
	static RollSample sample(String worldKey, long nightIndex) {
		SplittableRandom random = random(worldKey, nightIndex);
		boolean event = random.nextDouble() < EVENT_CHANCE;
		return new RollSample(event, event ? chooseMessage(random) : null);
	}

	private static PulsarEvent createEvent(
			long nightIndex,
			long signalAnchorTicks,
			PulsarMessage message,
			float targetStarAngle,
			SplittableRandom random,
			boolean developmentForced
	) {
		// The draw order here (elevation, azimuth, two flips, repeat pause) is part of each night's
		// outcome. Reordering or adding draws changes every existing night. Elevation spans 48 to
		// 66 degrees and azimuth 45 to 72 degrees before flipping.
		float elevation = radians(48.0F + random.nextFloat() * 18.0F);
		float azimuth = radians(45.0F + random.nextFloat() * 27.0F);
		// The two coin flips mirror east/west and then north/south, so the point can land in any
		// of four quadrants.
		if (random.nextBoolean()) {
			azimuth = -azimuth;
		}
		if (random.nextBoolean()) {
			azimuth = (float) Math.PI - azimuth;
		}

		// This builds a unit vector (x east, y up, z negated north). For example, elevation 90
		// degrees gives (0, 1, 0).
		float horizontal = (float) Math.cos(elevation);
		float eastX = horizontal * (float) Math.sin(azimuth);
		float upY = (float) Math.sin(elevation);
		float southZ = -horizontal * (float) Math.cos(azimuth);

		// Rotate the world direction about the X axis into the star sphere's frame
		float sin = (float) Math.sin(targetStarAngle);
		float cos = (float) Math.cos(targetStarAngle);
		float directionY = upY * cos + southZ * sin;
		float directionZ = -upY * sin + southZ * cos;

		// The repeat pause falls between 6 and 12 seconds.
		float repeatPauseSeconds = 6.0F + random.nextFloat() * 6.0F;
		return new PulsarEvent(
				nightIndex,
				signalAnchorTicks,
				message,
				eastX,
				directionY,
				directionZ,
				repeatPauseSeconds,
				developmentForced
		);
	}

	private static PulsarMessage chooseMessage(SplittableRandom random) {
		double selected = random.nextDouble();
		// The split is 50% for the first message, 35% for the second and 15% for the third.
		if (selected < 0.50) {
			return PulsarMessage.NE_SUSHCHESTVUET;
		}
		if (selected < 0.85) {
			return PulsarMessage.VY_TOZHE_ETO_VIDITE;
		}
		return PulsarMessage.NUMBER_47569713;
	}

	private static SplittableRandom random(String worldKey, long nightIndex) {
		return new SplittableRandom(seedFor(worldKey, nightIndex));
	}

	private static long seedFor(String worldKey, long nightIndex) {
		long worldHash = hash64(worldKey);
		// The salt is added before mixing because mix64 maps 0 to 0, so night 0 would otherwise
		// leave the world hash unmixed.
		return mix64(worldHash ^ mix64(nightIndex + NIGHT_SALT));
	}

	// 64-bit FNV-1a over the string's chars
	private static long hash64(String text) {
		// This hashes UTF-16 chars rather than bytes, so non-ASCII keys hash differently from a
		// byte-wise FNV-1a.
		long hash = 0xCBF29CE484222325L;
		for (int index = 0; index < text.length(); index++) {
			hash ^= text.charAt(index);
			hash *= 0x100000001B3L;
		}
		return hash;
	}

	// SplitMix64 finalizer
	private static long mix64(long value) {
		value ^= value >>> 30;
		value *= 0xBF58476D1CE4E5B9L;
		value ^= value >>> 27;
		value *= 0x94D049BB133111EBL;
		value ^= value >>> 31;
		return value;
	}

	private static float radians(float degrees) {
		// For example, 90 degrees becomes PI / 2.
		return degrees * TAU / 360.0F;
	}

	record RollSample(boolean event, PulsarMessage message) {
	}
}
