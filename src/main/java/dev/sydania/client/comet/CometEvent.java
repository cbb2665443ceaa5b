package dev.sydania.client.comet;

/**
 * @param initialLongitude  angular position at visibility start, in radians
 * @param initialLatitude   signed base latitude, in radians
 * @param inclination       amplitude of the latitude oscillation
 * @param morphologyPhase   fixed phase handed to the renderer
 */
public record CometEvent(
	CometClass cometClass,
	long startGameTime,
	long lifetimeTicks,
	float initialLongitude,
	float initialLatitude,
	float inclination,
	float angularVelocityPerDay,
	float latitudePhase,
	float sunLongitudeAtStart,
	float morphologyPhase
) {
	/**
	 * Rejects a missing class and a non-positive lifetime. The controller divides by lifetimeTicks
	 * when it computes progress.
	 */
	public CometEvent {
		if (cometClass == null) {
			throw new IllegalArgumentException("Comet class must be present");
		}
		if (lifetimeTicks <= 0L) {
			throw new IllegalArgumentException("Comet lifetime must be positive");
		}
	}
}
