/*
 * Sends /celestials debug commands through StandInClient.command and checks two things: the
 * returned result (1 accepted, 0 refused) and the last chat line, which starts with the OK or
 * ERROR prefix. Each test begins with a fresh client that has already drawn one night frame. Tests
 * that need daylight or another dimension close that client and replace the field. The controller
 * singletons are then queried directly to confirm that a command really changed them.
 */
package dev.sydania.client.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.sydania.SydaNiaClient;
import dev.sydania.client.aurora.AuroraController;
import dev.sydania.client.aurora.AuroraType;
import dev.sydania.client.comet.CometController;
import dev.sydania.client.meteor.MeteorController;
import dev.sydania.client.meteor.MeteorShowerController;
import dev.sydania.client.planet.PlanetController;
import dev.sydania.client.pulsar.PulsarController;
import dev.sydania.client.sky.BiomeSkyProfile;
import dev.sydania.client.sky.SkyVisibilityController;

import java.util.Map;

import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.StandInClient;
import net.minecraft.client.gui.components.debug.DebugScreenEntryStatus;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs 15-22: /celestials debug through the dispatcher that the command registration handed over. */
class CelestialsDebugCommandTest {
    private static final String OK = "[chat] Pok's Celestials DEV: ";
    private static final String ERROR = "[chat error] Pok's Celestials DEV: ";

    /**
     * JUnit makes a new test instance for each test method by default, so every test gets its own
     * night client.
     */
    private StandInClient client = night(Map.of());

    @AfterEach
    void closeClient() {
        // Closes whichever client the field holds last, including one swapped in by a test.
        this.client.close();
    }

    private static StandInClient night(Map<String, String> options) {
        StandInClient client = new StandInClient(options);
        // One frame is drawn before returning, so commands that need a visible Overworld night see
        // this frame's state.
        client.renderFrame();
        return client;
    }

    private void answers(String command, int result, String line) {
        assertEquals(result, this.client.command("/celestials debug " + command), command);
        assertEquals(line, this.client.chat.lines().get(this.client.chat.lines().size() - 1), command);
    }

    @Test
    void globalHelpListStatusAndReset() {
        // An empty word answers the same as help.
        answers("", 1, OK + "use list/status/reset or <system> status|start|stop|reset|preset|set");
        answers("help", 1, OK + "use list/status/reset or <system> status|start|stop|reset|preset|set");
        answers("list", 1, OK + "systems: aurora, meteor, comet, planets, pulsar, sky, visibility");
        // Any set command counts as an override, so the status below lists planets.
        answers("planets set size 2", 1, OK + "planet size 2.00");
        answers("status", 1, OK + "active overrides: planets");
        answers("reset", 1, OK + "all debug overrides reset");
        answers("status", 1, OK + "active overrides: none");
    }

    @Test
    void unknownWordsAndUnattendedSourcesAreRefusedByTheDispatcher() {
        // An unknown word is rejected by the dispatcher itself, not by the mod's handlers. Its
        // message is the chat's first line.
        assertEquals(0, this.client.command("/celestials debug nothing"));
        assertTrue(this.client.chat.lines().get(0).startsWith("[chat error] Unknown or incomplete command"));
        // A parameter with no value is an incomplete command, which returns 0.
        assertEquals(0, this.client.command("/celestials debug aurora set intensity"));
        // A source that is not attended fails the command's requirement. The dispatcher then
        // treats the command as unknown and throws, instead of returning 0.
        FabricClientCommandSource unattended = new FabricClientCommandSource() {
            @Override
            public void sendFeedback(Component message) {
            }

            @Override
            public void sendError(Component message) {
            }

            @Override
            public boolean attended() {
                return false;
            }
        };
        // Calling the dispatcher directly takes the command without its leading slash.
        assertThrows(CommandSyntaxException.class, () -> this.client.dispatcher.execute("celestials debug help", unattended));
    }

    @Test
    void auroraCommandsStartTuneAndStopADebugEvent() {
        AuroraController aurora = AuroraController.instance();
        answers("aurora preset strong", 1, OK + "aurora polar intensity 3 started");
        answers("aurora set curtains 5", 1, OK + "aurora curtains 5");
        // Activity 1.00 matches intensity 3, and 0.52 is the phase a new event starts with.
        answers("aurora status", 1, OK + "aurora polar I3 activity 1.00 phase 0.52 curtains 5");
        // Changing the type restarts the event and keeps intensity 3.
        answers("aurora set type global", 1, OK + "aurora global intensity 3 started");
        assertEquals(AuroraType.GLOBAL, aurora.type());
        answers("aurora set activity auto", 1, OK + "aurora activity auto");
        answers("aurora set brightness 1.5", 1, OK + "aurora brightness 1.50");
        // The 1.5 multiplier applies to the base brightness of 0.82, giving 1.23.
        assertEquals(0.82F * 1.5F, aurora.brightness(), 1.0e-6F);
        answers("aurora stop", 1, OK + "aurora debug event stopped");
        assertFalse(aurora.eventActive());
        // Stopping ends the event but leaves the overrides in place until reset.
        answers("aurora reset", 1, OK + "aurora overrides reset");
        assertFalse(aurora.debugOverridesActive());
    }

    @Test
    void auroraCommandsRejectBadInput() {
        answers("aurora preset calm", 0, ERROR + "aurora presets: quiet, medium, strong");
        answers("aurora set glow 1", 0, ERROR + "aurora parameters: intensity, type, activity, phase, curtains, speed, brightness, corona");
        answers("aurora set intensity 4", 0, ERROR + "intensity must be in [1, 3]");
        answers("aurora set curtains many", 0, ERROR + "curtains must be an integer");
        // NaN fails the range check and is reported as out of range.
        answers("aurora set phase NaN", 0, ERROR + "phase must be in [-1.00, 1.00]");
        answers("aurora set speed auto", 0, ERROR + "speed must be a number");
        answers("aurora set type solar", 0, ERROR + "aurora type: polar or global");
        answers("aurora set corona maybe", 0, ERROR + "corona must be on/off");
        // None of the refused commands left an event running.
        assertFalse(AuroraController.instance().eventActive());
    }

    @Test
    void meteorCommandsSpawnAndRestartShowers() {
        answers("meteor start", 1, OK + "meteor spawned");
        assertEquals(1, MeteorController.instance().activeCount());
        answers("meteor preset shower3", 1, OK + "meteor shower I3 started");
        // Setting the intensity restarts the shower at that intensity.
        answers("meteor set intensity 2", 1, OK + "meteor shower I2 started");
        answers("meteor preset prismatic", 1, OK + "prismatic meteor shower I3 started");
        assertTrue(MeteorShowerController.instance().prismaticEvent());
        answers("meteor status", 1, OK + "debug prismatic shower I3 active 0");
        answers("meteor stop", 1, OK + "meteor debug events stopped");
        answers("meteor status", 1, OK + "meteor shower inactive; isolated 0");
    }

    @Test
    void meteorCommandsRejectBadInputAndDaylight() {
        answers("meteor preset storm", 0, ERROR + "meteor presets: single, shower1, shower2, shower3, prismatic");
        answers("meteor set speed 2", 0, ERROR + "meteor parameter: intensity");
        answers("meteor set intensity 0", 0, ERROR + "intensity must be in [1, 3]");
        this.client.close();
        // Clock 6000 is daytime, so single meteors and showers are both refused.
        this.client = night(Map.of("clock", "6000"));
        answers("meteor start", 0, ERROR + "requires a visible Overworld night");
        answers("meteor preset shower1", 0, ERROR + "requires a visible Overworld night");
    }

    @Test
    void cometCommandsSpawnAndTuneADebugComet() {
        CometController comet = CometController.instance();
        // great_peak is a great comet at progress 0.55, and the status needs one frame to show it.
        answers("comet preset great_peak", 1, OK + "comet great at peak started");
        this.client.renderFrame();
        answers("comet status", 1, OK + "comet great debug progress 0.55 orbit x1.0 brightness x1.00");
        answers("comet set progress 0.25", 1, OK + "comet progress 0.25");
        answers("comet set speed 2", 1, OK + "comet orbit speed 2.00");
        answers("comet set tail off", 1, OK + "comet tail off");
        answers("comet set ion off", 1, OK + "comet ion off");
        assertEquals(-1, comet.debugTailOverride());
        assertEquals(0, comet.debugIonOverride());
        // For the comet, stop clears every override, unlike aurora stop.
        answers("comet stop", 1, OK + "comet overrides reset");
        assertFalse(comet.debugOverridesActive());
    }

    @Test
    void cometCommandsRejectBadInputAndOtherDimensions() {
        answers("comet preset faint", 0, ERROR + "comet presets: common, bright, great, great_peak");
        answers("comet set coma 1", 0, ERROR + "comet parameters: progress, orbit_speed, brightness, tail, ion");
        answers("comet set brightness 9", 0, ERROR + "comet brightness must be in [0.10, 8.00]");
        answers("comet set tail long", 0, ERROR + "tail must be auto/on/off");
        this.client.close();
        this.client = night(Map.of("dimension", "the_nether"));
        // Outside the Overworld the comet refuses before checking anything else.
        answers("comet start", 0, ERROR + "enter an Overworld first");
    }

    @Test
    void planetCommandsForceVisibilitySpeedAndIds() {
        PlanetController planets = PlanetController.instance();
        answers("planets start", 1, OK + "planets forced visible true");
        answers("planets preset fast", 1, OK + "planet fast preview enabled");
        answers("planets set brightness 2", 1, OK + "planet brightness 2.00");
        answers("planets set ids on", 1, OK + "planet ids true");
        this.client.renderFrame();
        assertTrue(planets.state().forceVisible());
        // The fast preset sets orbit speed 500, which is inside the allowed [1, 10000].
        assertEquals(500.0F, planets.state().orbitSpeed());
        answers("planets stop", 1, OK + "planets forced visible false");
        answers("planets reset", 1, OK + "planet overrides reset");
        assertFalse(planets.debugOverridesActive());
        // Reset turns ids off, which puts the planets entry back to NEVER.
        assertEquals(DebugScreenEntryStatus.NEVER, this.client.minecraft.debugEntries.getStatus(SydaNiaClient.PLANETS_DEBUG));
    }

    @Test
    void planetCommandsRejectBadInput() {
        answers("planets preset slow", 0, ERROR + "planet presets: normal, visible, fast");
        answers("planets set tilt 1", 0, ERROR + "planet parameters: speed, size, brightness, visible, ids");
        answers("planets set speed 0.5", 0, ERROR + "planet speed must be in [1.00, 10000.00]");
        answers("planets set visible sometimes", 0, ERROR + "visible must be on/off");
        assertFalse(PlanetController.instance().debugOverridesActive());
    }

    @Test
    void pulsarCommandsForceMessagesAndPreviews() {
        PulsarController pulsar = PulsarController.instance();
        answers("pulsar start", 1, OK + "pulsar forced now");
        answers("pulsar preset message2", 1, OK + "pulsar message vy_tozhe_eto_vidite");
        // Messages are numbered 1 to 3, and message 3 is shown by its name.
        answers("pulsar set message 3", 1, OK + "pulsar message number_47569713");
        answers("pulsar set speed 2", 1, OK + "pulsar speed 2.00");
        answers("pulsar set freeze on", 1, OK + "pulsar freeze true");
        answers("pulsar set pulse dash", 1, OK + "pulsar pulse dash");
        answers("pulsar set fade out", 1, OK + "pulsar fade out");
        this.client.renderFrame();
        // Fade out holds the visual night factor at 0.075.
        assertEquals(0.075F, pulsar.state().visualNightFactor());
        // The pulse varies, so it is read back from the state. Formatting with Locale.ROOT matches
        // the dot the command prints, whatever the default locale.
        answers("pulsar status", 1, OK + "pulsar forced message number_47569713 pulse "
            + String.format(java.util.Locale.ROOT, "%.2f", pulsar.state().pulse()) + " speed x2.00 frozen size x1.00 brightness x1.00");
        answers("pulsar reset", 1, OK + "pulsar overrides reset");
        assertFalse(pulsar.debugOverridesActive());
    }

    @Test
    void pulsarCommandsRejectBadInputAndOtherDimensions() {
        answers("pulsar preset message4", 0, ERROR + "pulsar presets: default, message1, message2, message3");
        answers("pulsar set message 4", 0, ERROR + "pulsar message: message1, message2, message3");
        answers("pulsar set pulse blink", 0, ERROR + "pulsar pulse: auto, rest, dot, dash");
        answers("pulsar set fade sideways", 0, ERROR + "pulsar fade: auto, in, out");
        answers("pulsar set size 5", 0, ERROR + "pulsar size must be in [0.25, 4.00]");
        answers("pulsar set hue 1", 0, ERROR + "pulsar parameters: speed, size, brightness, freeze, message, pulse, fade");
        this.client.close();
        this.client = night(Map.of("dimension", "the_nether"));
        answers("pulsar start", 0, ERROR + "enter an Overworld first");
        answers("pulsar preset message1", 0, ERROR + "enter an Overworld first");
    }

    @Test
    void skyCommandsOverrideTheProfileAltitudeAndBlend() {
        answers("sky preset frozen", 1, OK + "sky preset frozen");
        this.client.renderFrame();
        // The frozen preset maps to FROZEN_ALPINE and reports altitude 168.
        assertEquals(BiomeSkyProfile.FROZEN_ALPINE, SkyVisibilityController.instance().state().biomeSkyProfile());
        assertEquals(1, this.client.command("/celestials debug sky status"));
        assertTrue(this.client.chat.lines().get(this.client.chat.lines().size() - 1).startsWith(OK + "sky Frozen Alpine y 168 "));
        answers("sky set profile mountain", 1, OK + "sky profile mountain");
        answers("sky set altitude auto", 1, OK + "sky altitude auto");
        // "milky-way" is accepted here and "milkyway" further down, so both spellings reach the
        // same parameter.
        answers("sky set milky-way 0.5", 1, OK + "Milky Way blend 0.50");
        answers("sky reset", 1, OK + "sky overrides reset");
        this.client.renderFrame();
        // After reset and a frame, the sky is back to Normal at y 80 with every blend at zero.
        answers("sky status", 1, OK + "sky Normal y 80 mountain 0.00 alpine 0.00 MW 0.00");
    }

    @Test
    void skyCommandsRejectBadInput() {
        answers("sky set milkyway 2", 0, ERROR + "Milky Way blend must be in [0.00, 1.00]");
        answers("sky set altitude high", 0, ERROR + "altitude must be a number");
        answers("sky set profile desert", 0, ERROR + "sky profile: auto, normal, mountain, frozen");
        answers("sky set haze 1", 0, ERROR + "sky parameters: profile, altitude, milkyway");
        // The altitude is set so an override exists before the unknown preset clears it.
        answers("sky set altitude 100", 1, OK + "sky altitude 100.00");
        // An unknown preset still clears the overrides first.
        answers("sky preset desert", 0, ERROR + "sky presets: normal, mountain, frozen");
        answers("status", 1, OK + "active overrides: none");
    }

    @Test
    void visibilityStatusReportsTheFramesVisibility() {
        this.client.close();
        this.client = night(Map.of("moon", "4", "rain", "1", "thunder", "1"));
        // Moon phase 4 with rain and thunder gives zero visibility, while night stays at 1.00.
        answers("visibility status", 1, OK + "visibility local 0.00 regional 0.00 combined 0.00 moon 0.00 weather 0.04 night 1.00");
    }
}
