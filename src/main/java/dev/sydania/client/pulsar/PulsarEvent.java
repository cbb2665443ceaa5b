/*
 * Immutable record of one beacon broadcast: its day index, the tick its signal timing counts from,
 * the message, a direction and the pause between repeats.
 */
package dev.sydania.client.pulsar;

/** Immutable description of one nightly natural or development-forced Pulsar broadcast. */
public record PulsarEvent(
        long nightIndex,
        long signalAnchorTicks,
        PulsarMessage message,
        float directionX,
        float directionY,
        float directionZ,
        float repeatPauseSeconds,
        boolean developmentForced) {
    /**
     * Rejects a null message and a repeat pause outside 6 to 12 seconds inclusive.
     */
    public PulsarEvent {
        if (message == null) {
            throw new IllegalArgumentException("Pulsar message must be present");
        }
        if (repeatPauseSeconds < 6.0F || repeatPauseSeconds > 12.0F) {
            throw new IllegalArgumentException("Pulsar repeat pause must be in [6, 12] seconds");
        }
    }

    /**
     * The copy is marked development-forced even when this event was natural.
     */
    public PulsarEvent withMessage(PulsarMessage replacement) {
        return new PulsarEvent(this.nightIndex, this.signalAnchorTicks, replacement,
                this.directionX, this.directionY, this.directionZ,
                this.repeatPauseSeconds, true);
    }
}
