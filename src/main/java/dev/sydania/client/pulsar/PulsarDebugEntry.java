/*
 * Adds four text lines to the pulsar debug group each time the debug screen draws. It reads them
 * from the controller singleton and its render state: mode, night index and ledger size; message
 * text; current token, envelope and cycle position; and the debug controls.
 */
package dev.sydania.client.pulsar;

import dev.sydania.SydaNiaClient;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.components.debug.DebugScreenDisplayer;
import net.minecraft.client.gui.components.debug.DebugScreenEntry;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jspecify.annotations.Nullable;

public final class PulsarDebugEntry implements DebugScreenEntry {
    @Override
    public void display(DebugScreenDisplayer displayer, @Nullable Level serverOrClientLevel,
            @Nullable LevelChunk clientChunk, @Nullable LevelChunk serverChunk) {
        PulsarController controller = PulsarController.instance();
        PulsarRenderState state = controller.state();
        // A null character means nothing is lit, shown as "rest/gap"; the bracketed letter index
        // counts only non-whitespace characters.
        String token = state.currentSymbol() == '\0' ? "rest/gap" : Character.toString(state.currentSymbol());
        String letter = state.currentLetter() == '\0' ? "-"
                : state.currentLetter() + " [" + state.currentLetterIndex() + "]";
        // Locale.ROOT keeps a period as the decimal separator in every locale.
        displayer.addToGroup(
                SydaNiaClient.PULSAR_DEBUG,
                List.of(
                        String.format(Locale.ROOT, "Pok's Pulsar DEV | %s | night %d | considered %d",
                                state.active() ? (state.developmentForced() ? "forced" : "natural") : "inactive",
                                controller.currentNightIndex(), controller.consideredNightCount()),
                        state.message() == null ? "Message: -" : "Message: " + state.message().text(),
                        String.format(Locale.ROOT, "Token %s | letter %s | envelope %.3f | cycle %.2f/%.2fs",
                                token, letter, state.pulse(), state.cyclePositionSeconds(), state.cycleSeconds()),
                        String.format(Locale.ROOT, "Timing x%.2f%s | pulse %s | size x%.2f | light x%.2f",
                                controller.timingSpeed(), controller.signalFrozen() ? " frozen" : "",
                                controller.pulseOverride(), controller.sizeScale(), controller.brightnessScale())));
    }
}
