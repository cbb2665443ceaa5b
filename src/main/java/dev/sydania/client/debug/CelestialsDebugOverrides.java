/*
 * Resets and reports the debug overrides of the sky controllers (aurora, meteors and meteor
 * showers, comets, planets, pulsar and biome sky), each reached through its singleton instance.
 * resetAll walks every controller in a fixed order and then hides the planets debug screen entry.
 * activeSummary asks each controller whether its overrides are active and joins the answers into a
 * short text. Both methods are static and keep no state of their own.
 */
package dev.sydania.client.debug;

import dev.sydania.SydaNiaClient;
import dev.sydania.client.aurora.AuroraController;
import dev.sydania.client.comet.CometController;
import dev.sydania.client.meteor.MeteorController;
import dev.sydania.client.meteor.MeteorShowerController;
import dev.sydania.client.planet.PlanetController;
import dev.sydania.client.pulsar.PulsarController;
import dev.sydania.client.sky.BiomeSkyController;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.debug.DebugScreenEntryStatus;

public final class CelestialsDebugOverrides {
    private CelestialsDebugOverrides() {
    }

    /**
     * Running debug events are stopped only when one is active, while the other reset calls run
     * every time; the aurora tuning reset comes after its event is stopped.
     */
    public static void resetAll() {
        AuroraController aurora = AuroraController.instance();
        if (aurora.debugEvent()) {
            aurora.stopDebugEvent();
        }
        aurora.resetDebugTuning();
        MeteorController.instance().clearDebugMeteors();
        MeteorShowerController shower = MeteorShowerController.instance();
        if (shower.debugEvent()) {
            shower.stopDebugEvent();
        }
        CometController.instance().restoreNormalSystem();
        PlanetController.instance().resetDebug();
        PulsarController.instance().restoreNormal();
        BiomeSkyController.instance().clearDebugOverrides();

        // The planets debug entry is set to NEVER only when the client's debugEntries is present;
        // the controller resets above happen either way.
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.debugEntries != null) {
            minecraft.debugEntries.setStatus(SydaNiaClient.PLANETS_DEBUG, DebugScreenEntryStatus.NEVER);
        }
    }

    /**
     * Debug meteors and a running debug shower both report under the single name "meteor". Names
     * keep a fixed order, so aurora and sky active gives "aurora, sky", and nothing active gives
     * "none".
     */
    public static String activeSummary() {
        List<String> names = new ArrayList<>(7);
        if (AuroraController.instance().debugOverridesActive()) {
            names.add("aurora");
        }
        if (MeteorController.instance().debugOverridesActive()
                || MeteorShowerController.instance().debugEvent()) {
            names.add("meteor");
        }
        if (CometController.instance().debugOverridesActive()) {
            names.add("comet");
        }
        if (PlanetController.instance().debugOverridesActive()) {
            names.add("planets");
        }
        if (PulsarController.instance().debugOverridesActive()) {
            names.add("pulsar");
        }
        if (BiomeSkyController.instance().debugOverridesActive()) {
            names.add("sky");
        }
        return names.isEmpty() ? "none" : String.join(", ", names);
    }
}
