/*
 * Checks the orbital clock kept by the PlanetController singleton and the quads PlanetRenderer
 * builds. Orbital days are game ticks over 24,000. Forward steps are scaled by a debug speed, and
 * time running backwards resyncs to the game clock. In a Nether level the controller turns
 * inactive and the clock holds. The renderer test reads the vertex buffer the renderer allocated
 * and the passes the device records. The after-each hook clears debug settings so a speed set here
 * does not leak into other tests.
 */
package dev.sydania.client.planet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.sydania.client.render.PlanetRenderer;
import dev.sydania.client.sky.TestSkies;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import net.minecraft.client.StandInClient;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biomes;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 8: the planets' shared orbital clock and their quads. */
class PlanetControllerTest {
    private final PlanetController controller = PlanetController.instance();

    @AfterEach
    void resetDebug() {
        this.controller.resetDebug();
    }

    @Test
    void orbitalDaysFollowGameTime() {
        try (StandInClient client = new StandInClient(Map.of("clock", "35999"))) {
            client.renderFrame();
            assertEquals(1.5, this.controller.state().preciseOrbitalDays(), 1.0e-9);
            assertTrue(this.controller.state().active());
        }
    }

    @Test
    void debugSpeedScalesForwardTicksAndTimeGoingBackResyncs() {
        try (StandInClient client = new StandInClient(Map.of("clock", "24000"))) {
            this.controller.updateFrame();
            this.controller.setDebugOrbitSpeed(10.0F);
            // 1,200 forward ticks at speed 10 count as 12,000, so 24,000 + 12,000 = 36,000 ticks,
            // which is 1.5 days.
            client.level.setTimes(24_000L + 1_200L, 24_000L + 1_200L);
            this.controller.updateFrame();
            assertEquals(1.5, this.controller.state().preciseOrbitalDays(), 1.0e-9);
            // Time going back resyncs to the game clock with no speed scaling: 12,000 ticks is 0.5
            // days.
            client.level.setTimes(12_000L, 12_000L);
            this.controller.updateFrame();
            assertEquals(0.5, this.controller.state().preciseOrbitalDays(), 1.0e-9);

            // In the Nether the controller turns inactive and keeps the last value, 0.5 days.
            client.minecraft.setLevel(new ClientLevel(Level.NETHER, Biomes.holder("plains")), null);
            this.controller.updateFrame();
            assertFalse(this.controller.state().active());
            assertEquals(0.5, this.controller.state().preciseOrbitalDays(), 1.0e-9);
            // A speed of 0 is read back as 1.0.
            this.controller.setDebugOrbitSpeed(0.0F);
            this.controller.updateFrame();
            assertEquals(1.0F, this.controller.state().orbitSpeed());
        }
    }

    @Test
    void planetQuadsCarryTheirOrbitsAndDrawWhenVisibleOrForced() {
        List<GpuBuffer> buffers = RenderSystem.getDevice().buffers();
        try (PlanetRenderer renderer = new PlanetRenderer(new RenderTarget("Sky"))) {
            // The second-to-last buffer holds the orbit values in its first floats; its capacity
            // is 5 × 4 × 28 = 560 bytes.
            ByteBuffer cores = buffers.get(buffers.size() - 2).data();
            assertEquals(5 * 4 * 28, cores.capacity());
            assertEquals(192.0F, cores.getFloat(0));
            assertEquals(0.12F, cores.getFloat(4), 1.0e-6F);
            assertEquals((float) Math.toRadians(17.4), cores.getFloat(8), 1.0e-6F);

            PlanetRenderState state = new PlanetRenderState();
            // With the sixth update flag false and a sky whose second value is 0, nothing draws.
            state.update(10.0, 240_000L, 1.0F, 1.0F, 1.0F, false, false, true);
            RenderSystem.getDevice().passes().clear();
            renderer.render(new PoseStack(), TestSkies.sky(0.0F, 0.0F, 1.0F, 0.0F), state);
            assertTrue(RenderSystem.getDevice().passes().isEmpty());

            // Setting that flag true forces drawing under the same sky: one pass with two draws of
            // 30 indices each.
            state.update(10.0, 240_000L, 1.0F, 1.0F, 1.0F, true, false, true);
            renderer.render(new PoseStack(), TestSkies.sky(0.0F, 0.0F, 1.0F, 0.0F), state);
            assertEquals(List.of(30, 30), RenderSystem.getDevice().passes().get(0).draws().stream().map(RenderPass.Draw::indexCount).toList());
        }
    }
}
