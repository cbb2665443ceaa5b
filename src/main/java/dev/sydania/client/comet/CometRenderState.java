/*
 * Holds the comet data for one frame, for the sky renderer to read. `CometController` writes it in
 * place each frame, calling `update` when a comet is shown and `clear` when none is. The
 * direction, tail and side values are unit vectors in the celestial frame. The writers are
 * package-private, so outside code can only read through the accessors.
 */
package dev.sydania.client.comet;

/**
 * Render-safe comet state filled in by CometController on each frame update.
 */
public final class CometRenderState {
	private CometClass cometClass = CometClass.COMMON;
	private float lifecycleProgress;
	private float directionX;
	private float directionY;
	private float directionZ;
	private float tailX;
	private float tailY;
	private float tailZ;
	private float sideX;
	private float sideY;
	private float sideZ;
	/**
	 * Stays at 1 unless debug mode supplies its own scale.
	 */
	private float brightnessScale = 1.0F;
	private float morphologyPhase;
	/**
	 * Ranges from -1 to 1; 0 means no override, and only debug mode sets any other value.
	 */
	private int tailOverride;
	private boolean ionTail;
	private boolean debug;
	private boolean active;

	/**
	 * Only the flag is reset; every other field keeps the previous comet's values, so readers must
	 * check `active()` before using them.
	 */
	void clear() { this.active = false; }

	void update(
		CometClass cometClass, float lifecycleProgress,
		float directionX, float directionY, float directionZ,
		float tailX, float tailY, float tailZ,
		float sideX, float sideY, float sideZ,
		float brightnessScale, float morphologyPhase, int tailOverride, boolean ionTail, boolean debug
	) {
		this.cometClass = cometClass;
		this.lifecycleProgress = lifecycleProgress;
		this.directionX = directionX;
		this.directionY = directionY;
		this.directionZ = directionZ;
		this.tailX = tailX;
		this.tailY = tailY;
		this.tailZ = tailZ;
		this.sideX = sideX;
		this.sideY = sideY;
		this.sideZ = sideZ;
		this.brightnessScale = brightnessScale;
		this.morphologyPhase = morphologyPhase;
		this.tailOverride = tailOverride;
		this.ionTail = ionTail;
		this.debug = debug;
		// The flag is set last, after every other field has been written.
		this.active = true;
	}

	public CometClass cometClass() { return this.cometClass; }
	public float lifecycleProgress() { return this.lifecycleProgress; }
	public float directionX() { return this.directionX; }
	public float directionY() { return this.directionY; }
	public float directionZ() { return this.directionZ; }
	public float tailX() { return this.tailX; }
	public float tailY() { return this.tailY; }
	public float tailZ() { return this.tailZ; }
	public float sideX() { return this.sideX; }
	public float sideY() { return this.sideY; }
	public float sideZ() { return this.sideZ; }
	public float brightnessScale() { return this.brightnessScale; }
	public float morphologyPhase() { return this.morphologyPhase; }
	public int tailOverride() { return this.tailOverride; }
	public boolean ionTail() { return this.ionTail; }
	public boolean debug() { return this.debug; }
	public boolean active() { return this.active; }
}
