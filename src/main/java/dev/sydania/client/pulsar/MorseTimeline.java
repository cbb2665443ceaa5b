/*
 * Compiles text into a list of timed Morse pulses, measured in abstract units, and answers which
 * pulse is lit at a given unit offset. compile walks the characters once. It adds one pulse per
 * dot or dash and moves a cursor forward by fixed gap lengths. The two binary searches rely on
 * those pulses being in start order and never overlapping.
 */
package dev.sydania.client.pulsar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Immutable timing plan for one localized Russian Morse message. */
public final class MorseTimeline {
    /**
     * Keys are upper-case Cyrillic letters, some digits and '?'; lookup is exact, so lower case or
     * any other non-whitespace character makes compile throw.
     */
    private static final Map<Character, String> RUSSIAN_MORSE = Map.ofEntries(
            Map.entry('Н', "-."), Map.entry('Е', "."), Map.entry('С', "..."), Map.entry('У', "..-"),
            Map.entry('Щ', "--.-"), Map.entry('Т', "-"), Map.entry('В', ".--"), Map.entry('Ы', "-.--"),
            Map.entry('О', "---"), Map.entry('Ж', "...-"), Map.entry('Э', "..-.."), Map.entry('И', ".."),
            Map.entry('Д', "-.."), Map.entry('?', "..--.."), Map.entry('4', "....-"), Map.entry('7', "--..."),
            Map.entry('5', "....."), Map.entry('6', "-...."), Map.entry('9', "----."), Map.entry('1', ".----"),
            Map.entry('3', "...--"));

    /**
     * Built by compile in ascending start order with no overlaps, which both binary searches
     * depend on.
     */
    private final Pulse[] pulses;
    /**
     * Unit offset where the last pulse ends; no trailing gap is included.
     */
    private final float messageUnits;

    private MorseTimeline(Pulse[] pulses, float messageUnits) {
        this.pulses = pulses;
        this.messageUnits = messageUnits;
    }

    public static MorseTimeline compile(String text) {
        List<Pulse> compiled = new ArrayList<>();
        // Timing: a dot is 1 unit and a dash 3, with 1 unit between symbols of a letter, 3 between
        // letters and 7 across whitespace. For "ИЕ" the pulses start at 0 and 2, a 3-unit gap
        // follows, Е starts at 6, and the total is 7.
        float cursor = 0.0F;
        // Counts only non-whitespace characters, so letterIndex skips spaces.
        int charIndex = 0;
        for (int i = 0; i < text.length(); ) {
            char c = text.charAt(i++);
            if (Character.isWhitespace(c))
                continue;
            String symbols = RUSSIAN_MORSE.get(c);
            if (symbols == null)
                throw new IllegalArgumentException("No Russian Morse mapping for '" + c + "'");
            for (int symbol = 0; symbol < symbols.length(); ++symbol) {
                char value = symbols.charAt(symbol);
                float units = value == '.' ? 1.0F : 3.0F;
                compiled.add(new Pulse(cursor, units, value, c, charIndex));
                cursor += units;
                if (symbol + 1 < symbols.length()) {
                    cursor += 1.0F;
                }
            }
            // Looks ahead past whitespace. A run of any length gives one 7-unit gap, no run gives
            // 3, and reaching the end adds nothing. "И Е" totals 11 rather than 7.
            int next = i;
            while (next < text.length() && Character.isWhitespace(text.charAt(next))) {
                ++next;
            }
            if (next < text.length()) {
                cursor += next > i ? 7.0F : 3.0F;
            }
            ++charIndex;
        }
        // Empty or all-whitespace text yields no pulses and zero message units.
        return new MorseTimeline(compiled.toArray(Pulse[]::new), cursor);
    }

    /**
     * Finds the pulse whose half-open range [start, end) holds units, or returns -1 in a gap,
     * before the first pulse or past the end; for "ИЕ", 1.5 gives -1.
     */
    public int pulseIndexAt(float units) {
        int low = 0;
        int high = pulses.length - 1;
        while (low <= high) {
            int middle = (low + high) >>> 1;
            Pulse pulse = pulses[middle];
            if (units < pulse.startUnits()) {
                high = middle - 1;
            } else if (units >= pulse.endUnits()) {
                low = middle + 1;
            } else {
                return middle;
            }
        }
        return -1;
    }

    /**
     * Finds the last pulse that has started by units, even if it has already ended, or returns -1
     * before the first start; for "ИЕ", 1.5 gives 0 and 9 gives 2.
     */
    public int latestPulseIndexAtOrBefore(float units) {
        int low = 0;
        int high = pulses.length - 1;
        int result = -1;
        while (low <= high) {
            int middle = (low + high) >>> 1;
            if (pulses[middle].startUnits() <= units) {
                result = middle;
                low = middle + 1;
            } else {
                high = middle - 1;
            }
        }
        return result;
    }

    public Pulse pulse(int index) {
        return pulses[index];
    }

    public int pulseCount() {
        return pulses.length;
    }

    public float messageUnits() {
        return messageUnits;
    }

    public record Pulse(float startUnits, float durationUnits, char symbol, char letter, int letterIndex) {
        public float endUnits() {
            return startUnits + durationUnits;
        }
    }
}
