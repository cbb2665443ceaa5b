/*
 * Checks the pulsar: its Morse timelines, the nightly roll from world key and night index, the
 * ledger of nights already considered, and the debug controls on the PulsarController singleton. A
 * roll depends only on its inputs, so tests compare the controller's state with
 * PulsarEventRoller.roll on the same key. The ledger lasts across tests, so the ledger test uses a
 * random world name and compares counts against a starting value. The after-each hook restores
 * normal mode so forced events and speed settings do not leak.
 */
package dev.sydania.client.pulsar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sydania.client.sky.SkyVisibilityController;
import dev.sydania.client.sky.SkyVisibilityState;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.StandInClient;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 13: the pulsar's Morse timeline, nightly roll and ledger, and its debug controls. */
class PulsarTest {
    private final PulsarController controller = PulsarController.instance();

    @AfterEach
    void restore() {
        this.controller.restoreNormal();
    }

    private static String worldKey(String worldName) {
        // Name-based UUID of "single:" plus the world name. The first test needs the controller to
        // derive the same key for that world, or the messages would not match.
        return UUID.nameUUIDFromBytes(("single:" + worldName).getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Test
    void aRolledNightBroadcastsItsMessage() {
        try (StandInClient client = new StandInClient(Map.of("world", "New World"))) {
            client.renderFrame();
            PulsarRenderState state = this.controller.state();
            // Night 0, rolled with 0.0 as the third argument, must give the message the controller
            // shows.
            PulsarEvent rolled = PulsarEventRoller.roll(worldKey("New World"), 0L, 0.0F).event();
            assertTrue(state.active());
            assertFalse(state.developmentForced());
            assertEquals(rolled.message(), state.message());
            assertTrue(state.cycleSeconds() > 0.0F);
            // The clock starts at midnight, so the signal is still in its 2 s initial delay.
            assertTrue(state.cyclePositionSeconds() < 0.0F);
        }
    }

    @Test
    void morseTimelinesUseUnitGapsAndFindPulsesByTime() {
        // Е is one dot and Т one dash, and a word gap is 7 units, so Т starts at 1 + 7 = 8 and
        // ends at 11.
        MorseTimeline timeline = MorseTimeline.compile("Е Т");
        assertEquals(11.0F, timeline.messageUnits());
        assertEquals(new MorseTimeline.Pulse(0.0F, 1.0F, '.', 'Е', 0), timeline.pulse(0));
        assertEquals(new MorseTimeline.Pulse(8.0F, 3.0F, '-', 'Т', 1), timeline.pulse(1));
        assertEquals(0, timeline.pulseIndexAt(0.5F));
        // Pulse ends are exclusive: 1.0 falls in the gap after the dot, and 11.0 is past the dash.
        assertEquals(-1, timeline.pulseIndexAt(1.0F));
        assertEquals(1, timeline.pulseIndexAt(8.0F));
        assertEquals(-1, timeline.pulseIndexAt(11.0F));
        // Before the first pulse there is no index, while a time inside a gap or past the end
        // gives the last pulse started.
        assertEquals(-1, timeline.latestPulseIndexAtOrBefore(-0.5F));
        assertEquals(0, timeline.latestPulseIndexAtOrBefore(5.0F));
        assertEquals(1, timeline.latestPulseIndexAtOrBefore(20.0F));

        // Н is dash then dot: the dash runs 0 to 3, a 1-unit gap follows, the dot runs 4 to 5,
        // then a 3-unit letter gap puts Е at 8 to 9.
        MorseTimeline letters = MorseTimeline.compile("НЕ");
        assertEquals(9.0F, letters.messageUnits());
        assertEquals(4.0F, letters.pulse(1).startUnits());
        assertEquals(8.0F, letters.pulse(2).startUnits());
        // A message in Latin letters is rejected.
        assertThrows(IllegalArgumentException.class, () -> MorseTimeline.compile("SOS"));
    }

    @Test
    void theNightlyRollDependsOnlyOnWorldAndNight() {
        int events = 0;
        for (long night = 0; night < 2000; night++) {
            // Rolling the same inputs twice gives equal decisions.
            PulsarNightLedger.Decision decision = PulsarEventRoller.roll("world", night, 1.0F);
            assertEquals(decision, PulsarEventRoller.roll("world", night, 1.0F));
            PulsarEventRoller.RollSample sample = PulsarEventRoller.sample("world", night);
            assertEquals(sample.event(), decision.active());
            if (decision.active()) {
                events++;
                assertEquals(sample.message(), decision.event().message());
                // The anchor is 18,000 ticks into the night's day; night 2, for example, gives 2 ×
                // 24,000 + 18,000 = 66,000.
                assertEquals(night * 24_000L + 18_000L, decision.event().signalAnchorTicks());
            }
        }
        // 100 to 220 event nights out of 2000, which is 5% to 11%.
        assertTrue(events >= 100 && events <= 220, "pulsar nights in 2000: " + events);
    }

    @Test
    void eachNightIsRolledOnceAndKeptInTheLedger() {
        // A random world name keeps ledger entries from other tests out of this world; at clock
        // 5999 the night is not yet considered.
        try (StandInClient client = new StandInClient(Map.of("world", "Ledger " + UUID.randomUUID(), "clock", "5999"))) {
            int before = this.controller.consideredNightCount();
            client.renderFrame();
            assertEquals(before, this.controller.consideredNightCount());
            // At 17,999 night 0 is considered, and two frames add only one entry.
            client.level.setTimes(17_999L, 17_999L);
            client.renderFrame();
            client.renderFrame();
            assertEquals(before + 1, this.controller.consideredNightCount());
            // 41,999 is 24,000 ticks later, which is night 1.
            client.level.setTimes(41_999L, 41_999L);
            client.renderFrame();
            assertEquals(1L, this.controller.currentNightIndex());
            // Going back to night 0 does not roll it again: the final count is two above the
            // start, one for each distinct night.
            client.level.setTimes(17_999L, 17_999L);
            client.renderFrame();
            assertEquals(before + 2, this.controller.consideredNightCount());
        }
    }

    @Test
    void forceNowFacesTheCameraAndTheDebugControlsKeepTheSignalContinuous() {
        try (StandInClient client = new StandInClient(Map.of("world", "Alpha"))) {
            client.renderFrame();
            // Forcing restarts the signal in its initial delay, so on the next frame the position
            // is still negative.
            assertTrue(this.controller.forceNow());
            client.renderFrame();
            PulsarRenderState state = this.controller.state();
            SkyVisibilityState sky = SkyVisibilityController.instance().state();
            assertTrue(state.active() && state.developmentForced());
            assertTrue(state.cyclePositionSeconds() < 0.0F);
            // The forced direction has no x part. Undoing the star rotation puts it 55 degrees up:
            // the sine on the vertical axis and minus the cosine on z.
            assertEquals(0.0F, state.directionX(), 1.0e-4F);
            assertEquals(Math.sin(Math.toRadians(55.0)), state.directionY() * sky.starAngleCos() - state.directionZ() * sky.starAngleSin(), 1.0e-3);
            assertEquals(-Math.cos(Math.toRadians(55.0)), state.directionY() * sky.starAngleSin() + state.directionZ() * sky.starAngleCos(), 1.0e-3);

            // 60 frames of 0.05 s each carry the position past the initial delay.
            for (int tick = 0; tick < 60; tick++) {
                client.renderFrame();
            }
            float position = state.cyclePositionSeconds();
            assertTrue(position > 0.0F);
            // At speed 4 one frame adds 4 × 0.05 = 0.2 s.
            this.controller.setTimingSpeed(4.0F);
            client.renderFrame();
            assertEquals(position + 0.2F, state.cyclePositionSeconds(), 1.0e-3F);
            // While frozen, two frames add nothing; after unfreezing, one frame at speed 4 adds
            // another 0.2 s.
            this.controller.setFrozen(true);
            client.renderFrame();
            client.renderFrame();
            assertEquals(position + 0.2F, state.cyclePositionSeconds(), 1.0e-3F);
            this.controller.setFrozen(false);
            client.renderFrame();
            assertEquals(position + 0.4F, state.cyclePositionSeconds(), 1.0e-3F);

            // The overrides apply on the next frame: the chosen message, a forced dot, and the
            // fade-in preview's night factor of 0.16.
            this.controller.selectMessage(PulsarMessage.NUMBER_47569713);
            this.controller.setPulseOverride(PulsarController.PulseOverride.DOT);
            this.controller.setFadePreview(PulsarController.FadePreview.FADE_IN);
            client.renderFrame();
            assertEquals(PulsarMessage.NUMBER_47569713, state.message());
            assertEquals('.', state.currentSymbol());
            assertEquals(0.16F, state.visualNightFactor());
            // A rest override shows the null character as the symbol and a pulse of zero.
            this.controller.setPulseOverride(PulsarController.PulseOverride.REST);
            client.renderFrame();
            assertEquals('\0', state.currentSymbol());
            assertEquals(0.0F, state.pulse());
        }
    }
}
