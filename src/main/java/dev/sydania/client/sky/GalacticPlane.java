package dev.sydania.client.sky;

/**
 * Fixed tilt and yaw of the galactic plane on the sky sphere.
 */
public final class GalacticPlane {
	private static final double TILT = Math.toRadians(MilkyWayTuning.ORIENTATION_TILT_DEGREES);
	private static final double YAW = Math.toRadians(MilkyWayTuning.ORIENTATION_YAW_DEGREES);
	private static final double SIN_TILT = Math.sin(TILT);
	private static final double COS_TILT = Math.cos(TILT);
	private static final double SIN_YAW = Math.sin(YAW);
	private static final double COS_YAW = Math.cos(YAW);

	private GalacticPlane() {
	}

	/** Rotates a local direction by the plane's tilt and then its yaw. */
	public static float orientedX(double localX, double localY, double localZ) {
		double tiltedZ = localY * SIN_TILT + localZ * COS_TILT;
		return (float)(localX * COS_YAW + tiltedZ * SIN_YAW);
	}

	/**
	 * The three oriented methods apply one rotation and must change together.
	 */
	public static float orientedY(double localX, double localY, double localZ) {
		return (float)(localY * COS_TILT - localZ * SIN_TILT);
	}

	public static float orientedZ(double localX, double localY, double localZ) {
		double tiltedZ = localY * SIN_TILT + localZ * COS_TILT;
		return (float)(-localX * SIN_YAW + tiltedZ * COS_YAW);
	}

	/**
	 * Gaussian falloff with the direction's distance from the galactic plane: 1 on the plane.
	 */
	public static double densityFactor(double directionX, double directionY, double directionZ) {
		// The normal is local +Y passed through the same rotation, so the plane is the rotated
		// local XZ plane.
		double normalX = SIN_TILT * SIN_YAW;
		double normalY = COS_TILT;
		double normalZ = SIN_TILT * COS_YAW;
		double distanceToPlane = directionX * normalX + directionY * normalY + directionZ * normalZ;
		// For a unit direction the distance is the sine of the angle off the plane; at 0.16 the
		// factor is about 0.61.
		double width = MilkyWayTuning.GALACTIC_DENSITY_WIDTH;
		return Math.exp(-(distanceToPlane * distanceToPlane) / (2.0 * width * width));
	}
}
