/*
 * Checks the Milky Way renderer's band buffer, its two textures and when it skips drawing, and
 * which sky passes one full client frame records. Each check reads the device's live buffer list
 * and the passes recorded after they are cleared.
 */
package dev.sydania.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.sydania.client.sky.TestSkies;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import net.minecraft.client.StandInClient;
import net.minecraft.client.renderer.texture.TextureManager;

import org.junit.jupiter.api.Test;

/** Job 7 and the renderers' draw rules. */
class RenderersTest {
    @Test
    void milkyWayDrawsItsBandWithTheNormalAndAlpineTextures() {
        List<GpuBuffer> buffers = RenderSystem.getDevice().buffers();
        try (MilkyWayRenderer renderer = new MilkyWayRenderer(new RenderTarget("Sky"), new TextureManager())) {
            GpuBuffer band = buffers.get(buffers.size() - 1);
            // 128 × 12 × 4 × 20 = 122,880 bytes; the first vertex position lies 99 units from the
            // origin.
            assertEquals(128 * 12 * 4 * 20, band.size());
            ByteBuffer vertex = band.data();
            assertEquals(99.0, Math.sqrt(Math.pow(vertex.getFloat(0), 2) + Math.pow(vertex.getFloat(4), 2) + Math.pow(vertex.getFloat(8), 2)), 1.0e-3);

            RenderSystem.getDevice().passes().clear();
            renderer.render(new PoseStack(), TestSkies.night(1.0F));
            RenderPass.Draw draw = RenderSystem.getDevice().passes().get(0).draws().get(0);
            // 9216 is 128 × 12 × 6, six indices for each four-vertex cell counted in the buffer
            // size.
            assertEquals(9216, draw.indexCount());
            // Sampler0 gets the normal band texture and Sampler1 the alpine one, matched by label
            // prefix.
            assertTrue(draw.textures().get("Sampler0").label().startsWith("poks_celestials:textures/environment/milky_way.png"));
            assertTrue(draw.textures().get("Sampler1").label().startsWith("poks_celestials:textures/environment/milky_way_alpine.png"));

            RenderSystem.getDevice().passes().clear();
            // A second sky value of 0 draws nothing.
            renderer.render(new PoseStack(), TestSkies.sky(1.0F, 0.0F, 1.0F, 0.0F));
            assertTrue(RenderSystem.getDevice().passes().isEmpty());
        }
    }

    @Test
    void aQuietVisibleNightDrawsOnlyTheMilkyWayStarsAndPlanets() {
        // Even with rain and thunder on, the night frame records exactly these three passes, in
        // this order.
        try (StandInClient client = new StandInClient(Map.of("world", "Alpha", "rain", "1", "thunder", "1"))) {
            client.renderFrame();
            assertEquals(List.of("Pok's Celestials Milky Way", "Pok's Celestials stars", "Pok's Celestials planets"),
                RenderSystem.getDevice().passes().stream().map(RenderPass::label).toList());
        }
        try (StandInClient client = new StandInClient(Map.of("clock", "6000"))) {
            // At clock 6000 the frame records no passes, even after the debug comet command.
            client.command("/celestials debug comet start");
            client.renderFrame();
            assertTrue(RenderSystem.getDevice().passes().isEmpty());
        }
    }
}
