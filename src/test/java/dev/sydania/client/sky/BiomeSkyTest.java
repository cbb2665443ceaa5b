/*
 * Checks how BiomeSkyController picks a sky profile from the camera's biome and height and eases
 * the resulting influences into a SkyVisibilityState. The sky helper builds a fresh state, resets
 * the controller on it, then smooths one update over the given seconds. A span of 1000 seconds
 * reads the settled target, and shorter spans show the easing. The after-each hook clears debug
 * overrides on the shared controller.
 */
package dev.sydania.client.sky;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import net.minecraft.client.StandInClient;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 5: biome sky profiles from the camera's biome and altitude. */
class BiomeSkyTest {
    private final BiomeSkyController controller = BiomeSkyController.instance();

    @AfterEach
    void clearOverrides() {
        this.controller.clearDebugOverrides();
    }

    /** A fresh sample, smoothed for the given seconds. */
    private SkyVisibilityState sky(String biome, double y, double seconds, float weather) {
        SkyVisibilityState state = TestSkies.sky(0.0F, 1.0F, weather, 0.0F);
        // Reset first so each sample starts from a fresh influence instead of the previous
        // sample's value.
        this.controller.reset(state);
        this.controller.updateFrame(new ClientLevel(Level.OVERWORLD, Biomes.holder(biome)), new Vec3(0.5, y, 0.5), seconds, state);
        return state;
    }

    private BiomeSkyProfile profile(String biome, double y) {
        // 1000 s with full weather reads the settled profile.
        return sky(biome, y, 1000.0, 1.0F).biomeSkyProfile();
    }

    @Test
    void frozenPeaksAtAltitudeGiveTheFrozenAlpineSky() {
        try (StandInClient client = new StandInClient(Map.of("biome", "frozen_peaks", "height", "150"))) {
            client.renderFrame();
            SkyVisibilityState state = SkyVisibilityController.instance().state();
            assertEquals(BiomeSkyProfile.FROZEN_ALPINE, state.biomeSkyProfile());
            assertEquals(150.0F, state.sampledAltitude());
        }
    }

    @Test
    void biomesAndHeightsChooseTheProfile() {
        assertEquals(BiomeSkyProfile.FROZEN_ALPINE, profile("frozen_peaks", 80.0));
        assertEquals(BiomeSkyProfile.FROZEN_ALPINE, profile("ice_spikes", 70.0));
        // Snowy slopes and groves switch to frozen alpine at 104.0; just below it, snowy slopes
        // read mountain and groves normal.
        assertEquals(BiomeSkyProfile.MOUNTAIN, profile("snowy_slopes", 103.9));
        assertEquals(BiomeSkyProfile.FROZEN_ALPINE, profile("snowy_slopes", 104.0));
        assertEquals(BiomeSkyProfile.NORMAL, profile("grove", 103.9));
        assertEquals(BiomeSkyProfile.FROZEN_ALPINE, profile("grove", 104.0));
        assertEquals(BiomeSkyProfile.MOUNTAIN, profile("jagged_peaks", 120.0));
        assertEquals(BiomeSkyProfile.MOUNTAIN, profile("stony_peaks", 120.0));
        assertEquals(BiomeSkyProfile.MOUNTAIN, profile("meadow", 120.0));
        assertEquals(BiomeSkyProfile.NORMAL, profile("plains", 120.0));
    }

    @Test
    void iceSpikesCountAs28BlocksHigherButReportTheCameraHeight() {
        // Ice spikes at 100 match frozen peaks at 128, a 28-block lift, yet report 100 as the
        // altitude.
        SkyVisibilityState iceSpikes = sky("ice_spikes", 100.0, 1000.0, 1.0F);
        SkyVisibilityState frozenPeaks = sky("frozen_peaks", 128.0, 1000.0, 1.0F);
        assertEquals(frozenPeaks.frozenAlpineInfluence(), iceSpikes.frozenAlpineInfluence(), 1.0e-6F);
        assertEquals(100.0F, iceSpikes.sampledAltitude());
        // With the profile forced, the two biomes give the same influence at the same height.
        this.controller.setDebugProfile(BiomeSkyProfile.FROZEN_ALPINE);
        assertEquals(sky("frozen_peaks", 100.0, 1000.0, 1.0F).frozenAlpineInfluence(),
            sky("ice_spikes", 100.0, 1000.0, 1.0F).frozenAlpineInfluence(), 1.0e-6F);
    }

    @Test
    void influencesEaseTowardTheTargetAndFeedTheBoosts() {
        // At 156 blocks the influence is full and both alpine boosts apply fully, with no mountain
        // influence.
        SkyVisibilityState full = sky("frozen_peaks", 156.0, 1000.0, 1.0F);
        assertEquals(1.0F, full.frozenAlpineInfluence(), 1.0e-6F);
        assertEquals(BiomeSkyTuning.ALPINE_STAR_VISIBILITY_BOOST, full.starVisibilityBoost(), 1.0e-6F);
        assertEquals(BiomeSkyTuning.ALPINE_MILKY_WAY_BOOST, full.milkyWayVisibilityBoost(), 1.0e-6F);
        assertEquals(1.0F, full.alpineMilkyWayBlend(), 1.0e-6F);
        assertEquals(0.0F, full.mountainInfluence());

        // Easing over exactly the enter time gives 1 − e^−1, about 0.632, so that time acts as the
        // time constant.
        SkyVisibilityState entering = sky("frozen_peaks", 156.0, BiomeSkyTuning.PROFILE_ENTER_TIME_SECONDS, 1.0F);
        assertEquals(1.0F - (float) Math.exp(-1.0), entering.frozenAlpineInfluence(), 1.0e-5F);
        // Leaving toward plains for the leave time scales the value by e^−1, to about 0.233.
        this.controller.updateFrame(new ClientLevel(Level.OVERWORLD, Biomes.holder("plains")), new Vec3(0.5, 156.0, 0.5),
            BiomeSkyTuning.PROFILE_LEAVE_TIME_SECONDS, entering);
        assertEquals((1.0F - (float) Math.exp(-1.0)) * (float) Math.exp(-1.0), entering.frozenAlpineInfluence(), 1.0e-5F);
        // Weather of 0.2 keeps the alpine Milky Way blend at zero even at full height.
        assertEquals(0.0F, sky("frozen_peaks", 156.0, 1000.0, 0.2F).alpineMilkyWayBlend());
    }

    @Test
    void debugProfileAltitudeAndBlendOverrideTheSample() {
        // The forced profile and altitude override plains at 64, giving mountain at 156 with full
        // influence.
        this.controller.setDebugProfile(BiomeSkyProfile.MOUNTAIN);
        this.controller.setDebugAltitude(156.0F);
        SkyVisibilityState mountain = sky("plains", 64.0, 1000.0, 1.0F);
        assertEquals(BiomeSkyProfile.MOUNTAIN, mountain.biomeSkyProfile());
        assertEquals(156.0F, mountain.sampledAltitude());
        assertEquals(1.0F, mountain.mountainInfluence(), 1.0e-6F);
        // The blend override replaces the computed value.
        this.controller.setDebugMilkyWayBlend(0.5F);
        assertEquals(0.5F, sky("plains", 64.0, 1000.0, 1.0F).alpineMilkyWayBlend(), 1.0e-6F);
        // Clearing the profile returns plains to normal.
        this.controller.clearDebugProfile();
        assertEquals(BiomeSkyProfile.NORMAL, sky("plains", 64.0, 1000.0, 1.0F).biomeSkyProfile());
    }
}
