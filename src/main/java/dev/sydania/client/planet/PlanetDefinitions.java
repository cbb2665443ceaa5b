/*
 * Fixed table of five planets that share one tilted orbital plane, exposed as an immutable list.
 * Periods range from 192 to 1217 days, so at speed 1 the fastest planet completes a turn every 192
 * in-game days.
 */
package dev.sydania.client.planet;

import java.util.List;

/** Slow-orbit planet definitions. */
public final class PlanetDefinitions {
    /** Tilt of the shared orbital plane, in degrees. */
    public static final float ECLIPTIC_TILT_DEGREES = 16.0f;

    /** Ascending-node longitude of the shared orbital plane, in degrees. */
    public static final float ECLIPTIC_NODE_DEGREES = 27.0f;

    /**
     * Columns follow CelestialPlanet's component order: id, period in days, phase offset in turns,
     * inclination and longitude offset in degrees, brightness, apparent size, RGB colour, halo
     * scale and halo strength. Each row passes the constructor checks: positive period and size,
     * and halo scale of at least 1.
     */
    private static final List<CelestialPlanet> PLANETS = List.of(
            new CelestialPlanet("bright_cream",  192.0f,  0.120f,  1.4f,  1.0f, 1.00f, 0.43f, 1.00f, 0.885f, 0.555f, 2.25f, 0.190f),
            new CelestialPlanet("warm_red",      318.0f,  0.615f, -2.7f, -2.2f, 0.98f, 0.37f, 1.00f, 0.525f, 0.380f, 2.30f, 0.135f),
            new CelestialPlanet("pale_gold",     527.0f,  0.345f,  3.5f,  2.8f, 1.00f, 0.41f, 1.00f, 0.765f, 0.300f, 2.30f, 0.170f),
            new CelestialPlanet("cool_faint",    811.0f,  0.825f, -4.1f,  3.6f, 0.96f, 0.35f, 0.585f, 0.790f, 1.00f, 2.40f, 0.115f),
            new CelestialPlanet("ashen_white",  1217.0f,  0.485f,  0.6f, -3.4f, 0.94f, 0.33f, 0.825f, 0.665f, 1.00f, 2.35f, 0.095f)
    );

    private PlanetDefinitions() {
    }

    public static List<CelestialPlanet> planets() {
        return PLANETS;
    }
}
