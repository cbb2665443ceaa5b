/*
 * Holds one snapshot of pulsar values for rendering. The package-private update overwrites every
 * field in one call and the public getters only read them back. Direction, message and the
 * development flag come from the given event, while all other values, including active, are taken
 * exactly as passed in. Before the first update the fields keep their declared defaults.
 */
package dev.sydania.client.pulsar;

public final class PulsarRenderState {
	private float directionX;
	private float directionY;
	private float directionZ;
	private float pulse;
	private float visualNightFactor;
	/**
	 * Both scales start at 1 so that, before any update, they multiply by one and leave sizes and
	 * brightness unchanged.
	 */
	private float brightnessScale = 1.0F;
	private float sizeScale = 1.0F;
	private float cycleSeconds;
	private float cyclePositionSeconds;
	/**
	 * The shock ages start at -1 and the letter index below also starts at -1, so a reader that
	 * checks the state before any update sees negative values rather than zero.
	 */
	private float shockAge0 = -1.0F;
	private float shockAge1 = -1.0F;
	private float shockAge2 = -1.0F;
	private char currentSymbol;
	private char currentLetter;
	private int currentLetterIndex = -1;
	private PulsarMessage message;
	private boolean developmentForced;
	private boolean active;

	void update(
			PulsarEvent event,
			float pulse,
			float visualNightFactor,
			float brightnessScale,
			float sizeScale,
			float cycleSeconds,
			float cyclePositionSeconds,
			float shockAge0,
			float shockAge1,
			float shockAge2,
			char currentSymbol,
			char currentLetter,
			int currentLetterIndex,
			boolean active
	) {
		// With no event the direction falls back to the unit vector (0, 1, 0), so readers always
		// get a valid direction rather than a zero vector.
		this.directionX = event == null ? 0.0F : event.directionX();
		this.directionY = event == null ? 1.0F : event.directionY();
		this.directionZ = event == null ? 0.0F : event.directionZ();
		this.pulse = pulse;
		this.visualNightFactor = visualNightFactor;
		this.brightnessScale = brightnessScale;
		this.sizeScale = sizeScale;
		this.cycleSeconds = cycleSeconds;
		this.cyclePositionSeconds = cyclePositionSeconds;
		this.shockAge0 = shockAge0;
		this.shockAge1 = shockAge1;
		this.shockAge2 = shockAge2;
		this.currentSymbol = currentSymbol;
		this.currentLetter = currentLetter;
		this.currentLetterIndex = currentLetterIndex;
		// With no event the message becomes null and developmentForced becomes false. Neither
		// carries over from the previous update.
		this.message = event == null ? null : event.message();
		this.developmentForced = event != null && event.developmentForced();
		this.active = active;
	}

	public float directionX() {
		return this.directionX;
	}

	public float directionY() {
		return this.directionY;
	}

	public float directionZ() {
		return this.directionZ;
	}

	public float pulse() {
		return this.pulse;
	}

	public float visualNightFactor() {
		return this.visualNightFactor;
	}

	public float brightnessScale() {
		return this.brightnessScale;
	}

	public float sizeScale() {
		return this.sizeScale;
	}

	public float cycleSeconds() {
		return this.cycleSeconds;
	}

	public float cyclePositionSeconds() {
		return this.cyclePositionSeconds;
	}

	public float shockAge0() {
		return this.shockAge0;
	}

	public float shockAge1() {
		return this.shockAge1;
	}

	public float shockAge2() {
		return this.shockAge2;
	}

	public char currentSymbol() {
		return this.currentSymbol;
	}

	public char currentLetter() {
		return this.currentLetter;
	}

	public int currentLetterIndex() {
		return this.currentLetterIndex;
	}

	public PulsarMessage message() {
		return this.message;
	}

	public boolean developmentForced() {
		return this.developmentForced;
	}

	public boolean active() {
		return this.active;
	}
}
