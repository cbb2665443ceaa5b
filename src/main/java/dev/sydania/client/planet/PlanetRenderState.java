/*
 * Per-frame snapshot of the planet clock and debug settings. It is written only through the
 * package-private update, which PlanetController calls, and read through the public getters. The
 * fields hold neutral defaults (speed and scales 1, flags false) until the first update.
 */
package dev.sydania.client.planet;

public final class PlanetRenderState {
    private double orbitalDays;
    private long gameTime;
    private float orbitSpeed = 1.0f;
    private float brightnessScale = 1.0f;
    private float sizeScale = 1.0f;
    private boolean forceVisible;
    private boolean showIds;
    private boolean active;

    void update(
            double orbitalDays,
            long gameTime,
            float orbitSpeed,
            float brightnessScale,
            float sizeScale,
            boolean forceVisible,
            boolean showIds,
            boolean active
    ) {
        this.orbitalDays = orbitalDays;
        this.gameTime = gameTime;
        this.orbitSpeed = orbitSpeed;
        this.brightnessScale = brightnessScale;
        this.sizeScale = sizeScale;
        this.forceVisible = forceVisible;
        this.showIds = showIds;
        this.active = active;
    }

    public float orbitalDays() {
        // Narrowed to float, which loses fractional precision at large day counts;
        // preciseOrbitalDays keeps the full double.
        return (float) this.orbitalDays;
    }

    public double preciseOrbitalDays() {
        return this.orbitalDays;
    }

    public long gameTime() {
        return this.gameTime;
    }

    public float orbitSpeed() {
        return this.orbitSpeed;
    }

    public float brightnessScale() {
        return this.brightnessScale;
    }

    public float sizeScale() {
        return this.sizeScale;
    }

    public boolean forceVisible() {
        return this.forceVisible;
    }

    public boolean showIds() {
        return this.showIds;
    }

    /**
     * False when the last update came while no overworld level was loaded; game time is then 0.
     */
    public boolean active() {
        return this.active;
    }
}
