/*
 * Defines three comet classes, each with a natural weight and a minimum and maximum number of
 * nights. The weights 82, 16 and 2 add up to the declared total of 100, so each weight is directly
 * its percentage share.
 */
package dev.sydania.client.comet;

public enum CometClass {
    // Natural weights add up to TOTAL_NATURAL_WEIGHT.
    COMMON(82, 2, 4),
    BRIGHT(16, 4, 7),
    GREAT(2, 7, 14);

    public static final int TOTAL_NATURAL_WEIGHT = 100;

    private final int naturalWeight;
    private final int minimumNights;
    private final int maximumNights;

    CometClass(final int naturalWeight, final int minimumNights, final int maximumNights) {
        this.naturalWeight = naturalWeight;
        this.minimumNights = minimumNights;
        this.maximumNights = maximumNights;
    }

    public int naturalWeight() {
        return naturalWeight;
    }

    public int minimumNights() {
        return minimumNights;
    }

    public int maximumNights() {
        return maximumNights;
    }
}
