/*
 * Checks the CometController's per-world comet schedule by reading its save file,
 * config/poks_celestials-comets.json, back as JSON. It also checks the debug comet's placement and
 * overrides. Each world name carries a random UUID, so entries from earlier runs cannot collide.
 * After each test restoreNormalSystem puts the shared controller back to its normal system.
 */
package dev.sydania.client.comet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.sydania.client.sky.SkyVisibilityController;
import dev.sydania.client.sky.SkyVisibilityState;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.StandInClient;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 9: the per-world natural comet schedule, its save file, and the debug comet. */
class CometControllerTest {
    private static final long DAY = CometController.TICKS_PER_DAY;
    private final CometController controller = CometController.instance();

    @AfterEach
    void restore() {
        this.controller.restoreNormalSystem();
    }

    private static JsonObject savedWorld(String worldName) throws IOException {
        // Save entries sit under "worlds", keyed by the name-based UUID of "single:" plus the
        // world name. The method returns null when the world has no entry.
        String key = UUID.nameUUIDFromBytes(("single:" + worldName).getBytes(StandardCharsets.UTF_8)).toString();
        JsonObject saved = JsonParser.parseString(Files.readString(Path.of("config/poks_celestials-comets.json"))).getAsJsonObject();
        return saved.getAsJsonObject("worlds").getAsJsonObject(key);
    }

    private static void midnight(StandInClient client, long day) {
        // Both clock values are set one tick before 18_000 into the given day, so the frame that
        // follows lands on that day's midnight.
        client.level.setTimes(day * DAY + 17_999L, day * DAY + 17_999L);
        client.renderFrame();
    }

    @Test
    void aDueAttemptAtNightStartsANaturalCometThatIsSavedReadBackAndExpires() throws Exception {
        String world = "Comet world " + UUID.randomUUID();
        try (StandInClient client = new StandInClient(Map.of("world", world, "clock", "17999"))) {
            client.renderFrame();
            long firstAttempt = savedWorld(world).get("nextAttemptGameTime").getAsLong();
            // The first attempt is scheduled 18 to 42 days after tick 18_000.
            assertTrue(firstAttempt >= 18_000L + 18 * DAY && firstAttempt <= 18_000L + 42 * DAY, String.valueOf(firstAttempt));
            assertFalse(this.controller.state().active());

            // Day 42's midnight is 42*DAY + 18_000, at least the latest possible first attempt, so
            // the attempt is certain to be due here.
            midnight(client, 42);
            CometRenderState state = this.controller.state();
            assertTrue(state.active());
            assertFalse(state.debug());
            assertEquals(0.0F, state.lifecycleProgress());
            JsonObject saved = savedWorld(world);
            // While a natural comet is active, the next attempt is parked at Long.MAX_VALUE.
            assertEquals(Long.MAX_VALUE, saved.get("nextAttemptGameTime").getAsLong());
            assertEquals(state.cometClass().name(), saved.getAsJsonObject("activeEvent").get("cometClass").getAsString());

            // A second controller built through the private constructor reads only the saved file.
            // Its matching comet class and direction show the active event round-trips through the
            // save.
            Constructor<CometController> constructor = CometController.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            CometController reloaded = constructor.newInstance();
            reloaded.updateFrame(SkyVisibilityController.instance().state());
            assertTrue(reloaded.state().active());
            assertEquals(state.cometClass(), reloaded.state().cometClass());
            assertEquals(state.directionX(), reloaded.state().directionX());

            // Fifteen days on, the comet has expired, and a new attempt is saved 18 to 42 days
            // after the current game time.
            midnight(client, 42 + 15);
            assertFalse(this.controller.state().active());
            long nextAttempt = savedWorld(world).get("nextAttemptGameTime").getAsLong();
            long now = client.level.getGameTime();
            assertTrue(nextAttempt >= now + 18 * DAY && nextAttempt <= now + 42 * DAY, String.valueOf(nextAttempt - now));
        }
    }

    @Test
    void aDueAttemptWaitsForTheNight() throws Exception {
        String world = "Comet day " + UUID.randomUUID();
        try (StandInClient client = new StandInClient(Map.of("world", world, "clock", "5999"))) {
            client.renderFrame();
            // Day 43 is past the latest possible first attempt, but at this daytime hour no comet
            // starts and the saved attempt stays.
            client.level.setTimes(43 * DAY + 5_999L, 43 * DAY + 5_999L);
            client.renderFrame();
            assertFalse(this.controller.state().active());
            assertNotNull(savedWorld(world).get("nextAttemptGameTime"));
            midnight(client, 43);
            assertTrue(this.controller.state().active());
        }
    }

    @Test
    void theDebugCometAppearsAboveTheCameraHeadingAtTheChosenProgress() {
        try (StandInClient client = new StandInClient(Map.of("clock", "20000"))) {
            client.renderFrame();
            // Clock 20000 puts the frame at night, so the debug spawn is accepted.
            assertTrue(this.controller.spawnDebug(CometClass.GREAT));
            client.renderFrame();
            CometRenderState state = this.controller.state();
            SkyVisibilityState sky = SkyVisibilityController.instance().state();
            // A debug comet starts at lifecycle progress 0.52.
            assertEquals(0.52F, state.lifecycleProgress());
            // The direction is rotated about the X axis by the star angle to get world axes. The
            // expected result points 56 degrees up toward -Z: Y ≈ 0.829, Z ≈ -0.559.
            float worldY = state.directionY() * sky.starAngleCos() - state.directionZ() * sky.starAngleSin();
            float worldZ = state.directionY() * sky.starAngleSin() + state.directionZ() * sky.starAngleCos();
            assertEquals(0.0, state.directionX(), 1.0e-3);
            assertEquals(Math.sin(Math.toRadians(56.0)), worldY, 1.0e-3);
            assertEquals(-Math.cos(Math.toRadians(56.0)), worldZ, 1.0e-3);
            assertTrue(state.ionTail());

            this.controller.setDebugProgress(0.25F);
            // For the tail, -1 is what "tail off" sets. For the ion tail, 0 is what "ion off"
            // sets, and -1 below brings the great comet's ion tail back.
            this.controller.setDebugTailOverride(-1);
            this.controller.setDebugIonOverride(0);
            client.renderFrame();
            assertEquals(0.25F, this.controller.state().lifecycleProgress());
            assertEquals(-1, this.controller.state().tailOverride());
            assertFalse(this.controller.state().ionTail());
            this.controller.setDebugIonOverride(-1);
            client.renderFrame();
            assertTrue(this.controller.state().ionTail());
        }
    }
}
