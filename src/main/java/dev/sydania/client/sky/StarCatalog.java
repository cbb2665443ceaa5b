/*
 * Generates one shared catalog of 8,000 stars from a fixed seed when the class loads and hands it
 * out through highPreset. Each catalog keeps an unmodifiable copy of its stars and counts the
 * haloed ones once, in the constructor.
 */
package dev.sydania.client.sky;

import java.util.List;

public final class StarCatalog {
    public static final long CATALOG_SEED = 5786926867177360467L;
    public static final int HIGH_STAR_COUNT = 8_000;

    // Generated once and shared as a deterministic instance.
    private static final StarCatalog HIGH_PRESET = StarGenerator.generate(
            HIGH_STAR_COUNT,
            CATALOG_SEED
    );

    private final List<Star> stars;
    // Counted once; the star list is immutable.
    private final int haloCount;

    StarCatalog(List<Star> stars) {
        // List.copyOf gives an unmodifiable list and throws on null stars.
        this.stars = List.copyOf(stars);
        this.haloCount = (int) this.stars.stream().filter(Star::hasHalo).count();
    }

    public static StarCatalog highPreset() {
        return HIGH_PRESET;
    }

    public List<Star> stars() {
        return this.stars;
    }

    public int size() {
        return this.stars.size();
    }

    public int haloCount() {
        return this.haloCount;
    }
}
