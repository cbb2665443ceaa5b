package dev.sydania.client.aurora;

public final class AuroraTuning {
    /**
     * Keep this equal to the length of the renderer's curtain tables.
     */
    public static final int MAX_CURTAINS = 7;

    /** Mesh subdivision of each curtain along its length and height. */
    public static final int LONGITUDINAL_SEGMENTS = 72;
    public static final int VERTICAL_SEGMENTS = 4;

    /** Number of stacked translucent sheets per curtain. */
    public static final int VISUAL_LAYERS = 4;

    /**
     * Chances are per-night probabilities. For example, 0.30 means three cold nights in ten.
     */
    public static final float POLAR_CHANCE_PER_COLD_NIGHT = 0.30f;
    public static final float GLOBAL_CHANCE_PER_NIGHT = 0.012f;
    public static final float MINIMUM_START_NIGHT = 0.62f;
    public static final float MINIMUM_START_WEATHER = 0.18f;
    public static final float EVENT_END_NIGHT = 0.07f;
    public static final float COLD_BASE_TEMPERATURE = 0.40f;

    public static final float BASE_BRIGHTNESS = 0.82f;
    public static final float BASE_ANIMATION_SPEED = 1.0f;

    private AuroraTuning() {
    }
}
