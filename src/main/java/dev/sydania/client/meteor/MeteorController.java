/*
 * Simulates up to sixteen shooting stars and turns them into a fixed-size vertex stream for the
 * sky shader. tick, called with the current SkyVisibilityState, expires finished meteors and
 * spawns natural ones on a randomized timer, while the debug spawn methods add meteors on demand
 * under looser sky conditions. Each spawn picks a slot, rolls size, speed and colour from a seeded
 * generator, and stores a trajectory in star-rotated space. Every change sets a dirty flag that
 * the renderer reads through consumeDirty before calling writeVertices, which emits the same
 * vertex count however many meteors are live.
 */
package dev.sydania.client.meteor;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.sydania.client.sky.BiomeSkyTuning;
import dev.sydania.client.sky.SkyVisibilityState;

import java.util.SplittableRandom;

import org.joml.Vector3f;

/**
 * The private constructor makes instance() the only way to reach the shared controller.
 */
public final class MeteorController {
    public static final int MAX_METEORS = 16;
    public static final int TRAJECTORY_SEGMENTS = 4;
    /**
     * Each meteor is four segments of one quad each, with four vertices per quad, so 16 vertices
     * per slot and 256 for all slots; MeteorRenderer sizes its GPU buffer from these constants.
     */
    public static final int VERTICES_PER_METEOR = TRAJECTORY_SEGMENTS * 4;

    private static final float FAR_SKY_RADIUS = 98.0F;
    private static final float NEAR_SKY_RADIUS = 78.0F;
    /**
     * Birth times are wrapped to this period before being packed into a vertex attribute; see
     * writeMeteorTrajectory.
     */
    private static final float TIME_PHASE_SECONDS = 16.0F;
    /**
     * Debug spawns need at least this night factor, lower than the 0.78 that natural spawns need.
     */
    private static final float MINIMUM_DEBUG_NIGHT = 0.55F;
    private static final long RANDOM_SEED = 5786926841442092367L;
    private static final MeteorController INSTANCE = new MeteorController();

    private final MeteorSlot[] slots = new MeteorSlot[MAX_METEORS];
    /**
     * random drives every trajectory, shape and base-tint roll, while visualRandom supplies only
     * prismatic choices. Both have fixed seeds, so the same sequence of calls yields the same
     * meteors, and prismatic rolls never shift the trajectory rolls.
     */
    private final SplittableRandom random = new SplittableRandom(RANDOM_SEED);
    private final SplittableRandom visualRandom = new SplittableRandom(1809604862951228938L);
    /**
     * Positive infinity means no natural meteor is scheduled; the next active tick then schedules
     * one 25 to 65 seconds ahead.
     */
    private float nextNaturalMeteorTime = Float.POSITIVE_INFINITY;
    /**
     * Count of non-null slots, kept in step by spawn, expireFinished, clearDebugMeteors and clear;
     * the renderer skips drawing while it is zero.
     */
    private int activeSlots;
    /**
     * Lets tick clear the slots once, on the first inactive tick after an active one, rather than
     * on every inactive tick.
     */
    private boolean activeLastFrame;
    /**
     * Starts true so the first check reports a change; MeteorRenderer consumes it right after
     * building its initial buffer.
     */
    private boolean dirty = true;

    private MeteorController() {
    }

    public static MeteorController instance() {
        return INSTANCE;
    }

    /**
     * Example: on the first active tick at now 100, a roll of 0.5 schedules the next meteor at
     * 145. At 145, if night is at least 0.78 and weather at least 0.32, a meteor spawns and the
     * next is set 45 to 115 seconds later; otherwise the check retries at 153.
     */
    public void tick(SkyVisibilityState state) {
        float now = state.renderTimeSeconds();
        if (!state.active()) {
            if (activeLastFrame) {
                clear();
            }
            activeLastFrame = false;
            return;
        }
        activeLastFrame = true;

        if (activeSlots > 0) {
            expireFinished(now);
        }

        if (!Float.isFinite(nextNaturalMeteorTime)) {
            nextNaturalMeteorTime = now + randomRange(25.0F, 65.0F);
        }
        if (now >= nextNaturalMeteorTime) {
            if (state.nightFactor() >= 0.78F && state.weatherVisibility() >= 0.32F) {
                // The && short-circuits, so visualRandom is drawn from only when the state allows
                // prismatic meteors.
                boolean prismatic = state.allowsPrismaticMeteors() && visualRandom.nextFloat() < BiomeSkyTuning.PRISMATIC_SINGLE_CHANCE;
                spawn(state, prismatic, false);
                nextNaturalMeteorTime = now + randomRange(45.0F, 115.0F);
            } else {
                nextNaturalMeteorTime = now + 8.0F;
            }
        }
    }

    /**
     * Returns false and changes nothing when canDebugSpawn rejects the state. Otherwise adds a
     * debug-flagged meteor, which may replace the oldest live meteor when all slots are full.
     */
    public boolean spawnDebugSingle(SkyVisibilityState state) {
        if (!canDebugSpawn(state)) {
            return false;
        }
        spawn(state, false, true);
        return true;
    }

    /**
     * Same checks as spawnDebugSingle, but the meteor always takes its colour from the prismatic
     * palette.
     */
    public boolean spawnDebugPrismatic(SkyVisibilityState state) {
        if (!canDebugSpawn(state)) {
            return false;
        }
        spawn(state, true, true);
        return true;
    }

    public int activeCount() {
        return activeSlots;
    }

    /**
     * Unlike the inactive path in tick, this clears unconditionally and resets activeLastFrame, so
     * the next active tick starts a fresh schedule.
     */
    public void resetForLevelChange() {
        clear();
        activeLastFrame = false;
    }

    /**
     * Removes only debug-flagged meteors; natural meteors and the natural spawn schedule are left
     * as they are.
     */
    public void clearDebugMeteors() {
        for (int index = 0; index < slots.length; index++) {
            MeteorSlot slot = slots[index];
            if (slot != null && slot.debug) {
                slots[index] = null;
                activeSlots--;
                dirty = true;
            }
        }
    }

    public boolean debugOverridesActive() {
        for (MeteorSlot slot : slots) {
            if (slot != null && slot.debug) {
                return true;
            }
        }
        return false;
    }

    /**
     * Read-and-reset: returns true once per batch of changes, and false on a second call with no
     * change in between.
     */
    boolean consumeDirty() {
        boolean wasDirty = dirty;
        dirty = false;
        return wasDirty;
    }

    /**
     * Emits 16 vertices per slot in index order, whether the slot is live or empty, so each slot
     * keeps a fixed offset and the total always matches MeteorRenderer's buffer size.
     */
    void writeVertices(VertexConsumer consumer) {
        for (MeteorSlot slot : slots) {
            if (slot == null) {
                writeInactiveMeteor(consumer);
            } else {
                writeMeteorTrajectory(consumer, slot);
            }
        }
    }

    /**
     * When every slot is full, findSlotToUse returns a live slot, which is overwritten without
     * raising activeSlots.
     */
    private void spawn(SkyVisibilityState state, boolean prismatic, boolean debug) {
        int slotIndex = findSlotToUse();
        if (slots[slotIndex] == null) {
            activeSlots++;
        }

        // The order of the draws from random below decides which values a given seed produces;
        // about 18% of meteors are HERO.
        MeteorKind kind = random.nextFloat() < 0.18F ? MeteorKind.HERO : MeteorKind.MEDIUM;
        float depth = randomRange(0.28F, 0.96F);
        float azimuth = randomRange(0.0F, 6.2831855F);
        // worldStart is a unit vector on the sky; for example altitude 30° and azimuth 0 give
        // (0.866, 0.5, 0).
        float altitude = (float) Math.toRadians(randomRange(30.0F, 76.0F));
        float cosAltitude = (float) Math.cos(altitude);
        Vector3f worldStart = new Vector3f(
                cosAltitude * (float) Math.cos(azimuth),
                (float) Math.sin(altitude),
                cosAltitude * (float) Math.sin(azimuth)
        );

        // east is the horizontal direction perpendicular to the start, and downward points down
        // the meridian toward the horizon; both are unit length and perpendicular to worldStart.
        // diagonal turns the path up to 0.72 rad sideways from straight down.
        Vector3f east = new Vector3f(-(float) Math.sin(azimuth), 0.0F, (float) Math.cos(azimuth));
        Vector3f downward = new Vector3f(
                (float) Math.sin(altitude) * (float) Math.cos(azimuth),
                -cosAltitude,
                (float) Math.sin(altitude) * (float) Math.sin(azimuth)
        );
        float diagonal = randomRange(-0.72F, 0.72F);
        Vector3f worldTangent = downward
                .mul((float) Math.cos(diagonal))
                .add(east.mul((float) Math.sin(diagonal)))
                .normalize();

        // Express the trajectory in star-rotated space and keep the tangent orthogonal to the start direction.
        Vector3f localStart = inverseStarRotation(worldStart, state.starAngleSin(), state.starAngleCos()).normalize();
        Vector3f localTangent = inverseStarRotation(worldTangent, state.starAngleSin(), state.starAngleCos()).normalize();
        // Subtracting the component along localStart keeps the tangent perpendicular to the start
        // after rotation, and side, as their cross product, gives the direction across the trail's
        // width.
        Vector3f projectedTangent = new Vector3f(localStart).mul(localTangent.dot(localStart));
        localTangent.sub(projectedTangent).normalize();
        Vector3f localSide = new Vector3f(localStart).cross(localTangent).normalize();

        // Deeper meteors get longer arcs, shorter durations, wider trails and a smaller radius.
        // Example: a MEDIUM roll of 24° at depth 0.5 scales by 1.02 to 24.48°, and the radius
        // becomes 88.
        float angularLength = (float) Math.toRadians((kind == MeteorKind.HERO
                ? randomRange(30.0F, 43.0F)
                : randomRange(18.0F, 29.0F)) * mix(0.80F, 1.24F, depth));
        float duration = (kind == MeteorKind.HERO ? randomRange(1.00F, 1.55F) : randomRange(0.72F, 1.14F))
                * mix(1.08F, 0.84F, depth);
        float width = kind == MeteorKind.HERO ? mix(0.22F, 0.38F, depth) : mix(0.13F, 0.24F, depth);
        float brightness = kind == MeteorKind.HERO ? 1.0F : randomRange(0.91F, 1.0F);
        float radius = mix(FAR_SKY_RADIUS, NEAR_SKY_RADIUS, depth);

        // tintRoll is drawn even for prismatic meteors, so random's sequence does not depend on
        // the prismatic choice. Non-prismatic meteors get (1, 0.965, 0.860) when tintRoll is below
        // 0.72, else (1, 0.910, 1.0).
        float tintRoll = random.nextFloat();
        PrismaticMeteorPalette.Tint prismaticTint = prismatic ? PrismaticMeteorPalette.single(visualRandom) : null;
        slots[slotIndex] = new MeteorSlot(
                localStart.x,
                localStart.y,
                localStart.z,
                localTangent.x,
                localTangent.y,
                localTangent.z,
                localSide.x,
                localSide.y,
                localSide.z,
                radius,
                angularLength,
                width,
                state.renderTimeSeconds(),
                duration,
                brightness,
                prismaticTint == null ? 1.0F : prismaticTint.red(),
                prismaticTint == null ? (tintRoll < 0.72F ? 0.965F : 0.910F) : prismaticTint.green(),
                prismaticTint == null ? (tintRoll < 0.72F ? 0.860F : 1.000F) : prismaticTint.blue(),
                kind,
                depth,
                debug
        );
        dirty = true;
    }

    /**
     * Returns the first empty slot if there is one, otherwise the slot whose birth plus duration
     * is earliest; ties keep the lower index, so end times 5.2, 4.9, 4.9 pick index 1.
     */
    private int findSlotToUse() {
        int oldestIndex = 0;
        float oldestEnd = Float.POSITIVE_INFINITY;
        for (int index = 0; index < slots.length; index++) {
            MeteorSlot slot = slots[index];
            if (slot == null) {
                return index;
            }
            float end = slot.birthTime + slot.duration;
            if (end < oldestEnd) {
                oldestEnd = end;
                oldestIndex = index;
            }
        }
        return oldestIndex;
    }

    /**
     * Slots are kept 0.08 s past their end; for example, birth 10 with duration 1 is removed on
     * the first tick where now exceeds 11.08.
     */
    private void expireFinished(float now) {
        for (int index = 0; index < slots.length; index++) {
            MeteorSlot slot = slots[index];
            if (slot != null && now > slot.birthTime + slot.duration + 0.08F) {
                slots[index] = null;
                activeSlots--;
                dirty = true;
            }
        }
    }

    /**
     * Sets dirty only if a slot was actually removed, and resets the schedule so the next active
     * tick picks a new first meteor time.
     */
    private void clear() {
        for (int index = 0; index < slots.length; index++) {
            if (slots[index] != null) {
                slots[index] = null;
                dirty = true;
            }
        }
        activeSlots = 0;
        nextNaturalMeteorTime = Float.POSITIVE_INFINITY;
    }

    private static boolean canDebugSpawn(SkyVisibilityState state) {
        return state.active()
                && state.nightFactor() >= MINIMUM_DEBUG_NIGHT
                && state.weatherVisibility() > 0.05F;
    }

    /**
     * Uniform in [minimum, maximum), since nextFloat returns values in [0, 1).
     */
    private float randomRange(float minimum, float maximum) {
        return minimum + (maximum - minimum) * random.nextFloat();
    }

    /**
     * amount is not clamped, so values outside 0 to 1 extrapolate.
     */
    private static float mix(float minimum, float maximum, float amount) {
        return minimum + (maximum - minimum) * amount;
    }

    /**
     * Rotates about the x axis by the negated star angle, leaving x unchanged, so that world
     * directions end up in the rotating star frame.
     */
    private static Vector3f inverseStarRotation(Vector3f worldDirection, float sin, float cos) {
        return new Vector3f(
                worldDirection.x,
                worldDirection.y * cos + worldDirection.z * sin,
                -worldDirection.y * sin + worldDirection.z * cos
        );
    }

    /**
     * Example encodings: a birth time of 20 wraps to 4 and becomes -0.5; a duration of 0.9 becomes
     * -0.1; a MEDIUM meteor at depth 0.5 packs to 0.473 and encodes as -0.053. MEDIUM packs into
     * 0.41 to 0.60 and HERO into 0.75 to 0.94, so the two ranges never overlap.
     */
    private static void writeMeteorTrajectory(VertexConsumer consumer, MeteorSlot slot) {
        float birthPhase = slot.birthTime % TIME_PHASE_SECONDS;
        float encodedBirth = birthPhase / (TIME_PHASE_SECONDS * 0.5F) - 1.0F;
        float encodedDuration = slot.duration - 1.0F;
        float packedClassAndDepth = (slot.kind.shaderIndex / 3.0F) + slot.depth * 0.28F;
        float encodedClassAndDepth = packedClassAndDepth * 2.0F - 1.0F;
        int red = colorByte(slot.red);
        int green = colorByte(slot.green);
        int blue = colorByte(slot.blue);
        int alpha = colorByte(slot.brightness);

        // Since start and tangent are orthonormal, every point start·cos θ + tangent·sin θ, scaled
        // by radius, lies on the sky sphere; segment k spans k/4 to (k+1)/4 of the arc.
        for (int segment = 0; segment < TRAJECTORY_SEGMENTS; segment++) {
            float alongStart = segment / (float) TRAJECTORY_SEGMENTS;
            float alongEnd = (segment + 1) / (float) TRAJECTORY_SEGMENTS;
            float startAngle = slot.angularLength * alongStart;
            float endAngle = slot.angularLength * alongEnd;
            float startX = (slot.startX * (float) Math.cos(startAngle) + slot.tangentX * (float) Math.sin(startAngle))
                    * slot.radius;
            float startY = (slot.startY * (float) Math.cos(startAngle) + slot.tangentY * (float) Math.sin(startAngle))
                    * slot.radius;
            float startZ = (slot.startZ * (float) Math.cos(startAngle) + slot.tangentZ * (float) Math.sin(startAngle))
                    * slot.radius;
            float endX = (slot.startX * (float) Math.cos(endAngle) + slot.tangentX * (float) Math.sin(endAngle))
                    * slot.radius;
            float endY = (slot.startY * (float) Math.cos(endAngle) + slot.tangentY * (float) Math.sin(endAngle))
                    * slot.radius;
            float endZ = (slot.startZ * (float) Math.cos(endAngle) + slot.tangentZ * (float) Math.sin(endAngle))
                    * slot.radius;
            float sideX = slot.sideX * slot.width;
            float sideY = slot.sideY * slot.width;
            float sideZ = slot.sideZ * slot.width;

            addQuad(
                    consumer,
                    startX, startY, startZ, endX, endY, endZ, sideX, sideY, sideZ,
                    alongStart, alongEnd, red, green, blue, alpha, encodedBirth,
                    encodedDuration, encodedClassAndDepth
            );
        }
    }

    /**
     * Vertices go around the quad as start minus side, start plus side, end plus side, end minus
     * side. u holds the fraction along the arc and v holds -1 or +1 across the width.
     */
    private static void addQuad(
            VertexConsumer consumer,
            float startX,
            float startY,
            float startZ,
            float endX,
            float endY,
            float endZ,
            float sideX,
            float sideY,
            float sideZ,
            float alongStart,
            float alongEnd,
            int red,
            int green,
            int blue,
            int alpha,
            float birth,
            float duration,
            float classAndDepth
    ) {
        addVertex(
                consumer,
                startX - sideX,
                startY - sideY,
                startZ - sideZ,
                alongStart,
                -1.0F,
                red,
                green,
                blue,
                alpha,
                birth,
                duration,
                classAndDepth
        );
        addVertex(
                consumer,
                startX + sideX,
                startY + sideY,
                startZ + sideZ,
                alongStart,
                1.0F,
                red,
                green,
                blue,
                alpha,
                birth,
                duration,
                classAndDepth
        );
        addVertex(
                consumer,
                endX + sideX,
                endY + sideY,
                endZ + sideZ,
                alongEnd,
                1.0F,
                red,
                green,
                blue,
                alpha,
                birth,
                duration,
                classAndDepth
        );
        addVertex(
                consumer,
                endX - sideX,
                endY - sideY,
                endZ - sideZ,
                alongEnd,
                -1.0F,
                red,
                green,
                blue,
                alpha,
                birth,
                duration,
                classAndDepth
        );
    }

    // Empty slots still emit collapsed, transparent vertices so the buffer layout stays fixed.
    private static void writeInactiveMeteor(VertexConsumer consumer) {
        // Emits exactly as many vertices as a live slot, with zero colour and every encoded value
        // at -1.
        for (int index = 0; index < VERTICES_PER_METEOR; index++) {
            addVertex(consumer, 0.0F, -FAR_SKY_RADIUS, 0.0F, 0.0F, 0.0F, 0, 0, 0, 0, -1.0F, -1.0F, -1.0F);
        }
    }

    /**
     * Fills POSITION_TEX_COLOR_NORMAL in attribute order; the normal slot carries the three
     * encoded floats instead of a direction.
     */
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
     * Clamps to 0..1 and rounds, so 0.965 gives 246, 1.5 gives 255 and -0.2 gives 0.
     */
    private static int colorByte(float value) {
        return Math.round(Math.max(0.0F, Math.min(1.0F, value)) * 255.0F);
    }

    /**
     * shaderIndex is packed with depth in writeMeteorTrajectory; empty slots encode a packed value
     * of 0.
     */
    private enum MeteorKind {
        MEDIUM(1),
        HERO(2);

        private final int shaderIndex;

        MeteorKind(int shaderIndex) {
            this.shaderIndex = shaderIndex;
        }
    }

    /**
     * Immutable snapshot of one meteor; a spawn replaces the whole record. The direction vectors
     * are stored in star-rotated space.
     */
    private record MeteorSlot(
            float startX,
            float startY,
            float startZ,
            float tangentX,
            float tangentY,
            float tangentZ,
            float sideX,
            float sideY,
            float sideZ,
            float radius,
            float angularLength,
            float width,
            float birthTime,
            float duration,
            float brightness,
            float red,
            float green,
            float blue,
            MeteorKind kind,
            float depth,
            boolean debug
    ) {
    }
}
