/*
 * Checks the isolated-meteor and meteor-shower controllers, and the two renderers that upload
 * their vertices. Each test drives a shared controller singleton with sky states built by
 * TestSkies and advances time through tick calls, then reads counts, flags and palettes back. The
 * renderer tests read the last GPU buffer the device created and the passes it recorded. Both
 * controllers are process-wide instances, so the after-each hook resets them and closes the
 * client; meteors or an event from one test never carry into the next.
 */
package dev.sydania.client.meteor;

import static dev.sydania.client.sky.TestSkies.night;
import static dev.sydania.client.sky.TestSkies.sky;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.sydania.client.sky.TestSkies;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.StandInClient;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs 10 and 11: isolated meteors and meteor showers, and their renderers' uploads. */
class MeteorTest {
    /**
     * Constructed for each test with no options and closed in the after-each hook.
     */
    private final StandInClient client = new StandInClient(Map.of());
    /**
     * These are singletons whose state outlives each test instance, so the reset calls in the
     * after-each hook are required.
     */
    private final MeteorController meteors = MeteorController.instance();
    private final MeteorShowerController shower = MeteorShowerController.instance();

    @AfterEach
    void leaveTheLevel() {
        // Both resets run before the client closes; skipping them would leave active meteors or an
        // event that change the counts asserted in later tests.
        this.meteors.resetForLevelChange();
        this.shower.resetForWorldChange();
        this.client.close();
    }

    /**
     * Reports whether the first recorded vertex colour is one of the two plain tints, 255/246/219
     * or 255/232/255; any other colour counts as prismatic. Only the first vertex is read, so the
     * controller must hold at least one meteor or colours.get(0) throws.
     */
    private static boolean plainTint(MeteorController controller) {
        List<int[]> colours = new ArrayList<>();
        // Only setColor records anything; position, UV and normal calls are accepted and ignored,
        // each returning this so chained calls keep working.
        controller.writeVertices(new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                return this;
            }

            @Override
            public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                colours.add(new int[] {red, green, blue});
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                return this;
            }

            @Override
            public VertexConsumer setNormal(float x, float y, float z) {
                return this;
            }
        });
        int[] first = colours.get(0);
        return first[0] == 255 && (first[1] == 246 && first[2] == 219 || first[1] == 232 && first[2] == 255);
    }

    /** Natural meteors over a run of clear nights; how many had a prismatic tint. */
    private int prismaticNaturalMeteors(float frozenAlpineInfluence) {
        // Arms the schedule at 1000 s, then steps 116 s at a time for 60 meteors, asserting each
        // step leaves exactly one meteor active so every tint sample reads one meteor.
        float now = 1000.0F;
        this.meteors.tick(sky(now, 1.0F, 1.0F, frozenAlpineInfluence));
        int prismatic = 0;
        for (int meteor = 0; meteor < 60; meteor++) {
            now += 116.0F;
            this.meteors.tick(sky(now, 1.0F, 1.0F, frozenAlpineInfluence));
            assertEquals(1, this.meteors.activeCount());
            // Anything that is not a plain tint adds one, so the result ranges from 0 to 60.
            prismatic += plainTint(this.meteors) ? 0 : 1;
        }
        return prismatic;
    }

    @Test
    void theFirstNaturalMeteorFalls25To65SecondsIntoAnActiveSky() {
        // The tick at 100 s arms the schedule. At 124.99 s it is 24.99 s in, just short of the 25
        // s floor, and at 165.01 s it is 65.01 s in, just past the 65 s ceiling, so both edges of
        // the window are checked.
        this.meteors.tick(night(100.0F));
        this.meteors.tick(night(124.99F));
        assertEquals(0, this.meteors.activeCount());
        this.meteors.tick(night(165.01F));
        assertEquals(1, this.meteors.activeCount());
        // An inactive sky clears the flying meteor at once, only 0.01 s after it appeared.
        this.meteors.tick(TestSkies.inactive(165.02F));
        assertEquals(0, this.meteors.activeCount());
    }

    @Test
    void aPoorSkyAtTheDueTimeRetries8SecondsLater() {
        this.meteors.tick(night(100.0F));
        // At the due time the second sky value is 0.3 instead of 1.0, so no meteor spawns.
        this.meteors.tick(sky(165.01F, 1.0F, 0.3F, 0.0F));
        assertEquals(0, this.meteors.activeCount());
        // 172.9 is 7.89 s after the failed attempt, still before the retry; 173.02 is 8.01 s after
        // it, so the retry spawns.
        this.meteors.tick(night(172.9F));
        assertEquals(0, this.meteors.activeCount());
        this.meteors.tick(night(173.02F));
        assertEquals(1, this.meteors.activeCount());
    }

    @Test
    void sixteenSlotsAreReusedAndFreedAfterTheirFlight() {
        // All seventeen spawns report success although only sixteen stay active, so the
        // seventeenth takes over a used slot rather than failing.
        for (int spawn = 0; spawn < 17; spawn++) {
            assertTrue(this.meteors.spawnDebugSingle(night(10.0F)));
        }
        assertEquals(16, this.meteors.activeCount());
        this.meteors.tick(night(10.0F));
        assertEquals(16, this.meteors.activeCount());
        // 1.8 s after spawning, every meteor has finished its flight and freed its slot.
        this.meteors.tick(night(11.8F));
        assertEquals(0, this.meteors.activeCount());
        // Debug spawns are refused when the second sky value is 0.5, when weather is 0.05, or when
        // the sky is inactive.
        assertFalse(this.meteors.spawnDebugSingle(sky(12.0F, 0.5F, 1.0F, 0.0F)));
        assertFalse(this.meteors.spawnDebugPrismatic(sky(12.0F, 1.0F, 0.05F, 0.0F)));
        assertFalse(this.meteors.spawnDebugSingle(TestSkies.inactive(12.0F)));
    }

    @Test
    void naturalMeteorsArePrismaticOnlyInFrozenAlpineSkies() {
        assertEquals(0, prismaticNaturalMeteors(0.0F));
        // Reset between runs so the alpine run starts from a fresh schedule, not from the state
        // the first 60 meteors left.
        this.meteors.resetForLevelChange();
        assertTrue(prismaticNaturalMeteors(0.2F) > 0);
    }

    @Test
    void theRendererUploadsOnlyWhenTheControllerIsDirty() {
        // The device's buffer list is live, so after construction its last entry is the buffer the
        // renderer allocated.
        List<GpuBuffer> buffers = RenderSystem.getDevice().buffers();
        try (MeteorRenderer renderer = new MeteorRenderer(new RenderTarget("Sky"))) {
            GpuBuffer buffer = buffers.get(buffers.size() - 1);
            // Cleared so the next assertion sees only the passes from this render.
            RenderSystem.getDevice().passes().clear();
            renderer.render(new PoseStack(), night(5.0F));
            // With no meteors, no pass is recorded at all.
            assertTrue(RenderSystem.getDevice().passes().isEmpty());

            this.meteors.spawnDebugSingle(night(5.0F));
            renderer.render(new PoseStack(), night(5.0F));
            assertEquals(384, RenderSystem.getDevice().passes().get(0).draws().get(0).indexCount());
            // Byte 23 is a probe inside the uploaded vertex data; a non-zero value means the
            // upload happened.
            assertTrue(buffer.data().get(23) != 0);
            // Zeroing the buffer and rendering again shows that the renderer skips the upload
            // while the controller is unchanged.
            buffer.data().put(0, new byte[buffer.size()]);
            renderer.render(new PoseStack(), night(5.0F));
            assertEquals(0, buffer.data().get(23));
            // A new spawn marks the controller dirty, so the next render writes the buffer again.
            this.meteors.spawnDebugSingle(night(5.0F));
            renderer.render(new PoseStack(), night(5.0F));
            assertTrue(buffer.data().get(23) != 0);
        }
    }

    /** Over many nights: {events, prismatic events}; each night rolls once and its event ends by time. */
    private int[] naturalShowers(float frozenAlpineInfluence) {
        // Night n starts at dusk = 1000 + n × 2000 s, for example night 3 at 7000 s. The first two
        // ticks raise the second sky value from 0.1 to 1.0 at dusk, and 151 s later a rolled event
        // is running.
        int events = 0;
        int prismatic = 0;
        for (int night = 0; night < 300; night++) {
            float dusk = 1000.0F + night * 2000.0F;
            this.shower.tick(sky(dusk, 0.1F, 1.0F, frozenAlpineInfluence));
            this.shower.tick(sky(dusk + 1.0F, 1.0F, 1.0F, frozenAlpineInfluence));
            this.shower.tick(sky(dusk + 151.0F, 1.0F, 1.0F, frozenAlpineInfluence));
            if (this.shower.eventActive()) {
                events++;
                prismatic += this.shower.prismaticEvent() ? 1 : 0;
                assertFalse(this.shower.debugEvent());
                // 420.01 s into the event, it has ended unless it was flagged to last until the
                // end of the night.
                this.shower.tick(sky(dusk + 151.0F + 420.01F, 1.0F, 1.0F, frozenAlpineInfluence));
                assertEquals(this.shower.untilEndOfNight(), this.shower.eventActive());
            }
            // At dusk + 1500 s the same rule holds, whether or not an event was seen earlier.
            this.shower.tick(sky(dusk + 1500.0F, 1.0F, 1.0F, frozenAlpineInfluence));
            assertEquals(this.shower.untilEndOfNight(), this.shower.eventActive());
        }
        return new int[] {events, prismatic};
    }

    @Test
    void aNightRollsOnceForANaturalShowerThatIsPrismaticOnlyInFrozenAlpineSkies() {
        int[] normal = naturalShowers(0.0F);
        // Between 30 and 84 showers in 300 nights, 10% to 28%, and none prismatic without alpine
        // influence.
        assertTrue(normal[0] >= 30 && normal[0] <= 84, "showers in 300 nights: " + normal[0]);
        assertEquals(0, normal[1]);
        int[] alpine = naturalShowers(0.2F);
        // Under alpine influence some showers are prismatic, but not all of them.
        assertTrue(alpine[1] > 0 && alpine[1] < alpine[0], alpine[1] + " of " + alpine[0]);
    }

    @Test
    void aShowerStreamsMeteorsByIntensityPausesInBadWeatherAndEndsAtDawn() {
        // Debug starts are refused for a second sky value of 0.5 or for weather of 0.05.
        assertFalse(this.shower.startDebugEvent(sky(0.0F, 0.5F, 1.0F, 0.0F), 2));
        assertFalse(this.shower.startDebugEvent(sky(0.0F, 1.0F, 0.05F, 0.0F), 2));
        assertTrue(this.shower.startDebugEvent(night(10.0F), 5));
        // A requested intensity of 5 is reported as 3.
        assertEquals(3, this.shower.intensity());
        float now = 10.0F;
        // About 100 ticks 0.01 s apart cover one second, in which the stream yields 8 to 13
        // meteors.
        for (; now <= 11.0F; now += 0.01F) {
            this.shower.tick(night(now));
        }
        int streamed = this.shower.activeCount();
        assertTrue(streamed >= 8 && streamed <= 13, String.valueOf(streamed));
        // Weather of 0.05 pauses spawning for the next second, so the count stays at the streamed
        // value.
        for (; now <= 12.0F; now += 0.01F) {
            this.shower.tick(sky(now, 1.0F, 0.05F, 0.0F));
        }
        assertEquals(streamed, this.shower.activeCount());
        // A second sky value of 0.2 ends the event, yet meteors already flying stay active.
        this.shower.tick(sky(now, 0.2F, 1.0F, 0.0F));
        assertFalse(this.shower.eventActive());
        assertEquals(streamed, this.shower.activeCount());

        // A prismatic debug event asked for intensity 0 reports 1 and picks one of three palettes.
        assertTrue(this.shower.startDebugPrismaticEvent(night(now), 0));
        assertEquals(1, this.shower.intensity());
        assertTrue(Set.of("warm", "verdant", "mixed").contains(this.shower.paletteName()));
        // Stopping a debug event clears its meteors and returns the palette to normal.
        this.shower.stopDebugEvent();
        assertEquals(0, this.shower.activeCount());
        assertEquals("normal", this.shower.paletteName());
    }

    @Test
    void theShowerRendererUploadsOnlyWhenTheControllerIsDirty() {
        List<GpuBuffer> buffers = RenderSystem.getDevice().buffers();
        try (MeteorShowerRenderer renderer = new MeteorShowerRenderer(new RenderTarget("Sky"))) {
            GpuBuffer buffer = buffers.get(buffers.size() - 1);
            // One tick after an intensity-1 event starts, there are meteors to draw.
            this.shower.startDebugEvent(night(5.0F), 1);
            this.shower.tick(night(5.0F));
            RenderSystem.getDevice().passes().clear();
            renderer.render(night(5.0F));
            assertEquals(576, RenderSystem.getDevice().passes().get(0).draws().get(0).indexCount());
            assertTrue(buffer.data().get(23) != 0);
            buffer.data().put(0, new byte[buffer.size()]);
            renderer.render(night(5.0F));
            assertEquals(0, buffer.data().get(23));
            // Advancing to 6 s changes the meteors, so the controller is dirty and the buffer is
            // written again.
            this.shower.tick(night(6.0F));
            renderer.render(night(6.0F));
            assertTrue(buffer.data().get(23) != 0);
        }
    }
}
