/*
 * Stores one star as immutable values: a direction, core size, brightness, RGB color, rotation,
 * class, twinkle settings and halo scale and opacity. hasHalo is true only for a positive halo
 * opacity.
 */
package dev.sydania.client.sky;

public record Star(
        float directionX,
        float directionY,
        float directionZ,
        float coreSize,
        float brightness,
        float red,
        float green,
        float blue,
        float rotation,
        StarClass starClass,
        float twinklePhase,
        float twinkleSpeed,
        float twinkleStrength,
        float chromaticTwinkleStrength,
        float haloScale,
        float haloOpacity
) {
    public boolean hasHalo() {
        return this.haloOpacity > 0.0F;
    }
}
