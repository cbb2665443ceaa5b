package dev.sydania.client.sky;

/**
 * Sky states written through the package-private updates, as SkyVisibilityController writes them,
 * for tests of the systems that read them.
 */
public final class TestSkies {
    private TestSkies() {
    }

    /** An active overworld sky with no pollution, new moon and no star rotation. */
    public static SkyVisibilityState sky(float renderTimeSeconds, float nightFactor, float weatherVisibility, float frozenAlpineInfluence) {
        SkyVisibilityState state = new SkyVisibilityState();
        state.update(0.0F, 0.0F, 0.0F, 0.0F, weatherVisibility, nightFactor, renderTimeSeconds, 0.0F, 1.0F, true);
        state.updateBiomeSky(frozenAlpineInfluence > 0.0F ? BiomeSkyProfile.FROZEN_ALPINE : BiomeSkyProfile.NORMAL, 80.0F,
            0.0F, 0.0F, frozenAlpineInfluence, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        return state;
    }

    /** A clear, full night. */
    public static SkyVisibilityState night(float renderTimeSeconds) {
        return sky(renderTimeSeconds, 1.0F, 1.0F, 0.0F);
    }

    /** A sky outside the overworld. */
    public static SkyVisibilityState inactive(float renderTimeSeconds) {
        SkyVisibilityState state = new SkyVisibilityState();
        state.update(0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, renderTimeSeconds, 0.0F, 1.0F, false);
        return state;
    }
}
