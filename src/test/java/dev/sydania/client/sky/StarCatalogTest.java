/*
 * Checks that star generation repeats per seed, splits stars by fixed class shares and rejects
 * impossible counts, and that StarFieldRenderer packs a catalog into core and halo vertex buffers.
 * The buffer test reads the shared device's buffer list, so the renderer's constructor must make
 * those two buffers last.
 */
package dev.sydania.client.sky;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.sydania.client.render.StarFieldRenderer;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Job 6: the deterministic star catalog and the star field's buffers. */
class StarCatalogTest {
    private static Map<StarClass, Long> classes(StarCatalog catalog) {
        return catalog.stars().stream().collect(Collectors.groupingBy(Star::starClass, Collectors.counting()));
    }

    @Test
    void theHighCatalogHas8000StarsByClassWithHalosOnTheBrightOnes() {
        StarCatalog catalog = StarCatalog.highPreset();
        // The shares are 1, 4, 13, 27 and 55 percent of the 8000 stars.
        assertEquals(Map.of(StarClass.MAJOR, 80L, StarClass.BRIGHT, 320L, StarClass.MEDIUM, 1040L, StarClass.FAINT, 2160L,
            StarClass.MICRO, 4400L), classes(catalog));
        // 400 halos equals the MAJOR plus BRIGHT counts, 80 plus 320.
        assertEquals(400, catalog.haloCount());
        assertTrue(catalog.stars().stream().filter(Star::hasHalo).allMatch(star -> star.starClass().compareTo(StarClass.BRIGHT) >= 0));
        assertTrue(catalog.stars().stream().allMatch(star ->
            Math.abs(Math.sqrt(star.directionX() * star.directionX() + star.directionY() * star.directionY()
                + star.directionZ() * star.directionZ()) - 1.0) < 1.0e-5));
    }

    @Test
    void generationIsDeterministicBySeedAndRejectsImpossibleCounts() {
        StarCatalog first = StarGenerator.generate(1000, 42L);
        assertEquals(first.stars(), StarGenerator.generate(1000, 42L).stars());
        assertNotEquals(first.stars(), StarGenerator.generate(1000, 43L).stars());
        // The same shares of 1000 stars.
        assertEquals(Map.of(StarClass.MAJOR, 10L, StarClass.BRIGHT, 40L, StarClass.MEDIUM, 130L, StarClass.FAINT, 270L,
            StarClass.MICRO, 550L), classes(first));
        assertThrows(IllegalArgumentException.class, () -> StarGenerator.generate(0, 42L));
        assertThrows(IllegalArgumentException.class, () -> StarGenerator.generate(32_001, 42L));
    }

    @Test
    void theStarFieldHoldsOneQuadPerStarAndPerHaloStar() {
        StarCatalog catalog = StarGenerator.generate(1000, 42L);
        List<GpuBuffer> buffers = RenderSystem.getDevice().buffers();
        try (StarFieldRenderer renderer = new StarFieldRenderer(new RenderTarget("Sky"), catalog)) {
            Map<String, GpuBuffer> made = buffers.subList(buffers.size() - 2, buffers.size()).stream()
                .collect(Collectors.toMap(GpuBuffer::label, Function.identity()));
            GpuBuffer cores = made.get("Pok's Celestials star cores");
            // Four vertices per star at 28 bytes each: position 12, UV 8, colour 4, normal 4.
            assertEquals(1000 * 4 * 28, cores.size());
            // 50 halo quads match the 10 MAJOR and 40 BRIGHT stars here.
            assertEquals(50 * 4 * 28, made.get("Pok's Celestials star halos").size());

            Star star = catalog.stars().get(0);
            ByteBuffer vertex = cores.data();
            // Subtracting the centre, 100 units along the direction, leaves the corner offset,
            // whose length of coreSize times root 2 fits a square of half-width coreSize.
            float x = vertex.getFloat(0) - star.directionX() * 100.0F;
            float y = vertex.getFloat(4) - star.directionY() * 100.0F;
            float z = vertex.getFloat(8) - star.directionZ() * 100.0F;
            assertEquals(star.coreSize() * Math.sqrt(2.0), Math.sqrt(x * x + y * y + z * z), 1.0e-3);
            // Byte 12 is U, and this corner's U is 1.
            assertEquals(1.0F, vertex.getFloat(12));
            // Colour starts at byte 20 as red premultiplied by brightness; its alpha byte, 23,
            // carries the twinkle strength.
            assertEquals(Math.round(star.red() * star.brightness() * 255.0F), Byte.toUnsignedInt(vertex.get(20)));
            assertEquals(Math.round(star.chromaticTwinkleStrength() * 255.0F), Byte.toUnsignedInt(vertex.get(23)));
        }
        // generate must accept five stars, or assertThrows would see IllegalArgumentException, so
        // the renderer's constructor must refuse this catalog.
        assertThrows(IllegalStateException.class, () -> new StarFieldRenderer(new RenderTarget("Sky"), StarGenerator.generate(5, 42L)));
    }
}
