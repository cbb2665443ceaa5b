/*
 * Picks meteor tints at random from three weighted colour families. A single meteor gets one tint
 * directly, while a shower picks a whole family and its meteors then draw tints from that family.
 * Each Tint pairs an RGB colour with an index for the shader.
 */
package dev.sydania.client.meteor;

import java.util.SplittableRandom;

final class PrismaticMeteorPalette {
    private static final Tint RED = new Tint(0.98f, 0.22f, 0.12f, 0);
    private static final Tint ORANGE = new Tint(1.0f, 0.46f, 0.10f, 1);
    private static final Tint GOLD = new Tint(1.0f, 0.76f, 0.18f, 2);
    private static final Tint YELLOW_GREEN = new Tint(0.70f, 0.96f, 0.20f, 3);
    private static final Tint EMERALD = new Tint(0.12f, 0.90f, 0.42f, 4);
    private static final Tint CYAN = new Tint(0.12f, 0.82f, 1.0f, 5);
    private static final Tint VIOLET = new Tint(0.67f, 0.34f, 1.0f, 6);

    /**
     * Repeated entries weight the draw: GOLD and ORANGE each appear twice in WARM, so RED comes up
     * 1 time in 5.
     */
    private static final Tint[] WARM = {RED, ORANGE, GOLD, GOLD, ORANGE};
    private static final Tint[] VERDANT = {YELLOW_GREEN, EMERALD, CYAN, EMERALD, CYAN};
    private static final Tint[] MIXED = {GOLD, ORANGE, EMERALD, CYAN, GOLD, YELLOW_GREEN, VIOLET};

    private PrismaticMeteorPalette() {
    }

    static Tint single(SplittableRandom random) {
        float familyRoll = random.nextFloat();
        // A roll below 0.48 picks WARM (48%), below 0.94 picks VERDANT (46%), and anything else
        // picks MIXED (6%).
        Tint[] family = familyRoll < 0.48f ? WARM : familyRoll < 0.94f ? VERDANT : MIXED;
        return family[random.nextInt(family.length)];
    }

    static ShowerPalette shower(SplittableRandom random) {
        float roll = random.nextFloat();
        // Shower odds differ slightly from single picks: 47% WARM, 43% VERDANT and 10% MIXED.
        return roll < 0.47f ? ShowerPalette.WARM : roll < 0.90f ? ShowerPalette.VERDANT : ShowerPalette.MIXED;
    }

    record Tint(float red, float green, float blue, int shaderIndex) {
    }

    enum ShowerPalette {
        WARM(PrismaticMeteorPalette.WARM),
        VERDANT(PrismaticMeteorPalette.VERDANT),
        MIXED(PrismaticMeteorPalette.MIXED);

        private final Tint[] colors;

        /**
         * Holds the shared static array; nothing here writes to it.
         */
        ShowerPalette(Tint[] colors) {
            this.colors = colors;
        }

        Tint next(SplittableRandom random) {
            return colors[random.nextInt(colors.length)];
        }
    }
}
