/*
 * Feeds the shared AuroraController hand-built sky states from TestSkies and checks its nightly
 * roll, its debug events and the polar fade. The biome comes from the StandInClient options, while
 * each tick's argument carries the time and sky conditions. The controller is a singleton, so the
 * tests stop any event they start.
 */
package dev.sydania.client.aurora;

import static dev.sydania.client.sky.TestSkies.night;
import static dev.sydania.client.sky.TestSkies.sky;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sydania.client.sky.TestSkies;

import java.util.Map;

import net.minecraft.client.StandInClient;

import org.junit.jupiter.api.Test;

/** Job 12: the aurora's nightly roll, start conditions, activity curve, end and polar fade. */
class AuroraControllerTest {
    /**
     * This is one instance for every test, so any state left by one test carries into the next.
     */
    private final AuroraController aurora = AuroraController.instance();

    /**
     * Over 300 nights in the biome: {events, global events}. Each night rolls once; a scheduled
     * aurora waits for deep night and clear weather and ends at full progress.
     */
    private int[] nights(String biome) {
        int events = 0;
        int global = 0;
        try (StandInClient client = new StandInClient(Map.of("biome", biome))) {
            for (int night = 0; night < 300; night++) {
                // Each night starts 2000 time units after the last (dusk 1000, 3000, 5000...).
                // Time therefore never runs backwards, and every night gets its own roll.
                float dusk = 1000.0F + night * 2000.0F;
                this.aurora.tick(sky(dusk, 0.05F, 1.0F, 0.0F));
                this.aurora.tick(night(dusk + 1.0F));
                // The sky states at dusk+136 and dusk+136.5 are ones under which, as the asserts
                // require, no aurora may start yet. The first tick that can start one is the
                // night() tick at dusk+137.
                this.aurora.tick(sky(dusk + 136.0F, 1.0F, 0.1F, 0.0F));
                assertFalse(this.aurora.eventActive());
                this.aurora.tick(sky(dusk + 136.5F, 0.5F, 1.0F, 0.0F));
                assertFalse(this.aurora.eventActive());
                this.aurora.tick(night(dusk + 137.0F));
                if (this.aurora.eventActive()) {
                    events++;
                    global += this.aurora.type() == AuroraType.GLOBAL ? 1 : 0;
                    // An aurora started at dusk+137 must have reached full progress and ended by
                    // 661 units later.
                    this.aurora.tick(night(dusk + 137.0F + 661.0F));
                    assertFalse(this.aurora.eventActive());
                }
                // The tick at dusk+1500 checks that no second aurora starts within the same night.
                this.aurora.tick(night(dusk + 1500.0F));
                assertFalse(this.aurora.eventActive());
            }
        }
        return new int[] {events, global};
    }

    @Test
    void coldNightsRollPolarAurorasAndEveryNightARareGlobalOne() {
        int[] cold = nights("frozen_peaks");
        // The bounds allow 20% to about 43% of the 300 cold nights, against at most 4% of warm
        // ones.
        assertTrue(cold[0] >= 60 && cold[0] <= 130, "auroras in 300 cold nights: " + cold[0]);
        int[] warm = nights("plains");
        assertTrue(warm[0] <= 12, "auroras in 300 warm nights: " + warm[0]);
        // Equal counts mean every warm-biome aurora was global, so no polar aurora rolled in
        // plains.
        assertEquals(warm[0], warm[1]);
    }

    @Test
    void debugEventsFollowTheActivityCurveAndNeverEndOnTheirOwn() {
        try (StandInClient client = new StandInClient(Map.of("biome", "frozen_peaks"))) {
            this.aurora.tick(night(0.9F));
            // A debug start is refused while the sky state is inactive.
            assertFalse(this.aurora.startDebugEvent(TestSkies.inactive(1.0F), AuroraType.POLAR, 2));
            assertTrue(this.aurora.startDebugEvent(night(1.0F), AuroraType.POLAR, 1));
            // At intensity 1 with phase 0.52: 0.52*18 = 9.36 rad, sin ≈ 0.065, so activity ≈ 0.82
            // + 0.08*0.065 ≈ 0.825.
            assertEquals(0.82F + 0.08F * (float) Math.sin(0.52F * 18.0F), this.aurora.activity(), 1.0e-6F);
            assertEquals(1, this.aurora.curtainCount());
            // Intensity 7 is clamped to 3, and at intensity 3 activity sits at 1.0.
            assertTrue(this.aurora.startDebugEvent(night(1.0F), AuroraType.POLAR, 7));
            assertEquals(3, this.aurora.intensity());
            assertEquals(1.0F, this.aurora.activity(), 1.0e-6F);

            this.aurora.setDebugPhase(1.0F);
            this.aurora.tick(night(1.05F));
            // A phase forced to 1.0 drives activity to zero on the next tick, yet the event stays
            // on.
            assertEquals(0.0F, this.aurora.activity());
            this.aurora.setDebugActivity(0.3F);
            // Under this different sky state the fixed activity of 0.3 holds and the event does
            // not end, because debug events end only when stopped.
            this.aurora.tick(sky(1.1F, 0.01F, 1.0F, 0.0F));
            assertTrue(this.aurora.eventActive());
            assertEquals(0.3F, this.aurora.activity(), 1.0e-6F);
            // Tuning is reset before stopping, so the singleton goes to the next test with no
            // debug overrides.
            this.aurora.resetDebugTuning();
            this.aurora.stopDebugEvent();
            assertFalse(this.aurora.eventActive());
        }
    }

    @Test
    void polarAurorasFadeOutsideColdBiomesAndGlobalOnesDoNot() {
        try (StandInClient client = new StandInClient(Map.of("biome", "plains"))) {
            this.aurora.tick(night(0.9F));
            this.aurora.startDebugEvent(night(1.0F), AuroraType.GLOBAL, 2);
            float now = 1.0F;
            // A hundred ticks of 0.1 each cover ten time units in plains.
            for (int tick = 0; tick < 100; tick++) {
                this.aurora.tick(night(now += 0.1F));
            }
            assertEquals(1.0F, this.aurora.activity(), 1.0e-6F);
            this.aurora.startDebugEvent(night(now), AuroraType.POLAR, 2);
            for (int tick = 0; tick < 100; tick++) {
                this.aurora.tick(night(now += 0.1F));
            }
            // In the same plains biome and over the same ten units, a polar aurora's activity
            // falls below 0.05.
            assertTrue(this.aurora.activity() < 0.05F, String.valueOf(this.aurora.activity()));
            this.aurora.stopDebugEvent();
        }
    }
}
