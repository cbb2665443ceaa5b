/*
 * Reads the F3 lines the client shows for the mod's three debug entries (sky visibility, planets
 * and pulsar) after a set of debug commands. Lines with fixed values are matched exactly, and
 * lines with varying values by prefix. A second test checks that the planet ids override switches
 * the planets entry on and off.
 */
package dev.sydania.client.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sydania.SydaNiaClient;

import java.util.List;
import java.util.Map;

import net.minecraft.client.StandInClient;
import net.minecraft.client.gui.components.debug.DebugScreenEntryStatus;

import org.junit.jupiter.api.Test;

/** Job 14: the three debug-screen entries as the F3 overlay shows them. */
class DebugEntriesTest {
    @Test
    void entriesShowSkyPlanetsAndPulsarStateAndTheSkyAndPulsarOnesOpenInTheOverlay() {
        // One frame later game time is day 96.75, midnight.
        try (StandInClient client = new StandInClient(Map.of("clock", "2321999", "moon", "4", "height", "72", "world", "Entries"))) {
            client.renderFrame();
            // The sky and pulsar entries start in the overlay, while planets start hidden until
            // ids are turned on.
            assertEquals(DebugScreenEntryStatus.IN_OVERLAY, client.minecraft.debugEntries.getStatus(SydaNiaClient.SKY_VISIBILITY_DEBUG));
            assertEquals(DebugScreenEntryStatus.IN_OVERLAY, client.minecraft.debugEntries.getStatus(SydaNiaClient.PULSAR_DEBUG));
            client.command("/celestials debug aurora start");
            client.command("/celestials debug pulsar preset message3");
            client.command("/celestials debug pulsar set pulse rest");
            client.command("/celestials debug planets set ids on");
            // This second frame refreshes the entries with the aurora, pulsar and planet overrides
            // in place.
            client.renderFrame();

            List<String> screen = client.debugScreen();
            String sky = "[F3 poks_celestials:sky_visibility] ";
            // With moon phase 4 and a clear sky, Moon reads 0.00 and Weather 1.00. Y72 comes from
            // the height option.
            assertEquals(List.of(sky + "Pok's Celestials Debug", sky + "Local: 0.00", sky + "Regional: 0.00", sky + "Combined: 0.00",
                sky + "Moon: 0.00", sky + "Weather: 1.00", sky + "Night: 1.00", sky + "Sky: Normal Y72 Alt0.00 M0.00 A0.00",
                sky + "Stars +0.00 Major +0.00 Faint +0.00 | MW +0.00 Blend 0.00"), screen.subList(0, 9));
            assertTrue(screen.get(9).startsWith(sky + "Aurora: POLAR I2 A"), screen.get(9));
            String planets = "[F3 poks_celestials:planets] ";
            // Clock 2321999 plus one frame is 2322000 ticks, and 2322000 / 24000 = 96.75 days.
            assertEquals(planets + "Pok's Planets | day 96.750 | speed x1.0 | size x1.00 | light x1.00", screen.get(10));
            assertEquals(planets + "bright_cream | longitude  224.6 deg | period 192 d", screen.get(11));
            assertEquals(planets + "ashen_white | longitude  203.2 deg | period 1217 d", screen.get(15));
            String pulsar = "[F3 poks_celestials:pulsar_dev] ";
            assertTrue(screen.get(16).startsWith(pulsar + "Pok's Pulsar DEV | forced | night 96 | considered "), screen.get(16));
            // Preset message3 shows its number without the name prefix.
            assertEquals(pulsar + "Message: 47569713", screen.get(17));
            // A forced rest pulse shows the rest/gap token with no letter and a zero envelope.
            assertTrue(screen.get(18).startsWith(pulsar + "Token rest/gap | letter - | envelope 0.000"), screen.get(18));
            assertEquals(pulsar + "Timing x1.00 | pulse REST | size x1.00 | light x1.00", screen.get(19));
        }
    }

    @Test
    void planetIdsSwitchThePlanetsEntryAndResetHidesIt() {
        try (StandInClient client = new StandInClient(Map.of())) {
            client.command("/celestials debug planets set ids on");
            // No frame is drawn here; the entry's status changes as soon as the command runs.
            assertEquals(DebugScreenEntryStatus.ALWAYS_ON, client.minecraft.debugEntries.getStatus(SydaNiaClient.PLANETS_DEBUG));
            client.command("/celestials debug planets set ids off");
            assertEquals(DebugScreenEntryStatus.NEVER, client.minecraft.debugEntries.getStatus(SydaNiaClient.PLANETS_DEBUG));
            client.command("/celestials debug planets set ids on");
            client.command("/celestials debug planets reset");
            // Reset hides the planets entry, so no line in the screen comes from it.
            assertTrue(client.debugScreen().stream().noneMatch(line -> line.startsWith("[F3 poks_celestials:planets]")));
        }
    }
}
