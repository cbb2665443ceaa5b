/*
 * Holds only public compile-time constants, one boolean switch and seven floats, and cannot be
 * instantiated because its only constructor is private.
 */
package dev.sydania.client.sky;

public final class MilkyWayTuning {
    public static final boolean ENABLED = true;
    public static final float VISIBILITY = 1.0F;
    public static final float INTENSITY = 0.10F;
    public static final float BAND_HALF_WIDTH_DEGREES = 27.0F;
    public static final float ORIENTATION_TILT_DEGREES = 57.0F;
    public static final float ORIENTATION_YAW_DEGREES = 23.0F;
    public static final float GALACTIC_STAR_DENSITY_BOOST = 3.0F;
    public static final float GALACTIC_DENSITY_WIDTH = 0.16F;

    private MilkyWayTuning() {
    }
}
