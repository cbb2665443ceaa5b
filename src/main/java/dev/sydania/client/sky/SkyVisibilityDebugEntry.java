/*
 * Adds a group of sky debug lines to the debug screen each time display runs, reading the shared
 * SkyVisibilityState from SkyVisibilityController and the AuroraController singleton. The level
 * and chunk arguments are not used. The lines go under the SydaNiaClient.SKY_VISIBILITY_DEBUG key,
 * the entry SkyVisibilityController puts into the overlay in development environments.
 */
package dev.sydania.client.sky;

import dev.sydania.SydaNiaClient;
import dev.sydania.client.aurora.AuroraController;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.components.debug.DebugScreenDisplayer;
import net.minecraft.client.gui.components.debug.DebugScreenEntry;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jspecify.annotations.Nullable;

public final class SkyVisibilityDebugEntry implements DebugScreenEntry {
    @Override
    public void display(
            DebugScreenDisplayer displayer,
            @Nullable Level serverOrClientLevel,
            @Nullable LevelChunk clientChunk,
            @Nullable LevelChunk serverChunk
    ) {
        SkyVisibilityState state = SkyVisibilityController.instance().state();
        AuroraController aurora = AuroraController.instance();
        // In the packed format lines, each short label comes before the value in the same argument
        // position. Locale.ROOT keeps a dot as the decimal separator whatever the system locale.
        // The aurora line shows details only while an event is active.
        displayer.addToGroup(SydaNiaClient.SKY_VISIBILITY_DEBUG, List.of(
                "Pok's Celestials Debug",
                format("Local", state.localExposure()),
                format("Regional", state.regionalPollution()),
                format("Combined", state.combinedPollution()),
                format("Moon", state.moonWash()),
                format("Weather", state.weatherVisibility()),
                format("Night", state.nightFactor()),
                String.format(Locale.ROOT, "Sky: %s Y%.0f Alt%.2f M%.2f A%.2f",
                        state.biomeSkyProfile().displayName(),
                        state.sampledAltitude(),
                        state.altitudeInfluence(),
                        state.mountainInfluence(),
                        state.frozenAlpineInfluence()),
                String.format(Locale.ROOT, "Stars +%.2f Major +%.2f Faint +%.2f | MW +%.2f Blend %.2f",
                        state.starVisibilityBoost(),
                        state.majorStarBoost(),
                        state.faintStarBoost(),
                        state.milkyWayVisibilityBoost(),
                        state.alpineMilkyWayBlend()),
                aurora.eventActive()
                        ? String.format(Locale.ROOT, "Aurora: %s I%d A%.2f P%.2f C%d",
                                aurora.type(),
                                aurora.intensity(),
                                aurora.activity(),
                                aurora.progress(),
                                aurora.curtainCount())
                        : "Aurora: inactive"
        ));
    }

    /**
     * Prints one labelled value with two decimals, so 0.12345 shows as 0.12.
     */
    private static String format(String label, float value) {
        return String.format(Locale.ROOT, "%s: %.2f", label, value);
    }
}
