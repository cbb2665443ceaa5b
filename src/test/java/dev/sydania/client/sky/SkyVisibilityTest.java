/*
 * Checks the SkyVisibilityController state built each frame from block light, moon phase, weather,
 * time and dimension, and how LightPollutionSampler treats unloaded chunks. Most tests open a
 * StandInClient with options, render one frame and read the shared state. Block light comes from
 * slabs of level 15 placed around the camera.
 */
package dev.sydania.client.sky;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import net.minecraft.client.StandInClient;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Job 4: sky visibility from block light, moon, weather, night and dimension. */
class SkyVisibilityTest {
    private static SkyVisibilityState frame(Map<String, String> options) {
        try (StandInClient client = new StandInClient(options)) {
            client.renderFrame();
            return SkyVisibilityController.instance().state();
        }
    }

    /**
     * Fills block light 15 over x from fromX to toX, z from −40 to 40, and the three layers y − 2
     * to y.
     */
    private static void light(Level level, int fromX, int toX, int y) {
        for (int x = fromX; x <= toX; x++) {
            for (int z = -40; z <= 40; z++) {
                for (int dy = -2; dy <= 0; dy++) {
                    level.setBlockLight(new BlockPos(x, y + dy, z), 15);
                }
            }
        }
    }

    @Test
    void blockLightAroundTheCameraPollutesTheSkyWithoutHidingIt() {
        SkyVisibilityState state = frame(Map.of("light", "15"));
        assertEquals(1.0F, state.localExposure(), 1.0e-6F);
        assertEquals(1.0F, state.regionalPollution(), 1.0e-6F);
        // At full exposure, combined pollution is 1 − 0.58 × 0.10 = 0.942, and the sky stays
        // visible.
        assertEquals(1.0F - 0.58F * 0.10F, state.combinedPollution(), 1.0e-5F);
        assertTrue(state.isVisible());
    }

    @Test
    void unloadedChunksCountAsDark() {
        ClientLevel level = new ClientLevel(Level.OVERWORLD, Biomes.holder("plains"));
        light(level, -40, 40, 80);
        // Before any chunk is loaded, the lit blocks are ignored and both values are 0.
        assertEquals(new LightPollutionSampler.Sample(0.0F, 0.0F), new LightPollutionSampler().sample(level, 8, 80, 8));
        // Loading chunk 0,0 makes the lit area count: full local exposure and partial regional
        // pollution.
        level.loadChunk(0, 0);
        LightPollutionSampler.Sample sample = new LightPollutionSampler().sample(level, 8, 80, 8);
        assertEquals(1.0F, sample.localExposure(), 1.0e-6F);
        assertTrue(sample.regionalPollution() > 0.0F && sample.regionalPollution() < 1.0F, String.valueOf(sample.regionalPollution()));
    }

    @Test
    void blockLightIsResampledOnlyAfterTheIntervalOrAJumpOf48Blocks() {
        try (StandInClient client = new StandInClient(Map.of())) {
            client.renderFrame();
            light(client.level, -40, 90, 80);
            // The move to x = 47.5 stays under the 48-block jump, so the old dark sample is kept.
            client.camera.setPosition(new Vec3(47.5, 80.0, 0.5));
            client.renderFrame();
            assertEquals(0.0F, SkyVisibilityController.instance().state().localExposure());
            // At x = 48.5 the jump reaches 48 blocks and forces a resample that sees the light.
            client.camera.setPosition(new Vec3(48.5, 80.0, 0.5));
            client.renderFrame();
            assertTrue(SkyVisibilityController.instance().state().localExposure() > 0.0F);
        }
        try (StandInClient client = new StandInClient(Map.of())) {
            client.renderFrame();
            light(client.level, -40, 40, 80);
            // Frames 1 to 29 keep the first sample; the 30th frame resamples.
            for (int tick = 1; tick < 30; tick++) {
                client.renderFrame();
            }
            assertEquals(0.0F, SkyVisibilityController.instance().state().localExposure());
            client.renderFrame();
            assertTrue(SkyVisibilityController.instance().state().localExposure() > 0.0F);
        }
    }

    @Test
    void moonPhaseWashesAndRainAndThunderDim() {
        assertEquals(1.0F, frame(Map.of("moon", "0")).moonWash(), 1.0e-6F);
        // Moon phase 0 washes fully, phase 2 by half, and phase 4 not at all.
        assertEquals(0.5F, frame(Map.of("moon", "2")).moonWash(), 1.0e-6F);
        assertEquals(0.0F, frame(Map.of("moon", "4")).moonWash(), 1.0e-6F);
        assertEquals(0.18F, frame(Map.of("rain", "1")).weatherVisibility(), 1.0e-6F);
        // Thunder multiplies rain's 0.18 by 0.2, giving 0.036.
        assertEquals(0.036F, frame(Map.of("rain", "1", "thunder", "1")).weatherVisibility(), 1.0e-6F);
    }

    @Test
    void nightFactorFollowsTheStarBrightnessAndOnlyTheOverworldIsActive() {
        assertEquals(1.0F, frame(Map.of("clock", "18000")).nightFactor(), 1.0e-6F);
        // At clock 6000 the overworld is active, but the night factor is 0, so the sky is not
        // visible.
        SkyVisibilityState day = frame(Map.of("clock", "6000"));
        assertEquals(0.0F, day.nightFactor());
        assertTrue(day.active());
        assertFalse(day.isVisible());
        // The Nether is inactive and zeroes pollution and night factor, even with light 15.
        SkyVisibilityState nether = frame(Map.of("dimension", "the_nether", "light", "15"));
        assertFalse(nether.active());
        assertEquals(0.0F, nether.combinedPollution());
        assertEquals(0.0F, nether.nightFactor());
    }
}
