/*
 * Drives the sky comets for the client's overworld: each frame `updateFrame` takes the star
 * rotation and night factor, ties itself to the current world, and advances a per-world schedule
 * in which a quiet period of 18 to 42 days ends in a randomly generated `CometEvent`. The event's
 * fixed orbit parameters and its age in days are turned into unit vectors for the comet direction,
 * tail and tail side, which go into the shared `CometRenderState`. Each world's schedule and
 * active event live in one JSON file in the config directory, which is loaded once when the
 * singleton is built and rewritten whenever the schedule changes. A debug mode can replace the
 * natural event with one placed in front of the camera, with adjustable progress, orbit speed,
 * brightness and tail settings.
 */
package dev.sydania.client.comet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.sydania.SydaNiaClient;
import dev.sydania.client.sky.SkyVisibilityState;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.SplittableRandom;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.level.Level;

import org.joml.Vector3fc;

public final class CometController {
	public static final long TICKS_PER_DAY = 24000L;
	public static final int MINIMUM_QUIET_DAYS = 18;
	public static final int MAXIMUM_QUIET_DAYS = 42;

	private static final float TAU = (float)(Math.PI * 2.0D);
	/**
	 * A natural comet may only appear once the sky's night factor reaches this value, so a spawn
	 * that falls due in daylight waits until dusk.
	 */
	private static final float NATURAL_SPAWN_NIGHT_FACTOR = 0.18F;
	private static final CometController INSTANCE = new CometController();

	private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
	private final Path persistencePath = FabricLoader.getInstance().getConfigDir()
		.resolve("poks_celestials-comets.json");
	private final CometRenderState renderState = new CometRenderState();

	private PersistentData persistentData;
	private ClientLevel trackedLevel;
	private String worldKey;
	private WorldState worldState;

	private CometEvent debugEvent;
	private boolean debugMode;
	private float debugProgress = 0.52F;
	private float debugOrbitSpeed = 1.0F;
	private float debugBrightnessScale = 1.0F;
	private int debugTailOverride;
	/**
	 * -1 follows the comet class (every class except COMMON gets an ion tail), 1 forces an ion
	 * tail and 0 removes it.
	 */
	private int debugIonOverride = -1;
	/**
	 * Game time from which the current debug orbit speed applies; earlier time at older speeds has
	 * already been folded into `debugOrbitExtraDays`.
	 */
	private long debugOrbitEpochGameTime;
	private double debugOrbitExtraDays;

	private float lastStarAngleSin;
	/**
	 * The sine 0 and cosine 1 defaults are an unrotated sky, used by a debug spawn made before the
	 * first frame.
	 */
	private float lastStarAngleCos = 1.0F;

	private CometController() {
		this.persistentData = this.load();
	}

	public static CometController instance() {
		return INSTANCE;
	}

	public CometRenderState state() {
		return this.renderState;
	}

	public void updateFrame(SkyVisibilityState skyState) {
		// The star angles are stored before the dimension check, so `createDebugEvent` always uses
		// the latest rotation.
		this.lastStarAngleSin = skyState.starAngleSin();
		this.lastStarAngleCos = skyState.starAngleCos();

		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel level = minecraft.level;
		if (level == null || !Level.OVERWORLD.equals(level.dimension())) {
			// Setting this to null makes `attachWorld` run again on return to the overworld.
			this.trackedLevel = null;
			this.renderState.clear();
			return;
		}

		if (level != this.trackedLevel) {
			this.attachWorld(minecraft, level);
		}

		long gameTime = level.getGameTime();
		this.updateNaturalEvent(gameTime, skyState.nightFactor());

		CometEvent event = this.debugMode ? this.debugEvent : this.worldState.activeEvent;
		if (event == null) {
			this.renderState.clear();
			return;
		}

		// A natural event's progress is its elapsed share of its lifetime. For example, a start at
		// 0 with 120000 lifetime ticks gives 0.5 at game time 60000.
		float eventProgress = this.debugMode ? this.debugProgress
			: clamp01((float)(gameTime - event.startGameTime()) / event.lifetimeTicks());
		float debugBrightness = this.debugMode ? this.debugBrightnessScale : 1.0F;
		int tailOverride = this.debugMode ? this.debugTailOverride : 0;
		boolean ionTail = event.cometClass() != CometClass.COMMON;
		if (this.debugMode && this.debugIonOverride >= 0) {
			ionTail = this.debugIonOverride == 1;
		}

		double orbitAgeDays;
		if (this.debugMode) {
			// The debug orbit age has three parts: the age that matches the chosen progress, any
			// days already run at earlier speeds, and the time since the last speed change scaled
			// by the current speed. Right after `spawnDebug`, the last two parts are zero.
			orbitAgeDays = eventProgress * event.lifetimeTicks() / (double)TICKS_PER_DAY
				+ this.debugOrbitExtraDays
				+ (gameTime - this.debugOrbitEpochGameTime) * this.debugOrbitSpeed / TICKS_PER_DAY;
		} else {
			orbitAgeDays = (double)(gameTime - event.startGameTime()) / TICKS_PER_DAY;
		}

		this.updateRenderState(event, eventProgress, orbitAgeDays, debugBrightness, tailOverride, ionTail);
	}

	public boolean spawnDebug(CometClass cometClass) {
		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel level = minecraft.level;
		if (level == null || !Level.OVERWORLD.equals(level.dimension())) {
			return false;
		}

		long now = level.getGameTime();
		// The seed depends only on the game time and the class, so the same call at the same tick
		// produces the same comet.
		SplittableRandom random = new SplittableRandom(now ^ cometClass.ordinal() * 0x9E3779B97F4A7C15L);
		this.debugProgress = 0.52F;
		this.debugEvent = this.createDebugEvent(cometClass, now, random);
		this.debugMode = true;
		this.debugOrbitEpochGameTime = now;
		this.debugOrbitExtraDays = 0.0D;
		return true;
	}

	public void setDebugProgress(float progress) {
		this.debugProgress = clamp01(progress);
	}

	public void setDebugOrbitSpeed(float speed) {
		ClientLevel level = Minecraft.getInstance().level;
		if (this.debugMode && level != null) {
			long now = level.getGameTime();
			// Before the speed changes, the days already run at the old speed are folded into the
			// offset, so the comet does not jump. For example, epoch 1000, now 25000 and speed 2
			// add 24000*2/24000 = 2 days.
			this.debugOrbitExtraDays += (now - this.debugOrbitEpochGameTime) * this.debugOrbitSpeed
				/ TICKS_PER_DAY;
			this.debugOrbitEpochGameTime = now;
		}
		this.debugOrbitSpeed = Math.max(0.0F, Math.min(10000.0F, speed));
	}

	public void setDebugBrightnessScale(float scale) {
		this.debugBrightnessScale = Math.max(0.1F, Math.min(8.0F, scale));
	}

	public void setDebugTailOverride(int override) {
		this.debugTailOverride = Math.max(-1, Math.min(1, override));
	}

	public void setDebugIonOverride(int override) {
		this.debugIonOverride = Math.max(-1, Math.min(1, override));
	}

	/**
	 * Ends both the debug comet and any natural comet, then starts a fresh quiet period from the
	 * current game time, or from 0 when no level is loaded.
	 */
	public void removeActive() {
		this.debugMode = false;
		this.debugEvent = null;
		if (this.worldState != null) {
			long now = Minecraft.getInstance().level == null ? 0L : Minecraft.getInstance().level.getGameTime();
			this.worldState.activeEvent = null;
			this.worldState.nextAttemptGameTime = nextAttempt(now, new SplittableRandom(now ^ hash64(this.worldKey)));
			this.save();
		}
		this.renderState.clear();
	}

	/**
	 * Resets every debug setting to the default that `debugOverridesActive` compares against; it
	 * does not touch the natural schedule.
	 */
	public void restoreNormalSystem() {
		this.debugMode = false;
		this.debugEvent = null;
		this.debugProgress = 0.52F;
		this.debugOrbitSpeed = 1.0F;
		this.debugBrightnessScale = 1.0F;
		this.debugTailOverride = 0;
		this.debugIonOverride = -1;
		this.debugOrbitExtraDays = 0.0D;
	}

	public boolean debugMode() { return this.debugMode; }
	public float debugProgress() { return this.debugProgress; }
	public float debugOrbitSpeed() { return this.debugOrbitSpeed; }
	public float debugBrightnessScale() { return this.debugBrightnessScale; }
	public int debugTailOverride() { return this.debugTailOverride; }
	public int debugIonOverride() { return this.debugIonOverride; }
	public boolean debugOverridesActive() {
		return this.debugMode || this.debugProgress != 0.52F || this.debugOrbitSpeed != 1.0F
			|| this.debugBrightnessScale != 1.0F || this.debugTailOverride != 0 || this.debugIonOverride != -1;
	}

	private void attachWorld(Minecraft minecraft, ClientLevel level) {
		this.trackedLevel = level;
		this.worldKey = worldKey(minecraft);
		this.worldState = this.persistentData.worlds.computeIfAbsent(this.worldKey, ignored -> new WorldState());
		long gameTime = level.getGameTime();
		// -1 is the value a new `WorldState` starts with and means no attempt is scheduled yet, so
		// a world seen for the first time gets its first quiet period here.
		if (this.worldState.nextAttemptGameTime < 0L) {
			this.worldState.nextAttemptGameTime = nextAttempt(gameTime, new SplittableRandom(hash64(this.worldKey) ^ gameTime));
			this.save();
		}
	}

	private void updateNaturalEvent(long gameTime, float nightFactor) {
		CometEvent active = this.worldState.activeEvent;
		// An expired event is removed before the spawn check, so a new comet can only follow after
		// a fresh quiet period.
		if (active != null && gameTime - active.startGameTime() >= active.lifetimeTicks()) {
			this.worldState.activeEvent = null;
			this.worldState.nextAttemptGameTime = nextAttempt(gameTime, new SplittableRandom(hash64(this.worldKey) ^ gameTime));
			this.save();
			active = null;
		}

		if (active == null && gameTime >= this.worldState.nextAttemptGameTime && nightFactor >= NATURAL_SPAWN_NIGHT_FACTOR) {
			// Every random draw is seeded from the world key and the game time, so a given world
			// at a given tick always produces the same comet.
			SplittableRandom random = new SplittableRandom(hash64(this.worldKey) ^ Long.rotateLeft(gameTime, 21));
			this.worldState.activeEvent = createEvent(chooseClass(random), gameTime, random);
			// The maximum value blocks any further spawn while this event is active; expiry
			// replaces it with a real time.
			this.worldState.nextAttemptGameTime = Long.MAX_VALUE;
			this.save();
		}
	}

	private void updateRenderState(
		CometEvent event,
		float progress,
		double orbitAgeDays,
		float debugBrightnessScale,
		int debugTailOverride,
		boolean ionTail
	) {
		// Longitude moves at a constant angular rate, and latitude swings around its base value by
		// `inclination` with a fixed rate of 0.31 rad per day. The result is a unit vector on the
		// celestial sphere.
		double longitude = event.initialLongitude() + event.angularVelocityPerDay() * orbitAgeDays;
		double latitude = event.initialLatitude()
			+ event.inclination() * Math.sin(event.latitudePhase() + orbitAgeDays * 0.31D);
		double latitudeCosine = Math.cos(latitude);

		float directionX = (float)(latitudeCosine * Math.cos(longitude));
		float directionY = (float)Math.sin(latitude);
		float directionZ = (float)(latitudeCosine * Math.sin(longitude));

		// The sun completes one full circle every 96 days.
		double sunLongitude = event.sunLongitudeAtStart() + orbitAgeDays * TAU / 96.0D;
		float sunX = (float)Math.cos(sunLongitude);
		float sunY = 0.0F;
		float sunZ = (float)Math.sin(sunLongitude);

		// The tail is the sun direction's component perpendicular to the comet direction, with its
		// sign flipped, so it lies across the line of sight and points away from the sun.
		float sunAlignment = directionX * sunX + directionY * sunY + directionZ * sunZ;
		float tailX = directionX * sunAlignment - sunX;
		float tailY = directionY * sunAlignment - sunY;
		float tailZ = directionZ * sunAlignment - sunZ;
		float tailLength = (float)Math.sqrt(tailX * tailX + tailY * tailY + tailZ * tailZ);
		// When the comet lines up with the sun, or sits directly opposite it, that component
		// vanishes. The tail then falls back to the eastward tangent at the comet's longitude.
		if (tailLength < 0.0001F) {
			tailX = -(float)Math.sin(longitude);
			tailY = 0.0F;
			tailZ = (float)Math.cos(longitude);
			tailLength = 1.0F;
		}
		tailX /= tailLength;
		tailY /= tailLength;
		tailZ /= tailLength;

		// The side axis is direction × tail, normalized. It is the second axis the renderer gets
		// for the plane in which the tail is drawn.
		float sideX = directionY * tailZ - directionZ * tailY;
		float sideY = directionZ * tailX - directionX * tailZ;
		float sideZ = directionX * tailY - directionY * tailX;
		float sideLength = (float)Math.sqrt(sideX * sideX + sideY * sideY + sideZ * sideZ);
		sideX /= sideLength;
		sideY /= sideLength;
		sideZ /= sideLength;

		this.renderState.update(
			event.cometClass(), progress, directionX, directionY, directionZ,
			tailX, tailY, tailZ, sideX, sideY, sideZ,
			debugBrightnessScale, event.morphologyPhase(), debugTailOverride, ionTail, this.debugMode
		);
	}

	private static CometEvent createEvent(CometClass cometClass, long gameTime, SplittableRandom random) {
		// The lifetime in whole days comes from the class's night range, upper bound included. The
		// speed range depends on the class, the sign is random, and the result is converted from
		// degrees to radians per day.
		int days = random.nextInt(cometClass.minimumNights(), cometClass.maximumNights() + 1);
		float speedDegrees = switch (cometClass) {
			case COMMON -> randomRange(random, 8.4F, 12.6F);
			case BRIGHT -> randomRange(random, 6.6F, 9.9F);
			case GREAT -> randomRange(random, 5.4F, 7.8F);
		};
		if (random.nextBoolean()) speedDegrees = -speedDegrees;

		// The order of the random draws sets which comet a seed produces, so reordering them
		// changes every comet generated from a stored schedule.
		return new CometEvent(
			cometClass, gameTime, days * TICKS_PER_DAY,
			randomRange(random, 0.0F, TAU), randomRange(random, -0.48F, 0.72F),
			randomRange(random, 0.035F, 0.14F), (float)Math.toRadians(speedDegrees),
			randomRange(random, 0.0F, TAU), randomRange(random, 0.0F, TAU), randomRange(random, 0.0F, TAU)
		);
	}

	private CometEvent createDebugEvent(CometClass cometClass, long gameTime, SplittableRandom random) {
		CometEvent generated = createEvent(cometClass, gameTime, random);
		Vector3fc forward = Minecraft.getInstance().gameRenderer.mainCamera().forwardVector();
		// The camera's forward vector is flattened to its horizontal heading. Looking straight up
		// or down leaves no heading, so -Z is used instead.
		float horizontalLength = (float)Math.sqrt(forward.x() * forward.x() + forward.z() * forward.z());
		float worldX = horizontalLength > 0.0001F ? forward.x() / horizontalLength : 0.0F;
		float worldZ = horizontalLength > 0.0001F ? forward.z() / horizontalLength : -1.0F;
		float lookAltitude = (float)Math.toRadians(56.0D);

		float directionX = worldX * (float)Math.cos(lookAltitude);
		float directionY = (float)Math.sin(lookAltitude);
		float directionZ = worldZ * (float)Math.cos(lookAltitude);

		// Rotate a player-relative direction into the fixed celestial frame used by stars/comets.
		float localX = directionX;
		// Undoes the star rotation about the X axis, so the point the player faces lands at the
		// matching celestial coordinates.
		float localY = directionY * this.lastStarAngleCos + directionZ * this.lastStarAngleSin;
		float localZ = -directionY * this.lastStarAngleSin + directionZ * this.lastStarAngleCos;

		double targetLongitude = Math.atan2(localZ, localX);
		double targetLatitude = Math.asin(Math.max(-1.0F, Math.min(1.0F, localY)));
		double peakOrbitAgeDays = this.debugProgress * generated.lifetimeTicks() / (double)TICKS_PER_DAY;
		// The orbit is solved backwards: the start longitude and latitude are chosen so that, at
		// the age matching `debugProgress`, the comet sits exactly at the target 56° above the
		// player's heading.
		float startLongitude = (float)(targetLongitude - generated.angularVelocityPerDay() * peakOrbitAgeDays);
		float startLatitude = (float)(targetLatitude
			- generated.inclination() * Math.sin(generated.latitudePhase() + peakOrbitAgeDays * 0.31D));

		return new CometEvent(
			generated.cometClass(), generated.startGameTime(), generated.lifetimeTicks(),
			startLongitude, startLatitude, generated.inclination(), generated.angularVelocityPerDay(),
			generated.latitudePhase(), generated.sunLongitudeAtStart(), generated.morphologyPhase()
		);
	}

	private static CometClass chooseClass(SplittableRandom random) {
		// Draws a roll below the total weight and subtracts each class's weight in declaration
		// order; the first class that takes the roll below zero wins. COMMON is returned if the
		// loop ends without a match.
		int roll = random.nextInt(CometClass.TOTAL_NATURAL_WEIGHT);
		for (CometClass cometClass : CometClass.values()) {
			roll -= cometClass.naturalWeight();
			if (roll < 0) return cometClass;
		}
		return CometClass.COMMON;
	}

	private static long nextAttempt(long gameTime, SplittableRandom random) {
		// For example, game time 100000 with 20 quiet days gives 100000 + 20*24000 = 580000.
		int quietDays = random.nextInt(MINIMUM_QUIET_DAYS, MAXIMUM_QUIET_DAYS + 1);
		return gameTime + quietDays * TICKS_PER_DAY;
	}

	private PersistentData load() {
		if (!Files.isRegularFile(this.persistencePath)) return new PersistentData();
		try {
			PersistentData loaded = this.gson.fromJson(Files.readString(this.persistencePath), PersistentData.class);
			// A missing file, empty JSON or a missing `worlds` map each start a fresh, empty
			// schedule.
			return loaded != null && loaded.worlds != null ? loaded : new PersistentData();
		} catch (RuntimeException | IOException exception) {
			SydaNiaClient.LOGGER.warn("Could not load persisted comet state; starting with a fresh schedule", exception);
			return new PersistentData();
		}
	}

	private void save() {
		// Writing to a sibling temporary file and then moving it into place means the real file is
		// only ever replaced by a complete write. If the file system cannot move atomically, a
		// plain replacing move is used. Failures are only logged, so the in-memory state keeps
		// running.
		Path temporary = this.persistencePath.resolveSibling(this.persistencePath.getFileName() + ".tmp");
		try {
			Files.createDirectories(this.persistencePath.getParent());
			Files.writeString(temporary, this.gson.toJson(this.persistentData));
			try {
				Files.move(temporary, this.persistencePath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException ignored) {
				Files.move(temporary, this.persistencePath, StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException exception) {
			SydaNiaClient.LOGGER.warn("Could not persist comet state", exception);
		}
	}

	/**
	 * Singleplayer worlds are keyed by level name and multiplayer by server address, or "unknown"
	 * when there is no server data. The identity is turned into a name-based UUID string so that
	 * any name gives a fixed-format key.
	 */
	private static String worldKey(Minecraft minecraft) {
		IntegratedServer integratedServer = minecraft.getSingleplayerServer();
		String identity;
		if (integratedServer != null) {
			identity = "single:" + integratedServer.getWorldData().getLevelName();
		} else {
			ServerData serverData = minecraft.getCurrentServer();
			identity = "server:" + (serverData == null ? "unknown" : serverData.ip);
		}
		return UUID.nameUUIDFromBytes(identity.getBytes(StandardCharsets.UTF_8)).toString();
	}

	private static long hash64(String text) {
		// XORs each UTF-16 char into the hash, then multiplies by the constant. Null returns the
		// starting value unchanged.
		long hash = 0xCBF29CE484222325L;
		if (text == null) return hash;
		for (int index = 0; index < text.length(); index++) {
			hash ^= text.charAt(index);
			hash *= 0x100000001B3L;
		}
		return hash;
	}

	private static float randomRange(SplittableRandom random, float minimum, float maximum) {
		return minimum + random.nextFloat() * (maximum - minimum);
	}

	private static float clamp01(float value) {
		return Math.max(0.0F, Math.min(1.0F, value));
	}

	private static final class PersistentData {
		private Map<String, WorldState> worlds = new HashMap<>();
	}

	private static final class WorldState {
		private long nextAttemptGameTime = -1L;
		private CometEvent activeEvent;
	}
}
