/*
 * Adds a summary line and one line per planet to the planet debug group, all read from the
 * controller's shared render state. Each planet's longitude is computed here from the precise day
 * count, its period and its phase offset.
 */
package dev.sydania.client.planet;

import dev.sydania.SydaNiaClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.components.debug.DebugScreenDisplayer;
import net.minecraft.client.gui.components.debug.DebugScreenEntry;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jspecify.annotations.Nullable;

/** F3 overlay lines for planet orbital positions and active overrides. */
public final class PlanetDebugEntry implements DebugScreenEntry {
    @Override
    public void display(
            DebugScreenDisplayer displayer,
            @Nullable Level serverOrClientLevel,
            @Nullable LevelChunk clientChunk,
            @Nullable LevelChunk serverChunk
    ) {
        PlanetRenderState state = PlanetController.instance().state();
        List<String> lines = new ArrayList<>(PlanetDefinitions.planets().size() + 2);
        lines.add(String.format(Locale.ROOT,
                "Pok's Planets | day %.3f | speed x%.1f | size x%.2f | light x%.2f%s",
                state.preciseOrbitalDays(), state.orbitSpeed(), state.sizeScale(),
                state.brightnessScale(), state.forceVisible() ? " | forced visible" : ""));
        for (CelestialPlanet planet : PlanetDefinitions.planets()) {
            // For example, 96 days for bright_cream gives 96 / 192 + 0.120 = 0.62 turns.
            double turns = state.preciseOrbitalDays() / planet.orbitalPeriodDays()
                    + planet.phaseOffsetTurns();
            // Keeps only the fractional turn, so the longitude lies in [0, 360) even for negative
            // turns; 0.62 turns gives 223.2 degrees.
            double longitude = (turns - Math.floor(turns)) * 360.0;
            lines.add(String.format(Locale.ROOT, "%s | longitude %6.1f deg | period %.0f d",
                    planet.id(), longitude, planet.orbitalPeriodDays()));
        }
        displayer.addToGroup(SydaNiaClient.PLANETS_DEBUG, lines);
    }
}
