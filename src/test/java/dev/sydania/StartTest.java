/*
 * Checks what the mod's client start leaves behind, how its sky hook draws, and how a level change
 * clears debug state, all through StandInClient. Most tests open a client in try-with-resources so
 * it closes even when an assertion fails. The buffer test closes its client by hand so it can look
 * at the buffers afterwards. The outputs compared are the client's render log, where entry order
 * is draw order, and its chat lines.
 */
package dev.sydania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.sydania.client.sky.SkyVisibilityController;
import dev.sydania.client.sky.StarCatalog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.minecraft.client.StandInClient;
import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.minecraft.client.renderer.RenderPipelines;

import org.junit.jupiter.api.Test;

/** Jobs 1-3: the client start, the sky hook and the level-change reset, as the stand-in loader joins them. */
class StartTest {
    @Test
    void clientStartRegistersPipelinesDebugEntriesCommandAndCatalog() {
        // Locations are turned into strings so they can be matched against the namespaced form
        // "poks_celestials:pipeline/<name>".
        List<String> locations = RenderPipelines.getStaticPipelines().stream().map(RenderPipeline::getLocation).map(Object::toString).toList();
        for (String pipeline : List.of("star_cores", "star_halos", "planet_cores", "planet_halos", "milky_way", "meteors",
            "meteor_shower", "aurora", "comet", "pulsar")) {
            // The pipeline name is the assertion message, so a failure names the missing pipeline.
            assertTrue(locations.contains("poks_celestials:pipeline/" + pipeline), pipeline);
        }
        // This compares sets, so any extra registered entry fails the test as surely as a missing
        // one.
        assertEquals(Set.of(SydaNiaClient.SKY_VISIBILITY_DEBUG, SydaNiaClient.PLANETS_DEBUG, SydaNiaClient.PULSAR_DEBUG),
            DebugScreenEntries.allEntries().keySet());
        assertEquals(8000, StarCatalog.highPreset().size());
        try (StandInClient client = new StandInClient(Map.of())) {
            // A result of 1 is what these tests treat as an accepted command; refused commands
            // return 0 in the command tests.
            assertEquals(1, client.command("/celestials debug help"));
        }
    }

    @Test
    void nightOverworldFrameDrawsTheModsPassesInOrderInsteadOfTheVanillaStars() {
        try (StandInClient client = new StandInClient(Map.of("world", "Alpha"))) {
            // This first frame runs before any debug command, as in the command tests' night
            // helper, so the commands see the sky state of this Overworld night.
            client.renderFrame();
            for (String system : List.of("comet start", "meteor start", "meteor preset shower1", "pulsar start", "aurora start")) {
                assertEquals(1, client.command("/celestials debug " + system), system);
            }
            // This second frame draws with the comet, meteor, shower, pulsar and aurora events
            // running.
            client.renderFrame();
            List<String> log = client.renderLog();
            // The draw order is fixed and the vanilla star pass is absent. The counts follow six
            // indices per quad: 48000 star-core indices are 8000 quads, one per catalog star, and
            // 9216 Milky Way indices are 1536 quads.
            assertEquals(List.of(
                "[render] Pok's Celestials Milky Way | poks_celestials:pipeline/milky_way | 9216 indices",
                "[render] Pok's Celestials stars | poks_celestials:pipeline/star_cores | 48000 indices",
                "[render] Pok's Celestials stars | poks_celestials:pipeline/star_halos | 2400 indices",
                "[render] Pok's Celestials planets | poks_celestials:pipeline/planet_cores | 30 indices",
                "[render] Pok's Celestials planets | poks_celestials:pipeline/planet_halos | 30 indices",
                "[render] Pok's Celestials comet | poks_celestials:pipeline/comet | 348 indices",
                "[render] Pok's Celestials meteors | poks_celestials:pipeline/meteors | 384 indices",
                "[render] Pok's Celestials meteor shower | poks_celestials:pipeline/meteor_shower | 576 indices",
                "[render] Pok's Celestials pulsar | poks_celestials:pipeline/pulsar | 48 indices"), log.subList(0, 9));
            // Ten passes means nothing else drew. The aurora's index count varies, so only its
            // prefix is checked.
            assertEquals(10, log.size());
            assertTrue(log.get(9).startsWith("[render] Pok's Celestials aurora | poks_celestials:pipeline/aurora | "));
        }
    }

    @Test
    void outsideTheOverworldTheVanillaStarsDrawAndNoneOfTheMods() {
        try (StandInClient client = new StandInClient(Map.of("dimension", "the_nether"))) {
            client.renderFrame();
            assertEquals(List.of("[render] Vanilla stars | - | 0 indices"), client.renderLog());
        }
    }

    @Test
    void closingTheSkyRendererReleasesEveryRenderersBuffers() {
        // The device keeps one growing list of buffers. Taking the part past the earlier size
        // isolates the buffers made by this client's constructor.
        List<GpuBuffer> buffers = RenderSystem.getDevice().buffers();
        int before = buffers.size();
        StandInClient client = new StandInClient(Map.of());
        // The slice is copied because a subList view of a list that later changes in structure is
        // no longer usable.
        List<GpuBuffer> made = new ArrayList<>(buffers.subList(before, buffers.size()));
        assertEquals(10, made.size());
        assertTrue(made.stream().noneMatch(GpuBuffer::isClosed));

        // This close is done by hand, with no try block, so a frame can still be rendered after
        // it.
        client.close();
        assertTrue(made.stream().allMatch(GpuBuffer::isClosed));
        client.renderFrame();
        // After close, no pass on the device may record any draw.
        assertTrue(RenderSystem.getDevice().passes().stream().map(RenderPass::draws).allMatch(List::isEmpty));
    }

    @Test
    void levelChangeEndsDebugEventsAndResetsEveryOverride() {
        try (StandInClient client = new StandInClient(Map.of("world", "Alpha"))) {
            client.renderFrame();
            for (String command : List.of("aurora start", "meteor start", "meteor preset shower2", "comet start", "planets set speed 10",
                "pulsar start", "sky preset frozen")) {
                assertEquals(1, client.command("/celestials debug " + command), command);
            }
            client.command("/celestials debug status");
            assertEquals("[chat] Pok's Celestials DEV: active overrides: aurora, meteor, comet, planets, pulsar, sky", last(client));

            // Fires the Fabric level-change event directly with the client's game and level, the
            // same call a real level switch would make.
            ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.invoker().afterLevelChange(client.minecraft, client.level);

            assertEquals(false, SkyVisibilityController.instance().state().active());
            client.command("/celestials debug status");
            assertEquals("[chat] Pok's Celestials DEV: active overrides: none", last(client));
            client.command("/celestials debug aurora status");
            assertEquals("[chat] Pok's Celestials DEV: aurora inactive", last(client));
            client.command("/celestials debug meteor status");
            assertEquals("[chat] Pok's Celestials DEV: meteor shower inactive; isolated 0", last(client));
        }
    }

    /**
     * Returns the newest chat line. An empty chat makes get(-1) throw IndexOutOfBoundsException.
     */
    static String last(StandInClient client) {
        return client.chat.lines().get(client.chat.lines().size() - 1);
    }
}
