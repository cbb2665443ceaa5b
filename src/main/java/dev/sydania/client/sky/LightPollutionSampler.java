/*
 * Turns block light around a camera position into two 0–1 values: a local exposure from ten nearby
 * samples and a regional pollution from twenty-four samples on four wider rings. Both paths read
 * block light through one reused mutable position, map each 0–15 level through a precomputed power
 * curve and take a weighted average. The local value then mixes in its brightest sample, and the
 * regional value is eased through a smoothstep. Unloaded chunks count as level 0.
 */
package dev.sydania.client.sky;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;

public final class LightPollutionSampler {
    public static final int LOCAL_SAMPLE_COUNT = 10;
    public static final int REGIONAL_SAMPLE_COUNT = 24;

    /**
     * The rows are the camera block, the block below it, four blocks two out along x and z, and
     * four diagonals four out. Row i pairs with LOCAL_WEIGHTS[i], so both arrays must keep the
     * same length and order.
     */
    private static final int[][] LOCAL_OFFSETS = {
            {0, 0, 0},
            {0, -1, 0},
            {2, 0, 0},
            {-2, 0, 0},
            {0, 0, 2},
            {0, 0, -2},
            {4, 0, 4},
            {-4, 0, 4},
            {4, 0, -4},
            {-4, 0, -4}
    };
    private static final float[] LOCAL_WEIGHTS = {1.6F, 1.3F, 1.0F, 1.0F, 1.0F, 1.0F, 0.65F, 0.65F, 0.65F, 0.65F};

    /**
     * These are four rings of six samples, roughly 8, 16, 24 and 32 blocks out, alternating
     * between camera height and two blocks below. The loop picks RING_WEIGHTS[i / 6], so each ring
     * must stay six entries long and in this order.
     */
    private static final int[][] REGIONAL_OFFSETS = {
            {8, 0, 0}, {4, -2, 7}, {-4, 0, 7}, {-8, -2, 0}, {-4, 0, -7}, {4, -2, -7},
            {14, 0, 8}, {0, -2, 16}, {-14, 0, 8}, {-14, -2, -8}, {0, 0, -16}, {14, -2, -8},
            {24, 0, 0}, {12, -2, 21}, {-12, 0, 21}, {-24, -2, 0}, {-12, 0, -21}, {12, -2, -21},
            {28, 0, 16}, {0, -2, 32}, {-28, 0, 16}, {-28, -2, -16}, {0, 0, -32}, {28, -2, -16}
    };
    private static final float[] RING_WEIGHTS = {1.0F, 0.76F, 0.54F, 0.36F};

    // Steep curve for the nearby footprint, gentler curve for the wider rings.
    private static final float[] LOCAL_LIGHT_CURVE = buildLightCurve(2.60D);
    private static final float[] REGIONAL_LIGHT_CURVE = buildLightCurve(1.35D);

    private final BlockPos.MutableBlockPos samplePos = new BlockPos.MutableBlockPos();

    public Sample sample(ClientLevel level, int cameraX, int cameraY, int cameraZ) {
        return new Sample(
                sampleLocal(level, cameraX, cameraY, cameraZ),
                sampleRegional(level, cameraX, cameraY, cameraZ)
        );
    }

    private float sampleLocal(ClientLevel level, int x, int y, int z) {
        float weighted = 0.0F;
        float totalWeight = 0.0F;
        float peak = 0.0F;
        for (int i = 0; i < LOCAL_OFFSETS.length; i++) {
            int[] offset = LOCAL_OFFSETS[i];
            float light = LOCAL_LIGHT_CURVE[blockLight(level, x + offset[0], y + offset[1], z + offset[2])];
            float weight = LOCAL_WEIGHTS[i];
            weighted += light * weight;
            totalWeight += weight;
            peak = Math.max(peak, light);
        }

        // With only the camera block at level 15 and the rest at 0, peak is 1.0 and the average is
        // 1.6 / 9.5 ≈ 0.168, so the result is 0.58 + 0.42 × 0.168 ≈ 0.65.
        float average = totalWeight > 0.0F ? weighted / totalWeight : 0.0F;
        /*
         * Average light shapes the whole footprint, while the strongest
         * single sample can still punch through when the surrounding
         * block-light samples are dark.
         */
        return clamp01(peak * 0.58F + average * 0.42F);
    }

    private float sampleRegional(ClientLevel level, int x, int y, int z) {
        float weighted = 0.0F;
        float totalWeight = 0.0F;
        for (int i = 0; i < REGIONAL_OFFSETS.length; i++) {
            int[] offset = REGIONAL_OFFSETS[i];
            float ringWeight = RING_WEIGHTS[i / 6];
            weighted += REGIONAL_LIGHT_CURVE[blockLight(level, x + offset[0], y + offset[1], z + offset[2])] * ringWeight;
            totalWeight += ringWeight;
        }

        float average = totalWeight > 0.0F ? weighted / totalWeight : 0.0F;
        // Averages below 0.035 give 0 and averages of 0.42 or more give 1; an average of 0.2275
        // lands midway and yields 0.5.
        return smoothstep(0.035F, 0.42F, average);
    }

    private int blockLight(ClientLevel level, int x, int y, int z) {
        this.samplePos.set(x, y, z);
        if (!level.hasChunk(x >> 4, z >> 4)) return 0;
        return level.getBrightness(LightLayer.BLOCK, this.samplePos);
    }

    /**
     * Entry n is (n / 15) raised to the exponent, so level 0 maps to 0 and level 15 to 1; with
     * exponent 2.6, level 7 maps to about 0.14.
     */
    private static float[] buildLightCurve(double exponent) {
        float[] curve = new float[16];
        for (int light = 0; light < curve.length; light++) {
            curve[light] = (float) Math.pow(light / 15.0F, exponent);
        }
        return curve;
    }

    private static float smoothstep(float edge0, float edge1, float value) {
        float t = clamp01((value - edge0) / (edge1 - edge0));
        return t * t * (3.0F - 2.0F * t);
    }

    private static float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    public record Sample(float localExposure, float regionalPollution) {
    }
}
