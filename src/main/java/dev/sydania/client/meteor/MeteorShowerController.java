/*
 * Runs the client's meteor showers, deciding when they start and end and feeding their streaks
 * into one fixed vertex buffer. Each frame, tick takes a SkyVisibilityState, ages out finished
 * meteors, may schedule or start a natural event, and spawns at most one meteor once the spawn
 * time is due. An event sets one shared flow direction, two sequence phases and an optional
 * prismatic palette, and every meteor spawned in it uses them. Meteors live in a fixed array of
 * slots. writeVertices emits four vertices per slot, empty slots included, and consumeDirty
 * reports whether slots changed since the last check.
 */
package dev.sydania.client.meteor;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.sydania.client.sky.BiomeSkyTuning;
import dev.sydania.client.sky.SkyVisibilityState;

import java.util.Locale;
import java.util.SplittableRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * A single shared instance keeps all shower state, so ticking, debug commands and vertex writing
 * all see the same slots and event fields.
 */
public final class MeteorShowerController {
    public static final int MAX_METEORS = 96;
    public static final int VERTICES_PER_METEOR = 4;

    /**
     * Birth times are wrapped modulo this period before encoding, so the encoded value stays in
     * [-1, 1) however long the session runs.
     */
    private static final float TIME_PHASE_SECONDS = 16.0F;
    /**
     * Night level a debug start needs. Natural starts use a stricter 0.72.
     */
    private static final float MINIMUM_EVENT_NIGHT = 0.55F;
    /**
     * Below this night level an event ends, even one flagged to last until the end of night.
     */
    private static final float EVENT_END_NIGHT = 0.24F;
    /**
     * Each meteor is aimed at a target point on the plane y = 36, and its streak ends there.
     */
    private static final float ARRIVAL_PLANE_HEIGHT = 36.0F;

    /** Projection from a low ground horizon to nearly the zenith. */
    private static final float MIN_SPAWN_Y = 0.27563736F;
    private static final float MAX_SPAWN_Y = 0.9945219F;

    private static final float MAX_DIRECTION_JITTER_RADIANS = 0.05235988F;
    /**
     * Added per spawn to horizontalPhase and wrapped, so successive azimuths land in well-spread
     * spots instead of clustering.
     */
    private static final float GOLDEN_ANGLE_FRACTION = 0.38196602F;
    /**
     * A second per-spawn step for altitude, different from the azimuth step, so the two sequences
     * don't move in lockstep.
     */
    private static final float SECOND_SEQUENCE_STEP = 0.7548777F;

    private static final float NATURAL_EVENT_CHANCE_PER_NIGHT = 0.18F;
    private static final float LONG_EVENT_CHANCE = 0.07F;

    /**
     * Fixed seed: the scheduling and geometry stream repeats from the moment the controller is
     * created.
     */
    private static final long RANDOM_SEED = 5786926867261904709L;
    private static final MeteorShowerController INSTANCE = new MeteorShowerController();

    /**
     * Index matters: slot i always owns vertices 4i to 4i+3 in the buffer, and a null entry means
     * an empty slot.
     */
    private final MeteorSlot[] slots = new MeteorSlot[MAX_METEORS];

    private final SplittableRandom random = new SplittableRandom(RANDOM_SEED);
    /**
     * Separate stream for the prismatic roll and palette tints, so those draws don't shift the
     * main stream.
     */
    private final SplittableRandom visualRandom = new SplittableRandom(8164973432668940L);
    private ClientLevel observedLevel;

    /**
     * Positive infinity means "none pending" for these three times, so every now >= comparison
     * fails until a real time is set.
     */
    private float scheduledNaturalStart = Float.POSITIVE_INFINITY;
    private float eventEndTime = Float.POSITIVE_INFINITY;
    private float nextSpawnTime = Float.POSITIVE_INFINITY;

    /** Event-scoped values that reduce inter-spawn correlation. */
    private float horizontalPhase;
    private float verticalPhase;
    /**
     * Unit flow direction shared by every meteor of the current event. startEvent replaces it.
     */
    private float flowWorldX = 1.0F;
    private float flowWorldY = -0.2F;
    private float flowWorldZ;
    /**
     * Counts spawns since the event started. It indexes both low-discrepancy sequences.
     */
    private int spawnSequence;

    private int intensity;
    /**
     * Number of non-null slots. It is kept in step by spawn, expire and clear, and lets tick skip
     * the expiry scan when nothing is alive.
     */
    private int activeSlots;
    private boolean prismaticEvent;
    private PrismaticMeteorPalette.ShowerPalette showerPalette;
    private boolean eventActive;
    private boolean untilEndOfNight;
    /**
     * True once tonight's single natural-event roll has been made. It clears when night drops
     * below 0.20 or the level changes.
     */
    private boolean currentNightConsidered;
    /**
     * Lets tick reset everything once, on the first frame after the sky becomes inactive, rather
     * than every inactive frame.
     */
    private boolean activeLastFrame;
    private boolean debugEvent;
    /**
     * Starts true so the first consumeDirty call asks for a full buffer write.
     */
    private boolean dirty = true;

    private MeteorShowerController() {
    }

    public static MeteorShowerController instance() {
        return INSTANCE;
    }

    /**
     * The order matters: expiry runs before spawning, so freed slots can be reused this frame. The
     * natural schedule may start an event before the end and spawn checks, so a new event can
     * spawn its first meteor in the same tick, since startEvent sets nextSpawnTime to now.
     */
    public void tick(SkyVisibilityState state) {
        float now = state.renderTimeSeconds();
        if (!state.active()) {
            if (activeLastFrame) resetForWorldChange();
            activeLastFrame = false;
            return;
        }

        activeLastFrame = true;
        if (activeSlots > 0) expireFinished(now);
        updateNaturalSchedule(state, now);

        if (!eventActive) return;

        // A timed event ends when its end time passes. An until-end-of-night event ends only when
        // night falls below EVENT_END_NIGHT. Meteors already in flight keep their slots and fade
        // out through expiry.
        if (state.nightFactor() < EVENT_END_NIGHT || (!untilEndOfNight && now >= eventEndTime)) {
            finishEvent();
            return;
        }

        // Heavy weather only postpones spawning, by at least 0.45 s each frame, and leaves the
        // event running.
        if (state.weatherVisibility() <= 0.05F) {
            nextSpawnTime = Math.max(nextSpawnTime, now + 0.45F);
            return;
        }

        // At most one meteor per tick. If frames are slower than the interval, the spawn rate
        // drops to the frame rate.
        if (now >= nextSpawnTime) {
            spawnAutonomousMeteor(state);
            nextSpawnTime = now + nextSpawnInterval();
        }
    }

    /**
     * Out-of-range intensities are clamped, so 0 becomes 1 and 7 becomes 3. Passing false (not
     * null) marks the event as debug and forces it non-prismatic.
     */
    public boolean startDebugEvent(SkyVisibilityState state, int requestedIntensity) {
        if (!canStart(state)) return false;
        startEvent(state, clampIntensity(requestedIntensity), false);
        return true;
    }

    public boolean startDebugEvent(SkyVisibilityState state) {
        return startDebugEvent(state, randomIntensity());
    }

    public boolean startDebugPrismaticEvent(SkyVisibilityState state, int requestedIntensity) {
        if (!canStart(state)) return false;
        startEvent(state, clampIntensity(requestedIntensity), true);
        return true;
    }

    public boolean startDebugPrismaticEvent(SkyVisibilityState state) {
        return startDebugPrismaticEvent(state, randomIntensity());
    }

    /**
     * Unlike a natural end, this also clears slots, so streaks vanish at once instead of fading.
     */
    public void stopDebugEvent() {
        finishEvent();
        clearSlots();
    }

    public boolean eventActive() { return eventActive; }
    public boolean debugEvent() { return debugEvent; }
    public boolean untilEndOfNight() { return eventActive && untilEndOfNight; }
    public int intensity() { return eventActive ? intensity : 0; }
    public boolean prismaticEvent() { return eventActive && prismaticEvent; }

    public String paletteName() {
        return showerPalette == null
                ? "normal"
                : showerPalette.name().toLowerCase(Locale.ROOT);
    }

    public float remainingSeconds(float now) {
        if (!eventActive) return 0.0F;
        return untilEndOfNight
                ? Float.POSITIVE_INFINITY
                : Math.max(0.0F, eventEndTime - now);
    }

    public int activeCount() { return activeSlots; }

    /**
     * Reading the flag clears it, so only the first caller after a change sees true.
     */
    boolean consumeDirty() {
        boolean wasDirty = dirty;
        dirty = false;
        return wasDirty;
    }

    /**
     * Always writes MAX_METEORS × 4 = 384 vertices, in slot order, so a slot's vertex range never
     * moves.
     */
    void writeVertices(VertexConsumer consumer) {
        for (MeteorSlot slot : slots) {
            if (slot == null) writeInactiveMeteor(consumer);
            else writeMeteor(consumer, slot);
        }
    }

    /**
     * Level changes and daytime (night below 0.20) both reset the nightly roll. Once night reaches
     * 0.72 a single roll with 18% odds may schedule a start 35 to 150 s later. If weather blocks
     * the start at that moment, the pending time stays and the event starts on a later clear frame
     * that same night.
     */
    private void updateNaturalSchedule(SkyVisibilityState state, float now) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) return;

        if (level != observedLevel) {
            observedLevel = level;
            currentNightConsidered = false;
            scheduledNaturalStart = Float.POSITIVE_INFINITY;
        }

        if (state.nightFactor() < 0.20F) {
            currentNightConsidered = false;
            scheduledNaturalStart = Float.POSITIVE_INFINITY;
        }

        if (state.nightFactor() >= 0.72F && !currentNightConsidered) {
            currentNightConsidered = true;
            scheduledNaturalStart = random.nextFloat() < NATURAL_EVENT_CHANCE_PER_NIGHT
                    ? now + randomRange(35.0F, 150.0F)
                    : Float.POSITIVE_INFINITY;
        }

        if (!eventActive
                && now >= scheduledNaturalStart
                && state.nightFactor() >= 0.72F
                && state.weatherVisibility() > 0.16F) {
            startEvent(state, randomIntensity(), null);
            scheduledNaturalStart = Float.POSITIVE_INFINITY;
        }
    }

    /**
     * A null forcedPrismatic means a natural event. In that case the prismatic look comes from a
     * roll on visualRandom, made only when the state allows prismatic meteors.
     */
    private void startEvent(
            SkyVisibilityState state,
            int selectedIntensity,
            Boolean forcedPrismatic
    ) {
        // Clearing the slots first means no meteor from a previous event keeps the old flow or
        // palette.
        clearSlots();
        eventActive = true;
        debugEvent = forcedPrismatic != null;
        intensity = selectedIntensity;
        // A 7% roll makes the event last until night ends. Otherwise it runs 180 to 420 s.
        untilEndOfNight = random.nextFloat() < LONG_EVENT_CHANCE;
        eventEndTime = untilEndOfNight
                ? Float.POSITIVE_INFINITY
                : state.renderTimeSeconds() + randomRange(180.0F, 420.0F);
        nextSpawnTime = state.renderTimeSeconds();
        horizontalPhase = random.nextFloat();
        verticalPhase = random.nextFloat();
        spawnSequence = 0;
        prismaticEvent = forcedPrismatic != null
                ? forcedPrismatic
                : state.allowsPrismaticMeteors() && visualRandom.nextFloat() < BiomeSkyTuning.PRISMATIC_SHOWER_CHANCE;
        showerPalette = prismaticEvent ? PrismaticMeteorPalette.shower(visualRandom) : null;

        // The flow points downward by 8 to 20 degrees, toward a uniformly random compass heading.
        // Its horizontal part is scaled by the cosine and its vertical part is the negative sine,
        // so the vector has unit length.
        float downwardAngle = (float) Math.toRadians(randomRange(8.0F, 20.0F));
        float worldHeading = randomRange(0.0F, 6.2831855F);
        float horizontalSpeed = (float) Math.cos(downwardAngle);
        flowWorldX = (float) Math.sin(worldHeading) * horizontalSpeed;
        flowWorldY = -(float) Math.sin(downwardAngle);
        flowWorldZ = (float) Math.cos(worldHeading) * horizontalSpeed;
    }

    private void finishEvent() {
        eventActive = false;
        debugEvent = false;
        untilEndOfNight = false;
        intensity = 0;
        eventEndTime = Float.POSITIVE_INFINITY;
        nextSpawnTime = Float.POSITIVE_INFINITY;
        prismaticEvent = false;
        showerPalette = null;
    }

    /**
     * Picks a direction from the origin using the two sequences, finds where that ray hits the
     * arrival plane, and works back along the jittered flow to place the streak's start. It then
     * builds a width axis and stores everything in a reused or empty slot.
     */
    private void spawnAutonomousMeteor(SkyVisibilityState state) {
        int sequence = spawnSequence++;
        float azimuthSequence = fract(horizontalPhase + sequence * GOLDEN_ANGLE_FRACTION);
        float altitudeSequence = fract(verticalPhase + sequence * SECOND_SEQUENCE_STEP);

        MeteorKind kind = randomKind();
        float depth = depth(kind);

        float azimuth = azimuthSequence * (float) Math.PI * 2.0F - (float) Math.PI;
        // Vertical component of the spawn direction. It lies between the two constants and never
        // reaches zero, so the division below stays finite.
        float unitY = mix(MIN_SPAWN_Y, MAX_SPAWN_Y, altitudeSequence);
        float unitHorizontal = (float) Math.sqrt(Math.max(0.0F, 1.0F - unitY * unitY));
        float sinAzimuth = (float) Math.sin(azimuth);
        float cosAzimuth = (float) Math.cos(azimuth);
        // Horizontal distance at which the ray meets y = 36. For example, unitY 0.6 and
        // unitHorizontal 0.8 give 36 × 0.8 / 0.6 = 48.
        float planeRadius = ARRIVAL_PLANE_HEIGHT * unitHorizontal / unitY;

        float targetX = sinAzimuth * planeRadius;
        float targetY = ARRIVAL_PLANE_HEIGHT;
        float targetZ = cosAzimuth * planeRadius;

        float jitter = randomRange(-MAX_DIRECTION_JITTER_RADIANS, MAX_DIRECTION_JITTER_RADIANS);
        float jitterCos = (float) Math.cos(jitter);
        float jitterSin = (float) Math.sin(jitter);
        // Rotates only the horizontal part of the flow about the vertical axis by the jitter
        // angle. Speed and descent stay unchanged, and the vector stays unit length.
        float velocityX = flowWorldX * jitterCos + flowWorldZ * jitterSin;
        float velocityY = flowWorldY;
        float velocityZ = -flowWorldX * jitterSin + flowWorldZ * jitterCos;

        float duration = duration(kind, depth);
        float fadeDuration = randomRange(2.0F, 4.0F);
        float baseLength = streakLength(kind, depth);
        // The streak is lengthened so the trail still has length while it fades. For example, base
        // 30, duration 1.5 and fade 3 give 30 × 4.5 / 1.5 = 90.
        float length = baseLength * (duration + fadeDuration) / duration;
        PrismaticMeteorPalette.Tint visualTint = prismaticEvent
                ? showerPalette.next(visualRandom)
                : null;

        // The start is set back along the velocity by the full length, so start + velocity ×
        // length lands exactly on the target.
        float startX = targetX - velocityX * length;
        float startY = targetY - velocityY * length;
        float startZ = targetZ - velocityZ * length;

        // The width axis is the cross product of the target position and the velocity. It is
        // perpendicular to both, which keeps the quad facing the origin. If the two are parallel
        // the product is zero, and a horizontal perpendicular to the velocity is used instead.
        float sideX = targetY * velocityZ - targetZ * velocityY;
        float sideY = targetZ * velocityX - targetX * velocityZ;
        float sideZ = targetX * velocityY - targetY * velocityX;
        float inverseSideLength = inverseLength(sideX, sideY, sideZ);
        if (inverseSideLength == 0.0F) {
            sideX = -velocityZ;
            sideY = 0.0F;
            sideZ = velocityX;
            inverseSideLength = inverseLength(sideX, sideY, sideZ);
        }

        int slotIndex = findSlotToUse();
        // Only filling an empty slot raises the count. Replacing an occupied slot keeps it the
        // same.
        if (slots[slotIndex] == null) activeSlots++;
        slots[slotIndex] = new MeteorSlot(
                startX,
                startY,
                startZ,
                velocityX,
                velocityY,
                velocityZ,
                sideX * inverseSideLength,
                sideY * inverseSideLength,
                sideZ * inverseSideLength,
                length,
                streakWidth(kind, depth),
                state.renderTimeSeconds(),
                duration,
                fadeDuration,
                brightness(kind, depth),
                visualTint == null
                        ? 0
                        : visualTint.shaderIndex(),
                visualTint != null,
                kind,
                depth
        );
        dirty = true;
    }

    /**
     * Divides by intensity, which is 1 to 3 while an event runs. At intensity 2, for example,
     * meteors come every 0.12 to 0.20 s.
     */
    private float nextSpawnInterval() {
        return randomRange(0.24F, 0.40F) / intensity;
    }

    /**
     * Odds are 68% SMALL, 26% MEDIUM and 6% HERO.
     */
    private MeteorKind randomKind() {
        float roll = random.nextFloat();
        if (roll < 0.68F) return MeteorKind.SMALL;
        if (roll < 0.94F) return MeteorKind.MEDIUM;
        return MeteorKind.HERO;
    }

    private float depth(MeteorKind kind) {
        return switch (kind) {
            case SMALL -> randomRange(0.06F, 0.72F);
            case MEDIUM -> randomRange(0.24F, 0.90F);
            case HERO -> randomRange(0.58F, 0.97F);
        };
    }

    private float duration(MeteorKind kind, float depth) {
        float seconds = switch (kind) {
            case SMALL -> randomRange(1.20F, 1.75F);
            case MEDIUM -> randomRange(1.65F, 2.35F);
            case HERO -> randomRange(2.30F, 3.25F);
        };
        // Depth shortens a meteor's life. At depth 0 the base time is multiplied by 1.05, and at
        // depth 1 by 0.92.
        return seconds * mix(1.05F, 0.92F, depth);
    }

    private float brightness(MeteorKind kind, float depth) {
        float brightness = switch (kind) {
            case SMALL -> randomRange(0.72F, 0.88F);
            case MEDIUM -> randomRange(0.91F, 1.0F);
            case HERO -> 1.0F;
        };
        return Math.min(1.0F, brightness * mix(0.88F, 1.08F, depth));
    }

    private float streakLength(MeteorKind kind, float depth) {
        // The enum order maps SMALL, MEDIUM and HERO to 0, 0.5 and 1, giving base lengths 21, 32
        // and 43. For example, a HERO at depth 0.5 gets 43 × 0.98 ≈ 42.1.
        float typeAmount = kind.ordinal() * 0.5F;
        return mix(21.0F, 43.0F, typeAmount) * mix(0.84F, 1.12F, depth);
    }

    private float streakWidth(MeteorKind kind, float depth) {
        float typeAmount = kind.ordinal() * 0.5F;
        return mix(0.12F, 0.38F, typeAmount) * mix(0.86F, 1.16F, depth);
    }

    /**
     * Odds are 60% for intensity 1, 28% for 2 and 12% for 3.
     */
    private int randomIntensity() {
        float roll = random.nextFloat();
        return roll < 0.60F ? 1 : roll < 0.88F ? 2 : 3;
    }

    /**
     * Returns the first empty slot if there is one. Otherwise it returns the slot that ends
     * earliest, so when all 96 slots are full the meteor closest to finishing is overwritten.
     */
    private int findSlotToUse() {
        int oldestIndex = 0;
        float oldestEnd = Float.POSITIVE_INFINITY;
        for (int index = 0; index < slots.length; index++) {
            MeteorSlot slot = slots[index];
            if (slot == null) return index;
            float end = slot.birthTime + slot.duration + slot.fadeDuration;
            if (end < oldestEnd) {
                oldestEnd = end;
                oldestIndex = index;
            }
        }
        return oldestIndex;
    }

    private void expireFinished(float now) {
        for (int index = 0; index < slots.length; index++) {
            MeteorSlot slot = slots[index];
            if (slot == null) continue;
            // A 0.08 s grace period after fade-out passes before the slot is freed and marked
            // dirty.
            if (now > slot.birthTime + slot.duration + slot.fadeDuration + 0.08F) {
                slots[index] = null;
                activeSlots--;
                dirty = true;
            }
        }
    }

    /**
     * Also clears the observed level and the nightly roll, so the next active frame starts from a
     * clean schedule.
     */
    public void resetForWorldChange() {
        finishEvent();
        clearSlots();
        observedLevel = null;
        currentNightConsidered = false;
        scheduledNaturalStart = Float.POSITIVE_INFINITY;
        activeLastFrame = false;
    }

    /**
     * Marks dirty only if some slot was actually occupied.
     */
    private void clearSlots() {
        for (int index = 0; index < slots.length; index++) {
            if (slots[index] != null) {
                slots[index] = null;
                dirty = true;
            }
        }
        activeSlots = 0;
    }

    /**
     * Same gates as a natural start, but with the looser night threshold and a weather threshold
     * of 0.05 instead of 0.16.
     */
    private static boolean canStart(SkyVisibilityState state) {
        return state.active()
                && state.nightFactor() >= MINIMUM_EVENT_NIGHT
                && state.weatherVisibility() > 0.05F;
    }

    private static int clampIntensity(int intensity) {
        return Math.max(1, Math.min(3, intensity));
    }

    private float randomRange(float minimum, float maximum) {
        return minimum + (maximum - minimum) * random.nextFloat();
    }

    private static float mix(float minimum, float maximum, float amount) {
        return minimum + (maximum - minimum) * amount;
    }

    private static float fract(float value) {
        return value - (float) Math.floor(value);
    }

    /**
     * Returns 0 for near-zero vectors instead of dividing by zero. The spawn code checks for this
     * 0 to pick its fallback axis.
     */
    private static float inverseLength(float x, float y, float z) {
        float squaredLength = x * x + y * y + z * z;
        return squaredLength > 1.0e-8F ? 1.0F / (float) Math.sqrt(squaredLength) : 0.0F;
    }

    /**
     * Packs the per-meteor data into vertex attributes. The normal carries birth, duration and
     * class/depth, each mapped to roughly [-1, 1]. For example, birth 37 s gives phase 5 and
     * encodes to 5/8 − 1 = −0.375, and duration 1.5 encodes to −0.25.
     */
    private static void writeMeteor(VertexConsumer consumer, MeteorSlot slot) {
        float birthPhase = slot.birthTime % TIME_PHASE_SECONDS;
        float encodedBirth = birthPhase / (TIME_PHASE_SECONDS * 0.5F) - 1.0F;
        float encodedDuration = slot.duration * 0.5F - 1.0F;
        // The class sits in thirds and depth adds up to 0.28 on top. For example, MEDIUM at depth
        // 0.5 gives 0.333 + 0.14 = 0.473, which encodes to −0.053.
        float packedClassAndDepth = slot.kind.ordinal() / 3.0F + slot.depth * 0.28F;
        float encodedClassAndDepth = packedClassAndDepth * 2.0F - 1.0F;
        // Red stores the fade time divided by four. A 3 s fade gives 0.75, which is byte 191.
        int red = colorByte(slot.fadeDuration * 0.25F);

        // Green carries the palette index; a full blue channel marks a prismatic meteor.
        int green = slot.prismatic
                ? colorByte((slot.colorIndex + 0.5F) / 8.0F)
                : 0;
        int blue = slot.prismatic ? 255 : 0;
        int alpha = colorByte(slot.brightness);

        float sideX = slot.sideX * slot.width;
        float sideY = slot.sideY * slot.width;
        float sideZ = slot.sideZ * slot.width;
        float endX = slot.startX + slot.velocityX * slot.length;
        float endY = slot.startY + slot.velocityY * slot.length;
        float endZ = slot.startZ + slot.velocityZ * slot.length;

        // UV runs from 0 at the start to 1 at the end along the streak, and from −1 to +1 across
        // it. The quad corners go start−side, start+side, end+side, end−side.
        addVertex(consumer, slot.startX - sideX, slot.startY - sideY, slot.startZ - sideZ,
                0.0F, -1.0F, red, green, blue, alpha,
                encodedBirth, encodedDuration, encodedClassAndDepth);
        addVertex(consumer, slot.startX + sideX, slot.startY + sideY, slot.startZ + sideZ,
                0.0F, 1.0F, red, green, blue, alpha,
                encodedBirth, encodedDuration, encodedClassAndDepth);
        addVertex(consumer, endX + sideX, endY + sideY, endZ + sideZ,
                1.0F, 1.0F, red, green, blue, alpha,
                encodedBirth, encodedDuration, encodedClassAndDepth);
        addVertex(consumer, endX - sideX, endY - sideY, endZ - sideZ,
                1.0F, -1.0F, red, green, blue, alpha,
                encodedBirth, encodedDuration, encodedClassAndDepth);
    }

    /**
     * Empty slots still fill their four vertices. These sit at y = −98 with zero colour and alpha,
     * so the buffer layout stays fixed.
     */
    private static void writeInactiveMeteor(VertexConsumer consumer) {
        for (int index = 0; index < VERTICES_PER_METEOR; index++) {
            addVertex(consumer, 0.0F, -98.0F, 0.0F, 0.0F, 0.0F,
                    0, 0, 0, 0, -1.0F, -1.0F, -1.0F);
        }
    }

    private static void addVertex(
            VertexConsumer consumer,
            float x,
            float y,
            float z,
            float along,
            float side,
            int red,
            int green,
            int blue,
            int alpha,
            float birth,
            float duration,
            float classAndDepth
    ) {
        consumer.addVertex(x, y, z)
                .setUv(along, side)
                .setColor(red, green, blue, alpha)
                .setNormal(birth, duration, classAndDepth);
    }

    /**
     * Clamps to [0, 1] before scaling, so out-of-range inputs become 0 or 255.
     */
    private static int colorByte(float value) {
        return Math.round(Math.max(0.0F, Math.min(1.0F, value)) * 255.0F);
    }

    /**
     * The declaration order is used numerically by streakLength, streakWidth and the class/depth
     * encoding, so reordering these constants changes how meteors look.
     */
    private enum MeteorKind {
        SMALL,
        MEDIUM,
        HERO
    }

    /**
     * Velocity is the unit flow direction and side is a unit width axis. Length is measured along
     * the velocity, and width scales the side axis to each half of the quad.
     */
    private record MeteorSlot(
            float startX,
            float startY,
            float startZ,
            float velocityX,
            float velocityY,
            float velocityZ,
            float sideX,
            float sideY,
            float sideZ,
            float length,
            float width,
            float birthTime,
            float duration,
            float fadeDuration,
            float brightness,
            int colorIndex,
            boolean prismatic,
            MeteorKind kind,
            float depth
    ) {
    }
}
