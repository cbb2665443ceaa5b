/*
 * Immutable description of one planet's orbit and appearance. The compact constructor rejects a
 * blank id, a non-positive orbital period, a non-positive apparent size or a halo scale below 1.
 * The period and size messages include the planet id, and a null id fails with
 * NullPointerException at isBlank.
 */
package dev.sydania.client.planet;

public record CelestialPlanet(
        String id,
        float orbitalPeriodDays,
        float phaseOffsetTurns,
        float inclinationDegrees,
        float longitudeOffsetDegrees,
        float baseBrightness,
        float apparentSize,
        float red,
        float green,
        float blue,
        float haloScale,
        float haloStrength
) {
    public CelestialPlanet {
        if (id.isBlank()) {
            throw new IllegalArgumentException("Planet id must not be blank");
        }
        if (orbitalPeriodDays <= 0.0f) {
            throw new IllegalArgumentException("Planet orbital period must be positive: " + id);
        }
        if (apparentSize <= 0.0f || haloScale < 1.0f) {
            throw new IllegalArgumentException("Invalid planet visual size: " + id);
        }
    }
}
